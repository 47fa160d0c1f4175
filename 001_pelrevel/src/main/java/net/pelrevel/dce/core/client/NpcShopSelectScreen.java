/*
 * Shows the menu that decides how the NPC shop editor starts: load an existing shop, use the NPC's
 * current shop (or defaults when entityId is negative), create a new one, or cancel back to editor
 * selection. All layout and drawing happen in a virtual editor space scaled from a 960x540
 * reference, and mouse coordinates are divided by renderScale before any hit test. Each action is
 * added twice: as an InvisibleButton that takes input and as a StyledButton record that
 * drawStyledButtons paints. Both are shifted by columnScroll and clipped inside the source
 * viewport. While the help overlay is open it takes every click, wheel and drag, and it closes
 * through its own button or Escape.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;

final class NpcShopSelectScreen extends DochiEditorScreen {
    private final int entityId;
    private final DialogueDocument dialogue;
    private final ShopDocument currentShop;
    private final List<StyledButton> styledButtons = new ArrayList<>();
    /**
     * Vertical pixel offset of the button column; clampColumn keeps it between 0 and the
     * scrollbar's maxScroll.
     */
    private int columnScroll;
    /**
     * Offset inside the scrollbar thumb where the drag started, reused on every drag step so the
     * thumb does not jump under the pointer.
     */
    private int columnGrab;
    private boolean columnDragging;
    private boolean helpOpen;

    /**
     * Inner area below the header: inset 24 on each side, starting 8 below the header, with 24
     * left at the bottom. The height is kept at least 1 so the scrollbar geometry never gets zero.
     */
    private LabelFlowLayout.Cell sourceViewport() {
        SourceLayout l = sourceLayout();
        return new LabelFlowLayout.Cell(0, l.left + 24,
                l.top + sourceHeaderHeight() + 8, l.width - 48,
                Math.max(1, l.height - sourceHeaderHeight() - 24));
    }

    private EditorListScrollbar.Geometry columnBar() {
        LabelFlowLayout.Cell v = sourceViewport();
        // Content height comes from the uncapped panel height, while the viewport uses the capped
        // one. For example, a natural panel of 300 with a 40 header gives a total of 236; if the
        // screen caps the panel at 200, the viewport is 136.
        int total = Math.max(1, sourcePanelHeight() - sourceHeaderHeight() - 24);
        return EditorListScrollbar.of(v.x(), v.y(), v.width(), v.height(),
                total, v.height(), columnScroll);
    }

    private void clampColumn() {
        columnScroll = Math.max(0, Math.min(columnScroll, columnBar().maxScroll()));
    }
    private final LabelViewportGroup labelViewports = new LabelViewportGroup();
    /**
     * The close-button bounds are set during renderHelpOverlay and read by the click handler, so
     * clicks are tested against the last drawn frame; 22 is the height used before the first draw.
     */
    private int helpCloseH = 22;
    private int helpCloseX;
    private int helpCloseY;
    private int helpCloseW;

    NpcShopSelectScreen(int entityId, DialogueDocument dialogue, ShopDocument currentShop) {
        super(DochiGameEditorText.literal("Dochi RPG Maker - NPC Shop"));
        this.entityId = entityId;
        // A null dialogue or shop falls back to an empty dialogue or default shop; otherwise the
        // screen keeps the result of copy().
        this.dialogue = dialogue == null ? DialogueDocument.empty() : dialogue.copy();
        this.currentShop = currentShop == null ? ShopDocument.defaults() : currentShop.copy();
    }

    @Override
    protected void init() {
        EditorSessionMemory.rememberActiveEditorScreen("npc_shop", "source", entityId);
        // init can run again, for example on a resize, so widgets and styledButtons are both
        // cleared to keep the two lists in step and avoid duplicates.
        clearEditorWidgets();
        styledButtons.clear();
        SourceLayout layout = sourceLayout();
        // Requested width for the action column; with the fixed 420 panel this is 348, and
        // addButton may shrink it to fit the label.
        int buttonW = layout.width - 72;
        int cy = layout.top + sourceHeaderHeight() + 12;
        // The help button sits at top+18, above the viewport top, so drawStyledButtons treats it
        // as fixed rather than scrolled.
        addButton(layout.left + layout.width - 62, layout.top + 18, 34,
                tr("dochi.editor.select.help_button"), button -> helpOpen = true);
        // Each action moves cy down by its actual height plus an 8 gap; the cancel button gets a
        // 12 gap instead.
        cy += addButton(layout.left + 28, cy, buttonW,
                tr("dochi.editor.select.load_existing_shop"), button -> openLoadShop()).getHeight() + 8;
        cy += addButton(layout.left + 28, cy, buttonW,
                tr(entityId >= 0 ? "dochi.editor.select.use_current_shop" : "dochi.editor.select.use_default_shop"),
                button -> openCurrentShop()).getHeight() + 8;
        cy += addButton(layout.left + 28, cy, buttonW,
                tr("dochi.editor.select.create_new_shop"), button -> openCreateShop()).getHeight() + 12;
        addButton(layout.left + 28, cy, buttonW,
                tr("dochi.editor.select.cancel"), button -> returnToEditorSelect());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW Escape key. Escape closes help first and only leaves the screen when
        // help is already closed; every other key is left unhandled.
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
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        double editorMouseX = mouseX / renderScale();
        double editorMouseY = mouseY / renderScale();
        // While help is open every click is consumed, even one outside the overlay, so nothing
        // underneath reacts.
        if (helpOpen) {
            if (labelViewports.clicked(editorMouseX, editorMouseY, button)) {
                return true;
            }
            if (button == 0
                    && inside(editorMouseX, editorMouseY, helpCloseX, helpCloseY, helpCloseW, helpCloseH)) {
                helpOpen = false;
            }
            return true;
        }
        EditorListScrollbar.Geometry bar = columnBar();
        // A left press on the scrollbar starts a drag and moves the scroll position to the pointer
        // at once.
        if (button == 0 && bar.contains(editorMouseX, editorMouseY)) {
            columnDragging = true;
            columnGrab = bar.grabOffset(editorMouseY);
            columnScroll = EditorListScrollbar.scrollFromMouse(bar, editorMouseY, columnGrab);
            return true;
        }
        LabelFlowLayout.Cell v = sourceViewport();
        // Inside the viewport, y is moved into unscrolled content space. For example, a button
        // laid out at 200 with columnScroll 50 is drawn at 150, and a click at 155 becomes 205 and
        // hits it. Clicks below the viewport top but outside it are dropped so scrolled-out
        // buttons can't fire, while header clicks above it pass unchanged.
        if (v.contains(editorMouseX, editorMouseY)) {
            editorMouseY += columnScroll;
        } else if (editorMouseY >= v.y()) {
            return false;
        }
        // Children were added in editor units, so they receive the converted coordinates.
        for (net.minecraft.client.gui.components.events.GuiEventListener listener : children()) {
            if (listener.mouseClicked(editorMouseX, editorMouseY, button)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Everything from here to popPose is drawn inside a pose scaled by renderScale, and the mouse
     * is converted once into the same editor units.
     */
    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        labelViewports.beginFrame();
        double scale = renderScale();
        int editorMouseX = (int) Math.round(mouseX / scale);
        int editorMouseY = (int) Math.round(mouseY / scale);
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        SourceLayout layout = sourceLayout();
        graphics.fill(0, 0, screenWidth, screenHeight, 0xD0101116);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, layout.left, layout.top,
                layout.width, layout.height, 0xF0181D24, 0xFF6A7689);
        drawPanel(graphics, layout.left + 18, layout.top + sourceHeaderHeight(),
                layout.width - 36, layout.height - sourceHeaderHeight() - 16);
        int headerY = layout.top + 18;
        headerY += EditorLabelUi.draw(graphics, font,
                DochiGameEditorText.literal(tr("dochi.editor.select.title")), layout.left + 24,
                headerY, 300, 0xA7FF70, false) + 4;
        EditorLabelUi.draw(graphics, font,
                DochiGameEditorText.literal(tr("dochi.editor.select.shop_source")), layout.left + 24,
                headerY, 372, 0xAEB7C5, false);
        // Widgets draw first, then the styled buttons over them, and the help overlay last so it
        // covers the whole screen.
        super.render(graphics, editorMouseX, editorMouseY, partialTick);
        drawStyledButtons(graphics, editorMouseX, editorMouseY);
        if (helpOpen) {
            renderHelpOverlay(graphics);
        }
        graphics.pose().popPose();
    }

    /**
     * 348 matches the column width (420 minus 72), so the height estimate wraps labels the way
     * they are laid out.
     */
    private int actionHeight(String label) {
        return EditorLabelUi.controlHeight(font, DochiGameEditorText.literal(label), 348, 12);
    }

    /**
     * Sums the 20 top padding, the title wrapped at 300, a 4 gap and the subtitle wrapped at 372,
     * the same widths renderScreen uses for these labels.
     */
    private int sourceHeaderHeight() {
        return 20
                + EditorLabelUi.height(font,
                        DochiGameEditorText.literal(tr("dochi.editor.select.title")), 300)
                + 4
                + EditorLabelUi.height(font,
                        DochiGameEditorText.literal(tr("dochi.editor.select.shop_source")), 372);
    }

    /**
     * Natural panel height: the header plus 48 padding plus each action's height and an 8 gap. For
     * example, a 40 header and four 20-high actions give 40+48+4*28=200.
     */
    private int sourcePanelHeight() {
        int result = sourceHeaderHeight() + 48;
        for (String label : List.of(tr("dochi.editor.select.load_existing_shop"),
                tr(entityId >= 0 ? "dochi.editor.select.use_current_shop" : "dochi.editor.select.use_default_shop"),
                tr("dochi.editor.select.create_new_shop"),
                tr("dochi.editor.select.cancel"))) {
            result += actionHeight(label) + 8;
        }
        return result;
    }

    /**
     * The panel is 420 wide and centered. Its height is the natural height capped at
     * editorHeight-56, but the cap is never below 180. For example, with editorHeight 240 the cap
     * is 184, so a natural 200 becomes 184 and the top is max(28, 28)=28.
     */
    private SourceLayout sourceLayout() {
        int width = 420;
        int height = Math.min(sourcePanelHeight(), Math.max(180, editorHeight() - 56));
        int left = (editorWidth() - width) / 2;
        int top = Math.max(28, (editorHeight() - height) / 2);
        return new SourceLayout(left, top, width, height);
    }

    private void openLoadShop() {
        EditorGuiScaleGuard.openEditorScreen(
                NpcShopEditorScreen.openLoadShop(entityId, dialogue, currentShop));
    }

    private void openCurrentShop() {
        // A negative entityId means there is no NPC, so the editor starts from default shop
        // settings instead of the stored shop.
        EditorGuiScaleGuard.openEditorScreen(new NpcShopEditorScreen(entityId, dialogue,
                entityId >= 0 ? currentShop.copy() : ShopDocument.defaults()));
    }

    private void openCreateShop() {
        EditorGuiScaleGuard.openEditorScreen(NpcShopEditorScreen.openCreateShop(entityId, dialogue));
    }

    private void returnToEditorSelect() {
        // Editor selection is opened through the unscaled path, unlike the shop editor screens
        // above.
        EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, dialogue));
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        // Width is the label width plus 20, clamped between 24 and the requested width; for
        // example, a 100-wide label with 348 requested gives 120. Height then comes from the label
        // wrapped at that width.
        int actualWidth = Math.max(24, Math.min(width, font.width(label) + 20));
        int height = EditorLabelUi.controlHeight(font,
                DochiGameEditorText.literal(label), actualWidth, 12);
        Button button = addRenderableWidget(
                new InvisibleButton(x, y, actualWidth, height, press));
        button.setMessage(DochiGameEditorText.literal(label));
        // The StyledButton record copies the same rectangle as the input widget, so hover and
        // click areas line up.
        styledButtons.add(new StyledButton(x, y, actualWidth, height, label));
        return button;
    }

    private void clearEditorWidgets() {
        // The list is copied first because removeWidget changes the children being iterated.
        for (net.minecraft.client.gui.components.events.GuiEventListener child : List.copyOf(super.children())) {
            removeWidget(child);
        }
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, 0xB51F2228, 0xFF3A3F4A);
    }

    private void renderHelpOverlay(GuiGraphics graphics) {
        // The overlay is at most 520x320 and leaves at least 28 on each side.
        int width = Math.min(520, editorWidth() - 56);
        int height = Math.min(320, editorHeight() - 56);
        int left = (editorWidth() - width) / 2;
        int top = (editorHeight() - height) / 2;
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, left, top, width, height);

        // Close-button bounds are recomputed every frame from the translated label and stored for
        // handleMouseClicked.
        helpCloseW = Math.min(140, font.width(tr("dochi.editor.select.close")) + 20);
        helpCloseH = EditorLabelUi.controlHeight(font,
                DochiGameEditorText.literal(tr("dochi.editor.select.close")),
                helpCloseW, 12);
        helpCloseX = left + width - helpCloseW - 18;
        helpCloseY = top + 18;
        DrmUiSkinRenderer.drawClientControl(
                graphics, helpCloseX, helpCloseY, helpCloseW, helpCloseH, true, false);
        EditorLabelUi.drawControl(graphics, font,
                DochiGameEditorText.literal(tr("dochi.editor.select.close")), helpCloseX,
                helpCloseY, helpCloseW, helpCloseH, 6, true,
                DrmUiTextColors.primary(), false);

        int titleHeight = EditorLabelUi.draw(graphics, font,
                DochiGameEditorText.literal(tr("dochi.editor.select.shop_help.title")),
                left + 24, top + 22,
                Math.max(1, width - helpCloseW - 64), 0xA7FF70, false);
        // Help text starts 30 below the taller of the title and the close button, and fills down
        // to 20 above the panel bottom.
        int contentY = top + Math.max(titleHeight + 30, helpCloseH + 30);
        labelViewports.draw(graphics, font, "help",
                tr("dochi.editor.select.shop_help.desc"), left + 24, contentY,
                width - 48, top + height - 20 - contentY, 0xAEB7C5, false, false,
                null);
    }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        // Clamping here means a resize that shrinks maxScroll never leaves the offset past the
        // end.
        clampColumn();
        LabelFlowLayout.Cell v = sourceViewport();
        for (StyledButton button : styledButtons) {
            // Buttons at or below the viewport top are scrolled content: they are clipped to the
            // viewport and moved up by columnScroll.
            boolean content = button.y >= v.y();
            if (content) {
                GuiPoseScissor.push(graphics, v.x(), v.y(), v.width(), v.height());
                graphics.pose().pushPose();
                graphics.pose().translate(0, -columnScroll, 0);
            }
            // Adding columnScroll back puts the pointer in the buttons' unscrolled coordinates for
            // the hover test.
            int pointerY = content ? mouseY + columnScroll : mouseY;
            boolean hovered = inside(mouseX, pointerY, button.x, button.y,
                    button.width, button.height);
            DrmUiSkinRenderer.drawClientControl(graphics, button.x, button.y,
                    button.width, button.height, true, hovered);
            EditorLabelUi.drawControl(graphics, font,
                    DochiGameEditorText.literal(button.label), button.x, button.y,
                    button.width, button.height, 6, true,
                    hovered ? 0xFFE8EFF5 : DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            if (content) {
                // Buffered drawing is flushed before the scissor is removed so these quads are
                // still clipped.
                graphics.flush();
                graphics.pose().popPose();
                graphics.disableScissor();
            }
        }
        EditorListScrollbar.draw(graphics, columnBar(), columnDragging);
    }

    private int editorWidth() {
        return EditorScale.editorWidth(this.width, renderScale(), 960);
    }

    private int editorHeight() {
        return EditorScale.editorHeight(this.height, renderScale(), 540);
    }

    private double renderScale() {
        // Scale fitted to the 960x540 reference; editorWidth and editorHeight convert the real
        // screen size into editor units with it.
        return EditorScale.renderScale(this.width, this.height, 960, 540);
    }

    private static boolean inside(
            double mouseX, double mouseY, int x, int y, int width, int height) {
        // Edges are inclusive on both sides, so a 10-wide area matches 11 pixel columns.
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    private static String tr(String key) {
        return I18n.get(key);
    }

    private record SourceLayout(int left, int top, int width, int height) {
    }

    private record StyledButton(int x, int y, int width, int height, String label) {
    }
    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // The help overlay takes the wheel; otherwise only wheel events over the column scroll it.
        if (helpOpen) return labelViewports.wheel(x / renderScale(), y / renderScale(), dy);
        return columnWheel(x, y, dy);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (helpOpen) return labelViewports.dragged(x / renderScale(), y / renderScale(), button);
        return columnDrag(y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // A release always ends a column drag. The non-short-circuit | makes sure
        // labelViewports.released also runs every time.
        boolean result = columnDragging;
        columnDragging = false;
        return labelViewports.released(button) | result;
    }

    private boolean columnWheel(double x, double y, double delta) {
        if (!sourceViewport().contains(x / renderScale(), y / renderScale())) return false;
        // One wheel step of 1.0 moves 30 units, and a positive delta scrolls up; for example,
        // delta 1 from 60 gives 30 before clamping.
        columnScroll -= (int) Math.round(delta * 30.0);
        clampColumn();
        return true;
    }

    private boolean columnDrag(double y, int button) {
        if (!columnDragging || button != 0) return false;
        // The pointer y is converted to editor units and applied with the grab offset saved when
        // the drag began.
        columnScroll = EditorListScrollbar.scrollFromMouse(columnBar(), y / renderScale(), columnGrab);
        return true;
    }

}
