/*
 * Keeps a per-server saved map from trainer UUID strings to JSON rows: name, entity UUID,
 * dimension, coordinates, and an optional SNBT appearance preview with model settings. The map is
 * stored in the overworld's data storage. row and detail find the live entity, refresh its row
 * through observe and return a deep copy with a live flag; only detail captures a preview. put
 * treats insertion order as recency and evicts or strips the oldest entries to stay within the
 * limits. read and save round-trip the map as an "Entries" list of Id/Json string pairs.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.pelrevel.dce.core.api.npc.NpcActor;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.pelrevel.dce.core.npcmodel.NpcModelSettingsStore;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved cache of trainer NPC presentation data (name, location and an optional
 * appearance preview) for admin views.
 */
public final class TrainerAdminPresentation extends SavedData {
    static final int MAX_ENTRIES = 4096;
    /** Upper bound for one entry's preview SNBT, in UTF-8 bytes. */
    static final int MAX_PREVIEW_BYTES = 32_768;
    /** Upper bound for all stored previews together; the oldest previews are dropped first. */
    static final int MAX_TOTAL_PREVIEW_BYTES = 8 * 1024 * 1024;
    private static final String ID = "cobble_npc_admin_presentation";
    /**
     * New state uses the constructor, loaded state goes through read; no data-fixer type is given.
     */
    private static final SavedData.Factory<TrainerAdminPresentation> TYPE = new SavedData.Factory<>(
            TrainerAdminPresentation::new, (tag, provider) -> read(tag), null);
    /**
     * Insertion order runs from the least to the most recently written entry.
     */
    private final LinkedHashMap<String, JsonObject> entries = new LinkedHashMap<>();
    /**
     * Allowlist of entity NBT keys copied into a preview.
     */
    private static final Set<String> APPEARANCE = Set.of(
            "CustomName", "CustomNameVisible", "Age", "Variant", "Color", "VillagerData",
            "ArmorItems", "HandItems", "Name", "Title",
            "SkinUrl", "Texture", "CloakTexture", "GlowTexture", "OverlayGlowing", "UsingSkinUrl", "SkinUsername",
            "Size", "SkinColor", "NoLivingAnimation", "IsStatue", "ModelData");

