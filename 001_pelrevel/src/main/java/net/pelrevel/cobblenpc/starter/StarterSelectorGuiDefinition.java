/*
 * Registers the Starter Selector GUI type and its six palette components with the shared GUI
 * registries, and supplies the layouts the selector renders with. The default layout is read from
 * a bundled classpath resource. loadServerLayout reads a saved layout from the server "gui" folder
 * and falls back to the default when the file cannot be read, belongs to another GUI type or has
 * no elements. Both routes go through normalizeLayout, which works on a deep copy, removes legacy
 * preview elements and moves their model scale onto the cards element. register builds the default
 * layout eagerly, so a missing resource makes registration throw.
 */
package net.pelrevel.cobblenpc.starter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.GuiComponentRegistry;
import net.pelrevel.dce.core.api.GuiComponentType;
import net.pelrevel.dce.core.api.GuiInspectorField;
import net.pelrevel.dce.core.api.GuiTypeDescriptor;
import net.pelrevel.dce.core.api.GuiTypeRegistry;
import net.pelrevel.dce.core.layout.UiRenderProfile;

public final class StarterSelectorGuiDefinition {
    /**
     * Every component below is bound to this GUI type. The editor's "server" envelopes also load
     * their files under this kind.
     */
    public static final String GUI_TYPE = "cobble_npc:starter_selector";
    public static final String DEFAULT_GUI_ID = "starter_selector_gui";
    public static final String DEFAULT_GUI_PATH = "starter_selector_gui.json";
    public static final String DEFAULT_GUI_RESOURCE = "cobble_npc_defaults/gui/starter_selector_gui.json";
    public static final String HEADER = "cobble_npc:starter_header";
    public static final String CARDS = "cobble_npc:starter_cards";
    public static final String DETAILS = "cobble_npc:starter_details";
    public static final String ACTIONS = "cobble_npc:starter_actions";
    public static final String PAGER = "cobble_npc:starter_pager";

    /**
     * The type of an older preview element that normalizeLayout removes after taking its
     * modelScale.
     */
    private static final String LEGACY_PREVIEW = "cobble_npc:starter_preview";
    private static final String SECTION = "gui.cobble_npc.starter.palette.section";

    private StarterSelectorGuiDefinition() {}

