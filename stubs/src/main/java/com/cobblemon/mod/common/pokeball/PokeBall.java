// Stand-in for Cobblemon's PokeBall: a ball type with its catch data, models and item.
package com.cobblemon.mod.common.pokeball;

import com.cobblemon.mod.common.item.PokeBallItem;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class PokeBall {
    private final ResourceLocation name;
    private final float catchRateModifier;
    private final List<String> effects;
    private final float waterDragValue;
    private final ResourceLocation model2d;
    private final ResourceLocation model3d;
    private final float throwPower;
    private final boolean ancient;
    private PokeBallItem item;

    public PokeBall(ResourceLocation name, float catchRateModifier, List<String> effects, float waterDragValue,
            ResourceLocation model2d, ResourceLocation model3d, float throwPower, boolean ancient) {
        this.name = name;
        this.catchRateModifier = catchRateModifier;
        this.effects = List.copyOf(effects);
        this.waterDragValue = waterDragValue;
        this.model2d = model2d;
        this.model3d = model3d;
        this.throwPower = throwPower;
        this.ancient = ancient;
    }

    public ResourceLocation getName() {
        return name;
    }

    public float getCatchRateModifier() {
        return catchRateModifier;
    }

    public List<String> getEffects() {
        return effects;
    }

    public float getWaterDragValue() {
        return waterDragValue;
    }

    public ResourceLocation getModel2d() {
        return model2d;
    }

    public ResourceLocation getModel3d() {
        return model3d;
    }

    public float getThrowPower() {
        return throwPower;
    }

    public boolean getAncient() {
        return ancient;
    }

    /** The ball's item; a ball that was given none gets its own on first use. */
    public PokeBallItem item() {
        // Cobblemon keeps the item in a lateinit property that throws when it was never set. Here
        // a ball without one gets a new PokeBallItem, which is kept for later calls and for
        // stack().
        if (item == null) item = new PokeBallItem(this);
        return item;
    }

    public void setItem$common(PokeBallItem item) {
        this.item = item;
    }

    public ItemStack stack(int count) {
        return new ItemStack(item(), count);
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
