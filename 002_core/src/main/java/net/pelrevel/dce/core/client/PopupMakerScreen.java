/*
 * A client-side editor screen for popup definition JSON. It keeps one JsonObject draft, builds
 * text boxes, switches and buttons from it, and writes the box values back through syncDraft
 * before saving, previewing, switching screens or opening a picker. The title, subtitle and text
 * fields each carry a parallel styles array and translation-key flag inside the draft's content
 * object. These are shifted when the text changes and replaced through a right-click style flyout,
 * while a per-field alignment control stores alignment in the same object. The live preview draws
 * the draft with a GUI layout that is requested from the server when the gui path changes, falling
 * back to a copy bundled on the classpath. A sound preview can also be started and stopped.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.popup.PopupDefinition;
import net.pelrevel.dce.core.popup.PopupSound;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;

/**
 * Screen state is split between the JSON draft and a few mirrored fields (enabled, conflict,
 * channel, contentText); pullState refreshes those mirrors whenever the draft is replaced or the
 * widgets are rebuilt.
 */
@Environment(EnvType.CLIENT)
final class PopupMakerScreen extends DatabaseJsonEditorScreen {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private JsonObject draft = PopupDefinition.defaults();
    private boolean enabled;
    /**
     * Holds one of the conflict picker's values, or whatever string a loaded draft carried under
     * "conflict".
     */
    private String conflict;
    private String channel;
    /**
     * Mirrors the multiline text box so its value survives widget rebuilds; syncDraft reads
     * field("text", contentText) so this acts as the fallback.
     */
    private String contentText;
    /**
     * Layout handed to the preview renderer; it starts as the bundled default so the preview can
     * draw before any server reply.
     */
    private JsonObject previewGui;
    /**
     * Path that previewGui was loaded from, or "" when previewGui is only an empty placeholder.
     */
    private String previewGuiPath;
    /**
     * Last gui path requested from the server; replies for other paths are dropped, and "" forces
     * the next render to request again.
     */
    private String previewGuiRequestedPath;
    /**
     * The only sound preview that may be playing; it is stopped before a new one starts, in
     * pullState, and when the screen is removed.
     */
    private SoundInstance activeSoundPreview;
    private final EditorRichTextStyleFlyout textStyleFlyout = new EditorRichTextStyleFlyout();
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

    PopupMakerScreen(int entityId, DialogueDocument document) {
        super(entityId, document, "dochi.popup_maker.title");
        this.enabled = true;
        this.conflict = "replace";
        this.channel = "title";
        this.contentText = "";
        this.previewGui = bundledDefaultGui();
        this.previewGuiPath = "default_popup_gui.json";
        // Empty, so the first render issues a load request for the current gui path.
        this.previewGuiRequestedPath = "";
    }

    @Override
    protected String jsonKind() { return "popup_definition"; }

    @Override
    protected String titleText() { return tr("dochi.popup_maker.title"); }

    @Override
    protected String subtitleText() { return tr("dochi.popup_maker.subtitle"); }

    @Override
    protected boolean supportsSaveShortcut() { return true; }

    @Override
    protected void resetDraft() {
        this.textStyleFlyout.close();
        this.textAlignment.close();
        this.draft = PopupDefinition.defaults();
        pullState();
        // Cleared after pullState so the preview layout is fetched again for the reset draft's gui
        // path.
        this.previewGuiRequestedPath = "";
    }

