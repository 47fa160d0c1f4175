/*
 * Loads the custom Poké Ball item definitions from a JSON object keyed by item ID, where each
 * value names a base ball and an initial style, and turns them into validated Entry records. load
 * builds every entry and then validateBases re-checks the whole set, so a file with any bad entry
 * ends in an exception instead of a partial map. snapshot later lays saved per-ball style
 * overrides over those initial styles to build a PokeBallDesigns.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PokeBallRegistrations {
    private static final String NAMESPACE = "dochi_cobblemon_editor:";
    public static final String FILE = "dochi_cobblemon_editor/pokeball_items.json";
    /**
     * The compact constructor rejects a base missing from PokeBallDesigns.BASE_BALLS and a null
     * style, so every Entry names a known base.
     */
    public record Entry(String base, PokeBallDesigns.Style initialStyle) {
        public Entry { if (!PokeBallDesigns.BASE_BALLS.contains(base) || initialStyle == null) throw new IllegalArgumentException("invalid ball definition"); }
    }
    private PokeBallRegistrations() {}

    /**
     * Adds the namespace prefix when it is absent. The part after the prefix must be a lowercase
     * letter followed by up to 47 lowercase letters, digits or underscores, so 1 to 48 characters;
     * "gold_ball" passes, while "Gold" or "9ball" throws.
     */
    public static String itemId(String value) {
        String id = value.startsWith(NAMESPACE) ? value : NAMESPACE + value;
        if (!id.substring(NAMESPACE.length()).matches("[a-z][a-z0-9_]{0,47}")) throw new IllegalArgumentException("invalid custom ball item ID");
        return id;
    }
    /**
     * Splits on underscores and capitalises each word, skipping empty pieces so doubled or edge
     * underscores add no extra spaces: "great__ball_" gives "Great Ball".
     */
    public static String displayName(String itemPath) {
        StringBuilder result = new StringBuilder(itemPath.length());
        for (String word : itemPath.split("_")) {
            if (word.isEmpty()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0)))
                    .append(word.substring(1));
        }
        return result.toString();
    }
    /**
     * Caps the set at 64 entries and requires each key to already carry the prefix, because id
     * must equal itemId(id); a bare "gold_ball" fails here even though itemId accepts it.
     */
    static void validateBases(Map<String, String> definitions) {
        if (definitions.size() > 64) throw new IllegalArgumentException("too many custom balls");
        definitions.forEach((id, base) -> {
            if (!id.equals(itemId(id)) ||
                    !PokeBallDesigns.BASE_BALLS.contains(base))
                throw new IllegalArgumentException("invalid custom ball");
        });
    }

    /**
     * A missing file means no custom balls, and files over 900,000 bytes are refused before they
     * are read. initialStyle is turned back into JSON text so readStyle can parse it. A missing
     * "base" or "initialStyle" member ends in a runtime exception. The returned map is
     * unmodifiable.
     */
    public static Map<String, Entry> load(Path path) throws IOException {
        if (Files.notExists(path)) return Map.of();
        if (Files.size(path) > 900_000) throw new IOException("ball registry file too large");
        JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry :
                root.entrySet()) {
            JsonObject item = entry.getValue().getAsJsonObject();
            entries.put(entry.getKey(), new Entry(
                    item.get("base").getAsString(),
                    PokeBallDesigns.readStyle(item.get("initialStyle").toString())));
        }
        validateBases(bases(entries));
        return Map.copyOf(entries);
    }
    static Map<String, String> bases(Map<String, Entry> entries) {
        LinkedHashMap<String, String> bases = new LinkedHashMap<>();
        entries.forEach((id, entry) -> bases.put(id, entry.base()));
        return bases;
    }
    /**
     * Uses the override saved under the same ID when overrides has one, and the definition's
     * initial style otherwise; override IDs with no definition are dropped.
     */
    static PokeBallDesigns snapshot(PokeBallDesigns overrides, Map<String, Entry> definitions) {
        LinkedHashMap<String, PokeBallDesigns.Style> styles = new LinkedHashMap<>();
        definitions.forEach((id, entry) -> styles.put(id,
                overrides.balls().getOrDefault(id, entry.initialStyle())));
        return new PokeBallDesigns(styles, bases(definitions));
    }
}
