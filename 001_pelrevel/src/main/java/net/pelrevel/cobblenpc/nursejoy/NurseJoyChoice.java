/*
 * Immutable dialogue choice that pairs a button label with an action; the constructor normalizes
 * both fields so every instance holds a usable label.
 */
package net.pelrevel.cobblenpc.nursejoy;

public record NurseJoyChoice(String label, NurseJoyChoiceAction action) {
    public static final int MAX_LABEL_LENGTH = 256;

    public NurseJoyChoice {
        action = action == null ? NurseJoyChoiceAction.CLOSE : action;
        // The action is resolved first because the fallback label depends on it, so a null action
        // with a blank label gives "Close".
        label = clean(label, action == NurseJoyChoiceAction.HEAL
                ? "Heal my Pokémon" : "Close");
    }

    public NurseJoyChoice withLabel(String value) {
        return new NurseJoyChoice(value, action);
    }

    private static String clean(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) clean = fallback;
        return clean.length() <= MAX_LABEL_LENGTH ? clean
                : clean.substring(0, MAX_LABEL_LENGTH);
    }
}
