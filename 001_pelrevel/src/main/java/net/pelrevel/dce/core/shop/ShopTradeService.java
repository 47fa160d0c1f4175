/*
 * Runs server-side shop trades: buying an offer, refreshing restocks, and selling from an
 * inventory slot. Each entry point loads the player's shop document through ShopRuntimeStore and
 * checks it against the request. Buying and refreshing first apply any due restocks and save them.
 * Buying reserves stock before any payment: it keeps a deep copy of the offer, writes the new
 * count and saves, and puts the copy back if payment or delivery fails. Buying pays by barter, by
 * the core currency system, or by a plain currency take. Selling pays through the core currency
 * system, an item-currency exchange, or a balance credit.
 */
package net.pelrevel.dce.core.shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.pelrevel.dce.core.currency.CurrencyPaymentService;
import net.pelrevel.dce.core.currency.CurrencySystemInventory;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Stateless holder of static trade entry points; the private constructor keeps it from being
 * instantiated.
 */
public final class ShopTradeService {

    private ShopTradeService() {
    }

    /**
     * shopId indexes the document's items array and qty is passed to the price quote. A null
     * player, an index out of range and a non-object entry all return ignored rather than an error
     * message.
     */
    public static ShopRuntimeResult buy(ServerPlayer player, int id, int shopId, int qty, String shop) {
        if (player == null) {
            return ShopRuntimeResult.ignored();
        }
        // Computed before loading so that a missing bound target is ignored quietly, while a
        // missing named shop reports its name.
        boolean externalRequested = ShopRuntimeStore.isBoundShopTarget(shop);
        ShopRuntimeStore.RuntimeShop stored = ShopRuntimeStore.load(player, id, shop);
        if (stored == null || stored.document() == null) {
            return externalRequested ? ShopRuntimeResult.ignored() : ShopRuntimeResult.fail("[system] shop JSON not found: " + shop);
        }
        ShopDocument doc = stored.document();
        long now = ShopRuntimeStore.restockTime(player, doc);
        // Due restocks are applied to the loaded document and saved before anything is validated.
        // If that save fails the trade stops, so no sale is based on a restock that was never
        // stored.
        boolean restocked = ShopRestockService.applyDueRestocks(doc, now);
        if (restocked && !stored.save()) {
            return ShopRuntimeResult.fail("[system] shop restock save failed; trade cancelled.");
        }
        if (!doc.buyEnabled()) return ShopRuntimeResult.fail("[system] this shop does not sell items.");
        if (shopId < 0 || shopId >= doc.items().size() || !doc.items().get(shopId).isJsonObject()) return ShopRuntimeResult.ignored();
        JsonObject item = doc.items().get(shopId).getAsJsonObject();
        ShopPriceCalculator.BuyQuote buyQuote = ShopPriceCalculator.buyQuote(item, qty);
        int stock = buyQuote.stock();
        // Only zero counts as sold out. A negative stock passes here and skips every reservation
        // block below, so such offers trade without stock changes and return ok instead of
        // okUpdate.
        if (stock == 0) return ShopRuntimeResult.fail("[system] item is out of stock.");
        // The template always has a count of one; the quantity actually delivered is
        // buyQuote.totalCount(), passed separately to each payment path.
        ItemStack template = ShopItemFactory.stackFromData(item, 1);
        if (template.isEmpty()) return ShopRuntimeResult.fail("[system] unknown shop item.");
        String itemName = ShopItemFactory.displayName(template, "item");
        // Barter offers never reach the currency paths. If prepare throws, the costs are reported
        // as invalid; if it returns null, the trade is reported as unavailable. Neither case has
        // touched stock yet.
        if (ShopBarterCosts.enabled(item)) {
            ShopBarterService.Plan barter;
            try {
                barter = ShopBarterService.prepare(player, item, buyQuote.quantity(), template, buyQuote.totalCount());
            } catch (RuntimeException invalidCost) {
                return ShopRuntimeResult.fail(DochiGameEditorText.translate("dochi_rpg_maker.shop.barter.invalid"));
            }
            if (barter == null) return ShopRuntimeResult.fail(DochiGameEditorText.translate("dochi_rpg_maker.shop.barter.unavailable"));
            JsonObject oldBarterItem = null;
            // Stock is reserved and saved before barter.commit runs. If the save fails, the deep
            // copy replaces the mutated item in memory, so the document matches what is on disk.
            if (stock > 0) {
                oldBarterItem = item.deepCopy();
                item.addProperty("stock", buyQuote.remainingStock());
                ShopRestockService.scheduleAfterStockChange(item, now);
                if (!stored.save()) {
                    doc.items().set(shopId, oldBarterItem);
                    return ShopRuntimeResult.fail("[system] shop stock save failed; trade cancelled.");
                }
            }
            // If the commit fails, the reserved stock is written back and saved. A failed restore
            // produces a message pointing to an administrator instead of the unavailable text.
            if (!barter.commit(player)) {
                boolean recovered = restoreReservedStock(stored, doc, shopId, oldBarterItem);
                return ShopRuntimeResult.fail(recovered
                        ? DochiGameEditorText.translate("dochi_rpg_maker.shop.barter.unavailable")
                        : "[system] trade recovery failed; contact an administrator.");
            }
            // okUpdate carries the changed document and target only when stock was reserved;
            // unlimited offers return a plain ok.
            return stock > 0
                    ? ShopRuntimeResult.okUpdate("[system] received " + itemName + " x" + buyQuote.totalCount() + ".", doc, stored.target())
                    : ShopRuntimeResult.ok("[system] received " + itemName + " x" + buyQuote.totalCount() + ".");
        }
        // The offer's buy currency is converted to a core payment. If the currency system
        // inventory handles it, that path runs in place of the fit check and insertStack below.
        CurrencyPaymentService.Payment corePayment = ShopCurrencyService.corePayment(ShopCurrencyService.buyCurrency(doc.root(), item));
        if (net.pelrevel.dce.core.currency.CurrencySystemInventory.handles(corePayment)) {
            // planDebit receives the price together with the template and count; a null receipt
            // means the debit cannot be planned, and nothing has changed at that point.
            net.pelrevel.dce.core.currency.CurrencySystemInventory.Receipt receipt = net.pelrevel.dce.core.currency.CurrencySystemInventory.planDebit(
                    player, corePayment, buyQuote.totalPrice(), template, buyQuote.totalCount());
            if (receipt == null) return ShopRuntimeResult.fail(DochiGameEditorText.translate("dochi.currency_system.transaction_failed"));
            JsonObject oldCurrencyItem = null;
            if (stock > 0) {
                oldCurrencyItem = item.deepCopy();
                item.addProperty("stock", buyQuote.remainingStock());
                ShopRestockService.scheduleAfterStockChange(item, now);
                if (!stored.save()) {
                    doc.items().set(shopId, oldCurrencyItem);
                    return ShopRuntimeResult.fail(DochiGameEditorText.translate("dochi.currency_system.transaction_failed"));
                }
            }
            if (!receipt.commit()) {
                // The restore result is not checked here; every failure on this path shows the
                // same transaction_failed text.
                restoreReservedStock(stored, doc, shopId, oldCurrencyItem);
                return ShopRuntimeResult.fail(DochiGameEditorText.translate("dochi.currency_system.transaction_failed"));
            }
            return stock > 0
                    ? ShopRuntimeResult.okUpdate(DochiGameEditorText.translate("dochi.currency_system.paid"), doc, stored.target())
                    : ShopRuntimeResult.ok(DochiGameEditorText.translate("dochi.currency_system.paid"));
        }
        // The fit check comes first, so a full inventory is rejected before any currency or stock
        // is touched.
        if (!ShopInventoryService.canFit(player.getInventory(), template, buyQuote.totalCount())) return ShopRuntimeResult.fail("[system] inventory is full.");
        ShopCurrencyService.Payment currency = ShopCurrencyService.buyCurrency(doc.root(), item);
        String currencyLabel = ShopCurrencyService.displayName(currency);
        // A zero total price skips both the currency validation and the balance check, so a free
        // offer trades even when its currency is invalid.
        if (buyQuote.totalPrice() > 0L && !currency.valid()) return ShopRuntimeResult.fail("[system] invalid shop currency: " + currency.error() + ".");
        if (buyQuote.totalPrice() > 0L && !ShopCurrencyService.canTake(player, currency, buyQuote.totalPrice())) return ShopRuntimeResult.fail("[system] need " + currencyLabel + " x" + buyQuote.totalPrice() + ".");
        JsonObject oldItem = null;
        if (stock > 0) {
            oldItem = item.deepCopy();
            item.addProperty("stock", buyQuote.remainingStock());
            ShopRestockService.scheduleAfterStockChange(item, now);
            if (!stored.save()) {
                doc.items().set(shopId, oldItem);
                return ShopRuntimeResult.fail("[system] shop stock save failed; trade cancelled.");
            }
        }
        // Payment is taken only after the reservation has been saved. If take fails, the stock is
        // restored and the message depends on whether that restore saved.
        if (buyQuote.totalPrice() > 0L && !ShopCurrencyService.take(player, currency, buyQuote.totalPrice())) {
            boolean recovered = restoreReservedStock(stored, doc, shopId, oldItem);
            return ShopRuntimeResult.fail(recovered
                    ? "[system] need " + currencyLabel + " x" + buyQuote.totalPrice() + "."
                    : "[system] payment failed and shop stock recovery failed; contact an administrator.");
        }
        if (!ShopInventoryService.insertStack(player, template, buyQuote.totalCount())) {
            // A free trade counts as refunded without a credit call. Success is reported only when
            // both the refund and the stock restore succeed.
            boolean refunded = buyQuote.totalPrice() <= 0L || ShopCurrencyService.credit(player, currency, buyQuote.totalPrice());
            boolean recovered = restoreReservedStock(stored, doc, shopId, oldItem);
            return ShopRuntimeResult.fail(refunded && recovered
                    ? "[system] inventory is full. Payment and stock were restored."
                    : "[system] trade recovery failed; contact an administrator.");
        }
        if (stock > 0) return ShopRuntimeResult.okUpdate("[system] received " + itemName + " x" + buyQuote.totalCount() + ".", doc, stored.target());
        return ShopRuntimeResult.ok("[system] received " + itemName + " x" + buyQuote.totalCount() + ".");
    }

