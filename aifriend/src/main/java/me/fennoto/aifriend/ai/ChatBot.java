package me.fennoto.aifriend.ai;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.fennoto.aifriend.Scheduler;
import me.fennoto.aifriend.ai.provider.AiProvider;
import me.fennoto.aifriend.ai.provider.ChatMessage;
import me.fennoto.aifriend.ai.provider.ProviderRequest;
import me.fennoto.aifriend.ai.provider.ProviderResult;
import me.fennoto.aifriend.chat.BoredomDetector;
import me.fennoto.aifriend.chat.ChatSupervisor;
import me.fennoto.aifriend.chat.ConversationMemory;
import me.fennoto.aifriend.chat.CostTracker;
import me.fennoto.aifriend.chat.EventPrompts;
import me.fennoto.aifriend.chat.MentionDetector;
import me.fennoto.aifriend.chat.Mood;
import me.fennoto.aifriend.chat.OptOutStore;
import me.fennoto.aifriend.chat.Persona;
import me.fennoto.aifriend.chat.PersonaSelector;
import me.fennoto.aifriend.chat.RateLimiter;
import me.fennoto.aifriend.chat.Relationships;
import me.fennoto.aifriend.chat.ReplyFilter;
import me.fennoto.aifriend.chat.ServerContext;
import me.fennoto.aifriend.chat.SimulationResult;
import me.fennoto.aifriend.config.Awareness;
import me.fennoto.aifriend.config.ChatFeatures;
import me.fennoto.aifriend.config.Settings;
import me.fennoto.aifriend.knowledge.KnowledgeBase;
import me.fennoto.aifriend.knowledge.LearnedFacts;
import me.fennoto.aifriend.knowledge.ServerKnowledge;
import me.fennoto.aifriend.longmemory.LongTermMemory;
import me.fennoto.aifriend.storage.PlayerNotesStore;

import org.jspecify.annotations.Nullable;

// The main brain of the plugin. Periodically it takes what the players
// said in the chat, sends it to the configured AI model and lets the model
// decide if it has something worth saying, whether to stay quiet, or whether
// to go to sleep for a while.
// Awareness layer: apart from the chat lines the plugin keeps a short list
// of game events and tracks for how long nobody talked; a long silence can
// prompt the model to nudge the players.
public final class ChatBot {

    static final long MAX_BACKOFF_SECONDS = 15 * 60;        // cap the backoff after repeated API errors
    static final int MIN_PLAYERS_FOR_SLEEP = 2;             // a bot alone is not "players stopped talking"
    static final int MAX_EVENT_LINES = 5;                   // bound of the pending game events
    static final int MAX_PARALLEL_ASKS = 3;                 // stop-gap cap of requests running at once
    static final int EXTRACT_MAX_TOKENS = 600;              // tokens allotted for the note extraction answer
    static final int MAX_PENDING_LINES = 60;                // bound of the lines queued for note extraction

    /** Sends the bot's message to the server broadcast. */
    @FunctionalInterface
    public interface Broadcaster {
        void say(String chatbotName, String text);
    }

    /** Tells a player (or the players holding a permission) a player-facing message. */
    public interface Notifier {
        void tell(UUID player, String key, Map<String, String> placeholders);

        void tellPermission(String permission, String key, Map<String, String> placeholders);
    }

    /** The current view of the game - which world and how much time of day it is. */
    public record WorldView(String world, long timeTicks) {}

    public enum State { RUNNING, DISABLED, NO_KEY, SLEEPING, BACKOFF }

    /** Point-in-time values for the status command. */
    public record Status(State state, long waitSeconds, int failures, int queued, String provider,
                         int memoryTurns, int mutedPlayers, String persona, String longMemory) {
    }

    public enum MuteResult { DISABLED, DONE, ALREADY }

    public enum NicknameResult { DISABLED, MUTED, INVALID, REJECTED, SET, CLEARED }

    /** Where an answer came from - a timed scan or a direct ask. */
    public enum Source { TIMED, DIRECT }

    // Lets other code see, veto or rewrite the bot's answer before it is
    // posted. Registered through setInterceptor.
    @FunctionalInterface
    public interface ResponseInterceptor {

        /**
         * @return the text to use (possibly changed), or null to drop the answer
         */
        @Nullable String intercept(String chatbotName, String text,
                                   @Nullable UUID player, Source source);
    }

    // Opt-in extra logging (-Daifriend.debug=true) so normal runs do not carry the noise.
    static final boolean DEBUG = Boolean.getBoolean("aifriend.debug");

    // How many of the bot's latest replies are kept for the note extraction.
    static final int RECENT_REPLIES = 3;

    // How many learned facts are shown to the extraction, and the bound of the
    // cached name -> uuid map.
    static final int MAX_KNOWN_FACTS = 8;
    static final int MAX_KNOWN_NAMES = 5000;
    static final int MAX_RELATIONS = 5;

    private final Logger log;
    private final Scheduler scheduler;
    private final Function<Settings, Optional<AiProvider>> providerFactory;
    private final Broadcaster broadcaster;
    private final Notifier notifier;
    private final Supplier<WorldView> world;
    private final IntSupplier onlinePlayers;
    private final LongSupplier clock;
    private final OptOutStore optOut;

    // Everything rebuilt together lives in one holder, so a settings swap
    // is a single volatile write: a reader always sees matching pieces.
    private record Runtime(Settings settings, Optional<AiProvider> provider,
                           PersonaSelector personas, ConversationMemory memory,
                           RateLimiter limiter, CostTracker cost, ReplyFilter filter,
                           MentionDetector mentions, EventPrompts events, Mood mood,
                           BoredomDetector boredom, ChatSupervisor supervisor) {
    }

    private record Prepared(List<ChatMessage> messages, String userText, String memoryText,
                            @Nullable Persona persona, int historyTurns) {
    }

    private record Answer(Reply reply) {
    }

    private final ZoneId zone = ZoneId.systemDefault();

    private final ChatBuffer buffer;
    private final ConcurrentLinkedQueue<String> eventLines = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean busy = new AtomicBoolean();     // a tick already runs
    private final AtomicInteger asks = new AtomicInteger();     // direct asks in flight
    private final ConcurrentHashMap<String, UUID> knownNames = new ConcurrentHashMap<>(); // lowercase name -> uuid
    // Chat lines waiting for the note extraction. Filled after answers,
    // drained by the extractor.
    private final ConcurrentLinkedQueue<ChatLine> pendingNotes = new ConcurrentLinkedQueue<>();
    private final AtomicInteger answeredExchanges = new AtomicInteger();
    private final AtomicBoolean extracting = new AtomicBoolean();
    private final AtomicBoolean forgetPending = new AtomicBoolean();
    // What the bot last said in the chat - given to the note extraction when a
    // player asks to be forgotten. Kept separately from the conversation memory
    // because that one is only filled when it is enabled.
    private final ConcurrentLinkedQueue<String> recentReplies = new ConcurrentLinkedQueue<>();
    private volatile @Nullable LongTermMemory longMemory;
    private volatile @Nullable ServerKnowledge knowledge;
    // Per-player relationship memory.
    private final Relationships relationships = new Relationships();
    // Whatever the platform knows about the server live.
    private volatile Supplier<ServerContext.Snapshot> contextSource =
            ServerContext.Snapshot::empty;

