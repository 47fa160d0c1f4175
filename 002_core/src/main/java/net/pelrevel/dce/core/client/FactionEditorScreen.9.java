package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.faction.FactionSettings;
import net.pelrevel.dce.core.faction.FactionTextStyleSupport;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;

/** Faction and status settings editor. */
@Environment(EnvType.CLIENT)
final class FactionEditorScreen extends Screen implements ServerJsonClientReceiver {
    private enum Tab {
        STATUSES("dochi.faction_editor.tab.statuses"),
        FACTION_MANAGEMENT("dochi.faction_editor.tab.manage"),
        PRESENTATION("dochi.faction_editor.tab.presentation"),
        RUNTIME_SCREEN("dochi.faction_editor.tab.runtime_screen");

        private final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    private static final class StyledButton {
        private Button button;
        private int x;
        private int y;
        private int width;
        private int height;
        private String label;
        private boolean disabled;

        private StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.disabled = disabled;
        }

        Button button() {
            return button;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }

        String label() {
            return label;
        }

        boolean disabled() {
            return disabled;
        }
    }

    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<ColorSwatchButton> colorSwatchButtons = new ArrayList<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
    private final Map<String, Integer> fullRowOffsets = new HashMap<>();
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private final List<HitRow> stateRows = new ArrayList<>();
    private final List<HitRow> managedFactionRows = new ArrayList<>();
    private final List<HitRow> factionRows = new ArrayList<>();
    private JsonObject draft = FactionSettings.defaults().toJson();
    private JsonArray availableFactions = new JsonArray();
    private Tab activeTab = Tab.STATUSES;
    private boolean loaded;
    private boolean dirty;
    private boolean catalogDirty;
    private boolean guiPickerOpen;
    private boolean factionPickerOpen;
    private boolean settingsLoadOpen;
    private boolean settingsSaveAsOpen;
    private boolean closeConfirmOpen;
    private boolean listScrollbarDragging;
    private int listScrollbarGrabOffsetY;
    private boolean guiScrollbarDragging;
    private long activeRevision;
    private int stateScroll;
    private int factionScroll;
    private int managedFactionScroll;
    private ModalRect textStyleRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private ModalRect colorPickerRect;
    private String status = "";
    private ListViewport stateViewport;
    private ListViewport managedFactionViewport;
    private ListViewport factionViewport;
    private int overlayChildStart = Integer.MAX_VALUE;

    /**
     * Escape closes only the innermost open layer per press, in this priority order; the editor
     * itself is asked to close only when no picker, flyout, menu or confirmation is open.
     */
    @Override
    public void onClose() {
        if (closeConfirmOpen) {
            closeConfirmOpen = false;
            init();
            return;
        }
        // Dragging is cleared too, so a drag begun inside the picker cannot continue after the
        // rebuild.
        if (guiPickerOpen) {
            guiPickerOpen = false;
            guiScrollbarDragging = false;
            init();
            return;
        }
        if (factionPickerOpen) {
            closeFactionPicker();
            return;
        }
        if (settingsLoadOpen || settingsSaveAsOpen) {
            closeSettingsFlyouts();
            return;
        }
        if (textAlignment.isOpen()) {
            textAlignment.close();
            return;
        }
        if (textStyleRect != null) {
            closeTextStyleMenu();
            return;
        }
        if (colorPickerRect != null) {
            closeColorPicker();
            return;
        }
        requestClose();
    }

    /**
     * Builds variable-height rows for one list. Each row is its wrapped caption height plus 12, at
     * least 24, with a 4 px gap. For example, a 9 px caption gives 24 and a 30 px caption gives
     * 42. With a null viewport it returns null and leaves the hit list untouched.
     */
    private ListViewport completeRows(String key, ListViewport v, List<HitRow> hits, List<String> captions, int scroll,
                                      int inset) {
        if (v == null) {
            return null;
        }
        List<Integer> heights = new ArrayList<>();
        for (String caption : captions) {
            heights.add(Math.max(24, EditorLabelUi.height(font, DochiGameEditorText.literal(caption), Math.max(12, v.width() - inset - 12)) + 12));
        }
        LabelFlowLayout.Rows metrics = new LabelFlowLayout.Rows(heights, 4);
        fullRowMetrics.put(key, metrics);
        // The clamped offset is stored so callers can write it back, which pulls a stale scroll
        // into range after the list shrinks.
        int offset = metrics.clampScroll(scroll, v.height());
        fullRowOffsets.put(key, offset);
        hits.clear();
        for (int i = 0; i < captions.size(); i++) {
            int y = v.y() + metrics.top(i) - offset;
            int h = metrics.height(i);
            // Only rows that overlap the viewport vertically get hit rows; the index kept is the
            // caption index, not the hit-list position.
            if (y + h > v.y() && y < v.y() + v.height()) {
                hits.add(new HitRow(v.x(), y, v.width() - 10, h, i, v.y(), v.y() + v.height()));
            }
        }
        // The returned viewport carries the total content height as its scroll range and its own
        // height as the visible span.
        return new ListViewport(v.x(), v.y(), v.width(), v.height(), metrics.totalHeight(), v.height());
    }

