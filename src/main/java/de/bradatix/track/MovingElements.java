package de.bradatix.track;

import de.bradatix.element.Elements;
import de.bradatix.math.Frame;
import de.bradatix.math.Pose;
import de.bradatix.math.SegmentCurve;
import de.bradatix.math.Vec;

import java.util.ArrayList;
import java.util.List;

/** Moving track elements. Each element is a chain of segments plus a platform group whose
 *  {@link PlatformMove} moves the geometry. */
public final class MovingElements {

    private MovingElements() {}

    public static final String ELEVATOR = "elevator";
    public static final String TILT = "tilt";
    public static final String TILT_SIDE = "tilt_side";
    public static final String DROP_TRACK = "drop_track";
    public static final String SEESAW = "seesaw";

    /** Climb angle of the tilt element's raised piece. */
    public static final double TILT_UP_DEG = 28.0;
    /** Length of a single platform piece. */
    public static final double PIECE = 5.0;

    /** Segment markers that decide whether a spin piece locks; see {@link #spinLocked}. */
    public static final String SPIN_FREE = "spin_free";
    public static final String SPIN_LOCK = "spin_lock";

    public static final double SEESAW_SPEED = 1.6;
    /** Peak heel of the seesaw sway (radians). */
    public static final double SEESAW_ANGLE = Math.toRadians(16.0);

    /** @return the endpoint node and the group all pieces belong to */
    public record Placed(int endNode, int groupId) {}

    /**
     * Positive downRad tips dir below flat and leans up forward; negative climbs. With flat a unit
     * horizontal vector, dir and up stay unit and perpendicular. At 0, dir is flat and up is UP.
     */
    private static Pose pitched(Vec pos, Vec flat, double downRad) {
        Vec dir = flat.mul(Math.cos(downRad)).sub(Vec.UP.mul(Math.sin(downRad)));
        Vec up = Vec.UP.mul(Math.cos(downRad)).add(flat.mul(Math.sin(downRad)));
        return new Pose(pos, dir, up);
    }

    /**
     * withElement/withLook return a new segment, so it is stored back and returned; group ids must
     * come from this returned copy.
     */
    private static TrackSegment piece(TrackGraph g, int from, int to, SegmentType t, String el,
                                      TrackLook look) {
        TrackSegment seg = g.connectAny(from, to, t, 1.0);
        seg = seg.withElement(el).withLook(look);
        g.replaceSegment(seg);
        return seg;
    }

    /** Two-piece drop forward and down from {@code from}, ending in a level end node. */
    private static TrackNode dropOut(TrackGraph g, int from, Vec f, double drop, String el,
                                     TrackLook look) {
        Vec p = g.node(from).pose().pos();
        // The mid node's slope is atan(1/0.75), about 53° down. It sits 0.45·drop ahead and
        // 0.5·drop down; the level end is 1.55·drop ahead and the full drop down.
        Vec dropDir = f.mul(0.75).sub(Vec.UP).normalize();
        TrackNode mid = g.addNode(Pose.level(p.add(f.mul(drop * 0.45)).sub(Vec.UP.mul(drop * 0.5)),
                dropDir, 0), false);
        piece(g, from, mid.id(), SegmentType.NORMAL, el, look);
        // Only the end node is added with true.
        TrackNode end = g.addNode(Pose.level(p.add(f.mul(drop * 1.55)).sub(Vec.UP.mul(drop)), f, 0), true);
        piece(g, mid.id(), end.id(), SegmentType.NORMAL, el, look);
        return end;
    }

