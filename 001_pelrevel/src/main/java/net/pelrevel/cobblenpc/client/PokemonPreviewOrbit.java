/*
 * Turns mouse drags into preview rotation: begin records the anchor, each drag applies the cursor
 * movement since the last call, and end stops tracking.
 */
package net.pelrevel.cobblenpc.client;

/** Yaw/pitch drag controller for the Pokemon preview; pitch is clamped. */
final class PokemonPreviewOrbit {
    private float yaw = 180.0F;
    private float pitch = -8.0F;
    private double lastX;
    private double lastY;
    private boolean dragging;

    float yaw() { return yaw; }
    float pitch() { return pitch; }

    void begin(double x, double y) {
        lastX = x; lastY = y; dragging = true;
    }

    boolean drag(double x, double y) {
        if (!dragging) return false;
        // The % keeps yaw inside (-360, 360); it can go negative.
        yaw = (float) ((yaw + (x - lastX) * 0.75D) % 360.0D);
        // Pitch is clamped to ±50 after applying 0.4 per unit of vertical movement.
        pitch = (float) Math.max(-50.0D, Math.min(50.0D, pitch + (y - lastY) * 0.4D));
        lastX = x; lastY = y;
        return true;
    }

    /**
     * Reports whether a drag was in progress, so callers can tell if the release was theirs.
     */
    boolean end() {
        boolean active = dragging;
        dragging = false;
        return active;
    }

    void reset() {
        end();
        yaw = 180.0F;
        pitch = -8.0F;
    }
}
