package net.pelrevel.dce.core.layout;

/**
 * Zoom and pan state for a crop view. Offsets are measured from the view
 * center; wheel zoom keeps the point under the cursor fixed.
 */
public record CropViewport(double zoom, double offsetX, double offsetY) {
    public static CropViewport fitted() {
        return new CropViewport(1.0D, 0.0D, 0.0D);
    }

    public CropViewport wheel(double notches, double pointerFromCenterX, double pointerFromCenterY) {
        // Each notch multiplies zoom by 1.2, clamped to 0.25..16. Going from zoom 1 to 2 with the
        // pointer at 10 and offset 0 gives offset -10, keeping content point 10 under the pointer.
        var next = Math.max(0.25D, Math.min(16.0D, zoom * Math.pow(1.2D, notches)));
        double factor = next / zoom;
        return new CropViewport(next,
                pointerFromCenterX - (pointerFromCenterX - offsetX) * factor,
                pointerFromCenterY - (pointerFromCenterY - offsetY) * factor);
    }
}
