// Stand-in for PlayerAnimator's IAnimation: something that can animate a body, active or not.
package dev.kosmx.playerAnim.api.layered;

public interface IAnimation {
    boolean isActive();

    /** Advances the animation by one game tick. */
    default void tick() {
    }
}
