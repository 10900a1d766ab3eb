package de.bradatix.park;

import de.bradatix.CoasterEntities;
import de.bradatix.GameTest;
import de.bradatix.element.ElementKind;
import de.bradatix.math.Pose;
import de.bradatix.math.Vec;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackState;
import de.bradatix.track.TrackTools;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.pathfinder.Node;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 34: a guest's path keeps out of the zone around a track (the mod's mixin on walk path finding). */
class TrackKeepOutPathTest extends GameTest {

    /** A guest's path across a 12 m straight track lying on the ground between it and its goal goes round the end of the track. */
    @Test
    void guestWalksAroundTheTrack() {
        TrackGraph g = graph();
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
        assertEquals("reached, 0 steps in the zone", (path.canReach() ? "reached, " : "not reached, ") + inZone + " steps in the zone");
    }
}
