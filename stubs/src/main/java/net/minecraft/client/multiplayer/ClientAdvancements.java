// Stand-in for Minecraft's ClientAdvancements: the advancement tree the server sent to the client.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.resources.ResourceLocation;

public class ClientAdvancements {
    private final AdvancementTree tree = new AdvancementTree();

    public AdvancementTree getTree() {
        return tree;
    }

    public AdvancementHolder get(ResourceLocation id) {
        AdvancementNode node = tree.get(id);
        return node == null ? null : node.holder();
    }
}
