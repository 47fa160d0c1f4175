/*
 * Turns a spawner's source template into a live clone next to the owner block and reports the
 * outcome as a Result with a success flag, a reason key and the new entity's UUID. The template is
 * resolved and checked for required mods, then built from its entity NBT. The built entity must be
 * a living NPC whose classified kind matches what the source expects. After that it gets a free
 * spot nearby, is tagged with lease data and is added to the world. The local entity variable
 * doubles as the cleanup handle: any exit before it is cleared makes the finally block discard the
 * half-built entity. Expected exceptions become reason keys instead of propagating.
 */
package net.pelrevel.cobblenpc.spawner;

import java.io.IOException;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcClones;
import net.pelrevel.cobblenpc.clone.CobbleCloneClassifier;
import net.pelrevel.cobblenpc.clone.CobbleCloneTemplate;
import net.pelrevel.cobblenpc.clone.CobbleSpawnerSourceRef;
import net.pelrevel.dce.core.DochiPlatform;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class CobbleCloneMaterializer {
    private CobbleCloneMaterializer() {}

    /**
     * Source must be non-null because it is resolved directly. A null settings argument falls back
     * to the defaults further down.
     */
    public static Result spawn(ServerLevel world, BlockPos owner, CobbleSpawnerSourceRef source,
                               UUID leaseId, CobbleSpawnerSettings settings) {
        Entity entity = null;
        try {
            CobbleCloneTemplate template = source.resolve();
            if (template.requiredMods().stream()
                    .anyMatch(mod -> !DochiPlatform.isModLoaded(mod))) {
                return Result.failure("spawner.error.required_mod");
            }
            entity = CobbleNpcClones.create(template.entityNbt(), world);
            if (!(entity instanceof LivingEntity npc) || !CobbleNpcActorData.isNpc(npc)) {
                return Result.failure("spawner.error.not_customnpc");
            }
            CobbleCloneClassifier.Classification classification = CobbleCloneClassifier.classify(npc);
            if (classification.kind() != source.expectedKind()) {
                return Result.failure("spawner.error.kind_mismatch");
            }
            // Each clone gets its own random UUID rather than any UUID carried in the template
            // data, so several clones of one template can coexist.
            entity.setUUID(UUID.randomUUID());
            entity.setDeltaMovement(Vec3.ZERO);
            CobbleSpawnerSettings safeSettings = settings == null ? CobbleSpawnerSettings.DEFAULT : settings;
            BlockPos origin = owner.offset(safeSettings.offsetX(), safeSettings.offsetY(), safeSettings.offsetZ());
            boolean foundSpace = false;
            // A radius of 0 means the exact offset spot, so one try is enough; otherwise up to
            // eight random columns are tried before giving up with spawn_space.
            int attempts = safeSettings.spawnRadius() == 0 ? 1 : 8;
            for (int attempt = 0; attempt < attempts; attempt++) {
                // With a spawn radius of 3, nextInt(7) yields 0..6 and subtracting 3 gives an
                // offset in -3..3 on each horizontal axis; the vertical offset stays 0.
                int dx = safeSettings.spawnRadius() == 0 ? 0
                        : world.getRandom().nextInt(safeSettings.spawnRadius() * 2 + 1) - safeSettings.spawnRadius();
                int dz = safeSettings.spawnRadius() == 0 ? 0
                        : world.getRandom().nextInt(safeSettings.spawnRadius() * 2 + 1) - safeSettings.spawnRadius();
                // Spawn clones on the ground plane of the target block instead of inside it.
                Vec3 spawn = Vec3.atBottomCenterOf(origin.offset(dx, 0, dz));
                entity.moveTo(spawn.x, spawn.y, spawn.z, 0f, 0f);
                // A spot is accepted only if the block is inside build height, the bounding box is
                // inside the world border, and the entity collides with nothing at that position.
                if (world.isInWorldBounds(entity.blockPosition())
                        && world.getWorldBorder().isWithinBounds(entity.getBoundingBox())
                        && world.noCollision(entity)) {
                    foundSpace = true;
                    break;
                }
            }
            if (!foundSpace) return Result.failure("spawner.error.spawn_space");
            // Clears any target and restores full health, so clones start fresh whatever the
            // stored NBT held.
            if (entity instanceof Mob mob) {
                mob.setTarget(null);
                mob.setHealth(mob.getMaxHealth());
            }
            // Lease data is attached before the entity enters the world, so the owning block
            // entity can match it by position and lease id from its first validation.
            CobbleSpawnerLeaseData.attach(npc, owner, leaseId, template.cloneId());
            if (!world.addFreshEntity(entity)) return Result.failure("spawner.error.spawn_failed");
            CobbleSpawnerSpawnParticles.emit(world, entity, safeSettings);
            UUID uuid = entity.getUUID();
            // Clearing the handle keeps the finally block from discarding a clone that was spawned
            // successfully.
            entity = null;
            return new Result(true, "", uuid);
        } catch (IllegalArgumentException exception) {
            // Messages that start with "clone." are passed through as the reason key; any other
            // argument error collapses to invalid_clone.
            return Result.failure(exception.getMessage() != null && exception.getMessage().startsWith("clone.")
                    ? exception.getMessage() : "spawner.error.invalid_clone");
        } catch (IOException exception) {
            return Result.failure("spawner.error.clone_missing");
        } finally {
            if (entity != null) entity.discard();
        }
    }

    /**
     * Outcome of one spawn attempt: on success the reason is empty and entityUuid is set; on
     * failure entityUuid is null and reason holds a translation-style key.
     */
    public record Result(boolean success, String reason, UUID entityUuid) {
        static Result failure(String reason) { return new Result(false, reason, null); }
    }
}
