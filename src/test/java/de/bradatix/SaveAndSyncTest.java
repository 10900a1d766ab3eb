/*
 * Checks that world state outlives a save and that players receive the track graph. The first two
 * tests save, start a new MinecraftServer on the same worldDir and compare the reloaded level with
 * values taken before saving. The third test uses lastSync to read the TrackSync messages recorded
 * as sent to a player after join, after edits, after a respawn and after a dimension change.
 * assertSameTracks is the shared comparison: it is exact on everything except node poses, which
 * may differ by rounding.
 */
package de.bradatix;

import de.bradatix.editor.QueueTool;
import de.bradatix.math.Vec;
import de.bradatix.net.CoasterNetwork;
import de.bradatix.park.FamilyDesign;
import de.bradatix.park.GuestEntity;
import de.bradatix.park.ParkEconomy;
import de.bradatix.park.ParkGuests;
import de.bradatix.track.TrackCodecs;
import de.bradatix.track.TrackLook;
import de.bradatix.track.TrackNode;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackState;
import de.bradatix.train.CarStyle;
import de.bradatix.train.CoasterTrainEntity;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Tracks, the park, trains and guests survive saving (job 3); the tracks reach the client (job 4). */
class SaveAndSyncTest extends GameTest {

    @Test
    void ridesParkTrainsAndGuestsComeBackAfterSaveAndLoad() {
        // The returned segment serves both as the train's station and as the key of the queue
        // created below.
        TrackSegment station = ride(20.5, 64.5);
        // The menu line's numbers return after the reload: the style ordinal as style(), 5 as
        // color() and 3 as cars().
        menu("train:0," + CarStyle.DRAGON.ordinal() + ",5,3");
        CoasterTrainEntity train = placeTrain("train_sitdown", station, 8);
        QueueTool.create(level, Set.of(station.id()), List.of(new BlockPos(23, 64, 8), new BlockPos(26, 64, 4)));
        // The queue id is looked up by the station set it was created for; guests store this id as
        // their coaster.
        int queue = ParkGuests.get(level).customAt(Set.of(station.id()));
        place("park_entrance", 1, 3);
        // Forty ticks let guests arrive; the count of six asserted below depends on them.
        server.tick(40);

        // The snapshot, coaster, economy and guest map are all taken before saving, so they can be
        // compared with the reloaded level.
        TrackCodecs.Snapshot tracks = TrackCodecs.Snapshot.of(graph());
        ParkGuests.Coaster coaster = ParkGuests.get(level).coaster(queue);
        ParkEconomy economy = ParkEconomy.get(level);
        Map<UUID, Integer> guests = guests(level);
        assertEquals(6, guests.size());
        assertTrue(guests.values().stream().allMatch(c -> c == queue), "queued for the ride");
        server.save();

        // A second server on the same directory reads the save into a separate level.
        ServerLevel loaded = new MinecraftServer(worldDir).overworld();
        assertSameTracks(tracks, TrackCodecs.Snapshot.of(TrackState.get(loaded).graph()));
        assertEquals(coaster, ParkGuests.get(loaded).coaster(queue));
        ParkEconomy economy2 = ParkEconomy.get(loaded);
        assertEquals(economy.entrance(), economy2.entrance());
        assertEquals(economy.visitors(), economy2.visitors());
        assertEquals(economy.money(), economy2.money());
        // Equal maps mean the same guest UUIDs, each still queued for the same coaster id.
        assertEquals(guests, guests(loaded));
        List<CoasterTrainEntity> trains = loaded.getEntities(CoasterEntities.TRAIN, t -> true);
        assertEquals(1, trains.size());
        CoasterTrainEntity back = trains.getFirst();
        assertEquals(train.getUUID(), back.getUUID());
        assertEquals(train.sim().head, back.sim().head);
        assertEquals(train.sim().mode, back.sim().mode);
        assertEquals(CarStyle.DRAGON, back.style());
        assertEquals(3, back.cars());
        assertEquals(5, back.color());
    }

