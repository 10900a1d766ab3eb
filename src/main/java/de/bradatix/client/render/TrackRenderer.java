package de.bradatix.client.render;

import de.bradatix.math.Frame;
import de.bradatix.math.SegmentCurve;
import de.bradatix.math.Vec;
import de.bradatix.track.MovingElements;
import de.bradatix.track.PlatformMove;
import de.bradatix.track.SegmentGroup;
import de.bradatix.track.SegmentType;
import de.bradatix.track.SupportPlanner;
import de.bradatix.track.TrackAccess;
import de.bradatix.track.TrackClearance;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackLook;
import de.bradatix.track.TrackSegment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

/** Builds and caches the client's per-segment track meshes (near and far detail), rebuilt on
 *  track changes and refreshed periodically for lighting and support planning. */
public final class TrackRenderer {
    /** World units between rebuilt samples along each segment. */
    private static final double STEP = 0.5;
    /** Ticks between periodic relights of all meshes. */
    private static final int REBUILD_INTERVAL_TICKS = 100;
    /** Ticks between retries of segments whose support plan hit unloaded ground. */
    private static final int RETRY_TICKS = 20;
    /** Time budget per update for rebuilding dirty segments. */
    private static final long FRAME_BUDGET_NANOS = 3000000L;

    private TrackRenderer() {}

    private static final Map<Integer, Mesh> SOLID = new HashMap<>();
    /**
     * Cached per segment; survives relights and is dropped on revision or hanging changes,
     * periodic replans and retries.
     */
    private static final Map<Integer, SupportPlanner.Plan> PLANS = new HashMap<>();
    /** Segments queued for a mesh rebuild. */
    private static final Set<Integer> DIRTY = new LinkedHashSet<>();
    /** Segments whose support plan hit unloaded ground (replanned every {@link #RETRY_TICKS}). */
    private static final Set<Integer> INCOMPLETE = new HashSet<>();
    /** Track clearance the support planner keeps supports out of. */
    private static TrackClearance obstacles;
    /** Profiling: slowest update() this session, and how many exceeded 12 ms. */
    public static long slowestUpdateNanos;
    public static int slowUpdates;
    private static int builtRevision = -1;
    /** Set by {@link #groundBelow} while planning when ground could not be resolved (unloaded
     *  chunk or below the world); the segment is then marked for a retry. */
    private static boolean incomplete;
    private static long relitAt = Long.MIN_VALUE;
    private static long retriedAt = Long.MIN_VALUE;
    private static long replannedAt = Long.MIN_VALUE;
    /** Interval at which all support plans are dropped and planned again. */
    private static final int REPLAN_TICKS = 600;
    /** Segments with a hanging look; a change in this set forces a full rebuild. */
    private static Set<Integer> invertedSegments = Set.of();

    /** Distance beyond which segments use their far mesh. */
    public static final double FAR_DISTANCE = 64.0;
    /** Sampling step of the far mesh. */
    public static final double FAR_STEP = 2.0;
    /** Lateral offset of the flume lift belt from the track center. */
    public static final double BELT_CENTER = 0.55;
    /** Half-width of the flume lift belt. */
    public static final double BELT_HALF = 0.36;

    /** Mesh per segment id. */
    public static Map<Integer, Mesh> solid() {
        return SOLID;
    }

    /** Queues a segment for a rebuild on the next {@link #update}. */
    public static void requestFull(int segmentId) {
        // The cached support plan is kept, so this rebuild reuses it. A full rebuild on the same
        // update clears and refills DIRTY anyway.
        DIRTY.add(segmentId);
    }

    public static void update(ClientLevel level) {
        long time = level.getGameTime();
        TrackGraph g = TrackAccess.CLIENT_GRAPH;
        Set<Integer> inv = new HashSet<>();
        for (TrackSegment s : g.segments()) {
            if (s.look().hanging()) inv.add(s.id());
        }
        // A change in which segments hang forces a full rebuild even when the revision is
        // unchanged.
        if (builtRevision != TrackAccess.clientRevision || !inv.equals(invertedSegments)) {
            builtRevision = TrackAccess.clientRevision;
            invertedSegments = inv;
            obstacles = new TrackClearance(g);
            PLANS.clear();
            INCOMPLETE.clear();
            DIRTY.clear();
            // Segments without a mesh first, then every visible segment.
            for (TrackSegment s : g.segments()) {
                if (!g.hidden(s.id()) && !SOLID.containsKey(s.id())) DIRTY.add(s.id());
            }
            for (TrackSegment s : g.segments()) {
                if (!g.hidden(s.id())) DIRTY.add(s.id());
            }
            // Forget meshes of segments no longer in the graph or now hidden.
            SOLID.keySet().retainAll(DIRTY);
            // All intervals restart here, so periodic work waits a full interval after a full
            // rebuild.
            replannedAt = time;
            retriedAt = time;
            relitAt = time;
        } else if (DIRTY.isEmpty()) {
            // Retries and relights are queued only when nothing is dirty, and a due retry takes
            // precedence over a relight in the same update.
            if (!INCOMPLETE.isEmpty() && time - retriedAt >= RETRY_TICKS) {
                // Ground may have loaded since: replan just those segments.
                retriedAt = time;
                // Dropping the cached plan makes buildSegment plan again; segments whose ground is
                // still unresolved land back in INCOMPLETE.
                for (int id : INCOMPLETE) PLANS.remove(id);
                DIRTY.addAll(INCOMPLETE);
                INCOMPLETE.clear();
            } else if (time - relitAt >= REBUILD_INTERVAL_TICKS) { // periodic relight, rarer full replan
                relitAt = time;
                // Replanning is checked only when a relight fires, so it happens on the first
                // relight at least REPLAN_TICKS after the last replan.
                if (time - replannedAt >= REPLAN_TICKS) {
                    replannedAt = time;
                    PLANS.clear();
                }
                // A relight rebuilds every existing mesh with fresh light; support plans are
                // reused unless cleared just above.
                DIRTY.addAll(SOLID.keySet());
            }
        }
        long start = System.nanoTime();
        long deadline = start + FRAME_BUDGET_NANOS;
        try {
            rebuildDirty(level, g, inv, deadline);
        } finally {
            // Measured in finally, so a failing rebuild still counts toward the profiling figures.
            long took = System.nanoTime() - start;
            slowestUpdateNanos = Math.max(slowestUpdateNanos, took);
            if (took > 12_000_000L) slowUpdates++;
        }
    }

    /** Rebuilds dirty segments until the deadline. While more than 20 meshes exist, segments
     *  without a mesh yet are built regardless of the deadline. */
    private static void rebuildDirty(
            ClientLevel level, TrackGraph g, Set<Integer> inv, long deadline) {
        Iterator<Integer> it = DIRTY.iterator();
        while (it.hasNext()) {
            int id = it.next();
            // Removed before building, so a break leaves the rest queued for the next update, and
            // a build that throws drops its segment until it is queued again.
            it.remove();
            TrackSegment seg = g.segment(id);
            if (seg == null || g.hidden(id)) {
                SOLID.remove(id);
                continue;
            }
            // Decided before the put below: once more than 20 meshes exist, a segment that had no
            // mesh yet is built even past the deadline, so new track shows up in the same update.
            boolean missing = !SOLID.containsKey(id) && SOLID.size() > 20;
            Mesh solid = new Mesh();
            buildSegment(level, g, seg, solid, inv.contains(id), obstacles);
            SOLID.put(id, solid);
            // The deadline is checked only after a build, so every update builds at least one
            // dirty segment, however slow.
            if (!missing && System.nanoTime() > deadline) break;
        }
    }