    static TrainerAdminPresentation get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE, ID);
    }

    public static JsonObject row(MinecraftServer server, UUID entityUuid) {
        return inspect(server, entityUuid, false);
    }

    public static JsonObject detail(MinecraftServer server, UUID entityUuid) {
        // Also refreshes the stored preview from the live entity when it is loaded.
        return inspect(server, entityUuid, true);
    }

    /**
     * If no entity has the key UUID, the stored entityUuid is tried instead. The returned row is a
     * copy, so callers cannot change stored state. Without a preview request the stored preview is
     * hidden but kept.
     */
    private static JsonObject inspect(MinecraftServer server, UUID entityUuid, boolean includePreview) {
        if (server == null || entityUuid == null) return new JsonObject();
        TrainerAdminPresentation state = get(server);
        JsonObject previous = state.entries.get(entityUuid.toString());
        LivingEntity trainer = find(server, entityUuid);
        if (trainer == null && previous != null && previous.has("entityUuid")) {
            // A malformed stored UUID is ignored and the row is reported as not live.
            try { trainer = find(server, UUID.fromString(previous.get("entityUuid").getAsString())); }
            catch (IllegalArgumentException ignored) { }
        }
        if (trainer != null) observe(server, entityUuid, trainer, includePreview);
        JsonObject current = state.entries.get(entityUuid.toString());
        JsonObject row = current == null ? new JsonObject() : current.deepCopy();
        row.addProperty("live", trainer != null);
        if (!includePreview) { row.remove("preview"); row.remove("modelSettings"); }
        return row;
    }

    /**
     * Returns the first non-removed living entity with that UUID in any level, or null.
     */
    public static LivingEntity find(MinecraftServer server, UUID entityUuid) {
        for (ServerLevel world : server.getAllLevels()) {
            Entity entity = world.getEntity(entityUuid);
            if (entity instanceof LivingEntity living && !living.isRemoved()) return living;
        }
        return null;
    }

    /**
     * next starts as a copy of the old row, so a preview from an earlier detail call survives a
     * plain row refresh.
     */
    static void observe(MinecraftServer server, UUID entityUuid, LivingEntity entity, boolean includePreview) {
        if (server == null || entityUuid == null || entity == null) return;
        TrainerAdminPresentation state = get(server);
        JsonObject old = state.entries.get(entityUuid.toString());
        JsonObject next = old == null ? new JsonObject() : old.deepCopy();
        next.addProperty("name", entity.getName().getString());
        next.addProperty("entityUuid", entity.getUUID().toString());
        next.addProperty("dimension", entity.level().dimension().location().toString());
        next.addProperty("x", entity.getX());
        next.addProperty("y", entity.getY());
        next.addProperty("z", entity.getZ());
        if (includePreview) {
            CompoundTag tag = new CompoundTag();
            // The full entity NBT is taken and then reduced to the allowlisted keys.
            entity.saveWithoutId(tag);
            CompoundTag safe = appearance(tag);
            // Merge the actor's own preview NBT, leaving out identity, position,
            // passengers and brain data.
            try {
                java.util.Optional<NpcActor> actor = NpcActorRegistry.extension(entity);
                if (actor.isPresent()) {
                    CompoundTag preview = actor.get().access().previewNbt();
                    if (preview != null) for (String key : preview.getAllKeys())
                        if (!Set.of("id", "UUID", "Pos", "Motion", "Passengers", "Brain", "ForgeData", "ForgeCaps").contains(key))
                            safe.put(key, preview.get(key).copy());
                }
            } catch (RuntimeException | LinkageError ignored) { }
            // The entity type id is written last, overriding any "id" key.
            safe.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
            String preview = safe.toString();
            // An oversize preview removes any older preview and model settings, rather than
            // keeping stale ones.
            if (bytes(preview) <= MAX_PREVIEW_BYTES) {
                next.addProperty("preview", preview);
                next.add("modelSettings", NpcModelSettingsStore.loadExplicit(entity).toJson());
            } else {
                next.remove("preview");
                next.remove("modelSettings");
            }
        }
        // observedAt is copied from the old row, so an unchanged observation compares equal and
        // does not mark the data dirty.
        if (!next.equals(old)) {
            next.addProperty("observedAt", System.currentTimeMillis());
            state.put(entityUuid.toString(), next);
            state.setDirty();
        }
    }

    static CompoundTag appearance(CompoundTag source) {
        CompoundTag appearance = new CompoundTag();
        // Copy only the allowlisted visual keys.
        for (String key : APPEARANCE) {
            if (source.contains(key)) appearance.put(key, source.get(key).copy());
        }
        return appearance;
    }

    /**
     * Removing before putting moves a rewritten id to the newest position. Past 4096 entries the
     * oldest are evicted. Previews are then stripped oldest-first until the total is at most 8
     * MiB, so the newest preview is stripped only if the older ones are not enough.
     */
    private void put(String id, JsonObject value) {
        entries.remove(id);
        entries.put(id, value);
        while (entries.size() > MAX_ENTRIES) entries.remove(entries.keySet().iterator().next());
        long total = entries.values().stream().mapToLong(TrainerAdminPresentation::previewBytes).sum();
        for (JsonObject entry : entries.values()) {
            if (total <= MAX_TOTAL_PREVIEW_BYTES) break;
            total -= previewBytes(entry);
            entry.remove("preview");
            entry.remove("modelSettings");
        }
    }

    /**
     * Counts the preview plus the model settings JSON text, and 0 when there is no preview.
     */
    private static int previewBytes(JsonObject entry) {
        if (!entry.has("preview")) return 0;
        return bytes(entry.get("preview").getAsString())
                + bytes(entry.has("modelSettings") ? entry.get("modelSettings").toString() : "");
    }

    /**
     * Limits are measured in UTF-8 bytes, not characters.
     */
    private static int bytes(String value) {
        return value.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
    }

    /**
     * Reads at most 4096 entries; each one goes through put, so the limits are applied again on
     * load.
     */
    static TrainerAdminPresentation read(CompoundTag tag) {
        TrainerAdminPresentation state = new TrainerAdminPresentation();
        ListTag list = tag.getList("Entries", Tag.TAG_COMPOUND);
        for (int index = 0; index < Math.min(MAX_ENTRIES, list.size()); index++) {
            try {
                CompoundTag item = list.getCompound(index);
                String id = item.getString("Id");
                String json = item.getString("Json");
                // Skips ids not in canonical lowercase UUID form and JSON over 40960 bytes (32768
                // + 8192); malformed entries are dropped by the catch.
                if (!UUID.fromString(id).toString().equals(id) || bytes(json) > MAX_PREVIEW_BYTES + 8192) continue;
                JsonObject value = JsonParser.parseString(json).getAsJsonObject();
                if (previewBytes(value) <= MAX_PREVIEW_BYTES + 8192) state.put(id, value);
            } catch (RuntimeException ignored) { }
        }
        return state;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<String, JsonObject> entry : entries.entrySet()) {
            CompoundTag item = new CompoundTag();
            item.putString("Id", entry.getKey());
            item.putString("Json", entry.getValue().toString());
            list.add(item);
        }
        tag.put("Entries", list);
        return tag;
    }
}