    private volatile Runtime rt;
    private volatile @Nullable Runnable cancelTimer;
    private volatile long sleepUntil;          // wall-clock ms until which the bot sleeps
    private volatile long retryAt;             // wall-clock ms until which requests wait after API errors
    private volatile int failures;
    private volatile String lastReply = "";
    /**
     * By default the text passes through unchanged.
     */
    private volatile ResponseInterceptor interceptor = (bot, text, asker, source) -> text;

    public ChatBot(Logger log, Scheduler scheduler,
                   Function<Settings, Optional<AiProvider>> providerFactory,
                   Broadcaster broadcaster, Notifier notifier, Supplier<WorldView> world,
                   IntSupplier onlinePlayers, LongSupplier clock, OptOutStore optOut,
                   Settings settings) {
        this.log = log;
        this.scheduler = scheduler;
        this.providerFactory = providerFactory;
        this.broadcaster = broadcaster;
        this.notifier = notifier;
        this.world = world;
        this.onlinePlayers = onlinePlayers;
        this.clock = clock;
        this.optOut = optOut;
        this.buffer = new ChatBuffer(settings.maxQueuedMessages());
        this.rt = build(settings, null);
    }

    private Runtime build(Settings s, @Nullable Runtime old) {
        ChatFeatures f = s.features();
        // A disabled filter still cuts replies to the configured maximum reply length.
        ReplyFilter.Config fc = (f.replyFilter().enabled()
                ? f.replyFilter()
                : f.replyFilter().withMaxLength(s.maxReplyLength()));
        // Each piece below still compares its own config.
        boolean hasOld = old != null;
        // Carry live state across a reload, but only when its config did not change,
        // otherwise building from the new settings is correct and simplest.
        ConversationMemory memory = hasOld && old.settings.features().memory().equals(f.memory())
                ? old.memory : new ConversationMemory(f.memory());
        RateLimiter limiter = hasOld && old.settings.features().limits().equals(f.limits())
                ? old.limiter : new RateLimiter(f.limits(), zone);
        CostTracker cost = hasOld && old.settings.features().cost().equals(f.cost())
                ? old.cost : new CostTracker(f.cost(), zone);
        EventPrompts events = hasOld && old.settings.features().events().equals(f.events())
                ? old.events : new EventPrompts(f.events());
        // The awareness trio carries state inside; each piece is kept when its
        // own config is unchanged.
        Awareness a = f.awareness();
        Mood mood = hasOld && old.settings.features().awareness().mood().equals(a.mood())
                ? old.mood : new Mood(a.mood());
        BoredomDetector boredom = hasOld
                && old.settings.features().awareness().boredom().equals(a.boredom())
                ? old.boredom : new BoredomDetector(a.boredom(), zone);
        ChatSupervisor supervisor = hasOld
                && old.settings.features().awareness().supervision().equals(a.supervision())
                ? old.supervisor : new ChatSupervisor(a.supervision());
        // The provider, personas, filter and mention detector are always rebuilt from the new
        // settings.
        return new Runtime(s, providerFactory.apply(s),
                new PersonaSelector(f.personas()), memory, limiter, cost,
                new ReplyFilter(fc), new MentionDetector(s.chatbotName(), f.mentions()),
                events, mood, boredom, supervisor);
    }

