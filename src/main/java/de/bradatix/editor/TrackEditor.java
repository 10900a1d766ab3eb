package de.bradatix.editor;

import de.bradatix.CoasterEntities;
import de.bradatix.CoasterSounds;
import de.bradatix.element.ElementKind;
import de.bradatix.math.Frame;
import de.bradatix.math.Pose;
import de.bradatix.math.Vec;
import de.bradatix.net.CoasterNetwork;
import de.bradatix.track.Blueprint;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackCodecs;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackPos;
import de.bradatix.track.TrackState;
import de.bradatix.track.TrackTools;
import de.bradatix.train.CarOptions;
import de.bradatix.train.CarStyle;
import de.bradatix.train.CarType;
import de.bradatix.train.CoasterTrainEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side track building: the Builder places a chain of connected points, clicking an
 * existing point continues, branches or merges there, and the other tools (paint, design,
 * supports, switches, tilt, erase, trains) act on the point or track being aimed at.
 */
public final class TrackEditor {

    /** Server reach for aiming, in blocks. */
    public static final double REACH = 48.0;

    /** Pick radius around a node for the Builder. */
    public static final double BUILDER_PICK_RADIUS = 0.8;

    /** Rail height in blocks. */
    public static final double RAIL_HEIGHT = 0.5;

    /** Allowed distance between a new point and the active endpoint. */
    private static final double MIN_POINT_DISTANCE = 3.0;
    private static final double MAX_POINT_DISTANCE = 40.0;
    /** How many editor steps the undo remembers per player. */
    private static final int MAX_UNDO = 50;
    /** Minimum car count for land trains, also used for the test run. */
    private static final int TRAIN_CARS = 4;

    private TrackEditor() {}

    /** The train the next placement uses. */
    public record TrainChoice(CarType type,
                              CarStyle style, int color, int cars, int options) {
        public static final TrainChoice DEFAULT = new TrainChoice(
                CarType.SITDOWN, CarStyle.STANDARD, 14, 4, 0);

        /** A single log boat for flume tracks. */
        public static final TrainChoice LOG_BOAT = new TrainChoice(
                CarType.SITDOWN, CarStyle.LOG, 12, 1,
                new CarOptions(0, false, true, false, -1, 12, false).pack());
    }

    private static final class Session {
        /** The endpoint of the track being built (0 = nothing started). */
        int activeNode;
        /** Design applied by the design tool. */
        de.bradatix.track.TrackLook designLook = de.bradatix.track.TrackLook.DEFAULT;
        /** Newly built track hangs from the rail when set (inverted coaster). */
        boolean hanging;
        /** The track currently being built is a water flume. */
        boolean flume;
        /** What the next placed train is. */
        TrainChoice trainChoice = TrainChoice.DEFAULT;
        /** The next building click starts a NEW chain from the active endpoint. */
        boolean branch;
        /** The next building click extends backwards from the active endpoint. */
        boolean backward;
        /** Whether the one-time train hint was already shown. */
        boolean trainHintShown;
        final Deque<TrackCodecs.Snapshot> undo = new ArrayDeque<>();
    }

    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private static Session session(ServerPlayer p) {
        return SESSIONS.computeIfAbsent(p.getUUID(), u -> new Session());
    }

    /** The endpoint being built, for client feedback. */
    public static int activeNode(ServerPlayer p) {
        return session(p).activeNode;
    }

    private static Vec eye(ServerPlayer p) {
        Vec3 e = p.getEyePosition();
        return new Vec(e.x, e.y, e.z);
    }

    private static Vec look(ServerPlayer p) {
        Vec3 l = p.getViewVector(1.0f);
        return new Vec(l.x, l.y, l.z).normalize();
    }

    private static void setActive(ServerPlayer p, int node) {
        session(p).activeNode = node;
        session(p).branch = false;
        session(p).backward = false;
        CoasterNetwork.sendEditorState(p, node);
    }

    private static void remember(ServerPlayer p, TrackGraph g) {
        Deque<TrackCodecs.Snapshot> undo = session(p).undo;
        undo.push(TrackCodecs.Snapshot.of(g));
        while (undo.size() > MAX_UNDO) undo.removeLast();
    }

