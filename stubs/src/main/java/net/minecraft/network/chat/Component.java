// Stand-in for Minecraft's Component: chat text (literal, translatable or key name) with a style and siblings.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText, com.mojang.brigadier.Message {
    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    Style getStyle();

    /** This component's own text (translated for a translatable one), without the siblings. */
    String getOwnText();

    List<Component> getSiblings();

    MutableComponent plainCopy();

    /**
     * Copies each sibling recursively, so the copy shares no sibling objects; Minecraft's
     * Component.copy instead puts the same sibling objects into a new list.
     */
    default MutableComponent copy() {
        MutableComponent copy = plainCopy().setStyle(getStyle());
        for (Component sibling : getSiblings()) {
            copy.append(sibling.copy());
        }
        return copy;
    }

    default String getString(int maxLength) {
        String text = getString();
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    @Override
    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> own = consumer.accept(getOwnText());
        if (own.isPresent()) {
            return own;
        }
        for (Component sibling : getSiblings()) {
            Optional<T> result = sibling.visit(consumer);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> own = consumer.accept(style, getOwnText());
        if (own.isPresent()) {
            return own;
        }
        for (Component sibling : getSiblings()) {
            Optional<T> result = sibling.visit(consumer, style);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.fromText(this);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(MutableComponent.Kind.LITERAL, text == null ? "null" : text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, fallback, new Object[0]);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, fallback, args);
    }

    static MutableComponent keybind(String name) {
        return new MutableComponent(MutableComponent.Kind.KEYBIND, name, null, new Object[0]);
    }
}