    /** Installs the response interceptor; replaces any previous one. */
    public void setInterceptor(ResponseInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public String lastMessage() {
        return lastReply;
    }

    /** Starts (or restarts) the periodic evaluation. */
    public synchronized void start() {
        // The old timer is cancelled first, so a restart never leaves two timers running.
        stop();
        // Seconds become scheduler ticks at 20 per second, so an interval of 30 s gives 600 ticks.
        long ticks = rt.settings.intervalSeconds() * 20L;
        cancelTimer = scheduler.runAsyncTimer(this::tick, ticks, ticks);
    }

    public synchronized void stop() {
        Runnable cancel = cancelTimer;
        cancelTimer = null;
        if (cancel != null) {
            cancel.run();
        }
    }

    /** Applies a fresh configuration. Sleep, backoff and the failure count reset. */
    public synchronized void reload(Settings newSettings) {
        // The buffer outlives reloads; only its capacity changes, so queued chat survives a
        // reload.
        buffer.setCapacity(newSettings.maxQueuedMessages());
        rt = build(newSettings, rt);
        // A reload clears sleep and backoff, so a fixed key is tried on the next scan.
        sleepUntil = 0L;
        retryAt = 0L;
        failures = 0;
        start();
    }

    /**
     * Sets the long-term memory, or turns it off (null). Turning it off drops
     * the lines queued for note extraction.
     */
    public void setLongMemory(@Nullable LongTermMemory memory) {
        this.longMemory = memory;
        if (memory == null) {
            this.pendingNotes.clear();
            // Turning memory off also drops a pending forget, since there are no notes to remove.
            this.forgetPending.set(false);
        }
    }

    /** Sets the knowledge layer, or null. */
    public void setKnowledge(@Nullable ServerKnowledge knowledge) {
        this.knowledge = knowledge;
    }

    /** The knowledge layer, or null. */
    public @Nullable ServerKnowledge knowledge() {
        return knowledge;
    }

    /** The current long-term memory, or null. */
    public @Nullable LongTermMemory longMemory() {
        return longMemory;
    }

    /** Sets the source of the live server snapshot. */
    public void setContextSource(Supplier<ServerContext.Snapshot> source) {
        this.contextSource = source;
    }

    /** The per-player relationship memory. */
    public Relationships relationships() {
        return relationships;
    }

    /** Saves the opt-out list and the relationships. */
    public void flush() {
        optOut.flush();
        try {
            relationships.flush();
        } catch (SQLException | RuntimeException e) {
            log.warning("Relationships: could not save to the database ("
                    + e.getClass().getSimpleName() + ")");
        }
    }

    /**
     * Feed one real player message from the chat into the buffer.
     * A message that names the bot can be answered at once; otherwise it waits
     * like the rest of the chat for the next scan.
     */
    public void onChat(UUID player, String name, String text, boolean mayAsk, boolean bypassLimits) {
        onChat(player, name, text, mayAsk, bypassLimits, false);
    }

    /**
     * @param exemptFromSupervision skip the chat supervision for this message
     */
    public void onChat(UUID player, String name, String text, boolean mayAsk, boolean bypassLimits,
                       boolean exemptFromSupervision) {
        Runtime r = rt;
        // The whole map is cleared rather than trimmed. Names seen before the clear are unknown to
        // recall and notes until they chat again.
        if (knownNames.size() > MAX_KNOWN_NAMES) {
            knownNames.clear();   // a spoof blast must not grow the map without bound
        }
        knownNames.put(name.toLowerCase(Locale.ROOT), player);
        long now = clock.getAsLong();
        r.boredom.playerChatted(now);
        // A muted player still updates the name map and the boredom clock, but the supervisor and
        // the buffer never see the line.
        if (r.settings.features().optOut().enabled() && optOut.isMuted(player)) {
            return;                     // a muted player is simply not heard
        }
        if (!exemptFromSupervision && r.supervisor.enabled()) {
            r.supervisor.inspect(player, text, now).ifPresent(issue ->
                    notifier.tell(player, "supervision."
                            + issue.name().toLowerCase(Locale.ROOT), Map.of()));
        }
        ChatLine line = ChatLine.of(name, text);
        boolean buffered = false;
        if (line != null && listening(r)) {
            buffer.add(line);
            buffered = true;
        }
        MentionDetector.Config mc = r.settings.features().mentions();
        if (mayAsk && mc.enabled() && mc.directAnswer()) {
            // A line that went into the buffer already reaches the ask through the buffer
            // snapshot. Only a line left out (bot asleep or off, or ChatLine.of gave null) is
            // passed on its own.
            ChatLine extra = buffered ? null : line;  // no double entry into the batch
            r.mentions.detect(text).ifPresent(m ->
                    scheduler.runAsync(() -> runAsk(player, name, bypassLimits, extra)));
        }
    }

    // Whether the bot is enabled, has a model and is awake.
    private boolean listening(Runtime r) {
        return r.settings.enabled()
                && r.provider.isPresent()
                && clock.getAsLong() >= sleepUntil;
    }

    /**
     * Takes in one observed game event.
     * Feeds the mood no matter what; remembers the event as a prompt line
     * only when the bot is listening, and then schedules a scan right away.
     */
    public void onEvent(EventPrompts.GameEvent event) {
        Runtime r = rt;
        r.mood.record(event, clock.getAsLong());
        if (!listening(r)) {
            return;
        }
        r.events.accept(event, Instant.ofEpochMilli(clock.getAsLong())).ifPresent(line -> {
            eventLines.add(line);
            while (eventLines.size() > MAX_EVENT_LINES) {
                eventLines.poll();          // bounded - old events slide off first
            }
            // An immediate scan is scheduled. If one is already running, the busy flag turns it
            // into a no-op.
            scheduler.runAsync(this::tick);
        });
    }

    /** One scan. */
    public void tick() {
        // Timer scans and event scans share this flag, so only one scan prompt is in flight at a
        // time.
        if (!busy.compareAndSet(false, true)) {
            return;                         // a previous request is still in flight
        }
        try {
            run();
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Unexpected error in the AI Friend loop", e);
        } finally {
            busy.set(false);
        }
    }

    private void run() {
        Runtime r = rt;
        Settings s = r.settings;
        long now = clock.getAsLong();

        int online = onlinePlayers.getAsInt();
        if (online == 0) {
            // Touching the boredom clock comes before the enabled and sleep checks, so hours with
            // nobody online never count as quiet, even while the bot is off.
            r.boredom.touch(now);       // the empty hours must not count as quiet
        }
        if (!s.enabled() || r.provider.isEmpty() || now < sleepUntil || now < retryAt) {
            return;
        }
        if (online == 0) {
            // No tokens spent while nobody is online.
            return;
        }

        List<ChatLine> batch = buffer.snapshot();
        List<String> events = new ArrayList<>(eventLines);
        BoredomDetector.Kind idle = null;
        if (batch.isEmpty() && events.isEmpty()) {
            // Nothing new happened - the model might still want to nudge quiet players.
            idle = r.boredom.ready(now, online, ThreadLocalRandom.current()).orElse(null);
            if (idle == null) {
                return;               // no tokens for radio silence
            }
        }
        Instant at = Instant.ofEpochMilli(now);
        // The global limit is taken before the nudge is committed. A refused call leaves the
        // boredom state untouched, so the nudge can fire on a later scan.
        if (!r.limiter.tryAcquire(null, at).allowed()) {
            log.fine("Server-wide AI limit reached; waiting");
            return;
        }
        // Commit the nudge only once we know there is limit left.
        String idleHint = null;
        if (idle != null) {
            idleHint = BoredomDetector.prompt(idle, r.boredom.quietMinutes(now), online);
            r.boredom.commit(now);
        }

        // A real scan counts the recalled notes as used; the simulation passes false so a dry run
        // leaves the counts unchanged.
        Prepared p = prepare(r, batch, events, true, idleHint);
        Answer answer;
        try {
            answer = call(r, p, null, at);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } catch (IOException | RuntimeException e) {
            fail(e, now);
            return;
        }
        failures = 0;
        retryAt = 0L;
        // The buffer loses only the lines that went into this prompt. Lines that arrived during
        // the call stay for the next scan; on failure the whole batch stays.
        buffer.remove(batch);               // events were part of the prompt above
        // Events are removed by value. An event added during the call stays unless an equal line
        // was already in the prompt.
        events.forEach(eventLines::remove);

        switch (answer.reply.action()) {
            case SAY -> {
                if (post(r, answer.reply, p, null, Source.TIMED).isPresent()) {
                    afterAnswer(batch);
                }
            }
            case SLEEP -> maybeSleep(r, batch, now);
            case NONE -> {
                log.fine("The AI service returned nothing to say");
                // A NONE answer still feeds the note extraction. A SLEEP answer does not, and a
                // SAY answer feeds it only when something was posted.
                collectNotes(batch);
            }
            default -> {
            }
        }
    }

    /** Entry point of the direct command - handles its own rate limiting. */
    public void askCommand(UUID player, String name, String question, boolean bypassLimits) {
        if (!rt.settings.features().mentions().enabled()) {
            notifier.tell(player, "command.ask.disabled", Map.of());
            return;
        }
        ChatLine line = ChatLine.of(name, question);
        scheduler.runAsync(() -> runAsk(player, name, bypassLimits, line));
    }

    private void runAsk(UUID player, String name, boolean bypassLimits, @Nullable ChatLine extra) {
        // The counter is raised before the check and lowered again on refusal, so it never stays
        // above the cap.
        if (asks.incrementAndGet() > MAX_PARALLEL_ASKS) {
            asks.decrementAndGet();     // too many asks at once - drop this one
            return;
        }
        try {
            runAskInner(player, name, bypassLimits, extra);
        } finally {
            asks.decrementAndGet();
        }
    }

    private void runAskInner(UUID player, String name, boolean bypassLimits, @Nullable ChatLine extra) {
        Runtime r = rt;
        long now = clock.getAsLong();
        Instant at = Instant.ofEpochMilli(now);

        if (!r.settings.enabled() || r.provider.isEmpty()) {
            notifier.tell(player, "command.ask.disabled", Map.of());
            return;
        }
        if (r.settings.features().optOut().enabled() && optOut.isMuted(player)) {
            notifier.tell(player, "command.ask.muted", Map.of());
            return;
        }
        if (now < retryAt) {
            notifier.tell(player, "command.ask.failed", Map.of());
            return;
        }
        // Bypassing skips only the check. The tokens are still recorded against the player in
        // complete().
        if (!bypassLimits) {
            RateLimiter.Decision d = r.limiter.tryAcquire(player, at);
            if (!d.allowed()) {
                notifier.tell(player, "command.limit." + d.reason().name()
                        .toLowerCase(Locale.ROOT).replace('_', '-'), durationPlaceholders(d.retryAfter()));
                return;
            }
        }

        List<ChatLine> batch = buffer.snapshot();
        List<ChatLine> lines = new ArrayList<>(batch);
        if (extra != null) {
            lines.add(extra);
        }
        if (lines.isEmpty()) {
            notifier.tell(player, "command.ask.empty", Map.of());
            return;
        }

        Prepared p = prepare(r, lines, List.of(), true, null);
        Answer answer;
        try {
            answer = call(r, p, player, at);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } catch (IOException | RuntimeException e) {
            fail(e, now);
            notifier.tell(player, "command.ask.failed", Map.of());
            return;
        }
        failures = 0;
        retryAt = 0L;
        // Only the buffered batch is removed. The extra line never entered the buffer, but it
        // still counts for relationships and notes below.
        buffer.remove(batch);

        // A direct ask posts only a SAY answer. A SLEEP answer here is reported as empty and never
        // puts the bot to sleep.
        if (answer.reply.action() != Reply.Action.SAY
                || post(r, answer.reply, p, player, Source.DIRECT).isEmpty()) {
            notifier.tell(player, "command.ask.empty", Map.of());
        } else {
            afterAnswer(lines);
        }
    }

    private static Map<String, String> durationPlaceholders(Duration d) {
        // Negative durations show as zero. The minutes round the remainder of the hour up: 3725 s
        // gives 1 hour and 3 minutes.
        long secs = Math.max(0, d.toSeconds());
        return Map.of(
                "seconds", Long.toString(secs),
                "hours", Long.toString(secs / 3600),
                "minutes", Long.toString((secs % 3600 + 59) / 60));
    }

    /**
     * Builds the prompt the next real scan would send. The provider is only
     * called when {@code callProvider} says so, and never when something would
     * block a live request.
     */
    public void simulate(boolean callProvider, Consumer<SimulationResult> result) {
        scheduler.runAsync(() -> result.accept(runSimulate(callProvider)));
    }

    private SimulationResult runSimulate(boolean callProvider) {
        Runtime r = rt;
        long now = clock.getAsLong();
        Instant at = Instant.ofEpochMilli(now);
        List<ChatLine> batch = buffer.snapshot();
        List<String> events = new ArrayList<>(eventLines);
        Prepared p = prepare(r, batch, events, false, null);
        List<SimulationResult.Blocker> blockers = new ArrayList<>();
        if (!r.settings.enabled()) {
            blockers.add(SimulationResult.Blocker.DISABLED);
        }
        if (r.provider.isEmpty()) {
            blockers.add(SimulationResult.Blocker.NO_KEY);
        }
        if (now < sleepUntil) {
            blockers.add(SimulationResult.Blocker.SLEEPING);
        }
        if (now < retryAt) {
            blockers.add(SimulationResult.Blocker.BACKOFF);
        }
        if (batch.isEmpty() && events.isEmpty()) {
            blockers.add(SimulationResult.Blocker.NO_CHAT);
        }
        RateLimiter.Remaining rem = r.limiter.remaining(null, at);
        // Zero calls or zero tokens left blocks the scan. The simulation only reads the remainder
        // and does not take from it.
        if (rem.globalCalls() == 0 || rem.globalTokens() == 0) {
            blockers.add(SimulationResult.Blocker.RATE_LIMITED);
        }
        String persona = p.persona == null ? null : p.persona.name();
        // Without a call, or with any blocker, no request is sent and no tokens are spent.
        if (!callProvider || !blockers.isEmpty()) {
            return new SimulationResult(persona, p.userText, p.historyTurns,
                    batch.size(), null, null, blockers);
        }
        try {
            Answer a = call(r, p, null, at);   // counted against the global limits only
            String raw = a.reply.action() == Reply.Action.SAY ? a.reply.text()
                    : a.reply.action() == Reply.Action.SLEEP ? "(sleep)" : null;
            String filtered = a.reply.action() == Reply.Action.SAY
                    ? r.filter.apply(a.reply.text()).orElse(null) : null;
            if (a.reply.action() == Reply.Action.SAY && filtered == null) {
                blockers.add(SimulationResult.Blocker.FILTERED_OUT);
            }
            return new SimulationResult(persona, p.userText, p.historyTurns,
                    batch.size(), raw, filtered, blockers);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new SimulationResult(persona, p.userText, p.historyTurns,
                    batch.size(), null, null, blockers);
        } catch (IOException | RuntimeException e) {
            return new SimulationResult(persona, p.userText, p.historyTurns,
                    batch.size(), "(request failed: " + e.getClass().getSimpleName() + ")",
                    null, blockers);
        }
    }

    private Prepared prepare(Runtime r, List<ChatLine> lines, List<String> events, boolean countUse,
                             @Nullable String idleHint) {
        WorldView w = world.get();
        long now = clock.getAsLong();
        Persona persona = r.personas.select(w.world(), w.timeTicks(), ThreadLocalRandom.current())
                .orElse(null);

        List<ChatMessage> messages = new ArrayList<>();
        Mood.Level mood = r.mood.enabled() ? r.mood.level(now) : null;
        messages.add(new ChatMessage(ChatMessage.Role.SYSTEM,
                PromptBuilder.system(r.settings, persona, mood, idleHint)));
        int history = 0;
        if (r.memory.isActive()) {
            for (ConversationMemory.Turn t : r.memory.history()) {
                messages.add(new ChatMessage(
                        t.role() == ConversationMemory.Role.USER
                                ? ChatMessage.Role.USER : ChatMessage.Role.ASSISTANT,
                        t.text()));
                history++;
            }
        }
        // Without the conversation memory, the previous answer still goes in,
        // so the model does not repeat itself.
        String previous = r.memory.isActive() ? "" : lastReply;
        List<PromptBuilder.MemoryNote> notes = recall(lines, countUse);
        PromptBuilder.Data data = new PromptBuilder.Data(lines, events, notes,
                relationsFor(r, lines, now), contextFor(r, lines), knowledgeFor(r, lines));
        String user = PromptBuilder.user(data, previous);
        // The conversation memory keeps the prompt without the extra sections.
        boolean extras = !notes.isEmpty() || !data.relations().isEmpty()
                || !data.context().isEmpty() || !data.knowledge().isEmpty();
        String plain = extras
                ? PromptBuilder.user(lines, events, previous) : user;
        messages.add(new ChatMessage(ChatMessage.Role.USER, user));
        return new Prepared(messages, user, plain, persona, history);
    }

    // The notes of the players in the batch. Empty when the layer is off or the
    // players are unknown by name or muted - a muted player's notes are never read.
    private List<PromptBuilder.MemoryNote> recall(List<ChatLine> lines, boolean countUse) {
        LongTermMemory ltm = longMemory;
        if (ltm == null || !ltm.config().enabled()) {
            return List.of();
        }
        Map<UUID, String> who = new LinkedHashMap<>();
        for (ChatLine line : lines) {
            // Only names seen through onChat map to a player. Lines from other names add no notes.
            UUID id = knownNames.get(line.player().toLowerCase(Locale.ROOT));
            if (id != null && !isMuted(id)) {
                who.putIfAbsent(id, line.player());
            }
        }
        if (who.isEmpty()) {
            return List.of();
        }
        StringBuilder query = new StringBuilder();
        for (ChatLine line : lines) {
            query.append(line.text()).append(' ');
        }
        List<PromptBuilder.MemoryNote> out = new ArrayList<>();
        for (PlayerNotesStore.Note n : ltm.retrieve(who.keySet(), query.toString().strip(), countUse)) {
            // The name used in this chat wins over the stored one.
            out.add(new PromptBuilder.MemoryNote(who.getOrDefault(n.player(), n.playerName()), n.text()));
        }
        return out;
    }

    // The server knowledge entries that fit what was said in the batch.
    private List<KnowledgeBase.Entry> knowledgeFor(Runtime r, List<ChatLine> lines) {
        ServerKnowledge k = knowledge;
        if (k == null) {
            return List.of();
        }
        StringBuilder query = new StringBuilder();
        for (ChatLine line : lines) {
            query.append(line.text()).append(' ');
        }
        return k.retrieve(query.toString(), r.settings.features().knowledge());
    }

    // The standing the bot has with the players in this batch. Empty with the
    // module off - then there is no section in the prompt.
    private List<PromptBuilder.Relation> relationsFor(Runtime r, List<ChatLine> lines, long now) {
        Relationships.Config rc = r.settings.features().awareness().relationships();
        if (!rc.enabled()) {
            return List.of();
        }
        Map<UUID, String> who = new LinkedHashMap<>();
        for (ChatLine line : lines) {
            UUID id = knownNames.get(line.player().toLowerCase(Locale.ROOT));
            if (id != null && !isMuted(id)) {
                who.putIfAbsent(id, line.player());
            }
        }
        List<PromptBuilder.Relation> out = new ArrayList<>();
        for (Map.Entry<UUID, String> e : who.entrySet()) {
            Relationships.View v = relationships.view(e.getKey(), now, rc);
            String nick = rc.nicknames() ? v.nickname() : null;
            // Strangers without a nickname add nothing. They do not count toward the cap of
            // MAX_RELATIONS.
            if (v.level() == Relationships.Level.STRANGER && nick == null) {
                continue;   // nothing worth telling the model about them
            }
            out.add(new PromptBuilder.Relation(e.getValue(), v.level(), v.knownDays(), nick));
            if (out.size() >= MAX_RELATIONS) {
                break;
            }
        }
        return out;
    }

    // The live server snapshot, only when the context module decides to share it.
    private ServerContext.Snapshot contextFor(Runtime r, List<ChatLine> lines) {
        ServerContext.Config cc = r.settings.features().awareness().context();
        if (!cc.enabled()) {
            return ServerContext.Snapshot.empty();
        }
        StringBuilder said = new StringBuilder();
        for (ChatLine line : lines) {
            said.append(line.text()).append(' ');
        }
        if (!ServerContext.share(cc, said.toString(), ThreadLocalRandom.current())) {
            return ServerContext.Snapshot.empty();
        }
        // Each player is listed once, in the order they first spoke.
        List<String> names = lines.stream().map(ChatLine::player).distinct().toList();
        return contextSource.get().forPlayers(names, MAX_RELATIONS);
    }

    /**
     * An answer was posted - count the relationships and queue the lines for
     * the note extraction.
     */
    private void afterAnswer(List<ChatLine> lines) {
        if (lines.isEmpty()) {
            return;
        }
        countRelationships(lines);
        collectNotes(lines);
    }

    /**
     * Queues the lines for the note extraction (long-term memory and knowledge
     * learning) and, every Nth exchange or when someone asked to be forgotten,
     * starts an async extraction pass.
     */
    private void collectNotes(List<ChatLine> lines) {
        if (lines.isEmpty()) {
            return;
        }
        LongTermMemory ltm = notesMemory();
        ServerKnowledge learner = learner();
        if (ltm == null && learner == null) {
            return;
        }
        for (ChatLine line : lines) {
            // Only chat from players we know by name, and never a muted one.
            UUID id = knownNames.get(line.player().toLowerCase(Locale.ROOT));
            if (id == null || isMuted(id)) {
                continue;
            }
            pendingNotes.add(line);
            if (ltm != null && NoteExtractor.mentionsForgetting(line.text())) {
                forgetPending.set(true);
            }
        }
        while (pendingNotes.size() > MAX_PENDING_LINES) {
            pendingNotes.poll();
        }
        int every = ltm != null ? ltm.config().extractEveryExchanges()
                : rt.settings.features().knowledge().learning().extractEveryExchanges();
        // With every = 3, the 3rd, 6th and 9th exchanges start a pass. A pending forget starts one
        // at once, whatever the count.
        if (answeredExchanges.incrementAndGet() % every == 0 || forgetPending.get()) {
            scheduler.runAsync(this::extractNotes);
        }
    }

    // The long-term memory when it is enabled, or null.
    private @Nullable LongTermMemory notesMemory() {
        LongTermMemory ltm = longMemory;
        return ltm != null && ltm.config().enabled() ? ltm : null;
    }

    // The knowledge layer when learning is on, or null.
    private @Nullable ServerKnowledge learner() {
        ServerKnowledge k = knowledge;
        return k != null && rt.settings.features().knowledge().learningOn() ? k : null;
    }

    private void countRelationships(List<ChatLine> lines) {
        if (!rt.settings.features().awareness().relationships().enabled()) {
            return;
        }
        long now = clock.getAsLong();
        Set<UUID> counted = new HashSet<>();
        for (ChatLine line : lines) {
            UUID id = knownNames.get(line.player().toLowerCase(Locale.ROOT));
            if (id == null || isMuted(id) || !counted.add(id)) {
                continue;
            }
            relationships.interaction(id, line.player(), now);
        }
    }

    /** Reads the queued lines through the model and files the notes that come out. */
    private void extractNotes() {
        if (!extracting.compareAndSet(false, true)) {
            return;                 // the previous pass is still in flight
        }
        List<ChatLine> lines = new ArrayList<>();
        try {
            LongTermMemory ltm = notesMemory();
            ServerKnowledge learner = learner();
            if (ltm == null && learner == null) {
                // Returning before the drain leaves the queued lines in place. The finally block
                // still clears the extracting flag.
                return;             // switched off since the lines were queued
            }
            Runtime r = rt;
            long now = clock.getAsLong();
            if (!r.settings.enabled() || r.provider.isEmpty()
                    || now < sleepUntil || now < retryAt) {
                return;             // the bot is not usable - keep the queue, try later
            }
            Instant at = Instant.ofEpochMilli(now);
            if (!r.limiter.tryAcquire(null, at).allowed()) {
                log.fine("Long-term memory: server-wide AI limit reached; extraction skipped");
                return;
            }

            ChatLine line;
            while ((line = pendingNotes.poll()) != null) {
                UUID id = knownNames.get(line.player().toLowerCase(Locale.ROOT));
                if (id == null || isMuted(id)) {
                    continue;       // a player who muted meanwhile is not read
                }
                lines.add(line);
            }
            // The flag is cleared only after the queue is drained, so a forget request queued
            // during the drain still runs in this pass.
            forgetPending.set(false);
            if (lines.isEmpty()) {
                return;
            }

            Map<String, String> names = new LinkedHashMap<>();
            for (ChatLine l : lines) {
                names.putIfAbsent(l.player().toLowerCase(Locale.ROOT), l.player());
            }

            // Only the notes of the players asking to be forgotten are shown to
            // the model, each with its id, so it can pick which ones to delete.
            Map<Long, UUID> shown = new HashMap<>();
            List<NoteExtractor.KnownNote> known = new ArrayList<>();
            Set<UUID> asking = new HashSet<>();
            for (ChatLine l : lines) {
                // Without long-term memory there are no notes to show. The loop stops at once, so
                // asking stays empty and no replies are included.
                if (ltm == null) {
                    break;
                }
                UUID id = knownNames.get(l.player().toLowerCase(Locale.ROOT));
                // A player's notes are shown once even when several of their lines ask to be
                // forgotten; asking.add is false on the repeat.
                if (id == null || !NoteExtractor.mentionsForgetting(l.text()) || !asking.add(id)) {
                    continue;
                }
                for (PlayerNotesStore.Note n : ltm.notesNow(id)) {
                    shown.put(n.id(), id);
                    known.add(new NoteExtractor.KnownNote(n.id(),
                            names.get(l.player().toLowerCase(Locale.ROOT)), n.text()));
                }
            }
            // The bot's recent replies, only included when someone asks to be forgotten.
            List<String> botSaid = asking.isEmpty()
                    ? List.of() : List.copyOf(recentReplies);

            // Learned facts and admin knowledge related to the batch, so the
            // model does not propose what is already known.
            List<NoteExtractor.KnownFact> knownFacts = new ArrayList<>();
            List<String> adminKnows = new ArrayList<>();
            if (learner != null) {
                StringBuilder query = new StringBuilder();
                for (ChatLine l : lines) {
                    query.append(l.text()).append(' ');
                }
                for (LearnedFacts.Fact f
                        : learner.learned().related(query.toString(), MAX_KNOWN_FACTS)) {
                    knownFacts.add(new NoteExtractor.KnownFact(f.id(), f.text()));
                }
                adminKnows.addAll(learner.adminRelated(query.toString(),
                        r.settings.features().knowledge()));
            }
            NoteExtractor.Request request = new NoteExtractor.Request(lines, ltm != null,
                    known, botSaid, learner != null, knownFacts, adminKnows);
            ProviderResult res = complete(r, NoteExtractor.messages(request),
                    EXTRACT_MAX_TOKENS, true, null, at);
            if (DEBUG) {
                log.info("[debug] extraction answer: " + res.text());
            }
            List<NoteExtractor.Candidate> candidates = ltm == null
                    ? List.of() : NoteExtractor.parse(res.text(), names);
            List<NoteExtractor.Forget> forgets = ltm == null
                    ? List.of() : NoteExtractor.parseForgets(res.text(), names);
            List<LearnedFacts.Proposal> proposals = learner == null
                    ? List.of() : NoteExtractor.parseFacts(res.text(), names);
            // Nothing readable from an answer that should hold something is the
            // quiet failure of the feature - say so, without quoting it.
            if (candidates.isEmpty() && forgets.isEmpty() && proposals.isEmpty()
                    && NoteExtractor.unexpectedlyEmpty(res.text())) {
                log.warning("Long-term memory: no note could be read from the model's answer ("
                        + res.text().length() + " characters). If this repeats, check that the "
                        + "provider answers with the requested JSON.");
            }
            if (ltm != null) {
                // Forget first: a revision in the same batch then lands on top.
                forget(ltm, forgets, shown, asking);
                for (NoteExtractor.Candidate c : candidates) {
                    UUID id = knownNames.get(c.player().toLowerCase(Locale.ROOT));
                    if (id == null || isMuted(id)) {
                        continue;   // muted while the pass ran - no new notes
                    }
                    ltm.remember(id, c.player(), c.note());
                }
            }
            if (learner != null) {
                learn(learner, proposals, r.settings.features().knowledge().learning());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            requeue(lines);
            log.warning("Long-term memory: note extraction failed ("
                    + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage()) + ")");
        } catch (RuntimeException e) {
            log.warning("Long-term memory: note extraction failed ("
                    + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage()) + ")");
        } finally {
            extracting.set(false);
        }
    }

