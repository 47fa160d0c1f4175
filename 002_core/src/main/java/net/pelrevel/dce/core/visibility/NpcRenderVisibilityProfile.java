/*
 * Stores an NPC's render visibility settings as a JSON string under `PERSISTENT_KEY` in the
 * entity's persistent data and turns that string into immutable profiles. `read` returns unmanaged
 * defaults for non-custom NPCs, builds an unmanaged profile from the native daytime and
 * visible-mode settings when no string is stored, and otherwise parses the string. Parsed results
 * are memoised per entity in a weak-keyed cache matched on the exact raw string. `writeFromEditor`
 * and `migrateLegacyIfRequired` build a managed profile, persist it (which also refreshes the
 * cache), then set both native visibility fields to 0. All JSON entering a profile goes through
 * `normalizeEditorJson`.
 */
package net.pelrevel.dce.core.visibility;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.WeakHashMap;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiPersistentData;
import net.pelrevel.dce.core.api.CustomNpcVisibilityService;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.nbt.CompoundTag;

public final class NpcRenderVisibilityProfile {
    public static final String PERSISTENT_KEY = "dochi_rpg_maker_render_visibility";
    /**
     * `normalizeMode` clamps modes to the range 0..3. For example, 7 becomes 3 (conditions) and -2
     * becomes 0 (always).
     */
    public static final int MODE_ALWAYS = 0;
    public static final int MODE_NIGHT = 1;
    public static final int MODE_DAY = 2;
    public static final int MODE_CONDITIONS = 3;

    /**
     * Written as "version" into normalised and serialised JSON, but never checked when read back.
     */
    private static final int VERSION = 1;
    /**
     * Weak keys let an entry disappear once its entity is otherwise unreachable. Every access
     * synchronizes on the map, since `WeakHashMap` itself is not synchronized.
     */
    private static final Map<LivingEntity, CachedProfile> CACHE = new WeakHashMap<>();

    private final boolean managed;
    private final int mode;
    private final boolean inverted;
    private final JsonObject conditionGroup;
    private final long revision;
    /**
     * True for profiles created by converting native settings. `writeFromEditor` keeps it true
     * once set.
     */
    private final boolean migratedLegacy;

    private NpcRenderVisibilityProfile(boolean managed,
                                       int mode,
                                       boolean inverted,
                                       JsonObject conditionGroup,
                                       long revision,
                                       boolean migratedLegacy) {
        this.managed = managed;
        this.mode = normalizeMode(mode);
        this.inverted = inverted;
        // The getter and `toEditorJson` hand out deep copies, so outside code cannot change the
        // stored group.
        this.conditionGroup = DialogueConditionGroup.normalizeCopy(conditionGroup);
        // A negative revision is clamped to 0.
        this.revision = Math.max(0L, revision);
        this.migratedLegacy = migratedLegacy;
    }

    public static NpcRenderVisibilityProfile read(LivingEntity npc) {
        if (npc == null || !CustomNpcVisibilityService.isCustomNpc(npc)) {
            return defaults(false);
        }
        CompoundTag persisted = DochiPersistentData.get(npc);
        // 8 is the NBT string tag type
        if (!persisted.contains(PERSISTENT_KEY, 8)) {
            // With no stored string the NPC is unmanaged. Any stale cache entry is dropped and a
            // fresh profile is built on every call: mode comes from the native daytime value
            // (clamped), and inverted is true when the native visible mode is 1.
            synchronized (CACHE) {
                CACHE.remove(npc);
            }
            return new NpcRenderVisibilityProfile(false,
                    CustomNpcVisibilityService.daytime(npc),
                    CustomNpcVisibilityService.nativeVisibleMode(npc) == 1,
                    DialogueConditionGroup.defaults(),
                    0L,
                    false);
        }

        String raw = persisted.getString(PERSISTENT_KEY);
        synchronized (CACHE) {
            CachedProfile cached = CACHE.get(npc);
            // The cache is hit only when the stored string exactly equals the one parsed before,
            // so any rewrite of the tag forces a reparse.
            if (cached != null && cached.raw.equals(raw)) {
                return cached.profile;
            }
        }

        try {
            JsonElement parsed = JsonParser.parseString(raw);
            if (!parsed.isJsonObject()) {
                throw new IllegalArgumentException("profile root is not an object");
            }
            // Any stored string counts as managed, even when fields are missing and fall back to
            // defaults.
            NpcRenderVisibilityProfile profile = fromJson(parsed.getAsJsonObject(), true);
            cache(npc, raw, profile);
            return profile;
        } catch (RuntimeException exception) {
            DochiGameEditorMod.log("invalid NPC render visibility profile on "
                    + npc.getUUID() + ": " + exception.getMessage());
            NpcRenderVisibilityProfile profile = defaults(true);
            cache(npc, raw, profile);
            return profile;
        }
    }

    /**
     * Decides managed from the presence of the string alone, without parsing, which matches how
     * `read` treats any stored string.
     */
    public static boolean isManaged(LivingEntity npc) {
        return npc != null && CustomNpcVisibilityService.isCustomNpc(npc)
                && DochiPersistentData.get(npc).contains(PERSISTENT_KEY, 8);
    }

    /**
     * Turns a non-default native visibility setting into a managed profile once,
     * then resets the native visibility fields.
     */
    public static boolean migrateLegacyIfRequired(LivingEntity npc) {
        // Migrates only an unmanaged NPC whose native settings differ from always and not
        // inverted. For example, native daytime 1 yields a managed night profile at revision 1.
        // Afterwards `read` reports managed (and the native fields are 0), so later calls return
        // false.
        NpcRenderVisibilityProfile current = read(npc);
        if (current.managed || (current.mode == MODE_ALWAYS && !current.inverted)) {
            return false;
        }
        NpcRenderVisibilityProfile migrated = new NpcRenderVisibilityProfile(true,
                current.mode, current.inverted, current.conditionGroup, 1L, true);
        // The profile is persisted before the native fields are reset, so later reads see a stored
        // string instead of rebuilding from the now-zeroed native values.
        persist(npc, migrated);
        neutralizeNativeVisibility(npc);
        return true;
    }

