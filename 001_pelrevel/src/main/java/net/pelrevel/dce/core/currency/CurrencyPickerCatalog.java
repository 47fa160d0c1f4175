/*
 * Holds the currency definitions from the server's index and filters them for a picker.
 * replaceServerIndex parses each entry of the index JSON and keeps the first definition per
 * non-blank id. It stores them sorted by id in an unmodifiable list, which definitions() and
 * filter() then read.
 */
package net.pelrevel.dce.core.currency;

import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.function.Function;

/** Cached server currency index for the currency picker. */
public final class CurrencyPickerCatalog {
    public static final String JSON_KIND = "currency_index";

    private List<CurrencyDefinition> definitions = List.of();

    public void replaceServerIndex(String json) {
        TreeMap<String, CurrencyDefinition> unique = new TreeMap<>();
        for (CurrencyDefinitionService.Entry entry :
                CurrencyDefinitionService.parseServerIndex(json)) {
            // Each entry's JSON root is re-serialized and parsed on its own, so a malformed entry
            // is skipped without losing the rest.
            try {
                CurrencyDefinition value = CurrencyDefinition.fromJson(
                        entry.root().toString());
                if (value != null
                        && value.id() != null
                        && !value.id().isBlank()) {
                    unique.putIfAbsent(value.id(), value);
                }
            } catch (RuntimeException ignored) {
                // Skip entries that fail to parse.
            }
        }
        definitions = List.copyOf(unique.values());
    }

    public List<CurrencyDefinition> definitions() {
        return definitions;
    }

    public List<CurrencyDefinition> filter(
            String query,
            Function<CurrencyDefinition, String> displayName) {
        String clean = query == null
                ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Otherwise a definition matches when its id, name and supplied display name, joined with
        // spaces and lowercased, contain the trimmed query.
        if (clean.isEmpty()) {
            return definitions;
        }
        return definitions.stream()
                .filter(value -> (value.id()
                        + " " + value.name()
                        + " " + displayName.apply(value))
                        .toLowerCase(Locale.ROOT)
                        .contains(clean))
                .toList();
    }
}
