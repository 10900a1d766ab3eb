// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.JsonValueInput;
import net.minecraft.world.level.storage.JsonValueOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A level on the server: runs scheduled block ticks and entity ticks, keeps its saved data, sends
 * particles, and saves to / loads from a directory.
 *
 * <p>On disk, under the directory given to {@link #save}: {@code blocks.json} (every block that
 * differs from the flat world, as block id + properties, and the pending block ticks with their
 * remaining delay), {@code entities.json} (every non-player entity, riders inside their vehicle)
 * and {@code data/<namespace>/<path>.json} (the saved data).
 */
public class ServerLevel extends Level {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerLevel");
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().disableHtmlEscaping()
            .create();
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues()
            .disableHtmlEscaping().create();
    /** Particles reach players this far away (blocks); forced ones much farther. */
    private static final double PARTICLE_RANGE = 32.0;
    private static final double FORCED_PARTICLE_RANGE = 512.0;

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    /** Block ticks read by {@link #load}, scheduled relative to the game time at the next {@link #tick}. */
    private final List<LoadedTick> loadedTicks = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Entities tick everywhere within the build height. */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return isLoaded(pos);
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    /** Every loaded entity passing {@code test} and {@code predicate}. */
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = test.tryCast(e);
            if (t != null && predicate.test(t)) out.add(t);
        }
        return out;
    }

    // ---- ticking ------------------------------------------------------------------------------

    /**
     * One game tick of this level: the block ticks due now (each only if its block is still
     * there), then every entity that is not a passenger ({@code tick()}, then its riders'
     * {@code rideTick()}, depth first), then removed entities leave the store. The game time is
     * advanced by the server afterwards.
     */
    public void tick() {
        if (!loadedTicks.isEmpty()) {
            for (LoadedTick t : loadedTicks) scheduleTick(t.pos(), t.block(), t.delay());
            loadedTicks.clear();
        }
        for (ScheduledTick t : pollDueTicks()) {
            BlockState state = getBlockState(t.pos());
            if (state.is(t.block())) state.tick(this, t.pos(), getRandom());
        }
        for (Entity e : getAllEntities()) {
            if (e.isRemoved() || e.isPassenger() || e.level() != this) continue;
            e.tick();
            tickPassengers(e);
        }
        for (Entity e : getAllEntities()) {
            if (e.isRemoved() || e.level() != this) removeEntityFromStore(e);
        }
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity p : new ArrayList<>(vehicle.getPassengers())) {
            if (p.isRemoved() || p.getVehicle() != vehicle || p.level() != this) continue;
            p.rideTick();
            tickPassengers(p);
        }
    }

    // ---- particles ----------------------------------------------------------------------------

    /**
     * Sends particles to the players within 32 blocks (recorded in {@link #particles()}).
     *
     * @return how many players they were sent to
     */
    public int sendParticles(ParticleOptions options, double x, double y, double z, int count, double xDist,
            double yDist, double zDist, double speed) {
        return sendParticles(options, false, false, x, y, z, count, xDist, yDist, zDist, speed);
    }

    /**
     * Sends particles; forced ones ({@code overrideLimiter} or {@code alwaysShow}) reach players
     * within 512 blocks instead of 32. Recorded in {@link #particles()}.
     *
     * @return how many players they were sent to
     */
    public int sendParticles(ParticleOptions options, boolean overrideLimiter, boolean alwaysShow, double x, double y,
            double z, int count, double xDist, double yDist, double zDist, double speed) {
        record(particles(), new ParticleRecord(options, x, y, z, count));
        double range = overrideLimiter || alwaysShow ? FORCED_PARTICLE_RANGE : PARTICLE_RANGE;
        int sent = 0;
        for (ServerPlayer p : players()) {
            if (p.distanceToSqr(x, y, z) <= range * range) sent++;
        }
        return sent;
    }

    // ---- saving -------------------------------------------------------------------------------

    /** Writes the changed blocks, pending block ticks, non-player entities and saved data under {@code dir}. */
    public void save(Path dir) {
        try {
            Files.createDirectories(dir);
            JsonObject blocksFile = new JsonObject();
            JsonArray blocks = new JsonArray();
            for (Map.Entry<BlockPos, BlockState> e : changedBlocks().entrySet()) {
                DataResult<JsonElement> state = BlockState.CODEC.encodeStart(JsonOps.INSTANCE, e.getValue());
                if (state.isError()) {
                    LOGGER.error("Not saving block at {}: {}", e.getKey(), state.errorMessage().orElse("?"));
                    continue;
                }
                JsonObject entry = new JsonObject();
                entry.add("pos", pos(e.getKey()));
                entry.add("state", state.getOrThrow());
                blocks.add(entry);
            }
            blocksFile.add("blocks", blocks);
            JsonArray ticks = new JsonArray();
            for (ScheduledTick t : scheduledTicks()) {
                Identifier id = BuiltInRegistries.BLOCK.getKey(t.block());
                if (id == null) continue;
                JsonObject entry = new JsonObject();
                entry.add("pos", pos(t.pos()));
                entry.addProperty("block", id.toString());
                entry.addProperty("delay", Math.max(0, t.dueTime() - getGameTime()));
                ticks.add(entry);
            }
            for (LoadedTick t : loadedTicks) {
                Identifier id = BuiltInRegistries.BLOCK.getKey(t.block());
                if (id == null) continue;
                JsonObject entry = new JsonObject();
                entry.add("pos", pos(t.pos()));
                entry.addProperty("block", id.toString());
                entry.addProperty("delay", t.delay());
                ticks.add(entry);
            }
            blocksFile.add("ticks", ticks);
            write(dir.resolve("blocks.json"), blocksFile, GSON);

            JsonObject entitiesFile = new JsonObject();
            JsonArray entities = new JsonArray();
            for (Entity e : getAllEntities()) {
                if (e instanceof Player) continue;
                Entity vehicle = e.getVehicle();
                JsonValueOutput out = new JsonValueOutput();
                boolean saved;
                if (vehicle == null) {
                    saved = e.save(out);
                } else if (vehicle instanceof Player) {
                    // riders of a player are kept without their vehicle
                    saved = e.saveAsPassenger(out);
                } else {
                    continue; // written inside its vehicle
                }
                if (saved) entities.add(out.json());
            }
            entitiesFile.add("entities", entities);
            write(dir.resolve("entities.json"), entitiesFile, PRETTY);

            dataStorage.save(dir.resolve("data"));
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not save level " + dimension().identifier() + " to " + dir, ex);
        }
    }

    /**
     * Replaces the blocks, block ticks, non-player entities and saved data with what
     * {@link #save} wrote under {@code dir}; missing files count as empty.
     */
    public void load(Path dir) {
        try {
            clearBlocks();
            loadedTicks.clear();
            for (Entity e : getAllEntities()) {
                if (!(e instanceof Player)) removeEntityFromStore(e);
            }

            JsonObject blocksFile = read(dir.resolve("blocks.json"));
            for (JsonElement el : array(blocksFile, "blocks")) {
                if (!el.isJsonObject()) continue;
                JsonObject entry = el.getAsJsonObject();
                BlockPos pos = pos(entry.get("pos"));
                Optional<BlockState> state = entry.has("state")
                        ? BlockState.CODEC.parse(JsonOps.INSTANCE, entry.get("state")).result() : Optional.empty();
                if (pos == null || state.isEmpty()) {
                    LOGGER.warn("Skipping unreadable saved block {}", entry);
                    continue;
                }
                storeBlock(pos, state.get());
            }
            for (JsonElement el : array(blocksFile, "ticks")) {
                if (!el.isJsonObject()) continue;
                JsonObject entry = el.getAsJsonObject();
                BlockPos pos = pos(entry.get("pos"));
                Identifier id = entry.has("block") ? Identifier.tryParse(entry.get("block").getAsString()) : null;
                Optional<Block> block = id == null ? Optional.empty() : BuiltInRegistries.BLOCK.getOptional(id);
                if (pos == null || block.isEmpty()) continue;
                int delay = entry.has("delay") ? (int) Math.min(Integer.MAX_VALUE, entry.get("delay").getAsLong()) : 0;
                loadedTicks.add(new LoadedTick(pos, block.get(), delay));
            }

            JsonObject entitiesFile = read(dir.resolve("entities.json"));
            for (JsonElement el : array(entitiesFile, "entities")) {
                if (!el.isJsonObject()) continue;
                EntityType.loadEntity(new JsonValueInput(el.getAsJsonObject()), this)
                        .ifPresent(this::addWithPassengers);
            }

            dataStorage.load(dir.resolve("data"));
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not load level " + dimension().identifier() + " from " + dir, ex);
        }
    }

    private void addWithPassengers(Entity entity) {
        if (!addFreshEntity(entity)) {
            LOGGER.warn("Not loading {}: its UUID is taken", entity);
            return;
        }
        for (Entity p : entity.getPassengers()) addWithPassengers(p);
    }

    private static JsonArray pos(BlockPos pos) {
        JsonArray a = new JsonArray();
        a.add(pos.getX());
        a.add(pos.getY());
        a.add(pos.getZ());
        return a;
    }

    private static BlockPos pos(JsonElement el) {
        if (el == null || !el.isJsonArray() || el.getAsJsonArray().size() != 3) return null;
        JsonArray a = el.getAsJsonArray();
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }

    private static JsonArray array(JsonObject file, String key) {
        JsonElement el = file.get(key);
        return el != null && el.isJsonArray() ? el.getAsJsonArray() : new JsonArray();
    }

    private static void write(Path file, JsonObject json, Gson gson) throws IOException {
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            gson.toJson(json, w);
        }
    }

    private static JsonObject read(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return new JsonObject();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement el = JsonParser.parseReader(r);
            return el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        }
    }

    private record LoadedTick(BlockPos pos, Block block, int delay) {
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
