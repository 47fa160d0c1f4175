/*
 * Shows a remnant message as a screen whose body, close caption and pointer handling all come from
 * a RemnantMsgViewRenderer built from the message text, style JSON, alignment and GUI settings.
 * open replaces the current screen, while openPreview also records a parent so that closing
 * returns there instead of doing the default close. init asks the renderer for a close button
 * sized to the screen and adds either a vanilla-styled button or an invisible one. Each frame
 * draws a scrim, then the renderer body, then the widgets, then the close caption. Mouse events
 * try the renderer first, then the label viewport, then the base screen.
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RemnantMsgViewScreen extends DrmCustomBackgroundScreen {
    private final RemnantMsgViewRenderer renderer;
    /**
     * Null unless the screen was opened through openPreview, and onClose uses it to choose where
     * to go.
     */
    private Screen previewParent;

    private RemnantMsgViewScreen(String message, String messageStylesJson, String messageAlignment,
                                 String gui, String guiJson) {
        super(DochiGameEditorText.translatable("dochi.gui_maker.type.remnant_msg.title"));
        this.renderer = new RemnantMsgViewRenderer(message, messageStylesJson, messageAlignment, gui, guiJson);
    }

    public static void open(String message, String messageStylesJson, String messageAlignment,
                            String gui, String guiJson) {
        Minecraft.getInstance().setScreen(new RemnantMsgViewScreen(
                message, messageStylesJson, messageAlignment, gui, guiJson));
    }

    /** Opens the view as a preview that returns to the given parent screen when closed. */
    public static void openPreview(Screen parent, String message, String styles, String alignment, String gui, String json) {
        RemnantMsgViewScreen preview = new RemnantMsgViewScreen(message, styles, alignment, gui, json);
        preview.previewParent = parent;
        Minecraft.getInstance().setScreen(preview);
    }

    @Override
    protected void init() {
        RemnantMsgViewRenderer.RuntimeCloseButton close = renderer.runtimeCloseButton(this.width, this.height);
        // When the renderer reports no close button, the screen adds no widgets at all.
        if (close == null) return;
        RemnantMsgRenderHelper.RuntimeRect rect = close.rect();
        if (close.vanilla()) {
            addRenderableWidget(new RuntimeVanillaButton(
                    rect.x(), rect.y(), rect.w(), rect.h(),
                    close.label(), button -> onClose()) {
                // The button's text is blanked only while the vanilla frame draws, because
                // renderVanillaCloseCaption draws the caption itself after the widgets. The
                // finally block restores the message so narration still has the label, even if
                // drawing throws.
                @Override
                protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    Component narration = getMessage();
                    setMessage(DochiGameEditorText.literal(""));
                    try {
                        super.renderWidget(graphics, mouseX, mouseY, partialTick);
                    } finally {
                        setMessage(narration);
                    }
                }
            });
        } else {
            InvisibleButton control = addRenderableWidget(new InvisibleButton(
                    rect.x(), rect.y(), rect.w(), rect.h(), button -> onClose()));
            // The invisible button draws nothing, but it carries the label as its message so
            // narration has text for it.
            control.setMessage(DochiGameEditorText.literal(close.label()));
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        RemnantScreenRenderHelper.drawScrim(graphics, this.width, this.height);
        GuiComponentLabelViewport.beginFrame(this);
        renderer.render(graphics, this.font, this.width, this.height);
        // Widgets draw after the renderer body so the close button sits on top of it, and the
        // caption follows in the next step so it lands over the blanked vanilla button.
        RemnantScreenRenderHelper.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
        renderer.renderVanillaCloseCaption(graphics, this.font, this.width, this.height);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // renderer.close can run twice, here and again in removed when setScreen swaps this screen
        // out.
        renderer.close();
        if (previewParent != null) Minecraft.getInstance().setScreen(previewParent);
        else super.onClose();
    }

    @Override
    public void removed() {
        renderer.close();
        super.removed();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Short-circuit order: once a handler consumes the click, the later handlers never see it.
        return renderer.mouseClicked(mouseX, mouseY, button)
                || GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)
                || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return renderer.mouseScrolled(mouseX, mouseY, scrollY)
                || GuiComponentLabelViewport.wheel(this, mouseX, mouseY, scrollY)
                || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        return renderer.mouseDragged(mouseX, mouseY, button)
                || GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)
                || super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The non-short-circuit | makes sure both the renderer and the viewport receive every
        // release, so neither is left in a dragging state when the other consumes it.
        boolean used = renderer.mouseReleased(button)
                | GuiComponentLabelViewport.released(this, button);
        return used || super.mouseReleased(mouseX, mouseY, button);
    }
}
