/*
 * Lets the player choose where an NPC's shop comes from: load an existing shop, use the current
 * shop (or the default shop when there is no entity), create a new one, or cancel back to the
 * editor selector. Layout is computed in a 960x540 editor coordinate space and drawn scaled by
 * renderScale, and every mouse position is divided by that scale before hit tests. Each action is
 * registered twice: as an InvisibleButton widget for input and as a StyledButton record that
 * drawStyledButtons paints at the same rectangle. Buttons below the header sit in a scrolled
 * viewport, so columnScroll is subtracted when drawing and added to the pointer when hit-testing.
 * While the help overlay is open it takes every click, wheel and drag.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.class_1074;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;

@Environment(EnvType.CLIENT)
final class NpcShopSelectScreen extends DochiEditorScreen {
    /**
     * A negative id means there is no NPC entity. This switches the second button's label to the
     * default-shop text and makes openCurrentShop start from defaults.
     */
    private final int entityId;
    /**
     * Holds a copy made in the constructor, or an empty document when null was passed. It is
     * handed unchanged to every screen opened from here.
     */
    private final DialogueDocument dialogue;
    private final ShopDocument currentShop;
    /**
     * Holds one entry per addButton call in creation order. It is cleared on every init so that
     * resizing does not duplicate entries.
     */
    private final List<StyledButton> styledButtons = new ArrayList<>();
    /**
     * Vertical offset of the button column in editor pixels. clampColumn keeps it between 0 and
     * the scrollbar's maxScroll.
     */
    private int columnScroll;
    /**
     * Offset returned by grabOffset at the press. It is passed to every scrollFromMouse call
     * during the same drag.
     */
    private int columnGrab;
    private boolean columnDragging;
    /**
     * Scrollable area inside the inner panel: 24 px in from each side and 8 px under the header,
     * with a height of at least 1. With the fixed panel width of 420 it is 372 px wide.
     */
    private LabelFlowLayout.Cell sourceViewport() { SourceLayout layout = sourceLayout(); return new LabelFlowLayout.Cell(0, layout.left + 24, layout.top + sourceHeaderHeight() + 8, layout.width - 48, Math.max(1, layout.height - sourceHeaderHeight() - 24)); }
    /**
     * Content height is the panel's natural height, while the visible height is the viewport.
     * Scrolling only becomes possible when sourceLayout capped the panel to the window: if the
     * natural height is 300 and the cap is 250, then 50 px of content lies outside the viewport.
     */
    private EditorListScrollbar.Geometry columnBar() { LabelFlowLayout.Cell v = sourceViewport(); int total = Math.max(1, sourcePanelHeight() - sourceHeaderHeight() - 24); return EditorListScrollbar.of(v.x(), v.y(), v.width(), v.height(), total, v.height(), columnScroll); }
    private void clampColumn() { columnScroll = Math.max(0, Math.min(columnScroll, columnBar().maxScroll())); }
    /**
     * Scrollable label regions inside the help overlay. beginFrame resets them each render, and
     * input is forwarded to them only while help is open.
     */
    private final LabelViewportGroup labelViewports = new LabelViewportGroup();
    private boolean helpOpen;
    /**
     * Close-button geometry is rewritten on every overlay render, so the click test uses the
     * rectangle from the last drawn frame. The 22 only applies before the first draw.
     */
    private int helpCloseH = 22;
    private int helpCloseX;
    private int helpCloseY;
    private int helpCloseW;

    NpcShopSelectScreen(int entityId, DialogueDocument dialogue, ShopDocument currentShop) {
        super(DochiGameEditorText.literal("Dochi RPG Maker - NPC Shop"));
        this.entityId = entityId;
        this.dialogue = dialogue == null ? DialogueDocument.empty() : dialogue.copy();
        this.currentShop = currentShop == null ? ShopDocument.defaults() : currentShop.copy();
    }

    /**
     * Rebuilds all widgets from scratch, which also runs on resize. cy walks down the column,
     * advancing by each button's actual height plus a gap.
     */
    @Override
    protected void method_25426() {
        // Records this screen as the active editor under the "npc_shop" and "source" keys for this
        // entity.
        EditorSessionMemory.rememberActiveEditorScreen("npc_shop", "source", entityId);
        clearEditorWidgets();
        styledButtons.clear();
        SourceLayout layout = sourceLayout();
        // Maximum width for the stacked buttons; addButton shrinks each one to fit its text. With
        // width 420 this is 348, which matches the width actionHeight measures with.
        int buttonW = layout.width - 72;
        int cy = layout.top + sourceHeaderHeight() + 12;
        // The help button sits in the header above the viewport top, so it is neither scrolled nor
        // clipped. It also does not advance cy.
        addButton(layout.left + layout.width - 62, layout.top + 18, 34, tr("dochi.editor.select.help_button"), button -> helpOpen = true);
        cy += addButton(layout.left + 28, cy, buttonW, tr("dochi.editor.select.load_existing_shop"), button -> openLoadShop()).method_25364() + 8;
        cy += addButton(layout.left + 28, cy, buttonW, tr(entityId >= 0 ? "dochi.editor.select.use_current_shop" : "dochi.editor.select.use_default_shop"), button -> openCurrentShop()).method_25364() + 8;
        // A larger 12 px gap separates Cancel from the three shop actions.
        cy += addButton(layout.left + 28, cy, buttonW, tr("dochi.editor.select.create_new_shop"), button -> openCreateShop()).method_25364() + 12;
        addButton(layout.left + 28, cy, buttonW, tr("dochi.editor.select.cancel"), button -> returnToEditorSelect());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW Escape key code. Escape first closes the help overlay, and only
        // otherwise leaves the screen. All other keys return false.
        if (keyCode == 256) {
            if (helpOpen) {
                helpOpen = false;
                return true;
            }
            returnToEditorSelect();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Converts the pointer to editor coordinates, then tries in order: the help overlay, the
     * scrollbar, and finally the widgets. Inside the viewport, Y is shifted by columnScroll so it
     * matches the widgets' unscrolled positions. Clicks at or below the viewport top but outside
     * it are dropped, so buttons scrolled out of view cannot be pressed. Header clicks pass
     * through unshifted.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        double editorMouseX = mouseX / renderScale();
        double editorMouseY = mouseY / renderScale();
        if (helpOpen) {
            if (labelViewports.clicked(editorMouseX, editorMouseY, button)) return true;
            if (button == 0 && inside(editorMouseX, editorMouseY, helpCloseX, helpCloseY, helpCloseW, helpCloseH)) {
                helpOpen = false;
            }
            // Returns true even when the click misses the close button, so nothing behind the
            // overlay receives it.
            return true;
        }
        EditorListScrollbar.Geometry bar = columnBar();
        if (button == 0 && bar.contains(editorMouseX, editorMouseY)) {
            columnDragging = true;
            columnGrab = bar.grabOffset(editorMouseY);
            // Moves the thumb under the pointer on the press itself, not only on the first drag.
            columnScroll = EditorListScrollbar.scrollFromMouse(bar, editorMouseY, columnGrab);
            return true;
        }
        LabelFlowLayout.Cell viewport = sourceViewport();
        if (viewport.contains(editorMouseX, editorMouseY)) editorMouseY += columnScroll;
        else if (editorMouseY >= viewport.y()) return false;
        // Widgets receive editor coordinates rather than window coordinates.
        for (class_364 listener : method_25396()) {
            if (listener.method_25402(editorMouseX, editorMouseY, button)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws in this order: background, panels, header text, widgets, styled buttons, then the help
     * overlay on top. The pose push and scale applied at the start are popped at the end so the
     * scale does not leak into later drawing.
     */
    private void renderScreen(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        labelViewports.beginFrame();
        double scale = renderScale();
        int editorMouseX = (int) Math.round(mouseX / scale);
        int editorMouseY = (int) Math.round(mouseY / scale);
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22905((float) scale, (float) scale, 1.0F);
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        SourceLayout layout = sourceLayout();
        graphics.method_25294(0, 0, screenWidth, screenHeight, -804253418);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, layout.left, layout.top, layout.width, layout.height, -266855132, -9800055);
        drawPanel(graphics, layout.left + 18, layout.top + sourceHeaderHeight(), layout.width - 36, layout.height - sourceHeaderHeight() - 16);
        int headerY = layout.top + 18;
        // headerY advances by the title's wrapped height plus 4, so the subtitle starts below it.
        // The wrap widths 300 and 372 must stay equal to those used in sourceHeaderHeight.
        headerY += EditorLabelUi.draw(graphics, field_22793, DochiGameEditorText.literal(tr("dochi.editor.select.title")), layout.left + 24, headerY, 300, 11009904, false) + 4;
        EditorLabelUi.draw(graphics, field_22793, DochiGameEditorText.literal(tr("dochi.editor.select.shop_source")), layout.left + 24, headerY, 372, 11450309, false);
        // Passing editor coordinates keeps widget hover states aligned with the scaled layout.
        super.method_25394(graphics, editorMouseX, editorMouseY, partialTick);
        drawStyledButtons(graphics, editorMouseX, editorMouseY);
        if (helpOpen) renderHelpOverlay(graphics);
        graphics.method_51448().method_22909();
    }

    private int actionHeight(String label) { return EditorLabelUi.controlHeight(field_22793, DochiGameEditorText.literal(label), 348, 12); }
    /**
     * Header height is 20, plus the title wrapped at 300, plus 4, plus the subtitle wrapped at
     * 372.
     */
    private int sourceHeaderHeight() { return 20 + EditorLabelUi.height(field_22793, DochiGameEditorText.literal(tr("dochi.editor.select.title")), 300) + 4 + EditorLabelUi.height(field_22793, DochiGameEditorText.literal(tr("dochi.editor.select.shop_source")), 372); }
    /**
     * Natural panel height with nothing clipped: the header, 48 px of padding, and each of the
     * four actions' heights plus 8. The label list must mirror the buttons created in
     * method_25426.
     */
    private int sourcePanelHeight() {
        int result = sourceHeaderHeight() + 48;
        for (String label : List.of(
                tr("dochi.editor.select.load_existing_shop"),
                tr(entityId >= 0 ? "dochi.editor.select.use_current_shop" : "dochi.editor.select.use_default_shop"),
                tr("dochi.editor.select.create_new_shop"),
                tr("dochi.editor.select.cancel"))) {
            result += actionHeight(label) + 8;
        }
        return result;
    }

    private SourceLayout sourceLayout() {
        int width = 420;
        // Height is capped by the window but never below 180. With editor height 540 the cap is
        // 484; with 200 it is max(180, 144) = 180.
        int height = Math.min(sourcePanelHeight(), Math.max(180, editorHeight() - 56));
        int left = (editorWidth() - width) / 2;
        // The panel is centred, but its top never goes above y = 28.
        int top = Math.max(28, (editorHeight() - height) / 2);
        return new SourceLayout(left, top, width, height);
    }

    private void openLoadShop() {
        EditorGuiScaleGuard.openEditorScreen(NpcShopEditorScreen.openLoadShop(entityId, dialogue, currentShop));
    }

    private void openCurrentShop() {
        // With no entity a fresh default shop is used. Otherwise the editor gets a further copy of
        // the held shop.
        EditorGuiScaleGuard.openEditorScreen(new NpcShopEditorScreen(
                entityId,
                dialogue,
                entityId >= 0 ? currentShop.copy() : ShopDocument.defaults()
        ));
    }

    private void openCreateShop() {
        EditorGuiScaleGuard.openEditorScreen(NpcShopEditorScreen.openCreateShop(entityId, dialogue));
    }

    private void returnToEditorSelect() {
        EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, dialogue));
    }

    private class_4185 addButton(int x, int y, int width, String label, class_4185.class_4241 press) {
        // Width is the text width plus 20, clamped to between 24 and the given width. For 100 px
        // of text and width 348, the button is 120 wide.
        int actualWidth = Math.max(24, Math.min(width, field_22793.method_1727(label) + 20));
        int height = EditorLabelUi.controlHeight(field_22793, DochiGameEditorText.literal(label), actualWidth, 12);
        // The widget handles input only; its look comes from the StyledButton recorded next with
        // the same rectangle.
        class_4185 button = method_37063(new InvisibleButton(x, y, actualWidth, height, press));
        button.method_25355(DochiGameEditorText.literal(label));
        styledButtons.add(new StyledButton(x, y, actualWidth, height, label));
        return button;
    }

    private void clearEditorWidgets() {
        // Iterates over a copy because removing children changes the live list.
        for (class_364 child : List.copyOf(super.method_25396())) {
            method_37066(child);
        }
    }

    private void drawPanel(class_332 graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    /**
     * The panel is at most 520x320 and always 56 px smaller than the editor, and it is centred.
     * The close button's rectangle is stored in fields for handleMouseClicked.
     */
    private void renderHelpOverlay(class_332 graphics) {
        int width = Math.min(520, editorWidth() - 56);
        int height = Math.min(320, editorHeight() - 56);
        int left = (editorWidth() - width) / 2;
        int top = (editorHeight() - height) / 2;
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, left, top, width, height);
        helpCloseW = Math.min(140, field_22793.method_1727(tr("dochi.editor.select.close")) + 20);
        helpCloseH = EditorLabelUi.controlHeight(field_22793, DochiGameEditorText.literal(tr("dochi.editor.select.close")), helpCloseW, 12);
        helpCloseX = left + width - helpCloseW - 18;
        helpCloseY = top + 18;
        DrmUiSkinRenderer.drawClientControl(graphics, helpCloseX, helpCloseY, helpCloseW, helpCloseH, true, false);
        EditorLabelUi.drawControl(graphics, field_22793, DochiGameEditorText.literal(tr("dochi.editor.select.close")), helpCloseX, helpCloseY, helpCloseW, helpCloseH, 6, true, DrmUiTextColors.primary(), false);
        // The title wraps in the width left of the close button, so the two do not overlap.
        int titleHeight = EditorLabelUi.draw(graphics, field_22793, DochiGameEditorText.literal(tr("dochi.editor.select.shop_help.title")), left + 24, top + 22, Math.max(1, width - helpCloseW - 64), 11009904, false);
        // The description starts 30 px below whichever is taller, the title or the close button.
        int contentY = top + Math.max(titleHeight + 30, helpCloseH + 30);
        // The description fills the rest of the panel, down to 20 px above its bottom, in the
        // scrollable "help" viewport.
        labelViewports.draw(graphics, field_22793, "help", tr("dochi.editor.select.shop_help.desc"), left + 24, contentY, width - 48, top + height - 20 - contentY, 11450309, false, false, null);
    }

    /**
     * Clamps first because a resize may have shrunk maxScroll. A button whose top is at or below
     * the viewport top is drawn clipped and shifted up by columnScroll. Its hover test adds
     * columnScroll to the pointer to match that shift.
     */
    private void drawStyledButtons(class_332 graphics, int mouseX, int mouseY) {
        clampColumn();
        LabelFlowLayout.Cell viewport = sourceViewport();
        for (StyledButton button : styledButtons) {
            boolean content = button.y >= viewport.y();
            if (content) {
                GuiPoseScissor.push(graphics, viewport.x(), viewport.y(), viewport.width(), viewport.height());
                graphics.method_51448().method_22903();
                graphics.method_51448().method_46416(0, -columnScroll, 0);
            }
            int pointerY = content ? mouseY + columnScroll : mouseY;
            boolean hovered = inside(mouseX, pointerY, button.x, button.y, button.width, button.height);
            DrmUiSkinRenderer.drawClientControl(graphics, button.x, button.y, button.width, button.height, true, hovered);
            EditorLabelUi.drawControl(graphics, field_22793, DochiGameEditorText.literal(button.label), button.x, button.y, button.width, button.height, 6, true, hovered ? -1512203 : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
            if (content) {
                // Undoes the setup in reverse order, so each scissor and pose push is paired with
                // its pop.
                graphics.method_51452();
                graphics.method_51448().method_22909();
                graphics.method_44380();
            }
        }
        // The scrollbar is drawn after the buttons so it stays on top of them.
        EditorListScrollbar.draw(graphics, columnBar(), columnDragging);
    }

    private int editorWidth() {
        return EditorScale.editorWidth(field_22789, renderScale(), 960);
    }

    private int editorHeight() {
        return EditorScale.editorHeight(field_22790, renderScale(), 540);
    }

    private double renderScale() {
        return EditorScale.renderScale(field_22789, field_22790, 960, 540);
    }

    /**
     * Both edges are inclusive, so a hit area spans width + 1 pixels.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * Looks up a translation key through the game's language system.
     */
    private static String tr(String key) {
        return class_1074.method_4662(key);
    }

    @Environment(EnvType.CLIENT)
    private record SourceLayout(int left, int top, int width, int height) {
    }

    /**
     * A drawing-only snapshot of a button's rectangle and label, matching one input widget.
     */
    @Environment(EnvType.CLIENT)
    private record StyledButton(int x, int y, int width, int height, String label) {
    }

    /**
     * While help is open the wheel goes to its label viewports. Otherwise it scrolls the column
     * only when the pointer is inside the viewport.
     */
    @Override
    public boolean method_25401(double x, double y, double dx, double dy) {
        if (helpOpen) return labelViewports.wheel(x / renderScale(), y / renderScale(), dy);
        return columnWheel(x, y, dy);
    }

    @Override
    public boolean method_25403(double x, double y, int button, double dx, double dy) {
        if (helpOpen) return labelViewports.dragged(x / renderScale(), y / renderScale(), button);
        return columnDrag(y, button);
    }

    /**
     * Always ends a column drag. The non-short-circuit | ensures labelViewports still sees the
     * release when a column drag was active.
     */
    @Override
    public boolean method_25406(double x, double y, int button) {
        boolean result = columnDragging;
        columnDragging = false;
        return labelViewports.released(button) | result;
    }

    private boolean columnWheel(double x, double y, double delta) {
        if (!sourceViewport().contains(x / renderScale(), y / renderScale())) {
            return false;
        }
        // One wheel notch up (delta 1) lowers columnScroll by 30, moving the content back toward
        // the top.
        columnScroll -= (int) Math.round(delta * 30.0);
        clampColumn();
        return true;
    }

    private boolean columnDrag(double y, int button) {
        // Only a left-button drag that began on the scrollbar moves the column.
        if (!columnDragging || button != 0) {
            return false;
        }
        columnScroll = EditorListScrollbar.scrollFromMouse(columnBar(), y / renderScale(), columnGrab);
        return true;
    }
}
