/*
 * Checks cargo on platform and builder cars, placed and taken off only through the server's
 * "cargo:" menu action. train() builds a ride, picks a car style through the "train:" action,
 * places the train and moves the player beside it. cargo() addresses one cell of one car by
 * PlatformCargo.key and sends 1 to place the held block or 0 to take it off.
 */
package de.bradatix.train;

import de.bradatix.GameTest;
import de.bradatix.block.CoasterBlocks;
import de.bradatix.track.TrackSegment;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Cargo on platform and builder cars, placed and taken off through the server's menu action (job 26). */
class PlatformCargoTest extends GameTest {

    CoasterTrainEntity train(CarStyle style) {
        TrackSegment station = ride(20.5, 64.5);
        // The style is sent as its enum ordinal, so the choice follows CarStyle's declaration
        // order.
        menu("train:0," + style.ordinal() + ",14,2"); // the train screen's choice
        CoasterTrainEntity t = placeTrain("train_sitdown", station, 8);
        assertEquals(style, t.style());
        tp(23.5, 64, 8);
        return t;
    }

    void cargo(CoasterTrainEntity t, int car, int cell, boolean place) {
        menu("cargo:" + t.getId() + "," + PlatformCargo.key(car, cell) + "," + (place ? 1 : 0));
    }

    @Test
    void platformTrainCarriesCargoOnItsFrontCarOnly() {
        CoasterTrainEntity t = train(CarStyle.PLATFORM);
        hold("minecraft:oak_planks");
        cargo(t, 1, 4, true);
        assertTrue(t.cargo().isEmpty(), "the second car has no platform");
        cargo(t, 0, 4, true);
        assertSame(Blocks.OAK_PLANKS, t.cargo().get(PlatformCargo.key(0, 4)).getBlock());
        hold("seat_bench");
        cargo(t, 0, 4, true); // the cell is taken
        assertSame(Blocks.OAK_PLANKS, t.cargo().get(PlatformCargo.key(0, 4)).getBlock());
        int fixedSeats = t.seats().size();
        cargo(t, 0, 5, true);
        // A seat block put on as cargo adds one seat to the count taken before it.
        assertEquals(fixedSeats + 1, t.seats().size(), "a seat block is a seat");
        cargo(t, 0, 4, false);
        assertNull(t.cargo().get(PlatformCargo.key(0, 4)));
        // Only the bench on cell 5 remains once cell 4 is cleared.
        assertEquals(1, t.cargo().size());
    }

    @Test
    void builderTrainDropsTheRiderWhoseSeatBlockIsTakenOff() {
        CoasterTrainEntity t = train(CarStyle.BUILDER);
        hold("seat_classic");
        cargo(t, 1, 1, true);
        assertSame(CoasterBlocks.SEAT_CLASSIC, t.cargo().get(PlatformCargo.key(1, 1)).getBlock());
        // The seat block is the builder train's only seat, so the count is 1.
        assertEquals(1, t.seats().size());
        server.tick();
        emptyHand();
        look(t.getX(), t.getY() + 0.5, t.getZ());
        use(false);
        assertSame(t, player.getVehicle());
        // From x=50 the player is too far to edit, so the removal below leaves both the cargo and
        // the rider in place.
        tp(50, 64, 8); // too far away to edit
        cargo(t, 1, 1, false);
        assertSame(t, player.getVehicle());
        assertFalse(t.cargo().isEmpty());
        tp(23.5, 64, 8);
        cargo(t, 1, 1, false);
        assertTrue(t.cargo().isEmpty() && t.seats().isEmpty());
        assertNull(player.getVehicle());
    }
}
