/*
 * A client-side editor screen for a message record, drawn in a virtual 960×540 space that is
 * scaled to the window. The add methods create buttons, switches and text boxes, register them
 * with the screen and record their rectangles in styledButtons, fieldStyles and boxes. The draw
 * and click methods then read those same lists to paint custom skins and hit-test. The page field
 * picks which JSON array the scrollable edit list shows, and each page keeps its own scroll
 * offset. activeLabels, popupLabels and popupNativeKeys split widgets into a base pass and a popup
 * pass. Reflection reaches focus, scrolling and multiline text state on the widgets.
 */
package net.pelrevel.dce.core.client;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7529;
import net.minecraft.class_7530;

@Environment(EnvType.CLIENT)
public final class RemnantMsgEditorScreen extends class_437 implements ServerJsonClientReceiver {
    /**
     * Optional per-button role and selected state. When a button has no entry, drawStyledButtons
     * uses the ACTION role and the button's own active flag.
     */
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * Resolved once when the class loads. If it is null, multilineTextField returns null for every
     * box.
     */
    private static final Field MULTILINE_TEXT_FIELD = findFieldByType(class_7529.class, class_7530.class);
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    /**
     * Swapped between label flows. The draw passes compare it with popupLabels by identity to
     * decide which widgets belong to the pass being drawn.
     */
    private EditorOwnerTextFlow activeLabels = baseLabels;
    private final EditorLabelList completeLoad = new EditorLabelList();
    private final EditorLabelList completeGui = new EditorLabelList();
    /**
     * Compares by identity, so two distinct widgets that are equal() still count separately as
     * popup members.
     */
    private final Set<Object> popupNativeKeys = Collections.newSetFromMap(new IdentityHashMap<>());
    private int completeMouseX;
    private int completeMouseY;
    /**
     * -1 means no pending reveal. ensureEditSelectionVisible stores the selected row index here.
     */
    private int completeEditReveal = -1;
    /**
     * Each HitRow keeps a screen rectangle plus the index of the entry it stands for, not the
     * visible slot.
     */
    private final List<HitRow> editRows = new ArrayList<>();
    private final List<HitRow> loadRows = new ArrayList<>();
    private final List<HitRow> guiFindRows = new ArrayList<>();
    /**
     * Keeps insertion order. Adding a box with a key that is already present replaces the earlier
     * entry.
     */
    private final Map<String, class_342> boxes = new LinkedHashMap<>();
    private class_7529 messageBox;
    private class_342 saveAsBox;
    private class_342 loadSearchBox;
    /**
     * Any value other than the three list pages gives an edit list size and scroll of 0.
     */
    private String page = "message";
    /**
     * Blank means no select flyout is open. While it is non-blank, invokeStyledButtonAt only
     * accepts buttons listed in popupNativeKeys.
     */
    private String selectFlyoutKey = "";
    private int selectedGuiFile;
    private int selectedFile;
    /**
     * There are three separate offsets, so each list page keeps its own scroll position.
     */
    private int useConditionScroll;
    private int messageConditionScroll;
    private int messageActionScroll;
    private EditorListScrollbar.Geometry editListScrollbar;
    /**
     * Passed to EditorListScrollbar.scrollFromMouse so a dragged thumb stays at the same offset
     * under the cursor.
     */
    private int editListScrollbarGrabOffsetY;
    /**
     * Written by the "saveAs" box's responder on every edit.
     */
    private String saveAsDraft;

