/*
 * A modal picker screen that lets the user choose a quest id from the catalog supplied by
 * QuestCompatClientService, passes the chosen id to onSelect, and then returns to the parent
 * screen. Typing only updates query. Pressing Enter in the search box or clicking the mode button
 * copies it into submittedQuery, and refreshFilter then rebuilds filtered and the rows of
 * labelList. Clicking a row sets selectedId, and Apply is enabled only while that id matches a
 * catalog entry. The panel geometry is recomputed from the current screen size each time it is
 * needed. The list bounds are re-applied before every paging, hit test or draw.
 */
package net.pelrevel.dce.core.api.client;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.pelrevel.dce.core.client.EditorTextField;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;

@Environment(EnvType.CLIENT)
final class QuestCompatPickerScreen extends class_437
{
  private static final int ROW_HEIGHT = 40;
  private static final int ROW_GAP = 5;

  /**
   * Restored on apply or cancel and drawn beneath the flyout; when null, a solid dark fill is
   * drawn instead.
   */
  private final class_437 parent;
  private final Consumer<String> onSelect;
  private final QuestCompatClientService.Catalog catalog;
  private final List<QuestCompatClientService.QuestEntry> entries;

  /**
   * Entries matching submittedQuery and searchMode; row indexes reported by labelList are indexes
   * into this list.
   */
  private List<QuestCompatClientService.QuestEntry> filtered = List.of();

  /**
   * query follows the search box on every keystroke, but the list is refiltered only from
   * submittedQuery, so typing alone never changes the rows.
   */
  private String query = "";
  private String submittedQuery = "";
  private QuestCompatClientService.SearchMode searchMode = QuestCompatClientService.SearchMode.NAME;
  /**
   * Trimmed and never null (empty means no choice); always compared with entry ids ignoring case.
   */
  private String selectedId;
  private final EditorLabelList labelList = new EditorLabelList();
  /**
   * True only until the first init, so the first layout jumps to the preselected entry while later
   * rebuilds (resize, mode toggle) keep the current page.
   */
  private boolean initialPagePending = true;

  private EditorTextField searchBox;
  private class_4185 previousButton;
  private class_4185 nextButton;
  private class_4185 applyButton;

  /**
   * Builds filtered straight away with the empty submitted query and NAME mode, so rows exist
   * before init runs.
   */
  QuestCompatPickerScreen(class_437 parent, String selectedId, Consumer<String> onSelect)
  {
    super(DochiGameEditorText.translatable("screen.dochi.condition_editor.quest_picker.title"));
    this.parent = parent;
    this.selectedId = selectedId == null ? "" : selectedId.trim();
    this.onSelect = onSelect;
    this.catalog = QuestCompatClientService.catalog();
    this.entries = catalog.entries();
    this.refreshFilter();
  }

