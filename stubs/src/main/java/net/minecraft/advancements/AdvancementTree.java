// Stand-in for Minecraft's AdvancementTree: all advancement nodes.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class AdvancementTree {
    private final Map<ResourceLocation, AdvancementNode> nodes = new LinkedHashMap<>();

    public void add(AdvancementHolder holder) {
        // An unadded parent leaves a root here, while Minecraft's tree holds the child back.
        AdvancementNode parent = holder.value().parent().map(nodes::get).orElse(null);
        nodes.put(holder.id(), new AdvancementNode(holder, parent));
    }

    public AdvancementNode get(ResourceLocation id) {
        return nodes.get(id);
    }

    public Collection<AdvancementNode> nodes() {
        return nodes.values();
    }
}
