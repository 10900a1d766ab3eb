/*
 * Places the mod's ride blocks as the player, clicks them and powers them with vanilla levers. It
 * then checks block state, the neighbour redstone signal, switch positions, recorded sounds and
 * particles, train modes and park economy fields. click is the shared helper: with an empty hand
 * it aims at the block's centre just above its bottom face and uses the block, sneaking or not.
 */
package de.bradatix.block;

import de.bradatix.GameTest;
import de.bradatix.park.ParkEconomy;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackSegment;
import de.bradatix.train.CoasterTrainEntity;
import de.bradatix.train.TrainSim;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The ride blocks of job 31, placed and clicked by the player, powered by a vanilla lever. */
class RideBlocksTest extends GameTest {

    /** Right-click on the block with an empty hand. */
    void click(BlockPos pos, boolean sneak) {
        emptyHand();
        look(pos.getX() + 0.5, pos.getY() + 0.1, pos.getZ() + 0.5);
        use(sneak);
    }

    boolean powered(BlockPos pos) {
        // Reads the POWERED property, which is only meaningful when pos holds a train sensor.
        return level.getBlockState(pos).getValue(TrainSensorBlock.POWERED);
    }

    @Test
    void sensorSignalsWhileATrainIsNearAndHoldsAsSet() {
        TrackSegment station = ride(20.5, 64.5);
        CoasterTrainEntity train = placeTrain("train_sitdown", station, 8);
        tp(23.5, 64, 6);
        BlockPos sensor = place("train_sensor", 23, 10);
        // Four ticks let the sensor notice the train before the check.
        server.tick(4);
        // The block on the sensor's east side must receive the signal too.
        assertTrue(powered(sensor) && level.hasNeighborSignal(sensor.east()), "a train is near");
        // A plain click reports the hold time and a sneaking click the reach; the timing below
        // relies on the one-second hold.
        click(sensor, false);
        assertEquals("Signal stays on for 1 s", overlay());
        click(sensor, true);
        assertEquals("Sensor reach: 10 blocks", overlay());

        hold("train_sitdown");
        look(train.getX(), train.getY() + 0.5, train.getZ());
        attack(false); // the train goes
        server.tick(10);
        // Ten ticks is half a second, still inside the one-second hold.
        assertTrue(powered(sensor), "held on for a second");
        // That makes 30 ticks since the train left, past the 20-tick second, so the signal is off.
        server.tick(20);
        assertFalse(powered(sensor) || level.hasNeighborSignal(sensor.east()));
    }

    @Test
    void switchControllerSetsTheNearestSwitchFromRedstone() {
        TrackGraph g = graph();
        int sw = junction(-20.5, 0.5);
        tp(-16.5, 64, -3.5);
        BlockPos controller = place("switch_controller", -17, -2);
        server.tick(2);
        // switchPosition is zero-based: index 1 is what the messages call position 2.
        assertEquals(1, g.switchPosition(sw), "no power: position 2");
        // The lever sits one block east of the controller and powers it.
        BlockPos lever = place("minecraft:lever", -16, -2);
        click(lever, false);
        server.tick(2);
        assertEquals(0, g.switchPosition(sw), "power: position 1");
        // Inverting flips the mapping, so with the lever still on the switch returns to index 1.
        click(controller, false);
        assertEquals("Inverted: with power, the switch goes to position 2.", overlay());
        server.tick(2);
        assertEquals(1, g.switchPosition(sw));
    }

    @Test
    void effectNozzlePlaysItsEffectWhilePowered() {
        tp(1.5, 64, -2.5);
        BlockPos lever = place("minecraft:lever", 1, 0);
        click(lever, false);
        // Placed next to a lever that is already on, so the nozzle is powered from the moment it
        // exists.
        BlockPos nozzle = place("effect_nozzle", 0, 0); // beside the lever that is already on
        server.tick(5);
        assertTrue(level.sounds().stream().anyMatch(s -> s.sound() == SoundEvents.FIRE_EXTINGUISH), "fog hisses");
        assertTrue(level.particles().stream().anyMatch(p -> p.options() == ParticleTypes.CLOUD), "fog");
        click(lever, false);
        server.tick(2);
        // The particle count with the lever off is the baseline; ten more ticks must add none.
        int puffs = level.particles().size();
        server.tick(10);
        assertEquals(puffs, level.particles().size(), "no power, no effect");

        // Each click advances the effect from fog to fire, sparks and lightning, ending on
        // lightning.
        for (String effect : new String[]{"fire", "sparks", "lightning"}) {
            click(nozzle, false);
            assertEquals("Effect: " + effect, overlay());
        }
        BlockPos rod = place("minecraft:lightning_rod", 3, 0);
        click(lever, false);
        server.tick(3);
        assertTrue(level.sounds().stream().anyMatch(s -> s.sound() == SoundEvents.LIGHTNING_BOLT_IMPACT));
        assertTrue(level.particles().stream().anyMatch(p -> p.options() instanceof DustParticleOptions));
        // The spark must sit exactly on the rod's centre column, 0.9 above its base.
        assertTrue(level.particles().stream().anyMatch(p -> p.options() == ParticleTypes.ELECTRIC_SPARK
                && p.x() == rod.getX() + 0.5 && p.y() == rod.getY() + 0.9 && p.z() == rod.getZ() + 0.5), "arcs to the rod");
    }

    @Test
    void stopLeverHoldsTrainsAtItsStation() {
        TrackSegment station = ride(20.5, 64.5);
        CoasterTrainEntity train = placeTrain("train_sitdown", station, 8);
        tp(-10.5, 64, -20.5);
        // The message shows that no station lies within 6 blocks of this spot.
        place("stop_lever", -10, -18);
        assertEquals("No station within 6 blocks. This lever stops no train.", overlay());
        tp(24.5, 64, 4.5);
        BlockPos lever = place("stop_lever", 23, 6);
        assertEquals("Stop lever placed. Pull it to hold the trains at the station.", overlay());
        click(lever, false);
        assertEquals("Stop lever on: trains wait at the station.", overlay());
        // After 500 ticks with the lever pulled, the train is holding and its dispatch timer reads
        // STOPPED.
        server.tick(500);
        assertEquals(TrainSim.Mode.HOLDING, train.sim().mode);
        assertEquals(CoasterTrainEntity.STOPPED, train.dispatchIn());
        click(lever, false);
        assertEquals("Stop lever off: trains may leave.", overlay());
        // 130 ticks after the release are enough for the train to be running again.
        server.tick(130);
        assertEquals(TrainSim.Mode.RUNNING, train.sim().mode);
    }

    @Test
    void parkBlocksSetTheParkEntranceAndCentralBoard() {
        BlockPos entrance = place("park_entrance", 2, 2);
        BlockPos board = place("park_board", 3, 0);
        ParkEconomy economy = ParkEconomy.get(level);
        // The entrance is recorded one block above the placed block.
        assertEquals(entrance.above(), economy.entrance());
        assertEquals(board, economy.centralBoard());
        // The board's yaw faces back toward the player: e.g. a player yaw of 90 gives 270, wrapped
        // to -90; the 0.01 allows for float rounding.
        assertEquals(Mth.wrapDegrees(player.getYRot() + 180), economy.centralYaw(), 0.01);
        assertTrue(level.getBlockState(board).is(CoasterBlocks.PARK_BOARD));
    }
}
