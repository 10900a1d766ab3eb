// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.util.ByteProcessor;

/**
 * The game's packet buffer: a netty {@link ByteBuf} that passes every call on to the buffer it
 * wraps (calls that return the wrapped buffer return this one instead, so chained writes stay on
 * this type), plus VarInt and length-prefixed UTF-8 string helpers.
 *
 * <p>Wire forms: a VarInt is 1..5 bytes, seven bits each, low bits first, the top bit set on all
 * but the last byte. A string is its UTF-8 byte count as a VarInt, then the bytes.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends ByteBuf {
    /** The default maximum string length, in chars. */
    public static final int MAX_STRING_LENGTH = 32767;
    private static final int MAX_VARINT_BYTES = 5;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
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

    public int readVarInt() {
        return readVarInt(source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        writeVarInt(source, value);
        return this;
    }

    public String readUtf() {
        return readUtf(source, MAX_STRING_LENGTH);
    }

    public String readUtf(int maxChars) {
        return readUtf(source, maxChars);
    }

    public FriendlyByteBuf writeUtf(String s) {
        return writeUtf(s, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String s, int maxChars) {
        writeUtf(source, s, maxChars);
        return this;
    }

    // ---- ByteBuf, passed on to the wrapped buffer ----

    /** This buffer in place of the wrapped one. */
    private ByteBuf self(ByteBuf result) {
        return result == source ? this : result;
    }

    @Override
    public ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public ByteBuf asReadOnly() {
        return self(source.asReadOnly());
    }

    @Override
    public int bytesBefore(byte p0) {
        return source.bytesBefore(p0);
    }

    @Override
    public int bytesBefore(int p0, byte p1) {
        return source.bytesBefore(p0, p1);
    }

    @Override
    public int bytesBefore(int p0, int p1, byte p2) {
        return source.bytesBefore(p0, p1, p2);
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public ByteBuf capacity(int p0) {
        return self(source.capacity(p0));
    }

    @Override
    public ByteBuf clear() {
        return self(source.clear());
    }

    @Override
    public int compareTo(ByteBuf p0) {
        return source.compareTo(p0);
    }

    @Override
    public ByteBuf copy() {
        return self(source.copy());
    }

    @Override
    public ByteBuf copy(int p0, int p1) {
        return self(source.copy(p0, p1));
    }

    @Override
    public ByteBuf discardReadBytes() {
        return self(source.discardReadBytes());
    }

    @Override
    public ByteBuf discardSomeReadBytes() {
        return self(source.discardSomeReadBytes());
    }

    @Override
    public ByteBuf duplicate() {
        return self(source.duplicate());
    }

    @Override
    public int ensureWritable(int p0, boolean p1) {
        return source.ensureWritable(p0, p1);
    }

    @Override
    public ByteBuf ensureWritable(int p0) {
        return self(source.ensureWritable(p0));
    }

    @Override
    public int forEachByteDesc(int p0, int p1, ByteProcessor p2) {
        return source.forEachByteDesc(p0, p1, p2);
    }

    @Override
    public int forEachByteDesc(ByteProcessor p0) {
        return source.forEachByteDesc(p0);
    }

    @Override
    public int forEachByte(int p0, int p1, ByteProcessor p2) {
        return source.forEachByte(p0, p1, p2);
    }

    @Override
    public int forEachByte(ByteProcessor p0) {
        return source.forEachByte(p0);
    }

    @Override
    public boolean getBoolean(int p0) {
        return source.getBoolean(p0);
    }

    @Override
    public byte getByte(int p0) {
        return source.getByte(p0);
    }

    @Override
    public ByteBuf getBytes(int p0, byte[] p1, int p2, int p3) {
        return self(source.getBytes(p0, p1, p2, p3));
    }

    @Override
    public ByteBuf getBytes(int p0, byte[] p1) {
        return self(source.getBytes(p0, p1));
    }

    @Override
    public ByteBuf getBytes(int p0, ByteBuf p1, int p2, int p3) {
        return self(source.getBytes(p0, p1, p2, p3));
    }

    @Override
    public ByteBuf getBytes(int p0, ByteBuf p1, int p2) {
        return self(source.getBytes(p0, p1, p2));
    }

    @Override
    public ByteBuf getBytes(int p0, ByteBuf p1) {
        return self(source.getBytes(p0, p1));
    }

    @Override
    public ByteBuf getBytes(int p0, OutputStream p1, int p2) throws IOException {
        return self(source.getBytes(p0, p1, p2));
    }

    @Override
    public ByteBuf getBytes(int p0, ByteBuffer p1) {
        return self(source.getBytes(p0, p1));
    }

    @Override
    public int getBytes(int p0, FileChannel p1, long p2, int p3) throws IOException {
        return source.getBytes(p0, p1, p2, p3);
    }

    @Override
    public int getBytes(int p0, GatheringByteChannel p1, int p2) throws IOException {
        return source.getBytes(p0, p1, p2);
    }

    @Override
    public CharSequence getCharSequence(int p0, int p1, Charset p2) {
        return source.getCharSequence(p0, p1, p2);
    }

    @Override
    public char getChar(int p0) {
        return source.getChar(p0);
    }

    @Override
    public double getDouble(int p0) {
        return source.getDouble(p0);
    }

    @Override
    public float getFloat(int p0) {
        return source.getFloat(p0);
    }

    @Override
    public int getIntLE(int p0) {
        return source.getIntLE(p0);
    }

    @Override
    public int getInt(int p0) {
        return source.getInt(p0);
    }

    @Override
    public long getLongLE(int p0) {
        return source.getLongLE(p0);
    }

    @Override
    public long getLong(int p0) {
        return source.getLong(p0);
    }

    @Override
    public int getMediumLE(int p0) {
        return source.getMediumLE(p0);
    }

    @Override
    public int getMedium(int p0) {
        return source.getMedium(p0);
    }

    @Override
    public short getShortLE(int p0) {
        return source.getShortLE(p0);
    }

    @Override
    public short getShort(int p0) {
        return source.getShort(p0);
    }

    @Override
    public short getUnsignedByte(int p0) {
        return source.getUnsignedByte(p0);
    }

    @Override
    public long getUnsignedIntLE(int p0) {
        return source.getUnsignedIntLE(p0);
    }

    @Override
    public long getUnsignedInt(int p0) {
        return source.getUnsignedInt(p0);
    }

    @Override
    public int getUnsignedMediumLE(int p0) {
        return source.getUnsignedMediumLE(p0);
    }

    @Override
    public int getUnsignedMedium(int p0) {
        return source.getUnsignedMedium(p0);
    }

    @Override
    public int getUnsignedShortLE(int p0) {
        return source.getUnsignedShortLE(p0);
    }

    @Override
    public int getUnsignedShort(int p0) {
        return source.getUnsignedShort(p0);
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public int indexOf(int p0, int p1, byte p2) {
        return source.indexOf(p0, p1, p2);
    }

    @Override
    public ByteBuffer internalNioBuffer(int p0, int p1) {
        return source.internalNioBuffer(p0, p1);
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int p0) {
        return source.isReadable(p0);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public boolean isWritable(int p0) {
        return source.isWritable(p0);
    }

    @Override
    public ByteBuf markReaderIndex() {
        return self(source.markReaderIndex());
    }

    @Override
    public ByteBuf markWriterIndex() {
        return self(source.markWriterIndex());
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public ByteBuffer nioBuffer(int p0, int p1) {
        return source.nioBuffer(p0, p1);
    }

    @Override
    public ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public ByteBuffer[] nioBuffers(int p0, int p1) {
        return source.nioBuffers(p0, p1);
    }

    @Override
    public ByteOrder order() {
        return source.order();
    }

    @Override
    public ByteBuf order(ByteOrder p0) {
        return self(source.order(p0));
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public ByteBuf readBytes(byte[] p0, int p1, int p2) {
        return self(source.readBytes(p0, p1, p2));
    }

    @Override
    public ByteBuf readBytes(byte[] p0) {
        return self(source.readBytes(p0));
    }

    @Override
    public ByteBuf readBytes(ByteBuf p0, int p1, int p2) {
        return self(source.readBytes(p0, p1, p2));
    }

    @Override
    public ByteBuf readBytes(ByteBuf p0, int p1) {
        return self(source.readBytes(p0, p1));
    }

    @Override
    public ByteBuf readBytes(ByteBuf p0) {
        return self(source.readBytes(p0));
    }

    @Override
    public ByteBuf readBytes(OutputStream p0, int p1) throws IOException {
        return self(source.readBytes(p0, p1));
    }

    @Override
    public ByteBuf readBytes(ByteBuffer p0) {
        return self(source.readBytes(p0));
    }

    @Override
    public int readBytes(FileChannel p0, long p1, int p2) throws IOException {
        return source.readBytes(p0, p1, p2);
    }

    @Override
    public ByteBuf readBytes(int p0) {
        return self(source.readBytes(p0));
    }

    @Override
    public int readBytes(GatheringByteChannel p0, int p1) throws IOException {
        return source.readBytes(p0, p1);
    }

    @Override
    public CharSequence readCharSequence(int p0, Charset p1) {
        return source.readCharSequence(p0, p1);
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public ByteBuf readRetainedSlice(int p0) {
        return self(source.readRetainedSlice(p0));
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public ByteBuf readSlice(int p0) {
        return self(source.readSlice(p0));
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public ByteBuf readerIndex(int p0) {
        return self(source.readerIndex(p0));
    }

    @Override
    public int refCnt() {
        return source.refCnt();
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public boolean release(int p0) {
        return source.release(p0);
    }

    @Override
    public ByteBuf resetReaderIndex() {
        return self(source.resetReaderIndex());
    }

    @Override
    public ByteBuf resetWriterIndex() {
        return self(source.resetWriterIndex());
    }

    @Override
    public ByteBuf retain() {
        return self(source.retain());
    }

    @Override
    public ByteBuf retain(int p0) {
        return self(source.retain(p0));
    }

    @Override
    public ByteBuf retainedDuplicate() {
        return self(source.retainedDuplicate());
    }

    @Override
    public ByteBuf retainedSlice() {
        return self(source.retainedSlice());
    }

    @Override
    public ByteBuf retainedSlice(int p0, int p1) {
        return self(source.retainedSlice(p0, p1));
    }

    @Override
    public ByteBuf setBoolean(int p0, boolean p1) {
        return self(source.setBoolean(p0, p1));
    }

    @Override
    public ByteBuf setByte(int p0, int p1) {
        return self(source.setByte(p0, p1));
    }

    @Override
    public ByteBuf setBytes(int p0, byte[] p1, int p2, int p3) {
        return self(source.setBytes(p0, p1, p2, p3));
    }

    @Override
    public ByteBuf setBytes(int p0, byte[] p1) {
        return self(source.setBytes(p0, p1));
    }

    @Override
    public ByteBuf setBytes(int p0, ByteBuf p1, int p2, int p3) {
        return self(source.setBytes(p0, p1, p2, p3));
    }

    @Override
    public ByteBuf setBytes(int p0, ByteBuf p1, int p2) {
        return self(source.setBytes(p0, p1, p2));
    }

    @Override
    public ByteBuf setBytes(int p0, ByteBuf p1) {
        return self(source.setBytes(p0, p1));
    }

    @Override
    public int setBytes(int p0, InputStream p1, int p2) throws IOException {
        return source.setBytes(p0, p1, p2);
    }

    @Override
    public ByteBuf setBytes(int p0, ByteBuffer p1) {
        return self(source.setBytes(p0, p1));
    }

    @Override
    public int setBytes(int p0, FileChannel p1, long p2, int p3) throws IOException {
        return source.setBytes(p0, p1, p2, p3);
    }

    @Override
    public int setBytes(int p0, ScatteringByteChannel p1, int p2) throws IOException {
        return source.setBytes(p0, p1, p2);
    }

    @Override
    public int setCharSequence(int p0, CharSequence p1, Charset p2) {
        return source.setCharSequence(p0, p1, p2);
    }

    @Override
    public ByteBuf setChar(int p0, int p1) {
        return self(source.setChar(p0, p1));
    }

    @Override
    public ByteBuf setDouble(int p0, double p1) {
        return self(source.setDouble(p0, p1));
    }

    @Override
    public ByteBuf setFloat(int p0, float p1) {
        return self(source.setFloat(p0, p1));
    }

    @Override
    public ByteBuf setIndex(int p0, int p1) {
        return self(source.setIndex(p0, p1));
    }

    @Override
    public ByteBuf setIntLE(int p0, int p1) {
        return self(source.setIntLE(p0, p1));
    }

    @Override
    public ByteBuf setInt(int p0, int p1) {
        return self(source.setInt(p0, p1));
    }

    @Override
    public ByteBuf setLongLE(int p0, long p1) {
        return self(source.setLongLE(p0, p1));
    }

    @Override
    public ByteBuf setLong(int p0, long p1) {
        return self(source.setLong(p0, p1));
    }

    @Override
    public ByteBuf setMediumLE(int p0, int p1) {
        return self(source.setMediumLE(p0, p1));
    }

    @Override
    public ByteBuf setMedium(int p0, int p1) {
        return self(source.setMedium(p0, p1));
    }

    @Override
    public ByteBuf setShortLE(int p0, int p1) {
        return self(source.setShortLE(p0, p1));
    }

    @Override
    public ByteBuf setShort(int p0, int p1) {
        return self(source.setShort(p0, p1));
    }

    @Override
    public ByteBuf setZero(int p0, int p1) {
        return self(source.setZero(p0, p1));
    }

    @Override
    public ByteBuf skipBytes(int p0) {
        return self(source.skipBytes(p0));
    }

    @Override
    public ByteBuf slice() {
        return self(source.slice());
    }

    @Override
    public ByteBuf slice(int p0, int p1) {
        return self(source.slice(p0, p1));
    }

    @Override
    public ByteBuf touch() {
        return self(source.touch());
    }

    @Override
    public ByteBuf touch(Object p0) {
        return self(source.touch(p0));
    }

    @Override
    public ByteBuf unwrap() {
        return source;
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public ByteBuf writeBoolean(boolean p0) {
        return self(source.writeBoolean(p0));
    }

    @Override
    public ByteBuf writeByte(int p0) {
        return self(source.writeByte(p0));
    }

    @Override
    public ByteBuf writeBytes(byte[] p0, int p1, int p2) {
        return self(source.writeBytes(p0, p1, p2));
    }

    @Override
    public ByteBuf writeBytes(byte[] p0) {
        return self(source.writeBytes(p0));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf p0, int p1, int p2) {
        return self(source.writeBytes(p0, p1, p2));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf p0, int p1) {
        return self(source.writeBytes(p0, p1));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf p0) {
        return self(source.writeBytes(p0));
    }

    @Override
    public int writeBytes(InputStream p0, int p1) throws IOException {
        return source.writeBytes(p0, p1);
    }

    @Override
    public ByteBuf writeBytes(ByteBuffer p0) {
        return self(source.writeBytes(p0));
    }

    @Override
    public int writeBytes(FileChannel p0, long p1, int p2) throws IOException {
        return source.writeBytes(p0, p1, p2);
    }

    @Override
    public int writeBytes(ScatteringByteChannel p0, int p1) throws IOException {
        return source.writeBytes(p0, p1);
    }

    @Override
    public int writeCharSequence(CharSequence p0, Charset p1) {
        return source.writeCharSequence(p0, p1);
    }

    @Override
    public ByteBuf writeChar(int p0) {
        return self(source.writeChar(p0));
    }

    @Override
    public ByteBuf writeDouble(double p0) {
        return self(source.writeDouble(p0));
    }

    @Override
    public ByteBuf writeFloat(float p0) {
        return self(source.writeFloat(p0));
    }

    @Override
    public ByteBuf writeIntLE(int p0) {
        return self(source.writeIntLE(p0));
    }

    @Override
    public ByteBuf writeInt(int p0) {
        return self(source.writeInt(p0));
    }

    @Override
    public ByteBuf writeLongLE(long p0) {
        return self(source.writeLongLE(p0));
    }

    @Override
    public ByteBuf writeLong(long p0) {
        return self(source.writeLong(p0));
    }

    @Override
    public ByteBuf writeMediumLE(int p0) {
        return self(source.writeMediumLE(p0));
    }

    @Override
    public ByteBuf writeMedium(int p0) {
        return self(source.writeMedium(p0));
    }

    @Override
    public ByteBuf writeShortLE(int p0) {
        return self(source.writeShortLE(p0));
    }

    @Override
    public ByteBuf writeShort(int p0) {
        return self(source.writeShort(p0));
    }

    @Override
    public ByteBuf writeZero(int p0) {
        return self(source.writeZero(p0));
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public ByteBuf writerIndex(int p0) {
        return self(source.writerIndex(p0));
    }

    @Override
    public String toString(int index, int length, Charset charset) {
        return source.toString(index, length, charset);
    }

    @Override
    public String toString(Charset charset) {
        return source.toString(charset);
    }

    @Override
    public boolean equals(Object o) {
        return source.equals(o);
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public String toString() {
        return "FriendlyByteBuf(" + source + ")";
    }
}
