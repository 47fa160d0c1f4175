package net.pelrevel.dce.core.hudmaker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws HUD maker elements. Each element is placed by its anchor inside its parent's box, reads
 * its bound value from the value provider registry, and draws as a panel, text, progress bar or
 * image; children are drawn inside it afterwards. Progress bars keep a "loss" trail that follows
 * a falling value with a short delay, the only state kept between frames.
 */
@Environment(EnvType.CLIENT)
public final class HudElementRenderer {
    /** The trail waits this long after a drop, then slides down to the value over SLIDE_MS. */
    private static final long TRAIL_DELAY_MS = 200L;
    private static final long SLIDE_MS = 500L;
    private static final Map<String, Trail> TRAILS = new ConcurrentHashMap<>();

    private HudElementRenderer() {
    }

    /** A box in GUI pixels. */
    public record Rect(int x, int y, int width, int height) {
    }

    private record Trail(float from, float target, long changedMs) {
    }

    public static void renderElements(List<HudDefinition.Element> elements, HudRenderContext context, Rect parent) {
        if (elements == null || context == null || context.graphics() == null || parent == null) return;
        for (HudDefinition.Element element : elements) {
            if (element == null || !element.visible()) continue;
            Rect rect = place(element, parent);
            render(element, context, rect);
            renderElements(element.children(), context, rect);
        }
    }

    /** Forgets every bar's trail, e.g. after the definitions were reloaded. */
    public static void clearRuntimeStates() {
        TRAILS.clear();
    }

    /**
     * The element's box: its anchor point in the parent (corner, edge middle or centre) plus its
     * x/y. A zero width or height fills the parent on that axis.
     */
    static Rect place(HudDefinition.Element element, Rect parent) {
        int width = element.width() > 0 ? element.width() : parent.width();
        int height = element.height() > 0 ? element.height() : parent.height();
        String anchor = element.anchor();
        int originX = anchor.endsWith("RIGHT") ? parent.width() - width
                : anchor.endsWith("CENTER") || "CENTER".equals(anchor) ? (parent.width() - width) / 2 : 0;
        int originY = anchor.startsWith("BOTTOM") ? parent.height() - height
                : anchor.startsWith("MIDDLE") || anchor.startsWith("CENTER") ? (parent.height() - height) / 2 : 0;
        return new Rect(parent.x() + originX + element.x(), parent.y() + originY + element.y(), width, height);
    }

