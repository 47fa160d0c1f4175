// Stand-in for PlayerAnimator's ModifierLayer: holds the animation last set plus modifiers applied to it.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.List;

import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private T animation;

    public ModifierLayer() {
    }

    public void setAnimation(T animation) {
        this.animation = animation;
    }

    public T getAnimation() {
        return animation;
    }

    public void addModifierLast(AbstractModifier modifier) {
        modifiers.add(modifier);
    }

    @Override
    public boolean isActive() {
        return animation != null && animation.isActive();
    }

    /** The held animation advances by the product of the modifiers' speeds. */
    @Override
    public void tick() {
        if (animation == null) {
            return;
        }
        float speed = 1.0f;
        for (AbstractModifier modifier : modifiers) {
            speed *= modifier.speed();
        }
        if (animation instanceof KeyframeAnimationPlayer player) {
            player.advance(speed);
        } else {
            animation.tick();
        }
    }
}
