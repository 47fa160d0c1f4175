package net.pelrevel.dce.core.client;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5348;
import net.minecraft.class_5481;
import net.minecraft.class_5632;
import net.minecraft.class_5684;

/**
 * Builds the native tooltip body as rows stacked inside the layout anchor, and draws them.
 */
@Environment(EnvType.CLIENT)
final class TooltipNativeContent {
    @Environment(EnvType.CLIENT)
    record Row(class_5684 component, float scale, int height) {}

    @Environment(EnvType.CLIENT)
    record Body(List<Row> rows, TooltipNativeLayoutPolicy.Placement placement) {
        /**
         * Rows stack downward from y; each one is offset by the summed heights of the rows above
         * it.
         */
        void draw(class_327 font, class_332 graphics, int x, int y) {
            int offset = 0;
            for (Row row : rows) {
                graphics.method_51448().method_22903();
                // The finally block runs even if a row throws, so per-row state set up here never
                // carries into the next row or back to the caller.
                try {
                    graphics.method_51448().method_46416(x, y + offset, 0.0F);
                    graphics.method_51448().method_22905(row.scale(), row.scale(), 1.0F);
                    row.component().method_32665(font, 0, 0,
                            graphics.method_51448().method_23760().method_23761(), graphics.method_51450());
                    graphics.method_51452();
                    row.component().method_32666(font, 0, 0, graphics);
                    graphics.method_51452();
                } finally {
                    graphics.method_51448().method_22909();
                }
                offset += row.height();
            }
        }
    }

    private TooltipNativeContent() {}

    /**
     * Drops every element whose text equals the marker string. When the title is authored, it also
     * drops only the first element equal to the title; later copies stay. Elements whose text is
     * null are always kept. The result is immutable.
     */
    static <T> List<T> bodyElements(List<T> original, Function<T, String> text,
            String title, boolean authoredTitle) {
        List<T> body = new ArrayList<>();
        boolean titleRemoved = false;
        for (T element : original) {
            String value = text.apply(element);
            if ("\u2063\u2063\u200b\u2063".equals(value)) continue;
            if (authoredTitle && !titleRemoved && title.equals(value)) {
                titleRemoved = true;
                continue;
            }
            body.add(element);
        }
        return List.copyOf(body);
    }

    static Body build(List<Either<class_5348, class_5632>> original,
            class_327 font, String title, boolean authoredTitle,
            List<TooltipNativeLayoutPolicy.Box> boxes, int width, int height) {
        TooltipNativeLayoutPolicy.Anchor anchor = TooltipNativeLayoutPolicy.anchor(boxes, width);
        List<Row> rows = new ArrayList<>();
        for (Either<class_5348, class_5632> value : bodyElements(original,
                entry -> entry.left().map(class_5348::getString).orElse(null), title, authoredTitle)) {
            class_5348 text = value.left().orElse(null);
            if (text != null) {
                // Text entries wrap to the anchor width at full scale.
                for (class_5481 line : font.method_1728(text, anchor.width()))
                    rows.add(new Row(class_5684.method_32662(line), 1.0f, 10));
                continue;
            }
            class_5684 component = class_5684.method_32663(value.right().orElseThrow());
            // Only components wider than the anchor shrink. For example, an anchor of 100 and a
            // component 250 wide give scale 0.4. The Math.max(1, ...) guards against a zero width.
            float scale = Math.min(1.0f, (float) anchor.width() / Math.max(1, component.method_32664(font)));
            // A 25-high component at scale 0.4 takes ceil(10.0) = 10. A row is never shorter than
            // 1.
            rows.add(new Row(component, scale, Math.max(1, (int) Math.ceil(component.method_32661() * scale))));
        }
        // Returns null when no body elements remain, so callers must handle that.
        if (rows.isEmpty()) return null;
        int contentHeight = rows.stream().mapToInt(Row::height).sum();
        return new Body(List.copyOf(rows),
                TooltipNativeLayoutPolicy.place(anchor, boxes, contentHeight, height));
    }
}