    /**
     * Files what the pass learned about the server: observe() folds the proposals
     * into the learned set. Facts approved automatically are logged and refresh the
     * knowledge index; the others are announced to the admins when configured.
     */
    private void learn(ServerKnowledge learner, List<LearnedFacts.Proposal> proposals,
                       LearnedFacts.Config config) {
        if (proposals.isEmpty()) {
            return;
        }
        // The admin check lets observe() skip facts that the admins already know.
        List<LearnedFacts.Fact> promoted =
                learner.learned().observe(proposals, config, learner::knownByAdmin);
        boolean approved = false;
        for (LearnedFacts.Fact f : promoted) {
            if (f.status() == LearnedFacts.Status.APPROVED) {
                approved = true;
                log.info("Knowledge learning: approved automatically #" + f.id() + ": " + f.text());
                continue;
            }
            if (!config.notifyAdmins()) {
                continue;
            }
            notifier.tellPermission("aifriend.teach", "learned.new", Map.of(
                    "id", Integer.toString(f.id()),
                    "text", f.text(),
                    "mentions", Integer.toString(f.mentions())));
        }
        // The index is refreshed once per pass, not once per approved fact.
        if (approved) {
            learner.refreshLearned();
        }
    }

    // Puts unprocessed lines back at the FRONT of the queue - they came before
    // anything that arrived during the failed call.
    private void requeue(List<ChatLine> lines) {
        if (lines.isEmpty()) {
            return;
        }
        List<ChatLine> newer = new ArrayList<>();
        ChatLine l;
        while ((l = pendingNotes.poll()) != null) {
            newer.add(l);
        }
        // The failed lines go back ahead of the newer ones so the size valve below sheds the
        // oldest first. With 50 requeued and 20 newer, the first 10 requeued lines are dropped.
        pendingNotes.addAll(lines);     // the valve below sheds FRONT entries, so the oldest go first
        pendingNotes.addAll(newer);
        while (pendingNotes.size() > MAX_PENDING_LINES) {
            pendingNotes.poll();
        }
        // The drain in the failed pass cleared the forget flag, so it is raised again when any
        // line still waiting asks to be forgotten.
        if (pendingNotes.stream().anyMatch(x -> NoteExtractor.mentionsForgetting(x.text()))) {
            forgetPending.set(true);
        }
    }

