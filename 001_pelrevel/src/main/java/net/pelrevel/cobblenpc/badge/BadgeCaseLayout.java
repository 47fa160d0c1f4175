/*
 * Turns a badge case's JSON options into pixel slots for a given viewport size. Options are read
 * through choice and number, which fall back to defaults on bad stored data, while validate
 * rejects that same data when it is saved. ordered sorts the entries. plan then lays out the
 * visible page or scroll window, applying free positions, alignment, case centring and the scroll
 * offset in that order. The returned Plan maps a pointer back to a slot with at.
 */
package net.pelrevel.cobblenpc.badge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class BadgeCaseLayout {
  /**
   * The first value in each list is the fallback that choice returns for a missing or unlisted
   * value, so reordering a list changes the default.
   */
  public static final Map<String, List<String>> CHOICES = Map.of(
      "arrangement", List.of("grid", "horizontal", "vertical", "free"),
      "order", List.of("defined", "name", "acquired"),
      "labelPosition", List.of("below", "side", "hidden"),
      "alignment", List.of("start", "center", "end"),
      "overflow", List.of("scroll", "pages"));
  // Each entry is { default, minimum, maximum }.
  public static final Map<String, int[]> NUMBERS = Map.of(
      "columns", new int[] { 4, 1, 12 }, "rows", new int[] { 0, 0, 12 }, "iconSize", new int[] { 32, 16, 128 },
      "gapX", new int[] { 4, 0, 64 }, "gapY", new int[] { 4, 0, 64 });

  public record Slot(String id, int x, int y, int width, int height) {
    /**
     * Bounds are half-open, so a point on the right or bottom edge belongs to the neighbouring
     * slot, not this one.
     */
    public boolean contains(double px, double py) {
      return px >= x && px < x + width && py >= y && py < y + height;
    }
  }

  /**
   * viewportWidth and viewportHeight are the area left after plan subtracts its fixed margins;
   * maxScroll is 0 when paging.
   */
  public record Plan(
      List<Slot> slots, boolean horizontal, boolean pages, int maxScroll,
      int page, int pagesCount, int viewportWidth, int viewportHeight) {
    // The last added slot wins where slots overlap.
    public Slot at(double x, double y) {
      for (int i = slots.size() - 1; i >= 0; i--)
        if (slots.get(i).contains(x, y))
          return slots.get(i);
      return null;
    }
  }

  /**
   * Builds the prefixed form that decoded strips, so a stored option reads as grid whether it
   * holds grid or the prefixed key.
   */
  public static String encoded(String value) {
    return "badge.cobble_npc.case_options.value_" + value;
  }

  private static String decoded(String value) {
    String prefix = "badge.cobble_npc.case_options.value_";
    return value.startsWith(prefix) ? value.substring(prefix.length()) : value;
  }

  /**
   * Strips the prefix, then returns the first listed value for a missing or unlisted value; for
   * example, a stored number 5 reads as "5" and falls back. key must be a CHOICES key.
   */
  public static String choice(JsonObject e, String key) {
    String fallback = CHOICES.get(key).getFirst();
    String v = decoded(BadgeCatalog.text(e, key));
    return CHOICES.get(key).contains(v) ? v : fallback;
  }

  /**
   * Clamps instead of rejecting: columns 20 gives 12 and columns 0 gives 1. A missing key throws
   * inside the try and yields the default, as does any value getAsInt cannot read.
   */
  public static int number(JsonObject e, String key) {
    int[] r = NUMBERS.get(key);
    try {
      return Math.max(r[1], Math.min(r[2], e.get(key).getAsInt()));
    } catch (RuntimeException ex) {
      return r[0];
    }
  }

  /**
   * Returns a new list and leaves entries untouched. "defined" keeps the incoming order, and
   * "name" compares the supplied names case-insensitively. "acquired" sorts by time and maps any
   * non-positive time to Long.MAX_VALUE, so unacquired badges go last and keep their incoming
   * order among themselves because List.sort is stable.
   */
  public static List<JsonObject> ordered(
      List<JsonObject> entries, JsonObject e, JsonObject owned,
      Function<JsonObject, String> name) {
    ArrayList<JsonObject> result = new ArrayList<>(entries);
    switch (choice(e, "order")) {
      case "name" -> result.sort(Comparator.comparing(name, String.CASE_INSENSITIVE_ORDER));
      case "acquired" -> result.sort(Comparator.comparingLong(v -> {
        long at = BadgeDisplayOptions.acquired(owned, BadgeCatalog.text(v, "id"));
        return at > 0 ? at : Long.MAX_VALUE;
      }));
      default -> {
      }
    }
    return result;
  }

  /**
   * entries is the ordered list to show, and original is its unsorted source, used only to give
   * free-mode badges a default spot. page is clamped into range and returned in the Plan; scroll
   * is clamped to maxScroll.
   */
  public static Plan plan(
      JsonObject e, List<JsonObject> entries, List<JsonObject> original,
      int width, int height, int page, int scroll) {
    String mode = choice(e, "arrangement");
    String label = choice(e, "labelPosition");
    boolean horizontal = mode.equals("horizontal");
    // Free layout always scrolls, even when overflow asks for pages.
    boolean pages = choice(e, "overflow").equals("pages") && !mode.equals("free");
    // Worked example: a 200x150 grid with defaults gives vw 190 and vh 150. cellW is (190 - 3*4)/4
    // = 44, and cellH is 32 + 46 = 78 with labels below. fitRows is (150 + 4)/(78 + 4) = 1, so
    // four slots fit per page.
    int vw = Math.max(1, width - (horizontal ? 0 : 10));
    int vh = Math.max(1, height - (pages ? 24 : horizontal ? 10 : 0));
    int icon = number(e, "iconSize");
    int gx = number(e, "gapX");
    int gy = number(e, "gapY");
    int cols = mode.equals("vertical") ? 1 : number(e, "columns");
    // Horizontal cells have a fixed width that is wider for side labels, while other modes split
    // the viewport width across the columns after the gaps.
    int cellW = mode.equals("horizontal")
        ? Math.max(icon + 16, label.equals("side") ? 180 : 104)
        : Math.max(1, (vw - gx * (cols - 1)) / cols);
    int cellH = Math.max(icon + 12, label.equals("below") ? icon + 46 : icon + 12);
    // Vertical mode gives its single column the full viewport width, replacing the split computed
    // above.
    if (mode.equals("vertical"))
      cellW = vw;
    // The case style makes cells at least as tall as they are wide in grid and free modes.
    if (BadgeCatalog.text(e, "slotStyle").equals("case") &&
        List.of("grid", "free").contains(mode))
      cellH = Math.max(cellH, cellW);
    // A requested row count of 0 means fit as many rows as the height allows. A larger request is
    // still capped at what fits.
    int requestedRows = number(e, "rows");
    int fitRows = Math.max(1, (vh + gy) / (cellH + gy));
    int rows = requestedRows == 0 ? fitRows : Math.min(requestedRows, fitRows);
    int perPage = horizontal
        ? Math.max(1, (vw + gx) / (cellW + gx))
        : Math.max(1, cols * rows);
    // Ceiling division: 10 entries at 4 per page gives 3 pages, and an empty list still reports
    // one page.
    int count = pages ? Math.max(1, (entries.size() + perPage - 1) / perPage) : 1;
    page = Math.max(0, Math.min(count - 1, page));
    int start = pages ? page * perPage : 0;
    int end = pages ? Math.min(entries.size(), start + perPage) : entries.size();
    int contentW = 0;
    int contentH = 0;
    List<Slot> slots = new ArrayList<>();
    JsonObject positions = BadgeVisualConfig.object(e, "positions");
    Map<String, Integer> originalIndices = new HashMap<>();
    for (int i = 0; i < original.size(); i++)
      originalIndices.put(BadgeCatalog.text(original.get(i), "id"), i);
    for (int i = start; i < end; i++) {
      String id = BadgeCatalog.text(entries.get(i), "id");
      // Free mode numbers slots by their source index, so their default spot does not move when
      // the order option changes. An id missing from original falls back to i.
      int index = mode.equals("free")
          ? originalIndices.getOrDefault(id, i)
          : i - start;
      int col = horizontal ? index : index % cols;
      int row = horizontal ? 0 : index / cols;
      int x = col * (cellW + gx);
      int y = row * (cellH + gy);
      if (mode.equals("free") && positions.has(id) && positions.get(id).isJsonObject()) {
        JsonObject p = positions.getAsJsonObject(id);
        x = coordinate(p, "x", x);
        y = coordinate(p, "y", y);
      }
      // Stored x is pulled left so the slot stays inside the viewport width; y is not clamped and
      // instead extends the scroll range.
      if (mode.equals("free"))
        x = Math.min(Math.max(0, vw - cellW), x);
      // used counts the cells in this row, which is fewer on a short last row. For example, 6
      // entries in 4 columns leave 2 on row 1; with vw 190 and cellW 44 the space is 190 - (88 +
      // 4) = 98, and center alignment shifts that row by 49.
      if (!mode.equals("free") && !horizontal &&
          !choice(e, "alignment").equals("start")) {
        int used = mode.equals("vertical")
            ? 1
            : Math.min(cols, end - start - row * cols);
        int space = Math.max(0, vw - (used * cellW + Math.max(0, used - 1) * gx));
        x += choice(e, "alignment").equals("center") ? space / 2 : space;
      }
      slots.add(new Slot(id, x, y, cellW, cellH));
      contentW = Math.max(contentW, x + cellW);
      contentH = Math.max(contentH, y + cellH);
    }
    // A horizontal strip is aligned as a whole after all slots are placed, and only when it is
    // narrower than the viewport.
    if (horizontal && contentW < vw &&
        !choice(e, "alignment").equals("start")) {
      int padding = choice(e, "alignment").equals("center")
          ? (vw - contentW) / 2
          : vw - contentW;
      List<Slot> aligned = new ArrayList<>();
      for (Slot slot : slots)
        aligned.add(new Slot(slot.id(), slot.x() + padding, slot.y(), slot.width(), slot.height()));
      slots = aligned;
    }
    // Case-style grids shorter than the viewport are centred vertically.
    if (BadgeCatalog.text(e, "slotStyle").equals("case") &&
        mode.equals("grid") && contentH < vh) {
      int padding = (vh - contentH) / 2;
      List<Slot> centered = new ArrayList<>();
      for (Slot slot : slots)
        centered.add(new Slot(slot.id(), slot.x(), slot.y() + padding, slot.width(), slot.height()));
      slots = centered;
    }
    // Scrolling runs along x for horizontal strips and along y otherwise. max is the overflow in
    // that direction and is 0 when paging.
    int max = pages ? 0
        : Math.max(0, horizontal ? contentW - vw : contentH - vh);
    int offset = Math.max(0, Math.min(max, scroll));
    // Shifting here means callers draw and hit-test slots in viewport coordinates without adding
    // the offset themselves.
    if (!pages && offset > 0) {
      List<Slot> shifted = new ArrayList<>();
      for (Slot s : slots)
        shifted.add(new Slot(s.id, s.x - (horizontal ? offset : 0),
            s.y - (horizontal ? 0 : offset), s.width, s.height));
      slots = shifted;
    }
    return new Plan(List.copyOf(slots), horizontal, pages, max, page, count, vw, vh);
  }

  /**
   * Reads one stored position value clamped to 0..16384, falling back to the computed grid
   * coordinate when it is missing or unreadable.
   */
  private static int coordinate(JsonObject p, String key, int fallback) {
    try {
      return Math.max(0, Math.min(16_384, p.get(key).getAsInt()));
    } catch (RuntimeException ex) {
      return fallback;
    }
  }

  /**
   * Stricter than the readers. A choice must be a listed string, plain or prefixed. A number must
   * be an integer within its range, so 13 columns is rejected even though number would read it as
   * 12, and 4.5 is rejected too. Each of at most 1024 positions needs a valid id key and integer x
   * and y in 0..16384.
   */
  public static void validate(JsonObject e) {
    for (Map.Entry<String, List<String>> c : CHOICES.entrySet()) {
      if (e.has(c.getKey()) && (!e.get(c.getKey()).isJsonPrimitive() ||
          !e.getAsJsonPrimitive(c.getKey()).isString() ||
          !c.getValue().contains(decoded(e.get(c.getKey()).getAsString()))))
        throw new IllegalArgumentException("badge_case_layout");
    }
    for (Map.Entry<String, int[]> n : NUMBERS.entrySet()) {
      if (e.has(n.getKey())) {
        try {
          if (!e.get(n.getKey()).isJsonPrimitive() || !e.getAsJsonPrimitive(n.getKey()).isNumber())
            throw new IllegalArgumentException();
          double v = e.get(n.getKey()).getAsDouble();
          if (!Double.isFinite(v) || v != Math.rint(v) || v < n.getValue()[1] ||
              v > n.getValue()[2])
            throw new IllegalArgumentException();
        } catch (RuntimeException ex) {
          throw new IllegalArgumentException("badge_case_layout");
        }
      }
    }
    if (e.has("positions")) {
      if (!e.get("positions").isJsonObject() ||
          e.getAsJsonObject("positions").size() > 1024)
        throw new IllegalArgumentException("badge_case_positions");
      for (Map.Entry<String, JsonElement> v : e.getAsJsonObject("positions").entrySet()) {
        if (!BadgeCatalog.validId(v.getKey()) || !v.getValue().isJsonObject())
          throw new IllegalArgumentException("badge_case_positions");
        for (String key : List.of("x", "y")) {
          try {
            double n = v.getValue().getAsJsonObject().get(key).getAsDouble();
            if (!Double.isFinite(n) || n < 0 || n > 16_384 || n != Math.rint(n))
              throw new IllegalArgumentException();
          } catch (RuntimeException ex) {
            throw new IllegalArgumentException("badge_case_positions");
          }
        }
      }
    }
  }

  private BadgeCaseLayout() {
  }
}
