package net.pelrevel.dce.core.scene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.pelrevel.dce.core.api.GuiComponentRegistry;
import net.pelrevel.dce.core.api.GuiComponentType;
import net.pelrevel.dce.core.api.GuiInspectorField;
import net.pelrevel.dce.core.api.GuiTypeDescriptor;
import net.pelrevel.dce.core.api.GuiTypeRegistry;
import net.pelrevel.dce.core.layout.LayoutSurfaceKind;

/**
 * The GUI type scenes use for their subtitles. A scene names a GUI file of this type; its first
 * enabled "scene_subtitle" element gives every subtitle its box, colours, alignment and text
 * scale. The stage is 960x540, the height the overlay renderer scales subtitles against, and the
 * layout is drawn over the HUD while a scene plays.
 */
public final class SceneGuiDefinition {
    public static final String GUI_TYPE = "scene";
    public static final String SUBTITLE = "scene_subtitle";
    public static final String DEFAULT_GUI_ID = "default_scene_gui";
    public static final String DEFAULT_GUI_PATH = "default_scene_gui.json";
    public static final int STAGE_WIDTH = 960;
    public static final int STAGE_HEIGHT = 540;

    private SceneGuiDefinition() {
    }

    public static void register() {
        GuiTypeRegistry.register(GuiTypeDescriptor.builder(GUI_TYPE, "dochi.scene.gui.type.title")
                .description("dochi.scene.gui.type.description")
                .sortOrder(495)
                .defaults(DEFAULT_GUI_ID, DEFAULT_GUI_PATH)
                .storage("gui", "gui")
                .surface(LayoutSurfaceKind.HUD_OVERLAY)
                .stage(STAGE_WIDTH, STAGE_HEIGHT)
                .defaultLayout(defaults())
                .build());
        GuiComponentRegistry.register(GuiComponentType.builder(SUBTITLE, GUI_TYPE, "dochi.scene.gui.component.subtitle")
                .description("dochi.scene.gui.component.subtitle.description")
                .sortOrder(100)
                .defaultElement(subtitleElement())
                .inspectorFields(List.of(
                        GuiInspectorField.color("textColor", "dochi.scene.gui.inspector.text_color", "#FFFFFF", 100),
                        GuiInspectorField.color("backgroundColor", "dochi.scene.gui.inspector.background_color", "#000000", 110),
                        GuiInspectorField.bool("background", "dochi.scene.gui.inspector.background", true, 120),
                        GuiInspectorField.select("align", "dochi.scene.gui.inspector.align", "center",
                                List.of("left", "center", "right"), 130),
                        GuiInspectorField.integer("textScale", "dochi.scene.gui.inspector.text_scale", 100, 25, 800, 140)))
                .singleton(true)
                .build());
    }

    /**
     * Refuses a GUI that is not of the scene type or whose elements are not a list of objects,
     * with the same exception as other scene checks.
     */
    public static void validate(JsonObject gui) {
        if (gui == null) throw SceneDocument.invalid("scene GUI missing");
        if (!GUI_TYPE.equals(SceneDocument.string(gui, "guiType", "", 128))) {
            throw SceneDocument.invalid("not a scene GUI");
        }
        if (!gui.has("elements") || !gui.get("elements").isJsonArray()) {
            throw SceneDocument.invalid("scene GUI has no elements");
        }
        for (JsonElement element : gui.getAsJsonArray("elements")) {
            if (element == null || !element.isJsonObject()) throw SceneDocument.invalid("scene GUI element must be an object");
        }
    }

    /**
     * The built-in GUI: one subtitle box across the lower part of the stage (80% of the width,
     * centred at 85% of the height), white text on a black background.
     */
    public static JsonObject defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("guiType", GUI_TYPE);
        root.addProperty("layoutVersion", 1);
        root.addProperty("id", DEFAULT_GUI_ID);
        JsonObject stage = new JsonObject();
        stage.addProperty("width", STAGE_WIDTH);
        stage.addProperty("height", STAGE_HEIGHT);
        root.add("stage", stage);
        JsonArray elements = new JsonArray();
        elements.add(subtitleElement());
        root.add("elements", elements);
        return root;
    }

    private static JsonObject subtitleElement() {
        JsonObject element = new JsonObject();
        element.addProperty("id", "scene_subtitle");
        element.addProperty("type", SUBTITLE);
        element.addProperty("enabled", true);
        element.addProperty("x", 96);
        element.addProperty("y", 405);
        element.addProperty("w", 768);
        element.addProperty("h", 108);
        element.addProperty("anchor", "top_left");
        element.addProperty("textColor", "#FFFFFF");
        element.addProperty("backgroundColor", "#000000");
        element.addProperty("background", true);
        element.addProperty("align", "center");
        element.addProperty("textScale", 100);
        element.addProperty("fillNone", true);
        element.addProperty("borderNone", true);
        return element;
    }
}
