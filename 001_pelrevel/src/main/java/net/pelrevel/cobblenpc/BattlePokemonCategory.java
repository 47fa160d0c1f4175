/*
 * Lists the Pokémon label categories offered by the rule editor, each with its label id and
 * translation key. matches tests a label predicate, and LEGENDARY rejects any Pokémon that also
 * carries the restricted label, so such Pokémon count only as RESTRICTED.
 */
package net.pelrevel.cobblenpc;

import java.util.function.Predicate;

public enum BattlePokemonCategory {
    RESTRICTED("restricted"),
    LEGENDARY("legendary"),
    MYTHICAL("mythical"),
    ULTRA_BEAST("ultra_beast"),
    PARADOX("paradox"),
    POWERHOUSE("powerhouse"),
    STARTER("starter"),
    FOSSIL("fossil"),
    BABY("baby");

    private final String id;

    BattlePokemonCategory(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return "screen.cobble_npc.rule_editor.pokemon_category." + id;
    }

    public boolean matches(Predicate<String> hasLabel) {
        return hasLabel.test(id) && (this != LEGENDARY || !hasLabel.test(RESTRICTED.id));
    }
}
