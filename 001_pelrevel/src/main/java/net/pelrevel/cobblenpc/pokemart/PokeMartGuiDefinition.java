/*
 * Registers the PokeMart GUI type and its palette of components with the editor registries, and
 * loads PokeMart layouts. register() reads the bundled sales layout as the type's default layout,
 * then registers each component with a default element built by element() and, for some, made
 * borderless and unfilled by transparent(). loadServerLayout cleans the path with normalizeGuiPath
 * and reads it from server storage. It falls back to the role's bundled resource through
 * defaultLayout when the stored file cannot be read, is not a JSON object, has another guiType or
 * has no elements. A null role is treated as SALES throughout.
 */
package net.pelrevel.cobblenpc.pokemart;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.GuiComponentRegistry;
import net.pelrevel.dce.core.api.GuiComponentType;
import net.pelrevel.dce.core.api.GuiInspectorField;
import net.pelrevel.dce.core.api.GuiTypeDescriptor;
import net.pelrevel.dce.core.api.GuiTypeRegistry;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.cobblenpc.CobbleNpcMod;

/**
 * Static-only holder: the private constructor prevents instances.
 */
public final class PokeMartGuiDefinition {
    public static final String GUI_TYPE = "cobble_npc:pokemart";
    public static final String DEFAULT_GUI_ID = "pokemart_sales_gui";
    public static final String DEFAULT_GUI_PATH = "pokemart_sales_gui.json";
    /**
     * No role maps to this path, so it is used only by isDefaultGuiPath, which still treats an
     * older file with this name as a default layout.
     */
    public static final String LEGACY_GUI_PATH = "pokemart_gui.json";
    /**
     * Equals defaultGuiResource(PokeMartRole.SALES); both build the prefix from the same literal.
     */
    public static final String DEFAULT_GUI_RESOURCE = "cobble_npc_defaults/gui/" + DEFAULT_GUI_PATH;

    /**
     * These component ids are also written as the "type" of each component's default element by
     * element().
     */
    public static final String HEADER = "cobble_npc:pokemart_header";
    public static final String TOOLBAR = "cobble_npc:pokemart_toolbar";
    public static final String TABS = "cobble_npc:pokemart_tabs";
    public static final String SEARCH = "cobble_npc:pokemart_search";
    public static final String CATALOG = "cobble_npc:pokemart_catalog";
    public static final String PREVIEW = "cobble_npc:pokemart_preview";
    public static final String DETAILS = "cobble_npc:pokemart_details";
    public static final String ACTION = "cobble_npc:pokemart_action";

    /**
     * Palette section key shared by every component registered through registerComponent.
     */
    private static final String SECTION = "gui.cobble_npc.pokemart.palette.section";

    private PokeMartGuiDefinition() {
    }

