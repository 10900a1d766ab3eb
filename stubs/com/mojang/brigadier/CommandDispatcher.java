// Stand-in for Brigadier (not served): only what BradaTix calls, written from its callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;

/**
 * Holds the registered command trees (literal words only) and runs a typed line against them.
 * Words are separated by single spaces. A word whose requirement the source fails counts as
 * unknown, as if it were not registered. Errors point the cursor at the end of the bad word.
 */
public class CommandDispatcher<S> {

    public static final String UNKNOWN_COMMAND = "Unknown or incomplete command";
    public static final String INCORRECT_ARGUMENT = "Incorrect argument for command";

    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", source -> true, null);

    /** Adds a command tree; registering the same first word again merges into the existing tree. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return root.getChild(command.getLiteral());
    }

    /** The first words of all registered commands. */
    public Collection<LiteralCommandNode<S>> getCommands() {
        return root.getChildren();
    }

    /**
     * Parses {@code input} (no leading '/') word by word, then runs the command of the last word.
     *
     * @return the command's result
     * @throws CommandSyntaxException if a word is unknown or not allowed for the source, the line
     *         ends where no command is attached, or the command itself throws it
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        LiteralCommandNode<S> node = root;
        int cursor = 0;
        while (cursor < input.length()) {
            int end = input.indexOf(' ', cursor);
            if (end < 0) {
                end = input.length();
            }
            LiteralCommandNode<S> child = node.getChild(input.substring(cursor, end));
            if (child == null || !child.canUse(source)) {
                throw new CommandSyntaxException(node == root ? UNKNOWN_COMMAND : INCORRECT_ARGUMENT, input, end);
            }
            node = child;
            cursor = end < input.length() ? end + 1 : end;
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException(UNKNOWN_COMMAND, input, input.length());
        }
        return node.getCommand().run(new CommandContext<>(source, input));
    }
}
