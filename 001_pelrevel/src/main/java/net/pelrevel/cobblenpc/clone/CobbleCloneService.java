/*
 * Handles server-side requests to list, save, import, delete and test-spawn NPC clone templates,
 * and to take Soul Stone snapshots for spawners. Every public operation either checks
 * CobbleNpcPermissions.canEdit first or delegates to an overload that does. Captured entities and
 * Soul Stone entries both go through sanitizing and binding-policy preparation, then template
 * building. The result is written to clone storage or, for spawner snapshots, to a separate
 * snapshot store. Failures come back as result records carrying a message key rather than as
 * exceptions, and an exception's own message is reused only when it starts with "clone.".
 */
package net.pelrevel.cobblenpc.clone;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import net.pelrevel.cobblenpc.CobbleApplyBindingStore;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcClones;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleNpcPermissions;
import net.pelrevel.cobblenpc.CustomNpcIntegration;
import net.pelrevel.cobblenpc.util.BoundedPage;
import net.minecraft.SharedConstants;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Server-side CustomNPC clone template operations. */
public final class CobbleCloneService {
    /**
     * Page size used by the one-argument listSources overload, and also handed to
     * BoundedPage.collect next to the caller's limit.
     */
    public static final int LIBRARY_PAGE_SIZE = 20;

    private CobbleCloneService() {}

    /**
     * Convenience form with both filters "all", an empty query and offset 0.
     */
    public static LibraryResult listSources(ServerPlayer player) {
        return listSources(player, "all", "all", "", 0, LIBRARY_PAGE_SIZE);
    }

    /**
     * Normalizes the filters and reads the matching stores through sourceIndex, then lets
     * BoundedPage.collect apply the predicate and paging. It returns the page's values, offset and
     * total; a denied player gets edit_denied with an empty list, and any IOException from reading
     * storage becomes clone.error.storage.
     */
    public static LibraryResult listSources(ServerPlayer player, String sourceFilter,
            String kindFilter, String query, int offset, int limit) {
        if (!CobbleNpcPermissions.canEdit(player)) {
            return new LibraryResult(false, "clone.error.edit_denied", List.of(), 0, 0);
        }
        try {
            // token trims and lowercases, so " Clone " selects "clone"; a null or blank filter
            // falls back to "all".
            String safeSource = token(sourceFilter, "all");
            String safeKind = token(kindFilter, "all");
            // A null query becomes empty, and a blank query matches every entry.
            String safeQuery = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
            // An entry is kept when the kind filter is "all" or equals its summary's kind id, and
            // when the query is blank or is a substring of searchable(). For example, query "bob"
            // keeps an entry whose display name is "Bob".
            BoundedPage.Result<CobbleCloneSourceSummary> page = BoundedPage.collect(
                    sourceIndex(player, safeSource), offset, limit, LIBRARY_PAGE_SIZE,
                    source -> ("all".equals(safeKind) || source.summary().kind().id().equals(safeKind))
                            && (safeQuery.isBlank() || searchable(source).contains(safeQuery)));
            return new LibraryResult(true, "", page.values(), page.offset(), page.total());
        } catch (IOException exception) {
            return new LibraryResult(false, "clone.error.storage", List.of(), 0, 0);
        }
    }

    /**
     * Both lists are read eagerly here, so IOExceptions surface inside listSources' try block. Any
     * filter other than "soulstone" loads clones, and any filter other than "clone" loads Soul
     * Stones if CustomNPC is loaded, so an unknown value such as "foo" loads both.
     */
    private static Iterable<CobbleCloneSourceSummary> sourceIndex(ServerPlayer player,
            String sourceFilter)
            throws IOException {
        List<CobbleCloneSummary> clones = "soulstone".equals(sourceFilter)
                ? List.of() : CobbleCloneStorage.list();
        List<CobbleCloneSourceSummary> soulStones = !"clone".equals(sourceFilter)
                && CustomNpcIntegration.isLoaded()
                ? CobbleSoulStoneAdapter.list(player) : List.of();
        // The Iterable builds a fresh stream on each iterator() call, so it can be walked more
        // than once, always clones first and then Soul Stones. Clone files are wrapped as CLONE
        // entries with their cloneId as reference and slot -1.
        return () -> Stream.concat(clones.stream()
                .map(summary -> new CobbleCloneSourceSummary(CobbleCloneSourceSummary.SourceKind.CLONE,
                        summary.cloneId(), -1, summary)), soulStones.stream()).iterator();
    }

