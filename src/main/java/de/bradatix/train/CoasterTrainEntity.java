package de.bradatix.train;

import com.mojang.serialization.Codec;

import de.bradatix.CoasterEntities;
import de.bradatix.CoasterSounds;
import de.bradatix.editor.Msg;
import de.bradatix.editor.TrackSwitching;
import de.bradatix.item.CoasterItems;
import de.bradatix.math.Frame;
import de.bradatix.math.Vec;
import de.bradatix.track.TrackAccess;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackPos;
import de.bradatix.track.TrackSegment;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A coaster train: one or more cars following the track graph, spaced
 * {@link #CAR_SPACING} apart along the track.
 *
 * <p>The server runs the {@link TrainSim} and syncs the head position (segment and
 * distance); clients predict and interpolate it for smooth rendering.
 */
public class CoasterTrainEntity extends Entity
{
    public static final int SEATS_PER_CAR = 2;
    public static final double CAR_SPACING = 2.2;
    /** {@link #dispatchIn()} while the train may not leave yet. */
    public static final int WAITING = -2;
    /** {@link #dispatchIn()} while a stop lever holds the train. */
    public static final int STOPPED = -3;
    /** How far ahead of its rear point a mouse car's body sits. */
    public static final double MOUSE_LEAD = 1.3;
    /** How much lower guests sit than their seat position. */
    public static final double GUEST_SINK = 0.55;

    private static final EntityDataAccessor<Integer> SEGMENT = SynchedEntityData.defineId(CoasterTrainEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DISTANCE = SynchedEntityData.defineId(CoasterTrainEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SPEED = SynchedEntityData.defineId(CoasterTrainEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> CARS = SynchedEntityData.defineId(CoasterTrainEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CAR_TYPE = SynchedEntityData.defineId(CoasterTrainEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.defineId(CoasterTrainEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STYLE = SynchedEntityData.defineId(CoasterTrainEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DISPATCH_IN = SynchedEntityData.defineId(CoasterTrainEntity.class, EntityDataSerializers.INT);
    /** Platform move in progress: the {@link de.bradatix.track.SegmentGroup} moving now, or -1. */
    private static final EntityDataAccessor<Integer> MOVE_GROUP = SynchedEntityData.defineId(CoasterTrainEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MOVE_TARGET = SynchedEntityData.defineId(CoasterTrainEntity.class, EntityDataSerializers.INT);
    /** The seat the first player picked by looking at it (index into {@link #seats()}). */
    private static final EntityDataAccessor<Integer> PLAYER_SEAT = SynchedEntityData.defineId(CoasterTrainEntity.class, EntityDataSerializers.INT);
    /** 0→1 move progress, authored by the server, for smooth client animation. */
    private static final EntityDataAccessor<Float> MOVE_PROGRESS = SynchedEntityData.defineId(CoasterTrainEntity.class, EntityDataSerializers.FLOAT);
    /** Platform cargo ({@link PlatformCargo}), blocks carried on platform-style cars. */
    private static final EntityDataAccessor<String> CARGO = SynchedEntityData.defineId(CoasterTrainEntity.class, EntityDataSerializers.STRING);
    /** Rescue mode ({@link TrainSim#rescue}). */
    private static final EntityDataAccessor<Boolean> RESCUE = SynchedEntityData.defineId(CoasterTrainEntity.class, EntityDataSerializers.BOOLEAN);
    /** Seating options of the cars ({@link CarOptions}). */
    private static final EntityDataAccessor<Integer> CAR_OPTS = SynchedEntityData.defineId(CoasterTrainEntity.class, EntityDataSerializers.INT);

    /** Authoritative simulation of the head; {@code null} on the client. */
    private TrainSim sim;

    /** Body pose (car 0), decoded from the synced (segment, distance) for rendering. */
    private TrackPos prevHead;
    private TrackPos head;

    /** Per-car body angle (rad): the pendulum swing or the spin. */
    private double[] bodyAngle = new double[0];
    private double[] prevBodyAngle = new double[0];
    /** Per-car body angular velocity (rad/s). */
    private double[] bodyVel = new double[0];
    /** Last two frame origins per car, for acceleration (client, animated cars). */
    private Vec[] lastPos = new Vec[0];
    private Vec[] lastPos2 = new Vec[0];

    private String cargoKey;
    private Map<Integer, BlockState> cargoCells = Map.of();

    public CoasterTrainEntity(EntityType<? extends CoasterTrainEntity> type, Level level)
    {
        super(type, level);
        // With noPhysics set, vanilla collision does not move the train, so its position comes
        // only from the track.
        this.noPhysics = true;
    }

    public void place(TrackPos pos, int cars, CarType type, int color)
    {
        place(pos, cars, type, CarStyle.STANDARD, color);
    }

    public void place(TrackPos pos, int cars, CarType type, CarStyle style, int color)
    {
        this.sim = new TrainSim(pos, cars, CAR_SPACING);
        entityData.set(CARS, cars);
        entityData.set(CAR_TYPE, type.ordinal());
        entityData.set(STYLE, style.ordinal());
        entityData.set(COLOR, color);
        // The synced position is written before the entity is placed, so clients receive it with
        // the first update.
        writeSync();
        Frame f = TrackAccess.graph(level()).frameAt(pos);
        setPos(f.pos().x(), f.pos().y(), f.pos().z());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder)
    {
        // -1 means no segment yet. Clients skip ticking until a real segment arrives.
        builder.define(SEGMENT, -1);
        builder.define(DISTANCE, 0.0F);
        builder.define(SPEED, 0.0F);
        builder.define(CARS, 4);
        builder.define(CAR_TYPE, 0);
        builder.define(COLOR, 14);
        builder.define(STYLE, 0);
        builder.define(DISPATCH_IN, -1);
        builder.define(MOVE_GROUP, -1);
        builder.define(MOVE_TARGET, 0);
        builder.define(PLAYER_SEAT, 0);
        builder.define(MOVE_PROGRESS, 0.0F);
        builder.define(CARGO, "");
        builder.define(RESCUE, false);
        builder.define(CAR_OPTS, 0);
    }

    /** The cargo blocks on platform-style cars, {@link PlatformCargo cell} -> state. */
    public Map<Integer, BlockState> cargo()
    {
        String key = entityData.get(CARGO);
        // The decoded map is cached and rebuilt only when the synced string changes.
        if (!key.equals(cargoKey))
        {
            cargoKey = key;
            cargoCells = PlatformCargo.decode(key);
        }
        return cargoCells;
    }

    /**
     * Places or removes the cargo block in {@code cell}. Placing uses the block item
     * in the player's main hand, removing gives the block back; creative players
     * neither spend nor receive items.
     */
    public void editCargo(ServerPlayer player, int cell, boolean place)
    {
        // Cells outside a platform car or past the last car are refused. The player must be within
        // 24 blocks (576 squared).
        if (cell < 0 || !hasPlatform(PlatformCargo.car(cell)) || PlatformCargo.car(cell) >= cars()
                || player.distanceToSqr(this) > 24 * 24) return;
        // Edits go to a copy. The cached decoded map is replaced when cargo() next sees the
        // re-encoded string.
        var cells = new TreeMap<>(cargo());
        if (place)
        {
            if (cells.containsKey(cell)) return;
            var stack = player.getMainHandItem();
            if (!(stack.getItem() instanceof net.minecraft.world.item.BlockItem bi)) return;
            var state = placementState(player, bi, PlatformCargo.car(cell));
            cells.put(cell, state);
            // Creative players neither spend the item here nor get a block back on removal.
            if (!player.getAbilities().instabuild) stack.shrink(1);
            level().playSound(null, blockPosition(), state.getSoundType().getPlaceSound(),
                    SoundSource.BLOCKS, 1.0F, 1.2F);
        }
        else
        {
            var old = cells.remove(cell);
            if (old == null) return;
            level().playSound(null, blockPosition(), old.getSoundType().getBreakSound(),
                    SoundSource.BLOCKS, 1.0F, 1.2F);
            if (!player.getAbilities().instabuild)
            {
                var back = new net.minecraft.world.item.ItemStack(old.getBlock());
                // A block that does not fit in the inventory is dropped at the train instead.
                if (!player.getInventory().add(back) && level() instanceof ServerLevel server)
                {
                    spawnAtLocation(server, back);
                }
            }
        }
        entityData.set(CARGO, PlatformCargo.encode(cells));
        // riders beyond the remaining seats get off, last aboard first
        var riders = new java.util.ArrayList<Entity>(getPassengers());
        // Riders are removed from the end of the passenger list until no more riders than seats
        // remain, so the earliest riders keep their places.
        for (int i = riders.size() - 1; i >= 0 && getPassengers().size() > seats().size(); i--)
        {
            riders.get(i).stopRiding();
        }
    }

    /**
     * The state the item would place on {@code car}'s platform, oriented relative to
     * the car as if the player had placed it on the ground. Seat blocks always face
     * south. Falls back to the default state when the train has no track.
     */
    public BlockState placementState(
            Player player, net.minecraft.world.item.BlockItem item, int car)
    {
        var state = placementState0(player, item, car);
        if (item.getBlock() instanceof de.bradatix.block.SeatBlock)
        {
            state = state.setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING,
                    net.minecraft.core.Direction.SOUTH);
        }
        return state;
    }

    private BlockState placementState0(
            Player player, net.minecraft.world.item.BlockItem item, int car)
    {
        var fallback = item.getBlock().defaultBlockState();
        if (!hasTrack()) return fallback;
        // The car index is clamped to the last car, so an out-of-range car uses the rear car's
        // frame.
        Frame f = bodyFrame(TrackAccess.graph(level()), Math.min(car, cars() - 1), 1.0F);
        // the car's yaw, so placement sees the player's yaw relative to the car
        float carYaw = (float) Math.toDegrees(Math.atan2(-f.tangent().x(), f.tangent().z()));
        boolean down = carType().hangsBelow();
        // a synthetic click on the top (bottom for hanging cars) of a block at the build limit
        var pos = new net.minecraft.core.BlockPos(
                blockPosition().getX(), level().getMaxY() - 1, blockPosition().getZ());
        var face = down ? net.minecraft.core.Direction.DOWN : net.minecraft.core.Direction.UP;
        var hit = new net.minecraft.world.phys.BlockHitResult(
                new Vec3(pos.getX() + 0.5, pos.getY() + (down ? 0.75 : 0.25), pos.getZ() + 0.5),
                face, pos, false);
        float yRot = player.getYRot(), yHead = player.getYHeadRot();
        try
        {
            // vanilla placement reads the player's body yaw, not the look vector
            player.setYRot(net.minecraft.util.Mth.wrapDegrees(yRot - carYaw));
            player.setYHeadRot(player.getYRot());
            var ctx = new net.minecraft.world.item.context.BlockPlaceContext(
                    player, InteractionHand.MAIN_HAND, player.getMainHandItem(), hit);
            var state = item.getBlock().getStateForPlacement(ctx);
            return state != null ? state : fallback;
        }
        catch (RuntimeException ignored)
        {
            return fallback; // placement rules may fail on the synthetic context
        }
        finally
        {
            player.setYRot(yRot);
            player.setYHeadRot(yHead);
        }
    }

    private static final Codec<Map<String, BlockState>> CARGO_CODEC =
            Codec.unboundedMap(Codec.STRING, BlockState.CODEC);

    /** Whether the train is in rescue mode. */
    public boolean rescued() { return entityData.get(RESCUE); }

    /** Whether the train uses a platform style. */
    public boolean platform() { return style() == CarStyle.PLATFORM || style() == CarStyle.BUILDER; }

    /**
     * Whether this car carries a platform: every car of a builder train, only the
     * front car of a platform train.
     */
    public boolean hasPlatform(int car)
    {
        return style() == CarStyle.BUILDER || style() == CarStyle.PLATFORM && car == 0;
    }

    public CarOptions options() { return CarOptions.unpack(entityData.get(CAR_OPTS)); }

    public void setOptions(CarOptions o) { entityData.set(CAR_OPTS, o.pack()); }

    /**
     * One rideable seat: its car, the cargo cell key of a seat block (-1 for a fixed
     * seat), and the side and row of a fixed seat.
     */
    public record SeatSpot(int car, int key, int side, int row) {}

    /** Cached result of {@link #seats()}, rebuilt when {@link #seatsKey} changes. */
    private java.util.List<SeatSpot> seatList = java.util.List.of();
    private String seatsKey;

    /**
     * The train's rideable seats, in car order. Recomputed whenever the cargo, the
     * composition or the options change.
     */
    public java.util.List<SeatSpot> seats()
    {
        // every input of the seat layout is part of the cache key
        String key = entityData.get(CARGO) + "|" + cars() + "|" + style().ordinal() + "|"
                + entityData.get(CAR_OPTS) + "|" + entityData.get(CAR_TYPE);
        if (key.equals(seatsKey)) return seatList;
        var out = new java.util.ArrayList<SeatSpot>();
        var cells = cargo();
        for (int car = 0; car < cars(); car++)
        {
            if (!hasPlatform(car))
            {
                // a car without a platform has its own seat rows
                CarOptions o = options();
                CarType t = carType();
                for (int row = 0; row < o.rows(t); row++)
                {
                    for (int col = 0; col < o.perRow(t); col++)
                    {
                        out.add(new SeatSpot(car, -1, col, row));
                    }
                }
                continue;
            }
            // Platform seats follow the cargo map's key order within each car.
            for (var e : cells.entrySet())
            {
                // seat blocks on this car's platform are seats
                if (PlatformCargo.car(e.getKey()) == car
                        && e.getValue().getBlock() instanceof de.bradatix.block.SeatBlock)
                {
                    out.add(new SeatSpot(car, e.getKey(), 0, 0));
                }
            }
        }
        seatsKey = key;
        // The cached list is immutable, so callers cannot alter the shared seat layout.
        seatList = java.util.List.copyOf(out);
        return seatList;
    }

    /** Which car seat {@code seat} sits on. */
    public int seatCar(int seat)
    {
        var list = seats();
        if (list.isEmpty()) return 0;
        // Out-of-range seat indexes are clamped to the first or last seat, and the car to the last
        // car. An empty seat list maps to car 0.
        return Math.min(list.get(Math.max(0, Math.min(seat, list.size() - 1))).car(), cars() - 1);
    }

    /** Dispatch countdown in ticks: -1 running, {@link #WAITING}, or {@link #STOPPED}. */
    public int dispatchIn() { return entityData.get(DISPATCH_IN); }

    public int cars() { return entityData.get(CARS); }
    public CarType carType() { return CarType.byId(entityData.get(CAR_TYPE)); }
    public int color() { return entityData.get(COLOR); }
    public CarStyle style() { return CarStyle.byId(entityData.get(STYLE)); }

    public double speed() { return entityData.get(SPEED); }

    public TrainSim sim() { return sim; }

    private void writeSync()
    {
        entityData.set(SEGMENT, sim.head.segment());
        entityData.set(DISTANCE, (float) sim.head.s());
        entityData.set(SPEED, (float) sim.speed);
        int dispatch = -1;
        if (sim.mode == TrainSim.Mode.HOLDING)
        {
            // STOPPED wins over everything else. Otherwise the countdown shows the remaining hold
            // ticks, clamped at 0, or WAITING while the block system forbids leaving. Example:
            // autoDispatchTicks 200 and holdTicks 150 show 50.
            dispatch = stopLever ? STOPPED // a stop lever is holding the train: no countdown to show
                : sim.exitPermitted ? Math.max(0, sim.autoDispatchTicks - sim.holdTicks) : WAITING;
        }
        else if (sim.speed < 0.05 && sim.stopDistance < 3)
        {
            // A running train that has crawled to under 0.05 speed with less than 3 units of stop
            // distance shows as WAITING, not as running (-1).
            dispatch = WAITING; // stopped close behind another train
        }
        entityData.set(DISPATCH_IN, dispatch);
        entityData.set(RESCUE, sim.rescue);
    }

    @Override
    public void tick()
    {
        super.tick();

        TrackGraph graph = TrackAccess.graph(level());

        if (level() instanceof ServerLevel server)
        {
            // The train's track segment is gone: riders are ejected before the train is discarded.
            if (sim == null || graph.segment(sim.head.segment()) == null)
            {
                // the train's track is gone: unload the riders and remove the train
                ejectPassengers();
                discard();
                return;
            }

            // every 100 ticks, send loaded platforms that no train uses back home
            if (server.getGameTime() % 100 == 0
                    && server.getGameTime() != lastPlatformRepair.getOrDefault(server.dimension(), -1L))
            {
                lastPlatformRepair.put(server.dimension(), server.getGameTime());
                homeOrphanedPlatforms(server, graph);
            }

            applyBlockSystem(server, graph);
            double sinceBefore = sim.sinceDeparture;
            boolean held = sim.mode == TrainSim.Mode.HOLDING;
            // One step of 0.05 s, which is one tick at 20 ticks per second.
            sim.step(graph, 0.05);
            // Running now but holding before this step means the train departed on this tick.
            if (held && sim.mode == TrainSim.Mode.RUNNING)
            {
                // departing from a moving element (other than a turntable or transfer): play its sound
                var piece = graph.groupOf(sim.head.segment());
                if (piece != null && piece.kind() != de.bradatix.track.SegmentGroup.Kind.TURNTABLE
                        && piece.kind() != de.bradatix.track.SegmentGroup.Kind.TRANSFER)
                {
                    moveSound(piece);
                }
            }
            measureLap(graph, sinceBefore);
            platforms(server, graph);
            guests(server, graph);

            if (sim.switchesChanged)
            {
                sim.switchesChanged = false;
                // switches moved inside the simulation: let everyone know
                de.bradatix.track.TrackState.get(server).changed(server);
            }
            writeSync();
            // The server shows the simulated head directly, without client prediction.
            head = sim.head;
        }
        else
        {
            int seg = entityData.get(SEGMENT);
            // Until the synced segment exists in the local graph, the client neither moves nor
            // animates the train.
            if (graph.segment(seg) == null) return;
            TrackPos target = shown(graph, new TrackPos(seg, entityData.get(DISTANCE)));
            // The stored head is remapped each tick in case a group switched its active segment
            // since the last tick.
            if (head != null) head = shown(graph, head); // the graph may have changed under us
            prevHead = head;
            smoothProgress(graph);
            settle(graph);
            head = predict(graph, target);
            // With no usable previous position, interpolation would cross a jump, so both ticks
            // use the new position.
            if (prevHead == null || graph.segment(prevHead.segment()) == null)
            {
                prevHead = head; // teleport never gets interpolated across
            }
            animateBodies(graph);
            foldSeats(graph);
            slosh(graph);
        }

        // Place the entity at the head car's world position so Minecraft's chunk-tracking
        // and collision systems work. Rider seats use their own computed positions.
        Frame front = graph.frameAt(head);
        // The entity's own position follows the front car, but riders are placed from their seat
        // positions.
        setPos(front.pos().x(), front.pos().y(), front.pos().z());
        updateBounds(graph);
    }

    /** Game time of the last orphaned-platform sweep, per dimension. */
    private static final Map<net.minecraft.resources.ResourceKey<Level>, Long> lastPlatformRepair = new HashMap<>();

    /**
     * Sends every loaded, moved platform group back to its home state unless some
     * train is moving it, turned with it, or stands on it.
     */
    private static void homeOrphanedPlatforms(ServerLevel server,
            TrackGraph graph)
    {
        var trains = server.getEntities(CoasterEntities.TRAIN,
                (t) -> t.sim != null);
        for (var gr : java.util.List.copyOf(graph.groups()))
        {
            // A group in state 0 is at home and needs nothing.
            if (gr.state() == 0) continue; // already home
            var c = graph.curve(gr.active());
            var mid = c.frameAt(c.length() / 2.0).pos();
            // Groups whose middle is not in an entity-ticking chunk are left alone until loaded.
            if (!server.isPositionEntityTicking(net.minecraft.core.BlockPos.containing(
                    mid.x(), mid.y(), mid.z()))) continue;
            boolean used = false;
            for (var t : trains)
            {
                // A group stays moved while any train rode it, is moving it, or stands on it.
                if (t.turnGroup == gr.id() || t.entityData.get(MOVE_GROUP) == gr.id()
                        || PlatformAutomation.onGroup(graph, t.sim, gr))
                {
                    used = true;
                    break;
                }
            }
            if (used) continue;
            // no train uses it: send it home
            TrackSwitching.set(server, new TrackSwitching.Target(-1, gr, Vec.ZERO), 0);
        }
    }

    @Override
    public void remove(RemovalReason reason)
    {
        super.remove(reason);
        // Only removals that destroy the train trigger a sweep, not unloading.
        if (reason.shouldDestroy() && level() instanceof ServerLevel server)
        {
            // the platform this train stood on just lost its reason to stay moved
            homeOrphanedPlatforms(server, de.bradatix.track.TrackState.get(server).graph());
        }
    }

    /** The group the train last rode a move on; sent home once the train has left it. */
    private int turnGroup = -1;
    /** Ticks since the current platform move started, server side. */
    private int moveTicks;
    /** Hold ticks left before dispatch after the train rode a move. */
    private static final int DEPART_AFTER_MOVE = 50;

    /**
     * Client-side copy of the move progress, advanced at the move's own rate each
     * tick and nudged toward the synced value; reset when the move changes or the
     * synced value falls well behind.
     */
    private float smoothMove, prevSmoothMove;
    private int smoothGroup = -1, smoothTarget;

    private void smoothProgress(TrackGraph graph)
    {
        int mg = entityData.get(MOVE_GROUP);
        int target = entityData.get(MOVE_TARGET);
        float synced = entityData.get(MOVE_PROGRESS);
        var gr = mg < 0 ? null : groupById(graph, mg);
        if (gr == null)
        {
            smoothGroup = -1;
            prevSmoothMove = 0;
            smoothMove = 0;
            return;
        }
        // The smoothed copy restarts from the synced value when the move changes or the synced
        // value drops more than 0.25 behind, so a new move never continues the old one's progress.
        if (mg != smoothGroup || target != smoothTarget || synced < smoothMove - 0.25f)
        {
            smoothGroup = mg;
            smoothTarget = target;
            prevSmoothMove = synced;
            smoothMove = synced;
            return;
        }
        prevSmoothMove = smoothMove;
        float step = 1f / Math.max(1, de.bradatix.track.PlatformMove.of(graph, gr, target).ticks());
        // advance one tick's worth and bleed off part of the gap to the synced value
        float next = smoothMove + step;
        // The nudge toward the synced value is capped at half a step either way. Example: a
        // 40-tick move has step 0.025, so the nudge stays within ±0.0125 per tick.
        next = next + Math.max(-0.5f * step, Math.min(0.5f * step, (synced - next) * 0.15f));
        // The smoothed progress never moves backwards and never passes 1. A lagging synced value
        // only slows it down.
        smoothMove = Math.max(smoothMove, Math.min(1f, next));
    }

    /**
     * Server automation: runs the current platform move, starts the move the train
     * asks for, and sends the group it rode home once it has left it.
     */
    private void platforms(ServerLevel server, TrackGraph graph)
    {
        int mg = entityData.get(MOVE_GROUP);
        if (mg >= 0)
        {
            var gr = groupById(graph, mg);
            if (gr == null) { stopMove(); return; }
            int target = entityData.get(MOVE_TARGET);
            var mv = de.bradatix.track.PlatformMove.of(graph, gr, target);
            boolean carrying = onGroup(graph, gr);
            if (carrying)
            {
                // Resetting the hold every tick keeps the dispatch countdown from running while
                // the platform carries the train.
                sim.holdTicks = 0; // the train waits while its platform moves
            }
            moveTicks++;
            if (moveTicks == mv.tiltStartTick()) moveSound(gr);
            // The progress is capped at 1 while the switch waits for a blocked target.
            entityData.set(MOVE_PROGRESS, (float) Math.min(1.0, (double) moveTicks / mv.ticks()));
            if (moveTicks >= mv.ticks())
            {
                // move finished: switch the group to its target
                var res = TrackSwitching.set(server, new TrackSwitching.Target(-1, gr, Vec.ZERO), target);
                // MOVE_GROUP stays set and moveTicks stays past the end, so the switch is retried
                // every tick until it succeeds.
                if (res == TrackSwitching.Result.BLOCKED) return; // re-check next tick
                stopMove();
                if (gr.kind() != de.bradatix.track.SegmentGroup.Kind.TURNTABLE
                        && gr.kind() != de.bradatix.track.SegmentGroup.Kind.TRANSFER)
                {
                    moveSound(gr); // the mechanical arrival cue
                }
                if (carrying)
                {
                    // the train rode the move: dispatch soon and remember the group
                    sim.holdTicks = Math.max(0, sim.autoDispatchTicks - DEPART_AFTER_MOVE);
                    sim.arrivedBackward = false;
                    turnGroup = gr.id();
                }
            }
            return;
        }
        // A negative target means the train asks for no move here.
        int target = PlatformAutomation.targetFor(graph, sim);
        if (target >= 0)
        {
            startMove(graph.groupOf(sim.head.segment()), target);
            moveSound(graph.groupOf(sim.head.segment()));
        }
        if (turnGroup >= 0 && sim.mode == TrainSim.Mode.RUNNING)
        {
            var gr = groupById(graph, turnGroup);
            if (gr == null) { turnGroup = -1; return; }
            // Once the train is running and off the group, the group is sent home if it is not
            // there already. The memory is then cleared either way.
            if (!onGroup(graph, gr)) { if (gr.state() != 0) startMove(gr, 0); turnGroup = -1; }
        }
    }

    /** Begin a platform move and broadcast it for the animation. */
    private void startMove(de.bradatix.track.SegmentGroup gr, int target)
    {
        moveTicks = 0;
        entityData.set(MOVE_GROUP, gr.id());
        entityData.set(MOVE_TARGET, target);
        entityData.set(MOVE_PROGRESS, 0f);
    }

    /**
     * Mechanical cue at the moving element's position: a clack for most elements,
     * a low piston sound for turntables and transfers.
     */
    private void moveSound(de.bradatix.track.SegmentGroup gr)
    {
        boolean clack = gr.kind() != de.bradatix.track.SegmentGroup.Kind.TURNTABLE
                && gr.kind() != de.bradatix.track.SegmentGroup.Kind.TRANSFER;
        var graph = TrackAccess.graph(level());
        var c = graph.curve(gr.active());
        var at = c.frameAt(c.length() / 2).pos();
        // During a move, the sound comes from the group's animated position, not its resting one.
        if (entityData.get(MOVE_GROUP) == gr.id())
        {
            at = de.bradatix.track.PlatformMove.of(graph, gr, entityData.get(MOVE_TARGET))
                    .apply(at, entityData.get(MOVE_PROGRESS));
        }
        level().playSound(null, at.x(), at.y(), at.z(),
                clack ? CoasterSounds.TILT_CLACK : SoundEvents.PISTON_EXTEND,
                SoundSource.BLOCKS, 1.0f, clack ? 1.0f : 0.6f);
    }

    private void stopMove()
    {
        moveTicks = 0;
        entityData.set(MOVE_GROUP, -1);
        entityData.set(MOVE_PROGRESS, 0f);
    }

    private static de.bradatix.track.SegmentGroup groupById(
            TrackGraph graph, int id)
    {
        for (var g : graph.groups()) if (g.id() == id) return g;
        return null;
    }

    private boolean onGroup(TrackGraph graph,
            de.bradatix.track.SegmentGroup gr)
    {
        return PlatformAutomation.onGroup(graph, sim, gr);
    }

    /**
     * Client: after a move ends, keep showing it as finished for up to 40 ticks
     * until the group's synced state reaches the target.
     */
    private int settleGroup = -1;
    private int settleTarget;
    private int settleTicks;

    private void settle(TrackGraph graph)
    {
        int mg = entityData.get(MOVE_GROUP);
        if (mg >= 0)
        {
            settleGroup = mg;
            settleTarget = entityData.get(MOVE_TARGET);
            settleTicks = 40;
        }
        else if (settleTicks > 0)
        {
            var gr = groupById(graph, settleGroup);
            // Settling ends early when the group reaches the target or is gone. Otherwise it runs
            // out after 40 ticks.
            if (gr == null || gr.state() == settleTarget) settleTicks = 0; // state agrees: done
            else settleTicks--;
        }
    }

    /** Client only: the move just ended and the group state lags behind for a moment. */
    private boolean settling()
    {
        // Settling only applies on the client. The server always reads the synced move directly.
        return entityData.get(MOVE_GROUP) < 0 && settleTicks > 0 && level() != null && level().isClientSide();
    }

    public int moveGroup() { return settling() ? settleGroup : entityData.get(MOVE_GROUP); }
    public int moveTarget() { return settling() ? settleTarget : entityData.get(MOVE_TARGET); }
    /** Interpolated platform move progress (client). */
    public double moveProgress(float partialTick)
    {
        if (settling()) return 1.0;
        float now = entityData.get(MOVE_PROGRESS);
        // The server returns the synced value directly.
        if (level() != null && !level().isClientSide()) return now; // server reads the truth

        // the synced value only changes at sync cadence; interpolate the smoothed copy instead
        float from, to;
        // Until smoothing has picked up the current move, the raw synced value is used.
        if (smoothGroup != entityData.get(MOVE_GROUP)) return now; // smoothing not tracking this move
        from = prevSmoothMove;
        to = smoothMove;
        return from + (to - from) * partialTick;
    }

    /** The car frame as carried by the moving group it sits on, if any. */
    private Frame moved(TrackGraph graph,
            TrackPos pos, Frame f, float partialTick)
    {
        int mg = moveGroup();
        if (mg < 0) return f;
        var gr = groupById(graph, mg);
        // Only a car on the group's active segment is carried by the move.
        if (gr == null || gr.active() != pos.segment()) return f;
        return de.bradatix.track.PlatformMove.of(graph, gr, moveTarget()).apply(f, moveProgress(partialTick));
    }

    // ---- ride statistics ----

    /** Statistics of the current lap, restarted at each dispatch. */
    private RideStats lap = new RideStats();

    private void measureLap(TrackGraph graph, double sinceBefore)
    {
        // sinceDeparture dropping means the clock restarted, so a new lap begins.
        if (sim.sinceDeparture < sinceBefore) lap = new RideStats(); // a fresh dispatch
        if (sim.mode == TrainSim.Mode.RUNNING)
        {
            // sampled at the second car (the first on a single-car train)
            lap.sample(frameOfCar(graph, Math.min(1, cars() - 1), 1.0F), sim.speed, 0.05);
        }
    }

    // ---- guests: the train loads and unloads at its station ----

    /** The park coaster this train runs ({@link de.bradatix.park.ParkGuests}); -1 until assigned. */
    private int guestCoaster = -1;
    public int guestCoaster() { return guestCoaster; }
    public void setGuestCoaster(int coaster) { guestCoaster = coaster; }

    /** Hold ticks before guests unload and board. */
    private static final int GUEST_TICK = 5;
    /** Safety cap: a guest who never reaches the train must not hold it forever. */
    private static final int BOARD_TIMEOUT = 600;
    private boolean guestsLoaded;
    private final java.util.List<UUID> boarding = new java.util.ArrayList<>();
    private int boardTicks;

    private void guests(ServerLevel server, TrackGraph graph)
    {
        // Leaving the station clears the per-stop state, so the next hold unloads and boards
        // again.
        if (sim.mode != TrainSim.Mode.HOLDING) { guestsLoaded = false; boarding.clear(); return; }
        var seg = graph.segment(sim.head.segment());
        if (seg == null || seg.type() != de.bradatix.track.SegmentType.STATION
                || graph.groupOf(seg.id()) != null) return;
        var pg = de.bradatix.park.ParkGuests.get(server);
        // A previously adopted coaster takes precedence over the one registered at this station.
        int ci = guestCoaster >= 0 ? guestCoaster : pg.coasterAtStation(seg.id());
        if (ci < 0)
        {
            // no coaster assigned: adopt a park coaster near this station, if any
            var mid = graph.frameAt(new TrackPos(seg.id(), graph.curve(seg.id()).length() / 2)).pos();
            // Only park coasters within 32 blocks of the station's middle are adopted.
            ci = pg.parkCoasterNear(new Vec3(mid.x(), mid.y(), mid.z()), 32);
            if (ci < 0) return;
            guestCoaster = ci;
        }
        var coaster = pg.coaster(ci);
        if (coaster == null) return;

        if (!guestsLoaded && sim.holdTicks >= GUEST_TICK)
        {
            guestsLoaded = true;
            double side = platformSide(graph, coaster);
            var economy = de.bradatix.park.ParkEconomy.get(server);
            // only complete laps are booked
            boolean fullLap = lap.seconds > 10 && lap.distance > 50;
            if (fullLap) economy.recordLap(ci, lap);
            // unload: riders step out onto walkable ground beside the train
            for (var e : java.util.List.copyOf(getPassengers()))
            {
                if (e instanceof de.bradatix.park.GuestEntity g)
                {
                    var out = guestExit(server, graph, e, side);
                    // exitSide is set only around stopRiding, so the dismount position uses the
                    // guest exit search for this guest alone.
                    exitSide = side;
                    e.stopRiding();
                    exitSide = 0;
                    e.snapTo(out.x, out.y, out.z, e.getYRot(), 0);
                    if (fullLap) g.finishRide(server, ci, lap);
                    else g.leaveTo(server, g.chooseRide(server)); // lap cut short: pick another ride
                }
            }
            // load: queued guests board up to capacity, in line order
            int free = guestCapacity() - guestsOnBoard();
            // Boarding guests are assigned seats after the guests already aboard.
            int seat = guestSeat(guestsOnBoard());
            for (var id : java.util.List.copyOf(coaster.waiting()))
            {
                if (free <= 0) break;
                if (!(server.getEntity(id) instanceof de.bradatix.park.GuestEntity g)) continue;
                if (g.phase() != de.bradatix.park.GuestEntity.Phase.QUEUE
                        || g.distanceToSqr(Vec3.atCenterOf(pg.spot(ci, 0))) > 400.0) continue;
                int price = economy.ride(ci).price();
                if (!g.payAndBoard(server, price)) { g.goHome(server); continue; } // can't pay: goes home
                economy.recordBoarding(ci, price, g.lastWait());
                int car = seatCar(seat);
                Frame f = bodyFrame(graph, car, 1.0F);
                // Guests walk to a spot 1.8 blocks beside their car on the queue side.
                var target = f.pos().add(f.right().mul(side * 1.8));
                g.board(server, this, net.minecraft.core.BlockPos.containing(
                        target.x(), groundY(server, target), target.z()));
                boarding.add(id);
                free--;
                seat++;
            }
            boardTicks = 0;
        }
        if (!boarding.isEmpty())
        {
            boardTicks++;
            boarding.removeIf(id -> {
                var e = server.getEntity(id);
                // A guest who has vanished or already sits in this train no longer holds the
                // train.
                return e == null || e.getVehicle() == this; // vanished or seated: done either way
            });
            if (boardTicks > BOARD_TIMEOUT)
            {
                for (var id : boarding)
                {
                    var e = server.getEntity(id);
                    // After 600 ticks (30 s), stragglers are seated directly so the train can
                    // leave.
                    if (e != null) e.startRiding(this, true, true); // last resort beats a stuck train
                }
                boarding.clear();
            }
            else sim.holdTicks = Math.min(sim.holdTicks, sim.autoDispatchTicks - 40); // boarding delays dispatch
        }
    }

    /** +1/-1 relative to the front car's right vector: the side the queue is on. */
    private double platformSide(TrackGraph graph,
            de.bradatix.park.ParkGuests.Coaster coaster)
    {
        if (coaster.queue().isEmpty()) return 1;
        Frame f = frameOfCar(graph, 0, 1.0F);
        var front = coaster.queue().getFirst();
        var q = new Vec(front.getX() + 0.5, front.getY(), front.getZ() + 0.5);
        // The sign of the queue's offset along the front car's right vector picks the side. Zero
        // counts as +1.
        return q.sub(f.pos()).dot(f.right()) >= 0 ? 1 : -1;
    }

    /**
     * Scans down from the block above {@code p} for the first block with a collision
     * shape and returns the y of its top. Gives up after 12 blocks and returns
     * {@code p}'s own y.
     */
    private static double groundY(ServerLevel level, Vec p)
    {
        // The scan starts one block above p and walks 12 blocks down. The returned height is the
        // top of the found block's cell.
        int x = (int) Math.floor(p.x()), z = (int) Math.floor(p.z()), y = (int) Math.floor(p.y()) + 1;
        for (int i = 0; i < 12; i++, y--)
        {
            var pos = new net.minecraft.core.BlockPos(x, y, z);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return y + 1;
        }
        return p.y();
    }

    // ---- block system ----

    /**
     * Applies block signalling each simulation tick: stop distance and exit
     * permission from the other trains, and stop levers at the station.
     */
    private void applyBlockSystem(ServerLevel server, TrackGraph graph)
    {
        java.util.List<TrainSim> all = new java.util.ArrayList<>();
        for (var t : server.getEntities(CoasterEntities.TRAIN, (e) -> e.sim() != null))
        {
            all.add(t.sim());
        }
        var order = BlockSystem.order(graph, sim, all);
        sim.stopDistance = order.stopDistance();
        sim.exitPermitted = order.exitPermitted();

        // a pulled stop lever holds the train; rescanned every 20 ticks while holding
        if (sim.mode != TrainSim.Mode.HOLDING)
        {
            stopLever = false;
        }
        else if (--stopLeverCheck <= 0)
        {
            stopLeverCheck = 20;
            stopLever = stopLeverAtStation(server, graph);
        }
        if (stopLever)
        {
            sim.exitPermitted = false;
            // keep the countdown from running out while the lever is pulled
            sim.holdTicks = Math.min(sim.holdTicks, Math.max(0, sim.autoDispatchTicks - 100));
        }
    }

    /** Whether a powered stop lever stands near the station; cached between scans. */
    private boolean stopLever;
    private int stopLeverCheck;

    private boolean stopLeverAtStation(ServerLevel server, TrackGraph graph)
    {
        var seg = graph.segment(sim.head.segment());
        if (seg == null || seg.type() != de.bradatix.track.SegmentType.STATION
                || graph.groupOf(seg.id()) != null) return false;
        var c = graph.curve(seg.id());
        // bounding box of the station track, sampled every metre
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        // When the length is not a whole number, the last partial metre is not sampled. The
        // 6-block margin covers it.
        for (double s = 0; s <= c.length(); s += 1.0)
        {
            var p = c.frameAt(s).pos();
            minX = Math.min(minX, p.x());
            minY = Math.min(minY, p.y());
            minZ = Math.min(minZ, p.z());
            maxX = Math.max(maxX, p.x());
            maxY = Math.max(maxY, p.y());
            maxZ = Math.max(maxZ, p.z());
        }
        // search radius around the station track
        int r = 6;
        for (var bp : net.minecraft.core.BlockPos.betweenClosed(
                (int) Math.floor(minX) - r, (int) Math.floor(minY) - r, (int) Math.floor(minZ) - r,
                (int) Math.floor(maxX) + r, (int) Math.floor(maxY) + r, (int) Math.floor(maxZ) + r))
        {
            var st = server.getBlockState(bp);
            if (st.is(de.bradatix.block.CoasterBlocks.STOP_LEVER) && st.getValue(net.minecraft.world.level.block.LeverBlock.POWERED))
            {
                return true;
            }
        }
        return false;
    }

    /** Maps a position on an inactive segment of a group onto the group's active segment. */
    private static TrackPos shown(TrackGraph graph, TrackPos pos)
    {
        var gr = graph.groupOf(pos.segment());
        // The position is clamped to the active segment's length, since the inactive one may be
        // longer.
        return gr != null && gr.active() != pos.segment()
            ? new TrackPos(gr.active(), Math.min(pos.s(), graph.curve(gr.active()).length()))
            : pos;
    }

    /**
     * Blends the server's arc-length position with a dead-reckoned one so
     * multiplayer movement converges smoothly.
     */
    private TrackPos predict(TrackGraph graph, TrackPos target)
    {
        if (head == null || graph.segment(head.segment()) == null) return target;
        // one tick of client time
        double dt = 0.05;
        TrackPos predicted = graph.move(head, speed() * dt).pos();
        Frame pf = graph.frameAt(predicted);
        Vec err = graph.frameAt(target).pos().sub(pf.pos());
        if (err.length() > 4.0)
        {
            // far apart: adopt the server's position instead of chasing it
            return target;
        }
        double along = err.dot(pf.tangent());
        // Only a quarter of the along-track error is corrected per tick, so the client converges
        // over several ticks instead of jumping. Errors over 4 blocks skip prediction entirely.
        return graph.move(predicted, along * 0.25).pos();
    }

    /** Bounding box around all cars; wing cars are widened by their seat offset. */
    private void updateBounds(TrackGraph graph)
    {
        AABB box = null;
        for (int i = 0; i < cars(); i++)
        {
            Frame f = frameOfCar(graph, i, 1.0F);
            CarType type = carType();
            // Hanging cars put the box centre below the track by the seat offset plus 0.5, so it
            // encloses the rider.
            Vec p = f.pos().add(f.up().mul(type.hangsBelow() ? type.seatOffset + 0.5 : 0.5));
            // Wing cars are widened by their seat's side offset so the outer seats stay inside the
            // box.
            double r = 0.9 + (type == CarType.WING ? type.seatSide : 0);
            AABB car = new AABB(p.x() - r, p.y() - 0.9, p.z() - r, p.x() + r, p.y() + 0.9, p.z() + r);
            box = box == null ? car : box.minmax(car);
        }
        if (box != null)
        {
            setBoundingBox(box);
        }
    }

    // ---- animated bodies: pendulum and spinning cars ----

    /**
     * Drives each animated car body from the force it feels: gravity plus the
     * car's own acceleration. Suspended cars swing as a damped pendulum toward
     * that force about the tangent; spinning cars spin from the lateral force and
     * are turned straight where the spin is locked.
     */
    private void animateBodies(TrackGraph graph)
    {
        CarType type = carType();
        int n = cars();
        if (!type.animatedBody)
        {
            return;
        }
        // The per-car state resets whenever the car count changes.
        if (bodyAngle.length != n)
        {
            bodyAngle = new double[n];
            prevBodyAngle = new double[n];
            bodyVel = new double[n];
            lastPos = new Vec[n];
            lastPos2 = new Vec[n];
        }
        double dt = 0.05;
        for (int i = 0; i < n; i++)
        {
            Frame f = frameOfCar(graph, i, 1.0F);
            prevBodyAngle[i] = bodyAngle[i];

            // felt force: gravity plus the car's own acceleration, finite-
            // differenced from the last frame origins
            Vec felt = Vec.UP.mul(TrainSim.G);
            if (lastPos[i] != null && lastPos2[i] != null)
            {
                // This is the second difference (p - 2·p1 + p2) / dt², with dt = 0.05, so the
                // position error is scaled by 400. For example, a car 0.1 block off its steady
                // path feels 40 m/s².
                Vec acc = f.pos().sub(lastPos[i].mul(2)).add(lastPos2[i]).mul(1 / (dt * dt));
                // a jump that big is a teleport, not an acceleration
                if (acc.length() < 200) felt = felt.add(acc);
            }
            lastPos2[i] = lastPos[i];
            lastPos[i] = f.pos();

            if (type == CarType.SUSPENDED)
            {
                // target: rotate the up axis toward the felt force, about the tangent
                Vec proj = felt.orthogonalTo(f.tangent());
                // A felt force parallel to the tangent has no sideways part, so the target stays
                // 0.
                double target = proj == Vec.ZERO ? 0 : Vec.signedAngle(f.up(), proj, f.tangent());
                // damped pendulum, substepped 4x for the explicit integrator
                double strength = felt.length() / 2.5;
                // Four substeps of dt/4 = 0.0125 s keep the explicit step stable at the swing
                // strength felt in strong forces.
                for (int k = 0; k < 4; k++)
                {
                    double a = -strength * Math.sin(bodyAngle[i] - target) - 0.45 * bodyVel[i];
                    bodyVel[i] += a * dt / 4;
                    bodyAngle[i] += bodyVel[i] * dt / 4;
                }
                // The swing is capped at ±1.3 rad either side, even under extreme felt forces.
                bodyAngle[i] = Math.max(-1.3, Math.min(1.3, bodyAngle[i]));
            }
            else if (type == CarType.SPINNING)
            {
                // stations, brakes and spin-locked elements lock the spin
                var carSeg = graph.segment(graph.move(head, -i * CAR_SPACING).pos().segment());
                boolean lock = carSeg != null && (carSeg.type() == de.bradatix.track.SegmentType.STATION
                    || carSeg.type() == de.bradatix.track.SegmentType.BRAKE
                    || de.bradatix.track.MovingElements.spinLocked(graph, carSeg));
                if (i == 0)
                {
                    // the lock clacks when it engages or releases
                    if (spinWasLocked != null && spinWasLocked != lock)
                        level().playLocalSound(getX(), getY(), getZ(),
                            CoasterSounds.TILT_CLACK, SoundSource.NEUTRAL,
                            0.8f, lock ? 1.2f : 1.45f, false);
                    spinWasLocked = lock;
                }
                if (lock)
                {
                    // ease back to the nearest full turn
                    double straight = Math.round(bodyAngle[i] / (2 * Math.PI)) * 2 * Math.PI;
                    bodyVel[i] = Math.max(-1.5, Math.min(1.5, (straight - bodyAngle[i]) * 2.0));
                }
                else
                {
                    double lateral = felt.dot(f.right());
                    // The spin is driven by the sideways force and damped, capped at ±6 rad/s.
                    bodyVel[i] += (lateral * 0.35 - 0.6 * bodyVel[i]) * dt;
                    bodyVel[i] = Math.max(-6, Math.min(6, bodyVel[i]));
                }
                bodyAngle[i] += bodyVel[i] * dt;
            }
        }
    }
    private Boolean spinWasLocked;

    /** Client: the boat's slosh on flume track, driven by turns, speed changes and waves. */
    private void slosh(TrackGraph graph)
    {
        prevSloshOff = sloshOff;
        prevSloshYaw = sloshYaw;
        prevSloshRoll = sloshRoll;
        prevSloshPitch = sloshPitch;
        prevSloshHeave = sloshHeave;
        var seg = graph.segment(head.segment());
        if (seg != null && seg.look().flume())
        {
            sloshing = true;
            double dt = 0.05;
            double v = speed();
            Frame f = graph.frameAt(head);
            Vec t = new Vec(f.tangent().x(), 0, f.tangent().z()).normalize();
            double turn = 0;
            if (sloshTangent != null && t != Vec.ZERO)
            {
                // signed heading change per tick: left turn is positive
                turn = Math.atan2(sloshTangent.cross(t).y(), sloshTangent.dot(t));
            }
            if (t != Vec.ZERO) sloshTangent = t;
            boolean guided = seg.type() == de.bradatix.track.SegmentType.CHAIN_LIFT
                || seg.type() == de.bradatix.track.SegmentType.STATION
                || Math.abs(f.tangent().y()) > 0.15;
            // Sloped track counts as guided once the tangent's vertical part exceeds 0.15. There
            // the boat only decays toward rest and takes no new forces.
            if (guided)
            {
                // lifts, stations and slopes guide the boat: the motion dies down
                sloshHeave *= 0.8;
                sloshOff *= 0.85;
                sloshVel = 0;
                sloshYaw *= 0.8;
                sloshRoll *= 0.8;
                sloshPitch *= 0.8;
                sloshLastV = v;
                return;
            }
            RandomSource rnd = level().getRandom();
            sloshPhase += dt;
            // sideways force from turning
            double a = v * turn / dt;
            a = Math.max(-25, Math.min(25, a));
            // a sum of incommensurate sinusoids: waves that never visibly repeat
            double beat = 0.7 * (0.7 + Math.min(1, Math.abs(v) / 8))
                * (0.75 + 0.25 * Math.sin(sloshPhase * 0.37))
                * (0.45 * Math.sin(sloshPhase * 3.1) + 0.3 * Math.sin(sloshPhase * 4.7 + 1.3));
            double accel = 1.2 * a + beat - 14 * sloshOff - 1.6 * sloshVel;
            sloshVel += accel * dt + (rnd.nextDouble() - 0.5) * 0.05;
            sloshOff += sloshVel * dt;
            // The boat's sideways offset stays within ±0.2. At the wall it is clamped and rebounds
            // with a tenth of its speed reversed.
            if (Math.abs(sloshOff) > 0.2)
            {
                // the boat hits the channel wall
                if (Math.abs(sloshVel) > 0.25)
                {
                    level().playLocalSound(getX(), getY(), getZ(), SoundEvents.WOOD_HIT, SoundSource.NEUTRAL,
                        (float) Math.min(0.8, 0.25 + Math.abs(sloshVel) * 0.5), 0.6f, false);
                    // the hit turns the hull a little
                    sloshYaw -= Math.signum(sloshOff) * 0.012;
                    sloshRoll += Math.signum(sloshOff) * 0.03;
                }
                sloshOff = Math.signum(sloshOff) * 0.2;
                sloshVel = -0.1 * sloshVel;
            }
            // yaw and roll follow the sideways motion, eased
            double wantYaw = Math.atan2(sloshVel, Math.max(3, Math.abs(v))) * 0.6 + 0.02 * Math.sin(sloshPhase * 1.2);
            sloshYaw += (Math.max(-0.08, Math.min(0.08, wantYaw)) - sloshYaw) * 0.06;
            double wantRoll = -0.008 * accel + 0.02 * Math.sin(sloshPhase * 1.7 + 1)
                + 0.01 * Math.sin(sloshPhase * 2.9);
            sloshRoll += (Math.max(-0.07, Math.min(0.07, wantRoll)) - sloshRoll) * 0.25;
            // heave: a small vertical bob
            sloshHeave = 0.025 * Math.sin(sloshPhase * 2.2 + 0.3) + 0.012 * Math.sin(sloshPhase * 3.3 + 1.1);
            // pitch: waves plus the change in speed along the track
            double aAlong = (v - sloshLastV) / dt;
            sloshLastV = v;
            double wantPitch = 0.03 * Math.sin(sloshPhase * 2.4 + 0.5) + 0.015 * Math.sin(sloshPhase * 3.7 + 2)
                + 0.006 * Math.max(-12, Math.min(12, aAlong));
            sloshPitch += (Math.max(-0.1, Math.min(0.1, wantPitch)) - sloshPitch) * 0.2;
        }
        else
        {
            sloshing = false;
            sloshHeave = 0;
            sloshPitch = 0;
            sloshRoll = 0;
            sloshYaw = 0;
            sloshVel = 0;
            sloshOff = 0;
            sloshTangent = null;
        }
    }

    private double sloshOff, sloshVel, sloshYaw, sloshRoll, prevSloshOff, prevSloshYaw, prevSloshRoll, sloshPhase, sloshPitch, prevSloshPitch, sloshLastV, sloshHeave, prevSloshHeave;
    private boolean sloshing;
    private Vec sloshTangent;

    // ---- flying coasters: seats fold in the station, flat once underway ----
    /** The dispatch countdown started: stay flat until the train leaves the station. */
    private boolean flyDeparting;

    private void foldSeats(TrackGraph graph)
    {
        prevFlyFold = flyFold;
        if (carType() != CarType.FLYING)
        {
            flyFold = 0;
            return;
        }
        var seg = graph.segment(frameSegment());
        boolean inStation = seg != null && seg.type() == de.bradatix.track.SegmentType.STATION
            && graph.groupOf(seg.id()) == null;
        int d = dispatchIn();
        // At -1 or -2, flyDeparting keeps its last value, so a countdown in progress is not
        // undone.
        if (!inStation || d > 30 || d == STOPPED)
        {
            // away from the station, far from dispatch, or held by a stop lever
            flyDeparting = false;
        }
        else if (d >= 0)
        {
            flyDeparting = true; // countdown about to run out
        }
        float target = inStation && !flyDeparting ? 0 : 1;
        // The fold eases by 0.04 per tick, so a full fold or unfold takes 25 ticks.
        flyFold += Math.max(-0.04f, Math.min(0.04f, target - flyFold));
    }

    private float flyFold, prevFlyFold;

    /** Seat fold amount: 0 in the station, 1 underway, eased by 0.04 per tick. */
    public float flyFold(float partialTick)
    {
        if (carType() != CarType.FLYING) return 0;
        return prevFlyFold + (flyFold - prevFlyFold) * partialTick;
    }

    /** The car body frame: the track frame plus mouse-car placement, slosh and body animation. */
    public Frame bodyFrame(TrackGraph graph, int index, float partialTick)
    {
        Frame f = frameOfCar(graph, index, partialTick);
        if (style() == CarStyle.MOUSE && carType() == CarType.SITDOWN)
        {
            // mouse cars on tight curves: put the body straight ahead of its rear point
            Frame rear = frameBehind(graph, index * CAR_SPACING + MOUSE_LEAD,
                partialTick);
            // The rear point lies MOUSE_LEAD (1.3) of track behind the car's own point, so their
            // straight-line gap is 1.3 on straight track and shorter on curves. The car is moved
            // straight ahead of its rear point only while the gap stays under this threshold. A
            // larger gap between the two frames keeps the plain track frame.
            if (rear.pos().sub(f.pos()).length() < MOUSE_LEAD * 1.5)
            {
                f = new Frame(rear.pos().add(rear.tangent().mul(MOUSE_LEAD)),
                    rear.tangent(), rear.up());
            }
        }
        if (sloshing)
        {
            double off = prevSloshOff + (sloshOff - prevSloshOff) * partialTick;
            double yaw = prevSloshYaw + (sloshYaw - prevSloshYaw) * partialTick;
            double roll = prevSloshRoll + (sloshRoll - prevSloshRoll) * partialTick;
            double pitch = prevSloshPitch + (sloshPitch - prevSloshPitch) * partialTick;
            // yaw the tangent, then pitch tangent and up about the side axis
            Vec t = f.tangent().rotate(f.up(), -yaw), u = f.up();
            Vec side = t.cross(u).normalize();
            t = t.rotate(side, pitch);
            u = u.rotate(side, pitch);
            double heave = prevSloshHeave + (sloshHeave - prevSloshHeave) * partialTick;
            f = new Frame(f.pos().add(f.right().mul(off)).add(f.up().mul(heave)), t, u.rotate(t, roll));
        }
        CarType type = carType();
        if (type.animatedBody && index < bodyAngle.length)
        {
            double a = prevBodyAngle[index] + (bodyAngle[index] - prevBodyAngle[index]) * partialTick;
            if (type == CarType.SUSPENDED)
            {
                // a pendulum swings about the tangent
                return new Frame(f.pos(), f.tangent(), f.up().rotate(f.tangent(), a));
            }
            // A spinning car turns about its up axis.
            return new Frame(f.pos(), f.tangent().rotate(f.up(), a), f.up());
        }
        return f;
    }

    /**
     * The horizontal direction the frame faces, falling back to the flattened
     * tangent and then to +Z.
     */
    public static Vec heading(Frame f)
    {
        var t = f.tangent();
        var u = f.up();
        // The combination t·u.y − u·t.y always has zero y. On level track (t = +Z, up = +Y) it
        // gives +Z. On a vertical tangent (t = +Y) with up = −Z it still gives +Z, where
        // flattening the tangent alone would give zero.
        var h = t.mul(u.y()).sub(u.mul(t.y()));
        h = new Vec(h.x(), 0, h.z()).normalize();
        if (h == Vec.ZERO) h = new Vec(t.x(), 0, t.z()).normalize();
        return h == Vec.ZERO ? new Vec(0, 0, 1) : h; // no horizontal direction: face +Z
    }

    /** Vanilla yaw for the direction of {@link #heading}. */
    public static float headingYaw(Frame f)
    {
        var h = heading(f);
        // Same convention as in placement: +Z is 0°, +X is −90°, −X is 90°.
        return (float) Math.toDegrees(Math.atan2(-h.x(), h.z()));
    }

    /** The frame of car {@code index}, interpolated between ticks. */
    public Frame frameOfCar(TrackGraph graph, int index, float partialTick)
    {
        return frameBehind(graph, index * CAR_SPACING, partialTick);
    }

    /** The frame of whatever sits {@code back} units behind the head. */
    private Frame frameBehind(TrackGraph graph, double back, float partialTick)
    {
        TrackPos cur = shown(graph, head != null
            ? head
            : new TrackPos(entityData.get(SEGMENT), entityData.get(DISTANCE)));
        TrackPos carNow = graph.move(cur, -back).pos();
        Frame now = seesawed(graph, carNow, moved(graph, carNow, graph.frameAt(carNow), partialTick), cur);
        // Without a valid previous tick, or at the end of a tick, the current frame is used as is.
        if (prevHead == null || partialTick >= 1.0F || graph.segment(prevHead.segment()) == null)
        {
            return now;
        }
        TrackPos carBefore = graph.move(shown(graph, prevHead), -back).pos();
        Frame before = seesawed(graph, carBefore, moved(graph, carBefore, graph.frameAt(carBefore), partialTick), prevHead);
        // A gap over 6 blocks between ticks is treated as a jump, not motion.
        if (before.pos().sub(now.pos()).length() > 6.0)
        {
            // a jump (e.g. wrapping a closed loop): don't interpolate across it
            return now;
        }
        return before.lerp(now, partialTick);
    }

    /** Seesaw tilt for a car currently on a seesaw-element segment. */
    private Frame seesawed(TrackGraph graph, TrackPos car, Frame f, TrackPos headPos)
    {
        var seg = graph.segment(car.segment());
        if (seg == null || !"seesaw".equals(seg.element())) return f;
        var curve = graph.curve(seg.id());
        return de.bradatix.track.MovingElements.seesaw(curve, f, seesawAngle(graph, seg.id(), headPos));
    }

    /** Seesaw angle from the train's middle on segment {@code segment}; 0 if the middle is elsewhere. */
    private double seesawAngle(TrackGraph graph, int segment, TrackPos headPos)
    {
        // This is the train's middle. Example: 4 cars × 2.2 spacing puts it 3.3 behind the head.
        TrackPos mid = graph.move(headPos, -(cars() - 1) * CAR_SPACING / 2.0).pos();
        if (mid.segment() != segment) return 0;
        return de.bradatix.track.MovingElements.seesawAngle(mid.s() / graph.curve(segment).length());
    }

    /** The seesaw segment under the train's middle and its interpolated angle, or null. */
    public double[] seesaw(TrackGraph graph, float partialTick)
    {
        TrackPos cur = head != null
            ? head
            : new TrackPos(entityData.get(SEGMENT), entityData.get(DISTANCE));
        TrackPos mid = graph.move(cur, -(cars() - 1) * CAR_SPACING / 2.0).pos();
        TrackSegment seg = graph.segment(mid.segment());
        if (seg == null || !"seesaw".equals(seg.element())) return null;
        double now = seesawAngle(graph, seg.id(), cur);
        // The angle is interpolated between the previous and current head so the seesaw moves
        // smoothly.
        if (prevHead != null && partialTick < 1.0F && graph.segment(prevHead.segment()) != null)
        {
            double before = seesawAngle(graph, seg.id(), prevHead);
            now = before + (now - before) * partialTick;
        }
        return new double[]{seg.id(), now};
    }

    /** The segment the head currently rides on. */
    public int frameSegment()
    {
        return head != null ? head.segment() : entityData.get(SEGMENT);
    }

    /** Whether the frame's segment is loaded in the local track graph. */
    public boolean hasTrack()
    {
        return TrackAccess.graph(level()).segment(frameSegment()) != null;
    }

    /** Whether any car of the train is on a segment missing from the track graph. */
    public boolean lostTrack(TrackGraph graph)
    {
        if (sim == null) return false;
        if (graph.segment(sim.head.segment()) == null) return true;
        // Each car's position is checked, not only the head's.
        for (int i = 1; i < cars(); i++)
        {
            var m = graph.move(sim.head, -i * CAR_SPACING);
            if (graph.segment(m.pos().segment()) == null) return true;
        }
        return false;
    }

    /** Tick on which each recent rider got off, so a rider reseated in the same tick keeps its view. */
    private final Map<UUID, Integer> justRemoved = new HashMap<>();

    /** The seat the last rider to get off had, so it steps off beside that seat. */
    private int leftSeat;

    @Override
    protected void removePassenger(Entity passenger)
    {
        leftSeat = seatIndex(passenger);
        super.removePassenger(passenger);
        // The map is cleared wholesale past 32 entries instead of expiring individual riders.
        if (justRemoved.size() > 32) justRemoved.clear();
        justRemoved.put(passenger.getUUID(), tickCount);
    }

    @Override
    protected void addPassenger(Entity passenger)
    {
        super.addPassenger(passenger);
        TrackGraph graph = TrackAccess.graph(level());
        Integer left = justRemoved.remove(passenger.getUUID());
        // new riders face forward
        if (hasTrack() && (left == null || left != tickCount))
        {
            float yaw = headingYaw(frameOfCar(graph, 0, 1.0F));
            passenger.setYRot(yaw);
            passenger.setYHeadRot(yaw);
            passenger.setXRot(10.0F);
        }
        // boarding a holding train: dispatch within 60 ticks
        if (sim != null && sim.mode == TrainSim.Mode.HOLDING)
        {
            // Boarding leaves at most 60 ticks on the countdown and never extends it.
            sim.holdTicks = Math.max(sim.holdTicks, sim.autoDispatchTicks - 60);
        }
    }

    /** Players may take any free seat, guests only up to the guest capacity. */
    @Override
    protected boolean canAddPassenger(Entity passenger)
    {
        // Players are limited only by the total seats, guests by the guest capacity.
        return passenger instanceof Player
            ? getPassengers().size() < seats().size()
            : guestsOnBoard() < guestCapacity();
    }

    /**
     * How many guests fit: every seat outside the first car's reserved seats, or,
     * when there are no other seats, those behind {@link #firstGuestSeat()}.
     */
    public int guestCapacity()
    {
        int n = seats().size(), reserved = playerSeats();
        // Guests get every seat outside the first car. Example: 2 cars of 4 seats leaves 4 for
        // guests. With a single 4-seat car, 1 player and a 2-seat front row, guests start at seat
        // 2 and 2 fit.
        if (n <= reserved) return Math.max(0, n - firstGuestSeat());
        return n - reserved;
    }

    /** Where the guests' seats begin. */
    private int firstGuestSeat()
    {
        int reserved = playerSeats();
        if (seats().size() > reserved) return reserved;
        int players = playersOnBoard();
        if (players == 0) return 0; // no players: guests may take every seat
        // only reserved seats exist: guests start behind the players and the front row
        return Math.max(players, frontRowSeats());
    }

    /** Number of seats in the first row of the first car. */
    private int frontRowSeats()
    {
        var list = seats();
        if (list.isEmpty()) return 0;
        var first = list.get(0);
        int n = 0;
        for (var s : list) if (s.car() == first.car() && s.row() == first.row()) n++;
        return n;
    }

    /** Seats reserved for players: all seats of the first car. */
    private int playerSeats()
    {
        var list = seats();
        if (list.isEmpty()) return 0;
        int car = list.get(0).car(), n = 0;
        for (var s : list) if (s.car() == car) n++;
        return n;
    }

    private int playersOnBoard()
    {
        int n = 0;
        for (var e : getPassengers()) if (e instanceof Player) n++;
        return n;
    }

    private int guestsOnBoard()
    {
        int n = 0;
        for (var e : getPassengers()) if (!(e instanceof Player)) n++;
        return n;
    }

    /**
     * Seat index of an occupant: players and guests are counted separately, in passenger order.
     * A rider that just got off keeps the seat it had.
     */
    public int seatIndex(Entity passenger)
    {
        int player = 0, guest = 0;
        for (var e : getPassengers())
        {
            // Players and guests are numbered separately in passenger order, then mapped to their
            // own seat sequences.
            int idx = e instanceof Player ? playerSeat(player++) : guestSeat(guest++);
            if (e == passenger) return idx;
        }
        return leftSeat;
    }

    /** The contiguous run of seats in the same car and row, and of the same kind, as {@code seat}. */
    private int[] rowOf(int seat)
    {
        var list = seats();
        if (list.isEmpty()) return new int[]{0, 0};
        seat = Math.max(0, Math.min(seat, list.size() - 1));
        var s = list.get(seat);
        int a = seat, b = seat;
        while (a > 0 && list.get(a - 1).car() == s.car() && list.get(a - 1).row() == s.row()
                && (list.get(a - 1).key() < 0) == (s.key() < 0)) a--;
        while (b + 1 < list.size() && list.get(b + 1).car() == s.car() && list.get(b + 1).row() == s.row()
                && (list.get(b + 1).key() < 0) == (s.key() < 0)) b++;
        return new int[]{a, b};
    }

    /**
     * The k-th player's seat: k=0 takes the chosen seat, then the rest of its row,
     * then the reserved seats after that row, wrapping around.
     */
    private int playerSeat(int k)
    {
        int n = Math.max(1, Math.min(playerSeats(), seats().size()));
        int chosen = Math.max(0, Math.min(entityData.get(PLAYER_SEAT), n - 1));
        int[] row = rowOf(chosen);
        int size = row[1] - row[0] + 1;
        // The first player takes the chosen seat, then the rest of its row wraps within the row,
        // then the count continues after the row, modulo the reserved seats. Example: row [2,3],
        // chosen 3, 4 reserved seats gives k = 0→3, 1→2, 2→0, 3→1.
        return k < size ? row[0] + Math.floorMod(chosen - row[0] + k, size)
                        : Math.floorMod(row[1] + 1 + (k - size), n);
    }

    /** The j-th guest's seat. */
    private int guestSeat(int j)
    {
        var list = seats();
        int first = firstGuestSeat(), n = playerSeats();
        int[] row = rowOf(entityData.get(PLAYER_SEAT));
        // The sequential layout applies when there are seats beyond the first car, no players, or
        // the players' row starts at seat 0. Otherwise guests fill around the players' row.
        if (list.size() > n || playersOnBoard() == 0 || row[0] == 0) return first + j;
        // only reserved seats and the players sit behind the front: guests take
        // every seat outside the players' row
        int seen = 0;
        for (int i = 0; i < list.size(); i++)
        {
            if (i >= row[0] && i <= row[1]) continue;
            if (seen++ == j) return i;
        }
        // More guests than remaining seats all map to the last seat.
        return list.size() - 1; // no seat left: the last one
    }

    /** The reserved seat closest to the player's line of sight. */
    private int seatLookedAt(Player player)
    {
        TrackGraph graph = TrackAccess.graph(level());
        int n = Math.min(playerSeats(), seats().size());
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        int best = 0;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < n; i++)
        {
            Vec p = seatPosition(graph, i, 1.0F);
            Vec3 to = new Vec3(p.x() - eye.x, p.y() + 0.4 - eye.y, p.z() - eye.z);
            // The seat point is projected onto the look ray, clamped to 0–8 blocks ahead, and the
            // distance from the ray is compared. Seat points are lifted 0.4 toward head height.
            double t = Math.max(0.0, Math.min(8.0, to.dot(look)));
            double d = to.subtract(look.scale(t)).length();
            if (d < bestDist)
            {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location)
    {
        if (player.isSecondaryUseActive()) return InteractionResult.PASS;
        if (!player.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
        // The client reports success without changing anything. The server decides the seat.
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        // the first player aboard picks the seat they look at
        if (playersOnBoard() == 0 && hasTrack())
        {
            // Only the first player's look chooses the seat. Later players follow playerSeat.
            entityData.set(PLAYER_SEAT, seatLookedAt(player));
        }
        return player.startRiding(this) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    /** World position of seat {@code seat}. */
    public Vec seatPosition(TrackGraph graph, int seat, float partialTick)
    {
        var list = seats();
        CarType type = carType();
        if (list.isEmpty())
        {
            // no seats: the seat height over the front car
            Frame f = bodyFrame(graph, 0, partialTick);
            // With no seats, everyone rides at seat height over the front car.
            return f.pos().add(f.up().mul(type.seatOffset));
        }
        var spot = list.get(Math.max(0, Math.min(seat, list.size() - 1)));
        Frame f = bodyFrame(graph, Math.min(spot.car(), cars() - 1), partialTick);
        if (spot.key() < 0)
        {
            CarOptions o = options();
            return f.pos().add(f.up().mul(type.seatOffset))
                .add(f.right().mul(o.lateral(type, spot.side())))
                .add(f.tangent().mul(o.seatZ(type, spot.row())));
        }
        // a seat block on a platform: its cell's position on the platform grid
        int c = PlatformCargo.cell(spot.key());
        // The platform grid uses 0.44-block cells. Cell i sits (i − 1)·0.44 along the left vector,
        // and cell k sits (k − 1.5)·0.44 along the tangent.
        double s = PlatformCargo.S;
        Vec left = f.up().cross(f.tangent());
        double bottom = type.hangsBelow()
            ? PlatformCargo.hangingChairBottom(PlatformCargo.j(c))
            : PlatformCargo.layerBottom(type, PlatformCargo.j(c));
        return f.pos().add(f.up().mul(PlatformCargo.platformTop(type) + bottom + 0.35))
            .add(left.mul((PlatformCargo.i(c) - 1.5 + 0.5) * s))
            .add(f.tangent().mul((PlatformCargo.k(c) - 2 + 0.5) * s));
    }

    /** A rider's seat frame, folded by the flying-seat fold. */
    public Frame seatFrame(TrackGraph graph, Entity passenger, float partialTick)
    {
        return folded(facing(bodyFrame(graph, seatCar(seatIndex(passenger)), partialTick), passenger),
            flyFold(partialTick) * Math.PI / 2);
    }

    /** Backward-facing fixed seats of back-to-back cars get a flipped tangent. */
    private Frame facing(Frame f, Entity passenger)
    {
        CarOptions o = options();
        if (!o.backToBack()) return f;
        var list = seats();
        int idx = seatIndex(passenger);
        if (idx < 0 || idx >= list.size()) return f;
        var spot = list.get(idx);
        if (spot.key() >= 0 || !o.facesBackward(carType(), spot.row())) return f;
        return new Frame(f.pos(), f.tangent().mul(-1), f.up());
    }

    /** A rider's view frame: like {@link #seatFrame}, but folded at most 70 degrees. */
    public Frame viewFrame(TrackGraph graph, Entity passenger, float partialTick)
    {
        return folded(facing(bodyFrame(graph, seatCar(seatIndex(passenger)), partialTick), passenger),
            flyFold(partialTick) * Math.toRadians(70));
    }

    /** The frame pitched by {@code angle} about its right axis. */
    public static Frame folded(Frame f, double angle)
    {
        if (angle == 0) return f;
        double c = Math.cos(angle), s = Math.sin(angle);
        // This pitches about the right axis. At 90° the tangent becomes −up and up becomes the old
        // tangent, so the rider lies flat facing forward.
        return new Frame(f.pos(), f.tangent().mul(c).sub(f.up().mul(s)), f.up().mul(c).add(f.tangent().mul(s)));
    }

    /** The boat's current sideways slosh offset. */
    public double sloshOffset() { return sloshOff; }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction)
    {
        if (!this.hasPassenger(passenger)) return;
        TrackGraph graph = TrackAccess.graph(level());
        if (!hasTrack())
        {
            super.positionRider(passenger, moveFunction);
            return;
        }
        Vec seat = seatPosition(graph, seatIndex(passenger), 1.0F);
        Vec3 off = passenger.getVehicleAttachmentPoint(this);
        // guests sit lower into the seat
        double sink = passenger instanceof de.bradatix.park.GuestEntity ? GUEST_SINK : 0.0;
        // The attachment offset is subtracted, so the passenger's attachment point lands on the
        // seat. Guests sit 0.55 lower.
        moveFunction.accept(passenger, seat.x() - off.x, seat.y() - off.y - sink, seat.z() - off.z);
    }

    /** Side a guest is being unloaded to; 0 outside guest unloading. */
    private double exitSide;

    /**
     * Guest unload spot: the first free spot 2 to 3.8 blocks beside the seat on
     * {@code side}, then on the other side; else 2 blocks out on {@code side}.
     */
    private Vec3 guestExit(ServerLevel server, TrackGraph graph, Entity passenger, double side)
    {
        Frame f = seatFrame(graph, passenger, 1.0F);
        // Spots are tried at 2, 2.6, 3.2 and 3.8 blocks on the given side first, then on the other
        // side.
        for (double s : new double[]{ side, -side })
        for (double d : new double[]{ 2.0, 2.6, 3.2, 3.8 })
        {
            Vec q = f.pos().add(f.right().mul(s * d));
            double y = groundY(server, q);
            var feet = net.minecraft.core.BlockPos.containing(q.x(), y + 0.1, q.z());
            // A spot needs two free blocks for the body and must be less than 3 blocks up or down
            // from the seat.
            if (server.getBlockState(feet).getCollisionShape(server, feet).isEmpty()
                    && server.getBlockState(feet.above()).getCollisionShape(server, feet.above()).isEmpty()
                    && Math.abs(y - f.pos().y()) < 3)
            {
                return new Vec3(feet.getX() + 0.5, y, feet.getZ() + 0.5);
            }
        }
        // If no spot fits, the guest is placed 2 blocks out on the given side at ground height.
        Vec q = f.pos().add(f.right().mul(side * 2.0));
        return new Vec3(q.x(), groundY(server, q), q.z());
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger)
    {
        TrackGraph graph = TrackAccess.graph(level());
        if (exitSide != 0 && hasTrack() && level() instanceof ServerLevel server)
        {
            return guestExit(server, graph, passenger, exitSide);
        }
        if (hasTrack())
        {
            Frame f = seatFrame(graph, passenger, 1.0F);
            // even seats step off to the left, odd seats to the right
            Vec side = f.right().mul(seatIndex(passenger) % 2 == 0 ? -1.8 : 1.8);
            Vec p = f.pos().add(side);
            // never below the seat's own height
            return new Vec3(p.x(), Math.max(p.y(), f.pos().y()) + 0.2, p.z());
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    @Override
    public boolean isPickable()
    {
        return !isRemoved();
    }

    @Override
    public boolean isPushable()
    {
        return false;
    }

    @Override
    public boolean canBeCollidedWith(Entity other)
    {
        return false;
    }

    /** Render up to 256 blocks away. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance)
    {
        // The squared-distance comparison means 256 blocks.
        return distance < 256.0 * 256.0;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage)
    {
        if (source.getEntity() instanceof Player player)
        {
            // only a hit with a train item removes the train; anything else shows a hint
            var held = player.getMainHandItem();
            // Only the two train items remove a train. Other hits are absorbed.
            if (!held.is(CoasterItems.TRAIN_SITDOWN) && !held.is(CoasterItems.TRAIN_INVERTED))
            {
                if (player instanceof ServerPlayer sp)
                {
                    Msg.info(sp, "train_delete_hint");
                }
                return false;
            }
            ejectPassengers();
            discard();
            return true;
        }
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input)
    {
        int seg = input.getIntOr("segment", -1);
        double s = input.getDoubleOr("distance", 0);
        // A missing car count gives 4, the same default as the synced value.
        int cars = input.getIntOr("cars", 4);
        this.sim = new TrainSim(new TrackPos(seg, s), cars, CAR_SPACING);
        sim.speed = input.getDoubleOr("speed", 0);
        // Only HOLDING and RUNNING are saved, so any other mode loads as RUNNING.
        sim.mode = input.getIntOr("holding", 0) == 1 ? TrainSim.Mode.HOLDING : TrainSim.Mode.RUNNING;
        sim.holdTicks = input.getIntOr("hold_ticks", 0);
        sim.departingSegment = input.getIntOr("departing", -1);
        sim.reverseAfterHold = input.getIntOr("reverse_after_hold", 0) == 1;
        sim.reversing = input.getIntOr("reversing", 0) == 1;
        sim.blockHeld = input.getIntOr("block_held", 0) == 1;
        sim.arrivedBackward = input.getIntOr("arrived_backward", 0) == 1;
        // A missing value reads as infinite time since departure.
        sim.sinceDeparture = input.getDoubleOr("since_departure", Double.POSITIVE_INFINITY);
        this.turnGroup = input.getIntOr("turn_group", -1);
        entityData.set(MOVE_GROUP, input.getIntOr("move_group", -1));
        entityData.set(MOVE_TARGET, input.getIntOr("move_target", 0));
        moveTicks = input.getIntOr("move_ticks", 0);
        this.guestCoaster = input.getIntOr("guest_coaster", -1);
        entityData.set(CARS, cars);
        entityData.set(CAR_TYPE, input.getIntOr("car_type", 0));
        entityData.set(COLOR, input.getIntOr("color", 14));
        entityData.set(STYLE, input.getIntOr("style", 0));
        entityData.set(CAR_OPTS, input.getIntOr("car_opts", 0));
        var cells = new TreeMap<Integer, BlockState>();
        input.read("cargo_cells", CARGO_CODEC).ifPresent((m) ->
            m.forEach((k, v) -> {
                try
                {
                    int cell = Integer.parseInt(k);
                    // Keys that are not numbers or lie outside 0–1535 are dropped on load.
                    if (cell >= 0 && cell < PlatformCargo.MAX_KEY) cells.put(cell, v);
                }
                catch (NumberFormatException ignored) { }
            }));
        entityData.set(CARGO, PlatformCargo.encode(cells));
        // The loaded simulation state is pushed to the synced data immediately.
        writeSync();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output)
    {
        // A train without a simulation, as on the client, writes nothing.
        if (sim == null) return;
        output.putInt("segment", sim.head.segment());
        output.putDouble("distance", sim.head.s());
        output.putDouble("speed", sim.speed);
        output.putInt("cars", sim.cars);
        output.putInt("holding", sim.mode == TrainSim.Mode.HOLDING ? 1 : 0);
        output.putInt("hold_ticks", sim.holdTicks);
        output.putInt("departing", sim.departingSegment);
        output.putInt("reverse_after_hold", sim.reverseAfterHold ? 1 : 0);
        output.putInt("reversing", sim.reversing ? 1 : 0);
        output.putInt("block_held", sim.blockHeld ? 1 : 0);
        output.putDouble("since_departure", sim.sinceDeparture);
        output.putInt("arrived_backward", sim.arrivedBackward ? 1 : 0);
        output.putInt("turn_group", turnGroup);
        output.putInt("move_group", entityData.get(MOVE_GROUP));
        output.putInt("move_target", entityData.get(MOVE_TARGET));
        output.putInt("move_ticks", moveTicks);
        output.putInt("guest_coaster", guestCoaster);
        output.putInt("car_type", entityData.get(CAR_TYPE));
        output.putInt("color", entityData.get(COLOR));
        output.putInt("style", entityData.get(STYLE));
        output.putInt("car_opts", entityData.get(CAR_OPTS));
        // Cargo is written only when present, keyed by the cell number as a string, since the
        // codec's map keys are strings.
        if (!cargo().isEmpty())
        {
            var m = new TreeMap<String, BlockState>();
            cargo().forEach((k, v) -> m.put(Integer.toString(k), v));
            output.store("cargo_cells", CARGO_CODEC, m);
        }
    }
}
