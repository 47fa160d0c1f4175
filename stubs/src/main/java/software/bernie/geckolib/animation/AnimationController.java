// Stand-in for GeckoLib's AnimationController: runs its handler each pass and keeps the animation last set.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    private final T animatable;
    private final String name;
    private final int transitionLength;
    private final AnimationStateHandler<T> stateHandler;
    private RawAnimation currentAnimation;
    private double animationSpeed = 1.0;
    private boolean stopped = true;
    private int resetCount;
    private double lastTick;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = stateHandler;
    }

    public String getName() {
        return name;
    }

    /** Keeps the animation; a different one than before counts as a fresh start. */
    public void setAnimation(RawAnimation animation) {
        if (animation == null) {
            stop();
            return;
        }
        currentAnimation = animation;
        stopped = false;
    }

    public void forceAnimationReset() {
        resetCount++;
    }

    public void stop() {
        stopped = true;
    }

    public void setAnimationSpeed(double speed) {
        this.animationSpeed = speed;
    }

    /** One animation pass at the given clock: the handler decides what plays. */
    public PlayState process(AnimationState<T> state, double tick) {
        lastTick = tick;
        PlayState result = stateHandler.handle(state.withController(this));
        if (result == PlayState.STOP) {
            stopped = true;
        }
        return result;
    }
}
