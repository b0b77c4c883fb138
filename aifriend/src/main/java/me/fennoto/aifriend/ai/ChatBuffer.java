package me.fennoto.aifriend.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared recent-chat rolling window: one buffer holds the chat of every player,
 * tagged with who said what. A caller takes a snapshot of the lines and later removes
 * exactly those lines again; lines that arrive meanwhile stay buffered. Once over capacity
 * the oldest lines are dropped. Thread-safe.
 */
public final class ChatBuffer {
    /**
     * The queue holds the lines and the counter tracks how many there are.
     * ConcurrentLinkedQueue.size() walks the whole queue, so trim reads this counter instead, and
     * the two may briefly disagree under concurrency.
     */
    private final ConcurrentLinkedQueue<ChatLine> queue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger size = new AtomicInteger();
    private volatile int capacity;

    public ChatBuffer(int capacity) {
        this.capacity = capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
        // Lowering the capacity drops the surplus oldest lines at once, not on the next add.
        trim();
    }

    public void add(ChatLine line) {
        queue.add(line);
        size.incrementAndGet();
        trim();
    }

    private void trim() {
        // Drop the oldest lines once over capacity. Concurrent adders may overshoot the size
        // by a line or two - harmless, the next add trims again.
        while (size.get() > capacity && queue.poll() != null) {
            size.decrementAndGet();
        }
    }

    /** A copy of the current window, oldest first. Leaves the buffer untouched. */
    public List<ChatLine> snapshot() {
        return new ArrayList<>(queue);
    }

    /** Removes these lines, as taken from a snapshot; lines already dropped are skipped. */
    public void remove(List<ChatLine> sent) {
        for (ChatLine line : sent) {
            // Decrement only when this call actually removed the line, since trim or removeFrom
            // may have taken it first. Records compare by player and text, so of two identical
            // lines the oldest one goes.
            if (queue.remove(line)) size.decrementAndGet();
        }
    }

    /** Drops every buffered line of one player. */
    public void removeFrom(String player) {
        for (ChatLine line : queue) {
            // As in remove: only a line this call actually took lowers the count.
            if (line.player().equals(player) && queue.remove(line)) size.decrementAndGet();
        }
    }

    public void clear() {
        queue.clear();
        size.set(0);
    }

    public int size() {
        // A clear racing with a remove can push the counter below zero for a moment, so never
        // report a negative size.
        return Math.max(0, size.get());
    }
}
