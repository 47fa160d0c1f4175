// Stand-in for GeckoLib's GeoReplacedEntityRenderer: renders an entity through a separate animatable; draws nothing.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;

public class GeoReplacedEntityRenderer<E extends Entity, T extends GeoAnimatable> extends EntityRenderer<E> {
    protected final GeoModel<T> model;
    protected final T animatable;
    protected float scaleWidth = 1.0f;
    protected float scaleHeight = 1.0f;

    public GeoReplacedEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model, T animatable) {
        super(context);
        this.model = model;
        this.animatable = animatable;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    public GeoReplacedEntityRenderer<E, T> withScale(float scale) {
        this.scaleWidth = scale;
        this.scaleHeight = scale;
        return this;
    }

    @Override
    public ResourceLocation getTextureLocation(E entity) {
        return model.getTextureResource(animatable);
    }

    public RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(texture);
    }

    /**
     * Only the yaw turn is applied; GeckoLib's version also tilts a dying replaced entity, turns a
     * sleeping one and flips an upside-down one.
     */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0f - rotationYaw)));
    }

    protected float getDeathMaxRotation(T animatable) {
        return 90.0f;
    }

    /**
     * Poses the model and runs the animatable's controllers, keyed by the replaced entity's id, then
     * picks the render type; no vertices are drawn.
     */
    @Override
    public void render(E entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        try {
            poseStack.scale(scaleWidth, scaleHeight, scaleWidth);
            applyRotations(animatable, poseStack, entity.tickCount + partialTick, entityYaw, partialTick);
            // Limb swing, swing amount and movement are fixed at zero and false here, while
            // GeckoLib works them out from the replaced living entity's limb state each frame.
            AnimationState<T> state = new AnimationState<>(animatable, 0.0f, 0.0f, partialTick, false);
            state.setData(DataTickets.TICK, animatable.getTick(entity));
            model.handleAnimations(animatable, entity.getId(), state, partialTick);
            getRenderType(animatable, getTextureLocation(entity), bufferSource, partialTick);
        } finally {
            poseStack.popPose();
        }
    }
}
