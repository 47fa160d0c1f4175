package net.pelrevel.dce.core.item;

import java.util.List;

import net.minecraft.class_1738;
import net.minecraft.class_1741;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_6880;

/** Vanilla-armour-shaped carrier for DRM item definitions. */
public final class DrmDefinitionArmorItem extends class_1738 {
    public DrmDefinitionArmorItem(class_6880<class_1741> material, class_1738.class_8051 type, class_1792.class_1793 settings) {
        super(material, type, settings);
    }
    /**
     * Name, glint and tooltip all come from the stack's definition through DrmDefinitionSupport.
     */
    @Override public class_2561 method_7864(class_1799 stack) { return DrmDefinitionSupport.displayName(stack); }
    @Override public boolean method_7886(class_1799 stack) {
        // A definition can add the glint but cannot remove one that super.method_7886 would show.
        return DrmDefinitionSupport.foil(stack) || super.method_7886(stack);
    }
    /**
     * super is not called, so the tooltip holds only definition lines.
     */
    @Override public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip,
            class_1836 type) { DrmDefinitionSupport.appendTooltip(stack, tooltip); }
}
