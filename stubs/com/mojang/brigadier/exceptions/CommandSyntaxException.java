// Stand-in for Brigadier (not served): only what BradaTix calls, written from its callers.
package com.mojang.brigadier.exceptions;

/**
 * A command line that could not be parsed or a command that refused to run. Carries the
 * message and, when known, the input and the cursor where the problem was found.
 */
public class CommandSyntaxException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(input == null ? message : message + " at position " + cursor + ": " + input);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() {
        return rawMessage;
    }

    /** The input up to the cursor followed by a marker, or null when the input is unknown. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        return input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
