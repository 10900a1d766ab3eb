// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * A dimension: blocks over a flat world, scheduled block ticks, neighbour updates and redstone
 * signals, the entities in it, and the sounds and particles played in it.
 *
 * <p>The flat world: stone from {@link #getMinY()} (-64) to 59, dirt 60..62, grass at 63, air
 * above; only blocks set with {@link #setBlock} are stored. Outside the build height every
 * block is air and nothing can be set.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));

    /** Lowest block y. */
    public static final int MIN_Y = -64;
    /** Highest block y (inclusive). */
    public static final int MAX_Y = 319;
    /** Top of the flat world's layers: stone up to 59, dirt 60..62, grass at this y. */
    public static final int SURFACE_Y = 63;

    /** The order neighbours are told about a change. */
    private static final Direction[] UPDATE_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP,
            Direction.NORTH, Direction.SOUTH};

    /** Most sound or particle records kept; the oldest half is dropped beyond. */
    private static final int RECORD_LIMIT = 100_000;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RandomSource random = RandomSource.create();
    private long gameTime;

    /** Blocks that differ from the flat world, by packed position. */
    private final Map<Long, BlockState> blocks = new HashMap<>();
    /** Positions of stored blocks that give off light. */
    private final Set<Long> lightSources = new HashSet<>();
    private int highestStoredY = SURFACE_Y;

    private final TreeSet<ScheduledTick> tickQueue = new TreeSet<>();
    private final Map<TickKey, ScheduledTick> pendingTicks = new HashMap<>();
    private long tickSequence;

    private final ArrayDeque<Runnable> neighborUpdates = new ArrayDeque<>();
    private boolean updatingNeighbors;

    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();

    private final List<SoundRecord> sounds = new ArrayList<>();
    private final List<ParticleRecord> particles = new ArrayList<>();
    /** Told of every position whose stored block changes (the client mirror's feed); null for none. */
    public java.util.function.Consumer<BlockPos> blockWatcher;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public int getMinY() {
        return MIN_Y;
    }

    /** The highest block y (inclusive). */
    public int getMaxY() {
        return MAX_Y;
    }

    public int getHeight() {
        return MAX_Y - MIN_Y + 1;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < MIN_Y || y > MAX_Y;
    }

    /** True within the build height: the whole flat world is always loaded. */
    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    /** Every column is loaded. */
    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.builtIn();
    }

    // ---- blocks -------------------------------------------------------------------------------

    /** Packs a block position into a map key (26 bits x, 26 bits z, 12 bits y). */
    protected static long pack(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    protected static int unpackX(long key) {
        return (int) (key >> 38);
    }

    protected static int unpackY(long key) {
        return (int) (key << 52 >> 52);
    }

    protected static int unpackZ(long key) {
        return (int) (key << 26 >> 38);
    }

    /** The block the flat world has at height {@code y}. */
    public static BlockState flatWorldState(int y) {
        if (y < MIN_Y || y > SURFACE_Y) return Blocks.AIR.defaultBlockState();
        if (y == SURFACE_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        if (y >= SURFACE_Y - 3) return Blocks.DIRT.defaultBlockState();
        return Blocks.STONE.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState stored = blocks.get(pack(pos.getX(), pos.getY(), pos.getZ()));
        return stored != null ? stored : flatWorldState(pos.getY());
    }

    /**
     * Sets a block. On the server: the replaced block's {@code affectNeighborsAfterRemoval} (if the
     * block changes), then the new state's {@code onPlace} (also for a state change of the same
     * block, unless {@link Block#UPDATE_SKIP_ON_PLACE}), then with {@link Block#UPDATE_NEIGHBORS}
     * the six neighbours' {@code neighborChanged}.
     *
     * @return false if nothing changed or the position is outside the build height
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) return false;
        storeBlock(at, state);

        if (!clientSide && this instanceof ServerLevel server) {
            boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
            if (old.getBlock() != state.getBlock()) {
                old.affectNeighborsAfterRemoval(server, at, moved);
            }
            if ((flags & Block.UPDATE_SKIP_ON_PLACE) == 0) {
                state.onPlace(this, at, old, moved);
            }
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
                updateNeighborsAt(at, state.getBlock());
            }
        }
        return true;
    }

    /** Stores {@code state} at {@code pos} without any hook or update (used when loading). */
    protected void storeBlock(BlockPos pos, BlockState state) {
        if (isOutsideBuildHeight(pos)) return;
        long key = pack(pos.getX(), pos.getY(), pos.getZ());
        if (state == flatWorldState(pos.getY())) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
            highestStoredY = Math.max(highestStoredY, pos.getY());
        }
        if (state.getLightEmission() > 0) lightSources.add(key);
        else lightSources.remove(key);
        if (blockWatcher != null) blockWatcher.accept(pos);
    }

    /** Sets air. */
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(),
                Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /** Every stored block that differs from the flat world (a copy, by position). */
    public Map<BlockPos, BlockState> changedBlocks() {
        Map<BlockPos, BlockState> out = new LinkedHashMap<>();
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            long k = e.getKey();
            out.put(new BlockPos(unpackX(k), unpackY(k), unpackZ(k)), e.getValue());
        }
        return out;
    }

    /** Back to the bare flat world, with no scheduled ticks. */
    protected void clearBlocks() {
        blocks.clear();
        lightSources.clear();
        highestStoredY = SURFACE_Y;
        tickQueue.clear();
        pendingTicks.clear();
    }

    /**
     * Whether nothing living stands in the cell where {@code state} would go (always true for a
     * state without collision).
     */
    public boolean isUnobstructed(BlockState state, BlockPos pos) {
        if (state.getCollisionShape(this, pos).isEmpty()) return true;
        AABB cell = new AABB(pos);
        for (Entity e : entitiesById.values()) {
            if (!e.isRemoved() && e instanceof LivingEntity && e.getBoundingBox().intersects(cell)) return false;
        }
        return true;
    }

    /**
     * Light level 0..15. Sky: 15 where no opaque block is above (the flat ground is opaque),
     * else 0. Block: the brightest light source minus its distance in blocks (taxicab).
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            if (pos.getY() < SURFACE_Y) return 0;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int y = pos.getY() + 1; y <= highestStoredY; y++) {
                p.set(pos.getX(), y, pos.getZ());
                if (getBlockState(p).canOcclude()) return 0;
            }
            return 15;
        }
        int best = 0;
        for (long k : lightSources) {
            int d = Math.abs(unpackX(k) - pos.getX()) + Math.abs(unpackY(k) - pos.getY())
                    + Math.abs(unpackZ(k) - pos.getZ());
            BlockState s = blocks.get(k);
            if (s != null) best = Math.max(best, s.getLightEmission() - d);
        }
        return Math.max(0, Math.min(15, best));
    }

    // ---- neighbour updates --------------------------------------------------------------------

    /** Tells the six neighbours of {@code pos} that {@code source} changed there. */
    public void updateNeighborsAt(BlockPos pos, Block source) {
        updateNeighborsAt(pos, source, null);
    }

    /**
     * Calls {@code neighborChanged} on the six neighbours of {@code pos} (west, east, down, up,
     * north, south). Updates caused while others run are queued and run afterwards in order.
     */
    public void updateNeighborsAt(BlockPos pos, Block source, @Nullable Orientation orientation) {
        BlockPos at = pos.immutable();
        for (Direction d : UPDATE_ORDER) {
            neighborChanged(at.relative(d), source, orientation);
        }
    }

    /** Calls {@code neighborChanged} of the block at {@code pos}. */
    public void neighborChanged(BlockPos pos, Block source, @Nullable Orientation orientation) {
        neighborUpdates.add(() -> {
            if (isOutsideBuildHeight(pos)) return;
            getBlockState(pos).handleNeighborChanged(this, pos, source, orientation, false);
        });
        if (updatingNeighbors) return;
        updatingNeighbors = true;
        try {
            int budget = 1_000_000;
            Runnable next;
            while ((next = neighborUpdates.poll()) != null && budget-- > 0) {
                next.run();
            }
        } finally {
            neighborUpdates.clear();
            updatingNeighbors = false;
        }
    }

    // ---- redstone -----------------------------------------------------------------------------

    /** Strong power the block at {@code pos} gives; {@code direction} points from the asking block to it. */
    public int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    /** The strongest strong power going into the block at {@code pos}. */
    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            best = Math.max(best, getDirectSignal(pos.relative(d), d));
            if (best >= 15) return best;
        }
        return best;
    }

    /**
     * The power the block at {@code pos} gives to its neighbour on the other side of
     * {@code direction} (which points from that neighbour to it): its own signal, and for a
     * conducting block also the strong power it receives.
     */
    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    /** Whether any of the six neighbours powers the block at {@code pos}. */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (getSignal(pos.relative(d), d) > 0) return true;
        }
        return false;
    }

    // ---- scheduled block ticks ----------------------------------------------------------------

    /**
     * Asks for {@code block.tick} at {@code pos} after {@code delay} game ticks. Ignored while a
     * tick for the same position and block is pending.
     */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        BlockPos at = pos.immutable();
        TickKey key = new TickKey(pack(at.getX(), at.getY(), at.getZ()), block);
        if (pendingTicks.containsKey(key)) return;
        ScheduledTick tick = new ScheduledTick(at, block, gameTime + Math.max(0, delay), tickSequence++);
        pendingTicks.put(key, tick);
        tickQueue.add(tick);
    }

    /** The pending ticks, earliest first (a copy). */
    public List<ScheduledTick> scheduledTicks() {
        return new ArrayList<>(tickQueue);
    }

    /**
     * Takes the ticks due at the current game time out of the queue, earliest first. Ticks
     * scheduled while they run wait for a later call.
     */
    protected List<ScheduledTick> pollDueTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        while (!tickQueue.isEmpty() && tickQueue.first().dueTime() <= gameTime) {
            ScheduledTick t = tickQueue.pollFirst();
            pendingTicks.remove(new TickKey(pack(t.pos().getX(), t.pos().getY(), t.pos().getZ()), t.block()));
            due.add(t);
        }
        return due;
    }

    /** A pending block tick. */
    public record ScheduledTick(BlockPos pos, Block block, long dueTime, long sequence)
            implements Comparable<ScheduledTick> {
        @Override
        public int compareTo(ScheduledTick o) {
            int c = Long.compare(dueTime, o.dueTime);
            return c != 0 ? c : Long.compare(sequence, o.sequence);
        }
    }

    private record TickKey(long pos, Block block) {
    }

    // ---- entities -----------------------------------------------------------------------------

    /**
     * Adds an entity to this level's store.
     *
     * @return false if it is removed already or an entity with its UUID is here
     */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        Entity present = entitiesByUuid.get(entity.getUUID());
        if (present != null) return false;
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    /** Drops an entity from the store (called when it is removed or changes level). */
    public void removeEntityFromStore(Entity entity) {
        if (entitiesById.get(entity.getId()) == entity) entitiesById.remove(entity.getId());
        if (entitiesByUuid.get(entity.getUUID()) == entity) entitiesByUuid.remove(entity.getUUID());
    }

    /** The loaded entity with that network id, or null. */
    public @Nullable Entity getEntity(int id) {
        Entity e = entitiesById.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    /** The loaded entity with that UUID, or null. */
    public @Nullable Entity getEntity(UUID uuid) {
        Entity e = entitiesByUuid.get(uuid);
        return e == null || e.isRemoved() ? null : e;
    }

    /** Every loaded entity that is not removed, in the order they were added (a copy). */
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>(entitiesById.size());
        for (Entity e : entitiesById.values()) {
            if (!e.isRemoved()) out.add(e);
        }
        return out;
    }

    /** The loaded entities passing {@code test} and {@code predicate} whose box meets {@code box}. */
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box,
            Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && predicate.test(t)) out.add(t);
        }
        return out;
    }

    /** The loaded instances of {@code type} passing {@code predicate} whose box meets {@code box}. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    /** The players in this level. */
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof Player p) out.add(p);
        }
        return out;
    }

    // ---- sounds and particles -----------------------------------------------------------------

    /**
     * Plays a sound for everyone around except {@code except} (that player plays it locally
     * already): recorded in {@link #sounds()}.
     */
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound,
            SoundSource source, float volume, float pitch) {
        record(sounds, new SoundRecord(except, x, y, z, sound, source, volume, pitch));
    }

    /** {@link #playSound(Player, double, double, double, SoundEvent, SoundSource, float, float)} at the block's centre. */
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /** A sound only this side hears; nothing on the server (a client level plays it). */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
    }

    /** A particle only this side shows; nothing on the server (a client level shows it). */
    public void addParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
    }

    /** The sounds played so far (live list; a reader may clear it). */
    public List<SoundRecord> sounds() {
        return sounds;
    }

    /** The particles sent so far (live list; a reader may clear it). */
    public List<ParticleRecord> particles() {
        return particles;
    }

    protected static <R> void record(List<R> list, R entry) {
        if (list.size() >= RECORD_LIMIT) list.subList(0, RECORD_LIMIT / 2).clear();
        list.add(entry);
    }

    /** A sound played for the players around, except {@code except}. */
    public record SoundRecord(@Nullable Player except, double x, double y, double z, SoundEvent sound,
            SoundSource source, float volume, float pitch) {
    }

    /** Particles sent to the players around. */
    public record ParticleRecord(ParticleOptions options, double x, double y, double z, int count) {
    }

}
