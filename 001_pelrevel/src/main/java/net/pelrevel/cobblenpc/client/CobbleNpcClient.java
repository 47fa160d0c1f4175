/*
 * Client-side setup for the mod. initialize registers the config screen, the editors, the
 * renderers, a resource reload listener and many payload receivers. Each receiver runs its work
 * through the client's execute call, and then opens a screen, passes the payload to the current
 * screen when that screen is the matching type, or updates client state. This class holds two
 * pieces of that state: the set of battle-hidden entity ids and the encounter movement-lock flag.
 * Server payloads set both, the input listener and the two query methods read them, and disconnect
 * clears them along with the other client caches. The editor openers look up an entity id in the
 * current level and accept only living NPCs. For some editors a negative id opens the editor with
 * no target.
 */
package net.pelrevel.cobblenpc.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcData;
import net.pelrevel.cobblenpc.CobbleNpcEditorVisibility;
import net.pelrevel.cobblenpc.CobbleNpcNetworking;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.PokemonLearnsetNetworking;
import net.pelrevel.cobblenpc.bike.CobblebikeItems;
import net.pelrevel.cobblenpc.bike.CobblebikeStatsPayload;
import net.pelrevel.cobblenpc.client.bike.CobblebikeItemRenderer;
import net.pelrevel.cobblenpc.client.bike.CobblebikeRenderer;
import net.pelrevel.cobblenpc.clone.CobbleCloneNetworking;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyNetworking;
import net.pelrevel.cobblenpc.platform.network.ClientPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.cobblenpc.pokemart.PokeMartNetworking;
import net.pelrevel.cobblenpc.spawner.CobbleSpawnerNetworking;
import net.pelrevel.cobblenpc.starter.StarterSelectorNetworking;
import net.pelrevel.dce.core.api.client.ApplyTargetDescriptor;
import net.pelrevel.dce.core.api.client.ApplyTargetRegistry;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import net.pelrevel.dce.core.api.client.NpcToolDescriptor;
import net.pelrevel.dce.core.api.client.NpcToolRegistry;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.pelrevel.dce.core.client.DochiRpgMakerConfigScreen;
import net.pelrevel.dce.core.client.NpcSpawnerEncounterClient;
import net.pelrevel.dce.core.spawner.NpcSpawnerEncounter;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Holds only static state and methods, so every registered lambda shares the same hidden set and
 * lock flag.
 */
public final class CobbleNpcClient {

    /**
     * Entity ids of NPCs the server has hidden for a battle. It is a concurrent key set, so it can
     * be read while it is being changed without outside locking. setBattleHiddenFromServer writes
     * to it, isBattleHidden reads it and disconnect empties it.
     */
    private static final Set<Integer> BATTLE_HIDDEN_NPCS = ConcurrentHashMap.newKeySet();
    /**
     * A plain static flag written only inside an execute callback and read by the movement input
     * listener. It stays true until an unlock payload arrives or the client disconnects.
     */
    private static boolean encounterMovementLocked;

