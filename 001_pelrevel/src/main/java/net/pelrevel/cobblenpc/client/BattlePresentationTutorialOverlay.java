/*
 * Lays out and draws a paged tutorial panel over the editor: a title bar with a page counter, a
 * numbered navigation list of page titles, a bulleted body for the selected page and a footer
 * note. All text comes from translation keys built from a shared prefix, the page id and a body
 * index. The three widgets are static and shared, and render gives them their bounds and content
 * each frame, so input handling works against the last rendered layout. Input goes to navigation,
 * then body, then footer, and stops at the first widget that consumes it.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class BattlePresentationTutorialOverlay {
    private static final String PREFIX = "screen.cobble_npc.presentation.tutorial.";
    /**
     * The number on each page is how many body keys it has, read as ".body.1" through ".body.N".
     */
    private static final List<Page> PAGES = List.of(
            new Page("overview", 5), new Page("settings", 5), new Page("layers", 5),
            new Page("canvas", 5), new Page("content", 5), new Page("timing", 5),
            new Page("motion", 5), new Page("actors", 5), new Page("audio", 5),
            new Page("save", 5)
    );
    private static final DrmLabelList navigation = new DrmLabelList();
    private static final DrmLabelDocument body = new DrmLabelDocument();
    private static final DrmLabelDocument footer = new DrmLabelDocument();
    /**
     * -1 means no page has been drawn yet, which forces a body reset on the first render.
     */
    private static int lastPage = -1;

    private BattlePresentationTutorialOverlay() {}

    static int pageCount() { return PAGES.size(); }

    /**
     * For an editor of 1000x600: width 780, height 450, x 110, y 85, navigation 195, contentX 329,
     * contentWidth 537, buttonY 505.
     */
    static Geometry geometry(int editorWidth, int editorHeight) {
        int width = Math.min(780, Math.max(1, editorWidth - 40));
        int height = Math.min(450, Math.max(1, editorHeight - 50));
        int x = (editorWidth - width) / 2;
        int y = (editorHeight - height) / 2 + 10;
        // A quarter of the panel width, kept between 140 and 196.
        int navigationWidth = Math.min(196, Math.max(140, width / 4));
        return new Geometry(x, y, width, height, navigationWidth,
                x + navigationWidth + 24, width - navigationWidth - 48, y + height - 30);
    }

    static int pageAt(double mouseX, double mouseY, Geometry geometry) {
        // Uses the bounds the navigation list was given during the latest render.
        return navigation.at(mouseX, mouseY);
    }

    static boolean click(double x, double y, int button) {
        return navigation.click(x, y, button) || body.click(x, y, button) || footer.click(x, y, button);
    }

    static boolean drag(double x, double y, int button) {
        return navigation.drag(x, y, button) || body.drag(x, y, button) || footer.drag(x, y, button);
    }

    static boolean release(int button) {
        return navigation.release(button) || body.release(button) || footer.release(button);
    }

    static void wheel(double x, double y, double delta) {
        // The wheel goes to the first widget that takes it; the footer's result is ignored.
        if (!navigation.wheel(x, y, delta) && !body.wheel(x, y, delta)) footer.wheel(x, y, delta);
    }

    static void reset() {
        lastPage = -1; navigation.reset(); body.reset(); footer.reset();
    }

    static void render(GuiGraphics context, Font renderer, int editorWidth, int editorHeight,
                       int selectedPage, double renderScale, int mouseX, int mouseY) {
        Geometry geometry = geometry(editorWidth, editorHeight);
        // Clamps out-of-range selections, so 12 shows page index 9 and -3 shows index 0.
        int pageIndex = Math.max(0, Math.min(PAGES.size() - 1, selectedPage));
        String page = PAGES.get(pageIndex).id();
        // The body widget is reset on a page change so its state from the previous page is not
        // carried over.
        if (lastPage != pageIndex) { body.reset(); lastPage = pageIndex; }
        EditorFlyoutUi.drawPanel(context, geometry.x(), geometry.y(), geometry.width(), geometry.height());
        DrmEditorUi.horizontalDivider(context, geometry.x(), geometry.y() + 35, geometry.width());
        String counter = Component.translatable(PREFIX + "page", pageIndex + 1, PAGES.size()).getString();
        // The title width leaves room for the counter plus 52 pixels of margins, so the two do not
        // overlap.
        DrmLabelFlow.draw(context, renderer, Component.translatable(PREFIX + "title"),
                geometry.x() + 16, geometry.y() + 14,
                Math.max(1, geometry.width() - renderer.width(counter) - 52), 0xFFA7FF70);
        DrmEditorUi.drawText(context, renderer, counter,
                geometry.x() + geometry.width() - 18 - renderer.width(counter),
                geometry.y() + 14, 0xFFB8C2D0);
        int dividerX = geometry.x() + geometry.navigationWidth();
        // The footer band starts 66 above the panel bottom, and the heights of the navigation and
        // body areas are derived from it.
        int footerY = geometry.y() + geometry.height() - 66;
        DrmEditorUi.verticalDivider(context, dividerX, geometry.y() + 36, footerY - geometry.y() - 42);
        ArrayList<DrmLabelList.Entry> entries = new ArrayList<>();
        // Entries are rebuilt every frame and numbered from 1 in front of each page's title key.
        for (int i = 0; i < PAGES.size(); i++) {
            entries.add(new DrmLabelList.Entry(
                    Component.literal((i + 1) + ". ").append(Component.translatable(PREFIX + PAGES.get(i).id() + ".title")),
                    Component.empty(), ItemStack.EMPTY, true));
        }
        navigation.navigation(true);
        navigation.entries(entries);
        navigation.bounds(renderer, geometry.x() + 12, geometry.y() + 52,
                geometry.navigationWidth() - 22, Math.max(1, footerY - geometry.y() - 60));
        navigation.draw(context, renderer, pageIndex, mouseX, mouseY);
        ArrayList<DrmLabelDocument.Paragraph> paragraphs = new ArrayList<>();
        paragraphs.add(new DrmLabelDocument.Paragraph(
                Component.translatable(PREFIX + page + ".title"), 0xFF8DBBFF));
        // Body keys are numbered from 1 through bodyCount, each shown with a bullet.
        for (int i = 1; i <= PAGES.get(pageIndex).bodyCount(); i++) {
            paragraphs.add(new DrmLabelDocument.Paragraph(
                    Component.literal("• ").append(Component.translatable(PREFIX + page + ".body." + i)), 0xFFD8DDE8));
        }
        body.content(renderer, geometry.contentX(), geometry.y() + 54, geometry.contentWidth(),
                Math.max(1, footerY - geometry.y() - 62), paragraphs);
        body.draw(context, renderer);
        DrmEditorUi.horizontalDivider(context, dividerX + 12, footerY,
                geometry.x() + geometry.width() - 24 - dividerX);
        // The footer is one paragraph in a fixed 22-pixel band under the divider.
        footer.content(renderer, geometry.contentX(), footerY + 8, geometry.contentWidth(), 22,
                List.of(new DrmLabelDocument.Paragraph(Component.translatable(PREFIX + "footer"),
                        0xFFFFD37A)));
        footer.draw(context, renderer);
    }

    /**
     * contentX and contentWidth describe the body column right of the divider; buttonY sits 30
     * above the panel bottom.
     */
    record Geometry(int x, int y, int width, int height, int navigationWidth,
                    int contentX, int contentWidth, int buttonY) {}

    private record Page(String id, int bodyCount) {}
}
