/*
 * Scrollable multi-select list of item ids, where each row shows a checkbox, the item icon, its
 * display name and its raw id. The checked predicate decides on every render which rows appear
 * ticked. A click, or Space or Enter on the keyboard cursor, passes the row's id to the action
 * consumer. Row geometry comes from DrmLabelFlow.rows and is rebuilt on each call from the current
 * font, entries and width. Because of that, scroll is re-clamped whenever the list or size may
 * have changed. The catalog flag only switches the empty-list message and the select hint wording.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/** DRM 스타일의 복수 선택 아이템 목록. */
final class BattleRuleItemList extends AbstractWidget {
    /**
     * Base row height; it also sets the page size in visibleRows and the wheel step, which is 30
     * pixels.
     */
    static final int ROW_HEIGHT = 32;
    record Entry(String id, String name, ItemStack stack) {
        /**
         * An id that fails to parse or is not in the item registry gets an empty stack, and its
         * name falls back to the id itself; such rows draw no icon and show the id in a distinct
         * color.
         */
        static Entry of(String id) {
            ResourceLocation key = ResourceLocation.tryParse(id);
            ItemStack stack = key == null || !BuiltInRegistries.ITEM.containsKey(key) ? ItemStack.EMPTY : BuiltInRegistries.ITEM.get(key).getDefaultInstance();
            return new Entry(id, stack.isEmpty() ? id : stack.getHoverName().getString(), stack);
        }
    }

    /**
     * Always an immutable copy, so callers cannot change the list behind the widget.
     */
    private List<Entry> entries = List.of();
    private final Predicate<String> checked;
    private final Consumer<String> action;
    private final boolean catalog;
    /**
     * Pixel offset into the content, subtracted from each row's top when drawing and added to the
     * mouse y when hit-testing.
     */
    private int scroll;
    /**
     * Index of the keyboard-focused entry; it is highlighted only while the widget has focus.
     */
    private int cursor;
    private boolean dragging;
    private final EditorHoverTextController hover = new EditorHoverTextController();
    /**
     * Distance from the thumb top to the grab point, so a drag keeps the thumb under the pointer
     * instead of jumping.
     */
    private int scrollbarGrab;

    BattleRuleItemList(int x, int y, int width, int height, Component title, boolean catalog, Predicate<String> checked, Consumer<String> action) {
        super(x, y, width, height, title);
        this.catalog = catalog;
        this.checked = checked;
        this.action = action;
    }

    /**
     * With reset the view returns to the top; otherwise position is kept but clamped, e.g.
     * shrinking from 10 entries to 3 moves cursor 7 to 2, and an empty list leaves cursor at 0.
     */
    void entries(List<Entry> values, boolean reset) {
        this.entries = List.copyOf(values);
        if (reset) { scroll = 0; cursor = 0; }
        scroll = Math.min(scroll, maxScroll());
        cursor = Math.min(cursor, Math.max(0, entries.size() - 1));
    }

    List<Entry> entries() { return entries; }

