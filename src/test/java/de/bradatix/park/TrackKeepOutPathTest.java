package de.bradatix.park;

import de.bradatix.CoasterEntities;
import de.bradatix.element.ElementKind;
import de.bradatix.math.Pose;
import de.bradatix.math.Vec;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackState;
import de.bradatix.track.TrackTools;
import net.fabricmc.loader.impl.ModLoader;
import net.fabricmc.loader.impl.launch.Knot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.pathfinder.Node;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/** Job 34: a guest's path keeps out of the zone around a track (the mod's mixin on walk path finding). */
class TrackKeepOutPathTest {

    @TempDir
    Path dir;

    @Test
    void guestWalksAroundTheTrack() {
        // the game as it runs, with the mixins applied: the way goes round the end of the track
        assertEquals("reached, 0 steps in the zone", Knot.runInGame(TrackKeepOutPathTest.class, "walk", dir.resolve("a")));
        // the control: the same game without mixins walks straight across
        assertNotEquals("reached, 0 steps in the zone", walk(dir.resolve("b")));
    }

    /** A guest's path across a 12 m straight track lying on the ground between it and its goal. */
    static String walk(Path world) {
        MinecraftServer.bootstrap(ModLoader::initMain);
        ServerLevel level = new MinecraftServer(world).overworld();
        TrackGraph g = TrackState.get(level).graph();
        int start = g.addNode(Pose.level(new Vec(0.5, 64, -6), new Vec(0, 0, 1), 0), true).id();
        TrackTools.appendElement(g, start, ElementKind.STRAIGHT, false, new double[]{12});
        TrackState.get(level).changed(level);
        GuestEntity guest = CoasterEntities.GUEST.create(level, EntitySpawnReason.COMMAND);
        guest.setPos(-5.5, 64, 0.5);
        level.addFreshEntity(guest);
        var path = guest.getNavigation().createPath(new BlockPos(6, 64, 0), 0);
        int inZone = 0;
        for (int i = 0; i < path.getNodeCount(); i++) {
            Node n = path.getNode(i);
            if (TrackKeepOut.blocked(level, n.x, n.y, n.z)) inZone++;
        }
        return (path.canReach() ? "reached, " : "not reached, ") + inZone + " steps in the zone";
    }
}
