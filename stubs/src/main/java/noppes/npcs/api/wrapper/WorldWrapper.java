// Stand-in for CustomNPCs' world wrapper: per-level stored and temp data, and spawning saved clones.
package noppes.npcs.api.wrapper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import noppes.npcs.api.IWorld;
import noppes.npcs.api.NpcAPI;
import noppes.npcs.api.entity.IEntity;
import noppes.npcs.api.entity.data.IData;
import noppes.npcs.controllers.ServerCloneController;
import noppes.npcs.entity.EntityCustomNpc;

public class WorldWrapper implements IWorld {
    private final ServerLevel level;
    private final StoredData storeddata = new StoredData(new CompoundTag());
    private final TempData tempdata = new TempData();

    public WorldWrapper(ServerLevel level) {
        this.level = level;
    }

    @Override
    public ServerLevel getMCLevel() {
        return level;
    }

    @Override
    public IData getStoreddata() {
        return storeddata;
    }

    @Override
    public IData getTempdata() {
        return tempdata;
    }

    /**
     * Builds a new NPC from the clone saved under that tab and name, at the given position, with a
     * fresh identity. Null when no such clone exists.
     */
    @Override
    public IEntity<?> spawnClone(double x, double y, double z, int tab, String name) {
        CompoundTag data = ServerCloneController.Instance.getCloneData(null, name, tab);
        if (data == null) {
            return null;
        }
        data.remove("UUID");
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), level);
        npc.load(data);
        npc.setPos(x, y, z);
        npc.setStartPos(x, y, z);
        level.addFreshEntity(npc);
        return NpcAPI.Instance().getIEntity(npc);
    }
}
