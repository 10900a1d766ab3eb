/*
 * A redstone-driven effect block whose chosen effect and power state live in its block state.
 * Right-clicking cycles through four effects. When the neighbour signal changes, POWERED is
 * updated; switching on also plays a start sound and schedules a tick. Each tick while powered
 * sends the current effect's particles and schedules the next tick, 2 ticks later or 3 for
 * lightning. The loop stops at the first tick that finds the block unpowered. Lightning scans a
 * box around the nozzle for lightning rods and draws zigzag particle arcs toward one of them, or
 * upward when none is found.
 */
package de.bradatix.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class EffectNozzleBlock extends Block {

    /**
     * The serialized names are the values of the "effect" block state property and the suffix of
     * the msg.bradatix.effect_<name> translation keys.
     */
    public enum Effect implements StringRepresentable {
        FOG("fog"), FIRE("fire"), SPARKS("sparks"), LIGHTNING("lightning");

        private final String name;
        Effect(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }

    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final EnumProperty<Effect> EFFECT = EnumProperty.create("effect", Effect.class);

    // Blitz-Reichweite: von der Düse wählt er sich einen Blitzableiter im Umkreis.
    private static final int BOLT_RANGE = 7;
    private static final int BOLT_UP = 10;   // Suchhöhe nach oben
    private static final int BOLT_DOWN = 6;  // Suchtiefe nach unten

    public EffectNozzleBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(POWERED, false)
                .setValue(EFFECT, Effect.FOG));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED, EFFECT);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hitResult) {
        // Wraps around through the four effects: LIGHTNING has ordinal 3, (3 + 1) % 4 = 0, so the
        // next effect is FOG.
        Effect next = Effect.values()[(state.getValue(EFFECT).ordinal() + 1) % Effect.values().length];
        if (!level.isClientSide()) {
            // Only EFFECT changes and POWERED is kept, so a running tick loop continues and shows
            // the new effect from its next tick on.
            level.setBlock(pos, state.setValue(EFFECT, next), Block.UPDATE_ALL);
            // Overlay-Meldung statt Chat-Zeile
            player.sendOverlayMessage(Component.translatable("msg.bradatix.effect_" + next.getSerializedName()));
        }
        // SUCCESS is returned on both sides so the client also treats the click as handled.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
            @Nullable Orientation orientation, boolean movedByPiston) {
        if (level.isClientSide()) return;
        // True when any adjacent block delivers redstone power to this position.
        boolean powered = level.hasNeighborSignal(pos);
        // Only an actual change is acted on, so repeated neighbour updates neither replay the
        // sound nor schedule extra ticks.
        if (powered != state.getValue(POWERED)) {
            level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_ALL);
            // kontinuierliche Effekte über geplante Ticks
            if (powered) level.scheduleTick(pos, this, 1);
            // Einschalt-Sound je nach Effekt
            if (powered && level instanceof ServerLevel sl) {
                // The old state is read here, but setting POWERED left EFFECT unchanged, so this
                // is the current effect.
                net.minecraft.sounds.SoundEvent s = switch (state.getValue(EFFECT)) {
                    case FOG -> net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH; // Zisch
                    case FIRE -> net.minecraft.sounds.SoundEvents.BLAZE_SHOOT;
                    case SPARKS -> net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_TWINKLE;
                    case LIGHTNING -> net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_IMPACT;
                };
                boolean lightning = state.getValue(EFFECT) == Effect.LIGHTNING;
                // A null player means every nearby player hears the sound, including the one who
                // triggered it; lightning plays quieter and higher-pitched than the others.
                sl.playSound(null, pos, s, net.minecraft.sounds.SoundSource.BLOCKS,
                        lightning ? 0.35f : 1.0f, lightning ? 1.7f : 1.0f);
            }
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Takes the power of the neighbours it is placed beside, then schedules a first tick.
        // tick() returns without rescheduling while unpowered, so the loop ends at once and is
        // restarted by neighborChanged when power arrives.
        neighborChanged(state, level, pos, this, null, false);
        // tick reads the state stored in the level when it fires, not this state argument, so it
        // sees whatever neighborChanged wrote.
        if (!level.isClientSide()) level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Power is checked on every tick; the first tick that finds the block unpowered returns
        // before rescheduling, which ends the loop.
        if (!state.getValue(POWERED)) return;
        // Particles start at the horizontal centre of the block, 0.05 above its top face.
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 1.05;
        double z = pos.getZ() + 0.5;
        switch (state.getValue(EFFECT)) {
            case FOG -> {
                // dicker weißer Rauch
                level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y, z, 4, 0.4, 0.1, 0.4, 0.02);
                level.sendParticles(ParticleTypes.CLOUD, x, y + 0.3, z, 6, 0.8, 0.2, 0.8, 0.05);
            }
            case FIRE -> {
                // hohe Stichflamme
                for (int i = 0; i < 5; i++)
                    level.sendParticles(ParticleTypes.FLAME, x, y + i * 0.6, z, 12, 0.18, 0.3, 0.18, 0.04);
                // Five flame layers sit at y, y+0.6 up to y+2.4, and the smoke caps the column at
                // y+3.2.
                level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y + 3.2, z, 3, 0.3, 0.3, 0.3, 0.02);
                level.sendParticles(ParticleTypes.LAVA, x, y, z, 1, 0.1, 0.0, 0.1, 0.0);
            }
            case SPARKS -> {
                level.sendParticles(ParticleTypes.FIREWORK, x, y + 0.5, z, 20, 0.15, 0.4, 0.15, 0.25);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y + 0.3, z, 10, 0.3, 0.3, 0.3, 0.3);
            }
            case LIGHTNING -> {
                // Returns early so the shared 2-tick reschedule below is skipped; lightning
                // repeats every 3 ticks instead.
                lightning(level, pos, random);
                level.scheduleTick(pos, this, 3);
                return;
            }
        }
        // Fog, fire and sparks re-arm every 2 ticks for as long as the block stays powered.
        level.scheduleTick(pos, this, 2);
    }

    /**
     * Dust colour as packed RGB plus a particle scale; the glow dust is larger than the core dust.
     */
    private static final DustParticleOptions BOLT_CORE =
            new DustParticleOptions(0xF4FBFF, 1.8f);   // kaltes Weißblau
    private static final DustParticleOptions BOLT_GLOW =
            new DustParticleOptions(0x7FC8FF, 2.6f);

    /** Düsenblitze: sichtbare Lichtbögen aus Staub-, Elektro-Funken- und End-Rod-Partikeln,
     *  per forced-Paket gesendet. Zielt auf Blitzableiter im Umkreis, sonst schräg nach oben. */
    private static void lightning(ServerLevel level, BlockPos pos, RandomSource random) {
        Vec3 from = new Vec3(pos.getX() + 0.5, pos.getY() + 1.05, pos.getZ() + 0.5);
        java.util.List<Vec3> rods = new java.util.ArrayList<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The scan covers 15 by 15 columns and 17 layers (6 down to 10 up), 3825 block lookups on
        // each lightning tick.
        for (int dx = -BOLT_RANGE; dx <= BOLT_RANGE; dx++)
            for (int dz = -BOLT_RANGE; dz <= BOLT_RANGE; dz++)
                for (int dy = -BOLT_DOWN; dy <= BOLT_UP; dy++) {
                    p.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    // Each rod found becomes a target near its tip, at the block centre and 0.9
                    // up.
                    if (level.getBlockState(p).getBlock() instanceof LightningRodBlock)
                        rods.add(new Vec3(p.getX() + 0.5, p.getY() + 0.9, p.getZ() + 0.5));
                }
        // ohne Blitzableiter 1 Bogen, sonst 1 oder 2
        int bolts = rods.isEmpty() ? 1 : 1 + random.nextInt(2);
        for (int k = 0; k < bolts; k++) {
            // Without rods the target is offset by -1.5 to 1.5 on x and z and by 4.5 to 7 upward
            // from the nozzle. With rods, each arc picks independently, so two arcs can hit the
            // same rod.
            Vec3 to = rods.isEmpty()
                    ? from.add(random.nextDouble() * 3 - 1.5, 4.5 + random.nextDouble() * 2.5,
                               random.nextDouble() * 3 - 1.5)
                    : rods.get(random.nextInt(rods.size()));
            bolt(level, from, to, random);
        }
    }

    /**
     * Draws one arc as a chain of points along the line from from to to, each shifted by a zigzag
     * offset.
     */
    private static void bolt(ServerLevel level, Vec3 from, Vec3 to, RandomSource random) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Uses four points per block of distance with a minimum of 8; a 5-block arc gets 20
        // segments, i.e. 21 points.
        int n = Math.max(8, (int) (len * 4));
        double ox = 0, oy = 0, oz = 0;     // Zickzack-Versatz
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            // sin(πt) is 0 at both ends and peaks mid-arc. The amplitude is capped at 0.9: a
            // 5-block arc gets 0.25 + 0.3 = 0.55, and arcs over about 10.8 blocks reach the cap.
            double wide = Math.sin(Math.PI * t) * Math.min(0.9, 0.25 + len * 0.06);
            // Offsets are re-rolled only at every third point and held in between, giving straight
            // runs joined by kinks. At i = 0 the width is 0, so the arc starts exactly at the
            // nozzle.
            if (i % 3 == 0) {
                ox = (random.nextDouble() * 2 - 1) * wide;
                oy = (random.nextDouble() * 2 - 1) * wide;
                oz = (random.nextDouble() * 2 - 1) * wide;
            }
            double x = from.x + d.x * t + ox, y = from.y + d.y * t + oy, z = from.z + d.z * t + oz;
            // Every fourth point uses the larger glow dust and the rest the core dust, with a
            // cluster of 8 electric sparks at each point.
            level.sendParticles(i % 4 == 0 ? BOLT_GLOW : BOLT_CORE, true, true, x, y, z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, true, true, x, y, z, 8, 0.05, 0.05, 0.05, 0);
            if (i % 2 == 0)
                level.sendParticles(ParticleTypes.END_ROD, true, true, x, y, z, 1, 0.01, 0.01, 0.01, 0);
        }
        // The final point can keep an offset rolled earlier, so this burst marks the exact target
        // position.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, true, true, to.x, to.y, to.z, 8, 0.2, 0.2, 0.2, 0.2);
        level.sendParticles(ParticleTypes.END_ROD, true, true, to.x, to.y, to.z, 1, 0.05, 0.05, 0.05, 0.01);
    }
}
