/*
 * Builds currency sync snapshots. full() carries balances and definitions, while balances() and
 * definitions() each carry one section. The included flags let a receiver tell an omitted section
 * apart from an empty one.
 */
package net.pelrevel.dce.core.currency;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/** Canonical balance-first, definition-second snapshot composition. */
public final class CurrencySnapshotFactory {
    private CurrencySnapshotFactory() {
    }

    public static Snapshot full(
            ServerPlayer player,
            boolean flashChanges) {
        return new Snapshot(CurrencyBalanceSnapshotFactory.snapshot(player),
                true,
                CurrencyDefinitionSnapshotCache.snapshot(),
                true,
                flashChanges);
    }

    public static Snapshot balances(
            ServerPlayer player,
            boolean flashChanges) {
        return new Snapshot(CurrencyBalanceSnapshotFactory.snapshot(player),
                true,
                List.of(),
                false,
                flashChanges);
    }

    public static Snapshot definitions(boolean flashChanges) {
        return new Snapshot(Map.of(),
                false,
                CurrencyDefinitionSnapshotCache.snapshot(),
                true,
                flashChanges);
    }

    public record Snapshot(
            Map<String, Long> balances,
            boolean balancesIncluded,
            List<String> definitions,
            boolean definitionsIncluded,
            boolean flashChanges) {
        /**
         * Null sections become empty. Balances are copied into an insertion-ordered LinkedHashMap
         * and definitions into an unmodifiable list, so later changes to the source collections do
         * not reach the snapshot; List.copyOf also rejects null elements.
         */
        public Snapshot {
            balances = balances == null
                    ? Map.of() : new LinkedHashMap<>(balances);
            definitions = definitions == null
                    ? List.of() : List.copyOf(definitions);
        }
    }
}
