/*
 * Edits a popup policy JSON object held in draft, using the database JSON editor base class for
 * the title, save, load and reset. The flow runs from draft into the widgets and back again. pull
 * rebuilds draft through PopupPolicy and copies its two override flags into fields.
 * buildContentWidgets fills the boxes from draft. syncDraft writes the clamped box values and the
 * flags back. Both closeToParent and the switch handlers call syncDraft before leaving or
 * redrawing, so that typed values reach draft first.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.popup.PopupDefinition;
import net.pelrevel.dce.core.popup.PopupPolicy;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class PopupPolicyScreen extends DatabaseJsonEditorScreen {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Screen returnScreen;
    /**
     * Starts from the policy defaults. The two flags below are overwritten from draft each time
     * pull runs.
     */
    private JsonObject draft = PopupPolicy.defaults();
    private boolean textOverride = true;
    private boolean timingOverride = true;

    PopupPolicyScreen(int entityId, DialogueDocument document, Screen returnScreen) {
        super(entityId, document, "dochi.popup_policy.title");
        this.returnScreen = returnScreen;
    }

    @Override
    protected String jsonKind() { return "popup_policy"; }

    @Override
    protected String titleText() { return tr("dochi.popup_policy.title"); }

    @Override
    protected String subtitleText() { return tr("dochi.popup_policy.subtitle"); }

    @Override
    protected boolean supportsSaveShortcut() { return true; }

    @Override
    protected void resetDraft() { draft = PopupPolicy.defaults(); pull(); }

    /**
     * Serializes draft as pretty-printed JSON after passing it through
     * PopupPolicy.from(...).root().
     */
    @Override
    protected String currentJson() { return GSON.toJson(PopupPolicy.from(draft).root()); }

    @Override
    protected String suggestedFileName() { return "default_policy.json"; }

    @Override
    protected void syncDraft() {
        // Each box's text goes through field and integer with a matching default, then is clamped
        // to the range shown. For example, a permission of 7 becomes 4, and a duration of 10
        // becomes 20 ticks.
        draft.addProperty("commandPermissionLevel", clamp(integer(field("permission", "2"), 2), 0, 4));
        draft.addProperty("allowTextOverride", textOverride);
        draft.addProperty("allowTimingOverride", timingOverride);
        draft.addProperty("maxActivePerPlayer", clamp(integer(field("maxActive", "4"), 4), 1, 32));
        draft.addProperty("maxQueuedPerPlayer", clamp(integer(field("maxQueued", "16"), 16), 0, 128));
        draft.addProperty("maxTextLength", clamp(integer(field("maxText", "2048"), 2048), 64, 8192));
        draft.addProperty("maxDurationTicks", clamp(integer(field("maxDuration", "72000"), 72000), 20, 72000));
    }

    @Override
    protected void applyLoadedJson(String path, String json) {
        try {
            // A null argument is parsed as an empty string. Anything that is not a JSON object,
            // including that case, lands in the catch, which sets the invalid-JSON status and
            // leaves draft as it was.
            JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
            if (parsed == null || !parsed.isJsonObject()) throw new IllegalArgumentException();
            draft = PopupPolicy.from(parsed.getAsJsonObject()).root();
            // pull refreshes the override flags from the loaded object.
            pull();
        } catch (RuntimeException exception) { status = tr("dochi.database_editor.status.invalid_json"); }
    }

    @Override
    protected void addTopbarActions(int startX) {
        // This button leaves through closeToParent, so the box values are synced into draft first.
        addButton(startX, 16, 96, tr("dochi.popup_policy.definitions"), button -> closeToParent());
    }

    @Override
    protected void buildContentWidgets() {
        // Pulling first makes the two switches show the flags stored in draft, not stale field
        // values.
        pull();
        addBox("permission", 58, 154, 80, Integer.toString(PopupDefinition.integer(draft, "commandPermissionLevel", 2)), 2);
        // syncDraft runs before the flag flips so that values typed into the boxes are in draft
        // when init() runs again. The new flag is also written straight into draft.
        addSwitch(58, 190, 220, tr("dochi.popup_policy.text_override"), textOverride, button -> { syncDraft(); textOverride = !textOverride; draft.addProperty("allowTextOverride", textOverride); init(); });
        addSwitch(58, 224, 220, tr("dochi.popup_policy.timing_override"), timingOverride, button -> { syncDraft(); timingOverride = !timingOverride; draft.addProperty("allowTimingOverride", timingOverride); init(); });
        addBox("maxActive", 368, 154, 100, Integer.toString(PopupDefinition.integer(draft, "maxActivePerPlayer", 4)), 4);
        addBox("maxQueued", 368, 202, 100, Integer.toString(PopupDefinition.integer(draft, "maxQueuedPerPlayer", 16)), 4);
        addBox("maxText", 660, 154, 120, Integer.toString(PopupDefinition.integer(draft, "maxTextLength", 2048)), 8);
        addBox("maxDuration", 660, 202, 120, Integer.toString(PopupDefinition.integer(draft, "maxDurationTicks", 72000)), 8);
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Panel height is the editor height minus 156, never below 1. For example, an editor
        // height of 500 gives 344. The third panel takes the remaining width, editorWidth() minus
        // 672, also never below 1.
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

    private void label(GuiGraphics graphics, String key, int x, int y) {
        drawTextWithinWidth(graphics, tr(key), x, y, completeTextWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * PopupPolicy.from(draft).root() replaces draft itself. Later reads therefore see whatever
     * object PopupPolicy returns, not the one passed in.
     */
    private void pull() {
        PopupPolicy policy = PopupPolicy.from(draft);
        draft = policy.root();
        textOverride = policy.allowTextOverride();
        timingOverride = policy.allowTimingOverride();
    }

    private void closeToParent() {
        syncDraft();
        if (minecraft != null && returnScreen != null) {
            minecraft.setScreen(returnScreen);
        }
    }

    @Override
    public void onClose() {
        // This goes back to returnScreen without calling syncDraft. It falls back to the base
        // close only when either returnScreen or minecraft is null.
        if (returnScreen != null && minecraft != null) {
            minecraft.setScreen(returnScreen);
        } else {
            super.onClose();
        }
    }
}
