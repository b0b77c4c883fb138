// Stand-in for the Paper server (stubs/paper): part of the small server that runs the plugin.
package standin.paper;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.jspecify.annotations.Nullable;

/** Every line the server shows: kept for tests, and echoed (to stdout for the console). */
final class Output {
    private static volatile @Nullable Output current;

    private final List<String> lines = new ArrayList<>();
    private final @Nullable PrintStream echo;
    private int cursor;

    Output(@Nullable PrintStream echo) {
        this.echo = echo;
    }

    static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    /** Each line of a message, with its receiver in front: "[Alex] text". */
    void message(String receiver, Component text) {
        for (String line : plain(text).split("\n", -1)) add("[" + receiver + "] " + line);
    }

    synchronized void add(String line) {
        lines.add(line);
        if (echo != null) echo.println(line);
        notifyAll();
    }

    synchronized int size() {
        return lines.size();
    }

    synchronized List<String> from(int index) {
        return List.copyOf(lines.subList(index, lines.size()));
    }

    synchronized void mark(int index) {
        cursor = index;
    }

    /** Waits for a line after the cursor that the pattern finds, and moves the cursor past it. */
    synchronized String await(Pattern pattern, Duration timeout) throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        while (true) {
            for (; cursor < lines.size(); cursor++) {
                if (pattern.matcher(lines.get(cursor)).find()) return lines.get(cursor++);
            }
            long left = end - System.nanoTime();
            if (left <= 0) throw new AssertionError("No line matching /" + pattern + "/ within " + timeout);
            wait(Math.max(1, left / 1_000_000));
        }
    }

    /** Sends java.util.logging (the plugin's logger, and SLF4J through slf4j-jdk14) to this output. */
    void install() {
        current = this;
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler h : root.getHandlers()) {
            if (!(h instanceof LogLines)) root.removeHandler(h);
        }
        if (root.getHandlers().length == 0) root.addHandler(new LogLines());
    }

    void uninstall() {
        if (current == this) current = null;
    }

    /** "[INFO] [ai-friend] text", with the exception's first lines under it. */
    private static final class LogLines extends Handler {
        private final Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) {
                return formatMessage(record);
            }
        };

        @Override
        public void publish(LogRecord record) {
            Output out = current;
            if (out == null || !isLoggable(record)) return;
            Level level = record.getLevel();
            String tag = level.intValue() >= Level.SEVERE.intValue() ? "ERROR"
                    : level.intValue() >= Level.WARNING.intValue() ? "WARN" : level.getName();
            String name = record.getLoggerName() == null ? "" : record.getLoggerName();
            name = name.substring(name.lastIndexOf('.') + 1);
            String prefix = "[" + tag + "] " + (name.isEmpty() || name.equals("Server") ? "" : "[" + name + "] ");
            for (String line : String.valueOf(formatter.format(record)).split("\n", -1)) out.add(prefix + line);
            Throwable t = record.getThrown();
            for (int depth = 0; t != null && depth < 3; t = t.getCause(), depth++) {
                out.add(prefix + (depth == 0 ? "" : "Caused by: ") + t);
                StackTraceElement[] trace = t.getStackTrace();
                for (int i = 0; i < Math.min(4, trace.length); i++) out.add(prefix + "    at " + trace[i]);
            }
        }

        @Override public void flush() { }
        @Override public void close() { }
    }
}
