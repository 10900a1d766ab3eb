package de.bradatix.track;

import de.bradatix.element.ElementKind;
import de.bradatix.math.Frame;
import de.bradatix.math.Pose;
import de.bradatix.math.SegmentCurve;
import de.bradatix.math.Vec;
import de.bradatix.train.CoasterTrainEntity;
import de.bradatix.train.PlatformAutomation;
import de.bradatix.train.TrainSim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Track editing operations: node re-smoothing, placing pieces and elements,
 * picking a node or a point on the track from a ray, and a test run. All of it
 * works on a {@link TrackGraph}.
 *
 * Free "smooth" nodes derive their direction and banking from their neighbours;
 * switch nodes are never touched.
 */
public final class TrackTools {
    /**
     * No instances; all operations are static.
     */
    private TrackTools() {
    }

    /** Largest curve-induced banking angle, 60 degrees. */
    private static final double MAX_AUTO_BANK = Math.toRadians(60);

    /** Speed the auto-bank formula assumes. */
    private static final double BANK_SPEED = 12.0;

    /** Re-smooths a node and both its neighbours. */
    public static void resmoothAround(TrackGraph g, int nodeId) {
        // A set, so a neighbour that is both predecessor and successor (a two-node loop) is
        // smoothed only once.
        Set<Integer> ids = new HashSet<>();
        ids.add(nodeId);
        TrackSegment in = g.incoming(nodeId);
        TrackSegment out = g.outgoing(nodeId);
        if (in != null) ids.add(in.from());
        if (out != null) ids.add(out.to());
        for (int id : ids) {
            resmooth(g, id);
        }
    }

    /**
     * Re-smooths a node: direction from the neighbouring chords, bank from the
     * turn angle between the two chords (unless the node pins its own roll).
     * Switches and unsmoothed points are left alone.
     */
    public static void resmooth(TrackGraph g, int nodeId) {
        TrackNode n = g.node(nodeId);
        // Null, non-smooth and switch nodes keep their pose.
        if (n == null || !n.smooth() || g.isSwitch(nodeId)) {
            return;
        }
        TrackSegment in = g.incoming(nodeId);
        TrackSegment out = g.outgoing(nodeId);
        Vec pos = n.pose().pos();
        Vec prev = in != null ? g.node(in.from()).pose().pos() : null;
        Vec next = out != null ? g.node(out.to()).pose().pos() : null;

        // Direction: span between both neighbours (or the single chord at a loose chain end).
        Vec dir;
        if (prev != null && next != null) {
            dir = next.sub(prev);
        } else if (prev != null) {
            dir = pos.sub(prev);
        } else if (next != null) {
            dir = next.sub(pos);
        } else {
            dir = n.pose().dir();
        }
        // Short end segment after a fixed node: take that node's direction.
        if (next == null && prev != null && !g.node(in.from()).smooth() && pos.sub(prev).length() < 3) {
            dir = g.node(in.from()).pose().dir();
        }
        dir = dir.normalize();
        // Falls back to the stored heading when normalizing yields the Vec.ZERO constant, e.g.
        // both neighbours at the same point.
        if (dir == Vec.ZERO) dir = n.pose().dir();

        double roll;
        // A pinned roll is stored in degrees; Pose.level takes radians.
        if (!n.autoRoll()) {
            roll = Math.toRadians(n.roll());
        } else if (prev != null && next != null) {
            Vec a = flat(pos.sub(prev));
            Vec b = flat(next.sub(pos));
            double turn = Vec.signedAngle(a, b, Vec.UP);
            double len = (pos.sub(prev).length() + next.sub(pos).length()) / 2.0;
            // Neighbours that coincide with the node give zero curvature instead of a division by
            // zero.
            double curvature = len > 0 ? turn / len : 0;
            // Lateral-balance bank for BANK_SPEED: atan(v²·κ/g). Example: a 0.5 rad turn over an
            // average chord of 10 gives κ = 0.05, and 144 · 0.05 / 9.81 ≈ 0.73, so the bank is
            // about 0.63 rad (about 36°). The cap below stops it at 60°.
            double bank = Math.atan(BANK_SPEED * BANK_SPEED * Math.abs(curvature) / TrainSim.G);
            bank = Math.min(bank, MAX_AUTO_BANK);
            // Roll sign opposite to the turn sign.
            roll = (turn > 0) ? -bank : bank;
        } else {
            roll = 0;
        }
        // The node stays smooth and keeps its stored roll value, so a later pass recomputes from
        // the same inputs.
        g.putNode(new TrackNode(n.id(), Pose.level(pos, dir, roll), true, n.roll()));
    }

