// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.saveddata;

/**
 * Data kept per level in its {@code DimensionDataStorage} and written through the codec of its
 * {@link SavedDataType} when the level is saved. {@link #setDirty()} marks changes.
 */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
