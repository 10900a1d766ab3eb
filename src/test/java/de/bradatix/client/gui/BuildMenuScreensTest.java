/*
 * Drives the track builder's screens: a sneak-use opens the build menu, its buttons open the kind
 * chooser, the element dialogs and further menus, and a plain use on the ground places a start
 * point that opens the chooser. The tests read the lines ScreenDriver describes, the overlay
 * messages and the track graph after each Build. Order matters: a dialog builds only once a start
 * point or track end exists, so a Build before that reports the missing start.
 */
package de.bradatix.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ScreenDriver;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 17, 18 and 21: the build menu, the element dialog and the car-kind chooser. */
class BuildMenuScreensTest extends ScreenTest {

    /** A start point by a click on the ground at (0.5, 10.5); the chooser opens and takes the kind. */
    void start(String kind) {
        // A plain use with the builder aimed at the ground places the start point; the chooser
        // appears a tick later, and clicking a kind closes it.
        hold("track_builder");
        look(0.5, 63.99, 10.5);
        use(false);
        assertEquals("Start point placed.", overlay());
        tick(1);
        assertEquals("What do you want to build?", title());
        click(kind);
        assertNull(screen());
    }

    @Test
    void buildMenuShowsElementTilesByCategoryAndOpensItsOtherScreens() {
        open("track_builder");
        assertEquals("Build Menu", title());
        List<String> seen = shown();
        // Category headings are described with two leading spaces, as every line ScreenDriver
        // reports is.
        assertTrue(seen.containsAll(List.of("  Basics", "  Sections", "  Hills", "  Helixes", "  Inversions", "  Special", "  Wild Mouse")));
        assertTrue(seen.contains("  [Loop] button - Loop: A vertical loop. / Adjustable: Height"), seen.toString());
        AbstractWidget loop = widget("Loop");
        List<Drawn> frame = drawn();
        Drawn header = frame.stream().filter(d -> "Inversions".equals(d.text()) && d.source() == null).findFirst().orElseThrow();
        // The heading is drawn level with the Loop tile's middle: a tile at y 40 with height 20
        // gives a heading y of 40 + 10 - 4 = 46.
        assertEquals(loop.getY() + loop.getHeight() / 2 - 4, header.y());
        // The Loop tile draws its icon as a blit from loop.png.
        assertTrue(frame.stream().anyMatch(d -> d.source() == loop && d.kind().equals("blit")
                && d.texture().toString().equals("bradatix:textures/gui/element/loop.png")));

        click("Undo");
        assertEquals("Nothing to undo.", overlay());
        click("Track Kind");
        assertEquals("What do you want to build?", title());
        ScreenDriver.close(screen());
        assertNull(screen());
        // Each pair is a button label and the title of the screen it opens; the menu is reopened
        // every round because the click replaces it.
        for (String[] next : new String[][] {{"Ride", "Ride"}, {"Park", "Park Visitors"}, {"Straight", "Straight"}}) {
            open("track_builder");
            click(next[0]);
            assertEquals(next[1], title());
        }
        open("track_builder");
        // Reverse needs a start point or a track end, so here it only closes the menu with a hint.
        click("Reverse");
        assertNull(screen());
        assertEquals("Place a start point or pick a track end first.", overlay());
        open("track_builder");
        click("New Track");
        assertNull(screen());
        assertEquals("Your next point starts a new track.", overlay());
        // The menu key opens the same build menu as a sneak-use.
        key("key.bradatix.menu");
        click("Done");
        assertNull(screen());
    }

    @Test
    void elementDialogBuildsItsPieceAtTheActiveNode() {
        open("track_builder");
        click("Straight");
        assertEquals("Straight", title());
        assertTrue(shows("  A straight piece of track."));
        // No start point has been placed yet, so Build only reports that.
        click("Build");
        assertEquals("Place a start point or pick a track end first.", overlay());

        start("Standing");
        open("track_builder");
        click("Straight");
        // The slider at 0.5 reads 31 m; two wheel steps add one metre each, 31 + 2 = 33, and the
        // built straight is 33 m long.
        ScreenDriver.slide(screen(), "Length", 0.5);
        assertTrue(shows("  [Length: 31 m] slider at 0.500, focused - How long the element is. / Mouse wheel: one step at a time"), shown().toString());
        ScreenDriver.scroll(screen(), "Length", 2);
        click("Build");
        assertNull(screen());
        assertEquals("Straight added.", overlay());
        assertEquals(1, graph().segments().size());
        assertEquals(33, graph().curve(graph().segments().iterator().next().id()).length(), 0.01);

        open("track_builder");
        click("Straight");
        // The dialog remembers the last length; Defaults puts it back to 8 m.
        assertEquals("Length: 33 m", widget("Length").getMessage().getString());
        click("Defaults");
        assertEquals("Length: 8 m", widget("Length").getMessage().getString());
        click("Back");
        // Back returns to the menu and Down opens Slope Down, which finds no room, so the graph
        // keeps its single segment.
        click("Down");
        click("Build");
        assertEquals("No room for Slope Down here.", overlay());
        assertEquals(1, graph().segments().size());
    }

    @Test
    void carKindChooserSetsStandingHangingOrFlume() {
        start("Hanging");
        assertEquals("Building hanging track.", overlay());
        open("track_builder");
        click("Track Kind");
        assertTrue(shows("  You can change this later in the build menu."));
        assertTrue(shows("  [Standing] button, focused - Trains ride on top of the track."), shown().toString());
        // Water Flume closes the chooser, and the next straight is built as a flume.
        click("Water Flume");
        assertNull(screen());
        assertEquals("Building a water flume.", overlay());
        open("track_builder");
        click("Straight");
        click("Build");
        assertTrue(graph().segments().iterator().next().look().flume());
        open("track_builder");
        click("Track Kind");
        // Choosing Standing afterwards changes the segments already built too: none is left flume
        // or hanging.
        click("Standing");
        assertEquals("Building standing track.", overlay());
        assertTrue(graph().segments().stream().noneMatch(s -> s.look().flume() || s.look().hanging()));
    }
}