  @Override
  protected void method_25426()
  {
    // Init also runs again from the mode button and on resize, so old widgets are removed first to
    // avoid duplicates.
    this.clearLocalWidgets();
    Layout layout = this.layout();
    // Sized to the wider of the two mode labels plus 20 and at least 48, so the button keeps one
    // width when toggled; labels of 30 and 40 px give 60.
    int modeWidth = Math.max(48, Math.max(
      this.field_22793.method_1727(DochiGameEditorText.translate("dochi.editor.quest_search.mode.name")),
      this.field_22793.method_1727(DochiGameEditorText.translate("dochi.editor.quest_search.mode.id"))) + 20);
    int searchLabelWidth = this.field_22793.method_1727(DochiGameEditorText.translate("dochi.editor.select.search")) + 10;

    // Sits right of the Search label drawn in renderFlyout and fills the space left of the mode
    // button (6 px gap, minimum 32); width 560, label 40 and mode 60 give 422.
    this.searchBox = new EditorTextField(
      this.field_22793,
      layout.x() + 16 + searchLabelWidth,
      layout.y() + 36,
      Math.max(32, layout.width() - 32 - searchLabelWidth - modeWidth - 6),
      18,
      DochiGameEditorText.translatable("dochi.editor.select.search"));
    this.searchBox.limit(96);
    this.searchBox.value(this.query);
    this.searchBox.placeholder(DochiGameEditorText.translatable("dochi.editor.select.search"));
    this.searchBox.responder(value -> this.query = value == null ? "" : value);
    this.method_37063(this.searchBox);

    this.method_37063(EditorControlUi.actionButton(
      layout.x() + layout.width() - 16 - modeWidth,
      layout.y() + 35,
      modeWidth,
      DochiGameEditorText.literal(this.searchModeLabel()),
      button -> {
        // Toggling mode also submits any typed text and resets the list. Init is then re-run so
        // the button shows the new mode label, and clearing initialPagePending stops that rebuild
        // from jumping back to the selected entry.
        this.submittedQuery = this.query;
        this.searchMode = this.searchMode.next();
        this.labelList.reset();
        this.initialPagePending = false;
        this.refreshFilter();
        this.method_25426();
      }));

    // The footer row sits 30 px above the panel bottom, and the page counter is drawn at 24 px
    // above it.
    int footerY = layout.y() + layout.height() - 30;
    this.previousButton = this.method_37063(EditorControlUi.actionButton(
      layout.x() + 16,
      footerY,
      24,
      DochiGameEditorText.literal("<"),
      button -> this.changePage(-1)));
    this.nextButton = this.method_37063(EditorControlUi.actionButton(
      layout.x() + 46,
      footerY,
      24,
      DochiGameEditorText.literal(">"),
      button -> this.changePage(1)));

    class_5250 apply = DochiGameEditorText.translatable("screen.dochi.condition_editor.apply");
    class_5250 cancel = DochiGameEditorText.translatable("dochi.editor.select.cancel");
    int cancelWidth = Math.max(48, this.field_22793.method_27525(cancel) + 20);
    int applyWidth = Math.max(48, this.field_22793.method_27525(apply) + 20);
    // Cancel is right-aligned with a 16 px margin, and Apply sits 8 px to its left.
    int cancelX = layout.x() + layout.width() - 16 - cancelWidth;
    this.applyButton = this.method_37063(EditorControlUi.actionButton(
      cancelX - 8 - applyWidth,
      footerY,
      applyWidth,
      apply,
      button -> this.applySelection()));
    this.method_37063(EditorControlUi.actionButton(
      cancelX,
      footerY,
      cancelWidth,
      cancel,
      button -> this.method_25419()));

    // The first init pages to the preselected entry; later runs only re-apply the list bounds.
    if (this.initialPagePending)
    {
      this.positionSelectedPage(layout);
      this.initialPagePending = false;
    }
    else
    {
      this.clampPage(layout);
    }
    this.updateControls();
    this.focusSearchBox();
  }

  private void clearLocalWidgets()
  {
    // The child list is copied first because each removal changes it.
    for (class_364 child : List.copyOf(super.method_25396()))
    {
      this.method_37066(child);
    }
  }

  private void refreshFilter()
  {
    // No result cap is passed; paging is left entirely to labelList.
    this.filtered = QuestCompatClientService.filter(
      this.entries, this.submittedQuery, this.searchMode, Integer.MAX_VALUE);
    // Each row has two lines: the display name, then the context label and id, or just the id when
    // the context label is blank.
    this.labelList.entries(this.filtered.stream()
      .map(entry -> List.of(
        class_2561.method_43470(entry.displayName()),
        class_2561.method_43470(entry.contextLabel().isBlank()
          ? entry.id()
          : entry.contextLabel() + "  ·  " + entry.id())))
      .toList());
  }

  @Override
  public boolean method_25404(int keyCode, int scanCode, int modifiers)
  {
    // 257 and 335 are the GLFW Enter and keypad Enter keys; Enter submits only while the search
    // box has focus and otherwise falls through to default handling.
    if ((keyCode == 257 || keyCode == 335) && this.searchFocused())
    {
      this.submittedQuery = this.query;
      this.labelList.reset();
      this.initialPagePending = false;
      this.refreshFilter();
      this.updateControls();
      return true;
    }
    return super.method_25404(keyCode, scanCode, modifiers);
  }

  /**
   * Bounds are applied before reveal so the list knows its page size; the first case-insensitive
   * id match is revealed, and with no match the list is reset.
   */
  private void positionSelectedPage(Layout layout)
  {
    this.clampPage(layout);
    for (int i = 0; i < this.filtered.size(); i++)
    {
      if (this.selectedId.equalsIgnoreCase(this.filtered.get(i).id()))
      {
        this.labelList.reveal(i);
        return;
      }
    }
    this.labelList.reset();
  }

  private void changePage(int delta)
  {
    this.clampPage(this.layout());
    this.labelList.page(delta);
    this.updateControls();
  }

