// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

public interface OfflinePlayer {
    UUID getUniqueId();

    @Nullable String getName();

    boolean hasPlayedBefore();
}