    private static Vec flat(Vec v) {
        // Drops height before the turn angle is taken, so climbs and drops do not count as
        // turning.
        return new Vec(v.x(), 0, v.z()).normalize();
    }

    /** Result of placing a track piece. */
    public record Placement(TrackGraph graph, int newNode, int newSegment) {
        /** Sampled frames of the new segment and its predecessor. */
        public List<Frame> samples() {
            List<Frame> out = new ArrayList<>();
            TrackSegment seg = graph.segment(newSegment);
            // The new segment and, if present, its predecessor.
            TrackSegment before = graph.incoming(seg.from());
            for (TrackSegment s : before != null ? List.of(before, seg) : List.of(seg)) {
                SegmentCurve c = graph.curve(s.id());
                // Samples every 0.5 starting at 0. The far end is included only when the length is
                // a multiple of 0.5.
                for (double d = 0; d <= c.length(); d += 0.5) {
                    out.add(c.frameAt(d));
                }
            }
            return out;
        }
    }

    /**
     * Adds a node at the target and connects the active node to it. Returns a
     * new graph (the input is untouched, so callers can validate before
     * committing).
     */
    public static Placement withNewPoint(TrackGraph original, int activeNode, Vec target) {
        // Everything below edits only the copy.
        TrackGraph g = original.copy();
        TrackNode active = g.node(activeNode);
        Vec dir = target.sub(active.pose().pos()).normalize();
        TrackNode n = g.addNode(Pose.level(target, dir, 0), true);
        TrackSegment seg = g.connectAny(activeNode, n.id(), SegmentType.NORMAL, 1.0);
        // Inherit the preceding segment's render style.
        seg = seg.withLook(lookBefore(g, activeNode));
        g.replaceSegment(seg);
        // The new node's neighbourhood covers itself and the active node. The active node's
        // neighbourhood adds its predecessor, whose bank depends on where the active node is.
        resmoothAround(g, n.id());
        resmoothAround(g, activeNode);
        return new Placement(g, n.id(), seg.id());
    }

    // --- Elements ----------------------------------------------------------

    /** Appends a preset element at the active point with default parameters. */
    public static TrackNode appendElement(TrackGraph g, int activeNode, ElementKind kind) {
        return appendElement(g, activeNode, kind, false);
    }

    /** Appends a preset element at the active point with default parameters. */
    public static TrackNode appendElement(TrackGraph g, int activeNode, ElementKind kind,
                                          boolean branch) {
        return appendElement(g, activeNode, kind, branch, kind.defaults());
    }

