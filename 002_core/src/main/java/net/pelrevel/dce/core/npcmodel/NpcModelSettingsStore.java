/*
 * Settings live as a JSON string in the entity's persistent tag, under the current key first and
 * the legacy key as a fallback. Parsed results are cached per entity and reused only while the
 * stored string is unchanged. Each value leaving or entering the cache is a copy, so callers never
 * hold the cached instance. save always writes the current key, drops the legacy one, refreshes
 * the cache and then notifies the actor hooks.
 */
package net.pelrevel.dce.core.npcmodel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.WeakHashMap;

import net.pelrevel.dce.core.DochiPersistentData;
import net.pelrevel.dce.core.api.npc.NpcActorHooks;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.nbt.CompoundTag;

/**
 * Stores NPC model settings on living entities, caching the parsed settings per entity.
 */
public final class NpcModelSettingsStore {
    /**
     * Read first, ahead of LEGACY_KEY, and the only key save writes.
     */
    public static final String KEY_SETTINGS_JSON = "drm.npcModel.inlineJson";
    private static final String LEGACY_KEY = "dochiRpgMakerNpcModel";

    /**
     * WeakHashMap is not thread-safe, so every access is synchronized on the map. Weak keys let
     * entries disappear once an entity is otherwise unreachable.
     */
    private static final Map<LivingEntity, CacheEntry> PARSED_SETTINGS = new WeakHashMap<>();

    private NpcModelSettingsStore() {
    }

    public static NpcModelSettings load(LivingEntity npc) {
        return loadExplicit(npc);
    }

    /**
     * Null entities, missing keys and unparsable JSON all return fresh defaults instead of
     * throwing.
     */
    public static NpcModelSettings loadExplicit(LivingEntity npc) {
        if (npc == null) {
            return NpcModelSettings.defaults();
        }

        try {
            CompoundTag data = DochiPersistentData.get(npc);
            String saveKey;
            if (data.contains(KEY_SETTINGS_JSON)) {
                saveKey = KEY_SETTINGS_JSON;
            } else if (data.contains(LEGACY_KEY)) {
                saveKey = LEGACY_KEY;
            } else {
                saveKey = "";
            }
            // With no stored key, any cached entry is stale, so it is removed before returning
            // defaults.
            if (saveKey.isEmpty()) {
                synchronized (PARSED_SETTINGS) {
                    PARSED_SETTINGS.remove(npc);
                }
                return NpcModelSettings.defaults();
            }

            String rawJson = data.getString(saveKey);
            synchronized (PARSED_SETTINGS) {
                CacheEntry cached = PARSED_SETTINGS.get(npc);
                // A hit requires the exact same raw string, so any change to the stored tag value
                // forces a reparse.
                if (cached != null && cached.json().equals(rawJson)) {
                    return cached.settings().copy();
                }
                // Invalid JSON or a non-object root throws here and is caught below; the cache is
                // left unchanged in that case.
                JsonObject json = JsonParser.parseString(rawJson).getAsJsonObject();
                NpcModelSettings settings = NpcModelSettings.fromJson(json);
                // The cache keeps its own copy and the caller gets the parsed instance, so edits
                // by the caller never reach the cache.
                PARSED_SETTINGS.put(npc, new CacheEntry(rawJson, settings.copy()));
                return settings;
            }
        } catch (RuntimeException ignored) {
            return NpcModelSettings.defaults();
        }
    }

    /**
     * Only checks that a key exists; it does not check that the stored JSON parses.
     */
    public static boolean hasExplicit(LivingEntity npc) {
        if (npc == null) {
            return false;
        }
        CompoundTag data = DochiPersistentData.get(npc);
        return data.contains(KEY_SETTINGS_JSON) || data.contains(LEGACY_KEY);
    }

    public static void save(LivingEntity npc, NpcModelSettings settings) {
        if (npc != null && settings != null) {
            CompoundTag data = DochiPersistentData.get(npc);
            // Serializes a copy, and the cache stores yet another copy, so the caller's object
            // stays independent of both.
            NpcModelSettings copy = settings.copy();
            String rawJson = copy.toJson().toString();
            data.putString(KEY_SETTINGS_JSON, rawJson);
            data.remove(LEGACY_KEY);
            synchronized (PARSED_SETTINGS) {
                PARSED_SETTINGS.put(npc, new CacheEntry(rawJson, copy.copy()));
            }
        }
        if (npc != null && settings != null) {
            // Notified with the caller's original settings, after the tag and cache are already
            // updated.
            NpcActorHooks.modelSettingsChanged(npc, settings);
        }
    }

    private record CacheEntry(String json, NpcModelSettings settings) {
    }
}
