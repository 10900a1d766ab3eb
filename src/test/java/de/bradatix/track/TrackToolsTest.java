/*
 * Exercises the track tools on fresh graphs: two rides closed with connectSmooth must get an OK
 * verdict from testRun, and PlatformMove must carry a frame from one elevator piece onto an
 * opposite-running one. Each test builds its own TrackGraph, so no state is shared.
 */
package de.bradatix.track;

import de.bradatix.GameTest;
import de.bradatix.element.ElementKind;
import de.bradatix.math.Frame;
import de.bradatix.math.Pose;
import de.bradatix.math.Vec;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TrackToolsTest {

    /** The ride appended as the build menu does; it closes behind the station without crossing itself. */
    @Test
    void appendedRideClosedSmoothPassesTestRun() {
        TrackGraph g = new TrackGraph();
        int[] ends = GameTest.appendRide(g, 0, 64);
        // Before the last end is joined back, the same check reports an open track rather than OK.
        assertEquals(TrackTools.Verdict.OPEN_TRACK, TrackTools.testRun(g, 4).verdict());
        // Joins the ride's two free ends, as the second test joins the last appended node back to
        // the first.
        TrackTools.connectSmooth(g, ends[1], ends[0]);
        TrackTools.Report r = TrackTools.testRun(g, 4);
        assertEquals(TrackTools.Verdict.OK, r.verdict(), r.toString());
    }

    /** A backward launch sends the train back into its station; seconds of riding backward are no stall. */
    @Test
    void backwardLaunchIntoTheStationPassesTestRun() {
        TrackGraph g = new TrackGraph();
        int first = g.addNode(Pose.level(new Vec(0, 64, 0.5), new Vec(0, 0, 1), 0), true).id();
        int a = TrackTools.appendElement(g, first, ElementKind.STATION).id();
        a = TrackTools.appendElement(g, a, ElementKind.STRAIGHT, false, new double[]{20}).id();
        a = TrackTools.appendElement(g, a, ElementKind.LAUNCH_BACK).id();
        a = TrackTools.appendElement(g, a, ElementKind.CURVE_RIGHT, false, new double[]{12, 180, 45, 0}).id();
        TrackTools.connectSmooth(g, a, first);
        TrackTools.Report r = TrackTools.testRun(g, 4);
        assertEquals(TrackTools.Verdict.OK, r.verdict(), r.toString());
    }

    /** A moving piece whose other position runs the opposite way turns half round on the way. */
    @Test
    void platformMoveTurnsHalfRoundOntoAnOppositePiece() {
        TrackGraph g = new TrackGraph();
        // The low piece runs +x from x=0 to x=10 at y=64; the high piece runs -x from x=10 back to
        // x=0 at y=70, so the two point opposite ways.
        int a0 = g.addNode(Pose.level(new Vec(0, 64, 0), new Vec(1, 0, 0), 0), false).id();
        int a1 = g.addNode(Pose.level(new Vec(10, 64, 0), new Vec(1, 0, 0), 0), false).id();
        int b0 = g.addNode(Pose.level(new Vec(10, 70, 0), new Vec(-1, 0, 0), 0), false).id();
        int b1 = g.addNode(Pose.level(new Vec(0, 70, 0), new Vec(-1, 0, 0), 0), false).id();
        TrackSegment low = g.connect(a0, a1, SegmentType.STATION, 1.0);
        TrackSegment high = g.connect(b0, b1, SegmentType.STATION, 1.0);
        SegmentGroup elevator = g.addGroup(SegmentGroup.Kind.ELEVATOR, List.of(low.id(), high.id()));
        PlatformMove move = PlatformMove.of(g, elevator, 1);
        assertEquals(Math.PI, move.angle(), 1e-9);
        // The frame 5 along the 10-long low piece sits at its middle; turned half round and raised
        // 6, it keeps x=5, lands at y=70, its tangent flips from +x to -x and up stays vertical.
        Frame end = move.apply(g.curve(low.id()).frameAt(5), 1);
        assertEquals(0, end.pos().sub(new Vec(5, 70, 0)).length(), 1e-6);
        assertEquals(0, end.tangent().sub(new Vec(-1, 0, 0)).length(), 1e-6);
        assertEquals(0, end.up().sub(Vec.UP).length(), 1e-6);
    }
}
