/*
 * Builds Snapshot payloads that carry wallet balances, currency definitions or both. Each part has
 * an "included" flag, so a receiver can tell an omitted section from an empty one. The definitions
 * come from CurrencyDefinitionSnapshotCache, and the balances are read per player.
 */
package net.pelrevel.dce.core.currency;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_3222;

/** Builds wallet/definition sync payloads. */
public final class CurrencySnapshotFactory {

    private CurrencySnapshotFactory() {
    }

    public static Snapshot full(class_3222 player, boolean flashChanges) {
        return new Snapshot(CurrencyBalanceSnapshotFactory.snapshot(player), true,
                CurrencyDefinitionSnapshotCache.snapshot(), true, flashChanges);
    }

    public static Snapshot balances(class_3222 player, boolean flashChanges) {
        return new Snapshot(CurrencyBalanceSnapshotFactory.snapshot(player), true, List.of(), false, flashChanges);
    }

    public static Snapshot definitions(boolean flashChanges) {
        return new Snapshot(Map.of(), false, CurrencyDefinitionSnapshotCache.snapshot(), true, flashChanges);
    }

    public record Snapshot(
            Map<String, Long> balances,
            boolean balancesIncluded,
            List<String> definitions,
            boolean definitionsIncluded,
            boolean flashChanges) {

        /**
         * Null parts become empty collections. Balances are copied into a LinkedHashMap that keeps
         * the source's order and can still be changed. List.copyOf makes definitions an immutable
         * list and throws on null elements.
         */
        public Snapshot {
            balances = balances == null ? Map.of() : new LinkedHashMap<>(balances);
            definitions = definitions == null ? List.of() : List.copyOf(definitions);
        }
    }
}
