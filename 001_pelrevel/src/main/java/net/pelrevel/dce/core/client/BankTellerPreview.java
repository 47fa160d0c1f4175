/*
 * Finds a bank teller NPC on the client and draws it as a preview that follows the mouse, clipped
 * to a screen rectangle. find turns the entityId in a JSON state into a living entity, but only if
 * the entity's UUID matches npcUuid. draw works out a scale and a foot anchor and sets a scissor
 * in screen space. It tries the GeckoLib preview first. If that does not draw, it falls back to
 * vanilla inventory rendering. That path changes the entity's rotations for the draw and restores
 * them afterwards.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import net.pelrevel.dce.core.bank.BankDefinition;
import net.pelrevel.dce.core.client.npcmodel.GeckoLibCompat;
import net.pelrevel.dce.core.client.npcmodel.NpcModelClientState;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class BankTellerPreview {
    private BankTellerPreview() {
    }

    static LivingEntity find(JsonObject state) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        // A missing entityId becomes -1, and the long is cast to int before the lookup.
        Entity entity = level.getEntity((int) BankDefinition.number(state, "entityId", -1L));
        // A matching id is not enough: the entity must also be living and carry the stored UUID,
        // otherwise null is returned.
        return entity instanceof LivingEntity living && living.getUUID().toString().equals(BankDefinition.text(state, "npcUuid", ""))
            ? living
            : null;
    }

    static void draw(GuiGraphics graphics, int x, int y, int right, int bottom, float mouseX, float mouseY, LivingEntity entity) {
        if (entity == null) {
            return;
        }
        int width = Math.max(1, right - x);
        int height = Math.max(1, bottom - y);
        float bodyHeight = Math.max(0.5F, entity.getBbHeight());
        // The scale fits the model's height with a 15% margin and never exceeds half the width.
        // For example, a height of 100, a body of 1.8 and a width of 80 give min(100/2.07 → 48,
        // 40) = 40. The 0.75 floor on the divisor and the 0.5 body floor stop very small entities
        // from being blown up.
        int requestedScale = Math.min((int) (height / Math.max(0.75F, bodyHeight * 1.15F)), width / 2);
        int scale = Math.max(1, requestedScale);
        int anchorX = x + width / 2;
        // anchorY is where the feet go: the box centre plus half the drawn body height. With a
        // body of 1.8 and a scale of 40 that is y + height/2 + 36, so the model sits centred
        // vertically.
        int anchorY = y + height / 2 + Math.round(bodyHeight * scale) / 2;

        // Flushing first makes geometry batched earlier draw before the clip takes effect.
        graphics.flush();
        // The corners go through the current pose, so the clip follows any translate or scale
        // applied to it. min/max and floor/ceil keep the rectangle ordered and rounded outward.
        Matrix4f pose = graphics.pose().last().pose();
        Vector3f topLeft = pose.transformPosition(new Vector3f(x, y, 0.0F));
        Vector3f bottomRight = pose.transformPosition(new Vector3f(right, bottom, 0.0F));
        graphics.enableScissor(
            (int) Math.floor(Math.min(topLeft.x, bottomRight.x)),
            (int) Math.floor(Math.min(topLeft.y, bottomRight.y)),
            (int) Math.ceil(Math.max(topLeft.x, bottomRight.x)),
            (int) Math.ceil(Math.max(topLeft.y, bottomRight.y))
        );
        try {
            NpcModelSettings settings = NpcModelClientState.settings(entity);
            if (settings != null && settings.usesGeckoLib()) {
                // The idle clip from the settings is the default. It is replaced only by an
                // animation signal whose provider is geckolib.
                String fallbackClip = settings.clip("idle");
                NpcModelClientState.AnimationSignal animation = NpcModelClientState.animation(entity.getId(), entity.tickCount);
                if (animation != null && "geckolib".equals(animation.provider())) {
                    fallbackClip = animation.clip();
                }
                // The horizontal mouse offset becomes a yaw in degrees. An offset of 40 pixels
                // gives atan(1) = 45°.
                float yaw = (float) Math.toDegrees(Math.atan((anchorX - mouseX) / 40.0F));
                // If GeckoLib reports that it drew, the return skips the vanilla path, and the
                // finally block still flushes and lifts the scissor.
                if (GeckoLibCompat.renderPreview(graphics, settings, entity, "", x, y, width, height, fallbackClip, yaw)) {
                    return;
                }
            }
            renderEntityInInventory(
                graphics,
                anchorX,
                anchorY,
                scale,
                anchorX - mouseX,
                anchorY - scale - mouseY,
                entity
            );
        } finally {
            // The flush happens before the scissor is disabled, so the model's batched geometry is
            // still clipped.
            graphics.flush();
            graphics.disableScissor();
        }
    }

    /**
     * Poses the live entity to face the viewer, tilted toward the mouse, and draws it with the
     * vanilla inventory renderer. The finally block restores the saved rotations even if rendering
     * throws.
     */
    private static void renderEntityInInventory(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) {
        float oldBodyYRot = entity.yBodyRot;
        float oldYRot = entity.getYRot();
        float oldXRot = entity.getXRot();
        float oldHeadRotY = entity.yHeadRot;
        float oldHeadRotYo = entity.yHeadRotO;
        // atan gives radians in (-π/2, π/2), which are then multiplied and used as degrees. The
        // body therefore turns at most about 31° and the head about 63°.
        float yAngle = (float) Math.atan(mouseX / 40.0F);
        float xAngle = (float) Math.atan(mouseY / 40.0F);
        try {
            entity.yBodyRot = 180.0F + yAngle * 20.0F;
            entity.setYRot(180.0F + yAngle * 40.0F);
            entity.setXRot(-xAngle * 20.0F);
            // The head yaw and its previous-tick value are both set to the body yaw, so the head
            // does not blend from another angle.
            entity.yHeadRot = entity.getYRot();
            entity.yHeadRotO = entity.yHeadRot;
            // The Z rotation by π flips the model upright in the GUI's y-down space. The X tilt
            // converts xAngle*20 degrees to radians.
            Quaternionf pose = new Quaternionf().rotationZ((float) Math.PI);
            Quaternionf cameraOrientation = new Quaternionf().rotationX(xAngle * 20.0F * 0.017453292F);
            pose.mul(cameraOrientation);
            Vector3f translation = new Vector3f(0.0F, 0.0F, 0.0F);
            InventoryScreen.renderEntityInInventory(graphics, x, y, scale, translation, pose, cameraOrientation, entity);
        } finally {
            entity.yBodyRot = oldBodyYRot;
            entity.setYRot(oldYRot);
            entity.setXRot(oldXRot);
            entity.yHeadRot = oldHeadRotY;
            entity.yHeadRotO = oldHeadRotYo;
        }
    }
}