    @Environment(EnvType.CLIENT)
    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX,
            int rightW) {
    }

    /**
     * contentWidth reserves 10 px for the scrollbar only when the entries overflow. For example,
     * width 166 with 15 entries and 11 visible rows gives 156, and with 5 entries it gives 166.
     * The result never drops below 24.
     */
    @Environment(EnvType.CLIENT)
    private record EditListLayout(int x, int y, int width, int height, int visibleRows) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
        }

        int contentWidth(int total) {
            return Math.max(24, this.width - (total > this.visibleRows ? 10 : 0));
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        class_342 box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(class_342 box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        class_342 box() {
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

    @Environment(EnvType.CLIENT)
    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
        }
    }

    /**
     * The selected row is the last filtered entry whose sourceIndex equals the stored file index,
     * or -1 when the filter hides that file. Hit rows are keyed by source index, so a click
     * resolves to the original file even after filtering.
     */
    private void drawCompleteFiles(class_332 graphics, boolean gui) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(this.editorWidth(), this.editorHeight());
        EditorJsonViewer.View<String> view = gui ? this.guiFindView() : this.loadView();
        List<EditorJsonViewer.IndexedEntry<String>> entries = view.matches();
        EditorLabelList list = gui ? this.completeGui : this.completeLoad;
        int source = gui ? this.selectedGuiFile : this.selectedFile;
        int selected = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).sourceIndex() == source) {
                selected = i;
            }
        }

        list.entries(entries.stream().map(entry -> List.of(DochiGameEditorText.literal(entry.value()))).toList());
        list.bounds(this.field_22793, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        list.draw(graphics, this.field_22793, selected, this.completeMouseX, this.completeMouseY);
        // Rebuilds the hit rows for the same rectangle the list was just drawn in, so the click
        // areas match what is on screen.
        this.completeRowHits(gui ? this.guiFindRows : this.loadRows, list, new EditorOwnerFormFlow.Rect(layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight()), entries.stream().map(entry -> entry.sourceIndex()).toList());
    }

    /**
     * Returns false if no matching method exists or if reflection or the call throws, including
     * when messageBox is null. A non-Boolean result also returns false.
     */
    private boolean scrollCompleteMessage(double x, double y, double delta) {
        try {
            // Accepts both the three- and four-argument mouseScrolled signatures.
            for (Method method : this.messageBox.getClass().getMethods()) {
                if ((method.getName().equals("mouseScrolled") || method.getName().equals("m_6050_")) && (method.getParameterCount() == 3 || method.getParameterCount() == 4)) {
                    method.setAccessible(true);
                    // The four-argument form receives 0.0 in the third slot and delta in the
                    // fourth.
                    Object result = method.getParameterCount() == 4 ? method.invoke(this.messageBox, x, y, 0.0, delta) : method.invoke(this.messageBox, x, y, delta);
                    return Boolean.TRUE.equals(result);
                }
            }

            return false;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The width is first widened by EditorControlStyle.actionWidth and then held at 24 or more.
     * Controls at y 50 or below that are not find buttons get a height measured for the ACTION
     * role. Find controls and controls above y 50 stay 20 tall. The control is also recorded in
     * styledButtons, so painting and clicks use the same rectangle.
     */
    private class_4185 addButton(int x, int y, int width, String label, class_4185.class_4241 press) {
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(24, width);
        int height = y >= 50 && !EditorControlStyle.isFind(label) ? EditorFormStyle.height(field_22793, label, safeWidth, EditorFormStyle.Role.ACTION) : 20;
        class_4185 button = (class_4185) method_37063(new EditorOwnerFormFlow.Control(x, y, safeWidth, height, press));
        if (EditorControlStyle.isFind(label)) {
            button.method_25355(DochiGameEditorText.literal(EditorControlStyle.description(label)));
        }

        this.styledButtons.add(new StyledButton(button, x, y, safeWidth, height, label, press, false, false, false));
        return button;
    }

    /**
     * Unlike addButton, the width is not widened to fit the label. There is only a minimum: 38 for
     * a blank label and 72 otherwise.
     */
    private class_4185 addSwitch(int x, int y, int width, String label, boolean active, class_4185.class_4241 press) {
        int safeWidth = Math.max(label.isBlank() ? 38 : 72, width);
        int height = y >= 50 && !EditorControlStyle.isFind(label) ? EditorFormStyle.height(field_22793, label, safeWidth, EditorFormStyle.Role.SWITCH) : 20;
        class_4185 button = (class_4185) method_37063(new EditorOwnerFormFlow.Control(x, y, safeWidth, height, press));
        if (EditorControlStyle.isFind(label)) {
            button.method_25355(DochiGameEditorText.literal(EditorControlStyle.description(label)));
        }

        this.styledButtons.add(new StyledButton(button, x, y, safeWidth, height, label, press, true, active, false));
        return button;
    }

    /**
     * The responder routes edits by key. "name" and "gui" are written straight through putString.
     * Keys starting with "condition." rewrite the selected condition, taken from the use list only
     * on the use_conditions page. Keys starting with "action." rewrite the selected action.
     * "saveAs" only updates saveAsDraft, and every other key is ignored.
     */
    private class_342 addBox(String key, int x, int y, int width, String value, int maxLength) {
        class_342 box = new EditorTextField(field_22793, x, y, Math.max(24, width), 20, DochiGameEditorText.literal(key));
        box.method_1858(false);
        box.method_1880(maxLength);
        box.method_1852(value == null ? "" : value);
        this.boxes.put(key, box);
        // Attached after the initial value is set, so filling the box here does not write back
        // into the record.
        box.method_1863((valueText) -> {
            if (!"name".equals(key) && !"gui".equals(key)) {
                if (key.startsWith("condition.")) {
                    this.writeConditionFields(this.selectedCondition("use_conditions".equals(this.page)));
                } else if (key.startsWith("action.")) {
                    this.writeActionFields(this.selectedAction());
                } else if ("saveAs".equals(key)) {
                    this.saveAsDraft = valueText;
                }
            } else {
                this.putString(key, valueText);
            }

        });
        this.fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 20));
        // The registered widget is what gets returned, while the FieldStyle keeps the width
        // clamped to at least 24.
        return (class_342) method_37063(box);
    }

    @Override
    protected void method_37067() {
        // After the superclass step runs, the three cached widget references are cleared so they
        // stay null until they are assigned again.
        super.method_37067();
        this.messageBox = null;
        this.saveAsBox = null;
        this.loadSearchBox = null;
    }

    private void drawFieldBackdrops(class_332 graphics) {
        this.drawFieldBackdrops(graphics, this.fieldStyles);
    }

    private void drawFieldBackdrops(class_332 graphics, List<FieldStyle> fields) {
        for (FieldStyle field : fields) {
            // This reads as (activeLabels == popupLabels) == isPopupMember. For example, in the
            // popup pass a popup box gives true == true and is drawn, while a base box gives true
            // == false and is skipped. The base pass reverses this.
            if (this.activeLabels == this.popupLabels == this.popupNativeKeys.contains(field.box)) {
                // The flag returned by clip is handed to unclip in the finally block, so the clip
                // is undone even if drawing throws.
                boolean clipped = this.activeLabels.clip(graphics, field.box);

                try {
                    boolean focused = this.isFocusedWidget(field.box());
                    // When the skin renderer reports that it did not draw, three layers are
                    // painted instead: a fill, a 3 px strip along the top and an outline. Focus
                    // picks between the paired colour values.
                    if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x(), field.y(), field.width(), field.height(), focused)) {
                        graphics.method_25294(field.x(), field.y(), field.x() + field.width(), field.y() + field.height(), focused ? -15325896 : -15459547);
                        graphics.method_25294(field.x() + 1, field.y() + 1, field.x() + field.width() - 1, field.y() + 4, focused ? 1429896191 : 572480666);
                        graphics.method_49601(field.x(), field.y(), field.width(), field.height(), focused ? -6437377 : -10853005);
                    }
                } finally {
                    this.activeLabels.unclip(graphics, clipped);
                }
            }
        }
    }

    private void drawStyledButtons(class_332 graphics, int mouseX, int mouseY) {
        this.drawStyledButtons(graphics, mouseX, mouseY, this.styledButtons);
    }

    private void drawStyledButtons(class_332 graphics, int mouseX, int mouseY, List<StyledButton> buttons) {
        for (StyledButton b : buttons) {
            if (this.activeLabels == this.popupLabels == this.popupNativeKeys.contains(b.button)) {
                boolean clipped = this.activeLabels.clip(graphics, b.button);

                try {
                    EditorFormStyle.State style = this.formStyles.get(b);
                    // Switches always use the SWITCH role. Other buttons use the stored role or
                    // ACTION. The selected state comes from the stored style or else the button's
                    // active flag. Hover is shown only when the button is not disabled and the
                    // mouse is inside its rectangle.
                    EditorFormStyle.draw(graphics, this.field_22793, b.x(), b.y(), b.width(), b.height(), b.label(), b.switchStyle() ? EditorFormStyle.Role.SWITCH : (style == null ? EditorFormStyle.Role.ACTION : style.role()), style == null ? b.active() : style.selected(), !b.disabled(), !b.disabled() && inside(mouseX, mouseY, b.x(), b.y(), b.width(), b.height()));
                } finally {
                    this.activeLabels.unclip(graphics, clipped);
                }
            }
        }
    }

    private void drawPanel(class_332 graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    private void drawModal(class_332 graphics, int x, int y, int width, int height) {
        EditorFlyoutUi.drawPanel(graphics, x, y, width, height);
    }

    private void drawFlyoutPanel(class_332 graphics, BlueprintRect rect) {
        if (rect != null) {
            DrmUiSkinRenderer.drawClientInnerPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height(), -233431511, -7489537);
        }
    }

    /**
     * The left column is 184 wide at x 24, and the main area starts at 220 and ends 24 px before
     * the right edge. With an editor width of 960 this gives mainW 716. The right column has zero
     * width.
     */
    private RemnantLayout remnantLayout() {
        int leftX = 24;
        int leftW = 184;
        int mainX = leftX + leftW + 12;
        int rightX = this.editorWidth() - 24;
        return new RemnantLayout(62, this.editorHeight() - 44, leftX, leftW, mainX, rightX - mainX, rightX, 0);
    }

    /**
     * Converts editor coordinates to screen pixels. The start is floored and the end ceiled, so
     * partly covered pixels stay inside the scissor.
     */
    private void enableEditorScissor(class_332 graphics, int x1, int y1, int x2, int y2) {
        double scale = this.renderScale();
        graphics.method_44379((int) Math.floor((double) x1 * scale), (int) Math.floor((double) y1 * scale), (int) Math.ceil((double) x2 * scale), (int) Math.ceil((double) y2 * scale));
    }

    private void disableEditorScissor(class_332 graphics) {
        graphics.method_44380();
    }

    /**
     * Rows are 28 px apart. For example, with an editor height of 540 the bottom is 496, the list
     * starts at y 150, its height is 496 - 150 - 12 = 334, and 334 / 28 gives 11 visible rows.
     * There is always at least one row.
     */
    private EditListLayout editListLayout(RemnantLayout layout) {
        int x = layout.mainX() + 16;
        int y = layout.top() + 88;
        int width = 166;
        int height = Math.max(28, layout.bottom() - y - 12);
        return new EditListLayout(x, y, width, height, Math.max(1, height / 28));
    }

    private boolean hasEditableListPage() {
        return "use_conditions".equals(this.page) || "message_conditions".equals(this.page) || "message_actions".equals(this.page);
    }

    private int editListSize() {
        int size;
        switch (this.page) {
            case "use_conditions" -> size = this.array("useConditions").size();
            case "message_conditions" -> size = this.array("messageConditions").size();
            case "message_actions" -> size = this.array("messageActions").size();
            default -> size = 0;
        }

        return size;
    }

    private int editListScroll() {
        int scroll;
        switch (this.page) {
            case "use_conditions" -> scroll = this.useConditionScroll;
            case "message_conditions" -> scroll = this.messageConditionScroll;
            case "message_actions" -> scroll = this.messageActionScroll;
            default -> scroll = 0;
        }

        return scroll;
    }

    /**
     * Negative values become 0. There is no upper clamp here; callers clamp against the list size.
     * On non-list pages the call does nothing.
     */
    private void setEditListScroll(int value) {
        int clean = Math.max(0, value);
        switch (this.page) {
            case "use_conditions" -> this.useConditionScroll = clean;
            case "message_conditions" -> this.messageConditionScroll = clean;
            case "message_actions" -> this.messageActionScroll = clean;
            default -> {
            }
        }
    }

    /**
     * For example, 15 entries with 11 visible rows give a maximum scroll of 4.
     */
    private int editListMaxScroll() {
        EditListLayout list = this.editListLayout(this.remnantLayout());
        return Math.max(0, this.editListSize() - list.visibleRows());
    }

    /**
     * The scroll is clamped first and written back, so later reads see the corrected value. It
     * then appends one 24 px row for each visible entry with a 4 px gap. For example, with total
     * 15, scroll 4 and 11 visible rows, it adds rows for entries 4 to 14.
     */
    private void rebuildEditRows(RemnantLayout layout, int total) {
        EditListLayout list = this.editListLayout(layout);
        int scroll = clamp(this.editListScroll(), 0, Math.max(0, total - list.visibleRows()));
        this.setEditListScroll(scroll);
        int contentWidth = list.contentWidth(total);
        int end = Math.min(total, scroll + list.visibleRows());
        for (int i = scroll; i < end; i++) {
            this.editRows.add(new HitRow(list.x(), list.y() + (i - scroll) * 28, contentWidth, 24, i));
        }

        this.editListScrollbar = EditorListScrollbar.of(list.x(), list.y(), list.width(), list.height(), total, list.visibleRows(), scroll);
    }

    /**
     * Only records the index in completeEditReveal. The scroll itself is not changed here.
     */
    private void ensureEditSelectionVisible(int total, int selected) {
        this.completeEditReveal = selected;
    }

    private void clampEditListScroll(int total) {
        EditListLayout list = this.editListLayout(this.remnantLayout());
        this.setEditListScroll(clamp(this.editListScroll(), 0, Math.max(0, total - list.visibleRows())));
    }

    /**
     * When the scrollbar is visible, the widgets are re-initialised only if the computed offset
     * differs from the current one. Without a visible scrollbar the offset is reset to 0.
     */
    private void updateEditListScrollFromMouse(double mouseY) {
        if (this.editListScrollbar != null && this.editListScrollbar.visible()) {
            int next = EditorListScrollbar.scrollFromMouse(this.editListScrollbar, mouseY, this.editListScrollbarGrabOffsetY);
            if (next != this.editListScroll()) {
                this.setEditListScroll(next);
                this.method_25426();
            }

            return;
        }

        this.setEditListScroll(0);
    }

    /**
     * Derived from the window size against the 960×540 design size and a value read from the
     * client's window. Every layout and mouse conversion below depends on it.
     */
    private double renderScale() {
        return EditorViewport.scale(this.field_22789, this.field_22790, 960, 540, class_310.method_1551().method_22683().method_4495());
    }

    /**
     * Divides by the scale, turning a screen position into editor space. This is the inverse of
     * the multiply in enableEditorScissor.
     */
    private double toEditorMouse(double value) {
        return value / this.renderScale();
    }

    private int editorWidth() {
        return EditorViewport.width(this.field_22789, this.renderScale(), 960);
    }

    private int editorHeight() {
        return EditorViewport.height(this.field_22790, this.renderScale(), 540);
    }

    /**
     * Each of these four accessors recomputes the whole viewer layout from the current editor
     * size.
     */
    private int loadW() {
        return EditorJsonViewer.layout(this.editorWidth(), this.editorHeight()).width();
    }

    private int loadH() {
        return EditorJsonViewer.layout(this.editorWidth(), this.editorHeight()).height();
    }

    private int loadX() {
        return EditorJsonViewer.layout(this.editorWidth(), this.editorHeight()).x();
    }

    private int loadY() {
        return EditorJsonViewer.layout(this.editorWidth(), this.editorHeight()).y();
    }

    private String pageTitle() {
        String title;
        switch (this.page) {
            case "use_conditions" -> title = DochiGameEditorText.translate("dochi.editor.labels.use_conditions_3f56a7");
            case "message_conditions" -> title = DochiGameEditorText.translate("dochi.editor.labels.message_conditions_e12fae");
            case "message_actions" -> title = DochiGameEditorText.translate("dochi.editor.labels.message_actions_4467ad");
            default -> title = DochiGameEditorText.translate("dochi.editor.labels.message_cfc6df");
        }

        return title;
    }

    /**
     * Puts a "> " prefix on the label of the page that is showing.
     */
    private String pageButtonLabel(String label, String targetPage) {
        return this.page.equals(targetPage) ? "> " + label : label;
    }

    private String modeLabel(String mode) {
        return DochiGameEditorText.translate("dochi.editor.labels.mode_fc04a4") + this.modeTextValue(mode);
    }

    /**
     * A missing key defaults to "and", and any value other than "or", compared without regard to
     * case, is shown as "and".
     */
    private String modeText(String key) {
        return this.modeTextValue(this.string(key, "and"));
    }

    private String modeTextValue(String value) {
        return "or".equalsIgnoreCase(value) ? DochiGameEditorText.translate("dochi.editor.labels.or_f579c5") : DochiGameEditorText.translate("dochi.editor.labels.and_c2f934");
    }

    /**
     * Looks up the focused-child getter by its runtime or mapped name and compares the result by
     * identity. A failed lookup or call reports false.
     */
    private boolean isFocusedWidget(class_364 listener) {
        try {
            Method method = findMethodInHierarchy(this.getClass(), "m_7222_", "getFocused");
            return method.invoke(this) == listener;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Offers the character to the focused child first, then to every other child. The first
     * listener that consumes it ends the search.
     */
    private boolean invokeCharTypedForChildren(char codePoint, int modifiers) {
        for (class_364 listener : this.method_25396()) {
            if (this.isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) {
                return true;
            }
        }

        for (class_364 listener : this.method_25396()) {
            if (!this.isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) {
                return true;
            }
        }

        return false;
    }

    private void invokeFocus(class_364 listener) {
        EditorFocusTraversal.focusWidget(this, this.method_25396(), listener);
    }

    /**
     * Does nothing for null. Lookup and call failures are swallowed, so the focus may stay
     * unchanged without any signal.
     */
    private void setWidgetFocused(Object widget, boolean focused) {
        if (widget != null) {
            try {
                Method method = findMethodInHierarchy(widget.getClass(), "m_93692_", "setFocused", Boolean.TYPE);
                method.invoke(widget, focused);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }

        }
    }

    /**
     * Only button 0 is handled. A styled button is skipped if it is disabled, if its field_22763
     * flag is false, if its label flow rejects the point, or if the point is outside its
     * rectangle. It is also skipped if a flyout is open and it is not a popup member. The first
     * remaining button in insertion order has its press run, and the method returns true.
     */
    private boolean invokeStyledButtonAt(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return false;
        } else {
            for (StyledButton styledButton : this.styledButtons) {
                if (styledButton.disabled() || !styledButton.button().field_22763 || (!this.nativeLabels(styledButton.button()).allows(styledButton.button(), mouseX, mouseY) || !this.selectFlyoutKey.isBlank() != this.popupNativeKeys.contains(styledButton.button()) && !this.selectFlyoutKey.isBlank() || !inside(mouseX, mouseY, styledButton.x(), styledButton.y(), styledButton.width(), styledButton.height()))) {
                    continue;
                }

                invokeButtonPress(styledButton.press(), styledButton.button());
                return true;
            }

            return false;
        }
    }

    /**
     * With a null press or null button, nothing runs.
     */
    private static void invokeButtonPress(class_4185.class_4241 press, class_4185 button) {
        if (press != null && button != null) {
            press.onPress(button);
        }
    }

    /**
     * Each of these helpers returns false for a null listener instead of throwing.
     */
    private static boolean invokeMouseClicked(class_364 listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.method_25402(mouseX, mouseY, button);
    }

    private static boolean invokeMouseDragged(class_364 listener, double mouseX, double mouseY, int button, double dragX, double dragY) {
        return listener != null && listener.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    private static boolean invokeMouseReleased(class_364 listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.method_25406(mouseX, mouseY, button);
    }

    private static boolean invokeCharTyped(class_364 listener, char codePoint, int modifiers) {
        return listener != null && listener.method_25400(codePoint, modifiers);
    }

    /**
     * Returns null for a null target and for any lookup or call failure, so a method that really
     * returns null looks the same as a failure.
     */
    private static Object invokeNoArgOptional(Object target, String runtimeName, String mappedName) {
        if (target == null) {
            return null;
        } else {
            try {
                Method method = findMethodInHierarchy(target.getClass(), runtimeName, mappedName);
                return method.invoke(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }
    }

    /**
     * Reads the inner text model by reflection. It returns null if the box or the resolved field
     * is missing, or if the read fails.
     */
    private static class_7530 multilineTextField(class_7529 box) {
        if (box != null && MULTILINE_TEXT_FIELD != null) {
            try {
                return (class_7530) MULTILINE_TEXT_FIELD.get(box);
            } catch (IllegalAccessException | RuntimeException ignored) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A missing text model reads as an empty string here, but as null in multilineTextLines.
     */
    private static String multilineTextValue(class_7530 textField) {
        return textField == null ? "" : textField.method_44421();
    }

    private static Iterable<?> multilineTextLines(class_7530 textField) {
        return textField == null ? null : textField.method_44434();
    }
}
