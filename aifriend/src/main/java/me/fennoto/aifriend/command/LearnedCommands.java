/*
 * Builds the Brigadier tree for reviewing learned facts and carries each subcommand through to
 * chat or GUI output. Every executor goes through run, which stops with result 0 when the plugin
 * context is missing or learning is off. Each handler then fetches the live ServerKnowledge
 * through learnerOrExplain. Changes (apply and edit) run on the async pool and refresh the
 * knowledge only after a fact actually changed. Rendered lines then go to deliver, which sends
 * them on the player's entity scheduler or the global one.
 */
package me.fennoto.aifriend.command;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static io.papermc.paper.command.brigadier.Commands.argument;
import static io.papermc.paper.command.brigadier.Commands.literal;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import me.fennoto.aifriend.AIFriend;
import me.fennoto.aifriend.Context;
import me.fennoto.aifriend.config.Messages;
import me.fennoto.aifriend.gui.LearnedGui;
import me.fennoto.aifriend.knowledge.LearnedFacts;
import me.fennoto.aifriend.knowledge.LearnedFacts.Action;
import me.fennoto.aifriend.knowledge.LearnedFacts.Fact;
import me.fennoto.aifriend.knowledge.LearnedFacts.Status;
import me.fennoto.aifriend.knowledge.ServerKnowledge;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * The {@code /aifriend learned} tree. The facts themselves live in
 * {@link me.fennoto.aifriend.knowledge.LearnedFacts}; this class routes a
 * command onto them and renders the outcome.
 */
public final class LearnedCommands {
  /** Most facts one {@code list} prints in chat. */
  static final int MAX_LISTED = 15;

  private final AIFriend plugin;

  public LearnedCommands(AIFriend plugin) {
    this.plugin = plugin;
  }

  /**
   * A bare "list" shows pending facts, and each Status adds a child such as "list approved". Every
   * Action adds an "<action> <id>" subcommand, so a new enum constant gets its command with no
   * change here.
   */
  public LiteralArgumentBuilder<CommandSourceStack> node() {
    LiteralArgumentBuilder<CommandSourceStack> list = literal("list").executes(c -> run(c,
        ctx -> list(ctx, c.getSource().getSender(), Status.PENDING)));
    for (Status s : Status.values()) {
      list.then(literal(statusName(s)).executes(c -> run(c,
          ctx -> list(ctx, c.getSource().getSender(), s))));
    }
    // The permission check on the root covers every child node, including the commands the chat
    // buttons run.
    LiteralArgumentBuilder<CommandSourceStack> root = literal("learned")
        .requires(src -> src.getSender().hasPermission("aifriend.teach"))
        .executes(c -> run(c, ctx -> {
          CommandSender sender = c.getSource().getSender();
          // Players get the GUI on the pending tab, and any other sender gets the chat list of
          // pending facts.
          if (sender instanceof Player p) {
            open(ctx, p, Status.PENDING);
          } else {
            list(ctx, c.getSource().getSender(), Status.PENDING);
          }
        }))
        .then(list)
        .then(literal("edit")
            .then(argument("id", integer(1))
                .then(argument("text", greedyString())
                    .executes(c -> run(c, ctx -> edit(ctx, c.getSource().getSender(),
                        getInteger(c, "id"), getString(c, "text")))))));

    // Action.REJECT, for example, becomes "reject <id>", the same text that buttons puts into each
    // click command; integer(1) makes the parser reject ids below 1.
    for (Action a : Action.values()) {
      root.then(literal(a.name().toLowerCase(Locale.ROOT))
          .then(argument("id", integer(1)).executes(c -> run(c, ctx -> {
            CommandSender sender = c.getSource().getSender();
            apply(ctx, sender, getInteger(c, "id"), a,
                f -> deliver(ctx, sender, done(ctx, a, f)));
          }))));
    }
    return root;
  }

  /**
   * Returns the Brigadier result: 1 once the action has run on the command thread, or 0 after the
   * sender was told why nothing happened.
   */
  private int run(CommandContext<CommandSourceStack> c, Consumer<Context> action) {
    Context ctx = plugin.context();
    if (ctx == null) {
      c.getSource().getSender().sendMessage(plugin.messages().get("error.not-ready"));
      return 0;
    }
    if (learnerOrExplain(ctx, c.getSource().getSender()) == null) {
      return 0;
    }
    action.accept(ctx);
    return 1;
  }

  /**
   * The live {@link ServerKnowledge} with learning on, or null after telling
   * the sender it is off.
   */
  static @Nullable ServerKnowledge learnerOrExplain(Context ctx, CommandSender sender) {
    ServerKnowledge k = ctx.bot.knowledge();
    // A missing knowledge component and a disabled learning switch both yield the same
    // "learned.disabled" message and a null result.
    if (k == null || !ctx.settings().features().knowledge().learningOn()) {
      sender.sendMessage(ctx.messages().get("learned.disabled"));
      return null;
    }
    return k;
  }

  public static String statusName(Status s) {
    return s.name().toLowerCase(Locale.ROOT);
  }

  /** Opens the learned-facts GUI for the player on their own scheduler. */
  public static void open(Context ctx, Player p, Status status) {
    ServerKnowledge k = learnerOrExplain(ctx, p);
    if (k == null) {
      return;
    }
    // The GUI is built and opened on the player's own scheduler, starting at page 0 of the
    // requested status tab.
    ctx.scheduler.runForEntity(p, () -> new LearnedGui(ctx, k.learned(), status, 0).open(p), null);
  }

