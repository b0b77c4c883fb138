/*
 * Builds the Paper Brigadier command trees: the root aifriend command with its subcommands, the
 * standalone ai question command and a reload alias. Most executors first fetch the plugin's
 * Context; when it is null they reply with "error.not-ready" and return 0. Otherwise they act
 * directly or through the player and withContext helpers. Long-term memory and knowledge work runs
 * off the command thread, through futures or scheduler.runAsync, and its replies come back through
 * the scheduler. Every reply is a Messages key with placeholders, and several keys are built from
 * enum names, so those names must match the message file.
 */
package me.fennoto.aifriend.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import me.fennoto.aifriend.AIFriend;
import me.fennoto.aifriend.Context;
import me.fennoto.aifriend.ai.ChatBot;
import me.fennoto.aifriend.chat.CostTracker;
import me.fennoto.aifriend.chat.RateLimiter;
import me.fennoto.aifriend.chat.Relationships;
import me.fennoto.aifriend.chat.SimulationResult;
import me.fennoto.aifriend.config.Awareness;
import me.fennoto.aifriend.config.Messages;
import me.fennoto.aifriend.config.Settings;
import me.fennoto.aifriend.knowledge.LearnedFacts;
import me.fennoto.aifriend.knowledge.ServerKnowledge;
import me.fennoto.aifriend.longmemory.LongTermMemory;
import me.fennoto.aifriend.storage.PlayerNotesStore;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The root {@code /aifriend} command tree.
 */
public final class MainCommand {

    /** How many stored notes one {@code memory} reply lists. */
    private static final int MAX_LISTED_NOTES = 30;

    /**
     * Owning plugin. It supplies context(), messages(), plugin metadata and reloadSettings(). The
     * context is fetched again on every call rather than stored here, so each command sees
     * whatever the plugin holds at that moment.
     */
    private final AIFriend plugin;

    public MainCommand(AIFriend plugin) {
        this.plugin = plugin;
    }

