// Stand-in for Brigadier's builders and command tree: here a builder is itself a node of the tree.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Node<S> {

    /** What a node runs when the line ends on it. */
    public interface Command<S> {
        int run(CommandContext<S> context);
    }

    final String name;
    private Command<S> command;
    private final List<Node<S>> children = new ArrayList<>();

    Node(String name) {
        this.name = name;
    }

    /** Literals are kept before arguments; a literal named like one already here adds to that one. */
    public Node<S> then(Node<S> child) {
        boolean literal = child instanceof LiteralArgumentBuilder;
        for (Node<S> old : children) {
            if (literal && old instanceof LiteralArgumentBuilder && old.name.equals(child.name)) {
                if (child.command != null) old.command = child.command;
                child.children.forEach(old::then);
                return this;
            }
        }
        children.add(literal ? 0 : children.size(), child);
        return this;
    }

    public Node<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /** How many characters at the start of text this node takes (keeping an argument's value), or -1. */
    abstract int take(String text, Map<String, Object> values) throws CommandSyntaxException;

    /** Walks the rest of the line down the children, one part at a time, and runs the node it ends on. */
    public int follow(String line, S source, Map<String, Object> values) throws CommandSyntaxException {
        String rest = line.stripLeading();
        if (rest.isEmpty()) {
            if (command == null) throw new CommandSyntaxException("Incomplete command");
            return command.run(new CommandContext<>(source, values));
        }
        for (Node<S> child : children) {
            int used = child.take(rest, values);
            if (used < 0) continue;
            if (used < rest.length() && rest.charAt(used) != ' ') throw new CommandSyntaxException("Bad argument: " + rest);
            return child.follow(rest.substring(used), source, values);
        }
        throw new CommandSyntaxException("Unknown command: " + rest);
    }
}
