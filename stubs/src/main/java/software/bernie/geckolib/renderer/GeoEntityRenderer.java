// Stand-in for GeckoLib's GeoEntityRenderer: renders a GeoEntity by running its animation pass; draws nothing.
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

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {
    protected final GeoModel<T> model;
    protected float scaleWidth = 1.0f;
    protected float scaleHeight = 1.0f;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    public long getInstanceId(T animatable) {
        return animatable.getId();
    }

    public GeoEntityRenderer<T> withScale(float scale) {
        this.scaleWidth = scale;
        this.scaleHeight = scale;
        return this;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    public RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(texture);
    }

    /**
     * Only the yaw turn is applied; GeckoLib's version also tilts dying entities, turns sleeping
     * ones and flips upside-down ones.
     */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0f - rotationYaw)));
    }

    protected float getDeathMaxRotation(T animatable) {
        return 90.0f;
    }

    /** Poses the model, runs the animation controllers and picks the render type; no vertices are drawn. */
    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        try {
            poseStack.scale(scaleWidth, scaleHeight, scaleWidth);
            applyRotations(entity, poseStack, entity.tickCount + partialTick, entityYaw, partialTick);
            // Limb swing, swing amount and movement are fixed at zero and false here, while
            // GeckoLib works them out from the living entity's limb state.
            AnimationState<T> state = new AnimationState<>(entity, 0.0f, 0.0f, partialTick, false);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            model.handleAnimations(entity, getInstanceId(entity), state, partialTick);
            getRenderType(entity, getTextureLocation(entity), bufferSource, partialTick);
        } finally {
            poseStack.popPose();
        }
    }
}
