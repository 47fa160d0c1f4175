/*
 * Supplies the client item extension for the physical currency item. It first registers the HUD
 * overlay's definition lookup as the presentation's client resolver. Then it hands the consumer
 * one extension whose custom renderer is a PhysicalCurrencyItemRenderer, built on first request
 * and reused afterwards.
 */
package net.pelrevel.dce.core.client;

import java.util.function.Consumer;

import net.pelrevel.dce.core.currency.PhysicalCurrencyItemPresentation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class PhysicalCurrencyItemClientExtensions {
    private PhysicalCurrencyItemClientExtensions() {
    }

    public static void initialize(Consumer<IClientItemExtensions> consumer) {
        PhysicalCurrencyItemPresentation.registerClientResolver(
                CurrencyHudOverlay::runtimeDefinitionForPhysicalItemId);
        consumer.accept(new IClientItemExtensions() {
            private PhysicalCurrencyItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The dispatcher and entity models are read from Minecraft on the first request
                // rather than during initialize, and one renderer serves all later calls.
                if (renderer == null) {
                    Minecraft minecraft = Minecraft.getInstance();
                    renderer = new PhysicalCurrencyItemRenderer(
                            minecraft.getBlockEntityRenderDispatcher(), minecraft.getEntityModels());
                }
                return renderer;
            }
        });
    }
}
