// Stand-in for CustomNPCs' NPC wrapper: the scripting view every CustomNPCs NPC carries.
package noppes.npcs.api.wrapper;

import noppes.npcs.api.entity.ICustomNpc;
import noppes.npcs.entity.EntityNPCInterface;

public class NPCWrapper<T extends EntityNPCInterface> extends EntityWrapper<T> implements ICustomNpc<T> {
    public NPCWrapper(T npc) {
        super(npc);
    }
}
