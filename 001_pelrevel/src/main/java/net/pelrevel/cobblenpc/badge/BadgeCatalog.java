/*
 * Holds a badge catalog as a JSON tree of sets, each holding entries of kind badge or trophy, and
 * enforces its schema. parse, empty and copy all go through the constructor, which deep-copies the
 * input and validates it. encode validates again, because the public json tree and the arrays
 * returned by sets and entries can be edited in place. Lookups scan the sets linearly, and text
 * and bool read fields leniently while validate rejects malformed values.
 */
package net.pelrevel.cobblenpc.badge;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class BadgeCatalog {
  public static final String SAMPLE_BADGE_ID = "50759b3b-08e0-3e3c-9882-ab9c7e23b7d2";
  public static final int MAX_SETS = 64;
  public static final int MAX_ENTRIES = 1024;
  public static final int MAX_JSON = 700_000;
  /**
   * Mutable and reachable by every caller; edits are rechecked only by validate or encode.
   */
  public final JsonObject json;

  public BadgeCatalog(JsonObject json) {
    this.json = json.deepCopy();
    validate();
  }

  /**
   * The length check counts UTF-16 chars before parsing. A source whose root is not a JSON object
   * throws from getAsJsonObject.
   */
  public static BadgeCatalog parse(String source) {
    if (source == null || source.length() > MAX_JSON)
      throw new IllegalArgumentException("catalog_size");
    return new BadgeCatalog(JsonParser.parseString(source).getAsJsonObject());
  }

  /**
   * The random revision is a canonical UUID string, so the new catalog passes validate's revision
   * check.
   */
  public static BadgeCatalog empty() {
    JsonObject root = new JsonObject();
    root.addProperty("schemaVersion", 1);
    root.addProperty("revision", UUID.randomUUID().toString());
    root.add("sets", new JsonArray());
    return new BadgeCatalog(root);
  }

  public String revision() {
    return text(json, "revision");
  }

  public JsonArray sets() {
    return json.getAsJsonArray("sets");
  }

  /**
   * Linear search by id; returns the live set object, or null when absent.
   */
  public JsonObject set(String id) {
    for (JsonElement value : sets())
      if (id.equals(text(value.getAsJsonObject(), "id")))
        return value.getAsJsonObject();
    return null;
  }

  /**
   * Searches every set's entries; validate keeps ids unique across the catalog, so at most one
   * entry matches.
   */
  public JsonObject entry(String id) {
    for (JsonElement set : sets())
      for (JsonElement entry : entries(set.getAsJsonObject()))
        if (id.equals(text(entry.getAsJsonObject(), "id")))
          return entry.getAsJsonObject();
    return null;
  }

  /**
   * Returns the set that contains the entry with this id, not the entry itself.
   */
  public JsonObject owner(String id) {
    for (JsonElement set : sets())
      for (JsonElement entry : entries(set.getAsJsonObject()))
        if (id.equals(text(entry.getAsJsonObject(), "id")))
          return set.getAsJsonObject();
    return null;
  }

  /**
   * True only when the entry exists, it and its set are both enabled, and its kind matches; an
   * absent enabled flag counts as enabled.
   */
  public boolean usable(String id, String kind) {
    JsonObject entry = entry(id);
    JsonObject set = owner(id);
    return entry != null && set != null && enabled(set) && enabled(entry) &&
        kind.equals(text(entry, "kind"));
  }

  /**
   * Collects, in stored order, the enabled badge entries of an enabled set whose required flag is
   * true or absent; trophies never count. An unknown or disabled set gives an empty list.
   */
  public List<String> required(String setId) {
    JsonObject set = set(setId);
    if (set == null || !enabled(set))
      return List.of();
    List<String> result = new ArrayList<>();
    for (JsonElement value : entries(set)) {
      JsonObject e = value.getAsJsonObject();
      if (enabled(e) && "badge".equals(text(e, "kind")) && bool(e, "required", true))
        result.add(text(e, "id"));
    }
    return List.copyOf(result);
  }

  /**
   * The limit here is in UTF-8 bytes, while parse counts chars, so non-ASCII text can pass parse
   * yet fail here.
   */
  public String encode() {
    validate();
    String result = new GsonBuilder().setPrettyPrinting().create().toJson(json);
    if (result.getBytes(StandardCharsets.UTF_8).length > MAX_JSON)
      throw new IllegalArgumentException("catalog_size");
    return result;
  }

  /**
   * Independent of this catalog because the constructor deep-copies.
   */
  public BadgeCatalog copy() {
    return new BadgeCatalog(json);
  }

  public void validate() {
    BadgeVisualConfig.validate(json);
    if (!json.has("schemaVersion") || json.get("schemaVersion").getAsInt() != 1 ||
        !validId(revision()) || !json.has("sets") || !json.get("sets").isJsonArray() ||
        sets().size() > MAX_SETS)
      throw new IllegalArgumentException("catalog_schema");
    // Set and entry ids share one namespace and must all be unique.
    Set<String> ids = new HashSet<>();
    int total = 0;
    for (JsonElement value : sets()) {
      JsonObject set = value.getAsJsonObject();
      BadgeVisualConfig.validate(set);
      strictBoolean(set, "enabled");
      if (!ids.add(text(set, "id")) ||
          !validId(text(set, "id")) ||
          !validName(text(set, "name")))
        throw new IllegalArgumentException("set_identity");
      if (!set.has("entries") || !set.get("entries").isJsonArray())
        throw new IllegalArgumentException("set_entries");
      for (JsonElement item : entries(set)) {
        JsonObject e = item.getAsJsonObject();
        BadgeVisualConfig.validate(e);
        if (e.has("descriptionStyles") &&
            (!e.get("descriptionStyles").isJsonArray() ||
                e.getAsJsonArray("descriptionStyles").size() > 128))
          throw new IllegalArgumentException("badge_description_styles");
        strictBoolean(e, "enabled");
        strictBoolean(e, "required");
        String kind = text(e, "kind");
        String texture = text(e, "texture");
        // total counts entries across all sets, so MAX_ENTRIES limits the whole catalog. texture
        // is mandatory, while an empty backTexture is allowed.
        if (++total > MAX_ENTRIES ||
            !validId(text(e, "id")) ||
            !ids.add(text(e, "id")) ||
            !validName(text(e, "name")) ||
            !Set.of("badge", "trophy").contains(kind) ||
            !validTexture(texture) ||
            !(text(e, "backTexture").isBlank() || validTexture(text(e, "backTexture"))))
          throw new IllegalArgumentException("badge_definition");
        if (text(e, "description").length() > 4_096)
          throw new IllegalArgumentException("badge_description");
      }
    }
  }

  /**
   * Rejects only a present non-boolean value, such as the string "true"; an absent key passes.
   */
  private static void strictBoolean(JsonObject object, String key) {
    if (object.has(key) && (!object.get(key).isJsonPrimitive() ||
        !object.getAsJsonPrimitive(key).isBoolean()))
      throw new IllegalArgumentException("invalid_boolean");
  }

  public static JsonArray entries(JsonObject set) {
    return set.getAsJsonArray("entries");
  }

  public static JsonObject newSet(String name) {
    JsonObject set = new JsonObject();
    set.addProperty("id", UUID.randomUUID().toString());
    set.addProperty("name", name);
    set.addProperty("enabled", true);
    set.add("entries", new JsonArray());
    return set;
  }

  /**
   * Only badges start as required; trophies get required false.
   */
  public static JsonObject newEntry(String name, String kind, String texture) {
    JsonObject e = new JsonObject();
    e.addProperty("id", UUID.randomUUID().toString());
    e.addProperty("name", name);
    e.addProperty("kind", kind);
    e.addProperty("texture", texture);
    e.addProperty("enabled", true);
    e.addProperty("required", "badge".equals(kind));
    return e;
  }

  /**
   * Requires the canonical lowercase hyphenated form, because the parsed UUID must print back to
   * the same string; uppercase hex fails the comparison.
   */
  public static boolean validId(String raw) {
    try {
      return raw != null && UUID.fromString(raw).toString().equals(raw);
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Accepts a lowercase namespace, a colon, then a path under textures/ ending in .png. A path
   * such as a:textures/../b.png matches the pattern but is rejected by the segment check.
   */
  public static boolean validTexture(String raw) {
    return raw != null && raw.length() <= 512 &&
        raw.matches("[a-z0-9_.-]+:textures/[a-z0-9_./-]+\\.png") &&
        !Arrays.asList(raw.substring(raw.indexOf(':') + 1).split("/"))
            .contains("..");
  }

  /**
   * Length is measured in UTF-16 chars, and any control character such as a newline or tab is
   * rejected.
   */
  public static boolean validName(String name) {
    return name != null && !name.isBlank() && name.length() <= 100 && name.codePoints().noneMatch(Character::isISOControl);
  }

  /**
   * A null object, a missing key, JSON null or a value getAsString cannot read all give the empty
   * string. The id, name, kind and texture checks then reject that string.
   */
  public static String text(JsonObject object, String key) {
    try {
      return object != null && object.has(key) && !object.get(key).isJsonNull()
          ? object.get(key).getAsString()
          : "";
    } catch (RuntimeException e) {
      return "";
    }
  }

  /**
   * Returns fallback when the key is absent or reading it throws.
   */
  public static boolean bool(JsonObject object, String key, boolean fallback) {
    try {
      return object.has(key) ? object.get(key).getAsBoolean() : fallback;
    } catch (RuntimeException e) {
      return fallback;
    }
  }

  public static boolean enabled(JsonObject object) {
    return bool(object, "enabled", true);
  }
}
