// Stand-in for Cobblemon's NPCClasses: the registry of NPC classes.
package com.cobblemon.mod.common.api.npc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class NPCClasses {
    private static final Map<ResourceLocation, NPCClass> CLASSES = new LinkedHashMap<>();

    private NPCClasses() {
    }

    public static void register(NPCClass npcClass) {
        CLASSES.put(npcClass.getId(), npcClass);
    }

    public static List<NPCClass> getClasses() {
        return new ArrayList<>(CLASSES.values());
    }
}
