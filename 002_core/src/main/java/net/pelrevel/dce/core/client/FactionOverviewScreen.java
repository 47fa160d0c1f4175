/*
 * Shows a faction overview snapshot as a searchable, scrollable list of factions beside detail
 * elements (banner, icon, name, state, points, progress bar, next state and descriptions) for the
 * chosen faction. The layout is compiled from the snapshot's runtime GUI JSON. Each frame walks
 * the compiled elements, resolves each one's rectangle on a stage scaled to fit the window, and
 * dispatches on element type to a renderer. Rendering stores the list and close-button rectangles,
 * row heights and scrollbar geometry in fields that the mouse handlers read later, so input always
 * acts on the last drawn frame. The selection is held as a faction id and survives snapshot
 * refreshes and search changes.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.faction.FactionNetwork;
import net.pelrevel.dce.core.faction.FactionOverviewSnapshot;
import net.pelrevel.dce.core.faction.FactionSettings;
import net.pelrevel.dce.core.faction.FactionTextStyleSupport;
import net.pelrevel.dce.core.hud.CompiledLayout;
import net.pelrevel.dce.core.hud.CompiledLayoutElement;
import net.pelrevel.dce.core.hud.LayoutCompiler;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.pelrevel.dce.core.layout.LayoutRenderContext;
import net.pelrevel.dce.core.layout.LayoutRuntimeRenderer;
import net.pelrevel.dce.core.layout.ScreenLayoutRuntimeRenderer;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/**
 * Holds one snapshot at a time. selected() looks the chosen faction up by id in the full,
 * unfiltered entry list, so a selection stays set even while the search filter hides its row.
 */
@Environment(EnvType.CLIENT)
final class FactionOverviewScreen extends Screen {
    /**
     * One shared renderer turns compiled elements into window-space rectangles for a given render
     * context.
     */
    private static final LayoutRuntimeRenderer LAYOUT_RENDERER = ScreenLayoutRuntimeRenderer.INSTANCE;

    /**
     * Caches textures for the stage background image and for faction banner and icon media, keyed
     * by the image string taken from the layout or the media.
     */
    private final GuiImageAssetLoader imageAssetLoader = new GuiImageAssetLoader("faction_runtime");
    private FactionOverviewSnapshot snapshot;
    private CompiledLayout layout;
    private EditBox searchBox;
    private String query = "";
    /**
     * -1 means nothing is selected; ensureSelection falls back to it when the filtered list is
     * empty.
     */
    private int selectedFactionId = -1;
    /**
     * Pixel offset into the list content; every list render clamps it against the current row
     * metrics and the list height.
     */
    private int scroll;
    /**
     * Both rectangles are reset to empty at the start of each frame and set again only if their
     * element renders, so an empty rect (zero size) makes inside() false and disables that hit
     * area.
     */
    private LayoutRuntimeRenderer.RuntimeRect listRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect closeRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    /**
     * Minimum row height, read from the list element's "rowHeight" and clamped to 20..96 on each
     * render.
     */
    private int listRowHeight = 42;
    /**
     * Row heights and gap from the last list render; clicks, wheel scrolling and scrollbar drags
     * all measure against these. Starts with no rows.
     */
    private LabelFlowLayout.Rows factionMetrics = new LabelFlowLayout.Rows(java.util.List.of(), 0);
    /**
     * Thumb and track geometry from the last list render, used only to hit-test and map scrollbar
     * drags.
     */
    private EditorFlyoutUi.Scrollbar factionBar = new EditorFlyoutUi.Scrollbar(0, 0, 0, 0, 0, 0, false);
    /**
     * Viewport state for the faction description text; reset at the start of each frame and
     * consulted first by the click, drag, release and wheel handlers.
     */
    private final LabelViewportGroup fullDescriptions = new LabelViewportGroup();
    /**
     * draggingPixelList is non-zero while the scrollbar thumb is held, pixelGrab is the pointer's
     * distance from the thumb top at grab time, and closeSent stops the close message going out
     * twice.
     */
    private int draggingPixelList; private int pixelGrab; private boolean closeSent;

    /**
     * Track is the rect height minus 4, starting 2 px below the top; thumb height is proportional
     * to visible over total, never below the minimum. Example: height 200, total 500, offset 150
     * gives track 196, thumb max(14, 196*200/500)=78, max scroll 300 and thumb top
     * y+2+(196-78)*150/300 = y+61. The bar is enabled only when the content is taller than the
     * rect.
     */
    private EditorFlyoutUi.Scrollbar pixelBar(LayoutRuntimeRenderer.RuntimeRect r, JsonObject s, int total, int offset) { int h = Math.max(1, r.height() - 4), w = clamp(integer(s, "scrollbarWidth", 4), 1, Math.max(1, r.width())), inset = clamp(integer(s, "scrollbarRightInset", 2), 0, Math.max(0, r.width() - w)), min = clamp(integer(s, "scrollbarMinThumbHeight", 14), 1, h), thumb = Math.min(h, Math.max(min, h * Math.max(1, r.height()) / Math.max(1, total))), max = Math.max(0, total - r.height()); return new EditorFlyoutUi.Scrollbar(r.x() + r.width() - w - inset, r.y() + 2, w, h, r.y() + 2 + (h - thumb) * offset / Math.max(1, max), thumb, max > 0); }
    /**
     * Draws text inside the rect with a 4 px side and 2 px vertical inset, never narrower or
     * shorter than 1 px. Callers pass different keys: selected-text labels use the rect origin,
     * generic labels the element id, and fixed labels a constant string.
     */
    private void fullLabel(net.minecraft.client.gui.GuiGraphics g, Object key, String text, LayoutRuntimeRenderer.RuntimeRect r, int color, boolean contrast) { GuiComponentLabelViewport.draw(g, font, key, text, r.x()+4, r.y()+2, Math.max(1, r.width()-8), Math.max(1, r.height()-4), color, 1F, contrast, runtimeRenderProfile()); }

    /**
     * The layout is compiled before ensureSelection runs, so a fresh screen starts with the first
     * entry selected when there is one.
     */
    FactionOverviewScreen(FactionOverviewSnapshot snapshot) {
        super(DochiGameEditorText.literal(I18n.get("screen.dochi.faction_overview.title")));
        this.snapshot = snapshot;
        this.layout = compile(snapshot);
        ensureSelection();
    }

    /**
     * A null snapshot is ignored. The selection is kept unless that faction no longer exists, in
     * which case ensureSelection picks the first match. clampScroll uses the metrics from the last
     * frame, and the next list render clamps the scroll again with the new rows. init() rebuilds
     * the search box with the same query text.
     */
    void applySnapshot(FactionOverviewSnapshot snapshot) {
        if (snapshot == null) return;
        int previousId = selectedFactionId;
        String previousQuery = query;
        this.snapshot = snapshot;
        this.layout = compile(snapshot);
        this.selectedFactionId = previousId;
        this.query = previousQuery;
        ensureSelection();
        clampScroll();
        init();
    }

