/*
 * Edits a popup policy JSON object held in draft, which starts from PopupPolicy.defaults() and is
 * normalized through PopupPolicy.from(...).root() whenever JSON is loaded or pull runs. Widgets
 * are built from draft values, and syncDraft copies the text boxes and switch flags back into it.
 * currentJson serializes a normalized view of draft for the inherited save and export paths. The
 * two switches sync the boxes before flipping, so typed numbers are not lost. Leaving the screen
 * goes to returnScreen when both it and field_22787 are present.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.popup.PopupDefinition;
import net.pelrevel.dce.core.popup.PopupPolicy;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Popup policy editor. */
@Environment(EnvType.CLIENT)
final class PopupPolicyScreen extends DatabaseJsonEditorScreen {
    /**
     * Pretty printing gives currentJson indented, multi-line output.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final class_437 returnScreen;
    /**
     * Working copy of the policy: every widget is built from it, syncDraft writes into it, and
     * pull replaces it with the normalized root.
     */
    private JsonObject draft = PopupPolicy.defaults();
    /**
     * These mirror allowTextOverride and allowTimingOverride; pull overwrites these initial values
     * from draft, and the switches keep the flags and draft in step.
     */
    private boolean textOverride = true;
    private boolean timingOverride = true;

    PopupPolicyScreen(int entityId, DialogueDocument document, class_437 returnScreen) {
        super(entityId, document, "dochi.popup_policy.title");
        this.returnScreen = returnScreen;
    }

    @Override protected String jsonKind() { return "popup_policy"; }
    @Override protected String titleText() { return tr("dochi.popup_policy.title"); }
    @Override protected String subtitleText() { return tr("dochi.popup_policy.subtitle"); }
    @Override protected boolean supportsSaveShortcut() { return true; }
    @Override protected void resetDraft() { draft = PopupPolicy.defaults(); pull(); }
    /**
     * Serializes a normalized view rather than the raw draft, so exported JSON goes through the
     * same PopupPolicy.from step as loaded JSON.
     */
    @Override protected String currentJson() { return GSON.toJson(PopupPolicy.from(draft).root()); }
    @Override protected String suggestedFileName() { return "default_policy.json"; }

    @Override protected void syncDraft() {
        // Each box's text is parsed with a fallback equal to the default used when the box was
        // built, then clamped, e.g. permission to 0..4, maxActive to 1..32 and maxDuration to
        // 20..72000 ticks; the switch flags are copied as they are.
        draft.addProperty("commandPermissionLevel", clamp(integer(field("permission", "2"), 2), 0, 4));
        draft.addProperty("allowTextOverride", textOverride);
        draft.addProperty("allowTimingOverride", timingOverride);
        draft.addProperty("maxActivePerPlayer", clamp(integer(field("maxActive", "4"), 4), 1, 32));
        draft.addProperty("maxQueuedPerPlayer", clamp(integer(field("maxQueued", "16"), 16), 0, 128));
        draft.addProperty("maxTextLength", clamp(integer(field("maxText", "2048"), 2048), 64, 8192));
        draft.addProperty("maxDurationTicks", clamp(integer(field("maxDuration", "72000"), 72000), 20, 72000));
    }

    @Override protected void applyLoadedJson(String path, String json) {
        try {
            // A null json becomes an empty string, which Gson parses to JsonNull and so is
            // rejected below; malformed text throws from the parser. In either case the catch
            // leaves draft untouched and only sets status.
            JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
            if (parsed == null || !parsed.isJsonObject()) throw new IllegalArgumentException();
            draft = PopupPolicy.from(parsed.getAsJsonObject()).root();
            pull();
        } catch (RuntimeException exception) {
            status = tr("dochi.database_editor.status.invalid_json");
        }
    }

    @Override protected void addTopbarActions(int startX) {
        // The definitions button leads back to returnScreen through closeToParent.
        addButton(startX, 16, 96, tr("dochi.popup_policy.definitions"), button -> closeToParent());
    }

