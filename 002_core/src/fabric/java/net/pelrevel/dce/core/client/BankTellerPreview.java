/*
 * Finds the living entity that a snapshot names and draws it as a preview clipped to a rectangle.
 * find returns an entity only when the snapshot's entityId and npcUuid both match it. draw sizes
 * and centres the figure, clips drawing to the box, and tries GeckoLibCompat first. If that does
 * not render, it falls back to renderEntityInInventory, which turns the entity toward the mouse
 * for the draw. Every rotation field it overwrites is put back in a finally block, so the live
 * entity keeps its own pose.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.bank.BankDefinition;
import net.pelrevel.dce.core.client.npcmodel.GeckoLibCompat;
import net.pelrevel.dce.core.client.npcmodel.NpcModelClientState;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class BankTellerPreview {
    private BankTellerPreview() {
    }

    /**
     * Returns null when no level is loaded, when the id does not resolve to a class_1309, or when
     * that entity's method_5667 string differs from npcUuid. A reused id that now points at
     * another entity therefore yields null.
     */
    static class_1309 find(JsonObject snapshot) {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) {
            return null;
        }
        // The stored number is cast to int, and a missing entityId falls back to -1.
        class_1297 entity = level.method_8469((int) BankDefinition.number(snapshot, "entityId", -1L));
        return entity instanceof class_1309 living
                && living.method_5667().toString().equals(BankDefinition.text(snapshot, "npcUuid", "")) ? living : null;
    }

    static void draw(class_332 graphics, int left, int top, int right, int bottom, float mouseX, float mouseY,
            class_1309 entity) {
        if (entity == null) {
            return;
        }
        // Both sizes are clamped to at least 1, so an inverted or empty box still gives positive
        // sizes to divide by.
        int width = Math.max(1, right - left);
        int height = Math.max(1, bottom - top);
        float entityHeight = Math.max(0.5F, entity.method_17682());
        // Scale is chosen so the figure plus 15% headroom fits the height, capped at half the
        // width and at least 1. For example, height 100, width 80 and entity height 1.8 give 100 /
        // 2.07 = 48, and the width cap then lowers it to 40.
        int scale = Math.max(1, Math.min((int) (height / Math.max(0.75F, entityHeight * 1.15F)), width / 2));
        int centerX = left + width / 2;
        // Shifting down by half the scaled height centres the figure vertically, with baseY as its
        // feet. With top 0, height 100 and 1.8 × 40 = 72, baseY is 50 + 36 = 86.
        int baseY = top + height / 2 + Math.round(entityHeight * scale) / 2;
        graphics.method_51452();
        // Scissor in screen space, so the box is transformed by the current pose first.
        Matrix4f pose = graphics.method_51448().method_23760().method_23761();
        Vector3f topLeft = pose.transformPosition(new Vector3f(left, top, 0.0F));
        Vector3f bottomRight = pose.transformPosition(new Vector3f(right, bottom, 0.0F));
        // Flooring the minimum and ceiling the maximum keeps the whole transformed box inside the
        // scissor, even when the pose scales by fractions or flips an axis.
        graphics.method_44379((int) Math.floor(Math.min(topLeft.x, bottomRight.x)),
                (int) Math.floor(Math.min(topLeft.y, bottomRight.y)),
                (int) Math.ceil(Math.max(topLeft.x, bottomRight.x)),
                (int) Math.ceil(Math.max(topLeft.y, bottomRight.y)));
        // The finally block also runs on the early GeckoLib return and on exceptions, so the
        // scissor opened above is always closed and method_51452 is called again.
        try {
            NpcModelSettings settings = NpcModelClientState.settings(entity);
            if (settings != null && settings.usesGeckoLib()) {
                // Starts from the settings' idle clip and switches to the live animation clip only
                // when the signal's provider is geckolib.
                String clip = settings.clip("idle");
                NpcModelClientState.AnimationSignal signal = NpcModelClientState.animation(entity.method_5628(),
                        entity.field_6012);
                if (signal != null && "geckolib".equals(signal.provider())) {
                    clip = signal.clip();
                }
                // The mouse offset is turned into a yaw in degrees. A mouse 40 pixels left of the
                // centre gives atan(1), which is 45 degrees.
                float yaw = (float) Math.toDegrees(Math.atan((centerX - mouseX) / 40.0F));
                // A false result falls through to the standard entity render below.
                if (GeckoLibCompat.renderPreview(graphics, settings, entity, "", left, top, width, height, clip, yaw)) {
                    return;
                }
            }
            // Vertical mouse offset is measured from baseY - scale, one scale unit above the feet,
            // rather than from the feet themselves.
            renderEntityInInventory(graphics, centerX, baseY, scale, centerX - mouseX, baseY - scale - mouseY, entity);
        } finally {
            graphics.method_51452();
            graphics.method_44380();
        }
    }

    private static void renderEntityInInventory(class_332 graphics, int x, int y, int scale, float mouseX, float mouseY,
            class_1309 entity) {
        float oldBodyYaw = entity.field_6283;
        float oldYaw = entity.method_36454();
        float oldPitch = entity.method_36455();
        float oldHeadYaw = entity.field_6241;
        float oldHeadYawO = entity.field_6259;
        // atan keeps both offsets within about ±1.57 radians. Multiplied by 20 or 40 below, the
        // body turn is therefore limited to about 31 degrees and the head turn to about 63
        // degrees.
        float yawOffset = (float) Math.atan(mouseX / 40.0F);
        float pitchOffset = (float) Math.atan(mouseY / 40.0F);
        try {
            entity.field_6283 = 180.0F + yawOffset * 20.0F;
            entity.method_36456(180.0F + yawOffset * 40.0F);
            entity.method_36457(-pitchOffset * 20.0F);
            // Both head yaw fields are copied from the new yaw, so the head faces the same way as
            // the rotation just set.
            entity.field_6241 = entity.method_36454();
            entity.field_6259 = entity.field_6241;
            Quaternionf bodyRotation = new Quaternionf().rotationZ((float) Math.PI);
            // 0.017453292 converts the pitch in degrees to radians for the camera tilt.
            Quaternionf cameraRotation = new Quaternionf().rotationX(pitchOffset * 20.0F * 0.017453292F);
            bodyRotation.mul(cameraRotation);
            Vector3f translation = new Vector3f(0.0F, 0.0F, 0.0F);
            class_490.method_48472(graphics, x, y, scale, translation, bodyRotation, cameraRotation, entity);
        } finally {
            // Restores the saved body, yaw, pitch and head values even if the render throws.
            entity.field_6283 = oldBodyYaw;
            entity.method_36456(oldYaw);
            entity.method_36457(oldPitch);
            entity.field_6241 = oldHeadYaw;
            entity.field_6259 = oldHeadYawO;
        }
    }
}
