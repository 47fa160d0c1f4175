/*
 * Renders the bike entity from a per-style mesh cached in each renderer instance. render rotates
 * by the preview yaw and scales to sixteenths of a block. It draws the frame, the spinning rear
 * wheel and crank, and the steering assembly turned about its pivot with the front wheel inside
 * it, then the phone cradle and an optional phone. First-person rider hands and the base
 * renderer's drawing come last. The static drawPreview and drawStatic helpers draw every part
 * unanimated and unlit by lamps for item and preview use. The static palette picks the texture for
 * all of these.
 */
package net.pelrevel.cobblenpc.client.bike;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.pelrevel.cobblenpc.bike.CobblebikeMesh;
import net.pelrevel.cobblenpc.bike.CobblebikePalette;
import net.pelrevel.cobblenpc.bike.CobblebikeStyle;
import net.pelrevel.cobblenpc.client.CobblebikeInstallerScreen;
import net.pelrevel.cobblenpc.client.PhoneItemRenderer;
import net.pelrevel.cobblenpc.client.PhoneScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.slf4j.Logger;

public final class CobblebikeRenderer extends EntityRenderer<CobblebikeEntity> {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Shared by every bike, item and preview that does not pass its own palette.
     */
    private static CobblebikePalette palette = CobblebikePalette.RED;

    public static void setPalette(CobblebikePalette value) {
        palette = value;
    }

    /**
     * Separate from the item renderer's static cache; an empty Optional keeps a failed load from
     * retrying each frame.
     */
    private final Map<CobblebikeStyle, Optional<CobblebikeMesh>> meshes = new EnumMap<>(CobblebikeStyle.class);
    private final PlayerModel<?> wideArms;
    private final PlayerModel<?> slimArms;

