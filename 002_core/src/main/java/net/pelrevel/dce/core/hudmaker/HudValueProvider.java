/*
 * Contract for a named source of HUD values: getType gives the registry key, and getValue computes
 * a value for a binding during rendering.
 */
package net.pelrevel.dce.core.hudmaker;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.player.LocalPlayer;

@Environment(EnvType.CLIENT)
public interface HudValueProvider {
    String getType();

    HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context);
}
