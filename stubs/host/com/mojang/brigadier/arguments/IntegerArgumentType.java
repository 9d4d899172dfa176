// Stand-in for Brigadier's IntegerArgumentType: one word that is a whole number within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {

    private final int min;
    private final int max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer value(String text) throws CommandSyntaxException {
        try {
            int n = Integer.parseInt(text);
            if (n >= min && n <= max) return n;
        } catch (NumberFormatException ignored) {
        }
        // One message covers non-numbers and out-of-range values, unlike Brigadier, which reports
        // too low and too high apart.
        throw new CommandSyntaxException("Bad argument " + text + ": need a whole number from " + min + " to " + max);
    }
}
