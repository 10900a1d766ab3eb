package de.bradatix.train;

/** Body styles of the cars; {@code key} names the style. */
public enum CarStyle {
    STANDARD("standard"), MINE("mine"), BARREL("barrel"), RAM("ram"), ROCKET("rocket"), DRAGON("dragon"),
    TESLA("tesla"), PLATFORM("platform"), BUILDER("builder"), LOG("log"), MOUSE("mouse");

    public final String key;

    CarStyle(String key) { this.key = key; }

    public static CarStyle byId(int id) {
        // The id is the ordinal, so reordering constants changes stored styles. Out of range ids
        // fall back to STANDARD.
        return id >= 0 && id < values().length ? values()[id] : STANDARD;
    }
}
