/*
 * Routes mouse input back to the labels that were drawn. Each Screen gets a Group holding entries
 * keyed by the caller's key, plus a per-frame list of entries drawn since beginFrame. Drawing
 * reuses or creates an entry, records the inverse of the current pose, updates the entry's
 * EditorLabelDocument and draws it. wheel, clicked, dragged and released map the mouse position
 * into each active entry's local space through that inverse and offer it to the document.
 * beginFrame must run each frame before drawing, or the active list keeps growing.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelDocument;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@Environment(EnvType.CLIENT)
final class GuiComponentLabelViewport {
    /**
     * Keyed weakly, so a screen's group is dropped once nothing else strongly references the
     * screen.
     */
    private static final Map<Screen, Group> GROUPS = new WeakHashMap<>();

    private GuiComponentLabelViewport() {
    }

    private static Group group(Screen owner) {
        return GROUPS.computeIfAbsent(owner, ignored -> new Group());
    }

    static void beginFrame(Screen owner) {
        group(owner).active.clear();
    }

    static void draw(GuiGraphics graphics, Font font, Object key, String text, int x, int y,
                     int width, int height, int color, float textScale, boolean centered,
                     UiRenderProfile profile) {
        // Legacy formatting codes are rendered first, and the result is passed on as a single
        // paragraph.
        drawParagraphs(graphics, font, key, List.of(DochiGameEditorText.literal(LegacyTextFormatting.render(text))),
                x, y, width, height, color, textScale, centered, profile);
    }

    static void drawParagraphs(GuiGraphics graphics, Font font, Object key, List<? extends Component> text,
                               int x, int y, int width, int height, int color, float textScale,
                               boolean centered, UiRenderProfile profile) {
        // Nothing is drawn while no screen is open, because entries are grouped by screen.
        Screen owner = Minecraft.getInstance().screen;
        if (owner == null) {
            return;
        }
        Group group = group(owner);
        // List.of keys compare by contents, so the same tag and coordinates reuse the same
        // document across frames.
        Entry entry = group.entries.computeIfAbsent(key, ignored -> new Entry());
        // Inverting the current pose lets later mouse coordinates be mapped back into the space
        // the label was drawn in, even under translation or scaling.
        entry.inverse.set(graphics.pose().last().pose()).invert();
        entry.document.text(text);
        entry.document.textScale(textScale);
        entry.document.bounds(font, x, y, Math.max(1, width), Math.max(1, height));
        entry.document.profile(profile).draw(graphics, font, color, false, centered);
        // Added without a duplicate check, so drawing one key twice in a frame lists the entry
        // twice.
        group.active.add(entry);
    }

    static boolean wheel(Screen owner, double x, double y, double delta) {
        List<Entry> active = group(owner).active;
        // Walks from the most recently drawn entry, so the topmost label is tried first and the
        // first to consume the event wins.
        for (int i = active.size() - 1; i >= 0; i--) {
            Entry e = active.get(i);
            Vector4f p = e.point(x, y);
            if (e.document.scrollable() && e.document.wheel(p.x(), p.y(), delta)) {
                return true;
            }
        }
        return false;
    }

    static boolean clicked(Screen owner, double x, double y, int button) {
        List<Entry> active = group(owner).active;
        for (int i = active.size() - 1; i >= 0; i--) {
            Entry e = active.get(i);
            Vector4f p = e.point(x, y);
            if (e.document.mouseClicked(p.x(), p.y(), button)) {
                return true;
            }
        }
        return false;
    }

    static boolean dragged(Screen owner, double x, double y, int button) {
        // Unlike wheel and clicked, this goes in draw order, so the earliest drawn entry that
        // accepts the drag wins.
        for (Entry e : group(owner).active) {
            Vector4f p = e.point(x, y);
            if (e.document.mouseDragged(p.x(), p.y(), button)) {
                return true;
            }
        }
        return false;
    }

    static boolean released(Screen owner, int button) {
        boolean consumed = false;
        for (Entry e : group(owner).active) {
            // Because |= does not short-circuit, every active entry receives the release even
            // after one has consumed it.
            consumed |= e.document.mouseReleased(button);
        }
        return consumed;
    }

    @Environment(EnvType.CLIENT)
    private static final class Group {
        final Map<Object, Entry> entries = new LinkedHashMap<>();
        /**
         * Cleared by beginFrame and filled in draw order by drawParagraphs.
         */
        final List<Entry> active = new ArrayList<>();
    }

    @Environment(EnvType.CLIENT)
    private static final class Entry {
        final EditorLabelDocument document = new EditorLabelDocument();
        final Matrix4f inverse = new Matrix4f();

        // Maps screen coordinates into the label's local space using the inverted pose captured at draw time.
        Vector4f point(double x, double y) {
            return this.inverse.transform(new Vector4f((float) x, (float) y, 0.0F, 1.0F));
        }
    }
}
