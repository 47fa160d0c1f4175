package net.pelrevel.dce.core.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.quest.QuestJournalViewModel;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_490;
import net.minecraft.class_638;
import net.minecraft.class_7923;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Keeps one preview entity per id for the current level. It also records the stack under the mouse
 * so the tooltip can be drawn after every target.
 */
@Environment(EnvType.CLIENT)
final class QuestObjectiveTargetRenderer {
    private final Map<String, class_1309> entityCache = new LinkedHashMap<>();
    private class_638 cachedLevel;
    /**
     * Only render sets this, and beginFrame resets it, so a hover never lasts past the frame it
     * was seen in.
     */
    private class_1799 hoveredStack = class_1799.field_8037;

    /**
     * Call once per frame before any render call. A change of level, including to null, drops
     * every cached entity.
     */
    void beginFrame() {
        hoveredStack = class_1799.field_8037;
        class_310 minecraft = class_310.method_1551();
        class_638 level = minecraft == null ? null : minecraft.field_1687;
        // Cached preview entities belong to a level; drop them when the level changes.
        if (cachedLevel != level) {
            cachedLevel = level;
            entityCache.clear();
        }
    }

    /**
     * Returns false when nothing was drawn: no visual, an absent visual, a non-positive size, an
     * unknown entity id or an empty stack. Any kind other than "entity" is drawn as an item or
     * block.
     */
    boolean render(class_332 graphics, QuestJournalViewModel.TargetVisual visual, int x, int y, int width, int height, int mouseX, int mouseY) {
        if (graphics == null || visual == null || !visual.present() || width <= 0 || height <= 0) {
            return false;
        }
        if ("entity".equals(visual.kind())) {
            class_1309 entity = entity(visual.id());
            if (entity == null) {
                return false;
            }
            renderEntity(graphics, x, y, width, height, entity);
            return true;
        } else {
            class_1799 stack = stack(visual);
            if (stack.method_7960()) {
                return false;
            }
            // The icon side is the smaller box side clamped to 8..32. A 50x20 box gives 20 and a
            // 100x80 box gives 32. A box under 8 still gets an 8-pixel icon.
            int size = Math.max(8, Math.min(Math.min(width, height), 32));
            int itemX = x + (width - size) / 2;
            int itemY = y + (height - size) / 2;
            ItemRenderUtil.renderScaled(graphics, stack, itemX, itemY, size);
            // Both edges are inclusive, so x + width and y + height still count as inside.
            if (inside(mouseX, mouseY, x, y, width, height)) {
                hoveredStack = stack;
            }
            return true;
        }
    }

    /**
     * Call after all targets are drawn. The push is popped in finally, so the pose stack stays
     * balanced even if drawing throws.
     */
    void renderTooltip(class_332 graphics, class_327 font, int mouseX, int mouseY) {
        if (graphics == null || font == null || hoveredStack.method_7960()) {
            return;
        }
        graphics.method_51448().method_22903();
        try {
            graphics.method_51448().method_22904(0.0D, 0.0D, 450.0D);
            graphics.method_51446(font, hoveredStack, mouseX, mouseY);
        } finally {
            graphics.method_51448().method_22909();
        }
    }

    /**
     * Unparsable ids, unknown ids and lookup failures all give field_8037 instead of throwing.
     */
    private class_1799 stack(QuestJournalViewModel.TargetVisual visual) {
        try {
            class_2960 id = class_2960.method_60654(visual.id());
            if ("block".equals(visual.kind())) {
                class_2248 block = class_7923.field_41175.method_10223(id);
                return block == null ? class_1799.field_8037 : new class_1799(block);
            }
            class_1792 item = class_7923.field_41178.method_10223(id);
            return item == null ? class_1799.field_8037 : new class_1799(item);
        } catch (RuntimeException ignored) {
            return class_1799.field_8037;
        }
    }

    /**
     * Returns null with no level, a blank id, an unknown type, or a type that does not create a
     * class_1309. Only successes are cached, so a failing id is retried on every call.
     */
    private class_1309 entity(String id) {
        if (cachedLevel == null || id == null || id.isBlank()) {
            return null;
        }
        class_1309 cached = entityCache.get(id);
        if (cached != null) {
            return cached;
        }
        try {
            class_1299<?> type = class_7923.field_41177.method_10223(class_2960.method_60654(id));
            if (type == null) {
                return null;
            }
            // Created against cachedLevel, so beginFrame discards these entities along with that
            // level.
            class_1297 created = type.method_5883(cachedLevel);
            if (!(created instanceof class_1309 living)) {
                return null;
            }
            entityCache.put(id, living);
            return living;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static void renderEntity(class_332 graphics, int x, int y, int width, int height, class_1309 entity) {
        float entityHeight = entityBbHeight(entity);
        // Fits the entity's height plus 15% into the box, with a divisor of at least 0.75. A box
        // 60 high and an entity 1.8 high give 60 / 2.07 = 28. The result is then capped at half
        // the width and is never below 1.
        int scaleByHeight = Math.max(1, (int) (height / Math.max(0.75F, entityHeight * 1.15F)));
        int scaleByWidth = Math.max(1, width / 2);
        int scale = Math.max(1, Math.min(scaleByHeight, scaleByWidth));
        int centerX = x + width / 2;
        int baseY = y + height / 2;
        // This must be paired with graphics.method_44380 in finally, even when drawing throws.
        GuiPoseScissor.push(graphics, x, y, width, height);
        try {
            renderEntityInInventory(graphics, centerX, baseY, scale, 0.0F, 0.0F, entity);
        } finally {
            graphics.method_44380();
        }
    }

    private static void renderEntityInInventory(class_332 graphics, int x, int y, int scale, float mouseX, float mouseY, class_1309 entity) {
        float oldBodyYaw = entity.field_6283;
        float oldYaw = entity.method_36454();
        float oldPitch = entity.method_36455();
        float oldHeadYaw = entity.field_6241;
        float oldHeadYawO = entity.field_6259;
        // renderEntity passes 0,0, so both offsets are 0 and the entity faces 180 with no pitch.
        float yawOffset = (float) Math.atan(mouseX / 40.0F);
        float pitchOffset = (float) Math.atan(mouseY / 40.0F);
        try {
            entity.field_6283 = 180.0F + yawOffset * 20.0F;
            entity.method_36456(180.0F + yawOffset * 40.0F);
            entity.method_36457(-pitchOffset * 20.0F);
            entity.field_6241 = entity.method_36454();
            entity.field_6259 = entity.field_6241;
            Quaternionf bodyRotation = new Quaternionf().rotationZ((float) Math.PI);
            // 0.017453292 is pi / 180, which converts degrees to radians.
            Quaternionf cameraRotation = new Quaternionf().rotationX(pitchOffset * 20.0F * 0.017453292F);
            bodyRotation.mul(cameraRotation);
            Vector3f translation = new Vector3f(0.0F, entity.method_17682() / 2.0F, 0.0F);
            class_490.method_48472(graphics, x, y, scale, translation, bodyRotation, cameraRotation, entity);
        } finally {
            // Restore the cached entity's rotation so later frames start from the same state.
            entity.field_6283 = oldBodyYaw;
            entity.method_36456(oldYaw);
            entity.method_36457(oldPitch);
            entity.field_6241 = oldHeadYaw;
            entity.field_6259 = oldHeadYawO;
        }
    }

    /**
     * The 0.5 floor keeps very flat entities from being scaled up too far.
     */
    private static float entityBbHeight(class_1309 entity) {
        return Math.max(0.5F, entity.method_17682());
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }
}
