/*
 * Builds the rows and breadcrumbs of a folder-style file picker from a flat list of
 * slash-separated paths, and paints the small folder and file icons beside each row. Callers pass
 * any item type plus functions that pull out its path and extra search text. `browse` turns one
 * folder level, or a search under it, into sorted `Row`s in which a null item marks a folder.
 * `crumbs` lists the ancestors of a folder for path navigation. `draw` paints through a
 * caller-supplied `Fill`, so it does not depend on a graphics class.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

final class BadgeFileRows {
    record Crumb(String path, String label) {}

    // One level of a folder: immediate subfolders first, files after. With a query,
    // files nested below the folder are matched by their relative path and extra text.
    static <T> List<Row<T>> browse(List<T> items, Function<T, String> path,
            Function<T, String> extra, String folder, String query) {
        // Items are kept only if their normalized path starts with this prefix. For example,
        // folder "a" keeps "a/b/c.json" as relative "b/c.json" and skips "x.json".
        var prefix = folder.isEmpty() ? "" : folder + "/";
        var needle = query.trim().toLowerCase(Locale.ROOT);
        Map<String, Row<T>> folders = new LinkedHashMap<>();
        List<Row<T>> files = new ArrayList<>();
        for (var item : items) {
            var file = path.apply(item).replace('\\', '/');
            if (!file.startsWith(prefix))
                continue;
            var relative = file.substring(prefix.length());
            var slash = relative.indexOf('/');
            // Without a query, a path that still has a slash below the folder adds its first
            // segment once as a folder row, for example ("a/b", "b", null). With a query, every
            // nested file is tested instead, and no folder rows appear.
            if (needle.isEmpty() && slash > 0) {
                var child = relative.substring(0, slash);
                folders.putIfAbsent(child, new Row<>(prefix + child, child, null));
            } else if ((relative + " " + extra.apply(item)).toLowerCase(Locale.ROOT).contains(needle))
                files.add(new Row<>(file, relative, item));
        }
        // Rows sort case-insensitively, and exact string order breaks ties such as "Gym" and
        // "gym", so the order stays stable. Folders always come before files.
        Comparator<Row<T>> byName = Comparator.comparing(Row::label,
                String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.<String>naturalOrder()));
        var rows = new ArrayList<>(folders.values());
        rows.sort(byName);
        files.sort(byName);
        rows.addAll(files);
        return rows;
    }

    /**
     * For example, folder "a/b" with root "gui" gives ("", "gui"), ("a", "a") and ("a/b", "b"). An
     * empty folder yields only the root crumb.
     */
    static List<Crumb> crumbs(String folder, String root) {
        List<Crumb> result = new ArrayList<>();
        result.add(new Crumb("", root));
        if (!folder.isEmpty()) {
            var current = "";
            for (var part : folder.split("/")) {
                current = current.isEmpty() ? part : current + "/" + part;
                result.add(new Crumb(current, part));
            }
        }
        return result;
    }

    @FunctionalInterface
    interface Fill {
        void rect(int x1, int y1, int x2, int y2, int color);
    }

    /**
     * Draws a 13x11 icon at x,y. Folder rows get a tabbed folder plus a right-pointing chevron
     * near `right`, whose column offsets min(i, 4 - i) run 0,1,2,1,0 down five rows. File rows get
     * a framed dark page with a light band near its foot.
     */
    static void draw(Fill fill, int x, int y, int right, boolean folder) {
        if (folder) {
            fill.rect(x, y + 1, x + 6, y + 4, 0xFFF0CA77);
            fill.rect(x, y + 3, x + 13, y + 11, 0xFFBD8C42);
            fill.rect(x + 1, y + 4, x + 12, y + 10, 0xFFF0CA77);
            for (var i = 0; i < 5; i++) {
                var chevron = right - 11 + Math.min(i, 4 - i);
                fill.rect(chevron, y + i + 3, chevron + 1, y + i + 4, 0xFFF0CA77);
            }
            return;
        }
        fill.rect(x + 2, y, x + 11, y + 11, 0xFF8299AF);
        fill.rect(x + 3, y + 1, x + 10, y + 10, 0xFF1D242C);
        fill.rect(x + 4, y + 7, x + 9, y + 9, 0xFF9DCAC3);
    }

    /**
     * A null item marks a folder or breadcrumb row, and `path` is what navigation uses.
     */
    record Row<T>(String path, String label, T item) {}
}
