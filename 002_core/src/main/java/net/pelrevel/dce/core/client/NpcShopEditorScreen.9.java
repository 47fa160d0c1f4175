package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.compat.CobbleDollarsCompat;
import net.pelrevel.dce.core.compat.NumismaticsCompat;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.shop.ShopBarterCosts;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final EditorJsonPipeline jsonPipeline;
    /**
     * Identity set, not equals-based: two cost entries with identical JSON stay separately
     * checked, so membership depends on holding the exact element instance from barterDraft.
     */
    private final Set<JsonObject> barterChecked = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<InventorySlotHit> inventorySlots = new ArrayList<>();
    private String currency = "minecraft:emerald";
    private String currencyItemNbt = "";
    private String currencyMode = "item";
    private String currencyId = "";
    private String tradeMode = "buy_only";
    private String shopGuiSource = "default";
    private String shopGuiJsonFileName = "default_shop_gui.json";
    private boolean shopLoadOpen;
    private boolean shopSaveAsOpen;
    private boolean shopGuiPickerOpen;
    private boolean shopPreviewOpen;
    private Button currencyModeAnchor;
    private boolean currencyModeFlyoutOpen;
    private String currencyModeFlyoutTarget = "shop";
    private boolean currencyPickerOpen;
    private boolean currencyItemPickerOpen;
    private boolean currencyJsonPickerOpen;
    private boolean barterOpen;
    private boolean clipboardCostsFocus;
    private JsonArray barterDraft = new JsonArray();
    private String shopGuiSearch = "";
    private int shopGuiScroll;
    private int shopGuiIndex;
    private final List<CurrencyDefinition> currencyPickerEntries = new ArrayList<>();
    private boolean closeConfirmOpen;
    /**
     * Integer.MIN_VALUE is the value until the first drag starts, when startInventoryPanelDrag
     * overwrites both coordinates with the rendered position.
     */
    private int inventoryPanelX = Integer.MIN_VALUE;
    private int inventoryPanelY = Integer.MIN_VALUE;
    private int renderedInventoryPanelX;
    private int renderedInventoryPanelY;
    private int renderedInventoryPanelW;
    private int renderedInventoryPanelH;
    private boolean draggingInventoryPanel;
    private int inventoryDragOffsetX;
    private int inventoryDragOffsetY;
    private int itemListScroll;
    private boolean itemListScrollbarDragging;
    private int itemDetailsScroll;
    private void drawShopItemScrollbar(GuiGraphics graphics, int x, int y, int width, int height, int total, int visible) {
        // Nothing to draw when every row fits or the visible count is zero or negative.
        if (total <= visible || visible <= 0) {
            return;
        }
        // Example: total 20, visible 5, height 100 gives max 15, thumb max(18, 25) = 25 and travel
        // 75; scroll 15 puts the thumb at y + 75. The thumb never shrinks below 18 pixels.
        int max = Math.max(1, total - visible);
        int thumb = Math.max(18, height * visible / Math.max(1, total));
        int travel = Math.max(1, height - thumb);
        int thumbY = y + travel * clamp(itemListScroll, 0, max) / max;
        // A true result means the skin renderer drew the scrollbar; the flat rectangles below are
        // the fallback.
        if (DrmUiSkinRenderer.drawClientScrollbar(
                graphics,
                x,
                y,
                width,
                height,
                thumbY,
                thumb,
                true,
                itemListScrollbarDragging)) {
            return;
        }
        graphics.fill(x, y, x + width, y + height, 0x66202A36);
        graphics.fill(x, thumbY, x + width, thumbY + thumb, itemListScrollbarDragging ? 0xFFA7FF70 : 0xFF6FA8FF);
    }

    /**
     * Screen-space bounds of one drawn inventory slot and the slot index it was drawn for.
     */
    @Environment(EnvType.CLIENT)
    private record InventorySlotHit(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            // Both edges are inclusive, so a point on the border shared by two neighbouring slots
            // lies inside both.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private ItemStack drawPlayerInventoryPanel(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return ItemStack.EMPTY;
        }
        // 9 columns of 18 pixels plus a 10-pixel left margin need 172 pixels, so the panel is at
        // least 184 wide. 4 rows start 28 pixels down and end at 100, inside the fixed height of
        // 104.
        int panelW = Math.max(184, width);
        int panelH = 104;
        drawPanel(graphics, x, y, panelW, panelH);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.player_inventory_92352b"), x + 10, y + 10, 0x8DB7FF, false);
        Inventory inventory = client.player.getInventory();
        ItemStack focused = ItemStack.EMPTY;
        int slotX0 = x + 10;
        int slotY0 = y + 28;
        // Only the first 36 entries of items are shown, laid out 9 per row; a shorter list
        // draws fewer slots.
        for (int slot = 0; slot < 36 && slot < inventory.items.size(); slot++) {
            int col = slot % 9;
            int row = slot / 9;
            int slotX = slotX0 + col * 18;
            int slotY = slotY0 + row * 18;
            boolean selected = inside(mouseX, mouseY, slotX, slotY, 18, 18);
            if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, slotX, slotY, 18, 18)) {
                graphics.fill(slotX, slotY, slotX + 18, slotY + 18, selected ? 0xCC243650 : 0xAA121923);
                graphics.renderOutline(slotX, slotY, 18, 18, selected ? 0xFFA7FF70 : 0xFF3A3F4A);
            }
            ItemStack stack = inventory.items.get(slot);
            if (stack != null && !stack.isEmpty()) {
                ItemRenderUtil.renderWithCount(graphics, this.font, stack, slotX + 1, slotY + 1);
                if (selected) {
                    // The hovered non-empty stack is returned; an empty or hovered-empty slot
                    // leaves the result as EMPTY.
                    focused = stack;
                }
            }
            // Slot bounds are appended in draw order, including empty slots.
            inventorySlots.add(new InventorySlotHit(slotX, slotY, 18, 18, slot));
        }
        return focused;
    }

    private boolean startInventoryPanelDrag(double mouseX, double mouseY) {
        if (!inside(mouseX, mouseY, renderedInventoryPanelX, renderedInventoryPanelY, renderedInventoryPanelW, renderedInventoryPanelH)) {
            return false;
        }
        draggingInventoryPanel = true;
        // The grab offset keeps the same point of the panel under the cursor while dragging.
        inventoryDragOffsetX = (int) Math.round(mouseX) - renderedInventoryPanelX;
        inventoryDragOffsetY = (int) Math.round(mouseY) - renderedInventoryPanelY;
        // The drag starts from where the panel was last drawn, not from the initial sentinel.
        inventoryPanelX = renderedInventoryPanelX;
        inventoryPanelY = renderedInventoryPanelY;
        return true;
    }

    private ItemStack inventoryStackAt(int index) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return ItemStack.EMPTY;
        }
        Inventory inventory = client.player.getInventory();
        if (index < 0 || index >= inventory.items.size()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = inventory.items.get(index);
        return stack == null ? ItemStack.EMPTY : stack;
    }

    private void addItem() {
        // A failed sync is reported but does not block adding the new item.
        try {
            syncFields();
        } catch (RuntimeException e) {
            showStatus("Kept existing shop fields while adding item.");
        }
        List<ShopItem> items = activeItems();
        // New entries differ only in the third argument: 0 in the sell list, 10 otherwise.
        if (editingSellItems()) {
            items.add(new ShopItem("minecraft:stone", 1, 0, -1, ""));
        } else {
            items.add(new ShopItem("minecraft:stone", 1, 10, -1, ""));
        }
        setActiveSelectedIndex(items.size() - 1);
        ensureSelectedItemVisible();
        reopenSelf();
    }

    private void applyInventorySlot(int slotIndex) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return;
        }
        Inventory inventory = client.player.getInventory();
        if (slotIndex < 0 || slotIndex >= inventory.items.size()) {
            return;
        }
        ItemStack stack = inventory.items.get(slotIndex);
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Fields are synced before the selected item is changed, so the values written below are
        // the last ones applied.
        syncFields();
        ShopItem item = selectedItem();
        if (item == null) {
            showStatus("Add a shop item first.");
            return;
        }
        ResourceLocation id = DochiRegistryUtil.itemId(stack.getItem());
        if (id == null) {
            return;
        }
        item.itemId = id.toString();
        // Sell items keep their own count, raised to 1 if zero or negative; buy items take the
        // stack's count. Both end up between 1 and 64.
        item.count = editingSellItems() ? clamp(item.count <= 0 ? 1 : item.count, 1, 64) : clamp(stack.getCount(), 1, 64);
        item.nbt = nbtString(stack);
        if (editingSellItems()) {
            showStatus("Selected sell item: " + item.itemId);
        } else {
            showStatus("Selected inventory item: " + item.itemId);
        }
        init();
    }

    private boolean handleListClipboard(int key, int modifiers) {
        // The close confirmation blocks clipboard shortcuts entirely.
        if (!EditorListClipboard.shortcut(this, key, modifiers) || closeConfirmOpen) {
            return false;
        }
        // Costs are used in the barter editor or when a required-items list has focus.
        boolean costClipboard = barterOpen || !shopOverlayOpen() && clipboardCostsFocus
                && selectedItem() != null && ShopBarterCosts.enabled(selectedItem().source);
        if (!costClipboard) {
            // Product copy and paste are ignored while any shop overlay is open.
            if (shopOverlayOpen()) {
                return false;
            }
            syncFields();
            if (key == GLFW.GLFW_KEY_C) {
                ShopItem item = selectedItem();
                if (item != null) {
                    // The clipboard gets a copy of the item, and pasted entries are copied again,
                    // so no ShopItem is shared with the clipboard.
                    EditorListClipboard.copy("shop.products", List.of(GSON.toJsonTree(item.copy())));
                }
            } else {
                for (JsonElement element : EditorListClipboard.read("shop.products")) {
                    activeItems().add(GSON.fromJson(element, ShopItem.class).copy());
                }
                // Math.max keeps the index at 0 when the list is still empty after a paste.
                setActiveSelectedIndex(Math.max(0, activeItems().size() - 1));
                ensureSelectedItemVisible();
                init();
            }
            return true;
        }
        if (barterOpen) {
            syncBarterFields();
        } else {
            syncFields();
        }
        // A failed draft check still consumes the key so no other handler sees it.
        if (!validateRequiredItemDraft(true)) {
            return true;
        }
        if (key == GLFW.GLFW_KEY_C) {
            List<JsonElement> selected = new ArrayList<>();
            // Only checked entries are copied, in draft order.
            for (JsonElement element : barterDraft) {
                if (barterChecked.contains(element)) {
                    selected.add(element);
                }
            }
            EditorListClipboard.copy("shop.costs", selected);
        } else {
            for (JsonElement element : EditorListClipboard.read("shop.costs")) {
                // The draft holds at most 8 costs; pasted entries past that are dropped.
                if (barterDraft.size() >= 8) {
                    break;
                }
                barterDraft.add(element);
                // Pasted costs start out checked. The same instance goes into both the draft and
                // the identity set, and a non-object element throws here.
                barterChecked.add(element.getAsJsonObject());
            }
            init();
        }
        return true;
    }

    private void duplicateItem() {
        syncFields();
        ShopItem item = selectedItem();
        if (item == null) {
            return;
        }
        activeItems().add(item.copy());
        setActiveSelectedIndex(activeItems().size() - 1);
        ensureSelectedItemVisible();
        init();
    }

    private void deleteItem() {
        List<ShopItem> items = activeItems();
        if (items.isEmpty()) {
            return;
        }
        syncFields();
        items.remove(clamp(activeSelectedIndex(), 0, items.size() - 1));
        setActiveSelectedIndex(clamp(activeSelectedIndex(), 0, items.size() - 1));
        itemDetailsScroll = 0;
        ensureSelectedItemVisible();
        init();
    }

    private ShopItem selectedItem() {
        List<ShopItem> items = activeItems();
        if (items.isEmpty()) {
            return null;
        }
        // Reading the selection also writes the clamped index back.
        int selected = clamp(activeSelectedIndex(), 0, items.size() - 1);
        setActiveSelectedIndex(selected);
        return items.get(selected);
    }

    private void toggleShopGuiSource() {
        syncFields();
        // Any value other than "custom" switches to "custom".
        shopGuiSource = "custom".equals(shopGuiSource) ? "default" : "custom";
        if ("default".equals(shopGuiSource)) {
            // Returning to the default source also resets the file name.
            shopGuiJsonFileName = "default_shop_gui.json";
        }
        showStatus("Shop GUI source: " + shopGuiSource);
        init();
    }

    private void openShopGuiPicker() {
        syncFields();
        refreshShopGuiFiles();
        shopGuiPickerOpen = true;
        shopLoadOpen = false;
        shopSaveAsOpen = false;
        shopPreviewOpen = false;
        currencyModeFlyoutOpen = false;
        currencyPickerOpen = false;
        currencyJsonPickerOpen = false;
        currencyItemPickerOpen = false;
        shopGuiScroll = 0;
        shopGuiSearch = "";
        // The search is cleared before the index lookup, so the index refers to the unfiltered
        // file list.
        shopGuiIndex = indexOfShopGuiFile(shopGuiJsonFileName);
        init();
    }

    private void openCurrencyModeFlyout(String target) {
        syncFields();
        // Any target other than "item" is treated as "shop".
        final String safeTarget = "item".equals(target) ? "item" : "shop";
        // The per-item menu exists only for buy items and needs a selected item.
        if ("item".equals(safeTarget) && (editingSellItems() || selectedItem() == null)) {
            return;
        }
        currencyModeFlyoutTarget = safeTarget;
        // Every other overlay is closed so only the dropdown remains open.
        currencyModeFlyoutOpen = false;
        shopLoadOpen = false;
        shopSaveAsOpen = false;
        shopGuiPickerOpen = false;
        shopPreviewOpen = false;
        currencyPickerOpen = false;
        currencyJsonPickerOpen = false;
        currencyItemPickerOpen = false;
        clearDeleteConfirm();
        List<EditorInlineDropdown.Option> options = new ArrayList<>();
        for (ShopCurrencySpec.Mode mode : List.of(
                ShopCurrencySpec.Mode.INHERIT,
                ShopCurrencySpec.Mode.ITEM,
                ShopCurrencySpec.Mode.CURRENCY,
                ShopCurrencySpec.Mode.COBBLEDOLLARS,
                ShopCurrencySpec.Mode.CURRENCY_SYSTEM,
                ShopCurrencySpec.Mode.NUMISMATICS)) {
            // Numismatics stays listed when not installed only if it is already the current mode.
            // CobbleDollars is hidden whenever it is not installed.
            if (mode == ShopCurrencySpec.Mode.NUMISMATICS
                    && !NumismaticsCompat.isInstalled()
                    && currentCurrencyModeForFlyout() != ShopCurrencySpec.Mode.NUMISMATICS) {
                continue;
            }
            if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS && !CobbleDollarsCompat.isInstalled()) {
                continue;
            }
            // The shop-wide currency has no INHERIT option.
            if ("shop".equals(safeTarget) && mode == ShopCurrencySpec.Mode.INHERIT) {
                continue;
            }
            String key = ("item".equals(safeTarget) ? "item_currency.mode." : "shop_currency.mode.")
                    + mode.name().toLowerCase(Locale.ROOT);
            options.add(new EditorInlineDropdown.Option(mode.name(),
                    "shop".equals(safeTarget) && mode == ShopCurrencySpec.Mode.ITEM
                            ? ui("same_required_items")
                            : shopEditorText(key, mode.name())));
            if ("item".equals(safeTarget) && mode == ShopCurrencySpec.Mode.INHERIT) {
                options.add(new EditorInlineDropdown.Option("required", ui("required_items")));
            }
            if ("shop".equals(safeTarget) && mode == ShopCurrencySpec.Mode.ITEM) {
                options.add(new EditorInlineDropdown.Option("individual", ui("individual_required_items")));
            }
        }
        // selectedItem() is non-null here for the item target because of the early return above.
        String selectedKey = "item".equals(safeTarget) && ShopBarterCosts.enabled(selectedItem().source)
                ? "required"
                : currentCurrencyModeForFlyout().name();
        EditorDropdownLayer.open(this, font, currencyModeAnchor, options, selectedKey, editorWidth(), editorHeight(), renderScale(), id -> {
            // The target is set again because selectCurrencyMode reads it and always resets it to
            // "shop".
            currencyModeFlyoutTarget = safeTarget;
            if ("individual".equals(id)) {
                openIndividualRequiredItems();
            } else if ("required".equals(id)) {
                openBarterEditor();
            } else {
                // Every other option id is a Mode name, so valueOf resolves it.
                selectCurrencyMode(ShopCurrencySpec.Mode.valueOf(id));
            }
        });
    }

    private void selectCurrencyMode(ShopCurrencySpec.Mode mode) {
        syncFields();
        // Choosing CobbleDollars without it installed only closes the flyout.
        if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS && !CobbleDollarsCompat.isInstalled()) {
            currencyModeFlyoutOpen = false;
            currencyModeFlyoutTarget = "shop";
            init();
            return;
        }
        if ("item".equals(currencyModeFlyoutTarget)) {
            ShopItem selected = selectedItem();
            if (selected != null) {
                // Picking any item currency mode drops the item's required-items costs.
                selected.source.remove("requiredItems");
            }
            applyItemCurrencyMode(mode);
            showStatus(shopEditorText("item_currency.status", "Buy item currency") + ": " + itemCurrencyModeLabel(selectedItem()));
        } else {
            applyShopCurrencyMode(mode);
            showStatus(shopEditorText("shop_currency.label", "Shop Currency") + ": " + currencyModeLabel());
        }
        currencyModeFlyoutOpen = false;
        currencyModeFlyoutTarget = "shop";
        init();
    }

    private void applyShopCurrencyMode(ShopCurrencySpec.Mode mode) {
        // These two modes store wireName(); the others below store literal strings.
        if (mode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM || mode == ShopCurrencySpec.Mode.NUMISMATICS) {
            markRootCurrencyExplicit();
            currencyMode = mode.wireName();
            currencyId = "";
            if (mode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM) {
                openCurrencyPicker("shop");
            }
            return;
        }
        markRootCurrencyExplicit();
        if (mode == ShopCurrencySpec.Mode.ITEM) {
            currencyMode = "item";
            currencyId = "";
            return;
        }
        if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS) {
            currencyMode = "cobbledollars";
            currencyId = "";
            return;
        }
        if (mode != ShopCurrencySpec.Mode.CURRENCY) {
            return;
        }
        currencyMode = "currency";
        // The index is requested when nothing is loaded yet. The choice below uses only what is
        // already loaded, so with no definitions currencyId keeps its cleared value and currency
        // stays unchanged.
        if (currencyPickerEntries.isEmpty()) {
            jsonPipeline.requestLoad("currency_index", "");
        }
        CurrencyDefinition selected = selectedCurrencyDefinition();
        if (selected == null) {
            selected = firstCurrencyDefinition();
        }
        if (selected != null) {
            currencyId = selected.id();
            currency = sanitizeResource(selected.itemIcon());
            currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(selected.itemNbt());
        }
    }

    private void applyItemCurrencyMode(ShopCurrencySpec.Mode mode) {
        if (mode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM || mode == ShopCurrencySpec.Mode.NUMISMATICS) {
            ShopItem item = selectedItem();
            if (item == null || editingSellItems()) {
                return;
            }
            item.currencyMode = mode;
            item.currencyKind = mode == ShopCurrencySpec.Mode.NUMISMATICS
                    ? ShopCurrencySpec.Kind.NUMISMATICS
                    : ShopCurrencySpec.Kind.CURRENCY;
            item.currencyId = "";
            item.currencyItem = "";
            item.currencyItemNbt = "";
            if (mode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM) {
                openCurrencyPicker("item");
            }
            return;
        }
        ShopItem item = selectedItem();
        if (item == null || editingSellItems()) {
            return;
        }
        if (mode == ShopCurrencySpec.Mode.INHERIT) {
            item.currencyMode = ShopCurrencySpec.Mode.INHERIT;
            item.currencyKind = ShopCurrencySpec.Kind.NONE;
            item.currencyItem = "";
            item.currencyItemNbt = "";
            item.currencyId = "";
            return;
        }
        if (mode == ShopCurrencySpec.Mode.ITEM) {
            item.currencyMode = ShopCurrencySpec.Mode.ITEM;
            item.currencyKind = ShopCurrencySpec.Kind.ITEM;
            // Fallback order: the item's own currency, then the shop currency, then
            // minecraft:emerald.
            item.currencyItem = sanitizeResource(firstNonBlank(item.currencyItem, currency, "minecraft:emerald"));
            item.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(firstNonBlank(item.currencyItemNbt, currencyItemNbt));
            item.currencyId = "";
            return;
        }
        if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS) {
            item.currencyMode = ShopCurrencySpec.Mode.COBBLEDOLLARS;
            item.currencyKind = ShopCurrencySpec.Kind.COBBLEDOLLARS;
            item.currencyId = "";
            item.currencyItem = "";
            item.currencyItemNbt = "";
            return;
        }
        if (mode != ShopCurrencySpec.Mode.CURRENCY) {
            return;
        }
        item.currencyMode = ShopCurrencySpec.Mode.CURRENCY;
        item.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
        CurrencyDefinition selected = selectedItemCurrencyDefinition(item);
        if (selected == null) {
            selected = firstCurrencyDefinition();
        }
        // With no definition available, the old currencyId is kept while the item icon and NBT are
        // cleared.
        item.currencyId = selected == null ? item.currencyId : selected.id();
        item.currencyItem = selected == null ? "" : sanitizeResource(selected.itemIcon());
        item.currencyItemNbt = selected == null ? "" : ShopCurrencySpec.sanitizeItemNbt(selected.itemNbt());
    }

    private void toggleTradeModeBuy() {
        syncFields();
        boolean buy = ShopDocument.tradeModeBuyEnabled(tradeMode);
        boolean sell = ShopDocument.tradeModeSellEnabled(tradeMode);
        // Buy cannot be turned off while sell is already off; for example, "buy_only" stays as it
        // is.
        if (buy && !sell) {
            showStatus("At least Buy or Sell must stay enabled.");
            return;
        }
        tradeMode = ShopDocument.tradeModeFromBooleans(!buy, sell);
        currencyModeFlyoutOpen = false;
        showStatus("NPC shop buy: " + (!buy ? "enabled." : "disabled."));
        init();
    }

    private void toggleTradeModeSell() {
        syncFields();
        boolean buy = ShopDocument.tradeModeBuyEnabled(tradeMode);
        boolean sell = ShopDocument.tradeModeSellEnabled(tradeMode);
        // Sell cannot be turned off while buy is already off.
        if (!buy && sell) {
            showStatus("At least Buy or Sell must stay enabled.");
            return;
        }
        tradeMode = ShopDocument.tradeModeFromBooleans(buy, !sell);
        currencyModeFlyoutOpen = false;
        showStatus("NPC shop sell: " + (!sell ? "enabled." : "disabled."));
        init();
    }

}
