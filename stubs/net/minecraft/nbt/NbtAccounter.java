// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.nbt;

/**
 * Counts the bytes a decoder reads and stops it past a quota. The stand-in's payload codecs
 * ({@code ByteBufCodecs.fromCodec}) account the size of the encoded data they read.
 */
public final class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    /** An accounter without limit. */
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    /**
     * Adds {@code bytes} to the usage.
     *
     * @throws IllegalStateException if the usage would pass the quota
     */
    public void accountBytes(long bytes) {
        if (bytes < 0) throw new IllegalArgumentException("Negative byte count " + bytes);
        if (bytes > quota - usage) {
            throw new IllegalStateException("Data too big: " + (usage + bytes) + " bytes, more than the allowed " + quota);
        }
        usage += bytes;
    }
}
