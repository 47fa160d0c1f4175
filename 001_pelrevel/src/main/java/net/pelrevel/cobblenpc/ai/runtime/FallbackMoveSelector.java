/*
 * Picks the index of a candidate move, preferring the fewest recent uses, then the fewest total
 * uses, and breaks remaining ties with the seed; returns -1 for a null or empty list.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import java.util.ArrayList;
import java.util.List;

public final class FallbackMoveSelector {
    private FallbackMoveSelector() {
    }

    public static int select(
            List<String> candidateMoveIds,
            BattleMemory memory,
            long seed
    ) {
        if (candidateMoveIds == null
                || candidateMoveIds.isEmpty()) {
            return -1;
        }
        // Starting at the maximum lets the first candidate always enter best.
        int bestRecentUses = Integer.MAX_VALUE;
        int bestTotalUses = Integer.MAX_VALUE;
        List<Integer> best = new ArrayList<>();
        for (int index = 0;
             index < candidateMoveIds.size();
             index++) {
            String moveId = candidateMoveIds.get(index);
            int recentUses = memory.recentUses(moveId);
            int totalUses = memory.uses(moveId);
            // && binds tighter than ||, so total uses decide only on a recent-use tie, e.g. recent
            // 0/total 5 beats recent 1/total 0.
            if (recentUses < bestRecentUses
                    || recentUses == bestRecentUses
                    && totalUses < bestTotalUses) {
                bestRecentUses = recentUses;
                bestTotalUses = totalUses;
                best.clear();
                best.add(index);
            } else if (recentUses == bestRecentUses
                    && totalUses == bestTotalUses) {
                best.add(index);
            }
        }
        // floorMod keeps negative seeds in range: seed -1 with three tied indices picks the third.
        return best.get(Math.floorMod(
                seed,
                best.size()
        ));
    }
}
