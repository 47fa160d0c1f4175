/*
 * Registers and draws the badge GUI components on the client, and routes mouse input to them.
 * register installs a picker for each badge role, plus a renderer and an input handler for each
 * context type (case, detail, acquire). Both render and input map screen coordinates into a design
 * stage scaled to fit. They then open a GuiBindingScope that holds the BadgeViewModel under
 * "cobble_npc:badge" and walk the gui's elements sorted by z. render draws from lowest to highest,
 * while input offers events topmost first and stops at the first handler that returns true.
 * Renderers and handlers read the model from that scope; when none is bound, component builds a
 * throwaway preview model from the cached preview catalog. The model carries state between calls:
 * scroll offsets, the drag role and grab offset, the design-space mouse position and the partial
 * tick.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.pelrevel.cobblenpc.EditorStyledText;
import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.pelrevel.cobblenpc.badge.BadgeDisplayOptions;
import net.pelrevel.cobblenpc.badge.BadgeGuiDefinitions;
import net.pelrevel.cobblenpc.badge.BadgeVisualConfig;
import net.pelrevel.dce.core.api.client.GuiBindingScope;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentInputRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.api.client.GuiInspectorPickerRegistry;
import net.pelrevel.dce.core.api.client.PresentationCanvas;
import net.pelrevel.dce.core.api.client.PresentationImages;
import net.pelrevel.dce.core.api.client.TextureAssetClient;
import net.pelrevel.dce.core.api.presentation.VisualPresentation;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * Static-only holder; the private constructor at the bottom prevents instances.
 */
final class BadgeGuiRuntime {
    /**
     * Texture cache shared by every preview draw, the preview grid and the generic image fallback;
     * it lives until clear closes it.
     */
    private static final BadgeTextureAssets PREVIEW_ASSETS = new BadgeTextureAssets();

