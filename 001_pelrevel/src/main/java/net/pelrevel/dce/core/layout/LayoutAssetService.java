package net.pelrevel.dce.core.layout;

/**
 * Keys for images a layout names. The same image may be written as "gui\\bg.png" or " gui/bg.png",
 * so caches and compiled elements key on one spelling.
 */
public final class LayoutAssetService {
    private LayoutAssetService() {
    }

    /** Trimmed, backslashes as slashes, a leading "./" dropped; null and blank give "". */
    public static String imageKey(String imagePath) {
        String key = imagePath == null ? "" : imagePath.trim().replace('\\', '/');
        while (key.startsWith("./")) key = key.substring(2);
        return key;
    }
}
