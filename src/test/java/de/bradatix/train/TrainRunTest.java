/*
 * Runs trains placed with the train items on a test server, ticking it and watching each train's
 * simulation. The tests check that a train holds at its station with a dispatch countdown and then
 * laps, that a hanging train needs height and marks only its own ride as hanging, that two trains
 * on one ride stay apart, that a transfer group moves a train to its side track and back, and how
 * players board, step off and remove a train. Holding phases are counted on the tick HOLDING
 * starts, so one long stop counts once.
 */
package de.bradatix.train;

import de.bradatix.CoasterEntities;
import de.bradatix.GameTest;
import de.bradatix.math.Vec;
import de.bradatix.park.FamilyDesign;
import de.bradatix.track.SegmentGroup;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackLook;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackState;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Trains placed with the train items run their rides (jobs 9, 24, 25). */
class TrainRunTest extends GameTest {

    @Test
    void placedTrainHoldsAtTheStationThenRunsLaps() {
        TrackSegment station = ride(20.5, 64.5);
        CoasterTrainEntity train = placeTrain("train_sitdown", station, 8);
        assertEquals("Train placed.", overlay());
        assertEquals(4, train.cars());
        assertEquals(CarType.SITDOWN, train.carType());
        // stops counts switches into HOLDING, countdown keeps the largest dispatch countdown seen,
        // and left records the head ever being off the station while not held.
        int stops = 0, countdown = 0;
        boolean held = false, left = false;
        for (int i = 0; i < 1600; i++) {
            server.tick();
            boolean holding = train.sim().mode == TrainSim.Mode.HOLDING;
            if (holding) {
                assertEquals(station.id(), train.sim().head.segment());
                countdown = Math.max(countdown, train.dispatchIn());
            } else if (train.sim().head.segment() != station.id()) {
                left = true;
            }
            if (holding && !held) stops++;
            held = holding;
        }
        // The first hold is the one right after placing, so a second stop over 1600 ticks means
        // the train came back round.
        assertTrue(countdown > 100, "held with a dispatch countdown: " + countdown);
        assertTrue(left && stops >= 2, "laps run: " + stops);
    }

    @Test
    void invertedTrainNeedsRoomBelowAndMakesTheTrackHanging() {
        TrackSegment low = ride(20.5, 64.5);
        hold("train_inverted");
        lookAtTrack(low, 8);
        use(false);
        // The ride at height 64.5 leaves no room beneath, so placement is refused.
        assertEquals("Too close to the ground for a hanging train.", overlay());

        TrackSegment high = ride(70.5, 72.5);
        tp(60.5, 64, 0.5);
        CoasterTrainEntity train = placeTrain("train_inverted", high, 8);
        assertEquals("Train placed.", overlay());
        assertEquals(CarType.INVERTED, train.carType());
        TrackGraph g = graph();
        // Placing on the high ride turns its segment hanging and leaves the low ride's segment as
        // it was.
        assertTrue(g.segment(high.id()).look().hanging() && !g.segment(low.id()).look().hanging());
        hold("train_sitdown");
        lookAtTrack(high, 12);
        use(false);
        assertEquals("A hanging train runs on this track.", overlay());
        // Both refused placements added no entity, so the one inverted train is all there is.
        assertEquals(1, level.getEntities(CoasterEntities.TRAIN, t -> true).size());
    }

    @Test
    void twoTrainsKeepTheirBlockDistance() {
        TrackSegment station = ride(20.5, 64.5);
        TrackGraph g = graph();
        CoasterTrainEntity a = placeTrain("train_sitdown", station, 8);
        tp(0.5, 64, 50);
        // The second train goes onto the first segment built as a straight rather than the station
        // where the first train stands.
        TrackSegment straight = g.segments().stream().filter(s -> s.element().equals("straight")).findFirst().orElseThrow();
        CoasterTrainEntity b = placeTrain("train_sitdown", straight, 12);
        double closest = Double.MAX_VALUE;
        int[] stops = new int[2];
        CoasterTrainEntity[] trains = {a, b};
        boolean[] held = new boolean[2];
        for (int i = 0; i < 2000; i++) {
            server.tick();
            // Each tick compares all 16 pairs of the two trains' four cars, keeping the smallest
            // distance seen over the run.
            for (int c = 0; c < 4; c++)
                for (int d = 0; d < 4; d++)
                    closest = Math.min(closest, g.frameAt(a.sim().carPos(g, c)).pos()
                            .sub(g.frameAt(b.sim().carPos(g, d)).pos()).length());
            for (int k = 0; k < 2; k++) {
                boolean holding = trains[k].sim().mode == TrainSim.Mode.HOLDING;
                if (holding && !held[k]) stops[k]++;
                held[k] = holding;
            }
        }
        assertTrue(closest > 3.0, "cars came within " + closest);
        assertTrue(stops[0] >= 2 && stops[1] >= 2, "both run: " + stops[0] + ", " + stops[1]);
    }

