// Stand-in of the host API (Mojang brigadier): a command line that does not parse or a command that refuses.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null);
    }

    public CommandSyntaxException(String message, StringReader reader) {
        super(message);
        this.input = reader == null ? null : reader.getString();
        this.cursor = reader == null ? -1 : reader.getCursor();
    }

    public String getInput() { return input; }

    public int getCursor() { return cursor; }
}
