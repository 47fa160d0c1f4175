/*
 * Holds what a presentation renderer needs for one track: the graphics, the track and its sampled
 * transform, the tick relative to the track start, the layer size in pixels, text bindings and the
 * canvas texture client.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.presentation.PresentationTimeline;
import net.pelrevel.dce.core.api.presentation.VisualPresentation;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public record PresentationRenderContext(class_332 graphics, VisualPresentation.Track track, PresentationTimeline.Transform transform, float tick, int width, int height, Map<String,String> bindings, TextureAssetClient assets) {
    /**
     * The bindings must not be null; PresentationCanvas passes an empty map in place of null.
     */
    public String binding(String key, String fallback) { return bindings.getOrDefault(key, fallback); }
}
