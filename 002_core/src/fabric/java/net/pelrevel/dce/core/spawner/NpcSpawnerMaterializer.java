/*
 * Builds an entity for a spawner from a wild encounter entry, a DNPC library source or a
 * template's entity NBT. It then places the entity near the spawner block, attaches a lease and
 * adds it to the level. Both entry points feed materialize, which returns a Result holding the new
 * UUID or a reason key. Any entity that was built but not added to the level goes through
 * method_31472 in the finally block, whether the cause was a failed check or a caught exception.
 */
package net.pelrevel.dce.core.spawner;

import java.io.IOException;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.api.NpcClassification;
import net.pelrevel.dce.core.api.NpcClassificationRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;

public final class NpcSpawnerMaterializer {
    private NpcSpawnerMaterializer() {
    }

    public static Result spawn(
            final class_3218 level,
            final class_2338 blockPosition,
            final NpcSpawnerSourceRef spawnerSource,
            final UUID leaseId,
            final NpcSpawnerSettings settings) {
        return materialize(level, blockPosition, spawnerSource, null, leaseId, settings);
    }

    static Result spawnPokemon(
            final class_3218 level,
            final class_2338 blockPosition,
            final NpcSpawnerEncounter.WildEntry wildEntry,
            final UUID leaseId,
            final NpcSpawnerSettings settings) {
        return materialize(level, blockPosition, null, wildEntry, leaseId, settings);
    }

    /**
     * A non-null wildEntry takes precedence; otherwise spawnerSource chooses between the DNPC
     * library and a resolved template.
     */
    private static Result materialize(
            final class_3218 level,
            final class_2338 blockPosition,
            final NpcSpawnerSourceRef spawnerSource,
            final NpcSpawnerEncounter.WildEntry wildEntry,
            final UUID leaseId,
            final NpcSpawnerSettings settings) {
        class_1297 entity = null;
        try {
            if (wildEntry != null) {
                entity = NpcSpawnerEncounterRuntime.createPokemon(level, wildEntry);
                if (entity == null) {
                    return Result.failure("dochi.npc_spawner.encounter.invalid_species");
                }
            } else if (spawnerSource.origin() == NpcSpawnerSourceRef.Origin.DNPC_LIBRARY) {
                entity = NpcSpawnerDnpcSources.create(level, spawnerSource.sourceId());
            } else {
                final NpcSpawnerTemplate template = spawnerSource.resolve();
                // If any required mod is not loaded, the spawn fails before the NBT becomes an
                // entity.
                if (template.requiredMods().stream().anyMatch(modId -> !FabricLoader.getInstance().isModLoaded(modId))) {
                    return Result.failure("dochi.npc_spawner.error.required_mod");
                }
                entity = class_1299.method_17842(template.entityNbt(), level, loaded -> loaded);
                // The template result must be a class_1309 that passes isCustomNpc, and its
                // classification id must equal the one the source expects.
                if (!(entity instanceof class_1309 livingEntity) || !DochiGameEditorUtil.isCustomNpc(livingEntity)) {
                    return Result.failure("dochi.npc_spawner.error.not_customnpc");
                }
                final NpcClassification classification = NpcClassificationRegistry.classify(entity);
                if (!spawnerSource.expectedClassificationId().equals(classification.id())) {
                    return Result.failure("dochi.npc_spawner.error.classification_unavailable");
                }
                // Only the template path assigns a fresh random UUID, so repeated spawns from the
                // same stored NBT get distinct ids.
                entity.method_5826(UUID.randomUUID());
            }

            entity.method_18799(class_243.field_1353);

            // A null settings object falls back to DEFAULT. The offsets move the search origin
            // away from the spawner block.
            final NpcSpawnerSettings safeSettings = settings == null ? NpcSpawnerSettings.DEFAULT : settings;
            final class_2338 origin = blockPosition.method_10069(
                    safeSettings.offsetX(),
                    safeSettings.offsetY(),
                    safeSettings.offsetZ());
            boolean foundSpace = false;
            // A radius of 0 tries the origin column once; any other radius gets 8 random tries.
            final int attempts = safeSettings.spawnRadius() == 0 ? 1 : 8;
            for (int attempt = 0; attempt < attempts; attempt++) {
                // The random draw below 2r+1, minus r, gives an offset from -r to r; with r = 3,
                // draws 0..6 map to -3..3. Y stays at the origin's height.
                final int dx = safeSettings.spawnRadius() == 0
                        ? 0
                        : level.field_9229.method_43048(safeSettings.spawnRadius() * 2 + 1) - safeSettings.spawnRadius();
                final int dz = safeSettings.spawnRadius() == 0
                        ? 0
                        : level.field_9229.method_43048(safeSettings.spawnRadius() * 2 + 1) - safeSettings.spawnRadius();
                final class_243 spawn = class_243.method_24955(origin.method_10069(dx, 0, dz));
                entity.method_5808(spawn.field_1352, spawn.field_1351, spawn.field_1350, 0F, 0F);
                // A try counts only when all three level checks pass at that position; otherwise
                // the next random offset is tried.
                if (level.method_24794(entity.method_24515())
                        && level.method_8621().method_11966(entity.method_5829())
                        && level.method_17892(entity)) {
                    foundSpace = true;
                    break;
                }
            }
            if (!foundSpace) {
                return Result.failure("dochi.npc_spawner.error.spawn_space");
            }

            if (entity instanceof class_1308 mob) {
                mob.method_5980(null);
                mob.method_6033(mob.method_6063());
            }

            // The lease is attached before the entity joins the level. Its clone id is the source
            // id for NPC sources and the species string for wild entries.
            NpcSpawnerLeaseData.attach(
                    entity,
                    blockPosition,
                    leaseId,
                    wildEntry == null ? spawnerSource.sourceId() : wildEntry.species().toString());
            // A false return leaves entity set, so the finally block disposes of it.
            if (!level.method_8649(entity)) {
                return Result.failure("dochi.npc_spawner.error.spawn_failed");
            }
            NpcSpawnerSpawnParticles.emit(level, entity, safeSettings);
            final UUID spawnedUuid = entity.method_5667();
            // Cleared so the finally block keeps the spawned entity.
            entity = null;
            return new Result(true, "", spawnedUuid);
        } catch (IllegalArgumentException exception) {
            return Result.failure("dochi.npc_spawner.error.invalid_source");
        } catch (IOException exception) {
            return Result.failure("dochi.npc_spawner.error.source_missing");
        } finally {
            if (entity != null) {
                entity.method_31472();
            }
        }
    }

    /**
     * Success carries an empty reason and the UUID; failure carries a reason key and a null UUID.
     */
    public record Result(boolean success, String reason, UUID entityUuid) {
        static Result failure(final String reason) {
            return new Result(false, reason, null);
        }
    }
}
