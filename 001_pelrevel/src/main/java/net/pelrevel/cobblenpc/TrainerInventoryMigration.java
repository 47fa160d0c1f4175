/*
 * Moves each round's gimmick key item out of that round's battle items and into a trainer-wide
 * general inventory. Entries are keyed by item id plus component data in a LinkedHashMap, so
 * insertion order is kept and the first entry for a key wins. Existing general entries therefore
 * take priority over migrated ones. The input list is copied, and only rounds that actually lost
 * items are replaced.
 */
package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TrainerInventoryMigration {
    private TrainerInventoryMigration() {}

    public static Result migrateLegacy(
            List<CobbleTrainerRound> source,
            TrainerGeneralInventory existingGeneral
    ) {
        List<CobbleTrainerRound> rounds = new ArrayList<>(source == null ? List.of() : source);
        Map<String, TrainerGeneralItemStack> general = new LinkedHashMap<>();
        TrainerGeneralInventory safeGeneral = existingGeneral == null ? TrainerGeneralInventory.empty() : existingGeneral;
        for (TrainerGeneralItemStack value : safeGeneral.items()) {
            // putIfAbsent keeps the first stack per signature, so a duplicate's quantity is
            // dropped, not added.
            general.putIfAbsent(signature(value), value);
        }
        for (int roundIndex = 0; roundIndex < rounds.size(); roundIndex++) {
            CobbleTrainerRound round = rounds.get(roundIndex);
            TrainerGimmick gimmick = round.trainerGimmick();
            // Rounds without an enabled gimmick or a key item are left untouched.
            if (gimmick == null || !gimmick.enabled() || gimmick.keyItem().isBlank()) continue;
            List<TrainerItemStack> battleItems = new ArrayList<>();
            int migratedQuantity = 1;
            for (TrainerItemStack item : round.trainerItems()) {
                if (gimmick.keyItem().equals(item.itemId())) {
                    // Takes the largest matching stack, not the sum: stacks of 3 and 5 migrate as
                    // 5. With no match, one key item is still added.
                    migratedQuantity = Math.max(migratedQuantity, item.quantity());
                } else {
                    battleItems.add(item);
                }
            }
            TrainerGeneralItemStack migrated =
                    new TrainerGeneralItemStack(gimmick.keyItem(), migratedQuantity);
            // The migrated stack has no components, so it only collides with an existing entry of
            // the same id and empty component data.
            general.putIfAbsent(signature(migrated), migrated);
            if (battleItems.size() != round.trainerItems().size()) {
                rounds.set(roundIndex, round.withTrainerItems(battleItems));
            }
        }
        return new Result(
                List.copyOf(rounds),
                new TrainerGeneralInventory(new ArrayList<>(general.values()))
        );
    }

    private static String signature(TrainerGeneralItemStack value) {
        // Joins id, JSON and SNBT with newlines to form the deduplication key.
        return value.itemId() + "\n" + value.componentsJson() + "\n" + value.componentsSnbt();
    }

    public record Result(List<CobbleTrainerRound> rounds, TrainerGeneralInventory generalInventory) {
        public Result {
            rounds = rounds == null ? List.of() : List.copyOf(rounds);
            generalInventory = generalInventory == null ? TrainerGeneralInventory.empty() : generalInventory;
        }
    }
}
