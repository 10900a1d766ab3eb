package de.bradatix.track;

import de.bradatix.GameTest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TrackToolsTest {

    /** The ride appended as the build menu does; it closes behind the station without crossing itself. */
    @Test
    void appendedRideClosedSmoothPassesTestRun() {
        TrackGraph g = new TrackGraph();
        int[] ends = GameTest.appendRide(g, 0, 64);
        assertEquals(TrackTools.Verdict.OPEN_TRACK, TrackTools.testRun(g, 4).verdict());
        TrackTools.connectSmooth(g, ends[1], ends[0]);
        TrackTools.Report r = TrackTools.testRun(g, 4);
        assertEquals(TrackTools.Verdict.OK, r.verdict(), r.toString());
    }
}
