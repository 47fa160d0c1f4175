/*
 * A full-screen picker that lets the user search a list of id entries, page through it, and pass
 * one chosen id to a callback. The constructor normalizes and sorts the entries and builds the
 * filtered view. Each search edit filters again and hands the matching rows to an EditorLabelList,
 * which does the paging, hit testing and row drawing. Because layout is recomputed from the screen
 * size, the current list rectangle is handed to that list before each use. Apply passes the
 * selection to onSelect and returns to the parent screen; cancel and close return without calling
 * it.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
public final class SearchableIdPickerScreen extends Screen {
   private static final int ROW_HEIGHT = 34;
   private static final int ROW_GAP = 5;
   private final Screen parent;
   /**
    * Normalized once in the constructor; filtered is always a subset of it in the same order.
    */
   private final List<Entry> entries;
   private final Consumer<String> onSelect;
   private List<Entry> filtered = List.of();
   /**
    * The trimmed id of the current choice, or empty for none. It may name an id that is not among
    * the entries, and it is compared ignoring case.
    */
   private String selectedId;
   private String query = "";
   private final EditorLabelList labelList = new EditorLabelList();
   /**
    * True until the first init, which pages to the preselected entry; typing clears it so that any
    * later init keeps the current page.
    */
   private boolean initialPagePending = true;
   private EditBox searchBox;
   private Button previousButton;
   private Button nextButton;
   private Button applyButton;

   /**
    * refreshFilter runs here so that filtered and the label list are filled before init.
    */
   private SearchableIdPickerScreen(Screen parent, Component title, List<Entry> entries, String selectedId, Consumer<String> onSelect) {
      super(title == null ? Component.empty() : title);
      this.parent = parent;
      this.entries = normalize(entries);
      this.selectedId = selectedId == null ? "" : selectedId.trim();
      this.onSelect = onSelect;
      this.refreshFilter();
   }

   public static void open(Screen parent, Component title, List<Entry> entries, String selectedId, Consumer<String> onSelect) {
      Minecraft.getInstance().setScreen(new SearchableIdPickerScreen(parent, title, entries, selectedId, onSelect));
   }

   protected void init() {
      this.clearWidgets();
      Layout layout = this.layout();
      // The box starts right of the search label that render draws at x + 16, and its width leaves
      // a 16-pixel margin on the right.
      this.searchBox = new EditBox(this.font, layout.x() + 78, layout.y() + 36, layout.width() - 94, 20, DochiGameEditorText.translatable("dochi.editor.select.search"));
      this.searchBox.setMaxLength(128);
      this.searchBox.setValue(this.query);
      this.searchBox.setHint(DochiGameEditorText.translatable("dochi.editor.select.search"));
      // Each edit resets the label list and filters again before the buttons are updated.
      this.searchBox.setResponder((value) -> {
         this.query = value == null ? "" : value;
         this.labelList.reset();
         this.initialPagePending = false;
         this.refreshFilter();
         this.updateControls();
      });
      this.addRenderableWidget(this.searchBox);
      // The buttons share a footer 30 pixels above the panel bottom; render draws the page counter
      // 24 pixels above it, centered.
      int footerY = layout.y() + layout.height() - 30;
      this.previousButton = this.addRenderableWidget(Button.builder(DochiGameEditorText.literal("<"), (button) -> {
         this.changePage(-1);
      }).bounds(layout.x() + 16, footerY, 48, 20).build());
      this.nextButton = this.addRenderableWidget(Button.builder(DochiGameEditorText.literal(">"), (button) -> {
         this.changePage(1);
      }).bounds(layout.x() + 70, footerY, 48, 20).build());
      this.applyButton = this.addRenderableWidget(Button.builder(DochiGameEditorText.translatable("screen.dochi.condition_editor.apply"), (button) -> {
         this.applySelection();
      }).bounds(layout.x() + layout.width() - 164, footerY, 68, 20).build());
      this.addRenderableWidget(Button.builder(DochiGameEditorText.translatable("dochi.editor.select.cancel"), (button) -> {
         this.onClose();
      }).bounds(layout.x() + layout.width() - 86, footerY, 68, 20).build());
      // init runs again when the screen is resized, so only the first pass jumps to the selection.
      if (this.initialPagePending) {
         this.positionSelectedPage(layout);
         this.initialPagePending = false;
      } else {
         this.clampPage(layout);
      }

      this.updateControls();
   }

   private void refreshFilter() {
      // Matching is a case-insensitive substring test on searchText, and a blank query keeps every
      // entry. For example, " ST " becomes "st" and matches an entry labelled Stone.
      String clean = this.query.trim().toLowerCase(Locale.ROOT);
      this.filtered = this.entries.stream().filter((entry) -> {
         return clean.isBlank() || entry.searchText().contains(clean);
      }).toList();
      // An entry whose display name equals its id gets one line; otherwise the name is followed by
      // the id on a second line.
      this.labelList.entries(this.filtered.stream().map((e) -> e.displayName().equals(e.id()) ? List.of(Component.literal(e.displayName())) : List.of(Component.literal(e.displayName()), Component.literal(e.id()))).toList());
   }

   private void positionSelectedPage(Layout layout) {
      this.clampPage(layout);
      // Looks for the preselected id in filtered, ignoring case; if it is not there, the list is
      // reset instead.
      for(int index = 0; index < this.filtered.size(); ++index) {
         if (this.selectedId.equalsIgnoreCase(this.filtered.get(index).id())) {
            this.labelList.reveal(index);
            return;
         }
      }

      this.labelList.reset();
   }

   private void changePage(int delta) {
      Layout layout = this.layout();
      this.clampPage(layout);
      this.labelList.page(delta);
      this.updateControls();
   }

   private void applySelection() {
      // With no selection nothing happens, and the apply button is inactive then. The callback
      // runs before the parent screen is restored.
      if (!this.selectedId.isBlank()) {
         this.onSelect.accept(this.selectedId);
         Minecraft.getInstance().setScreen(this.parent);
      }
   }

   public void onClose() {
      Minecraft.getInstance().setScreen(this.parent);
   }

   public boolean mouseClicked(double mouseX, double mouseY, int button) {
      this.clampPage(this.layout());
      // The label list sees the click first; only an unhandled left click is tested against the
      // rows, and a hit makes that row's id the selection.
      if (this.labelList.mouseClicked(mouseX, mouseY, button)) {
         return true;
      } else if (button == 0) {
         Entry entry = this.entryAt(mouseX, mouseY, this.layout());
         if (entry != null) {
            this.selectedId = entry.id();
            this.updateControls();
            return true;
         } else {
            return super.mouseClicked(mouseX, mouseY, button);
         }
      } else {
         return super.mouseClicked(mouseX, mouseY, button);
      }
   }

   public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
      Layout layout = this.layout();
      this.clampPage(layout);
      if (this.labelList.wheel(mouseX, mouseY, scrollY)) {
         this.updateControls();
         return true;
      } else {
         return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
      }
   }

   public boolean mouseDragged(double x, double y, int button, double dx, double dy) { return labelList.mouseDragged(x, y, button) || super.mouseDragged(x, y, button, dx, dy); }

   public boolean mouseReleased(double x, double y, int button) { return labelList.mouseReleased(button) || super.mouseReleased(x, y, button); }

   /**
    * Returning false stops the game from pausing while the picker is open.
    */
   public boolean isPauseScreen() {
      return false;
   }

   /**
    * Left empty. The backdrop is filled in render instead.
    */
   public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
   }

   public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      // Draws its own dim backdrop over the whole screen, then the panel, title, search label and
      // list frame, all before the rows and widgets.
      graphics.fill(0, 0, this.width, this.height, -771027437);
      Layout layout = this.layout();
      this.clampPage(layout);
      graphics.fill(layout.x(), layout.y(), layout.x() + layout.width(), layout.y() + layout.height(), -266855132);
      graphics.renderOutline(layout.x(), layout.y(), layout.width(), layout.height(), -7489537);
      graphics.drawString(this.font, this.title, layout.x() + 16, layout.y() + 14, -5767312, false);
      graphics.drawString(this.font, DochiGameEditorText.translatable("dochi.editor.select.search"), layout.x() + 16, layout.y() + 42, -2564632, false);
      graphics.fill(layout.listX(), layout.listY(), layout.listX() + layout.listWidth(), layout.listY() + layout.listHeight(), -871295200);
      graphics.renderOutline(layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight(), -12959926);
      this.renderPage(graphics, layout, mouseX, mouseY);
      graphics.drawCenteredString(this.font, (this.labelList.page() + 1) + " / " + this.pageCount(layout), layout.x() + layout.width() / 2, layout.y() + layout.height() - 24, -5326907);
      // Widgets are drawn after the list so they sit on top, and the controls are refreshed every
      // frame.
      super.render(graphics, mouseX, mouseY, partialTick);
      this.updateControls();
   }

   private void renderPage(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
      if (this.filtered.isEmpty()) {
         graphics.drawCenteredString(this.font, DochiGameEditorText.translatable("screen.dochi.condition_editor.no_matches"), layout.listX() + layout.listWidth() / 2, layout.listY() + 18, -5326907);
      } else {
         // Finds the highlighted row by matching ids ignoring case; it stays -1 when the selection
         // is filtered out or not listed, so no row is highlighted.
         int selected = -1;
         for (int i = 0; i < this.filtered.size(); i++) {
            if (this.filtered.get(i).id().equalsIgnoreCase(selectedId)) {
               selected = i;
               break;
            }
         }
         this.labelList.draw(graphics, this.font, selected, mouseX, mouseY);
      }
   }

   /**
    * Returns null when the hit index is negative or past the end of filtered.
    */
   private Entry entryAt(double mouseX, double mouseY, Layout layout) {
      this.clampPage(layout);
      int index = this.labelList.at(mouseX, mouseY);
      return index >= 0 && index < this.filtered.size() ? this.filtered.get(index) : null;
   }

   /**
    * The page buttons follow whether the label list reports a previous or next page; apply is
    * active only when the selection is not blank.
    */
   private void updateControls() {
      Layout layout = this.layout();
      this.clampPage(layout);
      if (this.previousButton != null) {
         this.previousButton.active = this.labelList.previous();
      }

      if (this.nextButton != null) {
         this.nextButton.active = this.labelList.next();
      }

      if (this.applyButton != null) {
         this.applyButton.active = !this.selectedId.isBlank();
      }

   }

   /**
    * Only hands the font and current list rectangle to the label list; callers run it first
    * because the rectangle follows the screen size.
    */
   private void clampPage(Layout layout) {
      this.labelList.bounds(this.font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
   }

   private int pageCount(Layout layout) {
      this.clampPage(layout);
      return this.labelList.pageCount();
   }

   /**
    * The panel is the screen size minus 24, held between 300×240 and 560×400, and centered. The
    * list starts 66 pixels below the panel top, with 16 pixels on each side. For example, a
    * 400×300 screen gives a 376×276 panel at (12, 12) and a 344×170 list at (28, 78).
    */
   private Layout layout() {
      int panelWidth = Math.min(560, Math.max(300, this.width - 24));
      int panelHeight = Math.min(400, Math.max(240, this.height - 24));
      int x = (this.width - panelWidth) / 2;
      int y = (this.height - panelHeight) / 2;
      return new Layout(x, y, panelWidth, panelHeight, x + 16, y + 66, panelWidth - 32, Math.max(44, panelHeight - 106));
   }

   /**
    * Skips null entries and blank ids and keeps the first entry for each id, ignoring case, so
    * Stone followed by stone keeps only Stone. It then sorts by display name and then by id, both
    * ignoring case, and returns an unmodifiable copy; a null source gives an empty list.
    */
   private static List<Entry> normalize(List<Entry> source) {
      Map<String, Entry> unique = new LinkedHashMap();
      if (source != null) {
         for(Entry entry : source) {
            if (entry != null && !entry.id().isBlank()) {
               unique.putIfAbsent(entry.id().toLowerCase(Locale.ROOT), entry);
            }
         }
      }

      List<Entry> sorted = new ArrayList(unique.values());
      sorted.sort(Comparator.comparing(Entry::displayName, String.CASE_INSENSITIVE_ORDER).thenComparing(Entry::id, String.CASE_INSENSITIVE_ORDER));
      return List.copyOf(sorted);
   }

   private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
      return mouseX >= (double)x && mouseX < (double)(x + width) && mouseY >= (double)y && mouseY < (double)(y + height);
   }

   private static int clamp(int value, int min, int max) {
      return Math.max(min, Math.min(max, value));
   }

   /**
    * The constructor trims both fields and turns null into an empty string, so later code calls
    * string methods on them without null checks.
    */
   @Environment(EnvType.CLIENT)
   public static record Entry(String id, String label) {
      public Entry(String id, String label) {
         this.id = id == null ? "" : id.trim();
         this.label = label == null ? "" : label.trim();
      }

      /**
       * Falls back to the id when the label is blank.
       */
      String displayName() {
         return this.label.isBlank() ? this.id : this.label;
      }

      /**
       * Joins name and id with a space and lowercases them, so a query can match either one.
       */
      String searchText() {
         return (this.displayName() + " " + this.id).toLowerCase(Locale.ROOT);
      }
   }

   /**
    * The panel rectangle followed by the inner list rectangle, both in screen pixels.
    */
   @Environment(EnvType.CLIENT)
   private static record Layout(int x, int y, int width, int height, int listX, int listY, int listWidth, int listHeight) {
   }
}
