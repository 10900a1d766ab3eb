/*
 * Draws the coaster overlay for each world frame: track segment meshes, animated chain lifts,
 * flume belts and water flow, trains, platform cargo, seat models, photo screens and translucent
 * tool ghosts. render times render0, which first finds segments carried by moving platforms or
 * tilted by seesawing trains so that they get rebuilt meshes instead of cached ones. Opaque quads
 * from every source gather in one list, translucent ghosts in one Mesh, and each batch goes to the
 * frame's SubmitNodeCollector as custom geometry in camera-relative coordinates. Block models for
 * cargo, seats and the placement preview are submitted one by one through a BlockModelResolver
 * that is created lazily and shared. Particle spawning is limited to the first frame of each game
 * tick through lastBubbleTick.
 */
package de.bradatix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import de.bradatix.BradaTix;
import de.bradatix.block.SeatBlock;
import de.bradatix.client.ClientTrackStore;
import de.bradatix.client.NodeTool;
import de.bradatix.client.PhotoCamera;
import de.bradatix.client.PlatformBuilder;
import de.bradatix.editor.TrackEditor;
import de.bradatix.item.CoasterItems;
import de.bradatix.math.Frame;
import de.bradatix.math.SegmentCurve;
import de.bradatix.math.Vec;
import de.bradatix.track.PlatformMove;
import de.bradatix.track.SegmentGroup;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackAccess;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackLook;
import de.bradatix.track.TrackNode;
import de.bradatix.track.TrackPos;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackTools;
import de.bradatix.train.CarOptions;
import de.bradatix.train.CoasterTrainEntity;
import de.bradatix.train.PlatformCargo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.AbstractMinecartRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

public final class WorldRenderHook {
    /**
     * Timing counters that render updates in its finally block: total nanoseconds spent in
     * render0, the slowest single frame, and the number of frames measured.
     */
    public static long renderNanos;
    public static long renderMaxNanos;
    public static long renderFrames;
    /**
     * Number of solid quads submitted in the last frame, train quads included; lastTrainQuads
     * holds the train share alone.
     */
    public static int lastQuads;
    public static int lastTrainQuads;
    /**
     * Accumulates time spent inside the solid-geometry emit callback, which runs when the
     * collector processes the submission and not during render0 itself.
     */
    public static long emitNanos;
    // Track segments whose middle is farther from the camera are not drawn.
    private static final double VIEW_DISTANCE = 192.0;
    /**
     * Game time seen by the previous frame; a differing value marks the first frame of a new tick.
     */
    private static long lastBubbleTick;
    /**
     * Created on first use by cargo, seatModels or cargoPreview from the model manager, then
     * reused.
     */
    private static BlockModelResolver blockModels;

    /**
     * GOOD and BAD are ARGB tints for valid and invalid placements and MARK tints the active node;
     * FULL is the packed light value equal to LightCoordsUtil.pack(15, 15), used for fully lit
     * ghost geometry.
     */
    private static final int GOOD = 0xFF60FF60, BAD = 0xFFFF5050, MARK = 0xFFFFFF60, FULL = 0xF000F0;

    private WorldRenderHook() {
    }

    public static void render(LevelRenderContext ctx) {
        // The finally block records the time even when render0 returns early because no level is
        // loaded, or throws.
        long t0 = System.nanoTime(); try { render0(ctx); } finally {
        long d = System.nanoTime() - t0; renderNanos += d; renderMaxNanos = Math.max(renderMaxNanos, d); renderFrames++; }
    }

