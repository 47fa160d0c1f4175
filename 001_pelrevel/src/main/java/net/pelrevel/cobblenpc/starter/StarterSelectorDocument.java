/*
 * Defines the immutable starter-selector profile: its identity, its dialogue settings, the starter
 * GUI path, the success actions and the list of starter options, with nested records for dialogue,
 * options and audio. Every compact constructor normalizes its input by trimming, truncating,
 * applying fallbacks, clamping numbers and copying JSON. Because each with* method goes back
 * through a constructor, an edited copy is re-normalized the same way. Accessors for JSON fields
 * return deep copies, so callers cannot change the stored state. The static string helpers (clean,
 * optional, token) and the GUI path helpers are shared by all of the nested records.
 */
package net.pelrevel.cobblenpc.starter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.EditorStyledText;

/**
 * Any instance satisfies these rules: an id token of at most 64 characters, a non-blank display
 * name, a non-null dialogue, a GUI path ending in ".json", at most 32 allowed success actions, and
 * 1 to 32 options with unique ids.
 */
public record StarterSelectorDocument(
        int schema,
        String id,
        String displayName,
        Dialogue dialogue,
        String starterGuiJsonPath,
        JsonArray grantSuccessActions,
        List<StarterOption> options
) {
    public static final int CURRENT_SCHEMA = 2;
    public static final int MAX_OPTIONS = 32;
    public static final int MAX_SUCCESS_ACTIONS = 32;
    public static final String DEFAULT_STARTER_GUI_PATH = "starter_selector_gui.json";
    /**
     * The success action types that are kept. normalizeSuccessActions silently drops any action
     * whose type is not in this set.
     */
    private static final Set<String> ALLOWED_SUCCESS_ACTION_TYPES =
            Set.of(
                    "tag",
                    "command",
                    "item",
                    "faction_score",
                    "advancement",
                    "ftb_task",
                    "ftb_complete"
            );

    /**
     * The schema passed in is ignored and replaced with CURRENT_SCHEMA, so a document read at an
     * older schema is upgraded simply by being constructed.
     */
    public StarterSelectorDocument {
        schema = CURRENT_SCHEMA;
        id = token(id, "starter_selector", 64);
        displayName = clean(displayName, "Starter Selector", 96);
        dialogue = dialogue == null ? Dialogue.defaults() : dialogue;
        starterGuiJsonPath = normalizeGuiPath(starterGuiJsonPath, DEFAULT_STARTER_GUI_PATH);
        grantSuccessActions = normalizeSuccessActions(grantSuccessActions);
        options = normalizeOptions(options);
    }

    public static StarterSelectorDocument defaults() {
        return new StarterSelectorDocument(
                CURRENT_SCHEMA,
                "default_starters",
                "Default Starters",
                Dialogue.defaults(),
                DEFAULT_STARTER_GUI_PATH,
                new JsonArray(),
                List.of(
                        StarterOption.sample(
                                "bulbasaur",
                                "Bulbasaur",
                                "A calm Grass-type partner.",
                                "cobblemon:bulbasaur"
                        ),
                        StarterOption.sample(
                                "charmander",
                                "Charmander",
                                "A spirited Fire-type partner.",
                                "cobblemon:charmander"
                        ),
                        StarterOption.sample(
                                "squirtle",
                                "Squirtle",
                                "A dependable Water-type partner.",
                                "cobblemon:squirtle"
                        )
                )
        );
    }

    /**
     * Differs from defaults() by having a single placeholder option instead of the three sample
     * starters.
     */
    public static StarterSelectorDocument empty() {
        return new StarterSelectorDocument(
                CURRENT_SCHEMA,
                "new_starters",
                "New Starter Selector",
                Dialogue.defaults(),
                DEFAULT_STARTER_GUI_PATH,
                new JsonArray(),
                List.of(StarterOption.defaults(0))
        );
    }

    /**
     * Returns a deep copy, so changes made by the caller never reach this record.
     */
    public JsonArray grantSuccessActions() {
        return grantSuccessActions.deepCopy();
    }

    /**
     * The lookup id is tokenized first, so "Bulba Saur" matches an option with id "bulba_saur".
     * Stored ids are never blank, so a null or blank id finds nothing and the method returns null.
     */
    public StarterOption option(String optionId) {
        String key = token(optionId, "", 64);
        return options.stream()
                .filter(option -> option.optionId().equals(key))
                .findFirst()
                .orElse(null);
    }

    /**
     * Like the other with* methods, this passes the raw values back through the compact
     * constructor, so the new identity is tokenized and cleaned again.
     */
    public StarterSelectorDocument withIdentity(String valueId, String valueName) {
        return new StarterSelectorDocument(
                schema,
                valueId,
                valueName,
                dialogue,
                starterGuiJsonPath,
                grantSuccessActions,
                options
        );
    }

    public StarterSelectorDocument withDialogue(Dialogue value) {
        return new StarterSelectorDocument(
                schema,
                id,
                displayName,
                value,
                starterGuiJsonPath,
                grantSuccessActions,
                options
        );
    }

    public StarterSelectorDocument withStarterGuiJsonPath(String value) {
        return new StarterSelectorDocument(
                schema,
                id,
                displayName,
                dialogue,
                value,
                grantSuccessActions,
                options
        );
    }

    public StarterSelectorDocument withGrantSuccessActions(JsonArray value) {
        return new StarterSelectorDocument(
                schema,
                id,
                displayName,
                dialogue,
                starterGuiJsonPath,
                value,
                options
        );
    }

    public StarterSelectorDocument withOptions(List<StarterOption> value) {
        return new StarterSelectorDocument(
                schema,
                id,
                displayName,
                dialogue,
                starterGuiJsonPath,
                grantSuccessActions,
                value
        );
    }

    /**
     * The match ignores case and surrounding spaces: " Command " is allowed, and null is treated
     * as "" and rejected.
     */
    public static boolean allowedSuccessAction(String type) {
        return ALLOWED_SUCCESS_ACTION_TYPES.contains(type == null ? "" : type.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns a new array even for null input. The check against the 32-action cap comes before
     * each element is examined, so the 33rd and later elements are never read.
     */
    private static JsonArray normalizeSuccessActions(JsonArray source) {
        JsonArray result = new JsonArray();
        if (source == null) return result;
        for (JsonElement element : source) {
            if (result.size() >= MAX_SUCCESS_ACTIONS) break;
            if (element == null || !element.isJsonObject()) continue;
            JsonObject action = element.getAsJsonObject();
            // The type is read as trimmed lower case, so each kept copy has a canonical type. For
            // example, {"type":" Item "} is stored with type "item".
            String type = StarterSelectorJsonCodec.string(action, "type", "").trim().toLowerCase(Locale.ROOT);
            if (!allowedSuccessAction(type)) continue;
            // A deep copy keeps the caller's JSON apart from the stored array before the type is
            // rewritten.
            JsonObject copy = action.deepCopy();
            copy.addProperty("type", type);
            result.add(copy);
        }
        return result;
    }

    /**
     * Nulls are skipped. Once 32 options have been kept, the rest are skipped too. Duplicate ids
     * are renamed rather than dropped.
     */
    private static List<StarterOption> normalizeOptions(List<StarterOption> source) {
        List<StarterOption> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        if (source != null) {
            for (StarterOption option : source) {
                if (option == null || result.size() >= MAX_OPTIONS) continue;
                String base = option.optionId();
                String unique = base;
                int suffix = 2;
                // Duplicate ids get _2, _3 and so on until unique. For example, three options with
                // id "a" become a, a_2 and a_3. A long base is shortened so the suffix still fits
                // within 64 characters.
                while (!ids.add(unique)) {
                    String tail = "_" + suffix++;
                    unique = token(base.substring(0, Math.min(base.length(), 64 - tail.length())) + tail, "starter", 64);
                }
                // The original option is reused when its id was already unique. Otherwise the
                // option is rebuilt with the new id.
                result.add(unique.equals(base) ? option : option.withOptionId(unique));
            }
        }
        // An empty or all-null input still yields one placeholder option, so a document never has
        // zero options.
        if (result.isEmpty()) {
            result.add(StarterOption.defaults(0));
        }
        // The list is copied, so later changes to the source list do not affect it, and the copy
        // cannot be modified.
        return List.copyOf(result);
    }

    /**
     * Backslashes become slashes and leading slashes are removed. Any path containing ".." or ":"
     * becomes "", and ".json" is appended when it is missing. For example, "\\guis\\custom"
     * becomes "guis/custom.json".
     */
    public static String normalizeOptionalGuiPath(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("/")) clean = clean.substring(1);
        if (clean.isBlank()) return "";
        if (clean.contains("..") || clean.contains(":")) return "";
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
    }

    /**
     * Same as normalizeOptionalGuiPath, except that an empty or rejected path is replaced by the
     * fallback.
     */
    public static String normalizeGuiPath(String value, String fallback) {
        String clean = normalizeOptionalGuiPath(value);
        return clean.isBlank() ? fallback : clean;
    }

    /**
     * A blank value takes the fallback, then the result is cut to maxLength. The fallback is cut
     * too if it is longer.
     */
    static String clean(String value, String fallback, int maxLength) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) clean = fallback;
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * Like clean but with no fallback, so blank input stays "".
     */
    static String optional(String value, int maxLength) {
        String clean = value == null ? "" : value.trim();
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * Lowercases the value, turns each character outside [a-z0-9_.:-] into "_", collapses runs of
     * underscores and trims underscores from both ends. For example, "  My Starter!! " becomes
     * "my_starter". If nothing is left, the fallback is used.
     */
    static String token(String value, String fallback, int maxLength) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:-]", "_");
        while (clean.contains("__")) clean = clean.replace("__", "_");
        clean = clean.replaceAll("^_+|_+$", "");
        if (clean.isBlank()) clean = fallback;
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * Settings for the optional dialogue shown before the selector. A blank guiJsonPath means the
     * selector is opened directly, without a dialogue.
     */
    public record Dialogue(
            String guiJsonPath,
            String text,
            String openChoiceLabel,
            String closeChoiceLabel,
            JsonObject openChoiceConditions,
            JsonArray textStyles
    ) {
        public static final int MAX_TEXT_LENGTH = 2048;
        public static final int MAX_LABEL_LENGTH = 256;

        /**
         * Convenience constructor that starts with no text styles.
         */
        public Dialogue(
                String guiJsonPath,
                String text,
                String openChoiceLabel,
                String closeChoiceLabel,
                JsonObject openChoiceConditions
        ) {
            this(guiJsonPath, text, openChoiceLabel, closeChoiceLabel, openChoiceConditions, new JsonArray());
        }

        /**
         * The GUI path is optional here, so a blank or rejected path stays "" instead of taking a
         * fallback.
         */
        public Dialogue {
            guiJsonPath = normalizeOptionalGuiPath(guiJsonPath);
            // The raw text is kept so that EditorStyledText.edit receives both the text as given
            // and the cleaned text that is stored.
            String original = text;
            text = clean(
                    text,
                    "Choose the Pokemon that will join you on your adventure.",
                    MAX_TEXT_LENGTH
            );
            textStyles = EditorStyledText.edit(textStyles, original, text);
            openChoiceLabel = clean(openChoiceLabel, "Choose a starter Pokemon", MAX_LABEL_LENGTH);
            closeChoiceLabel = clean(closeChoiceLabel, "Maybe later", MAX_LABEL_LENGTH);
            // Null conditions become the default group. Any other group is normalized into a copy,
            // so the caller's object is not kept.
            openChoiceConditions = openChoiceConditions == null
                    ? DialogueConditionGroup.defaults()
                    : DialogueConditionGroup.normalizeCopy(openChoiceConditions);
        }

        /**
         * Returns a deep copy, for the same reason as the other JSON accessors.
         */
        public JsonArray textStyles() {
            return textStyles.deepCopy();
        }

        public static Dialogue defaults() {
            return new Dialogue(
                    "",
                    "Choose the Pokemon that will join you on your adventure.",
                    "Choose a starter Pokemon",
                    "Maybe later",
                    DialogueConditionGroup.defaults()
            );
        }

        public JsonObject openChoiceConditions() {
            return openChoiceConditions.deepCopy();
        }

        public Dialogue withOpenChoiceConditions(JsonObject value) {
            return new Dialogue(
                    guiJsonPath,
                    text,
                    openChoiceLabel,
                    closeChoiceLabel,
                    value,
                    textStyles
            );
        }
    }

    /**
     * One selectable starter: the Pokemon slot to grant, its display text, the audio played on
     * selection and the conditions that decide whether it is offered.
     */
    public record StarterOption(
            String optionId,
            String displayName,
            String description,
            CobbleTrainerData.PokemonSlot pokemon,
            SelectionAudio selectionAudio,
            JsonObject conditions,
            JsonArray descriptionStyles
    ) {
        public StarterOption(
                String optionId,
                String displayName,
                String description,
                CobbleTrainerData.PokemonSlot pokemon,
                SelectionAudio selectionAudio,
                JsonObject conditions
        ) {
            this(optionId, displayName, description, pokemon, selectionAudio, conditions, new JsonArray());
        }

        /**
         * The slot is defaulted before the display name, because a blank name falls back to the
         * species name taken from that slot.
         */
        public StarterOption {
            optionId = token(optionId, "starter", 64);
            pokemon = pokemon == null ? CobbleTrainerData.PokemonSlot.defaults() : pokemon;
            displayName = clean(displayName, speciesName(pokemon.species()), 96);
            String original = description;
            description = optional(description, 1024);
            // The styles are edited against the raw description and the description cut to 1024
            // characters, in the same way as the dialogue text.
            descriptionStyles = EditorStyledText.edit(descriptionStyles, original, description);
            selectionAudio = selectionAudio == null ? SelectionAudio.defaults() : selectionAudio;
            conditions = conditions == null
                    ? DialogueConditionGroup.defaults()
                    : DialogueConditionGroup.normalizeCopy(conditions);
        }

        public JsonArray descriptionStyles() {
            return descriptionStyles.deepCopy();
        }

        public StarterOption withDescriptionStyles(JsonArray value) {
            return new StarterOption(
                    optionId,
                    displayName,
                    description,
                    pokemon,
                    selectionAudio,
                    conditions,
                    value
            );
        }

        /**
         * The index is one-based in the id and never below 1. Index 0 and any negative index both
         * give "starter_1", and index 4 gives "starter_5".
         */
        public static StarterOption defaults(int index) {
            return sample(
                    "starter_" + Math.max(1, index + 1),
                    "Bulbasaur",
                    "",
                    "cobblemon:bulbasaur"
            );
        }

        /**
         * Builds an option for the given species from fixed slot values, with default audio and
         * default conditions.
         */
        public static StarterOption sample(
                String id,
                String name,
                String description,
                String species
        ) {
            CobbleTrainerData.PokemonSlot pokemon = new CobbleTrainerData.PokemonSlot(
                    species,
                    "",
                    "",
                    "random",
                    false,
                    5,
                    "",
                    "",
                    List.of(),
                    "cobblemon:poke_ball",
                    ""
            );
            return new StarterOption(
                    id,
                    name,
                    description,
                    pokemon,
                    SelectionAudio.defaults(),
                    DialogueConditionGroup.defaults()
            );
        }

        /**
         * Returns a deep copy of the conditions.
         */
        public JsonObject conditions() {
            return conditions.deepCopy();
        }

        public StarterOption withOptionId(String value) {
            return new StarterOption(
                    value,
                    displayName,
                    description,
                    pokemon,
                    selectionAudio,
                    conditions,
                    descriptionStyles
            );
        }

        /**
         * The description styles are edited from the current description to the new one before the
         * constructor cleans the new description.
         */
        public StarterOption withDetails(String valueId, String valueName, String valueDescription) {
            return new StarterOption(
                    valueId,
                    valueName,
                    valueDescription,
                    pokemon,
                    selectionAudio,
                    conditions,
                    EditorStyledText.edit(
                            descriptionStyles,
                            description,
                            valueDescription
                    )
            );
        }

        public StarterOption withPokemon(CobbleTrainerData.PokemonSlot value) {
            return new StarterOption(
                    optionId,
                    displayName,
                    description,
                    value,
                    selectionAudio,
                    conditions,
                    descriptionStyles
            );
        }

        public StarterOption withSelectionAudio(SelectionAudio value) {
            return new StarterOption(
                    optionId,
                    displayName,
                    description,
                    pokemon,
                    value,
                    conditions,
                    descriptionStyles
            );
        }

        public StarterOption withConditions(JsonObject value) {
            return new StarterOption(
                    optionId,
                    displayName,
                    description,
                    pokemon,
                    selectionAudio,
                    value,
                    descriptionStyles
            );
        }

        /**
         * Takes the part after the first colon when something follows it. "cobblemon:bulbasaur"
         * gives "bulbasaur", "cobblemon:" is returned unchanged, and null or blank gives
         * "Starter".
         */
        private static String speciesName(String species) {
            String clean = species == null ? "" : species;
            int colon = clean.indexOf(':');
            if (colon >= 0 && colon + 1 < clean.length()) clean = clean.substring(colon + 1);
            return clean.isBlank() ? "Starter" : clean;
        }
    }

    /**
     * Sound settings for selecting an option. The sound string may be empty, and volume and pitch
     * are always kept within range.
     */
    public record SelectionAudio(
            boolean cryEnabled,
            boolean customEnabled,
            String sound,
            float volume,
            float pitch
    ) {
        public SelectionAudio {
            sound = optional(sound, 256);
            // Volume is limited to 0 to 4 and pitch to 0.05 to 4, with non-finite values replaced
            // by 1.0. For example, a volume of 9 becomes 4, a pitch of 0 becomes 0.05, and a NaN
            // volume becomes 1.0.
            volume = clamp(volume, 0.0F, 4.0F, 1.0F);
            pitch = clamp(pitch, 0.05F, 4.0F, 1.0F);
        }

        public static SelectionAudio defaults() {
            return new SelectionAudio(true, false, "", 1.0F, 1.0F);
        }
    }

    /**
     * The fallback replaces NaN or infinity before clamping, and it is clamped as well.
     */
    private static float clamp(float value, float min, float max, float fallback) {
        float clean = Float.isFinite(value) ? value : fallback;
        return Math.max(min, Math.min(max, clean));
    }
}
