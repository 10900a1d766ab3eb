package de.bradatix.train;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Data model and helpers for platform cargo: which block sits in which cell of a car.
 *
 * <p>Each car has a grid of {@link #W}×{@link #L}×{@link #H} cells with edge {@link #S}: i across the car,
 * k along the car, j upwards (downwards for hanging cars, see {@link #layerBottom}).
 *
 * <p>Wire format: comma separated {@code "key:stateId"} entries; invalid entries are dropped when decoding.
 */
public final class PlatformCargo {

    /** Cells across the car. */
    public static final int W = 3;

    /** Cells along the car. */
    public static final int L = 4;

    /** Layers. */
    public static final int H = 4;

    /** Cell edge in metres. */
    public static final double S = 0.44;

    /** Cells per car (= W*L*H = 48). */
    public static final int CELLS = W * L * H;

    /** Largest number of cars with cargo. */
    public static final int MAX_CARS = 32;

    /** Upper bound (exclusive) of a valid key ({@code car * CELLS + cell}). */
    public static final int MAX_KEY = MAX_CARS * CELLS;

    /** How far the chairs of hanging cars hang below the first layer. */
    public static final double HANG_DROP = 1.85;

    private PlatformCargo() {
    }

    /** Top surface of the platform in local y. */
    public static double platformTop(CarType type) {
        return type.hangsBelow() ? -0.4 : 0.36;
    }

    public static double hangingChairBottom(int j) {
        // Example: layer 0 gives -1.85 and layer 1 gives -2.29.
        return -j * S - HANG_DROP;
    }

    /**
     * Bottom edge of layer {@code j} in local y. Sitting cars stack layers upwards from 0, hanging cars stack them
     * downwards.
     */
    public static double layerBottom(CarType type, int j) {
        // Layer 0 spans 0..0.44 on sitting cars and -0.44..0 on hanging cars.
        return type.hangsBelow() ? -(j + 1) * S : j * S;
    }

    /** Grid coordinates → cell number. */
    public static int index(int i, int j, int k) {
        // Cells range over 0..47. Example: (i=2, j=1, k=3) gives (1*4 + 3)*3 + 2 = 23.
        return (j * L + k) * W + i;
    }

    /** Whether the coordinates lie inside the grid. */
    public static boolean valid(int i, int j, int k) {
        return i >= 0 && i < W && j >= 0 && j < H && k >= 0 && k < L;
    }

    // Key packing: car * CELLS + cell.

    public static int key(int car, int cell) {
        // Example: car 2, cell 23 gives key 119. Valid keys run below MAX_KEY = 1536.
        return car * CELLS + cell;
    }

    public static int car(int key) {
        return key / CELLS;
    }

    public static int cell(int key) {
        return key % CELLS;
    }

    /** Grid coordinates of a cell (inverse of {@link #index}). */
    public static int i(int cell) {
        // The % CELLS lets a full key be passed as well as a cell. Example: i(23)=2, k(23)=3,
        // j(23)=1.
        return (cell % CELLS) % W;
    }

    public static int k(int cell) {
        return ((cell % CELLS) / W) % L;
    }

    public static int j(int cell) {
        return (cell % CELLS) / (W * L);
    }

    /** Encodes a key → state map as "key:id,key:id,…". Air is skipped. */
    public static String encode(Map<Integer, BlockState> cells) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Integer, BlockState> e : cells.entrySet()) {
            // Air is skipped here, matching decode, which drops air.
            if (e.getValue().isAir()) continue;
            if (!b.isEmpty()) b.append(',');
            b.append(e.getKey()).append(':').append(Block.getId(e.getValue()));
        }
        return b.toString();
    }

    /** Inverse of {@link #encode}: malformed entries, keys out of range and air are dropped. */
    public static Map<Integer, BlockState> decode(String s) {
        // A TreeMap makes the decoded map iterate in ascending key order, so re-encoding it gives
        // a sorted string.
        Map<Integer, BlockState> out = new TreeMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String part : s.split(",")) {
            int c = part.indexOf(':');
            // An entry without a colon is skipped.
            if (c < 0) continue;
            try {
                int cell = Integer.parseInt(part.substring(0, c));
                BlockState st = Block.stateById(Integer.parseInt(part.substring(c + 1)));
                // Keys are checked only against MAX_KEY, so a car index up to 31 is accepted.
                if (cell >= 0 && cell < MAX_KEY && !st.isAir()) out.put(cell, st);
            } catch (NumberFormatException ignored) {
                // malformed entry: skipped
            }
        }
        return out;
    }
}
