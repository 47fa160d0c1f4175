package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Transparent input-owning screen used while a scene camera owns the view. */
@Environment(EnvType.CLIENT)
final class ScenePlaybackScreen extends class_437 {
    ScenePlaybackScreen() { super(class_2561.method_43471("dochi.scene.title")); }

    /**
     * Left empty so the world stays visible behind the overlay.
     */
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {}

    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        SceneDocument scene = SceneClientRuntime.document();
        if (scene == null) return;
        try {
            SceneOverlayRenderer.render(graphics, scene, SceneClientRuntime.time(delta), 0, 0, field_22789, field_22790);
        } catch (RuntimeException exception) { SceneClientRuntime.abort("overlay: " + exception.getMessage()); return; }
        if (SceneClientRuntime.skippable())
            graphics.method_51439(field_22793, class_2561.method_43471("dochi.scene.skip"), 12, field_22790 - 16, 0xFFAAAAAA, false);
    }

    @Override public boolean method_25404(int key, int scan, int modifiers) {
        // Key 256 always calls skip. Other keys are swallowed only while the scene locks input.
        if (key == 256) { SceneClientRuntime.skip(); return true; }
        return SceneClientRuntime.locksInput();
    }
    public boolean method_25422() { return false; }
    public boolean method_25421() { return false; }
    /**
     * Closing the screen by any route counts as a skip.
     */
    @Override public void method_25419() { SceneClientRuntime.skip(); }
}
