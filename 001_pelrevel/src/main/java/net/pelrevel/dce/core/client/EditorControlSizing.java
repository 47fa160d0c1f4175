package net.pelrevel.dce.core.client;

/** Clamps a measured content width plus padding into the allowed and available range. */
final class EditorControlSizing {
    private EditorControlSizing() {}

    /**
     * For example, content 50, padding 20, minimum 40, maximum 200 and available 60 give 60.
     * Available width limits the maximum, the maximum limits the minimum, and every bound is at
     * least 1.
     */
    static int boundedContentWidth(int measuredContentWidth, int horizontalPadding, int minimumWidth, int maximumWidth, int availableWidth) {
        int safeAvailable = Math.max(1, availableWidth);
        int safeMaximum = Math.max(1, Math.min(maximumWidth, safeAvailable));
        int safeMinimum = Math.max(1, Math.min(minimumWidth, safeMaximum));
        int desired = Math.max(0, measuredContentWidth) + Math.max(0, horizontalPadding);
        return Math.max(safeMinimum, Math.min(safeMaximum, desired));
    }
}
