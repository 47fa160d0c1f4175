/*
 * Fabric entry point that wires the core together when the mod loads. onInitialize first points
 * DochiEditorPaths at the platform game directory, then registers sounds, items, spawner, API,
 * scenes and network channels. It then hooks server lifecycle, connection, player copy, tick,
 * creative tab, command and entity-use events. Most hooks hand off to DceCoreRuntime: server
 * start, disconnect cleanup, /dce and NPC clicks. LOGGER is the shared logger other classes write
 * errors and debug lines to.
 */
package net.pelrevel.dce.core;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.pelrevel.dce.core.admin.DrmAdminNetwork;
import net.pelrevel.dce.core.admin.DrmAdminService;
import net.pelrevel.dce.core.api.DochiRpgMakerApi;
import net.pelrevel.dce.core.asset.DrmAssetNetwork;
import net.pelrevel.dce.core.currency.CurrencyBalanceStorage;
import net.pelrevel.dce.core.currency.CurrencyPickupService;
import net.pelrevel.dce.core.hudmaker.HudDataNetwork;
import net.pelrevel.dce.core.npcmodel.NpcModelNetwork;
import net.pelrevel.dce.core.quest.QuestNetwork;
import net.pelrevel.dce.core.quest.QuestRuntimeEvents;
import net.pelrevel.dce.core.scene.SceneBootstrap;
import net.pelrevel.dce.core.shop.ShopRuntimeViewTracker;
import net.pelrevel.dce.core.spawner.NpcSpawnerNetworking;
import net.pelrevel.dce.core.spawner.NpcSpawnerRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DochiGameEditorFabric implements ModInitializer {
    /**
     * Same value as DochiGameEditorMod.MODID. The dialogue editor item and the creative tab use
     * the separate dochi_cobblemon_editor namespace instead.
     */
    public static final String MOD_ID = "cobble_npc_core";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Set early so path lookups during registration resolve against the platform game
        // directory. SERVER_STARTING later replaces it with the server's own root through
        // DceCoreRuntime.start.
        DochiEditorPaths.setServerGameRoot(DochiPlatform.gameDir());
        DochiGameEditorSounds.register();
        // Touching the class runs its static item registrations here, in this order, rather than
        // at first use.
        DochiGameEditorItems.register();
        NpcSpawnerRegistry.register();
        DochiRpgMakerApi.bootstrap();
        SceneBootstrap.register();
        DochiGameEditorNetwork.register();
        DrmAssetNetwork.register();
        HudDataNetwork.register();
        NpcModelNetwork.register();
        QuestNetwork.register();
        QuestRuntimeEvents.register();
        DrmAdminNetwork.register();
        DrmAdminService.register();
        NpcSpawnerNetworking.registerServer();
        // DochiItemStackCompat is bound before DceCoreRuntime.start runs, and is unbound only
        // after the server has stopped.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            DochiItemStackCompat.bindServer(server);
            DceCoreRuntime.start(server);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server ->
                DochiItemStackCompat.unbindServer(server));
        // Login only triggers currency pickup handling. All per-player cleanup happens on
        // disconnect through DceCoreRuntime.release.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                CurrencyPickupService.handleLogin(handler.method_32311()));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                DceCoreRuntime.release(handler.method_32311()));
        // Balances are copied from the old player object to its replacement whatever the alive
        // flag says, so they carry over in every copy.
        ServerPlayerEvents.COPY_FROM.register((original, replacement, alive) ->
                CurrencyBalanceStorage.copyBalances(original, replacement));
        // Per-tick work: shop views push changes through sendShopRuntimeUpdate, then the admin
        // service and admin network each get the server.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            ShopRuntimeViewTracker.tick(DochiGameEditorNetwork::sendShopRuntimeUpdate);
            DrmAdminService.tick(server);
            DrmAdminNetwork.tick(server);
        });
        // Registers the dochi_cobblemon_editor:main creative tab, with the dialogue editor as its
        // icon and entries for the dialogue editor and the NPC spawner item.
        class_2378.method_10230(class_7923.field_44687,
                class_2960.method_60655("dochi_cobblemon_editor", "main"),
                FabricItemGroup.builder()
                        .method_47321(class_2561.method_43471("itemGroup.dochi_cobblemon_editor.main"))
                        .method_47320(() -> new class_1799(DochiGameEditorItems.DIALOGUE_EDITOR))
                        .method_47317((parameters, output) -> {
                            output.method_45421(DochiGameEditorItems.DIALOGUE_EDITOR);
                            output.method_45421(NpcSpawnerRegistry.NPC_SPAWNER_ITEM);
                        })
                        .method_47324());
        // The same two items are also appended to the class_7706.field_41060 tab.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_41060).register(entries -> {
            entries.method_45421(DochiGameEditorItems.DIALOGUE_EDITOR);
            entries.method_45421(NpcSpawnerRegistry.NPC_SPAWNER_ITEM);
        });
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) ->
                DceCoreRuntime.registerCommands(dispatcher));
        // Every entity use goes to DceCoreRuntime.interact, and its class_1269 result is what the
        // callback returns. level and hit are not passed on.
        UseEntityCallback.EVENT.register((player, level, hand, target, hit) ->
                DceCoreRuntime.interact(player, hand, target)
        );
    }

    /**
     * Used by DceCoreRuntime.interact to decide whether a click opens the editor before any
     * dialogue or shop logic runs.
     */
    public static boolean isDialogueEditor(class_1799 stack) {
        return stack.method_31574(DochiGameEditorItems.DIALOGUE_EDITOR);
    }
}