    /**
     * Listeners for mod lifecycle events (renderers, reload listeners, keys) go on modBus.
     * Listeners for per-game events (client tick, movement input) go on NeoForge.EVENT_BUS.
     */
    public static void initialize(IEventBus modBus, ModContainer container) {
        // The mod's config button builds a DochiRpgMakerConfigScreen and passes it the screen it
        // was opened from.
        container.registerExtensionPoint(IConfigScreenFactory.class,
            (mod, parent) -> new DochiRpgMakerConfigScreen(parent));

        CobbleNpcActorClientData.register();
        PokeBallStyleClient.register();
        // This editor ignores both the entity id and the npc id and always opens the bike editor
        // screen with false.
        DochiClientEditorRegistry.register("cobble_npc:cobblebike_editor",
            (entityId, npcId) -> Minecraft.getInstance().setScreen(new CobblebikeEditorScreen(false)));
        // The stats receiver applies each payload on the client. The disconnect handler later
        // calls updateClient with null to drop the last values.
        CobblebikeDrmClient.register(); CobblebikeInstallerScreen.register(); ClientPlayNetworking.registerGlobalReceiver(CobblebikeStatsPayload.ID, (payload, context) -> context.client().execute(() -> CobblebikeStatsPayload.updateClient(payload))); CobblebikeRideKey.register(modBus); CobblebikeItemRenderer.register(modBus);
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(CobblebikeItems.BIKE.get(), CobblebikeRenderer::new));
        // The supplier reads the current player each time it is called, so it follows whoever is
        // logged in and gives null when no player exists.
        CobbleNpcEditorVisibility.setClientViewer(() -> Minecraft.getInstance().player);
        // On every client resource reload this rebuilds what depends on resources: phone skins and
        // paint textures are reloaded, cached bike meshes are dropped, and the species and
        // learnset caches are invalidated so they are built again from the new data.
        modBus.addListener((RegisterClientReloadListenersEvent event) -> event.registerReloadListener(new ResourceManagerReloadListener() {
            @Override public void onResourceManagerReload(net.minecraft.server.packs.resources.ResourceManager resourceManager) {
                PhoneUiSkins.reload();
                PokeBallPaintTextures.reload();
                CobblebikeItemRenderer.clearMeshes();
                invalidateSpeciesCatalog();
            }
        }));