    /** Elevator: a level bottom station and a raised, pitched top station forming one group,
     *  followed by a drop out of the top. {@code height} the lift height, {@code tiltDeg}
     *  the pitch of the top piece, {@code length} the piece length, {@code drop} the exit drop. */
    public static Placed placeElevator(TrackGraph g, int startNode, Vec f, TrackLook look,
                                       double height, double tiltDeg, double length, double drop) {
        TrackNode a0 = g.node(startNode);
        double t = Math.toRadians(tiltDeg);
        TrackNode a1 = g.addNode(Pose.level(a0.pose().pos().add(f.mul(length)), f, 0), false);
        TrackSegment bottom = piece(g, a0.id(), a1.id(), SegmentType.STATION, ELEVATOR, look);
        // The top piece is centred over the middle of the bottom piece, so the group's move is a
        // straight rise of height plus the pitch.
        Vec center = a0.pose().pos().add(f.mul(length / 2)).add(Vec.UP.mul(height));
        Vec d = pitched(center, f, t).dir();
        TrackNode t0 = g.addNode(pitched(center.sub(d.mul(length / 2)), f, t), false);
        TrackNode t1 = g.addNode(pitched(center.add(d.mul(length / 2)), f, t), false);
        TrackSegment top = piece(g, t0.id(), t1.id(), SegmentType.STATION, ELEVATOR, look);
        // the drop must not reach below the bottom station
        double room = t1.pose().pos().y() - a0.pose().pos().y();
        TrackNode end = dropOut(g, t1.id(), f, Math.max(2.0, Math.min(drop, room)), ELEVATOR, look);
        SegmentGroup group = g.addGroup(SegmentGroup.Kind.ELEVATOR,
                List.of(bottom.id(), top.id()));
        return new Placed(end.id(), group.id());
    }

    /** Tilt: a chain climb at {@link #TILT_UP_DEG} into an uphill platform piece; the group's
     *  other piece shares its centre but is pitched by {@code tiltDeg}, followed by a drop.
     *  {@code height} the minimum height of the platform centre. */
    public static Placed placeTilt(TrackGraph g, int startNode, Vec f, TrackLook look,
                                   double height, double tiltDeg) {
        TrackNode a0 = g.node(startNode);
        double up = Math.toRadians(TILT_UP_DEG);
        double down = Math.toRadians(tiltDeg);
        // Unit climb direction, TILT_UP_DEG above f.
        Vec u = pitched(Vec.ZERO, f, -up).dir();
        // curved entry of radius r into the climb, then a straight chain section up to the platform
        double r = 8;
        // With r 8 and 28°, arcRise ≈ 0.94 and arcRun ≈ 3.76.
        double arcRise = r * (1 - Math.cos(up));
        double arcRun = r * Math.sin(up);
        // The 0.5 margin keeps straight at least 0.5/sin 28° ≈ 1.06. Example: height 6 gives
        // straight ≈ (6 − 1.17 − 0.94)/0.47 ≈ 8.3.
        double centerY = Math.max(height, arcRise + Math.sin(up) * PIECE / 2 + 0.5);
        double straight = (centerY - Math.sin(up) * PIECE / 2 - arcRise) / Math.sin(up);
        Vec p = a0.pose().pos();
        TrackNode e1 = g.addNode(pitched(p.add(f.mul(arcRun)).add(Vec.UP.mul(arcRise)), f, -up), false);
        piece(g, a0.id(), e1.id(), SegmentType.CHAIN_LIFT, TILT, look);
        TrackNode p0 = e1;
        if (straight > 0.3) {
            p0 = g.addNode(pitched(e1.pose().pos().add(u.mul(straight)), f, -up), false);
            piece(g, e1.id(), p0.id(), SegmentType.CHAIN_LIFT, TILT, look);
        }
        // Both platform pieces share this centre, so switching between them rotates about it.
        Vec center = p0.pose().pos().add(u.mul(PIECE / 2));
        TrackNode p1 = g.addNode(pitched(center.add(u.mul(PIECE / 2)), f, -up), false);
        TrackSegment upPiece = piece(g, p0.id(), p1.id(), SegmentType.STATION, TILT, look);
        Vec dn = pitched(Vec.ZERO, f, down).dir();
        TrackNode q0 = g.addNode(pitched(center.sub(dn.mul(PIECE / 2)), f, down), false);
        TrackNode q1 = g.addNode(pitched(center.add(dn.mul(PIECE / 2)), f, down), false);
        TrackSegment downPiece = piece(g, q0.id(), q1.id(), SegmentType.STATION, TILT, look);
        // Drop depth q1.y − p.y ends the exit level with the start node.
        TrackNode end = dropOut(g, q1.id(), f, Math.max(2.0, q1.pose().pos().y() - p.y()), TILT, look);
        SegmentGroup group = g.addGroup(SegmentGroup.Kind.TILT, List.of(upPiece.id(), downPiece.id()));
        return new Placed(end.id(), group.id());
    }

