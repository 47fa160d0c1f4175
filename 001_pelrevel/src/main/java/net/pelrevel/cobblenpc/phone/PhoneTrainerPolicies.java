/*
 * Stores world-wide and per-id trainer phone policy overrides, validates them, persists them as
 * JSON and merges them into effective settings. Layering goes defaults, then the world settings,
 * then a per-source exchange choice, then legacy RCT profile values, then the class override, then
 * the id's own override. The result has incoming forced off whenever the world disables it.
 * incomingEpoch increases when the world's incoming switch goes from on to off, which callers can
 * compare against stored call state.
 */
package net.pelrevel.cobblenpc.phone;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import static net.pelrevel.cobblenpc.phone.PhoneProfile.flag;
import static net.pelrevel.cobblenpc.phone.PhoneProfile.number;
import static net.pelrevel.cobblenpc.phone.PhoneProfile.object;
import static net.pelrevel.cobblenpc.phone.PhoneProfile.path;
import static net.pelrevel.cobblenpc.phone.PhoneProfile.text;
import static net.pelrevel.cobblenpc.phone.PhoneProfile.time;
import static net.pelrevel.cobblenpc.phone.PhoneProfile.validId;

public final class PhoneTrainerPolicies {
    /**
     * Key is cut to 256 characters and name to 128 in the compact constructor, so JSON replies
     * stay bounded.
     */
    public record Target(String id, String source, String key, String name, String classId) {
        public Target {
            key = key.substring(0, Math.min(key.length(), 256));
            name = name.substring(0, Math.min(name.length(), 128));
        }

        JsonObject json() {
            JsonObject result = new JsonObject();
            result.addProperty("id", id);
            result.addProperty("source", source);
            result.addProperty("key", key);
            result.addProperty("name", name);
            result.addProperty("classId", classId);
            return result;
        }
    }

    public static final String RCT = "rctmod";
    public static final String NATIVE = "cobblemon";
    public static final String CLASS = "cobblemon_class";
    public static final String WORLD = "world";
    public static final String BUILTIN = "@default";
    /**
     * Allowed values for the exchange keys checked in validate.
     */
    public static final List<String> EXCHANGE = List.of("instant", "ask", "won_instant", "won_ask", "disabled");
    public static final List<String> FIRST = List.of("none", "registered", "won");
    public static final List<String> CALLS = List.of("outgoingCall", "firstCall", "generalCall", "rematchCall",
        "storyCall");
    public static final List<String> MESSAGES = List.of("offerText", "acceptText", "declineText",
        "registeredText", "declinedText", "needWinText");
    private static final List<String> FLAGS = List.of("incoming", "casualCalls", "rematchCalls");
    private static final List<String> SECONDS = List.of("firstMin", "firstMax", "casualMin", "casualMax",
        "intervalSeconds");
    private static final List<String> HOURS = List.of("startTime", "endTime");
    /**
     * Caps overrides both when reading stored data and when saving a new id.
     */
    private static final int MAX_OVERRIDES = 4096;

    /**
     * Holds only the keys an admin set; worldEffective fills the rest from defaults.
     */
    private JsonObject world = new JsonObject();
    private final Map<String, JsonObject> overrides = new LinkedHashMap<>();
    private long incomingEpoch;

    /**
     * Both source-specific exchange keys and the generic "exchange" start as "instant", and
     * startTime and endTime both start at 0.
     */
    public static JsonObject defaults() {
        JsonObject result = new JsonObject();
        for (String key : List.of("rctExchange", "nativeExchange", "exchange")) {
            result.addProperty(key, "instant");
        }
        result.addProperty("incoming", true);
        result.addProperty("firstTrigger", "none");
        result.addProperty("firstMin", 300);
        result.addProperty("firstMax", 600);
        result.addProperty("casualCalls", false);
        result.addProperty("casualMin", 600);
        result.addProperty("casualMax", 600);
        result.addProperty("rematchCalls", true);
        result.addProperty("intervalSeconds", 600);
        result.addProperty("startTime", 0);
        result.addProperty("endTime", 0);
        return result;
    }