    /**
     * Appends a preset element with the given parameters. Transfers, turntables
     * and moving elements are placed by their own builders; consecutive slopes
     * of the same kind are merged. The new segments carry the element key and
     * the active render {@link TrackLook}.
     */
    public static TrackNode appendElement(TrackGraph g, int activeNode, ElementKind kind,
                                          boolean branch, double[] values) {
        if (kind == ElementKind.TRANSFER) {
            // Sanitized values carry flags as numbers; anything above 0.5 counts as true.
            double[] v = kind.sanitize(values);
            return buildTransfer(g, activeNode, v[0] > 0.5, v[1] > 0.5);
        }
        if (kind == ElementKind.TURNTABLE) {
            return buildTurntable(g, activeNode, branch);
        }
        if (kind.movable()) {
            // Moving elements: re-head flat and place via MovingElements.
            double[] v = kind.sanitize(values);
            TrackNode a0 = g.node(activeNode);
            Vec f = flat(a0.pose().dir());
            TrackLook lk = lookBefore(g, activeNode);
            // Pins the entry flat and level (non-smooth, roll 0) so later re-smoothing cannot turn
            // the start of the moving element.
            g.putNode(new TrackNode(a0.id(), Pose.level(a0.pose().pos(), f, 0), false, 0));
            MovingElements.Placed placed = switch (kind) {
                case ELEVATOR -> MovingElements.placeElevator(g, a0.id(), f, lk,
                        v[0], v[1], v[2], v[3]);
                case TILT -> MovingElements.placeTilt(g, a0.id(), f, lk,
                        v[0], v[1]);
                case TILT_SIDE -> MovingElements.placeTiltSide(g, a0.id(), f, lk,
                        v[0], v[1], v[2] > 0.5);
                default -> MovingElements.placeDropTrack(g, a0.id(), f, lk,
                        v[0]);
            };
            return g.node(placed.endNode());
        }

        TrackNode active = g.node(activeNode);
        TrackLook look = lookBefore(g, activeNode);

        // Consecutive slopes of the same kind: re-head the active node along the
        // slope instead of starting level.
        if (kind == ElementKind.SLOPE_UP || kind == ElementKind.SLOPE_DOWN) {
            TrackSegment before = g.incoming(activeNode);
            if (before != null && before.element().equals(kind.key)) {
                Vec f = flat(active.pose().dir());
                double[] v = kind.sanitize(values);
                // Rise is capped at 1.5 times the run, and its sign follows the slope direction.
                // Example: values 10 and 20 give h = min(20, 15) = 15, so the heading is 10
                // forward and 15 up (about 56°).
                double h = Math.min(v[1], v[0] * 1.5) * (kind == ElementKind.SLOPE_UP ? 1 : -1);
                g.updateNode(activeNode, Pose.level(active.pose().pos(),
                        f.mul(v[0]).add(Vec.UP.mul(h)), 0));
                active = g.node(activeNode);
            }
        }

        ElementKind.Build b = kind.build(active.pose(), values);
        // The element's start node becomes fixed, so re-smoothing never alters the pose the
        // element was built from.
        g.putNode(new TrackNode(active.id(), active.pose(), false, active.roll()));

        int prev = active.id();
        TrackNode last = active;
        for (int i = 0; i < b.poses().size(); i++) {
            // Inner nodes are non-smooth because their poses come from the element build.
            last = g.addNode(b.poses().get(i), false);
            TrackSegment seg = g.connectAny(prev, last.id(), b.types().get(i), b.tension());
            if (kind == ElementKind.LAUNCH_BACK) {
                // Backward launch: negative segment speed.
                seg = seg.withSpeed(-Math.abs(seg.speed()));
            }
            if (kind == ElementKind.SEESAW) {
                // Replaces whatever speed connectAny set.
                seg = seg.withSpeed(MovingElements.SEESAW_SPEED);
            }
            g.replaceSegment(seg.withElement(kind.key).withLook(look));
            prev = last.id();
        }
        // Only the end node is smooth with roll 0, so the next piece can re-smooth it.
        last = new TrackNode(last.id(), last.pose(), true, 0);
        g.putNode(last);
        return last;
    }

    /** All segments connected to {@code segmentId} through shared endpoints or groups. */
    public static Set<Integer> connectedSegments(TrackGraph g, int segmentId) {
        // Breadth-first flood. Each id is processed once: queued duplicates fail seen.add, and ids
        // without a segment are dropped.
        Set<Integer> seen = new HashSet<>();
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        todo.add(segmentId);
        while (!todo.isEmpty()) {
            int id = todo.poll();
            TrackSegment seg = g.segment(id);
            if (seg == null || !seen.add(id)) continue;
            // All members of the segment's group belong together.
            SegmentGroup group = g.groupOf(id);
            if (group != null) {
                for (int member : group.segments()) {
                    if (!seen.contains(member)) todo.add(member);
                }
            }
            // Scans every segment for each visited one, so the cost grows with the square of the
            // segment count.
            for (TrackSegment other : g.segments()) {
                if (seen.contains(other.id())) continue;
                // A shared start or a shared end also counts, so branches that split or merge at
                // one node are included.
                boolean touches = other.from() == seg.to() || other.to() == seg.from()
                        || other.from() == seg.from() || other.to() == seg.to();
                if (touches) todo.add(other.id());
            }
        }
        return seen;
    }

    /**
     * Adds a transfer dock starting at the active point, along the current
     * heading, side track on the right or left. {@code exitBack} makes the side
     * tracks reversers and leaves out the braked exit run.
     */
    private static TrackNode buildTransfer(TrackGraph g, int activeNode, boolean exitRight,
                                           boolean exitBack) {
        TrackNode a0 = g.node(activeNode);
        g.putNode(new TrackNode(a0.id(), a0.pose(), false, a0.roll()));
        Transfer t = placeTransfer(g, a0.id(), flat(a0.pose().dir()),
                lookBefore(g, activeNode), exitRight, exitBack);
        return g.node(t.mainEnd());
    }

