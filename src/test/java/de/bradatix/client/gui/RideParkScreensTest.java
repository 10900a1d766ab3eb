/*
 * Tests the ride menu and the park menu, both reached from the track builder's build menu, on a
 * ride with a train in its station. Before each test a ride is built, a train placed, and ticks
 * run in 20-tick steps until the chat mentions "open", for at most 200 ticks; then the builder is
 * held. The station's start node is kept so pos() reads its live position after each move and
 * undo.
 */
package de.bradatix.client.gui;

import de.bradatix.math.Vec;
import de.bradatix.park.ParkEconomy;
import de.bradatix.park.ParkManager;
import net.minecraft.client.gui.screens.ScreenDriver;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 19 and 20: the ride menu and the park menu, on a ride with a train that the park opened. */
class RideParkScreensTest extends ScreenTest {
    /**
     * Id of the station segment's start node, set in openRide and read by pos().
     */
    int node;

    @BeforeEach
    void openRide() {
        var station = ride(20.5, 64.5);
        node = station.from();
        placeTrain("train_sitdown", station, 8);
        for (int i = 0; i < 10 && !chat().contains("open"); i++) tick(20);
        assertTrue(chat().contains("open"), chat());
        hold("track_builder");
    }

    Vec pos() {
        return graph().node(node).pose().pos();
    }

    @Test
    void rideMenuRenamesTurnsMovesFillsGroundAndUndoes() {
        // A sneak-use opens the build menu, whose Ride button opens the ride menu.
        use(true);
        click("Ride");
        assertTrue(shows("  [Ride name] text field \"\""), shown().toString());
        ScreenDriver.type(screen(), "Blue Fire");
        assertTrue(shows("  [Ride name] text field \"Blue Fire\", focused"), shown().toString());
        click("Rename");
        assertEquals("Ride renamed to Blue Fire.", overlay());
        click("Fill Ground");
        assertTrue(overlay().matches("Ground filled: [1-9]\\d* blocks\\."), overlay());
        Vec before = pos();
        // Turning moves the node; Up then raises it by exactly one block, and Undo reverts only
        // that step, leaving the turned position.
        click("Right 90°");
        assertEquals("Ride moved.", overlay());
        Vec turned = pos();
        assertNotEquals(before, turned);
        click("Up");
        assertEquals(turned.y() + 1, pos().y(), 1e-6);
        click("Undo");
        assertEquals("Undone.", overlay());
        assertEquals(turned, pos());
    }

    @Test
    void parkMenuSetsVisitorsAndShowsGuestsAndTarget() {
        use(true);
        click("Park");
        tick(1);
        assertTrue(shown().stream().anyMatch(l -> l.matches("  In the park: \\d+ of [1-9]\\d* visitors")), shown().toString());
        // The slider spans 0 to 200%: 0.25 gives 50%, and one wheel step adds 10%, so 60% sits at
        // 60 / 200 = 0.300.
        ScreenDriver.slide(screen(), "Visitors", 0.25);
        assertEquals("Visitors set to 50%.", overlay());
        assertEquals(50, ParkEconomy.get(level).visitorPercent());
        ScreenDriver.scroll(screen(), "Visitors", 1);
        assertEquals("Visitors set to 60%.", overlay());
        assertTrue(shows("  [Visitors: 60%] slider at 0.300, focused"), shown().toString());
        // A menu command asking for 900% is held at the 200% maximum.
        menu("park:visitors:900");
        assertEquals(200, ParkEconomy.get(level).visitorPercent(), "at most 200%");
        ScreenDriver.slide(screen(), "Visitors", 0);
        assertEquals("Visitors set to 0%: no more guests will come.", overlay());
        // At 0% the slider's label reads "Visitors: off", so it is found by that label.
        ScreenDriver.slide(screen(), "Visitors: off", 0.5);
        click("Apply Now");
        assertEquals("Visitors updated.", overlay());
        tick(1);
        // After a tick the line shows the counts ParkManager reports for the level.
        assertTrue(shows("  In the park: " + ParkManager.visitorsInPark(level) + " of " + ParkManager.visitorTarget(level) + " visitors"),
                shown().toString());
    }
}
