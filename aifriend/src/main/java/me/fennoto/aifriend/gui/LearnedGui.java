/*
 * Builds a six-row chest screen that lists the learned facts of one status, 45 per page, above a
 * row of controls. The constructor fetches the full list for its status, clamps the requested
 * page, sets the title and renders. The ids array links each fact slot back to its fact id. click
 * either builds a new instance for another page or tab, or passes a fact id and the chosen action
 * to LearnedCommands.apply. That call's callback rebuilds the same page from a fresh fetch, but
 * only while this screen is still open.
 */
package me.fennoto.aifriend.gui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.fennoto.aifriend.Context;
import me.fennoto.aifriend.command.LearnedCommands;
import me.fennoto.aifriend.config.Messages;
import me.fennoto.aifriend.knowledge.LearnedFacts;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * Fact moderation screen. One inventory page of facts of the selected status;
 * tabs in the bottom row switch to other statuses. Every mutation goes through
 * {@link LearnedCommands#apply}. The GUI keeps no fact state - it re-renders
 * from a fresh fetch after every click.
 */
public final class LearnedGui implements InventoryHolder {

    /**
     * Slots 0-44 (five rows of nine) hold facts. The bottom row 45-53 holds the controls: previous
     * at 45, the five tabs at 46-50, help at 52 and next at 53, leaving slot 51 as plain filler.
     */
    static final int SIZE = 54;
    static final int PER_PAGE = 45;
    static final int PREV = 45;
    static final int NEXT = 53;
    static final int HELP = 52;
    static final int FIRST_TAB = 46;

    /** Tab order of the bottom row. */
    static final List<LearnedFacts.Status> TABS = List.of(
            LearnedFacts.Status.PENDING, LearnedFacts.Status.APPROVED,
            LearnedFacts.Status.DISABLED, LearnedFacts.Status.REJECTED,
            LearnedFacts.Status.CANDIDATE);

    /**
     * Maximum characters per lore line produced by wrap.
     */
    private static final int WRAP = 40;
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Has an entry for every status in TABS, so the tab loop never looks up a missing icon.
     */
    private static final Map<LearnedFacts.Status, Material> ICON = Map.of(
            LearnedFacts.Status.PENDING, Material.YELLOW_DYE,
            LearnedFacts.Status.APPROVED, Material.LIME_DYE,
            LearnedFacts.Status.DISABLED, Material.GRAY_DYE,
            LearnedFacts.Status.REJECTED, Material.RED_DYE,
            LearnedFacts.Status.CANDIDATE, Material.LIGHT_GRAY_DYE);

    private final Context ctx;
    private final LearnedFacts facts;
    private final LearnedFacts.Status status;
    private final int page;
    private final Inventory inventory;
    // fact ids of the page, slot for slot; -1 marks a slot without a fact
    private final int[] ids = new int[PER_PAGE];

    public LearnedGui(Context ctx, LearnedFacts facts, LearnedFacts.Status status, int page) {
        this.ctx = ctx;
        this.facts = facts;
        this.status = status;
        List<LearnedFacts.Fact> all = facts.list(status);
        // Ceiling division with a floor of one page, so an empty list still gets a page. For
        // example, 45 facts give (45+44)/45 = 1 page and 46 facts give 2.
        int pages = Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE);
        // Keeps the page valid when the list has shrunk since the last click or an arrow asked for
        // -1. For example, page 3 with 2 pages becomes 1.
        this.page = Math.clamp(page, 0, pages - 1);
        Messages m = ctx.messages();
        this.inventory = Bukkit.createInventory(this, SIZE, m.get("learned.gui.title",
                Messages.comp("status", m.get("learned.status." + LearnedCommands.statusName(status))),
                Messages.text("page", Integer.toString(this.page + 1)),
                Messages.text("pages", Integer.toString(pages))));
        // Renders from the same list used for the page count, so the title and the contents agree.
        render(all, pages);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Shows this page to the player. */
    public void open(Player p) {
        p.openInventory(inventory);
    }

    private void render(List<LearnedFacts.Fact> all, int pages) {
        Messages m = ctx.messages();
        // Slots left at -1 are treated by click as having no fact, so stale ids from a fuller page
        // cannot be acted on.
        Arrays.fill(ids, -1);
        // Both bounds are capped at the list size. After the clamp, the start index never exceeds
        // the list size.
        List<LearnedFacts.Fact> shown = all.subList(Math.min(all.size(), page * PER_PAGE),
                Math.min(all.size(), (page + 1) * PER_PAGE));
        for (int i = 0; i < shown.size(); i++) {
            ids[i] = shown.get(i).id();
            inventory.setItem(i, factItem(m, shown.get(i)));
        }
        if (shown.isEmpty()) {
            // Slot 22 is the middle of the fact area. Its id stays -1, so clicking the barrier
            // does nothing.
            inventory.setItem(PER_PAGE / 2, item(Material.BARRIER, m.get("learned.gui.empty"), List.of()));
        }

        // Bottom row: grey glass filler, then the pager arrows (only where they
        // lead somewhere), the status tabs and the help book.
        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, Component.space(), List.of());
        // Fills the whole bottom row first; the arrows, tabs and help book then overwrite their
        // own slots.
        for (int s = PER_PAGE; s < SIZE; s++) inventory.setItem(s, filler);
        // Arrows appear only where they lead somewhere, so slots 45 and 53 stay filler on the
        // first and last page.
        if (page > 0) inventory.setItem(PREV, item(Material.ARROW, m.get("learned.gui.prev"), List.of()));
        if (page < pages - 1) inventory.setItem(NEXT, item(Material.ARROW, m.get("learned.gui.next"), List.of()));
        // Fetched separately from the list; a status missing from the map shows a count of 0.
        Map<LearnedFacts.Status, Integer> counts = facts.counts();
        for (int t = 0; t < TABS.size(); t++) {
            LearnedFacts.Status s = TABS.get(t);
            ItemStack tab = item(ICON.get(s), m.get("learned.gui.tab",
                    Messages.comp("status", m.get("learned.status." + LearnedCommands.statusName(s))),
                    Messages.text("count", Integer.toString(counts.getOrDefault(s, 0)))),
                    m.list("learned.gui.tab-lore." + LearnedCommands.statusName(s)));
            // The glint marks the tab for the status currently shown.
            if (s == status) tab.editMeta(meta -> meta.setEnchantmentGlintOverride(true));
            inventory.setItem(FIRST_TAB + t, tab);
        }
        inventory.setItem(HELP, item(Material.BOOK, m.get("learned.gui.help-name"), m.list("learned.gui.help")));
    }

    private ItemStack factItem(Messages m, LearnedFacts.Fact f) {
        List<Component> lore = new ArrayList<>();
        for (String line : wrap(f.text())) {
            lore.add(m.get("learned.gui.text-line", Messages.text("text", line)));
        }
        lore.add(Component.empty());
        lore.add(m.get("learned.gui.mentions",
                Messages.text("mentions", Integer.toString(f.mentions())),
                Messages.text("players", f.players().isEmpty() ? "-" : String.join(", ", f.players()))));
        lore.add(m.get("learned.gui.seen",
                Messages.text("first", date(f.firstSeen())),
                Messages.text("last", date(f.lastSeen()))));
        // The decision line is added only when decidedBy is non-empty.
        if (!f.decidedBy().isEmpty()) {
            lore.add(m.get("learned.gui.decided",
                    Messages.text("by", f.decidedBy()), Messages.text("at", date(f.decidedAt()))));
        }
        lore.add(Component.empty());
        // click hints; status changes are offered only when they would change something
        if (f.status() != LearnedFacts.Status.APPROVED) lore.add(m.get("learned.gui.hint-approve"));
        if (f.status() != LearnedFacts.Status.REJECTED) lore.add(m.get("learned.gui.hint-reject"));
        if (f.status() != LearnedFacts.Status.DISABLED) lore.add(m.get("learned.gui.hint-disable"));
        lore.add(m.get("learned.gui.hint-delete"));
        lore.add(m.get("learned.gui.hint-edit", Messages.text("id", Integer.toString(f.id()))));
        return item(ICON.get(f.status()), m.get("learned.gui.fact-name",
                Messages.text("id", Integer.toString(f.id()))), lore);
    }

    /** A click carries everything: slot, left/right, shift. Decor takes no clicks. */
    void click(Player p, int slot, ClickType type) {
        // Permission is rechecked on every click, so a player who loses it while the screen is
        // open is shut out.
        if (!p.hasPermission("aifriend.teach")) {
            p.closeInventory();
            return;
        }
        if (slot == PREV) {
            reopen(p, status, page - 1);
        } else if (slot == NEXT) {
            reopen(p, status, page + 1);
        } else if (slot >= FIRST_TAB && slot < FIRST_TAB + TABS.size()) {
            reopen(p, TABS.get(slot - FIRST_TAB), 0);
        } else if (slot < 0 || slot >= PER_PAGE || ids[slot] < 0) {
            // help book and empty slots do nothing
        } else {
            LearnedFacts.Action action = action(type);
            // Any click type other than the four mapped ones, such as a middle click or drop, is
            // ignored.
            if (action == null) return;
            // the follow-up runs on the player's entity scheduler
            LearnedCommands.apply(ctx, p, ids[slot], action, f -> ctx.scheduler.runForEntity(p, () -> {
                if (f == null) p.sendMessage(ctx.messages().get("learned.missing"));
                // Rebuilds only if this exact instance is still the open top inventory, so a
                // player who closed it or moved on is not pulled back.
                if (p.getOpenInventory().getTopInventory().getHolder(false) == this) reopen(p, status, page);
            }, null));
        }
    }

    /** Click vocabulary: approve / reject / disable / delete. */
    static LearnedFacts.@Nullable Action action(ClickType type) {
        return switch (type) {
            case LEFT -> LearnedFacts.Action.APPROVE;
            case RIGHT -> LearnedFacts.Action.REJECT;
            case SHIFT_LEFT -> LearnedFacts.Action.DISABLE;
            case SHIFT_RIGHT -> LearnedFacts.Action.DELETE;
            default -> null;
        };
    }

    private void reopen(Player p, LearnedFacts.Status s, int newPage) {
        // Each navigation creates a new instance, which refetches facts and counts; out-of-range
        // pages are clamped there.
        new LearnedGui(ctx, facts, s, newPage).open(p);
    }

    private static ItemStack item(Material material, Component name, List<Component> lore) {
        ItemStack stack = new ItemStack(material);
        stack.editMeta(meta -> {
            meta.displayName(noItalic(name));
            // lore is only set when there is any
            if (!lore.isEmpty()) meta.lore(lore.stream().map(LearnedGui::noItalic).toList());
        });
        return stack;
    }

    /** Vanilla item names render italic by default; ours must not. */
    private static Component noItalic(Component c) {
        // Wrapping the text in an empty parent that turns italic off makes the children inherit
        // non-italic, unless they set italic themselves.
        return Component.empty().decoration(TextDecoration.ITALIC, false).append(c);
    }

    private static String date(long millis) {
        // A timestamp of zero or below counts as never set and shows "-".
        return millis <= 0 ? "-" : DATE.format(Instant.ofEpochMilli(millis));
    }

    /** Word wrap for long fact texts so the lore does not stretch the tooltip. */
    static List<String> wrap(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            while (word.length() > WRAP) {
                if (!line.isEmpty()) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                out.add(word.substring(0, WRAP));
                word = word.substring(WRAP);
            }
            // The +1 counts the joining space. With a 38-character line, a 2-character word would
            // need 41 characters, so the line is flushed first.
            if (!line.isEmpty() && line.length() + 1 + word.length() > WRAP) {
                out.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        // Flushes the last partial line, which the loop never adds itself.
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }
}
