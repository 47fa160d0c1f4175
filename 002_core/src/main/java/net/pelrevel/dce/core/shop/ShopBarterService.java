/*
 * Prepares a two-slot barter by rehearsing it on copies of the player's main and offhand lists,
 * then applies it only if the live lists still match the copies. plan consumes every cost from the
 * copies, main before offhand, and places the expected output into main slots 0 to 35. It returns
 * null if anything cannot be paid or cannot fit. Plan.commit checks the live lists against the
 * before snapshots and writes the after lists slot by slot. If a runtime exception interrupts the
 * writes, it restores the snapshots.
 */
package net.pelrevel.dce.core.shop;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.server.level.ServerPlayer;

/** Two-slot barter mutation의 단일 검증 스냅샷 소유자. */
public final class ShopBarterService {
    private ShopBarterService() {}

    /**
     * The before lists are untouched copies used for the staleness check and for rollback. The
     * after lists hold the simulated result and are indexed by the live lists' sizes.
     */
    public record Plan(
            List<ItemStack> beforeMain,
            List<ItemStack> beforeOffhand,
            List<ItemStack> afterMain,
            List<ItemStack> afterOffhand
    ) {
        /**
         * The inventory is synced only after a successful write. A stale or failed commit returns
         * false.
         */
        public boolean commit(ServerPlayer player) {
            List<ItemStack> main = player.getInventory().items;
            List<ItemStack> offhand = player.getInventory().offhand;
            if (!commit(main, offhand)) return false;
            ShopInventoryService.syncPlayerInventory(player);
            return true;
        }

        public boolean commit(List<ItemStack> main, List<ItemStack> offhand) {
            // Any slot that changed since the plan was made rejects the whole plan before anything
            // is written.
            if (!unchanged(main, beforeMain) || !unchanged(offhand, beforeOffhand)) return false;
            try {
                for (int index = 0; index < main.size(); index++) {
                    // Copies are written so that the live inventory never shares stack objects
                    // with the plan.
                    main.set(index, afterMain.get(index).copy());
                }
                for (int index = 0; index < offhand.size(); index++) {
                    offhand.set(index, afterOffhand.get(index).copy());
                }
                return true;
            } catch (RuntimeException failed) {
                // 적용 도중 실패하면 이전 스냅샷으로 되돌린다.
                for (int index = 0; index < main.size(); index++) main.set(index, beforeMain.get(index).copy());
                for (int index = 0; index < offhand.size(); index++) {
                    offhand.set(index, beforeOffhand.get(index).copy());
                }
                return false;
            }
        }
    }

    /**
     * 플레이어 인벤토리의 main/offhand 복사본에 비용 소비와 결과물 지급을 미리 적용해 본 계획을 만든다.
     * 비용은 main 다음 offhand 순서로 소비하고, 결과물은 main slot 0..35 에만 넣는다. 실패하면 null.
     */
    public static Plan prepare(
            ServerPlayer player,
            JsonObject product,
            int tradeQuantity,
            ItemStack output,
            long expectedProduced
    ) {
        if (player == null) return null;
        return plan(
                player.getInventory().items,
                player.getInventory().offhand,
                ShopBarterCosts.read(product),
                tradeQuantity,
                output,
                expectedProduced
        );
    }

