// Stand-in for the Paper server (stubs/paper): the small server that loads the plugin jar and takes console lines.
package standin.paper;

import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.ClassPathLibrary;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

/**
 * A small server that loads one plugin as Paper does (paper-plugin.yml, its loader, its main
 * class, onEnable, the COMMANDS lifecycle event) and takes console lines that stand in for the
 * players. Start it with {@link #main} on a run directory, or in-process with {@link #start}.
 */
public final class StandInServer implements Server {
    /** The API and event another plugin would ask for in the "api" and "respond" lines. */
    private static final String API = "me.fennoto.aifriend.api.AiFriendApi";
    private static final String RESPONSE_EVENT = "me.fennoto.aifriend.api.AiFriendResponseEvent";
    private static final Logger LOG = Logger.getLogger("Server");

    private final Path runDir;
    private final Output out;
    private final Schedulers schedulers = new Schedulers();
    private final EventBus bus = new EventBus(this);
    private final Dispatcher dispatcher = new Dispatcher();
    private final List<StandInWorld> worlds = List.of(
            new StandInWorld("world", World.Environment.NORMAL, "minecraft:plains"),
            new StandInWorld("world_nether", World.Environment.NETHER, "minecraft:nether_wastes"),
            new StandInWorld("world_the_end", World.Environment.THE_END, "minecraft:the_end"));
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Set<UUID> played = new HashSet<>();
    private final CommandSender console = new Console();
    private Permissions permissions = new Permissions(null);
    private @Nullable PluginHost host;
    private @Nullable Plugin plugin;
    private @Nullable PluginClassLoader loader;
    private volatile String respond = "pass";
    private volatile boolean stopped;
    private int places;

    private StandInServer(Path runDir, @Nullable PrintStream echo) {
        this.runDir = runDir.toAbsolutePath();
        this.out = new Output(echo);
    }

    // ---------------------------------------------------------------------------------------
    // Starting and stopping
    // ---------------------------------------------------------------------------------------