    /**
     * Extends {@code startNode} backwards: builds the element from a temporary
     * node facing the opposite way, then reverses the new segments (attaching
     * them to the start node) and flips the new nodes' direction and roll.
     * Returns the id of the far end node.
     */
    public static int prependElement(TrackGraph g, int startNode, ElementKind kind,
                                     double[] values) {
        TrackNode start = g.node(startNode);
        Pose p = start.pose();
        // Snapshot of the existing ids. Any id missing from it afterwards was created by the
        // element build.
        Set<Integer> oldSegments = new HashSet<>();
        Set<Integer> oldNodes = new HashSet<>();
        for (TrackSegment s : g.segments()) oldSegments.add(s.id());
        for (TrackNode n : g.nodes()) oldNodes.add(n.id());
        // Build in the reversed direction from a temp node.
        TrackNode tmp = g.addNode(new Pose(p.pos(), p.dir().mul(-1), p.up()), false);
        TrackNode last = appendElement(g, tmp.id(), kind, false, values);
        // New segments run the wrong way round; reverse them and attach to the start node.
        TrackLook look = g.outgoing(startNode) != null
                ? g.outgoing(startNode).look() : TrackLook.DEFAULT;
        for (TrackSegment s : new ArrayList<>(g.segments())) {
            if (oldSegments.contains(s.id())) continue;
            // Swaps the ends to reverse travel; an end at tmp becomes startNode.
            int from = s.to() == tmp.id() ? startNode : s.to();
            int to = s.from() == tmp.id() ? startNode : s.from();
            g.replaceSegment(new TrackSegment(s.id(), from, to, s.type(), s.speed(),
                    s.tension(), s.element(), look));
        }
        // New nodes flip direction and roll.
        for (TrackNode n : new ArrayList<>(g.nodes())) {
            // tmp is removed below and needs no flip.
            if (oldNodes.contains(n.id()) || n.id() == tmp.id()) continue;
            // The direction is reversed, so the roll changes sign; NaN stays NaN.
            double roll = Double.isNaN(n.roll()) ? Double.NaN : -n.roll();
            g.putNode(new TrackNode(n.id(), new Pose(n.pose().pos(),
                    n.pose().dir().mul(-1), n.pose().up()), n.smooth(), roll));
        }
        // Only after every new segment has been re-attached to startNode.
        g.removeNode(tmp.id());
        // Store the start node again.
        g.putNode(g.node(startNode));
        return last.id();
    }

    /**
     * Yaws a whole ride around the Y axis by {@code angle} (radians) and moves
     * it by {@code move}.
     */
    public static void transformRide(TrackGraph g, int node, double angle, Vec move) {
        Set<Integer> nodes = new HashSet<>();
        // A node without segments is moved on its own.
        TrackSegment any = g.outgoing(node) != null ? g.outgoing(node) : g.incoming(node);
        if (any == null) {
            nodes.add(node);
        } else {
            for (int id : connectedSegments(g, any.id())) {
                TrackSegment seg = g.segment(id);
                nodes.add(seg.from());
                nodes.add(seg.to());
            }
        }
        // Pivot: average node position, snapped to the center of its block.
        double cx = 0, cz = 0;
        for (int id : nodes) {
            cx += g.node(id).pose().pos().x();
            cz += g.node(id).pose().pos().z();
        }
        // Snaps the pivot to a block center, e.g. an average x of 10.3 becomes 10.5. nodes always
        // holds at least one id, so there is no division by zero.
        cx = Math.floor(cx / nodes.size()) + 0.5;
        cz = Math.floor(cz / nodes.size()) + 0.5;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        for (int id : nodes) {
            TrackNode n = g.node(id);
            Pose p = n.pose();
            Vec rel = p.pos().sub(new Vec(cx, 0, cz));
            // Rotates only in XZ, so height is unchanged; move is added after rotating.
            Vec pos = new Vec(cx + rel.x() * cos - rel.z() * sin, p.pos().y(),
                    cz + rel.x() * sin + rel.z() * cos).add(move);
            // Direction and up rotate by the same angle; roll and the smooth flag are kept.
            g.putNode(new TrackNode(id, new Pose(pos, rotY(p.dir(), cos, sin),
                    rotY(p.up(), cos, sin)), n.smooth(), n.roll()));
        }
    }

