/*
 * Draws quest objective target previews in the client GUI: a live entity model for the "entity"
 * kind, otherwise an item or block icon, plus a tooltip for whichever icon the mouse is over. Each
 * frame needs beginFrame first, then render for each target, then renderTooltip last, since the
 * tooltip uses the stack that render recorded earlier in the same frame. Preview entities are
 * created once per id for the current level and reused. Drawing rotates them for a moment and then
 * puts their rotation back.
 */
package net.pelrevel.dce.core.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.quest.QuestJournalViewModel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class QuestObjectiveTargetRenderer {
    /**
     * Entities created for cachedLevel, keyed by the raw target id. Only successful lookups are
     * stored here.
     */
    private final Map<String, LivingEntity> entityCache = new LinkedHashMap<>();
    private ClientLevel cachedLevel;
    /**
     * Stack under the mouse from this frame's render calls. EMPTY means no tooltip, and a later
     * hovered icon overwrites an earlier one.
     */
    private ItemStack hoveredStack = ItemStack.EMPTY;

    void beginFrame() {
        hoveredStack = ItemStack.EMPTY;
        Minecraft minecraft = Minecraft.getInstance();
        // With no client or no level, the level counts as null. A null level still clears the
        // cache, and entity() then returns null.
        ClientLevel level = minecraft == null ? null : minecraft.level;
        // Cached preview entities belong to a level; drop them when the level changes.
        if (cachedLevel != level) {
            cachedLevel = level;
            entityCache.clear();
        }
    }

    /**
     * Returns true only when something was drawn. Every kind except "entity" goes down the item
     * path, and stack() decides between block and item there.
     */
    boolean render(GuiGraphics graphics, QuestJournalViewModel.TargetVisual visual, int x, int y, int width, int height, int mouseX, int mouseY) {
        if (graphics == null || visual == null || !visual.present() || width <= 0 || height <= 0) {
            return false;
        }
        if ("entity".equals(visual.kind())) {
            LivingEntity entity = entity(visual.id());
            if (entity == null) {
                return false;
            }
            renderEntity(graphics, x, y, width, height, entity);
            return true;
        } else {
            ItemStack stack = stack(visual);
            if (stack.isEmpty()) {
                return false;
            }
            // Icon size is the smaller box side clamped to 8..32. For example, width 50 and height
            // 20 gives size 20, drawn at x+15 and y+0. A 4-pixel box still gets an 8-pixel icon,
            // which spills outside the box.
            int size = Math.max(8, Math.min(Math.min(width, height), 32));
            int itemX = x + (width - size) / 2;
            int itemY = y + (height - size) / 2;
            ItemRenderUtil.renderScaled(graphics, stack, itemX, itemY, size);
            // Hover detection uses the full box rather than just the icon. That box includes its
            // right and bottom edges.
            if (inside(mouseX, mouseY, x, y, width, height)) {
                hoveredStack = stack;
            }
            return true;
        }
    }

    void renderTooltip(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        if (graphics == null || font == null || hoveredStack.isEmpty()) {
            return;
        }
        graphics.pose().pushPose();
        try {
            // Raises the tooltip in depth so it draws over icons and entity models drawn earlier.
            // The push/pop pair keeps the shift from leaking into later drawing.
            graphics.pose().translate(0.0D, 0.0D, 450.0D);
            graphics.renderTooltip(font, hoveredStack, mouseX, mouseY);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Unparsable ids, unknown ids and lookup failures all give EMPTY instead of throwing.
     */
    private ItemStack stack(QuestJournalViewModel.TargetVisual visual) {
        try {
            ResourceLocation id = ResourceLocation.parse(visual.id());
            if ("block".equals(visual.kind())) {
                // Only the "block" kind reads the block registry. All other kinds are looked up as
                // items.
                Block block = BuiltInRegistries.BLOCK.get(id);
                return block == null ? ItemStack.EMPTY : new ItemStack(block);
            }
            Item item = BuiltInRegistries.ITEM.get(id);
            return item == null ? ItemStack.EMPTY : new ItemStack(item);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Returns null with no level, a blank id, an unknown type, or a type that does not create a
     * LivingEntity. Only successes are cached, so a failing id is retried on every call.
     */
    private LivingEntity entity(String id) {
        if (cachedLevel == null || id == null || id.isBlank()) {
            return null;
        }
        LivingEntity cached = entityCache.get(id);
        if (cached != null) {
            return cached;
        }
        try {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(id)).orElse(null);
            if (type == null) {
                return null;
            }
            // create may give null; the instanceof test rejects both null and non-living entities.
            Entity created = type.create(cachedLevel);
            if (!(created instanceof LivingEntity living)) {
                return null;
            }
            entityCache.put(id, living);
            return living;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static void renderEntity(GuiGraphics graphics, int x, int y, int width, int height, LivingEntity entity) {
        float entityHeight = entityBbHeight(entity);
        // Example: a 1.8-tall entity in a 40x60 box gives 60/2.07 = 28 by height and 20 by width,
        // so the scale is 20. Tiny entities are floored at 0.5 height, then at a 0.75 divisor, so
        // a 60-tall box never goes above scale 80 by height.
        int scaleByHeight = Math.max(1, (int) (height / Math.max(0.75F, entityHeight * 1.15F)));
        int scaleByWidth = Math.max(1, width / 2);
        int scale = Math.max(1, Math.min(scaleByHeight, scaleByWidth));
        int centerX = x + width / 2;
        int baseY = y + height / 2;
        // This must be paired with graphics.disableScissor in finally, even when drawing throws.
        GuiPoseScissor.push(graphics, x, y, width, height);
        try {
            // Zero mouse offsets make both atan offsets 0, so the entity is always drawn at yaw
            // 180 with no pitch.
            renderEntityInInventory(graphics, centerX, baseY, scale, 0.0F, 0.0F, entity);
        } finally {
            graphics.disableScissor();
        }
    }

    private static void renderEntityInInventory(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) {
        float oldBodyYaw = entity.yBodyRot;
        float oldYaw = entity.getYRot();
        float oldPitch = entity.getXRot();
        float oldHeadYaw = entity.yHeadRot;
        float oldHeadYawO = entity.yHeadRotO;
        // atan(offset/40) turns any mouse offset into a bounded angle, so the yaw and pitch added
        // below stay limited however far the mouse is.
        float yawOffset = (float) Math.atan(mouseX / 40.0F);
        float pitchOffset = (float) Math.atan(mouseY / 40.0F);
        try {
            entity.yBodyRot = 180.0F + yawOffset * 20.0F;
            entity.setYRot(180.0F + yawOffset * 40.0F);
            entity.setXRot(-pitchOffset * 20.0F);
            // Setting the previous head yaw to the same value leaves nothing to interpolate
            // between the two, so the head stays fixed on the body.
            entity.yHeadRot = entity.getYRot();
            entity.yHeadRotO = entity.yHeadRot;
            // A half-turn about Z is combined with the pitch rotation. The constant converts
            // degrees to radians.
            Quaternionf bodyRotation = new Quaternionf().rotationZ((float) Math.PI);
            Quaternionf cameraRotation = new Quaternionf().rotationX(pitchOffset * 20.0F * 0.017453292F);
            bodyRotation.mul(cameraRotation);
            Vector3f translation = new Vector3f(0.0F, entity.getBbHeight() / 2.0F, 0.0F);
            InventoryScreen.renderEntityInInventory(graphics, x, y, scale, translation, bodyRotation, cameraRotation, entity);
        } finally {
            // Restore the cached entity's rotation so later frames start from the same state.
            entity.yBodyRot = oldBodyYaw;
            entity.setYRot(oldYaw);
            entity.setXRot(oldPitch);
            entity.yHeadRot = oldHeadYaw;
            entity.yHeadRotO = oldHeadYawO;
        }
    }

    private static float entityBbHeight(LivingEntity entity) {
        // A floor of 0.5 keeps zero or tiny bounding boxes from driving the height-based scale to
        // huge values.
        return Math.max(0.5F, entity.getBbHeight());
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }
}
