package de.bradatix.train;

/**
 * Seat layout and cosmetics of a car: seat model, four-wide or two-wide, one or two rows (optionally back-to-back),
 * shoulder restraint, accent colour, seat colour and headlight.
 */
public record CarOptions(int seatModel, boolean fourWide, boolean twoRows, boolean shoulder, int accent, int seatColor, boolean headlight, boolean backToBack) {

    /** Standard model, two seats wide, single row, no shoulder restraint, no accent, default seat colour, no light. */
    public static final CarOptions DEFAULT = new CarOptions(0, false, false, false, -1, -1, false);

    /** Options without back-to-back seating. */
    public CarOptions(int seatModel, boolean fourWide, boolean twoRows, boolean shoulder, int accent, int seatColor, boolean headlight) {
        this(seatModel, fourWide, twoRows, shoulder, accent, seatColor, headlight, false);
    }

    /** The available seat models, indexed by {@code seatModel}. */
    public static final String[] SEAT_MODELS = {"standard", "seat_classic", "seat_bench", "seat_bucket", "seat_throne", "seat_hanging"};

    /** Packs the options into an int: bits 0..2 = seat model, bit 3 = four-wide, bit 4 = two rows, bit 5 = shoulder,
     *  bits 6..10 = accent + 1, bits 11..15 = seat colour + 1, bit 16 = headlight, bit 17 = back-to-back. */
    public int pack() {
        // Operator precedence makes this (accent + 1) & 31, so -1 is stored as 0. Example: accent
        // 2 with headlight gives (3 << 6) | (1 << 16) = 65728.
        return (seatModel & 7) | (fourWide ? 8 : 0) | (twoRows ? 16 : 0) | (shoulder ? 32 : 0)
                | ((accent + 1 & 31) << 6) | ((seatColor + 1 & 31) << 11)
                | (headlight ? 1 << 16 : 0) | (backToBack ? 1 << 17 : 0);
    }

    /** Inverse of {@link #pack}. Unknown seat models are clamped to the last one; accent/seat colour above 15
     *  become -1. */
    public static CarOptions unpack(int v) {
        // The 3-bit field can hold 6 or 7, which become the last model.
        int model = Math.min(v & 7, SEAT_MODELS.length - 1);
        // After the -1 the fields range from -1 to 30.
        int accent = (v >> 6 & 31) - 1, seat = (v >> 11 & 31) - 1;
        // Only accent and seat colour values from -1 to 15 survive a pack/unpack round trip.
        return new CarOptions(model, (v & 8) != 0, (v & 16) != 0, (v & 32) != 0,
                accent > 15 ? -1 : accent, seat > 15 ? -1 : seat, (v & (1 << 16)) != 0, (v & (1 << 17)) != 0);
    }

    /** Seats per row for this car type. Wing cars always have two. */
    public int perRow(CarType type) {
        return fourWide && type != CarType.WING ? 4 : 2;
    }

    public int rows(CarType type) {
        // Back-to-back implies two rows, except wing cars, which always have one.
        return twoRows || backToBack ? (type == CarType.WING ? 1 : 2) : 1;
    }

    /** Lateral seat position; column 0 = left. Two-wide rows use the car type's {@code seatSide}. */
    public double lateral(CarType type, int col) {
        int perRow = perRow(type);
        // Example: a sitdown car gives -0.33 and 0.33.
        if (perRow == 2) return col == 0 ? -type.seatSide : type.seatSide;
        // Four seats at 0.42 m pitch: columns 0..3 give -0.63, -0.21, 0.21 and 0.63.
        return (col - 1.5) * 0.42;
    }

    /** Longitudinal row position; 0 for single-row cars. */
    public double longitudinal(CarType type, int row) {
        return rows(type) == 1 ? 0 : (row == 0 ? 0.45 : -0.45);
    }

    /** Longitudinal position of the seat block of a row. Back-to-back rows sit around the car centre. */
    public double seatZ(CarType type, int row) {
        // Back-to-back rows sit at ±0.36; other rows sit at ±0.45 - 0.1, giving 0.35 and -0.55.
        if (backToBack && rows(type) == 2) return row == 0 ? 0.36 : -0.36;
        return longitudinal(type, row) - 0.1;
    }

    public CarOptions withSeatModel(int m) { return new CarOptions(m, fourWide, twoRows, shoulder, accent, seatColor, headlight, backToBack); }
    public CarOptions withFourWide(boolean b) { return new CarOptions(seatModel, b, twoRows, shoulder, accent, seatColor, headlight, backToBack); }
    public CarOptions withTwoRows(boolean b) { return new CarOptions(seatModel, fourWide, b, shoulder, accent, seatColor, headlight, backToBack); }
    public CarOptions withShoulder(boolean b) { return new CarOptions(seatModel, fourWide, twoRows, b, accent, seatColor, headlight, backToBack); }
    public CarOptions withAccent(int c) { return new CarOptions(seatModel, fourWide, twoRows, shoulder, c, seatColor, headlight, backToBack); }
    public CarOptions withSeatColor(int c) { return new CarOptions(seatModel, fourWide, twoRows, shoulder, accent, c, headlight, backToBack); }
    public CarOptions withBackToBack(boolean b) { return new CarOptions(seatModel, fourWide, twoRows, shoulder, accent, seatColor, headlight, b); }

    /** Whether this row faces backward: the rear row of a back-to-back car. */
    public boolean facesBackward(CarType type, int row) {
        return backToBack && rows(type) == 2 && row == 1;
    }
    public CarOptions withHeadlight(boolean b) { return new CarOptions(seatModel, fourWide, twoRows, shoulder, accent, seatColor, b, backToBack); }
}
