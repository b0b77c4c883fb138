package me.fennoto.aifriend.chat;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The result of a dry reply run: the request the plugin would send and the
 * gates that would stop it.
 */
public record SimulationResult(
        @Nullable String persona,
        String request,
        int historyTurns,
        int queuedLines,
        @Nullable String rawReply,
        /** What would be sent after the reply filter; null when nothing would. */
        @Nullable String filteredReply,
        List<Blocker> blockers) {

  /** The gates that can stop a reply. */
  public enum Blocker { DISABLED, NO_KEY, SLEEPING, BACKOFF, RATE_LIMITED, NO_CHAT, MUTED, FILTERED_OUT }

  public SimulationResult {
    // The copy makes the list immutable, so no caller can add or remove blockers afterwards.
    // List.copyOf throws on a null list or a null element.
    blockers = List.copyOf(blockers);
  }

  /**
   * Any blocker stops the send, FILTERED_OUT included.
   */
  public boolean wouldSend() {
    return blockers.isEmpty();
  }

  /**
   * Would a player see a message: not blocked, and the filter left a reply
   * to send.
   */
  public boolean wouldAnswer() {
    return wouldSend() && filteredReply != null;
  }

  public int estimatedInputTokens() {
    return estimateTokens(request);
  }

  /** A char-per-token heuristic: (chars + 3) / 4. */
  public static int estimateTokens(String text) {
    // This rounds up: 10 chars gives (10 + 3) / 4 = 3 tokens, and empty text gives 0.
    return (text.length() + 3) / 4;
  }
}
