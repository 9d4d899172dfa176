// Stand-in for Brigadier's CommandSyntaxException; getMessage() is the reason alone.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
