/*
 * Expands {term} placeholders in raw text and groups the result into runs that share a color and
 * the same bold, italic, underline and strikethrough flags, ready to become Minecraft chat
 * components. bind first builds a style for each output character, then merges neighbors. Colors
 * and formats are looked up by index in the raw source, not in the expanded text, so spans keep
 * pointing at the text as stored.
 */
package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public final class BattlePresentationStyledText {
    private BattlePresentationStyledText() {
    }

    public static List<Run> bind(String rawText, List<BattlePresentationData.TextStyle> texts,
            String defaultColor, Map<String, String> terms) {
        String source = rawText == null ? "" : rawText;
        List<CharacterStyle> characters = new ArrayList<>();
        int index = 0;
        while (index < source.length()) {
            // A token exists only when this character is '{' and a later '}' follows. "{}" and
            // unknown terms match nothing and fall through to be copied one character at a time.
            int end = source.charAt(index) == '{' ? source.indexOf('}', index + 1) : -1;
            String token = end > index ? source.substring(index + 1, end) : "";
            String replacement = terms == null || token.isBlank() ? null : terms.get(token);
            if (replacement != null) {
                // Every replacement character takes the style at the opening brace's index. For
                // "Hi {name}" with name mapped to "Ash", all three letters get the style at index
                // 3, and index then jumps to 9, past the '}'.
                String color = BattlePresentationTextStyles.colorAt(texts, index, defaultColor);
                for (int copy = 0; copy < replacement.length(); copy++) {
                    characters.add(new CharacterStyle(replacement.charAt(copy), color,
                            formatAt(texts, index)));
                }
                index = end + 1;
                continue;
            }
            characters.add(new CharacterStyle(source.charAt(index),
                    BattlePresentationTextStyles.colorAt(texts, index, defaultColor),
                    formatAt(texts, index)));
            index++;
        }
        List<Run> result = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        String runColor = null;
        BattlePresentationData.TextStyle runFormat = null;
        for (CharacterStyle character : characters) {
            // runColor is null only before the first character, so the first one starts a run
            // without flushing. After that, a change in color or in any of the four flags closes
            // the run.
            if (runColor != null && (!runColor.equals(character.color())
                    || !sameFormat(runFormat, character.format()))) {
                result.add(styledRun(run.toString(), runColor, runFormat));
                run.setLength(0);
            }
            runColor = character.color();
            runFormat = character.format();
            run.append(character.value());
        }
        // Empty source text yields no characters and so an empty list.
        if (!run.isEmpty()) {
            result.add(styledRun(run.toString(), runColor == null ? defaultColor : runColor, runFormat));
        }
        return List.copyOf(result);
    }

    /**
     * When spans overlap, the last one covering the index wins, matching colorAt. Null means no
     * span covers the index.
     */
    private static BattlePresentationData.TextStyle formatAt(
            List<BattlePresentationData.TextStyle> texts, int index) {
        BattlePresentationData.TextStyle result = null;
        for (BattlePresentationData.TextStyle style : texts == null ? List.<BattlePresentationData.TextStyle>of() : texts) {
            if (index >= style.start() && index < style.end()) {
                result = style;
            }
        }
        return result;
    }

    /**
     * A null format counts as all four flags false, so an unstyled character merges with a span
     * that sets none of them.
     */
    private static boolean sameFormat(BattlePresentationData.TextStyle left,
            BattlePresentationData.TextStyle right) {
        return (left != null && left.bold()) == (right != null && right.bold())
                && (left != null && left.italic()) == (right != null && right.italic())
                && (left != null && left.underline()) == (right != null && right.underline())
                && (left != null && left.strikethrough()) == (right != null && right.strikethrough());
    }

    private static Run styledRun(String value, String color,
            BattlePresentationData.TextStyle format) {
        return new Run(value, color, format != null && format.bold(),
                format != null && format.italic(), format != null && format.underline(),
                format != null && format.strikethrough());
    }

    /**
     * component applies only the four flags; the color string is carried in the record and not set
     * on the Style.
     */
    public record Run(String text, String color, boolean bold, boolean italic,
            boolean underline, boolean strikethrough) {
        /**
         * A plain run with every flag off.
         */
        public Run(String text, String color) {
            this(text, color, false, false, false, false);
        }

        public Run withText(String value) {
            return new Run(value, color, bold, italic, underline, strikethrough);
        }

        public Component component() {
            return Component.literal(text).setStyle(Style.EMPTY
                    .withBold(bold)
                    .withItalic(italic)
                    .withUnderlined(underline)
                    .withStrikethrough(strikethrough));
        }
    }

    private record CharacterStyle(char value, String color, BattlePresentationData.TextStyle format) {
    }
}
