package de.bradatix.client;

import de.bradatix.BradaTix;
import de.bradatix.CoasterEntities;
import de.bradatix.ClientGameTest;
import de.bradatix.math.Vec;
import de.bradatix.track.TrackSegment;
import de.bradatix.train.CoasterTrainEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.FrameRecord;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 30: a photo booth photographs the riders of a passing train through its lens, the ride's screens show the photo. */
class PhotoTest extends ClientGameTest {

    /** Places the held block on the ground at (x, z), the player standing east of it (a screen then faces east). */
    private BlockPos placeBlock(String item, int x, int z) {
        hold(item);
        tp(x + 2.5, 64, z + 0.5);
        look(x + 0.5, 63.99, z + 0.5);
        use(false);
        tick(1);
        return new BlockPos(x, 64, z);
    }

    @Test
    void aBoothPhotographsRidersAndTheRideScreenShowsThePhoto() {
        TrackSegment station = ride(20.5, 64.5);
        BlockPos booth = placeBlock("photo_booth", 23, 26);
        BlockPos screen = placeBlock("photo_screen", 25, 8);
        tp(24.5, 64, 8);
        CoasterTrainEntity train = placeTrain("train_sitdown", station, 8);
        emptyHand();
        tick(1);
        look(train.getX(), train.getY() + 0.5, train.getZ());
        use(false);
        assertTrue(train.hasPassenger(player), "boarded");

        Vec3 ears = null;
        for (int i = 0; i < 1200 && !PhotoCamera.lensActive(); i++) {
            ears = mc.getSoundManager().listener();
            tick(1);
        }
        assertTrue(PhotoCamera.lensActive(), "the booth " + booth + " took aim");
        // while the lens takes the photo the view is 45 degrees wide, the ears stay with the rider
        // and the window shows the copied frame
        assertEquals(ears, mc.getSoundManager().listener(), "the ears stay with the rider");
        Minecraft.Frame frame = mc.renderFrame();
        assertTrue(frame.lines().getFirst().contains("field of view 45:"), frame.lines().getFirst());
        assertEquals("bradatix photo spare", frame.shown().texture().label(), "the window shows the copy");
        Vec lens = PhotoCamera.lensEye();
        assertTrue(frame.world().camera.distanceTo(new Vec3(lens.x(), lens.y(), lens.z())) < 1e-6, "drawn through the lens");
        // the next frame takes the photo: the rider sees the flash and reads the message
        int taken = PhotoCamera.taken;
        frame = mc.renderFrame();
        assertEquals("Main", frame.shown().texture().label());
        GuiGraphicsExtractor flash = frame.gui();
        assertTrue(flash.drawn().stream().anyMatch(d -> d.kind().equals("fill") && d.color() == 0xDCFFFFFF
                && BradaTix.id("photo_flash").equals(d.source())), flash.drawn().toString());
        for (int i = 0; i < 20 && PhotoCamera.taken == taken; i++) tick(1); // stored off the game thread
        assertEquals(taken + 1, PhotoCamera.taken);
        assertEquals("Photo taken!", mc.player.overlayLog().getLast().getString());

        // the ride's screen shows the photo: one full-bright quad in front of its face
        player.stopRiding();
        tp(30.5, 64, 8.5);
        look(25.5, 64.5, 8.5);
        tick(45);
        PhotoCamera.Screen sc = PhotoCamera.screens().stream().filter(s -> s.pos().equals(screen)).findFirst().orElseThrow();
        List<PhotoCamera.Photo> photos = PhotoCamera.photos(sc.ride());
        assertEquals(480, photos.getFirst().width());
        FrameRecord f = mc.renderFrame().world();
        FrameRecord.Batch shown = f.batches.values().stream().filter(b -> b.type.texture().equals(photos.get(sc.index()).texture()))
                .findFirst().orElseThrow(() -> new AssertionError(f.lines().toString()));
        assertEquals(1, shown.quads());
        assertEquals(0xF000F0, shown.light(0));
        assertTrue(new AABB(screen).inflate(0.01).contains(shown.bounds().getCenter()), shown.describe());
        assertTrue(shown.bounds().minX > screen.getX() + 1, "on the east face: " + shown.describe());
    }
}
