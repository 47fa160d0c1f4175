/*
 * Picks the trainer's shown name: the NPC's own display name when there is no profile, when the
 * profile uses the NPC name, or when the trimmed profile name is blank; otherwise the trimmed
 * profile name.
 */
package net.pelrevel.cobblenpc;

import net.minecraft.world.entity.LivingEntity;

public final class CobbleTrainerDisplayNameResolver {
    private CobbleTrainerDisplayNameResolver() {
    }

    public static String resolve(CobbleTrainerData trainer, LivingEntity npc) {
        if (trainer == null) {
            return CobbleNpcDisplayNames.resolve(npc);
        }
        if (trainer.usesNpcName()) {
            return CobbleNpcDisplayNames.resolve(npc);
        }
        String profileName = trainer.name() == null ? "" : trainer.name().trim();
        return profileName.isBlank() ? CobbleNpcDisplayNames.resolve(npc) : profileName;
    }
}
