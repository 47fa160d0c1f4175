/*
 * Server-side core of DCE, driven by the events hooked in DochiGameEditorFabric. start prepares
 * the server root, texture directories, currency and quest data. release clears one leaving
 * player's editor locks, dialogue sessions, shop views and spawn target. registerCommands adds
 * /dce and /dce editor [target]. interact decides what a click on a registered NPC does, in a
 * fixed priority: editor tools first, then (for an empty-handed player) addon providers, legacy
 * ownership, an enabled dialogue and finally a shop. Server-only actions run only when the player
 * is a class_3222, while the returned class_1269 is computed on either side.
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
import net.pelrevel.dce.core.quest.QuestRegistry;
import net.pelrevel.dce.core.runtime.DialogueRuntimeManager;
import net.pelrevel.dce.core.runtime.EditorLockManager;
import net.pelrevel.dce.core.shop.NpcShopStorage;
import net.pelrevel.dce.core.shop.ShopRuntimeViewTracker;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * DCE entry point for server startup, the /dce editor command and NPC interactions.
 */
public final class DceCoreRuntime {
    private DceCoreRuntime() {
    }

    /**
     * configureServerRoot runs first, so the editor root already points at this server's
     * directory, with default content installed, before the later steps run.
     */
    public static void start(MinecraftServer server) {
        DochiGameEditorMod.configureServerRoot(server);
        DrmTextureAssetStore.ensureDirectories();
        CurrencyStorage.reload();
        QuestRegistry.reload();
    }

    /**
     * Called from the disconnect handler registered in DochiGameEditorFabric, so per-player
     * runtime records do not outlive the connection.
     */
    public static void release(class_3222 player) {
        EditorLockManager.releaseAll(player);
        DialogueRuntimeManager.releaseAll(player);
        ShopRuntimeViewTracker.releaseAll(player);
        DochiGameEditorNetwork.clearCoreSpawnTarget(player);
    }

    public static void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        // The requires check hides the whole tree unless the source's entity is a class_3222 that
        // DochiGameEditorUtil.canEdit accepts. Bare /dce and /dce editor open the editor with no
        // target, and /dce editor <target> passes the entity that class_2186.method_9313 resolves.
        dispatcher.register(class_2170.method_9247("dce")
                .requires(source -> source.method_9228() instanceof class_3222 player
                        && DochiGameEditorUtil.canEdit(player))
                .executes(context -> openEditor(context.getSource(), null))
                .then(class_2170.method_9247("editor")
                        .executes(context -> openEditor(context.getSource(), null))
                        .then(class_2170.method_9244("target", class_2186.method_9309())
                                .executes(context -> openEditor(context.getSource(),
                                        class_2186.method_9313(context, "target")))))
        );
    }

    private static int openEditor(class_2168 source, class_1297 target) {
        class_3222 player = source.method_44023();
        // The target is optional, but a given target must be a class_1309 registered with
        // NpcActorRegistry. Anything else sends an error message and yields command result 0.
        if (target != null
                && (!(target instanceof class_1309 living) || !NpcActorRegistry.isNpc(living))) {
            source.method_9213(DochiGameEditorText.translatable("message.dochi.core.supported_npc_required"));
            return 0;
        }
        // Casting null gives null, so the no-target case reaches openDceEditor with a null actor.
        // The command result is 1 only when openDceEditor reports success.
        return DochiGameEditorNetwork.openDceEditor(player, (class_1309) target) ? 1 : 0;
    }

    public static class_1269 interact(
            class_1657 player,
            class_1268 hand,
            class_1297 target
    ) {
        // Only the field_5808 hand on a registered NPC class_1309 goes further. field_5811 is what
        // this method returns for every case it leaves unhandled.
        if (hand != class_1268.field_5808
                || !(target instanceof class_1309 actor)
                || !NpcActorRegistry.isNpc(actor)) {
            return class_1269.field_5811;
        }
        class_1799 held = player.method_5998(hand);
        // A legacy DRM editor tool counts only when the legacy runtime does not own this actor and
        // the actor's hooks accept that tool for this player.
        boolean drmEditor = LegacyDrmAccess.isEditorTool(held)
                && !LegacyDrmAccess.ownsRuntime(actor)
                && NpcActorHooks.ownsInteractionTool(actor, player, held);
        // Editor tools take priority over every runtime path. The editor opens only for a
        // class_3222, and the result comes from method_37908().field_9236.
        if (DochiGameEditorFabric.isDialogueEditor(held) || drmEditor) {
            if (player instanceof class_3222 serverPlayer) {
                DochiGameEditorNetwork.openDceEditor(serverPlayer, actor, drmEditor);
            }
            return class_1269.method_29236(player.method_37908().field_9236);
        }
        // Past this point method_5715 must be false and both the hand stack and method_6079 must
        // be empty. Holding anything therefore never starts a dialogue or a shop.
        if (player.method_5715() || !held.method_7960() || !player.method_6079().method_7960()) {
            return class_1269.field_5811;
        }
        boolean hasDialogue = DialogueStorage.hasDialogue(actor);
        boolean hasShop = NpcShopStorage.hasShop(actor);
        if (!hasDialogue && !hasShop) {
            return class_1269.field_5811;
        }
        // Addon providers get first claim. routeAddonInteraction also returns true after a
        // provider fails, so a failing provider still consumes the click with field_21466 instead
        // of falling back to dialogue or shop.
        if (player instanceof class_3222 serverPlayer
                && routeAddonInteraction(serverPlayer, actor)) {
            return class_1269.field_21466;
        }
        // Actors owned by the legacy runtime are left to it.
        if (LegacyDrmAccess.ownsRuntime(actor)) {
            return class_1269.field_5811;
        }
        // A stored but disabled dialogue falls through to the shop check. For example, a disabled
        // dialogue plus a shop opens the shop, and a disabled dialogue with no shop ends in
        // field_5811.
        if (hasDialogue) {
            DialogueDocument dialogue = DialogueStorage.load(actor);
            if (dialogue.enabled) {
                if (player instanceof class_3222 serverPlayer) {
                    DialogueRuntimeManager.start(serverPlayer, actor, dialogue);
                }
                return class_1269.method_29236(player.method_37908().field_9236);
            }
        }
        if (hasShop) {
            if (player instanceof class_3222 serverPlayer) {
                DialogueRuntimeManager.openNpcShop(serverPlayer, actor);
            }
            return class_1269.method_29236(player.method_37908().field_9236);
        }
        return class_1269.field_5811;
    }

    /**
     * interactionStarted fires before any provider is asked. The method returns false only when no
     * provider owns the interaction. An owned route may send its message and, for OPEN_DIALOGUE,
     * start route.dialogue(). Any RuntimeException or LinkageError from hooks or providers is
     * logged with the actor's method_5667 value and counted as handled.
     */
    private static boolean routeAddonInteraction(
            class_3222 player,
            class_1309 actor
    ) {
        try {
            NpcActorHooks.interactionStarted(player, actor);
            NpcRuntimeInteractionProvider.Result route =
                    NpcRuntimeInteractionRegistry.resolve(player, actor);
            if (!route.owned()) {
                return false;
            }
            if (route.message() != null) {
                player.method_7353(route.message(), false);
            }
            if (route.outcome()
                    == NpcRuntimeInteractionProvider.Outcome.OPEN_DIALOGUE) {
                DialogueRuntimeManager.start(player, actor, route.dialogue());
            }
            return true;
        } catch (RuntimeException | LinkageError error) {
            DochiGameEditorFabric.LOGGER.error(
                    "DCE NPC interaction failed for {}",
                    actor.method_5667(), error);
            return true;
        }
    }
}
