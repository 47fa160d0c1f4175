/*
 * Draws the edited entity's name as a label strip near the bottom of the NPC basic editor screen's
 * preview panel, right after that screen renders the entity. It only draws when the custom NPC
 * integration is loaded, the entity is a custom NPC and its Cobble NPC data is enabled.
 */
package net.pelrevel.cobblenpc.mixin.client;

import net.pelrevel.cobblenpc.CobbleNpcData;
import net.pelrevel.cobblenpc.CustomNpcIntegration;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import noppes.npcs.entity.EntityCustomNpc;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.pelrevel.dce.core.client.NpcBasicEditorScreen", remap = false)
public abstract class NpcBasicPokemonPreviewMixin {
  // require = 0: the target screen may be absent.
  @Inject(
      method = "renderCustomNpcsGuiEntity",
      at = @At("RETURN"),
      remap = false,
      require = 0)
  private void cobbleNpc$previewIdentity(
      GuiGraphics graphics,
      LivingEntity entity,
      int panelX,
      int panelY,
      int panelWidth,
      int panelHeight,
      int mouseX,
      int mouseY,
      int fittedScale,
      float yaw,
      CallbackInfo ci) {
    // If any of these checks fails, the method returns and the editor's own preview is left
    // unchanged.
    if (!CustomNpcIntegration.isLoaded()
        || !(entity instanceof EntityCustomNpc npc)
        || !CobbleNpcData.fromNpc(npc).enabled()) return;
    Component name = entity.getName();
    // A blank name draws nothing, so no empty strip appears.
    if (name.getString().isBlank()) return;
    // The box is inset 12 pixels on each side, is 18 pixels tall and sits 30 pixels above the
    // panel's bottom. A 100-pixel panel gives a width of 76, and Math.max keeps the width at 1 for
    // panels narrower than 25.
    EditorLabelUi.drawControl(
        graphics,
        Minecraft.getInstance().font,
        name,
        panelX + 12,
        panelY + panelHeight - 30,
        Math.max(1, panelWidth - 24),
        18,
        0,
        true,
        -2564376,
        false);
  }
}
