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
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SearchableIdPickerScreen extends class_437 {
   private static final int ROW_HEIGHT = 34;
   private static final int ROW_GAP = 5;
   private final class_437 parent;
   private final List<Entry> entries;
   private final Consumer<String> onSelect;
   private List<Entry> filtered = List.of();
   private String selectedId;
   private String query = "";
   private final EditorLabelList labelList = new EditorLabelList();
   private boolean initialPagePending = true;
   private class_342 searchBox;
   private class_4185 previousButton;
   private class_4185 nextButton;
   private class_4185 applyButton;

   /**
    * Entries are deduplicated and sorted once. The filter is built here so that filtered is valid
    * before the first init.
    */
   private SearchableIdPickerScreen(class_437 parent, class_2561 title, List<Entry> entries, String selectedId, Consumer<String> onSelect) {
      super(title == null ? class_2561.method_43473() : title);
      this.parent = parent;
      this.entries = normalize(entries);
      this.selectedId = selectedId == null ? "" : selectedId.trim();
      this.onSelect = onSelect;
      this.refreshFilter();
   }

   public static void open(class_437 parent, class_2561 title, List<Entry> entries, String selectedId, Consumer<String> onSelect) {
      class_310.method_1551().method_1507(new SearchableIdPickerScreen(parent, title, entries, selectedId, onSelect));
   }

   /**
    * This runs on every init, including resizes. Only the first one jumps to the page holding the
    * preselected id. Later ones keep the current page.
    */
   protected void method_25426() {
      this.method_37067();
      Layout layout = this.layout();
      this.searchBox = new class_342(this.field_22793, layout.x() + 78, layout.y() + 36, layout.width() - 94, 20, DochiGameEditorText.translatable("dochi.editor.select.search"));
      this.searchBox.method_1880(128);
      this.searchBox.method_1852(this.query);
      this.searchBox.method_47404(DochiGameEditorText.translatable("dochi.editor.select.search"));
      this.searchBox.method_1863((value) -> {
         // Any query edit returns the list to its start and cancels the pending jump to the
         // selection.
         this.query = value == null ? "" : value;
         this.labelList.reset();
         this.initialPagePending = false;
         this.refreshFilter();
         this.updateControls();
      });
      this.method_37063(this.searchBox);
      int footerY = layout.y() + layout.height() - 30;
      this.previousButton = (class_4185)this.method_37063(class_4185.method_46430(DochiGameEditorText.literal("<"), (button) -> {
         this.changePage(-1);
      }).method_46434(layout.x() + 16, footerY, 48, 20).method_46431());
      this.nextButton = (class_4185)this.method_37063(class_4185.method_46430(DochiGameEditorText.literal(">"), (button) -> {
         this.changePage(1);
      }).method_46434(layout.x() + 70, footerY, 48, 20).method_46431());
      this.applyButton = (class_4185)this.method_37063(class_4185.method_46430(DochiGameEditorText.translatable("screen.dochi.condition_editor.apply"), (button) -> {
         this.applySelection();
      }).method_46434(layout.x() + layout.width() - 164, footerY, 68, 20).method_46431());
      this.method_37063(class_4185.method_46430(DochiGameEditorText.translatable("dochi.editor.select.cancel"), (button) -> {
         this.method_25419();
      }).method_46434(layout.x() + layout.width() - 86, footerY, 68, 20).method_46431());
      if (this.initialPagePending) {
         this.positionSelectedPage(layout);
         this.initialPagePending = false;
      } else {
         this.clampPage(layout);
      }

      this.updateControls();
   }

   private void refreshFilter() {
      // A blank query keeps every entry. Otherwise it is a lower-case substring match on the
      // display name plus the id.
      String clean = this.query.trim().toLowerCase(Locale.ROOT);
      this.filtered = this.entries.stream().filter((entry) -> {
         return clean.isBlank() || entry.searchText().contains(clean);
      }).toList();
      // A row shows one line when the display name is the id itself, and the name plus the id
      // otherwise.
      this.labelList.entries(this.filtered.stream().map((e) -> e.displayName().equals(e.id()) ? List.of(class_2561.method_43470(e.displayName())) : List.of(class_2561.method_43470(e.displayName()), class_2561.method_43470(e.id()))).toList());
   }

   private void positionSelectedPage(Layout layout) {
      this.clampPage(layout);
      // The id match ignores case. If the selection is not in the filtered list, the list resets
      // to its start.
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
      // With nothing selected this does nothing. The callback runs before the parent screen is
      // reopened.
      if (!this.selectedId.isBlank()) {
         this.onSelect.accept(this.selectedId);
         class_310.method_1551().method_1507(this.parent);
      }
   }

   /**
    * Closing returns to the parent without calling onSelect.
    */
   public void method_25419() {
      class_310.method_1551().method_1507(this.parent);
   }

   public boolean method_25402(double mouseX, double mouseY, int button) {
      // The current list rectangle is pushed into labelList before every hit test, because it
      // depends on the screen size.
      this.clampPage(this.layout());
      if (this.labelList.mouseClicked(mouseX, mouseY, button)) {
         return true;
      } else if (button == 0) {
         Entry entry = this.entryAt(mouseX, mouseY, this.layout());
         if (entry != null) {
            this.selectedId = entry.id();
            this.updateControls();
            return true;
         } else {
            return super.method_25402(mouseX, mouseY, button);
         }
      } else {
         return super.method_25402(mouseX, mouseY, button);
      }
   }

   public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
      Layout layout = this.layout();
      this.clampPage(layout);
      if (this.labelList.wheel(mouseX, mouseY, scrollY)) {
         this.updateControls();
         return true;
      } else {
         return super.method_25401(mouseX, mouseY, scrollX, scrollY);
      }
   }

   public boolean method_25403(double x, double y, int button, double dx, double dy) { return labelList.mouseDragged(x, y, button) || super.method_25403(x, y, button, dx, dy); }

   public boolean method_25406(double x, double y, int button) { return labelList.mouseReleased(button) || super.method_25406(x, y, button); }

   public boolean method_25421() {
      return false;
   }

   /**
    * Left empty. The backdrop is filled in method_25394 instead.
    */
   public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
   }

   public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
      graphics.method_25294(0, 0, this.field_22789, this.field_22790, -771027437);
      Layout layout = this.layout();
      this.clampPage(layout);
      graphics.method_25294(layout.x(), layout.y(), layout.x() + layout.width(), layout.y() + layout.height(), -266855132);
      graphics.method_49601(layout.x(), layout.y(), layout.width(), layout.height(), -7489537);
      graphics.method_51439(this.field_22793, this.field_22785, layout.x() + 16, layout.y() + 14, -5767312, false);
      graphics.method_51439(this.field_22793, DochiGameEditorText.translatable("dochi.editor.select.search"), layout.x() + 16, layout.y() + 42, -2564632, false);
      graphics.method_25294(layout.listX(), layout.listY(), layout.listX() + layout.listWidth(), layout.listY() + layout.listHeight(), -871295200);
      graphics.method_49601(layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight(), -12959926);
      this.renderPage(graphics, layout, mouseX, mouseY);
      // Page numbers are shown starting at 1.
      graphics.method_25300(this.field_22793, (this.labelList.page() + 1) + " / " + this.pageCount(layout), layout.x() + layout.width() / 2, layout.y() + layout.height() - 24, -5326907);
      super.method_25394(graphics, mouseX, mouseY, partialTick);
      // Refreshed every frame so the button states follow page changes made inside labelList.
      this.updateControls();
   }

   private void renderPage(class_332 graphics, Layout layout, int mouseX, int mouseY) {
      if (this.filtered.isEmpty()) {
         graphics.method_27534(this.field_22793, DochiGameEditorText.translatable("screen.dochi.condition_editor.no_matches"), layout.listX() + layout.listWidth() / 2, layout.listY() + 18, -5326907);
      } else {
         int selected = -1;
         // -1 is passed when the selected id is not among the filtered entries.
         for (int i = 0; i < this.filtered.size(); i++) {
            if (this.filtered.get(i).id().equalsIgnoreCase(selectedId)) {
               selected = i;
               break;
            }
         }
         this.labelList.draw(graphics, this.field_22793, selected, mouseX, mouseY);
      }
   }

   private Entry entryAt(double mouseX, double mouseY, Layout layout) {
      this.clampPage(layout);
      int index = this.labelList.at(mouseX, mouseY);
      return index >= 0 && index < this.filtered.size() ? (Entry)this.filtered.get(index) : null;
   }

   private void updateControls() {
      Layout layout = this.layout();
      this.clampPage(layout);
      if (this.previousButton != null) {
         this.previousButton.field_22763 = this.labelList.previous();
      }

      if (this.nextButton != null) {
         this.nextButton.field_22763 = this.labelList.next();
      }

      if (this.applyButton != null) {
         this.applyButton.field_22763 = !this.selectedId.isBlank();
      }

   }

   private void clampPage(Layout layout) {
      this.labelList.bounds(this.field_22793, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
   }

   private int pageCount(Layout layout) {
      this.clampPage(layout);
      return this.labelList.pageCount();
   }

   private Layout layout() {
      // The panel is the screen minus a 24 px margin, kept between 300 and 560 wide. A 400-wide
      // screen gives 376 and x = 12. Below 324 the panel is wider than the screen and x goes
      // negative.
      int panelWidth = Math.min(560, Math.max(300, this.field_22789 - 24));
      int panelHeight = Math.min(400, Math.max(240, this.field_22790 - 24));
      int x = (this.field_22789 - panelWidth) / 2;
      int y = (this.field_22790 - panelHeight) / 2;
      // The list starts 66 px below the panel top and leaves 40 px for the footer, with a minimum
      // height of 44. A 240-high panel gives 134.
      return new Layout(x, y, panelWidth, panelHeight, x + 16, y + 66, panelWidth - 32, Math.max(44, panelHeight - 106));
   }

   /**
    * Null entries and blank ids are dropped. Ids are compared case-insensitively and the first one
    * wins, so "Stone" and "stone" become one entry. Entries are sorted by display name, then by
    * id.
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

   @Environment(EnvType.CLIENT)
   public static record Entry(String id, String label) {
      /**
       * Null becomes "" and both parts are trimmed, so id() is never null.
       */
      public Entry(String id, String label) {
         this.id = id == null ? "" : id.trim();
         this.label = label == null ? "" : label.trim();
      }

      String displayName() {
         // A blank label falls back to the id.
         return this.label.isBlank() ? this.id : this.label;
      }

      String searchText() {
         return (this.displayName() + " " + this.id).toLowerCase(Locale.ROOT);
      }
   }

   @Environment(EnvType.CLIENT)
   private static record Layout(int x, int y, int width, int height, int listX, int listY, int listWidth, int listHeight) {
   }
}
