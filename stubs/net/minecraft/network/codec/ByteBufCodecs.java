// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.network.codec;

import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.ByteBuf;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.FriendlyByteBuf;

/** Stream codecs for plain values on any netty buffer. */
public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    /** An int as a VarInt (1..5 bytes; small non-negative numbers are short). */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT =
            StreamCodec.of((buf, v) -> FriendlyByteBuf.writeVarInt(buf, v), buf -> FriendlyByteBuf.readVarInt(buf));

    /**
     * A string of up to {@code maxChars} chars: its UTF-8 byte count as a VarInt, then the bytes.
     * Encoding a longer string throws IllegalArgumentException; decoding one (or more than
     * {@code 3 × maxChars} bytes) throws IllegalStateException.
     */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxChars) {
        return StreamCodec.of((buf, s) -> FriendlyByteBuf.writeUtf(buf, s, maxChars),
                buf -> FriendlyByteBuf.readUtf(buf, maxChars));
    }

    /**
     * A value written through its DataFixerUpper codec: encoded to JSON with {@link JsonOps},
     * sent as the JSON text (UTF-8 byte count as a VarInt, then the bytes, no length limit).
     * Decoding charges the byte count to a fresh accounter from {@code accounter} (which throws
     * past its quota) and parses the JSON back through the codec. Codec errors throw
     * IllegalStateException.
     */
    public static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec, Supplier<NbtAccounter> accounter) {
        return new StreamCodec<>() {
            @Override
            public T decode(ByteBuf buf) {
                int length = FriendlyByteBuf.readVarInt(buf);
                if (length < 0 || length > buf.readableBytes()) {
                    throw new IllegalStateException("Encoded value of " + length + " bytes, but "
                            + buf.readableBytes() + " left");
                }
                accounter.get().accountBytes(length);
                String text = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
                buf.skipBytes(length);
                JsonElement json = JsonParser.parseString(text);
                return codec.parse(JsonOps.INSTANCE, json).getOrThrow();
            }

            @Override
            public void encode(ByteBuf buf, T value) {
                JsonElement json = codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow();
                byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
                FriendlyByteBuf.writeVarInt(buf, bytes.length);
                buf.writeBytes(bytes);
            }
        };
    }
}