    @Test
    void transferCarriesItsTrainToTheReturnTrack() {
        TrackGraph g = graph();
        FamilyDesign.Built family = FamilyDesign.build(g, new Vec(20.5, 64.5, 0.5), TrackLook.DEFAULT);
        // The family design is built straight into the graph, so the level's track state is marked
        // changed before a train is placed on it.
        TrackState.get(level).changed(level);
        CoasterTrainEntity train = placeTrain("train_sitdown", g.segment(family.stationSegment()), 8);
        SegmentGroup transfer = group(g, family.transferGroup());
        // The test reads the group's first segment as the main line and its second as the side
        // track.
        int main = transfer.segments().get(0), side = transfer.segments().get(1);
        boolean waitedOnMain = false, carried = false, sentHome = false, back = false;
        for (int i = 0; i < 4000 && !back; i++) {
            server.tick();
            int state = group(g, family.transferGroup()).state();
            int seg = train.sim().head.segment();
            boolean holding = train.sim().mode == TrainSim.Mode.HOLDING;
            // Each flag needs the one before: holding on the main line in state 0, then holding on
            // the side track in state 1, then the group back in state 0, then the head on the
            // station segment, which ends the loop.
            waitedOnMain |= holding && seg == main && state == 0;
            carried |= waitedOnMain && holding && seg == side && state == 1;
            sentHome |= carried && state == 0;
            back = sentHome && seg == family.stationSegment();
        }
        assertTrue(waitedOnMain && carried && sentHome && back,
                "waited " + waitedOnMain + ", carried " + carried + ", home " + sentHome + ", back " + back);
    }

    /**
     * Fails the test through orElseThrow when no group has the id.
     */
    private static SegmentGroup group(TrackGraph g, int id) {
        return g.groups().stream().filter(gr -> gr.id() == id).findFirst().orElseThrow();
    }

    @Test
    void playersBoardByRightClickAndSneakOffBesideTheirOwnSeats() {
        TrackSegment station = ride(20.5, 64.5);
        CoasterTrainEntity train = placeTrain("train_sitdown", station, 8);
        server.tick(40);
        ServerPlayer first = player, second = server.addPlayer(player.getScoreboardName() + "b");
        for (ServerPlayer p : List.of(first, second)) {
            player = p;
            tp(p == first ? 23.5 : 17.5, 64, 10);
            look(train.getX(), train.getY() + 0.5, train.getZ());
            emptyHand();
            use(false);
            assertSame(train, p.getVehicle());
        }
        server.tick();
        List<Vec3> off = new ArrayList<>();
        // Players get off in the reverse order they got on.
        for (ServerPlayer p : List.of(second, first)) {
            Vec seat = train.seatPosition(graph(), train.seatIndex(p), 1f);
            assertTrue(p.position().distanceTo(new Vec3(seat.x(), seat.y(), seat.z())) < 1.0, "rides at the seat");
            Vec car = train.seatFrame(graph(), p, 1f).pos();
            p.setShiftKeyDown(true);
            server.tick();
            assertNull(p.getVehicle());
            // Stepping off puts the player 1.8 from the car horizontally and 0.2 above it.
            assertEquals(1.8, Math.hypot(p.getX() - car.x(), p.getZ() - car.z()), 0.05, "steps off beside its seat");
            assertEquals(car.y() + 0.2, p.getY(), 0.05);
            off.add(p.position());
        }
        // More than twice the 1.8 step apart, so the two stepped off to different sides.
        assertTrue(off.get(0).distanceTo(off.get(1)) > 3.6, "on their own sides: " + off);
    }

    @Test
    void onlyATrainItemHitRemovesTheTrain() {
        TrackSegment station = ride(20.5, 64.5);
        CoasterTrainEntity train = placeTrain("train_sitdown", station, 8);
        server.tick(40);
        tp(23.5, 64, 10);
        look(train.getX(), train.getY() + 0.5, train.getZ());
        hold("track_builder");
        // A hit with a non-train item only shows a hint and leaves the train.
        attack(false);
        assertEquals("Hit the train with a train item to remove it.", overlay());
        assertFalse(train.isRemoved());
        hold("train_inverted");
        // An inverted train item removes this sitdown train, so the item need not match the
        // train's type.
        attack(false);
        assertTrue(train.isRemoved());
        server.tick();
        assertTrue(level.getEntities(CoasterEntities.TRAIN, t -> true).isEmpty());
    }
}
