package de.bradatix.track;

import de.bradatix.math.Frame;
import de.bradatix.math.SegmentCurve;
import de.bradatix.math.Vec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clearance envelope around placed track. Every segment is sampled along its
 * curve into a coarse xz grid; points and beams are tested against the rider
 * profile rectangle of nearby samples. Track near the querying train's own
 * position along its route is exempt unless the point lies in its ride zone.
 */
public final class TrackClearance {

    /** Along-track distance within which samples count as own track. */
    public static final double SELF_RANGE = 30.0;
    /** Profile rectangle: half width, head above rail top, feet below. */
    public static final double STAND_SIDE = 1.5, STAND_UP = 2.3, RAIL_BELOW = 0.65;
    public static final double HANG_SIDE = 1.8, HANG_DOWN = 3.1, HANG_ABOVE = 0.45;
    /** Rail-edge margin used for the ride zone and beam sampling. */
    public static final double RAIL_EDGE = 0.2;
    /**
     * Arc spacing between samples. Each sample stands for a 0.5-long slice, which matches the
     * ±0.25 tangent test in inside().
     */
    private static final double SAMPLE = 0.5;
    /**
     * Grid cell edge in world units. near() turns a search radius into a cell count with this.
     */
    private static final double CELL = 4.0;

    /** A sampled track frame with its segment, arc position and hanging flag. */
    public record Sample(Frame f, int seg, double s, boolean hanging) {}

    private final TrackGraph graph;
    private final Map<Long, List<Sample>> grid = new HashMap<>();

    public TrackClearance(TrackGraph g) {
        this.graph = g;
        for (var seg : g.segments()) {
            SegmentCurve c = g.curve(seg.id());
            boolean hanging = seg.look().hanging();
            // The 1e-6 slack keeps the end point when the length is a multiple of SAMPLE despite
            // float drift, and Math.min keeps frameAt within the curve. A 1.2-long curve gets
            // samples at 0, 0.5 and 1.0 only.
            for (double s = 0; s <= c.length() + 1e-6; s += SAMPLE) {
                var f = c.frameAt(Math.min(s, c.length()));
                grid.computeIfAbsent(key(f.pos().x(), f.pos().z()), k -> new ArrayList<>())
                    .add(new Sample(f, seg.id(), s, hanging));
            }
        }
    }

    private static long key(double x, double z) {
        long kx = (long) Math.floor(x / CELL), kz = (long) Math.floor(z / CELL);
        // Cell x goes in the high 32 bits and cell z in the low 32. The mask stops a negative z
        // from sign-extending over x. near() repeats this packing, so the two must stay identical.
        return (kx << 32) ^ (kz & 0xffffffffL);
    }

    private List<Sample> near(double x, double z, double r) {
        List<Sample> out = new ArrayList<>();
        // Cells to scan in each direction: r = 5.1 gives n = 2, a 5 by 5 block.
        int n = (int) Math.ceil(r / CELL);
        long cx = (long) Math.floor(x / CELL), cz = (long) Math.floor(z / CELL);
        for (long dx = -n; dx <= n; dx++) for (long dz = -n; dz <= n; dz++) {
            List<Sample> v = grid.get(((cx + dx) << 32) ^ ((cz + dz) & 0xffffffffL));
            if (v != null) out.addAll(v);
        }
        return out;
    }

    /** Is q inside this sample's rectangle, grown by pad? Hanging and
     *  standing track use different rectangles. */
    private static boolean inside(Sample smp, Vec q, double pad) {
        var f = smp.f(); Vec d = q.sub(f.pos());
        // Half the sample spacing, so consecutive slices cover the track without gaps.
        if (Math.abs(d.dot(f.tangent())) > 0.25 + pad) return false;
        // Lateral distance is unsigned; vertical distance is signed, positive along the frame's
        // up.
        double lat = Math.abs(d.dot(f.right())), vert = d.dot(f.up());
        return smp.hanging()
            ? lat <= HANG_SIDE + pad && vert >= -HANG_DOWN - pad && vert <= HANG_ABOVE + pad
            : lat <= STAND_SIDE + pad && vert >= -RAIL_BELOW - pad && vert <= STAND_UP + pad;
    }

    /** Is q inside the sample's rectangle and past the rail edge on the
     *  rider's side (above for standing, below for hanging track)? */
    private static boolean inRideZone(Sample smp, Vec q, double pad) {
        if (!inside(smp, q, pad)) return false;
        double vert = q.sub(smp.f().pos()).dot(smp.f().up());
        // q counts only if it reaches 0.15 past the rail on the rider's side: above for standing
        // track, below for hanging.
        double edge = RAIL_EDGE - 0.05;
        return smp.hanging() ? vert - pad < -edge : vert + pad > edge;
    }

    /** Does a rider at q (radius pad) meet track? Own-route samples within
     *  ownRange are exempt unless q sits in their ride zone. */
    public boolean inEnvelope(Vec q, double pad, int ownSeg, double ownS, double ownRange) {
        Map<Integer, double[]> own = null;
        // The radius is the largest rectangle extent (3.1) plus pad, with one unit of margin.
        for (var smp : near(q.x(), q.z(), Math.max(STAND_SIDE, HANG_DOWN) + pad + 1)) {
            if (!inside(smp, q, pad)) continue;
            // A negative ownSeg means there is no own route, so every hit blocks.
            if (ownSeg >= 0) {
                // Own-route offsets are built once, and only when a hit needs checking.
                if (own == null) own = selfOffsets(ownSeg, ownS, ownRange);
                // Own track close along the route is skipped unless q is in its ride zone.
                if (alongDistance(own, smp.seg(), smp.s()) < ownRange && !inRideZone(smp, q, pad)) continue;
            }
            return true;
        }
        return false;
    }