    /**
     * Editor writes always produce a managed profile whose revision is one above the current one
     * (0 becomes 1 on a first write). The editor's own "revision" and "managed" values are
     * ignored, and `migratedLegacy` stays true once set.
     */
    public static NpcRenderVisibilityProfile writeFromEditor(LivingEntity npc, JsonObject editorJson) {
        NpcRenderVisibilityProfile current = read(npc);
        // After normalising, "conditionGroup" is always present, so `getAsJsonObject` below finds
        // an object.
        JsonObject normalized = normalizeEditorJson(editorJson);
        NpcRenderVisibilityProfile profile = new NpcRenderVisibilityProfile(true,
                DialogueDocument.intValue(normalized, "mode", MODE_ALWAYS),
                DialogueDocument.bool(normalized, "inverted", false),
                normalized.getAsJsonObject("conditionGroup"),
                current.revision + 1L,
                current.migratedLegacy
                        || DialogueDocument.bool(normalized, "migratedLegacy", false));
        persist(npc, profile);
        neutralizeNativeVisibility(npc);
        return profile;
    }

    /**
     * Builds a new object holding only known keys: version, clamped mode, inverted, the normalised
     * condition group (a missing or non-object group is passed as null), revision clamped to at
     * least 0, and `migratedLegacy`. "managed" and unknown keys are dropped, and a null source is
     * treated as empty.
     */
    public static JsonObject normalizeEditorJson(JsonObject source) {
        JsonObject input = source == null ? new JsonObject() : source;
        JsonObject json = new JsonObject();
        json.addProperty("version", VERSION);
        json.addProperty("mode", normalizeMode(
                DialogueDocument.intValue(input, "mode", MODE_ALWAYS)));
        json.addProperty("inverted", DialogueDocument.bool(input, "inverted", false));
        JsonElement group = input.get("conditionGroup");
        json.add("conditionGroup", DialogueConditionGroup.normalizeCopy(
                group != null && group.isJsonObject() ? group.getAsJsonObject() : null));
        json.addProperty("revision", Math.max(0L, longValue(input, "revision", 0L)));
        json.addProperty("migratedLegacy", DialogueDocument.bool(input, "migratedLegacy", false));
        return json;
    }

    /**
     * This is the string `persist` stores. Its "managed" key is dropped by `normalizeEditorJson`
     * on read, where managed comes from the string's presence instead.
     */
    public JsonObject toEditorJson() {
        JsonObject json = new JsonObject();
        json.addProperty("version", VERSION);
        json.addProperty("managed", managed);
        json.addProperty("mode", mode);
        json.addProperty("inverted", inverted);
        json.add("conditionGroup", conditionGroup.deepCopy());
        json.addProperty("revision", revision);
        json.addProperty("migratedLegacy", migratedLegacy);
        return json;
    }

    public boolean managed() { return managed; }
    public int mode() { return mode; }
    public boolean inverted() { return inverted; }
    public JsonObject conditionGroup() { return conditionGroup.deepCopy(); }
    public long revision() { return revision; }
    public boolean migratedLegacy() { return migratedLegacy; }

    /**
     * Mode and revision are clamped twice, once while normalising the JSON and again in the
     * constructor.
     */
    private static NpcRenderVisibilityProfile fromJson(JsonObject source, boolean managed) {
        JsonObject json = normalizeEditorJson(source);
        return new NpcRenderVisibilityProfile(managed,
                DialogueDocument.intValue(json, "mode", MODE_ALWAYS),
                DialogueDocument.bool(json, "inverted", false),
                json.getAsJsonObject("conditionGroup"),
                longValue(json, "revision", 0L),
                DialogueDocument.bool(json, "migratedLegacy", false));
    }

    private static NpcRenderVisibilityProfile defaults(boolean managed) {
        return new NpcRenderVisibilityProfile(managed, MODE_ALWAYS, false,
                DialogueConditionGroup.defaults(), 0L, false);
    }

    /**
     * The profile is cached under exactly the string written, so the next `read` hits the cache
     * without parsing.
     */
    private static void persist(LivingEntity npc, NpcRenderVisibilityProfile profile) {
        String raw = profile.toEditorJson().toString();
        DochiPersistentData.get(npc).putString(PERSISTENT_KEY, raw);
        cache(npc, raw, profile);
    }

    private static void cache(LivingEntity npc, String raw, NpcRenderVisibilityProfile profile) {
        synchronized (CACHE) {
            CACHE.put(npc, new CachedProfile(raw, profile));
        }
    }

    private static void neutralizeNativeVisibility(LivingEntity npc) {
        CustomNpcVisibilityService.setDaytime(npc, 0);
        CustomNpcVisibilityService.setNativeVisibleMode(npc, 0);
    }

    private static int normalizeMode(int mode) {
        return Math.max(MODE_ALWAYS, Math.min(MODE_CONDITIONS, mode));
    }

    /**
     * A null object, a missing key or a non-numeric value all yield the fallback. For example,
     * "revision":"abc" makes `getAsLong` throw, and 0 is returned.
     */
    private static long longValue(JsonObject json, String key, long fallback) {
        try {
            return json != null && json.has(key) ? json.get(key).getAsLong() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * `raw` is compared on lookup to detect entries made stale by a changed stored string.
     */
    private record CachedProfile(String raw, NpcRenderVisibilityProfile profile) {
    }
}
