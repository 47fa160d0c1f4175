/*
 * Turns a teleporter cost quote held in a JsonObject into text rows, then measures and draws them.
 * value reads fields without throwing, and paid and numismatics sort the quote into free, plain
 * cost or Numismatics money. lines builds the full row list, height measures it, and draw renders
 * it inside a scissor; drawCompact builds its own shorter list and centers it. Numismatics rows
 * other than the problem row go through NumismaticsMoneyUi, and all other rows are wrapped through
 * EditorLabelUi. Both draw methods report whether everything fit.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.minecraft.class_1074;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
final class TeleporterCostView {
    private TeleporterCostView() {
    }

    /**
     * Gives "" for a null quote, a missing key, or a value whose getAsString throws (a Gson
     * object, array or JSON null), so callers never deal with null.
     */
    static String value(JsonObject quote, String key) {
        try {
            return quote != null && quote.has(key) ? quote.get(key).getAsString() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    static boolean paid(JsonObject quote) {
        // Paid means costFree is present and its string form is not exactly "true": false reads as
        // "false" and counts as paid, while a missing costFree counts as unpaid.
        return quote != null && quote.has("costFree") && !"true".equals(value(quote, "costFree"));
    }

    /** Fixed locale keeps digit grouping independent of the user's locale. */
    static String number(String amount) {
        // For example "1234567" becomes "1,234,567"; text that is not a number or overflows a
        // long, such as "12a", comes back unchanged.
        try { return String.format(Locale.ROOT, "%,d", Long.parseLong(amount)); }
        catch (RuntimeException ignored) { return amount; }
    }

    static boolean numismatics(JsonObject quote) {
        // Matching either the provider id or the cost name marks the quote as money, and then the
        // cost name is never shown as text.
        return paid(quote)
                && ("numismatics".equals(value(quote, "costProvider"))
                || "Create: Numismatics".equals(value(quote, "costName")));
    }

    /** One-line caption: the amount with the cost name, or the free label. */
    static String caption(JsonObject quote) {
        // A quote without costFree gets an empty caption, not the free label.
        if (quote == null || !quote.has("costFree")) return "";
        // With amount "1500" and name "Emerald" this gives "1,500 Emerald"; a Numismatics quote
        // gives just "1,500".
        return paid(quote) ? number(value(quote, "costAmount"))
                + (numismatics(quote) ? "" : " " + value(quote, "costName"))
                : class_1074.method_4662("screen.dochi.teleporter_runtime.free");
    }

    /**
     * Rows come in this order: optional name, amount, optional balance, optional problem. The
     * problem row is always last, which is how height and draw find it.
     */
    private static List<String> lines(JsonObject quote) {
        List<String> rows = new ArrayList<>();
        if (quote == null) return rows;
        // An unpaid quote gives one free row if costFree is present and no rows if it is not.
        if (!paid(quote)) {
            if (quote.has("costFree")) rows.add(class_1074.method_4662("screen.dochi.teleporter_runtime.free"));
            return rows;
        }
        String problem = value(quote, "costProblem");
        // An invalid cost replaces every other row with its own message.
        if ("message.dochi.teleporter.invalid_cost".equals(problem)) {
            rows.add(class_1074.method_4662(problem)); return rows;
        }
        if (!numismatics(quote)) rows.add(value(quote, "costName"));
        rows.add(class_1074.method_4662("screen.dochi.teleporter_runtime.amount_line",
                number(value(quote, "costAmount"))));
        // The payment_unavailable problem leaves out the balance row.
        if (!"message.dochi.teleporter.payment_unavailable".equals(problem))
            rows.add(class_1074.method_4662("screen.dochi.teleporter_runtime.balance",
                    number(value(quote, "costBalance"))));
        if (!problem.isBlank()) {
            if ("message.dochi.teleporter.insufficient_funds".equals(problem)) {
                try {
                    // The shortfall is amount minus balance, so amount 5 and balance 2 show 3, and
                    // a negative result is clamped to 0. A parse failure or a subtractExact
                    // overflow falls back to showing the problem key's text.
                    long missing = Math.subtractExact(Long.parseLong(value(quote, "costAmount")),
                            Long.parseLong(value(quote, "costBalance")));
                    rows.add(class_1074.method_4662("screen.dochi.teleporter_runtime.shortfall",
                            number(Long.toString(Math.max(0L, missing)))));
                } catch (RuntimeException ignored) {
                    rows.add(class_1074.method_4662(problem));
                }
            } else rows.add(class_1074.method_4662(problem));
        }
        return rows;
    }

    static int height(class_327 font, JsonObject quote, int width) {
        // Each row adds its height plus 2 px of spacing, so three rows of 9 px give 33.
        int height = 0;
        List<String> rows = lines(quote);
        for (int i = 0; i < rows.size(); i++) {
            String row = rows.get(i);
            // The problem row is measured as wrapped text, matching how draw renders it.
            boolean problem = paid(quote) && i == rows.size() - 1 && !value(quote, "costProblem").isBlank();
            height += (numismatics(quote) && !problem ? NumismaticsMoneyUi.height(font, row, width)
                    : EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(row), Math.max(1, width))) + 2;
        }
        return height;
    }

    /** Anchors the rows at the bottom of the area so the problem row stays visible. */
    static boolean draw(class_332 graphics, class_327 font, JsonObject quote, int x, int y, int width,
                        int height, int color) {
        // Measuring first lets spare space push top down: for height 40 and content 33, top is
        // y+7. When the content is taller, top stays at y and the scissor cuts off the lower rows.
        int contentHeight = height(font, quote, width);
        int top = y + Math.max(0, height - contentHeight);
        List<String> rows = lines(quote);
        // Starts from whether the total fits and is then ANDed with each Numismatics row's own
        // draw result.
        boolean fullyVisible = contentHeight <= height;
        // The finally block always runs method_51452 and method_44380 after push, even if drawing
        // a row throws.
        GuiPoseScissor.push(graphics, x, y, Math.max(1, width), Math.max(1, height));
        try {
            for (int i = 0; i < rows.size(); i++) {
                // Uses the same problem test as height, so the measured and drawn row heights
                // agree.
                boolean problem = paid(quote) && i == rows.size() - 1 && !value(quote, "costProblem").isBlank();
                if (numismatics(quote) && !problem) {
                    int rowHeight = NumismaticsMoneyUi.height(font, rows.get(i), width);
                    fullyVisible &= NumismaticsMoneyUi.draw(graphics, font, rows.get(i), x, top,
                            width, rowHeight, color, -1);
                    top += rowHeight + 2;
                } else {
                    // The return value of drawWrapped moves top down; the problem row uses the
                    // fixed color 0xFFFF9C8E instead of color.
                    top += EditorLabelUi.drawWrapped(graphics, font, DochiGameEditorText.literal(rows.get(i)),
                            x, top, Math.max(1, width), problem ? 0xFFFF9C8E : color, false) + 2;
                }
            }
        } finally {
            graphics.method_51452();
            graphics.method_44380();
        }
        return fullyVisible;
    }

    /** Compact form, centered vertically in the given area. */
    static boolean drawCompact(class_332 graphics, class_327 font, JsonObject quote, int x, int y,
                               int width, int height, int color) {
        // Rows are built here rather than by lines: a free label, an invalid_quote label, or one
        // cost line plus payment_blocked when there is any problem. Without costFree there are no
        // rows, and a null quote gives problem "".
        List<String> rows = new ArrayList<>(); String problem = value(quote, "costProblem");
        if (quote != null && quote.has("costFree")) {
            if (!paid(quote)) rows.add(class_1074.method_4662("screen.dochi.teleporter_runtime.free"));
            else if ("message.dochi.teleporter.invalid_cost".equals(problem))
                rows.add(class_1074.method_4662("screen.dochi.teleporter_runtime.invalid_quote"));
            else {
                if (numismatics(quote)) rows.add(number(value(quote, "costAmount")));
                else rows.add(class_1074.method_4662("screen.dochi.teleporter_runtime.compact_cost",
                        number(value(quote, "costAmount")), value(quote, "costName")));
                if (!problem.isBlank())
                    rows.add(class_1074.method_4662("screen.dochi.teleporter_runtime.payment_blocked"));
            }
        }
        // Only row 0, the amount, is drawn as money; an invalid cost stays plain text.
        boolean money = numismatics(quote) && !"message.dochi.teleporter.invalid_cost".equals(problem);
        int needed = 0;
        // Unlike draw, rows are stacked with no 2 px gap.
        for (int i = 0; i < rows.size(); i++) needed += money && i == 0
                ? NumismaticsMoneyUi.height(font, rows.get(i), width)
                : EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(rows.get(i)), Math.max(1, width));
        // Centers with one extra pixel, which the fit check also counts: height 30 and needed 18
        // give top y+7.
        int top = y + Math.max(0, (height - needed) / 2) + 1;
        boolean fullyVisible = needed + 1 <= height;
        GuiPoseScissor.push(graphics, x, y, Math.max(1, width), Math.max(1, height));
        try {
            for (int i = 0; i < rows.size(); i++) if (money && i == 0) {
                int rowHeight = NumismaticsMoneyUi.height(font, rows.get(i), width);
                fullyVisible &= NumismaticsMoneyUi.draw(graphics, font, rows.get(i), x, top,
                        width, rowHeight, color, -1);
                top += rowHeight;
            } else top += EditorLabelUi.drawWrapped(graphics, font, DochiGameEditorText.literal(rows.get(i)), x, top,
                    Math.max(1, width), !problem.isBlank() && i == rows.size() - 1 ? 0xFFFF9C8E : color, false);
        } finally { graphics.method_51452(); graphics.method_44380(); }
        return fullyVisible;
    }

    /**
     * Paid quote of 5 emeralds with balance 20 and no costProblem, so lines gives name, amount and
     * balance rows.
     */
    static JsonObject sample() {
        JsonObject quote = new JsonObject();
        quote.addProperty("costFree", false); quote.addProperty("costName", class_1074.method_4662("item.minecraft.emerald"));
        quote.addProperty("costAmount", "5"); quote.addProperty("costBalance", "20"); return quote;
    }
}
