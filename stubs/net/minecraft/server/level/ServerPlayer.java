// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/**
 * A player on the server: the server they are connected to, their level, and their permission
 * level (4, an operator, unless set otherwise).
 */
public class ServerPlayer extends Player {

    /** The server the player is on. */
    public final MinecraftServer server;
    private int permissionLevel = 4;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    /** The player's level, always a server level. */
    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** The permission level: 0 for a plain player up to 4 for a full operator. */
    public int permissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }
}
