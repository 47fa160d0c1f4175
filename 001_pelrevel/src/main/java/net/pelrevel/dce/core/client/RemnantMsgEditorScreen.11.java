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

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.events.GuiEventListener;

public final class RemnantMsgEditorScreen
        extends DrmCustomBackgroundScreen
        implements ServerJsonClientReceiver {

    private record RemnantLayout(int top, int bottom, int leftX, int leftW,
                                int mainX, int mainW, int rightX, int rightW) {
    }

    private record EditListLayout(int x, int y, int width, int height, int visibleRows) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }

        int contentWidth(int total) {
            // Reserves 10 px for the scrollbar only when rows overflow, with a floor of 24. For
            // example, width 166 with 5 entries and 3 visible rows gives 156.
            return Math.max(24, width - (total > visibleRows ? 10 : 0));
        }
    }

    private static final class FieldStyle {
        EditBox box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        EditBox box() {
            return box;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }
    }

    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * Looked up once, by field type rather than name. It may be null, so every read goes through
     * multilineTextField, which checks for that.
     */
    private static final Field MULTILINE_TEXT_FIELD = findFieldByType(MultiLineEditBox.class, MultilineTextField.class);
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private EditorOwnerTextFlow activeLabels = baseLabels;
    private final EditorLabelList completeLoad = new EditorLabelList();
    private final EditorLabelList completeGui = new EditorLabelList();
    /**
     * Identity-based, so a widget counts as a popup widget only when it is that exact instance,
     * whatever its equals does.
     */
    private final Set<Object> popupNativeKeys = Collections.newSetFromMap(new IdentityHashMap<>());
    private int completeMouseX;
    private int completeMouseY;
    /**
     * -1 means no edit row is waiting to be revealed.
     */
    private int completeEditReveal = -1;
    private final List<HitRow> editRows = new ArrayList<>();
    private final List<HitRow> loadRows = new ArrayList<>();
    private final List<HitRow> guiFindRows = new ArrayList<>();
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private MultiLineEditBox messageBox;
    private EditBox saveAsBox;
    private EditBox loadSearchBox;

    private String page = "message";
    private String selectFlyoutKey = "";
    private int selectedGuiFile;
    private int selectedFile;
    private int useConditionScroll;
    private int messageConditionScroll;
    private int messageActionScroll;
    private EditorListScrollbar.Geometry editListScrollbar;
    private int editListScrollbarGrabOffsetY;
    private String saveAsDraft;

    private void drawCompleteFiles(GuiGraphics graphics, boolean gui) {
        EditorFlyoutUi.LoadLayout l = EditorJsonViewer.layout(editorWidth(), editorHeight());
        EditorJsonViewer.View<String> view = gui ? guiFindView() : loadView();
        List<EditorJsonViewer.IndexedEntry<String>> entries = view.matches();
        EditorLabelList list = gui ? completeGui : completeLoad;
        int source = gui ? selectedGuiFile : selectedFile;
        int selected = -1;
        // Maps the selected source index to its row in the filtered matches. It stays -1 when the
        // filter hides that file. If the index repeats, the last match wins.
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).sourceIndex() == source) selected = i;
        list.entries(entries.stream().map(v -> List.of(DochiGameEditorText.literal(v.value()))).toList());
        list.bounds(font, l.listX(), l.listY(), l.listWidth(), l.listHeight());
        list.draw(graphics, font, selected, completeMouseX, completeMouseY);
        // Row hits carry source indices, so a click resolves to the unfiltered file index, not the
        // filtered row position.
        completeRowHits(gui ? guiFindRows : loadRows, list,
        new EditorOwnerFormFlow.Rect(l.listX(), l.listY(), l.listWidth(), l.listHeight()),
        entries.stream().map(v -> v.sourceIndex()).toList());
    }

    private boolean scrollCompleteMessage(double x, double y, double delta) {
        try {
            // Resolve mouseScrolled reflectively so both the 3- and 4-argument signatures work.
            for (Method method : messageBox.getClass().getMethods()) {
                // Accepts either method name, but only with 3 or 4 parameters. Any other overload
                // is skipped.
                if (!(method.getName().equals("mouseScrolled") || method.getName().equals("m_6050_")) || method.getParameterCount() != 3 && method.getParameterCount() != 4) continue;
                method.setAccessible(true);
                // The 4-argument form takes a horizontal and a vertical delta. Horizontal is
                // passed as 0, so only vertical scrolling is forwarded.
                Object result = method.getParameterCount() == 4 ? method.invoke(messageBox, x, y, 0D, delta) : method.invoke(messageBox, x, y, delta);
                // The first matching method decides the result. Any result other than Boolean.TRUE
                // counts as not handled.
                return Boolean.TRUE.equals(result);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        // Also reached when reflection fails, so a failure reads as an unhandled scroll.
        return false;
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        // The label may widen the button first, then the width is floored at 24.
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(24, width);
        // Only find buttons and controls above y 50 keep a fixed height of 20. Every other control
        // takes its height from how its label wraps at the final width.
        int completeH = y >= 50 && !EditorControlStyle.isFind(label)
                ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION)
                : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, completeH, press));
        if (EditorControlStyle.isFind(label)) {
            button.setMessage(DochiGameEditorText.literal(EditorControlStyle.description(label)));
        }
        styledButtons.add(new StyledButton(button, x, y, safeWidth, completeH, label, press, false, false, false));
        return button;
    }

    private Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        // A switch is at least 38 wide with a blank label and 72 with text.
        int safeWidth = Math.max(label.isBlank() ? 38 : 72, width);
        int completeH = y >= 50 && !EditorControlStyle.isFind(label)
                ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.SWITCH)
                : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, completeH, press));
        if (EditorControlStyle.isFind(label)) {
            button.setMessage(DochiGameEditorText.literal(EditorControlStyle.description(label)));
        }
        styledButtons.add(new StyledButton(button, x, y, safeWidth, completeH, label, press, true, active, false));
        return button;
    }

    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = new EditorTextField(font, x, y, Math.max(24, width), 20, DochiGameEditorText.literal(key));
        box.setBordered(false);
        box.setMaxLength(maxLength);
        // Null is stored as an empty string.
        box.setValue(value == null ? "" : value);
        boxes.put(key, box);
        box.setResponder(valueText -> {
            // The key picks the write path. name and gui go straight into the data. condition.*
            // and action.* rewrite the whole selected entry, and the page decides whether that is
            // a use condition or a message condition. saveAs only updates the draft.
            if ("name".equals(key) || "gui".equals(key)) putString(key, valueText);
            else if (key.startsWith("condition.")) writeConditionFields(selectedCondition("use_conditions".equals(page)));
            else if (key.startsWith("action.")) writeActionFields(selectedAction());
            else if ("saveAs".equals(key)) saveAsDraft = valueText;
        });
        fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 20));
        return addRenderableWidget(box);
    }

    @Override
    protected void clearWidgets() {
        super.clearWidgets();
        // Drops references to removed widgets. Later code null-checks them instead of touching
        // widgets from a previous init.
        messageBox = null;
        saveAsBox = null;
        loadSearchBox = null;
    }

    private void drawFieldBackdrops(GuiGraphics graphics) {
        drawFieldBackdrops(graphics, fieldStyles);
    }

    private void drawFieldBackdrops(GuiGraphics graphics, List<FieldStyle> fields) {
        for (FieldStyle field : fields) {
            // Only draw fields belonging to the currently active layer (popup or base).
            if (activeLabels == popupLabels != popupNativeKeys.contains(field.box)) continue;
            boolean completeClip = activeLabels.clip(graphics, field.box);
            try {
                boolean focused = isFocusedWidget(field.box());
                // When the skin draws the field, the fallback fill is skipped. The finally block
                // still unclips, because continue inside try runs it.
                if (DrmUiSkinRenderer.drawClientTextField(graphics, field.x(), field.y(), field.width(), field.height(), focused))
                    continue;
                graphics.fill(field.x(), field.y(), field.x() + field.width(), field.y() + field.height(),
                        focused ? 0xFF162538 : 0xFF141B25);
                graphics.fill(field.x() + 1, field.y() + 1, field.x() + field.width() - 1, field.y() + 4,
                        focused ? 0x553A7BFF : 0x221F5C9A);
                graphics.renderOutline(field.x(), field.y(), field.width(), field.height(),
                        focused ? 0xFF9DC5FF : 0xFF5A6573);
            } finally {
                activeLabels.unclip(graphics, completeClip);
            }
        }
    }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        drawStyledButtons(graphics, mouseX, mouseY, styledButtons);
    }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY, List<StyledButton> buttons) {
        for (StyledButton b : buttons) {
            // Same layer filter as the field backdrops: base-layer buttons draw only while base
            // labels are active, popup buttons only while popup labels are.
            if (activeLabels == popupLabels != popupNativeKeys.contains(b.button)) continue;
            boolean completeClip = activeLabels.clip(graphics, b.button);
            try {
                EditorFormStyle.State style = formStyles.get(b);
                EditorFormStyle.draw(graphics, font, b.x(), b.y(), b.width(), b.height(), b.label(),
                        b.switchStyle() ? EditorFormStyle.Role.SWITCH : style == null ? EditorFormStyle.Role.ACTION : style.role(),
                        style == null ? b.active() : style.selected(), !b.disabled(),
                        !b.disabled() && inside(mouseX, mouseY, b.x(), b.y(), b.width(), b.height()));
            } finally {
                activeLabels.unclip(graphics, completeClip);
            }
        }
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, 0xB51F2228, 0xFF3A3F4A);
    }

    private void drawModal(GuiGraphics graphics, int x, int y, int width, int height) {
        EditorFlyoutUi.drawPanel(graphics, x, y, width, height);
    }

    private void drawFlyoutPanel(GuiGraphics graphics, BlueprintRect rect) {
        if (rect == null) return;
        DrmUiSkinRenderer.drawClientInnerPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height(), 0xF2161E29, 0xFF8DB7FF);
    }

    private RemnantLayout remnantLayout() {
        int leftX = 24;
        int leftW = 184;
        int mainX = leftX + leftW + 12;
        int rightX = editorWidth() - 24;
        // With editorWidth 960, mainX is 220, rightX is 936 and mainW is 716. The right column has
        // zero width.
        return new RemnantLayout(62, editorHeight() - 44, leftX, leftW,
                mainX, rightX - mainX, rightX, 0);
    }

    private void enableEditorScissor(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        double scale = renderScale();
        // Start edges are floored and end edges ceiled, so the scissor covers partial pixels. At
        // scale 1.5, x1 5 becomes 7 and x2 11 becomes 17.
        graphics.enableScissor(
                (int) Math.floor(x1 * scale),
                (int) Math.floor(y1 * scale),
                (int) Math.ceil(x2 * scale),
                (int) Math.ceil(y2 * scale));
    }

    private void disableEditorScissor(GuiGraphics graphics) {
        graphics.disableScissor();
    }

    private EditListLayout editListLayout(RemnantLayout layout) {
        int x = layout.mainX() + 16;
        int y = layout.top() + 88;
        int width = 166;
        int height = Math.max(28, layout.bottom() - y - 12);
        // Rows use a 28 px pitch, and at least one row is visible. A height of 280 gives 10 rows.
        return new EditListLayout(x, y, width, height, Math.max(1, height / 28));
    }

    private boolean hasEditableListPage() {
        return "use_conditions".equals(page)
                || "message_conditions".equals(page)
                || "message_actions".equals(page);
    }

    private int editListSize() {
        return switch (page) {
            case "use_conditions" -> array("useConditions").size();
            case "message_conditions" -> array("messageConditions").size();
            case "message_actions" -> array("messageActions").size();
            default -> 0;
        };
    }

    private int editListScroll() {
        return switch (page) {
            case "use_conditions" -> useConditionScroll;
            case "message_conditions" -> messageConditionScroll;
            case "message_actions" -> messageActionScroll;
            default -> 0;
        };
    }

    private void setEditListScroll(int value) {
        // Negative scroll becomes 0. On pages without an edit list the value is dropped.
        int clean = Math.max(0, value);
        switch (page) {
            case "use_conditions" -> useConditionScroll = clean;
            case "message_conditions" -> messageConditionScroll = clean;
            case "message_actions" -> messageActionScroll = clean;
            default -> {
            }
        }
    }

    private int editListMaxScroll() {
        EditListLayout list = editListLayout(remnantLayout());
        // For example, 12 entries with 10 visible rows give a maximum scroll of 2.
        return Math.max(0, editListSize() - list.visibleRows());
    }

    private void rebuildEditRows(RemnantLayout layout, int total) {
        EditListLayout list = editListLayout(layout);
        // The stored scroll is clamped and written back, so a list that shrank cannot leave it
        // past the end. editRows is only appended to here, so clearing it is up to the caller.
        int scroll = clamp(editListScroll(), 0, Math.max(0, total - list.visibleRows()));
        setEditListScroll(scroll);
        int contentWidth = list.contentWidth(total);
        int end = Math.min(total, scroll + list.visibleRows());
        for (int i = scroll; i < end; i++) {
            // Hit rows are 24 high on a 28 px pitch, leaving a 4 px gap. Each row keeps its
            // absolute index i.
            editRows.add(new HitRow(list.x(), list.y() + (i - scroll) * 28, contentWidth, 24, i));
        }
        editListScrollbar = EditorListScrollbar.of(list.x(), list.y(), list.width(), list.height(),
                total, list.visibleRows(), scroll);
    }

    private void ensureEditSelectionVisible(int total, int selected) {
        // Only records the index to reveal. Scroll is not changed here.
        completeEditReveal = selected;
    }

    private void clampEditListScroll(int total) {
        EditListLayout list = editListLayout(remnantLayout());
        setEditListScroll(clamp(editListScroll(), 0, Math.max(0, total - list.visibleRows())));
    }

    private void updateEditListScrollFromMouse(double mouseY) {
        // Without a visible scrollbar the list fits, so scroll resets to 0.
        if (editListScrollbar == null || !editListScrollbar.visible()) {
            setEditListScroll(0);
            return;
        }
        int next = EditorListScrollbar.scrollFromMouse(editListScrollbar, mouseY, editListScrollbarGrabOffsetY);
        if (next != editListScroll()) {
            setEditListScroll(next);
            // Widgets are rebuilt only when the scroll actually changes, not on every drag event.
            init();
        }
    }

    private double renderScale() {
        // The editor is laid out on a 960x540 canvas and scaled to the window.
        return EditorViewport.scale(width, height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale());
    }

    private double toEditorMouse(double value) {
        // Converts screen coordinates into editor-canvas coordinates.
        return value / renderScale();
    }

    private int editorWidth() {
        return EditorViewport.width(width, renderScale(), 960);
    }

    private int editorHeight() {
        return EditorViewport.height(height, renderScale(), 540);
    }

    private int loadW() {
        return EditorJsonViewer.layout(editorWidth(), editorHeight()).width();
    }

    private int loadH() {
        return EditorJsonViewer.layout(editorWidth(), editorHeight()).height();
    }

    private int loadX() {
        return EditorJsonViewer.layout(editorWidth(), editorHeight()).x();
    }

    private int loadY() {
        return EditorJsonViewer.layout(editorWidth(), editorHeight()).y();
    }

    private String pageTitle() {
        return switch (page) {
            case "use_conditions" -> DochiGameEditorText.translate("dochi.editor.labels.use_conditions_3f56a7");
            case "message_conditions" -> DochiGameEditorText.translate("dochi.editor.labels.message_conditions_e12fae");
            case "message_actions" -> DochiGameEditorText.translate("dochi.editor.labels.message_actions_4467ad");
            default -> DochiGameEditorText.translate("dochi.editor.labels.message_cfc6df");
        };
    }

    private String pageButtonLabel(String label, String targetPage) {
        return page.equals(targetPage) ? "> " + label : label;
    }

    private String modeLabel(String mode) {
        return DochiGameEditorText.translate("dochi.editor.labels.mode_fc04a4") + modeTextValue(mode);
    }

    private String modeText(String key) {
        // A missing mode defaults to "and".
        return modeTextValue(string(key, "and"));
    }

    private String modeTextValue(String value) {
        // Anything other than "or", ignoring case, is shown as AND.
        return "or".equalsIgnoreCase(value)
                ? DochiGameEditorText.translate("dochi.editor.labels.or_f579c5")
                : DochiGameEditorText.translate("dochi.editor.labels.and_c2f934");
    }

    private boolean isFocusedWidget(GuiEventListener listener) {
        try {
            Method method = findMethodInHierarchy(this.getClass(), "m_7222_", "getFocused");
            // Compares by identity. Any reflection failure reads as not focused.
            return method.invoke(this) == listener;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private boolean invokeCharTypedForChildren(char codePoint, int modifiers) {
        // The focused widget gets the character first. Otherwise children are tried in order, and
        // the first that accepts it stops the search.
        for (GuiEventListener listener : children()) {
            if (isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) return true;
        }
        for (GuiEventListener listener : children()) {
            if (!isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) return true;
        }
        return false;
    }

    private void invokeFocus(GuiEventListener listener) {
        EditorFocusTraversal.focusWidget(this, children(), listener);
    }

    private void setWidgetFocused(Object widget, boolean focused) {
        if (widget == null) return;
        try {
            Method method = findMethodInHierarchy(widget.getClass(), "m_93692_", "setFocused", boolean.class);
            method.invoke(widget, focused);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private boolean invokeStyledButtonAt(double mouseX, double mouseY, int button) {
        // Only the primary mouse button presses styled buttons.
        if (button != 0) return false;
        for (StyledButton styledButton : styledButtons) {
            // A button is skipped when disabled or outside its label clip. While a select flyout
            // is open, it is also skipped unless it is a popup widget. With no flyout open, every
            // layer is clickable.
            if (styledButton.disabled() || !nativeLabels(styledButton.button()).allows(styledButton.button(), mouseX, mouseY) || !selectFlyoutKey.isBlank() != popupNativeKeys.contains(styledButton.button()) && !selectFlyoutKey.isBlank())
                continue;
            if (inside(mouseX, mouseY, styledButton.x(), styledButton.y(), styledButton.width(), styledButton.height())) {
                invokeButtonPress(styledButton.press(), styledButton.button());
                // Only the first button hit in list order fires.
                return true;
            }
        }
        return false;
    }

    private static void invokeButtonPress(Button.OnPress press, Button button) {
        if (press != null && button != null) press.onPress(button);
    }

    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseClicked(mouseX, mouseY, button);
    }

    private static boolean invokeMouseDragged(GuiEventListener listener, double mouseX, double mouseY,
                                              int button, double dragX, double dragY) {
        return listener != null && listener.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private static boolean invokeMouseReleased(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseReleased(mouseX, mouseY, button);
    }

    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) {
        return listener != null && listener.charTyped(codePoint, modifiers);
    }

    private static Object invokeNoArgOptional(Object target, String runtimeName, String mappedName) {
        // Any lookup or invocation failure returns null, the same as a null target.
        if (target == null) return null;
        try {
            Method method = findMethodInHierarchy(target.getClass(), runtimeName, mappedName);
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static MultilineTextField multilineTextField(MultiLineEditBox box) {
        if (box == null || MULTILINE_TEXT_FIELD == null) return null;
        try {
            return (MultilineTextField) MULTILINE_TEXT_FIELD.get(box);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return null;
        }
    }

    private static String multilineTextValue(MultilineTextField textField) {
        return textField == null ? "" : textField.value();
    }
}
