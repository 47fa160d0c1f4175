/*
 * Picks a readable name for an NPC, used where a trainer must be named.
 */
package net.pelrevel.cobblenpc;

import net.minecraft.world.entity.LivingEntity;

final class CobbleNpcDisplayNames {
    private CobbleNpcDisplayNames() {
    }

    /**
     * Uses the display name first, then the entity name, and falls back to "Trainer" for a null
     * NPC or when both are blank.
     */
    static String resolve(LivingEntity npc) {
        if (npc == null) {
            return "Trainer";
        }
        String displayName = npc.getDisplayName().getString().trim();
        if (!displayName.isBlank()) {
            return displayName;
        }
        String entityName = npc.getName().getString().trim();
        return entityName.isBlank() ? "Trainer" : entityName;
    }
}