    /** True once every segment of the current revision is built and no support plan is waiting
     *  for a retry. */
    public static boolean isComplete() {
        return builtRevision == TrackAccess.clientRevision && DIRTY.isEmpty() && INCOMPLETE.isEmpty();
    }

    public static void invalidate() {
        // -1 makes the next update take the full-rebuild branch unless the client revision is -1.
        builtRevision = -1;
        SOLID.clear();
        PLANS.clear();
        DIRTY.clear();
        INCOMPLETE.clear();
    }

    /** Packed block and sky light at the given position. */
    public static int light(ClientLevel level, Vec p) {
        // containing floors each coordinate to the enclosing block.
        BlockPos pos = BlockPos.containing(p.x(), p.y(), p.z());
        return LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }

    private static void buildSegment(
            ClientLevel level,
            TrackGraph g,
            TrackSegment seg,
            Mesh m,
            boolean hanging,
            TrackClearance obstacles) {
        SegmentCurve c = g.curve(seg.id());
        // At least one interval, even for zero length. Length 3.2 gives ceil(6.4) = 7 intervals of
        // about 0.457.
        int n = Math.max(1, (int) Math.ceil(c.length() / STEP));
        double step = c.length() / n;
        Frame[] f = new Frame[n + 1];
        int[] light = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            f[i] = c.frameAt(i * step);
            light[i] = light(level, f[i].pos());
        }
        TrackLook look = seg.look();
        // Distance gate: far segments only get the far mesh.
        Entity camEntity = Minecraft.getInstance().getCameraEntity();
        Vec midPos = c.frameAt(c.length() / 2).pos();
        // Near if there is no camera entity or the camera is within 104 plus half the length of
        // the segment's middle; a 40-block segment stays near up to 124 blocks away. The choice
        // holds until the segment is rebuilt.
        boolean near = camEntity == null
                || Math.sqrt(camEntity.distanceToSqr(midPos.x(), midPos.y(), midPos.z()))
                        < 104.0 + c.length() / 2;
        SegmentGroup group = g.groupOf(seg.id());
        if (near) {
            // Flumes bypass rails, so the hanging flip never applies to them.
            if (look.flume()) flumeTrack(f, light, step, look, m, seg);
            else rails(f, light, step, look, m);
            if (look.led() >= 0) led(f, step, look, m);
            markers(seg.type(), f, light, step, m);
            if (group != null) {
                movablePlatform(f, light, m, group.kind());
                platformBase(level, g, group, m);
            }
            if ("seesaw".equals(seg.element())) {
                seesawPlank(f, light, m);
                seesawStand(level, c, m);
            }
            spinMarker(seg, f, light, m);
            switchMarkers(g, seg, f, light, m);
        }
        m.farOnly = !near;
        // Support plans are cached per segment; a plan that touched unresolved ground is kept
        // but marked for a retry.
        SupportPlanner.Plan plan = PLANS.get(seg.id());
        if (plan == null) {
            // Cleared right before planning so only the ground lookups of this plan decide the
            // retry; lookups from platform bases and seesaw stands earlier in this build do not
            // count.
            incomplete = false;
            plan = SupportPlanner.plan(
                    g,
                    seg,
                    from -> groundBelow(level, from, 96),
                    obstacles);
            PLANS.put(seg.id(), plan);
            // The plan is cached either way; only a retry or a replan replaces it.
            if (incomplete) INCOMPLETE.add(seg.id());
        }
        // Quads from this index on are supports; everything before is track and decoration.
        m.firstSupport = m.quads.size();
        // Supports go into the near mesh only for near segments; the far mesh below always gets
        // its own simplified supports.
        if (near) {
            drawSupports(level, m, plan, look, false);
        }
        // Far mesh: the same track sampled at the coarser FAR_STEP, with simplified supports.
        Mesh far = new Mesh();
        // Length 3.2 gives ceil(1.6) = 2 intervals of 1.6. The far mesh is always built and leaves
        // out markers, spin markers and switch lamps.
        int n2 = Math.max(1, (int) Math.ceil(c.length() / FAR_STEP));
        double step2 = c.length() / n2;
        Frame[] f2 = new Frame[n2 + 1];
        int[] light2 = new int[n2 + 1];
        for (int i = 0; i <= n2; i++) {
            f2[i] = c.frameAt(i * step2);
            light2[i] = light(level, f2[i].pos());
        }
        if (look.flume()) flumeTrack(f2, light2, step2, look, far, seg);
        else rails(f2, light2, step2, look, far);
        if (look.led() >= 0) led(f2, step2, look, far);
        if (group != null) {
            movablePlatform(f2, light2, far, group.kind());
            platformBase(level, g, group, far);
        }
        if ("seesaw".equals(seg.element())) {
            seesawPlank(f2, light2, far);
            seesawStand(level, c, far);
        }
        far.firstSupport = far.quads.size();
        drawSupports(level, far, plan, look, true);
        m.far = far;
    }

    /** Draws a support plan's struts and panels. The far version skips thin struts and
     *  footings. */
    private static void drawSupports(
            ClientLevel level,
            Mesh m,
            SupportPlanner.Plan plan,
            TrackLook look,
            boolean far) {
        TextureAtlasSprite steel = Sprites.supports(look);
        for (SupportPlanner.Strut st : plan.struts()) {
            // The far mesh skips struts thinner than 0.075 and all footings.
            if (far
                    && (st.radius() < 0.075
                            || st.material() == SupportPlanner.Material.FOOTING)) continue;
            // Light comes from half a block above the strut's middle.
            int lt = light(level, st.a().lerp(st.b(), 0.5).add(Vec.UP.mul(0.5)));
            switch (st.material()) {
                case FOOTING -> m.box(
                        st.a().add(Vec.UP.mul(0.15)),
                        new Vec(1, 0, 0),
                        Vec.UP,
                        new Vec(0, 0, 1),
                        st.radius(),
                        0.15,
                        st.radius(),
                        Sprites.footing(),
                        0xFFFFFFFF,
                        lt);
                case STEEL -> {
                    if (st.vertical()) {
                        // Vertical steel becomes a box centered halfway up the strut; box-track
                        // looks widen it by 1.7.
                        double h = st.b().y() - st.a().y();
                        double r = look.box() ? st.radius() * 1.7 : st.radius();
                        m.box(
                                st.a().add(Vec.UP.mul(h / 2)),
                                new Vec(1, 0, 0),
                                Vec.UP,
                                new Vec(0, 0, 1),
                                r,
                                h / 2,
                                r,
                                steel,
                                supportTint(look),
                                light(
                                        level,
                                        st.a().add(Vec.UP.mul(1)))); // light sampled one block above the foot
                    } else {
                        m.beam(st.a(), st.b(), st.radius(), steel, supportTint(look), lt);
                    }
                }
                case WOOD, PLANKS -> m.beam(st.a(), st.b(), st.radius(), steel, 0xFFFFFFFF, lt);
            }
        }
        TextureAtlasSprite planks = Sprites
                .planks(
                        look.spine());
        for (SupportPlanner.Panel pn : plan.panels()) {
            m.box(
                    pn.center(),
                    pn.ax(),
                    pn.ay(),
                    pn.az(),
                    pn.hx(),
                    pn.hy(),
                    pn.hz(),
                    planks,
                    pn.tint(),
                    light(level, pn.center().add(Vec.UP.mul(1))));
        }
    }

    // ===== Track elements =====

    private static void rails(Frame[] f, int[] light, double step, TrackLook look, Mesh m) {
        // Wooden hanging tracks are not flipped. A new array keeps the caller's frames upright for
        // the LED, markers and other decorations built from them afterwards.
        if (look.hanging() && !look.wooden()) {
            // Hanging tracks: flip the frames' up vector so the track builders draw upside down.
            Frame[] flipped = new Frame[f.length];
            for (int i = 0; i < f.length; i++)
                flipped[i] = new Frame(f[i].pos(), f[i].tangent(), f[i].up().mul(-1));
            f = flipped;
        }
        if (look.wooden()) {
            woodTrack(f, light, step, look, m);
        } else if (look.box()) {
            boxTrack(f, light, step, look, m);
        } else if (look.mono()) {
            monoTrack(f, light, step, look, m);
        } else if (look.quad()) {
            quadTrack(f, light, step, look, m);
        } else {
            steelTrack(f, light, step, look, m);
        }
    }

    /** Box track: two rails on a large box spine, with cross-ties. */
    private static void boxTrack(Frame[] f, int[] light, double step, TrackLook look, Mesh m) {
        TextureAtlasSprite rail = Sprites.rails(look);
        TextureAtlasSprite spine = Sprites.spine(look);
        for (int i = 0; i + 1 < f.length; i++) {
            // Texture V restarts every block along the track; at step 0.5, interval 3 runs from
            // 0.5 to 1.0. When the step does not divide 1, v1 is capped at 1.
            float v0 = (float) ((i * step) % 1.0);
            float v1 = Math.min(1f, v0 + (float) step);
            m.tube(f[i], f[i + 1], 0.42, 0, 0.07, 0.07, rail, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
            m.tube(f[i], f[i + 1], -0.42, 0, 0.07, 0.07, rail, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
            m.tube(f[i], f[i + 1], 0, -0.38, 0.27, 0.2, spine, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
        }
        // Cross-ties roughly once per block.
        int every = Math.max(1, (int) Math.round(1.0 / step));
        for (int i = 0; i < f.length; i += every) {
            Frame a = f[i];
            m.box(a.pos().add(a.up().mul(-0.13)), a.right(), a.up(), a.tangent(), 0.48, 0.05, 0.10, spine, 0xFFD0D0D0, light[i]);
        }
    }

    /** Monorail: a single beam with a running surface on top and guide strips on its sides. */
    private static void monoTrack(Frame[] f, int[] light, double step, TrackLook look, Mesh m) {
        TextureAtlasSprite rail = Sprites.rails(look);
        TextureAtlasSprite spine = Sprites.spine(look);
        for (int i = 0; i + 1 < f.length; i++) {
            float v0 = (float) ((i * step) % 1.0);
            float v1 = Math.min(1f, v0 + (float) step);
            // beam below the rail line
            m.tube(f[i], f[i + 1], 0, -0.20, 0.17, 0.24, spine, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
            // running surface on top, guide strips on both sides
            m.tube(f[i], f[i + 1], 0, 0.06, 0.22, 0.03, rail, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
            m.tube(f[i], f[i + 1], 0.19, -0.20, 0.03, 0.06, rail, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
            m.tube(f[i], f[i + 1], -0.19, -0.20, 0.03, 0.06, rail, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
        }
    }

    /** Quad track: two rails plus two lower spine tubes, joined by a lattice of thin beams. */
    private static void quadTrack(Frame[] f, int[] light, double step, TrackLook look, Mesh m) {
        TextureAtlasSprite rail = Sprites.rails(look);
        TextureAtlasSprite spine = Sprites.spine(look);
        for (int i = 0; i + 1 < f.length; i++) {
            float v0 = (float) ((i * step) % 1.0);
            float v1 = Math.min(1f, v0 + (float) step);
            m.tube(f[i], f[i + 1], 0.42, 0, 0.07, 0.07, rail, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
            m.tube(f[i], f[i + 1], -0.42, 0, 0.07, 0.07, rail, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
            m.tube(f[i], f[i + 1], 0.24, -0.46, 0.09, 0.09, spine, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
            m.tube(f[i], f[i + 1], -0.24, -0.46, 0.09, 0.09, spine, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
        }
        // Lattice roughly once per block: rails to lower tubes, across, and an alternating
        // diagonal to the next station.
        final double e = 0.035;
        int every = Math.max(1, (int) Math.round(1.0 / step));
        for (int i = 0; i < f.length; i += every) {
            Frame a = f[i];
            Vec rr = a.pos().add(a.right().mul(0.42)), rl = a.pos().add(a.right().mul(-0.42));
            Vec sr = a.pos().add(a.right().mul(0.24)).add(a.up().mul(-0.46));
            Vec sl = a.pos().add(a.right().mul(-0.24)).add(a.up().mul(-0.46));
            m.beam(rr, sr, e, spine, 0xFFD0D0D0, light[i]);
            m.beam(rl, sl, e, spine, 0xFFD0D0D0, light[i]);
            m.beam(sr, sl, e, spine, 0xFFD0D0D0, light[i]);
            // diagonal to the next station's rail, alternating sides
            if (i + every < f.length) {
                Frame b = f[i + every];
                Vec nl = b.pos().add(b.right().mul(-0.42)), nr = b.pos().add(b.right().mul(0.42));
                // The diagonal goes to the next station's left rail on even lattice stations and
                // to the right rail on odd ones.
                m.beam(sr, (i / every) % 2 == 0 ? nl : nr, 0.03, spine, 0xFFD0D0D0, light[i]);
            }
        }
    }

    /** Steel track: two rails over a center spine tube, with ties and a post to the spine. */
    private static void steelTrack(Frame[] f, int[] light, double step, TrackLook look, Mesh m) {
        TextureAtlasSprite rail = Sprites.rails(look);
        TextureAtlasSprite spine = Sprites.spine(look);
        int railTint = 0xFFFFFFFF;
        for (int i = 0; i + 1 < f.length; i++) {
            float v0 = (float) ((i * step) % 1.0);
            float v1 = Math.min(1f, v0 + (float) step);
            m.tube(f[i], f[i + 1], 0.42, 0, 0.07, 0.07, rail, railTint, light[i], light[i + 1], v0, v1);
            m.tube(f[i], f[i + 1], -0.42, 0, 0.07, 0.07, rail, railTint, light[i], light[i + 1], v0, v1);
            m.tube(f[i], f[i + 1], 0, -0.34, 0.15, 0.15, spine, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
        }
        int every = Math.max(1, (int) Math.round(1.0 / step));
        for (int i = 0; i < f.length; i += every) {
            Frame a = f[i];
            m.box(a.pos().add(a.up().mul(-0.10)), a.right(), a.up(), a.tangent(), 0.46, 0.05, 0.07, Sprites.rail(), 0xFFB8B8B8, light[i]);
            m.box(a.pos().add(a.up().mul(-0.20)), a.right(), a.up(), a.tangent(), 0.06, 0.10, 0.06, Sprites.rail(), 0xFFB8B8B8, light[i]);
        }
    }

    /** Half-width of the flume channel. */
    private static final double FLUME_HALF = 0.98;
    /** Half-width of a splash pool at its widest. */
    private static final double POOL_HALF = 1.35;
    /** Length over which a splash pool widens from the channel. */
    private static final double POOL_RAMP = 3.0;

    /** Flume channel: a wooden floor and side walls with flowing water inside. Splash segments
     *  widen into a pool; chain lifts get two belts and a shallow water film that deepens
     *  toward lift ends that don't continue into another lift. */
    private static void flumeTrack(Frame[] f, int[] light, double step, TrackLook look, Mesh m, TrackSegment seg) {
        // floorMod keeps the plank index in 0..4 for negative spine values.
        TextureAtlasSprite wood = Sprites.ofBlock(look.railBlock()) != null
                ? Sprites.ofBlock(look.railBlock())
                : Sprites.planks(Math.floorMod(look.spine(), 5));
        Sprites.get("water_still");
        TextureAtlasSprite flow = Sprites.get("water_flow");
        boolean pool = "splash".equals(seg.element());
        // Equals the curve length, since step is length divided by the interval count.
        double length = (f.length - 1) * step;
        final double wall = 0.07;
        boolean lift = seg.type()
                == SegmentType.CHAIN_LIFT;
        // The lift water ramps up at ends whose neighbour is not a chain lift itself.
        var graph = TrackAccess.CLIENT_GRAPH;
        // The neighbours at both ends decide whether the water ramps up there; a missing neighbour
        // counts as not a lift.
        TrackSegment before = lift ? graph.incoming(seg.from()) : null;
        TrackSegment after = lift ? graph.outgoing(seg.to()) : null;
        boolean rampIn = lift && (before == null || before.type()
                != SegmentType.CHAIN_LIFT);
        boolean rampOut = lift && (after == null || after.type()
                != SegmentType.CHAIN_LIFT);
        for (int i = 0; i + 1 < f.length; i++) {
            float v0 = (float) ((i * step) % 1.0);
            float v1 = Math.min(1f, v0 + (float) step);
            double ha = flumeHalf(pool, i * step, length);
            double hb = flumeHalf(pool, (i + 1) * step, length);
            // walls grow with the channel width
            double height = 0.55 + (Math.max(ha, hb) - FLUME_HALF) * 0.4;
            Frame la = shifted(f[i], -ha);
            Frame lb = shifted(f[i + 1], -hb);
            Frame ra = shifted(f[i], ha);
            Frame rb = shifted(f[i + 1], hb);
            Frame ma = shifted(f[i], -ha / 2);
            Frame mb = shifted(f[i + 1], -hb / 2);
            Frame na = shifted(f[i], ha / 2);
            Frame nb = shifted(f[i + 1], hb / 2);
            // floor, in two halves
            m.tube(ma, mb, 0, -0.15, ha / 2 + wall / 2, hb / 2 + wall / 2, 0.06, wood, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
            m.tube(na, nb, 0, -0.15, ha / 2 + wall / 2, hb / 2 + wall / 2, 0.06, wood, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
            // side walls
            m.tube(ra, rb, 0, -0.15 + height / 2, wall, height / 2, wood, 0xFFE8E0D0, light[i], light[i + 1], v0, v1);
            m.tube(la, lb, 0, -0.15 + height / 2, wall, height / 2, wood, 0xFFE8E0D0, light[i], light[i + 1], v0, v1);
            if (seg.type() == SegmentType.CHAIN_LIFT) {
                var rubber = Sprites.get("black_concrete");
                // two belts, one on each side of the center line
                for (double sgn : new double[]{-1, 1}) {
                    m.tube(shifted(f[i], sgn * BELT_CENTER), shifted(f[i + 1], sgn * BELT_CENTER), 0, 0.10, BELT_HALF, 0.035, rubber, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
                }
                // water film: its height and width follow liftWater, flowing backwards
                double ya = liftWater(i * step, length, rampIn, rampOut);
                double yb = liftWater((i + 1) * step, length, rampIn, rampOut);
                double full = BELT_CENTER - BELT_HALF - 0.01, thin = 0.045;
                // Maps film height 0.03..0.12 onto width 0.045..0.18; height 0.075 gives 0.1125.
                double wa = thin + (full - thin) * (ya - 0.03) / 0.09;
                double wb = thin + (full - thin) * (yb - 0.03) / 0.09;
                // V is mirrored so the flow texture runs against the track direction.
                m.tube(raised(f[i], ya), raised(f[i + 1], yb), 0, 0, wa, wb, 0.005, flow, 0xFF3F76E4, light[i], light[i + 1], 1 - v0, 1 - v1);
                for (int end = 0; end < 2; end++) {
                    // Fires once per end: on the first interval for a ramped start and on the last
                    // interval (i = f.length - 2) for a ramped end.
                    if (end == 0 ? rampIn && i == 0 : rampOut && i + 2 == f.length) {
                        // end caps on the belts where the lift starts or stops
                        Frame e = f[end == 0 ? 0 : f.length - 1];
                        for (double sgn : new double[]{-1, 1}) {
                            m.box(e.pos().add(e.right().mul(sgn * BELT_CENTER)).add(e.up().mul(0.10)),
                                    e.right(), e.up(), e.tangent(),
                                    BELT_HALF, 0.035, 0.012, rubber, 0xFFFFFFFF, light[end == 0 ? 0 : f.length - 1]);
                        }
                    }
                }
            } else {
                // water surface, in two halves
                m.tube(ma, mb, 0, 0.12, ha / 2, hb / 2, 0.005, flow, 0xFF3F76E4, light[i], light[i + 1], v0, v1);
                m.tube(na, nb, 0, 0.12, ha / 2, hb / 2, 0.005, flow, 0xFF3F76E4, light[i], light[i + 1], v0, v1);
            }
        }
    }

    /** Height of the lift water film at station {@code s}: 0.03 along the lift, easing up to
     *  0.12 over the last 1.5 blocks toward a ramped end. */
    private static double liftWater(double s, double length, boolean rampIn, boolean rampOut) {
        final double ramp = 1.5;
        // The larger of the two ramps wins; at s = 0.75 from a ramped start t = 0.5, giving 0.075.
        // On lifts shorter than 3 both ramps overlap.
        double t = Math.max(rampIn ? 1 - s / ramp : 0, rampOut ? 1 - (length - s) / ramp : 0);
        t = Math.max(0, Math.min(1, t));
        // Smoothstep, so the film eases in and out of its 0.03 and 0.12 levels.
        return 0.03 + 0.09 * t * t * (3 - 2 * t);
    }

    /** The frame moved along its up vector. */
    private static Frame raised(Frame f, double up) {
        return new Frame(f.pos().add(f.up().mul(up)), f.tangent(), f.up());
    }

    /** Channel half-width: constant, except on splash pools, which widen smoothly over
     *  {@link #POOL_RAMP} from both ends. */
    private static double flumeHalf(boolean pool, double s, double length) {
        if (!pool) return FLUME_HALF;
        // In a long pool s = 1.5 gives t = 0.5 and half-width 1.165. A pool shorter than 2 ×
        // POOL_RAMP never reaches POOL_HALF: at the middle of a 4-block pool the half-width is
        // about 1.254.
        double t = Math.min(1, Math.min(s, length - s) / POOL_RAMP);
        t = t * t * (3 - 2 * t);
        return FLUME_HALF + (POOL_HALF - FLUME_HALF) * t;
    }

    /** The frame moved sideways; up and tangent unchanged. */
    private static Frame shifted(Frame f, double right) {
        return new Frame(f.pos().add(f.right().mul(right)), f.tangent(), f.up());
    }

    // ===== Decoration =====

    /** Full-bright LED strips along both sides of the track in the chosen dye color. */
    private static void led(Frame[] f, double step, TrackLook look, Mesh m) {
        TextureAtlasSprite glow = Sprites.get("white_concrete");
        // floorMod wraps any index into the 16 table entries.
        int rgb = DYE_LIGHT[Math.floorMod(look.led(), 16)];
        // Packed full light, so the strips ignore world light.
        int bright = LightCoordsUtil.pack(15, 15);
        double side = look.wooden() ? 0.52 : look.mono() ? 0.25 : 0.5;
        for (int i = 0; i + 1 < f.length; i++) {
            for (double sgn : new double[]{-1, 1}) {
                m.tube(f[i], f[i + 1], side * sgn, -0.02, 0.035, 0.035, glow, rgb, bright, bright, 0, 1);
            }
        }
    }

    // Light tints for the 16 dye colors, applied to the white_concrete sprite.
    private static final int[] DYE_LIGHT = {
        0xFFFFFFFF, 0xFFFFA040, 0xFFFF60F0, 0xFF60D8FF, 0xFFFFF060, 0xFFA0FF40, 0xFFFFA0C8,
        0xFF8090A0, 0xFFD0D0D0, 0xFF40F0F0, 0xFFC060FF, 0xFF6080FF, 0xFFC08050, 0xFF70C030,
        0xFFFF4040, 0xFF404050,
    };

    private static void woodTrack(Frame[] f, int[] light, double step, TrackLook look, Mesh m) {
        TextureAtlasSprite planks = Sprites.planks(look.spine());
        TextureAtlasSprite rail = Sprites.rails(look);
        for (int i = 0; i + 1 < f.length; i++) {
            float v0 = (float) ((i * step) % 1.0);
            float v1 = Math.min(1f, v0 + (float) step);
            // flat rails on top, plank stringers underneath
            m.tube(f[i], f[i + 1], 0.42, 0.02, 0.08, 0.035, rail, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
            m.tube(f[i], f[i + 1], -0.42, 0.02, 0.08, 0.035, rail, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
            m.tube(f[i], f[i + 1], 0.42, -0.20, 0.12, 0.12, planks, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
            m.tube(f[i], f[i + 1], -0.42, -0.20, 0.12, 0.12, planks, 0xFFFFFFFF, light[i], light[i + 1], v0, v1);
        }
        // cross-ties at every station
        for (int i = 0; i < f.length; i++) {
            Frame a = f[i];
            m.box(a.pos().add(a.up().mul(-0.06)), a.right(), a.up(), a.tangent(), 0.62, 0.05, 0.09, planks, 0xFFE8E0D0, light[i]);
        }
    }

    /** Type-specific markers: STATION side tubes, LSM fins, BRAKE pads, REVERSER bars. */
    private static void markers(SegmentType type, Frame[] f, int[] light, double step, Mesh m) {
        switch (type) {
            case STATION -> {
                for (int i = 0; i + 1 < f.length; i++) {
                    for (double side : new double[]{-0.62, 0.62}) {
                        m.tube(f[i], f[i + 1], side, -0.08, 0.06, 0.06, Sprites.marker(type),
                                0xFFFFFFFF, light[i], light[i + 1], 0, 1);
                    }
                }
            }
            case LSM_LAUNCH -> {
                for (int i = 0; i < f.length; i++) {
                    Frame a = f[i];
                    m.box(a.pos().add(a.up().mul(-0.14)), a.right(), a.up(), a.tangent(), 0.03, 0.11, 0.2, Sprites.marker(type), 0xFFFFFFFF, light[i]);
                }
            }
            case BRAKE -> {
                for (int i = 0; i < f.length; i++) {
                    Frame a = f[i];
                    for (double side : new double[]{-0.14, 0.14}) {
                        m.box(a.pos().add(a.up().mul(-0.12)).add(a.right().mul(side)), a.right(),
                                a.up(), a.tangent(), 0.025, 0.10, 0.22, Sprites.marker(type), 0xFFFFFFFF, light[i]);
                    }
                }
            }
            case REVERSER -> {
                // Every second station, one bar per block at step 0.5.
                for (int i = 0; i < f.length; i += 2) {
                    Frame a = f[i];
                    m.box(a.pos().add(a.up().mul(-0.12)), a.right(), a.up(), a.tangent(), 0.30, 0.04, 0.08, Sprites.marker(type), 0xFFFFFFFF, light[i]);
                }
            }
            default -> {
            }
        }
    }

    // ===== Group motion meshes =====

    /** The group's active segment sampled through the platform transform, with its platform
     *  and base. */
    public static Mesh moving(
            ClientLevel level,
            TrackGraph g,
            SegmentGroup gr,
            PlatformMove mv,
            double progress) {
        // An active id with no segment yields an empty mesh rather than failing.
        Mesh m = new Mesh();
        TrackSegment seg = g.segment(gr.active());
        if (seg == null) return m;
        SegmentCurve c = g.curve(seg.id());
        int n = Math.max(1, (int) Math.ceil(c.length() / STEP));
        double step = c.length() / n;
        Frame[] f = new Frame[n + 1];
        int[] light = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            // Each sample is moved by the platform transform, so track, markers and platform
            // follow the motion; no supports, LED or far mesh are built here.
            f[i] = mv.apply(c.frameAt(i * step), progress);
            light[i] = light(level, f[i].pos());
        }
        if (seg.look().flume()) flumeTrack(f, light, step, seg.look(), m, seg);
        else rails(f, light, step, seg.look(), m);
        markers(seg.type(), f, light, step, m);
        movablePlatform(f, light, m, gr.kind());
        platformBase(level, g, gr, m);
        return m;
    }

    /** Seesaw: the segment sampled at the given tilt angle, with its plank and stand. */
    public static Mesh tilted(ClientLevel level, TrackGraph g, TrackSegment seg, double angle) {
        Mesh m = new Mesh();
        SegmentCurve c = g.curve(seg.id());
        int n = Math.max(1, (int) Math.ceil(c.length() / STEP));
        double step = c.length() / n;
        Frame[] f = new Frame[n + 1];
        int[] light = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            // Unlike the static mesh, flumes are drawn as plain rails here and the LED is
            // included.
            f[i] = MovingElements.seesaw(c, c.frameAt(i * step), angle);
            light[i] = light(level, f[i].pos());
        }
        rails(f, light, step, seg.look(), m);
        if (seg.look().led() >= 0) led(f, step, seg.look(), m);
        markers(seg.type(), f, light, step, m);
        seesawPlank(f, light, m);
        seesawStand(level, c, m);
        return m;
    }

    /** Seesaw plank: a gray board under the track with yellow end bands and striped edges. */
    private static void seesawPlank(Frame[] f, int[] light, Mesh m) {
        Frame a = f[0], b = f[f.length - 1];
        // With only two stations the middle frame is the end frame.
        Frame mid = f[f.length / 2];
        // The plank spans the straight distance between the end stations, not the curve length.
        double half = a.pos().sub(b.pos()).length() / 2.0;
        int lt = light[f.length / 2];
        // centered between the end stations, below the rail line
        Vec center = a.pos().lerp(b.pos(), 0.5).add(mid.up().mul(-0.62));
        m.box(
                center,
                mid.right(),
                mid.up(),
                mid.tangent(),
                0.70,
                0.10,
                half,
                Sprites.get("gray_concrete"),
                0xFFFFFFFF,
                lt);
        // end bands
        for (double end : new double[]{-1, 1}) {
            m.box(
                    center.add(mid.tangent().mul(end * (half - 0.25))).add(mid.up().mul(-0.14)),
                    mid.right(),
                    mid.up(),
                    mid.tangent(),
                    0.75,
                    0.05,
                    0.25,
                    Sprites.get("yellow_concrete"),
                    0xFFFFFFFF,
                    lt);
        }
        // yellow/black hazard stripes along both edges
        final double stripe = 0.5;
        // At least two stripes. Half-length 3 gives 12 stripes of 0.5; half-length 0.6 gives 2
        // stripes of 0.6.
        int stripes = Math.max(2, (int) Math.round(half * 2 / stripe));
        double piece = half * 2 / stripes;
        for (int k = 0; k < stripes; k++) {
            // Stripe k is centered (k + 0.5) pieces from the plank's start; colors alternate with
            // k.
            Vec along = center.add(mid.tangent().mul(-half + (k + 0.5) * piece));
            for (double side : new double[]{-0.72, 0.72}) {
                m.box(
                        along.add(mid.right().mul(side)),
                        mid.right(),
                        mid.up(),
                        mid.tangent(),
                        0.06,
                        0.115,
                        piece / 2,
                        Sprites.get(k % 2 == 0 ? "yellow_concrete" : "black_concrete"),
                        0xFFFFFFFF,
                        lt);
            }
        }
    }

    /** Seesaw stand: an axle under the segment's middle on two bearing blocks, each with a
     *  column down to the ground. */
    private static void seesawStand(ClientLevel level, SegmentCurve c, Mesh m) {
        Frame mid = c.frameAt(c.length() / 2);
        var steel = Sprites.get("gray_concrete");
        var stone = Sprites.footing();
        // Offset along world up, not the frame's up, so the stand stays level whatever the
        // segment's roll.
        Vec axle = mid.pos().add(Vec.UP.mul(-0.80));
        int lt = light(level, axle);
        m.beam(axle.add(mid.right().mul(-1.1)), axle.add(mid.right().mul(1.1)), 0.11, Sprites.rail(), 0xFF9A9A9A, lt);
        for (double side : new double[]{-1, 1}) {
            Vec top = axle.add(mid.right().mul(side));
            m.box(top, mid.right(), Vec.UP, mid.right().cross(Vec.UP).normalize(), 0.14, 0.22, 0.30, Sprites.get("yellow_concrete"), 0xFFFFFFFF, lt);
            // The column starts at the bearing block's bottom face, 0.22 below its center.
            baseColumn(level, m, top.add(Vec.UP.mul(-0.22)), 0.16, steel, stone);
        }
    }

    /** Fixed structure under a moving group: cradles for transfers, a center column for
     *  turntables, a tower for elevators, pivots for tilts and columns for drops. */
    private static void platformBase(ClientLevel level, TrackGraph g, SegmentGroup gr, Mesh m) {
        var steel = Sprites.get("gray_concrete");
        var stone = Sprites.footing();
        if (gr.kind()
                        == SegmentGroup.Kind
                                .TRANSFER
                && gr.segments().size() >= 2) {
            // Beams sit at 6 %, 50 % and 94 % of each segment's length, 0.92 below the track.
            SegmentCurve a = g.curve(gr.segments().get(0)), b = g.curve(gr.segments().get(1));
            for (double t : new double[]{0.06, 0.5, 0.94}) {
                Vec p = a.frameAt(a.length() * t).pos().add(Vec.UP.mul(-0.92)),
                        q = b.frameAt(b.length() * t).pos().add(Vec.UP.mul(-0.92));
                Vec side = q.sub(p).normalize();
                // Each beam reaches 1.30 past both segments along the line between them.
                Vec p0 = p.sub(side.mul(1.30)), q0 = q.add(side.mul(1.30));
                int lt = light(level, p.lerp(q, 0.5).add(Vec.UP.mul(1.5)));
                // cross beam spanning both segments, with a rail on top
                m.beam(p0, q0, 0.13, steel, 0xFFFFFFFF, lt);
                m.beam(p0.add(Vec.UP.mul(0.16)), q0.add(Vec.UP.mul(0.16)), 0.04, Sprites.rail(), 0xFFB8B8B8, lt);
                // columns under both ends and the center
                for (Vec top : new Vec[] {p0, p.lerp(q, 0.5), q0}) baseColumn(level, m, top.add(Vec.UP.mul(-0.13)), 0.16, steel, stone);
            }
            return;
        }
        if (gr.kind()
                        == SegmentGroup.Kind
                                .TURNTABLE
                && !gr.segments().isEmpty()) {
            // one wide column under the first segment's middle
            SegmentCurve a = g.curve(gr.segments().get(0));
            // Only the first segment places the column; it is lit and sized from that segment's
            // middle.
            baseColumn(level, m, a.frameAt(a.length() / 2).pos().add(Vec.UP.mul(-0.66)), 0.50, steel, stone);
            return;
        }
        if (gr.segments().size() >= 2) {
            SegmentCurve a = g.curve(gr.segments().get(0)), b = g.curve(gr.segments().get(1));
            Frame fa = a.frameAt(a.length() / 2), fb = b.frameAt(b.length() / 2);
            // Horizontal tangent and side vector of the first segment's middle; the layouts below
            // use them as their local axes.
            Vec t = new Vec(fa.tangent().x(), 0, fa.tangent().z()).normalize();
            Vec r = t.cross(Vec.UP).normalize();
            double half = a.length() / 2;
            switch (gr.kind()) {
                case ELEVATOR -> {
                    Vec base = new Vec(fa.pos().x(), 0, fa.pos().z());
                    // The frame runs from 0.90 below the first segment's middle to 2.6 above the
                    // second's.
                    double low = fa.pos().y() - 0.90, high = fb.pos().y() + 2.6;
                    // four corner uprights around the first segment
                    Vec[] corner = new Vec[4];
                    int k = 0;
                    // Corner order: 0 = (-r, back), 1 = (-r, front), 2 = (+r, back), 3 = (+r,
                    // front).
                    for (double dr : new double[]{-1.45, 1.45})
                        for (double dt : new double[]{-half - 0.5, half + 0.5})
                            corner[k++] = base.add(r.mul(dr)).add(t.mul(dt));
                    int lt = light(level, fa.pos().add(Vec.UP.mul(2.0)));
                    for (Vec q : corner) {
                        Vec top = new Vec(q.x(), high, q.z());
                        double ground = groundBelow(level, new Vec(q.x(), low + 1, q.z()), 96);
                        // Unknown ground ends the upright at the frame's lower limit instead of
                        // skipping it.
                        if (Double.isNaN(ground)) ground = low;
                        m.box(new Vec(q.x(), (ground + high) / 2, q.z()), new Vec(1, 0, 0), Vec.UP, new Vec(0, 0, 1), 0.16, (high - ground) / 2, 0.16, steel, 0xFFFFFFFF, lt);
                        // footing pad
                        m.box(new Vec(q.x(), ground + 0.12, q.z()), new Vec(1, 0, 0), Vec.UP, new Vec(0, 0, 1), 0.36, 0.12, 0.36, stone, 0xFFFFFFFF, lt);
                        // cap on top
                        m.box(top, new Vec(1, 0, 0), Vec.UP, new Vec(0, 0, 1), 0.22, 0.10, 0.22, Sprites.get("yellow_concrete"), 0xFFFFFFFF, lt);
                    }
                    // bracing every 4 blocks along both long sides, diagonals alternating
                    boolean flip = false;
                    // Levels every 4 blocks from low + 4 while below high - 0.5; low 60, high 75
                    // gives braces at 64, 68 and 72. Each diagonal spans from the level below to
                    // this level.
                    for (double y = low + 4.0; y < high - 0.5; y += 4.0) {
                        for (int side = 0; side < 2; side++) { // pair (0,1) = -r side, (2,3) = +r side
                            Vec p0 = new Vec(corner[side * 2].x(), y, corner[side * 2].z());
                            Vec p1 = new Vec(corner[side * 2 + 1].x(), y, corner[side * 2 + 1].z());
                            m.beam(p0, p1, 0.09, steel, 0xFFD8D8D8, lt);
                            Vec d0 = new Vec(p0.x(), y - 4.0, p0.z());
                            Vec d1 = new Vec(p1.x(), y - 4.0, p1.z());
                            m.beam(
                                    flip ? d0 : d1,
                                    flip ? p1 : p0,
                                    0.05,
                                    steel,
                                    0xFFC8C8C8,
                                    lt);
                        }
                        flip = !flip;
                    }
                    // top frame around the four corners, then the machine housing
                    for (int i = 0; i < 4; i++) {
                        Vec p0 = new Vec(corner[i].x(), high, corner[i].z());
                        // The 0→1→3→2→0 order walks the rectangle's edges, so the top frame has no
                        // diagonals.
                        int j = i == 0 ? 1 : i == 1 ? 3 : i == 3 ? 2 : 0;
                        m.beam(p0, new Vec(corner[j].x(), high, corner[j].z()), 0.12, steel, 0xFFFFFFFF, lt);
                    }
                    m.box(new Vec(base.x(), high + 0.45, base.z()), r, Vec.UP, t, 0.9, 0.45, 0.9, Sprites.get("light_gray_concrete"), 0xFFFFFFFF, lt);
                    m.box(new Vec(base.x(), high + 0.45, base.z()), t, Vec.UP, r, 0.5, 0.5, 0.1, Sprites.rail(), 0xFF7A7A7A, lt);
                }
                case TILT -> {
                    // pivot axle below the first segment's middle on two bearing blocks
                    Vec axle = fa.pos().add(Vec.UP.mul(-0.85));
                    int lt = light(level, axle);
                    m.beam(axle.add(r.mul(-1.2)), axle.add(r.mul(1.2)), 0.12, Sprites.rail(), 0xFF9A9A9A, lt);
                    for (double side : new double[]{-1, 1}) {
                        // Bearing blocks sit 1.1 to each side; columns start at their bottom face,
                        // 0.25 below center.
                        Vec top = axle.add(r.mul(side * 1.1));
                        m.box(top, r, Vec.UP, t, 0.15, 0.25, 0.35, Sprites.get("yellow_concrete"), 0xFFFFFFFF, lt);
                        baseColumn(level, m, top.add(Vec.UP.mul(-0.25)), 0.20, steel, stone);
                    }
                }
                case TILT_SIDE -> {
                    // two blocks with columns just beyond both ends of the first segment
                    for (double end : new double[]{-1, 1}) {
                        // Blocks sit 0.25 beyond each end of the first segment, 0.75 below its
                        // middle height.
                        Vec top = fa.pos().add(t.mul(end * (half + 0.25))).add(Vec.UP.mul(-0.75));
                        int lt = light(level, top);
                        m.box(top, r, Vec.UP, t, 0.35, 0.3, 0.14, Sprites.get("yellow_concrete"), 0xFFFFFFFF, lt);
                        baseColumn(level, m, top.add(Vec.UP.mul(-0.3)), 0.20, steel, stone);
                    }
                }
                case DROP -> {
                    // four columns from above the higher segment down to the ground
                    double high = Math.max(fa.pos().y(), fb.pos().y()) + 1.2;
                    for (double dr : new double[]{-1.35, 1.35})
                        for (double dt : new double[]{-half + 0.2, half - 0.2}) {
                            Vec top = new Vec(fa.pos().x(), high, fa.pos().z()).add(r.mul(dr)).add(t.mul(dt));
                            baseColumn(level, m, top, 0.13, steel, stone);
                            m.box(top, new Vec(1, 0, 0), Vec.UP, new Vec(0, 0, 1), 0.18, 0.08, 0.18, Sprites.get("yellow_concrete"), 0xFFFFFFFF, light(level, top));
                        }
                }
                default -> {
                }
            }
        }
    }

    /** Spin markers: a red solid (lock) or lime dashed (free) strip along the segment, and two
     *  posts with lamp heads beside its middle. */
    private static void spinMarker(TrackSegment seg, Frame[] f, int[] light, Mesh m) {
        boolean lock = "spin_lock".equals(seg.element());
        if (!lock && !"spin_free".equals(seg.element())) return;
        TextureAtlasSprite sprite = Sprites.get(lock ? "red_concrete" : "lime_concrete");
        for (int i = 0; i + 1 < f.length; i++) {
            // Free spin draws only even intervals, giving dashes one interval long.
            if (lock || (i % 2) != 1)
                m.tube(f[i], f[i + 1], 0, -0.10, 0.07, 0.05, sprite, 0xFFFFFFFF, light[i], light[i + 1], 0, 1);
        }
        Frame mid = f[f.length / 2];
        int lt = light[f.length / 2];
        // a post on each side at 1.5 blocks, a bar back toward the track and a colored head
        for (double side : new double[]{-1.5, 1.5}) {
            Vec foot = mid.pos().add(mid.right().mul(side));
            m.box(foot.add(mid.up().mul(0.30)), mid.right(), mid.up(), mid.tangent(), 0.04, 0.5, 0.04, Sprites.get("gray_concrete"), 0xFFFFFFFF, lt);
            // The bar is centered halfway between the track and the post, with half-length |side|
            // / 2, so it reaches from the center line to the post's foot.
            m.box(
                    foot.add(mid.up().mul(-0.2)).add(mid.right().mul(-side / 2)),
                    mid.right(),
                    mid.up(),
                    mid.tangent(),
                    Math.abs(side) / 2,
                    0.04,
                    0.04,
                    Sprites.get("gray_concrete"),
                    0xFFFFFFFF,
                    lt);
            m.box(foot.add(mid.up().mul(0.95)), mid.right(), mid.up(), mid.tangent(), 0.05, 0.24, 0.24, sprite, 0xFFFFFFFF, lt);
        }
    }

    private static int supportTint(TrackLook look) {
        // Light gray tint only for the default support color on non-wooden tracks.
        return look.support() == TrackLook.NATURAL && !look.wooden() ? 0xFFE0E0E0 : 0xFFFFFFFF;
    }

    /** One column from {@code top} down to the ground with a stone footing. Nothing is drawn
     *  when the ground is unknown or less than 0.3 below {@code top}. */
    private static void baseColumn(
            ClientLevel level,
            Mesh m,
            Vec top,
            double radius,
            TextureAtlasSprite steel,
            TextureAtlasSprite stone) {
        double ground = groundBelow(level, top, 96);
        if (Double.isNaN(ground)) return;
        // Columns shorter than 0.3 are skipped; the footing alone would fill most of that height.
        if (top.y() - ground < 0.3) return;
        double h = top.y() - ground;
        // Lit one block above the ground, where the column meets open air.
        int lt = light(level, new Vec(top.x(), ground + 1, top.z()));
        m.box(new Vec(top.x(), ground + h / 2, top.z()), new Vec(1, 0, 0), Vec.UP, new Vec(0, 0, 1), radius, h / 2, radius, steel, 0xFFFFFFFF, lt);
        // The footing is 0.2 wider than the column and 0.24 tall, resting on the ground.
        m.box(new Vec(top.x(), ground + 0.12, top.z()), new Vec(1, 0, 0), Vec.UP, new Vec(0, 0, 1), radius + 0.2, 0.12, radius + 0.2, stone, 0xFFFFFFFF, lt);
    }

    private static void movablePlatform(
            Frame[] f, int[] light, Mesh m, SegmentGroup.Kind kind) {
        Frame a = f[0];
        Frame b = f[f.length - 1];
        Vec center = a.pos().lerp(b.pos(), 0.5).add(Vec.UP.mul(-0.55));
        // Axes come from the chord between the end stations, so curved segments get a straight
        // deck.
        Vec t = b.pos().sub(a.pos()).normalize();
        Vec r = t.cross(Vec.UP).normalize();
        // Half the chord plus 0.3 overhang at each end.
        double half = a.pos().sub(b.pos()).length() / 2 + 0.3;
        int lt = light[f.length / 2];
        if (kind
                == SegmentGroup.Kind
                        .TRANSFER) { // yellow deck over a dark underside
            m.box(center, r, Vec.UP, t, 1.1, 0.12, half, Sprites.get("yellow_concrete"), 0xFFFFFFFF, lt);
            m.box(center.add(Vec.UP.mul(-0.2)), r, Vec.UP, t, 1.0, 0.08, half - 0.2, Sprites.get("black_concrete"), 0xFFFFFFFF, lt);
        } else if (kind != SegmentGroup.Kind.TURNTABLE) {
            // Gray deck following the segment's middle frame, with yellow edge strips.
            Frame mid = f[f.length / 2];
            Vec c2 = a.pos().lerp(b.pos(), 0.5).add(mid.up().mul(-0.60));
            m.box(
                    c2,
                    mid.right(),
                    mid.up(),
                    mid.tangent(),
                    1.15,
                    0.10,
                    half - 0.3 + 0.15,
                    Sprites.get("gray_concrete"),
                    0xFFFFFFFF,
                    lt);
            for (double side : new double[]{-1.15, 1.15}) {
                m.box(
                        c2.add(mid.right().mul(side)).add(mid.up().mul(0.12)),
                        mid.right(),
                        mid.up(),
                        mid.tangent(),
                        0.06,
                        0.16,
                        half - 0.15,
                        Sprites.get("yellow_concrete"),
                        0xFFFFFFFF,
                        lt);
            }
        } else { // turntable: two square decks rotated 45° against each other, a yellow hub on top
            // r and t are perpendicular unit vectors, so r + t and t - r are perpendicular too,
            // and the second deck is the first turned by 45°.
            Vec d1 = r.add(t).normalize(), d2 = t.sub(r).normalize();
            m.box(center, r, Vec.UP, t, half, 0.10, half, Sprites.get("polished_andesite"), 0xFFFFFFFF, lt);
            m.box(center, d1, Vec.UP, d2, half, 0.10, half, Sprites.get("polished_andesite"), 0xFFFFFFFF, lt);
            m.box(center.add(Vec.UP.mul(0.08)), r, Vec.UP, t, 0.30, 0.05, 0.30, Sprites.get("yellow_concrete"), 0xFFFFFFFF, lt);
        }
    }

    /** Signal lamps on the chosen segment of a switch: on the right near the start of a chosen
     *  branch, on the left near the end of a chosen merge. */
    private static void switchMarkers(
            TrackGraph g, TrackSegment seg, Frame[] f, int[] light, Mesh m) {
        boolean isChosenBranch =
                g.outgoingAll(seg.from()).size() > 1 && g.outgoing(seg.from()) == seg;
        // Mirror of the branch rule for the segment a merge currently selects.
        boolean isChosenMerge =
                g.incomingAll(seg.to()).size() > 1 && g.incoming(seg.to()) == seg;
        if (isChosenBranch) {
            // a post with a full-bright glowstone head
            Frame a = f[Math.min(4, f.length - 1)];
            Vec lamp = a.pos().add(a.right().mul(0.95)).add(a.up().mul(0.20));
            m.box(lamp, a.right(), a.up(), a.tangent(), 0.10, 0.35, 0.10, Sprites.get("black_concrete"), 0xFFFFFFFF, light[0]);
            m.box(lamp.add(a.up().mul(0.45)), a.right(), a.up(), a.tangent(), 0.16, 0.16, 0.16, Sprites.get("glowstone"), 0xFFFFFFFF, 0xF000F0);
        }
        if (isChosenMerge) {
            // Five stations before the end, or the first station on shorter segments.
            Frame a = f[Math.max(0, f.length - 5)];
            Vec lamp = a.pos().add(a.right().mul(-0.95)).add(a.up().mul(0.20));
            m.box(lamp, a.right(), a.up(), a.tangent(), 0.10, 0.35, 0.10, Sprites.get("black_concrete"), 0xFFFFFFFF, light[Math.max(0, f.length - 5)]);
            m.box(lamp.add(a.up().mul(0.45)), a.right(), a.up(), a.tangent(), 0.16, 0.16, 0.16, Sprites.get("glowstone"), 0xFFFFFFFF, 0xF000F0);
        }
    }

    // ===== Ground =====

    /** Top of the first block with a collision shape at or below {@code from}, scanning at most
     *  {@code maxDepth} blocks. NaN if nothing is found; an unloaded chunk or reaching the bottom
     *  of the world also sets {@link #incomplete}. */
    private static double groundBelow(ClientLevel level, Vec from, int maxDepth) {
        var pos = new BlockPos.MutableBlockPos();
        int x = (int) Math.floor(from.x());
        int z = (int) Math.floor(from.z());
        int y = (int) Math.floor(from.y());
        for (int i = 0; i < maxDepth; i++, y--) {
            pos.set(x, y, z);
            // Checked before the chunk test, so running below the world counts as unresolved, not
            // empty.
            if (y < level.getMinY()) {
                incomplete = true;
                return Double.NaN;
            }
            if (!level.hasChunkAt(pos)) {
                // Unloaded column: unknown, not air.
                incomplete = true;
                return Double.NaN;
            }
            BlockState state = level.getBlockState(pos);
            // Any non-empty collision shape counts as a full block top, even a slab; blocks
            // without collision are passed through.
            if (!state.getCollisionShape(level, pos).isEmpty()) return y + 1;
        }
        // Exhausting maxDepth gives NaN but does not set incomplete, so such ground is not
        // retried.
        return Double.NaN;
    }
}
