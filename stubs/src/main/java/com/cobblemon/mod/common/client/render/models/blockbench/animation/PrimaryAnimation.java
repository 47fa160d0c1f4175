// Stand-in for Cobblemon's PrimaryAnimation: an animation that overrides the pose while it plays.
package com.cobblemon.mod.common.client.render.models.blockbench.animation;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import java.util.Set;
import kotlin.jvm.functions.Function1;

public class PrimaryAnimation implements ActiveAnimation {
    private final ActiveAnimation animation;
    private final Function1<Float, Float> curve;
    private final Set<String> excludedLabels;
    private final boolean prevents;

    /**
     * Curve, labels and prevents are only stored here; Cobblemon blends the animation in by the
     * curve.
     */
    public PrimaryAnimation(ActiveAnimation animation, Function1<Float, Float> curve, Set<String> excludedLabels,
            boolean prevents) {
        this.animation = animation;
        this.curve = curve;
        this.excludedLabels = excludedLabels;
        this.prevents = prevents;
    }

    public ActiveAnimation getAnimation() {
        return animation;
    }

    @Override
    public float getDuration() {
        return animation.getDuration();
    }

    @Override
    public void start(PosableState state) {
        animation.start(state);
    }
}
