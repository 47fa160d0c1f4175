package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;

@Environment(EnvType.CLIENT)
final class NpcBasicEditorScreen extends DochiEditorScreen {
    private int factionSubTab;
    private int globalFactionIndex;
    private int combatAiScroll;
    /**
     * Identity-based set because JsonElement equality compares content, so two factions with
     * identical JSON would count as one checked row. Rows are tracked by object, which is why the
     * cleanup below uses == rather than equals.
     */
    private final Set<JsonElement> checkedGlobalFactions = Collections.newSetFromMap(new IdentityHashMap<>());
    private final EditorLabelList completeGlobalRows = new EditorLabelList();
    private final List<DisabledControl> disabledControls = new ArrayList<>();
    /**
     * Keyed by field key in insertion order. A later addBox with the same key replaces the earlier
     * entry.
     */
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    /**
     * Placeholder rectangle drawn in place of a widget whose key is overridden. It keeps the value
     * or label text so the setting is still visible.
     */
    @Environment(EnvType.CLIENT)
    private static final class DisabledControl {
        int x;
        int y;
        int width;
        int height;
        final String text;
        final boolean overridden;

        DisabledControl(int x, int y, int width, int height, String text, boolean overridden) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.text = text;
            this.overridden = overridden;
        }

    }

    private void addFactionWidgets() {
        int x = 236;
        int y = 92;
        // syncFields runs before factionSubTab changes and before init, so text typed in
        // the current sub-tab is synced before the widgets are re-added.
        addRoleButton(x, y, 150, basicText("NPC Faction"), EditorFormStyle.Role.PAGE, factionSubTab == 0, btn -> { syncFields(); factionSubTab = 0; init(); });
        addRoleButton(x + 164, y, 170, basicText("Global Factions"), EditorFormStyle.Role.PAGE, factionSubTab == 1, btn -> { syncFields(); factionSubTab = 1; init(); });
        // The global sub-tab builds its own layout and returns early. None of the NPC faction
        // controls below are added there.
        if (factionSubTab == 1) {
            addGlobalFactionWidgets(x, y + 48);
            return;
        }
        int formY = y + 58;

        addChoiceButton(x + 150, formY, 460, factionLabel(), btn -> openFactionFlyout("Faction", "faction.id", "faction.name"));

        addSwitchButton(x + 150, formY + 58, 220, "Attack hostile factions", "faction.attackHostileFactions", btn -> toggle("faction.attackHostileFactions"));
        addSwitchButton(x + 430, formY + 58, 220, "Defend faction members", "faction.defendFactionMembers", btn -> toggle("faction.defendFactionMembers"));

        // Locale.ROOT keeps the count formatting independent of the player's locale. The count is
        // the size of deathRules().
        addButton(x + 150, formY + 132, 220,
                String.format(Locale.ROOT, DochiGameEditorText.translate("dochi.npc_basic.table.death_count"), deathRules().size()),
                btn -> openDeathRules());
    }

    private void addGlobalFactionWidgets(int x, int y) {
        syncGlobalFactionIndex();
        JsonArray factions = globalFactions();
        // Drop checked rows that are no longer in the faction list.
        checkedGlobalFactions.removeIf(row -> {
            for (JsonElement current : factions) {
                if (current == row) return false;
            }
            return true;
        });
        List<Integer> indexes = visibleGlobalFactionIndexes();
        addButton(x, y, 130, DochiGameEditorText.translate("dochi.faction_editor.manage.add"), btn -> addGlobalFactionDraft());
        JsonObject selected = selectedGlobalFaction();
        // The x offset comes from the Add label string passed to width, plus 26, so Delete
        // moves with the translated text rather than sitting at a fixed column.
        Button delete = addButton(x + font.width(DochiGameEditorText.translate("dochi.faction_editor.manage.add")) + 26, y, 130,
                basicText("Delete"), btn -> deleteCheckedGlobalFactions());
        // Derived from the checked set on every rebuild, so it follows the checkboxes without
        // separate bookkeeping.
        delete.active = !checkedGlobalFactions.isEmpty();
        addRoleButton(x, y + 28, 20, "", EditorFormStyle.Role.CHECKBOX, !indexes.isEmpty() && indexes.stream().allMatch(i -> checkedGlobalFactions.contains(factions.get(i))), btn -> {
            // Acts as select-all: if every visible row is checked, the whole set is cleared,
            // including checks on rows not in indexes. Otherwise only the visible rows are added.
            if (!indexes.isEmpty() && indexes.stream().allMatch(i -> checkedGlobalFactions.contains(factions.get(i)))) checkedGlobalFactions.clear();
            else for (int i : indexes) checkedGlobalFactions.add(factions.get(i));
            init();
        });
        int listY = y + 56;
        // The list reports its own row position, not the array index, so the position is mapped
        // through indexes first. With indexes [0, 3, 5], row 1 is checked when factions.get(3) is
        // in the set.
        completeGlobalRows.checkedRows(i -> checkedGlobalFactions.contains(factions.get(indexes.get(i)))).wrapped(true);
        completeGlobalRows.entries(indexes.stream().map(index -> {
            JsonObject entry = factions.get(index).getAsJsonObject();
            // Rows read "Name (#id)". A missing name shows "Faction" and a missing id shows -1.
            return java.util.List.of(DochiGameEditorText.literal(text(entry, "name", "Faction") + " (#" + intFrom(entry, "id", -1) + ")"));
        }).toList());
        // The height is never below 1. For example, editorHeight 300 and listY 200 give 36, while
        // a listY past editorHeight - 64 gives 1.
        completeGlobalRows.bounds(font, x, listY, 280, Math.max(1, editorHeight() - listY - 64));
        completeGlobalRows.reveal(globalFactionIndex);
        int detailX = x + 306;
        // Returns only after the list is built, so the list still shows when nothing is selected.
        // The detail fields appear only for a selection.
        if (selected == null) return;
        addBox("globalFaction.name", detailX + 128, y + 42, 280, text(selected, "name", ""), 64);
        // Stored colors default to 0xFFFFFF. The box allows at most 8 characters.
        addBox("globalFaction.color", detailX + 128, y + 80, 120, hexColor(intFrom(selected, "color", 0xFFFFFF)), 8);
        // Relies on the color box added on the previous line already being in boxes under
        // "globalFaction.color". Moving this call above that addBox makes the lookups return null.
        addRenderableWidget(EditorControlUi.swatchButton(detailX + 258, y + 80,
                () -> EditorControlUi.parseColor(boxes.get("globalFaction.color").getValue(), 0xFFFFFFFF),
                DochiGameEditorText.literal(DochiGameEditorText.translate("dochi.controls.color")), btn -> {
                    syncFields();
                    EditorColorPickerScreen.open(this, DochiGameEditorText.literal(DochiGameEditorText.translate("dochi.controls.color")),
                            boxes.get("globalFaction.color").getValue(),
                            chosen -> {
                                boxes.get("globalFaction.color").setValue(chosen);
                                // The stored color keeps only the low 24 bits, so 0xFF336699 from
                                // the picker is saved as 0x336699. Unparsable text falls back to
                                // opaque white, which is stored as 0xFFFFFF. The box and the JSON
                                // are both updated here, not only at the next sync.
                                selected.addProperty("color", EditorControlUi.parseColor(chosen, 0xFFFFFFFF) & 0xFFFFFF);
                            });
                }));
        addBox("globalFaction.defaultPoints", detailX + 128, y + 118, 96, Integer.toString(intFrom(selected, "defaultPoints", 0)), 8);
        addBox("globalFaction.neutralPoints", detailX + 128, y + 156, 96, Integer.toString(intFrom(selected, "neutralPoints", 0)), 8);
        addBox("globalFaction.friendlyPoints", detailX + 128, y + 194, 96, Integer.toString(intFrom(selected, "friendlyPoints", 0)), 8);
        addRoleButton(detailX + 128, y + 236, 160, basicText("Hidden"), EditorFormStyle.Role.SWITCH, boolFrom(selected, "hidden", false), btn -> toggleGlobalFactionBool("hidden"));
        addRoleButton(detailX + 302, y + 236, 190, basicText("Attacked by mobs"), EditorFormStyle.Role.SWITCH, boolFrom(selected, "attackedByMobs", false), btn -> toggleGlobalFactionBool("attackedByMobs"));
        addBox("globalFaction.hostileIds", detailX + 128, y + 278, 360, hostileIdsText(selected), 160);
    }

    private void addCombatWidgets() {
        int x = 236;
        int y = 92;
        addBox("combat.maxHealth", x + 160, y, 120, value("combat.maxHealth", "20"), 8);
        addBox("combat.aggroRange", x + 460, y, 120, value("combat.aggroRange", "16"), 8);
        addBox("combat.healthRegen", x + 160, y + 42, 120, value("combat.healthRegen", "0"), 8);
        addBox("combat.combatRegen", x + 460, y + 42, 120, value("combat.combatRegen", "0"), 8);
        addBox("combat.respawnTime", x + 160, y + 84, 120, value("combat.respawnTime", "20"), 8);
        addChoiceButton(x + 460, y + 84, 160, creatureTypeLabel(), btn -> openCreatureFlyout());

        addSwitchButton(x + 160, y + 126, 150, "Fire Immune", "combat.immuneToFire", btn -> toggle("combat.immuneToFire"));
        addSwitchButton(x + 326, y + 126, 150, "Can Drown", "combat.canDrown", btn -> toggle("combat.canDrown"));
        addSwitchButton(x + 492, y + 126, 150, "Fall Damage", "combat.noFallDamage", btn -> toggle("combat.noFallDamage"));
        addSwitchButton(x + 658, y + 126, 150, "Potion Immune", "combat.potionImmune", btn -> toggle("combat.potionImmune"));
        addSwitchButton(x + 160, y + 166, 150, "Burns In Sun", "combat.burnInSun", btn -> toggle("combat.burnInSun"));
        addSwitchButton(x + 326, y + 166, 150, "Cobweb Ignore", "combat.ignoreCobweb", btn -> toggle("combat.ignoreCobweb"));

        addBox("combat.meleeStrength", x + 160, y + 238, 120, value("combat.meleeStrength", "2"), 8);
        addBox("combat.meleeDelay", x + 460, y + 238, 120, value("combat.meleeDelay", "20"), 8);
        addBox("combat.meleeRange", x + 160, y + 280, 120, value("combat.meleeRange", "2"), 8);
        addBox("combat.meleeKnockback", x + 460, y + 280, 120, value("combat.meleeKnockback", "0"), 8);

        addBox("combat.rangedStrength", x + 160, y + 356, 120, value("combat.rangedStrength", "2"), 8);
        addBox("combat.rangedSpeed", x + 460, y + 356, 120, value("combat.rangedSpeed", "10"), 8);
        addBox("combat.rangedRange", x + 160, y + 398, 120, value("combat.rangedRange", "16"), 8);
        addBox("combat.rangedAccuracy", x + 460, y + 398, 120, value("combat.rangedAccuracy", "60"), 8);
        addBox("combat.rangedMinDelay", x + 160, y + 440, 120, value("combat.rangedMinDelay", "20"), 8);
        addBox("combat.rangedMaxDelay", x + 460, y + 440, 120, value("combat.rangedMaxDelay", "40"), 8);
        addBox("combat.rangedBurst", x + 160, y + 482, 120, value("combat.rangedBurst", "1"), 8);
        addBox("combat.rangedShotCount", x + 460, y + 482, 120, value("combat.rangedShotCount", "1"), 8);
        addSwitchButton(x + 658, y + 482, 150, "Aim Anim", "combat.rangedAimAnimation", btn -> toggle("combat.rangedAimAnimation"));
    }

    private void addAiWidgets() {
        int x = 236;
        int y = 92;
        addBox("ai.walkingSpeed", x + 160, y, 120, value("ai.walkingSpeed", "5"), 8);
        addBox("ai.wanderingRange", x + 460, y, 120, value("ai.wanderingRange", "10"), 8);

        addChoiceButton(x + 160, y + 42, 190, choiceLabel("Movement", "ai.movingType", movingChoices()), btn -> openChoiceFlyout("Movement", "ai.movingType", movingChoices()));
        addChoiceButton(x + 370, y + 42, 190, choiceLabel("Idle", "ai.standingType", standingChoices()), btn -> openChoiceFlyout("Idle", "ai.standingType", standingChoices()));
        addChoiceButton(x + 580, y + 42, 190, choiceLabel("Animation", "ai.animation", animationChoices()), btn -> openChoiceFlyout("Animation", "ai.animation", animationChoices()));
        addChoiceButton(x + 160, y + 84, 190, choiceLabel("Enemy", "ai.retaliateType", retaliateChoices()), btn -> openChoiceFlyout("Enemy Response", "ai.retaliateType", retaliateChoices()));
        addChoiceButton(x + 370, y + 84, 190, choiceLabel("Doors", "ai.doorInteract", doorChoices()), btn -> openChoiceFlyout("Door Interact", "ai.doorInteract", doorChoices()));
        addChoiceButton(x + 580, y + 84, 190, choiceLabel("Shelter", "ai.sheltersFrom", shelterChoices()), btn -> openChoiceFlyout("Shelter From", "ai.sheltersFrom", shelterChoices()));

        addSwitchButton(x + 160, y + 152, 160, "Can Swim", "ai.canSwim", btn -> toggle("ai.canSwim"));
        addSwitchButton(x + 336, y + 152, 160, "Must See Target", "ai.attackLOS", btn -> toggle("ai.attackLOS"));
        addSwitchButton(x + 512, y + 152, 160, "Returns Home", "ai.returnsHome", btn -> toggle("ai.returnsHome"));
        addSwitchButton(x + 688, y + 152, 160, "Avoid Water", "ai.avoidsWater", btn -> toggle("ai.avoidsWater"));
        addSwitchButton(x + 160, y + 194, 160, "Leap Target", "ai.leapAtTarget", btn -> toggle("ai.leapAtTarget"));
        addSwitchButton(x + 336, y + 194, 160, "Attack Invis", "ai.attackInvisible", btn -> toggle("ai.attackInvisible"));
        addSwitchButton(x + 512, y + 194, 160, "NPC Interact", "ai.interactWithNPCs", btn -> toggle("ai.interactWithNPCs"));
        addSwitchButton(x + 688, y + 194, 160, "Stop Interact", "ai.stopOnInteract", btn -> toggle("ai.stopOnInteract"));
        addSwitchButton(x + 160, y + 236, 160, "Can Sprint", "ai.canSprint", btn -> toggle("ai.canSprint"));
        addSwitchButton(x + 336, y + 236, 160, "Avoid Sun", "ai.avoidsSun", btn -> toggle("ai.avoidsSun"));
    }

    /**
     * Combined page with the same keys and defaults as addCombatWidgets and addAiWidgets. Its
     * vertical offsets differ: melee starts at +248 here and +238 there. Defaults must be changed
     * in both places.
     */
    private void addCombatAiWidgets() {
        // Clamped before y is computed, so a scroll offset left over from taller content cannot
        // push every row above the top.
        combatAiScroll = clamp(combatAiScroll, 0, maxCombatAiScroll());
        int x = 236;
        // Every row below is placed relative to this y, so the whole form moves up by the scroll
        // amount.
        int y = combatAiContentTop() - combatAiScroll;

        addCombatAiBox("combat.maxHealth", x + 160, y, 120, value("combat.maxHealth", "20"), 8);
        addCombatAiBox("combat.aggroRange", x + 460, y, 120, value("combat.aggroRange", "16"), 8);
        addCombatAiBox("combat.healthRegen", x + 160, y + 42, 120, value("combat.healthRegen", "0"), 8);
        addCombatAiBox("combat.combatRegen", x + 460, y + 42, 120, value("combat.combatRegen", "0"), 8);
        addCombatAiBox("combat.respawnTime", x + 160, y + 84, 120, value("combat.respawnTime", "20"), 8);
        addCombatAiButton("combat.creatureType", x + 460, y + 84, 160, creatureTypeLabel(), btn -> openCreatureFlyout());

        addCombatAiButton("combat.immuneToFire", x + 160, y + 126, 150, labelBool("Fire Immune", "combat.immuneToFire"), btn -> toggle("combat.immuneToFire"));
        addCombatAiButton("combat.canDrown", x + 326, y + 126, 150, labelBool("Can Drown", "combat.canDrown"), btn -> toggle("combat.canDrown"));
        addCombatAiButton("combat.noFallDamage", x + 492, y + 126, 150, labelBool("Fall Damage", "combat.noFallDamage"), btn -> toggle("combat.noFallDamage"));
        addCombatAiButton("combat.potionImmune", x + 658, y + 126, 150, labelBool("Potion Immune", "combat.potionImmune"), btn -> toggle("combat.potionImmune"));
        addCombatAiButton("combat.burnInSun", x + 160, y + 166, 150, labelBool("Burns In Sun", "combat.burnInSun"), btn -> toggle("combat.burnInSun"));
        addCombatAiButton("combat.ignoreCobweb", x + 326, y + 166, 150, labelBool("Cobweb Ignore", "combat.ignoreCobweb"), btn -> toggle("combat.ignoreCobweb"));

        addCombatAiBox("combat.meleeStrength", x + 160, y + 248, 120, value("combat.meleeStrength", "2"), 8);
        addCombatAiBox("combat.meleeDelay", x + 460, y + 248, 120, value("combat.meleeDelay", "20"), 8);
        addCombatAiBox("combat.meleeRange", x + 160, y + 290, 120, value("combat.meleeRange", "2"), 8);
        addCombatAiBox("combat.meleeKnockback", x + 460, y + 290, 120, value("combat.meleeKnockback", "0"), 8);

        addCombatAiBox("combat.rangedStrength", x + 160, y + 376, 120, value("combat.rangedStrength", "2"), 8);
        addCombatAiBox("combat.rangedSpeed", x + 460, y + 376, 120, value("combat.rangedSpeed", "10"), 8);
        addCombatAiBox("combat.rangedRange", x + 160, y + 418, 120, value("combat.rangedRange", "16"), 8);
        addCombatAiBox("combat.rangedAccuracy", x + 460, y + 418, 120, value("combat.rangedAccuracy", "60"), 8);
        addCombatAiBox("combat.rangedMinDelay", x + 160, y + 460, 120, value("combat.rangedMinDelay", "20"), 8);
        addCombatAiBox("combat.rangedMaxDelay", x + 460, y + 460, 120, value("combat.rangedMaxDelay", "40"), 8);
        addCombatAiBox("combat.rangedBurst", x + 160, y + 502, 120, value("combat.rangedBurst", "1"), 8);
        addCombatAiBox("combat.rangedShotCount", x + 460, y + 502, 120, value("combat.rangedShotCount", "1"), 8);
        addCombatAiButton("combat.rangedAimAnimation", x + 658, y + 502, 150, labelBool("Aim Anim", "combat.rangedAimAnimation"), btn -> toggle("combat.rangedAimAnimation"));

        // The AI block starts 606 below the combat top, leaving room after the last combat row at
        // y + 502.
        int aiY = y + 606;
        addCombatAiBox("ai.walkingSpeed", x + 160, aiY, 120, value("ai.walkingSpeed", "5"), 8);
        addCombatAiBox("ai.wanderingRange", x + 460, aiY, 120, value("ai.wanderingRange", "10"), 8);
        addCombatAiButton("ai.movingType", x + 160, aiY + 42, 190, choiceLabel("Movement", "ai.movingType", movingChoices()), btn -> openChoiceFlyout("Movement", "ai.movingType", movingChoices()));
        addCombatAiButton("ai.standingType", x + 370, aiY + 42, 190, choiceLabel("Idle", "ai.standingType", standingChoices()), btn -> openChoiceFlyout("Idle", "ai.standingType", standingChoices()));
        addCombatAiButton("ai.animation", x + 580, aiY + 42, 190, choiceLabel("Animation", "ai.animation", animationChoices()), btn -> openChoiceFlyout("Animation", "ai.animation", animationChoices()));
        addCombatAiButton("ai.retaliateType", x + 160, aiY + 84, 190, choiceLabel("Enemy", "ai.retaliateType", retaliateChoices()), btn -> openChoiceFlyout("Enemy Response", "ai.retaliateType", retaliateChoices()));
        addCombatAiButton("ai.doorInteract", x + 370, aiY + 84, 190, choiceLabel("Doors", "ai.doorInteract", doorChoices()), btn -> openChoiceFlyout("Door Interact", "ai.doorInteract", doorChoices()));
        addCombatAiButton("ai.sheltersFrom", x + 580, aiY + 84, 190, choiceLabel("Shelter", "ai.sheltersFrom", shelterChoices()), btn -> openChoiceFlyout("Shelter From", "ai.sheltersFrom", shelterChoices()));

        addCombatAiButton("ai.canSwim", x + 160, aiY + 152, 160, labelBool("Can Swim", "ai.canSwim"), btn -> toggle("ai.canSwim"));
        addCombatAiButton("ai.attackLOS", x + 336, aiY + 152, 160, labelBool("Must See Target", "ai.attackLOS"), btn -> toggle("ai.attackLOS"));
        addCombatAiButton("ai.returnsHome", x + 512, aiY + 152, 160, labelBool("Returns Home", "ai.returnsHome"), btn -> toggle("ai.returnsHome"));
        addCombatAiButton("ai.avoidsWater", x + 688, aiY + 152, 160, labelBool("Avoid Water", "ai.avoidsWater"), btn -> toggle("ai.avoidsWater"));
        addCombatAiButton("ai.leapAtTarget", x + 160, aiY + 194, 160, labelBool("Leap Target", "ai.leapAtTarget"), btn -> toggle("ai.leapAtTarget"));
        addCombatAiButton("ai.attackInvisible", x + 336, aiY + 194, 160, labelBool("Attack Invis", "ai.attackInvisible"), btn -> toggle("ai.attackInvisible"));
        addCombatAiButton("ai.interactWithNPCs", x + 512, aiY + 194, 160, labelBool("NPC Interact", "ai.interactWithNPCs"), btn -> toggle("ai.interactWithNPCs"));
        addCombatAiButton("ai.stopOnInteract", x + 688, aiY + 194, 160, labelBool("Stop Interact", "ai.stopOnInteract"), btn -> toggle("ai.stopOnInteract"));
        addCombatAiButton("ai.canSprint", x + 160, aiY + 236, 160, labelBool("Can Sprint", "ai.canSprint"), btn -> toggle("ai.canSprint"));
        addCombatAiButton("ai.avoidsSun", x + 336, aiY + 236, 160, labelBool("Avoid Sun", "ai.avoidsSun"), btn -> toggle("ai.avoidsSun"));
    }

    private EditBox addCombatAiBox(String key, int x, int y, int width, String value, int maxLength) {
        // Overridden keys get a read-only placeholder instead of a box: at least 24 wide, 20 high,
        // with a null value shown as empty text. Callers get null in that case and in the hidden
        // case, so they must not assume a box exists.
        if (!combatAiWidgetVisible(y, 20)) return null;
        if (isTaczOverridden(key)) {
            disabledControls.add(new DisabledControl(x, y, Math.max(24, width), 20, value == null ? "" : value, true));
            return null;
        }
        return addBox(key, x, y, width, value, maxLength);
    }

    /**
     * Same placeholder rule as addCombatAiBox, but the label text is kept as the placeholder text.
     */
    private Button addCombatAiButton(String key, int x, int y, int width, String label, Button.OnPress press) {
        if (!combatAiWidgetVisible(y, 20)) return null;
        if (isTaczOverridden(key)) {
            disabledControls.add(new DisabledControl(x, y, Math.max(24, width), 20, label, isTaczOverridden(key)));
            return null;
        }
        // Only these keys open a choice flyout and are drawn with no on/off state. Every other key
        // is drawn as a switch.
        boolean choice = Set.of("combat.creatureType", "ai.movingType", "ai.standingType", "ai.animation", "ai.retaliateType", "ai.doorInteract", "ai.sheltersFrom").contains(key);
        // A switch with no stored value is on only if its key ends with "Enabled", so every key
        // passed in this file defaults to off.
        return addRoleButton(x, y, width, label, choice ? EditorFormStyle.Role.CHOICE : EditorFormStyle.Role.SWITCH, choice ? false : boolValue(key, key.endsWith("Enabled")), press);
    }

    private boolean combatAiWidgetVisible(int y, int height) {
        return true;
    }

    private boolean taczFireManaged() { return boolValue("taczFire.managed", false); }

    private boolean editorCustomizationLocked() {
        // Locked if any one of the three flags is set. taczFire.managed alone is enough even
        // without editorLocked.
        return boolValue("editorLocked", false) || taczFireManaged() || boolValue("ctfNpc.managed", false);
    }

    private String editorCustomizationLockMessage() {
        // Message precedence: the explicit editorLockMessage, then the taczFire section message,
        // then the ctfNpc section message, then the fixed text. The first non-blank one wins.
        return firstNonBlank(value("editorLockMessage", ""), text(section("taczFire"), "message", ""),
                text(section("ctfNpc"), "message", ""),
                "This NPC is managed by another system. Delete and Clone are still available.");
    }

}
