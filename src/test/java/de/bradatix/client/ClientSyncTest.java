/*
 * Checks two client-side behaviours. The client's track graph follows the level of the player's
 * current dimension and is emptied once the player is removed. The menu key opens the build menu
 * only while a tool is held. Each step ticks once before the client is checked.
 */
package de.bradatix.client;

import de.bradatix.ClientGameTest;
import de.bradatix.client.gui.BuildMenuScreen;
import de.bradatix.track.TrackAccess;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

class ClientSyncTest extends ClientGameTest {

    /**
     * The segment count of the client's graph, compared against the server graph's count.
     */
    int clientSegments() {
        return TrackAccess.CLIENT_GRAPH.segments().size();
    }

    @Test
    void tracksReachTheClientAcrossDimensionsAndLeavingClearsThem() {
        ride(20.5, 64);
        tick(1);
        assertEquals(graph().segments().size(), clientSegments());
        server.changeDimension(player, server.getLevel(Level.NETHER));
        tick(1);
        assertEquals(Level.NETHER, mc.level.dimension());
        assertEquals(0, clientSegments());
        server.changeDimension(player, level);
        tick(1);
        assertEquals(graph().segments().size(), clientSegments());
        server.removePlayer(player);
        tick(1);
        assertNull(mc.level);
        assertEquals(0, clientSegments());
    }

    @Test
    void menuKeyOpensTheBuildMenuOnlyWhileAToolIsHeld() {
        // With an empty hand the key opens nothing.
        key("key.bradatix.menu");
        assertNull(mc.gui.screen());
        hold("track_builder");
        key("key.bradatix.menu");
        assertInstanceOf(BuildMenuScreen.class, mc.gui.screen());
    }
}
