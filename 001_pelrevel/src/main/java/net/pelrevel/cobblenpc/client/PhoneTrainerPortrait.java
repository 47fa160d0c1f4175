/*
 * Renders a server-supplied entity preview as a front-facing portrait inside a GUI rectangle. The
 * built entity is cached until the preview text or the client level changes. render parses the
 * preview as NBT and builds the entity through loadPortrait. It then either hands the entity to
 * the GeckoLib preview renderer or sizes it to fit and draws it with drawPortrait, which changes
 * shared renderer state and restores it afterwards. Any exception or linkage error yields false
 * and drops the cached entity.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;

import net.pelrevel.cobblenpc.phone.PhoneProfile;
import net.pelrevel.dce.core.client.npcmodel.GeckoLibCompat;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/** Preview-entity cache keyed by the exact server capture text. */
final class PhoneTrainerPortrait {
    /**
     * key is the preview text the cached entity was built from. A failed build leaves key set and
     * entity null.
     */
    private String key = ""; private LivingEntity entity;

    void clear() { key = ""; entity = null; }

    boolean render(GuiGraphics g, JsonObject data, int x, int y, int w, int h) {
        Minecraft minecraft = Minecraft.getInstance();
        String preview = PhoneProfile.text(data, "preview", 32768);
        // Nothing is drawn without preview text or a loaded client level.
        if (preview.isEmpty() || minecraft.level == null) return false;
        try {
            // Rebuilds on new preview text or when the cached entity belongs to an older level. A
            // preview that built to null is not retried until its text changes.
            if (!key.equals(preview) || entity != null && entity.level() != minecraft.level) {
                key = preview; entity = loadPortrait(TagParser.parseTag(preview), minecraft);
            }
            if (entity == null) return false;
            NpcModelSettings model = data.has("modelSettings")
                    ? NpcModelSettings.fromJson(data.getAsJsonObject("modelSettings")) : NpcModelSettings.defaults();
            // The GeckoLib renderer is tried first, and the vanilla path runs only when it reports
            // that it did not draw.
            if (model.usesGeckoLib() && GeckoLibCompat.renderPreview(g, model, entity, "", x, y, w, h, "", 180f)) return true;
            float modelScale = entity instanceof NPCEntity npc ? npc.getRenderScale() * npc.getNpc().getModelScale() : 1f;
            // Non-finite or non-positive scales fall back to 1.
            if (!Float.isFinite(modelScale) || modelScale <= 0) modelScale = 1f;
            float bodyHeight = Math.max(1f, entity.getBbHeight() * modelScale); float bodyWidth = Math.max(1.1f, entity.getBbWidth() * modelScale);
            // Fits the body into the rectangle minus margins, with body width floored at 1.1 and
            // height at 1. For h = 100, w = 60 and a 1.8 by 0.6 body, min(78 / 1.8, 44 / 1.1) =
            // 40.
            float fit = Math.min((h - 22) / bodyHeight, (w - 16) / bodyWidth);
            // Turns the model toward the viewer and hides its name tag.
            entity.setCustomNameVisible(false); entity.yBodyRot = entity.yBodyRotO = entity.yHeadRot = entity.yHeadRotO = 180; entity.setYRot(180); entity.setXRot(0);
            Quaternionf pitch = new Quaternionf().rotationX(-0.04F);
            // The half turn about Z puts the model upright in GUI space, where y grows downward,
            // and the small pitch tilts it.
            Quaternionf rotation = new Quaternionf().rotationZ((float) Math.PI).mul(pitch);
            // Anchored at the bottom centre, 9 units above the bottom edge, with a scale of at
            // least 1.
            drawPortrait(g, x + w / 2f, y + h - 9, Math.max(1, fit), rotation, pitch);
            return true;
        } catch (Exception | LinkageError failure) { entity = null; return false; }
    }

    private static LivingEntity loadPortrait(CompoundTag visual, Minecraft client) throws ReflectiveOperationException {
        Entity loaded = EntityType.loadEntityRecursive(visual, client.level, entity -> entity);
        if (!(loaded instanceof LivingEntity living)) return null;
        // Entities whose id starts with rctmod: need a TrainerId, and without one no portrait is
        // built.
        if (visual.getString("id").startsWith("rctmod:")) {
            String trainerId = visual.getString("TrainerId");
            if (trainerId.isBlank()) return null;
            applyRctAppearance(living, trainerId);
        }
        return living;
    }

    @SuppressWarnings("unchecked")
    private static void applyRctAppearance(LivingEntity entity, String trainerId) throws ReflectiveOperationException {
        // Reads the static tracked-data key by reflection and writes the trainer id into the
        // entity's synced data. An inaccessible or mistyped field throws, and render turns that
        // into false.
        Field field = entity.getClass().getDeclaredField("DATA_TRAINER_ID");
        if (!field.trySetAccessible() || !(field.get(null) instanceof EntityDataAccessor<?> trackedRaw)) throw new IllegalAccessException("RCT trainer appearance data is unavailable");
        entity.getEntityData().set((EntityDataAccessor<String>) trackedRaw, trainerId);
    }

    private void drawPortrait(GuiGraphics graphics, float x, float y, float scale, Quaternionf rotation, Quaternionf pitch) {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        // The dispatcher's camera orientation is shared, so it is saved here and restored in the
        // finally block.
        Quaternionf previousRotation = new Quaternionf(dispatcher.cameraOrientation());
        PoseStack.Pose guiPose = graphics.pose().last();
        // Copies the current GUI transform into a separate stack, so the portrait's transforms
        // leave graphics.pose() untouched.
        PoseStack portraitPose = new PoseStack(); portraitPose.last().pose().set(guiPose.pose()); portraitPose.last().normal().set(guiPose.normal());
        // Moves to the anchor at depth 50 and scales, negating Z, before applying the rotation.
        portraitPose.translate(x, y, 50); portraitPose.scale(scale, scale, -scale); portraitPose.mulPose(rotation);
        try {
            Lighting.setupForEntityInInventory(); dispatcher.overrideCameraOrientation(new Quaternionf(pitch).conjugate()); dispatcher.setRenderShadow(false);
            dispatcher.render(entity, 0, 0, 0, 0, 1, portraitPose, graphics.bufferSource(), 15728880);
        } finally {
            // The nested finally restores camera orientation, shadows and item lighting even if
            // flushing the buffers throws.
            try { graphics.flush(); } finally { dispatcher.overrideCameraOrientation(previousRotation); dispatcher.setRenderShadow(true); Lighting.setupFor3DItems(); }
        }
    }
}
