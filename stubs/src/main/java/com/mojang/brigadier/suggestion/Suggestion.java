// Replacement for Brigadier's Suggestion: a text to put over a span of the input, with an optional tooltip.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

import java.util.Objects;

public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    /**
     * The library exposes this through getTooltip; this stub has no getter for it.
     */
    private final Message tooltip;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    /** The input with this suggestion's span replaced by its text. */
    public String apply(String input) {
        if (range.getStart() == 0 && range.getEnd() == input.length()) {
            return text;
        }
        return input.substring(0, range.getStart()) + text + input.substring(Math.min(range.getEnd(), input.length()));
    }

    /** The same suggestion widened to a larger span, keeping the surrounding input. */
    public Suggestion expand(String command, StringRange range) {
        if (range.equals(this.range)) {
            return this;
        }
        StringBuilder result = new StringBuilder();
        if (range.getStart() < this.range.getStart()) {
            result.append(command, range.getStart(), this.range.getStart());
        }
        result.append(text);
        if (range.getEnd() > this.range.getEnd()) {
            result.append(command, this.range.getEnd(), range.getEnd());
        }
        return new Suggestion(range, result.toString(), tooltip);
    }

    @Override
    public int compareTo(Suggestion other) {
        return text.compareTo(other.text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion other && range.equals(other.range) && text.equals(other.text)
                && Objects.equals(tooltip, other.tooltip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, text, tooltip);
    }

    @Override
    public String toString() {
        // The library's form also labels the range and prints the tooltip; this one shows only
        // range and text.
        return "Suggestion{" + range + ", '" + text + "'}";
    }
}
