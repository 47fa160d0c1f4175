/*
 * Loads and draws a 3D preview of the selected trainer. select stores the row and starts a 300 ms
 * delay. requestIfDue, called repeatedly, sends one detail request once that delay has passed and
 * gives up after 10 seconds, and receive merges the matching reply's detail into the row. Once a
 * reply or timeout has arrived, draw builds the entity from the row's "preview" SNBT. It then
 * tries a GeckoLib model, a reflective renderer for one NPC class family and the generic entity
 * renderer in turn, and otherwise shows a loading or no-preview label. The built entity is dropped
 * when the level changes, a new reply arrives or rendering fails.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.admin.DrmAdminNetwork;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.client.npcmodel.GeckoLibCompat;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

final class DrmAdminTrainerPreview {
    /**
     * requested, received and parsed record how far the load of the current selection has got; due
     * and sentAt are System.nanoTime values for the delay and the timeout.
     */
    private UUID target;
    private String trainer = "";
    private JsonObject data = new JsonObject();
    private boolean requested;
    private boolean received;
    private boolean parsed;
    private long due;
    private long sentAt;
    private LivingEntity entity;
    private ClientLevel level;

    void select(UUID target, JsonObject row) {
        String id = text(row, "id");
        // Selecting the same trainer again keeps the loaded detail and does not restart the delay.
        if (Objects.equals(this.target, target) && trainer.equals(id)) return;
        this.target = target;
        trainer = id;
        // Copied so that merged detail fields do not alter the caller's row.
        data = row.deepCopy();
        parsed = false;
        received = false;
        requested = false;
        entity = null;
        due = System.nanoTime() + 300_000_000L;
    }

    void requestIfDue() {
        long now = System.nanoTime();
        // After 10 seconds without a reply the load counts as finished, so draw falls back to any
        // preview the row itself carries. requested stays true, so there is no retry until another
        // selection.
        if (requested && !received && now - sentAt > 10_000_000_000L) {
            received = true;
            return;
        }
        if (target == null || trainer.isBlank() || requested || now < due) return;
        requested = true;
        sentAt = now;
        DrmAdminNetwork.requestTrainerDetail(target, trainer);
    }

    void receive(boolean success, String payload) {
        try {
            // Payloads over 70,000 characters are ignored, leaving the wait to end by the timeout.
            if (payload == null || payload.length() > 70_000) return;
            JsonObject root = JsonParser.parseString(payload).getAsJsonObject();
            // Replies for a target or trainer that is no longer selected are dropped.
            if (target == null || !target.toString().equals(text(root, "target"))
                    || !trainer.equals(text(root, "trainer"))) return;
            received = true;
            parsed = false;
            entity = null;
            // A failed reply still marks the load finished; only a success merges the detail,
            // whose keys overwrite those of the row.
            if (success && root.has("detail") && root.get("detail").isJsonObject()) {
                JsonObject detail = root.getAsJsonObject("detail");
                for (Map.Entry<String, JsonElement> field : detail.entrySet()) data.add(field.getKey(), field.getValue().deepCopy());
            }
        } catch (RuntimeException invalid) {
            // Unparsable payloads also end the loading state.
            received = true;
        }
    }

    /**
     * Returns the held object itself, merged detail included, so edits made by callers change the
     * preview's data.
     */
    JsonObject metadata() {
        return data;
    }

    void draw(GuiGraphics graphics, Font font, int x, int y,
              int width, int height, double renderScale) {
        ClientLevel current = Minecraft.getInstance().level;
        // An entity belongs to the level it was created in, so a level switch forces a rebuild.
        if (this.level != current) {
            level = current;
            entity = null;
            parsed = false;
        }
        // The entity is built once per selection, reply or level change; a null result is not
        // retried until one of those resets parsed.
        if (!parsed && received) {
            parsed = true;
            entity = create(text(data, "preview"));
        }
        if (entity != null) {
            GuiPoseScissor.push(graphics, x, y, width, height);
            try {
                NpcModelSettings model = data.has("modelSettings")
                        ? NpcModelSettings.fromJson(data.getAsJsonObject("modelSettings"))
                        : NpcModelSettings.defaults();
                // Each renderer returns early once it has drawn, and the finally block still
                // flushes and ends the scissor region opened by the push.
                if (model.usesGeckoLib()
                        && GeckoLibCompat.renderPreview(graphics, model, entity, "",
                        x, y, width, height, "", 180.0f)) {
                    return;
                }
                if (customNpc(graphics, x, y, width, height, renderScale)) return;
                QuestObjectiveTargetRenderer.renderEntity(
                        graphics, x, y, width, height, entity);
                return;
            } catch (RuntimeException | LinkageError failed) {
                // A failing renderer discards the entity until the next reset, so later frames
                // show the no-preview label instead of failing again.
                entity = null;
            } finally {
                graphics.flush();
                graphics.disableScissor();
            }
        }
        MutableComponent label = DochiGameEditorText.translatable(
                !received ? "screen.dochi.admin.trainer.loading"
                        : "screen.dochi.admin.trainer.no_preview");
        // Centres the label vertically; a label taller than the box starts at the box's top.
        EditorLabelUi.draw(graphics, font, label, x + 10,
                y + Math.max(0, (height - EditorLabelUi.height(
                        font, label, width - 20)) / 2),
                Math.max(1, width - 20), DrmUiTextColors.secondary(), false);
    }

    private LivingEntity create(String snbt) {
        // Returns null when there is no level, the SNBT is blank or over 32,768 UTF-8 bytes, the
        // tag does not parse, the id is unknown, or the type is not a living entity.
        if (level == null || snbt.isBlank()
                || snbt.getBytes(StandardCharsets.UTF_8).length > 32_768) return null;
        try {
            CompoundTag tag = TagParser.parseTag(snbt);
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
            if (id == null) return null;
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            if (type == null) return null;
            Entity created = type.create(level);
            if (!(created instanceof LivingEntity living)) return null;
            living.load(tag);
            return living;
        } catch (Exception | LinkageError invalid) {
            return null;
        }
    }

    private boolean customNpc(GuiGraphics graphics, int x, int y,
                              int width, int height, double renderScale) {
        // Only entities whose class lies in this package use the reflective renderer; for any
        // other entity the method returns false before any reflection.
        if (!entity.getClass().getName().startsWith("noppes.npcs.")) return false;
        try {
            Class<?> display = Class.forName(
                    "noppes.npcs.client.gui.custom.components.CustomGuiEntityDisplay");
            Method method = display.getMethod("drawEntity", GuiGraphics.class, Entity.class,
                    int.class, int.class, float.class, int.class, int.class,
                    int.class, float.class, float.class, boolean.class);
            // Example: a box 100 by 120 and an entity 0.6 wide and 1.8 tall give fit = min(100 /
            // max(1, 0.9), 120 / 2.07) ≈ 58. Since 1.8 is not above 2.4, nativeHeight is 1, and at
            // renderScale 1 the scale is 58 / 30 ≈ 1.93.
            float entityHeight = Math.max(0.5f, entity.getBbHeight());
            float fit = Math.min(width / Math.max(1.0f, entity.getBbWidth() * 1.5f),
                    height / (entityHeight * 1.15f));
            // For entities taller than 2.4 the scale is multiplied by entityHeight / 2, so an
            // entity 3.0 tall gets 1.5 times the scale.
            float nativeHeight = entityHeight > 2.4f ? 2.0f / entityHeight : 1.0f;
            float scale = (float) (fit * renderScale / 30.0 / nativeHeight);
            // Positions are converted by renderScale; the last two floats are half the box width
            // and half of the box height plus the fitted entity height.
            method.invoke(null, graphics, entity,
                    (int) Math.round(x * renderScale),
                    (int) Math.round(y * renderScale),
                    scale, 180, 0, 0, (float) (width * renderScale / 2.0),
                    (float) ((height + entityHeight * fit) * renderScale / 2.0), false);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /**
     * Missing keys and non-string values read as an empty string.
     */
    private static String text(JsonObject object, String key) {
        try {
            return object.has(key) ? object.get(key).getAsString() : "";
        } catch (RuntimeException invalid) {
            return "";
        }
    }
}