    private static Vec rotY(Vec v, double cos, double sin) {
        // Rotation about Y. With cos 0 and sin 1, (1,0,0) becomes (0,0,1).
        return new Vec(v.x() * cos - v.z() * sin, v.y(), v.x() * sin + v.z() * cos);
    }

    /** Node layout of one placed transfer dock. */
    public record Transfer(int mainStart, int mainEnd, int sideExit, int groupId) {
    }

    /** Places a dock at {@code startNode} with the side track on the right. */
    public static Transfer placeTransfer(TrackGraph g, int startNode, Vec f, TrackLook look) {
        return placeTransfer(g, startNode, f, look, true, false);
    }

    /**
     * Places a dock at {@code startNode}: a 14 m main station, a parallel side
     * station 6 m to the right (or left), a 10 m entry run to the side, and,
     * unless {@code exitBack}, a 14 m braked exit run.
     */
    public static Transfer placeTransfer(TrackGraph g, int startNode, Vec f, TrackLook look,
                                         boolean right, boolean exitBack) {
        TrackNode a0 = g.node(startNode);
        // f × UP: for f = (1,0,0) this is (0,0,1); right = false flips it.
        Vec r = f.cross(Vec.UP).mul(right ? 1.0 : -1.0);
        // a1 is smooth so the next piece can attach and re-smooth it; the side nodes s0 and s1 are
        // fixed.
        TrackNode a1 = g.addNode(Pose.level(a0.pose().pos().add(f.mul(14)), f, 0), true);
        TrackSegment main = g.connectAny(a0.id(), a1.id(), SegmentType.STATION, 1.0);

        TrackNode s0 = g.addNode(Pose.level(a0.pose().pos().add(r.mul(6)), f, 0), false);
        TrackNode s1 = g.addNode(Pose.level(a1.pose().pos().add(r.mul(6)), f, 0), false);
        TrackSegment side = g.connectAny(s0.id(), s1.id(),
                exitBack ? SegmentType.REVERSER : SegmentType.STATION, 1.0);

        // The entry starts 10 behind the side station and leads into it.
        TrackNode b0 = g.addNode(Pose.level(s0.pose().pos().sub(f.mul(10)), f, 0), true);
        TrackSegment in = g.connectAny(b0.id(), s0.id(),
                exitBack ? SegmentType.REVERSER : SegmentType.NORMAL, 1.0);

        List<TrackSegment> parts = new ArrayList<>(List.of(main, side, in));
        // With exitBack, the exit is the entry start b0, and trains leave the side track
        // backwards.
        int exit = b0.id();
        if (!exitBack) {
            TrackNode s2 = g.addNode(Pose.level(s1.pose().pos().add(f.mul(14)), f, 0), true);
            parts.add(g.connectAny(s1.id(), s2.id(), SegmentType.BRAKE, 1.0));
            exit = s2.id();
        }
        for (TrackSegment seg : parts) {
            g.replaceSegment(seg.withElement("transfer").withLook(look));
        }
        // Only main and side are grouped; the entry and exit runs stay ordinary track.
        SegmentGroup group = g.addGroup(SegmentGroup.Kind.TRANSFER,
                List.of(main.id(), side.id()));
        return new Transfer(a0.id(), a1.id(), exit, group.id());
    }

    /** Adds a turntable at the active point. */
    private static TrackNode buildTurntable(TrackGraph g, int activeNode, boolean branch) {
        TrackNode a0 = g.node(activeNode);
        g.putNode(new TrackNode(a0.id(), a0.pose(), false, a0.roll()));
        Turntable t = placeTurntable(g, a0.id(), flat(a0.pose().dir()), lookBefore(g, activeNode));
        return g.node(t.mainEnd());
    }

    /** Node layout of one placed turntable. */
    public record Turntable(int mainStart, int mainEnd, int turnedEnd, int groupId) {
    }

