/*
 * Keeps a box hitbox for each custom NPC as normalized JSON, saved in the entity's persistent tag
 * and mirrored into a synced field when the entity implements NpcDisplayHitboxSyncedData, and
 * turns it into bounds and an eye height. writeFrom and restoreFromPersistent normalize the input,
 * store it, drop the cached parse, set the synced copy and then call refreshDimensions, in that
 * order. bounds and eyeHeight read the synced JSON first and fall back to the persistent tag,
 * reusing a weak-keyed parse cache while the JSON text and the entity's native size are unchanged.
 * readInto copies the normalized fields back into an editor display object.
 */
package net.pelrevel.dce.core.hitbox;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.WeakHashMap;

import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.DochiPersistentData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.nbt.CompoundTag;

public final class NpcDisplayHitbox {

    /**
     * Key of the JSON string inside the entity's persistent CompoundTag.
     */
    public static final String STORAGE_TAG = "dochi_rpg_maker_custom_hitbox";
    /**
     * Width and depth share MAX_WIDTH, while eye height is clamped from 0 rather than MIN_SIZE.
     */
    private static final float MIN_SIZE = 0.05F;
    private static final float MAX_WIDTH = 6.0F;
    private static final float MAX_HEIGHT = 8.0F;
    /**
     * Weak keys let an entry go once its entity is no longer reachable; WeakHashMap is not
     * thread-safe, so every access is inside synchronized (PARSED).
     */
    private static final Map<LivingEntity, ParsedHitbox> PARSED = new WeakHashMap<>();

    private NpcDisplayHitbox() {
    }

    /**
     * Normalizes with the entity's current native size, so fields missing from storage show up as
     * native values; each value is deep-copied so later edits to display cannot change the
     * normalized object.
     */
    public static void readInto(LivingEntity npc, JsonObject display) {
        JsonObject stored = stored(npc);
        if (display == null || stored == null) return;
        JsonObject normalized = normalize(npc, stored);
        for (String key : keys()) {
            JsonElement value = normalized.get(key);
            if (value != null) display.add(key, value.deepCopy());
        }
    }

    public static void writeFrom(LivingEntity npc, JsonObject display) {
        // Only custom NPCs are written; the display object is normalized first, so out-of-range
        // values are clamped before they are persisted.
        if (npc == null || display == null || !DochiGameEditorUtil.isCustomNpc(npc)) return;
        String json = normalize(npc, display).toString();
        DochiPersistentData.get(npc).putString(STORAGE_TAG, json);
        // The cache is cleared before the synced value changes, so the next bounds call reparses
        // instead of serving the old box.
        invalidate(npc);
        setSynced(npc, json);
        npc.refreshDimensions();
    }

    /**
     * Re-normalizes whatever string is stored, so the saved form matches the current clamping
     * rules; malformed or non-object JSON becomes "", which removes the tag and clears the synced
     * value.
     */
    public static void restoreFromPersistent(LivingEntity npc) {
        if (npc == null || !DochiGameEditorUtil.isCustomNpc(npc)) return;
        CompoundTag persistent = DochiPersistentData.get(npc);
        String json = persistent.contains(STORAGE_TAG) ? normalizeJson(npc, persistent.getString(STORAGE_TAG)) : "";
        if (json.isBlank()) persistent.remove(STORAGE_TAG);
        else persistent.putString(STORAGE_TAG, json);
        invalidate(npc);
        setSynced(npc, json);
        npc.refreshDimensions();
    }

    /**
     * Box is centred on the entity's X and Z with its bottom at getY(); for width 1, height 2,
     * depth 1.5 at (10, 64, 5) it spans x 9.5..10.5, y 64..66, z 4.25..5.75. The stored offsets
     * are not read here.
     */
    public static AABB bounds(LivingEntity npc) {
        if (npc == null || !DochiGameEditorUtil.isCustomNpc(npc)) return null;
        ParsedHitbox hitbox = parsedHitbox(npc);
        if (hitbox == null) return null;
        float width = hitbox.width();
        float height = hitbox.height();
        float depth = hitbox.depth();

        double centerX = npc.getX();
        double centerY = npc.getY() + height * 0.5D;
        double centerZ = npc.getZ();
        return new AABB(
                centerX - width * 0.5D, centerY - height * 0.5D, centerZ - depth * 0.5D,
                centerX + width * 0.5D, centerY + height * 0.5D, centerZ + depth * 0.5D
        );
    }

