// Stand-in for PlayerAnimator's KeyframeAnimation: a named animation of a given length, looping or not.
package dev.kosmx.playerAnim.core.data;

public record KeyframeAnimation(String name, int endTick, boolean isInfinite) {
}
