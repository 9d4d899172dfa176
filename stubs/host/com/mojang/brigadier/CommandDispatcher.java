// Stand-in for Brigadier's CommandDispatcher: holds the registered commands and runs a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.Node;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;

public class CommandDispatcher<S> {

    private final Node<S> root = LiteralArgumentBuilder.literal("");

    public void register(Node<S> command) {
        root.then(command);
    }

    public int execute(String line, S source) throws CommandSyntaxException {
        return root.follow(line, source, new HashMap<>());
    }
}
