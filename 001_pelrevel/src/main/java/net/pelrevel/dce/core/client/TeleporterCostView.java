/*
 * Turns a teleporter cost quote, a JSON object read field by field as strings, into localized text
 * rows and draws them in a clipped box. Every field read goes through value, so a null quote or a
 * missing key yields an empty string instead of throwing. The full view builds its rows in lines,
 * measures them in height and draws them bottom-aligned in draw. The compact view builds its own
 * shorter rows and centers them. Money rows of Numismatics quotes are measured and drawn with
 * NumismaticsMoneyUi, and all other rows as wrapped labels.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;

final class TeleporterCostView {
    private TeleporterCostView() {}

    /**
     * Any value that getAsString rejects, such as a nested object or array, also yields an empty
     * string.
     */
    static String value(JsonObject quote, String key) {
        try { return quote != null && quote.has(key) ? quote.get(key).getAsString() : ""; } catch (RuntimeException ignored) { return ""; }
    }

    /**
     * A boolean false added with addProperty reads back as the string false, so it counts as paid.
     * A quote without costFree is neither paid nor free.
     */
    static boolean paid(JsonObject quote) {
        return quote != null && quote.has("costFree") && !"true".equals(value(quote, "costFree"));
    }

    /**
     * Groups digits with commas in the root locale, so 1234567 becomes 1,234,567. Text that does
     * not parse as a long is returned unchanged.
     */
    static String number(String amount) {
        try { return String.format(Locale.ROOT, "%,d", Long.parseLong(amount)); }
        catch (RuntimeException ignored) { return amount; }
    }

    static boolean numismatics(JsonObject quote) {
        return paid(quote)
            && ("numismatics".equals(value(quote, "costProvider")) || "Create: Numismatics".equals(value(quote, "costName")));
    }

    /**
     * Returns empty without costFree. Otherwise it gives the free label, or the grouped amount
     * followed by the cost name (dropped for Numismatics), e.g. 5 and Emerald give 5 Emerald.
     */
    static String caption(JsonObject quote) {
        if (quote == null || !quote.has("costFree")) return "";
        return paid(quote)
            ? number(value(quote, "costAmount")) + (numismatics(quote) ? "" : " " + value(quote, "costName"))
            : I18n.get("screen.dochi.teleporter_runtime.free");
    }

    /**
     * Rows are the cost name (non-Numismatics only), the amount, the balance (omitted when payment
     * is unavailable), then the problem text. An invalid cost replaces them all with its message.
     * So for a paid quote with a problem, the problem is always the last row, which height and
     * draw rely on.
     */
    private static List<String> lines(JsonObject quote) {
        List<String> rows = new ArrayList<>();
        if (quote == null) return rows;
        if (!paid(quote)) {
            if (quote.has("costFree")) rows.add(I18n.get("screen.dochi.teleporter_runtime.free"));
            return rows;
        }
        String problem = value(quote, "costProblem");
        if ("message.dochi.teleporter.invalid_cost".equals(problem)) {
            rows.add(I18n.get(problem));
            return rows;
        }
        if (!numismatics(quote)) rows.add(value(quote, "costName"));
        rows.add(I18n.get("screen.dochi.teleporter_runtime.amount_line", number(value(quote, "costAmount"))));
        if (!"message.dochi.teleporter.payment_unavailable".equals(problem)) {
            rows.add(I18n.get("screen.dochi.teleporter_runtime.balance", number(value(quote, "costBalance"))));
        }
        if (!problem.isBlank()) {
            if ("message.dochi.teleporter.insufficient_funds".equals(problem)) {
                try {
                    // For amount 5 and balance 2 the shortfall is 3, and a balance above the
                    // amount clamps to 0. A non-numeric field or a long overflow throws and falls
                    // back to the plain problem message.
                    long missing = Math.subtractExact(
                        Long.parseLong(value(quote, "costAmount")), Long.parseLong(value(quote, "costBalance"))
                    );
                    rows.add(I18n.get(
                        "screen.dochi.teleporter_runtime.shortfall", number(Long.toString(Math.max(0L, missing)))
                    ));
                }
                catch (RuntimeException ignored) {
                    rows.add(I18n.get(problem));
                }
            } else {
                rows.add(I18n.get(problem));
            }
        }
        return rows;
    }

    /**
     * Each row adds its height plus a gap of 2, chosen per row exactly as draw chooses, so three
     * rows of 9 give 33.
     */
    static int height(Font font, JsonObject quote, int width) {
        int height = 0;
        List<String> rows = lines(quote);
        for (int i = 0; i < rows.size(); i++) {
            // This last row holds message text, so it is measured as a plain label even for
            // Numismatics quotes.
            boolean problem = paid(quote) && i == rows.size() - 1 && !value(quote, "costProblem").isBlank();
            height += (numismatics(quote) && !problem
                ? NumismaticsMoneyUi.height(font, rows.get(i), width)
                : EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(rows.get(i)), Math.max(1, width))) + 2;
        }
        return height;
    }

    static boolean draw(GuiGraphics graphics, Font font, JsonObject quote, int x, int y, int width, int height, int color) {
        int contentHeight = height(font, quote, width);
        // Content of 33 in a box of 40 starts 7 below y. Taller content starts at y, its overflow
        // is clipped, and false is returned.
        int top = y + Math.max(0, height - contentHeight);
        List<String> rows = lines(quote);
        boolean fullyVisible = contentHeight <= height;
        GuiPoseScissor.push(graphics, x, y, Math.max(1, width), Math.max(1, height));
        try {
            for (int i = 0; i < rows.size(); i++) {
                boolean problem = paid(quote) && i == rows.size() - 1 && !value(quote, "costProblem").isBlank();
                if (numismatics(quote) && !problem) {
                    int rowHeight = NumismaticsMoneyUi.height(font, rows.get(i), width);
                    fullyVisible &= NumismaticsMoneyUi.draw(graphics, font, rows.get(i), x, top, width, rowHeight, color, -1);
                    top += rowHeight + 2;
                } else {
                    top += EditorLabelUi.drawWrapped(
                        graphics, font, DochiGameEditorText.literal(rows.get(i)), x, top,
                        Math.max(1, width), problem ? 0xFFFF9C8E : color, false
                    ) + 2;
                }
            }
        } finally {
            // Runs even if drawing throws, so the scissor set by GuiPoseScissor.push never leaks
            // into later GUI drawing.
            graphics.flush();
            graphics.disableScissor();
        }
        return fullyVisible;
    }

    /**
     * Shows at most two rows with no gaps: the cost, plus a generic payment-blocked line when a
     * problem is set. The block is centered, so 18 of content in a box of 30 starts at y plus 7 (6
     * plus 1).
     */
    static boolean drawCompact(GuiGraphics graphics, Font font, JsonObject quote, int x, int y, int width, int height, int color) {
        List<String> rows = new ArrayList<>();
        String problem = value(quote, "costProblem");
        if (quote != null && quote.has("costFree")) {
            if (!paid(quote)) {
                rows.add(I18n.get("screen.dochi.teleporter_runtime.free"));
            } else if ("message.dochi.teleporter.invalid_cost".equals(problem)) {
                rows.add(I18n.get("screen.dochi.teleporter_runtime.invalid_quote"));
            } else {
                if (numismatics(quote)) {
                    rows.add(number(value(quote, "costAmount")));
                } else {
                    rows.add(I18n.get(
                        "screen.dochi.teleporter_runtime.compact_cost",
                        number(value(quote, "costAmount")), value(quote, "costName")
                    ));
                }
                if (!problem.isBlank()) rows.add(I18n.get("screen.dochi.teleporter_runtime.payment_blocked"));
            }
        }
        // Only the first row can be a money row, and not for an invalid cost, whose single row is
        // message text.
        boolean money = numismatics(quote) && !"message.dochi.teleporter.invalid_cost".equals(problem);
        int needed = 0;
        for (int i = 0; i < rows.size(); i++) {
            needed += money && i == 0
                ? NumismaticsMoneyUi.height(font, rows.get(i), width)
                : EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(rows.get(i)), Math.max(1, width));
        }
        int top = y + Math.max(0, (height - needed) / 2) + 1;
        // The 1 here matches the offset added to top.
        boolean fullyVisible = needed + 1 <= height;
        GuiPoseScissor.push(graphics, x, y, Math.max(1, width), Math.max(1, height));
        try {
            for (int i = 0; i < rows.size(); i++) {
                if (money && i == 0) {
                    int rowHeight = NumismaticsMoneyUi.height(font, rows.get(i), width);
                    fullyVisible &= NumismaticsMoneyUi.draw(graphics, font, rows.get(i), x, top, width, rowHeight, color, -1);
                    top += rowHeight;
                } else {
                    // When costProblem is non-blank the last row is tinted, covering both the
                    // blocked line and the invalid-quote row.
                    top += EditorLabelUi.drawWrapped(
                        graphics, font, DochiGameEditorText.literal(rows.get(i)), x, top,
                        Math.max(1, width), !problem.isBlank() && i == rows.size() - 1 ? 0xFFFF9C8E : color, false
                    );
                }
            }
        } finally {
            graphics.flush();
            graphics.disableScissor();
        }
        return fullyVisible;
    }

    /**
     * A preview quote for 5 emeralds against a balance of 20 with no problem, so the full view
     * shows name, amount and balance rows.
     */
    static JsonObject sample() {
        JsonObject quote = new JsonObject();
        quote.addProperty("costFree", false);
        quote.addProperty("costName", I18n.get("item.minecraft.emerald"));
        quote.addProperty("costAmount", "5");
        quote.addProperty("costBalance", "20");
        return quote;
    }
}
