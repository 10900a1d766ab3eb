/*
 * Tests the node tool's Track Point screen and the blueprint book's screen. The node tool opens on
 * the aimed track point, shows its coordinates, and its buttons move, undo, cut and continue from
 * it. The blueprint book saves the aimed track as a text file in the world folder, copies and
 * pastes that code through the clipboard, builds the example rides and loads the saved file again.
 * Each build closes the screen, so the book is reopened with a plain use.
 */
package de.bradatix.client.gui;

import com.mojang.blaze3d.Blaze3D;
import de.bradatix.track.TrackSegment;
import net.minecraft.client.gui.screens.ScreenDriver;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 15 and 16: the node tool's and the blueprint book's screens. */
class ToolScreensTest extends ScreenTest {

    @Test
    void nodeToolMovesTheAimedPointCutsAtItAndContinuesFromIt() {
        // The station's start node sits at (20.5, 64.5, 0.5), which the screen shows with two
        // decimals for height.
        int node = ride(20.5, 64.5).from();
        tick(1);
        hold("node_tool");
        look(20.5, 64.5, 0.5);
        use(false);
        assertEquals("Track Point", title());
        assertTrue(shows("  20.5 / 64.50 / 0.5"), shown().toString());
        // Up ¼ raises the point from 64.5 to 64.75; the screen's text updates only after a tick.
        click("Up ¼");
        assertEquals("Point moved.", overlay());
        assertEquals(64.75, graph().node(node).pose().pos().y(), 1e-9);
        tick(1);
        assertTrue(shows("  20.5 / 64.75 / 0.5"), shown().toString());
        // East moves x from 20.5 to 21.5; Undo reverts only that move, so the height stays 64.75.
        click("East");
        assertEquals(21.5, graph().node(node).pose().pos().x(), 1e-9);
        click("Undo");
        assertEquals("Undone.", overlay());
        tick(1);
        assertTrue(shows("  20.5 / 64.75 / 0.5"), shown().toString());
        // Cut Before removes the segment that ends at the point, so it has no incoming segment.
        click("Cut Before");
        assertNull(screen());
        assertEquals("Track cut.", overlay());
        assertNull(graph().incoming(node));
        tick(1);
        // The point now sits at 64.75, so the aim follows it to reopen the screen.
        look(20.5, 64.75, 0.5);
        use(false);
        click("Continue");
        assertNull(screen());
        assertEquals("Building backwards from this point.", overlay());
        // Aiming where there is no track point opens no screen and shows a HUD hint instead.
        look(0.5, 90, 40);
        use(false);
        assertNull(screen());
        assertTrue(hud().contains("Aim at a track point."), hud().toString());
    }

    @Test
    void blueprintBookSavesCopiesPastesBuildsExamplesAndLoadsFiles() throws Exception {
        TrackSegment station = ride(20.5, 64.5);
        tick(1);
        // Segment count of the one ride; a pasted copy doubles it.
        int size = graph().segments().size();
        hold("blueprint_book");
        lookAtTrack(station, 8);
        use(false);
        assertEquals("Blueprints", title());
        assertTrue(shows("  No saved blueprints yet."));
        click("Save Track");
        // Save Track writes "Blueprint 1.txt" to this folder in the world directory, and its text
        // is the code the later steps copy and paste.
        Path folder = worldDir.resolve("bradatix-bauplaene");
        String code = Files.readString(folder.resolve("Blueprint 1.txt"));
        assertTrue(shows("  Saved as Blueprint 1.txt"), shown().toString());
        assertTrue(shows("  [Blueprint 1] button"));
        click("Copy Code");
        assertEquals(code, mc.keyboardHandler.getClipboard());
        assertTrue(shows("  Code copied (" + code.length() + " characters)."));
        click("Open Folder");
        // Open Folder passes the folder to Blaze3D, which records it as the last path opened.
        assertEquals(folder, Blaze3D.OPENED.getLast());

        mc.keyboardHandler.setClipboard("no code");
        click("Paste Code");
        assertTrue(shows("  There is no blueprint code on the clipboard."));
        // The code is still accepted with a leading space and a trailing newline.
        mc.keyboardHandler.setClipboard(" " + code + "\n");
        click("Paste Code");
        assertNull(screen());
        assertEquals("Blueprint built.", overlay());
        assertEquals(2 * size, graph().segments().size());
        tick(1);

        int segments = graph().segments().size();
        // Each example builds more segments than there were before it.
        for (String example : new String[] {"Gold Rush Express", "Jungle Thunder", "Woodworm", "Dragon Flight", "Whirl Mouse"}) {
            use(false);
            click(example);
            assertEquals("Blueprint built.", overlay());
            assertTrue(graph().segments().size() > segments, example);
            segments = graph().segments().size();
        }
        use(false);
        click("Blueprint 1");
        // Loading the saved file adds one more copy of the ride: size further segments.
        assertEquals(segments + size, graph().segments().size());

        // Aimed away from any track, Save Track is inactive and Copy Code takes no click.
        look(0.5, 120, 40);
        use(false);
        assertFalse(ScreenDriver.find(screen(), "Save Track").active);
        assertFalse(ScreenDriver.click(screen(), "Copy Code"));
    }
}
