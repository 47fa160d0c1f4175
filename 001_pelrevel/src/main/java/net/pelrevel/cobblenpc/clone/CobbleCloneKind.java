/*
 * Maps kind text to its enum constant: parse trims and lowercases, so " Trainer " gives TRAINER,
 * while null or unknown text gives an empty Optional.
 */
package net.pelrevel.cobblenpc.clone;

import java.util.Locale;
import java.util.Optional;

/** Kinds of clone templates. */
public enum CobbleCloneKind {
    TRAINER("trainer"),
    POKEMON("pokemon");

    private final String id;

    CobbleCloneKind(String id) { this.id = id; }

    public String id() { return id; }

    public static Optional<CobbleCloneKind> parse(String value) {
        if (value == null) return Optional.empty();
        // Locale.ROOT keeps lowercasing independent of the default locale, so "TRAINER" matches on
        // any system.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "trainer" -> Optional.of(TRAINER);
            case "pokemon" -> Optional.of(POKEMON);
            default -> Optional.empty();
        };
    }
}