    @Override
    protected void syncDraft() {
        // While the file flyout is open, nothing is written and the draft keeps its last synced
        // values.
        if (fileFlyoutOpen()) {
            return;
        }
        // Each property reads its box with the draft's current value as the fallback, so a box
        // that does not exist keeps the stored value.
        this.draft.addProperty("name", field("name", PopupDefinition.string(this.draft, "name", "Popup")));
        // fieldRoot wraps the box text as {"value": text} so PopupDefinition.id applies the same
        // id handling it uses for stored ids; the fallback chain is draft id, then "popup".
        this.draft.addProperty("id", PopupDefinition.id(fieldRoot("id"), "value", PopupDefinition.id(this.draft, "id", "popup")));
        this.draft.addProperty("enabled", this.enabled);
        this.draft.addProperty("gui", PopupDefinition.jsonFile(field("gui", PopupDefinition.string(this.draft, "gui", "default_popup_gui.json")), "default_popup_gui.json"));
        // The fallback here is the mirrored channel field rather than the draft property.
        this.draft.addProperty("channel", PopupDefinition.id(fieldRoot("channel"), "value", this.channel));
        this.draft.addProperty("conflict", this.conflict);
        // The fallback is the popup id, not the previous instance key, so clearing the box makes
        // the instance key follow the id.
        this.draft.addProperty("instanceKey", PopupDefinition.id(fieldRoot("instanceKey"), "value", PopupDefinition.id(this.draft, "id", "popup")));
        // Parsed with 100 as the fallback for text that is not an integer.
        this.draft.addProperty("priority", integer(field("priority", "100"), 100));
        JsonObject content = PopupDefinition.object(this.draft, "content");
        syncStyledContentField(content, "title", field("title", PopupDefinition.string(content, "title", "")));
        syncStyledContentField(content, "subtitle", field("subtitle", PopupDefinition.string(content, "subtitle", "")));
        // contentText is updated first so the value kept across rebuilds matches what is stored.
        this.contentText = field("text", this.contentText);
        syncStyledContentField(content, "text", this.contentText);
        JsonObject timeline = PopupDefinition.object(this.draft, "timeline");
        // Negative tick counts are clamped to zero, e.g. a fade-in box holding "-5" stores 0.
        timeline.addProperty("fadeInTicks", Math.max(0, integer(field("fadeIn", "10"), 10)));
        timeline.addProperty("holdTicks", Math.max(0, integer(field("hold", "80"), 80)));
        timeline.addProperty("fadeOutTicks", Math.max(0, integer(field("fadeOut", "20"), 20)));
        // The previous sound is read first so an unparsable volume or pitch box keeps the stored
        // number, e.g. a volume box holding "loud" leaves the old volume in place.
        PopupSound before = PopupSound.from(this.draft, "sound");
        this.draft.add("sound", new PopupSound(
                field("soundId", before.id()),
                decimal(field("soundVolume", Float.toString(before.volume())), before.volume()),
                decimal(field("soundPitch", Float.toString(before.pitch())), before.pitch())
        ).toJson());
    }

    /**
     * A one-property object whose "value" is the box text, with an empty string when the box
     * yields nothing; it lets PopupDefinition.id read box text like a stored property.
     */
    private JsonObject fieldRoot(String key) {
        JsonObject root = new JsonObject();
        root.addProperty("value", field(key, ""));
        return root;
    }

    @Override
    protected String currentJson() {
        // The draft goes through PopupDefinition.from once more before pretty-printing, so the
        // saved text is the normalized form rather than the raw draft.
        return GSON.toJson(PopupDefinition.from(this.draft).root());
    }

    @Override
    protected String suggestedFileName() {
        // Derived from the popup id, sanitized for use as a file name, with "popup" as the
        // fallback.
        return sanitizeFile(PopupDefinition.id(this.draft, "id", "popup"), "popup");
    }

    @Override
    protected void applyLoadedJson(String path, String json) {
        try {
            // Null text is parsed as "", and any result that is not a JSON object is rejected;
            // every failure leaves the draft untouched and only sets the invalid-json status.
            JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
            if (parsed == null || !parsed.isJsonObject()) {
                throw new IllegalArgumentException();
            }
            this.draft = PopupDefinition.from(parsed.getAsJsonObject()).root();
            pullState();
            // Forces the preview layout to be requested again for the loaded definition's gui
            // path.
            this.previewGuiRequestedPath = "";
        } catch (RuntimeException exception) {
            this.status = tr("dochi.database_editor.status.invalid_json");
        }
    }