    private LabelFlowLayout.Rows rows() {
        // Text wraps into the width left after the checkbox, icon and scrollbar lane, never below
        // 1; each entry's height follows from wrapping its name and id lines.
        return DrmLabelFlow.rows(Minecraft.getInstance().font, entries, Math.max(1, width - 62), ROW_HEIGHT - 2, 8,
                e -> List.of(e.name(), e.id()));
    }
    /**
     * Page size for Page Up and Page Down, e.g. height 100 gives 3 rows; anything under 32 still
     * gives 1.
     */
    int visibleRows() { return Math.max(1, height / ROW_HEIGHT); }
    private int maxScroll() { return rows().maxScroll(height); }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Hover regions are rebuilt every frame so they follow the current scroll and visible
        // rows.
        hover.clearRegions();
        Font font = Minecraft.getInstance().font;
        // The empty message is drawn, but the loop below simply runs zero times and the scrollbar
        // is still drawn.
        if (entries.isEmpty()) {
            List<FormattedCharSequence> lines = font.split(Component.translatable(catalog ? "screen.cobble_npc.rule_editor.no_results" : "screen.cobble_npc.rule_editor.bans_empty"), width - 16);
            for (int i = 0; i < lines.size(); i++) DrmEditorUi.drawText(g, font, lines.get(i), getX() + 8, getY() + 12 + i * 12, DrmEditorUi.mutedTextColor());
        }
        LabelFlowLayout.Rows geometry = rows();
        // Clamped here too, since entries or height may have changed since the last scroll update.
        scroll = geometry.clampScroll(scroll, height);
        DrmLabelFlow.clip(g, getX(), getY(), width, height);
        // The try/finally makes sure the clip is always ended, even if drawing a row throws.
        try {
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                int y = getY() + geometry.top(i) - scroll;
                int rowHeight = geometry.height(i);
                // Rows lying entirely above or below the viewport are skipped.
                if (y + rowHeight <= getY() || y >= getY() + height) continue;
                // Hover excludes the 10-pixel scrollbar lane on the right and uses only the
                // visible slice of a partly clipped row.
                boolean hovered = mouseX >= getX() && mouseX < getX() + width - 10 && mouseY >= Math.max(getY(), y) && mouseY < Math.min(getY() + height, y + rowHeight);
                boolean on = checked.test(e.id());
                // The region is cut to the visible band; its second text is the id, then a bar,
                // then the localized select or deselect hint.
                hover.addRegion(getX(), Math.max(getY(), y), width - 10, Math.min(getY() + height, y + rowHeight) - Math.max(getY(), y), e::name,
                        () -> e.id() + "|" + Component.translatable(on ? "screen.cobble_npc.rule_editor.deselect_item"
                                : catalog ? "screen.cobble_npc.rule_editor.select_item" : "screen.cobble_npc.rule_editor.select_remove_item", e.name()).getString());
                // A card is highlighted when it is checked or when it is the focused cursor row.
                DrmEditorUi.listCard(g, getX(), y, width - 10, rowHeight, on || (isFocused() && cursor == i), hovered);
                DrmEditorUi.checkbox(g, getX() + 6, y + 8, 14, 14, on);
                if (!e.stack().isEmpty()) g.renderItem(e.stack(), getX() + 26, y + 7);
                int textX = getX() + 48;
                int textWidth = getX() + width - 14 - textX;
                int textY = y + 4;
                // The id is drawn below the name, offset by the height the name took plus 2
                // pixels.
                textY += DrmLabelFlow.draw(g, font, e.name(), textX, textY, textWidth, DrmEditorUi.textColor()) + 2;
                DrmLabelFlow.draw(g, font, e.id(), textX, textY, textWidth,
                        e.stack().isEmpty() ? 0xFFFFA080 : DrmEditorUi.mutedTextColor());
            }
        } finally {
            DrmLabelFlow.endClip(g);
        }
        DrmLabelFlow.scrollbar(g, getX() + width - 7, getY(), 6, height, geometry, scroll);
    }

    void renderHover(GuiGraphics g, int mouseX, int mouseY, int screenWidth, int screenHeight, boolean blocked) {
        DrmEditorUi.renderHover(hover, g, Minecraft.getInstance().font, mouseX, mouseY, screenWidth, screenHeight, blocked);
    }

    private DrmEditorScrollBar.Metrics bar() {
        // Thumb size and position come from total content height against the viewport height at
        // the current scroll.
        return DrmEditorScrollBar.metrics(getX() + width - 7, getY(), 6, height, rows().totalHeight(), height, scroll);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        DrmEditorScrollBar.Metrics bar = bar();
        // A press anywhere on the scrollbar track starts a drag; any other press selects a row.
        dragging = bar.containsTrack(mouseX, mouseY);
        if (dragging) {
            // Grabbing the thumb keeps the pointer's offset within it; clicking bare track centers
            // the thumb on the pointer and scrolls there at once.
            scrollbarGrab = bar.containsThumb(mouseX, mouseY) ? (int) Math.round(mouseY) - bar.thumbY() : bar.thumbHeight() / 2;
            scrollAt(mouseY);
            return;
        }
        // Converts the mouse y into content space and then into an entry index; out-of-range
        // results are ignored by activate.
        cursor = rows().at(mouseY - getY() + scroll);
        activate();
    }
    /**
     * Does nothing when the cursor is outside the list, e.g. on an empty list.
     */
    private void activate() { if (cursor >= 0 && cursor < entries.size()) action.accept(entries.get(cursor).id()); }
    private void scrollAt(double mouseY) {
        scroll = DrmEditorScrollBar.scrollFromMouse(bar(), mouseY, scrollbarGrab);
    }
    @Override
    protected void onDrag(double mouseX, double mouseY, double deltaX, double deltaY) { if (dragging) scrollAt(mouseY); }
    @Override
    public void onRelease(double mouseX, double mouseY) { dragging = false; }
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        // Only the sign of the wheel delta counts, so each notch moves 30 pixels, e.g. scroll 45
        // moves up to 15, then clamps to 0.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(vertical) * (ROW_HEIGHT - 2)));
        return true;
    }
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused()) return false;
        if (keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) { activate(); return true; }
        // Unhandled keys map to Integer.MIN_VALUE, which hands them to the superclass.
        int next = switch (keyCode) {
            case GLFW.GLFW_KEY_UP -> cursor - 1;
            case GLFW.GLFW_KEY_DOWN -> cursor + 1;
            case GLFW.GLFW_KEY_PAGE_UP -> cursor - visibleRows();
            case GLFW.GLFW_KEY_PAGE_DOWN -> cursor + visibleRows();
            case GLFW.GLFW_KEY_HOME -> 0;
            case GLFW.GLFW_KEY_END -> entries.size() - 1;
            default -> Integer.MIN_VALUE;
        };
        if (next == Integer.MIN_VALUE) return super.keyPressed(keyCode, scanCode, modifiers);
        // On an empty list this gives max(0, -1), so the cursor stays at 0.
        cursor = Math.max(0, Math.min(entries.size() - 1, next));
        // Adjusts scroll so the newly selected row is visible.
        scroll = rows().reveal(cursor, scroll, height);
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
        // Adds the same select or deselect hint the tooltip shows, for the cursor entry only.
        if (cursor >= 0 && cursor < entries.size()) output.add(NarratedElementType.HINT, Component.translatable(checked.test(entries.get(cursor).id()) ? "screen.cobble_npc.rule_editor.deselect_item" : catalog ? "screen.cobble_npc.rule_editor.select_item" : "screen.cobble_npc.rule_editor.select_remove_item", entries.get(cursor).name()));
    }
}
