// Stand-in for GeckoLib's GeoModel: names the model, texture and animation files and drives an animation pass.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;

public abstract class GeoModel<T extends GeoAnimatable> {
    /** A model as loaded for drawing: here only the file it came from. */
    public record BakedModel(ResourceLocation location) {
    }

    private final AnimationProcessor<T> processor = new AnimationProcessor<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public BakedModel getBakedModel(ResourceLocation location) {
        return new BakedModel(location);
    }

    public AnimationProcessor<T> getAnimationProcessor() {
        return processor;
    }

    public boolean crashIfBoneMissing() {
        return false;
    }

    /** Runs the controllers once per distinct clock value; a repeat of the last update is skipped. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> state, float partialTick) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        double tick = animatable.getTick(animatable);
        if (manager.getLastUpdateTime() == tick) {
            return;
        }
        processor.tickAnimation(animatable, this, manager, tick, state, crashIfBoneMissing());
    }
}
