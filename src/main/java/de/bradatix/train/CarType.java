package de.bradatix.train;

/** How a car sits on the track and where its riders sit. */
public enum CarType {
    SITDOWN("sitdown", 0.55, 0.33, false),
    INVERTED("inverted", -2.1, 0.33, false),
    SUSPENDED("suspended", -2.3, 0.33, true),
    FLYING("flying", -1.5, 0.33, false),
    WING("wing", 0.25, 1.3, false),
    SPINNING("spinning", 0.6, 0.35, true);

    public final String key;
    /** Vertical seat position relative to the track; negative means the car hangs below it. */
    public final double seatOffset;
    /** Lateral seat offset in metres for two-wide rows. */
    public final double seatSide;
    public final boolean animatedBody;

    CarType(String key, double seatOffset, double seatSide, boolean animatedBody) {
        this.key = key;
        this.seatOffset = seatOffset;
        this.seatSide = seatSide;
        this.animatedBody = animatedBody;
    }

    /**
     * True for INVERTED, SUSPENDED and FLYING.
     */
    public boolean hangsBelow() { return seatOffset < 0; }

    public static CarType byId(int id) {
        // The id is the ordinal, so reordering changes stored types. Out of range ids fall back to
        // SITDOWN.
        return id >= 0 && id < values().length ? values()[id] : SITDOWN;
    }
}
