// Stand-in for CustomNPCs' model data: extra tag other mods attach, and when the model was last edited.
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;

public class ModelData {
    public CompoundTag extra = new CompoundTag();
    public long lastEdited = System.currentTimeMillis();
    public boolean simpleRender;

    public CompoundTag save(CompoundTag tag) {
        tag.put("Extra", extra.copy());
        tag.putLong("LastEdited", lastEdited);
        tag.putBoolean("SimpleRender", simpleRender);
        return tag;
    }

    public void load(CompoundTag tag) {
        extra = tag.getCompound("Extra").copy();
        lastEdited = tag.getLong("LastEdited");
        simpleRender = tag.getBoolean("SimpleRender");
    }
}
