/*
 * Keeps one open shop view per player on the server, so that trade and refresh requests from that
 * player can be checked against the NPC's distance, dimension and identity and rate-limited.
 * register validates the interaction and stores a View under the player's UUID, replacing any
 * earlier one; the authorize methods look it up and drop views that have gone stale.
 * broadcastShopUpdate pushes a changed document to every live view backed by the same runtime
 * store. tick, once every 20 calls, groups the views by store, applies due restocks, saves and
 * resends, and retries a failed save 100 ticks later.
 */
package net.pelrevel.dce.core.shop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.level.ServerPlayer;

public final class ShopRuntimeViewTracker {
    private static final int RESTOCK_CHECK_INTERVAL_TICKS = 20;
    /**
     * Used both as the delay before a failed restock save is retried and as the minimum gap
     * between two save-failure messages to the same player.
     */
    private static final int SAVE_RETRY_TICKS = 100;
    private static final int TRADE_RATE_WINDOW_TICKS = 20;
    /**
     * Together with the window size, this allows at most 20 trade requests per view in any 20-tick
     * window.
     */
    private static final int MAX_TRADE_REQUESTS_PER_WINDOW = 20;
    private static final int REFRESH_COOLDOWN_TICKS = 20;
    /**
     * A radius of 12 blocks, squared so that it can be compared with distanceToSqr without a
     * square root.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQUARED = 12.0D * 12.0D;
    private static final Map<UUID, View> VIEWS = new ConcurrentHashMap<>();
    /**
     * One countdown shared by all views, not one per view; it is only decremented while at least
     * one view exists, because tick returns early on an empty map.
     */
    private static int ticksUntilRestockCheck = RESTOCK_CHECK_INTERVAL_TICKS;

    private ShopRuntimeViewTracker() {
    }

    /**
     * Returns false when the NPC cannot be found, is dead or is too far away. The dimension and
     * NPC UUID captured here let later valid() calls detect a dimension change or an entity id
     * that now points at a different NPC.
     */
    public static boolean register(ServerPlayer player, int entityId, String shopTarget, ShopDocument document) {
        if (player == null || document == null) {
            return false;
        }
        LivingEntity npc = ShopRuntimeStore.findNpc(player, entityId);
        if (!validInteraction(player, npc, null, null)) {
            return false;
        }
        View view = new View(player, entityId, ShopRuntimeStore.normalizeTarget(shopTarget),
                dimensionId(player), npc.getUUID());
        // Seeds the restock schedule, so the first restock check already has a next due time and a
        // clock mode to compare against.
        view.updateRestockSchedule(document, ShopRuntimeStore.restockTime(player, document));
        VIEWS.put(player.getUUID(), view);
        return true;
    }

    /**
     * When the shop cannot be loaded, nothing is registered and the caller is not told.
     */
    public static void register(ServerPlayer player, int entityId, String shopTarget) {
        ShopRuntimeStore.RuntimeShop runtimeShop = ShopRuntimeStore.load(player, entityId, shopTarget);
        if (runtimeShop != null) {
            register(player, entityId, shopTarget, runtimeShop.document());
        }
    }

    public static boolean authorizeTrade(ServerPlayer player, int entityId, String shopTarget) {
        View view = authorizedView(player, entityId, shopTarget);
        // A trade slot is consumed only when a matching live view exists.
        return view != null && view.consumeTradeRequest(ShopRuntimeStore.gameTime(player));
    }

    public static boolean authorizeRefresh(ServerPlayer player, int entityId, String shopTarget) {
        View view = authorizedView(player, entityId, shopTarget);
        return view != null && view.consumeRefreshRequest(ShopRuntimeStore.gameTime(player));
    }

    public static boolean hasAuthorizedView(ServerPlayer player, int entityId, String shopTarget) {
        return authorizedView(player, entityId, shopTarget) != null;
    }

    private static View authorizedView(ServerPlayer player, int entityId, String shopTarget) {
        if (player == null) {
            return null;
        }
        View view = VIEWS.get(player.getUUID());
        if (view == null) {
            return null;
        }
        // Stale views are dropped even when they belong to another shop.
        if (!view.valid()) {
            VIEWS.remove(player.getUUID(), view);
            return null;
        }
        if (!view.matches(entityId, shopTarget)) {
            return null;
        }
        return view;
    }