    /** Does the straight segment a-b touch the envelope? */
    public boolean beamBlocked(Vec a, Vec b, double pad, int ownSeg, double ownS, double ownRange) {
        double len = b.sub(a).length();
        // Steps are at most 0.25, the slice half-thickness, and both ends are tested. A 1.0-long
        // beam gives 4 steps and 5 points; a zero-length beam tests a twice.
        int steps = Math.max(1, (int) Math.ceil(len / (RAIL_EDGE * 1.25)));
        for (int i = 0; i <= steps; i++)
            if (inEnvelope(a.lerp(b, (double) i / steps), pad, ownSeg, ownS, ownRange)) return true;
        return false;
    }

    /** Own track as along-distances around s: segment → {start offset, end offset}. */
    private Map<Integer, double[]> selfOffsets(int seg, double s, double range) {
        Map<Integer, double[]> out = new HashMap<>();
        var own = graph.segment(seg);
        // For an unknown segment the map is empty, so nothing is treated as own.
        if (own == null) return out;
        // For samples on the own segment, both entries reduce to |s' - s|.
        out.put(seg, new double[]{ -s, s - graph.curve(seg).length() });
        // Distance from s forward to the own segment's end node. Each downstream segment stores
        // its start offset, so a sample at s' on it is d + s' away.
        double d = graph.curve(seg).length() - s;
        var cur = graph.outgoing(own.to());
        // The loop stops on a revisited segment, including the own one, or once a start lies at or
        // past range. The last segment added may reach beyond range.
        while (cur != null && d < range && !out.containsKey(cur.id())) {
            out.put(cur.id(), new double[]{ d, Double.NaN }); // downstream: start only
            d += graph.curve(cur.id()).length();
            cur = graph.outgoing(cur.to());
        }
        // Distance back to the start node. An upstream segment's end sits at d, so a sample at s'
        // on it is d + length - s' away.
        d = s;
        var inc = graph.incoming(own.from());
        while (inc != null && d < range) {
            // A segment already found downstream gets its end offset too, and alongDistance takes
            // the nearer of the two.
            var slot = out.computeIfAbsent(inc.id(), k -> new double[]{ Double.NaN, Double.NaN });
            if (!Double.isNaN(slot[1])) break; // looped back onto an already measured segment
            slot[1] = d;
            d += graph.curve(inc.id()).length();
            inc = graph.incoming(inc.from());
        }
        return out;
    }

    private double alongDistance(Map<Integer, double[]> own, int seg, double s) {
        double[] o = own.get(seg);
        // A segment off the own route is never within any range.
        if (o == null) return Double.MAX_VALUE;
        double best = Double.MAX_VALUE;
        if (!Double.isNaN(o[0])) best = Math.abs(o[0] + s);
        if (!Double.isNaN(o[1])) best = Math.min(best, Math.abs(o[1] + graph.curve(seg).length() - s));
        return best;
    }

    /**
     * Envelope corner points within horizontal distance h of (x,z) with y in
     * [yMin,yMax]. Samples closer than 3 along the own route are skipped;
     * those within SELF_RANGE go to ownOut, the rest are returned.
     */
    public List<Vec> pointsNear(double x, double z, double h, double yMin, double yMax,
                                int ownSeg, double ownS, List<Vec> ownOut) {
        return pointsNear(x, z, h, yMin, yMax, ownSeg, ownS, ownOut, null);
    }

    /** @param foreignOut receives the non-own samples that contributed points (nullable). */
    public List<Vec> pointsNear(double x, double z, double h, double yMin, double yMax,
                                int ownSeg, double ownS, List<Vec> ownOut, List<Sample> foreignOut) {
        // The own split always uses SELF_RANGE, not a caller-given range.
        Map<Integer, double[]> own = selfOffsets(ownSeg, ownS, SELF_RANGE);
        List<Vec> out = new ArrayList<>();
        // One unit of margin over h; exact distances are checked per corner.
        for (var smp : near(x, z, h + 1)) {
            var f = smp.f();
            Vec head = f.pos().add(f.up().mul(smp.hanging() ? HANG_ABOVE : STAND_UP));
            Vec foot = f.pos().add(f.up().mul(smp.hanging() ? -HANG_DOWN : -RAIL_BELOW));
            Vec side = f.right().mul(smp.hanging() ? HANG_SIDE : STAND_SIDE);
            double along = alongDistance(own, smp.seg(), smp.s());
            // Samples under 3 along the route yield no points at all.
            if (along < 3) continue;
            // Own samples write into ownOut, so ownOut must not be null whenever an own sample
            // within SELF_RANGE contributes a point.
            boolean isOwn = along < SELF_RANGE;
            boolean kept = false;
            // The rail centre, head, foot and the four corners of the rectangle.
            for (Vec c : new Vec[]{f.pos(), head, foot, head.add(side), head.sub(side), foot.add(side), foot.sub(side)}) {
                if (c.y() < yMin || c.y() > yMax || Math.hypot(c.x() - x, c.z() - z) > h) continue;
                (isOwn ? ownOut : out).add(c);
                kept = true;
            }
            // A sample is added once, even when several of its corners pass.
            if (kept && !isOwn && foreignOut != null) foreignOut.add(smp);
        }
        return out;
    }
}
