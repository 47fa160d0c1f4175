/*
 * Draws a six-page tutorial panel over an editor: a title bar with a page counter, a numbered page
 * list on the left, the selected page's title and four bullet paragraphs on the right, and a
 * footer note. The navigation list, body document and footer document are static and shared by all
 * calls, and render sets their bounds and content each frame. The input methods route events to
 * them in that order, and the first widget that consumes an event stops the rest. reset clears all
 * three and forgets the last page, so the next render starts the body fresh.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class BattleStrategyTutorialOverlay {
    private static final String PREFIX = "screen.cobble_npc.battle_strategy.tutorial.";
    private static final List<String> PAGES = List.of("modes", "analysis", "strategy", "brain", "roles", "apply");

    private static final DrmLabelList navigation = new DrmLabelList();
    private static final DrmLabelDocument body = new DrmLabelDocument(), footer = new DrmLabelDocument();
    /**
     * A value of -1 means no page has been drawn yet, so the first render always resets the body.
     */
    private static int lastPage = -1;

    /**
     * Holds the panel rectangle, the width of the navigation column, the x and width of the
     * content column, and a y for buttons thirty pixels above the panel's bottom.
     */
    record Geometry(int x, int y, int width, int height, int navigationWidth, int contentX, int contentWidth, int buttonY) {}

    private BattleStrategyTutorialOverlay() {}

    static int pageCount() {
        return PAGES.size();
    }

    static Geometry geometry(int editorWidth, int editorHeight) {
        // Keeps a margin around the panel, capped at 700x400 and never below 1. For an 800x500
        // editor this gives width 700, height 400, x 50, y 50, navWidth min(180, max(136, 175)) =
        // 175, contentX 247, contentWidth 483 and buttonY 420.
        int width = Math.min(700, Math.max(1, editorWidth - 40));
        int height = Math.min(400, Math.max(1, editorHeight - 50));
        int x = (editorWidth - width) / 2, y = (editorHeight - height) / 2;
        int navWidth = Math.min(180, Math.max(136, width / 4));
        int contentX = x + navWidth + 22;
        return new Geometry(x, y, width, height, navWidth, contentX, width - navWidth - 42, y + height - 30);
    }

    /**
     * The hit test comes from the navigation list, using the bounds it was given by the last
     * render.
     */
    static int pageAt(double mouseX, double mouseY, Geometry geometry) {
        return navigation.at(mouseX, mouseY);
    }

    /**
     * The short-circuit order is navigation, then body, then footer, so at most one widget handles
     * a click.
     */
    static boolean click(double x, double y, int button) {
        return navigation.click(x, y, button) || body.click(x, y, button) || footer.click(x, y, button);
    }

    static boolean drag(double x, double y, int button) {
        return navigation.drag(x, y, button) || body.drag(x, y, button) || footer.drag(x, y, button);
    }

    static boolean release(int button) {
        return navigation.release(button) || body.release(button) || footer.release(button);
    }
    /**
     * The footer scrolls only when neither the navigation list nor the body took the wheel event.
     */
    static void wheel(double x, double y, double amount) {
        if (!navigation.wheel(x, y, amount) && !body.wheel(x, y, amount)) footer.wheel(x, y, amount);
    }

    static void reset() {
        lastPage = -1;
        navigation.reset();
        body.reset();
        footer.reset();
    }

    static void render(GuiGraphics context, Font renderer, int editorWidth, int editorHeight, int selectedPage,
                       double renderScale, int mouseX, int mouseY) {
        Geometry geometry = geometry(editorWidth, editorHeight);
        // Clamps the selected index into 0..5, so an out-of-range page shows the nearest valid
        // page.
        int page = Math.max(0, Math.min(PAGES.size() - 1, selectedPage));
        String key = PAGES.get(page);
        // Resets the body when the page changes so that its state from the previous page does not
        // carry over.
        if (lastPage != page) {
            body.reset();
            lastPage = page;
        }
        EditorFlyoutUi.drawPanel(context, geometry.x(), geometry.y(), geometry.width(), geometry.height());
        DrmEditorUi.horizontalDivider(context, geometry.x(), geometry.y() + 35, geometry.width());
        String counter = Component.translatable(PREFIX + "page", page + 1, PAGES.size()).getString();
        DrmLabelFlow.draw(context, renderer, Component.translatable(PREFIX + "title"), geometry.x() + 16,
                geometry.y() + 14, Math.max(1, geometry.width() - renderer.width(counter) - 52), 0xFFA7FF70);
        DrmEditorUi.drawText(context, renderer, counter, geometry.x() + geometry.width() - 18 - renderer.width(counter),
                geometry.y() + 14, 0xFFB8C2D0);

        int dividerX = geometry.x() + geometry.navigationWidth();
        // The footer band takes the panel's bottom 66 pixels, and the divider, navigation list and
        // body all stop above it.
        int footerY = geometry.y() + geometry.height() - 66;
        DrmEditorUi.verticalDivider(context, dividerX, geometry.y() + 36, footerY - geometry.y() - 42);
        // Entries are rebuilt every frame from translation keys, each prefixed with its 1-based
        // number, such as "1. ".
        var entries = new ArrayList<DrmLabelList.Entry>();
        for (int i = 0; i < PAGES.size(); i++) {
            entries.add(new DrmLabelList.Entry(
                    Component.literal((i + 1) + ". ")
                            .append(Component.translatable(PREFIX + PAGES.get(i) + ".title")),
                    Component.empty(), ItemStack.EMPTY, true));
        }
        navigation.navigation(true);
        navigation.entries(entries);
        navigation.bounds(renderer, geometry.x() + 12, geometry.y() + 52, geometry.navigationWidth() - 22,
                Math.max(1, footerY - geometry.y() - 60));
        navigation.draw(context, renderer, page, mouseX, mouseY);


        var paragraphs = new ArrayList<DrmLabelDocument.Paragraph>();
        paragraphs.add(new DrmLabelDocument.Paragraph(
                Component.translatable(PREFIX + key + ".title"), 0xFF8DBBFF));
        // Each page has exactly four body keys, body.1 to body.4, and each is drawn as a bullet
        // paragraph.
        for (int i = 1; i <= 4; i++) {
            paragraphs.add(new DrmLabelDocument.Paragraph(
                    Component.literal("\u2022 ").append(Component.translatable(PREFIX + key + ".body." + i)),
                    0xFFD8DDE8));
        }
        body.content(renderer, geometry.contentX(), geometry.y() + 54, geometry.contentWidth(),
                Math.max(1, footerY - geometry.y() - 62), paragraphs);
        body.draw(context, renderer);

        DrmEditorUi.horizontalDivider(context, dividerX + 12, footerY, geometry.x() + geometry.width() - 24 - dividerX);
        // The footer is a single paragraph in a fixed area 22 pixels tall, aligned with the
        // content column.
        footer.content(renderer, geometry.contentX(), footerY + 8, geometry.contentWidth(), 22, List.of(
                new DrmLabelDocument.Paragraph(Component.translatable(PREFIX + "footer"), 0xFFFFD37A)));
        footer.draw(context, renderer);
    }
}
