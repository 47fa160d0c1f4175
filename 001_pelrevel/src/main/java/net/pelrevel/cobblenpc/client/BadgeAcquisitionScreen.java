/*
 * Shows a badge's acquisition GUI from a BadgeViewModel inside a scaled editor space. Rendering
 * applies the AddonEditorViewport scale. Each mouse event is converted to editor coordinates, and
 * BadgeGuiRuntime gets first chance at it before the default widget handling. Ticks keep the
 * model's player in step with the client's reduced and mute settings. Closing or removing the
 * screen closes the model, and the game is not paused.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

final class BadgeAcquisitionScreen extends Screen {
    private final BadgeViewModel model;

    BadgeAcquisitionScreen(BadgeViewModel model) {
        super(BadgeEditorScreen.tr("visual.event_acquire"));
        this.model = model;
    }

    private double scale() {
        return AddonEditorViewport.renderScale(width, height);
    }

    private int ew() {
        return AddonEditorViewport.editorWidth(width, scale());
    }

    private int eh() {
        return AddonEditorViewport.editorHeight(height, scale());
    }

    @Override
    protected void init() {
        clearWidgets();
        // The button starts at ew/2-70 for width 140 and is then recentred from its actual width.
        Button acknowledge = addRenderableWidget(DrmEditorUi.contentButton(ew() / 2 - 70, eh() - 38,
                140, 20, BadgeEditorScreen.tr("visual.acknowledge"), b -> onClose()));
        acknowledge.setX((ew() - acknowledge.getWidth()) / 2);
    }

    void onOwned(JsonObject owned) {
        // A copy is stored, so later changes to the caller's object do not reach the model. The
        // screen closes when model.has() is false after the update.
        model.owned = owned.deepCopy();
        if (!model.has()) {
            onClose();
        }
    }

    @Override
    public void tick() {
        model.player.reduced(BadgeVisualClient.reduced());
        model.player.mute(BadgeVisualClient.muted());
        model.player.tick();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        double scale = scale();
        // Screen mouse positions are divided by the scale and truncated. At scale 0.5, a mouse at
        // 300 becomes 600.
        int editorMouseX = (int) AddonEditorViewport.toEditorMouse(mouseX, scale);
        int editorMouseY = (int) AddonEditorViewport.toEditorMouse(mouseY, scale);
        // The finally block pops the pose even if drawing throws, so the scale never leaks into
        // later rendering.
        g.pose().pushPose();
        try {
            g.pose().scale((float) scale, (float) scale, 1f);
            DrmEditorUi.backdrop(g, ew(), eh(), 0xE010141A);
            DrmEditorUi.mainPanel(g, 6, 6, ew() - 12, eh() - 12, 0xE8171D25);
            DrmEditorUi.topbarDivider(g, ew());
            DrmLabelFlow.draw(g, font, title, 24, 20, ew() - 48, DrmEditorUi.textColor());
            BadgeGuiRuntime.render(g, model.acquireGui, model, 0, 0, ew(), eh(), editorMouseX, editorMouseY, partial);
            super.render(g, editorMouseX, editorMouseY, partial);
        } finally {
            g.pose().popPose();
        }
    }
    /**
     * Each handler gives the runtime the editor-space position first. A scroll is passed as button
     * -1 with scrollY, and a drag as button -2. Default handling runs only when the runtime does
     * not consume the event.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { mouseX /= scale(); mouseY /= scale(); return BadgeGuiRuntime.input(model.acquireGui, model, 0, 0, ew(), eh(), mouseX, mouseY, button, 0.0) || super.mouseClicked(mouseX, mouseY, button); }
    @Override public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return BadgeGuiRuntime.input(model.acquireGui, model, 0, 0, ew(), eh(), x / scale(), y / scale(), -1, scrollY) || super.mouseScrolled(x / scale(), y / scale(), scrollX, scrollY); }
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) { return BadgeGuiRuntime.input(model.acquireGui, model, 0, 0, ew(), eh(), mouseX / scale(), mouseY / scale(), -2, 0.0) || super.mouseDragged(mouseX / scale(), mouseY / scale(), button, dx / scale(), dy / scale()); }
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The drag role is cleared on every release, before the default handling.
        model.dragRole = "";
        return super.mouseReleased(mouseX / scale(), mouseY / scale(), button);
    }
    @Override
    public void onClose() {
        model.close();
        minecraft.setScreen(null);
    }
    @Override
    public void removed() {
        // Replacing the screen by any route also closes the model.
        model.close();
    }
    @Override
    public boolean isPauseScreen() { return false; }
    /**
     * The vanilla background is left undrawn because render paints its own backdrop in editor
     * space.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }
    @Override
    public void renderTransparentBackground(GuiGraphics guiGraphics) {
    }
}
