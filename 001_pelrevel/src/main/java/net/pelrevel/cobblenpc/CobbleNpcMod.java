/*
 * Bootstraps the Cobblemon NPC editor addon on NeoForge; the loader calls the constructor once
 * with the mod event bus, and it does all registration there. The constructor first registers the
 * core editor framework, then an actor adapter for Cobblemon NPCs. After that come feature
 * modules, editor descriptors, server JSON storage domains with save validators, server lifecycle
 * hooks and per-editor actions. It then registers each feature's server networking, dialogue
 * runtimes and services. Client-only setup runs last and only on a physical client. The constants
 * give the shared namespace from which every editor id, JSON kind and resource location is built.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.entity.npc.NPCEntity;

import java.util.Set;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.badge.BadgeModule;
import net.pelrevel.cobblenpc.bike.CobblebikeItems;
import net.pelrevel.cobblenpc.bike.CobblebikeSettingsRepository;
import net.pelrevel.cobblenpc.client.CobbleNpcClient;
import net.pelrevel.cobblenpc.clone.CobbleCloneNetworking;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyDialogueRuntime;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyEditorActions;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyNetworking;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyService;
import net.pelrevel.cobblenpc.phone.PhoneModule;
import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.network.NeoForgeNetwork;
import net.pelrevel.cobblenpc.pokemart.PokeMartEditorActions;
import net.pelrevel.cobblenpc.pokemart.PokeMartGuiDefinition;
import net.pelrevel.cobblenpc.pokemart.PokeMartNetworking;
import net.pelrevel.cobblenpc.pokemart.PokeMartService;
import net.pelrevel.cobblenpc.quest.PokemonCaptureQuestBridge;
import net.pelrevel.cobblenpc.quest.PokemonDeliveryQuest;
import net.pelrevel.cobblenpc.quest.TrainerQuestBridge;
import net.pelrevel.cobblenpc.quest.TrainerRegistryNetworking;
import net.pelrevel.cobblenpc.spawner.CobbleNpcSpawnerExtensions;
import net.pelrevel.cobblenpc.spawner.CobbleSpawnerConditionTypes;
import net.pelrevel.cobblenpc.spawner.CobbleSpawnerNetworking;
import net.pelrevel.cobblenpc.spawner.CobbleSpawnerRegistry;
import net.pelrevel.cobblenpc.starter.StarterSelectorDialogueRuntime;
import net.pelrevel.cobblenpc.starter.StarterSelectorEditorActions;
import net.pelrevel.cobblenpc.starter.StarterSelectorGuiDefinition;
import net.pelrevel.cobblenpc.starter.StarterSelectorNetworking;
import net.pelrevel.cobblenpc.starter.StarterSelectorService;
import net.pelrevel.dce.core.DochiGameEditorFabric;
import net.pelrevel.dce.core.LegacyDrmAccess;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.ApplyBindingStateRegistry;
import net.pelrevel.dce.core.api.DochiEditorRegistry;
import net.pelrevel.dce.core.api.EditorActionRegistry;
import net.pelrevel.dce.core.api.EditorDescriptor;
import net.pelrevel.dce.core.api.ServerJsonDomain;
import net.pelrevel.dce.core.api.ServerJsonDomainRegistry;
import net.pelrevel.dce.core.api.npc.NpcActorAccess;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dochi Cobblemon Editor NeoForge bootstrap.
 */
@Mod("dochi_cobblemon_editor")
public final class CobbleNpcMod {