    /**
     * Boxed Float so null can mean no custom hitbox, leaving the caller to use its own eye height.
     */
    public static Float eyeHeight(LivingEntity npc) {
        if (npc == null || !DochiGameEditorUtil.isCustomNpc(npc)) return null;
        ParsedHitbox hitbox = parsedHitbox(npc);
        return hitbox == null ? null : hitbox.eyeHeight();
    }

    /**
     * Returns null for blank, unparsable or non-object JSON, which readInto treats as nothing to
     * copy.
     */
    private static JsonObject stored(LivingEntity npc) {
        String json = storedJson(npc);
        if (json.isBlank()) return null;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A non-blank synced value wins over the persistent tag; the result is never null, so callers
     * only test isBlank.
     */
    private static String storedJson(LivingEntity npc) {
        if (npc == null) return "";
        String json = "";
        if (npc instanceof NpcDisplayHitboxSyncedData synced) json = synced.dochiRpgMaker$getDisplayHitboxJson();
        if (json == null || json.isBlank()) {
            CompoundTag persistent = DochiPersistentData.get(npc);
            json = persistent.contains(STORAGE_TAG) ? persistent.getString(STORAGE_TAG) : "";
        }
        return json == null ? "" : json;
    }

    /**
     * A cached parse is reused only when the JSON text and all three native measures match, so a
     * change in the entity's base size forces a reparse even if the JSON is the same.
     */
    private static ParsedHitbox parsedHitbox(LivingEntity npc) {
        String json = storedJson(npc);
        if (json.isBlank()) {
            invalidate(npc);
            return null;
        }
        // Native values are read outside the lock and passed in both for matching and as
        // fallbacks.
        float nativeWidth = nativeWidth(npc);
        float nativeHeight = nativeHeight(npc);
        float nativeEyeHeight = nativeEyeHeight(npc);
        synchronized (PARSED) {
            ParsedHitbox cached = PARSED.get(npc);
            if (cached != null && cached.matches(json, nativeWidth, nativeHeight, nativeEyeHeight)) return cached;
            try {
                JsonElement element = JsonParser.parseString(json);
                if (element == null || !element.isJsonObject()) {
                    PARSED.remove(npc);
                    return null;
                }
                JsonObject object = element.getAsJsonObject();
                float width = number(object, "hitboxWidth", nativeWidth, MIN_SIZE, MAX_WIDTH);
                float height = number(object, "hitboxHeight", nativeHeight, MIN_SIZE, MAX_HEIGHT);
                // Depth falls back to the resolved width, not the native width, so a JSON giving
                // only hitboxWidth 2 yields a 2 by 2 footprint.
                float depth = number(object, "hitboxDepth", width, MIN_SIZE, MAX_WIDTH);
                float eyeHeight = number(object, "hitboxEyeHeight", nativeEyeHeight, 0.0F, MAX_HEIGHT);
                ParsedHitbox parsed = new ParsedHitbox(json, nativeWidth, nativeHeight, nativeEyeHeight, width, height, depth, eyeHeight);
                PARSED.put(npc, parsed);
                return parsed;
            } catch (RuntimeException ignored) {
                PARSED.remove(npc);
                return null;
            }
        }
    }

    private static void invalidate(LivingEntity npc) {
        if (npc == null) return;
        synchronized (PARSED) {
            PARSED.remove(npc);
        }
    }

    /**
     * Missing or bad fields take native values and every field is clamped; {"hitboxWidth": 10} on
     * a 0.6 by 1.8 entity gives width 6, depth 6, height 1.8 and hitboxOffsetY 0.9. Shape is
     * always "box", and the X and Z offsets are always 0.
     */
    private static JsonObject normalize(LivingEntity npc, JsonObject source) {
        float width = number(source, "hitboxWidth", nativeWidth(npc), MIN_SIZE, MAX_WIDTH);
        float height = number(source, "hitboxHeight", nativeHeight(npc), MIN_SIZE, MAX_HEIGHT);
        float depth = number(source, "hitboxDepth", width, MIN_SIZE, MAX_WIDTH);
        float eyeHeight = number(source, "hitboxEyeHeight", nativeEyeHeight(npc), 0.0F, MAX_HEIGHT);
        JsonObject normalized = new JsonObject();
        normalized.addProperty("hitboxShape", "box");
        normalized.addProperty("hitboxWidth", width);
        normalized.addProperty("hitboxHeight", height);
        normalized.addProperty("hitboxDepth", depth);
        normalized.addProperty("hitboxEyeHeight", eyeHeight);
        normalized.addProperty("hitboxOffsetX", 0.0F);
        normalized.addProperty("hitboxOffsetY", height * 0.5F);
        normalized.addProperty("hitboxOffsetZ", 0.0F);
        return normalized;
    }

    private static String normalizeJson(LivingEntity npc, String json) {
        if (json == null || json.isBlank()) return "";
        try {
            JsonElement parsed = JsonParser.parseString(json);
            return parsed.isJsonObject() ? normalize(npc, parsed.getAsJsonObject()).toString() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Entities without the synced interface keep the value only in persistent data; null is stored
     * as "".
     */
    private static void setSynced(LivingEntity npc, String json) {
        if (npc instanceof NpcDisplayHitboxSyncedData synced) synced.dochiRpgMaker$setDisplayHitboxJson(json == null ? "" : json);
    }

    /**
     * With no entity the fallbacks are 0.6 by 1.8, and the eye fallback 1.53 is 0.85 of 1.8, the
     * same ratio used below.
     */
    private static float nativeWidth(LivingEntity npc) {
        return npc == null ? 0.6F : clamp(npc.getBbWidth(), MIN_SIZE, MAX_WIDTH);
    }

    private static float nativeHeight(LivingEntity npc) {
        return npc == null ? 1.8F : clamp(npc.getBbHeight(), MIN_SIZE, MAX_HEIGHT);
    }

    private static float nativeEyeHeight(LivingEntity npc) {
        if (npc == null) return 1.53F;
        float eyeHeight = npc.getEyeHeight();
        // A non-finite or non-positive eye height is replaced by 85% of the clamped native height,
        // e.g. 1.7 for a height of 2.
        if (!Float.isFinite(eyeHeight) || eyeHeight <= 0.0F) eyeHeight = nativeHeight(npc) * 0.85F;
        return clamp(eyeHeight, 0.0F, MAX_HEIGHT);
    }

    /**
     * A missing key, a non-numeric value or a non-finite number all use the fallback, and the
     * fallback is clamped too, so the result always lies in [min, max].
     */
    private static float number(JsonObject object, String key, float fallback, float min, float max) {
        if (object == null || !object.has(key)) return clamp(fallback, min, max);
        try {
            float value = object.get(key).getAsFloat();
            return Float.isFinite(value) ? clamp(value, min, max) : clamp(fallback, min, max);
        } catch (RuntimeException ignored) {
            return clamp(fallback, min, max);
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Fixed set of keys that readInto copies, matching the fields normalize writes.
     */
    private static String[] keys() {
        return new String[]{
                "hitboxShape",
                "hitboxWidth",
                "hitboxHeight",
                "hitboxDepth",
                "hitboxEyeHeight",
                "hitboxOffsetX",
                "hitboxOffsetY",
                "hitboxOffsetZ"
        };
    }

    /**
     * Records the JSON and native sizes it was built from, so matches can tell whether the cached
     * result is still current.
     */
    private record ParsedHitbox(String json, float nativeWidth, float nativeHeight, float nativeEyeHeight,
                                float width, float height, float depth, float eyeHeight) {
        /**
         * Float.compare treats NaN as equal to NaN, so a NaN native size still produces a cache
         * hit, unlike ==.
         */
        private boolean matches(String expectedJson, float expectedWidth, float expectedHeight, float expectedEyeHeight) {
            return json.equals(expectedJson)
                    && Float.compare(nativeWidth, expectedWidth) == 0
                    && Float.compare(nativeHeight, expectedHeight) == 0
                    && Float.compare(nativeEyeHeight, expectedEyeHeight) == 0;
        }
    }
}
