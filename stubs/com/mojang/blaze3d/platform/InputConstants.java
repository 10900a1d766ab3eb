// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package com.mojang.blaze3d.platform;

/** Kinds of input a key mapping can be bound to. */
public final class InputConstants {
    private InputConstants() {}

    public enum Type { KEYBOARD, MOUSE }
}