    public static final String MOD_ID = "dochi_cobblemon_editor";
    public static final String CONTENT_NAMESPACE = "cobble_npc";
    /**
     * Editor ids are namespace:path strings, e.g. EDITOR_ID is "cobble_npc:editor"; directEditorId
     * returns them and EditorActionRegistry keys actions on them.
     */
    public static final String EDITOR_ID = CONTENT_NAMESPACE + ":editor";
    public static final String APPEARANCE_EDITOR_ID = CONTENT_NAMESPACE + ":appearance";
    public static final String PRESENTATION_EDITOR_ID = CONTENT_NAMESPACE + ":battle_presentation_maker";
    public static final String POKEMART_EDITOR_ID = CONTENT_NAMESPACE + ":pokemart";
    public static final String NURSE_JOY_EDITOR_ID = CONTENT_NAMESPACE + ":nurse_joy";
    public static final String STARTER_SELECTOR_EDITOR_ID = CONTENT_NAMESPACE + ":starter_selector";
    public static final String CLONE_LIBRARY_EDITOR_ID = CONTENT_NAMESPACE + ":clone_library";
    /**
     * JSON kinds are the ids of the server JSON domains registered in the constructor; trainer and
     * pokemon_itself files share one save validator.
     */
    public static final String TRAINER_JSON_KIND = CONTENT_NAMESPACE + ":trainer";
    public static final String POKEMON_ITSELF_JSON_KIND = CONTENT_NAMESPACE + ":pokemon_itself";
    /** @deprecated Use {@link #TRAINER_JSON_KIND}. */
    @Deprecated
    public static final String JSON_KIND = TRAINER_JSON_KIND;
    public static final String PRESENTATION_JSON_KIND = CONTENT_NAMESPACE + ":battle_presentation";
    public static final String POKEMART_JSON_KIND = CONTENT_NAMESPACE + ":pokemart";
    public static final String NURSE_JOY_JSON_KIND = CONTENT_NAMESPACE + ":nurse_joy";
    public static final String STARTER_SELECTOR_JSON_KIND = CONTENT_NAMESPACE + ":starter_selector";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Each call here adds to a global registry, so the order below decides what is already
     * registered when later steps run.
     */
    public CobbleNpcMod(IEventBus modBus, ModContainer container) {
        // The core editor framework is hooked to the mod bus before any addon registry below is
        // filled.
        DochiGameEditorFabric.register(modBus);

        // The factory is given each Cobblemon NPCEntity and returns an anonymous adapter bound to
        // that one npc.
        NpcActorRegistry.register(CONTENT_NAMESPACE + ":cobblemon", NPCEntity.class, npc -> new NpcActorAccess() {
            @Override
            public Set<Capability> capabilities() {
                return Set.of(Capability.AI_CONTROL);
            }

            @Override
            public boolean ownsInteractionTool(Player player, ItemStack stack) {
                // Ownership depends only on the held stack; the player argument is not consulted.
                return LegacyDrmAccess.isEditorTool(stack);
            }

            @Override
            public String directEditorId() {
                NPCPartyStore party = npc.getParty();
                // Only native challengeable trainers or NPCs with enabled addon trainer data open the editor directly.
                boolean nativeTrainer = npc.getBattleConfiguration().getCanChallenge()
                        && (npc.getNpc().getParty() != null || party != null && !party.isEmpty());
                // Because && binds tighter than ||, nativeTrainer needs canChallenge plus either a
                // non-null inner party or a non-empty party store. For example, a challengeable
                // NPC with a non-empty party gets EDITOR_ID. A non-challengeable NPC whose
                // CobbleTrainerData is disabled gets "", which means no direct editor.
                return !nativeTrainer && !CobbleTrainerData.fromNpc(npc).enabled() ? ""
                        : EDITOR_ID;
            }
        });
        BadgeModule.register();
        PhoneModule.register(modBus);
        CobblebikeItems.register(modBus);
        CobblebikeSettingsRepository.register();
        // Bike settings are registered at construction, but loading waits until the server has
        // started.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> CobblebikeSettingsRepository.start());
        CobbleSpawnerRegistry.register(modBus);
        CobbleSpawnerConditionTypes.register();
        CobbleNpcSpawnerExtensions.register();

        // The PokeMart and starter selector GUI definitions are registered ahead of their editor
        // descriptors.
        PokeMartGuiDefinition.register();
        StarterSelectorGuiDefinition.register();

        // The descriptors that pass "addon" use the five-argument form; the clone library,
        // encounter presentation and poke ball design descriptors leave it out.
        DochiEditorRegistry.register(new EditorDescriptor(EDITOR_ID        , "editor.cobble_npc.title", 500, false, "addon"));
        DochiEditorRegistry.register(new EditorDescriptor(PRESENTATION_EDITOR_ID    , "editor.cobble_npc.presentation.title", 510, false, "addon"));
        DochiEditorRegistry.register(new EditorDescriptor(POKEMART_EDITOR_ID        , "editor.cobble_npc.pokemart.title", 520, false, "addon"));
        DochiEditorRegistry.register(new EditorDescriptor(NURSE_JOY_EDITOR_ID       , "editor.cobble_npc.nursejoy.title", 530, false, "addon"));
        DochiEditorRegistry.register(new EditorDescriptor(STARTER_SELECTOR_EDITOR_ID, "editor.cobble_npc.starter.title", 540, false, "addon"));
        DochiEditorRegistry.register(new EditorDescriptor(CLONE_LIBRARY_EDITOR_ID, "editor.cobble_npc.clone.title", 550, false));
        DochiEditorRegistry.register(new EditorDescriptor(CONTENT_NAMESPACE + ":battle_scheduler", "screen.cobble_npc.scheduler.title", 512, false, "addon"));
        // Each jsonFiles domain ties a kind to a folder under cobblemon/; the scheduler domain
        // shares its id with the scheduler editor descriptor above.
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(CONTENT_NAMESPACE + ":battle_scheduler", "cobblemon/battle_schedulers", 3, true));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(TRAINER_JSON_KIND, "cobblemon/trainers", 3, true));
        // Saving a trainer file runs a full decode followed by rule validation. The consumer
        // returns nothing, so a failure can only surface as an exception from either call.
        Consumer<String> validateTrainer = json -> {
            var parsed = CobbleTrainerJsonCodec.decode(json);
            CobbleTrainerRuleSchema.validateAfterActions(parsed);
        };
        ServerJsonStorage.registerSaveValidator(TRAINER_JSON_KIND, validateTrainer);
        // pokemon_itself files go through the trainer validator, so they must decode with
        // CobbleTrainerJsonCodec to pass.
        ServerJsonStorage.registerSaveValidator(POKEMON_ITSELF_JSON_KIND, validateTrainer);
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(POKEMON_ITSELF_JSON_KIND, "cobblemon/pokemon_itself", 3, true));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(PRESENTATION_JSON_KIND, "cobblemon/battle_presentations", 3, true));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(POKEMART_JSON_KIND, "cobblemon/pokemarts", 3, true));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(NURSE_JOY_JSON_KIND, "cobblemon/nurse_joy", 3, true));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(STARTER_SELECTOR_JSON_KIND, "cobblemon/starter_selectors", 3, true));
        DochiEditorRegistry.register(new EditorDescriptor(CONTENT_NAMESPACE + ":encounter_presentations", "screen.cobble_npc.encounter_presentation.title", 511, false));
        // A singleton domain maps one id to a single settings.json in its folder; its id matches
        // the encounter presentation editor.
        ServerJsonDomainRegistry.register(ServerJsonDomain.singleton(CONTENT_NAMESPACE + ":encounter_presentations", "cobblemon/encounter_presentations", "settings.json"));
        // Encounter presentations are installed once the server has started, after the singleton
        // domain above is registered.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> EncounterPresentationRepository.install());
        CobbleNpcDefaultsInstaller.register();
        CobbleTrainerProgressStore.register();
        TrainerBattleCooldowns.register();
        CobbleNpcAvailabilityStore.register();
        TrainerRecoveryService.register();
        TrainerRegistryNetworking.registerServer();
        TrainerQuestBridge.register();
        PokemonCaptureQuestBridge.register();
        PokemonDeliveryQuest.register();
        CobbleTrainerDetection.register();
        CobbleNpcActorTrainerRuntime.register();
        // Clearing these caches on stop keeps state from one server run from carrying into a later
        // start in the same game process.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            EncounterPresentationService.clear();
            CobbleApplyBindingStore.clearCaches();
        });
        // The apply-binding state is exposed under MOD_ID as a snapshot supplier, not the
        // CobbleApplyBindingStore itself.
        ApplyBindingStateRegistry.register(MOD_ID, CobbleApplyBindingStore::snapshot);
        // Actions are keyed by editor id plus action name. Apply-style actions receive the payload
        // JSON, while clear gets only the player and entity id. Only the trainer editor also has
        // apply_draft.
        EditorActionRegistry.register(EDITOR_ID, "apply", context -> CobbleTrainerEditorActions.apply(
                context.player(), context.entityId(), context.payloadJson()));
        EditorActionRegistry.register(EDITOR_ID, "clear", context -> CobbleTrainerEditorActions.clear(
                context.player(), context.entityId()));
        EditorActionRegistry.register(EDITOR_ID, "apply_draft", context -> CobbleTrainerEditorActions.applyDraft(
                context.player(), context.entityId(), context.payloadJson()));
        EditorActionRegistry.register(POKEMART_EDITOR_ID, "apply", context -> PokeMartEditorActions.apply(
                context.player(), context.entityId(), context.payloadJson()));
        EditorActionRegistry.register(POKEMART_EDITOR_ID, "clear", context -> PokeMartEditorActions.clear(
                context.player(), context.entityId()));
        EditorActionRegistry.register(NURSE_JOY_EDITOR_ID, "apply", context -> NurseJoyEditorActions.apply(
                context.player(), context.entityId(), context.payloadJson()));
        EditorActionRegistry.register(NURSE_JOY_EDITOR_ID, "clear", context -> NurseJoyEditorActions.clear(
                context.player(), context.entityId()));
        EditorActionRegistry.register(STARTER_SELECTOR_EDITOR_ID, "apply", context -> StarterSelectorEditorActions.apply(
                context.player(), context.entityId(), context.payloadJson()));
        EditorActionRegistry.register(STARTER_SELECTOR_EDITOR_ID, "clear", context -> StarterSelectorEditorActions.clear(
                context.player(), context.entityId()));
        // The feature networking registrations below all come before NeoForgeNetwork.bootstrap
        // hands the network setup to the mod bus.
        CobbleNpcNetworking.registerServer();
        DochiEditorRegistry.register(new EditorDescriptor(CONTENT_NAMESPACE + ":pokeball_designs", "screen.cobble_npc.pokeball.title", 514, false));
        CustomPokeBallItems.bootstrap(modBus);
        PokeBallStyleNetwork.registerServer();
        PokeMartNetworking.registerServer();
        NurseJoyNetworking.registerServer();
        StarterSelectorNetworking.registerServer();
        CobbleCloneNetworking.registerServer();
        CobbleSpawnerNetworking.registerServer();
        BattleSchedulerNetworking.registerServer();
        NeoForgeNetwork.bootstrap(modBus);
        // Dialogue runtimes, battle starters, schedulers and feature services register only after
        // all networking calls.
        NurseJoyDialogueRuntime.register();
        StarterSelectorDialogueRuntime.register();
        CobbleTrainerDialogueRuntime.register();
        CobbleNpcDialogueBattleRuntime.register();
        CobbleNpcBattleStarter.register();
        BattleSchedulerService.register();
        CobbleSpawnerEncounters.register();
        BattleSchedulerCommands.register();
        PokeMartService.register();
        NurseJoyService.register();
        StarterSelectorService.register();
        CobbleNpcInteractionEvents.register();
        TrainerBallPresentationService.register();
        TrainerBattleNpcLockService.register();

        // FMLEnvironment.dist is the physical side, so a dedicated server never runs
        // CobbleNpcClient.initialize.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            CobbleNpcClient.initialize(modBus, container);
        }

        LOGGER.info("Initialized Dochi Cobblemon Editor {} for NeoForge 1.21.1", container.getModInfo().getVersion());
    }

    /**
     * Builds ids in CONTENT_NAMESPACE, not MOD_ID; for example, id("trainer") gives
     * cobble_npc:trainer.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(CONTENT_NAMESPACE, path);
    }
}
