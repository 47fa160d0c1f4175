/*
 * Keeps scrollable label lists and text documents alive across frames, keyed by caller-supplied
 * objects, so their scroll and drag state survives redraws. Each frame the screen calls
 * beginFrame, then list or document for each region it draws, and every drawn widget is appended
 * to an active list that newLayer empties when a higher layer starts. Clicks and wheel events go
 * only to active widgets, latest drawn first, while drags and releases go to every cached widget.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelDocument;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class GuiMakerLabelRegions {
    /**
     * Entries are created on the first use of a key and are never removed; insertion order sets
     * the order in which drags and releases are offered.
     */
    private final Map<Object, EditorLabelList> lists = new LinkedHashMap<>();
    private final Map<Object, EditorLabelDocument> documents = new LinkedHashMap<>();
    /**
     * Holds the last selection index passed for each list key, used to detect selection changes
     * between frames.
     */
    private final Map<Object, Integer> selections = new HashMap<>();
    /**
     * Holds only EditorLabelList or EditorLabelDocument instances, which the casts in clicked and
     * wheel rely on.
     */
    private final List<Object> active = new ArrayList<>();
    private int mouseX;
    private int mouseY;

    void beginFrame(int mouseX, int mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        active.clear();
    }

    /**
     * Dropping the earlier widgets means regions drawn beneath a later layer no longer receive
     * clicks or wheel events.
     */
    void newLayer() {
        active.clear();
    }

    EditorLabelList list(GuiGraphics g, Font font, Object key,
                         List<? extends List<? extends Component>> entries, int x, int y, int w, int h, int selected,
                         int leading, int trailing, boolean centered) {
        EditorLabelList list = this.lists.computeIfAbsent(key, k -> new EditorLabelList());
        list.entries(entries);
        list.padding(leading, trailing).centered(centered);
        list.bounds(font, x, y, w, h);
        // The list scrolls the selection into view only the first time a key is seen or when
        // selected differs from the previous call, so the user can scroll away from an unchanged
        // selection.
        Integer previous = this.selections.put(key, selected);
        if (previous == null || previous != selected) {
            list.reveal(selected);
        }
        list.draw(g, font, selected, this.mouseX, this.mouseY);
        this.active.add(list);
        return list;
    }

    void document(GuiGraphics g, Font font, Object key,
                  String text, int x, int y, int w, int h, int color, boolean shadow, boolean centered) {
        // A plain string is run through LegacyTextFormatting.render and wrapped as a single
        // literal component.
        document(g, font, key, List.of(DochiGameEditorText.literal(LegacyTextFormatting.render(text))),
                x, y, w, h, color, shadow, centered);
    }

    void document(GuiGraphics g, Font font, Object key,
                  List<? extends Component> text, int x, int y, int w, int h, int color, boolean shadow,
                  boolean centered) {
        EditorLabelDocument document = this.documents.computeIfAbsent(key, k -> new EditorLabelDocument());
        document.text(text);
        document.bounds(font, x, y, w, h);
        document.draw(g, font, color, shadow, centered);
        this.active.add(document);
    }

    boolean clicked(double x, double y, int button) {
        // Reverse order gives the last drawn, topmost region the first chance, and the first
        // widget that consumes the click ends the search.
        for (int i = this.active.size() - 1; i >= 0; i--) {
            Object value = this.active.get(i);
            if (value instanceof EditorLabelList list ? list.mouseClicked(x, y, button)
                    : ((EditorLabelDocument) value).mouseClicked(x, y, button)) return true;
        }
        return false;
    }

    boolean wheel(double x, double y, double delta) {
        for (int i = this.active.size() - 1; i >= 0; i--) {
            Object value = this.active.get(i);
            if (value instanceof EditorLabelList list ? list.wheel(x, y, delta)
                    : ((EditorLabelDocument) value).wheel(x, y, delta)) return true;
        }
        return false;
    }

    boolean dragged(double x, double y, int button) {
        // Drags are offered to all cached widgets, not only active ones, so a drag that began
        // before a layer change still reaches its widget.
        for (EditorLabelList list : this.lists.values()) {
            if (list.mouseDragged(x, y, button)) return true;
        }
        for (EditorLabelDocument document : this.documents.values()) {
            if (document.mouseDragged(x, y, button)) return true;
        }
        return false;
    }

    boolean released(int button) {
        boolean consumed = false;
        // The compound assignment evaluates every widget, so each one gets the release even after
        // another has consumed it.
        for (EditorLabelList list : this.lists.values()) consumed |= list.mouseReleased(button);
        for (EditorLabelDocument document : this.documents.values()) consumed |= document.mouseReleased(button);
        return consumed;
    }
}
