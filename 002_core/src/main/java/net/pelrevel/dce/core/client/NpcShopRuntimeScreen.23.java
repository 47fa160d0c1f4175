package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen
{
	/**
	 * Fixed length of 36 entries, allocated once per screen instance.
	 */
	private final SellBasketEntry[] sellBasket = new SellBasketEntry[36];

	@Environment(EnvType.CLIENT)
	private record RuntimeRect(int x, int y, int w, int h)
	{
	}

	@Environment(EnvType.CLIENT)
	private record RuntimeOverlay(RuntimeRect rect, RuntimeShopStyle style, int layer)
	{
	}

	@Environment(EnvType.CLIENT)
	private record RuntimeCustomElement(String type, JsonObject source, RuntimeRect rect, int layer)
	{
		private RuntimeCustomElement
		{
			// Copying the JSON keeps later edits to the parsed document from reaching a stored
			// element. A null source becomes an empty object, so readers never see null.
			source = source == null ? new JsonObject() : source.deepCopy();
		}
	}

	@Environment(EnvType.CLIENT)
	private record RuntimePagerMetrics(int choiceWidth, int choiceHeight, int choiceGapX, int choiceFieldWidth)
	{
	}

	@Environment(EnvType.CLIENT)
	private record RuntimeRowMetrics(int sourceWidth, int choiceStartX, int choiceStartY, int choiceGapX, int choiceGapY,
									 int choiceInfoGapX, int choiceStockPriceGapX, int choiceStockWidth, int choicePriceWidth, int choiceWidth,
									 int choiceHeight, int choiceFieldWidth, int sellChoiceWidth, int sellChoiceHeight, int sellChoiceFieldWidth,
									 int sellChoiceGapX, int sellChoiceGroupGapX,
									 int sellChoiceStepWidth, int sellChoiceAllWidth, int sellChoiceClearWidth, RuntimeStockTimerStyle stockTimerStyle)
	{
		RuntimeRowMetrics
		{
			// A missing timer style falls back to the defaults, so row metrics always carry a
			// non-null timer style.
			stockTimerStyle = stockTimerStyle == null ? RuntimeStockTimerStyle.defaults() : stockTimerStyle;
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class RuntimeShopGui
	{
		private final RuntimeRect pageSelector;
		private final RuntimeRect searchBar;
		private final RuntimeRect panel;
		private final RuntimeRect itemSlots;
		private final RuntimeRect itemDescription;
		private final RuntimeRect transactionViewer;
		private final RuntimeRect playerInventory;
		private final RuntimeRect npcRender;
		private final RuntimeRect currencyIcon;
		private final RuntimeRect currencyDisplay;
		private final RuntimeRect quantitySelector;
		private final RuntimeRect buyButton;
		private final RuntimeRect sellButton;
		private final RuntimeRect sellBasket;
		private final RuntimeRect closeButton;
		private final RuntimePagerMetrics pageSelectorMetrics;
		private final RuntimePagerMetrics quantitySelectorMetrics;

		@Environment(EnvType.CLIENT)
		private static final class RuntimeShopSection
		{
			/**
			 * Every slot is null here. The constructor still replaces the null collections and
			 * extras with empty values and normalizes the null list mode.
			 */
			static final RuntimeShopSection EMPTY = new RuntimeShopSection(null, null, null, null, null,
				null, null, null, null, null, null,
				null, null, null, null, null, null);
			final RuntimeRect pageSelector;
			final RuntimeRect searchBar;
			final RuntimeRect panel;
			final RuntimeRect itemSlots;
			final RuntimeRect itemDescription;
			final RuntimeRect transactionViewer;
			final RuntimeRect playerInventory;
			final RuntimeRect npcRender;
			final RuntimeRect currencyIcon;
			final RuntimeRect currencyDisplay;
			final RuntimeRect quantitySelector;
			final RuntimeRect buyButton;
			final RuntimeRect sellButton;
			final RuntimeRect sellBasket;
			final RuntimeRect closeButton;
			final RuntimePagerMetrics pageSelectorMetrics;
			final RuntimePagerMetrics quantitySelectorMetrics;
			final RuntimeRowMetrics itemSlotsMetrics;
			final String transactionViewerListMode;
			final Map<String, RuntimeShopStyle> styles;
			final Map<String, Integer> layers;
			final Set<String> vanillaButtonRoles;
			final List<RuntimeOverlay> overlays;
			final RuntimeShopExtras extras;

			RuntimeShopSection(RuntimeRect pageSelector, RuntimeRect searchBar, RuntimeRect panel,
							   RuntimeRect itemSlots, RuntimeRect itemDescription, RuntimeRect transactionViewer,
							   RuntimeRect playerInventory, RuntimeRect npcRender, RuntimeRect currencyIcon,
							   RuntimeRect currencyDisplay, RuntimeRect quantitySelector,
							   RuntimeRect buyButton, RuntimeRect sellButton, RuntimeRect sellBasket, RuntimeRect closeButton,
							   RuntimePagerMetrics pageSelectorMetrics, RuntimePagerMetrics quantitySelectorMetrics,
							   RuntimeRowMetrics itemSlotsMetrics, String transactionViewerListMode,
							   Map<String, RuntimeShopStyle> styles, Map<String, Integer> layers, Set<String> vanillaButtonRoles,
							   List<RuntimeOverlay> overlays, RuntimeShopExtras extras)
			{
				this.pageSelector = pageSelector;
				this.searchBar = searchBar;
				this.panel = panel;
				this.itemSlots = itemSlots;
				this.itemDescription = itemDescription;
				this.transactionViewer = transactionViewer;
				this.playerInventory = playerInventory;
				this.npcRender = npcRender;
				this.currencyIcon = currencyIcon;
				this.currencyDisplay = currencyDisplay;
				this.quantitySelector = quantitySelector;
				this.buyButton = buyButton;
				this.sellButton = sellButton;
				this.sellBasket = sellBasket;
				this.closeButton = closeButton;
				this.pageSelectorMetrics = pageSelectorMetrics;
				this.quantitySelectorMetrics = quantitySelectorMetrics;
				this.itemSlotsMetrics = itemSlotsMetrics;
				// This runs even for values passed in directly, such as the null from EMPTY, so
				// the stored mode is always normalized.
				this.transactionViewerListMode = normalizeTransactionListMode(transactionViewerListMode);
				// Styles and layers are copied into new mutable maps. Overlays and button roles
				// are copied too, so later changes to the caller's collections do not leak in.
				this.styles = styles == null ? new HashMap<>() : new HashMap<>(styles);
				this.layers = layers == null ? new HashMap<>() : new HashMap<>(layers);
				this.vanillaButtonRoles = vanillaButtonRoles == null ? Set.of()
					: new LinkedHashSet<>(vanillaButtonRoles);
				this.overlays = overlays == null ? List.of() : List.copyOf(overlays);
				this.extras = extras == null ? RuntimeShopExtras.EMPTY : extras;
			}

			/**
			 * Only rects, control rects and custom elements count. A section that has only styles,
			 * layers, texts or overlays reports false.
			 */
			boolean hasAny()
			{
				return this.pageSelector != null
					|| this.searchBar != null
					|| this.panel != null
					|| this.itemSlots != null
					|| this.itemDescription != null
					|| this.transactionViewer != null
					|| this.playerInventory != null
					|| this.npcRender != null
					|| this.currencyIcon != null
					|| this.currencyDisplay != null
					|| this.quantitySelector != null
					|| this.buyButton != null
					|| this.sellButton != null
					|| this.sellBasket != null
					|| this.closeButton != null
					|| !this.extras.controlRects.isEmpty()
					|| !this.extras.customElements.isEmpty();
			}

			RuntimeShopStyle style(String role)
			{
				// A blank role returns null without a lookup, the same as an unknown role.
				return role == null || role.isBlank() ? null : this.styles.get(role);
			}

			int layer(String role)
			{
				// Roles without a layer entry, and blank roles, sit at layer 0.
				return role == null || role.isBlank() ? 0 : this.layers.getOrDefault(role, 0);
			}

			/**
			 * The maximum starts at 0, so negative layers never lower it. For example, layers -3
			 * and 2 with an overlay at 5 give 5, and all-negative layers give 0.
			 */
			int maxLayer()
			{
				int maximum = 0;

				for (int layer : this.layers.values())
				{
					maximum = Math.max(maximum, layer);
				}

				for (RuntimeOverlay overlay : this.overlays)
				{
					maximum = Math.max(maximum, overlay.layer());
				}

				for (RuntimeCustomElement element : this.extras.customElements)
				{
					maximum = Math.max(maximum, element.layer());
				}

				return maximum;
			}

			boolean vanillaButton(String role)
			{
				if (role == null || role.isBlank() || this.vanillaButtonRoles.isEmpty())
				{
					return false;
				}

				// The role is trimmed and lowercased, then matched both as written and in its
				// normalized button form.
				String clean = role.trim().toLowerCase(Locale.ROOT);
				return this.vanillaButtonRoles.contains(clean) || this.vanillaButtonRoles.contains(normalizeButtonRole(clean));
			}

			RuntimeTextSpec text(String role)
			{
				// Keys are looked up trimmed and lowercase. fromJson stores them as lowercase
				// literals.
				return role == null ? null : this.extras.texts.get(role.trim().toLowerCase(Locale.ROOT));
			}

			RuntimeScrollbarStyle scrollbar(String role)
			{
				return role == null ? null : this.extras.scrollbars.get(role.trim().toLowerCase(Locale.ROOT));
			}

			RuntimeRect controlRect(String role)
			{
				return role == null ? null : this.extras.controlRects.get(role.trim().toLowerCase(Locale.ROOT));
			}

			RuntimeCurrencyDisplayStyle currencyDisplayStyle()
			{
				return this.extras.currencyDisplay == null ? RuntimeCurrencyDisplayStyle.defaults() : this.extras.currencyDisplay;
			}

			/**
			 * Elements are read in document order and the first match fills each slot, guarded by
			 * the null checks. The checks are not exclusive, so one element can fill several
			 * slots. Because ids are matched by substring, an id such as "quantity_page" fills
			 * both the page selector and the quantity selector.
			 */
			static RuntimeShopSection fromJson(JsonObject root, String targetSection, Set<String> vanillaButtons)
			{
				String target = runtimeShopSection(targetSection);
				RuntimeRect pageSelector = null;
				RuntimeRect searchBar = null;
				RuntimeRect panel = null;
				RuntimeRect itemSlots = null;
				RuntimeRect itemDescription = null;
				RuntimeRect transactionViewer = null;
				RuntimeRect playerInventory = null;
				RuntimeRect npcRender = null;
				RuntimeRect currencyIcon = null;
				RuntimeRect currencyDisplay = null;
				RuntimeRect quantitySelector = null;
				RuntimeRect buyButton = null;
				RuntimeRect sellButton = null;
				RuntimeRect sellBasket = null;
				RuntimeRect closeButton = null;
				RuntimePagerMetrics pageSelectorMetrics = null;
				RuntimePagerMetrics quantitySelectorMetrics = null;
				RuntimeRowMetrics itemSlotsMetrics = null;
				String transactionViewerListMode = "scroll";
				RuntimeShopStyle defaultStyle = RuntimeShopStyle.defaultStyle(root);
				Map<String, RuntimeShopStyle> styles = new HashMap<>();
				Map<String, Integer> layers = new HashMap<>();
				Set<String> vanillaButtonRoles = new LinkedHashSet<>();
				List<RuntimeOverlay> overlays = new ArrayList<>();
				Map<String, RuntimeRect> controlRects = new HashMap<>();
				Map<String, RuntimeTextSpec> texts = new HashMap<>();
				Map<String, RuntimeScrollbarStyle> scrollbars = new HashMap<>();
				List<RuntimeCustomElement> customElements = new ArrayList<>();
				RuntimeCurrencyDisplayStyle currencyDisplayStyle = null;
				String npcGeckoAnimation = "idle";
				// A layoutVersion of 13 or more selects the modern text contract. A missing or
				// lower version uses the older one.
				boolean modernTextContract = ShopDocument.intValue(root, "layoutVersion", 0) >= 13;

				JsonArray elements = ShopDocument.array(root, "elements");

				for (JsonElement element : elements)
				{
					if (element == null || !element.isJsonObject())
					{
						continue;
					}

					JsonObject object = element.getAsJsonObject();
					// The section is trimmed and lowercased before the comparison below.
					String rawSection = ShopDocument.string(object, "shopSection", "").trim().toLowerCase(Locale.ROOT);

					// Elements bound to another shop section are skipped; unbound ones apply to every section
					if (!rawSection.isBlank() && !target.equals(runtimeShopSection(rawSection)))
					{
						continue;
					}

					// Role, type and id are lowercased but not trimmed, so the matches below
					// compare against exact lowercase text.
					String role = ShopDocument.string(object, "shopRole", "").toLowerCase(Locale.ROOT);
					String type = ShopDocument.string(object, "type", "").toLowerCase(Locale.ROOT);
					String id = ShopDocument.string(object, "id", "").toLowerCase(Locale.ROOT);

					// The button policy is checked for every element in this section before any
					// slot matching, including overlays.
					if (buttonPolicyEnabled(vanillaButtons, id, target, rawSection))
					{
						addButtonPolicyRoles(vanillaButtonRoles, role, type, id);
					}

					RuntimeRect rect = elementRect(object, 1, 1);

					// Registered custom component types are collected before the overlay check.
					// This way they are kept even when they also match a built-in slot.
					if (GuiComponentClientRegistry.runtime(type, "npc_shop").isPresent())
					{
						// The layer comes from "z", falls back to "layerOrder", and then to 0.
						customElements.add(new RuntimeCustomElement(type, object, rect, ShopDocument.intValue(object, "z", ShopDocument.intValue(object, "layerOrder", 0))));
					}

					RuntimeShopStyle style = RuntimeShopStyle.fromElement(object, defaultStyle);
					RuntimeTextSpec textSpec = RuntimeTextSpec.fromElement(object, modernTextContract);

					// Overlays stop here and never claim a built-in slot.
					if ("overlay".equals(type))
					{
						overlays.add(new RuntimeOverlay(rect, style, ShopDocument.intValue(object, "z", ShopDocument.intValue(object, "layerOrder", 0))));
						continue;
					}

					if (panel == null && ("panel".equals(type) || id.contains("background") || id.contains("panel")))
					{
						panel = rect;
						putStyle(styles, "panel", style);
						putLayer(layers, "panel", object);
					}

					if (pageSelector == null && ("page_selector".equals(role) || "shop_page_selector".equals(type) || id.contains("page")))
					{
						pageSelector = rect;
						pageSelectorMetrics = pagerMetrics(object);
						putStyle(styles, "page_selector", style);
						putStyle(styles, "page_selector_button", RuntimeShopStyle.buttonFromElement(object, style));
						putLayer(layers, "page_selector", object);
					}

					if (searchBar == null && ("search_bar".equals(role) || "shop_search_bar".equals(type) || id.contains("search")))
					{
						searchBar = rect;
						putStyle(styles, "search_bar", style);
						putLayer(layers, "search_bar", object);
						putText(texts, "search_bar", textSpec);
					}

					if (itemSlots == null && ("item_slots".equals(role) || "item_slot".equals(type) || id.contains("shop_rows") || id.contains("item_slots") || id.contains("sellable")))
					{
						itemSlots = rect;
						itemSlotsMetrics = rowMetrics(object, rect);
						putStyle(styles, "item_slots", style);
						putStyle(styles, "item_slots_quantity_button", RuntimeShopStyle.quantityButtonFromElement(object, style));
						putStyle(styles, "item_slots_quantity_field", RuntimeShopStyle.quantityFieldFromElement(object, style));
						putLayer(layers, "item_slots", object);
						putLayer(layers, "item_slots_quantity_button", object);
						putLayer(layers, "item_slots_quantity_field", object);
						// putIfAbsent keeps the first item-slots element's scrollbar, matching the
						// first-wins rule for the rect.
						scrollbars.putIfAbsent("item_slots", RuntimeScrollbarStyle.fromElement(object, false));
					}

					if (itemDescription == null && ("item_description".equals(role) || "shop_item_description".equals(type) || id.contains("description")))
					{
						itemDescription = rect;
						putStyle(styles, "item_description", style);
						putLayer(layers, "item_description", object);
					}

					if (transactionViewer == null && ("transaction_viewer".equals(role) || "shop_transaction_viewer".equals(type) || id.contains("transaction_viewer") || id.contains("trade_preview")))
					{
						transactionViewer = rect;
						// The list mode is the first non-blank of transactionListMode,
						// previewListMode and listMode, and is normalized again by the
						// constructor.
						transactionViewerListMode = normalizeTransactionListMode(firstNonBlank(ShopDocument.string(object, "transactionListMode", ""),
							ShopDocument.string(object, "previewListMode", ""),
							ShopDocument.string(object, "listMode", "")));
						putStyle(styles, "transaction_viewer", style);
						putLayer(layers, "transaction_viewer", object);
						putText(texts, "transaction_viewer", textSpec);
						scrollbars.putIfAbsent("transaction_viewer", RuntimeScrollbarStyle.fromElement(object, true));
					}

					if (playerInventory == null && ("player_inventory".equals(role) || "player_inventory".equals(type) || id.contains("player_inventory")))
					{
						playerInventory = rect;
						putStyle(styles, "player_inventory", style);
						putLayer(layers, "player_inventory", object);
					}

					if (sellBasket == null && ("sell_basket".equals(role) || "sell_basket".equals(type) || id.contains("sell_basket") || id.contains("selected_items")))
					{
						sellBasket = rect;
						putStyle(styles, "sell_basket", style);
						putLayer(layers, "sell_basket", object);
					}

					// && binds tighter than ||. This means an explicit role, an "entity" type
					// whose id mentions npc or entity, or an id containing npc_render.
					if (npcRender == null && ("npc_render".equals(role) || "entity".equals(type) && (id.contains("npc") || id.contains("entity")) || id.contains("npc_render")))
					{
						npcRender = rect;
						// A blank or absent geckoAnimation keeps "idle".
						npcGeckoAnimation = firstNonBlank(ShopDocument.string(object, "geckoAnimation", ""), "idle");
						putStyle(styles, "npc_render", style);
						putLayer(layers, "npc_render", object);
					}

					if (currencyDisplay == null && ("currency_display".equals(role) || "currency_display".equals(type) || id.contains("currency_display") || id.contains("currency_amount")))
					{
						currencyDisplay = rect;
						putStyle(styles, "currency_display", style);
						putLayer(layers, "currency_display", object);
						putText(texts, "currency_display", textSpec);
						currencyDisplayStyle = RuntimeCurrencyDisplayStyle.fromElement(object);
					}

					if (currencyIcon == null && ("currency_icon".equals(role) || id.contains("currency_icon")))
					{
						currencyIcon = rect;
						putStyle(styles, "currency_icon", style);
						putLayer(layers, "currency_icon", object);
					}

					if (quantitySelector == null && ("quantity_selector".equals(role) || id.contains("quantity")))
					{
						quantitySelector = rect;
						quantitySelectorMetrics = pagerMetrics(object);
						putStyle(styles, "quantity_selector", style);
						putStyle(styles, "quantity_selector_button", RuntimeShopStyle.buttonFromElement(object, style));
						putLayer(layers, "quantity_selector", object);
					}

					boolean actionButton = "action_button".equals(role)
						|| "shop_action_button".equals(type)
						|| "action_button".equals(id)
						|| id.contains("action_button");

					// A shared action button stands in for both the buy and the sell button
					if (actionButton)
					{
						// The buy and sell rects are taken only if still unset. Once an action
						// button fills them, later buy_button or sell_button elements no longer
						// match, because their branches require a null rect.
						if (buyButton == null)
						{
							buyButton = rect;
						}

						if (sellButton == null)
						{
							sellButton = rect;
						}

						// Style, layer and text are recorded for all three roles on every
						// action-button match, even when the rects were already set.
						putStyle(styles, "buy_button", style);
						putStyle(styles, "sell_button", style);
						putStyle(styles, "action_button", style);
						putLayer(layers, "buy_button", object);
						putLayer(layers, "sell_button", object);
						putLayer(layers, "action_button", object);
						putText(texts, "action_button", textSpec);
						putText(texts, "buy_button", textSpec);
						putText(texts, "sell_button", textSpec);
					}

					if (buyButton == null && ("buy_button".equals(role) || "buy_button".equals(id) || id.contains("buy_button")))
					{
						buyButton = rect;
						putStyle(styles, "buy_button", style);
						putLayer(layers, "buy_button", object);
						putText(texts, "buy_button", textSpec);
					}

					if (sellButton == null && ("sell_button".equals(role) || "sell_button".equals(id) || id.contains("sell_button")))
					{
						sellButton = rect;
						putStyle(styles, "sell_button", style);
						putLayer(layers, "sell_button", object);
						putText(texts, "sell_button", textSpec);
					}

					if (closeButton == null && ("close_button".equals(role) || "close_button".equals(id) || id.contains("close_button")))
					{
						closeButton = rect;
						putStyle(styles, "close_button", style);
						putLayer(layers, "close_button", object);
						putText(texts, "close_button", textSpec);
					}

					boolean buyTab = "buy_tab_button".equals(role) || "shop_buy_tab_button".equals(type) || id.contains("buy_tab") || id.contains("buy_category");
					boolean sellTab = "sell_tab_button".equals(role) || "shop_sell_tab_button".equals(type) || id.contains("sell_tab") || id.contains("sell_category");

					// Tabs have no null guard. putIfAbsent keeps the first tab rect, while style,
					// layer and text are recorded on every match.
					if (buyTab)
					{
						controlRects.putIfAbsent("buy_tab_button", rect);
						putStyle(styles, "buy_tab_button", style);
						putLayer(layers, "buy_tab_button", object);
						putText(texts, "buy_tab_button", textSpec);
					}

					if (sellTab)
					{
						controlRects.putIfAbsent("sell_tab_button", rect);
						putStyle(styles, "sell_tab_button", style);
						putLayer(layers, "sell_tab_button", object);
						putText(texts, "sell_tab_button", textSpec);
					}
				}

				// These roles are added from the policy keys alone, after the loop, so they work
				// even when no element defines the control.
				addVirtualButtonPolicyRole(vanillaButtonRoles, vanillaButtons, target, "buy_tab_button");
				addVirtualButtonPolicyRole(vanillaButtonRoles, vanillaButtons, target, "sell_tab_button");
				addVirtualButtonPolicyRole(vanillaButtonRoles, vanillaButtons, target, "player_inventory_toggle");

				return new RuntimeShopSection(pageSelector, searchBar, panel, itemSlots, itemDescription,
					transactionViewer, playerInventory, npcRender, currencyIcon, currencyDisplay,
					quantitySelector, buyButton, sellButton, sellBasket, closeButton, pageSelectorMetrics,
					quantitySelectorMetrics, itemSlotsMetrics, transactionViewerListMode, styles, layers,
					vanillaButtonRoles, overlays, new RuntimeShopExtras(controlRects, texts, scrollbars, currencyDisplayStyle, customElements, npcGeckoAnimation));
			}

			/**
			 * A key enables an element by its bare id in any section, or as "section:id" for the
			 * target section. The any-section check applies only to elements with no shopSection.
			 * A blank id or an empty key set never enables anything.
			 */
			private static boolean buttonPolicyEnabled(Set<String> keys, String id, String target, String rawSection)
			{
				if (keys == null || keys.isEmpty() || id == null || id.isBlank())
				{
					return false;
				}

				// The id is trimmed here, unlike in fromJson, so padded ids still match their
				// keys.
				String cleanId = id.trim().toLowerCase(Locale.ROOT);
				String section = runtimeShopSection(target);
				return keys.contains(cleanId)
					|| keys.contains(section + ":" + cleanId)
					|| ((rawSection == null || rawSection.isBlank()) && containsAnySectionButtonPolicy(keys, cleanId));
			}

			/**
			 * Unlike buttonPolicyEnabled, the any-section check always applies, because there is
			 * no element section to restrict it. Null or empty inputs add nothing.
			 */
			private static void addVirtualButtonPolicyRole(Set<String> roles, Set<String> keys, String target, String role)
			{
				if (roles == null || keys == null || keys.isEmpty() || role == null || role.isBlank())
				{
					return;
				}

				String cleanRole = role.trim().toLowerCase(Locale.ROOT);
				String section = runtimeShopSection(target);

				if (keys.contains(cleanRole) || keys.contains(section + ":" + cleanRole) || containsAnySectionButtonPolicy(keys, cleanRole))
				{
					roles.add(cleanRole);
				}
			}

		}

	}

}
