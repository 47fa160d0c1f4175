package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiSafePaths;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencySystemDefinition;
import net.pelrevel.dce.core.currency.CurrencySystemInventory;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.shop.ShopInventoryService;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final List<ShopItem> items = new ArrayList<ShopItem>();
    private final List<ShopItem> sellItems = new ArrayList<ShopItem>();
    private final List<ItemRow> itemRows = new ArrayList<ItemRow>();

    private String currency = "minecraft:emerald";
    private String currencyItemNbt = "";
    private String currencyMode = "item";
    private String itemEditMode = "buy";
    private int selectedIndex;
    private int selectedSellIndex;
    private boolean clipboardCostsFocus;

    private boolean draggingShopItem;
    /**
     * -1 in either field means no drag is in progress.
     */
    private int draggedShopItemIndex = -1;
    private int shopItemDropIndex = -1;

    private int itemListScroll;
    private int itemDetailsScroll;

    @Environment(EnvType.CLIENT)
    private record ItemRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            // The edges count as inside, so a point on the bottom border can hit both this row and
            // the next.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private JsonObject loadPreviewGuiJsonFile(JsonObject gui) {
        String raw = firstNonBlank(ShopDocument.string(gui, "guiJsonPath", ""), ShopDocument.string(gui, "guiJsonFileName", ""));
        if (raw.isBlank()) {
            return null;
        }
        // Candidates are tried in the order guiFileCandidates adds them. The first regular file
        // that parses and has "elements" wins, and unreadable or malformed files fall through to
        // the next.
        for (Path candidate : guiFileCandidates(raw)) {
            if (candidate == null || !Files.isRegularFile(candidate)) {
                continue;
            }
            try {
                JsonObject parsed = GSON.fromJson(Files.readString(candidate, StandardCharsets.UTF_8), JsonObject.class);
                if (parsed != null && parsed.has("elements")) {
                    return parsed;
                }
            } catch (IOException | RuntimeException ignored) {
                // Try the next candidate.
            }
        }
        return null;
    }

    private List<Path> guiFileCandidates(String raw) {
        List<Path> candidates = new ArrayList<Path>();
        String clean = ensureJson(raw == null ? "" : raw.trim().replace('\\', '/'));
        if (clean.isBlank()) {
            return candidates;
        }

        // An absolute path, when allowed, comes first, then the game directory, the editor root
        // and the gui folder, and finally the customnpcs dc_gui folder.
        Path direct = DochiSafePaths.absolute(clean);
        if (direct != null) candidates.add(direct);

        Path root = gameDirectory();
        String stripped = stripGuiPrefix(clean);
        DochiSafePaths.addResolved(candidates, root, clean);
        DochiSafePaths.addResolved(candidates, DochiEditorPaths.editorRoot(root), clean);
        DochiSafePaths.addResolved(candidates, DochiEditorPaths.gui(root), clean);

        // The name shop_gui_default.json is also looked up as default_shop_gui.json in the gui
        // folder.
        if ("shop_gui_default.json".equalsIgnoreCase(stripped)) {
            DochiSafePaths.addResolved(candidates, DochiEditorPaths.gui(root), "default_shop_gui.json");
        }
        // The stripped name is only tried when a prefix was actually removed, to avoid duplicate
        // candidates.
        if (!stripped.equals(clean)) {
            DochiSafePaths.addResolved(candidates, DochiEditorPaths.editorRoot(root), stripped);
            DochiSafePaths.addResolved(candidates, DochiEditorPaths.gui(root), stripped);
        }
        DochiSafePaths.addResolved(candidates, root.resolve("customnpcs").resolve("dc_data").resolve("dc_gui"), clean);
        return candidates;
    }

    private JsonObject loadBundledShopGui() {
        // The first listed resource name found is used, and try-with-resources closes it on every
        // path.
        try (InputStream stream = bundledGuiStream("default_shop_gui.json", "shop_gui_default.json")) {
            if (stream == null) {
                return null;
            }
            JsonObject parsed = GSON.fromJson(new String(stream.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            return parsed != null && parsed.has("elements") ? parsed : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static InputStream bundledGuiStream(String... fileNames) {
        ClassLoader loader = NpcShopEditorScreen.class.getClassLoader();
        for (String fileName : fileNames) {
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            InputStream stream = loader.getResourceAsStream("dce_core_defaults/gui/" + fileName);
            if (stream != null) return stream;
        }
        return null;
    }

    private ItemStack previewCurrencyStack() {
        if ("numismatics".equals(currencyMode)) {
            return ShopItemFactory.currencyStack("numismatics:spur", "");
        }
        if ("cobbledollars".equals(currencyMode)) {
            // CobbleDollars has no item to show here, so the preview is an empty stack and the
            // unit is shown as the text "CB".
            return ItemStack.EMPTY;
        }

        CurrencyDefinition definition = selectedCurrencyDefinition();
        String fallback = sanitizeResource(firstNonBlank(currency, "minecraft:emerald"));
        // A matching definition's icon and NBT override the root currency fields only where they
        // are not blank.
        String itemId = definition == null ? fallback : firstNonBlank(definition.itemIcon(), fallback);
        String itemNbt = definition == null ? currencyItemNbt : firstNonBlank(definition.itemNbt(), currencyItemNbt);
        ItemStack stack = stackFromItemId(itemId);
        return stackWithNbt(stack, itemNbt);
    }

    private ItemStack previewCurrencyStack(ShopItem item) {
        if (effectiveItemCurrencySpec(item).kind() == ShopCurrencySpec.Kind.NUMISMATICS) {
            return ShopItemFactory.currencyStack("numismatics:spur", "");
        }
        ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
        if (spec == null || !spec.valid()) {
            return ItemStack.EMPTY;
        }
        // Currency specs resolve by id and legacy item specs by item and NBT. Any other spec has
        // no definition, so its raw item and NBT are shown.
        CurrencyDefinition definition = spec.kind() == ShopCurrencySpec.Kind.CURRENCY
                ? editorCurrencyDefinitionById(spec.currencyId())
                : spec.mode() == ShopCurrencySpec.Mode.LEGACY
                ? editorCurrencyDefinitionByItem(spec.itemId(), spec.itemNbt()) : null;
        String itemId = definition == null ? spec.itemId() : firstNonBlank(definition.itemIcon(), spec.itemId());
        String itemNbt = definition == null ? spec.itemNbt() : firstNonBlank(definition.itemNbt(), spec.itemNbt());
        return stackWithNbt(stackFromItemId(itemId), itemNbt);
    }

    private boolean previewUsesCobbleDollars(ShopItem item) {
        ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
        return spec != null && spec.valid() && spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS;
    }

    private String previewPriceText(ShopItem item) {
        String amount = fullAmount(item == null ? 0L : item.price);
        return previewUsesCobbleDollars(item) ? amount + " CB" : amount;
    }

    private String previewCurrencyUnit(ShopItem item) {
        CurrencyDefinition systemDefinition = editorCurrencyDefinitionById(effectiveItemCurrencySpec(item).currencyId());
        // A currency system's unit name takes precedence over every other kind of label.
        if (systemDefinition != null && systemDefinition.isCurrencySystem()) {
            return CurrencySystemDefinition.unitName(systemDefinition);
        }
        if (effectiveItemCurrencySpec(item).kind() == ShopCurrencySpec.Kind.NUMISMATICS) {
            return "Create: Numismatics";
        }
        ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
        if (spec == null || !spec.valid()) {
            return shopEditorText("shop_currency.label", "Shop Currency");
        }
        if (spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) return "CB";
        CurrencyDefinition definition = spec.kind() == ShopCurrencySpec.Kind.CURRENCY
                ? editorCurrencyDefinitionById(spec.currencyId())
                : spec.mode() == ShopCurrencySpec.Mode.LEGACY
                ? editorCurrencyDefinitionByItem(spec.itemId(), spec.itemNbt()) : null;
        if (definition != null) {
            return firstNonBlank(currencyDisplayName(definition), definition.id(), shopEditorText("shop_currency.label", "Shop Currency"));
        }
        return displayName(previewCurrencyStack(item), firstNonBlank(spec.itemId(), shopEditorText("shop_currency.label", "Shop Currency")));
    }

    private String previewRootCurrencyUnit() {
        if ("numismatics".equals(currencyMode)) {
            return "Create: Numismatics";
        }
        if ("cobbledollars".equals(currencyMode)) {
            return "CB";
        }
        CurrencyDefinition definition = selectedCurrencyDefinition();
        String itemId = firstNonBlank(currency, "minecraft:emerald");
        return previewCurrencyName(definition, itemId);
    }

    private String previewCurrencyName(CurrencyDefinition definition, String itemId) {
        if (definition != null && definition.isCurrencySystem()) {
            return CurrencySystemDefinition.unitName(definition);
        }
        if (definition == null) {
            // With no selected definition, a definition registered for the same icon item and NBT
            // is used for the name.
            definition = CurrencyHudOverlay.definitionForItemIcon(itemId, currencyItemNbt);
        }
        if (definition != null) {
            return firstNonBlank(currencyDisplayName(definition), definition.id(), itemId);
        }
        return displayName(stackWithNbt(stackFromItemId(itemId), currencyItemNbt), itemId);
    }

    private static String currencyDisplayName(CurrencyDefinition definition) {
        if (definition == null) {
            return "";
        }
        String translatedName = DochiGameEditorText.translateIfKey(definition.name(), definition.nameTranslationKey());
        return firstNonBlank(translatedName, definition.id());
    }

    private static String shopItemDisplayName(ItemStack stack, ShopItem item) {
        if (item == null) {
            return displayName(stack, "");
        }
        String translatedName = DochiGameEditorText.translateIfKey(item.name, item.nameTranslationKey);
        // A blank translated name falls back to the stack's display name, then to the item id.
        return translatedName.isBlank() ? displayName(stack, item.itemId) : translatedName;
    }

    private long previewOwnedCurrency(CurrencyDefinition definition, String itemId, String itemNbt) {
        // A currency system counts the value of all its units in the player's inventory. Other
        // definitions read the HUD snapshot, and an id that is not in it counts as 0.
        if (definition != null && definition.isCurrencySystem()) {
            Minecraft mc = Minecraft.getInstance();
            return CurrencySystemInventory.inventoryValue(
                    mc != null && mc.player != null ? mc.player.getInventory() : null,
                    CurrencySystemDefinition.units(definition)
            );
        }
        if (definition != null) {
            return CurrencyHudOverlay.snapshot().getOrDefault(definition.id(), 0L);
        }
        ItemStack prototype = ShopItemFactory.currencyStack(itemId, itemNbt);
        Minecraft minecraft = Minecraft.getInstance();
        if (prototype.isEmpty() || minecraft == null || minecraft.player == null) {
            return 0L;
        }
        long count = 0L;
        // NBT is only compared when one is given, so a blank NBT matches any stack of the item.
        boolean matchNbt = itemNbt != null && !itemNbt.isBlank();
        Inventory inventory = minecraft.player.getInventory();
        // Main inventory slots, then the offhand.
        for (ItemStack stack : inventory.items) {
            if (ShopInventoryService.matchesItemCurrency(stack, prototype, matchNbt)) {
                count += stack.getCount();
            }
        }
        for (ItemStack stack : inventory.offhand) {
            if (ShopInventoryService.matchesItemCurrency(stack, prototype, matchNbt)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private ItemStack shopPreviewStack(ShopItem item) {
        if (item == null) {
            return ItemStack.EMPTY;
        }
        return stackWithNbt(stackFromItemId(item.itemId, item.count), item.nbt);
    }

    private static String ensureJson(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) return clean;
        // The suffix check ignores case, so "Shop.JSON" is kept as is while "shop" becomes
        // "shop.json".
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
    }

    private static String stripGuiPrefix(String value) {
        // Prefixes are removed in a fixed order. For example,
        // "./config/dochi_rpg_maker/gui/a.json" becomes "a.json", and so does
        // "dochi_rpg_maker/gui/a.json".
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("./")) clean = clean.substring(2);
        String displayPrefix = "config/dochi_rpg_maker/";
        if (clean.startsWith(displayPrefix)) clean = clean.substring(displayPrefix.length());
        String legacyPrefix = "dochi_rpg_maker/";
        if (clean.startsWith(legacyPrefix)) clean = clean.substring(legacyPrefix.length());
        if (clean.startsWith("gui/")) clean = clean.substring("gui/".length());
        return clean;
    }

    private static String translateOrFallback(String key, String fallback) {
        String cleanKey = key == null ? "" : key.trim();
        String cleanFallback = fallback == null ? "" : fallback.trim();
        if (cleanKey.isBlank()) return cleanFallback;
        if (!I18n.exists(cleanKey)) return cleanFallback;
        String value = I18n.get(cleanKey, new Object[0]);
        // A lookup that returns the key itself counts as untranslated and yields the fallback.
        return !value.isBlank() && !value.equals(cleanKey) ? value : cleanFallback;
    }

    private static String fullAmount(long amount) {
        // Negative amounts show as 0, and 1234567 shows as "1,234,567" regardless of the player's
        // locale.
        return String.format(Locale.ROOT, "%,d", Math.max(0L, amount));
    }

    private static int previewColor(String hex, int fallback, int alphaPercent) {
        String clean = hex == null ? "" : hex.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        // Only six hex digits are accepted, with or without "#", so three-digit or eight-digit
        // colours use the fallback.
        if (clean.length() != 6) return fallback;
        try {
            int rgb = Integer.parseInt(clean, 16) & 0xFFFFFF;
            // The percentage is clamped to 0–100 before scaling. 50 gives round(127.5) = 128, so
            // the colour's top byte becomes 0x80.
            int alpha = clamp(Math.round(255f * clamp(alphaPercent, 0, 100) / 100f), 0, 255);
            return (alpha << 24) | rgb;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private boolean editingSellItems() {
        return "sell".equals(itemEditMode);
    }

    private List<ShopItem> activeItems() {
        return editingSellItems() ? sellItems : items;
    }

    private int activeSelectedIndex() {
        return editingSellItems() ? selectedSellIndex : selectedIndex;
    }

    /**
     * Only a real change of index drops clipboard focus and the details scroll, so reselecting the
     * same item keeps both.
     */
    private void setActiveSelectedIndex(int index) {
        int previous = editingSellItems() ? selectedSellIndex : selectedIndex;
        if (editingSellItems()) {
            selectedSellIndex = index;
        } else {
            selectedIndex = index;
        }
        if (previous != index) {
            clipboardCostsFocus = false;
            itemDetailsScroll = 0;
        }
    }

    private void toggleItemEditMode() {
        // Runs before itemEditMode flips, so it works on the list being left rather than the one
        // being opened.
        syncFields();
        itemEditMode = editingSellItems() ? "buy" : "sell";
        itemListScroll = 0;
        itemDetailsScroll = 0;
        ensureSelectedItemVisible();
        showStatus(editingSellItems() ? "Editing NPC sell item prices." : "Editing NPC buy items.");
        init();
    }

    private int productRowHeight(ShopItem item) {
        int size = font.split(DochiGameEditorText.literal(shopItemDisplayName(shopPreviewStack(item), item)), 166).size();
        // Each wrapped name line adds 9 pixels to a 26-pixel base, with a 36-pixel minimum. One
        // line gives 35, which becomes 36, and two lines give 44.
        return Math.max(36, size * 9 + 26);
    }

    private void drawItemRows(GuiGraphics graphics, int x, int y, int width, int height) {
        List<ShopItem> source = activeItems();
        int visible = visibleShopItemRows();
        itemListScroll = clamp(itemListScroll, 0, Math.max(0, source.size() - visible));
        int yy = y + 4;
        enableEditorScissor(graphics, x, y, x + width, y + height);
        try {
            for (int index = itemListScroll; index < source.size(); index++) {
                ShopItem item = source.get(index);
                int rh = productRowHeight(item);
                // The first visible row is always drawn, even if it is taller than the area, so a
                // very long name never leaves the list empty.
                if (yy + rh > y + height && index > itemListScroll) break;
                boolean selected = index == activeSelectedIndex();
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, x + 4, yy, width - 16, rh - 4, selected, false)) {
                    graphics.fill(x + 4, yy, x + width - 12, yy + rh - 4, selected ? 0xFF233758 : 0xFF202A34);
                }
                ItemStack stack = shopPreviewStack(item);
                ItemRenderUtil.renderWithCount(graphics, font, stack, x + 8, yy + 6);
                String name = shopItemDisplayName(stack, item);
                graphics.drawWordWrap(font, DochiGameEditorText.literal(name), x + 30, yy + 6, 166, selected ? 0xFFFFFFFF : DrmUiTextColors.primary());
                String detail = ui("quantity") + ": " + item.count;
                graphics.drawString(font, detail, x + 30, yy + rh - 17, DrmUiTextColors.secondary(), false);
                // The hit box is cut at the list bottom so a partly visible row cannot be clicked
                // below the scissor area.
                itemRows.add(new ItemRow(x + 4, yy, width - 16, Math.min(rh - 4, y + height - yy), index));
                yy += rh;
            }
        } finally {
            disableEditorScissor(graphics);
        }
        drawShopItemDropMarker(graphics, x + 4, y + 4, width - 16, visible);
        drawShopItemScrollbar(graphics, x + width - 6, y + 4, 6, height - 8, source.size(), visible);
    }

    private void startShopItemDrag(int index, double mouseY) {
        List<ShopItem> activeItems = activeItems();
        if (activeItems.isEmpty()) {
            resetShopItemDrag();
            return;
        }
        draggingShopItem = true;
        draggedShopItemIndex = clamp(index, 0, activeItems.size() - 1);
        shopItemDropIndex = draggedShopItemIndex;
        updateShopItemDropIndex(mouseY);
    }

    private void updateShopItemDropIndex(double mouseY) {
        if (!draggingShopItem) {
            shopItemDropIndex = -1;
            return;
        }
        // Drop after the last row whose vertical midpoint lies above the mouse.
        shopItemDropIndex = itemListScroll;
        for (ItemRow row : itemRows) {
            if (mouseY >= row.y + row.height / 2.0) {
                shopItemDropIndex = row.index + 1;
            }
        }
    }

    private void finishShopItemDrag() {
        int source = draggedShopItemIndex;
        int target = shopItemDropIndex;
        resetShopItemDrag();
        List<ShopItem> activeItems = activeItems();
        // A negative target means no drop position was ever computed, so the drag is discarded
        // without reordering.
        if (source < 0 || source >= activeItems.size() || target < 0) {
            return;
        }
        // Removing the source row shifts every later row up by one, so a target past the source is
        // reduced by one. For example, dragging row 1 to drop index 4 (after row 3) inserts at
        // index 3 once row 1 is gone.
        int insertIndex = target > source ? target - 1 : target;
        insertIndex = clamp(insertIndex, 0, activeItems.size());
        // Dropping directly above or below the dragged row lands it where it already is, so only
        // the selection is updated and the list is not rebuilt.
        if (insertIndex == source) {
            setActiveSelectedIndex(source);
            return;
        }
        ShopItem moved = activeItems.remove(source);
        // Clamped again because the list is one shorter after the remove, so the earlier bound of
        // size() may now be one past the end.
        insertIndex = clamp(insertIndex, 0, activeItems.size());
        activeItems.add(insertIndex, moved);
        setActiveSelectedIndex(insertIndex);
        showStatus("Moved shop item to #" + (insertIndex + 1) + ".");
        init();
    }

    private void resetShopItemDrag() {
        draggingShopItem = false;
        draggedShopItemIndex = -1;
        shopItemDropIndex = -1;
    }

    private void drawShopItemDropMarker(GuiGraphics graphics, int x, int y, int width, int visible) {
        if (!draggingShopItem || shopItemDropIndex < 0) return;
        int yy = y;
        // The marker sits under the last recorded row before the drop index, or at the list top
        // when the drop index is the first visible row.
        for (ItemRow row : itemRows) {
            if (row.index >= shopItemDropIndex) break;
            yy = row.y + row.height;
        }
        EditorListDragUi.drawInsertionMarker(graphics, x, yy, width);
    }

    private int shopItemListX() {
        return 24;
    }

    private int shopItemListY() {
        return 124;
    }

    private int shopItemListContentY() {
        return shopItemListY() + shopItemListPaddingTop();
    }

    private int shopItemListHeight() {
        return editorHeight() - 154;
    }

    private int shopItemListContentHeight() {
        return Math.max(1, shopItemListHeight() - shopItemListPaddingTop() - shopItemListPaddingBottom());
    }

    private int shopItemListWidth() {
        return 224;
    }

    private int shopItemListPaddingLeft() {
        return 4;
    }

    private int shopItemListPaddingRight() {
        return 4;
    }

    private int shopItemListPaddingTop() {
        return 4;
    }

    private int shopItemListPaddingBottom() {
        return 4;
    }

    private int shopItemRowStep() {
        return 34;
    }

    private int visibleShopItemRows() {
        int h = 0;
        int n = 0;
        List<ShopItem> source = activeItems();
        // The start index is clamped into the list so a stale scroll still counts rows, and at
        // least one row is always reported.
        for (int i = Math.min(itemListScroll, Math.max(0, source.size() - 1)); i < source.size(); i++) {
            int rh = productRowHeight(source.get(i));
            if (h + rh > shopItemListContentHeight() && n > 0) break;
            h += rh;
            n++;
        }
        return Math.max(1, n);
    }

    private void ensureSelectedItemVisible() {
        int visible = visibleShopItemRows();
        List<ShopItem> activeItems = activeItems();
        int maxScroll = Math.max(0, activeItems.size() - visible);
        if (activeItems.isEmpty()) {
            itemListScroll = 0;
            return;
        }
        // Clamping and writing the selection back keeps it valid after the list shrank or the mode
        // changed. It also resets clipboard focus and detail scroll when the index changes.
        int selected = clamp(activeSelectedIndex(), 0, activeItems.size() - 1);
        setActiveSelectedIndex(selected);
        if (selected < itemListScroll) itemListScroll = selected;
        else if (selected >= itemListScroll + visible) itemListScroll = selected - visible + 1;
        itemListScroll = clamp(itemListScroll, 0, maxScroll);
    }

    private boolean shopItemScrollbarContains(double mouseX, double mouseY) {
        int visible = visibleShopItemRows();
        // The scrollbar only takes clicks when the list overflows. Its 12-pixel hit strip starts
        // 10 pixels in from the list's right edge.
        return activeItems().size() > visible
                && inside(mouseX, mouseY, shopItemListX() + shopItemListWidth() - 10, shopItemListContentY(), 12, shopItemListContentHeight());
    }

    private void updateItemListScrollFromMouse(double mouseY) {
        int visible = visibleShopItemRows();
        List<ShopItem> activeItems = activeItems();
        int maxScroll = Math.max(0, activeItems.size() - visible);
        if (maxScroll <= 0) {
            itemListScroll = 0;
            return;
        }
        int trackY = shopItemListContentY();
        int trackH = shopItemListContentHeight();
        // The thumb never shrinks below 18 pixels, however long the list is.
        int thumbH = Math.max(18, trackH * visible / Math.max(1, activeItems.size()));
        int travel = Math.max(1, trackH - thumbH);
        // The thumb is centred on the mouse. For example, trackH 200, 5 visible of 20 items gives
        // thumbH 50 and travel 150, so the mouse at trackY + 100 gives relative 0.5 and scroll 8
        // of a maximum 15.
        float relative = (float) clamp((int) Math.round(mouseY) - trackY - thumbH / 2, 0, travel) / travel;
        itemListScroll = clamp(Math.round(relative * maxScroll), 0, maxScroll);
    }

}
