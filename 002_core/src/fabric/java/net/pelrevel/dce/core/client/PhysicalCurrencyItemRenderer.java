/*
 * Makes the physical-currency carrier item look like the real item chosen in its currency
 * definition. register() hooks a definition resolver into the presentation code and installs a
 * builtin item renderer for the carrier. Each time the carrier is drawn, visualStack() resolves
 * the definition and builds the item to show; any missing, disabled or broken setup yields a fixed
 * plain fallback stack.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.pelrevel.dce.core.DochiGameEditorItems;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.PhysicalCurrencyItemData;
import net.pelrevel.dce.core.currency.PhysicalCurrencyItemPresentation;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7923;
import net.minecraft.class_811;

/**
 * Replaces the live physical carrier's appearance with the selected real item.
 */
@Environment(EnvType.CLIENT)
public final class PhysicalCurrencyItemRenderer {
    private PhysicalCurrencyItemRenderer() {
    }

    public static void register() {
        // Both registrations use the same runtime definition lookup that visualStack() calls, so
        // presentation and rendering resolve the same definition for a carrier.
        PhysicalCurrencyItemPresentation.registerClientResolver(
                CurrencyHudOverlay::runtimeDefinitionForPhysicalItemId);
        BuiltinItemRendererRegistry.INSTANCE.register(
                DochiGameEditorItems.PHYSICAL_CURRENCY, PhysicalCurrencyItemRenderer::render);
    }

    private static void render(
            class_1799 carrier, class_811 context, class_4587 poseStack,
            class_4597 buffers, int packedLight, int packedOverlay) {
        class_1799 visual = visualStack(carrier);
        // The pose is pushed before the translation and popped in finally, so both the normal path
        // and the error path leave the caller's stack as they found it.
        poseStack.method_22903();
        try {
            // Shifts to the centre of the unit cube before handing the stack to the item renderer.
            poseStack.method_46416(0.5F, 0.5F, 0.5F);
            class_310 minecraft = class_310.method_1551();
            minecraft.method_1480().method_23178(
                    visual, context, packedLight, packedOverlay,
                    poseStack, buffers, minecraft.field_1687, 0);
        } catch (RuntimeException | LinkageError ignored) {
            // Fall back to a plain item instead of the carrier to avoid recursing into this renderer.
            try {
                class_310 minecraft = class_310.method_1551();
                minecraft.method_1480().method_23178(
                        fallbackStack(), context, packedLight, packedOverlay,
                        poseStack, buffers, minecraft.field_1687, 0);
            } catch (RuntimeException | LinkageError ignoredAgain) {
                // Rendering errors must not crash the frame.
            }
        } finally {
            poseStack.method_22909();
        }
    }

    static class_1799 visualStack(class_1799 carrier) {
        try {
            String physicalItemId = PhysicalCurrencyItemData.physicalItemId(carrier);
            CurrencyDefinition definition = CurrencyHudOverlay.runtimeDefinitionForPhysicalItemId(physicalItemId);
            // A missing definition, a disabled currency or a disabled physical item all show the
            // fallback.
            if (definition == null
                    || !definition.enabled()
                    || !definition.physicalItemEnabled()) {
                return fallbackStack();
            }
            class_2960 id = class_2960.method_12829(definition.itemIcon());
            // An icon string that cannot be parsed gives a null id, and an id absent from the item
            // registry gives a null item; both lead to the fallback.
            class_1792 item = id == null ? null : class_7923.field_41178.method_17966(id).orElse(null);
            // Refusing the carrier item itself keeps the renderer from drawing the carrier through
            // itself.
            if (item == null || item == DochiGameEditorItems.PHYSICAL_CURRENCY) {
                return fallbackStack();
            }

            class_1799 visual = new class_1799(item);
            // Extra item data is applied only when given; if applying it fails, the fallback is
            // shown instead of a partly set-up stack.
            if (!definition.itemNbt().isBlank()
                    && !DochiItemStackCompat.applyLegacyTag(visual, definition.itemNbt())) {
                return fallbackStack();
            }
            return visual;
        } catch (RuntimeException | LinkageError ignored) {
            return fallbackStack();
        }
    }

    private static class_1799 fallbackStack() {
        // A new stack is created on each call, so a stack handed out is never shared with other
        // callers.
        return new class_1799(class_1802.field_8407);
    }
}
