package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.pelrevel.dce.core.DochiSafePaths;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.shop.ShopCurrencyResolver;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.shop.ShopInventoryService;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Client-only runtime shop screen. It loads its layout from server JSON, local GUI files or
 * bundled defaults, and works out sell prices and unit counts from the runtime sell catalog.
 */
@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {

    private static final Gson GSON = new Gson();
    /**
     * Static caches are shared by every instance of this screen and live for the whole client
     * session.
     */
    private static final Map<String, ResourceLocation> SHOP_IMAGE_TEXTURE_CACHE = new HashMap<>();
    private static final Set<String> INVALID_SHOP_IMAGE_TEXTURES = new LinkedHashSet<>();
    private ShopDocument document;
    private final String runtimeGuiJson;
    private JsonArray runtimeSellItems = new JsonArray();
    /**
     * Placeholder of kind NONE until the runtime catalog is compiled and replaces it.
     */
    private ShopCurrencyResolver.Resolved runtimeShopPayment =
            new ShopCurrencyResolver.Resolved(
                    ShopCurrencySpec.Kind.NONE,
                    null,
                    "",
                    "",
                    "",
                    "",
                    "runtime catalog not compiled");
    private ItemStack runtimeShopCurrencyStack = ItemStack.EMPTY;

    private Boolean previousHideGui;

    @Environment(EnvType.CLIENT)
    private record SellBasketEntry(int sellItemIndex, int sourceSlot, ItemStack stack, int count) {}
    private JsonObject loadServerGuiJson(JsonObject gui) {
        if (runtimeGuiJson == null || runtimeGuiJson.isBlank()) {
            return null;
        }
        // The configured path is used here only to decide whether the server-sent layout is a
        // stale default.
        String raw = gui == null
                ? ""
                : firstNonBlank(
                        ShopDocument.string(gui, "guiJsonPath", ""),
                        ShopDocument.string(gui, "guiOffset", ""),
                        ShopDocument.string(gui, "guiJsonFileName", ""));
        try {
            JsonObject parsed = GSON.fromJson(runtimeGuiJson, JsonObject.class);
            // Without an "elements" array the layout is rejected and the caller falls back.
            if (parsed == null || !parsed.has("elements")) {
                return null;
            }
            if (isStaleDefaultShopGui(raw, parsed)) {
                return null;
            }
            return parsed;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private JsonObject loadGuiJsonFile(JsonObject gui) {
        if (gui == null) {
            return null;
        }
        String raw = firstNonBlank(
                ShopDocument.string(gui, "guiJsonPath", ""),
                ShopDocument.string(gui, "guiOffset", ""),
                ShopDocument.string(gui, "guiJsonFileName", ""));
        if (raw.isBlank()) {
            return null;
        }
        // Candidates are tried in order and the first parseable file that has "elements" and is
        // not stale wins. Read or parse errors just move on to the next one.
        for (Path candidate : guiFileCandidates(raw)) {
            if (candidate == null || !Files.isRegularFile(candidate)) {
                continue;
            }
            try {
                JsonObject parsed = GSON.fromJson(Files.readString(candidate, StandardCharsets.UTF_8), JsonObject.class);
                if (parsed != null && parsed.has("elements") && !isStaleDefaultShopGui(raw, parsed)) {
                    return parsed;
                }
            } catch (IOException | RuntimeException ignored) {
                // Try the next location.
            }
        }
        return null;
    }

    private List<Path> guiFileCandidates(String raw) {
        List<Path> out = new ArrayList<>();
        // Backslashes are turned into forward slashes so Windows-style paths resolve the same way.
        String clean = ensureJson(raw == null ? "" : raw.trim().replace('\\', '/'));
        if (clean.isBlank()) {
            return out;
        }
        Path direct = DochiSafePaths.absolute(clean);
        if (direct != null) {
            out.add(direct);
        }
        Path root = gameDirectory();
        String stripped = stripGuiPrefix(clean);
        DochiSafePaths.addResolved(out, root, clean);
        DochiSafePaths.addResolved(out, DochiEditorPaths.editorRoot(root), clean);
        DochiSafePaths.addResolved(out, DochiEditorPaths.gui(root), clean);
        // The name shop_gui_default.json also looks for default_shop_gui.json in the gui folder.
        if ("shop_gui_default.json".equalsIgnoreCase(stripped)) {
            DochiSafePaths.addResolved(out, DochiEditorPaths.gui(root), "default_shop_gui.json");
        }
        // Prefix-stripped variants are only added when stripping changed the path, to avoid
        // duplicate candidates.
        if (!stripped.equals(clean)) {
            DochiSafePaths.addResolved(out, DochiEditorPaths.editorRoot(root), stripped);
            DochiSafePaths.addResolved(out, DochiEditorPaths.gui(root), stripped);
        }
        DochiSafePaths.addResolved(out, root.resolve("customnpcs").resolve("dc_data").resolve("dc_gui"), clean);
        return out;
    }

    /**
     * Only the bundled default names are checked. Such a file counts as stale if its layoutVersion
     * is below 13, it lacks item slots, a transaction viewer or an action/buy/sell button, or it
     * still has a "total_cost" element. A stale file is skipped so a newer copy further down the
     * list can win.
     */
    private boolean isStaleDefaultShopGui(String rawPath, JsonObject root) {
        String clean = stripGuiPrefix(ensureJson(rawPath == null ? "" : rawPath.trim().replace('\\', '/')));
        if ((!"default_shop_gui.json".equalsIgnoreCase(clean) && !"shop_gui_default.json".equalsIgnoreCase(clean))) {
            return false;
        }
        int version = ShopDocument.intValue(root, "layoutVersion", 0);
        return version < 13 || !hasSharedShopLayout(root) || hasShopRole(root, "total_cost");
    }

    private boolean hasSharedShopLayout(JsonObject root) {
        return hasShopRole(root, "item_slots")
                && hasShopRole(root, "transaction_viewer")
                && (hasShopRole(root, "action_button") || hasShopRole(root, "buy_button") || hasShopRole(root, "sell_button"));
    }

    private boolean hasShopRole(JsonObject root, String roleName) {
        String target = roleName == null ? "" : roleName.trim().toLowerCase(Locale.ROOT);
        JsonArray elements = ShopDocument.array(root, "elements");
        for (JsonElement element : elements) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            String role = ShopDocument.string(object, "shopRole", "").trim().toLowerCase(Locale.ROOT);
            String type = ShopDocument.string(object, "type", "").trim().toLowerCase(Locale.ROOT);
            String id = ShopDocument.string(object, "id", "").trim().toLowerCase(Locale.ROOT);
            // Role and type must match exactly, but the id only has to contain the target, so an
            // id like "main_item_slots_2" counts as "item_slots".
            if (target.equals(role) || target.equals(type) || id.contains(target)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject loadBundledShopGui() {
        try (InputStream stream = bundledGuiStream("default_shop_gui.json",
                "shop_gui_default.json")) {
            if (stream == null) {
                return null;
            }
            String json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            JsonObject parsed = GSON.fromJson(json, JsonObject.class);
            return parsed != null && parsed.has("elements") ? parsed : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns the first bundled resource that exists, or null. The caller owns and closes the
     * stream.
     */
    private static InputStream bundledGuiStream(String... fileNames) {
        ClassLoader loader = NpcShopRuntimeScreen.class.getClassLoader();
        for (String fileName : fileNames) {
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            InputStream stream = loader.getResourceAsStream("dce_core_defaults/gui/" + fileName);
            if (stream != null) {
                return stream;
            }
        }
        return null;
    }

    private Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        // Falls back to the working directory when no client instance exists.
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    private Path playerClientSettingsPath() {
        return DochiEditorPaths.settings(gameDirectory()).resolve("player_client_settings.json").normalize();
    }

    private boolean loadPlayerInventoryRenderEnabled() {
        // Reads player_client_settings.json from the editor settings folder under the game
        // directory.
        Path file = playerClientSettingsPath();
        if (!Files.exists(file)) {
            return true;
        }
        try {
            JsonObject root = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
            // The new key wins, the legacy key is the fallback, and the default is to show the
            // inventory. A missing or unreadable file also means show.
            return ShopDocument.boolValue(root, "shopPlayerInventoryRender",
                    ShopDocument.boolValue(root, "shopPlayerInventoryVisible", true));
        } catch (IOException | RuntimeException ignored) {
            return true;
        }
    }

    private void savePlayerInventoryRenderEnabled(boolean enabled) {
        Path file = playerClientSettingsPath();
        JsonObject root = new JsonObject();
        if (Files.exists(file)) {
            try {
                JsonObject parsed = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
                if (parsed != null) {
                    root = parsed;
                }
            } catch (IOException | RuntimeException ignored) {
                root = new JsonObject();
            }
        }
        // Other keys in the file are kept. The legacy "shopPlayerInventoryVisible" key is removed
        // so only the new key is read afterwards. If the file cannot be parsed, it is rewritten
        // with this key alone.
        root.addProperty("shopPlayerInventoryRender", enabled);
        root.remove("shopPlayerInventoryVisible");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // A failed settings write is ignored.
        }
    }

    private void hideVanillaHud() {
        // A non-null previousHideGui means this screen already hid the HUD. A second call returns
        // early so the saved original value is not overwritten with true.
        if (previousHideGui != null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        previousHideGui = minecraft.options.hideGui;
        minecraft.options.hideGui = true;
    }

    private void restoreVanillaHud() {
        if (previousHideGui == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.options.hideGui = previousHideGui;
        }
        // Cleared even without a client instance, so a later hide saves a fresh value.
        previousHideGui = null;
    }

    private static String translateOrFallback(String key, String fallback) {
        String cleanKey = key == null ? "" : key.trim();
        String cleanFallback = fallback == null ? "" : fallback.trim();
        if (cleanKey.isBlank()) {
            return cleanFallback;
        }
        if (!I18n.exists(cleanKey)) {
            return cleanFallback;
        }
        String value = I18n.get(cleanKey);
        // A blank translation, or one equal to the key, is treated as missing and the fallback is
        // used.
        return value.isBlank() || value.equals(cleanKey)
                ? cleanFallback
                : value;
    }

    private static Item itemFromId(String itemId) {
        // Any parse or lookup exception becomes null, so callers only need to check for null.
        try {
            return DochiRegistryUtil.item(ResourceLocation.tryParse(itemId));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static ResourceLocation resourceLocationForImage(String imagePath) {
        String clean = imagePath == null ? "" : imagePath.trim().replace('\\', '/');
        if (clean.isBlank()) {
            return null;
        }
        // The asset cache is asked before the local caches on every call, so an entry it supplies
        // replaces a cached or invalid result for the same path.
        ResourceLocation direct = DrmTextureAssetCache.texture(clean);
        if (direct != null) {
            SHOP_IMAGE_TEXTURE_CACHE.put(clean, direct);
            INVALID_SHOP_IMAGE_TEXTURES.remove(clean);
            return direct;
        }
        ResourceLocation cached = SHOP_IMAGE_TEXTURE_CACHE.get(clean);
        if (cached != null) {
            return cached;
        }
        if (INVALID_SHOP_IMAGE_TEXTURES.contains(clean)) {
            return null;
        }

        ResourceLocation resolved = null;
        try {
            // Forms are tried in order. "ns:gui/a.png" becomes ns:textures/gui/a.png.
            // "assets/ns/textures/a.png" becomes ns:textures/a.png. A bare "textures/a.png" goes
            // under cobble_npc_core. Identifier errors are swallowed, so the path is then cached
            // as invalid.
            if (clean.contains(":")) {
                String[] split = clean.split(":", 2);
                if (split.length == 2 && !split[0].isBlank() && !split[1].isBlank()) {
                    resolved = ResourceLocation.fromNamespaceAndPath(split[0], normalizeTexturePath(split[1]));
                }
            }
            if (resolved == null && clean.startsWith("assets/")) {
                String[] split = clean.split("/", 3);
                if (split.length == 3 && !split[1].isBlank() && split[2].startsWith("textures/")) {
                    resolved = ResourceLocation.fromNamespaceAndPath(split[1], split[2]);
                }
            }
            if (resolved == null && clean.startsWith("textures/")) {
                resolved = ResourceLocation.fromNamespaceAndPath("cobble_npc_core", clean);
            }
        } catch (RuntimeException ignored) {
        }

        // Both caches are cleared together once their combined size reaches 256, before the new
        // result is stored, so they stay bounded.
        if (SHOP_IMAGE_TEXTURE_CACHE.size() + INVALID_SHOP_IMAGE_TEXTURES.size() >= 256) {
            SHOP_IMAGE_TEXTURE_CACHE.clear();
            INVALID_SHOP_IMAGE_TEXTURES.clear();
        }
        if (resolved == null) {
            INVALID_SHOP_IMAGE_TEXTURES.add(clean);
        } else {
            SHOP_IMAGE_TEXTURE_CACHE.put(clean, resolved);
        }
        return resolved;
    }

    private static String normalizeTexturePath(String raw) {
        String clean = raw == null ? "" : raw.trim().replace('\\', '/');
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        if (!clean.startsWith("textures/")) {
            clean = "textures/" + clean;
        }
        return clean;
    }

    private ItemStack stackFromData(JsonObject itemData) {
        return runtimeBuyItem(itemData).stack();
    }

    private static ItemStack buildStackFromData(JsonObject itemData) {
        // A missing "item" field defaults to stone.
        String itemId = ShopDocument.string(itemData, "item", "minecraft:stone");
        Item item = itemFromId(itemId);
        if (item == null) {
            return ItemStack.EMPTY;
        }
        // Stack size is clamped to 1..64. An unknown item id yields an empty stack instead of a
        // default item.
        ItemStack stack = new ItemStack(item, Math.max(1, Math.min(64, ShopDocument.intValue(itemData, "count", 1))));
        String nbt = ShopDocument.string(itemData, "nbt", "");
        if (nbt.isBlank()) {
            return stack;
        }
        DochiItemStackCompat.applyLegacyTag(stack, nbt);
        return stack;
    }

    private ShopCurrencyResolver.Resolved resolvedBuyCurrency(JsonObject itemData) {
        return runtimeBuyItem(itemData).payment();
    }

    private String shopCurrencyItemId() {
        ShopCurrencyResolver.Resolved resolved = resolvedShopCurrency();
        return resolved.valid() ? resolved.itemId() : "";
    }

    private boolean isShopCurrencyStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        // Stays empty until a currency stack is set, so nothing counts as currency before then.
        ItemStack currency = runtimeShopCurrencyStack;
        // Exact NBT matching is required only when the payment defines item NBT.
        return !currency.isEmpty() && ShopInventoryService.matchesItemCurrency(stack, currency, !runtimeShopPayment.itemNbt().isBlank());
    }

    private CurrencyDefinition shopCurrencyDefinition() {
        return resolvedShopCurrency().definition();
    }

    private ShopCurrencyResolver.Resolved resolvedShopCurrency() {
        return runtimeShopPayment;
    }

    private int sellPriceEach(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        // The first matching sell offer decides the price. Only when none matches does the
        // document-level price apply, and it is floored at 0.
        int sellItemIndex = firstSellOfferIndexForStack(stack);
        if (sellItemIndex >= 0) {
            return sellPriceEach(sellItemIndex, stack);
        }
        ResourceLocation key = DochiRegistryUtil.itemId(stack.getItem());
        if (key == null) return 0;
        String itemId = key.toString();
        String itemNbt = nbtString(stack);
        return Math.max(0, document.sellItemPrice(itemId, itemNbt));
    }

    private int sellPriceEach(SellBasketEntry entry) {
        return entry == null ? 0 : sellPriceEach(entry.sellItemIndex(), entry.stack());
    }

    private int sellPriceEach(int sellItemIndex, ItemStack stack) {
        if (stack == null || stack.isEmpty() || !matchesSellOffer(stack, sellItemIndex)) return 0;
        JsonObject offer = sellOfferData(sellItemIndex);
        return offer == null ? 0 : sellItemPrice(offer);
    }

    private int sellUnitCount(ItemStack stack) {
        // An empty stack or unmatched offer yields 1, never 0, because callers divide by this
        // value.
        if (stack == null || stack.isEmpty()) return 1;
        int sellItemIndex = firstSellOfferIndexForStack(stack);
        if (sellItemIndex >= 0) {
            return sellUnitCount(sellItemIndex, stack);
        }
        ResourceLocation key = DochiRegistryUtil.itemId(stack.getItem());
        if (key == null) return 1;
        return Math.max(1, document.sellItemCount(key.toString(), nbtString(stack)));
    }

    private int sellUnitCount(int sellItemIndex, ItemStack stack) {
        if (stack == null || stack.isEmpty() || !matchesSellOffer(stack, sellItemIndex)) return 1;
        JsonObject offer = sellOfferData(sellItemIndex);
        return offer == null ? 1 : sellItemUnit(offer);
    }

    private int maxSellableCount(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        int unit = sellUnitCount(stack);
        // Rounds down to whole units. 37 items with a unit of 16 give 32.
        return Math.max(0, stack.getCount()) / unit * unit;
    }

    private int maxSellableCount(int sellItemIndex, ItemStack stack) {
        if (stack == null || stack.isEmpty() || !matchesSellOffer(stack, sellItemIndex)) return 0;
        int unit = sellUnitCount(sellItemIndex, stack);
        return Math.max(0, stack.getCount()) / unit * unit;
    }

    private int normalizeSellCount(ItemStack stack, int requestedCount) {
        if (stack == null || stack.isEmpty() || requestedCount <= 0) return 0;
        int unit = sellUnitCount(stack);
        int max = maxSellableCount(stack);
        if (max <= 0) return 0;
        int count = clamp(requestedCount, 0, max);
        // The count is rounded down to a whole number of units. If that gives zero, one unit is
        // returned, capped by max. With unit 16 and max 32, a request of 5 gives 16 and a request
        // of 40 gives 32.
        count = count / unit * unit;
        return count <= 0 ? Math.min(unit, max) : count;
    }

    private int normalizeSellCount(int sellItemIndex, ItemStack stack, int requestedCount) {
        if (stack == null || stack.isEmpty() || requestedCount <= 0 || !matchesSellOffer(stack, sellItemIndex)) return 0;
        int unit = sellUnitCount(sellItemIndex, stack);
        int max = maxSellableCount(sellItemIndex, stack);
        if (max <= 0) return 0;
        int count = clamp(requestedCount, 0, max);
        count = count / unit * unit;
        return count <= 0 ? Math.min(unit, max) : count;
    }

    private int sellUnitsFor(ItemStack stack, int count) {
        if (count <= 0) return 0;
        // Integer division, so a partial unit earns nothing. 40 items at a unit of 16 are 2 units.
        return Math.max(0, count / sellUnitCount(stack));
    }

    private int sellUnitsFor(int sellItemIndex, ItemStack stack, int count) {
        if (count <= 0) return 0;
        return Math.max(0, count / sellUnitCount(sellItemIndex, stack));
    }

    private long sellReceiveFor(ItemStack stack, int count) {
        int price = sellPriceEach(stack);
        if (price <= 0) return 0L;
        // The price is per unit, not per item. At 3 per unit of 16, 40 items receive 6. The
        // product is taken as a long.
        return safeMultiplyLong(price, sellUnitsFor(stack, count));
    }

    private long sellReceiveFor(SellBasketEntry entry) {
        return entry == null ? 0L : sellReceiveFor(entry.sellItemIndex(), entry.stack(), entry.count());
    }

    private long sellReceiveFor(int sellItemIndex, ItemStack stack, int count) {
        int price = sellPriceEach(sellItemIndex, stack);
        if (price <= 0) return 0L;
        return safeMultiplyLong(price, sellUnitsFor(sellItemIndex, stack, count));
    }

    private JsonObject sellOfferData(int sellItemIndex) {
        JsonArray sellItems = runtimeSellItems;
        if (sellItemIndex < 0 || sellItemIndex >= sellItems.size()) {
            return null;
        }
        JsonElement element = sellItems.get(sellItemIndex);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private int firstSellOfferIndexForStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return -1;
        }
        JsonArray sellItems = runtimeSellItems;
        for (int i = 0; i < sellItems.size(); i++) {
            JsonElement element = sellItems.get(i);
            if (element != null && element.isJsonObject() && matchesSellItem(stack, element.getAsJsonObject())) {
                return i;
            }
        }
        return -1;
    }

    private boolean matchesSellOffer(ItemStack stack, int sellItemIndex) {
        JsonObject offer = sellOfferData(sellItemIndex);
        return offer != null && matchesSellItem(stack, offer);
    }
    private static ItemStack stackFromItemId(String itemId) {
        Item item = itemFromId(itemId);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static ItemStack currencyStack(CurrencyDefinition definition, String fallbackItemId, String fallbackItemNbt) {
        // The definition's icon and NBT each fall back to the given values on their own when
        // blank.
        String itemId = definition == null ? fallbackItemId : firstNonBlank(definition.itemIcon(), fallbackItemId);
        String itemNbt = definition == null ? fallbackItemNbt : firstNonBlank(definition.itemNbt(), fallbackItemNbt);
        ItemStack stack = stackFromItemId(itemId);
        return stackWithNbt(stack, itemNbt);
    }

    /**
     * NBT is applied to the given stack in place. A blank NBT or an empty stack returns the input
     * unchanged.
     */
    private static ItemStack stackWithNbt(ItemStack stack, String nbt) {
        if (stack == null || stack.isEmpty() || nbt == null || nbt.isBlank()) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        DochiItemStackCompat.applyLegacyTag(stack, nbt);
        return stack;
    }

    private static ItemStack copyWithCount(ItemStack stack, int count) {
        if (stack == null || stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack copy = stack.copy();
        // Only shrinks the copy. A count above the stack size returns a full-size copy, and the
        // source stack is never changed.
        int shrink = Math.max(0, copy.getCount() - count);
        if (shrink > 0) {
            copy.shrink(shrink);
        }
        return copy;
    }
}