    private static void render0(LevelRenderContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // Runs before any of the TrackRenderer mesh lookups below in this frame.
        TrackRenderer.update(level);

        // Every world position below is translated by subtracting cam, either in Mesh.emit or
        // through poseStack.translate, so geometry is camera relative.
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        float partial = ctx.levelState().worldPartialTicks;
        PoseStack poseStack = ctx.poseStack();
        SubmitNodeCollector out = ctx.submitNodeCollector();

        // Particles spawn at most once per game tick, not once per frame,
        // and not while the game is paused.
        boolean bubbleTick = level.getGameTime() != lastBubbleTick && !mc.isPaused();
        // Updated on every frame, so a second frame within the same tick sees an equal time and
        // skips particles; while paused the flag stays false as well.
        lastBubbleTick = level.getGameTime();

        // All opaque quads share one block-atlas submission; cutout is submitted only if something
        // has filled it.
        List<Mesh.Quad> solid = new ArrayList<>();
        List<Mesh.Quad> cutout = new ArrayList<>();

        TrackGraph g = TrackAccess.CLIENT_GRAPH;
        Frustum frustum =
                ctx.levelState().cameraRenderState.cullFrustum;
        // Segments being carried by a moving platform render as one moved
        // mesh per platform instead of their cached mesh.
        Set<Integer> movingSegments = new HashSet<>();
        // For each train moving a platform group (moveGroup >= 0), find the group with that id.
        // movingSegments.add returns false for an active segment already handled, so two trains
        // moving the same group build its moved mesh once. That segment is then skipped by the
        // segment loop.
        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof CoasterTrainEntity t && t.moveGroup() >= 0) {
                for (SegmentGroup gr : g.groups()) {
                    if (gr.id() != t.moveGroup() || !movingSegments.add(gr.active())) continue;
                    PlatformMove mv = PlatformMove.of(g, gr, t.moveTarget());
                    solid.addAll(TrackRenderer.moving(level, g, gr, mv,
                            t.moveProgress(partial)).quads);
                }
            }
        }
        // Segment id -> current tilt for each seesawing train.
        Map<Integer, Double> seesaws = new HashMap<>();
        // seesaw returns {segment id, tilt}; a tilt of magnitude 1e-4 or less counts as level and
        // leaves the cached mesh in use. If two trains report the same segment, the later one in
        // entity order wins.
        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof CoasterTrainEntity t && t.hasTrack()) {
                double[] w = t.seesaw(g, partial);
                if (w != null && Math.abs(w[1]) > 1e-4) seesaws.put((int) w[0], w[1]);
            }
        }
        for (TrackSegment seg : g.segments()) {
            // Tilted segments are rebuilt and added before any distance or frustum check, so they
            // are never culled.
            if (g.hidden(seg.id()) || movingSegments.contains(seg.id())) continue;
            if (seesaws.containsKey(seg.id())) {
                solid.addAll(TrackRenderer.tilted(level, g, seg,
                        seesaws.get(seg.id())).quads);
                continue;
            }
            // Distance is taken from the frame at half the arc length, not from the bounds. For
            // example, a midpoint 200 blocks away gives d2 = 40000 > 192² = 36864, and the segment
            // is skipped.
            Frame mid = g.curve(seg.id()).frameAt(g.curve(seg.id()).length() / 2);
            double dx = mid.pos().x() - cam.x, dy = mid.pos().y() - cam.y,
                    dz = mid.pos().z() - cam.z;
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 > VIEW_DISTANCE * VIEW_DISTANCE) continue;
            Mesh full = TrackRenderer.solid().get(seg.id());
            // A segment with no cached solid mesh is skipped entirely, its chain or flume
            // animation included.
            if (full == null) continue;
            boolean lens = PhotoCamera.lensActive();
            // The photo lens looks from elsewhere than the player camera,
            // so no frustum culling while it is active.
            if (!lens && !frustum.isVisible(full.bounds())) continue;
            // Beyond 64 blocks a segment uses its reduced far mesh; the
            // photo lens always gets the full one.
            boolean far = !lens && full.far != null && d2 > TrackRenderer.FAR_DISTANCE * TrackRenderer.FAR_DISTANCE
                    && full.bounds().distanceToSqr(cam) > TrackRenderer.FAR_DISTANCE * TrackRenderer.FAR_DISTANCE;
            // The far mesh needs both the midpoint and the nearest point of the bounds beyond
            // FAR_DISTANCE, so a long segment reaching toward the camera keeps full detail. A
            // farOnly mesh carries only the far version: when the segment is near, requestFull is
            // called, and the far quads are still drawn until a full mesh exists.
            if (!far && full.farOnly) TrackRenderer.requestFull(seg.id());
            // The far mesh is added directly; the full mesh goes through add, which can drop
            // support quads blocking the photo lens.
            if ((far || full.farOnly) && full.far != null) solid.addAll(full.far.quads);
                    else add(solid, TrackRenderer.solid(), seg.id());

            // Chain lifts animate only while their midpoint is within 72 blocks: flume lifts get a
            // belt, others a chain. Other flume segments get surface flow only when the full mesh
            // is used and the bounds are within 44 blocks.
            if (seg.type() == SegmentType.CHAIN_LIFT && d2 < 72 * 72) {
                if (seg.look().flume()) belt(level, g, seg, partial, solid, bubbleTick);
                else chain(level, g, seg, partial, solid);
            } else if (seg.look().flume() && !far
                    && full.bounds().distanceToSqr(cam) < 44 * 44) {
                stream(level, g, seg, partial, solid);
            }
        }

        // All trains build into this one Mesh; cargo also adds hanging-seat rods to it, so those
        // rods count in lastTrainQuads.
        Mesh trains = new Mesh();
        for (Entity e : level.entitiesForRendering()) {
            // Only trains on a track and within 192 blocks.
            if (e instanceof CoasterTrainEntity t
                    && e.distanceToSqr(cam) < 192 * 192 && t.hasTrack()) {
                TrainRenderer.build(level, t, partial, trains);
                // Cargo block models are submitted directly to the collector, not as quads.
                if (t.platform() && !t.cargo().isEmpty())
                    cargo(out, poseStack, cam, level, t, partial, trains);
                if (t.options().seatModel() > 0) seatModels(out, poseStack,
                        cam, level, t, partial);
            }
        }
        // Train quads are appended last, after all track and animation quads.
        solid.addAll(trains.quads);
        lastQuads = solid.size();
        lastTrainQuads = trains.quads.size();

        // Each photo has its own texture, so screens are submitted separately from the block-atlas
        // batch.
        photoScreens(out, poseStack, cam);

        if (!solid.isEmpty()) {
            // The lambda captures the solid list and is timed into emitNanos when the collector
            // runs it; 0xFF is passed as the alpha.
            out.submitCustomGeometry(poseStack, RenderTypes.entitySolid(TextureAtlas.LOCATION_BLOCKS),
                    (pose, buf) -> { long t0 = System.nanoTime();
                        Mesh.emit(solid, pose, buf, cam, 0xFF); emitNanos += System.nanoTime() - t0; });
        }
        if (!cutout.isEmpty()) {
            out.submitCustomGeometry(poseStack, RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS),
                    (pose, buf) -> Mesh.emit(cutout, pose, buf, cam, 0xFF));
        }

        // Tool ghosts, drawn translucent
        Mesh ghost = buildToolOverlay(mc, level, g);
        // buildToolOverlay returns null when no coaster item is held, but cargoPreview and
        // nodeMarkers may still add quads, so an empty mesh stands in.
        if (ghost == null) ghost = new Mesh();
        cargoPreview(mc, ghost, out, poseStack, cam, level);
        nodeMarkers(mc, ghost, cam);
        // Ghost quads are emitted with alpha 0x96 (150 of 255) through the translucent render
        // type.
        if (!ghost.isEmpty()) {
            List<Mesh.Quad> quads = ghost.quads;
            out.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS),
                    (pose, buf) -> Mesh.emit(quads, pose, buf, cam, 0x96));
        }
    }

    /**
     * For each screen whose block center lies within 64 blocks, draws the photo at the screen's
     * index in its ride's list; an index past the end of the list draws nothing.
     */
    private static void photoScreens(SubmitNodeCollector out, PoseStack poseStack, Vec3 cam) {
        for (PhotoCamera.Screen sc :
                PhotoCamera.screens()) {
            if (sc.pos().distToCenterSqr(cam) > 64 * 64) continue;
            List<PhotoCamera.Photo> photos =
                    PhotoCamera.photos(sc.ride());
            if (sc.index() >= photos.size()) continue;
            PhotoCamera.Photo photo = photos.get(sc.index());

            // A photo quad just in front of the block face the screen points to.
            Vec n = new Vec(sc.facing().getStepX(), 0, sc.facing().getStepZ());
            // right = -n × UP. For a south-facing screen, n = (0, 0, 1) gives right = (1, 0, 0).
            Vec right = n.mul(-1).cross(Vec.UP);
            Vec c = new Vec(sc.pos().getX() + 0.5, sc.pos().getY() + 0.5,
                    sc.pos().getZ() + 0.5).add(n.mul(0.505));
            // Half width is fixed at 0.46; half height follows the aspect ratio up to 0.46. A
            // 160×90 photo gives hh = 0.46 · 90 / 160 ≈ 0.259, and a taller-than-wide photo is
            // capped at 0.46.
            double hw = 0.46, hh = Math.min(0.46, hw * photo.height() / photo.width());
            Vec[] v = { c.sub(right.mul(hw)).add(Vec.UP.mul(hh)),
                    c.add(right.mul(hw)).add(Vec.UP.mul(hh)),
                    c.add(right.mul(hw)).sub(Vec.UP.mul(hh)),
                    c.sub(right.mul(hw)).sub(Vec.UP.mul(hh)) };
            // Texture (0, 0) goes to v[0], the upper corner on the -right side.
            float[][] uv = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
            // The quad winding must agree with its normal or it is
            // back-face culled — verify instead of trusting the corners.
            if (v[1].sub(v[0]).cross(v[2].sub(v[0])).dot(n) < 0) {
                // Swapping corners 1 and 3 reverses the winding; the uv entries are swapped alike
                // so the image keeps its orientation.
                v = new Vec[] { v[0], v[3], v[2], v[1] };
                uv = new float[][] { uv[0], uv[3], uv[2], uv[1] };
            }
            // Flattens the corners into the layout Mesh.Quad takes: three coordinates per corner,
            // then two texture coordinates per corner.
            double[] pos = new double[12];
            float[] tex = new float[8];
            for (int i = 0; i < 4; i++) {
                pos[i * 3] = v[i].x(); pos[i * 3 + 1] = v[i].y(); pos[i * 3 + 2] = v[i].z();
                tex[i * 2] = uv[i][0]; tex[i * 2 + 1] = uv[i][1];
            }
            // The quad has normal n, a white tint and FULL light, so photos show at full
            // brightness regardless of surroundings.
            List<Mesh.Quad> q = List.of(new Mesh.Quad(pos, tex,
                    (float) n.x(), 0, (float) n.z(), 0xFFFFFFFF, FULL));
            out.submitCustomGeometry(poseStack, RenderTypes.entitySolid(photo.texture()),
                    (pose, buf) -> Mesh.emit(q, pose, buf, cam, 0xFF));
        }
    }

    /** Animated chain-lift links: a top run sliding along the segment, a
     *  return run below it and pulley wheels at open ends. */
    private static void chain(ClientLevel level, TrackGraph g, TrackSegment seg,
            float partial, List<Mesh.Quad> out) {
        // Draws a top run of links whose positions advance with time, a return run moving the
        // opposite way at an offset, and, at each end not joined to another chain lift, a
        // two-plate wheel with an axle block.
        SegmentCurve c = g.curve(seg.id());
        TrackLook look = seg.look();
        double spacing = 0.22; // ~4.5 links /m
        // Same tempo as the belt.
        double total = (level.getGameTime() + (double) partial) * 0.05
                * Math.abs(seg.speed());
        long passed = (long) Math.floor(total / spacing);
        double shift = total - passed * spacing;
        // Offset of the top run along the frame's up axis: 0.05 for wooden looks, 0.13 for mono or
        // hanging, otherwise -0.13.
        double up = look.wooden() ? 0.05 : look.mono()
                ? 0.13 : look.hanging() ? 0.13 : -0.13;
        Mesh m = new Mesh();
        TextureAtlasSprite steel = Sprites.rail();
        final int linkC = 0xFF5A5A5A, wear = 0xFF8A8A8A;
        // Top chain via links alternating sidewise / lengthwise.
        for (int n = -1; shift + n * spacing < c.length(); n++) {
            double s0 = Math.max(0.0, shift + n * spacing);
            double s1 = Math.min(c.length(), shift + (n + 1) * spacing + 0.04);
            if (s1 - s0 < 0.02) continue;
            Frame a = c.frameAt((s0 + s1) / 2);
            int light = TrackRenderer.light(level, a.pos());
            long id = n - passed; // identity follows the chain, doesn't jump at the wrap
            // Even identities are flat wide links (0.06 by 0.014) and odd ones upright narrow
            // links (0.016 by 0.042), which gives the alternating chain look.
            boolean flat = Math.floorMod(id, 2) == 0;
            Vec center = a.pos().add(a.up().mul(up));
            m.box(center, a.right(), a.up(), a.tangent(),
                    flat ? 0.06 : 0.016, flat ? 0.014 : 0.042, (s1 - s0) / 2, steel, linkC, light);
            // Every tenth link by identity gets a lighter wear block, offset 0.06 along up, or
            // -0.06 on hanging tracks that are not wooden.
            if (Math.floorMod(id, 10) == 0)
                m.box(center.add(a.up().mul(look.hanging() && !look.wooden() ? -0.06 : 0.06)), a.right(),
                        a.up(), a.tangent(), 0.05,
                        0.05, 0.07, steel, wear, light);
        }
        // The return run sits 0.34 below the top run (0.42 for wooden), or 0.34 above it on
        // hanging tracks.
        double back = look.hanging() ? up + 0.34 : up - (look.wooden() ? 0.42 : 0.34);
        // Return links sit at n·spacing − shift, so they slide backward. Parity uses n + passed:
        // when shift wraps and passed grows by one, the same link's index drops by one, so its
        // kind does not flip.
        for (int n = -1; (n + 1) * spacing - shift < c.length(); n++) {
            double s0 = Math.max(0.0, n * spacing - shift);
            double s1 = Math.min(c.length(), (n + 1) * spacing - shift + 0.04);
            if (s1 - s0 < 0.02) continue;
            Frame a = c.frameAt((s0 + s1) / 2);
            boolean flat = Math.floorMod(n + passed, 2) == 0;
            m.box(a.pos().add(a.up().mul(back)), a.right(), a.up(), a.tangent(),
                    flat ? 0.06 : 0.016, flat ? 0.014 : 0.042, (s1 - s0) / 2,
                    steel, 0xFF4A4A4A, TrackRenderer.light(level, a.pos()));
        }
        // Pulley wheels at the ends not joined to another chain lift.
        TrackSegment before = g.incoming(seg.from());
        TrackSegment after = g.outgoing(seg.to());
        // The wheel spans the gap between the runs. A plain look gives up = -0.13, back = -0.47,
        // radius 0.17 and a hub at -0.30.
        double radius = Math.abs(up - back) / 2;
        // Wheel rotation matches the distance the chain has travelled.
        double turn = total / Math.max(0.05, radius);
        for (int end = 0; end < 2; end++) {
            TrackSegment other = end == 0 ? before : after;
            if (other != null && other.type() == SegmentType.CHAIN_LIFT) continue;
            Frame a = c.frameAt(end == 0 ? 0.0 : c.length());
            Vec hub = a.pos().add(a.up().mul((up + back) / 2));
            int light = TrackRenderer.light(level, a.pos());
            // Two square plates rotated 45° apart make an eight-point wheel; half sizes of
            // radius·0.71 put the plate corners near the radius, since 0.71·√2 ≈ 1.
            for (int k = 0; k < 2; k++) {
                double ang = turn + k * Math.PI / 4;
                Vec u = a.up().mul(Math.cos(ang)).add(a.tangent().mul(Math.sin(ang)));
                Vec t = a.tangent().mul(Math.cos(ang)).sub(a.up().mul(Math.sin(ang)));
                m.box(hub, a.right(), u, t, 0.05, radius * 0.71, radius * 0.71,
                        steel, 0xFF707070, light);
            }
            // The axle block is wider along right (0.11) than the plates (0.05), so it sticks out
            // on both sides.
            m.box(hub, a.right(), a.up(), a.tangent(), 0.11,
                    0.035, 0.035, steel, 0xFF303030, light);
        }
        out.addAll(m.quads);
    }

    /** Flume conveyor belt: ribs sliding along the segment at the belt's
     *  speed. */
    private static void belt(ClientLevel level, TrackGraph g, TrackSegment seg,
            float partial, List<Mesh.Quad> out, boolean bubbleTick) {
        // Draws concrete ribs sliding along the curve at the chain's tempo, plus the foam spring
        // when this is the last lift in a row.
        SegmentCurve c = g.curve(seg.id());
        // At the top of the belt a foam spring is drawn, unless another
        // chain lift follows.
        TrackSegment next = g.outgoing(seg.to());
        if (next == null || next.type() != SegmentType.CHAIN_LIFT)
            spring(level, c.frameAt(c.length()), partial, out, bubbleTick);
        double spacing = 0.6;
        // Rib offset is the distance moved modulo 0.6, so ribs reappear at the start as they pass
        // a spacing; ribs run from shift to the end of the curve.
        double shift = (level.getGameTime() + (double) partial) * 0.05
                * Math.abs(seg.speed()) % spacing;
        Mesh m = new Mesh();
        TextureAtlasSprite rib = Sprites.get("gray_concrete");
        for (double s = shift; s <= c.length(); s += spacing) {
            Frame a = c.frameAt(s);
            int light = TrackRenderer.light(level, a.pos().add(a.up().mul(0.5)));
            // Two ribs at each step, at ±BELT_CENTER across the track, each a little narrower than
            // BELT_HALF and raised 0.155.
            for (double side : new double[] { -TrackRenderer.BELT_CENTER, TrackRenderer.BELT_CENTER })
                m.box(a.pos().add(a.right().mul(side)).add(a.up().mul(0.155)),
                        a.right(), a.up(), a.tangent(), TrackRenderer.BELT_HALF - 0.02, 0.022,
                        0.05, rib, 0xFFFFFFFF, light);
        }
        out.addAll(m.quads);
    }

    /** Foam bubbles at the top of a flume belt, plus occasional splash
     *  particles. */
    private static void spring(ClientLevel level, Frame top, float partial,
            List<Mesh.Quad> out, boolean bubbleTick) {
        // time is in seconds (20 ticks each), so the bubble pulse runs on game time and freezes
        // while paused.
        double time = (level.getGameTime() + (double) partial) / 20.0;
        Mesh m = new Mesh();
        TextureAtlasSprite foam = Sprites.get("white_concrete");
        int light = TrackRenderer.light(level, top.pos().add(top.up().mul(0.6)));
        // Fourteen bubbles, each with its own phase and a frequency of 2.6 + (k % 5)·0.7; a bubble
        // is drawn only while its sine is positive, and its size (0.05 to 0.12) and lift grow with
        // the pulse.
        for (int k = 0; k < 14; k++) {
            double phase = k * 2.399;
            double pulse = Math.sin(time * (2.6 + k % 5 * 0.7) + phase);
            if (pulse <= 0) continue; // only spraying upward
            double side = Math.sin(phase * 3.1) * 0.75;
            // along runs from about -1.1 to 1.0 around the top, ±0.15; bubbles behind the top
            // (negative along) are pulled in to 20% of their sideways spread.
            double along = -1.1 + (k % 7) * 0.35 + 0.15 * Math.sin(phase * 1.7);
            if (along < 0) side *= 0.2;
            double size = 0.05 + 0.07 * pulse;
            Vec p = top.pos().add(top.tangent().mul(along))
                    .add(top.right().mul(side)).add(top.up().mul(0.13 + 0.05 * pulse));
            m.box(p, top.right(), top.up(), top.tangent(),
                    size, size * 0.6, size, foam, 0xFFEAF6FF, light);
        }
        out.addAll(m.quads);
        // Real splash particles, sparse, around the top of the belt.
        if (bubbleTick && level.getRandom().nextInt(2) == 0) {
            RandomSource r = level.getRandom();
            Vec p = top.pos().add(top.tangent().mul(-0.6 + r.nextDouble() * 1.4))
                    .add(top.right().mul((r.nextDouble() - 0.5) * 1.2)).add(top.up().mul(0.2));
            level.addParticle(ParticleTypes.SPLASH,
                    p.x(), p.y(), p.z(), 0, 0.1, 0);
        }
    }

    /**
     * Fractional part in [0, 1), also for negative values: frac(-0.3) = 0.7.
     */
    private static double frac(double v) { return v - Math.floor(v); }

    /** Water-flume surface flow: white streaks and foam clusters drifting
     *  downstream; steeper segments flow faster. */
    private static void stream(ClientLevel level, TrackGraph g, TrackSegment seg,
            float partial, List<Mesh.Quad> out) {
        // Moves streaks and foam clusters down the segment; each item keeps a hash-based identity,
        // so its look stays stable as it moves.
        SegmentCurve c = g.curve(seg.id());
        // Curves shorter than 0.5 and station segments get no flow.
        if (c.length() < 0.5 || seg.type() == SegmentType.STATION) return;
        // Height lost per unit of length; only downhill adds speed. A drop of 1 over 4 gives drop
        // 0.25 and speed 3.125 + 3 = 6.125, while uphill stays at 3.125.
        double drop = (c.frameAt(0).pos().y() - c.frameAt(c.length()).pos().y()) / c.length();
        double speed = 3.125 + 12.0 * Math.max(0.0, drop);
        double spacing = 1.15;
        // Same scrolling scheme as the chain: passed whole spacings plus the remainder shift.
        double total = (level.getGameTime() + (double) partial) * 0.05 * speed;
        long passed = (long) Math.floor(total / spacing);
        double shift = total - passed * spacing;
        Mesh m = new Mesh();
        TextureAtlasSprite white = Sprites.get("white_concrete");
        for (int n = 0; shift + n * spacing < c.length(); n++) {
            // n − passed follows one item as it moves; adding seg.id()·31 keeps neighbouring
            // segments from showing the same pattern.
            long id = n - passed + seg.id() * 31L;
            // Stable pseudo-random hash per streak: lateral position,
            // size and kind follow its identity.
            double h1 = frac(Math.sin(id * 12.9898) * 43758.5453);
            double h2 = frac(Math.sin(id * 78.233) * 12543.137);
            double h3 = frac(Math.sin(id * 37.719) * 9631.77);
            // h3 shifts each item by up to ±0.35 along the curve.
            double s = shift + n * spacing + (h3 - 0.5) * 0.7;
            // fade rises from 0 at either end to 1 at 0.9 inside. Items within about 0.09 of an
            // end, or pushed past it by the shift (negative fade), are skipped, so frameAt only
            // sees positions inside the curve. For example, s = 0.45 gives fade 0.5.
            double fade = Math.min(1.0, Math.min(s, c.length() - s) / 0.9);
            if (fade <= 0.1) continue;
            Frame a = c.frameAt(s);
            int light = TrackRenderer.light(level, a.pos().add(a.up().mul(0.6)));
            // Lateral spread is ±0.65 around the center line.
            double side = (h1 - 0.5) * 1.3;
            Vec base = a.pos().add(a.right().mul(side)).add(a.up().mul(0.128));
            // Identities with h2 below 0.72 become thin streaks; the rest become clusters of four
            // small foam blobs.
            if (h2 < 0.72) { // streak
                m.box(base, a.right(), a.up(), a.tangent(),
                        (0.12 + 0.20 * h3) * fade, 0.003,
                        0.03 + 0.03 * h1, white, 0xFF8DB6EE, light);
            } else { // foam cluster
                for (int k = 0; k < 4; k++) {
                    // Blob offsets fall within ±0.15 in the right–tangent plane, each derived from
                    // the item's hashes and the blob index.
                    double ox = (frac(h1 * 7.3 + k * 0.37) - 0.5) * 0.30;
                    double oz = (frac(h2 * 5.1 + k * 0.61) - 0.5) * 0.30;
                    double size = (0.025 + 0.035 * frac(h3 * 3.7 + k * 0.29)) * fade;
                    m.box(base.add(a.right().mul(ox)).add(a.tangent().mul(oz)),
                            a.right(), a.up(), a.tangent(), size, 0.004, size,
                            white, 0xFFD2E6FA, light);
                }
            }
        }
        out.addAll(m.quads);
    }

    /**
     * Each cargo key encodes a car and cell indices i, j, k, read through PlatformCargo. Keys for
     * cars at or past t.cars(), or for cars without a platform, are skipped.
     */
    private static void cargo(SubmitNodeCollector out, PoseStack poseStack, Vec3 cam,
            ClientLevel level, CoasterTrainEntity t, float partial, Mesh rods) {
        if (blockModels == null) blockModels = new BlockModelResolver(
                Minecraft.getInstance().getModelManager());
        // Cell size in blocks; each cargo model is scaled to it.
        float s = 0.44f;
        for (Map.Entry<Integer, BlockState> e : t.cargo().entrySet()) {
            int c = e.getKey();
            int car = PlatformCargo.car(c);
            if (car >= t.cars() || !t.hasPlatform(car)) continue;
            PlatformBuilder.Axes a = PlatformBuilder.axes(t, car, partial);
            // The matrix columns are the car's x, y and z axes, so local model axes map onto the
            // car; setFromNormalized takes them to be unit length and orthogonal.
            Quaternionf rot = new Quaternionf().setFromNormalized(new Matrix3f(
                    (float) a.x().x(), (float) a.x().y(), (float) a.x().z(),
                    (float) a.y().x(), (float) a.y().y(), (float) a.y().z(),
                    (float) a.z().x(), (float) a.z().y(), (float) a.z().z()));
            // Light is sampled 0.6 along the car's up axis from its origin.
            int light = TrackRenderer.light(level, a.origin().add(a.y().mul(0.6)));
            BlockModelRenderState state = new BlockModelRenderState();
            blockModels.update(state, e.getValue(), AbstractMinecartRenderer.BLOCK_DISPLAY_CONTEXT);
            poseStack.pushPose();
            poseStack.translate(a.origin().x() - cam.x, a.origin().y() - cam.y,
                    a.origin().z() - cam.z);
            poseStack.rotate(rot);
            boolean hang = t.carType().hangsBelow();
            int j = PlatformCargo.j(c);
            // The layer's bottom height, nudged 0.004 down for hanging cars and 0.004 up
            // otherwise.
            double y = PlatformCargo.layerBottom(t.carType(), j) + (hang ? -0.004 : 0.004);
            if (hang && e.getValue().getBlock() instanceof SeatBlock) {
                // A seat hanging below the car: a rod down from the cell's
                // ceiling, held by a plate, with the chair at the rod's end.
                double cx = (PlatformCargo.i(c) - 1.5 + 0.5) * s;
                double cz = (PlatformCargo.k(c) - 2 + 0.5) * s - 0.16;
                double top = -j * s;
                double bottom = PlatformCargo.hangingChairBottom(j) + 0.3;
                Vec mid = a.origin().add(a.x().mul(cx)).add(a.y().mul((top + bottom) / 2)).add(a.z().mul(cz));
                rods.box(mid, a.x(), a.y(), a.z(), 0.04, (top - bottom) / 2, 0.04,
                        Sprites.chassis(), 0xFF909090, light);
                // The ceiling plate the rod hangs from.
                Vec plate = a.origin().add(a.x().mul(cx))
                        .add(a.y().mul(top - 0.03)).add(a.z().mul(cz + 0.16));
                rods.box(plate, a.x(), a.y(), a.z(), s / 2 - 0.02, 0.03, s / 2 - 0.02,
                        Sprites.chassis(), 0xFF707070, light);
                // The chair model is then placed at the chair bottom instead of the layer bottom.
                y = PlatformCargo.hangingChairBottom(j);
            }
            // Moves to the cell corner: i is offset by 1.5 cells and k by 2, and the unit block
            // model is scaled to one cell.
            poseStack.translate((PlatformCargo.i(c) - 1.5f) * s,
                    (float) y, (PlatformCargo.k(c) - 2f) * s);
            poseStack.scale(s, s, s);
            state.submit(poseStack, out, light, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
    }

    /** Block models for the empty seats of cars with a seat model option. */
    private static void seatModels(SubmitNodeCollector out, PoseStack poseStack, Vec3 cam,
            ClientLevel level, CoasterTrainEntity t, float partial) {
        // One seat block per train per frame: the seatModel index selects a name in
        // CarOptions.SEAT_MODELS, looked up in the block registry and facing south.
        if (blockModels == null) blockModels = new BlockModelResolver(
                Minecraft.getInstance().getModelManager());
        Block block = BuiltInRegistries.BLOCK.getValue(BradaTix.id(
                CarOptions.SEAT_MODELS[t.options().seatModel()]));
        BlockState state = block.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH);
        BlockModelRenderState model = new BlockModelRenderState();
        blockModels.update(model, state, AbstractMinecartRenderer.BLOCK_DISPLAY_CONTEXT);
        TrackGraph graph = TrackAccess.CLIENT_GRAPH;
        List<CoasterTrainEntity.SeatSpot> spots = t.seats();
        float s = 0.6f;
        for (int i = 0; i < spots.size(); i++) {
            // Only seats with a negative key get a model.
            if (spots.get(i).key() >= 0) continue;
            // Pose the model at the seat in the car's frame, lowered 0.3
            // along the car's up axis.
            Frame f = t.bodyFrame(graph, t.seatCar(i), partial);
            Vec seat = t.seatPosition(graph, i, partial);
            // lat = up × tangent. The columns lat, up, tangent map the model's x, y and z onto the
            // car, so the model's south (+z) side faces along the tangent.
            Vec up = f.up(), tan = f.tangent(), lat = up.cross(tan);
            Vec base = seat.sub(up.mul(0.3));
            Quaternionf rot = new Quaternionf().setFromNormalized(new Matrix3f(
                    (float) lat.x(), (float) lat.y(), (float) lat.z(),
                    (float) up.x(), (float) up.y(), (float) up.z(),
                    (float) tan.x(), (float) tan.y(), (float) tan.z()));
            poseStack.pushPose();
            poseStack.translate(base.x() - cam.x, base.y() - cam.y, base.z() - cam.z);
            poseStack.rotate(rot);
            poseStack.scale(s, s, s);
            // After scaling by 0.6, shifting -0.5 in x and z centers the unit block on the seat
            // point horizontally, with its bottom at base.
            poseStack.translate(-0.5f, 0f, -0.5f);
            model.submit(poseStack, out,
                    TrackRenderer.light(level, seat), OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
    }

    /**
     * Only while the node tool is held: each node within 40 blocks gets a fully lit axis-aligned
     * cube, a 0.35 lime one for the node matched by id with the aimed one and a 0.2 white one
     * otherwise.
     */
    private static void nodeMarkers(Minecraft mc, Mesh ghost, Vec3 cam) {
        if (!NodeTool.holding(mc)) return;
        TrackNode aimed = NodeTool.aimed(mc);
        for (TrackNode n : TrackAccess.CLIENT_GRAPH.nodes()) {
            Vec p = n.pose().pos();
            double dx = p.x() - cam.x, dy = p.y() - cam.y, dz = p.z() - cam.z;
            if (dx * dx + dy * dy + dz * dz > 40 * 40) continue;
            boolean hit = aimed != null && aimed.id() == n.id();
            double r = hit ? 0.35 : 0.2;
            ghost.box(p, new Vec(1, 0, 0), new Vec(0, 1, 0), new Vec(0, 0, 1), r, r, r,
                    Sprites.get(hit ? "lime_concrete" : "white_concrete"), 0xFFFFFFFF,
                    LightCoordsUtil.pack(15, 15));
        }
    }

    private static void cargoPreview(Minecraft mc, Mesh ghost,
            SubmitNodeCollector out, PoseStack poseStack, Vec3 cam, ClientLevel level) {
        // Only when a BlockItem is held and the aim hits a placeable cell (placeCell >= 0).
        if (mc.player == null
                || !(mc.player.getMainHandItem().getItem() instanceof BlockItem)) return;
        PlatformBuilder.Target target = PlatformBuilder.aim(mc);
        if (target == null || target.placeCell() < 0) return;
        // A partial tick of 1.0 uses the car's pose at the end of the current tick.
        PlatformBuilder.Axes a = PlatformBuilder.axes(target.train(),
                PlatformCargo.car(target.placeCell()), 1.0f);
        double s = PlatformCargo.S;
        int c = target.placeCell();
        // center is the middle of the target cell: half-cell offsets are added to the cell
        // indices, and layerBottom plus half a cell gives the height.
        Vec center = a.origin()
                .add(a.x().mul((PlatformCargo.i(c) - 1.5 + 0.5) * s))
                .add(a.y().mul(PlatformCargo.layerBottom(target.train().carType(),
                        PlatformCargo.j(c)) + 0.5 * s))
                .add(a.z().mul((PlatformCargo.k(c) - 2 + 0.5) * s));
        // The state the held block would be placed with on this car.
        BlockItem item = (BlockItem) mc.player.getMainHandItem().getItem();
        BlockState blockState = target.train().placementState(mc.player, item,
                PlatformCargo.car(c));
        if (blockModels == null) blockModels = new BlockModelResolver(mc.getModelManager());
        BlockModelRenderState model = new BlockModelRenderState();
        blockModels.update(model, blockState, AbstractMinecartRenderer.BLOCK_DISPLAY_CONTEXT);
        Quaternionf rot = new Quaternionf().setFromNormalized(new Matrix3f(
                (float) a.x().x(), (float) a.x().y(), (float) a.x().z(),
                (float) a.y().x(), (float) a.y().y(), (float) a.y().z(),
                (float) a.z().x(), (float) a.z().y(), (float) a.z().z()));
        // The model is scaled to 82% of a cell and shifted by -0.5 so it sits centered in the
        // cell. It is fully lit and is submitted as a block model, outside the translucent ghost
        // mesh.
        float inner = (float) (s * 0.82);
        poseStack.pushPose();
        poseStack.translate(center.x() - cam.x, center.y() - cam.y, center.z() - cam.z);
        poseStack.rotate(rot);
        poseStack.scale(inner, inner, inner);
        poseStack.translate(-0.5f, -0.5f, -0.5f);
        model.submit(poseStack, out, LightCoordsUtil.pack(15, 15), OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
        // Thin frame cage around the cell
        double h = s / 2, t = 0.012;
        for (int ax = 0; ax < 3; ax++)
            for (double u : new double[] { -h, h })
                for (double v : new double[] { -h, h}) {
                    Vec off = ax == 0 ? a.y().mul(u).add(a.z().mul(v))
                            : ax == 1 ? a.x().mul(u).add(a.z().mul(v))
                            : a.x().mul(u).add(a.y().mul(v));
                    ghost.box(center.add(off), a.x(), a.y(), a.z(), ax == 0 ? h : t,
                            ax == 1 ? h : t, ax == 2 ? h : t,
                            Sprites.get("white_concrete"), 0xFFFFFFFF, LightCoordsUtil.pack(15, 15));
                }
    }

    private static void add(List<Mesh.Quad> target, Map<Integer, Mesh> meshes, int id) {
        // An id with no mesh adds nothing. Without a lens eye and target, or when the mesh has no
        // support quads (firstSupport < 0), every quad is copied.
        Mesh m = meshes.get(id);
        if (m == null) return;
        // While a photo lens is active, drop the support quads that lie
        // between the lens and its target.
        Vec eye = PhotoCamera.lensEye();
        Vec aim = PhotoCamera.lensTarget();
        if (eye == null || aim == null || m.firstSupport < 0) {
            target.addAll(m.quads);
            return;
        }
        for (int i = 0; i < m.quads.size(); i++) {
            Mesh.Quad q = m.quads.get(i);
            // Quads before firstSupport are always kept; from firstSupport on, those in sight of
            // the lens are dropped.
            if (i < m.firstSupport || !inSight(q, eye, aim)) target.add(q);
        }
    }

    /** Does the quad stand between the lens and the sight segment? */
    private static boolean inSight(Mesh.Quad q, Vec eye, Vec aim) {
        // Works in the XZ plane only, using the average of the four corners as the quad's center,
        // so height is ignored. t is the projection onto eye→aim as a fraction of its length; only
        // 0.02 to 1.05 counts. For example, with eye (0, 0), aim (10, 0) and center (5, 1): t =
        // 0.5, distance 1 < 1.8, so the quad is in sight.
        double cx = 0, cz = 0;
        for (int k = 0; k < 4; k++) { cx += q.pos()[k * 3] / 4; cz += q.pos()[k * 3 + 2] / 4; }
        double dx = aim.x() - eye.x(), dz = aim.z() - eye.z();
        double len2 = dx * dx + dz * dz;
        // A sight line with almost no horizontal length, lens straight above or below the target,
        // hides nothing.
        if (len2 < 1e-6) return false;
        double t = ((cx - eye.x()) * dx + (cz - eye.z()) * dz) / len2;
        if (t < 0.02 || t > 1.05) return false;
        double px = eye.x() + dx * t, pz = eye.z() + dz * t;
        // Horizontal distance from the sight line below 1.8 blocks.
        return Math.hypot(cx - px, cz - pz) < 1.8;
    }

    /**
     * Returns null for no player, a spectator or a non-coaster item; otherwise returns a mesh,
     * which stays empty for UNDO or when nothing is aimed.
     */
    private static Mesh buildToolOverlay(Minecraft mc, ClientLevel level, TrackGraph g) {
        LocalPlayer player = mc.player;
        if (player == null || player.isSpectator()) return null;
        Item held = player.getMainHandItem().getItem();
        if (!CoasterItems.ALL.contains(held)) return null;

        Mesh m = new Mesh();
        Vec3 e = player.getEyePosition();
        Vec3 l = player.getViewVector(1.0f);
        Vec eye = new Vec(e.x, e.y, e.z), look = new Vec(l.x, l.y, l.z).normalize();

        if (held == CoasterItems.TRACK_BUILDER) {
            TrackNode active = g.node(ClientTrackStore.activeNode);
            // The active node is marked only while it is an open end with no outgoing segment;
            // other open ends blink, shown for 10 ticks and hidden for 10 (gameTime / 10 % 2).
            if (active != null && g.outgoing(active.id()) == null)
                marker(m, active.pose().pos(), 0.35, MARK);
            // Endpoints that can still continue, blinking slowly
            if (level.getGameTime() / 10 % 2 == 0)
                for (TrackNode n : g.nodes())
                    if (g.outgoing(n.id()) == null && (active == null || n.id() != active.id()))
                        marker(m, n.pose().pos(), 0.25, 0xFFFFFFFF);

            // A picked node takes priority; otherwise a long raycast picks a block point as the
            // target.
            TrackNode picked = TrackTools.pickNode(g, eye, look, TrackEditor.REACH, TrackEditor.BUILDER_PICK_RADIUS);
            if (picked != null) {
                marker(m, picked.pose().pos(), 0.45, 0xFF80C0FF);
            } else {
                BlockHitResult bhr = TrackEditor.longRaycast(level, player);
                if (bhr != null) {
                    Vec target = TrackEditor.pointFor(bhr.getBlockPos(), bhr.getDirection());
                    if (active != null && g.outgoing(active.id()) == null) {
                        double d = target.sub(active.pose().pos()).length();
                        // Segment length from the active node must be 3 to 40 to be valid. The
                        // ghost track is drawn only from a distance of 1, so d = 2 shows a red
                        // ghost and marker while d = 0.5 shows only the red marker.
                        boolean ok = d >= 3 && d <= 40;
                        if (d >= 1) {
                            TrackTools.Placement pl = TrackTools.withNewPoint(g, active.id(), target);
                            ghostTrack(m, pl.samples(), ok ? GOOD : BAD);
                        }
                        marker(m, target, 0.3, ok ? GOOD : BAD);
                    } else {
                        marker(m, target, 0.3, GOOD);
                    }
                }
            }
        } else if (held == CoasterItems.TILT_TOOL || held == CoasterItems.ERASER) {
            // Tilt tool and eraser pick nodes within 1.2; the eraser marks its pick red.
            TrackNode picked = TrackTools.pickNode(g, eye, look, TrackEditor.REACH, 1.2);
            if (picked != null)
                marker(m, picked.pose().pos(), 0.45, held == CoasterItems.ERASER ? BAD : 0xFF80C0FF);
        } else if (held == CoasterItems.UNDO) {
            // no world overlay
        } else {
            // Remaining coaster items pick a track position; the two train items use a wider 1.5
            // radius. The whole picked segment is outlined from frames every 0.5 blocks, and the
            // end frame is included only when the length is a multiple of 0.5.
            TrackPos pos = TrackTools.pickTrack(g, eye, look, TrackEditor.REACH,
                    held == CoasterItems.TRAIN_SITDOWN
                            || held == CoasterItems.TRAIN_INVERTED ? 1.5 : 1.2);
            if (pos != null) {
                TrackSegment seg = g.segment(pos.segment());
                SegmentCurve c = g.curve(seg.id());
                List<Frame> frames = new ArrayList<>();
                for (double s = 0; s <= c.length(); s += 0.5) frames.add(c.frameAt(s));
                ghostTrack(m, frames, 0xFFFFFFFF);
            }
        }
        return m;
    }

    /**
     * For each consecutive pair of frames: two thin tubes at ±0.42 and a thicker one at (0,
     * -0.34), all fully lit with a white sprite; fewer than two frames draws nothing.
     */
    private static void ghostTrack(Mesh m, List<Frame> frames, int color) {
        TextureAtlasSprite white = Sprites.white();
        for (int i = 0; i + 1 < frames.size(); i++) {
            Frame a = frames.get(i), b = frames.get(i + 1);
            m.tube(a, b, 0.42, 0, 0.09, 0.09, white, color, FULL, FULL, 0f, 1f);
            m.tube(a, b, -0.42, 0, 0.09, 0.09, white, color, FULL, FULL, 0f, 1f);
            m.tube(a, b, 0, -0.34, 0.17, 0.17, white, color, FULL, FULL, 0f, 1f);
        }
    }

    /**
     * Axis-aligned cube of the given half size around p, fully lit and tinted with color.
     */
    private static void marker(Mesh m, Vec p, double half, int color) {
        m.box(p, new Vec(1, 0, 0), Vec.UP, new Vec(0, 0, 1), half, half, half,
                Sprites.white(), color, FULL);
    }

}
