/*
 * Builds and validates the JSON profile that controls an NPC's phone. `normalize` is the core: it
 * returns a new object with every known field present, strings truncated, choices and numbers
 * clamped, and dialogue paths checked, and it drops unknown keys. `defaults`, `rctPreferences` and
 * `parse` all pass through it. The readers `text`, `flag`, `number` and `time` return a fallback
 * instead of throwing on missing or mistyped values. Helpers also test the active hours window,
 * check canonical UUID strings and derive stable ids for external trainers.
 */
package net.pelrevel.cobblenpc.phone;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.pelrevel.dce.core.text.RichTextStyleSupport;

public final class PhoneProfile {
  public static final String ROOT = "CobbleNpcPhoneProfile";
  /**
   * Allowed registration modes; any other value, including a missing one, normalizes to
   * "dialogue".
   */
  public static final List<String> REGISTRATION =
      List.of("interaction", "victory", "dialogue");

  /** Default profile, with the phone disabled. */
  public static JsonObject defaults() {
    return normalize(new JsonObject());
  }

  /**
   * Copies only phone preferences from an existing RCT profile and enables the phone.
   */
  static JsonObject rctPreferences(JsonObject source) {
    // Only the listed keys are copied. The call paths among them still go through `path`, so an
    // invalid one makes this method throw.
    JsonObject editable = new JsonObject();
    for (String key :
        List.of(
            "name", "description", "descriptionStyles", "generalCall",
            "rematchCall", "storyCall", "rematchCalls")) {
      if (source.has(key)) editable.add(key, source.get(key));
    }
    JsonObject profile = normalize(editable);
    profile.addProperty("enabled", true);
    return profile;
  }

  public static JsonObject normalize(JsonObject source) {
    JsonObject p = new JsonObject();
    p.addProperty("enabled", flag(source, "enabled", false));
    for (String field : List.of("name", "title", "region", "meeting")) {
      p.addProperty(field, text(source, field, 128));
    }
    p.addProperty("description", text(source, "description", 512));
    // Styles are normalized against the description's length after its 512-character cut, so the
    // style ranges are checked against the stored text.
    p.add(
        "descriptionStyles",
        RichTextStyleSupport.normalize(
            source.has("descriptionStyles") && source.get("descriptionStyles").isJsonArray()
                ? source.getAsJsonArray("descriptionStyles")
                : new JsonArray(),
            text(p, "description").length()));
    String mode = text(source, "registration", 32);
    p.addProperty("registration", REGISTRATION.contains(mode) ? mode : "dialogue");
    for (String field : List.of("generalSet", "rematchSet", "storySet")) {
      // `path` throws on an invalid value, so `normalize` can fail with "invalid_dialogue_path";
      // an empty value stays "".
      p.addProperty(field, path(text(source, field, 256)));
    }
    for (String field : List.of("generalCall", "rematchCall", "storyCall")) {
      p.addProperty(field, path(text(source, field, 256)));
    }
    p.addProperty("rematchCalls", flag(source, "rematchCalls", true));
    p.addProperty("casualCalls", flag(source, "casualCalls", false));
    p.addProperty("publicParty", flag(source, "publicParty", false));
    // Out-of-range values are clamped, not rejected: an interval of 10 becomes 30, and an
    // `endTime` of 30000 becomes 23999.
    p.addProperty("intervalSeconds", number(source, "intervalSeconds", 600, 30, 86_400));
    p.addProperty("startTime", number(source, "startTime", 0, 0, 23_999));
    p.addProperty("endTime", number(source, "endTime", 0, 0, 23_999));
    return p;
  }

  /**
   * Null or blank input gives the defaults. Input over 8192 characters, or JSON that is not an
   * object, throws `IllegalArgumentException`; malformed JSON throws from Gson's parser.
   */
  public static JsonObject parse(String value) {
    if (value == null || value.isBlank()) return defaults();
    if (value.length() > 8192) throw new IllegalArgumentException("profile_too_large");
    JsonElement e = JsonParser.parseString(value);
    if (!e.isJsonObject()) throw new IllegalArgumentException("invalid_profile");
    return normalize(e.getAsJsonObject());
  }

