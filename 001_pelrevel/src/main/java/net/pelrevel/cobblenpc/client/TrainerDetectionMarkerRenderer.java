/*
 * Draws a floating text label above an entity, using the marker text and appearance looked up by
 * the entity's id in TrainerDetectionFxClient. It returns without drawing when any argument is
 * null, the entity is invisible, the marker is missing or blank, the client font or renderer is
 * unavailable, or the local player is beyond the appearance's maximum distance. Otherwise the
 * label is lifted above the bounding box, turned to face the camera, scaled, centered and drawn
 * full-bright. The pose stack is restored afterwards, and a log line is written whenever
 * markRendered returns true.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

/** Draws detection markers directly through the current entity renderer. */
public final class TrainerDetectionMarkerRenderer {
    /**
     * Text scale per world unit, multiplied by the appearance scale; an appearance scale of 2
     * gives 0.052.
     */
    private static final float BASE_SCALE = 0.026F;

    private TrainerDetectionMarkerRenderer() {}

    public static void render(Entity entity, PoseStack matrices, MultiBufferSource buffers) {
        if (entity == null || matrices == null || buffers == null) {
            return;
        }
        var view = TrainerDetectionFxClient.marker(entity.getId());
        if (entity.isInvisible() || view == null || view.text().isBlank()) {
            return;
        }
        var appearance = view.appearance();
        var client = Minecraft.getInstance();
        if (client == null
                || client.font == null
                || client.getEntityRenderDispatcher() == null) {
            return;
        }
        double maximumDistance = appearance.maxDistance();
        // Squared distances are compared to avoid a square root, so a maxDistance of 16 allows up
        // to 256; with no local player the distance check is skipped.
        if (client.player != null && client.player.distanceToSqr(entity) > maximumDistance * maximumDistance) {
            return;
        }
        Font textRenderer = client.font;
        float scale = BASE_SCALE * appearance.scale();
        matrices.pushPose();
        try {
            matrices.translate(0.0D, entity.getBbHeight() + appearance.yOffset(), 0.0D);
            matrices.mulPose(client.getEntityRenderDispatcher().cameraOrientation());
            // The negative Y scale flips the text upright, because font coordinates grow downward
            // while world Y grows upward.
            matrices.scale(scale, -scale, scale);
            // Shifting left by half the text width centers the string over the entity; a
            // 40-pixel-wide text starts at -20.
            float xOffset = -textRenderer.width(view.text()) / 2.0F;
            textRenderer.drawInBatch(
                    view.text(),
                    xOffset,
                    0.0F,
                    appearance.argbColor(),
                    appearance.textShadow(),
                    matrices.last().pose(),
                    buffers,
                    Font.DisplayMode.NORMAL,
                    0,
                    LightTexture.FULL_BRIGHT);
        } finally {
            // Popping in finally keeps the shared pose stack balanced even if drawing throws, so
            // later renderers keep their transform.
            matrices.popPose();
        }
        // The log line is only written when markRendered returns true for this entity id.
        if (TrainerDetectionFxClient.markRendered(entity.getId())) {
            CobbleNpcMod.LOGGER.info(
                    "[DetectionText] client direct-text submitted entityId={} text='{}' buffer={}",
                    entity.getId(),
                    view.text(),
                    buffers.getClass().getName());
        }
    }
}
