/*
 * Registers network payload types for the optional NPC features: battle scheduler, Poké Mart,
 * Nurse Joy, starter selector, clone library and spawner. Client-to-server types are registered
 * with playC2S, and each gets a global receiver whose body is empty, so nothing is done with those
 * payloads here. Server-to-client types are only registered with playS2C.
 */
package net.pelrevel.cobblenpc;

import net.pelrevel.cobblenpc.clone.CobbleCloneNetworking;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyNetworking;
import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.cobblenpc.pokemart.PokeMartNetworking;
import net.pelrevel.cobblenpc.spawner.CobbleSpawnerNetworking;
import net.pelrevel.cobblenpc.starter.StarterSelectorNetworking;

final class OptionalNpcPayloads {
    private OptionalNpcPayloads() {
    }

    /**
     * Registers each payload ID once; the two directions use distinct IDs, such as Request and
     * Response for the scheduler.
     */
    static void register() {
        // Battle scheduler: Request comes from the client and Response goes back. The codec is
        // registered before the receiver for the same ID, the order kept for every
        // client-to-server type below.
        PayloadTypeRegistry.playC2S().register(BattleSchedulerNetworking.Request.ID, BattleSchedulerNetworking.Request.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(BattleSchedulerNetworking.Request.ID, (payload, context) -> {
        });
        PayloadTypeRegistry.playS2C().register(BattleSchedulerNetworking.Response.ID, BattleSchedulerNetworking.Response.CODEC);
        // Poké Mart: ActionPayload comes from the client; OpenPayload and SnapshotPayload are sent
        // to it.
        PayloadTypeRegistry.playC2S().register(PokeMartNetworking.ActionPayload.ID, PokeMartNetworking.ActionPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(PokeMartNetworking.ActionPayload.ID, (payload, context) -> {
        });
        PayloadTypeRegistry.playS2C().register(PokeMartNetworking.OpenPayload.ID, PokeMartNetworking.OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PokeMartNetworking.SnapshotPayload.ID, PokeMartNetworking.SnapshotPayload.CODEC);
        // Nurse Joy: editor actions come from the client; editor state, mapping state and
        // treatment animation go to it.
        PayloadTypeRegistry.playC2S().register(NurseJoyNetworking.EditorActionPayload.ID, NurseJoyNetworking.EditorActionPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(NurseJoyNetworking.EditorActionPayload.ID, (payload, context) -> {
        });
        PayloadTypeRegistry.playS2C().register(NurseJoyNetworking.EditorStatePayload.ID, NurseJoyNetworking.EditorStatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(NurseJoyNetworking.MappingStatePayload.ID, NurseJoyNetworking.MappingStatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(NurseJoyNetworking.TreatmentAnimationPayload.ID, NurseJoyNetworking.TreatmentAnimationPayload.CODEC);
        // Starter selector: one client action type, with open and result payloads sent to the
        // client.
        PayloadTypeRegistry.playC2S().register(StarterSelectorNetworking.ActionPayload.ID, StarterSelectorNetworking.ActionPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(StarterSelectorNetworking.ActionPayload.ID, (payload, context) -> {
        });
        PayloadTypeRegistry.playS2C().register(StarterSelectorNetworking.OpenPayload.ID, StarterSelectorNetworking.OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StarterSelectorNetworking.ResultPayload.ID, StarterSelectorNetworking.ResultPayload.CODEC);
        // Clone library: five client request types (request library, save target, import soul
        // stone, test spawn, delete); LibraryPayload and OperationResultPayload are the types sent
        // back.
        PayloadTypeRegistry.playC2S().register(CobbleCloneNetworking.RequestLibraryPayload.ID,
                CobbleCloneNetworking.RequestLibraryPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CobbleCloneNetworking.RequestLibraryPayload.ID, (payload, context) -> {
        });
        PayloadTypeRegistry.playC2S().register(CobbleCloneNetworking.SaveTargetPayload.ID,
                CobbleCloneNetworking.SaveTargetPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CobbleCloneNetworking.SaveTargetPayload.ID, (payload, context) -> {
        });
        PayloadTypeRegistry.playC2S().register(CobbleCloneNetworking.ImportSoulStonePayload.ID,
                CobbleCloneNetworking.ImportSoulStonePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CobbleCloneNetworking.ImportSoulStonePayload.ID, (payload, context) -> {
        });
        PayloadTypeRegistry.playC2S().register(CobbleCloneNetworking.TestSpawnPayload.ID,
                CobbleCloneNetworking.TestSpawnPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CobbleCloneNetworking.TestSpawnPayload.ID, (payload, context) -> {
        });
        PayloadTypeRegistry.playC2S().register(CobbleCloneNetworking.DeletePayload.ID,
                CobbleCloneNetworking.DeletePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CobbleCloneNetworking.DeletePayload.ID, (payload, context) -> {
        });
        PayloadTypeRegistry.playS2C().register(CobbleCloneNetworking.LibraryPayload.ID,
                CobbleCloneNetworking.LibraryPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(CobbleCloneNetworking.OperationResultPayload.ID,
                CobbleCloneNetworking.OperationResultPayload.CODEC);
        // Spawner: six client types (assign, assign soul stone, set enabled, update settings,
        // clear, request sources), followed by one open payload sent to the client.
        PayloadTypeRegistry.playC2S().register(CobbleSpawnerNetworking.AssignPayload.ID,
                CobbleSpawnerNetworking.AssignPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CobbleSpawnerNetworking.AssignPayload.ID,
                (payload, context) -> {
                });
        PayloadTypeRegistry.playC2S().register(CobbleSpawnerNetworking.AssignSoulStonePayload.ID,
                CobbleSpawnerNetworking.AssignSoulStonePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CobbleSpawnerNetworking.AssignSoulStonePayload.ID,
                (payload, context) -> {
                });
        PayloadTypeRegistry.playC2S().register(CobbleSpawnerNetworking.SetEnabledPayload.ID,
                CobbleSpawnerNetworking.SetEnabledPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CobbleSpawnerNetworking.SetEnabledPayload.ID,
                (payload, context) -> {
                });
        PayloadTypeRegistry.playC2S().register(CobbleSpawnerNetworking.UpdateSettingsPayload.ID,
                CobbleSpawnerNetworking.UpdateSettingsPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CobbleSpawnerNetworking.UpdateSettingsPayload.ID,
                (payload, context) -> {
                });
        PayloadTypeRegistry.playC2S().register(CobbleSpawnerNetworking.ClearPayload.ID,
                CobbleSpawnerNetworking.ClearPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CobbleSpawnerNetworking.ClearPayload.ID,
                (payload, context) -> {
                });
        PayloadTypeRegistry.playC2S().register(CobbleSpawnerNetworking.RequestSourcesPayload.ID,
                CobbleSpawnerNetworking.RequestSourcesPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CobbleSpawnerNetworking.RequestSourcesPayload.ID,
                (payload, context) -> {
                });
        // The only server-to-client spawner type, so it gets no receiver on this side.
        PayloadTypeRegistry.playS2C().register(CobbleSpawnerNetworking.OpenPayload.ID,
                CobbleSpawnerNetworking.OpenPayload.CODEC);
    }
}
