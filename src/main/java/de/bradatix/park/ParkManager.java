package de.bradatix.park;

import com.mojang.math.Transformation;

import de.bradatix.CoasterEntities;
import de.bradatix.editor.QueueTool;
import de.bradatix.math.Frame;
import de.bradatix.math.Vec;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackPos;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackState;
import de.bradatix.train.CoasterTrainEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Brightness;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Server-tick heartbeat for the park simulation. It periodically opens and
 * prunes rides, tops up the visitor population and updates the ride and
 * central boards.
 */
public final class ParkManager {

    private ParkManager() {}

    private static final String RIDE_BOARD = "bradatix_ride_board";
    /** Tag on the central park-statistics board. */
    private static final String CENTRAL_BOARD = "bradatix_central_board";
    /**
     * Both fields are refreshed by visitors(). parkRating and the central board read the last
     * values, so avgHappiness stays 70 until the first pass.
     */
    private static int guestCount;
    private static double avgHappiness = 70.0;

    public static void tick(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD) {
            return;
        }
        long t = level.getGameTime();
        // The phases keep rides() off every tick that visitors() or boards() use. visitors() and
        // boards() can share a tick, e.g. tick 50, and then visitors() runs first, so the boards
        // show its fresh averages.
        if (t % 200L == 0L) {
            rides(level);
        }
        if (t % 100L == 50L) {
            visitors(level);
        }
        if (t % 40L == 10L) {
            boards(level);
        }
    }

    /** Open newly built rides, prune deleted ones. */
    private static void rides(ServerLevel level) {
        TrackGraph graph = TrackState.get(level).graph();
        ParkGuests pg = ParkGuests.get(level);
        ParkEconomy economy = ParkEconomy.get(level);

        // Drop ride links whose stations no longer exist (rebuilt or
        // deleted), so their rides open again.
        for (int id : List.copyOf(pg.coasterIds())) {
            ParkGuests.Coaster c = pg.coaster(id);
            // Only player-built rides auto-expire; other rides are kept
            // whatever their stations look like.
            if (!c.custom()) {
                continue;
            }
            // A custom ride survives only while at least one of its stations is still a STATION
            // segment. One with no stations at all is removed.
            boolean alive = false;
            for (int s : c.stations()) {
                TrackSegment seg = graph.segment(s);
                alive |= seg != null && seg.type() == SegmentType.STATION;
            }
            if (!alive) {
                // Removing here is fine because the loop walks a copy of the id set. The economy
                // loop below relies on a copy in the same way.
                pg.remove(id);
            }
        }
        // Economy entries are dropped for every ride ParkGuests no longer knows, custom or not.
        for (int id : List.copyOf(economy.rides().keySet())) {
            if (pg.coaster(id) == null) {
                economy.removeRide(id);
            }
        }

        for (CoasterTrainEntity train : level.getEntities(CoasterEntities.TRAIN,
            t -> t.sim() != null)) {
            TrackSegment seg = graph.segment(train.sim().head.segment());
            if (seg == null || seg.type() != SegmentType.STATION) {
                continue;
            }
            // Skips stations in a group, trains already tied to a guest coaster, and stations that
            // already have a ride.
            if (graph.groupOf(seg.id()) != null || train.guestCoaster() >= 0
                || pg.coasterAtStation(seg.id()) >= 0) {
                continue;
            }
            // One ride per area: don't open a second coaster on a station
            // right next to an existing ride.
            Vec mid = graph.frameAt(new TrackPos(seg.id(), graph.curve(seg.id()).length() / 2.0)).pos();
            // Distance is measured from the station segment's midpoint, and any ride within 32
            // blocks blocks this one.
            if (pg.parkCoasterNear(
                new Vec3(mid.x(), mid.y(), mid.z()), 32.0) >= 0) {
                continue;
            }
            // Build a queue along the station's side and open the ride.
            List<BlockPos> points = autoQueue(level, graph, seg);
            if (points == null) {
                continue; // no room right now — try again next pass
            }
            Set<Integer> stations = QueueTool.stationsOf(graph, seg.id());
            QueueTool.create(level, stations, points);
            // Only announce once the ride is actually registered, with the
            // ride's real name.
            int id = pg.coasterAtStation(seg.id());
            if (id < 0) {
                continue; // not registered — try again next pass
            }
            Component name = rideName(economy.ride(id));
            for (ServerPlayer p : level.players()) {
                // Compares squared distances, so only players within 96 blocks of the station
                // midpoint are told.
                if (p.distanceToSqr(mid.x(), mid.y(), mid.z()) < 96.0 * 96.0) {
                    p.sendSystemMessage(Component
                        .translatable("msg.bradatix.ride_opened", name)
                        .withStyle(ChatFormatting.GREEN));
                }
            }
        }
    }

    /**
     * Plans a guest queue for a station: a 10-block line parallel to the
     * station, 3.5 or 5 blocks to either side of its centre. Returns two
     * standable end positions, or {@code null} when no free stretch exists
     * right now.
     */
    static List<BlockPos> autoQueue(ServerLevel level, TrackGraph graph,
                                           TrackSegment station) {
        Frame frame = graph.frameAt(new TrackPos(station.id(), graph.curve(station.id()).length() / 2.0));
        Vec along = new Vec(frame.tangent().x(), 0.0, frame.tangent().z()).normalize();
        Vec side = new Vec(frame.right().x(), 0.0, frame.right().z()).normalize();
        if (along == Vec.ZERO || side == Vec.ZERO) {
            return null;
        }
        // Offsets are tried as 3.5 right, 3.5 left, 5 right, 5 left, with right as given by the
        // frame, and the first that fits wins.
        for (double dist : new double[] {3.5, 5.0}) {
            for (double s : new double[] {1.0, -1.0}) {
                Vec near = frame.pos().add(side.mul(s * dist));
                // The far end lies 10 blocks back against the station tangent.
                Vec far = near.sub(along.mul(10.0));
                BlockPos standNear = standable(level, near, frame.pos().y());
                BlockPos standFar = standable(level, far, frame.pos().y());
                if (standNear == null || standFar == null
                    || Math.abs(standNear.getY() - standFar.getY()) > 2) {
                    continue;
                }
                // The walkway in between must be clear too.
                boolean clear = true;
                // The interior is probed at 20, 40, 60 and 80 percent, about every 2 blocks.
                // Ground between the probes isn't checked.
                for (int k = 1; k < 5 && clear; k++) {
                    clear = standable(level, near.lerp(far, k / 5.0), frame.pos().y()) != null;
                }
                if (clear) {
                    return List.of(standNear, standFar);
                }
            }
        }
        return null;
    }

    /** First solid, airy, dry 2-block slot downward from the rail. */
    private static BlockPos standable(ServerLevel level, Vec p, double railY) {
        int x = (int) Math.floor(p.x());
        int z = (int) Math.floor(p.z());
        // Scans from one block above the rail down to railY - 6. For railY 64.3 that is y = 65
        // down to 59, seven slots.
        for (int y = (int) Math.floor(railY) + 1; y >= railY - 6; y--) {
            BlockPos feet = new BlockPos(x, y, z);
            // An unloaded column ends the search with null rather than moving on to a lower slot.
            if (!level.isLoaded(feet)) {
                return null;
            }
            boolean floor = !level.getBlockState(feet.below())
                .getCollisionShape(level, feet.below()).isEmpty();
            boolean air = level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty();
            // Only the feet block is checked for fluid; the head block only has to lack collision.
            if (floor && air && level.getFluidState(feet).isEmpty()) {
                return feet;
            }
        }
        return null;
    }

    /**
     * Keeps the in-park population near {@link #visitorTarget}: spawns
     * missing guests in small waves and sends excess guests home.
     * Departing guests count as gone from the first moment — otherwise a
     * replacement walks in during every departure walk and the population
     * oscillates forever.
     */
    private static void visitors(ServerLevel level) {
        ParkGuests pg = ParkGuests.get(level);
        ParkEconomy economy = ParkEconomy.get(level);
        List<? extends GuestEntity> guests = level.getEntities(CoasterEntities.GUEST, g -> true);
        // guestCount and the happiness average both include guests walking home.
        guestCount = guests.size();
        double sum = 0.0;
        for (GuestEntity g : guests) {
            sum += g.happiness();
        }
        // With no guests the average falls back to 70, the same as the initial value.
        avgHappiness = guests.isEmpty() ? 70.0 : sum / guests.size();

        int target = visitorTarget(level);
        // Guests already on their way home no longer count as "present" —
        // otherwise a farewell wave triggers an immediate spawn wave and
        // the two populations swap endlessly.
        List<GuestEntity> staying = new ArrayList<>();
        for (GuestEntity g : guests) {
            if (!g.isGoingHome()) {
                staying.add(g);
            }
        }
        if (staying.size() > target) {
            // Park too crowded: send the excess guests home — but never
            // ones boarding or sitting in a ride.
            staying.sort(Comparator.comparingInt((GuestEntity g) ->
                g.phase() == GuestEntity.Phase.RIDE ? 2 : g.phase() == GuestEntity.Phase.BOARD ? 1 : 0));
            // At most staying.size() - target guests are sent home, e.g. 10 for 40 staying and a
            // target of 30. Reaching a boarding or riding guest stops early, and the rest are left
            // for a later pass.
            for (int i = 0; i < staying.size() - target; i++) {
                GuestEntity g = staying.get(i);
                if (g.phase() == GuestEntity.Phase.RIDE || g.phase() == GuestEntity.Phase.BOARD) {
                    break; // sorted: only boarding or riding guests follow
                }
                g.goHome(level);
                g.rush(1800); // ...and hurry away, freeing the slot fast
            }
            // A pass that trims the crowd never spawns anyone.
            return;
        }
        int missing = target - staying.size();
        if (missing <= 0) {
            return;
        }
        // Visitors arrive through the park entrance; without a loaded one
        // they appear at the far end of a random ride's queue instead.
        BlockPos at = economy.entrance();
        // An entrance in a chunk that isn't entity-ticking is treated as no entrance at all.
        boolean parkEntrance = at != null && level.isPositionEntityTicking(at);
        if (!parkEntrance) {
            at = null;
            List<Integer> ids = new ArrayList<>(pg.coasterIds());
            // Seeding with the game time gives the same ride order for the same tick.
            Collections.shuffle(ids, new Random(level.getGameTime()));
            for (int id : ids) {
                ParkGuests.Coaster c = pg.coaster(id);
                if (!c.queue().isEmpty() && level.isPositionEntityTicking(c.queue().getLast())) {
                    at = c.queue().getLast(); // the far end of the queue line
                    break;
                }
            }
        }
        if (at == null) {
            return;
        }
        // Spawn three at a time while many are missing, one at a time once
        // only a few are.
        int count = missing > 5 ? 3 : 1;
        for (int n = 0; n < count; n++) {
            GuestEntity guest = GuestEntity.spawnVisitor(level, at);
            if (guest == null) {
                // One failed spawn ends the whole wave, and the next pass tries again.
                return; // no guest could be spawned
            }
            economy.recordVisitor();
            if (missing > 5) {
                guest.rush(600);
            }
            // Entrance arrivals stroll to their chosen ride; queue-end
            // arrivals join its queue directly.
            int ride = guest.chooseRide(level);
            if (parkEntrance) {
                guest.strollTo(level, ride);
            } else {
                guest.queueAt(level, ride);
            }
        }
    }

    /**
     * Drives the population to {@link #visitorTarget} <b>right now</b>,
     * without waves or walking.
     */
    public static void applyNow(ServerLevel level) {
        int target = visitorTarget(level);
        // Discard guests already on their way home and count only the ones
        // staying.
        List<GuestEntity> staying = new ArrayList<>();
        for (GuestEntity g : level.getEntities(CoasterEntities.GUEST, t -> true)) {
            if (g.isGoingHome()) {
                g.discard(); // immediate departure instead of a walk
            } else {
                staying.add(g);
            }
        }
        // Excess: remove the ones NOT in a ride; if even that isn't enough,
        // send guests in a ride away from their ride.
        staying.sort(Comparator.comparingInt(g -> g.phase() == GuestEntity.Phase.RIDE ? 1 : 0));
        // Only riders sort last here. Unlike in visitors(), boarding guests are not spared, and if
        // the excess outnumbers the non-riders, riders are taken off their ride and removed too.
        for (int i = 0; i < staying.size() - target; i++) {
            GuestEntity g = staying.get(i);
            // The guest is dropped from its ride's records before it is dismounted and discarded.
            ParkGuests.get(level).leave(g.coaster(), g.getUUID());
            g.stopRiding();
            g.discard();
        }

        ParkGuests pg = ParkGuests.get(level);
        ParkEconomy economy = ParkEconomy.get(level);
        RandomSource rnd = level.getRandom();
        // Starting from staying.size() is correct even though discarded guests remain in the list:
        // discards only happen when staying exceeds the target, and then this loop doesn't run.
        // With 20 staying and a target of 25 this makes 5 spawn attempts.
        for (int n = staying.size(); n < target; n++) {
            // Each guest tries a random stop first and falls back to the entrance. If neither is
            // entity-ticking, filling stops and the population stays below target.
            BlockPos at = pg.randomStop(rnd);
            if (at == null || !level.isPositionEntityTicking(at)) {
                at = economy.entrance();
            }
            if (at == null || !level.isPositionEntityTicking(at)) {
                break;
            }
            GuestEntity guest = GuestEntity.spawnVisitor(level, at);
            if (guest == null) {
                break;
            }
            economy.recordVisitor();
            // Busy from the first moment.
            guest.strollTo(level, guest.chooseRide(level));
        }
        // guestCount is refreshed at once instead of on the next visitors() pass.
        guestCount = level.getEntities(CoasterEntities.GUEST, t -> true).size();
    }

    /**
     * Desired in-park population: the rating-derived base, scaled by the
     * park's visitor percentage.
     */
    public static int visitorTarget(ServerLevel level) {
        int auto = ParkRatings.visitorTarget(
            ParkGuests.get(level).coasterIds().size(), parkRating(level));
        // Example: a base of 59 at 50 percent gives round(29.5) = 30.
        return (int) Math.round(auto * ParkEconomy.get(level).visitorPercent() / 100.0);
    }

    /** Guests currently in the park and staying (goers excluded). */
    public static int visitorsInPark(ServerLevel level) {
        int n = 0;
        for (GuestEntity g : level.getEntities(CoasterEntities.GUEST, t -> !t.isGoingHome())) {
            n++;
        }
        return n;
    }

    public static int parkRating(ServerLevel level) {
        return ParkRatings.parkRating(avgHappiness,
            ParkEconomy.get(level).averageStars(),
            ParkGuests.get(level).coasterIds().size());
    }

    /** Keeps the per-ride boards and the central board alive and updated. */
    private static void boards(ServerLevel level) {
        ParkGuests pg = ParkGuests.get(level);
        ParkEconomy economy = ParkEconomy.get(level);
        // Drop boards of rides that no longer exist.
        for (Display.TextDisplay d : level.getEntities(EntityTypes.TEXT_DISPLAY,
            t -> t.entityTags().contains(RIDE_BOARD))) {
            if (pg.coaster(boardId(d)) == null) {
                d.discard();
            }
        }
        // Ride boards sit over the last queue point. They are only updated for rides whose queue
        // is non-empty and whose last queue point is entity-ticking.
        for (int id : pg.coasterIds()) {
            ParkGuests.Coaster c = pg.coaster(id);
            if (c.queue().isEmpty()) {
                continue;
            }
            BlockPos at = c.queue().getLast();
            if (!level.isPositionEntityTicking(at)) {
                continue;
            }
            // Above the far end of the queue, about 3 blocks up.
            Display.TextDisplay d = board(level, new Vec(at.getX() + 0.5, at.getY() + 2.9, at.getZ() + 0.5),
                RIDE_BOARD, "bradatix_ride_" + id, Display.BillboardConstraints.CENTER, 0f, 0.55f);
            d.setText(rideBoard(economy.ride(id)));
        }
        BlockPos central = economy.centralBoard();
        if (central != null && level.isPositionEntityTicking(central)) {
            // The central board uses CENTRAL_BOARD as both kind and lookup tag.
            Display.TextDisplay d = board(level, new Vec(central.getX() + 0.5, central.getY(), central.getZ() + 0.5),
                CENTRAL_BOARD, CENTRAL_BOARD, Display.BillboardConstraints.FIXED, economy.centralYaw(), 1.05f);
            d.setText(centralBoard(level, economy, pg));
        }
    }

    /** The coaster id stored in a ride board's tag list, or -1. */
    private static int boardId(Display.TextDisplay d) {
        for (String tag : d.entityTags()) {
            // The kind tag RIDE_BOARD also starts with "bradatix_ride_", so it is excluded
            // before parsing. A tag like "bradatix_ride_7" yields 7.
            if (tag.startsWith("bradatix_ride_") && !tag.equals(RIDE_BOARD)) {
                try {
                    return Integer.parseInt(tag.substring("bradatix_ride_".length()));
                } catch (NumberFormatException ignored) {
                    // not a numeric ride id
                }
            }
        }
        return -1;
    }

    /**
     * Looks for a board with this tag within 1.5 blocks of pos on each axis and reuses it or
     * creates one. kind is only added as a tag on creation.
     */
    private static Display.TextDisplay board(ServerLevel level, Vec pos, String kind, String tag,
                                            Display.BillboardConstraints billboard, float yaw, float scale) {
        AABB box = new AABB(pos.x() - 1.5, pos.y() - 1.5, pos.z() - 1.5,
            pos.x() + 1.5, pos.y() + 1.5, pos.z() + 1.5);
        List<Display.TextDisplay> found = level.getEntitiesOfClass(Display.TextDisplay.class, box,
            t -> t.entityTags().contains(tag));
        // Garbage-collect strays of the same board instead of letting them
        // stack and render on top of each other.
        for (int i = 1; i < found.size(); i++) {
            found.get(i).discard();
        }
        Transformation size = new Transformation(new Vector3f(), new Quaternionf(),
            new Vector3f(scale, scale, scale), new Quaternionf());
        // An existing board keeps its position, yaw, billboard and colours. Only the scale is
        // reapplied on each refresh.
        if (!found.isEmpty()) {
            // Refresh the scale too.
            found.getFirst().setTransformation(size);
            return found.getFirst();
        }
        Display.TextDisplay d = new Display.TextDisplay(EntityTypes.TEXT_DISPLAY, level);
        d.snapTo(pos.x(), pos.y(), pos.z(), yaw, 0f);
        d.addTag(kind);
        d.addTag(tag);
        d.setBillboardConstraints(billboard);
        d.setLineWidth(360);
        // ARGB: an alpha of 0xB0, about 69 percent opaque, over near-black.
        d.setBackgroundColor(0xB0101010);
        // Full block and sky light, independent of the surroundings.
        d.setBrightnessOverride(new Brightness(15, 15)); // always full brightness
        d.setTransformation(size);
        level.addFreshEntity(d);
        return d;
    }

    /** A ride's display name: its custom name if set, else its translated
     *  name key, with the ride number when it has one. */
    public static MutableComponent rideName(ParkEconomy.Ride r) {
        // A custom name wins over the key. A number of 0 or less leaves out the number argument.
        if (r.customName() != null) {
            return Component.literal(r.customName());
        }
        return r.number() > 0
            ? Component.translatable(r.nameKey(), r.number())
            : Component.translatable(r.nameKey());
    }

    private static int round(double v) {
        // Rounds half up: 4.5 becomes 5 and -4.5 becomes -4.
        return (int) Math.round(v);
    }

    /** The board above one coaster's queue. */
    static Component rideBoard(ParkEconomy.Ride r) {
        var text = Component.empty();

        // 1. The ride's name.
        text.append(rideName(r).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));

        // 2. Who built it.
        text.append("\n").append(Component
            .translatable("board.bradatix.by_villagers").withStyle(ChatFormatting.GRAY));

        // 3. Average rating.
        text.append("\n")
            .append(Component.literal(ParkRatings.stars(r.stars()))
                .withStyle(ChatFormatting.YELLOW))
            .append(" ").append(Component
                .translatable("board.bradatix.ratings", r.ratings()).withStyle(ChatFormatting.GRAY));

        // 4. The single-value statistics — only when the ride has been
        //    measured.
        text.append("\n");
        if (r.measured()) {
            text.append(Component.translatable(
                "board.bradatix.stats",
                round(r.excitement()), round(r.intensity()), round(r.nausea())));
        } else {
            // Not yet measured.
            text.append(Component
                .translatable("board.bradatix.unmeasured").withStyle(ChatFormatting.GRAY));
        }

        // 5. Riders, waiting time and the ride's own price.
        text.append("\n").append(Component.translatable(
            "board.bradatix.riders", r.riders(),
            ParkRatings.minutes(r.averageWait()), r.price()));

        // 6. Guest comments with their professions.
        for (ParkEconomy.Comment c : r.comments()) {
            text.append("\n").append(Component.translatable(
                "board.bradatix.comment",
                Component.translatable("comment.bradatix." + c.key()),
                Component.translatable(c.profession()))
                .withStyle(ChatFormatting.ITALIC));
        }
        return text;
    }

    /** Rides shown per page on the central board. */
    public static final int ROWS_PER_PAGE = 8;
    /** Ticks each page stays up. */
    public static final int TICKS_PER_PAGE = 160;

    /** The central board: park rating and the ride ranking. When there are
     *  more rides than fit on one screen, the ranking pages through them —
     *  one page per {@link #TICKS_PER_PAGE} — so even large parks show
     *  their whole list on the single sign board. */
    static Component centralBoard(ServerLevel level,
        ParkEconomy economy, ParkGuests pg) {
        var text = Component.empty();
        text.append(Component.translatable("park.bradatix.name")
            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // Visitors currently in the park, the average guest satisfaction
        // and the park treasury.
        int present = level.getEntities(CoasterEntities.GUEST, t -> true).size();
        text.append("\n").append(Component.translatable(
            "board.bradatix.park",
            parkRating(level), present, round(avgHappiness), economy.money()));

        // All rides, best first.
        List<Map.Entry<Integer, ParkEconomy.Ride>> list = new ArrayList<>();
        for (int id : pg.coasterIds()) {
            list.add(Map.entry(id, economy.ride(id)));
        }
        // Stars and riders are negated to sort descending. The id tie-break keeps the order fixed
        // between refreshes, so rows don't jump between pages.
        list.sort(Comparator.comparingDouble((Map.Entry<Integer, ParkEconomy.Ride> e) ->
                -e.getValue().stars())
            .thenComparingLong(e -> -e.getValue().riders())
            .thenComparingInt(Map.Entry::getKey));
        if (list.isEmpty()) {
            text.append("\n\n").append(Component
                .translatable("board.bradatix.no_rides").withStyle(ChatFormatting.GRAY));
        } else {
            // Ranking header in yellow, the rows in the default colour.
            text.append("\n\n").append(Component
                .translatable("board.bradatix.ranking").withStyle(ChatFormatting.YELLOW));
            // Boards refresh every 40 ticks, so at 160 ticks per page each page is drawn on four
            // refreshes before the next page comes up.
            var shown = ParkRatings.page(list, ROWS_PER_PAGE, level.getGameTime(), TICKS_PER_PAGE);
            // firstRank is the zero-based index of the page's first row, and the pre-increment
            // below makes ranks one-based: page 2 at 8 rows shows ranks 9 to 16.
            int rank = shown.firstRank();
            for (var e : shown.items()) {
                ParkEconomy.Ride r = e.getValue();
                text.append("\n").append(Component.translatable(
                    "board.bradatix.row",
                    ++rank,
                    rideName(r),
                    Component.literal(ParkRatings.stars(r.stars()))
                        .withStyle(ChatFormatting.YELLOW),
                    r.riders(),
                    ParkRatings.minutes(r.averageWait())));
            }
            // Page indicator when there is more than one page.
            if (shown.count() > 1) {
                text.append("\n").append(Component.translatable(
                    "board.bradatix.page", shown.number(), shown.count())
                    .withStyle(ChatFormatting.GRAY));
            }
        }
        return text;
    }
}
