// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.gui;

/** A fixed-width font: 6 GUI pixels per character, 9 per line. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }
}