    /**
     * Default rectangles fit the 800x450 stage: the header spans x 20 to 780, the cards y 56 to
     * 316, and details and actions start at y 330. The four main starter components are
     * singletons; only actions and pager are button-like.
     */
    public static void register() {
        GuiTypeRegistry.register(GuiTypeDescriptor.builder(GUI_TYPE, "gui.cobble_npc.starter.type.title")
                .description("gui.cobble_npc.starter.type.description")
                .sortOrder(540)
                .defaults(DEFAULT_GUI_ID, DEFAULT_GUI_PATH)
                .storage("gui", "gui")
                .stage(800, 450)
                .defaultLayout(defaultLayout())
                .build());

        // The plain panel is not a singleton, so a layout may hold several, and it has no
        // inspector fields.
        registerComponent("panel", "gui.cobble_npc.starter.component.panel", 90,
                element("panel", "starter_panel", 40, 40, 240, 120), false, false, List.of());
        registerComponent(HEADER, "gui.cobble_npc.starter.component.header", 100,
                transparent(element(HEADER, "starter_header", 20, 16, 760, 28)), true, false, List.of(
                        GuiInspectorField.color("titleColor", "gui.cobble_npc.starter.inspector.title_color", "#A7FF70", 100),
                        GuiInspectorField.color("subtitleColor", "gui.cobble_npc.starter.inspector.subtitle_color", "#91A0B2", 110)));
        // The modelScale range of 25 to 250 matches the clamp normalizeLayout applies when it
        // carries over a legacy preview scale.
        registerComponent(CARDS, "gui.cobble_npc.starter.component.cards", 110,
                element(CARDS, "starter_cards", 20, 56, 760, 260), true, false, List.of(
                        GuiInspectorField.integer("cardGap", "gui.cobble_npc.starter.inspector.card_gap", 10, 0, 32, 100),
                        GuiInspectorField.integer("modelScale", "gui.cobble_npc.starter.inspector.model_scale", 100, 25, 250, 110),
                        GuiInspectorField.color("cardColor", "gui.cobble_npc.starter.inspector.card_color", "#19212B", 120),
                        GuiInspectorField.color("selectedCardColor", "gui.cobble_npc.starter.inspector.selected_card_color", "#2C405A", 130),
                        GuiInspectorField.color("cardBorderColor", "gui.cobble_npc.starter.inspector.card_border_color", "#48515F", 140)));
        registerComponent(DETAILS, "gui.cobble_npc.starter.component.details", 130,
                element(DETAILS, "starter_details", 20, 330, 560, 86), true, false, List.of(
                        GuiInspectorField.color("primaryTextColor", "gui.cobble_npc.starter.inspector.primary_text_color", "#E6EBF2", 100),
                        GuiInspectorField.color("secondaryTextColor", "gui.cobble_npc.starter.inspector.secondary_text_color", "#91A0B2", 110),
                        GuiInspectorField.color("accentTextColor", "gui.cobble_npc.starter.inspector.accent_text_color", "#FFD37A", 120)));
        registerComponent(ACTIONS, "gui.cobble_npc.starter.component.actions", 140,
                transparent(element(ACTIONS, "starter_actions", 592, 330, 188, 52)), true, true, List.of(
                        GuiInspectorField.integer("buttonGap", "gui.cobble_npc.starter.inspector.button_gap", 8, 0, 24, 100),
                        GuiInspectorField.color("buttonFillColor", "gui.cobble_npc.starter.inspector.button_fill_color", "#20252D", 110),
                        GuiInspectorField.color("buttonBorderColor", "gui.cobble_npc.starter.inspector.button_border_color", "#48515F", 120),
                        GuiInspectorField.color("buttonTextColor", "gui.cobble_npc.starter.inspector.button_text_color", "#D8DDE8", 130)));
        // The pager shares the actions' inspector fields and sits below them: actions end at y 382
        // and the pager starts at 390.
        registerComponent(PAGER, "gui.cobble_npc.starter.component.pager", 150,
                transparent(element(PAGER, "starter_pager", 592, 390, 188, 26)), true, true, List.of(
                        GuiInspectorField.integer("buttonGap", "gui.cobble_npc.starter.inspector.button_gap", 8, 0, 24, 100),
                        GuiInspectorField.color("buttonFillColor", "gui.cobble_npc.starter.inspector.button_fill_color", "#20252D", 110),
                        GuiInspectorField.color("buttonBorderColor", "gui.cobble_npc.starter.inspector.button_border_color", "#48515F", 120),
                        GuiInspectorField.color("buttonTextColor", "gui.cobble_npc.starter.inspector.button_text_color", "#D8DDE8", 130)));
    }

    /**
     * The resource is re-read and re-parsed on each call. A missing resource, a non-object root or
     * a read failure becomes an IllegalStateException.
     */
    public static JsonObject defaultLayout() {
        try (InputStream input = StarterSelectorGuiDefinition.class.getClassLoader().getResourceAsStream(DEFAULT_GUI_RESOURCE)) {
            if (input == null)
                throw new IllegalStateException("Missing starter GUI resource: " + DEFAULT_GUI_RESOURCE);
            JsonElement root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            if (!root.isJsonObject())
                throw new IllegalStateException("Starter GUI resource root is not an object");
            return normalizeLayout(root.getAsJsonObject());
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read starter GUI resource", exception);
        }
    }

    /**
     * The path is normalized first, with DEFAULT_GUI_PATH as the fallback. A read or parse failure
     * is logged and the default returned. A file of another type, or one with no elements, also
     * falls back to the default but logs nothing.
     */
    public static JsonObject loadServerLayout(String path) {
        String safePath = normalizeGuiPath(path);
        try {
            JsonElement parsed = JsonParser.parseString(ServerJsonStorage.load("gui", safePath));
            if (parsed.isJsonObject()) {
                JsonObject object = parsed.getAsJsonObject();
                if (GUI_TYPE.equals(StarterSelectorJsonCodec.string(object, "guiType", ""))
                        && object.has("elements"))
                    return normalizeLayout(object);
            }
        } catch (IOException | RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn("Could not load Starter Selector GUI {}; using addon default", safePath, exception);
        }
        return defaultLayout();
    }

