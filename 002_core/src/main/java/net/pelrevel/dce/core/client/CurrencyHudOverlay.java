/*
 * Keeps the client's copy of server-sent currency balances and currency definitions in static maps
 * and draws them on the game HUD and over the player and creative inventory screens. update turns
 * each balance push into timed change bursts in CHANGE_TRACKER, and the render paths read those
 * bursts to fade delta text and hidden panels in and out. Drawing goes through HUD_RENDERER with
 * HUD_MANAGER's settings and reaches either a fixed panel (renderBalances) or a measured, flowed
 * element layout (renderCompiledLayoutBalances) that dispatches currency parts, player gauges,
 * images and registered components. Definition lookups use the server map once a full definition
 * list has arrived and CurrencyStorage before that, and the listeners added by
 * registerFabricCallbacks call clearServerState on login and logout to reset every cache together.
 * The remaining static helpers normalize HUD layout JSON (defaults, legacy currency lists, z
 * order) and read JSON values tolerantly.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.DochiSafePaths;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.api.client.HudLabelFlow;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencyDefinitionIndex;
import net.pelrevel.dce.core.currency.CurrencyDisplayFormatter;
import net.pelrevel.dce.core.currency.CurrencyStorage;
import net.pelrevel.dce.core.currency.CurrencySystemDefinition;
import net.pelrevel.dce.core.currency.CurrencySystemInventory;
import net.pelrevel.dce.core.hud.CurrencyHudChangeTracker;
import net.pelrevel.dce.core.hud.CurrencyHudElementPolicy;
import net.pelrevel.dce.core.hud.CurrencyHudListLayout;
import net.pelrevel.dce.core.hud.CurrencyHudRenderModel;
import net.pelrevel.dce.core.hud.PlayerHeadLayout;
import net.pelrevel.dce.core.hudmaker.CustomNpcScriptHudValueProvider;
import net.pelrevel.dce.core.hudmaker.DrmHudSkinRenderer;
import net.pelrevel.dce.core.hudmaker.HudBinding;
import net.pelrevel.dce.core.hudmaker.HudMakerRuntime;
import net.pelrevel.dce.core.hudmaker.HudValue;
import net.pelrevel.dce.core.hudmaker.HudValueProvider;
import net.pelrevel.dce.core.hudmaker.HudValueProviderRegistry;
import net.pelrevel.dce.core.hudmaker.VanillaHudSlot;
import net.pelrevel.dce.core.layout.HudCreativeModePolicy;
import net.pelrevel.dce.core.layout.HudRenderProfile;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * All state is static and the constructor is private, so the class is used only through its static
 * methods. Only registerFabricCallbacks is synchronized; the static maps are read and written
 * elsewhere without any locking.
 */
@Environment(EnvType.CLIENT)
public final class CurrencyHudOverlay {
    /**
     * Re-serializes each definition object taken out of a definition index back into a string, so
     * CurrencyDefinition.fromJson can parse it exactly like a directly pushed definition.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Last balances pushed by the server, keyed by currency id. Each update that carries balances
     * replaces the whole map, so its order follows the map passed to the most recent update;
     * renders, snapshot() and balanceForId read it.
     */
    private static final Map<String, Long> BALANCES = new LinkedHashMap<>();
    /**
     * Definitions pushed by the server, keyed by id, with a later entry for the same id replacing
     * the earlier one. Once serverDefinitionsLoaded is true, every lookup uses only this map and
     * ignores CurrencyStorage.
     */
    private static final Map<String, CurrencyDefinition> SERVER_DEFINITIONS = new LinkedHashMap<>();
    /**
     * Holds balance deltas with their timestamps. Queries pass a duration in ticks (80 unless an
     * element policy supplies its own), and prune drops bursts that have expired.
     */
    private static final CurrencyHudChangeTracker CHANGE_TRACKER = new CurrencyHudChangeTracker();
    /**
     * One lagging loss marker per gauge, keyed "type:elementId", so each gauge element keeps its
     * own trail across frames; cleared together with the rest of the server state.
     */
    private static final Map<String, PlayerGaugeTrail> PLAYER_GAUGE_TRAILS = new HashMap<>();
    /**
     * Texture and size caches keyed by image path; the same map instances are handed to
     * IMAGE_LOADER below and are also written directly by cachePackagedTexture.
     */
    private static final Map<String, ResourceLocation> IMAGE_TEXTURES = new HashMap<>();
    private static final Map<String, int[]> IMAGE_SIZES = new HashMap<>();
    /**
     * Loader for layout images, built over the two shared caches above; clearServerState empties
     * it.
     */
    private static final GuiImageAssetLoader IMAGE_LOADER = new GuiImageAssetLoader("currency_hud", IMAGE_TEXTURES, IMAGE_SIZES);
    /**
     * Owns the HUD settings and layout roots (local and server); every HUD_RENDERER call receives
     * this manager as an argument.
     */
    private static final HudOverlayManager HUD_MANAGER = new HudOverlayManager();
    private static final HudOverlayRenderer HUD_RENDERER = new HudOverlayRenderer();

    /**
     * Alpha multipliers at or below this value count as invisible: alpha() then clears the alpha
     * byte, flash fades report 0, and icons and layout images are skipped.
     */
    private static final float FLASH_ALPHA_CUTOFF = 0.08f;

    /**
     * Time of the last CurrencyStorage reload attempt, used to limit reloads to one per second
     * while neither definition source has anything.
     */
    private static long lastDefinitionLoadMs;
    /**
     * Becomes true when a full definition list is applied through update and stays true until
     * clearServerState; while true, CurrencyStorage is no longer consulted.
     */
    private static boolean serverDefinitionsLoaded;
    /**
     * Incremented on each definition change and on each reset, never decremented, so any change
     * gives a value different from all earlier ones.
     */
    private static long definitionRevision;
    /**
     * Guard that makes registerFabricCallbacks add its listeners only once.
     */
    private static boolean fabricCallbacksRegistered;
    /** The host's HUD layer for each vanilla part a definition can replace. */
    private static final Map<ResourceLocation, VanillaHudSlot> VANILLA_LAYERS = Map.of(
            VanillaGuiLayers.PLAYER_HEALTH, VanillaHudSlot.HEALTH, VanillaGuiLayers.ARMOR_LEVEL, VanillaHudSlot.ARMOR,
            VanillaGuiLayers.FOOD_LEVEL, VanillaHudSlot.FOOD, VanillaGuiLayers.AIR_LEVEL, VanillaHudSlot.AIR,
            VanillaGuiLayers.EXPERIENCE_BAR, VanillaHudSlot.EXPERIENCE_BAR, VanillaGuiLayers.EXPERIENCE_LEVEL, VanillaHudSlot.EXPERIENCE_LEVEL,
            VanillaGuiLayers.HOTBAR, VanillaHudSlot.HOTBAR, VanillaGuiLayers.CROSSHAIR, VanillaHudSlot.CROSSHAIR,
            VanillaGuiLayers.BOSS_OVERLAY, VanillaHudSlot.BOSS_BAR);

    private CurrencyHudOverlay() {
    }

