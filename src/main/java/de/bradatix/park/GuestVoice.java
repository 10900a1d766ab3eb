package de.bradatix.park;

import de.bradatix.track.SegmentType;

/**
 * Picks a guest's voice cue, either from the current ride moment or from the walking
 * mood. Pure functions.
 */
public enum GuestVoice {
    LAUGH,
    EXCITED,
    SCREAM,
    CHEER,
    LOOP,
    SCARED,
    SPLASH,
    RELIEF,
    CLAP,
    WOW,
    QUEASY,
    SIGH,
    YUM,
    GRUMBLE;

    /** What the guest's car is doing right now; {@code holding} means the train is held. */
    public record Moment(SegmentType type, boolean holding, double speed,
                         double down, boolean inverted, boolean splash) {}

    /** Cue for the current ride moment; with more than six riders each call becomes rarer. */
    public static GuestVoice riding(Moment m, int riders, double roll) {
        // The factor is at most 1, so more riders enlarge p. At 12 riders p is 2 * roll, which
        // halves every slice; LOOP then fires only when roll < 0.15.
        double p = roll / Math.min(1, 6.0 / Math.max(1, riders));
        // Checks run in order and the first match wins. A slow, unheld brake run beats the station
        // and holding case.
        if (m.type() == SegmentType.BRAKE && m.speed() < 7 && !m.holding()) {
            return pick(p, RELIEF, 0.09, LAUGH, 0.08, CLAP, 0.04);
        }
        if (m.holding() || m.type() == SegmentType.STATION) {
            return pick(p, LAUGH, 0.13, EXCITED, 0.06);
        }
        if (m.type() == SegmentType.CHAIN_LIFT) {
            return pick(p, EXCITED, 0.06, LAUGH, 0.02);
        }
        if (m.splash() && m.speed() > 3) {
            return pick(p, SPLASH, 0.45);
        }
        if (m.inverted()) {
            return pick(p, LOOP, 0.30, SCARED, 0.04);
        }
        if (m.down() > 0.35 && m.speed() > 6) {
            return pick(p, SCREAM, 0.38, SCARED, 0.04);
        }
        if (m.speed() > 20) {
            return pick(p, SCREAM, 0.30, CHEER, 0.10, SCARED, 0.02);
        }
        if (m.speed() > 14) {
            return pick(p, SCREAM, 0.20, CHEER, 0.10, SCARED, 0.015);
        }
        return pick(p, CHEER, 0.04);
    }

    /** Walking chatter coloured by mood: right after a ride the rating and nausea decide,
     * otherwise a long wait or the guest's happiness. */
    public static GuestVoice walking(boolean afterRide, double stars, double nausea,
                                     double happiness, double waitedSeconds,
                                     double roll) {
        // Nausea outranks the star rating.
        if (afterRide && nausea > 55) {
            return pick(roll, QUEASY, 0.25);
        }
        if (afterRide && stars >= 4) {
            return pick(roll, WOW, 0.12, CLAP, 0.08, LAUGH, 0.10);
        }
        if (afterRide && stars >= 3) {
            return pick(roll, WOW, 0.10, LAUGH, 0.10, RELIEF, 0.05);
        }
        // After-ride ratings from 2 up to under 3 fall through to the wait and happiness checks.
        if (afterRide && stars < 2) {
            return pick(roll, GRUMBLE, 0.30);
        }
        if (waitedSeconds > 90) {
            return pick(roll, SIGH, 0.10);
        }
        if (happiness >= 55) {
            return pick(roll, LAUGH, 0.06);
        }
        if (happiness < 30) {
            return pick(roll, GRUMBLE, 0.25);
        }
        return null;
    }

    /** Weighted draw: each (cue, probability) pair claims a slice of one roll, so the cues
     * are mutually exclusive; null if the roll falls past all slices. */
    private static GuestVoice pick(double p, Object... choices) {
        // choices must alternate GuestVoice and Double; an int literal would box to Integer and
        // fail the cast. Slices add up: for 0.09/0.08/0.04, p < 0.09 gives the first cue, p < 0.17
        // the second, p < 0.21 the third, and anything higher gives null.
        double sum = 0;
        for (int i = 0; i < choices.length; i += 2) {
            sum += (Double) choices[i + 1];
            if (p < sum) return (GuestVoice) choices[i];
        }
        return null;
    }
}
