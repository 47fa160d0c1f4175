package net.pelrevel.dce.core.hud;

import com.google.gson.JsonObject;

/**
 * Holds the currency HUD's layout JSON together with its compiled render model, so the layout is
 * compiled once per change. Readers on the render thread see the source and model of the same
 * update, since both are replaced together.
 */
public final class CurrencyHudLayoutCache {
    private record Entry(JsonObject source, CurrencyHudRenderModel model) {
    }

    private volatile Entry entry;

    /** The layout last given, or null before the first update. */
    public JsonObject source() {
        Entry current = entry;
        return current == null ? null : current.source();
    }

    /**
     * The compiled layout, or null before the first update or when the layout has no elements:
     * the HUD then draws its fixed fallback panel.
     */
    public CurrencyHudRenderModel renderModel() {
        Entry current = entry;
        return current == null || !current.model().hasElements() ? null : current.model();
    }

    /** Keeps a copy of the layout and compiles it; null clears the cache. */
    public void update(JsonObject layout) {
        if (layout == null) {
            entry = null;
            return;
        }
        JsonObject copy = layout.deepCopy();
        entry = new Entry(copy, CurrencyHudRenderModel.from(copy));
    }

    public void clear() {
        entry = null;
    }
}
