// Stand-in for Cobblemon's AlphaEyeRendererKt: the alpha-eye overlay, which draws nothing here.
package com.cobblemon.mod.common.client.render.pokemon;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;

public final class AlphaEyeRendererKt {
    private AlphaEyeRendererKt() {
    }

    public static void doAlphaEyeRendering(PokemonEntity entity, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffers) {
    }
}
