package net.pelrevel.dce.core.client;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;

/**
 * Editor screen for an NPC's basic settings. A layout pass (buildCaptionFlow) places captions and
 * widgets first, and render then draws each caption at its flowed position.
 */
@Environment(EnvType.CLIENT)
final class NpcBasicEditorScreen extends DochiEditorScreen {
    private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final Map<String, BasicCaption> captionGeometry = new LinkedHashMap<>();
    private final Map<String, EditorOwnerFormFlow.Rect> swatchGeometry = new LinkedHashMap<>();
    /**
     * True only during the layout pass in buildCaptionFlow. While it is set, drawing helpers
     * receive a null graphics object and must return before drawing.
     */
    private boolean collectingCaptions;

    private final int entityId;
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<DisabledControl> disabledControls = new ArrayList<>();

    private JsonObject data;
    private JsonObject carriedStack;
    private Flyout flyout;
    private final List<TourStep> helpSteps = new ArrayList<>();
    /**
     * -1 means no help tour is showing. Otherwise it indexes helpSteps.
     */
    private int activeHelpStep = -1;
    /**
     * Hit areas of the tour buttons, set on each renderHelpTour call. Clicks are tested against
     * the last drawn frame.
     */
    private int helpNextX, helpNextY, helpNextW;
    private int helpSkipX, helpSkipY, helpSkipW;

    private int tab;
    private boolean dropTableOpen;
    private boolean colorPickerOpen;
    private boolean deathRulesOpen;
    private int factionSubTab;
    private int combatAiScroll;
    private boolean closeConfirmOpen;
    private boolean deleteConfirmOpen;
    private boolean cloneDialogOpen;
    private String status = "Loading NPC basic data...";

    @Environment(EnvType.CLIENT)
    private static final class BasicCaption {
        final String text;
        final int color;
        final boolean section;
        /**
         * Starts as the requested 10 px row. The flow callback replaces it with the placed
         * rectangle.
         */
        EditorOwnerFormFlow.Rect bounds;

        BasicCaption(String text, int color, boolean section, int x, int y, int width) {
            this.text = text;
            this.color = color;
            this.section = section;
            bounds = new EditorOwnerFormFlow.Rect(x, y, width, 10);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        final Button button;
        /**
         * Position and size are updated in place by the flow callback, so the values always
         * reflect the last layout.
         */
        int x;
        int y;
        int width;
        int height;
        final String label;

        StyledButton(Button button, int x, int y, int width, int height, String label) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        final EditBox box;
        int x;
        int y;
        int width;
        int height;

        FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class DisabledControl {
        int x;
        int y;
        int width;
        int height;
        final String text;
        final boolean overridden;

        DisabledControl(int x, int y, int width, int height, String text, boolean overridden) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.text = text;
            this.overridden = overridden;
        }
    }

    @Environment(EnvType.CLIENT)
    private record TourStep(int x, int y, int width, int height, String title, String text) {}

    /**
     * Works in two modes. While collecting, it only records and registers the caption. Otherwise
     * it draws at the flowed bounds. A caption that was not collected is drawn at its raw position
     * without clipping.
     */
    private void basicCaption(GuiGraphics g, String text, int x, int y, int color, boolean section) {
        String key = captionKey(text, x, y);
        if (collectingCaptions) {
            // Width runs to 48 px short of the editor's right edge and is never below 12. For
            // example, with an editor 1000 wide and x 236, the width is 716.
            BasicCaption caption = new BasicCaption(text, color, section, x, y, Math.max(12, editorWidth() - x - 48));
            // An earlier caption with the same key is replaced. The flow keeps its own
            // registration.
            captionGeometry.put(key, caption);
            // Section titles reserve 16 px so the divider drawn under them fits inside the
            // rectangle.
            captionFlow.add(caption, x, y, caption.bounds.width(), section ? 16 : 10,
                    10, text, true, r -> caption.bounds = r);
            return;
        }
        BasicCaption caption = captionGeometry.get(key);
        if (caption == null) {
            EditorLabelUi.draw(g, font, DochiGameEditorText.literal(text), x, y,
                    Math.max(1, editorWidth() - x - 48), color, false);
            return;
        }
        boolean clip = captionFlow.clip(g, caption);
        EditorOwnerFormFlow.Rect r = caption.bounds;
        EditorLabelUi.draw(g, font, DochiGameEditorText.literal(text), r.x(), r.y(),
                r.width(), color, false);
        // The divider sits on the last pixel row of the flowed rectangle.
        if (section) DrmUiSkinRenderer.drawClientDivider(g, r.x(), r.y() + r.height() - 1, r.width(), 1429880650);
        captionFlow.unclip(g, clip);
    }

