/*
 * Keeps the trainer list's filter and sort choices and applies them to JSON rows. In the wins and
 * names groups each option is a toggle, and "all" stands for every other option of the group. sort
 * holds a single Order. All three groups are addressed by the string ids from options.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class DrmAdminTrainerFilters {
    private final EnumSet<Choice> selected = EnumSet.allOf(Choice.class);
    private Order order = Order.NAME;

    /**
     * Any group other than wins or names, "sort" included, gets the sort options.
     */
    static List<String> options(String group) {
        return switch (group) {
            case "wins" -> List.of("all", "zero", "positive");
            case "names" -> List.of("all", "known", "unknown");
            default -> List.of("name", "wins_desc", "wins_asc");
        };
    }

    boolean checked(String group, String id) {
        if ("sort".equals(group)) return order.name().equalsIgnoreCase(id);
        // "all" counts as checked exactly when every other option of the group is.
        if ("all".equals(id)) return options(group).stream().skip(1).allMatch(value -> checked(group, value));
        return selected.contains(choice(id));
    }

    void choose(String group, String id) {
        if (!options(group).contains(id)) return;
        if ("sort".equals(group)) order = Order.valueOf(id.toUpperCase(Locale.ROOT));
        else if ("all".equals(id)) {
            // Choosing "all" clears both options when both are set and sets both otherwise, where
            // subList(1, 3) is the two options after "all".
            boolean clear = checked(group, id);
            for (String value : options(group).subList(1, 3)) {
                if (clear) selected.remove(choice(value));
                else selected.add(choice(value));
            }
        } else {
            Choice value = choice(id);
            // Other ids toggle: remove returns false when the choice was absent, so it is then
            // added.
            if (!selected.remove(value)) selected.add(value);
        }
    }

    String summary(String group) {
        if ("sort".equals(group)) return order.name().toLowerCase(Locale.ROOT);
        if (checked(group, "all")) return "all";
        // With only positive selected this gives "positive", and with nothing selected it gives
        // "none".
        return options(group).stream().skip(1).filter(id -> checked(group, id)).findFirst().orElse("none");
    }

    List<JsonObject> apply(List<JsonObject> source) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject row : source) {
            // Each row falls into exactly one wins choice and one names choice, so deselecting
            // both options of a group hides every row.
            boolean winMatch = selected.contains(wins(row) == 0 ? Choice.ZERO : Choice.POSITIVE);
            boolean nameMatch = selected.contains(name(row).isBlank() ? Choice.UNKNOWN : Choice.KNOWN);
            if (winMatch && nameMatch) result.add(row);
        }
        // Unnamed rows sort after named ones, and names compare case-insensitively. The id breaks
        // ties so equal names still get a fixed order.
        Comparator<JsonObject> names = Comparator
                .comparing((JsonObject row) -> name(row).isBlank())
                .thenComparing(DrmAdminTrainerFilters::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(row -> text(row, "id"));
        Comparator<JsonObject> counts = Comparator
                .comparingInt(DrmAdminTrainerFilters::wins);
        result.sort(switch (order) {
            case NAME -> names;
            case WINS_DESC -> counts.reversed().thenComparing(names);
            case WINS_ASC -> counts.thenComparing(names);
        });
        return List.copyOf(result);
    }

    static String name(JsonObject row) {
        String name = text(row, "name").strip();
        if (name.isBlank()) name = text(row, "title").strip();
        // A UUID-shaped name or title counts as unknown, so "Red" stays while a bare id string
        // becomes "".
        return name.matches("(?i)[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}") ? "" : name;
    }

    private static Choice choice(String id) {
        return Choice.valueOf(id.toUpperCase(Locale.ROOT));
    }

    private static int wins(JsonObject row) {
        // Missing, non-numeric or negative values all count as zero wins.
        try { return Math.max(0, row.get("value").getAsInt()); } catch (RuntimeException ignored) { return 0; }
    }

    private static String text(JsonObject row, String key) {
        try { return row.get(key).getAsString(); } catch (RuntimeException ignored) { return ""; }
    }

    @Environment(EnvType.CLIENT)
    enum Choice { ZERO, POSITIVE, KNOWN, UNKNOWN }
    @Environment(EnvType.CLIENT)
    enum Order { NAME, WINS_DESC, WINS_ASC }
}
