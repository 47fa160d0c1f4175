package net.pelrevel.dce.core.item;

import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;

/** Shared non-armour carrier for DRM item definitions. */
public class DrmDefinitionItem extends class_1792 {
    /**
     * This has the same delegation as DrmDefinitionArmorItem, but this class is not final.
     */
    public DrmDefinitionItem(class_1792.class_1793 settings) { super(settings); }
    @Override public class_2561 method_7864(class_1799 stack) { return DrmDefinitionSupport.displayName(stack); }
    @Override public boolean method_7886(class_1799 stack) {
        // The definition's foil only adds to the glint from super.
        return DrmDefinitionSupport.foil(stack) || super.method_7886(stack);
    }
    /**
     * super's tooltip lines are not added; only definition lines appear.
     */
    @Override public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip,
            class_1836 type) { DrmDefinitionSupport.appendTooltip(stack, tooltip); }
}
