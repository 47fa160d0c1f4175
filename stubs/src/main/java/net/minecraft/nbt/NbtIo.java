// Stand-in for Minecraft's NbtIo: reads and writes compound tags in the (gzip) binary NBT form.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path)))) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        write(tag, out);
        out.flush();
    }

    public static CompoundTag readCompressed(Path path) throws IOException {
        try (InputStream in = new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path)))) {
            return read(new DataInputStream(in));
        }
    }

    public static CompoundTag readCompressed(InputStream stream) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream))));
    }

    /** Writes the root compound as a named tag with an empty name. */
    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        writeUnnamedTag(tag, output);
    }

    public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            output.writeUTF("");
            tag.write(output);
        }
    }

    /**
     * No byte quota is tracked, unlike Minecraft's NbtIo, whose readers charge an NbtAccounter and
     * fail once its limit is passed; here only the depth check in readPayload bounds the input.
     */
    public static CompoundTag read(DataInput input) throws IOException {
        Tag tag = readUnnamedTag(input);
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IOException("Root tag must be a named compound tag");
    }

    public static Tag readUnnamedTag(DataInput input) throws IOException {
        byte type = input.readByte();
        if (type == Tag.TAG_END) {
            return EndTag.INSTANCE;
        }
        input.readUTF();
        return readPayload(type, input, 0);
    }

    public static Tag readPayload(byte type, DataInput input, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] data = new byte[input.readInt()];
                input.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING: return StringTag.valueOf(input.readUTF());
            case Tag.TAG_LIST: {
                // If the element type is the end type and the size is positive, this stub returns
                // that many end tags, where Minecraft throws a format error for a list missing its
                // type.
                byte elementType = input.readByte();
                int size = input.readInt();
                List<Tag> list = new ArrayList<>(Math.max(0, Math.min(size, 4096)));
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(elementType, input, depth + 1));
                }
                return new ListTag(list, size == 0 ? Tag.TAG_END : elementType);
            }
            case Tag.TAG_COMPOUND: {
                Map<String, Tag> tags = new LinkedHashMap<>();
                byte entryType;
                while ((entryType = input.readByte()) != Tag.TAG_END) {
                    String key = input.readUTF();
                    tags.put(key, readPayload(entryType, input, depth + 1));
                }
                return new CompoundTag(tags);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[input.readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = input.readInt();
                }
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] data = new long[input.readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = input.readLong();
                }
                return new LongArrayTag(data);
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
