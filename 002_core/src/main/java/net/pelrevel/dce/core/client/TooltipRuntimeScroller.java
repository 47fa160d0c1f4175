/*
 * Keeps a tooltip on screen as a scrollable viewport across frames, driven by screen events on the
 * NeoForge bus. A caller passes Content to show while rendering; show records it, draws it through
 * TooltipRuntimeScrollState's view, and forgets it right away when nothing needs scrolling. While
 * a scrollable viewport stays alive, Render.Post redraws it on frames where show did not run, and
 * the mouse listeners scroll, drag and consume clicks. All state is static and shared;
 * activeScreen, content and font are set together and cleared together.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Screen-event driver for the shared virtual-viewport tooltip state. */
@Environment(EnvType.CLIENT)
final class TooltipRuntimeScroller {
    /**
     * What a scrollable tooltip supplies: its logical size, a key that identifies it for the
     * scroll state, a skin profile, and a renderer that draws viewHeight logical units starting at
     * scroll.
     */
    @Environment(EnvType.CLIENT)
    interface Content {
        int width();
        int height();
        String scrollKey();
        UiRenderProfile profile();
        void renderViewport(Font font, GuiGraphics graphics, int viewHeight, int scroll);
    }

    private static final TooltipRuntimeScrollState STATE = new TooltipRuntimeScrollState();
    private static Screen activeScreen;
    private static Content content;
    private static Font font;
    /**
     * Set by draw and reset at the start of each render, so Render.Post draws only when show has
     * not drawn already.
     */
    private static boolean drawnThisFrame;

    private TooltipRuntimeScroller() {}

