package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorResizeBarUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.faction.FactionSettings;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT)
final class FactionEditorScreen extends Screen implements ServerJsonClientReceiver {
  private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
  private final Map<String, EditBox> fields = new LinkedHashMap<>();
  private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
  private final List<StyledButton> styledButtons = new ArrayList<>();
  private final Set<String> factionGuiFiles = new LinkedHashSet<>();
  private JsonObject draft = FactionSettings.defaults().toJson();
  private Tab activeTab = Tab.STATUSES;
  private boolean dirty;
  private int resizedLeftWidth = -1;
  private int resizingPanel;
  private final Map<Tab, Integer> resizedRightWidths = new EnumMap<>(Tab.class);
  private double panelResizeGrabOffset;
  private String panelResizeFocus = "";
  private boolean panelResizeMultiline;
  private int selectedFaction;
  private boolean factionOrderDragging;
  private boolean factionOrderDragMoved;
  private int draggedFactionId = -1;
  private int factionOrderDropIndex = -1;
  private double factionOrderDragStartX;
  private double factionOrderDragStartY;
  private double factionOrderGrabOffsetX;
  private double factionOrderGrabOffsetY;
  private int factionOrderDragWidth;
  private int factionOrderDragHeight;
  private long lastFactionOrderAutoScrollMs;
  private String guiSearch = "";
  private ModalRect textStyleRect;
  private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
  private ModalRect colorPickerRect;

  /**
   * The factionOrder array and each presentation's sortOrder are written together so the two stay
   * in step. Presentation entries that are missing are created.
   */
  private void writeFactionOrder(List<FactionCatalog> catalog) {
    JsonArray order = new JsonArray();
    JsonObject presentations = object(draft, "factions");
    for (int index = 0; index < catalog.size(); index++) {
      FactionCatalog faction = catalog.get(index);
      order.add(faction.id());
      object(presentations, Integer.toString(faction.id())).addProperty("sortOrder", index);
    }
    draft.add("factionOrder", order);
    dirty = true;
  }

  /**
   * Returns every drag field to idle; -1 marks "no faction" and "no drop slot".
   */
  private void cancelFactionOrderDrag() {
    factionOrderDragging = false;
    factionOrderDragMoved = false;
    draggedFactionId = -1;
    factionOrderDropIndex = -1;
    factionOrderDragStartX = 0.0D;
    factionOrderDragStartY = 0.0D;
    factionOrderGrabOffsetX = 0.0D;
    factionOrderGrabOffsetY = 0.0D;
    factionOrderDragWidth = 0;
    factionOrderDragHeight = 0;
    lastFactionOrderAutoScrollMs = 0L;
  }

  private void renderFactionOrderDragGhost(GuiGraphics graphics, int mouseX, int mouseY) {
    // The ghost appears only after the pointer has really moved and the row size is known. Zeroed
    // drag state, as left by cancelFactionOrderDrag, hides it.
    if (!factionOrderDragging || !factionOrderDragMoved || factionOrderDragWidth <= 0 || factionOrderDragHeight <= 0) return;
    FactionCatalog dragged =
        factionCatalog().stream()
            .filter(entry -> entry.id() == draggedFactionId)
            .findFirst()
            .orElse(null);
    // The dragged faction may have left the catalog mid-drag; in that case nothing is drawn.
    if (dragged == null) return;
    EditorListDragUi.drawGhost(
        graphics,
        mouseX,
        mouseY,
        factionOrderGrabOffsetX,
        factionOrderGrabOffsetY,
        factionOrderDragWidth,
        factionOrderDragHeight,
        editorWidth(),
        editorHeight(),
        rect -> {
          graphics.drawString(font, "::", rect.x() + 6, rect.y() + 8, 0xffa7ff70, false);
          boundedLabel(
              graphics,
              "faction.183826",
              dragged.name() + "  [" + dragged.id() + "]",
              rect.x() + 22,
              rect.y() + 8,
              Math.max(12, Math.max(4, (rect.width() - 30) / 6) * 6),
              24,
              0xffffffff,
              false);
        });
  }

