package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroupEditorModel;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.teleporter.TeleporterCommandTiming;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

@Environment(EnvType.CLIENT)
final class TeleporterEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    /**
     * LinkedHashMap keeps fields in insertion order, so iteration follows creation order.
     */
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final EditorOwnerFormFlow pickerForms = new EditorOwnerFormFlow();
    private boolean completeStyleReady;
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private final Set<String> checkedDestinations = new HashSet<>();
    /**
     * JsonElement equality compares content, so this set is keyed by identity instead. Two
     * commands with identical JSON keep separate checkbox states, and a checked entry stays tied
     * to that exact array element.
     */
    private final Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<HitRow> destinationRows = new ArrayList<>();
    private final List<HitRow> commandRows = new ArrayList<>();
    private final List<HitRow> fileRows = new ArrayList<>();
    private final List<HitRow> pickerRows = new ArrayList<>();
    private final List<ConditionHitRow> conditionRows = new ArrayList<>();
    private String selectedDestination = "";
    private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
    /**
     * -1 means no command is selected.
     */
    private int selectedCommandIndex = -1;
    private FlyoutMode flyoutMode = FlyoutMode.NONE;
    private String selectedFile = "";
    private int fileScroll;
    private String saveAsName = "new_teleporter_set";
    private String status = "";
    private Section activeSection = Section.CATEGORIES;
    /**
     * This set is identity-keyed for the same reason as checkedCommands. Equal-looking conditions
     * must not share a checked state.
     */
    private final Set<JsonElement> checkedConditions = Collections.newSetFromMap(new IdentityHashMap<>());
    private String pickerSelection = "";
    private int pickerScroll;
    private ListViewport fileViewport;
    private ListViewport pickerViewport;
    private ListViewport destinationViewport;
    private ListViewport interactionConditionViewport;
    private ListViewport destinationConditionViewport;
    private ListViewport commandViewport;
    private ScrollTarget scrollbarDragging = ScrollTarget.NONE;
    private ModalRect textStyleRect;
    /**
     * -1 in both bounds means no text range has been captured for styling.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    /**
     * The default draft colour 224/224/224 matches the 0xFFE0E0E0 fallback used when reading a
     * style.
     */
    private int textStyleR = 224;
    private int textStyleG = 224;
    private int textStyleB = 224;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    private boolean textStyleClearPending;

    @Environment(EnvType.CLIENT)
    private enum FlyoutMode {
        NONE,
        LOAD,
        IMPORT
    }

    @Environment(EnvType.CLIENT)
    private enum Section {
        CATEGORIES,
        INTERACTION,
        DESTINATIONS,
        PRESENTATION
    }

    @Environment(EnvType.CLIENT)
    private enum ConditionScope {
        INTERACTION,
        DESTINATION
    }

    @Environment(EnvType.CLIENT)
    private enum ScrollTarget {
        NONE,
        CATEGORY,
        DESTINATION,
        INTERACTION_CONDITIONS,
        DESTINATION_CONDITIONS,
        COMMANDS,
        FILE,
        PICKER
    }

    @Environment(EnvType.CLIENT)
    private enum DestinationDetailTab {
        INFO,
        CONDITIONS,
        COMMANDS,
        COST
    }

    @Environment(EnvType.CLIENT)
    private static final class TextLabel {
        int x;
        int y;
        String text;
        int color;
        int width;

        private TextLabel(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
            this.width = width;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        String text() {
            return text;
        }

        int color() {
            return color;
        }

        int width() {
            return width;
        }

        private TextLabel(int x, int y, String text, int color) {
            // Integer.MAX_VALUE sets no width limit on the label.
            this(x, y, text, color, Integer.MAX_VALUE);
        }
    }

    @Environment(EnvType.CLIENT)
    private record PickerEntry(String value, String label) {}

    @Environment(EnvType.CLIENT)
    private record ModalRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return TeleporterEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private void renderDestinationRows(GuiGraphics graphics, int mouseX, int mouseY) {
        // The owner clip is taken before the null check, and the outer finally releases it. That
        // way the early return still unclips.
        boolean ownerClip = fullForms.clip(graphics, "destination");
        try {
        if (destinationViewport == null) {
            return;
        }
        // The scissor push is paired with the call in the inner finally, so skipped rows and
        // exceptions still undo it.
        GuiPoseScissor.push(graphics, destinationViewport.x(), destinationViewport.y(), destinationViewport.width(), destinationViewport.height());
        try {
            List<JsonObject> destinations = filteredDestinations();
            for (HitRow row : destinationRows) {
                // Rows can refer to indices beyond the current filtered list, so stale rows are
                // skipped rather than read out of bounds.
                if (row.index() < 0 || row.index() >= destinations.size()) {
                    continue;
                }
                JsonObject destination = destinations.get(row.index());
                String id = TeleporterDocument.string(destination, "id", "");
                boolean active = selectedDestination.equals(id);
                boolean hovered = row.contains(mouseX, mouseY);
                // Fill and border are used only when the skin renderer declines to draw the card
                // and returns false.
                int fill = active ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
                int border = active ? 0xFF9DC5FF : hovered ? 0xFF6A7689 : 0xFF48515F;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(), active, hovered)) {
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                    graphics.fill(row.x() + 1, row.y() + 1, row.x() + row.width() - 1, row.y() + 4, active ? 0x663A7BFF : hovered ? 0x334E8DFF : 0x221F5C9A);
                    graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), border);
                }
                TeleporterDocument.string(destination, "name", id);
                categoryName(TeleporterDocument.string(destination, "categoryId", ""));
                // The 20-pixel checkbox is centred vertically; a 32-pixel row puts it 6 pixels
                // down. The caption starts at x+30, just past the checkbox, and its width of
                // row.width()-38 leaves an 8-pixel right margin.
                EditorFormStyle.draw(graphics, font, row.x() + 4, row.y() + (row.height() - 20) / 2, 20, 20,
                        "", EditorFormStyle.Role.CHECKBOX, checkedDestinations.contains(id), true,
                        hovered);
                drawCompleteCaption(graphics,
                        destinationCaption(destination), row.x() + 30,
                        row.y() + (row.height() - captionHeight(destinationCaption(destination), row.width() - 38)) / 2,
                        row.width() - 38,
                        TeleporterDocument.bool(destination, "enabled", true) ? 0xFFF1F5F9 : 0xFF888F99);
            }
        } finally {
            graphics.disableScissor();
        }
        } finally { fullForms.unclip(graphics, ownerClip); }
    }

    private void renderCommandRows(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "command");
        try {
        if (commandViewport == null) {
            return;
        }
        GuiPoseScissor.push(graphics, commandViewport.x(), commandViewport.y(), commandViewport.width(), commandViewport.height());
        try {
            JsonObject destination = selectedDestination();
            // With no selected destination or no command array, nothing is drawn. The scissor and
            // clip are still released by the finally blocks.
            JsonArray commands = destination == null ? null : TeleporterDocument.commands(destination);
            if (commands == null) {
                return;
            }
            for (HitRow row : commandRows) {
                // Non-object entries are skipped but keep their array index. Row numbers therefore
                // match positions in the commands array.
                if (row.index() < 0 || row.index() >= commands.size() || !commands.get(row.index()).isJsonObject()) {
                    continue;
                }
                JsonObject command = commands.get(row.index()).getAsJsonObject();
                // A command with no timing is treated as AFTER_TELEPORT.
                TeleporterCommandTiming timing = TeleporterCommandTiming.fromId(TeleporterDocument.string(
                        command, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id()));
                // The active command is matched by index, not identity, so it follows whatever
                // element now sits at selectedCommandIndex.
                boolean active = row.index() == selectedCommandIndex;
                boolean hovered = row.contains(mouseX, mouseY);
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(), active, hovered)) {
                    int fill = active ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
                    int border = active ? 0xFF9DC5FF : hovered ? 0xFF6A7689 : 0xFF48515F;
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                    graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), border);
                }
                tr("dochi.teleporter_editor.command.row", row.index() + 1,
                        tr(timing.translationKey()));
                EditorFormStyle.draw(graphics, font, row.x() + 4, row.y() + (row.height() - 20) / 2, 20, 20,
                        "", EditorFormStyle.Role.CHECKBOX, checkedCommands.contains(command), true, hovered);
                String command_text = commandCaption(command, row.index());
                // Centring here assumes a single 9-pixel text line.
                drawCompleteCaption(graphics, command_text, row.x() + 30, row.y() + (row.height() - 9) / 2, row.width() - 38, active ? 0xFFA7FF70 : DrmUiTextColors.primary());
            }
        } finally {
            graphics.disableScissor();
        }
        } finally { fullForms.unclip(graphics, ownerClip); }
    }

    private void renderConditionRows(GuiGraphics graphics, int mouseX, int mouseY) {
        // Rows from both scopes share one list. Each row picks its own viewport and pushes a
        // scissor per row.
        for (ConditionHitRow row : conditionRows) {
            ListViewport rowViewport = row.scope() == ConditionScope.INTERACTION
                    ? interactionConditionViewport
                    : destinationConditionViewport;
            if (rowViewport == null) {
                continue;
            }
            GuiPoseScissor.push(graphics, rowViewport.x(), rowViewport.y(), rowViewport.width(), rowViewport.height());
            try {
                DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(conditionGroup(row.scope()));
                JsonObject condition = model.conditionAt(row.index());
                // Continuing inside try still runs the finally below, so the per-row scissor is
                // always undone.
                if (condition == null) {
                    continue;
                }
                boolean hovered = row.contains(mouseX, mouseY);
                int fill = row.active() ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
                int border = row.active() ? 0xFFA7FF70 : hovered ? 0xFF6A7689 : 0xFF48515F;
                if (row.active()) {
                    // The active outline sits 2 pixels outside the card. It is drawn inside the
                    // scissor, so it is cut off at the viewport edges.
                    graphics.renderOutline(row.x() - 2, row.y() - 2, row.width() + 4, row.height() + 4, 0xFF4E8DFF);
                }
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(), row.active(), hovered)) {
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                    graphics.fill(row.x() + 1, row.y() + 1, row.x() + row.width() - 1, row.y() + 4, row.active() ? 0x663A7BFF : hovered ? 0x334E8DFF : 0x221F5C9A);
                    graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), border);
                }
                DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag"));
                DialogueDocument.string(condition, "op", "==");
                EditorFormStyle.draw(graphics, font, row.x() + 4, row.y() + 4, 20, 20, "",
                        EditorFormStyle.Role.CHECKBOX,
                        checkedConditions.contains(conditionValues(row.scope()).get(row.index())), true,
                        hovered && mouseX < row.x() + 28);
                String text = conditionCaption(condition, row.index());
                drawCompleteCaption(graphics, text, row.x() + 30, row.y() + 6, row.width() - 38,
                        row.active() ? 0xFFA7FF70 : DrmUiTextColors.primary());
            } finally {
                graphics.disableScissor();
            }
        }
    }

    private void renderFileFlyout(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Rows are rebuilt before they are read, so fileRows match this frame's layout.
        populateCompleteRows();
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.drawString(font, tr(flyoutMode == FlyoutMode.IMPORT
                ? "dochi.teleporter_editor.file.import_title"
                : "dochi.teleporter_editor.file.load_title"),
                layout.titleX(), layout.titleY(), 0xFFA7FF70, false);
        // The load help line is shown only in Load mode; Import shows the title alone.
        if (flyoutMode != FlyoutMode.IMPORT) {
            graphics.drawString(font, tr("dochi.teleporter_editor.file.load_help"),
                    layout.extensionX(), layout.extensionY() + 6, DrmUiTextColors.secondary(),
                    DrmUiTextColors.shadowEnabled());
        }
        List<String> filtered = filteredFiles();
        GuiPoseScissor.push(graphics, fileViewport.x(), fileViewport.y(), fileViewport.width(), fileViewport.height());
        try {
            for (HitRow row : fileRows) {
                if (row.index() < 0 || row.index() >= filtered.size()) {
                    continue;
                }
                String path = filtered.get(row.index());
                boolean selected = path.equals(selectedFile);
                boolean hovered = row.contains(mouseX, mouseY);
                int fill = selected ? 0xFF345A78 : hovered ? 0xFF2B3B50 : 0xFF18212B;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(), selected, hovered)) {
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                }
                drawCompleteCaption(graphics, path,
                        row.x() + 7, row.y() + 6, row.width() - 14, selected ? 0xFFA7FF70 : DrmUiTextColors.primary());
            }
        } finally {
            graphics.disableScissor();
        }
        // The scrollbar is drawn after the scissor is released, so the viewport does not clip it.
        drawListScrollbar(graphics, fileViewport, fileScroll, scrollbarDragging == ScrollTarget.FILE);
        renderFieldBackdrops(graphics);
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderButtons(graphics, mouseX, mouseY);
    }

    private void renderPicker(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        populateCompleteRows();
        ModalRect rect = pickerRect();
        EditorFlyoutUi.drawPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        List<PickerEntry> entries = pickerEntries();
        // The picker-list clip is released before the scrollbar and labels are drawn, so it covers
        // only the list rows.
        boolean pickerListClip = pickerForms.clip(graphics, "picker-list");
        GuiPoseScissor.push(graphics, pickerViewport.x(), pickerViewport.y(), pickerViewport.width(), pickerViewport.height());
        try {
            for (HitRow row : pickerRows) {
                if (row.index() < 0 || row.index() >= entries.size()) {
                    continue;
                }
                PickerEntry entry = entries.get(row.index());
                boolean selected = entry.value().equals(pickerSelection);
                boolean hovered = row.contains(mouseX, mouseY);
                int fill = selected ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
                int border = selected ? 0xFF9DC5FF : hovered ? 0xFF6A7689 : 0xFF48515F;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(), selected, hovered)) {
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                    graphics.fill(row.x() + 1, row.y() + 1, row.x() + row.width() - 1, row.y() + 4, selected ? 0x663A7BFF : hovered ? 0x334E8DFF : 0x221F5C9A);
                    graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), border);
                }
                drawCompleteCaption(graphics, entry.label(),
                        row.x() + 7, row.y() + 6, row.width() - 14, selected ? 0xFFA7FF70 : DrmUiTextColors.primary());
            }
        } finally {
            graphics.disableScissor();
        }
        pickerForms.unclip(graphics, pickerListClip);
        drawListScrollbar(graphics, pickerViewport, pickerScroll, scrollbarDragging == ScrollTarget.PICKER);
        for (TextLabel label : labels) {
            boolean labelClip = fullForms.clip(graphics, label);
            // Each label can be clipped by both form flows. They are released in reverse order of
            // acquisition.
            boolean pickerClip = pickerForms.clip(graphics, label);
            EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(label.text), label.x,
                    label.y, Math.max(12, label.width),
                    label.color, false);
            pickerForms.unclip(graphics, pickerClip);
            fullForms.unclip(graphics, labelClip);
        }
        renderFieldBackdrops(graphics);
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderButtons(graphics, mouseX, mouseY);
        // The picker form flow draws last, so it sits above the widgets and buttons.
        pickerForms.draw(graphics);
    }

    private void renderSaveAs(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.drawString(font, tr("dochi.teleporter_editor.file.save_as_title"),
                layout.titleX(), layout.titleY(), 0xFFA7FF70, false);
        graphics.drawString(font, tr("dochi.teleporter_editor.file.name"),
                layout.nameLabelX(), layout.nameLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, tr("dochi.teleporter_editor.file.path"),
                layout.pathLabelX(), layout.pathLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font,
                "teleporters/" + TeleporterDocument.identifier(saveAsName, "<name>") + ".json",
                layout.pathX(), layout.pathY(), DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
        renderFieldBackdrops(graphics);
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderButtons(graphics, mouseX, mouseY);
    }

    private void renderCloseConfirm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ModalRect rect = closeConfirmRect();
        EditorFlyoutUi.drawPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        graphics.drawString(font, tr("dochi.teleporter_editor.status.unsaved"),
                rect.x() + 18, rect.y() + 18, 0xFFA7FF70, false);
        graphics.drawString(font, tr("dochi.teleporter_editor.close_help"),
                rect.x() + 18, rect.y() + 46, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderButtons(graphics, mouseX, mouseY);
    }

    /**
     * This returns false only when the click is outside the description box or the Destinations
     * Info tab is not showing. Once over the box, it returns true even when it only sets a status
     * message, so the click counts as handled.
     */
    private boolean openDescriptionTextStyleMenu(double mouseX, double mouseY) {
        if (activeSection != Section.DESTINATIONS || destinationDetailTab != DestinationDetailTab.INFO) {
            return false;
        }
        MultiLineEditBox box = multilineFields.get("destination.description");
        if (box == null || !inside(mouseX, mouseY, widgetX(box, 0), widgetY(box, 0),
                widgetWidth(box, 120), widgetHeight(box, 48))) {
            return false;
        }
        MultilineTextField textField = multilineTextField(box);
        if (textField == null || !multilineTextHasSelection(textField)) {
            status = tr("dochi.teleporter_editor.text.select_first");
            return true;
        }
        Object selection = multilineTextSelection(textField);
        String text = multilineTextValue(textField);
        // Selection endpoints can arrive in either order, so min and max normalise them before
        // clamping to the text. For example, begin 12, end 5 and length 8 give start 5 and end 8.
        int start = clamp(Math.min(stringViewBegin(selection), stringViewEnd(selection)),
                0, text.length());
        // The end is clamped to no less than start, so an inverted range cannot pass. It collapses
        // to an empty one and is rejected below.
        int end = clamp(Math.max(stringViewBegin(selection), stringViewEnd(selection)),
                start, text.length());
        if (end <= start) {
            status = tr("dochi.teleporter_editor.text.select_first");
            return true;
        }
        textStyleStart = start;
        textStyleEnd = end;
        initTextStyleDraft();
        // The menu is at most 520 wide and keeps a 20-pixel margin on each side of narrower
        // editors. With editorWidth 400 the width is 360, and x is clamped to 8..32 so the whole
        // menu stays inside the editor.
        int width = Math.min(520, editorWidth() - 40);
        int height = 276;
        textStyleRect = new ModalRect(
                clamp((int) Math.round(mouseX), 8, editorWidth() - width - 8),
                clamp((int) Math.round(mouseY), 50, editorHeight() - height - 8),
                width,
                height);
        completeStyleReady = false;
        return true;
    }

    /**
     * Every draft field is reset first, so if no style overlaps the selection the menu opens with
     * defaults rather than the previous draft.
     */
    private void initTextStyleDraft() {
        textStyleR = 224;
        textStyleG = 224;
        textStyleB = 224;
        textStyleBold = false;
        textStyleItalic = false;
        textStyleUnderline = false;
        textStyleStrike = false;
        textStyleClearPending = false;
        RichTextStyleSupport.Style selected = null;
        String text = multilineValue("destination.description");
        for (RichTextStyleSupport.Style style : descriptionStyles(text.length())) {
            // A style overlaps only if it lies partly inside the half-open range start to end. A
            // style ending exactly where the selection starts does not count. When several styles
            // overlap, the last one in the list wins.
            if (style.start() < textStyleEnd && style.end() > textStyleStart) {
                selected = style;
            }
        }
        if (selected == null) {
            return;
        }
        // The fallback colour 0xFFE0E0E0 matches the 224/224/224 defaults, so a style without a
        // colour still reads back as the default draft. For example, 0xFF3A7BFF splits into R 58,
        // G 123, B 255.
        int color = RichTextStyleSupport.color(selected, 0xFFE0E0E0);
        textStyleR = (color >> 16) & 0xFF;
        textStyleG = (color >> 8) & 0xFF;
        textStyleB = color & 0xFF;
        textStyleBold = selected.bold();
        textStyleItalic = selected.italic();
        textStyleUnderline = selected.underline();
        textStyleStrike = selected.strikethrough();
    }

}
