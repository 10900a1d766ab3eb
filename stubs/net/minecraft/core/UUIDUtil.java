// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.core;

import java.util.List;
import java.util.UUID;

import com.mojang.serialization.Codec;

/** Codecs for UUIDs. */
public final class UUIDUtil {
    private UUIDUtil() {}

    /**
     * A UUID written as a list of exactly four ints, most significant first
     * ({@code [msb >> 32, msb, lsb >> 32, lsb]}).
     */
    public static final Codec<UUID> CODEC = Codec.INT.listOf(4, 4).xmap(UUIDUtil::fromInts, UUIDUtil::toInts);

    private static UUID fromInts(List<Integer> ints) {
        long most = ((long) ints.get(0) << 32) | (ints.get(1) & 0xFFFFFFFFL);
        long least = ((long) ints.get(2) << 32) | (ints.get(3) & 0xFFFFFFFFL);
        return new UUID(most, least);
    }

    private static List<Integer> toInts(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return List.of((int) (most >> 32), (int) most, (int) (least >> 32), (int) least);
    }
}
