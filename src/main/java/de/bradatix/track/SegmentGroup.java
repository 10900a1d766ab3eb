package de.bradatix.track;

import java.util.List;

/** A set of segments that share one moving platform; {@code state} selects the active segment. */
public record SegmentGroup(int id, Kind kind, List<Integer> segments, int state) {

    public enum Kind {
        TRANSFER,
        TURNTABLE,
        ELEVATOR,
        TILT,
        TILT_SIDE,
        DROP;

        /** Whether a train moves with the platform: every kind except the turntable. */
        public boolean carriesForward() { return this != TURNTABLE; }
    }

    /** Segment selected by the current state. */
    public int active() { return segments.get(Math.floorMod(state, segments.size())); }

    /**
     * Keeps state in 0..size−1. Empty segments make floorMod throw ArithmeticException.
     */
    public SegmentGroup withState(int newState) {
        return new SegmentGroup(id, kind, segments, Math.floorMod(newState, segments.size()));
    }
}
