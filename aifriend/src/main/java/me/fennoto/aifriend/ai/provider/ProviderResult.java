/*
 * One provider reply: its text, token counts in and out, and model.
 */
package me.fennoto.aifriend.ai.provider;

public record ProviderResult(String text, int inputTokens, int outputTokens, String model) {
}
