/*
 * Stores arc positions where default support pillars are removed or added, as two immutable lists.
 * Each with-method returns a new record, and an edit at one position drops opposite edits within
 * RANGE of it, so the newest edit there wins.
 */
package de.bradatix.track;

import java.util.ArrayList;
import java.util.List;

/** Exceptions to the default support pillars, stored by arc position. */
public record SupportEdits(List<Double> removed, List<Double> added) {

    public static final SupportEdits NONE = new SupportEdits(List.of(), List.of());
    /** Arc-length tolerance for matching an edit to a position. */
    public static final double RANGE = 2.5;

    /**
     * Copying makes the record immune to later changes in the caller's lists; List.copyOf also
     * rejects null lists or elements.
     */
    public SupportEdits {
        removed = List.copyOf(removed);
        added = List.copyOf(added);
    }

    public boolean isEmpty() {
        return removed.isEmpty() && added.isEmpty();
    }

    public boolean removedNear(double arc) {
        // The match is strict: a removal at 10.0 matches arc 12.4 but not 12.5.
        for (double s : removed) if (Math.abs(s - arc) < RANGE) return true;
        return false;
    }

    /**
     * Repeated removals near one spot are all kept; only added entries within RANGE are dropped.
     */
    public SupportEdits withRemoved(double arc) {
        List<Double> r = new ArrayList<>(removed);
        r.add(arc);
        List<Double> a = new ArrayList<>(added);
        a.removeIf(s -> Math.abs(s - arc) < RANGE);
        return new SupportEdits(r, a);
    }

    public SupportEdits withAdded(double arc) {
        List<Double> a = new ArrayList<>(added);
        a.add(arc);
        List<Double> r = new ArrayList<>(removed);
        r.removeIf(s -> Math.abs(s - arc) < RANGE);
        return new SupportEdits(r, a);
    }
}
