// Stand-in for CustomNPCs' NpcAPI: entry point handing out wrappers for entities, levels and stacks.
package noppes.npcs.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import noppes.npcs.api.entity.ICustomNpc;
import noppes.npcs.api.entity.IEntity;
import noppes.npcs.api.item.IItemStack;
import noppes.npcs.api.wrapper.EntityWrapper;
import noppes.npcs.api.wrapper.ItemStackWrapper;
import noppes.npcs.api.wrapper.WorldWrapper;
import noppes.npcs.entity.EntityCustomNpc;
import noppes.npcs.entity.EntityNPCInterface;

public final class NpcAPI {
    private static final NpcAPI INSTANCE = new NpcAPI();

    /** One wrapper per entity and level, so temp data lives as long as its owner. */
    private final Map<Entity, IEntity<?>> entities = new WeakHashMap<>();
    private final Map<ServerLevel, IWorld> worlds = new WeakHashMap<>();

    private NpcAPI() {
    }

    public static NpcAPI Instance() {
        return INSTANCE;
    }

    public static boolean IsAvailable() {
        return true;
    }

    public synchronized IEntity<?> getIEntity(Entity entity) {
        if (entity == null) {
            return null;
        }
        if (entity instanceof EntityNPCInterface npc) {
            return npc.wrappedNPC;
        }
        return entities.computeIfAbsent(entity, EntityWrapper::new);
    }

    public synchronized IWorld getIWorld(ServerLevel level) {
        return level == null ? null : worlds.computeIfAbsent(level, WorldWrapper::new);
    }

    /** A new NPC stands at the centre of the given block, which is also its home. */
    public ICustomNpc<?> spawnNPC(Level level, int x, int y, int z) {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), level);
        npc.setPos(x + 0.5, y, z + 0.5);
        npc.setStartPos(x + 0.5, y, z + 0.5);
        level.addFreshEntity(npc);
        return npc.wrappedNPC;
    }

    public IItemStack getIItemStack(ItemStack stack) {
        return new ItemStackWrapper(stack);
    }
}
