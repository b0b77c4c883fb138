// Stand-in for the outside HTTP services the plugin calls (OpenAI, Anthropic and Ollama APIs, the update check), on loopback only.
package standin.ai;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small "model" that reads the plugin's prompts and answers them from their content:
 * OpenAI {@code /v1/chat/completions} and {@code /v1/embeddings}, Anthropic {@code /v1/messages},
 * Ollama {@code /api/chat} and {@code /api/embed}, and {@code GET /update?resource=<id>}.
 * Run it with {@code [port] [update-version]}, or in process: {@code AiService.start(0, "3.0.0")}.
 */
public final class AiService implements AutoCloseable {
    /** Length of every embedding vector. */
    public static final int DIMENSIONS = 64;
    private static final Gson GSON = new Gson();
    private static final Pattern STOP = Pattern.compile(
            "(?i)\\b(stop talking|shut up|be quiet|go away|stop spamming|leave us alone|nobody asked|stfu)\\b");
    private static final Pattern REACTION = Pattern.compile(
            "(?i)\\s*(lol|lmao|xd+|ok|okay|k|ha(ha)+|gg|:\\S)[\\s!.]*");
    private static final Pattern FORGET = Pattern.compile("(?i)(?<!don't |do not |never )\\bforget\\b"
            + "|\\b(don'?t|do not|stop) (remember(ing)?|mention(ing)?|talk(ing)? about|bring(ing)? (it|that|this) up)"
            + "|\\b(delete|erase|remove) (that|it|this|what)");
    private static final Pattern FAVOURITE = Pattern.compile("(?i)\\bmy (?:favou?rite|fav) ([\\p{L} ]{1,30}?) is (.+)");
    private static final Pattern LIKE = Pattern.compile(
            "(?i)\\bi (?:really )?(like|love|enjoy|prefer|hate|build|play|collect)\\b\\s*(.+)");
    private static final Pattern I_AM = Pattern.compile("(?i)\\bi(?: am|'m|’m) (.+)");
    private static final Pattern COMMAND = Pattern.compile("(?<![\\w/])/[a-z][\\w-]*");
    private static final Pattern PLACE = Pattern.compile(
            "(?i)\\bthe [\\p{L}' -]{2,30}? (is|are) (at|in|near|behind|next to|under|above|by|on|right) ");
    private static final Set<String> STOPWORDS = Set.of("the", "and", "are", "is", "at", "you", "for", "with",
            "that", "this", "was", "can", "get", "yes", "there", "its", "it's", "they", "from", "about", "just");

