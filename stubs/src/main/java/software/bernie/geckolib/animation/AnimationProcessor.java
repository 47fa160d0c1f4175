// Stand-in for GeckoLib's AnimationProcessor: runs every controller of a manager for one pass.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class AnimationProcessor<T extends GeoAnimatable> {
    public void tickAnimation(T animatable, GeoModel<T> model, AnimatableManager<T> manager, double animTime,
                              AnimationState<T> state, boolean crashWhenCantFindBone) {
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(state, animTime);
        }
        manager.updatedAt(animTime);
    }
}
