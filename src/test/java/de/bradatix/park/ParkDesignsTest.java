/*
 * Checks the park's prebuilt ride designs and rules without a game world. Each design is built
 * into a fresh TrackGraph and must pass TrackTools.testRun. The dragon must start at its given
 * spot, facing +Z or -Z, and close from behind its station. Separate tests pin ParkRatings results
 * for star ratings, prices, park rating, visitor target and paging, and check that a HedgeMaze is
 * solvable.
 */
package de.bradatix.park;

import de.bradatix.math.Vec;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackLook;
import de.bradatix.track.TrackTools;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ParkDesignsTest {

    @Test
    void everyParkDesignRunsALap() {
        // north is the direction vector passed to the designs whose build takes one.
        Vec at = new Vec(0, 64, 0), north = new Vec(0, 0, 1);
        // Insertion order makes the designs run, and fail, in a fixed order.
        Map<String, Consumer<TrackGraph>> designs = new LinkedHashMap<>();
        designs.put("family", g -> FamilyDesign.build(g, at, TrackLook.DEFAULT));
        designs.put("looper", g -> LooperDesign.build(g, at, north, TrackLook.DEFAULT));
        designs.put("woodie", g -> WoodieDesign.build(g, at, TrackLook.DEFAULT));
        designs.put("dragon", g -> DragonDesign.build(g, at, TrackLook.DEFAULT));
        designs.put("taurus", g -> TaurusDesign.build(g, at, north));
        designs.put("flume", g -> FlumeDesign.build(g, at, north, TrackLook.FLUME_DEFAULT));
        designs.put("mouse", g -> MouseDesign.build(g, at, TrackLook.DEFAULT));
        designs.forEach((name, build) -> {
            TrackGraph g = new TrackGraph();
            build.accept(g);
            // testRun gets 1 for the mouse and 4 for every other design. The failure message holds
            // the design name and the full report.
            TrackTools.Report r = TrackTools.testRun(g, name.equals("mouse") ? 1 : 4);
            assertEquals(TrackTools.Verdict.OK, r.verdict(), name + ": " + r);
        });
    }

    /** The dragon closes from behind its station, and like every design builds toward -Z when facing north. */
    @Test
    void dragonClosesBehindItsStationFacingEitherWay() {
        Vec at = new Vec(0.5, 64, 0.5);
        // Both orientations are run against the same start point, each in a new graph.
        for (boolean north : new boolean[]{false, true}) {
            TrackGraph g = new TrackGraph();
            CoasterDesigns.Built b = CoasterDesigns.build(g, CoasterDesigns.DRAGON, at, north);
            // ahead is the expected z of the start direction: -1 when facing north, +1 otherwise.
            double ahead = north ? -1 : 1;
            assertEquals(ahead, g.node(b.startNode()).pose().dir().z(), 1e-9);
            assertEquals(0, g.node(b.startNode()).pose().pos().sub(at).length(), 1e-9);
            Vec closing = g.node(g.incoming(b.startNode()).from()).pose().pos();
            // The closing node is the start of the segment entering the start node. Its z offset
            // times ahead must be negative, so it lies behind the station; facing south (ahead 1),
            // it needs z below 0.5.
            assertTrue((closing.z() - at.z()) * ahead < 0, "closes from " + closing);
            TrackTools.Report r = TrackTools.testRun(g, 4);
            assertEquals(TrackTools.Verdict.OK, r.verdict(), r.toString());
        }
    }

    @Test
    void ratingsFollowFitWaitAndSickness() {
        ParkRatings.Ride great = new ParkRatings.Ride(9, 5, 2, 3, 2, 0);
        ParkRatings.Verdict fit = ParkRatings.rate(great, new ParkRatings.Taste(5, 5));
        // These inputs give the top verdict: 5 stars and happiness 12.0.
        assertEquals(5, fit.stars());
        assertEquals(12.0, fit.happiness());
        // far too wild, a long wait and sick: the worst verdict, and the comment names a reason
        ParkRatings.Verdict bad = ParkRatings.rate(new ParkRatings.Ride(2, 10, 9, 0, 0, 200), new ParkRatings.Taste(1, 1));
        assertEquals(1, bad.stars());
        // The comment is a key: one of four reasons, a dot, then a digit from 1 to 4.
        assertTrue(bad.comment().matches("(sick|too_wild|long_wait|meh)\\.[1-4]"), bad.comment());
        assertEquals(5, ParkRatings.price(5));
        assertEquals(8, ParkRatings.price(10));
        assertEquals(540, ParkRatings.parkRating(70, 0, 3));
        // With 0 as the first argument, the target is 0 whatever the second argument is.
        assertEquals(0, ParkRatings.visitorTarget(0, 900));
        assertEquals(59, ParkRatings.visitorTarget(3, 500));
        // 20 items in pages of 8 leave the third page with items 16 to 19: 4 items, whose first
        // rank is 16.
        ParkRatings.Page<Integer> third = ParkRatings.page(java.util.stream.IntStream.range(0, 20).boxed().toList(), 8, 2 * 100, 100);
        assertEquals(3, third.number());
        assertEquals(16, third.firstRank());
        assertEquals(4, third.items().size());
    }

    @Test
    void hedgeMazeIsSolvableAndRejectsSmallSizes() {
        // An 8 by 12 maze is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> HedgeMaze.generate(8, 12, 1));
        HedgeMaze m = HedgeMaze.generate(15, 15, 42);
        // the ring around the room defeats the right-hand rule
        assertTrue(!m.wallFollowerFindsGoal());
        // The wall grid is indexed with doubled coordinates. The slot at column 2·entryX+1, row 0,
        // is the border over the entry cell, and it must be open.
        assertTrue(!m.wall[2 * m.entryX + 1][0], "entry open");
        // A negative distance would mark a cell not reachable from the start, so every cell must
        // have a distance of 0 or more.
        int[][] d = m.distances();
        for (int x = 0; x < m.w; x++)
            for (int z = 0; z < m.h; z++)
                assertTrue(d[x][z] >= 0, "cell reachable " + x + "," + z);
    }
}
