/*
 * Collects text and custom-drawn content each frame, lays it out with native controls through a
 * private EditorOwnerFormFlow, and draws each item clipped to its owning region. reset sets the
 * scope and clears all registrations, while beginFrame clears only the active paints, which text
 * and content then register again. draw lays out again only when a signature of scope, regions,
 * native count and each paint's geometry, text and height differs from the last one. It then
 * renders every active paint and the scrollbars, and input and reveal calls are forwarded with
 * paint keys translated to retained Paint objects.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.client.EditorOwnerFormFlow.Rect;
import net.minecraft.client.gui.Font;

/** Lays out and draws retained text and content paints through an owner form flow. */
@Environment(EnvType.CLIENT)
final class EditorOwnerTextFlow {
    @Environment(EnvType.CLIENT) private record Region(int x, int y, int width, int height) {}
    @Environment(EnvType.CLIENT) private record Native(Object key, Rect original,
            int measured, String label, java.util.function.Consumer<Rect> move) {}

    /**
     * Kept per key across frames, so the same object stays the form flow's owner key. source is
     * the registered rectangle and actual the laid-out one written back by the move callback.
     */
    @Environment(EnvType.CLIENT) private static final class Paint {
        final Object key;
        Rect source;
        Rect actual;
        String text = "";
        int color;
        boolean shadow;
        boolean centered;
        int measured;
        java.util.function.Consumer<Rect> content;

        Paint(Object key) {
            this.key = key;
        }
    }

    private final EditorOwnerFormFlow flow = new EditorOwnerFormFlow();
    private final List<Region> regions = new ArrayList<>();
    private final List<Native> natives = new ArrayList<>();
    private final Map<Object, Paint> retained = new LinkedHashMap<>();
    private final List<Paint> active = new ArrayList<>();
    private String scope = "";
    /**
     * Layout inputs of the last relayout; reset empties it so the next draw always lays out.
     */
    private List<Object> signature = List.of();

    void reset(String category) {
        scope = category;
        regions.clear();
        natives.clear();
        active.clear();
        signature = List.of();
        flow.cancelCapture();
    }

    void region(int x, int y, int width, int height) {
        regions.add(new Region(x, y, Math.max(1, width), Math.max(1, height)));
    }

    void nativeControl(Object key, int x, int y, int width, int height,
            int measured, String label, java.util.function.Consumer<Rect> move) {
        natives.add(new Native(key, new Rect(x, y, width, height), measured,
                label == null ? "" : label, move));
    }

    void beginFrame() {
        active.clear();
    }

    int text(Object key, Font font, String text, int x, int y, int width,
            int color, boolean shadow, boolean centered) {
        // Returns the wrapped height for the given width so a caller can place what follows;
        // source stays 10 high and the flow grows the entry to the measured height.
        Paint paint = retained.computeIfAbsent(key, Paint::new);
        paint.text = text == null ? "" : text;
        paint.color = color;
        paint.shadow = shadow;
        paint.centered = centered;
        paint.content = null;
        paint.source = new Rect(x, y, Math.max(1, width), 10);
        paint.measured = EditorLabelUi.height(font,
                DochiGameEditorText.literal(paint.text), Math.max(1, width));
        active.add(paint);
        return paint.measured;
    }

    void content(Object key, int x, int y, int width, int height,
            java.util.function.Consumer<Rect> render) {
        Paint paint = retained.computeIfAbsent(key, Paint::new);
        paint.text = "";
        paint.source = new Rect(x, y, width, height);
        // Content paints report their own height as measured and enter the flow as non-captions,
        // so they anchor rows instead of attaching to one.
        paint.measured = height;
        paint.content = render;
        active.add(paint);
    }

    void draw(net.minecraft.client.gui.GuiGraphics context, Font font) {
        List<Object> current = new ArrayList<>();
        current.add(scope);
        current.addAll(regions);
        current.add(natives.size());
        for (Paint paint : active) {
            current.add(paint.key);
            current.add(paint.source);
            current.add(paint.text);
            current.add(paint.measured);
            current.add(paint.content != null);
        }
        // Natives are added before paints, and plain text paints are flagged as captions, so they
        // are narrowed and attached to the row of content on their right.
        if (!signature.equals(current)) {
            flow.begin(scope);
            for (Region region : regions) {
                flow.region(region.x, region.y, region.width, region.height);
            }
            for (Native nativeControl : natives) {
                Rect r = nativeControl.original;
                flow.add(nativeControl.key, r.x(), r.y(), r.width(), r.height(),
                        nativeControl.measured, nativeControl.label, false, nativeControl.move);
            }
            for (Paint paint : active) {
                Rect r = paint.source;
                // actual is preset to source, so a paint outside every region, which the flow
                // never moves, still has a rectangle.
                paint.actual = r;
                flow.add(paint, r.x(), r.y(), r.width(), r.height(), paint.measured,
                        paint.text, paint.content == null, value -> paint.actual = value);
            }
            flow.finish(font);
            signature = List.copyOf(current);
        }
        for (Paint paint : active) {
            Rect rect = paint.actual == null ? paint.source : paint.actual;
            // Each paint is clipped to its owner region; the finally block releases the scissor
            // even if a renderer throws.
            boolean clipped = flow.clip(context, paint);
            try {
                if (paint.content != null) {
                    paint.content.accept(rect);
                } else if (paint.centered) {
                    EditorLabelUi.drawControl(context, font,
                            DochiGameEditorText.literal(paint.text), rect.x(), rect.y(),
                            rect.width(), rect.height(), 0, true, paint.color, paint.shadow);
                } else {
                    EditorLabelUi.draw(context, font, DochiGameEditorText.literal(paint.text),
                            rect.x(), rect.y(), rect.width(), paint.color, paint.shadow);
                }
            } finally {
                flow.unclip(context, clipped);
            }
        }
        flow.draw(context);
    }

    private Object formKey(Object key) {
        // The form flow keys paints by their Paint object, so a retained key is swapped for it;
        // other keys, such as native widgets, pass through unchanged.
        Paint paint = retained.get(key);
        return paint == null ? key : paint;
    }

    boolean allows(Object widget, double mouseX, double mouseY) {
        return flow.allows(formKey(widget), mouseX, mouseY);
    }

    boolean clip(net.minecraft.client.gui.GuiGraphics context, Object owner) {
        return flow.clip(context, formKey(owner));
    }

    void unclip(net.minecraft.client.gui.GuiGraphics context, boolean clipped) {
        flow.unclip(context, clipped);
    }

    boolean wheel(double mouseX, double mouseY, double direction) {
        return flow.wheel(mouseX, mouseY, direction);
    }

    boolean click(double mouseX, double mouseY, int button) {
        return flow.click(mouseX, mouseY, button);
    }

    boolean drag(double mouseX, double mouseY, int button) {
        return flow.drag(mouseX, mouseY, button);
    }

    boolean release(int button) {
        return flow.release(button);
    }

    void reveal(Object widget) {
        flow.reveal(formKey(widget));
    }
}