    /** The park comes back with its rides, trains and promenade: "now" fills it with guests strolling along the promenade. */
    @Test
    void theParkComesBackWithItsPromenade() {
        server.getCommands().performCommand(CommandSourceStack.forPlayer(player), "/coasterpark");
        server.save();
        // Server, level and player are replaced so that helpers such as menu and overlay act on
        // the reloaded world.
        server = new MinecraftServer(worldDir);
        level = server.overworld();
        player = server.addPlayer(player.getScoreboardName());
        // Ride ids 0 to 7 together with eight trains: both the park's rides and its trains must
        // come back.
        assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6, 7), ParkEconomy.get(level).rides().keySet());
        assertEquals(8, level.getEntities(CoasterEntities.TRAIN, t -> true).size());
        menu("park:visitors:20");
        menu("park:now");
        assertEquals("Visitors updated.", overlay());
        List<GuestEntity> guests = level.getEntities(CoasterEntities.GUEST, g -> true);
        // There must be as many guest entities as the economy's visitor count.
        assertEquals(ParkEconomy.get(level).visitors(), guests.size());
        for (GuestEntity guest : guests) {
            assertTrue(Math.abs(guest.getX()) < 2, "on the promenade " + guest.position());
            assertEquals(GuestEntity.Phase.LEAVE, guest.phase());
        }
        // More than one distinct block z shows that the guests are spread along the promenade
        // rather than gathered at one point.
        assertTrue(guests.stream().map(GuestEntity::getBlockZ).distinct().count() > 1, "strolling, not at the entrance");
    }

    private static Map<UUID, Integer> guests(ServerLevel level) {
        // Collectors.toMap throws on a repeated UUID, so each guest must appear exactly once.
        return level.getEntities(CoasterEntities.GUEST, g -> true).stream()
                .collect(Collectors.toMap(GuestEntity::getUUID, GuestEntity::coaster));
    }

    /** Equal graphs; poses may differ in the last bits, as a decoded Pose is normalised again. */
    static void assertSameTracks(TrackCodecs.Snapshot expected, TrackCodecs.Snapshot actual) {
        // Segments must be equal outright; only node poses get a tolerance.
        assertTrue(expected.segments().equals(actual.segments()), "segments");
        // The six fields go into one list on each side, so a single failed assertion shows all of
        // them.
        assertEquals(List.of(expected.groups(), expected.switchOut(), expected.switchIn(), expected.supports(),
                        expected.nextNode(), expected.nextSegment()),
                List.of(actual.groups(), actual.switchOut(), actual.switchIn(), actual.supports(),
                        actual.nextNode(), actual.nextSegment()));
        // Sizes are compared first, so the index loop below cannot run past the shorter list.
        assertEquals(expected.nodes().size(), actual.nodes().size());
        for (int i = 0; i < expected.nodes().size(); i++) {
            // Nodes are paired by index, so their order must survive encoding.
            TrackNode a = expected.nodes().get(i), b = actual.nodes().get(i);
            assertEquals(List.of(a.id(), a.smooth(), a.roll()), List.of(b.id(), b.smooth(), b.roll()));
            // Sums the three vector distances; e.g. positions off by 1e-12 with equal dir and up
            // give 1e-12, well under 1e-9.
            assertTrue(a.pose().pos().sub(b.pose().pos()).length() + a.pose().dir().sub(b.pose().dir()).length()
                    + a.pose().up().sub(b.pose().up()).length() < 1e-9, "pose of node " + a.id());
        }
    }

    private static TrackCodecs.Snapshot lastSync(ServerPlayer p) {
        // reduce keeps the later element, so the result is the last TrackSync sent; orElseThrow
        // fails the test if none was sent.
        return ServerPlayNetworking.sentTo(p).stream()
                .filter(m -> m instanceof CoasterNetwork.TrackSync)
                .map(m -> ((CoasterNetwork.TrackSync) m).snapshot())
                .reduce((a, b) -> b).orElseThrow();
    }

    @Test
    void joinEditRespawnAndDimensionChangeSendTheLevelsTracks() {
        // The graph is still empty at join, yet a sync must already have been sent.
        assertTrue(lastSync(player).nodes().isEmpty(), "sent at join");
        FamilyDesign.build(graph(), new Vec(20.5, 64.5, 0.5), TrackLook.DEFAULT);
        // The graph is built directly, so the level's track state is told that it changed.
        TrackState.get(level).changed(level);
        int sw = junction(40.5, 0.5);
        tp(36.5, 64, -3.5);
        Vec p = graph().node(sw).pose().pos();
        look(p.x(), p.y(), p.z());
        // Throwing the switch at the junction node and then removing a support are the edits whose
        // syncs are checked below.
        hold("switch_lever");
        use(false);
        lookAtTrack(graph().outgoing(sw), 6);
        hold("support_tool");
        use(false);
        assertEquals("Support removed.", overlay());

        // The latest sync after both edits must match the server graph.
        TrackCodecs.Snapshot sent = lastSync(player);
        assertSameTracks(TrackCodecs.Snapshot.of(graph()), sent);
        // Groups, switch outputs and supports must not be empty, so the comparison above covers
        // more than nodes and segments.
        assertFalse(sent.groups().isEmpty() || sent.switchOut().isEmpty() || sent.supports().isEmpty());

        // respawn returns a new player object, and the syncs are read from that object.
        ServerPlayer respawned = server.respawn(player);
        assertSameTracks(TrackCodecs.Snapshot.of(graph()), lastSync(respawned));
        server.changeDimension(respawned, server.getLevel(Level.NETHER));
        // After the move to the nether, the last sync is for a level with no nodes.
        assertTrue(lastSync(respawned).nodes().isEmpty(), "the nether has no tracks");
    }
}