  /**
   * Backslashes become slashes before checking. The path is rejected if it is absolute, contains
   * ":" or "..", reserved or control characters, an empty segment such as in "a//b" or a trailing
   * "/", or a segment ending in "." or a space. ".json" is appended when missing, so "calls\intro"
   * becomes "calls/intro.json".
   */
  public static String path(String value) {
    String s = value.trim().replace('\\', '/');
    if (s.isEmpty()) return "";
    if (s.length() > 256 || s.startsWith("/") || s.contains(":") || s.contains("..")
        || s.matches(".*[<>\"|?*\\p{Cntrl}].*")
        || Arrays.stream(s.split("/", -1))
            .anyMatch(part -> part.isBlank() || part.endsWith(".") || part.endsWith(" "))) {
      throw new IllegalArgumentException("invalid_dialogue_path");
    }
    return s.endsWith(".json") ? s : s + ".json";
  }

  /**
   * Any topic other than "rematch" or "story" maps to the general field; `legacyField` below
   * follows the same rule.
   */
  public static String callField(String topic) {
    return switch (topic) {
      case "rematch" -> "rematchCall";
      case "story" -> "storyCall";
      default -> "generalCall";
    };
  }

  public static String legacyField(String topic) {
    return switch (topic) {
      case "rematch" -> "rematchSet";
      case "story" -> "storySet";
      default -> "generalSet";
    };
  }

  /**
   * Time is taken modulo 24,000, so a `day` of 48500 gives 500. Equal start and end means always
   * available, and a window with start greater than end wraps past zero. With start 22000 and end
   * 2000, times 23000 and 1000 are inside and 12000 is outside.
   */
  public static boolean withinHours(JsonObject p, long day) {
    int start = number(p, "startTime", 0, 0, 23_999);
    int end = number(p, "endTime", 0, 0, 23_999);
    int time = Math.floorMod(day, 24_000);
    return start == end
        || (start < end ? time >= start && time < end : time >= start || time < end);
  }

  public static String text(JsonObject p, String key) {
    return text(p, key, 2048);
  }

  /**
   * Missing keys, JSON null and values that are not strings give "" via the caught exception.
   * Longer strings are cut to `max` characters.
   */
  public static String text(JsonObject p, String key, int max) {
    try {
      String value = p.get(key).getAsString();
      return value.substring(0, Math.min(max, value.length()));
    } catch (RuntimeException missing) {
      return "";
    }
  }

  public static boolean flag(JsonObject p, String key, boolean fallback) {
    try {
      return p.get(key).getAsBoolean();
    } catch (RuntimeException missing) {
      return fallback;
    }
  }

  /**
   * The fallback is returned as given, while a stored value is clamped into `min..max`.
   */
  public static int number(JsonObject p, String key, int fallback, int min, int max) {
    try {
      return Math.max(min, Math.min(max, p.get(key).getAsInt()));
    } catch (RuntimeException missing) {
      return fallback;
    }
  }

  /**
   * Negative values read as 0.
   */
  public static long time(JsonObject p, String key) {
    try {
      return Math.max(0, p.get(key).getAsLong());
    } catch (RuntimeException missing) {
      return 0;
    }
  }

  /**
   * The id must survive a `UUID` round trip unchanged, so only the lowercase, hyphenated form
   * passes; an uppercase copy of a valid id fails.
   */
  public static boolean validId(String id) {
    try {
      return id != null && UUID.fromString(id).toString().equals(id);
    } catch (IllegalArgumentException invalid) {
      return false;
    }
  }

  /**
   * `nameUUIDFromBytes` makes a name-based (type 3) UUID, so the same source and trainer id always
   * give the same contact id.
   */
  public static String externalId(String source, String trainerId) {
    String key = "cobble_npc:phone/" + source + "/" + trainerId;
    return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
  }

  /**
   * When the key is absent or not an object, the returned empty object is detached, and writes to
   * it are not stored in `p`.
   */
  public static JsonObject object(JsonObject p, String key) {
    return p != null && p.has(key) && p.get(key).isJsonObject()
        ? p.getAsJsonObject(key)
        : new JsonObject();
  }

  private PhoneProfile() {}
}
