/*
 * Supplies the layout, drawing, hit-testing and filtering shared by client-side popups that list
 * loadable JSON entries. Geometry comes from EditorFlyoutUi: layout sizes the panel, row and
 * visibleRows derive row rectangles and the page size from it, and the scrollbar helpers pass that
 * page size on. view filters a source list by a case-insensitive query, keeps the caller's
 * selection only if it survives the filter, and clamps scroll to the matches. The path helpers
 * turn typed names into slash-separated relative .json paths, and the guiType checks decide
 * whether a file's JSON suits the expected editor type.
 */
package net.pelrevel.dce.core.api.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;

/** Shared loader popup behavior. */
@Environment(EnvType.CLIENT)
public final class EditorJsonViewer {
    /**
     * Row pitch in pixels: row() multiplies by it to place rows, and visibleRows() divides by it
     * to size a page.
     */
    public static final int ROW_HEIGHT = 22;

    private EditorJsonViewer() {
    }

    public static EditorFlyoutUi.LoadLayout layout(int editorWidth, int editorHeight) {
        return EditorFlyoutUi.jsonLoadLayout(editorWidth, editorHeight);
    }

    public static void drawShell(net.minecraft.client.gui.GuiGraphics graphics, EditorFlyoutUi.LoadLayout layout) {
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        EditorFlyoutUi.drawInnerPanel(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
    }

    /**
     * Rectangle for a zero-based on-screen row, with negative indices treated as row 0. Example:
     * listX 100, listY 50 and listWidth 200 put row 2 at x 106, y 50 + 4 + 44 = 98, width 200 - 6
     * - 12 = 182 and height 22 - 4 = 18.
     */
    public static RowRect row(EditorFlyoutUi.LoadLayout layout, int visibleRow) {
        int x = layout.listX() + ROW_LEFT_INSET;
        int y = layout.listY() + ROW_TOP_INSET + Math.max(0, visibleRow) * ROW_HEIGHT;
        int width = Math.max(24, layout.listWidth() - ROW_LEFT_INSET - ROW_RIGHT_INSET);
        int height = Math.max(16, ROW_HEIGHT - ROW_BOTTOM_GAP);
        return new RowRect(x, y, width, height);
    }

    public static void drawRow(net.minecraft.client.gui.GuiGraphics graphics, RowRect row, boolean selected, boolean hovered) {
        // These colours are used only when the skin renderer returns false. Selected takes
        // priority over hovered.
        int fill = selected ? 0xEE233D63 : hovered ? 0xFF2C3440 : 0xCC20252D;
        int border = selected ? 0xFF9DC5FF : hovered ? 0xFF7FAEFF : 0xFF3A3F4A;
        if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(), selected, hovered)) {
            graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
            graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), border);
        }
    }

    /**
     * 8 px of list height are reserved before dividing. The result is never below 1, so the later
     * scroll clamp and subList always get a sane range. Example: listHeight 100 gives 92 / 22 = 4
     * rows.
     */
    public static int visibleRows(EditorFlyoutUi.LoadLayout layout) {
        return Math.max(1, (layout.listHeight() - 8) / ROW_HEIGHT);
    }

    public static void drawScrollbar(net.minecraft.client.gui.GuiGraphics graphics, EditorFlyoutUi.LoadLayout layout, int total, int scroll, boolean dragging) {
        EditorFlyoutUi.drawLoadScrollbar(graphics, layout, total, visibleRows(layout), scroll, dragging);
    }

    public static EditorFlyoutUi.Scrollbar scrollbar(EditorFlyoutUi.LoadLayout layout, int total, int scroll) {
        return EditorFlyoutUi.loadScrollbar(layout, total, visibleRows(layout), scroll);
    }

    public static int scrollFromMouse(EditorFlyoutUi.LoadLayout layout, int total, double mouseY, int grabOffset) {
        return EditorFlyoutUi.loadScrollFromMouse(layout, total, visibleRows(layout), mouseY, grabOffset);
    }

    /**
     * All four edges are inclusive, so a point on the right or bottom border counts as inside.
     */
    public static boolean contains(EditorFlyoutUi.LoadLayout layout, double mouseX, double mouseY) {
        return mouseX >= layout.x() && mouseX <= layout.x() + layout.width()
                && mouseY >= layout.y() && mouseY <= layout.y() + layout.height();
    }

    /**
     * Lowercasing uses Locale.ROOT so matching does not change with the user's locale.
     */
    public static String normalizeSearch(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns one filtered, paged snapshot; callers pass source indices in and get source indices
     * back, never positions in the filtered list.
     */
    public static <T> View<T> view(
            List<T> source,
            String query,
            Function<T, String> searchableText,
            int selectedSourceIndex,
            int requestedScroll,
            EditorFlyoutUi.LoadLayout layout
    ) {
        // A null source becomes an empty list and a null text function becomes String.valueOf, so
        // callers may pass partial state.
        List<T> safeSource = source == null ? List.of() : source;
        Function<T, String> safeText = searchableText == null ? value -> String.valueOf((Object) value) : searchableText;
        String normalizedQuery = normalizeSearch(query);

        List<IndexedEntry<T>> matches = new ArrayList<>();
        for (int i = 0; i < safeSource.size(); i++) {
            T value = safeSource.get(i);
            String text = safeText.apply(value);
            String normalizedText = text == null ? "" : text.toLowerCase(Locale.ROOT);
            // A blank query keeps every entry; otherwise this is a substring test on lowercased
            // text. Only the query is trimmed.
            if (normalizedQuery.isBlank() || normalizedText.contains(normalizedQuery)) {
                matches.add(new IndexedEntry<>(i, value));
            }
        }

        // The caller's selection is kept only if it is among the matches; otherwise the first
        // match is chosen, or -1 when nothing matches, so the view never selects a filtered-out
        // row.
        int selected = selectedSourceIndex;
        boolean selectedVisible = false;
        for (IndexedEntry<T> entry : matches) {
            if (entry.sourceIndex() == selected) {
                selectedVisible = true;
                break;
            }
        }
        if (!selectedVisible) {
            selected = matches.isEmpty() ? -1 : matches.get(0).sourceIndex();
        }

        int visibleRows = visibleRows(layout);
        // Scroll is clamped so the last page stays full where possible. Example: 10 matches and 4
        // visible rows allow 0..6, so a request of 9 becomes 6 and shows matches 6 to 9.
        int scroll = clamp(requestedScroll, 0, Math.max(0, matches.size() - visibleRows));
        int end = Math.min(matches.size(), scroll + visibleRows);
        // subList is skipped when there are no matches. List.copyOf makes the result independent
        // of the working list.
        List<IndexedEntry<T>> visible = matches.isEmpty()
                ? List.of()
                : List.copyOf(matches.subList(scroll, end));
        return new View<>(List.copyOf(matches), visible, selected, scroll, visibleRows);
    }

    /**
     * Puts the file name before the full slash-separated path so a query can hit either. Example:
     * a/b/c.json gives "c.json a/b/c.json".
     */
    public static String pathSearchText(Path path) {
        if (path == null) {
            return "";
        }
        String value = path.toString().replace('\\', '/');
        Path name = path.getFileName();
        return name == null ? value : name + " " + value;
    }

    /**
     * When path lies under root after both are made absolute and normalised, it is shown relative
     * to root; otherwise the path is shown as given. Runtime errors from the conversion fall back
     * to the plain path, and backslashes become slashes either way.
     */
    public static String relativeLabel(Path root, Path path) {
        if (path == null) {
            return "";
        }
        if (root != null) {
            try {
                Path normalizedRoot = root.toAbsolutePath().normalize();
                Path normalizedPath = path.toAbsolutePath().normalize();
                if (normalizedPath.startsWith(normalizedRoot)) {
                    return normalizedRoot.relativize(normalizedPath).toString().replace('\\', '/');
                }
            } catch (RuntimeException ignored) {
            }
        }
        return path.toString().replace('\\', '/');
    }

    /**
     * Absolute input (a leading slash or a drive letter) and blank input are replaced by the
     * fallback. A ".." segment restarts with the fallback, itself normalised against
     * "default.json". Each segment keeps only letters, digits, underscore, dot and dash; other
     * characters become underscores. Example: "my maps\x..y" becomes "my_maps/x.y.json".
     */
    public static String normalizeRelativeJsonPath(String raw, String fallback) {
        String safeFallback = fallback == null || fallback.isBlank() ? "default.json" : fallback.trim();
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        if (value.isBlank() || value.startsWith("/") || value.matches("^[A-Za-z]:.*")) {
            value = safeFallback;
        }
        List<String> parts = new ArrayList<>();
        for (String part : value.split("/")) {
            if (part.isBlank() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                return normalizeRelativeJsonPath(safeFallback, "default.json");
            }
            String clean = part.replaceAll("[^a-zA-Z0-9_.-]", "_");
            // This is a loop because one pass over "..." still leaves "..".
            while (clean.contains("..")) {
                clean = clean.replace("..", ".");
            }
            if (!clean.isBlank()) {
                parts.add(clean);
            }
        }
        String normalized = String.join("/", parts);
        // Reached when every segment was dropped, as with "./". The fallback is then used with
        // only its separators converted.
        if (normalized.isBlank()) {
            normalized = safeFallback.replace('\\', '/');
        }
        if (!normalized.toLowerCase(Locale.ROOT).endsWith(".json")) {
            normalized = normalized + ".json";
        }
        return normalized;
    }

    /**
     * Returns the text after the last slash or backslash, or the whole string when there is none.
     */
    public static String fileName(String relativePath) {
        String value = relativePath == null ? "" : relativePath.replace('\\', '/');
        int slash = value.lastIndexOf('/');
        return slash >= 0 ? value.substring(slash + 1) : value;
    }

    /**
     * A null path, a blank expected type or a path that is not a regular file counts as a match. A
     * read or parse failure counts as a mismatch.
     */
    public static boolean matchesGuiType(Path path, String expectedType) {
        if (path == null || expectedType == null || expectedType.isBlank() || !Files.isRegularFile(path)) {
            return true;
        }
        try {
            return matchesGuiTypeJson(Files.readString(path, StandardCharsets.UTF_8), expectedType);
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Both sides are trimmed and lowercased before comparing. Unparsable or non-object JSON is
     * rejected, but a missing, non-primitive or blank guiType is accepted, so only an explicitly
     * different type fails.
     */
    public static boolean matchesGuiTypeJson(String json, String expectedType) {
        String expected = expectedType == null ? "" : expectedType.trim().toLowerCase(Locale.ROOT);
        if (expected.isBlank()) {
            return true;
        }
        try {
            JsonElement element = JsonParser.parseString(json == null ? "" : json);
            if (element == null || !element.isJsonObject()) {
                return false;
            }
            JsonObject root = element.getAsJsonObject();
            JsonElement typeElement = root.get("guiType");
            if (typeElement == null || !typeElement.isJsonPrimitive()) {
                return true;
            }
            String actual = typeElement.getAsString();
            return actual == null || actual.isBlank() || expected.equals(actual.trim().toLowerCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * row() subtracts the left and right insets from the list width and the bottom gap from
     * ROW_HEIGHT, and offsets the first row by the top inset.
     */
    private static final int ROW_TOP_INSET = 4;
    private static final int ROW_LEFT_INSET = 6;
    private static final int ROW_RIGHT_INSET = 12;
    private static final int ROW_BOTTOM_GAP = 4;

    /**
     * Pairs a filtered value with its index in the unfiltered source, so selection stays stable
     * while the query changes.
     */
    @Environment(EnvType.CLIENT)
    public record IndexedEntry<T>(int sourceIndex, T value) {
    }

    /**
     * matches holds every filtered entry and visibleEntries only the current page.
     * selectedSourceIndex is a source index, or -1 when nothing matches.
     */
    @Environment(EnvType.CLIENT)
    public record View<T>(List<IndexedEntry<T>> matches, List<IndexedEntry<T>> visibleEntries, int selectedSourceIndex, int scroll, int visibleRows) {
        public int total() {
            return matches.size();
        }
    }

    @Environment(EnvType.CLIENT)
    public record RowRect(int x, int y, int width, int height) {
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }
}
