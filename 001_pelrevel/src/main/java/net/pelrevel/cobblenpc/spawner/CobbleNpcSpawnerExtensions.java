/*
 * Registers two hooks with the shared spawner API for cobble NPC entities: a classifier that
 * labels an NPC as a pokemon or a trainer, and a retirement check based on battle reservation. The
 * synchronized method and the registered flag make repeated calls register only once per process.
 * The classifier returns null for anything that is not a living cobble NPC or whose classification
 * throws, and leaves those entities to other classifiers.
 */
package net.pelrevel.cobblenpc.spawner;

import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcBattleStarter;
import net.pelrevel.cobblenpc.clone.CobbleCloneClassifier;
import net.pelrevel.cobblenpc.clone.CobbleCloneKind;
import net.pelrevel.dce.core.api.NpcClassification;
import net.pelrevel.dce.core.api.NpcClassificationRegistry;
import net.pelrevel.dce.core.api.SpawnerEntityRetirementRegistry;
import net.minecraft.world.entity.LivingEntity;

public final class CobbleNpcSpawnerExtensions {
    private static boolean registered;

    private CobbleNpcSpawnerExtensions() {}

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        // Classification id and translation key come from the kind; any kind other than POKEMON is
        // reported as trainer. Name, subject, party size and level are taken from the classifier
        // result.
        NpcClassificationRegistry.register("cobble_npc:battle_role", 1000, entity -> {
            if (!(entity instanceof LivingEntity npc) || !CobbleNpcActorData.isNpc(npc)) return null;
            try {
                var value = CobbleCloneClassifier.classify(npc);
                String id = value.kind() == CobbleCloneKind.POKEMON
                        ? "cobble_npc:pokemon" : "cobble_npc:trainer";
                String translation = value.kind() == CobbleCloneKind.POKEMON
                        ? "dochi.npc_spawner.classification.pokemon"
                        : "dochi.npc_spawner.classification.trainer";
                return new NpcClassification(id, translation, value.displayName(), value.subject(),
                        value.partySize(), value.level());
            } catch (IllegalArgumentException | LinkageError ignored) {
                return null;
            }
        });
        // The check returns the battle reservation state of the entity's UUID; the world and
        // reason arguments are not consulted.
        SpawnerEntityRetirementRegistry.register("cobble_npc:battle_reservation", 1000,
                (world, entity, reason) -> CobbleNpcBattleStarter.isNpcReserved(entity.getUUID()));
    }
}
