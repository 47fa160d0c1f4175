package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.RemnantMsgNetwork;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.remnant.RemnantMsgDefinition;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.resources.language.I18n;

/**
 * The setter a player gets when using the remnant message setter on a marker
 * (RemnantMsgNetwork's OpenSetterPacket opens it by name). It edits what the server lets this
 * player edit and sends everything back in one SaveMarkerPacket: the message text for everyone;
 * the message JSON file when the policy lets admins use JSON; the policy file for admins; the
 * marker's appearance when the marker is a block record (displaySettingsAvailable). The server
 * checks the same permissions again, so hiding a control here is only a convenience.
 *
 * <p>Linking the marker to a shared message file loads that file's text, styles and alignment
 * into the setter (Save waits for them), as saving with a file linked writes the setter's text
 * into the file.
 */
@Environment(EnvType.CLIENT)
public final class RemnantMsgSetterScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private static final int PANEL_WIDTH = 420;
    private static final int PANEL_HEIGHT = 300;

    private final UUID uuid;
    private final EditorJsonPipeline jsonPipeline = EditorJsonPipeline.serverOnly(this);
    private String originalMessage;
    private String messageStylesJson;
    private String messageAlignment;
    private final boolean admin;
    private final boolean canUseJson;
    private final List<String> messageFiles;
    private final List<String> policyFiles;
    private final boolean displaySettingsAvailable;
    private String message;
    private String messageFile;
    private String policyFile;
    private String appearanceType;
    private String appearanceId;
    private String appearanceScale;
    private String appearanceBillboard;
    private String appearanceItemTransform;
    private long messageLoad = -1L;
    private String linkedBeforeLoad = "";
    private MultiLineEditBox messageBox;
    private EditorTextField typeField;
    private EditorTextField idField;
    private EditorTextField scaleField;
    private EditorTextField billboardField;
    private EditorTextField transformField;

    private RemnantMsgSetterScreen(UUID uuid, String message, String messageFile, String policyFile,
                                   String messageStylesJson, String messageAlignment, String appearanceType,
                                   String appearanceId, boolean admin, boolean canUseJson,
                                   List<?> messageFiles, List<?> policyFiles, float appearanceScale,
                                   String appearanceBillboard, String appearanceItemTransform,
                                   boolean displaySettingsAvailable) {
        super(DochiGameEditorText.translatable("dochi.remnant.setter.title"));
        this.uuid = uuid;
        this.originalMessage = message == null ? "" : message;
        this.message = this.originalMessage;
        this.messageFile = messageFile == null ? "" : messageFile;
        this.policyFile = policyFile == null ? "" : policyFile;
        this.messageStylesJson = messageStylesJson == null ? "[]" : messageStylesJson;
        this.messageAlignment = messageAlignment == null ? "left" : messageAlignment;
        this.appearanceType = appearanceType == null ? "" : appearanceType;
        this.appearanceId = appearanceId == null ? "" : appearanceId;
        this.admin = admin;
        this.canUseJson = canUseJson;
        this.messageFiles = strings(messageFiles);
        this.policyFiles = strings(policyFiles);
        this.appearanceScale = Float.toString(appearanceScale);
        this.appearanceBillboard = appearanceBillboard == null ? "" : appearanceBillboard;
        this.appearanceItemTransform = appearanceItemTransform == null ? "" : appearanceItemTransform;
        this.displaySettingsAvailable = displaySettingsAvailable;
    }

    /**
     * Called reflectively by RemnantMsgNetwork with exactly these parameter types; the lists come
     * off the wire as lists of file names. canUseTriggers is part of the packet, but triggers live
     * in the message JSON, which the remnant message editor edits, so the setter has no control
     * for them.
     */
    public static void open(UUID uuid, String message, String messageFile, String policyFile,
                            String messageStylesJson, String messageAlignment, String appearanceType,
                            String appearanceId, boolean admin, boolean canUseJson, boolean canUseTriggers,
                            List<?> messageFiles, List<?> policyFiles, float appearanceScale,
                            String appearanceBillboard, String appearanceItemTransform,
                            boolean displaySettingsAvailable) {
        Minecraft.getInstance().setScreen(new RemnantMsgSetterScreen(uuid, message, messageFile, policyFile,
                messageStylesJson, messageAlignment, appearanceType, appearanceId, admin, canUseJson,
                messageFiles, policyFiles, appearanceScale, appearanceBillboard, appearanceItemTransform,
                displaySettingsAvailable));
    }

    private static List<String> strings(List<?> values) {
        List<String> result = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                if (value != null) result.add(value.toString());
            }
        }
        return result;
    }

    private int panelX() {
        return (this.width - panelWidth()) / 2;
    }

    private int panelY() {
        return (this.height - panelHeight()) / 2;
    }

    private int panelWidth() {
        return Math.max(1, Math.min(PANEL_WIDTH, this.width - 28));
    }

    private int panelHeight() {
        return Math.max(1, Math.min(PANEL_HEIGHT, this.height - 28));
    }

    /**
     * init reruns on resize, so every value is read back from the widgets first and the widgets
     * are rebuilt from the fields.
     */
    @Override
    protected void init() {
        pullFields();
        int x = panelX() + 14;
        int y = panelY() + 30;
        int w = panelWidth() - 28;
        int bottom = panelY() + panelHeight() - 30;
        // The message box takes what the rows and the footer leave, up to its full height, so at
        // a small window (427x240) no row reaches over the Save and Cancel buttons.
        int rows = (this.canUseJson ? 1 : 0) + (this.admin ? 1 : 0) + (this.displaySettingsAvailable ? 2 : 0);
        int boxHeight = Math.max(20, Math.min(80, bottom - 8 - rows * 24 - (y + 12)));
        this.messageBox = new MultiLineEditBox(this.font, x, y + 12, w, boxHeight,
                DochiGameEditorText.translatable("dochi.remnant.setter.message"),
                DochiGameEditorText.translatable("dochi.remnant.setter.message"));
        this.messageBox.setValue(this.message);
        this.addRenderableWidget(this.messageBox);
        int row = y + 12 + boxHeight + 8;
        if (this.canUseJson) {
            this.addRenderableWidget(EditorControlUi.actionButton(x, row, w,
                    DochiGameEditorText.literal(tr("message_file") + ": " + fileLabel(this.messageFile)),
                    button -> {
                        String linked = this.messageFile;
                        this.messageFile = next(this.messageFiles, this.messageFile, true);
                        if (this.messageFile.isBlank()) {
                            // The marker's own text needs no load; a pending one no longer counts.
                            this.messageLoad = -1L;
                        } else {
                            loadMessageFile(linked);
                        }
                        rebuildWidgets();
                    }));
            row += 24;
        }
        if (this.admin) {
            this.addRenderableWidget(EditorControlUi.actionButton(x, row, w,
                    DochiGameEditorText.literal(tr("policy_file") + ": " + fileLabel(this.policyFile)),
                    button -> {
                        this.policyFile = next(this.policyFiles, this.policyFile, false);
                        rebuildWidgets();
                    }));
            row += 24;
        }
        if (this.displaySettingsAvailable) {
            int half = (w - 6) / 2;
            this.typeField = field(x, row, half, this.appearanceType, "appearance_type");
            this.idField = field(x + half + 6, row, w - half - 6, this.appearanceId, "appearance_id");
            row += 24;
            int third = (w - 12) / 3;
            this.scaleField = field(x, row, third, this.appearanceScale, "appearance_scale");
            this.billboardField = field(x + third + 6, row, third, this.appearanceBillboard, "appearance_billboard");
            this.transformField = field(x + (third + 6) * 2, row, w - (third + 6) * 2, this.appearanceItemTransform,
                    "appearance_item_transform");
        } else {
            this.typeField = null;
            this.idField = null;
            this.scaleField = null;
            this.billboardField = null;
            this.transformField = null;
        }
        int buttonWidth = Math.max(40, (w - 6) / 2);
        Button saveButton = this.addRenderableWidget(EditorControlUi.actionButton(x, bottom, buttonWidth,
                DochiGameEditorText.translatable("dochi.remnant.setter.save"), button -> save()));
        // Saving before the linked file's text arrived would write the old text into that file.
        saveButton.active = this.messageLoad < 0L;
        this.addRenderableWidget(EditorControlUi.actionButton(x + w - buttonWidth, bottom, buttonWidth,
                DochiGameEditorText.translatable("dochi.remnant.setter.cancel"), button -> onClose()));
    }

    private EditorTextField field(int x, int y, int width, String value, String key) {
        EditorTextField field = new EditorTextField(this.font, x, y, Math.max(12, width), 20,
                DochiGameEditorText.translatable("dochi.remnant.setter." + key));
        field.limit(128);
        field.value(value);
        field.placeholder(DochiGameEditorText.translatable("dochi.remnant.setter." + key));
        return this.addRenderableWidget(field);
    }

    /**
     * Asks the server for the linked file; until it answers Save waits, and a file that cannot be
     * read (the server says why in chat) is unlinked again, back to the file whose text the box
     * shows.
     */
    private void loadMessageFile(String previous) {
        if (this.messageLoad < 0L) this.linkedBeforeLoad = previous;
        this.messageLoad = this.jsonPipeline.requestLoad("remnant_msg", this.messageFile);
    }

    /**
     * The linked file's text replaces the box's, with its styles and alignment, and becomes the
     * text style edits are measured from; saving it unedited writes the file's own text back.
     */
    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        if (requestId != this.messageLoad || !"remnant_msg".equals(kind)) return;
        this.messageLoad = -1L;
        JsonObject root;
        try {
            JsonElement parsed = success ? JsonParser.parseString(json == null ? "" : json) : null;
            root = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException exception) {
            root = null;
        }
        if (root == null) {
            this.messageFile = this.linkedBeforeLoad;
        } else {
            RemnantMsgDefinition definition = RemnantMsgDefinition.from(root);
            this.message = definition.message();
            this.originalMessage = definition.message();
            this.messageStylesJson = definition.messageStyles().toString();
            this.messageAlignment = definition.messageAlignment().serializedName();
            // init reads the box back first, so the box carries the loaded text into the rebuild.
            if (this.messageBox != null) this.messageBox.setValue(this.message);
        }
        rebuildWidgets();
    }

    private void pullFields() {
        if (this.messageBox != null) this.message = this.messageBox.getValue();
        if (this.typeField != null) this.appearanceType = this.typeField.value();
        if (this.idField != null) this.appearanceId = this.idField.value();
        if (this.scaleField != null) this.appearanceScale = this.scaleField.value();
        if (this.billboardField != null) this.appearanceBillboard = this.billboardField.value();
        if (this.transformField != null) this.appearanceItemTransform = this.transformField.value();
    }

    /**
     * The next entry of the list after current, wrapping. For the message file an empty entry
     * (the text embedded in the marker) comes first.
     */
    private static String next(List<String> values, String current, boolean allowEmbedded) {
        List<String> choices = new ArrayList<>();
        if (allowEmbedded) choices.add("");
        choices.addAll(values);
        if (choices.isEmpty()) return current;
        int index = choices.indexOf(current);
        return choices.get((index + 1) % choices.size());
    }

    private String fileLabel(String file) {
        return file == null || file.isBlank() ? tr("embedded") : file;
    }

    /**
     * Style ranges follow the text: when the message was edited they are shifted the way the edit
     * moved the characters, as the remnant message editor does.
     */
    private void save() {
        pullFields();
        JsonArray styles = parseStyles(this.messageStylesJson);
        if (!this.originalMessage.equals(this.message)) {
            styles = RichTextStyleSupport.adjustForEdit(styles, this.originalMessage, this.message);
        }
        float scale;
        try {
            scale = Float.parseFloat(this.appearanceScale.trim());
        } catch (NumberFormatException exception) {
            scale = 1.0F;
        }
        RemnantMsgNetwork.saveMarker(this.uuid, this.message, styles.toString(), this.messageAlignment,
                this.messageFile, this.policyFile, this.appearanceType.trim().toLowerCase(Locale.ROOT),
                this.appearanceId.trim(), scale, this.appearanceBillboard.trim(), this.appearanceItemTransform.trim());
        onClose();
    }

    private static JsonArray parseStyles(String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json == null ? "[]" : json);
            return parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException exception) {
            return new JsonArray();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        graphics.fill(0, 0, this.width, this.height, 0xA0101218);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, x, y, w, panelHeight(), 0xF0181D24, 0xFF8DB7FF);
        EditorLabelUi.draw(graphics, this.font, DochiGameEditorText.literal(tr("title")), x + 14, y + 10, w - 28,
                0xFFA7FF70, DrmUiTextColors.shadowEnabled());
        EditorLabelUi.draw(graphics, this.font, DochiGameEditorText.literal(tr("message")), x + 14, y + 30, w - 28,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static String tr(String key) {
        return I18n.get("dochi.remnant.setter." + key);
    }
}
