// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The client's connection to the integrated server, as the player {@link #serverPlayer()}. */
public class ClientPacketListener {
    private final MinecraftServer server;
    private ServerPlayer player;

    public ClientPacketListener(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer server() { return server; }

    /** The player object on the server (a new one after respawning). */
    public ServerPlayer serverPlayer() { return player; }

    public void setServerPlayer(ServerPlayer player) { this.player = player; }

    /** To the server: through the serverbound wire to its handler. */
    public void send(CustomPacketPayload payload) {
        ServerPlayNetworking.receive(player, payload);
    }

    /** Hands what the server sent since the last call to the client's receivers, in order. */
    public void handlePackets() {
        for (CustomPacketPayload p : ServerPlayNetworking.drain(player)) ClientPlayNetworking.receive(p);
    }
}
