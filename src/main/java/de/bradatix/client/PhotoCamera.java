package de.bradatix.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import de.bradatix.BradaTix;
import de.bradatix.block.CoasterBlocks;
import de.bradatix.math.Frame;
import de.bradatix.math.SegmentCurve;
import de.bradatix.math.Vec;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackAccess;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackTools;
import de.bradatix.train.CoasterTrainEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

/**
 * Fotobox logic:
 * <ul>
 *   <li><b>Scanning</b>: every 2 s, the loaded chunks around the player are scanned
 *       for photo booth / screen blocks; only sections whose palette may contain
 *       such a block are unpacked.</li>
 *   <li><b>Triggering</b>: per booth, every client tick, the nearest occupied train
 *       heading towards the booth is tracked. A shot is triggered once it is within
 *       the trigger radius and its distance stops shrinking. Cooldown: 5 s for
 *       riders, 30 s otherwise.</li>
 *   <li><b>Capture</b>: a marker entity becomes the camera with the HUD hidden; a
 *       {@link Screenshot} grabs the frame, the image is downscaled to 480 px width
 *       and registered as a client texture (backlog: most recent 24).</li>
 * </ul>
 */
public final class PhotoCamera {

    private PhotoCamera() {}

    /** One entry from the backlog. */
    public record Photo(Identifier texture, int width, int height, int ride) {}

    /** A photo screen: position, view direction, nearby ride and the number of
     * matching screens following it clockwise. */
    public record Screen(BlockPos pos, Direction facing, int ride, int index) {}

    /** Scan interval in ticks. */
    private static final int SCAN_TICKS = 40;
    /** Scan radius around the player in chunks. */
    private static final int SCAN_CHUNKS = 6;
    /** Downscaled image width (height proportional). */
    private static final int PHOTO_WIDTH = 480;
    /** Most recent photos kept in the backlog. */
    private static final int KEEP = 24;
    /** Base trigger distance in blocks. */
    private static final double TRIGGER = 10.0;
    /** Cooldown in ticks when the local player rides the train. */
    private static final int PAUSE = 100;
    /** Cooldown in ticks for other trains. */
    private static final int PAUSE_OTHERS = 600;
    /** Booths farther from the player than this are not watched. */
    private static final double RANGE = 96.0;

    /**
     * Booth positions, rebuilt from scratch on every scan.
     */
    private static final List<BlockPos> BOOTHS = new ArrayList<>();
    /** Photo screens found by the last scan. */
    private static final List<Screen> SCREENS = new ArrayList<>();

    /** Photo screens found by the last scan. */
    public static List<Screen> screens() {
        return SCREENS;
    }
    /**
     * Newest first; capped at KEEP, and evicted photos have their textures released.
     */
    private static final LinkedList<Photo> PHOTOS = new LinkedList<>();
    /** Last measured distance per booth — detects when the train stops approaching. */
    private static final Map<BlockPos, double[]> APPROACH = new HashMap<>();
    private static final Map<BlockPos, Long> LAST_SHOT = new HashMap<>();
    /**
     * Starts at 0, so the first tick with a level scans at once.
     */
    private static int scanTimer;
    private static int counter;

    /** Number of photos stored so far. */
    public static volatile int taken;

    // Pending capture.
    private static Marker lens;
    private static Entity cameraBefore;
    private static boolean hideGuiBefore;
    private static int lensRide = -1;
    private static Vec lensEye;
    private static Vec lensTarget;

    /** Whether the local player rides the photographed train (flash, sound and message). */
    private static boolean lensSelf;
    private static TextureTarget spare;
    private static boolean spareFilled;
    private static int lensTicks;
    /** Remaining ticks of the shutter flash. */
    private static int flash;

    public static List<Photo> photos(int ride) {
        List<Photo> out = new ArrayList<>();
        for (Photo p : PHOTOS) {
            if (p.ride() == ride) {
                out.add(p);
            }
        }
        return out;
    }