    /**
     * Places a turntable at {@code startNode}: a 10 m main station, a 10 m
     * crosswise piece through the center, and the main piece turned around —
     * grouped as the turntable's states.
     */
    public static Turntable placeTurntable(TrackGraph g, int startNode, Vec f, TrackLook look) {
        TrackNode a0 = g.node(startNode);
        Vec r = f.cross(Vec.UP);
        // Middle of the 10 m main station; the crosswise piece runs through it.
        Vec center = a0.pose().pos().add(f.mul(5));

        TrackNode a1 = g.addNode(Pose.level(a0.pose().pos().add(f.mul(10)), f, 0), true);
        TrackSegment main = g.connectAny(a0.id(), a1.id(), SegmentType.STATION, 1.0);

        // The crosswise piece runs from center+5r to center−5r, heading −r, with the same length
        // of 10 as main.
        TrackNode b0 = g.addNode(Pose.level(center.add(r.mul(5)), r.mul(-1), 0), false);
        TrackNode b1 = g.addNode(Pose.level(center.sub(r.mul(5)), r.mul(-1), 0), true);
        TrackSegment cross = g.connectAny(b0.id(), b1.id(), SegmentType.STATION, 1.0);

        // Same endpoints as main with the opposite heading: the main piece turned by 180°.
        TrackNode c0 = g.addNode(Pose.level(a1.pose().pos(), f.mul(-1), 0), false);
        TrackNode c1 = g.addNode(Pose.level(a0.pose().pos(), f.mul(-1), 0), true);
        TrackSegment turned = g.connectAny(c0.id(), c1.id(), SegmentType.STATION, 1.0);

        for (TrackSegment seg : List.of(main, cross, turned)) {
            g.replaceSegment(seg.withElement("turntable").withLook(look));
        }
        SegmentGroup group = g.addGroup(SegmentGroup.Kind.TURNTABLE,
                List.of(main.id(), cross.id(), turned.id()));
        // turnedEnd is c1, which sits at the main start position.
        return new Turntable(a0.id(), a1.id(), c1.id(), group.id());
    }

    /**
     * Index of the group member that faces opposite to the active member, or -1
     * if there is none.
     */
    public static int reversedState(TrackGraph g, SegmentGroup group) {
        SegmentCurve active = g.curve(group.active());
        Vec t = active.frameAt(active.length() / 2).tangent();
        for (int i = 0; i < group.segments().size(); i++) {
            SegmentCurve c = g.curve(group.segments().get(i));
            // For unit tangents, dot < −0.9 means more than about 154° apart, so the active member
            // itself (dot near +1) never matches. Only midpoint tangents are compared.
            if (c.frameAt(c.length() / 2).tangent().dot(t) < -0.9) return i;
        }
        return -1;
    }

    /**
     * Look of the incoming segment, or DEFAULT at a chain start.
     */
    public static TrackLook lookBefore(TrackGraph g, int node) {
        TrackSegment in = g.incoming(node);
        return in != null ? in.look() : TrackLook.DEFAULT;
    }

    /** Connects two nodes and re-smooths around both ends. */
    public static TrackSegment connectSmooth(TrackGraph g, int from, int to) {
        TrackLook look = lookBefore(g, from);
        TrackSegment seg = g.connectAny(from, to, SegmentType.NORMAL, 1.0);
        g.replaceSegment(seg = seg.withLook(look));
        resmoothAround(g, from);
        resmoothAround(g, to);
        return seg;
    }

    // --- Picking -----------------------------------------------------------

    /** Nearest node center within {@code radius} of the ray (eye + t*look, t in [0, maxDist]). */
    public static TrackNode pickNode(TrackGraph g, Vec eye, Vec look, double maxDist, double radius) {
        TrackNode best = null;
        double bestT = Double.MAX_VALUE;
        for (TrackNode n : g.nodes()) {
            Vec d = n.pose().pos().sub(eye);
            // t is the distance along the ray only when look is unit length.
            double t = d.dot(look);
            if (t < 0 || t > maxDist) continue;
            double perp = d.sub(look.mul(t)).length();
            // Picks the node nearest the eye among those within radius, not the one closest to the
            // ray; on a tie the first one found wins.
            if (perp <= radius && t < bestT) {
                bestT = t;
                best = n;
            }
        }
        return best;
    }

    /**
     * Nearest point on any track segment within {@code radius} of the ray,
     * sampled every 0.5 along the curves. Hidden segments are skipped.
     */
    public static TrackPos pickTrack(TrackGraph g, Vec eye, Vec look, double maxDist, double radius) {
        TrackPos best = null;
        double bestT = Double.MAX_VALUE;
        for (TrackSegment seg : g.segments()) {
            if (g.hidden(seg.id())) continue;
            SegmentCurve c = g.curve(seg.id());
            for (double s = 0; s <= c.length(); s += 0.5) {
                Vec d = c.frameAt(s).pos().sub(eye);
                double t = d.dot(look);
                // Depth is checked first, so the perpendicular distance is computed only for
                // samples nearer than the current best.
                if (t < 0 || t > maxDist || t >= bestT) continue;
                if (d.sub(look.mul(t)).length() <= radius) {
                    bestT = t;
                    best = new TrackPos(seg.id(), s);
                }
            }
        }
        return best;
    }