    /**
     * Applies the model's forgetting instructions. Only players who asked to be
     * forgotten in this batch are affected, and a note id is only accepted when
     * it was shown to the model as one of that player's notes. A forget without
     * an id (negative) deletes by topic.
     */
    private void forget(LongTermMemory ltm, List<NoteExtractor.Forget> forgets,
                        Map<Long, UUID> shown, Set<UUID> asking) {
        Map<UUID, List<Long>> ids = new LinkedHashMap<>();
        Map<UUID, Integer> removed = new LinkedHashMap<>();
        Map<UUID, String> who = new HashMap<>();
        for (NoteExtractor.Forget f : forgets) {
            UUID id = knownNames.get(f.player().toLowerCase(Locale.ROOT));
            if (id == null || !asking.contains(id)) {
                continue;   // this player did not ask to be forgotten
            }
            who.putIfAbsent(id, f.player());
            // A negative id means the model named a topic instead of a note. The topic delete runs
            // at once and its count adds to the same player's total.
            if (f.id() < 0L) {
                removed.merge(id, ltm.forgetTopic(id, f.topic()), Integer::sum);
                continue;
            }
            // An id is accepted only when it was shown to the model as a note of this same player.
            // An id shown for another player, or never shown, is dropped.
            if (!id.equals(shown.get(f.id()))) {
                continue;   // not a note the model was shown - reject the id
            }
            ids.computeIfAbsent(id, k -> new ArrayList<>()).add(f.id());
        }
        // Note ids are deleted in one call per owner after all instructions have been checked.
        ids.forEach((owner, notes) ->
                removed.merge(owner, ltm.forgetNotes(owner, notes), Integer::sum));
        removed.forEach((owner, count) -> {
            // Only players who actually lost notes are logged.
            if (count > 0) {
                log.info("Long-term memory: deleted " + count + " note(s) of "
                        + who.get(owner) + " at their request");
            }
        });
    }

