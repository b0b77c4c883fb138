package me.fennoto.aifriend.ai.provider;

import java.util.List;

/**
 * One call to a provider: the messages, the output ceiling in tokens, and whether the reply
 * must be a JSON object.
 */
public record ProviderRequest(List<ChatMessage> messages, int maxOutputTokens, boolean jsonReply) {
}
