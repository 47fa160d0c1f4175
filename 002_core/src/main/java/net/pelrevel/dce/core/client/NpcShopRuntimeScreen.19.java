package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.compat.CobbleDollarsCompat;
import net.pelrevel.dce.core.compat.NumismaticsCompat;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencySystemDefinition;
import net.pelrevel.dce.core.currency.CurrencySystemInventory;
import net.pelrevel.dce.core.shop.ShopCurrencyResolver;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.shop.ShopInventoryService;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
	private static final Map<String, String> SHOP_TEXT_CACHE = new HashMap<>();
	// Small direct-mapped cache of formatted amounts, indexed by a hash of the amount.
	private static final long[] FORMATTED_AMOUNT_KEYS = new long[64];
	private static final String[] FORMATTED_AMOUNT_VALUES = new String[64];

	private final RuntimeShopGui runtimeGui;
	private String runtimeShopTitle = "NPC Shop";
	private final Map<String, Long> framePhysicalCurrencyCounts = new HashMap<>();
	private String mode;
	private boolean sellQuantityFlyoutOpen;

	private Object cachedPhysicalCurrencyLevel;
	private long cachedPhysicalCurrencyTick = Long.MIN_VALUE;

	@Environment(EnvType.CLIENT)
	private record RuntimeRect(int x, int y, int w, int h) {}

	private long playerCurrencyAmount(ShopCurrencyResolver.Resolved payment) {
		if (payment == null || !payment.valid()) return 0L;
		// This check comes before the CURRENCY branch, so a CURRENCY payment whose definition is a
		// currency system is valued from inventory units, not from the HUD balance.
		if (payment.kind() == ShopCurrencySpec.Kind.NUMISMATICS
				|| payment.definition() != null && payment.definition().isCurrencySystem()) {
			Minecraft mc = Minecraft.getInstance();
			List<CurrencySystemDefinition.Unit> units =
					payment.kind() == ShopCurrencySpec.Kind.NUMISMATICS
					? NumismaticsCompat.units()
					: CurrencySystemDefinition.units(payment.definition());
			return CurrencySystemInventory.inventoryValue(
					mc == null || mc.player == null ? null : mc.player.getInventory(), units);
		}
		if (payment.kind() == ShopCurrencySpec.Kind.CURRENCY)
			return CurrencyHudOverlay.balanceForId(payment.currencyId());
		if (payment.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) {
			Minecraft minecraft = Minecraft.getInstance();
			return CobbleDollarsCompat.balance(minecraft == null ? null : minecraft.player);
		}
		// Physical item currencies are counted once per game tick and cached by logical key.
		String logicalKey = payment.logicalKey();
		Long cached = framePhysicalCurrencyCounts.get(logicalKey);
		if (cached != null) return cached;
		long amount = playerItemCurrencyAmount(payment.itemId(), payment.itemNbt());
		framePhysicalCurrencyCounts.put(logicalKey, amount);
		return amount;
	}

	/**
	 * Counts are cleared only when the level object or its game time changes. Level is compared by
	 * identity, so changing world clears the counts even at the same tick. With no level, the tick
	 * falls back to Long.MIN_VALUE, which matches the starting state.
	 */
	private void ensurePhysicalCurrencyCountCacheCurrent() {
		Minecraft minecraft = Minecraft.getInstance();
		Object level = minecraft == null ? null : minecraft.level;
		long gameTick = minecraft != null && minecraft.level != null
				? minecraft.level.getGameTime()
				: Long.MIN_VALUE;
		if (cachedPhysicalCurrencyLevel == level && cachedPhysicalCurrencyTick == gameTick) return;
		cachedPhysicalCurrencyLevel = level;
		cachedPhysicalCurrencyTick = gameTick;
		framePhysicalCurrencyCounts.clear();
	}

	private long playerItemCurrencyAmount(String itemId, String itemNbt) {
		ItemStack prototype = ShopItemFactory.currencyStack(itemId, itemNbt);
		if (prototype.isEmpty()) return 0L;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft != null && minecraft.player != null) {
			long count = 0L;
			Inventory inventory = minecraft.player.getInventory();
			// NBT is matched only when the payment names non-blank NBT; otherwise any stack of the
			// item counts.
			boolean matchNbt = itemNbt != null && !itemNbt.isBlank();
			count += countItem(inventory.items, prototype, matchNbt);
			count += countItem(inventory.offhand, prototype, matchNbt);
			return count;
		}
		return 0L;
	}

	private static long countItem(Iterable<ItemStack> stacks, ItemStack prototype, boolean matchNbt) {
		long count = 0L;
		for (ItemStack stack : stacks) {
			if (ShopInventoryService.matchesItemCurrency(stack, prototype, matchNbt))
				count += stack.getCount();
		}
		return count;
	}

	/**
	 * Non-positive inputs give 0, and a product past Integer.MAX_VALUE is clamped rather than
	 * wrapped.
	 */
	private static int safeMultiply(int value, int multiplier) {
		if (value <= 0 || multiplier <= 0) return 0;
		long result = (long) value * (long) multiplier;
		return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
	}

	/**
	 * Non-positive inputs give 0.
	 */
	private static long safeMultiplyLong(int value, int multiplier) {
		if (value <= 0 || multiplier <= 0) return 0L;
		try { return Math.multiplyExact((long) value, (long) multiplier); }
		catch (ArithmeticException ignored) { return Long.MAX_VALUE; }
	}

	/**
	 * Non-positive inputs count as zero. A sum that overflows saturates at Long.MAX_VALUE, so
	 * totals never wrap to a negative number.
	 */
	private static long safeAddLong(long left, long right) {
		if (left <= 0L) return Math.max(0L, right);
		if (right <= 0L) return left;
		long result = left + right;
		return result < 0L ? Long.MAX_VALUE : result;
	}

	private String currencyDisplayName(CurrencyDefinition definition, String itemId, String itemNbt) {
		if (definition != null && definition.isCurrencySystem())
			return CurrencySystemDefinition.unitName(definition);
		if (definition != null) {
			String translatedName = DochiGameEditorText.translateIfKey(
					definition.name(), definition.nameTranslationKey());
			return firstNonBlank(translatedName, definition.id(), itemId);
		}
		return displayName(currencyStack(null, itemId, itemNbt), itemId);
	}

	private String currencyDisplayName(ShopCurrencyResolver.Resolved payment) {
		// Numismatics gets an empty name, so runtimeMoneyText shows the bare amount.
		if (payment != null && payment.kind() == ShopCurrencySpec.Kind.NUMISMATICS) return "";
		if (payment != null && payment.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) return "CobbleDollars";
		return payment == null ? "currency" : currencyDisplayName(payment.definition(), payment.itemId(), payment.itemNbt());
	}

	/**
	 * The "CB" unit is what makes ownedAmountText append " CB".
	 */
	private String currencyUnit(ShopCurrencyResolver.Resolved payment) {
		return payment != null && payment.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS
				? "CB" : currencyDisplayName(payment);
	}

	private String shopTitle() { return runtimeShopTitle; }

	/**
	 * Buy and sell buttons fall back to the shared "action_button" text spec when the mode has no
	 * spec for their own role.
	 */
	private String componentText(String role, String key, String fallback) {
		String translatedFallback = shopText(key, fallback);
		if (runtimeGui == null) return translatedFallback;
		RuntimeTextSpec spec = runtimeGui.text(mode, role);
		if (spec == null && ("buy_button".equals(role) || "sell_button".equals(role)))
			spec = runtimeGui.text(mode, "action_button");
		return spec == null ? translatedFallback : spec.resolve(translatedFallback);
	}

	private static String shopText(String key, String fallback) {
		// The "\0" separator keeps pairs such as ("ab", "c") and ("a", "bc") apart. The cache is
		// static and never evicted, so it is shared by every screen. A null key is cached under ""
		// but still looked up as "...shop.null".
		String cacheKey = (key == null ? "" : key) + "\0" + (fallback == null ? "" : fallback);
		return SHOP_TEXT_CACHE.computeIfAbsent(cacheKey, ignored ->
				DochiGameEditorText.translateOrFallback("dochi_rpg_maker.runtime.shop." + key, fallback));
	}

	/**
	 * Negative amounts are shown as 0. Example: 1234567 has 7 digits, so (7 - 1) / 3 = 2
	 * separators and a first group of 7 % 3 = 1 digit, giving "1,234,567".
	 */
	private static String fullAmount(long amount) {
		long safeAmount = Math.max(0L, amount);
		// The mask works only because the table length is a power of two; folding the high 32 bits
		// into the low ones keeps large amounts from all landing in the slot of their low word. A
		// hash clash simply overwrites the slot.
		int cacheIndex = ((int) (safeAmount ^ (safeAmount >>> 32))) & (FORMATTED_AMOUNT_VALUES.length - 1);
		String cached = FORMATTED_AMOUNT_VALUES[cacheIndex];
		// The null check stops a never-filled slot, whose key still reads 0, from being taken as a
		// hit for amount 0.
		if (cached != null && FORMATTED_AMOUNT_KEYS[cacheIndex] == safeAmount) return cached;
		String digits = Long.toString(safeAmount);
		int separators = Math.max(0, (digits.length() - 1) / 3);
		if (separators == 0) {
			FORMATTED_AMOUNT_KEYS[cacheIndex] = safeAmount;
			FORMATTED_AMOUNT_VALUES[cacheIndex] = digits;
			return digits;
		}
		StringBuilder out = new StringBuilder(digits.length() + separators);
		int firstGroup = digits.length() % 3;
		// A length that divides by 3, such as 123456, starts with a full group: "123,456".
		if (firstGroup == 0) firstGroup = 3;
		out.append(digits, 0, firstGroup);
		for (int i = firstGroup; i < digits.length(); i += 3) {
			out.append(',').append(digits, i, i + 3);
		}
		String formatted = out.toString();
		FORMATTED_AMOUNT_KEYS[cacheIndex] = safeAmount;
		FORMATTED_AMOUNT_VALUES[cacheIndex] = formatted;
		return formatted;
	}

	private static String plainAmount(long amount) {
		return fullAmount(amount);
	}

	private static String amountForWidth(long amount, int maxChars) {
		return fullAmount(amount);
	}

	private static String ownedAmountText(long amount, String currencyUnit) {
		String formatted = amountForWidth(amount, 10);
		return "CB".equals(currencyUnit) ? formatted + " CB" : formatted;
	}

	private static String runtimeMoneyText(long amount, String currencyName) {
		String name = currencyName == null ? "" : currencyName.trim();
		return name.isEmpty() ? plainAmount(amount) : plainAmount(amount) + " " + name;
	}

	private static String nbtString(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return "";
		return DochiItemStackCompat.legacyTagString(stack);
	}

	/**
	 * A negative stock is shown as the translated word "all".
	 */
	private static String stockText(int stock) {
		return stock < 0 ? shopText("all", "all") : String.valueOf(stock);
	}

	/**
	 * Both limits negative means unlimited. Otherwise a negative stock shows as 0 and a negative
	 * max copies the stock: (-1, 10) gives "0/10" and (5, -1) gives "5/5".
	 */
	private static String stockLineText(int stock, int maxStock) {
		if (stock < 0 && maxStock < 0) return "∞";
		int safeStock = Math.max(0, stock);
		int safeMax = maxStock < 0 ? safeStock : Math.max(0, maxStock);
		return safeStock + "/" + safeMax;
	}

	private static String compactAmount(long amount) {
		long safe = Math.max(0L, amount);
		if (safe >= 1_000_000_000L) return compactUnit(safe, 1_000_000_000L, "b");
		if (safe >= 1_000_000L) return compactUnit(safe, 1_000_000L, "m");
		if (safe >= 1_000L) return compactUnit(safe, 1_000L, "k");
		return String.valueOf(safe);
	}

	/**
	 * Example: 1234567 with unit 1000000 gives whole 1 and decimal (12345670 / 1000000) % 10 = 2,
	 * so "1.2m". From 100 units up the decimal is dropped, so 150500 becomes "150k". A zero
	 * decimal is also dropped: 2000 becomes "2k".
	 */
	private static String compactUnit(long amount, long unit, String suffix) {
		long whole = amount / unit;
		long decimal = (amount * 10L / unit) % 10L;
		if (whole < 100L && decimal != 0L) return whole + "." + decimal + suffix;
		return whole + suffix;
	}

	private static String displayName(ItemStack stack, String fallback) {
		String cleanFallback = fallback == null ? "" : fallback.trim();
		// A fallback containing ":" is taken as an item id, so the stack's own hover name wins
		// over it.
		if (stack == null || stack.isEmpty()) return cleanFallback.isBlank() ? shopText("item", "Item") : cleanFallback;
		// A fallback that is not an item id is treated as an explicit display name.
		if (!cleanFallback.isBlank() && !cleanFallback.contains(":")) return cleanFallback;
		try {
			String value = stack.getHoverName().getString();
			return value == null || value.isBlank() ? firstNonBlank(cleanFallback, shopText("item", "Item")) : value;
		} catch (RuntimeException ignored) {
			return firstNonBlank(cleanFallback, shopText("item", "Item"));
		}
	}

	private static String displayName(ItemStack stack, JsonObject item) {
		String explicitName = ShopDocument.string(item, "name", "");
		String translatedName = DochiGameEditorText.translateIfKey(
				explicitName, ShopDocument.boolValue(item, "nameTranslationKey", false));
		return displayName(stack, translatedName);
	}

	private static void setBoxMaxLength(EditBox box, int maxLength) {
		box.setMaxLength(maxLength);
	}

	private static void setBoxBordered(EditBox box, boolean bordered) {
		box.setBordered(bordered);
	}

	private static void setBoxTextColor(EditBox box, int color) {
		box.setTextColor(color);
	}

	private static void setBoxTextColorUneditable(EditBox box, int color) {
		box.setTextColorUneditable(color);
	}

	private static void setBoxValue(EditBox box, String value) {
		box.setValue(value == null ? "" : value);
	}

	private static String getBoxValue(EditBox box) {
		return box == null ? "" : box.getValue();
	}

	private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
		return listener != null && listener.mouseClicked(mouseX, mouseY, button);
	}

	private static boolean invokeMouseScrolled(GuiEventListener listener, double mouseX, double mouseY, double delta) {
		// The scroll amount goes only to the vertical axis; the horizontal amount is always 0.
		return listener != null && listener.mouseScrolled(mouseX, mouseY, 0.0D, delta);
	}

	private boolean invokeMouseScrolledOnChildren(double mouseX, double mouseY, double delta) {
		for (GuiEventListener listener : children()) {
			if (invokeMouseScrolled(listener, mouseX, mouseY, delta)) return true;
		}
		return false;
	}

	/**
	 * Pending quantity edits are committed before focus moves, but only when focus changes to a
	 * different widget.
	 */
	private void invokeFocus(GuiEventListener listener) {
		GuiEventListener current = focusedWidget();
		if (current != listener) commitFocusedQuantityFields();
		for (GuiEventListener child : children()) setWidgetFocused(child, child == listener);
		setFocused(listener);
	}

	private void commitFocusedQuantityFields() {
		if (sellRowQuantityBoxFocused()) commitSellRowQuantityBox(true);
		// With the sell flyout open, the quantity box feeds the sell quantity instead of the buy
		// quantity.
		if (quantityBoxFocused()) {
			if (sellQuantityFlyoutOpen) sellQuantityFromBox();
			else commitQuantityBox();
		}
	}

	private static void setWidgetFocused(GuiEventListener listener, boolean focused) {
		if (listener != null) listener.setFocused(focused);
	}

	private GuiEventListener focusedWidget() {
		return getFocused();
	}

	/**
	 * The value is trimmed before parsing. Blank or malformed input gives the fallback rather than
	 * an exception.
	 */
	private static int parseInt(String value, int fallback) {
		if (value == null || value.isBlank()) return fallback;
		try { return Integer.parseInt(value.trim()); } catch (NumberFormatException ignored) { return fallback; }
	}

	private static String ensureJson(String value) {
		String clean = value == null ? "" : value.trim();
		// The ".json" test ignores case, and a blank value stays blank rather than becoming
		// ".json".
		if (clean.isBlank() || clean.toLowerCase(Locale.ROOT).endsWith(".json")) return clean;
		return clean + ".json";
	}

	/**
	 * Backslashes are turned into slashes before the prefixes are tested. Each prefix is stripped
	 * at most once and in this order, so "config\dochi_rpg_maker\gui\shop.json" becomes
	 * "shop.json".
	 */
	private static String stripGuiPrefix(String value) {
		String clean = value == null ? "" : value.trim().replace('\\', '/');
		while (clean.startsWith("./")) clean = clean.substring(2);
		String displayPrefix = "config/dochi_rpg_maker/";
		if (clean.startsWith(displayPrefix)) clean = clean.substring(displayPrefix.length());
		String legacyPrefix = "dochi_rpg_maker/";
		if (clean.startsWith(legacyPrefix)) clean = clean.substring(legacyPrefix.length());
		if (clean.startsWith("gui/")) clean = clean.substring("gui/".length());
		return clean;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static int parseHexColor(String value, int fallback) {
		int parsed = parseHexColorOrNegative(value);
		// The fallback is masked to 24 bits as well, so any alpha it carries is dropped.
		return parsed < 0 ? fallback & 0xFFFFFF : parsed;
	}

	/**
	 * Returns -1 when the value cannot be parsed. A parsed value is masked to 24 bits, so it is
	 * never negative and cannot be confused with -1.
	 */
	private static int parseHexColorOrNegative(String value) {
		String clean = value == null ? "" : value.trim();
		if (clean.startsWith("#")) clean = clean.substring(1);
		// An 8-digit value carries a leading alpha byte, which is dropped.
		if (clean.length() == 8) clean = clean.substring(2);
		if (clean.length() != 6) return -1;
		try { return Integer.parseInt(clean, 16) & 0xFFFFFF; } catch (NumberFormatException ignored) { return -1; }
	}

	/**
	 * The value returned is trimmed, and "" comes back when every value is null or blank.
	 */
	private static String firstNonBlank(String... values) {
		for (String value : values) {
			if (value != null && !value.isBlank()) return value.trim();
		}
		return "";
	}

	/**
	 * Any unrecognised or blank value means "stretch".
	 */
	private static String normalizeImageFit(String value) {
		String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		return switch (clean) {
			case "contain", "keep_ratio", "keep-ratio", "ratio" -> "contain";
			case "tile", "repeat" -> "tile";
			default -> "stretch";
		};
	}

	/**
	 * Both edges are inclusive, so a point exactly at x + width still counts as inside.
	 */
	private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
		return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
	}

	/**
	 * The comparisons are strict, so rectangles that only share an edge do not intersect.
	 */
	private static boolean intersects(RuntimeRect left, RuntimeRect right) {
		return left != null && right != null
				&& left.x() < right.x() + right.w()
				&& left.x() + left.w() > right.x()
				&& left.y() < right.y() + right.h()
				&& left.y() + left.h() > right.y();
	}

	@Environment(EnvType.CLIENT)
	private static final class RuntimeBuyItem {
		private final ItemStack stack;
		private final ShopCurrencyResolver.Resolved payment;
		private final ItemStack paymentStack;
		private final String paymentName;
		private final String paymentUnit;
		private final String name;
		private final String description;
		private final String searchText;
		private final int price;
		private final int stock;
		private final int maxStock;
		private final String stockLine;
		private final RuntimeStockTimerStyle timerStyle;

		/**
		 * Integer.MIN_VALUE never equals a clamped quantity, so the first update always computes
		 * the texts.
		 */
		private int renderedQuantity = Integer.MIN_VALUE;
		private long totalPrice;
		private String quantityText = "1";
		private String priceText = "0";

		private RuntimeBuyItem(ItemStack stack, ShopCurrencyResolver.Resolved payment,
				ItemStack paymentStack, String paymentName, String paymentUnit,
				String name, String description, String searchText, int price, int stock, int maxStock,
				String stockLine, RuntimeStockTimerStyle timerStyle) {
			this.stack = stack;
			this.payment = payment;
			this.paymentStack = paymentStack;
			this.paymentName = paymentName;
			this.paymentUnit = paymentUnit;
			this.name = name;
			this.description = description;
			this.searchText = searchText;
			this.price = price;
			this.stock = stock;
			this.maxStock = maxStock;
			this.stockLine = stockLine;
			this.timerStyle = timerStyle;
		}

		ItemStack stack() { return stack; }
		ShopCurrencyResolver.Resolved payment() { return payment; }
		ItemStack paymentStack() { return paymentStack; }
		String paymentName() { return paymentName; }
		String paymentUnit() { return paymentUnit; }
		String name() { return name; }
		String description() { return description; }
		String searchText() { return searchText; }
		int price() { return price; }
		int stock() { return stock; }
		int maxStock() { return maxStock; }
		String stockLine() { return stockLine; }
		RuntimeStockTimerStyle timerStyle() { return timerStyle; }

		// Recomputes the cached price texts only when the shown quantity changes.
		void updateRenderedQuantity(int quantity) {
			// Quantities below 1 are shown and priced as 1.
			int safeQuantity = Math.max(1, quantity);
			if (renderedQuantity == safeQuantity) return;
			renderedQuantity = safeQuantity;
			totalPrice = safeMultiplyLong(price, safeQuantity);
			quantityText = Integer.toString(safeQuantity);
			// Payment is read without a null check, so every buy item must carry one.
			priceText = payment.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS
					? runtimeMoneyText(totalPrice, paymentUnit)
					: plainAmount(totalPrice);
		}
	}

	@Environment(EnvType.CLIENT)
	private record RuntimeSellItem(ItemStack stack, String name, String searchText, int unit, int price) {}

	@Environment(EnvType.CLIENT)
	private record SelectedItem(String name, String summary, boolean insufficient) {}

	@Environment(EnvType.CLIENT)
	private record SellSummary(String text, boolean warning, long receive) {}

	@Environment(EnvType.CLIENT)
	private record TransactionLine(ItemStack stack, String name, String detail, String amountText, String currencyKey,
			String currencyName, long amount, boolean warning) {}

	@Environment(EnvType.CLIENT)
	private record TransactionTotal(String label, String amountText, boolean warning) {}

	@Environment(EnvType.CLIENT)
	private record TransactionSnapshot(List<TransactionLine> lines, TransactionTotal total) {}

	@Environment(EnvType.CLIENT)
	private record SellOfferRow(int sellItemIndex, JsonObject data, ItemStack displayStack, int sourceSlot,
			int ownedCount, int unit, int price, String name) {
		/**
		 * An offer is sellable only with a real source slot, a non-empty stack, and at least one
		 * full unit owned.
		 */
		boolean available() { return sourceSlot >= 0 && ownedCount >= unit && displayStack != null && !displayStack.isEmpty(); }
	}

	@Environment(EnvType.CLIENT)
	private record SellBasketEntry(int sellItemIndex, int sourceSlot, ItemStack stack, int count) {}

	@Environment(EnvType.CLIENT)
	private record InventorySlotHit(int x, int y, int width, int height, int index) {
		boolean contains(double mouseX, double mouseY) { return inside(mouseX, mouseY, x, y, width, height); }
	}

	@Environment(EnvType.CLIENT)
	private record BasketSlotHit(int x, int y, int width, int height, int index) {
		boolean contains(double mouseX, double mouseY) { return inside(mouseX, mouseY, x, y, width, height); }
	}

	@Environment(EnvType.CLIENT)
	private record SellOfferHit(int x, int y, int width, int height, int sellItemIndex, int sourceSlot) {
		boolean contains(double mouseX, double mouseY) { return inside(mouseX, mouseY, x, y, width, height); }
	}

	@Environment(EnvType.CLIENT)
	private record SellRowActionHit(int x, int y, int width, int height, int sellItemIndex, int sourceSlot,
			String action, int amount, boolean disabled) {
		boolean contains(double mouseX, double mouseY) { return inside(mouseX, mouseY, x, y, width, height); }
	}
}
