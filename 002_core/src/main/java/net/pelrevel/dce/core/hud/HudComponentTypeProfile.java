package net.pelrevel.dce.core.hud;

import java.util.List;

/**
 * The HUD component types a player can add in the HUD editor, in the order the editor lists
 * them: the currency list, the player's head and status values, and values read from other mods.
 * Each type has a default label (the editor translates it where it can), a short badge for the
 * component list, and the folder and file its saved components are grouped under.
 */
public final class HudComponentTypeProfile {
    public record Type(String componentType, String label, String badge, String folderName, String fileName, int order) {
    }

    private static final List<Type> TYPES = List.of(
            new Type("currency_list", "Currency List", "$", "currency", "currency_list.json", 0),
            new Type("player_head", "Player Head", "HD", "player", "player_head.json", 10),
            new Type("player_health", "Health", "HP", "player", "player_health.json", 20),
            new Type("player_food", "Food", "FD", "player", "player_food.json", 30),
            new Type("player_armor", "Armor", "AR", "player", "player_armor.json", 40),
            new Type("player_air", "Air", "AI", "player", "player_air.json", 50),
            new Type("player_xp_level", "Experience", "XP", "player", "player_xp_level.json", 60),
            new Type("irons_spellbooks_mana", "Mana", "MP", "compat", "irons_spellbooks_mana.json", 70),
            new Type("combat_roll_stamina", "Roll Stamina", "ST", "compat", "combat_roll_stamina.json", 80),
            new Type("custom_npcs_tempdata", "CustomNPCs Temp Data", "TD", "compat", "custom_npcs_tempdata.json", 90),
            new Type("custom_npcs_storeddata", "CustomNPCs Stored Data", "SD", "compat", "custom_npcs_storeddata.json", 100)
    );

    private HudComponentTypeProfile() {
    }

    public static List<Type> types() {
        return TYPES;
    }
}
