/*
 * Registers editor previews for the stat allocation GUI component types and draws each one with
 * fixed sample data. Each preview call wraps a copy of the edited element in a one-element
 * stat_allocation layout, compiles it, and draws the first compiled element through a
 * StatGuiContentRenderer kept per type. The snapshot holds four sample stats. register runs its
 * loop only once, because of a flag checked under the class lock.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.hud.CompiledLayout;
import net.pelrevel.dce.core.hud.LayoutCompiler;
import net.pelrevel.dce.core.layout.LayoutRuntimeRenderer;
import net.minecraft.client.Minecraft;

final class StatGuiComponentRenderers {
    private static boolean registered;
    /**
     * One renderer per component type, created on first preview and reused on later draws.
     */
    private static final Map<String, StatGuiContentRenderer> PREVIEWS = new HashMap<>();

    static synchronized void register() {
        if (registered) return;
        registered = true;
        for (String type : List.of("stat_header", "stat_list", "stat_points", "stat_description", "stat_increase_button", "stat_close_button")) {
            // The lambda captures type, so each registration previews its own type whatever type
            // field the edited element carries.
            GuiComponentClientRegistry.registerPreview(type, "stat_allocation", context -> render(type, context));
        }
    }

    private static void render(String type, GuiComponentRenderContext context) {
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("setName", DochiGameEditorText.translate("dochi.stat_builder.set_settings"));
        JsonArray stats = new JsonArray();
        // Four sample stats with allocated and effective values 5, 4, 3, 2. The first has a sword
        // icon and the others a golden apple, and stats 2 and 3 share the third name key. Every
        // stat has cost 1, balance 10 and canInvest true.
        for (int i = 0; i < 4; i++) {
            JsonObject stat = new JsonObject();
            stat.addProperty("id", "stat_" + i);
            stat.addProperty("name", DochiGameEditorText.translate(i == 0 ? "dochi.gui_maker.preview.stat_name" : i == 1 ? "dochi.gui_maker.preview.stat_name_two" : "dochi.gui_maker.preview.stat_name_three"));
            stat.addProperty("description", DochiGameEditorText.translate("dochi.gui_maker.preview.stat_description"));
            stat.addProperty("iconItem", i == 0 ? "minecraft:iron_sword" : "minecraft:golden_apple");
            stat.addProperty("allocated", 5 - i);
            stat.addProperty("effective", 5 - i);
            stat.addProperty("max", 99);
            stat.addProperty("nextCost", 1);
            stat.addProperty("balance", 10);
            stat.addProperty("costProvider", "experience");
            stat.addProperty("canInvest", true);
            stats.add(stat);
        }
        snapshot.add("stats", stats);
        // Working on a deep copy keeps the type override and the default id off the editor's own
        // element.
        JsonObject source = context.element().deepCopy();
        source.addProperty("type", type);
        if (!source.has("id")) source.addProperty("id", type);
        JsonObject root = new JsonObject();
        root.addProperty("guiType", "stat_allocation");
        JsonArray elements = new JsonArray();
        elements.add(source);
        root.add("elements", elements);
        CompiledLayout compiled = LayoutCompiler.compile(root);
        // If the element does not compile to anything, nothing is drawn.
        if (compiled.elements().isEmpty()) return;
        StatGuiContentRenderer renderer = PREVIEWS.computeIfAbsent(type, key -> new StatGuiContentRenderer());
        // The renderer is reused across frames for this type, so its runtime labels are started
        // fresh before each draw.
        renderer.runtimeLabels.beginFrame();
        // The element is drawn into the context's rectangle. "stat_0" is the first sample stat's
        // id.
        renderer.render(context.graphics(), Minecraft.getInstance().font, compiled.elements().get(0), new LayoutRuntimeRenderer.RuntimeRect(context.x(), context.y(), context.width(), context.height()), snapshot, "stat_0", "", context.renderProfile(), -1, -1);
    }
}
