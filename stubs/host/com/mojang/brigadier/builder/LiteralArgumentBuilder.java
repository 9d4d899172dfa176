// Stand-in for Brigadier's LiteralArgumentBuilder: a fixed word of a command.
package com.mojang.brigadier.builder;

import java.util.Map;

/**
 * Unlike Brigadier's builder, this is itself the command node.
 */
public class LiteralArgumentBuilder<S> extends Node<S> {

    private LiteralArgumentBuilder(String name) {
        super(name);
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    int take(String text, Map<String, Object> values) {
        return text.split(" ", 2)[0].equals(name) ? name.length() : -1;
    }
}