    public static void unregister(ServerPlayer player, int entityId, String shopTarget) {
        if (player == null) {
            return;
        }
        String target = ShopRuntimeStore.normalizeTarget(shopTarget);
        // Returning null from the remapping function deletes the entry. The entry is removed only
        // if it still matches this shop, so a late close for an old shop does not discard a newer
        // registration.
        VIEWS.computeIfPresent(player.getUUID(),
                (id, view) -> view.matches(entityId, target) ? null : view);
    }

    public static void releaseAll(ServerPlayer player) {
        if (player != null) {
            VIEWS.remove(player.getUUID());
        }
    }

    public static void broadcastShopUpdate(ServerPlayer anchor, int entityId, ShopDocument document, String shopTarget,
            RuntimeUpdateSender sender) {
        if (anchor == null || document == null || sender == null) {
            return;
        }
        String target = ShopRuntimeStore.normalizeTarget(shopTarget);
        View anchorView = VIEWS.get(anchor.getUUID());
        // Without a matching view for the anchor there is no store to fan out to, so only the
        // anchor receives the update, and its view for a different shop is discarded.
        if (anchorView == null || !anchorView.matches(entityId, target)) {
            if (anchorView != null) {
                VIEWS.remove(anchor.getUUID(), anchorView);
            }
            sender.send(anchor, entityId, document, target);
            return;
        }
        if (!anchorView.valid()) {
            VIEWS.remove(anchor.getUUID(), anchorView);
            sender.send(anchor, entityId, document, target);
            return;
        }

        boolean sent = false;
        // Iterates over a copy so that stale views can be removed from the map during the loop.
        for (View view : new ArrayList<>(VIEWS.values())) {
            if (!view.valid()) {
                VIEWS.remove(view.player.getUUID(), view);
                continue;
            }
            // The anchor's own view passes this check, so it is normally among the recipients.
            if (!anchorView.sameRuntimeStore(view)) {
                continue;
            }
            view.updateRestockSchedule(document, ShopRuntimeStore.restockTime(view.player, document));
            sender.send(view.player, view.entityId, document, view.shopTarget);
            sent = true;
        }
        // This covers the case where the anchor's view became invalid or was replaced between the
        // earlier check and the loop.
        if (!sent) {
            sender.send(anchor, entityId, document, target);
        }
    }

    public static void tick(RuntimeUpdateSender sender) {
        if (sender == null || VIEWS.isEmpty()) {
            return;
        }
        // Pre-decrement: starting from 20, the first 19 calls return here and the 20th call runs
        // the check, then the counter is reset.
        if (--ticksUntilRestockCheck > 0) {
            return;
        }
        ticksUntilRestockCheck = RESTOCK_CHECK_INTERVAL_TICKS;

        // ShopKey is a record, so views whose keys are equal share one list; the LinkedHashMap
        // keeps the groups in first-seen order.
        Map<ShopKey, List<View>> grouped = new LinkedHashMap<>();
        for (View view : new ArrayList<>(VIEWS.values())) {
            if (!view.valid()) {
                VIEWS.remove(view.player.getUUID(), view);
                continue;
            }
            grouped.computeIfAbsent(view.key(), key -> new ArrayList<>()).add(view);
        }

        for (Map.Entry<ShopKey, List<View>> entry : grouped.entrySet()) {
            applyDueRestockForViewGroup(entry.getValue(), sender);
        }
    }

