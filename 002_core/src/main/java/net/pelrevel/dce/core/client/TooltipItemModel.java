package net.pelrevel.dce.core.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Wraps an item's baked model while ItemRenderUtil captures it into a TooltipItemMesh. Every call
 * goes to the wrapped model; on the way, the sprites of the quads the renderer asks for are handed
 * to the mesh's sprite bounds, so the mesh can fit the tooltip item to its visible texels instead
 * of the transparent parts of its quads.
 */
@Environment(EnvType.CLIENT)
final class TooltipItemModel implements BakedModel {
    private final BakedModel model;
    private final TooltipSpriteBounds sprites;

    TooltipItemModel(BakedModel model, TooltipSpriteBounds sprites) {
        this.model = model;
        this.sprites = sprites;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction direction, RandomSource random) {
        List<BakedQuad> quads = model.getQuads(state, direction, random);
        if (quads != null) {
            for (BakedQuad quad : quads) {
                if (quad != null) sprites.add(quad.getSprite());
            }
        }
        return quads;
    }

    @Override
    public boolean useAmbientOcclusion() {
        return model.useAmbientOcclusion();
    }

    @Override
    public boolean isGui3d() {
        return model.isGui3d();
    }

    @Override
    public boolean usesBlockLight() {
        return model.usesBlockLight();
    }

    @Override
    public boolean isCustomRenderer() {
        return model.isCustomRenderer();
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return model.getParticleIcon();
    }

    @Override
    public ItemTransforms getTransforms() {
        return model.getTransforms();
    }

    @Override
    public ItemOverrides getOverrides() {
        return model.getOverrides();
    }
}
