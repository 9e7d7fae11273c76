// Stand-in of the host API (Mojang brigadier): a command line that does not parse or a command that refuses.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        this(message, null);
    }

    public CommandSyntaxException(String message, StringReader reader) {
        super(message);
    }
}