    @Override protected void buildContentWidgets() {
        // pull runs first so the switch flags and box values come from the normalized draft.
        pull();
        addBox("permission", 58, 154, 80, Integer.toString(PopupDefinition.integer(draft, "commandPermissionLevel", 2)), 2);
        addSwitch(58, 190, 220, tr("dochi.popup_policy.text_override"), textOverride, button -> {
            // syncDraft runs before the flip so text typed in the boxes is already in draft when
            // widgets are next built from it; the new flag is then written straight into draft
            // too.
            syncDraft();
            textOverride = !textOverride;
            draft.addProperty("allowTextOverride", textOverride);
            method_25426();
        });
        addSwitch(58, 224, 220, tr("dochi.popup_policy.timing_override"), timingOverride, button -> {
            // Same order as the text override switch, for the same reason.
            syncDraft();
            timingOverride = !timingOverride;
            draft.addProperty("allowTimingOverride", timingOverride);
            method_25426();
        });
        addBox("maxActive", 368, 154, 100, Integer.toString(PopupDefinition.integer(draft, "maxActivePerPlayer", 4)), 4);
        addBox("maxQueued", 368, 202, 100, Integer.toString(PopupDefinition.integer(draft, "maxQueuedPerPlayer", 16)), 4);
        addBox("maxText", 660, 154, 120, Integer.toString(PopupDefinition.integer(draft, "maxTextLength", 2048)), 8);
        addBox("maxDuration", 660, 202, 120, Integer.toString(PopupDefinition.integer(draft, "maxDurationTicks", 72000)), 8);
    }

    @Override protected void renderContent(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Panel height is editorHeight() minus 156, at least 1; the third panel spans from x 636
        // to 36 pixels short of editorWidth(), also at least 1.
        int h = Math.max(1, editorHeight() - 156);
        drawPanel(graphics, 36, 112, 270, h);
        drawPanel(graphics, 336, 112, 270, h);
        drawPanel(graphics, 636, 112, Math.max(1, editorWidth() - 672), h);
        drawTextWithinWidth(graphics, tr("dochi.popup_policy.section.command"), 58, 122, completeTextWidth(58), 0xFF8DB7FF, false);
        drawTextWithinWidth(graphics, tr("dochi.popup_policy.section.queue"), 358, 122, completeTextWidth(358), 0xFF8DB7FF, false);
        drawTextWithinWidth(graphics, tr("dochi.popup_policy.section.limits"), 658, 122, completeTextWidth(658), 0xFF8DB7FF, false);
        label(graphics, "dochi.popup_policy.field.permission", 58, 142);
        label(graphics, "dochi.popup_policy.field.max_active", 368, 142);
        label(graphics, "dochi.popup_policy.field.max_queued", 368, 190);
        label(graphics, "dochi.popup_policy.field.max_text", 660, 142);
        label(graphics, "dochi.popup_policy.field.max_duration", 660, 190);
    }

    private void label(class_332 graphics, String key, int x, int y) {
        drawTextWithinWidth(graphics, tr(key), x, y, completeTextWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Normalizes draft and refreshes the switch flags from it; the text boxes are not updated
     * here.
     */
    private void pull() {
        PopupPolicy policy = PopupPolicy.from(draft);
        draft = policy.root();
        textOverride = policy.allowTextOverride();
        timingOverride = policy.allowTimingOverride();
    }

    private void closeToParent() {
        // The sync runs even when no screen switch follows, so box edits stay in draft.
        syncDraft();
        if (field_22787 != null && returnScreen != null) field_22787.method_1507(returnScreen);
    }

    /**
     * Unlike closeToParent, this path does not call syncDraft before switching.
     */
    @Override public void method_25419() {
        if (returnScreen != null && field_22787 != null) field_22787.method_1507(returnScreen);
        else super.method_25419();
    }
}
