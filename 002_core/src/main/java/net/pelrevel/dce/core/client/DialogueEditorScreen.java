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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;
import net.pelrevel.dce.core.EditorDefaultSettings;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueListSelection;
import net.pelrevel.dce.core.dialogue.DialogueNodeSearch;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.time.LocalDateTime;
import java.util.Locale;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.pelrevel.dce.core.dialogue.DialogueChoicePulse;
import net.pelrevel.dce.core.dialogue.DialogueChoiceTextSize;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import com.google.gson.JsonNull;
import java.io.InputStream;
import net.pelrevel.dce.core.DochiSafePaths;
import net.pelrevel.dce.core.api.client.ConditionTargetPickerRegistry;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.dialogue.DialogueQuestAction;
import net.pelrevel.dce.core.api.DialogueActionJsonPicker;
import net.pelrevel.dce.core.api.DialogueActionJsonPickerRegistry;
import net.pelrevel.dce.core.api.client.DialogueActionTargetPickerRegistry;
import net.pelrevel.dce.core.dialogue.DialogueActionPanel;
import net.minecraft.util.FormattedCharSequence;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import com.google.gson.JsonParser;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.dialogue.DialogueEditorDirtyTracker;
import net.pelrevel.dce.core.dialogue.DialogueNodeCopyService;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import java.util.Arrays;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import com.mojang.brigadier.CommandDispatcher;
import org.lwjgl.glfw.GLFW;
import com.mojang.brigadier.tree.CommandNode;
import java.lang.reflect.Method;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.pelrevel.dce.core.api.client.EditorResizeBarUi;
import net.pelrevel.dce.core.dialogue.DialogueDocumentService;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import java.util.regex.Matcher;
import java.nio.file.StandardOpenOption;
import net.pelrevel.dce.core.DialogueSetNamePolicy;
import net.pelrevel.dce.core.dialogue.DialogueEditorSelection;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.client.player.LocalPlayer;
import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Whence;

/**
 * Lays out the fields for dialogue conditions and route actions, and normalizes their data.
 */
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
        /**
         * Screen-space frame for one layout pass. The sidebar's right edge is at left + 8 +
         * sidebarWidth.
         */
        final int left; final int top; final int width; final int height; final int sidebarWidth; final int mainX; final int mainWidth;
        Layout(int left, int top, int width, int height, int sidebarWidth, int mainX, int mainWidth) {
            this.left = left; this.top = top; this.width = width; this.height = height; this.sidebarWidth = sidebarWidth; this.mainX = mainX; this.mainWidth = mainWidth;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        /**
         * Height is always 20 when created, because neither constructor sets it.
         */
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
            // Labels without an explicit colour use the standard light text colour.
            this(x, y, text, 0xD8DDE8);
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

    /**
     * The starting -1 never equals a real index, so the first preview draw reveals the selected
     * row.
     */
    private int completeCommandSelection = -1;
    private final Map<String, String> completeRowSelections = new HashMap<>();
    /**
     * This keeps search boxes from the last build, keyed like the boxes map, so a rebuild can
     * reuse them.
     */
    private final Map<String, EditBox> completeSearchBoxes = new HashMap<>();
    private final Map<String, NpcLabelRows> retainedRows = new HashMap<>();
    /**
     * Insertion order decides which list is offered wheel, click and drag input first.
     */
    private final Map<String, FlowList> completeLists = new LinkedHashMap<>();
    /**
     * Identity maps keyed by the row object, so rows that compare equal still keep separate labels
     * and controls.
     */
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();
    /**
     * Keys are labels, buttons and widgets compared by identity. Two distinct objects with equal
     * contents are never merged.
     */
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

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String SET_EXPORT_FILE = "dialogue_set.json";

    /**
     * The index into this array is the value of `page`, so reordering it changes which page each
     * number means (for example, 6 is Blueprint).
     */
    private static final String[] PAGES = {"Info", "Text", "Routes", "Choices", "Actions", "FX/GUI", "Blueprint"};
    /**
     * The order sets the options shown by the route mode selector. "and" is the default there.
     */
    private static final String[] LOGIC_MODES = {"and", "or"};
    private static final String[] LINK_MODES = {"internal"};
    private static final String[] CONDITION_OPS = {"==", "!=", ">", ">=", "<", "<="};
    private static final String[] TAG_CONDITION_OPS = {"has", "not"};
    private static final String[] ITEM_CONDITION_OPS = {"has", "not", ">=", "<=", "==", "!=", ">", "<"};
    private static final String[] FTB_CONDITION_OPS = {"completed", "started", "not_completed", "not_started"};
	/**
	 * The default passed with each select button matches the first entry of its array. Reordering
	 * an array changes which op is shown first.
	 */
	private static final String[] ACTION_TAG_OPS = new String[] { "add", "remove" };
    private static final String[] ACTION_ITEM_OPS = {"give", "take", "set"};
    private static final String[] ACTION_FACTION_OPS = {"add", "take", "set"};
    private static final String[] ACTION_ADVANCEMENT_OPS = {"grant", "revoke"};
    private static final String[] ACTION_GECKO_PLAYBACK = {"once", "loop", "hold_last"};
    private static final String[] MONEY_OPS = {"add", "remove", "set"};
    /**
     * "default" is also the fallback when guiSource is unset.
     */
    private static final String[] GUI_SOURCES = {"default", "custom"};
    /**
     * Options are shown in this order in the FX type selector.
     */
    private static final String[] CHOICE_FX_TYPES = {"image", "entity", "item", "sound"};
    private static final int SELECT_VISIBLE_ROWS = 6;
    private static final String ROUTE_ADDON_JSON_KEY = "route.addonJson";
    private static final String ACTION_ADDON_JSON_KEY = "action.addonJson";
    /**
     * Limits how many FTB quest search results are kept.
     */
    private static final int FTB_SEARCH_RESULT_LIMIT = 160;
    /**
     * Matches a standalone run of 8 to 16 hex digits. For example, "0A1B2C3D" matches, while a
     * 7-digit run or a run joined to other letters does not.
     */
    private static final Pattern FTB_HEX_ID_PATTERN = Pattern.compile("\\b[0-9A-Fa-f]{8,16}\\b");

    @Environment(EnvType.CLIENT)
    private static final class ImportEntry {
        final String name;
        final Path path;

        ImportEntry(String name, Path path) {
            this.name = name;
            this.path = path;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            // Edges are inclusive, so a rect 10 wide accepts 11 pixel columns, from x to x+10.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class MultilineFieldStyle {
        final MultiLineEditBox box;
        int x;
        int y;
        int width;
        int height;

        MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Holds the full text and the character count used with streamText; chars is at least 4 when
     * built through addStreamingButton.
     */
    @Environment(EnvType.CLIENT)
    private static final class StreamButton {
        final Button button;
        final String text;
        final int chars;

        StreamButton(Button button, String text, int chars) {
            this.button = button;
            this.text = text;
            this.chars = chars;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        final EditBox box;
        int x;
        int y;
        int width;
        int height;

        FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * A save request whose id has not been assigned yet is marked with -1.
     */
    private static final long SAVE_REQUEST_ID_PENDING_ASSIGNMENT = -1L;

    private void addCompleteCaption(EditorOwnerFormFlow flow, Label label, List<Label> peers, Layout l) {
        // This is the default right edge before any clamping. Captions in the top 50 px span the
        // whole panel less 12. Sidebar captions stop 4 px past the sidebar. Main-area captions
        // stop 20 px short of the main area's right edge.
        int right = label.y < l.top + 50 ? l.left + l.width - 12
                : label.x < l.mainX ? l.left + l.sidebarWidth + 4 : l.mainX + l.mainWidth - 20;
        // Page 6 is "Blueprint" in PAGES. A caption that starts at or past the detail panel's left
        // edge must stop inside that panel, not at the main area's edge.
        if (page == 6 && blueprintDetailRect != null && label.x >= blueprintDetailRect.x) {
            right = blueprintDetailRect.x + blueprintDetailRect.width - 12;
        }
        // Overlay captions are bounded by whichever overlay box is open, checked in this order:
        // file flyout, select flyout, delete confirm, close confirm. If none is open, the
        // layout-based edge stays.
        if (peers == overlayLabels) {
            BlueprintRect rect = fileFlyoutRect != null ? fileFlyoutRect
                    : selectFlyoutRect != null ? selectFlyoutRect
                    : deleteConfirmRect != null ? deleteConfirmRect : closeConfirmRect;
            if (rect != null) {
                right = rect.x + rect.width - 16;
            }
        }
        // Shrink the caption so it ends 6 px before the nearest item to its right on the same row.
        // Row-owned labels are skipped because their own list places them.
        for (Label other : peers) {
            // Labels count as the same row within 4 px of y. Buttons and fields below use a looser
            // 10 px because they are taller.
            if (other != label && !rowOwners.containsKey(other) && Math.abs(other.y - label.y) <= 4 && other.x > label.x) {
                right = Math.min(right, other.x - 6);
            }
        }
        for (StyledButton b : styledButtons) {
            // Only buttons on the same layer (overlay or page) can cut the caption short. A page
            // button never narrows an overlay caption.
            if (!rowOwners.containsKey(b) && b.overlay == (peers == overlayLabels) && Math.abs(b.y - label.y) <= 10
                    && b.x > label.x) {
                right = Math.min(right, b.x - 6);
            }
        }
        for (FieldStyle f : fieldStyles) {
            if (overlayBoxes.contains(f.box) == (peers == overlayLabels) && Math.abs(f.y - label.y) <= 10
                    && f.x > label.x) {
                right = Math.min(right, f.x - 6);
            }
        }
        // Worked example: a caption at x=100 and a button at x=180 give right=174 and width 74.
        // The width never drops below 12, even if something sits closer.
        label.width = Math.max(12, right - label.x);
        // The flow may move or resize the caption. This callback copies the final box back into
        // the label, so drawing and hit tests use the flowed position.
        flow.add(label, label.x, label.y, label.width, 10, 10, label.text, true, r -> {
            label.x = r.x();
            label.y = r.y();
            label.width = r.width();
            label.height = r.height();
        });
    }

    /**
     * While a modal overlay is open, all input goes to the overlay form. The page form underneath
     * receives nothing.
     */
    private EditorOwnerFormFlow activeCompleteForm() { return hasModalOverlay() ? completeOverlay : completeForm; }
    /**
     * A row-owned widget is live only when three things hold: its list is on the active layer, the
     * point is inside the list's row viewport, and the form accepts the list itself. A free widget
     * is checked directly against the form.
     */
    private boolean completeAllows(Object key, double x, double y) {
        FlowList list = rowOwners.get(key);
        return list == null ? activeCompleteForm().allows(key, x, y) : list.overlay == hasModalOverlay()
                && list.rows.contains(x, y) && activeCompleteForm().allows(list, x, y);
    }
    /**
     * Returns how many clip levels were pushed: 0, 1 or 2. A row-owned key always gets the list's
     * row clip, plus the form clip if that applied. Pass the result to completeUnclip to balance
     * the stack.
     */
    private int completeClip(GuiGraphics g, Object key) {
        FlowList list = rowOwners.get(key);
        // A free key belongs to the overlay form if it is in any overlay list. A row-owned key
        // follows its list's overlay flag.
        EditorOwnerFormFlow form = list == null
                ? !overlayLabels.contains(key) && !overlayBoxes.contains(key) && !overlayButtons.contains(key)
                ? completeForm : completeOverlay : list.overlay ? completeOverlay : completeForm;
        boolean clipped = form.clip(g, list == null ? key : list);
        if (list != null) { list.rows.clip(g); return clipped ? 2 : 1; }
        return clipped ? 1 : 0;
    }
    private void completeUnclip(GuiGraphics g, int count) {
        // Each counted level is undone with the same pair of calls. Popping fewer levels than
        // completeClip pushed leaves later drawing clipped.
        while (count-- > 0) { g.flush(); g.disableScissor(); }
    }
    private void drawCompleteCaption(GuiGraphics g, Label label) {
        int clipped = completeClip(g, label);
        // The finally block keeps the clip stack balanced even if drawing the caption throws.
        try {
            EditorLabelUi.draw(g, font, DochiGameEditorText.literal(label.text),
                    label.x, label.y, label.width, label.color, false);
        } finally { completeUnclip(g, clipped); }
    }
    /**
     * Wheel input is offered in a fixed order, and the first consumer wins. The order is: the
     * command preview while the command box is focused, multiline boxes (only with no overlay),
     * label overflow, row lists on the active layer, then the form.
     */
    private boolean completeWheel(double x, double y, double delta) {
        if (commandPreviewRect != null && isCommandInputFocused() && commandPreviewRect.contains(x, y)) {
            return completeCommandRows.wheel(x, y, delta);
        }
        if (!hasModalOverlay()) for (MultiLineEditBox box : multilineBoxes.values()) {
            if (completeAllows(box, x, y) && inside(x, y, widgetX(box, 0), widgetY(box, 0),
                    widgetWidth(box, 1), widgetHeight(box, 1))
                    && invokeMouseScrolled(box, x, y, 0, delta)) return true;
        }
        if (completeLabels.wheelOverflow(x, y, delta)) return true;
        for (FlowList list : completeLists.values()) {
            if (list.overlay == hasModalOverlay() && activeCompleteForm().allows(list, x, y)
                    && list.rows.wheel(x, y, delta)) { list.update(); return true; }
        }
        return activeCompleteForm().wheel(x, y, delta);
    }
    private boolean completeClick(double x, double y, int button) {
        if (completeLabels.clicked(x, y, button)) return true;
        for (FlowList list : completeLists.values()) {
            if (list.overlay == hasModalOverlay() && activeCompleteForm().allows(list, x, y)
                    && list.rows.click(x, y, button)) { list.update(); return true; }
        }
        return activeCompleteForm().click(x, y, button);
    }
    private boolean completeDrag(double x, double y, int button) {
        if (completeLabels.dragged(x, y, button) || completeCommandRows.mouseDragged(x, y, button)) return true;
        // Drag goes to every list, whatever the layer, so a drag that started in a list keeps
        // tracking after the pointer leaves it.
        for (FlowList list : completeLists.values()) if (list.rows.drag(x, y, button)) { list.update(); return true; }
        return activeCompleteForm().drag(x, y, button);
    }
    private boolean completeRelease(int button) {
        // The non-short-circuit | makes every component see the release even if an earlier one
        // already handled it. With ||, later drag states would stay stuck.
        boolean result = completeLabels.released(button) | completeForm.release(button)
                | completeOverlay.release(button) | completeCommandRows.mouseReleased(button);
        for (FlowList list : completeLists.values()) result |= list.rows.release(button);
        return result;
    }
    private void drawCompleteBars(GuiGraphics g, boolean overlay) {
        // Each list's scrollbar is drawn under its form's clip for that list. The form draws after
        // the bars, so form chrome sits on top.
        for (FlowList list : completeLists.values()) if (list.overlay == overlay) {
            boolean clip = (overlay ? completeOverlay : completeForm).clip(g, list);
            list.rows.drawBar(g); (overlay ? completeOverlay : completeForm).unclip(g, clip);
        }
        if (overlay) completeOverlay.draw(g); else completeForm.draw(g);
    }

    /**
     * These sound catalog caches are static, so they are shared by every editor screen instance
     * and outlive a closed screen.
     */
    private static String[] cachedSoundAssetIds = new String[0];
    private static String[] cachedSoundNamespaces = new String[0];
    private static long cachedSoundAssetIdsAt;
    private static boolean soundAssetCatalogReady;

    private final int entityId;
    private final DialogueDocument draft;
    private final EditorJsonPipeline jsonPipeline;
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * Node list buttons are tracked by identity, not equals.
     */
    private final Set<Button> nodeListButtons = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Buttons whose full text is kept as the button message while the styled label is refreshed
     * from it on each update.
     */
    private final List<StreamButton> streamButtons = new ArrayList<>();
    private final List<Button> overlayButtons = new ArrayList<>();
    /**
     * Sound instances the sound manager accepted, kept so a stop can end each one directly.
     * Emptied only by stopTrackedSoundPreviews.
     */
    private final List<SoundInstance> activeSoundPreviews = new ArrayList<>();
    private final List<ImportEntry> serverDialogueSetEntries = new ArrayList<>();
    private final List<ImportEntry> serverGuiEntries = new ArrayList<>();
    private String requestedDialogueGuiPath = "";
    private JsonObject editorDefaults = EditorDefaultSettings.clientRoot();
    private String[] serverShopIds = new String[0];
    private String[] serverTeleporterIds = new String[0];
    private final Set<String> requestedAddonJsonKinds = new LinkedHashSet<>();
    private FtbQuestEntry[] ftbQuestCache;
    private final List<StyledButton> scrollableButtons = new ArrayList<>();
    private final List<GuiEventListener> scrollableWidgets = new ArrayList<>();

    private final List<BlueprintCard> blueprintCards = new ArrayList<>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private final Map<String, MultiLineEditBox> relayoutMultilineBoxes = new HashMap<>();
    private final ClientCommandCompletion commandCompletion = new ClientCommandCompletion();
    private EditBox commandInputBox;
    private final List<String> commandPreviewSuggestions = new ArrayList<>();
    private String commandPreviewQuery;
    private int commandPreviewSelectedIndex;
    private BlueprintRect commandPreviewRect;
    private boolean commandPreviewGuideOnly;
    private BlueprintRect blueprintGraphRect;
    /** Selects the saved-sets sidebar as the clipboard paste target. */
    private Button dialogueSetPanelTargetButton;
    private final ApplyManager applyManager = new ApplyManager();
    /**
     * Id of the last preview, used by stopSoundPreview to target that sound. Empty means no
     * preview has been recorded.
     */
    private String lastPreviewSoundId = "";
    private int dynamicTextHelpX;
    private BlueprintRect textStyleRect;
    private final EditorHoverTextController hoverText = new EditorHoverTextController();
    private BlueprintRect textStylePaletteRect;
    private BlueprintRect textStyleHexRect;
    private BlueprintRect textStyleCopyRect;
    private BlueprintRect textStylePasteRect;
    private boolean draggingChoicePulsePalette;
    private BlueprintRect textStyleBoldRect;
    private BlueprintRect textStyleItalicRect;
    private BlueprintRect textStyleUnderlineRect;
    private BlueprintRect textStyleStrikeRect;
    private BlueprintRect textStyleApplyRect;
    private BlueprintRect textStyleClearRect;
    private BlueprintRect textStyleCloseRect;
    private EditBox textStyleHexBox;

    /**
     * -1 means no text range is selected. Start and end are set together.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    private int textStyleR = 255;
    private int textStyleG = 255;
    private int textStyleB = 255;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    private boolean textStyleClearPending;
    private boolean draggingNodeTextSelection;
    /** True when Dialogue Sets is the latest explicit copy/paste target; false means Nodes. */
    private boolean dialogueSetPasteTargetSelected;
    /**
     * A linked set, so selected node names keep the order in which they were added.
     */
    private final LinkedHashSet<String> selectedNodeNames = new LinkedHashSet<String>();
    private final LinkedHashSet<String> nodeSelectionDragVisited = new LinkedHashSet<>();
    private boolean draggingNodeSelection;
    private boolean nodeSelectionDragTargetState;
    private final LinkedHashSet<String> recentlyPastedNodeNames = new LinkedHashSet<>();
    private long recentlyPastedUntil;
    private String clipboardList = "";
    private String clipboardOwner = "";
    private int nodeListOffset;
    private String nodeSearch = "";
    private String linkedNodeAnchor = "";
    private int nodeConditionIndex;
    private int routeIndex;
    private int routeConditionIndex;
    private int choiceIndex;
    private int choiceConditionIndex;
    private int actionIndex;
    private boolean setsCollapsed;
    private boolean utilCollapsed;
    private int fileFlyoutScroll;
    private String importSelectedPath;
    private int selectFlyoutScroll;
    private boolean draggingSelectScrollbar;
    private boolean draggingFileFlyoutScrollbar;
    private int selectScrollbarGrabOffsetY;
    private int fileFlyoutScrollbarGrabOffsetY;
    private int selectFlyoutX;
    private int selectFlyoutY;
    private int selectFlyoutWidth;
    private String selectPendingValue;
    private String selectFlyoutSearch;

    /**
     * The result depends on both the search text and the linked-node anchor. Either one being
     * non-blank filters the list.
     */
    private List<String> visibleNodeNames() {
        return DialogueNodeSearch.names(draft, nodeSearch, linkedNodeAnchor, DialogueEditorScreen::translateKey);
    }

    private boolean nodeFilterActive() {
        return !nodeSearch.isBlank() || !linkedNodeAnchor.isBlank();
    }

    /**
     * The node list's scroll position, row selection and any list drag all refer to the previous
     * filtered rows, so they are cleared when the filter changes.
     */
    private void resetNodeFilterScroll() {
        NpcLabelRows rows = retainedRows.get("node");
        if (rows != null) rows.reset();
        completeRowSelections.remove("node");
        clearListDrag();
    }

    /**
     * Raw field text, parsed only when a preview plays. Blank or unparsable text falls back to 1.
     */
    private String selectSoundVolume = "1";
    private String selectSoundPitch = "1";
    private String selectSoundNamespaceFilter = "";
    /**
     * Sound namespaces keep insertion order and hold no duplicates.
     */
    private final Set<String> selectedSoundNamespaces = new LinkedHashSet<String>();
    private boolean soundNamespaceListOpen;
    private String draggingBlueprintName = "";
    private double draggingBlueprintOffsetX;
    private double draggingBlueprintOffsetY;
    private boolean blueprintDragMoved;
    /**
     * An empty type and index -1 mean no list drag is in progress.
     */
    private String draggingListType = "";
    private String draggingListOwner = "";
    private int draggingListFromIndex = -1;
    private int draggingListTargetIndex = -1;
    private double draggingListStartX;
    private double draggingListStartY;
    private boolean draggingListMoved;
    private double blueprintZoom = 1.0d;
    private boolean draggingPageScrollbar;
    private int pageScrollbarGrabOffsetY;
    private boolean choicesFolded;
    private boolean conditionsFolded;
    private boolean actionsFolded;
    private int choiceEditorSection;
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private boolean serverDefaultsRequested;
    private boolean localDefaultsLoaded;
    private boolean defaultDialogueGuiChecked;
    private BlueprintRect closeDiscardRect;
    private BlueprintRect closeCancelRect;
    private boolean deleteConfirmOpen;
    private String deleteConfirmTarget = "";
    private BlueprintRect deleteConfirmYesRect;
    private BlueprintRect deleteConfirmCancelRect;
    private boolean forceClosing;
    private int sidebarWidthPreference;
    private boolean draggingSidebarResize;
    private int sidebarResizeGrabOffsetX;
    private boolean sidebarResizeHasPendingNodeName;
    /**
     * Holds the node-name field value read when a sidebar resize begins. It is only meaningful
     * while sidebarResizeHasPendingNodeName is true, and is reset to empty on release.
     */
    private String sidebarResizePendingNodeName = "";
    private long sidebarResizeLastLayoutNanos;
    private long pendingServerSaveRequestId;
    private String pendingServerSaveSnapshot = "";
    private String pendingServerSaveSetName = "";
    private boolean closeAfterPendingSave;
    private String[] soundFilterSource;
    private String[] soundFilterResult;

    /**
     * The page comes from session memory. Every other piece of restored state starts at zero,
     * empty or false.
     */
    DialogueEditorScreen(int entityId, DialogueDocument document) {
        this(entityId, document, EditorSessionMemory.dialoguePage(), 0, 0, 0, 0, 0, 0, 0, false, false, "",
                0, "", "", 0, 0, 0, 0, "", "", 0, false, false, false, "", false);
    }

    /**
     * A null document opens an empty draft. The page is restored from session memory, and the
     * import flyout opens first.
     */
    static DialogueEditorScreen openLoadDialogue(int entityId, DialogueDocument document) {
        return new DialogueEditorScreen(entityId, document == null ? DialogueDocument.empty() : document.copy(),
                EditorSessionMemory.dialoguePage(), 0, 0, 0, 0, 0, 0, 0, false, false, "import", 0, "", "",
                0, 0, 0, 0, "", "", 0, false, false, false,
                "", false);
    }

    /**
     * The JSON source is cleared so a later save does not target the file that was loaded before.
     */
    static DialogueEditorScreen openCreateDialogue(int entityId) {
        EditorSessionMemory.clearJsonSource();
        return new DialogueEditorScreen(entityId, newDialogueSetDocument(newDialogueSetId()), 0, 0, 0, 0,
                0, 0, 0, 0, false, false, "create", 0, "", "", 0, 0, 0, 0, "", "", 0, false, false,
                false, "", false);
    }

    /** Builds an empty document whose set registry, scope and nodes all belong to the given set. */
    private static DialogueDocument newDialogueSetDocument(String setId) {
        // The same cleaned id is used for the registry, the scope, the active set and every node's
        // meta.setName, so the new document holds exactly one set.
        String cleanId = sanitizeSetName(setId);
        DialogueDocument document = DialogueDocument.empty();
        JsonObject root = document.root();
        JsonArray sets = new JsonArray();
        sets.add(cleanId);
        root.add("setRegistry", sets);
        root.addProperty("selectedSetScope", cleanId);
        root.addProperty("activeSet", cleanId);
        JsonObject nodes = document.nodes();
        for (String nodeName : nodes.keySet()) {
            JsonElement element = nodes.get(nodeName);
            // Entries that are not objects have no meta to tag and are skipped.
            if (element != null && element.isJsonObject()) {
                DialogueDocument.object(element.getAsJsonObject(), "meta").addProperty("setName", cleanId);
            }
        }
        // Clamping runs after the edits so the returned document is already normalized.
        document.clamp();
        return document;
    }

    /**
     * The id is built from the local clock to the second, so two sets created in the same second
     * get the same id. Locale.ROOT keeps the digits ASCII and zero-padded.
     */
    private static String newDialogueSetId() {
        LocalDateTime now = LocalDateTime.now();
        return String.format(Locale.ROOT, "dialogue_%04d%02d%02d_%02d%02d%02d",
                now.getYear(), now.getMonthValue(), now.getDayOfMonth(), now.getHour(), now.getMinute(), now.getSecond());
    }

    static DialogueEditorScreen reopenChoiceFx(int entityId, DialogueDocument document, String nodeName,
            int choiceIndex) {
        // The current node is switched only when the trimmed name exists among the nodes.
        // Otherwise the document's own current node stays.
        DialogueDocument next = (document == null ? DialogueDocument.defaults() : document).copy();
        String node = nodeName == null ? "" : nodeName.trim();
        if (!node.isBlank() && next.nodes().has(node)) {
            next.root().addProperty("current", node);
        }
        // Page 3 is the Choices tab. A negative choice index becomes 0.
        DialogueEditorScreen screen = new DialogueEditorScreen(entityId, next, 3, 0, 0, 0, 0,
                Math.max(0, choiceIndex), 0, 0, false, false, "", 0, "", "", 0, 0, 0, 0, "", "", 0, false,
                false, false, "", false);
        // This is set after construction because the constructor takes no section argument.
        screen.choiceEditorSection = 2;
        return screen;
    }

    /**
     * Every entry point funnels through here. Indices and scroll offsets are floored at 0 and the
     * page is clamped to a valid tab. selectFlyoutX and selectFlyoutY are kept as given, so they
     * may be negative.
     */
    private DialogueEditorScreen(int entityId, DialogueDocument document, int page, int nodeListOffset,
            int nodeConditionIndex, int routeIndex, int routeConditionIndex, int choiceIndex,
            int choiceConditionIndex, int actionIndex, boolean setsCollapsed, boolean utilCollapsed, String fileFlyoutMode,
            int fileFlyoutScroll, String importSelectedPath, String selectFlyoutKey, int selectFlyoutScroll, int selectFlyoutX,
            int selectFlyoutY, int selectFlyoutWidth, String selectPendingValue, String selectFlyoutSearch,
            int pageScroll, boolean choicesFolded, boolean conditionsFolded, boolean actionsFolded,
            String savedSnapshot, boolean closeConfirmOpen) {
        super(DochiGameEditorText.literal("Dochi RPG Maker"));
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        // bindWorld gets null when getInstance returns null.
        DialogueNodeClipboard.bindWorld(minecraft == null ? null : minecraft.level);
        this.entityId = entityId;
        this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        // The screen edits its own copy, so changes never reach the caller's document until saved.
        // A null document falls back to the defaults.
        this.draft = (document == null ? DialogueDocument.defaults() : document).copy();
        this.sidebarWidthPreference = DialogueEditorUiState.loadSidebarWidth(gameDirectory(), 166);
        // The zoom is stored as a whole percent. For example, 100 gives 1.0, 250 is clamped to 1.6
        // and 40 to 0.6.
        this.blueprintZoom = clampDouble(DialogueDocument.intValue(draft.root(), "blueprintZoom", 100) / 100.0, 0.6, 1.6);
        this.page = clamp(page, 0, PAGES.length - 1);
        this.nodeListOffset = Math.max(0, nodeListOffset);
        this.nodeConditionIndex = Math.max(0, nodeConditionIndex);
        this.routeIndex = Math.max(0, routeIndex);
        this.routeConditionIndex = Math.max(0, routeConditionIndex);
        this.choiceIndex = Math.max(0, choiceIndex);
        this.choiceConditionIndex = Math.max(0, choiceConditionIndex);
        this.actionIndex = Math.max(0, actionIndex);
        this.setsCollapsed = setsCollapsed;
        this.utilCollapsed = utilCollapsed;
        this.fileFlyoutMode = fileFlyoutMode == null ? "" : fileFlyoutMode;
        this.fileFlyoutScroll = Math.max(0, fileFlyoutScroll);
        this.importSelectedPath = importSelectedPath == null ? "" : importSelectedPath;
        this.selectFlyoutKey = selectFlyoutKey == null ? "" : selectFlyoutKey;
        this.selectFlyoutScroll = Math.max(0, selectFlyoutScroll);
        this.selectFlyoutX = selectFlyoutX;
        this.selectFlyoutY = selectFlyoutY;
        this.selectFlyoutWidth = Math.max(0, selectFlyoutWidth);
        this.selectPendingValue = selectPendingValue == null ? "" : selectPendingValue;
        this.selectFlyoutSearch = selectFlyoutSearch == null ? "" : selectFlyoutSearch;
        this.pageScroll = Math.max(0, pageScroll);
        this.choicesFolded = choicesFolded;
        this.conditionsFolded = conditionsFolded;
        this.actionsFolded = actionsFolded;
        // A blank snapshot means nothing was saved yet, so the current state counts as saved and
        // the screen opens unmodified.
        this.savedSnapshot = savedSnapshot != null && !savedSnapshot.isBlank() ? savedSnapshot : currentSnapshot();
        // Undo starts from the state as opened, so the first undo cannot step back past it.
        this.undoHistory.reset(currentSnapshot());
        this.closeConfirmOpen = closeConfirmOpen;
        EditorSessionMemory.rememberDialoguePage(this.page);
    }

    @Override
    protected void init() {
        completeLists.clear();
        rowOwners.clear();
        declaredRowLabels.clear();
        declaredRowControls.clear();
        try {
            // The snapshot is taken before the draft is clamped or normalized below. Skipping it
            // while an undo is restored keeps the restore from being recorded as a new step.
            if (!restoringUndoSnapshot) {
                undoHistory.record(currentSnapshot());
            }
            clearScreenWidgets();
            draft.clamp();
            requestEditorDefaultsIfNeeded();
            normalizeSingleSet();
            enforceSingleStart();
            pruneNodeSelection();
            // If normalization hid the current tab, page 4 falls back to page 3 and any other page
            // falls back to page 0.
            if (!pageVisible(page)) {
                page = page == 4 ? 3 : 0;
            }
            EditorSessionMemory.rememberDialoguePage(page);
            labels.clear();
            overlayLabels.clear();
            streamButtons.clear();
            styledButtons.clear();
            formStyles.clear();
            nodeListButtons.clear();
            fieldStyles.clear();
            multilineFieldStyles.clear();
            buttonHighlights.clear();
            overlayHighlights.clear();
            overlayButtons.clear();
            overlayBoxes.clear();
            importEntryCards.clear();
            selectEntryCards.clear();
            scrollableLabels.clear();
            scrollableButtons.clear();
            scrollableWidgets.clear();
            blueprintCards.clear();
            nodeRows.clear();
            routeRows.clear();
            choiceRows.clear();
            conditionRows.clear();
            actionRows.clear();
            sectionRules.clear();
            textStyleRect = null;
            textAlignment.reset();
            textStylePaletteRect = null;
            textStyleHexRect = null;
            textStyleCopyRect = null;
            textStylePasteRect = null;
            choicePulsePaletteRect = null;
            choicePulseSwatchRect = null;
            draggingChoicePulsePalette = false;
            textStyleBoldRect = null;
            textStyleItalicRect = null;
            textStyleUnderlineRect = null;
            textStyleStrikeRect = null;
            textStyleApplyRect = null;
            textStyleClearRect = null;
            textStyleCloseRect = null;
            textStyleHexBox = null;
            textStyleStart = -1;
            textStyleEnd = -1;
            textStyleClearPending = false;
            draggingNodeTextSelection = false;
            blueprintDetailRect = null;
            blueprintGraphRect = null;
            dialogueSetCardRect = null;
            dialogueSetPanelTargetButton = null;
            fileFlyoutRect = null;
            selectFlyoutRect = null;
            dynamicTextHelp = "";
            // Search boxes are kept across rebuilds so their text and focus survive.
            for (String key : List.of("fileFlyoutSearch", "selectSearch", "nodeSearch")) {
                EditBox existing = boxes.get(key);
                if (existing != null) {
                    completeSearchBoxes.put(key, existing);
                }
            }
            boxes.clear();
            multilineBoxes.clear();
            commandCompletion.cancel();
            commandInputBox = null;
            commandPreviewSuggestions.clear();
            commandPreviewQuery = null;
            commandPreviewSelectedIndex = 0;
            commandPreviewRect = null;

            Layout l = layout();
            buildTopbar(l);

            // The Blueprint page has no sidebar, utility panel or section tabs, and its content is
            // not part of the page scroll.
            if (page == 6) {
                buildBlueprintPage(l.left + 20, l.top + 58, l.width - 40);
                // While the delete confirmation is open, the file, select and close overlays are
                // not built.
                if (deleteConfirmOpen) {
                    buildDeleteConfirmOverlay(l);
                    return;
                }
                buildFileFlyout(l);
                buildSelectFlyout(l);
                buildCloseConfirmOverlay(l);
                return;
            }
            buildSidebar(l);
            buildUtility(l);
            buildGlobalCompatibility(l);
            buildSectionTabs(l);
            labels.add(new Label(l.mainX + 12, contentOriginTop(l) + 4, pageTitle(page), 0xFFFFFF));

            // Everything the page adds from here on scrolls with the page.
            int labelStart = labels.size();
            int buttonStart = styledButtons.size();
            // The start indices mark what existed before buildPage. Only what buildPage adds is
            // copied into the scrollable lists.
            int childStart = children().size();
            buildPage(l);
            scrollableLabels.addAll(labels.subList(labelStart, labels.size()));
            scrollableButtons.addAll(styledButtons.subList(buttonStart, styledButtons.size()));
            List<? extends GuiEventListener> currentChildren = children();
            for (int i = childStart; i < currentChildren.size(); i++) {
                scrollableWidgets.add(currentChildren.get(i));
            }
            updatePageScrollLimit(l);
            if (deleteConfirmOpen) {
                buildDeleteConfirmOverlay(l);
                return;
            }
            buildFileFlyout(l);
            buildSelectFlyout(l);
            buildCloseConfirmOverlay(l);
        } finally {
            // This is in finally so the complete-flow lists are rebuilt after early returns and
            // after exceptions alike.
            buildCompleteDialogueFlow();
        }
    }

    private void buildTopbar(Layout l) {
        int y = 16;
        // Each action that leaves or rebuilds the screen first calls syncVisibleFields, so text
        // typed into open fields is written to the draft before the widgets are discarded.
        EditorNavigationButtons.add(this, this::addButton, this::syncVisibleFields);
        addButton(68, y, 20, net.pelrevel.dce.core.DochiGameEditorText.translate("dochi.hud_maker.button.editors"), b -> {
            syncVisibleFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, draft));
        });
        addButton(94, y, 20, net.pelrevel.dce.core.DochiGameEditorText.translate("dochi.hud_maker.button.create_new"), b -> EditorGuiScaleGuard.openEditorScreen(openCreateDialogue(entityId)));
        addButton(120, y, 20, net.pelrevel.dce.core.DochiGameEditorText.translate("dochi.hud_maker.button.load"), b -> {
            syncVisibleFields();
            // The list request goes out before the rebuild. The import flyout opens now and fills
            // in when the listing arrives.
            jsonPipeline.requestList("dialogue_set");
            fileFlyoutMode = "import";
            fileFlyoutScroll = 0;
            importSelectedPath = "";
            selectFlyoutKey = "";
            selectFlyoutSearch = "";
            reopen(page);
        });
        // A protected set still shows Save, but disabled. Save As remains available.
        if (currentDialogueSaveProtected()) {
            addDisabledButton(146, y, 20, "Save");
        } else {
            addButton(146, y, 20, net.pelrevel.dce.core.DochiGameEditorText.translate("dochi.hud_maker.button.save"), b -> quickSave());
        }
        addButton(172, y, 20, net.pelrevel.dce.core.DochiGameEditorText.translate("dochi.hud_maker.button.save_as"), b -> {
            syncVisibleFields();
            fileFlyoutMode = "export";
            fileFlyoutScroll = 0;
            importSelectedPath = "";
            selectFlyoutKey = "";
            reopen(page);
        });
        addButton(198, y, 20, DochiGameEditorText.translate("dochi.hud_maker.button.reset"),
                button -> resetDialogueDraft());
        int actionX = 228;
        // Apply UI is shown only with an entity id of 0 or more. It shifts the help button right
        // by 78.
        if (entityId >= 0) {
            addButton(actionX, y, 70,
                    DochiGameEditorText.translateOrFallback("dochi.editor.topbar.apply_ui", "Apply UI"),
                    button -> requestApplyUi());
            actionX += 78;
        }
        addButton(actionX, y, 20, "?", b -> {
            syncVisibleFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this));
        });
    }

    /**
     * The root object is emptied and refilled in place, so the final draft and anything holding
     * its root keep the same object.
     */
    private void resetDialogueDraft() {
        syncVisibleFields();
        JsonObject root = draft.root();
        JsonObject defaults = DialogueDocument.defaults().root();
        // The keys are copied first because removing while iterating the live key set would throw
        // ConcurrentModificationException.
        for (String key : new ArrayList<>(root.keySet())) {
            root.remove(key);
        }
        for (Map.Entry<String, JsonElement> entry : defaults.entrySet()) {
            // Deep copies keep the draft from sharing JSON elements with the defaults tree. Null
            // values are stored as JsonNull.
            root.add(entry.getKey(), entry.getValue() == null ? com.google.gson.JsonNull.INSTANCE : entry.getValue().deepCopy());
        }
        page = 0;
        nodeListOffset = 0;
        nodeSearch = "";
        linkedNodeAnchor = "";
        nodeConditionIndex = 0;
        routeIndex = 0;
        routeConditionIndex = 0;
        choiceIndex = 0;
        choiceConditionIndex = 0;
        actionIndex = 0;
        fileFlyoutMode = "";
        selectFlyoutKey = "";
        pageScroll = 0;
        choicesFolded = false;
        conditionsFolded = false;
        actionsFolded = false;
        closeConfirmOpen = false;
        showStatus("Dialogue draft reset to defaults.");
        // The rebuild records a new undo snapshot, so the reset itself can be undone.
        reopen(0);
    }

    @Override
    public void onClose() {
        // Closing goes through the close request unless a forced close is under way.
        if (!forceClosing) {
            requestClose();
            return;
        }
        // This is reached only on a forced close. Completion is cancelled and the editor lock is
        // released before the screen closes.
        commandCompletion.cancel();
        DochiGameEditorNetwork.releaseEditor(entityId);
        super.onClose();
    }

    @Override
    public void removed() {
        // This runs when the screen is removed, however it closes, so the dropdown layer and
        // pending completions never outlive the screen.
        EditorDropdownLayer.close(this);
        commandCompletion.cancel();
        super.removed();
    }
    private void buildSidebar(Layout l) {
        int x = l.left + 16;
        // Keeps the content at least 20 wide even when the sidebar is narrower than the 16-pixel
        // inset.
        int contentWidth = Math.max(20, l.sidebarWidth - 16);
        int y = l.top + 58;
        if (setsCollapsed) {
            // In collapsed mode only the expand button and a one-letter label are built. The
            // return skips the set card, node list and panel paste-target button.
            addButton(x, y - 6, Math.max(20, contentWidth), ">", button -> {
                syncVisibleFields();
                setsCollapsed = false;
                reopen(page);
            });
            labels.add(new Label(x + 6, y + 24, "S", 0x8db7ff));
            return;
        }
        labels.add(new Label(
                x,
                y,
                DochiGameEditorText.translate(
                        "dochi.editor.ui.dialogue_sets_ca1720"),
                0x8db7ff));
        addButton(x + contentWidth - 28, y - 6, 28, "<", button -> {
            syncVisibleFields();
            setsCollapsed = true;
            reopen(page);
        });
        y += 24;
        int setFilterHeight = 24;
        dialogueSetCardRect = new BlueprintRect(x, y, contentWidth, setFilterHeight);
        y += setFilterHeight + 6;

        // Two buttons share a row with a 6-pixel gap. For example, contentWidth 206 gives half =
        // 100.
        int half = (contentWidth - 6) / 2;
        addButton(x, y, half, DochiGameEditorText.translate(
                "dochi.editor.ui.general_d26b46"), button -> {
            syncVisibleFields();
            addNode("general");
            reopen(0);
        });
        addButton(x + half + 6, y, half, DochiGameEditorText.translate(
                "dochi.editor.ui.start_0b83cc"), button -> {
            syncVisibleFields();
            selectOrCreateStart();
            reopen(0);
        });
        y += 24;

        if(!visibleNodeNames().isEmpty()) {
            addButton(x, y, half, tr("copy_nodes", "Copy"), button -> copySelectedNodes());
        } else {
            addDisabledButton(x, y, half, tr("copy_nodes", "Copy"));
        }
        // Paste is enabled only when Dialogue Sets is the latest chosen paste target and the
        // clipboard holds something.
        if(dialogueSetPasteTargetSelected && !DialogueNodeClipboard.isEmpty()) {
            addButton(x + half + 6, y, half, tr("paste_nodes", "Paste"), button -> pasteCopiedNodes());
        } else {
            addDisabledButton(x + half + 6, y, half, tr("paste_nodes", "Paste"));
        }
        y += 24;
        String clipboardStatus = DialogueNodeClipboard.isEmpty()
                ? tr("clipboard_status_empty", "Clipboard: empty")
                : tr("clipboard_status", "Clipboard:") + " " + DialogueNodeClipboard.size();
        labels.add(new Label(x, y + 1, clipboardStatus,
                DialogueNodeClipboard.isEmpty() ? 0xaeb7c5 : 0xa7ff70));
        y += 15;

        // The emptiness guard matters because containsAll on an empty list is always true. Without
        // it, an empty filter would show "Clear" instead of "Select All".
        boolean allSelected = !visibleNodeNames().isEmpty()
                && selectedNodeNames.containsAll(visibleNodeNames());
        addButton(x, y, half,
                allSelected ? tr("clear_selection", "Clear") : tr("select_all", "Select All"),
                button -> {
            if (allSelected) {
                clearNodeSelection();
            } else {
                selectAllNodes();
            }
        });
        addButton(x + half + 6, y, half, tr("delete_current", DochiGameEditorText.translate(
                "dochi.editor.labels.delete_f6fdbe")), button -> {
            syncVisibleFields();
            deleteCurrentNode();
            reopen(0);
        });
        y += 30;
        EditBox search = addBox("nodeSearch", x, y, Math.max(24, contentWidth - 26), nodeSearch, 160);
        ((EditorTextField) search).placeholder(DochiGameEditorText.literal(tr("node_search", "Search nodes or text")));
        addButton(x + contentWidth - 20, y, 20, "X", button -> {
            syncVisibleFields();
            nodeSearch = "";
            setBoxValue(search, "");
            resetNodeFilterScroll();
            refreshCurrentScreenFocus("nodeSearch");
        });
        y += 24;
        addButton(x, y, contentWidth,
                tr("node_links", "Linked nodes")
                        + (linkedNodeAnchor.isBlank() ? "" : ": " + linkedNodeAnchor), button -> {
            syncVisibleFields();
            // This toggles the filter. A blank anchor pins the current node, and a set anchor is
            // cleared.
            linkedNodeAnchor = linkedNodeAnchor.isBlank() ? currentName() : "";
            resetNodeFilterScroll();
            reopen(page);
        });
        // This styles the last entry of styledButtons, so it must come directly after the
        // addButton call it styles. The switch shows as on while an anchor is set.
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.SWITCH, !linkedNodeAnchor.isBlank()));
        y += 26;
        List<String> names = visibleNodeNames();
        String nodeHeading = DochiGameEditorText.translate(
                "dochi.editor.ui.nodes_72b0d9")
                + " (" + names.size() + "/" + nodeNames().size() + ")";
        if(names.isEmpty()) {
            nodeHeading += " — " + tr("node_search_empty", "No matching nodes");
        }
        labels.add(new Label(x, y, nodeHeading, 0x8db7ff));
        int listTop = y + 15;
        int listBottom = contentPanelBottom(l);
        final int slotHeight = 24;
        nodeListOffset = 0;
        // The viewport is kept at least 24 tall even when the panel bottom is above listTop.
        rowViewport("node", x, listTop, contentWidth, Math.max(24, listBottom - listTop), false);

        String current = currentName();

        for(int i = 0; i < names.size(); i++) {
                // Record list sizes before the row is built so everything added for this row can
                // be sliced out afterward.
                int completeLabelStart = labels.size();
                int completeButtonStart = styledButtons.size();
            // nodeListOffset is set to 0 just above, so this reads names in order from the first.
            String name = names.get(nodeListOffset + i);
            JsonObject node = nodeByName(name);
            boolean active = name.equals(current);
            boolean selected = selectedNodeNames.contains(name);
            String prefix = active && selected ? ">+" : (active ? "> " : (selected ? "+ " : "  "));
            String typeLabel = nodeTypeLabel(node);
            String label = prefix + name;
            String nodeName = name;
            // Rows are 24 apart and 22 tall, leaving a 2-pixel gap. For example, i = 2 puts the
            // row at listTop + 48.
            final int by = listTop + i * slotHeight;
            final int buttonX = x;
            final int buttonWidth = contentWidth;
            nodeRows.add(new NodeRow(
                    x,
                    by,
                    contentWidth,
                    slotHeight - 2,
                    nodeListOffset + i,
                    nodeName,
                    active));
            addNodeListButton(buttonX, by, buttonWidth, name + "  /  " + typeLabel, active, button -> {
                syncVisibleFields();
                // Selecting a row only rewrites the draft's "current" property. Nested selection
                // is reset so it does not carry over to the new node.
                draft.root().addProperty("current", nodeName);
                resetNestedSelection();
                reopen(page);
            });
            if(active) {
                // The highlight is 20 tall, not the row's 22, so it matches the button rather than
                // the row slot.
                buttonHighlights.add(new ButtonHighlight(buttonX, by, buttonWidth, 20, 0xff9dc5ff));
            }
                Object completeRow = nodeRows.get(nodeRows.size() - 1);
                // subList is a live view of a list that keeps growing. List.copyOf freezes this
                // row's slice so later additions can't change or invalidate it.
                declaredRowLabels.put(completeRow,
                        List.copyOf(labels.subList(completeLabelStart, labels.size())));
                declaredRowControls.put(completeRow,
                        List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));
        }
        BlueprintRect panel = dialogueSetsPanelRect(l);
        // This invisible button spans the whole sets panel. Clicking anywhere on it makes Dialogue
        // Sets the paste target.
        dialogueSetPanelTargetButton = (Button) addRenderableWidget(new SilentButton(
                panel.x, panel.y, panel.width, panel.height,
                button -> selectDialogueSetPanelPasteTarget()));
    }

    private void buildUtility(Layout l) {
        int y = l.top + 58;
        int x = l.mainX + 12;
        int right = l.mainX + l.mainWidth - 12;
        labels.add(new Label(
                x,
                y,
                DochiGameEditorText.translate("dochi.editor.ui.set_folder_tools_1c1a1b"),
                0x8db7ff));
        int buttonY = y + 10;
        int buttonLimit = Math.min(620, Math.max(220, right - x - 10));
        labels.add(new Label(x + 6, buttonY + 6, defaultSetFolder(), -1));
    }

    private void buildFileFlyout(Layout l) {
        // fileFlyoutMode must never be null, since isBlank is called on it directly. A blank mode
        // means no flyout is shown.
        if (fileFlyoutMode.isBlank()) {
            return;
        }
        // Export and create share the Save As layout, and only the title and button text differ.
        if ("export".equals(fileFlyoutMode) || "create".equals(fileFlyoutMode)) {
            buildExportFlyout(l);
            return;
        }
        boolean importing = "import".equals(fileFlyoutMode);
        boolean guiSearch = "guiSearch".equals(fileFlyoutMode);
        boolean listMode = importing || guiSearch;
        // The search text comes from the live field, falling back to the stored search, and is
        // then trimmed. Modes without a list get an empty string.
        String searchText = listMode ? firstNonBlank(
                fieldOr("fileFlyoutSearch", selectFlyoutSearch), "").trim() : "";
        List<ImportEntry> entries = importing
                ? filteredImportEntries(importEntries(), searchText)
                : guiSearch ? filteredImportEntries(guiSearchEntries(), searchText) : List.of();
        EditorFlyoutUi.LoadLayout loadLayout = listMode ? EditorJsonViewer.layout(
                editorWidth(), editorHeight()) : null;
        int visible = listMode ? EditorJsonViewer.visibleRows(loadLayout) : 0;
        // The non-list flyout is a third of mainWidth, clamped to 300..420. For example, mainWidth
        // 900 gives 300, and 1500 gives 420 instead of 500.
        int width = listMode ? loadLayout.width()
                : Math.min(420, Math.max(300, l.mainWidth / 3));
        int height = listMode ? loadLayout.height() : 112;
        int x = listMode ? loadLayout.x() : l.mainX + l.mainWidth - width - 12;
        int y = listMode ? loadLayout.y() : l.top + 112;
        fileFlyoutRect = new BlueprintRect(x, y, width, height);
        boolean creating = "create".equals(fileFlyoutMode);
        String action = importing
                ? DochiGameEditorText.translate(
                        "dochi.editor.labels.load_ddcb77")
                : guiSearch
                ? DochiGameEditorText.translate(
                        "dochi.editor.labels.use_1d4d43")
                : creating
                ? DochiGameEditorText.translate(
                        "dochi.editor.labels.create_6e157c")
                : DochiGameEditorText.translate(
                        "dochi.editor.labels.save_as_ae3a12");
        overlayLabels.add(new Label(
                listMode ? loadLayout.titleX() : x + 18,
                listMode ? loadLayout.titleY() : y + 14,
                importing
                        ? DochiGameEditorText.translate(
                                "dochi.editor.labels.load_dialogue_set_9e2feb")
                        : guiSearch
                        ? DochiGameEditorText.translate(
                                "dochi.editor.labels.search_gui_json_3099e1")
                        : creating
                        ? DochiGameEditorText.translate(
                                "dochi.editor.labels.create_dialogue_set_e65b65")
                        : DochiGameEditorText.translate(
                                "dochi.editor.labels.save_dialogue_set_as_6ddb6c"),
                listMode ? 0xffa7ff70 : 0xffffff));
        if (listMode) {
            overlayLabels.add(new Label(loadLayout.extensionX(),
                    loadLayout.extensionY() + 5,
                    guiSearch ? "Available GUI files" : "Available sets",
                    0xffa7ff70));
            EditBox search = addOverlayBox("fileFlyoutSearch",
                    loadLayout.searchX(),
                    loadLayout.searchY(), loadLayout.searchWidth(), searchText, 96);
            search.setHint(Component.literal(
                    DochiGameEditorText.translateOrFallback(
                            "dochi.editor.select.search", "Search")));
            selectFlyoutSearch = searchText;
        }
        if (listMode) {
            int listY = loadLayout.listY();
            fileFlyoutScroll = 0;
            rowViewport("file", loadLayout.listX(), listY, loadLayout.listWidth(),
                    loadLayout.listHeight(), true);
            // For example, 12 entries with 8 visible rows allow a scroll of at most 4.
            int maxScroll = Math.max(0, entries.size() - visible);
                fileFlyoutScroll = clamp(fileFlyoutScroll, 0, maxScroll);
            if (entries.isEmpty()) {
                overlayLabels.add(new Label(loadLayout.listX() + 4, listY + 4,
                        guiSearch
                        ? DochiGameEditorText.translate(
                                "dochi.editor.labels.no_gui_json_files_found_7dd6c4")
                        : DochiGameEditorText.translate(
                                "dochi.editor.labels.no_saved_set_folders_517b8f"),
                        0xaeb7c5));
            } else {
                // importSelectedPath must not be null. When it is blank, the first entry is chosen
                // so the action button has a path.
                if (importSelectedPath.isBlank()) {
                    importSelectedPath = entries.get(0).path.toString();
                }
                for (int i = 0; i < entries.size(); i++) {
                    // Same slicing as the node rows, but over overlayLabels, because flyout text
                    // lives in the overlay list.
                    int completeLabelStart = overlayLabels.size();
                    int completeButtonStart = styledButtons.size();
                    // The entry index is offset by scroll, but the on-screen slot below uses i.
                    // Stop once the index runs past the list.
                    int index = fileFlyoutScroll + i;
                    if (index >= entries.size()) break;
                    ImportEntry entry = entries.get(index);
                    EditorJsonViewer.RowRect row = EditorJsonViewer.row(loadLayout, i);
                    boolean selected = entry.path.toString().equals(importSelectedPath);
                    importEntryCards.add(new ImportEntryCard(row.x(),
                            row.y(), row.width(), row.height(), entry.name,
                            entry.path, selected));
                    Object completeRow = importEntryCards.get(importEntryCards.size() - 1);
                    declaredRowLabels.put(completeRow,
                            List.copyOf(overlayLabels.subList(completeLabelStart,
                                    overlayLabels.size())));
                    declaredRowControls.put(completeRow,
                            List.copyOf(styledButtons.subList(completeButtonStart,
                                    styledButtons.size())));
                }
            }
        } else {
            overlayLabels.add(new Label(x + 18, y + 56,
                    DochiGameEditorText.translate("screen.dochi_rpg_maker.npc_basic.texture_picker.folder")));
            overlayLabels.add(new Label(x + 78, y + 56, defaultSetFolder(), -1));
        }
        if (importing) {
            addOverlayButton(loadLayout.destructiveX(),
                    loadLayout.footerY(), loadLayout.destructiveWidth(),
                    DochiGameEditorText.translate("dochi.editor.labels.delete_f6fdbe"), button -> {
                syncVisibleFields();
                promptDeleteDialogueSet(firstNonBlank(importSelectedPath, currentSetName()));
                init();
            });
        }
        int actionX = listMode ? loadLayout.primaryX() : x + width - 206;
        int actionY = listMode ? loadLayout.footerY() : y + height - 30;
        int actionW = listMode ? loadLayout.primaryWidth() : 92;
        addOverlayButton(actionX, actionY, actionW, action, button -> {
            syncVisibleFields();
            // With no selected entry, the action falls back to the current set name.
            String selectedPath = firstNonBlank(importSelectedPath, currentSetName());
            if (importing) {
                jsonPipeline.requestLoad("dialogue_set", selectedPath);
            } else if(guiSearch) {
                // The search text is stored before the flyout closes, so it survives applying.
                // Cancel clears it.
                selectFlyoutSearch = fieldOr("fileFlyoutSearch", selectFlyoutSearch);
                applyGuiSearch(importSelectedPath);
            } else {
                exportDraft(defaultSetFolder());
            }
            // Closing always resets mode, scroll and selection so the next flyout starts
            // unselected.
            fileFlyoutMode = "";
            fileFlyoutScroll = 0;
            importSelectedPath = "";
            init();
        });
        int cancelX = listMode ? loadLayout.cancelX() : x + width - 106;
        int cancelY = listMode ? loadLayout.footerY() : y + height - 30;
        int cancelW = listMode ? loadLayout.cancelWidth() : 88;
        addOverlayButton(cancelX, cancelY, cancelW,
                DochiGameEditorText.translate("dochi.editor.labels.cancel_77dfd2"), button -> {
            fileFlyoutMode = "";
            fileFlyoutScroll = 0;
            importSelectedPath = "";
            selectFlyoutSearch = "";
            reopen(page);
        });
    }

    private void buildExportFlyout(Layout l) {
        boolean creating = "create".equals(fileFlyoutMode);
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(
                editorWidth(), editorHeight());
        fileFlyoutRect = new BlueprintRect(saveAs.x(), saveAs.y(), saveAs.width(), saveAs.height());
        overlayLabels.add(new Label(saveAs.titleX(), saveAs.titleY(), creating
                ? DochiGameEditorText.translate(
                        "dochi.editor.labels.create_dialogue_set_e65b65")
                : DochiGameEditorText.translate(
                        "dochi.editor.labels.save_dialogue_set_as_6ddb6c"), 0xffffff));
        overlayLabels.add(new Label(saveAs.nameLabelX(),
                saveAs.nameLabelY(), creating ? "Dialogue Set ID" : "Save As ID"));
        addOverlayBox("setName", saveAs.nameX(), saveAs.nameY(),
                saveAs.nameWidth(), currentSetName(), 96);
        overlayLabels.add(new Label(saveAs.pathLabelX(), saveAs.pathLabelY(),
                DochiGameEditorText.translate("dochi.faction_editor.file.path")));
        // The path preview follows the typed ID, falling back to the current set name when the
        // field has no value.
        overlayLabels.add(new Label(saveAs.pathX(), saveAs.pathY(), DochiEditorPaths.display(
                "dialogue_sets/" + setFolderName(fieldOr("setName", currentSetName()))), 0xa7ff70));
        addOverlayButton(saveAs.primaryX(), saveAs.footerY(), saveAs.primaryWidth(),
                creating ? DochiGameEditorText.translate("dochi.editor.labels.create_6e157c")
                        : DochiGameEditorText.translate("dochi.editor.labels.save_as_ae3a12"), button -> {
            syncVisibleFields();
            // The set is saved under the typed ID, or under the current set name when the field
            // has no value.
            exportDraft(fieldOr("setName", currentSetName()));
            fileFlyoutMode = "";
            fileFlyoutScroll = 0;
            importSelectedPath = "";
            reopen(page);
        });
        addOverlayButton(saveAs.cancelX(), saveAs.footerY(), saveAs.cancelWidth(),
                DochiGameEditorText.translate("dochi.editor.labels.cancel_77dfd2"), button -> {
            fileFlyoutMode = "";
            fileFlyoutScroll = 0;
            importSelectedPath = "";
            reopen(page);
        });
    }

    @Environment(EnvType.CLIENT)
    private static final class NodeRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final String name;
        final boolean active;

        NodeRow(int x, int y, int width, int height, int index, String name, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            // A null name becomes "", so a row's name can always be compared without a null check.
            this.name = name == null ? "" : name;
            this.active = active;
        }

        /**
         * Both edges are inclusive, so a row matches width + 1 pixels across. Rows that share an
         * edge both match a point on it.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x
                && mouseX <= x + width
                && mouseY >= y
                && mouseY <= y + height;
        }
    }

    /**
     * Full-panel invisible button that makes the dialogue-set panel the
     * copy/paste target.
     */
    @Environment(EnvType.CLIENT)
    private static final class SilentButton extends InvisibleButton {
        /**
         * The constructor bounds are kept here because the rect below is built from them through
         * the widget helpers.
         */
        private final int silentX;
        private final int silentY;
        private final int silentWidth;
        private final int silentHeight;

        SilentButton(int x, int y, int width, int height, Button.OnPress callback) {
            super(x, y, width, height, callback);
            silentX = x;
            silentY = y;
            silentWidth = width;
            silentHeight = height;
        }

        /**
         * Clicks play the shared UI click through DrmUiSounds instead of the inherited sound.
         */
        @Override
        public void playDownSound(SoundManager soundManager) {
            DrmUiSounds.playButtonClick(soundManager);
        }

        /**
         * The rectangle reads the widget's live position and size. The values captured in the
         * constructor are used only when this button is not a AbstractWidget.
         */
        @Override
        public ScreenRectangle getRectangle() {
            return new ScreenRectangle(
                DialogueEditorScreen.widgetX(this, silentX),
                DialogueEditorScreen.widgetY(this, silentY),
                DialogueEditorScreen.widgetWidth(this, silentWidth),
                DialogueEditorScreen.widgetHeight(this, silentHeight)
            );
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class SelectEntryCard {
        int x;
        int y;
        int width;
        int height;
        final String value;
        final String display;
        final boolean selected;

        SelectEntryCard(int x, int y, int width, int height, String value, String display, boolean selected) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            // A null value becomes "", and a blank display falls back to the value.
            this.value = value == null ? "" : value;
            this.display = display == null || display.isBlank() ? this.value : display;
            this.selected = selected;
        }

        /**
         * Edges are inclusive, so the hit area spans width + 1 by height + 1 pixels.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x
                    && mouseX <= x + width
                    && mouseY >= y
                    && mouseY <= y + height;
        }
    }

    private void buildSelectFlyout(Layout l) {
        // A blank key means no flyout is open. The key must be non-null here.
        if (selectFlyoutKey.isBlank()) {
            return;
        }
        String[] allValues = selectValues(selectFlyoutKey);
        boolean soundPicker = isSoundSelectKey(selectFlyoutKey);
        String[] values = soundPicker && soundNamespaceListOpen
                ? soundNamespaces(allValues).toArray(new String[0])
                : filteredSelectValues(allValues);
        boolean itemPicker = isItemSelectKey(selectFlyoutKey);
        boolean ftbPicker = isFtbQuestSelectKey(selectFlyoutKey);
        int visible = Math.min(6, values.length);
        int maxScroll = Math.max(0, values.length - visible);
        // Re-clamp on every build so a shorter filtered list cannot leave the offset past the end.
        // For example, 10 values give visible 6 and maxScroll 4, so the counter runs 1/5..5/5.
        selectFlyoutScroll = clamp(selectFlyoutScroll, 0, maxScroll);
        // For example, with a non-wide key, mainWidth 1200 and no stored width: 1200/4 = 300,
        // which lies inside 220..380, so the width is 300.
        int width = isWideSelectKey(selectFlyoutKey)
                ? Math.min(540, Math.max(330, Math.max(selectFlyoutWidth, l.mainWidth / 3)))
                : Math.min(380, Math.max(220, Math.max(selectFlyoutWidth, l.mainWidth / 4)));
        if (soundPicker) {
            width = Math.min(580, Math.max(460, Math.max(selectFlyoutWidth, l.mainWidth / 3)));
        }
        if (ftbPicker) {
            // The FTB width aims for 560..900, but the outer cap of l.width - 16 (never below 220)
            // wins. A 500-wide layout therefore gives 484, even though that is under 560.
            width = Math.min(Math.max(560, Math.min(900, Math.max(selectFlyoutWidth * 3 / 2, l.mainWidth * 3 / 4))), Math.max(220, l.width - 16));
        }
        int rowH = selectFlyoutRowHeight(selectFlyoutKey);
        // At least one row is reserved so the "No values available." / "No matches." text has
        // space.
        int rowCount = Math.max(1, visible);
        // For example, with rowH 24 and 6 rows: 104 + 144 = 248, and a sound picker adds 68 for a
        // total of 316.
        int height = 104 + rowCount * rowH + (soundPicker ? 68 : 0);
        // A stored position of zero or less counts as unset and falls back to a default. The clamp
        // keeps an 8px margin inside the layout.
        int x = clamp(selectFlyoutX <= 0 ? l.mainX + 12 : selectFlyoutX,
                l.left + 8, l.left + l.width - width - 8);
        int y = clamp(selectFlyoutY <= 0 ? l.top + 120 : selectFlyoutY,
                l.top + 50, l.top + l.height - height - 34);

        selectFlyoutRect = new BlueprintRect(x, y, width, height);
        overlayLabels.add(new Label(x + 10, y + 8, selectTitle(selectFlyoutKey), 0xA7FF70));
        String current = currentSelectValue(selectFlyoutKey);
        // Falls back to the stored value when nothing has been picked yet.
        String pending = firstNonBlank(selectPendingValue, current);
        overlayLabels.add(new Label(x + 10, y + 22,
                "Current: " + displaySelectValue(selectFlyoutKey, current), 0x8DB7FF));
        overlayLabels.add(new Label(x + 10, y + 43,
                DochiGameEditorText.translate("dochi.editor.select.search"), 0xD8DDE8));
        // The sound picker narrows the search box to leave room for the filter button. For
        // example, width 460 gives 236.
        int searchWidth = soundPicker ? Math.min(340, Math.max(180, width - 224)) : width - 84;
        addOverlayBox("selectSearch", x + 70, y + 38, searchWidth, selectFlyoutSearch, 96);
        if (soundPicker) {
            // The filter button starts 8px after the search box, which begins at x + 70.
            int filterX = x + 78 + searchWidth;
            int filterW = Math.max(82, width - (filterX - x) - 18);
            addOverlayButton(filterX, y + 38, filterW,
                    soundNamespaceListOpen ? tr("sound_filter.sounds", "Sounds") : tr("sound_filter.mods", "Mods") + ": " + soundNamespaceFilterLabel(allValues),
                    button -> {
                        // Switching between the namespace list and the sound list clears the
                        // search and offset, since neither carries over between the two lists.
                        syncSelectSearchField();
                        soundNamespaceListOpen = !soundNamespaceListOpen;
                        selectFlyoutSearch = "";
                        selectFlyoutScroll = 0;
                        reopen(page);
                    });
        }
        if (maxScroll > 0) {
            overlayLabels.add(new Label(x + width - 82, y + 22,
                    (selectFlyoutScroll + 1) + "/" + (maxScroll + 1), 0xD8DDE8));
        }
        if (soundPicker && soundNamespaceListOpen) {
            overlayLabels.add(new Label(x + 40, y + 83, tr("sound_filter.all_mods", "All sound mods"), 0xD8DDE8));
            addSilentOverlayButton(x + 10, y + 78, 24, "", button -> {
                syncSelectSearchField();
                toggleAllSoundNamespaces(allValues);
                reopen(page);
            });
            // Relies on the button just added being the last entry in styledButtons, so no other
            // control may be created between the two calls.
            formStyles.put(styledButtons.get(styledButtons.size() - 1),
                    new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, allSoundNamespacesSelected(allValues)));
        } else if (soundPicker) {
            overlayLabels.add(new Label(x + 10, y + 63,
                    "Selected: " + pending, 0xD8DDE8));
            overlayLabels.add(new Label(x + 10, y + 84,
                    DochiGameEditorText.translate("dochi.teleporter_editor.sound.volume"), 0xD8DDE8));
            overlayLabels.add(new Label(x + 154, y + 84,
                    DochiGameEditorText.translate("dochi.teleporter_editor.field.pitch"), 0xD8DDE8));
            // A value typed in the flyout wins over the one stored for the key.
            addOverlayBox("selectSoundVolume", x + 78, y + 79, 54,
                    firstNonBlank(selectSoundVolume, soundVolumeForSelect(selectFlyoutKey)), 16);
            addOverlayBox("selectSoundPitch", x + 214, y + 79, 54,
                    firstNonBlank(selectSoundPitch, soundPitchForSelect(selectFlyoutKey)), 16);
            addSilentOverlayButton(x + 280, y + 78, 24, "\u25b6", button -> {
                syncSelectSearchField();
                syncSelectSoundFields();
                playSelectSoundPreview(firstNonBlank(selectPendingValue, currentSelectValue(selectFlyoutKey)));
            });
            addSilentOverlayButton(x + 310, y + 78, 24, "\u25a0", button -> stopSoundPreview());
        }
        // Sound rows start lower to clear the volume and pitch controls at y + 79.
        int rowY = y + (soundPicker ? 108 : 66);

        // Captured so the Apply callback still sees this key after it clears selectFlyoutKey.
        String key = selectFlyoutKey;
        rowViewport("select", x + 16, rowY, width - 32, Math.max(24, rowCount * rowH), true);
        if (values.length == 0) {
            overlayLabels.add(new Label(x + 16, rowY + 8,
                    allValues.length == 0 ? "No values available." : "No matches.", 0xAEB7C5));
        } else {
            // Builds a card for every value from the scroll offset to the end, not only the
            // `visible` count.
            for (int i = 0; i < values.length - selectFlyoutScroll; i++) {
                // Record the list sizes before this row adds anything, so that the labels and
                // buttons added for the row can be sliced out afterwards.
                int completeLabelStart = overlayLabels.size();
                int completeButtonStart = styledButtons.size();
                int index = selectFlyoutScroll + i;
                String value = values[index];
                // Namespace rows are active when their namespace is selected. Sound rows follow
                // the pending choice, so an unapplied pick is highlighted. Other pickers follow
                // the stored value.
                boolean active = soundPicker && soundNamespaceListOpen
                        ? selectedSoundNamespaces.contains(value)
                        : value.equals(soundPicker ? pending : current);
                String display = displaySelectValue(key, value);
                int by = rowY + i * rowH;
                selectEntryCards.add(new SelectEntryCard(x + 16, by, width - 32, rowH - 4, value, display, active));

                int labelX = x + (itemPicker ? 50 : 26);
                if (ftbPicker) {
                    int idX = x + width - 176;
                    overlayLabels.add(new Label(labelX, by + 6, (active ? "> " : "") + display,
                            active ? 0xFFA7FF70 : DrmUiTextColors.primary()));
                    overlayLabels.add(new Label(idX, by + 6, "ID: " + cleanFtbQuestId(value),
                            active ? 0xFF8DB7FF : DrmUiTextColors.secondary()));
                } else {
                    overlayLabels.add(new Label(labelX, by + (itemPicker ? 6 : 6),
                            (soundPicker && soundNamespaceListOpen ? "" : active ? "> " : "") + display,
                            active ? 0xFFA7FF70 : DrmUiTextColors.primary()));
                }
                if (itemPicker) {
                    overlayLabels.add(new Label(labelX, by + 19,
                            DochiGameEditorText.translate("dochi.editor.ui.item_asset_8e86f1"),
                            active ? 0xFF8DB7FF : DrmUiTextColors.secondary()));
                }
                // Remember which labels and controls belong to this row card.
                Object completeRow = selectEntryCards.get(selectEntryCards.size() - 1);
                // Snapshot the row's slice with List.copyOf, because subList is only a view onto
                // overlayLabels, which keeps growing as later rows are added.
                declaredRowLabels.put(completeRow, List.copyOf(overlayLabels.subList(completeLabelStart, overlayLabels.size())));
                declaredRowControls.put(completeRow, List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));
            }
        }
        // Only the sound picker gets an explicit Apply. It commits the pending sound plus volume
        // and pitch, then clears all flyout state.
        if (soundPicker) {
            addOverlayButton(x + width - 148, y + height - 26, 64, "Apply", button -> {
                syncSelectSearchField();
                syncSelectSoundFields();
                applyManager.applySelectValue(key, firstNonBlank(selectPendingValue, currentSelectValue(key)));
                applySelectSoundFields(key);
                selectFlyoutKey = "";
                selectFlyoutScroll = 0;
                selectPendingValue = "";
                selectFlyoutSearch = "";
                reopen(page);
            });
        }
        // Close/Cancel clears the flyout state without applying anything.
        addOverlayButton(x + width - 76, y + height - 26, 66,
                soundPicker ? tr("cancel", DochiGameEditorText.translate("dochi.editor.labels.cancel_77dfd2")) : tr("close", "Close"), button -> {
                    selectFlyoutKey = "";
                    selectFlyoutScroll = 0;
                    selectPendingValue = "";
                    selectFlyoutSearch = "";
                    reopen(page);
                });
    }

    private void buildCloseConfirmOverlay(Layout l) {
        // Cleared on every build so hit tests never match a rect from an overlay that has since
        // closed.
        closeConfirmRect = null;
        closeDiscardRect = null;
        closeCancelRect = null;
        if (!closeConfirmOpen) {
            return;
        }
        // Width is half of mainWidth, kept within 320..420. For example, mainWidth 700 gives 350.
        // The dialog is centred in the layout.
        int width = Math.min(420, Math.max(320, l.mainWidth / 2));
        int height = 128;
        int x = l.left + (l.width - width) / 2;
        int y = l.top + (l.height - height) / 2;
        closeConfirmRect = new BlueprintRect(x, y, width, height);
        // Discard and Cancel hit areas sit side by side with an 8px gap, 34px above the bottom
        // edge.
        closeDiscardRect = new BlueprintRect(x + width - 206, y + height - 34, 92, 20);
        closeCancelRect = new BlueprintRect(x + width - 106, y + height - 34, 88, 20);
        overlayLabels.add(new Label(x + 18, y + 16,
                DochiGameEditorText.translate("screen.dochi_rpg_maker.npc_basic.close.title"), 0xFFA7FF70));
        overlayLabels.add(new Label(x + 18, y + 44,
                DochiGameEditorText.translate("dochi.editor.ui.current_dialogue_has_unsaved_changes_ed7a71"), DrmUiTextColors.primary()));
        overlayLabels.add(new Label(x + 18, y + 62,
                returnToApplyUiPending
                        ? "Discard changes and return to Apply UI?"
                        : "Discard changes and close?",
                DrmUiTextColors.secondary()));
    }

    /**
     * Same geometry as the close dialog; the rects are reset so that nothing stale is hit while
     * the dialog is closed.
     */
    private void buildDeleteConfirmOverlay(Layout l) {
        deleteConfirmRect = null;
        deleteConfirmYesRect = null;
        deleteConfirmCancelRect = null;
        if (!deleteConfirmOpen) {
            return;
        }
        int width = Math.min(420, Math.max(320, l.mainWidth / 2));
        int height = 128;
        int x = l.left + (l.width - width) / 2;
        int y = l.top + (l.height - height) / 2;
        deleteConfirmRect = new BlueprintRect(x, y, width, height);
        deleteConfirmYesRect = new BlueprintRect(x + width - 206, y + height - 34, 92, 20);
        deleteConfirmCancelRect = new BlueprintRect(x + width - 106, y + height - 34, 88, 20);
        overlayLabels.add(new Label(x + 18, y + 16,
                DochiGameEditorText.translate("dochi.editor.ui.delete_json_dfc79c"), 0xFFFFB070));
        overlayLabels.add(new Label(x + 18, y + 44,
                deleteConfirmTarget, DrmUiTextColors.primary()));
        overlayLabels.add(new Label(x + 18, y + 62,
                DochiGameEditorText.translate("dochi.editor.ui.this_will_permanently_delete_the_selected_json_2045f4"), DrmUiTextColors.secondary()));
    }

    private void buildGlobalCompatibility(Layout l) {
        int x = l.mainX + 12;
        int y = compatibilityTop(l);
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.global_compatibility_72fa09"), 0xFFFFFF));
        JsonObject globals = DialogueDocument.object(draft.root(), "globals");
        // Force missing mods off before reading, so their buttons never show as enabled.
        syncUnavailableCompatibility(globals);
        int buttonY = compatibilityButtonsTop(l);
        int buttonX = x;
        buttonX = addGlobalButton(buttonX, buttonY, globals, "ftb", "FTB");
        buttonX = addGlobalButton(buttonX, buttonY, globals, "geckolib", "GeckoLib");
        addGlobalButton(buttonX, buttonY, globals, "shopScript", "NPC Shop");
    }

    private int addGlobalButton(int x, int y, JsonObject globals, String key, String label) {
        boolean available = compatibilityAvailable(key);
        // A key counts as active only when its mod is loaded, whatever the JSON says.
        boolean active = available && DialogueDocument.bool(globals, key, false);
        // For example, "GeckoLib" gives 8*8 + 38 = 102, while "FTB" gives 62, which is raised to
        // the 74 minimum.
        int width = Math.max(74, label.length() * 8 + 38);
        String marker = available ? active ? "[v] " : "[ ] " : "[-] ";
        addButton(x, y, width, label, button -> {
            syncVisibleFields();
            // Availability is checked again on click; a missing mod is written as false instead of
            // being toggled.
            if (!compatibilityAvailable(key)) {
                globals.addProperty(key, false);
                DialogueDocument.object(draft.root(), "globalCompatibility").addProperty(key, false);
                showStatus(label + " compatibility mod is not loaded.");
                reopen(page);
                return;
            }
            boolean next = !DialogueDocument.bool(globals, key, false);
            // "globals" and "globalCompatibility" are always written together so they stay equal.
            globals.addProperty(key, next);
            DialogueDocument.object(draft.root(), "globalCompatibility").addProperty(key, next);
            reopen(page);
        });
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, active));
        return x + width + 8;
    }

    private void syncUnavailableCompatibility(JsonObject globals) {
        JsonObject compat = DialogueDocument.object(draft.root(), "globalCompatibility");
        // Only ftb and geckolib depend on a mod. Other keys, such as shopScript, always report
        // available.
        for (String key : new String[]{"ftb", "geckolib"}) {
            if (!compatibilityAvailable(key)) {
                globals.addProperty(key, false);
                compat.addProperty(key, false);
            }
        }
    }

    /**
     * Any key not listed here is treated as available.
     */
    private boolean compatibilityAvailable(String key) {
        if ("ftb".equals(key)) {
            return isModLoaded("ftbquests");
        }
        if ("geckolib".equals(key)) {
            return isModLoaded("geckolib");
        }
        return true;
    }

    private boolean ftbCompatibilityEnabled() {
        JsonObject globals = DialogueDocument.object(draft.root(), "globals");
        return compatibilityAvailable("ftb") && DialogueDocument.bool(globals, "ftb", false);
    }

    private boolean geckoCompatibilityEnabled() {
        JsonObject globals = DialogueDocument.object(draft.root(), "globals");
        return compatibilityAvailable("geckolib") && DialogueDocument.bool(globals, "geckolib", false);
    }

    private boolean isAnyModLoaded(String... modIds) {
        for (String modId : modIds) {
            if (isModLoaded(modId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any Throwable from the loader query is treated as not loaded.
     */
    private boolean isModLoaded(String modId) {
        try {
            return DochiPlatform.isModLoaded(modId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Routes (2) is shown only for "start" nodes, and Actions (4) never gets a tab.
     */
    private boolean pageVisible(int pageIndex) {
        if (pageIndex == 2) {
            return "start".equals(nodeType(currentNode()));
        }
        return pageIndex != 4;
    }

    private String pageTitle(int pageIndex) {
        // Page 5 is always titled "GUI" rather than a translated "FX/GUI".
        if (pageIndex == 5) {
            return "GUI";
        }
        // Out-of-range indexes are clamped to the first or last page name.
        String pageName = PAGES[clamp(pageIndex, 0, PAGES.length - 1)];
        return tr("page." + pageName.toLowerCase(Locale.ROOT), pageName);
    }

    private void buildSectionTabs(Layout l) {
        int x = l.mainX + 12;
        int y = sectionTabsTop(l);
        int available = Math.max(260, l.mainWidth - 24);
        int tabGap = 5;
        int visibleCount = 0;
        for (int i = 0; i < PAGES.length; i++) {
            if (pageVisible(i)) {
                visibleCount++;
            }
        }
        // Tabs share the width minus the 5px gaps, kept within 50..82 each. For example, mainWidth
        // 600 with 6 tabs gives (576 - 25)/6 = 91, which is capped to 82. A narrow layout uses at
        // least 260, so 6 tabs get (260 - 25)/6 = 39, which is raised to 50.
        int width = Math.max(50, Math.min(82, (available - tabGap * Math.max(0, visibleCount - 1)) / Math.max(1, visibleCount)));
        for (int i = 0; i < PAGES.length; i++) {
            if (!pageVisible(i)) {
                continue;
            }
            // An effectively-final copy of i for the lambda.
            int next = i;
            String label = pageTitle(i);
            addButton(x, y, width, label, button -> {
                syncVisibleFields();
                pageScroll = 0;
                reopen(next);
            });
            // Must directly follow addButton, since it styles the last entry of styledButtons.
            formStyles.put(styledButtons.get(styledButtons.size() - 1),
                    new EditorFormStyle.State(EditorFormStyle.Role.PAGE, i == page));
            x += width + tabGap;
        }
    }

    private void buildPage(Layout l) {
        int x = l.mainX + 12;
        int y = contentBodyTop(l) + 10;
        int width = l.mainWidth - 32;
        pageScroll = 0;
        if (page == 0) {
            buildInfoPage(x, y, width);
        } else if (page == 1) {
            buildTextPage(x, y, width);
        } else if (page == 2) {
            buildRoutesPage(x, y, width);
        } else if (page == 3) {
            buildChoicesPage(x, y, width);
        } else if (page == 4) {
            buildActionsPage(x, y, width);
        } else if (page == 5) {
            buildFxGuiPage(x, y, width);
        } else {
            buildBlueprintPage(x, y, width);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class RouteRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        RouteRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        /**
         * Edges are inclusive. Rows are 34 high on a 38 pitch, so a 4-pixel gap keeps a point from
         * hitting two rows.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * Rows have no delete hit area. Deletion goes through the checked rows and the Delete
         * button.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return false;
        }
    }

    private void buildInfoPage(int x, int y, int width) {
        JsonObject node = currentNode();
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.node_name_924ced")));
        addBox("nodeName", x + 90, y - 4, 190, currentName(), 96);
        addButton(x + 290, y - 5, 70, DochiGameEditorText.translate("screen.dochi.admin.action.rename"), button -> {
            // Fields are synced before any change, so text typed but not yet committed survives
            // the reopen. The other buttons follow the same order.
            syncVisibleFields();
            renameCurrentNode(field("nodeName"));
            reopen(page);
        });
        labels.add(new Label(x + 372, y, DochiGameEditorText.translate("screen.dochi.condition_editor.type")));
        addButton(x + 410, y - 5, 110, nodeTypeLabel(node), button -> {
            syncVisibleFields();
            EditorDropdownLayer.open(this, font, button,
                    List.of(new EditorInlineDropdown.Option("general", DochiGameEditorText.translate("dochi.dialogue_editor.node_type.general")),
                            new EditorInlineDropdown.Option("start", DochiGameEditorText.translate("dochi.dialogue_editor.node_type.start"))),
                    nodeType(node), editorWidth(), editorHeight(), renderScale(), type -> {
                        // Only toggle when the pick differs from the current type. Toggling on the
                        // same choice would flip the node away from what was picked.
                        if (!type.equals(nodeType(node))) toggleCurrentNodeType();
                        reopen(page);
                    });
        });
        // This styles the type button because it is the last entry in styledButtons. Keep this
        // line directly after that addButton call.
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        y += 30;
        String speakerMode = speakerMode(node);
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.speaker_7c23b0")));
        addButton(x + 90, y - 5, 150, tr("speaker", "Speaker") + ": " + speakerModeLabel(speakerMode), button -> {
            syncVisibleFields();
            // Only "npc" switches to "custom". Any other stored mode, including unknown ones,
            // switches to "npc".
            node.addProperty("speakerMode", "npc".equals(speakerMode(node)) ? "custom" : "npc");
            reopen(page);
        });
        if ("custom".equals(speakerMode)) {
            labels.add(new Label(x + 252, y, DochiGameEditorText.translate("dochi.gui_maker.hud.currency.part.title")));
            // Example: width 500 gives min(260, max(120, 208)) = 208. Width 300 gives the floor of
            // 120, and width 700 gives the cap of 260.
            addBox("nodeTitle", x + 292, y - 4, Math.min(260, Math.max(120, width - 292)), DialogueDocument.string(node, "title", ""), 256);
        } else {
            labels.add(new Label(x + 252, y, DochiGameEditorText.translate("dochi.editor.ui.uses_current_npc_display_name_d4a32f"), 0xAEB7C5));
        }
        y += 34;
        addSectionRule(x, y - 12, width);
        JsonArray nodeConditions = DialogueDocument.array(node, "conditions");
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.node_conditions_40d766")));
        // The word "conditions" is used for every count, including 1.
        labels.add(new Label(x + 130, y, nodeConditions.size() + " conditions", 0xD8DDE8));
        addButton(x + 230, y - 5, 70, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.add"), button -> {
            syncVisibleFields();
            nodeConditions.add(DialogueDocument.defaultCondition());
            // Select the new condition so the editor opens on it. The route buttons do the same.
            nodeConditionIndex = nodeConditions.size() - 1;
            reopen(page);
        });
        y += 26;
        if (nodeConditions.size() > 0) {
            // The index may be left over from another node or a removed entry. Clamp it before the
            // editor uses it.
            nodeConditionIndex = clampIndex(nodeConditionIndex, nodeConditions.size());
            addConditionListEditor(x, y, width, nodeConditions, "node");
        }
    }

    private void buildTextPage(int x, int y, int width) {
        JsonObject node = currentNode();
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.dialogue_text_a2193d")));
        y += 18;
        String text = DialogueDocument.string(node, "text", "");
        // Keeps 98 pixels below the box for the sound section, with a floor of 70. Example: top
        // 20, height 300, y 60 gives 20 + 300 - 60 - 98 = 162.
        int maxHeight = Math.max(70, layout().top + layout().height - y - 98);
        int textHeight = computeMultilineHeight(text, width, maxHeight);
        addMultilineBox("nodeText", x, y, width, textHeight, text, 4096, maxHeight);
        TextBoxAlignment currentAlignment = TextBoxAlignment.from(node, TextBoxAlignment.key("text"), TextBoxAlignment.LEFT);
        textAlignment.register("nodeText", DochiGameEditorText.translate("dochi.text_alignment.field.dialogue_text"), currentAlignment,
                x + width - EditorTextAlignmentControl.buttonWidth(), y - EditorTextAlignmentControl.buttonHeight(),
                next -> {
                    // currentNode() is looked up again at click time rather than reusing the
                    // captured node. The undo snapshot is recorded after the alignment is written,
                    // so the step includes it.
                    TextBoxAlignment.put(currentNode(), TextBoxAlignment.key("text"), next);
                    undoHistory.record(currentSnapshot());
                    init();
                });
        dynamicTextHelp = "Drag text, then right-click to style it. @playername shows the player's name.";
        dynamicTextHelpX = x;
        dynamicTextHelpColor = 0xAEB7C5;
        y += textHeight + 40;
        addSectionRule(x, y - 12, width);
        JsonObject textFx = textFxObject(node, false);
        boolean soundEnabled = hasTextSoundFx(textFx);
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.open_sound_9115c5"), 0x8DB7FF));
        addButton(x + 94, y - 5, 86, soundEnabled ? "Sound ON" : "Sound OFF", button -> {
            syncVisibleFields();
            // Re-reads the document instead of using soundEnabled. The captured flag reflects the
            // page as built, which may be stale by the time of the click.
            if (hasTextSoundFx(textFxObject(node, false))) removeTextSoundFx(node);
            else firstTextSoundFx(textFxObject(node, true));
            reopen(page);
        });
        if (soundEnabled) {
            JsonObject sound = firstTextSoundFx(textFxObject(node, true));
            y += 28;
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.sound_id_e284f0")));
            // Example: width 500 gives min(320, max(140, 244)) = 244. The buttons after the box
            // are placed from this width.
            int soundBoxW = Math.min(320, Math.max(140, width - 256));
            addBox("textSoundId", x + 70, y - 4, soundBoxW, DialogueDocument.string(sound, "id", "minecraft:block.note_block.pling"), 256);
            addPickerButton("textSound.id", x + 78 + soundBoxW, y - 5, 72, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
            addButton(x + 108 + soundBoxW, y - 5, 24, "\u25b6", button -> playSoundFromFields("textSoundId", "textSoundVolume", "textSoundPitch"));
            addButton(x + 138 + soundBoxW, y - 5, 24, "\u25a0", button -> stopSoundPreview());
            y += 28;
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.teleporter_editor.sound.volume")));
            addBox("textSoundVolume", x + 58, y - 4, 64, DialogueDocument.string(sound, "vol", "1"), 16);
            labels.add(new Label(x + 142, y, DochiGameEditorText.translate("dochi.teleporter_editor.field.pitch")));
            addBox("textSoundPitch", x + 184, y - 4, 64, DialogueDocument.string(sound, "pitch", "1"), 16);
            labels.add(new Label(x + 268, y, DochiGameEditorText.translate("dochi.editor.ui.tick_aeddfe")));
            addBox("textSoundDelay", x + 306, y - 4, 64, DialogueDocument.string(sound, "delay", "0"), 16);
            y += 30;
        } else {
            y += 30;
        }
    }

    private void buildRoutesPage(int x, int y, int width) {
        JsonObject node = currentNode();
        // Routes are only edited on start nodes. Other node types get a note and return early.
        if (!"start".equals(nodeType(node))) {
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.routes_are_active_only_on_start_nodes_be7f29")));
            return;
        }
        JsonArray routes = DialogueDocument.array(node, "routes");
        routeIndex = clampIndex(routeIndex, routes.size());
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.start_routes_01674c")));
        addButton(x + 110, y - 5, 68, DochiGameEditorText.translate("dochi.editor.ui.route_4101fa"), button -> {
            syncVisibleFields();
            routes.add(DialogueDocument.defaultRoute(""));
            routeIndex = routes.size() - 1;
            reopen(page);
        });
        Button deleteRoutes = addButton(x + 184, y - 5, 62, DochiGameEditorText.translate("dochi.common.delete"), button -> {
            syncVisibleFields();
            // delete returns the route index to select after the checked rows are removed.
            routeIndex = checkedRows.delete(routes, routeIndex);
            reopen(page);
        });
        deleteRoutes.active = checkedRows.any(routes);
        // As at the type button, this must follow the delete addButton. It mirrors active so
        // the styled look matches the enabled state.
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(routes);
        labels.add(new Label(x + 258, y, countLabel(routeIndex, routes.size()), 0xD8DDE8));
        y += 30;
        addSectionRule(x, y - 12, width);
        if (routes.size() == 0) {
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.no_routes_add_a_route_to_select_the_first_dialogue_node_a31a02")));
            return;
        }
        // About a third of the width, kept between 210 and 300. Example: width 750 gives 250, and
        // width 600 gives 210.
        int listWidth = Math.min(300, Math.max(210, width / 3));
        int rowHeight = 38;
        int availableHeight = Math.max(96, contentPanelBottom(layout()) - y - 16);
        int visibleRows = Math.min(routes.size(), Math.max(1, availableHeight / rowHeight));
        int first = 0;
        addSelectionCheck(x, y - 5, routes);
        labels.add(new Label(x + 28, y, DochiGameEditorText.translate("dochi.editor.ui.route_list_e694ff"), 0x8DB7FF));
        int rowY = y + 16;
        rowViewport("route", x, rowY, listWidth, Math.max(34, availableHeight), false);
        for (int i = 0; i < routes.size(); i++) {
            // Remember where this row's labels and buttons begin, so the sublists below take only
            // what this row added.
            int completeLabelStart = labels.size();
            int completeButtonStart = styledButtons.size();
            int index = first + i;
            // A missing or non-object entry falls back to a default route, so the row still shows.
            JsonObject rowRoute = objectAt(routes, index, DialogueDocument.defaultRoute(""));
            boolean active = index == routeIndex;
            int by = rowY + i * rowHeight;
            routeRows.add(new RouteRow(x, by, listWidth, rowHeight - 4, index, active));
            String actionType = DialogueDocument.string(rowRoute, "actionType", "goto");
            String target = routeSummary(rowRoute);
            labels.add(new Label(x + 30, by + 7, (index + 1) + " " + displaySelectValue("route.actionType", actionType), active ? 0xFFFFFF : 0xD8DDE8));
            labels.add(new Label(x + 30, by + 21, target, active ? 0xA7FF70 : 0xAEB7C5));
            // Remember which labels and controls belong to this row
            Object completeRow = routeRows.get(routeRows.size() - 1);
            // subList is only a view of labels, which keeps growing as later rows are built.
            // List.copyOf freezes just the labels this row added, so the stored list stays valid
            // after the loop.
            declaredRowLabels.put(completeRow, List.copyOf(labels.subList(completeLabelStart, labels.size())));
            // The loop adds no buttons between the two size marks, so each row currently gets an
            // empty control list.
            declaredRowControls.put(completeRow, List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));
        }
        JsonObject route = objectAt(routes, routeIndex, DialogueDocument.defaultRoute(""));
        int editorX = x + listWidth + 16;
        // At least 120 wide. It is limited by the width left beside the list and by the main
        // panel's right edge less 24.
        int editorWidth = Math.max(120, Math.min(width - listWidth - 16, layout().mainX + layout().mainWidth - 24 - editorX));
        labels.add(new Label(editorX, y, DochiGameEditorText.translate("dochi.editor.ui.selected_route_4756fa"), 0x8DB7FF));
        y += 28;
        addSelectButton("route.mode", editorX, y - 5, 112, DochiGameEditorText.translate("dochi.hud_maker.currency.mode"), route, "mode", LOGIC_MODES, "and");
        addSelectButton("route.actionType", editorX + 122, y - 5, 146, DochiGameEditorText.translate("screen.dochi.quest_editor.inspector.action"), route, "actionType", routeActionTypeValues(), "goto");
        String routeAction = DialogueDocument.string(route, "actionType", "goto");
        int nextY = y + 36;
        if ("goto".equals(routeAction)) {
            addSelectButton("route.goto", editorX + 278, y - 5, Math.min(260, Math.max(120, editorWidth - 278)), DochiGameEditorText.translate("dochi.editor.ui.goto_0a9ffc"), route, "goto", new String[0], "");
        } else if ("gecko_animation".equals(routeAction)) {
            addSelectButton("route.goto", editorX + 278, y - 5, Math.min(260, Math.max(120, editorWidth - 278)), DochiGameEditorText.translate("dochi.editor.ui.goto_0a9ffc"), route, "goto", new String[0], "");
            // A gecko animation route keeps its goto target and also shows the action fields.
            nextY = addRouteActionFields(editorX, y + 36, editorWidth, route);
        } else if ("go_shop".equals(routeAction)) {
            // When "shop" is blank, the build migrates "value" into it, or "bound" if that is also
            // blank. The page therefore edits the document just by being shown.
            if (DialogueDocument.string(route, "shop", "").isBlank()) {
                DialogueDocument.putString(route, "shop", firstNonBlank(DialogueDocument.string(route, "value", ""), "bound"));
            }
            addSelectButton("route.shop", editorX + 278, y - 5, Math.min(260, Math.max(120, editorWidth - 278)), DochiGameEditorText.translate("dochi.editor.ui.shop_55de88"), route, "shop", shopIds("route.shop"), "bound");
        } else if ("go_teleporter".equals(routeAction)) {
            // This runs on every build. It prefers "teleporter", falls back to "value", and always
            // writes the resolved path back into the route.
            DialogueDocument.putString(route, "teleporter", TeleporterDocument.resolveSetPath(firstNonBlank(DialogueDocument.string(route, "teleporter", ""), DialogueDocument.string(route, "value", ""))));
            addSelectButton("route.teleporter", editorX + 278, y - 5, Math.min(260, Math.max(120, editorWidth - 278)), "Teleporter", route, "teleporter", teleporterIds("route.teleporter"), "default_teleporter_set.json");
        } else if ("go_bank".equals(routeAction)) {
            // The bank action has no extra fields
        } else if ("close".equals(routeAction)) {
            labels.add(new Label(editorX + 278, y, DochiGameEditorText.translate("dochi.editor.ui.close_dialogue_after_route_conditions_pass_2c6147")));
        } else {
            // Unrecognised action types get the generic action fields.
            nextY = addRouteActionFields(editorX, y + 36, editorWidth, route);
        }
        // Branches without extra fields keep the default of y + 36.
        y = nextY;
        addSectionRule(editorX, y - 12, editorWidth);
        JsonArray conditions = DialogueDocument.array(route, "conditions");
        routeConditionIndex = clampIndex(routeConditionIndex, conditions.size());
        labels.add(new Label(editorX, y, DochiGameEditorText.translate("dochi.editor.ui.route_conditions_ae1962")));
        addButton(editorX + 136, y - 5, 68, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.add"), button -> {
            syncVisibleFields();
            conditions.add(DialogueDocument.defaultCondition());
            routeConditionIndex = conditions.size() - 1;
            reopen(page);
        });
        labels.add(new Label(editorX + 214, y, countLabel(routeConditionIndex, conditions.size()), 0xD8DDE8));
        y += 28;
        if (conditions.size() > 0) {
            addConditionListEditor(editorX, y, editorWidth, conditions, "route");
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ChoiceRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ChoiceRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        /**
         * Edges are inclusive on all four sides.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            // This is the 16x16 delete hit area near the row's right end. For a 300 px row it
            // spans x+278..x+294 and y+5..y+21.
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private void buildChoicesPage(int x, int y, int width) {
        JsonObject node = currentNode();
        JsonArray choices = DialogueDocument.array(node, "choice");
        choiceIndex = clampIndex(choiceIndex, choices.size());
        addButton(x, y - 5, 72, DochiGameEditorText.translate("dochi.editor.ui.choice_7a3ae6"), button -> {
            // Box text typed since the last rebuild is written back before the document changes,
            // because reopen rebuilds every control from the document.
            syncVisibleFields();
            choices.add(DialogueDocument.defaultChoice(""));
            // The new choice becomes the selected one.
            choiceIndex = choices.size() - 1;
            reopen(page);
        });
        Button deleteChoices = addButton(x + 82, y - 5, 62, DochiGameEditorText.translate("dochi.common.delete"), button -> {
            syncVisibleFields();
            // The delete returns the new selected index, and the condition and action indexes
            // reset because they pointed into the removed or shifted choice.
            choiceIndex = checkedRows.delete(choices, choiceIndex);
            choiceConditionIndex = 0;
            actionIndex = 0;
            reopen(page);
        });
        deleteChoices.active = checkedRows.any(choices);
        // This relies on addButton having just appended the matching styled button as the list's
        // last entry, so no other button may be added between the two calls; both disabled flags
        // come from the same check so they agree.
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(choices);
        labels.add(new Label(x + 154, y, countLabel(choiceIndex, choices.size()), 14212584));
        boolean revealAfterTyping = DialogueDocument.bool(node, "choiceHideUntilTypingComplete", false);
        String timingLabel = DochiGameEditorText.translateOrFallback("dochi_rpg_maker.gui_maker.choice.reveal_after_typing", "Reveal after typing");
        int timingWidth = this.font.width(timingLabel) + 46;
        int timingX = x + 220;
        // If the switch would overflow the page, it wraps to the next row at x. The extra 28 px
        // then shifts everything below.
        if (timingX + timingWidth > x + width) {
            y += 28;
            timingX = x;
        }
        addButton(timingX, y - 5, timingWidth, timingLabel, button -> {
            syncVisibleFields();
            currentNode().addProperty("choiceHideUntilTypingComplete",
                !DialogueDocument.bool(currentNode(), "choiceHideUntilTypingComplete", false));
            reopen(page);
        });
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
            new EditorFormStyle.State(EditorFormStyle.Role.SWITCH, revealAfterTyping));
        y += 30;
        labels.add(new Label(x, y, DochiGameEditorText.translateOrFallback(
            "dochi_rpg_maker.dialogue.choice.text_size", "Choice text size (px; 0 = GUI default)")));
        // A max length of 2 limits the typed size to 0..99, and 0 keeps the GUI default.
        addBox("choiceTextSize", x + 232, y - 4, 48,
            String.valueOf(DialogueChoiceTextSize.override(node)), 2);
        y += 28;
        addSectionRule(x, y - 10, width);
        if (choices.size() == 0) {
            labels.add(new Label(x, y,
                DochiGameEditorText.translate("dochi.editor.ui.no_choices_add_one_to_create_a_player_branch_e01c0a")));
            return;
        }

        // The list takes a third of the width, clamped to 230..330. For example, 900 gives 300,
        // 600 gives 230 and 1200 gives 330.
        int listWidth = Math.min(330, Math.max(230, width / 3));
        int rowHeight = 38;
        // At least 96 px is kept even when the panel bottom is close. With 200 px available and 38
        // px rows, visible is 5, capped by the choice count and never below 1.
        int availableHeight = Math.max(96, contentPanelBottom(layout()) - y - 16);
        int visible = Math.min(choices.size(), Math.max(1, availableHeight / rowHeight));
        // first stays 0, so index always equals i and the range label reads 1-visible.
        int first = 0;
        addSelectionCheck(x, y - 5, choices);
        labels.add(new Label(x + 30, y, DochiGameEditorText.translate("dochi.editor.ui.choice_list_6cb550"), 9287679));
        if (choices.size() > visible) {
            labels.add(new Label(x + listWidth - 56, y, (first + 1) + "-" + (first + visible) + "/" + choices.size(), 14212584));
        }
        int rowY = y + 16;
        rowViewport("choice", x, rowY, listWidth, Math.max(34, availableHeight), false);
        for (int i = 0; i < choices.size(); i++) {
            // These marks record where this row's labels and buttons start, so only the entries
            // added inside this iteration are attached to the row below.
            int completeLabelStart = labels.size();
            int completeButtonStart = styledButtons.size();
            int index = first + i;
            JsonObject rowChoice = choiceAt(choices, index);
            JsonArray rowConditions = DialogueDocument.array(rowChoice, "conditions");
            JsonArray rowActions = DialogueDocument.array(rowChoice, "actions");
            boolean active = index == choiceIndex;
            int by = rowY + i * rowHeight;
            choiceRows.add(new ChoiceRow(x, by, listWidth, rowHeight - 4, index, active));
            labels.add(new Label(x + 30, by + 7, "Choice " + (index + 1), active ? 16777215 : 14212584));
            labels.add(new Label(x + 112, by + 7, localizedChoiceLabel(rowChoice, i, "(empty)"), active ? 16777215 : 13226463));
            labels.add(new Label(x + 30, by + 21,
                rowActions.size() + " actions / " + rowConditions.size() + " conditions",
                active ? 11009904 : 11450309));
            Object completeRow = choiceRows.get(choiceRows.size() - 1);
            // The sub-lists are copied because they are views of lists that keep growing, and
            // later adds would make a live view fail when it is read.
            declaredRowLabels.put(completeRow, List.copyOf(labels.subList(completeLabelStart, labels.size())));
            declaredRowControls.put(completeRow, List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));
        }

        JsonObject choice = choiceAt(choices, choiceIndex);
        int editorX = x + listWidth + 18;
        // The editor width is at least 120 and never wider than the space left of the list or than
        // the main area's right edge minus 24.
        int editorWidth = Math.max(120, Math.min(width - listWidth - 18,
            layout().mainX + layout().mainWidth - 24 - editorX));
        labels.add(new Label(editorX, y, DochiGameEditorText.translate("dochi.editor.ui.selected_choice_84f82f"), 9287679));
        labels.add(new Label(editorX, y + 24, DochiGameEditorText.translate("dochi.editor.ui.label_74341e")));
        addBox("choiceLabel", editorX + 52, y + 20, Math.min(360, Math.max(150, editorWidth - 52)),
            DialogueDocument.string(choice, "label", ""), 512);
        y += 54;
        addSectionRule(editorX, y - 12, editorWidth);
        y = buildChoicePulseControls(editorX, y, editorWidth, choice);
        addSectionRule(editorX, y - 10, editorWidth);
        y += 6;
        y = buildChoiceCategoryTabs(editorX, y, editorWidth);
        // Section 1 shows actions and 2 shows effects; any other value falls back to the
        // conditions editor.
        if (choiceEditorSection == 1) buildChoiceActionsInline(editorX, y, editorWidth, choice);
        else if (choiceEditorSection == 2) buildChoiceFxInline(editorX, y, editorWidth, choice);
        else buildChoiceConditionsInline(editorX, y, editorWidth, choice);
    }

    private int buildChoiceCategoryTabs(int x, int y, int width) {
        int gap = 6;
        // Three tabs share the width with two 6 px gaps. For example, width 300 gives (300 - 12) /
        // 3 = 96 per tab, and the width never drops below 72.
        int tabWidth = Math.max(72, (width - gap * 2) / 3);
        String[] labels = {
            DochiGameEditorText.translate("dochi.teleporter_editor.conditions.list"),
            DochiGameEditorText.translate("dochi.editor.ui.choice_actions_084a78"),
            DochiGameEditorText.translate("dochi.editor.ui.choice_fx_9c9b89")
        };
        for (int i = 0; i < labels.length; i++) {
            // A copy of i is taken because the click lambda can only capture an effectively final
            // value.
            int section = i;
            addButton(x + i * (tabWidth + gap), y - 5, tabWidth, labels[i], button -> {
                syncVisibleFields();
                choiceEditorSection = section;
                reopen(page);
            });
            formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.PAGE, choiceEditorSection == i));
        }
        return y + 32;
    }

    private void buildChoiceConditionsInline(int fieldX, int y, int editorWidth, JsonObject choice) {
        addSelectButton("choice.conditionMode", fieldX, y - 5, 150, DochiGameEditorText.translate("dochi.editor.ui.condition_2f4979"), choice, "conditionMode", LOGIC_MODES, "and");
        JsonArray conditions = DialogueDocument.array(choice, "conditions");
        choiceConditionIndex = clampIndex(choiceConditionIndex, conditions.size());
        addButton(fieldX + 166, y - 5, 68, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.add"), button -> {
            syncVisibleFields();
            conditions.add(DialogueDocument.defaultCondition());
            choiceConditionIndex = conditions.size() - 1;
            reopen(page);
        });
        Button deleteConditions = addButton(fieldX + 244, y - 5, 62, DochiGameEditorText.translate("dochi.common.delete"), button -> {
            syncVisibleFields();
            choiceConditionIndex = checkedRows.delete(conditions, choiceConditionIndex);
            reopen(page);
        });
        deleteConditions.active = checkedRows.any(conditions);
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(conditions);
        addButton(fieldX + 312, y - 5, 24, conditionsFolded ? "v" : "^", button -> {
            syncVisibleFields();
            conditionsFolded = !conditionsFolded;
            reopen(page);
        });
        labels.add(new Label(fieldX + 344, y, countLabel(choiceConditionIndex, conditions.size()), 14212584));
        y += 28;
        if (conditionsFolded) {
            labels.add(new Label(fieldX, y, DochiGameEditorText.translate("dochi.editor.ui.conditions_folded_e0d70c")));
        } else if (conditions.size() > 0) {
            addConditionListEditor(fieldX, y, editorWidth, conditions, "choice", false);
        } else {
            labels.add(new Label(fieldX, y, DochiGameEditorText.translate("dochi.editor.ui.no_choice_conditions_this_choice_is_always_visible_ca3dda")));
        }
    }

    /**
     * Returns the y where the next section starts; only the toggle row is laid out while the pulse
     * is off.
     */
    private int buildChoicePulseControls(int x, int y, int width, JsonObject choice) {
        DialogueChoicePulse pulse = DialogueChoicePulse.read(choice);
        labels.add(new Label(x, y, pulseText("title", "Pulse highlight"), 9287679));
        addButton(x + 146, y - 5, 76, pulseText(pulse.enabled() ? "on" : "off",
            pulse.enabled() ? "ON" : "OFF"), button -> {
            syncVisibleFields();
            // The choice is read again at click time instead of using the captured pulse, since
            // syncVisibleFields may have just changed it.
            DialogueChoicePulse current = DialogueChoicePulse.read(choice);
            new DialogueChoicePulse(!current.enabled(), current.ticks(), current.count(),
                current.rgb(), current.intensity()).write(choice);
            reopen(page);
        });
        y += 28;
        // When the pulse is off, none of its boxes or rects are created; syncChoicePulse and the
        // palette code test for that absence.
        if (!pulse.enabled()) return y;
        labels.add(new Label(x, y, pulseText("ticks", "Total ticks")));
        addBox("choicePulseTicks", x + 130, y - 4, 72, String.valueOf(pulse.ticks()), 5);
        y += 24;
        labels.add(new Label(x, y, pulseText("count", "Pulse count")));
        addBox("choicePulseCount", x + 130, y - 4, 72, String.valueOf(pulse.count()), 3);
        y += 24;
        labels.add(new Label(x, y, pulseText("intensity", "Intensity (0-100)")));
        addButton(x + 130, y - 5, 20, "<", button -> adjustChoicePulseIntensity(-5));
        addBox("choicePulseIntensity", x + 156, y - 4, 48, String.valueOf(pulse.intensity()), 4);
        addButton(x + 210, y - 5, 20, ">", button -> adjustChoicePulseIntensity(5));
        y += 24;
        labels.add(new Label(x, y, pulseText("color", "Color (RGB)")));
        addBox("choicePulseColor", x + 130, y - 4, 82, pulse.hex(), 7);
        choicePulseSwatchRect = new BlueprintRect(x + 218, y - 4, 20, 18);
        y += 24;
        // The palette is at most 320 px wide and 8 px narrower than the column. The 74 px step
        // below leaves 10 px under its 64 px height.
        choicePulsePaletteRect = new BlueprintRect(x, y, Math.min(320, width - 8), 64);
        y += 74;
        labels.add(new Label(x, y, pulseText("hint", "Total duration; 20 ticks = 1 sec."),
            DrmUiTextColors.secondary()));
        return y + 28;
    }

    /**
     * For example, "title" becomes the key "dochi_rpg_maker.dialogue.choice.pulse.title", and the
     * fallback is used when that key has no translation.
     */
    private static String pulseText(String key, String fallback) {
        return DochiGameEditorText.translateOrFallback("dochi_rpg_maker.dialogue.choice.pulse." + key, fallback);
    }

    private void syncChoicePulse(JsonObject choice) {
        // The pulse boxes only exist while the pulse is enabled, so this skips the sync instead of
        // reading fields that were never built.
        if (!boxes.containsKey("choicePulseTicks")) return;
        DialogueChoicePulse previous = DialogueChoicePulse.read(choice);
        previous.edit(field("choicePulseTicks"), field("choicePulseCount"), field("choicePulseColor"))
            .withIntensity(field("choicePulseIntensity"))
            .write(choice);
    }

    private void adjustChoicePulseIntensity(int delta) {
        syncVisibleFields();
        JsonObject choice = selectedChoice();
        DialogueChoicePulse current = DialogueChoicePulse.read(choice);
        DialogueChoicePulse next = current.withIntensity(String.valueOf(current.intensity() + delta));
        next.write(choice);
        // The box is set from next rather than from current plus delta, so it shows whatever value
        // withIntensity kept.
        setBoxValue(boxes.get("choicePulseIntensity"), String.valueOf(next.intensity()));
    }

    private void drawChoicePulsePalette(GuiGraphics graphics) {
        // The palette and swatch rects are set together in buildChoicePulseControls, so a non-null
        // palette means the swatch exists too.
        if (choicePulsePaletteRect == null) return;
        BlueprintRect rect = choicePulsePaletteRect;
        EditorRgbPalette.draw(graphics, rect.x, rect.y, rect.width, rect.height);
        BlueprintRect swatch = choicePulseSwatchRect;
        int rgb = DialogueChoicePulse.color(field("choicePulseColor"),
            DialogueChoicePulse.read(selectedChoice()).rgb());
        // OR-ing in 0xFF000000 gives the swatch full alpha; a bare RGB value would have alpha 0
        // and draw nothing.
        graphics.fill(swatch.x, swatch.y, swatch.x + swatch.width, swatch.y + swatch.height, 0xFF000000 | rgb);
        graphics.renderOutline(swatch.x, swatch.y, swatch.width, swatch.height, -6437377);
    }

    private boolean updateChoicePulsePalette(double mouseX, double mouseY) {
        // Clicks are ignored while a modal is open or when they land outside the content body or
        // the palette.
        if (hasModalOverlay() || !insideContentBody(mouseX, mouseY, layout())
            || choicePulsePaletteRect == null || !choicePulsePaletteRect.contains(mouseX, mouseY)) {
            return false;
        }
        BlueprintRect rect = choicePulsePaletteRect;
        // The mouse position is made relative to the palette origin before the colour is looked
        // up.
        int rgb = EditorRgbPalette.colorAt((int) mouseX - rect.x, (int) mouseY - rect.y, rect.width, rect.height);
        // The hex is put in the box first because syncChoicePulse reads the colour from the box,
        // not from rgb.
        setBoxValue(boxes.get("choicePulseColor"), EditorRgbPalette.hex(rgb));
        syncChoicePulse(selectedChoice());
        return true;
    }

    private void buildActionsPage(int x, int y, int width) {
        JsonObject choice = selectedChoice();
        // There is no selected choice when the node has no choices, so the page shows a hint
        // instead of editors.
        if (choice == null) {
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.no_selected_choice_add_a_choice_first_1a400b")));
            return;
        }
        JsonArray actions = DialogueDocument.array(choice, "actions");
        actionIndex = clampIndex(actionIndex, actions.size());
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.choice_actions_084a78")));
        addButton(x + 120, y - 5, 72, DochiGameEditorText.translate("dochi.editor.ui.action_147f41"), button -> {
            syncVisibleFields();
            actions.add(DialogueDocument.defaultAction("goto", ""));
            actionIndex = actions.size() - 1;
            reopen(page);
        });
        Button deleteActions = addButton(x + 202, y - 5, 62, DochiGameEditorText.translate("dochi.common.delete"), button -> {
            syncVisibleFields();
            actionIndex = checkedRows.delete(actions, actionIndex);
            reopen(page);
        });
        deleteActions.active = checkedRows.any(actions);
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(actions);
        labels.add(new Label(x + 274, y, countLabel(actionIndex, actions.size()), 14212584));
        y += 30;
        if (actions.size() == 0) {
            labels.add(new Label(x, y,
                DochiGameEditorText.translate("dochi.editor.ui.no_actions_add_goto_command_item_faction_tag_advancement_close_or_quest_actions_e47460")));
        } else {
            addActionListEditor(x, y, width, actions);
        }
    }

    /**
     * Returns the y below the last drawn element, including the folded and empty cases.
     */
    private int buildChoiceActionsInline(int x, int y, int width, JsonObject choice) {
        y += 10;
        addSectionRule(x, y, width);
        y += 16;
        JsonArray actions = DialogueDocument.array(choice, "actions");
        actionIndex = clampIndex(actionIndex, actions.size());
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.choice_actions_084a78"), 9287679));
        addButton(x + 112, y - 5, 72, DochiGameEditorText.translate("dochi.editor.ui.action_147f41"), button -> {
            syncVisibleFields();
            actions.add(DialogueDocument.defaultAction("goto", ""));
            actionIndex = actions.size() - 1;
            reopen(page);
        });
        Button deleteActions = addButton(x + 194, y - 5, 62, DochiGameEditorText.translate("dochi.common.delete"), button -> {
            syncVisibleFields();
            actionIndex = checkedRows.delete(actions, actionIndex);
            reopen(page);
        });
        deleteActions.active = checkedRows.any(actions);
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(actions);
        addButton(x + 262, y - 5, 24, actionsFolded ? "v" : "^", button -> {
            syncVisibleFields();
            actionsFolded = !actionsFolded;
            reopen(page);
        });
        labels.add(new Label(x + 294, y, countLabel(actionIndex, actions.size()), 14212584));
        y += 30;
        if (actionsFolded) {
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.actions_folded_470cd0")));
            return y + 28;
        }
        if (actions.size() == 0) {
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.no_actions_for_this_choice_29a35a")));
            return y + 28;
        }
        return addActionListEditor(x, y, width, actions);
    }

    @Environment(EnvType.CLIENT)
    private static final class ActionRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ActionRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        /**
         * All four bounds are inclusive.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x
                    && mouseX <= x + width
                    && mouseY >= y
                    && mouseY <= y + height;
        }

        /**
         * The delete hit box is 16x16 at the row's right edge. With width 280 it spans
         * x+258..x+274 and y+5..y+21, bounds inclusive.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22
                    && mouseX <= x + width - 6
                    && mouseY >= y + 5
                    && mouseY <= y + 21;
        }
    }

    /**
     * first stays 0, so rows always start at the first action and the range label reads "1-5/N"
     * once there are more than five. listWidth is a third of the width, clamped to 190..280; for
     * example, width 900 gives 280. The returned y is at least 190 below the start; five rows give
     * 26 + 5*38 = 216.
     */
    private int addActionListEditor(int x, int y, int width, JsonArray actions) {
        actionIndex = clampIndex(actionIndex, actions.size());
        int selected = actionIndex;
        int listWidth = Math.min(280, Math.max(190, width / 3));
        int rowHeight = 38;
        int visible = Math.max(1, Math.min(actions.size(), 5));
        int first = 0;
        addSelectionCheck(x, y - 5, actions);
        labels.add(new Label(x + 30, y, DochiGameEditorText.translate("dochi.editor.ui.action_list_67f349"), 0x8DB7FF));
        if (actions.size() > visible) {
            labels.add(new Label(x + listWidth - 56, y, (first + 1) + "-" + (first + visible) + "/" + actions.size(), 0xD8DDE8));
        }
        int rowY = y + 16;
        rowViewport("action", x, rowY, listWidth, Math.max(34, visible * rowHeight), false);
        for (int i = 0; i < actions.size(); i++) {
            // Record where this row's labels and buttons start, so the row can be mapped to
            // exactly the entries it added.
            int completeLabelStart = labels.size();
            int completeButtonStart = styledButtons.size();
            int index = first + i;
            JsonObject action = objectAt(actions, index, DialogueDocument.defaultAction("goto", ""));
            boolean active = index == selected;
            int by = rowY + i * rowHeight;
            actionRows.add(new ActionRow(x, by, listWidth, rowHeight - 4, index, active));
            String type = normalizeActionType(DialogueDocument.string(action, "type", "goto"));
            // The normalised type is written back only when it differs, so the stored action ends
            // up in canonical form.
            if (!type.equals(DialogueDocument.string(action, "type", ""))) {
                action.addProperty("type", type);
            }
            labels.add(new Label(x + 30, by + 7, (index + 1) + " " + displaySelectValue("action.type", type), active ? 0xFFFFFF : 0xD8DDE8));
            labels.add(new Label(x + 30, by + 21, actionSummary(action), active ? 0xA7FF70 : 0xAEB7C5));
            Object completeRow = actionRows.get(actionRows.size() - 1);
            // List.copyOf snapshots the row's slice. A subList view of the shared labels list
            // would fail once later rows append to that list.
            declaredRowLabels.put(completeRow, List.copyOf(labels.subList(completeLabelStart, labels.size())));
            declaredRowControls.put(completeRow, List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));
        }

        int editorX = x + listWidth + 16;
        // The editor width never drops below 120, even when the main area leaves less room.
        int editorWidth = Math.max(120, Math.min(width - listWidth - 16, layout().mainX + layout().mainWidth - 24 - editorX));
        labels.add(new Label(editorX, y, DochiGameEditorText.translate("dochi.editor.ui.selected_action_9d298b"), 0x8DB7FF));
        labels.add(new Label(editorX + 124, y, countLabel(selected, actions.size()), 0xD8DDE8));
        addActionFields(editorX, y + 28, editorWidth, objectAt(actions, selected, DialogueDocument.defaultAction("goto", "")));
        return y + Math.max(190, 26 + visible * rowHeight);
    }

    private int buildChoiceFxInline(int x, int y, int width, JsonObject choice) {
        y += 10;
        addSectionRule(x, y, width);
        y += 16;

        JsonObject fx = choice.has("fx") && choice.get("fx").isJsonObject()
                ? choice.get("fx").getAsJsonObject()
                : null;
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.choice_fx_9c9b89"), 0x8DB7FF));
        addButton(x + 86, y - 5, 82, fx == null ? "FX OFF" : "FX ON", button -> {
            // Typed field values are synced before the draft changes, because reopen rebuilds
            // every box from the draft. The live choice is tested rather than the captured fx,
            // since the draft may have changed since this screen was built.
            syncVisibleFields();
            if (choice.has("fx") && choice.get("fx").isJsonObject()) {
                choice.remove("fx");
            } else {
                JsonObject next = new JsonObject();
                next.addProperty("enabled", true);
                next.add("items", new JsonArray());
                choice.add("fx", next);
            }
            reopen(page);
        });

        if (fx == null) {
            return y + 28;
        }

        // This call may write editorType into fx while the screen is being built.
        String fxType = choiceFxEditorType(fx);
        addSelectButton("choiceFx.editorType", x + 178, y - 5, 134,
                DochiGameEditorText.translate("screen.dochi.condition_editor.type"), fx, "editorType", CHOICE_FX_TYPES, fxType);
        // Image and entity FX have no inline fields here; both are edited in GuiMakerScreen.
        if ("image".equals(fxType) || "entity".equals(fxType)) {
            addButton(x + 322, y - 5, 126, fxType.equals("entity") ? "Entity Manager" : "Image Manager", button -> {
                syncVisibleFields();
                EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, draft, true, currentName(), choiceIndex));
            });
            labels.add(new Label(x, y + 28, fxType.equals("entity") ? "Entity render FX uses Apply Manager targets only." : "Image render FX uses Apply Manager targets only.", 0xAEB7C5));
            return y + 56;
        }
        if ("item".equals(fxType)) {
            // This may append a default item entry, so just rendering the item editor changes the
            // draft.
            JsonObject item = firstChoiceItemFx(fx);
            addButton(x + 322, y - 5, 126, DochiGameEditorText.translate("dochi.editor.ui.target_manager_cf274f"), button -> {
                syncVisibleFields();
                EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, draft, true, currentName(), choiceIndex));
            });
            // The itemId key wins over the older "item" alias, and minecraft:stone is used only
            // when both are blank.
            String itemId = firstNonBlank(DialogueDocument.string(item, "itemId", ""), DialogueDocument.string(item, "item", "minecraft:stone"));
            String count = firstNonBlank(DialogueDocument.string(item, "count", ""), DialogueDocument.string(item, "itemCount", "1"));
            y += 28;
            labels.add(new Label(x, y, DochiGameEditorText.translate("screen.dochi.condition_editor.item_id")));
            int itemBoxW = Math.min(320, Math.max(140, width - 168));
            addBox("choiceFxItemId", x + 70, y - 4, itemBoxW, itemId, 256);
            addPickerButton("choiceFx.itemId", x + 78 + itemBoxW, y - 5, 72, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
            y += 28;
            labels.add(new Label(x, y, "Count"));
            addBox("choiceFxItemCount", x + 70, y - 4, 64, count, 16);
            labels.add(new Label(x + 148, y, DochiGameEditorText.translate("dochi.editor.ui.shown_through_the_choice_item_target_29d1e1"), 0xAEB7C5));
            return y + 30;
        }

        // choiceFxEditorType only returns one of the four types, so reaching here means "sound".
        JsonObject sound = firstChoiceSoundFx(fx);
        y += 28;
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.sound_id_e284f0")));
        int soundBoxW = Math.min(300, Math.max(140, width - 256));
        addBox("choiceFxSoundId", x + 70, y - 4, soundBoxW, firstNonBlank(DialogueDocument.string(sound, "soundId", ""), DialogueDocument.string(sound, "id", "minecraft:block.note_block.pling")), 256);
        addPickerButton("choiceSound.soundId", x + 78 + soundBoxW, y - 5, 72, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
        addButton(x + 108 + soundBoxW, y - 5, 24, "\u25B6", button -> playSoundFromFields("choiceFxSoundId", "choiceFxSoundVolume", "choiceFxSoundPitch"));
        addButton(x + 138 + soundBoxW, y - 5, 24, "\u25A0", button -> stopSoundPreview());
        y += 28;
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.teleporter_editor.sound.volume")));
        addBox("choiceFxSoundVolume", x + 58, y - 4, 64, DialogueDocument.string(sound, "volume", "1"), 16);
        labels.add(new Label(x + 142, y, DochiGameEditorText.translate("dochi.teleporter_editor.field.pitch")));
        addBox("choiceFxSoundPitch", x + 184, y - 4, 64, DialogueDocument.string(sound, "pitch", "1"), 16);
        return y + 30;
    }

    /**
     * Lookup order is an explicit editorType, then the first item whose fxType or type is
     * recognised, then "image". The result is cached into editorType only in the last two cases.
     * For example, editorType "NPC" returns "entity" without being rewritten.
     */
    private String choiceFxEditorType(JsonObject fx) {
        String raw = DialogueDocument.string(fx, "editorType", "");
        if (isChoiceFxType(raw)) {
            return normalizeChoiceFxType(raw);
        }
        JsonArray items = DialogueDocument.array(fx, "items");
        for (JsonElement element : items) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            String type = normalizeChoiceFxType(firstNonBlank(DialogueDocument.string(element.getAsJsonObject(), "fxType", ""),
                    DialogueDocument.string(element.getAsJsonObject(), "type", "")));
            if (isChoiceFxType(type)) {
                fx.addProperty("editorType", type);
                return type;
            }
        }
        fx.addProperty("editorType", "image");
        return "image";
    }

    /**
     * A null input becomes "". Unknown values come back trimmed and lower-cased but otherwise
     * unchanged, so callers must still check them with isChoiceFxType.
     */
    private static String normalizeChoiceFxType(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "npc", "entity_render", "entityrender" -> "entity";
            case "item_render", "itemrender" -> "item";
            case "image_render", "imagerender" -> "image";
            default -> value;
        };
    }

    private static boolean isChoiceFxType(String raw) {
        String type = normalizeChoiceFxType(raw);
        return "image".equals(type) || "entity".equals(type) || "item".equals(type) || "sound".equals(type);
    }

    /**
     * This matches only an exact fxType of "sound", without normalising and without looking at
     * "type". If none matches, a default is appended, so reading the sound entry can grow the
     * items array.
     */
    private JsonObject firstChoiceSoundFx(JsonObject fx) {
        JsonArray items = DialogueDocument.array(fx, "items");
        for (JsonElement element : items) {
            if (element.isJsonObject()) {
                JsonObject item = element.getAsJsonObject();
                if ("sound".equals(DialogueDocument.string(item, "fxType", ""))) {
                    return item;
                }
            }
        }
        JsonObject sound = new JsonObject();
        sound.addProperty("fxType", "sound");
        sound.addProperty("soundMode", "playsound");
        sound.addProperty("soundId", "minecraft:block.note_block.pling");
        sound.addProperty("id", "minecraft:block.note_block.pling");
        sound.addProperty("volume", 1);
        sound.addProperty("pitch", 1);
        items.add(sound);
        return sound;
    }

    /**
     * Matching uses normalised fxType, then type. The default entry sets both key aliases
     * (itemId/item, count/itemCount). It gets an apply target only when exactly one GUI item
     * target exists.
     */
    private JsonObject firstChoiceItemFx(JsonObject fx) {
        JsonArray items = DialogueDocument.array(fx, "items");
        for (JsonElement element : items) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String type = normalizeChoiceFxType(firstNonBlank(DialogueDocument.string(item, "fxType", ""),
                    DialogueDocument.string(item, "type", "")));
            if ("item".equals(type)) {
                return item;
            }
        }
        JsonObject item = new JsonObject();
        item.addProperty("fxType", "item");
        item.addProperty("type", "item");
        item.addProperty("renderType", "item");
        item.addProperty("itemId", "minecraft:stone");
        item.addProperty("item", "minecraft:stone");
        item.addProperty("count", 1);
        item.addProperty("itemCount", 1);
        String target = defaultDialogueItemTargetKey();
        if (!target.isBlank()) {
            writeItemApplyTarget(item, target);
        }
        items.add(item);
        return item;
    }

    private void syncChoiceFx(JsonObject choice) {
        if (!choice.has("fx") || !choice.get("fx").isJsonObject()) {
            return;
        }
        JsonObject fx = choice.get("fx").getAsJsonObject();
        // The default argument is evaluated eagerly, so choiceFxEditorType runs even when
        // editorType is present. When editorType is missing, that call writes it into fx.
        String fxType = normalizeChoiceFxType(DialogueDocument.string(fx, "editorType", choiceFxEditorType(fx)));
        if (!isChoiceFxType(fxType)) {
            fxType = choiceFxEditorType(fx);
        }
        fx.addProperty("editorType", fxType);
        // Pruning runs before the sound or item entry is fetched. Entries of other types, and
        // object entries with no recognisable type, are dropped, but non-object elements stay. For
        // image and entity, pruning is the only change made.
        pruneChoiceFxItems(fx, fxType);

        if ("sound".equals(fxType)) {
            JsonObject sound = firstChoiceSoundFx(fx);
            String id = fieldOr("choiceFxSoundId", firstNonBlank(DialogueDocument.string(sound, "soundId", ""), DialogueDocument.string(sound, "id", "")));
            DialogueDocument.putString(sound, "fxType", "sound");
            DialogueDocument.putString(sound, "soundMode", "playsound");
            DialogueDocument.putString(sound, "soundId", id);
            DialogueDocument.putString(sound, "id", id);
            putNumberOrString(sound, "volume", fieldOr("choiceFxSoundVolume", DialogueDocument.string(sound, "volume", "1")));
            putNumberOrString(sound, "pitch", fieldOr("choiceFxSoundPitch", DialogueDocument.string(sound, "pitch", "1")));
            return;
        }
        if ("item".equals(fxType)) {
            JsonObject item = firstChoiceItemFx(fx);
            DialogueDocument.putString(item, "fxType", "item");
            DialogueDocument.putString(item, "type", "item");
            DialogueDocument.putString(item, "renderType", "item");
            DialogueDocument.putString(item, "itemId", fieldOr("choiceFxItemId", DialogueDocument.string(item, "itemId", "minecraft:stone")));
            putNumberOrString(item, "count", fieldOr("choiceFxItemCount", DialogueDocument.string(item, "count", "1")));
            return;
        }
    }

    private void pruneChoiceFxItems(JsonObject fx, String fxType) {
        JsonArray items = DialogueDocument.array(fx, "items");
        // Iterate backwards so that removing an index never shifts elements that are still
        // unvisited.
        for (int i = items.size() - 1; i >= 0; i--) {
            JsonElement element = items.get(i);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String itemType = normalizeChoiceFxType(firstNonBlank(DialogueDocument.string(item, "fxType", ""), DialogueDocument.string(item, "type", "")));
            if (!fxType.equals(itemType)) {
                items.remove(i);
            }
        }
    }

    /**
     * With create false this never changes the node. A missing or non-object textFx yields null.
     */
    private JsonObject textFxObject(JsonObject node, boolean create) {
        if (node == null) {
            return null;
        }
        JsonElement element = node.get("textFx");
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        if (!create) {
            return null;
        }
        JsonObject textFx = new JsonObject();
        node.add("textFx", textFx);
        return textFx;
    }

    private boolean hasTextSoundFx(JsonObject textFx) {
        JsonArray sounds = optionalArray(textFx, "sound");
        return sounds != null && sounds.size() > 0;
    }

    /**
     * Returns null instead of creating anything, so lookups made only to read leave the document
     * untouched.
     */
    private JsonArray optionalArray(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Text sounds use "vol" and "delay", not the "volume" key used by choice sounds. The first
     * object entry is used, whatever its id.
     */
    private JsonObject firstTextSoundFx(JsonObject textFx) {
        JsonArray sounds = DialogueDocument.array(textFx, "sound");
        for (JsonElement element : sounds) {
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        }
        JsonObject sound = new JsonObject();
        sound.addProperty("id", "minecraft:block.note_block.pling");
        sound.addProperty("vol", 1);
        sound.addProperty("pitch", 1);
        sound.addProperty("delay", 0);
        sounds.add(sound);
        return sound;
    }

    /**
     * The sound list is replaced with an empty array rather than removed, and cleanupTextFx then
     * decides what is left.
     */
    private void removeTextSoundFx(JsonObject node) {
        JsonObject textFx = textFxObject(node, false);
        if (textFx == null) {
            return;
        }
        textFx.add("sound", new JsonArray());
        cleanupTextFx(node);
    }

    /**
     * Item media is always stripped from text FX. The sound entry is written only when the text
     * sound editor is on screen, that is, when its id box exists. Delay is stored as an integer.
     */
    private void syncTextFx(JsonObject node) {
        removeTextItemMediaFx(node);
        if (boxes.containsKey("textSoundId")) {
            JsonObject sound = firstTextSoundFx(textFxObject(node, true));
            DialogueDocument.putString(sound, "id", fieldOr("textSoundId", DialogueDocument.string(sound, "id", "minecraft:block.note_block.pling")));
            putNumberOrString(sound, "vol", fieldOr("textSoundVolume", DialogueDocument.string(sound, "vol", "1")));
            putNumberOrString(sound, "pitch", fieldOr("textSoundPitch", DialogueDocument.string(sound, "pitch", "1")));
            putInt(sound, "delay", fieldOr("textSoundDelay", DialogueDocument.string(sound, "delay", "0")));
        }
        cleanupTextFx(node);
    }

    /**
     * The "item" key is removed outright. Array entries count as items when fxType, type or
     * renderType normalises to "item", so a renderType of "item_render" is also dropped.
     */
    private void removeTextItemMediaFx(JsonObject node) {
        JsonObject textFx = textFxObject(node, false);
        if (textFx == null) {
            return;
        }
        textFx.remove("item");
        JsonArray items = optionalArray(textFx, "items");
        if (items == null) {
            return;
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            JsonElement element = items.get(i);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String type = normalizeChoiceFxType(firstNonBlank(DialogueDocument.string(item, "fxType", ""),
                    DialogueDocument.string(item, "type", ""),
                    DialogueDocument.string(item, "renderType", "")));
            if ("item".equals(type)) {
                items.remove(i);
            }
        }
    }

    /**
     * A null or blank target is ignored. The stored target is trimmed.
     */
    private void writeItemApplyTarget(JsonObject item, String target) {
        if (item == null || target == null || target.isBlank()) {
            return;
        }
        item.addProperty("target", target.trim());
        item.addProperty("targetType", "gui_target");
        item.addProperty("targetProperty", "item");
    }

    /**
     * A target key is returned only when it is unambiguous. With zero, or two or more, item
     * elements the result is "", and callers skip writing a target.
     */
    private String defaultDialogueItemTargetKey() {
        List<DialogueItemTarget> targets = dialogueItemTargets();
        return targets.size() == 1 ? targets.get(0).key : "";
    }

    /**
     * Only elements whose type is "item" (any case) count. An element with no id is named by its
     * 1-based position among all elements, so an unnamed third element gives "item_3.item". On
     * duplicate keys the first one wins, and insertion order is kept.
     */
    private List<DialogueItemTarget> dialogueItemTargets() {
        JsonObject gui = currentDialogueGuiJson();
        JsonArray elements = optionalArray(gui, "elements");
        if (elements == null || elements.size() == 0) {
            return List.of();
        }
        Map<String, DialogueItemTarget> targets = new LinkedHashMap<>();
        for (int i = 0; i < elements.size(); i++) {
            JsonElement elementValue = elements.get(i);
            if (elementValue == null || !elementValue.isJsonObject()) {
                continue;
            }
            JsonObject element = elementValue.getAsJsonObject();
            String type = DialogueDocument.string(element, "type", "").trim().toLowerCase(Locale.ROOT);
            if (!"item".equals(type)) {
                continue;
            }
            String id = DialogueDocument.string(element, "id", "").trim();
            if (id.isBlank()) {
                id = "item_" + (i + 1);
            }
            String key = id + ".item";
            String label = firstNonBlank(DialogueDocument.string(element, "text", ""), id) + " - Item Render";
            targets.putIfAbsent(key, new DialogueItemTarget(key, label));
        }
        return new ArrayList<>(targets.values());
    }

    /**
     * Sources are tried in order: dialogueDefaultGui with elements, guiMakerDraft with elements, a
     * file named by the dialogueDefaultGui settings, then the bundled GUI.
     */
    private JsonObject currentDialogueGuiJson() {
        JsonObject root = draft.root();
        JsonObject gui = optionalObject(root, "dialogueDefaultGui");
        if (hasElements(gui)) {
            return gui;
        }
        JsonObject guiDraft = optionalObject(root, "guiMakerDraft");
        if (hasElements(guiDraft)) {
            return guiDraft;
        }
        JsonObject file = loadDialogueGuiJsonFile(gui);
        if (file != null) {
            return file;
        }
        return loadBundledDialogueGuiJson();
    }

    /**
     * Path priority is guiJsonPath, then guiOffset, then subPath joined with fileName, then
     * fileName alone, then default_dialogue_gui.json. A candidate is accepted only if it is a
     * regular file that parses to an object with elements. Otherwise null is returned.
     */
    private JsonObject loadDialogueGuiJsonFile(JsonObject gui) {
        String raw = firstNonBlank(
                firstNonBlank(DialogueDocument.string(gui, "guiJsonPath", ""),
                        DialogueDocument.string(gui, "guiOffset", ""),
                        joinGuiPath(DialogueDocument.string(gui, "guiJsonSubPath", ""),
                                DialogueDocument.string(gui, "guiJsonFileName", ""))),
                DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json"),
                "default_dialogue_gui.json"
        );
        for (Path candidate : dialogueGuiFileCandidates(raw)) {
            if (candidate == null || !Files.isRegularFile(candidate)) {
                continue;
            }
            try {
                JsonObject parsed = GSON.fromJson(Files.readString(candidate, StandardCharsets.UTF_8), JsonObject.class);
                if (hasElements(parsed)) {
                    return parsed;
                }
            } catch (IOException | RuntimeException ignored) {
                // Unreadable or malformed candidate; try the next one.
            }
        }
        return null;
    }

    /**
     * A null key becomes "", and a null or blank label falls back to the key.
     */
    @Environment(EnvType.CLIENT)
    private static final class DialogueItemTarget {
        final String key;
        final String label;

        DialogueItemTarget(String key, String label) {
            this.key = key == null ? "" : key;
            this.label = label == null || label.isBlank() ? this.key : label;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ConditionRow {
        int x;
        int y;
        int width;
        int height;
        final String owner;
        final int index;
        final boolean active;

        ConditionRow(int x, int y, int width, int height, String owner, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.owner = owner;
            this.index = index;
            this.active = active;
        }

        /**
         * Edges are inclusive, so the hit area is one pixel wider and taller than width and
         * height.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * The delete hotspot is a 16 by 16 square, 6 pixels in from the right edge and 5 pixels
         * down from the top.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

  /**
   * Card positions x/y are mutable screen coordinates, and worldX/worldY hold the unzoomed
   * position.
   */
  @Environment(EnvType.CLIENT)
  private static final class BlueprintCard {
        int x;
        int y;
        final int width;
        final int height;
        /**
         * worldX and worldY are kept apart from the x and y screen position, which can change
         * independently.
         */
        int worldX;
        int worldY;
        final String name;
        final boolean active;
        final String title;
        final String meta;
        final String text;
        final String detail;

        BlueprintCard(int x, int y, int width, int height, int worldX, int worldY, String name, boolean active,
                      String title, String meta, String text, String detail) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.worldX = worldX;
            this.worldY = worldY;
            this.name = name;
            this.active = active;
            this.title = title;
            this.meta = meta;
            this.text = text;
            this.detail = detail;
        }

    /**
     * Both edges are inclusive, so a hit spans width + 1 pixels.
     */
    boolean contains(double mouseX, double mouseY) {
      return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
    }

        /**
         * Integer division, so an odd width rounds the center toward x.
         */
        int centerX() {
            return x + width / 2;
        }

        int centerY() {
            return y + height / 2;
        }
  }

    private List<Path> dialogueGuiFileCandidates(String raw) {
        List<Path> candidates = new ArrayList<>();
        // Null becomes "", the text is trimmed, and backslashes become forward slashes before
        // normalizing. A blank result yields an empty list.
        String clean = normalizeGuiJsonPath(raw == null ? "" : raw.trim().replace('\\', '/'));
        if (clean.isBlank()) {
            return candidates;
        }
        // Candidates are listed in order of addition: the direct absolute path first, then the gui
        // folder, the default file for the sample aliases, the prefix-stripped name, and the
        // customnpcs dc_gui folder last.
        Path direct = DochiSafePaths.absolute(clean);
        if (direct != null) {
            candidates.add(direct);
        }
        Path root = gameDirectory();
        String stripped = stripGuiPrefix(clean);
        DochiSafePaths.addResolved(candidates, DochiEditorPaths.gui(root), clean);
        // Either sample name, compared case-insensitively, also adds the bundled default file name
        // as a candidate.
        if ("sample_gui.json".equalsIgnoreCase(stripped) || "default_sample_gui.json".equalsIgnoreCase(stripped)) {
            DochiSafePaths.addResolved(candidates, DochiEditorPaths.gui(root), "default_dialogue_gui.json");
        }
        if (!stripped.equals(clean)) {
            DochiSafePaths.addResolved(candidates, DochiEditorPaths.gui(root), stripped);
        }
        DochiSafePaths.addResolved(candidates, root.resolve("customnpcs").resolve("dc_data").resolve("dc_gui"), clean);
        return candidates;
    }

    private JsonObject loadBundledDialogueGuiJson() {
        // Names are tried in this order and the first bundled resource found is used.
        // try-with-resources accepts a null stream.
        try (InputStream stream = bundledDialogueGuiStream("default_dialogue_gui.json", "default_sample_gui.json",
                "sample_gui.json")) {
            if (stream == null) {
                return null;
            }
            JsonObject parsed = GSON.fromJson(new String(stream.readAllBytes(), StandardCharsets.UTF_8),
                    JsonObject.class);
            // A parsed object counts only if it has an "elements" array. Any read or parse failure
            // also yields null.
            return hasElements(parsed) ? parsed : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Blank or null names are skipped. The returned stream is open and the caller must close it.
     */
    private static InputStream bundledDialogueGuiStream(String... fileNames) {
        ClassLoader loader = DialogueEditorScreen.class.getClassLoader();
        for (String fileName : fileNames) {
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            InputStream stream = loader.getResourceAsStream("dce_core_defaults/gui/" + fileName);
            if (stream != null) {
                return stream;
            }
        }
        return null;
    }

    private JsonObject optionalObject(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private boolean hasElements(JsonObject object) {
        JsonElement element = object == null ? null : object.get("elements");
        return element != null && element.isJsonArray();
    }

    /**
     * textFx is replaced by JSON null only when every entry is null, an empty array or an empty
     * object. An entry with content keeps the whole object. An empty textFx object also becomes
     * null, because the loop never returns.
     */
    private void cleanupTextFx(JsonObject node) {
        JsonObject textFx = textFxObject(node, false);
        if (textFx == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : textFx.entrySet()) {
            JsonElement value = entry.getValue();
            if (value != null && !value.isJsonNull() && (!value.isJsonArray() || value.getAsJsonArray().size() != 0)
                    && (!value.isJsonObject() || value.getAsJsonObject().size() != 0)) {
                return;
            }
        }
        node.add("textFx", JsonNull.INSTANCE);
    }

    private void buildFxGuiPage(int x, int y, int width) {
        JsonObject root = this.draft.root();
        JsonObject gui = DialogueDocument.object(root, "dialogueDefaultGui");
        this.labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.default_gui_2e4198")));
        y += 24;
        this.addSelectButton("guiSource", x, y - 5, 124,
                DochiGameEditorText.translate("dochi.editor.ui.gui_type_220714"), gui, "guiSource", GUI_SOURCES,
                "default");
        this.labels.add(new Label(x + 146, y, DochiGameEditorText.translate("dochi.editor.ui.file_2c3caf")));
        // The file box is width less 330, kept within 120..320. A width of 600 gives 270.
        int guiFileWidth = Math.min(320, Math.max(120, width - 330));
        this.addBox("guiFileName", x + 184, y - 4, guiFileWidth,
                DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json"), 160);
        this.addButton(x + 192 + guiFileWidth, y - 5, 24,
                EditorControlStyle
                        .findLabel(DochiGameEditorText.translate("dochi.editor.select.search")), button -> {
                    // State changes in every handler here follow syncVisibleFields and end in
                    // reopen, which rebuilds the page.
                    this.syncVisibleFields();
                    // Opening the GUI search resets the scroll, the import choice and the select
                    // flyout, so no earlier flyout state carries over.
                    this.fileFlyoutMode = "guiSearch";
                    this.fileFlyoutScroll = 0;
                    this.importSelectedPath = "";
                    this.selectFlyoutKey = "";
                    this.selectFlyoutSearch = "";
                    this.reopen(this.page);
                });
        this.addButton(x + 222 + guiFileWidth, y - 5, 86,
                DochiGameEditorText.translate("dochi.editor.ui.set_default_6eaa24"),
                button -> this.setCurrentDialogueGuiAsDefault());
        y += 28;
        this.labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.hud_maker.hud.selected")));
        // The explicit path wins when it is not blank; otherwise the file name is shown.
        this.labels.add(new Label(x + 70, y,
                firstNonBlank(DialogueDocument.string(gui, "guiJsonPath", ""),
                        DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json")),
                0x8DB7FF));
    }

    private void buildBlueprintPage(int x, int y, int width) {
        String setName = this.currentSetName();
        this.labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.blueprint_06992d"), 0xFFFFFF));
        this.labels.add(new Label(x + 82, y, "Set: " + setName, 0x8DB7FF));
        this.labels.add(new Label(x + 236, y, "Zoom " + Math.round(this.blueprintZoom * 100.0D) + "%", 0xD8DDE8));
        this.addButton(x + width - 62, y - 5, 62, DochiGameEditorText.translate("dochi.hud_maker.button.close"),
                button -> {
                    this.syncVisibleFields();
                    this.reopen(0);
                });
        y += 24;
        // Page 6 keeps only a 22-pixel bottom margin; other pages keep 62.
        int bottom = this.layout().top + this.layout().height - (this.page == 6 ? 22 : 62);
        int height = Math.max(120, bottom - y);
        // The detail panel exists only when width is at least 720. It takes a quarter of the
        // width, kept within 260..310. A width of 1000 gives 250, so 260, plus a 14-pixel gap,
        // leaving a 726-pixel graph.
        int detailWidth = width >= 720 ? Math.min(310, Math.max(260, width / 4)) : 0;
        int gap = detailWidth > 0 ? 14 : 0;
        int graphWidth = width - detailWidth - gap;
        int graphX = x;
        int graphY = y;
        this.blueprintGraphRect = new BlueprintRect(graphX, graphY, graphWidth, height);
        int worldGraphWidth = this.blueprintWorldSpan(graphWidth);
        int worldGraphHeight = this.blueprintWorldSpan(height);
        int worldBottom = graphY + worldGraphHeight;
        int detailX = graphX + graphWidth + gap;
        if (detailWidth > 0) {
            this.blueprintDetailRect = new BlueprintRect(detailX, graphY, detailWidth, height);
        }

        List<String> names = this.nodeNamesInSet(setName);
        if (names.isEmpty()) {
            this.labels.add(new Label(graphX + 12, graphY + 14,
                    DochiGameEditorText.translate("dochi.editor.ui.no_nodes_in_this_set_6ef5ed"), 0xD8DDE8));
            return;
        }

        // Card width is half the graph width less 42, kept within 176..260. A 726-pixel graph
        // gives 342, so 260.
        int cardWidth = Math.max(176, Math.min(260, (graphWidth - 42) / 2));
        int cardHeight = 96;
        // Columns are at least 1, so the i % columns and i / columns below never divide by zero.
        int columns = Math.max(1, worldGraphWidth / (cardWidth + 24));
        String current = this.currentName();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            JsonObject node = this.nodeByName(name);
            int col = i % columns;
            int row = i / columns;
            int worldX = graphX + 12 + col * (cardWidth + 18);
            int worldY = graphY + 12 + row * (cardHeight + 24);
            // On-screen card size scales with zoom but never drops below 128 by 70.
            int screenW = Math.max(128, (int) Math.round(cardWidth * this.blueprintZoom));
            int screenH = Math.max(70, (int) Math.round(cardHeight * this.blueprintZoom));
            int bx = this.blueprintScreenX(worldX);
            int by = this.blueprintScreenY(worldY);
            // Fit is tested at the default grid slot, before stored positions apply. The first
            // card that would pass the bottom stops the loop, so later nodes get no card. The
            // warning appears only when even the first card does not fit.
            if (by + screenH > bottom) {
                if (i == 0) {
                    this.labels.add(new Label(bx, by,
                            DochiGameEditorText.translate("dochi.editor.ui.not_enough_space_for_blueprint_9e431e"),
                            0xFFB4B4));
                }
                break;
            }
            String positionKey = this.blueprintPositionKey(setName, name);
            // A position saved for this set and node overrides the grid slot. It is then clamped
            // inside the world area with a 6-pixel side margin and an 8-pixel top margin.
            worldX = this.blueprintStoredInt(positionKey, "x", worldX);
            worldY = this.blueprintStoredInt(positionKey, "y", worldY);
            // Math.max keeps the upper bound at least the lower bound when the area is narrower or
            // shorter than a card. Otherwise clamp would get an inverted range.
            worldX = clamp(worldX, graphX + 6, Math.max(graphX + 6, graphX + worldGraphWidth - cardWidth - 6));
            worldY = clamp(worldY, graphY + 8, Math.max(graphY + 8, worldBottom - cardHeight - 6));
            bx = this.blueprintScreenX(worldX);
            by = this.blueprintScreenY(worldY);
            boolean active = name.equals(current);
            Math.max(10, (screenW - 24) / 6);
            this.blueprintCards.add(new BlueprintCard(bx, by, screenW, screenH, worldX, worldY, name, active, name,
                    this.nodeType(node).toUpperCase() + " / " + this.setNameOf(node),
                    this.localizedNodeText(node, "(empty)"), this.blueprintDetail(node)));
        }
        if (detailWidth > 0) {
            this.buildBlueprintDetailLabels(detailX + 14, graphY + 14, detailWidth - 28, height - 28);
        }
    }

    private void buildBlueprintDetailLabels(int x, int y, int width, int height) {
        JsonObject node = this.currentNode();
        int limitY = y + height;
        this.labels.add(new Label(x, y, this.currentName(), 0xFFFFFF));
        y += 16;
        this.labels.add(new Label(x, y, this.nodeType(node) + " / " + this.setNameOf(node), 0x8DB7FF));
        y += 24;
        this.labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.text_7d4e42"), 0x8DB7FF));
        y += 14;
        this.labels.add(new Label(x, y, this.localizedNodeText(node, "(empty)"), 0xE8ECF5));
        y += 28;
        this.labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.routes_cc0ad6"), 0x8DB7FF));
        y += 14;
        JsonArray routes = DialogueDocument.array(node, "routes");
        // Routes are listed only for start nodes. Any other type shows the no-routes label.
        if ("start".equals(this.nodeType(node)) && routes.size() > 0) {
            for (int i = 0; i < routes.size(); i++) {
                // Non-object entries fall back to a default route, so a label is still shown for
                // them.
                JsonObject route = objectAt(routes, i, DialogueDocument.defaultRoute(""));
                this.labels.add(new Label(x, y,
                        "Route " + (i + 1) + " -> " + DialogueDocument.string(route, "goto", ""), 0xD8DDE8));
                y += 14;
            }
        } else {
            this.labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.no_routes_c15d71"), 0xAEB7C5));
            y += 14;
        }
        y += 12;
        this.labels.add(
                new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.choices_actions_54dbb3"), 0x8DB7FF));
        y += 14;
        JsonArray choices = DialogueDocument.array(node, "choice");
        // Returning here means nothing is placed after an empty choice list.
        if (choices.size() == 0) {
            this.labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.no_choices_c2da96"), 0xAEB7C5));
            return;
        }
        for (int i = 0; i < choices.size(); i++) {
            JsonObject choice = choiceAt(choices, i);
            this.labels.add(
                    new Label(x, y, "Choice " + (i + 1) + ": " + this.localizedChoiceLabel(choice, i, "(empty)"),
                            0xE8ECF5));
            y += 14;
            JsonArray actions = DialogueDocument.array(choice, "actions");
            if (actions.size() == 0) {
                this.labels.add(new Label(x + 8, y, DochiGameEditorText.translate("dochi.editor.ui.no_actions_b6403c"),
                        0xAEB7C5));
                y += 14;
            } else {
                for (int j = 0; j < actions.size(); j++) {
                    JsonObject action = objectAt(actions, j, DialogueDocument.defaultAction("goto", ""));
                    this.labels.add(new Label(x + 8, y, this.actionSummary(action), 0xAEB7C5));
                    y += 14;
                }
            }
        }
    }

    /**
     * The prefix picks which of the three indexes moves. Prev and Delete floor it at 0. Next has
     * no upper bound here.
     */
    private void addConditionNav(int x, int y, JsonArray conditions, int index, String prefix) {
        this.addButton(x, y, 48, DochiGameEditorText.translate("dochi.editor.ui.prev_e96fea"), button -> {
            this.syncVisibleFields();
            if ("node".equals(prefix)) {
                this.nodeConditionIndex = Math.max(0, this.nodeConditionIndex - 1);
            } else if ("route".equals(prefix)) {
                this.routeConditionIndex = Math.max(0, this.routeConditionIndex - 1);
            } else {
                this.choiceConditionIndex = Math.max(0, this.choiceConditionIndex - 1);
            }
            this.reopen(this.page);
        });
        this.addButton(x + 54, y, 48, DochiGameEditorText.translate("dochi.item_settings.next"), button -> {
            this.syncVisibleFields();
            if ("node".equals(prefix)) {
                this.nodeConditionIndex++;
            } else if ("route".equals(prefix)) {
                this.routeConditionIndex++;
            } else {
                this.choiceConditionIndex++;
            }
            this.reopen(this.page);
        });
        this.addButton(x + 108, y, 58, DochiGameEditorText.translate("dochi_rpg_maker.editor.dialogue.delete_current"), button -> {
            this.syncVisibleFields();
            // This removes the index captured when the page was built, not the index as it stands
            // when clicked.
            this.removeAt(conditions, index);
            if ("node".equals(prefix)) {
                this.nodeConditionIndex = Math.max(0, this.nodeConditionIndex - 1);
            } else if ("route".equals(prefix)) {
                this.routeConditionIndex = Math.max(0, this.routeConditionIndex - 1);
            } else {
                this.choiceConditionIndex = Math.max(0, this.choiceConditionIndex - 1);
            }
            this.reopen(this.page);
        });
    }

    private int addConditionListEditor(int x, int y, int width, JsonArray conditions, String owner) {
        return this.addConditionListEditor(x, y, width, conditions, owner, true);
    }

    private int addConditionListEditor(int x, int y, int width, JsonArray conditions, String owner,
                                       boolean deleteInListHeader) {
        // The stored index is clamped against the current list size and written back, so the
        // editor and later navigation start from the same value.
        int selected = clampIndex(this.conditionIndex(owner), conditions.size());
        this.setConditionIndex(owner, selected);
        int listWidth = Math.min(250, Math.max(180, width / 3));
        int rowHeight = 38;
        int remainingHeight = Math.max(34, this.contentPanelBottom(this.layout()) - y - 42);
        // Choice lists grow with their rows, at least 34, and are capped at the larger of 114 and
        // half the body height. For example, 5 conditions give 190; with a 300-pixel body the cap
        // is max(114, 150) = 150.
        int listHeight = "choice".equals(owner) ? Math.min(Math.max(34, conditions.size() * rowHeight),
                Math.max(114, (this.contentPanelBottom(this.layout()) - this.contentBodyTop(this.layout())) / 2))
                : remainingHeight;
        // No scroll offset is applied here, so index always equals i.
        int first = 0;
        this.addSelectionCheck(x, y - 5, conditions);
        this.labels.add(new Label(x + 30, y, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.list"),
                0x8DB7FF));
        int rowY;
        if (deleteInListHeader) {
            Button deleteConditions = this.addButton(x + 30, y + 16, 62,
                    DochiGameEditorText.translate("dochi.common.delete"), button -> {
                        this.syncVisibleFields();
                        // The index returned by checkedRows.delete becomes the owner's selected
                        // index for the rebuilt page.
                        this.setConditionIndex(owner, this.checkedRows.delete(conditions, this.conditionIndex(owner)));
                        this.reopen(this.page);
                    });
            deleteConditions.active = this.checkedRows.any(conditions);
            // This reads the last entry in styledButtons as the delete button just created, so
            // nothing may add a styled button between addButton and this line. Both flags track
            // whether any condition row is checked.
            this.styledButtons.get(this.styledButtons.size() - 1).disabled = !this.checkedRows.any(conditions);
            rowY = y + 42;
        } else {
            rowY = y + 18;
        }
        rowViewport("condition", x, rowY, listWidth, listHeight, false);
        for (int i = 0; i < conditions.size(); i++) {
            int completeLabelStart = this.labels.size();
            int completeButtonStart = this.styledButtons.size();
            int index = first + i;
            JsonObject condition = conditionAt(conditions, index);
            this.normalizeConditionForUi(condition);
            boolean active = index == selected;
            int by = rowY + i * rowHeight;
            // Rows are spaced 38 pixels apart but only 34 tall, leaving a 4-pixel gap for hit
            // testing.
            this.conditionRows.add(new ConditionRow(x, by, listWidth, rowHeight - 4, owner, index, active));
            String type = DialogueDocument.string(condition, "type", "tag");
            String op = DialogueDocument.string(condition, "op", "==");
            // The row subtitle uses key, then tag, then quest, whichever is first not blank.
            String key = firstNonBlank(DialogueDocument.string(condition, "key", ""),
                    DialogueDocument.string(condition, "tag", ""), DialogueDocument.string(condition, "quest", ""));
            this.labels.add(
                    new Label(x + 30, by + 7, (index + 1) + " " + type + " " + op, active ? 0xFFFFFF : 0xD8DDE8));
            this.labels.add(
                    new Label(x + 30, by + 21, key.isBlank() ? "(empty)" : key, active ? 0xA7FF70 : 0xAEB7C5));
            Object completeRow = this.conditionRows.get(this.conditionRows.size() - 1);
            // subList is only a view over the growing labels and styledButtons lists, so
            // List.copyOf snapshots exactly the labels and buttons this row added, between the
            // start sizes and now. A stored view would become invalid once more entries are
            // appended.
            this.declaredRowLabels.put(completeRow, List.copyOf(this.labels.subList(completeLabelStart, this.labels.size())));
            this.declaredRowControls.put(completeRow,
                    List.copyOf(this.styledButtons.subList(completeButtonStart, this.styledButtons.size())));
        }

        int editorX = x + listWidth + 16;
        int editorWidth = Math.max(120,
                Math.min(width - listWidth - 16, this.layout().mainX + this.layout().mainWidth - 24 - editorX));
        String prefix = this.conditionFieldPrefix(owner);
        this.labels.add(
                new Label(editorX, y, DochiGameEditorText.translate("dochi.editor.ui.selected_condition_af13b0"),
                        0x8DB7FF));
        this.labels.add(new Label(editorX + 134, y, this.countLabel(selected, conditions.size()), 0xD8DDE8));
        int detailLabelsStart = this.labels.size();
        int detailFieldsStart = this.fieldStyles.size();
        this.addConditionFields(editorX, y + 28, editorWidth, prefix, conditionAt(conditions, selected));
        // The result is the lowest point of either the list or the detail labels and fields, plus
        // a 20-pixel margin. Callers can place the next section there.
        int bottom = rowY + listHeight;
        for (int i = detailLabelsStart; i < this.labels.size(); i++) {
            bottom = Math.max(bottom, this.labels.get(i).y + 20);
        }
        for (int i = detailFieldsStart; i < this.fieldStyles.size(); i++) {
            bottom = Math.max(bottom, this.fieldStyles.get(i).y + this.fieldStyles.get(i).height);
        }
        return bottom + 20;
    }

	private void addConditionFields(int x, int y, int width, String prefix, JsonObject condition) {
		// The condition is normalized before type and op are read, so every field below shows the
		// corrected values and the op list fits the corrected type.
		normalizeConditionForUi(condition);
		String type = normalizeConditionType(DialogueDocument.string(condition, "type", "tag"));
		String op = DialogueDocument.string(condition, "op", opsForConditionType(condition)[0]);
		addSelectButton(prefix + ".type", x, y - 5, 116, DochiGameEditorText.translate("screen.dochi.condition_editor.type"), condition, "type", conditionTypeValues(), "tag");
		addSelectButton(prefix + ".op", x + 126, y - 5, 94, DochiGameEditorText.translate("dochi.editor.ui.op_1e5c03"), condition, "op", opsForConditionType(condition), opsForConditionType(condition)[0]);
		// Fields start 30 px below the type/op button row.
		int fieldY = y + 30;
		if (ConditionTargetPickerRegistry.has(type)) {
			// The target box is width minus 40, kept within 80..300. A width of 400 gives 300, and
			// a width of 100 gives 80.
			int targetWidth = Math.max(80, Math.min(300, width - 40));
			addBox(prefix + ".key", x, fieldY, targetWidth, DialogueDocument.string(condition, "key", ""), 256);
			addButton(x + targetWidth + 6, fieldY, 24, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi.condition_editor.find")), button -> {
				// Typed edits are synced into the JSON first, so they survive when the screen is
				// rebuilt after a pick.
				syncVisibleFields();
				// The picked id is stored in "key" before init runs, so the rebuilt fields
				// read the new key.
				ConditionTargetPickerRegistry.open(type, this, DialogueDocument.string(condition, "key", ""), id -> { condition.addProperty("key", id); init(); });
			});
			if (conditionNeedsValue(type, op)) addBox(prefix + ".value", x, fieldY + 32, 96, DialogueDocument.string(condition, "value", "0"), 32);
		} else {
			int right = x + width;
			if ("cnpc_stored_data".equals(type)) {
				labels.add(new Label(x, fieldY, tr("screen.dochi.condition.scope", "Scope")));
				addSelectButton(prefix + ".scope", x + 58, fieldY - 5, 154, "", condition, "scope", DialogueConditionPanel.scopeValues(type), "player");
				labels.add(new Label(x, fieldY + 28, tr("screen.dochi.condition_editor.key", "Key")));
				addBox(prefix + ".key", x + 58, fieldY + 24, Math.min(360, Math.max(120, right - x - 58)), DialogueDocument.string(condition, "key", ""), 256);
				if (conditionNeedsValue(type, op)) {
					labels.add(new Label(x, fieldY + 56, tr("screen.dochi.condition.value_type", "Value Type")));
					addSelectButton(prefix + ".valueType", x + 82, fieldY + 51, 138, "", condition, "valueType", DialogueConditionPanel.valueTypeValues(type), "auto");
					int valueX = x + 234;
					String expectedLabel = tr("screen.dochi.condition.expected_value", "Expected");
					// The value box starts after the translated label's measured width plus 8, so
					// longer translations push it right instead of overlapping it.
					int expectedWidth = font.width(expectedLabel) + 8;
					labels.add(new Label(valueX, fieldY + 56, expectedLabel));
					addBox(prefix + ".value", valueX + expectedWidth, fieldY + 52, Math.min(250, Math.max(80, right - valueX - expectedWidth)), DialogueDocument.string(condition, "value", ""), 256);
				} else {
					labels.add(new Label(x, fieldY + 56, tr("screen.dochi.condition.presence_only", "This operator only checks whether the key exists.")));
				}
				// Only one warning is shown on this row. A missing CustomNPCs mod takes priority
				// over the context-entity scope notice.
				if (!DochiPlatform.isModLoaded("customnpcs")) labels.add(new Label(x, fieldY + 84, tr("screen.dochi.condition.customnpcs_unavailable", "CustomNPCs is unavailable; this condition evaluates false."), 0xFFFFB26B));
				else if ("context_entity".equals(DialogueConditionPanel.normalizeScope(DialogueDocument.string(condition, "scope", "player")))) labels.add(new Label(x, fieldY + 84, tr("screen.dochi.condition.context_entity_required", "Context Entity requires an NPC-driven check."), 0xFFFFB26B));
			} else if ("tag".equals(type)) {
				labels.add(new Label(x, fieldY, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.key.tag")));
				// An empty "key" falls back to the legacy "tag" field.
				addBox(prefix + ".key", x + 42, fieldY - 4, Math.min(320, Math.max(120, right - x - 42)), firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "tag", "")), 256);
				labels.add(new Label(x, fieldY + 28, DochiGameEditorText.translate("dochi.editor.ui.tag_compares_presence_only_2e1bc6")));
			} else if ("item".equals(type)) {
				labels.add(new Label(x, fieldY, DochiGameEditorText.translate("screen.dochi.condition_editor.item_id")));
				int findW = 58;
				// With an amount, the key box gets half of what remains after 250 px, kept within
				// 110..210. For x=0 and right=600 that is (600-250)/2 = 175. Without an amount it
				// may grow to 360.
				int keyBoxW = conditionNeedsValue(type, op) ? Math.min(210, Math.max(110, (right - x - 250) / 2)) : Math.min(360, Math.max(120, right - x - 58));
				// The box is then capped so that it and the 58 px find button plus an 8 px gap fit
				// before right, but it is never below 100. For right=600 the cap is 476, so 175
				// stays.
				int actualKeyBoxW = Math.min(keyBoxW, Math.max(100, right - x - 58 - findW - 8));
				addBox(prefix + ".key", x + 58, fieldY - 4, actualKeyBoxW, DialogueDocument.string(condition, "key", ""), 256);
				addPickerButton(prefix + ".key", x + 66 + actualKeyBoxW, fieldY - 5, findW, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
				if (conditionNeedsValue(type, op)) {
					// The amount label follows the key box, the find button and a 24 px gap.
					int amountX = x + 58 + actualKeyBoxW + findW + 24;
					labels.add(new Label(amountX, fieldY, DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.restock.amount")));
					// The value falls back to the legacy "amount" field and then to "1".
					// Non-numeric text also shows as "1".
					addBox(prefix + ".value", amountX + 62, fieldY - 4, Math.min(92, Math.max(56, right - amountX - 62)), numericText(firstNonBlank(DialogueDocument.string(condition, "value", ""), DialogueDocument.string(condition, "amount", "1")), "1"), 16);
				}
			} else if ("faction_score".equals(type)) {
				labels.add(new Label(x, fieldY, DochiGameEditorText.translate("screen.dochi.condition_editor.faction")));
				int keyBoxW = Math.min(260, Math.max(120, (right - x - 156) / 2));
				addBox(prefix + ".key", x + 68, fieldY - 4, Math.min(keyBoxW, Math.max(100, right - x - 68)), firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "faction", "")), 128);
				int amountX = x + 68 + keyBoxW + 14;
				labels.add(new Label(amountX, fieldY, DochiGameEditorText.translate("dochi.editor.ui.points_4b2a6a")));
				addBox(prefix + ".value", amountX + 58, fieldY - 4, Math.min(92, Math.max(56, right - amountX - 58)), numericText(DialogueDocument.string(condition, "value", "0"), "0"), 16);
			} else if ("advancement".equals(type)) {
				labels.add(new Label(x, fieldY, DochiGameEditorText.translate("screen.dochi.condition_editor.advancement")));
				int findW = 58;
				int boxW = Math.min(360, Math.max(120, right - x - 96 - findW - 8));
				addBox(prefix + ".key", x + 96, fieldY - 4, boxW, firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "advancement", "")), 256);
				addPickerButton(prefix + ".key", x + 104 + boxW, fieldY - 5, findW, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
				labels.add(new Label(x, fieldY + 28, DochiGameEditorText.translate("dochi.editor.ui.checks_whether_the_player_has_completed_it_e3d91e")));
			} else if ("ftb".equals(type) || "ftb_task".equals(type)) {
				labels.add(new Label(x, fieldY, DochiGameEditorText.translate("screen.dochi.condition_editor.quest")));
				int findW = 58;
				int questBoxW = Math.min(360, Math.max(140, right - x - 68 - findW - 8));
				addBox(prefix + ".key", x + 68, fieldY - 4, Math.min(questBoxW, Math.max(100, right - x - 68 - findW - 8)), firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "quest", "")), 256);
				addPickerButton(prefix + ".key", x + 76 + questBoxW, fieldY - 5, findW, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
				if ("ftb_task".equals(type)) {
					labels.add(new Label(x, fieldY + 28, DochiGameEditorText.translate("screen.dochi.admin.ftb.kind.task")));
					addBox(prefix + ".task", x + 68, fieldY + 24, 80, numericText(DialogueDocument.string(condition, "task", "0"), "0"), 16);
				}
			} else {
				labels.add(new Label(x, fieldY, DochiGameEditorText.translate("dochi.editor.ui.key_id_503589")));
				int keyBoxW = Math.min(280, Math.max(100, (right - x - 140) / 2));
				addBox(prefix + ".key", x + 54, fieldY - 4, keyBoxW, DialogueDocument.string(condition, "key", ""), 256);
				int valueLabelX = x + 54 + keyBoxW + 14;
				labels.add(new Label(valueLabelX, fieldY, DochiGameEditorText.translate("screen.dochi.condition_editor.value")));
				int valueBoxX = valueLabelX + 50;
				addBox(prefix + ".value", valueBoxX, fieldY - 4, Math.min(260, Math.max(90, right - valueBoxX)), DialogueDocument.string(condition, "value", ""), 512);
			}
		}
	}

	private void normalizeConditionForUi(JsonObject condition) {
		String type = normalizeConditionType(DialogueDocument.string(condition, "type", "tag"));
		if (!type.equals(DialogueDocument.string(condition, "type", ""))) condition.addProperty("type", type);
		DialogueConditionPanel.applyTypeDefaults(condition);
		String[] ops = opsForConditionType(condition);
		String op = DialogueDocument.string(condition, "op", ops.length == 0 ? "" : ops[0]);
		// The legacy "quest" field is copied into "key" only when "key" is blank. This has to
		// happen before "quest" is removed at the end, or the quest id would be lost.
		if (("ftb".equals(type) || "ftb_task".equals(type)) && DialogueDocument.string(condition, "key", "").isBlank() && !DialogueDocument.string(condition, "quest", "").isBlank()) condition.addProperty("key", DialogueDocument.string(condition, "quest", ""));
		// This must run before the op is validated below, so that a flipped op is checked against
		// the allowed list. It must also run before "value" is removed for FTB types, because the
		// legacy flag is read from "value".
		if ("ftb".equals(type) || "ftb_task".equals(type)) op = normalizeLegacyFtbBooleanCondition(condition, op);
		boolean valid = false;
		for (String candidate : ops) if (candidate.equals(op)) { valid = true; break; }
		// An op not offered for this type is replaced by the first allowed op. The local op is
		// updated too, so the value checks below use the corrected op.
		if (!valid && ops.length > 0) { condition.addProperty("op", op = ops[0]); }
		// These types do not use "value"/"amount", and neither does "item" when its op needs no
		// value. Stale numbers are dropped so they are not saved.
		if ("tag".equals(type) || "advancement".equals(type) || "ftb".equals(type) || "ftb_task".equals(type) || ("item".equals(type) && !conditionNeedsValue(type, op))) {
			condition.remove("value");
			condition.remove("amount");
		}
		// An item check that compares a count gets 1 if it has no value, and faction_score gets 0.
		// Both are stored as JSON numbers, not strings.
		if ("item".equals(type) && conditionNeedsValue(type, op) && DialogueDocument.string(condition, "value", "").isBlank()) condition.addProperty("value", 1);
		if ("faction_score".equals(type) && DialogueDocument.string(condition, "value", "").isBlank()) condition.addProperty("value", 0);
		// "task" is kept only for ftb_task, so switching the type away from it clears the task
		// index.
		if (!"ftb_task".equals(type)) condition.remove("task");
		if ("ftb".equals(type) || "ftb_task".equals(type)) condition.remove("quest");
	}

	/**
	 * A legacy FTB condition stored its sense in "value". Only "false" (any case) or "0" flips the
	 * op to its opposite, so "completed" with value "false" becomes "not_completed". "true", "1",
	 * blank and other values keep the op. The new op is also written back to the condition.
	 */
	private String normalizeLegacyFtbBooleanCondition(JsonObject condition, String op) {
		String value = DialogueDocument.string(condition, "value", "");
		if (value.isBlank()) return op;
		boolean falsey = "false".equalsIgnoreCase(value) || "0".equals(value);
		boolean truthy = "true".equalsIgnoreCase(value) || "1".equals(value);
		if (!falsey && !truthy) return op;
		if (!falsey) return op;
		String next = switch (op) {
			case "completed" -> "not_completed";
			case "started" -> "not_started";
			case "not_completed" -> "completed";
			case "not_started" -> "started";
			default -> op;
		};
		condition.addProperty("op", next);
		return next;
	}

	private boolean conditionNeedsValue(String type, String op) {
		return DialogueConditionPanel.needsValue(type, op);
	}

	private int addRouteActionFields(int x, int y, int width, JsonObject route) {
		String type = normalizeActionType(DialogueDocument.string(route, "actionType", "goto"));
		// The normalized action type is written back only when it differs from the stored one,
		// including when it is absent.
		if (!type.equals(DialogueDocument.string(route, "actionType", ""))) route.addProperty("actionType", type);
		// Quest actions take over the whole layout and return their own next y before any
		// type-specific branch runs.
		if (DialogueQuestAction.editable(type)) return addQuestActionFields("route", x, y, width, route);
		if ("command".equals(type)) {
			labels.add(new Label(x, y, "Command"));
			// An empty "command" falls back to the legacy "value" field.
			EditBox box = addBox("route.command", x + 72, y - 4, Math.min(520, Math.max(180, width - 72)), firstNonBlank(DialogueDocument.string(route, "command", ""), DialogueDocument.string(route, "value", "")), 512);
			attachCommandSuggestions(box);
			// Each branch returns the y just below its last row, so the caller can place the next
			// section there.
			return y + 32;
		}
		if ("item".equals(type)) {
			addSelectButton("route.itemOp", x, y - 5, 106, DochiGameEditorText.translate("dochi.hud_maker.currency.item"), route, "itemOp", ACTION_ITEM_OPS, "give");
			labels.add(new Label(x + 124, y, DochiGameEditorText.translate("dochi.hud_maker.currency.id")));
			int itemBoxW = Math.min(300, Math.max(120, width - 228));
			// The item id falls back to "key" and then to "minecraft:stone", so the box is never
			// empty.
			addBox("route.itemId", x + 150, y - 4, itemBoxW, firstNonBlank(DialogueDocument.string(route, "itemId", ""), DialogueDocument.string(route, "key", ""), "minecraft:stone"), 256);
			addPickerButton("route.itemId", x + 158 + itemBoxW, y - 5, 70, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
			y += 28;
			labels.add(new Label(x, y, "Count"));
			addBox("route.count", x + 54, y - 4, 86, numericText(DialogueDocument.string(route, "count", "1"), "1"), 16);
			return y + 32;
		}
		if ("faction_score".equals(type)) {
			addSelectButton("route.factionOp", x, y - 5, 126, DochiGameEditorText.translate("screen.dochi.condition_editor.faction"), route, "factionOp", ACTION_FACTION_OPS, "add");
			labels.add(new Label(x + 146, y, DochiGameEditorText.translate("dochi.editor.ui.id_name_bcf5c9")));
			addBox("route.faction", x + 206, y - 4, Math.min(260, Math.max(120, width - 206)), firstNonBlank(DialogueDocument.string(route, "faction", ""), DialogueDocument.string(route, "key", "")), 128);
			y += 28;
			labels.add(new Label(x, y, "Amount"));
			addBox("route.amount", x + 64, y - 4, 86, numericText(DialogueDocument.string(route, "amount", "0"), "0"), 16);
			return y + 32;
		}
		if ("tag".equals(type)) {
			addSelectButton("route.op", x, y - 5, 92, DochiGameEditorText.translate("dochi.editor.ui.op_1e5c03"), route, "op", ACTION_TAG_OPS, "add");
			labels.add(new Label(x + 112, y, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.key.tag")));
			addBox("route.key", x + 150, y - 4, Math.min(260, Math.max(120, width - 150)), DialogueDocument.string(route, "key", ""), 256);
			return y + 32;
		}
		if ("advancement".equals(type)) {
			addSelectButton("route.advancementOp", x, y - 5, 128, DochiGameEditorText.translate("dochi.editor.ui.adv_9a7699"), route, "advancementOp", ACTION_ADVANCEMENT_OPS, "grant");
			labels.add(new Label(x + 146, y, DochiGameEditorText.translate("dochi.hud_maker.currency.id")));
			int findW = 58;
			int boxW = Math.min(360, Math.max(120, width - 172 - findW - 8));
			addBox("route.advancement", x + 172, y - 4, boxW, firstNonBlank(DialogueDocument.string(route, "advancement", ""), DialogueDocument.string(route, "value", "")), 256);
			addPickerButton("route.advancement", x + 180 + boxW, y - 5, findW, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
			y += 28;
			labels.add(new Label(x, y, "Criterion"));
			addBox("route.criterion", x + 72, y - 4, Math.min(220, Math.max(100, width - 72)), DialogueDocument.string(route, "criterion", ""), 128);
			return y + 32;
		}
		if ("gecko_animation".equals(type)) {
			labels.add(new Label(x, y, tr("gecko_clip", "Gecko clip")));
			// The clip name is taken from "animation", then "clip", then "value", with "idle" as
			// the default.
			addBox("route.animation", x + 86, y - 4, Math.min(300, Math.max(130, width - 86)), firstNonBlank(DialogueDocument.string(route, "animation", ""), DialogueDocument.string(route, "clip", ""), DialogueDocument.string(route, "value", "idle")), 160);
			y += 28;
			addSelectButton("route.playback", x, y - 5, 150, tr("gecko_playback", "Playback"), route, "playback", ACTION_GECKO_PLAYBACK, "once");
			labels.add(new Label(x + 168, y, tr("gecko_speed", "Speed")));
			// Speed and duration are shown as raw text without numeric filtering. Their defaults
			// are "1.0" and "120".
			addBox("route.speed", x + 216, y - 4, 72, DialogueDocument.string(route, "speed", "1.0"), 12);
			y += 28;
			labels.add(new Label(x, y, tr("gecko_duration", "Duration ticks")));
			addBox("route.durationTicks", x + 104, y - 4, 84, DialogueDocument.string(route, "durationTicks", "120"), 8);
			return y + 32;
		}
		if ("ftb_task".equals(type) || "ftb_complete".equals(type)) {
			labels.add(new Label(x, y, "Quest"));
			int findW = 58;
			int questBoxW = Math.min(320, Math.max(120, width - 50 - findW - 8));
			addBox("route.quest", x + 50, y - 4, questBoxW, DialogueDocument.string(route, "quest", ""), 256);
			addPickerButton("route.quest", x + 58 + questBoxW, y - 5, findW, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
			if ("ftb_task".equals(type)) {
				y += 28;
				labels.add(new Label(x, y, "Task"));
				addBox("route.task", x + 50, y - 4, 80, DialogueDocument.string(route, "task", "0"), 32);
			}
			return y + 32;
		}
		// Addon actions are tried as a target picker first, then as a JSON picker. A negative
		// result means the picker did not apply. If neither applies, only a help line is shown.
		int targetPickerY = addAddonActionTargetPicker(x, y, width, route, type);
		if (targetPickerY >= 0) return targetPickerY;
		int addonPickerY = addAddonActionJsonPicker(x, y, width, route, type, true);
		if (addonPickerY >= 0) return addonPickerY;
		labels.add(new Label(x, y, addonActionHelp(type), 0x8DB7FF));
		return y + 32;
	}

    private void addActionFields(int x, int y, int width, JsonObject action) {
        String type = normalizeActionType(DialogueDocument.string(action, "type", "goto"));
        // The normalized type is written back only when it differs from the stored one, which
        // includes a missing "type".
        if (!type.equals(DialogueDocument.string(action, "type", ""))) action.addProperty("type", type);
        addSelectButton("action.type", x, y - 5, 132, DochiGameEditorText.translate("screen.dochi.condition_editor.type"), action, "type", actionTypeValues(), "goto");
        y += 30;
        // Quest-editable types take precedence over every built-in branch below.
        if (DialogueQuestAction.editable(type)) { addQuestActionFields("action", x, y, width, action); return; }
        if ("goto".equals(type)) { labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.goto_0a9ffc"))); addSelectButton("action.value", x + 46, y - 5, Math.min(280, Math.max(130, width - 46)), DochiGameEditorText.translate("dochi.editor.ui.node_260f7a"), action, "value", new String[0], ""); return; }
        if ("gecko_animation".equals(type)) {
            labels.add(new Label(x, y, tr("gecko_clip", "Gecko clip"))); addBox("action.animation", x + 86, y - 4, Math.min(300, Math.max(130, width - 86)), firstNonBlank(DialogueDocument.string(action, "animation", ""), DialogueDocument.string(action, "clip", ""), DialogueDocument.string(action, "value", "idle")), 160); y += 28;
            addSelectButton("action.playback", x, y - 5, 150, tr("gecko_playback", "Playback"), action, "playback", ACTION_GECKO_PLAYBACK, "once"); labels.add(new Label(x + 168, y, tr("gecko_speed", "Speed"))); addBox("action.speed", x + 216, y - 4, 72, DialogueDocument.string(action, "speed", "1.0"), 12); y += 28;
            labels.add(new Label(x, y, tr("gecko_duration", "Duration ticks"))); addBox("action.durationTicks", x + 104, y - 4, 84, DialogueDocument.string(action, "durationTicks", "120"), 8); return;
        }
        if ("go_shop".equals(type)) {
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.shop_55de88")));
            // A blank shop is filled from "value" or "bound" before the select button is built, so
            // the button shows a real id.
            if (DialogueDocument.string(action, "shop", "").isBlank()) DialogueDocument.putString(action, "shop", firstNonBlank(DialogueDocument.string(action, "value", ""), "bound"));
            addSelectButton("action.shop", x + 46, y - 5, Math.min(320, Math.max(130, width - 46)), DochiGameEditorText.translate("dochi.editor.ui.shop_55de88"), action, "shop", shopIds("action.shop"), "bound"); return;
        }
        // The teleporter property is rewritten on every build from "teleporter" or, failing that,
        // "value", passed through resolveSetPath.
        if ("go_teleporter".equals(type)) { labels.add(new Label(x, y, "Teleporter")); DialogueDocument.putString(action, "teleporter", TeleporterDocument.resolveSetPath(firstNonBlank(DialogueDocument.string(action, "teleporter", ""), DialogueDocument.string(action, "value", "")))); addSelectButton("action.teleporter", x + 72, y - 5, Math.min(320, Math.max(130, width - 72)), "Teleporter", action, "teleporter", teleporterIds("action.teleporter"), "default_teleporter_set.json"); return; }
        // go_bank has no fields and, unlike close, adds no label.
        if ("go_bank".equals(type)) return;
        if ("close".equals(type)) { labels.add(new Label(x, y, "No extra values for " + type + ".")); return; }
        if ("command".equals(type)) { labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.teleporter_editor.command.value"))); EditBox box = addBox("action.command", x + 72, y - 4, Math.min(520, Math.max(180, width - 72)), firstNonBlank(DialogueDocument.string(action, "command", ""), DialogueDocument.string(action, "value", "")), 512); attachCommandSuggestions(box); return; }
        if ("item".equals(type)) {
            addSelectButton("action.itemOp", x, y - 5, 106, DochiGameEditorText.translate("dochi.hud_maker.currency.item"), action, "itemOp", ACTION_ITEM_OPS, "give"); labels.add(new Label(x + 124, y, DochiGameEditorText.translate("dochi.hud_maker.currency.id")));
            // The picker button sits 8px after the box that starts at x+150. For example, width
            // 400 gives a box width of min(300, max(120, 172)) = 172, with the button at x+330.
            int itemBoxW = Math.min(300, Math.max(120, width - 228)); addBox("action.itemId", x + 150, y - 4, itemBoxW, firstNonBlank(DialogueDocument.string(action, "itemId", ""), DialogueDocument.string(action, "key", ""), "minecraft:stone"), 256); addPickerButton("action.itemId", x + 158 + itemBoxW, y - 5, 70, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select"))); y += 28;
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi_rpg_maker.runtime.shop.count"))); addBox("action.count", x + 54, y - 4, 86, numericText(DialogueDocument.string(action, "count", "1"), "1"), 16); return;
        }
        if ("faction_score".equals(type)) {
            addSelectButton("action.factionOp", x, y - 5, 126, DochiGameEditorText.translate("screen.dochi.condition_editor.faction"), action, "factionOp", ACTION_FACTION_OPS, "add"); labels.add(new Label(x + 146, y, DochiGameEditorText.translate("dochi.editor.ui.id_name_bcf5c9"))); addBox("action.faction", x + 206, y - 4, Math.min(260, Math.max(120, width - 206)), firstNonBlank(DialogueDocument.string(action, "faction", ""), DialogueDocument.string(action, "key", "")), 128); y += 28;
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.restock.amount"))); addBox("action.amount", x + 64, y - 4, 86, numericText(DialogueDocument.string(action, "amount", "0"), "0"), 16); return;
        }
        if ("tag".equals(type)) { addSelectButton("action.op", x, y - 5, 92, DochiGameEditorText.translate("dochi.editor.ui.op_1e5c03"), action, "op", ACTION_TAG_OPS, "add"); labels.add(new Label(x + 112, y, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.key.tag"))); addBox("action.key", x + 150, y - 4, Math.min(260, Math.max(120, width - 150)), DialogueDocument.string(action, "key", ""), 256); return; }
        if ("advancement".equals(type)) {
            addSelectButton("action.advancementOp", x, y - 5, 128, DochiGameEditorText.translate("dochi.editor.ui.adv_9a7699"), action, "advancementOp", ACTION_ADVANCEMENT_OPS, "grant"); labels.add(new Label(x + 146, y, DochiGameEditorText.translate("dochi.hud_maker.currency.id")));
            // For example, width 500 gives a box width of 500-172-58-8 = 262, with the find button
            // at x+442, 8px after the box.
            int findW = 58; int boxW = Math.min(360, Math.max(120, width - 172 - findW - 8)); addBox("action.advancement", x + 172, y - 4, boxW, firstNonBlank(DialogueDocument.string(action, "advancement", ""), DialogueDocument.string(action, "value", "")), 256); addPickerButton("action.advancement", x + 180 + boxW, y - 5, findW, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find"))); y += 28;
            labels.add(new Label(x, y, DochiGameEditorText.translate("screen.dochi.quest_editor.actions.criterion"))); addBox("action.criterion", x + 72, y - 4, Math.min(220, Math.max(100, width - 72)), DialogueDocument.string(action, "criterion", ""), 128); return;
        }
        if ("ftb_task".equals(type) || "ftb_complete".equals(type)) {
            labels.add(new Label(x, y, DochiGameEditorText.translate("screen.dochi.admin.ftb.kind.quest")));
            // For example, width 300 gives a quest box width of 300-50-58-8 = 184, with the find
            // button at x+242.
            int findW = 58; int questBoxW = Math.min(320, Math.max(120, width - 50 - findW - 8)); addBox("action.quest", x + 50, y - 4, questBoxW, DialogueDocument.string(action, "quest", ""), 256); addPickerButton("action.quest", x + 58 + questBoxW, y - 5, findW, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
            if ("ftb_task".equals(type)) { y += 28; labels.add(new Label(x, y, DochiGameEditorText.translate("screen.dochi.admin.ftb.kind.task"))); addBox("action.task", x + 50, y - 4, 80, DialogueDocument.string(action, "task", "0"), 32); }
            return;
        }
        // Target pickers are tried before JSON pickers. An unregistered type falls through to the
        // help label.
        if (addAddonActionTargetPicker(x, y, width, action, type) >= 0) return;
        if (addAddonActionJsonPicker(x, y, width, action, type, false) >= 0) return;
        labels.add(new Label(x, y, addonActionHelp(type), 9287679));
    }

    private int addAddonActionTargetPicker(int x, int y, int width, JsonObject owner, String type) {
        DialogueActionTargetPickerRegistry.Entry target = DialogueActionTargetPickerRegistry.find(type).orElse(null);
        if (target == null) return -1;
        String current = DialogueDocument.string(owner, target.property(), "");
        String caption = target.caption(current);
        labels.add(new Label(x, y, DochiGameEditorText.translateIfKey(target.label())));
        int buttonY = y + 16;
        // The caption button is at least 80 wide and at most width-30, leaving room for the 6px
        // gap and the 24px find button. When width-30 is under 80, the 80 floor still wins.
        int buttonWidth = Math.min(Math.max(80, font.width(caption) + 20), Math.max(80, width - 30));
        // Visible fields are synced before the picker opens so typed edits are not lost. The
        // picker gets the property as it is at that moment, not the `current` captured when the
        // buttons were built; the chosen value is written back before init is called.
        Runnable open = () -> { syncVisibleFields(); target.picker().open(this, DialogueDocument.string(owner, target.property(), ""), value -> { DialogueDocument.putString(owner, target.property(), value); init(); }); };
        addButton(x, buttonY, buttonWidth, caption, button -> open.run());
        addButton(x + buttonWidth + 6, buttonY, 24, EditorControlStyle.findLabel(DochiGameEditorText.translateIfKey(target.label())), button -> open.run());
        // Callers only test this for >= 0; -1 means no picker is registered for the type.
        return buttonY + 28;
    }

    private int addAddonActionJsonPicker(int x, int y, int width, JsonObject owner, String actionType, boolean route) {
        DialogueActionJsonPicker picker = DialogueActionJsonPickerRegistry.find(actionType).orElse(null);
        if (picker == null) return -1;
        // The value comes from the picker's property, then the shared "value" key, then the picker
        // default. It is written back so the property is always set before the select button reads
        // it.
        String value = firstNonBlank(DialogueDocument.string(owner, picker.property(), ""), DialogueDocument.string(owner, "value", ""), picker.defaultValue());
        DialogueDocument.putString(owner, picker.property(), value);
        String label = DochiGameEditorText.translateIfKey(picker.label());
        // Routes and actions use separate keys, so their id lists are requested and kept apart.
        String selectKey = route ? "route.addonJson" : "action.addonJson";
        addSelectButton(selectKey, x, y - 5, Math.min(420, Math.max(130, width)), label, owner, picker.property(), addonServerJsonIds(selectKey), picker.defaultValue());
        // Scene actions get three extra continuation boxes. Each box writes into the owner on
        // every change instead of waiting for the page sync.
        if ("dochi:scene".equals(actionType)) {
            for (String property : List.of("next", "onSkip", "onFailure")) {
                y += 28;
                labels.add(new Label(x, y, DochiGameEditorText.translateIfKey("dochi.scene.continue." + property, true)));
                EditBox continuation = addBox((route ? "route." : "action.") + property, x + 100, y - 4, Math.min(320, Math.max(100, width - 100)), DialogueDocument.string(owner, property, ""), 128);
                continuation.setResponder(valueText -> DialogueDocument.putString(owner, property, valueText));
            }
        }
        return y + 32;
    }

    private void syncChoiceTextSize() {
        // The box exists only while the choice page has built it.
        if (!boxes.containsKey("choiceTextSize")) return;
        // Unparsable text leaves the stored override unchanged.
        try { DialogueChoiceTextSize.putOverride(currentNode(), Integer.parseInt(field("choiceTextSize").trim())); } catch (NumberFormatException ignored) {}
    }

    private void syncVisibleFields() { applyManager.syncVisibleFields(); }

    /**
     * Only the fields of the current page are read back. Conditions and actions are synced only
     * when their array is non-empty.
     */
    private void applyVisibleFieldsDirect() {
        if (page == 0) {
            // Node meta is always marked as kind "set", and the named set is ensured to exist.
            JsonObject node = currentNode(); JsonObject meta = DialogueDocument.object(node, "meta"); DialogueDocument.putString(meta, "kind", "set");
            String setName = currentSetName(); DialogueDocument.putString(meta, "setName", setName); ensureSet(setName); syncSpeakerFields(node);
            JsonArray conditions = DialogueDocument.array(node, "conditions"); if (conditions.size() > 0) syncCondition(conditionAt(conditions, nodeConditionIndex), "nodeCond");
        } else if (page == 1) { DialogueDocument.putString(currentNode(), "text", field("nodeText")); syncTextFx(currentNode()); }
        else if (page == 2) { JsonArray routes = DialogueDocument.array(currentNode(), "routes"); if (routes.size() > 0) { JsonObject route = objectAt(routes, routeIndex, DialogueDocument.defaultRoute("")); syncRoute(route); JsonArray conditions = DialogueDocument.array(route, "conditions"); if (conditions.size() > 0) syncCondition(conditionAt(conditions, routeConditionIndex), "routeCond"); } }
        else if (page == 3) { syncChoiceTextSize(); JsonObject choice = selectedChoice(); if (choice != null) { DialogueDocument.putString(choice, "label", field("choiceLabel")); syncChoicePulse(choice); String mode = fieldOr("choiceConditionMode", DialogueDocument.string(choice, "conditionMode", "and")); choice.addProperty("conditionMode", "or".equalsIgnoreCase(mode) ? "or" : "and"); JsonArray conditions = DialogueDocument.array(choice, "conditions"); if (conditions.size() > 0) syncCondition(conditionAt(conditions, choiceConditionIndex), "choiceCond"); JsonArray actions = DialogueDocument.array(choice, "actions"); if (actions.size() > 0) syncAction(objectAt(actions, actionIndex, DialogueDocument.defaultAction("goto", ""))); syncChoiceFx(choice); } }
        else if (page == 4) { JsonObject choice = selectedChoice(); if (choice != null) { JsonArray actions = DialogueDocument.array(choice, "actions"); if (actions.size() > 0) syncAction(objectAt(actions, actionIndex, DialogueDocument.defaultAction("goto", ""))); } }
        else if (page == 5) { JsonObject root = draft.root(); JsonObject gui = DialogueDocument.object(root, "dialogueDefaultGui"); syncDialogueGuiFields(gui); }
        // Clamping runs after every page, including page numbers that match no branch.
        draft.clamp();
    }

    private void syncDialogueGuiFields(JsonObject gui) {
        if (gui == null) return;
        String source = fieldOr("guiSource", DialogueDocument.string(gui, "guiSource", "default")).trim();
        // A blank source falls back to "default", both from the field and from the stored value.
        if (source.isBlank()) source = "default";
        String rawFile = fieldOr("guiFileName", DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json")).trim().replace('\\', '/');
        // The existing path is taken from the full path first, then from sub-path plus file name,
        // then from the file name alone.
        String existingPath = firstNonBlank(DialogueDocument.string(gui, "guiJsonPath", ""),
                joinGuiPath(DialogueDocument.string(gui, "guiJsonSubPath", ""), DialogueDocument.string(gui, "guiJsonFileName", "")),
                DialogueDocument.string(gui, "guiJsonFileName", ""));
        String normalizedFile = normalizeGuiJsonPath(rawFile);
        String existingFile = guiFileName(existingPath);
        // A bare file name that matches the stored file keeps the stored sub-folder.
        String path = !rawFile.contains("/") && !existingPath.isBlank() && normalizedFile.equals(existingFile)
                ? normalizeGuiJsonPath(existingPath)
                : normalizedFile;
        // The file name and the sub-folder come from the one normalized path, so the three stored
        // fields always agree. For example, "npc/shop.json" gives sub-path "npc" and file
        // "shop.json".
        String fileName = guiFileName(path);
        String subPath = guiSubPath(path);
        DialogueDocument.putString(gui, "guiSource", source);
        DialogueDocument.putString(gui, "guiJsonSubPath", subPath);
        DialogueDocument.putString(gui, "guiJsonFileName", fileName);
        DialogueDocument.putString(gui, "guiJsonPath", path);
    }

    private static String normalizeGuiJsonPath(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        while (value.startsWith("/")) value = value.substring(1);
        while (value.contains("//")) value = value.replace("//", "/");
        // The blank check runs before the suffix is added, so empty input never turns into
        // ".json".
        if (value.isBlank()) value = "default_dialogue_gui.json";
        if (!value.toLowerCase(Locale.ROOT).endsWith(".json")) value += ".json";
        // This matches only a bare name in any case; "x/sample_gui.json" is kept as it is.
        if ("sample_gui.json".equalsIgnoreCase(value)) return "default_dialogue_gui.json";
        return value;
    }

    private static String guiFileName(String path) {
        String value = normalizeGuiJsonPath(path);
        int slash = value.lastIndexOf('/');
        return slash < 0 ? value : value.substring(slash + 1);
    }

    private static String guiSubPath(String path) {
        String value = normalizeGuiJsonPath(path);
        int slash = value.lastIndexOf('/');
        return slash < 0 ? "" : value.substring(0, slash);
    }

    /**
     * The result is not normalized. It returns "" when both parts are blank, so firstNonBlank
     * falls through to the next candidate. For example, "npc/" and "/a.json" give "npc/a.json".
     */
    private static String joinGuiPath(String folder, String file) {
        String cleanFolder = folder == null ? "" : folder.trim().replace('\\', '/');
        String cleanFile = file == null ? "" : file.trim().replace('\\', '/');
        while (cleanFolder.endsWith("/")) cleanFolder = cleanFolder.substring(0, cleanFolder.length() - 1);
        while (cleanFile.startsWith("/")) cleanFile = cleanFile.substring(1);
        if (cleanFolder.isBlank()) return cleanFile;
        if (cleanFile.isBlank()) return cleanFolder;
        return cleanFolder + "/" + cleanFile;
    }

    /**
     * Each step runs in a fixed order, and each prefix except "./" is removed only once. For
     * example, "./config/dochi_rpg_maker/gui/x.json" becomes "x.json".
     */
    private static String stripGuiPrefix(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("./")) clean = clean.substring(2);
        String displayPrefix = "config/dochi_rpg_maker/";
        if (clean.startsWith(displayPrefix)) clean = clean.substring(displayPrefix.length());
        String legacyPrefix = "dochi_rpg_maker/";
        if (clean.startsWith(legacyPrefix)) clean = clean.substring(legacyPrefix.length());
        if (clean.startsWith("gui/")) clean = clean.substring("gui/".length());
        return clean;
    }

    /**
     * Every old value is read before any key is removed below, so legacy fields can still seed the
     * new ones. The key falls back from key to tag to quest, and the value from value to amount.
     */
    private void syncCondition(JsonObject condition, String rowId) {
        String oldKey = firstNonBlank(
                DialogueDocument.string(condition, "key", ""),
                DialogueDocument.string(condition, "tag", ""),
                DialogueDocument.string(condition, "quest", ""));
        String oldValue = firstNonBlank(DialogueDocument.string(condition, "value", ""), DialogueDocument.string(condition, "amount", ""));
        String oldTask = DialogueDocument.string(condition, "task", "0");
        // A value the user typed under rowId plus the field name wins over the stored one; the
        // stored value is only the fallback.
        String oldScope = DialogueConditionPanel.normalizeScope(fieldOr(rowId + ".scope", DialogueDocument.string(condition, "scope", "player")));
        String oldValueType = DialogueConditionPanel.normalizeValueType(fieldOr(rowId + ".valueType", DialogueDocument.string(condition, "valueType", "auto")));
        String type = normalizeConditionType(fieldOr(rowId + ".type", DialogueDocument.string(condition, "type", "tag")));
        String op = fieldOr(rowId + ".op", DialogueDocument.string(condition, "op", opsForConditionType(condition)[0]));
        // Types without a built-in editor keep all their other fields untouched; only type, op,
        // key and, when needed, value are written.
        if (!DialogueConditionPanel.isBuiltInEditorType(type)) {
            DialogueDocument.putString(condition, "type", type);
            DialogueDocument.putString(condition, "op", op);
            DialogueDocument.putString(condition, "key", fieldOr(rowId + ".key", oldKey));
            if (conditionNeedsValue(type, op)) {
                DialogueDocument.putString(condition, "value", fieldOr(rowId + ".value", oldValue));
            }
            return;
        }
        // Built-in types drop every legacy key first, so switching type leaves no stale tag,
        // quest, task or amount behind.
        condition.remove("key");
        condition.remove("value");
        condition.remove("tag");
        condition.remove("quest");
        condition.remove("task");
        condition.remove("amount");
        DialogueDocument.putString(condition, "type", type);
        DialogueDocument.putString(condition, "op", op);
        DialogueDocument.putString(condition, "key", fieldOr(rowId + ".key", oldKey));
        if (conditionNeedsValue(type, op)) {
            // The default depends on type: stored data keeps free text, item defaults to 1 and
            // faction score to 0. For example, a blank item value is written as the integer 1.
            if ("cnpc_stored_data".equals(type)) {
                DialogueDocument.putString(condition, "value", fieldOr(rowId + ".value", oldValue));
            } else if ("item".equals(type)) {
                putInt(condition, "value", numericText(fieldOr(rowId + ".value", firstNonBlank(oldValue, "1")), "1"));
            } else if ("faction_score".equals(type)) {
                putInt(condition, "value", numericText(fieldOr(rowId + ".value", firstNonBlank(oldValue, "0")), "0"));
            } else if (isNumericComparison(op)) {
                DialogueDocument.putString(condition, "value", numberText(fieldOr(rowId + ".value", oldValue), "0"));
            } else {
                DialogueDocument.putString(condition, "value", fieldOr(rowId + ".value", oldValue));
            }
        } else {
            // Ops that take no value must not carry an old one.
            condition.remove("value");
        }
        // Scope and valueType belong only to cnpc_stored_data and are removed for every other
        // built-in type.
        if ("cnpc_stored_data".equals(type)) {
            DialogueDocument.putString(condition, "scope", oldScope);
            DialogueDocument.putString(condition, "valueType", oldValueType);
        } else {
            condition.remove("scope");
            condition.remove("valueType");
        }
        if ("ftb_task".equals(type)) {
            putInt(condition, "task", numericText(fieldOr(rowId + ".task", oldTask), "0"));
        }
        normalizeConditionForUi(condition);
    }

    /**
     * Adds the quest ID row, an optional objective row and the wrapped help text, and returns the
     * y where the next control may start.
     */
    private int addQuestActionFields(String rowId, int x, int y, int width, JsonObject action) {
        String questId = rowId + ".drmQuest";
        String questIdLabel = tr("dochi.dialogue.quest.id", "Quest ID");
        String find = tr("dochi.dialogue.quest.find", "Find");
        // The button is at least 48 wide, and the box is clamped to 80..320. For example, width
        // 300 with a 48 button gives a box of min(320, max(80, 300 - 48 - 8)) = 244.
        int buttonW = Math.max(48, font.width(find) + 16);
        labels.add(new Label(x, y, questIdLabel));
        int boxY = y + 14;
        int boxW = Math.min(320, Math.max(80, width - buttonW - 8));
        EditBox questField = addBox(questId, x, boxY, boxW, DialogueQuestAction.questId(action), 256);
        questField.setResponder(value -> {
            DialogueQuestAction.setQuestId(action, value);
            // Route summaries leave 20 px at the right and action summaries 42 px, which keeps
            // clear of the action row's delete area.
            if (rowId.equals("route")) {
                for (RouteRow row : routeRows) {
                    if (row.active) {
                        updateQuestSummaryLabel(row.x, row.y, row.width - 20, routeSummary(action));
                    }
                }
            } else {
                for (ActionRow row : actionRows) {
                    if (row.active) {
                        updateQuestSummaryLabel(row.x, row.y, row.width - 42, actionSummary(action));
                    }
                }
            }
        });
        questField.setHint(DochiGameEditorText.literal("pack_id:quest_id"));
        addButton(x + boxW + 8, boxY - 1, buttonW, EditorControlStyle.findLabel(find), btn -> {
            // Typed values are stored first, so the picker opens on the current quest ID and not a
            // stale one.
            syncVisibleFields();
            DrmQuestPickerScreen.open(this, DialogueQuestAction.questId(action), selected -> {
                DialogueQuestAction.setQuestId(action, selected);
                questField.setValue(selected);
            });
        });
        // Routes store their action under "actionType" and actions under "type".
        String actionType = DialogueDocument.string(action, rowId.equals("route") ? "actionType" : "type", "");
        String guide = addonActionHelp(actionType);
        int hintY = boxY + 28;
        if (DialogueQuestAction.objectiveAction(actionType)) {
            labels.add(new Label(x, hintY, tr("dochi.dialogue.quest.objective_id", "Objective ID")));
            int objectiveY = hintY + 14;
            EditBox objectiveField = addBox(rowId + ".drmObjective", x, objectiveY, boxW,
                    DialogueQuestAction.objectiveId(action), 256);
            objectiveField.setResponder(value -> DialogueQuestAction.setObjectiveId(action, value));
            addButton(x + boxW + 8, objectiveY - 1, buttonW, EditorControlStyle.findLabel(find), btn -> {
                syncVisibleFields();
                DrmQuestPickerScreen.openObjective(this, DialogueQuestAction.questId(action),
                        DialogueQuestAction.objectiveId(action), selected -> {
                            DialogueQuestAction.setObjectiveId(action, selected);
                            objectiveField.setValue(selected);
                        });
            });
            // An objective row pushes the help text down by another 42 px in total.
            hintY = objectiveY + 28;
        }
        // Wrapped help text, one label per rendered line
        for (FormattedCharSequence sequence : font.split(DochiGameEditorText.literal(guide), Math.max(80, width))) {
            final StringBuilder text = new StringBuilder();
            sequence.accept((i, style, codePoint) -> {
                text.appendCodePoint(codePoint);
                return true;
            });
            labels.add(new Label(x, hintY, text.toString(), 0x8DB7FF));
            // Each wrapped line advances 11 px: 9 for the text and 2 for the gap.
            hintY += 9 + 2;
        }
        return hintY + 12;
    }

    // The last text of a matching row holds its summary.
    private void updateQuestSummaryLabel(int rowX, int rowY, int width, String text) {
        for (FlowList list : completeLists.values()) {
            for (RowPaint paint : list.paints) {
                if (rowInt(paint.value, "x") == rowX && rowInt(paint.value, "y") == rowY && !paint.texts.isEmpty()) {
                    paint.texts.get(paint.texts.size() - 1).label().text = text;
                    remeasureCompleteRows(list);
                    return;
                }
            }
        }
    }

    /**
     * As in syncCondition, all old values are captured before the keys are stripped. Some fall
     * back through legacy fields: the item ID falls back to key and then to minecraft:stone, and
     * the animation to clip, then value, then idle.
     */
    private void syncRoute(JsonObject route) {
        String oldTarget = DialogueDocument.string(route, "goto", "");
        String oldValue = DialogueDocument.string(route, "value", "");
        String oldShop = firstNonBlank(DialogueDocument.string(route, "shop", ""), oldValue, "bound");
        String oldTeleporter = TeleporterDocument.resolveSetPath(firstNonBlank(DialogueDocument.string(route, "teleporter", ""), oldValue));
        String oldCommand = firstNonBlank(DialogueDocument.string(route, "command", ""), oldValue);
        String oldTagKey = DialogueDocument.string(route, "key", "");
        String oldTagOp = DialogueDocument.string(route, "op", "add");
        String oldQuest = DialogueDocument.string(route, "quest", "");
        String oldTask = DialogueDocument.string(route, "task", "0");
        String oldItemOp = DialogueDocument.string(route, "itemOp", "give");
        String oldItemId = firstNonBlank(DialogueDocument.string(route, "itemId", ""), oldTagKey, "minecraft:stone");
        String oldItemCount = DialogueDocument.string(route, "count", "1");
        String oldFactionOp = DialogueDocument.string(route, "factionOp", "add");
        String oldFaction = firstNonBlank(DialogueDocument.string(route, "faction", ""), oldTagKey);
        String oldFactionAmount = DialogueDocument.string(route, "amount", "0");
        String oldAdvancementOp = DialogueDocument.string(route, "advancementOp", "grant");
        String oldAdvancement = firstNonBlank(DialogueDocument.string(route, "advancement", ""), oldValue);
        String oldCriterion = DialogueDocument.string(route, "criterion", "");
        String oldAnimation = firstNonBlank(DialogueDocument.string(route, "animation", ""), DialogueDocument.string(route, "clip", ""), firstNonBlank(oldValue, "idle"));
        String oldPlayback = DialogueDocument.string(route, "playback", "once");
        String oldSpeed = DialogueDocument.string(route, "speed", "1.0");
        String oldDurationTicks = DialogueDocument.string(route, "durationTicks", "120");
        String mode = fieldOr("route.mode", DialogueDocument.string(route, "mode", "and"));
        String type = normalizeActionType(fieldOr("route.actionType", DialogueDocument.string(route, "actionType", "goto")));
        // Any mode other than "or", ignoring case, is stored as "and".
        DialogueDocument.putString(route, "mode", "or".equalsIgnoreCase(mode) ? "or" : "and");
        DialogueDocument.putString(route, "actionType", type);
        // Quest actions keep every other field and return before the strip below.
        if (DialogueQuestAction.editable(type)) {
            DialogueQuestAction.setQuestId(route, fieldOr("route.drmQuest", DialogueQuestAction.questId(route)));
            if (DialogueQuestAction.objectiveAction(type)) {
                DialogueQuestAction.setObjectiveId(route, fieldOr("route.drmObjective",
                        DialogueQuestAction.objectiveId(route)));
            }
            return;
        }
        // Types without a built-in editor keep all fields; only mode and actionType are rewritten.
        if (!DialogueActionPanel.isBuiltInEditorType(type)) {
            return;
        }
        // This clears every field any built-in type may write, so only the chosen type's fields
        // remain.
        route.remove("goto");
        route.remove("linkMode");
        route.remove("filePath");
        route.remove("command");
        route.remove("key");
        route.remove("op");
        route.remove("storeOp");
        route.remove("moneyOp");
        route.remove("itemOp");
        route.remove("itemId");
        route.remove("count");
        route.remove("factionOp");
        route.remove("faction");
        route.remove("advancementOp");
        route.remove("advancement");
        route.remove("criterion");
        route.remove("amount");
        route.remove("quest");
        route.remove("task");
        route.remove("scriptCall");
        route.remove("jsSubPath");
        route.remove("jsFileName");
        route.remove("jsPath");
        route.remove("shop");
        route.remove("teleporter");
        route.remove("value");
        route.remove("animation");
        route.remove("clip");
        route.remove("playback");
        route.remove("speed");
        route.remove("durationTicks");
        if ("goto".equals(type)) {
            // Both goto and gecko_animation force an internal link.
            DialogueDocument.putString(route, "linkMode", "internal");
            DialogueDocument.putString(route, "goto", fieldOr("route.goto", oldTarget));
        } else if ("command".equals(type)) {
            String command = fieldOr("route.command", oldCommand);
            DialogueDocument.putString(route, "command", command);
            // Command, shop and teleporter mirror their main field into "value" as well.
            DialogueDocument.putString(route, "value", command);
        } else if ("go_shop".equals(type)) {
            // A blank shop field still resolves to "bound".
            String shop = firstNonBlank(fieldOr("route.shop", oldShop), "bound");
            DialogueDocument.putString(route, "shop", shop);
            DialogueDocument.putString(route, "value", shop);
        } else if ("go_teleporter".equals(type)) {
            String teleporter = TeleporterDocument.resolveSetPath(fieldOr("route.teleporter", oldTeleporter));
            DialogueDocument.putString(route, "teleporter", teleporter);
            DialogueDocument.putString(route, "value", teleporter);
        } else if ("item".equals(type)) {
            DialogueDocument.putString(route, "itemOp", fieldOr("route.itemOp", oldItemOp));
            DialogueDocument.putString(route, "itemId", fieldOr("route.itemId", oldItemId));
            putInt(route, "count", fieldOr("route.count", oldItemCount));
        } else if ("faction_score".equals(type)) {
            DialogueDocument.putString(route, "factionOp", fieldOr("route.factionOp", oldFactionOp));
            DialogueDocument.putString(route, "faction", fieldOr("route.faction", oldFaction));
            putInt(route, "amount", fieldOr("route.amount", oldFactionAmount));
        } else if ("tag".equals(type)) {
            DialogueDocument.putString(route, "op", fieldOr("route.op", oldTagOp));
            DialogueDocument.putString(route, "key", fieldOr("route.key", oldTagKey));
        } else if ("advancement".equals(type)) {
            DialogueDocument.putString(route, "advancementOp", fieldOr("route.advancementOp", oldAdvancementOp));
            DialogueDocument.putString(route, "advancement", fieldOr("route.advancement", oldAdvancement));
            DialogueDocument.putString(route, "criterion", fieldOr("route.criterion", oldCriterion));
        } else if ("gecko_animation".equals(type)) {
            DialogueDocument.putString(route, "linkMode", "internal");
            DialogueDocument.putString(route, "goto", fieldOr("route.goto", oldTarget));
            DialogueDocument.putString(route, "animation", fieldOr("route.animation", oldAnimation));
            DialogueDocument.putString(route, "playback", fieldOr("route.playback", oldPlayback));
            putNumberOrString(route, "speed", fieldOr("route.speed", oldSpeed));
            putInt(route, "durationTicks", fieldOr("route.durationTicks", oldDurationTicks));
        } else if ("ftb_task".equals(type) || "ftb_complete".equals(type)) {
            DialogueDocument.putString(route, "quest", fieldOr("route.quest", oldQuest));
            if ("ftb_task".equals(type)) {
                putInt(route, "task", fieldOr("route.task", oldTask));
            }
        }
    }

    private void syncAction(JsonObject action) {
        // Every old value is read before the removals below, because those removals would erase
        // them. The fallbacks chain older keys, for example shop falls back to value and then to
        // "bound".
        String oldValue = DialogueDocument.string(action, "value", "");
        String oldCommand = firstNonBlank(DialogueDocument.string(action, "command", ""), oldValue);
        String oldShop = firstNonBlank(DialogueDocument.string(action, "shop", ""), oldValue, "bound");
        String oldTeleporter = TeleporterDocument.resolveSetPath(firstNonBlank(DialogueDocument.string(action, "teleporter", ""), oldValue));
        String oldKey = DialogueDocument.string(action, "key", "");
        String oldOp = DialogueDocument.string(action, "op", "add");
        String oldQuest = DialogueDocument.string(action, "quest", "");
        String oldTask = DialogueDocument.string(action, "task", "0");
        String oldItemOp = DialogueDocument.string(action, "itemOp", "give");
        String oldItemId = firstNonBlank(DialogueDocument.string(action, "itemId", ""), oldKey, "minecraft:stone");
        String oldCount = DialogueDocument.string(action, "count", "1");
        String oldFactionOp = DialogueDocument.string(action, "factionOp", "add");
        String oldFaction = firstNonBlank(DialogueDocument.string(action, "faction", ""), oldKey);
        String oldAmount = DialogueDocument.string(action, "amount", "0");
        String oldAdvancementOp = DialogueDocument.string(action, "advancementOp", "grant");
        String oldAdvancement = firstNonBlank(DialogueDocument.string(action, "advancement", ""), oldValue);
        String oldCriterion = DialogueDocument.string(action, "criterion", "");
        String oldAnimation = firstNonBlank(DialogueDocument.string(action, "animation", ""), DialogueDocument.string(action, "clip", ""),
                firstNonBlank(oldValue, "idle"));
        String oldPlayback = DialogueDocument.string(action, "playback", "once");
        String oldSpeed = DialogueDocument.string(action, "speed", "1.0");
        String oldDurationTicks = DialogueDocument.string(action, "durationTicks", "120");

        // The visible field wins, then the stored type, then "goto".
        String type = normalizeActionType(fieldOr("action.type", DialogueDocument.string(action, "type", "goto")));
        // Quest actions and non-built-in types return early with their other keys left untouched.
        if (DialogueQuestAction.editable(type)) {
            DialogueDocument.putString(action, "type", type);
            DialogueQuestAction.setQuestId(action, fieldOr("action.drmQuest", DialogueQuestAction.questId(action)));
            if (DialogueQuestAction.objectiveAction(type)) {
                DialogueQuestAction.setObjectiveId(action, fieldOr("action.drmObjective", DialogueQuestAction.objectiveId(action)));
            }
            return;
        }
        if (!DialogueActionPanel.isBuiltInEditorType(type)) {
            DialogueDocument.putString(action, "type", type);
            return;
        }
        // For built-in types every type-specific key is cleared, and only the chosen type's fields
        // are rewritten, so switching type leaves no stale keys. Any key a branch below writes
        // belongs in this list.
        action.remove("value");
        action.remove("command");
        action.remove("linkMode");
        action.remove("filePath");
        action.remove("key");
        action.remove("op");
        action.remove("storeOp");
        action.remove("moneyOp");
        action.remove("itemOp");
        action.remove("itemId");
        action.remove("count");
        action.remove("factionOp");
        action.remove("faction");
        action.remove("advancementOp");
        action.remove("advancement");
        action.remove("criterion");
        action.remove("amount");
        action.remove("quest");
        action.remove("task");
        action.remove("scriptCall");
        action.remove("jsSubPath");
        action.remove("jsFileName");
        action.remove("jsPath");
        action.remove("shop");
        action.remove("teleporter");
        action.remove("animation");
        action.remove("clip");
        action.remove("playback");
        action.remove("speed");
        action.remove("durationTicks");
        DialogueDocument.putString(action, "type", type);
        if ("goto".equals(type)) {
            // Goto actions are always stored as internal links.
            DialogueDocument.putString(action, "linkMode", "internal");
            DialogueDocument.putString(action, "value", fieldOr("action.value", oldValue));
        } else if ("command".equals(type)) {
            String command = fieldOr("action.command", oldCommand);
            DialogueDocument.putString(action, "command", command);
            // The command is mirrored into value; shop and teleporter do the same below.
            DialogueDocument.putString(action, "value", command);
        } else if ("gecko_animation".equals(type)) {
            DialogueDocument.putString(action, "animation", fieldOr("action.animation", oldAnimation));
            DialogueDocument.putString(action, "playback", fieldOr("action.playback", oldPlayback));
            putNumberOrString(action, "speed", fieldOr("action.speed", oldSpeed));
            putInt(action, "durationTicks", fieldOr("action.durationTicks", oldDurationTicks));
        } else if ("go_shop".equals(type)) {
            // A blank shop becomes "bound".
            String shop = firstNonBlank(fieldOr("action.shop", oldShop), "bound");
            DialogueDocument.putString(action, "shop", shop);
            DialogueDocument.putString(action, "value", shop);
        } else if ("go_teleporter".equals(type)) {
            String teleporter = TeleporterDocument.resolveSetPath(fieldOr("action.teleporter", oldTeleporter));
            DialogueDocument.putString(action, "teleporter", teleporter);
            DialogueDocument.putString(action, "value", teleporter);
        } else if ("item".equals(type)) {
            DialogueDocument.putString(action, "itemOp", fieldOr("action.itemOp", oldItemOp));
            DialogueDocument.putString(action, "itemId", fieldOr("action.itemId", oldItemId));
            putInt(action, "count", fieldOr("action.count", oldCount));
        } else if ("faction_score".equals(type)) {
            DialogueDocument.putString(action, "factionOp", fieldOr("action.factionOp", oldFactionOp));
            DialogueDocument.putString(action, "faction", fieldOr("action.faction", oldFaction));
            putInt(action, "amount", fieldOr("action.amount", oldAmount));
        } else if ("tag".equals(type)) {
            DialogueDocument.putString(action, "op", fieldOr("action.op", oldOp));
            DialogueDocument.putString(action, "key", fieldOr("action.key", oldKey));
        } else if ("advancement".equals(type)) {
            DialogueDocument.putString(action, "advancementOp", fieldOr("action.advancementOp", oldAdvancementOp));
            DialogueDocument.putString(action, "advancement", fieldOr("action.advancement", oldAdvancement));
            DialogueDocument.putString(action, "criterion", fieldOr("action.criterion", oldCriterion));
        } else if ("gecko_animation".equals(type)) {
            String animation = fieldOr("action.animation", oldAnimation);
            DialogueDocument.putString(action, "animation", animation);
            DialogueDocument.putString(action, "playback", fieldOr("action.playback", oldPlayback));
            putNumberOrString(action, "speed", fieldOr("action.speed", oldSpeed));
            putInt(action, "durationTicks", fieldOr("action.durationTicks", oldDurationTicks));
        } else if ("ftb_task".equals(type) || "ftb_complete".equals(type)) {
            DialogueDocument.putString(action, "quest", fieldOr("action.quest", oldQuest));
            // Only ftb_task stores a task index.
            if ("ftb_task".equals(type)) {
                putInt(action, "task", fieldOr("action.task", oldTask));
            }
        }
    }

    private void save() {
        syncVisibleFields();
        // Visible field edits are copied into the draft first, so start enforcement, clamp and the
        // network save all see them.
        enforceSingleStart();
        draft.clamp();
        DochiGameEditorNetwork.saveDialogue(entityId, draft);
        onClose();
    }

    private boolean quickSave() {
        // Every path returns true, including refused saves; a refusal is reported only through the
        // status line.
        if (currentDialogueSaveProtected()) {
            showStatus(DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.dialogue.quick_save_protected", "Default dialogue set is read-only. Use Save As with a new ID."));
            return true;
        }
        // The name is captured before syncing, so a rename made during this save can be detected
        // afterwards.
        String nodeNameBeforeSave = currentName();
        syncVisibleFields();
        // A false result aborts the quick save without exporting.
        if (!applyPendingNodeRenameForSave()) {
            return true;
        }
        exportDraft(defaultSetFolder());
        if (!nodeNameBeforeSave.equals(currentName())) {
            init();
        }
        return true;
    }

    private boolean applyPendingNodeRenameForSave() {
        EditBox nodeNameBox = boxes.get("nodeName");
        // Without a node name box there is nothing to rename.
        if (nodeNameBox == null) {
            return true;
        }
        // Comparison uses the sanitized name, but renameCurrentNode receives the raw text. The
        // final check confirms the node really ended up with the sanitized name.
        String rawName = field("nodeName");
        String nextName = sanitizeName(rawName);
        String oldName = currentName();
        if (nextName.equals(oldName)) {
            return true;
        }
        if (nextName.isBlank()) {
            showStatus(DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.dialogue.node_name_empty", "Node name cannot be empty."));
            return false;
        }
        if (draft.nodes().has(nextName)) {
            showStatus(DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.dialogue.node_name_exists", "A node with that name already exists."));
            return false;
        }
        renameCurrentNode(rawName);
        return nextName.equals(currentName());
    }

    private boolean exportDraft(String folderText) {
        try {
            enforceSingleStart();
            String setName = exportSetName(folderText, currentSetName());
            if (isProtectedDialogueSet(setName)) {
                showStatus("Default dialogue set is read-only. Use Save As with a new ID.");
                return false;
            }
            ensureSet(setName);
            JsonObject payload = exportSetPayload(setName);
            String snapshot = currentSnapshot();
            // Pending state is stored before save() is called, with the id reset to 0, so a result
            // delivered during that call can still be matched.
            pendingServerSaveSnapshot = snapshot;
            pendingServerSaveSetName = setName;
            pendingServerSaveRequestId = 0;
            long requestId = jsonPipeline.save("dialogue_set", setFolderName(setName), GSON.toJson(payload));
            // A blank pending snapshot here means the result handler already consumed this request
            // while save() ran, or the snapshot was empty. In either case no request id is
            // recorded and no request message is shown.
            if (!pendingServerSaveSnapshot.isBlank()) {
                // A non-positive id means the request was not sent, so the pending state is
                // dropped.
                if (requestId <= 0) {
                    pendingServerSaveSnapshot = "";
                    pendingServerSaveSetName = "";
                    showStatus("Dialogue set save request failed: " + setName);
                    return false;
                }
                pendingServerSaveRequestId = requestId;
            }
            EditorSessionMemory.rememberJsonSourceForActive("dialogue_set", setFolderName(setName), "");
            if (!pendingServerSaveSnapshot.isBlank()) {
                showStatus("Dialogue set save requested: " + setName);
            }
            return true;
        } catch (RuntimeException e) {
            showStatus("Save failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        // Only failures for dialogue_set, gui and settings are handled. The gui and settings
        // request markers are reset; a dialogue_set failure is only reported.
        if (success || !("dialogue_set".equals(kind) || "gui".equals(kind) || "settings".equals(kind))) {
            return;
        }
        if ("gui".equals(kind)) {
            requestedDialogueGuiPath = "";
        } else if ("settings".equals(kind)) {
            serverDefaultsRequested = false;
        }
        showStatus("JSON load failed: " + errorDetail(message));
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        // Settings results are reported regardless of any pending dialogue save.
        if ("settings".equals(kind)) {
            showStatus(success ? "Default dialogue GUI saved." : "Default GUI save failed: " + errorDetail(message));
            return;
        }
        // The id matches the pending one, or, when the pipeline is not server-authoritative, any
        // positive id is accepted while the pending id is still 0. That second case covers a
        // result that arrives before exportDraft has recorded the id.
        boolean requestMatches = requestId > 0 && (requestId == pendingServerSaveRequestId
                || (!jsonPipeline.serverAuthoritative() && pendingServerSaveRequestId == 0));
        if (!requestMatches || !"dialogue_set".equals(kind) || !setFolderName(pendingServerSaveSetName).equalsIgnoreCase(setFolderName(path))) {
            return;
        }
        String savedSet = pendingServerSaveSetName;
        String sentSnapshot = pendingServerSaveSnapshot;
        // Pending state is cleared before branching, so a repeated result for the same request is
        // ignored.
        pendingServerSaveRequestId = 0;
        pendingServerSaveSnapshot = "";
        pendingServerSaveSetName = "";
        if (success) {
            savedSnapshot = sentSnapshot;
            // The editor closes only if nothing was edited since the snapshot was sent; otherwise
            // the close flag is dropped and the editor stays open.
            if (closeAfterPendingSave && sentSnapshot.equals(currentSnapshot())) {
                closeAfterPendingSave = false;
                leaveEditorWithoutPrompt();
                return;
            }
            closeAfterPendingSave = false;
            showStatus("Dialogue set saved: " + savedSet);
        } else {
            closeAfterPendingSave = false;
            showStatus("Dialogue set save failed" + (message == null || message.isBlank() ? "." : ": " + message));
        }
    }

    private String exportSetName(String folderText, String fallback) {
        // Example: " sets\\Foo/bar.JSON/ " becomes "sets/Foo/bar.JSON", then "bar.JSON", then
        // "bar". The 5 is the length of ".json", matched case-insensitively. A blank result uses
        // fallback and then "default_set".
        String value = folderText == null ? "" : folderText.trim().replace('\\', '/');
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        int slash = value.lastIndexOf('/');
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        if (value.toLowerCase(Locale.ROOT).endsWith(".json")) {
            value = value.substring(0, value.length() - 5);
        }
        return sanitizeSetName(firstNonBlank(value, fallback, "default_set"));
    }

    private void promptDeleteDialogueSet(String folderText) {
        // Only records the target; nothing is deleted until the prompt is confirmed.
        deleteConfirmTarget = firstNonBlank(folderText, currentSetName());
        deleteConfirmOpen = true;
    }

    private void deleteSelectedDialogueSet(String folderText) {
        String target = firstNonBlank(folderText, currentSetName());
        jsonPipeline.delete("dialogue_set", target);
        // The local list is pruned by exact path string, and a fresh list is then requested.
        serverDialogueSetEntries.removeIf(entry -> entry != null && entry.path != null && entry.path.toString().equals(target));
        importSelectedPath = "";
        jsonPipeline.requestList("dialogue_set");
        showStatus("[system] dialogue set delete requested: " + target);
    }

    private void writeDialogueSetAtomically(Path folder, JsonObject payload) throws IOException {
        Path parent = folder.getParent();
        if (parent == null) {
            throw new IOException("Dialogue set folder has no parent.");
        }
        Files.createDirectories(parent);
        // Files are written into a staging directory first and then moved into place.
        Path staging = Files.createTempDirectory(parent, "." + folder.getFileName() + ".save-");
        Set<String> expectedNodeFiles = new LinkedHashSet<>();
        try {
            JsonObject exportedNodes = DialogueDocument.object(payload, "nodes");
            for (String name : exportedNodes.keySet()) {
                JsonElement element = exportedNodes.get(name);
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                // Two node names that sanitize to the same file name collide, and the later one
                // overwrites the earlier one in staging.
                String fileName = sanitizeName(name) + ".json";
                expectedNodeFiles.add(fileName);
                Files.writeString(staging.resolve(fileName),
                        GSON.toJson(element.getAsJsonObject()), StandardCharsets.UTF_8);
            }
            Files.writeString(staging.resolve("dialogue_set.json"),
                    GSON.toJson(payload), StandardCharsets.UTF_8);
            // A new folder is created by moving the whole staging directory into place. Afterwards
            // the finally block finds no staging tree and does nothing.
            if (!Files.exists(folder)) {
                moveReplacing(staging, folder);
                return;
            }
            Files.createDirectories(folder);
            // For an existing folder each file is replaced on its own, node files first and
            // dialogue_set.json last. Node files not written by this export are then removed.
            for (String fileName : expectedNodeFiles) {
                moveReplacing(staging.resolve(fileName), folder.resolve(fileName));
            }
            moveReplacing(staging.resolve("dialogue_set.json"), folder.resolve("dialogue_set.json"));
            clearExportedNodeJsons(folder, expectedNodeFiles);
        } finally {
            deleteTemporaryTree(staging);
        }
    }

    private void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Falls back to a plain replacing move where an atomic move is unsupported.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void deleteTemporaryTree(Path root) throws IOException {
        if (root == null || !Files.exists(root)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(root)) {
            // Reverse order deletes children before their parent directories.
            for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    private void clearExportedNodeJsons(Path folder, Set<String> expectedNodeFiles) throws IOException {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> stream = Files.list(folder)) {
            List<Path> stale = stream
                    .filter(candidate -> Files.isRegularFile(candidate)
                            && isDialogueNodeJson(candidate)
                            && (expectedNodeFiles == null
                                    || !expectedNodeFiles.contains(candidate.getFileName().toString())))
                    .toList();
            for (Path path : stale) {
                Files.deleteIfExists(path);
            }
        }
    }

    private Path resolveSetFolder(String raw, String setName) {
        Path base = gameDirectory().toAbsolutePath().normalize();
        Path dialogueRoot = DochiEditorPaths.dialogueSets(base).toAbsolutePath().normalize();
        String value = raw == null ? "" : raw.trim();
        // A blank value uses the set's own folder. A single relative segment without .json goes
        // under the dialogue root, for example "my_set" becomes
        // dialogueRoot/setFolderName("my_set"). Other relative paths resolve against the game
        // directory.
        Path path = value.isBlank() ? safeDialogueSetFolder(setName) : Path.of(value);
        if (!path.isAbsolute()) {
            path = path.getNameCount() == 1 && !value.toLowerCase(Locale.ROOT).endsWith(".json")
                    ? dialogueRoot.resolve(setFolderName(value))
                    : base.resolve(path);
        }
        // A path to a .json file is reduced to its containing folder.
        if (path.getFileName() != null && path.getFileName().toString().endsWith(".json")) {
            path = path.getParent() == null ? base.resolve(setFolderName(setName)) : path.getParent();
        }
        path = path.toAbsolutePath().normalize();
        // The path is normalized first, so ".." segments cannot escape the root. The root itself
        // is rejected as well, so a set always has its own subfolder.
        if (!path.startsWith(dialogueRoot) || path.equals(dialogueRoot)) {
            throw new IllegalArgumentException("Dialogue set path is outside the dialogue_sets folder.");
        }
        return path;
    }

    private Path safeDialogueSetFolder(String setName) {
        Path root = DochiEditorPaths.dialogueSets(gameDirectory()).toAbsolutePath().normalize();
        Path folder = root.resolve(setFolderName(setName)).toAbsolutePath().normalize();
        // This rejects set names whose folder would land outside the root or on the root itself.
        if (!folder.startsWith(root) || folder.equals(root)) {
            throw new IllegalArgumentException("Invalid dialogue set folder name.");
        }
        return folder;
    }

    /**
     * Accepts a file directly, or a folder's dialogue_set.json. A folder holding only node files
     * returns the folder itself; anything else returns null.
     */
    private Path resolveSetImportFile(Path folder) throws IOException {
        if (Files.isRegularFile(folder)) {
            return folder;
        }
        if (!Files.isDirectory(folder)) {
            return null;
        }
        Path primary = folder.resolve("dialogue_set.json");
        if (Files.exists(primary)) {
            return primary;
        }
        return dialogueNodeFileCount(folder) > 0 ? folder : null;
    }

    private List<ImportEntry> importEntries() {
        List<ImportEntry> entries = new ArrayList<>();
        // When the list is empty, the cached list is tried first; a server list request is sent
        // only if it is still empty. Callers get a new list.
        if (serverDialogueSetEntries.isEmpty()) {
            List<String> cachedEntries = ClientServerJsonListCache.get("dialogue_set");
            if (cachedEntries != null) {
                replaceServerDialogueSetEntries(cachedEntries);
            }
            if (serverDialogueSetEntries.isEmpty()) {
                jsonPipeline.requestList("dialogue_set");
            }
        }
        entries.addAll(serverDialogueSetEntries);
        return entries;
    }

    private boolean isFileFlyoutListMode() {
        return "import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode) || "export".equals(fileFlyoutMode);
    }

    private List<ImportEntry> fileFlyoutEntries() {
        if ("import".equals(fileFlyoutMode)) {
            return filteredImportEntries(importEntries(), firstNonBlank(fieldOr("fileFlyoutSearch", selectFlyoutSearch), ""));
        }
        if ("guiSearch".equals(fileFlyoutMode)) {
            return filteredImportEntries(guiSearchEntries(), firstNonBlank(fieldOr("fileFlyoutSearch", selectFlyoutSearch), ""));
        }
        if ("export".equals(fileFlyoutMode)) {
            return exportDirectoryEntries(exportSelectedFolder());
        }
        return List.of();
    }

    private List<ImportEntry> filteredImportEntries(List<ImportEntry> entries, String rawSearch) {
        String search = rawSearch == null ? "" : rawSearch.trim().toLowerCase(Locale.ROOT);
        if (search.isBlank()) {
            // A blank search returns the given list itself, not a copy. With a search, null
            // entries never match and are dropped.
            return entries == null ? List.of() : entries;
        }
        List<ImportEntry> out = new ArrayList<>();
        for (ImportEntry entry : entries == null ? List.<ImportEntry>of() : entries) {
            String name = entry == null || entry.name == null ? "" : entry.name.toLowerCase(Locale.ROOT);
            // Paths are matched with forward slashes and lower case, so the search works the same
            // on any separator style.
            String path = entry == null || entry.path == null ? "" : entry.path.toString().replace('\\', '/').toLowerCase(Locale.ROOT);
            if (name.contains(search) || path.contains(search)) {
                out.add(entry);
            }
        }
        return out;
    }

    private Path exportBrowseRoot() {
        return DochiEditorPaths.dialogueSets(gameDirectory());
    }

    private Path exportSelectedFolder() {
        Path root = exportBrowseRoot();
        Path selected;
        if (importSelectedPath == null || importSelectedPath.isBlank()) {
            selected = root;
        } else {
            String value = importSelectedPath.trim();
            String normalized = value.replace('\\', '/');
            Path raw = Path.of(value);
            // A path starting with the displayed dialogue_sets prefix is taken relative to the
            // game directory. Other relative paths are taken relative to the browse root.
            if (!raw.isAbsolute() && normalized.startsWith(DochiEditorPaths.display("dialogue_sets") + "/")) {
                selected = gameDirectory().resolve(raw);
            } else if (!raw.isAbsolute()) {
                selected = root.resolve(raw);
            } else {
                selected = raw;
            }
            if (selected.getFileName() != null && selected.getFileName().toString().endsWith(".json")) {
                selected = selected.getParent() == null ? root.resolve(setFolderName(currentSetName())) : selected.getParent();
            }
        }
        selected = selected.normalize();
        // Any selection outside the browse root falls back to the root.
        if (!selected.startsWith(root)) {
            selected = root;
        }
        return selected;
    }

    private List<ImportEntry> exportDirectoryEntries(Path selected) {
        List<ImportEntry> entries = new ArrayList<>();
        // A null selection means the current export folder. Returns an empty list if the folder is
        // missing or cannot be listed. Subfolders sort case-insensitively with the ROOT locale.
        Path folder = selected == null ? exportSelectedFolder() : selected.normalize();
        if (!Files.isDirectory(folder)) {
            return entries;
        }
        try (Stream<Path> paths = Files.list(folder)) {
            paths.filter(Files::isDirectory)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .forEach(path -> entries.add(new ImportEntry(path.getFileName().toString(), path.normalize())));
        } catch (IOException ignored) {
        }
        return entries;
    }

    private String displayPath(Path path) {
        if (path == null) {
            return "";
        }
        Path root = exportBrowseRoot();
        try {
            String relative = root.relativize(path.normalize()).toString().replace('\\', '/');
            // A path equal to the root relativizes to "" and shows the root display name. Paths
            // that cannot be relativized, such as ones on another root, show in full.
            return relative.isBlank() ? DochiEditorPaths.display("dialogue_sets") : relative;
        } catch (IllegalArgumentException ignored) {
            return path.toString();
        }
    }

    private String sanitizeFolderSegment(String raw) {
        String value = raw == null ? "" : raw.trim();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Any other character becomes '_', so "a:b/c" gives "a_b_c". The result may be empty
            // for blank input.
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == ' ' || ch == '.') {
                builder.append(ch);
            } else {
                builder.append('_');
            }
        }
        value = builder.toString();
        // Repeat until no ".." remains, because one replace pass turns "a...b" only into "a..b". A
        // second pass gives "a.b".
        while (value.contains("..")) {
            value = value.replace("..", ".");
        }
        value = value.replace("/", "_").replace("\\", "_").trim();
        return value;
    }

    private boolean importableSetFolder(Path folder) {
        // A folder is importable with a set manifest or at least one node file that parses.
        return Files.isRegularFile(folder.resolve("dialogue_set.json")) || dialogueNodeFileCount(folder) > 0;
    }

    private JsonObject readSetImportPayload(Path target) throws IOException {
        if (Files.isDirectory(target)) {
            Path setFile = target.resolve("dialogue_set.json");
            if (Files.isRegularFile(setFile)) {
                return setPayloadWithNodeFileOverrides(target,
                        JsonParser.parseString(Files.readString(setFile, StandardCharsets.UTF_8)).getAsJsonObject());
            }
            if (dialogueNodeFileCount(target) > 0) {
                return nodeFolderImportPayload(target);
            }
            return nodeFolderImportPayload(target);
        }

        // A file that is itself a set payload is returned as is. A node file inside a set folder
        // imports the whole containing set. Only a lone node becomes a one-node set.
        JsonObject parsed = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
        if (isDialogueSetPayload(parsed)) {
            return parsed;
        }
        Path parent = target.getParent();
        if (parent != null && Files.isRegularFile(parent.resolve("dialogue_set.json"))) {
            // This recursion ends after one step because the parent is a directory and takes the
            // directory branch.
            return readSetImportPayload(parent);
        }
        if (parent != null && dialogueNodeFileCount(parent) > 0) {
            return nodeFolderImportPayload(parent);
        }
        return singleNodeImportPayload(target, parsed);
    }

    // Node files in the folder take precedence over the nodes listed in the set manifest.
    private JsonObject setPayloadWithNodeFileOverrides(Path folder, JsonObject payload) throws IOException {
        // Deep copy so the caller's payload is never modified by the merge.
        JsonObject root = payload == null ? new JsonObject() : payload.deepCopy();
        if (dialogueNodeFileCount(folder) <= 0) {
            return root;
        }
        JsonObject nodePayload = nodeFolderImportPayload(folder);
        JsonObject manifestNodes = DialogueDocument.object(root, "nodes");
        JsonObject fileNodes = DialogueDocument.object(nodePayload, "nodes");
        JsonObject mergedNodes = new JsonObject();
        for (String nodeName : manifestNodes.keySet()) {
            JsonElement manifestNode = manifestNodes.get(nodeName);
            // A node name found both in the manifest and as a file takes the file's version.
            // Manifest order is kept, and nodes that exist only as files are appended after it in
            // file sort order. Entries that are not JSON objects are dropped.
            JsonElement chosen = fileNodes.has(nodeName) ? fileNodes.get(nodeName) : manifestNode;
            if (chosen != null && chosen.isJsonObject()) {
                mergedNodes.add(nodeName, chosen.getAsJsonObject().deepCopy());
            }
        }
        for (String nodeName : fileNodes.keySet()) {
            if (!mergedNodes.has(nodeName)) {
                JsonElement node = fileNodes.get(nodeName);
                if (node != null && node.isJsonObject()) {
                    mergedNodes.add(nodeName, node.getAsJsonObject().deepCopy());
                }
            }
        }
        root.add("nodes", mergedNodes);
        String current = DialogueDocument.string(root, "current", "");
        // The manifest's current node is kept only if it still names a merged node. Otherwise the
        // folder's own start choice is used, and failing that the first start node of the merged
        // set.
        if (current.isBlank() || !mergedNodes.has(current)) {
            String importedCurrent = DialogueDocument.string(nodePayload, "current", "");
            root.addProperty("current", mergedNodes.has(importedCurrent) ? importedCurrent : firstStartNodeName(mergedNodes));
        }
        if (DialogueDocument.string(root, "setName", "").isBlank()) {
            root.addProperty("setName", DialogueDocument.string(nodePayload, "setName", ""));
        }
        return root;
    }

    private boolean isDialogueSetPayload(JsonObject object) {
        // && binds tighter than ||. A payload counts as a set if it carries the set format tag or
        // has a non-empty "nodes" object.
        return object != null && ("dochi_rpg_maker.dialogue_set".equals(DialogueDocument.string(object, "format", ""))
                || hasObject(object, "nodes") && object.getAsJsonObject("nodes").size() > 0);
    }

    private boolean hasObject(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject();
    }

    private JsonObject nodeFolderImportPayload(Path folder) throws IOException {
        JsonObject fallback = DialogueDocument.defaults().root();
        JsonObject payload = new JsonObject();
        // The set name is the sanitized folder name. A path with no file name falls back to the
        // current set name.
        String setName = folder.getFileName() == null ? currentSetName() : sanitizeSetName(folder.getFileName().toString());
        payload.addProperty("format", "dochi_rpg_maker.dialogue_set");
        payload.addProperty("version", 1);
        payload.addProperty("setName", setName);
        payload.addProperty("enabled", true);
        payload.add("globals", DialogueDocument.object(fallback, "globals").deepCopy());
        payload.add("globalCompatibility", DialogueDocument.object(fallback, "globalCompatibility").deepCopy());

        JsonObject nodes = new JsonObject();
        JsonObject gui = null;
        // Every .json except dialogue_set.json is parsed here. A malformed file throws out of the
        // import, unlike the lenient count in dialogueNodeFileCount. Set payloads and non-node
        // wrappers are skipped.
        try (Stream<Path> paths = Files.list(folder)) {
            List<Path> files = paths
                    .filter(path -> Files.isRegularFile(path) && isDialogueNodeJson(path))
                    .sorted(this::compareDialogueNodeJson)
                    .toList();
            for (Path file : files) {
                JsonObject wrapper = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                if (isDialogueSetPayload(wrapper)) {
                    continue;
                }
                JsonObject node = nodeFromImportWrapper(wrapper);
                if (node == null) {
                    continue;
                }
                normalizeImportedNode(node);
                // Every imported node's meta.setName is overwritten so it matches the set being
                // built.
                DialogueDocument.object(node, "meta").addProperty("setName", setName);
                // The node name comes from the wrapper's nodeName or else the file stem. A later
                // file with the same name replaces the earlier one.
                String nodeName = firstNonBlank(DialogueDocument.string(wrapper, "nodeName", ""), stripJson(file.getFileName().toString()));
                nodes.add(nodeName, node);
                JsonElement guiElement = wrapper.get("gui");
                // The set GUI comes from the first file, in sort order, that has one.
                if (gui == null && guiElement != null && guiElement.isJsonObject()) {
                    gui = guiElement.getAsJsonObject().deepCopy();
                }
            }
        }
        if (nodes.size() == 0) {
            throw new IllegalArgumentException("set has no node json files");
        }
        payload.add("dialogueDefaultGui", gui == null
                ? DialogueDocument.object(fallback, "dialogueDefaultGui").deepCopy()
                : gui);
        payload.add("nodes", nodes);
        payload.addProperty("current", firstStartNodeName(nodes));
        return payload;
    }

    private JsonObject singleNodeImportPayload(Path file, JsonObject wrapper) {
        JsonObject fallback = DialogueDocument.defaults().root();
        JsonObject payload = new JsonObject();
        String setName = file.getParent() == null || file.getParent().getFileName() == null
                ? currentSetName()
                : sanitizeSetName(file.getParent().getFileName().toString());
        JsonObject node = nodeFromImportWrapper(wrapper);
        if (node == null) {
            throw new IllegalArgumentException("json is not a dialogue node or dialogue set");
        }
        normalizeImportedNode(node);
        DialogueDocument.object(node, "meta").addProperty("setName", setName);
        String nodeName = firstNonBlank(DialogueDocument.string(wrapper, "nodeName", ""), stripJson(file.getFileName().toString()));
        JsonObject nodes = new JsonObject();
        nodes.add(nodeName, node);
        payload.addProperty("format", "dochi_rpg_maker.dialogue_set");
        payload.addProperty("version", 1);
        payload.addProperty("setName", setName);
        payload.addProperty("enabled", true);
        payload.add("globals", DialogueDocument.object(fallback, "globals").deepCopy());
        payload.add("globalCompatibility", DialogueDocument.object(fallback, "globalCompatibility").deepCopy());
        JsonElement guiElement = wrapper.get("gui");
        payload.add("dialogueDefaultGui", guiElement != null && guiElement.isJsonObject()
                ? guiElement.getAsJsonObject().deepCopy()
                : DialogueDocument.object(fallback, "dialogueDefaultGui").deepCopy());
        payload.add("nodes", nodes);
        // The single node becomes current whatever its type.
        payload.addProperty("current", nodeName);
        return payload;
    }

    private JsonObject nodeFromImportWrapper(JsonObject wrapper) {
        if (wrapper == null) {
            return null;
        }
        JsonElement nodeElement = wrapper.get("node");
        if (nodeElement != null && nodeElement.isJsonObject()) {
            return nodeElement.getAsJsonObject().deepCopy();
        }
        String type = DialogueDocument.string(wrapper, "type", "");
        // A "node" key wins over this check. A bare wrapper must itself be of type start or
        // general.
        if (!"start".equals(type) && !"general".equals(type)) {
            return null;
        }
        return wrapper.deepCopy();
    }

    private void normalizeImportedNode(JsonObject node) {
        normalizeConditionArray(DialogueDocument.array(node, "conditions"));
        for (JsonElement routeElement : DialogueDocument.array(node, "routes")) {
            if (routeElement != null && routeElement.isJsonObject()) {
                normalizeImportedRoute(routeElement.getAsJsonObject());
            }
        }
        for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
            if (!choiceElement.isJsonObject()) {
                continue;
            }
            JsonObject choice = choiceElement.getAsJsonObject();
            normalizeConditionArray(DialogueDocument.array(choice, "conditions"));
            for (JsonElement actionElement : DialogueDocument.array(choice, "actions")) {
                if (actionElement.isJsonObject()) {
                    normalizeImportedAction(actionElement.getAsJsonObject());
                }
            }
        }
    }

    // Promotes the first flow action of a plain "goto" route to the route's own action type.
    private void normalizeImportedRoute(JsonObject route) {
        normalizeConditionArray(DialogueDocument.array(route, "conditions"));
        JsonArray actions = DialogueDocument.array(route, "actions");
        for (JsonElement actionElement : actions) {
            if (actionElement != null && actionElement.isJsonObject()) {
                normalizeImportedAction(actionElement.getAsJsonObject());
            }
        }

        String actionType = DialogueDocument.string(route, "actionType", "");
        // Only routes with no action type or a plain "goto" are promoted. The first goto, close,
        // go_bank, go_shop or go_teleporter action in list order decides, and other action types
        // are passed over.
        if (!actionType.isBlank() && !"goto".equals(actionType)) {
            return;
        }
        for (JsonElement actionElement : actions) {
            if (actionElement == null || !actionElement.isJsonObject()) {
                continue;
            }
            JsonObject action = actionElement.getAsJsonObject();
            String flowType = DialogueDocument.string(action, "type", "");
            // An explicit goto or close comes first, so the route stays as it is.
            if ("goto".equals(flowType) || "close".equals(flowType)) {
                return;
            }
            if ("go_bank".equals(flowType)) {
                DialogueDocument.putString(route, "actionType", "go_bank");
                // A bank route carries no target, so any leftover goto target or value is removed.
                route.remove("goto");
                route.remove("value");
                return;
            }
            if ("go_shop".equals(flowType) || "go_teleporter".equals(flowType)) {
                String targetKey = "go_shop".equals(flowType) ? "shop" : "teleporter";
                // Target lookup order: the action's "shop" or "teleporter" key, the action's
                // value, the route's same key, then the route's value. If all are blank it falls
                // back to "default_teleporter_set.json" for teleporters or "bound" for shops.
                String target = firstNonBlank(
                        firstNonBlank(DialogueDocument.string(action, targetKey, ""), DialogueDocument.string(action, "value", ""), DialogueDocument.string(route, targetKey, "")),
                        firstNonBlank(DialogueDocument.string(route, "value", ""), "go_teleporter".equals(flowType) ? "default_teleporter_set.json" : "bound")
                );
                if ("go_teleporter".equals(flowType)) {
                    target = TeleporterDocument.resolveSetPath(target);
                }
                DialogueDocument.putString(route, "actionType", flowType);
                DialogueDocument.putString(route, targetKey, target);
                // The target is written under both the specific key and "value" so both readers
                // see the same string.
                DialogueDocument.putString(route, "value", target);
                return;
            }
        }
    }

    private void normalizeConditionArray(JsonArray conditions) {
        for (JsonElement element : conditions) {
            if (element != null && element.isJsonObject()) {
                normalizeConditionForUi(element.getAsJsonObject());
            }
        }
    }

    private void normalizeImportedAction(JsonObject action) {
        String type = DialogueDocument.string(action, "type", "");
        if (("ftb_task".equals(type) || "ftb_complete".equals(type))
                && DialogueDocument.string(action, "quest", "").isBlank()
                && !DialogueDocument.string(action, "key", "").isBlank()) {
            // Copies key into quest only when quest is blank and key is not. An existing quest is
            // never overwritten.
            action.addProperty("quest", DialogueDocument.string(action, "key", ""));
        }
    }

    private int dialogueNodeFileCount(Path folder) {
        if (!Files.isDirectory(folder)) {
            return 0;
        }
        try (Stream<Path> paths = Files.list(folder)) {
            // Counts only files that parse as a node wrapper and not as a set. Unreadable or
            // malformed files count as zero rather than failing.
            return (int) paths
                    .filter(path -> Files.isRegularFile(path) && isDialogueNodeJson(path) && looksLikeDialogueNodeJson(path))
                    .count();
        } catch (IOException ignored) {
            return 0;
        }
    }

    private boolean looksLikeDialogueNodeJson(Path path) {
        try {
            JsonObject wrapper = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            return !isDialogueSetPayload(wrapper) && nodeFromImportWrapper(wrapper) != null;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private boolean isDialogueNodeJson(Path path) {
        String name = path == null || path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".json") && !"dialogue_set.json".equals(name);
    }

    // Numeric file names sort first by value, the rest alphabetically.
    private int compareDialogueNodeJson(Path left, Path right) {
        String a = stripJson(left.getFileName().toString());
        String b = stripJson(right.getFileName().toString());
        int ai = parseSortInt(a);
        int bi = parseSortInt(b);
        if (ai != bi) {
            return Integer.compare(ai, bi);
        }
        return a.compareToIgnoreCase(b);
    }

    private int parseSortInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return Integer.MAX_VALUE;
        }
    }

    private String stripJson(String value) {
        String clean = value == null ? "" : value.trim();
        // Removes a trailing ".json" in any letter case: "Intro.JSON" gives "Intro".
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
    }

    /**
     * Callers always pass at least one node. An empty object would throw NoSuchElementException.
     * With no start node, the first key in insertion order is used.
     */
    private String firstStartNodeName(JsonObject nodes) {
        for (String name : nodes.keySet()) {
            JsonElement element = nodes.get(name);
            if (element != null && element.isJsonObject() && "start".equals(DialogueDocument.string(element.getAsJsonObject(), "type", ""))) {
                return name;
            }
        }
        return nodes.keySet().iterator().next();
    }

    private List<ImportEntry> guiSearchEntries() {
        List<ImportEntry> entries = new ArrayList<>();
        // The first call requests the list and returns an empty result. The cache fills when
        // receiveServerJsonList("gui") arrives.
        if (serverGuiEntries.isEmpty()) {
            jsonPipeline.requestList("gui");
        }
        entries.addAll(serverGuiEntries);
        return entries;
    }

    private void applyGuiSearch(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            return;
        }
        String relative = EditorJsonViewer.normalizeRelativeJsonPath(rawPath, "default_dialogue_gui.json");
        requestedDialogueGuiPath = relative;
        // The GUI is applied only after receiveServerJsonData confirms the reply is a dialogue GUI
        // for this same path.
        jsonPipeline.requestLoad("gui", relative);
        showStatus("[system] validating dialogue GUI: " + relative);
    }

    private void applyDialogueGuiPath(String relative) {
        // "dialogue/npc/a.json" gives subPath "dialogue/npc" and fileName "a.json". With no slash,
        // subPath is "".
        int slash = relative.lastIndexOf('/');
        String subPath = slash < 0 ? "" : relative.substring(0, slash);
        String fileName = slash < 0 ? relative : relative.substring(slash + 1);
        JsonObject gui = DialogueDocument.object(draft.root(), "dialogueDefaultGui");
        DialogueDocument.putString(gui, "guiSource", "custom");
        DialogueDocument.putString(gui, "guiJsonSubPath", subPath);
        DialogueDocument.putString(gui, "guiJsonFileName", fileName);
        DialogueDocument.putString(gui, "guiJsonPath", relative);
        // Clears the pending request so repeated replies for the same path are ignored.
        requestedDialogueGuiPath = "";
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        // A null list is treated as empty.
        List<String> safeEntries = entries == null ? List.of() : entries;
        if ("dialogue_set".equals(kind)) {
            replaceServerDialogueSetEntries(safeEntries);
            if ("import".equals(fileFlyoutMode)) {
                init();
            }
            return;
        }
        if ("gui".equals(kind)) {
            serverGuiEntries.clear();
            for (String entry : safeEntries) {
                if (entry == null || entry.isBlank()) {
                    continue;
                }
                serverGuiEntries.add(new ImportEntry(entry, Path.of(entry)));
            }
            if ("guiSearch".equals(fileFlyoutMode)) {
                init();
            }
            return;
        }
        if ("npc_shop".equals(kind)) {
            serverShopIds = safeEntries.toArray(new String[0]);
            if ("action.shop".equals(selectFlyoutKey) || "route.shop".equals(selectFlyoutKey)) {
                init();
            }
            return;
        }
        if ("teleporter_set".equals(kind)) {
            serverTeleporterIds = safeEntries.toArray(new String[0]);
            if ("action.teleporter".equals(selectFlyoutKey) || "route.teleporter".equals(selectFlyoutKey)) {
                init();
            }
            return;
        }
        // Any other kind refreshes only if the open select flyout uses an addon picker for that
        // kind, compared case-insensitively.
        DialogueActionJsonPicker picker = addonJsonPicker(selectFlyoutKey);
        if (picker != null && picker.serverJsonKind().equalsIgnoreCase(kind)) {
            init();
        }
    }

    private void replaceServerDialogueSetEntries(List<String> entries) {
        serverDialogueSetEntries.clear();
        for (String entry : entries == null ? List.<String>of() : entries) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            try {
                // Entries whose text is not a valid path are skipped.
                serverDialogueSetEntries.add(new ImportEntry(entry, Path.of(entry)));
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if ("settings".equals(kind)) {
            editorDefaults = EditorDefaultSettings.fromJson(json);
            EditorDefaultSettings.setClientRoot(editorDefaults);
            serverDefaultsRequested = true;
            // Server defaults are applied only when there are no unsaved edits and the GUI is
            // still unset. Resetting the snapshot and undo history keeps the applied default from
            // showing as an unsaved change or an undo step.
            if (savedSnapshot.equals(currentSnapshot()) && dialogueGuiLooksUnset()) {
                EditorDefaultSettings.applyDefaultDialogueGui(draft.root());
                savedSnapshot = currentSnapshot();
                undoHistory.reset(savedSnapshot);
                init();
            }
            return;
        }
        if ("gui".equals(kind)) {
            String cleanPath = path == null ? "" : path.trim().replace('\\', '/');
            // A GUI reply is applied only if it matches the pending request exactly, after
            // trimming and backslash-to-slash. Stale or unrequested replies are dropped.
            if (requestedDialogueGuiPath.isBlank() || !requestedDialogueGuiPath.equals(cleanPath)) {
                return;
            }
            if (!EditorJsonViewer.matchesGuiTypeJson(json, "dialogue")) {
                // A rejected GUI also clears the pending path, so a later reply for it is ignored.
                requestedDialogueGuiPath = "";
                showStatus("[system] selected GUI JSON is not a dialogue GUI: " + cleanPath);
                return;
            }
            applyDialogueGuiPath(cleanPath);
            showStatus("[system] selected dialogue GUI: " + cleanPath);
            init();
            return;
        }
        if (!"dialogue_set".equals(kind)) {
            return;
        }
        try {
            // A null or non-object body throws here and is reported on the status line. The
            // snapshot is taken after clamp and enforceSingleStart, so a freshly loaded set does
            // not look edited.
            JsonObject payload = JsonParser.parseString(json == null ? "" : json).getAsJsonObject();
            importSetPayload(payload, Path.of(path == null ? "" : path));
            draft.clamp();
            enforceSingleStart();
            savedSnapshot = currentSnapshot();
            undoHistory.reset(savedSnapshot);
            EditorSessionMemory.rememberJsonSourceForActive("dialogue_set", path, "");
            fileFlyoutMode = "";
            fileFlyoutScroll = 0;
            importSelectedPath = "";
            showStatus("[system] loaded server dialogue set: " + path);
            init();
        } catch (RuntimeException error) {
            showStatus("[system] server dialogue load failed: " + error.getMessage());
        }
    }

    private String defaultSetFolder() {
        return DochiEditorPaths.display("dialogue_sets/" + setFolderName(currentSetName()));
    }

    private boolean currentDialogueSaveProtected() {
        return isProtectedDialogueSet(currentSetName());
    }

    /**
     * Protected when storage marks the name as a protected default, or when its folder is the same
     * file as the "default_set" folder, which catches another name that resolves to that folder.
     * Any I/O or runtime error while resolving treats the set as not protected.
     */
    private boolean isProtectedDialogueSet(String setName) {
        String raw = setFolderName(setName);
        if (ServerJsonStorage.isProtectedDefault("dialogue_set", raw)) {
            return true;
        }
        try {
            Path target = this.safeDialogueSetFolder(raw);
            Path protectedDir = this.safeDialogueSetFolder("default_set");
            return Files.exists(target) && Files.exists(protectedDir) && Files.isSameFile(target, protectedDir);
        }
        catch (IOException | RuntimeException error) {
            return false;
        }
    }

    private JsonObject blueprintPositions() {
        return DialogueDocument.object(this.draft.root(), "blueprintNodePositions");
    }

    /**
     * Keys have the form "<set folder>/<sanitized node name>", so the same node name in two sets
     * gets separate positions.
     */
    private String blueprintPositionKey(String setName, String nodeName) {
        return DialogueEditorScreen.setFolderName(setName) + "/" + DialogueEditorScreen.sanitizeName(nodeName);
    }

    /**
     * Returns the fallback when the entry is missing, is not an object, lacks the field, or holds
     * a value getAsInt cannot read, such as a string like "abc".
     */
    private int blueprintStoredInt(String posKey, String key, int fallback) {
        JsonObject map = this.blueprintPositions();
        JsonElement posEl = map.get(posKey);
        if (posEl == null || !posEl.isJsonObject()) {
            return fallback;
        }
        JsonObject object = posEl.getAsJsonObject();
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return value.getAsInt();
        }
        catch (RuntimeException error) {
            return fallback;
        }
    }

    /**
     * The key uses the set the node belongs to now, so moving a node to another set leaves its old
     * position under the old key.
     */
    private void storeBlueprintPosition(String nodeName, int x, int y) {
        String setName = this.setNameOf(this.nodeByName(nodeName));
        JsonObject point = DialogueDocument.object(this.blueprintPositions(), this.blueprintPositionKey(setName, nodeName));
        point.addProperty("x", Integer.valueOf(x));
        point.addProperty("y", Integer.valueOf(y));
    }

    /**
     * Only nodes whose set equals setName are exported. Only their positions go along. Shared
     * sections are deep-copied so later edits to the payload do not change the draft.
     */
    private JsonObject exportSetPayload(String setName) {
        JsonObject root = new JsonObject();
        root.addProperty("format", "dochi_rpg_maker.dialogue_set");
        root.addProperty("version", (Number)1);
        root.addProperty("setName", setName);
        root.addProperty("enabled", Boolean.valueOf(this.draft.enabled));
        root.add("globals", DialogueDocument.object(this.draft.root(), "globals").deepCopy());
        root.add("globalCompatibility", DialogueDocument.object(this.draft.root(), "globalCompatibility").deepCopy());
        root.add("dialogueDefaultGui", DialogueDocument.object(this.draft.root(), "dialogueDefaultGui").deepCopy());
        JsonObject nodes = new JsonObject();
        for (String name : this.nodeNames()) {
            JsonObject node = this.nodeByName(name);
            if (!setName.equals(this.setNameOf(node))) continue;
            nodes.add(name, node.deepCopy());
        }
        root.add("nodes", nodes);
        JsonObject exportPositions = new JsonObject();
        JsonObject positions = this.blueprintPositions();
        for (String name : nodes.keySet()) {
            String posKey = this.blueprintPositionKey(setName, name);
            JsonElement position = positions.get(posKey);
            if (position == null || !position.isJsonObject()) continue;
            exportPositions.add(posKey, position.deepCopy());
        }
        root.add("blueprintNodePositions", exportPositions);
        root.addProperty("current", this.currentName());
        return root;
    }

    /**
     * Replaces the whole draft with one set: the registry gets only this set and the nodes object
     * is rebuilt. Both input checks throw before the draft is touched; only the selection and
     * paste-highlight state is cleared by then.
     */
    private void importSetPayload(JsonObject source, Path sourcePath) {
        if (source == null) {
            throw new IllegalArgumentException("empty set payload");
        }
        this.dialogueSetPasteTargetSelected = false;
        this.selectedNodeNames.clear();
        this.recentlyPastedNodeNames.clear();
        this.recentlyPastedUntil = 0L;
        String imported = DialogueDocument.string(source, "setName", "");
        // The set name comes from "setName", then the source file name, then the current set, and
        // is sanitized last.
        if (imported.isBlank() && sourcePath != null && sourcePath.getFileName() != null) {
            imported = sourcePath.getFileName().toString();
        }
        if (imported.isBlank()) {
            imported = this.currentSetName();
        }
        imported = DialogueEditorScreen.sanitizeSetName(imported);
        JsonObject rawNodes = DialogueDocument.object(source, "nodes");
        if (rawNodes.size() == 0) {
            throw new IllegalArgumentException("set has no nodes");
        }
        JsonObject rebuiltNodes = new JsonObject();
        JsonArray registry = new JsonArray();
        registry.add(imported);
        this.draft.root().add("setRegistry", registry);
        this.draft.root().addProperty("selectedSetScope", imported);
        if (source.has("globals") && source.get("globals").isJsonObject()) {
            this.draft.root().add("globals", source.get("globals").getAsJsonObject().deepCopy());
        }
        if (source.has("globalCompatibility") && source.get("globalCompatibility").isJsonObject()) {
            this.draft.root().add("globalCompatibility", source.get("globalCompatibility").getAsJsonObject().deepCopy());
        }
        if (source.has("dialogueDefaultGui") && source.get("dialogueDefaultGui").isJsonObject()) {
            this.draft.root().add("dialogueDefaultGui", source.get("dialogueDefaultGui").getAsJsonObject().deepCopy());
        }
        if (source.has("blueprintNodePositions") && source.get("blueprintNodePositions").isJsonObject()) {
            this.draft.root().add("blueprintNodePositions", source.get("blueprintNodePositions").getAsJsonObject().deepCopy());
        }
        HashMap<String, String> rename = new HashMap<String, String>();
        ArrayList<String> importedNames = new ArrayList<String>();
        for (String oldName : rawNodes.keySet()) {
            JsonElement value = rawNodes.get(oldName);
            // Entries that are not objects are skipped, so they never get a rename entry.
            if (value == null || !value.isJsonObject()) continue;
            String sanitized = DialogueEditorScreen.sanitizeName(oldName);
            if (sanitized.isBlank()) {
                sanitized = "dialogue";
            }
            // Two source names that sanitize to the same key would overwrite each other, so the
            // later one gets a numbered suffix.
            String newName = rebuiltNodes.has(sanitized) ? this.uniqueImportedNodeName(rebuiltNodes, sanitized) : sanitized;
            JsonObject node = value.getAsJsonObject().deepCopy();
            this.normalizeImportedNode(node);
            DialogueDocument.object(node, "meta").addProperty("setName", imported);
            rebuiltNodes.add(newName, node);
            rename.put(oldName, newName);
            importedNames.add(newName);
        }
        this.draft.root().add("nodes", rebuiltNodes);
        // Must run after the new nodes are stored, because references are looked up through
        // nodeByName on the draft.
        this.updateImportedReferences(rename, importedNames);
        String importedCurrent = DialogueDocument.string(source, "current", "");
        // The stored current name is mapped through the rename table. If it is missing, the
        // fallback order is the set's start node, then the first imported node, then the previous
        // current name.
        String current = rename.getOrDefault(importedCurrent, "");
        if (current.isBlank()) {
            current = this.findStartNodeName(imported);
        }
        if (current == null || current.isBlank()) {
            current = importedNames.isEmpty() ? this.currentName() : importedNames.get(0);
        }
        this.draft.root().addProperty("selectedSetScope", imported);
        this.draft.root().addProperty("current", current);
    }

    /**
     * Suffixes start at max(2, size + 1) and count upward until free. With three keys including
     * "intro", it tries "intro_4", then "intro_5". The loop ends because the key set is finite.
     */
    private String uniqueImportedNodeName(JsonObject existing, String baseName) {
        String base = DialogueEditorScreen.sanitizeName(baseName);
        if (base.isBlank()) {
            base = "dialogue";
        }
        if (!existing.has(base)) {
            return base;
        }
        int index = Math.max(2, existing.size() + 1);
        String candidate;
        while (existing.has(candidate = base + "_" + index++)) {
        }
        return candidate;
    }

    /**
     * Rewrites route "goto" targets and choice actions of type "goto" whose target was renamed.
     * Targets outside the rename table are left as they are.
     */
    private void updateImportedReferences(Map<String, String> rename, List<String> importedNames) {
        if (rename.isEmpty()) {
            return;
        }
        for (String name : importedNames) {
            JsonObject node = this.nodeByName(name);
            for (JsonElement element : DialogueDocument.array(node, "routes")) {
                if (!element.isJsonObject()) continue;
                JsonObject route = element.getAsJsonObject();
                String target = DialogueDocument.string(route, "goto", "");
                if (!rename.containsKey(target)) continue;
                route.addProperty("goto", rename.get(target));
            }
            for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
                if (!choiceElement.isJsonObject()) continue;
                for (JsonElement actionElement : DialogueDocument.array(choiceElement.getAsJsonObject(), "actions")) {
                    JsonObject action;
                    String target;
                    if (!actionElement.isJsonObject() || !"goto".equals(DialogueDocument.string(action = actionElement.getAsJsonObject(), "type", "")) || !rename.containsKey(target = DialogueDocument.string(action, "value", ""))) continue;
                    action.addProperty("value", rename.get(target));
                }
            }
        }
    }

    private Path gameDirectory() {
        Minecraft client = Minecraft.getInstance();
        // Falls back to the working directory when there is no client instance.
        return client == null ? Path.of(".") : client.gameDirectory.toPath();
    }

    /**
     * Each request happens at most once per screen instance.
     */
    private void requestEditorDefaultsIfNeeded() {
        if (!this.serverDefaultsRequested) {
            this.serverDefaultsRequested = true;
            this.jsonPipeline.requestLoad("settings", "defaults.json");
        }
        if (!this.defaultDialogueGuiChecked) {
            this.defaultDialogueGuiChecked = true;
            // Default GUI values are applied only while there are no unsaved edits. The snapshot
            // and undo history are then reset so this change does not count as dirty or as an undo
            // step.
            if (this.savedSnapshot.equals(this.currentSnapshot()) && this.dialogueGuiLooksUnset()) {
                EditorDefaultSettings.applyDefaultDialogueGui(this.draft.root());
                this.savedSnapshot = this.currentSnapshot();
                this.undoHistory.reset(this.savedSnapshot);
            }
        }
    }

    private void setCurrentDialogueGuiAsDefault() {
        this.syncVisibleFields();
        JsonObject current = DialogueDocument.object(this.draft.root(), "dialogueDefaultGui");
        this.editorDefaults = EditorDefaultSettings.withDefaultDialogueGui(this.editorDefaults, current);
        EditorDefaultSettings.setClientRoot(this.editorDefaults);
        String name = DialogueEditorScreen.firstNonBlank(DialogueDocument.string(current, "guiJsonPath", ""), DialogueDocument.string(current, "guiJsonFileName", "default_dialogue_gui.json"));
        this.jsonPipeline.save("settings", "defaults.json", EditorDefaultSettings.toJson(this.editorDefaults));
        this.showStatus("[system] saving default dialogue GUI: " + name);
        this.reopen(this.page);
    }

    /**
     * A blank name or either placeholder file name, compared case-insensitively, counts as unset.
     */
    private boolean dialogueGuiLooksUnset() {
        JsonObject gui = DialogueDocument.object(this.draft.root(), "dialogueDefaultGui");
        String name = DialogueEditorScreen.firstNonBlank(DialogueDocument.string(gui, "guiJsonPath", ""), DialogueDocument.string(gui, "guiJsonFileName", ""));
        return name.isBlank() || "default_dialogue_gui.json".equalsIgnoreCase(name) || "sample_gui.json".equalsIgnoreCase(name);
    }

    private void showStatus(String message) {
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.player != null) {
            client.player.displayClientMessage(DochiGameEditorText.literal(message), false);
        }
    }

    /**
     * Keys starting with "screen." or "dochi." are used as given; anything else goes under the
     * dialogue editor prefix. A null key becomes the bare prefix.
     */
    private String tr(String keyOrSuffix, String fallback) {
        String key = keyOrSuffix == null ? "" : keyOrSuffix.trim();
        if (key.startsWith("screen.") || key.startsWith("dochi.")) {
            return DochiGameEditorText.translateOrFallback(key, fallback);
        }
        return DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.dialogue." + key, fallback);
    }

    private void selectDialogueSetPanelPasteTarget() {
        // Already selected, collapsed, modal open, or page 6 is a no-op, which avoids a redundant
        // reopen.
        if (this.hasModalOverlay() || this.setsCollapsed || this.page == 6 || this.dialogueSetPasteTargetSelected) {
            return;
        }
        this.dialogueSetPasteTargetSelected = true;
        this.showStatus(this.tr("paste_target_selected", "Dialogue Sets panel selected as paste target.") + " " + this.currentSetName());
        this.reopen(this.page);
    }

    private void selectAllNodes() {
        this.selectedNodeNames.clear();
        this.selectedNodeNames.addAll(this.visibleNodeNames());
        this.showStatus(this.tr("selected_nodes", "Selected nodes:") + " " + this.selectedNodeNames.size());
        this.reopen(this.page);
    }

    private void clearNodeSelection() {
        this.selectedNodeNames.clear();
        this.showStatus(this.tr("selection_cleared", "Node selection cleared."));
        this.reopen(this.page);
    }

    private void copySelectedNodes() {
        this.syncVisibleFields();
        List<String> selected = this.orderedNodeNamesForCopy();
        DialogueNodeCopyService.ClipboardData copied = DialogueNodeCopyService.capture(this.draft, selected, this.currentSetName(), this.blueprintPositions());
        if (copied.isEmpty()) {
            this.showStatus(this.tr("copy_empty", "Add a dialogue node before copying."));
            return;
        }
        DialogueNodeClipboard.set(copied);
        this.showStatus(this.tr("copied_nodes", "Copied nodes:") + " " + copied.size());
        this.reopen(this.page);
    }

    private void pasteCopiedNodes() {
        if (!this.dialogueSetPasteTargetSelected) {
            this.showStatus(this.tr("select_paste_target", "Click inside the Dialogue Sets panel to select the paste target."));
            return;
        }
        if (DialogueNodeClipboard.isEmpty()) {
            this.showStatus(this.tr("clipboard_empty", "No copied dialogue nodes to paste."));
            return;
        }
        this.syncVisibleFields();
        // Recorded before pasting so one undo restores the state before the paste.
        this.undoHistory.record(this.currentSnapshot());
        DialogueNodeCopyService.PasteResult result = DialogueNodeCopyService.paste(this.draft, DialogueNodeClipboard.data(), this.currentSetName(), this.blueprintPositions(), DialogueNodeClipboard.nextPasteOrdinal(this.currentSetName()));
        if (result.isEmpty()) {
            this.showStatus(this.tr("clipboard_empty", "No copied dialogue nodes to paste."));
            return;
        }
        // Search and link filter are cleared so the pasted nodes are guaranteed to appear in the
        // list that gets scrolled below.
        this.nodeSearch = "";
        this.linkedNodeAnchor = "";
        this.resetNodeFilterScroll();
        String pastedCurrent = result.pastedNames().get(0);
        this.draft.root().addProperty("current", pastedCurrent);
        // Pasted nodes may carry a start flag; this keeps a single start node.
        this.enforceSingleStart();
        this.draft.clamp();
        this.resetNestedSelection();
        this.selectedNodeNames.clear();
        this.recentlyPastedNodeNames.clear();
        this.recentlyPastedNodeNames.addAll(result.pastedNames());
        // Pasted nodes stay highlighted for 2.5 seconds after the paste.
        this.recentlyPastedUntil = System.currentTimeMillis() + 2500L;
        int pastedIndex = this.nodeNames().indexOf(pastedCurrent);
        if (pastedIndex >= 0) {
            this.nodeListOffset = pastedIndex;
        }
        this.showStatus(this.tr("pasted_nodes", "Pasted nodes; save to apply at runtime:") + " " + result.pastedNames().size());
        this.reopen(this.page);
    }

    /**
     * Output follows the visible list order, not click order. With nothing selected, it falls back
     * to the current node, but only if that node is visible.
     */
    private List<String> orderedNodeNamesForCopy() {
        List<String> visible = this.visibleNodeNames();
        ArrayList<String> out = new ArrayList<String>();
        for (String name : visible) {
            if (!this.selectedNodeNames.contains(name)) continue;
            out.add(name);
        }
        if (out.isEmpty()) {
            String current = this.currentName();
            if (visible.contains(current)) {
                out.add(current);
            }
        }
        return out;
    }

    /**
     * Selection is limited to visible nodes, while the paste highlight only drops nodes that no
     * longer exist.
     */
    private void pruneNodeSelection() {
        if (!this.linkedNodeAnchor.isBlank() && !this.draft.nodes().has(this.linkedNodeAnchor)) {
            this.linkedNodeAnchor = "";
        }
        this.selectedNodeNames.retainAll(new LinkedHashSet<String>(this.visibleNodeNames()));
        this.recentlyPastedNodeNames.retainAll(new LinkedHashSet<String>(this.nodeNames()));
    }

    /**
     * Starts only while Screen.hasShiftDown() holds. The drag sets every row it crosses to the
     * opposite of the first row's state, so a drag selects or deselects uniformly.
     */
    private boolean beginNodeSelectionDrag(double mouseX, double mouseY) {
        if (!Screen.hasShiftDown() || this.setsCollapsed || this.hasModalOverlay()) {
            return false;
        }
        // Row bounds are inclusive, so a point on a shared edge matches two rows; the first in
        // list order wins.
        for (NodeRow row : this.nodeRows) {
            if (!this.completeAllows(row, mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
            this.nodeSelectionDragTargetState = !this.selectedNodeNames.contains(row.name);
            this.nodeSelectionDragVisited.clear();
            this.draggingNodeSelection = true;
            this.applyNodeSelectionRow(row);
            return true;
        }
        return false;
    }

    private void updateNodeSelectionDrag(double mouseX, double mouseY) {
        for (NodeRow row : this.nodeRows) {
            if (!this.completeAllows(row, mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
            this.applyNodeSelectionRow(row);
            return;
        }
    }

    private void applyNodeSelectionRow(NodeRow row) {
        // Each row is applied once per drag, so moving back over a row does not flip it again.
        if (row == null || !this.nodeSelectionDragVisited.add(row.name)) {
            return;
        }
        if (this.nodeSelectionDragTargetState) {
            this.selectedNodeNames.add(row.name);
        } else {
            this.selectedNodeNames.remove(row.name);
        }
    }

    private void finishNodeSelectionDrag() {
        this.draggingNodeSelection = false;
        this.nodeSelectionDragVisited.clear();
        this.reopen(this.page);
    }

    private boolean handleNodeClipboardShortcut(int keyCode, int modifiers) {
        // The list clipboard takes precedence over node copy and paste.
        if (this.handleListClipboard(keyCode, modifiers)) {
            return true;
        }
        // Bit 2 is the GLFW control modifier; 67 and 86 are the GLFW codes for C and V.
        boolean control = (modifiers & 2) != 0;
        if (!control || this.anyEditorFieldFocused() || this.hasModalOverlay()) {
            return false;
        }
        if (keyCode == 67) {
            this.copySelectedNodes();
            return true;
        }
        if (keyCode == 86) {
            this.pasteCopiedNodes();
            return true;
        }
        return false;
    }

    private boolean handleListClipboard(int key, int modifiers) {
        // Every list is edited on the current node, so nothing happens without one.
        if (this.clipboardList.isBlank() || this.anyEditorFieldFocused() || this.hasModalOverlay() || !EditorListClipboard.shortcut(this, key, modifiers)) {
            return false;
        }
        JsonArray list;
        int active;
        String clipboardType;
        if (this.currentNode() == null) {
            return false;
        }
        this.syncVisibleFields();
        switch (this.clipboardList) {
            case "choice": {
                if (this.page != 3) {
                    return false;
                }
                list = DialogueDocument.array(this.currentNode(), "choice");
                active = this.choiceIndex;
                clipboardType = "dialogue.choice";
                break;
            }
            case "route": {
                if (this.page != 2) {
                    return false;
                }
                list = DialogueDocument.array(this.currentNode(), "routes");
                active = this.routeIndex;
                clipboardType = "dialogue.route";
                break;
            }
            case "condition": {
                // Node conditions live on page 0, route conditions on page 2, choice conditions on page 3.
                int targetPage = this.clipboardOwner.equals("node") ? 0 : (this.clipboardOwner.equals("route") ? 2 : 3);
                if (this.page != targetPage) {
                    return false;
                }
                list = this.conditionsForOwner(this.clipboardOwner);
                active = this.conditionIndex(this.clipboardOwner);
                clipboardType = "drm.conditions";
                break;
            }
            case "action": {
                if (this.page != 3 || this.selectedChoice() == null) {
                    return false;
                }
                list = DialogueDocument.array(this.selectedChoice(), "actions");
                active = this.actionIndex;
                clipboardType = "dialogue.action";
                break;
            }
            default: {
                return false;
            }
        }
        // Identity-based set, because JsonElement equality is structural and two rows with equal
        // content must stay distinct.
        Set<JsonElement> checked = Collections.newSetFromMap(new IdentityHashMap<>());
        for (JsonElement element : list) {
            if (!this.checkedRows.contains(element)) continue;
            checked.add(element);
        }
        // Key 67 copies; any other key accepted by EditorListClipboard.shortcut pastes.
        if (key == 67) {
            EditorListClipboard.copy(clipboardType, EditorListClipboard.targets(list, checked, active));
            return true;
        }
        JsonArray clipboard = EditorListClipboard.read(clipboardType);
        for (JsonElement pasted : clipboard) {
            // Pasted elements are appended at the end, and their checked state is toggled.
            list.add(pasted);
            this.checkedRows.toggle(pasted);
        }
        this.reopen(this.page);
        return true;
    }

    private boolean anyEditorFieldFocused() {
        for (EditBox box : this.boxes.values()) {
            if (!this.isFocusedWidget(box)) continue;
            return true;
        }
        for (MultiLineEditBox box : this.multilineBoxes.values()) {
            if (!this.isFocusedWidget(box)) continue;
            return true;
        }
        return false;
    }

    private void requestClose() {
        this.returnToApplyUiPending = false;
        this.requestLeaveEditor();
    }

    private void requestApplyUi() {
        if (this.entityId < 0) {
            return;
        }
        this.returnToApplyUiPending = true;
        this.requestLeaveEditor();
    }

    private void requestLeaveEditor() {
        this.syncVisibleFields();
        String current = this.currentSnapshot();
        // If a server save for exactly the current content is still pending, closing waits for it
        // instead of prompting.
        if (this.pendingServerSaveRequestId > 0L && !this.pendingServerSaveSnapshot.isBlank() && current.equals(this.pendingServerSaveSnapshot)) {
            this.closeAfterPendingSave = true;
            return;
        }
        // Unsaved changes open the confirm dialog and close any open flyout.
        if (DialogueEditorDirtyTracker.isDirty(this.savedSnapshot, current)) {
            this.closeConfirmOpen = true;
            this.fileFlyoutMode = "";
            this.selectFlyoutKey = "";
            this.init();
            return;
        }
        this.leaveEditorWithoutPrompt();
    }

    private void leaveEditorWithoutPrompt() {
        // Leaving toward the NPC apply screen clears its own pending flag and the confirm dialog
        // first.
        if (this.returnToApplyUiPending) {
            this.returnToApplyUiPending = false;
            this.closeConfirmOpen = false;
            DochiGameEditorClient.returnToNpcApplyScreen(this.entityId);
            return;
        }
        this.closeWithoutPrompt();
    }

    private void closeWithoutPrompt() {
        // Set before onClose is called, so the flag is already true while that call runs.
        this.forceClosing = true;
        this.onClose();
    }

    private boolean hasUnsavedChanges() {
        return DialogueEditorDirtyTracker.isDirty(savedSnapshot, currentSnapshot());
    }

    /**
     * Normalises the draft in place (clamp, single set, single start) before taking the snapshot,
     * so even a dirty check rewrites the draft. Two drafts that differ only in what these steps
     * fix compare as equal.
     */
    private String currentSnapshot() {
        draft.clamp();
        normalizeSingleSet();
        enforceSingleStart();
        return DialogueEditorDirtyTracker.snapshot(draft);
    }

    /**
     * Visible fields are synced first so that text typed but not yet written to the draft is part
     * of the snapshot handed to the history.
     */
    private void undoEditorChange() {
        syncVisibleFields();
        restoreUndoSnapshot(undoHistory.undo(currentSnapshot()));
    }

    private void redoEditorChange() {
        syncVisibleFields();
        restoreUndoSnapshot(undoHistory.redo(currentSnapshot()));
    }

    /**
     * A null or blank snapshot means there is nothing to restore, and the editor is left as it is.
     */
    private void restoreUndoSnapshot(String snapshot) {
        if (snapshot == null || snapshot.isBlank()) {
            return;
        }
        try {
            // The flag is raised for the whole restore and lowered in finally, so it never stays
            // set after a failed replaceJson or rebuild.
            restoringUndoSnapshot = true;
            draft.replaceJson(snapshot);
            draft.clamp();
            normalizeSingleSet();
            enforceSingleStart();
            // The close prompt, both flyouts and any list drag are cleared before the rebuild, so
            // none of them carries over onto the restored document.
            closeConfirmOpen = false;
            fileFlyoutMode = "";
            selectFlyoutKey = "";
            clearListDrag();
            init();
        } catch (RuntimeException ignored) {
            // Keep the current editor state if the snapshot cannot be restored.
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    /**
     * The current box is parked in relayoutMultilineBoxes so that addMultilineBox reuses that same
     * widget during the rebuild instead of creating a new one. The widget keeps its text, because
     * setMultilineValue is skipped for reused boxes.
     */
    private void relayoutMultilineField(String key) {
        relayoutMultilineBoxes.put(key, multilineBoxes.get(key));
        try {
            init();
        } finally {
            // Removed in finally so that later rebuilds create fresh boxes even if this one
            // throws.
            relayoutMultilineBoxes.remove(key);
        }
        // After the rebuild the box under this key is the reused instance; it is focused again so
        // typing can continue.
        MultiLineEditBox next = multilineBoxes.get(key);
        if (next != null) {
            invokeFocus(next);
            next.setFocused(true);
        }
    }

    private void clearScreenWidgets() {
        clearWidgets();
        setFocused(null);
    }

    /**
     * Session memory stores the page clamped to 0..6 (PAGES has seven entries), while the new
     * screen receives nextPage as given.
     */
    private void reopen(int nextPage) {
        EditorSessionMemory.rememberDialoguePage(clamp(nextPage, 0, PAGES.length - 1));
        DialogueEditorScreen next = new DialogueEditorScreen(entityId, draft, nextPage, nodeListOffset, nodeConditionIndex,
                routeIndex, routeConditionIndex, choiceIndex, choiceConditionIndex, actionIndex, setsCollapsed, utilCollapsed,
                fileFlyoutMode, fileFlyoutScroll, importSelectedPath, selectFlyoutKey, selectFlyoutScroll,
                selectFlyoutX, selectFlyoutY, selectFlyoutWidth, selectPendingValue, selectFlyoutSearch, pageScroll,
                choicesFolded, conditionsFolded, actionsFolded, savedSnapshot, closeConfirmOpen);
        checkedRows.copyTo(next.checkedRows, draft.root(), next.draft.root());
        next.clipboardList = clipboardList;
        next.clipboardOwner = clipboardOwner;
        next.pendingServerSaveRequestId = pendingServerSaveRequestId;
        next.pendingServerSaveSnapshot = pendingServerSaveSnapshot;
        next.pendingServerSaveSetName = pendingServerSaveSetName;
        next.dialogueSetPasteTargetSelected = dialogueSetPasteTargetSelected;
        next.nodeSearch = nodeSearch;
        next.linkedNodeAnchor = linkedNodeAnchor;
        // Of the retained rows, only the "node" entry carries over to the new screen.
        NpcLabelRows nodeScroll = retainedRows.get("node");
        if (nodeScroll != null) {
            next.retainedRows.put("node", nodeScroll);
        }
        next.completeRowSelections.putAll(completeRowSelections);
        next.selectedNodeNames.addAll(selectedNodeNames);
        next.recentlyPastedNodeNames.addAll(recentlyPastedNodeNames);
        next.recentlyPastedUntil = recentlyPastedUntil;
        next.serverDefaultsRequested = serverDefaultsRequested;
        next.localDefaultsLoaded = localDefaultsLoaded;
        next.defaultDialogueGuiChecked = defaultDialogueGuiChecked;
        // The defaults are deep-copied so the two screens never share one JsonObject. A null value
        // is replaced with a fresh clientRoot.
        next.editorDefaults = editorDefaults == null ? EditorDefaultSettings.clientRoot() : editorDefaults.deepCopy();
        next.selectSoundVolume = selectSoundVolume;
        next.selectSoundPitch = selectSoundPitch;
        next.selectSoundNamespaceFilter = selectSoundNamespaceFilter;
        next.selectedSoundNamespaces.addAll(selectedSoundNamespaces);
        next.soundNamespaceListOpen = soundNamespaceListOpen;
        next.choiceEditorSection = choiceEditorSection;
        // History is copied so that undo and redo still work across a reopen.
        next.undoHistory.copyFrom(undoHistory);
        EditorGuiScaleGuard.openEditorScreen(next);
    }

    /**
     * The checkbox state is read once at build time from checkedRows.all(rows); toggling rebuilds
     * the screen to refresh it.
     */
    private void addSelectionCheck(int x, int y, JsonArray rows) {
        Button button = addButton(x, y, 24, "", ignored -> {
            syncVisibleFields();
            checkedRows.toggleAll(rows);
            init();
        });
        button.setMessage(DochiGameEditorText.translatable("dochi_rpg_maker.editor.dialogue.select_all"));
        // addButton always appends its StyledButton last, so the final list entry is the button
        // created just above.
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, checkedRows.all(rows)));
    }

    /**
     * Width is at least 24 and height is fixed at 20. Find buttons show their description as a
     * literal instead of the text; a null label is stored as "".
     */
    private Button addButton(int x, int y, int width, String text, Button.OnPress action) {
        width = EditorControlStyle.actionWidth(text, width);
        width = Math.max(24, width);
        Button button = (Button) addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, width, 20, action));
        if (EditorControlStyle.isFind(text)) {
            button.setMessage(DochiGameEditorText.literal(EditorControlStyle.description(text)));
        }
        if (!EditorControlStyle.isFind(text)) {
            setButtonMessage(button, text);
        }
        styledButtons.add(new StyledButton(button, x, y, width, text == null ? "" : text, false));
        EditorSoundPreviewUi.narrate(button, text);
        return button;
    }

    /**
     * The entry has no widget (its button is null), so it is only drawn and can never be clicked.
     */
    private void addDisabledButton(int x, int y, int width, String text) {
        width = EditorControlStyle.actionWidth(text, width);
        styledButtons.add(new StyledButton(null, x, y, Math.max(24, width), text == null ? "" : text, false, true));
    }

    private Button addOverlayButton(int x, int y, int width, String text, Button.OnPress action) {
        width = EditorControlStyle.actionWidth(text, width);
        Button button = addButton(x, y, width, text, action);
        overlayButtons.add(button);
        setStyledOverlay(button);
        return button;
    }

    /**
     * Unlike addButton, the message is never set on the widget; the label lives only in the
     * StyledButton, which is flagged as an overlay.
     */
    private Button addSilentOverlayButton(int x, int y, int width, String text, Button.OnPress action) {
        width = EditorControlStyle.actionWidth(text, width);
        width = Math.max(24, width);
        Button button = addRenderableWidget(new SilentButton(x, y, width, 20, action));
        styledButtons.add(new StyledButton(button, x, y, width, text == null ? "" : text, true));
        EditorSoundPreviewUi.narrate(button, text);
        overlayButtons.add(button);
        return button;
    }

    /**
     * The height follows the ROW style for this text and width, so long labels make taller rows.
     * The identity set tracks these exact widget instances.
     */
    private Button addNodeListButton(int x, int y, int width, String text, boolean selected, Button.OnPress action) {
        int nextHeight = EditorFormStyle.height(font, text, width, EditorFormStyle.Role.ROW);
        Button button = addRenderableWidget(new SilentButton(x, y, width, nextHeight, action));
        styledButtons.add(new StyledButton(button, x, y, width, text, false));
        nodeListButtons.add(button);
        return button;
    }

    /**
     * The button starts with streamText(text, chars). The full text is kept, with chars never
     * below 4.
     */
    private Button addStreamingButton(int x, int y, int width, String text, int chars, Button.OnPress action) {
        Button button = addButton(x, y, width, streamText(text, chars), action);
        streamButtons.add(new StreamButton(button, text == null ? "" : text, Math.max(4, chars)));
        return button;
    }

    /**
     * Keys for the shared item picker open it and return, without touching flyout state. Any other
     * key opens the select flyout 22 px below the button and at least 220 wide.
     */
    private void addPickerButton(String key, int x, int y, int width, String placeholder) {
        addButton(x, y, width, placeholder, button -> {
            syncVisibleFields();
            if (isSharedItemSelectKey(key)) {
                DochiRpgMakerClientApi.openItemPicker(this, currentSelectValue(key), picked -> {
                    applyManager.applySelectValue(key, picked);
                    init();
                });
                return;
            }
            selectFlyoutKey = key;
            selectFlyoutScroll = 0;
            selectFlyoutX = x;
            selectFlyoutY = y + 22;
            selectFlyoutWidth = Math.max(220, width);
            selectPendingValue = currentSelectValue(key);
            selectFlyoutSearch = "";
            // For sound keys the volume, pitch and namespace selection are reset from the current
            // value each time the flyout opens.
            if (isSoundSelectKey(key)) {
                selectSoundVolume = soundVolumeForSelect(key);
                selectSoundPitch = soundPitchForSelect(key);
                selectedSoundNamespaces.clear();
                selectedSoundNamespaces.addAll(soundNamespaces(selectValues(key)));
                soundNamespaceListOpen = false;
            }
            // Opening the select flyout closes the file flyout. The reopen then rebuilds the
            // screen with the flyout shown.
            fileFlyoutMode = "";
            reopen(page);
        });
    }

    private void addSelectButton(String key, int x, int y, int width, String prefix, JsonObject object, String field,
                                 String[] values, String fallback) {
        String value = DialogueDocument.string(object, field, fallback);
        addButton(x, y, width, prefix + ": " + displaySelectValue(key, value), button -> {
            syncVisibleFields();
            if (isSharedItemSelectKey(key)) {
                DochiRpgMakerClientApi.openItemPicker(this, currentSelectValue(key), picked -> {
                    applyManager.applySelectValue(key, picked);
                    init();
                });
                return;
            }
            // route.goto and action.value build their options at click time; every other key uses
            // the values passed in.
            String[] listValues = "route.goto".equals(key) || "action.value".equals(key) ? selectValues(key) : values;
            // Non-empty lists open an inline dropdown, except for sound, FTB quest, shop,
            // teleporter and advancement keys, which fall through to the flyout.
            if (listValues.length > 0 && !isSoundSelectKey(key) && !isFtbQuestSelectKey(key)
                    && !key.endsWith(".shop") && !key.endsWith(".teleporter") && !key.endsWith(".advancement")) {
                List<EditorInlineDropdown.Option> options = Arrays.stream(listValues)
                        .map(id -> new EditorInlineDropdown.Option(id, displaySelectValue(key, id)))
                        .toList();
                EditorDropdownLayer.open(this, font, button, options, currentSelectValue(key), editorWidth(), editorHeight(), renderScale(), id -> {
                    applyManager.applySelectValue(key, id);
                    reopen(page);
                });
                return;
            }
            selectFlyoutKey = key;
            selectFlyoutScroll = 0;
            selectFlyoutX = x;
            selectFlyoutY = y + 22;
            // This flyout matches the button width, with no 220 minimum as in addPickerButton.
            selectFlyoutWidth = width;
            selectPendingValue = currentSelectValue(key);
            selectFlyoutSearch = "";
            if (isSoundSelectKey(key)) {
                selectSoundVolume = soundVolumeForSelect(key);
                selectSoundPitch = soundPitchForSelect(key);
                selectedSoundNamespaces.clear();
                selectedSoundNamespaces.addAll(soundNamespaces(listValues));
                soundNamespaceListOpen = false;
            }
            fileFlyoutMode = "";
            reopen(page);
        });
        // The CHOICE style marks list-backed selects, including the two dynamic keys even when
        // values is empty.
        if (values.length > 0 || "route.goto".equals(key) || "action.value".equals(key)) {
            formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        }
    }

    /**
     * The three search keys reuse their stored box instance across rebuilds. Width is at least 24
     * and height 18.
     */
    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        int safeWidth = Math.max(24, width);
        EditBox box = "fileFlyoutSearch".equals(key) || "selectSearch".equals(key) || "nodeSearch".equals(key)
                ? completeSearchBoxes.get(key) : null;
        if (box == null) {
            box = new EditorTextField(font, x, y, safeWidth, 18, DochiGameEditorText.literal(key));
        }
        EditorOwnerFormFlow.widget(box, new EditorOwnerFormFlow.Rect(x, y, safeWidth, 18));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        // The value is written only when it differs, so an identical value is never set again.
        if (!getBoxValue(box).equals(value == null ? "" : value)) {
            setBoxValue(box, value);
        }
        boxes.put(key, box);
        fieldStyles.add(new FieldStyle(box, x, y, safeWidth, 18));
        addRenderableWidget(box);
        return box;
    }

    private EditBox addOverlayBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = addBox(key, x, y, width, value, maxLength);
        overlayBoxes.add(box);
        return box;
    }

    private void attachCommandSuggestions(EditBox box) {
        commandInputBox = box;
        refreshCommandPreviewSuggestions();
    }

    /**
     * Sizes are at least 48 by 36. The height listener is attached on every build, including to
     * reused boxes.
     */
    private MultiLineEditBox addMultilineBox(String key, int x, int y, int width, int height, String value, int maxLength, int maxHeight) {
        MultiLineEditBox retained = relayoutMultilineBoxes.get(key);
        MultiLineEditBox box = retained != null ? retained : new EditorMultilineField(font, x, y, Math.max(48, width), Math.max(36, height),
                DochiGameEditorText.literal(key), DochiGameEditorText.literal(""));
        EditorOwnerFormFlow.widget(box, new EditorOwnerFormFlow.Rect(x, y, Math.max(48, width), Math.max(36, height)));
        setMultilineMaxLength(box, maxLength);
        if (retained == null) {
            setMultilineValue(box, value == null ? "" : value);
        }
        setMultilineValueListener(box, text -> {
            int nextHeight = computeMultilineHeight(text, width, maxHeight);
            int currentHeight = widgetHeight(box, height);
            setWidgetHeight(box, nextHeight);
            // Only the nodeText box on page 1 ("Text") writes through to the current node as the
            // user types.
            if ("nodeText".equals(key) && page == 1) {
                // Styles are adjusted before putString because the old text is read back from the
                // node; swapping the two lines would pass the new text as both old and new.
                adjustNodeTextStylesForEdit(currentNode(), DialogueDocument.string(currentNode(), "text", ""), text == null ? "" : text);
                DialogueDocument.putString(currentNode(), "text", text == null ? "" : text);
                syncTextFx(currentNode());
                // A relayout happens only when the height actually changes, so ordinary typing
                // does not rebuild the screen.
                if (nextHeight != currentHeight) {
                    relayoutMultilineField(key);
                }
            }
        });
        multilineBoxes.put(key, box);
        multilineFieldStyles.add(new MultilineFieldStyle(box, x, y, Math.max(48, width), Math.max(36, height)));
        addRenderableWidget(box);
        return box;
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float delta) {
        renderScaled(gfx, mouseX, mouseY, delta);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    /**
     * The dropdown layer gets the first chance at every click and consumes it when handled.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
            return true;
        }
        return handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Every check below uses editor coordinates, except the node text drag, which also receives
     * the raw position.
     */
    private boolean handleMouseClicked(double rawMouseX, double rawMouseY, int button) {
        double mouseX = toEditorMouse(rawMouseX), mouseY = toEditorMouse(rawMouseY);
        if (completeClick(mouseX, mouseY, button)) return true;
        // While the alignment flyout is open, it decides the click alone, even when it declines
        // it.
        if (textAlignment.isOpen()) return textAlignment.clickFlyout(mouseX, mouseY, button);
        if (textAlignment.clickButton(mouseX, mouseY, button, this.editorWidth(), this.editorHeight())) { textStyleRect = null; return true; }
        if (button == 1 && openNodeTextStyleMenu(mouseX, mouseY)) return true;
        if (handleTextStyleMenuClick(mouseX, mouseY, button)) return true;
        if (button == 0 && handleOverlayClick(mouseX, mouseY)) return true;
        if (handleCommandSuggestionMouseClicked(mouseX, mouseY, button)) return true;
        if (button == 0 && beginNodeTextSelectionDrag(rawMouseX, rawMouseY, mouseX, mouseY)) return true;

        Layout l = this.layout();
        boolean contentPointer = insideContentBody(mouseX, mouseY, l);
        if (button == 0 && updateChoicePulsePalette(mouseX, mouseY)) { draggingChoicePulsePalette = true; return true; }
        // Resizing is offered only outside the blueprint page and while the sidebar is expanded.
        if (button == 0 && page != 6 && !setsCollapsed && sidebarResizeRect(l).contains(mouseX, mouseY)) {
            // The pending node name is read before syncVisibleFields runs, so the value captured
            // is the one shown at the press.
            EditBox pendingNode = boxes.get("nodeName");
            sidebarResizeHasPendingNodeName = pendingNode != null;
            sidebarResizePendingNodeName = pendingNode == null ? "" : field("nodeName");
            syncVisibleFields();
            // This keeps the pointer's offset from the sidebar edge, so the edge does not jump to
            // the pointer. For example, a press at 215 with the edge at 8 + 8 + 200 = 216 stores
            // -1.
            sidebarResizeGrabOffsetX = (int) Math.round(mouseX) - (l.left + 8 + l.sidebarWidth);
            draggingSidebarResize = true;
            return true;
        }
        if (button == 0 && beginNodeSelectionDrag(mouseX, mouseY)) return true;
        if (button == 0 && handleNodeRowClick(mouseX, mouseY)) return true;
        if (button == 0 && pageScrollbarContains(mouseX, mouseY, l)) { pageScrollbarGrabOffsetY = pageScrollbarGrabOffset(mouseY, l); draggingPageScrollbar = true; updatePageScrollbarDrag(mouseY); return true; }
        if (button == 0 && handleRouteRowClick(mouseX, mouseY)) return true;
        if (button == 0 && handleChoiceRowClick(mouseX, mouseY)) return true;
        if (button == 0 && handleConditionRowClick(mouseX, mouseY)) return true;
        if (button == 0 && handleActionRowClick(mouseX, mouseY)) return true;
        if (button == 0 && page == 6) {
            // Topmost card first
            for (int i = blueprintCards.size() - 1; i >= 0; i--) {
                BlueprintCard card = blueprintCards.get(i);
                if (card.contains(mouseX, mouseY)) {
                    syncVisibleFields();
                    selectedNodeNames.clear();
                    // A press on a card makes it current at once, before any drag starts.
                    draft.root().addProperty("current", card.name);
                    resetNestedSelection();
                    draggingBlueprintName = card.name;
                    // The grab offset is kept in world units, so it stays valid when a drag
                    // changes the card's screen position.
                    draggingBlueprintOffsetX = blueprintWorldX(mouseX) - card.worldX;
                    draggingBlueprintOffsetY = blueprintWorldY(mouseY) - card.worldY;
                    blueprintDragMoved = false;
                    return true;
                }
            }
        }
        for (GuiEventListener child : this.children()) {
            // Scrollable widgets only get the click when the pointer is inside the content body.
            if (isScrollableWidget(child, l) && !contentPointer) continue;
            // Focus goes only to the child that accepted the click.
            if (completeAllows(child, mouseX, mouseY) && invokeMouseClicked(child, mouseX, mouseY, button)) { invokeFocus(child); return true; }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double rawMouseX, double rawMouseY, int button, double rawDeltaX, double rawDeltaY) {
        // An open dropdown layer takes every drag first.
        if (EditorDropdownLayer.drag(this, rawMouseY)) return true;
        return handleMouseDragged(rawMouseX, rawMouseY, button, rawDeltaX, rawDeltaY);
    }

    private boolean handleMouseDragged(double rawMouseX, double rawMouseY, int button, double rawDeltaX, double rawDeltaY) {
        double mouseX = toEditorMouse(rawMouseX), mouseY = toEditorMouse(rawMouseY);
        for (MultiLineEditBox box : multilineBoxes.values()) if (EditorMultilineScrollbar.dragged(box, mouseX, mouseY, button)) return true;
        if (textAlignment.dragFlyout(mouseX, mouseY, button)) return true;
        if (completeDrag(mouseX, mouseY, button)) return true;
        if (button == 0 && draggingChoicePulsePalette) { updateChoicePulsePalette(mouseX, mouseY); return true; }
        // The deltas come from mapping both end points to editor coordinates, not from scaling the
        // raw delta.
        double deltaX = toEditorMouse(rawMouseX + rawDeltaX) - mouseX, deltaY = toEditorMouse(rawMouseY + rawDeltaY) - mouseY;
        if (button == 0 && draggingSidebarResize) { updateSidebarResize(mouseX, false); return true; }
        if (button == 0 && draggingNodeSelection) { updateNodeSelectionDrag(mouseX, mouseY); return true; }
        if (button == 0 && !draggingListType.isBlank()) { updateListDrag(mouseX, mouseY); return true; }
        if (button == 0 && updateTextStylePaletteFromMouse(mouseX, mouseY)) return true;
        if (button == 0 && draggingNodeTextSelection) {
            MultiLineEditBox box = multilineBoxes.get("nodeText");
            boolean dragged = box != null && invokeMouseDragged(box, mouseX, mouseY, button, deltaX, deltaY);
            // The drag counts as consumed whenever the node text box exists, even if the box
            // declines it.
            return dragged || box != null;
        }
        if (button == 0 && draggingSelectScrollbar) { updateSelectFlyoutScrollbarDrag(mouseY); return true; }
        if (button == 0 && draggingFileFlyoutScrollbar) { updateFileFlyoutScrollbarDrag(mouseY); return true; }
        if (button == 0 && draggingPageScrollbar) { updatePageScrollbarDrag(mouseY); return true; }
        if (button == 0 && page == 6 && !draggingBlueprintName.isBlank()) {
            BlueprintCard active = null;
            for (BlueprintCard card : blueprintCards) if (card.name.equals(draggingBlueprintName)) { active = card; break; }
            if (active == null) return false;
            // This fallback, used before the graph has been laid out, insets the layout by 18 on
            // the sides, 74 at the top and 18 at the bottom.
            BlueprintRect graph = blueprintGraphRect == null
                    ? new BlueprintRect(this.layout().left + 18, this.layout().top + 74, this.layout().width - 36, this.layout().height - 92)
                    : blueprintGraphRect;
            // Converts the card's on-screen size back to world units, with zoom floored at 0.05.
            // For example, a card 120 wide at zoom 2.0 spans 60.
            int baseWidth = Math.max(1, (int) Math.round(active.width / Math.max(0.05, blueprintZoom)));
            int baseHeight = Math.max(1, (int) Math.round(active.height / Math.max(0.05, blueprintZoom)));
            // The card is kept 6 from the left, right and bottom edges and 8 from the top edge of
            // the graph.
            int minX = graph.x + 6;
            int minY = graph.y + 8;
            int maxX = graph.x + blueprintWorldSpan(graph.width) - baseWidth - 6;
            int maxY = graph.y + blueprintWorldSpan(graph.height) - baseHeight - 6;
            // The maximum is raised to the minimum, so when the graph is too small the card is
            // pinned to the top-left margin and clamp never gets an inverted range.
            int worldX = clamp((int) Math.round(blueprintWorldX(mouseX) - draggingBlueprintOffsetX), minX, Math.max(minX, maxX));
            int worldY = clamp((int) Math.round(blueprintWorldY(mouseY) - draggingBlueprintOffsetY), minY, Math.max(minY, maxY));
            active.worldX = worldX;
            active.worldY = worldY;
            active.x = blueprintScreenX(worldX);
            active.y = blueprintScreenY(worldY);
            // The position is stored on every drag step, not only on release.
            storeBlueprintPosition(active.name, worldX, worldY);
            blueprintDragMoved = true;
            return true;
        }
        Layout l = this.layout();
        boolean contentPointer = insideContentBody(mouseX, mouseY, l);
        for (GuiEventListener child : this.children()) {
            if (isScrollableWidget(child, l) && !contentPointer) continue;
            if (completeAllows(child, mouseX, mouseY)
                    && invokeMouseDragged(child, mouseX, mouseY, button, deltaX, deltaY)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double rawMouseX, double rawMouseY, int button) {
        // The dropdown layer takes the release before any other release handling.
        if (EditorDropdownLayer.release(this)) return true;
        return handleMouseReleased(rawMouseX, rawMouseY, button);
    }

    private boolean handleMouseReleased(double rawMouseX, double rawMouseY, int button) {
        boolean editedMultiline = false;
        // This uses |= and not ||, so every multiline box is told about the release, even after
        // one has already handled it.
        for (MultiLineEditBox box : multilineBoxes.values()) editedMultiline |= EditorMultilineScrollbar.released(box, button);
        if (editedMultiline) return true;
        if (button == 0 && draggingChoicePulsePalette) { draggingChoicePulsePalette = false; return true; }
        double mouseX = toEditorMouse(rawMouseX), mouseY = toEditorMouse(rawMouseY);
        if (textAlignment.releaseFlyout(button)) return true;
        if (completeRelease(button)) return true;
        if (button == 0 && draggingSidebarResize) {
            updateSidebarResize(mouseX, true);
            draggingSidebarResize = false;
            sidebarResizeGrabOffsetX = 0;
            sidebarResizeHasPendingNodeName = false;
            sidebarResizePendingNodeName = "";
            try {
                // If saving fails, only a status message is shown. The new width stays in effect
                // for this session.
                DialogueEditorUiState.saveSidebarWidth(this.gameDirectory(), sidebarWidthPreference);
            } catch (IOException ignored) {
                this.showStatus(DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.dialogue.sidebar_save_failed", "Could not save dialogue sidebar width."));
            }
            return true;
        }
        if (button == 0 && draggingNodeSelection) { updateNodeSelectionDrag(mouseX, mouseY); finishNodeSelectionDrag(); return true; }
        if (button == 0 && !draggingListType.isBlank()) { updateListDrag(mouseX, mouseY); finishListDrag(); return true; }
        if (button == 0 && draggingNodeTextSelection) {
            MultiLineEditBox box = multilineBoxes.get("nodeText");
            boolean released = box != null && invokeMouseReleased(box, mouseX, mouseY, button);
            draggingNodeTextSelection = false;
            // The text-drag flag is cleared even when the box is gone, and the release is consumed
            // whenever the box exists.
            return released || box != null;
        }
        if (button == 0 && draggingSelectScrollbar) { draggingSelectScrollbar = false; selectScrollbarGrabOffsetY = 0; return true; }
        if (button == 0 && draggingFileFlyoutScrollbar) { draggingFileFlyoutScrollbar = false; fileFlyoutScrollbarGrabOffsetY = 0; return true; }
        if (button == 0 && draggingPageScrollbar) { draggingPageScrollbar = false; pageScrollbarGrabOffsetY = 0; return true; }
        if (button == 0 && page == 6 && !draggingBlueprintName.isBlank()) {
            String released = draggingBlueprintName;
            draggingBlueprintName = "";
            // The card is made current again only for a plain click. A press that moved the card
            // does not set it a second time.
            if (!blueprintDragMoved) {
                draft.root().addProperty("current", released);
            }
            blueprintDragMoved = false;
            // The blueprint page is reopened after every card release, whether or not the card
            // moved.
            reopen(6);
            return true;
        }
        Layout l = this.layout();
        boolean contentPointer = insideContentBody(mouseX, mouseY, l);
        for (GuiEventListener child : this.children()) {
            if (isScrollableWidget(child, l) && !contentPointer) continue;
            if (invokeMouseReleased(child, mouseX, mouseY, button)) return true;
        }
        return false;
    }

    private boolean handleNodeRowClick(double mouseX, double mouseY) {
        // Node rows ignore clicks while the sidebar is collapsed or a modal overlay is shown.
        if (setsCollapsed || hasModalOverlay()) return false;
        for (NodeRow row : nodeRows) {
            if (completeAllows(row, mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                // The visible fields are synced before "current" changes, so the edits go to the
                // node that is still current.
                syncVisibleFields();
                selectedNodeNames.clear();
                draft.root().addProperty("current", row.name);
                resetNestedSelection();
                beginListDrag("node", "", row.index, mouseX, mouseY);
                this.init();
                return true;
            }
        }
        return false;
    }

    private boolean handleChoiceRowClick(double mouseX, double mouseY) {
        if (page != 3) return false;
        if (!insideContentBody(mouseX, mouseY, layout())) return false;
        for (ChoiceRow row : choiceRows) {
            if (completeAllows(row, mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                clipboardList = "choice";
                syncVisibleFields();
                // The leftmost 28 px of a row toggle its check box
                if (mouseX < row.x + 28) {
                    // The checked state is toggled on the JSON element at row.index. The rows must
                    // match the current choice array, or get throws.
                    checkedRows.toggle(DialogueDocument.array(currentNode(), "choice").get(row.index));
                    // Toggling a check box never starts a drag and never changes choiceIndex.
                    this.init(); return true;
                }
                choiceIndex = row.index;
                beginListDrag("choice", "", row.index, mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    private boolean handleRouteRowClick(double mouseX, double mouseY) {
        if (page != 2) return false;
        if (!insideContentBody(mouseX, mouseY, layout())) return false;
        for (RouteRow row : routeRows) {
            if (completeAllows(row, mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                clipboardList = "route";
                syncVisibleFields();
                if (mouseX < row.x + 28) {
                    checkedRows.toggle(DialogueDocument.array(currentNode(), "routes").get(row.index));
                    this.init(); return true;
                }
                routeIndex = row.index;
                beginListDrag("route", "", row.index, mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    private boolean handleConditionRowClick(double mouseX, double mouseY) {
        if (!insideContentBody(mouseX, mouseY, layout())) return false;
        for (ConditionRow row : conditionRows) {
            if (completeAllows(row, mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                clipboardList = "condition";
                clipboardOwner = row.owner;
                syncVisibleFields();
                if (mouseX < row.x + 28) {
                    checkedRows.toggle(conditionsForOwner(row.owner).get(row.index));
                    this.init(); return true;
                }
                setConditionIndex(row.owner, row.index);
                beginListDrag("condition", row.owner, row.index, mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    private boolean handleActionRowClick(double mouseX, double mouseY) {
        // With no action rows there is nothing to hit, so the selected choice is never looked up.
        if (actionRows.isEmpty()) return false;
        if (!insideContentBody(mouseX, mouseY, layout())) return false;
        JsonObject choice = selectedChoice();
        if (choice == null) return false;
        JsonArray actions = DialogueDocument.array(choice, "actions");
        for (ActionRow row : actionRows) {
            if (completeAllows(row, mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                clipboardList = "action";
                syncVisibleFields();
                if (mouseX < row.x + 28) {
                    checkedRows.toggle(actions.get(row.index));
                    this.init(); return true;
                }
                actionIndex = row.index;
                beginListDrag("action", "", row.index, mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    private void beginListDrag(String type, String owner, int index, double mouseX, double mouseY) {
        // While a node filter is active, a node press sets no drag state, so nothing can be
        // reordered.
        if ("node".equals(type) && nodeFilterActive()) return;
        draggingListType = type == null ? "" : type;
        draggingListOwner = owner == null ? "" : owner;
        // Negative indexes are floored to 0. The drop target starts at the source index, so a
        // release with no move leaves the order unchanged.
        draggingListFromIndex = Math.max(0, index);
        draggingListTargetIndex = Math.max(0, index);
        draggingListStartX = mouseX;
        draggingListStartY = mouseY;
        draggingListMoved = false;
    }

    private void updateListDrag(double mouseX, double mouseY) {
        double distanceX = mouseX - draggingListStartX, distanceY = mouseY - draggingListStartY;
        // A drag starts once the pointer has moved at least 4 px
        if (!draggingListMoved && distanceX * distanceX + distanceY * distanceY >= 16.0) draggingListMoved = true;
        if (!draggingListMoved) return;
        String key = "condition".equals(draggingListType) ? "condition" : draggingListType;
        FlowList list = completeLists.get(key);
        if (list != null) {
            int top = list.actual.y(), bottom = top + list.actual.height();
            // Auto-scroll while the pointer is near the list's top or bottom edge
            if (mouseY < top + 12 || mouseY > bottom - 12) {
                // The wheel point is clamped inside the list, so the list scrolls even when the
                // pointer is above or below it. The list scrolls up (+0.5) near the top and down
                // (-0.5) near the bottom.
                list.rows.wheel(list.actual.x() + 8, Math.max(top, Math.min(bottom - 1, mouseY)), mouseY < top + 12 ? 0.5 : -0.5);
                // The list is updated after scrolling, so the drop target below is computed from
                // the new scroll position.
                list.update();
            }
        }
        int target = -1;
        switch (draggingListType) {
            case "node": target = nodeDropTarget(mouseY); break;
            case "route": target = routeDropTarget(mouseY); break;
            case "choice": target = choiceDropTarget(mouseY); break;
            case "condition": target = conditionDropTarget(mouseY, draggingListOwner); break;
            case "action": target = actionDropTarget(mouseY); break;
            default: break;
        }
        // A negative result means no row is under the pointer. The last valid target is then kept.
        if (target >= 0) draggingListTargetIndex = target;
    }

    /**
     * Ends a list drag and applies the reorder. The drag fields are copied into locals first
     * because clearListDrag resets them before the move runs.
     */
    private void finishListDrag() {
        String type = draggingListType;
        String owner = draggingListOwner;
        int from = draggingListFromIndex;
        int target = draggingListTargetIndex;
        // A drop back on the starting index counts as no move, so nothing in the draft is touched.
        boolean moved = draggingListMoved && from != target;
        clearListDrag();
        if (!moved) {
            // The screen is rebuilt even when nothing moved, so the rows drawn during the drag are
            // cleared.
            reopen(page);
            return;
        }
        switch (type) {
            case "node" -> moveNode(from, target);
            case "route" -> {
                JsonArray routes = DialogueDocument.array(currentNode(), "routes");
                moveJsonArrayElement(routes, from, target);
                // The selection follows the moved element to its new index.
                routeIndex = clampIndex(target, routes.size());
            }
            case "choice" -> {
                JsonArray choices = DialogueDocument.array(currentNode(), "choice");
                moveJsonArrayElement(choices, from, target);
                choiceIndex = clampIndex(target, choices.size());
            }
            case "condition" -> {
                JsonArray conditions = conditionsForOwner(owner);
                moveJsonArrayElement(conditions, from, target);
                setConditionIndex(owner, clampIndex(target, conditions.size()));
            }
            case "action" -> {
                JsonObject choice = selectedChoice();
                // With no selected choice there is no action list to reorder, so the drag is
                // dropped and the screen is rebuilt.
                if (choice == null) {
                    reopen(page);
                    return;
                }
                JsonArray actions = DialogueDocument.array(choice, "actions");
                moveJsonArrayElement(actions, from, target);
                actionIndex = clampIndex(target, actions.size());
            }
            default -> {
            }
        }
        reopen(page);
    }

    /**
     * An empty drag type marks "no drag in progress", and -1 marks an unset index. Wheel and
     * Escape handling test the type with isBlank.
     */
    private void clearListDrag() {
        draggingListType = "";
        draggingListOwner = "";
        draggingListFromIndex = -1;
        draggingListTargetIndex = -1;
        draggingListStartX = 0.0;
        draggingListStartY = 0.0;
        draggingListMoved = false;
    }

    /**
     * Moves a node by rebuilding the "nodes" object in the new key order. Gson's JsonObject keeps
     * insertion order, and that order is the node order. Nothing is moved while the node filter is
     * on.
     */
    private void moveNode(int from, int target) {
        if (nodeFilterActive()) {
            return;
        }
        List<String> names = new ArrayList<>(nodeNames());
        // Fewer than two nodes or a source index out of range leaves the draft unchanged.
        if (from < 0 || from >= names.size() || names.size() < 2) {
            return;
        }
        String movedName = names.remove(from);
        // The target is applied to the list after removal and clamped to its end. For example,
        // with [a, b, c], from 0 and target 2, removing gives [b, c], and inserting at 2 gives [b,
        // c, a].
        int destination = clamp(target, 0, names.size());
        names.add(destination, movedName);

        JsonObject existing = draft.nodes();
        JsonObject ordered = new JsonObject();
        for (String name : names) {
            JsonElement value = existing.get(name);
            // A name with no entry in the existing nodes object is left out of the rebuilt one.
            if (value != null) {
                ordered.add(name, value);
            }
        }
        draft.root().add("nodes", ordered);
        // The moved node becomes the current node.
        draft.root().addProperty("current", movedName);
    }

    /**
     * Reorders the array in place rather than replacing it. The array is still reachable from its
     * owning node, so the change shows up in the draft. Null, a single element or a source index
     * out of range leaves it unchanged.
     */
    private void moveJsonArrayElement(JsonArray array, int from, int target) {
        if (array == null || from < 0 || from >= array.size() || array.size() < 2) {
            return;
        }
        List<JsonElement> values = new ArrayList<>(array.size());
        for (JsonElement value : array) {
            values.add(value);
        }
        JsonElement moved = values.remove(from);
        // The target is clamped after removal. For example, with [x, y, z], from 2 and target 0,
        // the result is [z, x, y].
        values.add(clamp(target, 0, values.size()), moved);
        // The array is emptied from the end and refilled, so the same JsonArray instance now holds
        // the new order.
        while (array.size() > 0) {
            array.remove(array.size() - 1);
        }
        for (JsonElement value : values) {
            array.add(value);
        }
    }

    /**
     * Picks the drop index from the mouse Y. Rows scrolled outside their list's viewport are
     * ignored. The first visible row is always taken. A later row replaces it only when the mouse
     * is at or below that row's vertical midpoint. This relies on rows being listed top to bottom.
     * The result is -1 when no row is visible. For example, with rows at y=0 and y=20, each 20
     * high, mouseY 25 gives the first row (midpoint 30), and mouseY 35 gives the second.
     */
    private int nodeDropTarget(double mouseY) {
        int target = -1;
        for (NodeRow row : nodeRows) {
            FlowList viewport = rowOwners.get(row);
            if ((viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height()))
                    || (target >= 0 && !(mouseY >= row.y + row.height / 2.0))) {
                continue;
            }
            target = row.index;
        }
        return target;
    }

    private int routeDropTarget(double mouseY) {
        int target = -1;
        for (RouteRow row : routeRows) {
            FlowList viewport = rowOwners.get(row);
            if ((viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height()))
                    || (target >= 0 && !(mouseY >= row.y + row.height / 2.0))) {
                continue;
            }
            target = row.index;
        }
        return target;
    }

    private int choiceDropTarget(double mouseY) {
        int target = -1;
        for (ChoiceRow row : choiceRows) {
            FlowList viewport = rowOwners.get(row);
            if ((viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height()))
                    || (target >= 0 && !(mouseY >= row.y + row.height / 2.0))) {
                continue;
            }
            target = row.index;
        }
        return target;
    }

    /**
     * Same rule as the other drop targets, but only rows of the given owner count, so conditions
     * cannot be dropped into another owner's list.
     */
    private int conditionDropTarget(double mouseY, String owner) {
        int target = -1;
        for (ConditionRow row : conditionRows) {
            FlowList viewport = rowOwners.get(row);
            if ((viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height()))
                    || !row.owner.equals(owner)
                    || (target >= 0 && !(mouseY >= row.y + row.height / 2.0))) {
                continue;
            }
            target = row.index;
        }
        return target;
    }

    private int actionDropTarget(double mouseY) {
        int target = -1;
        for (ActionRow row : actionRows) {
            FlowList viewport = rowOwners.get(row);
            if ((viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height()))
                    || (target >= 0 && !(mouseY >= row.y + row.height / 2.0))) {
                continue;
            }
            target = row.index;
        }
        return target;
    }

    /**
     * Returns false only when no flyout or confirm dialog exists. Otherwise every click is
     * consumed, and a click outside all overlays closes the flyouts.
     */
    private boolean handleOverlayClick(double mouseX, double mouseY) {
        if (fileFlyoutRect == null && selectFlyoutRect == null && closeConfirmRect == null
                && deleteConfirmRect == null) {
            return false;
        }
        // The delete confirm dialog is modal. Clicks anywhere other than its two buttons are
        // swallowed.
        if (deleteConfirmOpen) {
            if (deleteConfirmYesRect != null && deleteConfirmYesRect.contains(mouseX, mouseY)) {
                // The target is copied before the confirm state is reset, then passed on to the
                // delete.
                String target = deleteConfirmTarget;
                deleteConfirmOpen = false;
                deleteConfirmTarget = "";
                deleteSelectedDialogueSet(target);
                reopen(page);
                return true;
            }
            if (deleteConfirmCancelRect != null && deleteConfirmCancelRect.contains(mouseX, mouseY)) {
                deleteConfirmOpen = false;
                deleteConfirmTarget = "";
                init();
                return true;
            }
            return true;
        }
        if (closeConfirmOpen) {
            if (closeDiscardRect != null && closeDiscardRect.contains(mouseX, mouseY)) {
                leaveEditorWithoutPrompt();
                return true;
            }
            if (closeCancelRect != null && closeCancelRect.contains(mouseX, mouseY)) {
                closeConfirmOpen = false;
                returnToApplyUiPending = false;
                init();
                return true;
            }
            return true;
        }
        // The scrollbars are checked before the entry cards so a grab on the bar is not read as
        // picking an entry.
        if (selectFlyoutScrollbarContains(mouseX, mouseY)) {
            selectScrollbarGrabOffsetY = selectFlyoutScrollbarGrabOffset(mouseY);
            draggingSelectScrollbar = true;
            updateSelectFlyoutScrollbarDrag(mouseY);
            return true;
        }
        if (fileFlyoutScrollbarContains(mouseX, mouseY)) {
            fileFlyoutScrollbarGrabOffsetY = fileFlyoutScrollbarGrabOffset(mouseY);
            draggingFileFlyoutScrollbar = true;
            updateFileFlyoutScrollbarDrag(mouseY);
            return true;
        }
        for (SelectEntryCard card : selectEntryCards) {
            if (!completeAllows(card, mouseX, mouseY) || !card.contains(mouseX, mouseY)) {
                continue;
            }
            syncSelectSearchField();
            // For sound keys, a click toggles a namespace while the namespace list is open.
            // Otherwise it only stages the value as pending. All other keys apply the value at
            // once and close the flyout.
            if (isSoundSelectKey(selectFlyoutKey) && soundNamespaceListOpen) {
                toggleSoundNamespace(card.value);
            } else if (isSoundSelectKey(selectFlyoutKey)) {
                selectPendingValue = card.value;
            } else {
                // Visible text fields are written back to the draft first so the apply does not
                // overwrite text still being typed.
                syncVisibleFields();
                applyManager.applySelectValue(selectFlyoutKey, card.value);
                selectFlyoutKey = "";
                selectFlyoutScroll = 0;
                selectPendingValue = "";
                selectFlyoutSearch = "";
            }
            reopen(page);
            return true;
        }
        if (isFileFlyoutListMode()) {
            for (ImportEntryCard card : importEntryCards) {
                if (!completeAllows(card, mouseX, mouseY) || !card.contains(mouseX, mouseY)) {
                    continue;
                }
                importSelectedPath = card.path.toString();
                // Only export mode resets the scroll and rebuilds the screen. Other modes just
                // record the chosen path.
                if ("export".equals(fileFlyoutMode)) {
                    fileFlyoutScroll = 0;
                    reopen(page);
                }
                return true;
            }
        }
        for (EditBox box : overlayBoxes) {
            if (completeAllows(box, mouseX, mouseY) && invokeMouseClicked(box, mouseX, mouseY, 0)) {
                invokeFocus(box);
                return true;
            }
        }
        for (Button overlayButton : overlayButtons) {
            if (completeAllows(overlayButton, mouseX, mouseY) && invokeMouseClicked(overlayButton, mouseX, mouseY, 0)) {
                return true;
            }
        }
        // Clicks inside a flyout that hit nothing are still consumed so the flyout stays open.
        if (fileFlyoutRect != null && fileFlyoutRect.contains(mouseX, mouseY)) {
            return true;
        }
        if (selectFlyoutRect != null && selectFlyoutRect.contains(mouseX, mouseY)) {
            return true;
        }
        fileFlyoutMode = "";
        selectFlyoutKey = "";
        importSelectedPath = "";
        selectFlyoutSearch = "";
        reopen(page);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        if (EditorDropdownLayer.wheel(this, delta)) return true;
        if (!draggingListType.isBlank()) {
            return true;
        }
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        if (textAlignment.wheelFlyout(editorMouseX, editorMouseY, delta)) return true;
        if (completeWheel(editorMouseX, editorMouseY, delta)) return true;
        if (scrollFileFlyout(editorMouseX, editorMouseY, delta)) return true;
        if (scrollSelectFlyout(editorMouseX, editorMouseY, delta)) return true;
        if (isCommandInputFocused() && commandPreviewRect != null
                && commandPreviewRect.contains(editorMouseX, editorMouseY)) {
            if (completeCommandRows.wheel(editorMouseX, editorMouseY, delta)) return true;
        }
        if (scrollBlueprintZoom(editorMouseX, editorMouseY, delta)) return true;
        if (scrollRouteRows(editorMouseX, editorMouseY, delta)) return true;
        if (scrollChoiceRows(editorMouseX, editorMouseY, delta)) return true;
        if (scrollConditionRows(editorMouseX, editorMouseY, delta)) return true;
        if (scrollActionRows(editorMouseX, editorMouseY, delta)) return true;
        if (scrollPageContent(editorMouseX, editorMouseY, delta)) return true;
        Layout l = layout();
        boolean inContentBody = insideContentBody(editorMouseX, editorMouseY, l);
        for (GuiEventListener listener : children()) {
            // Scrollable widgets get the wheel only when the mouse is inside the content body.
            if (isScrollableWidget(listener, l) && !inContentBody) {
                continue;
            }
            if (invokeMouseScrolled(listener, editorMouseX, editorMouseY, scrollX, delta)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (EditorDropdownLayer.key(this, keyCode)) return true;
        if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) {
            return true;
        }
        if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) {
            return true;
        }
        if (EditorShortcutController.save(this, keyCode, modifiers, this::quickSave)) {
            return true;
        }
        if (handleNodeClipboardShortcut(keyCode, modifiers)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            return handleEscapeKey();
        }
        if (handleCommandSuggestionKeyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter in the node name box commits the rename instead of going on to the widget.
            if (isFocusedBox("nodeName")) {
                syncVisibleFields();
                renameCurrentNode(field("nodeName"));
                reopen(page);
                return true;
            }
        }
        if (EditorFocusTraversal.handleTab(this, boxes.values(), keyCode, modifiers)) {
            return true;
        }
        boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
        refreshCommandSuggestions();
        return handleSearchInputRefresh(handled);
    }

    /**
     * Escape closes one layer per press, from the innermost outward: text alignment, node
     * selection drag, list drag, text style menu, close confirm, then the flyouts.
     */
    private boolean handleEscapeKey() {
        if (textAlignment.isOpen()) {
            textAlignment.close();
            return true;
        }
        if (draggingNodeSelection) {
            draggingNodeSelection = false;
            nodeSelectionDragVisited.clear();
            reopen(page);
            return true;
        }
        if (!draggingListType.isBlank()) {
            clearListDrag();
            reopen(page);
            return true;
        }
        if (textStyleRect != null) {
            closeTextStyleMenu();
            return true;
        }
        if (closeConfirmOpen) {
            closeConfirmOpen = false;
            returnToApplyUiPending = false;
            init();
            return true;
        }
        if (fileFlyoutMode.isBlank() && selectFlyoutKey.isBlank()) {
            // On page 6, Escape goes back to page 0 instead of asking to close the editor.
            if (page == 6) {
                syncVisibleFields();
                reopen(0);
                return true;
            }
            requestClose();
            return true;
        }
        fileFlyoutMode = "";
        selectFlyoutKey = "";
        importSelectedPath = "";
        selectFlyoutSearch = "";
        reopen(page);
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (EditorDropdownLayer.character(this)) return true;
        boolean handled = invokeCharTypedForChildren(codePoint, modifiers);
        refreshCommandSuggestions();
        return handleSearchInputRefresh(handled);
    }

    private boolean handleCommandSuggestionKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isCommandInputFocused()) return false;
        refreshCommandPreviewSuggestions();
        // Up and Down wrap around the list. For example, with 3 suggestions, Up from index 0 gives
        // (0 - 1 + 3) % 3 = 2. The arrows are consumed even when the list is empty.
        if (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP) {
            ensureCommandPreviewGuide();
            if (!commandPreviewSuggestions.isEmpty()) {
                if (keyCode == GLFW.GLFW_KEY_DOWN) {
                    commandPreviewSelectedIndex = (commandPreviewSelectedIndex + 1) % commandPreviewSuggestions.size();
                } else {
                    commandPreviewSelectedIndex = (commandPreviewSelectedIndex - 1 + commandPreviewSuggestions.size()) % commandPreviewSuggestions.size();
                }
            }
            return true;
        }
        if (!commandPreviewSuggestions.isEmpty()
                && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER || keyCode == GLFW.GLFW_KEY_TAB)) {
            // In guide-only mode the rows are shown but never inserted.
            if (!commandPreviewGuideOnly) {
                applyCommandPreviewSuggestion(commandPreviewSuggestions.get(commandPreviewSelectedIndex));
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_TAB && !commandPreviewSuggestions.isEmpty()) {
            if (!commandPreviewGuideOnly) {
                applyCommandPreviewSuggestion(commandPreviewSuggestions.get(0));
            }
            return true;
        }
        return false;
    }

    private boolean handleCommandSuggestionMouseClicked(double mouseX, double mouseY, int button) {
        // Any click inside the preview box is consumed, even when it lands on no row.
        if (!isCommandInputFocused() || commandPreviewRect == null || !commandPreviewRect.contains(mouseX, mouseY)) {
            return false;
        }
        if (completeCommandRows.mouseClicked(mouseX, mouseY, button)) return true;
        int row = completeCommandRows.at(mouseX, mouseY);
        if (button == 0 && row >= 0 && row < commandPreviewSuggestions.size()) {
            commandPreviewSelectedIndex = row;
            if (!commandPreviewGuideOnly) {
                applyCommandPreviewSuggestion(commandPreviewSuggestions.get(row));
            }
        }
        return true;
    }

    private boolean handleCommandSuggestionMouseScrolled(double delta) {
        return isCommandInputFocused() && commandPreviewRect != null && !commandPreviewSuggestions.isEmpty();
    }

    private void refreshCommandSuggestions() {
        refreshCommandPreviewSuggestions();
    }

    /**
     * Clearing everything when the command box loses focus hides the preview and cancels any
     * pending completion.
     */
    private void refreshCommandPreviewSuggestions() {
        if (!isCommandInputFocused() || commandInputBox == null) {
            commandCompletion.cancel();
            commandPreviewSuggestions.clear();
            commandPreviewQuery = null;
            commandPreviewRect = null;
            commandPreviewGuideOnly = false;
            return;
        }
        String query = currentCommandQuery();
        // An unchanged query keeps the current list and selection rather than requesting
        // completions again.
        if (query.equals(commandPreviewQuery)) return;
        commandPreviewQuery = query;
        commandCompletion.cancel();
        commandPreviewSuggestions.clear();
        commandPreviewRect = null;
        commandPreviewGuideOnly = false;
        // Before the first space, only root command names are offered. Matching is a
        // case-insensitive prefix match, a blank query lists all of them, each name gets a leading
        // "/", and at most 8 are shown.
        if (!query.contains(" ")) {
            String lowerQuery = query.toLowerCase(Locale.ROOT);
            for (String name : rootCommandNames()) {
                if (!lowerQuery.isBlank() && !name.toLowerCase(Locale.ROOT).startsWith(lowerQuery)) continue;
                commandPreviewSuggestions.add("/" + name);
                if (commandPreviewSuggestions.size() >= 8) break;
            }
            updateCommandPreviewSelection();
            return;
        }
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        Object source = clientCommandSource();
        ensureCommandPreviewGuide();
        // After a space, suggestions come from the client dispatcher and are delivered to
        // acceptCommandCompletion.
        commandCompletion.request(query, dispatcher, source, commandNpcUuid(), this::acceptCommandCompletion);
    }

    private String commandNpcUuid() {
        Minecraft client = Minecraft.getInstance();
        // A negative entityId means no entity, and the result is "".
        if (client == null || client.level == null || entityId < 0) {
            return "";
        }
        Entity entity = client.level.getEntity(entityId);
        return entity instanceof LivingEntity living && DochiGameEditorUtil.isCustomNpc(living) ? living.getUUID().toString() : "";
    }

    private void acceptCommandCompletion(ClientCommandCompletion.Result result) {
        Minecraft client = Minecraft.getInstance();
        // Late results are ignored once this screen is no longer the current one or the command
        // box has lost focus.
        if (result == null || client == null || client.screen != this
                || !isCommandInputFocused() || commandInputBox == null) {
            return;
        }
        // A result that arrives after the text has changed is dropped. It must equal both the last
        // requested query and what the box holds now, or an older reply would overwrite newer
        // suggestions.
        if (!result.query().equals(commandPreviewQuery) || !result.query().equals(currentCommandQuery())) {
            return;
        }
        commandPreviewSuggestions.clear();
        commandPreviewSuggestions.addAll(result.suggestions());
        commandPreviewGuideOnly = false;
        // When there are no real completions, usage guides fill the list and set
        // commandPreviewGuideOnly.
        if (commandPreviewSuggestions.isEmpty()) {
            ensureCommandPreviewGuide();
        }
        updateCommandPreviewSelection();
    }

    private void updateCommandPreviewSelection() {
        // An empty list resets the index to 0. Otherwise it is pulled into range, e.g. index 5
        // with 3 suggestions becomes 2.
        commandPreviewSelectedIndex = commandPreviewSuggestions.isEmpty()
                ? 0
                : clamp(commandPreviewSelectedIndex, 0, commandPreviewSuggestions.size() - 1);
    }

    /**
     * Strips leading whitespace and every leading slash, so "  //say hi" becomes "say hi".
     * Trailing spaces are kept because they mark the start of the next argument.
     */
    private String currentCommandQuery() {
        String value = commandInputBox == null ? "" : getBoxValue(commandInputBox);
        if (value == null) {
            value = "";
        }
        value = value.stripLeading();
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        return value;
    }

    /**
     * Only fills an empty list, so real completions are never replaced by guides.
     */
    private void ensureCommandPreviewGuide() {
        if (!commandPreviewSuggestions.isEmpty() || !isCommandInputFocused()) {
            return;
        }
        commandPreviewSuggestions.addAll(commandUsageGuideSuggestions(currentCommandQuery()));
        if (!commandPreviewSuggestions.isEmpty()) {
            commandPreviewGuideOnly = true;
            commandPreviewSelectedIndex = clamp(commandPreviewSelectedIndex, 0, commandPreviewSuggestions.size() - 1);
        }
    }

    private void applyCommandPreviewSuggestion(String suggestion) {
        if (commandInputBox == null || suggestion == null || suggestion.isBlank()) {
            return;
        }
        // A trailing space is added so the refresh asks for the next argument: "tp" becomes "tp ",
        // and "tp " stays as it is.
        setBoxValue(commandInputBox, suggestion.endsWith(" ") ? suggestion : suggestion + " ");
        commandPreviewSelectedIndex = 0;
        commandPreviewGuideOnly = false;
        refreshCommandSuggestions();
    }

    private List<String> commandUsageGuideSuggestions(String command) {
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        Object source = clientCommandSource();
        return ClientCommandCompletion.usageGuides(command, dispatcher, source);
    }

    /**
     * Blank or null child names are skipped. Sorting ignores case. The list is empty when there is
     * no dispatcher.
     */
    private List<String> rootCommandNames() {
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        if (dispatcher == null) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        CommandNode<?> root = dispatcher.getRoot();
        for (CommandNode<?> child : root.getChildren()) {
            if (child != null && child.getName() != null && !child.getName().isBlank()) {
                names.add(child.getName());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private CommandDispatcher<?> clientCommandDispatcher() {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener network = client == null ? null : client.getConnection();
        return network == null ? null : network.getCommands();
    }

    /**
     * The network handler's source comes first. Without one, player is used, and the result is
     * null when there is no client at all.
     */
    private Object clientCommandSource() {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener network = client == null ? null : client.getConnection();
        if (network != null) {
            return network.getSuggestionsProvider();
        }
        return client == null ? null : client.player;
    }

    /**
     * Returns the source itself if its type matches. Otherwise it returns the first public
     * no-argument, non-void method whose declared return type matches and which returns non-null.
     * Invocation failures are swallowed and the next method is tried. Class.getMethods has no
     * defined order, so when several methods match, which one wins is not fixed.
     */
    private Object findCommandSuggestionSource(Object source) {
        if (source == null) {
            return null;
        }
        if (looksLikeCommandSuggestionSource(source.getClass())) {
            return source;
        }
        for (Method method : source.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || method.getReturnType() == void.class) {
                continue;
            }
            if (!looksLikeCommandSuggestionSource(method.getReturnType())) {
                continue;
            }
            try {
                Object result = method.invoke(source);
                if (result != null) {
                    return result;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Matches on the class name only, checking the type, all its interfaces and its superclass
     * chain recursively. The recursion stops at a null type.
     */
    private boolean looksLikeCommandSuggestionSource(Class<?> type) {
        if (type == null) {
            return false;
        }
        String name = type.getName();
        if (name.contains("SuggestionProvider") || name.contains("SharedSuggestionProvider")) {
            return true;
        }
        for (Class<?> iface : type.getInterfaces()) {
            if (looksLikeCommandSuggestionSource(iface)) {
                return true;
            }
        }
        return looksLikeCommandSuggestionSource(type.getSuperclass());
    }

    private boolean isCommandInputFocused() {
        return commandInputBox != null && isFocusedWidget(commandInputBox);
    }

    /**
     * Runs only for events already handled. The checks go in a fixed order: node search, file
     * flyout search, then select search. Returning true for a focused box consumes the event even
     * if the text did not change.
     */
    private boolean handleSearchInputRefresh(boolean handled) {
        EditBox searchBox = boxes.get("nodeSearch");
        if (handled && !hasModalOverlay() && searchBox != null && isFocusedWidget(searchBox)) {
            String value = getBoxValue(searchBox);
            if (!value.equals(nodeSearch)) {
                // Visible fields are synced before the filter changes and the screen is rebuilt.
                syncVisibleFields();
                nodeSearch = value;
                resetNodeFilterScroll();
                refreshCurrentScreenFocus("nodeSearch");
            }
            return true;
        }
        EditBox flyoutSearchBox = boxes.get("fileFlyoutSearch");
        // The flyout search only applies in the "import" and "guiSearch" modes.
        if (handled && fileFlyoutRect != null
                && ("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode))
                && flyoutSearchBox != null && isFocusedWidget(flyoutSearchBox)) {
            // A blank value becomes "" and the rest is trimmed. Scrolling restarts at the top
            // because the filtered list changed.
            selectFlyoutSearch = firstNonBlank(fieldOr("fileFlyoutSearch", selectFlyoutSearch), "").trim();
            fileFlyoutScroll = 0;
            refreshCurrentScreenFocus("fileFlyoutSearch");
            return true;
        }
        EditBox selectSearchBox = boxes.get("selectSearch");
        if (handled && selectFlyoutRect != null && selectSearchBox != null && isFocusedWidget(selectSearchBox)) {
            syncSelectSearchField();
            selectFlyoutScroll = 0;
            refreshCurrentScreenFocus("selectSearch");
            return true;
        }
        return handled;
    }

    /**
     * The box is fetched again after the rebuild instead of being held from before. Focus then
     * goes to whatever widget is now stored under that key.
     */
    private void refreshCurrentScreenFocus(String focusedBoxKey) {
        init();
        EditBox focused = boxes.get(focusedBoxKey);
        if (focused == null) {
            return;
        }
        invokeFocus(focused);
        focused.setFocused(true);
    }

    private boolean isSelectSearchFocused() {
        EditBox selectSearchBox = boxes.get("selectSearch");
        return selectSearchBox != null && isFocusedWidget(selectSearchBox);
    }

    private boolean isFileFlyoutSearchFocused() {
        EditBox flyoutSearchBox = boxes.get("fileFlyoutSearch");
        return flyoutSearchBox != null && isFocusedWidget(flyoutSearchBox);
    }

    private boolean isFocusedBox(String key) {
        EditBox box = boxes.get(key);
        return box != null && isFocusedWidget(box);
    }

    private boolean scrollPageContent(double mouseX, double mouseY, double amount) {
        return false;
    }

    /**
     * Zoom only works on page 6 with the pointer inside the graph. Each notch multiplies by 1.1 or
     * 0.9 whatever the amount's size, and an amount of 0 zooms out. The value is clamped to
     * 0.6–1.6 and stored in the draft as a whole percent, e.g. 1.0 → 1.1 → 1.21 is saved as 121.
     */
    private boolean scrollBlueprintZoom(double mouseX, double mouseY, double amount) {
        if (page != 6 || blueprintGraphRect == null || !blueprintGraphRect.contains(mouseX, mouseY)) {
            return false;
        }
        blueprintZoom = clampDouble(blueprintZoom * (amount > 0.0 ? 1.1 : 0.9), 0.6, 1.6);
        draft.root().addProperty("blueprintZoom", (int) Math.round(blueprintZoom * 100.0));
        init();
        return true;
    }

    private boolean scrollChoiceRows(double mouseX, double mouseY, double amount) { return false; }

    private boolean scrollRouteRows(double mouseX, double mouseY, double amount) { return false; }

    private boolean scrollConditionRows(double mouseX, double mouseY, double amount) { return false; }

    private boolean scrollActionRows(double mouseX, double mouseY, double amount) { return false; }

    private boolean scrollFileFlyout(double mouseX, double mouseY, double amount) { return false; }

    private boolean scrollSelectFlyout(double mouseX, double mouseY, double amount) { return false; }

    /**
     * Mouse positions are divided by the scale, e.g. 480 at scale 1.5 becomes 320. At a scale
     * within 0.01 of 1 the matrix push and pop are skipped. The dropdown layer is drawn after the
     * screen so it sits on top, and it receives the real pointer.
     */
    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // While a dropdown is open the screen gets an off-screen mouse so nothing below it shows hover.
        if (Math.abs(scale - 1.0) < 0.01) {
            renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
                    EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, delta);
            EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
                EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, delta);
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.pose().popPose();
    }

    private double toEditorMouse(double value) {
        return value / renderScale();
    }

    private int editorWidth() {
        return EditorViewport.width(width, renderScale(), 960);
    }

    private int editorHeight() {
        return EditorViewport.height(height, renderScale(), 540);
    }

    /**
     * The scale is derived from the window size against a 960×540 design size.
     */
    private double renderScale() {
        return EditorViewport.scale(width, height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale());
    }

    /**
     * Page 6 takes its own path and returns early. While a blocking overlay is open, widgets are
     * not drawn. Overlays are drawn last on both paths so they cover everything else.
     */
    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        completeLabels.beginFrame();
        Layout l = layout();
        int sw = editorWidth();
        int sh = editorHeight();
        boolean modalOverlay = hasBlockingOverlay();
        graphics.fill(0, 0, sw, sh, -804253418);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, l.left, l.top, l.width, l.height, -266855132, -9800055);
        EditorTopbarLayout.drawDivider(graphics, sw);
        if (page == 6) {
            drawBlueprintPanel(graphics, l.left + 12, l.top + 50, l.width - 24, l.height - 62);
            drawBlueprintArtwork(graphics);
            for (Label label : labels) drawCompleteCaption(graphics, label);
            updateStreamingButtons();
            if (!modalOverlay) {
                for (GuiEventListener child : children()) renderChildWidget(child, graphics, mouseX, mouseY, delta);
                drawStyledButtons(graphics, mouseX, mouseY, false);
                drawButtonHighlights(graphics);
            }
            drawCompleteBars(graphics, false);
            renderOverlays(graphics, mouseX, mouseY, delta);
            return;
        }
        drawPanel(graphics, l.left + 8, l.top + 50, l.sidebarWidth, l.height - 62);
        drawDialogueSetTargetPanel(graphics, l, mouseX, mouseY);
        drawSidebarResizeBar(graphics, l, mouseX, mouseY);
        drawPanel(graphics, l.mainX, l.top + 50, l.mainWidth, contentOriginTop(l) - l.top - 56);
        drawPanel(graphics, l.mainX, contentOriginTop(l), l.mainWidth, contentPanelBottom(l) - contentOriginTop(l));
        DrmUiSkinRenderer.drawClientDivider(graphics, l.mainX, contentOriginTop(l) - 3, l.mainWidth, -11181710);
        if (!modalOverlay) {
            for (GuiEventListener listener : children()) {
                // Scrollable and overlay widgets are left out of this pass. The content area is
                // drawn later inside the scissor between enable and disable.
                if (!isScrollableWidget(listener, l) && !overlayButtons.contains(listener) && !overlayBoxes.contains(listener)) {
                    renderChildWidget(listener, graphics, mouseX, mouseY, delta);
                }
            }
        }
        drawDialogueSetCard(graphics);
        drawFixedLabels(graphics, l);
        updateStreamingButtons();
        drawStyledButtons(graphics, mouseX, mouseY, false, l, false);
        drawButtonHighlights(graphics, l, false);
        drawNodeSelectionHighlights(graphics);
        drawNodeListDragMarker(graphics);
        enableEditorScissor(graphics, l.mainX + 1, contentBodyTop(l), l.mainX + l.mainWidth - 1, contentPanelBottom(l));
        drawRouteRows(graphics);
        drawChoiceRows(graphics);
        drawConditionRows(graphics);
        drawActionRows(graphics);
        drawContentListDragMarker(graphics);
        drawSectionRules(graphics);
        drawFieldBackdrops(graphics, l, true);
        drawContentLabels(graphics, l);
        drawChoicePulsePalette(graphics);
        if (!modalOverlay) {
            renderWidgetsExceptMultiline(graphics, mouseX, mouseY, delta);
            renderCommandSuggestions(graphics, mouseX, mouseY);
            drawMultilineFieldBackdrops(graphics, l);
            renderMultilineWidgets(graphics, mouseX, mouseY, delta);
            drawStyledButtons(graphics, mouseX, mouseY, false, l, true);
            renderDynamicTextHelp(graphics);
            textAlignment.renderButtons(graphics, font, mouseX, mouseY);
            drawButtonHighlights(graphics, l, true);
        }
        disableEditorScissor(graphics);
        drawPageScrollbar(graphics, l);

        drawCompleteBars(graphics, false);

        renderOverlays(graphics, mouseX, mouseY, delta);
        if (!modalOverlay) renderNodeTextPlaceholderTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Unlike hasBlockingOverlay, this also counts an open alignment control. Widgets keep drawing
     * while it is open, but hover and search refresh treat it as modal.
     */
    private boolean hasModalOverlay() {
        return fileFlyoutRect != null
                || selectFlyoutRect != null
                || closeConfirmRect != null
                || deleteConfirmRect != null
                || textStyleRect != null
                || textAlignment.isOpen();
    }

    private boolean hasBlockingOverlay() {
        return fileFlyoutRect != null
                || selectFlyoutRect != null
                || closeConfirmRect != null
                || deleteConfirmRect != null
                || textStyleRect != null;
    }

    private void drawDialogueSetCard(GuiGraphics graphics) {
        if (dialogueSetCardRect == null) return;
        if (!DrmUiSkinRenderer.drawClientLabelCard(graphics, dialogueSetCardRect.x, dialogueSetCardRect.y,
                dialogueSetCardRect.width, dialogueSetCardRect.height)) {
            graphics.fill(dialogueSetCardRect.x, dialogueSetCardRect.y,
                    dialogueSetCardRect.x + dialogueSetCardRect.width, dialogueSetCardRect.y + dialogueSetCardRect.height,
                    -299883476);
            graphics.renderOutline(dialogueSetCardRect.x, dialogueSetCardRect.y, dialogueSetCardRect.width,
                    dialogueSetCardRect.height, -11116173);
        }
        // Clipping is undone in finally so a failed draw cannot leave it active.
        int clip = completeClip(graphics, dialogueSetCardRect);
        try {
            EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(currentSetName()),
                    dialogueSetCardRect.x + 12, dialogueSetCardRect.y + 8, Math.max(1, dialogueSetCardRect.width - 24),
                    -1, false);
        } finally {
            completeUnclip(graphics, clip);
        }
    }

    private void drawDialogueSetTargetPanel(GuiGraphics graphics, Layout l, int mouseX, int mouseY) {
        // Nothing is drawn without the target button, when sets are collapsed, or on page 6. Hover
        // is ignored under a modal overlay.
        if (dialogueSetPanelTargetButton == null || setsCollapsed || page == 6) return;
        BlueprintRect panel = dialogueSetsPanelRect(l);
        boolean hovered = !hasModalOverlay() && panel.contains(mouseX, mouseY);
        if (!dialogueSetPasteTargetSelected && !hovered) return;

        int outer = dialogueSetPasteTargetSelected ? -5767312 : -7489537;
        graphics.renderOutline(panel.x - 2, panel.y - 2, panel.width + 4, panel.height + 4, outer);
        if (dialogueSetPasteTargetSelected) {
            graphics.renderOutline(panel.x + 2, panel.y + 2, panel.width - 4, panel.height - 4, -7489537);
        }
        // The badge is only drawn when the panel is at least 190 wide.
        if (dialogueSetPasteTargetSelected && panel.width >= 190) {
            graphics.drawString(font, tr("paste_target_badge", "TARGET"),
                    panel.x + 112, panel.y + 8, -5767312, false);
        }
    }

    private void drawNodeSelectionHighlights(GuiGraphics graphics) {
        // The paste highlight lasts until recentlyPastedUntil, inclusive. Selection takes
        // precedence over it on the same row.
        boolean showRecent = System.currentTimeMillis() <= recentlyPastedUntil;
        for (NodeRow row : nodeRows) {
            int clip = completeClip(graphics, row);
            try {
                if (selectedNodeNames.contains(row.name)) {
                    graphics.renderOutline(row.x, row.y, row.width, row.height, -5767312);
                    graphics.fill(row.x + 1, row.y + 2, row.x + 4, row.y + row.height - 2, -5767312);
                } else if (showRecent && recentlyPastedNodeNames.contains(row.name)) {
                    graphics.renderOutline(row.x, row.y, row.width, row.height, -14249);
                    graphics.fill(row.x + 1, row.y + 2, row.x + 4, row.y + row.height - 2, -14249);
                }
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void renderCommandSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!isCommandInputFocused()) return;
        renderCommandPreviewSuggestions(graphics, mouseX, mouseY);
    }

    private void renderCommandPreviewSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        // commandPreviewRect is cleared whenever nothing is shown, so hit tests against it fail.
        if (commandInputBox == null || commandPreviewSuggestions.isEmpty()) {
            commandPreviewRect = null;
            return;
        }
        // The preview never starts left of x 8 and is at least 180 wide, even for a narrower input
        // box.
        int previewX = Math.max(8, widgetX(commandInputBox, 8));
        int previewY = widgetY(commandInputBox, 0) + widgetHeight(commandInputBox, 18) + 4;
        int previewWidth = Math.max(180, widgetWidth(commandInputBox, 180));
        String title = commandPreviewGuideOnly
                ? DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.command_guide", "Command guide - @s = current player")
                : DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.command_preview", "Command preview - @s = current player");
        // The title is wrapped to the preview width less 20. The rows start below it plus 8 pixels
        // of padding.
        int headerH = EditorLabelUi.height(font, DochiGameEditorText.literal(title), previewWidth - 20) + 8;
        // The height is clamped to 48..200 of the room below the input. When the room is under 48
        // the box overflows and is flipped above. For example, with 20 pixels of room it is 48
        // tall and placed at inputY - 52, but no higher than the body top.
        int previewHeight = Math.max(48, Math.min(200, contentPanelBottom(layout()) - previewY));
        // Flip the preview above the input box when it would overflow the content panel.
        if (previewY + previewHeight > contentPanelBottom(layout())) {
            previewY = Math.max(contentBodyTop(layout()), widgetY(commandInputBox, 0) - previewHeight - 4);
        }
        commandPreviewRect = new BlueprintRect(previewX, previewY, previewWidth, previewHeight);
        graphics.fill(previewX, previewY, previewX + previewWidth, previewY + previewHeight, -267382506);
        graphics.renderOutline(previewX, previewY, previewWidth, previewHeight, -9789953);
        EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(title), previewX + 8, previewY + 4,
                previewWidth - 20, -7489537, false);
        completeCommandRows.entries(commandPreviewSuggestions.stream().map(text -> List.of(DochiGameEditorText.literal(text))).toList());
        completeCommandRows.bounds(
                font,
                previewX + 2,
                previewY + headerH,
                previewWidth - 4,
                Math.max(20, previewHeight - headerH - 2));
        // The list is revealed only when the selected index changes, so the user can scroll the
        // list freely between changes.
        if (completeCommandSelection != commandPreviewSelectedIndex) {
            completeCommandRows.reveal(commandPreviewSelectedIndex);
            completeCommandSelection = commandPreviewSelectedIndex;
        }
        completeCommandRows.draw(graphics, font, commandPreviewSelectedIndex, mouseX, mouseY);
    }

    private void renderWidgetsExceptMultiline(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        for (GuiEventListener child : this.children()) {
            // Overlay widgets are skipped here and multiline boxes are drawn by
            // renderMultilineWidgets, so neither is drawn twice.
            if (!isScrollableWidget(child, layout()) || overlayButtons.contains(child) || overlayBoxes.contains(child)) continue;
            if (child instanceof MultiLineEditBox) continue;
            renderChildWidget(child, graphics, mouseX, mouseY, delta);
        }
    }

    private void renderMultilineWidgets(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        for (GuiEventListener child : this.children()) {
            if (!(child instanceof MultiLineEditBox box)) continue;
            // The unclip sits in a finally so a failing render cannot leave the clip applied to
            // later widgets.
            int clip = completeClip(graphics, child);
            try {
                renderMultilineWidgetText(graphics, box);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void renderMultilineWidgetText(GuiGraphics graphics, MultiLineEditBox box) {
        MultilineTextField textField = multilineTextField(box);
        String text = multilineTextValue(textField);
        Iterable<?> lines = multilineTextLines(textField);
        if (textField == null || lines == null) return;
        int x = widgetX(box, 0) + 4;
        int y = widgetY(box, 0) + 4;
        int width = Math.max(1, widgetWidth(box, 120) - 8);
        int height = Math.max(1, widgetHeight(box, 48) - 8);
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int cursor = multilineTextCursor(textField);
        boolean focused = isFocusedWidget(box);
        // The caret blinks on a 600 ms cycle: shown for 300 ms, then hidden for 300 ms, and only
        // while focused.
        boolean caretVisible = focused && System.currentTimeMillis() / 300L % 2L == 0L;
        Object selection = multilineTextHasSelection(textField) ? multilineTextSelection(textField) : null;
        int selectionStart = selection == null ? -1 : stringViewBegin(selection);
        int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
        int row = 0;
        boolean caretDrawn = false;
        for (Object lineView : lines) {
            int lineStart = stringViewBegin(lineView);
            int lineEnd = stringViewEnd(lineView);
            // Each line is 9 pixels tall and shifted up by the scroll. For example, row 3 with
            // scroll 10 lands at y + 17.
            int lineY = y + row * 9 - scroll;
            row++;
            // Lines wholly outside the visible band are skipped, but row is already incremented so
            // the later lines keep their positions.
            if (lineY + 9 < y || lineY > y + height) continue;
            // Line offsets are clamped to the text, and the end to no less than the start, so the
            // substring calls below cannot throw if the line views run past the text.
            int safeStart = clamp(lineStart, 0, text.length());
            int safeEnd = clamp(lineEnd, safeStart, text.length());
            if (selection != null) {
                // The highlight is the overlap of the selection with this line, and an empty
                // overlap draws nothing.
                int highlightStart = Math.max(safeStart, selectionStart);
                int highlightEnd = Math.min(safeEnd, selectionEnd);
                if (highlightStart < highlightEnd) {
                    // Highlight edges are measured by the font width of the text before them, so
                    // they line up with the drawn glyphs.
                    int startX = x + font.width(text.substring(safeStart, highlightStart));
                    int endX = x + font.width(text.substring(safeStart, highlightEnd));
                    graphics.fill(startX, lineY - 1, endX, lineY + 9, -1724220417);
                }
            }
            String line = text.substring(safeStart, safeEnd);
            if (!line.isEmpty()) {
                drawStyledEditorTextRange(graphics, text, safeStart, safeEnd, x, lineY, -2039584);
            }
            // The caret offset can equal both the end of one line and the start of the next, so
            // caretDrawn lets only the first matching line draw it.
            int caret = clamp(cursor, 0, text.length());
            if (!caretDrawn && caretVisible && caret >= safeStart && caret <= safeEnd) {
                int caretX = x + font.width(text.substring(safeStart, caret));
                // The caret is kept inside the box's inner width.
                caretX = Math.min(x + width - 1, Math.max(x, caretX));
                graphics.fill(caretX, lineY - 1, caretX + 1, lineY + 10, -1);
                caretDrawn = true;
            }
        }
        EditorMultilineScrollbar.draw(graphics, box);
    }

    private void drawStyledEditorTextRange(GuiGraphics graphics, String text, int start, int end, int x, int y, int defaultColor) {
        List<EditorTextStyleSpan> styles = editorTextStyleSpans(text == null ? 0 : text.length());
        int runStart = start;
        EditorTextStyleSpan runStyle = editorStyleAt(styles, start);
        int cursorX = x;
        // The loop steps by code point, so a surrogate pair is never split between two style runs.
        for (int index = start; index < end; ) {
            EditorTextStyleSpan style = editorStyleAt(styles, index);
            // A new run starts only where the visible style changes, so neighbouring spans that
            // look the same are drawn as one string.
            if (!sameEditorTextStyle(runStyle, style)) {
                // cursorX advances by the width of the drawn string, formatting prefix included,
                // so the next run starts where this one ended.
                cursorX += drawStyledEditorSegment(graphics, text.substring(runStart, index), runStyle, cursorX, y, defaultColor);
                runStart = index;
                runStyle = style;
            }
            index += Character.charCount(text.codePointAt(index));
        }
        // This flushes the final run. When start equals end nothing is drawn.
        if (runStart < end) {
            drawStyledEditorSegment(graphics, text.substring(runStart, end), runStyle, cursorX, y, defaultColor);
        }
    }

    private int drawStyledEditorSegment(GuiGraphics graphics, String text, EditorTextStyleSpan style, int x, int y, int defaultColor) {
        if (text == null || text.isEmpty()) return 0;
        String rendered = editorStylePrefix(style) + text;
        // The span colour's alpha is forced opaque. For example, 0x12E0E0E0 becomes 0xFFE0E0E0.
        int color = style == null ? defaultColor : 0xff000000 | (style.color & 0xffffff);
        graphics.drawString(font, rendered, x, y, color, false);
        int width = font.width(rendered);
        if (style != null && style.underline) {
            // Decorations sit relative to the 9-pixel line: the underline at y + 10 and the
            // strikethrough through the middle at y + 5.
            graphics.fill(x, y + 10, x + width, y + 11, color);
        }
        if (style != null && style.strikethrough) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    private List<EditorTextStyleSpan> editorTextStyleSpans(int textLength) {
        List<EditorTextStyleSpan> spans = new ArrayList<>();
        // Styling spans apply only on page 1; every other page draws plain text.
        if (page != 1) return spans;
        for (JsonElement element : DialogueDocument.array(currentNode(), "textStyles")) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            // A missing start (-1) clamps to 0. A missing end clamps to start and the span is then
            // skipped. A reversed span such as start 5, end 3 becomes 5..5 and is skipped too.
            int start = clamp(DialogueDocument.intValue(object, "start", -1), 0, textLength);
            int end = clamp(DialogueDocument.intValue(object, "end", -1), start, textLength);
            if (end <= start) continue;
            spans.add(new EditorTextStyleSpan(
                    start,
                    end,
                    parseEditorHexColor(DialogueDocument.string(object, "color", "#E0E0E0"), 14737632),
                    DialogueDocument.bool(object, "bold", false),
                    DialogueDocument.bool(object, "italic", false),
                    DialogueDocument.bool(object, "underline", false),
                    DialogueDocument.bool(object, "strikethrough", false)));
        }
        return spans;
    }

    private static EditorTextStyleSpan editorStyleAt(List<EditorTextStyleSpan> styles, int index) {
        EditorTextStyleSpan found = null;
        for (EditorTextStyleSpan style : styles) {
            // The scan does not stop at the first match, so among overlapping spans the last one
            // listed wins.
            if (style.start <= index && index < style.end) found = style;
        }
        return found;
    }

    /**
     * Only the look is compared, not the range. The identity check covers the case where both are
     * null.
     */
    private static boolean sameEditorTextStyle(EditorTextStyleSpan left, EditorTextStyleSpan right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        return left.color == right.color
                && left.bold == right.bold
                && left.italic == right.italic
                && left.underline == right.underline
                && left.strikethrough == right.strikethrough;
    }

    // Legacy section-sign formatting codes for bold, italic, underline and strikethrough.
    private static String editorStylePrefix(EditorTextStyleSpan style) {
        if (style == null) return "";
        StringBuilder builder = new StringBuilder();
        if (style.bold) builder.append('\u00a7').append('l');
        if (style.italic) builder.append('\u00a7').append('o');
        if (style.underline) builder.append('\u00a7').append('n');
        if (style.strikethrough) builder.append('\u00a7').append('m');
        return builder.toString();
    }

    private void renderChildWidget(GuiEventListener child, GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        if (child instanceof Renderable renderable) {
            int clip = completeClip(graphics, child);
            try {
                renderable.render(graphics, mouseX, mouseY, delta);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(
                graphics,
                x,
                y,
                width,
                height,
                -1256250840,
                -12959926);
    }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY, boolean overlay) {
        for (StyledButton styled : styledButtons) {
            if (styled.overlay != overlay) continue;
            drawCompleteButton(graphics, styled, mouseX, mouseY);
        }
    }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY, boolean overlay, Layout l, boolean scrollable) {
        for (StyledButton styled : styledButtons) {
            if (styled.overlay != overlay || isScrollableButton(styled, l) != scrollable) continue;
            drawCompleteButton(graphics, styled, mouseX, mouseY);
        }
    }

    private void drawCompleteButton(GuiGraphics graphics, StyledButton styled, int mouseX, int mouseY) {
        // Clipping is keyed on the wrapped button, or on the StyledButton itself when it has none.
        Object widget = styled.button == null ? styled : styled.button;
        int complete = completeClip(graphics, widget);
        try {
            // A disabled button, or one whose point completeAllows rejects, never shows hover.
            boolean interactive = !styled.disabled && completeAllows(widget, mouseX, mouseY);
            boolean hovered = interactive && inside(mouseX, mouseY, styled.x, styled.y, styled.width, styled.height);
            boolean active = isHighlighted(styled.x, styled.y, styled.width, styled.height, styled.overlay);
            // Each drawer returns true when it handled the button, so the order decides the look:
            // find action, then form role, then node-list row, then toolbar (non-overlay only),
            // then arrow, then the generic control.
            if (EditorControlUi.drawFindAction(
                    graphics,
                    font,
                    styled.x,
                    styled.y,
                    styled.width,
                    styled.height,
                    styled.label,
                    !styled.disabled,
                    hovered,
                    true)) {
                // Returning inside the try still runs the finally, so the clip is always undone.
                return;
            }
            EditorFormStyle.State roleState = formStyles.get(styled);
            if (roleState != null) {
                EditorFormStyle.draw(
                        graphics,
                        font,
                        styled.x,
                        styled.y,
                        styled.width,
                        styled.height,
                        styled.label,
                        roleState.role(),
                        roleState.selected(),
                        !styled.disabled,
                        hovered);
                return;
            }
            if (nodeListButtons.contains(styled.button)) {
                // A node-list button counts as selected when an active row spans its top edge.
                boolean selected = nodeRows.stream().anyMatch(row -> row.active && row.y <= styled.y && row.y + row.height > styled.y);
                EditorFormStyle.draw(
                        graphics,
                        font,
                        styled.x,
                        styled.y,
                        styled.width,
                        styled.height,
                        styled.label,
                        EditorFormStyle.Role.ROW,
                        selected,
                        !styled.disabled,
                        hovered);
                return;
            }
            if (!styled.overlay && DrmUiSkinRenderer.drawClientToolbarButton(
                    graphics,
                    font,
                    styled.x,
                    styled.y,
                    styled.width,
                    styled.height,
                    styled.label,
                    !styled.disabled,
                    hovered)) {
                return;
            }
            DrmUiSkinRenderer.ArrowDirection direction = DrmUiSkinRenderer.arrowDirection(styled.label);
            if (direction != null && DrmUiSkinRenderer.drawClientArrowButton(
                    graphics,
                    styled.x,
                    styled.y,
                    styled.width,
                    styled.height,
                    direction,
                    !styled.disabled)) {
                return;
            }
            DrmUiSkinRenderer.drawClientControl(
                    graphics,
                    styled.x,
                    styled.y,
                    styled.width,
                    styled.height,
                    !styled.disabled,
                    active || hovered);
            int color = styled.disabled ? -8419178 : DrmUiTextColors.primary();
            if (!DrmUiSkinRenderer.drawClientCheckboxContent(graphics, font, styled.x, styled.y, styled.width, styled.height, styled.label, color)) {
                EditorLabelUi.drawControl(
                        graphics,
                        font,
                        DochiGameEditorText.literal(styled.label),
                        styled.x,
                        styled.y,
                        styled.width,
                        styled.height,
                        4,
                        true,
                        color,
                        false);
            }
        } finally {
            completeUnclip(graphics, complete);
        }
    }

    private void drawFieldBackdrops(GuiGraphics graphics, Layout l, boolean scrollable) {
        for (FieldStyle field : fieldStyles) {
            // Overlay boxes are left to drawOverlayFieldBackdrops, so they are drawn in the
            // overlay pass rather than with the page fields.
            if (overlayBoxes.contains(field.box)) continue;
            if (isScrollableWidget(field.box, l) != scrollable) continue;
            drawFieldBackdrop(graphics, field);
        }
    }

    private void drawOverlayFieldBackdrops(GuiGraphics graphics) {
        for (FieldStyle field : fieldStyles) {
            if (overlayBoxes.contains(field.box)) drawFieldBackdrop(graphics, field);
        }
    }

    private void drawFieldBackdrop(GuiGraphics graphics, FieldStyle field) {
        int complete = completeClip(graphics, field.box);
        try {
            boolean focused = isFocusedWidget(field.box);
            int fill = focused ? -15325896 : -15459547;
            int border = focused ? -6437377 : -10853005;
            // When the skin draws the field, the fallback fill and border are skipped. The finally
            // still unclips.
            if (DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) return;
            graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, fill);
            graphics.fill(field.x + 1, field.y + 1, field.x + field.width - 1, field.y + 4,
                    focused ? 1429896191 : 572480666);
            graphics.renderOutline(field.x, field.y, field.width, field.height, border);
        } finally {
            completeUnclip(graphics, complete);
        }
    }

    private void drawMultilineFieldBackdrops(GuiGraphics graphics, Layout l) {
        for (MultilineFieldStyle field : multilineFieldStyles) {
            // Only scrollable multiline boxes get a backdrop. The live widget geometry is used,
            // with the stored rectangle as the fallback.
            if (!isScrollableWidget(field.box, l)) continue;
            int x = widgetX(field.box, field.x);
            int y = widgetY(field.box, field.y);
            int width = widgetWidth(field.box, field.width);
            int height = widgetHeight(field.box, field.height);
            boolean focused = isFocusedWidget(field.box);
            int fill = focused ? -15721172 : -16249580;
            int border = focused ? -6437377 : -10853005;
            if (DrmUiSkinRenderer.drawClientTextField(graphics, x, y, width, height, focused)) continue;
            graphics.fill(x, y, x + width, y + height, fill);
            graphics.fill(x + 1, y + 1, x + width - 1, y + 4,
                    focused ? 1429896191 : 572480666);
            graphics.renderOutline(x, y, width, height, border);
        }
    }

    private boolean isHighlighted(int x, int y, int width, int height, boolean overlay) {
        List<ButtonHighlight> values = overlay ? overlayHighlights : buttonHighlights;
        for (ButtonHighlight highlight : values) {
            // Matching allows slack of 2 pixels in position and 4 in size. For example, a
            // highlight at (100,50,80,20) matches a button at (102,48,84,20).
            if (Math.abs(highlight.x - x) <= 2 && Math.abs(highlight.y - y) <= 2
                    && Math.abs(highlight.width - width) <= 4 && Math.abs(highlight.height - height) <= 4) return true;
        }
        return false;
    }

    private void updatePageScrollLimit(Layout l) {
        maxPageScroll = 0;
        pageScroll = 0;
    }

    private void drawPageScrollbar(GuiGraphics graphics, Layout l) {
    }

    private boolean pageScrollbarContains(double mouseX, double mouseY, Layout l) {
        return false;
    }

    /**
     * Dragging maps the thumb position linearly onto 0..maxPageScroll. Page 6 never scrolls, and
     * any other page with no scroll range ends the drag.
     */
    private void updatePageScrollbarDrag(double mouseY) {
        if (page != 6 && maxPageScroll > 0) {
            syncVisibleFields();
            Layout l = layout();
            int top = contentBodyTop(l);
            int bottom = contentPanelBottom(l);
            int visibleHeight = Math.max(1, bottom - top);
            int total = visibleHeight + maxPageScroll;
            // The thumb is proportional to the visible share, never under 24. For example, visible
            // 200 with maxPageScroll 200 gives total 400, thumb 100 and travel 100.
            int thumbHeight = Math.max(24, visibleHeight * visibleHeight / Math.max(total, 1));
            int travel = Math.max(1, visibleHeight - thumbHeight);
            // The grab offset keeps the thumb at the same point under the cursor. With top + 70
            // and a grab of 20, thumbY is 50 and pageScroll is round(50 * 200 / 100) = 100.
            int thumbY = clamp((int) Math.round(mouseY) - top - clamp(pageScrollbarGrabOffsetY, 0, thumbHeight), 0, travel);
            pageScroll = clamp(Math.round((float) (thumbY * maxPageScroll) / (float) travel), 0, maxPageScroll);
            init();
        } else {
            draggingPageScrollbar = false;
            pageScroll = 0;
        }
    }

    /**
     * This returns how far below the thumb top the cursor is, clamped into the thumb. It is 0 when
     * there is nothing to scroll.
     */
    private int pageScrollbarGrabOffset(double mouseY, Layout l) {
        if (page != 6 && maxPageScroll > 0) {
            int top = contentBodyTop(l);
            int bottom = contentPanelBottom(l);
            int visibleHeight = Math.max(1, bottom - top);
            int total = visibleHeight + maxPageScroll;
            int thumbHeight = Math.max(24, visibleHeight * visibleHeight / Math.max(total, 1));
            // This is the inverse of the drag mapping, so a grab followed by a drag with no
            // movement keeps pageScroll.
            int thumbY = top + (visibleHeight - thumbHeight) * pageScroll / Math.max(maxPageScroll, 1);
            return clamp((int) Math.round(mouseY) - thumbY, 0, thumbHeight);
        }
        return 0;
    }

    @Environment(EnvType.CLIENT)
    private static final class EditorTextStyleSpan {
        final int start;
        final int end;
        final int color;
        final boolean bold;
        final boolean italic;
        final boolean underline;
        final boolean strikethrough;

        EditorTextStyleSpan(int start, int end, int color, boolean bold, boolean italic, boolean underline, boolean strikethrough) {
            this.start = start;
            this.end = end;
            this.color = color;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.strikethrough = strikethrough;
        }
    }

    /**
     * This draws every open overlay in a fixed back-to-front order: flyout panels and cards,
     * captions, field backdrops, text boxes, buttons, styled buttons, highlights, bars, the
     * text-style menu, and then the alignment flyout on top. Label viewport frames and the flyout
     * begin/end pair apply only while a modal overlay is open.
     */
    private void renderOverlays(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean modal = hasModalOverlay();
        if (modal) {
            completeLabels.beginFrame();
        }
        if (modal) {
            EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
        }
        try {
            if (fileFlyoutRect != null) {
                // Import and guiSearch draw the JSON viewer shell in place of the plain flyout
                // panel.
                if (fileFlyoutUsesJsonViewer()) {
                    EditorJsonViewer.drawShell(graphics, EditorJsonViewer.layout(
                            editorWidth(), editorHeight()));
                } else {
                    drawFlyoutPanel(graphics, fileFlyoutRect);
                }
                drawImportEntryCards(graphics);
                drawFileFlyoutScrollBar(graphics);
            }
            if (selectFlyoutRect != null) {
                drawFlyoutPanel(graphics, selectFlyoutRect);
                drawSelectEntryCards(graphics);
                drawSelectFlyoutScrollBar(graphics);
            }
            if (closeConfirmRect != null) {
                drawFlyoutPanel(graphics, closeConfirmRect);
                drawConfirmButton(graphics, closeDiscardRect, "Discard", mouseX, mouseY, -8766918);
                drawConfirmButton(graphics, closeCancelRect, DochiGameEditorText.translate("dochi.editor.labels.cancel_77dfd2"), mouseX, mouseY, -14337190);
            }
            if (deleteConfirmRect != null) {
                drawFlyoutPanel(graphics, deleteConfirmRect);
                drawConfirmButton(graphics, deleteConfirmYesRect, DochiGameEditorText.translate("dochi.editor.labels.delete_f6fdbe"), mouseX, mouseY, -8766918);
                drawConfirmButton(graphics, deleteConfirmCancelRect, DochiGameEditorText.translate("dochi.editor.labels.cancel_77dfd2"), mouseX, mouseY, -14337190);
            }
            for (Label label : overlayLabels) {
                drawCompleteCaption(graphics, label);
            }
            drawOverlayFieldBackdrops(graphics);
            for (EditBox box : overlayBoxes) {
                int clip = completeClip(graphics, box);
                // Each widget is clipped to its own bounds. The unclip in finally restores the
                // clip state even if rendering the widget throws.
                try {
                    box.render(graphics, mouseX, mouseY, partialTick);
                } finally {
                    completeUnclip(graphics, clip);
                }
            }
            for (Button button : overlayButtons) {
                int clip = completeClip(graphics, button);
                try {
                    button.render(graphics, mouseX, mouseY, partialTick);
                } finally {
                    completeUnclip(graphics, clip);
                }
            }
            drawStyledButtons(graphics, mouseX, mouseY, true);
            for (ButtonHighlight highlight : overlayHighlights) {
                drawHighlight(graphics, highlight);
            }
            drawCompleteBars(graphics, true);
            drawTextStyleMenu(graphics, mouseX, mouseY);
            if (textAlignment.isOpen()) {
                textAlignment.renderFlyout(graphics, font, mouseX, mouseY,
                        new EditorTextAlignmentControl.Labels(
                        DochiGameEditorText.translate("dochi.text_alignment.title"),
                        DochiGameEditorText.translate("dochi.text_alignment.left"),
                        DochiGameEditorText.translate("dochi.text_alignment.center"),
                        DochiGameEditorText.translate("dochi.text_alignment.right")));
            }
        } finally {
            // This end call runs from finally, so a begin made for a modal overlay is always
            // matched, even if a draw throws.
            if (modal) {
                EditorFlyoutUi.end(graphics);
            }
        }
    }

    private void drawBlurScrim(GuiGraphics graphics) {
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
    }

    private void drawFlyoutPanel(GuiGraphics graphics, BlueprintRect rect) {
        EditorFlyoutUi.drawPanel(graphics, rect.x, rect.y, rect.width, rect.height);
    }

    private void drawConfirmButton(GuiGraphics graphics, BlueprintRect rect, String label, int mouseX, int mouseY, int activeFill) {
        // A null rect draws no button.
        if (rect == null) {
            return;
        }
        boolean hovered = rect.contains(mouseX, mouseY);
        int fill = hovered ? activeFill : -14670547;
        int border = hovered ? -6437377 : -12037793;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x, rect.y, rect.width,
                rect.height, true, hovered);
        // The label is inset 4 pixels horizontally and 2 vertically, and its width and height are
        // kept at least 1 on tiny rects.
        completeLabels.draw(graphics, font, rect, label,
                rect.x + 4, rect.y + 2, Math.max(1, rect.width - 8), Math.max(1, rect.height - 4), -1, false, true, null);
    }

    private void drawImportEntryCards(GuiGraphics graphics) {
        for (ImportEntryCard card : importEntryCards) {
            int clip = completeClip(graphics, card);
            try {
                DrmUiSkinRenderer.drawClientListCard(graphics, card.x, card.y, card.width,
                        card.height, importCardSelected(card), false);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawFileFlyoutScrollBar(GuiGraphics graphics) {
    }

    private boolean fileFlyoutScrollbarContains(double mouseX, double mouseY) {
        return false;
    }

    private void updateFileFlyoutScrollbarDrag(double mouseY) {
        // Once the file flyout closes or leaves list mode, the drag flag is cleared so further
        // mouse moves stop scrolling.
        if (fileFlyoutRect == null || !isFileFlyoutListMode()) {
            draggingFileFlyoutScrollbar = false;
            return;
        }
        // In import and guiSearch mode, the search field text is re-read before the entries are
        // listed.
        if ("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode)) {
            selectFlyoutSearch = fieldOr("fileFlyoutSearch", selectFlyoutSearch);
        }
        List<ImportEntry> entries = fileFlyoutEntries();
        // Import and guiSearch lists take their scroll from the JSON viewer layout instead of the
        // local thumb arithmetic below.
        if (fileFlyoutUsesJsonViewer()) {
            fileFlyoutScroll = EditorJsonViewer.scrollFromMouse(EditorJsonViewer.layout(
                    editorWidth(), editorHeight()), entries.size(), mouseY,
                    fileFlyoutScrollbarGrabOffsetY);
            // The search field name is passed only while that field holds focus. Otherwise an
            // empty name is passed.
            refreshCurrentScreenFocus(isFileFlyoutSearchFocused() ? "fileFlyoutSearch" : "");
            return;
        }
        int visible = fileFlyoutVisibleRows(entries.size());
        int maxScroll = Math.max(0, entries.size() - visible);
        // When every entry fits, the scroll is forced back to 0.
        if (maxScroll <= 0) {
            fileFlyoutScroll = 0;
            refreshCurrentScreenFocus(("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode))
                    && isFileFlyoutSearchFocused() ? "fileFlyoutSearch" : "");
            return;
        }
        int rowY = fileFlyoutRowY();
        int listH = fileFlyoutListHeight(entries.size());
        // The thumb height is the visible share of the list height, but never less than 18 pixels.
        // With 6 of 10 rows visible and listH 144, that gives 144 * 6 / 10 = 86.
        int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(1, visible + maxScroll));
        int travel = Math.max(1, listH - thumbH);
        // The grab offset is clamped into the thumb so the point first grabbed stays under the
        // cursor. The result is clamped to 0..travel, so dragging past either end pins the list to
        // its first or last row.
        int relative = clamp((int) Math.round(mouseY) - rowY - clamp(fileFlyoutScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        // Maps the thumb position back to a row offset. For example, 10 entries outside the JSON
        // viewer give visible 6, maxScroll 4, listH 144, thumbH 86 and travel 58. With the mouse
        // 50 below rowY and a grab offset of 10, relative is 40 and the scroll is round(40 * 4 /
        // 58) = 3.
        fileFlyoutScroll = clamp(Math.round((float) (relative * maxScroll) / (float) travel), 0, maxScroll);
        refreshCurrentScreenFocus(("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode))
                && isFileFlyoutSearchFocused() ? "fileFlyoutSearch" : "");
    }

    private int fileFlyoutScrollbarGrabOffset(double mouseY) {
        if (fileFlyoutRect == null || !isFileFlyoutListMode()) {
            return 0;
        }
        List<ImportEntry> entries = fileFlyoutEntries();
        if (fileFlyoutUsesJsonViewer()) {
            return EditorJsonViewer.scrollbar(EditorJsonViewer.layout(editorWidth(),
                    editorHeight()), entries.size(), fileFlyoutScroll).grabOffset(mouseY);
        }
        int visible = fileFlyoutVisibleRows(entries.size());
        int maxScroll = Math.max(0, entries.size() - visible);
        if (maxScroll <= 0) {
            return 0;
        }
        int rowY = fileFlyoutRowY();
        int listH = fileFlyoutListHeight(entries.size());
        return listScrollbarGrabOffset(fileFlyoutScroll, rowY, listH, entries.size(), visible, mouseY);
    }

    private int fileFlyoutVisibleRows(int entryCount) {
        if (fileFlyoutUsesJsonViewer()) {
            return EditorJsonViewer.visibleRows(EditorJsonViewer.layout(
                    editorWidth(), editorHeight()));
        }
        // A non-viewer list shows between 1 and 6 rows. An empty list still counts one row, so the
        // list height never reaches zero.
        return Math.max(1, Math.min(6, entryCount));
    }

    private int fileFlyoutListHeight(int entryCount) {
        if (fileFlyoutUsesJsonViewer()) {
            return EditorJsonViewer.layout(editorWidth(), editorHeight()).listHeight();
        }
        // Rows are 24 pixels tall, with a minimum list height of one row.
        return Math.max(24, fileFlyoutVisibleRows(entryCount) * 24);
    }

    private int fileFlyoutRowY() {
        if (fileFlyoutRect == null) {
            return 0;
        }
        // Import and guiSearch rows start where the JSON viewer layout puts its list. Export rows
        // start 68 below the flyout top, and every other mode starts 62 below it.
        if ("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode)) {
            return EditorJsonViewer.layout(editorWidth(), editorHeight()).listY();
        }
        if ("export".equals(fileFlyoutMode)) {
            return fileFlyoutRect.y + 68;
        }
        return fileFlyoutRect.y + 62;
    }

    private boolean fileFlyoutUsesJsonViewer() {
        return "import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode);
    }

    private boolean importCardSelected(ImportEntryCard card) {
        // A card counts as selected only when its path string equals importSelectedPath, so a card
        // with a null path is never selected.
        return card != null && card.path != null && card.path.toString().equals(importSelectedPath);
    }

    private void drawSelectEntryCards(GuiGraphics graphics) {
        for (SelectEntryCard card : selectEntryCards) {
            int clip = completeClip(graphics, card);
            try {
                int fill = card.selected ? -299681960 : -300211667;
                int border = card.selected ? -6437377 : -12959926;
                // The fill and border below are drawn only when drawClientListCard returns false.
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, card.x, card.y, card.width,
                        card.height, card.selected, false)) {
                    graphics.fill(card.x, card.y, card.x + card.width, card.y + card.height, fill);
                    graphics.renderOutline(card.x, card.y, card.width, card.height, border);
                }
                if (isItemSelectKey(selectFlyoutKey)) {
                    DrmUiSkinRenderer.drawClientItemSlot(graphics, card.x + 7, card.y + 4, 18, 18);
                    renderItemIcon(graphics, card.value, card.x + 8, card.y + 5);
                }
                // Namespace checkboxes appear only for a sound key while the namespace list is
                // open. A box is checked when the card value is in selectedSoundNamespaces.
                if (isSoundSelectKey(selectFlyoutKey) && soundNamespaceListOpen) {
                    EditorFormStyle.draw(graphics, font,
                            card.x + 4, card.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX,
                            selectedSoundNamespaces.contains(card.value), true, false);
                }
                // An extra outline 2 pixels outside the card marks the selected card, but only
                // when the texture style is off.
                if (card.selected && !ClientUiStyleSettings.current().texture()) {
                    graphics.renderOutline(card.x - 2, card.y - 2, card.width + 4, card.height + 4, -11629057);
                }
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawSelectFlyoutScrollBar(GuiGraphics graphics) {
    }

    private boolean selectFlyoutScrollbarContains(double mouseX, double mouseY) {
        return false;
    }

    private void updateSelectFlyoutScrollbarDrag(double mouseY) {
        // A closed select flyout or a blank key ends the drag.
        if (selectFlyoutRect == null || selectFlyoutKey == null || selectFlyoutKey.isBlank()) {
            draggingSelectScrollbar = false;
            return;
        }
        // The search field is synced before filtering, so the scroll range matches the values
        // currently shown.
        syncSelectSearchField();
        String[] values = filteredSelectValues(selectValues(selectFlyoutKey));
        int visible = selectFlyoutVisibleRows(values.length);
        int maxScroll = Math.max(0, values.length - visible);
        if (maxScroll <= 0) {
            selectFlyoutScroll = 0;
            refreshCurrentScreenFocus(isSelectSearchFocused() ? "selectSearch" : "");
            return;
        }
        int rowY = selectFlyoutRowY();
        int listH = selectFlyoutListHeight(values.length);
        int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(1, visible + maxScroll));
        int travel = Math.max(1, listH - thumbH);
        int relative = clamp((int) Math.round(mouseY) - rowY - clamp(selectScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        selectFlyoutScroll = clamp(Math.round((float) (relative * maxScroll) / (float) travel), 0, maxScroll);
        refreshCurrentScreenFocus(isSelectSearchFocused() ? "selectSearch" : "");
    }

    private int selectFlyoutScrollbarGrabOffset(double mouseY) {
        if (selectFlyoutRect == null || selectFlyoutKey == null || selectFlyoutKey.isBlank()) {
            return 0;
        }
        String[] values = filteredSelectValues(selectValues(selectFlyoutKey));
        int visible = selectFlyoutVisibleRows(values.length);
        int maxScroll = Math.max(0, values.length - visible);
        if (maxScroll <= 0) {
            return 0;
        }
        int rowY = selectFlyoutRowY();
        int listH = selectFlyoutListHeight(values.length);
        return listScrollbarGrabOffset(selectFlyoutScroll, rowY, listH, values.length, visible, mouseY);
    }

    private int listScrollbarGrabOffset(int scroll, int rowY, int listH, int total, int visible, double mouseY) {
        // visible is treated as at least 1, so an empty or one-row list yields maxScroll 0 and a
        // grab offset of 0.
        int maxScroll = Math.max(0, total - Math.max(1, visible));
        if (maxScroll <= 0) {
            return 0;
        }
        int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(1, visible + maxScroll));
        // The thumb top moves linearly with the scroll. For example, with listH 144, thumbH 86,
        // maxScroll 4 and scroll 2, it sits at rowY + 58 * 2 / 4 = rowY + 29.
        int thumbY = rowY + (listH - thumbH) * clamp(scroll, 0, maxScroll) / Math.max(1, maxScroll);
        // This is the distance from the thumb top to the mouse, limited to the thumb height. The
        // drag code subtracts it again so the thumb does not jump to the cursor.
        return clamp((int) Math.round(mouseY) - thumbY, 0, thumbH);
    }

    private int selectFlyoutVisibleRows(int valueCount) {
        return Math.max(1, Math.min(6, valueCount));
    }

    private int selectFlyoutRowHeight() {
        return selectFlyoutRowHeight(selectFlyoutKey);
    }

    private int selectFlyoutRowHeight(String key) {
        // Item rows are 30 pixels tall instead of 24, leaving room for the 18-pixel item slot
        // drawn 4 pixels below the card top.
        return isItemSelectKey(key) ? 30 : 24;
    }

    private int selectFlyoutRowY() {
        // The sound list starts 108 pixels below the flyout top instead of 66. selectFlyoutRect
        // must be non-null here.
        return selectFlyoutRect.y + (isSoundSelectKey(selectFlyoutKey) ? 108 : 66);
    }

    private int selectFlyoutListHeight(int valueCount) {
        return Math.max(selectFlyoutRowHeight(), selectFlyoutVisibleRows(valueCount)
                * selectFlyoutRowHeight());
    }

    /**
     * An id that does not parse, or is not found, draws nothing. Any RuntimeException during the
     * lookup or draw is swallowed so the rest of the frame still renders.
     */
    private void renderItemIcon(GuiGraphics graphics, String itemId, int x, int y) {
        try {
            ResourceLocation id = ResourceLocation.tryParse(itemId);
            Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item == null) {
                return;
            }
            graphics.renderItem(new ItemStack(item), x, y);
        } catch (RuntimeException ignored) {
        }
    }

    private void drawChoiceRows(GuiGraphics graphics) {
        for (ChoiceRow row : choiceRows) {
            // The choice array is read fresh from the current node for every row. A row whose
            // index no longer fits the live array is skipped rather than drawn or read out of
            // range.
            JsonArray liveRows = DialogueDocument.array(currentNode(), "choice");
            if (row.index < 0 || row.index >= liveRows.size()) {
                continue;
            }
            int clip = completeClip(graphics, row);
            try {
                int fill = row.active ? -299681960 : -870308820;
                int border = row.active ? -6437377 : -12959926;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x, row.y, row.width,
                        row.height, row.active, false)) {
                    graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
                    graphics.renderOutline(row.x, row.y, row.width, row.height, border);
                }
                EditorFormStyle.draw(graphics, font,
                        row.x + 4, row.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX,
                        checkedRows.contains(liveRows.get(row.index)), true, false);
                if (row.active) {
                    graphics.renderOutline(row.x - 2, row.y - 2, row.width + 4, row.height + 4, -11629057);
                }
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawRouteRows(GuiGraphics graphics) {
        for (RouteRow row : routeRows) {
            // This uses the same live lookup and bounds skip as the choice rows, but against the
            // "routes" array.
            JsonArray liveRows = DialogueDocument.array(currentNode(), "routes");
            if (row.index < 0 || row.index >= liveRows.size()) {
                continue;
            }
            int clip = completeClip(graphics, row);
            try {
                int fill = row.active ? -299681960 : -870308820;
                int border = row.active ? -6437377 : -12959926;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x, row.y, row.width,
                        row.height, row.active, false)) {
                    graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
                    graphics.renderOutline(row.x, row.y, row.width, row.height, border);
                }
                EditorFormStyle.draw(graphics, font,
                        row.x + 4, row.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX,
                        checkedRows.contains(liveRows.get(row.index)), true, false);
                if (row.active) {
                    graphics.renderOutline(row.x - 2, row.y - 2, row.width + 4, row.height + 4, -11629057);
                }
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawConditionRows(GuiGraphics graphics) {
        for (ConditionRow row : conditionRows) {
            JsonArray liveRows = conditionsForOwner(row.owner);
            // The rows are laid out earlier than they are drawn, so the live array may have shrunk
            // since; skipping stale indices keeps liveRows.get from throwing.
            if (row.index < 0 || row.index >= liveRows.size()) {
                continue;
            }
            // The clip is undone in finally, so a failing draw cannot leave it applied to later
            // rows.
            int clip = completeClip(graphics, row);
            try {
                int fill = row.active ? -299681960 : -870637528;
                int border = row.active ? -5767312 : -12959926;
                // When the skin draws nothing, this falls back to a flat fill and a 1px border.
                if (!DrmUiSkinRenderer.drawClientListCard(
                    graphics,
                    row.x,
                    row.y,
                    row.width,
                    row.height,
                    row.active,
                    false
                )) {
                    graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
                    graphics.renderOutline(row.x, row.y, row.width, row.height, border);
                }
                // The checkbox state is looked up by the live JSON element, not by the row index.
                EditorFormStyle.draw(graphics, font, row.x + 4, row.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX, checkedRows.contains(liveRows.get(row.index)), true, false);
                if (row.active) {
                    // The active outline sits 2px outside the card.
                    graphics.renderOutline(row.x - 2, row.y - 2, row.width + 4, row.height + 4, -11629057);
                }
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawActionRows(GuiGraphics graphics) {
        for (ActionRow row : actionRows) {
            // Actions always come from the currently selected choice.
            JsonArray liveRows = DialogueDocument.array(selectedChoice(), "actions");
            if (row.index < 0 || row.index >= liveRows.size()) {
                continue;
            }
            int clip = completeClip(graphics, row);
            try {
                int fill = row.active ? -299681960 : -870637528;
                int border = row.active ? -5767312 : -12959926;
                if (!DrmUiSkinRenderer.drawClientListCard(
                    graphics,
                    row.x,
                    row.y,
                    row.width,
                    row.height,
                    row.active,
                    false
                )) {
                    graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
                    graphics.renderOutline(row.x, row.y, row.width, row.height, border);
                }
                EditorFormStyle.draw(graphics, font, row.x + 4, row.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX, checkedRows.contains(liveRows.get(row.index)), true, false);
                if (row.active) {
                    graphics.renderOutline(row.x - 2, row.y - 2, row.width + 4, row.height + 4, -11629057);
                }
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawNodeListDragMarker(GuiGraphics graphics) {
        // No marker is drawn until the drag has actually moved.
        if (!draggingListMoved || !"node".equals(draggingListType)) {
            return;
        }
        for (NodeRow row : nodeRows) {
            if (row.index == draggingListTargetIndex) {
                int clip = completeClip(graphics, row);
                try {
                    drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                } finally {
                    completeUnclip(graphics, clip);
                }
                return;
            }
        }
    }

    private void drawContentListDragMarker(GuiGraphics graphics) {
        if (!draggingListMoved) {
            return;
        }
        if ("route".equals(draggingListType)) {
            for (RouteRow row : routeRows) {
                if (row.index == draggingListTargetIndex) {
                    int clip = completeClip(graphics, row);
                    try {
                        drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                    } finally {
                        completeUnclip(graphics, clip);
                    }
                    return;
                }
            }
        } else if ("choice".equals(draggingListType)) {
            for (ChoiceRow row : choiceRows) {
                if (row.index == draggingListTargetIndex) {
                    int clip = completeClip(graphics, row);
                    try {
                        drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                    } finally {
                        completeUnclip(graphics, clip);
                    }
                    return;
                }
            }
        } else if ("condition".equals(draggingListType)) {
            for (ConditionRow row : conditionRows) {
                // Condition indices restart for each owner, so the owner must match as well as the
                // index.
                if (row.owner.equals(draggingListOwner) && row.index == draggingListTargetIndex) {
                    int clip = completeClip(graphics, row);
                    try {
                        drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                    } finally {
                        completeUnclip(graphics, clip);
                    }
                    return;
                }
            }
        } else if ("action".equals(draggingListType)) {
            for (ActionRow row : actionRows) {
                if (row.index == draggingListTargetIndex) {
                    int clip = completeClip(graphics, row);
                    try {
                        drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                    } finally {
                        completeUnclip(graphics, clip);
                    }
                    return;
                }
            }
        }
    }

    private void drawListDragMarker(GuiGraphics graphics, int x, int y, int width, int height) {
        // The marker goes on the bottom edge of the target row when moving down and on the top
        // edge when moving up. For example, a drag from index 1 to 3 marks below row 3, and a drag
        // from 3 to 1 marks above row 1.
        int markerY = draggingListTargetIndex > draggingListFromIndex ? y + height : y;
        // This draws a 2px line with 4px-wide, 6px-tall caps at both ends.
        graphics.fill(x, markerY - 1, x + width, markerY + 1, -5767312);
        graphics.fill(x, markerY - 3, x + 4, markerY + 3, -5767312);
        graphics.fill(x + width - 4, markerY - 3, x + width, markerY + 3, -5767312);
    }

    private void addSectionRule(int x, int y, int width) {
        // A zero or negative width still yields a 1px rule.
        sectionRules.add(new BlueprintRect(x, y, Math.max(1, width), 1));
    }

    private void drawSectionRules(GuiGraphics graphics) {
        for (BlueprintRect rect : sectionRules) {
            int clip = completeClip(graphics, rect);
            try {
                DrmUiSkinRenderer.drawClientDivider(
                    graphics, rect.x, rect.y, rect.width, -11181710);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
        // Page 2 maps to routes, page 3 to choices, page 0 to conditions, and any other page to
        // actions.
        FlowList primary = completeLists.get(
            page == 2 ? "route" : page == 3 ? "choice" : page == 0 ? "condition" : "action");
        // The detail area starts 42px above the primary list on page 0 and 16px above it
        // otherwise. It never starts above the content body.
        int detailTop = primary == null
            ? contentBodyTop(layout())
            : Math.max(contentBodyTop(layout()), primary.source.y() - (page == 0 ? 42 : 16));
        for (String key : List.of("route", "choice", "condition", "action")) {
            FlowList list = completeLists.get(key);
            if (list == null) {
                continue;
            }
            int x = list.actual.x() + list.actual.width() + 8;
            // The divider starts 20px above its list but not above the detail area.
            int top = Math.max(detailTop, list.actual.y() - 20);
            // The divider is cut off at the panel bottom.
            int bottom = Math.min(
                contentPanelBottom(layout()),
                list.actual.y() + list.actual.height()
            );
            // This skips lists that begin below the panel bottom.
            if (bottom > top) {
                DrmUiSkinRenderer.drawClientVerticalDivider(
                    graphics, x, top, bottom - top, -11181710);
            }
        }
    }

    private void drawRowDelete(GuiGraphics graphics, int x, int y) {
        // The skinned close button is 17x17. The fallback is drawn at 16x16.
        if (!DrmUiSkinRenderer.drawClientRowClose(graphics, x, y, 17, 17, true, false)) {
            graphics.fill(x, y, x + 16, y + 16, -13880256);
            graphics.renderOutline(x, y, 16, 16, -9800055);
            graphics.drawString(font, "x", x + 5, y + 4, -24416, false);
        }
    }

    private void renderDynamicTextHelp(GuiGraphics graphics) {
    }

    private void renderNodeTextPlaceholderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // The tooltip shows only on page 1, and not while the style menu or alignment control is
        // open or the alignment button is hovered.
        if (page != 1 || textStyleRect != null || textAlignment.isOpen()
            || textAlignment.isButtonHovered(mouseX, mouseY)) {
            return;
        }
        MultiLineEditBox box = multilineBoxes.get("nodeText");
        if (box == null) {
            return;
        }
        int x = widgetX(box, 0);
        int y = widgetY(box, 0);
        int width = widgetWidth(box, 120);
        int height = widgetHeight(box, 48);
        // Regions are rebuilt on every render, so only the box's current bounds are registered.
        hoverText.clearRegions();
        hoverText.addRegion(x, y, width, height, () -> DochiGameEditorText.translateIfKey(
            "dochi.editor.hover.dialogue.node_text", true));
        hoverText.render(graphics, font, mouseX, mouseY, editorWidth(), editorHeight(), false);
    }

    private boolean beginNodeTextSelectionDrag(
        double rawMouseX,
        double rawMouseY,
        double editorMouseX,
        double editorMouseY
    ) {
        if (page != 1 || textStyleRect != null) {
            return false;
        }
        MultiLineEditBox box = multilineBoxes.get("nodeText");
        if (box == null) {
            return false;
        }
        int x = widgetX(box, 0);
        int y = widgetY(box, 0);
        int width = widgetWidth(box, 120);
        int height = widgetHeight(box, 48);
        if (!inside(editorMouseX, editorMouseY, x, y, width, height)) {
            return false;
        }
        // The click is forwarded first, then the cursor is placed at the mouse and the box is
        // focused. The drag flag is set even when the box did not handle the click.
        boolean handledByBox = invokeMouseClicked(box, editorMouseX, editorMouseY, 0);
        placeMultilineCursorAt(box, editorMouseX, editorMouseY);
        invokeFocus(box);
        setWidgetFocused(box, true);
        draggingNodeTextSelection = true;
        // This reports handled if the box took the click or ended up focused.
        return handledByBox || isFocusedWidget(box);
    }

    private boolean openNodeTextStyleMenu(double mouseX, double mouseY) {
        if (page != 1 || textStyleRect != null) {
            return false;
        }
        MultiLineEditBox box = multilineBoxes.get("nodeText");
        if (box == null) {
            return false;
        }
        int x = widgetX(box, 0);
        int y = widgetY(box, 0);
        int width = widgetWidth(box, 120);
        int height = widgetHeight(box, 48);
        if (!inside(mouseX, mouseY, x, y, width, height)) {
            return false;
        }
        MultilineTextField textField = multilineTextField(box);
        if (textField == null || !multilineTextHasSelection(textField)) {
            return false;
        }
        Object selection = multilineTextSelection(textField);
        // The selection's begin can lie after its end, so the pair is put in order first. It is
        // then clamped to the text. For example, begin 8 and end 3 on a 5-character text give
        // start 3 and end 5.
        int start = Math.min(stringViewBegin(selection), stringViewEnd(selection));
        int end = Math.max(stringViewBegin(selection), stringViewEnd(selection));
        String text = multilineTextValue(textField);
        start = clamp(start, 0, text.length());
        end = clamp(end, start, text.length());
        // An empty range after clamping opens no menu.
        if (start == end) {
            return false;
        }
        // This runs before the range is stored and the draft is read from the node's stored
        // styles.
        syncVisibleFields();
        textStyleStart = start;
        textStyleEnd = end;
        textStyleClearPending = false;
        initTextStyleDraftFromSelection();
        int menuWidth = 420;
        int menuHeight = 306;
        // This keeps the whole menu 4px inside the editor. For example, with an 800-wide editor
        // and the mouse at x 700, menuX becomes 800 - 420 - 4 = 376.
        int menuX = clamp((int) Math.round(mouseX), 4, editorWidth() - menuWidth - 4);
        int menuY = clamp((int) Math.round(mouseY), 4, editorHeight() - menuHeight - 4);
        textStyleRect = new BlueprintRect(menuX, menuY, menuWidth, menuHeight);
        layoutTextStyleMenuRects();
        createTextStyleHexBox();
        return true;
    }

    private void initTextStyleDraftFromSelection() {
        // The draft resets to white with no flags. These values stay when no stored style overlaps
        // the selection.
        textStyleR = 255;
        textStyleG = 255;
        textStyleB = 255;
        textStyleBold = false;
        textStyleItalic = false;
        textStyleUnderline = false;
        textStyleStrike = false;
        JsonObject style = lastOverlappingTextStyle(textStyleStart, textStyleEnd);
        if (style == null) {
            return;
        }
        // A missing color reads as "#FFFFFF", and the fallback passed is also white.
        int color = parseEditorHexColor(DialogueDocument.string(style, "color", "#FFFFFF"), 0xFFFFFF);
        // The packed 0xRRGGBB value is split into channels. For example, #3366CC gives R 51, G 102
        // and B 204.
        textStyleR = (color >> 16) & 0xFF;
        textStyleG = (color >> 8) & 0xFF;
        textStyleB = color & 0xFF;
        textStyleBold = DialogueDocument.bool(style, "bold", false);
        textStyleItalic = DialogueDocument.bool(style, "italic", false);
        textStyleUnderline = DialogueDocument.bool(style, "underline", false);
        textStyleStrike = DialogueDocument.bool(style, "strikethrough", false);
    }

    // Returns the last style of the current node whose range overlaps [start, end).
    private JsonObject lastOverlappingTextStyle(int start, int end) {
        JsonObject found = null;
        for (JsonElement element : DialogueDocument.array(currentNode(), "textStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject style = element.getAsJsonObject();
            int styleStart = DialogueDocument.intValue(style, "start", -1);
            int styleEnd = DialogueDocument.intValue(style, "end", -1);
            // This is a half-open overlap test against [start, end). A style missing start or end
            // reads as -1, which never overlaps a non-negative range. Later matches replace
            // earlier ones, so the last one in array order wins.
            if (styleStart < end && styleEnd > start) {
                found = style;
            }
        }
        return found;
    }

    private void layoutTextStyleMenuRects() {
        if (textStyleRect == null) {
            return;
        }
        int x = textStyleRect.x;
        int y = textStyleRect.y;
        textStyleHexRect = new BlueprintRect(x + 16, y + 50, 112, 20);
        textStyleCopyRect = new BlueprintRect(x + 136, y + 49, 58, 22);
        textStylePasteRect = new BlueprintRect(x + 200, y + 49, 58, 22);
        textStylePaletteRect = new BlueprintRect(x + 16, y + 108, textStyleRect.width - 32, 122);
        textStyleBoldRect = new BlueprintRect(x + 16, y + 242, 44, 22);
        textStyleItalicRect = new BlueprintRect(x + 66, y + 242, 44, 22);
        textStyleUnderlineRect = new BlueprintRect(x + 116, y + 242, 44, 22);
        textStyleStrikeRect = new BlueprintRect(x + 166, y + 242, 44, 22);
        // These buttons are anchored to the right edge. With width 420, Apply sits at x+214, Clear
        // at x+278 and Close at x+342, and Close ends at x+404, leaving a 16px margin.
        textStyleApplyRect = new BlueprintRect(x + textStyleRect.width - 206, y + 242, 58, 22);
        textStyleClearRect = new BlueprintRect(x + textStyleRect.width - 142, y + 242, 58, 22);
        textStyleCloseRect = new BlueprintRect(x + textStyleRect.width - 78, y + 242, 62, 22);
    }

    private void createTextStyleHexBox() {
        if (textStyleHexRect == null) {
            return;
        }
        EditBox box = new EditBox(
            font,
            textStyleHexRect.x + 6,
            textStyleHexRect.y + 5,
            Math.max(12, textStyleHexRect.width - 12),
            10,
            DochiGameEditorText.literal(tr("text_style_hex", "Hex color"))
        );
        // Seven characters fit "#RRGGBB".
        setBoxMaxLength(box, 7);
        setBoxBordered(box, false);
        setBoxValue(box, textStyleHexColor());
        box.setResponder(this::updateTextStyleDraftFromHexInput);
        // The box is registered both in boxes and as a child. closeTextStyleMenu undoes both.
        boxes.put("textStyleHex", box);
        addRenderableWidget(box);
        textStyleHexBox = box;
    }

    /**
     * Only these rects are cleared. The button rects are reachable only while textStyleRect is
     * set, and layoutTextStyleMenuRects rebuilds them on the next open.
     */
    private void closeTextStyleMenu() {
        textStyleRect = null;
        textStylePaletteRect = null;
        textStyleHexRect = null;
        textStyleCopyRect = null;
        textStylePasteRect = null;
        if (textStyleHexBox != null) {
            removeWidget(textStyleHexBox);
            // The two-argument remove drops the entry only while it still maps to this box.
            boxes.remove("textStyleHex", textStyleHexBox);
            textStyleHexBox = null;
        }
    }

    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) {
            return false;
        }
        // Any button other than left closes the menu and consumes the click.
        if (button != 0) {
            closeTextStyleMenu();
            return true;
        }
        if (textStyleHexBox != null && textStyleHexRect != null && textStyleHexRect.contains(mouseX, mouseY)) {
            invokeMouseClicked(textStyleHexBox, mouseX, mouseY, button);
            invokeFocus(textStyleHexBox);
            return true;
        }
        if (textStyleCopyRect != null && textStyleCopyRect.contains(mouseX, mouseY)) {
            copyTextStyleColorCode();
            return true;
        }
        if (textStylePasteRect != null && textStylePasteRect.contains(mouseX, mouseY)) {
            pasteTextStyleColorCode();
            return true;
        }
        if (updateTextStylePaletteFromMouse(mouseX, mouseY)) {
            return true;
        }
        if (textStyleBoldRect != null && textStyleBoldRect.contains(mouseX, mouseY)) {
            // Toggling any flag cancels a pending clear.
            textStyleBold = !textStyleBold;
            textStyleClearPending = false;
            return true;
        }
        if (textStyleItalicRect != null && textStyleItalicRect.contains(mouseX, mouseY)) {
            textStyleItalic = !textStyleItalic;
            textStyleClearPending = false;
            return true;
        }
        if (textStyleUnderlineRect != null && textStyleUnderlineRect.contains(mouseX, mouseY)) {
            textStyleUnderline = !textStyleUnderline;
            textStyleClearPending = false;
            return true;
        }
        if (textStyleStrikeRect != null && textStyleStrikeRect.contains(mouseX, mouseY)) {
            textStyleStrike = !textStyleStrike;
            textStyleClearPending = false;
            return true;
        }
        if (textStyleApplyRect != null && textStyleApplyRect.contains(mouseX, mouseY)) {
            // A pending clear skips the hex field. Otherwise, if syncing from the hex field fails,
            // the click is consumed and nothing is applied.
            if (!textStyleClearPending && !syncTextStyleDraftFromHexField(true)) {
                return true;
            }
            applyTextStyleToSelection(textStyleClearPending, true);
            return true;
        }
        if (textStyleClearRect != null && textStyleClearRect.contains(mouseX, mouseY)) {
            // Clear only marks the draft. Nothing changes until Apply is pressed.
            textStyleClearPending = true;
            return true;
        }
        if (textStyleCloseRect != null && textStyleCloseRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        // A click outside the menu closes it. A click inside that hits no control is still
        // consumed, so it never reaches the editor underneath.
        if (!textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        return true;
    }

    private boolean updateTextStylePaletteFromMouse(double mouseX, double mouseY) {
        if (textStyleRect == null || textStylePaletteRect == null || !textStylePaletteRect.contains(mouseX, mouseY)) {
            return false;
        }
        // Palette coordinates are relative to the palette's top-left corner.
        int rgb = textStyleColorFromPalette(
            (int) Math.round(mouseX) - textStylePaletteRect.x,
            (int) Math.round(mouseY) - textStylePaletteRect.y,
            textStylePaletteRect.width,
            textStylePaletteRect.height
        );
        textStyleR = (rgb >> 16) & 0xFF;
        textStyleG = (rgb >> 8) & 0xFF;
        textStyleB = rgb & 0xFF;
        textStyleClearPending = false;
        // This keeps the hex field showing the color just picked.
        if (textStyleHexBox != null) {
            setBoxValue(textStyleHexBox, textStyleHexColor());
        }
        return true;
    }

  private void updateTextStyleDraftFromHexInput(String value) {
    Integer color = parseTextStyleHexInput(value);
    if (color == null) {
      return;
    }
    this.textStyleR = (color >> 16) & 0xFF;
    this.textStyleG = (color >> 8) & 0xFF;
    this.textStyleB = color & 0xFF;
    // Does not rewrite the box, so partial text being typed stays as it is; invalid input is
    // ignored.
    this.textStyleClearPending = false;
  }

  /**
   * On success the box is normalised to the formatted draft colour; on failure the draft colour is
   * kept.
   */
  private boolean syncTextStyleDraftFromHexField(boolean reportInvalid) {
    Integer color = parseTextStyleHexInput(getBoxValue(this.textStyleHexBox));
    if (color == null) {
      if (reportInvalid) {
        showStatus(tr("text_style_color_invalid", "Enter a 6-digit hex color, for example #A7FF70."));
      }
      return false;
    }
    this.textStyleR = (color >> 16) & 0xFF;
    this.textStyleG = (color >> 8) & 0xFF;
    this.textStyleB = color & 0xFF;
    // Any colour change cancels a pending clear.
    this.textStyleClearPending = false;
    setBoxValue(this.textStyleHexBox, textStyleHexColor());
    return true;
  }

  private void copyTextStyleColorCode() {
    // When the field holds invalid text, the box is reset to the draft so the copied code matches
    // what is shown.
    if (!syncTextStyleDraftFromHexField(false) && this.textStyleHexBox != null) {
      setBoxValue(this.textStyleHexBox, textStyleHexColor());
    }
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft != null) {
      minecraft.keyboardHandler.setClipboard(textStyleHexColor());
    }
    showStatus(tr("text_style_color_copied", "Color code copied:") + " " + textStyleHexColor());
  }

  private void pasteTextStyleColorCode() {
    Minecraft minecraft = Minecraft.getInstance();
    String clipboard = minecraft == null ? "" : minecraft.keyboardHandler.getClipboard();
    Integer color = parseTextStyleHexInput(clipboard);
    // Invalid clipboard contents restore the box to the current draft rather than leaving it
    // untouched.
    if (color == null) {
      if (this.textStyleHexBox != null) {
        setBoxValue(this.textStyleHexBox, textStyleHexColor());
      }
      showStatus(tr("text_style_color_invalid", "Enter a 6-digit hex color, for example #A7FF70."));
      return;
    }
    this.textStyleR = (color >> 16) & 0xFF;
    this.textStyleG = (color >> 8) & 0xFF;
    this.textStyleB = color & 0xFF;
    this.textStyleClearPending = false;
    if (this.textStyleHexBox != null) {
      setBoxValue(this.textStyleHexBox, textStyleHexColor());
    }
    showStatus(tr("text_style_color_pasted", "Color code pasted:") + " " + textStyleHexColor());
  }

  private void applyTextStyleToSelection(boolean clearOnly, boolean closeAfter) {
    // Positions -1 or an empty range mean there is no selection, so the menu just closes.
    if (this.textStyleStart < 0 || this.textStyleEnd <= this.textStyleStart) {
      closeTextStyleMenu();
      return;
    }
    JsonObject node = currentNode();
    // A null replacement removes styling from the selected range instead of adding a style.
    RichTextStyleSupport.Style replacement = clearOnly
        ? null
        : new RichTextStyleSupport.Style(this.textStyleStart, this.textStyleEnd, textStyleHexColor(),
            this.textStyleBold, this.textStyleItalic, this.textStyleUnderline, this.textStyleStrike);
    node.add("textStyles", RichTextStyleSupport.replaceSelection(
        DialogueDocument.array(node, "textStyles"), this.textStyleStart, this.textStyleEnd, replacement));
    if (closeAfter) {
      closeTextStyleMenu();
    }
    if (clearOnly) {
      showStatus("Text style cleared.");
    } else {
      showStatus("Text style applied.");
    }
  }

  /**
   * Keeps style ranges aligned with the text after an edit by finding the one changed span: the
   * common prefix and common suffix are left alone and everything between them counts as replaced.
   */
  private void adjustNodeTextStylesForEdit(JsonObject node, String before, String after) {
    if (node == null) {
      return;
    }
    String oldText = before == null ? "" : before;
    String newText = after == null ? "" : after;
    // An unchanged string or a node without "textStyles" leaves the node untouched.
    if (oldText.equals(newText) || !node.has("textStyles")) {
      return;
    }
    int prefix = 0;
    int min = Math.min(oldText.length(), newText.length());
    while (prefix < min && oldText.charAt(prefix) == newText.charAt(prefix)) {
      prefix++;
    }
    int oldSuffix = oldText.length();
    int newSuffix = newText.length();
    // The suffix scan stops at the prefix so the two never overlap on repeated characters; for
    // "aa" to "aaa" the prefix is 2 and the suffix scan does not move.
    while (oldSuffix > prefix && newSuffix > prefix
        && oldText.charAt(oldSuffix - 1) == newText.charAt(newSuffix - 1)) {
      oldSuffix--;
      newSuffix--;
    }
    // For "hello world" to "hello big world": prefix 6, oldChanged 0, newChanged 4, delta 4 and
    // changedEnd 6.
    int oldChanged = oldSuffix - prefix;
    int newChanged = newSuffix - prefix;
    int delta = newChanged - oldChanged;
    int changedEnd = prefix + oldChanged;
    JsonArray adjusted = new JsonArray();
    for (JsonElement element : DialogueDocument.array(node, "textStyles")) {
      if (!element.isJsonObject()) {
        continue;
      }
      JsonObject style = element.getAsJsonObject();
      int start = DialogueDocument.intValue(style, "start", -1);
      int end = DialogueDocument.intValue(style, "end", -1);
      if (start < 0 || end <= start) {
        continue;
      }
      // Ranges ending before the change stay put, ranges starting after it shift by delta, and
      // ranges overlapping it keep their start and stretch or shrink by delta; in the example,
      // [6,11) becomes [10,15) and [0,11) becomes [0,15).
      if (end <= prefix) {
        // 편집 앞쪽 범위는 변하지 않음.
      } else if (start >= changedEnd) {
        start += delta;
        end += delta;
      } else {
        end += delta;
      }
      // A range that sits entirely inside deleted text collapses to zero width here and is dropped
      // just below; deleting "bcde" from "abcdef" removes a style on [2,4).
      start = clamp(start, 0, newText.length());
      end = clamp(end, start, newText.length());
      if (end <= start) {
        continue;
      }
      style.addProperty("start", start);
      style.addProperty("end", end);
      adjusted.add(style);
    }
    // The array is rebuilt, not patched, so non-object entries and invalid ranges are removed from
    // the node as a side effect.
    node.add("textStyles", adjusted);
  }

  private void drawTextStyleMenu(GuiGraphics graphics, int mouseX, int mouseY) {
    if (this.textStyleRect == null) {
      return;
    }
    // Lays out the menu rects before any of them is drawn or used for hover regions.
    layoutTextStyleMenuRects();
    drawFlyoutPanel(graphics, this.textStyleRect);
    int x = this.textStyleRect.x;
    int y = this.textStyleRect.y;
    int w = this.textStyleRect.width;
    graphics.drawString(this.font, DochiGameEditorText.translate("dochi.faction_editor.text.palette"),
        x + 16, y + 14, 0xFFA7FF70, false);
    graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.target_dialogue_text_6222c5"),
        x + 16, y + 32, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    graphics.drawString(this.font, tr("text_style_hex", "Hex color"), x + 16, y + 38,
        DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    if (this.textStyleHexRect != null) {
      boolean focused = isFocusedWidget(this.textStyleHexBox);
      graphics.fill(this.textStyleHexRect.x, this.textStyleHexRect.y,
          this.textStyleHexRect.x + this.textStyleHexRect.width,
          this.textStyleHexRect.y + this.textStyleHexRect.height,
          focused ? 0xFF162538 : 0xFF141B25);
      graphics.renderOutline(this.textStyleHexRect.x, this.textStyleHexRect.y,
          this.textStyleHexRect.width, this.textStyleHexRect.height,
          focused ? 0xFF9DC5FF : 0xFF5A6573);
      if (this.textStyleHexBox != null) {
        this.textStyleHexBox.render(graphics, mouseX, mouseY, 0.0F);
      }
    }
    drawTextStyleButton(graphics, this.textStyleCopyRect, tr("text_style_copy", "Copy"), mouseX, mouseY, 0xFF20252D);
    drawTextStyleButton(graphics, this.textStylePasteRect, tr("text_style_paste", "Paste"), mouseX, mouseY, 0xFF20252D);
    graphics.drawString(this.font, "R " + clamp(this.textStyleR, 0, 255), x + 16, y + 87,
        DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    graphics.drawString(this.font, "G " + clamp(this.textStyleG, 0, 255), x + 92, y + 87,
        DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    graphics.drawString(this.font, "B " + clamp(this.textStyleB, 0, 255), x + 168, y + 87,
        DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    // Forces full alpha so the swatch is always opaque.
    int color = 0xFF000000
        | ((this.textStyleR & 0xFF) << 16)
        | ((this.textStyleG & 0xFF) << 8)
        | (this.textStyleB & 0xFF);
    int swatchX = x + w - 134;
    int swatchY = y + 50;
    graphics.drawString(this.font, DochiGameEditorText.translate("dochi.hud_maker.hud.selected"),
        swatchX, swatchY - 14, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    graphics.fill(swatchX, swatchY, x + w - 16, swatchY + 34, color);
    graphics.renderOutline(swatchX, swatchY, x + w - 16 - swatchX, 34, 0xFF9DC5FF);
    graphics.drawString(this.font, textStyleHexColor(), swatchX + 8, swatchY + 12,
        textStyleReadableTextColor(), false);
    drawTextStylePalette(graphics);
    drawTextStyleToggle(graphics, this.textStyleBoldRect, "B", this.textStyleBold, mouseX, mouseY);
    drawTextStyleToggle(graphics, this.textStyleItalicRect, "I", this.textStyleItalic, mouseX, mouseY);
    drawTextStyleToggle(graphics, this.textStyleUnderlineRect, "U", this.textStyleUnderline, mouseX, mouseY);
    drawTextStyleToggle(graphics, this.textStyleStrikeRect, "S", this.textStyleStrike, mouseX, mouseY);
    drawTextStyleButton(graphics, this.textStyleApplyRect, "Apply", mouseX, mouseY, 0xFF2D4A34);
    drawTextStyleButton(graphics, this.textStyleClearRect, "Clear", mouseX, mouseY,
        this.textStyleClearPending ? 0xFF6A3030 : 0xFF4A2D34);
    drawTextStyleButton(graphics, this.textStyleCloseRect, "Close", mouseX, mouseY, 0xFF20252D);
    String guide = this.textStyleClearPending
        ? "Clear pending. Press Apply to remove style."
        : "Pick style, then press Apply to save it.";
    graphics.drawString(this.font, guide, x + 16, y + this.textStyleRect.height - 30,
        DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    // Drawn last so the tooltip sits above the menu.
    renderTextStyleButtonTooltip(graphics, mouseX, mouseY);
  }

  private void drawTextStylePalette(GuiGraphics graphics) {
    if (this.textStylePaletteRect == null) {
      return;
    }
    int step = 3;
    // Samples the palette at the top-left of each 3 px cell; the min calls clip the last row and
    // column to the rect.
    for (int py = 0; py < this.textStylePaletteRect.height; py += step) {
      for (int px = 0; px < this.textStylePaletteRect.width; px += step) {
        int rgb = textStyleColorFromPalette(px, py, this.textStylePaletteRect.width,
            this.textStylePaletteRect.height);
        graphics.fill(this.textStylePaletteRect.x + px, this.textStylePaletteRect.y + py,
            this.textStylePaletteRect.x + Math.min(this.textStylePaletteRect.width, px + step),
            this.textStylePaletteRect.y + Math.min(this.textStylePaletteRect.height, py + step),
            0xFF000000 | rgb);
      }
    }
    graphics.renderOutline(this.textStylePaletteRect.x, this.textStylePaletteRect.y,
        this.textStylePaletteRect.width, this.textStylePaletteRect.height, 0xFF9DC5FF);
  }

  private void drawTextStyleToggle(GuiGraphics graphics, BlueprintRect rect, String label, boolean active,
      int mouseX, int mouseY) {
    drawTextStyleButton(graphics, rect, label, mouseX, mouseY, active ? 0xFF345A32 : 0xFF20252D);
  }

  private void drawTextStyleButton(GuiGraphics graphics, BlueprintRect rect, String label, int mouseX, int mouseY,
      int baseFill) {
    if (rect == null) {
      return;
    }
    boolean hovered = rect.contains(mouseX, mouseY);
    int fill = hovered ? 0xFF2E4A70 : baseFill;
    DrmUiSkinRenderer.drawClientControl(graphics, rect.x, rect.y, rect.width, rect.height, true, hovered);
    // Centres the label but keeps it at least 4 px from the left edge when it is wider than the
    // button.
    int tx = rect.x + Math.max(4, (rect.width - this.font.width(label)) / 2);
    graphics.drawString(this.font, label, tx, rect.y + 7, 0xFFFFFFFF, false);
  }

  private void renderTextStyleButtonTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
    // Regions are rebuilt on every draw so hover areas follow the current layout; rects that are
    // null are skipped.
    this.hoverText.clearRegions();
    addTextStyleHover(this.textStyleBoldRect, "dochi.editor.hover.text_style.bold");
    addTextStyleHover(this.textStyleItalicRect, "dochi.editor.hover.text_style.italic");
    addTextStyleHover(this.textStyleUnderlineRect, "dochi.editor.hover.text_style.underline");
    addTextStyleHover(this.textStyleStrikeRect, "dochi.editor.hover.text_style.strikethrough");
    addTextStyleHover(this.textStyleCopyRect, "dochi_rpg_maker.editor.dialogue.text_style_copy_help");
    addTextStyleHover(this.textStylePasteRect, "dochi_rpg_maker.editor.dialogue.text_style_paste_help");
    addTextStyleHover(this.textStyleApplyRect, "dochi.editor.hover.text_style.apply");
    addTextStyleHover(this.textStyleClearRect, "dochi.editor.hover.text_style.clear");
    addTextStyleHover(this.textStyleCloseRect, "dochi.editor.hover.text_style.close");
    this.hoverText.render(graphics, this.font, mouseX, mouseY, editorWidth(), editorHeight(), false);
  }

  private void addTextStyleHover(BlueprintRect rect, String key) {
    if (rect == null) {
      return;
    }
    this.hoverText.addRegion(rect.x, rect.y, rect.width, rect.height,
        () -> DochiGameEditorText.translateIfKey(key, true));
  }

  private String textStyleHexColor() {
    return HexColorCode.formatRgb((clamp(this.textStyleR, 0, 255) << 16)
        | (clamp(this.textStyleG, 0, 255) << 8)
        | clamp(this.textStyleB, 0, 255));
  }

  private int textStyleReadableTextColor() {
    int r = clamp(this.textStyleR, 0, 255);
    int g = clamp(this.textStyleG, 0, 255);
    int b = clamp(this.textStyleB, 0, 255);
    // Weighted brightness picks dark or white text over the swatch; #A7FF70 gives about 212, so
    // dark text is used, while #0000FF gives 29, so white is used.
    int luminance = (int) (0.299F * r + 0.587F * g + 0.114F * b);
    return luminance > 150 ? 0xFF101116 : 0xFFFFFFFF;
  }

  private int textStyleColorFromPalette(int x, int y, int width, int height) {
    return EditorRgbPalette.colorAt(x, y, width, height);
  }

  private static float clampFloat(float value, float min, float max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Falls back when the text is not a valid hex colour.
   */
  private static int parseEditorHexColor(String value, int fallback) {
    Integer parsed = parseTextStyleHexInput(value);
    return parsed == null ? fallback : parsed;
  }

  static Integer parseTextStyleHexInput(String value) {
    return HexColorCode.parseRgb(value);
  }

  private void drawBlueprintPanel(GuiGraphics graphics, int x, int y, int width, int height) {
    graphics.fill(x, y, x + width, y + height, 0xE50B1C30);
    // The grid spacing follows the zoom but never drops below 8 px; at zoom 0.25 the step would be
    // 5 and is raised to 8.
    int step = Math.max(8, (int) Math.round(18.0D * this.blueprintZoom));
    for (int gx = x; gx < x + width; gx += step) {
      // Every fourth line is drawn brighter as a major line; at zoom 1 that is every 72 px.
      int color = ((gx - x) % Math.max(step, step * 4) == 0) ? 0x88478DFF : 0x33478DFF;
      graphics.fill(gx, y, gx + 1, y + height, color);
    }
    for (int gy = y; gy < y + height; gy += step) {
      int color = ((gy - y) % Math.max(step, step * 4) == 0) ? 0x88478DFF : 0x33478DFF;
      graphics.fill(x, gy, x + width, gy + 1, color);
    }
    graphics.renderOutline(x, y, width, height, 0xFF6FA8FF);
  }

  private void drawBlueprintArtwork(GuiGraphics graphics) {
    if (this.blueprintDetailRect != null) {
      drawPanel(graphics, this.blueprintDetailRect.x, this.blueprintDetailRect.y,
          this.blueprintDetailRect.width, this.blueprintDetailRect.height);
    }
    drawBlueprintLinks(graphics);
    for (BlueprintCard card : this.blueprintCards) {
      int fill = card.active ? 0xEE233758 : 0xEE252A33;
      int border = card.active ? 0xFF9DC5FF : 0xFF566173;
      graphics.fill(card.x, card.y, card.x + card.width, card.y + card.height, fill);
      if (card.active) {
        graphics.renderOutline(card.x - 3, card.y - 3, card.width + 6, card.height + 6, 0xFF4E8DFF);
        graphics.renderOutline(card.x - 1, card.y - 1, card.width + 2, card.height + 2, 0xFFBBD6FF);
      }
      graphics.renderOutline(card.x, card.y, card.width, card.height, border);
      graphics.fill(card.x + 8, card.y + card.height - 18, card.x + card.width - 8, card.y + card.height - 17,
        card.active ? 0xFF8DB7FF : 0xFF3A4558);
      this.completeLabels.drawParagraphs(graphics, this.font, card.name,
        List.of(
          DochiGameEditorText.literal(card.title),
          DochiGameEditorText.literal(card.meta),
          DochiGameEditorText.literal(card.text),
          DochiGameEditorText.literal(card.detail)),
          card.x + 10, card.y + 8, card.width - 20, card.height - 16,
          DrmUiTextColors.primary(), false, false, null, 1.0F);
    }
  }

  private void drawBlueprintLinks(GuiGraphics graphics) {
    // With duplicate card names, the later card wins as the link target.
    Map<String, BlueprintCard> byName = new HashMap<>();
    for (BlueprintCard card : this.blueprintCards) {
      byName.put(card.name, card);
    }
    for (BlueprintCard from : this.blueprintCards) {
      JsonObject node = nodeByName(from.name);
      // Only "start" nodes draw route links; choice actions of type "goto" draw links from any
      // node, in a different colour.
      if ("start".equals(nodeType(node))) {
        for (JsonElement element : DialogueDocument.array(node, "routes")) {
          if (element.isJsonObject()) {
            drawBlueprintLink(graphics, from,
              byName.get(DialogueDocument.string(element.getAsJsonObject(), "goto", "")), 0xFF4EC2A5);
          }
        }
      }
      for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
        if (!choiceElement.isJsonObject()) {
          continue;
        }
        for (JsonElement actionElement : DialogueDocument.array(choiceElement.getAsJsonObject(), "actions")) {
          if (actionElement.isJsonObject()) {
            JsonObject action = actionElement.getAsJsonObject();
            if ("goto".equals(DialogueDocument.string(action, "type", ""))) {
              drawBlueprintLink(graphics, from, byName.get(DialogueDocument.string(action, "value", "")), 0xFF7B8FDA);
            }
          }
        }
      }
    }
  }

  private void drawBlueprintLink(GuiGraphics graphics, BlueprintCard from, BlueprintCard to, int color) {
    // Unknown targets come back as null from the name map and are skipped, as are links from a
    // card to itself.
    if (from == null || to == null || from == to) {
      return;
    }
    int[] start = cardEdgePoint(from, to.centerX(), to.centerY());
    int[] end = cardEdgePoint(to, from.centerX(), from.centerY());
    drawDottedLine(graphics, start[0], start[1], end[0], end[1], color);
    graphics.fill(end[0] - 3, end[1] - 3, end[0] + 4, end[1] + 4, color);
  }

  // Point where the line from the card's center toward the target leaves the card's border.
  private int[] cardEdgePoint(BlueprintCard card, int targetX, int targetY) {
    double cx = card.centerX();
    double cy = card.centerY();
    double dx = targetX - cx;
    double dy = targetY - cy;
    // A target at the centre would make both divisions 0/0, so the centre itself is returned.
    if (Math.abs(dx) < 0.001D && Math.abs(dy) < 0.001D) {
      return new int[] {(int) Math.round(cx), (int) Math.round(cy)};
    }
    double halfW = card.width / 2.0D;
    double halfH = card.height / 2.0D;
    // Uses the smaller of the two scale factors so the point lands on whichever edge is hit first;
    // when dx or dy is 0 the double division gives infinity and the other axis wins. For a 100x40
    // card centred at (50,20) and a target at (250,20), the scale is 0.25 and the point is
    // (100,20).
    double scale = Math.min(Math.abs(halfW / dx), Math.abs(halfH / dy));
    return new int[] {(int) Math.round(cx + dx * scale), (int) Math.round(cy + dy * scale)};
  }

  private void drawDottedLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    double length = Math.sqrt(dx * dx + dy * dy);
    // Links shorter than a pixel are skipped, which also keeps the ratio below from dividing by
    // zero.
    if (length < 1.0D) {
      return;
    }
    // Places one 4x4 dot every 8 px from the start; the last dot falls on the end point only when
    // the length is a multiple of 8.
    for (double distance = 0; distance <= length; distance += 8.0D) {
      double ratio = distance / length;
      int x = (int) Math.round(x1 + dx * ratio);
      int y = (int) Math.round(y1 + dy * ratio);
      graphics.fill(x - 1, y - 1, x + 3, y + 3, color);
    }
  }

  private int blueprintScreenX(int worldX) {
    BlueprintRect graph = this.blueprintGraphRect;
    // Without a graph rect, the origin falls back to a fixed offset from the layout.
    int origin = graph == null ? layout().left + 18 : graph.x;
    // Zoom scales around the graph origin, so the origin stays fixed on screen; with origin 100,
    // worldX 200 and zoom 1.5 the result is 250.
    return origin + (int) Math.round((worldX - origin) * this.blueprintZoom);
  }

  private int blueprintScreenY(int worldY) {
    BlueprintRect graph = this.blueprintGraphRect;
    int origin = graph == null ? layout().top + 74 : graph.y;
    return origin + (int) Math.round((worldY - origin) * this.blueprintZoom);
  }

    /**
     * Never returns less than screenSpan, so zooming in does not shrink the span. With zoom 0.5,
     * 200 becomes 400; with zoom 2.0, 200 stays 200. Zoom below 0.05 counts as 0.05, which also
     * avoids dividing by zero.
     */
    private int blueprintWorldSpan(int screenSpan) {
        return Math.max(screenSpan, (int) Math.round((double) screenSpan / Math.max(0.05, blueprintZoom)));
    }

    /**
     * Maps a screen point into graph space around the graph's top-left corner. With origin 100,
     * screenX 300 and zoom 2.0 the result is 200. Before a graph rect exists, left + 18 is used as
     * the origin.
     */
    private double blueprintWorldX(double screenX) {
        BlueprintRect graph = blueprintGraphRect;
        int origin = graph == null ? layout().left + 18 : graph.x;
        return origin + (screenX - origin) / Math.max(0.05, blueprintZoom);
    }

    private double blueprintWorldY(double screenY) {
        BlueprintRect graph = blueprintGraphRect;
        int origin = graph == null ? layout().top + 74 : graph.y;
        return origin + (screenY - origin) / Math.max(0.05, blueprintZoom);
    }

    private void drawButtonHighlights(GuiGraphics graphics) {
        for (ButtonHighlight highlight : buttonHighlights) {
            drawHighlight(graphics, highlight);
        }
    }

    /**
     * Each highlight is drawn in exactly one pass: with the scrollable content when contentOnly is
     * true, with the fixed UI otherwise.
     */
    private void drawButtonHighlights(GuiGraphics graphics,
            Layout l, boolean contentOnly) {
        for (ButtonHighlight highlight : buttonHighlights) {
            if (isScrollableHighlight(highlight) == contentOnly) {
                drawHighlight(graphics, highlight);
            }
        }
    }

    /**
     * The try/finally makes sure the clip is always released, even when drawing throws. The two
     * rectangles are drawn 2 and 3 pixels outside the highlight.
     */
    private void drawHighlight(GuiGraphics graphics, ButtonHighlight highlight) {
        // Clip against the owning button when one is registered, otherwise against the highlight itself.
        int clip =
                completeClip(graphics, completeHighlightOwners.getOrDefault(highlight, null) == null
                                ? highlight : completeHighlightOwners.get(highlight).button
                );
        try {
            graphics.renderOutline(highlight.x - 2, highlight.y - 2, highlight.width + 4, highlight.height + 4, highlight.color);
            graphics.renderOutline(highlight.x - 3, highlight.y - 3, highlight.width + 6, highlight.height + 6, -2008117761);
        }
        finally {
            completeUnclip(graphics, clip);
        }
    }

    private void drawFixedLabels(GuiGraphics graphics, Layout l) {
        for (Label label : labels) {
            if (!isScrollableLabel(label, l)) {
                drawCompleteCaption(graphics, label);
            }
        }
    }

    private void drawContentLabels(GuiGraphics graphics, Layout l) {
        for (Label label : labels) {
            if (isScrollableLabel(label, l)) {
                drawCompleteCaption(graphics, label);
            }
        }
    }

    /**
     * Start of a vertical stack: path text, compatibility heading, buttons (+26), section tabs
     * (+30), then body (+24). With top 6 and both texts 9 high, this gives 95, 110, 136, 166 and
     * 190. Wrap widths never drop below 24.
     */
    private int compatibilityTop(Layout l) {
        int pathHeight = EditorLabelUi.height(font, DochiGameEditorText.literal(defaultSetFolder()), Math.max(24, l.mainWidth - 40));
        return l.top + 74 + pathHeight + 6;
    }

    private int compatibilityButtonsTop(Layout l) {
        int headingHeight = EditorLabelUi.height(font, DochiGameEditorText.translatable("dochi.editor.ui.global_compatibility_72fa09"), Math.max(24, l.mainWidth - 32));
        return compatibilityTop(l) + headingHeight + 6;
    }

    private int sectionTabsTop(Layout l) {
        return compatibilityButtonsTop(l) + 26;
    }

    private int contentOriginTop(Layout l) {
        return sectionTabsTop(l) + 30;
    }

    private int contentBodyTop(Layout l) {
        return contentOriginTop(l) + 24;
    }

    private int contentPanelBottom(Layout l) {
        return l.top + l.height - 12;
    }

    /**
     * Bounds are inclusive on all four sides, unlike inside(), which excludes the right and bottom
     * edges.
     */
    private boolean insideContentBody(double mouseX, double mouseY, Layout l) {
        return mouseX >= l.mainX && mouseX <= l.mainX + l.mainWidth
                && mouseY >= contentBodyTop(l) && mouseY <= contentPanelBottom(l);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private boolean isScrollableLabel(Label label, Layout l) {
        return scrollableLabels.contains(label);
    }

    private boolean isScrollableButton(StyledButton button, Layout l) {
        return scrollableButtons.contains(button);
    }

    // A highlight belongs to the scrollable content if it sits on a scrollable button (within a small tolerance).
    private boolean isScrollableHighlight(ButtonHighlight highlight) {
        // Height is not compared; x and y may differ by up to 2 and width by up to 4.
        for (StyledButton button : scrollableButtons) {
            if (Math.abs(button.x - highlight.x) <= 2 && Math.abs(button.y - highlight.y) <= 2
                    && Math.abs(button.width - highlight.width) <= 4) {
                return true;
            }
        }
        return false;
    }

    private boolean isScrollableWidget(GuiEventListener listener, Layout l) {
        return scrollableWidgets.contains(listener);
    }

    /**
     * True when the rect overlaps the main column horizontally and its unscrolled bottom edge (y +
     * pageScroll + height) reaches contentOriginTop.
     */
    private boolean isScrollableRect(int x, int y, int width, int height, Layout l) {
        if (x + width < l.mainX || x > l.mainX + l.mainWidth) {
            return false;
        }
        return y + pageScroll + height >= contentOriginTop(l);
    }

    /**
     * Coordinates are scaled by renderScale. Start edges are floored and end edges ceiled so
     * partial pixels stay inside. At scale 1.5, x1 11 becomes 16 and x2 21 becomes 32.
     */
    private void enableEditorScissor(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        double scale = renderScale();
        graphics.enableScissor((int) Math.floor(x1 * scale), (int) Math.floor(y1 * scale), (int) Math.ceil(x2 * scale), (int) Math.ceil(y2 * scale));
    }

    private void disableEditorScissor(GuiGraphics graphics) {
        graphics.disableScissor();
    }

    /**
     * The editor is at least 640x360, so on smaller screens left and top go negative. On a
     * 1000x600 screen with a 200-wide sidebar: width 988, left 6, mainX 222, mainWidth 764. A
     * collapsed sidebar is always 30 wide.
     */
    private Layout layout() {
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        int width = Math.max(640, screenWidth - 12);
        int height = Math.max(360, screenHeight - 12);
        int left = (screenWidth - width) / 2;
        int top = (screenHeight - height) / 2;
        int sidebarWidth = setsCollapsed ? 30 : clampSidebarWidth(sidebarWidthPreference, width);
        int gap = 8;
        int mainX = left + 8 + sidebarWidth + gap;
        int mainWidth = left + width - 8 - mainX;
        return new Layout(left, top, width, height, sidebarWidth, mainX, mainWidth);
    }

    /**
     * The upper bound is editorWidth - 520, capped at 420 but never below 136. At width 640 this
     * pins the sidebar to 136; at 988 the range is 136 to 420.
     */
    private int clampSidebarWidth(int requested, int editorWidth) {
        int maxForScreen = Math.max(136, Math.min(420, editorWidth - 520));
        return clamp(DialogueEditorUiState.clamp(requested), 136, maxForScreen);
    }

    /**
     * A 6-pixel strip starting 1 pixel past the sidebar's right edge, inside the 8-pixel gap
     * before the main column. It is at least 24 tall.
     */
    private BlueprintRect sidebarResizeRect(Layout l) {
        return new BlueprintRect(l.left + 8 + l.sidebarWidth + 1, l.top + 54, 6, Math.max(24, l.height - 70));
    }

    private BlueprintRect dialogueSetsPanelRect(Layout l) {
        return new BlueprintRect(l.left + 8, l.top + 50, l.sidebarWidth, l.height - 62);
    }

    /**
     * Desired width is measured from the sidebar's left edge minus the grab offset, so the bar
     * stays where it was grabbed instead of jumping to the cursor. With left 6 and offset 3,
     * mouseX 220 asks for 220 - 14 - 3 = 203.
     */
    private void updateSidebarResize(double mouseX, boolean force) {
        Layout current = layout();
        int requested = (int) Math.round(mouseX) - (current.left + 8) - sidebarResizeGrabOffsetX;
        int next = clampSidebarWidth(requested, current.width);
        if (next == sidebarWidthPreference) {
            return;
        }
        long now = System.nanoTime();
        // Throttle relayouts while dragging to roughly one per frame.
        if (!force && now - sidebarResizeLastLayoutNanos < 16_000_000L) {
            return;
        }
        sidebarResizeLastLayoutNanos = now;
        sidebarWidthPreference = next;
        // init rebuilds the layout. The pending node name is then written into the
        // "nodeName" box looked up after it.
        init();
        if (sidebarResizeHasPendingNodeName) {
            EditBox nodeName = boxes.get("nodeName");
            if (nodeName != null) {
                setBoxValue(nodeName, sidebarResizePendingNodeName);
            }
        }
    }

    private void drawSidebarResizeBar(GuiGraphics graphics, Layout l, int mouseX, int mouseY) {
        if (setsCollapsed) {
            return;
        }
        BlueprintRect rect = sidebarResizeRect(l);
        EditorResizeBarUi.draw(graphics, rect.x, rect.y, rect.width, rect.height, false, rect.contains(mouseX, mouseY), draggingSidebarResize);
    }

    private JsonObject currentNode() {
        return DialogueDocumentService.currentNode(draft);
    }

    private JsonObject nodeByName(String name) {
        return DialogueDocumentService.nodeByName(draft, name);
    }

    private String currentName() {
        return DialogueDocumentService.currentName(draft);
    }

    private List<String> nodeNames() {
        return DialogueDocumentService.nodeNames(draft);
    }

    private List<String> nodeNamesInSet(String setName) {
        return nodeNames();
    }

    private String nodeTypeLabel(JsonObject node) {
        return DochiGameEditorText.translate("dochi.dialogue_editor.node_type." + nodeType(node));
    }

    private String nodeType(JsonObject node) {
        return DialogueDocument.string(node, "type", "general");
    }

    /**
     * A stored speakerMode is accepted only as "npc" or "custom", after trimming and lowercasing.
     * Otherwise a blank title means "npc" and any title means "custom".
     */
    private String speakerMode(JsonObject node) {
        String mode = DialogueDocument.string(node, "speakerMode", "").trim().toLowerCase(Locale.ROOT);
        if ("npc".equals(mode) || "custom".equals(mode)) {
            return mode;
        }
        return DialogueDocument.string(node, "title", "").isBlank() ? "npc" : "custom";
    }

    private String speakerModeLabel(String mode) {
        return "npc".equals(mode) ? tr("npc_name", "NPC name") : tr("custom_title", "Custom title");
    }

    /**
     * Always writes back the resolved mode. Custom mode takes its title from the "nodeTitle"
     * field, falling back to the stored title. NPC mode keeps an existing title and only adds an
     * empty one when missing. titleTranslationKey is rewritten as a boolean, defaulting to false.
     */
    private void syncSpeakerFields(JsonObject node) {
        String mode = speakerMode(node);
        DialogueDocument.putString(node, "speakerMode", mode);
        if ("custom".equals(mode)) {
            DialogueDocument.putString(node, "title", fieldOr("nodeTitle", DialogueDocument.string(node, "title", "")));
        } else if (!node.has("title")) {
            DialogueDocument.putString(node, "title", "");
        }
        node.addProperty("titleTranslationKey", DialogueDocument.bool(node, "titleTranslationKey", false));
    }

    /**
     * sanitizeSetName never returns blank, so the loop returns on the first node when any exist.
     * "default_set" is reached only when selectedSetScope is blank and there are no nodes.
     */
    private String currentSetName() {
        String selectedRaw = DialogueDocument.string(draft.root(), "selectedSetScope", "");
        if (!selectedRaw.isBlank()) {
            return sanitizeSetName(selectedRaw);
        }
        for (String name : draft.nodes().keySet()) {
            String fromNode = sanitizeSetName(setNameOf(nodeByName(name)));
            if (!fromNode.isBlank()) {
                return fromNode;
            }
        }
        return "default_set";
    }

    private String setNameOf(JsonObject node) {
        return DialogueDocument.string(DialogueDocument.object(node, "meta"), "setName", "default_set");
    }

    /**
     * A blank name becomes "dialogue". Suffixes start at max(2, node count + 1): with three nodes
     * already including "dialogue", the first try is "dialogue_4".
     */
    private String uniqueNodeName(String preferred) {
        String base = sanitizeName(preferred);
        if (base.isBlank()) {
            base = "dialogue";
        }
        JsonObject nodes = draft.nodes();
        if (!nodes.has(base)) {
            return base;
        }
        int index = Math.max(2, nodes.size() + 1);
        String next;
        do {
            next = base + "_" + index++;
        }
        while (nodes.has(next));
        return next;
    }

    /**
     * Asking for a start node when the set already has one only selects the existing node; nothing
     * is created.
     */
    private void addNode(String type) {
        nodeSearch = "";
        linkedNodeAnchor = "";
        resetNodeFilterScroll();
        JsonObject nodes = draft.nodes();
        String setName = currentSetName();
        String existingStart = findStartNodeName(setName);
        if ("start".equals(type) && existingStart != null) {
            draft.root().addProperty("current", existingStart);
            resetNestedSelection();
            return;
        }
        String base = "start".equals(type) ? "start" : "dialogue";
        String name = uniqueNodeName(base);
        nodes.add(name, DialogueDocument.defaultNode(type, setName));
        draft.root().addProperty("current", name);
        enforceSingleStart();
        resetNestedSelection();
    }

    private void selectOrCreateStart() {
        nodeSearch = "";
        linkedNodeAnchor = "";
        resetNodeFilterScroll();
        String startName = findStartNodeName(currentSetName());
        if (startName != null) {
            draft.root().addProperty("current", startName);
            resetNestedSelection();
            return;
        }
        addNode("start");
    }

    /**
     * The last remaining node is never deleted. Selection moves to the first remaining name, and
     * "start" is used only if none are listed.
     */
    private void deleteCurrentNode() {
        JsonObject nodes = draft.nodes();
        if (nodes.size() <= 1) {
            return;
        }
        String current = currentName();
        nodes.remove(current);
        List<String> names = nodeNames();
        String next = names.isEmpty() ? "start" : names.get(0);
        draft.root().addProperty("current", next);
        resetNestedSelection();
    }

    private void renameCurrentNode(String rawName) {
        String nextName = sanitizeName(rawName);
        String oldName = currentName();
        JsonObject nodes = draft.nodes();
        // Blank names, unchanged names and names already in use are ignored.
        if (nextName.isBlank() || oldName.equals(nextName) || nodes.has(nextName)) {
            return;
        }
        // Rebuild the node map so the renamed node keeps its position.
        JsonObject replacement = new JsonObject();
        for (String key : nodes.keySet()) {
            replacement.add(oldName.equals(key) ? nextName : key, nodes.get(key));
        }
        draft.root().add("nodes", replacement);
        draft.root().addProperty("current", nextName);
        if (oldName.equals(linkedNodeAnchor)) {
            linkedNodeAnchor = nextName;
        }
        updateReferences(oldName, nextName);
    }

    /**
     * Any other start node in the set is demoted before this one is promoted. A new start node
     * gets one default route when it has none.
     */
    private void toggleCurrentNodeType() {
        JsonObject node = currentNode();
        String next = "start".equals(nodeType(node)) ? "general" : "start";
        String existingStart = findStartNodeName(currentSetName());
        if ("start".equals(next) && existingStart != null && !existingStart.equals(currentName())) {
            nodeByName(existingStart).addProperty("type", "general");
        }
        node.addProperty("type", next);
        if ("start".equals(next) && DialogueDocument.array(node, "routes").size() == 0) {
            DialogueDocument.array(node, "routes").add(DialogueDocument.defaultRoute(""));
        }
        enforceSingleStart();
        draft.clamp();
    }

    /**
     * The node literally named "start" is kept when it is a start node. Otherwise the first start
     * node in key order is kept. Every node is also stamped with the current set name, which is
     * read before any stamping happens.
     */
    private void enforceSingleStart() {
        JsonObject nodes = draft.nodes();
        String setName = currentSetName();
        String keep = null;
        if (nodes.has("start")) {
            JsonObject start = nodeByName("start");
            if ("start".equals(nodeType(start))) {
                keep = "start";
            }
        }
        // Loops over copies of the key set so the node map can change without disturbing
        // iteration.
        for (String name : new ArrayList<>(nodes.keySet())) {
            JsonObject node = nodeByName(name);
            DialogueDocument.object(node, "meta").addProperty("setName", setName);
            if (keep == null && "start".equals(nodeType(node))) {
                keep = name;
                if (DialogueDocument.array(node, "routes").size() == 0) {
                    DialogueDocument.array(node, "routes").add(DialogueDocument.defaultRoute(""));
                }
            }
        }
        // Demote every other start node and drop its routes.
        for (String name : new ArrayList<>(nodes.keySet())) {
            JsonObject node = nodeByName(name);
            if (!"start".equals(nodeType(node)) || name.equals(keep)) {
                continue;
            }
            node.addProperty("type", "general");
            JsonArray routes = DialogueDocument.array(node, "routes");
            while (routes.size() > 0) {
                routes.remove(0);
            }
        }
    }

    /**
     * A node named "start" wins. After that, the first start node of the set in key order is
     * returned, or null when the set has none.
     */
    private String findStartNodeName(String setName) {
        JsonObject nodes = draft.nodes();
        if (nodes.has("start") && "start".equals(nodeType(nodeByName("start"))) && setName.equals(setNameOf(nodeByName("start")))) {
            return "start";
        }
        for (String name : nodes.keySet()) {
            JsonObject node = nodeByName(name);
            if ("start".equals(nodeType(node)) && setName.equals(setNameOf(node))) {
                return name;
            }
        }
        return null;
    }

    /**
     * Rewrites both route "goto" targets and the "value" of choice actions whose type is "goto".
     * Non-object entries are skipped.
     */
    private void updateReferences(String oldName, String nextName) {
        for (String nodeName : draft.nodes().keySet()) {
            JsonObject node = nodeByName(nodeName);
            for (JsonElement routeElement : DialogueDocument.array(node, "routes")) {
                if (!routeElement.isJsonObject()) {
                    continue;
                }
                JsonObject route = routeElement.getAsJsonObject();
                if (oldName.equals(DialogueDocument.string(route, "goto", ""))) {
                    route.addProperty("goto", nextName);
                }
            }
            for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
                if (!choiceElement.isJsonObject()) {
                    continue;
                }
                JsonArray actions = DialogueDocument.array(choiceElement.getAsJsonObject(), "actions");
                for (JsonElement actionElement : actions) {
                    if (!actionElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject action = actionElement.getAsJsonObject();
                    if ("goto".equals(DialogueDocument.string(action, "type", "")) && oldName.equals(DialogueDocument.string(action, "value", ""))) {
                        action.addProperty("value", nextName);
                    }
                }
            }
        }
    }

    /**
     * Returns null when there are no choices. Otherwise choiceIndex is clamped and stored back, so
     * it stays in range afterward.
     */
    private JsonObject selectedChoice() {
        JsonArray choices = DialogueDocument.array(currentNode(), "choice");
        if (choices.size() == 0) {
            return null;
        }
        choiceIndex = clampIndex(choiceIndex, choices.size());
        return choiceAt(choices, choiceIndex);
    }

    private JsonObject choiceAt(JsonArray choices, int index) {
        return DialogueDocumentService.choiceAt(choices, index);
    }

    private JsonObject conditionAt(JsonArray conditions, int index) {
        return DialogueDocumentService.conditionAt(conditions, index);
    }

    private JsonObject objectAt(JsonArray array, int index, JsonObject fallback) {
        return DialogueDocumentService.objectAt(array, index, fallback);
    }

    /**
     * The registry is cut down to exactly one entry, and every node is moved into that set.
     */
    private void ensureSet(String rawName) {
        String name = sanitizeSetName(rawName);
        draft.root().addProperty("selectedSetScope", name);
        JsonArray sets = DialogueDocument.array(draft.root(), "setRegistry");
        while (sets.size() > 0) {
            sets.remove(0);
        }
        sets.add(name);
        for (String nodeName : draft.nodes().keySet()) {
            DialogueDocument.object(nodeByName(nodeName), "meta").addProperty("setName", name);
        }
    }

    private void normalizeSingleSet() {
        ensureSet(currentSetName());
    }

    private static String sanitizeSetName(String rawName) {
        String name = setFolderName(rawName);
        return name.isBlank() ? "default_set" : name;
    }

    private String setSummary() {
        return currentSetName();
    }

    /**
     * Also clears the clipboard, so a copied list does not carry over to another node.
     */
    private void resetNestedSelection() {
        clipboardList = "";
        clipboardOwner = "";
        nodeConditionIndex = 0;
        routeIndex = 0;
        routeConditionIndex = 0;
        choiceIndex = 0;
        choiceConditionIndex = 0;
        actionIndex = 0;
    }

    /**
     * Any owner other than "node" or "route" is treated as a choice.
     */
    private int conditionIndex(String owner) {
        return switch (owner) {
            case "node" -> nodeConditionIndex;
            case "route" -> routeConditionIndex;
            default -> choiceConditionIndex;
        };
    }

    /**
     * Negative indexes are stored as 0.
     */
    private void setConditionIndex(String owner, int index) {
        if ("node".equals(owner)) {
            nodeConditionIndex = Math.max(0, index);
        }
        else if ("route".equals(owner)) {
            routeConditionIndex = Math.max(0, index);
        }
        else {
            choiceConditionIndex = Math.max(0, index);
        }
    }

    private String conditionFieldPrefix(String owner) {
        return switch (owner) {
            case "node" -> "nodeCond";
            case "route" -> "routeCond";
            default -> "choiceCond";
        };
    }

    private String[] opsForConditionType(JsonObject condition) {
        return DialogueConditionPanel.opsFor(condition);
    }

    private String[] conditionTypeValues() {
        return DialogueConditionPanel.typeValues(ftbCompatibilityEnabled());
    }

    private String normalizeConditionType(String type) {
        return DialogueConditionPanel.normalizeType(type);
    }

    private String normalizeActionType(String type) {
        return DialogueActionPanel.normalizeType(type);
    }

    private String[] actionTypeValues() {
        return DialogueActionPanel.typeValues(this.ftbCompatibilityEnabled(), this.geckoCompatibilityEnabled());
    }

    private String[] routeActionTypeValues() {
        return DialogueActionPanel.routeTypeValues(this.ftbCompatibilityEnabled(), this.geckoCompatibilityEnabled());
    }

    /**
     * With FTB compatibility on, the array is returned unchanged, nulls included. With it off,
     * nulls and every value starting with "ftb" are dropped.
     */
    private String[] filterFtbValues(String[] values) {
        return this.ftbCompatibilityEnabled() ? values : java.util.Arrays.stream(values)
            .filter(value -> value != null && !value.startsWith("ftb"))
            .toArray(String[]::new);
    }

    /**
     * Condition key selects count as item pickers only when their condition type normalizes to
     * "item". The three fixed keys always do.
     */
    private boolean isSharedItemSelectKey(String key) {
        if (java.util.Set.of("route.itemId", "action.itemId", "choiceFx.itemId").contains(key)) {
            return true;
        }
        return key.endsWith("Cond.key")
            && "item".equals(this.normalizeConditionType(DialogueDocument.string(this.selectObject(key), "type", "")));
    }

    /**
     * Each key maps to the values offered in the select flyout. goto targets list only nodes of
     * the current set. Unknown keys give addon JSON ids when they are addon keys, else an empty
     * array.
     */
    private String[] selectValues(String key) {
        return switch (key) {
            case "route.mode", "choice.conditionMode" -> LOGIC_MODES;
            case "route.actionType" -> this.routeActionTypeValues();
            case "route.linkMode", "action.linkMode" -> LINK_MODES;
            case "route.goto" -> this.nodeNamesInSet(this.currentSetName()).toArray(String[]::new);
            case "route.shop" -> this.shopIds(key);
            case "route.teleporter" -> this.teleporterIds(key);
            case "route.itemId" -> this.itemIds();
            case "route.itemOp" -> ACTION_ITEM_OPS;
            case "route.factionOp" -> ACTION_FACTION_OPS;
            case "route.advancementOp" -> ACTION_ADVANCEMENT_OPS;
            case "route.advancement" -> EditorValueProvider.advancementIds();
            case "route.op" -> ACTION_TAG_OPS;
            case "route.quest" -> this.ftbQuestIds();
            case "route.playback" -> ACTION_GECKO_PLAYBACK;
            case "nodeCond.type", "routeCond.type", "choiceCond.type" -> this.conditionTypeValues();
            case "nodeCond.op", "routeCond.op", "choiceCond.op" -> opsForConditionType(this.selectObject(key));
            case "nodeCond.scope", "routeCond.scope", "choiceCond.scope" -> DialogueConditionPanel.scopeValues("cnpc_stored_data");
            case "nodeCond.valueType", "routeCond.valueType", "choiceCond.valueType" -> DialogueConditionPanel.valueTypeValues("cnpc_stored_data");
            case "nodeCond.key", "routeCond.key", "choiceCond.key" -> this.conditionKeyValues(this.selectObject(key));
            case "action.quest" -> this.ftbQuestIds();
            case "action.type" -> this.actionTypeValues();
            case "action.value" -> this.nodeNamesInSet(this.currentSetName()).toArray(String[]::new);
            case "action.shop" -> this.shopIds(key);
            case "action.teleporter" -> this.teleporterIds(key);
            case "action.itemId" -> this.itemIds();
            case "action.itemOp" -> ACTION_ITEM_OPS;
            case "action.factionOp" -> ACTION_FACTION_OPS;
            case "action.advancementOp" -> ACTION_ADVANCEMENT_OPS;
            case "action.advancement" -> EditorValueProvider.advancementIds();
            case "action.op" -> ACTION_TAG_OPS;
            case "action.playback" -> ACTION_GECKO_PLAYBACK;
            case "action.moneyOp" -> MONEY_OPS;
            case "guiSource" -> GUI_SOURCES;
            case "choiceFx.editorType" -> CHOICE_FX_TYPES;
            case "choiceFx.itemId" -> this.itemIds();
            case "textSound.id", "choiceSound.soundId" -> this.soundAssetIds();
            default -> this.isAddonJsonSelectKey(key) ? this.addonServerJsonIds(key) : new String[0];
        };
    }
    private String soundFilterQuery = "";
    private Set<String> soundFilterNamespaces = Set.of();
    /**
     * Filters the open select list by the search text and, for sound keys, by the chosen
     * namespaces. FTB quest keys take their own path and are never cached. For a sound key with an
     * empty namespace selection, every value is dropped.
     */
    private String[] filteredSelectValues(String[] values) {
        String query = DialogueEditorScreen.firstNonBlank(this.fieldOr("selectSearch", this.selectFlyoutSearch), "").trim().toLowerCase(java.util.Locale.ROOT);
        // Sound lists are large, so the last filtered result is reused while inputs are unchanged.
        if (this.isSoundSelectKey(this.selectFlyoutKey) && values == this.soundFilterSource && query.equals(this.soundFilterQuery) && this.selectedSoundNamespaces.equals(this.soundFilterNamespaces)) {
            return this.soundFilterResult;
        }
        java.util.Set<String> namespaces = this.isSoundSelectKey(this.selectFlyoutKey) ? new LinkedHashSet<>(this.soundNamespaces(values)) : Set.of();
        if (this.isFtbQuestSelectKey(this.selectFlyoutKey)) {
            return this.filteredFtbQuestValues(values, query);
        }
        // A blank query with every namespace selected returns the input array itself, and this
        // path skips the cache.
        if (query.isBlank() && (namespaces.isEmpty() || this.selectedSoundNamespaces.containsAll(namespaces))) {
            return values;
        }
        java.util.List<String> out = new ArrayList<>();
        for (String value : values) {
            if (value == null || !(namespaces.isEmpty() || this.selectedSoundNamespaces.contains(this.soundNamespace(value))) || !(query.isBlank() || this.selectSearchText(value).contains(query))) continue;
            out.add(value);
        }
        String[] result = out.toArray(String[]::new);
        if (this.isSoundSelectKey(this.selectFlyoutKey)) {
            this.soundFilterSource = values;
            this.soundFilterQuery = query;
            // This snapshots the selection, because selectedSoundNamespaces is mutated in place by
            // the toggles. Storing the live set would make the cache key change along with it and
            // hide real changes.
            this.soundFilterNamespaces = Set.copyOf(this.selectedSoundNamespaces);
            this.soundFilterResult = result;
        }
        return result;
    }

    private String[] filteredFtbQuestValues(String[] values, String query) {
        if (query == null || query.isBlank()) {
            return values;
        }
        java.util.List<String> out = new ArrayList<>();
        for (String value : values) {
            if (value == null) continue;
            String raw = value.toLowerCase(java.util.Locale.ROOT);
            if (!raw.contains(query) && !this.ftbQuestTitle(value).toLowerCase(java.util.Locale.ROOT).contains(query)) continue;
            out.add(value);
            // Matches are capped at 160. A blank query returns the full, uncapped list.
            if (out.size() >= FTB_SEARCH_RESULT_LIMIT) break;
        }
        return out.toArray(String[]::new);
    }

    /**
     * For quest and action-type lists, the search matches both the raw id and its shown label. For
     * example, a query can hit a translated action name.
     */
    private String selectSearchText(String value) {
        String raw = value == null ? "" : value;
        if (this.isFtbQuestSelectKey(this.selectFlyoutKey) || this.isActionTypeSelectKey(this.selectFlyoutKey)) {
            return (raw + " " + this.displaySelectValue(this.selectFlyoutKey, raw)).toLowerCase(java.util.Locale.ROOT);
        }
        return raw.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Quest ids show their quest title, and playback modes show translated "playback.<mode>" text.
     * Action types show the registry label, or the raw id if unregistered or blank.
     */
    private String displaySelectValue(String key, String value) {
        String raw = value == null ? "" : value;
        if (this.isFtbQuestSelectKey(key)) {
            return this.ftbQuestTitle(raw);
        }
        if ("route.playback".equals(key) || "action.playback".equals(key)) {
            return this.tr("playback." + raw, raw);
        }
        if (this.isActionTypeSelectKey(key)) {
            return DialogueActionRegistry.find(raw)
                .map(type -> DochiGameEditorText.translateIfKey(type.label()))
                .filter(label -> !label.isBlank())
                .orElse(raw);
        }
        return raw;
    }

    private boolean isActionTypeSelectKey(String key) {
        return "route.actionType".equals(key) || "action.type".equals(key);
    }

    /**
     * Shows "label - description", or the label alone when the description is blank. An
     * unregistered type shows its raw name, and null shows "".
     */
    private String addonActionHelp(String type) {
        return DialogueActionRegistry.find(type)
            .map(descriptor -> {
                String label = DochiGameEditorText.translateIfKey(descriptor.label());
                String description = DochiGameEditorText.translateIfKey(descriptor.description());
                return description.isBlank() ? label : label + " - " + description;
            })
            .orElse(type == null ? "" : type);
    }

    /**
     * This has a side effect. A stored filter whose namespace is absent from values is cleared, so
     * later reads see "".
     */
    private String validSoundNamespaceFilter(String[] values) {
        if (this.selectSoundNamespaceFilter == null || this.selectSoundNamespaceFilter.isBlank()) {
            return "";
        }
        List<String> namespaces = this.soundNamespaces(values);
        for (String namespace : namespaces) {
            if (!this.selectSoundNamespaceFilter.equals(namespace)) continue;
            return this.selectSoundNamespaceFilter;
        }
        this.selectSoundNamespaceFilter = "";
        return "";
    }

    /**
     * Shows "All" when there are no namespaces or all are selected. Otherwise it shows selection
     * size over namespace count, e.g. 2/5. The numerator counts the whole selection set, including
     * namespaces not in values.
     */
    private String soundNamespaceFilterLabel(String[] values) {
        List<String> namespaces = this.soundNamespaces(values);
        if (namespaces.isEmpty() || this.selectedSoundNamespaces.containsAll(namespaces)) {
            return this.tr("sound_filter.all", "All");
        }
        return this.selectedSoundNamespaces.size() + "/" + namespaces.size();
    }

    /**
     * An empty namespace list never counts as all selected, so toggling all on it just clears the
     * selection.
     */
    private boolean allSoundNamespacesSelected(String[] values) {
        List<String> namespaces = this.soundNamespaces(values);
        return !namespaces.isEmpty() && this.selectedSoundNamespaces.containsAll(namespaces);
    }

    /**
     * If everything is selected, this deselects all. Otherwise it replaces the selection with
     * exactly the current namespaces, which drops entries not in values.
     */
    private void toggleAllSoundNamespaces(String[] values) {
        List<String> namespaces = this.soundNamespaces(values);
        if (this.allSoundNamespacesSelected(values)) {
            this.selectedSoundNamespaces.clear();
        } else {
            this.selectedSoundNamespaces.clear();
            this.selectedSoundNamespaces.addAll(namespaces);
        }
    }

    private void toggleSoundNamespace(String namespace) {
        String clean = namespace == null ? "" : namespace.trim();
        if (clean.isBlank()) {
            return;
        }
        // Set.add returns false when already present, so a second toggle of the same namespace
        // removes it. Blank names are ignored.
        if (!this.selectedSoundNamespaces.add(clean)) {
            this.selectedSoundNamespaces.remove(clean);
        }
    }

    /**
     * Cycles "" -> first -> ... -> last -> "". For [minecraft, foo]: "" -> minecraft -> foo -> "".
     * A value no longer in the list resets to "".
     */
    private void cycleSoundNamespaceFilter(String[] values) {
        List<String> namespaces = this.soundNamespaces(values);
        if (namespaces.isEmpty()) {
            this.selectSoundNamespaceFilter = "";
            return;
        }
        if (this.selectSoundNamespaceFilter == null || this.selectSoundNamespaceFilter.isBlank()) {
            this.selectSoundNamespaceFilter = namespaces.get(0);
            return;
        }
        int index = namespaces.indexOf(this.selectSoundNamespaceFilter);
        this.selectSoundNamespaceFilter = index < 0 || index + 1 >= namespaces.size() ? "" : namespaces.get(index + 1);
    }

    /**
     * This reuses the static namespace cache only when handed the cached sound id array itself and
     * that cache is non-empty. That path returns an immutable list. Otherwise namespaces are
     * deduplicated in first-seen order into a mutable list.
     */
    private List<String> soundNamespaces(String[] values) {
        if (values == cachedSoundAssetIds && cachedSoundNamespaces.length > 0) {
            return java.util.List.of(cachedSoundNamespaces);
        }
        LinkedHashSet<String> namespaces = new LinkedHashSet<>();
        for (String value : values) {
            String namespace = this.soundNamespace(value);
            if (namespace.isBlank()) continue;
            namespaces.add(namespace);
        }
        return new ArrayList<>(namespaces);
    }

    private String[] soundNamespaceArray(String[] values) {
        LinkedHashSet<String> namespaces = new LinkedHashSet<>();
        for (String value : values) {
            String namespace = this.soundNamespace(value);
            if (!namespace.isBlank()) {
                namespaces.add(namespace);
            }
        }
        return namespaces.toArray(String[]::new);
    }

    /**
     * A leading colon, as in ":step" (split 0), also maps to "minecraft". "foo:bar" gives "foo".
     */
    private String soundNamespace(String value) {
        if (value == null) {
            return "";
        }
        // 58 is ':'; ids without a namespace belong to "minecraft".
        int split = value.indexOf(58);
        return split <= 0 ? "minecraft" : value.substring(0, split).trim();
    }

    private void syncSelectSearchField() {
        this.selectFlyoutSearch = DialogueEditorScreen.firstNonBlank(this.fieldOr("selectSearch", this.selectFlyoutSearch), "").trim();
    }

    /**
     * Blank or missing field text falls back to "1" for both volume and pitch.
     */
    private void syncSelectSoundFields() {
        this.selectSoundVolume = DialogueEditorScreen.firstNonBlank(this.fieldOr("selectSoundVolume", this.selectSoundVolume), "1").trim();
        this.selectSoundPitch = DialogueEditorScreen.firstNonBlank(this.fieldOr("selectSoundPitch", this.selectSoundPitch), "1").trim();
    }

    /**
     * Text sounds store volume under "vol" and choice sounds under "volume". This must stay in
     * step with applySelectSoundFields.
     */
    private String soundVolumeForSelect(String key) {
        JsonObject sound = this.selectObject(key);
        if (sound == null) {
            return "1";
        }
        return "textSound.id".equals(key) ? DialogueDocument.string(sound, "vol", "1") : DialogueDocument.string(sound, "volume", "1");
    }

    private String soundPitchForSelect(String key) {
        JsonObject sound = this.selectObject(key);
        return sound == null ? "1" : DialogueDocument.string(sound, "pitch", "1");
    }

    /**
     * Writes the flyout volume and pitch back to the target sound, with blank fields written as
     * "1". This does nothing when no sound object is selected.
     */
    private void applySelectSoundFields(String key) {
        JsonObject sound = this.selectObject(key);
        if (sound == null) {
            return;
        }
        if ("textSound.id".equals(key)) {
            this.putNumberOrString(sound, "vol", DialogueEditorScreen.firstNonBlank(this.selectSoundVolume, "1"));
        } else {
            this.putNumberOrString(sound, "volume", DialogueEditorScreen.firstNonBlank(this.selectSoundVolume, "1"));
        }
        this.putNumberOrString(sound, "pitch", DialogueEditorScreen.firstNonBlank(this.selectSoundPitch, "1"));
    }

    private boolean isWideSelectKey(String key) {
        return this.isSoundSelectKey(key) || this.isItemSelectKey(key) || this.isFtbQuestSelectKey(key) || this.isAddonJsonSelectKey(key);
    }

    private boolean isItemSelectKey(String key) {
        return "choiceFx.itemId".equals(key) || "action.itemId".equals(key) || "route.itemId".equals(key);
    }

    /**
     * Condition key selects always count as quest selects here, whatever the condition type.
     */
    private boolean isFtbQuestSelectKey(String key) {
        return "nodeCond.key".equals(key) || "routeCond.key".equals(key) || "choiceCond.key".equals(key) || "route.quest".equals(key) || "action.quest".equals(key);
    }

    private String selectTitle(String key) {
        return switch (key) {
            case "route.mode" -> "route mode";
            case "route.actionType" -> "route action";
            case "route.linkMode", "action.linkMode" -> "link mode";
            case "route.goto" -> "route target";
            case "route.shop", "action.shop" -> "shop JSON";
            case "route.itemId", "action.itemId" -> "item asset";
            case "route.itemOp", "action.itemOp" -> "item op";
            case "route.factionOp", "action.factionOp" -> "faction op";
            case "route.advancementOp", "action.advancementOp" -> "advancement op";
            case "route.op", "action.op" -> "action op";
            case "route.playback", "action.playback" -> this.tr("gecko_playback", "playback");
            case "route.quest" -> "FTB quest";
            case "choice.conditionMode" -> "choice condition mode";
            case "nodeCond.type", "routeCond.type", "choiceCond.type" -> "condition type";
            case "nodeCond.op", "routeCond.op", "choiceCond.op" -> "condition op";
            case "nodeCond.key", "routeCond.key", "choiceCond.key", "action.quest" -> "FTB quest";
            case "action.type" -> this.tr("action_type", "Action type");
            case "action.value" -> "goto node";
            case "action.moneyOp" -> "money op";
            case "guiSource" -> "GUI type";
            case "choiceFx.editorType" -> "choice FX type";
            case "choiceFx.itemId" -> "item asset";
            case "textSound.id", "choiceSound.soundId" -> "sound asset";
            default -> {
                DialogueActionJsonPicker picker = this.addonJsonPicker(key);
                yield picker == null ? key : DochiGameEditorText.translateIfKey(picker.label());
            }
        };
    }

    /**
     * The result is empty when the key has no target object.
     */
    private String currentSelectValue(String key) {
        JsonObject object = this.selectObject(key);
        if (object == null) {
            return "";
        }
        return DialogueDocument.string(object, this.selectProperty(key), this.selectFallback(key));
    }

    /**
     * Resolves which JSON object a select key edits. The result is null when the owning route,
     * choice, condition or FX is not selected, and for any key not listed.
     */
    private JsonObject selectObject(String key) {
        return switch (key) {
            case "route.mode", "route.actionType", "route.linkMode", "route.goto", "route.shop", "route.teleporter", "route.op", "route.moneyOp", "route.quest", "route.itemId", "route.itemOp", "route.factionOp", "route.advancementOp", "route.advancement", "route.playback" -> this.selectedRoute();
            case "route.addonJson" -> this.selectedRoute();
            case "choice.conditionMode" -> this.selectedChoice();
            case "nodeCond.type", "nodeCond.op", "nodeCond.key", "nodeCond.scope", "nodeCond.valueType" ->
                this.conditionAtOrNull(DialogueDocument.array(this.currentNode(), "conditions"), this.nodeConditionIndex);
            case "routeCond.type", "routeCond.op", "routeCond.scope", "routeCond.valueType" -> {
                JsonObject route = this.selectedRoute();
                yield route == null ? null : this.conditionAtOrNull(DialogueDocument.array(route, "conditions"), this.routeConditionIndex);
            }
            case "routeCond.key" -> {
                JsonObject route = this.selectedRoute();
                yield route == null ? null : this.conditionAtOrNull(DialogueDocument.array(route, "conditions"), this.routeConditionIndex);
            }
            case "choiceCond.type", "choiceCond.op", "choiceCond.key", "choiceCond.scope", "choiceCond.valueType" -> {
                JsonObject choice = this.selectedChoice();
                yield choice == null ? null : this.conditionAtOrNull(DialogueDocument.array(choice, "conditions"), this.choiceConditionIndex);
            }
            case "action.type", "action.linkMode", "action.value", "action.shop", "action.teleporter", "action.op", "action.moneyOp", "action.quest", "action.itemId", "action.itemOp", "action.factionOp", "action.advancementOp", "action.advancement", "action.playback" -> this.selectedAction();
            case "action.addonJson" -> this.selectedAction();
            case "guiSource" -> DialogueDocument.object(this.draft.root(), "dialogueDefaultGui");
            case "choiceFx.editorType" -> this.selectedChoiceFx();
            case "choiceFx.itemId" -> this.selectedChoiceItem();
            case "textSound.id" -> this.selectedTextSound();
            case "choiceSound.soundId" -> this.selectedChoiceSound();
            default -> null;
        };
    }

    private JsonObject selectedChoiceFx() {
        JsonObject choice = this.selectedChoice();
        return choice != null && choice.has("fx") && choice.get("fx").isJsonObject() ? choice.get("fx").getAsJsonObject() : null;
    }

    /**
     * currentNode is used without a null check. A non-object "textFx" yields null.
     */
    private JsonObject selectedTextSound() {
        JsonObject node = this.currentNode();
        return node.has("textFx") && node.get("textFx").isJsonObject() ? this.firstTextSoundFx(node.get("textFx").getAsJsonObject()) : null;
    }

    /**
     * A choice sound is returned only when the FX editor type is "sound". The same gating by
     * "item" applies to choice items.
     */
    private JsonObject selectedChoiceSound() {
        JsonObject fx = this.selectedChoiceFx();
        return fx != null && "sound".equals(this.choiceFxEditorType(fx)) ? this.firstChoiceSoundFx(fx) : null;
    }

    private JsonObject selectedChoiceItem() {
        JsonObject fx = this.selectedChoiceFx();
        return fx != null && "item".equals(this.choiceFxEditorType(fx)) ? this.firstChoiceItemFx(fx) : null;
    }

    /**
     * Returns null when the node has no routes. Otherwise routeIndex is resolved through objectAt
     * with a blank default route as fallback.
     */
    private JsonObject selectedRoute() {
        JsonArray routes = DialogueDocument.array(this.currentNode(), "routes");
        if (routes.size() == 0) {
            return null;
        }
        return this.objectAt(routes, this.routeIndex, DialogueDocument.defaultRoute(""));
    }

    /**
     * Returns null without a selected choice or when it has no actions. The fallback handed to
     * objectAt is a goto action with an empty target.
     */
    private JsonObject selectedAction() {
        JsonObject choice = this.selectedChoice();
        if (choice == null) {
            return null;
        }
        JsonArray actions = DialogueDocument.array(choice, "actions");
        if (actions.size() == 0) {
            return null;
        }
        return this.objectAt(actions, this.actionIndex, DialogueDocument.defaultAction("goto", ""));
    }

    /**
     * Any owner other than "node" or "route" is treated as the selected choice. Without a route or
     * choice, a new detached array is returned, so anything added to it is not stored in the
     * draft.
     */
    private JsonArray conditionsForOwner(String owner) {
        if ("node".equals(owner)) {
            return DialogueDocument.array(this.currentNode(), "conditions");
        }
        if ("route".equals(owner)) {
            JsonObject route = this.selectedRoute();
            return route == null ? new JsonArray() : DialogueDocument.array(route, "conditions");
        }
        JsonObject choice = this.selectedChoice();
        return choice == null ? new JsonArray() : DialogueDocument.array(choice, "conditions");
    }

    private int conditionRowsForOwner(String owner) {
        int count = 0;
        for (ConditionRow row : conditionRows) {
            if (row.owner.equals(owner)) {
                count++;
            }
        }
        return count;
    }

    private JsonObject conditionAtOrNull(JsonArray array, int index) {
        // An empty array returns null without calling conditionAt. Otherwise the index is passed
        // through unchanged.
        return array.size() == 0 ? null : conditionAt(array, index);
    }

    private String selectProperty(String key) {
        DialogueActionJsonPicker addon = addonJsonPicker(key);
        if (addon != null) {
            return addon.property();
        }
        int dot = key.lastIndexOf('.');
        // The part after the last dot names the JSON property, so "routeCond.type" becomes "type"
        // and a key with no dot is used whole.
        return dot < 0 ? key : key.substring(dot + 1);
    }

    private String selectFallback(String key) {
        DialogueActionJsonPicker addon = addonJsonPicker(key);
        if (addon != null) {
            return addon.defaultValue();
        }
        // Addon pickers override these defaults. Any unknown key defaults to "".
        return switch (key) {
            case "route.mode", "choice.conditionMode" -> "and";
            case "route.actionType", "action.type" -> "goto";
            case "route.goto" -> "";
            case "route.shop", "action.shop" -> "bound";
            case "route.teleporter", "action.teleporter" -> "default_teleporter_set.json";
            case "action.value" -> "";
            case "route.linkMode", "action.linkMode" -> "internal";
            case "nodeCond.type", "routeCond.type", "choiceCond.type" -> "tag";
            case "nodeCond.op", "routeCond.op", "choiceCond.op" -> "has";
            case "nodeCond.scope", "routeCond.scope", "choiceCond.scope" -> "player";
            case "nodeCond.valueType", "routeCond.valueType", "choiceCond.valueType" -> "auto";
            case "route.op", "route.moneyOp", "route.factionOp", "action.op", "action.moneyOp", "action.factionOp" -> "add";
            case "route.itemOp", "action.itemOp" -> "give";
            case "route.advancementOp", "action.advancementOp" -> "grant";
            case "route.itemId", "action.itemId" -> "minecraft:stone";
            case "route.playback", "action.playback" -> "once";
            case "guiSource" -> "default";
            case "choiceFx.editorType" -> "image";
            case "choiceFx.itemId" -> "minecraft:stone";
            case "textSound.id", "choiceSound.soundId" -> "minecraft:block.note_block.pling";
            default -> "";
        };
    }

    private String[] itemIds() {
        return EditorValueProvider.itemIds();
    }

    private String[] conditionKeyValues(JsonObject condition) {
        // A missing condition is treated as type "tag", which offers no suggestions.
        String type = condition == null ? "tag" : normalizeConditionType(DialogueDocument.string(condition, "type", "tag"));
        return switch (type) {
            case "item" -> EditorValueProvider.itemIds();
            case "advancement" -> EditorValueProvider.advancementIds();
            case "ftb", "ftb_task" -> ftbQuestIds();
            default -> new String[0];
        };
    }

    private String[] ftbQuestIds() {
        FtbQuestEntry[] entries = ftbQuestEntries();
        String[] ids = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            ids[i] = entries[i].id;
        }
        return ids;
    }

    private FtbQuestEntry[] ftbQuestEntries() {
        // Cached for the life of this screen, even when empty. A quest file that loads after the
        // first lookup is not picked up until a new screen is created.
        if (ftbQuestCache != null) {
            return ftbQuestCache;
        }
        Map<String, FtbQuestEntry> entries = new LinkedHashMap<>();
        collectRuntimeFtbQuestEntries(entries);
        List<FtbQuestEntry> sorted = new ArrayList<>(entries.values());
        // Sorted case-insensitively by title, or by id when the title is blank. Equal keys are
        // then ordered by id, so the order is stable.
        sorted.sort(Comparator.comparing((FtbQuestEntry entry) -> firstNonBlank(entry.title, entry.id).toLowerCase(Locale.ROOT))
                .thenComparing(entry -> entry.id));
        ftbQuestCache = sorted.toArray(new FtbQuestEntry[0]);
        return ftbQuestCache;
    }

    private void collectRuntimeFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        if (!DochiPlatform.isModLoaded("ftbquests")) {
            return;
        }
        boolean collected = tryCollectFtbQuestEntries(entries);
        // Falls back to scanning getAllObjects when collect failed or returned no quests. Entries
        // already present are kept, because addFtbQuestObjectEntry never overwrites.
        if (!collected || entries.isEmpty()) {
            tryCollectFtbAllObjects(entries);
        }
    }

    private boolean tryCollectFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = ftbQuestFile();
            if (file == null) {
                return false;
            }
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method collect = findMethodInHierarchy(file.getClass(), "collect", "collect", Class.class);
            Object collected = collect.invoke(file, questClass);
            if (collected instanceof Iterable<?> iterable) {
                for (Object quest : iterable) {
                    addFtbQuestObjectEntry(entries, quest);
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void tryCollectFtbAllObjects(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = ftbQuestFile();
            if (file == null) {
                return;
            }
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method getAllObjects = findMethodInHierarchy(file.getClass(), "getAllObjects", "getAllObjects");
            Object allObjects = getAllObjects.invoke(file);
            if (allObjects instanceof Iterable<?> iterable) {
                for (Object object : iterable) {
                    if (questClass.isInstance(object)) {
                        addFtbQuestObjectEntry(entries, object);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private Object ftbQuestFile() {
        return ClientFtbQuestAccess.questFile();
    }

    private void addFtbQuestObjectEntry(Map<String, FtbQuestEntry> entries, Object object) {
        String id = ftbQuestObjectId(object);
        // Blank ids are skipped, and the first entry seen for an id wins.
        if (id.isBlank() || entries.containsKey(id)) {
            return;
        }
        entries.put(id, new FtbQuestEntry(id, ftbQuestObjectTitle(object)));
    }

    private String ftbQuestObjectId(Object object) {
        if (object == null) {
            return "";
        }
        try {
            // The getId method is tried first. Only if looking it up or calling it throws does the
            // raw "id" field get read. If both fail, the result is "", which
            // addFtbQuestObjectEntry drops.
            Method getId = findMethodInHierarchy(object.getClass(), "getId", "getId");
            Object id = getId.invoke(object);
            if (id instanceof Number number) {
                // Numeric ids use the same 16-digit uppercase form as cleanFtbQuestId. A negative
                // long prints in two's complement, so -1 becomes "FFFFFFFFFFFFFFFF".
                return String.format(Locale.ROOT, "%016X", number.longValue());
            }
            return cleanFtbQuestId(String.valueOf(id));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                Field field = findFieldInHierarchy(object.getClass(), "id", "id");
                field.setAccessible(true);
                Object id = field.get(object);
                if (id instanceof Number number) {
                    return String.format(Locale.ROOT, "%016X", number.longValue());
                }
                return cleanFtbQuestId(String.valueOf(id));
            } catch (ReflectiveOperationException | RuntimeException ignoredToo) {
                return "";
            }
        }
    }

    private String ftbQuestObjectTitle(Object object) {
        // Holds the first key-like candidate, used only if no candidate reads as plain text.
        String unresolved = "";
        // All candidates are evaluated before the loop. Their order sets priority: custom titles,
        // then raw titles, then names, methods before fields.
        for (String candidate : new String[]{
                invokeStringNoArg(object, "getCustomTitle"),
                invokeStringNoArg(object, "getRawCustomTitle"),
                invokeStringNoArg(object, "getRawTitle"),
                invokeStringNoArg(object, "getTitle"),
                invokeStringNoArg(object, "getName"),
                invokeStringNoArg(object, "getDisplayName"),
                readStringField(object, "customTitle"),
                readStringField(object, "rawTitle"),
                readStringField(object, "title"),
                readStringField(object, "name")
        }) {
            String clean = cleanDisplayText(candidate);
            if (clean.isBlank()) {
                continue;
            }
            // cleanDisplayText has already tried translating, so a value that still looks like a
            // key is one with no translation.
            if (!looksLikeTranslationKey(clean)) {
                return clean;
            }
            if (unresolved.isBlank()) {
                unresolved = clean;
            }
        }
        return unresolved;
    }

    private String invokeStringNoArg(Object object, String methodName) {
        if (object == null) {
            return "";
        }
        try {
            Method method = findMethodInHierarchy(object.getClass(), methodName, methodName);
            method.setAccessible(true);
            return stringifyDisplayValue(method.invoke(object));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    private String readStringField(Object object, String name) {
        if (object == null) {
            return "";
        }
        try {
            Field field = findFieldInHierarchy(object.getClass(), name, name);
            field.setAccessible(true);
            return stringifyDisplayValue(field.get(object));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * The component's own string is preferred when it differs from toString and is not debug
     * output. Otherwise the debug form is parsed. A debug-looking value that cannot be parsed
     * yields "" rather than the debug text.
     */
    private String stringifyDisplayValue(Object value) {
        if (value == null) {
            return "";
        }
        String raw = String.valueOf(value);
        String component = componentString(value).trim();
        if (!component.isBlank() && !component.equals(raw) && !looksLikeComponentDebug(component)) {
            return component;
        }
        String parsed = componentDebugDisplay(raw);
        return parsed.isBlank() && !looksLikeComponentDebug(raw) ? raw : parsed;
    }

    private String componentDebugDisplay(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return "";
        }
        // The exact "translation{key=" marker is tried first. The looser search only accepts a
        // "key=" at or after the word "translation".
        String key = extractComponentDebugValueIgnoreCase(value, "translation{key=");
        if (key.isBlank()) {
            key = extractComponentDebugKey(value);
        }
        if (!key.isBlank()) {
            String translated = translateDisplayKey(key);
            return firstNonBlank(translated, key);
        }
        // Without a key, the literal text is used, or "" when there is none.
        return extractComponentDebugValueIgnoreCase(value, "literal{");
    }

    private String extractComponentDebugValueIgnoreCase(String raw, String marker) {
        String value = raw == null ? "" : raw;
        String needle = marker == null ? "" : marker;
        int start = value.toLowerCase(Locale.ROOT).indexOf(needle.toLowerCase(Locale.ROOT));
        return start < 0 ? "" : extractComponentDebugValueAt(value, start + needle.length());
    }

    private String extractComponentDebugKey(String raw) {
        String value = raw == null ? "" : raw;
        String lower = value.toLowerCase(Locale.ROOT);
        int translation = lower.indexOf("translation");
        int key = lower.indexOf("key=", Math.max(0, translation));
        if (translation >= 0 && key >= 0) {
            return extractComponentDebugValueAt(value, key + "key=".length());
        }
        return "";
    }

    private boolean looksLikeComponentDebug(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return clean.contains("siblings=[")
                || clean.contains("translation{")
                || clean.contains("literal@")
                || clean.contains("literal{");
    }

    private String extractComponentDebugValue(String raw, String marker) {
        int start = raw == null ? -1 : raw.indexOf(marker);
        if (start < 0) {
            return "";
        }
        return extractComponentDebugValueAt(raw, start + marker.length());
    }

    /**
     * A value that starts with a quote runs to the next identical quote, with no escape handling,
     * or to the end of the string if the quote is unclosed. An unquoted value stops at ',', '}' or
     * ']'. For example, "key='a.b', args=[]" gives "a.b". The argument raw must be non-null.
     */
    private String extractComponentDebugValueAt(String raw, int start) {
        if (start >= raw.length()) {
            return "";
        }
        char quote = raw.charAt(start);
        int valueStart = quote == '\'' || quote == '"' ? start + 1 : start;
        int end = valueStart;
        while (end < raw.length()) {
            char ch = raw.charAt(end);
            if (quote == '\'' || quote == '"') {
                if (ch == quote) {
                    break;
                }
            } else if (ch == ',' || ch == '}' || ch == ']') {
                break;
            }
            end++;
        }
        return raw.substring(valueStart, end).trim();
    }

    private String ftbQuestTitle(String rawId) {
        String id = cleanFtbQuestId(rawId);
        if (id.isBlank()) {
            // Text with no hex id is returned unchanged. A known id shows its title, or the id
            // when the title is blank. An unknown id shows its normalised form.
            return rawId == null ? "" : rawId;
        }
        for (FtbQuestEntry entry : ftbQuestEntries()) {
            if (id.equals(entry.id)) {
                return firstNonBlank(entry.title, id);
            }
        }
        return id;
    }

    private String cleanFtbQuestId(String raw) {
        String id = raw == null ? "" : raw.trim();
        if (id.isBlank()) {
            return "";
        }
        Matcher matcher = FTB_HEX_ID_PATTERN.matcher(id);
        if (!matcher.find()) {
            return "";
        }
        String clean = matcher.group().toUpperCase(Locale.ROOT);
        // Normalises to 16 uppercase digits, left-padded with zeros. For example, "1a2b3c4d"
        // becomes "000000001A2B3C4D", so ids read in different forms compare equal.
        return clean.length() < 16 ? String.format(Locale.ROOT, "%16s", clean).replace(' ', '0') : clean;
    }

    private String cleanDisplayText(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return "";
        }
        // Removes § formatting codes, meaning colours 0-9/a-f plus k-o and r, in either case.
        value = value.replaceAll("(?i)\\x{00A7}[0-9A-FK-OR]", "").trim();
        // Only one surrounding pair of braces is removed.
        if (value.length() >= 2 && value.startsWith("{") && value.endsWith("}")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return firstNonBlank(translateDisplayKey(value), value);
    }

    private String translateDisplayKey(String key) {
        // Only dotted strings with no spaces are treated as keys.
        if (key == null || key.isBlank() || key.indexOf('.') < 0 || key.indexOf(' ') >= 0) {
            return "";
        }
        String translated = Component.translatable(key).getString().trim();
        // A result equal to the key means no translation exists. In that case "" is returned, so
        // callers fall back to the original value.
        return translated.isBlank() || translated.equals(key) ? "" : translated;
    }

    private boolean looksLikeTranslationKey(String value) {
        String clean = value == null ? "" : value.trim();
        return !clean.isBlank() && clean.indexOf('.') >= 0 && clean.indexOf(' ') < 0;
    }

    private String[] shopIds(String key) {
        // While serverShopIds is empty the list is requested once per screen, as the addon kinds
        // are, so an empty reply does not make the rebuild ask again. Until a reply fills it, the
        // values are "bound" and the current value.
        if (serverShopIds.length == 0 && requestedAddonJsonKinds.add("npc_shop")) {
            jsonPipeline.requestList("npc_shop");
        }
        return EditorValueProvider.shopIds(gameDirectory(), true, serverShopIds, currentSelectValue(key));
    }

    private String[] teleporterIds(String key) {
        if (serverTeleporterIds.length == 0 && requestedAddonJsonKinds.add("teleporter_set")) {
            jsonPipeline.requestList("teleporter_set");
        }
        return EditorValueProvider.teleporterIds(serverTeleporterIds, currentSelectValue(key));
    }

    private String[] addonServerJsonIds(String key) {
        DialogueActionJsonPicker picker = addonJsonPicker(key);
        if (picker == null) {
            return new String[0];
        }
        List<String> cached = ClientServerJsonListCache.get(picker.serverJsonKind());
        if (cached == null) {
            // Set.add returns false for a kind already requested, so each addon kind is requested
            // at most once per screen. An empty list is shown until the cache is filled.
            if (requestedAddonJsonKinds.add(picker.serverJsonKind())) {
                jsonPipeline.requestList(picker.serverJsonKind());
            }
            cached = List.of();
        }
        return EditorValueProvider.serverJsonIds(cached.toArray(new String[0]), currentSelectValue(key), picker.defaultValue());
    }

    private DialogueActionJsonPicker addonJsonPicker(String key) {
        String type;
        if ("route.addonJson".equals(key)) {
            JsonObject route = selectedRoute();
            type = route == null ? "" : DialogueDocument.string(route, "actionType", "");
        } else if ("action.addonJson".equals(key)) {
            JsonObject action = selectedAction();
            type = action == null ? "" : DialogueDocument.string(action, "type", "");
        } else {
            return null;
        }
        return DialogueActionJsonPickerRegistry.find(type).orElse(null);
    }

    private boolean isAddonJsonSelectKey(String key) {
        return "route.addonJson".equals(key) || "action.addonJson".equals(key);
    }

    private String[] soundAssetIds() {
        // The catalog is static, so it is built once and shared by every editor screen. Sounds
        // registered later are not added.
        if (soundAssetCatalogReady) {
            return cachedSoundAssetIds;
        }
        Set<String> ids = new LinkedHashSet<>();
        // The default sound is always present, so the list is never empty even if both sources
        // fail.
        ids.add("minecraft:block.note_block.pling");
        addRegistrySoundIds(ids);
        addSoundManagerAvailableSoundIds(ids);
        List<String> sorted = new ArrayList<>(ids);
        Collections.sort(sorted);
        cachedSoundAssetIds = sorted.toArray(new String[0]);
        cachedSoundNamespaces = soundNamespaceArray(cachedSoundAssetIds);
        soundAssetCatalogReady = true;
        return cachedSoundAssetIds;
    }

    private boolean isSoundSelectKey(String key) {
        return "textSound.id".equals(key) || "choiceSound.soundId".equals(key);
    }

    private void addRegistrySoundIds(Set<String> ids) {
        try {
            for (ResourceLocation id : BuiltInRegistries.SOUND_EVENT.keySet()) {
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    private void addSoundManagerAvailableSoundIds(Set<String> ids) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            SoundManager manager = minecraft == null ? null : minecraft.getSoundManager();
            if (manager == null) {
                return;
            }
            for (ResourceLocation id : manager.getAvailableSounds()) {
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    private String field(String key) {
        EditBox box = boxes.get(key);
        if (box != null) {
            // Single-line values are trimmed; multiline values are returned as typed.
            return getBoxValue(box).trim();
        }
        MultiLineEditBox multiline = multilineBoxes.get(key);
        return multiline == null ? "" : getMultilineValue(multiline);
    }

    private String fieldOr(String key, String fallback) {
        // The fallback is used only when no box exists for the key. An existing empty box gives
        // "".
        return !boxes.containsKey(key) && !multilineBoxes.containsKey(key) ? fallback : field(key);
    }

    private String countLabel(int index, int count) {
        // The count is shown 1-based after clamping, with "0/0" for an empty list.
        return count == 0 ? "0/0" : clampIndex(index, count) + 1 + "/" + count;
    }

    private String localizedNodeText(JsonObject current, String fallback) {
        String text = DialogueDocument.string(current, "text", fallback);
        if (DialogueDocument.bool(current, "textTranslationKey", false)) {
            text = translateKey(text);
        }
        // A blank text, including one whose key translates to blank, falls back.
        return text.isBlank() ? fallback : text;
    }

    private String localizedChoiceLabel(JsonObject choice, int index, String fallback) {
        String label = DialogueDocument.string(choice, "label", fallback);
        if (DialogueDocument.bool(choice, "labelTranslationKey", false)) {
            label = translateKey(label);
        }
        // When the fallback is null, the label is numbered from 1, so index 0 becomes "Choice 1".
        return !label.isBlank() ? label : fallback == null ? "Choice " + (index + 1) : fallback;
    }

    private static String translateKey(String key) {
        String clean = key == null ? "" : key.trim();
        if (clean.isBlank()) {
            return "";
        }
        String translated = Component.translatable(clean).getString();
        // Unlike translateDisplayKey, this returns the trimmed key itself when the translation is
        // blank.
        return translated == null || translated.isBlank() ? clean : translated;
    }

    private static String componentString(Object component) {
        if (component == null) {
            return "";
        }
        if (component instanceof Component text) {
            return text.getString();
        }
        return String.valueOf(component);
    }

    private String blueprintDetail(JsonObject node) {
        JsonArray routes = DialogueDocument.array(node, "routes");
        JsonArray choices = DialogueDocument.array(node, "choice");
        StringBuilder builder = new StringBuilder();
        // Start nodes summarise their routes and the first route's goto. Other nodes summarise
        // their choices and the first goto action found across all of them.
        if ("start".equals(nodeType(node))) {
            builder.append(routes.size()).append(" routes");
            if (routes.size() > 0 && routes.get(0).isJsonObject()) {
                builder.append(" -> ").append(DialogueDocument.string(routes.get(0).getAsJsonObject(), "goto", ""));
            }
        } else {
            builder.append(choices.size()).append(" choices");
            String target = firstChoiceTarget(choices);
            if (!target.isBlank()) {
                builder.append(" -> ").append(target);
            }
        }
        return builder.toString();
    }

    private String firstChoiceTarget(JsonArray choices) {
        // Choices and actions are scanned in document order, skipping non-object entries. The
        // first "goto" action found wins.
        for (JsonElement choiceElement : choices) {
            if (!choiceElement.isJsonObject()) {
                continue;
            }
            JsonArray actions = DialogueDocument.array(choiceElement.getAsJsonObject(), "actions");
            for (JsonElement actionElement : actions) {
                if (!actionElement.isJsonObject()) {
                    continue;
                }
                JsonObject action = actionElement.getAsJsonObject();
                if ("goto".equals(DialogueDocument.string(action, "type", ""))) {
                    return DialogueDocument.string(action, "value", "");
                }
            }
        }
        return "";
    }

    @Environment(EnvType.CLIENT)
    private static final class FtbQuestEntry {
        final String id;
        final String title;

        FtbQuestEntry(String id, String title) {
            // Nulls become "" so that display and the sort never see null.
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
        }

        String display() {
            // The result is "Title [ID]", or just the id when there is no title.
            return title.isBlank() ? id : title + " [" + id + "]";
        }
    }

    /**
     * Builds a one-line label for an action. Missing fields show a placeholder, so the label is
     * never empty. Unknown types show the bare type string.
     */
    private String actionSummary(JsonObject action) {
        String type = DialogueDocument.string(action, "type", "action");
        if (DialogueQuestAction.editable(type)) {
            // Quest actions read as "label: questId", plus " / objectiveId" for objective types. A
            // blank quest id shows the translated placeholder.
            return displaySelectValue("action.type", type) + ": " +
                    firstNonBlank(DialogueQuestAction.questId(action), tr("dochi.dialogue.quest.unassigned", "Select a quest")) +
                    (DialogueQuestAction.objectiveAction(type) ? " / " + DialogueQuestAction.objectiveId(action) : "");
        }
        if ("goto".equals(type)) return "goto -> " + firstNonBlank(DialogueDocument.string(action, "value", ""), "(select node)");
        if ("close".equals(type)) return "close dialogue";
        if ("go_bank".equals(type)) return DochiGameEditorText.translate("dochi.bank.open");
        // The shop id is taken from "shop", then "value", then the literal "bound".
        if ("go_shop".equals(type)) return "shop -> " + firstNonBlank(DialogueDocument.string(action, "shop", ""), DialogueDocument.string(action, "value", ""), "bound");
        if ("go_teleporter".equals(type)) return "teleporter -> " + TeleporterDocument.resolveSetPath(firstNonBlank(DialogueDocument.string(action, "teleporter", ""), DialogueDocument.string(action, "value", "")));
        if ("command".equals(type)) return "command: " + firstNonBlank(DialogueDocument.string(action, "command", ""), DialogueDocument.string(action, "value", ""), "(empty)");
        if ("gecko_animation".equals(type)) return "GeckoLib: " + firstNonBlank(DialogueDocument.string(action, "animation", ""), "(clip)") + " [" + DialogueDocument.string(action, "playback", "once") + "]";
        if ("item".equals(type)) return "item: " + DialogueDocument.string(action, "itemOp", "give") + " " + firstNonBlank(DialogueDocument.string(action, "itemId", ""), "minecraft:stone") + " x" + DialogueDocument.string(action, "count", "1");
        if ("faction_score".equals(type)) return "faction: " + DialogueDocument.string(action, "factionOp", "add") + " " + firstNonBlank(DialogueDocument.string(action, "faction", ""), "(id/name)") + " " + DialogueDocument.string(action, "amount", "0");
        if ("tag".equals(type)) return "tag: " + DialogueDocument.string(action, "op", "add") + " " + firstNonBlank(DialogueDocument.string(action, "key", ""), "(tag)");
        if ("advancement".equals(type)) return "advancement: " + DialogueDocument.string(action, "advancementOp", "grant") + " " + firstNonBlank(DialogueDocument.string(action, "advancement", ""), "(id)");
        if ("gecko_animation".equals(type)) return "gecko: " + firstNonBlank(DialogueDocument.string(action, "animation", ""), DialogueDocument.string(action, "clip", ""), "idle") + " / " + DialogueDocument.string(action, "playback", "once");
        if ("ftb_task".equals(type) || "ftb_complete".equals(type)) return type + ": " + firstNonBlank(DialogueDocument.string(action, "quest", ""), "(quest)");
        return type;
    }

    private String routeSummary(JsonObject route) {
        // Routes keep their type under "actionType" rather than "type", default to goto and are
        // normalized before matching.
        String type = normalizeActionType(DialogueDocument.string(route, "actionType", "goto"));
        if ("goto".equals(type)) return "goto -> " + firstNonBlank(DialogueDocument.string(route, "goto", ""), "(select node)");
        // The copy lets "type" be overwritten for actionSummary without changing the route object.
        // A null route becomes an empty object.
        JsonObject actionView = route == null ? new JsonObject() : route.deepCopy();
        actionView.addProperty("type", type);
        String summary = actionSummary(actionView);
        // Animation routes also carry a follow-up node, so their target is appended to the
        // summary.
        if ("gecko_animation".equals(type)) summary += " -> " + firstNonBlank(DialogueDocument.string(route, "goto", ""), "(select node)");
        return summary;
    }

    /**
     * Both Java null and JsonNull give "", so empty fields never show as "null".
     */
    private String jsonText(JsonElement element) {
        return element == null || element.isJsonNull() ? "" : element.toString();
    }

    /**
     * Blank or malformed input yields JsonNull rather than throwing, so callers never handle parse
     * errors.
     */
    private JsonElement parseJsonOrNull(String raw) {
        if (raw == null || raw.isBlank()) return JsonNull.INSTANCE;
        try {
            return JsonParser.parseString(raw);
        } catch (RuntimeException ignored) {
            return JsonNull.INSTANCE;
        }
    }

    /**
     * A '.' in the text decides double versus int: "1.5" becomes 1.5 and "3" becomes 3. Text
     * either parser rejects, such as "1e3" or an int-overflowing "99999999999", is stored as the
     * original string. Blank text is stored as "".
     */
    private void putNumberOrString(JsonObject object, String key, String value) {
        if (value == null || value.isBlank()) {
            object.addProperty(key, "");
            return;
        }
        try {
            if (value.contains(".")) object.addProperty(key, Double.parseDouble(value));
            else object.addProperty(key, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            object.addProperty(key, value);
        }
    }

    /**
     * Any unparsable value, including null, is stored as 0.
     */
    private void putInt(JsonObject object, String key, String value) {
        try {
            object.addProperty(key, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            object.addProperty(key, 0);
        }
    }

    /**
     * NullPointerException is caught because Float.parseFloat throws it for null rather than
     * NumberFormatException.
     */
    private float parseFloatValue(String value, float fallback) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException | NullPointerException ignored) {
            return fallback;
        }
    }

    private void playSoundFromFields(String idKey, String volumeKey, String pitchKey) {
        syncVisibleFields();
        // Blank volume or pitch fields fall back to "1" before the preview reads them.
        selectSoundVolume = firstNonBlank(fieldOr(volumeKey, "1"), "1");
        selectSoundPitch = firstNonBlank(fieldOr(pitchKey, "1"), "1");
        playSelectSoundPreview(fieldOr(idKey, ""));
    }

    private void playSelectSoundPreview(String soundId) {
        String clean = soundId == null ? "" : soundId.trim();
        logSoundDebug("request id=" + clean + " volumeField=" + selectSoundVolume + " pitchField=" + selectSoundPitch);
        // A blank id stops here, so nothing below sees an empty id.
        if (clean.isBlank()) {
            logSoundDebug("skip blank sound id");
            showStatus("No sound selected.");
            return;
        }
        try {
            ResourceLocation soundLocation = ResourceLocation.tryParse(clean);
            // A null result means the text is not a valid resource id.
            if (soundLocation == null) {
                showStatus("Invalid sound id: " + clean);
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            // Previews need both the level and the player; the log line records which one was
            // missing.
            if (minecraft == null || minecraft.level == null || minecraft.player == null) {
                logSoundDebug("abort missing active world/player minecraft=" + (minecraft != null) + " level=" + (minecraft != null && minecraft.level != null) + " player=" + (minecraft != null && minecraft.player != null));
                showStatus("Sound preview requires an active world.");
                return;
            }
            // Volume is floored at 0 and pitch at 0.05. For example "-2" gives volume 0.0, pitch
            // "0" gives 0.05, and "abc" gives 1.0.
            float volume = Math.max(0.0F, parseFloatValue(firstNonBlank(selectSoundVolume, "1"), 1.0F));
            float pitch = Math.max(0.05F, parseFloatValue(firstNonBlank(selectSoundPitch, "1"), 1.0F));
            SoundEvent event = BuiltInRegistries.SOUND_EVENT.getOptional(soundLocation).orElse(null);
            logSoundDebug("registry lookup id=" + soundLocation + " found=" + (event != null) + " player=" + minecraft.player.getClass().getName() + " level=" + minecraft.level.getClass().getName() + " volume=" + volume + " pitch=" + pitch);
            // The resource-based preview goes first; the event-based methods are fallbacks.
            boolean local = invokeSoundManagerPreview(minecraft, soundLocation, volume, pitch);
            // The event-based chain runs only when the resource-based preview fails.
            if (!local) local = invokeLocalSound(minecraft, event, volume, pitch);
            if (local) {
                logSoundDebug("play result success id=" + clean);
            } else {
                logSoundDebug("play result failed all local methods id=" + clean);
                showStatus("Sound preview failed. Check " + DochiEditorPaths.display("debug/sound_preview.log"));
            }
        } catch (Throwable ex) {
            logSoundDebug("play request exception " + soundError(ex));
            showStatus("Sound preview failed.");
        }
    }

    /**
     * Example: "playsound minecraft:x master Steve ~ ~ ~ 1.0 0.5". The float values print in
     * Java's default form.
     */
    private boolean invokePlaySoundCommand(Minecraft minecraft, String soundId, float volume, float pitch) {
        String command = "playsound " + soundId + " master " + soundCommandTarget(minecraft) + " ~ ~ ~ " + volume + " " + pitch;
        return invokeClientCommand(minecraft, command);
    }

    private String soundCommandTarget(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) return "@s";
        LocalPlayer player = minecraft.player;
        String profileName = player.getGameProfile().getName();
        if (!profileName.isBlank()) return sanitizeCommandTarget(profileName);
        String scoreboardName = player.getScoreboardName();
        if (!scoreboardName.isBlank()) return sanitizeCommandTarget(scoreboardName);
        String userName = minecraft.getUser().getName();
        if (!userName.isBlank()) return sanitizeCommandTarget(userName);
        String componentName = player.getName().getString();
        return sanitizeCommandTarget(componentName);
    }

    private String sanitizeCommandTarget(String value) {
        // Only ASCII letters, digits and '_' survive, so "Al ex!" becomes "Alex". An empty result
        // falls back to "@s".
        String clean = value == null ? "" : value.replaceAll("[^A-Za-z0-9_]", "");
        return clean.isBlank() ? "@s" : clean;
    }

    /**
     * Returns false without a player, for a blank command, or on any linkage or runtime failure.
     * True only means the command was sent.
     */
    private boolean invokeClientCommand(Minecraft minecraft, String command) {
        if (minecraft == null || minecraft.player == null || command == null || command.isBlank()) return false;
        try {
            ClientPacketListener connection = minecraft.getConnection();
            if (connection == null) return false;
            connection.sendCommand(command);
            return true;
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Tries the player, then the level, then the event-based sound manager, stopping at the first
     * success. A null event skips all three.
     */
    private boolean invokeLocalSound(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        if (event == null) {
            logSoundDebug("skip player/level sound because SoundEvent is null");
            return false;
        }
        logSoundDebug("try player direct sound");
        if (invokePlayerSound(minecraft, event, volume, pitch)) {
            logSoundDebug("player direct sound success");
            return true;
        }
        logSoundDebug("try level local sound");
        if (invokeLevelLocalSound(minecraft, event, volume, pitch)) {
            logSoundDebug("level local sound success");
            return true;
        }
        logSoundDebug("try sound manager preview");
        return invokeSoundManagerPreview(minecraft, event, volume, pitch);
    }

    /**
     * Returns null when there is no player or the lookup fails. Callers treat null as a failed
     * preview.
     */
    private RandomSource previewRandom(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) return null;
        try {
            return minecraft.player.getRandom();
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("player random failed " + soundError(ex));
            return null;
        }
    }

    /**
     * Returns false without throwing when the resource lookup finds nothing, as well as on any
     * error.
     */
    private boolean invokeSoundManagerPreview(Minecraft minecraft, ResourceLocation soundLocation, float volume, float pitch) {
        if (minecraft == null || soundLocation == null) return false;
        try {
            SoundManager soundManager = minecraft.getSoundManager();
            if (soundManager == null) {
                logSoundDebug("sound manager null for resource preview");
                return false;
            }
            Object weighted = invokeSoundManagerResourceLookup(soundManager, soundLocation);
            logSoundDebug("sound manager lookup id=" + soundLocation + " found=" + (weighted != null) + (weighted == null ? "" : " class=" + weighted.getClass().getName()));
            if (weighted == null) return false;
            RandomSource random = previewRandom(minecraft);
            if (random == null) {
                logSoundDebug("sound manager resource preview failed random source missing");
                return false;
            }
            SoundInstance instance = new SimpleSoundInstance(soundLocation, SoundSource.MASTER, volume, pitch, random, false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
            // The id is recorded before playing, so a later stop targets it even if this play
            // fails.
            lastPreviewSoundId = soundLocation.toString();
            if (!playSoundManagerInstance(soundManager, instance)) return false;
            logSoundDebug("sound manager resource preview success");
            return true;
        } catch (Throwable ex) {
            logSoundDebug("sound manager resource preview failed " + soundError(ex));
            return false;
        }
    }

    private Object invokeSoundManagerResourceLookup(SoundManager soundManager, ResourceLocation soundLocation) {
        if (soundManager == null || soundLocation == null) return null;
        try {
            return soundManager.getSoundEvent(soundLocation);
        } catch (RuntimeException ex) {
            logSoundDebug("sound manager lookup failed " + soundError(ex));
            return null;
        }
    }

    private boolean playSoundManagerInstance(SoundManager soundManager, SoundInstance instance) {
        if (soundManager == null || instance == null) return false;
        try {
            soundManager.play(instance);
            // Only instances the sound manager accepted are tracked for stopping.
            activeSoundPreviews.add(instance);
            return true;
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("sound manager play failed " + soundError(ex));
            return false;
        }
    }

    private boolean invokeLevelLocalSound(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null || event == null) return false;
        try {
            minecraft.level.playLocalSound(minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ(), event, SoundSource.MASTER, volume, pitch, false);
            return true;
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("level local sound failed " + soundError(ex));
            return false;
        }
    }

    private boolean invokePlayerSound(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        if (minecraft == null || minecraft.player == null || event == null) return false;
        try {
            minecraft.player.playNotifySound(event, SoundSource.MASTER, volume, pitch);
            return true;
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("player playNotifySound failed " + soundError(ex));
            // Second attempt through another player method, reached only if the first one throws.
            try {
                minecraft.player.playSound(event, volume, pitch);
                return true;
            } catch (LinkageError | RuntimeException ex2) {
                logSoundDebug("player playSound failed " + soundError(ex2));
                return false;
            }
        }
    }

    private boolean invokeSoundManagerPreview(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        if (minecraft == null || event == null) return false;
        try {
            SoundManager soundManager = minecraft.getSoundManager();
            if (soundManager == null) {
                logSoundDebug("sound manager null");
                return false;
            }
            SoundInstance instance = SimpleSoundInstance.forUI(event, pitch, volume);
            // Records the event's registry id so stopSoundPreview can target it.
            ResourceLocation eventLocation = BuiltInRegistries.SOUND_EVENT.getKey(event);
            if (eventLocation != null) lastPreviewSoundId = eventLocation.toString();
            if (!playSoundManagerInstance(soundManager, instance)) return false;
            logSoundDebug("sound manager preview success");
            return true;
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("sound manager preview failed " + soundError(ex));
            return false;
        }
    }

    /**
     * Appends one timestamped line to debug/sound_preview.log under the editor root. IO and
     * runtime failures are swallowed, so logging can never break a preview.
     */
    private void logSoundDebug(String message) {
        try {
            Path dir = DochiEditorPaths.editorRoot(gameDirectory()).resolve("debug");
            Files.createDirectories(dir);
            Path file = dir.resolve("sound_preview.log");
            String line = LocalDateTime.now() + " " + (message == null ? "" : message) + System.lineSeparator();
            Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Class name, plus ": message" when the message is not blank.
     */
    private String soundError(Throwable throwable) {
        if (throwable == null) return "(null)";
        String message = throwable.getMessage();
        return throwable.getClass().getName() + (message == null || message.isBlank() ? "" : ": " + message);
    }

    /**
     * Stops by every route in turn: stopsound commands first, then tracked instances, the last id,
     * and finally the sound manager. Each step is best effort, and a failure in one does not skip
     * the log line.
     */
    private void stopSoundPreview() {
        Minecraft minecraft = Minecraft.getInstance();
        String target = soundCommandTarget(minecraft);
        invokeClientCommand(minecraft, "stopsound " + target);
        invokeClientCommand(minecraft, "stopsound " + target + " master");
        // The id-specific stopsound is sent only once a preview id has been recorded.
        if (!lastPreviewSoundId.isBlank()) invokeClientCommand(minecraft, "stopsound " + target + " master " + lastPreviewSoundId);
        try {
            if (minecraft != null) {
                SoundManager soundManager = minecraft.getSoundManager();
                if (soundManager != null) {
                    stopTrackedSoundPreviews(soundManager);
                    stopSoundByLastId(soundManager);
                    soundManager.stop();
                }
            }
        } catch (LinkageError | RuntimeException ignored) {
        }
        logSoundDebug("stop requested");
    }

    private void stopTrackedSoundPreviews(SoundManager soundManager) {
        if (soundManager == null || activeSoundPreviews.isEmpty()) return;
        // Iterates a copy, then clears, so every tracked instance gets one stop call even if a
        // stop throws inside.
        for (SoundInstance instance : new ArrayList<>(activeSoundPreviews)) stopSoundManagerInstance(soundManager, instance);
        activeSoundPreviews.clear();
    }

    private boolean stopSoundManagerInstance(SoundManager soundManager, SoundInstance instance) {
        if (soundManager == null || instance == null) return false;
        try {
            soundManager.stop(instance);
            return true;
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    private void stopSoundByLastId(SoundManager soundManager) {
        if (soundManager == null || lastPreviewSoundId.isBlank()) return;
        try {
            ResourceLocation id = ResourceLocation.tryParse(lastPreviewSoundId);
            if (id != null) soundManager.stop(id, SoundSource.MASTER);
        } catch (LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * An empty array is left alone. Other indices are clamped through DialogueEditorSelection
     * before removal.
     */
    private void removeAt(JsonArray array, int index) {
        if (array.size() <= 0) return;
        array.remove(clampIndex(index, array.size()));
    }

    private static int clampIndex(int index, int count) {
        return DialogueEditorSelection.clampIndex(index, count);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Trims, turns spaces into '_' and drops everything except [A-Za-z0-9_.-], so " my file!.json"
     * becomes "my_file.json". The result may be empty.
     */
    private static String sanitizeName(String raw) {
        String value = raw == null ? "" : raw.trim().replace(' ', '_');
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i += 1) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    private static String setFolderName(String raw) {
        return DialogueSetNamePolicy.folderName(raw);
    }

    /**
     * Width 200 gives (200-18)/6 = 30 chars per line. Lines of 45 and 10 chars wrap to 2 + 1 = 3
     * rows, so 28 + 3*12 = 64. The result stays between 48 and max(48, maxHeight). Widths under 40
     * count as 40, and at least 8 chars fit per row.
     */
    private static int computeMultilineHeight(String value, int width, int maxHeight) {
        int usableChars = Math.max(8, (Math.max(40, width) - 18) / 6);
        // The -1 limit keeps trailing empty lines so they still add height. Empty text counts as
        // one row.
        String[] lines = value == null || value.isEmpty() ? new String[]{" "} : value.split("\\R", -1);
        int visualLines = 0;
        for (String line : lines) visualLines += Math.max(1, (line.length() + usableChars - 1) / usableChars);
        int wanted = 28 + visualLines * 12;
        return clamp(wanted, 48, Math.max(48, maxHeight));
    }

    /**
     * Characters below 0x20, such as newline and tab, become spaces before trimming. Blank input
     * shows "(empty)".
     */
    private static String singleLine(String value) {
        if (value == null || value.isBlank()) return "(empty)";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i += 1) {
            char c = value.charAt(i);
            builder.append(c < 0x20 ? ' ' : c);
        }
        return builder.toString().trim();
    }

    private void updateStreamingButtons() {
        for (StreamButton streamButton : streamButtons) {
            String text = streamText(streamButton.text, streamButton.chars);
            // The button message keeps the full text, while the styled label gets the streamed
            // text.
            setButtonMessage(streamButton.button, streamButton.text);
            setStyledLabel(streamButton.button, text);
        }
    }

    /**
     * Buttons are matched by identity and only the first match changes. An untracked button is a
     * no-op.
     */
    private void setStyledOverlay(Button button) {
        for (StyledButton styledButton : styledButtons) {
            if (styledButton.button == button) {
                styledButton.overlay = true;
                return;
            }
        }
    }

    private void setStyledLabel(Button button, String label) {
        for (StyledButton styledButton : styledButtons) {
            if (styledButton.button == button) {
                styledButton.label = label == null ? "" : label;
                return;
            }
        }
    }

    // The whole text is always shown; visibleChars is not applied.
    private static String streamText(String text, int visibleChars) {
        return text == null ? "" : text;
    }

    private static void setButtonMessage(Button button, String text) {
        if (button != null) button.setMessage(DochiGameEditorText.literal(text));
    }

    /**
     * Null and blank are treated alike. The fallback is returned unchecked.
     */
    private static String firstNonBlank(String a, String b, String fallback) {
        if (a != null && !a.isBlank()) return a;
        if (b != null && !b.isBlank()) return b;
        return fallback;
    }

    private static String firstNonBlank(String a, String b) {
        return firstNonBlank(a, b, "");
    }

    /**
     * A null or blank message becomes "unknown error"; anything else is trimmed.
     */
    private static String errorDetail(String message) {
        return message == null || message.isBlank() ? "unknown error" : message.trim();
    }

    /**
     * Accepts only an optional minus sign and digits after trimming, so "+5", "1.0" and "" return
     * the fallback while " 12 " returns "12". Digit strings beyond int range still pass.
     */
    private static String numericText(String value, String fallback) {
        String raw = value == null ? "" : value.trim();
        if (raw.matches("-?\\d+")) {
            return raw;
        }
        return fallback;
    }

    /**
     * Like numericText but allows one decimal part with digits on both sides, so "2.5" passes and
     * "3." and ".5" return the fallback.
     */
    private static String numberText(String value, String fallback) {
        String raw = value == null ? "" : value.trim();
        if (raw.matches("-?\\d+(\\.\\d+)?")) {
            return raw;
        }
        return fallback;
    }

    /**
     * Only the four ordering operators count as numeric; equality operators do not.
     */
    private static boolean isNumericComparison(String op) {
        return ">".equals(op) || ">=".equals(op) || "<".equals(op) || "<=".equals(op);
    }

    private static void setBoxMaxLength(EditBox box, int maxLength) {
        box.setMaxLength(maxLength);
    }

    private static void setBoxBordered(EditBox box, boolean bordered) {
        box.setBordered(bordered);
    }

    private static void setBoxValue(EditBox box, String value) {
        box.setValue(value == null ? "" : value);
    }

    /**
     * A null box reads as "", matching setBoxValue, which stores "" for null.
     */
    private static String getBoxValue(EditBox box) {
        return box == null ? "" : box.getValue();
    }

    private static void setMultilineMaxLength(MultiLineEditBox box, int maxLength) {
        box.setCharacterLimit(maxLength);
    }

    private static void setMultilineValue(MultiLineEditBox box, String value) {
        box.setValue(value == null ? "" : value);
    }

    private static void setMultilineValueListener(MultiLineEditBox box, Consumer<String> listener) {
        box.setValueListener(listener);
    }

    private static String getMultilineValue(MultiLineEditBox box) {
        return box == null ? "" : box.getValue();
    }

    /**
     * Widgets that are not a AbstractWidget are left unchanged.
     */
    private static void setWidgetHeight(Object widget, int height) {
        if (widget instanceof AbstractWidget abstractWidget) {
            abstractWidget.setHeight(height);
        }
    }

    /**
     * Non-AbstractWidget widgets report the fallback instead of a position.
     */
    private static int widgetY(Object widget, int fallback) {
        return widget instanceof AbstractWidget abstractWidget
            ? abstractWidget.getY()
            : fallback;
    }

    private static int widgetX(Object widget, int fallback) {
        return widget instanceof AbstractWidget abstractWidget
            ? abstractWidget.getX()
            : fallback;
    }

    private static int widgetWidth(Object widget, int fallback) {
        return widget instanceof AbstractWidget abstractWidget
            ? abstractWidget.getWidth()
            : fallback;
    }

    private static int widgetHeight(Object widget, int fallback) {
        return widget instanceof AbstractWidget abstractWidget
            ? abstractWidget.getHeight()
            : fallback;
    }

    private static MultilineTextField multilineTextField(MultiLineEditBox box) {
        return MultilineEditBoxAccess.textField(box);
    }

    private static String multilineTextValue(MultilineTextField textField) {
        return textField == null ? "" : textField.value();
    }

    private static Iterable<?> multilineTextLines(MultilineTextField textField) {
        // Null when there is no text field; placeMultilineCursorAt checks for this before
        // iterating.
        return textField == null ? null : textField.iterateLines();
    }

    private static int multilineTextCursor(MultilineTextField textField) {
        return textField == null ? 0 : textField.cursor();
    }

    private static boolean multilineTextHasSelection(MultilineTextField textField) {
        return textField != null && textField.hasSelection();
    }

    private static Object multilineTextSelection(MultilineTextField textField) {
        return textField == null ? null : textField.getSelected();
    }

    private static double multilineScrollAmount(MultiLineEditBox box) {
        return MultilineEditBoxAccess.scrollAmount(box);
    }

    private static int stringViewBegin(Object view) {
        return MultilineEditBoxAccess.beginIndex(view);
    }

    private static int stringViewEnd(Object view) {
        return MultilineEditBoxAccess.endIndex(view);
    }

    // Maps a click position inside the multiline box to a character index, using 9px line height
    // and a 4px text inset.
    private boolean placeMultilineCursorAt(MultiLineEditBox box, double editorMouseX, double editorMouseY) {
        MultilineTextField textField = multilineTextField(box);
        Iterable<?> lines = multilineTextLines(textField);
        String value = multilineTextValue(textField);
        if (textField == null || lines == null) {
            return false;
        }
        int textX = widgetX(box, 0) + 4;
        int textY = widgetY(box, 0) + 4;
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int targetLine = Math.max(0, (int) Math.floor((editorMouseY - textY + scroll) / 9.0));
        int lineIndex = 0;
        int lastEnd = 0;
        for (Object line : lines) {
            // Line views are clamped into the current text so a stale view can never make
            // substring go out of range.
            int begin = clamp(stringViewBegin(line), 0, value.length());
            int end = clamp(stringViewEnd(line), begin, value.length());
            lastEnd = end;
            if (lineIndex == targetLine) {
                return setMultilineCursor(textField, cursorIndexForLine(value, begin, end, textX, editorMouseX), box);
            }
            lineIndex++;
        }
        int fallback = targetLine <= 0 ? 0 : Math.max(lastEnd, value.length());
        return setMultilineCursor(textField, fallback, box);
    }

    // Picks the character boundary nearest to the mouse by comparing against glyph midpoints.
    private int cursorIndexForLine(String value, int begin, int end, int textX, double editorMouseX) {
        if (editorMouseX <= textX || begin >= end) {
            return begin;
        }
        int previousWidth = 0;
        for (int i = begin; i < end; i++) {
            int nextWidth = font.width(value.substring(begin, i + 1));
            double midpoint = textX + (previousWidth + nextWidth) / 2.0;
            if (editorMouseX < midpoint) {
                return i;
            }
            previousWidth = nextWidth;
        }
        return end;
    }

    /**
     * The cursor is clamped to 0..text length, so out-of-range indexes are accepted. The box is
     * marked focused after the move. Returns false only when there is no text field.
     */
    private static boolean setMultilineCursor(MultilineTextField textField, int cursor, MultiLineEditBox box) {
        if (textField == null) {
            return false;
        }
        int safeCursor = Math.max(0, Math.min(cursor, textField.value().length()));
        textField.setSelecting(false);
        textField.seekCursor(Whence.ABSOLUTE, safeCursor);
        box.setFocused(true);
        return true;
    }

    private void invokeFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    private void setWidgetFocused(Object widget, boolean focused) {
        if (widget instanceof GuiEventListener listener) {
            listener.setFocused(focused);
        }
    }

    private boolean isFocusedWidget(GuiEventListener listener) {
        return getFocused() == listener;
    }

    // The focused child gets the character first, then the remaining children in order.
    private boolean invokeCharTypedForChildren(char codePoint, int modifiers) {
        for (GuiEventListener listener : children()) {
            // Focus is matched by identity with the screen's focused child, not by equality.
            if (isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) {
                return true;
            }
        }
        for (GuiEventListener listener : children()) {
            if (!isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each invoke helper returns false for a null listener without calling it.
     */
    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseClicked(mouseX, mouseY, button);
    }

    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) {
        return listener != null && listener.charTyped(codePoint, modifiers);
    }

    private static boolean invokeMouseScrolled(GuiEventListener listener, double mouseX, double mouseY, double scrollX, double scrollY) {
        return listener != null && listener.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private static boolean invokeMouseDragged(GuiEventListener listener, double mouseX, double mouseY, int button, double dragX, double dragY) {
        return listener != null && listener.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private static boolean invokeMouseReleased(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseReleased(mouseX, mouseY, button);
    }

    // Walks up the class hierarchy, trying the runtime name before the mapped name at each level.
    private static Method findMethodInHierarchy(
        Class<?> type,
        String runtimeName,
        String mappedName,
        Class<?>... parameterTypes
    ) throws NoSuchMethodException {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                Method method = cursor.getDeclaredMethod(runtimeName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                try {
                    Method method = cursor.getDeclaredMethod(mappedName, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignoredAgain) {
                    cursor = cursor.getSuperclass();
                }
            }
        }
        throw new NoSuchMethodException(runtimeName + " / " + mappedName);
    }

    /**
     * Field lookup mirrors the method lookup but leaves accessibility unchanged, so a caller
     * reading a private field must call setAccessible itself. Only declared fields are searched at
     * each level, and the walk ends at Object before throwing with both names.
     */
    private static Field findFieldInHierarchy(Class<?> type, String runtimeName, String mappedName)
        throws NoSuchFieldException {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                return cursor.getDeclaredField(runtimeName);
            } catch (NoSuchFieldException ignored) {
                try {
                    return cursor.getDeclaredField(mappedName);
                } catch (NoSuchFieldException ignoredAgain) {
                    cursor = cursor.getSuperclass();
                }
            }
        }
        throw new NoSuchFieldException(runtimeName + " / " + mappedName);
    }

    @Environment(EnvType.CLIENT)
    private final class ApplyManager {
        void syncVisibleFields() {
            applyVisibleFieldsDirect();
        }

        /**
         * Does nothing when the key has no target object; otherwise replaces any existing value of
         * that property.
         */
        void applySelectValue(String key, String value) {
            JsonObject object = selectObject(key);
            if (object != null) {
                object.addProperty(selectProperty(key), value);
            }
        }
    }
}
