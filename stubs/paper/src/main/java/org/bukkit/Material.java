// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit;

public enum Material {
    ARROW, BARRIER, BOOK, GRAY_DYE, GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_DYE, LIME_DYE, RED_DYE, YELLOW_DYE
}
