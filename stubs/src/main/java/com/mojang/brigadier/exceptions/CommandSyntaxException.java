// Stand-in for Brigadier 1.1's CommandSyntaxException: a command or argument that cannot be parsed.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