  /**
   * A stale selectedFaction is clamped into range. Returns null for a null or empty catalog.
   */
  private FactionCatalog selectedCatalog(List<FactionCatalog> catalog) {
    return catalog == null || catalog.isEmpty()
        ? null
        : catalog.get(clamp(selectedFaction, 0, catalog.size() - 1));
  }

  private JsonObject presentation(int factionId) {
    return object(object(draft, "factions"), Integer.toString(factionId));
  }

  private List<String> filteredGuiFiles() {
    // A blank search lists every file. Matching is a case-insensitive substring test, and the
    // result is sorted case-insensitively.
    String needle = guiSearch == null ? "" : guiSearch.trim().toLowerCase(Locale.ROOT);
    return factionGuiFiles.stream()
        .filter(path -> needle.isBlank() || path.toLowerCase(Locale.ROOT).contains(needle))
        .sorted(String.CASE_INSENSITIVE_ORDER)
        .toList();
  }

  /**
   * Numbering starts after the current count and skips any id already taken. For example, three
   * states, one named state_4, gives state_5. Entries that are not objects still count toward the
   * size.
   */
  private String uniqueStateId(JsonArray states) {
    Set<String> ids = new LinkedHashSet<>();
    for (JsonElement element : states) {
      if (element != null && element.isJsonObject()) ids.add(string(element.getAsJsonObject(), "id", ""));
    }
    int index = states.size() + 1;
    while (ids.contains("state_" + index)) index++;
    return "state_" + index;
  }

  /**
   * A single-line field wins over a multiline field with the same key. An unknown key yields an
   * empty string.
   */
  private String value(String key) {
    EditBox box = fields.get(key);
    if (box != null) return getBoxValue(box);
    MultiLineEditBox multiline = multilineFields.get(key);
    return multiline == null ? "" : getMultilineValue(multiline);
  }

  /**
   * Splits the editor width into three columns. The 80 taken off covers the 24 px margins on both
   * sides and the two 16 px gaps, so the right column ends at editorWidth - 24. For example, at
   * width 960 on a non-presentation tab: available is 880, left is 190, right is 280 and main is
   * 410, giving mainX 230 and rightX 656. When the editor is narrow, the floors of 170 and 240 win
   * over minimumMain, so the main column can shrink below it.
   */
  private FactionLayout factionLayout() {
    int available = editorWidth() - 80;
    int minimumMain = activeTab == Tab.PRESENTATION ? 260 : 280;
    int leftW =
        clamp(
            resizedLeftWidth < 0 ? 190 : resizedLeftWidth,
            170,
            Math.max(170, Math.min(400, available - minimumMain - 240)));
    // On the presentation tab, main gets 28% of the space left of the left column, kept within
    // 260..300, and right takes the rest. For example, with 690 left over, 193 rounds up to the
    // 260 floor, so right is 430.
    int defaultRight =
        activeTab == Tab.PRESENTATION
            ? available - leftW - clamp(Math.round((available - leftW) * 0.28F), 260, 300)
            : 280;
    int rightW =
        clamp(
            resizedRightWidths.getOrDefault(activeTab, defaultRight),
            240,
            Math.max(240, available - leftW - minimumMain));
    int mainX = 24 + leftW + 16;
    int mainW = available - leftW - rightW;
    return new FactionLayout(
        112,
        editorHeight() - 24,
        24,
        leftW,
        mainX,
        mainW,
        mainX + mainW + 16,
        rightW);
  }

  // Panel 1 is the rail after the left column, panel 2 the rail after the main column.
  private boolean panelResizeContains(FactionLayout l, int panel, double x, double y) {
    // The 8 px rail starts 4 px past the column edge, so it sits centred in the 16 px gap.
    int rail = panel == 1 ? l.leftX() + l.leftW() + 4 : l.mainX() + l.mainW() + 4;
    return inside(x, y, rail, l.top(), 8, l.bottom() - l.top());
  }

  private void drawPanelResizeBars(GuiGraphics graphics, FactionLayout l, int mouseX, int mouseY) {
    for (int panel = 1; panel <= 2; panel++) {
      int rail = panel == 1 ? l.leftX() + l.leftW() + 4 : l.mainX() + l.mainW() + 4;
      EditorResizeBarUi.draw(
          graphics,
          rail,
          l.top(),
          8,
          l.bottom() - l.top(),
          false,
          !blockingFlyoutOpen() && panelResizeContains(l, panel, mouseX, mouseY),
          resizingPanel == panel);
    }
  }