    /** Side tilt: a level piece and a banked piece in one group, followed by a banked helix.
     *  {@code bankDeg} the roll, {@code turnDeg} the total turn of the helix,
     *  {@code right} the direction. */
    public static Placed placeTiltSide(TrackGraph g, int startNode, Vec f, TrackLook look,
                                       double bankDeg, double turnDeg, boolean right) {
        TrackNode a0 = g.node(startNode);
        // A right turn banks positive and a left turn negative.
        double bank = Math.toRadians(bankDeg) * (right ? 1 : -1);
        Vec p = a0.pose().pos();
        TrackNode a1 = g.addNode(Pose.level(p.add(f.mul(PIECE)), f, 0), false);
        TrackSegment flat = piece(g, a0.id(), a1.id(), SegmentType.STATION, TILT_SIDE, look);
        // s0 and s1 are separate nodes at a0's and a1's positions; the two pieces differ only in
        // roll.
        TrackNode s0 = g.addNode(Pose.level(p, f, bank), false);
        TrackNode s1 = g.addNode(Pose.level(a1.pose().pos(), f, bank), false);
        TrackSegment tilted = piece(g, s0.id(), s1.id(), SegmentType.STATION, TILT_SIDE, look);
        // banked helix leaving the tilted piece
        Elements.Result curve = Elements.helix(s1.pose(), 7, turnDeg / 360.0, 2.5, right, bankDeg);
        int prev = s1.id();
        TrackNode last = s1;
        for (Pose pose : curve.poses()) {
            last = g.addNode(pose, false);
            TrackSegment seg = g.connectAny(prev, last.id(), SegmentType.NORMAL, curve.tension());
            g.replaceSegment(seg.withElement(TILT_SIDE).withLook(look));
            prev = last.id();
        }
        // The last helix node is re-stored as the end node. With no helix poses, that is s1.
        g.putNode(new TrackNode(last.id(), last.pose(), true, 0));
        SegmentGroup group = g.addGroup(SegmentGroup.Kind.TILT_SIDE, List.of(flat.id(), tilted.id()));
        return new Placed(last.id(), group.id());
    }

    /** Drop track: a level top piece and the same piece {@code drop} blocks lower in one
     *  group, followed by a short level exit. */
    public static Placed placeDropTrack(TrackGraph g, int startNode, Vec f, TrackLook look,
                                        double drop) {
        TrackNode a0 = g.node(startNode);
        Vec p = a0.pose().pos();
        TrackNode a1 = g.addNode(Pose.level(p.add(f.mul(PIECE)), f, 0), false);
        TrackSegment top = piece(g, a0.id(), a1.id(), SegmentType.STATION, DROP_TRACK, look);
        // A positive drop puts the second piece that far straight below the first.
        Vec down = Vec.UP.mul(-drop);
        TrackNode b0 = g.addNode(Pose.level(p.add(down), f, 0), false);
        TrackNode b1 = g.addNode(Pose.level(a1.pose().pos().add(down), f, 0), false);
        TrackSegment bottom = piece(g, b0.id(), b1.id(), SegmentType.STATION, DROP_TRACK, look);
        // Only the lower piece gets an exit, 3 blocks long.
        TrackNode end = g.addNode(Pose.level(b1.pose().pos().add(f.mul(3)), f, 0), true);
        piece(g, b1.id(), end.id(), SegmentType.NORMAL, DROP_TRACK, look);
        SegmentGroup group = g.addGroup(SegmentGroup.Kind.DROP, List.of(top.id(), bottom.id()));
        return new Placed(end.id(), group.id());
    }

