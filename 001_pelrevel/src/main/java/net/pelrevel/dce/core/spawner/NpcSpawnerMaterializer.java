/*
 * Builds one live entity for a spawner, either from a wild encounter entry or from a source
 * reference that is a library entry or a resolved template. Both entry points feed materialize,
 * which creates the entity, finds free space near the owner block, tags it with the lease and adds
 * it to the level. Failures come back as a Result with a reason key, and a created entity that
 * never reached the level is discarded in the finally block.
 */
package net.pelrevel.dce.core.spawner;

import java.io.IOException;
import java.util.UUID;

import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.dce.core.api.NpcClassification;
import net.pelrevel.dce.core.api.NpcClassificationRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Converts a source reference into one live NPC entity. */
public final class NpcSpawnerMaterializer {
    private NpcSpawnerMaterializer() {
    }

    public static Result spawn(
            ServerLevel level,
            BlockPos owner,
            NpcSpawnerSourceRef source,
            UUID leaseId,
            NpcSpawnerSettings settings
    ) {
        return materialize(level, owner, source, null, leaseId, settings);
    }

    static Result spawnPokemon(
            ServerLevel level,
            BlockPos owner,
            NpcSpawnerEncounter.WildEntry entry,
            UUID leaseId,
            NpcSpawnerSettings settings
    ) {
        return materialize(level, owner, null, entry, leaseId, settings);
    }

    private static Result materialize(
            ServerLevel level,
            BlockPos owner,
            NpcSpawnerSourceRef source,
            NpcSpawnerEncounter.WildEntry pokemon,
            UUID leaseId,
            NpcSpawnerSettings settings
    ) {
        // Non-null only while an entity exists but is not yet owned by the level, and the finally
        // block discards whatever is still held here.
        Entity entity = null;
        try {
            if (pokemon != null) {
                entity = NpcSpawnerEncounterRuntime.createPokemon(level, pokemon);
                if (entity == null) return Result.failure("dochi.npc_spawner.encounter.invalid_species");
            } else if (source.origin() == NpcSpawnerSourceRef.Origin.DNPC_LIBRARY) {
                entity = NpcSpawnerDnpcSources.create(level, source.sourceId());
            } else {
                NpcSpawnerTemplate template = source.resolve();
                // Fails if any mod listed by the template is not loaded, while an empty list
                // passes.
                if (template.requiredMods().stream().anyMatch(mod -> !DochiPlatform.isModLoaded(mod))) {
                    return Result.failure("dochi.npc_spawner.error.required_mod");
                }
                entity = EntityType.loadEntityRecursive(template.entityNbt(), level, loaded -> loaded);
                // The loaded entity must be living and pass the custom NPC check, and a null load
                // result also fails here.
                if (!(entity instanceof LivingEntity living) || !DochiGameEditorUtil.isCustomNpc(living)) {
                    return Result.failure("dochi.npc_spawner.error.not_customnpc");
                }
                NpcClassification classification = NpcClassificationRegistry.classify(entity);
                // The classification computed now must equal the id recorded on the source, so a
                // template whose entity now classifies differently is refused.
                if (!source.expectedClassificationId().equals(classification.id())) {
                    return Result.failure("dochi.npc_spawner.error.classification_unavailable");
                }
                // Every live copy needs its own UUID.
                entity.setUUID(UUID.randomUUID());
            }
            entity.setDeltaMovement(Vec3.ZERO);
            NpcSpawnerSettings safe = settings == null ? NpcSpawnerSettings.DEFAULT : settings;
            BlockPos origin = owner.offset(safe.offsetX(), safe.offsetY(), safe.offsetZ());
            boolean foundSpace = false;
            // Radius 0 gives a single try at the offset origin, otherwise up to eight random
            // columns are tried. With radius 2, nextInt(5) yields 0 to 4, so dx and dz lie in -2
            // to 2.
            int attempts = safe.spawnRadius() == 0 ? 1 : 8;
            for (int attempt = 0; attempt < attempts; attempt++) {
                int dx = safe.spawnRadius() == 0 ? 0 : level.random.nextInt(safe.spawnRadius() * 2 + 1) - safe.spawnRadius();
                int dz = safe.spawnRadius() == 0 ? 0 : level.random.nextInt(safe.spawnRadius() * 2 + 1) - safe.spawnRadius();
                // The candidate is the bottom centre of the block, so block x 10 becomes x 10.5,
                // and y stays at the origin's level.
                Vec3 spawn = Vec3.atBottomCenterOf(origin.offset(dx, 0, dz));
                entity.moveTo(spawn.x, spawn.y, spawn.z, 0.0F, 0.0F);
                // A spot is accepted only when the block position is inside the level's height,
                // the bounding box is inside the world border, and the box collides with nothing.
                if (level.isInWorldBounds(entity.blockPosition())
                        && level.getWorldBorder().isWithinBounds(entity.getBoundingBox())
                        && level.noCollision(entity)) {
                    foundSpace = true;
                    break;
                }
            }
            if (!foundSpace) return Result.failure("dochi.npc_spawner.error.spawn_space");
            if (entity instanceof Mob mob) {
                mob.setTarget(null);
                mob.setHealth(mob.getMaxHealth());
            }
            NpcSpawnerLeaseData.attach(
                    entity,
                    owner,
                    leaseId,
                    pokemon == null ? source.sourceId() : pokemon.species().toString()
            );
            if (!level.addFreshEntity(entity)) return Result.failure("dochi.npc_spawner.error.spawn_failed");
            NpcSpawnerSpawnParticles.emit(level, entity, safe);
            UUID entityUuid = entity.getUUID();
            // Clearing the reference stops the finally block from discarding the entity the level
            // now owns.
            entity = null;
            return new Result(true, "", entityUuid);
        } catch (IllegalArgumentException exception) {
            return Result.failure("dochi.npc_spawner.error.invalid_source");
        } catch (IOException exception) {
            return Result.failure("dochi.npc_spawner.error.source_missing");
        } finally {
            if (entity != null) entity.discard();
        }
    }

    /**
     * reason is empty on success, and entityUuid is null on failure.
     */
    public record Result(boolean success, String reason, UUID entityUuid) {
        static Result failure(String reason) {
            return new Result(false, reason, null);
        }
    }
}
