/*
 * Builds the "up" button and a breadcrumb bar for a folder picker. The constructor lays out a
 * segment for each crumb at a fixed offset (label width + 12, then a 10-pixel gap). When the strip
 * is wider than the bar, it turns on scrolling with 15-pixel arrow gutters and starts scrolled to
 * the end so the current folder is visible. Rendering clips the segments to the content area and
 * highlights the last one and the hovered one. A click in a gutter scrolls by half the content
 * width, and a click on any segment except the last navigates to that segment's path.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Breadcrumb bar for folder pickers. All hierarchy crumbs are drawn; the side
 * arrows scroll them only when the crumbs overflow.
 */
final class CobbleFolderBar extends Button {
    private static final int HEIGHT = 20, GUTTER = 15;
    private final Font font;
    private final List<Segment> segments = new ArrayList<>();
    private final Consumer<String> navigate;

    /**
     * offset is the number of pixels the strip is scrolled from its left edge, kept between 0 and
     * maxOffset.
     */
    private int offset, maxOffset;

    private CobbleFolderBar(
            Font font,
            int x,
            int y,
            int width,
            List<BadgeFileRows.Crumb> path,
            Consumer<String> navigate
    ) {
        // The message joins the crumb labels with " › ". The press action is empty because onClick
        // is overridden.
        super(x, y, width, HEIGHT,
                Component.literal(String.join(" › ", path.stream()
                        .map(BadgeFileRows.Crumb::label).toList())),
                ignored -> {
                },
                message -> message.get());
        this.font = font;
        this.navigate = navigate;
        int total = 0;
        for (var crumb : path) {
            int segmentWidth = font.width(crumb.label()) + 12;
            segments.add(new Segment(crumb.path(), crumb.label(), total, segmentWidth));
            total += segmentWidth + 10;
        }
        // Removes the gap added after the last crumb.
        total -= 10;
        // Example: crumbs 50, 60 and 70 wide give total 200; with width 150, maxOffset = 200 -
        // (150 - 30) = 80.
        if (total > width) maxOffset = Math.max(0, total - (width - GUTTER * 2));
        // Starting at maxOffset shows the right end, where the current folder is.
        offset = maxOffset;
    }

    static List<Button> controls(
            Font font,
            int x,
            int y,
            int width,
            String root,
            String folder,
            Consumer<String> navigate
    ) {
        var path = BadgeFileRows.crumbs(folder, root);
        MutableComponent upLabel = Component.literal("↑ ")
                .append(Component.translatable("screen.dochi_rpg_maker." +
                        "npc_basic.texture_picker.parent"));
        // The parent is the second-to-last crumb, or the first crumb when there is only one.
        String parent = path.get(Math.max(0, path.size() - 2)).path();
        int upWidth = font.width(upLabel) + 20;
        var up = DrmEditorUi.button(x, y, upWidth, HEIGHT, upLabel, ignored -> navigate.accept(parent));
        // At the root, where folder is empty, there is no parent, so the up button is disabled.
        up.active = !folder.isEmpty();
        int pathX = x + upWidth + 8;
        // The bar takes the remaining width after the up button and an 8-pixel gap, and is at
        // least 1 wide.
        return List.of(up, new CobbleFolderBar(font, pathX, y, Math.max(1, x + width - pathX),
                path, navigate));
    }

    @Override
    public void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // middle is the bar's bottom edge, top + 20.
        int left = getX(), top = getY(), right = left + getWidth(), middle = top + HEIGHT;
        int contentLeft = left + gutter(), contentRight = right - gutter();
        int textY = top + (HEIGHT - font.lineHeight) / 2;
        context.fill(contentLeft, top, contentRight, middle, 0xFF1D242C);
        context.fill(contentLeft, middle - 1, contentRight, middle, 0xFF445264);
        // Clipping to the content rectangle, passing the pose's x scale, keeps scrolled segments
        // out of the arrow gutters.
        DrmEditorUi.enableScissor(context,
                context.pose().last().pose().m00(), contentLeft, top, contentRight, middle);
        try {
            for (int i = 0; i < segments.size(); i++) {
                var segment = segments.get(i);
                int segmentX = contentLeft + segment.x() - offset;
                boolean current = i == segments.size() - 1;
                // Hover is tested only against the visible part of a segment, so a part clipped
                // into a gutter does not highlight.
                boolean hovered = mouseX >= Math.max(contentLeft, segmentX) &&
                        mouseX < Math.min(contentRight, segmentX + segment.width()) &&
                        mouseY >= top && mouseY < middle;
                if (current || hovered) {
                    context.fill(segmentX + 1, top + 1, segmentX + segment.width(),
                            middle - 1, 0xFF1E2C34);
                    context.fill(segmentX + 4, top + 4, segmentX + segment.width() - 4,
                            middle - 4, current ? 0xFF2B4E85 : 0xFF293943);
                }
                text(context, segment.text(), segmentX + 6, textY, current ? 0xFFE5F3EB : 0xFFBBC7D6);
                if (!current) text(context, "›", segmentX + segment.width() + 3,
                        textY, 0xFF9AA9B8);
            }
        } finally {
            context.disableScissor();
        }
        // The arrows appear only when the strip can scroll, and each is dimmed once its end is
        // reached.
        if (maxOffset > 0) {
            text(context, "‹", left + 5, textY, offset > 0 ? 0xFFE3EAF1 : 0xFF697480);
            text(context, "›", contentRight + 5, textY,
                    offset < maxOffset ? 0xFFE3EAF1 : 0xFF697480);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int left = getX() + gutter(), right = getX() + getWidth() - gutter();
        if (mouseX < left || mouseX >= right) {
            // The scroll step is half the content width, and at least 24 pixels: a content width
            // of 120 scrolls by 60.
            int scrollWidth = Math.max(24, (right - left) / 2);
            offset = Math.max(0, Math.min(maxOffset, offset + (mouseX < left ? -scrollWidth : scrollWidth)));
            return;
        }
        // Turns the click x into a coordinate along the strip by adding the current offset.
        double point = mouseX - left + offset;
        // The last segment is the current folder, so it is skipped and clicking it does nothing.
        for (int i = 0; i < segments.size() - 1; i++) {
            var segment = segments.get(i);
            if (point >= segment.x() && point < segment.x() + segment.width()) {
                navigate.accept(segment.path());
                return;
            }
        }
    }

    private int gutter() {
        return maxOffset > 0 ? GUTTER : 0;
    }

    private void text(GuiGraphics g, String s, int x, int y, int c) {
        g.drawString(font, s, x, y, c, false);
    }

    private record Segment(String path, String text, int x, int width) {
    }
}
