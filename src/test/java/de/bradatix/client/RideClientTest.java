/*
 * Drives a coaster ride from the client's side: a ride is built, a train is placed in its station,
 * and the player either boards it by a right-click or stands near the track while ticks run. Each
 * test then reads what the client holds: the HUD lines, a rendered frame's particles, or the
 * sounds the sound manager heard and is playing. The helpers go in a fixed order: build the ride,
 * place the train and empty the hand, then board.
 */
package de.bradatix.client;

import de.bradatix.ClientGameTest;
import de.bradatix.math.Vec;
import de.bradatix.park.ElectronDesign;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackState;
import de.bradatix.train.CoasterTrainEntity;
import net.minecraft.client.renderer.FrameRecord;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RideClientTest extends ClientGameTest {

    /** A ride beside the spawn with a train waiting in its station. */
    CoasterTrainEntity train() {
        // ride(8.5, 64) builds the ride and returns its station segment, where the train is
        // placed.
        return train(ride(8.5, 64));
    }

    CoasterTrainEntity train(TrackSegment station) {
        CoasterTrainEntity t = placeTrain("train_sitdown", station, 8);
        emptyHand();
        tick(2);
        return t;
    }

    /** Boards the train by a right-click from beside it. */
    void board(CoasterTrainEntity t) {
        // Stands two blocks west of the train and aims half a block above its origin, so the
        // right-click lands on the train.
        tp(t.getX() - 2, 64, t.getZ());
        look(t.getX(), t.getY() + 0.5, t.getZ());
        use(false);
        tick(1);
        // Boarding counts only if the client's player now rides a train entity.
        assertInstanceOf(CoasterTrainEntity.class, mc.player.getVehicle());
    }

    @Test
    void rideHudShowsSpeedHeightAndGThenTheReportAndTheOnRideKeyHidesIt() {
        board(train());
        tick(330);
        List<String> hud = hud();
        assertTrue(hud.contains("14 km/h"), hud.toString());
        // The height line writes its g value with a decimal comma, as in "0,3 g", and repeats the
        // top speed.
        assertTrue(hud.stream().anyMatch(s -> s.matches("Height \\d+ m · 0,\\d g · top 14 km/h")), hud.toString());
        // Polls every 20 ticks, at most 60 times (1200 ticks), and stops as soon as the report
        // appears.
        for (int i = 0; i < 60 && !hud().contains("Ride Report"); i++) tick(20);
        hud = hud();
        assertTrue(hud.contains("Ride Report") && hud.contains("Time · distance"), hud.toString());
        assertTrue(hud.stream().anyMatch(s -> s.matches("\\d\\d s · \\d{3} m")), hud.toString());
        // The on-ride key toggles: the first press empties the HUD and posts the hint, and the
        // second brings the report back.
        key("key.bradatix.onride");
        assertTrue(hud().isEmpty());
        assertEquals("Ride mode: HUD hidden. Press the key again to show it.", mc.player.overlayLog().getLast().getString());
        key("key.bradatix.onride");
        assertTrue(hud().contains("Ride Report"));
    }

    @Test
    void aFrameAfterARiddenLaunchShowsTheTrainsSparks() {
        TrackGraph g = graph();
        // Builds the Electron layout at (8.5, 64, 0.5) heading +z and keeps its station segment id
        // for the train.
        int station = ElectronDesign.build(g, new Vec(8.5, 64, 0.5), new Vec(0, 0, 1)).stationSegment();
        TrackState.get(level).changed(level);
        CoasterTrainEntity t = train(g.segment(station));
        board(t);
        // Waits up to 900 ticks for the head to reach the LSM launch, then five more so the launch
        // has begun before the frame is drawn.
        for (int i = 0; i < 900 && g.segment(t.sim().head.segment()).type() != SegmentType.LSM_LAUNCH; i++) tick(1);
        tick(5);
        FrameRecord f = mc.renderFrame().world();
        // The client's copy of the train, found by id, gives the position the sparks must lie
        // within 10 blocks of.
        Vec3 train = mc.level.getEntity(t.getId()).position();
        assertTrue(f.particles.stream().anyMatch(p -> p.options() == ParticleTypes.ELECTRIC_SPARK && p.pos().distanceTo(train) < 10),
                f.lines().toString());
    }

    SoundManager.Heard chainLift() {
        // Fails with an exception if no chain-lift sound is playing.
        return mc.getSoundManager().playing().stream().filter(h -> h.sound().getPath().equals("chain_lift")).findFirst().orElseThrow();
    }

    @Test
    void trainSoundsAreHeardNearTheTrack() {
        CoasterTrainEntity t = train();
        // The player stays off the train, beside the track at (5.5, 64, 22), so the sounds must
        // carry to a bystander.
        tp(5.5, 64, 22);
        List<String> heard = new ArrayList<>();
        // takeHeard drains the sounds heard since the last call, so each tick adds only new ones;
        // the loop ends once the chain lift is heard or after 400 ticks.
        for (int i = 0; i < 400 && !heard.contains("bradatix:chain_lift"); i++) {
            tick(1);
            mc.getSoundManager().takeHeard().forEach(h -> heard.add(h.sound().toString()));
        }
        assertTrue(heard.containsAll(List.of("bradatix:roll_steel", "bradatix:wind", "bradatix:dispatch", "bradatix:chain_lift")), heard.toString());
        SoundManager.Heard before = chainLift(), after;
        tick(40);
        after = chainLift();
        // Forty ticks later the chain-lift sound plays at full volume, has risen more than a block
        // and sits at the train's client height, so it follows the train up the lift.
        assertEquals(1.0F, after.volume());
        assertTrue(after.y() > before.y() + 1, before + " -> " + after);
        assertEquals(mc.level.getEntity(t.getId()).getY(), after.y(), 1e-9);
        // the dispatch sound has ended and is no longer listed as live
        assertTrue(TrainSounds.LIVE.stream().allMatch(mc.getSoundManager()::isActive), TrainSounds.describeLive());
    }
}
