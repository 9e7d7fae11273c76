// Stand-in of the host API (Mojang brigadier): one node of the command tree, a literal word or a typed argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandNode<S> {
    private final String name;
    /** Null for a literal (and the root). */
    private final ArgumentType<?> type;
    private final boolean literal;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    public CommandNode(String name, ArgumentType<?> type, boolean literal, Command<S> command) {
        this.name = name;
        this.type = type;
        this.literal = literal;
        this.command = command;
    }

    public String getName() { return name; }

    public Command<S> getCommand() { return command; }

    public boolean isLiteral() { return literal; }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public CommandNode<S> getChild(String name) { return children.get(name); }

    /** Adds a child; a child of the same name is merged into the existing one, as the dispatcher does. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        for (CommandNode<S> child : node.children.values()) existing.addChild(child);
    }

    /**
     * Reads this node's word at the reader's cursor. A literal returns its name when the word
     * matches; an argument returns the parsed value. Returns null (cursor unchanged) on a
     * literal mismatch.
     */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (literal) {
            String word = reader.readUnquotedString();
            if (word.equals(name)) return name;
            reader.setCursor(start);
            return null;
        }
        Object value = type.parse(reader);
        if (reader.canRead() && reader.peek() != ' ') {
            reader.setCursor(start);
            throw new CommandSyntaxException("Expected whitespace to end one argument", reader);
        }
        return value;
    }
}