    private Answer call(Runtime r, Prepared p, @Nullable UUID asker, Instant at)
            throws IOException, InterruptedException {
        ProviderResult res = complete(r, p.messages,
                r.settings.provider().maxOutputTokens(), true, asker, at);
        return new Answer(ReplyParser.parse(res.text(),
                r.settings.chatbotName(), r.settings.maxReplyLength()));
    }

    // The shared provider round trip used by both the chat scan and extraction:
    // sends the request, accounts the tokens to the limiter and the cost tracker,
    // and raises the daily-budget warning. Throws the provider's exceptions untouched.
    private ProviderResult complete(Runtime r, List<ChatMessage> messages, int maxOutputTokens,
                                    boolean json, @Nullable UUID asker, Instant at)
            throws IOException, InterruptedException {
        // Callers check that a provider is present before calling. An empty one would throw a
        // runtime exception, which the callers catch.
        AiProvider provider = r.provider.orElseThrow();
        ProviderResult res = provider.complete(new ProviderRequest(messages, maxOutputTokens, json));

        int in = res.inputTokens();
        int out = res.outputTokens();
        // When the provider reports no usage, both sides are estimated from the text so the
        // limiter and cost budget still advance.
        if (in == 0 && out == 0) {
            // No usage reported - estimate so the budget still has something to count.
            in = messages.stream().mapToInt(m -> SimulationResult.estimateTokens(m.content())).sum();
            out = SimulationResult.estimateTokens(res.text());
        }
        // The sum is widened to long before adding, so two large int counts cannot overflow.
        r.limiter.recordUsage(asker, (long) in + out, at);

        // A true result means a warning is due; the totals are read only then, for the message.
        if (r.cost.record(in, out, at)) {
            CostTracker.Totals t = r.cost.totals(at);
            notifier.tellPermission("aifriend.cost", "command.cost.warning", Map.of(
                    "cost", String.format(Locale.ROOT, "%.2f", t.todayCost()),
                    "warn", String.format(Locale.ROOT, "%.2f", t.warnDailyCost())));
        }
        return res;
    }

