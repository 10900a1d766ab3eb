package de.bradatix.editor;

import de.bradatix.math.SegmentCurve;
import de.bradatix.math.Vec;
import de.bradatix.park.GuestEntity;
import de.bradatix.park.ParkEconomy;
import de.bradatix.park.ParkGuests;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackPos;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackState;
import de.bradatix.track.TrackTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Wartebereich-Werkzeug: ein Klick auf eine Station startet einen Entwurf, Klicks auf den Boden haengen Punkte an,
 * ein Klick im Schleichen beendet den Entwurf.
 *
 * <p>Ohne Entwurf entfernt ein Klick im Schleichen den Wartebereich der angeschauten Station.
 */
public final class QueueTool {
    private QueueTool() {}

    private static final double REACH = 64.0;
    /** Maximaler Abstand von der Station bis zum ERSTEN Punkt. */
    public static final double FIRST_MAX = 10.0;
    /** Maximaler Abstand jedes weiteren Punkts zum vorigen. */
    public static final double STEP_MAX = 20.0;
    /** Hoechstzahl an Gaesten, mit denen ein neuer Wartebereich aufgefuellt wird. */
    public static final int GUESTS = 8;

    private record Draft(Set<Integer> stations, Vec stationPos, List<BlockPos> points) {}

    /**
     * One draft per player, kept in memory until finish() succeeds or a new start() replaces it.
     */
    private static final Map<UUID, Draft> DRAFTS = new HashMap<>();

    /**
     * Ein Klick mit dem Werkzeug. {@code clicked} ist der angesehene Boden-Block (oder null). Entscheidungen:
     * <ol>
     *   <li>Im Schleichen: laufenden Entwurf beenden, sonst den Wartebereich der angeschauten Station entfernen.</li>
     *   <li>Angeschaute Station ohne Entwurf, ohne Boden-Block oder ausserhalb des Entwurfs → neuen Entwurf starten.</li>
     *   <li>Sonst: Punkt ueber dem Boden-Block anhaengen (≤ {@link #FIRST_MAX} von der Station, dann jeder
     *       ≤ {@link #STEP_MAX} vom vorigen).</li>
     * </ol>
     */
    public static void use(ServerPlayer p, BlockPos clicked, boolean sneaking) {
        Draft d = DRAFTS.get(p.getUUID());
        TrackGraph g = TrackState.get(p.level()).graph();
        if (sneaking) {
            if (d != null) finish(p, d); else remove(p, g);
            return;
        }
        TrackSegment station = aimedStation(p, g);
        // Station angeschaut → neuen Entwurf starten, ausser der Klick auf den Boden gehoert zu einem Entwurf
        // an genau dieser Station.
        if (station != null && (d == null || clicked == null || !d.stations().contains(station.id()))) {
            start(p, g, station); return;
        }
        if (d == null) { Msg.info(p, "queue_need_station"); return; }
        if (clicked == null) { Msg.info(p, "queue_aim_ground"); return; } // an keiner Bahn, aber ohne Boden

        // Punkt über dem angesehenen Boden-Block; Abstand nur waagerecht gemessen.
        BlockPos point = clicked.above();
        // The first point is measured from the middle of the station segment, and later points
        // from the previous point.
        Vec3 prev = d.points().isEmpty() ? new Vec3(d.stationPos().x(), d.stationPos().y(), d.stationPos().z())
                : Vec3.atBottomCenterOf(d.points().getLast());
        // The distance is measured horizontally from the block centre. With prev at x 0.5, a point
        // at block x=10 is exactly 10 away and still passes, because the check uses >.
        double dist = Math.hypot(point.getX() + 0.5 - prev.x, point.getZ() + 0.5 - prev.z);
        // ERSTER Punkt: nah an der Station. Jeder weitere: nah am VORIGEN.
        if (d.points().isEmpty() && dist > FIRST_MAX) {
            Msg.warn(p, "queue_first_too_far", (int) FIRST_MAX);
            return;
        }
        if (!d.points().isEmpty() && dist > STEP_MAX) {
            Msg.warn(p, "queue_too_far", (int) STEP_MAX);
            return;
        }

        d.points().add(point);
        show(p.level(), d.points());
        Msg.ok(p, "queue_point", d.points().size());
    }

    /** Die Station, die man ANSIEHT (Blickstrahl durch die Streckennaehe) – oder null. */
    private static TrackSegment aimedStation(ServerPlayer p, TrackGraph g) {
        Vec3 e = p.getEyePosition();
        Vec3 l = p.getViewVector(1.0F);
        TrackPos pos = TrackTools.pickTrack(g, new Vec(e.x, e.y, e.z),
                new Vec(l.x, l.y, l.z).normalize(), REACH, 1.5);
        if (pos == null) return null;
        TrackSegment seg = g.segment(pos.segment());
        return seg != null && seg.type() == SegmentType.STATION ? seg : null;
    }

