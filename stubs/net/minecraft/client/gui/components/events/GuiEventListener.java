// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.gui.components.events;

/** Something on a screen that can take the focus. */
public interface GuiEventListener {
    void setFocused(boolean focused);

    boolean isFocused();
}