    /**
     * For every role this registers one picker, then a preview renderer, a runtime renderer and an
     * input handler per context role, all keyed by the role's inspector type and the context's gui
     * type.
     */
    static void register() {
        for (String role : BadgeGuiDefinitions.ROLES) {
            String inspectorType = BadgeGuiDefinitions.type(role);
            // The picker opens a BadgeChoiceScreen. The label function shows the current-selection
            // text for a blank id, the missing-badge text for an id absent from the preview
            // catalog, and otherwise the entry's name.
            GuiInspectorPickerRegistry.register(inspectorType, "badgeId", (parent, element, apply) -> Minecraft.getInstance()
                    .setScreen(new BadgeChoiceScreen(parent, element, "all", apply, true)), value -> {
                if (value.isBlank()) return BadgeEditorScreen.tr("visual.current_selection").getString();
                JsonObject entry = BadgeVisualClient.previewCatalog().entry(value);
                return entry == null ? BadgeEditorScreen.tr("visual.missing_badge").getString() : BadgeCatalog.text(entry, "name");
            });
            for (String contextRole : List.of("case", "detail", "acquire")) {
                // These five roles get no acquire-context renderer or handler, so elements of
                // those types fall back to generic drawing, or draw nothing, on the acquire
                // screen.
                if (contextRole.equals("acquire") && List.of("open_case", "open_detail", "replay", "grid", "progress").contains(role)) continue;
                String contextType = BadgeGuiDefinitions.type(contextRole);
                // The same lambda serves preview and runtime; component itself tells them apart by
                // whether a model is bound in the scope.
                GuiComponentClientRegistry.registerPreview(inspectorType, contextType, context -> component(role, contextRole, context));
                GuiComponentClientRegistry.registerRuntime(inspectorType, contextType, context -> component(role, contextRole, context));
                GuiComponentInputRegistry.register(inspectorType, contextType, new GuiComponentInputRegistry.Handler() {
                    @Override
                    public boolean click(GuiComponentInputRegistry.Input input) {
                        // The model comes from the scope opened by input(); without one the
                        // handler declines, so the event falls through to elements below.
                        BadgeViewModel model = GuiBindingScope.get("cobble_npc:badge", BadgeViewModel.class);
                        // Only left-button (0) clicks inside the element's bounds on enabled
                        // elements are handled.
                        if (model == null || !input.inside() || input.button() != 0 || !BadgeCatalog.enabled(input.element())) return false;
                        // Grid clicks are handled entirely by BadgeGridRuntime.
                        if (role.equals("grid")) return BadgeGridRuntime.click(input, model);
                        // Action buttons consume the click even when the action is not allowed, so
                        // elements underneath never receive it.
                        if (List.of("open_case", "open_detail", "replay").contains(role)) {
                            if (actionAllowed(role, model)) model.action.accept(role);
                            return true;
                        }
                        // Clicks in the rightmost 10 pixels grab the scroll bar.
                        if ((role.equals("grid") || role.equals("description")) && input.mouseX() >= input.x() + input.width() - 10) {
                            // Builds a 7-pixel-wide track at the right edge. The content length is
                            // the stored maximum scroll plus the visible height, and the viewport
                            // is the visible height, so a 100-pixel box with descriptionMax 300
                            // scrolls over 400 pixels of content.
                            DrmEditorScrollBar.Metrics metrics = DrmEditorScrollBar.metrics(input.x() + input.width() - 7, input.y(),
                                    7, input.height(), (role.equals("grid") ? model.gridMax : model.descriptionMax) + input.height(),
                                    input.height(), role.equals("grid") ? model.gridScroll : model.descriptionScroll);
                            // dragRole marks which element owns the drag, so later drag events
                            // from other roles are ignored (see drag).
                            model.dragRole = role;
                            // Grabbing the thumb keeps the pointer's offset within it; clicking
                            // the bare track uses half the thumb height, so the thumb centres
                            // under the cursor.
                            model.dragGrab = metrics.containsThumb(input.mouseX(), input.mouseY()) ? (int) input.mouseY() - metrics.thumbY()
                                    : metrics.thumbHeight() / 2;
                            // The scroll position is applied at once, so a track click jumps there
                            // before any drag follows.
                            int value = DrmEditorScrollBar.scrollFromMouse(metrics, input.mouseY(), model.dragGrab);
                            if (role.equals("grid")) model.gridScroll = value;
                            else model.descriptionScroll = value;
                            return true;
                        }
                        if (role.equals("grid")) {
                            int columns = integer(input.element(), "columns", 4, 1, 12);
                            int cellWidth = Math.max(1, (input.width() - 10) / columns);
                            int cellHeight = cellHeight(input.element());
                            int column = (int) (input.mouseX() - input.x()) / cellWidth;
                            int row = ((int) (input.mouseY() - input.y()) + model.gridScroll) / cellHeight;
                            int index = row * columns + column;
                            if (index >= 0 && index < model.entries().size()) {
                                model.select(BadgeCatalog.text(model.entries().get(index), "id"));
                            }
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean drag(GuiComponentInputRegistry.Input input) {
                        // Receives the button -2 events from input(). Unlike click, it does not
                        // require the pointer to stay inside the element, so a drag keeps working
                        // after the cursor leaves the bar.
                        BadgeViewModel model = GuiBindingScope.get("cobble_npc:badge", BadgeViewModel.class);
                        if (model == null) return false;
                        if (role.equals("grid")) return BadgeGridRuntime.drag(input, model);
                        // Non-grid roles react only while they own the drag set by click.
                        if (!model.dragRole.equals(role)) return false;
                        // Recomputes the metrics from the current scroll with the same geometry as
                        // click, so the stored dragGrab offset still lines up.
                        DrmEditorScrollBar.Metrics metrics = DrmEditorScrollBar.metrics(input.x() + input.width() - 7, input.y(), 7,
                                input.height(), (role.equals("grid") ? model.gridMax : model.descriptionMax) + input.height(), input.height(),
                                role.equals("grid") ? model.gridScroll : model.descriptionScroll);
                        int value = DrmEditorScrollBar.scrollFromMouse(metrics, input.mouseY(), model.dragGrab);
                        if (role.equals("grid")) model.gridScroll = value;
                        else model.descriptionScroll = value;
                        return true;
                    }

                    @Override
                    public boolean scroll(GuiComponentInputRegistry.Input input) {
                        BadgeViewModel model = GuiBindingScope.get("cobble_npc:badge", BadgeViewModel.class);
                        // Wheel events count only when the pointer is over the element.
                        if (model == null || !input.inside()) return false;
                        if (role.equals("grid")) return BadgeGridRuntime.scroll(input, model);
                        if (role.equals("grid")) {
                            int columns = integer(input.element(), "columns", 4, 1, 12);
                            int rows = (model.entries().size() + columns - 1) / columns;
                            int max = Math.max(0, rows * cellHeight(input.element()) - input.height());
                            model.gridScroll = Math.max(0, Math.min(max, model.gridScroll - (int) (input.scroll() * 28)));
                            return true;
                        }
                        if (role.equals("description")) {
                            // Each wheel unit moves 20 pixels, and a positive scroll moves the
                            // text up. Only the lower bound is clamped here; the upper bound is
                            // clamped against descriptionMax on the next render.
                            model.descriptionScroll = Math.max(0, model.descriptionScroll - (int) (input.scroll() * 20));
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Builds a fresh preview model on every call. It prefers the element's badgeId in the cached
     * preview catalog, then the first entry of the first non-empty set. If the catalog has no sets
     * or no entries, it adds a one-entry sample set to the model's own catalog.
     */
    private static BadgeViewModel preview(JsonObject element) {
        BadgeViewModel model = new BadgeViewModel();
        model.preview = true;
        BadgeCatalog cached = BadgeVisualClient.previewCatalog();
        if (!cached.sets().isEmpty()) {
            model.catalog = cached;
            JsonObject selected = cached.entry(BadgeCatalog.text(element, "badgeId"));
            if (selected == null) {
                for (JsonElement setElement : cached.sets()) {
                    if (!BadgeCatalog.entries(setElement.getAsJsonObject()).isEmpty()) {
                        selected = BadgeCatalog.entries(setElement.getAsJsonObject()).get(0).getAsJsonObject();
                        break;
                    }
                }
            }
            if (selected != null) {
                model.selectedId = BadgeCatalog.text(selected, "id");
                // The set id is taken from the set that owns the chosen entry.
                model.setId = BadgeCatalog.text(cached.owner(model.selectedId), "id");
                previewOwnership(model, element);
                return model;
            }
        }
        JsonObject set = BadgeCatalog.newSet(BadgeEditorScreen.tr("visual.preview_set").getString());
        JsonObject entry = BadgeCatalog.newEntry(BadgeEditorScreen.tr("visual.preview_name").getString(), "badge",
                "dochi_rpg_maker:textures/badges/samples/rock_steel.png");
        entry.addProperty("description", BadgeEditorScreen.tr("visual.preview_description").getString());
        BadgeCatalog.entries(set).add(entry);
        model.catalog.sets().add(set);
        model.setId = BadgeCatalog.text(set, "id");
        model.selectedId = BadgeCatalog.text(entry, "id");
        previewOwnership(model, element);
        return model;
    }

    /**
     * Unless previewOwned is false (default true), every entry is marked owned with an acquiredAt
     * of now, so previews show owned visuals and a date; with false, owned stays empty and the
     * locked visuals appear.
     */
    private static void previewOwnership(BadgeViewModel model, JsonObject element) {
        if (!BadgeCatalog.bool(element, "previewOwned", true)) return;
        for (JsonElement setElement : model.catalog.sets()) {
            for (JsonElement entryElement : BadgeCatalog.entries(setElement.getAsJsonObject())) {
                JsonObject receipt = new JsonObject();
                receipt.addProperty("acquiredAt", System.currentTimeMillis());
                model.owned.add(BadgeCatalog.text(entryElement.getAsJsonObject(), "id"), receipt);
            }
        }
    }

    /**
     * The single renderer for every role. An element's badgeId pins a specific badge, while a
     * blank badgeId follows the model's selection; entryId follows the same rule. Dispatch then
     * goes to the divider, the action buttons, the grid, badge art, and finally the text roles.
     */
    private static void component(String role, String contextRole, GuiComponentRenderContext c) {
        BadgeViewModel shared = GuiBindingScope.get("cobble_npc:badge", BadgeViewModel.class);
        boolean preview = shared == null;
        BadgeViewModel model = preview ? preview(c.element()) : shared;
        // Only preview models take their context from the registration; a bound model's context
        // was already set from the gui type by render or input.
        if (preview) model.context = contextRole;
        String elementId = BadgeCatalog.text(c.element(), "badgeId");
        JsonObject entry = elementId.isBlank() || elementId.equals(model.selectedId) ? model.entry() : model.catalog.entry(elementId);
        String entryId = elementId.isBlank() ? model.selectedId : elementId;
        // The entry is deep-copied before its texture is swapped, so the cached preview catalog
        // keeps its real texture.
        if (preview && BadgeCatalog.bool(c.element(), "previewMissingTexture", false) && entry != null) {
            entry = entry.deepCopy();
            entry.addProperty("texture", "dochi_rpg_maker:textures/badges/missing_preview.png");
        }
        UiRenderProfile profile = c.renderProfile().forComponent(c.element());
        GuiGraphics graphics = c.graphics();
        Font font = Minecraft.getInstance().font;
        // A blank textColor falls back to an opaque near-white.
        int color = PresentationCanvas.color(BadgeCatalog.text(c.element(), "textColor").isBlank()
                ? "#FFF1F5F9" : BadgeCatalog.text(c.element(), "textColor"), 1F);
        if (role.equals("divider")) {
            // A box at least as wide as it is tall gets a horizontal line. Thickness is clamped to
            // 1–8 and to the cross size, then centred: for 100×5 with thickness 3 the line starts
            // (5−3)/2 = 1 pixel down.
            boolean horizontal = c.width() >= c.height();
            int thickness = Math.min(integer(c.element(), "thickness", 1, 1, 8), horizontal ? c.height() : c.width());
            int x = c.x() + (horizontal ? 0 : (c.width() - thickness) / 2);
            int y = c.y() + (horizontal ? (c.height() - thickness) / 2 : 0);
            // Only an explicit textColor key overrides the divider's grey; the near-white default
            // used for text does not apply here.
            int divider = c.element().has("textColor") ? color : 0xff667483;
            graphics.fill(x, y, x + (horizontal ? c.width() : thickness), y + (horizontal ? thickness : c.height()), divider);
            return;
        }
        if (List.of("open_case", "open_detail", "replay").contains(role)) {
            Component caption = caption(c.element(), role);
            // A button is enabled only if both the element is enabled and actionAllowed accepts
            // the model's current selection.
            boolean enabled = BadgeCatalog.enabled(c.element()) && actionAllowed(role, model);
            if (BadgeCatalog.bool(c.element(), "vanillaButton", false)) {
                // A vanilla Button is rebuilt each frame with a no-op press handler, since clicks
                // arrive through the input handler. Preview passes −1 mouse coordinates so no
                // hover shows.
                Button button = Button.builder(caption, ignored -> {}).bounds(c.x(), c.y(), c.width(), c.height()).build();
                button.active = enabled;
                button.render(graphics, preview ? -1 : model.mx, preview ? -1 : model.my, model.partial);
                return;
            }
            DrmEditorUi.profileButtonSurface(graphics, profile, c.x(), c.y(), c.width(), c.height(), enabled, false, 0xff20252d, 0xff48515f);
            // The caption is inset 4 pixels on each side and centred vertically for a 9-pixel
            // line.
            DrmEditorUi.drawFlowCaption(graphics, font, caption.getVisualOrderText(), c.x() + 4,
                    c.y() + (c.height() - 9) / 2, Math.max(1, c.width() - 8), true, enabled ? color : 0xff667483);
            return;
        }
        if (role.equals("grid")) {
            grid(c, model);
            return;
        }
        if (role.equals("display") || role.equals("presentation")) {
            // Nothing is drawn without an entry, or when the owner set's options make the entry
            // unselectable for the current ownership.
            if (entry == null || !BadgeDisplayOptions.selectable(model.owner(entry), entry, model.has(entryId))) return;
            String state = BadgeDisplayOptions.locked(model.owner(entry), entry, model.has(entryId));
            // For "original" and "dim" states the real badge is drawn. Any other state string is
            // passed to drawMode below.
            if (state.equals("original") || state.equals("dim")) {
                if (preview && BadgeCatalog.bool(c.element(), "previewLoading", false)) {
                    DrmLabelFlow.draw(graphics, font, BadgeEditorScreen.tr("loading"), c.x(), c.y() + c.height() / 2, c.width(), color);
                    return;
                }
                // Previews and pinned badges draw the static texture as a square of side
                // min(width, height), centred horizontally and top-aligned. The flag passed is
                // whether the badge is unowned.
                if (preview || !elementId.isBlank()) {
                    PREVIEW_ASSETS.draw(graphics, BadgeCatalog.text(entry, "texture"), c.x() + (c.width() - Math.min(c.width(), c.height())) / 2,
                            c.y(), Math.min(c.width(), c.height()), !model.has(entryId), false);
                    return;
                }
                // Unowned badges are drawn as a dark, translucent silhouette.
                boolean owned = model.has();
                // Otherwise the model's player draws the selected badge, tinted to 20% brightness
                // and 50% alpha when unowned. The finally block restores white so later draws are
                // not tinted even if rendering throws.
                RenderSystem.setShaderColor(owned ? 1F : .2F, owned ? 1F : .2F, owned ? 1F : .2F, owned ? 1F : .5F);
                try {
                    model.player.render(graphics, c.x(), c.y(), c.width(), c.height(), model.bindings(), model.partial, true);
                } finally {
                    RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
                }
                return;
            }
            (preview ? PREVIEW_ASSETS : model.thumbnails).drawMode(graphics, BadgeCatalog.text(entry, "texture"),
                    c.x() + (c.width() - Math.min(c.width(), c.height())) / 2, c.y(), Math.min(c.width(), c.height()), state, false);
            return;
        }
        // Effectively final copies so the progress lambda below can capture them.
        BadgeViewModel value = model;
        String validId = entryId;
        JsonObject definition = value.owner(entry);
        boolean owned = value.has(validId);
        // The empty-selection text appears only when there is no entry.
        if (role.equals("empty") && entry != null) return;
        // progress and empty render even without an entry; every other text role needs a
        // selectable entry.
        if (List.of("progress", "empty").contains(role) || (entry != null && BadgeDisplayOptions.selectable(definition, entry, owned))) {
            Component text = switch (role) {
                case "name" -> Component.literal(BadgeDisplayOptions.name(definition, entry, value.context, owned));
                case "description" -> description(definition, entry, value.context, owned);
                case "owned" -> BadgeDisplayOptions.visible(definition, entry, value.context, "owned", owned)
                        ? BadgeEditorScreen.tr(owned ? "visual.owned" : "not_owned") : Component.empty();
                case "date" -> {
                    String mode = BadgeDisplayOptions.value(definition, entry, value.context, "date");
                    // Dates show only for owned badges whose mode is not hidden. "datetime" adds
                    // the time, formatted in the system zone, and a blank result shows the no-date
                    // text.
                    if (!owned || mode.equals("hidden")) yield Component.empty();
                    String date = BadgeDisplayOptions.date(BadgeDisplayOptions.acquired(value.owned, validId),
                            mode.equals("datetime"), ZoneId.systemDefault());
                    yield date.isBlank() ? BadgeEditorScreen.tr("case_options.no_date")
                            : BadgeEditorScreen.tr(mode.equals("datetime") ? "case_options.acquired_time" : "acquired", date);
                }
                case "empty" -> BadgeEditorScreen.tr("case_ui.empty_selection");
                case "progress" -> {
                    // Progress visibility is read from the set alone (entry null). The count
                    // covers owned entries across allEntries, so 3 owned of 10 gives tr(key, 3,
                    // 10); compactCount picks the shorter key.
                    if (!BadgeDisplayOptions.visible(value.set(), null, value.context, "progress", true)) yield Component.empty();
                    long acquiredCount = value.allEntries().stream().filter(item -> value.has(BadgeCatalog.text(item, "id"))).count();
                    yield BadgeEditorScreen.tr(BadgeCatalog.bool(c.element(), "compactCount", false)
                            ? "case_ui.count" : "visual.collection_progress", acquiredCount, value.allEntries().size());
                }
                default -> Component.empty();
            };
            // fontSize is clamped to 6–24 and scaled against the 9-pixel base. At 18 the scale is
            // 2, so a 120-pixel box wraps at 60 unscaled units and the text fits once scaled.
            int fontSize = integer(c.element(), "fontSize", 9, 6, 24);
            float scale = fontSize / 9F;
            List<FormattedCharSequence> lines = font.split(text, Math.max(1, (int) (c.width() / scale)));
            // Overflow is measured in scaled pixels: 5 lines × 9 × 2 = 90 against a height of 60
            // gives max 30.
            int max = Math.max(0, (int) (lines.size() * font.lineHeight * scale) - c.height());
            if (role.equals("description")) value.descriptionMax = max;
            // The description's scroll is clamped into [0, max] and written back, which also
            // bounds the wheel handler. Other roles never scroll.
            int scroll = role.equals("description") ? value.descriptionScroll = Math.max(0, Math.min(max, value.descriptionScroll)) : 0;
            DrmLabelFlow.clip(graphics, c.x(), c.y(), c.width(), c.height());
            graphics.pose().pushPose();
            try {
                // The scroll is applied before scaling, so it is in screen pixels, while row
                // advances in unscaled line units.
                graphics.pose().translate(c.x(), c.y() - scroll, 0F);
                graphics.pose().scale(scale, scale, 1F);
                int row = 0;
                for (FormattedCharSequence line : lines) {
                    // Lines are culled in scaled pixels relative to the box: the loop stops at the
                    // first line below the bottom and skips lines that end above the scroll
                    // offset.
                    float renderedY = row * scale - scroll;
                    if (renderedY >= c.height()) break;
                    if ((row + font.lineHeight) * scale >= scroll) {
                        // Centring works in unscaled units and never goes below 0, so lines wider
                        // than the box stay left-aligned.
                        DrmEditorUi.drawText(graphics, font, line, BadgeCatalog.bool(c.element(), "centered", false)
                                ? Math.max(0, ((int) (c.width() / scale) - font.width(line)) / 2) : 0, row, color);
                    }
                    row += font.lineHeight;
                }
            } finally {
                // The pose and clip are restored in finally, so a failing draw cannot leak the
                // transform or scissor into later elements.
                graphics.pose().popPose();
                DrmLabelFlow.endClip(graphics);
            }
            // The 6-pixel scroll bar appears only when the description overflows.
            if (role.equals("description") && max > 0) {
                DrmEditorScrollBar.render(graphics, DrmEditorScrollBar.metrics(c.x() + c.width() - 6, c.y(), 6, c.height(),
                        max + c.height(), c.height(), scroll));
            }
            return;
        }
    }

    /**
     * The asset cache is chosen by whether the model is a preview.
     */
    private static void grid(GuiComponentRenderContext c, BadgeViewModel model) {
        BadgeGridRuntime.draw(c, model, model.preview ? PREVIEW_ASSETS : model.thumbnails);
    }

    /**
     * Fits the design stage inside the given box. Width and height come from stage.width/height,
     * then stageWidth/stageHeight, then 960×540, each at least 1. For 960×540 in 1920×1200 the
     * scale is min(2, 2.22) = 2, so the 1080-pixel-tall stage sits at y + 60.
     */
    static void render(
            GuiGraphics graphics, JsonObject gui, BadgeViewModel model, int x, int y, int width, int height,
            int mouseX, int mouseY, float partial
    ) {
        model.context = context(gui);
        float designWidth = Math.max(1F, number(BadgeVisualConfig.object(gui, "stage"), "width", number(gui, "stageWidth", 960F)));
        float designHeight = Math.max(1F, number(BadgeVisualConfig.object(gui, "stage"), "height", number(gui, "stageHeight", 540F)));
        float scale = Math.min(width / designWidth, height / designHeight);
        int originX = Math.round(x + (width - designWidth * scale) / 2F);
        int originY = Math.round(y + (height - designHeight * scale) / 2F);
        // Mouse coordinates are stored in design space for button hover, along with the partial
        // tick.
        model.mx = (int) ((mouseX - originX) / scale);
        model.my = (int) ((mouseY - originY) / scale);
        model.partial = partial;
        graphics.pose().pushPose();
        graphics.pose().translate(originX, originY, 0F);
        graphics.pose().scale(scale, scale, 1F);
        // The binding scope is open only while elements draw, so component finds the model.
        // try-with-resources closes it before the finally pops the pose.
        try (GuiBindingScope ignored = GuiBindingScope.open(Map.of("cobble_npc:badge", model))) {
            for (JsonObject element : elements(gui)) {
                if (!BadgeCatalog.bool(element, "visible", true)) continue;
                int ex = (int) number(element, "x", 0F);
                int ey = (int) number(element, "y", 0F);
                int ew = Math.max(1, (int) number(element, "w", 1F));
                int eh = Math.max(1, (int) number(element, "h", 1F));
                String type = BadgeCatalog.text(element, "type");
                // Rendering uses a copy, so marking it as a vanilla button does not change the gui
                // definition.
                JsonObject rendered = element.deepCopy();
                if (vanilla(gui, element)) rendered.addProperty("vanillaButton", true);
                GuiComponentRenderContext context = new GuiComponentRenderContext(graphics, rendered, ex, ey, ew, eh,
                        UiRenderProfile.from(gui).forComponent(element));
                // Elements with no runtime renderer for this type and gui type fall back to
                // generic drawing.
                if (!GuiComponentClientRegistry.renderRuntime(type, BadgeCatalog.text(gui, "guiType"), context)) {
                    generic(graphics, element, ex, ey, ew, eh);
                }
                // Flushing after each element submits its batched draws before the next element,
                // keeping z order.
                graphics.flush();
            }
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Uses the same stage fit as render to turn the pointer into design coordinates. A button
     * value of -2 dispatches a drag; otherwise a non-zero scroll dispatches a wheel event, and
     * anything else a click.
     */
    static boolean input(
            JsonObject gui, BadgeViewModel model, int x, int y, int width, int height,
            double mouseX, double mouseY, int button, double scroll
    ) {
        model.context = context(gui);
        float designWidth = Math.max(1F, number(BadgeVisualConfig.object(gui, "stage"), "width", number(gui, "stageWidth", 960F)));
        float designHeight = Math.max(1F, number(BadgeVisualConfig.object(gui, "stage"), "height", number(gui, "stageHeight", 540F)));
        float scale = Math.min(width / designWidth, height / designHeight);
        double localX = (mouseX - x - (width - designWidth * scale) / 2F) / scale;
        double localY = (mouseY - y - (height - designHeight * scale) / 2F) / scale;
        try (GuiBindingScope ignored = GuiBindingScope.open(Map.of("cobble_npc:badge", model))) {
            // elements() builds a new list, so reversing it changes no shared order.
            List<JsonObject> elements = elements(gui);
            // Topmost elements get the input first.
            Collections.reverse(elements);
            for (JsonObject element : elements) {
                if (!BadgeCatalog.bool(element, "visible", true)) continue;
                int ex = (int) number(element, "x", 0F);
                int ey = (int) number(element, "y", 0F);
                int ew = Math.max(1, (int) number(element, "w", 1F));
                int eh = Math.max(1, (int) number(element, "h", 1F));
                GuiComponentInputRegistry.Input input =
                        new GuiComponentInputRegistry.Input(element, ex, ey, ew, eh, localX, localY, button, scroll);
                // A button value of -2 marks a drag event.
                if (button == -2
                        ? GuiComponentInputRegistry.drag(BadgeCatalog.text(element, "type"), BadgeCatalog.text(gui, "guiType"), input)
                        : scroll != 0D
                        ? GuiComponentInputRegistry.scroll(BadgeCatalog.text(element, "type"), BadgeCatalog.text(gui, "guiType"), input)
                        : GuiComponentInputRegistry.click(BadgeCatalog.text(element, "type"), BadgeCatalog.text(gui, "guiType"), input)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * An element renders as a vanilla button if it sets the flag itself, or if its id or type
     * appears as a string in buttonConfig.vanillaButtons; non-primitive items are skipped.
     */
    private static boolean vanilla(JsonObject gui, JsonObject element) {
        if (BadgeCatalog.bool(element, "vanillaButton", false)) return true;
        JsonObject buttons = BadgeVisualConfig.object(gui, "buttonConfig");
        if (buttons.has("vanillaButtons") && buttons.get("vanillaButtons").isJsonArray()) {
            for (JsonElement item : buttons.getAsJsonArray("vanillaButtons")) {
                if (item.isJsonPrimitive() && (item.getAsString().equals(BadgeCatalog.text(element, "id"))
                        || item.getAsString().equals(BadgeCatalog.text(element, "type")))) return true;
            }
        }
        return false;
    }

    /**
     * Fallback for elements with no registered renderer: panel/dialog, label/text and
     * image/texture; other types draw nothing.
     */
    private static void generic(GuiGraphics graphics, JsonObject element, int x, int y, int width, int height) {
        String type = BadgeCatalog.text(element, "type");
        if (type.equals("panel") || type.equals("dialog")) {
            DrmEditorUi.mainPanel(graphics, x, y, width, height, PresentationCanvas.color(BadgeCatalog.text(element, "color"), 1F));
            return;
        }
        if (type.equals("label") || type.equals("text")) {
            DrmLabelFlow.draw(graphics, Minecraft.getInstance().font, BadgeCatalog.bool(element, "textTranslationKey", false)
                    ? Component.translatable(BadgeCatalog.text(element, "text")) : Component.literal(BadgeCatalog.text(element, "text")),
                    x, y, width, PresentationCanvas.color(BadgeCatalog.text(element, "textColor"), 1F));
            return;
        }
        if (type.equals("image") || type.equals("texture")) {
            // Images draw only when the preview cache has a loader. Fit defaults to "contain" and
            // opacity is clamped to 0–1.
            TextureAssetClient loader = PREVIEW_ASSETS.client();
            if (loader != null) {
                PresentationImages.draw(graphics, loader.texture(BadgeCatalog.text(element, "image")), x, y, width, height,
                        LayoutCrop.fromJson(BadgeVisualConfig.object(element, "imageCrop")),
                        BadgeCatalog.text(element, "imageFit").isBlank() ? "contain" : BadgeCatalog.text(element, "imageFit"),
                        Math.max(0F, Math.min(1F, number(element, "imageOpacity", 1F))));
            }
        }
    }

    /**
     * Non-object entries are dropped, then the list is sorted by z (default 0). List.sort is
     * stable, so equal z keeps array order.
     */
    private static List<JsonObject> elements(JsonObject gui) {
        List<JsonObject> elements = new ArrayList<>();
        if (gui.has("elements")) {
            for (JsonElement value : gui.getAsJsonArray("elements")) if (value.isJsonObject()) elements.add(value.getAsJsonObject());
        }
        elements.sort(Comparator.comparingDouble(value -> number(value, "z", 0F)));
        return elements;
    }

    private static int cellHeight(JsonObject element) {
        // The cell height is 66 + fontSize, but at least 78. With fontSize clamped to 6–24 that
        // gives 78 up to size 12, then up to 90.
        return Math.max(78, 66 + integer(element, "fontSize", 9, 6, 24));
    }

    /**
     * Any runtime exception while reading the value, such as a non-numeric field, yields the
     * fallback instead of failing the frame.
     */
    static float number(JsonObject object, String key, float fallback) {
        try {
            return VisualPresentation.number(object, key, fallback);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    static int integer(JsonObject object, String key, int fallback, int min, int max) {
        // The value is truncated toward zero, then clamped: 30.7 with range 1–24 gives 24.
        return Math.max(min, Math.min(max, (int) number(object, key, fallback)));
    }

    /**
     * Returns the first display context whose gui type matches guiType, or "case" when none
     * matches.
     */
    private static String context(JsonObject gui) {
        String guiType = BadgeCatalog.text(gui, "guiType");
        for (String role : BadgeDisplayOptions.CONTEXTS) {
            if (guiType.equals(BadgeGuiDefinitions.type(role))) return role;
        }
        return "case";
    }

    /**
     * When the description is hidden, an unowned entry whose description mode is "owned" shows its
     * non-blank acquisitionHint instead. Otherwise the styled description is followed by
     * customInfo lines filtered by visibility; an empty result with emptyDescription "placeholder"
     * shows the placeholder text.
     */
    private static Component description(JsonObject set, JsonObject entry, String context, boolean unlocked) {
        boolean visible = BadgeDisplayOptions.visible(set, entry, context, "description", unlocked);
        String hint = BadgeCatalog.text(entry, "acquisitionHint");
        if (!visible) {
            return !unlocked && !hint.isBlank() && BadgeDisplayOptions.value(set, entry, context, "description").equals("owned")
                    ? Component.literal(hint) : Component.empty();
        }
        String value = BadgeCatalog.text(entry, "description");
        MutableComponent result = Component.empty();
        if (!value.isBlank()) {
            result.append(EditorStyledText.text(value,
                    entry.has("descriptionStyles") ? entry.getAsJsonArray("descriptionStyles") : new JsonArray()));
        }
        if (entry.has("customInfo")) {
            for (JsonElement item : entry.getAsJsonArray("customInfo")) {
                JsonObject info = item.getAsJsonObject();
                String visibility = BadgeCatalog.text(info, "visibility");
                String label = BadgeCatalog.text(info, "label");
                String text = BadgeCatalog.text(info, "value");
                // "owned" lines need the badge, "unowned" lines need it missing, and blank values
                // are skipped.
                if ((visibility.equals("owned") && !unlocked) || (visibility.equals("unowned") && unlocked) || text.isBlank()) continue;
                // A newline goes only between parts, never before the first.
                if (!result.getString().isBlank()) result.append("\n");
                result.append(label.isBlank() ? text : label + ": " + text);
            }
        }
        return result.getString().isBlank()
                && BadgeDisplayOptions.value(set, entry, context, "emptyDescription").equals("placeholder")
                ? BadgeEditorScreen.tr("visual.no_description") : result;
    }

    private static boolean actionAllowed(String role, BadgeViewModel model) {
        // Open-case is always allowed. The other actions need a selected, selectable entry, and
        // replay also needs that entry owned (&& binds tighter than ||).
        return role.equals("open_case") || model.entry() != null && model.selectable(model.entry()) && (!role.equals("replay") || model.has());
    }

    private static Component caption(JsonObject element, String role) {
        String text = BadgeCatalog.text(element, "text");
        // A blank text uses the role's default caption key; otherwise textTranslationKey decides
        // between translatable and literal.
        return text.isBlank() ? BadgeEditorScreen.tr("visual.component_" + role)
                : BadgeCatalog.bool(element, "textTranslationKey", false)
                ? Component.translatable(text) : Component.literal(text);
    }

    /**
     * Releases the shared preview texture cache.
     */
    static void clear() {
        PREVIEW_ASSETS.close();
    }

    private BadgeGuiRuntime() {
    }
}
