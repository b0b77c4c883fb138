/*
 * Bundles the plugin, scheduler, logger and bot, which stay fixed once built, with the current
 * settings and messages, which update swaps on each reload.
 */
package me.fennoto.aifriend;

import java.util.logging.Logger;

import me.fennoto.aifriend.ai.ChatBot;
import me.fennoto.aifriend.config.Messages;
import me.fennoto.aifriend.config.Settings;

/** Everything the listeners and commands need, handed over by the plugin class. */
public final class Context {

    public final AIFriend plugin;
    public final Scheduler scheduler;
    public final Logger log;
    public final ChatBot bot;
    /**
     * Volatile, so async tasks and listeners read the newest reloaded value.
     */
    private volatile Settings settings;
    private volatile Messages messages;

    public Context(AIFriend plugin, Scheduler scheduler, Settings settings, Messages messages, ChatBot bot) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.log = plugin.getLogger();
        this.bot = bot;
        // The constructor reuses update, so the initial and reloaded values are set the same way.
        update(settings, messages);
    }

    /** Called on reload. */
    public void update(Settings settings, Messages messages) {
        this.settings = settings;
        this.messages = messages;
    }

    public Settings settings() { return settings; }

    public Messages messages() { return messages; }
}
