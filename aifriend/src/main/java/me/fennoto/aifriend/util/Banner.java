package me.fennoto.aifriend.util;

import java.util.Map;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * The startup banner: a boxed block of dim chrome around a bold title, rows of
 * dim-gray keys against white values, and a closing "ready" line.
 */
public final class Banner {

    public static final String REPO = "https://code.example/ai-friend";

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Banner() {
    }

    /**
     * Logs the banner followed by the given detail rows.
     *
     * @param log       the plugin's component logger
     * @param version   the plugin version
     * @param minecraft the Minecraft version the server runs
     * @param details   ordered key/value detail rows
     * @param startupMs boot duration in milliseconds
     */
    public static void print(final ComponentLogger log, final String version,
                             final String minecraft, final Map<String, String> details, final long startupMs) {
        // Unparsed placeholders insert values as literal text, so a version or value containing
        // '<' is not read as a MiniMessage tag.
        final TagResolver.Builder r = TagResolver.builder()
            .resolver(Placeholder.unparsed("version", version))
            .resolver(Placeholder.unparsed("mc", minecraft))
            .resolver(Placeholder.unparsed("ms", Long.toString(startupMs)))
            .resolver(Placeholder.unparsed("repo", REPO));
        log.info(MM.deserialize(""));
        log.info(MM.deserialize("<dark_gray>  ┌─ <gold><bold>AI Friend</bold> <gray>v<version> <dark_gray>· <gray>Paper <mc>", r.build()));
        log.info(MM.deserialize("<dark_gray>  │"));
        int i = 0;
        // Rows print in the map's iteration order, so pass an ordered map to control their order.
        for (final Map.Entry<String, String> row : details.entrySet()) {
            // Keys are left-padded to 9 characters so values line up, for example "db" becomes
            // "db" plus seven spaces. Longer keys push their value right.
            r.resolver(Placeholder.unparsed("k" + i, String.format("%-9s", row.getKey())));
            r.resolver(Placeholder.unparsed("v" + i, row.getValue()));
            // Resolvers accumulate on the same builder, so each row needs its own k<i>/v<i> names
            // or it would clash with earlier rows.
            log.info(MM.deserialize("<dark_gray>  │  <gray><k" + i + "> <white><v" + i + ">", r.build()));
            i++;
        }
        log.info(MM.deserialize("<dark_gray>  │"));
        log.info(MM.deserialize("<dark_gray>  └─ <green>Ready in <ms> ms <dark_gray>· <blue><underlined><repo></underlined>", r.build()));
        log.info(MM.deserialize(""));
    }
}
