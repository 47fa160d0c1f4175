/*
 * Owns input while a scene plays. It draws no background, renders the current scene's overlays
 * full-screen at the runtime's interpolated time, and sends Escape and close requests to
 * SceneClientRuntime.skip.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/** Transparent input-owning screen used while a scene camera owns the view. */
@Environment(EnvType.CLIENT)
final class ScenePlaybackScreen extends Screen {
    ScenePlaybackScreen() { super(Component.translatable("dochi.scene.title")); }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {}

    /**
     * An overlay exception aborts playback with its message and returns before the skip hint is
     * drawn.
     */
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        SceneDocument scene = SceneClientRuntime.document();
        if (scene == null) return;
        try {
            SceneOverlayRenderer.render(graphics, scene, SceneClientRuntime.time(delta), 0, 0, width, height);
        } catch (RuntimeException exception) { SceneClientRuntime.abort("overlay: " + exception.getMessage()); return; }
        // The skip hint is drawn after the overlays so it stays on top.
        if (SceneClientRuntime.skippable())
            graphics.drawString(font, Component.translatable("dochi.scene.skip"), 12, height - 16, 0xFFAAAAAA, false);
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // 256 is the GLFW Escape key. Other keys are consumed only while the runtime locks input,
        // and otherwise pass on.
        if (key == 256) { SceneClientRuntime.skip(); return true; }
        return SceneClientRuntime.locksInput();
    }
    public boolean shouldCloseOnEsc() { return false; }
    /**
     * Returning false keeps the game running behind the scene rather than pausing it.
     */
    public boolean isPauseScreen() { return false; }
    @Override public void onClose() { SceneClientRuntime.skip(); }
}
