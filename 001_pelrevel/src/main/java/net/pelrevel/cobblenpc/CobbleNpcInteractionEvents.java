/*
 * Registers one use-entity handler that sends an empty-handed main-hand click on a registered NPC
 * to the first behaviour that applies: an addon runtime provider, Nurse Joy dialogue, the starter
 * selector, a Poké Mart, then a battle prompt for trainers. Returning PASS leaves the click to
 * other handlers, while SUCCESS consumes it on both sides. Screens, dialogues and packets are only
 * started on the server side, so the client merely mirrors the result.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

import net.pelrevel.cobblenpc.nursejoy.NurseJoyDialogueRuntime;
import net.pelrevel.cobblenpc.platform.event.UseEntityCallback;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.cobblenpc.pokemart.PokeMartNetworking;
import net.pelrevel.cobblenpc.starter.StarterSelectorDialogueRuntime;
import net.pelrevel.dce.core.api.NpcRuntimeInteractionProvider;
import net.pelrevel.dce.core.api.NpcRuntimeInteractionRegistry;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.pelrevel.dce.core.dialogue.DialogueStorage;
import net.pelrevel.dce.core.runtime.DialogueRuntimeManager;
import net.pelrevel.dce.core.shop.NpcShopStorage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;

public final class CobbleNpcInteractionEvents {
    private CobbleNpcInteractionEvents() {}

    public static void register() {
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (!(entity instanceof LivingEntity npc) || !NpcActorRegistry.isNpc(npc)) return InteractionResult.PASS;
            // A held item in either hand passes, so item use on NPCs is unaffected; off-hand
            // events also pass, so each click is handled once.
            if (hand != InteractionHand.MAIN_HAND || !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()) {
                return InteractionResult.PASS;
            }
            // Sneaking skips addon providers and lets the built-in behaviours below handle the
            // click.
            if (!world.isClientSide() && player instanceof ServerPlayer serverPlayer
                    && !serverPlayer.isShiftKeyDown()
                    && dispatchDynamicRuntimeInteraction(serverPlayer, npc)) {
                return InteractionResult.SUCCESS;
            }

            // Nurse Joy and the starter selector are checked before stored dialogue or shops, so
            // they take precedence over both.
            if (CobbleApplyBindingStore.resolveNurseJoy(npc).enabled()) {
                if (!world.isClientSide() && player instanceof ServerPlayer nurseJoyPlayer) {
                    NurseJoyDialogueRuntime.open(nurseJoyPlayer, npc);
                }
                // Returned on the client as well, so the click is consumed on both sides.
                return InteractionResult.SUCCESS;
            }
            if (CobbleApplyBindingStore.resolveStarterSelector(npc).enabled()) {
                if (!world.isClientSide() && player instanceof ServerPlayer starterPlayer) {
                    StarterSelectorDialogueRuntime.open(starterPlayer, npc);
                }
                return InteractionResult.SUCCESS;
            }
            // NPCs with stored dialogue or a shop are passed on; a Poké Mart binding only applies
            // to NPCs without either.
            if (DialogueStorage.hasDialogue(npc) || NpcShopStorage.hasShop(npc)) return InteractionResult.PASS;
            if (CobbleApplyBindingStore.resolvePokeMart(npc).enabled()) {
                if (!world.isClientSide() && player instanceof ServerPlayer martPlayer) PokeMartNetworking.open(martPlayer, npc);
                return InteractionResult.SUCCESS;
            }
            // Cobblemon NPCEntity instances pass here, so the battle prompt is only offered for
            // other entity types.
            if (npc instanceof NPCEntity) return InteractionResult.PASS;

            CobbleTrainerData trainer = CobbleApplyBindingStore.resolveTrainer(npc);
            if (!CobbleNpcBattleRole.allowsBattleInteraction(trainer)) return InteractionResult.PASS;
            if (!world.isClientSide() && player instanceof ServerPlayer battlePlayer) {
                // For battleType "pokemon" the prompt shows the species without its namespace;
                // otherwise it shows the resolved trainer display name.
                ServerPlayNetworking.send(battlePlayer, new CobbleNpcNetworking.OpenBattlePromptPayload(
                        npc.getId(),
                        "pokemon".equals(trainer.battleType())
                                ? displaySpecies(trainer.pokemon().species())
                                : CobbleTrainerDisplayNameResolver.resolve(trainer, npc)
                ));
            }
            return InteractionResult.SUCCESS;
        });
    }

    /**
     * Returns true when a provider owns the interaction, which stops the rest of the handler. A
     * throwing provider is logged and replaced by Result.consume(), so its failure does not escape
     * the event.
     */
    private static boolean dispatchDynamicRuntimeInteraction(ServerPlayer player, LivingEntity npc) {
        NpcRuntimeInteractionProvider.Result route;
        try {
            route = NpcRuntimeInteractionRegistry.resolve(player, npc);
        } catch (RuntimeException exception) {
            CobbleNpcMod.LOGGER.error("Addon NPC runtime interaction provider failed for {}", npc.getUUID(), exception);
            route = NpcRuntimeInteractionProvider.Result.consume();
        }
        if (!route.owned()) return false;
        // False shows the message in chat rather than above the hotbar.
        if (route.message() != null) player.displayClientMessage(route.message(), false);
        // Only the OPEN_DIALOGUE outcome starts a dialogue; other owned outcomes just consume the
        // click.
        if (route.outcome() == NpcRuntimeInteractionProvider.Outcome.OPEN_DIALOGUE) {
            DialogueRuntimeManager.start(player, npc, route.dialogue());
        }
        return true;
    }

    // Strips the namespace prefix from a species id such as "namespace:name".
    private static String displaySpecies(String species) {
        // Example: "cobblemon:eevee" gives "eevee"; "eevee:" keeps the whole string because
        // nothing follows the colon; null or blank gives "".
        int namespaceIndex = species == null ? -1 : species.indexOf(':');
        if (namespaceIndex >= 0 && namespaceIndex + 1 < species.length()) {
            return species.substring(namespaceIndex + 1);
        }
        return species == null || species.isBlank() ? "" : species;
    }
}