    private static void applyDueRestockForViewGroup(List<View> views, RuntimeUpdateSender sender) {
        if (views == null || views.isEmpty()) {
            return;
        }
        // The first view supplies the clock, the loaded document and the previous time for the
        // whole group.
        View anchor = views.get(0);
        long checkTime = ShopRuntimeStore.restockTime(anchor.player, anchor.timeMode);
        // This must be read before restockDue runs, because restockDue overwrites lastRestockTime.
        // anyMatch stops at the first due view, so later views keep their old lastRestockTime.
        long previousTime = anchor.lastRestockTime;
        boolean due = views.stream().anyMatch(view -> view.restockDue(checkTime));
        if (!due) {
            return;
        }
        ShopRuntimeStore.RuntimeShop runtimeShop = ShopRuntimeStore.load(anchor.player, anchor.entityId, anchor.shopTarget);
        if (runtimeShop == null || runtimeShop.document() == null) {
            // If the shop can no longer be loaded, every view in the group is dropped rather than
            // left to be checked again.
            views.forEach(view -> VIEWS.remove(view.player.getUUID(), view));
            return;
        }
        ShopDocument document = runtimeShop.document();
        long gameTime = ShopRuntimeStore.restockTime(anchor.player, document);
        // The time correction runs only when the clock mode is unchanged since the anchor's
        // schedule was last recorded.
        if (gameTime < previousTime && anchor.timeMode == ShopRestockClock.of(document)) {
            if (document.restockClockChanged()) {
                ShopRestockClock.accountForObservedTime(document, previousTime, gameTime);
            } else {
                // The clock went backwards: shift the timers instead of charging a negative delta.
                ShopRestockClock.rebaseTimers(document, previousTime, gameTime);
            }
        }
        // When this returns false, nothing is saved or sent; the schedules are recomputed from the
        // document so that the next due time is refreshed.
        if (!ShopRestockService.applyDueRestocks(document, gameTime)) {
            views.forEach(view -> view.updateRestockSchedule(document,
                    ShopRuntimeStore.restockTime(view.player, document)));
            return;
        }
        if (!runtimeShop.save()) {
            // The schedules are deliberately not updated, so retryGameTime stays set and
            // restockDue waits for the retry time instead of the normal schedule.
            for (View view : views) {
                view.retryRestockAt(ShopRuntimeStore.gameTime(view.player) + SAVE_RETRY_TICKS);
                view.notifySaveFailure(ShopRuntimeStore.gameTime(view.player));
            }
            return;
        }
        for (View view : views) {
            view.updateRestockSchedule(document, ShopRuntimeStore.restockTime(view.player, document));
            sender.send(view.player, view.entityId, document, view.shopTarget);
        }
    }

    /**
     * A null dimensionId or npcId skips that comparison; register passes nulls because there is
     * nothing recorded yet to compare with.
     */
    private static boolean validInteraction(ServerPlayer player, LivingEntity npc, String dimensionId, UUID npcId) {
        return player != null && npc != null
                && player.serverLevel() != null
                && player.isAlive() && npc.isAlive()
                && (dimensionId == null || dimensionId.equals(dimensionId(player)))
                && (npcId == null || npcId.equals(npc.getUUID()))
                && player.distanceToSqr(npc) <= MAX_INTERACTION_DISTANCE_SQUARED;
    }

    private static String dimensionId(ServerPlayer player) {
        // Yields an empty string when the player has no level.
        return player != null && player.serverLevel() != null
                ? player.serverLevel().dimension().location().toString()
                : "";
    }

