/*
 * Modal popup for picking several mod ids. open normalizes the values, copies the current
 * selection into a draft set, and centers the search field and buttons inside the owner area.
 * Clicks only change the draft until Apply hands an immutable copy to the callback, while Cancel,
 * Escape or a click outside discard it. The first row, the empty string, stands for "all": it
 * shows as checked when nothing is selected, and picking it clears the draft. The shared label
 * list is rebuilt from the search-filtered options before render, click and wheel, so its rows
 * match the current text.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/** 모드 복수 선택 팝업. */
final class BattleRuleModFilterFlyout {
    private static final int ROW_HEIGHT = 24;
    private final DrmLabelList labels = new DrmLabelList();

    /**
     * Bounds leave 74 pixels at the top for the title and search field and 40 at the bottom for
     * the buttons.
     */
    private void configureLabels(Font font) {
        List<String> values = filteredOptions();
        labels.entries(values.stream().map(value -> new DrmLabelList.Entry(
                value.isEmpty() ? Component.translatable("screen.cobble_npc.rule_editor.mod_filter_all") : Component.literal(value),
                Component.empty(), ItemStack.EMPTY, true)).toList());
        // Indexes into the same filtered list the entries were built from, so check marks line up
        // with rows.
        labels.checks(i -> values.get(i).isEmpty() ? draftSelections.isEmpty() : draftSelections.contains(values.get(i)));
        labels.bounds(font, x + 16, y + 74, width - 32, height - 114);
    }
    private List<String> options = List.of();
    /**
     * Insertion-ordered draft; it is only applied on commit.
     */
    private final Set<String> draftSelections = new LinkedHashSet<>();
    private Consumer<Set<String>> apply = selected -> {};
    private EditBox search;
    private Button applyButton;
    private Button cancelButton;
    private int x;
    private int y;
    private int width;
    private int height;
    private int scroll;
    private boolean open;

    boolean isOpen() { return open; }

    /**
     * Applies the same normalization to every value: null becomes empty, then strip, lowercase,
     * drop empties, dedupe and sort, e.g. [" Alpha", "alpha", null] becomes ["alpha"].
     */
    void open(Font font, List<String> values, Set<String> selected, int ownerWidth, int ownerHeight, Consumer<Set<String>> apply) {
        options = values == null ? List.of() : values.stream()
                .map(value -> value == null ? "" : value.strip().toLowerCase(Locale.ROOT))
                .filter(value -> !value.isEmpty()).distinct().sorted().toList();
        draftSelections.clear();
        if (selected != null) draftSelections.addAll(selected);
        // Drops preselected values that are not among the options; these are not normalized, so
        // "Alpha" would not survive.
        draftSelections.retainAll(options);
        this.apply = apply == null ? ignored -> {} : apply;
        // Size follows the owner within fixed limits, e.g. an owner 600 wide gives min(440, 480) =
        // 440, and one 400 wide gives 340.
        width = Math.min(440, Math.max(340, ownerWidth - 120));
        height = Math.min(340, Math.max(240, ownerHeight - 140));
        x = (ownerWidth - width) / 2; y = (ownerHeight - height) / 2;

        search = DrmEditorUi.textField(font, x + 16, y + 46, width - 32, 18, Component.translatable("screen.cobble_npc.rule_editor.mod_filter_search"));
        search.setMaxLength(100);
        search.setHint(Component.translatable("screen.cobble_npc.rule_editor.mod_filter_search"));
        search.setResponder(ignored -> scroll = 0);

        Component applyText = Component.translatable("screen.cobble_npc.common.apply");
        Component cancelText = Component.translatable("screen.cobble_npc.common.cancel");
        int cancelButtonWidth = DrmEditorUi.contentButtonWidth(90, cancelText);
        int applyButtonWidth = DrmEditorUi.contentButtonWidth(90, applyText);
        int buttonY = y + height - 30;
        // Cancel is right-aligned and Apply sits 8 pixels to its left, so cancelButton must exist
        // before applyButton is placed.
        cancelButton = DrmEditorUi.contentButton(x + width - 16 - cancelButtonWidth, buttonY,
                cancelButtonWidth, 20, cancelText, ignored -> close());
        applyButton = DrmEditorUi.contentButton(cancelButton.getX() - 8 - applyButtonWidth, buttonY,
                applyButtonWidth, 20, applyText, ignored -> commit());
        scroll = 0; open = true;
        search.setFocused(true);
    }

