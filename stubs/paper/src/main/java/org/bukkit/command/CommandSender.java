// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);
}
