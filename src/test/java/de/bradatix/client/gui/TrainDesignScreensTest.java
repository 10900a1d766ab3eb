/*
 * Tests the train item's choice screens and the track designer. Choices made on the screens are
 * kept in the static selections, which ScreenTest resets before each test, and are used for the
 * next train placed or for the segment the designer is used on. A label ending in "#n" picks one
 * of several buttons that share a label.
 */
package de.bradatix.client.gui;

import de.bradatix.track.TrackLook;
import de.bradatix.track.TrackSegment;
import de.bradatix.train.CarStyle;
import de.bradatix.train.CarType;
import de.bradatix.train.CoasterTrainEntity;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 22 and 23: the train choice with its options, and the track design picker. */
class TrainDesignScreensTest extends ScreenTest {

    @Test
    void trainChoiceAndOptionsMakeTheNextTrain() {
        TrackSegment station = ride(20.5, 64.5);
        open("train_sitdown");
        assertEquals("Train", title());
        click("Spinning");
        click("Rocket");
        click("color.minecraft.blue");
        // The "+" adds a car; the screen then shows five.
        click("+");
        assertTrue(shows("  Cars: 5"), shown().toString());
        click("More");
        assertEquals("Car Options", title());
        click("Bench Seat");
        assertTrue(shows("  [▶ Bench Seat] button"), shown().toString());
        assertTrue(shows("  [Off#1] button - Four seats in each row instead of two."), shown().toString());
        // The toggle that reads Off turns On, giving four seats per row.
        click("Off#1");
        assertTrue(shows("  [On] button - Four seats in each row instead of two."), shown().toString());
        click("color.minecraft.lime#2");
        click("Done");
        assertEquals("Train", title());
        click("Done");
        assertNull(screen());

        // The train placed after the screens close takes every choice: Bench Seat as seat model 2,
        // four-wide rows and the lime seat colour 5.
        CoasterTrainEntity train = placeTrain("train_sitdown", station, 8);
        assertEquals(CarType.SPINNING, train.carType());
        assertEquals(CarStyle.ROCKET, train.style());
        assertEquals(11, train.color());
        assertEquals(5, train.cars());
        assertEquals(2, train.options().seatModel());
        assertTrue(train.options().fourWide());
        assertEquals(5, train.options().seatColor());
    }

    @Test
    void designPickerGivesTheRideItsLookWithLongBlockIds() {
        TrackSegment station = ride(20.5, 64.5);
        open("track_designer");
        assertEquals("Track Design", title());
        click("Wood");
        assertTrue(shows("  Wooden track"), shown().toString());
        click("Birch");
        click("color.minecraft.red#1");
        click("color.minecraft.lime#3");
        // Rails and Supports take the block held in the off hand, so each is given a block first.
        hand("stripped_spruce_log");
        click("Rails");
        hand("polished_blackstone");
        click("Supports");
        assertTrue(shows("  [Supports: " + Component.translatable("block.minecraft.polished_blackstone").getString()
                + "] button - Uses the block in your offhand. With an empty offhand it goes back to normal."), shown().toString());
        click("Done");
        hold("track_designer");
        lookAtTrack(station, 8);
        // A plain use of the designer on the aimed segment applies the look, which stores the full
        // block ids.
        use(false);
        assertEquals(new TrackLook(1, 3, 14, -1, false, 5, "minecraft:stripped_spruce_log", "minecraft:polished_blackstone"),
                graph().segment(station.id()).look());
    }

    /** Takes the block into the off hand; the client sees it on the next tick. */
    void hand(String block) {
        // The block id is resolved in the default namespace, and the item stack goes into the off
        // hand.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(block))));
        tick(1);
    }
}