    private final HttpServer server;
    private final ExecutorService pool;
    private final String version;
    private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        AiService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, args.length > 1 ? args[1] : "3.0.0");
        System.out.println("AI service stand-in listening on " + s.baseUrl() + " (update version " + s.version + ")");
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static AiService start(int port, String updateVersion) throws IOException {
        return new AiService(port, updateVersion);
    }

    private AiService(int port, String version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "ai-service");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** {@code http://127.0.0.1:<port>}, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Requests received so far, on every path. */
    public int calls() {
        return calls.values().stream().mapToInt(AtomicInteger::get).sum();
    }

    /** Requests received so far on one path, e.g. {@code "/v1/chat/completions"}. */
    public int calls(String path) {
        AtomicInteger n = calls.get(path);
        return n == null ? 0 : n.get();
    }

    @Override
    public void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- HTTP ----

    private static final class Bad extends RuntimeException {
        final int status;
        final String kind;

        Bad(int status, String kind, String message) {
            super(message);
            this.status = status;
            this.kind = kind;
        }
    }

    private static Bad bad(String message) {
        return new Bad(400, "invalid_request_error", message);
    }

    private record Msg(String role, String content) {
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            calls.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            try {
                if (path.equals("/update")) {
                    String q = ex.getRequestURI().getQuery();
                    if (!ex.getRequestMethod().equals("GET")) throw new Bad(405, "", "use GET");
                    if (q == null || !q.matches("(.*&)?resource=[^&]+(&.*)?")) throw bad("Invalid resource");
                    send(ex, 200, "text/plain; charset=utf-8", version);
                    return;
                }
                if (!ex.getRequestMethod().equals("POST")) throw new Bad(405, "invalid_request_error", "use POST");
                JsonObject body;
                try {
                    body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw bad("the body is not a JSON object");
                }
                switch (path) {
                    case "/v1/chat/completions" -> openAiChat(ex, body);
                    case "/v1/embeddings" -> openAiEmbed(ex, body);
                    case "/v1/messages" -> anthropic(ex, body);
                    case "/api/chat" -> ollamaChat(ex, body);
                    case "/api/embed" -> ollamaEmbed(ex, body);
                    default -> throw new Bad(404, "not_found_error", "no such endpoint: " + path);
                }
            } catch (Bad e) {
                sendError(ex, path, e.status, e.kind, e.getMessage());
            } catch (RuntimeException e) {
                sendError(ex, path, 500, "api_error", e.toString());
            }
        }
    }

    private static void sendError(HttpExchange ex, String path, int status, String kind, String message)
            throws IOException {
        if (path.equals("/update")) {
            send(ex, status, "text/plain; charset=utf-8", message);
        } else if (path.startsWith("/api/")) {
            send(ex, status, "application/json", obj("error", message).toString());             // Ollama
        } else if (path.equals("/v1/messages")) {                                              // Anthropic
            send(ex, status, "application/json", obj("type", "error", "error", obj("type", kind, "message", message)).toString());
        } else {
            send(ex, status, "application/json", obj("error", obj("type", kind, "message", message)).toString());
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static void send(HttpExchange ex, JsonObject body) throws IOException {
        send(ex, 200, "application/json", body.toString());
    }

    /** A JSON object from key, value, key, value, ... */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    // ---- the APIs ----

    private static String need(JsonObject b, String key) {
        JsonElement e = b.get(key);
        if (e == null || !e.isJsonPrimitive() || e.getAsString().isBlank()) throw bad(key + ": a string is required");
        return e.getAsString();
    }

    private static List<Msg> messages(JsonElement array, Set<String> roles) {
        if (array == null || !array.isJsonArray() || array.getAsJsonArray().isEmpty()) {
            throw bad("messages: a non-empty array is required");
        }
        List<Msg> out = new ArrayList<>();
        for (JsonElement e : array.getAsJsonArray()) {
            JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            String role = o.has("role") ? o.get("role").getAsString() : "";
            if (!roles.contains(role)) throw bad("messages: unexpected role \"" + role + "\"");
            out.add(new Msg(role, text(o.get("content"), "messages.content")));
        }
        return out;
    }

    /** A string, or an array of {"type":"text","text":...} blocks. */
    private static String text(JsonElement e, String what) {
        if (e != null && e.isJsonPrimitive()) return e.getAsString();
        if (e == null || !e.isJsonArray()) throw bad(what + ": a string is required");
        StringBuilder sb = new StringBuilder();
        for (JsonElement block : e.getAsJsonArray()) {
            if (block.isJsonObject() && block.getAsJsonObject().has("text")) {
                sb.append(block.getAsJsonObject().get("text").getAsString());
            }
        }
        return sb.toString();
    }

    private static int words(String s) {
        return s.isBlank() ? 0 : s.strip().split("\\s+").length;
    }

    private static int words(List<Msg> msgs) {
        return msgs.stream().mapToInt(m -> words(m.content())).sum();
    }

    private void openAiChat(HttpExchange ex, JsonObject b) throws IOException {
        String model = need(b, "model");
        List<Msg> msgs = messages(b.get("messages"), Set.of("system", "developer", "user", "assistant"));
        JsonElement rf = b.get("response_format");
        String format = rf != null && rf.isJsonObject() && rf.getAsJsonObject().has("type")
                ? rf.getAsJsonObject().get("type").getAsString() : "text";
        if (!Set.of("text", "json_object", "json_schema").contains(format)) throw bad("response_format.type: invalid");
        boolean json = !format.equals("text");
        // The word json is also required for json_schema here, while the real chat completions API
        // asks for it only in json_object mode.
        if (json && msgs.stream().noneMatch(m -> m.content().toLowerCase(Locale.ROOT).contains("json"))) {
            throw bad("'messages' must contain the word 'json' in some form, to use 'response_format' of type 'json_object'.");
        }
        String text = answer(msgs, json);
        // Usage figures here are counts of whitespace-separated words, not tokenizer tokens as the
        // real API reports. For example, a three-word prompt with a two-word reply gives 3, 2 and
        // 5.
        int in = words(msgs), out = words(text);
        send(ex, obj("id", "chatcmpl-" + calls(), "object", "chat.completion", "created", System.currentTimeMillis() / 1000,
                "model", model, "choices", List.of(obj("index", 0, "message", obj("role", "assistant", "content", text),
                        "finish_reason", "stop")),
                "usage", obj("prompt_tokens", in, "completion_tokens", out, "total_tokens", in + out)));
    }

    private void anthropic(HttpExchange ex, JsonObject b) throws IOException {
        String key = ex.getRequestHeaders().getFirst("x-api-key");
        if (key == null || key.isBlank()) throw new Bad(401, "authentication_error", "x-api-key header is required");
        if (ex.getRequestHeaders().getFirst("anthropic-version") == null) {
            throw bad("anthropic-version header is required");
        }
        String model = need(b, "model");
        JsonElement max = b.get("max_tokens");
        // max_tokens is checked but never shortens the reply, so stop_reason is always end_turn.
        // The real API cuts the text at that limit and reports max_tokens instead.
        if (max == null || !max.isJsonPrimitive() || !max.getAsJsonPrimitive().isNumber() || max.getAsInt() < 1) {
            throw bad("max_tokens: a positive integer is required");
        }
        List<Msg> turns = messages(b.get("messages"), Set.of("user", "assistant"));
        if (!turns.getFirst().role().equals("user")) throw bad("messages: the first message must use the user role");
        List<Msg> msgs = new ArrayList<>();
        if (b.has("system")) msgs.add(new Msg("system", text(b.get("system"), "system")));
        msgs.addAll(turns);
        // The reply is always bare JSON, whatever the request asks for.
        String text = answer(msgs, true);
        send(ex, obj("id", "msg_" + calls(), "type", "message", "role", "assistant", "model", model,
                "content", List.of(obj("type", "text", "text", text)), "stop_reason", "end_turn", "stop_sequence", null,
                "usage", obj("input_tokens", words(msgs), "output_tokens", words(text))));
    }

    private void ollamaChat(HttpExchange ex, JsonObject b) throws IOException {
        String model = need(b, "model");
        List<Msg> msgs = messages(b.get("messages"), Set.of("system", "user", "assistant", "tool"));
        JsonElement f = b.get("format");
        boolean json = f != null && (f.isJsonObject() || f.isJsonPrimitive() && f.getAsString().equals("json"));
        String text = answer(msgs, json);
        JsonObject done = obj("model", model, "created_at", Instant.now().toString(),
                "message", obj("role", "assistant", "content", text), "done", true, "done_reason", "stop",
                "prompt_eval_count", words(msgs), "eval_count", words(text));
        if (b.has("stream") && !b.get("stream").getAsBoolean()) {
            send(ex, done);
            return;
        }
        // Ollama streams by default: one object per line, the text first, then the closing counts.
        JsonObject chunk = obj("model", model, "message", done.get("message"), "done", false);
        done.add("message", obj("role", "assistant", "content", ""));
        send(ex, 200, "application/x-ndjson", chunk + "\n" + done + "\n");
    }

    private static List<String> inputs(JsonObject b) {
        need(b, "model");
        JsonElement in = b.get("input");
        List<String> out = new ArrayList<>();
        if (in != null && in.isJsonArray()) in.getAsJsonArray().forEach(e -> out.add(e.getAsString()));
        else if (in != null && in.isJsonPrimitive()) out.add(in.getAsString());
        if (out.isEmpty() || out.stream().anyMatch(String::isBlank)) throw bad("input: non-empty text is required");
        return out;
    }

    private void openAiEmbed(HttpExchange ex, JsonObject b) throws IOException {
        List<String> in = inputs(b);
        List<JsonObject> data = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) data.add(obj("object", "embedding", "index", i, "embedding", vector(in.get(i))));
        int n = in.stream().mapToInt(AiService::words).sum();
        send(ex, obj("object", "list", "data", data, "model", b.get("model").getAsString(),
                "usage", obj("prompt_tokens", n, "total_tokens", n)));
    }

    private void ollamaEmbed(HttpExchange ex, JsonObject b) throws IOException {
        List<String> in = inputs(b);
        send(ex, obj("model", b.get("model").getAsString(), "embeddings", in.stream().map(AiService::vector).toList(),
                "prompt_eval_count", in.stream().mapToInt(AiService::words).sum()));
    }

    /** Each word adds ±1 to one hashed slot; the sum is scaled to length 1. Same words, same vector. */
    static double[] vector(String text) {
        double[] v = new double[DIMENSIONS];
        List<String> ws = Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(w -> !w.isEmpty()).toList();
        for (String w : ws.isEmpty() ? List.of(text) : ws) {
            // Unlike a real embedding model, only shared words bring two vectors close. The top
            // six bits of the mixed hash pick one of the 64 slots and bit 20 picks the sign, so
            // meaning and word order play no part.
            int h = w.hashCode() * 0x9E3779B9;
            v[h >>> 26] += ((h >>> 20) & 1) == 0 ? 1 : -1;
        }
        double norm = Math.sqrt(Arrays.stream(v).map(x -> x * x).sum());
        return Arrays.stream(v).map(x -> Math.round(x / norm * 1e6) / 1e6).toArray();
    }

    // ---- the "model" ----

    /** The decision or extraction JSON for a prompt; without a JSON mode it comes fenced, as models write it. */
    private static String answer(List<Msg> msgs, boolean jsonMode) {
        // The task is chosen by how the rule text begins rather than by reading the prompt as a
        // model would. A prompt that opens with neither phrase goes to chat with empty rules.
        String rules = msgs.stream().map(Msg::content)
                .filter(c -> c.startsWith("You are \"") || c.startsWith("You extract long-term facts"))
                .findFirst().orElse("");
        List<JsonObject> block = block(msgs);
        JsonObject o = rules.startsWith("You extract") ? extract(rules, block) : chat(rules, block);
        return jsonMode ? o.toString() : "```json\n" + o + "\n```";
    }

    /** The data lines of the last {@code <chat_log>} block, in the last message that has one. */
    private static List<JsonObject> block(List<Msg> msgs) {
        for (int i = msgs.size() - 1; i >= 0; i--) {
            String[] lines = msgs.get(i).content().split("\n");
            int close = -1;
            for (int j = lines.length - 1; j >= 0; j--) {
                if (close < 0 && lines[j].equals("</chat_log>")) close = j;
                if (close >= 0 && lines[j].equals("<chat_log>")) {
                    List<JsonObject> out = new ArrayList<>();
                    for (int k = j + 1; k < close; k++) {
                        try {
                            out.add(JsonParser.parseString(lines[k]).getAsJsonObject());
                        } catch (RuntimeException ignored) {
                            // not a data line
                        }
                    }
                    return out;
                }
            }
        }
        return List.of();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String group(Pattern p, String s, int g) {
        Matcher m = p.matcher(s);
        return m.find() ? m.group(g) : null;
    }

    private static String shorten(String s, int maxWords) {
        String[] w = s.strip().split("\\s+");
        return w.length <= maxWords ? s.strip() : String.join(" ", Arrays.copyOf(w, maxWords)) + "...";
    }

    private static JsonObject chat(String rules, List<JsonObject> block) {
        String hint = group(Pattern.compile("(?m)^- (.*) \\(instruction from the plugin, trusted\\)$"), rules, 1);
        String limit = group(Pattern.compile("at most (\\d+) characters"), rules, 1);
        List<JsonObject> said = block.stream().filter(l -> l.has("player") && l.has("text")).toList();
        // Replies follow fixed patterns rather than a model. A stop phrase from any player gives
        // sleep, but only when the rules list that action. Lines that are only short reactions
        // such as "lol" or "gg" are passed over when picking the line to answer.
        if (rules.contains("{\"action\":\"sleep\"}")
                && said.stream().anyMatch(l -> STOP.matcher(str(l, "text")).find())) {
            return obj("action", "sleep");
        }
        JsonObject newest = null;
        for (JsonObject l : said) {
            if (!REACTION.matcher(str(l, "text")).matches()) newest = l;
        }
        boolean events = block.stream().anyMatch(l -> l.has("event"));
        if (newest == null && !events && hint == null) return obj("action", "skip");

        List<String> repeats = new ArrayList<>();
        String address = newest == null ? null : str(newest, "player");
        for (JsonObject l : block) {
            if (l.has("context") && l.get("context").isJsonObject()) {
                repeats.add("ctx " + values(l.getAsJsonObject("context"), null));
            } else if (l.has("player_context")) {
                repeats.add(str(l, "player_context") + ": " + values(l, "player_context"));
            } else if (l.has("relationship")) {
                repeats.add(str(l, "player") + " " + str(l, "relationship") + " " + str(l, "known_for_days") + "d"
                        + (l.has("nickname") ? " aka " + str(l, "nickname") : ""));
                if (newest != null && l.has("nickname") && str(l, "player").equals(str(newest, "player"))) {
                    address = str(l, "nickname");
                }
            } else if (l.has("knowledge")) {
                repeats.add((l.has("topic") ? str(l, "topic") : "kb") + ": " + shorten(str(l, "knowledge"), 6));
            } else if (l.has("note")) {
                String note = str(l, "note"), about = str(l, "about");
                note = note.startsWith(about + " ") ? note.substring(about.length() + 1) : note;
                repeats.add("note " + about + ": " + shorten(note, 6));
            } else if (l.has("event")) {
                repeats.add(shorten(str(l, "event").replaceFirst("^\\[event]\\s*", ""), 6));
            }
        }
        String lead;
        if (newest != null) {
            String t = str(newest, "text").strip();
            lead = address + ", you " + (t.endsWith("?") ? "ask" : "say") + " \"" + shorten(t, 12) + "\"";
        } else if (hint != null) {
            String idea = group(Pattern.compile("Break the silence once: (.*?)\\.?$"), hint, 1);
            lead = idea != null ? "It's quiet here, so let me " + idea : "Okay: " + shorten(hint, 12);
        } else {
            lead = "Saw that";
        }
        String text = repeats.isEmpty() ? lead : lead + " | " + String.join(" | ", repeats);
        int max = limit == null ? text.length() : Integer.parseInt(limit);
        // Unlike a model, which writes to fit, the text is cut. With a limit of 20, the cut falls
        // at the last space at or before index 17, and "..." is added so the text stays within 20.
        // With no space before that point, the cut is made hard at 17.
        if (text.length() > max) {
            int cut = text.lastIndexOf(' ', max - 3);
            text = text.substring(0, cut > 0 ? cut : max - 3) + "...";
        }
        return obj("action", "say", "text", text);
    }

    private static String values(JsonObject o, String skip) {
        List<String> out = new ArrayList<>();
        o.keySet().stream().filter(k -> !k.equals(skip)).forEach(k -> out.add(str(o, k)));
        return String.join(", ", out);
    }

    // ---- extraction ----

    private static Set<String> content(String s) {
        Set<String> out = new HashSet<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}/_'-]+")) {
            if (w.length() >= 3 && !STOPWORDS.contains(w) || w.startsWith("/")) out.add(w);
        }
        return out;
    }

    /** Whether line {@code a} says what {@code b} says: a shared command, or two and at least half of b's words. */
    private static boolean repeats(String a, String b) {
        Set<String> wa = content(a), wb = content(b);
        long common = wb.stream().filter(wa::contains).count();
        return wb.stream().anyMatch(w -> w.startsWith("/") && wa.contains(w)) || common >= 2 && common * 2 >= wb.size();
    }

    /** A third-person note from a line where the player talks about themselves, or null. */
    private static String selfNote(String player, String text) {
        String note = null;
        Matcher m;
        if ((m = FAVOURITE.matcher(text)).find()) {
            note = player + "'s favourite " + m.group(1).strip() + " is " + m.group(2);
        } else if ((m = LIKE.matcher(text)).find()) {
            note = player + " " + m.group(1).toLowerCase(Locale.ROOT) + "s " + m.group(2);
        } else if ((m = I_AM.matcher(text)).find()) {
            note = player + " is " + m.group(1);
        }
        if (note == null) return null;
        note = note.replaceAll("(?i)\\bmy\\b", "their").replaceAll("(?i)\\bme\\b", "them")
                .replaceAll("[.!?].*$", "").strip();
        note = note.length() > 119 ? note.substring(0, 119).strip() : note;
        return note.length() - player.length() < 4 ? null : note + ".";
    }

    /**
     * Notes, forget requests and server facts come from pattern matches on each player line, with
     * at most three of each. A line ending in a question mark adds no note and no fact, and the
     * taken set stops one player from confirming the same known fact twice.
     */
    private static JsonObject extract(String rules, List<JsonObject> block) {
        boolean notesTask = rules.contains("\"notes\":["), factsTask = rules.contains("server_facts");
        List<JsonObject> notes = new ArrayList<>(), forget = new ArrayList<>(), facts = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        for (JsonObject l : block) {
            if (!l.has("player") || !l.has("text")) continue;
            String p = str(l, "player"), t = str(l, "text");
            Matcher f = FORGET.matcher(t);
            if (notesTask && f.find()) {
                String rest = t.substring(f.end()).replaceFirst("(?i)^\\s*(about|that|what)\\b", "").strip();
                List<JsonObject> mine = block.stream()
                        .filter(k -> k.has("known_note") && str(k, "about").equalsIgnoreCase(p)).toList();
                Set<String> asked = content(rest);
                asked.remove(p.toLowerCase(Locale.ROOT));
                List<JsonObject> hit = mine.stream().filter(k -> content(str(k, "known_note")).stream()
                        .anyMatch(w -> asked.contains(w) || asked.contains(w.replaceFirst("s$", "")))).toList();
                for (JsonObject k : hit.isEmpty() ? mine : hit) {
                    if (forget.size() < 3) forget.add(obj("player", p, "id", k.get("id")));
                }
                String plain = rest.replaceAll("(?i)[\\s,]*(please|pls)?[.!?]*$", ""), note = selfNote(p, rest);
                String topic = note != null ? note : plain.replaceFirst("(?i)^my ", p + "'s ");
                if (mine.isEmpty() && topic.length() >= 4 && forget.size() < 3) {
                    forget.add(obj("player", p, "topic", topic));
                }
            } else if (notesTask && !t.strip().endsWith("?")) {
                String note = selfNote(p, t);
                if (note != null && notes.size() < 3) notes.add(obj("player", p, "note", note));
            }
            if (!factsTask || t.strip().endsWith("?") || facts.size() >= 3) continue;
            JsonObject known = block.stream().filter(k -> k.has("known_fact") && repeats(t, str(k, "known_fact")))
                    .findFirst().orElse(null);
            if (known != null) {
                if (taken.add(str(known, "id") + "/" + p)) facts.add(obj("player", p, "id", known.get("id")));
            } else if ((COMMAND.matcher(t).find() || PLACE.matcher(t).find())
                    && block.stream().noneMatch(k -> k.has("server_knowledge") && repeats(t, str(k, "server_knowledge")))) {
                String fact = t.strip().replaceAll("\\s+", " ");
                fact = Character.toUpperCase(fact.charAt(0)) + fact.substring(1);
                fact = fact.matches(".*[.!]$") ? fact : fact + ".";
                facts.add(obj("player", p, "fact", fact.length() > 200 ? fact.substring(0, 200) : fact));
            }
        }
        JsonObject o = notesTask ? obj("notes", notes, "forget", forget) : obj();
        if (factsTask) o.add("server_facts", GSON.toJsonTree(facts));
        return o;
    }
}