    /**
     * Display name, subject and clone id are joined with spaces before lowercasing, so a query can
     * span two fields: "bob x" matches display name "Bob" followed by subject "X".
     */
    private static String searchable(CobbleCloneSourceSummary source) {
        CobbleCloneSummary summary = source.summary();
        return (summary.displayName() + " " + summary.subject()
                + " " + summary.cloneId()).toLowerCase(Locale.ROOT);
    }

    private static String token(String value, String fallback) {
        String safe = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        return safe.isBlank() ? fallback : safe;
    }

    /**
     * Non-overwriting form: if storage reports the file already exists, the result is
     * clone.error.exists.
     */
    public static OperationResult saveTarget(ServerPlayer player, int entityId, String name,
            CobbleCloneBindingPolicy policy) {
        return saveTarget(player, entityId, name, policy, false);
    }

    /**
     * Requires the id to resolve in the player's own level to a living entity that
     * CobbleNpcActorData marks as an NPC, within reach, then delegates to saveNpc. On success the
     * detail is the saved clone id.
     */
    public static OperationResult saveTarget(ServerPlayer player, int entityId, String name,
            CobbleCloneBindingPolicy policy, boolean overwrite) {
        if (!CobbleNpcPermissions.canEdit(player)) {
            return OperationResult.failure("clone.error.edit_denied");
        }
        Entity entity = player.level().getEntity(entityId);
        if (!(entity instanceof LivingEntity npc) || !CobbleNpcActorData.isNpc(npc)) {
            return OperationResult.failure("clone.error.not_customnpc");
        }
        // Squared distance, so the limit is 8 blocks: an NPC 9 blocks away (81) is refused.
        if (player.distanceToSqr(npc) > 64.0D) {
            return OperationResult.failure("clone.error.too_far");
        }
        // FileAlreadyExistsException is an IOException subtype, so its catch must come before the
        // general one. IllegalArgumentException messages such as clone.error.serialize are
        // forwarded through messageKey.
        try {
            CobbleCloneSummary saved = saveNpc(npc, name, policy, overwrite);
            return OperationResult.success("clone.result.saved", saved.cloneId());
        } catch (IllegalArgumentException exception) {
            return OperationResult.failure(messageKey(exception, "clone.error.invalid"));
        } catch (FileAlreadyExistsException exception) {
            return OperationResult.failure("clone.error.exists");
        } catch (IOException exception) {
            return OperationResult.failure("clone.error.storage");
        }
    }

    /**
     * Non-overwriting form of the Soul Stone import.
     */
    public static OperationResult importSoulStone(ServerPlayer player, int inventorySlot,
            String name, CobbleCloneBindingPolicy policy) {
        return importSoulStone(player, inventorySlot, name, policy, false);
    }

    /**
     * Reads the Soul Stone in the given slot, prepares its entity NBT under the chosen policy and
     * saves it to the clone library like a captured NPC. The detail holds the new clone id.
     */
    public static OperationResult importSoulStone(ServerPlayer player, int inventorySlot,
            String name, CobbleCloneBindingPolicy policy, boolean overwrite) {
        if (!CobbleNpcPermissions.canEdit(player)) {
            return OperationResult.failure("clone.error.edit_denied");
        }
        CobbleSoulStoneAdapter.Entry entry;
        try {
            // An empty Optional becomes null and is reported below as invalid_soulstone.
            // LinkageError is caught so that a class mismatch with CustomNPC produces a logged
            // error and a failure result instead of propagating.
            entry = CobbleSoulStoneAdapter.read(player, inventorySlot).orElse(null);
        } catch (IllegalArgumentException | LinkageError exception) {
            if (exception instanceof LinkageError) {
                CobbleNpcMod.LOGGER.error(
                        "CustomNPC compatibility failure while importing Soul Stone", exception);
            }
            return OperationResult.failure(messageKey(exception,
                    "clone.error.invalid_soulstone"));
        }
        if (entry == null) {
            return OperationResult.failure("clone.error.invalid_soulstone");
        }
        try {
            CompoundTag payload = preparePayload(player, entry.entityNbt(), policy);
            CobbleCloneTemplate template = template(name, entry.entityType(),
                    entry.classification(), policy, payload);
            CobbleCloneSummary saved = CobbleCloneStorage.save(template, overwrite);
            return OperationResult.success("clone.result.imported", saved.cloneId());
        } catch (IllegalArgumentException exception) {
            return OperationResult.failure(messageKey(exception, "clone.error.invalid"));
        } catch (FileAlreadyExistsException exception) {
            return OperationResult.failure("clone.error.exists");
        } catch (IOException exception) {
            return OperationResult.failure("clone.error.storage");
        }
    }