    private static void render(HudDefinition.Element element, HudRenderContext context, Rect rect) {
        GuiGraphics graphics = context.graphics();
        HudValue value = value(element, context);
        if ((element.backgroundColor() >>> 24) != 0 && !"PROGRESS_BAR".equals(element.type())) {
            graphics.fill(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), element.backgroundColor());
        }
        switch (element.type()) {
            case "TEXT" -> drawText(graphics, context, element, rect, text(element, value));
            case "PROGRESS_BAR" -> drawBar(graphics, element, rect, value.number());
            case "IMAGE" -> drawImage(graphics, context, element, rect);
            default -> {
                if (!DrmHudSkinRenderer.NONE.equals(element.skin())) {
                    DrmHudSkinRenderer.drawImageSkin(graphics, element.skin(), rect.x(), rect.y(), rect.width(), rect.height());
                }
            }
        }
    }

    private static HudValue value(HudDefinition.Element element, HudRenderContext context) {
        HudBinding binding = element.binding();
        HudValueProvider provider = binding.type().isBlank() ? null : HudValueProviderRegistry.get(binding.type());
        if (provider == null) return HudValue.empty();
        try {
            HudValue value = provider.getValue(context.player(), binding, context);
            return value == null ? HudValue.empty() : value;
        } catch (RuntimeException | LinkageError ignored) {
            // A provider of a missing or changed mod must not break the whole HUD.
            return HudValue.empty();
        }
    }

    /** Literal text with "{field}" placeholders filled, or the bound text when there is none. */
    private static String text(HudDefinition.Element element, HudValue value) {
        if (element.text().isBlank()) return value.text();
        String out = element.text();
        for (Map.Entry<String, String> field : value.fields().entrySet()) {
            out = out.replace("{" + field.getKey() + "}", field.getValue());
        }
        return out;
    }

    private static void drawText(GuiGraphics graphics, HudRenderContext context, HudDefinition.Element element, Rect rect, String text) {
        if (text.isEmpty() || context.minecraft() == null) return;
        Font font = context.minecraft().font;
        float scale = element.textScale();
        graphics.pose().pushPose();
        graphics.pose().translate(rect.x(), rect.y(), 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        // Text is centred vertically in the box, at the scaled line height of 9 px.
        int y = Math.max(0, Math.round((rect.height() / scale - 9.0F) / 2.0F));
        graphics.drawString(font, text, 0, y, element.color(), element.shadow());
        graphics.pose().popPose();
    }

    private static void drawBar(GuiGraphics graphics, HudDefinition.Element element, Rect rect, float number) {
        float ratio = Math.max(0.0F, Math.min(1.0F, number));
        float loss = trail(element.id() + "@" + rect.x() + "," + rect.y(), ratio, System.currentTimeMillis());
        if (DrmHudSkinRenderer.GAUGE.equals(element.skin())
                && DrmHudSkinRenderer.drawGauge(graphics, rect.x(), rect.y(), rect.width(), rect.height(), ratio, loss,
                element.fillMode(), element.fillColor(), element.backgroundColor(), element.lossColor(), element.frameColor())) {
            return;
        }
        boolean rightToLeft = "HORIZONTAL_RIGHT_TO_LEFT".equalsIgnoreCase(element.fillMode().trim());
        graphics.fill(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), element.backgroundColor());
        int lossWidth = Math.round(rect.width() * loss);
        int fillWidth = Math.round(rect.width() * ratio);
        fillFrom(graphics, rect, lossWidth, rightToLeft, element.lossColor());
        fillFrom(graphics, rect, fillWidth, rightToLeft, element.fillColor());
    }

    private static void fillFrom(GuiGraphics graphics, Rect rect, int width, boolean rightToLeft, int color) {
        if (width <= 0) return;
        int left = rightToLeft ? rect.x() + rect.width() - width : rect.x();
        graphics.fill(left, rect.y(), left + width, rect.y() + rect.height(), color);
    }

    /**
     * The trail jumps up with a rising value; after a drop it holds for TRAIL_DELAY_MS and then
     * slides linearly to the new value over SLIDE_MS.
     */
    static float trail(String key, float ratio, long now) {
        Trail previous = TRAILS.get(key);
        float shown = previous == null ? ratio : shown(previous, now);
        if (previous == null || ratio >= shown) {
            TRAILS.put(key, new Trail(ratio, ratio, now));
            return ratio;
        }
        if (ratio != previous.target()) {
            TRAILS.put(key, new Trail(shown, ratio, now));
            return shown;
        }
        return shown;
    }

    private static float shown(Trail trail, long now) {
        long elapsed = now - trail.changedMs() - TRAIL_DELAY_MS;
        if (elapsed <= 0L) return trail.from();
        float progress = Math.min(1.0F, elapsed / (float) SLIDE_MS);
        return trail.from() + (trail.target() - trail.from()) * progress;
    }

    private static void drawImage(GuiGraphics graphics, HudRenderContext context, HudDefinition.Element element, Rect rect) {
        ResourceLocation texture = element.texture().isBlank() ? null : context.textureCache().texture(element.texture());
        if (texture != null) {
            graphics.blit(texture, rect.x(), rect.y(), rect.width(), rect.height(), 0.0F, 0.0F,
                    rect.width(), rect.height(), rect.width(), rect.height());
        }
        if (!DrmHudSkinRenderer.NONE.equals(element.skin())) {
            DrmHudSkinRenderer.drawImageSkin(graphics, element.skin(), rect.x(), rect.y(), rect.width(), rect.height());
        }
    }
}