    @Override
    protected void addTopbarActions(int startX) {
        // Synced before opening so the policy screen receives the current edits; this screen is
        // passed along as its parent.
        addButton(startX, 16, 76, tr("dochi.popup_maker.policy"), button -> {
            syncDraft();
            EditorGuiScaleGuard.openEditorScreen(new PopupPolicyScreen(this.entityId, this.document, this));
        });
    }

    @Override
    protected void buildContentWidgets() {
        // Runs on every rebuild, so building widgets also stops any sound preview and closes both
        // flyouts.
        pullState();
        // Clears the registered alignment buttons before the three content fields register theirs
        // again below.
        this.textAlignment.reset();
        addBox("name", 34, 138, 250, PopupDefinition.string(this.draft, "name", "Popup"), 128);
        addBox("id", 34, 180, 250, PopupDefinition.id(this.draft, "id", "popup"), 96);
        addSwitch(34, 212, 118, tr("dochi.common.enabled"), this.enabled, b -> {
            // The boxes are synced before the toggle so edits that have not been synced yet
            // survive the rebuild that init triggers.
            syncDraft();
            // The toggle is written straight into the draft because the switch has no box that
            // syncDraft could read.
            this.enabled = !this.enabled;
            this.draft.addProperty("enabled", this.enabled);
            init();
        });
        addBox("gui", 34, 256, 250, PopupDefinition.string(this.draft, "gui", "default_popup_gui.json"), 160);
        addButton(34, 286, 120, EditorControlStyle.findLabel(tr("dochi.popup_maker.select_gui")), b -> openGuiPicker());

        JsonObject content = PopupDefinition.object(this.draft, "content");
        addBox("title", 330, 138, 278, PopupDefinition.string(content, "title", ""), 256,
                value -> updateStyledContent("title", value));
        addBox("subtitle", 330, 180, 278, PopupDefinition.string(content, "subtitle", ""), 256,
                value -> updateStyledContent("subtitle", value));
        addMultilineBox("text", 330, 222, 278, 64, this.contentText, 2048, value -> {
            this.contentText = value == null ? "" : value;
            updateStyledContent("text", this.contentText);
        });
        // Alignment buttons sit flush with the right edge of the content column (330 + 278 = 608),
        // and each sits one button height above its box.
        int alignmentX = 608 - EditorTextAlignmentControl.buttonWidth();
        // Stored alignment wins; without one, the title defaults to centered and the other two
        // fields default to left.
        registerAlignment(content, "title", alignmentX, 138 - EditorTextAlignmentControl.buttonHeight(), TextBoxAlignment.CENTER);
        registerAlignment(content, "subtitle", alignmentX, 180 - EditorTextAlignmentControl.buttonHeight(), TextBoxAlignment.LEFT);
        registerAlignment(content, "text", alignmentX, 222 - EditorTextAlignmentControl.buttonHeight(), TextBoxAlignment.LEFT);
        JsonObject timeline = PopupDefinition.object(this.draft, "timeline");
        addBox("fadeIn", 330, 334, 76, Integer.toString(PopupDefinition.integer(timeline, "fadeInTicks", 10)), 8);
        addBox("hold", 424, 334, 76, Integer.toString(PopupDefinition.integer(timeline, "holdTicks", 80)), 8);
        addBox("fadeOut", 518, 334, 90, Integer.toString(PopupDefinition.integer(timeline, "fadeOutTicks", 20)), 8);

        addBox("channel", 654, 138, 250, PopupDefinition.string(this.draft, "channel", "title"), 96);
        addButton(654, 170, 250, tr("dochi.popup_maker.conflict") + ": " + this.conflict, b -> openConflict());
        addBox("instanceKey", 654, 216, 250, PopupDefinition.string(this.draft, "instanceKey", "popup"), 96);
        addBox("priority", 654, 260, 90, Integer.toString(PopupDefinition.integer(this.draft, "priority", 100)), 8);

        PopupSound sound = PopupSound.from(this.draft, "sound");
        addBox("soundId", 654, 326, 250, sound.id(), 256);
        addButton(654, 354, 78, EditorControlStyle.findLabel(tr("dochi.popup_maker.sound.select")), b -> openSoundPicker());
        addButton(684, 354, 24, "▶", b -> playSoundPreview());
        addButton(714, 354, 24, "■", b -> stopSoundPreview());
        addBox("soundVolume", 654, 398, 118, Float.toString(sound.volume()), 12);
        addBox("soundPitch", 786, 398, 118, Float.toString(sound.pitch()), 12);
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Three column panels whose height is the editor height minus 140, kept at least 1; the
        // runtime panel stretches to the editor width minus 662.
        drawPanel(graphics, 24, 106, 276, Math.max(1, editorHeight() - 140));
        drawPanel(graphics, 316, 106, 306, Math.max(1, editorHeight() - 140));
        drawPanel(graphics, 638, 106, Math.max(1, editorWidth() - 662), Math.max(1, editorHeight() - 140));

        drawTextWithinWidth(graphics, tr("dochi.popup_maker.section.identity"), 34, 110, completeTextWidth(34), 0xFF8DB7FF, false);
        drawTextWithinWidth(graphics, tr("dochi.popup_maker.section.content"), 330, 110, completeTextWidth(330), 0xFF8DB7FF, false);
        drawTextWithinWidth(graphics, tr("dochi.popup_maker.section.runtime"), 654, 110, completeTextWidth(654), 0xFF8DB7FF, false);
        label(graphics, "dochi.popup_maker.field.name", 34, 126);
        label(graphics, "dochi.popup_maker.field.id", 34, 168);
        label(graphics, "dochi.popup_maker.field.gui", 34, 244);

        label(graphics, "dochi.popup_maker.field.title", 330, 126);
        label(graphics, "dochi.popup_maker.field.subtitle", 330, 168);
        label(graphics, "dochi.popup_maker.field.text", 330, 210);
        drawTextWithinWidth(graphics, tr("dochi.popup_maker.text_help"), 330, 290, 278, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawTextWithinWidth(graphics, tr("dochi.popup_maker.timeline"), 330, 306, completeTextWidth(330), 0xFFA7FF70, false);
        label(graphics, "dochi.popup_maker.field.fade_in", 330, 322);
        label(graphics, "dochi.popup_maker.field.hold", 424, 322);
        label(graphics, "dochi.popup_maker.field.fade_out", 518, 322);

        label(graphics, "dochi.popup_maker.field.channel", 654, 126);
        label(graphics, "dochi.popup_maker.field.instance_key", 654, 204);
        label(graphics, "dochi.popup_maker.field.priority", 654, 248);
        drawTextWithinWidth(graphics, tr("dochi.popup_maker.section.sound"), 654, 298, completeTextWidth(654), 0xFFA7FF70, false);
        label(graphics, "dochi.popup_maker.field.sound_id", 654, 314);
        label(graphics, "dochi.popup_maker.field.volume", 654, 386);
        label(graphics, "dochi.popup_maker.field.pitch", 786, 386);
        // The alignment buttons are drawn inside the labelled "popup.alignment" content region
        // instead of as ordinary widgets.
        labelContent("popup.alignment", 330, 120, 278, 1, r ->
                this.textAlignment.renderButtons(graphics, this.font, mouseX, mouseY));
        drawTextWithinWidth(graphics, tr("dochi.popup_maker.sound.command_help"), 654, 426, 250, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());

        // Synced on each render so the preview reflects box edits that have not been saved;
        // ensurePreviewGui then only issues a request when the gui path has changed.
        syncDraft();
        ensurePreviewGui(field("gui", PopupDefinition.string(this.draft, "gui", "default_popup_gui.json")));
        labelContent("popup.preview", 340, 372, 258, 110, r ->
                PopupClientRuntime.renderEditorPreview(graphics, this.draft, this.previewGui, r.x(), r.y(), r.width(), r.height()));
    }

    @Override
    protected boolean handleContentClick(double mouseX, double mouseY, int button) {
        // Alignment buttons get the first chance at any click where the text field allows it, and
        // taking one closes the style flyout.
        if (fieldAllows("text", mouseX, mouseY)
                && this.textAlignment.clickButton(mouseX, mouseY, button, editorWidth(), editorHeight())) {
            this.textStyleFlyout.close();
            return true;
        }
        // Only a right-click (button 1) goes on to open the style flyout.
        if (button != 1) {
            return false;
        }
        // The single-line fields are checked first; a right-click on one with no selection returns
        // false at once instead of trying the multiline box.
        for (String key : List.of("title", "subtitle")) {
            EditBox box = this.boxes.get(key);
            if (!EditorRichTextLineFieldRenderer.contains(box, mouseX, mouseY)) {
                continue;
            }
            EditorRichTextLineFieldRenderer.Selection selection = EditorRichTextLineFieldRenderer.selection(box);
            if (selection == null) {
                return false;
            }
            openTextStyleFlyout(key, selection.start(), selection.end(), mouseX, mouseY);
            return true;
        }
        // The multiline text box uses its own renderer helper for hit-testing and selection,
        // separate from the single-line fields.
        MultiLineEditBox textBox = multilineBox("text");
        if (!EditorRichTextFieldRenderer.contains(textBox, mouseX, mouseY)) {
            return false;
        }
        EditorRichTextFieldRenderer.Selection selection = EditorRichTextFieldRenderer.selection(textBox);
        if (selection == null) {
            return false;
        }
        openTextStyleFlyout("text", selection.start(), selection.end(), mouseX, mouseY);
        return true;
    }

    @Override
    protected boolean contentOverlayOpen() {
        // Either flyout counts as the content overlay; the alignment flyout takes precedence in
        // rendering, clicks, drags and closing.
        return this.textStyleFlyout.isOpen() || this.textAlignment.isOpen();
    }

    @Override
    protected void renderContentOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (this.textAlignment.isOpen()) {
            this.textAlignment.renderFlyout(graphics, this.font, mouseX, mouseY, new EditorTextAlignmentControl.Labels(
                    tr("dochi.text_alignment.title"),
                    tr("dochi.text_alignment.left"),
                    tr("dochi.text_alignment.center"),
                    tr("dochi.text_alignment.right")));
            return;
        }
        this.textStyleFlyout.render(graphics, this.font, mouseX, mouseY, new EditorRichTextStyleFlyout.Labels(
                tr("screen.dochi_rpg_maker.remnant.style.title"),
                tr("screen.dochi_rpg_maker.remnant.style.apply"),
                tr("screen.dochi_rpg_maker.remnant.style.clear"),
                tr("screen.dochi_rpg_maker.remnant.style.close"),
                tr("screen.dochi_rpg_maker.remnant.style.guide"),
                tr("dochi.faction_editor.text.clear_pending")));
    }

