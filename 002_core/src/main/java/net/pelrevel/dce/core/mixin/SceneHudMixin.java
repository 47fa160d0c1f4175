/*
 * Draws the scene's unlocked layer on the HUD: when the scene hides the HUD the layer takes the
 * place of the vanilla HUD, and otherwise it is drawn over it.
 */
package net.pelrevel.dce.core.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.SceneClientRuntime;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.DeltaTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(Gui.class)
abstract class SceneHudMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void dochi$sceneHud(GuiGraphics graphics, DeltaTracker delta, CallbackInfo ci) {
        // Returning early lets vanilla draw the HUD; the RETURN injector then draws the layer
        // afterward, so it sits on top.
        if (!SceneClientRuntime.hidesHud()) return;
        SceneClientRuntime.renderUnlocked(graphics, delta.getGameTimeDeltaPartialTick(false));
        ci.cancel();
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void dochi$sceneOverlay(GuiGraphics graphics, DeltaTracker delta, CallbackInfo ci) {
        if (!SceneClientRuntime.hidesHud()) {
            SceneClientRuntime.renderUnlocked(graphics, delta.getGameTimeDeltaPartialTick(false));
        }
    }
}