  private boolean beginPanelResize(double x, double y, int button) {
    // Only the primary button starts a resize, and never while an overlay, picker, dropdown or
    // alignment menu is open.
    if (button != 0
        || blockingFlyoutOpen()
        || textAlignment.isOpen()
        || textStyleRect != null
        || colorPickerRect != null
        || EditorDropdownLayer.isOpen(this)) return false;
    FactionLayout l = factionLayout();
    int panel =
        panelResizeContains(l, 1, x, y) ? 1 : panelResizeContains(l, 2, x, y) ? 2 : 0;
    if (panel == 0) return false;
    syncActiveTab();
    resizingPanel = panel;
    // For panel 2 the offset is taken against rightX, which matches how resizePanels derives the
    // right width.
    panelResizeGrabOffset = x - (panel == 1 ? l.leftX() + l.leftW() : l.rightX());
    // Remember the focused field so focus can be restored after the screen is rebuilt.
    panelResizeFocus = "";
    GuiEventListener focus = focusedWidget();
    for (Map.Entry<String, EditBox> e : fields.entrySet())
      if (e.getValue() == focus) {
        panelResizeFocus = e.getKey();
        panelResizeMultiline = false;
      }
    for (Map.Entry<String, MultiLineEditBox> e : multilineFields.entrySet())
      if (e.getValue() == focus) {
        panelResizeFocus = e.getKey();
        panelResizeMultiline = true;
      }
    return true;
  }

  /**
   * The dragged rail minus the grab offset gives the column edge, so the rail does not jump to the
   * pointer. Left width is measured from leftX 24. Right width is measured back from the right
   * margin at editorWidth - 24. The stored values are left raw; factionLayout clamps them on every
   * use.
   */
  private void resizePanels(double x) {
    // activeTab must be current before the width is stored, because right widths are kept per tab
    // while the left width is shared.
    syncActiveTab();
    int boundary = (int) Math.round(x - panelResizeGrabOffset);
    if (resizingPanel == 1) resizedLeftWidth = boundary - 24;
    else resizedRightWidths.put(activeTab, editorWidth() - 24 - boundary);
    init();
    // Focus is restored by key and kind rather than by the widget held when the drag started.
    GuiEventListener focus =
        panelResizeMultiline ? multilineFields.get(panelResizeFocus) : fields.get(panelResizeFocus);
    if (focus != null) invokeFocus(focus);
  }

  private static int statusPreviewY(FactionLayout layout) {
    return layout.bottom() - 50;
  }

  private void enableEditorScissor(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
    // Editor coordinates are scaled to screen pixels. Start edges are floored and end edges ceiled
    // so partly covered pixels stay inside the clip.
    double scale = renderScale();
    graphics.enableScissor(
        (int) Math.floor(x1 * scale),
        (int) Math.floor(y1 * scale),
        (int) Math.ceil(x2 * scale),
        (int) Math.ceil(y2 * scale));
  }

  private static void disableEditorScissor(GuiGraphics graphics) {
    graphics.disableScissor();
  }

