/*
 * Builds the ordered list of editable fields an inspector shows for one scene element. The list
 * depends on the role: the scene itself, a camera path point, or a clip in the events, cameras,
 * audio or overlay tracks. Each Field carries its JSON key, a default string, a numeric flag, a
 * time flag and a comma-separated option list that is empty for free-form input. Overlay clips
 * start from a full superset of fields, which is then narrowed by the clip's "type" property. The
 * JsonObject argument is read only on that overlay branch.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class SceneInspectorSchema {
    /**
     * Time fields set both number and seconds, option fields set neither, and an empty options
     * string means the value is typed freely.
     */
    @Environment(EnvType.CLIENT)
    record Field(String key, String fallback, boolean number, boolean seconds, String options) {
        /**
         * Dotted keys pass through unchanged, so "anchorPosition.x" yields the translation key
         * "dochi.scene.field.anchorPosition.x".
         */
        String label() {
            return "dochi.scene.field." + key;
        }
    }

    private SceneInspectorSchema() {
    }

    private static Field text(String key, String fallback) {
        return new Field(key, fallback, false, false, "");
    }

    private static Field number(String key, String fallback) {
        return new Field(key, fallback, true, false, "");
    }

    private static Field time(String key, String fallback) {
        return new Field(key, fallback, true, true, "");
    }

    private static Field option(String key, String fallback, String options) {
        return new Field(key, fallback, false, false, options);
    }

    /**
     * role is compared with equals, so it must be non-null. A true point flag wins over every role
     * except "scene". Any role other than events, cameras or audio falls through to the overlay
     * branch, where object must be non-null.
     */
    static List<Field> fields(String role, boolean point, JsonObject object) {
        if (role.equals("scene")) return List.of(
                text("id", "scene"), text("name", ""), time("duration", "200"),
                option("anchor", "player", "player,position"),
                option("origin", "eyes", "eyes,feet"), text("dimension", ""),
                number("anchorPosition.x", "0"), number("anchorPosition.y", "64"),
                number("anchorPosition.z", "0"), number("anchorYaw", "0"),
                option("conflict", "replace", "replace,ignore"),
                option("skippable", "true", "true,false"), option("hideHud", "true", "true,false"),
                option("lockInput", "true", "true,false"), text("gui", ""));
        if (point) return List.of(time("time", "0"), option("space", "local", "local,offset,absolute"),
                number("x", "0"), number("y", "0"), number("z", "0"), number("yaw", "0"),
                number("pitch", "0"), number("roll", "0"), number("fov", "70"),
                option("curve", "linear", "linear,smooth,hold"), option("easing", "linear", "linear,in,out,in_out"));
        // The list is mutable because the overlay branch rewrites and filters it in place; track,
        // id and enabled lead every non-point track role.
        List<Field> fields = new ArrayList<>();
        fields.add(text("track", ""));
        fields.add(text("id", ""));
        fields.add(option("enabled", "true", "true,false"));
        // Events sit at a single instant, so they get one time field instead of the start/end span
        // added below.
        if (role.equals("events")) {
            fields.add(time("time", "0"));
            fields.add(text("type", "dochi:command"));
            fields.add(text("command", ""));
            return fields;
        }
        fields.add(time("start", "0"));
        fields.add(time("end", "60"));
        if (role.equals("cameras")) {
            fields.addAll(List.of(option("mode", "path", "path,follow,orbit"),
                    option("space", "local", "local,offset,absolute"), text("target", ""),
                    option("lookAt", "false", "true,false"), number("distance", "4"),
                    number("orbitDegrees", "90"), number("targetOffset.x", "0"),
                    number("targetOffset.y", "0"), number("targetOffset.z", "0"),
                    option("fullRotation", "false", "true,false")));
            return fields;
        }
        if (role.equals("audio")) {
            fields.addAll(List.of(text("resource", ""), number("volume", "1"), number("pitch", "1"),
                    option("loop", "false", "true,false"), time("fadeIn", "0"), time("fadeOut", "0")));
            return fields;
        }
        // Superset of every overlay type's fields; the type-specific trimming below decides which
        // survive.
        fields.addAll(List.of(
                text("text", ""), text("speaker", ""), text("translate", ""), text("resource", ""),
                time("fadeIn", "0"), time("fadeOut", "0"), number("opacity", "1"),
                text("color", "#FFFFFF"), number("x", "0.5"), number("y", "0.85"),
                number("width", "0.8"), number("height", "0.2"), number("scale", "1"),
                number("charsPerSecond", "0"), option("align", "center", "left,center,right"),
                option("background", "true", "true,false"), text("backgroundColor", "#000000"),
                number("layer", "0"), number("amplitude", "1"), number("frequency", "4")));
        // A missing type is treated as a subtitle, and any unrecognised type also falls into the
        // default keep set.
        String type = object.has("type") ? object.get("type").getAsString() : "subtitle";
        Set<String> keep = switch (type) {
            case "letterbox" -> Set.of("color", "height", "slideIn", "slideOut", "slideEasing");
            case "fade" -> Set.of("color");
            case "image" -> Set.of("resource", "x", "y", "width", "height");
            case "shake" -> Set.of("amplitude", "frequency");
            default -> Set.of("text", "speaker", "translate", "color", "x", "y", "width", "height",
                    "scale", "charsPerSecond", "align", "background", "backgroundColor");
        };
        // Fade and letterbox default to black instead of white; replaceAll keeps the color field
        // at its position in the list.
        if (type.equals("fade") || type.equals("letterbox"))
            fields.replaceAll(field -> field.key().equals("color") ? text("color", "#000000") : field);
        // Slide fields exist only for letterbox and are appended after the superset; they are in
        // its keep set, so the filter below leaves them.
        if (type.equals("letterbox")) fields.addAll(List.of(time("slideIn", "0"), time("slideOut", "0"),
                option("slideEasing", "linear", "linear,in,out,in_out")));
        // Keeps the shared timing and layer keys plus the type's keep set. For "shake" the result
        // is track, id, enabled, start, end, fadeIn, fadeOut, opacity, layer, amplitude,
        // frequency.
        fields.removeIf(field -> !Set.of("track", "id", "enabled", "start", "end", "fadeIn",
                "fadeOut", "opacity", "layer").contains(field.key()) && !keep.contains(field.key()));
        return fields;
    }
}
