/*
 * Gives WorldRegionSelection first claim on mouse input. Button presses and scrolling are
 * cancelled whenever it reports them handled. Cursor positions are passed on at the end of the
 * game's own move handling.
 */
package net.pelrevel.cobblenpc.mixin.client;

import net.pelrevel.cobblenpc.client.WorldRegionSelection;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class PresentationSelectionMouseMixin {
  @Inject(method = "onPress", at = @At("HEAD"), cancellable = true)
  private void cobbleNpc$select(long window, int button, int action, int mods, CallbackInfo ci) {
    if (WorldRegionSelection.mouse(button, action, mods)) ci.cancel();
  }

  @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
  private void cobbleNpc$scroll(long window, double horizontal, double vertical, CallbackInfo ci) {
    // Horizontal scroll is ignored; only the vertical amount is offered.
    if (WorldRegionSelection.scroll(vertical)) ci.cancel();
  }

  /**
   * This injection is not cancellable, so the game's cursor handling always runs first.
   */
  @Inject(method = "onMove", at = @At("TAIL"))
  private void cobbleNpc$cursor(long window, double x, double y, CallbackInfo ci) {
    WorldRegionSelection.cursor(x, y);
  }
}
