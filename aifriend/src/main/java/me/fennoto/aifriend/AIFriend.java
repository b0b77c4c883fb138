package me.fennoto.aifriend;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import me.fennoto.aifriend.ai.ChatBot;
import me.fennoto.aifriend.ai.provider.EmbedderFactory;
import me.fennoto.aifriend.ai.provider.HttpOptions;
import me.fennoto.aifriend.ai.provider.ProviderFactory;
import me.fennoto.aifriend.api.AiFriendApi;
import me.fennoto.aifriend.api.AiFriendResponseEvent;
import me.fennoto.aifriend.chat.OptOutStore;
import me.fennoto.aifriend.command.MainCommand;
import me.fennoto.aifriend.config.Awareness;
import me.fennoto.aifriend.config.ConfigUpdater;
import me.fennoto.aifriend.config.Messages;
import me.fennoto.aifriend.config.Settings;
import me.fennoto.aifriend.gui.LearnedGuiListener;
import me.fennoto.aifriend.knowledge.LearnedFacts;
import me.fennoto.aifriend.knowledge.ServerKnowledge;
import me.fennoto.aifriend.listener.ChatListener;
import me.fennoto.aifriend.listener.GameEventListener;
import me.fennoto.aifriend.longmemory.LongTermMemory;
import me.fennoto.aifriend.papi.AiFriendExpansion;
import me.fennoto.aifriend.storage.Database;
import me.fennoto.aifriend.storage.Migrations;
import me.fennoto.aifriend.storage.PlayerNotesStore;
import me.fennoto.aifriend.storage.RelationshipStore;
import me.fennoto.aifriend.util.Banner;
import me.fennoto.aifriend.util.Stats;
import me.fennoto.aifriend.util.UpdateChecker;
import me.fennoto.aifriend.world.ContextCollector;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

/**
 * The plugin class: loads the configuration, opens storage when needed and wires the chat bot,
 * listeners, timers and services together.
 */
public final class AIFriend extends JavaPlugin implements Listener {

    /**
     * Replaced as a whole on reload and read from async tasks and timers, so the field is volatile
     * rather than mutated in place.
     */
    private volatile Settings settings;
    private volatile Messages messages;
    private volatile @Nullable Context context;
    private Scheduler scheduler;
    private @Nullable UpdateChecker updater;
    /**
     * Each entry cancels or stops something started in finishStartup. onDisable runs them all once
     * and then clears the list.
     */
    private final List<Runnable> timers = new CopyOnWriteArrayList<>();
    /**
     * Checked by finishStartup and syncStorage, which can still be queued when the plugin is
     * disabled.
     */
    private volatile boolean shuttingDown;
    private long enableStarted;

    /** The one long-lived database connection, or {@code null} while storage is unused or broken. */
    private @Nullable Database database;
    /** The storage settings the open connection was built from; anything else triggers a reconnect. */
    private Settings.@Nullable Storage openStorage;
    /**
     * Set by the last successful migration and only shown in the startup banner.
     */
    private int schemaVersion;

