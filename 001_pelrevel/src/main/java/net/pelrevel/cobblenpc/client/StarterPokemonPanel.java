/*
 * Builds the editing widgets for one Pokémon slot in two columns. They are picker rows for
 * species, form, aspects, nature, ability, gender, held item, pokeball and four moves, plus a
 * level text box and a shiny switch. build stores the slot and the callbacks. Each edit replaces
 * the stored slot with the one returned by CobblePokemonSlotEditorModel or a picker and passes it
 * to changed. Every edit except typing a level also calls rebuild so the widgets are recreated
 * from the new slot. render draws the captions that build collected, so build must run first.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class StarterPokemonPanel {
    private record Caption(Component text, int x, int y, int width) {}

    private final List<Caption> captions = new ArrayList<>();
    private CobbleTrainerData.PokemonSlot value;
    private Font font;
    private Screen owner;
    private Consumer<AbstractWidget> register;
    private Consumer<CobbleTrainerData.PokemonSlot> changed;
    private Runnable rebuild;
    private Runnable beforePicker;
    private int labelWidth;

    void build(Screen owner, Font font, int x, int y, int width, int sw, int sh, double scale,
               CobbleTrainerData.PokemonSlot value, Consumer<AbstractWidget> register,
               Consumer<CobbleTrainerData.PokemonSlot> changed, Runnable rebuild, Runnable beforePicker) {
        this.owner = owner;
        this.font = font;
        this.value = value;
        this.register = register;
        this.changed = changed;
        this.rebuild = rebuild;
        this.beforePicker = beforePicker;
        // Captions are cleared on each build because a rebuild recreates them all.
        captions.clear();
        // Each column is at most 292 wide, with a 16-pixel gutter. For example, a width of 500
        // gives half = 242 and the right column at x + 258.
        int half = Math.min(292, (width - 16) / 2);
        int right = x + half + 16;
        // The label width fits the widest translated label plus 8, is at least 72, and is then
        // capped at half - 72 so the value keeps some room; with half = 242 the cap is 170.
        labelWidth = 72;
        for (String key : List.of("species", "form", "aspects", "nature", "ability", "gender", "held_item",
                "pokeball", "level_short")) {
            labelWidth = Math.max(labelWidth, font.width(tr("screen.cobble_npc.trainer." + key)) + 8);
        }
        labelWidth = Math.min(labelWidth, half - 72);
        pick(x, y, half, "species", CobblePokemonSlotEditorModel.Field.SPECIES, value.species(), -1);
        // The level label is a caption drawn by render, not a widget.
        caption(tr("screen.cobble_npc.trainer.level_short"), right, y + 6, labelWidth - 8);
        EditBox level = DrmEditorUi.textField(font, right + labelWidth, y + 1, 56, 18,
                tr("screen.cobble_npc.trainer.level_short"));
        // A three-character limit keeps the level to three digits.
        level.setMaxLength(3);
        level.setValue("" + value.level());
        // Empty or non-numeric text is ignored, so the slot keeps its last valid level. No rebuild
        // runs here, so the text box is not recreated while the user types.
        level.setResponder(v -> {
            try {
                this.value = CobblePokemonSlotEditorModel.withLevel(this.value, Integer.parseInt(v));
                changed.accept(this.value);
            } catch (NumberFormatException ignored) {}
        });
        register.accept(level);
        pick(x, y + 32, half, "form", CobblePokemonSlotEditorModel.Field.FORM, value.form(), -1);
        pick(right, y + 32, half, "aspects", CobblePokemonSlotEditorModel.Field.ASPECT, value.aspects(), -1);
        pick(x, y + 64, half, "nature", CobblePokemonSlotEditorModel.Field.NATURE, value.nature(), -1);
        pick(right, y + 64, half, "ability", CobblePokemonSlotEditorModel.Field.ABILITY, value.ability(), -1);
        pick(x, y + 96, half, "gender", CobblePokemonSlotEditorModel.Field.GENDER, value.gender(), -1);
        register.accept(DrmEditorUi.compactSwitchButton(right, y + 96, labelWidth + 36,
                tr("screen.cobble_npc.trainer.shiny"), () -> this.value.shiny(), b -> {
                    // The switch flips the current flag and rebuilds so the row shows the new
                    // state.
                    this.value = CobblePokemonSlotEditorModel.withShiny(this.value, !this.value.shiny());
                    changed.accept(this.value);
                    rebuild.run();
                }));
        pick(x, y + 128, half, "held_item", CobblePokemonSlotEditorModel.Field.HELD_ITEM, value.heldItem(), -1);
        pick(right, y + 128, half, "pokeball", CobblePokemonSlotEditorModel.Field.POKEBALL, value.pokeball(), -1);
        // The four moves fill a 2 by 2 grid: i % 2 picks the column and i / 2 the row. For
        // example, i = 3 lands in the right column at y + 208. A missing move shows as blank.
        for (int i = 0; i < 4; i++)
            pick(x + i % 2 * (half + 16), y + 176 + i / 2 * 32, half, "move", CobblePokemonSlotEditorModel.Field.MOVE,
                    i < value.moves().size() ? value.moves().get(i) : "", i);
    }

    private void pick(int x, int y, int width, String key, CobblePokemonSlotEditorModel.Field field,
                      String current, int move) {
        // A non-negative move index marks a move row, and its label counts from 1.
        Component label = move >= 0 ? Component.translatable("screen.cobble_npc.setting.move_slot", move + 1) :
                tr("screen.cobble_npc.trainer." + key);
        // The row shows the label of the picker entry whose value equals current, falls back to
        // the raw value, and shows the translated "none" text when that is blank.
        String shown = CobblePokemonSlotEditorModel.entries(field, value).stream()
                .filter(e -> e.value().equals(current)).map(CobbleTrainerIndex.PickerEntry::label).findFirst().orElse(current);
        Component text = shown.isBlank() ? tr("screen.cobble_npc.trainer.none") : Component.literal(shown);
        register.accept(DrmEditorUi.settingRow(x, y, width, labelWidth, label, text, b -> {
            // beforePicker runs before either picker opens.
            beforePicker.run();
            // The held item uses the shared item picker and gets back only an id. Every other
            // field goes through the slot editor picker, which returns a whole replacement slot.
            // Both callbacks read the value field when they run, not when the row was built.
            if (field == CobblePokemonSlotEditorModel.Field.HELD_ITEM) {
                DochiRpgMakerClientApi.openItemPicker(owner, current, id -> {
                    value = CobblePokemonSlotEditorModel.withHeldItem(value, id);
                    changed.accept(value);
                    rebuild.run();
                });
            } else {
                CobblePokemonSlotEditorScreen.openPicker(owner, value, field, move, replacement -> {
                    value = replacement;
                    changed.accept(value);
                    rebuild.run();
                });
            }
        }));
    }

    private void caption(Component text, int x, int y, int width) {
        captions.add(new Caption(text, x, y, width));
    }

    void render(GuiGraphics g) {
        for (Caption c : captions)
            DrmLabelFlow.draw(g, font, c.text(), c.x(), c.y(), c.width(), DrmEditorUi.textColor());
    }

    private static Component tr(String key) {
        return Component.translatable(key);
    }
}