    public static void tick(Minecraft mc) {
        // Forgets scan results without a level so positions from a previous world are not watched.
        if (mc.level == null || mc.player == null) {
            BOOTHS.clear();
            SCREENS.clear();
            return;
        }
        if (flash > 0) {
            flash--;
        }
        // While a shot is pending: finish once the frame was copied, at the latest after a few ticks.
        if (lens != null) {
            // lensTicks starts at 0, so the shot is finished on the fourth tick even if no frame
            // was copied; returning skips scanning and watching while it is pending.
            if (spareFilled || ++lensTicks > 3) {
                finishShot(mc);
            }
            return;
        }
        if (--scanTimer <= 0) {
            scanTimer = SCAN_TICKS;
            scan(mc.level, mc.player.blockPosition());
        }
        for (BlockPos booth : BOOTHS) {
            // Compared squared: 96 blocks is 9216.
            if (booth.distSqr(mc.player.blockPosition()) > RANGE * RANGE) {
                continue;
            }
            watch(mc, booth);
            // Only one capture at a time, since the lens state is shared.
            if (lens != null) {
                break;
            }
        }
    }

    /** Scans the loaded chunks around the player; only sections whose palette may
     * contain a photo block are unpacked. */
    private static void scan(ClientLevel level, BlockPos center) {
        BOOTHS.clear();
        List<BlockPos[]> found = new ArrayList<>();
        int cx = SectionPos.blockToSectionCoord(center.getX());
        int cz = SectionPos.blockToSectionCoord(center.getZ());
        for (int x = cx - SCAN_CHUNKS; x <= cx + SCAN_CHUNKS; x++) {
            for (int z = cz - SCAN_CHUNKS; z <= cz + SCAN_CHUNKS; z++) {
                // Passing false returns null for chunks that are not loaded instead of loading
                // them.
                LevelChunk chunk = level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
                if (chunk == null) {
                    continue;
                }
                LevelChunkSection[] sections = chunk.getSections();
                for (int i = 0; i < sections.length; i++) {
                    LevelChunkSection section = sections[i];
                    if (section == null || section.hasOnlyAir()
                            || !section.maybeHas(PhotoCamera::isPhotoBlock)) {
                        continue;
                    }
                    // Converts the array index to the section's Y, so worlds whose bottom is not
                    // at y 0 still get correct block positions.
                    int baseY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(i));
                    for (int by = 0; by < 16; by++) {
                        for (int bz = 0; bz < 16; bz++) {
                            for (int bx = 0; bx < 16; bx++) {
                                BlockState st = section.getBlockState(bx, by, bz);
                                if (!isPhotoBlock(st)) {
                                    continue;
                                }
                                BlockPos pos = new BlockPos(
                                        SectionPos.sectionToBlockCoord(x) + bx, baseY + by,
                                        SectionPos.sectionToBlockCoord(z) + bz);
                                if (st.is(CoasterBlocks.PHOTO_BOOTH)) {
                                    BOOTHS.add(pos);
                                } else {
                                    found.add(new BlockPos[]{pos});
                                }
                            }
                        }
                    }
                }
            }
        }
        // For each screen, count the matching screens following it clockwise (at most 16).
        SCREENS.clear();
        for (BlockPos[] entry : found) {
            BlockPos pos = entry[0];
            BlockState st = level.getBlockState(pos);
            if (!st.is(CoasterBlocks.PHOTO_SCREEN)) {
                continue;
            }
            Direction facing = st.getValue(HorizontalDirectionalBlock.FACING);
            int index = 0;
            // Counts same-facing screens in an unbroken run towards the clockwise side of the
            // facing: in a row of three, the end with two such neighbours gets 2 and the far end
            // 0.
            BlockPos p = pos.relative(facing.getClockWise());
            while (index < 16) {
                BlockState cur = level.getBlockState(p);
                if (!cur.is(CoasterBlocks.PHOTO_SCREEN)
                        || cur.getValue(HorizontalDirectionalBlock.FACING) != facing) {
                    break;
                }
                index++;
                p = p.relative(facing.getClockWise());
            }
            // Ride of the nearest station within 48 blocks of the screen's centre, or -1.
            int ride = rideNear(new Vec(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), 48);
            SCREENS.add(new Screen(pos, facing, ride, index));
        }
    }

    private static boolean isPhotoBlock(BlockState st) {
        return st.is(CoasterBlocks.PHOTO_BOOTH) || st.is(CoasterBlocks.PHOTO_SCREEN);
    }

    /** The ride near a position: the ride of the station segment within range nearest
     * to the point, or -1. */
    private static int rideNear(Vec p, double range) {
        TrackGraph g = TrackAccess.CLIENT_GRAPH;
        int best = -1;
        double bestD = range;
        for (TrackSegment seg : g.segments()) {
            if (seg.type() != SegmentType.STATION) {
                continue;
            }
            SegmentCurve curve = g.curve(seg.id());
            // Samples every 2 blocks along the curve, so the distance is approximate and the
            // curve's end is missed unless the length is a multiple of 2.
            for (double s = 0; s <= curve.length(); s += 2) {
                double d = curve.frameAt(s).pos().sub(p).length();
                if (d < bestD) {
                    bestD = d;
                    best = seg.id();
                }
            }
        }
        return best < 0 ? -1 : rideOf(best);
    }

    /** A ride's ID derived from the segment — the lowest ID among the segments
     * connected to it, or -1. */
    private static int rideOf(int segment) {
        // An empty connected set leaves MAX_VALUE and yields -1.
        int min = Integer.MAX_VALUE;
        for (int id : TrackTools.connectedSegments(
                TrackAccess.CLIENT_GRAPH, segment)) {
            min = Math.min(min, id);
        }
        return min == Integer.MAX_VALUE ? -1 : min;
    }

    /** Trigger check for one booth: the booth sights the nearest occupied train within
     * 60 blocks that is heading towards it, and starts a shot once that train is in
     * range and no longer getting closer. */
    private static void watch(Minecraft mc, BlockPos booth) {
        // Sight point: centre of the booth block, 0.7 above its base.
        Vec eye = new Vec(booth.getX() + 0.5, booth.getY() + 0.7, booth.getZ() + 0.5);
        double bestDist = Double.MAX_VALUE;
        Vec bestTarget = null;
        CoasterTrainEntity bestTrain = null;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof CoasterTrainEntity train) || !train.hasTrack()
                    || train.getPassengers().isEmpty()) {
                continue;
            }
            // 60 blocks, compared squared.
            if (train.distanceToSqr(eye.x(), eye.y(), eye.z()) > 60.0 * 60.0) {
                continue;
            }
            Frame frame = train.bodyFrame(TrackAccess.CLIENT_GRAPH, 0, 1f);
            // Reversed when the train runs backwards, so dir always points where the train is
            // moving.
            Vec dir = frame.tangent().mul(train.speed() < 0 ? -1 : 1);
            // Measure against the local player's head if riding, otherwise against the riders' average eye position.
            Vec head;
            if (train.getPassengers().contains(mc.player)) {
                Vec3 ee = mc.player.getEyePosition();
                head = new Vec(ee.x, ee.y, ee.z);
            } else {
                double mx = 0;
                double my = 0;
                double mz = 0;
                for (Entity p : train.getPassengers()) {
                    Vec3 ee = p.getEyePosition();
                    mx += ee.x;
                    my += ee.y;
                    mz += ee.z;
                }
                // Never zero: trains without passengers were skipped above.
                int n = train.getPassengers().size();
                head = new Vec(mx / n, my / n, mz / n);
            }
            double dist = head.sub(eye).length();
            // Angle between heading and line to the booth must not be more than ~66° —
            // filters out trains not heading towards the booth.
            if (dist > 0.1 && dir.dot(eye.sub(head)) < 0.4 * dist) {
                continue;
            }
            if (dist < bestDist) {
                bestDist = dist;
                // Aim slightly ahead of the heads along the direction of travel.
                bestTarget = head.add(dir.mul(Math.abs(train.speed()) * LEAD_TICKS / 20.0));
                bestTrain = train;
            }
        }
        // MAX_VALUE at first, so the first sighting counts as approaching.
        double[] state = APPROACH.computeIfAbsent(booth, k -> new double[]{Double.MAX_VALUE});
        double previous = state[0];
        // Stored every tick, including MAX_VALUE when no train qualifies, so a returning train
        // counts as approaching again.
        state[0] = bestDist;
        long now = mc.level.getGameTime();
        // Trigger radius grows with speed: 0.3 blocks per unit of speed.
        double trigger = bestTrain == null ? TRIGGER
                : TRIGGER + Math.abs(bestTrain.speed()) * 0.3;
        // A shot starts on a tick where the train is inside the radius and closer than on the
        // previous tick; at speed 20 the radius is 16 blocks.
        if (bestTarget == null || bestDist > trigger || bestDist >= previous) {
            return; // out of range, or no longer getting closer
        }
        // Cooldown: riders 5 s, uninvolved spectators 30 s.
        boolean selfShot = bestTrain.getPassengers().contains(mc.player);
        // The default is MIN_VALUE / 2 so that now minus it cannot overflow and a booth's first
        // shot always passes the cooldown.
        if (now - LAST_SHOT.getOrDefault(booth, Long.MIN_VALUE / 2) < (selfShot ? PAUSE : PAUSE_OTHERS)) {
            return;
        }
        // Stamped before the capture so this booth cannot fire again while it runs.
        LAST_SHOT.put(booth, now);
        lensSelf = bestTrain.getPassengers().contains(mc.player);
        BradaTix.LOGGER.debug(
                "Fotobox {}: Zug mit {} Fahrgästen in {} m, Tempo {} m/s",
                booth.toShortString(), bestTrain.getPassengers().size(),
                Math.round(bestDist), Math.round(Math.abs(bestTrain.speed())));
        startShot(mc, eye, bestTarget, rideOf(bestTrain.frameSegment()));
    }

    /** Aim lead in ticks at the current speed. */
    private static final double LEAD_TICKS = 0.5;
    /** Lens field of view in degrees. */
    public static final float LENS_FOV = 45f;

    private static void startShot(Minecraft mc, Vec eye, Vec target, int ride) {
        Vec d = target.sub(eye);
        // Game convention: yaw 0 looks along +Z and a target towards +X gives -90; pitch is
        // negative for a target above the eye.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x(), d.z()));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y(), Math.hypot(d.x(), d.z())));
        // Serves only as the camera entity for the capture.
        lens = new Marker(EntityTypes.MARKER, mc.level);
        lens.snapTo(eye.x(), eye.y(), eye.z(), yaw, pitch);
        // Camera and HUD state are saved so finishShot can put them back.
        cameraBefore = mc.getCameraEntity();
        hideGuiBefore = mc.gui.hud.isHidden();
        setHudHidden(mc, true);
        mc.setCameraEntity(lens);
        lensRide = ride;
        lensEye = eye;
        lensTarget = target;
        // Cleared so the copy made in beforeRender belongs to this shot.
        spareFilled = false;
        lensTicks = 0;
    }

    /** Where the pending shot looks from; null if none is running. */
    public static Vec lensEye() {
        return lens != null ? lensEye : null;
    }

    /** Aim point of the pending shot. */
    public static Vec lensTarget() {
        return lens != null ? lensTarget : null;
    }

    /** Whether a shot capture is currently running. */
    public static boolean lensActive() {
        return lens != null;
    }

    /**
     * While a shot is pending, copies the main target into the spare target once;
     * if a copy already exists, the shot is finished instead.
     */
    public static void beforeRender(RenderTarget main) {
        if (lens == null || main.getColorTexture() == null) {
            return;
        }
        // A copy already exists, so the main target now holds a frame rendered through the lens
        // and the shot can be taken.
        if (spareFilled) {
            finishShot(Minecraft.getInstance());
            return;
        }
        // Recreated when the window size changes; the old buffers are destroyed first.
        if (spare == null || spare.width != main.width || spare.height != main.height) {
            if (spare != null) {
                spare.destroyBuffers();
            }
            spare = new TextureTarget("bradatix photo spare",
                    main.width, main.height, main.getColorTexture().getFormat(), null);
        }
        spare.copyColorFrom(main);
        spareFilled = true;
    }

    /** Source for the blit: the spare copy while a shot is pending, else the main target. */
    public static GpuTextureView blitSource(
            RenderTarget main) {
        // While a shot is pending, the blit shows the copied frame rather than the lens view being
        // rendered into the main target.
        return lens != null && spareFilled && spare != null
                ? spare.getColorTextureView()
                : main.getColorTextureView();
    }

    private static void finishShot(Minecraft mc) {
        // Copied to locals because the callback may run after the finally block has reset the lens
        // state.
        int ride = lensRide;
        boolean self = lensSelf;
        try {
            // finally restores camera and HUD even if taking the screenshot throws.
            Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), img -> store(mc, img, ride, self));
        } finally {
            // Falls back to the player when there was no previous camera entity.
            mc.setCameraEntity(cameraBefore != null ? cameraBefore : mc.player);
            setHudHidden(mc, hideGuiBefore);
            lens = null;
            // Flash and sound only when the local player rides the photographed train.
            if (lensSelf) {
                // Eight ticks of flash: alpha is capped at 220 on the first, then 210, 180 and so
                // on down to 30.
                flash = 8;
                if (mc.player != null) {
                    mc.player.playSound(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1f, 1.4f);
                }
            }
        }
    }

    /** Scales down off-thread; the texture is registered on the main thread. */
    private static void store(Minecraft mc, NativeImage full, int ride, boolean self) {
        Util.backgroundExecutor().execute(() -> {
            final NativeImage small;
            final int h;
            int w = PHOTO_WIDTH;
            // try-with-resources closes the full-size image once it is scaled.
            try (full) {
                // Keeps the aspect ratio: 1920×1080 becomes 480×270; the max(1, …) guards stop
                // zero sizes and division by zero.
                h = Math.max(1, full.getHeight() * w / Math.max(1, full.getWidth()));
                small = new NativeImage(w, h, false);
                full.resizeSubRectTo(0, 0, full.getWidth(), full.getHeight(), small);
            }
            // Texture registration and backlog changes happen on the main thread.
            mc.execute(() -> {
                // The counter makes each photo's texture id unique.
                Identifier id = BradaTix.id("photo/" + counter++);
                mc.getTextureManager().register(id,
                        new DynamicTexture(() -> "BradaTix photo", small));
                PHOTOS.addFirst(new Photo(id, w, h, ride));
                taken++;
                while (PHOTOS.size() > KEEP) {
                    mc.getTextureManager().release(PHOTOS.removeLast().texture());
                }
                if (self && mc.player != null) {
                    mc.player.sendOverlayMessage(Component.translatable(
                            "msg.bradatix.photo_taken"));
                }
            });
        });
    }

    /** Shows or hides the HUD by toggling it when its state differs. */
    static void setHudHidden(Minecraft mc, boolean hidden) {
        // The HUD only offers a toggle, so it is flipped only when the state differs; asking for
        // the current state does nothing.
        if (mc.gui.hud.isHidden() != hidden) {
            mc.gui.hud.toggle();
        }
    }

    /** Shutter flash: brief white fade, only for the rider's own shot. */
    public static void renderFlash(GuiGraphicsExtractor g,
            DeltaTracker delta) {
        if (flash <= 0) {
            return;
        }
        int a = Math.min(220, flash * 30);
        // Alpha goes in the top byte over white.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), (a << 24) | 0xFFFFFF);
    }
}
