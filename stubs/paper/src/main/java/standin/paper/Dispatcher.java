// Stand-in for the Paper server (stubs/paper): part of the small server that runs the plugin.
package standin.paper;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

/** The Brigadier dispatcher: the registrar of the COMMANDS event, and the parser that runs and completes command lines. */
final class Dispatcher implements Commands {
    record Source(CommandSender getSender) implements CommandSourceStack {
    }

    private record Parse(CommandNode<CommandSourceStack> node, Map<String, Object> args, CommandSyntaxException error) {
    }

    private final Map<String, LiteralCommandNode<CommandSourceStack>> roots = new LinkedHashMap<>();

    /**
     * Unlike Paper, the description is ignored and no plugin-namespaced label is added; a label
     * already taken keeps its first node and is left out of the returned set, so a second command
     * of the same name gets an empty set.
     */
    @Override
    public synchronized Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases) {
        Set<String> labels = new LinkedHashSet<>();
        for (String label : concat(node.getLiteral(), aliases)) {
            String key = label.toLowerCase(Locale.ROOT);
            if (!key.isEmpty() && roots.putIfAbsent(key, node) == null) labels.add(key);
        }
        return labels;
    }

    private static List<String> concat(String first, Collection<String> rest) {
        List<String> all = new java.util.ArrayList<>(List.of(first));
        all.addAll(rest);
        return all;
    }

    synchronized Set<String> labels() {
        return Set.copyOf(roots.keySet());
    }

    /** Runs a command line (without '/'); errors go to the sender as the game shows them. */
    void execute(CommandSender sender, String input) {
        Source source = new Source(sender);
        Parse parse = parse(source, input);
        if (parse.error() != null) {
            fail(sender, parse.error());
            return;
        }
        try {
            parse.node().getCommand().run(new CommandContext<>(source, parse.args()));
        } catch (CommandSyntaxException e) {
            fail(sender, e);
        } catch (RuntimeException e) {
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command", NamedTextColor.RED));
            Logger.getLogger("Server").log(Level.SEVERE, "Command exception: /" + input, e);
        }
    }

    private static void fail(CommandSender sender, CommandSyntaxException e) {
        // Brigadier's context shortens the input to its last ten characters after "..."; here the
        // whole input up to the cursor is shown.
        String before = e.getInput().substring(0, Math.min(e.getCursor(), e.getInput().length()));
        sender.sendMessage(Component.text(e.getMessage() + ": " + before + "<--[HERE]", NamedTextColor.RED));
    }

    private Parse parse(Source source, String input) {
        StringReader reader = new StringReader(input);
        String label = reader.readUnquotedString().toLowerCase(Locale.ROOT);
        LiteralCommandNode<CommandSourceStack> root;
        synchronized (this) {
            root = roots.get(label);
        }
        if (root == null || !root.canUse(source) || reader.canRead() && reader.peek() != ' ') {
            return new Parse(null, null, unknown(input, reader.getCursor()));
        }
        Parse p = reader.canRead() ? children(root, reader, source, new HashMap<>()) : new Parse(root, new HashMap<>(), null);
        if (p.error() == null && p.node().getCommand() == null) return new Parse(null, null, unknown(input, input.length()));
        return p;
    }

    private static CommandSyntaxException unknown(String input, int cursor) {
        return new CommandSyntaxException("Unknown or incomplete command", input, cursor);
    }

    /** The reader is at the space before the next token; literal children that match win over arguments, as in Brigadier. */
    private Parse children(CommandNode<CommandSourceStack> node, StringReader reader, Source source, Map<String, Object> args) {
        reader.skip();
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        reader.setCursor(start);
        List<CommandNode<CommandSourceStack>> relevant = node.getChildren().stream()
                .filter(c -> c instanceof LiteralCommandNode<CommandSourceStack> l && l.getLiteral().equals(word)).toList();
        if (relevant.isEmpty()) relevant = node.getChildren().stream().filter(c -> c instanceof ArgumentCommandNode).toList();
        CommandSyntaxException error = null;
        for (CommandNode<CommandSourceStack> child : relevant) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> mine = new HashMap<>(args);
            try {
                if (child instanceof ArgumentCommandNode<CommandSourceStack, ?> a) {
                    mine.put(a.getName(), a.getType().parse(reader));
                } else {
                    reader.readUnquotedString();
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
                continue;
            }
            if (!reader.canRead()) return new Parse(child, mine, null);
            // Unlike Brigadier, a node's redirect is never followed, so an alias built as a
            // redirect ends as an unknown or incorrect command.
            Parse deeper = children(child, reader, source, mine);
            if (deeper.error() == null) return deeper;
            if (error == null) error = deeper.error();
        }
        return new Parse(null, null, error != null ? error : new CommandSyntaxException("Incorrect argument for command",
                reader.getString(), start + word.length()));
    }

    /** What tab completion offers at the end of the line. */
    List<String> suggest(CommandSender sender, String input) {
        Source source = new Source(sender);
        Set<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        int space = input.indexOf(' ');
        if (space < 0) {
            synchronized (this) {
                roots.forEach((label, node) -> {
                    if (label.startsWith(input.toLowerCase(Locale.ROOT)) && node.canUse(source)) out.add(label);
                });
            }
            return List.copyOf(out);
        }
        LiteralCommandNode<CommandSourceStack> root;
        synchronized (this) {
            root = roots.get(input.substring(0, space).toLowerCase(Locale.ROOT));
        }
        if (root != null && root.canUse(source)) collect(root, input, space + 1, source, new HashMap<>(), out);
        return List.copyOf(out);
    }

    private void collect(CommandNode<CommandSourceStack> node, String input, int start, Source source,
                         Map<String, Object> args, Set<String> out) {
        boolean last = input.indexOf(' ', start) < 0;
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            Map<String, Object> mine = new HashMap<>(args);
            boolean parsed;
            try {
                if (child instanceof ArgumentCommandNode<CommandSourceStack, ?> a) {
                    mine.put(a.getName(), a.getType().parse(reader));
                    parsed = true;
                } else {
                    parsed = reader.readUnquotedString().equals(child.getName());
                }
            } catch (CommandSyntaxException e) {
                parsed = false;
            }
            if (parsed && reader.canRead() && reader.peek() == ' ') {
                collect(child, input, reader.getCursor() + 1, source, mine, out);
            } else if (last || parsed && !reader.canRead()) {
                SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
                if (child instanceof ArgumentCommandNode<CommandSourceStack, ?> a) {
                    // Brigadier falls back to the argument type's own listSuggestions here; this
                    // offers nothing for an argument without custom suggestions.
                    if (a.getCustomSuggestions() == null) continue;
                    try {
                        a.getCustomSuggestions().getSuggestions(new CommandContext<>(source, mine), builder).join()
                                .getList().stream().map(Suggestion::getText).forEach(out::add);
                    } catch (CommandSyntaxException | RuntimeException e) {
                        Logger.getLogger("Server").log(Level.WARNING, "Suggestions failed for /" + input, e);
                    }
                } else if (child.getName().startsWith(builder.getRemainingLowerCase()) && !child.getName().equals(builder.getRemaining())) {
                    out.add(child.getName());
                }
            }
        }
    }
}
