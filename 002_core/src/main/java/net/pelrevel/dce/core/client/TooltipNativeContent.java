/*
 * Turns a tooltip's text lines and components into a stack of rows that fits a width taken from
 * the layout boxes, and draws that stack. build filters the elements through bodyElements, wraps
 * text to the anchor width from TooltipNativeLayoutPolicy.anchor and shrinks wide components to
 * fit. It then asks TooltipNativeLayoutPolicy.place for a position clear of the other boxes. Body
 * draws rows downward by their stored heights, so placement and drawing use the same numbers.
 */
package net.pelrevel.dce.core.client;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

@Environment(EnvType.CLIENT)
final class TooltipNativeContent {
    @Environment(EnvType.CLIENT)
    record Row(ClientTooltipComponent component, float scale, int height) {}

    @Environment(EnvType.CLIENT)
    record Body(List<Row> rows, TooltipNativeLayoutPolicy.Placement placement) {
        /**
         * Each row is drawn at x, y plus the sum of the earlier rows' heights, inside its own
         * pushed pose so one row's scale never carries into the next.
         */
        void draw(Font font, GuiGraphics graphics, int x, int y) {
            int offset = 0;
            for (Row row : rows) {
                graphics.pose().pushPose();
                try {
                    graphics.pose().translate(x, y + offset, 0.0F);
                    graphics.pose().scale(row.scale(), row.scale(), 1.0F);
                    // The text part is flushed before renderImage draws the row's image part, and
                    // flushed again before the pose is popped.
                    row.component().renderText(font, 0, 0,
                            graphics.pose().last().pose(), graphics.bufferSource());
                    graphics.flush();
                    row.component().renderImage(font, 0, 0, graphics);
                    graphics.flush();
                } finally {
                    // Popping in finally keeps the pose stack balanced even if a component's
                    // rendering throws.
                    graphics.pose().popPose();
                }
                offset += row.height();
            }
        }
    }

    private TooltipNativeContent() {}

    /**
     * Copies elements in order, dropping every element whose text is the fixed marker string. When
     * authoredTitle is true it also drops the first element whose text equals title, and only that
     * one. Example: authoredTitle true and texts [title, A, title] give [A, title]. Elements whose
     * text function returns null never match and are kept.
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

    static Body build(List<Either<FormattedText, TooltipComponent>> original,
            Font font, String title, boolean authoredTitle,
            List<TooltipNativeLayoutPolicy.Box> boxes, int width, int height) {
        TooltipNativeLayoutPolicy.Anchor anchor = TooltipNativeLayoutPolicy.anchor(boxes, width);
        List<Row> rows = new ArrayList<>();
        for (Either<FormattedText, TooltipComponent> value : bodyElements(original,
                entry -> entry.left().map(FormattedText::getString).orElse(null), title, authoredTitle)) {
            FormattedText text = value.left().orElse(null);
            if (text != null) {
                // Text entries wrap to the anchor width at full scale.
                for (FormattedCharSequence line : font.split(text, anchor.width()))
                    rows.add(new Row(ClientTooltipComponent.create(line), 1.0f, 10));
                continue;
            }
            ClientTooltipComponent component = ClientTooltipComponent.create(value.right().orElseThrow());
            // Components only shrink, never grow: anchor width 100 and a component 250 wide give
            // scale 0.4. Math.max(1, …) guards against a zero component width.
            float scale = Math.min(1.0f, (float) anchor.width() / Math.max(1, component.getWidth(font)));
            // The scaled height rounds up and is at least 1; for example, 18 at scale 0.4 becomes
            // ceil(7.2) = 8.
            rows.add(new Row(component, scale, Math.max(1, (int) Math.ceil(component.getHeight() * scale))));
        }
        // Null means nothing is left to draw after filtering, so callers must handle a missing
        // body.
        if (rows.isEmpty()) return null;
        // The summed row height is what place uses to find a free vertical slot.
        int contentHeight = rows.stream().mapToInt(Row::height).sum();
        return new Body(List.copyOf(rows),
                TooltipNativeLayoutPolicy.place(anchor, boxes, contentHeight, height));
    }
}