    /**
     * Returns the earliest nextGameTime among items that have restock configured and are below max
     * stock. An item with no positive nextGameTime counts as due now. For example, at gameTime
     * 300, items with 500 and 0 give min(500, 300) = 300. Long.MAX_VALUE means nothing is pending.
     */
    private static long earliestRestockGameTime(ShopDocument document, long gameTime) {
        if (document == null) {
            return Long.MAX_VALUE;
        }
        long earliest = Long.MAX_VALUE;
        for (JsonElement element : document.items()) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            if (!ShopRestockService.restockConfigured(item)
                    || ShopRestockService.stock(item) >= ShopRestockService.maxStock(item)) {
                continue;
            }
            long next = ShopDocument.longValue(ShopRestockService.restock(item), "nextGameTime", 0L);
            earliest = Math.min(earliest, next > 0L ? next : Math.max(0L, gameTime));
        }
        return earliest;
    }

    @FunctionalInterface
    public interface RuntimeUpdateSender {
        void send(ServerPlayer player, int entityId, ShopDocument document, String shopTarget);
    }

    /**
     * Bound shops are keyed by dimension and NPC UUID with an empty target; other shops are keyed
     * by the target alone. This matches the rule used in sameRuntimeStore.
     */
    private record ShopKey(boolean bound, String shopTarget, String dimensionId, UUID npcId) {
    }

    private static final class View {
        private final ServerPlayer player;
        private final int entityId;
        private final String shopTarget;
        private final String dimensionId;
        private final UUID npcId;
        /**
         * Long.MAX_VALUE means that no item is waiting to restock.
         */
        private long nextRestockGameTime = Long.MAX_VALUE;
        private long lastRestockTime;
        /**
         * Zero means no save retry is pending; retryRestockAt keeps the value at 1 or above so
         * that zero keeps this meaning.
         */
        private long retryGameTime;
        private ShopRestockClock timeMode = ShopRestockClock.REAL_TICKS;
        /**
         * Long.MIN_VALUE marks that no trade window has been opened yet.
         */
        private long tradeWindowStart = Long.MIN_VALUE;
        private int tradeRequests;
        private long lastRefreshGameTime = Long.MIN_VALUE;
        private long lastSaveFailureNotice = Long.MIN_VALUE;

        private View(ServerPlayer player, int entityId, String shopTarget, String dimensionId, UUID npcId) {
            this.player = player;
            this.entityId = entityId;
            this.shopTarget = shopTarget;
            this.dimensionId = dimensionId;
            this.npcId = npcId;
        }

        private boolean matches(int entityId, String shopTarget) {
            // The stored target was normalized at registration, so only the argument needs
            // normalizing here.
            return this.entityId == entityId && this.shopTarget.equals(ShopRuntimeStore.normalizeTarget(shopTarget));
        }

        private boolean valid() {
            // The NPC is looked up again by entity id on each call, and its UUID is compared, so a
            // reused entity id fails the check.
            LivingEntity currentNpc = ShopRuntimeStore.findNpc(player, entityId);
            return validInteraction(player, currentNpc, dimensionId, npcId);
        }

        private boolean consumeTradeRequest(long gameTime) {
            // A new window starts on the first request, when the clock moves backwards, or once 20
            // ticks have passed. For a window opened at 100, twenty requests in ticks 100 to 119
            // pass, a 21st at 110 is refused, and a request at 120 opens a new window.
            if (tradeWindowStart == Long.MIN_VALUE
                    || gameTime < tradeWindowStart
                    || gameTime - tradeWindowStart >= TRADE_RATE_WINDOW_TICKS) {
                tradeWindowStart = gameTime;
                tradeRequests = 0;
            }
            if (tradeRequests >= MAX_TRADE_REQUESTS_PER_WINDOW) {
                return false;
            }
            tradeRequests++;
            return true;
        }

        private boolean consumeRefreshRequest(long gameTime) {
            // One refresh per 20 ticks: with the last refresh at 100, a request at 119 is refused
            // and one at 120 passes. A time earlier than the last refresh, such as 90, always
            // passes.
            if (lastRefreshGameTime != Long.MIN_VALUE
                    && gameTime >= lastRefreshGameTime
                    && gameTime - lastRefreshGameTime < REFRESH_COOLDOWN_TICKS) {
                return false;
            }
            lastRefreshGameTime = gameTime;
            return true;
        }

        private boolean sameRuntimeStore(View other) {
            if (other == null) {
                return false;
            }
            boolean bound = ShopRuntimeStore.isBoundShopTarget(shopTarget);
            if (bound != ShopRuntimeStore.isBoundShopTarget(other.shopTarget)) {
                return false;
            }
            if (!bound) {
                return shopTarget.equals(other.shopTarget);
            }
            // Bound views share a store when they point at the same NPC UUID in the same
            // dimension, whatever their target strings are.
            return dimensionId.equals(other.dimensionId) && npcId.equals(other.npcId);
        }

        private ShopKey key() {
            if (ShopRuntimeStore.isBoundShopTarget(shopTarget)) {
                return new ShopKey(true, "", dimensionId, npcId);
            }
            return new ShopKey(false, shopTarget, "", null);
        }

        private void updateRestockSchedule(ShopDocument document, long gameTime) {
            this.nextRestockGameTime = earliestRestockGameTime(document, gameTime);
            this.lastRestockTime = gameTime;
            this.retryGameTime = 0L;
            this.timeMode = ShopRestockClock.of(document);
        }

        private boolean restockDue(long gameTime) {
            // While a retry is pending, the scheduled time is ignored and the player's raw game
            // time is compared with the retry time.
            if (retryGameTime > 0L) {
                return ShopRuntimeStore.gameTime(player) >= retryGameTime;
            }
            // Records the observed time as a side effect. A backwards jump counts as due whenever
            // any restock is scheduled.
            boolean rolledBack = gameTime < lastRestockTime;
            lastRestockTime = gameTime;
            return nextRestockGameTime != Long.MAX_VALUE && (rolledBack || gameTime >= nextRestockGameTime);
        }

        private void retryRestockAt(long gameTime) {
            retryGameTime = Math.max(1L, gameTime);
        }

        private void notifySaveFailure(long gameTime) {
            // Shows at most one failure message per 100 ticks per view; a clock that has moved
            // backwards lets the message through again.
            if (lastSaveFailureNotice != Long.MIN_VALUE
                    && gameTime >= lastSaveFailureNotice
                    && gameTime - lastSaveFailureNotice < SAVE_RETRY_TICKS) {
                return;
            }
            lastSaveFailureNotice = gameTime;
            player.displayClientMessage(DochiGameEditorText.literal(
                    "[system] shop restock save failed; retrying later."), false);
        }
    }
}
