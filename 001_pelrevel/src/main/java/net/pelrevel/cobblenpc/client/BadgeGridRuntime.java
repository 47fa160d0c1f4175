/*
 * Draws one badge grid component of the GUI and handles its clicks, drags and wheel input, keeping
 * all view state in the shared `BadgeViewModel`. Each frame `draw` asks `BadgeCaseLayout` for a
 * plan from the element, slot list, page and scroll. It stores that plan in `m.gridPlan`, and the
 * input handlers read it back. Input before the first draw is therefore ignored. A plan either
 * pages its slots, with arrow buttons along the bottom, or scrolls them on one axis with a scroll
 * bar.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;
import com.mojang.math.Axis;

import net.pelrevel.cobblenpc.badge.BadgeCaseLayout;
import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.pelrevel.cobblenpc.badge.BadgeDisplayOptions;
import net.pelrevel.dce.core.api.client.GuiComponentInputRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.api.client.PresentationCanvas;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class BadgeGridRuntime {
    /**
     * Plans with the model's current page and scroll, so the result reflects any change made by
     * input since the last frame.
     */
    private static BadgeCaseLayout.Plan plan(JsonObject element, BadgeViewModel m, int w, int h) {
        return BadgeCaseLayout.plan(element, m.slots(element), m.allEntries(), w, h, m.gridPage, m.gridScroll);
    }

    static void draw(GuiComponentRenderContext c, BadgeViewModel m, BadgeTextureAssets assets) {
        GuiGraphics g = c.graphics();
        Font font = Minecraft.getInstance().font;
        m.lastGrid = c.element();
        var p = plan(c.element(), m, c.width(), c.height());
        // A pending reveal brings the selected slot into view once. Paged grids jump to the first
        // page whose scroll-0 plan contains it. Scrolling grids shift scroll along the plan's axis
        // by the overflow: start -10 scrolls back 10, and start 190 with size 40 in a 200 viewport
        // scrolls on by 30.
        if (m.revealGrid) {
            if (p.pages()) {
                for (int page = 0; page < p.pagesCount(); page++) {
                    var candidate = BadgeCaseLayout.plan(c.element(), m.slots(c.element()),
                            m.allEntries(), c.width(), c.height(), page, 0);
                    if (candidate.slots().stream().anyMatch(s -> s.id().equals(m.selectedId))) {
                        m.gridPage = page;
                        break;
                    }
                }
            } else {
                for (var s : p.slots()) {
                    if (!s.id().equals(m.selectedId))
                        continue;
                    int start = p.horizontal() ? s.x() : s.y();
                    int size = p.horizontal() ? s.width() : s.height();
                    int viewport = p.horizontal() ? p.viewportWidth() : p.viewportHeight();
                    if (start < 0)
                        m.gridScroll += start;
                    else if (start + size > viewport)
                        m.gridScroll += start + size - viewport;
                }
            }
            m.revealGrid = false;
            // Replans, because the page or scroll may have changed above.
            p = plan(c.element(), m, c.width(), c.height());
        }
        m.gridPlan = p;
        m.gridMax = p.maxScroll();
        // Scroll is clamped to 0..maxScroll after every replan, so a shrinking grid never leaves
        // the view past its end.
        m.gridScroll = Math.max(0, Math.min(m.gridMax, m.gridScroll));
        m.gridPage = p.page();
        DrmLabelFlow.clip(g, c.x(), c.y(), p.viewportWidth(), p.viewportHeight());
        try {
            for (var slot : p.slots()) {
                // Skips slots lying wholly outside the viewport in slot-local coordinates.
                // Clipping would hide them anyway, but skipping avoids the drawing work.
                if (slot.x() + slot.width() <= 0 || slot.y() + slot.height() <= 0
                        || slot.x() >= p.viewportWidth() || slot.y() >= p.viewportHeight())
                    continue;
                var entry = m.catalog.entry(slot.id());
                if (entry == null)
                    continue;
                var mode = BadgeDisplayOptions.locked(m.owner(entry), entry, m.has(slot.id()));
                var empty = mode.equals("empty");
                var selectable = m.editSlots || m.selectable(entry);
                // Hover and selection are only shown on slots the user may pick. The mouse is
                // converted to component-local coordinates to match the slot rectangles.
                var hovered = selectable && slot.contains(m.mx - c.x(), m.my - c.y());
                var selected = selectable && slot.id().equals(m.selectedId);
                int x = c.x() + slot.x(), y = c.y() + slot.y();
                // An "empty" slot draws only its frame, and only when the set's case option
                // emptyFrame is "show". It never draws an icon or label.
                if (!empty || BadgeDisplayOptions.value(m.set(), entry, "case", "emptyFrame").equals("show")) {
                    // With the "case" slot style the card keeps a fixed dark fill, and selection
                    // is shown by the 1-pixel green border drawn below instead of the card's own
                    // highlight.
                    var caseStyle = BadgeCatalog.text(c.element(), "slotStyle").equals("case");
                    DrmEditorUi.profileListCard(g, c.renderProfile().forComponent(c.element()), x, y, slot.width(), slot.height(),
                            !caseStyle && selected, hovered, caseStyle ? 0xFF111A24 : selected ? 0xEE233758 : hovered ? 0xEE242C38 : 0xEE1B222D,
                            selected ? 0xFFA7FF70 : 0xFF48515F);
                    if (caseStyle && selected) {
                        int border = 0xFFA7FF70;
                        g.fill(x, y, x + slot.width(), y + 1, border);
                        g.fill(x, y + slot.height() - 1, x + slot.width(), y + slot.height(), border);
                        g.fill(x, y, x + 1, y + slot.height(), border);
                        g.fill(x + slot.width() - 1, y, x + slot.width(), y + slot.height(), border);
                    }
                }
                if (empty)
                    continue;
                // Flushing before and after the icon keeps the batched card fills and the icon
                // texture in paint order.
                g.flush();
                // The icon size comes from iconSize, capped to leave 12 pixels on each axis and
                // never below 1. For example, iconSize 48 in a 50x60 slot gives min(48, 38) = 38.
                int icon = Math.max(1, Math.min(BadgeCaseLayout.number(c.element(), "iconSize"),
                        Math.min(slot.width() - 12, slot.height() - 12)));
                var label = BadgeCaseLayout.choice(c.element(), "labelPosition");
                int ix = label.equals("side") ? x + 6 : x + (slot.width() - icon) / 2;
                int iy = label.equals("hidden") || label.equals("side") ? y + (slot.height() - icon) / 2 : y + 8;
                assets.drawMode(g, BadgeCatalog.text(entry, "texture"), ix, iy, icon, mode, true);
                g.flush();
                if (label.equals("hidden"))
                    continue;
                // The caption scale is fontSize relative to the 9-pixel font height, so 18 gives
                // 2.0.
                var scale = BadgeGuiRuntime.integer(c.element(), "fontSize", 9, 6, 24) / 9f;
                int tx = label.equals("side") ? x + icon + 14 : x + 4;
                int ty = label.equals("side") ? y + (slot.height() - 9) / 2 : y + icon + 16;
                // Wrap width runs from the text start to 6 pixels short of the slot's right edge.
                // It is divided by the scale below, so the wrapped text fits after scaling: 90
                // pixels at scale 2 wraps at 45.
                int tw = Math.max(1, x + slot.width() - tx - 6);
                g.pose().pushPose();
                try {
                    g.pose().translate(tx, ty, 0f);
                    g.pose().scale(scale, scale, 1f);
                    int color = PresentationCanvas.color(
                            BadgeCatalog.text(c.element(), "textColor").isBlank() ? "#FFF1F5F9"
                                    : BadgeCatalog.text(c.element(), "textColor"), 1f);
                    DrmEditorUi.drawFlowCaption(g, font,
                            Component.literal(BadgeDisplayOptions.name(m.owner(entry), entry,
                                    "case", m.has(slot.id()))).getVisualOrderText(),
                            0, 0, Math.max(1, (int) (tw / scale)), !label.equals("side"), color);
                } finally {
                    g.pose().popPose();
                }
            }
        } finally {
            DrmLabelFlow.endClip(g);
        }
        // The pager appears only when there is more than one page. It is a centred group up to 188
        // wide, with 24x20 arrow buttons at each end and the page caption in the 30-pixel-inset
        // middle. `click` tests the same geometry.
        if (p.pages() && p.pagesCount() > 1) {
            int by = c.y() + c.height() - 20;
            for (int i = 0; i < 2; i++) {
                int group = Math.min(c.width(), 188);
                int left = c.x() + (c.width() - group) / 2;
                int x = i == 0 ? left : left + group - 24;
                // An arrow is shown active only when a previous or next page exists.
                boolean active = i == 0 ? p.page() > 0 : p.page() + 1 < p.pagesCount();
                DrmEditorUi.profileButtonSurface(g, c.renderProfile(), x, by, 24, 20, active, false,
                        0xFF20252D, 0xFF48515F);
                DrmEditorUi.drawFlowCaption(g, font,
                        Component.literal(i == 0 ? "\u2039" : "\u203a").getVisualOrderText(), x + 4, by + 5, 16, true,
                        active ? DrmEditorUi.textColor() : 0xFF777777);
            }
            DrmEditorUi.drawFlowCaption(g, font,
                    BadgeEditorScreen.tr("case_options.page", p.page() + 1, p.pagesCount()).getVisualOrderText(),
                    c.x() + (c.width() - Math.min(c.width(), 188)) / 2 + 30, by + 5,
                    Math.max(1, Math.min(c.width(), 188) - 60), true, DrmEditorUi.textColor());
        } else if (!p.pages()) {
            // A horizontal grid reuses the vertical scroll bar. It moves to the bottom-left corner
            // and rotates -90 degrees, so the bar's track runs along the bottom edge. `bar`
            // supplies metrics at 0,0 in that rotated space.
            if (p.horizontal()) {
                g.pose().pushPose();
                try {
                    g.pose().translate(c.x(), c.y() + c.height(), 0f);
                    g.pose().mulPose(Axis.ZN.rotationDegrees(90f));
                    DrmEditorScrollBar.render(g, bar(c.x(), c.y(), c.width(), c.height(), m));
                } finally {
                    g.pose().popPose();
                }
            } else
                DrmEditorScrollBar.render(g, bar(c.x(), c.y(), c.width(), c.height(), m));
        }
    }

    /**
     * Content length is viewport plus maxScroll, so the thumb size is the visible fraction. The
     * bar reads `m.gridPlan`, so it needs a plan from a prior draw.
     */
    private static DrmEditorScrollBar.Metrics bar(int x, int y, int w, int h, BadgeViewModel m) {
        var p = m.gridPlan;
        if (p.horizontal())
            return DrmEditorScrollBar.metrics(0, 0, 7, p.viewportWidth(), p.viewportWidth() + p.maxScroll(),
                    p.viewportWidth(), m.gridScroll);
        return DrmEditorScrollBar.metrics(x + w - 7, y, 7, p.viewportHeight(),
                p.viewportHeight() + p.maxScroll(), p.viewportHeight(), m.gridScroll);
    }

    static boolean click(GuiComponentInputRegistry.Input i, BadgeViewModel m) {
        var p = m.gridPlan;
        if (p == null || !i.inside() || i.button() != 0)
            return false;
        // Any left click in the bottom 24-pixel band of a paged grid is consumed. Only the two
        // arrow areas change the page, and the page stays in 0..pagesCount-1.
        if (p.pages() && i.mouseY() >= i.y() + i.height() - 24) {
            int group = Math.min(i.width(), 188);
            int left = i.x() + (i.width() - group) / 2;
            if (i.mouseX() >= left && i.mouseX() < left + 24)
                m.gridPage = Math.max(0, m.gridPage - 1);
            else if (i.mouseX() >= left + group - 24 && i.mouseX() < left + group)
                m.gridPage = Math.min(p.pagesCount() - 1, m.gridPage + 1);
            return true;
        }
        if (!p.pages()) {
            var bar = bar(i.x(), i.y(), i.width(), i.height(), m);
            // Maps the mouse into the rotated bar space used for horizontal grids: mx becomes the
            // distance above the bottom edge and my the distance from the left edge.
            double mx = p.horizontal() ? i.y() + i.height() - i.mouseY() : i.mouseX();
            double my = p.horizontal() ? i.mouseX() - i.x() : i.mouseY();
            if (bar.containsTrack(mx, my)) {
                m.dragRole = "grid";
                // A click on the thumb keeps the cursor's offset within it. A click elsewhere on
                // the track grabs the thumb at its middle, so the thumb jumps to centre on the
                // cursor.
                m.dragGrab = bar.containsThumb(mx, my) ? (int) my - bar.thumbY() : bar.thumbHeight() / 2;
                m.gridScroll = DrmEditorScrollBar.scrollFromMouse(bar, my, m.dragGrab);
                return true;
            }
        }
        // Clicks inside the component but past the viewport, for example on the pager band, are
        // consumed without effect.
        if (i.mouseX() >= i.x() + p.viewportWidth() || i.mouseY() >= i.y() + p.viewportHeight())
            return true;
        var slot = p.at(i.mouseX() - i.x(), i.mouseY() - i.y());
        if (slot != null) {
            var entry = m.catalog.entry(slot.id());
            if (m.editSlots || m.selectable(entry)) {
                m.select(slot.id());
                // In edit mode with a free arrangement, clicking a slot also starts moving it. The
                // grab offsets keep the slot's corner at the same distance from the cursor while
                // dragging.
                if (m.editSlots && BadgeCaseLayout.choice(i.element(), "arrangement").equals("free")) {
                    m.dragRole = "free";
                    m.draggedId = slot.id();
                    m.slotGrabX = (int) (i.mouseX() - i.x() - slot.x());
                    m.slotGrabY = (int) (i.mouseY() - i.y() - slot.y());
                }
            }
        }
        return true;
    }

    static boolean drag(GuiComponentInputRegistry.Input i, BadgeViewModel m) {
        if (m.gridPlan == null)
            return false;
        if (m.dragRole.equals("free") && m.editSlots) {
            // The new position is the cursor minus the grab offset, floored at 0. Adding
            // gridScroll turns the view y into a content y, and the y is capped at 16384.
            int x = Math.max(0, (int) (i.mouseX() - i.x()) - m.slotGrabX);
            int y = Math.max(0, (int) (i.mouseY() - i.y()) - m.slotGrabY + m.gridScroll);
            m.moveSlot.accept(m.draggedId, new int[] { x, Math.min(16384, y) });
            return true;
        }
        if (!m.dragRole.equals("grid"))
            return false;
        var bar = bar(i.x(), i.y(), i.width(), i.height(), m);
        // Horizontal grids track the cursor's x relative to the component, because the rotated
        // bar's long axis is horizontal on screen.
        double coordinate = m.gridPlan.horizontal() ? i.mouseX() - i.x() : i.mouseY();
        m.gridScroll = DrmEditorScrollBar.scrollFromMouse(bar, coordinate, m.dragGrab);
        return true;
    }

    static boolean scroll(GuiComponentInputRegistry.Input i, BadgeViewModel m) {
        if (!i.inside() || m.gridPlan == null)
            return false;
        // Paged grids turn one page per wheel event whatever its magnitude, and a positive scroll
        // goes back a page. Scrolling grids move 28 pixels per wheel unit, clamped to 0..gridMax.
        if (m.gridPlan.pages())
            m.gridPage = Math.max(0,
                    Math.min(m.gridPlan.pagesCount() - 1, m.gridPage - (int) Math.signum(i.scroll())));
        else
            m.gridScroll = Math.max(0, Math.min(m.gridMax, m.gridScroll - (int) (i.scroll() * 28)));
        return true;
    }

    private BadgeGridRuntime() {
    }
}
