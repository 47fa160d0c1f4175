/*
 * Renders the physical currency item as another item chosen by its currency definition.
 * visualStack reads the carrier's physical item id, looks up the runtime definition through the
 * HUD overlay, and builds a stack of the definition's icon item with its NBT applied. A missing,
 * disabled, unparsable or self-referencing definition gives a paper stack, as does any error.
 * renderByItem draws the chosen stack and falls back to paper if that throws.
 */
package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.pelrevel.dce.core.DochiGameEditorItems;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.PhysicalCurrencyItemData;
import net.pelrevel.dce.core.currency.PhysicalCurrencyItemPresentation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class PhysicalCurrencyItemRenderer extends BlockEntityWithoutLevelRenderer {
    public PhysicalCurrencyItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet modelSet) {
        super(dispatcher, modelSet);
    }

    /**
     * Registers the same resolver that PhysicalCurrencyItemClientExtensions.initialize registers.
     */
    public static void register() {
        PhysicalCurrencyItemPresentation.registerClientResolver(
                CurrencyHudOverlay::runtimeDefinitionForPhysicalItemId);
    }

    @Override
    public void renderByItem(ItemStack carrier, ItemDisplayContext context, PoseStack stack,
                             MultiBufferSource buffers, int light, int overlay) {
        ItemStack visual = visualStack(carrier);
        // The pose is popped in finally, so the caller's pose stack stays balanced even when both
        // render attempts fail.
        stack.pushPose();
        try {
            // Moves the origin to the centre of the unit cube this renderer draws into, where the
            // item renderer expects the model's centre.
            stack.translate(0.5F, 0.5F, 0.5F);
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.getItemRenderer().renderStatic(
                    visual, context, light, overlay, stack, buffers, minecraft.level, 0);
        } catch (RuntimeException | LinkageError ignored) {
            try {
                Minecraft minecraft = Minecraft.getInstance();
                minecraft.getItemRenderer().renderStatic(fallbackStack(), context, light, overlay,
                        stack, buffers, minecraft.level, 0);
            } catch (RuntimeException | LinkageError ignoredAgain) {
                // Even the fallback failed; leave the item undrawn.
            }
        } finally {
            stack.popPose();
        }
    }

    /**
     * Every failure path, including exceptions, yields a paper stack, so callers never get null.
     */
    static ItemStack visualStack(ItemStack carrier) {
        try {
            String physicalItemId = PhysicalCurrencyItemData.physicalItemId(carrier);
            CurrencyDefinition definition =
                    CurrencyHudOverlay.runtimeDefinitionForPhysicalItemId(physicalItemId);
            // The definition must exist, be enabled, and have its physical item enabled.
            if (definition == null || !definition.enabled() || !definition.physicalItemEnabled()) {
                return fallbackStack();
            }
            // tryParse gives null for a malformed id instead of throwing, which leads to the paper
            // stack.
            ResourceLocation id = ResourceLocation.tryParse(definition.itemIcon());
            Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            // The physical currency item itself is refused as an icon, since drawing it would come
            // back to this renderer.
            if (item == null || item == DochiGameEditorItems.PHYSICAL_CURRENCY.get()) {
                return fallbackStack();
            }
            ItemStack visual = new ItemStack(item);
            // Blank NBT keeps the plain stack. Otherwise applyLegacyTag must return true, or paper
            // is used.
            return definition.itemNbt().isBlank()
                    || DochiItemStackCompat.applyLegacyTag(visual, definition.itemNbt())
                    ? visual : fallbackStack();
        } catch (RuntimeException | LinkageError ignored) {
            return fallbackStack();
        }
    }

    private static ItemStack fallbackStack() {
        return new ItemStack(Items.PAPER);
    }
}
