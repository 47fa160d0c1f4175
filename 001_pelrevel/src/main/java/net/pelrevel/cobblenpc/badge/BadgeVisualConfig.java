package net.pelrevel.cobblenpc.badge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.pelrevel.dce.core.api.presentation.PresentationTimeline;
import net.pelrevel.dce.core.api.presentation.VisualPresentation;

/**
 * The visual settings a catalog object (the root, a set or an entry) carries for itself:
 * <ul>
 *   <li>{@code "presentations"}: event to presentation id ("none" plays nothing),</li>
 *   <li>{@code "host"}: where an earned notice shows, "overlay" (HUD) or "popup" (own screen),</li>
 *   <li>{@code "gui"}: role (case, detail, acquire) to the GUI file in the "gui" kind,</li>
 *   <li>{@code "display"}: the {@link BadgeDisplayOptions} per context.</li>
 * </ul>
 * A blank or absent value inherits: an entry from its set, a set's GUI from the root, and in the
 * end the built-in default. Editors write blank values for "inherit", so both forms mean the same.
 */
public final class BadgeVisualConfig {
    /** The moments a badge presentation plays: when a badge is earned, and when it is inspected. */
    public static final List<String> EVENTS = List.of("acquire", "inspect");
    private static final List<String> HOSTS = List.of("overlay", "popup");
    private static final int MAX_GUI_PATH = 200;
    private static final boolean AVAILABLE = probe();

    private BadgeVisualConfig() {
    }

    /**
     * True when core has its visual presentation API. An older core lacks it; the badge feature
     * then still works with static cases and no animated presentations.
     */
    public static boolean available() {
        return AVAILABLE;
    }

    private static boolean probe() {
        try {
            // Class literals link the classes; an older core without them throws LinkageError here.
            return VisualPresentation.class.getName() != null && PresentationTimeline.class.getName() != null;
        } catch (LinkageError olderCore) {
            return false;
        }
    }

    /**
     * The child object under the key, live, so changes to it reach the parent. A missing or
     * non-object value gives a new detached object, which the caller adds back when it keeps it.
     */
    public static JsonObject object(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : new JsonObject();
    }

    /**
     * The GUI file used for the role: the set's own, else the catalog root's, else the role's
     * bundled default file.
     */
    public static String gui(JsonObject root, JsonObject set, String role) {
        String own = BadgeCatalog.text(object(set, "gui"), role).trim();
        if (!own.isEmpty()) return own;
        String shared = BadgeCatalog.text(object(root, "gui"), role).trim();
        return shared.isEmpty() ? BadgeGuiDefinitions.file(role) : shared;
    }

    /** The presentation the object itself binds to the event, or "" when it inherits. */
    public static String local(JsonObject target, String event) {
        return BadgeCatalog.text(object(target, "presentations"), event);
    }

    /**
     * The bound presentation for the event, the entry's binding winning over the set's; "" when
     * neither binds one, in which case the caller uses {@link #defaultPresentation}.
     */
    public static String resolve(JsonObject set, JsonObject entry, String event) {
        String own = local(entry, event);
        return own.isBlank() ? local(set, event) : own;
    }

    /**
     * The built-in presentation for an event: trophies are presented differently from badges
     * when earned; inspecting turns either around so its back shows. A missing entry counts as a
     * badge.
     */
    public static String defaultPresentation(JsonObject entry, String event) {
        if (!"acquire".equals(event)) return BadgePresentationPresets.id("turn");
        return BadgePresentationPresets.id("trophy".equals(BadgeCatalog.text(entry, "kind")) ? "shine" : "celebrate");
    }

    /** Binds a presentation id (or "none") to the event; a blank id removes the binding. */
    public static void bind(JsonObject target, String event, String id) {
        JsonObject bindings = object(target, "presentations");
        if (id == null || id.isBlank()) bindings.remove(event);
        else bindings.addProperty(event, id);
        target.add("presentations", bindings);
    }

    /** The object's own host, or "" when it inherits. */
    public static String localHost(JsonObject target) {
        return BadgeCatalog.text(target, "host");
    }

    /** Sets the object's own host; a blank value removes it, so the object inherits again. */
    public static void host(JsonObject target, String value) {
        if (value == null || value.isBlank()) target.remove("host");
        else target.addProperty("host", value);
    }

    /** The host in effect: the entry's, else the set's, else the HUD overlay. */
    static String host(JsonObject set, JsonObject entry) {
        String own = localHost(entry);
        if (own.isBlank()) own = localHost(set);
        return HOSTS.contains(own) ? own : HOSTS.getFirst();
    }

    /**
     * Checks the visual settings of one catalog object. Absent keys are fine; present ones must
     * have the shape described on this class, with known events, roles, hosts and choices.
     */
    public static void validate(JsonObject target) {
        if (target.has("presentations")) {
            for (Map.Entry<String, JsonElement> binding : entries(target, "presentations")) {
                String id = string(binding.getValue());
                if (!EVENTS.contains(binding.getKey()) || id == null
                        || !(id.isBlank() || id.equals("none") || BadgeCatalog.validId(id)))
                    throw new IllegalArgumentException("badge_visual_binding");
            }
        }
        if (target.has("host")) {
            String host = string(target.get("host"));
            if (host == null || !(host.isBlank() || HOSTS.contains(host))) throw new IllegalArgumentException("badge_visual_host");
        }
        if (target.has("gui")) {
            for (Map.Entry<String, JsonElement> binding : entries(target, "gui")) {
                String path = string(binding.getValue());
                if (!BadgeDisplayOptions.CONTEXTS.contains(binding.getKey()) || path == null || path.length() > MAX_GUI_PATH
                        || path.codePoints().anyMatch(Character::isISOControl))
                    throw new IllegalArgumentException("badge_visual_gui");
            }
        }
        if (target.has("display")) {
            for (Map.Entry<String, JsonElement> context : entries(target, "display")) {
                if (!BadgeDisplayOptions.CONTEXTS.contains(context.getKey()) || !context.getValue().isJsonObject())
                    throw new IllegalArgumentException("badge_display_options");
                for (Map.Entry<String, JsonElement> option : context.getValue().getAsJsonObject().entrySet()) {
                    List<String> choices = BadgeDisplayOptions.CHOICES.get(option.getKey());
                    String value = string(option.getValue());
                    if (choices == null || value == null || !(value.isBlank() || choices.contains(value)))
                        throw new IllegalArgumentException("badge_display_options");
                }
            }
        }
    }

    private static Iterable<Map.Entry<String, JsonElement>> entries(JsonObject target, String key) {
        if (!target.get(key).isJsonObject()) throw new IllegalArgumentException("badge_visual_" + key);
        return target.getAsJsonObject(key).entrySet();
    }

    /** The value as a string, or null when it is not a JSON string. */
    private static String string(JsonElement value) {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : null;
    }
}
