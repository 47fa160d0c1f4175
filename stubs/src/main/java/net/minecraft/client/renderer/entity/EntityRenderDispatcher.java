// Stand-in for Minecraft's EntityRenderDispatcher: entity renderers by entity type (players by skin model) and the camera orientation; rendering does nothing.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    /** Players are drawn by one of two player renderers, chosen by the skin's model (wide or slim). */
    private final Map<Boolean, PlayerRenderer> playerRenderers = new HashMap<>();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private Quaternionf cameraOrientation = new Quaternionf();
    public Camera camera;
    private boolean renderHitBoxes;

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRenderer<T> renderer) {
        renderers.put(type, renderer);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            Minecraft mc = Minecraft.getInstance();
            return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderers.computeIfAbsent(player.getSkin().model() == PlayerSkin.Model.SLIM,
                    slim -> new PlayerRenderer(new EntityRendererProvider.Context(this, mc.getItemRenderer(), mc.getBlockRenderer(),
                            itemInHandRenderer, mc.getResourceManager(), mc.getEntityModels(), mc.font), slim));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    public void prepare(Camera camera) {
        this.camera = camera;
        this.cameraOrientation = new Quaternionf(camera.rotation());
    }

    public void overrideCameraOrientation(Quaternionf orientation) {
        this.cameraOrientation = orientation;
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    public void setRenderHitBoxes(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }

    public boolean shouldRenderHitBoxes() {
        return renderHitBoxes;
    }

    public void setRenderShadow(boolean renderShadow) {
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
    }
}
