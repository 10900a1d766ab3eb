package de.bradatix.track;

import de.bradatix.math.Frame;
import de.bradatix.math.SegmentCurve;
import de.bradatix.math.Vec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decides where the supports of a track segment belong, and what they look like.
 *
 * <p>The planner is pure: it turns a segment's curve and support edits plus two query hooks,
 * {@link Ground} for the earth beneath a point and {@link TrackClearance} for collision, into a
 * {@link Plan} of struts and panels. It never touches the world itself.
 *
 * <ul>
 *   <li>{@link #plan}: the whole recipe for one segment, a timber lattice for wooden standing
 *       track, single supports at spaced positions otherwise.</li>
 *   <li>{@link #single}: one wooden trestle bent or one steel pole for a support position; returns
 *       {@code null} when no support fits there.</li>
 * </ul>
 */
public final class SupportPlanner {
    private SupportPlanner() {
    }

    /** The earth beneath a point. */
    public interface Ground {
        /** The y of the ground under {@code p}, or {@code NaN} if unknown. */
        double below(Vec p);
    }

    /** Every material the planner can emit. */
    public enum Material {
        /** Steel poles and braces. */
        STEEL,
        /** The concrete footing under a pole. */
        FOOTING,
        /** Timber framing. */
        WOOD,
        PLANKS
    }

    /**
     * One member from {@code a} to {@code b}, with the segment and arc length it was planned for
     * ({@code s} is -1 for tunnel parts).
     */
    public record Strut(Vec a, Vec b, double radius, Material material,
                        int seg, double s, boolean vertical) {
    }

    /**
     * An oriented box: {@code hx}, {@code hy} and {@code hz} are the half-extents along
     * {@code ax}, {@code ay} and {@code az}; the tint is ARGB.
     */
    public record Panel(Vec center, Vec ax, Vec ay, Vec az,
                        double hx, double hy, double hz, int tint) {
    }

    /** The whole recipe for one segment. */
    public record Plan(List<Strut> struts, List<Panel> panels, boolean incomplete) {
    }

    /** Automatic support positions along a run of the given length, {@link #SPACING} apart. */
    public static List<Double> autoPositions(double length) {
        // Automatic supports start at LATTICE_SPACING (2.5) and then come every SPACING (5.0), so
        // a 12-long run gets supports at 2.5 and 7.5. A run shorter than 2.5 gets none.
        List<Double> out = new ArrayList<>();
        for (double s = LATTICE_SPACING; s <= length; s += SPACING) {
            out.add(s);
        }
        return out;
    }

    /** Distance between two automatic supports. */
    public static final double SPACING = 5.0;
    /** Candidate offsets when a support does not fit at its exact position. */
    private static final double[] SHIFTS = {0, 1.0, -1.0, 2.0, -2.0};

    /** Distance between two lattice bents. */
    public static final double BENT_SPACING = 1.5;
    /**
     * Used as the first automatic support's offset and as the reach along a crossed segment when
     * raising a tunnel roof over its cars.
     */
    public static final double OWN_RANGE = 2.5;

    /** Offset of the first automatic support from the segment start. */
    private static final double LATTICE_SPACING = OWN_RANGE;
    /** Height of one wooden lattice story. */
    private static final double STORY = 2.0;
    /** Semi-width of the tunnel shell's interior. */
    private static final double TUNNEL_HALF_WIDTH = 1.9;

    /**
     * The whole recipe for one segment. Segments in a group other than a transfer table or a
     * turntable, and {@code seesaw} elements, get an empty plan.
     */
    public static Plan plan(TrackGraph g, TrackSegment seg, Ground ground, TrackClearance cl) {
        List<Strut> struts = new ArrayList<>();
        List<Panel> panels = new ArrayList<>();
        SegmentGroup gr = g.groupOf(seg.id());
        // The && pair binds tighter than ||, so a seesaw element gets an empty plan even when it
        // is not grouped.
        if (gr != null && gr.kind() != SegmentGroup.Kind.TRANSFER && gr.kind() != SegmentGroup.Kind.TURNTABLE
                || "seesaw".equals(seg.element())) {
            return new Plan(struts, panels, false);
        }
        // Held in an array so the lambda below can set it; any NaN ground answered during planning
        // marks the plan incomplete.
        boolean[] incomplete = {false};
        Ground watched = from -> {
            double gy = ground.below(from);
            if (Double.isNaN(gy)) {
                incomplete[0] = true;
            }
            return gy;
        };
        TrackLook look = seg.look();
        SupportEdits edits = g.supportEdits(seg.id());
        SegmentCurve c = g.curve(seg.id());
        if (look.wooden() && !look.hanging()) {
            lattice(g, seg, c, watched, cl, edits, struts, panels);
        } else {
            List<Double> spots = new ArrayList<>();
            for (double s : autoPositions(c.length())) {
                if (!edits.removedNear(s)) {
                    spots.add(s);
                }
            }
            // Added positions are not filtered by removals and are tried after all automatic ones.
            spots.addAll(edits.added());
            for (double s : spots) {
                // The exact position is tried first, then 1 and 2 away on alternating sides; the
                // first offset that yields a support wins and the rest are skipped.
                for (double off : SHIFTS) {
                    double at = s + off;
                    // Offsets within 0.3 of either end are skipped, so a support near an end may
                    // find no fitting offset at all.
                    if (at < 0.3 || at > c.length() - 0.3) {
                        continue;
                    }
                    List<Strut> sup = single(seg.id(), at, c.frameAt(at), look, watched, cl);
                    if (sup != null) {
                        struts.addAll(sup);
                        break;
                    }
                }
            }
        }
        return new Plan(struts, panels, incomplete[0]);
    }

    /**
     * One support for the given frame. Standing track that is level enough first tries a
     * support straight below: a trestle bent for wooden track, a steel pole otherwise. Failing
     * that, a steel pole beside the track with a brace over to it is tried. Returns {@code null}
     * when no support fits without ground or without hitting other track.
     */
    public static List<Strut> single(int segId, double s, Frame frame, TrackLook look, Ground ground, TrackClearance cl) {
        boolean hanging = look.hanging();
        // Hanging track tilted past up.y < -0.3 gets no support at all.
        if (hanging && frame.up().y() < -0.3) {
            return null;
        }
        // The attach point is 0.7 above the rail for hanging track and 0.48 below it for standing
        // track.
        Vec attach = frame.pos().add(frame.up().mul(hanging ? 0.7 : -0.48));
        // Only standing track with up.y of at least 0.6 tries a support straight below, and only
        // with at least 1.2 of height to the ground.
        if (!hanging && frame.up().y() >= 0.6) {
            double gy = ground.below(attach);
            if (!Double.isNaN(gy) && attach.y() - gy >= 1.2) {
                Vec foot = new Vec(attach.x(), gy, attach.z());
                // The shaft and the footing must both be free of other track, with clearance
                // ignored within 2.5 of this position.
                if (!cl.beamBlocked(foot, attach, 0.2, segId, s, 2.5) && !footingBlocked(foot, cl, segId, s)) {
                    List<Strut> out = new ArrayList<>();
                    if (look.wooden()) {
                        woodBent(out, frame, foot, attach.y(), segId, s);
                    } else {
                        pole(out, foot, attach.y(), segId, s);
                    }
                    return out;
                }
            }
        }
        // No support straight below: try a steel pole beside the track, braced over to it.
        Vec sideDir = heading(frame).cross(Vec.UP).normalize();
        if (sideDir == Vec.ZERO) {
            return null;
        }
        // Hanging track tries the +side first and standing track the -side first; at each distance
        // both sides are tried before moving farther out.
        double[] signs = hanging ? new double[]{1.0, -1.0} : new double[]{-1.0, 1.0};
        double[] dists = hanging ? new double[]{2.6, 3.4} : new double[]{2.6, 3.4};
        for (double dist : dists) {
            for (double sign : signs) {
                // The side pole is offset from the attach point for hanging track, and from 0.34
                // below the rail for standing track.
                Vec base = hanging ? attach : frame.pos().add(frame.up().mul(-0.34));
                Vec top = base.add(sideDir.mul(dist * sign));
                double gy = ground.below(top);
                if (Double.isNaN(gy) || top.y() - gy < 1.2) {
                    continue;
                }
                Vec foot = new Vec(top.x(), gy, top.z());
                Vec to = hanging ? frame.pos().add(frame.up().mul(0.7)) : frame.pos().add(frame.up().mul(-0.34));
                // The shaft runs 0.18 past the brace height so the brace meets the pole below its
                // top.
                if (cl.beamBlocked(foot, top.add(Vec.UP.mul(0.18)), 0.2, segId, s, 2.5)
                        || footingBlocked(foot, cl, segId, s) || cl.beamBlocked(top, to, 0.15, segId, s, 2.5)) {
                    continue;
                }
                List<Strut> out = new ArrayList<>();
                pole(out, foot, top.y() + 0.18, segId, s);
                out.add(new Strut(top, to, 0.14, Material.STEEL, segId, s, false));
                if (hanging) {
                    // Hanging track gets an extra drop from the brace end down to 0.05 above the
                    // rail.
                    out.add(new Strut(to, frame.pos().add(frame.up().mul(0.05)), 0.1, Material.STEEL, segId, s, false));
                }
                return out;
            }
        }
        return null;
    }

    private static boolean footingBlocked(Vec foot, TrackClearance cl, int segId, double s) {
        // This covers the 0.3-high footing that pole() emits, with a 0.45 radius against its 0.4.
        return cl.beamBlocked(foot, foot.add(Vec.UP.mul(0.3)), 0.45, segId, s, 2.5);
    }

    /** A steel pole from {@code foot} up to {@code topY}, on its own concrete footing. */
    private static void pole(List<Strut> out, Vec foot, double topY, int segId, double s) {
        out.add(new Strut(foot, new Vec(foot.x(), topY, foot.z()), 0.18, Material.STEEL, segId, s, true));
        out.add(new Strut(foot, foot.add(Vec.UP.mul(0.3)), 0.4, Material.FOOTING, segId, s, true));
    }

    /**
     * A wooden trestle bent: two posts whose feet spread wider with the height, joined by rungs
     * with crossed braces between neighbouring rungs.
     */
    private static void woodBent(List<Strut> out, Frame frame, Vec foot, double topY, int segId, double s) {
        Vec side = heading(frame).cross(Vec.UP).normalize();
        // The feet spread with height, e.g. a 10-high bent has feet 1.5 either side against post
        // heads 0.45 either side.
        double spread = 0.7 + (topY - foot.y()) * 0.08;
        Vec topL = new Vec(foot.x(), topY, foot.z()).add(side.mul(-0.45));
        Vec topR = new Vec(foot.x(), topY, foot.z()).add(side.mul(0.45));
        Vec botL = foot.add(side.mul(-spread));
        Vec botR = foot.add(side.mul(spread));
        out.add(new Strut(botL, topL, 0.11, Material.WOOD, segId, s, false));
        out.add(new Strut(botR, topR, 0.11, Material.WOOD, segId, s, false));
        // There is one rung per 2.2 of height, at least one, e.g. height 10 gives 4 levels, so 5
        // rungs counting the one at the feet.
        int levels = Math.max(1, (int) ((topY - foot.y()) / 2.2));
        for (int k = 0; k <= levels; k++) {
            double t = (double) k / levels;
            Vec l = botL.lerp(topL, t);
            Vec r = botR.lerp(topR, t);
            out.add(new Strut(l, r, 0.07, Material.WOOD, segId, s, false));
            if (k < levels) {
                double t2 = (double) (k + 1) / levels;
                out.add(new Strut(l, botR.lerp(topR, t2), 0.05, Material.WOOD, segId, s, false));
                out.add(new Strut(r, botL.lerp(topL, t2), 0.05, Material.WOOD, segId, s, false));
            }
        }
    }

    /** The two posts of one lattice bent; a cut bent stands on an obstacle instead of the ground. */
    private record Bent(Vec botL, Vec botR, Vec topL, Vec topR, double ground, boolean cut, double s) {
        /** Point on the left post at height y, clamped to the post. */
        Vec left(double y) {
            // Clamping keeps points for heights above the head or below the foot on the post. The
            // divisor is nonzero because makeBent keeps the head above the bottom.
            double t = (y - botL.y()) / (topL.y() - botL.y());
            return botL.lerp(topL, Math.max(0.0, Math.min(1.0, t)));
        }

        Vec right(double y) {
            double t = (y - botR.y()) / (topR.y() - botR.y());
            return botR.lerp(topR, Math.max(0.0, Math.min(1.0, t)));
        }
    }

    /** Other track the bents would cut through; it gets a tunnel. */
    private static final class Crossing {
        final List<Vec> hits = new ArrayList<>();
        final List<TrackClearance.Sample> samples = new ArrayList<>();
        /**
         * These start at the extremes so the first min and max both take the bent's value.
         */
        double ground = Double.MAX_VALUE;
        double clearTop = -Double.MAX_VALUE;
    }

    /**
     * A timber lattice: a bent every {@link #BENT_SPACING} along the segment, braced to its
     * neighbour. Bents over other track are cut above it, and that track gets a tunnel whose roof
     * carries the cut bents' feet.
     */
    private static void lattice(TrackGraph g, TrackSegment seg, SegmentCurve c, Ground ground,
                                TrackClearance cl, SupportEdits edits, List<Strut> struts, List<Panel> panels) {
        Bent prev = null;
        List<Crossing> crossings = new ArrayList<>();
        List<Bent> cutBents = new ArrayList<>();
        // The 1e-6 lets the last bent land on the segment end despite floating-point drift; at is
        // clamped to the length.
        for (double s = 0; s <= c.length() + 1e-6; s += BENT_SPACING) {
            double at = Math.min(s, c.length());
            Frame frame = c.frameAt(at);
            Bent bent = null;
            // Steep or inverted stretches and removed bents get no bent.
            if (frame.up().y() >= 0.2 && !removedBent(edits, at)) {
                Vec top = frame.pos().add(frame.up().mul(-0.35));
                double gy = ground.below(top);
                if (!Double.isNaN(gy) && top.y() - gy >= 1.2) {
                    // A bent needs at least 1.2 between its head line and the ground.
                    bent = makeBent(frame, seg.id(), at, top, gy, cl, crossings);
                }
            }
            if (bent != null) {
                if (bent.cut) {
                    cutBents.add(bent);
                }
                List<Strut> own = new ArrayList<>();
                drawBent(own, bent, seg.id());
                // Brace to the previous bent only when it stands close enough.
                if (prev != null && prev.topL.sub(bent.topL).length() < LATTICE_SPACING * 1.5) {
                    // Since prev is reset to null whenever a bent is skipped, a gap is never
                    // bridged by a bay.
                    connectBents(own, prev, bent, seg.id());
                }
                for (Strut st : own) {
                    // Each strut is dropped on its own if it hits other track, so a bent can come
                    // out partial.
                    if (!cl.beamBlocked(st.a(), st.b(), st.radius(), seg.id(), at, 4.0)) {
                        struts.add(st);
                    }
                }
            }
            // This is set even when bent is null, which breaks the bracing chain across a skipped
            // position.
            prev = bent;
        }
        List<double[]> roofs = new ArrayList<>(); // x, z, roof top
        for (Crossing k : crossings) {
            // Tunnels are built only after every bent, because a crossing collects hits from
            // several bents.
            tunnel(g, panels, struts, k, seg.id(), roofs);
        }
        // Drop the feet of cut bents onto the nearest tunnel roof within 3 m.
        for (Bent b : cutBents) {
            for (Vec corner : new Vec[]{b.botL, b.botR}) {
                double roof = Double.NaN;
                // Only a roof within 3.0 horizontally can carry a cut bent's foot.
                double best = 3.0;
                for (double[] r : roofs) {
                    double d = Math.hypot(r[0] - corner.x(), r[1] - corner.z());
                    if (d < best) {
                        best = d;
                        roof = r[2];
                    }
                }
                // Feet already within 0.2 of the roof get no extension post.
                if (!Double.isNaN(roof) && corner.y() - roof > 0.2) {
                    struts.add(new Strut(corner, new Vec(corner.x(), roof, corner.z()), 0.10,
                            Material.WOOD, seg.id(), b.s, false));
                }
            }
        }
    }

    private static boolean removedBent(SupportEdits edits, double s) {
        for (double r : edits.removed()) {
            // A removal takes out bents within half a bent spacing (0.75) of it, normally just
            // one.
            if (Math.abs(r - s) <= BENT_SPACING / 2 + 1e-6) {
                return true;
            }
        }
        return false;
    }

    /**
     * One lattice bent under the frame. Returns {@code null} when the bent would be too short,
     * when the segment's own track runs through it, or when there is too little room above other
     * track. Over other track the bent is cut above it and the track joins a {@link Crossing}.
     */
    private static Bent makeBent(Frame frame, int segId, double s, Vec top, double ground,
                                 TrackClearance cl, List<Crossing> crossings) {
        Vec h = heading(frame);
        Vec side = h.cross(Vec.UP).normalize();
        double height = top.y() - ground;
        // The spread is 0.6 plus a tenth of the height, e.g. 1.6 for a 10-high bent.
        double spread = 0.6 + height * 0.1;
        Vec foot = new Vec(top.x(), ground, top.z());
        // Orient the frame's right vector to point along side, so the post heads follow the banking.
        Vec across = frame.right().dot(side) < 0 ? frame.right().mul(-1.0) : frame.right();
        // The post heads sit 0.55 either side along the banked right vector, so banking lowers one
        // head.
        Vec topL = top.add(across.mul(-0.55));
        Vec topR = top.add(across.mul(0.55));
        double lowTop = Math.min(topL.y(), topR.y());
        // The lower head must stand at least 0.6 above the ground.
        if (lowTop - ground < 0.6) {
            return null;
        }
        List<Vec> own = new ArrayList<>();
        List<TrackClearance.Sample> samples = new ArrayList<>();
        // Track points around the bent, between the ground and just below its top.
        List<Vec> hits = cl.pointsNear(top.x(), top.z(), spread + TUNNEL_HALF_WIDTH + 0.5,
                ground - 0.5, top.y() - 0.3, segId, s, own, samples);
        // Only points close along the heading count for this bent.
        hits.removeIf(hit -> Math.abs(hit.sub(foot).dot(h)) > 2.65);
        // The segment's own track runs through the bent: no bent here.
        for (Vec p : own) {
            Vec d = p.sub(foot);
            // The segment's own track kills the bent only within 0.35 along the heading and the
            // spread plus 0.8 across, and only more than 1.2 below the top.
            if (Math.abs(d.dot(h)) <= 0.35 && Math.abs(d.dot(side)) <= spread + 0.8
                    && p.y() < top.y() - 1.2) {
                return null;
            }
        }
        // With no other track near, the bent stands full height on the ground.
        if (hits.isEmpty()) {
            return new Bent(foot.add(side.mul(-spread)), foot.add(side.mul(spread)),
                    topL, topR, ground, false, s);
        }
        double maxY = ground;
        for (Vec p : hits) {
            maxY = Math.max(maxY, p.y());
        }
        double clearTop = maxY + 0.3;
        // The cut leaves 0.3 above the highest hit and needs another 0.8 below the lower head.
        if (clearTop > lowTop - 0.8) {
            return null; // too little room above the other track
        }
        // Join a nearby crossing, else start a new one.
        Crossing c = null;
        for (Crossing k : crossings) {
            // A crossing is matched by first hits within 12 of each other. With no break, the last
            // matching crossing in the list is the one joined.
            if (k.hits.getFirst().sub(hits.getFirst()).length() < 12.0) {
                c = k;
            }
        }
        if (c == null) {
            crossings.add(c = new Crossing());
        }
        c.hits.addAll(hits);
        c.samples.addAll(samples);
        // The tunnel posts stand on the lowest ground and the roof clears the highest cut across
        // all bents that join.
        c.ground = Math.min(c.ground, ground);
        c.clearTop = Math.max(c.clearTop, clearTop);
        // The cut foot slides up the slanted post to height clearTop, e.g. ground 0, head 10 and
        // clearTop 4 give 0.4 of the way.
        Vec botL = foot.add(side.mul(-spread)).lerp(topL, (clearTop - ground) / (topL.y() - ground));
        Vec botR = foot.add(side.mul(spread)).lerp(topR, (clearTop - ground) / (topR.y() - ground));
        return new Bent(botL, botR, topL, topR, clearTop, true, s);
    }

    /** Posts, a beam every story, a top beam and one brace zig-zag. */
    private static void drawBent(List<Strut> out, Bent b, int segId) {
        out.add(new Strut(b.botL, b.topL, 0.10, Material.WOOD, segId, b.s, false));
        out.add(new Strut(b.botR, b.topR, 0.10, Material.WOOD, segId, b.s, false));
        if (b.cut) {
            // The bottom chord above the other track
            out.add(new Strut(b.botL, b.botR, 0.10, Material.WOOD, segId, b.s, false));
        }
        // Beams stop 0.3 below the lower head so they never meet the top beam; for a cut bent they
        // count from clearTop.
        double top = Math.min(b.topL.y(), b.topR.y());
        for (double y = b.ground + STORY; y < top - 0.3; y += STORY) {
            out.add(new Strut(b.left(y), b.right(y), 0.06, Material.WOOD, segId, b.s, false));
        }
        out.add(new Strut(b.topL, b.topR, 0.08, Material.WOOD, segId, b.s, false));
        boolean flip = false;
        for (double y = b.ground; y < top - 0.3; y += STORY) {
            double y2 = Math.min(top, y + STORY);
            out.add(new Strut(flip ? b.left(y) : b.right(y), flip ? b.right(y2) : b.left(y2),
                    0.04, Material.WOOD, segId, b.s, false));
            flip = !flip;
        }
    }

    /** The bay between two bents: stringers every story, top chords and diagonals. */
    private static void connectBents(List<Strut> out, Bent first, Bent second, int segId) {
        // The bay uses the lower top and the higher ground of the two bents, so stringers stay
        // within both bents' posts.
        double top = Math.min(Math.min(first.topL.y(), first.topR.y()),
                Math.min(second.topL.y(), second.topR.y()));
        double ground = Math.max(first.ground, second.ground);
        // Bay struts are tagged with the later bent's position.
        double s = second.s;
        for (double y = ground + STORY; y < top - 0.3; y += STORY) {
            out.add(new Strut(first.left(y), second.left(y), 0.05, Material.WOOD, segId, s, false)); // the stringers
            out.add(new Strut(first.right(y), second.right(y), 0.05, Material.WOOD, segId, s, false));
        }
        out.add(new Strut(first.topL, second.topL, 0.06, Material.WOOD, segId, s, false));
        out.add(new Strut(first.topR, second.topR, 0.06, Material.WOOD, segId, s, false));
        for (double y = ground; y < top - 0.3; y += STORY) {
            double y2 = Math.min(top, y + STORY);
            out.add(new Strut(first.left(y), second.left(y2), 0.035, Material.WOOD, segId, s, false));
            out.add(new Strut(first.right(y2), second.right(y), 0.035, Material.WOOD, segId, s, false));
        }
        // Bottom chords between two cut bents
        if (first.cut && second.cut) {
            out.add(new Strut(first.botL, second.botL, 0.08, Material.WOOD, segId, s, false));
            out.add(new Strut(first.botR, second.botR, 0.08, Material.WOOD, segId, s, false));
        }
    }

    /**
     * The tunnel over one crossing: wooden post frames along each crossed segment, joined by
     * wall panels, head beams and roof slabs. Each frame's roof height is recorded in
     * {@code roofs}.
     */
    private static void tunnel(TrackGraph g, List<Panel> panels, List<Strut> struts, Crossing c, int segId,
                               List<double[]> roofs) {
        Map<Integer, double[]> ranges = new HashMap<>();
        Map<Integer, Boolean> hangingOf = new HashMap<>();
        for (TrackClearance.Sample smp : c.samples) {
            // This keeps the min and max arc length sampled on each crossed segment.
            double[] r = ranges.computeIfAbsent(smp.seg(), k -> new double[]{Double.MAX_VALUE, -Double.MAX_VALUE});
            r[0] = Math.min(r[0], smp.s());
            r[1] = Math.max(r[1], smp.s());
            // If samples disagree, the last sample decides whether the segment is hanging.
            hangingOf.put(smp.seg(), smp.hanging());
        }
        for (Map.Entry<Integer, double[]> e : ranges.entrySet()) {
            SegmentCurve cv = g.curve(e.getKey());
            boolean hanging = hangingOf.get(e.getKey());
            // The car's clearance box around the rail; a hanging car sits below it
            double lat = hanging ? TrackClearance.HANG_SIDE : TrackClearance.STAND_SIDE;
            double up = hanging ? TrackClearance.HANG_ABOVE : TrackClearance.STAND_UP;
            double down = hanging ? -TrackClearance.HANG_DOWN : -TrackClearance.RAIL_BELOW;
            // The tunnel reaches one bent spacing past the sampled range on each side, clamped to
            // the curve.
            double from = Math.max(0, e.getValue()[0] - BENT_SPACING);
            double to = Math.min(cv.length(), e.getValue()[1] + BENT_SPACING);
            Vec[] prevFrame = null;
            for (double s = from; s <= to + 1e-6; s += BENT_SPACING) {
                Frame f = cv.frameAt(Math.min(s, to));
                Vec n = heading(f).cross(Vec.UP).normalize();
                // The extents start at 0, so the rail itself is always inside the tunnel.
                double minN = 0;
                double maxN = 0;
                double maxY = f.pos().y();
                for (double cx : new double[]{-lat, lat}) {
                    for (double cy : new double[]{down, up}) {
                        Vec corner = f.right().mul(cx).add(f.up().mul(cy));
                        minN = Math.min(minN, corner.dot(n));
                        maxN = Math.max(maxN, corner.dot(n));
                        maxY = Math.max(maxY, f.pos().y() + corner.y());
                    }
                }
                // The roof also clears the car's top at nearby positions along the segment
                for (double d = -OWN_RANGE; d <= OWN_RANGE; d += 0.5) {
                    // Nearby positions are clamped to the curve, so ends reuse the end frame.
                    double sn = Math.max(0.0, Math.min(cv.length(), s + d));
                    Frame q = cv.frameAt(sn);
                    for (double cx : new double[]{-lat, lat}) {
                        maxY = Math.max(maxY, q.pos().y() + q.right().mul(cx).add(q.up().mul(up)).y());
                    }
                }
                double roofY = maxY + 0.35;
                // The recorded height is where the roof slab is centred, 0.14 above the post
                // heads.
                roofs.add(new double[]{f.pos().x(), f.pos().z(), roofY + 0.14});
                // The slab half-width is the wider side extent plus 0.4, widened by 0.25 below.
                double side = Math.max(-minN, maxN) + 0.4;
                Vec[] frame = new Vec[4];
                for (int k = 0; k < 2; k++) {
                    double sgn = k == 0 ? -1 : 1;
                    Vec base = f.pos().add(n.mul(k == 0 ? minN - 0.4 : maxN + 0.4));
                    // Both posts stand on the crossing's lowest ground, not the ground under the
                    // post.
                    Vec foot = new Vec(base.x(), c.ground, base.z());
                    Vec top = new Vec(base.x(), roofY, base.z());
                    // An arc length of -1 marks tunnel parts.
                    struts.add(new Strut(foot, top, 0.11, Material.WOOD, segId, -1, true));
                    frame[k * 2] = foot;
                    frame[k * 2 + 1] = top;
                }
                // Tie beam between the post heads
                struts.add(new Strut(frame[1].add(n.mul(-0.2)), frame[3].add(n.mul(0.2)), 0.09, Material.WOOD, segId, -1, false));
                if (prevFrame != null) {
                    // Wall panels and head beams between this frame and the previous one
                    for (int k = 0; k < 2; k++) {
                        Vec a0 = prevFrame[k * 2];
                        Vec a1 = prevFrame[k * 2 + 1];
                        Vec b0 = frame[k * 2];
                        Vec b1 = frame[k * 2 + 1];
                        panels.add(wall(a0, a1, b0, b1, n));
                        struts.add(new Strut(a1, b1, 0.10, Material.WOOD, segId, -1, false));
                    }
                    // The roof slab on the post heads
                    Vec rc = prevFrame[1].lerp(prevFrame[3], 0.5).lerp(frame[1].lerp(frame[3], 0.5), 0.5).add(Vec.UP.mul(0.14));
                    Vec along = frame[1].lerp(frame[3], 0.5).sub(prevFrame[1].lerp(prevFrame[3], 0.5));
                    Vec az = new Vec(along.x(), 0, along.z()).normalize();
                    // Frames that coincide horizontally give no direction, so no slab is placed
                    // between them.
                    if (az != Vec.ZERO) {
                        Vec ax = az.cross(Vec.UP).normalize();
                        // The slab is lengthened by 0.05 at each end so neighbouring slabs
                        // overlap.
                        panels.add(new Panel(rc, ax, Vec.UP, az, side + 0.25, 0.05, along.length() / 2 + 0.05, 0xFFE8E0D0));
                    }
                }
                prevFrame = frame;
            }
        }
    }

    /** A vertical wall panel between two posts. */
    private static Panel wall(Vec a0, Vec a1, Vec b0, Vec b1, Vec n) {
        Vec bottomMid = a0.lerp(b0, 0.5);
        Vec topMid = a1.lerp(b1, 0.5);
        Vec along = b0.sub(a0);
        Vec az = new Vec(along.x(), 0, along.z()).normalize();
        // Posts stacked vertically give no horizontal direction, so the wall runs across n
        // instead.
        if (az == Vec.ZERO) {
            az = n.cross(Vec.UP).normalize();
        }
        Vec ax = az.cross(Vec.UP).normalize();
        double h = (topMid.y() - bottomMid.y()) / 2;
        // Walls are 0.12 thick and overlap their neighbours by 0.05 at each end.
        return new Panel(bottomMid.add(Vec.UP.mul(h)), ax, Vec.UP, az, 0.06, h, along.length() / 2 + 0.05, 0xFFD8D0C0);
    }

    /** Horizontal direction the frame faces; falls back to the tangent, then to +z. */
    public static Vec heading(Frame f) {
        Vec t = f.tangent();
        Vec u = f.up();
        // The y part cancels, so h is horizontal in the plane of tangent and up. Level t=(0,0,1)
        // with u=(0,1,0) gives (0,0,1); inverted u=(0,-1,0) gives (0,0,-1).
        Vec h = t.mul(u.y()).sub(u.mul(t.y()));
        h = new Vec(h.x(), 0, h.z()).normalize();
        // With tangent and up both horizontal, e.g. t=(0,0,1) and u=(1,0,0), h vanishes and the
        // horizontal tangent is used.
        if (h == Vec.ZERO) {
            h = new Vec(t.x(), 0, t.z()).normalize();
        }
        return h == Vec.ZERO ? new Vec(0, 0, 1) : h;
    }
}