    /**
     * Only applies due restocks. It returns okUpdate with an empty message when something was
     * restocked and saved, ok with an empty message when nothing was due, and fail when the save
     * fails.
     */
    public static ShopRuntimeResult refresh(ServerPlayer player, int id, String shop) {
        if (player == null) {
            return ShopRuntimeResult.ignored();
        }
        boolean externalRequested = ShopRuntimeStore.isBoundShopTarget(shop);
        ShopRuntimeStore.RuntimeShop stored = ShopRuntimeStore.load(player, id, shop);
        if (stored == null || stored.document() == null) {
            return externalRequested ? ShopRuntimeResult.ignored() : ShopRuntimeResult.fail("[system] shop JSON not found: " + shop);
        }
        ShopDocument doc = stored.document();
        if (ShopRestockService.applyDueRestocks(doc, ShopRuntimeStore.restockTime(player, doc))) {
            if (!stored.save()) return ShopRuntimeResult.fail("[system] shop restock save failed; refresh cancelled.");
            return ShopRuntimeResult.okUpdate("", doc, stored.target());
        }
        return ShopRuntimeResult.ok("");
    }

    /**
     * Unlike buy, a missing shop is always ignored, and no restocks are applied. shopId indexes
     * the document's "sellItems" array and slot names a main-inventory slot.
     */
    public static ShopRuntimeResult sell(ServerPlayer player, int id, int shopId, int slot, int qty, String shop) {
        if (player == null) return ShopRuntimeResult.ignored();
        ShopRuntimeStore.RuntimeShop stored = ShopRuntimeStore.load(player, id, shop);
        if (stored == null || stored.document() == null) return ShopRuntimeResult.ignored();
        ShopDocument doc = stored.document();
        if (!doc.sellEnabled()) return ShopRuntimeResult.fail("[system] this shop does not buy items.");
        ItemStack stack = ShopInventoryService.mainSlot(player.getInventory(), slot);
        if (stack == null || stack.isEmpty()) return ShopRuntimeResult.ignored();
        ResourceLocation itemId = DochiRegistryUtil.itemId(stack.getItem());
        if (itemId == null) return ShopRuntimeResult.ignored();
        // A single-item copy is taken before the slot stack can be shrunk, so the name shown at
        // the end does not depend on the possibly emptied slot stack.
        ItemStack soldItem = new ItemStack(stack.getItem());
        JsonObject offer = sellOffer(doc, shopId);
        // Checks again that the chosen offer still names this item and stack data, since the offer
        // list or the slot may have changed since the request was made.
        if (offer == null || !sellOfferMatches(offer, itemId.toString(), stack)) {
            return ShopRuntimeResult.fail("[system] selected sell offer no longer matches this item.");
        }
        ShopPriceCalculator.SellQuote sellQuote = ShopPriceCalculator.sellQuote(offer, qty, stack.getCount());
        int price = sellQuote.priceEach();
        if (price <= 0) return ShopRuntimeResult.fail("[system] no sell price for this item.");
        int amount = sellQuote.sellCount();
        // A positive price but a zero sell count means the quote found too few items for the
        // offer's unit size, so the unit count is reported.
        if (amount <= 0) return ShopRuntimeResult.fail("[system] this shop buys that item in stacks of " + sellQuote.unitCount() + ".");
        // The payout currency comes from the document root, not from the offer, so every sell
        // offer in a shop pays in the same currency.
        ShopCurrencyService.Payment currency = ShopCurrencyService.saleCurrency(doc.root());
        if (sellQuote.totalPayout() > 0L && !currency.valid()) {
            return ShopRuntimeResult.fail("[system] invalid shop currency: " + currency.error() + ".");
        }
        CurrencyPaymentService.Payment corePayout = ShopCurrencyService.corePayment(currency);
        if (net.pelrevel.dce.core.currency.CurrencySystemInventory.handles(corePayout)) {
            // planCredit receives the slot and sell count along with the payout; a null receipt
            // and a failed commit give the same failure message.
            net.pelrevel.dce.core.currency.CurrencySystemInventory.Receipt receipt = net.pelrevel.dce.core.currency.CurrencySystemInventory.planCredit(
                    player, corePayout, sellQuote.totalPayout(), slot, sellQuote.sellCount());
            if (receipt == null || !receipt.commit()) {
                return ShopRuntimeResult.fail(DochiGameEditorText.translate("dochi.currency_system.transaction_failed"));
            }
        } else if (currency.kind() == ShopCurrencySpec.Kind.ITEM) {
            ItemStack payoutTemplate = ShopItemFactory.currencyStack(currency.itemId(), currency.itemNbt());
            // Removing the sold items and giving the payout items happen in one exchange call,
            // which fails when the full payout cannot be received.
            if (!ShopInventoryService.exchangeStackForItemCurrency(player, stack, slot, sellQuote.sellCount(), payoutTemplate, sellQuote.totalPayout())) {
                return ShopRuntimeResult.fail("[system] cannot receive the full sale payout; inventory is full.");
            }
        } else {
            // Items are removed only after canCredit passes. If the credit still fails, the same
            // stack is grown back by the sold count and the inventory is synced to the client.
            if (!ShopCurrencyService.canCredit(player, currency, sellQuote.totalPayout())) {
                return ShopRuntimeResult.fail("[system] cannot receive the sale payout; balance limit reached.");
            }
            ShopInventoryService.shrinkStack(player, stack, sellQuote.sellCount());
            if (!ShopCurrencyService.credit(player, currency, sellQuote.totalPayout())) {
                stack.grow(sellQuote.sellCount());
                ShopInventoryService.syncPlayerInventory(player);
                return ShopRuntimeResult.fail("[system] sale payout failed; sold items were restored.");
            }
        }
        String itemName = ShopItemFactory.displayName(soldItem, itemId.toString());
        return ShopRuntimeResult.ok("[system] sold " + itemName + " x" + sellQuote.sellCount() + ".");
    }

