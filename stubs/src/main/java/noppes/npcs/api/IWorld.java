// Stand-in for CustomNPCs' IWorld: the scripting view of a server level, with its stored data and clone spawning.
package noppes.npcs.api;

import net.minecraft.server.level.ServerLevel;
import noppes.npcs.api.entity.IEntity;
import noppes.npcs.api.entity.data.IData;

public interface IWorld {
    ServerLevel getMCLevel();

    IData getStoreddata();

    IData getTempdata();

    IEntity<?> spawnClone(double x, double y, double z, int tab, String name);
}