    private static void start(ServerPlayer p, TrackGraph g, TrackSegment station) {
        // The draft covers every station segment connected to the clicked one, not just that
        // segment.
        Set<Integer> stations = stationsOf(g, station.id());
        SegmentCurve c = g.curve(station.id());
        DRAFTS.put(p.getUUID(), new Draft(stations, c.frameAt(c.length() / 2).pos(), new ArrayList<>()));
        Msg.ok(p, "queue_start");
    }

    /** Alle Stations-Segmente, die mit diesem Segment verbunden sind. */
    public static Set<Integer> stationsOf(TrackGraph g, int segment) {
        Set<Integer> out = new LinkedHashSet<>();
        for (int id : TrackTools.connectedSegments(g, segment)) {
            TrackSegment s = g.segment(id);
            if (s != null && s.type() == SegmentType.STATION) out.add(id);
        }
        return out;
    }

    private static void finish(ServerPlayer p, Draft d) {
        // The draft is kept so the player can still add points.
        if (d.points().isEmpty()) { Msg.info(p, "queue_no_points"); return; }
        DRAFTS.remove(p.getUUID());
        int places = create(p.level(), d.stations(), d.points());
        Msg.ok(p, "queue_done", places);
    }

    /** Legt einen Wartebereich an und fuellt ihn mit Gaesten auf. Gibt die Zahl der Stellplaetze zurueck. */
    public static int create(ServerLevel level, Set<Integer> stations, List<BlockPos> points) {
        List<BlockPos> spots = spots(points);
        ParkGuests pg = ParkGuests.get(level);
        int id = pg.putCustom(spots, stations);
        // Bereits Wartende zaehlen mit – nur den Rest auffuellen.
        int missing = Math.min(GUESTS, spots.size()) - pg.coaster(id).waiting().size();
        BlockPos entrance = spots.getLast();
        for (int i = 0; i < missing; i++) {
            // Guests fill a 3-wide grid around the last point: i=0 is offset (-1,0,-1), i=4 is
            // (0,0,0), i=7 is (0,0,1).
            GuestEntity guest = GuestEntity.spawnVisitor(level, entrance.offset(i % 3 - 1, 0, i / 3 - 1));
            // A failed spawn is neither counted nor queued, so the area can end up with fewer
            // guests than missing.
            if (guest != null) { ParkEconomy.get(level).recordVisitor(); guest.queueAt(level, id); }
        }
        show(level, points);
        return spots.size();
    }

    /** Fuellt die Strecken zwischen den Punkten mit Bodenpositionen auf – eine dichte Linie statt einzelner Punkte. */
    static List<BlockPos> spots(List<BlockPos> points) {
        List<BlockPos> out = new ArrayList<>();
        // Throws on an empty list. finish() only calls this with at least one point.
        out.add(points.getFirst());
        for (int i = 1; i < points.size(); i++) {
            BlockPos a = points.get(i - 1);
            BlockPos b = points.get(i);
            // One step per block of 3D distance, rounded up: (0,64,0) to (3,64,4) is 5 blocks, so
            // 5 steps. A repeated point gives n = 0 and adds nothing.
            int n = (int) Math.ceil(Math.sqrt(a.distSqr(b)));
            for (int k = 1; k <= n; k++) {
                double t = (double) k / n;
                // The +0.5 samples block centres horizontally. The +0.01 keeps an integer height
                // that lands just below the whole number from being floored one block too low.
                BlockPos q = BlockPos.containing(a.getX() + 0.5 + (b.getX() - a.getX()) * t,
                        a.getY() + (b.getY() - a.getY()) * t + 0.01,
                        a.getZ() + 0.5 + (b.getZ() - a.getZ()) * t);
                // Gleiche Nachbarposition nur einmal aufnehmen.
                if (!out.getLast().equals(q)) out.add(q);
            }
        }
        return out;
    }

    private static void remove(ServerPlayer p, TrackGraph g) {
        TrackSegment station = aimedStation(p, g);
        if (station == null) { Msg.info(p, "queue_need_station"); return; }
        // Entfernt den Wartebereich, der zu den Stationen dieser Bahn gehoert.
        ParkGuests pg = ParkGuests.get(p.level());
        int id = pg.customAt(stationsOf(g, station.id()));
        // A negative id means none of these stations has a queue area.
        if (id < 0) { Msg.info(p, "queue_nothing"); return; }
        pg.remove(id);
        Msg.ok(p, "queue_removed");
    }

    /** Partikel-Vorschau aller Stellplaetze. */
    private static void show(ServerLevel level, List<BlockPos> points) {
        for (BlockPos q : spots(points)) {
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    q.getX() + 0.5, q.getY() + 0.3, q.getZ() + 0.5, 2, 0.2, 0.1, 0.2, 0);
        }
    }
}
