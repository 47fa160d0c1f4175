/*
 * Connects the core NPC runtime to the server. start prepares the server root, texture
 * directories, currency and quests, and release drops one player's per-player runtime state.
 * registerCommands adds the /dce editor command, and interact decides what a main-hand click on a
 * registered NPC does. interact tries editor tools first, then addon routes, then the NPC's own
 * dialogue and finally its shop. When none applies it returns PASS so other handlers can act.
 */
package net.pelrevel.dce.core;

import com.mojang.brigadier.CommandDispatcher;

import net.pelrevel.dce.core.api.NpcRuntimeInteractionProvider;
import net.pelrevel.dce.core.api.NpcRuntimeInteractionRegistry;
import net.pelrevel.dce.core.api.npc.NpcActorHooks;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.pelrevel.dce.core.asset.DrmTextureAssetStore;
import net.pelrevel.dce.core.currency.CurrencyStorage;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueStorage;
import net.pelrevel.dce.core.faction.FactionViewTracker;
import net.pelrevel.dce.core.quest.QuestRegistry;
import net.pelrevel.dce.core.runtime.DialogueRuntimeManager;
import net.pelrevel.dce.core.runtime.EditorLockManager;
import net.pelrevel.dce.core.shop.NpcShopStorage;
import net.pelrevel.dce.core.shop.ShopRuntimeViewTracker;
import net.pelrevel.dce.core.stat.StatEquipmentEvents;
import net.pelrevel.dce.core.teleporter.TeleporterRuntimeManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class DceCoreRuntime {
    private DceCoreRuntime() {}

    /**
     * Sets the server root first; the texture directories and the currency and quest reloads come
     * after it.
     */
    public static void start(MinecraftServer server) {
        DochiGameEditorMod.configureServerRoot(server);
        DrmTextureAssetStore.ensureDirectories();
        CurrencyStorage.reload();
        QuestRegistry.reload();
    }

    /**
     * Clears every per-player editor, dialogue, shop, teleporter, faction-view, equipment and
     * spawn-target state, for example when the player leaves.
     */
    public static void release(ServerPlayer player) {
        EditorLockManager.releaseAll(player);
        DialogueRuntimeManager.releaseAll(player);
        ShopRuntimeViewTracker.releaseAll(player);
        TeleporterRuntimeManager.releaseAll(player);
        FactionViewTracker.releaseAll(player);
        StatEquipmentEvents.onLogout(player);
        DochiGameEditorNetwork.clearCoreSpawnTarget(player);
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Requires the source to be a player who passes DochiGameEditorUtil.canEdit. /dce and /dce
        // editor open the editor without a target, and /dce editor <target> opens it for one
        // entity.
        dispatcher.register(Commands.literal("dce")
                .requires(source -> source.getEntity() instanceof ServerPlayer player
                        && DochiGameEditorUtil.canEdit(player))
                .executes(context -> openEditor(context.getSource(), null))
                .then(Commands.literal("editor")
                        .executes(context -> openEditor(context.getSource(), null))
                        .then(Commands.argument("target", EntityArgument.entity())
                                .executes(context -> openEditor(
                                        context.getSource(),
                                        EntityArgument.getEntity(context, "target"))))));
    }

    /**
     * A target that is not a registered NPC is refused with a failure message and result 0. A null
     * target is passed on so the editor opens without an NPC, and the result is 1 when the editor
     * opened.
     */
    private static int openEditor(CommandSourceStack source, Entity target) {
        ServerPlayer player = source.getPlayer();
        if (target != null
                && (!(target instanceof LivingEntity living) || !NpcActorRegistry.isNpc(living))) {
            source.sendFailure(DochiGameEditorText.translatable("message.dochi.core.supported_npc_required"));
            return 0;
        }
        return DochiGameEditorNetwork.openDceEditor(player, (LivingEntity) target) ? 1 : 0;
    }

    /**
     * Only main-hand clicks on registered NPCs are handled; every other click passes.
     */
    public static InteractionResult interact(
            Player player,
            InteractionHand hand,
            Entity target
    ) {
        if (hand != InteractionHand.MAIN_HAND
                || !(target instanceof LivingEntity actor)
                || !NpcActorRegistry.isNpc(actor)) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.getItemInHand(hand);
        // The LegacyDrmAccess editor tool opens the DCE editor only when LegacyDrmAccess does not
        // own the actor and the actor hooks accept that tool from this player.
        boolean drmEditor = LegacyDrmAccess.isEditorTool(held)
                && !LegacyDrmAccess.ownsRuntime(actor)
                && NpcActorHooks.ownsInteractionTool(actor, player, held);
        if (DochiGameEditorFabric.isDialogueEditor(held) || drmEditor) {
            if (player instanceof ServerPlayer serverPlayer) {
                DochiGameEditorNetwork.openDceEditor(serverPlayer, actor, drmEditor);
            }
            // sidedSuccess reports success on both sides, while only the server opens the editor.
            return InteractionResult.sidedSuccess(player.level().isClientSide);
        }
        // Sneaking, or holding anything in either hand, leaves the click to normal item handling.
        if (player.isShiftKeyDown()
                || !held.isEmpty()
                || !player.getOffhandItem().isEmpty()) {
            return InteractionResult.PASS;
        }
        boolean hasDialogue = DialogueStorage.hasDialogue(actor);
        boolean hasShop = NpcShopStorage.hasShop(actor);
        if (!hasDialogue && !hasShop) {
            return InteractionResult.PASS;
        }
        // Addon routes get the first chance, and an owned route consumes the click.
        if (player instanceof ServerPlayer serverPlayer
                && routeAddonInteraction(serverPlayer, actor)) {
            return InteractionResult.CONSUME;
        }
        // When LegacyDrmAccess owns the actor, the click passes without starting DCE dialogue or
        // shop.
        if (LegacyDrmAccess.ownsRuntime(actor)) {
            return InteractionResult.PASS;
        }
        // A disabled dialogue falls through to the shop, so an NPC that has both opens its shop
        // while its dialogue is turned off.
        if (hasDialogue) {
            DialogueDocument dialogue = DialogueStorage.load(actor);
            if (dialogue.enabled) {
                if (player instanceof ServerPlayer serverPlayer) {
                    DialogueRuntimeManager.start(serverPlayer, actor, dialogue);
                }
                return InteractionResult.sidedSuccess(player.level().isClientSide);
            }
        }
        if (hasShop) {
            if (player instanceof ServerPlayer serverPlayer) {
                DialogueRuntimeManager.openNpcShop(serverPlayer, actor);
            }
            return InteractionResult.sidedSuccess(player.level().isClientSide);
        }
        return InteractionResult.PASS;
    }

    /**
     * Notifies hooks that interaction began, then asks the registry for a route; true means the
     * click is handled. A route message goes to chat (overlay false), and OPEN_DIALOGUE starts the
     * route's dialogue, while other owned outcomes only consume the click. Runtime and linkage
     * errors are logged and also return true, so the click does not fall back to the default
     * dialogue.
     */
    private static boolean routeAddonInteraction(ServerPlayer player, LivingEntity actor) {
        try {
            NpcActorHooks.interactionStarted(player, actor);
            NpcRuntimeInteractionProvider.Result route =
                    NpcRuntimeInteractionRegistry.resolve(player, actor);
            if (!route.owned()) {
                return false;
            }
            if (route.message() != null) {
                player.displayClientMessage(route.message(), false);
            }
            if (route.outcome()
                    == NpcRuntimeInteractionProvider.Outcome.OPEN_DIALOGUE) {
                DialogueRuntimeManager.start(player, actor, route.dialogue());
            }
            return true;
        } catch (RuntimeException | LinkageError error) {
            DochiGameEditorFabric.LOGGER.error(
                    "DCE NPC interaction failed for {}",
                    actor.getUUID(),
                    error);
            return true;
        }
    }
}
