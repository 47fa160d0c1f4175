// Stand-in for CustomNPCs' entity wrapper: stored data in the entity's saved data, temp data in memory.
package noppes.npcs.api.wrapper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import noppes.npcs.api.entity.IEntity;
import noppes.npcs.api.entity.data.IData;

public class EntityWrapper<T extends Entity> implements IEntity<T> {
    /** Key of the stored-data tag inside the entity's persistent data. */
    public static final String STORED_DATA_KEY = "CustomNPCsStoredData";
    private static final int COMPOUND = 10;

    protected final T entity;
    private final TempData tempdata = new TempData();

    public EntityWrapper(T entity) {
        this.entity = entity;
    }

    @Override
    public T getMCEntity() {
        return entity;
    }

    @Override
    public IData getStoreddata() {
        CompoundTag persistent = entity.getPersistentData();
        if (!persistent.contains(STORED_DATA_KEY, COMPOUND)) {
            persistent.put(STORED_DATA_KEY, new CompoundTag());
        }
        return new StoredData(persistent.getCompound(STORED_DATA_KEY));
    }

    @Override
    public IData getTempdata() {
        return tempdata;
    }
}
