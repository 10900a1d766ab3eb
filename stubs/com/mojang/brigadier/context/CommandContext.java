// Stand-in for Brigadier (not served): only what BradaTix calls, written from its callers.
package com.mojang.brigadier.context;

/** What a running command sees: who ran it and the typed line (without the leading '/'). */
public class CommandContext<S> {

    private final S source;
    private final String input;

    public CommandContext(S source, String input) {
        this.source = source;
        this.input = input;
    }

    public S getSource() {
        return source;
    }
}
