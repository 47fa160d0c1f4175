package net.pelrevel.dce.core.hudmaker;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public interface HudValueProvider {
    String getType();

    /**
     * Called for each render. Player and binding may be null.
     */
    HudValue getValue(class_746 player, HudBinding binding, HudRenderContext context);
}
