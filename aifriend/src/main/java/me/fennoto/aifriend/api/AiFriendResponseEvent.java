package me.fennoto.aifriend.api;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

/**
 * Fired asynchronously just before the bot's line goes to the server chat.
 *
 * <ul>
 *   <li>{@link #setText} rewrites the line.</li>
 *   <li>{@link #setCancelled} drops the line entirely.</li>
 * </ul>
 */
public final class AiFriendResponseEvent extends Event implements Cancellable {

    /**
     * One static list for every instance. Bukkit looks it up through the static getHandlerList
     * when listeners register.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /** Why the line is being written. */
    public enum Source { TIMED, DIRECT }

    private final String botName;
    private final @Nullable UUID asker;
    private final Source source;
    /**
     * Mutable so that listeners can rewrite the line; later listeners see earlier changes.
     */
    private String text;
    private boolean cancelled;

    public AiFriendResponseEvent(String botName, String text, @Nullable UUID asker, Source source) {
        // Marks the event asynchronous. Bukkit refuses to fire an asynchronous event from the main
        // server thread.
        super(true);
        this.botName = botName;
        this.text = text;
        this.asker = asker;
        this.source = source;
    }

    /** Name of the bot that is about to speak. */
    public String botName() {
        return botName;
    }

    /** The line that is about to go to the chat. */
    public String text() {
        return text;
    }

    /** Replaces the line. */
    public void setText(String text) {
        this.text = text;
    }

    /** The player asking, if any. */
    public @Nullable UUID asker() {
        return asker;
    }

    /** Where the line comes from. */
    public Source source() {
        return source;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