    /**
     * defaultLayout throws IllegalStateException when the bundled sales resource is missing or
     * malformed, so in that case neither the GUI type nor any component gets registered.
     */
    public static void register() {
        JsonObject layout = defaultLayout(PokeMartRole.SALES);
        // The default elements below are laid out within this 800x450 stage: for example, the
        // toolbar spans x 650 to 780 and the catalog spans y 90 to 426.
        GuiTypeRegistry.register(GuiTypeDescriptor.builder(GUI_TYPE, "gui.cobble_npc.pokemart.type.title")
            .description("gui.cobble_npc.pokemart.type.description")
            .sortOrder(520)
            .defaults(DEFAULT_GUI_ID, DEFAULT_GUI_PATH)
            .storage("gui", "gui")
            .stage(800, 450)
            .defaultLayout(layout)
            .build());

        // The generic panel uses a non-namespaced id and is the only component registered with
        // singleton false, so a layout may hold several. Sort orders rise in steps of 10 from 90
        // to 170, which fixes the palette order.
        registerComponent("panel", "gui.cobble_npc.pokemart.component.panel", 90,
            element("panel", "pokemart_panel", 40, 40, 240, 120), false, false, List.of());
        registerComponent(HEADER, "gui.cobble_npc.pokemart.component.header", 100,
            transparent(element(HEADER, "pokemart_header", 20, 16, 520, 30)), true, false, List.of(
                GuiInspectorField.color("titleColor", "gui.cobble_npc.pokemart.inspector.title_color", "#A7FF70", 100),
                GuiInspectorField.color("balanceColor", "gui.cobble_npc.pokemart.inspector.balance_color", "#8DBBFF", 110),
                GuiInspectorField.color("warningColor", "gui.cobble_npc.pokemart.inspector.warning_color", "#FF6E6E", 120)));
        // Toolbar, tabs and action are the three components registered as button-like; they are
        // also built transparent, with no fill or border.
        registerComponent(TOOLBAR, "gui.cobble_npc.pokemart.component.toolbar", 110,
            transparent(element(TOOLBAR, "pokemart_toolbar", 650, 16, 130, 20)), true, true, List.of(
                GuiInspectorField.color("buttonFillColor", "gui.cobble_npc.pokemart.inspector.button_fill_color", "#20252D", 120),
                GuiInspectorField.color("buttonBorderColor", "gui.cobble_npc.pokemart.inspector.button_border_color", "#48515F", 130),
                GuiInspectorField.color("buttonTextColor", "gui.cobble_npc.pokemart.inspector.button_text_color", "#D8DDE8", 140)));
        registerComponent(TABS, "gui.cobble_npc.pokemart.component.tabs", 120,
            transparent(element(TABS, "pokemart_tabs", 20, 54, 560, 24)), true, true, List.of(
                GuiInspectorField.integer("tabGap", "gui.cobble_npc.pokemart.inspector.tab_gap", 8, 0, 32, 100),
                GuiInspectorField.color("activeTabColor", "gui.cobble_npc.pokemart.inspector.active_tab_color", "#2C405A", 110),
                GuiInspectorField.color("inactiveTabColor", "gui.cobble_npc.pokemart.inspector.inactive_tab_color", "#19212B", 120),
                GuiInspectorField.color("tabBorderColor", "gui.cobble_npc.pokemart.inspector.tab_border_color", "#48515F", 130),
                GuiInspectorField.color("tabTextColor", "gui.cobble_npc.pokemart.inspector.tab_text_color", "#D8DDE8", 140)));
        registerComponent(SEARCH, "gui.cobble_npc.pokemart.component.search", 130,
            element(SEARCH, "pokemart_search", 20, 62, 250, 20), true, false, List.of(
                GuiInspectorField.text("placeholderKey", "gui.cobble_npc.pokemart.inspector.placeholder", "screen.cobble_npc.pokemart.runtime.search", 100)));
        // The catalog is the left column (x 20 to 270), the preview is the middle (x 282 to 492),
        // and the details and action blocks share the right column from x 504.
        registerComponent(CATALOG, "gui.cobble_npc.pokemart.component.catalog", 140,
            element(CATALOG, "pokemart_catalog", 20, 90, 250, 336), true, false, List.of(
                GuiInspectorField.integer("rowHeight", "gui.cobble_npc.pokemart.inspector.row_height", 30, 20, 64, 100),
                GuiInspectorField.integer("rowGap", "gui.cobble_npc.pokemart.inspector.row_gap", 5, 0, 16, 110),
                GuiInspectorField.color("rowColor", "gui.cobble_npc.pokemart.inspector.row_color", "#19212B", 120),
                GuiInspectorField.color("selectedRowColor", "gui.cobble_npc.pokemart.inspector.selected_row_color", "#2C405A", 130),
                GuiInspectorField.color("scrollbarColor", "gui.cobble_npc.pokemart.inspector.scrollbar_color", "#8DBBFF", 140),
                GuiInspectorField.color("scrollbarTrackColor", "gui.cobble_npc.pokemart.inspector.scrollbar_track_color", "#202A36", 150)));
        registerComponent(PREVIEW, "gui.cobble_npc.pokemart.component.preview", 150,
            element(PREVIEW, "pokemart_preview", 282, 62, 210, 364), true, false, List.of(
                GuiInspectorField.integer("modelScale", "gui.cobble_npc.pokemart.inspector.model_scale", 100, 25, 250, 100),
                GuiInspectorField.bool("showLevel", "gui.cobble_npc.pokemart.inspector.show_level", true, 110),
                GuiInspectorField.bool("showShiny", "gui.cobble_npc.pokemart.inspector.show_shiny", true, 120)));
        registerComponent(DETAILS, "gui.cobble_npc.pokemart.component.details", 160,
            element(DETAILS, "pokemart_details", 504, 62, 276, 250), true, false, List.of(
                GuiInspectorField.color("primaryTextColor", "gui.cobble_npc.pokemart.inspector.primary_text_color", "#E6EBF2", 100),
                GuiInspectorField.color("secondaryTextColor", "gui.cobble_npc.pokemart.inspector.secondary_text_color", "#91A0B2", 110),
                GuiInspectorField.color("accentTextColor", "gui.cobble_npc.pokemart.inspector.accent_text_color", "#FFD37A", 120)));
        // Placed under the details block, which ends at y 312 (62 + 250), leaving a 12-pixel gap;
        // the block ends at y 396.
        registerComponent(ACTION, "gui.cobble_npc.pokemart.component.action", 170,
            transparent(element(ACTION, "pokemart_action", 504, 324, 276, 72)), true, true, List.of(
                GuiInspectorField.integer("controlGap", "gui.cobble_npc.pokemart.inspector.control_gap", 8, 0, 32, 100),
                GuiInspectorField.color("labelColor", "gui.cobble_npc.pokemart.inspector.label_color", "#91A0B2", 110),
                GuiInspectorField.color("buttonFillColor", "gui.cobble_npc.pokemart.inspector.button_fill_color", "#20252D", 120),
                GuiInspectorField.color("buttonBorderColor", "gui.cobble_npc.pokemart.inspector.button_border_color", "#48515F", 130),
                GuiInspectorField.color("buttonTextColor", "gui.cobble_npc.pokemart.inspector.button_text_color", "#D8DDE8", 140)));
    }

