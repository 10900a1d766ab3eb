// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

/**
 * The game's packet buffer: a netty {@link ByteBuf} that passes every call on to the buffer it
 * wraps, plus VarInt and length-prefixed UTF-8 string helpers.
 *
 * <p>Wire forms: a VarInt is 1..5 bytes, seven bits each, low bits first, the top bit set on all
 * but the last byte. A string is its UTF-8 byte count as a VarInt, then the bytes.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends WrappedByteBuf {
    private static final int MAX_VARINT_BYTES = 5;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    // ---- VarInt and strings, usable on any ByteBuf ----

    /**
     * Reads a VarInt.
     *
     * @throws IllegalStateException if it runs longer than 5 bytes
     */
    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int i = 0; i < MAX_VARINT_BYTES; i++) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt longer than " + MAX_VARINT_BYTES + " bytes");
    }

    /** Writes a VarInt (negative values take 5 bytes). */
    public static ByteBuf writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return buf;
    }

    /**
     * Reads a string of at most {@code maxChars} chars.
     *
     * @throws IllegalStateException if the data is malformed or the string is longer than allowed
     */
    public static String readUtf(ByteBuf buf, int maxChars) {
        int maxBytes = (int) Math.min(Integer.MAX_VALUE, (long) maxChars * 3);
        int length = readVarInt(buf);
        if (length < 0) throw new IllegalStateException("Negative string length " + length);
        if (length > maxBytes) {
            throw new IllegalStateException("String of " + length + " bytes is longer than the allowed " + maxBytes);
        }
        if (length > buf.readableBytes()) {
            throw new IllegalStateException("String of " + length + " bytes, but only " + buf.readableBytes() + " left");
        }
        String s = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
        buf.skipBytes(length);
        if (s.length() > maxChars) {
            throw new IllegalStateException("String of " + s.length() + " chars is longer than the allowed " + maxChars);
        }
        return s;
    }

    /**
     * Writes a string of at most {@code maxChars} chars.
     *
     * @throws IllegalArgumentException if it is longer
     */
    public static ByteBuf writeUtf(ByteBuf buf, CharSequence s, int maxChars) {
        if (s.length() > maxChars) {
            throw new IllegalArgumentException("String of " + s.length() + " chars is longer than the allowed " + maxChars);
        }
        byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
        long maxBytes = (long) maxChars * 3;
        if (bytes.length > maxBytes) {
            throw new IllegalArgumentException("String of " + bytes.length + " bytes is longer than the allowed " + maxBytes);
        }
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
        return buf;
    }
}
