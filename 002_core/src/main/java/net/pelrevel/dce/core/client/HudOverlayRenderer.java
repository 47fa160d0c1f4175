/*
 * Draws the HUD through CurrencyHudOverlay.renderBalances using a manager's render model and the
 * current currency snapshot. It has two modes: in-game, with the manager's settings, and editor
 * preview, with settings supplied by the caller. The size helpers return the stage size scaled by
 * the settings when a render model exists, and otherwise the size of the fallback panel. A null
 * manager draws nothing.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
public final class HudOverlayRenderer {
    /**
     * This may start an asynchronous load and then draws with whatever state is already present,
     * so early frames can use default settings.
     */
    public void render(GuiGraphics graphics, boolean inventoryContext, HudOverlayManager manager) {
        if (manager == null) {
            return;
        }
        manager.reloadSettingsIfNeeded();
        CurrencyHudOverlay.renderBalances(
                graphics,
                manager.settings(),
                manager.renderModel(),
                CurrencyHudOverlay.snapshot(),
                inventoryContext,
                false);
    }

    /**
     * A null settings argument falls back to defaults. The final flags mark this as a preview
     * outside any inventory context.
     */
    public void renderEditorPreview(GuiGraphics graphics, CurrencyHudOverlay.HudSettings settings, HudOverlayManager manager) {
        if (manager == null) {
            return;
        }
        manager.ensureLayoutLoaded();
        CurrencyHudOverlay.renderBalances(
                graphics,
                settings == null ? CurrencyHudOverlay.HudSettings.defaults() : settings,
                manager.renderModel(),
                CurrencyHudOverlay.snapshot(),
                false,
                true);
    }

    /**
     * A null manager skips the layout branch and returns the fallback width.
     */
    public int hudPixelWidth(CurrencyHudOverlay.HudSettings settings, HudOverlayManager manager) {
        CurrencyHudOverlay.HudSettings current = settings == null ? CurrencyHudOverlay.HudSettings.defaults() : settings;
        JsonObject layout = layout(manager);
        // The stage is the box only while its elements are drawn; a layout without elements
        // draws the fallback panel, so the box is that panel's.
        if (manager != null && manager.renderModel() != null) {
            return Math.round(CurrencyHudOverlay.layoutStageWidth(layout) * current.scale());
        }
        // Fallback width without layout elements, e.g. scale 1.5 gives round(246.0) = 246.
        return Math.round(164.0F * current.scale());
    }

    public int hudPixelHeight(CurrencyHudOverlay.HudSettings settings, HudOverlayManager manager) {
        CurrencyHudOverlay.HudSettings current = settings == null ? CurrencyHudOverlay.HudSettings.defaults() : settings;
        JsonObject layout = layout(manager);
        if (manager != null && manager.renderModel() != null) {
            return Math.round(CurrencyHudOverlay.layoutStageHeight(layout) * current.scale());
        }
        // Rows are clamped to 1..6. An empty snapshot sizes the panel by the number of currency
        // definitions instead, with at least one row.
        int rows = Math.max(
                1,
                Math.min(
                        6,
                        CurrencyHudOverlay.snapshot().isEmpty()
                                ? Math.max(1, CurrencyHudOverlay.allDefinitions().size())
                                : CurrencyHudOverlay.snapshot().size()));
        // Header height plus one fixed-height row per entry.
        return Math.round((20 + rows * 18) * current.scale());
    }

    /**
     * With a manager, this triggers a load if needed and falls back to the default layout until
     * the cache is filled.
     */
    private JsonObject layout(HudOverlayManager manager) {
        if (manager == null) {
            return CurrencyHudOverlay.defaultHudLayout();
        }
        manager.ensureLayoutLoaded();
        return manager.layout();
    }
}