    // Filters the reply, passes it to the interceptor and posts what survived.
    // Returns the shown text, or empty when nothing is left.
    private Optional<String> post(Runtime r, Reply reply, Prepared p, @Nullable UUID asker, Source source) {
        Optional<String> filtered = r.filter.apply(reply.text());
        if (filtered.isEmpty()) {
            log.fine("The reply filter removed the whole answer");
            return filtered;
        }
        String name = r.settings.chatbotName();
        String changed;
        try {
            // A failing interceptor falls back to the filtered text, so the answer is still
            // posted.
            changed = interceptor.intercept(name, filtered.get(), asker, source);
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "A response listener failed; posting the original answer", e);
            changed = filtered.get();
        }
        // Cutting and flattening happen after the interceptor, because it may return longer text
        // or line breaks. Text that is empty after that is dropped like a null.
        Optional<String> result = changed == null ? Optional.empty()
                : Optional.of(Text.cut(Text.singleLine(changed), r.settings.maxReplyLength()))
                .filter(t -> !t.isEmpty()); // an empty answer is not posted
        if (result.isEmpty()) {
            return result;
        }
        String text = result.get();

        // The last reply and the recent replies change only for text that was actually broadcast.
        lastReply = text;
        recentReplies.add(text);
        // Only the latest RECENT_REPLIES replies are kept; older ones slide off first.
        while (recentReplies.size() > RECENT_REPLIES) {
            recentReplies.poll();
        }
        // Speaking counts as activity.
        r.boredom.touch(clock.getAsLong());
        if (r.memory.isActive()) {
            // The memory stores the prompt without the extra sections, paired with the posted
            // text.
            r.memory.add(p.memoryText, Reply.asJson(text));
        }
        broadcaster.say(name, text);
        return result;
    }

    private void maybeSleep(Runtime r, List<ChatLine> batch, long now) {
        Settings s = r.settings;
        // This takes the smaller of 2 and the online count, with at least 1. With one player
        // online a single speaker can put the bot to sleep; with five it takes two.
        int needed = Math.min(MIN_PLAYERS_FOR_SLEEP, Math.max(1, onlinePlayers.getAsInt()));
        if (s.stopWhenIgnored() && distinctPlayers(batch) >= needed) {
            sleep(Duration.ofMinutes(s.sleepMinutes()));
            log.info("Players are not interested in talking to the bot; staying quiet for "
                    + s.sleepMinutes() + " minutes.");
        } else {
            log.fine("Ignored a request to stay quiet (not enough different players in the chat)");
        }
    }

    /**
     * Names are compared exactly, so "Steve" and "steve" count as two players here.
     */
    static int distinctPlayers(List<ChatLine> batch) {
        Set<String> names = new HashSet<>();
        for (ChatLine line : batch) {
            names.add(line.player());
        }
        return names.size();
    }

    private void fail(Exception e, long now) {
        int n = failures + 1;
        failures = n;
        long wait = backoffSeconds(n);
        retryAt = now + wait * 1000L;
        // A 401 means the key was rejected - say that plainly.
        String why = (e instanceof ApiException api && api.status() == 401)
                ? "HTTP 401, the api-key was rejected; check the key of the provider in config.yml"
                : e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
        log.warning("AI request failed (" + why + "). Trying again in " + formatWait(wait) + ".");
    }

    /** Exponential backoff: 1, 2, 4, ... minutes, capped at 15. */
    static long backoffSeconds(int failuresInARow) {
        // The exponent is clamped to 0..10 so a long failure streak never shifts by 64 or more,
        // where Java wraps the shift count. Failures 1, 2, 3, 4, 5 give 60, 120, 240, 480 and 960
        // s, and the last is capped to 900 s.
        int exponent = Math.min(Math.max(failuresInARow - 1, 0), 10);
        // 60 << 10 is 61440 s, well above the cap, so the clamp never changes the result, only
        // keeps the shift in range.
        return Math.min(MAX_BACKOFF_SECONDS, 60L << exponent);
    }

    private static String formatWait(long seconds) {
        // This shows 900 s as "15 min" and 90 s as "90 s".
        return seconds % 60 == 0 ? (seconds / 60) + " min" : seconds + " s";
    }

    /** Puts the bot to sleep and clears the buffer that should not be replayed later. */
    public void sleep(Duration duration) {
        // The buffer and events are dropped so the chat from before the sleep is not answered when
        // it ends.
        sleepUntil = clock.getAsLong() + duration.toMillis();
        buffer.clear();
        eventLines.clear();             // queued events must not pile up either
    }

    /** Wakes the bot early. Returns whether it had been sleeping. */
    public boolean wake() {
        // This reports whether the bot was asleep; sleepUntil is cleared either way.
        boolean was = clock.getAsLong() < sleepUntil;
        sleepUntil = 0L;
        return was;
    }

    public boolean isMuted(UUID player) {
        // With opt-out off, nobody counts as muted, even players still on the stored list.
        return rt.settings.features().optOut().enabled() && optOut.isMuted(player);
    }

    /**
     * Mutes a player. On the first mute the buffered chat, pending note lines and
     * the relationship of the player are dropped; the stored notes only when
     * delete-on-mute is configured. A player already muted returns ALREADY.
     */
    public MuteResult mute(UUID player, String name) {
        if (!rt.settings.features().optOut().enabled()) {
            return MuteResult.DISABLED;
        }
        // A false result means the player was already muted. The clean-up below then does not run
        // again.
        if (!optOut.setMuted(player, true)) {
            return MuteResult.ALREADY;
        }
        // First mute only: drop what was already buffered and forget them everywhere.
        buffer.removeFrom(name);
        // Pending lines are matched by name, ignoring case, since they hold no UUID.
        pendingNotes.removeIf(l -> l.player().equalsIgnoreCase(name));
        relationships.forget(player);
        LongTermMemory ltm = longMemory;
        if (ltm != null && ltm.config().deleteOnMute()) {
            // Deletion runs asynchronously. A failure is only logged, and the mute itself still
            // counts as DONE.
            ltm.forget(player).exceptionally(e -> {
                log.warning("Long-term memory: cannot delete the notes of a muted player ("
                        + e.getClass().getSimpleName() + ")");
                return 0;
            });
        }
        scheduler.runAsync(optOut::flush);
        return MuteResult.DONE;
    }

    /** Unmutes a player. A player who was not muted returns ALREADY. */
    public MuteResult unmute(UUID player) {
        if (!rt.settings.features().optOut().enabled()) {
            return MuteResult.DISABLED;
        }
        if (!optOut.setMuted(player, false)) {
            return MuteResult.ALREADY;
        }
        scheduler.runAsync(optOut::flush);
        return MuteResult.DONE;
    }

    /** Whether the relationship module is on. */
    public boolean relationshipsEnabled() {
        return rt.settings.features().awareness().relationships().enabled();
    }

    /**
     * Sets (or clears, with a blank value) the nickname the bot uses for a player.
     */
    public NicknameResult setNickname(UUID player, String name, String raw) {
        Relationships.Config rc = rt.settings.features().awareness().relationships();
        if (!rc.enabled() || !rc.nicknames()) {
            return NicknameResult.DISABLED;
        }
        if (isMuted(player)) {
            return NicknameResult.MUTED;
        }
        long now = clock.getAsLong();
        // A blank value clears the nickname before any sanitizing or filtering.
        if (raw.isBlank()) {
            relationships.setNickname(player, name, null, now);
            return NicknameResult.CLEARED;
        }
        String nick = Relationships.sanitizeNickname(raw);
        if (nick == null) {
            return NicknameResult.INVALID;
        }
        // A nickname is text shown by the bot - it goes through the same filter as a reply.
        if (rt.filter.apply(nick).filter(nick::equals).isEmpty()) {
            return NicknameResult.REJECTED;
        }
        relationships.setNickname(player, name, nick, now);
        return NicknameResult.SET;
    }

    /** Forgets a player's relationship. Returns whether the module is on. */
    public boolean forgetRelationship(UUID player) {
        if (!relationshipsEnabled()) {
            return false;
        }
        relationships.forget(player);
        flushRelationships();
        return true;
    }

    /** Forgets everyone whose name matches. Returns the number of forgotten players. */
    public int forgetRelationshipsByName(String name) {
        if (!relationshipsEnabled()) {
            return 0;
        }
        List<UUID> ids = relationships.findByName(name);
        ids.forEach(relationships::forget);
        if (!ids.isEmpty()) {
            flushRelationships();
        }
        return ids.size();
    }

    /** Drops the whole relationship layer. Returns the number of forgotten players. */
    public int forgetAllRelationships() {
        if (!relationshipsEnabled()) {
            return 0;
        }
        int n = relationships.forgetAll();
        flushRelationships();
        return n;
    }

    /** What the bot knows about one player - for the inspection command. */
    public Relationships.View relationshipOf(UUID player) {
        return relationships.view(player, clock.getAsLong(),
                rt.settings.features().awareness().relationships());
    }

    /** The current server mood, or empty with the module off. */
    public Optional<Mood.Level> mood() {
        Runtime r = rt;
        return r.mood.enabled()
                ? Optional.of(r.mood.level(clock.getAsLong())) : Optional.empty();
    }

    /** The raw score of the mood counter - for the inspection command. */
    public int moodScore() {
        return rt.mood.score(clock.getAsLong());
    }

    /** Writes the relationships to the database asynchronously. */
    public void flushRelationships() {
        scheduler.runAsync(() -> {
            try {
                relationships.flush();
            } catch (SQLException | RuntimeException e) {
                log.warning("Relationships: could not save to the database ("
                        + e.getClass().getSimpleName() + ")");
            }
        });
    }

    public CostTracker.Totals costTotals() {
        return rt.cost.totals(Instant.ofEpochMilli(clock.getAsLong()));
    }

    public boolean costEnabled() {
        return rt.settings.features().cost().enabled();
    }

    /** How much of the limits is left for a player. */
    public RateLimiter.Remaining remaining(UUID player) {
        return rt.limiter.remaining(player, Instant.ofEpochMilli(clock.getAsLong()));
    }

    private String longMemoryText() {
        LongTermMemory ltm = longMemory;
        if (ltm != null) {
            return "on, " + ltm.mode();
        }
        return rt.settings.features().longMemory().enabled()
                ? "enabled but the database is not available" : "off";
    }

    public Status status() {
        Runtime r = rt;
        Settings s = r.settings;
        long now = clock.getAsLong();
        long wait = 0L;
        State state;
        if (!s.enabled()) {
            state = State.DISABLED;
        } else if (r.provider.isEmpty()) {
            state = State.NO_KEY;
        } else if (now < sleepUntil) {
            state = State.SLEEPING;
            // The wait rounds up to whole seconds, so 1 ms left shows as 1 s.
            wait = (sleepUntil - now + 999) / 1000;
        } else if (now < retryAt) {
            state = State.BACKOFF;
            wait = (retryAt - now + 999) / 1000;
        } else {
            state = State.RUNNING;
        }
        String persona = !s.features().personas().enabled() ? "-"
                : s.features().personas().personas().size() + " configured";
        return new Status(state, wait, failures, buffer.size(),
                r.provider.map(AiProvider::id).orElse("-"),
                r.memory.size(), optOut.mutedCount(), persona, longMemoryText());
    }
}