    private void buildCaptionFlow() {
        // The flow key includes the tab and faction sub-tab, so each view keeps its own layout.
        captionFlow.begin("npc-basic:" + tab + ":" + factionSubTab);
        // Cleared before collecting so captions from another tab are never looked up.
        captionGeometry.clear();
        swatchGeometry.clear();
        int height = editorHeight() - 150;
        // Reserves the right 348 px for the preview column on tabs that use one.
        int right = editorWidth() - 348;
        // Tab 2 spans nearly the full width. Faction sub-tabs other than 0 start right of the
        // global list. Tab 3 gets a fixed 104 px band. For example, with an editor 1000 wide, the
        // right column region is 1000 - 348 - 236 = 416 px wide.
        if (tab == 2) captionFlow.region(236, 92, editorWidth() - 284, height);
        else if (tab == 1 && factionSubTab != 0) captionFlow.region(542, 146,
                editorWidth() - 590, Math.max(1, editorHeight() - 208));
        else if (tab == 3) captionFlow.region(236, 92, Math.max(1, right - 236), 104);
        else captionFlow.region(236, 92, Math.max(1, right - 236), height);

        // Compares by identity so a widget registered with its style record is skipped in the
        // generic child pass and never added twice.
        Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());
        for (StyledButton style : styledButtons) {
            Button b = style.button;
            registered.add(b);
            int measured = 20;
            // Buttons are measured as 20 px tall, whatever their stored height.
            captionFlow.add(b, style.x, style.y, style.width, style.height, measured, style.label, false,
                    r -> { style.x = r.x(); style.y = r.y(); style.width = r.width(); style.height = r.height();
                        EditorOwnerFormFlow.widget(b, r); });
        }
        for (FieldStyle f : fieldStyles) {
            registered.add(f.box);
            captionFlow.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false,
                    r -> { f.x = r.x(); f.y = r.y(); f.width = r.width(); f.height = r.height();
                        EditorOwnerFormFlow.widget(f.box, new EditorOwnerFormFlow.Rect(r.x(), r.y(), r.width(), r.height())); });
        }
        for (DisabledControl c : disabledControls) {
            // The measured height grows to fit the wrapped disabled text at the control's width.
            captionFlow.add(c, c.x, c.y, c.width, c.height,
                    Math.max(c.height, EditorLabelUi.height(font, DochiGameEditorText.literal(c.text), c.width)),
                    c.text, false,
                    r -> { c.x = r.x(); c.y = r.y(); c.width = r.width(); c.height = r.height(); });
        }
        // Any remaining child widget is flowed from its current position and size.
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget && !registered.contains(child)) {
                captionFlow.add(widget, widget.getX(), widget.getY(),
                        widget.getWidth(), widget.getHeight(), widget.getHeight(), "", false,
                        r -> EditorOwnerFormFlow.widget(widget, r));
            }
        }
        // Layout pass: drawLabels only records caption geometry while collecting.
        collectingCaptions = true;
        // The flag is reset even if layout throws. Otherwise every later draw would skip drawing.
        try {
            drawLabels(null, 0, 0, 0.0F);
        } finally {
            collectingCaptions = false;
        }
        // Runs after the label pass so the captions it collected are part of the layout.
        captionFlow.finish(font);
    }

    private void drawWorkAreaDividers(GuiGraphics graphics, int width, int height) {
        // This divider is drawn even before data arrives. The others depend on the tab, and every
        // height is clamped to zero.
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, 216,
                70, Math.max(0, height - 92), -10919569);
        if (data == null) return;
        if (tab == 1 && factionSubTab == 1) {
            DrmUiSkinRenderer.drawClientVerticalDivider(graphics, 528,
                    138, Math.max(0, height - 196), -10919569);
        }
        if (tab == 0 || tab == 3 || tab == 4) {
            DrmUiSkinRenderer.drawClientVerticalDivider(graphics, width - 338,
                    80, Math.max(0, height - 150), -10919569);
        }
    }

    private void renderCarriedStack(GuiGraphics graphics, int mouseX, int mouseY) {
        // A missing or blank item id draws nothing.
        if (carriedStack != null && !text(carriedStack, "item", "").isBlank()) {
            ItemStack stack = stackFromJson(carriedStack);
            // The 16 px item is offset by 8 so it is centred on the cursor.
            if (!stack.isEmpty()) ItemRenderUtil.renderWithCount(graphics,
                    font, stack, mouseX - 8, mouseY - 8);
        }
    }

    private boolean modalOpen() {
        return dropTableOpen || deathRulesOpen || flyout != null || colorPickerOpen
                || deleteConfirmOpen || cloneDialogOpen || closeConfirmOpen;
    }

    private void addHelpStep(int x, int y, int width, int height, String title, String text) {
        // Steps are never smaller than 12 by 12, so even an empty region stays visible.
        helpSteps.add(new TourStep(x, y, Math.max(12, width), Math.max(12, height), title, text));
    }

    private void addTabHelpSteps(int screenWidth) {
        // Never narrower than 260. For example, a screen 1000 wide gives 440.
        int editorW = Math.max(260, screenWidth - 560);
        if (tab == 0) {
            addHelpStep(236, 102, editorW, 128, "Display Fields",
                    "Render visibility is local-player visual state only. It does not despawn the NPC or disable interaction, targeting, dialogue, shops, or battles.");
            addHelpStep(Math.max(236, screenWidth - 336), 112, 300, 250, "NPC Preview",
                    "Preview renders the target NPC with the edited display values. Preview scale is local until Save applies the full NPC data.");
            addHelpStep(236, 520, editorW, 92, "Asset Selectors",
                    "Texture, cape, overlay, and RGB palette buttons open flyouts. Search and scroll there; selected values update this draft before Save.");
        } else if (tab == 1) {
            addHelpStep(236, 104, editorW, 80, "Faction",
                    "Choose the CustomNPCs faction for this NPC. The selected faction controls normal faction relations and can be changed through the faction flyout.");
            addHelpStep(236, 190, editorW, 88, "Faction Behavior",
                    "Attack hostile factions makes this NPC attack hostile faction members. Defend faction members makes it help allies.");
            addHelpStep(236, 300, editorW, 96, "On Death",
                    "Add faction point rules applied to the player who killed this NPC.");
        } else if (tab == 2) {
            addHelpStep(236, 104, editorW, 116, "Core Combat",
                    "Set max health, aggro range, idle/combat regen, respawn time, and creature type. Creature type opens a clear choice flyout.");
            addHelpStep(236, 240, editorW, 98, "Damage Rules",
                    "Toggle fire immunity, drowning, fall damage, sun burning, potion immunity, and cobweb handling.");
            addHelpStep(236, 380, editorW, 172, "Melee / Ranged",
                    "Set melee strength, delay, range, knockback, plus ranged strength, speed, range, accuracy, delay, burst, shots, and aim animation.");
        } else {
            addHelpStep(236, 104, editorW, 92, "EXP / Loot Mode",
                    "Set min/max experience and choose the CustomNPCs loot mode. Drop table opens the list drop editor.");
            addHelpStep(236, 220, editorW, 110, "Equipment",
                    "Use Right Hand, Left Hand, Projectile, Head, Chest, Legs, and Boots slots. Drag from player inventory and place/clear slots.");
            addHelpStep(236, 430, editorW, 110, "Player Inventory",
                    "Inventory slots render counts and support carrying an item at the cursor while assigning NPC equipment or drops.");
        }
    }

    private void startHelpTour() {
        // With no steps, the tour stays inactive and only the status line changes.
        if (helpSteps.isEmpty()) status = "No help steps available.";
        else activeHelpStep = 0;
    }

    private boolean handleHelpTourClick(double mouseX, double mouseY, int button) {
        // Every click is consumed while the tour shows, including other buttons and clicks outside
        // the panel.
        if (button != 0) return true;
        if (inside(mouseX, mouseY, helpSkipX, helpSkipY, helpSkipW, 24)) {
            activeHelpStep = -1;
            return true;
        }
        if (inside(mouseX, mouseY, helpNextX, helpNextY, helpNextW, 24)) {
            activeHelpStep++;
            // Advancing past the last step ends the tour.
            if (activeHelpStep >= helpSteps.size()) activeHelpStep = -1;
            return true;
        }
        return true;
    }

    private void renderHelpTour(GuiGraphics graphics, int mouseX, int mouseY) {
        if (helpSteps.isEmpty()) {
            activeHelpStep = -1;
            return;
        }
        // Keeps the index valid if the step list shrank since the last click.
        activeHelpStep = clamp(activeHelpStep, 0, helpSteps.size() - 1);
        TourStep step = helpSteps.get(activeHelpStep);
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        graphics.renderOutline(step.x - 4, step.y - 4, step.width + 8, step.height + 8, -5767312);
        // The panel is at most 360 px wide and keeps a 30 px margin on each side of a narrow
        // editor.
        int w = Math.min(360, editorWidth() - 60);
        int h = 126;
        // Placed 18 px right of the highlight and clamped to a 24 px screen margin.
        int x = clamp(step.x + step.width + 18, 24, editorWidth() - w - 24);
        int y = clamp(step.y, 24, editorHeight() - h - 24);
        // If the clamped panel covers the step's top-left or bottom-right corner, it flips to the
        // left side.
        if (inside(step.x, step.y, x, y, w, h) || inside(step.x + step.width, step.y + step.height, x, y, w, h)) {
            x = clamp(step.x - w - 18, 24, editorWidth() - w - 24);
        }
        drawModalPanel(graphics, x, y, w, h);
        // A one-based counter, for example "1 / 3".
        graphics.drawString(font, (activeHelpStep + 1) + " / " + helpSteps.size(), x + w - 62, y + 18, -7488513, false);
        EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(step.title), x + 18, y + 14,
                w - 104, -5767312, false);
        completeLabels.draw(graphics, font, "tour-body", step.text, x + 18, y + 42, w - 36, Math.max(12, h - 84),
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled(), false, null);
        // Saved for handleHelpTourClick. The buttons share a row 34 px above the panel bottom.
        helpSkipW = 80;
        helpSkipX = x + w - 178;
        helpSkipY = y + h - 34;
        helpNextW = 80;
        helpNextX = x + w - 90;
        helpNextY = y + h - 34;
        drawSimpleButton(graphics, "Close", helpSkipX, helpSkipY, helpSkipW, 24, inside(mouseX, mouseY, helpSkipX, helpSkipY, helpSkipW, 24));
        drawSimpleButton(graphics, activeHelpStep == helpSteps.size() - 1 ? "Done" : "Next", helpNextX, helpNextY, helpNextW, 24, inside(mouseX, mouseY, helpNextX, helpNextY, helpNextW, 24));
    }

    private void drawLabels(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = 236;
        int y = 92;
        // While collecting there are no captions to record, and graphics is null.
        if (data == null) {
            if (collectingCaptions) return;
            graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.waiting_for_server_data_430446"),
                    x, y, 11450309, false);
            return;
        }
        // The lock view replaces every tab.
        if (editorCustomizationLocked()) {
            drawManagedNpcLock(graphics, x, y);
            return;
        }
        if (tab == 0) {
            // Rows are 38 px apart. The +5 offset aligns each label with its field.
            label(graphics, "Name", x, y + 5); label(graphics, "Title", x, y + 43);
            label(graphics, "Texture type", x, y + 81);
            label(graphics, textureModeFieldLabel(), x, y + 119);
            label(graphics, "Cape", x, y + 157); label(graphics, "Overlay", x, y + 195);
            label(graphics, "Size", x, y + 233); label(graphics, "Tint", x, y + 271);
            label(graphics, "Hitbox / W H D", x, y + 347); label(graphics, "Offset X Y Z", x, y + 375);
            renderNpcPreview(graphics, mouseX, mouseY, partialTick);
        } else if (tab == 1) {
            if (factionSubTab == 0) {
                label(graphics, "Faction", x, y + 83); label(graphics, "On death", x, y + 195);
            } else {
                label(graphics, "Global list", x + 28, y + 80);
                JsonObject selected = selectedGlobalFaction();
                if (selected != null) {
                    int detailX = x + 306;
                    label(graphics, "Name", detailX, y + 95); label(graphics, "Color", detailX, y + 133);
                    label(graphics, "Default pts", detailX, y + 171);
                    label(graphics, "Neutral pts", detailX, y + 209);
                    label(graphics, "Friendly pts", detailX, y + 247);
                    label(graphics, "Hostile IDs", detailX, y + 331);
                }
            }
        } else if (tab == 2) {
            drawCombatAiLabels(graphics);
        } else if (tab == 3) {
            drawInventoryTab(graphics, mouseX, mouseY, partialTick);
        } else {
            drawModelLabels(graphics);
            renderNpcPreview(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void drawModelLabels(GuiGraphics graphics) {
        int x = 236;
        int y = 104;
        label(graphics, modelText("model.provider", "Renderer"), x, y + 5);
        NpcModelSettings settings = modelSettings();
        // The customnpcs renderer has no further model fields.
        if ("customnpcs".equals(settings.provider)) return;
        // Only geckolib takes geometry and animation files. Other providers pick an entity type.
        label(graphics, "geckolib".equals(settings.provider)
                ? modelText("model.geometry", "Geometry JSON")
                : "Entity type", x, y + 39);
        if ("geckolib".equals(settings.provider)) {
            label(graphics, modelText("model.animation", "Animation JSON"), x, y + 73);
            label(graphics, modelText("model.clip", "Animation clip"), x, y + 151);
            label(graphics, modelText("model.speed", "Speed / Scale"), x, y + 185);
        }
    }

    private void drawCombatAiLabels(GuiGraphics graphics) {
        int x = 236;
        // Content moves up by the scroll offset. The override banner below stays fixed.
        int y = combatAiContentTop() - combatAiScroll;
        // Drawn only in the paint pass, because graphics is null while collecting.
        if (!collectingCaptions && taczFireManaged()) {
            // The fill takes corner coordinates, while the outline below takes a width and height.
            graphics.fill(x, 94,
                    editorWidth() - 54, 118, 1429025080);
            graphics.renderOutline(x, 94,
                    editorWidth() - x - 54, 24, -7696488);
            graphics.drawString(font,
                    DochiGameEditorText.translate("dochi.editor.ui.overridden_by_tacz_fire_dc72a8"),
                    x + 12, 102, -11398, false);
        }
        sectionTitle(graphics, "Core Combat", x, y - 26);
        combatLabel(graphics, "Max health", x, y + 5);
        // Two columns 300 px apart, with rows 42 px apart.
        combatLabel(graphics, "Aggro range", x + 300, y + 5);
        combatLabel(graphics, "Idle regen", x, y + 47);
        combatLabel(graphics, "Combat regen", x + 300, y + 47);
        combatLabel(graphics, "Respawn", x, y + 89);
        combatLabel(graphics, "Creature", x + 300, y + 89);

        sectionTitle(graphics, "Damage Rules", x, y + 208);
        sectionTitle(graphics, "Melee", x, y + 224);
        combatLabel(graphics, "Strength", x, y + 253);
        combatLabel(graphics, "Delay", x + 300, y + 253);
        combatLabel(graphics, "Range", x, y + 295);
        combatLabel(graphics, "Knockback", x + 300, y + 295);

        sectionTitle(graphics, "Ranged", x, y + 352);
        combatLabel(graphics, "Strength", x, y + 381);
        combatLabel(graphics, "Speed", x + 300, y + 381);
        combatLabel(graphics, "Range", x, y + 423);
        combatLabel(graphics, "Accuracy", x + 300, y + 423);
        combatLabel(graphics, "Delay min", x, y + 465);
        combatLabel(graphics, "Delay max", x + 300, y + 465);
        combatLabel(graphics, "Burst", x, y + 507);
        combatLabel(graphics, "Shots", x + 300, y + 507);

        int aiY = y + 606;
        sectionTitle(graphics, "AI", x, aiY - 30);
        combatLabel(graphics, "Walk speed", x, aiY + 5);
        combatLabel(graphics, "Wander range", x + 300, aiY + 5);
    }

    private void drawManagedNpcLock(GuiGraphics graphics, int x, int y) {
        // Nothing is collected here, and graphics is null during layout.
        if (collectingCaptions) return;
        // The panel is never narrower than 360.
        int width = Math.max(360, editorWidth() - x - 86);
        // Fill takes corners, so the right edge is x + width.
        graphics.fill(x, y, x + width, y + 108, 1714237752);
        graphics.renderOutline(x, y, width, 108, -7696488);
        graphics.drawString(font,
                DochiGameEditorText.translate("dochi.editor.ui.managed_npc_471c4c"),
                x + 16, y + 16, -11398, false);
        completeLabels.drawParagraphs(graphics, font, "managed-lock",
                List.of(DochiGameEditorText.literal(editorCustomizationLockMessage()),
                        DochiGameEditorText.literal(DochiGameEditorText.translate("dochi.editor.ui.only_delete_and_clone_are_available_81a4d8"))),
                x + 16, y + 34, width - 32, 58, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled(),
                false, null, 1.0F);
        // The delete or clone hint shows only for a real entity id.
        if (entityId >= 0) {
            graphics.drawString(font,
                    DochiGameEditorText.translate("dochi.editor.ui.use_the_top_buttons_to_delete_this_npc_or_save_it_as_a_customnpcs_clone_923d70"), x + 16,
                    y + 76, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }
    }

    private void sectionTitle(GuiGraphics graphics, String title, int x, int y) {
        basicCaption(graphics, basicText(title), x, y, -7488513, true);
    }

    private void combatLabel(GuiGraphics graphics, String text, int x, int y) {
        label(graphics, text, x, y);
    }

    private String textureModeFieldLabel() {
        String mode = activeTextureMode(modelSettings());
        if ("native".equals(mode)) return modelText("texture.native", "Native Entity");
        if ("url".equals(mode)) return "Skin URL";
        if ("player".equals(mode)) return "Skin player";
        // Any other mode falls back to the skin texture label.
        return "Skin texture";
    }

    private void renderNpcPreview(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The preview is not part of the flow, and graphics is null during layout.
        if (collectingCaptions) return;
        renderNpcPreviewAt(graphics, editorWidth() - 326, 122,
                250, 330, mouseX, mouseY);
    }

}