    /** Places the element in a fresh graph and returns its node poses, the end node last;
     *  the live graph is not touched. */
    public static List<Pose> preview(String element, Pose start, double[] v) {
        TrackGraph g = new TrackGraph();
        // Pitch is dropped; only the heading of start is kept.
        Vec f = new Vec(start.dir().x(), 0, start.dir().z()).normalize();
        TrackNode a0 = g.addNode(Pose.level(start.pos(), f, 0), false);
        // Layout of v: elevator takes height, tilt, length, drop; tilt takes height, tilt; side
        // tilt takes bank, turn and right when v[2] > 0.5. Any other name, SEESAW included, places
        // a drop track from v[0].
        Placed placed = switch (element) {
            case ELEVATOR -> placeElevator(g, a0.id(), f, TrackLook.DEFAULT, v[0], v[1], v[2], v[3]);
            case TILT -> placeTilt(g, a0.id(), f, TrackLook.DEFAULT, v[0], v[1]);
            case TILT_SIDE -> placeTiltSide(g, a0.id(), f, TrackLook.DEFAULT, v[0], v[1], v[2] > 0.5);
            default -> placeDropTrack(g, a0.id(), f, TrackLook.DEFAULT, v[0]);
        };
        List<Pose> out = new ArrayList<>();
        // Intermediate nodes come in g.nodes() order without the start; the end is appended last.
        for (TrackNode n : g.nodes()) {
            if (n.id() != a0.id() && n.id() != placed.endNode()) out.add(n.pose());
        }
        out.add(g.node(placed.endNode()).pose());
        return out;
    }

    /** Whether a spin piece is locked, decided by the nearest spin_free/spin_lock marker
     *  found walking backwards (up to a station) and then forwards (up to a station outside
     *  a group). {@code true} = lock; no marker means free. */
    public static boolean spinLocked(TrackGraph graph, TrackSegment seg) {
        // walk backwards from seg itself first, then forwards past it
        TrackSegment at = seg;
        // Capped at 300 steps and stopped on returning to seg. A station's own marker is read
        // before the walk stops there.
        for (int guard = 0; guard < 300 && at != null; guard++) {
            if (SPIN_FREE.equals(at.element())) return false;
            if (SPIN_LOCK.equals(at.element())) return true;
            if (at.type() == SegmentType.STATION) break;
            at = graph.incoming(at.from());
            if (at == seg) break;
        }
        at = seg;
        // Markers ahead count with the opposite meaning: spin_free ahead locks and spin_lock ahead
        // frees.
        for (int guard = 0; guard < 300; guard++) {
            at = graph.outgoing(at.to());
            if (at == null || at == seg) break;
            if (SPIN_FREE.equals(at.element())) return true;
            if (SPIN_LOCK.equals(at.element())) return false;
            // Grouped stations are walked through; only an ungrouped station ends the search.
            if (at.type() == SegmentType.STATION && graph.groupOf(at.id()) == null) break;
        }
        return false;
    }

    /** Seesaw sway angle (radians) at ride progress u: zero at both ends, a damped first
     *  swing, a quick swing across, then a decaying oscillation back to zero. */
    public static double seesawAngle(double u) {
        // The pieces join without jumps. At u 0.08 the first swing gives 0. At 0.42 it gives ≈
        // SEESAW_ANGLE. At 0.50 both the swing across and the decay give −1.15·SEESAW_ANGLE. At
        // 0.80 the decay reaches 0.
        if (u <= 0.08 || u >= 0.80) return 0;
        if (u < 0.42) { // first swing: damped approach to the peak
            double s = (u - 0.08) / 0.34;
            return SEESAW_ANGLE * (1 - Math.exp(-9 * s) * Math.cos(Math.PI * 5 * s));
        }
        if (u < 0.50) return SEESAW_ANGLE * (1 - 2.15 * smooth((u - 0.42) / 0.08)); // swing across
        double t = (u - 0.50) / 0.30; // second swing: decaying oscillation
        return -1.15 * SEESAW_ANGLE * Math.pow(1 - t, 1.5) * Math.cos(Math.PI * 3 * t);
    }

    /**
     * Maps 0→0 and 1→1 with zero slope at both ends.
     */
    private static double smooth(double t) { return t * t * (3 - 2 * t); }

    /** The frame rotated by {@code angle} radians about the right axis through the
     *  curve's midpoint. */
    public static Frame seesaw(SegmentCurve curve, Frame f, double angle) {
        // The pivot is the curve's midpoint and the axis is its right vector there.
        if (angle == 0) return f;
        Frame mid = curve.frameAt(curve.length() / 2);
        Vec axis = mid.right();
        Vec r = f.pos().sub(mid.pos()).rotate(axis, angle);
        return new Frame(mid.pos().add(r), f.tangent().rotate(axis, angle), f.up().rotate(axis, angle));
    }
}
