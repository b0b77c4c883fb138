// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit;

public enum WeatherType {
    DOWNFALL, CLEAR
}
