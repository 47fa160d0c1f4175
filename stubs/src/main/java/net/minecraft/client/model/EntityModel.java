// Stand-in for Minecraft's EntityModel: a model posed from an entity each frame.
package net.minecraft.client.model;

import java.util.function.Function;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Minecraft's EntityModel also carries a young flag and prepareMobModel; this stub has neither.
 */
public abstract class EntityModel<T extends Entity> extends Model {
    public float attackTime;
    public boolean riding;

    protected EntityModel() {
        this(RenderType::entityCutoutNoCull);
    }

    protected EntityModel(Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
    }

    public abstract void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch);
}
