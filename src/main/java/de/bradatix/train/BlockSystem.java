package de.bradatix.train;

import de.bradatix.track.SegmentGroup;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackPos;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The block signal system: keeps trains from running into each other.
 *
 * <p>A train with no other train on the graph gets a free order. Otherwise the distance along the track to the next
 * body of another train (within {@link #LOOKAHEAD}) is measured and the stop point is set {@link #GAP} in front of it.
 *
 * <p>Plain station segments without a {@link SegmentGroup} only let a train leave once the track ahead is clear for
 * more than {@link #DISPATCH_CLEAR} metres and the trains on the circuit are spaced out (see {@link #spacedOut}).
 */
public final class BlockSystem {

    /** Distance in metres kept between the front of a train and the rear of the train ahead. */
    public static final double GAP = 1.5;

    /** How far ahead the track has to be clear before a train may leave a station. */
    public static final double DISPATCH_CLEAR = 30.0;

    /** Only claims closer than this are considered. */
    private static final double LOOKAHEAD = 400.0;

    /**
     * Each claim is clamped at the segment start and the rest of the length carries over to the
     * previous segment.
     */
    private BlockSystem() {
    }

    /** Whether this segment type can hold or release a train. */
    public static boolean controllable(SegmentType type) {
        return type == SegmentType.STATION || type == SegmentType.BRAKE
                || type == SegmentType.CHAIN_LIFT || type == SegmentType.LSM_LAUNCH
                || type == SegmentType.REVERSER;
    }

    /** The part of a segment, in track parameter, covered by a train body. */
    record Interval(int segment, double from, double to) {
    }

    /**
     * The claims of {@code t}: from its head backwards over the preceding segments until {@link #trainLength} is
     * covered.
     */
    static List<Interval> occupancy(TrackGraph g, TrainSim t) {
        List<Interval> out = new ArrayList<>();
        TrackPos pos = t.head;
        double remaining = trainLength(t);
        // The walk stops after 100 segments or once less than 1e-6 m is left, so a body over more
        // than 100 segments is cut short.
        for (int guard = 0; guard < 100 && remaining > 1e-6; guard++) {
            double from = Math.max(0, pos.s() - remaining);
            out.add(new Interval(pos.segment(), from, pos.s()));
            remaining -= pos.s() - from;
            if (remaining <= 1e-6) break;
            // step one segment backwards and continue from its end
            TrackSegment prev = g.incoming(g.segment(pos.segment()).from());
            if (prev == null) break; // start of the line — the body ends there
            // Continue from the end of the previous segment, so the next claim covers that
            // segment's tail.
            pos = new TrackPos(prev.id(), g.curve(prev.id()).length());
        }
        return out;
    }

    /** The body length of the train in metres. */
    public static double trainLength(TrainSim t) {
        // Example: 4 cars at 2.5 m spacing give 3 * 2.5 + 2 = 9.5 m; a single car is 2.0 m.
        return (t.cars - 1) * t.spacing + 2.0;
    }

    /** Traffic order for a train: where to stop at the latest, and whether it may leave a station. */
    public record Order(double stopDistance, boolean exitPermitted) {

        /**
         * An infinite stop distance means no stop point.
         */
        public static final Order FREE = new Order(Double.POSITIVE_INFINITY, true);
    }

    public static Order order(TrackGraph g, TrainSim self, List<TrainSim> all) {
        List<List<Interval>> others = new ArrayList<>();
        for (TrainSim t : all) {
            // Trains without a head, or whose head segment the graph does not return, put no
            // claims and count as absent.
            if (t == self || t.head == null || g.segment(t.head.segment()) == null) continue;
            others.add(occupancy(g, t));
        }
        // no other train — nothing to collide with
        if (others.isEmpty()) return Order.FREE;

        // distance to the next train ahead
        double ahead = distanceToNext(g, self.head, others, LOOKAHEAD);

        // Example: a claim 10 m ahead gives a stop at 8.5 m. This goes negative when the claim is
        // closer than GAP and stays infinite when nothing is ahead.
        double stop = ahead - GAP;
        TrackSegment headSeg = g.segment(self.head.segment());
        // A station segment that belongs to a group is not gated by the dispatch rule.
        boolean inStation = headSeg.type() == SegmentType.STATION && g.groupOf(headSeg.id()) == null;
        // Outside such stations leaving is always permitted and only the stop distance holds the
        // train.
        boolean permitted = !inStation || (ahead > DISPATCH_CLEAR && spacedOut(g, self, all));
        return new Order(stop, permitted);
    }

    /**
     * Whether the most recently departed other train on this circuit left at least
     * circuit length / number of trains on the circuit ago. A train alone on its circuit may always leave.
     */
    static boolean spacedOut(TrackGraph g, TrainSim self, List<TrainSim> all) {
        Set<Integer> circuit = TrackTools.connectedSegments(g, self.head.segment());
        double nearest = Double.POSITIVE_INFINITY;
        int trains = 1; // self
        for (TrainSim t : all) {
            if (t == self || t.head == null || !circuit.contains(t.head.segment())) continue;
            trains++;
            // The smallest sinceDeparture belongs to the train that left most recently.
            nearest = Math.min(nearest, t.sinceDeparture);
        }
        if (trains == 1) return true;
        // Example: a 600 m circuit with 3 trains needs a sinceDeparture of at least 200 on that
        // train.
        return nearest >= circuitLength(g, circuit) / trains;
    }

    /**
     * Total length of the circuit in metres. A group counts only through its first segment, and segments without a
     * group that nothing leads into are skipped.
     */
    public static double circuitLength(TrackGraph g, Set<Integer> circuit) {
        double length = 0;
        for (int id : circuit) {
            SegmentGroup gr = g.groupOf(id);
            // Only the first segment of a group adds length, so a group counts once however many
            // segments it has.
            if (gr != null && gr.segments().getFirst() != id) continue;
            int from = g.segment(id).from();
            // This scans every segment for each circuit member.
            if (gr == null && g.segments().stream().noneMatch(o -> o.to() == from)) continue;
            length += g.curve(id).length();
        }
        return length;
    }

    /**
     * The distance along the track from {@code from} to the nearest claim of another train. Infinity beyond
     * {@code maxDist}, on a loop without a claim, or when the track ends. At a junction that only continues into a
     * hidden segment the distance to that end is returned.
     */
    static double distanceToNext(TrackGraph g, TrackPos from, List<List<Interval>> others, double maxDist) {
        int seg = from.segment();
        double startS = from.s();
        double base = 0;
        Set<Integer> seen = new HashSet<>();
        // Only the length walked before a segment is checked against maxDist, so a claim found on
        // that segment may lie past maxDist. Example: base 390 and a claim 50 m in gives 440.
        for (int guard = 0; guard < 1000 && base <= maxDist; guard++) {
            double best = Double.POSITIVE_INFINITY;
            for (List<Interval> train : others) {
                for (Interval iv : train) {
                    // Claims that end behind the start point are ignored.
                    if (iv.segment() != seg || iv.to() < startS - 1e-6) continue;
                    // A claim that overlaps the start point gives distance 0.
                    best = Math.min(best, Math.max(0, iv.from() - startS));
                }
            }
            if (best < Double.POSITIVE_INFINITY) return base + best;
            // When a segment comes round again it has already been scanned from 0 above, so a
            // claim behind the start point on the start segment is still found.
            if (!seen.add(seg) && guard > 0) return Double.POSITIVE_INFINITY; // loop without a claim
            // Only the part of the segment after startS is added.
            base += g.curve(seg).length() - startS;
            int end = g.segment(seg).to();
            TrackSegment next = g.outgoing(end);
            if (next == null && g.segments().stream().anyMatch(o -> o.from() == end && g.hidden(o.id()))) {
                // the track continues only into a hidden segment: stop at its entrance
                return base;
            }
            if (next == null) return Double.POSITIVE_INFINITY; // dead end
            seg = next.id();
            startS = 0;
        }
        return Double.POSITIVE_INFINITY;
    }

}