    /** Starts the server on runDir with the plugin found on the class path (a test's target/classes). */
    public static StandInServer start(Path runDir) {
        URL descriptor = Thread.currentThread().getContextClassLoader().getResource("paper-plugin.yml");
        if (descriptor == null) throw new IllegalStateException("No paper-plugin.yml on the class path");
        String url = descriptor.toString();
        try {
            URL root = url.startsWith("jar:") ? new URL(url.substring(4, url.indexOf("!/")))
                    : new URL(url.substring(0, url.length() - "paper-plugin.yml".length()));
            return start(runDir, root, System.out);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the server on runDir with the plugin in a jar or a classes folder. */
    public static StandInServer start(Path runDir, Path plugin) {
        try {
            return start(runDir, plugin.toUri().toURL(), System.out);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static StandInServer start(Path runDir, URL pluginRoot, @Nullable PrintStream echo) {
        StandInServer server = new StandInServer(runDir, echo);
        server.load(pluginRoot);
        return server;
    }

    private void load(URL pluginRoot) {
        out.install();
        Placeholders.clear();
        Bukkit.setServer(this);
        readPlayed();
        long started = System.nanoTime();
        loader = new PluginClassLoader(pluginRoot, StandInServer.class.getClassLoader());
        URL descriptorUrl = loader.findResource("paper-plugin.yml");
        if (descriptorUrl == null) throw new IllegalStateException("No paper-plugin.yml in " + pluginRoot);
        Map<String, Object> descriptor;
        try (InputStream in = descriptorUrl.openStream()) {
            descriptor = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read paper-plugin.yml", e);
        }
        Meta meta = new Meta(String.valueOf(descriptor.get("name")), String.valueOf(descriptor.get("version")));
        permissions = new Permissions(descriptor.get("permissions"));
        Logger pluginLog = Logger.getLogger(meta.getName());
        pluginLog.info("Loading server plugin " + meta.getName() + " v" + meta.getVersion());
        try {
            if (descriptor.get("loader") instanceof String loaderClass) {
                List<ClassPathLibrary> libraries = new ArrayList<>();
                PluginLoader pluginLoader = (PluginLoader) loader.loadClass(loaderClass).getDeclaredConstructor().newInstance();
                pluginLoader.classloader(new io.papermc.paper.plugin.loader.PluginClasspathBuilder() {
                    @Override
                    public io.papermc.paper.plugin.loader.PluginClasspathBuilder addLibrary(ClassPathLibrary library) {
                        libraries.add(library);
                        return this;
                    }
                });
                for (ClassPathLibrary library : libraries) {
                    library.register(path -> {
                        loader.add(path);
                        pluginLog.info("Loaded library " + path);
                    });
                }
            }
            Class<?> main = loader.loadClass(String.valueOf(descriptor.get("main")));
            if (!JavaPlugin.class.isAssignableFrom(main)) throw new IllegalStateException(main + " does not extend JavaPlugin");
            File dataFolder = runDir.resolve("plugins").resolve(meta.getName()).toFile();
            host = new PluginHost(this, meta, dataFolder, loader);
            plugin = (Plugin) host.create(main);
        } catch (Exception | LinkageError e) {
            LOG.log(Level.SEVERE, "Could not load plugin " + meta.getName(), e);
            return;
        }
        listenToResponses();
        call(() -> {
            pluginLog.info("Enabling " + meta.getName() + " v" + meta.getVersion());
            host.enabled(true);
            try {
                plugin.onEnable();
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error occurred while enabling " + meta.getName() + " (Is it up to date?)", t);
                host.enabled(false);
                return null;
            }
            host.fire(LifecycleEvents.COMMANDS, new ReloadableRegistrarEvent<Commands>() {
                @Override
                public Commands registrar() {
                    return dispatcher;
                }
            });
            return null;
        });
        LOG.info(String.format(Locale.ROOT, "Done (%.3fs)! Commands: %s", (System.nanoTime() - started) / 1e9,
                String.join(", ", dispatcher.labels().stream().sorted().toList())));
    }

    /** Another plugin's listener of the response event, steered by the "respond" line. */
    private void listenToResponses() {
        Class<?> type;
        try {
            type = loader.loadClass(RESPONSE_EVENT);
        } catch (ClassNotFoundException e) {
            return;
        }
        bus.register(type, EventPriority.NORMAL, false, "respond", event -> {
            String mode = respond;
            Object text = invoke(event, "text");
            Object source = invoke(event, "source");
            if (mode.equals("cancel")) {
                ((Cancellable) event).setCancelled(true);
            } else if (mode.startsWith("rewrite ")) {
                invoke(event, "setText", mode.substring(8));
            }
            out.add("[respond] " + source + " \"" + text + "\": " + (mode.startsWith("rewrite ") ? "rewritten" : mode));
        });
    }

    /** Disables the plugin and ends the server. */
    public synchronized void stop() {
        if (stopped) return;
        LOG.info("Stopping the server");
        if (plugin != null && host.enabled()) {
            call(() -> {
                host.logger().info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
                host.enabled(false);
                try {
                    plugin.onDisable();
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
                }
                return null;
            });
        }
        stopped = true;
        online.forEach(StandInEntity::remove);
        try {
            schedulers.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            if (loader != null) loader.close();
        } catch (IOException ignored) {
            // the jar stays open; the process ends
        }
        Placeholders.clear();
        Bukkit.setServer(null);
        out.add("[INFO] Server stopped");
        out.uninstall();
    }

    public boolean isStopped() {
        return stopped;
    }

    // ---------------------------------------------------------------------------------------
    // The API for tests
    // ---------------------------------------------------------------------------------------

    /**
     * Takes one console line and returns what it printed by the time it was done plus one tick.
     * Later output (timers, AI answers) is read with {@link #await}.
     */
    public List<String> run(String line) {
        int from = out.size();
        out.mark(from);
        try {
            if (stopped) throw new LineException("the server is stopped");
            // A tab line keeps its trailing space: "/aifriend " asks for what follows the command.
            String l = line.stripLeading();
            handle(l.regionMatches(true, 0, "tab ", 0, 4) ? l : l.stripTrailing());
            if (!stopped) {
                // One tick later: what the line scheduled on the server thread has run.
                call(() -> null);
                Thread.sleep(Schedulers.TICK_MS + 10);
                call(() -> null);
            }
        } catch (LineException e) {
            out.add("[error] " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return out.from(from);
    }

    /**
     * Waits for an output line that the regular expression finds, searching from the start of
     * the last {@link #run} and then past the line found before; returns the line.
     */
    public String await(String regex, Duration timeout) {
        try {
            return out.await(Pattern.compile(regex), timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Every line so far. */
    public List<String> output() {
        return out.from(0);
    }

    /** The data folder of the plugin (run/plugins/&lt;name&gt;). */
    public Path dataFolder() {
        return host.dataFolder().toPath();
    }

    // ---------------------------------------------------------------------------------------
    // The console
    // ---------------------------------------------------------------------------------------

    /** Reads console lines from stdin; the run directory (default "run") holds plugins/ with the plugin jar. */
    public static void main(String[] args) throws IOException {
        Path runDir = Path.of(args.length > 0 ? args[0] : "run");
        Path jar;
        try (Stream<Path> files = Files.list(runDir.resolve("plugins"))) {
            jar = files.filter(f -> f.toString().endsWith(".jar")).sorted().findFirst()
                    .orElseThrow(() -> new IllegalStateException("No plugin jar in " + runDir.resolve("plugins")));
        }
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = start(runDir, jar.toUri().toURL(), stdout);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.isStopped() && (line = in.readLine()) != null; ) {
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }

    private static final class LineException extends RuntimeException {
        LineException(String message) {
            super(message, null, false, false);
        }
    }

    private static final String LINES = "/<command>, as, tab, join, quit, perm, chat, death, advancement, kill, prime, "
            + "time, weather, biome, spawn, inventory, click, papi, api, respond, stop";

    private void handle(String line) {
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            call(() -> dispatcher.execute(console, line.substring(1)));
            return;
        }
        String[] w = line.split("\\s+", 3);
        String rest = w.length > 2 ? w[2] : "";
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "as" -> {
                StandInPlayer p = player(w, 1);
                if (!rest.startsWith("/")) throw new LineException("usage: as <player> /<command …>");
                call(() -> dispatcher.execute(p, rest.substring(1)));
            }
            case "tab" -> {
                StandInPlayer p = player(w, 1);
                if (!rest.startsWith("/")) throw new LineException("usage: tab <player> /<partial command>");
                List<String> s = call(() -> dispatcher.suggest(p, rest.substring(1)));
                out.add("[tab] " + (s.isEmpty() ? "(none)" : String.join(", ", s)));
            }
            case "join" -> join(arg(w, 1, "join <player> [op]"), rest.equalsIgnoreCase("op"));
            case "quit" -> quit(player(w, 1));
            case "perm" -> {
                StandInPlayer p = player(w, 1);
                String[] nv = rest.split("\\s+");
                if (nv.length != 2 || !nv[1].matches("(?i)true|false")) throw new LineException("usage: perm <player> <node> true|false");
                p.permissions.put(nv[0].toLowerCase(Locale.ROOT), Boolean.parseBoolean(nv[1].toLowerCase(Locale.ROOT)));
                console.sendMessage(Component.text("Set " + nv[0] + " to " + nv[1].toLowerCase(Locale.ROOT) + " for " + p.getName()));
            }
            case "chat" -> chat(player(w, 1), rest);
            case "death" -> {
                StandInPlayer p = player(w, 1);
                call(() -> {
                    PlayerDeathEvent event = new PlayerDeathEvent(p, Component.text(rest.isEmpty() ? p.getName() + " died" : rest));
                    bus.callEvent(event);
                    if (event.deathMessage() != null) sendMessage(event.deathMessage());
                    return null;
                });
            }
            case "advancement" -> {
                StandInPlayer p = player(w, 1);
                if (rest.isEmpty()) throw new LineException("usage: advancement <player> <title>");
                AdvancementDisplay display = new AdvancementDisplay() {
                    @Override public boolean doesAnnounceToChat() { return true; }
                    @Override public Component title() { return Component.text(rest); }
                };
                call(() -> {
                    bus.callEvent(new PlayerAdvancementDoneEvent(p, () -> display));
                    // The announcement goes out whatever listeners did to the event, while in
                    // Paper a listener can change or remove the advancement message.
                    sendMessage(Component.text(p.getName() + " has made the advancement [" + rest + "]"));
                    return null;
                });
            }
            case "kill" -> {
                EntityType type = entityType(arg(w, 1, "kill ender_dragon|wither [killer]"));
                if (type != EntityType.ENDER_DRAGON && type != EntityType.WITHER) throw new LineException("usage: kill ender_dragon|wither [killer]");
                StandInPlayer killer = rest.isEmpty() ? null : player(new String[] {"", rest}, 1);
                call(() -> {
                    StandInEntity.Living boss = (StandInEntity.Living) StandInEntity.create(schedulers, type,
                            type == EntityType.ENDER_DRAGON ? worlds.get(2) : worlds.get(0), killer == null ? 0 : killer.getLocation().getX() + 5);
                    boss.killer(killer);
                    // Drops and experience a listener sets on the event are never spawned, since
                    // the boss is only removed afterwards; Paper drops what the event lists.
                    bus.callEvent(new EntityDeathEvent(boss));
                    boss.remove();
                    console.sendMessage(Component.text("Killed " + name(type)));
                    return null;
                });
            }
            case "prime" -> {
                EntityType type = entityType(arg(w, 1, "prime <entity type> <radius>"));
                float radius;
                try {
                    radius = Float.parseFloat(rest);
                } catch (NumberFormatException e) {
                    throw new LineException("usage: prime <entity type> <radius>");
                }
                call(() -> {
                    StandInEntity e = StandInEntity.create(schedulers, type, worlds.get(0), online.isEmpty() ? 0 : online.getFirst().getLocation().getX() + 3);
                    ExplosionPrimeEvent event = new ExplosionPrimeEvent(e, radius);
                    // No explosion follows whatever the outcome; only the cancelled flag and
                    // radius are read back, whereas in Paper an uncancelled prime leads to an
                    // explosion of the event's radius.
                    bus.callEvent(event);
                    e.remove();
                    console.sendMessage(Component.text(event.isCancelled() ? "The explosion was cancelled"
                            : name(type) + " exploded (radius " + event.getRadius() + ")"));
                    return null;
                });
            }
            case "time" -> {
                long ticks;
                try {
                    ticks = Long.parseLong(arg(w, 1, "time <ticks>"));
                } catch (NumberFormatException e) {
                    throw new LineException("usage: time <ticks>");
                }
                worlds.forEach(world -> world.setTime(ticks));
                console.sendMessage(Component.text("Set the time to " + ticks));
            }
            case "weather" -> {
                String kind = arg(w, 1, "weather clear|rain|thunder").toLowerCase(Locale.ROOT);
                switch (kind) {
                    case "clear" -> worlds.getFirst().setWeather(false, false);
                    case "rain" -> worlds.getFirst().setWeather(true, false);
                    case "thunder" -> worlds.getFirst().setWeather(true, true);
                    default -> throw new LineException("usage: weather clear|rain|thunder");
                }
                console.sendMessage(Component.text("Set the weather to " + (kind.equals("thunder") ? "rain & thunder" : kind)));
            }
            case "biome" -> {
                StandInPlayer p = player(w, 1);
                if (!rest.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) throw new LineException("usage: biome <player> <key>, e.g. desert");
                StandInWorld.BiomeKey biome = StandInWorld.BiomeKey.of(rest);
                ((StandInWorld) p.getWorld()).setBiome(p.getLocation().getBlockX(), biome);
                console.sendMessage(Component.text("Set the biome at " + p.getName() + " to " + biome.key().asString()));
            }
            case "spawn" -> {
                EntityType type = entityType(arg(w, 1, "spawn <entity type> <player>"));
                StandInPlayer p = player(new String[] {"", rest}, 1);
                // No spawn event is called for the new entity, unlike Paper, where a summoned
                // entity fires one that a listener can cancel.
                call(() -> StandInEntity.create(schedulers, type, (StandInWorld) p.getWorld(), p.getLocation().getX() + 3));
                console.sendMessage(Component.text("Summoned new " + name(type) + " near " + p.getName()));
            }
            case "inventory" -> inventory(player(w, 1));
            case "click" -> {
                StandInPlayer p = player(w, 1);
                String[] sc = rest.split("\\s+");
                ClickType click;
                int slot;
                try {
                    slot = Integer.parseInt(sc[0]);
                    click = ClickType.valueOf(sc[1].toUpperCase(Locale.ROOT));
                } catch (RuntimeException e) {
                    throw new LineException("usage: click <player> <slot> LEFT|RIGHT|SHIFT_LEFT|SHIFT_RIGHT");
                }
                call(() -> {
                    InventoryView view = p.getOpenInventory();
                    if (slot >= view.getTopInventory().getSize() + view.getBottomInventory().getSize()) {
                        throw new LineException("slot " + slot + " is outside " + p.getName() + "'s open view");
                    }
                    // Only the event is called and no item moves whatever its outcome, where Paper
                    // applies an uncancelled click to the view.
                    bus.callEvent(new InventoryClickEvent(view, slot, click));
                    return null;
                });
            }
            case "papi" -> {
                String name = arg(w, 1, "papi <player> <text with %placeholders%>");
                Player p = getPlayerExact(name);
                OfflinePlayer who = p != null ? p : new Offline(StandInPlayer.offlineId(name), name, played.contains(StandInPlayer.offlineId(name)));
                out.add("[papi] " + call(() -> Placeholders.apply(who, rest)));
            }
            case "api" -> api(w.length > 1 ? (w[1] + " " + rest).strip() : "");
            case "respond" -> {
                String mode = (arg(w, 1, "respond pass | cancel | rewrite <text>") + " " + rest).strip();
                if (!mode.matches("pass|cancel|rewrite .+")) throw new LineException("usage: respond pass | cancel | rewrite <text>");
                respond = mode;
                console.sendMessage(Component.text("Responses now: " + mode));
            }
            case "stop" -> stop();
            default -> throw new LineException("unknown line \"" + line + "\"; lines: " + LINES);
        }
    }

    private record Offline(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {
    }

    private static String arg(String[] w, int i, String usage) {
        if (w.length <= i || w[i].isEmpty()) throw new LineException("usage: " + usage);
        return w[i];
    }

    private StandInPlayer player(String[] w, int i) {
        String name = arg(w, i, "<player> is missing");
        Player p = getPlayerExact(name);
        if (p == null) throw new LineException(name + " is not online (join " + name + " first)");
        return (StandInPlayer) p;
    }

    private static EntityType entityType(String name) {
        try {
            return EntityType.valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            throw new LineException("unknown entity type " + name + "; known: "
                    + String.join(", ", Arrays.stream(EntityType.values()).map(t -> t.name().toLowerCase(Locale.ROOT)).toList()));
        }
    }

    private static String name(EntityType type) {
        String[] words = type.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder b = new StringBuilder();
        for (String word : words) b.append(b.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return b.toString();
    }

    private void join(String name, boolean op) {
        if (!name.matches("\\w{1,16}")) throw new LineException("a player name is 1-16 letters, digits or _");
        if (getPlayerExact(name) != null) throw new LineException(name + " is already online");
        UUID id = StandInPlayer.offlineId(name);
        call(() -> {
            StandInPlayer p = new StandInPlayer(this, schedulers, name, worlds.getFirst(), 100.0 * ++places, op, played.contains(id));
            online.add(p);
            played.add(id);
            savePlayed();
            bus.callEvent(new PlayerJoinEvent(p));
            // The join text is sent whatever listeners did, while in Paper PlayerJoinEvent carries
            // a join message that a listener can change or clear.
            sendMessage(Component.text(name + " joined the game"));
            return null;
        });
    }

    private void quit(StandInPlayer p) {
        call(() -> {
            // No PlayerQuitEvent is called before the player leaves, unlike Paper, whose quit
            // event also carries the leave message.
            online.remove(p);
            p.remove();
            sendMessage(Component.text(p.getName() + " left the game"));
            return null;
        });
    }

    /** Public chat: the event goes off the server thread to every online player and the console. */
    private void chat(StandInPlayer p, String text) {
        if (text.isEmpty()) throw new LineException("usage: chat <player> <text>");
        Set<Audience> viewers = new LinkedHashSet<>(online);
        viewers.add(console);
        AsyncChatEvent event = new AsyncChatEvent(p, viewers, Component.text(text));
        bus.callEvent(event);
        // The viewers a listener left in the event and its renderer go unused: an uncancelled line
        // is broadcast once as "<name> message", where Paper sends each remaining viewer its own
        // rendered message.
        if (!event.isCancelled()) sendMessage(Component.text("<" + p.getName() + "> ").append(event.message()));
    }

    private void inventory(StandInPlayer p) {
        if (!p.hasScreenOpen()) {
            out.add("[inventory] " + p.getName() + " has no screen open");
            return;
        }
        InventoryView view = p.getOpenInventory();
        Inventory top = view.getTopInventory();
        out.add("[inventory] " + p.getName() + ": " + Output.plain(view.title()) + " (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            StringBuilder line = new StringBuilder("[inventory] " + slot + " " + item.getType());
            if (meta.getEnchantmentGlintOverride()) line.append(" (glint)");
            if (meta.displayName() != null) line.append(" \"").append(Output.plain(meta.displayName())).append('"');
            if (meta.lore() != null) {
                for (Component lore : meta.lore()) line.append(" | ").append(Output.plain(lore));
            }
            out.add(line.toString());
        }
    }

    /** Asks the plugin's API service as another plugin would. */
    private void api(String what) {
        Object api = bus.load(API);
        if (api == null) throw new LineException("no " + API + " service is registered");
        call(() -> {
            if (what.isEmpty()) {
                for (String m : List.of("state", "provider", "queuedLines", "lastMessage")) {
                    out.add("[api] " + m + "() = " + invoke(api, m));
                }
            } else if (what.equals("wake")) {
                out.add("[api] wake() = " + invoke(api, "wake"));
            } else if (what.matches("sleep \\d+")) {
                Duration d = Duration.ofMinutes(Long.parseLong(what.substring(6)));
                invoke(api, "sleep", d);
                out.add("[api] sleep(" + d + ") done; state() = " + invoke(api, "state"));
            } else {
                throw new LineException("usage: api [sleep <minutes> | wake]");
            }
            return null;
        });
    }

    /** Calls a public method by name through the plugin's own (public) type of the object. */
    private static Object invoke(Object target, String method, Object... args) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> api : Stream.concat(Stream.of(type), Arrays.stream(type.getInterfaces())).toList()) {
                for (Method m : api.getMethods()) {
                    if (m.getName().equals(method) && m.getParameterCount() == args.length
                            && java.lang.reflect.Modifier.isPublic(api.getModifiers())) {
                        try {
                            return m.invoke(target, args);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(method + " failed", e.getCause() != null ? e.getCause() : e);
                        }
                    }
                }
            }
        }
        throw new IllegalStateException("No method " + method + " on " + target.getClass().getName());
    }

    /** Runs on the server thread and waits; a line error thrown there comes back as is. */
    private <T> T call(java.util.concurrent.Callable<T> task) {
        try {
            return schedulers.call(task);
        } catch (LineException e) {
            throw e;
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Error on the server thread", e);
            throw new LineException(String.valueOf(e));
        } catch (Exception e) {
            throw new LineException(String.valueOf(e));
        }
    }

    private void call(Runnable task) {
        call(() -> {
            task.run();
            return null;
        });
    }

    private void readPlayed() {
        try {
            Path file = runDir.resolve("played.txt");
            if (Files.exists(file)) Files.readAllLines(file).forEach(l -> played.add(UUID.fromString(l.strip())));
        } catch (IOException | IllegalArgumentException e) {
            LOG.warning("Cannot read played.txt: " + e);
        }
    }

    private void savePlayed() {
        try {
            Files.createDirectories(runDir);
            Files.write(runDir.resolve("played.txt"), played.stream().map(UUID::toString).toList());
        } catch (IOException e) {
            LOG.warning("Cannot write played.txt: " + e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers for the other server classes
    // ---------------------------------------------------------------------------------------

    Output out() { return out; }
    Permissions permissions() { return permissions; }
    boolean isPrimaryThread() { return schedulers.isServerThread(); }

    boolean isPluginEnabled(String name) {
        PluginHost h = host;
        return h != null && h.meta().getName().equalsIgnoreCase(name) && h.enabled();
    }

    private record Meta(String getName, String getVersion) implements PluginMeta {
    }

    /** The plugin's class loader: its jar (or classes folder), then the libraries its loader adds. */
    private static final class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(URL root, ClassLoader parent) {
            super(new URL[] {root}, parent);
        }

        void add(Path library) {
            try {
                addURL(library.toUri().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** The console: an operator; what it is sent shows as "[console] text". */
    private final class Console implements CommandSender {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return permissions.has(true, Map.of(), name); }
        @Override public void sendMessage(Component message) { out.message("console", message); }
    }

    // ---------------------------------------------------------------------------------------
    // org.bukkit.Server
    // ---------------------------------------------------------------------------------------

    @Override public String getMinecraftVersion() { return "1.21.8"; }
    /**
     * A copy taken now, which later joins and quits do not change; Paper returns a read-only view
     * of the live player list.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    @Override public CommandSender getConsoleSender() { return console; }
    @Override public List<World> getWorlds() { return List.copyOf(worlds); }
    @Override public PluginManager getPluginManager() { return bus; }
    @Override public ServicesManager getServicesManager() { return bus; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return schedulers; }
    @Override public AsyncScheduler getAsyncScheduler() { return schedulers; }

    @Override
    public @Nullable Player getPlayer(UUID id) {
        return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public @Nullable Player getPlayerExact(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        return new StandInInventory(size, owner, title);
    }

    /** A message to the server reaches everyone: shown once as "[broadcast] text". */
    @Override
    public void sendMessage(Component message) {
        out.message("broadcast", message);
    }
}
