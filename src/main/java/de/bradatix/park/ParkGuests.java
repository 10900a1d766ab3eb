package de.bradatix.park;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.bradatix.BradaTix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/**
 * Per-coaster guest queues and the walking routes between them. Each entry
 * holds the queue's waiting spots, the walks to and from the station, and
 * the ordered line of guests waiting for it.
 */
public final class ParkGuests extends SavedData {

    /** Ride ids below this belong to the park's own coasters; custom rides
     *  are numbered from here on. */
    public static final int FIRST_CUSTOM = 100;

    /**
     * One ride's queue: waiting spots, access and exit walks, and its hub.
     *
     * @param waiting  guests who reserved a place, front first
     * @param stations global segment indices this ride owns — empty for
     *                 park coasters, filled for custom rides
     */
    public record Coaster(List<BlockPos> queue, List<BlockPos> access,
                          List<BlockPos> exit, BlockPos hub, List<UUID> waiting,
                          List<Integer> stations) {
        /**
         * The waiting line is wrapped in an ArrayList because join and leave modify it. Entries
         * saved without "stations" decode as park coasters.
         */
        static final Codec<Coaster> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.listOf().fieldOf("queue").forGetter(Coaster::queue),
                BlockPos.CODEC.listOf().fieldOf("access").forGetter(Coaster::access),
                BlockPos.CODEC.listOf().fieldOf("exit").forGetter(Coaster::exit),
                BlockPos.CODEC.fieldOf("hub").forGetter(Coaster::hub),
                UUIDUtil.CODEC.listOf().fieldOf("waiting").forGetter(Coaster::waiting),
                Codec.INT.listOf().optionalFieldOf("stations", List.of()).forGetter(Coaster::stations)
        ).apply(i, (q, a, e, h, w, s) -> new Coaster(q, a, e, h, new ArrayList<>(w), s)));
        /**
         * Custom-ness rests only on owning at least one station segment.
         */
        public boolean custom() { return !stations.isEmpty(); }
    }

    private final Map<Integer, Coaster> coasters = new HashMap<>();
    private int pathY, pathX, strollZ0, strollZ1;

    private static final Codec<ParkGuests> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Coaster.CODEC).fieldOf("coasters")
                    .forGetter(p -> {
                        Map<String, Coaster> m = new HashMap<>();
                        p.coasters.forEach((k, v) -> m.put(String.valueOf(k), v));
                        return m;
                    }),
            Codec.INT.optionalFieldOf("path_y", 0).forGetter(p -> p.pathY),
            Codec.INT.optionalFieldOf("path_x", 0).forGetter(p -> p.pathX),
            Codec.INT.optionalFieldOf("stroll_z0", 0).forGetter(p -> p.strollZ0),
            Codec.INT.optionalFieldOf("stroll_z1", 0).forGetter(p -> p.strollZ1)
    ).apply(i, (m, y, x, z0, z1) -> {
        ParkGuests p = new ParkGuests();
        m.forEach((k, v) -> p.coasters.put(Integer.parseInt(k), v));
        p.pathY = y;
        p.pathX = x;
        p.strollZ0 = z0;
        p.strollZ1 = z1;
        return p;
    }));

    public static final SavedDataType<ParkGuests> TYPE =
            new SavedDataType<>(BradaTix.id("park_guests"), ParkGuests::new, CODEC, DataFixTypes.SAVED_DATA_SCHEDULED_EVENTS);

    /** The level's guest queues, created empty when absent. */
    public static ParkGuests get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** The park's layout (re-)arrived: drop the park coasters' queues and
     *  remember where the guests stroll. Custom rides keep their queues. */
    public void clear(int pathY, int pathX, int strollZ0, int strollZ1) {
        // Removing through the key set drops those entries from the map. Ids from FIRST_CUSTOM up
        // stay.
        coasters.keySet().removeIf(k -> k < FIRST_CUSTOM);
        this.pathY = pathY;
        this.pathX = pathX;
        this.strollZ0 = strollZ0;
        this.strollZ1 = strollZ1;
        setDirty();
    }

    /** A random idle spot along the promenade for a strolling guest. */
    public BlockPos randomStop(RandomSource random) {
        // No promenade is known, so there is nowhere to stroll.
        if (strollZ1 <= strollZ0) return null;
        // x falls within one block either side of the path, and z within the stroll range
        // inclusive. Bounds 10..14 give nextInt(5).
        return new BlockPos(pathX + random.nextInt(3) - 1, pathY,
                strollZ0 + random.nextInt(strollZ1 - strollZ0 + 1));
    }

    private BlockPos onPath(int z) { return new BlockPos(pathX, pathY, z); }

    public void put(int idx, List<BlockPos> queue, List<BlockPos> access,
                    List<BlockPos> exit, BlockPos hub) {
        // Replaces any previous entry for this id, including its waiting line, and owns no
        // stations.
        coasters.put(idx, new Coaster(List.copyOf(queue), List.copyOf(access),
                List.copyOf(exit), hub, new ArrayList<>(), List.of()));
        setDirty();
    }

    /** A player-built ride's queue and stations. A ride already owning any
     *  of these stations keeps its id and its line; otherwise the first free
     *  id from FIRST_CUSTOM on is taken. Returns the id. */
    public int putCustom(List<BlockPos> queue, Collection<Integer> stations) {
        // The queue must be non-empty, because getLast below throws NoSuchElementException on an
        // empty list.
        int id = customAt(stations);
        List<UUID> waiting = new ArrayList<>();
        if (id < 0) {
            id = FIRST_CUSTOM;
            while (coasters.containsKey(id)) id++;
        } else {
            waiting.addAll(coasters.get(id).waiting()); // keep the existing line
        }
        coasters.put(id, new Coaster(List.copyOf(queue), List.of(), List.of(),
                queue.getLast(), waiting, List.copyOf(stations)));
        setDirty();
        return id;
    }

    /** The id that already owns any of these global stations, or -1. */
    public int customAt(Collection<Integer> stations) {
        // Park coasters own no stations and never match. With an overlap, the first entry hit in
        // map order wins.
        for (var e : coasters.entrySet()) {
            for (int st : e.getValue().stations()) {
                if (stations.contains(st)) return e.getKey();
            }
        }
        return -1;
    }

    /** The ride owning this global station segment, or -1. */
    public int coasterAtStation(int segment) {
        for (var e : coasters.entrySet()) {
            if (e.getValue().stations().contains(segment)) return e.getKey();
        }
        return -1;
    }

    /** The park coaster whose queue starts nearest this point, within
     *  {@code max} blocks, or -1 — the nearest start wins rather than the
     *  first found. */
    public int parkCoasterNear(Vec3 p, double max) {
        int best = -1;
        // Squared distances avoid a square root. With max 8 the bar is 64, and a start exactly at
        // max is excluded.
        double bestD = max * max;
        for (var e : coasters.entrySet()) {
            Coaster c = e.getValue();
            if (c.custom() || c.queue().isEmpty()) continue;
            double d = Vec3.atCenterOf(c.queue().getFirst()).distanceToSqr(p);
            if (d < bestD) { bestD = d; best = e.getKey(); }
        }
        return best;
    }

    /** Remove a ride's queue together with its waiting line. */
    public void remove(int idx) {
        if (coasters.remove(idx) != null) setDirty();
    }

    /** The queue data, or null for a ride without one. */
    public Coaster coaster(int idx) { return coasters.get(idx); }

    /** Every tracked ride id. */
    public Set<Integer> coasterIds() { return coasters.keySet(); }

    /** Reserve the next place in the line; returns its position. */
    public int join(int idx, UUID guest) {
        Coaster c = coasters.get(idx);
        if (c == null) return -1;
        // Removing first means a guest who joins again moves to the back instead of appearing
        // twice.
        c.waiting().remove(guest);
        c.waiting().add(guest);
        setDirty();
        // Zero-based: the front of the line is 0.
        return c.waiting().size() - 1;
    }

    public void leave(int idx, UUID guest) {
        Coaster c = coasters.get(idx);
        if (c != null && c.waiting().remove(guest)) setDirty();
    }

    public int position(int idx, UUID guest) {
        Coaster c = coasters.get(idx);
        return c == null ? -1 : c.waiting().indexOf(guest);
    }

    /** The queue lot a waiting guest occupies, or null if no queue. */
    public BlockPos spot(int idx, int pos) {
        Coaster c = coasters.get(idx);
        if (c == null || c.queue().isEmpty()) return null;
        // Guests past the last lot share the last lot. With 5 lots, position 7 maps to lot index
        // 4.
        return c.queue().get(Math.min(pos, c.queue().size() - 1));
    }

    /** A walk route from the path at {@code here}'s row (or from
     *  {@code here} itself when there is no promenade) via an optional
     *  stroll {@code stop} to the end of {@code to}'s queue. */
    public List<BlockPos> routeFromPath(BlockPos here, int to, BlockPos stop) {
        Coaster b = coasters.get(to);
        List<BlockPos> pts = new ArrayList<>();
        // The promenade exists only once clear has set a non-empty stroll range.
        boolean park = strollZ1 > strollZ0;
        pts.add(park ? onPath(here.getZ()) : here);
        if (stop != null) pts.add(stop);
        if (b != null) {
            if (!b.custom() && park) pts.add(onPath(b.hub().getZ()));
            pts.add(b.hub());
            pts.addAll(b.access());
            // The queue runs front first, so the last lot is where a newcomer joins.
            if (!b.queue().isEmpty()) pts.add(b.queue().getLast());
        }
        return subdivide(pts, 16);
    }

    /** The walk home from the exit of {@code from} to {@code entrance}, or
     *  a short way out past the hub when there is no entrance yet. */
    public List<BlockPos> routeHome(int from, BlockPos entrance) {
        Coaster a = coasters.get(from);
        List<BlockPos> pts = new ArrayList<>();
        if (a != null) {
            pts.addAll(a.exit());
            pts.add(a.hub());
            if (entrance != null) {
                // For custom rides this repeats the hub. subdivide drops the consecutive
                // duplicate.
                if (!a.custom()) pts.add(onPath(a.hub().getZ()));
                else pts.add(a.hub());
            }
            else if (!a.queue().isEmpty()) {
                // no entrance yet: head away along the queue's own direction
                BlockPos front = a.queue().getFirst();
                BlockPos end = a.hub();
                // One step per axis toward the hub, 12 blocks each. Front (0,64,0) and hub
                // (5,64,-3) give a target 12 blocks east and 12 north of the hub.
                int dx = Integer.signum(end.getX() - front.getX());
                int dz = Integer.signum(end.getZ() - front.getZ());
                pts.add(end.offset(dx * 12, 0, dz * 12));
            }
        }
        if (entrance != null) {
            pts.add(onPath(entrance.getZ()));
            pts.add(entrance);
        }
        // Neither a known ride nor an entrance: there is no route.
        if (pts.isEmpty()) return List.of();
        return subdivide(pts, 16);
    }

    /**
     * The stop is found because subdivide keeps every original waypoint, unless it equals the one
     * before it.
     */
    public static int indexOf(List<BlockPos> route, BlockPos stop) {
        return stop == null ? -1 : route.indexOf(stop);
    }

    /** The walk from the exit of {@code from} to the end of {@code to}'s
     *  queue, via the path and an optional stroll {@code stop}. */
    public List<BlockPos> route(int from, int to, BlockPos stop) {
        Coaster a = coasters.get(from);
        Coaster b = coasters.get(to);
        List<BlockPos> pts = new ArrayList<>();
        if (a != null) pts.addAll(a.exit());        // off the ride along its exit
        // Re-queuing for the same ride without a stop skips the path entirely.
        if (a != null && b != null && from == to && stop == null) {
            // back into the same line: only back to its own hub
            pts.add(a.hub());
        } else if (a != null && b != null) {
            pts.add(a.hub());  // walk back across a's own hub...
            // ...to the path at the hub's row. Custom rides have no path at
            // the hub — head straight on instead.
            if (!a.custom()) pts.add(onPath(a.hub().getZ()));
            // The stroll detour is only taken when both rides are park coasters, since custom
            // rides have no path link.
            if (stop != null && !a.custom() && !b.custom()) pts.add(stop); // detour en route
            if (!b.custom()) pts.add(onPath(b.hub().getZ()));
            pts.add(b.hub());
        }
        if (b != null) {
            pts.addAll(b.access());             // on to the station
            // join the end of the line: the last waiting lot
            if (!b.queue().isEmpty()) pts.add(b.queue().getLast());
        }
        return subdivide(pts, 16);
    }

    /** Densify {@code pts} so consecutive waypoints are at most {@code max}
     *  apart, dropping consecutive duplicates. */
    private static List<BlockPos> subdivide(List<BlockPos> pts, double max) {
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < pts.size(); i++) {
            BlockPos p = pts.get(i);
            if (!out.isEmpty()) {
                BlockPos q = out.getLast();
                double d = Math.sqrt(q.distSqr(p));
                // The number of steps to cover d. At 40 blocks apart with max 16, n is 3 and two
                // points are inserted, about 13.3 apart.
                int n = (int) Math.ceil(d / max);
                for (int k = 1; k < n; k++) {
                    double t = k / (double) n;
                    // containing floors the interpolated coordinates to whole blocks.
                    out.add(BlockPos.containing(q.getX() + (p.getX() - q.getX()) * t,
                            q.getY() + (p.getY() - q.getY()) * t,
                            q.getZ() + (p.getZ() - q.getZ()) * t));
                }
            }
            // Only consecutive repeats are dropped. A point revisited later in the route stays.
            if (out.isEmpty() || !out.getLast().equals(p)) out.add(p);
        }
        return out;
    }
}