    /**
     * Like importSoulStone, but the entry is always stored with the SNAPSHOT policy in the spawner
     * snapshot store, which listSources never reads. It has no overwrite flag, and on success the
     * detail is the template's display name.
     */
    public static SpawnerSourceResult snapshotSoulStone(ServerPlayer player,
            int inventorySlot) {
        if (!CobbleNpcPermissions.canEdit(player)) {
            return SpawnerSourceResult.failure("clone.error.edit_denied");
        }
        CobbleSoulStoneAdapter.Entry entry;
        try {
            entry = CobbleSoulStoneAdapter.read(player, inventorySlot).orElse(null);
        } catch (IllegalArgumentException | LinkageError exception) {
            if (exception instanceof LinkageError) {
                CobbleNpcMod.LOGGER.error(
                        "CustomNPC compatibility failure while registering a Soul Stone "
                                + "to a spawner", exception);
            }
            return SpawnerSourceResult.failure(messageKey(exception,
                    "clone.error.invalid_soulstone"));
        }
        if (entry == null) {
            return SpawnerSourceResult.failure("clone.error.invalid_soulstone");
        }
        try {
            CompoundTag payload = preparePayload(player, entry.entityNbt(),
                    CobbleCloneBindingPolicy.SNAPSHOT);
            // UUID text without dashes is 32 hex characters, so each registration gets its own
            // generated name.
            String name = "spawner_snapshot_"
                    + UUID.randomUUID().toString().replace("-", "");
            CobbleCloneTemplate template = template(name, entry.entityType(),
                    entry.classification(), CobbleCloneBindingPolicy.SNAPSHOT, payload);
            // The returned snapshot id, together with the template's kind, forms the spawner's
            // source reference.
            String snapshotId = CobbleSpawnerSnapshotStorage.save(template);
            return SpawnerSourceResult.success(
                    CobbleSpawnerSourceRef.soulStoneSnapshot(snapshotId, template.kind()),
                    template.displayName());
        } catch (IllegalArgumentException exception) {
            return SpawnerSourceResult.failure(messageKey(exception, "clone.error.invalid"));
        } catch (IOException exception) {
            return SpawnerSourceResult.failure("clone.error.storage");
        }
    }

    /**
     * A false result from storage maps to not_found. Unlike the other operations, both
     * IllegalArgumentException and IOException map to clone.error.invalid here, not
     * clone.error.storage.
     */
    public static OperationResult delete(ServerPlayer player, String cloneId) {
        if (!CobbleNpcPermissions.canEdit(player)) {
            return OperationResult.failure("clone.error.edit_denied");
        }
        try {
            return CobbleCloneStorage.delete(cloneId)
                    ? OperationResult.success("clone.result.deleted", cloneId)
                    : OperationResult.failure("clone.error.not_found");
        } catch (IllegalArgumentException | IOException exception) {
            return OperationResult.failure("clone.error.invalid");
        }
    }

