// Stand-in for PlayerAnimator's AbstractModifier: a change applied to the animation of a layer.
package dev.kosmx.playerAnim.api.layered.modifier;

public abstract class AbstractModifier {
    /** How many animation ticks pass per game tick under this modifier. */
    public float speed() {
        return 1.0f;
    }
}
