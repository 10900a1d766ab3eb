// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client;

/** The keyboard, and the system clipboard it reaches. */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text == null ? "" : text; }
}