    /**
     * Adds four kinds of listeners to the NeoForge event bus. Calling it again is harmless: the
     * synchronized check of the flag returns early, so listeners are never added twice.
     */
    public static synchronized void registerFabricCallbacks() {
        if (fabricCallbacksRegistered) {
            return;
        }
        fabricCallbacksRegistered = true;
        // Resetting on both login and logout keeps balances, definitions, flashes and HUD caches
        // from one server from showing on the next.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> clearServerState());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clearServerState());
        // Runs after the vanilla GUI is drawn, so the currency HUD and custom HUD paint over it.
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> {
            GuiGraphics graphics = event.getGuiGraphics();
            Minecraft minecraft = Minecraft.getInstance();
            // The HUD callback draws nothing while screen is set. For InventoryScreen and CreativeModeInventoryScreen
            // the after-render hook below draws the currency HUD instead, in inventory context.
            if (minecraft == null || minecraft.screen != null) {
                return;
            }
            // The currency HUD is drawn before the HUD maker runtime, so custom HUD output lands
            // on top of it.
            if (shouldRenderCurrencyHud(minecraft)) {
                render(graphics, false);
            }
            if (shouldRenderCustomHud(minecraft)) {
                // The partial tick is read with false passed to getGameTimeDeltaPartialTick and
                // handed to the runtime for its own animation.
                HudMakerRuntime.render(graphics, event.getPartialTick().getGameTimeDeltaPartialTick(false));
            }
        });
        // A vanilla HUD part is left undrawn while a definition drawn above replaces it.
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre event) -> {
            // Layers absent from VANILLA_LAYERS give a null slot and are never cancelled; the same
            // no-screen and player checks as the drawing listener apply, so vanilla parts reappear
            // whenever the custom HUD would not draw.
            VanillaHudSlot slot = VANILLA_LAYERS.get(event.getName());
            Minecraft minecraft = Minecraft.getInstance();
            if (slot != null && minecraft != null && minecraft.screen == null && shouldRenderCustomHud(minecraft)
                    && HudMakerRuntime.hasReplacement(slot)) {
                // Cancelling the Pre event stops the host from drawing that vanilla layer for this
                // frame only; the check runs again on every frame.
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Render.Post event) -> {
            Screen screen = event.getScreen();
            // Only these two types get the extra hook. Other types show no currency HUD while
            // screen is set.
            if (!(screen instanceof InventoryScreen) && !(screen instanceof CreativeModeInventoryScreen)) {
                return;
            }
            if (shouldRenderCurrencyHud(Minecraft.getInstance())) {
                // Drawn after the screen renders so it sits over the inventory; true marks
                // inventory context, which restricts compiled layouts to currency elements and
                // hides the panel when no entries exist.
                render(event.getGuiGraphics(), true);
            }
        });
    }

    /**
     * Balance-only push: null definitions keep the current ones, and changes flash.
     */
    public static void update(Map<String, Long> balances) {
        update(balances, null);
    }

    /**
     * Same as the three-argument form with flashing enabled.
     */
    public static void update(Map<String, Long> balances, List<String> definitions) {
        update(balances, definitions, true);
    }

    /**
     * Applies an optional full definition list, then replaces the balances and records a change
     * burst per affected id when flashChanges is true.
     */
    public static void update(Map<String, Long> balances, List<String> definitions, boolean flashChanges) {
        // A null list leaves definitions as they are; any non-null list, even an empty one,
        // replaces all server definitions and marks them loaded.
        if (definitions != null) {
            SERVER_DEFINITIONS.clear();
            for (String json : definitions) {
                CurrencyDefinition definition = CurrencyDefinition.fromJson(json);
                // Entries that parse to null or carry a blank id are dropped; a later entry with
                // the same id overwrites an earlier one.
                if (definition != null && !definition.id().isBlank()) {
                    SERVER_DEFINITIONS.put(definition.id(), definition);
                }
            }
            serverDefinitionsLoaded = true;
            definitionRevision++;
        }
        // A null balance map makes this a definitions-only update: balances and flash state stay
        // untouched.
        if (balances == null) {
            return;
        }
        // The old balances are copied before clearing so deltas can be computed against them.
        Map<String, Long> previous = new LinkedHashMap<>(BALANCES);
        BALANCES.clear();
        BALANCES.putAll(balances);
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : BALANCES.entrySet()) {
            String id = entry.getKey() == null ? "" : entry.getKey();
            if (id.isBlank()) {
                continue;
            }
            // Both sides are clamped at zero before subtracting. For example gold going from 100
            // to 150 records +50, and a value going from 20 to -5 records -20.
            long current = Math.max(0L, entry.getValue() == null ? 0L : entry.getValue());
            long before = Math.max(0L, previous.getOrDefault(id, 0L));
            if (flashChanges) {
                recordFlash(id, current - before, now);
            }
        }
        // Ids present before but missing from the new map flash as a loss of their whole old
        // amount, e.g. silver held at 30 and then absent records -30.
        for (Map.Entry<String, Long> entry : previous.entrySet()) {
            String id = entry.getKey() == null ? "" : entry.getKey();
            if (!id.isBlank() && !BALANCES.containsKey(id) && flashChanges) {
                long before = Math.max(0L, entry.getValue() == null ? 0L : entry.getValue());
                recordFlash(id, -before, now);
            }
        }
    }

    /**
     * Resets every piece of server-derived client state at once: balances, definitions, flashes,
     * gauge trails, the script value cache, server HUD, HUD maker and creative policy caches, and
     * loaded images.
     */
    public static void clearServerState() {
        BALANCES.clear();
        SERVER_DEFINITIONS.clear();
        CHANGE_TRACKER.clear();
        PLAYER_GAUGE_TRAILS.clear();
        CustomNpcScriptHudValueProvider.clearCache();
        serverDefinitionsLoaded = false;
        // Zeroing the load time lets ensureCurrencyDefinitionsLoaded try a CurrencyStorage reload
        // on the very next render.
        lastDefinitionLoadMs = 0L;
        // Incremented rather than reset, so the value after a reset never matches one seen before
        // it.
        definitionRevision++;
        HUD_MANAGER.clearServerHud();
        HudMakerRuntime.invalidate();
        HudCreativeModePolicy.invalidate();
        IMAGE_LOADER.clear();
    }

    public static long definitionRevision() {
        // With server definitions the counter is returned as is; otherwise it is mixed with the
        // local index version so local changes also change the result, e.g. counter 3 and version
        // 7 give 3 * 31 + 7 = 100.
        return serverDefinitionsLoaded ? definitionRevision : definitionRevision * 31L + CurrencyDefinitionIndex.version();
    }

    private static void recordFlash(String id, long delta, long now) {
        // Delegates to the tracker with the current time; callers pass the signed delta between
        // old and new balance.
        CHANGE_TRACKER.record(id, delta, now);
    }

    public static Map<String, Long> snapshot() {
        // Returns an immutable copy, so later updates never change a snapshot already handed out.
        return Map.copyOf(BALANCES);
    }

    public static long balanceForId(String id) {
        // Currency-system definitions are valued from the local player's inventory using their
        // unit list, not from BALANCES; without a player a null inventory is passed to
        // CurrencySystemInventory.
        CurrencyDefinition definition = definitionFor(id);
        if (definition != null && definition.isCurrencySystem()) {
            Minecraft mc = Minecraft.getInstance();
            return CurrencySystemInventory.inventoryValue(mc != null && mc.player != null ? mc.player.getInventory() : null, CurrencySystemDefinition.units(definition));
        }
        // Blank or null ids give 0, and any stored amount is clamped to at least 0.
        return id == null || id.isBlank() ? 0L : Math.max(0L, BALANCES.getOrDefault(id, 0L));
    }

    public static CurrencyDefinition definitionForId(String id) {
        // Follows the active source: the server map once loaded, CurrencyStorage before that.
        return definitionFor(id);
    }

    public static CurrencyDefinition serverDefinitionForId(String id) {
        // Reads the server map regardless of serverDefinitionsLoaded, so definitions added by
        // upsertDefinitionJson are visible here before a full list arrives.
        return id == null || id.isBlank() ? null : SERVER_DEFINITIONS.get(id);
    }

    public static boolean hasServerDefinitions() {
        return serverDefinitionsLoaded;
    }

    public static CurrencyDefinition runtimeDefinitionForId(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        // Uses exactly one source with no fallback: an id missing from the loaded server map
        // returns null even if CurrencyStorage has it.
        return serverDefinitionsLoaded ? SERVER_DEFINITIONS.get(id) : CurrencyStorage.get(id);
    }

    /**
     * Returns the first definition, in the active source's iteration order, whose physical item is
     * enabled and whose physicalItemId equals the given id exactly.
     */
    public static CurrencyDefinition runtimeDefinitionForPhysicalItemId(String physicalItemId) {
        if (physicalItemId == null || physicalItemId.isBlank()) {
            return null;
        }
        Iterable<CurrencyDefinition> definitions = serverDefinitionsLoaded ? SERVER_DEFINITIONS.values() : CurrencyStorage.all();
        for (CurrencyDefinition definition : definitions) {
            if (definition == null || !definition.physicalItemEnabled()) {
                continue;
            }
            if (physicalItemId.equals(definition.physicalItemId())) {
                return definition;
            }
        }
        return null;
    }

    public static CurrencyDefinition runtimeDefinitionForItemIcon(String itemId) {
        // Looks up with an empty NBT string, so only definitions without NBT can match.
        return runtimeDefinitionForItemIcon(itemId, "");
    }

    public static CurrencyDefinition runtimeDefinitionForItemIcon(String itemId, String itemNbt) {
        // Both inputs are trimmed, and a null NBT is treated as empty, before matching.
        String clean = itemId == null ? "" : itemId.trim();
        String cleanNbt = itemNbt == null ? "" : itemNbt.trim();
        if (clean.isBlank()) {
            return null;
        }
        // Server definitions use the local matcher; before they load, CurrencyStorage applies its
        // own matching.
        return serverDefinitionsLoaded
                ? firstDefinitionByItemIcon(SERVER_DEFINITIONS.values(), clean, cleanNbt)
                : CurrencyStorage.firstByItemIcon(clean, cleanNbt);
    }

    /**
     * Adds or replaces one server definition and bumps the revision, but does not set
     * serverDefinitionsLoaded, so lookups keep using CurrencyStorage until a full list arrives.
     * Parse errors are swallowed.
     */
    public static void upsertDefinitionJson(String json) {
        try {
            CurrencyDefinition definition = CurrencyDefinition.fromJson(json);
            if (definition != null && !definition.id().isBlank()) {
                SERVER_DEFINITIONS.put(definition.id(), definition);
                definitionRevision++;
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Expects a root object with a "files" array whose entries each hold a definition object under
     * "json"; entries of any other shape are skipped.
     */
    public static void applyServerDefinitionIndexJson(String json) {
        List<String> definitions = new ArrayList<>();
        try {
            // Malformed input throws here and is caught below before update runs, so nothing
            // changes; a valid root without files yields an empty list that clears the server
            // definitions.
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            JsonElement filesElement = root == null ? null : root.get("files");
            JsonArray files = filesElement != null && filesElement.isJsonArray() ? filesElement.getAsJsonArray() : new JsonArray();
            for (JsonElement element : files) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonElement definitionElement = element.getAsJsonObject().get("json");
                if (definitionElement != null && definitionElement.isJsonObject()) {
                    definitions.add(GSON.toJson(definitionElement.getAsJsonObject()));
                }
            }
            // Re-applies the current balances with flashing off, so only the definitions change
            // and no delta appears.
            update(snapshot(), definitions, false);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Looks up with an empty NBT string.
     */
    public static CurrencyDefinition definitionForItemIcon(String itemId) {
        return definitionForItemIcon(itemId, "");
    }

    public static CurrencyDefinition definitionForItemIcon(String itemId, String itemNbt) {
        String clean = itemId == null ? "" : itemId.trim();
        String cleanNbt = itemNbt == null ? "" : itemNbt.trim();
        if (clean.isBlank()) {
            return null;
        }
        // The server match is computed first, but it is returned only when server definitions are
        // loaded; otherwise CurrencyStorage decides.
        CurrencyDefinition serverDefinition = firstDefinitionByItemIcon(SERVER_DEFINITIONS.values(), clean, cleanNbt);
        return serverDefinitionsLoaded ? serverDefinition : CurrencyStorage.firstByItemIcon(clean, cleanNbt);
    }

    // An exact NBT match wins; otherwise the first definition without NBT for the item is used.
    private static CurrencyDefinition firstDefinitionByItemIcon(Iterable<CurrencyDefinition> definitions, String itemId, String itemNbt) {
        // Example: asking for an item with NBT "X" among [A with NBT Y, B without NBT, C with NBT
        // X] returns C; asking with empty NBT returns B, since A's NBT differs and it is skipped.
        CurrencyDefinition idOnlyMatch = null;
        for (CurrencyDefinition definition : definitions) {
            // Only item-backed definitions whose item icon equals the requested id take part.
            if (definition == null || !definition.itemBacked() || !itemId.equals(definition.itemIcon())) {
                continue;
            }
            String definitionNbt = definition.itemNbt();
            if (!definitionNbt.isBlank()) {
                if (definitionNbt.equals(itemNbt)) {
                    return definition;
                }
                continue;
            }
            if (idOnlyMatch == null) {
                idOnlyMatch = definition;
            }
        }
        if (idOnlyMatch != null) {
            return idOnlyMatch;
        }
        return null;
    }

    /**
     * Linear scan returning the first definition with an equal id; blank or null ids return null.
     */
    private static CurrencyDefinition definitionById(Iterable<CurrencyDefinition> definitions, String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        for (CurrencyDefinition definition : definitions) {
            if (definition != null && id.equals(definition.id())) {
                return definition;
            }
        }
        return null;
    }

    public static HudSettings settingsSnapshot() {
        // Settings are read from the manager so the editor and the runtime see the same values.
        return HUD_MANAGER.settingsSnapshot();
    }

    public static void setSettings(HudSettings value) {
        HUD_MANAGER.setSettings(value);
    }

    public static void renderEditorPreview(GuiGraphics graphics, HudSettings value) {
        // The renderer draws the HUD with the given settings, which need not be the saved ones,
        // using the manager's layout.
        HUD_RENDERER.renderEditorPreview(graphics, value, HUD_MANAGER);
    }

    public static int hudPixelWidth(HudSettings value) {
        // Width and height come from the renderer's layout measurement for the given settings.
        return HUD_RENDERER.hudPixelWidth(value, HUD_MANAGER);
    }

    public static int hudPixelHeight(HudSettings value) {
        return HUD_RENDERER.hudPixelHeight(value, HUD_MANAGER);
    }

    public static JsonObject editorHudLayout() {
        // Returns the manager's layout for the editor; its form is decided by HudOverlayManager.
        return HUD_MANAGER.editorHudLayout();
    }

    public static void saveHudLayout(JsonObject nextLayout) throws IOException {
        // Persistence is done by the manager and may throw IOException on a write failure.
        HUD_MANAGER.saveHudLayout(nextLayout);
    }

    public static JsonObject hudRootForLayout(JsonObject nextLayout) {
        return HUD_MANAGER.hudRootForLayout(nextLayout);
    }

    public static String activeHudSetName() {
        return HUD_MANAGER.activeHudSetName();
    }

    public static JsonObject layoutFromHudRoot(JsonObject root) {
        // The root is normalized first, so a bare layout or a root without a layout still produces
        // a usable result.
        JsonObject normalized = normalizeHudRoot(root);
        JsonElement element = normalized.get("layout");
        // Only a layout tagged as currency_hud is cleaned and returned; anything else falls back
        // to the empty default layout.
        if (element != null && element.isJsonObject() && hasCurrencyHudLayout(element.getAsJsonObject())) {
            return cleanHudLayout(element.getAsJsonObject());
        }
        return defaultHudLayout();
    }

    public static void applyServerHudJson(String json) {
        // Server HUD JSON is handed to the manager; clearServerState later drops it through
        // clearServerHud.
        HUD_MANAGER.applyServerHudJson(json);
    }

    public static void applyLocalHudRoot(JsonObject root) {
        HUD_MANAGER.applyLocalHudRoot(root);
    }

    public static boolean shouldRenderCustomHud() {
        return shouldRenderCustomHud(Minecraft.getInstance());
    }

    private static boolean shouldRenderCurrencyHud(Minecraft minecraft) {
        // Shares the same rule as shouldRenderCustomHud through shouldRenderRuntimeHud.
        return shouldRenderRuntimeHud(minecraft);
    }

    private static boolean shouldRenderCustomHud(Minecraft minecraft) {
        return shouldRenderRuntimeHud(minecraft);
    }

    /**
     * Both HUDs are hidden when there is no player and for players for whom isSpectator returns
     * true.
     */
    private static boolean shouldRenderRuntimeHud(Minecraft minecraft) {
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        return player != null && !isSpectatorLike(player);
    }

    public static boolean isDebugOverlayVisible() {
        return isDebugOverlayVisible(Minecraft.getInstance());
    }

    private static boolean isDebugOverlayVisible(Minecraft minecraft) {
        // True only when the debug overlay exists and reports its screen as shown; false without a
        // client instance.
        return minecraft != null && minecraft.getDebugOverlay() != null && minecraft.getDebugOverlay().showDebugScreen();
    }

    private static boolean isSpectatorLike(LocalPlayer player) {
        // Only the spectator flag counts; null players return false.
        return player != null && player.isSpectator();
    }

    /**
     * Either isCreative or instabuild being true counts as creative-like here.
     */
    private static boolean isCreativeLike(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        return player.isCreative() || player.getAbilities().instabuild;
    }

    private static void render(GuiGraphics graphics, boolean inventoryContext) {
        // Delegates the whole frame to the renderer, which reads settings and layout from the
        // manager and can call back into renderBalances.
        HUD_RENDERER.render(graphics, inventoryContext, HUD_MANAGER);
    }

    /**
     * Draws balances either through a compiled element layout or through a fixed panel of up to
     * six rows; the panel path runs only when no render model is given.
     */
    static void renderBalances(GuiGraphics graphics, HudSettings value, CurrencyHudRenderModel renderModel, Map<String, Long> balances, boolean inventoryContext, boolean editorPreview) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || value == null) {
            return;
        }
        boolean hasCompiledElements = renderModel != null && renderModel.hasElements();
        // Entries come in definition order; compiled layouts also receive balances whose id has no
        // known definition.
        List<CurrencyRenderEntry> entries = renderEntries(balances, inventoryContext, editorPreview, hasCompiledElements);
        // In an inventory screen nothing is drawn when there is nothing to list, even if a
        // compiled layout exists.
        if (inventoryContext && entries.isEmpty()) {
            return;
        }
        if (entries.isEmpty() && !hasCompiledElements) {
            return;
        }
        // Compiled layouts receive a flash alpha of 1; their per-element visibility and fading are
        // worked out inside renderCompiledLayoutBalances.
        if (hasCompiledElements) {
            renderCompiledLayoutBalances(graphics, value, entries, renderModel, 1.0f, inventoryContext, editorPreview);
            return;
        }
        HudSettings drawSettings = value;
        // The fixed panel lists at most six rows, e.g. ten entries still give six rows.
        int rows = entries.isEmpty() ? 0 : Math.min(6, entries.size());
        if (rows <= 0 && !hasCompiledElements) {
            return;
        }
        // A visible panel or an editor preview draws at full strength; a hidden panel shows only
        // while some entry is flashing, at the strongest current flash alpha.
        float flashAlpha = drawSettings.visible || editorPreview
                ? 1.0f
                : entries.isEmpty() ? 0.0f : maxFlashAlpha(entries, System.currentTimeMillis());
        if (!editorPreview && !drawSettings.visible && flashAlpha <= FLASH_ALPHA_CUTOFF) {
            return;
        }
        // A render model without elements stops here, so the fixed panel appears only when
        // renderModel is null.
        if (renderModel != null) {
            return;
        }

        int width = 164;
        // The title row is at least 14 pixels high and grows when the title wraps within the
        // panel's inner width.
        int titleHeight = Math.max(14, HudLabelFlow.measure(minecraft.font, hudText("title", "Currency"), width - 12, 1.0f).height());
        int height = titleHeight + 10;
        for (int i = 0; i < rows; i++) {
            CurrencyRenderEntry entry = entries.get(i);
            // Each row takes at least 18 pixels, or the wrapped name and amount height plus 4, and
            // the same formula advances rowY when drawing.
            height += Math.max(18, HudLabelFlow.pair(minecraft.font, currencyDisplayName(entry.definition(), entry.id()), formatAmount(entry.definition(), entry.amount()), width - 32, 1.0f, 1.0f, true, true).height() + 4);
        }

        graphics.pose().pushPose();
        // Drawing happens inside a scaled pose, so positions are divided by the scale to keep the
        // panel at its configured screen position, e.g. x 80 at scale 2 is drawn at 40.
        graphics.pose().scale(drawSettings.scale, drawSettings.scale, 1.0f);
        int drawX = Math.round(drawSettings.x / drawSettings.scale);
        int drawY = Math.round(drawSettings.y / drawSettings.scale);
        // The configured alpha applies directly when visible or previewing; when hidden it is
        // multiplied by the flash alpha so the panel fades with the change.
        float drawAlpha = editorPreview || drawSettings.visible
                ? drawSettings.alpha
                : drawSettings.alpha * flashAlpha;
        graphics.fill(drawX, drawY, drawX + width, drawY + height, alpha(0xB51F2228, drawAlpha));
        graphics.renderOutline(drawX, drawY, width, height, alpha(0xFF3A3F4A, drawAlpha));
        HudLabelFlow.draw(graphics, minecraft.font, hudText("title", "Currency"), drawX + 6, drawY + 6, width - 12, 1.0f, alpha(0xFF8DB7FF, drawAlpha), false, "LEFT");

        int rowY = drawY + titleHeight + 8;
        int index = 0;
        for (CurrencyRenderEntry entry : entries) {
            if (index >= rows) {
                break;
            }
            CurrencyDefinition definition = entry.definition();
            // Items have no alpha parameter here, so icons are skipped entirely once the panel is
            // nearly transparent rather than faded.
            if (drawAlpha > FLASH_ALPHA_CUTOFF) {
                drawCurrencyIcon(graphics, definition, drawX + 6, rowY - 3);
            }
            String label = currencyDisplayName(definition, entry.id());
            String amount = formatAmount(definition, entry.amount());
            HudLabelFlow.Pair pair = HudLabelFlow.pair(minecraft.font, label, amount, width - 32, 1.0f, 1.0f, true, true);
            HudLabelFlow.draw(graphics, minecraft.font, label, drawX + 26, rowY - 1, pair.nameWidth(), 1.0f, alpha(0xFFD8DDE8, drawAlpha), false, "LEFT");
            HudLabelFlow.draw(graphics, minecraft.font, amount, drawX + 26 + pair.amountX(), rowY - 1 + pair.amountY(), pair.amountWidth(), 1.0f, alpha(0xFFA7FF70, drawAlpha), false, "LEFT");
            // Uses the default 80-tick window; the delta text is placed near the right edge above
            // the row and colored green for gains, red for losses.
            CurrencyHudChangeTracker.ChangeBurst flash = activeFlash(entry.id(), System.currentTimeMillis());
            if (flash != null) {
                graphics.drawString(minecraft.font, formatDelta(flash.delta()), drawX + width - 68, rowY - 11, alpha(flash.delta() > 0 ? 0xFFA7FF70 : 0xFFFF7070, drawSettings.alpha * flashAlpha(flash, System.currentTimeMillis())), false);
            }
            // The advance repeats the height measured in the sizing loop, so drawn rows match the
            // background height.
            rowY += Math.max(18, pair.height() + 4);
            index++;
        }
        graphics.pose().popPose();
    }

    /**
     * Lays out elements in two passes: the first measures every visible element so overflowing
     * boxes can push their neighbours, the second draws them at the flowed positions.
     */
    private static void renderCompiledLayoutBalances(GuiGraphics graphics, HudSettings value, List<CurrencyRenderEntry> entries, CurrencyHudRenderModel renderModel, float flashAlpha, boolean inventoryContext, boolean editorPreview) {
        if (renderModel == null || !renderModel.hasElements()) {
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().scale(value.scale, value.scale, 1.0f);
        // Screen size in the scaled pose's units, e.g. a 480-wide GUI at scale 2 gives 240; the
        // scale is floored at 0.05 to avoid dividing by zero.
        int virtualWidth = Math.max(1, Math.round(guiWidth() / Math.max(0.05f, value.scale)));
        int virtualHeight = Math.max(1, Math.round(guiHeight() / Math.max(0.05f, value.scale)));
        // Element coordinates and sizes are multiplied by these factors, which stay 1.0 for stages
        // narrower than 320 units.
        float layoutScaleX = layoutCoordinateScale(renderModel.stageWidth(), virtualWidth);
        float layoutScaleY = layoutCoordinateScale(renderModel.stageHeight(), virtualHeight);
        LocalPlayer player = Minecraft.getInstance() == null ? null : Minecraft.getInstance().player;
        // Player HUD parts are hidden for creative-like players unless the creative policy asks
        // for the survival HUD; the editor preview always shows them.
        boolean hideSurvivalHudInCreative = !editorPreview && isCreativeLike(player) && !HudCreativeModePolicy.renderSurvivalHudInCreative(gameDirectory());
        // First pass: measure every visible element so that overflowing boxes can push their neighbours.
        List<HudLabelFlow.Box> originals = new ArrayList<>();
        List<Integer> measured = new ArrayList<>();
        List<CurrencyHudRenderModel.Element> visibleElements = new ArrayList<>();
        for (CurrencyHudRenderModel.Element element : renderModel.elements()) {
            String type = element.type();
            // Inventory context keeps only currency elements, and hidden player parts are dropped
            // before measuring so they take no room in the flow.
            if ((inventoryContext && !isInventoryCurrencyElement(type)) || hideSurvivalHudInCreative && isPlayerHudPart(type)) continue;
            String anchor = normalizeAnchor(element.anchor());
            int w = scaledLayoutSize(element.width(), layoutScaleX);
            int h = scaledLayoutSize(element.height(), layoutScaleY);
            // Each box starts at its anchor origin plus the scaled offset, e.g. anchor
            // bottom_right on a 240 by 135 stage with x -50 puts the box's x at 190.
            originals.add(new HudLabelFlow.Box(anchorOriginX(anchor, virtualWidth) + Math.round(element.x() * layoutScaleX), anchorOriginY(anchor, virtualHeight) + Math.round(element.y() * layoutScaleY), w, h));
            // The measured height is the content height for the current values, never smaller than
            // the box's own height.
            measured.add(hudContentHeight(type, entries, element.source(), w, h, HudRenderProfile.usesBundledHudAtlas(renderModel.renderProfile())));
            visibleElements.add(element);
        }
        // The flowed list is read by the same index as originals and measured.
        List<HudLabelFlow.Box> flowed = HudLabelFlow.place(originals, measured);
        // An identity map ties each element instance to its flowed box, so elements that compare
        // equal still keep separate boxes.
        IdentityHashMap<CurrencyHudRenderModel.Element, HudLabelFlow.Box> resolved = new IdentityHashMap<>();
        // visibleElements and the box lists were filled in lockstep, so index i names the same
        // element in all of them.
        for (int i = 0; i < visibleElements.size(); i++) resolved.put(visibleElements.get(i), flowed.get(i));
        for (CurrencyHudRenderModel.Element element : renderModel.elements()) {
            String type = element.type();
            // The filter must match the first pass; an element skipped there has no box and is
            // ignored by the null check below.
            if ((inventoryContext && !isInventoryCurrencyElement(type)) || hideSurvivalHudInCreative && isPlayerHudPart(type)) continue;
            HudLabelFlow.Box rect = resolved.get(element);
            if (rect == null) continue;
            int x = rect.x(); int y = rect.y(); int w = rect.width(); int h = rect.height();
            int fill = element.fillColor();
            int border = element.borderColor();
            JsonObject object = element.source();
            List<CurrencyRenderEntry> elementEntries = entries;
            float elementAlpha = 1.0f;
            // Currency elements get their own filtered entries and alpha from the element policy;
            // fully faded ones are skipped outside the editor preview.
            if ("currency_list".equals(type) || isCurrencyHudPart(type)) {
                CurrencyElementRenderState state = currencyElementRenderState(entries, object, inventoryContext, editorPreview, System.currentTimeMillis());
                elementEntries = state.entries();
                elementAlpha = state.alpha();
                if (!editorPreview && elementAlpha <= FLASH_ALPHA_CUTOFF) {
                    continue;
                }
            }
            // Every draw of this element multiplies the HUD alpha by the element alpha.
            float drawAlpha = value.alpha * elementAlpha;
            // Component types registered for currency_hud are drawn by their registered renderer,
            // and a true result skips all built-in drawing for that element.
            if (GuiComponentClientRegistry.renderRuntimeLazy(element.type(), "currency_hud", () -> new GuiComponentRenderContext(graphics, object, x, y, w, h, renderModel.renderProfile()))) {
                continue;
            }
            // A sprite skin from the render profile is tried first; the plain fill and outline
            // below are used only when it drew nothing.
            boolean hudSurface = HudSpriteComponentSkin.drawComponentSurface(graphics, renderModel.renderProfile(), type, x, y, w, h, !element.fillNone(), !element.borderNone(), drawAlpha);
            if (!hudSurface && !element.fillNone()) DrmUiSkinRenderer.drawSurfaceBackground(graphics, renderModel.renderStyle(), x, y, w, h, alpha(fill, drawAlpha), drawAlpha);
            // Layout images are drawn under every element type except player_head, which draws its
            // image later with an alpha tint.
            if (drawAlpha > FLASH_ALPHA_CUTOFF && !"player_head".equals(type)) drawLayoutImage(graphics, object, x, y, w, h);
            if (!hudSurface && !element.borderNone()) graphics.renderOutline(x, y, w, h, alpha(border, drawAlpha));
            boolean bundledHudAtlas = HudRenderProfile.usesBundledHudAtlas(renderModel.renderProfile());
            if ("currency_list".equals(type)) {
                drawCurrencyList(graphics, value, elementEntries, object, x, y, w, h, elementAlpha, bundledHudAtlas);
            } else if (isCurrencyHudPart(type)) {
                drawCurrencyHudPart(graphics, value, elementEntries, object, type, x, y, w, h, elementAlpha, editorPreview, bundledHudAtlas);
            } else if ("player_head".equals(type)) {
                if (drawAlpha > FLASH_ALPHA_CUTOFF) {
                    // Item and texture blits here take no alpha argument, so the colour tint is
                    // set around the image and restored in finally so later draws are not tinted
                    // even if drawing throws.
                    graphics.setColor(1.0f, 1.0f, 1.0f, drawAlpha);
                    try {
                        drawLayoutImage(graphics, object, x, y, w, h);
                    } finally {
                        graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                    }
                }
                // The head rectangle is worked out from the element's design size and scaled into
                // the flowed box.
                PlayerHeadLayout.Rect head = PlayerHeadLayout.from(object).resolve(element.width(), element.height(), w, h);
                PlayerHeadHudRenderer.draw(graphics, x + head.x(), y + head.y(), head.width(), head.height(), value.alpha);
            } else if (isPlayerHudPart(type)) {
                // Player parts use a multiplier of 1, so they follow the HUD alpha only and never
                // fade with currency flashes.
                drawPlayerHudPart(graphics, value, object, type, x, y, w, h, 1.0f);
            }
        }
        graphics.pose().popPose();
    }

    private static boolean isInventoryCurrencyElement(String type) {
        // Used to filter elements in inventory context: the list and the five currency parts are
        // the only types drawn there.
        return "currency_list".equals(type) || isCurrencyHudPart(type);
    }

    private static boolean isCurrencyHudPart(String type) {
        return "currency_icon".equals(type) || "currency_amount".equals(type) || "currency_delta".equals(type) || "currency_name".equals(type) || "currency_title".equals(type);
    }

    private static boolean isPlayerHudPart(String type) {
        // Head, vanilla stats and externally sourced values; these are the types hidden for
        // creative players and measured as gauges.
        return "player_head".equals(type) || "player_health".equals(type) || "player_food".equals(type) || "player_armor".equals(type)
                || "player_air".equals(type) || "player_xp_level".equals(type) || "irons_spellbooks_mana".equals(type) || "combat_roll_stamina".equals(type) || "custom_npcs_tempdata".equals(type) || "custom_npcs_storeddata".equals(type);
    }

    /**
     * Draws one currency part (icon, amount, delta, name or title) for the first entry that
     * matches the element's currency id.
     */
    private static void drawCurrencyHudPart(GuiGraphics graphics, HudSettings settings, List<CurrencyRenderEntry> entries, JsonObject element, String type, int x, int y, int width, int height, float alphaMultiplier, boolean editorPreview, boolean bundledHudAtlas) {
        if (entries.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        CurrencyRenderEntry entry = firstEntryForElement(entries, element);
        if (entry == null) {
            return;
        }
        CurrencyDefinition definition = entry.definition();
        // Text size is read from the element and clamped to 6 through 24, default 6.
        int textSize = Math.max(6, Math.min(24, intValue(element, "textSize", 6)));
        // Colours are parsed as six-digit hex at full opacity; anything else falls back to the
        // given RGB.
        int textColor = argb(stringValue(element, "textColor", "#D8DDE8"), 100, 0xD8DDE8);
        int amountColor = argb(stringValue(element, "amountColor", "#A7FF70"), 100, 0xA7FF70);
        int gainColor = argb(stringValue(element, "deltaGainColor", "#A7FF70"), 100, 0xA7FF70);
        int lossColor = argb(stringValue(element, "deltaLossColor", "#FF7070"), 100, 0xFF7070);
        float baseAlpha = settings.alpha * clampFloat(alphaMultiplier, 0.0f, 1.0f);
        int textY = y + Math.max(1, (height - Math.max(8, textSize)) / 2);
        if ("currency_icon".equals(type)) {
            // Icons cannot fade, so they are skipped once the combined alpha reaches the cutoff.
            if (baseAlpha <= FLASH_ALPHA_CUTOFF) {
                return;
            }
            // With the bundled atlas the icon fits the skin's content rectangle; otherwise it
            // fills the whole box.
            DrmHudSkinRenderer.ContentRect content = bundledHudAtlas
                    ? DrmHudSkinRenderer.imageContentRect("DRM_CURRENCY_ICON", x, y, width, height)
                    : new DrmHudSkinRenderer.ContentRect(x, y, Math.max(1, width), Math.max(1, height));
            // The icon is square, sized from the smaller side and centred in the remaining space.
            int iconSize = iconSizeForBox(content.width(), content.height());
            drawCurrencyIcon(graphics, definition,
                    content.x() + Math.max(0, (content.width() - iconSize) / 2),
                    content.y() + Math.max(0, (content.height() - iconSize) / 2),
                    iconSize);
        } else if ("currency_amount".equals(type)) {
            CurrencyHudElementPolicy policy = CurrencyHudElementPolicy.from(element);
            drawWrappedHudText(graphics, minecraft.font, policy.formatAmount(definition, entry.amount()), x + 2, y + 2, Math.max(1, width - 4), Math.max(1, height - 4), alpha(amountColor, baseAlpha), textSize);
        } else if ("currency_delta".equals(type)) {
            CurrencyHudElementPolicy policy = CurrencyHudElementPolicy.from(element);
            long now = System.currentTimeMillis();
            // Delta text appears only if the policy shows changes and a burst for this id is still
            // inside the policy's tick window.
            CurrencyHudChangeTracker.ChangeBurst flash = policy.showOnChange() ? activeFlash(entry.id(), now, policy.changeTicks()) : null;
            if (flash == null && !editorPreview) {
                return;
            }
            // The editor preview shows a sample delta when nothing has changed.
            String text = flash == null ? "+20" : formatDelta(flash.delta());
            // Negative deltas use the loss colour; positive deltas and the preview sample use the
            // gain colour.
            int color = flash != null && flash.delta() < 0 ? lossColor : gainColor;
            // Live deltas fade with their own burst timing; the preview sample keeps the element's
            // base alpha.
            float deltaAlpha = flash == null ? baseAlpha : settings.alpha * flashAlpha(flash, now, policy.changeTicks());
            drawWrappedHudText(graphics, minecraft.font, text, x + 2, y + 2, Math.max(1, width - 4), Math.max(1, height - 4), alpha(color, deltaAlpha), textSize);
        } else if ("currency_name".equals(type)) {
            String label = currencyDisplayName(definition, entry.id());
            drawWrappedHudText(graphics, minecraft.font, label, x + 2, y + 2, Math.max(1, width - 4), Math.max(1, height - 4), alpha(textColor, baseAlpha), textSize);
        } else {
            // Any other type reaching here is drawn as the title: the element's own text, or the
            // translated "Currency" default.
            String title = layoutText(element, hudText("title", "Currency"));
            drawWrappedHudText(graphics, minecraft.font, title, x + 2, y + 2, Math.max(1, width - 4), Math.max(1, height - 4), alpha(textColor, baseAlpha), textSize);
        }
    }

    /**
     * Draws a labelled value and, for most parts, a gauge bar along the bottom of the box using
     * the snapshot ratio and a lagging loss trail.
     */
    private static void drawPlayerHudPart(GuiGraphics graphics, HudSettings settings, JsonObject element, String type, int x, int y, int width, int height, float alphaMultiplier) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        LocalPlayer player = minecraft.player;
        int textSize = Math.max(6, Math.min(24, intValue(element, "textSize", 6)));
        int textColor = argb(stringValue(element, "textColor", "#D8DDE8"), 100, 0xD8DDE8);
        int amountColor = argb(stringValue(element, "amountColor", playerHudColor(type)), 100, playerHudRgb(type));
        float baseAlpha = settings.alpha * clampFloat(alphaMultiplier, 0.0f, 1.0f);
        String label = layoutText(element, playerHudLabel(type));
        PlayerHudSnapshot snapshot = playerHudSnapshot(type, player, element);
        String value = snapshot.text();
        int textY = y + Math.max(1, (height - Math.max(8, textSize)) / 2);
        // Bars are skipped for the XP level and for boxes under 14 pixels high or 32 wide.
        if (!"player_xp_level".equals(type) && height >= 14 && width >= 32) {
            // Bar height is a quarter of the box height clamped to 4 through 8, e.g. a 24-high box
            // gives 6 and a 40-high box gives 8.
            int barH = clamp(Math.max(4, height / 4), 4, 8);
            int barX = x + 2;
            int barY = y + height - barH - 2;
            int barW = Math.max(4, width - 4);
            float ratio = snapshot.ratio();
            // Trail state is updated every time the bar is drawn, so the trail animation advances
            // only while this element is on screen.
            float trailRatio = playerHudTrailRatio(element, type, ratio);
            int lossColor = argb(stringValue(element, "hudLossColor", "#FFD45C"), 100, 0xFFD45C);
            // The atlas gauge is tried only when the element's skin normalizes to DRM_GAUGE, and
            // the plain bar is used whenever drawGauge reports it did not draw.
            boolean atlasGauge = "DRM_GAUGE".equals(DrmHudSkinRenderer.normalizeSkin(stringValue(element, "hudSkin", "DRM_GAUGE")))
                    && DrmHudSkinRenderer.drawGauge(graphics, barX, barY, barW, barH, ratio, trailRatio, "HORIZONTAL_LEFT_TO_RIGHT", amountColor, 0xCC111820, lossColor, 0, baseAlpha);
            if (!atlasGauge) {
                graphics.fill(barX, barY, barX + barW, barY + barH, alpha(0xCC111820, baseAlpha));
                graphics.fill(barX, barY, barX + Math.max(1, Math.round(barW * ratio)), barY + barH, alpha(amountColor, baseAlpha));
                graphics.renderOutline(barX, barY, barW, barH, alpha(0x8848515F, baseAlpha));
            }
            textY = y + 2;
        }
        // A text colour of "none", in any case, hides the label and value text but leaves the bar.
        if (!"none".equalsIgnoreCase(stringValue(element, "textColor", "#D8DDE8").trim())) {
            // Text space is reduced by the bar height plus 4 whenever a bar is shown, so the text
            // never overlaps it.
            int reserve = !"player_xp_level".equals(type) && height >= 14 && width >= 32
                    ? clamp(Math.max(4, height / 4), 4, 8) + 4
                    : 0;
            drawWrappedHudText(graphics, minecraft.font, label + " " + value, x + 2, y + 2, Math.max(1, width - 4), Math.max(1, height - 4 - reserve), alpha(textColor, baseAlpha), textSize);
        }
    }

    /**
     * Short default labels; an element's own "text" replaces them through layoutText.
     */
    private static String playerHudLabel(String type) {
        return switch (type) {
            case "player_health" -> "HP";
            case "player_food" -> "Food";
            case "player_armor" -> "Armor";
            case "player_air" -> "Air";
            case "player_xp_level" -> "Lv";
            case "irons_spellbooks_mana" -> "Mana";
            case "combat_roll_stamina" -> "Stamina";
            case "custom_npcs_tempdata" -> "Tempdata";
            case "custom_npcs_storeddata" -> "Storeddata";
            default -> "HUD";
        };
    }

    /**
     * Builds the value text and a 0 to 1 fill ratio, e.g. health 15 of 20 gives "15/20" and 0.75,
     * air 150 gives "150/300" and 0.5, while the XP level always gives a full ratio.
     */
    private static PlayerHudSnapshot playerHudSnapshot(String type, LocalPlayer player, JsonObject element) {
        return switch (type) {
            case "player_health" -> new PlayerHudSnapshot(Math.round(Math.max(0.0f, player.getHealth())) + "/" + Math.round(Math.max(1.0f, player.getMaxHealth())), clampFloat(Math.max(0.0f, player.getHealth()) / Math.max(1.0f, player.getMaxHealth()), 0.0f, 1.0f));
            case "player_food" -> new PlayerHudSnapshot(player.getFoodData().getFoodLevel() + "/20", clampFloat(player.getFoodData().getFoodLevel() / 20.0f, 0.0f, 1.0f));
            case "player_armor" -> new PlayerHudSnapshot(player.getArmorValue() + "/20", clampFloat(player.getArmorValue() / 20.0f, 0.0f, 1.0f));
            case "player_air" -> new PlayerHudSnapshot(Math.max(0, player.getAirSupply()) + "/300", clampFloat(Math.max(0, player.getAirSupply()) / 300.0f, 0.0f, 1.0f));
            case "player_xp_level" -> new PlayerHudSnapshot(String.valueOf(player.experienceLevel), 1.0f);
            case "irons_spellbooks_mana", "combat_roll_stamina", "custom_npcs_tempdata", "custom_npcs_storeddata" -> externalPlayerHudSnapshot(type, player, element);
            default -> new PlayerHudSnapshot("", 0.0f);
        };
    }

    /**
     * Reads a value from the registered provider named by the element's binding or by the type's
     * default source; a missing provider, an unavailable value or a thrown error all display "--"
     * with an empty bar.
     */
    private static PlayerHudSnapshot externalPlayerHudSnapshot(String type, LocalPlayer player, JsonObject element) {
        String defaultSource = switch (type) {
            case "irons_spellbooks_mana" -> "IRONS_SPELLBOOKS_MANA";
            case "combat_roll_stamina" -> "COMBAT_ROLL_STAMINA";
            case "custom_npcs_tempdata" -> "CUSTOM_NPCS_TEMPDATA";
            case "custom_npcs_storeddata" -> "CUSTOM_NPCS_STOREDDATA";
            default -> "";
        };
        // A missing or non-object "binding" gives an empty object, so the type's default source is
        // used.
        HudBinding configured = HudBinding.from(object(element, "binding"));
        String source = configured.type().isBlank() ? defaultSource : configured.type();
        HudValueProvider provider = HudValueProviderRegistry.get(source);
        if (provider == null) {
            return new PlayerHudSnapshot("--", 0.0f);
        }
        try {
            // The field defaults to "formatted" when the binding leaves it blank or no binding is
            // given.
            HudBinding binding = configured.present()
                    ? new HudBinding(source, configured.field().isBlank() ? "formatted" : configured.field(), configured.params(), configured.format())
                    : new HudBinding(source, "formatted", Map.of(), "");
            HudValue value = provider.getValue(player, binding, null);
            // The provider must set the field "available" to exactly "1"; any other value counts
            // as unavailable.
            if (!"1".equals(value.field("available"))) {
                return new PlayerHudSnapshot("--", 0.0f);
            }
            return new PlayerHudSnapshot(value.text(), clampFloat(value.number(), 0.0f, 1.0f));
        } catch (RuntimeException | LinkageError ignored) {
            return new PlayerHudSnapshot("--", 0.0f);
        }
    }

    /**
     * Same lookup as externalPlayerHudSnapshot, limited to the two custom-NPC sources with stored
     * data as the default only for the storeddata type.
     */
    private static PlayerHudSnapshot customNpcPlayerHudSnapshot(String type, LocalPlayer player, JsonObject element) {
        String defaultSource = "custom_npcs_storeddata".equals(type) ? "CUSTOM_NPCS_STOREDDATA" : "CUSTOM_NPCS_TEMPDATA";
        HudBinding configured = HudBinding.from(object(element, "binding"));
        String source = configured.type().isBlank() ? defaultSource : configured.type();
        HudValueProvider provider = HudValueProviderRegistry.get(source);
        if (provider == null) {
            return new PlayerHudSnapshot("--", 0.0f);
        }
        try {
            HudBinding binding = configured.present()
                    ? new HudBinding(source, configured.field().isBlank() ? "formatted" : configured.field(), configured.params(), configured.format())
                    : new HudBinding(source, "formatted", Map.of(), "");
            HudValue value = provider.getValue(player, binding, null);
            if (!"1".equals(value.field("available"))) {
                return new PlayerHudSnapshot("--", 0.0f);
            }
            return new PlayerHudSnapshot(value.text(), clampFloat(value.number(), 0.0f, 1.0f));
        } catch (RuntimeException | LinkageError ignored) {
            return new PlayerHudSnapshot("--", 0.0f);
        }
    }

    /**
     * Returns the ratio the loss marker should show. Delay and duration are read in ticks
     * (defaults 4 and 10) and clamped, and the trail is created at the current ratio the first
     * time a key is seen.
     */
    private static float playerHudTrailRatio(JsonObject element, String type, float currentRatio) {
        float current = clampFloat(currentRatio, 0.0f, 1.0f);
        String elementId = stringValue(element, "id", type);
        String key = type + ":" + elementId;
        int delayTicks = clamp(intValue(element, "hudLossDelayTicks", 4), 0, 1200);
        int durationTicks = clamp(intValue(element, "hudLossDurationTicks", 10), 1, 1200);
        return PLAYER_GAUGE_TRAILS.computeIfAbsent(key, ignored -> new PlayerGaugeTrail(current))
                .update(current, System.currentTimeMillis(), delayTicks, durationTicks);
    }

    /**
     * Default hex used when the element sets no amountColor; playerHudRgb gives the fallback used
     * if that hex fails to parse.
     */
    private static String playerHudColor(String type) {
        return switch (type) {
            case "player_health" -> "#FF7070";
            case "player_food" -> "#FFB45C";
            case "player_armor" -> "#8DB7FF";
            case "player_air" -> "#7EE7FF";
            case "player_xp_level" -> "#A7FF70";
            case "irons_spellbooks_mana" -> "#C967FF";
            case "combat_roll_stamina" -> "#58D8FF";
            case "custom_npcs_tempdata" -> "#A7FF70";
            case "custom_npcs_storeddata" -> "#FFD45C";
            default -> "#A7FF70";
        };
    }

    private static int playerHudRgb(String type) {
        return switch (type) {
            case "player_health" -> 0xFF7070;
            case "player_food" -> 0xFFB45C;
            case "player_armor" -> 0x8DB7FF;
            case "player_air" -> 0x7EE7FF;
            case "player_xp_level" -> 0xA7FF70;
            case "custom_npcs_tempdata" -> 0xA7FF70;
            case "custom_npcs_storeddata" -> 0xFFD45C;
            default -> 0xA7FF70;
        };
    }

    /**
     * Draws up to maxRows rows, each with optional icon, name and amount plus a fading delta,
     * advancing rowY by each row's measured height.
     */
    private static void drawCurrencyList(GuiGraphics graphics, HudSettings settings, List<CurrencyRenderEntry> entries, JsonObject element, int x, int y, int width, int height, float alphaMultiplier, boolean bundledHudAtlas) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean showTitle = boolValue(element, "showTitle", false);
        boolean showIcon = boolValue(element, "showIcon", true);
        boolean showName = boolValue(element, "showName", false);
        boolean showAmount = boolValue(element, "showAmount", true);
        // maxRows defaults to 1 and is clamped to 1 through 12.
        int maxRows = Math.max(1, Math.min(12, intValue(element, "maxRows", 1)));
        CurrencyHudListLayout listLayout = CurrencyHudListLayout.fromJson(element);
        int textSize = listLayout.baseTextSize();
        int amountTextSize = listLayout.amountTextSize();
        int deltaTextSize = listLayout.deltaTextSize();
        int iconSize = listLayout.iconSize();
        int iconAmountGap = listLayout.iconAmountGap();
        int amountOffsetX = listLayout.amountOffsetX();
        int amountOffsetY = listLayout.amountOffsetY();
        int deltaOffsetX = listLayout.deltaOffsetX();
        int deltaOffsetY = listLayout.deltaOffsetY();
        // The title colour falls back to the text colour, and to light blue when both are blank.
        int titleColor = argb(firstNonBlank(stringValue(element, "titleColor", ""), stringValue(element, "textColor", "")), 100, 0x8DB7FF);
        int textColor = argb(stringValue(element, "textColor", "#D8DDE8"), 100, 0xD8DDE8);
        int amountColor = argb(stringValue(element, "amountColor", "#A7FF70"), 100, 0xA7FF70);
        int deltaGainColor = argb(stringValue(element, "deltaGainColor", "#A7FF70"), 100, 0xA7FF70);
        int deltaLossColor = argb(stringValue(element, "deltaLossColor", "#FF7070"), 100, 0xFF7070);
        float baseAlpha = settings.alpha * clampFloat(alphaMultiplier, 0.0f, 1.0f);
        // Rows are at least 18 pixels and grow with text and icon size, e.g. text 6, amount 6 and
        // icon 16 give max(18, 14, 14, 18) = 18.
        int rowHeight = Math.max(Math.max(18, textSize + 8), Math.max(amountTextSize + 8, iconSize + 2));
        int rowY = y + 8;
        // A title pushes the rows down by at least 16 pixels, more when it wraps.
        if (showTitle) {
            String title = layoutText(element, hudText("title", "Currency"));
            int fullTitleHeight = HudLabelFlow.draw(graphics, minecraft.font, title, x + 6, rowY, Math.max(1, width - 12), textScale(textSize), alpha(titleColor, baseAlpha), false, "LEFT");
            rowY += Math.max(16, fullTitleHeight + 6);
        }
        // Rows are limited to entries matching the element's currency id, or all entries when it
        // names none.
        List<CurrencyRenderEntry> elementEntries = entriesForElement(entries, element);
        int rows = Math.min(maxRows, elementEntries.size());
        // With the bundled atlas the panel skin fixes where the text body and the first icon go.
        DrmHudSkinRenderer.CurrencyPanelLayout panelLayout = bundledHudAtlas
                ? DrmHudSkinRenderer.currencyPanelLayout(x, y, width, height)
                : null;
        int index = 0;
        for (CurrencyRenderEntry entry : elementEntries) {
            if (index >= rows) {
                break;
            }
            CurrencyDefinition definition = entry.definition();
            // The name and amount pair is laid out in the width left to the right of the text
            // column, less a 6-pixel margin.
            HudLabelFlow.Pair fullPair = currencyPair(minecraft.font, entry, element, Math.max(1, x + width - currencyListTextX(element, x, y, width, height, index, bundledHudAtlas) - 6));
            // A positive amount offset adds to the row height so the shifted amount still fits.
            int completeRowHeight = Math.max(rowHeight, fullPair.height() + Math.max(0, amountOffsetY) + 8);
            int textX = panelLayout != null && panelLayout.bodyContent().width() > 0
                    ? panelLayout.bodyContent().x() + 3
                    : x + 6;
            if (showIcon) {
                if (baseAlpha > FLASH_ALPHA_CUTOFF) {
                    CurrencyHudListLayout.IconRect content;
                    // With the bundled atlas the first row's icon sits in the panel's icon well.
                    if (panelLayout != null && index == 0) {
                        DrmHudSkinRenderer.ContentRect well = panelLayout.iconContent();
                        content = listLayout.iconRectInWell(well.x(), well.y(), well.width(), well.height());
                    } else {
                        content = listLayout.iconRectInRow(x + 6, rowY, completeRowHeight);
                    }
                    drawCurrencyIcon(graphics, definition, content.x(), content.y(), content.width());
                }
                // The text moves right of the icon except on the first bundled row, whose icon
                // sits in the panel well outside the text body.
                if (panelLayout == null || index > 0) {
                    textX += iconSize + iconAmountGap + 2;
                }
            }
            String label = currencyDisplayName(definition, entry.id());
            CurrencyHudElementPolicy policy = CurrencyHudElementPolicy.from(element);
            String amount = policy.formatAmount(definition, entry.amount());
            // Amount offsets move only the amount, and the delta is placed relative to the amount.
            int amountX = textX + fullPair.amountX() + amountOffsetX;
            int amountY = rowY + fullPair.amountY() + amountOffsetY;
            if (showName) {
                HudLabelFlow.draw(graphics, minecraft.font, label, textX, rowY, fullPair.nameWidth(), textScale(textSize), alpha(textColor, baseAlpha), false, "LEFT");
            }
            if (showAmount) {
                HudLabelFlow.draw(graphics, minecraft.font, amount, amountX, amountY, Math.max(1, fullPair.amountWidth()), textScale(amountTextSize), alpha(amountColor, baseAlpha), false, "LEFT");
            }
            CurrencyHudChangeTracker.ChangeBurst flash = policy.showOnChange() ? activeFlash(entry.id(), now, policy.changeTicks()) : null;
            if (flash != null) {
                int color = flash.delta() > 0 ? deltaGainColor : deltaLossColor;
                int deltaHeight = HudLabelFlow.draw(graphics, minecraft.font, formatDelta(flash.delta()), amountX + deltaOffsetX, amountY + deltaOffsetY, Math.max(1, x + width - amountX - deltaOffsetX - 6), textScale(deltaTextSize), alpha(color, settings.alpha * flashAlpha(flash, now, policy.changeTicks())), false, "LEFT");
                // A delta drawn lower than the row grows that row, so the next row starts below
                // it.
                completeRowHeight = Math.max(completeRowHeight, amountY - rowY + deltaOffsetY + deltaHeight + 4);
            }
            rowY += completeRowHeight;
            index++;
        }
    }

    /**
     * Returns the first filtered entry, or null when no entry matches.
     */
    private static CurrencyRenderEntry firstEntryForElement(List<CurrencyRenderEntry> entries, JsonObject element) {
        List<CurrencyRenderEntry> filtered = entriesForElement(entries, element);
        return filtered.isEmpty() ? null : filtered.get(0);
    }

    private static List<CurrencyRenderEntry> entriesForElement(List<CurrencyRenderEntry> entries, JsonObject element) {
        // The currency id is taken from the first non-blank of currencyId, targetCurrencyId and
        // currency.
        String currencyId = firstNonBlank(stringValue(element, "currencyId", ""), stringValue(element, "targetCurrencyId", ""), stringValue(element, "currency", ""));
        if (currencyId.isBlank()) {
            // Without an id the given list itself is returned, not a copy.
            return entries == null ? List.of() : entries;
        }
        List<CurrencyRenderEntry> out = new ArrayList<>();
        for (CurrencyRenderEntry entry : entries == null ? List.<CurrencyRenderEntry>of() : entries) {
            if (entry != null && currencyId.equals(entry.id())) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * Decides which entries an element shows and how strongly, from its policy: always visible,
     * visible in inventory, or only while a change burst is active.
     */
    private static CurrencyElementRenderState currencyElementRenderState(List<CurrencyRenderEntry> entries, JsonObject element, boolean inventoryContext, boolean editorPreview, long now) {
        List<CurrencyRenderEntry> candidates = entriesForElement(entries, element);
        CurrencyHudElementPolicy policy = CurrencyHudElementPolicy.from(element);
        // In the editor every candidate is shown; disabled elements are dimmed to 0.35 rather than
        // hidden.
        if (editorPreview) {
            return new CurrencyElementRenderState(candidates, policy.enabled() ? 1.0f : 0.35f);
        }
        List<CurrencyRenderEntry> visible = new ArrayList<>();
        float alpha = 0.0f;
        for (CurrencyRenderEntry entry : candidates) {
            if (entry == null || !policy.enabled()) {
                continue;
            }
            if (inventoryContext && !policy.showInInventory()) {
                continue;
            }
            // In inventory context, elements allowed there stay fully visible without a change.
            boolean persistent = policy.alwaysVisible() || (inventoryContext && policy.showInInventory());
            CurrencyHudChangeTracker.ChangeBurst flash = policy.showOnChange()
                    ? activeFlash(entry.id(), now, policy.changeTicks())
                    : null;
            if (!persistent && flash == null) {
                continue;
            }
            visible.add(entry);
            // Persistent entries force full alpha, and flashing ones raise it to their strongest
            // fade; with no visible entries alpha stays 0 and the caller skips the element.
            alpha = persistent ? 1.0f : Math.max(alpha, flashAlpha(flash, now, policy.changeTicks()));
        }
        // The list is copied into an immutable list before returning.
        return new CurrencyElementRenderState(List.copyOf(visible), alpha);
    }

    /**
     * Filtered entries and the alpha multiplier for one currency element.
     */
    @Environment(EnvType.CLIENT)
    private record CurrencyElementRenderState(List<CurrencyRenderEntry> entries, float alpha) {
    }

    private static void drawLayoutImage(GuiGraphics graphics, JsonObject element, int x, int y, int width, int height) {
        // The image path is the first non-blank of four keys, so older dialog-style keys still
        // work.
        String image = firstNonBlank(stringValue(element, "image", ""), stringValue(element, "imagePath", ""), stringValue(element, "dialogImage", ""), stringValue(element, "dialogImagePath", ""));
        if (image.isBlank()) {
            return;
        }
        ResourceLocation texture = textureForImage(image);
        int[] size = IMAGE_LOADER.size(image);
        // Nothing is drawn when the loader has no texture or no size for the path.
        if (texture == null || size == null) {
            return;
        }
        // A missing imageCrop gives an empty object, so cropping is off and all crop values are 0.
        JsonObject crop = object(element, "imageCrop");
        boolean cropEnabled = boolValue(crop, "enabled", false);
        // Unknown fit names fall back to stretch.
        String imageFit = normalizeImageFit(stringValue(element, "imageFit", "stretch"));
        GuiImageAssetLoader.drawFitted(graphics, texture, x, y, width, height, size, cropEnabled, intValue(crop, "x", 0), intValue(crop, "y", 0), intValue(crop, "w", 0), intValue(crop, "h", 0), imageFit);
    }

    /**
     * Builds the entry list once per frame, after pruning expired flashes and possibly reloading
     * local definitions.
     */
    private static List<CurrencyRenderEntry> renderEntries(Map<String, Long> balances, boolean inventoryContext, boolean editorPreview, boolean hudElementPolicy) {
        long now = System.currentTimeMillis();
        clearExpiredFlashes(now);
        ensureCurrencyDefinitionsLoaded(now);
        Map<String, Long> safeBalances = balances == null ? Map.of() : balances;
        List<CurrencyRenderEntry> out = new ArrayList<>();
        for (CurrencyDefinition definition : allDefinitions()) {
            if (definition == null || definition.id().isBlank()) {
                continue;
            }
            // Every known definition gets an entry even without a balance, using 0 for missing
            // amounts.
            out.add(new CurrencyRenderEntry(definition.id(), definition, Math.max(0L, safeBalances.getOrDefault(definition.id(), 0L))));
        }
        // Balances without a known definition are only listed in previews, compiled layouts or while flashing.
        for (Map.Entry<String, Long> entry : safeBalances.entrySet()) {
            String id = entry.getKey() == null ? "" : entry.getKey();
            // Ids that have a definition were already added above, so they are skipped to avoid
            // duplicates.
            if (id.isBlank() || definitionFor(id) != null) {
                continue;
            }
            // Uses the default 80-tick window to decide whether an unknown balance is still
            // flashing.
            boolean flashing = activeFlash(id, now) != null;
            if (editorPreview || hudElementPolicy || flashing) {
                out.add(new CurrencyRenderEntry(id, null, Math.max(0L, entry.getValue() == null ? 0L : entry.getValue())));
            }
        }
        return out;
    }

    /**
     * Reloads CurrencyStorage only when both sources are empty, and at most once per 1000 ms, e.g.
     * renders at 0, 400 and 1100 ms reload at 0 and 1100 only.
     */
    private static void ensureCurrencyDefinitionsLoaded(long now) {
        if (!SERVER_DEFINITIONS.isEmpty() || !CurrencyStorage.all().isEmpty()) {
            return;
        }
        if (now - lastDefinitionLoadMs < 1000L) {
            return;
        }
        lastDefinitionLoadMs = now;
        CurrencyStorage.reload();
    }

    static List<CurrencyDefinition> allDefinitions() {
        // A fresh list is returned each time, so callers can sort or change it without touching
        // the source maps.
        if (serverDefinitionsLoaded) {
            return new ArrayList<>(SERVER_DEFINITIONS.values());
        }
        return new ArrayList<>(CurrencyStorage.all());
    }

    private static CurrencyDefinition definitionFor(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        // Same single-source rule as runtimeDefinitionForId.
        return serverDefinitionsLoaded ? SERVER_DEFINITIONS.get(id) : CurrencyStorage.get(id);
    }

    private static void clearExpiredFlashes(long now) {
        // Called at the start of renderEntries, so expired bursts are removed once per drawn
        // frame.
        CHANGE_TRACKER.prune(now);
    }

    private static boolean hasActiveFlash() {
        long now = System.currentTimeMillis();
        // Uses the default 80-tick window, as do the two-argument lookups.
        return CHANGE_TRACKER.hasActive(now, 80);
    }

    private static CurrencyHudChangeTracker.ChangeBurst activeFlash(String id, long now) {
        return CHANGE_TRACKER.active(id, now, 80);
    }

    private static CurrencyHudChangeTracker.ChangeBurst activeFlash(String id, long now, int changeTicks) {
        return CHANGE_TRACKER.active(id, now, changeTicks);
    }

    /**
     * Strongest flash alpha among the entries, with faint values reported as 0 so a hidden panel
     * stays fully hidden.
     */
    private static float maxFlashAlpha(List<CurrencyRenderEntry> entries, long now) {
        float out = 0.0f;
        for (CurrencyRenderEntry entry : entries) {
            CurrencyHudChangeTracker.ChangeBurst flash = activeFlash(entry.id(), now);
            if (flash != null) {
                out = Math.max(out, flashAlpha(flash, now));
            }
        }
        return out <= FLASH_ALPHA_CUTOFF ? 0.0f : out;
    }

    private static float flashAlpha(CurrencyHudChangeTracker.ChangeBurst flash, long now) {
        return flashAlpha(flash, now, 80);
    }

    // Fades in and out over 22% of the change duration on each side.
    private static float flashAlpha(CurrencyHudChangeTracker.ChangeBurst flash, long now, int changeTicks) {
        if (flash == null) {
            return 0.0f;
        }
        // Ticks are clamped to 1 through 1200 and converted at 50 ms per tick, e.g. 80 ticks give
        // 4000 ms and a fade of round(4000 * 0.22) = 880 ms.
        long durationMs = Math.max(1L, Math.max(1, Math.min(1200, changeTicks)) * 50L);
        long fadeDurationMs = Math.max(1L, Math.round(durationMs * 0.22f));
        // 440 ms after the burst starts fadeIn is 0.5; alpha is the smaller of fadeIn and fadeOut,
        // so it rises, holds at 1 and falls before endMs.
        float fadeIn = clampFloat((float) Math.max(0L, now - flash.startMs()) / fadeDurationMs, 0.0f, 1.0f);
        float fadeOut = clampFloat((float) Math.max(0L, flash.endMs() - now) / fadeDurationMs, 0.0f, 1.0f);
        float alpha = Math.min(fadeIn, fadeOut);
        // Values at or below the cutoff become 0, so nearly gone flashes stop drawing.
        return alpha <= FLASH_ALPHA_CUTOFF ? 0.0f : alpha;
    }

    private static String formatDelta(long delta) {
        // Zero is shown as "+0"; for example -1500 becomes "-1.5k" and 2000000 becomes "+2m".
        String sign = delta >= 0 ? "+" : "-";
        return sign + compactAmount(Math.abs(delta));
    }

    /**
     * One listed currency: its id, its definition (null when unknown) and its amount clamped to at
     * least 0.
     */
    @Environment(EnvType.CLIENT)
    private record CurrencyRenderEntry(String id, CurrencyDefinition definition, long amount) {
    }

    private static void drawCurrencyIcon(GuiGraphics graphics, CurrencyDefinition definition, int x, int y) {
        // Default 16-pixel icon for the fixed panel.
        drawCurrencyIcon(graphics, definition, x, y, 16);
    }

    private static void drawCurrencyIcon(GuiGraphics graphics, CurrencyDefinition definition, int x, int y, int size) {
        if (definition == null) {
            return;
        }
        Item item = itemFromId(definition.itemIcon());
        if (item != null) {
            // The icon is drawn only when the item id resolves through BuiltInRegistries.ITEM.
            // Unknown or unparsable ids draw nothing.
            ItemRenderUtil.renderScaled(graphics, stackWithNbt(new ItemStack(item), definition.itemNbt()), x, y, Math.max(1, size));
        }
    }

    /**
     * Square icon side from the smaller box side, clamped to 8 through 256, e.g. 20 by 30 gives 20
     * and 4 by 4 gives 8.
     */
    private static int iconSizeForBox(int width, int height) {
        return Math.max(8, Math.min(256, Math.min(width, height)));
    }

    private static Item itemFromId(String itemId) {
        // tryParse returns null for an invalid id, which leads to no icon.
        ResourceLocation id = ResourceLocation.tryParse(itemId == null ? "" : itemId.trim());
        return id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
    }

    /**
     * Returns the same stack with the definition's NBT applied in place; blank NBT leaves it
     * unchanged and a null stack becomes ItemStack.EMPTY.
     */
    private static ItemStack stackWithNbt(ItemStack stack, String nbt) {
        if (stack == null || stack.isEmpty() || nbt == null || nbt.isBlank()) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        DochiItemStackCompat.applyLegacyTag(stack, nbt);
        return stack;
    }

    private static String formatAmount(CurrencyDefinition definition, long amount) {
        return CurrencyDisplayFormatter.format(definition, amount);
    }

    /**
     * Amounts below 1000 are shown as is; larger ones use one truncated decimal with a k or m
     * suffix.
     */
    private static String compactAmount(long amount) {
        if (amount >= 1000000L) {
            return compactDecimal(amount, 1000000L, "m");
        }
        if (amount >= 1000L) {
            return compactDecimal(amount, 1000L, "k");
        }
        return String.valueOf(amount);
    }

    /**
     * Truncates, never rounds: 1250000 gives whole 1 and decimal 2, so "1.2m"; 1000 gives "1k"
     * because a zero decimal is dropped.
     */
    private static String compactDecimal(long amount, long unit, String suffix) {
        long whole = amount / unit;
        long decimal = (amount % unit) * 10L / unit;
        return decimal <= 0L ? whole + suffix : whole + "." + decimal + suffix;
    }

    /**
     * Digits grouped with commas under the root locale, e.g. 1234567 gives "1,234,567"; negatives
     * show as 0.
     */
    private static String fullAmount(long amount) {
        return String.format(Locale.ROOT, "%,d", Math.max(0L, amount));
    }

    /**
     * Converts a pixel size into a font scale against the 9-pixel base font, clamped to 0.5
     * through 3.0, e.g. 6 gives 0.667 and 9 gives 1.0.
     */
    private static float textScale(int textSize) {
        return Math.max(0.5f, Math.min(3.0f, textSize / 9.0f));
    }

    /**
     * Scales the colour's own alpha byte, e.g. 0xB5 (181) at 0.5 gives 91. At or below the cutoff
     * the alpha byte becomes 0, making the colour fully transparent.
     */
    private static int alpha(int color, float multiplier) {
        if (multiplier <= FLASH_ALPHA_CUTOFF) {
            return color & 0x00FFFFFF;
        }
        int originalAlpha = (color >>> 24) & 0xFF;
        int adjusted = Math.max(0, Math.min(255, Math.round(originalAlpha * multiplier)));
        return (color & 0x00FFFFFF) | (adjusted << 24);
    }

    /**
     * Adds only missing keys, so existing settings are kept; the defaults match
     * HudSettings.defaults().
     */
    static void ensureHudRootDefaults(JsonObject root) {
        if (root == null) {
            return;
        }
        if (!root.has("hudX")) {
            root.addProperty("hudX", 8);
        }
        if (!root.has("hudY")) {
            root.addProperty("hudY", 8);
        }
        if (!root.has("hudScale")) {
            root.addProperty("hudScale", 1.0f);
        }
        if (!root.has("hudAlpha")) {
            root.addProperty("hudAlpha", 1.0f);
        }
        if (!root.has("hudVisible")) {
            root.addProperty("hudVisible", false);
        }
    }

    static JsonObject normalizeHudRoot(JsonObject raw) {
        // Works on a deep copy, so the caller's object is never changed.
        JsonObject root = raw == null ? new JsonObject() : raw.deepCopy();
        // A bare layout is wrapped into a root carrying the default HUD settings.
        if (hasCurrencyHudLayout(root)) {
            JsonObject wrapper = new JsonObject();
            ensureHudRootDefaults(wrapper);
            wrapper.add("layout", cleanHudLayout(root));
            return wrapper;
        }
        // A root that is not itself a layout keeps its keys, gains the default settings, and gets
        // an empty default layout when its own layout is missing or not tagged currency_hud.
        ensureHudRootDefaults(root);
        JsonElement element = root.get("layout");
        if (element == null || !element.isJsonObject() || !hasCurrencyHudLayout(element.getAsJsonObject())) {
            root.add("layout", defaultHudLayout());
        }
        return root;
    }

    /**
     * Copies the layout, forces the currency_hud tag, fills currency list defaults and rewrites
     * element order.
     */
    static JsonObject cleanHudLayout(JsonObject nextLayout) {
        JsonObject cleanLayout = nextLayout == null ? defaultHudLayout() : nextLayout.deepCopy();
        cleanLayout.addProperty("guiType", "currency_hud");
        normalizeCurrencyListElements(cleanLayout);
        normalizeElementOrder(cleanLayout);
        return cleanLayout;
    }

    /**
     * After sorting, z is rewritten as 1 through n, so later sorts see unique values.
     */
    private static void normalizeElementOrder(JsonObject hudLayout) {
        List<JsonObject> ordered = orderedElements(hudLayout);
        JsonArray next = new JsonArray();
        for (int i = 0; i < ordered.size(); i++) {
            JsonObject object = ordered.get(i);
            object.addProperty("z", i + 1);
            next.add(object);
        }
        hudLayout.add("elements", next);
    }

    private static List<JsonObject> orderedElements(JsonObject hudLayout) {
        JsonArray elements = array(hudLayout, "elements");
        List<HudElementOrder> ordered = new ArrayList<>();
        // Non-object entries are dropped here and so vanish from the rewritten elements array.
        for (int i = 0; i < elements.size(); i++) {
            JsonElement element = elements.get(i);
            if (element != null && element.isJsonObject()) {
                ordered.add(new HudElementOrder(element.getAsJsonObject(), i));
            }
        }
        // Sorted by z, with missing z treated as position plus 1 and ties broken by position; e.g.
        // [a z 5, b without z, c z 1] gives c, b, a.
        ordered.sort(Comparator.comparingInt((HudElementOrder entry) -> intValue(entry.object(), "z", entry.index() + 1)).thenComparingInt(HudElementOrder::index));
        List<JsonObject> out = new ArrayList<>();
        for (HudElementOrder entry : ordered) {
            out.add(entry.object());
        }
        return out;
    }

    @Environment(EnvType.CLIENT)
    private record HudElementOrder(JsonObject object, int index) {
    }

    // Replaces a single legacy currency_list with a panel and separate icon/name/amount/delta parts.
    private static void splitLegacyCurrencyList(JsonObject hudLayout) {
        JsonArray elements = array(hudLayout, "elements");
        JsonObject list = null;
        int listIndex = -1;
        boolean hasSplitParts = false;
        // The scan stops at the first split currency part, and only the first currency_list is
        // recorded.
        for (int i = 0; i < elements.size(); i++) {
            JsonElement element = elements.get(i);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            String type = stringValue(object, "type", "");
            if (isCurrencyHudPart(type)) {
                hasSplitParts = true;
                break;
            }
            if (list == null && "currency_list".equals(type)) {
                list = object;
                listIndex = i;
            }
        }
        // Layouts that already contain split parts, or contain no currency list, are left as they
        // are.
        if (hasSplitParts || list == null || listIndex < 0) {
            return;
        }
        JsonArray next = new JsonArray();
        for (int i = 0; i < elements.size(); i++) {
            if (i != listIndex) {
                next.add(elements.get(i));
                continue;
            }
            int baseX = intValue(list, "x", 0);
            int baseY = intValue(list, "y", 0);
            // The panel keeps the list's box, at least 24 by 18, defaulting to 99 by 24.
            int width = Math.max(24, intValue(list, "w", 99));
            int height = Math.max(18, intValue(list, "h", 24));
            String anchor = normalizeAnchor(stringValue(list, "anchor", "top_left"));
            int textSize = Math.max(6, Math.min(24, intValue(list, "textSize", 6)));
            int amountOffsetX = clamp(intValue(list, "amountOffsetX", 0), -128, 128);
            int amountOffsetY = clamp(intValue(list, "amountOffsetY", 0), -64, 64);
            int deltaOffsetX = clamp(intValue(list, "deltaOffsetX", 0), -128, 128);
            // The delta defaults to 10 pixels above the amount, and offsets are clamped before
            // use.
            int deltaOffsetY = clamp(intValue(list, "deltaOffsetY", -10), -64, 64);
            boolean showName = boolValue(list, "showName", false);
            JsonObject panel = new JsonObject();
            panel.addProperty("id", firstNonBlank(stringValue(list, "id", ""), "currency") + "_panel");
            panel.addProperty("type", "panel");
            panel.addProperty("x", baseX);
            panel.addProperty("y", baseY);
            panel.addProperty("w", width);
            panel.addProperty("h", height);
            panel.addProperty("anchor", anchor);
            panel.addProperty("fillColor", stringValue(list, "fillColor", stringValue(list, "fill", "#1F2228")));
            // The panel's fill and border fall back to older "fill", "opacity" and "border" keys
            // before using defaults.
            panel.addProperty("fillOpacity", intValue(list, "fillOpacity", intValue(list, "opacity", 74)));
            panel.addProperty("borderColor", stringValue(list, "borderColor", stringValue(list, "border", "#3A3F4A")));
            next.add(panel);
            if (boolValue(list, "showIcon", true)) {
                next.add(splitHudPart("currency_icon", "currency_icon", baseX + 4, baseY + 3, 18, 18, anchor, textSize, list));
            }
            if (showName) {
                next.add(splitHudPart("currency_name", "currency_name", baseX + 24, baseY + 4, Math.max(40, width - 74), 18, anchor, textSize, list));
            }
            if (boolValue(list, "showAmount", true)) {
                // With a name the amount sits near the right, e.g. width 99 puts it at baseX + 49;
                // without a name it sits 28 pixels right of the panel edge.
                int amountX = showName ? baseX + Math.max(34, width - 50) : baseX + 28;
                int amountY = baseY + 4;
                JsonObject amount = splitHudPart("currency_amount", "currency_amount", amountX + amountOffsetX, amountY + amountOffsetY, 48, 18, anchor, textSize, list);
                next.add(amount);
                next.add(splitHudPart("currency_delta", "currency_delta", amountX + amountOffsetX + deltaOffsetX, amountY + amountOffsetY + deltaOffsetY, 48, 18, anchor, textSize, list));
            }
        }
        hudLayout.add("elements", next);
    }

    /**
     * Builds a transparent part at the given box and copies the text and amount colours from the
     * source list.
     */
    private static JsonObject splitHudPart(String id, String type, int x, int y, int w, int h, String anchor, int textSize, JsonObject source) {
        JsonObject part = defaultHudPart(id, type, x, y, w, h);
        part.addProperty("anchor", anchor);
        part.addProperty("textSize", textSize);
        part.addProperty("textColor", stringValue(source, "textColor", "#D8DDE8"));
        part.addProperty("amountColor", stringValue(source, "amountColor", "#A7FF70"));
        part.addProperty("deltaGainColor", stringValue(source, "deltaGainColor", "#A7FF70"));
        part.addProperty("deltaLossColor", stringValue(source, "deltaLossColor", "#FF7070"));
        return part;
    }

    private static void normalizeCurrencyListElements(JsonObject hudLayout) {
        for (JsonElement element : array(hudLayout, "elements")) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            if (!"currency_list".equals(stringValue(object, "type", ""))) {
                continue;
            }
            // A list with none of iconAmountGap, textColor and amountColor is treated as an older
            // list and forced to a single compact row without title or name.
            boolean legacyHudList = !object.has("iconAmountGap") && !object.has("textColor") && !object.has("amountColor");
            if (legacyHudList) {
                object.addProperty("showTitle", false);
                object.addProperty("showName", false);
                object.addProperty("maxRows", 1);
                object.addProperty("textSize", 6);
            }
            // List layout defaults are applied first, then missing colours are filled with the
            // same defaults the drawing code uses.
            CurrencyHudListLayout.applyDefaults(object);
            if (!object.has("titleColor")) {
                object.addProperty("titleColor", "#8DB7FF");
            }
            if (!object.has("textColor")) {
                object.addProperty("textColor", "#D8DDE8");
            }
            if (!object.has("amountColor")) {
                object.addProperty("amountColor", "#A7FF70");
            }
            if (!object.has("deltaGainColor")) {
                object.addProperty("deltaGainColor", "#A7FF70");
            }
            if (!object.has("deltaLossColor")) {
                object.addProperty("deltaLossColor", "#FF7070");
            }
        }
    }

    static boolean hasCurrencyHudLayout(JsonObject value) {
        // Only the guiType value decides whether an object is a currency HUD layout.
        return value != null && "currency_hud".equals(stringValue(value, "guiType", ""));
    }

    private static ResourceLocation textureForImage(String imagePath) {
        return IMAGE_LOADER.texture(imagePath);
    }

    /**
     * Registers a texture packaged in resources under the given key, recording its pixel size in
     * the shared caches; returns null when the resource does not exist.
     */
    private static ResourceLocation cachePackagedTexture(String key, ResourceLocation location) {
        if (location == null) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getResourceManager().getResource(location).isEmpty()) {
            return null;
        }
        int width = 256;
        int height = 256;
        // If the image cannot be read, the size stays at the 256 by 256 default and the texture is
        // still cached.
        try (InputStream input = minecraft.getResourceManager().open(location); NativeImage image = NativeImage.read(input)) {
            width = Math.max(1, image.getWidth());
            height = Math.max(1, image.getHeight());
        } catch (IOException | LinkageError | RuntimeException ignored) {
        }
        IMAGE_SIZES.put(key, new int[]{width, height});
        IMAGE_TEXTURES.put(key, location);
        return location;
    }

    /**
     * Namespaced ids and paths under assets/ or textures/ count as packaged resources; a drive
     * path like "C:/x.png" is excluded even though it has a colon.
     */
    private static boolean isResourcePackImagePath(String imagePath) {
        String clean = imagePath == null ? "" : imagePath.trim().replace('\\', '/');
        if (clean.isBlank() || isWindowsDrivePath(clean)) {
            return false;
        }
        return clean.contains(":") || clean.startsWith("assets/") || clean.startsWith("textures/");
    }

    private static boolean isWindowsDrivePath(String value) {
        // Matches a letter, a colon and a forward slash; callers have already turned backslashes
        // into slashes.
        return value != null && value.length() >= 3 && Character.isLetter(value.charAt(0)) && value.charAt(1) == ':' && value.charAt(2) == '/';
    }

    /**
     * Maps an image path to a resource location, e.g. "ns:gui/a.png" to ns with
     * textures/gui/a.png, and "assets/ns/textures/a.png" to ns with textures/a.png.
     */
    private static ResourceLocation resourceLocationForImage(String imagePath) {
        String clean = imagePath == null ? "" : imagePath.trim().replace('\\', '/');
        if (clean.isBlank() || isWindowsDrivePath(clean)) {
            return null;
        }
        try {
            if (clean.contains(":")) {
                String[] split = clean.split(":", 2);
                if (split.length == 2 && !split[0].isBlank() && !split[1].isBlank()) {
                    String path = split[1].startsWith("textures/") ? split[1] : "textures/" + split[1];
                    return ResourceLocation.tryBuild(split[0], path);
                }
            }
            if (clean.startsWith("assets/")) {
                String[] split = clean.split("/", 3);
                if (split.length == 3 && !split[1].isBlank() && split[2].startsWith("textures/")) {
                    return ResourceLocation.tryBuild(split[1], split[2]);
                }
            }
            // Bare textures/ paths and other .png names fall back to a fixed namespace; other .png
            // names are reduced to the file name under textures/item/.
            if (clean.startsWith("textures/")) {
                return ResourceLocation.tryBuild("cobble_npc_core", clean);
            }
            if (clean.endsWith(".png")) {
                return ResourceLocation.tryBuild("cobble_npc_core", "textures/item/" + clean.substring(clean.lastIndexOf('/') + 1));
            }
        } catch (RuntimeException ignored) {
        }
        // Invalid ids make tryBuild return null, and any other failure also ends here with null.
        return null;
    }

    /**
     * Finds a local file for a non-resource image path, trying it as an absolute path, then under
     * the game directory, then under the editor root.
     */
    private static Path resolveImagePath(String imagePath) {
        String clean = imagePath == null ? "" : imagePath.trim().replace('\\', '/');
        if (clean.isBlank() || isResourcePackImagePath(clean)) {
            return null;
        }
        Path direct = DochiSafePaths.absolute(clean);
        if (direct != null && Files.exists(direct)) {
            return direct;
        }
        Path gameRoot = gameDirectory();
        Path candidate = DochiSafePaths.resolve(gameRoot, clean);
        if (candidate != null && Files.exists(candidate)) {
            return candidate;
        }
        candidate = DochiSafePaths.resolve(DochiEditorPaths.editorRoot(gameRoot), clean);
        if (candidate != null && Files.exists(candidate)) {
            return candidate;
        }
        return null;
    }

    private static Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client instance the working directory is used.
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    private static int guiWidth() {
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft == null ? null : minecraft.getWindow();
        // GUI-scaled size, never below 1 so callers can divide by it.
        return window == null ? 1 : Math.max(1, window.getGuiScaledWidth());
    }

    private static int guiHeight() {
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft == null ? null : minecraft.getWindow();
        return window == null ? 1 : Math.max(1, window.getGuiScaledHeight());
    }

    /**
     * Horizontal origin for an anchor: centre anchors use half the width, right anchors the full
     * width, all others 0.
     */
    private static int anchorOriginX(String anchor, int width) {
        String clean = normalizeAnchor(anchor);
        if (clean.endsWith("_center") || "center".equals(clean)) {
            return width / 2;
        }
        if (clean.endsWith("_right")) {
            return width;
        }
        return 0;
    }

    /**
     * Vertical origin: middle anchors and "center" use half the height, bottom anchors the full
     * height, all others 0.
     */
    private static int anchorOriginY(String anchor, int height) {
        String clean = normalizeAnchor(anchor);
        if (clean.startsWith("middle_") || "center".equals(clean)) {
            return height / 2;
        }
        if (clean.startsWith("bottom_")) {
            return height;
        }
        return 0;
    }

    private static String normalizeAnchor(String anchor) {
        // Case, hyphens and spaces are normalized, e.g. "Bottom-Right" becomes "bottom_right";
        // unknown values, including "top_left" itself, fall to top_left.
        String clean = anchor == null ? "" : anchor.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (clean) {
            case "top_center", "top_right", "middle_left", "center", "middle_right", "bottom_left", "bottom_center", "bottom_right" -> clean;
            default -> "top_left";
        };
    }

    private static String normalizeImageFit(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            // Several aliases map to contain and tile; everything else stretches.
            case "contain", "keep_ratio", "keep-ratio", "ratio" -> "contain";
            case "tile", "repeat" -> "tile";
            default -> "stretch";
        };
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    static int layoutStageWidth(JsonObject value) {
        // Stage size from the layout's "stage" object, defaulting to 164 by 74 and never below 16.
        return Math.max(16, intValue(object(value, "stage"), "width", 164));
    }

    static int layoutStageHeight(JsonObject value) {
        return Math.max(16, intValue(object(value, "stage"), "height", 74));
    }

    // Large design stages are scaled to the screen; small ones keep pixel coordinates.
    private static float layoutCoordinateScale(int stageSize, int virtualSize) {
        if (stageSize < 320 || virtualSize <= 0) {
            return 1.0f;
        }
        // e.g. a 960-wide stage on a 480-wide virtual screen gives 0.5; the factor is clamped to
        // 0.05 through 4.0.
        return clampFloat((float) virtualSize / (float) stageSize, 0.05f, 4.0f);
    }

    private static int scaledLayoutSize(int size, float scale) {
        // Sizes below 1 count as 1 and results are at least 4, e.g. 100 at 0.5 gives 50 and 5 at
        // 0.5 gives 4.
        return Math.max(4, Math.round(Math.max(1, size) * Math.max(0.05f, scale)));
    }

    /**
     * Empty layout on a 960 by 540 stage with an 8 by 8 grid; being at least 320 wide, it is
     * scaled to the screen when drawn.
     */
    public static JsonObject defaultHudLayout() {
        JsonObject root = new JsonObject();
        root.addProperty("guiType", "currency_hud");
        root.addProperty("designPreset", "standard");
        root.addProperty("id", "hud_components");
        JsonObject stage = new JsonObject();
        stage.addProperty("width", 960);
        stage.addProperty("height", 540);
        JsonObject grid = new JsonObject();
        grid.addProperty("width", 8);
        grid.addProperty("height", 8);
        stage.add("grid", grid);
        root.add("stage", stage);
        root.add("elements", new JsonArray());
        return root;
    }

    /**
     * Parts start transparent with no border, text size 6 and the default text colour.
     */
    private static JsonObject defaultHudPart(String id, String type, int x, int y, int w, int h) {
        JsonObject part = new JsonObject();
        part.addProperty("id", id);
        part.addProperty("type", type);
        part.addProperty("x", x);
        part.addProperty("y", y);
        part.addProperty("w", w);
        part.addProperty("h", h);
        part.addProperty("anchor", "top_left");
        part.addProperty("fillNone", true);
        part.addProperty("borderNone", true);
        part.addProperty("fillOpacity", 0);
        part.addProperty("textSize", 6);
        part.addProperty("textColor", "#D8DDE8");
        // Bar-style parts get the gauge skin and loss trail settings whose values match the
        // defaults read by playerHudTrailRatio.
        if ("player_health".equals(type) || "player_food".equals(type) || "player_armor".equals(type)
                || "player_air".equals(type) || "custom_npcs_tempdata".equals(type) || "custom_npcs_storeddata".equals(type)) {
            part.addProperty("hudSkin", "DRM_GAUGE");
            part.addProperty("hudLossColor", "#FFD45C");
            part.addProperty("hudLossDelayTicks", 4);
            part.addProperty("hudLossDurationTicks", 10);
        }
        return part;
    }

    @Environment(EnvType.CLIENT)
    private record PlayerHudSnapshot(String text, float ratio) {
        /**
         * Null text becomes empty and the ratio is clamped to 0 through 1, so drawing code can use
         * both without checks.
         */
        private PlayerHudSnapshot {
            text = text == null ? "" : text;
            ratio = clampFloat(ratio, 0.0f, 1.0f);
        }
    }

    /**
     * A missing or non-object value gives a new empty object, so anything written into it is not
     * stored in the parent.
     */
    private static JsonObject object(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * A missing or non-array value gives a new empty array that is not attached to the parent.
     */
    private static JsonArray array(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * Wrong value types or non-numeric strings return the default instead of throwing.
     */
    private static int intValue(JsonObject object, String key, int defaultValue) {
        try {
            return object != null && object.has(key) ? object.get(key).getAsInt() : defaultValue;
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    private static boolean boolValue(JsonObject object, String key, boolean defaultValue) {
        try {
            return object != null && object.has(key) ? object.get(key).getAsBoolean() : defaultValue;
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    /**
     * Non-string values that cannot convert, and JSON null, return the default.
     */
    private static String stringValue(JsonObject object, String key, String defaultValue) {
        try {
            String value = object != null && object.has(key) ? object.get(key).getAsString() : defaultValue;
            return value == null ? defaultValue : value;
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    /**
     * Unknown currencies show their trimmed id; known ones show the translated name, then the
     * definition id, then the fallback id.
     */
    private static String currencyDisplayName(CurrencyDefinition definition, String fallbackId) {
        if (definition == null) return fallbackId == null ? "" : fallbackId.trim();
        String translated = DochiGameEditorText.translateIfKey(definition.name(), definition.nameTranslationKey());
        return firstNonBlank(translated, definition.id(), fallbackId);
    }

    /**
     * An element's own text wins, translated when it is a key or marked as one; otherwise the
     * fallback is used.
     */
    private static String layoutText(JsonObject element, String fallback) {
        String text = stringValue(element, "text", "");
        boolean explicitKey = boolValue(element, "textTranslationKey", false);
        return firstNonBlank(DochiGameEditorText.translateIfKey(text, explicitKey), fallback);
    }

    /**
     * Looks up runtime currency text under a fixed key prefix, using the fallback when no
     * translation is found.
     */
    private static String hudText(String key, String fallback) {
        return DochiGameEditorText.translateOrFallback("dochi_rpg_maker.runtime.currency." + key, fallback);
    }

    /**
     * Returns the first value with non-space content, trimmed, or an empty string when none has
     * any.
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
     * Accepts six hex digits with or without "#"; other lengths, bad digits and "none" keep the
     * fallback RGB.
     */
    private static int argb(String hex, int opacity, int fallbackRgb) {
        int rgb = fallbackRgb;
        try {
            String clean = hex == null ? "" : hex.trim();
            if (clean.startsWith("#")) {
                clean = clean.substring(1);
            }
            if (clean.length() == 6) {
                rgb = Integer.parseInt(clean, 16);
            }
        } catch (RuntimeException ignored) {
            rgb = fallbackRgb;
        }
        // Opacity is a percentage clamped to 0 through 100, e.g. 100 gives alpha 255 and 50 gives
        // 128.
        int alpha = Math.max(0, Math.min(255, Math.round(Math.max(0, Math.min(100, opacity)) * 2.55f)));
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }

    // Lagging "loss" marker for gauges: after a drop it waits, then slides down to the new value.
    @Environment(EnvType.CLIENT)
    private static final class PlayerGaugeTrail {
        private float from;
        private float target;
        private long startMs;
        private long endMs;

        private PlayerGaugeTrail(float initial) {
            this.from = initial;
            this.target = initial;
        }

        /**
         * Returns the ratio to draw for the trail, never below the current value.
         */
        private float update(float current, long now, int delayTicks, int durationTicks) {
            float displayed = displayed(now);
            // When the value holds or rises to the shown marker, the trail snaps to it with no
            // animation.
            if (current >= displayed - 0.0001f) {
                this.from = current;
                this.target = current;
                this.startMs = now;
                this.endMs = now;
                return current;
            }
            // A new drop restarts the trail only when the target changes, so repeated frames at
            // the same lower value do not keep delaying it.
            if (Math.abs(current - this.target) > 0.0001f) {
                // The slide starts from wherever the marker is now, so a second drop mid-slide
                // continues from the current position.
                this.from = Math.max(current, displayed);
                this.target = current;
                // e.g. health falling from 1.0 to 0.6 with a delay of 4 and duration of 10 ticks
                // holds 1.0 for 200 ms, then slides to 0.6 over the next 500 ms.
                this.startMs = now + delayTicks * 50L;
                this.endMs = this.startMs + Math.max(1, durationTicks) * 50L;
            }
            return Math.max(current, displayed(now));
        }

        /**
         * Linear interpolation between from and target over the start and end times; before the
         * start it shows from, after the end target.
         */
        private float displayed(long now) {
            if (now <= startMs) {
                return from;
            }
            if (now >= endMs || endMs <= startMs) {
                return target;
            }
            // Halfway through the slide in the example above, progress is 0.5 and the marker shows
            // 0.8.
            float progress = (float) (now - startMs) / (float) (endMs - startMs);
            return from + (target - from) * clampFloat(progress, 0.0f, 1.0f);
        }
    }

    /**
     * Position, scale, alpha and visibility of the HUD; visible false means the fixed panel shows
     * only while a balance change is flashing.
     */
    @Environment(EnvType.CLIENT)
    public record HudSettings(int x, int y, float scale, float alpha, boolean visible) {
        public static HudSettings defaults() {
            return new HudSettings(8, 8, 1.0f, 1.0f, false);
        }

        public static HudSettings load() {
            return HUD_MANAGER.settingsSnapshot();
        }

        /**
         * Missing or malformed values take defaults, with scale clamped to 0.5 through 3.0 and
         * alpha to 0.05 through 1.0.
         */
        public static HudSettings fromRoot(JsonObject root) {
            JsonObject safeRoot = root == null ? new JsonObject() : root;
            try {
                return new HudSettings(intValue(safeRoot, "hudX", 8), intValue(safeRoot, "hudY", 8), clampFloat(floatValue(safeRoot, "hudScale", 1.0f), 0.5f, 3.0f), clampFloat(floatValue(safeRoot, "hudAlpha", 1.0f), 0.05f, 1.0f), boolValue(safeRoot, "hudVisible", false));
            } catch (RuntimeException ignored) {
                return defaults();
            }
        }

        /**
         * Writes the values, clamped the same way, into the manager's active root and saves it;
         * write failures surface as IOException.
         */
        public void save() throws IOException {
            JsonObject root = HUD_MANAGER.activeHudRoot();
            root.addProperty("hudX", x);
            root.addProperty("hudY", y);
            root.addProperty("hudScale", clampFloat(scale, 0.5f, 3.0f));
            root.addProperty("hudAlpha", clampFloat(alpha, 0.05f, 1.0f));
            root.addProperty("hudVisible", visible);
            HUD_MANAGER.saveHudRoot(root);
        }

        public HudSettings withPosition(int nextX, int nextY) {
            // Negative positions are raised to 0.
            return new HudSettings(Math.max(0, nextX), Math.max(0, nextY), scale, alpha, visible);
        }

        public HudSettings withScale(float nextScale) {
            return new HudSettings(x, y, clampFloat(nextScale, 0.5f, 3.0f), alpha, visible);
        }

        public HudSettings withAlpha(float nextAlpha) {
            return new HudSettings(x, y, scale, clampFloat(nextAlpha, 0.05f, 1.0f), visible);
        }

        public HudSettings withVisible(boolean nextVisible) {
            return new HudSettings(x, y, scale, alpha, nextVisible);
        }

        /**
         * Local readers with no null check on the object; fromRoot passes a non-null root.
         */
        private static int intValue(JsonObject object, String key, int defaultValue) {
            try {
                return object.has(key) ? object.get(key).getAsInt() : defaultValue;
            } catch (RuntimeException ignored) {
                return defaultValue;
            }
        }

        private static float floatValue(JsonObject object, String key, float defaultValue) {
            try {
                return object.has(key) ? object.get(key).getAsFloat() : defaultValue;
            } catch (RuntimeException ignored) {
                return defaultValue;
            }
        }

        private static boolean boolValue(JsonObject object, String key, boolean defaultValue) {
            try {
                return object.has(key) ? object.get(key).getAsBoolean() : defaultValue;
            } catch (RuntimeException ignored) {
                return defaultValue;
            }
        }

        private static float clampFloat(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /**
     * Lays out one entry's name and amount with the list's text scales and show flags, narrowing
     * the width by any positive amount offset.
     */
    private static HudLabelFlow.Pair currencyPair(Font font, CurrencyRenderEntry entry, JsonObject element, int width) {
        CurrencyHudListLayout layout = CurrencyHudListLayout.fromJson(element);
        return HudLabelFlow.pair(font, currencyDisplayName(entry.definition(), entry.id()),
                CurrencyHudElementPolicy.from(element).formatAmount(entry.definition(), entry.amount()), Math.max(1, width - Math.max(0, layout.amountOffsetX())),
                textScale(layout.baseTextSize()), textScale(layout.amountTextSize()), boolValue(element, "showName", false), boolValue(element, "showAmount", true));
    }

    /**
     * Left edge of the text column: the bundled panel body plus 3 when the body has width,
     * otherwise 6 pixels in and past the icon when icons are shown.
     */
    private static int currencyListTextX(JsonObject element, int x, int y, int width, int height, int index, boolean bundled) {
        if (bundled) {
            DrmHudSkinRenderer.CurrencyPanelLayout panel = DrmHudSkinRenderer.currencyPanelLayout(x, y, width, height);
            if (panel.bodyContent().width() > 0) return panel.bodyContent().x() + 3;
        }
        CurrencyHudListLayout layout = CurrencyHudListLayout.fromJson(element);
        return x + 6 + (boolValue(element, "showIcon", true) ? layout.iconSize() + layout.iconAmountGap() + 2 : 0);
    }

    // Iterates until the height settles, since the text area can depend on the panel height.
    private static int currencyListHeight(List<CurrencyRenderEntry> entries, JsonObject element, int width, int originalHeight, boolean bundled) {
        Font font = Minecraft.getInstance().font;
        CurrencyHudListLayout layout = CurrencyHudListLayout.fromJson(element);
        int height = originalHeight;
        int maxRows = Math.max(1, Math.min(12, intValue(element, "maxRows", 1)));
        // At most six passes; the loop stops once the computed height stops changing.
        for (int pass = 0; pass < 6; pass++) {
            int total = 8;
            if (boolValue(element, "showTitle", false)) {
                total += Math.max(16, HudLabelFlow.measure(font, layoutText(element, hudText("title", "Currency")), Math.max(1, width - 12), textScale(layout.baseTextSize())).height() + 6);
            }
            int index = 0;
            for (CurrencyRenderEntry entry : entriesForElement(entries, element)) {
                if (index++ >= maxRows) break;
                // Boxes are measured at origin 0, so the text column's left edge is relative to
                // the box.
                int left = currencyListTextX(element, 0, 0, width, height, index - 1, bundled);
                HudLabelFlow.Pair pair = currencyPair(font, entry, element, Math.max(1, width - left - 6));
                int row = Math.max(layout.iconSize() + 2, Math.max(18, pair.height() + Math.max(0, layout.amountOffsetY()) + 8));
                // When deltas can show, the row is sized for the widest possible delta so rows do
                // not jump when a change appears.
                if (CurrencyHudElementPolicy.from(element).showOnChange()) {
                    row = Math.max(row, pair.amountY() + Math.max(0, layout.amountOffsetY()) + Math.max(0, layout.deltaOffsetY())
                            + HudLabelFlow.measure(font, formatDelta(Long.MAX_VALUE), Math.max(1, pair.amountWidth() - Math.max(0, layout.deltaOffsetX())),
                                    textScale(layout.deltaTextSize())).height() + 4);
                }
                total += row;
            }
            // The result is never smaller than the original box height and includes 4 pixels of
            // padding.
            int next = Math.max(originalHeight, total + 4);
            if (next == height) break;
            height = next;
        }
        return height;
    }

    /**
     * Content height used by the flow pass: currency lists use the iterative list measure, text
     * parts their wrapped text, and other types keep the box height.
     */
    private static int hudContentHeight(String type, List<CurrencyRenderEntry> entries, JsonObject element, int width, int height, boolean bundled) {
        Font font = Minecraft.getInstance().font;
        int size = Math.max(6, Math.min(24, intValue(element, "textSize", 6)));
        if ("currency_list".equals(type)) return currencyListHeight(entries, element, width, height, bundled);
        String text = "";
        if (isCurrencyHudPart(type) && !"currency_icon".equals(type)) {
            CurrencyRenderEntry entry = firstEntryForElement(entries, element);
            if (entry == null) return height;
            text = switch (type) {
                case "currency_amount" -> CurrencyHudElementPolicy.from(element).formatAmount(entry.definition(), entry.amount());
                case "currency_name" -> currencyDisplayName(entry.definition(), entry.id());
                // The widest possible delta is measured so the box fits any change.
                case "currency_delta" -> formatDelta(Long.MAX_VALUE);
                default -> layoutText(element, hudText("title", "Currency"));
            };
        } else if (isPlayerHudPart(type) && !"player_head".equals(type) && Minecraft.getInstance().player != null) {
            text = layoutText(element, playerHudLabel(type)) + " " + playerHudSnapshot(type, Minecraft.getInstance().player, element).text();
        } else {
            return height;
        }
        // Text height plus 4, with gauge parts adding the bar height plus 2 under the same size
        // rule used for drawing.
        int measured = HudLabelFlow.measure(font, text, Math.max(1, width - 4), textScale(size)).height() + 4;
        if (isPlayerHudPart(type) && !"player_xp_level".equals(type) && height >= 14 && width >= 32) {
            measured += clamp(Math.max(4, height / 4), 4, 8) + 2;
        }
        return Math.max(height, measured);
    }

    /**
     * Vertically centres the wrapped text in the box; text taller than the box starts at the top
     * and is not clipped here.
     */
    private static void drawWrappedHudText(GuiGraphics g, Font font, String text, int x, int y, int width, int height, int color, int size) {
        int measured = HudLabelFlow.measure(font, text, Math.max(1, width), textScale(size)).height();
        HudLabelFlow.draw(g, font, text, x, y + Math.max(0, (height - measured) / 2), Math.max(1, width), textScale(size), color, false, "LEFT");
    }
}