    /**
     * Rebuilds the stored template as a live entity, confirms it is still an NPC of the template's
     * kind and places it in front of the player. The finally block discards any entity not handed
     * to the world, so each early return or exception after creation cleans up.
     */
    public static OperationResult testSpawn(ServerPlayer player, String cloneId) {
        if (!CobbleNpcPermissions.canEdit(player)) {
            return OperationResult.failure("clone.error.edit_denied");
        }
        if (!(player.level() instanceof ServerLevel world)) {
            return OperationResult.failure("clone.error.world");
        }
        // Declared outside the try so the finally block can see it; once the world accepts the
        // entity it is set back to null.
        Entity entity = null;
        try {
            CobbleCloneTemplate template = CobbleCloneStorage.load(cloneId);
            entity = CobbleNpcClones.create(template.entityNbt(), world);
            if (!(entity instanceof LivingEntity npc) || !CobbleNpcActorData.isNpc(npc)) {
                return OperationResult.failure("clone.error.not_customnpc");
            }
            // The rebuilt entity is classified again; if its kind differs from the stored template
            // kind, it is refused with kind_mismatch.
            CobbleCloneClassifier.Classification current
                    = CobbleCloneClassifier.classify(npc);
            if (current.kind() != template.kind()) {
                return OperationResult.failure("clone.error.kind_mismatch");
            }
            // Only the view vector's horizontal parts are used, scaled by 2. Looking level along
            // +X puts the spawn 2 blocks east; pitched 60° down, the horizontal length is 0.5, so
            // the offset shrinks to 1 block. The height is always the player's own Y.
            Vec3 look = player.getViewVector(1.0F);
            Vec3 spawn = player.position().add(look.x * 2.0D, 0.0D, look.z * 2.0D);
            // Gives the copy a fresh random UUID instead of any UUID restored from the template
            // NBT.
            entity.setUUID(UUID.randomUUID());
            // Yaw is copied from the player and pitch is reset to 0.
            entity.moveTo(spawn.x, player.getY(), spawn.z, player.getYRot(), 0.0F);
            // Drops any motion carried over from the saved data.
            entity.setDeltaMovement(Vec3.ZERO);
            // Refuses the spot if the block position is outside world height, the bounding box
            // crosses the world border, or the entity would collide where it stands.
            if (!world.isInWorldBounds(entity.blockPosition())
                    || !world.getWorldBorder().isWithinBounds(entity.getBoundingBox())
                    || !world.noCollision(entity)) {
                return OperationResult.failure("clone.error.spawn_space");
            }
            // For mobs, clears any attack target and restores full health, whatever the saved
            // state held.
            if (entity instanceof Mob mob) {
                mob.setTarget(null);
                mob.setHealth(mob.getMaxHealth());
            }
            // On refusal, entity stays non-null, so the finally block discards it.
            if (!world.addFreshEntity(entity)) {
                return OperationResult.failure("clone.error.spawn_failed");
            }
            // Ownership passed to the world; keep the finally block from discarding it.
            entity = null;
            return OperationResult.success("clone.result.spawned", cloneId);
        } catch (IllegalArgumentException exception) {
            return OperationResult.failure(messageKey(exception, "clone.error.invalid"));
        } catch (IOException exception) {
            // A load IOException is reported as not_found rather than as a storage error.
            return OperationResult.failure("clone.error.not_found");
        } finally {
            if (entity != null) {
                entity.discard();
            }
        }
    }

