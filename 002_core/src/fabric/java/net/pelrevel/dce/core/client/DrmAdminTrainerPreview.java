/*
 * Loads and draws a preview of the selected trainer. select copies the list row and sets a 300 ms
 * delay, and requestIfDue, called repeatedly, sends one detail request once that delay passes.
 * receive merges the matching reply into the copy. draw builds a living entity from the copy's
 * "preview" SNBT once a reply arrives or the request times out, then tries GeckoLib, the Custom
 * NPCs renderer and QuestObjectiveTargetRenderer in turn. If none draws, it shows a loading or
 * no-preview label.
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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.admin.DrmAdminNetwork;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.client.npcmodel.GeckoLibCompat;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5250;
import net.minecraft.class_638;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
final class DrmAdminTrainerPreview {
    private UUID target;
    private String trainer = "";
    private JsonObject data = new JsonObject();
    /**
     * requested means the detail request went out, and received means a reply came or 10 seconds
     * passed. parsed means create already ran for the current data.
     */
    private boolean requested, received, parsed;
    private long due, sentAt;
    private class_1309 entity;
    private class_638 level;

    void select(UUID target, JsonObject row) {
        String id = text(row, "id");
        // Reselecting the same target and trainer keeps the pending request and the built entity.
        if (Objects.equals(this.target, target) && trainer.equals(id)) return;
        this.target = target;
        trainer = id;
        data = row.deepCopy();
        // Because each select pushes due forward, a row selected for less than 300 ms never sends
        // a request.
        parsed = false; received = false; requested = false; entity = null; due = System.nanoTime() + 300_000_000L;
    }

    void requestIfDue() {
        long now = System.nanoTime();
        // Past 10 seconds without a reply the request counts as answered, so draw stops showing
        // the loading label.
        if (requested && !received && now - sentAt > 10_000_000_000L) received = true;
        if (target == null || trainer.isBlank() || requested || now < due) return;
        requested = true; sentAt = now;
        DrmAdminNetwork.requestTrainerDetail(target, trainer);
    }

    void receive(boolean success, String payload) {
        try {
            // Payloads over 70,000 characters are dropped unread.
            if (payload == null || payload.length() > 70_000) return;
            JsonObject root = JsonParser.parseString(payload).getAsJsonObject();
            // Replies for an earlier target or trainer are ignored.
            if (target == null || !target.toString().equals(text(root, "target"))
                    || !trainer.equals(text(root, "trainer"))) return;
            // Resetting parsed and entity makes the next draw rebuild the entity from the merged
            // data.
            received = true; parsed = false; entity = null;
            if (success && root.has("detail") && root.get("detail").isJsonObject()) {
                JsonObject detail = root.getAsJsonObject("detail");
                for (Map.Entry<String, JsonElement> field : detail.entrySet()) {
                    // Detail fields replace row fields with the same name.
                    data.add(field.getKey(), field.getValue().deepCopy());
                }
            }
        } catch (RuntimeException ignored) {
            received = true;
        }
    }

    JsonObject metadata() {
        return data;
    }

    void draw(class_332 graphics, class_327 font, int x, int y, int width, int height, double renderScale) {
        class_638 current = class_310.method_1551().field_1687;
        // create builds against level, so when field_1687 changes the cached entity is dropped and
        // rebuilt.
        if (level != current) {
            level = current;
            entity = null;
            parsed = false;
        }
        // parsed keeps create from rerunning every frame when the SNBT yields no entity.
        if (!parsed && received) { parsed = true; entity = create(text(data, "preview")); }
        // A renderer failure nulls entity while parsed stays true, so later frames show the label
        // without retrying.
        if (entity != null) {
            GuiPoseScissor.push(graphics, x, y, width, height);
            try {
                NpcModelSettings model = data.has("modelSettings")
                        ? NpcModelSettings.fromJson(data.getAsJsonObject("modelSettings"))
                        : NpcModelSettings.defaults();
                if (model.usesGeckoLib() && GeckoLibCompat.renderPreview(
                        graphics, model, entity, "", x, y, width, height, "", 180F)) return;
                if (customNpc(graphics, x, y, width, height, renderScale)) return;
                QuestObjectiveTargetRenderer.renderEntity(graphics, x, y, width, height, entity);
                return;
            } catch (RuntimeException | LinkageError rendererFailed) {
                // Fall through to the placeholder label
                entity = null;
            } finally {
                // These two calls run after every render attempt, including the early returns and
                // the failure path.
                graphics.method_51452();
                graphics.method_44380();
            }
        }
        class_5250 label = DochiGameEditorText.translatable(!received ? "screen.dochi.admin.trainer.loading"
                : "screen.dochi.admin.trainer.no_preview");
        EditorLabelUi.draw(graphics, font, label, x + 10,
                y + Math.max(0, (height - EditorLabelUi.height(font, label, width - 20)) / 2),
                Math.max(1, width - 20), DrmUiTextColors.secondary(), false);
    }

    private class_1309 create(String snbt) {
        // Null is returned when there is no level, the string is blank or the SNBT exceeds 32,768
        // UTF-8 bytes.
        if (level == null || snbt.isBlank() || snbt.getBytes(StandardCharsets.UTF_8).length > 32_768) return null;
        try {
            class_2487 tag = class_2522.method_10718(snbt);
            class_2960 id = class_2960.method_12829(tag.method_10558("id"));
            if (id == null) return null;
            class_1299<?> type = class_7923.field_41177.method_17966(id).orElse(null);
            if (type == null) return null;
            class_1297 created = type.method_5883(level);
            // Only living entities are kept, and the tag is then loaded onto the new entity so its
            // stored fields apply.
            if (!(created instanceof class_1309 living)) return null;
            living.method_5651(tag);
            return living;
        } catch (Exception | LinkageError malformedPreview) {
            return null;
        }
    }

    // Custom NPCs entities are drawn through that mod's own GUI renderer, looked up reflectively
    private boolean customNpc(class_332 graphics, int x, int y, int width, int height, double scale) {
        // Only entity classes in the noppes.npcs. package are drawn this way. Any lookup or call
        // failure returns false, so draw falls back to QuestObjectiveTargetRenderer.
        Class<?> type = entity.getClass();
        if (!type.getName().startsWith("noppes.npcs.")) return false;
        try {
            Class<?> display = Class.forName("noppes.npcs.client.gui.custom.components.CustomGuiEntityDisplay");
            Method method = display.getMethod("drawEntity", class_332.class,
                    class_1297.class, int.class, int.class, float.class,
                    int.class, int.class, int.class, float.class, float.class, boolean.class);
            float entityHeight = Math.max(0.5F, entity.method_17682());
            // For a 0.6 by 1.8 entity in a 100 by 120 box at scale 2, fit = min(100 / 1, 120 /
            // 2.07) ≈ 58, nativeHeight = 1 and modelScale ≈ 58 * 2 / 30 ≈ 3.9.
            float fit = Math.min((float) width / Math.max(1F, entity.method_17681() * 1.5F),
                    (float) height / (entityHeight * 1.15F));
            // Entities taller than 2.4 get a nativeHeight below 1, which raises modelScale: a
            // 3-block entity gets 2 / 3, so 1.5 times the scale.
            float nativeHeight = entityHeight > 2.4F ? 2F / entityHeight : 1F;
            float modelScale = (float) (fit * scale / 30D / nativeHeight);
            method.invoke(null, graphics, entity, (int) Math.round(x * scale), (int) Math.round(y * scale),
                    modelScale, 180, 0, 0,
                    (float) (width * scale / 2D), (float) ((height + entityHeight * fit) * scale / 2D), false);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    private static String text(JsonObject object, String key) {
        // Missing keys and values that are not strings read as "".
        try { return object.has(key) ? object.get(key).getAsString() : ""; }
        catch (RuntimeException ignored) { return ""; }
    }
}