    public CobblebikeRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Both arm models are baked once; drawFirstPersonHands picks one by the local player's
        // skin model.
        wideArms = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false);
        slimArms = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        this.shadowRadius = 0.55F;
    }

    @Override
    public void render(CobblebikeEntity bike, float yaw, float partialTick, PoseStack matrices,
                       MultiBufferSource buffers, int light) {
        CobblebikeStyle style = bike.style();
        // With no mesh, only the hands and the base rendering are drawn.
        CobblebikeMesh mesh = meshes.computeIfAbsent(style, CobblebikeRenderer::openMesh).orElse(null);
        matrices.pushPose();
        matrices.mulPose(Axis.YP.rotationDegrees(-CobblebikeInstallerScreen.previewYaw(bike, yaw)));
        if (mesh != null) {
            matrices.pushPose();
            matrices.scale(1.0F / 16.0F, 1.0F / 16.0F, 1.0F / 16.0F);
            VertexConsumer out = buffers.getBuffer(RenderType.entityCutout(getTextureLocation(bike)));
            Level world = bike.level();
            DimensionType dimension = world.dimensionType();
            // Lamps light only in dimensions with skylight, using the dimension's fixed time when
            // it has one and the world's day time otherwise.
            boolean lampsOn = dimension.hasSkyLight()
                    && CobblebikeStyle.lampsOnAt(dimension.fixedTime().orElse(world.getDayTime()));
            draw(mesh, CobblebikeMesh.Part.FRAME, matrices, out, light, OverlayTexture.NO_OVERLAY, lampsOn);
            // The rear wheel turns about its axle at height wheelRadius and rearAxleZ; the crank
            // turns about y 6.15, z -1.
            spin(mesh, CobblebikeMesh.Part.REAR_WHEEL, matrices, out, light,
                    style.wheelRadius, style.rearAxleZ(), bike.wheelAngle(partialTick));
            spin(mesh, CobblebikeMesh.Part.CRANK, matrices, out, light,
                    6.15F, -1.0F, bike.crankAngle(partialTick));
            matrices.pushPose();
            // Translating to the pivot, rotating and translating back turns the handlebars about
            // the steering axis instead of the origin. The front wheel is spun inside this pose,
            // so it follows the steering.
            matrices.translate(0.0F, style.steeringY(), style.steeringZ());
            matrices.mulPose(Axis.YP.rotationDegrees(bike.steering(partialTick)));
            matrices.translate(0.0F, -style.steeringY(), -style.steeringZ());
            draw(mesh, CobblebikeMesh.Part.STEERING, matrices, out, light, OverlayTexture.NO_OVERLAY, lampsOn);
            spin(mesh, CobblebikeMesh.Part.FRONT_WHEEL, matrices, out, light,
                    style.wheelRadius, style.axleZ, bike.wheelAngle(partialTick));
            matrices.popPose();
            // The cradle and phone are drawn in the scaled pose but outside the steering pose, so
            // they receive the steering angle explicitly.
            PhoneItemRenderer.renderCradle(bike, bike.steering(partialTick), matrices, buffers, light);
            AbstractClientPlayer rider = bike.getFirstPassenger() instanceof AbstractClientPlayer player ? player : null;
            CobblebikeRiderPose.PhoneView phone = CobblebikeRiderPose.phoneView(bike, rider, partialTick);
            if (phone != null) {
                PhoneItemRenderer.renderBikePhone(bike, phone.stack(), phone.pose(), matrices, buffers, light);
            }
            matrices.popPose();
        }
        // Hands are drawn after the 1/16 scale is popped but still under the yaw rotation.
        drawFirstPersonHands(bike, partialTick, matrices, buffers, light);
        matrices.popPose();
        super.render(bike, yaw, partialTick, matrices, buffers, light);
    }

    /**
     * Hands draw only when no phone screen is open and the visible local player is the
     * first-person camera entity riding this bike.
     */
    private void drawFirstPersonHands(CobblebikeEntity bike, float partialTick, PoseStack matrices,
                                      MultiBufferSource buffers, int light) {
        Minecraft client = Minecraft.getInstance();
        if (client.screen instanceof PhoneScreen) return;
        LocalPlayer player = client.player;
        if (player == null || player.isInvisible()) return;
        if (client.getCameraEntity() != player || !client.options.getCameraType().isFirstPerson()) return;
        if (player.getVehicle() != bike) return;

        PlayerSkin skin = player.getSkin();
        boolean slim = skin.model() == PlayerSkin.Model.SLIM;
        CobblebikeRiderPose.renderHands(bike, player, slim ? slimArms : wideArms, slim,
                partialTick, matrices, buffers, light);
    }

    private static void spin(CobblebikeMesh mesh, CobblebikeMesh.Part part, PoseStack matrices,
                             VertexConsumer out, int light, float y, float z, float angle) {
        matrices.pushPose();
        matrices.translate(0.0F, y, z);
        matrices.mulPose(Axis.XP.rotationDegrees(angle));
        matrices.translate(0.0F, -y, -z);
        draw(mesh, part, matrices, out, light, OverlayTexture.NO_OVERLAY, false);
        matrices.popPose();
    }

    private static void draw(CobblebikeMesh mesh, CobblebikeMesh.Part part, PoseStack matrices,
                             VertexConsumer out, int light, int overlay, boolean lampsOn) {
        PoseStack.Pose pose = matrices.last();
        CobblebikeMesh.PartVertices geometry = mesh.part(part);
        float[] vertices = geometry.vertices();
        int lampOffset = lampsOn ? geometry.lampOffset() : vertices.length;
        for (int i = 0; i < vertices.length; i += 8) {
            out.addVertex(pose, vertices[i], vertices[i + 1], vertices[i + 2]).setColor(-1)
                    .setUv(vertices[i + 3], vertices[i + 4]).setOverlay(overlay)
                    .setLight(i >= lampOffset ? 0xF000F0 : light)
                    .setNormal(pose, vertices[i + 5], vertices[i + 6], vertices[i + 7]);
        }
    }

    /**
     * Reads cobblebike/<modelId>.bin from the mod namespace. An IOException is logged and turned
     * into an empty Optional, which both caches store.
     */
    public static Optional<CobblebikeMesh> openMesh(CobblebikeStyle style) {
        ResourceLocation id = id("cobblebike/" + style.modelId() + ".bin");
        try {
            return Optional.of(CobblebikeMesh.read(Minecraft.getInstance().getResourceManager().open(id)));
        } catch (IOException exception) {
            LOGGER.error("Could not load Cobblebike mesh {}", id, exception);
            return Optional.empty();
        }
    }

    @Override
    public ResourceLocation getTextureLocation(CobblebikeEntity bike) {
        // The texture depends on the static palette and the bike's style.
        return id(palette.texture(bike.style()));
    }

    public static void drawPreview(CobblebikeMesh mesh, CobblebikeStyle style, PoseStack matrices,
                                   MultiBufferSource buffers) {
        drawPreview(mesh, style, palette, matrices, buffers);
    }

    public static void drawPreview(CobblebikeMesh mesh, CobblebikeStyle style, CobblebikePalette selected,
                                   PoseStack matrices, MultiBufferSource buffers) {
        // Previews are full-bright with no overlay, so they ignore world lighting.
        drawStatic(mesh, style, selected, matrices, buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
    }

    /**
     * Used by the item renderer, with the static palette.
     */
    static void drawStatic(CobblebikeMesh mesh, CobblebikeStyle style, PoseStack matrices,
                           MultiBufferSource buffers, int light, int overlay) {
        drawStatic(mesh, style, palette, matrices, buffers, light, overlay);
    }

    private static void drawStatic(CobblebikeMesh mesh, CobblebikeStyle style, CobblebikePalette selected,
                                   PoseStack matrices, MultiBufferSource buffers, int light, int overlay) {
        // All parts share one cutout buffer and are drawn unanimated with lamps off.
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutout(id(selected.texture(style))));
        for (CobblebikeMesh.Part part : CobblebikeMesh.Part.values()) {
            draw(mesh, part, matrices, out, light, overlay, false);
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("dochi_cobblemon_editor", path);
    }
}
