/*
 * Projects a block region's visible cells onto a 2D view plane and turns that projection into
 * camera view settings. bounds rotates each corner of each visible cell by the region's yaw and
 * pitch and keeps the extremes. fit compares those extremes with baseScale to pick a zoom and
 * centering offsets. orbit, pan and zoom adjust the view from mouse input. Every view change goes
 * through region.view, and fit returns the region unchanged when it is not present or the viewport
 * is empty.
 */
package net.pelrevel.cobblenpc;

public final class BattlePresentationRegionFraming {
    /**
     * Extents in unscaled projected units: left and right come from the projected x axis, bottom
     * and top from the projected y axis.
     */
    public record Bounds(double left, double bottom, double right, double top) {
    }

    private BattlePresentationRegionFraming() {
    }

    public static Bounds bounds(BattlePresentationRegion region) {
        double cosYaw = Math.cos(Math.toRadians(region.yaw()));
        double sinYaw = Math.sin(Math.toRadians(region.yaw()));
        double cosPitch = Math.cos(Math.toRadians(region.pitch()));
        double sinPitch = Math.sin(Math.toRadians(region.pitch()));
        // Starting at the infinities lets the first corner set all four extremes, and leaves minX
        // infinite if no cell is visible.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (BattlePresentationRegion.Cell cell : region.cells()) {
            String state = region.palette().get(cell.state());
            // Barrier, light and structure-void states are skipped, so these blocks never widen
            // the frame.
            if (state.equals("minecraft:barrier") || state.startsWith("minecraft:light[")
                    || state.equals("minecraft:structure_void")) {
                continue;
            }
            // Positions are packed with x varying fastest, then y, then z; with sizeX 4 and sizeY
            // 3, position 17 decodes to x 1, y 17/4 % 3 = 1, z 17/12 = 1.
            int x = cell.position() % region.sizeX();
            int y = cell.position() / region.sizeX() % region.sizeY();
            int z = cell.position() / (region.sizeX() * region.sizeY());
            // Bits 0, 1 and 2 of corner choose offset 0 or 1 along x, y and z, and subtracting
            // half of each size centers the region on the origin.
            for (int corner = 0; corner < 8; corner++) {
                double cornerX = x + (corner & 1) - region.sizeX() / 2.0;
                double cornerY = y + (corner >> 1 & 1) - region.sizeY() / 2.0;
                double cornerZ = z + (corner >> 2 & 1) - region.sizeZ() / 2.0;
                // Yaw rotates about the vertical axis into screenX and a depth term; pitch then
                // tilts, so screenY mixes height with depth.
                double screenX = cosYaw * cornerX + sinYaw * cornerZ;
                double lateral = -sinYaw * cornerX + cosYaw * cornerZ;
                double screenY = cosPitch * cornerY - sinPitch * lateral;
                minX = Math.min(minX, screenX);
                maxX = Math.max(maxX, screenX);
                minY = Math.min(minY, screenY);
                maxY = Math.max(maxY, screenY);
            }
        }
        // A non-finite minX means no cell contributed, and a unit square around the origin is
        // returned so callers never divide by zero width.
        return Double.isFinite(minX)
                ? new Bounds(minX, minY, maxX, maxY)
                : new Bounds(-0.5, -0.5, 0.5, 0.5);
    }

    public static double baseScale(BattlePresentationRegion region, int width, int height) {
        // The horizontal diagonal bounds the footprint at any yaw. For a 4 by 3 by 3 region the
        // extent is 5, giving min(width / 7, height / 8.25), where 8.25 adds 0.65 of the diagonal
        // to the height for the tilt, plus a margin of 2.
        double extent = Math.hypot(region.sizeX(), region.sizeZ());
        return Math.min(width / (extent + 2.0), height / (region.sizeY() + extent * 0.65 + 2.0));
    }

    public static BattlePresentationRegion fit(BattlePresentationRegion region, int width, int height,
            boolean fill) {
        if (!region.present() || width <= 0 || height <= 0) {
            return region;
        }
        Bounds bounds = bounds(region);
        double screenWidth = bounds.right() - bounds.left();
        double screenHeight = bounds.top() - bounds.bottom();
        // Fill uses the larger ratio so the projection covers the viewport with 1% overscan, while
        // fit uses the smaller one and leaves a 12% margin. The 0.01 floor keeps flat bounds from
        // dividing by zero.
        double requiredScale = fill
                ? Math.max(width / Math.max(0.01, screenWidth), height / Math.max(0.01, screenHeight)) * 1.01
                : Math.min(width / Math.max(0.01, screenWidth), height / Math.max(0.01, screenHeight)) * 0.88;
        double base = baseScale(region, width, height);
        // Zoom is stored relative to baseScale and kept within 0.1 to 6.
        float zoom = (float) Math.max(0.1, Math.min(6.0, requiredScale / base));
        double scale = base * zoom;
        // Offsets are fractions of the viewport that move the bounds' center to the middle. The x
        // term is negated, and the y term keeps its sign with a fixed 0.05 downward shift.
        return region.view(region.yaw(), region.pitch(), zoom,
                (float) (-((bounds.left() + bounds.right()) * 0.5 * scale) / width),
                (float) (-0.05 + ((bounds.bottom() + bounds.top()) * 0.5 * scale) / height),
                region.endYaw());
    }

    public static BattlePresentationRegion orbit(BattlePresentationRegion region,
            double drag, double vertical) {
        // Each drag unit turns 0.45 degrees, and yaw is held within ±180. endYaw moves by the
        // change actually applied, so yaw 170 with drag 40 clamps to 180 and shifts endYaw by 10.
        // Pitch is not clamped here.
        float yaw = (float) Math.max(-180.0, Math.min(180.0, region.yaw() + drag * 0.45));
        return region.view(yaw, (float) (region.pitch() + vertical * 0.35),
                region.zoom(), region.offsetX(), region.offsetY(), region.endYaw() + yaw - region.yaw());
    }

    public static BattlePresentationRegion pan(BattlePresentationRegion region,
            double horizontal, double vertical, int width, int height) {
        // Pixel deltas become fractions of the viewport, and Math.max(1, …) guards a zero-sized
        // viewport.
        return region.view(region.yaw(), region.pitch(), region.zoom(),
                region.offsetX() + (float) (horizontal / Math.max(1, width)),
                region.offsetY() + (float) (vertical / Math.max(1, height)),
                region.endYaw());
    }

    public static BattlePresentationRegion zoom(BattlePresentationRegion region, double wheel) {
        // Each wheel step multiplies zoom by 1.12 and negative steps divide by it, with no clamp
        // here, unlike fit.
        return region.view(region.yaw(), region.pitch(), (float) (region.zoom() * Math.pow(1.12, wheel)),
                region.offsetX(), region.offsetY(), region.endYaw());
    }
}
