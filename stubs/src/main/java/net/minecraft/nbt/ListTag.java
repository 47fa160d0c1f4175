// Stand-in for Minecraft's ListTag: an ordered list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Equality comes from AbstractList, so a ListTag equals any List with equal elements; Minecraft's
 * ListTag equals only another ListTag.
 */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public int getElementType() {
        return type;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        checkType(tag);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        checkType(tag);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag removed = list.remove(index);
        if (list.isEmpty()) {
            type = TAG_END;
        }
        return removed;
    }

    private void checkType(Tag tag) {
        if (tag.getId() == TAG_END) {
            throw new UnsupportedOperationException("Can't add an end tag to a list");
        }
        if (type == TAG_END || list.isEmpty()) {
            type = tag.getId();
        } else if (type != tag.getId()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public String getString(int index) {
        if (index < 0 || index >= list.size()) {
            return "";
        }
        Tag tag = list.get(index);
        return tag instanceof StringTag ? tag.getAsString() : tag.toString();
    }

    public int getInt(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof IntTag tag ? tag.getAsInt() : 0;
    }

    public double getDouble(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof DoubleTag tag ? tag.getAsDouble() : 0.0D;
    }

    public float getFloat(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof FloatTag tag ? tag.getAsFloat() : 0.0F;
    }

    @Override
    public ListTag copy() {
        List<Tag> copied = new ArrayList<>(list.size());
        for (Tag tag : list) {
            copied.add(tag.copy());
        }
        return new ListTag(copied, type);
    }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            out.append(i == 0 ? "" : ",").append(list.get(i).toString());
        }
        return out.append(']').toString();
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(list.isEmpty() ? TAG_END : type);
        output.writeInt(list.size());
        for (Tag tag : list) {
            tag.write(output);
        }
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
