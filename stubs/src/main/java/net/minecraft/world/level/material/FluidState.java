// Stand-in for Minecraft's FluidState: whether a block state holds a liquid.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(false);
    public static final FluidState LIQUID = new FluidState(true);

    private final boolean liquid;

    private FluidState(boolean liquid) {
        this.liquid = liquid;
    }

    public boolean isEmpty() {
        return !liquid;
    }

    /**
     * Any liquid counts as a source here, unlike Minecraft's flowing fluids.
     */
    public boolean isSource() {
        return liquid;
    }

    @Override
    public String toString() {
        return liquid ? "FluidState{liquid}" : "FluidState{empty}";
    }
}
