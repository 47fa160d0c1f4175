package net.pelrevel.cobblenpc.clone;

import java.util.Locale;

/** How a clone is bound to the entity it was copied from. */
public enum CobbleCloneBindingPolicy {
    SNAPSHOT("snapshot"),
    FOLLOW_SOURCE("follow_source");

    private final String id;

    CobbleCloneBindingPolicy(String id) { this.id = id; }

    public String id() { return id; }

    /**
     * Anything other than "follow_source", including null or an unknown value, falls back to
     * SNAPSHOT.
     */
    public static CobbleCloneBindingPolicy parse(String value) {
        return value != null && "follow_source".equals(value.trim().toLowerCase(Locale.ROOT))
                ? FOLLOW_SOURCE : SNAPSHOT;
    }
}