        PokeMartGuiClientRegistration.register();
        StarterSelectorGuiClientRegistration.register();
        NurseJoyMappingClient.register();
        WorldRegionSelection.register();
        // Region selection for spawner encounters. The check tests the offsets of both corners
        // from origin. For example, if a minus origin passes validOffset and b minus origin does
        // not, valid is false, the code is "range" and the message comes from the region_error
        // key. When both pass, the code is empty and the ready key is shown. The first Validation
        // argument is always true. The species supplier builds its list from the trainer index
        // each time it is called.
        NpcSpawnerEncounterClient.register((owner, origin, worldA, worldB, onSelected) ->
                WorldRegionSelection.begin(owner, worldA, worldB, (level, a, b, dragging) -> {
                    boolean valid = NpcSpawnerEncounter.validOffset(a.subtract(origin))
                            && NpcSpawnerEncounter.validOffset(b.subtract(origin));
                    String error = Component.translatable(valid
                                    ? "screen.cobble_npc.region_selection.ready"
                                    : "dochi.npc_spawner.encounter.region_error").getString();
                    return new WorldRegionSelection.Validation(true, valid ? "" : "range", error, java.util.List.of());
                }, onSelected),
            () -> CobbleTrainerIndex.get().speciesEntries().stream()
                    .map(species -> new NpcSpawnerEncounterClient.SpeciesChoice(species.value(), species.label()))
                    .toList());
        BattleSchedulerAreaGuideClient.register(); BattleSchedulerTransitionClient.register(); BattleFleeClient.register(); BadgeFeatureClient.register(modBus); BadgeClient.register();
        PhoneClient.register(modBus); TrainerRegistryScreen.registerClient(); PokemonDeliveryScreen.registerClient(); BattleSchedulerEditorScreen.registerClient();
        DochiClientEditorRegistry.register("cobble_npc:encounter_presentations",
                (entityId, npcId) -> Minecraft.getInstance().setScreen(new EncounterPresentationEditorScreen()));
        // The same id is registered as a plain editor, a target and a source. The first two pass
        // an empty source mode, and only the source form passes the caller's mode through.
        DochiClientEditorRegistry.register("cobble_npc:editor", (entityId, npcId) -> openTrainerEditor(entityId, ""));
        DochiClientEditorRegistry.registerTarget("cobble_npc:editor", (entityId, npcId) -> openTrainerEditor(entityId, ""));
        DochiClientEditorRegistry.registerSource("cobble_npc:editor", (entityId, documentId, sourceMode) -> openTrainerEditor(entityId, sourceMode));
        DochiClientEditorRegistry.register("cobble_npc:appearance", (entityId, npcId) -> openAppearanceEditor(entityId));
        // The document id is ignored here. Only the entity id and the source mode reach the
        // presentation editor.
        DochiClientEditorRegistry.register("cobble_npc:battle_presentation_maker", (entityId, documentId) -> openPresentationEditor(entityId, ""));
        DochiClientEditorRegistry.registerSource("cobble_npc:battle_presentation_maker", (entityId, documentId, sourceMode) -> openPresentationEditor(entityId, sourceMode));
        DochiClientEditorRegistry.register("cobble_npc:pokemart", (entityId, documentId) -> openPokeMartEditor(entityId, ""));
        DochiClientEditorRegistry.registerSource("cobble_npc:pokemart", (entityId, documentId, sourceMode) -> openPokeMartEditor(entityId, sourceMode));
        DochiClientEditorRegistry.register("cobble_npc:nurse_joy", (entityId, documentId) -> openNurseJoyEditor(entityId, ""));
        DochiClientEditorRegistry.registerSource("cobble_npc:nurse_joy", (entityId, documentId, sourceMode) -> openNurseJoyEditor(entityId, sourceMode));
        DochiClientEditorRegistry.register("cobble_npc:starter_selector", (entityId, documentId) -> openStarterSelectorEditor(entityId, ""));
        DochiClientEditorRegistry.registerSource("cobble_npc:starter_selector", (entityId, documentId, sourceMode) -> openStarterSelectorEditor(entityId, sourceMode));
        // The screen is shown before requestLibrary is called, because the LibraryPayload receiver
        // only delivers to a CobbleCloneLibraryScreen that is currently open. If the request went
        // out first, a fast reply could be dropped.
        DochiClientEditorRegistry.register("cobble_npc:clone_library", (entityId, documentId) -> {
            CobbleCloneLibraryScreen screen = new CobbleCloneLibraryScreen(entityId);
            Minecraft.getInstance().setScreen(screen);
            screen.requestLibrary();
        });
        // The third string is the same id as the appearance editor registered above.
        NpcToolRegistry.register(new NpcToolDescriptor("cobble_npc:appearance", "npc_tool.cobble_npc.appearance", "cobble_npc:appearance", 500));
        // Five apply targets follow. The trainer target and the pokemon_itself target both use the
        // "cobble_npc:editor" editor. The last numbers rise by 10, from 500 to 540.
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("cobblemon_trainer", "apply.cobble_npc.trainer.button", "apply.cobble_npc.trainer.action", "cobble_npc:trainer", "cobble_npc:editor", "apply", "clear", "cobble_npc:battle_profile", 500));
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("cobblemon_pokemon_itself", "apply.cobble_npc.pokemon_itself.button", "apply.cobble_npc.pokemon_itself.action", "cobble_npc:pokemon_itself", "cobble_npc:editor", "apply", "clear", "cobble_npc:battle_profile", 510));
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("cobblemon_pokemart", "apply.cobble_npc.pokemart.button", "apply.cobble_npc.pokemart.action", "cobble_npc:pokemart", "cobble_npc:pokemart", "apply", "clear", "cobble_npc:pokemart_profile", 520));
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("cobblemon_nurse_joy", "apply.cobble_npc.nursejoy.button", "apply.cobble_npc.nursejoy.action", "cobble_npc:nurse_joy", "cobble_npc:nurse_joy", "apply", "clear", "cobble_npc:nurse_joy_profile", 530));
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("cobblemon_starter_selector", "apply.cobble_npc.starter.button", "apply.cobble_npc.starter.action", "cobble_npc:starter_selector", "cobble_npc:starter_selector", "apply", "clear", "cobble_npc:starter_selector_profile", 540));

        ClientPlayNetworking.registerGlobalReceiver(PokemonLearnsetNetworking.Response.ID,
            (payload, context) -> context.client().execute(() -> PokemonLearnsetClient.receive(payload)));
        ClientPlayNetworking.registerGlobalReceiver(CobbleNpcNetworking.BattleSoundPayload.ID,
                (payload, context) -> context.client().execute(() -> TrainerBattleSoundClient.receive(payload)));
        // Runs after every client tick so the battle sound client can advance whatever playback it
        // is tracking.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                ignored -> TrainerBattleSoundClient.tick());
        // Registered at LOWEST priority so it runs after listeners of higher priority have filled
        // in the input. While the lock is on, it zeroes both movement impulses and clears the
        // direction, jump and sneak flags, so the player cannot walk, jump or sneak. Mouse look is
        // not part of this input and is not affected.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MovementInputUpdateEvent.class,
                event -> {
                    if (!encounterMovementLocked) return;
                    net.minecraft.client.player.Input input = event.getInput();
                    input.forwardImpulse = 0.0F;
                    input.leftImpulse = 0.0F;
                    input.up = false;
                    input.down = false;
                    input.left = false;
                    input.right = false;
                    input.jumping = false;
                    input.shiftKeyDown = false;
                });
        // Opening the prompt replaces whatever screen is currently shown.
        ClientPlayNetworking.registerGlobalReceiver(CobbleNpcNetworking.OpenBattlePromptPayload.ID,
            (payload, context) -> context.client().execute(() -> openBattlePromptFromServer(payload.entityId(), payload.species())));

        // The synced NBT is decoded and written onto the matching NPC. If the entity is not loaded
        // on this client, the update is dropped.
        ClientPlayNetworking.registerGlobalReceiver(CobbleNpcNetworking.SyncNpcDataPayload.ID,
            (payload, context) -> context.client().execute(() -> syncNpcDataFromServer(payload.entityId(), payload.data())));

        ClientPlayNetworking.registerGlobalReceiver(CobbleNpcNetworking.SyncTrainerDataPayload.ID,
            (payload, context) -> context.client().execute(() -> syncTrainerDataFromServer(payload.entityId(), payload.data())));

        ClientPlayNetworking.registerGlobalReceiver(CobbleNpcNetworking.BattleHiddenNpcPayload.ID,
            (payload, context) -> context.client().execute(() -> setBattleHiddenFromServer(payload.entityId(), payload.hidden())));
        // A presentation always replaces the current screen. It carries the run id that later
        // cancel payloads refer to.
        ClientPlayNetworking.registerGlobalReceiver(CobbleNpcNetworking.PlayPresentationPayload.ID,
                (payload, context) -> context.client().execute(() ->
                        context.client().setScreen(new BattlePresentationScreen(payload.runId(), payload.entityId(), payload.documentJson(), payload.opponentName(), payload.playerLeadBallId(), payload.opponentMainHandId()))));
        // A cancel reaches the presentation only while it is still the open screen, and its run id
        // is passed along. If any other screen is showing, the cancel is ignored.
        ClientPlayNetworking.registerGlobalReceiver(CobbleNpcNetworking.CancelPresentationPayload.ID,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().screen;
                    if (screen instanceof BattlePresentationScreen presentation) presentation.cancelFromServer(payload.runId());
                }));
        // Sets the flag straight from the payload. Locking and unlocking both use this one
        // payload.
        ClientPlayNetworking.registerGlobalReceiver(CobbleNpcNetworking.EncounterMovementPayload.ID,
                (payload, context) -> context.client().execute(() -> encounterMovementLocked = payload.locked()));
        // The marker data goes to the detection FX client, keyed by entity id.
        // setBattleHiddenFromServer later clears markers by the same id.
        ClientPlayNetworking.registerGlobalReceiver(CobbleNpcNetworking.DetectionMarkerPayload.ID,
                (payload, context) -> context.client().execute(() -> TrainerDetectionFxClient.setMarker(
                        payload.entityId(), payload.visible(), payload.durationTicks(), payload.markerText(), payload.markerAppearance())));
        ClientPlayNetworking.registerGlobalReceiver(CobbleNpcNetworking.DetectionSoundPayload.ID,
                (payload, context) -> context.client().execute(() ->
                        TrainerDetectionFxClient.playDetectionSound(payload.sound(), payload.volume(), payload.pitch())));
        ClientPlayNetworking.registerGlobalReceiver(CobbleNpcNetworking.TrainerBallDisplayPayload.ID,
                (payload, context) -> context.client().execute(() ->
                        TrainerBallDisplayClient.setDisplayed(payload.entityId(), payload.visible(), payload.pokeballId())));
        // Generated parties go only to an open RandomTrainerPartyScreen, along with the request
        // id. A reply that arrives after the screen has closed is dropped.
        ClientPlayNetworking.registerGlobalReceiver(CobbleNpcNetworking.GeneratedTrainerPartyPayload.ID,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().screen;
                    if (screen instanceof RandomTrainerPartyScreen generator) generator.receiveGenerated(payload.requestId(), payload.success(), payload.error(), payload.party());
                }));
        // The porting list and the port results both go only to a RadicalTrainerPortingScreen that
        // is still open.
        ClientPlayNetworking.registerGlobalReceiver(CobbleNpcNetworking.RadicalTrainerListPayload.ID,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().screen;
                    if (screen instanceof RadicalTrainerPortingScreen porting) porting.receiveList(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(CobbleNpcNetworking.RadicalTrainerPortResultPayload.ID,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().screen;
                    if (screen instanceof RadicalTrainerPortingScreen porting) porting.receiveResult(payload);
                }));
        // Library contents and operation results reach the clone library only while it is open.
        // This is why the clone_library editor opens the screen before it sends its request.
        ClientPlayNetworking.registerGlobalReceiver(CobbleCloneNetworking.LibraryPayload.ID,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().screen;
                    if (screen instanceof CobbleCloneLibraryScreen cloneLibrary) cloneLibrary.receiveLibrary(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(CobbleCloneNetworking.OperationResultPayload.ID,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().screen;
                    if (screen instanceof CobbleCloneLibraryScreen cloneLibrary) cloneLibrary.receiveResult(payload);
                }));
        // If the open spawner screen targets the payload's position, it is updated in place.
        // Otherwise a new screen opens only when the payload reports success, and a failure with
        // no matching screen is ignored. For example, with a screen open for position A, a
        // successful payload for position B replaces it with a new screen for B.
        ClientPlayNetworking.registerGlobalReceiver(CobbleSpawnerNetworking.OpenPayload.ID,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().screen;
                    if (screen instanceof CobbleCloneSpawnerScreen spawner && spawner.isTarget(payload.pos())) {
                        spawner.receive(payload);
                    } else if (payload.success()) {
                        CobbleCloneSpawnerScreen created = new CobbleCloneSpawnerScreen(payload.pos());
                        context.client().setScreen(created);
                        created.receive(payload);
                    }
                }));
        // The open payload always creates a new runtime screen. Later snapshots only refresh a
        // PokeMartRuntimeScreen that is already open.
        ClientPlayNetworking.registerGlobalReceiver(PokeMartNetworking.OpenPayload.ID, (payload, context) ->
                context.client().execute(() -> context.client().setScreen(new PokeMartRuntimeScreen(payload.entityId(), payload.snapshotJson()))));
        ClientPlayNetworking.registerGlobalReceiver(PokeMartNetworking.SnapshotPayload.ID, (payload, context) ->
                context.client().execute(() -> {
                    Screen screen = context.client().screen;
                    if (screen instanceof PokeMartRuntimeScreen runtime) runtime.updateSnapshot(payload.snapshotJson());
                }));
        // Nurse Joy editor state updates only an open NurseJoyEditorScreen. Mapping state and
        // treatment animations go to their client helpers whatever screen is open.
        ClientPlayNetworking.registerGlobalReceiver(NurseJoyNetworking.EditorStatePayload.ID, (payload, context) ->
                context.client().execute(() -> {
                    Screen screen = context.client().screen;
                    if (screen instanceof NurseJoyEditorScreen editor) editor.updateState(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(NurseJoyNetworking.MappingStatePayload.ID, (payload, context) ->
                context.client().execute(() -> NurseJoyMappingClient.receive(payload)));
        ClientPlayNetworking.registerGlobalReceiver(NurseJoyNetworking.TreatmentAnimationPayload.ID, (payload, context) ->
                context.client().execute(() -> NurseJoyTreatmentAnimationClient.receive(payload)));
        // The starter selector opens with its session id and snapshot. Results reach it only while
        // it is still the open screen.
        ClientPlayNetworking.registerGlobalReceiver(StarterSelectorNetworking.OpenPayload.ID, (payload, context) ->
                context.client().execute(() -> context.client().setScreen(new StarterSelectorRuntimeScreen(payload.entityId(), payload.sessionId(), payload.snapshotJson()))));
        ClientPlayNetworking.registerGlobalReceiver(StarterSelectorNetworking.ResultPayload.ID, (payload, context) ->
                context.client().execute(() -> {
                    Screen screen = context.client().screen;
                    if (screen instanceof StarterSelectorRuntimeScreen runtime) runtime.receiveResult(payload);
                }));

        // Entity ids and server-driven state from one connection mean nothing on the next, so
        // every per-connection cache is reset here, including the movement lock, which would
        // otherwise keep the player frozen. PokemonLearnsetClient.clear runs twice here, once
        // directly and once through invalidateSpeciesCatalog.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            CobblebikeStatsPayload.updateClient(null);
            invalidateSpeciesCatalog();
            PokemonLearnsetClient.clear();
            BATTLE_HIDDEN_NPCS.clear();
            TrainerDetectionFxClient.clear();
            encounterMovementLocked = false;
            TrainerBattleSoundClient.clear();
            TrainerBallDisplayClient.clear();
            NurseJoyMappingClient.clear();
            WorldRegionSelection.clear();
            NurseJoyTreatmentAnimationClient.clear();
        });
    }

    /**
     * Drops the trainer index, the species index and the learnset cache together. Resource reloads
     * and disconnects both call it.
     */
    public static void invalidateSpeciesCatalog() {
        CobbleTrainerIndex.invalidate();
        CobbleNpcSpeciesIndex.invalidate();
        PokemonLearnsetClient.clear();
    }

    /**
     * Does nothing when there is no level. A negative id opens the editor with no entity, using
     * the given source mode. Otherwise the entity must be loaded and pass NpcActorRegistry.isNpc,
     * and a missing or non-NPC entity opens nothing. The other openers check
     * CobbleNpcActorData.isNpc instead.
     */
    private static void openTrainerEditor(int entityId, String sourceMode) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (entityId < 0) {
            mc.setScreen(new CobbleTrainerEditorScreen(null, sourceMode));
            return;
        }
        Entity entity = mc.level.getEntity(entityId);
        if (entity instanceof net.minecraft.world.entity.LivingEntity living && NpcActorRegistry.isNpc(living)) {
            mc.setScreen(new CobbleTrainerEditorScreen(living, sourceMode));
        }
    }

    /**
     * Unlike the trainer editor, this one has no targetless mode: a negative id or a missing level
     * opens nothing.
     */
    private static void openAppearanceEditor(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || entityId < 0) return;
        Entity entity = mc.level.getEntity(entityId);
        if (entity instanceof net.minecraft.world.entity.LivingEntity living && CobbleNpcActorData.isNpc(living)) {
            mc.setScreen(new CobbleNpcEditorScreen(living));
        }
    }
    /**
     * No level or entity check is made. The id, even a negative one, goes to the screen as it is.
     */
    private static void openPresentationEditor(int entityId, String sourceMode) {
        Minecraft.getInstance().setScreen(new BattlePresentationEditorScreen(entityId, sourceMode));
    }

    /**
     * When there is a level and the id is not negative, the editor opens only for a loaded NPC,
     * and otherwise the method returns without opening anything. In every other case, including
     * when the level is null, the editor opens with a null entity. For example, an id of -1 gives
     * PokeMartEditorScreen(null, sourceMode).
     */
    private static void openPokeMartEditor(int entityId, String sourceMode) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && entityId >= 0) {
            Entity entity = mc.level.getEntity(entityId);
            if (entity instanceof net.minecraft.world.entity.LivingEntity living && CobbleNpcActorData.isNpc(living)) {
                mc.setScreen(new PokeMartEditorScreen(living, sourceMode));
            }
            return;
        }
        mc.setScreen(new PokeMartEditorScreen(null, sourceMode));
    }

    /**
     * Follows the same rules as the PokeMart opener: an NPC target when the id resolves, a null
     * target when the id is negative or there is no level.
     */
    private static void openNurseJoyEditor(int entityId, String sourceMode) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && entityId >= 0) {
            Entity entity = mc.level.getEntity(entityId);
            if (entity instanceof net.minecraft.world.entity.LivingEntity living && CobbleNpcActorData.isNpc(living)) {
                mc.setScreen(new NurseJoyEditorScreen(living, sourceMode));
            }
            return;
        }
        mc.setScreen(new NurseJoyEditorScreen(null, sourceMode));
    }

    /**
     * Follows the same rules as the PokeMart and Nurse Joy openers.
     */
    private static void openStarterSelectorEditor(int entityId, String sourceMode) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && entityId >= 0) {
            Entity entity = mc.level.getEntity(entityId);
            if (entity instanceof net.minecraft.world.entity.LivingEntity living && CobbleNpcActorData.isNpc(living)) {
                mc.setScreen(new StarterSelectorEditorScreen(living, sourceMode));
            }
            return;
        }
        mc.setScreen(new StarterSelectorEditorScreen(null, sourceMode));
    }

    /**
     * True while the server holds the encounter movement lock. The flag is set only by
     * EncounterMovementPayload and reset on disconnect, the same one the input listener reads.
     */
    public static boolean isEncounterMovementLocked() {
        return encounterMovementLocked;
    }

    /**
     * True only between a hidden=true payload for this id and either a hidden=false payload or a
     * disconnect.
     */
    public static boolean isBattleHidden(int entityId) {
        return BATTLE_HIDDEN_NPCS.contains(entityId);
    }

    private static void openBattlePromptFromServer(int entityId, String species) {
        Minecraft.getInstance().setScreen(new CobbleNpcBattleConfirmScreen(entityId, species));
    }

    /**
     * The synced NBT is decoded into CobbleNpcData and written onto the living NPC. Nothing
     * happens without a level, and nothing happens when the id is missing or does not belong to an
     * NPC.
     */
    private static void syncNpcDataFromServer(int entityId, CompoundTag data) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity entity = mc.level.getEntity(entityId);
        if (entity instanceof net.minecraft.world.entity.LivingEntity living && CobbleNpcActorData.isNpc(living)) {
            CobbleNpcData.fromNbt(data).saveToNpc(living);
        }
    }

    /**
     * The trainer data is decoded before the entity check so it can be used in three places: the
     * open editor, the entity and the prompt-closing test.
     */
    private static void syncTrainerDataFromServer(int entityId, CompoundTag data) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity entity = mc.level.getEntity(entityId);
        CobbleTrainerData trainer = CobbleTrainerData.fromNbt(data);
        // The editor gets the data even when the entity is not loaded in this client's level, and
        // it receives the id so it can match the data to what it is editing.
        if (mc.screen instanceof CobbleTrainerEditorScreen editor) editor.receiveTrainerData(entityId, trainer);
        if (entity instanceof net.minecraft.world.entity.LivingEntity living
            && CobbleNpcActorData.isNpc(living)) {
            trainer.saveToNpc(living);
        }
        // 트레이너가 비활성화되면 해당 엔티티의 전투 확인창을 닫는다.
        if (!trainer.enabled()
            && mc.screen instanceof CobbleNpcBattleConfirmScreen confirm
            && confirm.targetsEntity(entityId)) {
            // Passing null closes the screen and returns the player to the game.
            mc.setScreen(null);
        }
    }

    /**
     * The set only changes here, on the client thread through the payload's execute call.
     */
    private static void setBattleHiddenFromServer(int entityId, boolean hidden) {
        if (hidden) {
            BATTLE_HIDDEN_NPCS.add(entityId);
            // Remove the overhead marker immediately when battle-hidden
            TrainerDetectionFxClient.clearMarker(entityId);
        } else {
            // Removing an id that is not in the set does nothing, so repeated show payloads do no
            // harm.
            BATTLE_HIDDEN_NPCS.remove(entityId);
        }
    }

}
