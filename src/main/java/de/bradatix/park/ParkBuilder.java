package de.bradatix.park;

import de.bradatix.CoasterEntities;
import de.bradatix.block.CoasterBlocks;
import de.bradatix.block.SwitchControllerBlock;
import de.bradatix.block.TrainSensorBlock;
import de.bradatix.editor.TrackEditor;
import de.bradatix.math.Frame;
import de.bradatix.math.SegmentCurve;
import de.bradatix.math.Vec;
import de.bradatix.track.TrackClearance;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackLook;
import de.bradatix.track.TrackPos;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackState;
import de.bradatix.track.TrackTools;
import de.bradatix.train.CarOptions;
import de.bradatix.train.CarStyle;
import de.bradatix.train.CarType;
import de.bradatix.train.CoasterTrainEntity;
import de.bradatix.train.TrainSim;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Builds the park for {@code /achterbahnland} and {@code /coasterpark}: the eight park rides
 * beside one straight promenade along +z, their queues, ledgers and trains, the hedge maze and
 * the vendors. The origin is the park entrance on the promenade; the Electron closes the
 * promenade at its low end, the Taurus at its high end, the other six stand on both sides.
 */
public final class ParkBuilder {

    private ParkBuilder() {}

    /** Ride ids, in {@link ParkEconomy#PARK_RIDES} order. */
    static final int FAMILY = 0, LOOPER = 1, WOODIE = 2, DRAGON = 3, ELECTRON = 4, TAURUS = 5,
            FLUME = 6, MOUSE = 7;

    /**
     * Where a ride stands, relative to the entrance: station start (x, rail height y above the
     * path, z), facing (fx, fz) and the side the guests use (px, pz). The guests' ground reaches
     * d - 3 blocks from the rail, where the hub lies; for a ride beside the promenade d is the
     * distance to its middle. A ride that ends the promenade meets it {@code join} blocks along
     * its station, the others have -1.
     */
    record Spot(int x, int y, int z, int fx, int fz, int px, int pz, int d, int join) {}

    /**
     * Worked out with the real designs: no two rides come within 8 blocks of each other, and
     * nothing the guests walk on lies in a track's clearance.
     */
    private static final Spot[] SPOTS = {
            new Spot(-8, 1, -188, 0, 1, 1, 0, 8, -1),    // family, west
            new Spot(18, 4, 47, 0, -1, -1, 0, 18, -1),   // looper, east; hangs, so 4 up
            new Spot(-26, 1, 82, 0, 1, 1, 0, 26, -1),    // woodie, west
            new Spot(8, 1, -179, 0, 1, -1, 0, 8, -1),    // dragon, east
            new Spot(8, 1, -207, -1, 0, 0, 1, 8, 8),     // electron, closes the low end
            new Spot(24, 1, 208, -1, 0, 0, -1, 8, 24),   // taurus, closes the high end
            new Spot(8, 1, 91, 0, -1, -1, 0, 8, -1),     // flume, east
            new Spot(-8, 1, -47, 0, 1, 1, 0, 8, -1),     // mouse, west
    };

    /** Hedge maze: cells per side, and its corner east of the promenade. */
    private static final int MAZE_CELLS = 11, MAZE_X = 3, MAZE_Z = 115;
    /** The Electron's switch sensor sits beside its spike, this far up. */
    private static final double SENSOR_AT = 7.0;
    /**
     * Sensor hold, index into {@link TrainSensorBlock#HOLD_SECONDS} (8 s): the signal, and so the
     * switch, stays on the branch while the train is high up the spike, out of the sensor's reach.
     */
    static final int SENSOR_HOLD = 5;
    /** The central board stands east of the promenade and faces west onto it. */
    private static final float BOARD_YAW = 90f;
    private static final int VENDOR_STEP = 24;
    /** GuestEntity snacks near villagers with this tag. */
    private static final String VENDOR_TAG = "bradatix_park";

    /** One ride's station and what the guests need there. */
    record Ride(int station, List<BlockPos> queue, List<BlockPos> access, List<BlockPos> exit,
                BlockPos hub, TrackEditor.TrainChoice train) {}

    /** The whole park, planned: rides by id, walkable ground (feet positions) and the extras. */
    record Plan(List<Ride> rides, Set<Integer> segments, Set<BlockPos> ground, int pathX, int pathY,
                int strollZ0, int strollZ1, BlockPos entrance, BlockPos board,
                ElectronDesign.Built electron, BlockPos sensor, BlockPos controller,
                HedgeMaze maze, BlockPos mazeCorner, List<BlockPos> vendors) {}

