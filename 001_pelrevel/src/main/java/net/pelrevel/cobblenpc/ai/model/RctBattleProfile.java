/*
 * Holds an optional JSON battle profile keyed by a source id, checks it when built, and moves it
 * to and from NBT. The compact constructor turns nulls into empty strings and caps both lengths.
 * For non-blank JSON it requires a top-level object with a "team" array of one to six entries,
 * then keeps the reserialized text. toNbt writes the JSON as one string or, above 16384
 * characters, as a list of chunks; fromNbt joins the chunks under the same caps and passes the
 * result back through the constructor.
 */
package net.pelrevel.cobblenpc.ai.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public record RctBattleProfile(String sourceId, String sourceJson) {
    /**
     * 192 * 1024 = 196608 characters; with 16384-character chunks this allows at most 12 NBT
     * parts, the limit fromNbt enforces.
     */
    public static final int MAX_JSON_CHARS = 192 * 1024;
    private static final int NBT_CHUNK_CHARS = 16 * 1024;

    public RctBattleProfile {
        sourceId = sourceId == null ? "" : sourceId;
        sourceJson = sourceJson == null ? "" : sourceJson;
        // Lengths are checked before parsing, so oversized text is rejected without being parsed.
        if (sourceId.length() > 256 || sourceJson.length() > MAX_JSON_CHARS) {
            throw new IllegalArgumentException("rct_profile_size"); // NOI18N
        }
        if (!sourceJson.isBlank()) {
            // Malformed JSON makes the parser throw, and a non-object top level makes
            // getAsJsonObject throw; either exception leaves the constructor.
            var document = JsonParser.parseString(sourceJson).getAsJsonObject();
            if (!document.has("team") || !document.get("team").isJsonArray()
                    || document.getAsJsonArray("team").isEmpty()
                    || document.getAsJsonArray("team").size() > 6) {
                throw new IllegalArgumentException("rct_profile_team"); // NOI18N
            }
            // The reserialized text can differ in length from the input, so the cap is checked
            // again afterwards.
            sourceJson = document.toString();
            if (sourceJson.length() > MAX_JSON_CHARS) {
                throw new IllegalArgumentException("rct_profile_size"); // NOI18N
            }
        }
    }

    public static RctBattleProfile empty() {
        return new RctBattleProfile("", ""); // NOI18N
    }

    public boolean present() {
        return !sourceJson.isBlank();
    }

    public JsonObject document() {
        // Parses a fresh object on every call, so edits to the returned object never change the
        // record.
        return present() ? JsonParser.parseString(sourceJson).getAsJsonObject() : new JsonObject();
    }

    public CompoundTag toNbt() {
        var data = new CompoundTag();
        data.putString("SourceId", sourceId); // NOI18N
        // Example: 40000 characters become three parts, covering 0–16384, 16384–32768 and
        // 32768–40000.
        if (sourceJson.length() <= NBT_CHUNK_CHARS) {
            data.putString("SourceJson", sourceJson); // NOI18N
        } else {
            var parts = new ListTag();
            for (int index = 0; index < sourceJson.length(); index += NBT_CHUNK_CHARS) {
                parts.add(StringTag.valueOf(sourceJson.substring(index,
                        Math.min(sourceJson.length(), index + NBT_CHUNK_CHARS))));
            }
            data.put("SourceJsonParts", parts); // NOI18N
        }
        return data;
    }

    public static RctBattleProfile fromNbt(CompoundTag data) {
        // Yields "" when the key is absent; a chunk list, if present, replaces this value.
        var json = data.getString("SourceJson"); // NOI18N
        if (data.contains("SourceJsonParts", Tag.TAG_LIST)) { // NOI18N
            var parts = data.getList("SourceJsonParts", Tag.TAG_STRING); // NOI18N
            // More than 12 parts is rejected before any text is joined.
            if (parts.size() > MAX_JSON_CHARS / NBT_CHUNK_CHARS) {
                throw new IllegalArgumentException("rct_profile_size"); // NOI18N
            }
            var builder = new StringBuilder();
            for (int index = 0; index < parts.size(); index++) {
                var part = parts.getString(index);
                if (part.length() > NBT_CHUNK_CHARS || builder.length() + part.length() > MAX_JSON_CHARS) {
                    throw new IllegalArgumentException("rct_profile_size"); // NOI18N
                }
                builder.append(part);
            }
            json = builder.toString();
        }
        // The constructor checks the team rules again, so stored JSON that breaks them throws
        // here.
        return new RctBattleProfile(data.getString("SourceId"), json); // NOI18N
    }
}
