// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.Commands;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The integrated server of a single-player world: an overworld and a nether, the players in them,
 * the game loop, and saving to a world directory.
 *
 * <p>One {@link #tick()}: for each level in turn (overworld, then nether) {@code level.tick()}
 * (scheduled block ticks, entities), {@code END_LEVEL_TICK}, then the level's game time + 1.
 *
 * <p>On disk, under the world directory: {@code <namespace>_<path>/} per dimension (written by
 * {@code ServerLevel.save}), {@code playerdata/<name>.json} (dimension, position and rotation of
 * each player who was online at the last save or left since), {@code level.json} (server tick
 * count and each level's game time).
 */
public class MinecraftServer {

    /** How far a player reaches, both for blocks and for entities, in blocks. */
    public static final double REACH = 5.0;
    /** Where new and respawned players appear in the overworld. */
    public static final Vec3 SPAWN = new Vec3(0.5, 64.0, 0.5);

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static boolean modInitialised;
    private static RuntimeException modInitFailure;

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Commands commands;
    private int tickCount;

    /**
     * Opens the world in {@code worldDir}: creates the overworld and the nether and loads each one
     * whose directory exists. Runs {@link Bootstrap#bootStrap()} if that has not happened yet.
     */
    public MinecraftServer(Path worldDir) {
        Bootstrap.bootStrap();
        this.worldDir = worldDir;
        this.commands = Commands.createIntegrated();
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER)) {
            levels.put(key, new ServerLevel(this, key));
        }
        for (ServerLevel level : levels.values()) {
            Path dir = levelDir(level);
            if (Files.isDirectory(dir)) {
                try {
                    level.load(dir);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot load " + dir, e);
                }
            }
        }
        readLevelInfo();
    }

    /**
     * Bootstraps the game and then runs {@code modInit}, both exactly once per JVM; later calls do
     * nothing (if the first mod initialisation threw, later calls throw the same exception again).
     */
    public static synchronized void bootstrap(Runnable modInit) {
        if (modInitFailure != null) {
            throw modInitFailure;
        }
        if (modInitialised) {
            return;
        }
        Bootstrap.bootStrap();
        modInitialised = true;
        try {
            modInit.run();
        } catch (RuntimeException | Error e) {
            modInitFailure = new IllegalStateException("Mod initialisation failed", e);
            throw e;
        }
    }

    /** This server's commands, registered (CommandRegistrationCallback) when the server was created. */
    public Commands getCommands() {
        return commands;
    }

    // ---- levels -------------------------------------------------------------------------------

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** The level of that dimension, or null if this server has none. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    // ---- game loop ----------------------------------------------------------------------------

    /** One game tick: for each level, {@code tick()}, {@code END_LEVEL_TICK}, game time + 1. */
    public void tick() {
        for (ServerLevel level : levels.values()) {
            level.tick();
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
            level.setGameTime(level.getGameTime() + 1);
        }
        tickCount++;
    }

    /** Runs {@code n} game ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    // ---- players ------------------------------------------------------------------------------

    /**
     * A player joins: creative, op (permission level 4), at the spawn point of the overworld, or
     * where the world's player data put them when they left. Fires {@code ServerPlayerEvents.JOIN}.
     *
     * @throws IllegalArgumentException if a player of that name is online
     */
    public ServerPlayer addPlayer(String name) {
        for (ServerPlayer online : players) {
            if (online.getName().getString().equals(name)) {
                throw new IllegalArgumentException("A player named " + name + " is already online");
            }
        }
        JsonObject saved = readPlayerData(name);
        ServerLevel level = overworld();
        if (saved != null && saved.has("dimension")) {
            level = levelNamed(saved.get("dimension").getAsString()).orElse(level);
        }
        ServerPlayer player = new ServerPlayer(this, level, name);
        setCreative(player, true);
        if (saved != null && saved.has("x")) {
            player.setPos(saved.get("x").getAsDouble(), saved.get("y").getAsDouble(), saved.get("z").getAsDouble());
            player.setYRot(saved.get("yRot").getAsFloat());
            player.setXRot(saved.get("xRot").getAsFloat());
        } else {
            player.setPos(SPAWN.x, SPAWN.y, SPAWN.z);
        }
        if (!level.addFreshEntity(player)) {
            throw new IllegalStateException("Cannot add " + name + " to " + level.dimension().identifier());
        }
        players.add(player);
        ServerPlayerEvents.JOIN.invoker().onJoin(player);
        return player;
    }

    /** The players online, in joining order (a copy). */
    public List<ServerPlayer> getPlayers() {
        return new ArrayList<>(players);
    }

    /**
     * The player leaves: dismounts, is taken out of the level, their position is written to the
     * player data, and their connection closes.
     */
    public void removePlayer(ServerPlayer player) {
        requireOnline(player);
        writePlayerData(player);
        player.stopRiding();
        player.discard();
        players.remove(player);
        ServerPlayNetworking.disconnect(player);
    }

    /**
     * Respawn after a death: the old player object leaves the world and a new one (same name, UUID
     * and connection, same creative flag, op, empty inventory) appears at the overworld spawn point. Fires
     * {@code ServerPlayerEvents.AFTER_RESPAWN(old, new, alive = false)}.
     *
     * @return the new player object
     */
    public ServerPlayer respawn(ServerPlayer oldPlayer) {
        int index = requireOnline(oldPlayer);
        ServerLevel level = overworld();
        ServerPlayer newPlayer = new ServerPlayer(this, level, oldPlayer.getName().getString());
        newPlayer.setUUID(oldPlayer.getUUID());
        setCreative(newPlayer, oldPlayer.getAbilities().instabuild);
        newPlayer.setPos(SPAWN.x, SPAWN.y, SPAWN.z);
        oldPlayer.stopRiding();
        oldPlayer.discard();
        if (!level.addFreshEntity(newPlayer)) {
            throw new IllegalStateException("Cannot add the respawned " + newPlayer.getName().getString());
        }
        players.set(index, newPlayer);
        ServerPlayNetworking.transferConnection(oldPlayer, newPlayer);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(oldPlayer, newPlayer, false);
        return newPlayer;
    }

    /**
     * Moves the player (same object, same coordinates) into {@code destination}: out of the old
     * level's entity store, into the new one. Dismounts first. Fires
     * {@code ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL}; nothing happens if the
     * player is in that level already.
     */
    public void changeDimension(ServerPlayer player, ServerLevel destination) {
        requireOnline(player);
        if (!levels.containsValue(destination)) {
            throw new IllegalArgumentException("Level " + destination.dimension() + " is not one of this server's");
        }
        ServerLevel origin = player.level();
        if (origin == destination) {
            return;
        }
        player.stopRiding();
        player.ejectPassengers();
        origin.removeEntityFromStore(player);
        player.setLevel(destination);
        if (!destination.addFreshEntity(player)) {
            throw new IllegalStateException("Cannot add " + player.getName().getString() + " to "
                    + destination.dimension().identifier());
        }
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker()
                .afterChangeLevel(player, origin, destination);
    }

    /** Creative mode: instant building, may fly, no damage (survival: none of these). */
    private static void setCreative(ServerPlayer player, boolean creative) {
        Abilities abilities = player.getAbilities();
        abilities.instabuild = creative;
        abilities.mayfly = creative;
        abilities.invulnerable = creative;
        abilities.flying = false;
    }

    private int requireOnline(ServerPlayer player) {
        int index = players.indexOf(player);
        if (index < 0) {
            throw new IllegalArgumentException("Player " + player.getName().getString() + " is not online");
        }
        return index;
    }

    // ---- player actions -----------------------------------------------------------------------

    /**
     * What the player aims at: the eye ray along the look vector, {@link #REACH} blocks long. The
     * block hit ({@code level.clip} with outline shapes, fluids ignored) limits the ray; an entity
     * is hit if its bounding box (inflated by its pick radius) meets the ray before that, the
     * nearest one winning. Only {@code isPickable()} entities count, never the player; entities
     * that share the player's root vehicle count only when no other entity is hit.
     *
     * @return an {@link EntityHitResult}, or the {@link BlockHitResult} of the clip (type BLOCK or MISS)
     */
    public HitResult pick(ServerPlayer player) {
        return pick((Player) player);
    }

    /** {@link #pick(ServerPlayer)} for any player in its level (the client picks this way in its own level). */
    public static HitResult pick(Player player) {
        Level level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Vec3 end = eye.add(look.scale(REACH));
        BlockHitResult blockHit = level.clip(
                new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        double limit = blockHit.getType() == HitResult.Type.MISS ? REACH : eye.distanceTo(blockHit.getLocation());
        Vec3 entityEnd = eye.add(look.scale(limit));

        Entity ownRoot = rootVehicle(player);
        EntityHitResult nearest = null;
        double nearestDist = Double.MAX_VALUE;
        EntityHitResult ownHit = null;
        double ownDist = Double.MAX_VALUE;
        for (Entity entity : level.getAllEntities()) {
            if (entity == player || !entity.isPickable()) {
                continue;
            }
            AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
            Vec3 at;
            if (box.contains(eye)) {
                at = eye;
            } else {
                Optional<Vec3> clip = box.clip(eye, entityEnd);
                if (clip.isEmpty()) {
                    continue;
                }
                at = clip.get();
            }
            double dist = eye.distanceTo(at);
            if (dist > limit) {
                continue;
            }
            if (rootVehicle(entity) == ownRoot) {
                if (dist < ownDist) {
                    ownDist = dist;
                    ownHit = new EntityHitResult(entity, at);
                }
            } else if (dist < nearestDist) {
                nearestDist = dist;
                nearest = new EntityHitResult(entity, at);
            }
        }
        if (nearest != null) {
            return nearest;
        }
        if (ownHit != null) {
            return ownHit;
        }
        return blockHit;
    }

    private static Entity rootVehicle(Entity entity) {
        Entity root = entity;
        while (root.getVehicle() != null) {
            root = root.getVehicle();
        }
        return root;
    }

    /**
     * Right-click on what the player aims at ({@link #pick}), as the game does it: for the main
     * hand, then (if that passed) the off hand: an entity gets {@code interactOn} (with the hit
     * point relative to the entity's position), a block gets {@code ServerPlayerGameMode.useItemOn};
     * if that did not consume the action and the hand holds something, the item is used
     * ({@code ServerPlayerGameMode.useItem}). Sneaking is {@code player.setShiftKeyDown(true)}
     * beforehand.
     *
     * @return the result that ended the action, or PASS if nothing took it
     */
    public InteractionResult use(ServerPlayer player) {
        HitResult hit = pick(player);
        ServerLevel level = player.level();
        for (InteractionHand hand : new InteractionHand[] {InteractionHand.MAIN_HAND, InteractionHand.OFF_HAND}) {
            ItemStack stack = player.getItemInHand(hand);
            if (hit instanceof EntityHitResult entityHit) {
                Entity target = entityHit.getEntity();
                InteractionResult result = player.interactOn(target, hand,
                        entityHit.getLocation().subtract(target.position()));
                if (result.consumesAction()) {
                    return result;
                }
            } else if (hit instanceof BlockHitResult blockHit && blockHit.getType() == HitResult.Type.BLOCK) {
                InteractionResult result = ServerPlayerGameMode.useItemOn(player, level, stack, hand, blockHit);
                if (result.consumesAction() || result == InteractionResult.FAIL) {
                    return result;
                }
            }
            if (!stack.isEmpty()) {
                InteractionResult result = ServerPlayerGameMode.useItem(player, level, stack, hand);
                if (result.consumesAction()) {
                    return result;
                }
            }
        }
        return InteractionResult.PASS;
    }

    /**
     * Left-click on what the player aims at ({@link #pick}): an entity is attacked
     * ({@code player.attack}); a block is broken at once if the player is in creative
     * ({@code ServerPlayerGameMode.destroyBlock}); survival mining over time is not modelled.
     *
     * @return true if an entity was attacked or a block broken
     */
    public boolean attack(ServerPlayer player) {
        HitResult hit = pick(player);
        if (hit instanceof EntityHitResult entityHit) {
            player.attack(entityHit.getEntity());
            return true;
        }
        if (hit instanceof BlockHitResult blockHit && blockHit.getType() == HitResult.Type.BLOCK
                && player.getAbilities().instabuild) {
            return ServerPlayerGameMode.destroyBlock(player, blockHit.getBlockPos());
        }
        return false;
    }

    // ---- saving -------------------------------------------------------------------------------

    /**
     * Writes every level to {@code <worldDir>/<namespace>_<path>/}, the online players' player
     * data and {@code level.json}.
     */
    public void save() {
        for (ServerLevel level : levels.values()) {
            Path dir = levelDir(level);
            try {
                Files.createDirectories(dir);
                level.save(dir);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot save " + dir, e);
            }
        }
        for (ServerPlayer player : players) {
            writePlayerData(player);
        }
        JsonObject info = new JsonObject();
        info.addProperty("ticks", tickCount);
        JsonObject times = new JsonObject();
        for (ServerLevel level : levels.values()) {
            times.addProperty(dimensionId(level), level.getGameTime());
        }
        info.add("gameTime", times);
        writeJson(worldDir.resolve("level.json"), info);
    }

    private void readLevelInfo() {
        JsonObject info = readJson(worldDir.resolve("level.json"));
        if (info == null) {
            return;
        }
        if (info.has("ticks")) {
            tickCount = info.get("ticks").getAsInt();
        }
        if (info.has("gameTime")) {
            JsonObject times = info.getAsJsonObject("gameTime");
            for (ServerLevel level : levels.values()) {
                String id = dimensionId(level);
                if (times.has(id)) {
                    level.setGameTime(times.get(id).getAsLong());
                }
            }
        }
    }

    private void writePlayerData(ServerPlayer player) {
        JsonObject data = new JsonObject();
        data.addProperty("dimension", dimensionId(player.level()));
        data.addProperty("x", player.getX());
        data.addProperty("y", player.getY());
        data.addProperty("z", player.getZ());
        data.addProperty("yRot", player.getYRot());
        data.addProperty("xRot", player.getXRot());
        writeJson(playerFile(player.getName().getString()), data);
    }

    private JsonObject readPlayerData(String name) {
        return readJson(playerFile(name));
    }

    private Path playerFile(String name) {
        String safe = name.replaceAll("[^A-Za-z0-9_.-]", "_");
        return worldDir.resolve("playerdata").resolve(safe + ".json");
    }

    private Optional<ServerLevel> levelNamed(String id) {
        for (ServerLevel level : levels.values()) {
            if (dimensionId(level).equals(id)) {
                return Optional.of(level);
            }
        }
        return Optional.empty();
    }

    private Path levelDir(ServerLevel level) {
        Identifier id = level.dimension().identifier();
        return worldDir.resolve(id.getNamespace() + "_" + id.getPath().replace('/', '_'));
    }

    private static String dimensionId(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    private static void writeJson(Path file, JsonObject json) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    private static JsonObject readJson(Path file) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
    }
}