    private static void commit(ServerPlayer p, TrackState state) {
        state.changed(p.level());
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                CoasterSounds.PLACE, SoundSource.PLAYERS, 0.6f, 1.2f);
    }

    /**
     * Builder click: an aimed existing point wins when it is about as close as the clicked
     * block (continue, branch or merge there); otherwise a new point goes into the air block
     * in front of the clicked face.
     */
    public static void builderClick(ServerPlayer p, BlockPos clicked, net.minecraft.core.Direction face) {
        if (clicked == null) {
            // No block sent by the client: find one with the long ray.
            BlockHitResult hit = longRaycast(p.level(), p);
            if (hit != null) { clicked = hit.getBlockPos(); face = hit.getDirection(); }
        }
        TrackState state = TrackState.get(p.level());
        TrackGraph g = state.graph();
        de.bradatix.track.TrackNode picked =
                TrackTools.pickNode(g, eye(p), look(p), REACH, BUILDER_PICK_RADIUS);
        double pickedDist = picked == null ? Double.MAX_VALUE : picked.pose().pos().sub(eye(p)).length();
        double blockDist = clicked == null ? Double.MAX_VALUE
                : Vec3.atCenterOf(clicked).distanceTo(p.getEyePosition());
        if (picked != null && pickedDist <= blockDist + 0.5) {
            nodeClick(p, state, picked);
        } else if (clicked != null) {
            BlockPos air = face == net.minecraft.core.Direction.UP ? clicked.above() : clicked.relative(face);
            placePoint(p, state, new Vec(air.getX() + 0.5, air.getY() + 0.5, air.getZ() + 0.5));
        } else {
            Msg.info(p, "click_ground");
        }
    }

    /**
     * Ray of {@link #REACH} blocks to the first block outline (fluids pass); null when
     * nothing is hit.
     */
    public static BlockHitResult longRaycast(net.minecraft.world.level.Level level,
                                             Entity viewer) {
        Vec3 eye = viewer.getEyePosition();
        Vec3 end = eye.add(viewer.getViewVector(1f).scale(REACH));
        BlockHitResult hit = level.clip(new net.minecraft.world.level.ClipContext(
                eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                net.minecraft.world.level.ClipContext.Fluid.NONE, viewer));
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK ? hit : null;
    }

    /**
     * The center of the air block in front of the clicked face (above it for top faces).
     */
    public static Vec pointFor(BlockPos clicked, net.minecraft.core.Direction face) {
        BlockPos air = face == net.minecraft.core.Direction.UP ? clicked.above() : clicked.relative(face);
        return new Vec(air.getX() + 0.5, air.getY() + 0.5, air.getZ() + 0.5);
    }

    /** Clicked an existing point: connect, extend (backwards when marked) or branch from it. */
    private static void nodeClick(ServerPlayer p, TrackState state,
                                  de.bradatix.track.TrackNode node) {
        TrackGraph g = state.graph();
        Session s = session(p);
        de.bradatix.track.TrackNode active = g.node(s.activeNode);
        boolean activeOpen = active != null
                && (g.outgoing(active.id()) == null || s.branch);
        boolean midTrack = g.incoming(node.id()) != null && g.outgoing(node.id()) != null;
        double dist = active == null ? Double.MAX_VALUE
                : node.pose().pos().sub(active.pose().pos()).length();

        // Backward mode: clicking another free end connects it to the chain's start.
        if (s.backward && active != null && g.incoming(active.id()) == null
                && node.id() != active.id() && g.outgoing(node.id()) == null) {
            if (dist > MAX_POINT_DISTANCE) { Msg.warn(p, "too_far"); return; }
            remember(p, g);
            TrackTools.connectSmooth(g, node.id(), active.id());
            commit(p, state);
            setActive(p, 0);
            Msg.ok(p, "loop_closed");
            reportTestRun(p, g, true);
            return;
        }

        // Connecting to a chain's start closes it; connecting to a used point merges.
        if (activeOpen && node.id() != active.id()
                && (g.incoming(node.id()) == null || dist <= MAX_POINT_DISTANCE)) {
            if (dist > MAX_POINT_DISTANCE) { Msg.warn(p, "too_far"); return; }
            boolean merge = g.incoming(node.id()) != null;
            remember(p, g);
            if (merge) g.putNode(new de.bradatix.track.TrackNode(
                    node.id(), node.pose(), false, node.roll()));
            if (s.branch) g.putNode(new de.bradatix.track.TrackNode(
                    active.id(), active.pose(), false, active.roll()));
            TrackTools.connectSmooth(g, active.id(), node.id());
            commit(p, state);
            setActive(p, 0);
            Msg.ok(p, merge ? "merge_built" : "loop_closed");
            reportTestRun(p, g, true);
        } else if (g.outgoing(node.id()) == null) {
            // Free end: continue the chain here.
            setActive(p, node.id());
            Msg.info(p, "continue_here");
        } else if (g.incoming(node.id()) == null) {
            // Free start: continue this chain backwards here.
            setActive(p, node.id());
            s.backward = true;
            Msg.info(p, "continue_backward");
        } else if (midTrack || g.outgoing(node.id()) != null) {
            // Point inside a track: start a branch.
            setActive(p, node.id());
            s.branch = true;
            Msg.info(p, "branch_start");
        }
    }

    /** Clicked empty space: start a fresh single point, or extend the active chain. */
    private static void placePoint(ServerPlayer p, TrackState state, Vec target) {
        TrackGraph g = state.graph();
        Session s = session(p);
        de.bradatix.track.TrackNode active = g.node(s.activeNode);
        boolean branch = s.branch;
        if (active == null || (g.outgoing(active.id()) != null && !branch
                && !(s.backward && g.incoming(active.id()) == null))) {
            // Nothing to extend: this point begins a NEW track facing the crosshair direction.
            Vec look = look(p);
            Vec dir = new Vec(look.x(), 0.0, look.z()).normalize();
            if (dir == Vec.ZERO) dir = new Vec(0, 0, 1);
            remember(p, g);
            de.bradatix.track.TrackNode n = g.addNode(
                    Pose.level(target, snap(dir), 0.0), true);
            commit(p, state);
            setActive(p, n.id());
            Msg.ok(p, "start_placed");
            // Ask what kind of track to build.
            CoasterNetwork.askCarKind(p, s.hanging);
            return;
        }
        double dist = target.sub(active.pose().pos()).length();
        if (dist < MIN_POINT_DISTANCE) { Msg.warn(p, "too_close"); return; }
        if (dist > MAX_POINT_DISTANCE) { Msg.warn(p, "too_far"); return; }

        if (s.backward && g.incoming(active.id()) == null) {
            // Extending BACKWARDS: the new point becomes the chain's new start, the track
            // runs from the new point toward the old start.
            remember(p, g);
            Vec dir = active.pose().pos().sub(target);
            dir = new Vec(dir.x(), 0.0, dir.z()).normalize();
            if (dir == Vec.ZERO) dir = active.pose().dir();
            de.bradatix.track.TrackNode n =
                    g.addNode(Pose.level(target, dir, 0.0), true);
            TrackTools.connectSmooth(g, n.id(), active.id());
            // The old start now has a piece in front of it: re-smooth around it.
            TrackTools.resmoothAround(g, active.id());
            commit(p, state);
            setActive(p, n.id());
            s.backward = true;
            Msg.ok(p, "point_placed");
            return;
        }

        var placement = TrackTools.withNewPoint(g, active.id(), target);
        // Collision check must happen BEFORE committing: test the prepared samples against the world.
        java.util.List<Frame> samples = placement.samples();
        if (blocked(p.level(), samples)) { Msg.warn(p, "blocked_point"); return; }
        remember(p, g);
        boolean firstPiece = g.incoming(active.id()) == null;
        g.restore(placement.graph());
        if (branch) g.putNode(new de.bradatix.track.TrackNode(
                active.id(), active.pose(), false, active.roll()));
        if (firstPiece) applyNewTrackLook(g, s, placement.newSegment());
        commit(p, state);
        setActive(p, placement.newNode());
        Msg.ok(p, branch ? "switch_built" : "point_placed");
    }

    /**
     * A design's texture block id, validated: only registered blocks pass, anything else
     * becomes "" (the default). Bare names get the minecraft: prefix.
     */
    private static String validBlock(String id) {
        Identifier ident = Identifier.tryParse(id);
        if (ident == null || id.length() > 100) return "";
        return BuiltInRegistries.BLOCK.getOptional(ident).isPresent() ? ident.toString() : "";
    }

    /** Snap a horizontal direction to the nearest 45°. */
    private static Vec snap(Vec dir) {
        double a = Math.atan2(dir.z(), dir.x());
        a = Math.round(a / (Math.PI / 4.0)) * (Math.PI / 4.0);
        return new Vec(Math.cos(a), 0.0, Math.sin(a));
    }

    /** Menu clicks sent by the client. */
    public static void menuAction(ServerPlayer p, String action) {
        if (action.equals("undo")) undo(p);
        else if (action.equals("new_track")) {
            setActive(p, 0);
            Msg.info(p, "new_track");
        } else if (action.equals("kind:hanging") || action.equals("kind:standing")) {
            chooseCarKind(p, action.equals("kind:hanging"));
        } else if (action.equals("kind:flume")) {
            chooseFlume(p);
        } else if (action.startsWith("train:")) {
            // train:type,style,color,cars[,options]
            String[] v = action.substring(6).split(",");
            if (v.length >= 4) {
                try {
                    // Without the options field the train starts plain.
                    int opts = v.length >= 5
                            ? CarOptions.unpack(Integer.parseInt(v[4])).pack() : 0;
                    session(p).trainChoice = new TrainChoice(
                            CarType.byId(Integer.parseInt(v[0])),
                            CarStyle.byId(Integer.parseInt(v[1])),
                            Math.floorMod(Integer.parseInt(v[2]), 16),
                            Math.max(Integer.parseInt(v[1]) == CarStyle.MOUSE.ordinal() ? 1 : 2,
                                    Math.min(7, Integer.parseInt(v[3]))), opts);
                } catch (NumberFormatException ignored) {
                    // A malformed menu packet must never break the session.
                }
            }
        } else if (action.startsWith("look:")) {
            String[] v = action.substring(5).split(",", -1);
            if (v.length >= 4) {
                try {
                    // Field 5: LED hue (absent = off). Fields 6/7 are the player's own
                    // material picks ("minecraft:oak_planks"), validated server-side.
                    int led = v.length >= 5 ? Math.max(de.bradatix.track.TrackLook.NATURAL, Math.min(15, Integer.parseInt(v[4])))
                            : de.bradatix.track.TrackLook.NATURAL;
                    String rail = v.length >= 6 ? validBlock(v[5]) : "";
                    String support = v.length >= 7 ? validBlock(v[6]) : "";
                    session(p).designLook = new de.bradatix.track.TrackLook(
                            Integer.parseInt(v[0]), Integer.parseInt(v[1]),
                            Integer.parseInt(v[2]), Integer.parseInt(v[3]), false, led,
                            rail, support);
                } catch (NumberFormatException ignored) {
                    // stay on the previous design
                }
            }
        } else if (action.equals("park:now")) {
            de.bradatix.park.ParkManager.applyNow(p.level());
            Msg.ok(p, "visitors_now");
            CoasterNetwork.sendParkInfo(p);
        } else if (action.equals("park:get")) {
            CoasterNetwork.sendParkInfo(p);
        } else if (action.startsWith("park:visitors:")) {
            try {
                int pct = Integer.parseInt(action.substring("park:visitors:".length()));
                de.bradatix.park.ParkEconomy.get(p.level()).setVisitorPercent(pct);
                Msg.ok(p, pct == 0 ? "visitors_off" : "visitors_set", pct);
            } catch (NumberFormatException ignored) {
                // Malformed menu packet: keep the old value.
            }
            CoasterNetwork.sendParkInfo(p);
        } else if (action.startsWith("cargo:")) {
            // cargo:entityId,car,flag
            String[] v = action.substring("cargo:".length()).split(",");
            if (v.length == 3) {
                try {
                    Entity e = p.level().getEntity(Integer.parseInt(v[0]));
                    if (e instanceof CoasterTrainEntity t)
                        t.editCargo(p, Integer.parseInt(v[1]), v[2].equals("1"));
                } catch (NumberFormatException ignored) {
                    // stale menu packet
                }
            }
        } else if (action.startsWith("nodecontinue:")) {
            // Continue building at a node.
            try { continueAt(p, Integer.parseInt(action.substring("nodecontinue:".length()))); }
            catch (NumberFormatException ignored) { // malformed
            }
        } else if (action.startsWith("nodecut:")) {
            String[] v = action.substring("nodecut:".length()).split(",");
            if (v.length == 2) {
                try { cutAtNode(p, Integer.parseInt(v[0]), v[1].equals("before")); }
                catch (NumberFormatException ignored) { // malformed
                }
            }
        } else if (action.startsWith("node:")) {
            // Nudge one node by dx,dy,dz blocks.
            String[] v = action.substring("node:".length()).split(",");
            if (v.length == 4) {
                try {
                    moveNode(p, Integer.parseInt(v[0]), Double.parseDouble(v[1]),
                            Double.parseDouble(v[2]), Double.parseDouble(v[3]));
                } catch (NumberFormatException ignored) {
                    // malformed drag packet
                }
            }
        } else if (action.startsWith("move:")) {
            moveRide(p, action.substring("move:".length()));
        } else if (action.equals("terrain")) {
            buildTerrain(p);
        } else if (action.startsWith("rename:")) {
            renameRide(p, action.substring("rename:".length()));
        } else if (action.startsWith("element:")) {
            String[] parts = action.substring("element:".length()).split(":", 2);
            ElementKind kind = ElementKind.byKey(parts[0]);
            if (kind != null) appendElement(p, kind, parts.length > 1
                    ? parseValues(parts[1]) : kind.defaults());
        }
    }

    /**
     * A freshly started track takes the session's kind: the flume look when building water,
     * and the hanging flag in every case.
     */
    private static void applyNewTrackLook(TrackGraph g, Session s, int firstSegment) {
        for (int id : TrackTools.connectedSegments(g, firstSegment)) {
            de.bradatix.track.TrackSegment seg = g.segment(id);
            // Flume pieces keep their own look; others get the default flume look.
            de.bradatix.track.TrackLook look = s.flume
                    ? (seg.look().flume() ? seg.look() : de.bradatix.track.TrackLook.FLUME_DEFAULT)
                    : seg.look();
            g.replaceSegment(seg.withLook(look.withHanging(s.hanging)));
        }
    }

    /**
     * Placement mode: build a water track. Applied to the active track too, unless a
     * hanging train runs on it.
     */
    public static void chooseFlume(ServerPlayer p) {
        Session s = session(p);
        s.hanging = false;
        s.flume = true;
        // Water tracks carry boats.
        s.trainChoice = TrainChoice.LOG_BOAT;
        s.designLook = de.bradatix.track.TrackLook.FLUME_DEFAULT;
        TrackState state = TrackState.get(p.level());
        TrackGraph g = state.graph();
        de.bradatix.track.TrackNode active = g.node(s.activeNode);
        de.bradatix.track.TrackSegment any = active == null ? null
                : g.incoming(active.id()) != null ? g.incoming(active.id()) : g.outgoing(active.id());
        if (any != null) {
            java.util.Set<Integer> track = TrackTools.connectedSegments(
                    g, any.id());
            for (CoasterTrainEntity t : p.level().getEntities(CoasterEntities.TRAIN, e -> e.sim() != null))
                if (track.contains(t.sim().head.segment()) && t.carType().hangsBelow()) {
                    Msg.warn(p, "track_is_hanging");
                    return;
                }
            remember(p, g);
            for (int id : track) {
                // Flume pieces keep their look; everything else becomes the default flume.
                de.bradatix.track.TrackLook l = g.segment(id).look();
                g.replaceSegment(g.segment(id).withLook(l.flume()
                        ? l.withHanging(false) : de.bradatix.track.TrackLook.FLUME_DEFAULT));
            }
            commit(p, state);
        }
        Msg.ok(p, "kind_flume");
    }

    /** Kind toggle for the track being built, applied retroactively to the active chain. */
    public static void chooseCarKind(ServerPlayer p, boolean hanging) {
        Session s = session(p);
        s.hanging = hanging;
        boolean wasFlume = s.flume;
        s.flume = false;
        // Leaving flume mode resets the boat train and the flume design.
        if (s.trainChoice.style() == CarStyle.LOG) s.trainChoice = TrainChoice.DEFAULT;
        if (s.designLook.flume()) s.designLook = de.bradatix.track.TrackLook.DEFAULT;
        TrackState state = TrackState.get(p.level());
        TrackGraph g = state.graph();
        de.bradatix.track.TrackNode active = g.node(s.activeNode);
        de.bradatix.track.TrackSegment any = active == null ? null
                : g.incoming(active.id()) != null ? g.incoming(active.id()) : g.outgoing(active.id());
        if (any != null) {
            java.util.Set<Integer> track = TrackTools.connectedSegments(
                    g, any.id());
            for (CoasterTrainEntity t : p.level().getEntities(CoasterEntities.TRAIN, e -> e.sim() != null))
                if (track.contains(t.sim().head.segment()) && t.carType().hangsBelow() != hanging) {
                    Msg.warn(p, hanging ? "track_is_standing" : "track_is_hanging");
                    return;
                }
            remember(p, g);
            for (int id : track) {
                // Former flume pieces fall back to the default look.
                de.bradatix.track.TrackLook l = g.segment(id).look();
                if (wasFlume && l.flume()) l = de.bradatix.track.TrackLook.DEFAULT;
                g.replaceSegment(g.segment(id).withLook(l.withHanging(hanging)));
            }
            commit(p, state);
        }
        Msg.ok(p, hanging ? "kind_hanging" : "kind_standing");
    }

    /**
     * Support tool: remove the support at the aimed track spot, or add one there when none
     * exists and a support fits. Sneaking resets all support edits of the track.
     */
    public static void supportTool(ServerPlayer p, boolean sneaking) {
        TrackState state = TrackState.get(p.level());
        TrackGraph g = state.graph();
        TrackPos pos = TrackTools.pickTrack(g, eye(p), look(p), REACH, 1.5);
        if (pos == null) {
            Msg.info(p, "aim_at_track");
            return;
        }
        de.bradatix.track.TrackSegment seg = g.segment(pos.segment());
        if (sneaking) {
            remember(p, g);
            for (int id : TrackTools.connectedSegments(g, seg.id()))
                g.setSupportEdits(id, de.bradatix.track.SupportEdits.NONE);
            commit(p, state);
            Msg.ok(p, "supports_reset");
            return;
        }
        de.bradatix.track.SupportEdits e = g.supportEdits(seg.id());
        double s = pos.s();
        // Standing wooden track is supported everywhere unless a removal is nearby; other
        // track has automatic positions plus added ones.
        boolean lattice = seg.look().wooden() && !seg.look().hanging();
        boolean exists;
        if (lattice) {
            exists = true;
            for (double r : e.removed()) if (Math.abs(r - s) <= 1.5) exists = false;
        } else {
            exists = false;
            for (double a : de.bradatix.track.SupportPlanner.autoPositions(g.curve(seg.id()).length()))
                if (Math.abs(a - s) < de.bradatix.track.SupportEdits.RANGE && !e.removedNear(a)) exists = true;
            for (double a : e.added()) if (Math.abs(a - s) < de.bradatix.track.SupportEdits.RANGE) exists = true;
        }
        if (exists) {
            remember(p, g);
            g.setSupportEdits(seg.id(), e.withRemoved(s));
            commit(p, state);
            Msg.ok(p, "support_removed");
            return;
        }
        if (!lattice) {
            // Only add where a support fits, trying small shifts along the track.
            net.minecraft.server.level.ServerLevel level = p.level();
            de.bradatix.track.SupportPlanner.Ground ground = from -> groundBelow(level, from);
            de.bradatix.track.TrackClearance cl = new de.bradatix.track.TrackClearance(g);
            boolean room = false;
            for (double shift : new double[]{0.0, 1.0, -1.0, 2.0, -2.0}) {
                double at = Math.max(0.3, Math.min(
                        g.curve(seg.id()).length() - 0.3, s + shift));
                if (de.bradatix.track.SupportPlanner.single(seg.id(), at,
                        g.curve(seg.id()).frameAt(at), seg.look(), ground, cl) != null) {
                    room = true; break;
                }
            }
            if (!room) { Msg.warn(p, "support_no_room"); return; }
        }
        remember(p, g);
        g.setSupportEdits(seg.id(), e.withAdded(s));
        commit(p, state);
        Msg.ok(p, "support_added");
    }

    /** The ground top directly below a point (at most 96 blocks down), NaN if none. */
    private static double groundBelow(net.minecraft.server.level.ServerLevel level, Vec from) {
        int x = (int) Math.floor(from.x()), z = (int) Math.floor(from.z());
        int sy = (int) Math.floor(from.y());
        for (int y = sy; y >= level.getMinY() && sy - y < 96; y--) {
            var pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty())
                return y + 1;
        }
        return Double.NaN;
    }

    /** Comma-separated numbers from the element dialog (at most 16); unparsable ones become NaN. */
    private static double[] parseValues(String csv) {
        String[] v = csv.split(",");
        double[] out = new double[Math.min(v.length, 16)];
        for (int i = 0; i < out.length; i++) {
            try { out[i] = Double.parseDouble(v[i]); } catch (NumberFormatException ignored) { out[i] = Double.NaN; }
        }
        return out;
    }

    /** Append an element to the active chain with default values. */
    public static void appendElement(ServerPlayer p, ElementKind kind) {
        appendElement(p, kind, kind.defaults());
    }

    /** Append an element to the active chain with the given values. */
    public static void appendElement(ServerPlayer p, ElementKind kind, double[] values) {
        TrackState state = TrackState.get(p.level());
        TrackGraph g = state.graph();
        Session s = session(p);
        de.bradatix.track.TrackNode active = g.node(s.activeNode);
        boolean branch = s.branch;

        // Backward mode prepends the element before the chain start.
        if (s.backward && active != null && g.incoming(active.id()) == null) {
            // Movable elements can't be prepended.
            if (kind.movable()) { Msg.warn(p, "backward_no_platform"); return; }
            remember(p, g);
            int first = TrackTools.prependElement(g, active.id(), kind, values);
            commit(p, state);
            setActive(p, first);
            s.backward = true;
            Msg.ok(p, "element_added", Msg.element(kind.key));
            return;
        }

        if (active == null || (g.outgoing(active.id()) != null && !branch)) {
            Msg.warn(p, "need_start");
            return;
        }

        var build = kind.build(active.pose(), values);
        java.util.List<Frame> samples =
                TrackTools.sampleChain(active.pose(), build.poses(), build.tension());
        if (blocked(p.level(), samples)
                || TrackTools.hitsExistingTrack(g, samples, active.pose().pos(), 2.0)) {
            Msg.warn(p, "no_room", Msg.element(kind.key));
            return;
        }
        remember(p, g);
        boolean firstPiece = g.incoming(active.id()) == null;
        var last = TrackTools.appendElement(g, active.id(), kind, branch, values);
        if (firstPiece && g.outgoing(active.id()) != null) applyNewTrackLook(g, s, g.outgoing(active.id()).id());
        commit(p, state);
        setActive(p, last.id());
        Msg.ok(p, branch ? "switch_built" : "element_added", Msg.element(kind.key));
    }

    public static void undo(ServerPlayer p) {
        Deque<TrackCodecs.Snapshot> undo = session(p).undo;
        if (undo.isEmpty()) {
            Msg.info(p, "nothing_to_undo");
            return;
        }
        TrackState state = TrackState.get(p.level());
        TrackGraph restored = new TrackGraph();
        undo.pop().applyTo(restored);
        state.graph().restore(restored);
        state.changed(p.level());
        // Keep building where it makes sense: the active endpoint if it survived, else any end.
        Session s = session(p);
        TrackGraph g = state.graph();
        if (g.node(s.activeNode) == null) {
            int end = 0;
            for (de.bradatix.track.TrackNode n : g.nodes()) {
                if (g.outgoing(n.id()) == null && n.id() > end) end = n.id();
            }
            setActive(p, end);
        } else {
            CoasterNetwork.sendEditorState(p, s.activeNode);
        }
        Msg.ok(p, "undone");
    }

    public static void paint(ServerPlayer p, SegmentType type) {
        TrackState state = TrackState.get(p.level());
        TrackGraph g = state.graph();
        TrackPos pos = TrackTools.pickTrack(g, eye(p), look(p), REACH, 1.2);
        if (pos == null) {
            Msg.info(p, "aim_at_track");
            return;
        }
        de.bradatix.track.TrackSegment seg = g.segment(pos.segment());
        if (seg.type() == type) {
            Msg.info(p, "already_type", sectionName(type));
            return;
        }
        remember(p, g);
        g.replaceSegment(seg.withType(type));
        commit(p, state);
        Msg.ok(p, "painted", sectionName(type));
        reportTestRun(p, g, false);
    }

    private static Component sectionName(SegmentType type) {
        return Component.translatable("section.bradatix."
                + type.name().toLowerCase());
    }

    /**
     * Apply the session design to the whole track being aimed at. The shape is untouched;
     * each piece keeps its hanging flag.
     */
    public static void applyDesign(ServerPlayer p) {
        TrackState state = TrackState.get(p.level());
        TrackGraph g = state.graph();
        TrackPos pos = TrackTools.pickTrack(g, eye(p), look(p), REACH, 1.2);
        if (pos == null) {
            Msg.info(p, "aim_at_track");
            return;
        }
        de.bradatix.track.TrackLook look = session(p).designLook;
        remember(p, g);
        for (int id : TrackTools.connectedSegments(g, pos.segment())) {
            de.bradatix.track.TrackSegment seg = g.segment(id);
            // Flume pieces keep the flume style; a flume design on land track uses style 0.
            int style = seg.look().flume() ? de.bradatix.track.TrackLook.FLUME
                    : (look.flume() ? de.bradatix.track.TrackLook.STEEL : look.style());
            g.replaceSegment(seg.withLook(new de.bradatix.track.TrackLook(
                    style, look.spine(), look.rails(), look.support(), seg.look().hanging(),
                    look.led(), look.railBlock(), look.supportBlock())));
        }
        commit(p, state);
        Msg.ok(p, look.wooden() ? "design_wood" : "design_steel");
    }

    /**
     * The ride a menu action acts on: the active chain when it has track, otherwise the
     * track point nearest to the player within 24 blocks. -1 when there is none.
     */
    private static int rideNode(ServerPlayer p, TrackGraph g) {
        de.bradatix.track.TrackNode active = g.node(session(p).activeNode);
        if (active != null && (g.outgoing(active.id()) != null || g.incoming(active.id()) != null))
            return active.id();
        int best = -1;
        double bestD = 24.0 * 24.0;
        for (de.bradatix.track.TrackNode n : g.nodes()) {
            Vec q = n.pose().pos();
            double d = p.distanceToSqr(q.x(), q.y(), q.z());
            if (d < bestD) { bestD = d; best = n.id(); }
        }
        return best;
    }

    /**
     * Move one point by dx,dy,dz (each clamped to 4 blocks) and re-smooth around it.
     * Distance-checked server-side so packets can't move arbitrary nodes.
     */
    public static void moveNode(ServerPlayer p, int nodeId, double dx, double dy, double dz) {
        TrackState state = TrackState.get(p.level());
        TrackGraph g = state.graph();
        de.bradatix.track.TrackNode n = g.node(nodeId);
        if (n == null || !Double.isFinite(dx + dy + dz)) return;
        Vec pos = n.pose().pos();
        if (p.distanceToSqr(pos.x(), pos.y(), pos.z()) > 48.0 * 48.0) return;
        Vec d = new Vec(Math.max(-4, Math.min(4, dx)),
                Math.max(-4, Math.min(4, dy)), Math.max(-4, Math.min(4, dz)));
        remember(p, g);
        g.putNode(new de.bradatix.track.TrackNode(n.id(),
                new Pose(pos.add(d), n.pose().dir(), n.pose().up()),
                n.smooth(), n.roll()));
        TrackTools.resmoothAround(g, nodeId);
        commit(p, state);
        Msg.ok(p, "node_moved");
        reportTestRun(p, g, false);
    }

    /**
     * Make the given point the active endpoint: forward at a free end, backward at a free
     * start. Points inside a track are refused.
     */
    public static void continueAt(ServerPlayer p, int nodeId) {
        TrackGraph g = TrackState
                .get(p.level()).graph();
        de.bradatix.track.TrackNode n = g.node(nodeId);
        if (n == null) return;
        if (g.outgoing(nodeId) == null) {
            setActive(p, nodeId);
            Msg.info(p, "continue_here");
        } else if (g.incoming(nodeId) == null) {
            setActive(p, nodeId);
            session(p).backward = true;
            Msg.info(p, "continue_backward");
        } else {
            Msg.warn(p, "continue_mid");
        }
    }

    /** Split the ride at one point: remove the neighbouring segment on the chosen side. */
    public static void cutAtNode(ServerPlayer p, int nodeId, boolean before) {
        TrackState state =
                TrackState.get(p.level());
        TrackGraph g = state.graph();
        de.bradatix.track.TrackNode n = g.node(nodeId);
        if (n == null) return;
        de.bradatix.track.TrackSegment seg = before ? g.incoming(nodeId) : g.outgoing(nodeId);
        if (seg == null) { Msg.warn(p, "cut_none"); return; }
        // Segments belonging to a group can't be cut here.
        if (g.groupOf(seg.id()) != null) { Msg.warn(p, "cut_platform"); return; }
        remember(p, g);
        g.removeSegment(seg.id());
        commit(p, state);
        setActive(p, seg.from());
        Msg.ok(p, "cut_done");
    }

    /**
     * Rotate and shift the whole ride: "degrees,dx,dy,dz", rotation clamped to ±180° and
     * each shift to 16 blocks.
     */
    public static void moveRide(ServerPlayer p, String args) {
        String[] v = args.split(",");
        if (v.length != 4) return;
        final double deg;
        final int dx, dy, dz;
        try {
            deg = Math.max(-180, Math.min(180, Double.parseDouble(v[0])));
            dx = Math.max(-16, Math.min(16, Integer.parseInt(v[1])));
            dy = Math.max(-16, Math.min(16, Integer.parseInt(v[2])));
            dz = Math.max(-16, Math.min(16, Integer.parseInt(v[3])));
        } catch (NumberFormatException e) { return; }
        if (Double.isNaN(deg)) return;
        TrackState state =
                TrackState.get(p.level());
        TrackGraph g = state.graph();
        int node = rideNode(p, g);
        if (node < 0) { Msg.warn(p, "ride_none"); return; }
        remember(p, g);
        TrackTools.transformRide(g, node, Math.toRadians(deg),
                new Vec(dx, dy, dz));
        commit(p, state);
        CoasterNetwork.sendEditorState(p, session(p).activeNode);
        Msg.ok(p, "ride_moved");
    }

    /**
     * Fill ground under the ride: for each column near the track, dirt with a grass top from
     * the ground up to just below the track, where the ground is at most 6 blocks down.
     * Only replaceable blocks outside the track clearance are filled.
     */
    public static void buildTerrain(ServerPlayer p) {
        net.minecraft.server.level.ServerLevel level = p.level();
        TrackGraph g = TrackState
                .get(level).graph();
        int node = rideNode(p, g);
        de.bradatix.track.TrackSegment any = node < 0 ? null
                : g.outgoing(node) != null ? g.outgoing(node) : g.incoming(node);
        if (any == null) { Msg.warn(p, "ride_none"); return; }
        de.bradatix.track.TrackClearance cl = new de.bradatix.track.TrackClearance(g);
        java.util.Set<BlockPos> done = new java.util.HashSet<>();
        int placed = 0;
        for (int id : TrackTools.connectedSegments(g, any.id())) {
            if (g.hidden(id)) continue;
            de.bradatix.math.SegmentCurve curve = g.curve(id);
            for (double s = 0; s <= curve.length(); s += 0.5) {
                Frame f = curve.frameAt(s);
                if (Math.abs(f.tangent().y()) > 0.6 || f.up().y() < 0.7) continue; // skip steep and strongly banked spots
                Vec side = new Vec(f.right().x(), 0, f.right().z()).normalize();
                if (side == Vec.ZERO) continue;
                for (double lat = -2.5; lat <= 2.5; lat += 0.5) {
                    Vec q = f.pos().add(side.mul(lat));
                    boolean under = Math.abs(lat) <= 1.0;
                    // Directly under the track the fill stays lower than beside it.
                    int top = (int) Math.floor(f.pos().y() + (under ? -0.6 : 0.2));
                    var col = BlockPos.containing(q.x(), top, q.z());
                    if (!done.add(new BlockPos(col.getX(), 0, col.getZ()))) continue;
                    int ground = top;
                    while (ground > top - 7
                            && !solid(level, new Vec(col.getX() + 0.5, ground - 0.5, col.getZ() + 0.5)))
                        ground--;
                    if (ground <= top - 7) continue; // no ground close below
                    for (int y = ground; y <= top; y++) {
                        var bp = new BlockPos(col.getX(), y, col.getZ());
                        if (!level.getBlockState(bp).canBeReplaced()) continue;
                        Vec c = new Vec(bp.getX() + 0.5, bp.getY() + 0.5, bp.getZ() + 0.5);
                        if (cl.inEnvelope(c, 0.6, -1, 0, 0)) continue; // never bury the clearance
                        level.setBlock(bp, (y == top ? net.minecraft.world.level.block.Blocks.GRASS_BLOCK
                                : net.minecraft.world.level.block.Blocks.DIRT).defaultBlockState(), 3);
                        placed++;
                    }
                }
            }
        }
        Msg.ok(p, "terrain_built", placed);
    }

    /**
     * Name the ride's park coaster, found through one of its stations. An empty name
     * resets it.
     */
    public static void renameRide(ServerPlayer p, String name) {
        name = name.strip();
        if (name.length() > 32) name = name.substring(0, 32);
        TrackGraph g = TrackState
                .get(p.level()).graph();
        int node = rideNode(p, g);
        de.bradatix.track.TrackSegment any = node < 0 ? null
                : g.outgoing(node) != null ? g.outgoing(node) : g.incoming(node);
        if (any == null) { Msg.warn(p, "ride_none"); return; }
        de.bradatix.park.ParkGuests pg = de.bradatix.park.ParkGuests.get(p.level());
        int id = -1;
        for (int segId : TrackTools.connectedSegments(g, any.id())) {
            de.bradatix.track.TrackSegment seg = g.segment(segId);
            if (seg.type() != SegmentType.STATION
                    || g.groupOf(segId) != null) continue;
            id = pg.coasterAtStation(segId);
            if (id < 0) {
                // Station not bound to a coaster: look for a park coaster near its middle.
                Vec mid = g.frameAt(new TrackPos(segId, g.curve(segId).length() / 2)).pos();
                id = pg.parkCoasterNear(new Vec3(mid.x(), mid.y(), mid.z()), 32.0);
            }
            if (id >= 0) break;
        }
        if (id < 0) { Msg.warn(p, "ride_not_in_park"); return; }
        de.bradatix.park.ParkEconomy.get(p.level()).rename(id, name);
        if (name.isEmpty()) Msg.ok(p, "ride_name_reset");
        else Msg.ok(p, "ride_renamed", Component.literal(name));
    }

    /**
     * Paste a blueprint code at the aimed spot as one undo step; the pasted chain becomes
     * active. Codes that don't decode give a warning.
     */
    public static void pasteBlueprint(ServerPlayer p, String code) {
        TrackCodecs.Snapshot bp = Blueprint.decode(code);
        if (bp == null || bp.nodes().isEmpty()) { Msg.warn(p, "blueprint_broken"); return; }
        BlockHitResult hit = longRaycast(p.level(), p);
        if (hit == null) { Msg.info(p, "click_ground"); return; }
        Vec at = pointFor(hit.getBlockPos(), hit.getDirection());
        Vec l = look(p);
        Vec dir = snap(new Vec(l.x(), 0.0, l.z()).normalize() == Vec.ZERO
                ? new Vec(0, 0, 1) : new Vec(l.x(), 0.0, l.z()).normalize());
        TrackState state = TrackState.get(p.level());
        remember(p, state.graph());
        java.util.List<Integer> pasted = Blueprint.paste(state.graph(), bp, at, dir);
        commit(p, state);
        setActive(p, pasted.isEmpty() ? 0 : state.graph().segment(pasted.get(0)).from());
        Msg.ok(p, "blueprint_pasted");
        reportTestRun(p, state.graph(), false);
    }

    /**
     * Throw the switch being aimed at: a switch node, a segment group anywhere along its
     * length, or the switch nearest to the aimed track.
     */
    public static void lever(ServerPlayer p) {
        TrackState state = TrackState.get(p.level());
        TrackGraph g = state.graph();
        TrackSwitching.Target target = null;
        de.bradatix.track.TrackNode n = TrackTools.pickNode(g,
                eye(p), look(p), REACH, 1.5);
        if (n != null && g.isSwitch(n.id()))
            target = new TrackSwitching.Target(n.id(), null, n.pose().pos());
        if (target == null) {
            TrackPos pos = TrackTools.pickTrack(g, eye(p), look(p), REACH, 1.5);
            if (pos != null) {
                de.bradatix.track.SegmentGroup gr = g.groupOf(pos.segment());
                if (gr != null) target = new TrackSwitching.Target(
                        -1, gr, g.frameAt(pos).pos());
                else target = TrackSwitching.nearest(
                        g, g.frameAt(pos).pos(), 3.0);
            }
        }
        if (target == null) { Msg.info(p, "aim_at_switch"); return; }
        switch (TrackSwitching.set(p.level(), target, -1)) {
            case SWITCHED -> {
                Msg.ok(p, "switch_set", TrackSwitching.displayPosition(g, target));
                p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                        net.minecraft.sounds.SoundEvents.LEVER_CLICK, SoundSource.PLAYERS, 0.8f, 1.0f);
            }
            case BLOCKED -> Msg.warn(p, "switch_blocked");
            default -> Msg.info(p, "aim_at_switch");
        }
    }

    /**
     * Tilt the aimed point in 15° steps, clamped to ±90°. Positive = right.
     */
    public static void tilt(ServerPlayer p, double degrees) {
        TrackState state = TrackState.get(p.level());
        TrackGraph g = state.graph();
        de.bradatix.track.TrackNode n = TrackTools.pickNode(g,
                eye(p), look(p), REACH, 1.2);
        if (n == null) { Msg.info(p, "aim_at_point"); return; }
        remember(p, g);
        double current = n.autoRoll() ? signedRoll(n.pose()) : n.roll();
        double roll = Math.max(-90, Math.min(90, Math.round((current + degrees) / 15) * 15));
        // A smooth point stays smooth and is re-smoothed with the new roll; others get a
        // level pose rolled directly.
        if (n.smooth()) {
            g.putNode(new de.bradatix.track.TrackNode(n.id(), n.pose(), true, roll));
            TrackTools.resmooth(g, n.id());
        } else {
            g.putNode(new de.bradatix.track.TrackNode(n.id(), Pose.level(
                    n.pose().pos(), n.pose().dir(), Math.toRadians(roll)), false, roll));
        }
        commit(p, state);
        Msg.ok(p, roll == 0 ? "tilt_level" : roll > 0 ? "tilt_right" : "tilt_left", (int) Math.abs(roll));
    }

    /** Current right tilt in degrees derived from the frame. */
    private static double signedRoll(Pose pose) {
        Vec flatUp = Vec.UP.orthogonalTo(pose.dir());
        if (flatUp == Vec.ZERO) return 0.0;
        return Math.toDegrees(Vec.signedAngle(flatUp, pose.up(), pose.dir()));
    }

    /** Delete the aimed point. */
    public static void erase(ServerPlayer p) {
        TrackState state = TrackState.get(p.level());
        TrackGraph g = state.graph();
        de.bradatix.track.TrackNode n = TrackTools.pickNode(g,
                eye(p), look(p), REACH, 1.2);
        if (n == null) { Msg.info(p, "aim_at_point"); return; }
        remember(p, g);
        var in = g.incoming(n.id());
        g.removeNode(n.id());
        commit(p, state);
        Session s = session(p);
        if (s.activeNode == n.id() || g.node(s.activeNode) == null)
            setActive(p, in != null ? in.from() : 0);
        Msg.ok(p, "erased");
    }

    /**
     * Place the session's chosen train; forceHanging turns standing cars into inverted ones.
     */
    public static void spawnTrain(ServerPlayer p, boolean forceHanging) {
        TrainChoice c = session(p).trainChoice;
        var type = forceHanging && !c.type().hangsBelow() ? CarType.INVERTED
                : c.type();
        spawnTrain(p, type, c.style(), c.color(), c.cars(), CarOptions.unpack(c.options()));
    }

    /** Overload with default car options. */
    public static void spawnTrain(ServerPlayer p, CarType type,
                                  CarStyle style, int color, int cars) {
        spawnTrain(p, type, style, color, cars, CarOptions.DEFAULT);
    }

    /**
     * Place a train on the aimed track. Flume track always gets a log boat, land track never
     * does; a track without trains adopts the train's hanging configuration.
     */
    public static void spawnTrain(ServerPlayer p, CarType type,
                                  CarStyle style, int color, int cars,
                                  CarOptions options) {
        net.minecraft.server.level.ServerLevel level = p.level();
        TrackGraph g = TrackState.get(level).graph();
        TrackPos pos = TrackTools.pickTrack(g, eye(p), look(p), REACH, 1.5);
        if (pos == null) {
            Msg.info(p, "aim_at_track");
            return;
        }
        // The train kind follows the aimed track: boats on flumes, regular cars elsewhere.
        boolean flumeTrack = g.segment(pos.segment()).look().flume();
        if (flumeTrack && style != CarStyle.LOG) {
            type = CarType.SITDOWN;
            style = CarStyle.LOG;
            cars = TrainChoice.LOG_BOAT.cars();
            options = CarOptions.unpack(TrainChoice.LOG_BOAT.options());
        } else if (!flumeTrack && style == CarStyle.LOG) {
            style = CarStyle.STANDARD;
            cars = Math.max(cars, TRAIN_CARS);
            options = CarOptions.DEFAULT;
        }
        // Mouse trains are single cars, sit-down or spinning.
        if (style == CarStyle.MOUSE) {
            cars = 1;
            if (type != CarType.SPINNING)
                type = CarType.SITDOWN;
        }

        // If the train doesn't fit behind the head, place it from the start of the track.
        double length = (cars - 1) * CoasterTrainEntity.CAR_SPACING;
        if (g.move(pos, -length).blocked()) {
            TrackGraph.Move m = g.move(g.move(pos, -1000).pos(), length + 0.5);
            pos = m.pos();
            if (m.blocked()) {
                Msg.warn(p, "track_too_short");
                return;
            }
        }

        // Hanging trains need room below the track for the passengers.
        if (type.hangsBelow() && tooLowForHanging(level, g, pos, type, cars)) {
            Msg.warn(p, "too_low_inverted");
            return;
        }

        TrackState st = TrackState.get(level);
        java.util.Set<Integer> track = TrackTools.connectedSegments(g, pos.segment());
        boolean trackHanging = g.segment(pos.segment()).look().hanging();
        boolean hasTrains = false;
        for (CoasterTrainEntity other : level.getEntities(CoasterEntities.TRAIN, e -> e.sim() != null))
            if (track.contains(other.sim().head.segment())) hasTrains = true;
        if (type.hangsBelow() != trackHanging) {
            if (hasTrains) {
                Msg.warn(p, type.hangsBelow() ? "track_is_standing" : "track_is_hanging");
                return;
            }
            // Track without trains adopts the train's configuration.
            for (int id : track)
                g.replaceSegment(g.segment(id).withLook(g.segment(id).look().withHanging(type.hangsBelow())));
            st.changed(level);
        }

        CoasterTrainEntity train = CoasterEntities.TRAIN.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (train == null) return;
        train.place(pos, cars, type, style, color);
        train.setOptions(options);
        level.addFreshEntity(train);
        Msg.ok(p, "train_placed");
        // One-time hint about choosing the train.
        Session s = session(p);
        if (!s.trainHintShown) {
            s.trainHintShown = true;
            p.sendSystemMessage(Msg.t("train_choose_hint").copy()
                    .withStyle(ChatFormatting.YELLOW));
        }
        reportTestRun(p, g, false);
    }

    /**
     * For hanging trains: true if a point below any car's seat is inside a solid block.
     */
    private static boolean tooLowForHanging(net.minecraft.server.level.ServerLevel level,
            TrackGraph g, TrackPos pos,
            CarType type, int cars) {
        for (int i = 0; i < cars; i++) {
            Frame f = g.frameAt(g.move(pos, -i * CoasterTrainEntity.CAR_SPACING).pos());
            Vec feet = f.pos().add(f.up().mul(type.seatOffset - 0.9));
            if (solid(level, feet)) return true;
        }
        return false;
    }

    /** Sample blocks along a preview: would the track run into blocks or out of the world? */
    private static boolean blocked(net.minecraft.server.level.ServerLevel level, java.util.List<Frame> samples) {
        for (Frame f : samples) {
            if (f.pos().y() < level.getMinY() + 1 || f.pos().y() > level.getMaxY()) return true;
            // Check at the rail and one block above it.
            if (solid(level, f.pos()) || solid(level, f.pos().add(f.up().mul(1.0)))) return true;
        }
        return false;
    }

    private static boolean solid(net.minecraft.server.level.ServerLevel level, Vec v) {
        var pos = BlockPos.containing(v.x(), v.y(), v.z());
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Report the test run result in chat; a missing station is only reported when
     * {@code always} is set.
     */
    public static void reportTestRun(ServerPlayer p, TrackGraph g,
                                     boolean always) {
        TrackTools.Report r = TrackTools.testRun(g, TRAIN_CARS);
        switch (r.verdict()) {
            case OK -> p.sendSystemMessage(Msg.t("test_ok",
                    (int) Math.round(r.maxSpeed() * 3.6), (int) Math.round(r.maxHeightGain()))
                    .copy().withStyle(ChatFormatting.GREEN));
            case TOO_SLOW -> p.sendSystemMessage((r.element().isEmpty()
                    ? Msg.t("test_too_slow")
                    : Msg.t("test_too_slow_at", Msg.element(r.element())))
                    .copy().withStyle(ChatFormatting.GOLD));
            case TRACK_END -> p.sendSystemMessage(Msg.t("test_track_end")
                    .copy().withStyle(ChatFormatting.GOLD));
            case NO_STATION -> {
                if (always) p.sendSystemMessage(Msg.t("test_no_station")
                        .copy().withStyle(ChatFormatting.YELLOW));
            }
            default -> { }
        }
    }
}