    /**
     * The switch has no default branch, so adding a PokeMartRole constant requires a new case
     * here.
     */
    public static String defaultGuiPath(PokeMartRole role) {
        return switch (role == null ? PokeMartRole.SALES : role) {
            case SALES -> DEFAULT_GUI_PATH;
            case TRADE -> "pokemart_trade_gui.json";
            case AUCTION -> "pokemart_auction_gui.json";
        };
    }

    public static String defaultGuiResource(PokeMartRole role) {
        return "cobble_npc_defaults/gui/" + defaultGuiPath(role);
    }

    /**
     * Matching is case-insensitive after trimming and converting backslashes. Unlike
     * normalizeGuiPath, leading slashes are not stripped and ".json" is not appended. So "
     * Pokemart_GUI.json " matches, while "pokemart_trade_gui" and "/pokemart_sales_gui.json" do
     * not.
     */
    public static boolean isDefaultGuiPath(String path) {
        String clean = path == null ? "" : path.trim().replace('\\', '/');
        if (LEGACY_GUI_PATH.equalsIgnoreCase(clean)) return true;
        for (PokeMartRole role : PokeMartRole.values()) {
            if (defaultGuiPath(role).equalsIgnoreCase(clean)) return true;
        }
        return false;
    }

    public static JsonObject defaultLayout() {
        return defaultLayout(PokeMartRole.SALES);
    }

