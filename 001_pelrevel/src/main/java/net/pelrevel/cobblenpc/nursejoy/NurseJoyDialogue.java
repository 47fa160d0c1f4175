/*
 * Holds the dialogue for a Nurse Joy: a GUI JSON path, the prompt text, its style array and a list
 * of choices. The compact constructor normalizes every field, including for copies made by the
 * with-methods. So each instance has a relative path ending in .json, a non-blank text of at most
 * 2048 characters, and exactly two choices, heal first and close second.
 */
package net.pelrevel.cobblenpc.nursejoy;

import com.google.gson.JsonArray;

import java.util.List;
import java.util.Locale;

import net.pelrevel.cobblenpc.EditorStyledText;

public record NurseJoyDialogue(
        String guiJsonPath,
        String text,
        List<NurseJoyChoice> choices,
        JsonArray textStyles) {

    public static final String DEFAULT_GUI_PATH = "default_dialogue_gui.json";
    public static final int MAX_TEXT_LENGTH = 2048;
    public static final int CHOICE_COUNT = 2;
    /**
     * Caps how many choice entries NurseJoyJsonCodec accepts when reading; normalization still
     * keeps at most one heal and one close.
     */
    public static final int LEGACY_MAX_CHOICES = 8;

    public NurseJoyDialogue(String guiJsonPath, String text, List<NurseJoyChoice> choices) {
        this(guiJsonPath, text, choices, new JsonArray());
    }

    /**
     * The raw text is saved before cleaning so EditorStyledText.edit receives both the incoming
     * text and the cleaned text.
     */
    public NurseJoyDialogue {
        guiJsonPath = normalizeGuiPath(guiJsonPath);
        String original = text;
        text = cleanText(text);
        textStyles = EditorStyledText.edit(textStyles, original, text);
        choices = normalizeChoices(choices);
    }

    /**
     * Returns a deep copy, so callers never get the array held by this record.
     */
    public JsonArray textStyles() {
        return textStyles.deepCopy();
    }

    public static NurseJoyDialogue defaults() {
        return new NurseJoyDialogue(DEFAULT_GUI_PATH, "Would you like me to heal your Pokémon?", defaultChoices());
    }

    public NurseJoyDialogue withGuiJsonPath(String value) {
        return new NurseJoyDialogue(value, text, choices, textStyles);
    }

    /**
     * Styles are edited here from the current text to the raw new value; the constructor then
     * edits them again from that raw value to its cleaned form.
     */
    public NurseJoyDialogue withText(String value) {
        return new NurseJoyDialogue(guiJsonPath, value,
                choices, EditorStyledText.edit(textStyles, text, value));
    }

    /**
     * Index 0 is the heal choice and index 1 the close choice, because normalizeChoices builds the
     * list in that order.
     */
    public NurseJoyChoice healChoice() {
        return choices.get(0);
    }

    public NurseJoyChoice closeChoice() {
        return choices.get(1);
    }

    /**
     * Example: " \npc\joy " is trimmed to "npc/joy" and gets ".json" appended. A path containing
     * ".." or ":", or one blank after stripping leading slashes, becomes DEFAULT_GUI_PATH. The
     * extension check ignores case, so "A.JSON" is kept as is.
     */
    public static String normalizeGuiPath(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("/")) clean = clean.substring(1);
        if (clean.isBlank() || clean.contains("..") || clean.contains(":")) return DEFAULT_GUI_PATH;
        return clean.toLowerCase(java.util.Locale.ROOT).endsWith(".json")
                ? clean
                : clean + ".json";
    }

    private static String cleanText(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) {
            clean = "Would you like me to heal your Pokémon?";
        }
        // Truncates by chars: a 3000-char text keeps only chars 0 to 2047.
        return clean.length() <= MAX_TEXT_LENGTH ? clean : clean.substring(0, MAX_TEXT_LENGTH);
    }

    /**
     * Keeps the first HEAL label and the first CLOSE label in input order. Null entries and later
     * duplicates are skipped, and a missing action leaves its label null for the NurseJoyChoice
     * constructor. Example: [CLOSE "Bye", HEAL "Heal", HEAL "Again"] gives [HEAL "Heal", CLOSE
     * "Bye"].
     */
    private static List<NurseJoyChoice> normalizeChoices(List<NurseJoyChoice> values) {
        String healLabel = null;
        String closeLabel = null;
        if (values != null) {
            for (NurseJoyChoice value : values) {
                if (value == null) continue;
                if (value.action() == NurseJoyChoiceAction.HEAL && healLabel == null) {
                    healLabel = value.label();
                } else if (value.action() == NurseJoyChoiceAction.CLOSE && closeLabel == null) {
                    closeLabel = value.label();
                }
                if (healLabel != null && closeLabel != null) break;
            }
        }
        return List.of(
                new NurseJoyChoice(healLabel, NurseJoyChoiceAction.HEAL),
                new NurseJoyChoice(closeLabel, NurseJoyChoiceAction.CLOSE)
        );
    }

    private static List<NurseJoyChoice> defaultChoices() {
        return List.of(
                new NurseJoyChoice("Heal my Pokémon", NurseJoyChoiceAction.HEAL),
                new NurseJoyChoice("Close", NurseJoyChoiceAction.CLOSE)
        );
    }
}