    public static String normalizeGuiPath(String value) {
        return StarterSelectorDocument.normalizeGuiPath(value, DEFAULT_GUI_PATH);
    }

    /**
     * Two passes over the elements. The first finds the legacy preview scale, and a later matching
     * entry overwrites an earlier one. The second copies each entry, drops previews and gives a
     * cards element without its own modelScale the clamped legacy value. Example: a preview with
     * modelScale 300 and cards with none yields cards at 250. Non-object entries are copied
     * unchanged. A missing or non-array "elements" field becomes an empty array.
     */
    private static JsonObject normalizeLayout(JsonObject source) {
        JsonObject layout = source.deepCopy();
        UiRenderProfile.ensureDefaultSprite(layout);
        JsonArray oldElements = layout.has("elements") && layout.get("elements").isJsonArray()
                ? layout.getAsJsonArray("elements")
                : new JsonArray();
        int legacyScale = 100;
        for (JsonElement element : oldElements) {
            if (!element.isJsonObject())
                continue;
            JsonObject item = element.getAsJsonObject();
            String id = StarterSelectorJsonCodec.string(item, "id", "");
            String type = StarterSelectorJsonCodec.string(item, "type", "");
            // Elements are matched by either the legacy id or the legacy type.
            if ("starter_preview".equals(id) || LEGACY_PREVIEW.equals(type))
                legacyScale = StarterSelectorJsonCodec.integer(item, "modelScale", 100);
        }
        JsonArray elements = new JsonArray();
        for (JsonElement element : oldElements) {
            if (!element.isJsonObject()) {
                elements.add(element.deepCopy());
                continue;
            }
            JsonObject item = element.getAsJsonObject().deepCopy();
            String id = StarterSelectorJsonCodec.string(item, "id", "");
            String type = StarterSelectorJsonCodec.string(item, "type", "");
            if ("starter_preview".equals(id) || LEGACY_PREVIEW.equals(type))
                continue;
            if (("starter_cards".equals(id) || CARDS.equals(type)) && !item.has("modelScale")) {
                // The clamp keeps the value in 25..250; a layout with no preview gives 100.
                item.addProperty("modelScale", Math.max(25, Math.min(250, legacyScale)));
            }
            elements.add(item);
        }
        layout.add("elements", elements);
        return layout;
    }

    /**
     * The description key is the label key plus ".description". Every component goes into the same
     * palette section under GUI_TYPE.
     */
    private static void registerComponent(
            String type,
            String labelKey,
            int sortOrder,
            JsonObject defaultElement,
            boolean singleton,
            boolean buttonLike,
            List<GuiInspectorField> fields)
    {
        GuiComponentRegistry.register(GuiComponentType.builder(type, GUI_TYPE, labelKey)
                .description(labelKey + ".description")
                .sortOrder(sortOrder)
                .section(SECTION)
                .defaultElement(defaultElement)
                .inspectorFields(fields)
                .singleton(singleton)
                .buttonLike(buttonLike)
                .build());
    }

    /**
     * Each call builds a fresh object, so transparent can change it without affecting other
     * defaults.
     */
    private static JsonObject element(String type, String id, int x, int y, int width, int height) {
        JsonObject object = new JsonObject();
        object.addProperty("id", id);
        object.addProperty("type", type);
        object.addProperty("x", x);
        object.addProperty("y", y);
        object.addProperty("w", width);
        object.addProperty("h", height);
        object.addProperty("anchor", "top_left");
        object.addProperty("fillColor", "#171D25");
        object.addProperty("fillOpacity", 92);
        object.addProperty("borderColor", "#3D4857");
        object.addProperty("borderNone", false);
        return object;
    }

    /**
     * Setting borderNone to true here overrides the false set by element. The fill and border
     * colours stay in the object.
     */
    private static JsonObject transparent(JsonObject object) {
        object.addProperty("fillNone", true);
        object.addProperty("borderNone", true);
        return object;
    }
}