    public static JsonObject defaultLayout(PokeMartRole role) {
        String resource = defaultGuiResource(role);
        // The class loader resolves the path from the classpath root, so the resource string
        // carries no leading slash; try-with-resources closes the stream on every exit.
        try (InputStream input = PokeMartGuiDefinition.class.getClassLoader().getResourceAsStream(resource)) {
            if (input == null) throw new IllegalStateException("Missing PokeMart GUI resource: " + resource);
            JsonElement parsed = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) throw new IllegalStateException("PokeMart GUI resource root is not an object");
            JsonObject layout = parsed.getAsJsonObject().deepCopy();
            // Only bundled defaults go through ensureDefaultSprite; a layout accepted from server
            // storage in loadServerLayout is returned without this step.
            UiRenderProfile.ensureDefaultSprite(layout);
            return layout;
        } catch (IOException e) {
            throw new IllegalStateException("Could not read PokeMart GUI resource", e);
        }
    }

    /**
     * Never returns null: every rejected or failed load ends in defaultLayout(role), which itself
     * throws if the bundled resource is unusable.
     */
    public static JsonObject loadServerLayout(String path, PokeMartRole role) {
        String safePath = normalizeGuiPath(path, role);
        try {
            JsonElement parsed = JsonParser.parseString(ServerJsonStorage.load("gui", safePath));
            if (parsed.isJsonObject()) {
                JsonObject root = parsed.getAsJsonObject();
                // A missing guiType reads as "" and so fails this check, just like a layout saved
                // for another GUI type.
                if (GUI_TYPE.equals(PokeMartJsonCodec.string(root, "guiType", "")) && root.has("elements")) {
                    return root.deepCopy();
                }
            }
        } catch (IOException | RuntimeException e) {
            // Only thrown failures are logged. A file that parses but is rejected by the checks
            // above falls back to the default silently.
            CobbleNpcMod.LOGGER.warn("Could not load PokeMart GUI {}; using addon default", safePath, e);
        }
        return defaultLayout(role);
    }

    public static String normalizeGuiPath(String value) {
        return normalizeGuiPath(value, PokeMartRole.SALES);
    }

    /**
     * Example: " \layouts\Shop " becomes "layouts/Shop.json". Letter case is kept, and only the
     * extension test ignores it, so "shop.JSON" is returned unchanged. Any path containing ".." or
     * ":", such as "../x" or "C:x", becomes the role's default path.
     */
    public static String normalizeGuiPath(String value, PokeMartRole role) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("/")) clean = clean.substring(1);
        if (clean.isBlank() || clean.contains("..") || clean.contains(":")) return defaultGuiPath(role);
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
    }

    /**
     * The description key is the label key with ".description" appended, so each component needs
     * both translation entries.
     */
    private static void registerComponent(String id, String label, int sortOrder, JsonObject defaults, boolean singleton, boolean buttonLike, List<GuiInspectorField> fields) {
        GuiComponentRegistry.register(GuiComponentType.builder(id, GUI_TYPE, label)
            .description(label + ".description")
            .sortOrder(sortOrder)
            .section(SECTION)
            .defaultElement(defaults)
            .inspectorFields(fields)
            .singleton(singleton)
            .buttonLike(buttonLike)
            .build());
    }

    /**
     * Every default element starts with the same frame: top_left anchor, SALES as preview role,
     * dark fill at opacity 92, and a visible border.
     */
    private static JsonObject element(String type, String id, int x, int y, int width, int height) {
        JsonObject value = new JsonObject();
        value.addProperty("id", id);
        value.addProperty("type", type);
        value.addProperty("x", x);
        value.addProperty("y", y);
        value.addProperty("w", width);
        value.addProperty("h", height);
        value.addProperty("anchor", "top_left");
        value.addProperty("previewRole", PokeMartRole.SALES.id());
        value.addProperty("fillColor", "#171D25");
        value.addProperty("fillOpacity", 92);
        value.addProperty("borderColor", "#3D4857");
        value.addProperty("borderNone", false);
        return value;
    }

    /**
     * Mutates and returns the same object. borderNone is overwritten to true and fillNone is
     * added, while fillColor and borderColor stay in the JSON.
     */
    private static JsonObject transparent(JsonObject value) {
        value.addProperty("fillNone", true);
        value.addProperty("borderNone", true);
        return value;
    }
}
