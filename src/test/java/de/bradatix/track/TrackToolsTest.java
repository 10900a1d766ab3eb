package de.bradatix.track;

import de.bradatix.element.ElementKind;
import de.bradatix.math.Pose;
import de.bradatix.math.Vec;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TrackToolsTest {

    /**
     * Station, lift hill, a half turn, a straight back north past the start, a half turn and a
     * brake, appended as the build menu does; it closes behind the station without crossing itself.
     */
    static int[] appendRide(TrackGraph g) {
        int first = g.addNode(Pose.level(new Vec(0, 64, 0), new Vec(0, 0, 1), 0), true).id();
        int active = first;
        active = TrackTools.appendElement(g, active, ElementKind.STATION).id();
        active = TrackTools.appendElement(g, active, ElementKind.LIFT_HILL).id();
        active = halfTurn(g, active);
        for (int i = 0; i < 2; i++)
            active = TrackTools.appendElement(g, active, ElementKind.STRAIGHT, false, new double[]{55}).id();
        active = halfTurn(g, active);
        active = TrackTools.appendElement(g, active, ElementKind.BRAKE).id();
        return new int[]{first, active};
    }

    static int halfTurn(TrackGraph g, int active) {
        return TrackTools.appendElement(g, active, ElementKind.CURVE_RIGHT, false, new double[]{12, 180, 45, 0}).id();
    }

    @Test
    void appendedRideClosedSmoothPassesTestRun() {
        TrackGraph g = new TrackGraph();
        int[] ends = appendRide(g);
        assertEquals(TrackTools.Verdict.OPEN_TRACK, TrackTools.testRun(g, 4).verdict());
        TrackTools.connectSmooth(g, ends[1], ends[0]);
        TrackTools.Report r = TrackTools.testRun(g, 4);
        assertEquals(TrackTools.Verdict.OK, r.verdict(), r.toString());
    }

    @Test
    void emptyGraphHasNoStation() {
        assertEquals(TrackTools.Verdict.NO_STATION, TrackTools.testRun(new TrackGraph(), 4).verdict());
    }
}
