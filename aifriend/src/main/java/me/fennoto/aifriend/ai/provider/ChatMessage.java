package me.fennoto.aifriend.ai.provider;

/**
 * One message of a conversation sent to a provider: who speaks and what.
 */
public record ChatMessage(Role role, String content) {

    public enum Role { SYSTEM, USER, ASSISTANT }
}
