// Stand-in for PlaceholderAPI (stubs/paper): only what the plugin and the stand-in server use.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;
import org.jspecify.annotations.Nullable;

import standin.paper.Placeholders;

/** Answers %identifier_params% placeholders once registered. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** The value, or null for a placeholder this expansion does not know (it then stays as it was). */
    public @Nullable String onRequest(@Nullable OfflinePlayer player, String params) {
        return null;
    }

    /** False when an expansion with the same identifier is already registered. */
    public boolean register() {
        return Placeholders.register(this);
    }
}