    static void register() {
        // The listeners see every screen's events. Each one ignores events unless the event's
        // screen is activeScreen.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Render.Pre event) -> {
            Screen owner = event.getScreen();
            GuiGraphics graphics = event.getGuiGraphics();
            int mouseX = event.getMouseX();
            int mouseY = event.getMouseY();
            // Reset before anything can draw this frame.
            drawnThisFrame = false;
            // Drops the viewport when the screen changed, the GUI was resized, or the mouse left
            // the tooltip and its approach corridor.
            if (activeScreen != owner
                    || !STATE.matchesScreen(graphics.guiWidth(), graphics.guiHeight())
                    || !STATE.keepAlive(mouseX, mouseY))
                clear();
            // Dragging follows the mouse during render, so the thumb moves without separate
            // mouse-move events.
            if (activeScreen == owner && STATE.dragging()) STATE.drag(mouseY);
        });
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Render.Post event) -> {
            // Keeps a scrollable viewport visible on frames where its owner did not call show,
            // such as while the pointer is over the tooltip instead of the item.
            if (activeScreen == event.getScreen() && content != null && !drawnThisFrame
                    && STATE.keepAlive(event.getMouseX(), event.getMouseY()))
                draw(event.getGuiGraphics());
        });
        // Cancelling stops the screen's own scrolling, but only when the wheel was used by
        // the viewport.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.MouseScrolled.Pre event) -> {
            if (activeScreen == event.getScreen()
                    && STATE.wheel(event.getMouseX(), event.getMouseY(), event.getScrollDeltaY()))
                event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((ScreenEvent.MouseButtonPressed.Pre event) -> {
            double x = event.getMouseX();
            double y = event.getMouseY();
            // Clicks inside the viewport are consumed whatever the button; only the left button
            // starts a scrollbar press, and press ignores points outside the track.
            if (activeScreen != event.getScreen() || STATE.view() == null) return;
            if (STATE.view().contains(x, y)) {
                if (event.getButton() == 0) STATE.press(x, y);
                event.setCanceled(true); // tooltip viewport consumes inside clicks
                return;
            }
            // A click outside the viewport that is also outside the grace area dismisses it.
            if (!STATE.keepAlive(x, y)) clear();
        });
        NeoForge.EVENT_BUS.addListener((ScreenEvent.MouseButtonReleased.Pre event) -> {
            // A release is consumed only when it ends a drag, so other releases still reach the
            // screen.
            if (activeScreen == event.getScreen() && event.getButton() == 0 && STATE.dragging()) {
                STATE.release();
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Closing event) -> {
            // Closing the owning screen drops the tooltip.
            if (activeScreen == event.getScreen()) clear();
        });
    }

    static void show(Content next, Font nextFont, GuiGraphics graphics,
                     int screenWidth, int screenHeight, int mouseX, int mouseY) {
        // A different current screen or GUI size starts fresh.
        Screen screen = Minecraft.getInstance().screen;
        if (activeScreen != screen || !STATE.matchesScreen(screenWidth, screenHeight)) clear();
        if (content != null && STATE.view() != null && STATE.view().maxScroll() > 0
                && (STATE.dragging() || STATE.view().contains(mouseX, mouseY))) {
            // While dragging or hovering a scrollable viewport, keep drawing the existing one.
            draw(graphics);
            // The newly passed Content and font are discarded here, so the tooltip being scrolled
            // stays in place.
            return;
        }
        activeScreen = screen; content = next; font = nextFont;
        // The old view and scroll survive only if the key and screen size match and the mouse
        // stayed near.
        TooltipRuntimeScrollState.View view = STATE.show(next.scrollKey(), screenWidth, screenHeight,
                mouseX, mouseY, next.width(), next.height());
        draw(graphics);
        // A tooltip that fits is drawn once and then forgotten, so Render.Post and the mouse
        // listeners ignore it and the next show refits it.
        if (view.maxScroll() == 0) clear();
    }

    private static void draw(GuiGraphics graphics) {
        if (content == null || STATE.view() == null) return;
        TooltipRuntimeScrollState.View view = STATE.view();
        // Pending batched draws are flushed before the pose and scissor change.
        graphics.flush();
        graphics.pose().pushPose();
        try {
            // Depth 400 lifts the viewport above screen content drawn at lower depth.
            graphics.pose().translate(view.x(), view.y(), 400.0f);
            graphics.pose().scale((float) view.scale(), (float) view.scale(), 1.0f);
            // Clip the scaled content to the visible viewport.
            GuiPoseScissor.push(graphics, 0, 0, content.width(), view.logicalHeight());
            try {
                content.renderViewport(font, graphics, view.logicalHeight(), STATE.scroll());
            } finally {
                // Flushing before the scissor is disabled keeps batched content clipped.
                graphics.flush();
                graphics.disableScissor();
            }
        } finally {
            graphics.pose().popPose();
        }
        if (view.maxScroll() > 0) {
            TooltipCanvasScrollPolicy.Scrollbar bar = view.bar(STATE.scroll());
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(0.0f, 0.0f, 400.0f);
                // Narrow rail drawn with the profile's scrollbar skin; falls back to
                // plain rectangles when the profile has none.
                int visualWidth = Math.max(2, view.barWidth() - 4);
                int width = Math.max(1, visualWidth / 2);
                int x = view.x() + view.contentPixels() + view.barWidth() - width;
                if (!DrmUiSkinRenderer.drawScrollbar(graphics, content.profile(), x,
                        view.y(), width, view.heightPixels(), bar.thumbStart(),
                        bar.thumbLength(), true, STATE.dragging())) {
                    graphics.fill(x - width, view.y(), x + width,
                            view.y() + view.heightPixels(), 0xCC18202C);
                    graphics.fill(x - width, bar.thumbStart(), x + width,
                            bar.thumbStart() + bar.thumbLength(), 0xFFA7C8FF);
                }
                graphics.flush();
            } finally {
                graphics.pose().popPose();
            }
        }
        // Tells Render.Post that this frame already has the viewport.
        drawnThisFrame = true;
    }

    /**
     * Forgets the content and screen and resets the shared scroll state.
     */
    private static void clear() {
        content = null;
        font = null;
        activeScreen = null;
        STATE.clear();
    }
}
