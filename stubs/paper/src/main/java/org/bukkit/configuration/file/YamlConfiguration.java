// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** YAML on SnakeYAML, keeping each key's comment lines and inline comment. */
public class YamlConfiguration extends FileConfiguration {
    private final Constructor constructor;
    private final Representer representer;
    private final Yaml yaml;

    public YamlConfiguration() {
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(true);
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumper = new DumperOptions();
        dumper.setProcessComments(true);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        constructor = new Constructor(loader);
        representer = new Representer(dumper);
        representer.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yaml = new Yaml(constructor, representer, dumper, loader);
    }

    /** Loads a file; a missing file gives an empty configuration, a broken one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
            // empty
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node node;
        try {
            node = yaml.compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (node != null && !(node instanceof MappingNode)) throw new InvalidConfigurationException("Top level is not a Map.");
        clear();
        // The comment block at the top of the file stays on the first key here; Bukkit splits a
        // block followed by a blank line off into the header in options.
        if (node != null) fromNodeTree((MappingNode) node, this);
    }

    private void fromNodeTree(MappingNode input, ConfigurationSection section) {
        constructor.flatten(input);
        for (NodeTuple tuple : input.getValue()) {
            Node key = tuple.getKeyNode();
            String name = String.valueOf(constructor.construct(key));
            Node value = tuple.getValueNode();
            while (value instanceof AnchorNode a) value = a.getRealNode();
            // Every nested map becomes a section here, even one with a "==" key; Bukkit
            // deserializes such a map as a ConfigurationSerializable instead.
            if (value instanceof MappingNode m) {
                fromNodeTree(m, section.createSection(name));
            } else {
                section.set(name, constructor.construct(value));
            }
            section.setComments(name, lines(key.getBlockComments()));
            section.setInlineComments(name, lines(value instanceof MappingNode || value instanceof SequenceNode
                    ? key.getInLineComments() : value.getInLineComments()));
        }
    }

    private static List<String> lines(List<CommentLine> comments) {
        List<String> out = new ArrayList<>();
        if (comments != null) {
            for (CommentLine c : comments) {
                if (c.getCommentType() == CommentType.BLANK_LINE) {
                    out.add(null);
                } else {
                    String line = c.getValue();
                    out.add(line.startsWith(" ") ? line.substring(1) : line);
                }
            }
        }
        return out;
    }

    @Override
    public String saveToString() {
        MappingNode node = toNodeTree(this);
        // No header or footer comments are written here, unlike Bukkit, which adds the ones set in
        // options around the root map.
        if (node.getValue().isEmpty()) return "";
        StringWriter writer = new StringWriter();
        yaml.serialize(node, writer);
        return writer.toString();
    }

    private MappingNode toNodeTree(ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            Node key = representer.represent(e.getKey());
            Node value = e.getValue() instanceof ConfigurationSection s ? toNodeTree(s) : representer.represent(e.getValue());
            key.setBlockComments(commentLines(section.getComments(e.getKey()), CommentType.BLOCK));
            List<CommentLine> inline = commentLines(section.getInlineComments(e.getKey()), CommentType.IN_LINE);
            if (value instanceof MappingNode || value instanceof SequenceNode) {
                key.setInLineComments(inline);
            } else {
                value.setInLineComments(inline);
            }
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static List<CommentLine> commentLines(List<String> comments, CommentType type) {
        List<CommentLine> out = new ArrayList<>();
        for (String c : comments) {
            out.add(c == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, c.isEmpty() ? c : " " + c, type));
        }
        return out;
    }

    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }
}
