// Stand-in for GeckoLib's AnimationState: what a controller's handler sees for one animation pass.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.constant.DataTickets;

public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final float limbSwing;
    private final float limbSwingAmount;
    private final float partialTick;
    private final boolean isMoving;
    private final Map<DataTickets.Ticket<?>, Object> data = new HashMap<>();
    private AnimationController<T> controller;

    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        this.animatable = animatable;
        this.limbSwing = limbSwing;
        this.limbSwingAmount = limbSwingAmount;
        this.partialTick = partialTick;
        this.isMoving = isMoving;
    }

    public <D> void setData(DataTickets.Ticket<D> ticket, D value) {
        data.put(ticket, value);
    }

    public AnimationController<T> getController() {
        return controller;
    }

    /** Points this state at the controller whose handler is about to run. */
    public AnimationState<T> withController(AnimationController<T> controller) {
        this.controller = controller;
        return this;
    }

    public void setAnimation(RawAnimation animation) {
        controller.setAnimation(animation);
    }
}
