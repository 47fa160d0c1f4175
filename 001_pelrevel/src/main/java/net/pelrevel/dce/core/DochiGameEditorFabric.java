/*
 * Wires the mod into NeoForge from register, which takes the mod event bus. It first points
 * DochiEditorPaths at the game directory. It then registers sounds, items, the spawner registry
 * and a creative tab on the mod bus, and boots the API, scenes and each network module. It also
 * adds game-bus listeners for server start, command registration, login, logout, player cloning,
 * item pickup, server ticks and entity interaction. Most listeners hand straight off to a service,
 * and client-only setup is added last and only on the client.
 */
package net.pelrevel.dce.core;

import net.pelrevel.dce.core.admin.DrmAdminNetwork;
import net.pelrevel.dce.core.admin.DrmAdminService;
import net.pelrevel.dce.core.api.DochiRpgMakerApi;
import net.pelrevel.dce.core.asset.DrmAssetNetwork;
import net.pelrevel.dce.core.bank.BankNetwork;
import net.pelrevel.dce.core.client.DochiGameEditorFabricClient;
import net.pelrevel.dce.core.currency.CurrencyBalanceStorage;
import net.pelrevel.dce.core.currency.CurrencyPickupService;
import net.pelrevel.dce.core.currency.CurrencySyncService;
import net.pelrevel.dce.core.fabricnet.DochiNetworkRegistry;
import net.pelrevel.dce.core.faction.FactionNetwork;
import net.pelrevel.dce.core.faction.FactionViewTracker;
import net.pelrevel.dce.core.hudmaker.HudDataNetwork;
import net.pelrevel.dce.core.npcmodel.NpcModelNetwork;
import net.pelrevel.dce.core.quest.QuestNetwork;
import net.pelrevel.dce.core.quest.QuestRuntimeEvents;
import net.pelrevel.dce.core.scene.SceneBootstrap;
import net.pelrevel.dce.core.shop.ShopRuntimeViewTracker;
import net.pelrevel.dce.core.spawner.NpcSpawnerLeaseManager;
import net.pelrevel.dce.core.spawner.NpcSpawnerNetworking;
import net.pelrevel.dce.core.spawner.NpcSpawnerRegistry;
import net.pelrevel.dce.core.stat.StatEquipmentEvents;
import net.pelrevel.dce.core.stat.StatNetwork;
import net.pelrevel.dce.core.teleporter.TeleporterNetwork;
import net.pelrevel.dce.core.teleporter.TeleporterRuntimeManager;
import net.pelrevel.dce.core.visibility.NpcRenderVisibilityServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DochiGameEditorFabric {
    public static final String MOD_ID = "cobble_npc_core";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Tabs go under the dochi_cobblemon_editor namespace rather than MOD_ID, so the tab below is
     * dochi_cobblemon_editor:main.
     */
    private static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "dochi_cobblemon_editor");

    private DochiGameEditorFabric() {
    }

    public static void register(IEventBus modBus) {
        // This runs first so that the no-argument DochiEditorPaths methods, such as editorRoot(),
        // resolve under the game directory rather than the JVM working directory.
        DochiEditorPaths.setServerGameRoot(DochiPlatform.gameDir());
        DochiGameEditorSounds.register(modBus);
        DochiGameEditorItems.register(modBus);
        NpcSpawnerRegistry.register(modBus);

        // The builder runs during registry events, and the icon and display lambdas run later
        // still. So the get() calls inside them are not made at this point.
        CREATIVE_TABS.register(
                "main",
                () -> CreativeModeTab.builder()
                        .title(Component.translatable("itemGroup.dochi_cobblemon_editor.main"))
                        .icon(() -> new ItemStack(DochiGameEditorItems.DIALOGUE_EDITOR.get()))
                        .displayItems((parameters, output) -> {
                            output.accept(DochiGameEditorItems.DIALOGUE_EDITOR.get());
                            output.accept(NpcSpawnerRegistry.NPC_SPAWNER_ITEM.get());
                        })
                        .build());
        // Without attaching the deferred register to the mod bus, the tab would never be
        // registered.
        CREATIVE_TABS.register(modBus);
        DochiRpgMakerApi.bootstrap();
        SceneBootstrap.register(modBus);

        DochiGameEditorNetwork.register();
        DrmAssetNetwork.register();
        HudDataNetwork.register();
        NpcModelNetwork.register();
        QuestNetwork.register();
        QuestRuntimeEvents.register();
        DrmAdminNetwork.register();
        DrmAdminService.register();
        RemnantMsgNetwork.register();
        BankNetwork.register();
        TeleporterNetwork.register();
        FactionNetwork.register();
        StatNetwork.register();
        StatEquipmentEvents.register();
        NpcRenderVisibilityServer.register();
        NpcSpawnerNetworking.registerServer();
        NpcSpawnerLeaseManager.register();
        DochiNetworkRegistry.register(modBus);

        // BuildCreativeModeTabContentsEvent is posted on the mod bus, so this listener goes there.
        // The listeners below use the game bus.
        modBus.addListener(DochiGameEditorFabric::addWand);
        // Starts the core runtime each time a server is about to start, which in single player
        // means every world that is opened.
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent event) -> DceCoreRuntime.start(event.getServer()));
        // RegisterCommandsEvent can fire more than once per server, such as on a data pack reload,
        // so command registration must cope with repeats.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> DceCoreRuntime.registerCommands(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // Only server-side players are handled, and the pattern match also gives the services
            // the ServerPlayer they need.
            if (event.getEntity() instanceof ServerPlayer player) {
                CurrencyPickupService.handleLogin(player);
                StatEquipmentEvents.onLogin(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) DceCoreRuntime.release(player);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone event) -> {
            if (event.getOriginal() instanceof ServerPlayer original && event.getEntity() instanceof ServerPlayer clone) {
                // Balances are copied on every clone, whether after a death or after leaving the
                // End. The death rules run only after a death, and the balance sync only when
                // applyDeathRules returns true.
                CurrencyBalanceStorage.copyBalances(original, clone);
                // After a death the replacement then loses what each LOSE currency takes.
                if (event.isWasDeath() && CurrencyBalanceStorage.applyDeathRules(clone)) {
                    CurrencySyncService.sendBalanceSync(clone);
                }
            }
        });
        // A dropped currency item a player touches goes into the wallet and its entity is
        // discarded, so the host's own pickup is stopped then.
        NeoForge.EVENT_BUS.addListener((ItemEntityPickupEvent.Pre event) -> {
            if (event.getPlayer() instanceof ServerPlayer player
                    && CurrencyPickupService.handlePickup(player, event.getItemEntity())) {
                // The event is left untouched when handlePickup returns false, so the usual pickup
                // runs.
                event.setCanPickup(TriState.FALSE);
            }
        });
        // These run at the start of every server tick in this order. The teleporter manager gets
        // the overworld game time, so its timing follows the overworld clock whichever dimension
        // players are in.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre event) -> {
            ShopRuntimeViewTracker.tick(DochiGameEditorNetwork::sendShopRuntimeUpdate);
            DrmAdminService.tick(event.getServer());
            DrmAdminNetwork.tick(event.getServer());
            StatEquipmentEvents.tick(event.getServer());
            FactionViewTracker.tick(FactionNetwork::sendOverview);
            TeleporterRuntimeManager.tick(event.getServer().overworld().getGameTime());
        });
        // HIGH priority lets the runtime act before normal-priority listeners. Any result other
        // than PASS becomes the interaction result and cancels the event, which stops the default
        // interaction. PASS leaves the event as it was.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (PlayerInteractEvent.EntityInteract event) -> {
            InteractionResult result = DceCoreRuntime.interact(event.getEntity(), event.getHand(), event.getTarget());
            if (result != InteractionResult.PASS) {
                event.setCancellationResult(result);
                event.setCanceled(true);
            }
        });
        // The client bootstrap is reached only through the nested Client class, which this branch
        // touches only on the physical client.
        if (FMLEnvironment.dist == Dist.CLIENT) Client.register(modBus);
    }

    private static void addWand(BuildCreativeModeTabContentsEvent event) {
        // Also lists both items in the vanilla Tools and Utilities tab. Other tabs get nothing.
        if (event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
            event.accept(DochiGameEditorItems.DIALOGUE_EDITOR.get());
            event.accept(NpcSpawnerRegistry.NPC_SPAWNER_ITEM.get());
        }
    }

    /**
     * Checks the item type only, so count and other stack data do not matter.
     */
    public static boolean isDialogueEditor(ItemStack stack) {
        return stack.is(DochiGameEditorItems.DIALOGUE_EDITOR.get());
    }

    private static final class Client {
        static void register(IEventBus modBus) {
            DochiGameEditorFabricClient.bootstrap(modBus);
        }
    }
}
