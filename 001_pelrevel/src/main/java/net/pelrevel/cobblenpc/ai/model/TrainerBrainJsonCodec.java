package net.pelrevel.cobblenpc.ai.model;

import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * JSON form of a round's {@link TrainerBrainDocument} inside the trainer JSON. It mirrors the NBT
 * form key for key (booleans, ints, strings, lists and compounds are all the brain holds), so one
 * reader, {@link TrainerBrainDocument#fromNbt(CompoundTag, int)}, normalises both stores and a file
 * migrates its legacy brain fields exactly as a saved NPC does.
 */
public final class TrainerBrainJsonCodec {
    private TrainerBrainJsonCodec() {
    }

    public static JsonObject encode(TrainerBrainDocument document) {
        TrainerBrainDocument safe = document == null ? TrainerBrainDocument.defaults() : document;
        return compoundToJson(safe.toNbt());
    }

    /**
     * A round without a "trainerBrain" object gets the same defaults as an NBT round without one:
     * derived from its legacy skill and party.
     */
    public static TrainerBrainDocument decode(JsonObject root, int aiSkill, List<CobbleTrainerData.PokemonSlot> party) {
        if (root == null) {
            return TrainerBrainDocument.defaults(aiSkill, party);
        }
        return TrainerBrainDocument.fromNbt(jsonToCompound(root), aiSkill);
    }

    private static JsonObject compoundToJson(CompoundTag tag) {
        JsonObject json = new JsonObject();
        for (String key : tag.getAllKeys()) {
            JsonElement value = tagToJson(tag.get(key));
            if (value != null) {
                json.add(key, value);
            }
        }
        return json;
    }

    private static JsonElement tagToJson(Tag tag) {
        if (tag instanceof CompoundTag compound) return compoundToJson(compound);
        if (tag instanceof ListTag list) {
            JsonArray array = new JsonArray();
            for (Tag element : list) {
                JsonElement value = tagToJson(element);
                if (value != null) array.add(value);
            }
            return array;
        }
        if (tag instanceof StringTag string) return new JsonPrimitive(string.getAsString());
        // Booleans are stored as bytes; they go back to JSON as true/false so files stay readable.
        if (tag instanceof ByteTag bytes) return new JsonPrimitive(bytes.getAsByte() != 0);
        if (tag instanceof NumericTag number) return new JsonPrimitive(number.getAsInt());
        return null;
    }

    private static CompoundTag jsonToCompound(JsonObject json) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            Tag value = jsonToTag(entry.getValue());
            if (value != null) {
                tag.put(entry.getKey(), value);
            }
        }
        return tag;
    }

    /**
     * JSON true/false become byte tags, since the reader asks for a byte "Enabled"; other numbers
     * become int tags, the only number type the brain stores.
     */
    private static Tag jsonToTag(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonObject()) return jsonToCompound(element.getAsJsonObject());
        if (element.isJsonArray()) {
            ListTag list = new ListTag();
            for (JsonElement value : element.getAsJsonArray()) {
                Tag tag = jsonToTag(value);
                // A list holds one element type; entries of another type are dropped as NBT would.
                if (tag != null && (list.isEmpty() || list.getElementType() == tag.getId())) {
                    list.add(tag);
                }
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return ByteTag.valueOf((byte) (primitive.getAsBoolean() ? 1 : 0));
        if (primitive.isNumber()) return IntTag.valueOf(primitive.getAsInt());
        return StringTag.valueOf(primitive.getAsString());
    }
}