    public static Plan plan(
            List<ItemStack> sourceMain,
            List<ItemStack> sourceOffhand,
            List<ShopBarterCosts.Cost> costs,
            int tradeQuantity,
            ItemStack output,
            long expectedProduced
    ) {
        // Zero or negative quantities, cost lists that are empty or longer than 1024, and negative
        // output counts are rejected before any copying.
        if (tradeQuantity < 1
                || costs.isEmpty() || costs.size() > 1024 || expectedProduced < 0L) return null;
        List<ItemStack> beforeMain = copy(sourceMain);
        List<ItemStack> beforeOffhand = copy(sourceOffhand);
        List<ItemStack> afterMain = copy(sourceMain);
        List<ItemStack> afterOffhand = copy(sourceOffhand);
        List<ShopBarterCosts.Cost> orderedCosts = new ArrayList<>(costs);
        // Exact NBT 비용이 일반 비용보다 먼저 아이템을 소비하도록 정렬한다.
        orderedCosts.sort(Comparator.comparing(cost -> cost.nbt().isBlank()));
        for (ShopBarterCosts.Cost cost : orderedCosts) {
            ItemStack prototype = ShopItemFactory.currencyStack(cost.item(), cost.nbt());
            // A cost item that cannot be built, or a count below 1, fails the whole plan.
            if (prototype.isEmpty() || cost.count() < 1) return null;
            long remaining = cost.amount(tradeQuantity);
            remaining = consume(afterMain, prototype, !cost.nbt().isBlank(), remaining);
            remaining = consume(afterOffhand, prototype, !cost.nbt().isBlank(), remaining);
            // Whatever is still owed after both lists are searched means the player cannot pay.
            if (remaining > 0L) return null;
        }
        if (expectedProduced > 0L) {
            if (output == null || output.isEmpty()) return null;
            long remaining = expectedProduced;
            // 첫 패스는 같은 아이템 스택을 채우고, 두 번째 패스는 빈 슬롯을 쓴다.
            for (int pass = 0; pass < 2 && remaining > 0L; pass++) {
                for (int index = 0; index < Math.min(36, afterMain.size()) && remaining > 0L; index++) {
                    ItemStack current = afterMain.get(index);
                    boolean eligible = pass == 0
                            ? !current.isEmpty() && ShopInventoryService.matchesItemCurrency(current, output, true)
                            : current.isEmpty();
                    if (!eligible) continue;
                    // For example, take an output with a max stack of 16, a matching slot that
                    // holds 10, and 20 items to place. Pass 0 moves 6 into that slot and leaves
                    // 14. Pass 1 puts the 14 into the first empty slot.
                    int limit = Math.min(64, output.getMaxStackSize());
                    int existing = current.isEmpty() ? 0 : current.getCount();
                    int headroom = limit - existing;
                    if (headroom <= 0) continue;
                    // The move never exceeds headroom, so it fits in an int.
                    int move = (int) Math.min(remaining, headroom);
                    ItemStack next = current.isEmpty() ? output.copy() : current.copy();
                    next.setCount(existing + move);
                    afterMain.set(index, next);
                    remaining -= move;
                }
            }
            if (remaining > 0L) return null;
        }
        return new Plan(beforeMain, beforeOffhand, afterMain, afterOffhand);
    }

    /**
     * Shrinks matching stacks in list order and returns what is still owed. With 5 owed and stacks
     * of 3 and 4, it takes 3, then 2, and returns 0.
     */
    private static long consume(List<ItemStack> stacks, ItemStack prototype, boolean exactNbt, long remaining) {
        for (ItemStack stack : stacks) {
            if (remaining == 0L) break;
            if (!ShopInventoryService.matchesItemCurrency(stack, prototype, exactNbt)) continue;
            int take = (int) Math.min(remaining, stack.getCount());
            stack.shrink(take);
            remaining -= take;
        }
        return remaining;
    }

    private static List<ItemStack> copy(List<ItemStack> stacks) {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack stack : stacks) copy.add(stack.copy());
        return copy;
    }

    private static boolean unchanged(List<ItemStack> actual, List<ItemStack> before) {
        // Slots are unchanged when both are empty, or when the counts are equal and the stacks
        // match under matchesItemCurrency with exact NBT.
        if (actual.size() != before.size()) return false;
        for (int index = 0; index < actual.size(); index++) {
            ItemStack currentStack = actual.get(index);
            ItemStack previous = before.get(index);
            boolean unchanged = (currentStack.isEmpty() && previous.isEmpty())
                    || (currentStack.getCount() == previous.getCount()
                    && ShopInventoryService.matchesItemCurrency(currentStack, previous, true));
            if (!unchanged) return false;
        }
        return true;
    }
}
