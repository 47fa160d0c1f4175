/*
 * Gives every bike style's item a custom renderer that draws the style's mesh. On the client
 * extensions event, an identity map from item to style is built, and one renderer shared by all
 * those items looks up the stack's style. Meshes load lazily into a static per-style cache through
 * CobblebikeRenderer.openMesh, then are drawn unanimated with the current palette.
 */
package net.pelrevel.cobblenpc.client.bike;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.pelrevel.cobblenpc.bike.CobblebikeItems;
import net.pelrevel.cobblenpc.bike.CobblebikeMesh;
import net.pelrevel.cobblenpc.bike.CobblebikeStyle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Draws the bicycle items from their loaded Cobblebike meshes. */
public final class CobblebikeItemRenderer {
    /**
     * An empty Optional records a failed load, so it is not retried each frame until clearMeshes
     * empties the cache.
     */
    private static final Map<CobblebikeStyle, Optional<CobblebikeMesh>> MESHES = new EnumMap<>(CobblebikeStyle.class);

    public static void register(IEventBus bus) {
        bus.addListener((RegisterClientExtensionsEvent event) -> {
            // Items are singletons, so an identity lookup is enough to find the style.
            Map<Item, CobblebikeStyle> styles = new IdentityHashMap<>();
            for (CobblebikeStyle style : CobblebikeStyle.values()) {
                styles.put(CobblebikeItems.item(style), style);
            }
            Minecraft client = Minecraft.getInstance();
            BlockEntityWithoutLevelRenderer renderer =
                    new BlockEntityWithoutLevelRenderer(client.getBlockEntityRenderDispatcher(), client.getEntityModels()) {
                        @Override
                        public void renderByItem(ItemStack stack, ItemDisplayContext mode, PoseStack matrices,
                                                 MultiBufferSource buffers, int light, int overlay) {
                            CobblebikeStyle style = styles.get(stack.getItem());
                            // Stacks of items outside the map draw nothing.
                            if (style != null) CobblebikeItemRenderer.render(style, matrices, buffers, light, overlay);
                        }
                    };
            event.registerItem(new IClientItemExtensions() {
                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    return renderer;
                }
            }, styles.keySet().toArray(Item[]::new));
        });
    }

    public static void clearMeshes() {
        MESHES.clear();
    }

    private static void render(CobblebikeStyle style, PoseStack matrices, MultiBufferSource buffers, int light, int overlay) {
        // Moves the origin to the block centre lowered by 9/16 and scales by 1/16, so mesh units
        // are sixteenths of a block.
        CobblebikeMesh mesh = MESHES.computeIfAbsent(style, CobblebikeRenderer::openMesh).orElse(null);
        if (mesh == null) return;
        float unit = 1.0F / 16.0F;
        matrices.pushPose();
        matrices.translate(0.5D, 0.5D - 9.0F * unit, 0.5D);
        matrices.scale(unit, unit, unit);
        CobblebikeRenderer.drawStatic(mesh, style, matrices, buffers, light, overlay);
        matrices.popPose();
    }

    private CobblebikeItemRenderer() {
    }
}
