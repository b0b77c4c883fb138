// Stand-in for Brigadier (stubs/paper): only what the plugin and the stand-in server use.
package com.mojang.brigadier.suggestion;

public record Suggestion(String getText) {
}
