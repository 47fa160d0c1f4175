/*
 * Checks how a layout JSON compiles into an ordered list of elements, with normalized anchors and
 * ARGB fill colours, and where the HUD and screen renderers place those elements in one render
 * context. Layouts are written with single quotes and turned into JSON by the compile helper, and
 * elements are then looked up by id in the compiled list.
 */
package net.pelrevel.dce.core.layout;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.google.gson.JsonParser;
import net.pelrevel.dce.core.hud.CompiledLayout;
import net.pelrevel.dce.core.hud.CompiledLayoutElement;
import net.pelrevel.dce.core.hud.LayoutCompiler;
import org.junit.jupiter.api.Test;

/** How a GUI maker layout compiles (draw order, anchors, colours) and where the renderers place its elements. */
class LayoutPlacementTest {
    /**
     * Turns every single quote into a double quote so the test JSON needs no escapes; an
     * apostrophe meant as text would be turned too.
     */
    static CompiledLayout compile(String json) {
        return LayoutCompiler.compile(JsonParser.parseString(json.replace('\'', '"')).getAsJsonObject());
    }

    /**
     * Throws when no element has the id, so a dropped element fails here.
     */
    static CompiledLayoutElement element(CompiledLayout layout, String id) {
        return layout.elements().stream().filter(e -> e.id().equals(id)).findFirst().orElseThrow();
    }

    static List<Integer> box(LayoutRuntimeRenderer.RuntimeRect rect) {
        return List.of(rect.x(), rect.y(), rect.width(), rect.height());
    }

    @Test
    void compileOrderAnchorsAndColours() {
        CompiledLayout layout = compile("{'elements':[{'id':'a','z':5,'anchor':'Bottom-Right','fillColor':'#FF8800','fillOpacity':50},"
                + "7,{'id':'b','anchor':'middle_centre'},{'id':'c','anchor':'center','fill':'nothex','opacity':0}]}");
        // Element a is drawn last because of its z of 5, and the bare 7 in the array yields no
        // element.
        assertEquals(List.of("b", "c", "a"), layout.elements().stream().map(CompiledLayoutElement::id).toList());
        CompiledLayoutElement a = element(layout, "a");
        assertEquals(List.of("bottom_right", 2, 2), List.of(a.anchor(), a.anchorX(), a.anchorY()));
        // Opacity 50 becomes alpha 0x80 over the colour FF8800.
        assertEquals(0x80FF8800, a.fillColor());
        CompiledLayoutElement b = element(layout, "b");
        // The unrecognised name middle_centre falls back to top_left at 0, 0.
        assertEquals(List.of("top_left", 0, 0), List.of(b.anchor(), b.anchorX(), b.anchorY()));
        // A fill that is not hex gives the colour 1F2228, and opacity 0 gives alpha 00.
        assertEquals(0x001F2228, element(layout, "c").fillColor());
        assertEquals(List.of(99, 24), List.of(layout.stageWidth(), layout.stageHeight()));
    }

    /** HUD overlays anchor to the screen, scaling only stages of 320 and wider; screen GUIs anchor inside the fitted stage. */
    @Test
    void renderersPlaceAnchoredBoxes() {
        String corner = "{'anchor':'bottom_right','x':-200,'y':-60,'w':180,'h':40,'id':'e'},{'anchor':'center','x':-10,'y':0,'w':20,'h':10,'id':'m'}";
        CompiledLayout wide = compile("{'stage':{'width':960,'height':540},'elements':[" + corner + "]}");
        CompiledLayout narrow = compile("{'stage':{'width':300,'height':540},'elements':[" + corner + "]}");
        LayoutRenderContext context = new LayoutRenderContext(10, 20, 480, 270, 480, 270, 1, -1, -1);
        HudOverlayLayoutRuntimeRenderer hud = HudOverlayLayoutRuntimeRenderer.INSTANCE;
        // The 480 by 270 area halves the 960 by 540 stage, so e measures from the bottom right:
        // 480 − 200·0.5 = 380 and 270 − 60·0.5 = 240, sized 90 by 20.
        assertEquals(List.of(380, 240, 90, 20), box(hud.rectFor(wide, element(wide, "e"), context)));
        // The 300-wide stage keeps its horizontal values: 480 − 200 = 280, width 180. The vertical
        // values are still halved.
        assertEquals(List.of(280, 240, 180, 20), box(hud.rectFor(narrow, element(narrow, "e"), context)));
        ScreenLayoutRuntimeRenderer screen = ScreenLayoutRuntimeRenderer.INSTANCE;
        // Screen placement measures from the corner at 10, 20. The centre is therefore 250, 155,
        // and m's offset of −10 halves to −5, giving x 245.
        assertEquals(List.of(245, 155, 10, 5), box(screen.rectFor(wide, element(wide, "m"), context)));
        assertEquals(List.of(390, 260, 90, 20), box(screen.rectFor(wide, element(wide, "e"), context)));
    }
}
