/*
 * Immutable model of a HUD setup: an id and name, a flag for showing the survival HUD in creative,
 * vanilla and mod hide flags, and an ordered list of layers that each name a layout. fromJson and
 * fromRoot parse leniently, turning missing, null or wrongly typed values into defaults. toRoot
 * and toJson write the same keys back, plus a schema marker. Every construction path, the with
 * methods included, passes through the compact constructor. So whatever the source, ids are
 * cleaned, blank names are replaced, null overrides are defaulted and layers are sorted.
 */
package net.pelrevel.dce.core.layout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Model for how HUD layers and vanilla/mod HUD overrides are composed. */
public record HudComposition(
        String id,
        String name,
        boolean renderSurvivalHudInCreative,
        VanillaOverrides vanillaOverrides,
        ModOverrides modOverrides,
        List<HudLayer> layers
) {
    /**
     * Pretty printing makes toJson produce indented, multi-line text.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final String DEFAULT_ID = "hud_composition";
    public static final String DEFAULT_NAME = "HUD Composition";
    public static final String DEFAULT_CURRENCY_LAYER_ID = "currency_hud";

    public HudComposition {
        // After trimming and lowercasing, an id must consist only of a-z, 0-9, underscore, dot and
        // dash, or it becomes hud_composition. "Main_HUD" becomes "main_hud", but " My HUD "
        // becomes "my hud" and falls back.
        id = cleanId(id, DEFAULT_ID);
        name = firstNonBlank(name, DEFAULT_NAME);
        vanillaOverrides = vanillaOverrides == null ? VanillaOverrides.defaults() : vanillaOverrides;
        modOverrides = modOverrides == null ? ModOverrides.defaults() : modOverrides;
        // A null or empty list becomes the single enabled currency_hud layer. The result is an
        // unmodifiable copy sorted by order, then by id.
        layers = normalizeLayers(layers);
    }

    public HudComposition(
            String id,
            String name,
            boolean renderSurvivalHudInCreative,
            VanillaOverrides vanillaOverrides,
            List<HudLayer> layers
    ) {
        // Mod overrides stay all false.
        this(id, name, renderSurvivalHudInCreative, vanillaOverrides, ModOverrides.defaults(), layers);
    }

    /**
     * This is the same single enabled currency layer, at order 0 with layout hud_components, that
     * normalizeLayers adds for an empty list.
     */
    public static HudComposition defaults() {
        return new HudComposition(
                DEFAULT_ID,
                DEFAULT_NAME,
                false,
                VanillaOverrides.defaults(),
                ModOverrides.defaults(),
                List.of(new HudLayer(DEFAULT_CURRENCY_LAYER_ID, "hud_components", LayoutDomain.CURRENCY, true, 0))
        );
    }

    public static HudComposition fromJson(String json) {
        // Blank text, text that is not a JSON object and any parse or read failure all return
        // defaults rather than throwing.
        if (json == null || json.isBlank()) return defaults();
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (parsed == null || !parsed.isJsonObject()) return defaults();
            return fromRoot(parsed.getAsJsonObject());
        } catch (RuntimeException ignored) {
            return defaults();
        }
    }

    public static HudComposition fromRoot(JsonObject root) {
        if (root == null) return defaults();
        String parsedId = string(root, "id", DEFAULT_ID);
        String parsedName = string(root, "name", DEFAULT_NAME);
        boolean render = bool(root, "renderSurvivalHudInCreative", false);
        VanillaOverrides vanilla = VanillaOverrides.fromRoot(object(root, "vanillaOverrides"));
        ModOverrides mods = ModOverrides.fromRoot(object(root, "modOverrides"));

        List<HudLayer> parsedLayers = new ArrayList<>();
        JsonArray array = array(root, "layers");
        // Non-object entries are skipped. A layer without its own order takes the count of layers
        // already accepted, so in [a, 5, b] layer b falls back to order 1.
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) continue;
            parsedLayers.add(HudLayer.fromRoot(element.getAsJsonObject(), parsedLayers.size()));
        }
        // With no usable layer the default currency layer is used; the constructor would add the
        // same layer anyway.
        if (parsedLayers.isEmpty()) parsedLayers.addAll(defaults().layers());
        return new HudComposition(parsedId, parsedName, render, vanilla, mods, parsedLayers);
    }

    public JsonObject toRoot() {
        JsonObject root = new JsonObject();
        // fromRoot never reads schema, so it only marks the output.
        root.addProperty("schema", "hud_composition");
        root.addProperty("id", id);
        root.addProperty("name", name);
        root.addProperty("renderSurvivalHudInCreative", renderSurvivalHudInCreative);
        root.add("vanillaOverrides", vanillaOverrides.toRoot());
        root.add("modOverrides", modOverrides.toRoot());
        JsonArray array = new JsonArray();
        for (HudLayer layer : layers) array.add(layer.toRoot());
        root.add("layers", array);
        return root;
    }

    public String toJson() {
        return GSON.toJson(toRoot());
    }

    public HudComposition withVanillaOverrides(VanillaOverrides nextVanillaOverrides) {
        // Each with method rebuilds through the canonical constructor, so the layer list is
        // re-sorted and re-copied every time.
        return new HudComposition(id, name, renderSurvivalHudInCreative, nextVanillaOverrides, modOverrides, layers);
    }

    public HudComposition withModOverrides(ModOverrides nextModOverrides) {
        return new HudComposition(id, name, renderSurvivalHudInCreative, vanillaOverrides, nextModOverrides, layers);
    }

    public HudComposition withLayers(List<HudLayer> nextLayers) {
        return new HudComposition(id, name, renderSurvivalHudInCreative, vanillaOverrides, modOverrides, nextLayers);
    }

    public HudComposition withRenderSurvivalHudInCreative(boolean render) {
        return new HudComposition(id, name, render, vanillaOverrides, modOverrides, layers);
    }

    public HudComposition withLayer(HudLayer replacement) {
        // Every layer whose cleaned id equals the replacement's id is swapped for the replacement.
        // If none match, the replacement is appended, and its final position then comes from the
        // constructor's sort by order.
        List<HudLayer> next = new ArrayList<>();
        boolean replaced = false;
        for (HudLayer layer : layers) {
            if (layer.id().equals(replacement.id())) {
                next.add(replacement);
                replaced = true;
            } else {
                next.add(layer);
            }
        }
        if (!replaced) next.add(replacement);
        return withLayers(next);
    }

    private static List<HudLayer> normalizeLayers(List<HudLayer> value) {
        List<HudLayer> normalized = new ArrayList<>(value == null ? List.of() : value);
        if (normalized.isEmpty()) {
            normalized.add(new HudLayer(DEFAULT_CURRENCY_LAYER_ID, "hud_components", LayoutDomain.CURRENCY, true, 0));
        }
        // Layers with equal order are ordered by id, so two layers at order 0 with ids b and a
        // come out as a, b.
        normalized.sort(Comparator.comparingInt(HudLayer::order).thenComparing(HudLayer::id));
        return List.copyOf(normalized);
    }

    private static JsonObject object(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        // A missing or mistyped section yields a fresh empty container that is not attached to
        // root, so every read from it returns its default.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        // A missing key or a JSON null gives the fallback. A value that the Gson getter rejects
        // throws and also gives the fallback. intValue and string follow the same pattern.
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int intValue(JsonObject object, String key, int fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String cleanId(String value, String fallback) {
        String cleaned = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return cleaned.matches("[a-z0-9_.-]+") ? cleaned : fallback;
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            // Returns the first non-blank value, trimmed, or an empty string when every value is
            // null or blank.
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }

    /**
     * One HUD layer: a cleaned id, the layout it draws, its domain, whether it is enabled, and its
     * sort position. order is kept as given, negative values included.
     */
    public record HudLayer(String id, String layout, LayoutDomain domain, boolean enabled, int order) {
        public HudLayer {
            id = cleanId(id, DEFAULT_CURRENCY_LAYER_ID);
            layout = firstNonBlank(layout, "hud_components");
            // After trimming, the alias currency_hud_layout is stored as hud_components, so both
            // spellings end up as the same layout.
            if ("currency_hud_layout".equals(layout)) layout = "hud_components";
            domain = domain == null ? LayoutDomain.CURRENCY : domain;
        }

        static HudLayer fromRoot(JsonObject object, int fallbackOrder) {
            return new HudLayer(
                    string(object, "id", DEFAULT_CURRENCY_LAYER_ID),
                    string(object, "layout", "hud_components"),
                    LayoutDomain.fromGuiType(string(object, "domain", string(object, "guiType", "currency_hud"))),
                    bool(object, "enabled", true),
                    intValue(object, "order", fallbackOrder)
            );
        }

        JsonObject toRoot() {
            JsonObject object = new JsonObject();
            object.addProperty("id", id);
            object.addProperty("layout", layout);
            // Written back only under the domain key, as the lowercase enum constant name.
            object.addProperty("domain", domain.name().toLowerCase(Locale.ROOT));
            object.addProperty("enabled", enabled);
            object.addProperty("order", order);
            return object;
        }

        public HudLayer withEnabled(boolean nextEnabled) {
            return new HudLayer(id, layout, domain, nextEnabled, order);
        }

        public HudLayer withOrder(int nextOrder) {
            return new HudLayer(id, layout, domain, enabled, nextOrder);
        }
    }

    /**
     * Flags for hiding individual vanilla HUD elements. Each is read and written under a key equal
     * to its field name, and a missing or unreadable key reads as false.
     */
    public record VanillaOverrides(
            boolean hideHealth,
            boolean hideArmor,
            boolean hideFood,
            boolean hideAir,
            boolean hideExperienceBar,
            boolean hideExperienceLevel,
            boolean hideHotbar,
            boolean hideCrosshair,
            boolean hideBossBar
    ) {
        public static VanillaOverrides defaults() {
            return new VanillaOverrides(false, false, false, false, false, false, false, false, false);
        }

        static VanillaOverrides fromRoot(JsonObject object) {
            return new VanillaOverrides(
                    bool(object, "hideHealth", false),
                    bool(object, "hideArmor", false),
                    bool(object, "hideFood", false),
                    bool(object, "hideAir", false),
                    bool(object, "hideExperienceBar", false),
                    bool(object, "hideExperienceLevel", false),
                    bool(object, "hideHotbar", false),
                    bool(object, "hideCrosshair", false),
                    bool(object, "hideBossBar", false)
            );
        }

        JsonObject toRoot() {
            JsonObject object = new JsonObject();
            object.addProperty("hideHealth", hideHealth);
            object.addProperty("hideArmor", hideArmor);
            object.addProperty("hideFood", hideFood);
            object.addProperty("hideAir", hideAir);
            object.addProperty("hideExperienceBar", hideExperienceBar);
            object.addProperty("hideExperienceLevel", hideExperienceLevel);
            object.addProperty("hideHotbar", hideHotbar);
            object.addProperty("hideCrosshair", hideCrosshair);
            object.addProperty("hideBossBar", hideBossBar);
            return object;
        }
    }

    /**
     * Flags for hiding two mod HUD elements, read and written the same way as VanillaOverrides,
     * with false as every default.
     */
    public record ModOverrides(boolean hideIronsSpellbooksMana, boolean hideCombatRollHud) {
        public static ModOverrides defaults() {
            return new ModOverrides(false, false);
        }

        static ModOverrides fromRoot(JsonObject object) {
            return new ModOverrides(
                    bool(object, "hideIronsSpellbooksMana", false),
                    bool(object, "hideCombatRollHud", false));
        }

        JsonObject toRoot() {
            JsonObject object = new JsonObject();
            object.addProperty("hideIronsSpellbooksMana", hideIronsSpellbooksMana);
            object.addProperty("hideCombatRollHud", hideCombatRollHud);
            return object;
        }
    }
}
