// Stand-in for Brigadier (stubs/paper): only what the plugin and the stand-in server use.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

/** A line the command tree cannot take; the message says why and where. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, StringReader reader) {
        this(message, reader.getString(), reader.getCursor());
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
