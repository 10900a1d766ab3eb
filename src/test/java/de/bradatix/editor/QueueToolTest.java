/*
 * Tests the queue tool in a server-side game: using it on a station starts a queue, ground clicks
 * add points, and a sneak-use finishes it, after which the park fills the queue with guests. Each
 * rule is checked in order with its overlay message: a station must be aimed at first, a finish
 * needs at least one point, and the first point must lie within 10 blocks of the station. A
 * sneak-use on the station removes the queue again.
 */
package de.bradatix.editor;

import de.bradatix.CoasterEntities;
import de.bradatix.GameTest;
import de.bradatix.park.ParkGuests;
import de.bradatix.track.TrackSegment;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The queue tool opens a player-built ride and fills its queue with guests (job 14). */
class QueueToolTest extends GameTest {

    /**
     * Aims at the middle of the ground block's top, just below y 64.
     */
    void clickGround(int x, int z, boolean sneak) {
        look(x + 0.5, 63.99, z + 0.5);
        use(sneak);
    }

    @Test
    void queueToolOpensARideWithGuestsAndSneakRemovesIt() {
        TrackSegment station = ride(20.5, 64.5);
        hold("queue_tool");
        tp(25.5, 64, 8.5);
        clickGround(26, 6, false);
        assertEquals("Aim at a station first.", overlay());
        lookAtTrack(station, 8);
        use(true);
        assertEquals("This station has no queue.", overlay());
        use(false);
        assertEquals("Queue started. Click the ground to add points.", overlay());
        use(true);
        assertEquals("Add at least one point first.", overlay());
        tp(34.5, 64, 8.5);
        clickGround(34, 5, false);
        // The first point at (34, 5) lies more than 10 blocks from the station, so it is refused.
        assertEquals("The first point must be within 10 blocks of the station.", overlay());
        tp(25.5, 64, 8.5);
        clickGround(24, 8, false);
        assertEquals("Queue point 1 added. Sneak-use to finish.", overlay());
        clickGround(27, 4, false);
        assertEquals("Queue point 2 added. Sneak-use to finish.", overlay());
        use(true);
        // Two points give six places, and six guest entities are spawned.
        assertEquals("Queue finished with 6 places.", overlay());

        ParkGuests pg = ParkGuests.get(level);
        int ride = pg.customAt(Set.of(station.id()));
        assertEquals(6, pg.coaster(ride).queue().size());
        assertEquals(6, level.getEntities(CoasterEntities.GUEST, g -> true).size());
        // After 20 server ticks all six guests are waiting.
        server.tick(20);
        assertEquals(6, pg.coaster(ride).waiting().size(), "the guests queue");

        lookAtTrack(station, 8);
        use(true);
        assertEquals("Queue removed.", overlay());
        // Once the queue is removed, no custom ride is found at the station and customAt returns
        // -1.
        assertEquals(-1, pg.customAt(Set.of(station.id())));
    }
}
