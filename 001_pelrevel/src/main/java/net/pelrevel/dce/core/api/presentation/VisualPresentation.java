/*
 * Validates and holds a presentation JSON document, rejecting bad input with
 * IllegalArgumentException whose message names the failed rule. It checks the schema, track count,
 * stage ranges and each track, then sorts the tracks by z. The source is deep-copied, and json()
 * returns copies, so the validated state cannot be changed through them. Each Track turns a tick
 * into a transform with the PresentationTimeline helpers.
 */
package net.pelrevel.dce.core.api.presentation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public final class VisualPresentation {
    /**
     * MAX_BYTES bounds both the raw string length in parse and the UTF-8 size of the re-encoded
     * document.
     */
    public static final int MAX_BYTES = 128_000, MAX_TRACKS = 64, MAX_KEYS = 64;
    private final JsonObject json;
    private final List<Track> tracks;

    public VisualPresentation(JsonObject source) {
        this.json = source.deepCopy();
        // A missing schemaVersion falls back to 1 and is accepted.
        if (number(json, "schemaVersion", 1) != 1) throw new IllegalArgumentException("presentation_schema");
        if (!json.has("tracks") || !json.get("tracks").isJsonArray() || json.getAsJsonArray("tracks").size() > MAX_TRACKS)
            throw new IllegalArgumentException("presentation_tracks");
        // Stage fields are checked before the tracks are parsed, because each Track bounds its
        // ticks by duration(). Missing keys take fallbacks that are in range.
        bounded(json, "durationTicks", 1, 600, 40); bounded(json, "stageWidth", 16, 2048, 320); bounded(json, "stageHeight", 16, 2048, 240); if (text(json, "name", "").length() > 100) throw new IllegalArgumentException("presentation_name");
        var parsed = new ArrayList<Track>(); var ids = new HashSet<String>();
        // getAsJsonObject throws when a track entry is not a JSON object.
        for (JsonElement item : json.getAsJsonArray("tracks")) { var track = new Track(item.getAsJsonObject(), duration()); if (!ids.add(track.id())) throw new IllegalArgumentException("presentation_duplicate_track"); parsed.add(track); }
        // List.sort is stable, so tracks with equal z keep their document order, with lower z
        // first.
        parsed.sort(Comparator.comparingInt(Track::z)); this.tracks = List.copyOf(parsed);
        // Measures the compact re-serialization, not the raw input, so whitespace in the source
        // does not count.
        if (encode().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new IllegalArgumentException("presentation_size");
    }

    /**
     * String length counts chars, which serves as a cheap check before parsing; the UTF-8 byte
     * limit is enforced after validation.
     */
    public static VisualPresentation parse(String raw) { if (raw == null || raw.length() > MAX_BYTES) throw new IllegalArgumentException("presentation_size"); return new VisualPresentation(JsonParser.parseString(raw).getAsJsonObject()); }
    public JsonObject json() { return json.deepCopy(); } public String encode() { return json.toString(); }
    public String id() { return text(json, "id", ""); } public String name() { return text(json, "name", ""); }
    /**
     * The casts truncate fractional values, e.g. durationTicks 40.7 gives 40.
     */
    public int duration() { return (int) number(json, "durationTicks", 40); } public int width() { return (int) number(json, "stageWidth", 320); } public int height() { return (int) number(json, "stageHeight", 240); }
    public String fit() { return text(json, "fit", "contain"); } public List<Track> tracks() { return tracks; }
    /**
     * Validates the range of every transform field and builds the record, so it serves both for
     * checking and for sampling.
     */
    private static PresentationTimeline.Transform transform(JsonObject o) { return new PresentationTimeline.Transform(bounded(o, "x", -4096, 4096, 0), bounded(o, "y", -4096, 4096, 0), bounded(o, "scale", .01f, 20, 1), bounded(o, "rotation", -36000, 36000, 0), bounded(o, "alpha", 0, 1, 1), bounded(o, "yaw", -36000, 36000, 0), bounded(o, "pitch", -36000, 36000, 0)); }
    public static JsonObject object(JsonObject o, String key) { return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject(); }
    /**
     * Objects, arrays and JSON null yield the fallback, not an error.
     */
    public static String text(JsonObject o, String key, String fallback) { return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : fallback; }
    /**
     * A non-finite value throws inside the try and is caught and rethrown with the key in the
     * message, like any conversion failure.
     */
    public static float number(JsonObject o, String key, float fallback) { if (!o.has(key)) return fallback; try { float value = o.get(key).getAsFloat(); if (!Float.isFinite(value)) throw new IllegalArgumentException("presentation_number"); return value; } catch (RuntimeException ignored) { throw new IllegalArgumentException("presentation_number: " + key); } }
    private static float bounded(JsonObject o, String key, float min, float max, float fallback) { float value = number(o, key, fallback); if (value < min || value > max) throw new IllegalArgumentException("presentation_range: " + key); return value; }

    /**
     * One validated track: a deep copy of its JSON plus its keyframes, sorted by tick.
     */
    public static final class Track {
        private final JsonObject json; private final List<JsonObject> keys;
        /**
         * endTick is written into the copy when absent, so end() always reports the presentation
         * duration as the default. startTick is bounded before endTick because the end check uses
         * start() as its minimum. "from" and "to" are checked only when present, and a non-object
         * keyframe entry throws.
         */
        Track(JsonObject source, int duration) { json = source.deepCopy(); if (!json.has("endTick")) json.addProperty("endTick", duration); String kind = kind(); if (!kind.matches("[a-z0-9_.:-]{1,96}")) throw new IllegalArgumentException("presentation_kind"); if (id().isBlank() || id().length() > 96) throw new IllegalArgumentException("presentation_track_id"); bounded(json, "startTick", 0, duration, 0); bounded(json, "endTick", start(), duration, duration); bounded(json, "w", 1, 2048, 160); bounded(json, "h", 1, 2048, 160); bounded(json, "fadeInTicks", 0, 600, 0); bounded(json, "fadeOutTicks", 0, 600, 0); var sampled = new ArrayList<JsonObject>(); if (json.has("keys")) { if (!json.get("keys").isJsonArray() || json.getAsJsonArray("keys").size() > MAX_KEYS) throw new IllegalArgumentException("presentation_keys"); for (JsonElement item : json.getAsJsonArray("keys")) { JsonObject key = item.getAsJsonObject(); bounded(key, "tick", 0, duration, 0); transform(key); sampled.add(key.deepCopy()); } } sampled.sort(Comparator.comparingDouble(k -> number(k, "tick", 0))); keys = List.copyOf(sampled); if (json.has("from")) transform(json.getAsJsonObject("from")); if (json.has("to")) transform(json.getAsJsonObject("to")); }
        /**
         * params() gives an empty object when params is missing or not an object, and always
         * returns a copy.
         */
        public String id() { return text(json, "id", ""); } public String kind() { return text(json, "kind", "subject"); } public int z() { return (int) number(json, "z", 0); } public float start() { return number(json, "startTick", 0); } public float end() { return number(json, "endTick", 40); } public int width() { return (int) number(json, "w", 160); } public int height() { return (int) number(json, "h", 160); } public JsonObject json() { return json.deepCopy(); } public JsonObject params() { return VisualPresentation.object(json, "params").deepCopy(); }
        // With keyframes, interpolate between the keys around the tick; otherwise tween from "from" to "to" over the track span.
        public PresentationTimeline.Transform sample(float tick) { PresentationTimeline.Transform base; if (!keys.isEmpty()) { JsonObject a = keys.get(0), b = a; for (JsonObject key : keys) { if (number(key, "tick", 0) <= tick) a = key; if (number(key, "tick", 0) >= tick) { b = key; break; } b = key; } float ta = number(a, "tick", 0), tb = number(b, "tick", 0); float p = PresentationTimeline.clamp((tick - ta) / Math.max(.001f, tb - ta), 0, 1); base = PresentationTimeline.mix(transform(a), transform(b), PresentationTimeline.ease(p, text(b, "easing", "linear"))); } else { float p = PresentationTimeline.clamp((tick - start()) / Math.max(1, end() - start()), 0, 1); base = PresentationTimeline.mix(transform(VisualPresentation.object(json, "from")), transform(VisualPresentation.object(json, "to")), PresentationTimeline.ease(p, text(json, "easing", "linear"))); } float opacity = PresentationTimeline.opacity(tick, start(), end(), number(json, "fadeInTicks", 0), number(json, "fadeOutTicks", 0)); return new PresentationTimeline.Transform(base.x(), base.y(), base.scale(), base.rotation(), base.alpha() * opacity, base.yaw(), base.pitch()); }
    }
}