    private void boundedLabel(GuiGraphics g, Object key, String text, int x, int y, int w, int h, int color,
                              boolean center) {
        GuiComponentLabelViewport.draw(g, font, key, text, x, y, Math.max(12, w), Math.max(10, h),
                color, 1.0F, center, null);
    }

    private void drawCompleteCaption(GuiGraphics g, String text, int x, int y, int width, int color) {
        EditorLabelUi.draw(g, font, DochiGameEditorText.literal(text), x, y, Math.max(12, width), color, false);
    }

    /**
     * Order matches the keys read back below: each scroll field is replaced by the clamped offset
     * that completeRows recorded.
     */
    private void populateCompleteRows() {
        List<String> captions = new ArrayList<>();
        JsonArray states = array(activeStateProfile(), "states");
        for (JsonElement e : states) {
            // Non-object entries are still listed, as an empty name with minimum 0, so row indexes
            // stay aligned with the states array.
            JsonObject v = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            captions.add(string(v, "name", "") + "  [" + integer(v, "minPoints", 0) + "]");
        }
        stateViewport = completeRows("states", stateViewport, stateRows, captions, stateScroll, 14);
        stateScroll = fullRowOffsets.getOrDefault("states", 0);
        captions = new ArrayList<>();
        for (FactionCatalog f : factionCatalog()) {
            captions.add(f.name + "  [" + f.id + "]");
        }
        factionViewport = completeRows("factions", factionViewport, factionRows, captions, factionScroll, 30);
        factionScroll = fullRowOffsets.getOrDefault("factions", 0);
        captions = new ArrayList<>();
        for (int i : visibleManagedFactionIndexes()) {
            JsonObject f = availableFactions.get(i).getAsJsonObject();
            int id = integer(f, "id", -1);
            // A negative or missing id marks a faction that has not been assigned an id yet, shown
            // with the new badge instead of a number.
            captions.add(string(f, "name", "") + "  [" + (id < 0 ? tr("dochi.faction_editor.manage.new_badge") : "#" + id) + "]");
        }
        managedFactionViewport = completeRows("managed", managedFactionViewport, managedFactionRows, captions,
                managedFactionScroll, 14);
        managedFactionScroll = fullRowOffsets.getOrDefault("managed", 0);
    }

