package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroupEditorModel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT)
final class TeleporterEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private PickerMode pickerMode = PickerMode.NONE;
    private String pickerSelection = "";
    private int pickerAnchorX;
    private int pickerAnchorY;
    private int pickerAnchorWidth;

    private Button addChoice(
        int x,
        int y,
        int width,
        String label,
        Button.OnPress press
    ) {
        // Styles whatever entry is last in styledButtons, so this only pairs correctly when
        // addButton has just recorded this button's StyledButton there. On an empty list, get(-1)
        // throws IndexOutOfBoundsException. The same holds for addPage and addToggle.
        Button button = addButton(x, y, width, label, press);
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
            new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        return button;
    }

    private Button addPage(
        int x,
        int y,
        int width,
        String label,
        boolean active,
        Button.OnPress press
    ) {
        Button button = addButton(x, y, width, label, press);
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
            new EditorFormStyle.State(EditorFormStyle.Role.PAGE, active));
        return button;
    }

    private Button addToggle(
        int x,
        int y,
        int width,
        String label,
        boolean active,
        Button.OnPress press
    ) {
        Button button = addButton(x, y, width, label, press);
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
            new EditorFormStyle.State(EditorFormStyle.Role.SWITCH, active));
        return button;
    }

    private void openPickerDropdown() {
        // The mode is captured before it is cleared so the selection callback can put it back.
        PickerMode mode = pickerMode;
        List<EditorInlineDropdown.Option> options = pickerEntries().stream()
            .map(entry -> new EditorInlineDropdown.Option(entry.value(), entry.label())).toList();
        String current = pickerSelection;
        // The picker mode is cleared while the dropdown is open and restored when a value is chosen.
        pickerMode = PickerMode.NONE;
        // A throwaway 20-pixel-high control with no action, placed at the stored anchor rectangle,
        // so the dropdown has something to position against.
        Button anchor = new EditorOwnerFormFlow.Control(pickerAnchorX, pickerAnchorY, pickerAnchorWidth, 20, ignored -> {
        });
        EditorDropdownLayer.open(this, font, anchor, options, current, editorWidth(), editorHeight(), renderScale(), id -> {
            pickerMode = mode;
            pickerSelection = id;
            applyPickerSelection();
        });
    }

    private void openConditionValueDropdown(Button button, ConditionScope scope, String key, String[] values, String current) {
        // Fields are synced before the condition group is copied, so the dropdown reads the group
        // after that sync.
        syncFields();
        DialogueConditionGroupEditorModel group = new DialogueConditionGroupEditorModel(conditionGroup(scope));
        group.select(conditionIndex(scope));
        current = DialogueDocument.string(group.selected(), key, current);
        // Only the scope and valueType keys get translated labels; values for any other key are
        // shown as they are.
        List<EditorInlineDropdown.Option> options = Arrays.stream(values)
            .map(value -> new EditorInlineDropdown.Option(value, "scope".equals(key)
                ? tr("screen.dochi.condition.scope." + value)
                : "valueType".equals(key) ? tr("screen.dochi.condition.value_type." + value) : value)).toList();
        EditorDropdownLayer.open(this, font, button, options, current, editorWidth(), editorHeight(), renderScale(),
            id -> mutateConditionGroup(scope, next -> {
                // The operator goes through setSelectedOperator rather than being written as a
                // plain property on the selected condition.
                if ("op".equals(key)) {
                    next.setSelectedOperator(id);
                } else {
                    next.selected().addProperty(key, id);
                }
            }));
    }

    @Override
    public void removed() {
        // The dropdown layer opened against this screen is closed before the base teardown runs.
        EditorDropdownLayer.close(this);
        super.removed();
    }

    @Environment(EnvType.CLIENT)
    private enum ConditionScope { INTERACTION, DESTINATION }

    @Environment(EnvType.CLIENT)
    private enum PickerMode { NONE, GUI, GLOBAL_LOCK, DESTINATION_LOCK, DESTINATION_CATEGORY, COMMAND_TIMING, SOUND, IMPORT_COORDINATE }

    @Environment(EnvType.CLIENT)
    private static final class HitRow {
        int x;
        int y;
        int width;
        int height;
        int index;
        int clipTop;
        int clipBottom;

        private HitRow(int x, int y, int width, int height, int index) {
            // MIN_VALUE and MAX_VALUE clip bounds mean the row is never clipped vertically.
            this(x, y, width, height, index, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        private HitRow(int x, int y, int width, int height, int index, int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
        }

        int x() {
            return this.x;
        }

        int y() {
            return this.y;
        }

        int width() {
            return this.width;
        }

        int height() {
            return this.height;
        }

        int index() {
            return this.index;
        }

        int clipTop() {
            return this.clipTop;
        }

        int clipBottom() {
            return this.clipBottom;
        }

        boolean contains(double mx, double my) {
            // clipTop is inclusive and clipBottom is exclusive, so a row cut by a scrolled list
            // only reacts inside the visible band.
            return my >= clipTop && my < clipBottom && inside(mx, my, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record ListViewport(int x, int y, int width, int height, int total, int visible, int rowHeight) {
        ListViewport withTotal(int nextTotal) {
            // A negative total is stored as 0.
            return new ListViewport(x, y, width, height, Math.max(0, nextTotal), visible, rowHeight);
        }

        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }

        int maxScroll() {
            // visible counts as at least 1. With total 10 and visible 4 the maximum is 6. When
            // total is no more than visible, it is 0.
            return Math.max(0, total - Math.max(1, visible));
        }

        ListScrollbar scrollbar(int scroll) {
            // The track is 4 pixels wide, set 5 pixels in from the right edge, with 2 pixels of
            // inset at the top and bottom.
            int barX = x + width - 5;
            int barY = y + 2;
            int barW = 4;
            int barH = Math.max(1, height - 4);
            int max = maxScroll();
            if (max <= 0) {
                // When nothing can scroll, the bar is hidden and the thumb fills the whole track.
                return new ListScrollbar(barX, barY, barW, barH, barY, barH, false);
            }
            // The thumb is never shorter than 18. With height 104 (barH 100), visible 4 and total
            // 10, thumbH is 40 and travel is 60. Scroll 3 of max 6 then puts the thumb at barY +
            // 30.
            int thumbH = Math.max(18, barH * Math.max(1, visible) / Math.max(1, total));
            int travel = Math.max(1, barH - thumbH);
            int thumbY = barY + travel * clamp(scroll, 0, max) / max;
            return new ListScrollbar(barX, barY, barW, barH, thumbY, thumbH, true);
        }

        int scrollFromMouse(double mouseY, int grabOffset) {
            // Scroll 0 is passed because track and thumb size do not depend on the scroll
            // position.
            ListScrollbar bar = scrollbar(0);
            int max = maxScroll();
            if (!bar.visible() || max <= 0) {
                return 0;
            }
            int travel = Math.max(1, bar.height() - bar.thumbHeight());
            // Subtracting the grab offset keeps the thumb under the point where it was grabbed
            // instead of jumping its top to the cursor.
            int thumbY = clamp((int) Math.round(mouseY) - bar.y() - clamp(grabOffset, 0, bar.thumbHeight()), 0, travel);
            // This is the inverse of the thumb placement in scrollbar. With travel 60 and max 6, a
            // thumb offset of 30 gives scroll 3.
            return clamp(Math.round((float) (thumbY * max) / (float) travel), 0, max);
        }
    }

    @Environment(EnvType.CLIENT)
    private record ListScrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight, boolean visible) {
        boolean contains(double mouseX, double mouseY) {
            // There are 6 pixels of horizontal slack on each side so the narrow bar is easier to
            // hit. All edges are inclusive.
            return visible && mouseX >= x - 6 && mouseX <= x + width + 6 && mouseY >= y && mouseY <= y + height;
        }

        boolean thumbContains(double mouseY) {
            return visible && mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
        }

        int grabOffset(double mouseY) {
            // Clamped so an offset taken just outside the thumb stays within its height.
            return clamp((int) Math.round(mouseY) - thumbY, 0, thumbHeight);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ConditionHitRow {
        int x;
        int y;
        int width;
        int height;
        ConditionScope scope;
        int index;
        boolean active;
        int clipTop;
        int clipBottom;

        private ConditionHitRow(int x, int y, int width, int height, ConditionScope scope, int index, boolean active) {
            // As in HitRow, the default clip bounds leave the row unclipped.
            this(x, y, width, height, scope, index, active, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        private ConditionHitRow(int x, int y, int width, int height, ConditionScope scope, int index, boolean active, int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scope = scope;
            this.index = index;
            this.active = active;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
        }

        int x() {
            return this.x;
        }

        int y() {
            return this.y;
        }

        int width() {
            return this.width;
        }

        int height() {
            return this.height;
        }

        ConditionScope scope() {
            return this.scope;
        }

        int index() {
            return this.index;
        }

        boolean active() {
            return this.active;
        }

        int clipTop() {
            return this.clipTop;
        }

        int clipBottom() {
            return this.clipBottom;
        }

        boolean contains(double mx, double my) {
            return my >= clipTop && my < clipBottom && inside(mx, my, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record PickerEntry(String value, String label) {
    }

    @Environment(EnvType.CLIENT)
    private record ModalRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        int x;
        int y;
        int width;
        int height;
        String label;
        boolean active;

        private StyledButton(int x, int y, int width, int height, String label) {
            // Buttons built without a state start inactive.
            this(x, y, width, height, label, false);
        }

        private StyledButton(int x, int y, int width, int height, String label, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.active = active;
        }

        int x() {
            return this.x;
        }

        int y() {
            return this.y;
        }

        int width() {
            return this.width;
        }

        int height() {
            return this.height;
        }

        String label() {
            return this.label;
        }

        boolean active() {
            return this.active;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class MultilineFieldStyle {
        MultiLineEditBox box;
        int x;
        int y;
        int width;
        int height;

        private MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        MultiLineEditBox box() {
            return this.box;
        }

        int x() {
            return this.x;
        }

        int y() {
            return this.y;
        }

        int width() {
            return this.width;
        }

        int height() {
            return this.height;
        }
    }
}
