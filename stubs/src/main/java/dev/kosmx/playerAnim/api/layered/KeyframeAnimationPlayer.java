// Stand-in for PlayerAnimator's KeyframeAnimationPlayer: plays one KeyframeAnimation, counting ticks.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private float tick;

    public KeyframeAnimationPlayer(KeyframeAnimation animation) {
        this.data = animation;
    }

    /** An animation that does not loop ends after its last tick. */
    @Override
    public boolean isActive() {
        return data.isInfinite() || tick <= data.endTick();
    }

    @Override
    public void tick() {
        advance(1.0f);
    }

    void advance(float ticks) {
        tick += ticks;
        if (data.isInfinite() && data.endTick() > 0 && tick > data.endTick()) {
            tick = tick % data.endTick();
        }
    }
}
