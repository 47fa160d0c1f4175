// Stand-in for Cobblemon's BedrockActiveAnimation: a bedrock clip playing on a pose state.
package com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.ActiveAnimation;

public class BedrockActiveAnimation implements ActiveAnimation {
    private final BedrockAnimation animation;
    private float startedSeconds = -1;

    public BedrockActiveAnimation(BedrockAnimation animation) {
        this.animation = animation;
    }

    public BedrockAnimation getAnimation() {
        return animation;
    }

    @Override
    public float getDuration() {
        return (float) animation.getAnimationLength();
    }

    /**
     * Only records the start time here; Cobblemon's class also moves the model's bones.
     */
    @Override
    public void start(PosableState state) {
        startedSeconds = state.getAnimationSeconds();
    }
}