    /**
     * Blank text or text over 16 MiB yields empty policies. A world object that fails validation
     * leaves the world empty. Bad or invalid-id overrides are skipped, and reading stops after
     * 4096 entries.
     */
    static PhoneTrainerPolicies read(String json) {
        PhoneTrainerPolicies result = new PhoneTrainerPolicies();
        if (json.isBlank() || json.length() > 16 * 1024 * 1024) return result;
        try {
            JsonObject data = JsonParser.parseString(json).getAsJsonObject();
            result.incomingEpoch = time(data, "incomingEpoch");
            try { result.world = validate(object(data, "world"), true); }
            catch (IllegalArgumentException ignored) { /* Keep safe defaults. */ }
            for (Map.Entry<String, JsonElement> entry : object(data, "overrides").entrySet()) {
                if (result.overrides.size() >= MAX_OVERRIDES) break;
                if (!validId(entry.getKey()) || !entry.getValue().isJsonObject()) continue;
                try { result.overrides.put(entry.getKey(), validate(entry.getValue().getAsJsonObject(), false)); }
                catch (IllegalArgumentException ignored) { /* Skip malformed overrides. */ }
            }
        } catch (RuntimeException ignored) { /* Keep safe defaults. */ }
        return result;
    }

    /**
     * Writes the same three fields that read consumes, so encode followed by read round-trips
     * valid data.
     */
    String encode() {
        JsonObject data = new JsonObject();
        JsonObject ids = new JsonObject();
        data.add("world", world);
        data.addProperty("incomingEpoch", incomingEpoch);
        overrides.forEach(ids::add);
        data.add("overrides", ids);
        return data.toString();
    }

    /**
     * Returns a deep copy so callers cannot change stored state; an unknown id gives an empty
     * object.
     */
    JsonObject local(String id) {
        JsonObject existing = WORLD.equals(id) ? world : overrides.get(id);
        return existing == null ? new JsonObject() : existing.deepCopy();
    }

