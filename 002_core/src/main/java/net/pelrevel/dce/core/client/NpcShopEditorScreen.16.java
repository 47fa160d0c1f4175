package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.shop.ShopDocument;

@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {

	/** Scaled placement of the shop stage inside a preview area. */
	@Environment(EnvType.CLIENT)
	private record PreviewFrame(int x, int y, int width, int height, double scale) {
		PreviewRect rect(PreviewGuiElement element) {
			// Each side is at least 1, so zero-width or very small elements still get a visible
			// rect at small scales.
			return new PreviewRect(x + (int) Math.round(element.x() * scale), y + (int) Math.round(element.y() * scale),
					Math.max(1, (int) Math.round(element.w() * scale)), Math.max(1, (int) Math.round(element.h() * scale)));
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class PreviewShopGui {
		private final int stageWidth;
		private final int stageHeight;
		private final List<PreviewGuiElement> elements;

		private PreviewShopGui(int stageWidth, int stageHeight, List<PreviewGuiElement> elements) {
			this.stageWidth = Math.max(1, stageWidth);
			this.stageHeight = Math.max(1, stageHeight);
			this.elements = elements == null ? List.of() : List.copyOf(elements);
		}

		/** Fits the stage into the given area, keeping its aspect ratio and centering it. */
		private PreviewFrame frame(int x, int y, int width, int height) {
			double scale = Math.min((double) width / stageWidth, (double) height / stageHeight);
			// The clamp can override the fit: below 0.05 the frame is bigger than the area and the
			// offset below becomes 0, pinning it to the top-left corner. Example: an 800x450 stage
			// in a 400x300 area gets scale min(0.5, 0.667) = 0.5, a 400x225 frame and a y offset
			// of 37.
			scale = Math.max(0.05, Math.min(6.0, scale));
			int frameW = Math.max(1, (int) Math.round(stageWidth * scale));
			int frameH = Math.max(1, (int) Math.round(stageHeight * scale));
			return new PreviewFrame(x + Math.max(0, (width - frameW) / 2), y + Math.max(0, (height - frameH) / 2),
					frameW, frameH, scale);
		}

		private static PreviewShopGui fromJson(JsonObject root, String mode) {
			if (root == null) return null;
			JsonObject stage = ShopDocument.object(root, "stage");
			// Width and height are clamped after the defaults apply, so out-of-range stage sizes
			// still give a usable frame.
			int stageWidth = NpcShopEditorScreen.clamp(ShopDocument.intValue(stage, "width", 800), 320, 1600);
			int stageHeight = NpcShopEditorScreen.clamp(ShopDocument.intValue(stage, "height", 450), 240, 1200);
			List<PreviewGuiElement> elements = new ArrayList<>();
			JsonArray array = ShopDocument.array(root, "elements");
			for (JsonElement element : array) {
				if (element != null && element.isJsonObject()) {
					JsonObject object = element.getAsJsonObject();
					PreviewGuiElement draft = PreviewGuiElement.fromJson(object);
					String section = ShopDocument.string(object, "shopSection", "").trim();
					// Search bars bound to another shop section are not shown in this mode.
					if (draft.searchBar() && !section.isBlank() && !section.equalsIgnoreCase(mode)) continue;
					elements.add(draft);
				}
			}
			// Ascending z, so later entries draw over earlier ones. List.sort is stable, so
			// elements with equal z keep their document order.
			elements.sort(Comparator.comparingInt(PreviewGuiElement::z));
			return new PreviewShopGui(stageWidth, stageHeight, elements);
		}
	}

	@Environment(EnvType.CLIENT)
	private record PreviewGuiElement(String id, String type, String role, int x, int y, int w, int h, int z,
			int opacity, String fill, String border, String text, boolean textTranslationKey) {
		private static PreviewGuiElement fromJson(JsonObject object) {
			// The id, type and role are lowercased so the role checks below can compare against
			// lowercase literals.
			String id = ShopDocument.string(object, "id", "").toLowerCase(Locale.ROOT);
			String type = ShopDocument.string(object, "type", "").toLowerCase(Locale.ROOT);
			String role = ShopDocument.string(object, "shopRole", "").toLowerCase(Locale.ROOT);
			// fillOpacity wins over opacity, with 74 used when both are absent. The result is
			// clamped to 0..100.
			int opacity = NpcShopEditorScreen.clamp(ShopDocument.intValue(object, "fillOpacity",
					ShopDocument.intValue(object, "opacity", 74)), 0, 100);
			return new PreviewGuiElement(id, type, role,
					ShopDocument.intValue(object, "x", 0),
					ShopDocument.intValue(object, "y", 0),
					Math.max(1, ShopDocument.intValue(object, "w", 80)),
					Math.max(1, ShopDocument.intValue(object, "h", 24)),
					ShopDocument.intValue(object, "z", 0),
					opacity,
					NpcShopEditorScreen.firstNonBlank(ShopDocument.string(object, "fillColor", ""),
							ShopDocument.string(object, "fill", "")),
					NpcShopEditorScreen.firstNonBlank(ShopDocument.string(object, "borderColor", ""),
							ShopDocument.string(object, "border", "")),
					ShopDocument.string(object, "text", ""),
					ShopDocument.boolValue(object, "textTranslationKey", false));
		}

		private boolean itemSlots() {
			return "item_slots".equals(role) || "shop_rows".equals(id)
					|| "item_slot".equals(type) && (role.isBlank() || "item_slots".equals(role));
		}

		private boolean itemDescription() {
			return "item_description".equals(role) || "shop_item_description".equals(type) || id.contains("description");
		}

		private boolean pageSelector() {
			return "page_selector".equals(role) || "shop_page_selector".equals(type) || id.contains("page_selector")
					|| id.contains("page_nav");
		}

		private boolean searchBar() {
			return "search_bar".equals(role) || "shop_search_bar".equals(type) || id.contains("search");
		}

		private boolean quantitySelector() {
			return "quantity_selector".equals(role) || id.contains("quantity");
		}

		private boolean buyButton() {
			return "action_button".equals(role) || "shop_action_button".equals(type) || "buy_button".equals(role)
					|| "shop_buy_button".equals(type) || id.contains("action_button") || id.contains("buy_button")
					|| "buy".equalsIgnoreCase(text);
		}

		private boolean currencyIcon() {
			return id.contains("currency") || "currency_icon".equals(role);
		}

		private boolean playerInventory() {
			return "player_inventory".equals(role) || "player_inventory".equals(type) || id.contains("inventory");
		}

		private boolean transactionViewer() {
			return "transaction_viewer".equals(role) || "shop_transaction_viewer".equals(type)
					|| id.contains("transaction_viewer") || id.contains("trade_preview");
		}

		private boolean entityPreview() {
			return "entity".equals(type) || id.contains("npc_render") || id.contains("entity");
		}

		private boolean panel() {
			return "panel".equals(type);
		}
	}

	@Environment(EnvType.CLIENT)
	private record InventoryItemEntry(String itemId, String nbt, int count, String displayName) {}

	@Environment(EnvType.CLIENT)
	private record OverlayButton(int x, int y, int width, int height, String label, Runnable action) {
		boolean contains(double mouseX, double mouseY) {
			// The bounds are inclusive on every side, so the hit area is one pixel wider and
			// taller than width by height.
			return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
		}
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		// An open dropdown gets the character first. While the description style is open, the
		// character is consumed and never reaches super.
		if (EditorDropdownLayer.character(this)) return true;
		return descriptionStyleOpen() || super.charTyped(codePoint, modifiers);
	}

	@Override
	public void removed() {
		// The dropdown layer is closed before the superclass handling runs.
		EditorDropdownLayer.close(this);
		super.removed();
	}
}
