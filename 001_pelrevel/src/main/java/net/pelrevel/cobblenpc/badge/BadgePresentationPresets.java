package net.pelrevel.cobblenpc.badge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * The starting points of the badge presentation editor: one track per badge effect, and whole
 * presentations ("templates") built from them. The templates are also the built-in shared
 * presentations the library installs, each under a fixed id derived from its name, so a badge with
 * no binding of its own can fall back to one on every server and client alike.
 */
public final class BadgePresentationPresets {
    /**
     * Effects drawn by the badge renderer. "badge" is the plain icon; every other effect renders
     * under the kind "cobble_npc:badge_" + effect.
     */
    public static final List<String> EFFECTS = List.of("badge", "glint", "outline", "assemble", "burst",
            "orbit", "ring", "stamp", "float", "return");
    /** The first template is the editor's blank starting point; each has at least one track. */
    public static final List<String> TEMPLATES = List.of("gentle", "celebrate", "shine", "stamp", "turn", "assemble");

    // Presentations use a 320x240 stage; the icon sits centred in a 128 box, bursts in a 200 box.
    private static final int STAGE_WIDTH = 320;
    private static final int STAGE_HEIGHT = 240;
    private static final int ICON = 128;
    private static final int WIDE = 200;

    private BadgePresentationPresets() {
    }

    /**
     * A new track of the effect running over the whole presentation, centred on the stage and
     * still (its "from" and "to" poses are equal). The id is random, so tracks added to one
     * presentation never collide; the name stays blank so the editor shows the effect's name.
     */
    public static JsonObject track(String effect, int durationTicks) {
        String kind = EFFECTS.contains(effect) ? effect : "badge";
        int size = List.of("burst", "orbit", "ring").contains(kind) ? WIDE : ICON;
        JsonObject track = new JsonObject();
        track.addProperty("id", UUID.randomUUID().toString());
        track.addProperty("name", "");
        track.addProperty("kind", "cobble_npc:badge" + (kind.equals("badge") ? "" : "_" + kind));
        track.addProperty("startTick", 0);
        track.addProperty("endTick", Math.max(1, Math.min(600, durationTicks)));
        track.addProperty("w", size);
        track.addProperty("h", size);
        track.addProperty("z", 0);
        track.addProperty("easing", "ease_out");
        track.add("from", pose((STAGE_WIDTH - size) / 2F, (STAGE_HEIGHT - size) / 2F, 1, 1));
        track.add("to", pose((STAGE_WIDTH - size) / 2F, (STAGE_HEIGHT - size) / 2F, 1, 1));
        track.add("params", new JsonObject());
        return track;
    }

