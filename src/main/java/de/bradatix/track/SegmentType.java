package de.bradatix.track;

/** Kind of a segment, with its default speed and display color (RGB). */
public enum SegmentType {
    NORMAL(0.0, 0xB0B0B0),
    CHAIN_LIFT(4.0, 0x404040),
    LSM_LAUNCH(50.0, 0x3070FF),
    BRAKE(5.0, 0xE0B020),
    STATION(2.0, 0x40C040),
    REVERSER(3.0, 0x9040C0);

    public final double defaultSpeed;
    public final int color;

    SegmentType(double defaultSpeed, int color) {
        this.defaultSpeed = defaultSpeed;
        this.color = color;
    }

    /**
     * Cycles in declaration order; REVERSER wraps to NORMAL, so reordering constants changes the
     * cycle.
     */
    public SegmentType next() {
        SegmentType[] all = values();
        return all[(ordinal() + 1) % all.length];
    }
}