  private boolean hasSelection()
  {
    // Checked against the full catalog rather than filtered, so a selection hidden by the current
    // search can still be applied.
    return !this.selectedId.isBlank()
      && this.entries.stream().anyMatch(entry -> this.selectedId.equalsIgnoreCase(entry.id()));
  }

  private void applySelection()
  {
    // Does nothing without a valid selection; the callback runs before the parent screen is
    // restored.
    if (!this.hasSelection()) return;
    this.onSelect.accept(this.selectedId);
    class_310.method_1551().method_1507(this.parent);
  }

  @Override public void method_25419() { class_310.method_1551().method_1507(this.parent); }
  @Override public boolean method_25421() { return false; }

  @Override
  public boolean method_25402(double mouseX, double mouseY, int button)
  {
    this.clampPage(this.layout());
    // The list gets the click first; otherwise a left click on a row selects it, and anything else
    // goes to the default widget handling.
    if (this.labelList.mouseClicked(mouseX, mouseY, button)) return true;
    if (button == 0)
    {
      QuestCompatClientService.QuestEntry entry = this.entryAt(mouseX, mouseY, this.layout());
      if (entry != null)
      {
        this.selectedId = entry.id();
        this.updateControls();
        return true;
      }
    }
    boolean handled = super.method_25402(mouseX, mouseY, button);
    // A rebuild during the click leaves focus on a removed widget, so it returns to the search box.
    if (this.method_25399() != null && !super.method_25396().contains(this.method_25399())) this.focusSearchBox();
    return handled;
  }