    /**
     * Samples a chain of poses starting at {@code start}, curving through each
     * pose with the given tension, one frame per unit of length.
     */
    public static List<Frame> sampleChain(Pose start, List<Pose> poses, double tension) {
        List<Frame> out = new ArrayList<>();
        Pose a = start;
        for (Pose b : poses) {
            SegmentCurve c = new SegmentCurve(a.pos(), a.dir(), a.up(),
                    b.pos(), b.dir(), b.up(), tension);
            // Starts at 1, so each curve's start point (the previous end) is not repeated. Empty
            // poses give an empty list.
            for (double s = 1; s <= c.length(); s += 1.0) {
                out.add(c.frameAt(s));
            }
            a = b;
        }
        return out;
    }

    /**
     * Grid-based check whether any sample point lies within {@code minDist} of
     * placed track (sampled every 1 along the curves). Samples and track points
     * within 4 of {@code ignoreNear} are skipped.
     */
    public static boolean hitsExistingTrack(TrackGraph g, List<Frame> samples,
                                            Vec ignoreNear, double minDist) {
        Map<Long, List<Vec>> grid = new HashMap<>();
        for (TrackSegment seg : g.segments()) {
            SegmentCurve c = g.curve(seg.id());
            for (double s = 0; s <= c.length(); s += 1.0) {
                Vec p = c.frameAt(s).pos();
                grid.computeIfAbsent(cell(p), k -> new ArrayList<>()).add(p);
            }
        }
        for (Frame f : samples) {
            Vec p = f.pos();
            if (p.sub(ignoreNear).length() < 4.0) continue;
            int cx = (int) Math.floor(p.x() / 4.0);
            int cy = (int) Math.floor(p.y() / 4.0);
            int cz = (int) Math.floor(p.z() / 4.0);
            // Only the 27 cells around the sample are searched, so every track point within
            // minDist is found only when minDist is at most the cell size of 4.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        List<Vec> list = grid.get(key(cx + dx, cy + dy, cz + dz));
                        if (list == null) continue;
                        for (Vec q : list) {
                            // Track points near ignoreNear are skipped as well, so the new piece's
                            // own joint with existing track never counts as a hit.
                            if (q.sub(p).length() < minDist && q.sub(ignoreNear).length() >= 4.0) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private static long cell(Vec p) {
        return key((int) Math.floor(p.x() / 4.0), (int) Math.floor(p.y() / 4.0),
                (int) Math.floor(p.z() / 4.0));
    }

    private static long key(int x, int y, int z) {
        // Packs three cell indices into 21 bits each. Masking wraps negatives (x = -1 becomes
        // 0x1FFFFF), so cells 2^21 apart share a key. A shared key only adds candidates; the exact
        // distance test still decides.
        return (x & 0x1FFFFFL) | ((y & 0x1FFFFFL) << 21) | ((z & 0x1FFFFFL) << 42);
    }

    // --- Runnable check ----------------------------------------------------

    public enum Verdict {
        /** No stations at all in the graph. */
        NO_STATION,
        /** The track from the station does not lead back to it. */
        OPEN_TRACK,
        /** The train completed a lap and came back to the station. */
        OK,
        /** The train stopped mid-track or did not finish in time. */
        TOO_SLOW,
        /** The train stopped at a blocked track end. */
        TRACK_END
    }

    /** Outcome of a test run, with the element to blame. */
    public record Report(Verdict verdict, String element, double maxSpeed, double maxHeightGain,
                         int seconds) {
    }

    /**
     * Simulates one lap: dispatch from the first station and watch whether the
     * train stalls, hits a track end, or comes back to the station.
     * {@code element} names the element near the train when it stalled.
     */
    public static Report testRun(TrackGraph g, int cars) {
        TrackSegment station = null;
        for (TrackSegment s : g.segments()) {
            if (s.type() == SegmentType.STATION) {
                station = s;
                break;
            }
        }
        if (station == null) {
            return new Report(Verdict.NO_STATION, "", 0, 0, 0);
        }
        // Walk forward from the station; at a dead end, continue from another
        // member of the segment's group.
        int seg = station.id();
        boolean closed = false;
        // At most one step more than there are segments. A cycle further down that never returns
        // to the station therefore ends as OPEN_TRACK instead of looping forever.
        for (int i = 0; i < g.segments().size() + 1; i++) {
            TrackSegment next = g.outgoing(g.segment(seg).to());
            if (next == null) {
                // At a dead end, take the continuation of any other group member, e.g. a
                // transfer's side station with its braked exit.
                SegmentGroup gr = g.groupOf(seg);
                if (gr != null) {
                    for (int other : gr.segments()) {
                        TrackSegment o = g.segment(other);
                        TrackSegment after = o == null ? null : g.outgoing(o.to());
                        if (other != seg && after != null) {
                            next = after;
                            break;
                        }
                    }
                }
            }
            if (next == null) break;
            if (next.id() == station.id()) {
                closed = true;
                break;
            }
            seg = next.id();
        }
        if (!closed) {
            return new Report(Verdict.OPEN_TRACK, "", 0, 0, 0);
        }
        // Place the test train near the end of the station, then dispatch it.
        double stop = g.curve(station.id()).length() - 1.0;
        TrainSim sim = new TrainSim(new TrackPos(station.id(), Math.max(0, stop)), cars, CoasterTrainEntity.CAR_SPACING);
        sim.mode = TrainSim.Mode.HOLDING;
        sim.dispatch();

        // Taken before the graph is copied; the height gain is measured from this point.
        double startY = g.frameAt(sim.head).pos().y();
        double maxSpeed = 0;
        double maxGain = 0;
        boolean left = false;
        int stuck = 0;
        g = g.copy(); // the simulation and platform automation work on a copy
        PlatformAutomation platforms = new PlatformAutomation();
        // 20 ticks per second for at most 600 seconds, i.e. 12000 steps of 0.05.
        for (int tick = 0; tick < 20 * 600; tick++) {
            sim.step(g, 0.05);
            platforms.tick(g, sim);
            // The lap counts once the train has left the station and holds on it again.
            TrackSegment cur = g.segment(sim.head.segment());
            // Any non-station segment counts as having left, so passing through another station
            // segment does not.
            if (cur.type() != SegmentType.STATION) {
                left = true;
            }
            if (left && sim.mode == TrainSim.Mode.HOLDING && cur.id() == station.id()) {
                // Whole seconds, truncated.
                return new Report(Verdict.OK, "", maxSpeed, maxGain, tick / 20);
            }
            maxSpeed = Math.max(maxSpeed, Math.abs(sim.speed));
            maxGain = Math.max(maxGain, g.frameAt(sim.head).pos().y() - startY);
            // The run fails when the train stays at (near) zero speed, either way, for three
            // seconds outside the station.
            if (left && sim.mode == TrainSim.Mode.RUNNING && Math.abs(sim.speed) <= 0.01) {
                // 61 consecutive stalled ticks is just over three seconds. The counter restarts
                // whenever the condition above fails.
                if (++stuck > 60) {
                    // Probes 0.5 ahead: a blocked move means the train sits at a track end rather
                    // than lacking speed.
                    Verdict v = g.move(sim.head, 0.5).blocked() ? Verdict.TRACK_END : Verdict.TOO_SLOW;
                    return new Report(v, elementNear(g, sim.head), maxSpeed, maxGain, tick / 20);
                }
            } else {
                stuck = 0;
            }
        }
        return new Report(Verdict.TOO_SLOW, elementNear(g, sim.head), maxSpeed, maxGain, 600);
    }

    /**
     * Finds the element at {@code pos}: the element of the segment under the
     * train, else the first element within the next four segments ahead.
     */
    private static String elementNear(TrackGraph g, TrackPos pos) {
        TrackSegment s = g.segment(pos.segment());
        // Checks the segment under the head first, then up to four segments ahead. Returns an
        // empty string if none has an element or the track ends.
        if (!s.element().isEmpty()) return s.element();
        TrackSegment n = s;
        for (int i = 0; i < 4; i++) {
            n = g.outgoing(n.to());
            if (n == null) break;
            if (!n.element().isEmpty()) return n.element();
        }
        return "";
    }
}
