package net.pelrevel.dce.core.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.EditorHoverTextUi;
import net.pelrevel.dce.core.layout.ShopRowFlow;
import net.pelrevel.dce.core.layout.UiTextureOpacity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
    private final RuntimeShopGui runtimeGui;
    private final Map<Integer, Integer> itemQuantities = new HashMap<>();
    private final Set<Integer> buyBasket = new LinkedHashSet<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final EditorHoverTextController moneyHover = new EditorHoverTextController();
    private final List<CachedVanillaButton> renderVanillaButtonCache = new ArrayList<>();
    /**
     * Shared by every screen instance as one cache. The length must remain a power of two for the
     * index mask used when formatting.
     */
    private static final long[] RESTOCK_TIME_KEYS = new long[32];
    private static final String[] RESTOCK_TIME_VALUES = new String[32];

    private String mode;
    private int selectedItemIndex;
    private boolean sellQuantityFlyoutOpen;

    private void drawClockRestockText(GuiGraphics context, int x, int y, int width, int height,
            long ticks, boolean opening, RuntimeStockTimerStyle style) {
        if (width <= 0) {
            return;
        }
        // A timer that is not counting down shows "--:--" in the ready color.
        String text = opening ? formatRestockTime(ticks) : "--:--";
        // Alpha is forced to ff, so the clock text is always opaque.
        int color = 0xff000000 | parseHexColor(
                opening ? style.fillColor() : style.readyColor(),
                opening ? 0xff5050 : 0xaeb7c5);
        drawCompleteShopLabel(context, "clock:" + x + ":" + y, text,
                new RuntimeRect(x, y, Math.max(1, width), Math.max(1, height)), color, 1.0f,
                false, false);
    }

    private void drawFallbackClockBase(GuiGraphics context, int x, int y, int size,
            boolean opening, boolean active, RuntimeStockTimerStyle style) {
        ShopTimerVisualRenderer.drawFallbackClockBase(context, x, y, size, opening, active,
                parseHexColor(style.fillColor(), 0xff5050),
                parseHexColor(style.readyColor(), 0xaeb7c5));
    }

    private void drawFallbackClockHands(GuiGraphics context, int x, int y, int size,
            boolean opening, RuntimeStockTimerStyle style) {
        ShopTimerVisualRenderer.drawFallbackClockHands(context, x, y, size, opening,
                parseHexColor(style.fillColor(), 0xff5050),
                parseHexColor(style.readyColor(), 0xaeb7c5));
    }

    private void drawTimerImage(GuiGraphics context, ResourceLocation texture, RuntimeImageCrop crop,
            int x, int y, int size) {
        if (texture == null || size <= 0) {
            return;
        }
        // A null crop means the full texture.
        RuntimeImageCrop safeCrop = crop == null ? RuntimeImageCrop.none() : crop;
        CropRect rect = cropRect(safeCrop);
        context.blit(texture, x, y, size, size,
                rect.x(), rect.y(), rect.w(), rect.h(), rect.sourceW(), rect.sourceH());
    }

    private void drawRadialTexturedFan(GuiGraphics context, ResourceLocation texture, RuntimeImageCrop crop,
            int x, int y, int size, double progress) {
        CropRect rect = cropRect(crop == null ? RuntimeImageCrop.none() : crop);
        ShopTimerVisualRenderer.drawRadialTexturedFan(context, texture, x, y, size, progress,
                rect.x(), rect.y(), rect.w(), rect.h(), rect.sourceW(), rect.sourceH());
    }

    private void drawRadialColoredFan(GuiGraphics context, int x, int y, int size,
            double progress, int color) {
        ShopTimerVisualRenderer.drawRadialColoredFan(context, x, y, size, progress, color);
    }

    private static CropRect cropRect(RuntimeImageCrop crop) {
        RuntimeImageCrop safe = crop == null ? RuntimeImageCrop.none() : crop;
        // The source size is at least 1, so the clamp bounds below never go negative.
        int sourceW = Math.max(1, safe.sourceW());
        int sourceH = Math.max(1, safe.sourceH());
        int sx = 0;
        int sy = 0;
        int sw = sourceW;
        int sh = sourceH;
        if (safe.enabled() && safe.w() > 0 && safe.h() > 0) {
            // A crop is applied only when enabled and both sizes are positive. Otherwise the whole
            // source is used. The origin is kept inside the source, and the size is cut to what
            // remains. For example, on a 64-wide source, x 60 with w 10 gives sx 60 and sw 4.
            sx = clamp(safe.x(), 0, Math.max(0, sourceW - 1));
            sy = clamp(safe.y(), 0, Math.max(0, sourceH - 1));
            sw = clamp(safe.w(), 1, Math.max(1, sourceW - sx));
            sh = clamp(safe.h(), 1, Math.max(1, sourceH - sy));
        }
        return new CropRect(sx, sy, sw, sh, sourceW, sourceH);
    }

    // Formatted strings are kept in a small direct-mapped cache keyed by whole seconds.
    private static String formatRestockTime(long ticks) {
        // Rounds ticks up to whole seconds at 20 ticks per second, so any partial second still
        // shows. For example, 21 ticks gives 2 s, 20 gives 1 s and 0 gives 0 s. Negative ticks are
        // clamped to 0.
        long seconds = Math.max(0L, (ticks + 19L) / 20L);
        // Folds the high 32 bits into the low ones, then masks by length - 1. This only works
        // while the arrays stay a power of two. For example, 125 s maps to slot 125 & 31 = 29.
        int cacheIndex = (int) (seconds ^ (seconds >>> 32)) & (RESTOCK_TIME_VALUES.length - 1);
        String cached = RESTOCK_TIME_VALUES[cacheIndex];
        // The null check matters because the keys start at 0. Without it, a 0-second lookup in an
        // unused slot would return null.
        if (cached != null && RESTOCK_TIME_KEYS[cacheIndex] == seconds) {
            return cached;
        }

        // There is no day component, so hours grow without bound. For example, 3725 s formats as
        // "1:02:05" and 59 s as "00:59".
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        StringBuilder text = new StringBuilder(hours > 0L ? 10 : 5);
        if (hours > 0L) {
            text.append(hours).append(':');
        }
        appendTwoDigits(text, minutes);
        text.append(':');
        appendTwoDigits(text, secs);
        String formatted = text.toString();
        // Stores the key and value together. A collision simply overwrites the older entry in the
        // slot.
        RESTOCK_TIME_KEYS[cacheIndex] = seconds;
        RESTOCK_TIME_VALUES[cacheIndex] = formatted;
        return formatted;
    }

    private static void appendTwoDigits(StringBuilder text, long value) {
        if (value < 10L) {
            text.append('0');
        }
        text.append(value);
    }

    private void drawGlow(GuiGraphics context, RuntimeRect rect, RuntimeShopStyle style) {
        // No glow is drawn for boxes smaller than 8 px either way, or when the border is turned
        // off.
        if (style == null || style.borderNone || style.glow <= 0 || rect.w < 8 || rect.h < 8) {
            return;
        }
        int rgb = style.borderRgb;
        // Uses one ring per 20 glow, rounded up and capped at 5. For example, glow 1 to 20 gives 1
        // ring, and 81 or more gives 5.
        int steps = clamp((style.glow + 19) / 20, 1, 5);
        for (int i = steps; i >= 1; i--) {
            // The outer rings draw first and are fainter. For example, glow 60 gives 3 rings with
            // alpha 21, 24 and 27 from outside in. Alpha stays within 8 to 70.
            int alpha = clamp(10 + style.glow / 3 - i * 3, 8, 70);
            context.renderOutline(rect.x - i, rect.y - i, rect.w + i * 2, rect.h + i * 2,
                    (alpha << 24) | rgb);
        }
    }

    private RuntimeShopStyle componentStyle(String role) {
        return runtimeGui == null || role == null || role.isBlank()
                ? null : runtimeGui.style(mode, role);
    }

    private RuntimeShopStyle componentButtonStyle(String role) {
        if (runtimeGui == null || role == null || role.isBlank() || "disabled".equals(role)) {
            return null;
        }
        // Prefers a role-specific "_button" style and falls back to the plain role style.
        RuntimeShopStyle buttonStyle = runtimeGui.style(mode, role + "_button");
        return buttonStyle == null ? runtimeGui.style(mode, role) : buttonStyle;
    }

    private boolean vanillaButtonStyle(String role) {
        return runtimeGui != null && runtimeGui.vanillaButton(mode, role);
    }

    private void drawVanillaButton(GuiGraphics context, RuntimeRect rect, String label,
            boolean disabled, int mouseX, int mouseY) {
        if (rect == null || rect.w <= 0 || rect.h <= 0) {
            return;
        }
        String cleanLabel = label == null ? "" : label;
        RuntimeVanillaButton button = null;
        for (int i = 0; i < renderVanillaButtonCache.size(); i++) {
            CachedVanillaButton cached = renderVanillaButtonCache.get(i);
            if (cached.matches(rect, cleanLabel)) {
                button = cached.button;
                break;
            }
        }
        if (button == null) {
            // Keeps at most 64 entries. When full, the whole cache is dropped rather than evicting
            // single entries.
            if (renderVanillaButtonCache.size() >= 64) {
                renderVanillaButtonCache.clear();
            }
            // The press action is a no-op because this widget is only rendered. Its enabled state
            // is reapplied on every draw.
            button = new RuntimeVanillaButton(rect.x, rect.y, rect.w, rect.h, cleanLabel, ignored -> {
            });
            renderVanillaButtonCache.add(new CachedVanillaButton(rect, cleanLabel, button));
        }
        button.setRuntimeActive(!disabled);
        button.render(context, mouseX, mouseY, 0.0f);
    }

    private int componentLayer(String role) {
        return runtimeGui == null || role == null || role.isBlank() || "disabled".equals(role)
                ? 0 : runtimeGui.layer(mode, role);
    }

    private void pushComponentLayer(GuiGraphics context, String role) {
        context.pose().pushPose();
        // Each authored layer lifts the component 100 z units. Layer 0 and unstyled roles stay
        // flat.
        context.pose().translate(0.0, 0.0, componentLayer(role) * 100.0);
    }

    private void popComponentLayer(GuiGraphics context) {
        context.pose().popPose();
    }

    private void drawStyledButtons(GuiGraphics context, int mouseX, int mouseY, boolean flyoutOnly) {
        for (StyledButton button : styledButtons) {
            // Flyout buttons and regular buttons are drawn in separate passes, so flyouts can sit
            // on top.
            if (button.flyout != flyoutOnly) {
                continue;
            }
            // The pop sits in finally, so the early continue for vanilla buttons still balances
            // the matrix stack.
            pushComponentLayer(context, button.styleRole);
            try {
                boolean disabled = button.disabled;
                boolean hovered = !disabled && inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
                if (vanillaButtonStyle(button.styleRole)) {
                    drawVanillaButton(context, new RuntimeRect(button.x, button.y, button.width, button.height),
                            button.label, disabled, mouseX, mouseY);
                    continue;
                }
                RuntimeShopStyle style = componentButtonStyle(button.styleRole);
                // This fill only feeds the texture alpha. The flat fallback below recomputes its
                // own colors.
                int textureFill = disabled ? 0xff1b1f25
                        : style == null
                        ? (button.active ? 0xff244068 : hovered ? 0xff2c3440 : 0xff20252d)
                        : (!button.active && !hovered ? style.fillArgb() : style.hoverFillArgb());
                boolean textureFillEnabled = disabled || style == null || !style.fillNone;
                float textureAlpha = UiTextureOpacity.colorAlpha(textureFill);
                DrmUiSkinRenderer.ArrowDirection arrowDirection =
                        DrmUiSkinRenderer.arrowDirection(button.label);
                // Labels recognised as arrows get an arrow texture. When that succeeds, the
                // caption is skipped further down.
                boolean arrowTextured = arrowDirection != null && textureFillEnabled
                        && DrmUiSkinRenderer.drawArrowButton(
                                context, runtimeRenderProfile(),
                                button.x, button.y, button.width, button.height,
                                arrowDirection, !disabled, textureAlpha);
                // Short-circuits, so the skin button is not drawn over an arrow texture or when
                // the style sets fillNone.
                boolean textured = arrowTextured || (textureFillEnabled && DrmUiSkinRenderer.drawButton(context,
                        runtimeStyleRenderProfile(style), button.x, button.y, button.width, button.height,
                        !disabled, button.active || hovered, textureAlpha));
                if (!textured) {
                    if (disabled) {
                        context.fill(button.x, button.y, button.x + button.width, button.y + button.height, 0xff1b1f25);
                        context.fill(button.x + 1, button.y + 1, button.x + button.width - 1, button.y + 4, 0x111f5c9a);
                        context.renderOutline(button.x, button.y, button.width, button.height, 0xff303742);
                    } else {
                        if (style == null) {
                            int fill = button.active ? 0xff244068
                                    : hovered ? 0xff2c3440 : 0xff20252d;
                            int border = button.active ? 0xffa7ff70
                                    : hovered ? 0xff9dc5ff : 0xff48515f;
                            context.fill(button.x, button.y, button.x + button.width, button.y + button.height, fill);
                            context.fill(button.x + 1, button.y + 1, button.x + button.width - 1, button.y + 4,
                                    hovered ? 0x334e8dff : 0x221f5c9a);
                            context.renderOutline(button.x, button.y, button.width, button.height, border);
                        } else {
                            int fill = !button.active && !hovered ? style.fillArgb() : style.hoverFillArgb();
                            int border = button.active ? 0xffa7ff70
                                    : hovered ? style.hoverBorderArgb() : style.borderArgb();
                            RuntimeRect rect = new RuntimeRect(button.x, button.y, button.width, button.height);
                            drawGlow(context, rect, style);
                            // A fill or border with zero alpha is skipped entirely.
                            if (((fill >>> 24) & 0xff) > 0) {
                                context.fill(button.x, button.y, button.x + button.width,
                                        button.y + button.height, fill);
                            }
                            drawStyleImage(context, rect, style);
                            if (((border >>> 24) & 0xff) > 0) {
                                context.renderOutline(button.x, button.y, button.width, button.height, border);
                            }
                        }
                    }
                }
                if (!arrowTextured) {
                    drawFlowCaption(context, button.label,
                            new RuntimeRect(button.x, button.y, button.width, button.height),
                            disabled ? 0xff707a88 : hovered ? 0xffffffff : 0xffd8dde8);
                }
            } finally {
                popComponentLayer(context);
            }
        }
    }

    private void drawFlowCaption(GuiGraphics context, String text, RuntimeRect rect, int color) {
        // Wraps to the button width minus 8 px. Lines are 10 px tall.
        List<String> lines = ShopRowFlow.wrap(text, Math.max(1, rect.w - 8), font::width);
        // Centers the text block vertically with at least 2 px of top padding. For example, one
        // line in a 20 px button starts 5 px down.
        int y = rect.y + Math.max(2, (rect.h - lines.size() * 10) / 2);
        for (String line : lines) {
            context.drawString(font, line,
                    rect.x + Math.max(2, (rect.w - font.width(line)) / 2),
                    y, color, false);
            y += 10;
        }
    }

    private void drawRuntimeButton(GuiGraphics context, RuntimeRect rect, String label,
            boolean disabled, int mouseX, int mouseY, String styleRole) {
        if (rect == null || rect.w <= 0 || rect.h <= 0) {
            return;
        }
        if (vanillaButtonStyle(styleRole)) {
            drawVanillaButton(context, rect, label, disabled, mouseX, mouseY);
            return;
        }
        boolean hovered = !disabled && inside(mouseX, mouseY, rect.x, rect.y, rect.w, rect.h);
        RuntimeShopStyle style = componentButtonStyle(styleRole);
        int fill = disabled
                ? 0xff1b1f25
                : style == null
                ? (hovered ? 0xff2c3440 : 0xff20252d)
                : (hovered ? style.hoverFillArgb() : style.fillArgb());
        boolean textureFillEnabled = disabled || style == null || !style.fillNone;
        float textureAlpha = UiTextureOpacity.colorAlpha(fill);
        DrmUiSkinRenderer.ArrowDirection arrowDirection = DrmUiSkinRenderer.arrowDirection(label);
        boolean arrowTextured = arrowDirection != null && textureFillEnabled
                && DrmUiSkinRenderer.drawArrowButton(
                        context, runtimeRenderProfile(),
                        rect.x, rect.y, rect.w, rect.h,
                        arrowDirection, !disabled, textureAlpha);
        boolean textured = arrowTextured || (textureFillEnabled && DrmUiSkinRenderer.drawButton(context,
                runtimeStyleRenderProfile(style), rect.x, rect.y, rect.w, rect.h, !disabled, hovered,
                textureAlpha));
        if (!textured) {
            int border = disabled
                    ? 0xff303742
                    : style == null
                    ? (hovered ? 0xff9dc5ff : 0xff48515f)
                    : (hovered ? style.hoverBorderArgb() : style.borderArgb());
            // Glow and style image apply only to styled, enabled buttons. Disabled buttons use the
            // fixed dark colors.
            if (style != null && !disabled) {
                drawGlow(context, rect, style);
            }
            if (((fill >>> 24) & 0xff) > 0) {
                context.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, fill);
            }
            if (style != null && !disabled) {
                drawStyleImage(context, rect, style);
            }
            if (((border >>> 24) & 0xff) > 0) {
                context.renderOutline(rect.x, rect.y, rect.w, rect.h, border);
            }
        }
        if (!arrowTextured) {
            int textColor = disabled ? 0xff707a88 : hovered ? 0xffffffff : quantityButtonTextColor(styleRole);
            // The label is inset 3 px on every side. Its cache key is the button position.
            drawCompleteShopLabel(context, "button:" + rect.x + ":" + rect.y, label,
                    new RuntimeRect(rect.x + 3, rect.y + 3, Math.max(1, rect.w - 6), Math.max(1, rect.h - 6)), textColor,
                    1.0f, true, false);
        }
    }

    private void drawCheckbox(GuiGraphics context, int x, int y, boolean checked, boolean hovered) {
        // Tries the sprite skin first. The hand-drawn box is the fallback when there is no sprite
        // profile or the sprite draw fails.
        if (runtimeRenderProfile().sprite() && DrmUiSkinRenderer.drawCheckbox(context, runtimeRenderProfile(), x, y, 14, 14, checked)) {
            return;
        }
        int fill = checked ? 0x661c3550 : 0x66111820;
        int border = checked ? 0xff9af56e : hovered ? 0xff8db7ff : 0xff5d697a;
        context.fill(x, y, x + 14, y + 14, fill);
        context.renderOutline(x, y, 14, 14, border);
        if (checked) {
            int color = 0xffa7ff70;
            // Draws the tick pixel by pixel: down from (3,7) to (5,9), then up to (10,4).
            context.fill(x + 3, y + 7, x + 4, y + 8, color);
            context.fill(x + 4, y + 8, x + 5, y + 9, color);
            context.fill(x + 5, y + 9, x + 6, y + 10, color);
            context.fill(x + 6, y + 8, x + 7, y + 9, color);
            context.fill(x + 7, y + 7, x + 8, y + 8, color);
            context.fill(x + 8, y + 6, x + 9, y + 7, color);
            context.fill(x + 9, y + 5, x + 10, y + 6, color);
            context.fill(x + 10, y + 4, x + 11, y + 5, color);
        }
    }

    private void drawField(GuiGraphics context, int x, int y, int width, int height) {
        drawField(context, x, y, width, height, false);
    }

    private void drawField(GuiGraphics context, int x, int y, int width, int height, boolean invalid) {
        drawField(context, x, y, width, height, invalid, "");
    }

    private void drawField(GuiGraphics context, int x, int y, int width, int height, boolean invalid, String styleRole) {
        int border = invalid ? 0xffff6b6b : 0xff4b5f78;
        if (!GuiSpriteComponentSkin.drawTextField(context,
                runtimeStyleRenderProfile(componentStyle(styleRole)), x, y, width, height, invalid)) {
            drawComponentBox(context, styleRole, new RuntimeRect(x, y, width, height),
                    0xcc121923, border);
        }
    }

    private void drawTopLayerTooltip(GuiGraphics context, ItemStack stack, String fallbackTooltip, int mouseX, int mouseY) {
        // The money hover takes priority. When it draws, no item or fallback tooltip is shown.
        if (moneyHover.render(context, font, mouseX, mouseY, width, height,
                sellQuantityFlyoutOpen)) {
            return;
        }
        if (stack == null || stack.isEmpty()) {
            if (fallbackTooltip != null && !fallbackTooltip.isBlank()) {
                EditorHoverTextUi.draw(context, font, fallbackTooltip, mouseX, mouseY,
                        width, height);
            }
            return;
        }
        // The pushed z offset is popped in finally, even if item tooltip rendering throws.
        context.pose().pushPose();
        try {
            context.pose().translate(0.0, 0.0, tooltipLayerZ());
            context.renderTooltip(font, stack, mouseX, mouseY);
        } finally {
            context.pose().popPose();
        }
    }

    // Places tooltips one layer above the highest authored shop component layer.
    private double tooltipLayerZ() {
        int highestComponentLayer = runtimeGui == null ? 0 : runtimeGui.maxLayer(mode);
        // Tooltips sit one layer above the highest component layer. For example, a max layer of 3
        // gives z 400, and a negative max gives 100. Long arithmetic keeps the +1 from
        // overflowing.
        return (Math.max(0L, highestComponentLayer) + 1L) * 100.0;
    }

    private void drawBuyRowChromeBatch(GuiGraphics context, List<Integer> metaIndexes,
            int firstVisible, int visible, int layoutRows, int rowX, int firstRowY,
            int rowWidth, int textX, int checkboxX, int mouseX, int mouseY,
            int activeFill, int stagedFill, int normalFill) {
        drawBuyRowChromeFallback(context, metaIndexes, firstVisible, visible, layoutRows, rowX, firstRowY, rowWidth,
                textX, checkboxX, mouseX, mouseY, activeFill, stagedFill, normalFill);
    }

    private void drawBuyRowChromeFallback(GuiGraphics context, List<Integer> metaIndexes,
            int firstVisible, int visible, int layoutRows, int rowX, int firstRowY,
            int rowWidth, int textX, int checkboxX, int mouseX, int mouseY,
            int activeFill, int stagedFill, int normalFill) {
        for (int row = 0; row < visible; row++) {
            // The caller must supply at least firstVisible + visible indexes.
            int metaIndex = metaIndexes.get(firstVisible + row);
            int y = firstRowY + row * rowStride();
            // The selected-row highlight wins over the basket highlight.
            boolean active = metaIndex == selectedItemIndex;
            boolean checked = buyBasket.contains(metaIndex);
            if (!GuiSpriteComponentSkin.drawListCard(context,
                    runtimeStyleRenderProfile(componentStyle("item_slots")),
                    rowX, y, rowWidth, rowHeight(), active || checked,
                    inside(mouseX, mouseY, rowX, y, rowWidth, rowHeight()))) {
                context.fill(rowX, y, rowX + rowWidth, y + rowHeight(), active ? activeFill : checked ? stagedFill : normalFill);
                context.renderOutline(rowX, y, rowWidth, rowHeight(), active ? 0xffa7ff70 : checked ? 0xff8db7ff : 0xff3a3f4a);
            }
            // Row layout is cached even when the skin card succeeded, so hit testing still has
            // positions.
            cachedBuyRowLayout(row, rowX, firstRowY, rowWidth, layoutRows);
            drawCheckbox(context, checkboxX, y + 8, checked, inside(mouseX, mouseY, checkboxX, y + 8, 14, 14));
        }
    }

    private void drawBuyRowDivider(GuiGraphics context, int rowX, int divider) {
        DrmUiSkinRenderer.drawVerticalDivider(context, runtimeRenderProfile().style(), rowX, divider + 4, 22, 0x553a3f4a);
    }

    private void changeQuantity(int delta) {
        int current = quantityFromBox(false);
        int max = quantityMaxForMode();
        // When the mode allows no quantity, the range collapses to 0. Otherwise the minimum is 1.
        int min = max <= 0 ? 0 : 1;
        // For example, current 1, delta -1 and max 5 gives 1. Unchanged values return early, with
        // no save or rebuild.
        int next = clamp(current + delta, min, Math.max(min, max));
        if (next == current) {
            return;
        }
        // The quantity is stored before saving and rebuilding, so both see the new value.
        itemQuantities.put(quantityKey(), next);
        saveSessionState();
        rebuildShopButtons();
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRect(int x, int y, int w, int h) {
    }

    @Environment(EnvType.CLIENT)
    private record CropRect(int x, int y, int w, int h, int sourceW, int sourceH) {
    }

    @Environment(EnvType.CLIENT)
    private static final class CachedVanillaButton {
        final int x;
        final int y;
        final int width;
        final int height;
        final String label;
        final RuntimeVanillaButton button;

        CachedVanillaButton(RuntimeRect rect, String label, RuntimeVanillaButton button) {
            this.x = rect.x;
            this.y = rect.y;
            this.width = rect.w;
            this.height = rect.h;
            this.label = label;
            this.button = button;
        }

        /**
         * The label is never null here because drawVanillaButton passes "" instead of null.
         */
        boolean matches(RuntimeRect rect, String label) {
            return rect.x == x && rect.y == y && rect.w == width && rect.h == height
                    && this.label.equals(label);
        }
    }

    @Environment(EnvType.CLIENT)
    private record StyledButton(int x, int y, int width, int height, String label, boolean flyout,
                                boolean active, boolean disabled, String styleRole) {
    }

}
