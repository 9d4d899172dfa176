// Stand-in for Brigadier's StringArgumentType: one word, a word or "quoted phrase", or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {

    private final char kind;   // 'w' word, 'q' word or quoted phrase, 'r' rest of the line

    private StringArgumentType(char kind) {
        this.kind = kind;
    }

    public static StringArgumentType word() {
        return new StringArgumentType('w');
    }

    public static StringArgumentType string() {
        return new StringArgumentType('q');
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType('r');
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public int length(String text) throws CommandSyntaxException {
        if (kind == 'r') return text.length();
        if (kind == 'w' || text.charAt(0) != '"') return ArgumentType.super.length(text);
        int close = text.indexOf('"', 1);
        if (close < 0) throw new CommandSyntaxException("Bad argument " + text + ": no closing quote");
        return close + 1;
    }

    @Override
    public String value(String text) {
        return kind == 'q' && text.charAt(0) == '"' ? text.substring(1, text.length() - 1) : text;
    }
}