    /**
     * Classifies the live NPC, serializes it with Entity.save and lets CobbleNpcClones.capture
     * return the tag that is kept. The result is prepared under the policy and saved; a false save
     * becomes clone.error.serialize, and storage exceptions, including FileAlreadyExistsException,
     * propagate to saveTarget.
     */
    private static CobbleCloneSummary saveNpc(LivingEntity npc, String name,
            CobbleCloneBindingPolicy policy, boolean overwrite) throws IOException {
        CobbleCloneClassifier.Classification classification = CobbleCloneClassifier.classify(npc);
        CompoundTag raw = new CompoundTag();
        if (!npc.save(raw)) {
            throw new IllegalArgumentException("clone.error.serialize");
        }
        raw = CobbleNpcClones.capture(npc, raw);
        CompoundTag payload = preparePayload(npc, raw, policy);
        // Registry id string in "namespace:path" form, which requiredMods splits on its first
        // colon.
        String entityType = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType()).toString();
        CobbleCloneTemplate template = template(name, entityType, classification, policy, payload);
        return CobbleCloneStorage.save(template, overwrite);
    }

    /**
     * Stamps template format 1, the name as cleaned by CobbleCloneStorage, the running game
     * version's name and the required mod list, together with the classification fields.
     */
    private static CobbleCloneTemplate template(String name, String entityType,
            CobbleCloneClassifier.Classification classification,
            CobbleCloneBindingPolicy policy, CompoundTag payload) {
        return new CobbleCloneTemplate(1,
                CobbleCloneStorage.cleanName(name), classification.kind(), entityType,
                SharedConstants.getCurrentVersion().getName(), requiredMods(entityType), policy,
                classification.displayName(), classification.subject(),
                classification.partySize(), classification.level(), payload);
    }

    /**
     * All three overloads end in the Level form. The level is only checked for null, and a null
     * player or level raises clone.error.world, which callers forward through messageKey.
     */
    private static CompoundTag preparePayload(ServerPlayer player, CompoundTag raw,
            CobbleCloneBindingPolicy policy) {
        if (player == null) {
            throw new IllegalArgumentException("clone.error.world");
        }
        return preparePayload(player.level(), raw, policy);
    }

    private static CompoundTag preparePayload(LivingEntity source, CompoundTag raw,
            CobbleCloneBindingPolicy policy) {
        return preparePayload(source.level(), raw, policy);
    }

    private static CompoundTag preparePayload(Level world, CompoundTag raw,
            CobbleCloneBindingPolicy policy) {
        if (world == null) {
            throw new IllegalArgumentException("clone.error.world");
        }
        return applyBindingPolicy(raw, policy);
    }

    /**
     * Sanitizes first, so binding flags are written onto the cleaned copy, not the raw tag.
     * FOLLOW_SOURCE sets follow-source to true; SNAPSHOT and every other policy set it to false.
     * ExtraData is touched only when both NpcModelData and ExtraData are compounds, but the
     * top-level bindingPolicy call always runs.
     */
    static CompoundTag applyBindingPolicy(CompoundTag raw, CobbleCloneBindingPolicy policy) {
        CompoundTag sanitized = CobbleCloneSanitizer.sanitize(raw);
        if (sanitized.contains("NpcModelData", Tag.TAG_COMPOUND)) {
            CompoundTag modelData = sanitized.getCompound("NpcModelData");
            if (modelData.contains("ExtraData", Tag.TAG_COMPOUND)) {
                CompoundTag extra = modelData.getCompound("ExtraData");
                CobbleApplyBindingStore.setAllFollowSource(extra,
                        policy == CobbleCloneBindingPolicy.FOLLOW_SOURCE);
                modelData.put("ExtraData", extra);
                sanitized.put("NpcModelData", modelData);
            }
        }
        CobbleNpcClones.bindingPolicy(sanitized, policy == CobbleCloneBindingPolicy.FOLLOW_SOURCE);
        return sanitized;
    }

    /**
     * Expects a namespaced id. "minecraft" is dropped and duplicates are removed.
     * "minecraft:zombie" and "cobblemon:x" both give [this mod's id, cobblemon], while "foo:bar"
     * adds foo. The clone spawner refuses a clone while any of these mods is missing.
     */
    private static List<String> requiredMods(String entityType) {
        // Stream order keeps this mod's id first and cobblemon second; distinct drops the owner
        // when it repeats either one.
        String owner = entityType.substring(0, entityType.indexOf(':'));
        return Stream.of(CobbleNpcMod.MOD_ID, "cobblemon", owner)
                .filter(id -> !id.equals("minecraft")).distinct().toList();
    }

    /**
     * "clone.error.serialize" passes through unchanged, while a null message or foreign text such
     * as "bad slot" yields the fallback.
     */
    private static String messageKey(Throwable exception, String fallback) {
        String message = exception.getMessage();
        return message != null && message.startsWith("clone.") ? message : fallback;
    }

    public record LibraryResult(boolean success, String messageKey,
            List<CobbleCloneSourceSummary> sources, int offset, int total) {
        /**
         * Normalizes inputs: a null key becomes "", sources become an immutable copy, a negative
         * offset becomes 0, and total is never below the number of sources returned (total 0 with
         * 3 sources gives 3).
         */
        public LibraryResult {
            messageKey = messageKey == null ? "" : messageKey;
            sources = sources == null ? List.of() : List.copyOf(sources);
            offset = Math.max(0, offset);
            total = Math.max(sources.size(), total);
        }
    }

    public record OperationResult(boolean success, String messageKey, String detail) {
        /**
         * A null key becomes clone.error.invalid and a null detail becomes "", so clients never
         * see nulls.
         */
        public OperationResult {
            messageKey = messageKey == null ? "clone.error.invalid" : messageKey;
            detail = detail == null ? "" : detail;
        }

        public static OperationResult success(String messageKey, String detail) {
            return new OperationResult(true, messageKey, detail);
        }

        public static OperationResult failure(String messageKey) {
            return new OperationResult(false, messageKey, "");
        }
    }

    /**
     * Success always uses the key spawner.result.soulstone_assigned; failure carries no source
     * reference (null), an empty detail and the given key, with null mapped to
     * clone.error.invalid.
     */
    public record SpawnerSourceResult(boolean success, String messageKey, String detail,
            CobbleSpawnerSourceRef source) {
        public SpawnerSourceResult {
            messageKey = messageKey == null ? "clone.error.invalid" : messageKey;
            detail = detail == null ? "" : detail;
        }

        public static SpawnerSourceResult success(CobbleSpawnerSourceRef source,
                String detail) {
            return new SpawnerSourceResult(true, "spawner.result.soulstone_assigned",
                    detail, source);
        }

        public static SpawnerSourceResult failure(String messageKey) {
            return new SpawnerSourceResult(false, messageKey, "", null);
        }
    }
}