    /**
     * Drops the widgets; every handler checks open first, so they are not touched while null.
     */
    void close() {
        open = false;
        options = List.of();
        draftSelections.clear();
        search = null;
        applyButton = null;
        cancelButton = null;
        scroll = 0;
    }

    void render(GuiGraphics g, Font font, int mouseX, int mouseY, float partial) {
        if (!open) return;
        EditorFlyoutUi.drawPanel(g, x, y, width, height);
        DrmEditorUi.drawText(g, font, Component.translatable("screen.cobble_npc.rule_editor.mod_filter_title"), x + 16, y + 16, 0xFFA7FF70);
        search.render(g, mouseX, mouseY, partial);

        configureLabels(font);
        labels.draw(g, font, -1, mouseX, mouseY);
        applyButton.render(g, mouseX, mouseY, partial);
        cancelButton.render(g, mouseX, mouseY, partial);
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!open) return false;
        // Non-left buttons are swallowed while open.
        if (button != 0) return true;
        // A press outside the panel closes it and discards the draft.
        if (!contains(mouseX, mouseY, x, y, width, height)) { close(); return true; }
        if (search.mouseClicked(mouseX, mouseY, button)) return true;
        if (applyButton.mouseClicked(mouseX, mouseY, button)) return true;
        if (cancelButton.mouseClicked(mouseX, mouseY, button)) return true;
        // Refresh the labels so hit-testing matches the current filter.
        configureLabels(Minecraft.getInstance().font);
        // The label list gets the press first; only a press it does not consume toggles a row.
        if (labels.click(mouseX, mouseY, button)) return true;
        int index = labels.at(mouseX, mouseY);
        List<String> values = filteredOptions();
        if (index >= 0 && index < values.size()) {
            String value = values.get(index);
            // The "all" row clears the draft; any other row toggles, adding the value when remove
            // reports it was absent.
            if (value.isEmpty()) draftSelections.clear();
            else if (!draftSelections.remove(value)) draftSelections.add(value);
        }
        return true;
    }
    boolean mouseScrolled(double mouseX, double mouseY, double vertical) {
        if (!open) return false;
        configureLabels(Minecraft.getInstance().font);
        labels.wheel(mouseX, mouseY, vertical);
        return true;
    }
    boolean mouseDragged(double mouseX, double mouseY, int button) {
        if (!open) return false;
        labels.drag(mouseX, mouseY, button);
        return true;
    }
    boolean mouseReleased(int button) {
        if (!open) return false;
        labels.release(button);
        return true;
    }
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!open) return false;
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { close(); return true; }
        // Every other key goes to the search field and is consumed.
        search.keyPressed(keyCode, scanCode, modifiers); return true;
    }
    boolean charTyped(char c, int modifiers) {
        if (!open) return false;
        search.charTyped(c, modifiers); return true;
    }

    private List<String> filteredOptions() {
        // Case-insensitive substring match; the "all" row stays when the search is empty or
        // matches its translated label.
        String search = this.search == null ? "" : this.search.getValue().strip().toLowerCase(Locale.ROOT);
        List<String> entries = new ArrayList<>();
        Component allLabel = Component.translatable("screen.cobble_npc.rule_editor.mod_filter_all");
        if (search.isEmpty() || allLabel.getString().toLowerCase(Locale.ROOT).contains(search)) entries.add("");
        for (String value : options) {
            if (search.isEmpty() || value.contains(search)) entries.add(value);
        }
        return List.copyOf(entries);
    }

    private void commit() {
        // Callback and copy are taken first because close clears the draft set and resets the
        // state.
        Consumer<Set<String>> callback = apply;
        Set<String> result = Set.copyOf(draftSelections);
        close();
        callback.accept(result);
    }

    private static boolean contains(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open bounds: the right and bottom edges count as outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}
