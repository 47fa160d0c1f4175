/*
 * Tracks the folder a catalog picker is showing and turns a flat list of paths into the entries to
 * list there. Entries ending in "/" are folders and all other entries are items. While ancestors
 * is set, the listing becomes the breadcrumb chain instead. move, enter and queryChanged each
 * clear that flag, and the folder bar's callback goes through move and then redraws.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;

/**
 * Current folder state for catalog pickers.
 */
final class CobbleCatalogFolder {
    private String folder = "";

    private boolean ancestors;

    /**
     * Uses each path itself as its browse key.
     */
    List<String> entries(List<String> paths, String root, String query) {
        return entries(paths, root, query, path -> path);
    }

    List<String> entries(List<String> paths, String root, String query, Function<String, String> key) {
        // Lists every crumb from the root to the current folder, each marked as a folder with a
        // trailing "/".
        if (ancestors) return BadgeFileRows.crumbs(folder, root).stream()
                .map(crumb -> crumb.path() + "/").toList();
        // A browse row with no item is a subfolder, so its path is given a trailing "/" to mark it
        // as enterable.
        return BadgeFileRows.browse(paths, key, path -> "", folder, query).stream()
                .map(row -> row.item() == null ? row.path() + "/" : row.item()).toList();
    }

    /**
     * For folders the label is the last path part, or the root name for the empty path: "a/b/"
     * gives "b/". For items the current folder prefix is stripped: in folder "mons", "mons/x.png"
     * gives "x.png".
     */
    String label(String entry, String root) {
        if (entry.endsWith("/")) {
            String path = entry.substring(0, entry.length() - 1);
            return (path.isEmpty() ? root : path.substring(path.lastIndexOf('/') + 1)) + "/";
        }
        String path = entry.replace('\\', '/');
        return folder.isEmpty() ? path : path.substring(folder.length() + 1);
    }

    /**
     * Drops a "textures/" prefix after the namespace and joins with "/": "ns:textures/a/b.png"
     * gives "ns/a/b.png". A value with no colon is returned unchanged.
     */
    static String texturePath(String value) {
        int separator = value.indexOf(':');
        if (separator < 0) return value;
        String path = value.substring(separator + 1);
        if (path.startsWith("textures/")) path = path.substring("textures/".length());
        return value.substring(0, separator) + "/" + path;
    }

    void queryChanged() {
        ancestors = false;
    }

    void move(String path) {
        folder = path;
        ancestors = false;
    }

    /**
     * Only folder entries, ending in "/", can be entered; items return false and the folder stays
     * as it is.
     */
    boolean enter(String value) {
        if (!value.endsWith("/")) return false;
        move(value.substring(0, value.length() - 1));
        return true;
    }

    List<Button> controls(Font font, int x, int y, int width, String root, Runnable redraw) {
        return CobbleFolderBar.controls(font, x, y, width, root, folder, path -> {
            move(path);
            redraw.run();
        });
    }
}
