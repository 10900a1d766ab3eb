package de.bradatix.client;

import de.bradatix.CoasterEntities;
import de.bradatix.ClientGameTest;
import de.bradatix.client.render.TrackRenderer;
import de.bradatix.client.render.WorldRenderHook;
import de.bradatix.park.GuestEntity;
import de.bradatix.track.TrackAccess;
import de.bradatix.track.TrackSegment;
import de.bradatix.train.CoasterTrainEntity;
import net.minecraft.client.gui.screens.ScreenDriver;
import net.minecraft.client.renderer.FrameRecord;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 35: what the world render draws each frame, as recorded by the stand-in's renderer. */
class DrawingTest extends ClientGameTest {

    /** The world part of a frame, drawn once the track meshes are built (a few segments per frame). */
    private FrameRecord frame() {
        for (int i = 0; i < 60 && !TrackRenderer.isComplete(); i++) mc.renderFrame();
        return mc.renderFrame().world();
    }

    private static FrameRecord.Batch batch(FrameRecord f, String renderType) {
        return f.batches(renderType).stream().filter(b -> b.type.texture().getPath().equals("textures/atlas/blocks.png"))
                .findFirst().orElseThrow(() -> new AssertionError("no " + renderType + " batch in " + f.lines()));
    }

    /** Whether the batch has the 8 corners of the cube of half-size r around c. */
    private static boolean box(FrameRecord.Batch b, Vec3 c, double r) {
        return IntStream.range(0, 8).allMatch(k -> IntStream.range(0, b.vertices()).anyMatch(i -> b.vertex(i).distanceTo(
                c.add((k & 1) == 0 ? -r : r, (k & 2) == 0 ? -r : r, (k & 4) == 0 ? -r : r)) < 1e-3));
    }

    private static long verticesIn(FrameRecord.Batch b, AABB box) {
        return IntStream.range(0, b.vertices()).filter(i -> box.contains(b.vertex(i))).count();
    }

    @Test
    void aRideDrawsTrackSupportsTrainAndSeatedGuests() {
        TrackSegment station = ride(20.5, 64.5);
        hold("train_sitdown");
        tp(24.5, 64, 8);
        lookAtTrack(station, 8);
        use(false);
        // the ride opens by itself with guests in its queue; wait until some sit in the train
        for (int i = 0; i < 600 && level.getEntities(CoasterEntities.GUEST, GuestEntity::isPassenger).size() < 2; i++) tick(1);
        emptyHand();
        tp(45, 72, 14);
        look(20.5, 68, 14);
        tick(1);
        FrameRecord f = frame();
        FrameRecord.Batch solid = batch(f, "entity_solid");
        // rails and spine, the lift hill 22 up, supports standing on smooth stone footings
        assertTrue(solid.sprites().keySet().containsAll(List.of("iron_block", "red_concrete", "smooth_stone")), solid.describe());
        assertTrue(solid.bounds().maxY > 84 && solid.bounds().minY < 64.5, solid.describe());
        CoasterTrainEntity train = clientTrain();
        assertTrue(WorldRenderHook.lastTrainQuads > 0 && verticesIn(solid, train.getBoundingBox().inflate(1)) > 100);
        assertEquals(1, f.entities.get("bradatix:train (NoopRenderer)"));
        assertTrue(f.entities.get("bradatix:guest (GuestRenderer)") >= 2, f.entities.toString());
        // every guest riding the train is drawn sitting at its seat, turned with the car
        long seated = train.getPassengers().stream().filter(g -> g instanceof GuestEntity).peek(g -> {
            Vec3 seat = toVec3(train.seatPosition(TrackAccess.CLIENT_GRAPH, train.seatIndex(g), 1f));
            assertTrue(f.models.stream().anyMatch(m -> m.model().equals("SittingModel") && m.bounds().inflate(0.3).contains(seat)
                    && m.bounds().getYsize() < 1.9), "guest at " + seat);
        }).count();
        assertTrue(seated >= 2, "riders " + train.getPassengers());
    }

    @Test
    void heldToolsShowGhostHandlesAndCargoPreview() {
        // the track builder: a start node, then the ghost of the next piece where the player aims
        hold("track_builder");
        tp(0.5, 64, -2);
        look(0.5, 63.99, 0.5);
        use(false);
        tick(1);
        ScreenDriver.click(mc.gui.screen(), "Standing");
        look(0.5, 63.99, 12.5);
        tick(1);
        FrameRecord.Batch ghost = batch(frame(), "entity_translucent");
        assertTrue(IntStream.range(0, ghost.vertices()).filter(i -> ghost.color(i) == 0x9660FF60).count() > 100, ghost.describe());
        assertTrue(ghost.bounds().maxZ > 11 && ghost.bounds().minZ < 1, ghost.describe());
        use(false);
        tick(1);

        // the node tool: a handle on every node, the aimed one larger and lime
        hold("node_tool");
        List<Vec3> nodes = TrackAccess.CLIENT_GRAPH.nodes().stream().map(n -> toVec3(n.pose().pos())).toList();
        look(nodes.get(0).x, nodes.get(0).y, nodes.get(0).z);
        tick(1);
        FrameRecord.Batch handles = batch(frame(), "entity_translucent");
        assertEquals(6, handles.sprites().get("lime_concrete"), handles.describe());
        assertTrue(box(handles, nodes.get(0), 0.35) && box(handles, nodes.get(1), 0.2), handles.describe());

        // a platform train; a block in hand aimed at its deck shows where the block would go
        TrackSegment station = ride(40.5, 64.5);
        menu("train:0,7,0,2");
        hold("train_sitdown");
        tp(44.5, 64, 8);
        lookAtTrack(station, 8);
        use(false);
        hold("minecraft:stone");
        tick(1);
        CoasterTrainEntity train = clientTrain();
        assertTrue(train.platform());
        Vec3 deck = toVec3(PlatformBuilder.axes(train, 0, 1f).origin());
        tp(deck.x + 0.3, deck.y + 1, deck.z + 0.2);
        look(deck.x, deck.y, deck.z);
        tick(1);
        FrameRecord f = frame();
        assertEquals(1, f.blockModels.size(), f.lines().toString());
        FrameRecord.BlockModel preview = f.blockModels.getFirst();
        assertEquals(Blocks.STONE.defaultBlockState(), preview.state());
        assertTrue(preview.center().distanceTo(deck) < 1 && Math.abs(preview.scale() - 0.44f * 0.82f) < 1e-3, preview.toString());
        assertTrue(batch(f, "entity_translucent").sprites().get("white_concrete") >= 12 * 6);
    }

    /** In a world played for days the lift chain still moves on every tick. */
    @Test
    void liftChainMovesEveryTickInALongPlayedWorld() {
        ride(20.5, 64.5);
        tp(45, 72, 14);
        look(20.5, 68, 14);
        level.setGameTime((1 << 24) - 2);
        tick(1);
        FrameRecord.Batch before = batch(frame(), "entity_solid");
        tick(1);
        FrameRecord.Batch after = batch(frame(), "entity_solid");
        assertTrue(IntStream.range(0, before.vertices()).anyMatch(i -> !before.vertex(i).equals(after.vertex(i))));
    }

    /** The client's copy of the (first) train. */
    private CoasterTrainEntity clientTrain() {
        return (CoasterTrainEntity) mc.level.getEntity(level.getEntities(CoasterEntities.TRAIN, t -> true).getFirst().getId());
    }

    private static Vec3 toVec3(de.bradatix.math.Vec v) {
        return new Vec3(v.x(), v.y(), v.z());
    }
}
