/*
 * Maps an entity to an NpcClassification; a null result lets the next provider answer.
 */
package net.pelrevel.dce.core.api;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface NpcClassificationProvider {
    NpcClassification classify(Entity entity);
}