  @Override
  public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY)
  {
    this.clampPage(this.layout());
    // When the list consumes the wheel, the page buttons are refreshed for the new page.
    if (this.labelList.wheel(mouseX, mouseY, scrollY))
    {
      this.updateControls();
      return true;
    }
    return super.method_25401(mouseX, mouseY, scrollX, scrollY);
  }

  @Override public boolean method_25403(double x, double y, int button, double dx, double dy)
  { return this.labelList.mouseDragged(x, y, button) || super.method_25403(x, y, button, dx, dy); }

  @Override public boolean method_25406(double x, double y, int button)
  { return this.labelList.mouseReleased(button) || super.method_25406(x, y, button); }

  @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick)
  {
    // Layout is recomputed every frame so the panel follows window resizes.
    Layout layout = this.layout();
    this.clampPage(layout);
    EditorFlyoutUi.renderModal(
      graphics,
      this.field_22789,
      this.field_22790,
      () -> this.renderParent(graphics, mouseX, mouseY, partialTick),
      () -> this.renderFlyout(graphics, mouseX, mouseY, partialTick, layout));
  }

  // Suppress the default background and blur.
  @Override public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {}
  @Override public void method_57734(float partialTick) {}

  private void renderParent(class_332 graphics, int mouseX, int mouseY, float partialTick)
  {
    if (this.parent != null) this.parent.method_25394(graphics, mouseX, mouseY, partialTick);
    else graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF111820);
  }

  private void renderFlyout(class_332 graphics, int mouseX, int mouseY, float partialTick, Layout layout)
  {
    EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
    graphics.method_51433(
      this.field_22793,
      DochiGameEditorText.translateOrFallback(
        "screen.dochi.condition_editor.quest_picker.title", "FTB Quest Search"),
      layout.x() + 16,
      layout.y() + 14,
      0xFFA7FF70,
      false);
    graphics.method_51433(
      this.field_22793,
      DochiGameEditorText.translateOrFallback("dochi.editor.select.search", "Search"),
      layout.x() + 16,
      layout.y() + 42,
      0xFFD8DDE8,
      false);
    DrmUiSkinRenderer.drawClientPanel(
      graphics,
      layout.listX(),
      layout.listY(),
      layout.listWidth(),
      layout.listHeight(),
      0xB51F2228,
      0xFF3A3F4A);

    this.renderPage(graphics, layout, mouseX, mouseY);
    // The page shown is 1-based, and the text is centred horizontally within the panel.
    String pageText = (this.labelList.page() + 1) + " / " + pageCount(layout);
    int pageX = layout.x()
      + (layout.width() - this.field_22793.method_1727(pageText)) / 2;
    graphics.method_51433(this.field_22793, pageText, pageX, layout.y() + layout.height() - 24, 0xFFAEB7C5, false);
    // Refreshed every frame so the paging and Apply buttons stay in step with the page and the
    // selection.
    this.updateControls();

    // Widgets are drawn here because this render override does not call the default screen render.
    for (class_364 child : super.method_25396())
      if (child instanceof class_4068 widget)
        widget.method_25394(graphics, mouseX, mouseY, partialTick);
  }

  private void renderPage(class_332 graphics, Layout layout, int mouseX, int mouseY)
  {
    // With no rows, a message chosen from the catalog state is shown instead of the list.
    if (this.filtered.isEmpty())
    {
      EditorLabelUi.draw(
        graphics, this.field_22793, DochiGameEditorText.translatable(this.emptyMessageKey()),
        layout.listX() + 10, layout.listY() + 12, layout.listWidth() - 20, 0xFFAEB7C5, false);
      return;
    }
    // Index of the selected entry within filtered, or -1 when nothing is selected or the current
    // search hides the selection.
    int selected = -1;
    for (int i = 0; i < this.filtered.size(); i++)
      if (this.filtered.get(i).id().equalsIgnoreCase(this.selectedId))
      {
        selected = i;
        break;
      }
    this.labelList.draw(
      graphics,
      this.field_22793,
      selected,
      mouseX,
      mouseY);
  }

  private String emptyMessageKey()
  {
    return switch (this.catalog.state())
    {
      case MOD_NOT_LOADED -> "screen.dochi.condition_editor.quest_picker.not_loaded";
      case SYNC_UNAVAILABLE -> "screen.dochi.condition_editor.quest_picker.sync_unavailable";
      case EMPTY -> "screen.dochi.condition_editor.quest_picker.empty";
      // Any other state means the catalog has entries but none match the current search.
      default -> "screen.dochi.condition_editor.quest_picker.no_match";
    };
  }

  private QuestCompatClientService.QuestEntry entryAt(double mouseX, double mouseY, Layout layout)
  {
    this.clampPage(layout);
    int index = this.labelList.at(mouseX, mouseY);
    // Returns null when the point is on no row or the index falls outside filtered.
    return index >= 0 && index < this.filtered.size() ? this.filtered.get(index) : null;
  }

  private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height)
  { return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height; }

  private void updateControls()
  {
    Layout layout = this.layout();
    this.clampPage(layout);
    if (this.previousButton != null)
      this.previousButton.field_22763 = this.labelList.previous();
    if (this.nextButton != null)
      this.nextButton.field_22763 = this.labelList.next();
    if (this.applyButton != null)
      this.applyButton.field_22763 = this.hasSelection();
  }

  private void focusSearchBox()
  {
    if (this.searchBox == null) return;
    this.searchBox.method_25365(true);
    this.method_25395(this.searchBox);
  }

  private boolean searchFocused()
  { return this.searchBox != null && this.searchBox.method_25370(); }

  private String searchModeLabel()
  {
    return this.searchMode == QuestCompatClientService.SearchMode.ID
      ? DochiGameEditorText.translateOrFallback("dochi.editor.quest_search.mode.id", "ID")
      : DochiGameEditorText.translateOrFallback("dochi.editor.quest_search.mode.name", "Name");
  }

  private static int clamp(int value, int min, int max)
  { return Math.max(min, Math.min(max, value)); }

  private void clampPage(Layout layout)
  {
    // Only pushes the current list rectangle into labelList; callers invoke it before any paging
    // or hit test because the rectangle depends on screen size.
    this.labelList.bounds(this.field_22793, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
  }

  private int pageCount(Layout layout)
  {
    this.clampPage(layout);
    return this.labelList.pageCount();
  }

  private Layout layout()
  {
    // The panel is the screen minus 24, clamped to 320–560 wide and 260–420 tall, and centred. The
    // list starts 66 px down with 16 px side margins and leaves 106 px for header and footer
    // (minimum 50). An 854x480 screen gives a panel at (147,30) of 560x420 and a list at (163,96)
    // of 528x314.
    int width = Math.min(560, Math.max(320, this.field_22789 - 24));
    int height = Math.min(420, Math.max(260, this.field_22790 - 24));
    int x = (this.field_22789 - width) / 2;
    int y = (this.field_22790 - height) / 2;
    return new Layout(x, y, width, height, x + 16, y + 66, width - 32, Math.max(50, height - 106));
  }

  @Override
  public List<? extends class_364> method_25396()
  { return super.method_25396(); }

  /**
   * Outer panel rectangle followed by the list rectangle inside it.
   */
  @Environment(EnvType.CLIENT)
  private record Layout(int x, int y, int width, int height, int listX, int listY, int listWidth, int listHeight) {}
}
