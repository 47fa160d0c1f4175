// Stand-in for PlayerAnimator's SpeedModifier: scales how fast the layer's animation runs.
package dev.kosmx.playerAnim.api.layered.modifier;

public class SpeedModifier extends AbstractModifier {
    public float speed;

    public SpeedModifier(float speed) {
        this.speed = speed;
    }

    @Override
    public float speed() {
        return speed;
    }
}
