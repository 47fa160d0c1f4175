/*
 * Sets an enabled flag and/or a profile on many rule keys of one group, creating rules for keys
 * that lack one. Keys, profile and the rule limit are all checked before any change.
 */
package net.pelrevel.cobblenpc;

import java.util.Collection;
import java.util.LinkedHashSet;

public final class EncounterRuleBatch {
    private EncounterRuleBatch() {
    }

    public static void apply(EncounterPresentationSettings.Group group, Collection<String> rawKeys,
                             Boolean enabled, String rawProfile) {
        final var keys = new LinkedHashSet<String>();
        for (final var key : rawKeys) {
            keys.add(EncounterPresentationSettings.key(key));
        }
        final var profile = rawProfile == null ? null : EncounterPresentationSettings.profile(rawProfile);
        // Only keys new to the group count: with 2047 rules and keys {existing, new1, new2}, 2047
        // + 2 exceeds 2048 and throws.
        final var missing = keys.stream().filter(key -> !group.rules.containsKey(key)).count();
        if (group.rules.size() + missing > EncounterPresentationSettings.MAX_RULES) {
            throw new IllegalArgumentException("limit");
        }
        if (enabled == null && profile == null) return;
        for (final var key : keys) {
            final var rule = group.rules.computeIfAbsent(key,
                    ignored -> new EncounterPresentationSettings.Rule());
            if (enabled != null) rule.enabled = enabled;
            if (profile != null) rule.profile = profile;
        }
    }
}
