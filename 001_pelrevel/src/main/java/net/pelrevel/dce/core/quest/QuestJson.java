package net.pelrevel.dce.core.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.shop.ShopDocument;

/**
 * Loose readers and id rules shared by quest packs, their editor and the runtime. The readers
 * never throw and never change what they read: a missing or mistyped value gives the fallback, and
 * {@link #object}/{@link #array} hand back a detached empty container when the key holds none, so
 * a writer that wants the value stored must add it back itself.
 *
 * <p>Ids: a local id (pack, chapter, quest, objective) is lowercase letters, digits, '_', '.' and
 * '-', anything else becoming '_'; a full quest id is "pack:quest"; a type id carries a namespace,
 * "dochi_rpg_maker" when none is written.</p>
 */
public final class QuestJson {
    public static final String DEFAULT_NAMESPACE = "dochi_rpg_maker";

    private QuestJson() {
    }

    /** The text of a primitive value (numbers and booleans as written), else the fallback. */
    public static String string(JsonObject owner, String key, String fallback) {
        return DialogueDocument.string(owner, key, fallback);
    }

    public static JsonObject object(JsonObject owner, String key) {
        JsonElement value = owner == null || key == null ? null : owner.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    public static JsonArray array(JsonObject owner, String key) {
        JsonElement value = owner == null || key == null ? null : owner.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /** Numbers and numeric strings, clamped into the int range; anything else is the fallback. */
    public static int integer(JsonObject owner, String key, int fallback) {
        return ShopDocument.intValue(owner, key, fallback);
    }

    public static long longValue(JsonObject owner, String key, long fallback) {
        return ShopDocument.longValue(owner, key, fallback);
    }

    /** Booleans, and the strings "true"/"false" in any case; anything else is the fallback. */
    public static boolean bool(JsonObject owner, String key, boolean fallback) {
        return DialogueDocument.bool(owner, key, fallback);
    }

    /**
     * Display text stored either as a plain string or as a text object ({"text": ...} or
     * {"translate": key}, whose key is shown as written). Blank text gives the fallback.
     */
    public static String plainText(JsonElement value, String fallback) {
        String text = "";
        if (value != null && value.isJsonPrimitive()) {
            text = value.getAsString();
        } else if (value != null && value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            text = string(object, "text", string(object, "translate", ""));
        }
        return text == null || text.isBlank() ? fallback : text.trim();
    }

    /** "Main Quest" gives "main_quest"; null gives "". */
    public static String localId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return clean.replaceAll("[^a-z0-9_.-]", "_");
    }

    /** The quest part of a possibly pack-qualified id: "main:intro" and "intro" both give "intro". */
    public static String localQuestId(String value) {
        String clean = value == null ? "" : value.trim();
        int colon = clean.indexOf(':');
        return localId(colon >= 0 ? clean.substring(colon + 1) : clean);
    }

    /**
     * Qualifies a quest id with a pack: an id that already names its pack keeps it ("other:boss"
     * stays), a bare id gets the given pack ("main" + "intro" gives "main:intro"). Blank when the
     * pack or quest part is blank.
     */
    public static String fullQuestId(String packId, String questId) {
        String clean = questId == null ? "" : questId.trim();
        String pack = packId;
        int colon = clean.indexOf(':');
        if (colon >= 0) {
            pack = clean.substring(0, colon);
            clean = clean.substring(colon + 1);
        }
        String cleanPack = localId(pack);
        String cleanQuest = localId(clean);
        return cleanPack.isBlank() || cleanQuest.isBlank() ? "" : cleanPack + ":" + cleanQuest;
    }

    /** "Item_Delivery" gives "dochi_rpg_maker:item_delivery"; "mymod:kill" stays; blank stays blank. */
    public static String typeId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:/-]", "_");
        if (clean.isBlank()) return "";
        return clean.contains(":") ? clean : DEFAULT_NAMESPACE + ":" + clean;
    }
}
