// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.commands;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.function.Supplier;

/**
 * Who runs a command, where, and with which permission level; feedback goes to the player's chat
 * (or the server log when there is no player).
 */
public class CommandSourceStack {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandSourceStack.class);

    private final ServerPlayer player;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final String textName;

    public CommandSourceStack(ServerPlayer player, ServerLevel level, Vec3 position, int permissionLevel,
            String textName) {
        this.player = player;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    /** A player running a command: their level, position and permission level. */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player, (ServerLevel) player.level(),
                new Vec3(player.getX(), player.getY(), player.getZ()), player.permissionLevel(),
                player.getName().getString());
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * Tells the source that the command worked; with {@code broadcastToOps} the other operators
     * online get a grey italic "[name: message]" line as well.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        Component text = message.get();
        tell(text, false);
        if (broadcastToOps) {
            Component note = Component.literal("[" + textName + ": ").append(text).append("]")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            for (ServerPlayer other : getServer().getPlayers()) {
                if (other != player && other.permissionLevel() >= Commands.LEVEL_GAMEMASTERS) {
                    other.sendSystemMessage(note);
                }
            }
            if (player != null) {
                LOGGER.info(note.getString());
            }
        }
    }

    /** Tells the source that the command failed, in red. */
    public void sendFailure(Component message) {
        tell(Component.empty().append(message).withStyle(ChatFormatting.RED), true);
    }

    private void tell(Component text, boolean failure) {
        if (player != null) {
            player.sendSystemMessage(text);
        } else if (failure) {
            LOGGER.warn(text.getString());
        } else {
            LOGGER.info(text.getString());
        }
    }
}
