package net.pelrevel.dce.core.client;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final List<Label> labels = new ArrayList<>();
    private final List<Label> overlayLabels = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<ButtonHighlight> buttonHighlights = new ArrayList<>();
    private final List<ButtonHighlight> overlayHighlights = new ArrayList<>();
    private final List<EditBox> overlayBoxes = new ArrayList<>();
    private final List<ImportEntryCard> importEntryCards = new ArrayList<>();
    private final List<SelectEntryCard> selectEntryCards = new ArrayList<>();
    private final List<Label> scrollableLabels = new ArrayList<>();
    private final List<NodeRow> nodeRows = new ArrayList<>();
    private final List<RouteRow> routeRows = new ArrayList<>();
    private final List<ChoiceRow> choiceRows = new ArrayList<>();
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    private final List<ActionRow> actionRows = new ArrayList<>();
    private final List<BlueprintRect> sectionRules = new ArrayList<>();
    private final Map<String, MultiLineEditBox> multilineBoxes = new HashMap<>();
    private BlueprintRect blueprintDetailRect;
    private BlueprintRect dialogueSetCardRect;
    private BlueprintRect fileFlyoutRect;
    private BlueprintRect selectFlyoutRect;
    private String dynamicTextHelp = "";
    private int dynamicTextHelpColor = 11450309;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private BlueprintRect choicePulsePaletteRect;
    private BlueprintRect choicePulseSwatchRect;
    private int page;
    private String fileFlyoutMode;
    private String selectFlyoutKey;
    private int pageScroll;
    private int maxPageScroll;
    private BlueprintRect closeConfirmRect;
    private BlueprintRect deleteConfirmRect;

    @Environment(EnvType.CLIENT)
    private static final class Layout {
        final int left;
        final int top;
        final int width;
        final int height;
        final int sidebarWidth;
        final int mainX;
        final int mainWidth;

        Layout(int left, int top, int width, int height, int sidebarWidth, int mainX, int mainWidth) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.sidebarWidth = sidebarWidth;
            this.mainX = mainX;
            this.mainWidth = mainWidth;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height = 20;
        String label;
        boolean overlay;
        boolean disabled;

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay) {
            this(button, x, y, width, label, overlay, false);
        }

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.overlay = overlay;
            this.disabled = disabled;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ButtonHighlight {
        int x;
        int y;
        int width;
        int height;
        final int color;

        ButtonHighlight(int x, int y, int width, int height, int color) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ImportEntryCard {
        int x;
        int y;
        int width;
        int height;
        final String name;
        final Path path;
        final boolean selected;

        ImportEntryCard(int x, int y, int width, int height, String name, Path path, boolean selected) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.name = name;
            this.path = path;
            this.selected = selected;
        }

        boolean contains(double mouseX, double mouseY) {
            // Edges are inclusive.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * A 16 by 16 px hit box, 6 px in from the right edge and 5 px down from the top, with
         * inclusive edges.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Label {
        int x;
        int y;
        String text;
        /**
         * Placeholder size until a row layout sets width and height.
         */
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            this(x, y, text, 14212584);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }
    private final EditorOwnerFormFlow completeForm = new EditorOwnerFormFlow();
    private final EditorOwnerFormFlow completeOverlay = new EditorOwnerFormFlow();
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    /**
     * Keyed by instance, and refilled on every buildCompleteDialogueFlow.
     */
    private final Map<ButtonHighlight, StyledButton> completeHighlightOwners = new IdentityHashMap<>();
    private int completeCommandSelection = -1;
    private final Map<String, String> completeRowSelections = new HashMap<>();
    private final Map<String, EditBox> completeSearchBoxes = new HashMap<>();
    private final Map<String, NpcLabelRows> retainedRows = new HashMap<>();
    private final Map<String, FlowList> completeLists = new LinkedHashMap<>();
    /**
     * Identity maps keyed by the row object, so rows that compare equal still keep separate labels
     * and controls.
     */
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();
    private final Map<Object, FlowList> rowOwners = new IdentityHashMap<>();
    private final EditorLabelList completeCommandRows = new EditorLabelList();

    @Environment(EnvType.CLIENT)
    private record RowText(Label label, int dx, int dy, int width, int height) {}

    @Environment(EnvType.CLIENT)
    private record RowControl(StyledButton style, int dx, int dy, int width, int height) {}

    @Environment(EnvType.CLIENT)
    private final class RowPaint {
        final Object value;
        final int sourceX;
        final int sourceY;
        final int sourceW;
        final int sourceH;
        final List<RowText> texts = new ArrayList<>();
        final List<RowControl> controls = new ArrayList<>();
        int height;

        RowPaint(Object value) {
            this.value = value;
            sourceX = DialogueEditorScreen.rowInt(value, "x");
            sourceY = DialogueEditorScreen.rowInt(value, "y");
            sourceW = DialogueEditorScreen.rowInt(value, "width");
            sourceH = DialogueEditorScreen.rowInt(value, "height");
        }
    }

    @Environment(EnvType.CLIENT)
    private final class FlowList {
        final String key;
        final boolean overlay;
        final NpcLabelRows rows;
        final List<RowPaint> paints = new ArrayList<>();
        final EditorOwnerFormFlow.Rect source;
        EditorOwnerFormFlow.Rect actual;

        FlowList(String key, int x, int y, int width, int height, boolean overlay) {
            this.key = key;
            this.overlay = overlay;
            // Heights under 20 are raised to 20; actual starts as the same rect as source.
            source = actual = new EditorOwnerFormFlow.Rect(x, y, width, Math.max(20, height));
            // Row state is kept per key, so the same NpcLabelRows instance, including what reveal
            // set on it, outlives each FlowList rebuilt for that key.
            rows = DialogueEditorScreen.this.retainedRows.computeIfAbsent(key, rowKey -> new NpcLabelRows());
        }

        void move(EditorOwnerFormFlow.Rect rect) {
            actual = rect;
            // Heights are passed in paint order, so rows.cell(i) matches paints.get(i).
            List<Integer> heights = paints.stream().map(paint -> paint.height).toList();
            rows.bounds(rect.x(), rect.y(), rect.width(), rect.height(), heights);
            update();
        }

        void update() {
            for (int i = 0; i < paints.size(); i++) {
                RowPaint paint = paints.get(i);
                LabelFlowLayout.Cell cell = rows.cell(i);
                DialogueEditorScreen.rowRect(paint.value, cell.x(), cell.y(), cell.width(), cell.height());
                for (RowText text : paint.texts) {
                    Label label = text.label();
                    label.x = cell.x() + text.dx();
                    label.y = cell.y() + text.dy();
                    label.width = text.width();
                    label.height = text.height();
                }
                for (RowControl control : paint.controls) {
                    StyledButton style = control.style();
                    style.x = cell.x() + control.dx();
                    style.y = cell.y() + control.dy();
                    style.width = control.width();
                    style.height = control.height();
                    if (style.button != null) {
                        EditorOwnerFormFlow.widget(style.button,
                                new EditorOwnerFormFlow.Rect(style.x, style.y, style.width, style.height));
                    }
                }
                // Highlights copy the positions of their paired buttons, so they follow controls
                // moved here.
                DialogueEditorScreen.this.syncCompleteHighlights();
            }
        }
    }

    /**
     * Reflows a list's row text after label text may have changed. Texts with the same dy form one
     * band, in the order they are stored. Each new band starts 3 px below the tallest text of the
     * previous band, so a band of heights 9 and 18 at top 6 puts the next band at 27.
     */
    private void remeasureCompleteRows(FlowList list) {
        for (RowPaint paint : list.paints) {
            List<RowText> next = new ArrayList<>();
            int previous = Integer.MIN_VALUE;
            int top = 6;
            int bandTop = 6;
            int bandHeight = 0;
            for (RowText text : paint.texts) {
                if (text.dy() != previous) {
                    if (previous != Integer.MIN_VALUE) {
                        top = bandTop + bandHeight + 3;
                    }
                    bandTop = top;
                    bandHeight = 0;
                    previous = text.dy();
                }
                int rowHeight = EditorLabelUi.height(font, DochiGameEditorText.literal(text.label().text), text.width());
                next.add(new RowText(text.label(), text.dx(), bandTop, text.width(), rowHeight));
                bandHeight = Math.max(bandHeight, rowHeight);
            }
            paint.texts.clear();
            paint.texts.addAll(next);
            // A row never shrinks below its declared height. Otherwise it ends 6 px under the last
            // band, and each control needs 4 px clear below it.
            paint.height = Math.max(paint.sourceH, bandTop + bandHeight + 6);
            for (RowControl control : paint.controls) {
                paint.height = Math.max(paint.height, control.dy() + control.height() + 4);
            }
        }
        // Re-applies the current flowed rect, not the source, so the list keeps its placement
        // while cells are recomputed from the new heights.
        list.move(list.actual);
    }

    // Row geometry is read and written by field name, so every row type needs int x, y, width and height fields.
    private static int rowInt(Object value, String field) {
        try {
            // getDeclaredField sees only fields declared on the row's own class, not inherited
            // ones. A missing field surfaces as IllegalStateException.
            Field declared = value.getClass().getDeclaredField(field);
            declared.setAccessible(true);
            return declared.getInt(value);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Dialogue row geometry " + field, ex);
        }
    }

    private static void rowRect(Object value, int x, int y, int w, int h) {
        try {
            String[] names = {"x", "y", "width", "height"};
            int[] values = {x, y, w, h};
            // Fields are written in order, so if a later field is missing, the earlier ones are
            // already updated when the exception is thrown.
            for (int i = 0; i < names.length; i++) {
                Field declared = value.getClass().getDeclaredField(names[i]);
                declared.setAccessible(true);
                declared.setInt(value, values[i]);
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Dialogue row geometry", ex);
        }
    }

    private void syncCompleteHighlights() {
        for (Map.Entry<ButtonHighlight, StyledButton> pair : completeHighlightOwners.entrySet()) {
            ButtonHighlight highlight = pair.getKey();
            StyledButton button = pair.getValue();
            highlight.x = button.x;
            highlight.y = button.y;
            highlight.width = button.width;
            highlight.height = button.height;
        }
    }

    private void rowViewport(String key, int x, int y, int width, int height, boolean overlay) {
        // Minimum size is 32 by 20 px. Replacing an existing key keeps its first position in the
        // LinkedHashMap, and that order is the order lists are added to the flows.
        completeLists.put(key, new FlowList(key, x, y, Math.max(32, width), Math.max(20, height), overlay));
    }

    private void bindCompleteRows(String key, List<?> values) {
        FlowList list = completeLists.get(key);
        // Rows whose key has no viewport declared through rowViewport are ignored.
        if (list == null) {
            return;
        }
        List<Label> captions = list.overlay ? overlayLabels : labels;
        for (Object value : values) {
            RowPaint paint = new RowPaint(value);
            // rowOwners marks the row, its labels, its controls and their buttons. The general
            // loops in buildCompleteDialogueFlow then skip them, and they are placed only through
            // the row's cells.
            rowOwners.put(value, list);
            if (value instanceof ImportEntryCard card) {
                Label name = new Label(card.x + 12, card.y + 6, card.name, DrmUiTextColors.primary());
                captions.add(name);
            }
            List<Label> contained = new ArrayList<>(declaredRowLabels.getOrDefault(value, List.of()));
            if (value instanceof ImportEntryCard) {
                // Relies on the name label created just above being the last caption.
                contained.add(captions.get(captions.size() - 1));
            }
            // Sorted by y, then x, so labels sharing a y form one band in left-to-right order.
            contained.sort(Comparator.comparingInt((Label item) -> item.y).thenComparingInt(item -> item.x));
            List<StyledButton> controls = declaredRowControls.getOrDefault(value, List.of());
            int targetY = 6;
            int lastY = Integer.MIN_VALUE;
            int bandHeight = 0;
            int bandY = 6;
            for (Label label : contained) {
                if (label.y != lastY) {
                    if (lastY != Integer.MIN_VALUE) {
                        targetY = bandY + bandHeight + 3;
                    }
                    bandY = targetY;
                    bandHeight = 0;
                    lastY = label.y;
                }
                // Text may run to 26 px short of the row's right edge. It stops 6 px before any
                // label to its right on the same line (within 3 px of y), or any control to its
                // right within 10 px of y. With sourceX 100 and sourceW 200 the limit is 274; a
                // label at x 110 followed by one at x 180 gets width 64.
                int right = paint.sourceX + paint.sourceW - 26;
                for (Label next : contained) {
                    if (next != label && Math.abs(next.y - label.y) <= 3 && next.x > label.x) {
                        right = Math.min(right, next.x - 6);
                    }
                }
                for (StyledButton next : controls) {
                    if (Math.abs(next.y - label.y) <= 10 && next.x > label.x) {
                        right = Math.min(right, next.x - 6);
                    }
                }
                // Never narrower than 12 px, even when neighbours overlap.
                int width = Math.max(12, right - label.x);
                int height = EditorLabelUi.height(font, DochiGameEditorText.literal(label.text), width);
                // dx keeps the label's horizontal offset inside the row, but dy becomes the band
                // top, so wrapped text pushes later bands down.
                paint.texts.add(new RowText(label, label.x - paint.sourceX, bandY, width, height));
                rowOwners.put(label, list);
                bandHeight = Math.max(bandHeight, height);
            }
            int extent = bandY + bandHeight + 6;
            for (StyledButton control : controls) {
                // Controls are clipped to the list's declared width minus 10 from their row
                // offset, with at least 12 px. All sit 4 px below the row top, and the row grows
                // to the control height plus 8.
                int actualWidth = Math.max(12,
                        Math.min(control.width, list.source.width() - 10 - (control.x - paint.sourceX)));
                int controlHeight = EditorLabelUi.controlHeight(font, DochiGameEditorText.literal(control.label),
                        actualWidth, 8);
                paint.controls.add(new RowControl(control, control.x - paint.sourceX, 4, actualWidth, controlHeight));
                rowOwners.put(control, list);
                if (control.button != null) {
                    rowOwners.put(control.button, list);
                }
                extent = Math.max(extent, controlHeight + 8);
            }
            paint.height = Math.max(paint.sourceH, extent);
            list.paints.add(paint);
        }
        list.move(list.source);
        // If several rows report selected, the last one wins.
        int selected = -1;
        for (int i = 0; i < values.size(); i++) {
            if (rowSelected(values.get(i))) {
                selected = i;
            }
        }
        // Scroll the selected row into view only when the selection context has changed.
        String selection = page + ":" + currentName() + ":" + selected + ":" + values.size();
        // Map.put returns the previous context, so the first bind of a key always counts as a
        // change. reveal is called only when page, name, selected index or row count differ from
        // the last bind; a rebuild in the same context leaves the rows where they are.
        if (!selection.equals(completeRowSelections.put(key, selection)) && selected >= 0) {
            list.rows.reveal(selected);
            list.update();
        }
    }

    /**
     * "active" is checked before "selected". If a row declares active, its value is returned even
     * when false, and selected is never read. A field that exists but is not boolean makes
     * getBoolean throw IllegalArgumentException, which is not caught here.
     */
    private static boolean rowSelected(Object value) {
        for (String key : List.of("active", "selected")) {
            try {
                Field field = value.getClass().getDeclaredField(key);
                field.setAccessible(true);
                return field.getBoolean(value);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return false;
    }

    private void buildCompleteDialogueFlow() {
        Layout frame = layout();
        // Pairs each highlight with the first button within 2 px in x and y and within 4 px in
        // width. Overlay highlights pair only with overlay buttons; main highlights may pair with
        // any button.
        completeHighlightOwners.clear();
        for (ButtonHighlight highlight : buttonHighlights) {
            for (StyledButton style : styledButtons) {
                if (Math.abs(style.x - highlight.x) <= 2 && Math.abs(style.y - highlight.y) <= 2
                        && Math.abs(style.width - highlight.width) <= 4) {
                    completeHighlightOwners.put(highlight, style);
                    break;
                }
            }
        }
        for (ButtonHighlight highlight : overlayHighlights) {
            for (StyledButton style : styledButtons) {
                if (style.overlay && Math.abs(style.x - highlight.x) <= 2 && Math.abs(style.y - highlight.y) <= 2
                        && Math.abs(style.width - highlight.width) <= 4) {
                    completeHighlightOwners.put(highlight, style);
                    break;
                }
            }
        }
        if (page == 1 && !dynamicTextHelp.isBlank()) {
            MultiLineEditBox box = multilineBoxes.get("nodeText");
            if (box != null) {
                // The help text sits 12 px under the nodeText box and scrolls with the page.
                Label help = new Label(widgetX(box, 0), widgetY(box, 0) + widgetHeight(box, 48) + 12, dynamicTextHelp,
                        dynamicTextHelpColor);
                labels.add(help);
                scrollableLabels.add(help);
            }
        }
        // Cleared before binding, because binding refills it and the loops below use it to skip
        // row-owned items.
        rowOwners.clear();
        bindCompleteRows("node", nodeRows);
        bindCompleteRows("route", routeRows);
        bindCompleteRows("choice", choiceRows);
        bindCompleteRows("condition", conditionRows);
        bindCompleteRows("action", actionRows);
        bindCompleteRows("file", importEntryCards);
        bindCompleteRows("select", selectEntryCards);
        // Flow keys combine page and name, and flyout mode and key, so each context gets its own
        // key.
        completeForm.begin("dialogue:" + page + ":" + currentName());
        completeOverlay.begin("dialogue-overlay:" + fileFlyoutMode + ":" + selectFlyoutKey);
        // Scroll is reset on every rebuild.
        maxPageScroll = 0;
        pageScroll = 0;
        if (page == 6) {
            if (blueprintDetailRect != null) {
                completeForm.region(blueprintDetailRect.x + 8, blueprintDetailRect.y + 8,
                        blueprintDetailRect.width - 16, blueprintDetailRect.height - 16);
            }
        } else {
            // Page 2 uses route, 3 choice, 4 action and 0 condition. Any other page looks up ""
            // and gets no primary list unless one was declared under that key.
            FlowList primary = completeLists.get(page == 2 ? "route"
                    : page == 3 ? "choice" : page == 4 ? "action" : page == 0 ? "condition" : "");
            if (primary != null) {
                EditorOwnerFormFlow.Rect rect = primary.source;
                int right = rect.x() + rect.width() + 10;
                // The detail region starts above the list, 42 px on page 0 and 16 px otherwise,
                // but never above the content body. It spans from 10 px right of the list to 20 px
                // before the main area's right edge, at least 24 px wide.
                int detailTop = Math.max(contentBodyTop(frame), rect.y() - (page == 0 ? 42 : 16));
                completeForm.region(right, detailTop, Math.max(24, frame.mainX + frame.mainWidth - 20 - right),
                        Math.max(24, contentPanelBottom(frame) - detailTop));
                completeForm.region(rect.x(), rect.y(), rect.width(), rect.height());
            }
            FlowList nodes = completeLists.get("node");
            if (nodes != null) {
                completeForm.region(nodes.source.x(), nodes.source.y(), nodes.source.width(), nodes.source.height());
            }
            // When a node list exists, the sidebar region ends 2 px above it: it starts at top +
            // 58 and is nodes.y - top - 60 tall.
            completeForm.region(frame.left + 12, frame.top + 58, Math.max(24, frame.sidebarWidth - 8),
                    Math.max(24, nodes == null ? frame.height - 120 : nodes.source.y() - frame.top - 60));
            completeForm.region(frame.mainX + 8, contentBodyTop(frame), frame.mainWidth - 20,
                    Math.max(24, contentPanelBottom(frame) - contentBodyTop(frame)));
            completeForm.region(frame.mainX + 8, frame.top + 58, frame.mainWidth - 20, contentOriginTop(frame) - frame.top - 64);
            completeForm.region(frame.mainX + 8, contentOriginTop(frame) + 4, frame.mainWidth - 20, 20);
        }
        // Only one modal defines the overlay region. Precedence is file flyout, select flyout,
        // delete confirm, close confirm.
        BlueprintRect modal = fileFlyoutRect != null ? fileFlyoutRect
                : selectFlyoutRect != null ? selectFlyoutRect
                : deleteConfirmRect != null ? deleteConfirmRect : closeConfirmRect;
        if (modal != null) {
            completeOverlay.region(modal.x + 8, modal.y + 6, modal.width - 16, modal.height - 12);
        }
        for (FlowList list : completeLists.values()) {
            EditorOwnerFormFlow flow = list.overlay ? completeOverlay : completeForm;
            EditorOwnerFormFlow.Rect rect = list.source;
            flow.add(list, rect.x(), rect.y(), rect.width(), rect.height(), rect.height(), "", false, list::move);
        }
        for (StyledButton style : styledButtons) {
            if (rowOwners.containsKey(style)) {
                continue;
            }
            EditorOwnerFormFlow flow = style.overlay ? completeOverlay : completeForm;
            // The preferred height is the wrapped label height. Find controls and buttons 24 px
            // wide or less keep their own height instead.
            int height = !EditorControlStyle.isFind(style.label) && style.width > 24
                    ? EditorLabelUi.controlHeight(font, DochiGameEditorText.literal(style.label), style.width, 8)
                    : style.height;
            // Keyed by the widget when there is one, otherwise by the style itself.
            Object key = style.button == null ? style : style.button;
            flow.add(key, style.x, style.y, style.width, style.height, height, style.label, false, bounds -> {
                style.x = bounds.x();
                style.y = bounds.y();
                style.width = bounds.width();
                style.height = bounds.height();
                if (style.button != null) {
                    EditorOwnerFormFlow.widget(style.button, bounds);
                }
                syncCompleteHighlights();
            });
        }
        for (FieldStyle field : fieldStyles) {
            // A field joins the overlay flow only when its box is in overlayBoxes. Multiline
            // fields below always use the main form.
            EditorOwnerFormFlow flow = overlayBoxes.contains(field.box) ? completeOverlay : completeForm;
            flow.add(field.box, field.x, field.y, field.width, field.height, field.height, "", false, bounds -> {
                field.x = bounds.x();
                field.y = bounds.y();
                field.width = bounds.width();
                field.height = bounds.height();
                EditorOwnerFormFlow.widget(field.box, bounds);
            });
        }
        for (MultilineFieldStyle field : multilineFieldStyles) {
            completeForm.add(field.box, field.x, field.y, field.width, field.height, field.height, "", false, bounds -> {
                field.x = bounds.x();
                field.y = bounds.y();
                field.width = bounds.width();
                field.height = bounds.height();
                EditorOwnerFormFlow.widget(field.box, bounds);
                // Keeps the alignment buttons just above the top-right corner of nodeText.
                if (field.box == multilineBoxes.get("nodeText")) {
                    textAlignment.relocate("nodeText", bounds.x() + bounds.width() - EditorTextAlignmentControl.buttonWidth(),
                            bounds.y() - EditorTextAlignmentControl.buttonHeight());
                }
            });
        }
        for (Label label : labels) {
            if (!rowOwners.containsKey(label)) {
                addCompleteCaption(completeForm, label, labels, frame);
            }
        }
        for (Label label : overlayLabels) {
            if (!rowOwners.containsKey(label)) {
                addCompleteCaption(completeOverlay, label, overlayLabels, frame);
            }
        }
        for (BlueprintRect rule : sectionRules) {
            completeForm.add(rule, rule.x, rule.y, rule.width, rule.height, rule.height, "", false, bounds -> {
                rule.x = bounds.x();
                rule.y = bounds.y();
                rule.width = bounds.width();
                rule.height = bounds.height();
            });
        }
        if (dialogueSetCardRect != null) {
            BlueprintRect card = dialogueSetCardRect;
            // The preferred height is the set name wrapped to the card width minus 24 (at least
            // 1), plus 16.
            completeForm.add(card, card.x, card.y, card.width, card.height,
                    EditorLabelUi.height(font, DochiGameEditorText.literal(currentSetName()),
                    Math.max(1, card.width - 24)) + 16, currentSetName(), false, bounds -> {
                card.x = bounds.x();
                card.y = bounds.y();
                card.width = bounds.width();
                card.height = bounds.height();
            });
        }
        if (choicePulsePaletteRect != null) {
            addCompleteDecoration(choicePulsePaletteRect);
        }
        if (choicePulseSwatchRect != null) {
            addCompleteDecoration(choicePulseSwatchRect);
        }
        completeForm.finish(font);
        completeOverlay.finish(font);
    }

    private void addCompleteDecoration(BlueprintRect rect) {
        completeForm.add(rect, rect.x, rect.y, rect.width, rect.height, rect.height, "", false, bounds -> {
            rect.x = bounds.x();
            rect.y = bounds.y();
            rect.width = bounds.width();
            rect.height = bounds.height();
        });
    }
}
