package de.bradatix;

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
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** A single-player world on the stand-in game with the mod loaded, driven as the player would. */
public abstract class GameTest {

    private static final AtomicInteger PLAYERS = new AtomicInteger();

    @TempDir
    protected Path worldDir;
    protected MinecraftServer server;
    protected ServerLevel level;
    protected ServerPlayer player;

    @BeforeEach
    void startWorld() {
        MinecraftServer.bootstrap(() -> new BradaTix().onInitialize());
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
