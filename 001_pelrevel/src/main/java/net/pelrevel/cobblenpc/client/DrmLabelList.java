/*
 * Shows a scrollable list of variable-height labelled rows inside a clipped rectangle, with
 * optional checkboxes, row icons, a trailing action strip and a scrollbar. The caller supplies
 * rows through entries(), lays them out with bounds() (which measures row heights into the rows
 * layout), and then calls draw() each frame. It forwards mouse input through click, drag, release
 * and wheel. An invisible focus widget, registered through bind(), receives keyboard input and
 * narration and shares the cursor with the mouse handlers. When editing() is configured, copy,
 * paste, the position menu and drag reordering each build a new list and pass it to the commit
 * callback. The checked-row identity set is shared by those edit paths.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;

import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Holds all layout, scroll, focus, check and edit state for one list; nothing here is
 * thread-aware, so calls are expected from the render/input thread.
 */
final class DrmLabelList {
    /**
     * Screen that receives focus changes and hosts the position menu; stays null until bind()
     * runs, and positionMenu does nothing while it is null.
     */
    private Screen owner;

    /**
     * Invisible widget registered with the screen so the list can take keyboard focus and
     * narration; its bounds follow the list rectangle.
     */
    private net.minecraft.client.gui.components.AbstractWidget focusWidget;
    /**
     * Keyboard row index; bounds() clamps it to [0, size-1], and with no entries that clamp yields
     * 0, so readers also check entries before indexing.
     */
    private int cursor = 0;
    private int focusOffsetX;
    private int focusOffsetY;
    /**
     * Set when the list area is clicked, so the next bind() focuses the new widget even if the old
     * one never reported focus.
     */
    private boolean focusRequested;
    /**
     * Offsets the focus widget from the list origin; the bounds are resynced right away so the
     * widget moves without waiting for a frame.
     */
    void focusOffset(int x, int y) { this.focusOffsetX = x; this.focusOffsetY = y; syncFocusBounds(); }
    /**
     * Meant to run whenever the screen rebuilds its widgets: it replaces the focus widget and
     * carries focus over from the previous widget or from a pending click request.
     */
    void bind(Screen owner, java.util.function.Consumer<net.minecraft.client.gui.components.AbstractWidget> register, Component label, java.util.function.IntConsumer activate) {
        // Read before the widget is replaced, because the new widget starts unfocused and the old
        // state would otherwise be lost.
        boolean focused = focusRequested || focusWidget != null && focusWidget.isFocused();
        focusRequested = false;
        this.owner = owner;
        focusWidget = new FocusWidget(label, activate);
        register.accept(focusWidget);
        syncFocusBounds();
        if (focused) owner.setFocused(focusWidget);
    }
    net.minecraft.client.gui.components.AbstractWidget focusControl() { return focusWidget; }
    int cursorIndex() { return cursor; }
    boolean focused() { return focusWidget != null && focusWidget.isFocused(); }
    /**
     * Copies the list rectangle onto the focus widget; called from bind, bounds, focusOffset and
     * every render so the widget tracks layout changes.
     */
    private void syncFocusBounds() {
        if (focusWidget == null) return;
        focusWidget.setX(x + focusOffsetX);
        focusWidget.setY(y + focusOffsetY);
        focusWidget.setWidth(width);
        focusWidget.setHeight(height);
    }
    /**
     * Draws nothing and ignores clicks; it exists to own keyboard handling and narration for the
     * list.
     */
    private final class FocusWidget extends net.minecraft.client.gui.components.AbstractWidget {
        private final java.util.function.IntConsumer activate;
        FocusWidget(Component label, java.util.function.IntConsumer activate) {
            // The list fields are still zero before the first bounds() call, so width and height
            // are raised to at least 1 here.
            super(DrmLabelList.this.x, DrmLabelList.this.y, Math.max(1, DrmLabelList.this.width), Math.max(1, DrmLabelList.this.height), label);
            this.activate = activate;
        }
        @Override
        protected void renderWidget(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Rendering only resyncs bounds; the visible list is drawn by the outer draw().
            syncFocusBounds();
        }
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }
        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (!isFocused()) return false;
            // Ctrl+A (GLFW key A with the control modifier bit) toggles every checkable row: if
            // all are already checked it clears them, otherwise it checks them all, as the header
            // checkbox does.
            if (keyCode == 65 && (modifiers & 2) != 0 && editableChecks) {
                boolean all = !checkRows.isEmpty() && checkRows.stream().allMatch(checkedRows::contains);
                for (Object row : checkRows) {
                    if (all) checkedRows.remove(row); else checkedRows.add(row);
                }
                checksChanged.run();
                return true;
            }
            // Handled before the empty check so that Ctrl+V can still paste into a list with no
            // entries.
            if (clipboardKey(keyCode, modifiers)) return true;
            if (entries.isEmpty()) return false;
            // When checks are editable, Space toggles the cursor row's check and never reaches the
            // activate branch below.
            if (keyCode == GLFW.GLFW_KEY_SPACE && editableChecks && cursor >= 0 && cursor < checkRows.size()) {
                Object row = checkRows.get(cursor);
                if (!checkedRows.add(row)) checkedRows.remove(row);
                checksChanged.run();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER || keyCode == GLFW.GLFW_KEY_SPACE) {
                if (cursor >= 0 && cursor < entries.size()) activate.accept(cursor);
                return true;
            }
            // Page moves work in pixels: page up takes the cursor row's top minus the viewport
            // height and maps that pixel back to a row, so a row top at 300 with a 120 px viewport
            // selects the row covering pixel 180.
            int next = switch (keyCode) {
                case GLFW.GLFW_KEY_UP -> cursor - 1;
                case GLFW.GLFW_KEY_DOWN -> cursor + 1;
                case GLFW.GLFW_KEY_PAGE_UP -> Math.max(0, rows.at(Math.max(0, rows.top(cursor) - height)));
                case GLFW.GLFW_KEY_PAGE_DOWN -> {
                    int target = rows.at(Math.min(rows.totalHeight() - 1, rows.top(cursor) + height));
                    // A negative lookup means no row lies at that pixel, so the cursor falls back
                    // to the last entry.
                    yield target < 0 ? entries.size() - 1 : target;
                }
                case GLFW.GLFW_KEY_HOME -> 0;
                case GLFW.GLFW_KEY_END -> entries.size() - 1;
                // -2 is the "not handled" sentinel because -1 is a real result of pressing Up on
                // row 0; that value is later clamped to 0.
                default -> -2;
            };
            if (next == -2) return super.keyPressed(keyCode, scanCode, modifiers);
            // Every navigation result is clamped into the entry range, and reveal() scrolls the
            // cursor row into view.
            cursor = Math.max(0, Math.min(entries.size() - 1, next));
            reveal(cursor);
            return true;
        }
        @Override
        protected void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput output) {
            // Adds a hint built from the cursor row's primary and secondary text followed by its
            // action narration.
            defaultButtonNarrationText(output);
            if (cursor >= 0 && cursor < entries.size()) {
                Entry entry = entries.get(cursor);
                output.add(net.minecraft.client.gui.narration.NarratedElementType.HINT,
                        entry.primary().copy().append(" ").append(entry.secondary()).append(" ").append(actionNarration.apply(cursor)));
            }
        }
    }

    /**
     * Draws one row's background card, given whether the row is active (selected, checked or the
     * focused cursor) and whether it is hovered.
     */
    interface Surface {
        void draw(GuiGraphics g, int x, int y, int w, int h, boolean active, boolean hovered);
    }
    /**
     * Draws extra content in a strip at the right edge of a row, receiving the row index and the
     * mouse position.
     */
    interface Trailing {
        void draw(GuiGraphics graphics, int row, int x, int y, int w, int h, int mouseX, int mouseY);
    }
    private Trailing trailing;
    private int trailingWidth;
    /**
     * A width change shrinks or widens the text column, so row heights are marked for
     * remeasurement; a null narration becomes empty text.
     */
    void trailing(int w, Trailing trailing, java.util.function.IntFunction<Component> actionNarration) {
        if (trailingWidth != w) measuredWidth = -1;
        trailingWidth = Math.max(0, w); this.trailing = trailing;
        this.actionNarration = actionNarration == null ? ignored -> Component.empty() : actionNarration;
    }
    /**
     * Returns a row only when the pointer is inside the trailing strip; with width 200 and
     * trailing width 40 that strip runs from x+150 to x+190, ending at the 10 px scrollbar gutter.
     */
    int actionAt(double mx, double my) {
        int row = at(mx, my);
        return row >= 0 && trailingWidth > 0 && mx >= x + width - 10 - trailingWidth ? row : -1;
    }

    private boolean editableChecks;
    private java.util.List<?> checkRows = java.util.List.of();
    /**
     * Rows are compared by reference, so two equal but separate row objects keep separate checks.
     */
    private final java.util.Set<Object> checkedRows =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private Runnable checksChanged = () -> {};
    private Component checkHeader = Component.translatable("screen.cobble_npc.rule_editor.select_all");
    void editChecks(java.util.List<?> rows, Runnable changed) {
        editChecks(rows, changed, Component.translatable("screen.cobble_npc.rule_editor.select_all"));
    }
    /**
     * Turns on the 22 px select-all header, copies the row list and drops checks on objects no
     * longer present in it; the installed predicate replaces any set through checks().
     */
    void editChecks(java.util.List<?> rows, Runnable changed, Component header) {
        checkHeader = header;
        editableChecks = true; checkRows = java.util.List.copyOf(rows); checksChanged = changed;
        checkedRows.removeIf(row -> checkRows.stream().noneMatch(current -> current == row));
        checks = index -> index >= 0 && index < checkRows.size()
                && checkedRows.contains(checkRows.get(index));
    }
    boolean checked(int index) { return checks != null && checks.test(index); }
    boolean anyChecked() { return checkRows.stream().anyMatch(checkedRows::contains); }
    void clearChecks() { checkedRows.clear(); }
    /**
     * Swaps one row object for another in the checked set, the check rows and the edit values, so
     * a check and edit targeting follow a row that the caller has replaced.
     */
    void replaceChecked(Object previous, Object next) {
        if (checkedRows.remove(previous)) checkedRows.add(next);
        java.util.ArrayList<Object> rows = new java.util.ArrayList<>(checkRows);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i) == previous) rows.set(i, next);
        checkRows = rows;
        java.util.ArrayList<Object> values = new java.util.ArrayList<>(editValues);
        for (int i = 0; i < values.size(); i++) if (values.get(i) == previous) values.set(i, next);
        editValues = values;
    }
    /**
     * Static, so every list instance shares one clipboard; the kind string must match editKind
     * before a paste is offered.
     */
    private static String clipboardKind = ""; private static java.util.List<Object> clipboard = java.util.List.of();
    private String editKind = ""; private java.util.List<?> editValues = java.util.List.of(); private Runnable syncEdit = () -> {};
    private java.util.function.Consumer<java.util.List<Object>> commitEdit;
    /**
     * Caps the list size during paste and move; items beyond it are dropped.
     */
    private int editLimit = Integer.MAX_VALUE;
    private static final com.google.gson.Gson COPY_GSON = new com.google.gson.Gson();
    @SuppressWarnings("unchecked")
    <T> void editing(String kind, java.util.List<T> values, Runnable sync, java.util.function.Consumer<java.util.List<T>> commit, int limit) {
        editKind = kind; editValues = values; syncEdit = sync; editLimit = limit;
        commitEdit = rows -> {
            java.util.ArrayList<T> typed = new java.util.ArrayList<>();
            for (Object row : rows) typed.add((T) row);
            commit.accept(typed);
        };
    }
    // Deep copy through a Gson round trip so pasted rows share no state with their source.
    private static Object detached(Object value) {
        return COPY_GSON.fromJson(COPY_GSON.toJsonTree(value), value.getClass());
    }
    /**
     * Chooses what an edit acts on: every checked row in list order, or, when checks are
     * display-only, the rows the external predicate marks; with none, the cursor row alone.
     */
    private java.util.List<Object> editTargets() {
        java.util.ArrayList<Object> targets = new java.util.ArrayList<>();
        for (int i = 0; i < editValues.size(); i++)
            if (checkedRows.contains(editValues.get(i)) || (!editableChecks && checks != null && checks.test(i)))
                targets.add(editValues.get(i));
        if (targets.isEmpty() && cursor >= 0 && cursor < editValues.size())
            targets.add(editableChecks && cursor < checkRows.size() ? checkRows.get(cursor) : editValues.get(cursor));
        return targets;
    }
    /**
     * Consumes Ctrl+C and Ctrl+V only when editing is configured, and reports them handled even
     * when nothing is copied or no paste is offered.
     */
    private boolean clipboardKey(int keyCode, int modifiers) {
        if (commitEdit == null || (modifiers & GLFW.GLFW_MOD_CONTROL) == 0 || (keyCode != GLFW.GLFW_KEY_C && keyCode != GLFW.GLFW_KEY_V)) return false;
        syncEdit.run();
        if (keyCode == GLFW.GLFW_KEY_C) {
            java.util.List<Object> targets = editTargets();
            // Copies are detached at copy time so later edits to the source rows do not alter the
            // clipboard.
            if (!targets.isEmpty()) { clipboardKind = editKind; clipboard = targets.stream().map(DrmLabelList::detached).toList(); }
        } else if (editKind.equals(clipboardKind) && !clipboard.isEmpty()) positionMenu(true);
        return true;
    }
    /**
     * Offers one slot per index, labelled from 1; insert mode adds a slot after the last row, so
     * three rows give positions 1 to 4 when pasting and 1 to 3 when moving.
     */
    private void positionMenu(boolean insert) {
        if (commitEdit == null || owner == null) return;
        java.util.ArrayList<EditorChoiceMenu.Option> options = new java.util.ArrayList<>();
        for (int i = 0, end = insert ? editValues.size() + 1 : editValues.size(); i < end; i++) options.add(new EditorChoiceMenu.Option(Integer.toString(i),
                Component.translatable("screen.cobble_npc.list." + (insert ? "insert_position" : "move_position"), i + 1).getString()));
        double scale = AddonEditorViewport.renderScale(owner.width, owner.height);
        // Any open choice menu is closed first so only one is shown.
        EditorChoiceMenu.close(owner);
        EditorChoiceMenu.openAt(owner, net.minecraft.client.Minecraft.getInstance().font, x + 28, y, 150, options,
                Integer.toString(Math.max(0, cursor)), AddonEditorViewport.editorWidth(owner.width, scale),
                AddonEditorViewport.editorHeight(owner.height, scale), scale, raw -> {
                    // Values are synced again because they may have changed while the menu was
                    // open.
                    syncEdit.run();
                    int target = Integer.parseInt(raw);
                    java.util.ArrayList<Object> updated = new java.util.ArrayList<>(editValues);
                    // Paste detaches the clipboard again, so each paste inserts new objects that
                    // the identity-based sets treat as distinct.
                    java.util.List<Object> targets = insert ? clipboard.stream().map(DrmLabelList::detached).toList() : editTargets();
                    // A move removes its targets first and then clamps the chosen index into the
                    // shorter list: [A,B,C,D] moving B and C to index 3 leaves [A,D], clamps to 2
                    // and gives [A,D,B,C].
                    if (!insert) updated.removeIf(value -> targets.stream().anyMatch(item -> item == value));
                    int insertion = Math.max(0, Math.min(target, updated.size()));
                    // Checks are reset to only the inserted items, so the moved or pasted block
                    // stays selected.
                    checkedRows.clear();
                    for (Object item : targets) {
                        if (updated.size() >= editLimit) break;
                        updated.add(insertion++, item);
                        checkedRows.add(item);
                    }
                    // The cursor lands on the last item inserted, or on 0 if nothing fit under the
                    // limit.
                    cursor = Math.max(0, insertion - 1);
                    commitEdit.accept(updated);
                });
    }
    /**
     * Drag-reorder state: a press on a row makes it a candidate, movement of more than 3 px starts
     * the move, and moveTarget is an insertion slot from 0 to the row count.
     */
    private int moveSource = -1;
    private int moveTarget;
    private double moveStartY;
    private boolean reorderEnabled, movingCandidate, movingRows;
    void dragReorder(boolean enabled) { reorderEnabled = enabled; }
    private boolean navigation;
    /**
     * Navigation mode centres text and measures captions by explicit line breaks only, so toggling
     * it invalidates the measured heights.
     */
    void navigation(boolean navigation) { if (this.navigation != navigation) { this.navigation = navigation; measuredWidth = -1; } }
    private java.util.function.IntPredicate checks;
    void checks(java.util.function.IntPredicate checks) { this.checks = checks; }

    private Surface surface = DrmEditorUi::listCard;
    private UiRenderProfile profile;
    /**
     * Null restores the default card surface instead of being stored.
     */
    void surface(Surface surface) { this.surface = surface == null ? DrmEditorUi::listCard : surface; }
    void profile(UiRenderProfile profile) { this.profile = profile; }
    private java.util.List<Entry> entries = java.util.List.of();
    private java.util.List<String> resolvedEntries = java.util.List.of();
    private LabelFlowLayout.Rows rows = new LabelFlowLayout.Rows(java.util.List.of(), 2);
    private int x, y, width, height, scroll;
    private int measuredWidth = -1;
    private int grab;
    private boolean dragging;
    private java.util.function.IntPredicate fileIcons;
    /**
     * Both the entries and their resolved strings are compared, so rows whose displayed text
     * changed are still remeasured; an unchanged list keeps the current layout.
     */
    void entries(java.util.List<Entry> value) {
        java.util.List<String> labels = value.stream()
                .map(entry -> entry.primary().getString() + "\n" + entry.secondary().getString()).toList();
        if (entries.equals(value) && resolvedEntries.equals(labels)) return;
        entries = List.copyOf(value); resolvedEntries = labels; measuredWidth = -1;
    }
    void fileIcons(java.util.function.IntPredicate directories) { fileIcons = directories; }
    /**
     * Left text padding: 24 with file icons, 6 in navigation mode, otherwise 6 plus 20 for a
     * checkbox column plus 22 if any entry has an icon, for example 48 with both.
     */
    private int textInset() { return fileIcons != null ? 24 : navigation ? 6
            : (6 + (checks == null ? 0 : 20) + (entries.stream().anyMatch(entry -> !entry.icon().isEmpty()) ? 22 : 0)); }

    private int captionHeight(Font font, Component text, int width) {
        // Counts only explicit line breaks, since the split width is unbounded, at 10 px per line.
        return navigation ? Math.max(1, font.split(text, Integer.MAX_VALUE).size()) * 10
                : DrmLabelFlow.height(font, text, width);
    }
    /**
     * Reserves 22 px above the rows for the select-all header when checks are editable, shifting
     * the top down and the height in.
     */
    void bounds(Font font, int x, int y, int width, int height) {
        this.x = x; this.y = y + (editableChecks ? 22 : 0); this.width = Math.max(1, width);
        this.height = Math.max(1, height - (editableChecks ? 22 : 0));
        // The text column excludes the inset, 20 px of right margin and the trailing strip.
        int textWidth = Math.max(1, this.width - textInset() - 20 - trailingWidth);
        if (measuredWidth != textWidth) {
            var heights = new java.util.ArrayList<Integer>();
            // Each row is at least 28 px high; a one-line primary with a one-line secondary in
            // navigation mode measures 12 + 10 + 2 + 10 = 34.
            for (Entry entry : entries) heights.add(Math.max(28, 12 + captionHeight(font, entry.primary(), textWidth)
                    + (entry.secondary().getString().isEmpty() ? 0 : 2 + captionHeight(font, entry.secondary(), textWidth))));
            // Heights are rebuilt only when the text width changes or a setter has reset
            // measuredWidth to -1.
            rows = new LabelFlowLayout.Rows(heights, 2); measuredWidth = textWidth;
        }
        // Scroll is reclamped because the content or viewport height may have shrunk.
        scroll = rows.clampScroll(scroll, this.height);
        cursor = Math.max(0, Math.min(cursor, entries.size() - 1));
        syncFocusBounds();
    }
    private int displayedSelection = -1;

    void draw(GuiGraphics g, Font font, int selected, int mouseX, int mouseY) {
        // The caller's selection moves the keyboard cursor only when it changes, so arrow-key
        // movement is not pulled back every frame.
        if (selected >= 0 && selected < entries.size() && displayedSelection != selected) cursor = selected;
        displayedSelection = selected;
        // The header sits in the reserved band above y, and its checkbox shows checked only when
        // every check row is checked.
        if (editableChecks) {
            DrmEditorUi.checkbox(g, x + 6, y - 17, 12, 12,
                    !checkRows.isEmpty() && checkRows.stream().allMatch(checkedRows::contains));
            DrmLabelFlow.draw(g, font, checkHeader, x + 28, y - 15, width - 42,
                    DrmEditorUi.mutedTextColor());
            DrmEditorUi.horizontalDivider(g, x, y - 2, width - 10);
        }
        DrmLabelFlow.clip(g, x, y, width, height);
        // The finally block ends the clip region even if a row draw throws.
        try {
        for (int i = 0; i < entries.size(); i++) {
            int top = y + rows.top(i) - scroll, rowHeight = rows.height(i);
            // Rows fully outside the viewport are skipped.
            if (top + rowHeight <= y || top >= y + height) continue;
            Entry entry = entries.get(i);
            // Hover excludes the 10 px scrollbar gutter on the right.
            boolean hovered = contains(mouseX, mouseY) && mouseX < x + width - 10 && mouseY >= top && mouseY < top + rowHeight;
            boolean active = i == selected || (checks != null && checks.test(i)) || (focusWidget != null && focusWidget.isFocused() && cursor == i);
            surface.draw(g, x, top, width - 10, rowHeight, active, hovered);
            if (checks != null) DrmEditorUi.checkbox(g, x + 6, top + (rowHeight - 12) / 2, 12, 12, checks.test(i));
            if (!entry.valid()) g.renderOutline(x, top, width - 10, rowHeight, 0xFFFF6F6F);
            // The item icon moves right past the checkbox column when checks are shown.
            if (!entry.icon().isEmpty()) g.renderItem(entry.icon(), x + (checks == null ? 6 : 26), top + 6);
            if (fileIcons != null) BadgeFileRows.draw(g::fill, x + 7, top + (rowHeight - 11) / 2, x + width - 10, fileIcons.test(i));
            int textLeft = x + textInset();
            int maxTextWidth = Math.max(1, width - textInset() - 20 - trailingWidth);
            int contentHeight = captionHeight(font, entry.primary(), maxTextWidth)
                    + (entry.secondary().getString().isEmpty() ? 0 : captionHeight(font, entry.secondary(), maxTextWidth) + 2);
            // Text is centred vertically using the same caption heights bounds() measured with.
            int textTop = top + (rowHeight - contentHeight) / 2;
            // The draw helpers return the height they used; the secondary line starts that far
            // down plus a 2 px gap.
            textTop += (navigation
                    ? DrmLabelFlow.drawCentered(g, font, entry.primary(), textLeft, textTop, maxTextWidth,
                    entry.valid() ? DrmEditorUi.textColor() : 0xFFFFA0A0)
                    : DrmLabelFlow.draw(g, font, entry.primary(), textLeft, textTop, maxTextWidth,
                            entry.valid() ? DrmEditorUi.textColor() : 0xFFFFA0A0)) + 2;
            if (!entry.secondary().getString().isEmpty()) if (navigation)
                DrmLabelFlow.drawCentered(g, font, entry.secondary(), textLeft, textTop, maxTextWidth,
                        DrmEditorUi.mutedTextColor());
            else
                DrmLabelFlow.draw(g, font, entry.secondary(), textLeft, textTop, maxTextWidth, DrmEditorUi.mutedTextColor());
            if (trailing != null) trailing.draw(g, i, x + width - 10 - trailingWidth, top, trailingWidth, rowHeight, mouseX, mouseY);
        }
        // While moving, a 2 px line marks the drop slot at the target row's top, or at the content
        // end for the last slot, clamped to stay inside the viewport.
        if (movingRows) {
            int targetTop = moveTarget >= rows.size() ? rows.totalHeight() : rows.top(moveTarget);
            int line = Math.max(y, Math.min(y + height - 2, y + targetTop - scroll));
            g.fill(x, line, x + width - 10, line + 2, 0xFFA7FF70);
        }
        } finally { DrmLabelFlow.endClip(g); }
        // Without a profile the stock scrollbar is drawn; with one, a themed bar appears only when
        // the content can scroll.
        if (profile == null) DrmEditorScrollBar.render(g, bar());
        else {
            int maxScroll = rows.maxScroll(height);
            if (maxScroll > 0) DrmEditorUi.profileScrollbar(g, profile, x + width - 7, y, 6, height,
                    thumbY(), thumbHeight(), 0x66111820, 0xFF8DBBFF);
        }
    }

    /**
     * Converts the pointer to a content pixel and looks up the row there, excluding the scrollbar
     * gutter.
     */
    int at(double mx, double my) { return contains(mx, my) && !(mx >= x + width - 10) ? rows.at(my - y + scroll) : -1; }
    ItemStack stackAt(double mx, double my) { int row = at(mx, my); return row < 0 ? ItemStack.EMPTY : entries.get(row).icon(); }
    boolean contains(double mx, double my) { return mx >= x && mx < x + width && my >= y && my < y + height; }

    boolean wheel(double mx, double my, double amount) {
        if (!contains(mx, my)) return false;
        // Each wheel unit scrolls 30 px; a positive amount moves toward the top.
        scroll = rows.clampScroll(scroll - (int) Math.round(amount * 30.0), height);
        return true;
    }
    boolean click(double mx, double my, int button) {
        // Right-click moves the cursor to the row under the pointer and opens the move menu for
        // the current edit targets.
        if (button == 1 && contains(mx, my) && commitEdit != null) {
            int row = at(mx, my); if (row >= 0) cursor = row;
            owner.setFocused(focusWidget); positionMenu(false); return true;
        }
        // A left click anywhere in the list or its header requests focus, so the next bind() keeps
        // it.
        if (button == 0 && editableChecks && mx >= x && mx < x + width
                && my >= y - 22 && my < y + height && focusWidget != null) {
            focusRequested = true; owner.setFocused(focusWidget);
        }
        // Clicks in the checkbox column toggle checks: in the header band they toggle all rows, on
        // a row they toggle that row.
        if (button == 0 && editableChecks && mx >= x + 2 && mx < x + 24) {
            if (my >= y - 22 && my < y) {
                boolean all = !checkRows.isEmpty() && checkRows.stream().allMatch(checkedRows::contains);
                for (Object row : checkRows) if (all) checkedRows.remove(row); else checkedRows.add(row);
                checksChanged.run(); return true;
            }
            int row = at(mx, my);
            if (row >= 0 && row < checkRows.size()) {
                Object value = checkRows.get(row);
                if (!checkedRows.add(value)) checkedRows.remove(value);
                checksChanged.run(); return true;
            }
        }
        if (button == 0 && contains(mx, my) && focusWidget != null) {
            owner.setFocused(focusWidget);
            int row = at(mx, my); if (row >= 0) cursor = row;
        }
        // A press on a row outside the scrollbar track may start a reorder; this path still
        // returns false, leaving selection to the caller.
        if (button == 0 && reorderEnabled && commitEdit != null && !bar().containsTrack(mx, my)) {
            int row = at(mx, my);
            if (row >= 0) { movingCandidate = true; movingRows = false; moveSource = row; moveTarget = row; moveStartY = my; }
        }
        if (button != 0 || !bar().containsTrack(mx, my)) return false;
        int height = thumbHeight(), top = thumbY();
        // Grabbing the thumb keeps the pointer's offset inside it; clicking elsewhere on the track
        // centres the thumb on the pointer.
        grab = (my >= top && my < top + height) ? (int) my - top : height / 2;
        dragging = true; drag(my); return true;
    }

    boolean drag(double mx, double my, int button) {
        if (button != 0) return false;
        if (dragging) { drag(my); return true; }
        if (!movingCandidate) return false;
        // Up to 3 px of movement is treated as a click, not a drag.
        if (Math.abs(my - moveStartY) > 3) movingRows = true;
        if (!movingRows) return true;
        // Within 8 px of either edge the list auto-scrolls 12 px per drag event.
        if (my < y + 8) scroll = rows.clampScroll(scroll - 12, height);
        else if (my > y + height - 8) scroll = rows.clampScroll(scroll + 12, height);
        double localY = my - y + scroll;
        moveTarget = rows.size();
        // The target is the first row whose midpoint lies below the pointer: with rows at 0 and
        // 30, each 28 px high, a local y of 40 is above row 1's midpoint 44, giving slot 1.
        for (int i = 0; i < rows.size(); i++) if (localY < rows.top(i) + rows.height(i) / 2.0) { moveTarget = i; break; }
        return true;
    }
    boolean release(int button) {
        if (button != 0) return false;
        if (dragging) { dragging = false; return true; }
        if (!movingCandidate) return false;
        movingCandidate = false;
        if (!movingRows) return false;
        movingRows = false;
        // A source index left stale by a list change ends the drag without editing.
        if (moveSource < 0 || moveSource >= editValues.size()) return true;
        syncEdit.run();
        Object source = editValues.get(moveSource);
        java.util.ArrayList<Object> dragged = new java.util.ArrayList<>();
        // If the dragged row is checked, every checked row moves with it in list order; otherwise
        // only that row moves.
        for (Object value : editValues) if (value == source || (checkedRows.contains(source) && checkedRows.contains(value))) dragged.add(value);
        int moved = 0;
        // Counts dragged rows before the target so the slot can be corrected after removal: moving
        // B in [A,B,C,D] to slot 3 removes B, inserts at 3 - 1 = 2 and gives [A,C,B,D].
        for (int i = 0; i < Math.min(moveTarget, editValues.size()); i++) {
            Object value = editValues.get(i);
            if (dragged.stream().anyMatch(item -> item == value)) moved++;
        }
        java.util.ArrayList<Object> updated = new java.util.ArrayList<>(editValues);
        updated.removeIf(value -> dragged.stream().anyMatch(item -> item == value));
        int insert = Math.max(0, Math.min(updated.size(), moveTarget - moved));
        updated.addAll(insert, dragged);
        cursor = insert;
        commitEdit.accept(updated);
        return true;
    }
    /**
     * Scroll follows the pointer minus the grab offset set in click().
     */
    private void drag(double my) { scroll = DrmEditorScrollBar.scrollFromMouse(bar(), my, grab); }

    /**
     * Metrics describe a 6 px track on the right edge, built from the content height, viewport
     * height and current scroll.
     */
    private DrmEditorScrollBar.Metrics bar() {
        return DrmEditorScrollBar.metrics(x + width - 7, y, 6, height, rows.totalHeight(), height, scroll);
    }
    private int thumbHeight() { return bar().thumbHeight(); }
    private int thumbY() { return bar().thumbY(); }
    record VisibleRow(int index, int x, int y, int width, int height) {}
    /**
     * Lists the rows at least partly in view, with each rectangle clipped to the viewport and
     * excluding the scrollbar gutter.
     */
    java.util.List<VisibleRow> visibleRows() {
        var visible = new java.util.ArrayList<VisibleRow>();
        for (int i = 0; i < entries.size(); i++) {
            int top = y + rows.top(i) - scroll, bottom = top + rows.height(i);
            if (bottom <= y || top >= y + height) continue;
            int clipped = Math.max(y, top);
            visible.add(new VisibleRow(i, x, clipped, width - 10, Math.min(y + height, bottom) - clipped));
        }
        return visible;
    }
    void cancelDrag() { dragging = false; movingCandidate = false; movingRows = false; }
    void reset() { scroll = 0; cancelDrag(); }
    void page(int direction) { scroll = rows.clampScroll(scroll + direction * height, height); }
    boolean previous() { return scroll > 0; }
    boolean next() { return scroll < rows.maxScroll(height); }
    /**
     * At maximum scroll the last page is reported, even when the scroll is not a whole multiple of
     * the viewport height.
     */
    int page() { return scroll == rows.maxScroll(height) ? pageCount() - 1 : scroll / Math.max(1, height); }
    /**
     * Rounds up: 250 px of content in a 100 px viewport gives 3 pages, and an empty list still
     * counts as one page.
     */
    int pageCount() { return Math.max(1, (rows.totalHeight() + height - 1) / Math.max(1, height)); }
    void reveal(int index) { scroll = rows.reveal(index, scroll, height); }
    private int shownSelection = -1, shownCount = -1;
    /**
     * Acts only when the index or entry count changes, so scrolling by the user is not undone
     * every frame; an out-of-range index still calls reveal.
     */
    void showSelection(int index) {
        if (shownSelection == index && shownCount == entries.size()) return;
        if (index >= 0 && index < entries.size()) cursor = index;
        reveal(index);
        shownSelection = index; shownCount = entries.size();
    }
    private java.util.function.IntFunction<Component> actionNarration = ignored -> Component.empty();

    /**
     * Nulls become empty text or an empty stack; an invalid entry draws a red outline and pinkish
     * primary text.
     */
    record Entry(Component primary, Component secondary, ItemStack icon, boolean valid) {
        Entry {
            primary = primary == null ? Component.empty() : primary;
            secondary = secondary == null ? Component.empty() : secondary;
            icon = icon == null ? ItemStack.EMPTY : icon;
        }
        static Entry text(String value) { return new Entry(Component.literal(value), Component.empty(), ItemStack.EMPTY, true); }
    }
}
