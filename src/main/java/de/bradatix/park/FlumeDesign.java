/*
 * Builds a fixed closed flume circuit from waypoints given as forward, right and up offsets from
 * the start along a flattened heading. Every waypoint becomes one node. Segment i runs from node i
 * to node i+1, the last one wrapping back to the station node, and takes its type and element from
 * waypoint i. Fixed waypoints mark straight segments whose end nodes stay unsmoothed, and all
 * nodes are resmoothed only after every segment exists. It returns the start node together with
 * the station and splash segment ids.
 */
package de.bradatix.park;

import de.bradatix.math.Pose;
import de.bradatix.math.Vec;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackLook;
import de.bradatix.track.TrackNode;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackTools;

import java.util.ArrayList;
import java.util.List;

/** Фиксированный флюм-дизайн: замкнутый путь по опорным точкам (вперёд, вправо, вверх) относительно старта, со станцией, лифтами, спусками и splash. */
public final class FlumeDesign {
    private FlumeDesign() {}

    /**
     * A waypoint holds offsets along forward, right and up, plus the type and element label of the
     * segment that starts at it; fixed means that segment is a straight whose two end nodes keep
     * its direction.
     */
    private record P(double fwd, double right, double up, SegmentType type, boolean fixed, String element) {
        static P p(double f, double r, double u) { return new P(f, r, u, SegmentType.NORMAL, false, ""); }

        static P straight(double f, double r, double u, SegmentType type, String element) {
            return new P(f, r, u, type, true, element);
        }
    }

    /**
     * The last waypoint (-7,0,0) sits just behind the station at the origin, so the wrapping
     * segment arrives along the forward heading.
     */
    private static List<P> plan() {
        List<P> w = new ArrayList<>();
        w.add(P.straight(0, 0, 0, SegmentType.STATION, "station"));
        w.add(P.p(16, 0, 0));
        w.add(P.p(24, 4, 0));
        w.add(P.straight(28, 10, 0, SegmentType.CHAIN_LIFT, "lift_hill"));
        w.add(P.p(28, 40, 22));
        w.add(P.p(32, 50, 22));
        w.add(P.p(42, 56, 22));
        w.add(P.p(55, 54, 22));
        w.add(P.p(64, 60, 22));
        w.add(P.straight(68, 65, 22, SegmentType.NORMAL, "slope_down"));
        w.add(P.p(78, 74, 16));
        w.add(P.p(90, 78, 16));
        w.add(P.p(100, 73, 16));
        w.add(P.p(110, 77, 16));
        w.add(P.p(115, 87, 16));
        w.add(P.straight(116, 93, 16, SegmentType.CHAIN_LIFT, "lift_hill"));
        w.add(P.p(115, 110, 24));
        w.add(P.p(108, 117, 24));
        w.add(P.p(96, 117, 24));
        w.add(P.straight(89, 115, 24, SegmentType.NORMAL, "slope_down"));
        w.add(P.p(76, 112, 18));
        w.add(P.p(64, 116, 18));
        w.add(P.p(52, 118, 18));
        w.add(P.p(42, 114, 18));
        w.add(P.straight(36, 112, 18, SegmentType.CHAIN_LIFT, "lift_hill"));
        w.add(P.p(16, 112, 28));
        w.add(P.p(10, 110, 28));
        w.add(P.p(6, 104, 28));
        w.add(P.straight(6, 99, 28, SegmentType.NORMAL, "slope_down"));
        w.add(P.straight(6, 58, 0, SegmentType.BRAKE, "splash"));
        w.add(P.p(6, 40, 0));
        w.add(P.p(4, 30, 0));
        w.add(P.p(-1, 22, 0));
        w.add(P.p(-8, 16, 0));
        w.add(P.p(-14, 11, 0));
        w.add(P.p(-17, 5, 0));
        w.add(P.p(-14, 1, 0));
        w.add(P.p(-7, 0, 0));
        return w;
    }

    public record Built(int startNode, int stationSegment, int splashSegment) {}

    public static Built build(TrackGraph g, Vec start, Vec facing, TrackLook look) {
        Vec f = new Vec(facing.x(), 0, facing.z()).normalize();
        // Cross product of the flat heading with UP; for f = (0,0,1) it is (-1,0,0).
        Vec right = f.cross(Vec.UP).normalize();
        List<P> plan = plan();
        List<Vec> pos = new ArrayList<>();
        // Example: waypoint (28,40,22) lands 28 units along f, 40 along right and 22 above start.
        for (P p : plan) pos.add(start.add(f.mul(p.fwd())).add(right.mul(p.right())).add(Vec.UP.mul(p.up())));
        List<Integer> nodes = new ArrayList<>();
        int n = plan.size();
        for (int i = 0; i < n; i++) {
            P p = plan.get(i);
            // Indexes wrap, so waypoint 0 sees the last waypoint as its predecessor and the last
            // waypoint sees waypoint 0 as next.
            P before = plan.get(((i - 1) + n) % n);
            Vec next = pos.get((i + 1) % n);
            Vec dir = p.fixed() ? next.sub(pos.get(i)) : f;
            // Knoten am Anfang oder Ende einer festen Geraden übernehmen deren Richtung und werden nicht geglättet.
            boolean endOfStraight = before.fixed();
            // This overrides a fixed waypoint's own direction when it directly follows another
            // fixed one: the splash point (6,58,0) follows the slope_down point (6,99,28), so its
            // direction is (0,-41,-28) in plan terms, pointing down the slope rather than along
            // the splash.
            if (endOfStraight) dir = pos.get(i).sub(pos.get(((i - 1) + n) % n));
            boolean smooth = !p.fixed() && !endOfStraight;
            Vec flat = new Vec(dir.x(), 0, dir.z()).normalize();
            // Straights keep their full direction including slope; smoothed nodes only get the
            // flat heading f until resmoothing replaces it.
            Vec d = p.fixed() || endOfStraight ? dir.normalize() : flat;
            TrackNode node = g.addNode(new Pose(pos.get(i), d, Vec.UP), smooth);
            // Rewrites the node with roll 0 and the computed smooth flag.
            g.putNode(new TrackNode(node.id(), node.pose(), smooth, 0));
            nodes.add(node.id());
        }
        // Both stay -1 if the plan has no station or splash waypoint.
        int station = -1, splash = -1;
        for (int i = 0; i < n; i++) {
            P p = plan.get(i);
            TrackSegment seg = g.connectAny(nodes.get(i), nodes.get((i + 1) % n), p.type(), 1.0);
            seg = seg.withElement(p.element()).withLook(look);
            // The splash segment alone gets a set speed of 3.0.
            if (p.element().equals("splash")) seg = seg.withSpeed(3.0);
            g.replaceSegment(seg);
            if (p.type() == SegmentType.STATION) station = seg.id();
            if (p.element().equals("splash")) splash = seg.id();
        }
        // Runs only once the loop is fully connected, so every node already has its segments on
        // both sides.
        for (int id : nodes) TrackTools.resmooth(g, id);
        return new Built(nodes.getFirst(), station, splash);
    }
}