    /**
     * Every literal carries its own requires check, so a sender without that permission cannot run
     * the node. The "player" argument under forget and memory adds aifriend.admin on top of the
     * parent's aifriend.mute, so naming another player needs both. A bare sleep passes -1, which
     * sleep() turns into the configured default. The minutes argument is limited to 1..1440 by
     * Brigadier itself. Knowledge numbers must be at least 1.
     */
    public LiteralCommandNode<CommandSourceStack> build() {
        // Executors return 1 on success and 0 when they reject the call. The helper wrappers
        // return 1 once their action has been handed over, even if that action later replies with
        // a refusal.
        return Commands.literal("aifriend")
                .requires(src -> src.getSender().hasPermission("aifriend.use"))
                .executes(this::info)

                .then(Commands.literal("status")
                        .requires(src -> src.getSender().hasPermission("aifriend.admin"))
                        .executes(this::status))

                .then(Commands.literal("reload")
                        .requires(src -> src.getSender().hasPermission("aifriend.reload"))
                        .executes(this::reload))

                .then(Commands.literal("mute")
                        .requires(src -> src.getSender().hasPermission("aifriend.mute"))
                        .executes(c -> player(c, (ctx, p) -> mute(ctx, p, true))))

                .then(Commands.literal("unmute")
                        .requires(src -> src.getSender().hasPermission("aifriend.mute"))
                        .executes(c -> player(c, (ctx, p) -> mute(ctx, p, false))))

                .then(Commands.literal("sleep")
                        .requires(src -> src.getSender().hasPermission("aifriend.sleep"))
                        .executes(c -> sleep(c, -1))
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 1440))
                                .executes(c -> sleep(c, IntegerArgumentType.getInteger(c, "minutes")))))

                .then(Commands.literal("wake")
                        .requires(src -> src.getSender().hasPermission("aifriend.sleep"))
                        .executes(this::wake))

                .then(Commands.literal("simulate")
                        .requires(src -> src.getSender().hasPermission("aifriend.simulate"))
                        .executes(c -> simulate(c, true))
                        .then(Commands.literal("nocall")
                                .executes(c -> simulate(c, false))))

                .then(Commands.literal("cost")
                        .requires(src -> src.getSender().hasPermission("aifriend.cost"))
                        .executes(this::cost))

                .then(Commands.literal("forget")
                        .requires(src -> src.getSender().hasPermission("aifriend.mute"))
                        .executes(c -> player(c, this::forgetOwn))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .requires(src -> src.getSender().hasPermission("aifriend.admin"))
                                .suggests(this::suggestPlayers)
                                .executes(c -> withContext(c, ctx -> forgetPlayer(ctx,
                                        c.getSource().getSender(), StringArgumentType.getString(c, "player"))))))

                .then(Commands.literal("forget-all")
                        .requires(src -> src.getSender().hasPermission("aifriend.admin"))
                        .executes(c -> withContext(c, ctx ->
                                forgetAll(ctx, c.getSource().getSender()))))

                .then(Commands.literal("memory")
                        .requires(src -> src.getSender().hasPermission("aifriend.mute"))
                        .executes(c -> player(c, this::memoryOwn))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .requires(src -> src.getSender().hasPermission("aifriend.admin"))
                                .suggests(this::suggestPlayers)
                                .executes(c -> withContext(c, ctx -> memoryOf(ctx,
                                        c.getSource().getSender(), StringArgumentType.getString(c, "player"))))))

                .then(Commands.literal("nickname")
                        .requires(src -> src.getSender().hasPermission("aifriend.nickname"))
                        .executes(c -> player(c, this::nicknameInfo))
                        .then(Commands.literal("clear")
                                .executes(c -> player(c, (ctx, p) -> nickname(ctx, p, ""))))
                        .then(Commands.argument("nickname", StringArgumentType.greedyString())
                                .executes(c -> player(c, (ctx, p) ->
                                        nickname(ctx, p, StringArgumentType.getString(c, "nickname"))))))

                // Teaching needs a fact in the command; it has to be on the line.
                .then(Commands.literal("teach")
                        .requires(src -> src.getSender().hasPermission("aifriend.teach"))
                        .executes(c -> withContext(c, ctx -> c.getSource().getSender()
                                .sendMessage(ctx.messages().get("knowledge.empty"))))
                        .then(Commands.argument("fact", StringArgumentType.greedyString())
                                .executes(c -> withContext(c, ctx -> teach(ctx,
                                        c.getSource().getSender(), StringArgumentType.getString(c, "fact"))))))

                .then(Commands.literal("knowledge")
                        .requires(src -> src.getSender().hasPermission("aifriend.teach"))
                        .executes(c -> withContext(c, ctx ->
                                knowledgeStatus(ctx, c.getSource().getSender())))
                        .then(Commands.literal("list")
                                .executes(c -> withContext(c, ctx ->
                                        knowledgeList(ctx, c.getSource().getSender()))))
                        .then(Commands.literal("forget")
                                .then(Commands.argument("number", IntegerArgumentType.integer(1))
                                        .executes(c -> withContext(c, ctx -> knowledgeForget(ctx,
                                                c.getSource().getSender(),
                                                IntegerArgumentType.getInteger(c, "number")))))))

                .then(new LearnedCommands(plugin).node())

                .then(Commands.literal("limits")
                        .requires(src -> src.getSender().hasPermission("aifriend.ask"))
                        .executes(c -> player(c, this::limits)))

                .build();
    }

    /** The standalone player-facing {@code /ai} question command. */
    public LiteralCommandNode<CommandSourceStack> buildAsk() {
        // A bare /ai only prints the usage message and returns 0. It needs no context, so it works
        // before the plugin is ready.
        return Commands.literal("ai")
                .requires(src -> src.getSender().hasPermission("aifriend.ask"))
                .executes(c -> {
                    c.getSource().getSender().sendMessage(plugin.messages().get("command.ask.usage"));
                    return 0;
                })
                .then(Commands.argument("question", StringArgumentType.greedyString())
                        .executes(c -> player(c, (ctx, p) -> {
                            // The thinking notice goes out before askCommand, because the answer
                            // itself arrives later from the bot.
                            p.sendMessage(ctx.messages().get("command.ask.thinking"));
                            // A sender holding aifriend.bypass-limits gets true here, which is
                            // passed to the bot as the last argument.
                            ctx.bot.askCommand(p.getUniqueId(), p.getName(),
                                    StringArgumentType.getString(c, "question"),
                                    p.hasPermission("aifriend.bypass-limits"));
                        })))
                .build();
    }

    /** Standalone reload alias. */
    public LiteralCommandNode<CommandSourceStack> buildLegacyReload() {
        // Shares the reload handler and the aifriend.reload permission with the reload subcommand.
        return Commands.literal("aifriendreload")
                .requires(src -> src.getSender().hasPermission("aifriend.reload"))
                .executes(this::reload)
                .build();
    }

    /**
     * Uses plugin.messages() rather than the context, so the version reply works even while the
     * context is null.
     */
    private int info(CommandContext<CommandSourceStack> c) {
        c.getSource().getSender().sendMessage(plugin.messages().get(
                "command.info", Messages.text("version", plugin.getPluginMeta().getVersion())));
        return 1;
    }

    private int status(CommandContext<CommandSourceStack> c) {
        CommandSender sender = c.getSource().getSender();
        Context ctx = plugin.context();
        if (ctx == null) {
            sender.sendMessage(plugin.messages().get("error.not-ready"));
            return 0;
        }
        Messages m = ctx.messages();
        Settings s = ctx.settings();
        // One status snapshot feeds all three message blocks below. Its state name is lowercased
        // and underscores become dashes to form a key, so a constant A_B reads
        // "command.state.a-b". Waiting minutes round up: 61 seconds gives (61+59)/60 = 2 and 60
        // seconds gives 1.
        ChatBot.Status st = ctx.bot.status();

        // The engine state is shown through its own translated message key.
        Component state = m.get("command.state." + st.state().name().toLowerCase(Locale.ROOT)
                        .replace('_', '-'),
                Messages.text("minutes", Long.toString((st.waitSeconds() + 59) / 60)),
                Messages.text("seconds", Long.toString(st.waitSeconds())));

        // Each entry of the "command.status" list is a separate component, sent as one chat line.
        for (Component line : m.list("command.status",
                Messages.text("version", plugin.getPluginMeta().getVersion()),
                Messages.comp("state", state),
                Messages.text("bot", s.chatbotName()),
                Messages.text("model", s.activeModel()),
                Messages.text("language", s.language()),
                Messages.text("key", s.activeMaskedKey()),
                Messages.text("interval", Integer.toString(s.intervalSeconds())),
                Messages.text("queued", Integer.toString(st.queued())),
                Messages.text("max-queued", Integer.toString(s.maxQueuedMessages())),
                Messages.text("failures", Integer.toString(st.failures())))) {
            sender.sendMessage(line);
        }
        // Provider, mute count, persona and memory details.
        for (Component line : m.list("command.status-extra",
                Messages.text("provider", st.provider()),
                Messages.text("muted", Integer.toString(st.mutedPlayers())),
                Messages.text("persona", st.persona()),
                Messages.text("turns", Integer.toString(st.memoryTurns())),
                Messages.text("longmemory", st.longMemory()))) {
            sender.sendMessage(line);
        }
        // Awareness - what the bot senses and what it is currently feeling.
        Awareness aw = s.features().awareness();
        // The enabled and disabled components are built once and reused for every awareness flag.
        // The plain text of the disabled one also fills the mood and relationships placeholders,
        // which take text rather than components.
        Component off = m.get("command.awareness.disabled");
        Component on = m.get("command.awareness.enabled");
        // Mood shows as "id (score)" when present. Relationships show as "N known", with ", memory
        // only" added when the store is not persistent, or as the disabled text when the feature
        // is off.
        for (Component line : m.list("command.status-awareness",
                Messages.comp("context", aw.context().enabled() ? on : off),
                Messages.text("mood", ctx.bot.mood()
                        .map(l -> l.id() + " (" + ctx.bot.moodScore() + ")")
                        .orElse(plain(off))),
                Messages.text("relationships", aw.relationships().enabled()
                        ? ctx.bot.relationships().size() + " known"
                        + (ctx.bot.relationships().persistent() ? "" : ", memory only")
                        : plain(off)),
                Messages.comp("boredom", aw.boredom().enabled() ? on : off),
                Messages.comp("supervision", aw.supervision().enabled() ? on : off))) {
            sender.sendMessage(line);
        }
        return 1;
    }

    // -------------------------------------------------------------------------
    // Shared scaffolding
    // -------------------------------------------------------------------------

    /**
     * Runs a player-only command. Resolves the context, rejects non-players with a
     * translated message and hands the online player over.
     */
    private int player(CommandContext<CommandSourceStack> c, BiConsumer<Context, Player> action) {
        // Context is checked before the sender type, so a console sender on a plugin that is not
        // ready gets "error.not-ready" rather than "error.players-only".
        CommandSender sender = c.getSource().getSender();
        Context ctx = plugin.context();
        if (ctx == null) {
            sender.sendMessage(plugin.messages().get("error.not-ready"));
            return 0;
        }
        if (!(sender instanceof Player p)) {
            sender.sendMessage(ctx.messages().get("error.players-only"));
            return 0;
        }
        action.accept(ctx, p);
        return 1;
    }

    /**
     * Non-player counterpart of player(). The action gets only the context, so it reads the sender
     * from the command context itself.
     */
    private int withContext(CommandContext<CommandSourceStack> c, Consumer<Context> action) {
        Context ctx = plugin.context();
        if (ctx == null) {
            c.getSource().getSender().sendMessage(plugin.messages().get("error.not-ready"));
            return 0;
        }
        action.accept(ctx);
        return 1;
    }

    /** Tab-completes on-line player names. */
    private CompletableFuture<Suggestions> suggestPlayers(CommandContext<CommandSourceStack> c,
                                                          SuggestionsBuilder b) {
        // Names are compared lowercased with Locale.ROOT against the already lowercased remaining
        // input. An empty input suggests every online player.
        String prefix = b.getRemainingLowerCase();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                b.suggest(p.getName());
            }
        }
        return b.buildFuture();
    }

    /** The long-term store, explaining to the sender when there is none to manage. */
    private LongTermMemory memoryOrExplain(Context ctx, CommandSender sender) {
        // Returns null when the bot has no long-term store, and in that case has already told the
        // sender why. The reply is "memory.unavailable" if the feature is enabled and
        // "memory.disabled" if it is off, so callers only need to return on null.
        LongTermMemory ltm = ctx.bot.longMemory();
        if (ltm == null) {
            sender.sendMessage(ctx.messages().get(
                    ctx.settings().features().longMemory().enabled()
                            ? "memory.unavailable" : "memory.disabled"));
        }
        return ltm;
    }

    /**
     * Delivers async results to the sender: a player needs its own region thread
     * (Folia), everyone else the global one.
     */
    private void deliver(Context ctx, CommandSender sender, Supplier<List<Component>> lines) {
        // The supplier is evaluated inside the scheduled task, so the message components are built
        // on the thread that sends them rather than on the future's completion thread.
        Runnable send = () -> lines.get().forEach(sender::sendMessage);
        if (sender instanceof Player p) {
            // For a player the task runs on that entity's scheduler, passing null as the third
            // argument; other senders use the global scheduler.
            ctx.scheduler.runForEntity(p, send, null);
        } else {
            ctx.scheduler.runGlobal(send);
        }
    }

    // -------------------------------------------------------------------------
    // /aifriend forget [player] • /aifriend forget-all
    // -------------------------------------------------------------------------

    private void forgetOwn(Context ctx, Player p) {
        // The relationship part unlearns without any storage...
        boolean relationship = ctx.bot.forgetRelationship(p.getUniqueId());
        // The relationship is forgotten first, whatever happens next. With no store, a success
        // ends here. If there was no relationship either, memoryOrExplain below reports the
        // missing store. When a store exists, the reply reports only the note count.
        if (relationship && ctx.bot.longMemory() == null) {
            p.sendMessage(ctx.messages().get("memory.forgot-relationship"));
            return;
        }
        // ...the notes need the store.
        LongTermMemory ltm = memoryOrExplain(ctx, p);
        if (ltm == null) {
            return;
        }
        // e is non-null if the store's future failed; failed() logs it and yields the generic
        // failure message. Otherwise n is the number of notes removed.
        ltm.forget(p.getUniqueId())
                .whenComplete((n, e) -> deliver(ctx, p, () -> List.of(e != null ? failed(ctx, e)
                        : ctx.messages().get("memory.forgot-own",
                        Messages.text("count", Integer.toString(n))))));
    }

    /** Another player is only addressable by name (offline ones too). */
    private void forgetPlayer(Context ctx, CommandSender sender, String name) {
        // Relationships are forgotten by name, then an exact online match is also forgotten by
        // UUID. Example: no stored name matches, so known = 0, but the online player had a
        // relationship, so known becomes max(0, 1) = 1.
        int known = ctx.bot.forgetRelationshipsByName(name);
        Player online = Bukkit.getPlayerExact(name);
        if (online != null && ctx.bot.forgetRelationship(online.getUniqueId())) {
            known = Math.max(known, 1);
        }

        // The relationship-only reply is used only when there is no store and relationships are
        // enabled. When both are off, the flow falls through to memoryOrExplain, which explains
        // the memory state.
        if (ctx.bot.longMemory() == null && ctx.bot.relationshipsEnabled()) {
            sender.sendMessage(ctx.messages().get(known > 0
                    ? "memory.forgot-relationship-player" : "memory.player-unknown",
                    Messages.text("player", name)));
            return;
        }

        LongTermMemory ltm = memoryOrExplain(ctx, sender);
        if (ltm == null) {
            return;
        }
        // The name is resolved to stored UUIDs first; forgetMany then receives all of them, since
        // one name may match several players.
        resolve(ctx, ltm, sender, name, ids -> ltm.forgetMany(ids)
                .whenComplete((n, e) -> deliver(ctx, sender,
                        () -> List.of(e != null ? failed(ctx, e)
                                : ctx.messages().get("memory.forgot-player",
                                Messages.text("count", Integer.toString(n)),
                                Messages.text("player", name))))));
    }

    private void forgetAll(Context ctx, CommandSender sender) {
        // All relationships are cleared before the store is checked, so this happens even when the
        // store later reports a failure.
        int known = ctx.bot.forgetAllRelationships();

        // Same split as forgetPlayer: with no store and relationships enabled, only the
        // relationship count is reported.
        if (ctx.bot.longMemory() == null && ctx.bot.relationshipsEnabled()) {
            sender.sendMessage(ctx.messages().get("memory.forgot-relationship-all",
                    Messages.text("count", Integer.toString(known))));
            return;
        }

        LongTermMemory ltm = memoryOrExplain(ctx, sender);
        if (ltm == null) {
            return;
        }
        // The count in the reply comes from the store's future, not from the relationship count
        // above.
        ltm.forgetAll()
                .whenComplete((n, e) -> deliver(ctx, sender, () -> List.of(e != null ? failed(ctx, e)
                        : ctx.messages().get("memory.forgot-all",
                        Messages.text("count", Integer.toString(n))))));
    }

    // -------------------------------------------------------------------------
    // /aifriend memory [player]
    // -------------------------------------------------------------------------

    private void memoryOwn(Context ctx, Player p) {
        // Uses the player's own UUID directly, so no name lookup is needed.
        LongTermMemory ltm = memoryOrExplain(ctx, p);
        if (ltm == null) {
            return;
        }
        showNotes(ctx, p, p.getName(), ltm, List.of(p.getUniqueId()));
    }

    private void memoryOf(Context ctx, CommandSender sender, String name) {
        LongTermMemory ltm = memoryOrExplain(ctx, sender);
        if (ltm == null) {
            return;
        }
        // showNotes receives the name as typed for its header, while the UUIDs come from resolve.
        resolve(ctx, ltm, sender, name, ids -> showNotes(ctx, sender, name, ltm, ids));
    }

    /** Resolves a typed name to stored player UUIDs. On-line matches skip the store. */
    private void resolve(Context ctx, LongTermMemory ltm, CommandSender sender, String name,
                         Consumer<List<UUID>> action) {
        // An exact online name yields only that player's UUID; the store is not consulted, even if
        // offline records share the name.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            action.accept(List.of(online.getUniqueId()));
            return;
        }
        // An offline name goes through the store. A failure or an empty result is reported through
        // deliver, and the action is never called in those cases.
        ltm.findByName(name).whenComplete((ids, e) -> {
            if (e != null) {
                deliver(ctx, sender, () -> List.of(failed(ctx, e)));
            } else if (ids.isEmpty()) {
                deliver(ctx, sender, () -> List.of(
                        ctx.messages().get("memory.player-unknown", Messages.text("player", name))));
            } else {
                // The action runs on whatever thread completed findByName, which is why the
                // callers reply through deliver.
                action.accept(ids);
            }
        });
    }

    private void showNotes(Context ctx, CommandSender sender, String name,
                           LongTermMemory ltm, List<UUID> ids) {
        // Names can repeat (a reused name), so a lookup may match several players.
        CompletableFuture<List<PlayerNotesStore.Note>> all = CompletableFuture.completedFuture(List.of());
        // The chain starts from a completed empty list, and each step concatenates one player's
        // notes in UUID order. Every notesOf future is requested inside this loop. If any of them
        // fails, the combined future fails and the whenComplete below receives e.
        for (UUID id : ids) {
            all = all.thenCombine(ltm.notesOf(id), (a, b) -> {
                List<PlayerNotesStore.Note> merged = new ArrayList<>(a);
                merged.addAll(b);
                return merged;
            });
        }
        // Failure takes precedence over content: e is checked before notes is read.
        all.whenComplete((notes, e) -> deliver(ctx, sender, () -> {
            Messages m = ctx.messages();
            if (e != null) {
                return List.of(failed(ctx, e));
            }
            if (notes.isEmpty()) {
                return List.of(m.get("memory.list-empty", Messages.text("player", name)));
            }
            List<Component> out = new ArrayList<>();
            out.add(m.get("memory.list-header", Messages.text("player", name),
                    Messages.text("count", Integer.toString(notes.size()))));
            // Age is in whole days, rounded down: 1.5 days (129,600,000 ms) shows "1 d". A
            // createdAt later than now is clamped to 0 days.
            long now = System.currentTimeMillis();
            // The header states the full count, but only the first MAX_LISTED_NOTES notes, in
            // merged order, get a line.
            for (PlayerNotesStore.Note n : notes.stream().limit(MAX_LISTED_NOTES).toList()) {
                out.add(m.get("memory.list-line", Messages.text("note", n.text()),
                        Messages.text("age", Math.max(0, (now - n.createdAt()) / 86_400_000L) + " d")));
            }
            // The remainder is reported as a count: 45 notes give 30 lines plus a "more" line for
            // 15.
            if (notes.size() > MAX_LISTED_NOTES) {
                out.add(m.get("memory.list-more",
                        Messages.text("count", Integer.toString(notes.size() - MAX_LISTED_NOTES))));
            }
            return out;
        }));
    }

    /**
     * Shared by every long-term memory reply. The exception's toString goes to the log, and the
     * sender sees only the generic "memory.failed" text.
     */
    private Component failed(Context ctx, Throwable e) {
        ctx.log.warning("Long-term memory command failed: " + e);
        return ctx.messages().get("memory.failed");
    }

    // -------------------------------------------------------------------------
    // /aifriend teach • /aifriend knowledge
    // -------------------------------------------------------------------------

    /** The store, explaining when the feature is off or unavailable. */
    private ServerKnowledge knowledgeOrNull(Context ctx, CommandSender sender) {
        // A missing store and a disabled feature get the same "knowledge.disabled" reply. Callers
        // return on null.
        ServerKnowledge k = ctx.bot.knowledge();
        if (k == null || !ctx.settings().features().knowledge().enabled()) {
            sender.sendMessage(ctx.messages().get("knowledge.disabled"));
            return null;
        }
        return k;
    }

    private void teach(Context ctx, CommandSender sender, String fact) {
        ServerKnowledge k = knowledgeOrNull(ctx, sender);
        if (k == null) {
            return;
        }
        // Teaching runs off the command thread; the reply goes back through the global scheduler.
        var settings = ctx.settings();
        ctx.scheduler.runAsync(() -> {
            // teach gets the fact unchanged, while the ADDED reply shows it stripped of
            // surrounding whitespace.
            ServerKnowledge.TeachResult r = k.teach(fact, settings);
            Messages m = ctx.messages();
            // The switch covers every TeachResult. The reply is built on the async thread, and
            // only the sending is handed to the global scheduler.
            Component reply = switch (r) {
                case ADDED -> m.get("knowledge.taught", Messages.text("text", fact.strip()));
                case EMPTY -> m.get("knowledge.empty");
                // The limits here only fill the reply text; teach enforces them.
                case TOO_LONG -> m.get("knowledge.too-long",
                        Messages.text("max", Integer.toString(ServerKnowledge.MAX_TAUGHT_CHARS)));
                case FULL -> m.get("knowledge.full",
                        Messages.text("max", Integer.toString(ServerKnowledge.MAX_TAUGHT)));
                case ERROR -> m.get("knowledge.failed");
            };
            ctx.scheduler.runGlobal(() -> sender.sendMessage(reply));
        });
    }

    private void knowledgeStatus(Context ctx, CommandSender sender) {
        ServerKnowledge k = knowledgeOrNull(ctx, sender);
        if (k == null) {
            return;
        }
        // The taught list is read inside the async task. Fact counts from the file, from the bot
        // itself and from teaching go into the "knowledge.status" lines.
        ctx.scheduler.runAsync(() -> {
            // Counted off the server thread.
            int taught = k.taught().size();
            List<Component> lines = new ArrayList<>(ctx.messages().list("knowledge.status",
                    Messages.text("file", Integer.toString(k.fileEntries())),
                    Messages.text("self", Integer.toString(k.selfEntries())),
                    Messages.text("taught", Integer.toString(taught))));

            // Learned fact counts, or a note that learning is off.
            if (ctx.settings().features().knowledge().learningOn()) {
                // One count per status feeds the four learned-fact placeholders.
                Map<LearnedFacts.Status, Integer> counts = k.learned().counts();
                lines.add(ctx.messages().get("knowledge.status-learned",
                        Messages.text("approved", Integer.toString(counts.get(LearnedFacts.Status.APPROVED))),
                        Messages.text("pending", Integer.toString(counts.get(LearnedFacts.Status.PENDING))),
                        Messages.text("candidates", Integer.toString(counts.get(LearnedFacts.Status.CANDIDATE))),
                        Messages.text("rejected", Integer.toString(counts.get(LearnedFacts.Status.REJECTED)))));
            } else {
                lines.add(ctx.messages().get("knowledge.status-learning-off"));
            }
            // lines is complete before this task is scheduled, and nothing modifies it afterwards.
            ctx.scheduler.runGlobal(() -> lines.forEach(sender::sendMessage));
        });
    }

    /** Only the taught facts are listed. */
    private void knowledgeList(Context ctx, CommandSender sender) {
        ServerKnowledge k = knowledgeOrNull(ctx, sender);
        if (k == null) {
            return;
        }
        ctx.scheduler.runAsync(() -> {
            // The header shows the full taught count, even when fewer lines follow.
            List<String> all = k.taught();
            Messages m = ctx.messages();
            List<Component> out = new ArrayList<>();
            if (all.isEmpty()) {
                out.add(m.get("knowledge.list-empty"));
            } else {
                out.add(m.get("knowledge.list-header", Messages.text("count", Integer.toString(all.size()))));
                // Only the 20 most recent facts are listed.
                int from = Math.max(0, all.size() - 20);
                // Numbers are 1-based positions in the whole list, not in the shown slice: with 25
                // facts, from = 5 and the lines are numbered 6 to 25.
                for (int i = from; i < all.size(); i++) {
                    out.add(m.get("knowledge.list-line", Messages.text("number", Integer.toString(i + 1)),
                            Messages.text("text", all.get(i))));
                }
            }
            ctx.scheduler.runGlobal(() -> out.forEach(sender::sendMessage));
        });
    }

    private void knowledgeForget(Context ctx, CommandSender sender, int number) {
        ServerKnowledge k = knowledgeOrNull(ctx, sender);
        if (k == null) {
            return;
        }
        var settings = ctx.settings();
        ctx.scheduler.runAsync(() -> {
            // The result is the removed fact's text, or null when nothing was removed, which
            // selects "knowledge.forget-missing".
            String removed = k.forgetTaught(number, settings);
            Component reply = removed == null
                    ? ctx.messages().get("knowledge.forget-missing")
                    : ctx.messages().get("knowledge.forgot", Messages.text("text", removed));
            ctx.scheduler.runGlobal(() -> sender.sendMessage(reply));
        });
    }

    private void nicknameInfo(Context ctx, Player p) {
        Messages m = ctx.messages();
        // Both the relationships feature and its nickname option must be on; otherwise only the
        // disabled message is sent.
        if (!ctx.bot.relationshipsEnabled()
                || !ctx.settings().features().awareness().relationships().nicknames()) {
            p.sendMessage(m.get("command.nickname.disabled"));
            return;
        }
        // The level enum's lowercased name completes the key, and a null nickname shows as "-".
        Relationships.View view = ctx.bot.relationshipOf(p.getUniqueId());
        p.sendMessage(m.get("command.nickname.info",
                Messages.comp("level", m.get("command.nickname.level."
                        + view.level().name().toLowerCase(Locale.ROOT))),
                Messages.text("days", Long.toString(view.knownDays())),
                Messages.text("nickname", view.nickname() == null ? "-" : view.nickname())));
    }

    private void nickname(Context ctx, Player p, String raw) {
        // The clear literal passes an empty string here. Any other text comes in as typed.
        ChatBot.NicknameResult r = ctx.bot.setNickname(p.getUniqueId(), p.getName(), raw);
        // Result names map 1:1 onto message keys - keep them in lockstep.
        String key = "command.nickname." + r.name().toLowerCase(Locale.ROOT);
        // The nickname is read again after the change, so the reply shows the value now stored,
        // not the raw input.
        String current = ctx.bot.relationshipOf(p.getUniqueId()).nickname();
        p.sendMessage(ctx.messages().get(key,
                Messages.text("nickname", current == null ? "-" : current)));
    }

    private void mute(Context ctx, Player p, boolean mute) {
        ChatBot.MuteResult r = mute
                ? ctx.bot.mute(p.getUniqueId(), p.getName())
                : ctx.bot.unmute(p.getUniqueId());
        // DISABLED maps to "command.mute.disabled" for both mute and unmute. DONE adds ".done",
        // and any other result adds ".already": an unmute that returns DONE gives
        // "command.unmute.done".
        String key = r == ChatBot.MuteResult.DISABLED ? "command.mute.disabled"
                : "command." + (mute ? "mute" : "unmute")
                + (r == ChatBot.MuteResult.DONE ? ".done" : ".already");
        p.sendMessage(ctx.messages().get(key));
    }

    private int sleep(CommandContext<CommandSourceStack> c, int minutes) {
        Context ctx = plugin.context();
        CommandSender sender = c.getSource().getSender();
        if (ctx == null) {
            sender.sendMessage(plugin.messages().get("error.not-ready"));
            return 0;
        }
        // The -1 from a bare sleep is not positive, so the configured sleepMinutes is used. Typed
        // values are always 1..1440.
        int m = minutes > 0 ? minutes : ctx.settings().sleepMinutes();
        ctx.bot.sleep(Duration.ofMinutes(m));
        sender.sendMessage(ctx.messages().get("command.sleep.done",
                Messages.text("minutes", Integer.toString(m))));
        return 1;
    }

    private int wake(CommandContext<CommandSourceStack> c) {
        Context ctx = plugin.context();
        CommandSender sender = c.getSource().getSender();
        if (ctx == null) {
            sender.sendMessage(plugin.messages().get("error.not-ready"));
            return 0;
        }
        // wake() reports whether the bot was woken, which picks "done" or "already".
        sender.sendMessage(ctx.messages().get(ctx.bot.wake() ? "command.wake.done" : "command.wake.already"));
        return 1;
    }

    private int cost(CommandContext<CommandSourceStack> c) {
        Context ctx = plugin.context();
        CommandSender sender = c.getSource().getSender();
        if (ctx == null) {
            sender.sendMessage(plugin.messages().get("error.not-ready"));
            return 0;
        }
        Messages m = ctx.messages();
        // Returns 0 when cost tracking is off, so no totals are read.
        if (!ctx.bot.costEnabled()) {
            sender.sendMessage(m.get("command.cost.disabled"));
            return 0;
        }
        CostTracker.Totals t = ctx.bot.costTotals();
        sender.sendMessage(m.get("command.cost.header"));
        // A daily warning level of zero or less shows as "-" rather than a money value.
        for (Component line : m.list("command.cost.lines",
                Messages.text("today-in", Long.toString(t.todayInput())),
                Messages.text("today-out", Long.toString(t.todayOutput())),
                Messages.text("today-cost", money(t.todayCost())),
                Messages.text("total-in", Long.toString(t.totalInput())),
                Messages.text("total-out", Long.toString(t.totalOutput())),
                Messages.text("total-cost", money(t.totalCost())),
                Messages.text("warn", t.warnDailyCost() > 0 ? money(t.warnDailyCost()) : "-"))) {
            sender.sendMessage(line);
        }
        return 1;
    }

    /**
     * Always four decimals with a dot separator whatever the server locale: 1.5 becomes "1.5000".
     */
    private static String money(double v) {
        return String.format(Locale.ROOT, "%.4f", v);
    }

    private void limits(Context ctx, Player p) {
        // Negative call or token counts are shown as the unlimited text. The cooldown is clamped
        // at 0 seconds.
        RateLimiter.Remaining r = ctx.bot.remaining(p.getUniqueId());
        Messages m = ctx.messages();
        String unlimited = plain(m.get("command.limit.unlimited"));
        p.sendMessage(m.get("command.limit.remaining",
                Messages.text("calls", r.playerCalls() < 0 ? unlimited : Long.toString(r.playerCalls())),
                Messages.text("tokens", r.playerTokens() < 0 ? unlimited : Long.toString(r.playerTokens())),
                Messages.text("cooldown", Long.toString(Math.max(0, r.cooldown().toSeconds())))));
    }

    private int simulate(CommandContext<CommandSourceStack> c, boolean callProvider) {
        Context ctx = plugin.context();
        CommandSender sender = c.getSource().getSender();
        if (ctx == null) {
            sender.sendMessage(plugin.messages().get("error.not-ready"));
            return 0;
        }
        // The nocall literal passes false. The bot calls back later with the result, and the
        // display is moved onto the global scheduler.
        ctx.bot.simulate(callProvider, r -> ctx.scheduler.runGlobal(() -> showSimulation(ctx, sender, r)));
        return 1;
    }

    private void showSimulation(Context ctx, CommandSender sender, SimulationResult r) {
        Messages m = ctx.messages();
        String none = plain(m.get("command.simulate.none"));

        List<Component> blockers = new ArrayList<>();
        // Blocker names go into the key unchanged, without lowercasing, so a constant FOO needs
        // "command.simulate.blocker.FOO".
        for (SimulationResult.Blocker b : r.blockers()) {
            blockers.add(m.get("command.simulate.blocker." + b.name()));
        }
        // Blockers are joined with commas. With none, the plain "none" text is shown instead of an
        // empty value.
        Component blockerText = blockers.isEmpty()
                ? Component.text(none)
                : Component.join(JoinConfiguration.commas(true), blockers);

        sender.sendMessage(m.get("command.simulate.header"));
        // Null persona, raw reply or filtered reply all show as the same "none" text.
        for (Component line : m.list("command.simulate.lines",
                Messages.text("persona", r.persona() == null ? none : r.persona()),
                Messages.text("queued", Integer.toString(r.queuedLines())),
                Messages.text("history", Integer.toString(r.historyTurns())),
                Messages.text("tokens", Integer.toString(r.estimatedInputTokens())),
                Messages.comp("send", m.get(r.wouldSend()
                        ? "command.simulate.answer-yes" : "command.simulate.answer-no")),
                Messages.comp("blockers", blockerText),
                Messages.text("raw", r.rawReply() == null ? none : r.rawReply()),
                Messages.text("filtered", r.filteredReply() == null ? none : r.filteredReply()))) {
            sender.sendMessage(line);
        }

        // The request itself can be long and multi-line - keep it on its own block so
        // the diagnostics above stay readable.
        sender.sendMessage(m.get("command.simulate.request",
                Messages.text("request", r.request().replace('\n', ' '))));
    }

    private int reload(CommandContext<CommandSourceStack> c) {
        // Needs no context, so reload works even when the context is null. The reply text is
        // fetched after reloadSettings returns.
        plugin.reloadSettings();
        c.getSource().getSender().sendMessage(plugin.messages().get("command.reloaded"));
        return 1;
    }

    /**
     * Turns a message component into plain text for placeholders that take a string rather than a
     * component.
     */
    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }
}