  /**
   * Decides one fact's fate on the async pool and hands the result to the
   * callback, which gets null when there is no such fact.
   */
  public static void apply(Context ctx, CommandSender admin, int id, Action action, Consumer<@Nullable Fact> then) {
    ServerKnowledge k = learnerOrExplain(ctx, admin);
    if (k == null) {
      return;
    }
    // Any sender that is not a player is recorded as "console"; the name is passed to decide as
    // the one who made the decision.
    String by = admin instanceof Player p ? p.getName() : "console";
    ctx.scheduler.runAsync(() -> {
      Fact f = k.learned().decide(id, action, by);
      // decide returns null when no fact has this id. The refresh and the log line are then
      // skipped, but the callback still runs with null.
      if (f != null) {
        k.refreshLearned();
        // The past tense comes from the regex: "approve" loses its final e and becomes "approved",
        // while "reject" has none and becomes "rejected".
        ctx.log.info("Knowledge learning: " + by + " " + action.name().toLowerCase(Locale.ROOT).replaceFirst("e?$", "ed") + " #" + id
            + ": " + f.text());
      }
      // The callback runs on the async thread, so callers must not touch the sender directly; the
      // command path hands the result to deliver.
      then.accept(f);
    });
  }

  /**
   * The message key follows the action name, so APPROVE reads "learned.done.approve", filled with
   * the fact's id and text.
   */
  private static List<Component> done(Context ctx, Action a, @Nullable Fact f) {
    Messages m = ctx.messages();
    if (f == null) {
      return List.of(m.get("learned.missing"));
    }
    return List.of(m.get("learned." + "done." + a.name().toLowerCase(Locale.ROOT),
        Messages.text("id", Integer.toString(f.id())),
        Messages.text("text", f.text())));
  }

  private void edit(Context ctx, CommandSender sender, int id, String text) {
    ServerKnowledge k = learnerOrExplain(ctx, sender);
    if (k == null) {
      return;
    }
    String by = sender instanceof Player p ? p.getName() : "console";
    ctx.scheduler.runAsync(() -> {
      // This is read before edit, so that a null result can be told apart. If the fact existed,
      // the text was refused and the 8 to 200 bounds are shown; otherwise the fact is missing.
      boolean exists = k.learned().get(id) != null;
      // A null result covers both a missing id and text that was refused, which is why exists was
      // read first.
      Fact f = k.learned().edit(id, text, by);
      if (f != null) {
        k.refreshLearned();
      }
      Messages m = ctx.messages();
      deliver(ctx, sender, List.of(f != null
          ? m.get("learned.done.edit", Messages.text("id", Integer.toString(id)), Messages.text("text", f.text()))
          : exists ? m.get("learned.edit-invalid",
                Messages.text("min", Integer.toString(LearnedFacts.MIN_FACT_LENGTH)),
                Messages.text("max", Integer.toString(LearnedFacts.MAX_FACT_LENGTH)))
              : m.get("learned.missing")));
    });
  }

  /**
   * Reads the fact list on the command thread. With 20 pending facts the header says 20, the first
   * 15 are printed, and "list-more" reports 5. The tab line is appended even when the list is
   * empty.
   */
  private void list(Context ctx, CommandSender sender, Status status) {
    ServerKnowledge k = learnerOrExplain(ctx, sender);
    if (k == null) {
      return;
    }
    Messages m = ctx.messages();
    List<Fact> all = k.learned().list(status);
    List<Component> out = new ArrayList<>();
    Component statusName = m.get("learned.status." + statusName(status));
    if (all.isEmpty()) {
      out.add(m.get("learned.list-empty", Messages.comp("status", statusName)));
    } else {
      out.add(m.get("learned.list-header", Messages.comp("status", statusName),
          Messages.text("count", Integer.toString(all.size()))));
      for (Fact f : all.stream().limit(MAX_LISTED).toList()) {
        out.add(m.get("learned.list-line",
            Messages.text("id", Integer.toString(f.id())),
            Messages.text("text", f.text()),
            Messages.text("mentions", Integer.toString(f.mentions())),
            Messages.text("players", f.players().isEmpty() ? "-" : String.join(", ", f.players())),
            Messages.comp("actions", buttons(m, f))));
      }
      if (all.size() > MAX_LISTED) {
        out.add(m.get("learned.list-more", Messages.text("count", Integer.toString(all.size() - MAX_LISTED))));
      }
    }
    out.add(m.get("learned.list-tabs"));
    deliver(ctx, sender, out);
  }

  /** The buttons a fact still offers — the ones that would change something. */
  private static Component buttons(Messages m, Fact f) {
    // Only the button that would leave the status unchanged is dropped; an approved fact, for
    // example, loses its approve button and keeps the others.
    List<Component> out = new ArrayList<>();
    for (Action a : Action.values()) {
      if (a == Action.APPROVE && f.status() == Status.APPROVED
          || a == Action.DISABLE && f.status() == Status.DISABLED
          || a == Action.REJECT && f.status() == Status.REJECTED) {
        continue;
      }
      String key = a.name().toLowerCase(Locale.ROOT);
      out.add(m.get("learned.button." + key)
          .clickEvent(ClickEvent.runCommand("/aifriend learned " + key + " " + f.id()))
          .hoverEvent(HoverEvent.showText(m.get("learned.button-hover." + key))));
    }
    // Buttons are joined with a single space between them, and an empty list gives an empty
    // component.
    return Component.join(JoinConfiguration.separator(Component.space()), out);
  }

  /** Sends on the player's own scheduler, or the global one for the console. */
  static void deliver(Context ctx, CommandSender sender, List<Component> lines) {
    // All lines go out inside one task, so they keep their order even when called from the async
    // pool.
    Runnable send = () -> lines.forEach(sender::sendMessage);
    if (sender instanceof Player p) {
      ctx.scheduler.runForEntity(p, send, null);
    } else {
      ctx.scheduler.runGlobal(send);
    }
  }
}
