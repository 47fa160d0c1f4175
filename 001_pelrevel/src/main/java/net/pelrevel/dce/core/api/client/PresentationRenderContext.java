/*
 * Carries what a layer renderer needs: graphics, track, sampled transform, layer-local tick, a
 * pixel size of at least 1, bindings and the shared texture client.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Map;

import net.pelrevel.dce.core.api.presentation.PresentationTimeline;
import net.pelrevel.dce.core.api.presentation.VisualPresentation;
import net.minecraft.client.gui.GuiGraphics;

/** Render-time context passed to presentation renderers. */
public record PresentationRenderContext(GuiGraphics graphics, VisualPresentation.Track track, PresentationTimeline.Transform transform,
        float tick, int width, int height, Map<String, String> bindings, TextureAssetClient assets) {
    /**
     * Returns the fallback when the key is absent.
     */
    public String binding(String key, String fallback) { return bindings.getOrDefault(key, fallback); }
}
