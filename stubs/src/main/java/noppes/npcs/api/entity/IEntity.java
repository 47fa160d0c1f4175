// Stand-in for CustomNPCs' IEntity: the scripting view of an entity, with its stored and temp data.
package noppes.npcs.api.entity;

import net.minecraft.world.entity.Entity;
import noppes.npcs.api.entity.data.IData;

public interface IEntity<T extends Entity> {
    T getMCEntity();

    IData getStoreddata();

    IData getTempdata();
}
