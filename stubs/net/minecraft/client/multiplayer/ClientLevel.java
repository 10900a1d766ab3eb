// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * The client's copy of the player's level. {@link #mirror()} brings it up to the server's: the blocks
 * that changed, and for every server entity a client entity of the same type, id and UUID fed its
 * position, rotation, synched data and riders; the server's sounds and particles are taken over.
 * Client entities tick here, on the client side of their code.
 */
public class ClientLevel extends Level {
    private final Minecraft minecraft;
    private final ServerLevel server;
    /** Positions whose block the server changed (or the client predicted) since the last mirror. */
    private final Set<BlockPos> pending = new HashSet<>();
    /** Stored positions by packed section coordinates. */
    private final Map<Long, Set<BlockPos>> sections = new HashMap<>();
    private SoundRecord lastSound;
    private ParticleRecord lastParticle, drawnParticle;

    public ClientLevel(Minecraft minecraft, ServerLevel server) {
        super(server.dimension(), true);
        this.minecraft = minecraft;
        this.server = server;
        server.changedBlocks().forEach(this::storeBlock);
        server.blockWatcher = pending::add;
        lastSound = server.sounds().isEmpty() ? null : server.sounds().getLast();
        lastParticle = server.particles().isEmpty() ? null : server.particles().getLast();
        setGameTime(server.getGameTime());
    }

    /** The server level this one mirrors. */
    public ServerLevel server() { return server; }

    /** Stops following the server level (the client left it). */
    public void close() {
        server.blockWatcher = null;
    }

    /** Brings blocks, entities, sounds and particles up to the server's. */
    public void mirror() {
        setGameTime(server.getGameTime());
        for (BlockPos p : pending) storeBlock(p, server.getBlockState(p));
        pending.clear();
        List<Entity> all = server.getAllEntities();
        Set<Integer> ids = new HashSet<>();
        Player self = minecraft.getConnection().serverPlayer();
        for (Entity s : all) {
            Entity c = getEntity(s.getId());
            boolean fresh = c == null;
            if (fresh && (c = create(s, self)) == null) continue;
            ids.add(s.getId());
            if (fresh) {
                c.snapTo(s.getX(), s.getY(), s.getZ(), s.getYRot(), s.getXRot());
                c.getEntityData().assignValues(s.getEntityData().packAll());
                addFreshEntity(c);
            } else {
                c.setPos(s.getX(), s.getY(), s.getZ());
                c.setYRot(s.getYRot());
                c.setXRot(s.getXRot());
                var dirty = s.getEntityData().packDirty();
                if (!dirty.isEmpty()) c.getEntityData().assignValues(dirty);
            }
            c.setYHeadRot(s.getYHeadRot());
            c.setDeltaMovement(s.getDeltaMovement());
            if (s instanceof LivingEntity ls && c instanceof LivingEntity lc) lc.yBodyRot = ls.yBodyRot;
            if (s == self) copyInventory(self.getInventory(), minecraft.player.getInventory());
        }
        for (Entity s : all) {
            Entity c = getEntity(s.getId());
            if (c == null) continue;
            List<Entity> riders = s.getPassengers().stream().map(p -> getEntity(p.getId())).filter(Objects::nonNull).toList();
            if (!riders.equals(c.getPassengers())) {
                for (Entity p : c.getPassengers()) p.removeVehicle();
                for (Entity p : riders) p.startRiding(c, true, false);
            }
            if (s.getVehicle() == null && c.getVehicle() != null) c.removeVehicle();
        }
        for (Entity c : getAllEntities()) if (!ids.contains(c.getId())) c.discard();
        minecraft.setupCamera(); // the ears follow the player's moves before the sounds are judged
        for (SoundRecord r : since(server.sounds(), lastSound)) {
            if (r.except() == null || !r.except().getUUID().equals(self.getUUID()))
                minecraft.getSoundManager().play(r.sound().location(), r.source(), r.volume(), r.pitch(), r.x(), r.y(), r.z());
            lastSound = r;
        }
        for (ParticleRecord r : since(server.particles(), lastParticle)) {
            record(particles(), r);
            lastParticle = r;
        }
    }

    /** The particles it gained since the last call: a frame shows them. */
    public List<ParticleRecord> particlesSinceFrame() {
        List<ParticleRecord> out = since(particles(), drawnParticle);
        if (!out.isEmpty()) drawnParticle = out.getLast();
        return out;
    }

    private Entity create(Entity s, Player self) {
        Entity c = s == self ? minecraft.player
                : s instanceof Player p ? new RemotePlayer(this, p.getScoreboardName())
                : s.getType().create(this, EntitySpawnReason.LOAD);
        if (c != null) {
            c.setId(s.getId());
            c.setUUID(s.getUUID());
        }
        return c;
    }

    private static void copyInventory(Inventory from, Inventory to) {
        for (int i = 0; i < from.getContainerSize(); i++) to.setItem(i, from.getItem(i).copy());
        to.setSelectedSlot(from.getSelectedSlot());
    }

    /** The entries after {@code last} (all of them if it is gone). */
    private static <R> List<R> since(List<R> list, R last) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) == last) return new ArrayList<>(list.subList(i + 1, list.size()));
        }
        return new ArrayList<>(list);
    }

    /** One client tick of the entities: each one not riding, then its riders. */
    public void tickEntities() {
        for (Entity e : getAllEntities()) {
            if (e.isRemoved() || e.isPassenger()) continue;
            e.tick();
            tickPassengers(e);
        }
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity p : List.copyOf(vehicle.getPassengers())) {
            if (p.isRemoved() || p.getVehicle() != vehicle) continue;
            p.rideTick();
            tickPassengers(p);
        }
    }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    /** A block set on the client is a guess; the server's block replaces it at the next mirror. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        boolean changed = super.setBlock(pos, state, flags);
        if (changed) pending.add(pos.immutable());
        return changed;
    }

    @Override
    protected void storeBlock(BlockPos pos, BlockState state) {
        super.storeBlock(pos, state);
        if (isOutsideBuildHeight(pos)) return;
        long key = pack(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
        if (state == flatWorldState(pos.getY())) {
            Set<BlockPos> set = sections.get(key);
            if (set != null) set.remove(pos);
        } else {
            sections.computeIfAbsent(key, k -> new HashSet<>()).add(pos.immutable());
        }
    }

    /** Every chunk is loaded. */
    public ChunkSource getChunkSource() {
        return (x, z, status, load) -> {
            int min = getMinY() >> 4;
            LevelChunkSection[] out = new LevelChunkSection[getHeight() >> 4];
            for (int i = 0; i < out.length; i++) {
                out[i] = new LevelChunkSection(this, x << 4, (min + i) << 4, z << 4,
                        sections.getOrDefault(pack(x, min + i, z), Set.of()));
            }
            return new LevelChunk(out, min);
        };
    }

    /** Sounds of the level reach this client only for its own player (it hears the server's otherwise). */
    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
        if (except != null && except == minecraft.player) playLocalSound(x, y, z, sound, source, volume, pitch, false);
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
        minecraft.getSoundManager().play(sound.location(), source, volume, pitch, x, y, z);
    }

    @Override
    public void addParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        record(particles(), new ParticleRecord(options, x, y, z, 1));
    }

    @Override
    public String toString() {
        return "ClientLevel[" + dimension().identifier() + "]";
    }
}
