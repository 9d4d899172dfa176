// Stand-in for Brigadier's RequiredArgumentBuilder: a typed value in a command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

public class RequiredArgumentBuilder<S, T> extends Node<S> {

    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        super(name);
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    int take(String text, Map<String, Object> values) throws CommandSyntaxException {
        int used = type.length(text);
        // A failing value ends the walk here, while Brigadier goes on to try sibling nodes.
        values.put(name, type.value(text.substring(0, used)));
        return used;
    }
}