    /**
     * A name-based UUID of the id, local JSON and inherited JSON text. The same inputs always give
     * the same string, and any change to either layer changes it.
     */
    String revision(String id, JsonObject inherited) {
        return UUID.nameUUIDFromBytes((id + local(id) + inherited).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The cleaned patch is laid over the inherited values before checking ranges, so an override
     * with casualMin 900 against an inherited casualMax 600 fails with "range" even though it is
     * valid alone. An empty override deletes the entry, and the limit applies only to ids not
     * already stored.
     */
    void save(String id, JsonObject settings, JsonObject inherited) {
        boolean global = WORLD.equals(id);
        JsonObject clean = validate(settings, global);
        JsonObject effective = inherited.deepCopy();
        overlay(effective, clean);
        if (seconds(effective, "firstMin") > seconds(effective, "firstMax")
            || seconds(effective, "casualMin") > seconds(effective, "casualMax")) {
            throw new IllegalArgumentException("range");
        }
        if (global) {
            // An absent "incoming" key in the new world settings counts as on, so only an explicit
            // false increments the epoch.
            if (incomingEnabled() && !flag(clean, "incoming", true)) incomingEpoch++;
            world = clean;
        } else if (clean.isEmpty()) overrides.remove(id);
        else {
            if (overrides.size() >= MAX_OVERRIDES && !overrides.containsKey(id)) {
                throw new IllegalArgumentException("limit");
            }
            overrides.put(id, clean);
        }
    }

    /**
     * Any non-primitive value, unknown key or out-of-range value throws "invalid", so one bad key
     * rejects the whole object. Exchange keys differ between world and override. Call paths and
     * messages are accepted only for overrides, and blank ones are dropped.
     */
    static JsonObject validate(JsonObject input, boolean global) {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : input.entrySet()) {
            String key = entry.getKey();
            if (!entry.getValue().isJsonPrimitive()) throw new IllegalArgumentException("invalid");
            JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
            if (FLAGS.contains(key) && value.isBoolean()) {
                result.add(key, value);
            } else if (SECONDS.contains(key) || HOURS.contains(key)) {
                // intervalSeconds and the casual bounds need at least 30. Hours run from 0 to
                // 23999 and seconds from 0 to 86400.
                int min = "intervalSeconds".equals(key) || key.startsWith("casual") ? 30 : 0;
                int max = HOURS.contains(key) ? 23999 : 86400;
                String text = value.getAsString();
                // The value's text form must be one to five digits, so 600 or "600" pass while
                // 30.5, -1 or 100000 fail.
                if (!text.matches("[0-9]{1,5}")) throw new IllegalArgumentException("invalid");
                int number = Integer.parseInt(text);
                if (number < min || number > max) throw new IllegalArgumentException("invalid");
                result.addProperty(key, number);
            } else if (value.isString()) {
                String text = value.getAsString();
                if (((global ? List.of("rctExchange", "nativeExchange") : List.of("exchange")).contains(key)
                    && EXCHANGE.contains(text)) || ("firstTrigger".equals(key) && FIRST.contains(text))) {
                    result.add(key, value);
                } else if (!global && CALLS.contains(key) && text.length() <= 256) {
                    if (!text.isBlank()) result.addProperty(
                        key, BUILTIN.equals(text) ? BUILTIN : path(text));
                } else if (!global && MESSAGES.contains(key) && text.length()
                    <= (key.equals("acceptText") || key.equals("declineText") ? 48 : 384)) {
                    if (!text.isBlank()) result.addProperty(key, text.strip());
                } else throw new IllegalArgumentException("invalid");
            } else throw new IllegalArgumentException("invalid");
        }
        return result;
    }

    JsonObject worldEffective() {
        JsonObject result = defaults();
        overlay(result, world);
        return result;
    }

    /**
     * The world counts as enabled unless it explicitly stores incoming false.
     */
    boolean incomingEnabled() {
        return flag(world, "incoming", true);
    }

    long incomingEpoch() {
        return incomingEpoch;
    }

    /**
     * The world target inherits plain defaults, not its own stored values. Other targets take the
     * world-effective policy and keep only the exchange matching their source. RCT targets then
     * take legacy profile values: rematchCalls turns off only on an explicit false, and a general
     * call path also fills outgoingCall. A class override comes last.
     */
    JsonObject inherited(Target target, JsonObject row) {
        if (WORLD.equals(target.id())) return defaults();
        JsonObject result = worldEffective();
        result.add("exchange", result.get(RCT.equals(target.source()) ? "rctExchange" : "nativeExchange"));
        result.remove("rctExchange");
        result.remove("nativeExchange");
        if (RCT.equals(target.source())) {
            JsonObject legacy = object(row, "profile");
            if (!flag(legacy, "rematchCalls", true)) result.addProperty("rematchCalls", false);
            for (String key : List.of("generalCall", "rematchCall", "storyCall")) {
                String path = text(legacy, key);
                if (!path.isBlank()) {
                    result.addProperty(key, path);
                    if ("generalCall".equals(key)) result.addProperty("outgoingCall", path);
                }
            }
        }
        // With no override stored for the class, get returns null and overlay does nothing.
        if (!target.classId().isEmpty()) overlay(result, overrides.get(target.classId()));
        return result;
    }

    /**
     * Gives the full effective policy for one id. It is built from the id's row alone, and world
     * incoming off wins over any override that turns incoming on.
     */
    JsonObject resolved(String id, JsonObject row) {
        Target target = new Target(id, text(row, "source"), "", "", text(row, "classId"));
        JsonObject result = inherited(target, row);
        overlay(result, overrides.get(id));
        if (!incomingEnabled()) result.addProperty("incoming", false);
        return result;
    }

    // Picks a random delay in seconds between the policy's bounds and converts it to server ticks.
    static long delay(JsonObject policy, String kind) {
        int min = seconds(policy, kind + "Min");
        // A max below min is raised to min, so with casualMin 600 and casualMax 300 the delay is a
        // fixed 600 seconds, or 12000 ticks.
        int max = Math.max(min, seconds(policy, kind + "Max"));
        return 20L * (min == max ? min : ThreadLocalRandom.current().nextInt(min, max + 1));
    }

    private static int seconds(JsonObject policy, String key) {
        // Missing values read as 0 and are kept within 0 to 86400.
        return number(policy, key, 0, 0, 86400);
    }

    private static void overlay(JsonObject target, JsonObject patch) {
        // A shallow merge where patch keys replace existing ones; a null patch is ignored.
        if (patch != null) patch.entrySet().forEach(e -> target.add(e.getKey(), e.getValue()));
    }
}
