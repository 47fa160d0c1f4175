package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.shop.ShopBarterCosts;
import net.pelrevel.dce.core.shop.ShopBarterService;
import net.pelrevel.dce.core.shop.ShopCurrencyResolver;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.shop.ShopInventoryService;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
	private final int entityId;
	private final RuntimeShopGui runtimeGui;
	private JsonArray runtimeItems = new JsonArray();
	private String runtimeShopCurrencyUnit = "currency";

	private final EditorHoverTextController moneyHover = new EditorHoverTextController();

	private final Map<Integer, Integer> itemQuantities = new HashMap<>();

	/**
	 * Insertion order keeps preview rows in the order items were added, and adding an index twice
	 * keeps one entry.
	 */
	private final Set<Integer> buyBasket = new LinkedHashSet<>();
	/**
	 * One slot per sell source, and a null entry means an empty slot.
	 */
	private final SellBasketEntry[] sellBasket = new SellBasketEntry[36];

	private String mode;
	private int selectedItemIndex;

	private Object cachedNpcLevel;
	/**
	 * Long.MIN_VALUE never equals a real game tick, so the first lookup always queries the level.
	 */
	private long cachedNpcLookupTick = Long.MIN_VALUE;

	private LivingEntity cachedNpcEntity;

	@Environment(EnvType.CLIENT)
	private record TransactionLine(ItemStack stack, String name, String detail, String amountText,
			String currencyKey, String currencyName, long amount, boolean warning) {}

	@Environment(EnvType.CLIENT)
	private record TransactionTotal(String label, String amountText, boolean warning) {}

	@Environment(EnvType.CLIENT)
	private record TransactionSnapshot(List<TransactionLine> lines, TransactionTotal total) {}

	@Environment(EnvType.CLIENT)
	private record SellBasketEntry(int sellItemIndex, int sourceSlot, ItemStack stack, int count) {}

	@Environment(EnvType.CLIENT)
	private record RuntimeRect(int x, int y, int w, int h) {}

	/**
	 * Draws the buy or sell preview panel. Returns the item stack under the cursor so the caller
	 * can show its tooltip, or the incoming tooltipStack when no row icon is hovered.
	 */
	private ItemStack drawTransactionViewer(GuiGraphics graphics, int mouseX, int mouseY, ItemStack tooltipStack) {
		if (!transactionViewerVisibleFromGui()) return tooltipStack;
		RuntimeRect rect = transactionViewerRect();
		// A missing or empty rectangle draws nothing, and the caller's tooltip stack passes
		// through unchanged.
		if (rect == null || rect.w <= 0 || rect.h <= 0) return tooltipStack;
		TransactionSnapshot snapshot = currentTransactionSnapshot();
		List<TransactionLine> lines = snapshot.lines();
		TransactionTotal total = snapshot.total();
		pushComponentLayer(graphics, "transaction_viewer");
		try {
			drawField(graphics, rect.x, rect.y, rect.w, rect.h, total.warning(), "transaction_viewer");
			String title = "sell".equals(mode)
					? componentText("transaction_viewer", "transaction_sell", "Sell Preview")
					: componentText("transaction_viewer", "transaction_buy", "Buy Preview");
			int footerH = transactionViewerFooterHeight();
			int rowTop = transactionViewerRowTop(rect);
			int rowH = transactionViewerRowHeight();
			int viewportHeight = transactionViewerViewportHeight(rect);
			normalizeTransactionViewerViewport(transactionContentHeight(lines), viewportHeight);
			boolean paged = transactionViewerPageMode();
			int titleRight = rect.x + rect.w - 8;
			// Page controls share the title row only when the content overflows, so the title is
			// narrowed just in that case.
			if (paged && transactionContentHeight(lines) > viewportHeight && viewportHeight > 0) titleRight = Math.min(titleRight, transactionViewerPageLeftRect(rect).x - 6);
			drawCompleteShopLabel(graphics, "transaction-title", title, new RuntimeRect(rect.x + 8, rect.y + 5, Math.max(1, titleRight - rect.x - 8), Math.max(1, rowTop - rect.y - 8)), 0xFFF1F5F9, 1.0f, false, false);
			if (paged) drawTransactionViewerPageControls(graphics, rect, transactionContentHeight(lines), viewportHeight, mouseX, mouseY);
			if (lines.isEmpty()) {
				String empty = shopText("transaction_empty", "No transaction selected.");
				drawCompleteShopLabel(graphics, "transaction-empty", empty, new RuntimeRect(rect.x + 8, rowTop + 4, Math.max(1, rect.w - 16), Math.max(1, viewportHeight - 8)), 0xFFAEB7C5, 1.0f, false, false);
			} else {
				int offset = transactionViewerPixelOffset(transactionContentHeight(lines), viewportHeight);
				// The region set here is released in the finally block, so it is closed even if a
				// row throws while drawing.
				graphics.enableScissor(rect.x + 4, rowTop, rect.x + rect.w - 4, rowTop + viewportHeight);
				try {
					for (int sourceIndex = 0; sourceIndex < lines.size(); sourceIndex++) {
						TransactionLine line = lines.get(sourceIndex);
						int rowY = rowTop + sourceIndex * rowH - offset;
						// Rows wholly outside the viewport are skipped. For example, with rowTop
						// 40, rowH 24 and offset 30, row 0 lands at y 10 and ends at 34, so it is
						// not drawn.
						if (rowY + rowH <= rowTop || rowY >= rowTop + viewportHeight) continue;
						boolean hovered = inside(mouseX, mouseY, rect.x + 4, rowY, rect.w - 8, rowH - 2);
						int fill = hovered ? rowSelectedColor("transaction_viewer", 0xCC, 0x243650) : rowFillColor("transaction_viewer", 0xCC, 0x20242C);
						int border = line.warning() ? 0xFFFF6B6B : (hovered ? 0xFF9DC5FF : 0xFF3A3F4A);
						if (!GuiSpriteComponentSkin.drawListCard(graphics, runtimeStyleRenderProfile(componentStyle("transaction_viewer")), rect.x + 4, rowY, rect.w - 8, rowH - 2, false, hovered)) {
							graphics.fill(rect.x + 4, rowY, rect.x + rect.w - 4, rowY + rowH - 2, fill);
							graphics.renderOutline(rect.x + 4, rowY, rect.w - 8, rowH - 2, border);
						}
						if (line.stack() != null && !line.stack().isEmpty()) {
							ItemRenderUtil.renderWithCount(graphics, font, line.stack(), rect.x + 8, rowY + 3);
							if (inside(mouseX, mouseY, rect.x + 8, rowY + 3, 16, 16)) {
								tooltipStack = line.stack();
							}
						}
						int textX = rect.x + 30;
						int textWidth = Math.max(1, rect.w - 54);
						int detailY = drawFlowText(graphics, line.name(), textX, rowY + 3, textWidth, line.warning() ? 0xFFFFB070 : rowTextColor("transaction_viewer", 0xF1F5F9));
						int amountY = drawFlowText(graphics, line.detail(), textX, detailY, textWidth, rowSubtextColor("transaction_viewer", 0xAEB7C5));
						if (NumismaticsMoneyUi.currencyKey(line.currencyKey()) && line.amount() > 0L) {
							int amountH = Math.min(Math.max(1, rowY + rowH - amountY - 2), NumismaticsMoneyUi.height(font, line.amountText(), textWidth));
							NumismaticsMoneyUi.draw(graphics, font, line.amountText(), textX, amountY, textWidth, amountH, line.warning() ? 0xFFFF6B6B : rowPriceColor("transaction_viewer", 0xA7FF70), -1);
							// The hover band is clamped to the viewport, so a partly scrolled
							// amount only hovers where it is visible. Its height can reach zero or
							// below when the amount text lies outside the viewport.
							int hoverTop = Math.max(amountY, rowTop);
							int hoverBottom = Math.min(amountY + amountH, rowTop + viewportHeight);
							NumismaticsMoneyUi.hover(moneyHover, textX, hoverTop, textWidth, hoverBottom - hoverTop);
						} else {
							drawFlowText(graphics, line.amountText(), textX, amountY, textWidth, line.warning() ? 0xFFFF6B6B : rowPriceColor("transaction_viewer", 0xA7FF70));
						}
					}
				} finally {
					graphics.disableScissor();
				}
				// Paged mode uses the page controls drawn above instead of a scrollbar.
				if (!paged) drawTransactionViewerScrollbar(graphics, rect, transactionContentHeight(lines), viewportHeight, mouseX, mouseY);
			}
			int footerY = rect.y + rect.h - footerH;
			graphics.fill(rect.x + 6, footerY - 2, rect.x + rect.w - 6, footerY - 1, 0x553A3F4A);
			// The total label takes a third of the inner width. For example, w 240 gives (240 -
			// 24) / 3 = 72.
			int labelWidth = Math.max(1, (rect.w - 24) / 3);
			drawCompleteShopLabel(graphics, "transaction-total-label", total.label(), new RuntimeRect(rect.x + 8, footerY + 3, labelWidth, Math.max(1, footerH - 6)), 0xFFAEB7C5, 1.0f, false, false);
			int amountX = rect.x + 16 + labelWidth;
			// The coin-style total is used only when at least one positive line is a Numismatics
			// currency and every positive line is one. Zero-amount lines do not count either way.
			boolean numismaticsTotal = lines.stream().anyMatch(line -> NumismaticsMoneyUi.currencyKey(line.currencyKey()) && line.amount() > 0L)
					&& lines.stream().filter(line -> line.amount() > 0L).allMatch(line -> NumismaticsMoneyUi.currencyKey(line.currencyKey()));
			if (numismaticsTotal) {
				drawNumismaticsAmount(graphics, total.amountText(), new RuntimeRect(amountX, footerY + 2, Math.max(1, rect.x + rect.w - 8 - amountX), Math.max(1, footerH - 4)), total.warning() ? 0xFFFF6B6B : rowPriceColor("transaction_viewer", 0xA7FF70), 1);
			} else {
				drawAutoFittedShopText(graphics, total.amountText(), amountX, footerY + 4, Math.max(1, rect.x + rect.w - 8 - amountX), Math.max(1, footerH - 6), total.warning() ? 0xFFFF6B6B : rowPriceColor("transaction_viewer", 0xA7FF70), 1.0f, true);
			}
		} finally {
			popComponentLayer(graphics);
		}
		return tooltipStack;
	}


	/**
	 * Indices that are out of range or not JSON objects are skipped. The check covers the whole
	 * basket, so materials shared between products are counted together.
	 */
	private boolean barterBasketAffordable(List<Integer> indices, JsonArray items) {
		List<JsonObject> products = new ArrayList<>();
		List<Integer> quantities = new ArrayList<>();
		for (int index : indices) {
			if (index < 0 || index >= items.size() || !items.get(index).isJsonObject()) continue;
			JsonObject item = items.get(index).getAsJsonObject();
			products.add(item);
			quantities.add(buyTransactionQuantity(index));
		}
		return barterAffordable(products, quantities);
	}

	/**
	 * Barter costs and plain item-currency prices are merged into one cost list and planned
	 * against the inventory at once. Non-item currencies add no cost. A missing player, an amount
	 * beyond int range, or any runtime exception yields false.
	 */
	private boolean barterAffordable(List<JsonObject> products, List<Integer> quantities) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) return false;
		try {
			List<ShopBarterCosts.Cost> costs = new ArrayList<>();
			for (int i = 0; i < products.size(); i++) {
				JsonObject product = products.get(i);
				List<ShopBarterCosts.Cost> productCosts;
				if (ShopBarterCosts.enabled(product)) {
					productCosts = ShopBarterCosts.read(product);
				} else {
					ShopCurrencyResolver.Resolved payment = resolvedBuyCurrency(product);
					int price = Math.max(0, ShopDocument.intValue(product, "price", 0));
					productCosts = payment.valid()
							&& payment.kind() == ShopCurrencySpec.Kind.ITEM && price > 0
									? List.of(new ShopBarterCosts.Cost(payment.itemId(), payment.itemNbt(), price))
									: List.of();
				}
				for (ShopBarterCosts.Cost cost : productCosts) {
					long amount = cost.amount(quantities.get(i));
					// Cost amounts are ints, so a larger total counts as unaffordable rather than
					// being truncated.
					if (amount > Integer.MAX_VALUE) return false;
					costs.add(new ShopBarterCosts.Cost(cost.item(), cost.nbt(), (int) amount));
				}
			}
			return ShopBarterService.plan(player.getInventory().items, player.getInventory().offhand, costs,
					1, ItemStack.EMPTY, 0L) != null;
		} catch (RuntimeException invalid) {
			return false;
		}
	}

	/**
	 * Counts the player's matching items across both inventory lists. NBT must match only when the
	 * cost names a non-blank NBT.
	 */
	private long barterOwned(ShopBarterCosts.Cost cost) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) return 0L;
		ItemStack prototype = ShopItemFactory.currencyStack(cost.item(), cost.nbt());
		long count = 0L;
		for (ItemStack stack : player.getInventory().items) {
			if (ShopInventoryService.matchesItemCurrency(stack, prototype, !cost.nbt().isBlank())) count += stack.getCount();
		}
		for (ItemStack stack : player.getInventory().offhand) {
			if (ShopInventoryService.matchesItemCurrency(stack, prototype, !cost.nbt().isBlank())) count += stack.getCount();
		}
		return count;
	}

	private List<TransactionLine> buyTransactionLines() {
		List<TransactionLine> lines = new ArrayList<>();
		JsonArray items = runtimeItems;
		List<Integer> indices = new ArrayList<>();
		// With an empty basket the preview shows only the selected item. It shows nothing when no
		// item is selected (index below 0).
		if (buyBasket.isEmpty()) {
			if (selectedItemIndex >= 0) indices.add(selectedItemIndex);
		} else {
			indices.addAll(buyBasket);
		}
		// Totals are built across all indices first, so each line warns against the combined
		// demand for its currency. For example, prices 30 and 40 in one currency with 50 owned
		// make both lines warn.
		Map<String, Long> currencyTotals = buyTransactionCurrencyTotals(indices, items);
		for (int itemIndex : indices) {
			if (itemIndex < 0 || itemIndex >= items.size() || !items.get(itemIndex).isJsonObject()) continue;
			JsonObject item = items.get(itemIndex).getAsJsonObject();
			int quantity = buyTransactionQuantity(itemIndex);
			if (quantity <= 0) continue;
			if (ShopBarterCosts.enabled(item)) {
				runtimeBuyItem(item).stack();
				try {
					// Affordability is judged for the whole basket, so every material line of a
					// barter product shares the same warning.
					boolean affordable = barterBasketAffordable(indices, items);
					for (ShopBarterCosts.Cost cost : ShopBarterCosts.read(item)) {
						ItemStack material = ShopItemFactory.currencyStack(cost.item(), cost.nbt());
						String name = ShopItemFactory.displayName(material, cost.item());
						long amount = cost.amount(quantity);
						long owned = barterOwned(cost);
						lines.add(new TransactionLine(material, name,
								shopText("barter_owned", "Owned") + " " + fullAmount(owned) + " / "
										+ shopText("unit", "unit") + " x" + cost.count(),
								"x" + fullAmount(amount), cost.key(), name, amount, !affordable));
					}
					continue;
				} catch (RuntimeException invalid) {
					// A barter cost that fails to read becomes one warning line with amount 0,
					// which keeps it out of the totals.
					lines.add(new TransactionLine(ItemStack.EMPTY, shopText("invalid_currency", "Invalid payment"),
							"", "!", "", "", 0, true));
					continue;
				}
			}
			RuntimeBuyItem runtimeItem = runtimeBuyItem(item);
			ItemStack stack = runtimeItem.stack();
			// The received count is at least 1 per unit. For example, count 16 at quantity 3 gives
			// 48.
			int receiveCount = safeMultiply(Math.max(1, ShopDocument.intValue(item, "count", 1)), quantity);
			int price = Math.max(0, ShopDocument.intValue(item, "price", 0));
			long amount = safeMultiplyLong(price, quantity);
			ShopCurrencyResolver.Resolved payment = runtimeItem.payment();
			String currencyKey = payment.logicalKey();
			String currencyName = runtimeItem.paymentUnit();
			long owned = playerCurrencyAmount(payment);
			// Free items never warn. When the key is blank and absent from the totals, the line's
			// own amount is compared instead.
			boolean warning = price > 0 && (!payment.valid() || owned < currencyTotals.getOrDefault(currencyKey, amount));
			String detail = "x" + fullAmount(receiveCount) + " / " + shopText("unit_price", "unit") + " "
					+ runtimeMoneyText(price, currencyName);
			String amountText = price <= 0 ? shopText("free", "free") : runtimeMoneyText(amount, currencyName);
			lines.add(new TransactionLine(copyWithCount(stack, Math.max(1, receiveCount)), runtimeItem.name(), detail, amountText, currencyKey, currencyName, amount, warning));
		}
		return lines;
	}

	private Map<String, Long> buyTransactionCurrencyTotals(List<Integer> indices, JsonArray items) {
		Map<String, Long> totals = new HashMap<>();
		for (int itemIndex : indices) {
			if (itemIndex < 0 || itemIndex >= items.size() || !items.get(itemIndex).isJsonObject()) continue;
			JsonObject item = items.get(itemIndex).getAsJsonObject();
			// Barter products are left out here because their costs are checked by the barter
			// plan.
			if (ShopBarterCosts.enabled(item)) continue;
			int quantity = buyTransactionQuantity(itemIndex);
			int price = Math.max(0, ShopDocument.intValue(item, "price", 0));
			if (quantity <= 0 || price <= 0) continue;
			String currencyKey = resolvedBuyCurrency(item).logicalKey();
			if (currencyKey.isBlank()) continue;
			long amount = safeMultiplyLong(price, quantity);
			totals.put(currencyKey, safeAddLong(totals.getOrDefault(currencyKey, 0L), amount));
		}
		return totals;
	}

	private int buyTransactionQuantity(int itemIndex) {
		// The selected item's quantity comes from the input box, and other basket items default to
		// 1. Both are clamped.
		int quantity = itemIndex == selectedItemIndex ? quantityFromBox(false) : itemQuantities.getOrDefault(itemIndex, 1);
		return clampedBuyQuantity(itemIndex, quantity);
	}

	private TransactionTotal buyTransactionTotal(List<TransactionLine> lines) {
		if (lines.isEmpty()) return new TransactionTotal(shopText("pay", "Pay"), shopText("none", "None"), false);
		Map<String, Long> totals = new HashMap<>();
		Map<String, String> names = new HashMap<>();
		boolean warning = false;
		for (TransactionLine line : lines) {
			warning |= line.warning();
			// Barter lines carry a per-material key, so materials total separately from
			// currencies.
			if (line.amount() <= 0L || line.currencyKey() == null || line.currencyKey().isBlank()) continue;
			totals.put(line.currencyKey(), safeAddLong(totals.getOrDefault(line.currencyKey(), 0L), line.amount()));
			names.putIfAbsent(line.currencyKey(), line.currencyName());
		}
		// With no positive amounts, any warning means an invalid payment. Otherwise the purchase
		// is free.
		if (totals.isEmpty()) return new TransactionTotal(shopText("pay", "Pay"), warning ? shopText("invalid_currency", "invalid currency") : shopText("free", "free"), warning);
		if (totals.size() == 1) {
			Map.Entry<String, Long> entry = totals.entrySet().iterator().next();
			return new TransactionTotal(shopText("pay", "Pay"), runtimeMoneyText(entry.getValue(), names.get(entry.getKey())), warning);
		}
		// Several keys that all start with "item:" are shown as a material count. Any other mix is
		// shown as mixed currencies.
		boolean materials = totals.keySet().stream().allMatch(key -> key.startsWith("item:"));
		return new TransactionTotal(shopText("pay", "Pay"), materials
				? shopText("barter_materials", "Materials") + " " + totals.size()
				: shopText("mixed_currencies", "mixed currencies"), warning);
	}

	private List<TransactionLine> sellTransactionLines() {
		List<TransactionLine> lines = new ArrayList<>();
		ShopCurrencyResolver.Resolved payment = resolvedShopCurrency();
		String currencyKey = payment.logicalKey();
		String currencyName = runtimeShopCurrencyUnit;
		for (SellBasketEntry entry : sellBasket) {
			if (entry == null || entry.count() <= 0) continue;
			int unit = sellUnitCount(entry.sellItemIndex(), entry.stack());
			int price = sellPriceEach(entry);
			long amount = sellReceiveFor(entry);
			// A sell line warns when it has no price or the shop currency is invalid.
			boolean warning = price <= 0 || !payment.valid();
			String detail = "x" + fullAmount(entry.count()) + " / " + shopText("unit", "unit") + " x" + fullAmount(unit);
			String amountText = !payment.valid() ? shopText("invalid_currency", "invalid currency") : price <= 0 ? shopText("no_price", "no price") : runtimeMoneyText(amount, currencyName);
			ItemStack stack = copyWithCount(entry.stack(), entry.count());
			lines.add(new TransactionLine(stack, displayName(entry.stack(), ""), detail, amountText, currencyKey, currencyName, amount, warning));
		}
		return lines;
	}

	private TransactionTotal sellTransactionTotal(List<TransactionLine> lines) {
		if (lines.isEmpty()) return new TransactionTotal(shopText("receive", "receive"), shopText("none", "None"), false);
		long total = 0L;
		ShopCurrencyResolver.Resolved payment = resolvedShopCurrency();
		boolean warning = !payment.valid();
		String currencyName = runtimeShopCurrencyUnit;
		for (TransactionLine line : lines) {
			warning |= line.warning();
			// Warning lines are left out of the sum. Any warning replaces the shown total anyway,
			// with invalid currency taking precedence over a missing price.
			if (!line.warning()) total = safeAddLong(total, line.amount());
		}
		String amount = !payment.valid() ? shopText("invalid_currency", "invalid currency") : warning ? shopText("contains_no_sell_price", "contains item with no sell price") : runtimeMoneyText(total, currencyName);
		return new TransactionTotal(shopText("receive", "receive"), amount, warning);
	}

	private void drawNpcRender(GuiGraphics graphics, int mouseX, int mouseY) {
		RuntimeRect rect = npcRenderRect();
		if (rect == null) return;
		pushComponentLayer(graphics, "npc_render");
		try {
			drawField(graphics, rect.x, rect.y, rect.w, rect.h, false, "npc_render");
			LivingEntity entity = currentNpcEntity();
			if (entity == null) {
				String label = "NPC";
				graphics.drawString(font, label, rect.x + Math.max(4, (rect.w - font.width(label)) / 2), rect.y + Math.max(6, rect.h / 2 - 4), 0xFFAEB7C5, false);
				// The return inside try still pops the component layer through the finally block.
				return;
			}
			// Falls back to "idle" when no runtime GUI is present.
			renderEntityInElementBounds(graphics, rect.x + 4, rect.y + 4, rect.x + rect.w - 4, rect.y + rect.h - 4, mouseX, mouseY, entity, runtimeGui == null ? "idle" : runtimeGui.npcGeckoAnimation(mode));
		} finally {
			popComponentLayer(graphics);
		}
	}

	// The entity lookup is cached per level and game tick.
	private LivingEntity currentNpcEntity() {
		Minecraft minecraft = Minecraft.getInstance();
		// Clearing the cache here keeps an entity from a previous level from being returned later.
		if (minecraft == null || minecraft.level == null) {
			cachedNpcLevel = null;
			cachedNpcLookupTick = Long.MIN_VALUE;
			cachedNpcEntity = null;
			return null;
		}
		Object level = minecraft.level;
		long gameTick = minecraft.level.getGameTime();
		// The level is compared by identity, so switching levels misses the cache even at an equal
		// tick.
		if (cachedNpcLevel == level && cachedNpcLookupTick == gameTick) return cachedNpcEntity;
		Entity entity = minecraft.level.getEntity(entityId);
		cachedNpcLevel = level;
		cachedNpcLookupTick = gameTick;
		// A missing or non-living entity caches as null, so the lookup is not repeated within the
		// same tick.
		cachedNpcEntity = entity instanceof LivingEntity living ? living : null;
		return cachedNpcEntity;
	}

}
