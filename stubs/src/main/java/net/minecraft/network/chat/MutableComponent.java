// Stand-in for Minecraft's MutableComponent: the one component class; literal, translatable or keybind text.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    enum Kind { LITERAL, TRANSLATABLE, KEYBIND }

    private final Kind kind;
    private final String text;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(Kind kind, String text, String fallback, Object[] args) {
        this.kind = kind;
        this.text = text;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    public boolean isTranslatable() {
        return kind == Kind.TRANSLATABLE;
    }

    /** The translation key of a translatable component, else {@code null}. */
    public String getKey() {
        return kind == Kind.TRANSLATABLE ? text : null;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public String getOwnText() {
        // A keybind component gives back its raw key name here, while the game resolves it to the
        // displayed name of the bound key.
        if (kind == Kind.LITERAL || kind == Kind.KEYBIND) {
            return text;
        }
        String pattern = Language.getInstance().getOrDefault(text, fallback != null ? fallback : text);
        return format(pattern);
    }

    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        Matcher matcher = FORMAT.matcher(pattern);
        int last = 0;
        int next = 0;
        while (matcher.find()) {
            out.append(pattern, last, matcher.start());
            last = matcher.end();
            String conversion = matcher.group(2);
            if ("%".equals(conversion)) {
                out.append('%');
                continue;
            }
            // Any conversion other than s or %% is copied through as written in this stub, so "%d
            // and %s" keeps "%d" and still fills the %s. The game instead rejects the whole
            // template and shows the raw pattern, as it does for a missing argument.
            if (!"s".equals(conversion)) {
                out.append(matcher.group());
                continue;
            }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            if (index >= 0 && index < args.length) {
                Object arg = args[index];
                // Component arguments are flattened to plain strings here, losing their styles,
                // where the game keeps them as styled parts of the result.
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            } else {
                // As the host does, a missing argument gives back the whole pattern untouched.
                return pattern;
            }
        }
        out.append(pattern.substring(last));
        return out.toString();
    }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(kind, text, fallback, args);
    }

    public MutableComponent setStyle(Style newStyle) {
        this.style = newStyle == null ? Style.EMPTY : newStyle;
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(Style added) {
        return setStyle(added.applyTo(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component && component.kind == kind && component.text.equals(text)
                && Objects.equals(component.fallback, fallback) && Arrays.equals(component.args, args)
                && component.style.equals(style) && component.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, text, style, siblings);
    }

    @Override
    public String toString() {
        return kind.name().toLowerCase(java.util.Locale.ROOT) + "{" + text + (args.length > 0 ? ", args=" + Arrays.toString(args) : "")
                + (style.isEmpty() ? "" : ", " + style) + (siblings.isEmpty() ? "" : ", siblings=" + siblings) + "}";
    }
}
