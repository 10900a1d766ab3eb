// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package com.mojang.blaze3d.platform;

/** Kinds of input a key mapping can be bound to, and key codes. */
public final class InputConstants {
    private InputConstants() {}

    /** The keyboard code of the R key. */
    public static final int KEY_R = 82;

    public enum Type { KEYBOARD, MOUSE }
}
