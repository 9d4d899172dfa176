// Stand-in for Brigadier's ArgumentType: how much of the line an argument takes, and its value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {

    /** Length of the argument at the start of text (which starts with no space): one word unless overridden. */
    default int length(String text) throws CommandSyntaxException {
        int space = text.indexOf(' ');
        return space < 0 ? text.length() : space;
    }

    T value(String text) throws CommandSyntaxException;
}
