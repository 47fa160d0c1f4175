package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT) final class TeleporterEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    @Environment(EnvType.CLIENT) private enum Section {CATEGORIES, INTERACTION, DESTINATIONS, PRESENTATION}
    @Environment(EnvType.CLIENT) private enum PickerMode {NONE, GUI, GLOBAL_LOCK, DESTINATION_LOCK, DESTINATION_CATEGORY, COMMAND_TIMING, SOUND, IMPORT_COORDINATE}
    @Environment(EnvType.CLIENT) private enum ScrollTarget {NONE, CATEGORY, DESTINATION, INTERACTION_CONDITIONS, DESTINATION_CONDITIONS, COMMANDS, FILE, PICKER}

    @Environment(EnvType.CLIENT) private enum FlyoutMode {NONE, LOAD, IMPORT}
    private final EditorJsonPipeline jsonPipeline;

    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final List<SectionSeparator> separators = new ArrayList<>();
    private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
    private final EditorOwnerFormFlow pickerForms = new EditorOwnerFormFlow();
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private final List<HitRow> categoryRows = new ArrayList<>();
    private final Set<String> checkedDestinations = new HashSet<>();

    private final Set<String> checkedCategories = new HashSet<>();

    /**
     * Gson JsonElement equality compares content, so an identity set keeps two identical commands
     * apart and checks only the instance that was ticked.
     */
    private final Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());

    private final List<String> setFiles = new ArrayList<>();
    private final List<String> guiFiles = new ArrayList<>();

    private TeleporterDocument draft = TeleporterDocument.defaults();
    private String currentPath = "", selectedCategory = "", selectedDestination = "";

    private String destinationSearch = "";

    private int categoryScroll, destinationScroll, interactionConditionScroll, destinationConditionScroll, commandScroll;
    private boolean loaded = true, dirty, closeConfirmOpen;

    private boolean closeAfterSave;
    private FlyoutMode flyoutMode = FlyoutMode.NONE;
    private boolean saveAsOpen;
    private long loadRequest = -1L, saveRequest = -1L;
    private boolean importing;
    private String status = "";
    private Section activeSection = Section.CATEGORIES;
    private PickerMode pickerMode = PickerMode.NONE;
    private TeleporterEditorScreen modalBackground;
    private ListViewport pickerViewport, categoryViewport, destinationViewport, interactionConditionViewport, destinationConditionViewport, commandViewport;
    private ScrollTarget scrollbarDragging = ScrollTarget.NONE;
    private DragTarget dragTarget = DragTarget.NONE;
    private int dragDropIndex = -1;
    private boolean dragMoved;
    private ModalRect textStyleRect;

    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

    private void copyMissingCategories(JsonArray sourceCategories) {
        Set<String> ids = categoryIds();
        for (JsonElement element : sourceCategories) {
            // Null and non-object entries are skipped, and nothing more is copied once the draft
            // holds 256 categories.
            if (element == null || !element.isJsonObject() || draft.categories().size() >= 256) continue;
            JsonObject category = element.getAsJsonObject();
            String id = TeleporterDocument.string(category, "id", "");
            // Blank ids are dropped. Because ids grows as copies are added, an id already present
            // or repeated later in the source is skipped and the first one wins. deepCopy keeps
            // the source array's objects out of the draft.
            if (!id.isBlank() && ids.add(id)) draft.categories().add(category.deepCopy());
        }
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        // Null and blank paths are dropped and the rest sorted case-insensitively. init
        // runs only while the GUI picker is open.
        if ("gui".equals(kind)) {
            guiFiles.clear();
            if (entries != null) entries.stream().filter(path -> path != null && !path.isBlank())
                    .sorted(String.CASE_INSENSITIVE_ORDER).forEach(guiFiles::add);
            if (pickerMode == PickerMode.GUI) init();
            return;
        }
        // Any kind other than gui or teleporter_set is ignored.
        if (!"teleporter_set".equals(kind)) return;
        setFiles.clear();
        if (entries != null) entries.stream().filter(path -> path != null && !path.isBlank())
                .sorted(String.CASE_INSENSITIVE_ORDER).forEach(setFiles::add);
        // init runs only while a file flyout is open.
        if (flyoutMode != FlyoutMode.NONE) init();
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        // A result of another kind, or whose id does not match the pending load request, is
        // ignored.
        if (!"teleporter_set".equals(kind) || !requestMatches(loadRequest, requestId)) return;
        // Set before the success check, so a failed load also ends the loading state.
        loaded = true;
        // The early returns on failure leave importing and flyoutMode unchanged; only a successful
        // load resets them below.
        if (!success) {
            status = tr("dochi.teleporter_editor.status.load_failed", safeMessage(message));
            return;
        }
        TeleporterDocument loadedDocument = TeleporterDocument.fromRuntimeJson(json);
        if (loadedDocument == null) {
            status = tr("dochi.teleporter_editor.status.load_failed", "Invalid JSON");
            return;
        }
        // An import merges into the current draft, while a plain load replaces it and resets path,
        // dirty flag, checks and selection.
        if (importing) {
            importDocument(loadedDocument);
        } else {
            draft = loadedDocument;
            checkedDestinations.clear();
            checkedCommands.clear();
            currentPath = TeleporterDocument.normalizeSetPath(path);
            dirty = false;
            // Selection and search are cleared before ensureSelection so it picks from the new
            // document.
            selectedCategory = "";
            selectedDestination = "";
            destinationSearch = "";
            ensureSelection();
            status = tr("dochi.teleporter_editor.status.loaded", currentPath);
        }
        importing = false;
        flyoutMode = FlyoutMode.NONE;
        init();
    }

    /**
     * Pushed data is ignored by this screen; only lists and load and save results are handled.
     */
    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        // A result of another kind, or whose id does not match the pending save request, is
        // ignored.
        if (!"teleporter_set".equals(kind) || !requestMatches(saveRequest, requestId)) return;
        if (success) {
            currentPath = TeleporterDocument.normalizeSetPath(path);
            dirty = false;
            status = tr("dochi.teleporter_editor.status.saved", currentPath);
            // The set list is requested again so a newly saved path shows up in the file list.
            jsonPipeline.requestList("teleporter_set");
            if (closeAfterSave) {
                closeAfterSave = false;
                // Returns before init because the screen is closing.
                closeNow();
                return;
            }
        } else {
            // A failed save clears the pending close, so a later successful save does not close
            // the screen.
            closeAfterSave = false;
            status = tr("dochi.teleporter_editor.status.save_failed", safeMessage(message));
        }
        init();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        GuiComponentLabelViewport.beginFrame(this);
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // While a dropdown is open the editor gets off-screen mouse coordinates so nothing below shows hover.
        if (Math.abs(scale - 1.0) < 0.01) {
            // Within 0.01 of 1.0 the pose stack is left untouched.
            renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1_000 : editorMouseX, EditorDropdownLayer.isOpen(this) ? -1_000 : editorMouseY, partialTick);
            // The dropdown layer is drawn after the editor so it sits on top, and it alone gets
            // the real mouse position.
            EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
            return;
        }
        graphics.pose().pushPose();
        // Scales x and y only; z stays 1.
        graphics.pose().scale((float) scale, (float) scale, 1F);
        renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1_000 : editorMouseX, EditorDropdownLayer.isOpen(this) ? -1_000 : editorMouseY, partialTick);
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.pose().popPose();
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // With a modal background the other screen's surface is drawn with far off-screen mouse
        // coordinates, so nothing under the modal shows hover.
        if (modalBackground != null) modalBackground.renderEditorSurface(graphics, -10_000, -10_000, partialTick);
        else renderEditorSurface(graphics, mouseX, mouseY, partialTick);
        if (flyoutMode != FlyoutMode.NONE
                || pickerMode != PickerMode.NONE
                || saveAsOpen
                || closeConfirmOpen
                || textStyleRect != null
                || textAlignment.isOpen()) {
            EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
            try {
                // Only one overlay is drawn, in this priority: alignment flyout, text style menu,
                // file flyout, picker, save-as, close confirm.
                if (textAlignment.isOpen()) {
                    textAlignment.renderFlyout(graphics, font, mouseX, mouseY, new EditorTextAlignmentControl.Labels(
                            tr("dochi.text_alignment.title"),
                            tr("dochi.text_alignment.left"),
                            tr("dochi.text_alignment.center"),
                            tr("dochi.text_alignment.right")
                    ));
                } else if (textStyleRect != null) renderTextStyleMenu(graphics, mouseX, mouseY);
                else if (flyoutMode != FlyoutMode.NONE) renderFileFlyout(graphics, mouseX, mouseY, partialTick);
                else if (pickerMode != PickerMode.NONE) renderPicker(graphics, mouseX, mouseY, partialTick);
                else if (saveAsOpen) renderSaveAs(graphics, mouseX, mouseY, partialTick);
                else renderCloseConfirm(graphics, mouseX, mouseY, partialTick);
            } finally {
                // Runs in finally so begin and end stay paired even if an overlay throws.
                EditorFlyoutUi.end(graphics);
            }
        }
    }

    private void renderEditorSurface(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        populateCompleteRows();
        int width = editorWidth(), height = editorHeight();
        EditorLayout layout = editorLayout();
        graphics.fill(0, 0, width, height, -300869600);
        EditorTopbarLayout.drawDivider(graphics, width);
        // The panel starts at (12, 50) with width minus 24 and height minus 62, leaving 12 px at
        // the sides and bottom.
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, width - 24, height - 62, -1256250840, -12959926);
        drawPanel(graphics, layout.leftX(), 50, layout.leftW(), height - 62);
        int mainRight = layout.rightX() + layout.rightW();
        drawPanel(graphics, layout.middleX(), 50, mainRight - layout.middleX(), 52);
        drawPanel(graphics, layout.middleX(), layout.top(), mainRight - layout.middleX(), layout.bottom() - layout.top());
        DrmUiSkinRenderer.drawClientMainFrame(graphics, 12, 50, width - 24, height - 62, -12959926);
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, layout.middleX() - 4, layout.top() + 8, layout.bottom() - layout.top() - 16, -12959926);
        // Clamped so a narrow layout never gives a negative divider length.
        DrmUiSkinRenderer.drawClientDivider(graphics, layout.middleX() + 8, 102, Math.max(0, mainRight - layout.middleX() - 16), -12959926);
        if (activeSection == Section.CATEGORIES || activeSection == Section.DESTINATIONS) {
            int dividerX = layout.rightX() - 4;
            DrmUiSkinRenderer.drawClientVerticalDivider(graphics, dividerX, layout.top() + 8, layout.bottom() - layout.top() - 16, -12959926);
        }
        String path = currentPath.isBlank() ? tr("dochi.teleporter_editor.status.unsaved_document") : "teleporters/" + currentPath;
        boundedLabel(graphics, "teleporter.83651", path, layout.middleX() + 12, 84,
                Math.max(12, Math.max(30, (mainRight - layout.middleX() - 24) / 6) * 6), 24, DrmUiTextColors.secondary(), false);
        renderSeparators(graphics);
        renderFieldBackdrops(graphics);
        renderCategoryRows(graphics, mouseX, mouseY);
        renderDestinationRows(graphics, mouseX, mouseY);
        renderCommandRows(graphics, mouseX, mouseY);
        renderConditionRows(graphics, mouseX, mouseY);
        drawConditionBoundary(graphics, interactionConditionViewport, "interaction");
        drawConditionBoundary(graphics, destinationConditionViewport, "conditions");
        drawListScrollbar(graphics, categoryViewport, categoryScroll, scrollbarDragging == ScrollTarget.CATEGORY);
        drawListScrollbar(graphics, destinationViewport, destinationScroll, scrollbarDragging == ScrollTarget.DESTINATION);
        drawListScrollbar(graphics, interactionConditionViewport, interactionConditionScroll,
                scrollbarDragging == ScrollTarget.INTERACTION_CONDITIONS);
        drawListScrollbar(graphics, destinationConditionViewport, destinationConditionScroll,
                scrollbarDragging == ScrollTarget.DESTINATION_CONDITIONS);
        drawListScrollbar(graphics, commandViewport, commandScroll, scrollbarDragging == ScrollTarget.COMMANDS);
        renderDragInsertion(graphics);
        for (TextLabel label : labels) {
            // Clips are undone in reverse order of taking them.
            boolean labelClip = fullForms.clip(graphics, label);
            boolean pickerClip = pickerForms.clip(graphics, label);
            EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(label.text), label.x, label.y,
                    Math.max(12, label.width), label.color, false);
            pickerForms.unclip(graphics, pickerClip);
            fullForms.unclip(graphics, labelClip);
        }
        // Widgets are hidden behind the file flyout, picker, save-as and close confirm, but not
        // behind the text style menu or alignment flyout.
        if (flyoutMode == FlyoutMode.NONE && pickerMode == PickerMode.NONE && !saveAsOpen && !closeConfirmOpen) {
            renderWidgets(graphics, mouseX, mouseY, partialTick);
        }

        renderButtons(graphics, mouseX, mouseY);
        fullForms.draw(graphics);
        // Alignment buttons are clipped with the destination description field's form.
        boolean completeAlignmentClip = fullForms.clip(graphics, multilineFields.get("destination.description"));
        try {
            textAlignment.renderButtons(graphics, font, mouseX, mouseY);
        } finally {
            fullForms.unclip(graphics, completeAlignmentClip);
        }
        if (!status.isBlank()) {
            // Width is (width - 220) rounded down to a multiple of 6, at least 120. The colour
            // depends on whether the lowercased status text contains "fail".
            boundedLabel(graphics, "teleporter.85610", status, 24, height - 20, Math.max(12, Math.max(20, (width - 220) / 6) * 6), 20,
                    status.toLowerCase(Locale.ROOT).contains("fail") ? -36752 : -5767312, false);
        }
        if (dirty) {
            String unsaved = tr("dochi.teleporter_editor.status.unsaved");
            // Right-aligned 24 px from the edge, but never left of x 24.
            graphics.drawString(font, unsaved, Math.max(24, width - 24 - font.width(unsaved)), 22, -13968, false);
        }
    }

    private void renderCategoryRows(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "category");
        try {
            // The return inside try still reaches the finally that unclips.
            if (categoryViewport == null) return;
            GuiPoseScissor.push(graphics, categoryViewport.x(), categoryViewport.y(), categoryViewport.width(), categoryViewport.height());
            try {
                List<JsonObject> categories = filteredCategories();
                for (HitRow row : categoryRows) {
                    // Rows whose index falls outside the current filtered list are skipped.
                    if (row.index() < 0 || row.index() >= categories.size()) continue;
                    JsonObject category = categories.get(row.index());
                    String id = TeleporterDocument.string(category, "id", "");
                    TeleporterDocument.string(category, "name", id);
                    boolean active = selectedCategory.equals(id), hovered = row.contains(mouseX, mouseY);
                    int fill = active ? -14337190 : hovered ? -13880256 : -14670547;
                    int border = active ? -6437377 : hovered ? -9800055 : -12037793;
                    // The fallback fill and border are drawn only when the skin renderer returns
                    // false.
                    if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(), active, hovered)) {
                        graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                        graphics.fill(row.x() + 1, row.y() + 1, row.x() + row.width() - 1, row.y() + 4, active ? 1715108863 : hovered ? 860786175 : 572480666);
                        graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), border);
                    }
                    EditorFormStyle.draw(graphics, font, row.x() + 4, row.y() + (row.height() - 20) / 2, 20, 20,
                            "", EditorFormStyle.Role.CHECKBOX, checkedCategories.contains(id), true, hovered);
                    drawCompleteCaption(graphics, categoryCaption(categories.get(row.index())), row.x() + 30,
                            row.y() + (row.height() - captionHeight(categoryCaption(categories.get(row.index())), row.width() - 36)) / 2,
                            row.width() - 36, -1709326);
                }
            } finally {
                // In finally so it follows the scissor push on every path.
                graphics.disableScissor();
            }
        } finally {
            fullForms.unclip(graphics, ownerClip);
        }
    }

    private void renderSeparators(GuiGraphics graphics) {
        for (SectionSeparator separator : separators) {
            int labelWidth = font.width(separator.label());
            graphics.drawString(font, separator.label(), separator.x(), separator.y() - 4, -7489537, false);
            // With a blank label the line starts at the separator's x; otherwise 10 px after the
            // label.
            int lineX = separator.x() + (separator.label().isBlank() ? 0 : labelWidth + 10);
            // No line when the label already fills the width.
            if (lineX < separator.x() + separator.width())
                DrmUiSkinRenderer.drawClientDivider(graphics, lineX, separator.y(), separator.x() + separator.width() - lineX, -12959926);
        }
    }
    private void drawListScrollbar(GuiGraphics graphics, ListViewport viewport, int scroll, boolean dragging) {
        // Short-circuit: the picker clip is taken only for the picker viewport.
        boolean pickerClip = viewport == pickerViewport && pickerForms.clip(graphics, "picker-list");
        try {
            // The viewport is matched by identity; anything unmatched uses the modal owner.
            boolean ownerClip = fullForms.clip(graphics,
                    viewport == categoryViewport ? "category"
                            : viewport == destinationViewport ? "destination"
                            : viewport == commandViewport ? "command"
                            : viewport == interactionConditionViewport ? "interaction"
                            : viewport == destinationConditionViewport ? "conditions" : "modal");
            try {
                // Checked after clipping so the finally blocks still unclip.
                if (viewport == null) return;
                ListScrollbar bar = viewport.scrollbar(scroll);
                if (!bar.visible()) return;
                if (DrmUiSkinRenderer.drawClientScrollbar(graphics, bar.x(), bar.y(), bar.width(), bar.height(),
                        bar.thumbY(), bar.thumbHeight(), true, dragging)) return;
                graphics.fill(bar.x(), bar.y(), bar.x() + bar.width(), bar.y() + bar.height(), 1712396320);
                graphics.fill(bar.x(), bar.thumbY(), bar.x() + bar.width(), bar.thumbY() + bar.thumbHeight(),
                        dragging ? -5767312 : -9459457);
            } finally {
                fullForms.unclip(graphics, ownerClip);
            }
        } finally {
            pickerForms.unclip(graphics, pickerClip);
        }
    }

    private void renderDragInsertion(GuiGraphics graphics) {
        // The insertion marker shows only after the drag has actually moved and with a valid drop
        // index.
        if (!dragMoved || dragTarget == DragTarget.NONE || dragDropIndex < 0) return;
        ListViewport viewport = viewportForDrag(dragTarget);
        if (viewport == null) return;
        int scroll = scrollForDrag(dragTarget);
        LabelFlowLayout.Rows metrics = fullRowMetrics.get(fullDragKey(dragTarget));
        // Row top, minus scroll, clamped to the viewport. An index past the last row uses
        // totalHeight, and missing metrics use the viewport top. With viewport y 100, top(2) = 60
        // and scroll 20, the line sits at y 140.
        int y = clamp(viewport.y() + (metrics == null ? 0
                : dragDropIndex >= metrics.size() ? metrics.totalHeight() : metrics.top(dragDropIndex)) - scroll, viewport.y(), viewport.y() + viewport.height());
        int right = viewport.x() + viewport.width() - 8;
        graphics.fill(viewport.x() + 2, y - 1, right, y + 1, -5767312);
        graphics.fill(viewport.x(), y - 3, viewport.x() + 2, y + 3, -5767312);
        graphics.fill(right, y - 3, right + 2, y + 3, -5767312);
    }

    @Environment(EnvType.CLIENT)
    private record EditorLayout(int top, int bottom, int leftX, int leftW, int middleX, int middleW, int rightX,
                                int rightW) {
    }

    @Environment(EnvType.CLIENT)
    private record ListScrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight, boolean visible) {
        boolean contains(double mouseX, double mouseY) {
            // The hit area is widened 6 px on each side horizontally, not vertically.
            return visible && mouseX >= x - 6 && mouseX <= x + width + 6 && mouseY >= y && mouseY <= y + height;
        }

        boolean thumbContains(double mouseY) {
            return visible && mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
        }

        int grabOffset(double mouseY) {
            // Clamped to 0..thumbHeight, so a grab off the thumb maps to its nearest end.
            return clamp((int) Math.round(mouseY) - thumbY, 0, thumbHeight);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class TextLabel {
        int x;
        int y;
        String text;
        int color;
        int width;

        private TextLabel(int x, int y, String text, int color) {
            // Integer.MAX_VALUE leaves the label width unbounded; drawing uses at least 12.
            this(x, y, text, color, Integer.MAX_VALUE);
        }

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
    }

    @Environment(EnvType.CLIENT)
    private record SectionSeparator(int x, int y, int width, String label) {
    }
}