    /**
     * A fresh copy of a template, without id or revision (the caller gives those). An unknown
     * name gives the first template. The name is a translation key, so each client shows it in
     * its own language until someone renames the copy.
     */
    public static JsonObject create(String template) {
        String name = TEMPLATES.contains(template) ? template : TEMPLATES.getFirst();
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 1);
        root.addProperty("name", "");
        root.addProperty("nameKey", "badge.cobble_npc.visual.preset_" + name);
        root.addProperty("stageWidth", STAGE_WIDTH);
        root.addProperty("stageHeight", STAGE_HEIGHT);
        root.addProperty("fit", "contain");
        JsonArray tracks = new JsonArray();
        root.add("tracks", tracks);
        switch (name) {
            case "celebrate" -> {
                root.addProperty("durationTicks", 60);
                // Keys make the icon pop in over the first 14 ticks and then hold.
                JsonObject icon = subject("badge", 60, "linear");
                JsonArray keys = new JsonArray();
                keys.add(key(0, .2F, 0, "linear"));
                keys.add(key(14, 1, 1, "back_out"));
                keys.add(key(60, 1, 1, "linear"));
                icon.add("keys", keys);
                tracks.add(icon);
                tracks.add(effect("ring", "ring", 4, 30, 1));
                JsonObject burst = effect("burst", "burst", 6, 40, 2);
                burst.getAsJsonObject("params").addProperty("count", 24);
                tracks.add(burst);
                tracks.add(effect("glint", "glint", 30, 60, 3));
                tracks.add(sound("fanfare", "minecraft:ui.toast.challenge_complete", 6));
            }
            case "shine" -> {
                root.addProperty("durationTicks", 50);
                JsonObject icon = subject("badge", 50, "linear");
                icon.addProperty("fadeInTicks", 12);
                tracks.add(icon);
                tracks.add(effect("outline", "outline", 10, 50, 1));
                tracks.add(effect("glint", "glint", 20, 50, 2));
            }
            case "stamp" -> {
                root.addProperty("durationTicks", 40);
                JsonObject icon = subject("stamp", 40, "ease_in");
                icon.add("from", centred(ICON, 1.6F, 0));
                tracks.add(icon);
                tracks.add(effect("ring", "ring", 8, 32, 1));
            }
            case "turn" -> {
                // Yaw past 90 shows the back face, so one full turn shows both sides.
                root.addProperty("durationTicks", 60);
                JsonObject icon = subject("badge", 60, "ease_in_out");
                icon.getAsJsonObject("to").addProperty("yaw", 360);
                tracks.add(icon);
            }
            case "assemble" -> {
                root.addProperty("durationTicks", 50);
                tracks.add(subject("assemble", 50, "ease_out"));
                tracks.add(effect("glint", "glint", 36, 50, 1));
            }
            default -> {
                root.addProperty("durationTicks", 40);
                JsonObject icon = subject("badge", 40, "ease_out");
                icon.add("from", centred(ICON, .6F, 0));
                tracks.add(icon);
                tracks.add(effect("glint", "glint", 16, 40, 1));
            }
        }
        return root;
    }

    /**
     * The fixed id of a built-in template: a name-based UUID, the same wherever it is computed.
     */
    static String id(String template) {
        return UUID.nameUUIDFromBytes(("cobble_npc:badge_presentation/" + template).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The template whose fixed id this is, or "" for any other id. */
    static String template(String id) {
        for (String template : TEMPLATES) if (id(template).equals(id)) return template;
        return "";
    }

    /** The icon track; the player prefers the icon track named "subject" for its static frame. */
    private static JsonObject subject(String effect, int duration, String easing) {
        JsonObject track = track(effect, duration);
        track.addProperty("id", "subject");
        track.addProperty("easing", easing);
        return track;
    }

    private static JsonObject effect(String effect, String id, int start, int end, int z) {
        JsonObject track = track(effect, end);
        track.addProperty("id", id);
        track.addProperty("startTick", start);
        track.addProperty("z", z);
        return track;
    }

    private static JsonObject sound(String id, String sound, int start) {
        JsonObject track = track("badge", 600);
        track.addProperty("id", id);
        track.addProperty("kind", "sound");
        track.addProperty("startTick", start);
        track.addProperty("endTick", start + 1);
        JsonObject params = track.getAsJsonObject("params");
        params.addProperty("sound", sound);
        params.addProperty("volume", 0.7F);
        params.addProperty("pitch", 1.0F);
        return track;
    }

    private static JsonObject key(int tick, float scale, float alpha, String easing) {
        JsonObject key = centred(ICON, scale, alpha);
        key.addProperty("tick", tick);
        key.addProperty("easing", easing);
        return key;
    }

    private static JsonObject centred(int size, float scale, float alpha) {
        return pose((STAGE_WIDTH - size) / 2F, (STAGE_HEIGHT - size) / 2F, scale, alpha);
    }

    private static JsonObject pose(float x, float y, float scale, float alpha) {
        JsonObject pose = new JsonObject();
        pose.addProperty("x", x);
        pose.addProperty("y", y);
        pose.addProperty("scale", scale);
        pose.addProperty("rotation", 0);
        pose.addProperty("alpha", alpha);
        return pose;
    }
}
