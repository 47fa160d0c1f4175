// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags, so codecs can read and write CompoundTag and friends.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    /** Key under which a list element that differs in type from the others is wrapped. */
    private static final String WRAPPER_KEY = "";

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (input == null) {
            return outOps.empty();
        }
        return switch (input.getId()) {
            case Tag.TAG_END -> outOps.empty();
            case Tag.TAG_BYTE -> outOps.createByte(((NumericTag) input).getAsByte());
            case Tag.TAG_SHORT -> outOps.createShort(((NumericTag) input).getAsShort());
            case Tag.TAG_INT -> outOps.createInt(((NumericTag) input).getAsInt());
            case Tag.TAG_LONG -> outOps.createLong(((NumericTag) input).getAsLong());
            case Tag.TAG_FLOAT -> outOps.createFloat(((NumericTag) input).getAsFloat());
            case Tag.TAG_DOUBLE -> outOps.createDouble(((NumericTag) input).getAsDouble());
            case Tag.TAG_STRING -> outOps.createString(input.getAsString());
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = (CompoundTag) input;
                yield outOps.createMap(compound.getAllKeys().stream()
                        .map(key -> Pair.of(outOps.createString(key), convertTo(outOps, compound.get(key)))));
            }
            // Array tags go through createList on each converted element here, whereas Minecraft
            // calls the target ops' createByteList, createIntList and createLongList.
            default -> outOps.createList(getStream(input).result().orElse(Stream.empty()).map(element -> convertTo(outOps, element)));
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag numeric ? DataResult.success(numeric.getAsNumber())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public Tag createNumeric(Number value) {
        // Picks the tag from the boxed type, while Minecraft's NbtOps always makes a DoubleTag
        // from doubleValue().
        if (value instanceof Byte b) {
            return ByteTag.valueOf(b);
        }
        if (value instanceof Short s) {
            return ShortTag.valueOf(s);
        }
        if (value instanceof Integer i) {
            return IntTag.valueOf(i);
        }
        if (value instanceof Long l) {
            return LongTag.valueOf(l);
        }
        if (value instanceof Float f) {
            return FloatTag.valueOf(f);
        }
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf((byte) (value ? 1 : 0));
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        DataResult<Stream<Tag>> existing = list == EndTag.INSTANCE ? DataResult.success(Stream.empty()) : getStream(list);
        if (existing.isError()) {
            return DataResult.error(() -> "mergeToList called with not a list: " + list);
        }
        List<Tag> elements = new ArrayList<>(existing.getOrThrow().toList());
        elements.add(value);
        return DataResult.success(createList(elements.stream()));
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        }
        if (!(key instanceof StringTag)) {
            return DataResult.error(() -> "key is not a string: " + key);
        }
        CompoundTag merged = map instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
        merged.put(key.getAsString(), value);
        return DataResult.success(merged);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        return DataResult.success(compound.getAllKeys().stream().map(key -> Pair.of(createString(key), compound.get(key))));
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag compound = new CompoundTag();
        // A key that is not a StringTag fails here with a ClassCastException from the cast, where
        // Minecraft throws UnsupportedOperationException.
        map.forEach(entry -> compound.put(((StringTag) entry.getFirst()).getAsString(), entry.getSecond()));
        return compound;
    }

    /** Lists and the three array tags read as streams of element tags; wrapped elements are unwrapped. */
    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            if (list.getElementType() == Tag.TAG_COMPOUND) {
                return DataResult.success(list.stream().map(NbtOps::unwrap));
            }
            return DataResult.success(list.stream());
        }
        if (input instanceof ByteArrayTag bytes) {
            List<Tag> elements = new ArrayList<>();
            for (byte b : bytes.getAsArray()) {
                elements.add(ByteTag.valueOf(b));
            }
            return DataResult.success(elements.stream());
        }
        if (input instanceof IntArrayTag ints) {
            List<Tag> elements = new ArrayList<>();
            for (int i : ints.getAsArray()) {
                elements.add(IntTag.valueOf(i));
            }
            return DataResult.success(elements.stream());
        }
        if (input instanceof LongArrayTag longs) {
            List<Tag> elements = new ArrayList<>();
            for (long l : longs.getAsArray()) {
                elements.add(LongTag.valueOf(l));
            }
            return DataResult.success(elements.stream());
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    private static Tag unwrap(Tag element) {
        if (element instanceof CompoundTag compound && compound.size() == 1 && compound.contains(WRAPPER_KEY)) {
            return compound.get(WRAPPER_KEY);
        }
        return element;
    }

    /**
     * Bytes, ints and longs become the matching array tag; elements of one type a list tag;
     * mixed elements a list of compounds, each odd one wrapped under the empty key.
     */
    @Override
    public Tag createList(Stream<Tag> input) {
        List<Tag> elements = input.toList();
        if (elements.isEmpty()) {
            return new ListTag();
        }
        byte first = elements.get(0).getId();
        boolean same = elements.stream().allMatch(element -> element.getId() == first);
        if (same && first == Tag.TAG_BYTE) {
            byte[] data = new byte[elements.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = ((NumericTag) elements.get(i)).getAsByte();
            }
            return new ByteArrayTag(data);
        }
        if (same && first == Tag.TAG_INT) {
            return new IntArrayTag(elements.stream().mapToInt(element -> ((NumericTag) element).getAsInt()).toArray());
        }
        if (same && first == Tag.TAG_LONG) {
            return new LongArrayTag(elements.stream().mapToLong(element -> ((NumericTag) element).getAsLong()).toArray());
        }
        ListTag list = new ListTag();
        for (Tag element : elements) {
            if (same) {
                list.add(element);
            } else if (element instanceof CompoundTag compound && !(compound.size() == 1 && compound.contains(WRAPPER_KEY))) {
                list.add(element);
            } else {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put(WRAPPER_KEY, element);
                list.add(wrapper);
            }
        }
        return list;
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag compound) {
            CompoundTag copy = compound.copy();
            copy.remove(key);
            return copy;
        }
        return input;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