  private ModalRect closeConfirmRect() {
    // Centred, capped at 420 px, and keeping 20 px each side on narrow editors.
    int width = Math.min(420, editorWidth() - 40);
    int height = 140;
    return new ModalRect(
        (editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
  }

  private double renderScale() {
    // The editor is laid out on a 960x540 design canvas and scaled to the window.
    return EditorViewport.scale(
        width, height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale());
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
   * Get-or-create: a missing or non-object value is replaced by a new object stored under the key.
   * With a null root, the new object is returned but not attached anywhere.
   */
  private static JsonObject object(JsonObject root, String key) {
    JsonElement value = root == null ? null : root.get(key);
    if (value != null && value.isJsonObject()) return value.getAsJsonObject();
    JsonObject created = new JsonObject();
    if (root != null) root.add(key, created);
    return created;
  }

  private static JsonArray array(JsonObject root, String key) {
    JsonElement value = root == null ? null : root.get(key);
    if (value != null && value.isJsonArray()) return value.getAsJsonArray();
    JsonArray created = new JsonArray();
    if (root != null) root.add(key, created);
    return created;
  }

  /**
   * A missing, non-primitive or JSON null value, or one that fails conversion, yields the fallback
   * instead of throwing. integer, longValue and bool follow the same rule.
   */
  private static String string(JsonObject root, String key, String fallback) {
    try {
      JsonElement value = root == null ? null : root.get(key);
      return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  private static int integer(JsonObject root, String key, int fallback) {
    try {
      JsonElement value = root == null ? null : root.get(key);
      return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback;
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  private static long longValue(JsonObject root, String key, long fallback) {
    try {
      JsonElement value = root == null ? null : root.get(key);
      return value != null && value.isJsonPrimitive() ? value.getAsLong() : fallback;
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  private static boolean bool(JsonObject root, String key, boolean fallback) {
    try {
      JsonElement value = root == null ? null : root.get(key);
      return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : fallback;
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  private static int parseInt(String value, int fallback) {
    try {
      return Integer.parseInt(value == null ? "" : value.trim());
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }

  /**
   * Accepts exactly six hex digits, with an optional leading '#', and forces full alpha. For
   * example, "#ff8800" gives 0xffff8800. Three- or eight-digit forms return the fallback.
   */
  private static int parseColor(String value, int fallback) {
    String clean = value == null ? "" : value.trim();
    try {
      if (clean.startsWith("#")) clean = clean.substring(1);
      return clean.length() == 6 ? 0xff000000 | Integer.parseInt(clean, 16) : fallback;
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }

  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * A throwable with a blank message is reported by its class name. A null or blank value becomes
   * "unknown error".
   */
  private static String safeMessage(Object value) {
    if (value instanceof Throwable throwable) {
      String message = throwable.getMessage();
      return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }
    String text = value == null ? "" : value.toString().trim();
    return text.isBlank() ? "unknown error" : text;
  }

  private static String tr(String key, Object... arguments) {
    return I18n.get(key, arguments);
  }

  /**
   * Half-open bounds: the far edges are outside. A zero or negative size never contains a point.
   */
  private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
    return width > 0
        && height > 0
        && mouseX >= x
        && mouseY >= y
        && mouseX < x + width
        && mouseY < y + height;
  }

  @Environment(EnvType.CLIENT)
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

  @Environment(EnvType.CLIENT)
  private enum PickerPurpose {
    HOSTILE,
    STATE_SCOPE
  }

  @Environment(EnvType.CLIENT)
  private record FactionLayout(
      int top,
      int bottom,
      int leftX,
      int leftW,
      int mainX,
      int mainW,
      int rightX,
      int rightW) {}

  @Environment(EnvType.CLIENT)
  private record ModalRect(int x, int y, int width, int height) {
    private boolean contains(double mouseX, double mouseY) {
      return inside(mouseX, mouseY, x, y, width, height);
    }
  }

  @Environment(EnvType.CLIENT)
  private record ListViewport(int x, int y, int width, int height, int total, int visible) {
    private boolean contains(double mouseX, double mouseY) {
      return inside(mouseX, mouseY, x, y, width, height);
    }

    private int maxScroll() {
      // visible counts as at least 1, so an empty viewport still yields a non-negative maximum.
      return Math.max(0, total - Math.max(1, visible));
    }

    private ListScrollbar scrollbar(int scroll) {
      int trackX = x + width - 5;
      int trackY = y + 2;
      int trackW = 4;
      int trackH = Math.max(1, height - 4);
      int maxScroll = maxScroll();
      if (maxScroll <= 0) return new ListScrollbar(trackX, trackY, trackW, trackH, trackY, trackH, false);
      // The thumb is proportional to visible / total, with an 18 px minimum. For example, track
      // 100, visible 10, total 40 gives thumb 25, travel 75 and maxScroll 30; scroll 15 puts the
      // thumb at trackY + 37.
      int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, total));
      int travel = Math.max(1, trackH - thumbH);
      int thumbY = trackY + travel * clamp(scroll, 0, maxScroll) / maxScroll;
      return new ListScrollbar(trackX, trackY, trackW, trackH, thumbY, thumbH, true);
    }

    private int scrollFromMouse(double mouseY, int grabOffset) {
      // Only the track geometry is needed, so any scroll value works here.
      ListScrollbar bar = scrollbar(0);
      int maxScroll = maxScroll();
      if (!bar.visible() || maxScroll <= 0) return 0;
      int travel = Math.max(1, bar.height() - bar.thumbHeight());
      // This inverts scrollbar(): the grab offset keeps the thumb under the pointer, and the
      // result is clamped to 0..maxScroll.
      int relative = clamp((int) Math.round(mouseY) - bar.y() - clamp(grabOffset, 0, bar.thumbHeight()), 0, travel);
      return clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
    }
  }

  @Environment(EnvType.CLIENT)
  private record ListScrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight, boolean visible) {
    private boolean contains(double mouseX, double mouseY) {
      // Adds 6 px of horizontal slack so the thin track is easier to hit. The edges are inclusive.
      return visible && mouseX >= x - 6 && mouseX <= x + width + 6 && mouseY >= y && mouseY <= y + height;
    }

    private boolean thumbContains(double mouseY) {
      return visible && mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
    }

    private int grabOffset(double mouseY) {
      return clamp((int) Math.round(mouseY) - thumbY, 0, thumbHeight);
    }
  }

  @Environment(EnvType.CLIENT)
  private record FactionCatalog(int id, String name, String color, boolean hidden) {}

  @Environment(EnvType.CLIENT)
  private static final class FieldStyle {
    EditBox box;
    int x;
    int y;
    int width;
    int height;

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

  @Environment(EnvType.CLIENT)
  private static final class MultilineFieldStyle {
    MultiLineEditBox box;
    int x;
    int y;
    int width;
    int height;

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

  @Environment(EnvType.CLIENT)
  private static final class StyledButton {
    Button button;
    int x;
    int y;
    int width;
    int height;
    String label;
    boolean disabled;

    private StyledButton(
        Button button, int x, int y, int width, int height, String label, boolean disabled) {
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

  @Environment(EnvType.CLIENT)
  private static final class ColorSwatchButton {
    Button button;
    int x;
    int y;
    int width;
    int height;
    String field;
    String fallbackColor;

    private ColorSwatchButton(
        Button button,
        int x,
        int y,
        int width,
        int height,
        String field,
        String fallbackColor) {
      this.button = button;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.field = field;
      this.fallbackColor = fallbackColor;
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

    String field() {
      return field;
    }

    String fallbackColor() {
      return fallbackColor;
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
  private static final class HitRow {
    int x;
    int y;
    int width;
    int height;
    int index;
    int clipTop;
    int clipBottom;

    private HitRow(int x, int y, int width, int height, int index) {
      // The default clip band is unbounded, so only the row rectangle matters.
      this(x, y, width, height, index, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private HitRow(
        int x,
        int y,
        int width,
        int height,
        int index,
        int clipTop,
        int clipBottom) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.index = index;
      this.clipTop = clipTop;
      this.clipBottom = clipBottom;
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

    int index() {
      return index;
    }

    int clipTop() {
      return clipTop;
    }

    int clipBottom() {
      return clipBottom;
    }

    boolean contains(double mx, double my) {
      // A row scrolled outside its list's clip band cannot be hit even where its rectangle still
      // lies under the pointer.
      return my >= clipTop
          && my < clipBottom
          && inside(mx, my, x, y, width, height);
    }
  }

  private Button addChoice(
      int x, int y, int width, String label, Button.OnPress press) {
    Button button = addButton(x, y, width, label, press);
    // The style is keyed on the last entry in styledButtons, so no other styled button may be
    // added between addButton and this put. addPage and addToggle rely on the same rule.
    formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
    return button;
  }

  private Button addPage(
      int x, int y, int width, String label, boolean selected, Button.OnPress press) {
    Button button = addButton(x, y, width, label, press);
    formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.PAGE, selected));
    return button;
  }

  private Button addToggle(
      int x, int y, int width, String label, boolean selected, Button.OnPress press) {
    Button button = addButton(x, y, width, label, press);
    formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.SWITCH, selected));
    return button;
  }
}
