// Stand-in for Fabric API (not served): only what BradaTix calls, written from its callers.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The payload types of one direction of the play phase, each with its {@link StreamCodec} and its
 * size limit in bytes. Every payload that crosses between server and client goes through
 * {@link #transfer}: encoded to bytes with the registered codec, size-checked, and decoded into a
 * fresh object, as a real connection would do.
 *
 * <p>Size limit: {@link #DEFAULT_MAX_SIZE} (1 MiB, the encoded payload body without its id) for
 * {@link #register}, in both directions; {@link #registerLarge} sets its own maximum.
 */
public final class PayloadTypeRegistry {

    /** Limit of a payload registered with {@link #register}: 1 MiB of encoded body. */
    public static final int DEFAULT_MAX_SIZE = 1 << 20;

    private static final PayloadTypeRegistry CLIENTBOUND_PLAY = new PayloadTypeRegistry("clientbound play");
    private static final PayloadTypeRegistry SERVERBOUND_PLAY = new PayloadTypeRegistry("serverbound play");

    private final String name;
    private final Map<Identifier, Entry<?>> entries = new LinkedHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    /** Payloads the server sends to the client. */
    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    /** Payloads the client sends to the server. */
    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    /** Registers a type with the default limit of 1 MiB. Registering a type twice throws. */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec) {
        add(new Entry<>(type, codec, DEFAULT_MAX_SIZE));
    }

    /** Registers a type whose encoded body may be up to {@code maxPayloadSize} bytes. */
    public <T extends CustomPacketPayload> void registerLarge(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, int maxPayloadSize) {
        if (maxPayloadSize <= 0) {
            throw new IllegalArgumentException("maxPayloadSize must be positive: " + maxPayloadSize);
        }
        add(new Entry<>(type, codec, maxPayloadSize));
    }

    private synchronized void add(Entry<?> entry) {
        Identifier id = entry.type().id();
        if (entries.containsKey(id)) {
            throw new IllegalArgumentException("Payload type " + id + " is already registered for " + name);
        }
        entries.put(id, entry);
    }

    /** The registration for {@code id}, or null. */
    public synchronized Entry<?> get(Identifier id) {
        return entries.get(id);
    }

    /** Whether a payload type with this id is registered in this direction. */
    public boolean isRegistered(CustomPacketPayload.Type<?> type) {
        return get(type.id()) != null;
    }

    /**
     * The wire: encodes {@code payload} with its registered codec, enforces the size limit, and
     * decodes the bytes into a new payload object, which is returned.
     *
     * @throws IllegalArgumentException if the type is not registered in this direction or the
     *                                  encoded payload exceeds its limit
     * @throws IllegalStateException    if decoding left bytes unread
     */
    public CustomPacketPayload transfer(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        Entry<?> entry = get(id);
        if (entry == null) {
            throw new IllegalArgumentException("Payload type " + id + " is not registered for " + name);
        }
        return entry.transfer(payload, name);
    }

    /** One registered type: its codec and the maximum encoded size in bytes. */
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, int maxSize) {

        @SuppressWarnings("unchecked")
        private T transfer(CustomPacketPayload payload, String direction) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            try {
                codec.encode(buf, (T) payload);
                int size = buf.readableBytes();
                if (size > maxSize) {
                    throw new IllegalArgumentException("Payload " + type.id() + " is " + size
                            + " bytes, more than the " + maxSize + " allowed for " + direction);
                }
                T copy = codec.decode(buf);
                if (buf.readableBytes() > 0) {
                    throw new IllegalStateException("Payload " + type.id() + " left " + buf.readableBytes()
                            + " of " + size + " bytes unread when decoded");
                }
                return copy;
            } finally {
                buf.release();
            }
        }
    }
}
