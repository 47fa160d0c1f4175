// Stand-in for PlayerAnimator's AnimationStack: animation layers ordered by priority.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AnimationStack implements IAnimation {
    private record Layer(int priority, IAnimation animation) {
    }

    private final List<Layer> layers = new ArrayList<>();

    /** Layers of equal priority keep the order they were added in. */
    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(new Layer(priority, layer));
        layers.sort(Comparator.comparingInt(Layer::priority));
    }

    public boolean removeLayer(IAnimation layer) {
        return layers.removeIf(entry -> entry.animation() == layer);
    }

    /** The layers from lowest to highest priority. */
    public List<IAnimation> getLayers() {
        return layers.stream().map(Layer::animation).toList();
    }

    @Override
    public boolean isActive() {
        for (Layer layer : layers) {
            if (layer.animation().isActive()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void tick() {
        for (Layer layer : List.copyOf(layers)) {
            layer.animation().tick();
        }
    }
}
