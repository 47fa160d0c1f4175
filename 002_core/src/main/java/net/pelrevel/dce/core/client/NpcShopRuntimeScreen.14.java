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
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.client.npcmodel.GeckoLibCompat;
import net.pelrevel.dce.core.client.npcmodel.NpcModelClientState;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.pelrevel.dce.core.shop.ShopBarterCosts;
import net.pelrevel.dce.core.shop.ShopCurrencyResolver;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
    private JsonArray runtimeItems = new JsonArray();
    private final ShopDescriptionViewport descriptionViewport = new ShopDescriptionViewport();
    private final Map<Integer, Integer> itemQuantities = new HashMap<>();
    private final Set<Integer> buyBasket = new LinkedHashSet<>();
    private final List<EditBox> quantityBoxes = new ArrayList<>();
    private String mode;
    private int scrollOffset = 0;
    private int pageIndex = 0;
    private int sellScrollOffset = 0;
    private int selectedItemIndex = 0;
    private int selectedSellItemIndex = -1;
    private int selectedSellSlot = 0;
    private EditBox quantityBox = null;
    private EditBox sellRowQuantityBox = null;
    private EditBox pageBox = null;
    private EditBox searchBox = null;
    private int sellRowQuantitySellItemIndex = -1;
    private int sellRowQuantitySourceSlot = -1;
    private String searchQuery = "";
    private long cachedTransactionFingerprint = Long.MIN_VALUE;
    private long cachedSelectedItemFingerprint = Long.MIN_VALUE;
    private int cachedSelectedItemIndex = Integer.MIN_VALUE;
    private SelectedItem cachedSelectedItem = null;
    private LivingEntity cachedNpcHeightEntity = null;
    private long cachedNpcHeightTick = Long.MIN_VALUE;
    private float cachedNpcHeight = 2.0F;
    private final RuntimeShopGui runtimeGui;

    @Environment(EnvType.CLIENT)
    private record SelectedItem(String name, String summary, boolean insufficient) {
    }

    @Environment(EnvType.CLIENT)
    private record SellOfferRow(
            int sellItemIndex,
            JsonObject data,
            ItemStack displayStack,
            int sourceSlot,
            int ownedCount,
            int unit,
            int price,
            String name
    ) {
        /**
         * A row can be sold only when it has a source slot, at least one full unit is owned, and
         * the stack is non-empty.
         */
        boolean available() {
            return sourceSlot >= 0 && ownedCount >= unit && displayStack != null && !displayStack.isEmpty();
        }
    }

    /**
     * Draws the preview NPC clipped to the element rectangle. The bounds pushed before the try are
     * always released in the finally, including when the GeckoLib preview returns early.
     */
    private void renderEntityInElementBounds(GuiGraphics graphics, int x, int y, int right, int bottom, float mouseX, float mouseY, LivingEntity preview, String clip) {
        if (graphics == null || preview == null) {
            return;
        }
        int previewWidth = Math.max(1, right - x);
        int previewHeight = Math.max(1, bottom - y);
        float bbHeight = this.currentNpcBbHeight(preview);
        // Scale so the body plus 15% headroom fills the height, never above half the width.
        // Example: 100x150 box, height 1.8 gives 150 / 2.07 = 72 by height and 50 by width, so
        // scale 50. The 0.75 floor keeps very short entities from being scaled past 200 px per
        // block.
        int byHeight = Math.max(1, (int)((float)previewHeight / Math.max(0.75F, bbHeight * 1.15F)));
        int byWidth = Math.max(1, previewWidth / 2);
        int scale = Math.max(1, Math.min(byHeight, byWidth));
        int renderX = x + previewWidth / 2;
        int entityPixelHeight = Math.max(1, Math.round(bbHeight * (float)scale));
        // Centres the body vertically. With scale 50 and height 1.8 the body is 90 px, so the feet
        // sit 75 + 45 px below the top.
        int feetY = y + previewHeight / 2 + entityPixelHeight / 2;

        graphics.flush();
        graphics.enableScissor(x, y, right, bottom);
        try {
            NpcModelSettings settings = NpcModelClientState.settings(preview);
            if (settings != null && settings.usesGeckoLib()) {
                String safeClip = firstNonBlank(clip, settings.clip("idle"));
                NpcModelClientState.AnimationSignal activeSignal = NpcModelClientState.animation(preview.getId(), preview.tickCount);
                // A running GeckoLib animation overrides the requested clip, so the preview
                // matches what the entity is currently playing.
                if (activeSignal != null && "geckolib".equals(activeSignal.provider())) {
                    safeClip = activeSignal.clip();
                }
                float previewYaw = (float)Math.toDegrees(Math.atan(((float)renderX - mouseX) / 40.0F));
                if (GeckoLibCompat.renderPreview(graphics, settings, preview, "", x, y, previewWidth, previewHeight, safeClip, previewYaw)) {
                    return;
                }
            }
            renderEntityInInventory(graphics, renderX, feetY, scale, (float)renderX - mouseX, (float)(feetY - scale) - mouseY, preview);
        } finally {
            graphics.flush();
            graphics.disableScissor();
        }
    }

    /**
     * Height is cached per entity for one world tick. With no world the tick is Long.MIN_VALUE, so
     * the value holds until a different entity is passed.
     */
    private float currentNpcBbHeight(LivingEntity preview) {
        Minecraft client = Minecraft.getInstance();
        long tick = client != null && client.level != null ? client.level.getGameTime() : Long.MIN_VALUE;
        if (this.cachedNpcHeightEntity == preview && this.cachedNpcHeightTick == tick) {
            return this.cachedNpcHeight;
        }
        this.cachedNpcHeightEntity = preview;
        this.cachedNpcHeightTick = tick;
        this.cachedNpcHeight = entityBbHeight(preview);
        return this.cachedNpcHeight;
    }

    private static float entityBbHeight(LivingEntity preview) {
        // A null entity counts as 2.0 tall, and heights are floored at 0.5 so the scale divisor
        // stays reasonable.
        return preview == null ? 2.0F : Math.max(0.5F, preview.getBbHeight());
    }

    /**
     * Temporarily turns the live entity to face the viewer and follow the mouse. The finally
     * restores every rotation field so the entity is not left turned after drawing.
     */
    private static void renderEntityInInventory(GuiGraphics graphics, int x, int y, int size, float offsetX, float offsetY, LivingEntity preview) {
        float previousBodyYaw = preview.yBodyRot;
        float previousYaw = preview.getYRot();
        float previousPitch = preview.getXRot();
        float previousHeadYaw = preview.yHeadRot;
        float previousHeadYawPrevious = preview.yHeadRotO;
        // atan bounds the deltas to ±π/2 however far the mouse is. Body yaw therefore stays within
        // about 180 ± 31 degrees and head yaw within about 180 ± 63 degrees.
        float yawDelta = (float)Math.atan(offsetX / 40.0F);
        float pitchDelta = (float)Math.atan(offsetY / 40.0F);
        try {
            preview.yBodyRot = 180.0F + yawDelta * 20.0F;
            preview.setYRot(180.0F + yawDelta * 40.0F);
            preview.setXRot(-pitchDelta * 20.0F);
            // The previous head yaw is set equal to the current one so interpolation does not
            // blend from the old angle.
            preview.yHeadRot = preview.getYRot();
            preview.yHeadRotO = preview.yHeadRot;
            Quaternionf basePose = new Quaternionf().rotationZ((float)Math.PI);
            Quaternionf cameraOrientation = new Quaternionf().rotationX(pitchDelta * 20.0F * ((float)Math.PI / 180F));
            basePose.mul(cameraOrientation);
            Vector3f translation = new Vector3f(0.0F, preview.getBbHeight() / 2.0F, 0.0F);
            InventoryScreen.renderEntityInInventory(graphics, x, y, size, translation, basePose, cameraOrientation, preview);
        } finally {
            preview.yBodyRot = previousBodyYaw;
            preview.setYRot(previousYaw);
            preview.setXRot(previousPitch);
            preview.yHeadRot = previousHeadYaw;
            preview.yHeadRotO = previousHeadYawPrevious;
        }
    }

    private int selectedQuantity() {
        int max = quantityMaxForMode();
        int min = max <= 0 ? 0 : 1;
        // The lower bound is 0 only when nothing can be bought, otherwise 1. Math.max(min, max)
        // keeps the upper bound from falling below the lower one.
        return clamp(itemQuantities.getOrDefault(quantityKey(), min == 0 ? 0 : 1), min, Math.max(min, max));
    }

    private int quantityFromBox(boolean showFeedback) {
        int fallback = selectedQuantity();
        EditBox activeBox = activeQuantityBox();
        String raw = activeBox == null ? "" : getBoxValue(activeBox).trim();
        // Blank or non-numeric text falls back to the stored quantity rather than to zero.
        int value = fallback;
        if (!raw.isBlank()) {
            try {
                value = Integer.parseInt(raw);
            } catch (NumberFormatException ignored) {
                value = fallback;
            }
        }
        int max = quantityMaxForMode();
        int min = max <= 0 ? 0 : 1;
        value = clamp(value, min, Math.max(min, max));
        if ("sell".equals(mode)) {
            value = normalizeSellCount(selectedSellItemIndex, inventoryStackAt(selectedSellSlot), value);
        }
        // Only writes back when asked to or when the user typed something. A box cleared mid-edit
        // is not refilled under the cursor.
        if (showFeedback || !raw.isBlank()) {
            int key = quantityKey();
            // The MIN_VALUE default forces the first write. Later writes happen only on change, so
            // the transaction cache is not invalidated every frame.
            if (itemQuantities.getOrDefault(key, Integer.MIN_VALUE) != value) {
                itemQuantities.put(key, value);
                invalidateTransactionCache();
            }
            if (activeBox != null) {
                String normalized = Integer.toString(value);
                // Rewrites the text only when it differs, for example "007" becomes "7", or an
                // over-limit entry becomes the clamped maximum.
                if (!normalized.equals(raw)) {
                    setBoxValue(activeBox, normalized);
                }
            }
        }
        return value;
    }

    private int quantityMaxForMode() {
        if (!"sell".equals(mode)) {
            return buyQuantityMax(selectedItemIndex);
        }
        ItemStack stack = inventoryStackAt(selectedSellSlot);
        if (stack.isEmpty()) {
            // In sell mode an empty slot still allows 1, so the lower bound stays 1.
            return 1;
        }
        return Math.max(1, maxSellableCount(selectedSellItemIndex, stack));
    }

    private int buyQuantityMax(int index) {
        JsonArray entries = runtimeItems;
        if (index < 0 || index >= entries.size() || !entries.get(index).isJsonObject()) {
            return 0;
        }
        JsonObject item = entries.get(index).getAsJsonObject();
        int limit = ShopDocument.intValue(item, "stock", -1);
        // Missing or negative stock means unlimited and is capped at 999999. A stock of 0 gives 0,
        // which disables buying.
        return limit < 0 ? 999999 : Math.max(0, limit);
    }

    private int clampedBuyQuantity(int itemIndex, int requested) {
        int max = buyQuantityMax(itemIndex);
        if (max <= 0) {
            return 0;
        }
        return clamp(requested, 1, max);
    }

    private int quantityKey() {
        // Sell keys start at -100000 so they never meet the non-negative buy indices. Example:
        // sell item 2, slot 5 gives -100000 - 2000 - 5 = -102005. Keys stay distinct only while
        // the slot is below 1000.
        return "sell".equals(mode) ? -100000 - Math.max(0, selectedSellItemIndex) * 1000 - Math.max(0, selectedSellSlot) : selectedItemIndex;
    }

    private void commitQuantityBox() {
        if (activeQuantityBox() != null) {
            this.quantityFromBox(true);
        }
    }

    private void syncQuantityBoxDuringEdit() {
        EditBox activeBox = activeQuantityBox();
        String raw = activeBox == null ? "" : getBoxValue(activeBox).trim();
        // A blank box is left alone while typing, so the user can clear it and type a new number.
        if (raw.isBlank()) {
            return;
        }
        this.quantityFromBox(false);
    }

    private void commitSellRowQuantityBox(boolean rebuild) {
        if (sellRowQuantityBox == null || sellRowQuantitySellItemIndex < 0 || sellRowQuantitySourceSlot < 0) {
            return;
        }
        int fallback = Math.max(1, this.stagedCountForOfferSource(sellRowQuantitySellItemIndex, sellRowQuantitySourceSlot));
        String raw = getBoxValue(sellRowQuantityBox).trim();
        int requested = fallback;
        if (!raw.isBlank()) {
            try {
                requested = Integer.parseInt(raw);
            } catch (NumberFormatException ignored) {
                requested = fallback;
            }
        }
        ItemStack stack = inventoryStackAt(sellRowQuantitySourceSlot);
        // The limit for this row is what the slot can sell minus what other offers already staged
        // from the same slot, never below 1. Example: 64 sellable and 40 staged elsewhere leaves
        // 24.
        int remaining = stack.isEmpty()
                ? fallback
                : Math.max(1, maxSellableCount(sellRowQuantitySellItemIndex, stack) - stagedCountFromSourceExceptOffer(sellRowQuantitySourceSlot, sellRowQuantitySellItemIndex));
        int resolved = stack.isEmpty() ? clamp(requested, 1, remaining) : normalizeSellCount(sellRowQuantitySellItemIndex, stack, clamp(requested, 1, remaining));
        setBoxValue(sellRowQuantityBox, Integer.toString(resolved));
        this.setStagedCountForOfferSource(sellRowQuantitySellItemIndex, sellRowQuantitySourceSlot, resolved, rebuild);
    }

    private void syncSellRowQuantityBoxDuringEdit(boolean rebuild) {
        if (sellRowQuantityBox == null || sellRowQuantitySellItemIndex < 0 || sellRowQuantitySourceSlot < 0) {
            return;
        }
        String raw = getBoxValue(sellRowQuantityBox).trim();
        if (raw.isBlank()) {
            return;
        }
        // Commits only non-blank text, for the same reason as the main quantity box.
        this.commitSellRowQuantityBox(rebuild);
    }

    private boolean quantityBoxFocused() {
        GuiEventListener focused = this.focusedWidget();
        if (this.quantityBox != null && focused == this.quantityBox) {
            return true;
        }
        for (EditBox rowBox : this.quantityBoxes) {
            if (rowBox != null && focused == rowBox) {
                return true;
            }
        }
        return false;
    }

    private boolean sellRowQuantityBoxFocused() {
        return this.sellRowQuantityBox != null && this.focusedWidget() == this.sellRowQuantityBox;
    }

    private EditBox activeQuantityBox() {
        GuiEventListener focused = this.focusedWidget();
        for (EditBox rowBox : this.quantityBoxes) {
            if (rowBox != null && focused == rowBox) {
                return rowBox;
            }
        }
        // Falls back to the main box even when it is not focused, so commits and summaries read it
        // by default.
        return this.quantityBox;
    }

    private boolean pageBoxFocused() {
        return this.pageBox != null && this.focusedWidget() == this.pageBox;
    }

    private boolean searchBoxFocused() {
        return this.searchBox != null && this.focusedWidget() == this.searchBox;
    }

    private void applySearchBoxChange() {
        String next = this.searchBox == null ? "" : getBoxValue(this.searchBox);
        if (next == null) {
            next = "";
        }
        // Unchanged text returns early, which avoids rebuilding the buttons on every keystroke
        // event.
        if (next.equals(this.searchQuery)) {
            return;
        }
        this.searchQuery = next;
        // The filtered list changes length, so all scroll and page positions restart at the top.
        this.scrollOffset = 0;
        this.sellScrollOffset = 0;
        this.pageIndex = 0;
        this.saveSessionState();
        this.rebuildShopButtons();
        if (this.searchBox != null) {
            // Focus is put back on the search box so typing continues after the buttons are
            // rebuilt.
            this.invokeFocus(this.searchBox);
        }
    }

    private JsonObject selectedItemData() {
        JsonArray entries = this.runtimeItems;
        if (entries.size() == 0 || this.selectedItemIndex < 0 || this.selectedItemIndex >= entries.size()
                || !entries.get(this.selectedItemIndex).isJsonObject()) {
            return null;
        }
        return entries.get(this.selectedItemIndex).getAsJsonObject();
    }

    private SelectedItem selectedItem() {
        JsonObject item = this.selectedItemData();
        if (item == null) {
            // With no selection the item is not marked insufficient, so the warning colours stay
            // off.
            return new SelectedItem(shopText("none", "None"), shopText("select_item_first", "Select an item first."), false);
        }
        if (ShopBarterCosts.enabled(item)) {
            StringBuilder summary = new StringBuilder(shopText("barter", "Item trade"));
            // Barter summaries are not cached. Any failure reading the costs shows the
            // invalid-payment text and marks the item insufficient.
            try {
                for (ShopBarterCosts.Cost cost : ShopBarterCosts.read(item)) {
                    ItemStack required = ShopItemFactory.currencyStack(cost.item(), cost.nbt());
                    summary.append(" / ")
                            .append(ShopItemFactory.displayName(required, cost.item()))
                            .append(" x")
                            .append(fullAmount(cost.amount(this.quantityFromBox(false))));
                }
                return new SelectedItem(this.runtimeBuyItem(item).name(), summary.toString(), !barterAffordable(List.of(item), List.of(this.quantityFromBox(false))));
            } catch (RuntimeException error) {
                return new SelectedItem(this.runtimeBuyItem(item).name(), shopText("invalid_currency", "Invalid payment"), true);
            }
        }
        // Runs before cachedTransactionFingerprint is read below.
        this.currentTransactionSnapshot();
        RuntimeBuyItem model = this.runtimeBuyItem(item);
        String name = model.name();
        int quantity = this.quantityFromBox(false);
        int count = Math.max(1, ShopDocument.intValue(item, "count", 1));
        int price = Math.max(0, ShopDocument.intValue(item, "price", 0));
        long total = safeMultiplyLong(price, quantity);
        ShopCurrencyResolver.Resolved currency = model.payment();
        long ownedMinor = playerCurrencyAmount(currency);
        // When the item is in the basket, affordability is checked against the whole basket total
        // for that currency instead of this line alone.
        long selectedTotal = this.buyBasket.contains(this.selectedItemIndex) ? this.selectedBuyTotal(currency.logicalKey()) : total;
        long fingerprint = this.cachedTransactionFingerprint;
        // The fingerprint mixes every input of the summary. The cached entry is reused only if all
        // of them and the index match.
        fingerprint = mixFingerprint(fingerprint, this.selectedItemIndex);
        fingerprint = mixFingerprint(fingerprint, quantity);
        fingerprint = mixFingerprint(fingerprint, count);
        fingerprint = mixFingerprint(fingerprint, price);
        fingerprint = mixFingerprint(fingerprint, currency.logicalKey().hashCode());
        fingerprint = mixFingerprint(fingerprint, currency.valid() ? 1L : 0L);
        fingerprint = mixFingerprint(fingerprint, ownedMinor);
        fingerprint = mixFingerprint(fingerprint, selectedTotal);
        if (this.cachedSelectedItem != null && this.cachedSelectedItemFingerprint == fingerprint && this.cachedSelectedItemIndex == this.selectedItemIndex) {
            return this.cachedSelectedItem;
        }
        long affordabilityTotal = selectedTotal;
        // Free items are always affordable. Otherwise the currency must be valid and the amount
        // owned must cover the total.
        boolean enough = price <= 0 || currency.valid() && ownedMinor >= affordabilityTotal;
        String unit = model.paymentUnit();
        String ownedText = ownedAmountText(ownedMinor, unit);
        StringBuilder summary = new StringBuilder();
        // The amount received is count times quantity, for example 16 x 3 = 48.
        summary.append(shopText("receive", "receive")).append(" x").append(fullAmount(safeMultiply(count, quantity)));
        if (price <= 0) {
            summary.append(" / ").append(shopText("free", "free"));
            summary.append(" / ").append(shopText("owned", "owned")).append(" ").append(fullAmount(ownedMinor));
        } else {
            summary.append(" / ").append(shopText("price", "price")).append(" ").append(fullAmount(total)).append(" ").append(unit);
            summary.append(" / ").append(shopText("owned", "owned")).append(" ").append(ownedText);
        }
        this.cachedSelectedItemFingerprint = fingerprint;
        this.cachedSelectedItemIndex = this.selectedItemIndex;
        this.cachedSelectedItem = new SelectedItem(name, summary.toString(), !enough);
        return this.cachedSelectedItem;
    }

    private String selectedItemDescription() {
        JsonObject item = this.selectedItemData();
        if (item == null) {
            return "";
        }
        return this.runtimeBuyItem(item).description();
    }

    private void drawSelectedItemDescription(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Areas smaller than 80x24 are skipped entirely.
        if (h < 24 || w < 80) {
            return;
        }
        this.pushComponentLayer(graphics, "item_description");
        try {
            SelectedItem selected = this.selectedItem();
            String description = this.selectedItemDescription();
            String shownDescription = description;
            this.drawField(graphics, x, y, w, h, selected.insufficient() && shownDescription.isBlank(), "item_description");
            // The viewport is keyed by "buy:" plus the index, which keeps its state separate from
            // the sell view.
            this.descriptionViewport.draw(
                    graphics,
                    this.font,
                    "buy:" + this.selectedItemIndex,
                    this.selectedItemData(),
                    selected.name(),
                    firstNonBlank(shownDescription, shopText("select_item_note", "Select a shop item to read its note.")),
                    x,
                    y,
                    w,
                    h,
                    selected.insufficient() ? -20368 : -920071,
                    selected.insufficient() && shownDescription.isBlank() ? -38037 : -5326907,
                    this.runtimeRenderProfile(),
                    mouseX,
                    mouseY
            );
        } finally {
            this.popComponentLayer(graphics);
        }
    }

    private String selectedSellItemDescription(List<SellOfferRow> rows) {
        SellOfferRow row = this.selectedSellOfferRow(rows);
        if (row == null || row.data() == null) {
            return "";
        }
        JsonObject data = row.data();
        // "description" wins over "text". The text is translated when flagged or when it looks
        // like a key. Failing both, "descriptionKey" is translated, falling back to empty.
        String direct = firstNonBlank(ShopDocument.string(data, "description", ""), ShopDocument.string(data, "text", ""));
        if (!direct.isBlank()) {
            return DochiGameEditorText.translateIfKey(direct,
                    ShopDocument.boolValue(data, "descriptionTranslationKey", false) || DochiGameEditorText.looksLikeTranslationKey(direct));
        }
        return DochiGameEditorText.translateOrFallback(ShopDocument.string(data, "descriptionKey", ""), "");
    }

    private void drawSelectedSellItemDescription(GuiGraphics graphics, int x, int y, int w, int h, List<SellOfferRow> rows, int mouseX, int mouseY) {
        if (h < 24 || w < 80) {
            return;
        }
        this.pushComponentLayer(graphics, "item_description");
        try {
            SelectedItem selected = this.selectedSellItem();
            String description = this.selectedSellItemDescription(rows);
            this.drawField(graphics, x, y, w, h, selected.insufficient() && description.isBlank(), "item_description");
            SellOfferRow selectedRow = this.selectedSellOfferRow(rows);
            JsonObject descriptionSource = selectedRow == null ? null : selectedRow.data();
            this.descriptionViewport.draw(
                    graphics,
                    this.font,
                    "sell:" + this.selectedSellItemIndex,
                    descriptionSource,
                    selected.name(),
                    firstNonBlank(description, shopText("select_item_note", "Select a shop item to read its note.")),
                    x,
                    y,
                    w,
                    h,
                    selected.insufficient() ? -20368 : -920071,
                    selected.insufficient() && description.isBlank() ? -38037 : -5326907,
                    this.runtimeRenderProfile(),
                    mouseX,
                    mouseY
            );
        } finally {
            this.popComponentLayer(graphics);
        }
    }

    private SelectedItem selectedSellItem() {
        ItemStack stack = inventoryStackAt(this.selectedSellSlot);
        if (stack.isEmpty()) {
            // An empty slot is marked insufficient so the field shows the warning state.
            return new SelectedItem(shopText("none", "None"), shopText("choose_inventory_item", "Choose an inventory item."), true);
        }
        int count = this.quantityFromBox(false);
        int unitPrice = this.sellPriceEach(this.selectedSellItemIndex, stack);
        int unit = this.sellUnitCount(this.selectedSellItemIndex, stack);
        String name = displayName(stack, "");
        if (unitPrice <= 0) {
            return new SelectedItem(name, shopText("no_sell_price", "no sell price"), true);
        }
        // Only whole units are paid, with at least one. Example: count 10 with unit 4 pays 2 x
        // unitPrice.
        int sets = Math.max(1, count / unit);
        long price = safeMultiplyLong(unitPrice, sets);
        return new SelectedItem(name, "x" + fullAmount(count) + " / " + shopText("receive", "receive") + " " + fullAmount(price), false);
    }

    private RuntimeShopStyle runtimeStyle(String elementId) {
        return this.runtimeGui == null ? null : this.runtimeGui.style(this.mode, elementId);
    }

    private int rowFillColor(String elementId, int fallbackAlpha, int fallbackRgb) {
        RuntimeShopStyle style = this.runtimeStyle(elementId);
        // Without a style, alpha is clamped to 0–255 and placed in the top byte, so 300 becomes
        // 255.
        return style == null ? (clamp(fallbackAlpha, 0, 255) << 24) | fallbackRgb : style.rowFillArgb(fallbackAlpha, fallbackRgb);
    }

    private int rowSelectedColor(String elementId, int fallbackAlpha, int fallbackRgb) {
        RuntimeShopStyle style = this.runtimeStyle(elementId);
        return style == null ? (clamp(fallbackAlpha, 0, 255) << 24) | fallbackRgb : style.rowSelectedArgb(fallbackAlpha, fallbackRgb);
    }

    private int rowTextColor(String elementId, int fallbackRgb) {
        RuntimeShopStyle style = this.runtimeStyle(elementId);
        // Text colours without a style are forced fully opaque.
        return style == null ? 0xFF000000 | fallbackRgb : style.rowTextArgb(fallbackRgb);
    }

    private int rowSubtextColor(String elementId, int fallbackRgb) {
        RuntimeShopStyle style = this.runtimeStyle(elementId);
        return style == null ? 0xFF000000 | fallbackRgb : style.rowSubtextArgb(fallbackRgb);
    }

    private int rowPriceColor(String elementId, int fallbackRgb) {
        RuntimeShopStyle style = this.runtimeStyle(elementId);
        return style == null ? 0xFF000000 | fallbackRgb : style.rowPriceArgb(fallbackRgb);
    }

    private int quantityTextColor(String elementId) {
        RuntimeShopStyle style = this.runtimeStyle(elementId);
        return style == null ? -2564632 : style.quantityTextArgb(14212584);
    }
}
