package net.pelrevel.dce.core.client;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.shop.ShopRestockClock;
import net.pelrevel.dce.core.shop.ShopRestockService;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/**
 * Client-only NPC shop screen. When a runtime GUI layout is set it drives styling; otherwise fixed
 * fallback colours are used.
 */
@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
    private final GuiImageAssetLoader styleImages = new GuiImageAssetLoader("npc_shop_style");

    private ShopDocument document;
    private final RuntimeShopGui runtimeGui;
    private long serverGameTimeAtOpen;
    private long clientMillisAtOpen;
    private final List<BuyRowActionHit> buyRowActionHits = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<CenteredFieldOverlay> centeredFieldOverlays = new ArrayList<>();
    private final List<EditBox> quantityBoxes = new ArrayList<>();

    private String mode;
    private int pageIndex;
    private int sellScrollOffset;
    /**
     * -1 means no sell item is selected.
     */
    private int selectedSellItemIndex = -1;
    private int selectedSellSlot;
    private boolean sellQuantityFlyoutOpen;
    private EditBox quantityBox;
    private EditBox sellRowQuantityBox;
    private EditBox pageBox;
    private EditBox searchBox;
    /**
     * -1 together with sellRowQuantitySourceSlot -1 means no sell-row quantity box is bound to a
     * row.
     */
    private int sellRowQuantitySellItemIndex = -1;
    private int sellRowQuantitySourceSlot = -1;

    private String restockTooltipText = "";

    /**
     * Removes every child widget and forgets all references to them, so nothing keeps pointing at
     * a removed box. The sell-row source indices go back to -1, meaning "no row".
     */
    private void clearRuntimeButtons() {
        // Iterates over a copy because removeWidget removes from the same child list that is being
        // walked.
        for (GuiEventListener child : List.copyOf(super.children())) {
            removeWidget(child);
        }
        styledButtons.clear();
        centeredFieldOverlays.clear();
        quantityBoxes.clear();
        buyRowActionHits.clear();
        quantityBox = null;
        sellRowQuantityBox = null;
        sellRowQuantitySellItemIndex = -1;
        sellRowQuantitySourceSlot = -1;
        pageBox = null;
        searchBox = null;
    }

    private void addSellRowQuantityBox(List<SellOfferRow> sellRows) {
        if (sellRows == null || sellRows.isEmpty()) {
            return;
        }
        int visibleRows = visibleRows();
        // Number of rows actually on screen. Clamps to 0 when the scroll offset is at or past the
        // end of the list.
        int visible = Math.min(visibleRows, Math.max(0, sellRows.size() - sellScrollOffset));
        int selectedIndex = sellOfferRowIndex(sellRows, selectedSellItemIndex, selectedSellSlot);
        // The box is only created when the selected row lies inside the visible window. A row
        // scrolled out of view gets no box.
        if (selectedIndex < sellScrollOffset || selectedIndex >= sellScrollOffset + visible) {
            return;
        }
        SellOfferRow selected = sellRows.get(selectedIndex);
        int listX = sellInventoryListX();
        int listY = sellInventoryListY();
        sellInventoryListWidth();
        int rowWidth = sellRowWidth(sellRows.size());
        // With scroll offset 2, selected index 4 and stride 20, the row sits at listY + 40.
        int rowY = listY + (selectedIndex - sellScrollOffset) * rowStride();
        RuntimeRect field = sellRowQuantityFieldRect(listX + 4, rowY, rowWidth);
        // Records the item and slot the box was built for, so its value can later be matched to
        // that source.
        sellRowQuantitySellItemIndex = selected.sellItemIndex();
        sellRowQuantitySourceSlot = selectedSellSlot;
        sellRowQuantityBox = addCenteredBox(
                field.x(),
                field.y(),
                field.w(),
                field.h(),
                String.valueOf(Math.max(1, stagedCountForOfferSource(selected.sellItemIndex(), selectedSellSlot))),
                6,
                "item_slots_quantity_field"
        );
    }

    private void drawCenteredFieldOverlays(GuiGraphics graphics) {
        GuiEventListener focused = focusedWidget();
        for (CenteredFieldOverlay overlay : centeredFieldOverlays) {
            pushComponentLayer(graphics, overlay.styleRole());
            try {
                // Clips text to the field minus a 2 px inset on each side. Math.max keeps the clip
                // at least 1 px on very small fields.
                GuiPoseScissor.push(graphics, overlay.x() + 2, overlay.y() + 2,
                        Math.max(1, overlay.width() - 4), Math.max(1, overlay.height() - 4));
                try {
                    // Only the focused box draws itself, which keeps its cursor and selection. The
                    // cast relies on overlay boxes being DeferredQuantityEditBox.
                    if (focused == overlay.box()) {
                        // The focused box draws its own text so the cursor and selection stay visible.
                        ((DeferredQuantityEditBox) overlay.box()).drawText(graphics);
                    } else {
                        drawCompleteShopLabel(graphics, overlay.box(), centeredOverlayValue(overlay, focused),
                                new RuntimeRect(overlay.x() + 4, overlay.y() + 3,
                                        Math.max(1, overlay.width() - 8), Math.max(1, overlay.height() - 6)),
                                quantityTextColor(overlay.styleRole()), 1.0F, true, false);
                    }
                } finally {
                    // Flushes pending draws while the clip is still active, then turns the clip
                    // off. Both run in finally so a failed draw cannot leave clipping enabled.
                    graphics.flush();
                    graphics.disableScissor();
                }
            } finally {
                // Layer pop is in its own finally so it stays paired with pushComponentLayer even
                // if clipping setup throws.
                popComponentLayer(graphics);
            }
        }
    }

    /**
     * Text shown in an unfocused field: typed text first. Otherwise a fallback that depends on the
     * box: staged count for the sell row, 1-based page for the page box, selected quantity for
     * quantity boxes, and empty for any other box.
     */
    private String centeredOverlayValue(CenteredFieldOverlay overlay, GuiEventListener focused) {
        if (overlay == null || overlay.box() == null) {
            return "";
        }
        String value = getBoxValue(overlay.box());
        if (value != null && !value.isBlank()) {
            return value;
        }
        // A focused empty box stays empty, so clearing the field does not bring the fallback
        // number back.
        if (focused == overlay.box()) {
            return "";
        }
        if (overlay.box() == sellRowQuantityBox && sellRowQuantitySourceSlot >= 0) {
            return Integer.toString(Math.max(1, stagedCountFromSource(sellRowQuantitySourceSlot)));
        }
        if (overlay.box() == pageBox) {
            return Integer.toString(pageIndex + 1);
        }
        if (overlay.box() != quantityBox && !quantityBoxes.contains(overlay.box())) {
            return "";
        }
        return Integer.toString(selectedQuantity());
    }

    /**
     * Rectangle-overlap test against the sell quantity flyout, using a fixed height of 132. A
     * closed flyout never overlaps.
     */
    private boolean isFlyoutButton(int x, int y, int width, int height) {
        if (!sellQuantityFlyoutOpen) {
            return false;
        }
        int flyX = sellQuantityFlyoutX();
        int flyY = sellQuantityFlyoutY();
        return x < flyX + sellQuantityFlyoutWidth()
                && x + width > flyX
                && y < flyY + 132
                && y + height > flyY;
    }

    private void drawRuntimeBackdropAndPanel(GuiGraphics graphics, int left, int top, int panelWidth, int panelHeight) {
        if (runtimeGui == null) {
            graphics.fill(0, 0, width, height, -1442840576);
            graphics.fill(left, top, left + panelWidth, top + panelHeight, -266855132);
            graphics.renderOutline(left, top, panelWidth, panelHeight, -9800055);
            return;
        }
        // Draw order matters: stage background, stage overlay, overlay components, then the panel,
        // so the panel ends up above the overlays.
        drawStyledBox(graphics, new RuntimeRect(0, 0, width, height), runtimeGui.stageBackgroundStyle(), 0, 0, false);
        drawStyledBox(graphics, new RuntimeRect(0, 0, width, height), runtimeGui.stageOverlayStyle(), 0, 0, false);
        drawRuntimeOverlayComponents(graphics, left, top, panelWidth, panelHeight);
        pushComponentLayer(graphics, "panel");
        try {
            RuntimeShopStyle panelStyle = componentStyle("panel");
            int panelFill = panelStyle == null ? -266855132 : panelStyle.fillArgb();
            // drawMainSurface returns false when it drew nothing; the plain component box is drawn
            // instead.
            if (!GuiSpriteComponentSkin.drawMainSurface(graphics, runtimeRenderProfile(),
                    left, top, panelWidth, panelHeight, panelFill)) {
                drawComponentBox(graphics, "panel", new RuntimeRect(left, top, panelWidth, panelHeight), -266855132, -9800055);
            }
        } finally {
            popComponentLayer(graphics);
        }
    }

    private void drawRuntimeOverlayComponents(GuiGraphics graphics, int panelLeft, int panelTop, int panelWidth, int panelHeight) {
        if (runtimeGui == null) {
            return;
        }
        RuntimeShopGui.RuntimeShopSection section = runtimeGui.section(mode);
        for (RuntimeOverlay overlay : runtimeGui.overlays(mode)) {
            RuntimeRect rect = runtimeGui.componentRect(section, overlay.rect(), width, height, panelLeft, panelTop, panelWidth, panelHeight);
            // Unresolved or zero-size rectangles are skipped.
            if (rect == null || rect.w() <= 0 || rect.h() <= 0) {
                continue;
            }
            graphics.pose().pushPose();
            // Each overlay is pushed forward in depth by layer × 100, so layer 2 draws at z 200
            // above layer 1. The pose push is undone in finally.
            graphics.pose().translate(0.0, 0.0, overlay.layer() * 100.0);
            try {
                drawStyledBox(graphics, rect, overlay.style(), 0, 0, true);
            } finally {
                graphics.pose().popPose();
            }
        }
    }

    private void drawRuntimeAddonComponents(GuiGraphics graphics, int panelLeft, int panelTop, int panelWidth, int panelHeight) {
        if (runtimeGui == null) {
            return;
        }
        RuntimeShopGui.RuntimeShopSection section = runtimeGui.section(mode);
        // Sorts a copy so the runtime GUI's own list is not reordered. List.sort is stable, so
        // equal layers keep their original order. Lower layers draw first.
        List<RuntimeCustomElement> customElements = new ArrayList<>(runtimeGui.customElements(mode));
        customElements.sort(Comparator.comparingInt(RuntimeCustomElement::layer));
        for (RuntimeCustomElement custom : customElements) {
            RuntimeRect rect = runtimeGui.componentRect(section, custom.rect(), width, height, panelLeft, panelTop, panelWidth, panelHeight);
            if (rect == null) {
                continue;
            }
            // The tile policy applies only while this one component renders. The render context is
            // built lazily by the supplier.
            GuiImageAssetLoader.withTilePolicy(
                    GuiImageAssetLoader.componentTilePolicy(runtimeRenderProfile().spritePolicy(), custom.source()),
                    () -> GuiComponentClientRegistry.renderRuntimeLazy(
                            custom.type(),
                            "npc_shop",
                            () -> new GuiComponentRenderContext(
                                    graphics,
                                    custom.source(),
                                    rect.x(),
                                    rect.y(),
                                    rect.w(),
                                    rect.h(),
                                    runtimeRenderProfile().forComponent(custom.source())
                            )
                    )
            );
        }
    }

    private void drawComponentBox(GuiGraphics graphics, String role, RuntimeRect rect, int fallbackFill, int fallbackBorder) {
        if (rect == null || rect.w() <= 0 || rect.h() <= 0) {
            return;
        }
        drawStyledBox(graphics, rect, componentStyle(role), fallbackFill, fallbackBorder, true);
    }

    private void drawStyledBox(GuiGraphics graphics, RuntimeRect rect, RuntimeShopStyle style, int fallbackFill, int fallbackBorder, boolean textureSurface) {
        // A missing style passes a null tile policy.
        GuiImageAssetLoader.withTilePolicy(
                style == null ? null : style.tileRatio.apply(runtimeRenderProfile().spritePolicy()),
                () -> drawStyledBoxForComponentTile(graphics, rect, style, fallbackFill, fallbackBorder, textureSurface)
        );
    }

    private void drawStyledBoxForComponentTile(GuiGraphics graphics, RuntimeRect rect, RuntimeShopStyle style, int fallbackFill, int fallbackBorder, boolean textureSurface) {
        if (rect == null || rect.w() <= 0 || rect.h() <= 0) {
            return;
        }
        // Without a style the fallback colours are used. A colour counts only if its alpha byte is
        // non-zero, e.g. 0x80FFFFFF gives alpha 128.
        if (style == null) {
            boolean textured = false;
            if (((fallbackFill >>> 24) & 0xff) > 0) {
                textured = DrmUiSkinRenderer.drawSurfaceBackground(graphics,
                        textureSurface ? runtimeRenderProfile() : UiRenderProfile.drawing(),
                        rect.x(), rect.y(), rect.w(), rect.h(), fallbackFill);
            }
            if (((fallbackBorder >>> 24) & 0xff) > 0 && !textured) {
                graphics.renderOutline(rect.x(), rect.y(), rect.w(), rect.h(), fallbackBorder);
            }
            return;
        }
        int fill = style.fillArgb();
        boolean textured = false;
        if (((fill >>> 24) & 0xff) > 0) {
            textured = DrmUiSkinRenderer.drawSurfaceBackground(graphics,
                    textureSurface ? runtimeRenderProfile() : UiRenderProfile.drawing(),
                    rect.x(), rect.y(), rect.w(), rect.h(), fill);
        }
        // Glow, image and border are drawn only when no textured surface was drawn.
        if (!textured) {
            drawGlow(graphics, rect, style);
            drawStyleImage(graphics, rect, style);
        }
        int border = style.borderArgb();
        if (((border >>> 24) & 0xff) > 0 && !textured) {
            graphics.renderOutline(rect.x(), rect.y(), rect.w(), rect.h(), border);
        }
    }

    private void drawStyleImage(GuiGraphics graphics, RuntimeRect rect, RuntimeShopStyle style) {
        GuiImageAssetLoader.withTilePolicy(
                style == null ? null : style.tileRatio.apply(runtimeRenderProfile().spritePolicy()),
                () -> drawStyleImageForComponentTile(graphics, rect, style)
        );
    }

    private void drawStyleImageForComponentTile(GuiGraphics graphics, RuntimeRect rect, RuntimeShopStyle style) {
        if (rect == null || style == null || style.imageTexture == null) {
            return;
        }
        ResourceLocation texture = styleImages.texture(style.imagePath);
        if (texture == null) {
            return;
        }
        int[] dimensions = styleImages.size(style.imagePath);
        // Real texture size wins over the style's crop source size. Both are floored at 1 so the
        // later scaling never divides by zero.
        int sourceW = Math.max(1, dimensions == null ? style.imageCropSourceW : dimensions[0]);
        int sourceH = Math.max(1, dimensions == null ? style.imageCropSourceH : dimensions[1]);
        int sx = 0;
        int sy = 0;
        int sw = sourceW;
        int sh = sourceH;
        if (style.imageCropEnabled && style.imageCropW > 0 && style.imageCropH > 0) {
            // Keeps the crop inside the source. With width 64, cropX 60 and cropW 10, the result
            // is sx 60 and sw 4.
            sx = clamp(style.imageCropX, 0, Math.max(0, sourceW - 1));
            sy = clamp(style.imageCropY, 0, Math.max(0, sourceH - 1));
            sw = clamp(style.imageCropW, 1, Math.max(1, sourceW - sx));
            sh = clamp(style.imageCropH, 1, Math.max(1, sourceH - sy));
        }
        // Tiled images ignore the contain setting.
        if ("tile".equals(style.imageFit)) {
            GuiImageAssetLoader.drawTiled(graphics, texture,
                    rect.x(), rect.y(), rect.w(), rect.h(), sx, sy, sw, sh, sourceW, sourceH,
                    runtimeRenderProfile().spritePolicy().coordinateScale());
            return;
        }
        int dx = rect.x();
        int dy = rect.y();
        int dw = Math.max(1, rect.w());
        int dh = Math.max(1, rect.h());
        if (style.imageContain) {
            // Contain keeps the aspect ratio and centres the image. A 32×32 crop in a 100×50 rect
            // scales by 1.5625 to 50×50, offset 25 px right.
            double scale = Math.min((double) dw / Math.max(1, sw), (double) dh / Math.max(1, sh));
            int fittedW = Math.max(1, (int) Math.round(sw * scale));
            int fittedH = Math.max(1, (int) Math.round(sh * scale));
            dx += Math.max(0, (dw - fittedW) / 2);
            dy += Math.max(0, (dh - fittedH) / 2);
            dw = Math.min(dw, fittedW);
            dh = Math.min(dh, fittedH);
        }
        graphics.blit(texture, dx, dy, dw, dh, sx, sy, sw, sh, sourceW, sourceH);
    }

    private long estimatedServerGameTime() {
        if (minecraft != null && minecraft.level != null) {
            // With a loaded world, the shop's clock setting chooses which of the world's two time
            // values is used.
            return ShopRestockClock.of(document)
                    .select(minecraft.level.getGameTime(),
                            minecraft.level.getDayTime());
        }
        // A world-tick clock without a world stays frozen at the value captured on open.
        if (ShopRestockClock.of(document) == ShopRestockClock.WORLD_TICKS) {
            return serverGameTimeAtOpen;
        }
        // Otherwise wall time is extrapolated at 50 ms per tick, e.g. 2500 ms adds 50 ticks.
        // Math.max stops a clock that moved backwards from going negative.
        long elapsedTicks = Math.max(0L, (System.currentTimeMillis() - clientMillisAtOpen) / 50L);
        return Math.max(0L, serverGameTimeAtOpen + elapsedTicks);
    }

    private void drawStockRestockTimer(GuiGraphics graphics, JsonObject item, RuntimeStockTimerStyle style, int preferredX, int y, int maxRight, int mouseX, int mouseY) {
        int width = stockTimerWidth(style);
        int height = Math.max(8, style.size());
        // Negative gaps are ignored. A timer that would pass maxRight is pulled left to end there,
        // and is skipped if that pushes it past the left edge.
        int x = preferredX + Math.max(0, style.gapX());
        if (x + width > maxRight) {
            x = maxRight - width;
        }
        if (x < 0 || y < 0 || width <= 0 || height <= 0) {
            return;
        }
        long gameTime = estimatedServerGameTime();
        long remaining = ShopRestockService.remainingTicks(item, gameTime);
        boolean running = ShopRestockService.timerRunning(item);
        boolean hovered = inside(mouseX, mouseY, x, y, width, height);
        if (isSimpleStockTimer(style)) {
            drawSimpleRestockTimer(graphics, x, y, width, height, remaining, running, hovered, style);
        } else {
            drawClockRestockTimer(graphics, x, y, width, height, item, gameTime, remaining, running, hovered, style);
        }
        // The tooltip text is set only while the timer is hovered.
        if (hovered) {
            restockTooltipText = running
                    ? shopText("restock_in", "Restock in") + " " + formatRestockTime(remaining)
                    : shopText("restock_ready", "Restock ready");
        }
    }

    private RuntimeStockTimerStyle stockTimerStyle() {
        return stockTimerStyle(mode);
    }

    private RuntimeStockTimerStyle stockTimerStyle(String section) {
        RuntimeRowMetrics metrics = runtimeGui == null ? null : runtimeGui.itemSlotsMetrics(section);
        return metrics == null ? RuntimeStockTimerStyle.defaults() : metrics.stockTimerStyle();
    }

    private RuntimeStockTimerStyle visibleStockTimerStyle(JsonObject item) {
        return visibleStockTimerStyle(item, mode);
    }

    private RuntimeStockTimerStyle visibleStockTimerStyle(JsonObject item, String section) {
        // A timer shows only when restock is configured and stock is below its maximum.
        if (!restockVisibleForItem(item)) {
            return null;
        }
        RuntimeStockTimerStyle style = stockTimerStyle(section);
        if (style == null || ShopTimerVisualRenderer.hidden(style.type())) {
            return null;
        }
        return style;
    }

    private static boolean restockVisibleForItem(JsonObject item) {
        return ShopRestockService.restockConfigured(item)
                && ShopRestockService.stock(item) < ShopRestockService.maxStock(item);
    }

    private static boolean isSimpleStockTimer(RuntimeStockTimerStyle style) {
        return ShopTimerVisualRenderer.simple(style == null ? "" : style.type());
    }

    private static int stockTimerWidth(RuntimeStockTimerStyle style) {
        // Width uses size 12 when there is no style, and never less than 8.
        int size = Math.max(8, style == null ? 12 : style.size());
        return ShopTimerVisualRenderer.width(style == null ? "" : style.type(), size);
    }

    private void drawSimpleRestockTimer(GuiGraphics graphics, int x, int y, int width, int height, long remaining, boolean running, boolean hovered, RuntimeStockTimerStyle style) {
        int runningColor = parseHexColor(style.fillColor(), 16732240);
        int readyColor = parseHexColor(style.readyColor(), 11450309);
        ShopTimerVisualRenderer.drawSimpleFrame(graphics, x, y, width, height, running, hovered, runningColor, readyColor);
        // Forces full alpha and keeps the RGB of the colour for the current state.
        int border = 0xff000000 | ((running ? runningColor : readyColor) & 0xffffff);
        String text = running ? formatRestockTime(remaining) : "--:--";
        drawCompleteShopLabel(graphics, "timer:" + x + ":" + y, text,
                new RuntimeRect(x + 2, y + 2, Math.max(1, width - 4), Math.max(1, height - 4)),
                border, 1.0F, true, false);
    }

    private void drawClockRestockTimer(GuiGraphics graphics, int x, int y, int width, int size, JsonObject item, long gameTime, long remaining, boolean running, boolean hovered, RuntimeStockTimerStyle style) {
        int safeSize = Math.max(8, size);
        ResourceLocation base = resourceLocationForImage(style.baseImage());
        ResourceLocation done = resourceLocationForImage(style.doneImage());
        ResourceLocation fill = resourceLocationForImage(style.fillImage());
        // The done image replaces the base only when restock is no longer running. The clock hands
        // are left off when it is drawn.
        boolean drewDoneImage = !running && done != null;
        if (drewDoneImage) {
            drawTimerImage(graphics, done, style.doneCrop(), x, y, safeSize);
        } else if (base != null) {
            drawTimerImage(graphics, base, style.baseCrop(), x, y, safeSize);
        } else {
            drawFallbackClockBase(graphics, x, y, safeSize, running, hovered, style);
        }
        if (running) {
            double progress = ShopRestockService.progress(item, gameTime);
            if (fill != null) {
                drawRadialTexturedFan(graphics, fill, style.fillCrop(), x, y, safeSize, progress);
            } else {
                // ORs alpha 0xdd onto the parsed colour. Any alpha bits the parsed colour already
                // has are merged in.
                int color = 0xdd000000 | parseHexColor(style.fillColor(), 16732240);
                // The fan is inset 2 px on each side and is never smaller than 4 px.
                drawRadialColoredFan(graphics, x + 2, y + 2, Math.max(4, safeSize - 4), progress, color);
            }
        }
        if (!drewDoneImage) {
            drawFallbackClockHands(graphics, x, y, safeSize, running, style);
        }
        // Text sits 3 px right of the clock in the remaining width, floored at 0.
        drawClockRestockText(graphics, x + safeSize + 3, y, Math.max(0, width - safeSize - 4), safeSize, remaining, running, style);
    }

    @Environment(EnvType.CLIENT)
    private record SellOfferRow(int sellItemIndex, JsonObject data, ItemStack displayStack, int sourceSlot, int ownedCount, int unit, int price, String name) {
        boolean available() {
            // A row is sellable only with a real source slot, at least one full unit owned, and a
            // non-empty stack.
            return sourceSlot >= 0 && ownedCount >= unit && displayStack != null && !displayStack.isEmpty();
        }
    }

    @Environment(EnvType.CLIENT)
    private record CenteredFieldOverlay(EditBox box, int x, int y, int width, int height, String styleRole) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRect(int x, int y, int w, int h) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeOverlay(RuntimeRect rect, RuntimeShopStyle style, int layer) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeCustomElement(String type, JsonObject source, RuntimeRect rect, int layer) {
        private RuntimeCustomElement {
            // A null source becomes an empty object. Otherwise a deep copy is stored, so later
            // edits to the caller's JSON do not reach this element.
            source = source == null ? new JsonObject() : source.deepCopy();
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRowMetrics(
            int sourceWidth,
            int choiceStartX,
            int choiceStartY,
            int choiceGapX,
            int choiceGapY,
            int choiceInfoGapX,
            int choiceStockPriceGapX,
            int choiceStockWidth,
            int choicePriceWidth,
            int choiceWidth,
            int choiceHeight,
            int choiceFieldWidth,
            int sellChoiceWidth,
            int sellChoiceHeight,
            int sellChoiceFieldWidth,
            int sellChoiceGapX,
            int sellChoiceGroupGapX,
            int sellChoiceStepWidth,
            int sellChoiceAllWidth,
            int sellChoiceClearWidth,
            RuntimeStockTimerStyle stockTimerStyle
    ) {
        RuntimeRowMetrics {
            // A null timer style is replaced by defaults, so metrics always carry one.
            stockTimerStyle = stockTimerStyle == null ? RuntimeStockTimerStyle.defaults() : stockTimerStyle;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class DeferredQuantityEditBox extends EditBox {
        DeferredQuantityEditBox(Font font, int x, int y, int width, int height, Component message) {
            super(font, x, y, width, height, message);
        }

        /**
         * Normal widget rendering draws nothing, so only drawText paints this box.
         */
        @Override
        public void renderWidget(GuiGraphics g, int mx, int my, float dt) {
            // Text is drawn separately through drawText.
        }

        void drawText(GuiGraphics g) {
            // Passes mouse position -1,-1 so the box is drawn as not hovered.
            super.renderWidget(g, -1, -1, 0.0F);
        }
    }
}
