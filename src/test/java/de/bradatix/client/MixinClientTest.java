/*
 * Drives a client through two of the mod's client-side behaviours: putting blocks on and taking
 * them off a platform car by clicking, and where the camera sits while riding. client maps a
 * server train to its client copy by entity id, so aim points and frames are read as the client
 * sees them. The first test also checks that clicks still work after respawning. The second puts a
 * guest in the train first, so the player's seat number differs from their passenger index.
 */
package de.bradatix.client;

import de.bradatix.ClientGameTest;
import de.bradatix.CoasterEntities;
import de.bradatix.math.Frame;
import de.bradatix.math.Vec;
import de.bradatix.park.GuestEntity;
import de.bradatix.track.TrackAccess;
import de.bradatix.track.TrackSegment;
import de.bradatix.train.CarStyle;
import de.bradatix.train.CoasterTrainEntity;
import net.minecraft.client.Camera;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 26 and 28 as far as the mod's client mixins carry them. */
class MixinClientTest extends ClientGameTest {

    private CoasterTrainEntity client(CoasterTrainEntity t) {
        return (CoasterTrainEntity) mc.level.getEntity(t.getId());
    }

    /** Job 26: right-click with a block places it on the aimed platform cell, left-click takes it off. */
    @Test
    void blocksArePlacedOnAndTakenOffAPlatformCarByClicks() {
        TrackSegment station = ride(20.5, 64.5);
        menu("train:0," + CarStyle.PLATFORM.ordinal() + ",14,2");
        CoasterTrainEntity t = placeTrain("train_sitdown", station, 8);
        tp(23.5, 64, 8);
        // Two ticks let the client receive the train before its deck is measured.
        tick(2);
        // Cell 0 at partial tick 1, taken from the client copy because that copy is what the
        // player aims at.
        Vec floor = PlatformBuilder.axes(client(t), 0, 1f).origin();
        look(floor.x(), floor.y(), floor.z());
        hold("minecraft:oak_planks");
        use(false);
        tick(1);
        // Cargo is read from the server train; one placed block makes one entry.
        assertEquals(1, t.cargo().size(), "placed: " + t.cargo());
        assertSame(Blocks.OAK_PLANKS, t.cargo().values().iterator().next().getBlock());
        attack(false);
        tick(1);
        assertTrue(t.cargo().isEmpty(), "taken off: " + t.cargo());

        // respawned, the player's tick count starts again, and the next click places at once
        player = server.respawn(player);
        tp(23.5, 64, 8);
        tick(1);
        floor = PlatformBuilder.axes(client(t), 0, 1f).origin();
        look(floor.x(), floor.y(), floor.z());
        hold("minecraft:oak_planks");
        use(false);
        tick(1);
        assertEquals(1, t.cargo().size(), "placed after respawning: " + t.cargo());
    }

    /** Job 28: a rider who boarded after a guest sees from their own seat, turned with the car up the lift hill. */
    @Test
    void theRidersEyeIsAtTheirOwnSeatTurnedWithTheCar() {
        CoasterTrainEntity t = placeTrain("train_sitdown", ride(8.5, 64), 8);
        emptyHand();
        // The guest boards first, so the player takes a later passenger slot.
        GuestEntity guest = CoasterEntities.GUEST.create(level, EntitySpawnReason.COMMAND);
        guest.setPos(t.getX(), t.getY(), t.getZ());
        level.addFreshEntity(guest);
        assertTrue(guest.startRiding(t));
        tick(2);
        tp(t.getX() - 2, 64, t.getZ());
        // Seat 0 at partial tick 1; aiming 0.4 above it and using it boards the player.
        Vec front = t.seatPosition(graph(), 0, 1f);
        look(front.x(), front.y() + 0.4, front.z());
        use(false);
        tick(1);
        CoasterTrainEntity ct = (CoasterTrainEntity) mc.player.getVehicle();
        int seat = ct.seatIndex(mc.player);
        // Seat and passenger index differ, so the camera must be placed by seat and not by list
        // position.
        assertNotEquals(ct.getPassengers().indexOf(mc.player), seat, "the guest boarded first");
        Camera camera = mc.gameRenderer.getMainCamera();
        Frame car = ct.viewFrame(TrackAccess.CLIENT_GRAPH, mc.player, 1f);
        // Ticks up to 900 times until the car's tangent has a y of at least 0.3.
        for (int i = 0; i < 900 && car.tangent().y() < 0.3; i++) {
            tick(1);
            car = ct.viewFrame(TrackAccess.CLIENT_GRAPH, mc.player, 1f);
        }
        assertTrue(car.tangent().y() >= 0.3, "up the lift hill");
        // The expected eye is the seat point moved along the car's up vector by eye height minus
        // attachment height, so a tilted car tilts the offset too.
        Vec eye = ct.seatPosition(TrackAccess.CLIENT_GRAPH, seat, 1f)
                .add(car.up().mul(mc.player.getEyeHeight() - mc.player.getVehicleAttachmentPoint(ct).y));
        assertTrue(camera.position().distanceTo(new Vec3(eye.x(), eye.y(), eye.z())) < 1e-4, camera.position() + " vs " + eye);
        Vec f = new Vec(camera.forwards().x(), camera.forwards().y(), camera.forwards().z());
        // The angle between camera forward and car tangent, from the dot product of unit vectors;
        // e.g. a dot of 0.985 is about 10 degrees.
        double angle = Math.toDegrees(Math.acos(f.normalize().dot(car.tangent().normalize())));
        assertTrue(angle < 10, "looking along the car, " + angle + " degrees off");
    }
}
