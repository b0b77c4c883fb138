package me.fennoto.aifriend.chat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Logger;

import me.fennoto.aifriend.ai.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.jspecify.annotations.Nullable;

/**
 * A small, bounded record of recent exchanges the bot took part in, capped both by the number of
 * exchanges and by the total number of characters. It is in-memory only and never persisted.
 * Thread-safe.
 */
public final class ConversationMemory {

    /** Who said a line in a {@link Turn}. */
    public enum Role { USER, ASSISTANT }

    /** One line of the stored dialogue: a player message ({@code USER}) or a bot reply ({@code ASSISTANT}). */
    public record Turn(Role role, String text) {}

    /** One recorded player-message + bot-reply pair (already cleaned to single-line). */
    private record Exchange(String user, String bot) {
        int size() {
            return user.length() + bot.length();
        }
    }

    /** Typed memory settings, built from the {@code memory} config section. Immutable. */
    public record Config(boolean enabled, int exchanges, int maxChars) {

        /** Memory off, 5 exchanges, 2000 characters. */
        public static Config defaults() {
            return new Config(false, 5, 2_000);
        }

        /** Load from the {@code memory} section, clamping every value to its documented range. */
        public static Config load(@Nullable ConfigurationSection s, Logger log) {
            return new Config(
                    Cfg.bool(s, "enabled", false),
                    Cfg.bounded(s, "exchanges", 0, 50, 5, log), // 0 = no context (memory effectively off)
                    Cfg.bounded(s, "max-chars", 100, 20_000, 2_000, log));
        }
    }

    private final Deque<Exchange> exchanges = new ArrayDeque<>();
    private final int maxExchanges;
    private final int maxChars;
    private int chars;

    /** Capacity from a {@link Config} — disabled (or 0 exchanges) yields a recorder that never stores. */
    public ConversationMemory(Config config) {
        // A disabled config forces capacity 0, so isActive() is false and add() stores nothing,
        // whatever exchanges says.
        this.maxExchanges = config.enabled() ? config.exchanges() : 0;
        this.maxChars = config.maxChars();
    }

    /** Whether memory is on and will record anything. */
    public boolean isActive() {
        return this.maxExchanges > 0;
    }

    /** Record one exchange (sanitised to single-line), evicting the oldest until both caps fit. */
    public synchronized void add(String userText, String botReply) {
        if (!isActive()) return;
        String u = Text.singleLine(userText);
        String b = Text.singleLine(botReply);
        // An exchange needs both halves, so history() always yields a USER turn followed by an
        // ASSISTANT turn.
        if (u.isEmpty() || b.isEmpty()) return;
        Exchange e = new Exchange(u, b);
        this.exchanges.addLast(e);
        // chars must always equal the sum of size() over the deque, because the eviction loop
        // subtracts exactly what was added here.
        this.chars += e.size();
        // Evicts oldest-first until both caps hold. Example with max-chars 2000: 1800 stored plus
        // a 300-char exchange gives 2100, so the oldest goes. An exchange longer than the cap on
        // its own is evicted too, leaving the memory empty with chars at 0.
        while (this.exchanges.size() > this.maxExchanges || this.chars > this.maxChars) {
            this.chars -= this.exchanges.removeFirst().size();
        }
    }

    /**
     * The stored dialogue as ordered turns (each exchange → a {@code USER} then an {@code
     * ASSISTANT} turn, oldest first). A snapshot — later {@link #add}s or {@link #clear}s don't affect it.
     */
    public synchronized List<Turn> history() {
        List<Turn> out = new ArrayList<>(this.exchanges.size() * 2);
        for (Exchange e : this.exchanges) {
            out.add(new Turn(Role.USER, e.user()));
            out.add(new Turn(Role.ASSISTANT, e.bot()));
        }
        // The immutable copy is what makes the result a snapshot that later add() or clear() calls
        // can't change.
        return List.copyOf(out);
    }

    /** Number of stored exchanges. */
    public synchronized int size() {
        return this.exchanges.size();
    }

    /** Drop everything recorded so far. */
    public synchronized void clear() {
        this.exchanges.clear();
        // Resetting chars together with the deque keeps the cap accounting matched to what is
        // stored.
        this.chars = 0;
    }
}
