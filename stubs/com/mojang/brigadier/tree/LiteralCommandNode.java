// Stand-in for Brigadier (not served): only what BradaTix calls, written from its callers.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** One word of a command tree: its literal, who may use it, what it runs and the words after it. */
public class LiteralCommandNode<S> {

    private final String literal;
    private Predicate<S> requirement;
    private Command<S> command;
    private final Map<String, LiteralCommandNode<S>> children = new LinkedHashMap<>();

    public LiteralCommandNode(String literal, Predicate<S> requirement, Command<S> command) {
        this.literal = literal;
        this.requirement = requirement;
        this.command = command;
    }

    public String getLiteral() {
        return literal;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** What this node runs when the line ends here, or null if the line is incomplete. */
    public Command<S> getCommand() {
        return command;
    }

    public LiteralCommandNode<S> getChild(String literal) {
        return children.get(literal);
    }

    public Collection<LiteralCommandNode<S>> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    /**
     * Adds a child; a child with the same literal is merged: the newer requirement applies,
     * the newer command replaces the older one when it has one, and the children are merged.
     */
    public void addChild(LiteralCommandNode<S> node) {
        LiteralCommandNode<S> existing = children.get(node.literal);
        if (existing == null) {
            children.put(node.literal, node);
            return;
        }
        existing.requirement = node.requirement;
        if (node.command != null) {
            existing.command = node.command;
        }
        for (LiteralCommandNode<S> grandChild : node.children.values()) {
            existing.addChild(grandChild);
        }
    }
}
