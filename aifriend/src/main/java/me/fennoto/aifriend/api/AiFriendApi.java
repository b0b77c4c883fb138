package me.fennoto.aifriend.api;

import java.time.Duration;

/**
 * The public API of the plugin.
 */
public interface AiFriendApi {

    /** Coarse lifecycle state of the bot. */
    enum State {
        /** Enabled and allowed to talk. */
        RUNNING,
        /** Disabled in the configuration. */
        DISABLED,
        /** No usable AI provider. */
        NO_KEY,
        /** Sleeping. */
        SLEEPING,
        /** A backoff is active. */
        BACKOFF
    }

    /** Current lifecycle state. */
    State state();

    /** The bot's last line to the server chat. */
    String lastMessage();

    /** Active provider descriptor. */
    String provider();

    /** Lines waiting in the reply queue. */
    int queuedLines();

    /** Puts the bot to sleep for a duration. */
    void sleep(Duration duration);

    /**
     * Wakes the bot.
     *
     * @return {@code true} when there was something to wake
     */
    boolean wake();
}
