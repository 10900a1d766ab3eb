package de.bradatix;

import de.bradatix.element.ElementKind;
import de.bradatix.math.Pose;
import de.bradatix.math.Vec;
import de.bradatix.net.CoasterNetwork;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackPos;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackState;
import de.bradatix.track.TrackTools;
import de.bradatix.train.CoasterTrainEntity;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.ModLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A single-player world on the stand-in game with the mod loaded, driven as the player would, in the
 * game class loader with the mod's mixins applied, as the start runs it.
 */
@ExtendWith(InGame.class)
public abstract class GameTest {

    private static final AtomicInteger PLAYERS = new AtomicInteger();

    @TempDir
    protected Path worldDir;
    protected MinecraftServer server;
    protected ServerLevel level;
    protected ServerPlayer player;

    @BeforeEach
    void startWorld() {
        MinecraftServer.bootstrap(ModLoader::initMain);
        server = new MinecraftServer(worldDir);
        level = server.overworld();
        // a fresh name per world keeps the mod's per-player sessions apart
        player = server.addPlayer("Dev" + PLAYERS.incrementAndGet());
    }

    /** Takes the item {@code bradatix:<id>} (or a full id) into the main hand. */
    protected void hold(String id) {
        Identifier key = id.contains(":") ? Identifier.tryParse(id) : BradaTix.id(id);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(key)));
    }

    protected void tp(double x, double y, double z) {
        player.setPos(x, y, z);
    }

    /** Turns the player to look at the point. */
    protected void look(double x, double y, double z) {
        Vec3 d = new Vec3(x, y, z).subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        player.setXRot((float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
    }

    protected void use(boolean sneak) {
        player.setShiftKeyDown(sneak);
        server.use(player);
        player.setShiftKeyDown(false);
    }

    protected void attack(boolean sneak) {
        player.setShiftKeyDown(sneak);
        server.attack(player);
        player.setShiftKeyDown(false);
    }

    protected void emptyHand() {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** Sends a build-menu action as the client does. */
    protected void menu(String action) {
        ServerPlayNetworking.receive(player, new CoasterNetwork.MenuAction(action));
    }

    /** Places the held block item on the ground block under (x, z) (within reach); returns where it went. */
    protected BlockPos place(String item, int x, int z) {
        hold(item);
        look(x + 0.5, 63.99, z + 0.5);
        use(false);
        return new BlockPos(x, 64, z);
    }

    protected TrackGraph graph() {
        return TrackState.get(level).graph();
    }

    /** The ride of {@link #appendRide}, closed behind its station, in this world: returns the station. */
    protected TrackSegment ride(double x, double y) {
        TrackGraph g = graph();
        int[] ends = appendRide(g, x, y);
        TrackTools.connectSmooth(g, ends[1], ends[0]);
        TrackState.get(level).changed(level);
        return g.outgoing(ends[0]);
    }

    /**
     * A ride appended as the build menu does it: a 16 m station from (x, y, 0.5) heading south, a
     * lift hill, a half turn, a straight back north past the start, a half turn and a brake run (all
     * within x - 24 .. x, z -38 .. 98), left open.
     *
     * @return its first node and its open end
     */
    public static int[] appendRide(TrackGraph g, double x, double y) {
        int first = g.addNode(Pose.level(new Vec(x, y, 0.5), new Vec(0, 0, 1), 0), true).id();
        int a = TrackTools.appendElement(g, first, ElementKind.STATION).id();
        a = TrackTools.appendElement(g, a, ElementKind.LIFT_HILL).id();
        a = TrackTools.appendElement(g, a, ElementKind.CURVE_RIGHT, false, new double[]{12, 180, 45, 0}).id();
        for (int i = 0; i < 2; i++)
            a = TrackTools.appendElement(g, a, ElementKind.STRAIGHT, false, new double[]{55}).id();
        a = TrackTools.appendElement(g, a, ElementKind.CURVE_RIGHT, false, new double[]{12, 180, 45, 0}).id();
        a = TrackTools.appendElement(g, a, ElementKind.BRAKE).id();
        return new int[]{first, a};
    }

    /** A 12 m straight heading south from (x, 64.5, z) with a curve branching off its start: returns the switch. */
    protected int junction(double x, double z) {
        TrackGraph g = graph();
        int a = g.addNode(Pose.level(new Vec(x, 64.5, z), new Vec(0, 0, 1), 0), true).id();
        TrackTools.appendElement(g, a, ElementKind.STRAIGHT, false, new double[]{12});
        TrackTools.appendElement(g, a, ElementKind.CURVE_RIGHT, true, new double[]{12, 45, 0, 0});
        TrackState.get(level).changed(level);
        return a;
    }

    /** Turns the player to the track at arc length s of the segment. */
    protected void lookAtTrack(TrackSegment seg, double s) {
        Vec p = graph().frameAt(new TrackPos(seg.id(), s)).pos();
        look(p.x(), p.y(), p.z());
    }

    /** Puts a train on the track with the train item ({@code train_sitdown} or {@code train_inverted}). */
    protected CoasterTrainEntity placeTrain(String item, TrackSegment seg, double s) {
        hold(item);
        lookAtTrack(seg, s);
        use(false);
        return level.getEntities(CoasterEntities.TRAIN, t -> true).getLast();
    }

    /** The latest action-bar line, as the player reads it. */
    protected String overlay() {
        return last(player.overlayLog());
    }

    /** The latest chat line, as the player reads it. */
    protected String chat() {
        return last(player.chatLog());
    }

    private static String last(List<Component> lines) {
        return lines.isEmpty() ? "" : lines.getLast().getString();
    }
}