    @Override
    public void onEnable() {
        // The banner reports the time from here. When a database is needed, that includes the
        // async connect and migration, because finishStartup waits for them.
        enableStarted = System.nanoTime();
        saveDefaultConfig();
        // Bring older files up to date and parse from the updated in-memory config.
        if (ConfigUpdater.update(this) > 0) {
            reloadConfig();
        }
        settings = Settings.load(getConfig(), getLogger());
        messages = Messages.load(this, settings.locale());

        scheduler = new PaperScheduler(this);

        // Commands are registered through the lifecycle API.
        List<String> aliases = settings.aliases();
        // The aliases are read once here. The handler may run again on a command reload, but it
        // keeps this list, so reloadSettings never changes the aliases.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, lifecycleEvent -> {
            ReloadableRegistrarEvent<Commands> event = lifecycleEvent;
            MainCommand command = new MainCommand(this);
            event.registrar().register(command.build(), "AI Friend commands", aliases);
            event.registrar().register(command.buildLegacyReload(), "Reload AI Friend (same as /aifriend reload)");
            event.registrar().register(command.buildAsk(), "Ask the AI Friend a question");
        });

        // Registers onJoin right away. It returns early until finishStartup has set the context.
        getServer().getPluginManager().registerEvents(this, this);

        // Storage may live off this machine (MariaDB), so connecting can block; it is opened off
        // the main thread. The chatbot works without it, so a failure never keeps it from starting.
        if (needsDatabase(settings)) {
            // openDatabase catches its own SQL and runtime failures, so finishStartup is still
            // scheduled when the connect fails.
            scheduler.runAsync(() -> {
                openDatabase();
                // Back on the global thread. The database field is already assigned when
                // finishStartup reads it for the banner.
                scheduler.runGlobal(this::finishStartup);
            });
        } else {
            scheduler.runGlobal(this::finishStartup);
        }
    }

    /**
     * Everything that needs the chat bot, run once startup has either settled the database or
     * decided none is needed.
     */
    private void finishStartup() {
        // The plugin may have been disabled while this task still waited in the scheduler queue.
        if (shuttingDown) return;

        String version = getPluginMeta().getVersion();
        Path mutedFile = getDataFolder().toPath().resolve(settings.features().optOut().file());
        // The bot learns about the server only through interfaces; everything Bukkit-specific
        // is scheduled back onto the server's threads.
        ChatBot bot = new ChatBot(getLogger(), scheduler,
                s -> ProviderFactory.create(s.provider(), httpOptions(s), Clock.systemUTC(), getLogger()),
                (name, text) -> scheduler.runGlobal(() ->
                        Bukkit.getServer().sendMessage(messages.get("chat.format",
                                Messages.text("bot", name),
                                Messages.text("text", text)))),
                new ChatBot.Notifier() {
                    @Override public void tell(UUID player, String key, Map<String, String> placeholders) {
                        Player p = Bukkit.getPlayer(player);
                        // If the player has left, the message is dropped. onRetired is null, so
                        // nothing runs in its place.
                        if (p != null) scheduler.runForEntity(p, () -> p.sendMessage(messages.get(key, resolvers(placeholders))), null);
                    }
                    @Override public void tellPermission(String permission, String key, Map<String, String> placeholders) {
                        scheduler.runGlobal(() -> {
                            Component text = messages.get(key, resolvers(placeholders));
                            Bukkit.getConsoleSender().sendMessage(text);
                            for (Player p : Bukkit.getOnlinePlayers()) {
                                if (p.hasPermission(permission)) p.sendMessage(text);
                            }
                        });
                    }
                },
                () -> {
                    // The time of day always comes from the first loaded world, whatever world the
                    // players are in.
                    World w = Bukkit.getWorlds().getFirst();
                    return new ChatBot.WorldView(w.getName(), w.getTime());
                },
                () -> Bukkit.getOnlinePlayers().size(),
                System::currentTimeMillis,
                new OptOutStore(mutedFile, getLogger()),
                settings);
        // From here on onJoin, syncStorage and context() see a live bot. Before this they do
        // nothing or return null.
        context = new Context(this, scheduler, settings, messages, bot);

        getServer().getPluginManager().registerEvents(new ChatListener(bot), this);
        getServer().getPluginManager().registerEvents(new GameEventListener(bot), this);
        getServer().getPluginManager().registerEvents(new LearnedGuiListener(), this);

        // Awareness samples the world on the server's threads and hands the bot a plain snapshot;
        // the settings are read through the lambda, so reloads are picked up.
        ContextCollector collector = new ContextCollector(scheduler,
                () -> settings.features().awareness().context(), System::currentTimeMillis);
        bot.setContextSource(collector::snapshot);

        // Server knowledge is loaded off the main thread.
        ServerKnowledge knowledge = new ServerKnowledge(getDataFolder().toPath(), getLogger());
        bot.setKnowledge(knowledge);
        scheduler.runAsync(() -> knowledge.load(settings));

        // A listener of the response event can change the finished reply or cancel it, in which
        // case nothing is sent.
        bot.setInterceptor((name, text, asker, source) -> {
            AiFriendResponseEvent event = new AiFriendResponseEvent(name, text, asker,
                    source == ChatBot.Source.DIRECT
                            ? AiFriendResponseEvent.Source.DIRECT : AiFriendResponseEvent.Source.TIMED);
            getServer().getPluginManager().callEvent(event);
            return event.isCancelled() ? null : event.text();
        });

        // Other plugins reach the bot only through this service, which keeps the internal
        // classes out of the API.
        getServer().getServicesManager().register(AiFriendApi.class, new AiFriendApi() {
            // Maps by constant name. Every ChatBot.State name must also exist in the API's State
            // enum, or valueOf throws.
            @Override public State state() { return State.valueOf(bot.status().state().name()); }
            @Override public String lastMessage() { return bot.lastMessage(); }
            @Override public String provider() { return bot.status().provider(); }
            @Override public int queuedLines() { return bot.status().queued(); }
            @Override public void sleep(Duration duration) { bot.sleep(duration); }
            @Override public boolean wake() { return bot.wake(); }
        }, this, ServicePriority.Normal);

        // The expansion is registered only when PlaceholderAPI is really there.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")
                && new AiFriendExpansion(this).register()) {
            getLogger().info("PlaceholderAPI expansion registered (%aifriend_...%)");
        }

        // Runs before bot.start, so long-term memory and relationship storage are attached before
        // the bot does any work.
        installLongMemory(bot);

        bot.start();
        // Added to the timers, so onDisable stops the bot before it flushes and detaches storage.
        timers.add(bot::stop);

        // At 20 ticks per second, the first tick is after 5 s and then every 10 s.
        timers.add(scheduler.runAsyncTimer(collector::tick, 100L, 200L));
        // Relationships are saved periodically, so a crash loses only the last minute.
        timers.add(scheduler.runAsyncTimer(bot::flushRelationships, 1200L, 1200L));
        // Long-term memory and learned knowledge are cleaned up once a day.
        timers.add(scheduler.runAsyncTimer(() -> {
            LongTermMemory ltm = bot.longMemory();
            // prune completes later. The count or the failure is only logged, and the knowledge
            // cleanup below does not wait for it.
            if (ltm != null) ltm.prune().whenComplete((n, e) -> {
                if (e != null) getLogger().warning("Long-term memory: cleanup failed ("
                        + e.getClass().getSimpleName() + ")");
                else if (n > 0) getLogger().info("Long-term memory: cleanup removed " + n + " old note(s)");
            });
            ServerKnowledge k = bot.knowledge();
            ServerKnowledge.Config kc = settings.features().knowledge();
            if (k != null && kc.learningOn()) {
                int n = k.learned().prune(kc.learning());
                if (n > 0) getLogger().info("Knowledge learning: cleanup removed " + n + " old candidate(s)");
            }
        }, 6000L, 1_728_000L));

        if (settings.updateCheck()) {
            updater = new UpdateChecker(version, getLogger());
            scheduler.runAsync(updater::check);
            // 20 × 3600 × 12 = 864,000 ticks, which is 12 h. The check just above covers the time
            // before the first period.
            timers.add(scheduler.runAsyncTimer(updater::check, 20L * 3600 * 12, 20L * 3600 * 12));
        }

        // bStats; skipped when disabled or when the build carries no id.
        if (!Stats.start(this, settings)) getLogger().fine("bStats not started (disabled in config.yml or no bStats id in this build)");

        // An old config.yml may still name the removed "proxy" provider; explain why the bot stays quiet.
        ChatBot.Status status = bot.status();
        if (status.state() == ChatBot.State.NO_KEY) {
            if (settings.provider().retiredProxy()) {
                getLogger().warning("config.yml still uses the removed provider \"proxy\" (or the old trial key): "
                        + "AI Friend 3.0 only talks to openai, anthropic, ollama or custom. The bot stays inactive and sends "
                        + "nothing until you set provider.primary and that provider's api-key.");
            } else {
                getLogger().warning("No usable AI provider: set provider.primary and its api-key in "
                        + "plugins/ai-friend/config.yml. The bot stays silent until then and sends nothing.");
            }
        }

        // One block that tells whether the things turned on are actually running.
        Map<String, String> details = new LinkedHashMap<>();
        // A disabled bot is reported as disabled even when it also has no usable provider.
        details.put("Bot", !settings.enabled() ? "disabled in config.yml"
                : status.state() == ChatBot.State.NO_KEY ? "idle, no usable provider"
                : settings.chatbotName() + " via " + status.provider() + " (every " + settings.intervalSeconds() + " s)");
        if (needsDatabase(settings)) {
            // openStorage cannot be null here when database is set, because openDatabase and
            // closeDatabase always set or clear both together.
            details.put("Memory", database == null
                    ? "long-term memory / relationships OFF (database unavailable)"
                    : "data in " + openStorage.describe() + " (schema v" + schemaVersion + ")");
        }
        Awareness aw = settings.features().awareness();
        List<String> awake = new ArrayList<>();
        if (aw.context().enabled()) awake.add("context");
        if (aw.mood().enabled()) awake.add("mood");
        if (aw.relationships().enabled()) awake.add("relationships");
        if (aw.boredom().enabled()) awake.add("boredom");
        if (aw.supervision().enabled()) awake.add("supervision");
        if (!awake.isEmpty()) details.put("Awareness", String.join(", ", awake));
        details.put("Language", settings.language() + " / messages " + settings.locale()
                + "   Updates " + (settings.updateCheck() ? "on" : "off"));
        Banner.print(getComponentLogger(), version, getServer().getMinecraftVersion(),
                details, (System.nanoTime() - enableStarted) / 1_000_000L);
    }

    /** Turns plain placeholders into MiniMessage tag resolvers. */
    private static TagResolver[] resolvers(Map<String, String> placeholders) {
        return placeholders.entrySet().stream()
                .map(e -> Messages.text(e.getKey(), e.getValue()))
                .toArray(TagResolver[]::new);
    }

    /** Tells admins about a newer version and teachers about pending learned facts. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Read once, so a concurrent onDisable that nulls the field cannot cause a null in the
        // middle of the handler.
        Context ctx = context;
        if (ctx == null) return;
        Player player = event.getPlayer();
        UpdateChecker u = updater;
        if (u != null && u.newerVersion() != null && player.hasPermission("aifriend.admin")) {
            scheduler.runForEntity(player, () -> player.sendMessage(ctx.messages().get("update.available",
                    Messages.text("version", String.valueOf(u.newerVersion())),
                    Messages.text("url", String.valueOf(u.url())))), null);
        }
        ServerKnowledge k = ctx.bot.knowledge();
        ServerKnowledge.Config kc = ctx.settings().features().knowledge();
        if (k != null && kc.learningOn() && kc.learning().notifyAdmins() && player.hasPermission("aifriend.teach")) {
            // The count runs off the server thread. The message goes back to the player's own
            // thread, and only when something is pending.
            scheduler.runAsync(() -> {
                int pending = k.learned().count(LearnedFacts.Status.PENDING);
                if (pending > 0) {
                    scheduler.runForEntity(player, () -> player.sendMessage(ctx.messages().get("learned.pending-on-join",
                            Messages.text("count", Integer.toString(pending)))), null);
                }
            });
        }
    }

    /** Whether this configuration needs the database. */
    private static boolean needsDatabase(Settings s) {
        // Either feature alone is enough to open a connection.
        return s.features().longMemory().enabled()
                || s.features().awareness().relationships().enabled();
    }

    /**
     * Opens the configured database and builds the schema; a failure in either place leaves the
     * same state: no database. Must not be called on the server thread.
     */
    private synchronized boolean openDatabase() {
        // Calling this again while connected changes nothing.
        if (database != null) return true;
        Settings.Storage storage = settings.storage();
        try {
            Database db = new Database(storage.dbConfig(getDataFolder().toPath()));
            try {
                // If migration fails, the half-opened connection is closed before the rethrow, so
                // no unmigrated connection is left open.
                schemaVersion = Migrations.migrate(db);
            } catch (SQLException | RuntimeException e) {
                db.close();
                throw e;
            }
            // Assigned only after migration succeeds. A failure leaves both fields null.
            database = db;
            openStorage = storage;
            return true;
        } catch (SQLException | RuntimeException e) {
            // String.valueOf turns a null exception message into "null", so contains never throws
            // here.
            String hint = String.valueOf(e.getMessage()).contains("Self signed")
                    ? " Hint: set storage.mariadb.ssl-mode to \"trust\" in config.yml (MySQL with a self-signed certificate)." : "";
            getLogger().log(Level.SEVERE, "Long-term memory and saved relationships are switched off: "
                    + "cannot open the database (" + storage.describe() + "): " + e.getMessage()
                    + ". Check storage in config.yml." + hint + " The chatbot keeps running.");
            return false;
        }
    }

    /** Closes the open connection, if any. */
    private synchronized void closeDatabase() {
        Database db = database;
        // The fields are cleared before close, so even if close throws, the plugin no longer sees
        // the connection.
        database = null;
        openStorage = null;
        if (db != null) db.close();
    }

    private HttpOptions httpOptions(Settings s) {
        // Both timeouts are configured in whole seconds. The user agent carries the running plugin
        // version.
        return new HttpOptions(Duration.ofSeconds(s.connectTimeoutSeconds()),
                Duration.ofSeconds(s.readTimeoutSeconds()),
                "Mozilla/5.0 (compatible; AIFriend/" + getPluginMeta().getVersion() + ")");
    }

    /** Follows a change to the storage settings: disconnect, reconnect, reattach. */
    private synchronized void syncStorage() {
        Context ctx = context;
        if (shuttingDown || ctx == null) return;
        Settings s = settings;
        boolean want = needsDatabase(s);
        // A reconnect happens when storage is no longer needed or any storage setting differs from
        // the one the connection was built with.
        if (database != null && (!want || !s.storage().equals(openStorage))) {
            // Same order as onDisable: pending data goes to the old connection before it closes.
            ctx.bot.flush();
            ctx.bot.setLongMemory(null);
            ctx.bot.relationships().attach(null);
            closeDatabase();
        }
        // A failed open only logs. installLongMemory then sees no database and turns both features
        // off.
        if (want && database == null) openDatabase();
        // Always runs, so a change to the memory settings alone still takes effect on the existing
        // connection.
        installLongMemory(ctx.bot);
    }

    /**
     * Aligns long-term memory and relationship storage with the configuration; without a
     * database both are off.
     */
    private synchronized void installLongMemory(ChatBot bot) {
        Settings s = settings;
        Database db = database;
        if (s.features().longMemory().enabled() && db != null) {
            // Each call builds a new LongTermMemory that replaces the previous one. Without an
            // embedder, null is passed.
            bot.setLongMemory(new LongTermMemory(new PlayerNotesStore(db),
                    EmbedderFactory.create(s, httpOptions(s), getLogger()).orElse(null),
                    s.features().longMemory(), System::currentTimeMillis, getLogger()));
        } else {
            bot.setLongMemory(null);
        }
        // Newly attached relationships load their saved records off the server thread.
        boolean rel = s.features().awareness().relationships().enabled() && db != null;
        // Read before attach. Saved records are loaded only on the switch from not attached to
        // attached, not on every reload.
        boolean alreadyAttached = bot.relationships().persistent();
        bot.relationships().attach(rel ? new RelationshipStore(db) : null);
        if (rel && !alreadyAttached) scheduler.runAsync(() -> {
            try { bot.relationships().load(); }
            catch (SQLException | RuntimeException e) {
                getLogger().warning("Relationships: could not read the saved records (" + e.getMessage() + ")");
            }
        });
    }

    /** Picks up settings and translations changed on disk, and tears down what no longer fits. */
    public void reloadSettings() {
        reloadConfig();
        settings = Settings.load(getConfig(), getLogger());
        messages = Messages.load(this, settings.locale());
        Context ctx = context;
        if (ctx != null) {
            // The context gets the new settings and messages before the bot reloads, so listeners
            // and commands never read older values than the bot.
            ctx.update(settings, messages);
            ctx.bot.reload(settings);
            // A database reconnect can take a while, so it runs off the main thread.
            scheduler.runAsync(this::syncStorage);
            // Reloading the knowledge is file I/O, so it also runs off the main thread.
            ServerKnowledge knowledge = ctx.bot.knowledge();
            if (knowledge != null) scheduler.runAsync(() -> knowledge.load(settings));
        }
    }

    /** The context while the plugin is enabled. Code that may run earlier must handle null. */
    public @Nullable Context context() {
        return context;
    }

    public Messages messages() {
        return messages;
    }

    @Override
    public void onDisable() {
        // Set first, so queued finishStartup or syncStorage tasks return instead of rebuilding
        // what is being torn down.
        shuttingDown = true;
        // This also runs bot::stop, so the bot is stopped before the final flush below.
        timers.forEach(Runnable::run);
        timers.clear();
        Context ctx = context;
        if (ctx != null) {
            ctx.bot.flush();
            ctx.bot.setLongMemory(null);          // after flush: the pending notes still reference the DB
            ctx.bot.relationships().attach(null); // last write before the connection closes
        }
        closeDatabase();
        // Cleared last. onJoin and context() callers then see the plugin as not enabled.
        context = null;
        getComponentLogger().info(Component.text("AI Friend disabled. Goodbye!", NamedTextColor.GRAY));
    }
}
