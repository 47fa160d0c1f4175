/*
 * A modal popup for picking a battle strategy id from a list of options, with a search box, three
 * dropdown buttons (availability, category, sort) and a scrollable label list. bind creates the
 * widgets and registers them with the owning screen, and it must run before open, which
 * dereferences the search box without a null check. open loads the options and resets every
 * filter. render and mouseClicked call configure, which re-lays the widgets and pushes freshly
 * filtered rows into the label list. Row indices from the list are read against a fresh filtered()
 * call, so both must see the same search, filter and sort state. Picking a selectable row closes
 * the popup and then passes the option id to the selection callback.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.ai.consultant.BattleConsultant;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

final class BattleStrategyPickerFlyout {
  private static final int WIDTH = 520;
  private static final int HEIGHT = 360;
  private static final int PADDING = 12;
  private static final int ROW_HEIGHT = 24;
  private static final int VISIBLE_ROWS = 9;

  private Component title = Component.empty();
  /**
   * Id of the current value. render looks it up in the filtered list to highlight its row.
   */
  private String selected = "";
  private List<Option> options = List.of();
  private List<String> categories = List.of();
  private Consumer<String> selection = value -> {};
  private EditBox search;
  private AvailabilityFilter availabilityFilter =
      AvailabilityFilter.ALL;
  /**
   * Either "all" or one of the ids in categories, as set through the category dropdown.
   */
  private String category = "all";
  private SortMode sort = SortMode.RECOMMENDED;
  private int x;
  private int y;
  private int width;
  private int height;
  private int scroll;
  private boolean open;
  private final DrmLabelList labels = new DrmLabelList();
  private LabelFlowLayout.Flow filterFlow;
  private int listTop;
  private int listHeight;
  /**
   * Null until bind runs, so focus calls and tab handling check it first.
   */
  private Screen owner;
  private final List<Button> filters = new ArrayList<>();
  private final DrmOptionFlyout filterPicker = new DrmOptionFlyout();
  /**
   * Editor-space size, passed to the filter dropdown as its bounds.
   */
  private int screenW;
  private int screenH;

  /**
   * Rebuilds the widgets and registers them, so it can be called again when the owner screen
   * re-initialises. Widget visibility follows open. The panel size comes from the scaled editor
   * area. For example, with an editor width of 400 the panel width is min(520, 376) = 376, so x =
   * 12.
   */
  void bind(Screen owner, Consumer<AbstractWidget> register) {
    this.owner = owner;
    // The old query is read before the box is replaced, so typed text survives a rebind.
    String query = search == null ? "" : search.getValue();
    Font font = Minecraft.getInstance().font;
    search =
        DrmEditorUi.textField(
            font,
            0,
            0,
            200,
            18,
            Component.translatable("screen.cobble_npc.battle_strategy.picker.search"));
    search.setMaxLength(80);
    search.setValue(query);
    search.setHint(Component.translatable("screen.cobble_npc.battle_strategy.picker.search"));
    // Any edit to the search text calls labels.reset, because the filtered rows change.
    search.setResponder(v -> labels.reset());
    search.visible = open;
    search.active = open;
    register.accept(search);
    filters.clear();
    // Button order fixes the index meaning used by openFilter and filterLabels: 0 is availability,
    // 1 is category, 2 is sort.
    for (int i = 0; i < 3; i++) {
      int index = i;
      Button button =
          DrmEditorUi.valueChoiceButton(
              0, 0, 100, filterLabels().get(i), b -> openFilter(index, b));
      button.visible = open;
      button.active = open;
      filters.add(button);
      register.accept(button);
    }
    labels.bind(
        owner,
        register,
        Component.translatable("screen.cobble_npc.battle_strategy.strategy"),
        this::chooseIndex);
    labels.focusControl().visible = open;
    labels.focusControl().active = open;
    double scale = AddonEditorViewport.renderScale(owner.width, owner.height);
    screenW = AddonEditorViewport.editorWidth(owner.width, scale);
    screenH = AddonEditorViewport.editorHeight(owner.height, scale);
    width = Math.min(WIDTH, screenW - PADDING * 2);
    height = Math.min(HEIGHT, screenH - PADDING * 2);
    x = (screenW - width) / 2;
    y = (screenH - height) / 2;
    if (open) configure(font);
  }

  /**
   * Builds the dropdown entries for one filter button and marks the current value. The category
   * list always starts with "all", followed by the ids collected in open. The chosen id is written
   * back into the matching field, and labels.reset is called.
   */
  private void openFilter(int index, Button button) {
    ArrayList<DrmOptionFlyout.Option> values = new ArrayList<>();
    String current;
    if (index == 0) {
      for (AvailabilityFilter v : AvailabilityFilter.values())
        values.add(
            new DrmOptionFlyout.Option(
                v.id,
                Component.translatable(
                    "screen.cobble_npc.battle_strategy.picker.availability." + v.id),
                true));
      current = availabilityFilter.id;
    } else if (index == 1) {
      values.add(
          new DrmOptionFlyout.Option(
              "all",
              Component.translatable("screen.cobble_npc.battle_strategy.picker.category.all"),
              true));
      for (String v : categories)
        values.add(
            new DrmOptionFlyout.Option(
                v,
                Component.translatable("screen.cobble_npc.battle_strategy.picker.category." + v),
                true));
      current = category;
    } else {
      for (SortMode v : SortMode.values())
        values.add(
            new DrmOptionFlyout.Option(
                v.id,
                Component.translatable("screen.cobble_npc.battle_strategy.picker.sort." + v.id),
                true));
      current = sort.id;
    }
    filterPicker.open(
        Minecraft.getInstance().font,
        Component.empty(),
        current,
        values,
        button.getX(),
        button.getY(),
        screenW,
        screenH,
        id -> {
          // Enum ids are the constant names in lower case, so upper-casing them restores the name.
          // For example, "needs_changes" becomes NEEDS_CHANGES. valueOf would throw on any other
          // id.
          if (index == 0) availabilityFilter = AvailabilityFilter.valueOf(id.toUpperCase(Locale.ROOT));
          else if (index == 1) category = id;
          else sort = SortMode.valueOf(id.toUpperCase(Locale.ROOT));
          labels.reset();
        });
  }

  boolean isOpen() {
    return open;
  }

  /**
   * Every call resets the search text, filters, sort and scroll. Geometry comes from the caller's
   * editor size, not from the owner screen as it does in bind. Null arguments fall back to an
   * empty title, an empty selection, no options, or a callback that does nothing.
   */
  void open(
      Font renderer,
      Component title,
      String selected,
      List<Option> options,
      int editorWidth,
      int editorHeight,
      Consumer<String> selection) {
    this.title = title == null ? Component.empty() : title;
    this.selected = selected == null ? "" : selected;
    this.options = options == null ? List.of() : List.copyOf(options);
    this.selection = selection == null ? value -> {} : selection;
    // The set removes duplicate category ids across options, and sorting makes the order
    // alphabetical. For example, [b, a] and [a, c] give [a, b, c].
    LinkedHashSet<String> categoryIds = new LinkedHashSet<>();
    this.options.forEach(option -> categoryIds.addAll(option.categories()));
    categories = categoryIds.stream().sorted().toList();
    width = Math.min(WIDTH, editorWidth - PADDING * 2);
    height = Math.min(HEIGHT, editorHeight - PADDING * 2);
    x = (editorWidth - width) / 2;
    y = (editorHeight - height) / 2;
    screenW = editorWidth;
    screenH = editorHeight;
    search.setValue("");
    search.visible = true;
    search.active = true;
    search.setFocused(true);
    filters.forEach(b -> { b.visible = true; b.active = true; });
    labels.focusControl().visible = true;
    labels.focusControl().active = true;
    // Screen focus moves to the search box so that typed characters reach it at once.
    if (owner != null) owner.setFocused(search);
    availabilityFilter = AvailabilityFilter.ALL;
    category = "all";
    sort = SortMode.RECOMMENDED;
    scroll = 0;
    labels.reset();
    open = true;
  }

  /**
   * Widgets are hidden and deactivated but stay registered with the screen. The null checks let
   * this run before bind has created them.
   */
  void close() {
    open = false;
    if (search != null) {
      search.visible = false;
      search.active = false;
    }
    filters.forEach(b -> { b.visible = false; b.active = false; });
    filterPicker.close();
    if (labels.focusControl() != null) { labels.focusControl().visible = false; labels.focusControl().active = false; }
    options = List.of();
    categories = List.of();
    scroll = 0;
    labels.reset();
  }

  void tick() {}

  void render(GuiGraphics context, Font renderer, int mouseX, int mouseY, float delta) {
    if (!open) return;
    // The layout is rebuilt every frame, so it follows the title's wrapped height and the filter
    // label widths.
    configure(renderer);
    EditorFlyoutUi.drawPanel(context, x, y, width, height);
    DrmLabelFlow.draw(context, renderer, title, x + PADDING, y + 11, width - PADDING * 2, -5767312);
    search.render(context, mouseX, mouseY, delta);
    // While the filter picker is open, move the mouse off-screen so the filter buttons show no hover.
    for (Button filter : filters) filter.render(context, filterPicker.isOpen() ? -10_000 : mouseX, filterPicker.isOpen() ? -10_000 : mouseY, delta);
    List<Option> values = filtered();
    int selectedIndex = -1;
    // This is a position in the filtered order. It stays -1 when the selected id is filtered out
    // or missing.
    for (int i = 0; i < values.size(); i++) if (values.get(i).id().equals(selected)) { selectedIndex = i; break; }
    labels.draw(context, renderer, selectedIndex, mouseX, mouseY);
    // The empty-result message is drawn one row below the top of the list.
    if (values.isEmpty()) DrmLabelFlow.drawCentered(context, renderer, Component.translatable("screen.cobble_npc.battle_strategy.picker.empty"), x + PADDING, listTop + ROW_HEIGHT - 4, width - PADDING * 2, -7365974);
    // Shows the filtered count against the total number of options.
    DrmLabelFlow.draw(context, renderer, Component.translatable("screen.cobble_npc.battle_strategy.picker.result_count", values.size(), options.size()), x + PADDING, y + height - 18, width - PADDING * 2, -7365974);
    if (filterPicker.isOpen()) {
      context.pose().pushPose();
      // The z offset of 100 draws the dropdown above the list and buttons.
      context.pose().translate(0.0F, 0.0F, 100.0F);
      filterPicker.render(context, renderer, mouseX, mouseY);
      context.pose().popPose();
    }
  }

  /**
   * Called by the label list with an index into the filtered order. close runs before the
   * callback, so a callback that reopens the picker is not undone by the close.
   */
  private void chooseIndex(int index) {
    List<Option> values = filtered();
    if (index >= 0 && index < values.size() && values.get(index).selectable()) {
      Consumer<String> callback = selection;
      String id = values.get(index).id();
      close();
      callback.accept(id);
    }
  }

  /**
   * Each label pairs a filter heading with its current value, both as translation keys. It is
   * rebuilt on every call, so it reflects the current state.
   */
  private List<Component> filterLabels() {
    return List.of(
        Component.translatable("screen.cobble_npc.battle_strategy.picker.filter_value", Component.translatable("screen.cobble_npc.battle_strategy.picker.filter.availability"), Component.translatable("screen.cobble_npc.battle_strategy.picker.availability." + availabilityFilter.id)),
        Component.translatable("screen.cobble_npc.battle_strategy.picker.filter_value", Component.translatable("screen.cobble_npc.battle_strategy.picker.filter.category"), Component.translatable("screen.cobble_npc.battle_strategy.picker.category." + category)),
        Component.translatable("screen.cobble_npc.battle_strategy.picker.filter_value", Component.translatable("screen.cobble_npc.battle_strategy.picker.filter.sort"), Component.translatable("screen.cobble_npc.battle_strategy.picker.sort." + sort.id)));
  }

  private void configure(Font renderer) {
    int titleHeight = DrmLabelFlow.height(renderer, title, width - PADDING * 2);
    search.setX(x + PADDING);
    search.setWidth(width - PADDING * 2);
    // The search box sits at least 32 below the panel top, or 8 below the wrapped title. A title 9
    // high gives max(32, 28) = 32, and a title 30 high gives 49.
    search.setY(y + Math.max(32, 11 + titleHeight + 8));
    // Buttons wrap within the content width with a gap of 4. Each is text width plus 20, but never
    // narrower than 80.
    filterFlow = LabelFlowLayout.actions(filterLabels().stream().map(Component::getString).toList(), x + PADDING, search.getY() + 26, width - PADDING * 2, 4, 80, Math.max(80, width - PADDING * 2), value -> renderer.width(value) + 20);
    int filterIndex = 0;
    for (LabelFlowLayout.Cell cell : filterFlow.cells()) {
      Button button = filters.get(filterIndex++);
      button.setX(cell.x()); button.setY(cell.y()); button.setWidth(cell.width());
      // cell.index maps each laid-out cell back to its label, in the fixed button order.
      button.setMessage(filterLabels().get(cell.index()));
    }
    listTop = filterFlow.bottom() + 8;
    // The list stops 26 above the panel bottom to leave room for the result count. Its height is
    // at least 1.
    listHeight = Math.max(1, y + height - 26 - listTop);
    // The label colour depends on whether the row is selectable, and the status colour on its
    // availability.
    labels.entries(filtered().stream().map(option -> new DrmLabelList.Entry(option.label().copy().setStyle(option.label().getStyle().withColor(option.selectable() ? -1511949 : -9142903)), status(option).copy().setStyle(status(option).getStyle().withColor(option.availability() == BattleConsultant.Availability.COMPATIBLE ? -5767312 : option.availability() == BattleConsultant.Availability.NEEDS_CHANGES ? -15241 : -7365974)), ItemStack.EMPTY, true)).toList());
    labels.bounds(renderer, x + PADDING, listTop, width - PADDING * 2, listHeight);
  }

  /**
   * Order matters here. An open dropdown takes every click. A non-left click, or any click outside
   * the panel, closes the popup and is consumed. configure runs before hit-testing so the bounds
   * match the current state. Then the search box, the filter buttons, the list widget and finally
   * row selection are tried.
   */
  boolean mouseClicked(double mouseX, double mouseY, int button) {
    if (!open) return false;
    if (filterPicker.isOpen()) return filterPicker.mouseClicked(mouseX, mouseY, button);
    if (button != 0) { close(); return true; }
    if (!contains(mouseX, mouseY, x, y, width, height)) { close(); return true; }
    Font renderer = Minecraft.getInstance().font; configure(renderer);
    if (search != null && search.mouseClicked(mouseX, mouseY, button)) { if (owner != null) owner.setFocused(search); return true; }
    for (Button filter : filters) if (filter.mouseClicked(mouseX, mouseY, button)) { if (owner != null) owner.setFocused(filter); return true; }
    if (labels.click(mouseX, mouseY, button)) return true;
    int index = labels.at(mouseX, mouseY);
    List<Option> values = filtered();
    if (index >= 0 && index < values.size() && values.get(index).selectable()) { Consumer<String> callback = selection; String id = values.get(index).id(); close(); callback.accept(id); }
    // Clicks inside the panel are consumed even when nothing is hit, so they never reach the
    // screen behind.
    return true;
  }

  boolean mouseScrolled(double mouseX, double mouseY, double amount) {
    if (filterPicker.isOpen()) return filterPicker.mouseScrolled(mouseX, mouseY, amount);
    // The wheel scrolls the list only when the pointer is over the panel. An open dropdown gets
    // the wheel first.
    if (open && contains(mouseX, mouseY, x, y, width, height)) { labels.wheel(mouseX, mouseY, amount); return true; }
    return false;
  }

  boolean mouseDragged(double mouseX, double mouseY, int button) {
    // The dropdown drag handler takes only the Y coordinate.
    if (filterPicker.isOpen()) return filterPicker.mouseDragged(mouseY);
    return open && labels.drag(mouseX, mouseY, button);
  }

  boolean mouseReleased(int button) { if (filterPicker.isOpen()) return filterPicker.mouseReleased(); return open && labels.release(button); }

  boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    if (!open) return false;
    if (filterPicker.isOpen()) return filterPicker.keyPressed(keyCode);
    // These are the GLFW key codes: 256 is Escape, 258 is Tab, and 257 and 335 are Enter and
    // keypad Enter.
    if (keyCode == 256) { close(); return true; }
    // Tab moves focus through the search box, the three filter buttons and the list's focus
    // control.
    if (keyCode == 258 && owner != null) { ArrayList<AbstractWidget> widgets = new ArrayList<>(); widgets.add(search); widgets.addAll(filters); widgets.add(labels.focusControl()); return DrmModalFocus.key(owner, widgets, keyCode, scanCode, modifiers); }
    if (labels.focused()) { labels.focusControl().keyPressed(keyCode, scanCode, modifiers); return true; }
    if (owner != null && filters.contains(owner.getFocused())) { owner.getFocused().keyPressed(keyCode, scanCode, modifiers); return true; }
    // Any key the search box consumes resets scroll and the list.
    if (search != null && search.keyPressed(keyCode, scanCode, modifiers)) { scroll = 0; labels.reset(); return true; }
    // Enter picks the first selectable row in the current filtered and sorted order, and does
    // nothing if there is none.
    if (keyCode == 257 || keyCode == 335) { Option first = filtered().stream().filter(Option::selectable).findFirst().orElse(null); if (first != null) { Consumer<String> callback = selection; close(); callback.accept(first.id()); } }
    // Every other key is consumed while the popup is open.
    return true;
  }

  boolean charTyped(char chr, int modifiers) {
    if (!open) return false;
    // Characters reach the search box only when it has focus and no dropdown is open. labels.reset
    // runs for every character either way.
    if (!filterPicker.isOpen() && search != null && search.isFocused() && search.charTyped(chr, modifiers)) scroll = 0;
    labels.reset(); return true;
  }

  /**
   * The availability, category and search filters must all pass. The query is trimmed and
   * lower-cased, then matched as a substring of the option's lower-cased search text. RECOMMENDED
   * sorts by score, highest first, then by fewer changes, then by id. CHANGES sorts by fewer
   * changes, then by label text. NAME compares label strings case-sensitively. The result is an
   * immutable copy.
   */
  private List<Option> filtered() {
    String query = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
    List<Option> result = new ArrayList<>();
    for (Option option : options) {
      if (!availabilityFilter.matches(option.availability())) continue;
      if (!"all".equals(category) && !option.categories().contains(category)) continue;
      if (!query.isBlank() && !option.searchText().toLowerCase(Locale.ROOT).contains(query)) continue;
      result.add(option);
    }
    Comparator<Option> sorted = switch (sort) {
      case CHANGES -> Comparator.comparingInt(Option::requiredChanges)
          .thenComparing(option -> option.label().getString());
      case NAME -> Comparator.comparing(option -> option.label().getString());
      case RECOMMENDED -> Comparator.comparingDouble(Option::score).reversed()
          .thenComparingInt(Option::requiredChanges)
          .thenComparing(Option::id);
    };
    result.sort(sorted);
    return List.copyOf(result);
  }


  private String nextCategory() {
    if (categories.isEmpty()) return "all";
    if ("all".equals(category)) return categories.getFirst();
    int index = categories.indexOf(category);
    return index < 0 || index + 1 >= categories.size() ? "all" : categories.get(index + 1);
  }

  /**
   * Only the needs-changes status passes an argument, the required change count.
   */
  private static Component status(Option option) {
    return switch (option.availability()) {
      case COMPATIBLE -> Component.translatable("screen.cobble_npc.battle_strategy.picker.row.compatible");
      case NEEDS_CHANGES -> Component.translatable("screen.cobble_npc.battle_strategy.picker.row.needs_changes", option.requiredChanges());
      case UNAVAILABLE -> Component.translatable("screen.cobble_npc.battle_strategy.picker.row.unavailable");
    };
  }

  private static boolean contains(double mouseX, double mouseY, int x, int y, int width, int height) {
    // The right and bottom edges are excluded.
    return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
  }

  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * One row in the picker. The compact constructor replaces nulls so filtering and sorting never
   * see them. score is left as given.
   */
  record Option(
      String id,
      Component label,
      BattleConsultant.Availability availability,
      int requiredChanges,
      double score,
      List<String> categories,
      List<String> searchTags) {
    Option {
      id = id == null ? "" : id;
      // The label falls back to the id text after the id itself has been defaulted.
      label = label == null ? Component.literal(id) : label;
      availability = availability == null ? BattleConsultant.Availability.UNAVAILABLE : availability;
      // A negative change count is stored as 0.
      requiredChanges = Math.max(0, requiredChanges);
      categories = categories == null ? List.of() : List.copyOf(categories);
      searchTags = searchTags == null ? List.of() : List.copyOf(searchTags);
    }

    /**
     * Unavailable options still appear in the list but cannot be picked.
     */
    boolean selectable() {
      return availability != BattleConsultant.Availability.UNAVAILABLE;
    }

    /**
     * The parts are joined with spaces, so a query can span two parts. For example, "x y" matches
     * a label ending in "x" followed by an id starting with "y".
     */
    String searchText() {
      return label.getString()
          + " "
          + id
          + " "
          + String.join(" ", categories)
          + " "
          + String.join(" ", searchTags);
    }
  }

  /**
   * The lower-case ids serve both as translation-key suffixes and as the dropdown option ids.
   */
  private enum AvailabilityFilter {
    ALL("all"),
    COMPATIBLE("compatible"),
    NEEDS_CHANGES("needs_changes"),
    UNAVAILABLE("unavailable");

    private final String id;

    AvailabilityFilter(String id) {
      this.id = id;
    }

    /**
     * Non-ALL filters match by constant name, so they depend on BattleConsultant.Availability
     * using the same names.
     */
    boolean matches(BattleConsultant.Availability availability) {
      return this == ALL
          || name().equals(availability.name());
    }

    AvailabilityFilter next() {
      AvailabilityFilter[] values = values();
      return values[(ordinal() + 1) % values.length];
    }
  }

  private enum SortMode {
    RECOMMENDED("recommended"),
    CHANGES("changes"),
    NAME("name");

    private final String id;

    SortMode(String id) {
      this.id = id;
    }

    SortMode next() {
      SortMode[] values = values();
      return values[(ordinal() + 1) % values.length];
    }
  }
}