    @Override
    protected void init() {
        // The overridden clearWidgets also drops searchBox, so calling init again does not stack a
        // second search field.
        clearWidgets();
        // When the layout has no search bar element, the fallback 22,24,292,24 is given in stage
        // units and scaled by componentRect.
        LayoutRuntimeRenderer.RuntimeRect bar = componentRect("faction_search_bar", "faction_search_bar", 22, 24, 292, 24);
        // Insets the box 6 px horizontally and 5 px vertically inside the bar, with a floor of
        // 20x10 px.
        searchBox = new EditBox(font, bar.x() + 6, bar.y() + 5, Math.max(20, bar.width() - 12), Math.max(10, bar.height() - 10), DochiGameEditorText.literal(I18n.get("screen.dochi.faction_overview.search")));
        setBoxBordered(searchBox, false);
        setBoxMaxLength(searchBox, 64);
        setBoxValue(searchBox, query);
        // Each edit stores the text (null becomes empty), jumps the list back to the top, and
        // changes the selection only if the selected faction is gone from the snapshot.
        setBoxResponder(searchBox, value -> { query = value == null ? "" : value; scroll = 0; ensureSelection(); });
        addRenderableWidget(searchBox);
    }

    @Override
    public void render(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty, so the screen does not draw its default background; the fill at the start of
     * renderScreenWithTilePolicy dims the whole window instead.
     */
    @Override
    public void renderBackground(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    private void renderScreen(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderScreenWithTilePolicy(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void renderScreenWithTilePolicy(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Both label registries start a new frame before any label is drawn, then the whole window
        // is filled before the stage is painted over it.
        GuiComponentLabelViewport.beginFrame(this); fullDescriptions.beginFrame(); guiGraphics.fill(0, 0, width, height, 0xD90B1016);
        LayoutRenderContext context = renderContext(mouseX, mouseY);
        renderStageBackground(guiGraphics, context);
        // Clearing these before the element loop keeps click targets from a previous layout from
        // staying live when the current one lacks a list or close button.
        listRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        closeRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        // Elements are drawn in layout order, so later elements paint over earlier ones.
        for (CompiledLayoutElement element : layout.elements()) {
            LayoutRuntimeRenderer.RuntimeRect rect = LAYOUT_RENDERER.rectFor(layout, element, context);
            renderElement(guiGraphics, element, rect, mouseX, mouseY);
        }
        // An unavailable snapshot takes precedence over an empty one. Either message is centered
        // horizontally at mid-height, with the left edge never below 12 px.
        if (!snapshot.available()) {
            String text = I18n.get("screen.dochi.faction_overview.unavailable");
            int x = Math.max(12, (width - font.width(text)) / 2);
            guiGraphics.drawString(font, text, x, height / 2, 0xFFFFA870, false);
        } else if (snapshot.entries().isEmpty()) {
            String text = I18n.get("screen.dochi.faction_overview.empty");
            guiGraphics.drawString(font, text, Math.max(12, (width - font.width(text)) / 2), height / 2, 0xFFAEB7C5, false);
        }
        // super.render draws the widgets last, so the search box sits above the layout.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * If the sprite skin draws the main surface, nothing else is painted. Otherwise background
     * color, fitted image and overlay color are layered in that order, each skipped when set to
     * none or blank.
     */
    private void renderStageBackground(net.minecraft.client.gui.GuiGraphics guiGraphics, LayoutRenderContext context) {
        int x = context.stageX();
        int y = context.stageY();
        int width = context.stageWidth();
        int height = context.stageHeight();
        if (GuiSpriteComponentSkin.drawMainSurface(guiGraphics, runtimeRenderProfile(), x, y, width, height, layout.backgroundColor())) return;
        if (!layout.backgroundColorNone()) {
            guiGraphics.fill(x, y, x + width, y + height, layout.backgroundColor());
        }
        if (!layout.backgroundImage().isBlank()) {
            net.minecraft.resources.ResourceLocation texture = imageAssetLoader.texture(layout.backgroundImage());
            int[] size = imageAssetLoader.size(layout.backgroundImage());
            if (texture != null) {
                LayoutCrop crop = layout.backgroundImageCrop();
                GuiImageAssetLoader.drawFitted(guiGraphics, texture, x, y, width, height, size, crop.enabled(),
                    crop.x(), crop.y(), crop.width(), crop.height(), layout.backgroundImageFit(), runtimeRenderProfile().spritePolicy().coordinateScale());
            }
        }
        if (!layout.backgroundOverlayColorNone()) {
            guiGraphics.fill(x, y, x + width, y + height, layout.backgroundOverlayColor());
        }
    }

    /**
     * Each element is drawn under the tile policy chosen from the layout's sprite policy and that
     * element's own JSON source.
     */
    private void renderElement(
        net.minecraft.client.gui.GuiGraphics guiGraphics,
        CompiledLayoutElement element,
        LayoutRuntimeRenderer.RuntimeRect rect,
        int mouseX,
        int mouseY
    ) {
        GuiImageAssetLoader.withTilePolicy(
            GuiImageAssetLoader.componentTilePolicy(layout.renderProfile().spritePolicy(), element.source()),
            () -> renderElementForComponentTile(guiGraphics, element, rect, mouseX, mouseY)
        );
    }

    /**
     * The surface is drawn first unless the fill is none; a textured surface also suppresses the
     * outline at the end, so skinned elements get no flat border. Types ending in "_button" are
     * flagged as buttons to the skin.
     */
    private void renderElementForComponentTile(
        net.minecraft.client.gui.GuiGraphics guiGraphics,
        CompiledLayoutElement element,
        LayoutRuntimeRenderer.RuntimeRect rect,
        int mouseX,
        int mouseY
    ) {
        String type = element.type();
        boolean texturedSurface = false;
        if (!element.fillNone()) {
            texturedSurface = GuiSpriteComponentSkin.drawComponentSurface(
                guiGraphics, runtimeRenderProfile(), type, rect.x(), rect.y(), rect.width(), rect.height(),
                element.fillColor(), type.endsWith("_button"), false);
        }
        switch (type) {
            case "faction_search_bar" -> renderSearchBackground(guiGraphics, element, rect);
            case "faction_list" -> renderFactionList(guiGraphics, element, rect, mouseX, mouseY);
            case "faction_banner" -> renderBanner(guiGraphics, rect);
            case "faction_icon" -> renderSelectedIcon(guiGraphics, rect);
            case "faction_name" -> renderSelectedText(guiGraphics, rect, selected() == null ? "" : localized(selected().factionName()), 0xFFF1F5F9);
            case "faction_status" -> renderSelectedText(guiGraphics, rect, selected() == null ? "" : localized(selected().stateName()), selectedColor());
            case "faction_points" -> renderSelectedText(guiGraphics, rect, selected() == null ? "" : I18n.get("screen.dochi.faction_overview.points", selected().points()), 0xFFD8DDE8);
            case "faction_progress" -> renderProgress(guiGraphics, element, rect);
            case "faction_next_state" -> renderNextState(guiGraphics, element, rect);
            case "faction_state_description" -> renderStateDescription(guiGraphics, element, rect);
            case "faction_description" -> renderDescription(guiGraphics, rect);
            case "faction_close_button" -> renderCloseButton(guiGraphics, element, rect, mouseX, mouseY);
            // Unknown types go to renderGeneric, which shows only the element's "text" property.
            default -> renderGeneric(guiGraphics, element, rect);
        }
        if (!element.borderNone() && !texturedSurface) {
            guiGraphics.renderOutline(rect.x(), rect.y(), rect.width(), rect.height(), element.borderColor());
        }
    }

    /**
     * Draws nothing itself; the EditBox created in init paints the field, and the caller has
     * already drawn the surface and border.
     */
    private void renderSearchBackground(net.minecraft.client.gui.GuiGraphics guiGraphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
    }

    /**
     * Each row is at least listRowHeight tall and grows to fit the wrapped name plus state plus 14
     * px. The points column is the widest points string plus 10 px, and the text column is what is
     * left after the icon, the points column and 34 px of padding. Example: width 300, icon 24,
     * widest points 24 px gives pointW 34 and text width 300-24-34-34=208.
     */
    private void renderFactionList(
        net.minecraft.client.gui.GuiGraphics guiGraphics,
        CompiledLayoutElement element,
        LayoutRuntimeRenderer.RuntimeRect rect,
        int mouseX,
        int mouseY
    ) {
        // Stored so the click and wheel handlers hit-test against this frame's list area.
        listRect = rect;
        JsonObject source = element.source();
        listRowHeight = clamp(integer(source, "rowHeight", 42), 20, 96);
        int iconSize = clamp(integer(source, "iconSize", 24), 8, Math.max(8, listRowHeight - 6));
        int gap = clamp(integer(source, "rowGap", 3), 0, 16);
        boolean showName = bool(source, "showName", true);
        boolean showStatus = bool(source, "showStatus", true);
        boolean showPoints = bool(source, "showPoints", true);
        var entries = filteredEntries();
        int pointW = showPoints ? entries.stream().mapToInt(e -> font.width(Integer.toString(e.points()))).max().orElse(0) + 10 : 0;
        int textWidth = Math.max(1, rect.width() - iconSize - pointW - 34);
        ArrayList<Integer> heights = new ArrayList<>();
        for (var entry : entries) {
            int nameH = showName ? EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(localized(entry.factionName())), textWidth) : 0;
            int stateH = showStatus ? EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(localized(entry.stateName())), textWidth) : 0;
            heights.add(Math.max(listRowHeight, nameH + stateH + 14));
        }
        factionMetrics = new LabelFlowLayout.Rows(heights, gap);
        // Clamping on every frame is what pulls the offset back when filtering or a refresh makes
        // the content shorter.
        scroll = factionMetrics.clampScroll(scroll, rect.height());
        // Rows are clipped to the list rect; the flush before disabling the scissor ensures
        // batched draws are clipped too.
        GuiPoseScissor.push(guiGraphics, rect.x(), rect.y(), rect.width(), rect.height());
        for (int i = 0; i < entries.size(); i++) {
            var entry = entries.get(i);
            int rowY = rect.y() + factionMetrics.top(i) - scroll;
            int h = factionMetrics.height(i);
            // Rows that are wholly above or below the visible area are skipped.
            if (rowY + h <= rect.y() || rowY >= rect.y() + rect.height()) continue;
            boolean selected = entry.factionId() == selectedFactionId;
            // The hover test uses only the visible slice of the row, so a partly hidden row cannot
            // be hovered from outside the list.
            boolean hovered = inside(mouseX, mouseY, rect.x(), Math.max(rowY, rect.y()), rect.width(), Math.min(rowY + h, rect.y() + rect.height()) - Math.max(rowY, rect.y()));
            // Precedence is selected, then hovered, then the element fill; with fill none the
            // color is 0, whose alpha is zero, so nothing shows.
            int background = selected
                ? parseColor(string(source, "selectedColor", "#4A4F57"), 0xFF4A4F57)
                : hovered ? parseColor(string(source, "hoverColor", "#2B3B50"), 0xFF2B3B50) : element.fillNone() ? 0 : element.fillColor();
            if (!GuiSpriteComponentSkin.drawListCard(guiGraphics, runtimeRenderProfile(), rect.x() + 2, rowY, rect.width() - 4, h, selected, hovered)) {
                guiGraphics.fill(rect.x() + 2, rowY, rect.x() + rect.width() - 2, rowY + h, background);
            }
            int iconX = rect.x() + 8;
            int textX = iconX + iconSize + 8;
            // The icon is centered vertically in the row whatever the row's height.
            renderIcon(guiGraphics, entry, iconX, rowY + (h - iconSize) / 2, iconSize, iconSize);
            int ty = rowY + 7;
            // The name's drawn height moves the state text down, so a wrapped name pushes the
            // state below it.
            if (showName) ty += EditorLabelUi.drawWrapped(guiGraphics, font, DochiGameEditorText.literal(localized(entry.factionName())), textX, ty, textWidth, 0xFFF1F5F9, false);
            if (showStatus) EditorLabelUi.drawWrapped(guiGraphics, font, DochiGameEditorText.literal(localized(entry.stateName())), textX, ty, textWidth, parseColor(entry.stateColor(), 0xFFD8DDE8), false);
            if (showPoints) {
                String points = Integer.toString(entry.points());
                // Points are right-aligned 12 px from the list edge and centered for a 9 px tall
                // line.
                guiGraphics.drawString(font, points, rect.x() + rect.width() - font.width(points) - 12, rowY + (h - 9) / 2, 0xFFAEB7C5, false);
            }
        }
        guiGraphics.flush(); guiGraphics.disableScissor();
        // Computed after the rows, so the scrollbar geometry matches the clamped scroll used in
        // this frame.
        factionBar = pixelBar(rect, source, factionMetrics.totalHeight(), scroll);
        renderScrollbar(guiGraphics, source, rect, factionMetrics.totalHeight(), rect.height());
    }

    /**
     * Returns with nothing drawn when the content fits. Example: list height 200, total 500,
     * visible 200 gives thumb max(16, round(196*0.4))=78, and at scroll 150 of 300 the thumb top
     * sits at y+2+round(118*0.5)=y+61. The skin renderer is tried first; the flat track and thumb
     * fills are only the fallback.
     */
    private void renderScrollbar(net.minecraft.client.gui.GuiGraphics guiGraphics, JsonObject source, LayoutRuntimeRenderer.RuntimeRect rect, int total, int visible) {
        if (total <= visible) return;
        int width = clamp(integer(source, "scrollbarWidth", 5), 2, 14);
        int x = rect.x() + rect.width() - width - 2;
        int track = parseColor(string(source, "scrollbarTrackColor", "#202A36"), 0x88202A36);
        int thumb = parseColor(string(source, "scrollbarThumbColor", "#6FA8FF"), 0xFF6FA8FF);
        int thumbH = Math.max(clamp(integer(source, "scrollbarMinThumbHeight", 16), 6, rect.height()), Math.round((rect.height() - 4) * ((float) visible / total)));
        int maxScroll = Math.max(1, total - visible);
        int thumbY = rect.y() + 2 + Math.round((rect.height() - 4 - thumbH) * ((float) scroll / maxScroll));
        if (DrmUiSkinRenderer.drawScrollbar(guiGraphics, runtimeRenderProfile(), x, rect.y() + 2, width, rect.height() - 4, thumbY, thumbH, true, false)) return;
        guiGraphics.fill(x, rect.y() + 2, x + width, rect.y() + rect.height() - 2, track);
        guiGraphics.fill(x, thumbY, x + width, thumbY + thumbH, thumb);
    }

    /**
     * Draws only while a faction is selected; a missing or undrawable banner leaves the rect
     * empty.
     */
    private void renderBanner(net.minecraft.client.gui.GuiGraphics guiGraphics, LayoutRuntimeRenderer.RuntimeRect rect) {
        var entry = selected();
        if (entry != null) renderMedia(guiGraphics, entry.bannerMedia(), rect.x(), rect.y(), rect.width(), rect.height());
    }

    private void renderSelectedIcon(net.minecraft.client.gui.GuiGraphics guiGraphics, LayoutRuntimeRenderer.RuntimeRect rect) {
        var entry = selected();
        if (entry != null) renderIcon(guiGraphics, entry, rect.x(), rect.y(), rect.width(), rect.height());
    }

    /**
     * When no media draws, the icon falls back to the first code point of the localized name in
     * upper case, or "?" for a blank name; offsetByCodePoints keeps a surrogate pair whole.
     */
    private void renderIcon(net.minecraft.client.gui.GuiGraphics guiGraphics, FactionOverviewSnapshot.Entry entry, int x, int y, int w, int h) {
        if (renderMedia(guiGraphics, entry.iconMedia(), x, y, w, h)) return;
        String factionName = localized(entry.factionName());
        int firstEnd = factionName.isBlank() ? 0 : factionName.offsetByCodePoints(0, 1);
        String initial = factionName.isBlank() ? "?" : factionName.substring(0, firstEnd).toUpperCase(Locale.ROOT);
        guiGraphics.drawString(font, initial, x + Math.max(1, (w - font.width(initial)) / 2), y + Math.max(1, (h - 8) / 2), 0xFFFFFFFF, false);
    }

    /**
     * The key holds the rect origin, so the name, status and points labels, which sit at different
     * positions, stay apart.
     */
    private void renderSelectedText(net.minecraft.client.gui.GuiGraphics guiGraphics, LayoutRuntimeRenderer.RuntimeRect rect, String text, int colorValue) {
        fullLabel(guiGraphics, java.util.List.of("faction-text", rect.x(), rect.y()), text, rect, colorValue, false);
    }

    /**
     * Fill width is round((width-2)*progress) starting 1 px in; for example width 102 at progress
     * 0.25 fills 25 px. An explicit "labelMode" wins; otherwise "showRemaining" picks between
     * "remaining" (the default) and "none".
     */
    private void renderProgress(net.minecraft.client.gui.GuiGraphics guiGraphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        var entry = selected();
        double progress = entry == null ? 0D : entry.progress();
        int fill = (int) Math.round(Math.max(0, rect.width() - 2) * progress);
        if (fill > 0) {
            guiGraphics.fill(rect.x() + 1, rect.y() + 1, rect.x() + 1 + fill, rect.y() + rect.height() - 1,
                entry == null ? 0xFF6FA8FF : parseColor(entry.stateColor(), 0xFF6FA8FF));
        }
        JsonObject source = element.source();
        String labelMode = source.has("labelMode")
            ? string(source, "labelMode", "absolute")
            : bool(source, "showRemaining", true) ? "remaining" : "none";
        boolean showStateName = bool(source, "showStateName", true);
        boolean showAtMax = bool(source, "showAtMax", true);
        String text = progressText(entry, labelMode, showStateName, showAtMax);
        FactionLabelLayout.drawCentered(
            guiGraphics, font, text,
            rect.x(), rect.y(), rect.width(), rect.height(),
            0xFFFFFFFF, 2, runtimeRenderProfile()
        );
    }

    /**
     * "none" is matched case-insensitively before the mode is normalized. A faction with no next
     * threshold or no next state name shows the max-state text when showAtMax allows it. "tier"
     * needs stateMinPoints and otherwise falls through to absolute, as does any unknown mode. Tier
     * example: state minimum 100, next 250, points 180 gives span 150 and current 80.
     */
    private String progressText(
        FactionOverviewSnapshot.Entry entry,
        String labelMode,
        boolean showStateName,
        boolean showAtMax
    ) {
        if (entry == null || "none".equalsIgnoreCase(labelMode)) {
            return "";
        }
        if (entry.nextMinPoints() == null || entry.nextStateName().isBlank()) {
            return showAtMax ? I18n.get("screen.dochi.faction_overview.max_state") : "";
        }
        String mode = labelMode == null ? "absolute" : labelMode.trim().toLowerCase(Locale.ROOT);
        if ("remaining".equals(mode)) {
            return I18n.get("screen.dochi.faction_overview.to_next", entry.pointsToNext());
        }
        if ("tier".equals(mode) && entry.stateMinPoints() != null) {
            // The span is at least 1 and the current value is clamped into 0..span, so equal
            // thresholds or points outside the tier still give a sane fraction.
            int span = Math.max(1, entry.nextMinPoints() - entry.stateMinPoints());
            int current = clamp(entry.points() - entry.stateMinPoints(), 0, span);
            return showStateName
                ? I18n.get(
                    "screen.dochi.faction_overview.progress_tier_named",
                    localized(entry.stateName()),
                    current,
                    span
                )
                : I18n.get("screen.dochi.faction_overview.progress_tier", current, span);
        }
        return showStateName
            ? I18n.get(
                "screen.dochi.faction_overview.progress_absolute_named",
                localized(entry.stateName()),
                entry.points(),
                entry.nextMinPoints()
            )
            : I18n.get(
                "screen.dochi.faction_overview.progress_absolute",
                entry.points(),
                entry.nextMinPoints()
            );
    }

    /**
     * Needs both a next state name and a next threshold to show the next-state line; the line's
     * color comes from the next state's color, falling back to the element text color. At the top
     * state the max-state text uses the current state's color unless showAtMax is false.
     */
    private void renderNextState(net.minecraft.client.gui.GuiGraphics guiGraphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        var entry = selected();
        if (entry == null) return;
        final String text;
        final int color;
        if (!entry.nextStateName().isBlank() && entry.nextMinPoints() != null) {
            text = I18n.get("screen.dochi.faction_overview.next_state", localized(entry.nextStateName()), entry.pointsToNext());
            color = parseColor(entry.nextStateColor(), element.textColor());
        } else if (bool(element.source(), "showAtMax", true)) {
            text = I18n.get("screen.dochi.faction_overview.max_state");
            color = parseColor(entry.stateColor(), element.textColor());
        } else {
            return;
        }
        FactionLabelLayout.drawCentered(
            guiGraphics, font, text,
            rect.x(), rect.y(), rect.width(), rect.height(),
            color, 2, runtimeRenderProfile()
        );
    }

    /**
     * Blank or missing state descriptions draw nothing, not even an empty label.
     */
    private void renderStateDescription(net.minecraft.client.gui.GuiGraphics guiGraphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        var entry = selected();
        String text = entry == null ? "" : localized(entry.stateDescription());
        if (text.isBlank()) return;
        renderWrappedPlainText(guiGraphics, rect, text, element.textColor());
    }

    private void renderWrappedPlainText(net.minecraft.client.gui.GuiGraphics guiGraphics, LayoutRuntimeRenderer.RuntimeRect rect, String text, int color) {
        fullLabel(guiGraphics, "faction-state-description", text, rect, color, false);
    }

    /**
     * Alignment is left when nothing is selected; CENTER and RIGHT become the two flags passed to
     * the viewport, and any other value draws left-aligned. The text sits 6 px inside the rect on
     * every side.
     */
    private void renderDescription(net.minecraft.client.gui.GuiGraphics guiGraphics, LayoutRuntimeRenderer.RuntimeRect rect) {
        var entry = selected();
        DynamicDescription description = dynamicDescription(entry);
        net.pelrevel.dce.core.text.TextBoxAlignment alignment = entry == null
            ? net.pelrevel.dce.core.text.TextBoxAlignment.LEFT
            : entry.descriptionAlignment();
        fullDescriptions.drawAligned(guiGraphics, font, "faction-description",
            java.util.List.of(RichTextDrawSupport.component(description.text(), commonStyles(description.styles()), 0xFFD8DDE8)),
            rect.x() + 6, rect.y() + 6, Math.max(1, rect.width() - 12), Math.max(1, rect.height() - 12),
            0xFFD8DDE8, alignment == net.pelrevel.dce.core.text.TextBoxAlignment.CENTER,
            alignment == net.pelrevel.dce.core.text.TextBoxAlignment.RIGHT,
            runtimeRenderProfile(), 1F);
    }

    private DynamicDescription dynamicDescription(FactionOverviewSnapshot.Entry entry) {
        if (entry == null || entry.description().isBlank()) {
            return new DynamicDescription(I18n.get("screen.dochi.faction_overview.no_description"), java.util.List.of());
        }
        String authored = entry.description();
        String source = localized(authored);
        java.util.List<FactionSettings.TextStyle> sourceStyles = resolvedFactionStyles(
            entry.descriptionStyles(), authored.length(), source.length(), !authored.equals(source));
        String playerName = currentPlayerName();
        // With no player name to hand or no token in the text, the localized text and its styles
        // are used unchanged.
        if (playerName.isBlank() || !source.contains("@playername")) {
            return new DynamicDescription(source, sourceStyles);
        }
        String expanded = source.replace("@playername", playerName);
        java.util.List<FactionSettings.TextStyle> remapped = new ArrayList<>();
        for (FactionSettings.TextStyle style : sourceStyles) {
            int start = remapDynamicIndex(source, style.start(), playerName.length(), false);
            int end = remapDynamicIndex(source, style.end(), playerName.length(), true);
            // Ranges that become empty after remapping are dropped.
            if (end > start) remapped.add(new FactionSettings.TextStyle(start, end, style.color(), style.bold(), style.italic(), style.underline(), style.strikethrough()));
        }
        return new DynamicDescription(expanded, java.util.List.copyOf(remapped));
    }

    /**
     * Null becomes empty, and only strings that look like translation keys are translated, so
     * plain authored text passes through.
     */
    private static String localized(String value) {
        String raw = value == null ? "" : value;
        return DochiGameEditorText.translateIfKey(raw, DochiGameEditorText.looksLikeTranslationKey(raw));
    }

    /**
     * Converts to the shared rich-text style type, dropping null and zero-length or reversed
     * ranges; the result is immutable.
     */
    private static java.util.List<RichTextStyleSupport.Style> commonStyles(java.util.List<FactionSettings.TextStyle> styles) {
        if (styles == null || styles.isEmpty()) return java.util.List.of();
        java.util.List<RichTextStyleSupport.Style> result = new ArrayList<>();
        for (FactionSettings.TextStyle style : styles) {
            if (style != null && style.end() > style.start()) result.add(new RichTextStyleSupport.Style(style.start(), style.end(), style.color(), style.bold(), style.italic(), style.underline(), style.strikethrough()));
        }
        return java.util.List.copyOf(result);
    }

    /**
     * If localization changed the text, only a style covering the whole authored text survives,
     * stretched over the whole translated text. Example: authored key of length 14 with a style
     * 0..14 becomes 0..resolvedLength, while a style 0..5 is dropped. Otherwise ranges are clamped
     * into the text and empty ones removed.
     */
    private static java.util.List<FactionSettings.TextStyle> resolvedFactionStyles(
        java.util.List<FactionSettings.TextStyle> styles,
        int sourceLength,
        int resolvedLength,
        boolean sourceChanged
    ) {
        if (styles == null || styles.isEmpty() || resolvedLength <= 0) return java.util.List.of();
        java.util.List<FactionSettings.TextStyle> result = new ArrayList<>();
        for (FactionSettings.TextStyle style : styles) {
            if (style == null) continue;
            final int start;
            final int end;
            if (sourceChanged) {
                if (style.start() != 0 || style.end() < sourceLength) continue;
                start = 0; end = resolvedLength;
            } else {
                start = clamp(style.start(), 0, resolvedLength);
                end = clamp(style.end(), start, resolvedLength);
            }
            if (end > start) result.add(new FactionSettings.TextStyle(start, end, style.color(), style.bold(), style.italic(), style.underline(), style.strikethrough()));
        }
        return java.util.List.copyOf(result);
    }

    // Maps an index in the source text to its position once every @playername token is replaced.
    private static int remapDynamicIndex(String source, int index, int replacementLength, boolean endBoundary) {
        // Walks the tokens left to right, adding the length change of each one fully before the
        // index. Example: "Hi @playername!" with name "Alex": index 14 ('!') passes the token at
        // 3..14, delta 4-11=-7, so it maps to 7. An index inside a token snaps to the name's
        // start, or to its end when endBoundary is set, so a range touching the token covers the
        // whole name.
        final String token = "@playername";
        int safe = clamp(index, 0, source.length());
        int delta = 0;
        int search = 0;
        while (true) {
            int tokenStart = source.indexOf(token, search);
            if (tokenStart < 0 || safe <= tokenStart) return safe + delta;
            int tokenEnd = tokenStart + token.length();
            if (safe < tokenEnd) return tokenStart + delta + (endBoundary ? replacementLength : 0);
            delta += replacementLength - token.length();
            search = tokenEnd;
        }
    }

    /**
     * Empty when the client has no player, which dynamicDescription treats as no expansion.
     */
    private String currentPlayerName() {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        return minecraft != null && minecraft.player != null ? minecraft.player.getDisplayName().getString() : "";
    }

    /**
     * Greedy line wrap by measured width (never narrower than 20 px). Breaks at each hard newline,
     * treating CRLF as one break, else at the last whitespace on the line, which is left out of
     * both lines, else just before the code point that overflows. The lineStart < index check
     * keeps at least one code point per line, so the loop always advances. A final range is always
     * added, so empty text yields one empty range.
     */
    private java.util.List<TextRange> wrapTextRanges(String text, java.util.List<FactionSettings.TextStyle> styles, int width) {
        java.util.List<TextRange> ranges = new ArrayList<>();
        String value = text == null ? "" : text;
        int maxWidth = Math.max(20, width);
        int lineStart = 0;
        int lastSpace = -1;
        int index = 0;
        while (index < value.length()) {
            int cp = value.codePointAt(index);
            int size = Character.charCount(cp);
            int next = index + size;
            if (cp == '\n' || cp == '\r') {
                ranges.add(new TextRange(lineStart, index));
                if (cp == '\r' && next < value.length() && value.charAt(next) == '\n') next++;
                lineStart = next;
                lastSpace = -1;
                index = next;
                continue;
            }
            if (Character.isWhitespace(cp)) lastSpace = index;
            // The continue skips advancing index, so the overflowing code point is measured again
            // against the new line start.
            if (styledDescriptionWidth(value, lineStart, next, styles) > maxWidth && lineStart < index) {
                int end = lastSpace > lineStart ? lastSpace : index;
                ranges.add(new TextRange(lineStart, end));
                lineStart = lastSpace > lineStart ? lastSpace + 1 : index;
                lastSpace = -1;
                continue;
            }
            index = next;
        }
        ranges.add(new TextRange(lineStart, value.length()));
        return ranges;
    }

    /**
     * Sums widths per run of identical style, since bold and other formats change glyph widths;
     * start and end are clamped into the text first.
     */
    private int styledDescriptionWidth(String text, int start, int end, java.util.List<FactionSettings.TextStyle> styles) {
        int safeStart = clamp(start, 0, text == null ? 0 : text.length());
        int safeEnd = clamp(end, safeStart, text == null ? 0 : text.length());
        int width = 0;
        int segmentStart = safeStart;
        FactionSettings.TextStyle active = FactionTextStyleSupport.styleAt(styles, safeStart);
        for (int index = safeStart; index < safeEnd; ) {
            FactionSettings.TextStyle next = FactionTextStyleSupport.styleAt(styles, index);
            if (!sameTextStyle(active, next)) {
                width += styledSegmentWidth(text.substring(segmentStart, index), active);
                segmentStart = index;
                active = next;
            }
            index += Character.charCount(text.codePointAt(index));
        }
        if (segmentStart < safeEnd) {
            width += styledSegmentWidth(text.substring(segmentStart, safeEnd), active);
        }
        return width;
    }

    /**
     * Format codes for bold, italic, underline and strikethrough are prepended so the font
     * measures the styled glyphs; color is left out as it does not affect width.
     */
    private int styledSegmentWidth(String segment, FactionSettings.TextStyle style) {
        if (segment == null || segment.isEmpty()) return 0;
        StringBuilder prefix = new StringBuilder();
        if (style != null) {
            if (style.bold()) prefix.append('§').append('l');
            if (style.italic()) prefix.append('§').append('o');
            if (style.underline()) prefix.append('§').append('n');
            if (style.strikethrough()) prefix.append('§').append('m');
        }
        return font.width(prefix + segment);
    }

    /**
     * Uses the same style-run split as styledDescriptionWidth, so drawn text lines up with the
     * measured widths.
     */
    private void drawStyledDescriptionRange(
        net.minecraft.client.gui.GuiGraphics guiGraphics,
        String text,
        int start,
        int end,
        java.util.List<FactionSettings.TextStyle> styles,
        int x,
        int y,
        int defaultColor
    ) {
        int segmentStart = start;
        FactionSettings.TextStyle active = FactionTextStyleSupport.styleAt(styles, start);
        int cursorX = x;
        for (int index = start; index < end; ) {
            FactionSettings.TextStyle next = FactionTextStyleSupport.styleAt(styles, index);
            if (!sameTextStyle(active, next)) {
                cursorX += drawStyledSegment(guiGraphics, text.substring(segmentStart, index), active, cursorX, y, defaultColor);
                segmentStart = index;
                active = next;
            }
            index += Character.charCount(text.codePointAt(index));
        }
        if (segmentStart < end) {
            drawStyledSegment(guiGraphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
        }
    }

    /**
     * Draws the segment with format codes and the style's color (the default for unstyled text),
     * then adds extra 1 px underline and strikethrough bars 10 px and 5 px below the top. Returns
     * the width so the caller can move its cursor along.
     */
    private int drawStyledSegment(
        net.minecraft.client.gui.GuiGraphics guiGraphics,
        String segment,
        FactionSettings.TextStyle style,
        int x,
        int y,
        int defaultColor
    ) {
        if (segment.isEmpty()) return 0;
        StringBuilder prefix = new StringBuilder();
        if (style != null) {
            if (style.bold()) prefix.append('§').append('l');
            if (style.italic()) prefix.append('§').append('o');
            if (style.underline()) prefix.append('§').append('n');
            if (style.strikethrough()) prefix.append('§').append('m');
        }
        String render = prefix + segment;
        int color = style == null ? defaultColor : parseColor(style.color(), defaultColor);
        guiGraphics.drawString(font, render, x, y, color, false);
        int width = font.width(render);
        if (style != null && style.underline()) {
            guiGraphics.fill(x, y + 10, x + width, y + 11, color);
        }
        if (style != null && style.strikethrough()) {
            guiGraphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    /**
     * Start and end are ignored, so two neighbouring ranges with the same look count as one run;
     * two null styles match through the reference check.
     */
    private static boolean sameTextStyle(FactionSettings.TextStyle left, FactionSettings.TextStyle right) {
        return left == right || left != null && right != null
            && left.color().equals(right.color())
            && left.bold() == right.bold()
            && left.italic() == right.italic()
            && left.underline() == right.underline()
            && left.strikethrough() == right.strikethrough();
    }

    /**
     * Records the rect for clicks each frame. The translucent hover overlay appears only when the
     * skin did not draw a textured button.
     */
    private void renderCloseButton(net.minecraft.client.gui.GuiGraphics guiGraphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        closeRect = rect;
        boolean hovered = inside(mouseX, mouseY, rect.x(), rect.y(), rect.width(), rect.height());
        boolean textured = !element.fillNone()
            && DrmUiSkinRenderer.drawButton(guiGraphics, runtimeRenderProfile(), rect.x(), rect.y(), rect.width(), rect.height(), true, hovered, net.pelrevel.dce.core.layout.UiTextureOpacity.colorAlpha(element.fillColor()));
        if (hovered && !textured) {
            guiGraphics.fill(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), 0x22FFFFFF);
        }
        fullLabel(guiGraphics, "faction-close", I18n.get("screen.dochi.faction_overview.close"), rect, 0xFFF1F5F9, true);
    }

    /**
     * Blank text draws nothing; the element id keys the label so several generic labels stay
     * apart.
     */
    private void renderGeneric(net.minecraft.client.gui.GuiGraphics guiGraphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        String text = localized(string(element.source(), "text", ""));
        if (!text.isBlank()) {
            fullLabel(guiGraphics, java.util.List.of("faction-generic", element.id()), text, rect, element.textColor(), false);
        }
    }

    @Override
    public java.util.List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Starts a drag only inside the thumb-bar bounds. The grab offset keeps the thumb from jumping
     * so its top stays under the same point of the pointer, and the first scroll update is applied
     * at once.
     */
    private boolean clickPixelBar(double x, double y) {
        if (!factionBar.contains(x, y)) return false;
        draggingPixelList = 1; pixelGrab = factionBar.grabOffset(y); dragPixelBar(y); return true;
    }

    /**
     * Maps the thumb top linearly onto 0..max scroll. Example: track 196, thumb 78, max 300 gives
     * 118 px of travel; a thumb top 59 px down maps to 59*300/118=150.
     */
    private void dragPixelBar(double y) {
        int max = factionMetrics.maxScroll(listRect.height());
        scroll = clamp((int) Math.round((y - factionBar.y() - pixelGrab) * max / Math.max(1, factionBar.height() - factionBar.thumbHeight())), 0, max);
    }

    /**
     * An active thumb drag takes every drag event; otherwise the description viewport, then the
     * other label viewports, then the default handling get a turn.
     */
    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (draggingPixelList != 0) { dragPixelBar(y); return true; }
        return fullDescriptions.dragged(x, y, button) || GuiComponentLabelViewport.dragged(this, x, y, button) || super.mouseDragged(x, y, button, dx, dy);
    }

    /**
     * The bitwise OR evaluates both release calls, so each viewport ends its own drag even when
     * the other one already handled the release.
     */
    @Override
    public boolean mouseReleased(double x, double y, int button) {
        boolean used = draggingPixelList != 0;
        draggingPixelList = 0;
        used |= fullDescriptions.released(button) | GuiComponentLabelViewport.released(this, button);
        return used || super.mouseReleased(x, y, button);
    }

    /**
     * Checked in order: label viewports, scrollbar thumb, close button, list rows, then the
     * widgets. Apart from the viewports, only the left button acts here.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (fullDescriptions.clicked(mouseX, mouseY, button)
            || GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) return true;
        if (button == 0 && clickPixelBar(mouseX,mouseY)) return true;
        if (button == 0 && inside(mouseX, mouseY, closeRect.x(), closeRect.y(), closeRect.width(), closeRect.height())) {
            onClose();
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, listRect.x(), listRect.y(), listRect.width(), listRect.height())) {
            var entries = filteredEntries();
            // The click is turned into a content coordinate: 50 px below the list top with scroll
            // 100 looks up content y 150, and at() returns the row there or an index outside the
            // list.
            int index = factionMetrics.at(mouseY - listRect.y() + scroll);
            if (index >= 0 && index < entries.size()) {
                selectedFactionId = entries.get(index).factionId();
                return true;
            }
        }
        // Walks a copy, so a listener that changes the widget list while handling the click does
        // not disturb the loop.
        for (GuiEventListener listener : java.util.List.copyOf(children())) {
            if (invokeMouseClicked(listener, mouseX, mouseY, button)) {
                // Focusing the clicked widget is what lets the search box receive typed keys.
                invokeFocus(listener);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        return handleMouseScrolled(mouseX, mouseY, delta);
    }

    /**
     * Each wheel notch moves 24 px, and a positive delta scrolls toward the top; outside the list
     * the event is left unhandled.
     */
    private boolean handleMouseScrolled(double mouseX, double mouseY, double delta) {
        if (fullDescriptions.wheelOverflow(mouseX, mouseY, delta)
            || GuiComponentLabelViewport.wheel(this, mouseX, mouseY, delta)) return true;
        if (inside(mouseX, mouseY, listRect.x(), listRect.y(), listRect.width(), listRect.height())) {
            scroll = factionMetrics.clampScroll(scroll - (int) Math.round(delta * 24D), listRect.height());
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        // Cached images are released both here and in removed.
        imageAssetLoader.clear();
        // onClose can run more than once, but the flag limits the close message to the first call.
        if (!closeSent) {
            closeSent = true;
            FactionNetwork.closeOverview();
        }
        super.onClose();
    }

    @Override
    public void removed() {
        imageAssetLoader.clear();
        super.removed();
    }

    /**
     * Removes every current child, not only the search box, and clears the field so init builds a
     * fresh one.
     */
    @Override
    protected void clearWidgets() {
        for (GuiEventListener child : java.util.List.copyOf(super.children())) {
            removeWidget(child);
        }
        searchBox = null;
    }

    /**
     * Uses the same fit as renderContext, so the profile scale follows the stage's size on screen,
     * within about 0.2 to 1 apart from rounding.
     */
    private net.pelrevel.dce.core.layout.UiRenderProfile runtimeRenderProfile() {
        LayoutRenderContext context = renderContext(-1, -1);
        double scale = Math.min(
            context.stageWidth() / (double) layout.stageWidth(),
            context.stageHeight() / (double) layout.stageHeight()
        );
        return layout.renderProfile().atScale(scale);
    }

    /**
     * Fits the stage inside the window minus a 10 px margin, never above its designed size and
     * never below 0.2 of it, and centers it. Example: window 427x240 with stage 480x270 gives
     * scale min(407/480, 220/270)=0.815, a 391x220 stage at 18,10.
     */
    private LayoutRenderContext renderContext(int mouseX, int mouseY) {
        int margin = 10;
        double scale = Math.min(
            (width - margin * 2) / (double) layout.stageWidth(),
            (height - margin * 2) / (double) layout.stageHeight()
        );
        scale = Math.max(0.2D, Math.min(1.0D, scale));
        int w = Math.max(1, (int) Math.round(layout.stageWidth() * scale));
        int h = Math.max(1, (int) Math.round(layout.stageHeight() * scale));
        return new LayoutRenderContext((width - w) / 2, (height - h) / 2, w, h,
            width, height, 1D, mouseX, mouseY);
    }

    /**
     * The first element matching the id or the type wins. Without one, the given stage-space box
     * is scaled onto the current stage, with each side at least 4 px.
     */
    private LayoutRuntimeRenderer.RuntimeRect componentRect(String id, String type, int x, int y, int w, int h) {
        LayoutRenderContext context = renderContext(0, 0);
        for (CompiledLayoutElement element : layout.elements()) {
            if (id.equals(element.id()) || type.equals(element.type())) {
                return LAYOUT_RENDERER.rectFor(layout, element, context);
            }
        }
        double sx = context.stageWidth() / (double) layout.stageWidth();
        double sy = context.stageHeight() / (double) layout.stageHeight();
        return new LayoutRuntimeRenderer.RuntimeRect(
            context.stageX() + (int) Math.round(x * sx),
            context.stageY() + (int) Math.round(y * sy),
            Math.max(4, (int) Math.round(w * sx)),
            Math.max(4, (int) Math.round(h * sy))
        );
    }

    /**
     * Case-insensitive substring match on the localized name, state and category; a blank query
     * returns the snapshot's own list unfiltered.
     */
    private java.util.List<FactionOverviewSnapshot.Entry> filteredEntries() {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (needle.isBlank()) return snapshot.entries();
        var result = new java.util.ArrayList<FactionOverviewSnapshot.Entry>();
        for (var entry : snapshot.entries()) {
            if (localized(entry.factionName()).toLowerCase(Locale.ROOT).contains(needle)
                || localized(entry.stateName()).toLowerCase(Locale.ROOT).contains(needle)
                || localized(entry.category()).toLowerCase(Locale.ROOT).contains(needle)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Searches the full entry list, not the filtered one.
     */
    private FactionOverviewSnapshot.Entry selected() {
        for (var entry : snapshot.entries()) {
            if (entry.factionId() == selectedFactionId) return entry;
        }
        return null;
    }

    private int selectedColor() {
        var entry = selected();
        return entry == null ? 0xFFD8DDE8 : parseColor(entry.stateColor(), 0xFFD8DDE8);
    }

    /**
     * Keeps an existing selection, even one hidden by the filter; otherwise picks the first
     * filtered entry, or -1 when none match.
     */
    private void ensureSelection() {
        if (selected() != null) return;
        var entries = filteredEntries();
        selectedFactionId = entries.isEmpty() ? -1 : entries.get(0).factionId();
    }

    /**
     * Uses the metrics and list rect from the last rendered frame.
     */
    private void clampScroll() {
        scroll = factionMetrics.clampScroll(scroll, listRect.height());
    }

    /**
     * Returns false when nothing was drawn so callers can fall back, as renderIcon does. Item mode
     * draws the registry item at its configured size (8..256) shrunk to fit and centered. Image
     * mode uses the loader's size, or the media's source size when the loader has none.
     */
    private boolean renderMedia(net.minecraft.client.gui.GuiGraphics guiGraphics, FactionSettings.Media media, int x, int y, int width, int height) {
        if (media == null || width <= 0 || height <= 0) return false;
        if ("item".equals(media.mode())) {
            net.minecraft.world.item.Item item = itemFromId(media.itemId());
            if (item == null) return false;
            int size = Math.min(Math.min(width, height), clamp(media.itemSize(), 8, 256));
            ItemRenderUtil.renderScaled(guiGraphics, new net.minecraft.world.item.ItemStack(item, media.itemCount()),
                x + Math.max(0, (width - size) / 2), y + Math.max(0, (height - size) / 2), size);
            return true;
        }
        if (media.image().isBlank()) return false;
        net.minecraft.resources.ResourceLocation texture = imageAssetLoader.texture(media.image());
        if (texture == null) return false;
        int[] size = imageAssetLoader.size(media.image());
        if (size == null && media.sourceW() > 0 && media.sourceH() > 0) {
            size = new int[]{media.sourceW(), media.sourceH()};
        }
        GuiImageAssetLoader.drawFitted(guiGraphics, texture, x, y, width, height, size,
            media.cropEnabled(), media.cropX(), media.cropY(), media.cropW(), media.cropH(), media.imageFit(),
            runtimeRenderProfile().spritePolicy().coordinateScale());
        return true;
    }

    /**
     * Null, blank, unparsable or unregistered ids all give null rather than throwing.
     */
    private static net.minecraft.world.item.Item itemFromId(String id) {
        if (id == null || id.isBlank()) return null;
        try {
            net.minecraft.resources.ResourceLocation key = net.minecraft.resources.ResourceLocation.tryParse(id);
            return key == null || !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(key) ? null : net.minecraft.core.registries.BuiltInRegistries.ITEM.get(key);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Stretches the full 256x256 texture area over the rect, and only when the client reports the
     * resource exists.
     */
    private boolean drawTexture(net.minecraft.client.gui.GuiGraphics guiGraphics, String raw, LayoutRuntimeRenderer.RuntimeRect rect) {
        net.minecraft.resources.ResourceLocation texture = resourceTexture(raw);
        if (texture == null || !ClientImageCompat.hasResource(texture)) return false;
        guiGraphics.blit(texture, rect.x(), rect.y(), rect.width(), rect.height(), 0F, 0F, 256, 256, 256, 256);
        return true;
    }

    /**
     * Accepts only "namespace:path": blanks, "..", a leading slash and strings without a colon are
     * rejected, backslashes become slashes, and leading slashes on the path are stripped. Example:
     * "mod:/gui/a.png" gives namespace "mod" and path "gui/a.png".
     */
    private static net.minecraft.resources.ResourceLocation resourceTexture(String raw) {
        String clean = raw == null ? "" : raw.trim().replace('\\', '/');
        if (clean.isBlank() || clean.contains("..") || clean.startsWith("/") || !clean.contains(":")) return null;
        try {
            String[] split = clean.split(":", 2);
            String path = split[1];
            while (path.startsWith("/")) path = path.substring(1);
            if (split[0].isBlank() || path.isBlank()) return null;
            return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(split[0], path);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A layout whose type is not "faction" is replaced by the one compiled from an empty object,
     * so the screen keeps working with the default layout.
     */
    private static CompiledLayout compile(FactionOverviewSnapshot snapshot) {
        JsonObject gui = snapshot == null ? new JsonObject() : snapshot.runtimeGui();
        CompiledLayout compiled = LayoutCompiler.compile(gui);
        return "faction".equals(compiled.guiType()) ? compiled : LayoutCompiler.compile(new JsonObject());
    }

    /**
     * Missing keys, non-primitive values and values that fail to convert all give the fallback.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || !value.isJsonPrimitive() ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rules as integer: absent, non-primitive or unconvertible values give the
     * fallback.
     */
    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || !value.isJsonPrimitive() ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rules as integer, applied to text values.
     */
    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || !value.isJsonPrimitive() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Accepts exactly six hex digits with an optional leading '#' and forces full opacity, so
     * "#4A4F57" becomes 0xFF4A4F57; any other length or non-hex text gives the fallback.
     */
    private static int parseColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        try {
            if (clean.startsWith("#")) clean = clean.substring(1);
            return clean.length() == 6 ? 0xFF000000 | Integer.parseInt(clean, 16) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Half-open bounds; a rect with zero or negative size never contains the pointer.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return w > 0 && h > 0 && mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
    }

    /**
     * When min exceeds max the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Environment(EnvType.CLIENT)
    private record DynamicDescription(String text, java.util.List<FactionSettings.TextStyle> styles) {}

    /**
     * Half-open character indices into the wrapped text, start inclusive and end exclusive.
     */
    @Environment(EnvType.CLIENT)
    private record TextRange(int start, int end) {}

    private void invokeFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * The responder runs on each change of the box's value, including changes made in code.
     */
    private static void setBoxResponder(EditBox box, java.util.function.Consumer<String> responder) {
        box.setResponder(responder);
    }

    private static void setBoxMaxLength(EditBox box, int maxLength) {
        box.setMaxLength(maxLength);
    }

    private static void setBoxBordered(EditBox box, boolean bordered) {
        box.setBordered(bordered);
    }

    /**
     * Null becomes empty so the box never receives null.
     */
    private static void setBoxValue(EditBox box, String value) {
        box.setValue(value == null ? "" : value);
    }
}
