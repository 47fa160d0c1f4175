/*
 * Converts clone templates to and from a pretty-printed JSON document. encode writes every
 * template field plus the entity NBT as an SNBT string. decode checks the header (format tag,
 * schema version 1, snbt encoding), parses the SNBT back with TagParser and rebuilds the template.
 * summaryFromJson runs the same header check but reads only the listing fields, never parsing the
 * NBT. Bad input reaches callers as IllegalArgumentException.
 */
package net.pelrevel.cobblenpc.clone;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

public final class CobbleCloneCodec {
    public static final String FORMAT = "cobble_npc_entity_clone";
    /**
     * With HTML escaping off, characters such as '=' and '<' in the SNBT string are written as
     * they are rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private CobbleCloneCodec() {
    }

    public static String encode(CobbleCloneTemplate template) {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("schemaVersion", template.schemaVersion());
        root.addProperty("name", template.name());
        root.addProperty("kind", template.kind().id());
        root.addProperty("entityType", template.entityType());
        root.addProperty("minecraftVersion", template.minecraftVersion());
        JsonArray mods = new JsonArray();
        template.requiredMods().forEach(mods::add);
        root.add("requiredMods", mods);
        root.addProperty("bindingPolicy", template.bindingPolicy().id());
        root.addProperty("displayName", template.displayName());
        root.addProperty("subject", template.subject());
        root.addProperty("partySize", template.partySize());
        root.addProperty("level", template.level());
        // requireHeader rejects any other value here, so this marker and that check must stay in
        // step.
        root.addProperty("payloadEncoding", "snbt");
        root.addProperty("entityNbt", template.entityNbt().toString());
        return GSON.toJson(root);
    }

    public static CobbleCloneTemplate decode(String json) {
        JsonObject root = parseRoot(json);
        requireHeader(root);
        try {
            // The SNBT is parsed inside the try block, so a syntax error from TagParser is
            // rewrapped below.
            CompoundTag entityNbt = TagParser.parseTag(requiredString(root, "entityNbt"));
            return new CobbleCloneTemplate(
                    root.get("schemaVersion").getAsInt(),
                    requiredString(root, "name"),
                    CobbleCloneKind.parse(requiredString(root, "kind"))
                            .orElseThrow(() -> new IllegalArgumentException("Invalid clone kind")),
                    requiredString(root, "entityType"),
                    optionalString(root, "minecraftVersion"),
                    readStringList(root, "requiredMods"),
                    CobbleCloneBindingPolicy.parse(optionalString(root, "bindingPolicy")),
                    optionalString(root, "displayName"),
                    optionalString(root, "subject"),
                    optionalInt(root, "partySize"),
                    optionalInt(root, "level"),
                    entityNbt);
        } catch (Exception exception) {
            // IllegalArgumentExceptions from the field checks keep their own message; any other
            // failure is wrapped as an invalid payload with the cause attached.
            if (exception instanceof IllegalArgumentException illegal) {
                throw illegal;
            }
            throw new IllegalArgumentException("Invalid clone payload", exception);
        }
    }

    public static CobbleCloneSummary summaryFromJson(String json) {
        JsonObject root = parseRoot(json);
        requireHeader(root);
        CobbleCloneKind kind = CobbleCloneKind.parse(requiredString(root, "kind"))
                .orElseThrow(() -> new IllegalArgumentException("Invalid clone kind"));
        String name = requiredString(root, "name");
        // The summary id is the kind's id and the name joined by a slash.
        return new CobbleCloneSummary(kind.id() + "/" + name,
                name,
                kind,
                optionalString(root, "displayName"),
                requiredString(root, "entityType"),
                CobbleCloneBindingPolicy.parse(optionalString(root, "bindingPolicy")),
                optionalString(root, "subject"),
                optionalInt(root, "partySize"),
                optionalInt(root, "level"));
    }

    private static JsonObject parseRoot(String json) {
        if (json == null || json.isBlank()) {
            throw new IllegalArgumentException("Clone JSON is empty");
        }
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Invalid clone JSON", exception);
        }
    }

    private static void requireHeader(JsonObject root) {
        // requiredString already rejects a blank or absent format before this comparison.
        if (!FORMAT.equals(requiredString(root, "format"))) {
            throw new IllegalArgumentException("Invalid clone format");
        }
        // Only schema version 1 is accepted, and a missing field is rejected rather than treated
        // as a default.
        if (!root.has("schemaVersion") || root.get("schemaVersion").getAsInt() != 1) {
            throw new IllegalArgumentException("Unsupported clone schema");
        }
        // A missing payloadEncoding reads as an empty string and so is rejected too.
        if (!"snbt".equals(optionalString(root, "payloadEncoding"))) {
            throw new IllegalArgumentException("Unsupported clone payload encoding");
        }
    }

    private static String requiredString(JsonObject root, String key) {
        String value = optionalString(root, key);
        // Blank counts as missing, so a name of only spaces fails the same way as an absent one.
        if (value.isBlank()) {
            throw new IllegalArgumentException("Missing clone field: " + key);
        }
        return value;
    }

    private static String optionalString(JsonObject root, String key) {
        // An absent key and a JSON null both give an empty string, never null.
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString() : "";
    }

    private static int optionalInt(JsonObject root, String key) {
        // An absent key or a JSON null gives 0.
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsInt() : 0;
    }

    private static List<String> readStringList(JsonObject root, String key) {
        // A missing key, or a value that is not an array, gives an empty list instead of an error.
        if (!root.has(key) || !root.get(key).isJsonArray()) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        root.getAsJsonArray(key).forEach(value -> result.add(value.getAsString()));
        return List.copyOf(result);
    }
}
