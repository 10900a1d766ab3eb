/*
 * Drives the track builder item by clicks in a game test world. buildRing places a start point,
 * then seven more points at 45° steps on a circle of radius 14 around (0.5, 0.5), then clicks the
 * start point again to close the loop. The ring test paints one segment as station and the rest as
 * chain, and expects the automatic test run to report OK. The second test checks the builder's
 * refusals: points too close, points too far, and a click at no block.
 */
package de.bradatix.editor;

import de.bradatix.GameTest;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackState;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrackBuilderTest extends GameTest {

    /** Clicks the ground block under (x, z) with the track builder. */
    void clickGround(double x, double z) {
        // Aims at the centre of the block column at y 63.99, which is just under the top face of
        // the block at y 63, so the ray hits the ground under a player standing at y 64.
        look(Math.floor(x) + 0.5, 63.99, Math.floor(z) + 0.5);
        use(false);
    }

    /** Builds a closed ring of 8 points, radius 14, around the spawn, by clicks. */
    TrackGraph buildRing() {
        hold("track_builder");
        tp(14.5, 64, -10);
        clickGround(14.5, 0.5);
        assertEquals("Start point placed.", overlay());
        tp(0.5, 64, 0.5);
        // Point i sits at angle π/4·i. The start point (14.5, 0.5) is i = 0, so only i = 1..7 are
        // placed here; for example, i = 2 gives (0.5, 14.5).
        for (int i = 1; i < 8; i++) {
            double a = Math.PI / 4 * i;
            clickGround(0.5 + 14 * Math.cos(a), 0.5 + 14 * Math.sin(a));
            assertEquals("Point placed.", overlay());
        }
        // Aims at the start point itself, half a block above the ground rather than at the block
        // under it, and expects that click to close the track.
        look(14.5, 64.5, 0.5);
        use(false);
        assertEquals("Track closed!", overlay());
        return TrackState.get(level).graph();
    }

    @Test
    void clickedRingClosesAndPaintedRunsItsTestLap() {
        TrackGraph g = buildRing();
        // Eight points in a closed ring give eight segments: seven between neighbours and one
        // closing segment.
        assertEquals(8, g.segments().size());
        assertEquals("Test run: the track needs a station.", chat());
        List<TrackSegment> segs = new ArrayList<>(g.segments());
        hold("paint_station");
        aimAt(g, segs.getFirst());
        use(false);
        assertTrue(overlay().startsWith("Painted as"), overlay());
        hold("paint_chain");
        for (TrackSegment s : segs.subList(1, segs.size())) {
            aimAt(g, s);
            use(false);
        }
        assertTrue(chat().startsWith("Test run OK"), chat());
    }

    /**
     * Aims at the middle of a segment: the frame at half of its curve length along that segment.
     */
    void aimAt(TrackGraph g, TrackSegment s) {
        var p = g.frameAt(new de.bradatix.track.TrackPos(s.id(), g.curve(s.id()).length() / 2)).pos();
        look(p.x(), p.y(), p.z());
    }

    @Test
    void pointsTooCloseOrTooFarAreRefused() {
        hold("track_builder");
        clickGround(0.5, 8.5);
        // This point is 2 blocks from the previous one.
        clickGround(2.5, 8.5);
        assertEquals("Too close to the last point.", overlay());
        // This point is about 49 blocks from either earlier click.
        clickGround(0.5, -40.5);
        assertEquals("Too far from the last point.", overlay());
        // Looks up into open air, so the ray hits no block.
        look(0.5, 90, 20);
        use(false);
        assertEquals("Click on a block to place a point.", overlay());
    }
}
