// Stand-in for Fabric API (not served): only what BradaTix calls, written from its callers.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Play-phase payloads between the server and each player's client, in one process.
 *
 * <p>Each player has a connection (opened on first use; {@code MinecraftServer} hands it on to the
 * new player object on respawn and closes it when the player leaves). {@link #send} passes the
 * payload through the clientbound wire ({@link PayloadTypeRegistry#transfer}) and queues the
 * decoded copy on the connection, where the client side takes it with {@link #drain}.
 * {@link #receive} is the way back: the serverbound wire, then the registered handler.
 */
public final class ServerPlayNetworking {

    private static final Object LOCK = new Object();
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static final Map<ServerPlayer, Connection> CONNECTIONS = new IdentityHashMap<>();
    private static final Map<ServerPlayer, List<CustomPacketPayload>> SENT = new IdentityHashMap<>();

    private ServerPlayNetworking() {
    }

    /**
     * Sets the server-side handler of a serverbound payload type.
     *
     * @return false if the type already had a handler (the old one stays)
     * @throws IllegalArgumentException if the type is not registered in {@code serverboundPlay()}
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().isRegistered(type)) {
            throw new IllegalArgumentException("Cannot register a receiver for " + type.id()
                    + ": the payload type is not registered in serverboundPlay()");
        }
        synchronized (LOCK) {
            return RECEIVERS.putIfAbsent(type.id(), handler) == null;
        }
    }

    /**
     * Sends a payload to the player's client: encoded with its clientbound codec, size-checked,
     * decoded into a new object and queued. A closed connection drops it (after encoding).
     *
     * @throws IllegalArgumentException if the type is not registered in {@code clientboundPlay()}
     *                                  or the payload is too large
     */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.clientboundPlay().transfer(payload);
        synchronized (LOCK) {
            Connection connection = CONNECTIONS.computeIfAbsent(player, p -> new Connection());
            if (!connection.open) {
                return;
            }
            connection.pending.add(copy);
            SENT.computeIfAbsent(player, p -> new ArrayList<>()).add(copy);
        }
    }

    /**
     * The decoded copies of every payload sent to this player object so far, in order (not
     * cleared by {@link #drain}).
     */
    public static List<CustomPacketPayload> sentTo(ServerPlayer player) {
        synchronized (LOCK) {
            return List.copyOf(SENT.getOrDefault(player, List.of()));
        }
    }

    /**
     * For the client side: takes the payloads queued on the player's connection since the last
     * drain, in order.
     */
    public static List<CustomPacketPayload> drain(ServerPlayer player) {
        synchronized (LOCK) {
            Connection connection = CONNECTIONS.get(player);
            if (connection == null || connection.pending.isEmpty()) {
                return List.of();
            }
            List<CustomPacketPayload> out = new ArrayList<>(connection.pending);
            connection.pending.clear();
            return out;
        }
    }

    /**
     * A payload from the player's client: encoded with its serverbound codec, size-checked,
     * decoded, and handed to the registered handler with {@code ctx.player() == from}. A
     * registered type without a handler is dropped.
     *
     * @throws IllegalArgumentException if the type is not registered in {@code serverboundPlay()}
     *                                  or the payload is too large
     */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer from, CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.serverboundPlay().transfer(payload);
        PlayPayloadHandler<CustomPacketPayload> handler;
        synchronized (LOCK) {
            handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(copy.type().id());
        }
        if (handler != null) {
            handler.receive(copy, new PlayContext(from));
        }
    }

    /**
     * Respawn: the player's connection now also serves {@code to}. Payloads sent to either object
     * reach the same client.
     */
    public static void transferConnection(ServerPlayer from, ServerPlayer to) {
        synchronized (LOCK) {
            Connection connection = CONNECTIONS.computeIfAbsent(from, p -> new Connection());
            CONNECTIONS.put(to, connection);
        }
    }

    /**
     * The player left: its connection closes; pending and later payloads are dropped. The
     * {@link #sentTo} records stay.
     */
    public static void disconnect(ServerPlayer player) {
        synchronized (LOCK) {
            Connection connection = CONNECTIONS.computeIfAbsent(player, p -> new Connection());
            connection.open = false;
            connection.pending.clear();
        }
    }

    /** Handles one serverbound payload type on the server thread. */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a handler knows about the sender. */
    public interface Context {
        /** The player whose client sent the payload. */
        ServerPlayer player();
    }

    private record PlayContext(ServerPlayer player) implements Context {
    }

    private static final class Connection {
        final ArrayDeque<CustomPacketPayload> pending = new ArrayDeque<>();
        boolean open = true;
    }
}
