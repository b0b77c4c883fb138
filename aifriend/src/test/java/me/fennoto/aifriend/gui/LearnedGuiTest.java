/*
 * Seeds the learned-facts JSON with 47 pending facts before the plugin starts, then checks the
 * inventory screen through the test console. Player Alex opens the screen and pages through it.
 * Clicks approve, reject, disable and delete facts, and a click on a tab switches to that tab.
 * After each action the screen reopens, so its title and slot lines show the new counts. Taking
 * the teach permission away makes the next click close the screen.
 */
package me.fennoto.aifriend.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.fennoto.aifriend.PluginRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LearnedGuiTest {

    /**
     * Each wanted string must equal a whole rendered line, including the inventory prefix. Any
     * change to a slot, material, name or lore text therefore fails the test.
     */
    private static void has(List<String> lines, String... wanted) {
        for (String w : wanted) {
            assertTrue(lines.contains("[inventory] " + w), w + " in " + lines);
        }
    }

    @Test
    void theScreenShowsTabsAndPagesAndClicksDecide(@TempDir Path dir) throws Exception {
        // next-id is one past the last seeded id. Page one holds 45 facts in slots 0 to 44, so 47
        // facts give two pages and the title reads 1/2.
        StringBuilder json = new StringBuilder("{\"next-id\":48,\"facts\":[");
        for (int i = 1; i <= 47; i++) {
            json.append(i > 1 ? "," : "").append("{\"id\":").append(i)
                .append(",\"text\":\"The shop number ").append(i).append(" is at spawn.\",\"status\":\"pending\"}");
        }
        Files.createDirectories(dir.resolve("plugins/ai-friend"));
        Files.writeString(dir.resolve("plugins/ai-friend/knowledge-learned.json"), json + "]}");
        try (PluginRun run = PluginRun.start(dir, "knowledge.learning.enabled", true)) {
            run.await("Ready in \\d+ ms");
            run.run("join Alex op");
            run.run("as Alex /aifriend learned");
            run.await("\\[Alex\\] \\(screen open: Learned facts: pending \\(1/2\\)\\)");
            List<String> inv = run.run("inventory Alex");
            has(inv, "0 YELLOW_DYE \"Fact #1\" | The shop number 1 is at spawn. |  | Mentioned 1x by - | Seen first -, last -"
                    + " |  | Left click: approve | Right click: reject | Shift + left click: disable | Shift + right click: delete"
                    + " | Edit: /aifriend learned edit 1 <text>",
                "53 ARROW \"Next page\"", "46 YELLOW_DYE (glint) \"pending (47)\" | Facts from the chat that wait | for your decision.",
                "47 LIME_DYE \"approved (0)\" | Facts the bot uses.");
            assertTrue(inv.stream().anyMatch(l -> l.startsWith("[inventory] 52 BOOK \"How to use this screen\"")));
            // Slot 53 moves to the next page. On page two slot 45 holds the previous-page arrow
            // instead, and slot 0 holds fact 46.
            run.run("click Alex 53 LEFT");
            run.await("screen open: Learned facts: pending \\(2/2\\)");
            has(run.run("inventory Alex"), "45 ARROW \"Previous page\"");
            run.run("click Alex 0 LEFT");
            run.await("Alex approved #46: The shop number 46");
            run.await("screen open: Learned facts: pending \\(2/2\\)");
            // Approving 46 leaves 46 pending, still two pages. After rejecting fact 1 below, 45
            // remain, which fit on one page, so the title becomes 1/1.
            run.run("click Alex 45 LEFT");
            run.await("screen open: Learned facts: pending \\(1/2\\)");
            run.run("click Alex 0 RIGHT");
            run.await("Alex rejected #1:");
            run.await("screen open: Learned facts: pending \\(1/1\\)");
            // Shift clicks act on whichever fact now sits in slot 0: first #2, then #3. That
            // leaves 43 pending, as the tab labels below confirm.
            run.run("click Alex 0 SHIFT_LEFT");
            run.await("Alex disabled #2:");
            run.await("screen open");
            run.run("click Alex 0 SHIFT_RIGHT");
            run.await("Alex deleted #3:");
            run.await("screen open");
            // Slot 47 is the approved tab, and the glint marks the tab that is currently open.
            run.run("click Alex 47 LEFT");
            run.await("screen open: Learned facts: approved \\(1/1\\)");
            has(run.run("inventory Alex"), "47 LIME_DYE (glint) \"approved (1)\" | Facts the bot uses.",
                "46 YELLOW_DYE \"pending (43)\" | Facts from the chat that wait | for your decision.",
                "48 GRAY_DYE \"disabled (1)\" | Facts switched off for now.",
                "49 RED_DYE \"rejected (1)\" | Wrong facts; never proposed again.");
            // With aifriend.teach gone, the next click closes the screen instead of switching
            // tabs, so no screen is left open.
            run.run("perm Alex aifriend.teach false");
            run.run("click Alex 46 LEFT");
            run.await("\\[Alex\\] \\(screen closed\\)");
            has(run.run("inventory Alex"), "Alex has no screen open");
        }
    }
}
