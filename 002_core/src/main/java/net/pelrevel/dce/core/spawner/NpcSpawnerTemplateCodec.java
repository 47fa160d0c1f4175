/*
 * Serializes spawner templates to pretty-printed JSON and reads them back, with the entity's NBT
 * carried as an SNBT string. decode accepts the current format tag and one legacy tag, and for the
 * legacy tag it rebuilds the source id and classification from the "kind" and "name" fields. It
 * reports validation and parse failures as IllegalArgumentException. The optionalString and
 * optionalInt helpers give missing or JSON-null fields a default of an empty string or 0, so
 * callers treat absent and empty values alike.
 */
package net.pelrevel.dce.core.spawner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

public final class NpcSpawnerTemplateCodec {
    public static final String FORMAT = "dochi_rpg_maker_npc_spawner_template";
    public static final String LEGACY_FORMAT = "cobble_npc_entity_clone";
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private NpcSpawnerTemplateCodec() {
    }

    public static String encode(NpcSpawnerTemplate template) {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("schemaVersion", template.schemaVersion());
        root.addProperty("sourceId", template.sourceId());
        root.addProperty("name", template.name());
        root.addProperty("classificationId", template.classificationId());
        root.addProperty("entityType", template.entityType());
        root.addProperty("minecraftVersion", template.minecraftVersion());
        JsonArray mods = new JsonArray();
        template.requiredMods().forEach(mods::add);
        root.add("requiredMods", mods);
        root.addProperty("bindingPolicy", template.bindingPolicy());
        root.addProperty("displayName", template.displayName());
        root.addProperty("subject", template.subject());
        root.addProperty("partySize", template.partySize());
        root.addProperty("level", template.level());
        // The encoding tag is fixed here and decode rejects any other value, so the entityNbt
        // string is always read with the SNBT parser.
        root.addProperty("payloadEncoding", "snbt");
        root.addProperty("entityNbt", template.entityNbt().toString());
        return GSON.toJson(root);
    }

    public static NpcSpawnerTemplate decode(String json) {
        JsonObject root = parseRoot(json);
        String format = requiredString(root, "format");
        boolean legacy = LEGACY_FORMAT.equals(format);
        if (!legacy && !FORMAT.equals(format)) {
            throw new IllegalArgumentException("Invalid spawner template format");
        }
        // A missing schemaVersion reads as 0, so it fails this check just like any version other
        // than 1.
        if (optionalInt(root, "schemaVersion") != 1) {
            throw new IllegalArgumentException("Unsupported spawner template schema");
        }
        if (!"snbt".equals(optionalString(root, "payloadEncoding"))) {
            throw new IllegalArgumentException("Unsupported spawner payload encoding");
        }
        String name = requiredString(root, "name");
        String legacyKind = optionalString(root, "kind");
        // Legacy files carry a "kind" in place of classificationId and sourceId. For example, kind
        // "trainer" and name "bob" give the source id "trainer/bob", and a missing kind gives an
        // id that starts with "/". Both branches pass their value through legacyClassification.
        String classification = legacy ? NpcSpawnerSourceRef.legacyClassification(legacyKind)
                : NpcSpawnerSourceRef.legacyClassification(requiredString(root, "classificationId"));
        String sourceId = legacy ? legacyKind + "/" + name : requiredString(root, "sourceId");
        try {
            CompoundTag entityNbt = TagParser.parseTag(requiredString(root, "entityNbt"));
            return new NpcSpawnerTemplate(optionalInt(root, "schemaVersion"), sourceId, name, classification,
                    requiredString(root, "entityType"), optionalString(root, "minecraftVersion"),
                    readStringList(root, "requiredMods"), optionalString(root, "bindingPolicy"),
                    optionalString(root, "displayName"), optionalString(root, "subject"),
                    optionalInt(root, "partySize"), optionalInt(root, "level"), entityNbt);
        } catch (Exception exception) {
            // Field errors raised inside the try, such as a blank entityType, keep their own
            // message. Anything else, including SNBT parse errors, is wrapped as an invalid
            // payload.
            if (exception instanceof IllegalArgumentException illegal) {
                throw illegal;
            }
            throw new IllegalArgumentException("Invalid spawner entity payload", exception);
        }
    }

    public static NpcSpawnerSourceSummary summaryFromJson(String json) {
        NpcSpawnerTemplate template = decode(json);
        // The whole template is decoded, so every decode check also applies when only a summary is
        // needed. The summary is tagged with the LIBRARY origin and -1 as its second argument.
        return template.summary(NpcSpawnerSourceRef.Origin.LIBRARY, -1);
    }

    private static JsonObject parseRoot(String json) {
        if (json == null || json.isBlank()) {
            throw new IllegalArgumentException("Spawner JSON is empty");
        }
        try {
            // Malformed JSON and valid JSON that is not an object, such as an array, both end up
            // as IllegalArgumentException here.
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Invalid spawner JSON", exception);
        }
    }

    private static String requiredString(JsonObject root, String key) {
        String value = optionalString(root, key);
        // Whitespace-only values count as missing, the same as absent or null keys.
        if (value.isBlank()) {
            throw new IllegalArgumentException("Missing spawner field: " + key);
        }
        return value;
    }

    private static String optionalString(JsonObject root, String key) {
        // Non-string primitives are converted by getAsString, so a numeric field reads as its
        // decimal text.
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString() : "";
    }

    private static int optionalInt(JsonObject root, String key) {
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsInt() : 0;
    }

    private static List<String> readStringList(JsonObject root, String key) {
        // A missing key or a non-array value yields an empty list rather than an error, and the
        // result is an immutable copy.
        if (!root.has(key) || !root.get(key).isJsonArray()) return List.of();
        List<String> result = new ArrayList<>();
        root.getAsJsonArray(key).forEach(value -> result.add(value.getAsString()));
        return List.copyOf(result);
    }
}
