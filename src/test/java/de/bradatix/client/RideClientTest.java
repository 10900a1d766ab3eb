package de.bradatix.client;

import de.bradatix.ClientGameTest;
import de.bradatix.track.TrackSegment;
import de.bradatix.train.CoasterTrainEntity;
import net.minecraft.client.sounds.SoundManager;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RideClientTest extends ClientGameTest {

    /** A ride beside the spawn with a train waiting in its station. */
    CoasterTrainEntity train() {
        TrackSegment station = ride(8.5, 64);
        CoasterTrainEntity t = placeTrain("train_sitdown", station, 8);
        emptyHand();
        tick(2);
        return t;
    }

    @Test
    void rideHudShowsSpeedHeightAndGThenTheReportAndTheOnRideKeyHidesIt() {
        CoasterTrainEntity t = train();
        tp(t.getX() - 2, 64, t.getZ());
        look(t.getX(), t.getY() + 0.5, t.getZ());
        use(false);
        tick(1);
        assertInstanceOf(CoasterTrainEntity.class, mc.player.getVehicle());
        tick(330);
        List<String> hud = hud();
        assertTrue(hud.contains("14 km/h"), hud.toString());
        assertTrue(hud.stream().anyMatch(s -> s.matches("Height \\d+ m · 0,\\d g · top 14 km/h")), hud.toString());
        for (int i = 0; i < 60 && !hud().contains("Ride Report"); i++) tick(20);
        hud = hud();
        assertTrue(hud.contains("Ride Report") && hud.contains("Time · distance"), hud.toString());
        assertTrue(hud.stream().anyMatch(s -> s.matches("\\d\\d s · \\d{3} m")), hud.toString());
        key("key.bradatix.onride");
        assertTrue(hud().isEmpty());
        assertEquals("Ride mode: HUD hidden. Press the key again to show it.", mc.player.overlayLog().getLast().getString());
        key("key.bradatix.onride");
        assertTrue(hud().contains("Ride Report"));
    }

    SoundManager.Heard chainLift() {
        return mc.getSoundManager().playing().stream().filter(h -> h.sound().getPath().equals("chain_lift")).findFirst().orElseThrow();
    }

    @Test
    void trainSoundsAreHeardNearTheTrack() {
        CoasterTrainEntity t = train();
        tp(5.5, 64, 22);
        List<String> heard = new ArrayList<>();
        for (int i = 0; i < 400 && !heard.contains("bradatix:chain_lift"); i++) {
            tick(1);
            mc.getSoundManager().takeHeard().forEach(h -> heard.add(h.sound().toString()));
        }
        assertTrue(heard.containsAll(List.of("bradatix:roll_steel", "bradatix:wind", "bradatix:dispatch", "bradatix:chain_lift")), heard.toString());
        SoundManager.Heard before = chainLift(), after;
        tick(40);
        after = chainLift();
        assertEquals(1.0F, after.volume());
        assertTrue(after.y() > before.y() + 1, before + " -> " + after);
        assertEquals(mc.level.getEntity(t.getId()).getY(), after.y(), 1e-9);
    }
}
