package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorItems;
import net.pelrevel.dce.core.api.client.ApplyTargetDescriptor;
import net.pelrevel.dce.core.api.client.ApplyTargetRegistry;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import net.pelrevel.dce.core.client.npcmodel.ClientAnimationCatalog;
import net.pelrevel.dce.core.client.npcmodel.NpcAnimationClientRuntime;
import net.pelrevel.dce.core.fabricnet.client.DochiNetworkClientAdapter;
import net.pelrevel.dce.core.spawner.NpcSpawnerRegistry;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Core's client start. The common start ({@code DochiGameEditorFabric.register}) calls it on the
 * client only, after every network channel exists. It joins the client half of each feature to
 * the game: the payload receivers of all channels, key bindings, HUD and render listeners, the
 * texture and model caches, an opener for every editor id the common side registers, and the
 * bank and teleporter NPC apply targets.
 * Each feature's own register method guards against a second call, so a repeated bootstrap is
 * harmless.
 */
@Environment(EnvType.CLIENT)
public final class DochiGameEditorFabricClient {
    private DochiGameEditorFabricClient() {
    }

    public static void bootstrap(IEventBus modBus) {
        // Client receivers can only be bound once the channel registry is frozen, which happens
        // when the payloads are handed to NeoForge; the lowest priority runs this after that.
        modBus.addListener(EventPriority.LOWEST, (RegisterPayloadHandlersEvent event) ->
                DochiNetworkClientAdapter.initialize());

        // Editor openers, GUI component renderers, item/condition/GUI pickers and the texture
        // client factory; the same method runs from DochiGameEditorClient's static block.
        DochiGameEditorClient.bootstrapClientRegistries();
        registerEditorOpeners();
        // NPC apply targets bound through the editors' own binding actions; each group is the one
        // the server's binding state reports.
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("bank", "dochi.npc_apply.target.bank.button",
                "dochi.npc_apply.target.bank.action", "bank", "bank", "apply_npc_binding", "remove_npc_binding",
                "bank", 300));
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("teleporter", "dochi.npc_apply.target.teleporter.button",
                "dochi.npc_apply.target.teleporter.action", "teleporter_set", "teleporter", "apply_npc_binding",
                "remove_npc_binding", "teleporter", 310));
        SceneMakerScreen.register();

        QuestClientEvents.register(modBus);
        DrmAdminClientEvents.register(modBus);
        FactionClientEvents.register(modBus);

        NpcAnimationClientRuntime.register();
        ClientAnimationCatalog.bootstrap();
        NpcRenderVisibilityClient.register();

        CoreTextureAssetClient.bootstrap(modBus);
        DrmTextureAssetCache.bootstrap();
        GuiTileShaderRegistration.register(modBus);

        CurrencyHudOverlay.registerFabricCallbacks();
        PopupClientRuntime.registerFabricCallbacks();
        DrmTooltipClientEvents.register();
        SceneClientRuntime.register();

        modBus.addListener((RegisterClientExtensionsEvent event) ->
                PhysicalCurrencyItemClientExtensions.initialize(extensions ->
                        event.registerItem(extensions, DochiGameEditorItems.PHYSICAL_CURRENCY.get())));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerBlockEntityRenderer(NpcSpawnerRegistry.NPC_SPAWNER_ENTITY.get(),
                        NpcSpawnerInspectionRenderer::new));
        modBus.addListener((RegisterParticleProvidersEvent event) ->
                event.registerSpriteSet(NpcSpawnerRegistry.SPAWN_PULSE.get(), NpcSpawnerPulseParticle::provider));
    }

    /**
     * Openers for the built-in editor ids whose screens take no extra set-up. Ids the selector
     * offers with a source choice (load existing / use default / create new) also get a source
     * opener; a plain open starts a new file.
     */
    private static void registerEditorOpeners() {
        DochiClientEditorRegistry.register("bank", (entityId, document) ->
                EditorGuiScaleGuard.openEditorScreen(new BankScreen(entityId, "create_new")));
        DochiClientEditorRegistry.registerSource("bank", (entityId, document, sourceMode) ->
                EditorGuiScaleGuard.openEditorScreen(new BankScreen(entityId, sourceMode)));
        DochiClientEditorRegistry.register("teleporter", (entityId, document) ->
                EditorGuiScaleGuard.openEditorScreen(new TeleporterEditorScreen(entityId, document, "create_new")));
        DochiClientEditorRegistry.registerSource("teleporter", (entityId, document, sourceMode) ->
                EditorGuiScaleGuard.openEditorScreen(new TeleporterEditorScreen(entityId, document, sourceMode)));
        DochiClientEditorRegistry.register("remnant_msg", (entityId, document) ->
                EditorGuiScaleGuard.openEditorScreen(new RemnantMsgEditorScreen(entityId, document)));
        DochiClientEditorRegistry.register("popup_maker", (entityId, document) ->
                EditorGuiScaleGuard.openEditorScreen(new PopupMakerScreen(entityId, document)));
        DochiClientEditorRegistry.register("hud_maker", (entityId, document) ->
                EditorGuiScaleGuard.openEditorScreen(HudMakerScreen.openCurrencyLayout(entityId, document)));
        DochiClientEditorRegistry.register("currency_hud", (entityId, document) ->
                EditorGuiScaleGuard.openEditorScreen(new CurrencyHudEditScreen(entityId, document)));
        DochiClientEditorRegistry.register("faction", (entityId, document) ->
                EditorGuiScaleGuard.openEditorScreen(new FactionEditorScreen(entityId, document)));
        DochiClientEditorRegistry.register("item_editor", (entityId, document) ->
                EditorGuiScaleGuard.openEditorScreen(new ItemEditorScreen(entityId, document)));
        DochiClientEditorRegistry.register("stat_builder", (entityId, document) ->
                EditorGuiScaleGuard.openEditorScreen(new StatBuilderScreen(entityId, document)));
    }
}