    public static void build(ServerLevel level, BlockPos origin) {
        TrackState state = TrackState.get(level);
        Plan plan = plan(state.graph(), origin);
        state.changed(level);

        clearTrack(level, state.graph(), plan.segments());
        BlockState path = Blocks.STONE_BRICKS.defaultBlockState();
        for (BlockPos p : plan.ground()) {
            level.setBlock(p.below(), path, Block.UPDATE_ALL);
            air(level, p);
            air(level, p.above());
        }
        maze(level, plan.maze(), plan.mazeCorner());
        // The Electron's switch: the sensor on the spike powers the inverted controller, which
        // then throws the switch to the branch as soon as the train has passed it.
        level.setBlock(plan.controller(), CoasterBlocks.SWITCH_CONTROLLER.defaultBlockState()
                .setValue(SwitchControllerBlock.INVERTED, true), Block.UPDATE_ALL);
        level.setBlock(plan.sensor(), CoasterBlocks.TRAIN_SENSOR.defaultBlockState()
                .setValue(TrainSensorBlock.HOLD, SENSOR_HOLD), Block.UPDATE_ALL);

        ParkGuests guests = ParkGuests.get(level);
        ParkEconomy economy = ParkEconomy.get(level);
        guests.clear(plan.pathY(), plan.pathX(), plan.strollZ0(), plan.strollZ1());
        for (int id = 0; id < plan.rides().size(); id++) {
            Ride r = plan.rides().get(id);
            guests.put(id, r.queue(), r.access(), r.exit(), r.hub());
            economy.registerParkRide(id, ParkEconomy.PARK_RIDES[id]);
            // as TrackEditor.spawnTrain places one, at the station's stop point
            TrackEditor.TrainChoice c = r.train();
            CoasterTrainEntity train = CoasterEntities.TRAIN.create(level, EntitySpawnReason.COMMAND);
            if (train == null) continue;
            double stop = TrainSim.stationStop(state.graph(), r.station(), c.cars(),
                    CoasterTrainEntity.CAR_SPACING);
            train.place(new TrackPos(r.station(), stop), c.cars(), c.type(), c.style(), c.color());
            train.setOptions(CarOptions.unpack(c.options()));
            train.setGuestCoaster(id);
            level.addFreshEntity(train);
        }
        economy.setPark(plan.entrance(), plan.board(), BOARD_YAW);

        for (BlockPos p : plan.vendors()) {
            Villager v = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
            if (v == null) continue;
            // facing the promenade, and staying there
            float yaw = p.getX() > plan.pathX() ? 90f : 270f;
            v.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, yaw, 0f);
            v.setNoAi(true);
            v.addTag(VENDOR_TAG);
            level.addFreshEntity(v);
        }
    }

    /** Lays the rides into {@code g} and plans everything around them; touches no level. */
    static Plan plan(TrackGraph g, BlockPos o) {
        Set<Integer> before = new HashSet<>();
        for (TrackSegment s : g.segments()) before.add(s.id());
        int y0 = o.getY();
        Set<BlockPos> ground = new LinkedHashSet<>();
        List<Ride> rides = new ArrayList<>();
        ElectronDesign.Built electron = null;
        for (int id = 0; id < SPOTS.length; id++) {
            Spot s = SPOTS[id];
            Vec start = new Vec(o.getX() + s.x() + 0.5, y0 + s.y(), o.getZ() + s.z() + 0.5);
            Vec facing = new Vec(s.fx(), 0, s.fz());
            TrackLook look = look(id);
            int station = switch (id) {
                case FAMILY -> FamilyDesign.build(g, start, look).stationSegment();
                case LOOPER -> LooperDesign.build(g, start, facing, look).stationSegment();
                case WOODIE -> WoodieDesign.build(g, start, look).stationSegment();
                case DRAGON -> DragonDesign.build(g, start, look).stationSegment();
                case ELECTRON -> (electron = ElectronDesign.build(g, start, facing)).stationSegment();
                case TAURUS -> TaurusDesign.build(g, start, facing).stationSegment();
                case FLUME -> FlumeDesign.build(g, start, facing, look).stationSegment();
                default -> MouseDesign.build(g, start, look).stationSegment();
            };
            if (id == ELECTRON || id == TAURUS) {
                // these two take no look: give it to the whole ride, as BlueprintScreen does
                for (int seg : TrackTools.connectedSegments(g, station)) {
                    g.replaceSegment(g.segment(seg).withLook(look));
                }
            }
            rides.add(platform(g, id, station, s, o.getX() + s.x(), o.getZ() + s.z(), y0, ground));
        }

        Spot first = SPOTS[ELECTRON], last = SPOTS[TAURUS];
        int pathX = o.getX();
        // from the Electron's hub row to the Taurus's
        int z0 = o.getZ() + first.z() + first.d() - 3;
        int z1 = o.getZ() + last.z() - last.d() + 3;
        for (int z = z0; z <= z1; z++) {
            for (int x = pathX - 2; x <= pathX + 2; x++) ground.add(new BlockPos(x, y0, z));
        }

        HedgeMaze maze = HedgeMaze.generate(MAZE_CELLS, MAZE_CELLS,
                BlockPos.asLong(o.getX(), y0, o.getZ()));
        BlockPos mazeCorner = new BlockPos(pathX + MAZE_X, y0, o.getZ() + MAZE_Z);

        // vendors just off the promenade, alternating sides, where no ride's ground is
        List<BlockPos> vendors = new ArrayList<>();
        int side = 1;
        for (int z = z0 + VENDOR_STEP / 2; z < z1; z += VENDOR_STEP, side = -side) {
            for (int x : new int[] {pathX + 3 * side, pathX - 3 * side}) {
                BlockPos v = new BlockPos(x, y0, z);
                if (!ground.contains(v) && !inMaze(v, mazeCorner)) {
                    vendors.add(v);
                    break;
                }
            }
        }
        ground.addAll(vendors);

        // sensor and controller beside the spike, on the side away from the branch
        Frame f = g.curve(electron.spikeSegment()).frameAt(SENSOR_AT);
        Vec left = new Vec(-f.right().x(), 0, -f.right().z()).normalize();
        Vec sensor = f.pos().add(left.mul(3));
        Vec controller = f.pos().add(left.mul(4));

        Set<Integer> segments = new HashSet<>();
        for (TrackSegment s : g.segments()) {
            if (!before.contains(s.id())) segments.add(s.id());
        }
        BlockPos entrance = new BlockPos(pathX, y0, o.getZ());
        return new Plan(rides, segments, ground, pathX, y0, z0, z1, entrance,
                new BlockPos(pathX + 3, y0 + 3, o.getZ()), electron,
                BlockPos.containing(sensor.x(), f.pos().y(), sensor.z()),
                BlockPos.containing(controller.x(), f.pos().y(), controller.z()),
                maze, mazeCorner, vendors);
    }

    /**
     * The look each preset has in BlueprintScreen's examples, where every other design (here the
     * Electron and the Taurus) gets the family's; the flume gets the default flume.
     */
    private static TrackLook look(int id) {
        return switch (id) {
            case LOOPER -> new TrackLook(TrackLook.BOX, 11, TrackLook.NATURAL, 13, true);
            case WOODIE -> new TrackLook(TrackLook.WOOD, 1, TrackLook.NATURAL, TrackLook.NATURAL);
            case DRAGON -> new TrackLook(TrackLook.QUAD, 13, 15, 7);
            case MOUSE -> new TrackLook(TrackLook.STEEL, 4, 1, 8);
            case FLUME -> TrackLook.FLUME_DEFAULT;
            default -> new TrackLook(TrackLook.STEEL, 1, TrackLook.NATURAL, 12);
        };
    }

    /** The train TrackEditor.spawnTrain would place: a log boat, one mouse car, hanging cars. */
    private static TrackEditor.TrainChoice train(int id) {
        TrackEditor.TrainChoice c = id == FLUME
                ? TrackEditor.TrainChoice.LOG_BOAT : TrackEditor.TrainChoice.DEFAULT;
        if (id == MOUSE) {
            return new TrackEditor.TrainChoice(CarType.SITDOWN, CarStyle.MOUSE, c.color(), 1,
                    c.options());
        }
        if (look(id).hanging()) {
            return new TrackEditor.TrainChoice(CarType.INVERTED, c.style(), c.color(), c.cars(),
                    c.options());
        }
        return c;
    }

    /**
     * Queue, routes and ground at one station, in blocks u along the station and v towards the
     * guests' side. The platform runs along the station at v = 2..4, the line waits at v = 3 from
     * the front car back and turns off towards the promenade; the exit leaves past the station's
     * end. Both meet at v = d - 3, beside the promenade.
     */
    private static Ride platform(TrackGraph g, int id, int station, Spot s, int sx, int sz, int y,
                                 Set<BlockPos> ground) {
        TrackEditor.TrainChoice train = train(id);
        int len = (int) Math.round(g.curve(station).length());
        int front = (int) Math.floor(TrainSim.stationStop(g, station, train.cars(),
                CoasterTrainEntity.CAR_SPACING)) - 1;
        int d = s.d();
        List<BlockPos> queue = new ArrayList<>();
        for (int u = front; u >= -2; u--) queue.add(at(s, sx, sz, y, u, 3));
        for (int v = 4; v <= d - 4; v++) queue.add(at(s, sx, sz, y, -2, v));
        BlockPos hub = at(s, sx, sz, y, s.join() < 0 ? -2 : s.join(), d - 3);
        List<BlockPos> access = s.join() < 0 ? List.of() : List.of(at(s, sx, sz, y, -2, d - 3));
        List<BlockPos> exit = List.of(at(s, sx, sz, y, len + 1, 3),
                at(s, sx, sz, y, len + 1, d - 3));
        for (int u = -3; u <= len + 2; u++) {
            for (int v = 2; v <= d - 3; v++) {
                if (v <= 4 || v == d - 3 || u <= -1 || u >= len) ground.add(at(s, sx, sz, y, u, v));
            }
        }
        return new Ride(station, queue, access, exit, hub, train);
    }

    private static BlockPos at(Spot s, int sx, int sz, int y, int u, int v) {
        return new BlockPos(sx + s.fx() * u + s.px() * v, y, sz + s.fz() * u + s.pz() * v);
    }

    private static boolean inMaze(BlockPos p, BlockPos corner) {
        int n = 2 * MAZE_CELLS + 1;
        return p.getX() >= corner.getX() && p.getX() < corner.getX() + n
                && p.getZ() >= corner.getZ() && p.getZ() < corner.getZ() + n;
    }

    /** Empties every block whose centre lies in the clearance of the new track. */
    private static void clearTrack(ServerLevel level, TrackGraph g, Set<Integer> segments) {
        TrackClearance clearance = new TrackClearance(g);
        Set<Long> seen = new HashSet<>();
        for (int id : segments) {
            TrackSegment seg = g.segment(id);
            boolean hanging = seg.look().hanging();
            double side = hanging ? TrackClearance.HANG_SIDE : TrackClearance.STAND_SIDE;
            double low = hanging ? -TrackClearance.HANG_DOWN : -TrackClearance.RAIL_BELOW;
            double high = hanging ? TrackClearance.HANG_ABOVE : TrackClearance.STAND_UP;
            SegmentCurve c = g.curve(id);
            // the samples TrackClearance takes; a 0.5 grid over each profile meets every block
            // whose centre lies inside
            for (double s = 0; s <= c.length() + 1e-6; s += 0.5) {
                Frame f = c.frameAt(Math.min(s, c.length()));
                for (double a = -side; a < side + 0.5; a += 0.5) {
                    for (double b = low; b < high + 0.5; b += 0.5) {
                        Vec q = f.pos().add(f.right().mul(a)).add(f.up().mul(b));
                        BlockPos p = BlockPos.containing(q.x(), q.y(), q.z());
                        if (!seen.add(BlockPos.asLong(p.getX(), p.getY(), p.getZ()))) continue;
                        Vec centre = new Vec(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
                        if (clearance.inEnvelope(centre, 0, -1, 0, 0)) air(level, p);
                    }
                }
            }
        }
    }

    /** Hedge where the wall grid is set, grass below, the paths and the room open. */
    private static void maze(ServerLevel level, HedgeMaze maze, BlockPos corner) {
        BlockState hedge = Blocks.OAK_LEAVES.defaultBlockState()
                .setValue(BlockStateProperties.PERSISTENT, true);
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        for (int gx = 0; gx < maze.wall.length; gx++) {
            for (int gz = 0; gz < maze.wall[gx].length; gz++) {
                // grid z runs along +x, so the entry at z = 0 opens onto the promenade
                BlockPos p = corner.offset(gz, 0, gx);
                level.setBlock(p.below(), grass, Block.UPDATE_ALL);
                for (int h = 0; h < 3; h++) {
                    BlockPos q = p.offset(0, h, 0);
                    if (maze.wall[gx][gz]) level.setBlock(q, hedge, Block.UPDATE_ALL);
                    else air(level, q);
                }
            }
        }
    }

    private static void air(ServerLevel level, BlockPos p) {
        if (!level.getBlockState(p).isAir()) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
