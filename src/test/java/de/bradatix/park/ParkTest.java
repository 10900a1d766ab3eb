/*
 * Game tests of the whole park. A park is built by the /coasterpark command, or by a player-built
 * station with a train on it. Then the server is ticked while the test watches trains, guest
 * entities, the ParkGuests queues, the ParkEconomy ledgers and the text display boards. The
 * helpers read boards by entity tag, find a ride's train by its guestCoaster id, and check whether
 * a spot can be walked on by collision shapes. openRide places a train and waits until ParkGuests
 * reports a ride at that station.
 */
package de.bradatix.park;

import de.bradatix.CoasterEntities;
import de.bradatix.GameTest;
import de.bradatix.block.CoasterBlocks;
import de.bradatix.math.Vec;
import de.bradatix.track.SegmentGroup;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackState;
import de.bradatix.train.CoasterTrainEntity;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The park: built by the command, run by the park tick, filled by guests, set from the menu. */
class ParkTest extends GameTest {

    // ---- the jobs ----

    /** Job 2: /coasterpark lays rides, trains, queues, ground, boards, maze and vendors. */
    @Test
    void coasterparkLaysTheWholePark() {
        command("/coasterpark");
        assertEquals("The coaster park has been built.", chat());
        ParkGuests pg = ParkGuests.get(level);
        ParkEconomy economy = ParkEconomy.get(level);
        TrackGraph g = TrackState.get(level).graph();
        // The command opens exactly eight rides, with ids 0 to 7.
        assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6, 7), pg.coasterIds());
        List<CoasterTrainEntity> trains = trains();
        assertEquals(8, trains.size());
        for (int id = 0; id < 8; id++) {
            ParkGuests.Coaster c = pg.coaster(id);
            assertFalse(c.custom());
            assertEquals(ParkEconomy.PARK_RIDES[id], economy.ride(id).nameKey());
            CoasterTrainEntity train = trainOf(id);
            // The segment under the head of the train's simulation shows where the train waits.
            TrackSegment at = g.segment(train.sim().head.segment());
            assertEquals(SegmentType.STATION, at.type(), "train " + id + " waits in its station");
            // the line starts beside the train, where the train takes its riders from
            assertTrue(Vec3.atCenterOf(c.queue().getFirst()).distanceToSqr(train.position()) < 20 * 20, "queue " + id);
            for (BlockPos p : c.queue()) assertTrue(walkable(p), "queue lot " + p + " of ride " + id);
            for (BlockPos p : c.exit()) assertTrue(walkable(p), "exit " + p + " of ride " + id);
            assertTrue(walkable(c.hub()), "hub of ride " + id);
        }
        assertTrue(walkable(economy.entrance()));
        // the promenade from the entrance to every ride's hub is paved
        for (int z = -190; z <= 190; z += 10) assertTrue(walkable(new BlockPos(0, 64, z)), "promenade at z " + z);

        // The changed blocks are counted by type: more than 300 oak leaves stand for the hedge
        // maze, and exactly one train sensor and one switch controller are expected.
        List<BlockState> blocks = List.copyOf(level.changedBlocks().values());
        assertTrue(blocks.stream().filter(s -> s.is(Blocks.OAK_LEAVES)).count() > 300, "hedge maze");
        assertEquals(1, blocks.stream().filter(s -> s.is(CoasterBlocks.TRAIN_SENSOR)).count());
        assertEquals(1, blocks.stream().filter(s -> s.is(CoasterBlocks.SWITCH_CONTROLLER)).count());
        List<Villager> vendors = level.getEntities(EntityTypes.VILLAGER, v -> v.entityTags().contains("bradatix_park"));
        assertTrue(vendors.size() >= 4, "vendors " + vendors.size());
        // The vendors must stand within 4 blocks of x 0, the line of the promenade.
        for (Villager v : vendors) assertTrue(Math.abs(v.getX()) < 4, "vendor by the promenade at " + v.position());

        // 40 ticks give the park tick time to write the boards; the vendors are checked again
        // afterwards to see that they stayed put.
        server.tick(40);
        for (int id = 0; id < 8; id++) {
            String text = board("bradatix_ride_" + id);
            assertTrue(text.startsWith(rideName(id) + "\nBuilt by the villagers\n"), text);
            assertTrue(text.contains("Not measured yet"), text);
        }
        String central = board("bradatix_central_board");
        assertTrue(central.startsWith("Coaster Land\nRating "), central);
        for (int id = 0; id < 8; id++) assertTrue(central.contains(rideName(id)), central);
        for (Villager v : vendors) assertTrue(Math.abs(v.getX()) < 4, "vendors stay");
    }

    /**
     * Jobs 24, 32 and 33 in the park: every train laps (the Electron through its branch and
     * turntable), visitors come in at the entrance up to the target, queue, pay, ride and rate,
     * and the boards show it.
     */
    @Test
    void parkRunsEveryCircuitAndFillsWithGuests() {
        // The visitor target is set to 20 before the park is built.
        menu("park:visitors:20");
        command("/coasterpark");
        ParkGuests pg = ParkGuests.get(level);
        ParkEconomy economy = ParkEconomy.get(level);
        TrackGraph g = TrackState.get(level).graph();
        CoasterTrainEntity electron = trainOf(4);
        BlockPos entrance = economy.entrance();

        List<String> electronWay = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        boolean full = false, queued = false, riding = false;
        int tick = 0;
        // until all is seen, then on to just after a board refresh with the park full at its target of
        // the moment, every guest counted as it comes
        for (; tick < 7000 && !(full && queued && riding && ratings() >= 3 && allMeasured()
                && ParkManager.visitorsInPark(level) >= ParkManager.visitorTarget(level)
                && electronWay.contains("STATION") && level.getGameTime() % 40 == 11); tick++) {
            server.tick(1);
            TrackSegment seg = g.segment(electron.sim().head.segment());
            SegmentGroup group = g.groupOf(seg.id());
            // A place is the group kind if the segment belongs to a group, STATION for a station
            // segment, and otherwise the segment's element name.
            String where = group != null ? group.kind().name()
                    : seg.type() == SegmentType.STATION ? "STATION" : seg.element();
            // Recording starts at the first "spike" and adds a place only when it differs from the
            // last entry, so spike, spike, switch is stored as [spike, switch].
            if ((!electronWay.isEmpty() || where.equals("spike"))
                    && (electronWay.isEmpty() || !electronWay.getLast().equals(where))) electronWay.add(where);
            for (GuestEntity guest : level.getEntities(CoasterEntities.GUEST, x -> true)) {
                // seen.add is true only the first time a UUID appears. A guest is therefore
                // checked once, at its first tick, to be within 1 block of the entrance's bottom
                // centre.
                if (seen.add(guest.getUUID())) {
                    assertTrue(guest.distanceToSqr(Vec3.atBottomCenterOf(entrance)) < 1, "arrives at the entrance");
                }
                // The guest's place in its ride's queue; only values of 0 and up count as queued.
                int pos = pg.position(guest.coaster(), guest.getUUID());
                // Queued means in the QUEUE phase and standing within 1 block of the queue spot
                // for that place.
                queued |= guest.phase() == GuestEntity.Phase.QUEUE && pos >= 0
                        && guest.distanceToSqr(Vec3.atBottomCenterOf(pg.spot(guest.coaster(), pos))) < 1;
                // Riding means in the RIDE phase and sitting in a train of the guest's own ride.
                riding |= guest.phase() == GuestEntity.Phase.RIDE
                        && guest.getVehicle() instanceof CoasterTrainEntity t && t.guestCoaster() == guest.coaster();
            }
            full |= ParkManager.visitorsInPark(level) >= ParkManager.visitorTarget(level);
        }

        // the Electron climbs the spike, rolls back into the branch, turns and comes home
        assertTrue(electronWay.size() > 3, electronWay.toString());
        // The entry right after the spike must be the switch.
        assertEquals("switch", electronWay.get(electronWay.indexOf("spike") + 1), electronWay.toString());
        int turned = electronWay.indexOf("TURNTABLE");
        // TURNTABLE must appear after the first entry, and STATION must follow it.
        assertTrue(turned > 0 && electronWay.subList(turned, electronWay.size()).contains("STATION"), electronWay.toString());
        // every train came round: its ledger holds a measured lap, and its board shows it
        for (int id = 0; id < 8; id++) {
            assertTrue(economy.ride(id).measured(), "lap of ride " + id);
            String text = board("bradatix_ride_" + id);
            assertTrue(text.contains("Excitement ") && text.contains(economy.ride(id).riders() + " riders"), text);
        }
        assertTrue(full, "visitors reach the target " + ParkManager.visitorTarget(level));
        // Guests are counted once each by UUID, so at least as many distinct guests as the target
        // must have arrived.
        assertTrue(seen.size() >= ParkManager.visitorTarget(level));
        assertTrue(queued, "a guest waits on its queue lot");
        assertTrue(riding, "a guest rides its ride's train");
        // guests paid their fares and the entrance fee, rated and commented
        long fares = economy.rides().values().stream().mapToLong(ParkEconomy.Ride::income).sum();
        assertTrue(fares > 0);
        // Money must equal 5 coins per visitor plus the fares of every ride.
        assertEquals(5 * economy.visitors() + fares, economy.money());
        assertEquals(seen.size(), economy.visitors());
        // (?s) lets the pattern span lines; it looks for a line that starts with a quoted text,
        // then " – " and a word.
        assertTrue(boards().stream().anyMatch(t -> t.matches("(?s).*\n\"[^\"\n]+\" – \\S+.*")), "a comment on a board");
        String central = board("bradatix_central_board");
        assertTrue(central.contains(" · " + economy.money() + " coins"), central);
    }

    /** Job 32: a station the player builds and puts a train on opens as a ride by itself. */
    @Test
    void playerBuiltStationOpensAsARide() {
        // The station segment of a ride built at (0.5, 64) in the test world.
        int station = ride(0.5, 64).id();
        int ride = openRide(station);
        ParkGuests pg = ParkGuests.get(level);
        assertTrue(pg.coaster(ride).custom());
        assertEquals("Coaster 1 is now open!", chat());
        // The queue is checked right after opening, before further ticks.
        assertFalse(pg.coaster(ride).waiting().isEmpty(), "guests queue");
        // 1200 ticks give the new ride time for riders and ratings.
        server.tick(1200);
        ParkEconomy.Ride ledger = ParkEconomy.get(level).ride(ride);
        assertTrue(ledger.riders() > 0 && ledger.ratings() > 0, ledger.riders() + " riders");
        String text = board("bradatix_ride_" + ride);
        assertTrue(text.startsWith("Coaster 1\n") && text.contains(ledger.riders() + " riders"), text);
    }

    // ---- rules the jobs rest on ----

    /** Lowering the target sends the staying guests home; they leave their line and the park. */
    @Test
    void guestsGoHomeWhenTheTargetDrops() {
        int ride = openRide(ride(0.5, 64).id());
        server.tick(400);
        assertFalse(level.getEntities(CoasterEntities.GUEST, x -> true).isEmpty());
        menu("park:visitors:0");
        // Ticks in steps of 100, at most 30 times (3000 ticks), until no guest is left.
        for (int i = 0; i < 30 && !level.getEntities(CoasterEntities.GUEST, x -> true).isEmpty(); i++) server.tick(100);
        assertEquals(List.of(), level.getEntities(CoasterEntities.GUEST, x -> true));
        // The ride's queue must be empty too.
        assertEquals(List.of(), ParkGuests.get(level).coaster(ride).waiting());
    }

    /** Erasing a player-built station closes its ride: queue, ledger and board go, and its line leaves. */
    @Test
    void erasedStationClosesItsRide() {
        int station = ride(0.5, 64).id();
        int ride = openRide(station);
        server.tick(40);
        assertNotNull(board("bradatix_ride_" + ride));
        List<UUID> line = List.copyOf(ParkGuests.get(level).coaster(ride).waiting());
        assertFalse(line.isEmpty());
        TrackGraph g = TrackState.get(level).graph();
        Vec end = g.node(g.segment(station).to()).pose().pos();
        // The player stands 4 blocks back along x from the station's end node and aims at that
        // node.
        tp(end.x() - 4, 64, end.z());
        look(end.x(), end.y(), end.z());
        hold("eraser");
        use(false);
        assertNull(g.segment(station), "station erased");
        // 400 ticks let the park notice that the station is gone and close the ride.
        server.tick(400);
        assertNull(ParkGuests.get(level).coaster(ride));
        assertFalse(ParkEconomy.get(level).rides().containsKey(ride));
        // This test opens only one ride, so no text display at all may be left.
        assertTrue(boards().isEmpty(), "board gone");
        for (UUID guest : line) assertNull(level.getEntity(guest), "the line left");
    }

    // ---- helpers ----

    private void command(String line) {
        // Runs the line as a command from the test player.
        server.getCommands().performCommand(CommandSourceStack.forPlayer(player), line);
    }

    private List<CoasterTrainEntity> trains() {
        return level.getEntities(CoasterEntities.TRAIN, x -> true);
    }

    private CoasterTrainEntity trainOf(int ride) {
        // Throws if no train serves the given ride.
        return trains().stream().filter(t -> t.guestCoaster() == ride).findFirst().orElseThrow();
    }

    private static String rideName(int id) {
        return Component.translatable(ParkEconomy.PARK_RIDES[id]).getString();
    }

    /** Solid ground under the feet, room for feet and head. */
    private boolean walkable(BlockPos p) {
        // The block below needs a collision shape, and the block at p and the one above it need
        // none.
        return !level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()
                && level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty();
    }

    private String board(String tag) {
        List<Display.TextDisplay> found = level.getEntities(EntityTypes.TEXT_DISPLAY, d -> d.entityTags().contains(tag));
        // Fails unless exactly one board carries the tag, and returns that board's text.
        assertEquals(1, found.size(), "one board " + tag);
        return found.getFirst().getText().getString();
    }

    private List<String> boards() {
        return level.getEntities(EntityTypes.TEXT_DISPLAY, x -> true).stream().map(d -> d.getText().getString()).toList();
    }

    private long ratings() {
        return ParkEconomy.get(level).rides().values().stream().mapToLong(ParkEconomy.Ride::ratings).sum();
    }

    private boolean allMeasured() {
        // True once exactly 8 ledgers report a measured lap.
        return ParkEconomy.get(level).rides().values().stream().filter(ParkEconomy.Ride::measured).count() == 8;
    }

    /** Puts a train on the station with the train item and waits for the park to open the ride. */
    private int openRide(int station) {
        tp(-3, 64, 8);
        placeTrain("train_sitdown", graph().segment(station), 8);
        assertEquals("Train placed.", overlay());
        ParkGuests pg = ParkGuests.get(level);
        // Waits in steps of 200 ticks, at most 10 times (2000 ticks), while the station has no
        // ride; a negative result means none.
        for (int i = 0; i < 10 && pg.coasterAtStation(station) < 0; i++) server.tick(200);
        int ride = pg.coasterAtStation(station);
        // Rides opened this way get ids from ParkGuests.FIRST_CUSTOM up, above those of the built
        // park.
        assertTrue(ride >= ParkGuests.FIRST_CUSTOM, "ride opened");
        return ride;
    }
}
