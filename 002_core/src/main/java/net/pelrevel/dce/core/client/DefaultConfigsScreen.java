/*
 * Shows the editor defaults from EditorDefaultSettings as a small panel: a currency on/off toggle
 * and two text fields, one for the currency id and one for the currency item. On first init it
 * shows the client's copy and asks the server for the settings file through EditorJsonPipeline.
 * The load reply replaces that copy and rebuilds the widgets. Save writes the edited JSON back
 * through the same pipeline. Request ids tie each reply to its request, and the typed text lives
 * in fields so it survives every rebuildWidgets.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.EditorDefaultSettings;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * The editor chooser's "Default Configs" page: the editor defaults every editor shares
 * ({@link EditorDefaultSettings}, stored on the server as settings/defaults.json). It shows the
 * shared shop currency, lets it be switched on or off and changed, and saves the file through the
 * editors' JSON pipeline. The default GUIs in the same file are chosen inside their editors, so
 * they are kept here as they are.
 */
@Environment(EnvType.CLIENT)
final class DefaultConfigsScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private static final String KIND = "settings";
    private static final int PANEL_WIDTH = 420;
    private static final int PANEL_HEIGHT = 220;

    /**
     * The entity id routes pipeline replies and reopens the chooser; the copied document is only
     * handed back to EditorSelectScreen, never edited here.
     */
    private final int entityId;
    private final DialogueDocument document;
    private final EditorJsonPipeline pipeline;
    /**
     * Working copy of the defaults JSON; each edit replaces it with a new object from
     * EditorDefaultSettings, and it becomes the client root only on load or save.
     */
    private JsonObject defaults = EditorDefaultSettings.clientRoot();
    private boolean loadRequested;
    /**
     * Id of the pending request, -1 when none; a reply carrying any other id is ignored.
     */
    private long loadRequest = -1L;
    private long saveRequest = -1L;
    private EditBox currencyIdBox;
    private EditBox currencyItemBox;
    /**
     * The field text is kept outside the boxes because rebuildWidgets recreates the boxes, and
     * init fills them from these values.
     */
    private String currencyId;
    private String currencyItem;
    private String status = "";

    DefaultConfigsScreen(int entityId, DialogueDocument document) {
        super(DochiGameEditorText.translatable("dochi.editor.default_configs.title"));
        this.entityId = entityId;
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        this.pipeline = EditorJsonPipeline.forEditor(entityId, this);
        this.currencyId = EditorDefaultSettings.defaultCurrencyId(defaults);
        this.currencyItem = EditorDefaultSettings.defaultCurrencyItem(defaults);
    }

    @Override
    protected void init() {
        // The screen starts from the client copy and replaces it with the server's file when it
        // arrives; asked once, not on every rebuild.
        if (!loadRequested) {
            loadRequested = true;
            loadRequest = pipeline.requestLoad(KIND, EditorDefaultSettings.FILE_NAME);
        }
        int x = (width - PANEL_WIDTH) / 2;
        int y = (height - PANEL_HEIGHT) / 2;
        boolean enabled = EditorDefaultSettings.currencyEnabled(defaults);
        // The caption shows the flag as read at this rebuild; the click flips the flag and
        // rebuilds, so the caption follows.
        addRenderableWidget(Button.builder(DochiGameEditorText.translatable(enabled
                        ? "dochi.editor.default_configs.currency_on" : "dochi.editor.default_configs.currency_off"),
                button -> {
                    // Typed text is copied out first so the rebuild that follows refills the boxes
                    // with it.
                    syncFields();
                    defaults = EditorDefaultSettings.withCurrencyEnabled(defaults, !EditorDefaultSettings.currencyEnabled(defaults));
                    rebuildWidgets();
                }).bounds(x + 16, y + 40, PANEL_WIDTH - 32, 20).build());
        currencyIdBox = addRenderableWidget(new EditBox(font, x + 150, y + 74, PANEL_WIDTH - 166, 18,
                DochiGameEditorText.translatable("dochi.editor.default_configs.currency_id")));
        currencyIdBox.setMaxLength(128);
        currencyIdBox.setValue(currencyId);
        currencyIdBox.setResponder(value -> currencyId = value);
        currencyItemBox = addRenderableWidget(new EditBox(font, x + 150, y + 102, PANEL_WIDTH - 166, 18,
                DochiGameEditorText.translatable("dochi.editor.default_configs.currency_item")));
        currencyItemBox.setMaxLength(256);
        currencyItemBox.setValue(currencyItem);
        currencyItemBox.setResponder(value -> currencyItem = value);
        int footer = y + PANEL_HEIGHT - 30;
        // The footer is right-aligned: Cancel is 72 wide and ends 16 px from the panel edge, and
        // Save is 96 wide with a 6 px gap before Cancel. With the 420 px panel, Save starts at
        // x+230 and Cancel at x+332.
        addRenderableWidget(Button.builder(DochiGameEditorText.translatable("dochi.editor.default_configs.save"),
                button -> save()).bounds(x + PANEL_WIDTH - 16 - 72 - 6 - 96, footer, 96, 20).build());
        addRenderableWidget(Button.builder(DochiGameEditorText.translatable("dochi.editor.select.cancel"),
                button -> back()).bounds(x + PANEL_WIDTH - 16 - 72, footer, 72, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The opaque full-screen fill goes first, then the panel and labels; widgets come last
        // through super.render so they draw over the panel.
        graphics.fill(0, 0, width, height, 0xFF111820);
        int x = (width - PANEL_WIDTH) / 2;
        int y = (height - PANEL_HEIGHT) / 2;
        EditorFlyoutUi.drawPanel(graphics, x, y, PANEL_WIDTH, PANEL_HEIGHT);
        graphics.drawString(font, title, x + 16, y + 14, 0xFFA7FF70, false);
        graphics.drawString(font, DochiGameEditorText.translatable("dochi.editor.default_configs.currency_id"),
                x + 16, y + 79, 0xFFB8C2D0, false);
        graphics.drawString(font, DochiGameEditorText.translatable("dochi.editor.default_configs.currency_item"),
                x + 16, y + 107, 0xFFB8C2D0, false);
        // The status line sits 50 px above the panel bottom, 20 px above the footer row.
        if (!status.isBlank()) {
            graphics.drawString(font, Component.literal(status), x + 16, y + PANEL_HEIGHT - 50, 0xFFAEB7C5, false);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Esc goes back to the chooser rather than closing the editor. */
    @Override
    public void onClose() {
        back();
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json,
            String message) {
        // Only the reply to this screen's own pending settings load is used; the id is cleared
        // right after, so a repeated reply stops here.
        if (requestId != loadRequest || !KIND.equals(kind)) {
            return;
        }
        loadRequest = -1L;
        // A missing file leaves the built-in defaults in place; they are written on the first save.
        if (success && json != null && !json.isBlank()) {
            // The server's copy also becomes the client root, so later reads of the client root
            // see the loaded values.
            defaults = EditorDefaultSettings.fromJson(json);
            EditorDefaultSettings.setClientRoot(defaults);
            currencyId = EditorDefaultSettings.defaultCurrencyId(defaults);
            currencyItem = EditorDefaultSettings.defaultCurrencyItem(defaults);
        }
        // Rebuilding pushes the loaded values into the boxes and the toggle caption; it also runs
        // after a failed load, keeping the current values.
        rebuildWidgets();
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        if (requestId != saveRequest || !KIND.equals(kind)) {
            return;
        }
        saveRequest = -1L;
        // Success shows the saved text. A failure shows the server's message, or the generic
        // failed text when that message is null or blank.
        status = success ? DochiGameEditorText.translate("dochi.editor.default_configs.saved")
                : message == null || message.isBlank() ? DochiGameEditorText.translate("dochi.editor.default_configs.failed")
                : message;
    }

    private void syncFields() {
        if (currencyIdBox != null) currencyId = currencyIdBox.getValue();
        if (currencyItemBox != null) currencyItem = currencyItemBox.getValue();
    }

    private void save() {
        syncFields();
        // The enabled flag is read before the currency is written and set again afterwards, so the
        // saved file keeps the state the toggle shows.
        boolean enabled = EditorDefaultSettings.currencyEnabled(defaults);
        defaults = EditorDefaultSettings.withDefaultCurrency(defaults, currencyId.trim(), currencyItem.trim());
        defaults = EditorDefaultSettings.withCurrencyEnabled(defaults, enabled);
        // The client root is updated before any reply arrives, so the client keeps the new
        // defaults even when the save reply reports failure.
        EditorDefaultSettings.setClientRoot(defaults);
        saveRequest = pipeline.save(KIND, EditorDefaultSettings.FILE_NAME, EditorDefaultSettings.toJson(defaults));
        status = DochiGameEditorText.translate("dochi.editor.default_configs.saving");
    }

    private void back() {
        // Both Cancel and onClose end here, returning the copied document to a new chooser screen.
        EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
    }
}
