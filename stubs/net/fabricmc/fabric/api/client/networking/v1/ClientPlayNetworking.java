// Stand-in for Fabric API (not served): only what BradaTix calls, written from its callers.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Play-phase payloads on the client: receivers of what the server sends, and sending to the server. */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {}

    /**
     * Sets the client's handler of a clientbound payload type.
     *
     * @return false if the type had a handler already (the old one stays)
     * @throws IllegalArgumentException if the type is not registered in {@code clientboundPlay()}
     */
    public static synchronized <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundPlay().isRegistered(type))
            throw new IllegalArgumentException("Cannot register a receiver for " + type.id() + ": not registered in clientboundPlay()");
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /**
     * Sends a payload to the server (encoded, size-checked and decoded on the way).
     *
     * @throws IllegalStateException when not in a world
     */
    public static void send(CustomPacketPayload payload) {
        if (Minecraft.getInstance().getConnection() == null) throw new IllegalStateException("Cannot send packets when not in game!");
        Minecraft.getInstance().getConnection().send(payload);
    }

    /** Hands a payload that came from the server to its receiver on the client thread; one without a receiver is dropped. */
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler;
        synchronized (ClientPlayNetworking.class) {
            handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        }
        Minecraft mc = Minecraft.getInstance();
        if (handler != null) handler.receive(payload, new Ctx(mc, mc.player));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }

    /** What a receiver knows: the client and its player. */
    public interface Context {
    }

    private record Ctx(Minecraft client, LocalPlayer player) implements Context {}
}
