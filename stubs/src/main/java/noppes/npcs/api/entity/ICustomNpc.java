// Stand-in for CustomNPCs' ICustomNpc: the scripting view of a CustomNPCs NPC.
package noppes.npcs.api.entity;

import net.minecraft.world.entity.PathfinderMob;

public interface ICustomNpc<T extends PathfinderMob> extends IEntity<T> {
}