    /**
     * Regions are left, main and right columns. On the Statuses tab the right column stops 8 px
     * above the status preview, never shorter than 20.
     */
    private void reflowFullForms() {
        FactionLayout l = factionLayout();
        fullForms.begin(activeTab.name());
        fullForms.region(l.leftX() + 8, l.top() + 38, l.leftW() - 16, l.bottom() - l.top() - 46);
        fullForms.region(l.mainX() + 8, l.top() + 8, l.mainW() - 16, l.bottom() - l.top() - 16);
        int rightBottom = activeTab == Tab.STATUSES ? statusPreviewY(l) - 8 : l.bottom() - 8;
        fullForms.region(l.rightX() + 8, l.top() + 8, l.rightW() - 16,
                Math.max(20, rightBottom - l.top() - 8));
        for (FieldStyle f : fieldStyles) {
            // Each callback writes the placed position back into the style record, so the next
            // reflow starts from the moved layout.
            fullForms.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false, r -> { f.y = r.y(); EditorOwnerFormFlow.widget(f.box, r); });
        }
        for (MultilineFieldStyle f : multilineFieldStyles) {
            // The description alignment control is kept pinned just above the field's top-right
            // corner whenever the field moves.
            fullForms.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false, r -> { f.y = r.y(); EditorOwnerFormFlow.widget(f.box, r); if (f.box == multilineFields.get("presentation.description")) textAlignment.move("presentation.description", r.x() + r.width() - EditorTextAlignmentControl.buttonWidth(), r.y() - EditorTextAlignmentControl.buttonHeight()); });
        }
        for (StyledButton b : styledButtons) {
            Button nativeButton = b.button;
            if (nativeButton == null) continue;
            EditorFormStyle.State state = formStyles.get(b);
            // Same height rule as addButton: buttons at y 50 or lower and find buttons are fixed
            // at 20, others grow with their wrapped label.
            int h = b.y >= 50 && !EditorControlStyle.isFind(b.label)
                    ? EditorFormStyle.height(font, b.label, b.width,
                    state == null ? EditorFormStyle.Role.ACTION : state.role()) : 20;
            fullForms.add(nativeButton, b.x, b.y, b.width, b.height, h, b.label, false, r -> { b.x=r.x(); b.y=r.y(); b.width=r.width(); b.height=r.height(); EditorOwnerFormFlow.widget(nativeButton, r); });
        }
        for (TextLabel caption : labels) {
            fullForms.add(caption, caption.x, caption.y, caption.width, 10, 10, caption.text, true, r -> { caption.y=r.y(); caption.width=r.width(); });
        }
        for (ColorSwatchButton b : colorSwatchButtons) {
            fullForms.add(b.button, b.x, b.y, b.width, b.height, b.height, "", false, r -> { b.y=r.y(); EditorOwnerFormFlow.widget(b.button, r); });
        }
        // List viewports are added after all widgets so their callbacks can shift the already
        // built hit rows.
        addFormViewport("states", stateViewport, stateRows, v -> stateViewport = v);
        addFormViewport("managed", managedFactionViewport, managedFactionRows, v -> managedFactionViewport = v);
        addFormViewport("factions", factionViewport, factionRows, v -> factionViewport = v);
        fullForms.finish(font);
    }

    private void addFormViewport(String key, ListViewport viewport, List<HitRow> rows,
                                 Consumer<ListViewport> save) {
        if (viewport == null) return;
        // Holds the last applied y, so each callback shifts rows only by the change since the
        // previous placement, not since creation.
        int[] oldY = {viewport.y()};
        fullForms.add(key, viewport.x(), viewport.y(), viewport.width(), viewport.height(), viewport.height(), "", false, r -> {
            int dy = r.y() - oldY[0];
            oldY[0] = r.y();
            for (int i = 0; i < rows.size(); i++) {
                HitRow row = rows.get(i);
                // Clip bounds move with the row, otherwise rows would be clipped against the old
                // viewport position.
                rows.set(i, new HitRow(row.x(), row.y() + dy, row.width(), row.height(), row.index(),
                        row.clipTop + dy, row.clipBottom + dy));
            }
            save.accept(new ListViewport(viewport.x(), r.y(), viewport.width(), viewport.height(),
                    viewport.total(), viewport.visible()));
        });
    }

    /**
     * The width is first adjusted to the label, then held at least 24. The same height rule as
     * reflowFullForms applies; find buttons show their description as the message.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(24, width);
        int captionH = y >= 50 && !EditorControlStyle.isFind(label)
                ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION) : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, captionH, press));
        if (EditorControlStyle.isFind(label)) button.setMessage(DochiGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, captionH, label, false));
        return button;
    }

    private int compactButtonWidth(String label, int minimumWidth, int maximumWidth, int availableWidth) {
        return EditorControlSizing.boundedContentWidth(font.width(label == null ? "" : label),
                24, minimumWidth, maximumWidth, availableWidth);
    }

    private Button addColorSwatchButton(int x, int y, int width, String field, String fallbackColor,
                                            Button.OnPress press) {
        int safeWidth = Math.max(20, width);
        // Swatches are fixed at 20 px high. A null field becomes empty and a null fallback becomes
        // white.
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, 20, press));
        colorSwatchButtons.add(new ColorSwatchButton(button, x, y, safeWidth, 20,
                field == null ? "" : field, fallbackColor == null ? "#FFFFFF" : fallbackColor));
        return button;
    }

    /**
     * Width is at least 24 and max length at least 1. The initial value is set before loading
     * finishes, so it does not mark the draft dirty.
     */
    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = new EditorTextField(font, x, y, Math.max(24, width), 20, DochiGameEditorText.literal(key));
        setBoxBordered(box, false);
        setBoxMaxLength(box, Math.max(1, maxLength));
        setBoxValue(box, value);
        setBoxResponder(box, next -> {
            // Text changes made while the GUI picker is open do not count as edits.
            if (loaded && !guiPickerOpen) dirty = true;
        });
        fields.put(key, box);
        fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 20));
        return addRenderableWidget(box);
    }

    /**
     * Replaces the plain responder, so edits here also flag the catalog. Unlike addBox, this check
     * does not look at the GUI picker.
     */
    private EditBox addManagedBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = addBox(key, x, y, width, value, maxLength);
        setBoxResponder(box, next -> {
            if (loaded) {
                catalogDirty = true;
                dirty = true;
            }
        });
        return box;
    }

    /**
     * Size is at least 48 by 36. On the Presentation tab, editing the description also rewrites
     * the selected faction's presentation entry.
     */
    private MultiLineEditBox addMultilineBox(String key, int x, int y, int width, int height, String value, int maxLength) {
        MultiLineEditBox box = new EditorMultilineField(font, x, y, Math.max(48, width), Math.max(36, height),
                DochiGameEditorText.literal(key), DochiGameEditorText.literal(""));
        setMultilineMaxLength(box, Math.max(1, maxLength));
        setMultilineValue(box, value);
        setMultilineValueListener(box, next -> {
            if (loaded && !guiPickerOpen) dirty = true;
            if ("presentation.description".equals(key) && activeTab == Tab.PRESENTATION) {
                FactionCatalog selected = selectedCatalog(factionCatalog());
                if (selected != null) {
                    JsonObject entry = presentation(selected.id);
                    // The old text must be read before the description is overwritten, because
                    // style ranges are adjusted from the old text to the new text.
                    String before = string(entry, "description", "");
                    entry.add("descriptionStyles", FactionTextStyleSupport.adjustForEdit(
                            array(entry, "descriptionStyles"), before, next));
                    entry.addProperty("description", next == null ? "" : next);
                }
            }
        });
        multilineFields.put(key, box);
        multilineFieldStyles.add(new MultilineFieldStyle(box, x, y, Math.max(48, width), Math.max(36, height)));
        return addRenderableWidget(box);
    }

    /**
     * Returns the label height in 12 px lines, rounded up and at least 1. For example, a 20 px
     * label gives (20 + 11) / 12 = 2.
     */
    private int addWrappedLabels(int x, int y, int width, String value, int color) {
        String full = value == null ? "" : value;
        labels.add(new TextLabel(x, y, full, color, Math.max(12, width)));
        return Math.max(1, (EditorLabelUi.height(font, DochiGameEditorText.literal(full), Math.max(12, width)) + 11) / 12);
    }

    /**
     * Greedy word wrap. A single word wider than maxWidth stays on its own line unsplit. Blank
     * input yields one empty line, and the result is unmodifiable.
     */
    private List<String> wrapLabel(String value, int maxWidth) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) return List.of("");
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : clean.split("\\s+")) {
            String candidate = current.length() == 0 ? word : current + " " + word;
            if (current.length() != 0 && font.width(candidate) > maxWidth) {
                lines.add(current.toString());
                current.setLength(0);
                current.append(word);
            } else {
                current.setLength(0);
                current.append(candidate);
            }
        }
        if (current.length() > 0) lines.add(current.toString());
        return lines.isEmpty() ? List.of("") : List.copyOf(lines);
    }

    @Override
    protected void clearWidgets() {
        // Iterates a copy because removing a child changes the live children list.
        for (GuiEventListener child : List.copyOf(super.children())) removeWidget(child);
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    private void drawListScrollbar(GuiGraphics graphics, ListViewport viewport, int scroll, boolean dragging) {
        // The clip is chosen by which list this viewport is (identity comparison); anything else
        // uses the modal clip.
        boolean ownerClip = fullForms.clip(graphics, viewport == stateViewport ? "states"
                : viewport == factionViewport ? "factions" : viewport == managedFactionViewport ? "managed" : "modal");
        // Unclip runs in finally so every early return restores the clip state.
        try {
            if (viewport == null) return;
            ListScrollbar bar = viewport.scrollbar(scroll);
            if (!bar.visible()) return;
            // When the skin renderer draws the scrollbar, the flat fallback below is skipped.
            if (DrmUiSkinRenderer.drawClientScrollbar(graphics, bar.x(), bar.y(), bar.width(), bar.height(),
                    bar.thumbY(), bar.thumbHeight(), true, dragging)) return;
            graphics.fill(bar.x(), bar.y(), bar.x()+bar.width(), bar.y()+bar.height(), 1712396320);
            graphics.fill(bar.x(), bar.thumbY(), bar.x()+bar.width(), bar.thumbY()+bar.thumbHeight(),
                    dragging ? -5767312 : -9459457);
        } finally {
            fullForms.unclip(graphics, ownerClip);
        }
    }

    /**
     * Only the Statuses, Faction management and Presentation tabs have a list; other tabs never
     * start a drag.
     */
    private boolean beginListScrollbarDrag(double mouseX, double mouseY) {
        ListViewport viewport = activeTab == Tab.STATUSES ? stateViewport
                : activeTab == Tab.FACTION_MANAGEMENT ? managedFactionViewport
                : activeTab == Tab.PRESENTATION ? factionViewport : null;
        if (viewport == null) {
            return false;
        }
        int scroll = activeTab == Tab.STATUSES ? stateScroll
                : activeTab == Tab.FACTION_MANAGEMENT ? managedFactionScroll : factionScroll;
        ListScrollbar bar = viewport.scrollbar(scroll);
        if (!bar.contains(mouseX, mouseY)) {
            return false;
        }
        listScrollbarDragging = true;
        // Grabbing the thumb keeps the cursor's offset within it. Clicking the track elsewhere
        // centres the thumb on the cursor.
        listScrollbarGrabOffsetY = bar.thumbContains(mouseY) ? bar.grabOffset(mouseY) : bar.thumbHeight() / 2;
        updateListScrollFromMouse(mouseY);
        return true;
    }

    private void updateListScrollFromMouse(double mouseY) {
        ListViewport viewport = activeTab == Tab.STATUSES ? stateViewport
                : activeTab == Tab.FACTION_MANAGEMENT ? managedFactionViewport
                : activeTab == Tab.PRESENTATION ? factionViewport : null;
        if (viewport == null) {
            return;
        }
        // Rows are rebuilt only when the scroll value actually changes. The final branch is
        // reached only on the Presentation tab, because a null viewport returns above.
        int next = viewport.scrollFromMouse(mouseY, listScrollbarGrabOffsetY);
        if (activeTab == Tab.STATUSES) {
            if (stateScroll == next) {
                return;
            }
            stateScroll = next;
        } else if (activeTab == Tab.FACTION_MANAGEMENT) {
            if (managedFactionScroll == next) {
                return;
            }
            managedFactionScroll = next;
        } else {
            if (factionScroll == next) {
                return;
            }
            factionScroll = next;
        }
        populateCompleteRows();
    }

    private record FactionLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW) {
    }

    private record FactionCatalog(int id, String name, String color, boolean hidden) {
    }

    private static final class FieldStyle {
        private EditBox box;
        private int x;
        private int y;
        private int width;
        private int height;

        private FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        EditBox box() {
            return box;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }
    }

    private static final class MultilineFieldStyle {
        private MultiLineEditBox box;
        private int x;
        private int y;
        private int width;
        private int height;

        private MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        MultiLineEditBox box() {
            return box;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }
    }

    /**
     * A blank snapshot is ignored. On a parse or shape failure the draft is left as it was and the
     * error goes to the status line.
     */
    private void restoreUndoSnapshot(String json) {
        if (json == null || json.isBlank()) {
            return;
        }
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (parsed == null || !parsed.isJsonObject()) {
                throw new IllegalArgumentException("undo snapshot root is not an object");
            }
            // A deep copy keeps later edits from changing the parsed tree. The revision is reset
            // to the active one, whatever the snapshot held.
            draft = parsed.getAsJsonObject().deepCopy();
            draft.addProperty("revision", activeRevision);
            dirty = true;
            status = tr("dochi.faction_editor.status.unsaved");
            init();
        } catch (RuntimeException exception) {
            status = tr("dochi.faction_editor.status.validation_failed", safeMessage(exception));
        }
    }

    private List<GuiEventListener> inputWidgets() {
        List<GuiEventListener> result = new ArrayList<>();
        List<? extends GuiEventListener> childList = children();
        // While a blocking flyout is open, only children from the overlay start onward are
        // considered. overlayChildStart stays at MAX_VALUE until an overlay start is recorded.
        int from = blockingFlyoutOpen() ? baseEnd(overlayChildStart, childList.size()) : 0;
        for (int index = from; index < childList.size(); index++) {
            GuiEventListener listener = childList.get(index);
            if (listener instanceof EditBox || listener instanceof MultiLineEditBox) result.add(listener);
        }
        return result;
    }

    private boolean isOverlayChild(GuiEventListener listener) {
        if (listener == null || !blockingFlyoutOpen()) {
            return false;
        }
        List<? extends GuiEventListener> childList = children();
        int from = baseEnd(overlayChildStart, childList.size());
        for (int index = from; index < childList.size(); index++) {
            // Matches by identity, so only the exact child instance counts.
            if (childList.get(index) == listener) {
                return true;
            }
        }
        return false;
    }
}