    /**
     * Returns true when nothing was reserved, which is the null previous copy left by unlimited
     * offers. It returns false when the index no longer fits the items array, and otherwise
     * returns the result of the save.
     */
    private static boolean restoreReservedStock(
            ShopRuntimeStore.RuntimeShop stored,
            ShopDocument document,
            int shopId,
            JsonObject previous) {
        if (previous == null) return true;
        if (stored == null || document == null || shopId < 0 || shopId >= document.items().size()) return false;
        document.items().set(shopId, previous);
        return stored.save();
    }

    /**
     * Returns null for a null document, a negative or out-of-range index, or an entry that is not
     * a JSON object.
     */
    private static JsonObject sellOffer(ShopDocument doc, int shopId) {
        if (doc == null || shopId < 0) return null;
        JsonArray sellItems = ShopDocument.array(doc.root(), "sellItems");
        if (shopId >= sellItems.size()) return null;
        JsonElement element = sellItems.get(shopId);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * The item id must equal the offer's "item" string exactly. The offer's "nbt" string,
     * defaulting to empty, is then matched against the stack's data.
     */
    private static boolean sellOfferMatches(JsonObject offer, String expectedItemId, ItemStack inventoryStack) {
        if (offer == null || expectedItemId == null || expectedItemId.isBlank()) return false;
        if (!expectedItemId.equals(ShopDocument.string(offer, "item", ""))) return false;
        return DochiItemStackCompat.matchesStackData(inventoryStack, ShopDocument.string(offer, "nbt", ""));
    }
}
