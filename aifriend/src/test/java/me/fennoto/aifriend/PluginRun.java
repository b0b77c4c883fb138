package me.fennoto.aifriend;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.ai.AiService;
import standin.paper.StandInServer;

/**
 * The plugin on the stand-in server, with the AI service stand-in as its provider: tests type
 * console lines and read what they print.
 */
public final class PluginRun implements AutoCloseable {

    public static final Duration WAIT = Duration.ofSeconds(20);

    public final AiService ai;
    public final Path runDir;
    public StandInServer server;

    private PluginRun(AiService ai, Path runDir) {
        this.ai = ai;
        this.runDir = runDir;
    }

    /**
     * Starts with the bundled config.yml pointed at the AI service stand-in (openai) and the given
     * changes: path, value, path, value …
     */
    public static PluginRun start(Path runDir, Object... changes) throws Exception {
        return startServing("3.0.0", runDir, changes);
    }

    /** As {@link #start}, with the update check answering {@code version}. */
    public static PluginRun startServing(String version, Path runDir, Object... changes) throws Exception {
        PluginRun run = new PluginRun(service(version), runDir);
        YamlConfiguration c = bundledConfig();
        c.set("provider.providers.openai.base-url", run.ai.baseUrl() + "/v1");
        c.set("provider.providers.openai.api-key", "test-key");
        c.set("provider.providers.anthropic.base-url", run.ai.baseUrl());
        c.set("provider.providers.anthropic.api-key", "test-key");
        c.set("provider.providers.ollama.base-url", run.ai.baseUrl());
        c.set("update-check", false);
        run.write(c, changes);
        run.server = StandInServer.start(runDir);
        return run;
    }

    /** The config.yml that ships in the plugin jar. */
    public static YamlConfiguration bundledConfig() throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        c.load(new InputStreamReader(PluginRun.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        return c;
    }

    /** A logger that keeps its messages. */
    public static Logger recording(List<String> messages) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { messages.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return log;
    }

    /** Starts on a config.yml with exactly this text. */
    public static PluginRun startWithFile(Path runDir, String configText) throws Exception {
        PluginRun run = new PluginRun(service("3.0.0"), runDir);
        Files.createDirectories(run.dataFolder());
        Files.writeString(run.dataFolder().resolve("config.yml"), configText);
        run.server = StandInServer.start(runDir);
        return run;
    }

    private static AiService service(String version) throws java.io.IOException {
        AiService ai = AiService.start(0, version);
        System.setProperty("aifriend.update-url", ai.baseUrl() + "/update?resource=");
        return ai;
    }

    /** The plugin's data folder. */
    public Path dataFolder() {
        return runDir.resolve("plugins/ai-friend");
    }

    /** Changes config.yml on disk (path, value …); a reload picks it up. */
    public void config(Object... changes) throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        c.load(dataFolder().resolve("config.yml").toFile());
        write(c, changes);
    }

    private void write(YamlConfiguration c, Object... changes) throws Exception {
        for (int i = 0; i < changes.length; i += 2) {
            c.set((String) changes[i], changes[i + 1]);
        }
        Files.createDirectories(dataFolder());
        c.save(dataFolder().resolve("config.yml").toFile());
    }

    /** Types one console line; returns what it printed. */
    public List<String> run(String line) {
        return server.run(line);
    }

    /** Waits for a line the pattern finds, from the last typed line on. */
    public String await(String regex) {
        return server.await(regex, WAIT);
    }

    /** Stops the server and starts it again on the same folder. */
    public void restart() {
        server.stop();
        server = StandInServer.start(runDir);
    }

    @Override
    public void close() {
        server.stop();
        ai.close();
    }
}