    @Override
    protected boolean handleContentOverlayClick(double mouseX, double mouseY, int button) {
        if (this.textAlignment.isOpen()) {
            return this.textAlignment.clickFlyout(mouseX, mouseY, button);
        }
        // Every click is consumed while the style flyout is open, and only the APPLY action writes
        // anything to the draft.
        EditorRichTextStyleFlyout.Action action = this.textStyleFlyout.click(mouseX, mouseY, button);
        if (action == EditorRichTextStyleFlyout.Action.APPLY) {
            applyTextStyleSelection();
        }
        return true;
    }

    @Override
    protected boolean handleContentOverlayDrag(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.textAlignment.isOpen()) {
            this.textAlignment.dragFlyout(mouseX, mouseY, button);
            return true;
        }
        return this.textStyleFlyout.drag(mouseX, mouseY, button);
    }

    /**
     * Always reports handled: the first call closes the alignment flyout if it is open, and
     * otherwise closes the style flyout.
     */
    @Override
    protected boolean closeContentOverlay() {
        if (this.textAlignment.isOpen()) {
            this.textAlignment.close();
            return true;
        }
        this.textStyleFlyout.close();
        return true;
    }

    @Override
    protected boolean isRichTextField(String key) {
        return isPopupContentField(key);
    }

    @Override
    protected List<RichTextStyleSupport.Style> richTextStyles(String key, String text) {
        // Fields other than title, subtitle and text never carry styles.
        if (!isPopupContentField(key)) {
            return List.of();
        }
        JsonObject content = PopupDefinition.object(this.draft, "content");
        // Ranges come from the content object's styles array for this field and are bounded by the
        // given text length, which is 0 for null text.
        return RichTextStyleSupport.styles(PopupDefinition.array(content, PopupDefinition.stylesKey(key)), text == null ? 0 : text.length());
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        // Only "gui" replies are handled here, feeding the preview layout; every other kind goes
        // to the base screen.
        if (!"gui".equals(kind)) {
            super.receiveServerJsonLoadResult(requestId, kind, path, success, json, message);
            return;
        }
        // The path is normalized the same way ensurePreviewGui does, so a late reply for a file
        // the user has since replaced no longer matches and is ignored.
        String cleanPath = PopupDefinition.jsonFile(clean(path), "default_popup_gui.json");
        if (!cleanPath.equals(this.previewGuiRequestedPath)) {
            return;
        }
        if (!success) {
            // On failure, the default path falls back to the bundled copy; any other path leaves
            // an empty layout with no recorded path.
            this.previewGui = "default_popup_gui.json".equals(cleanPath) ? bundledDefaultGui() : new JsonObject();
            this.previewGuiPath = "default_popup_gui.json".equals(cleanPath) ? cleanPath : "";
            return;
        }
        try {
            JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
            if (parsed == null || !parsed.isJsonObject()) {
                throw new IllegalArgumentException();
            }
            // A deep copy is stored so the preview owns its layout object.
            this.previewGui = parsed.getAsJsonObject().deepCopy();
            this.previewGuiPath = cleanPath;
        } catch (RuntimeException exception) {
            // Malformed or non-object JSON is handled exactly like a failed load.
            this.previewGui = "default_popup_gui.json".equals(cleanPath) ? bundledDefaultGui() : new JsonObject();
            this.previewGuiPath = "default_popup_gui.json".equals(cleanPath) ? cleanPath : "";
        }
    }

    @Override
    protected void movedContentField(String key, int x, int y, int width, int height) {
        // Keeps each alignment button pinned to the top-right corner of its field, just above it,
        // when the layout moves that field.
        if (key.equals("title") || key.equals("subtitle") || key.equals("text")) {
            this.textAlignment.move(key, x + width - EditorTextAlignmentControl.buttonWidth(),
                    y - EditorTextAlignmentControl.buttonHeight());
        }
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        drawTextWithinWidth(graphics, tr(key), x, y, completeTextWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Refreshes the mirrored fields from the draft, with the same defaults syncDraft uses; it also
     * stops sound and closes overlays so nothing refers to the old draft.
     */
    private void pullState() {
        stopSoundPreview();
        this.textStyleFlyout.close();
        this.textAlignment.close();
        this.enabled = PopupDefinition.bool(this.draft, "enabled", true);
        this.conflict = PopupDefinition.string(this.draft, "conflict", "replace");
        this.channel = PopupDefinition.string(this.draft, "channel", "title");
        this.contentText = PopupDefinition.string(PopupDefinition.object(this.draft, "content"), "text", "");
    }

    /**
     * Called from box responders, so text and style ranges follow each keystroke rather than
     * waiting for syncDraft.
     */
    private void updateStyledContent(String key, String value) {
        JsonObject content = PopupDefinition.object(this.draft, "content");
        syncStyledContentField(content, key, value == null ? "" : value);
    }

    /**
     * Reads the field's stored alignment or the given fallback; choosing another alignment writes
     * it into content, reports it in the status line and rebuilds the widgets.
     */
    private void registerAlignment(JsonObject content, String key, int x, int y, TextBoxAlignment fallback) {
        TextBoxAlignment current = TextBoxAlignment.from(content, TextBoxAlignment.key(key), fallback);
        this.textAlignment.register(key, tr("dochi.popup_maker.field." + key), current, x, y, next -> {
            JsonObject target = PopupDefinition.object(this.draft, "content");
            TextBoxAlignment.put(target, TextBoxAlignment.key(key), next);
            this.status = tr("dochi.text_alignment.changed") + ": " + tr("dochi.text_alignment." + next.serializedName());
            init();
        });
    }

    /**
     * Writes the text and its TranslationKey flag. With unchanged text, a flag already set stays
     * true; with changed text, it is recomputed from the new text alone, so "menu.title" edited to
     * "Hello" clears it.
     */
    private void syncStyledContentField(JsonObject content, String key, String value) {
        String before = PopupDefinition.string(content, key, "");
        String after = value == null ? "" : value;
        boolean translationKey = before.equals(after)
                ? PopupDefinition.bool(content, key + "TranslationKey", false) || DochiGameEditorText.looksLikeTranslationKey(after)
                : DochiGameEditorText.looksLikeTranslationKey(after);
        // Style ranges are shifted only on a real change, so the repeated identical syncs from
        // rendering leave them alone.
        if (!before.equals(after)) {
            String stylesKey = PopupDefinition.stylesKey(key);
            content.add(stylesKey, RichTextStyleSupport.adjustForEdit(PopupDefinition.array(content, stylesKey), before, after));
        }
        content.addProperty(key, after);
        content.addProperty(key + "TranslationKey", translationKey);
    }

    private void openTextStyleFlyout(String key, int start, int end, double mouseX, double mouseY) {
        // Synced first so the flyout's style list is built against the text currently in the box.
        syncDraft();
        String value = field(key, PopupDefinition.string(PopupDefinition.object(this.draft, "content"), key, ""));
        this.textStyleFlyout.open(key, tr("dochi.popup_maker.field." + key), start, end, richTextStyles(key, value),
                mouseX, mouseY, editorWidth(), editorHeight());
    }

    private void applyTextStyleSelection() {
        String key = this.textStyleFlyout.fieldKey();
        // A stale or unknown field key just closes the flyout without touching the draft.
        if (!isPopupContentField(key)) {
            this.textStyleFlyout.close();
            return;
        }
        JsonObject content = PopupDefinition.object(this.draft, "content");
        String text = PopupDefinition.string(content, key, "");
        String stylesKey = PopupDefinition.stylesKey(key);
        RichTextStyleSupport.Style replacement = this.textStyleFlyout.replacement();
        JsonArray updated = RichTextStyleSupport.replaceSelection(PopupDefinition.array(content, stylesKey),
                this.textStyleFlyout.start(), this.textStyleFlyout.end(), replacement);
        // Ranges are normalized against the stored text length after replacing start..end; a null
        // replacement clears styling on that span and reports "clear".
        content.add(stylesKey, RichTextStyleSupport.normalize(updated, text.length()));
        this.status = replacement == null
                ? tr("screen.dochi_rpg_maker.remnant.style.clear")
                : tr("screen.dochi_rpg_maker.remnant.style.apply");
        this.textStyleFlyout.close();
    }

    private static boolean isPopupContentField(String key) {
        return "title".equals(key) || "subtitle".equals(key) || "text".equals(key);
    }

    private void openGuiPicker() {
        syncDraft();
        // Lists JSON files under gui/; choosing one stores its path, clears the requested path so
        // the preview reloads, and rebuilds.
        openJsonChoice("gui", tr("dochi.popup_maker.select_gui"), "gui/",
                PopupDefinition.string(this.draft, "gui", "default_popup_gui.json"),
                path -> choice(path, path, "gui/" + path),
                path -> {
                    this.draft.addProperty("gui", path);
                    this.previewGuiRequestedPath = "";
                    init();
        });
    }

    private void openConflict() {
        syncDraft();
        openStringChoice(tr("dochi.popup_maker.conflict"), tr("dochi.popup_maker.section.runtime"), this.conflict,
                List.of("replace", "queue", "stack", "ignore", "refresh"), value -> {
                    this.conflict = value;
                    this.draft.addProperty("conflict", value);
            init();
        });
    }

    private void openSoundPicker() {
        syncDraft();
        this.textStyleFlyout.close();
        PopupSound current = PopupSound.from(this.draft, "sound");
        // Each sound id is shown under the part before its first colon, its namespace.
        List<ChoiceEntry> entries = PopupClientSoundPlayer.soundIds().stream()
                .map(id -> choice(id, id, id.substring(0, id.indexOf(':')))).toList();
        openChoice(tr("dochi.popup_maker.sound.select"), tr("dochi.popup_maker.sound.picker_help"), current.id(), entries, value -> {
            // Only the id is replaced; volume and pitch are carried over from the stored sound,
            // and any playing preview is stopped.
            PopupSound before = PopupSound.from(this.draft, "sound");
            this.draft.add("sound", new PopupSound(value, before.volume(), before.pitch()).toJson());
            stopSoundPreview();
            init();
        });
    }

    private void playSoundPreview() {
        syncDraft();
        // Any earlier preview is stopped first, so at most one sound plays.
        stopSoundPreview();
        PopupSound sound = PopupSound.from(this.draft, "sound");
        this.activeSoundPreview = PopupClientSoundPlayer.play(sound);
        // Reports unavailable when the id is blank or the player returned no instance.
        this.status = !sound.id().isBlank() && this.activeSoundPreview != null
                ? tr("dochi.popup_maker.sound.preview_playing")
                : tr("dochi.popup_maker.sound.preview_unavailable");
    }

    private void stopSoundPreview() {
        PopupClientSoundPlayer.stop(this.activeSoundPreview);
        this.activeSoundPreview = null;
    }

    @Override
    public void removed() {
        // Stops the preview so it does not keep playing after the screen closes.
        stopSoundPreview();
        super.removed();
    }

    private void ensurePreviewGui(String rawPath) {
        // Backslashes become forward slashes, and text not ending in ".json" (case-insensitive) is
        // ignored, so "my_popup" sends nothing while "my_popup.json" sends a request.
        String raw = clean(rawPath).replace('\\', '/');
        if (!raw.toLowerCase(Locale.ROOT).endsWith(".json")) {
            return;
        }
        String path = PopupDefinition.jsonFile(raw, "default_popup_gui.json");
        // The same path is requested only once, even though this runs on each render.
        if (path.equals(this.previewGuiRequestedPath)) {
            return;
        }
        this.previewGuiRequestedPath = path;
        // Switching to a different non-default file blanks the preview until its reply arrives,
        // while the default path keeps the current layout in the meantime.
        if (!path.equals(this.previewGuiPath) && !"default_popup_gui.json".equals(path)) {
            this.previewGui = new JsonObject();
            this.previewGuiPath = "";
        }
        this.jsonPipeline.requestLoad("gui", path);
    }

    private static JsonObject bundledDefaultGui() {
        String resource = "dce_core_defaults/gui/default_popup_gui.json";
        // Reads the layout from the classpath as UTF-8; a missing resource, an I/O or parse error,
        // or a non-object result yields an empty object.
        try (InputStream stream = PopupMakerScreen.class.getClassLoader().getResourceAsStream(resource)) {
            if (stream == null) {
                return new JsonObject();
            }
            JsonElement parsed = JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException ignored) {
            return new JsonObject();
        }
    }

    private static float decimal(String value, float fallback) {
        try {
            // Trims before parsing, so " 0.5 " gives 0.5, while "NaN", infinities and unparsable
            // text give the fallback.
            float parsed = Float.parseFloat(value == null ? "" : value.trim());
            return Float.isFinite(parsed) ? parsed : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    @Override
    protected boolean handleContentOverlayScroll(double x, double y, double delta) {
        // The alignment flyout gets the wheel first; otherwise the scroll is still consumed while
        // any overlay is open so widgets underneath do not scroll.
        return this.textAlignment.wheelFlyout(x, y, delta) || contentOverlayOpen();
    }

    @Override
    protected boolean handleContentOverlayRelease(double x, double y, int button) {
        // Release works the same way: the alignment flyout handles it first, and any open overlay
        // swallows the event.
        return this.textAlignment.releaseFlyout(button) || contentOverlayOpen();
    }

}
