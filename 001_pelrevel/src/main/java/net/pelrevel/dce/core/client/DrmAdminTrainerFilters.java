/*
 * Filters and sorts trainer rows, given as JSON objects, using three option groups: "wins" and
 * "names" are multi-select sets over Choice, and "sort" picks one Order. Each group's list starts
 * with a pseudo option "all", which counts as checked only when both real options are. apply keeps
 * a row only when both its wins bucket and its name bucket are selected, then sorts the rows by
 * the current order.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

final class DrmAdminTrainerFilters {
    enum Choice { ZERO, POSITIVE, KNOWN, UNKNOWN }
    enum Order { NAME, WINS_DESC, WINS_ASC }

    /**
     * Starts with every choice selected, so apply initially keeps all rows.
     */
    private final EnumSet<Choice> selected = EnumSet.allOf(Choice.class);
    private Order order = Order.NAME;

    static List<String> options(String group) {
        return switch (group) {
            case "wins" -> List.of("all", "zero", "positive");
            case "names" -> List.of("all", "known", "unknown");
            // Any group other than "wins" and "names" is treated as the sort group.
            default -> List.of("name", "wins_desc", "wins_asc");
        };
    }

    boolean checked(String group, String id) {
        if ("sort".equals(group)) return order.name().equalsIgnoreCase(id);
        if ("all".equals(id)) {
            return options(group).stream().skip(1).allMatch(value -> checked(group, value));
        }
        return selected.contains(choice(id));
    }

    void choose(String group, String id) {
        // Ids not listed for the group are ignored, which also keeps valueOf from receiving
        // unknown names.
        if (!options(group).contains(id)) return;
        if ("sort".equals(group)) {
            order = Order.valueOf(id.toUpperCase(Locale.ROOT));
        } else if ("all".equals(id)) {
            // If both real options were checked, "all" clears them; otherwise it selects both.
            // Example: with only "zero" selected, choosing "all" adds "positive".
            boolean clear = checked(group, id);
            for (String value : options(group).subList(1, 3)) {
                if (clear) selected.remove(choice(value));
                else selected.add(choice(value));
            }
        } else {
            Choice value = choice(id);
            // Toggle: remove the choice if present, otherwise add it.
            if (!selected.remove(value)) selected.add(value);
        }
    }

    String summary(String group) {
        if ("sort".equals(group)) return order.name().toLowerCase(Locale.ROOT);
        if (checked(group, "all")) return "all";
        // With one of the two options checked this returns its id; with neither it returns "none".
        return options(group).stream().skip(1)
                .filter(id -> checked(group, id))
                .findFirst().orElse("none");
    }

    List<JsonObject> apply(List<JsonObject> source) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject row : source) {
            if (selected.contains(wins(row) == 0 ? Choice.ZERO : Choice.POSITIVE)
                    && selected.contains(name(row).isBlank()
                    ? Choice.UNKNOWN : Choice.KNOWN)) {
                result.add(row);
            }
        }
        // Rows with a known name come before unknown ones because false sorts before true, then
        // names sort ignoring case, with id as the tiebreak.
        Comparator<JsonObject> names = Comparator
                .comparing((JsonObject row) -> name(row).isBlank())
                .thenComparing(DrmAdminTrainerFilters::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(row -> text(row, "id"));
        Comparator<JsonObject> counts = Comparator.comparingInt(DrmAdminTrainerFilters::wins);
        result.sort(switch (order) {
            case NAME -> names;
            // Rows with equal win counts fall back to the name order.
            case WINS_DESC -> counts.reversed().thenComparing(names);
            case WINS_ASC -> counts.thenComparing(names);
        });
        return List.copyOf(result);
    }

    static String name(JsonObject row) {
        String name = text(row, "name").strip();
        if (name.isBlank()) name = text(row, "title").strip();
        // Uses the title when the name is blank; a value shaped like a UUID counts as unknown and
        // becomes an empty string.
        return name.matches("(?i)[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}") ? "" : name;
    }

    private static Choice choice(String id) {
        return Choice.valueOf(id.toUpperCase(Locale.ROOT));
    }

    private static int wins(JsonObject row) {
        try {
            // Negative, missing or non-numeric values all count as zero wins.
            return Math.max(0, row.get("value").getAsInt());
        } catch (RuntimeException invalid) {
            return 0;
        }
    }

    private static String text(JsonObject row, String key) {
        try {
            return row.get(key).getAsString();
        } catch (RuntimeException invalid) {
            return "";
        }
    }
}
