// Stand-in for Brigadier's CommandSyntaxException: a typed line was refused; the message says why.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
