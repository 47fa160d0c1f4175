package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.pelrevel.dce.core.EditorDefaultSettings;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.layout.ShopEditorViewport;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;

/*
 * NPC shop editor screen: draft defaults, currency and GUI source handling, text box helpers,
 * item stack helpers, restock rules, and the small layout and hit-test records used by the editor.
 */
@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DEFAULT_CURRENCY_ITEM = "minecraft:emerald";

    private final EditorJsonPipeline jsonPipeline;
    private String shopId = "npc_shop";
    private String title = "NPC Shop";
    private String currency = DEFAULT_CURRENCY_ITEM;
    private String currencyItemNbt = "";
    private String currencyMode = "item";
    private String currencyId = "";
    private boolean preserveLegacyRootCurrency;
    private String legacyRootCurrencyId = "";
    private String shopGuiSource = "default";
    private String shopGuiJsonFileName = "default_shop_gui.json";
    private JsonObject editorDefaults = EditorDefaultSettings.clientRoot();
    private boolean serverDefaultsRequested;

    private int inventoryPanelX = Integer.MIN_VALUE;
    private int inventoryPanelY = Integer.MIN_VALUE;

    private void saveInventoryPanelUi() {
        // Integer.MIN_VALUE marks a panel that has never been positioned, so nothing is written
        // until both coordinates are set.
        if (this.inventoryPanelX == Integer.MIN_VALUE || this.inventoryPanelY == Integer.MIN_VALUE) return;
        try {
            Path file = npcShopEditorUiFile();
            // The parent directory is created first so that the first save can succeed.
            Files.createDirectories(file.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("inventoryPanelX", this.inventoryPanelX);
            root.addProperty("inventoryPanelY", this.inventoryPanelY);
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException exception) {
            showStatus("NPC shop inventory panel position save failed: " + exception.getMessage());
        }
    }

    private void showStatus(String message) {
        Minecraft minecraft = Minecraft.getInstance();
        // The message is dropped when there is no client or no player.
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(DochiGameEditorText.literal(message), false);
        }
    }

    private double renderScale() {
        return ShopEditorViewport.scale(width, height, Minecraft.getInstance().getWindow().getGuiScale());
    }

    private void requestEditorDefaultsIfNeeded() {
        // The flag is set before the request, so defaults are requested at most once per screen,
        // even if no response arrives.
        if (serverDefaultsRequested) return;
        serverDefaultsRequested = true;
        jsonPipeline.requestLoad("settings", "defaults.json");
    }

    /**
     * The root currency is marked explicit first, so any legacy root currency is dropped once
     * defaults are applied. The currency item falls back from the configured default, to the
     * current value, to emerald.
     */
    private void applyDefaultCurrencyToDraft() {
        markRootCurrencyExplicit();
        applyDefaultShopGuiToDraft();
        String defaultCurrencyId = EditorDefaultSettings.defaultCurrencyId(editorDefaults);
        String defaultCurrencyItem = EditorDefaultSettings.defaultCurrencyItem(editorDefaults);
        currency = sanitizeResource(firstNonBlank(defaultCurrencyItem, currency, DEFAULT_CURRENCY_ITEM));
        currencyItemNbt = "";

        // When the currency system is disabled, the draft is forced back to plain item payment
        // even if a default currency id is configured.
        if (!EditorDefaultSettings.currencyEnabled(editorDefaults)) {
            currencyMode = "item";
            currencyItemNbt = "";
            currencyId = "";
            return;
        }

        if (!defaultCurrencyId.isBlank()) {
            currencyMode = "currency";
            currencyId = defaultCurrencyId;
            CurrencyDefinition currencyDefinition = selectedCurrencyDefinition();
            // The currency's icon and NBT replace the item only when the definition exists and has
            // a non-blank icon. Otherwise the item chosen above is kept.
            if (currencyDefinition != null && !currencyDefinition.itemIcon().isBlank()) {
                currency = sanitizeResource(currencyDefinition.itemIcon());
                currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(currencyDefinition.itemNbt());
            }
        } else {
            currencyMode = "item";
            currencyItemNbt = "";
            currencyId = "";
        }
    }

    private void applyDefaultShopGuiToDraft() {
        JsonObject defaultGui = EditorDefaultSettings.defaultShopGui(editorDefaults);
        // guiJsonFileName takes precedence over guiJsonPath. Either is reduced to a file name by
        // sanitizeGuiJsonFile.
        shopGuiSource = normalizeShopGuiSource(ShopDocument.string(defaultGui, "guiSource", "default"));
        shopGuiJsonFileName = sanitizeGuiJsonFile(firstNonBlank(ShopDocument.string(defaultGui, "guiJsonFileName", ""),
                ShopDocument.string(defaultGui, "guiJsonPath", ""), "default_shop_gui.json"));
    }

    private boolean shopDraftLooksNew() {
        // The id is compared ignoring case, but the title must match exactly.
        return "npc_shop".equalsIgnoreCase(shopId) && "NPC Shop".equals(title);
    }

    /**
     * Converts screen coordinates into editor coordinates. For example, at scale 2 a mouse x of
     * 300 becomes 150.
     */
    private double toEditorMouse(double screenMouse) {
        return screenMouse / renderScale();
    }

    private int editorWidth() {
        return ShopEditorViewport.width(width, renderScale());
    }

    private int editorHeight() {
        return ShopEditorViewport.height(height, renderScale());
    }


    private static void setBoxMaxLength(EditBox box, int maxLength) {
        box.setMaxLength(maxLength);
    }

    private static void setBoxBordered(EditBox box, boolean bordered) {
        box.setBordered(bordered);
    }

    private static void setBoxValue(EditBox box, String value) {
        // Null is stored as an empty string.
        box.setValue(value == null ? "" : value);
    }

    private static String getBoxValue(EditBox box) {
        return box == null ? "" : box.getValue();
    }

    private boolean isFocusedWidget(GuiEventListener listener) {
        return getFocused() == listener;
    }

    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Focus is cleared on every other child before the screen focus is set, so only the target
     * reports itself as focused.
     */
    private void invokeFocus(GuiEventListener target) {
        for (GuiEventListener child : children()) {
            child.setFocused(child == target);
        }
        setFocused(target);
    }

    /**
     * Returns the first non-blank value trimmed, or "" when every value is null or blank.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Path separators are unified and ".." runs are collapsed before "/" becomes "_", so no path
     * survives. For example, "a/../b" becomes "a/./b" and then "a_._b". A blank result falls back
     * to "npc_shop".
     */
    private static String sanitize(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        // Collapse any ".." runs so the id cannot climb directories.
        for (value = value.replaceAll("[^a-zA-Z0-9_./-]", "_"); value.contains(".."); value = value.replace("..", ".")) {
        }
        value = value.replace("/", "_");
        return value.isBlank() ? "npc_shop" : value;
    }

    /**
     * Unlike sanitize, this keeps ':' and '/' so that namespaced ids survive. It does not collapse
     * "..". A blank id becomes "minecraft:stone".
     */
    private static String sanitizeResource(String raw) {
        String value = raw == null ? "" : raw.trim();
        value = value.replaceAll("[^a-zA-Z0-9_:.\\-/]", "_");
        return value.isBlank() ? "minecraft:stone" : value;
    }

    /**
     * Reduces any path to a bare file name ending in ".json". For example, "a\b\my shop" becomes
     * "my_shop.json". The extension check ignores case, so "X.JSON" is kept as it is.
     */
    private static String sanitizeGuiJsonFile(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        String prefix = DochiEditorPaths.display("gui") + "/";
        if (value.startsWith(prefix)) {
            value = value.substring(prefix.length());
        }
        // Keep only the file name part.
        int slash = value.lastIndexOf('/');
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        for (value = value.replaceAll("[^a-zA-Z0-9_.-]", "_"); value.contains(".."); value = value.replace("..", ".")) {
        }
        if (value.isBlank()) {
            value = "default_shop_gui.json";
        }
        if (!value.toLowerCase().endsWith(".json")) {
            value = value + ".json";
        }
        // Legacy default file name maps onto the current one.
        if ("shop_gui_default.json".equalsIgnoreCase(value)) {
            return "default_shop_gui.json";
        }
        return value;
    }

    /**
     * There is no fallback here, so blank input yields an empty id.
     */
    private static String sanitizeCurrencyId(String raw) {
        String value = raw == null ? "" : raw.trim();
        return value.replaceAll("[^a-zA-Z0-9_.-]", "_");
    }

    private static String normalizeCurrencyMode(String raw) {
        // Locale.ROOT keeps lowercasing independent of the user's locale. Any unrecognised mode
        // becomes "item".
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return Set.of("currency", "currency_system", "numismatics", "cobbledollars").contains(value) ? value : "item";
    }

    private void markRootCurrencyExplicit() {
        preserveLegacyRootCurrency = false;
        legacyRootCurrencyId = "";
    }

    private static String normalizeShopGuiSource(String raw) {
        return "custom".equalsIgnoreCase(raw == null ? "" : raw.trim()) ? "custom" : "default";
    }

    /**
     * currency_system and numismatics use a per-mode translation key, with the raw mode as
     * fallback text. "currency" maps to the DRM label, and anything unrecognised is labelled Item.
     */
    private String currencyModeLabel() {
        if (!"currency_system".equals(currencyMode) && !"numismatics".equals(currencyMode)) {
            if (!"currency".equals(currencyMode) && !"currency_system".equals(currencyMode)) {
                return "cobbledollars".equals(currencyMode)
                        ? shopEditorText("shop_currency.mode.cobbledollars", "CobbleDollars")
                        : shopEditorText("shop_currency.mode.item", "Item");
            }
            return shopEditorText("shop_currency.mode.currency", "DRM Currency");
        }
        return shopEditorText("shop_currency.mode." + currencyMode, currencyMode);
    }

    private String shopGuiSourceLabel() {
        return "custom".equals(shopGuiSource) ? "Custom" : "Default";
    }

    /**
     * A blank or null input returns the fallback without attempting to parse.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw != null && !raw.isBlank() ? raw.trim() : String.valueOf(fallback));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Missing keys and values that cannot be read as an int both yield the fallback.
     */
    private static int jsonInt(JsonObject object, String key, int fallback) {
        try {
            return object != null && object.has(key) ? object.get(key).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Both edges are inclusive, so a hit area is width + 1 by height + 1 pixels. The row records
     * below follow the same rule.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    private static Item itemFromId(String itemId) {
        return DochiRegistryUtil.item(ResourceLocation.tryParse(sanitizeResource(itemId)));
    }

    private static ItemStack stackFromItemId(String itemId) {
        Item item = itemFromId(itemId);
        // An id that resolves to no item gives EMPTY instead of null.
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static ItemStack stackFromItemId(String itemId, int count) {
        Item item = itemFromId(itemId);
        // The count is clamped to 1..64.
        return item == null ? ItemStack.EMPTY : new ItemStack(item, clamp(count, 1, 64));
    }

    /**
     * The tag is applied to the given stack in place, and that same stack is returned. A null
     * stack becomes EMPTY.
     */
    private static ItemStack stackWithNbt(ItemStack stack, String nbt) {
        if (stack != null && !stack.isEmpty() && nbt != null && !nbt.isBlank()) {
            DochiItemStackCompat.applyLegacyTag(stack, nbt);
            return stack;
        }
        return stack == null ? ItemStack.EMPTY : stack;
    }

    private static String nbtString(ItemStack stack) {
        if (stack != null && !stack.isEmpty()) {
            return DochiItemStackCompat.stackDataString(stack);
        }
        return "";
    }

    private static String displayName(ItemStack stack, String fallback) {
        return ItemDisplayNameResolver.displayName(stack, fallback);
    }

    private static String stockText(int stock) {
        // Negative stock means unlimited.
        return stock < 0 ? DochiGameEditorText.translate("dochi.editor.shop.unlimited") : String.valueOf(stock);
    }

    /**
     * Keeps the restock fields consistent with stock. maxStock is raised to at least stock.
     * restockAmount is clamped to 1..maxStock, or set to 0 when maxStock is 0. For example, stock
     * 5, maxStock 3 and restockAmount 0 become maxStock 5 and restockAmount 1.
     */
    private static void normalizeRestockFields(ShopItem item) {
        if (item == null) {
            return;
        }
        // Negative stock means unlimited, which never restocks.
        if (item.stock < 0) {
            item.maxStock = -1;
            item.restockEnabled = false;
            item.restockIntervalTicks = 0;
            item.restockAmount = 0;
            item.nextRestockGameTime = 0L;
            return;
        }
        item.maxStock = Math.max(item.stock, item.maxStock);
        item.restockAmount = item.maxStock <= 0 ? 0
                : clamp(item.restockAmount <= 0 ? 1 : item.restockAmount, 1, item.maxStock);
        // Restocking can stay enabled only when all three values are positive. A pending restock
        // time is cleared when restocking is off or the item is already full.
        if (item.maxStock > 0 && item.restockAmount > 0 && item.restockIntervalTicks > 0) {
            if (!item.restockEnabled || item.stock >= item.maxStock) {
                item.nextRestockGameTime = 0L;
            }
        } else {
            item.restockEnabled = false;
            item.nextRestockGameTime = 0L;
        }
    }

    /**
     * Negative amounts display as "0". The largest int, 2,147,483,647, displays as "2.1b".
     */
    private static String compactAmount(int amount) {
        long safe = Math.max(0L, amount);
        if (safe >= 1000000000L) {
            return compactUnit(safe, 1000000000L, "b");
        }
        if (safe >= 1000000L) {
            return compactUnit(safe, 1000000L, "m");
        }
        if (safe >= 1000L) {
            return compactUnit(safe, 1000L, "k");
        }
        return Long.toString(safe);
    }

    /**
     * The tenths digit is truncated, not rounded, and is shown only while the whole part is below
     * 100 and the digit is non-zero. For example, 1,250 with unit 1,000 gives "1.2k", 1,050 gives
     * "1k" and 150,000 gives "150k". The amount is at most Integer.MAX_VALUE, so amount * 10
     * cannot overflow a long.
     */
    private static String compactUnit(long amount, long unit, String suffix) {
        long whole = amount / unit;
        long decimal = amount * 10L / unit % 10L;
        // One decimal digit only while the whole part is short.
        if (whole < 100L && decimal != 0L) {
            return whole + "." + decimal + suffix;
        }
        return whole + suffix;
    }

    private void clearScreenWidgets() {
        // Focus is reset after the widgets are cleared, so no removed widget stays focused.
        clearWidgets();
        setFocused(null);
    }

    @Environment(EnvType.CLIENT)
    private static final class ShopItem {
        String productId;
        String itemId;
        int count;
        int price;
        int stock;
        int maxStock;
        boolean restockEnabled;
        int restockIntervalTicks;
        int restockAmount;
        long nextRestockGameTime;
        String action;
        String nbt;
        String name;
        boolean nameTranslationKey;
        String descriptionKey;
        boolean descriptionTranslationKey;
        String description;
        ShopCurrencySpec.Mode currencyMode;
        ShopCurrencySpec.Kind currencyKind;
        String currencyItem;
        String currencyItemNbt;
        String currencyId;
        JsonObject source;

        ShopItem(String itemId, int count, int price, int stock, String action) {
            // Defaults: maxStock equals stock, restocking is on for any non-negative stock, the
            // interval is 24000 ticks, and the amount is the stock floored at 0. With stock 0,
            // normalization then disables restocking because maxStock is 0.
            this("", itemId, count, price, stock, stock, stock >= 0,
                    24000, Math.max(0, stock), 0L, action, "", "", false, "", "");
        }

        ShopItem(String itemId, int count, int price, int stock, String action, String nbt) {
            this("", itemId, count, price, stock, stock, stock >= 0,
                    24000, Math.max(0, stock), 0L, action, nbt, "", false, "", "");
        }

        ShopItem(String productId, String itemId, int count, int price, int stock, String action, String nbt) {
            this(productId, itemId, count, price, stock, stock, stock >= 0,
                    24000, Math.max(0, stock), 0L, action, nbt, "", false, "", "");
        }

        ShopItem(String productId, String itemId, int count, int price, int stock, String action, String nbt, String descriptionKey, String description) {
            this(productId, itemId, count, price, stock, stock, stock >= 0,
                    24000, Math.max(0, stock), 0L, action, nbt, "", false, descriptionKey, description);
        }

        ShopItem(String productId,
                 String itemId,
                 int count,
                 int price,
                 int stock,
                 int maxStock,
                 boolean restockEnabled,
                 int restockIntervalTicks,
                 int restockAmount,
                 long nextRestockGameTime,
                 String action,
                 String nbt,
                 String name,
                 boolean nameTranslationKey,
                 String descriptionKey,
                 String description) {
            this(productId, itemId, count, price, stock, maxStock, restockEnabled, restockIntervalTicks, restockAmount, nextRestockGameTime,
                    action, nbt, name, nameTranslationKey, descriptionKey, description,
                    ShopCurrencySpec.Mode.INHERIT, ShopCurrencySpec.Kind.NONE, "", "", "", new JsonObject());
        }

        ShopItem(String productId,
                 String itemId,
                 int count,
                 int price,
                 int stock,
                 int maxStock,
                 boolean restockEnabled,
                 int restockIntervalTicks,
                 int restockAmount,
                 long nextRestockGameTime,
                 String action,
                 String nbt,
                 String name,
                 boolean nameTranslationKey,
                 String descriptionKey,
                 String description,
                 ShopCurrencySpec.Mode currencyMode,
                 ShopCurrencySpec.Kind currencyKind,
                 String currencyItem,
                 String currencyItemNbt,
                 String currencyId,
                 JsonObject source) {
            this.productId = productId == null ? "" : productId;
            this.itemId = itemId;
            this.count = count;
            this.price = price;
            this.stock = stock;
            this.maxStock = maxStock;
            this.restockEnabled = restockEnabled;
            this.restockIntervalTicks = restockIntervalTicks;
            this.restockAmount = restockAmount;
            this.nextRestockGameTime = nextRestockGameTime;
            // This runs before the remaining fields are assigned, but it reads only stock and the
            // restock fields, which are already set here.
            normalizeRestockFields(this);
            this.action = action == null ? "" : action;
            this.nbt = nbt == null ? "" : nbt;
            this.name = name == null ? "" : name;
            this.nameTranslationKey = nameTranslationKey || DochiGameEditorText.looksLikeTranslationKey(this.name);
            this.descriptionKey = descriptionKey == null ? "" : descriptionKey;
            this.description = description == null ? "" : description;
            this.currencyMode = currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : currencyMode;
            this.currencyKind = currencyKind == null ? ShopCurrencySpec.Kind.NONE : currencyKind;
            this.currencyItem = currencyItem == null ? "" : currencyItem;
            this.currencyItemNbt = currencyItemNbt == null ? "" : currencyItemNbt;
            this.currencyId = currencyId == null ? "" : currencyId;
            // Deep-copied so that later edits to this item never change the caller's JSON object.
            this.source = source == null ? new JsonObject() : source.deepCopy();
            // This must follow the assignment of source, because the flag is read from it. The
            // flag is also true when a description key is set or the description text looks like a
            // key.
            this.descriptionTranslationKey = ShopDocument.boolValue(this.source, "descriptionTranslationKey", false) || !this.descriptionKey.isBlank() || DochiGameEditorText.looksLikeTranslationKey(this.description);
        }

        /**
         * The copy gets a blank productId, and the id keys are removed from its source, so a
         * duplicate never shares an identity with the original. The current
         * descriptionTranslationKey is written into the source because the constructor re-derives
         * that flag from it.
         */
        ShopItem copy() {
            JsonObject copiedSource = source == null ? new JsonObject() : source.deepCopy();
            copiedSource.addProperty("descriptionTranslationKey", descriptionTranslationKey);
            copiedSource.remove("productId");
            copiedSource.remove("id");
            return new ShopItem("", itemId, count, price, stock, maxStock, restockEnabled, restockIntervalTicks,
                    restockAmount, nextRestockGameTime, action, nbt, name, nameTranslationKey, descriptionKey, description,
                    currencyMode, currencyKind, currencyItem, currencyItemNbt, currencyId, copiedSource);
        }
    }

    @Environment(EnvType.CLIENT)
    private record StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) {
    }

    @Environment(EnvType.CLIENT)
    private record FieldStyle(EditBox box, int x, int y, int width, int height) {
    }

    @Environment(EnvType.CLIENT)
    private record MetricCell(int labelX, int fieldX, int fieldW) {
    }

    @Environment(EnvType.CLIENT)
    private record MetricGrid(MetricCell count, MetricCell price, MetricCell stock, MetricCell max) {
    }

    @Environment(EnvType.CLIENT)
    private record ShopRootFormLayout(int identitySectionY, int shopIdY, int titleY, int guiY, int guiPathY, int tradeSectionY,
                                      int currencyY, int currencyDetailY, int tradeModeY, int displayY,
                                      int selectedSectionY, int detailsViewportY, int itemBaseY) {
    }

    @Environment(EnvType.CLIENT)
    private record ShopItemFormLayout(int itemSectionY,
                                      int itemIdY,
                                      int nameY,
                                      int offerSectionY,
                                      int metricsY,
                                      int paymentSectionY,
                                      int paymentY,
                                      int paymentNbtY,
                                      int effectiveY,
                                      int restockSectionY,
                                      int timeModeY,
                                      int restockY,
                                      int contentSectionY,
                                      int nbtY,
                                      int descriptionY,
                                      int contentHeight,
                                      MetricGrid metrics) {
    }

    @Environment(EnvType.CLIENT)
    private static final class WidgetClip {
        final int x;
        final int y;
        final int width;
        final int height;

        /**
         * Sizes are floored at 1. fullyContains also treats a zero-size widget as 1 by 1.
         */
        WidgetClip(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
        }

        boolean fullyContains(int widgetX, int widgetY, int widgetW, int widgetH) {
            return widgetX >= x
                    && widgetY >= y
                    && widgetX + Math.max(1, widgetW) <= x + width
                    && widgetY + Math.max(1, widgetH) <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record ItemRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record InventorySlotHit(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record PreviewItemRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record ShopFileRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record CurrencyRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record PreviewRect(int x, int y, int w, int h) {
    }

    @Environment(EnvType.CLIENT)
    private record PreviewFrame(int x, int y, int width, int height, double scale) {
        /**
         * Positions and sizes are scaled and then rounded, and sizes never drop below 1. For
         * example, at scale 1.5 an element x of 10 maps to frame x + 15. A width of 1 at scale 0.3
         * rounds to 0 and becomes 1.
         */
        PreviewRect rect(PreviewGuiElement element) {
            return new PreviewRect(
                    x + (int) Math.round(element.x * scale),
                    y + (int) Math.round(element.y * scale),
                    Math.max(1, (int) Math.round(element.w * scale)),
                    Math.max(1, (int) Math.round(element.h * scale))
            );
        }
    }
}
