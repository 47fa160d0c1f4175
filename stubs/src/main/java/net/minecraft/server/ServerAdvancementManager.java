// Stand-in for Minecraft's ServerAdvancementManager: the loaded advancements by id.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();
    private final AdvancementTree tree = new AdvancementTree();

    /**
     * Filled only through add; unlike the real manager, nothing is read from data packs.
     */
    public void add(AdvancementHolder holder) {
        advancements.put(holder.id(), holder);
        tree.add(holder);
    }

    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }

    public AdvancementTree tree() {
        return tree;
    }
}
