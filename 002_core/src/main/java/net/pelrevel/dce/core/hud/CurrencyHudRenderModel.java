package net.pelrevel.dce.core.hud;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.layout.UiRenderStyle;

/**
 * The currency HUD layout compiled once for drawing: the stage it was authored on, its render
 * style and sprite profile, and its elements in draw order. The HUD draws every frame, so this is
 * built when the layout changes and not per frame.
 */
public record CurrencyHudRenderModel(int stageWidth, int stageHeight, UiRenderStyle renderStyle,
                                     UiRenderProfile renderProfile, List<Element> elements) {
    public CurrencyHudRenderModel {
        stageWidth = Math.max(1, stageWidth);
        stageHeight = Math.max(1, stageHeight);
        renderStyle = renderStyle == null ? UiRenderStyle.DRAWING : renderStyle;
        renderProfile = renderProfile == null ? UiRenderProfile.drawing() : renderProfile;
        elements = elements == null ? List.of() : List.copyOf(elements);
    }

    /** One element as the HUD draws it. */
    public record Element(String id, String type, String anchor, int x, int y, int width, int height,
                          int fillColor, int borderColor, boolean fillNone, boolean borderNone, JsonObject source) {
    }

    public static CurrencyHudRenderModel from(JsonObject layout) {
        return from(LayoutCompiler.compile(layout));
    }

    public static CurrencyHudRenderModel from(CompiledLayout layout) {
        CompiledLayout safe = layout == null ? CompiledLayout.empty() : layout;
        List<Element> elements = new ArrayList<>();
        for (CompiledLayoutElement element : safe.elements()) {
            elements.add(new Element(element.id(), element.type(), element.anchor(), element.x(), element.y(),
                    element.width(), element.height(), element.fillColor(), element.borderColor(),
                    element.fillNone(), element.borderNone(), element.source()));
        }
        return new CurrencyHudRenderModel(safe.stageWidth(), safe.stageHeight(), safe.renderStyle(), safe.renderProfile(), elements);
    }

    public boolean hasElements() {
        return !elements.isEmpty();
    }
}
