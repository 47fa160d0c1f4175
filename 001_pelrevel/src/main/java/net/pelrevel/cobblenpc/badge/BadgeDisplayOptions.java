package net.pelrevel.cobblenpc.badge;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

/**
 * What a badge screen shows of an entry, per context (the case, the detail view, the earned
 * notice). Each option is stored under {@code "display"} → context → key on the set, and may be
 * overridden on the entry; a blank or unknown value inherits, and with nothing stored the first
 * choice of the option applies. Owned badges always show as themselves: the options decide how
 * much an unowned badge gives away.
 */
public final class BadgeDisplayOptions {
    /** The contexts, which are also the GUI roles of a set. */
    public static final List<String> CONTEXTS = List.of("case", "detail", "acquire");
    /**
     * The values each option takes; the first is the default. "owned" means "only once owned".
     * locked and emptyFrame are case options: how an unowned slot looks, and whether an empty
     * slot keeps its frame.
     */
    public static final Map<String, List<String>> CHOICES = Map.of(
            "name", List.of("show", "owned"),
            "description", List.of("owned", "show", "hidden"),
            "date", List.of("date", "datetime", "hidden"),
            "owned", List.of("show", "hidden"),
            "emptyDescription", List.of("placeholder", "blank"),
            "progress", List.of("show", "hidden"),
            "locked", List.of("dim", "gray", "silhouette", "original", "empty", "hidden"),
            "emptyFrame", List.of("show", "hidden"));
    private static final String UNKNOWN_NAME = "???";

    private BadgeDisplayOptions() {
    }

    /**
     * The object's own options for the context, live when stored (so it may be read freely), or a
     * new detached object when the object has none.
     */
    public static JsonObject local(JsonObject target, String context) {
        return BadgeVisualConfig.object(BadgeVisualConfig.object(target, "display"), context);
    }

    /** Stores one option on the object; a blank value removes it, so the object inherits again. */
    public static void put(JsonObject target, String context, String key, String value) {
        JsonObject display = BadgeVisualConfig.object(target, "display");
        JsonObject options = BadgeVisualConfig.object(display, context);
        if (value == null || value.isBlank()) options.remove(key);
        else options.addProperty(key, value);
        display.add(context, options);
        target.add("display", display);
    }

    /** The option in effect: the entry's, else the set's, else the default. Either may be null. */
    public static String value(JsonObject set, JsonObject entry, String context, String key) {
        List<String> choices = CHOICES.get(key);
        String own = BadgeCatalog.text(local(entry, context), key);
        if (choices.contains(own)) return own;
        String inherited = BadgeCatalog.text(local(set, context), key);
        return choices.contains(inherited) ? inherited : choices.getFirst();
    }

    /**
     * How the entry's icon is drawn in the case: "original" when owned, otherwise the locked
     * option, one of the texture modes or "empty" (frame only) or "hidden" (no slot).
     */
    public static String locked(JsonObject set, JsonObject entry, boolean owned) {
        return owned ? "original" : value(set, entry, "case", "locked");
    }

    /** An unowned entry shown as an empty frame or not at all cannot be selected or searched. */
    public static boolean selectable(JsonObject set, JsonObject entry, boolean owned) {
        String mode = locked(set, entry, owned);
        return !mode.equals("empty") && !mode.equals("hidden");
    }

    /** Whether a "show / owned / hidden" style option shows its part for this entry. */
    public static boolean visible(JsonObject set, JsonObject entry, String context, String key, boolean owned) {
        return switch (value(set, entry, context, key)) {
            case "show" -> true;
            case "owned" -> owned;
            default -> false;
        };
    }

    /**
     * The name shown for the entry: its own name when owned or when names are public; otherwise
     * its locked name, or "???" when it has none.
     */
    public static String name(JsonObject set, JsonObject entry, String context, boolean owned) {
        if (owned || value(set, entry, context, "name").equals("show")) return BadgeCatalog.text(entry, "name");
        String locked = BadgeCatalog.text(entry, "lockedName");
        return locked.isBlank() ? UNKNOWN_NAME : locked;
    }

    /** When the badge was earned, in epoch milliseconds, or 0 when it is not owned. */
    public static long acquired(JsonObject owned, String id) {
        try {
            return owned != null && owned.has(id) ? owned.getAsJsonObject(id).get("acquiredAt").getAsLong() : 0L;
        } catch (RuntimeException malformed) {
            return 0L;
        }
    }

    /** The date (and time) in the zone, "" for no date; numeric, so it reads the same in any language. */
    public static String date(long acquiredAt, boolean withTime, ZoneId zone) {
        if (acquiredAt <= 0L) return "";
        return DateTimeFormatter.ofPattern(withTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").withZone(zone)
                .format(Instant.ofEpochMilli(acquiredAt));
    }
}
