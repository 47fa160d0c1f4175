package net.pelrevel.dce.core.layout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.pelrevel.dce.core.api.GuiTypeDescriptor;
import net.pelrevel.dce.core.api.GuiTypeRegistry;

/**
 * The layout a GUI type starts from when no file of it can be loaded. A type registered with a
 * default layout gets a copy of that; otherwise the preset is the type's empty stage (960x540),
 * named after the type's default id, which the runtime screens draw as a bare backdrop.
 */
public final class LayoutPresetFactory {
    public static final int DEFAULT_STAGE_WIDTH = 960;
    public static final int DEFAULT_STAGE_HEIGHT = 540;

    private LayoutPresetFactory() {
    }

    public static JsonObject preset(LayoutModeProfile profile) {
        LayoutModeProfile safe = profile == null ? DialogueLayoutProfile.PROFILE : profile;
        GuiTypeDescriptor descriptor = GuiTypeRegistry.get(safe.guiType()).orElse(null);
        if (descriptor != null && descriptor.defaultLayout().size() > 0) {
            JsonObject layout = descriptor.defaultLayout();
            layout.addProperty("guiType", safe.guiType());
            return layout;
        }
        JsonObject root = new JsonObject();
        root.addProperty("guiType", safe.guiType());
        root.addProperty("id", safe.defaultId().isBlank() ? safe.guiType() : safe.defaultId());
        JsonObject stage = new JsonObject();
        stage.addProperty("width", descriptor == null ? DEFAULT_STAGE_WIDTH : descriptor.defaultStageWidth());
        stage.addProperty("height", descriptor == null ? DEFAULT_STAGE_HEIGHT : descriptor.defaultStageHeight());
        root.add("stage", stage);
        root.add("elements", new JsonArray());
        return root;
    }
}
