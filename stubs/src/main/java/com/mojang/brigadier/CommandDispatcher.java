// Stand-in of the host API (Mojang brigadier): the command tree and the parse-and-run of a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    public CommandNode<S> getRoot() { return root; }

    /**
     * Walks the tree word by word (single spaces between words): at each node the literal
     * children are tried before the argument children, skipping nodes the source may not use.
     * The node reached at the end of the line must carry a command, which is then run.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace", reader);
                reader.skip();
            }
            CommandNode<S> next = null;
            CommandSyntaxException argumentError = null;
            for (boolean literals : new boolean[] { true, false }) {
                for (CommandNode<S> child : node.getChildren()) {
                    if (next != null || child.isLiteral() != literals) continue;
                    try {
                        Object value = child.parse(reader);
                        if (value == null) continue;
                        if (!literals) arguments.put(child.getName(), value);
                        next = child;
                    } catch (CommandSyntaxException e) {
                        argumentError = e;
                    }
                }
            }
            if (next == null) {
                if (argumentError != null) throw argumentError;
                throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", reader);
            }
            node = next;
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", reader);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
