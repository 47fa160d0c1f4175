// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf wrapper with Minecraft's encodings (VarInt, UTF, ids, NBT).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import io.netty.util.ByteProcessor;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public static final int MAX_STRING_LENGTH = 32767;

    // ---- static encodings over any ByteBuf (the stream codecs use these) ----

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & -128) != 0) {
            buf.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        int shift = 0;
        byte read;
        do {
            read = buf.readByte();
            value |= (read & 127) << shift;
            shift += 7;
            if (shift > 35) {
                throw new DecoderException("VarInt too big");
            }
        } while ((read & 128) != 0);
        return value;
    }

    public static void writeVarLong(ByteBuf buf, long value) {
        while ((value & -128L) != 0L) {
            buf.writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    public static long readVarLong(ByteBuf buf) {
        long value = 0L;
        int shift = 0;
        byte read;
        do {
            read = buf.readByte();
            value |= (long) (read & 127) << shift;
            shift += 7;
            if (shift > 70) {
                throw new DecoderException("VarLong too big");
            }
        } while ((read & 128) != 0);
        return value;
    }

    /** UTF-8 bytes prefixed by their VarInt length; more than {@code maxLength} characters fails. */
    public static void writeUtf(ByteBuf buf, String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public static String readUtf(ByteBuf buf, int maxLength) {
        int byteLength = readVarInt(buf);
        if (byteLength > maxLength * 3) {
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + byteLength + " > " + maxLength * 3 + ")");
        }
        if (byteLength < 0) {
            throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (byteLength > buf.readableBytes()) {
            throw new DecoderException("Not enough bytes in buffer, expected " + byteLength + ", but got " + buf.readableBytes());
        }
        String value = buf.toString(buf.readerIndex(), byteLength, StandardCharsets.UTF_8);
        buf.readerIndex(buf.readerIndex() + byteLength);
        if (value.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public static void writeByteArray(ByteBuf buf, byte[] value) {
        writeVarInt(buf, value.length);
        buf.writeBytes(value);
    }

    public static byte[] readByteArray(ByteBuf buf) {
        return readByteArray(buf, buf.readableBytes());
    }

    public static byte[] readByteArray(ByteBuf buf, int maxSize) {
        int size = readVarInt(buf);
        if (size > maxSize) {
            throw new DecoderException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
        }
        byte[] value = new byte[size];
        buf.readBytes(value);
        return value;
    }

    /** A tag as its type byte and payload; {@code null} is written as the end tag. */
    public static void writeNbt(ByteBuf buf, Tag tag) {
        try (ByteBufOutputStream out = new ByteBufOutputStream(buf)) {
            if (tag == null) {
                out.writeByte(Tag.TAG_END);
            } else {
                out.writeByte(tag.getId());
                tag.write(out);
            }
        } catch (IOException failure) {
            throw new EncoderException(failure);
        }
    }

    public static CompoundTag readNbt(ByteBuf buf) {
        Tag tag = readAnyNbt(buf);
        if (tag == null || tag instanceof CompoundTag) {
            return (CompoundTag) tag;
        }
        throw new DecoderException("Not a compound tag: " + tag);
    }

    public static Tag readAnyNbt(ByteBuf buf) {
        try {
            ByteBufInputStream in = new ByteBufInputStream(buf);
            byte type = in.readByte();
            return type == Tag.TAG_END ? null : NbtIo.readPayload(type, in, 0);
        } catch (IOException failure) {
            throw new EncoderException(failure);
        }
    }

    // ---- instance forms ----

    public FriendlyByteBuf writeVarInt(int value) {
        writeVarInt(source, value);
        return this;
    }

    public int readVarInt() {
        return readVarInt(source);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        writeVarLong(source, value);
        return this;
    }

    public long readVarLong() {
        return readVarLong(source);
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        writeUtf(source, value, maxLength);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        return readUtf(source, maxLength);
    }

    public FriendlyByteBuf writeByteArray(byte[] value) {
        writeByteArray(source, value);
        return this;
    }

    public byte[] readByteArray() {
        return readByteArray(source);
    }

    public byte[] readByteArray(int maxSize) {
        return readByteArray(source, maxSize);
    }

    public FriendlyByteBuf writeUUID(UUID value) {
        source.writeLong(value.getMostSignificantBits());
        source.writeLong(value.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        source.writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(source.readLong());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeNbt(Tag tag) {
        writeNbt(source, tag);
        return this;
    }

    public CompoundTag readNbt() {
        return readNbt(source);
    }

    // ---- ReferenceCounted ----

    @Override
    public int refCnt() {
        return source.refCnt();
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public boolean release(int decrement) {
        return source.release(decrement);
    }

    // ---- plain delegation to the wrapped netty buffer ----

    @Override
    public boolean equals(Object obj) {
        return source.equals(obj);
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
    public String toString() {
        return source.toString();
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public int compareTo(ByteBuf buffer) {
        return source.compareTo(buffer);
    }

    @Override
    public int indexOf(int fromIndex, int toIndex, byte value) {
        return source.indexOf(fromIndex, toIndex, value);
    }

    @Override
    public boolean getBoolean(int index) {
        return source.getBoolean(index);
    }

    @Override
    public byte getByte(int index) {
        return source.getByte(index);
    }

    @Override
    public short getShort(int index) {
        return source.getShort(index);
    }

    @Override
    public char getChar(int index) {
        return source.getChar(index);
    }

    @Override
    public int getInt(int index) {
        return source.getInt(index);
    }

    @Override
    public long getLong(int index) {
        return source.getLong(index);
    }

    @Override
    public float getFloat(int index) {
        return source.getFloat(index);
    }

    @Override
    public double getDouble(int index) {
        return source.getDouble(index);
    }

    @Override
    public ByteBuf clear() {
        source.clear(); return this;
    }

    @Override
    public ByteBuf getBytes(int index, byte[] dst) {
        return source.getBytes(index, dst);
    }

    @Override
    public ByteBuf getBytes(int index, byte[] dst, int dstIndex, int length) {
        return source.getBytes(index, dst, dstIndex, length);
    }

    @Override
    public ByteBuf getBytes(int index, ByteBuffer dst) {
        return source.getBytes(index, dst);
    }

    @Override
    public ByteBuf getBytes(int index, OutputStream out, int length) throws IOException {
        return source.getBytes(index, out, length);
    }

    @Override
    public int getBytes(int index, FileChannel out, long position, int length) throws IOException {
        return source.getBytes(index, out, position, length);
    }

    @Override
    public ByteBuf getBytes(int index, ByteBuf dst) {
        return source.getBytes(index, dst);
    }

    @Override
    public ByteBuf getBytes(int index, ByteBuf dst, int length) {
        return source.getBytes(index, dst, length);
    }

    @Override
    public int getBytes(int index, GatheringByteChannel out, int length) throws IOException {
        return source.getBytes(index, out, length);
    }

    @Override
    public ByteBuf getBytes(int index, ByteBuf dst, int dstIndex, int length) {
        return source.getBytes(index, dst, dstIndex, length);
    }

    @Override
    public ByteBuf copy() {
        return source.copy();
    }

    @Override
    public ByteBuf copy(int index, int length) {
        return source.copy(index, length);
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public ByteBuf writeInt(int value) {
        source.writeInt(value); return this;
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public ByteBuf setBoolean(int index, boolean value) {
        source.setBoolean(index, value); return this;
    }

    @Override
    public ByteBuf setByte(int index, int value) {
        source.setByte(index, value); return this;
    }

    @Override
    public ByteBuf setChar(int index, int value) {
        source.setChar(index, value); return this;
    }

    @Override
    public ByteBuf setShort(int index, int value) {
        source.setShort(index, value); return this;
    }

    @Override
    public ByteBuf setInt(int index, int value) {
        source.setInt(index, value); return this;
    }

    @Override
    public ByteBuf setLong(int index, long value) {
        source.setLong(index, value); return this;
    }

    @Override
    public ByteBuf setFloat(int index, float value) {
        source.setFloat(index, value); return this;
    }

    @Override
    public ByteBuf setDouble(int index, double value) {
        source.setDouble(index, value); return this;
    }

    @Override
    public ByteBuf unwrap() {
        return source;
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public ByteBuf capacity(int newCapacity) {
        source.capacity(newCapacity); return this;
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public ByteBuf slice() {
        return source.slice();
    }

    @Override
    public ByteBuf slice(int index, int length) {
        return source.slice(index, length);
    }

    @Override
    public ByteBuf duplicate() {
        return source.duplicate();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public ByteBuf writeLong(long value) {
        source.writeLong(value); return this;
    }

    @Override
    public ByteBuf writeByte(int value) {
        source.writeByte(value); return this;
    }

    @Override
    public ByteBuf writeShort(int value) {
        source.writeShort(value); return this;
    }

    @Override
    public ByteBuf readBytes(int length) {
        return source.readBytes(length);
    }

    @Override
    public ByteBuf readBytes(byte[] dst) {
        source.readBytes(dst); return this;
    }

    @Override
    public ByteBuf readBytes(ByteBuffer dst) {
        source.readBytes(dst); return this;
    }

    @Override
    public ByteBuf readBytes(byte[] dst, int dstIndex, int length) {
        source.readBytes(dst, dstIndex, length); return this;
    }

    @Override
    public ByteBuf readBytes(ByteBuf dst, int dstIndex, int length) {
        source.readBytes(dst, dstIndex, length); return this;
    }

    @Override
    public ByteBuf readBytes(ByteBuf dst) {
        source.readBytes(dst); return this;
    }

    @Override
    public ByteBuf readBytes(ByteBuf dst, int length) {
        source.readBytes(dst, length); return this;
    }

    @Override
    public int readBytes(FileChannel out, long position, int length) throws IOException {
        return source.readBytes(out, position, length);
    }

    @Override
    public int readBytes(GatheringByteChannel out, int length) throws IOException {
        return source.readBytes(out, length);
    }

    @Override
    public ByteBuf readBytes(OutputStream out, int length) throws IOException {
        source.readBytes(out, length); return this;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf src, int srcIndex, int length) {
        source.writeBytes(src, srcIndex, length); return this;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf src, int length) {
        source.writeBytes(src, length); return this;
    }

    @Override
    public int writeBytes(InputStream in, int length) throws IOException {
        return source.writeBytes(in, length);
    }

    @Override
    public ByteBuf writeBytes(byte[] src) {
        source.writeBytes(src); return this;
    }

    @Override
    public ByteBuf writeBytes(byte[] src, int srcIndex, int length) {
        source.writeBytes(src, srcIndex, length); return this;
    }

    @Override
    public ByteBuf writeBytes(ByteBuffer src) {
        source.writeBytes(src); return this;
    }

    @Override
    public int writeBytes(ScatteringByteChannel in, int length) throws IOException {
        return source.writeBytes(in, length);
    }

    @Override
    public ByteBuf writeBytes(ByteBuf src) {
        source.writeBytes(src); return this;
    }

    @Override
    public int writeBytes(FileChannel in, long position, int length) throws IOException {
        return source.writeBytes(in, position, length);
    }

    @Override
    public ByteBuf order(ByteOrder endianness) {
        return source.order(endianness);
    }

    @Override
    public ByteOrder order() {
        return source.order();
    }

    @Override
    public boolean isWritable(int size) {
        return source.isWritable(size);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public ByteBuf writeChar(int value) {
        source.writeChar(value); return this;
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public ByteBuf writeFloat(float value) {
        source.writeFloat(value); return this;
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public ByteBuf writeDouble(double value) {
        source.writeDouble(value); return this;
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public ByteBuf skipBytes(int length) {
        source.skipBytes(length); return this;
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    @Override
    public int getUnsignedShort(int index) {
        return source.getUnsignedShort(index);
    }

    @Override
    public ByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value); return this;
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int size) {
        return source.isReadable(size);
    }

    @Override
    public ByteBuf setIndex(int readerIndex, int writerIndex) {
        source.setIndex(readerIndex, writerIndex); return this;
    }

    @Override
    public ByteBuf asReadOnly() {
        return source.asReadOnly();
    }

    @Override
    public ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public ByteBuf readerIndex(int readerIndex) {
        source.readerIndex(readerIndex); return this;
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public ByteBuf writerIndex(int writerIndex) {
        source.writerIndex(writerIndex); return this;
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public ByteBuf markReaderIndex() {
        source.markReaderIndex(); return this;
    }

    @Override
    public ByteBuf resetReaderIndex() {
        source.resetReaderIndex(); return this;
    }

    @Override
    public ByteBuf markWriterIndex() {
        source.markWriterIndex(); return this;
    }

    @Override
    public ByteBuf resetWriterIndex() {
        source.resetWriterIndex(); return this;
    }

    @Override
    public ByteBuf discardReadBytes() {
        source.discardReadBytes(); return this;
    }

    @Override
    public ByteBuf discardSomeReadBytes() {
        source.discardSomeReadBytes(); return this;
    }

    @Override
    public int ensureWritable(int minWritableBytes, boolean force) {
        return source.ensureWritable(minWritableBytes, force);
    }

    @Override
    public ByteBuf ensureWritable(int minWritableBytes) {
        source.ensureWritable(minWritableBytes); return this;
    }

    @Override
    public short getUnsignedByte(int index) {
        return source.getUnsignedByte(index);
    }

    @Override
    public short getShortLE(int index) {
        return source.getShortLE(index);
    }

    @Override
    public int getUnsignedShortLE(int index) {
        return source.getUnsignedShortLE(index);
    }

    @Override
    public int getMedium(int index) {
        return source.getMedium(index);
    }

    @Override
    public int getMediumLE(int index) {
        return source.getMediumLE(index);
    }

    @Override
    public int getUnsignedMedium(int index) {
        return source.getUnsignedMedium(index);
    }

    @Override
    public int getUnsignedMediumLE(int index) {
        return source.getUnsignedMediumLE(index);
    }

    @Override
    public int getIntLE(int index) {
        return source.getIntLE(index);
    }

    @Override
    public long getUnsignedInt(int index) {
        return source.getUnsignedInt(index);
    }

    @Override
    public long getUnsignedIntLE(int index) {
        return source.getUnsignedIntLE(index);
    }

    @Override
    public long getLongLE(int index) {
        return source.getLongLE(index);
    }

    @Override
    public CharSequence getCharSequence(int index, int length, Charset charset) {
        return source.getCharSequence(index, length, charset);
    }

    @Override
    public ByteBuf setShortLE(int index, int value) {
        source.setShortLE(index, value); return this;
    }

    @Override
    public ByteBuf setMedium(int index, int value) {
        source.setMedium(index, value); return this;
    }

    @Override
    public ByteBuf setMediumLE(int index, int value) {
        source.setMediumLE(index, value); return this;
    }

    @Override
    public ByteBuf setIntLE(int index, int value) {
        source.setIntLE(index, value); return this;
    }

    @Override
    public ByteBuf setLongLE(int index, long value) {
        source.setLongLE(index, value); return this;
    }

    @Override
    public ByteBuf setBytes(int index, ByteBuf src, int srcIndex, int length) {
        source.setBytes(index, src, srcIndex, length); return this;
    }

    @Override
    public ByteBuf setBytes(int index, ByteBuffer src) {
        source.setBytes(index, src); return this;
    }

    @Override
    public ByteBuf setBytes(int index, byte[] src, int srcIndex, int length) {
        source.setBytes(index, src, srcIndex, length); return this;
    }

    @Override
    public ByteBuf setBytes(int index, byte[] src) {
        source.setBytes(index, src); return this;
    }

    @Override
    public ByteBuf setBytes(int index, ByteBuf src) {
        source.setBytes(index, src); return this;
    }

    @Override
    public ByteBuf setBytes(int index, ByteBuf src, int length) {
        source.setBytes(index, src, length); return this;
    }

    @Override
    public int setBytes(int index, FileChannel in, long position, int length) throws IOException {
        return source.setBytes(index, in, position, length);
    }

    @Override
    public int setBytes(int index, ScatteringByteChannel in, int length) throws IOException {
        return source.setBytes(index, in, length);
    }

    @Override
    public int setBytes(int index, InputStream in, int length) throws IOException {
        return source.setBytes(index, in, length);
    }

    @Override
    public ByteBuf setZero(int index, int length) {
        source.setZero(index, length); return this;
    }

    @Override
    public int setCharSequence(int index, CharSequence sequence, Charset charset) {
        return source.setCharSequence(index, sequence, charset);
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public ByteBuf readSlice(int length) {
        return source.readSlice(length);
    }

    @Override
    public ByteBuf readRetainedSlice(int length) {
        return source.readRetainedSlice(length);
    }

    @Override
    public CharSequence readCharSequence(int length, Charset charset) {
        return source.readCharSequence(length, charset);
    }

    @Override
    public ByteBuf writeShortLE(int value) {
        source.writeShortLE(value); return this;
    }

    @Override
    public ByteBuf writeMedium(int value) {
        source.writeMedium(value); return this;
    }

    @Override
    public ByteBuf writeMediumLE(int value) {
        source.writeMediumLE(value); return this;
    }

    @Override
    public ByteBuf writeIntLE(int value) {
        source.writeIntLE(value); return this;
    }

    @Override
    public ByteBuf writeLongLE(long value) {
        source.writeLongLE(value); return this;
    }

    @Override
    public ByteBuf writeZero(int length) {
        source.writeZero(length); return this;
    }

    @Override
    public int writeCharSequence(CharSequence sequence, Charset charset) {
        return source.writeCharSequence(sequence, charset);
    }

    @Override
    public int bytesBefore(byte value) {
        return source.bytesBefore(value);
    }

    @Override
    public int bytesBefore(int length, byte value) {
        return source.bytesBefore(length, value);
    }

    @Override
    public int bytesBefore(int index, int length, byte value) {
        return source.bytesBefore(index, length, value);
    }

    @Override
    public int forEachByte(int index, int length, ByteProcessor processor) {
        return source.forEachByte(index, length, processor);
    }

    @Override
    public int forEachByte(ByteProcessor processor) {
        return source.forEachByte(processor);
    }

    @Override
    public int forEachByteDesc(ByteProcessor processor) {
        return source.forEachByteDesc(processor);
    }

    @Override
    public int forEachByteDesc(int index, int length, ByteProcessor processor) {
        return source.forEachByteDesc(index, length, processor);
    }

    @Override
    public ByteBuf retainedSlice(int index, int length) {
        // Returns this wrapper instead of the slice that source.retainedSlice creates, so the
        // caller never receives that slice; netty's ByteBuf.retainedSlice returns the new slice of
        // the given region, with the reference count raised.
        source.retainedSlice(index, length); return this;
    }

    @Override
    public ByteBuf retainedSlice() {
        // Returns this wrapper instead of the slice that source.retainedSlice creates; in netty,
        // retainedSlice() returns a new retained slice of the readable bytes, with its own reader
        // and writer indexes.
        source.retainedSlice(); return this;
    }

    @Override
    public ByteBuf retainedDuplicate() {
        // Returns this wrapper instead of the duplicate that source.retainedDuplicate creates; in
        // netty, retainedDuplicate returns a new retained buffer that shares the content but keeps
        // its own reader and writer indexes.
        source.retainedDuplicate(); return this;
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public ByteBuffer nioBuffer(int index, int length) {
        return source.nioBuffer(index, length);
    }

    @Override
    public ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public ByteBuffer internalNioBuffer(int index, int length) {
        return source.internalNioBuffer(index, length);
    }

    @Override
    public ByteBuffer[] nioBuffers(int index, int length) {
        return source.nioBuffers(index, length);
    }

    @Override
    public ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public ByteBuf retain() {
        source.retain(); return this;
    }

    @Override
    public ByteBuf retain(int increment) {
        source.retain(increment); return this;
    }

    @Override
    public ByteBuf touch(Object hint) {
        source.touch(hint); return this;
    }

    @Override
    public ByteBuf touch() {
        source.touch(); return this;
    }
}
