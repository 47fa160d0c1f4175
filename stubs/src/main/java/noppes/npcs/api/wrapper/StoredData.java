// Stand-in for CustomNPCs' stored data: numbers and strings kept in an NBT tag, so they are saved with their owner.
package noppes.npcs.api.wrapper;

import net.minecraft.nbt.CompoundTag;
import noppes.npcs.api.entity.data.IData;

public class StoredData implements IData {
    private static final int STRING = 8;
    private static final int ANY_NUMBER = 99;

    private final CompoundTag tag;

    public StoredData(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag tag() {
        return tag;
    }

    /** Numbers are kept as doubles; anything else as its text. */
    @Override
    public void put(String key, Object value) {
        if (value instanceof Number number) {
            tag.putDouble(key, number.doubleValue());
        } else {
            tag.putString(key, String.valueOf(value));
        }
    }

    @Override
    public Object get(String key) {
        if (tag.contains(key, STRING)) {
            return tag.getString(key);
        }
        if (tag.contains(key, ANY_NUMBER)) {
            return tag.getDouble(key);
        }
        return null;
    }

    @Override
    public boolean has(String key) {
        return tag.contains(key);
    }

    @Override
    public void remove(String key) {
        tag.remove(key);
    }

    @Override
    public void clear() {
        for (String key : getKeys()) {
            tag.remove(key);
        }
    }

    @Override
    public String[] getKeys() {
        return tag.getAllKeys().toArray(String[]::new);
    }
}
