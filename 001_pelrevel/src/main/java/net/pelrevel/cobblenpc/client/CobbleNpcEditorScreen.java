/*
 * Runs a client-side editor that sets how an NPC looks as a Cobblemon Pokémon. It has three
 * columns: a searchable, filterable and paged species list, a live 3D preview that can be rotated
 * and zoomed, and the appearance controls. The draft lives in plain fields (speciesId,
 * selectedAspects, shiny, shining, pose, animation, scaleText). These are loaded from
 * CobbleNpcData, and draftData turns them back into a record that is used for preview option
 * lookups and for the update packet sent to the server. init rebuilds every widget from those
 * fields, so any change to the open flyout is followed by init(). Mouse events go first to
 * EditorChoiceMenu with raw coordinates, are then converted to editor coordinates and passed to
 * the flyout, label regions, species list and preview drag in that order.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.pelrevel.cobblenpc.CobbleAlphaPokemon;
import net.pelrevel.cobblenpc.CobbleNpcData;
import net.pelrevel.cobblenpc.CobbleNpcNetworking;
import net.pelrevel.cobblenpc.client.render.CobbleNpcRenderState;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CobbleNpcEditorScreen extends Screen {

    /**
     * Used only by visibleSpeciesRows; with listH 500 it gives (500 - 26) / 24 = 19 visible rows.
     */
    private static final int SPECIES_ROW_HEIGHT = 24;
    /**
     * One page of species results; it sets both the offset asked of the index and the pager button
     * limits.
     */
    private static final int SPECIES_PAGE_SIZE = 20;
    private static final int FLYOUT_ROW_HEIGHT = 20;

    /**
     * Captured once so the update payload names the NPC by its entity id rather than by the
     * object.
     */
    private final int entityId;
    private final LivingEntity npc;

    private final Screen parent;
    private final CobbleNpcRenderState previewState;
    /**
     * Preview entities keyed by "species|shiny|aspects"; a key change selects or builds a
     * different entity, and clearPreviewCache empties it.
     */
    private final Map<String, PokemonEntity> previewEntities = new LinkedHashMap<>();
    private EditBox searchField;
    private EditBox flyoutSearchField;
    private EditBox scaleField;
    private Button filterButton;
    private Button shinyButton;
    private Button shiningButton;
    private Button poseButton;
    private Button aspectButton;
    private Button animationButton;
    private Button speciesPrevious;
    private Button speciesNext;

    /**
     * Kept outside the widget so that init, which recreates the search box, can restore the typed
     * text.
     */
    private String searchQuery = "";
    private String flyoutSearchQuery = "";
    /**
     * Generation and type filters passed to findSpeciesPage; membership is toggled, so each value
     * is present at most once.
     */
    private final Set<String> selectedGenerations = new LinkedHashSet<>();
    private final Set<String> selectedTypes = new LinkedHashSet<>();
    private String speciesId;
    /**
     * Every code path that edits this list removes or clears before adding, so each aspect appears
     * once; it is joined with commas for CobbleNpcData and the cache keys.
     */
    private final List<String> selectedAspects = new ArrayList<>();
    private boolean shiny;
    private boolean shining;
    private String pose;
    private String animation;
    /**
     * Raw scale text as typed; parseScale turns it into a clamped number only when the preview or
     * a packet needs it.
     */
    private String scaleText;

    /**
     * Holds only the current page, so row indexes from speciesLabels index straight into this
     * list.
     */
    private List<CobbleNpcSpeciesIndex.Entry> speciesResults = new ArrayList<>();
    /**
     * The index instance last queried; tick compares by identity and refreshes the results when
     * CobbleNpcSpeciesIndex.get() returns a different object.
     */
    private CobbleNpcSpeciesIndex speciesCatalog;
    private int speciesScroll;
    private final DrmLabelList speciesLabels = new DrmLabelList();
    private final DrmLabelList flyoutLabels = new DrmLabelList();
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    /**
     * Zero-based page; speciesTotal is the match count across all pages and drives the pager
     * limits.
     */
    private int speciesPageIndex;
    private int speciesTotal;
    private int flyoutScroll;

    /**
     * Which modal panel is open; while it is not NONE the main panel is drawn with the mouse moved
     * to -10000 so nothing under it shows hover.
     */
    private Flyout flyout = Flyout.NONE;

    /**
     * Message shown in the preview when no entity can be drawn; previewEntity sets it on each
     * failure path and renderPokemonPreview clears it on success.
     */
    private String previewStatus = "";
    /**
     * Key and list for the animation options cache; an empty key never matches a built key, so
     * invalidateAnimationCache forces a fresh lookup.
     */
    private String animationCacheKey = "";
    private List<String> animationCache = List.of();
    /**
     * Preview camera: yaw starts at 180 degrees, pitch is kept within plus or minus 35 degrees,
     * and zoom within 0.35 to 3.0.
     */
    private float previewYaw = 180.0F;
    private float previewPitch;
    private float previewZoom = 1.0F;
    private boolean draggingPreview;
    private double lastPreviewMouseX;
    private double lastPreviewMouseY;
    private long previewPlayNonce;
    /**
     * Base time for previewAge, which overwrites the preview entity's tickCount each frame.
     */
    private final long previewStartedAtMs = System.currentTimeMillis();
    /**
     * Zero means ticking has not started; advancePreviewEntity then seeds it with the current time
     * so the first frame runs no ticks.
     */
    private long lastPreviewTickMs;
    /**
     * Time of the last successful animation play; resetting it to zero makes the next frame replay
     * the animation at once.
     */
    private long lastPreviewAnimationMs;

    /**
     * Without a parent, onClose falls back to the default Screen close.
     */
    public CobbleNpcEditorScreen(LivingEntity npc) {
        this(npc, null);
    }

    /**
     * The stored data is used only when it is enabled; otherwise the draft starts from the enabled
     * defaults, so the editor never begins with a disabled appearance.
     */
    public CobbleNpcEditorScreen(LivingEntity npc, Screen parent) {
        super(Component.translatable("screen.cobble_npc.editor"));
        this.entityId = ((Entity) npc).getId();
        this.npc = npc;
        this.parent = parent;
        this.previewState = new CobbleNpcRenderState(npc);
        loadFromData(CobbleNpcData.fromNpc(npc).enabled() ? CobbleNpcData.fromNpc(npc) : CobbleNpcData.enabledDefaults());
    }

    /**
     * Rebuilds all widgets from the draft fields, which is why the search, scale and flyout-search
     * texts are restored from fields rather than kept in old widgets. It runs on resize and after
     * every flyout open, close or choice.
     */
    @Override
    protected void init() {
        clearWidgets();
        var layout = layout();
        // Results are refreshed before the pager buttons exist, so updateSpeciesPageButtons is
        // called again once they are created.
        refreshSpeciesResults();

        int filterW = 58;
        // The search box fills the list width except for the 58-pixel filter button and a 6-pixel
        // gap.
        this.searchField = addRenderableWidget(DrmEditorUi.textField(this.font, layout.listX, layout.searchY, layout.listW - filterW - 6, 20, Component.translatable("screen.cobble_npc.appearance.search")));
        this.searchField.setHint(Component.translatable("screen.cobble_npc.appearance.search"));
        this.searchField.setMaxLength(64);
        this.searchField.setValue(searchQuery);
        // A new query goes back to page 0 and the top of the list, because the old offset may lie
        // beyond the new result count.
        this.searchField.setResponder(value -> {
            searchQuery = value;
            speciesScroll = 0;
            speciesLabels.reset();
            speciesLabels.reset();
            speciesPageIndex = 0;
            refreshSpeciesResults();
        });

        filterButton = addRenderableWidget(DrmEditorUi.button(layout.listX + layout.listW - filterW, layout.searchY, filterW, 20, filterButtonText(), button -> toggleFlyout(Flyout.FILTER)));

        // The pager splits the list width around a 6-pixel gap: listW 250 gives two buttons of
        // (250 - 6) / 2 = 122 pixels, placed on the bottom 20 pixels of the list area.
        int pagerWidth = (layout.listW - 6) / 2;
        int pagerY = layout.listY + layout.listH - 20;
        speciesPrevious = addRenderableWidget(DrmEditorUi.button(layout.listX, pagerY, pagerWidth, 20, Component.translatable("screen.cobble_npc.trainer.advanced.previous"), button -> changeSpeciesPage(-1)));
        speciesNext = addRenderableWidget(DrmEditorUi.button(layout.listX + pagerWidth + 6, pagerY, layout.listW - pagerWidth - 6, 20, Component.translatable("screen.cobble_npc.trainer.advanced.next"), button -> changeSpeciesPage(1)));
        updateSpeciesPageButtons();

        int controlX = layout.detailX;
        int controlW = layout.detailW;
        int halfW = (controlW - 8) / 2;

        // Offset 70 pixels to leave room for the scale label that drawControlLabels draws at
        // controlsY + 8.
        scaleField = addRenderableWidget(DrmEditorUi.textField(this.font, controlX + 70, layout.controlsY + 2, 88, 20, Component.translatable("screen.cobble_npc.scale")));
        scaleField.setMaxLength(8);
        scaleField.setValue(scaleText);
        // Only stores the text; renderEntityPreview reads the field value each frame, so a new
        // scale shows at once without rebuilding the preview.
        scaleField.setResponder(value -> scaleText = value);

        poseButton = addRenderableWidget(DrmEditorUi.choiceRow(controlX, layout.controlsY + 30, controlW, 70, Component.translatable("screen.cobble_npc.setting.pose"), poseText(), button -> toggleFlyout(Flyout.POSE)));

        // Shiny is part of the preview entity, so toggling it clears the preview cache and the
        // tick and animation timers.
        shinyButton = addRenderableWidget(DrmEditorUi.compactSwitchButton(controlX, layout.controlsY + 60, (controlW - 20) / 2, shinyText(), () -> shiny, button -> {
            shiny = !shiny;
            clearPreviewCache();
            refreshButtonLabels();
        }));
        // Shining only adds the sparkles drawn over the preview, so the cached entity is kept.
        shiningButton = addRenderableWidget(DrmEditorUi.compactSwitchButton(controlX + shinyButton.getWidth() + 20, layout.controlsY + 60, controlW - shinyButton.getWidth() - 20, shiningText(), () -> shining, button -> {
            shining = !shining;
            refreshButtonLabels();
        }));
        // The alpha state is read from the comma-joined aspects by CobbleAlphaPokemon.selected,
        // and a click adds or removes the "alpha" aspect; the switch is disabled when
        // CobbleAlphaPokemon.supported() is false.
        var alphaButton = addRenderableWidget(DrmEditorUi.compactSwitchButton(controlX, layout.controlsY + 90, controlW, Component.translatable("screen.cobble_npc.alpha"), () -> CobbleAlphaPokemon.selected(String.join(",", selectedAspects)), button -> {
            if (!selectedAspects.remove("alpha")) {
                selectedAspects.add("alpha");
            }
            clearPreviewCache();
            refreshButtonLabels();
        }));
        alphaButton.active = CobbleAlphaPokemon.supported();

        // Aspect and animation rows open flyout panels; the pose row above opens a drop-down menu
        // instead (see toggleFlyout).
        aspectButton = addRenderableWidget(DrmEditorUi.settingRow(controlX, layout.controlsY + 120, controlW, 70, Component.translatable("screen.cobble_npc.trainer.aspects"), aspectText(), button -> toggleFlyout(Flyout.ASPECT)));

        animationButton = addRenderableWidget(DrmEditorUi.settingRow(controlX, layout.controlsY + 150, controlW, 70, Component.translatable("screen.cobble_npc.setting.animation"), animationText(), button -> toggleFlyout(Flyout.ANIMATION)));

        // Action rows sit 28 pixels apart below actionsY: Apply and Play, then Reset and Clear,
        // then Done across the full width.
        int bottomY = layout.actionsY + 28;
        // Apply sends with the NPC's stored play nonce, so it updates the look without asking for
        // a replay.
        var apply = addRenderableWidget(DrmEditorUi.contentButton(controlX, bottomY, halfW, 20, Component.translatable("screen.cobble_npc.apply"), button -> send(false)));
        addRenderableWidget(DrmEditorUi.contentButton(controlX + apply.getWidth() + 8, bottomY, controlW - apply.getWidth() - 8, 20, Component.translatable("screen.cobble_npc.play"), button -> play()));
        var reset = addRenderableWidget(DrmEditorUi.contentButton(controlX, bottomY + 28, halfW, 20, Component.translatable("screen.cobble_npc.reset"), button -> reset()));
        addRenderableWidget(DrmEditorUi.contentButton(controlX + reset.getWidth() + 8, bottomY + 28, controlW - reset.getWidth() - 8, 20, Component.translatable("screen.cobble_npc.clear"), button -> clear()));
        addRenderableWidget(DrmEditorUi.contentButton(controlX, bottomY + 56, controlW, 20, Component.translatable("screen.cobble_npc.done"), button -> onClose()));

        // The flyout search field exists only while a flyout is open; other code checks for null
        // and falls back to flyoutSearchQuery.
        if (flyout != Flyout.NONE) {
            FlyoutBox box = flyoutBox(layout);
            flyoutSearchField = addRenderableWidget(DrmEditorUi.textField(this.font, box.x + 12, box.y + 32, box.width - 24, 18, Component.translatable("screen.cobble_npc.trainer.picker.search")));
            flyoutSearchField.setMaxLength(64);
            flyoutSearchField.setValue(flyoutSearchQuery);
            flyoutSearchField.setHint(Component.translatable("screen.cobble_npc.trainer.picker.search"));
            // Options are filtered again from the field value on each draw, so the responder only
            // resets the scroll and stores the text for the next init.
            flyoutSearchField.setResponder(value -> {
                flyoutSearchQuery = value;
                flyoutScroll = 0;
                flyoutLabels.reset();
            });
        } else {
            flyoutSearchField = null;
        }
    }

    /**
     * Scales the whole editor by renderScale and maps the mouse into editor coordinates.
     * labelRegions.beginFrame runs first because regions are registered again while drawing. While
     * a choice menu is open the editor gets a mouse at -10000 so nothing under the menu shows
     * hover.
     */
    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        labelRegions.beginFrame();
        double s = renderScale();
        int editorMouseX = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, s));
        int editorMouseY = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, s));
        context.pose().pushPose();
        context.pose().scale((float) s, (float) s, 1.0f);
        renderEditor(context, EditorChoiceMenu.active(this) ? -10000 : editorMouseX, EditorChoiceMenu.active(this) ? -10000 : editorMouseY, delta);
        EditorChoiceMenu.render(this, context);
        context.pose().popPose();
    }

    /**
     * Draws back to front: backdrop, panel, dividers, the three columns, then the vanilla widgets,
     * and last the flyout. The finally block makes sure EditorFlyoutUi.end always pairs with
     * beginFlyout even if drawing throws.
     */
    private void renderEditor(GuiGraphics context, int mouseX, int mouseY, float delta) {
        Layout layout = layout();
        DrmEditorUi.backdrop(context, editorWidth(), editorHeight(), 0x76000000);
        DrmEditorUi.mainPanel(context, layout.left, layout.top, layout.panelW, layout.panelH, 0xF0181D24);
        DrmEditorUi.drawCenteredText(context, font, title, editorWidth() / 2, layout.top + 10, 0xFFFFFFFF);

        // Each divider sits in the middle of a column gap: listX 30, listW 250 and previewX 294
        // put it at 30 + 250 + 14 / 2 = 287.
        DrmEditorUi.thinVerticalDivider(context, layout.listX + layout.listW + (layout.previewX - layout.listX - layout.listW) / 2, layout.previewY, layout.previewH);
        DrmEditorUi.thinVerticalDivider(context, layout.previewX + layout.previewW + (layout.detailX - layout.previewX - layout.previewW) / 2, layout.previewY, layout.previewH);

        drawSpeciesPanel(context, layout, flyout == Flyout.NONE ? mouseX : -10000, flyout == Flyout.NONE ? mouseY : -10000);
        drawPreviewPanel(context, layout, mouseX, mouseY, delta);
        drawUtilityPanel(context, layout);
        drawSelectedInfo(context, layout);
        drawControlLabels(context, layout);
        super.render(context, flyout == Flyout.NONE ? mouseX : -10000, flyout == Flyout.NONE ? mouseY : -10000, delta);
        if (flyout != Flyout.NONE) {
            DrmEditorUi.beginFlyout(context, editorWidth(), editorHeight());
            try {
                drawFlyout(context, layout, mouseX, mouseY);
                if (flyoutSearchField != null) {
                    flyoutSearchField.render(context, mouseX, mouseY, delta);
                }
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
    }

    /**
     * Left empty so the default background is not drawn; renderEditor paints its own backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void renderTransparentBackground(GuiGraphics context) {
    }

    /**
     * Left empty, so requests to clear focus keep whichever widget is focused.
     */
    @Override
    public void clearFocus() {
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Drops the cached preview entities before leaving, then returns to the parent if one was
     * given.
     */
    @Override
    public void onClose() {
        clearPreviewCache();
        if (parent != null) {
            Minecraft.getInstance().setScreen(parent);
        } else {
            super.onClose();
        }
    }

    /**
     * The choice menu is checked with raw screen coordinates before the conversion to editor
     * space. With a flyout open, a left click goes to its search field, then its label list, then
     * its options. A click outside the box closes the flyout.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (EditorChoiceMenu.click(this, mouseX, mouseY, button)) {
            return true;
        }
        mouseX = AddonEditorViewport.toEditorMouse(mouseX, renderScale());
        mouseY = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
        Layout layout = layout();
        if (button == 0 && flyout != Flyout.NONE) {
            FlyoutBox box = flyoutBox(layout);
            if (flyoutSearchField != null && flyoutSearchField.mouseClicked(mouseX, mouseY, button)) {
                setFocused(flyoutSearchField);
                return true;
            }
            // Entries and bounds are rebuilt before hit testing so the label list matches the
            // options as currently filtered.
            configureFlyoutLabels();
            if (flyoutLabels.click(mouseX, mouseY, button)) {
                return true;
            }
            if (inside(mouseX, mouseY, box.x, box.y, box.width, box.height)) {
                handleFlyoutClick(mouseX, mouseY, box);
                return true;
            }
            // Closing also resets the flyout scroll and query, and init removes the flyout search
            // field.
            flyout = Flyout.NONE;
            flyoutScroll = 0;
            flyoutLabels.reset();
            flyoutSearchQuery = "";
            init();
            return true;
        }
        if (labelRegions.click(mouseX, mouseY, button)) return true;
        // The label list handles its own controls first; only then is the row under the pointer
        // read, as an index into speciesResults.
        configureSpeciesLabels();
        if (speciesLabels.click(mouseX, mouseY, button)) {
            return true;
        }
        int speciesIndex = speciesLabels.at(mouseX, mouseY);
        if (button == 0 && speciesIndex >= 0) {
            selectSpecies(speciesResults.get(speciesIndex));
            return true;
        }
        // A left press inside the preview starts drag rotation; mouseDragged measures motion from
        // the stored position.
        if (button == 0 && inside(mouseX, mouseY, layout.previewX, layout.previewY, layout.previewW, layout.previewH)) {
            draggingPreview = true;
            lastPreviewMouseX = mouseX;
            lastPreviewMouseY = mouseY;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * While dragging the preview, each editor pixel to the right turns yaw by -0.65 degrees and
     * each pixel down adds 0.45 degrees of pitch; a flyout takes every drag for its list.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (EditorChoiceMenu.drag(this, mouseY)) return true;
        double scale = renderScale();
        mouseX = AddonEditorViewport.toEditorMouse(mouseX, scale);
        mouseY = AddonEditorViewport.toEditorMouse(mouseY, scale);
        deltaX /= scale;
        deltaY /= scale;
        if (flyout != Flyout.NONE) {
            flyoutLabels.drag(mouseX, mouseY, button);
            return true;
        }
        if (labelRegions.drag(mouseX, mouseY, button) || speciesLabels.drag(mouseX, mouseY, button)) return true;
        if (draggingPreview && button == 0) {
            double dragX = mouseX - lastPreviewMouseX;
            double dragY = mouseY - lastPreviewMouseY;
            lastPreviewMouseX = mouseX;
            lastPreviewMouseY = mouseY;
            // Example: a 10-pixel drag right and 10 down changes yaw by -6.5 and pitch by +4.5,
            // and pitch is then clamped to plus or minus 35.
            previewYaw -= (float) dragX * 0.65f;
            previewPitch = clamp(previewPitch + (float) dragY * 0.45f, -35.0f, 35.0f);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Drags held by the label lists are released first; with a flyout open every release is
     * consumed and preview dragging stops.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (EditorChoiceMenu.release(this)) return true;
        mouseX = AddonEditorViewport.toEditorMouse(mouseX, renderScale());
        mouseY = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
        if (flyoutLabels.release(button) || speciesLabels.release(button) || labelRegions.release(button)) return true;
        if (flyout != Flyout.NONE) {
            draggingPreview = false;
            return true;
        }
        if (button == 0 && draggingPreview) {
            draggingPreview = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Wheel input goes to the choice menu, then the flyout list, then the label regions and
     * species list. Over the preview it zooms.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (EditorChoiceMenu.wheel(this, verticalAmount)) {
            return true;
        }
        mouseX = AddonEditorViewport.toEditorMouse(mouseX, renderScale());
        mouseY = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
        Layout layout = layout();
        if (flyout != Flyout.NONE) {
            configureFlyoutLabels();
            flyoutLabels.wheel(mouseX, mouseY, verticalAmount);
            return true;
        }
        if (labelRegions.wheel(mouseX, mouseY, verticalAmount)) return true;
        configureSpeciesLabels();
        if (speciesLabels.wheel(mouseX, mouseY, verticalAmount)) {
            return true;
        }
        if (inside(mouseX, mouseY, layout.previewX, layout.previewY, layout.previewW, layout.previewH)) {
            // Each notch moves zoom by a fixed 0.12 whatever the wheel amount: three notches up
            // from 1.0 give 1.36, within 0.35 to 3.0.
            previewZoom = clamp(previewZoom + (verticalAmount > 0.0 ? 0.12f : -0.12f), 0.35f, 3.0f);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Header, count line and page rows of the species list. The filtered count form appears only
     * when generation or type filters are set; it shows page.total against the whole catalog size.
     */
    private void drawSpeciesPanel(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.appearance.list"), layout.listX, layout.searchY - 24, 0xFF8DBBFF);
        Component countText = activeFilterCount() == 0
                ? Component.translatable("screen.cobble_npc.appearance.count", CobbleNpcSpeciesIndex.get().size())
                : Component.translatable("screen.cobble_npc.appearance.count_filtered", speciesTotal, CobbleNpcSpeciesIndex.get().size());
        DrmEditorUi.drawText(context, font, countText, layout.listX, layout.searchY - 12, 0xFFAEB7C5);

        configureSpeciesLabels();
        // Stays -1 when the chosen species is not on the current page, so no row is highlighted.
        int selected = -1;
        for (int i = 0; i < speciesResults.size(); i++) {
            if (speciesResults.get(i).id().equals(speciesId)) {
                selected = i;
                break;
            }
        }
        speciesLabels.draw(context, font, selected, mouseX, mouseY);
        if (speciesResults.isEmpty()) {
            DrmLabelFlow.draw(context, font, Component.translatable("screen.cobble_npc.appearance.no_match"), layout.listX + 8, layout.listY + 12, layout.listW - 16, 0xFFFFD37A);
        }
    }

    /**
     * Entries are rebuilt from speciesResults on every call, so row indexes always match the
     * current page. The height leaves 26 pixels for the pager and is at least 1.
     */
    private void configureSpeciesLabels() {
        Layout layout = layout();
        speciesLabels.entries(speciesResults.stream().map(e -> DrmLabelList.Entry.text(simpleSpeciesLabel(e))).toList());
        speciesLabels.bounds(font, layout.listX, layout.listY, layout.listW, Math.max(1, layout.listH - 26));
    }

    /**
     * Selected options get a "> " prefix. Rows start 58 pixels below the box top, below the title
     * and the search field, which spans y + 32 to y + 50.
     */
    private void configureFlyoutLabels() {
        FlyoutBox box = flyoutBox(layout());
        flyoutLabels.entries(flyoutOptions().stream().map(o -> DrmLabelList.Entry.text((isFlyoutOptionSelected(o) ? "> " : "") + o.label())).toList());
        flyoutLabels.bounds(font, box.x + 8, box.y + 58, box.width - 16, Math.max(1, box.height - 66));
    }

    /**
     * The scissor clips the model to the panel inset by 2 pixels and below the heading. The flush
     * happens inside the try so queued drawing is emitted while clipping is still on. Without an
     * entity, previewStatus or a generic message is shown instead.
     */
    private void drawPreviewPanel(GuiGraphics context, Layout layout, int mouseX, int mouseY, float delta) {
        DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.appearance.preview"), layout.previewX + 10, layout.previewY + 8, 0xFF8DBBFF);

        DrmEditorUi.enableScissor(context, renderScale(), layout.previewX + 2, layout.previewY + 22, layout.previewX + layout.previewW - 2, layout.previewY + layout.previewH - 2);
        boolean rendered;
        try {
            rendered = renderPokemonPreview(context, layout, delta);
            context.flush();
        } finally {
            DrmEditorUi.disableScissor(context);
        }
        if (!rendered) {
            String message = previewStatus.isBlank() ? Component.translatable("screen.cobble_npc.appearance.preview_unavailable").getString() : previewStatus;
            labelRegions.draw(context, font, message, layout.previewX + 10, layout.previewY + layout.previewH / 2, layout.previewW - 20, Math.max(10, layout.previewH / 2 - 12), 0xFFFFD37A);
        }
    }

    /**
     * Section frames for the right column: a 52-pixel selected block, 208-pixel settings and
     * 104-pixel actions.
     */
    private void drawUtilityPanel(GuiGraphics context, Layout layout) {
        DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.appearance.controls"), layout.detailX, layout.previewY + 8, 0xFF8DBBFF);
        drawSection(context, layout.detailX, layout.previewY + 28, layout.detailW, 52, Component.translatable("screen.cobble_npc.appearance.selected"));
        drawSection(context, layout.detailX, layout.settingsY, layout.detailW, 208, Component.translatable("screen.cobble_npc.appearance.settings"));
        drawSection(context, layout.detailX, layout.actionsY, layout.detailW, 104, Component.translatable("screen.cobble_npc.appearance.actions"));
    }

    private void drawControlLabels(GuiGraphics context, Layout layout) {
        DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.scale"), layout.detailX, layout.controlsY + 8, 0xFFD8DDE8);
    }

    /**
     * Falls back to the raw speciesId when the index has no entry for it.
     */
    private void drawSelectedInfo(GuiGraphics context, Layout layout) {
        CobbleNpcSpeciesIndex.Entry entry = selectedEntry();
        int y = layout.previewY + 56;
        labelRegions.draw(context, font, entry == null ? speciesId : simpleSpeciesLabel(entry), layout.detailX + 8, y, layout.detailW - 16, 22, 0xFFFFFFFF);
    }

    /**
     * The divider starts 16 pixels after the section x (8 of padding, the label, then 8 of gap)
     * and its width is clamped at 0 when the label fills the section.
     */
    private void drawSection(GuiGraphics context, int x, int y, int sectionWidth, int sectionHeight, Component label) {
        DrmEditorUi.drawText(context, font, label, x + 8, y + 7, 0xFFAEB7C5);
        int dividerX = x + 16 + font.width(label);
        DrmEditorUi.horizontalDivider(context, dividerX, y + 12, Math.max(0, x + sectionWidth - dividerX));
    }

    private void drawFlyout(GuiGraphics context, Layout layout, int mouseX, int mouseY) {
        FlyoutBox box = flyoutBox(layout);
        List<Option> options = flyoutOptions();

        EditorFlyoutUi.drawPanel(context, box.x, box.y, box.width, box.height);

        DrmEditorUi.drawText(context, font, flyoutTitle(), box.x + 12, box.y + 10, 0xFFFFFFFF);
        configureFlyoutLabels();
        int selected = -1;
        for (int i = 0; i < options.size(); i++) {
            if (isFlyoutOptionSelected(options.get(i))) {
                selected = i;
                break;
            }
        }
        flyoutLabels.draw(context, font, selected, mouseX, mouseY);
    }

    /**
     * A named aspect counts as selected only when it is the sole aspect, so "alpha" plus another
     * aspect marks no row; the blank option is selected when the list is empty. Filter values lose
     * their prefix before lookup, so "type:fire" checks "fire" in selectedTypes.
     */
    private boolean isFlyoutOptionSelected(Option option) {
        return switch (flyout) {
            case NONE -> false;
            case POSE -> pose.equals(option.value());
            case ASPECT -> option.value().isBlank() ? selectedAspects.isEmpty() : selectedAspects.size() == 1 && selectedAspects.getFirst().equals(option.value());
            case ANIMATION -> animation.equals(option.value());
            case FILTER -> option.value().startsWith("generation:") ? selectedGenerations.contains(option.value().substring("generation:".length())) : option.value().startsWith("type:") && selectedTypes.contains(option.value().substring("type:".length()));
        };
    }

    /**
     * The row comes from the label list built from the same filtered options, and an out-of-range
     * index is ignored. Filter options keep the panel open for several picks; the other kinds
     * apply the choice, close the flyout and rebuild.
     */
    private void handleFlyoutClick(double mouseX, double mouseY, FlyoutBox box) {
        configureFlyoutLabels();
        int index = flyoutLabels.at(mouseX, mouseY);
        List<Option> options = flyoutOptions();
        if (index < 0 || index >= options.size()) {
            return;
        }
        Option option = options.get(index);
        if (flyout == Flyout.FILTER) {
            handleFilterOption(option);
            return;
        }
        if (flyout == Flyout.POSE) {
            pose = option.value();
            flyout = Flyout.NONE;
            flyoutScroll = 0;
            flyoutLabels.reset();
            applyPreviewPose(previewEntity());
        } else if (flyout == Flyout.ASPECT) {
            // Picking an aspect replaces the others but keeps the alpha toggle
            boolean keepAlpha = selectedAspects.contains("alpha");
            selectedAspects.clear();
            if (!option.value().isBlank()) {
                selectedAspects.add(option.value());
            }
            if (keepAlpha && !selectedAspects.contains("alpha")) {
                selectedAspects.add("alpha");
            }
            flyout = Flyout.NONE;
            flyoutScroll = 0;
            flyoutLabels.reset();
            // A new aspect changes both the preview entity key and the animations on offer, so
            // both caches are cleared; ensurePoseAvailable turns a blank pose into "AUTO".
            clearPreviewCache();
            invalidateAnimationCache();
            ensurePoseAvailable();
        } else if (flyout == Flyout.ANIMATION) {
            animation = option.value();
            flyout = Flyout.NONE;
            flyoutScroll = 0;
            flyoutLabels.reset();
            // Zeroing the last play time and playing now starts the chosen animation at once;
            // later replays follow the 1400 ms cycle.
            lastPreviewAnimationMs = 0L;
            playPreviewAnimation();
        }
        // The flyout query is cleared before init so the next flyout opens with an empty search.
        refreshButtonLabels();
        flyoutSearchQuery = "";
        init();
    }

    /**
     * "filter:done" closes the panel. Clear and toggle options change the sets, then go back to
     * page 0 of fresh results and update the count on the filter button.
     */
    private void handleFilterOption(Option option) {
        String value = option.value();
        if ("filter:done".equals(value)) {
            flyout = Flyout.NONE;
            flyoutScroll = 0;
            flyoutLabels.reset();
            flyoutSearchQuery = "";
            init();
            return;
        }
        if ("filter:clear".equals(value)) {
            selectedGenerations.clear();
            selectedTypes.clear();
        } else if (value.startsWith("generation:")) {
            toggleFilterValue(selectedGenerations, value.substring("generation:".length()));
        } else if (value.startsWith("type:")) {
            toggleFilterValue(selectedTypes, value.substring("type:".length()));
        }
        speciesScroll = 0;
        speciesLabels.reset();
        speciesPageIndex = 0;
        refreshSpeciesResults();
        refreshButtonLabels();
    }

    /**
     * remove returns false when the value was absent, so a single call both adds and removes.
     */
    private static void toggleFilterValue(Set<String> values, String value) {
        if (!values.remove(value)) {
            values.add(value);
        }
    }

    /**
     * Builds the option list for the open flyout; each option keeps a stored value and a shown
     * label. When a query is typed, an option stays if its normalized value or its normalized
     * label contains the normalized query.
     */
    private List<Option> flyoutOptions() {
        List<Option> options = new ArrayList<>();
        if (flyout == Flyout.POSE) {
            for (String value : poseOptions()) {
                options.add(new Option(value, value));
            }
        } else if (flyout == Flyout.ASPECT) {
            // The blank value stands for no aspect; the other options are the aspects of the
            // selected species, or none when the index has no entry for it.
            options.add(new Option("", Component.translatable("screen.cobble_npc.trainer.none").getString()));
            CobbleNpcSpeciesIndex.Entry entry = selectedEntry();
            if (entry != null) {
                for (String aspect : entry.aspects()) {
                    options.add(new Option(aspect, label(aspect)));
                }
            }
        } else if (flyout == Flyout.ANIMATION) {
            options.add(new Option("", Component.translatable("screen.cobble_npc.trainer.none").getString()));
            for (String value : animationOptions()) {
                options.add(new Option(value, value));
            }
        } else if (flyout == Flyout.FILTER) {
            options.add(new Option("filter:done", Component.translatable("screen.cobble_npc.appearance.filter.done").getString()));
            options.add(new Option("filter:clear", Component.translatable("screen.cobble_npc.appearance.filter.clear").getString()));
            for (String generation : CobbleNpcSpeciesIndex.get().generations()) {
                // The label shows the number from generationNumber, which is 0 for ids it cannot
                // read.
                options.add(new Option("generation:" + generation, Component.translatable("screen.cobble_npc.appearance.filter.generation_value", generationNumber(generation)).getString()));
            }
            for (String type : CobbleNpcSpeciesIndex.get().types()) {
                options.add(new Option("type:" + type, Component.translatable("screen.cobble_npc.appearance.filter.type_value", Component.translatable("cobblemon.type." + type)).getString()));
            }
        }
        // Reads the live field when it exists, so filtering follows the text being typed;
        // otherwise it uses the stored query.
        String query = CobbleNpcSpeciesIndex.normalize(flyoutSearchField == null ? flyoutSearchQuery : flyoutSearchField.getValue());
        if (query.isBlank()) {
            return options;
        }
        return options.stream().filter(option -> CobbleNpcSpeciesIndex.normalize(option.value()).contains(query) || CobbleNpcSpeciesIndex.normalize(option.label()).contains(query)).toList();
    }

    /**
     * Animation names depend on species, aspects and shininess, so the lookup is done again only
     * when that combined key changes; draftData(0L) supplies the current draft without a play
     * nonce.
     */
    private List<String> animationOptions() {
        String key = speciesId + "|" + String.join(",", selectedAspects) + "|" + shiny;
        if (key.equals(animationCacheKey)) return animationCache;
        animationCacheKey = key;
        animationCache = CobblePokemonModelOptions.animationOptions(npc, draftData(0L));
        return animationCache;
    }

    /**
     * Pose names are not cached; they are looked up again each time the pose menu opens.
     */
    private List<String> poseOptions() {
        return CobblePokemonModelOptions.poseOptions(npc, draftData(0L));
    }

    /**
     * The model box is inset 10 pixels at the sides, 28 at the top and 8 at the bottom. When
     * shining is on, sparkles are drawn over the model.
     */
    private boolean renderPokemonPreview(GuiGraphics context, Layout layout, float delta) {
        LivingEntity entity = previewEntity();
        if (entity == null) {
            return false;
        }
        int left = layout.previewX + 10;
        int top = layout.previewY + 28;
        int right = layout.previewX + layout.previewW - 10;
        int bottom = layout.previewY + layout.previewH - 8;
        renderEntityPreview(context, left, top, right, bottom, entity);
        if (shining) {
            drawPreviewShining(context, left, top, right, bottom);
        }
        previewStatus = "";
        return true;
    }

    /**
     * Returns a cached entity for the current species, shininess and aspects or builds one. Each
     * failure (no species, no world, unknown species, any throwable) leaves a message in
     * previewStatus and returns null.
     */
    private LivingEntity previewEntity() {
        if (speciesId == null || speciesId.isBlank()) {
            previewStatus = Component.translatable("screen.cobble_npc.appearance.select_pokemon").getString();
            return null;
        }
        // Same fields as the draft, so any change to species, shiny or aspects selects a separate
        // cache entry.
        String key = speciesId + "|" + shiny + "|" + String.join(",", selectedAspects);
        PokemonEntity cached = previewEntities.get(key);
        if (cached != null) {
            applyPreviewPose(cached);
            return cached;
        }
        previewStatus = "";
        Minecraft client = Minecraft.getInstance();
        Level world = client == null ? null : client.level;
        if (world == null) {
            previewStatus = Component.translatable("screen.cobble_npc.appearance.open_world").getString();
            return null;
        }
        try {
            Species species = speciesFromId(speciesId);
            if (species == null) {
                previewStatus = Component.translatable("screen.cobble_npc.appearance.unknown", speciesId).getString();
                return null;
            }
            // The preview Pokémon is marked client-side and built at level 50. Forced aspects are
            // set before and again after initialize, so they are present once that call returns.
            // Alpha data, aspects and form are then updated before the entity is made.
            Pokemon pokemon = new Pokemon();
            pokemon.setClient$common(true);
            pokemon.setSpecies(species);
            pokemon.setLevel(50);
            pokemon.setShiny(shiny);
            setPreviewAspects(pokemon);
            pokemon.initialize();
            setPreviewAspects(pokemon);
            CobbleAlphaPokemon.apply(pokemon, draftData(0L).alpha());
            pokemon.updateAspects();
            pokemon.updateForm();
            PokemonEntity entity = new PokemonEntity(world, pokemon, CobblemonEntities.POKEMON);
            entity.setNoGravity(true);
            entity.setCustomNameVisible(false);
            // Starting the entity at previewAge keeps age-based timing the same across rebuilt
            // entities.
            entity.tickCount = previewAge();
            syncPreviewAspects(entity);
            applyPreviewPose(entity);
            // The whole cache is dropped once it holds more than 32 entries, so it never grows
            // past 33.
            if (previewEntities.size() > 32) previewEntities.clear();
            previewEntities.put(key, entity);
            return entity;
        } catch (Throwable throwable) {
            previewStatus = Component.translatable("screen.cobble_npc.appearance.preview_failed", throwable.getClass().getSimpleName()).getString();
            return null;
        }
    }

    /**
     * Tries three lookups in order. "cobblemon:eevee" is first matched as an identifier, then by
     * its path "eevee" as a name, then the raw string is tried as a name; tryParse gives null for
     * text that is not a valid id.
     */
    private Species speciesFromId(String value) {
        ResourceLocation id = ResourceLocation.tryParse(value);
        Species species = id == null ? null : PokemonSpecies.getByIdentifier(id);
        if (species != null) return species;
        if (id != null) {
            species = PokemonSpecies.getByName(id.getPath());
            if (species != null) return species;
        }
        return PokemonSpecies.getByName(value);
    }

    /**
     * Shiny is left out of the forced aspects because it is set through setShiny. If the direct
     * call throws, both reflective setters are tried.
     */
    private void setPreviewAspects(Pokemon pokemon) {
        LinkedHashSet<String> aspects = resolvedPreviewAspects();
        aspects.remove("shiny");
        try {
            pokemon.setForcedAspects(aspects);
        } catch (Throwable ignored) {
            invokeIfPresent(pokemon, "setForcedAspects", Set.class, aspects);
            invokeIfPresent(pokemon, "setAspects", Set.class, aspects);
        }
    }

    /**
     * Uses the aspect set from the draft record, so the preview sees the same aspects that would
     * be sent.
     */
    private LinkedHashSet<String> resolvedPreviewAspects() {
        LinkedHashSet<String> aspects = new LinkedHashSet<>(draftData(0L).aspectSet());
        aspects.remove("shiny");
        return aspects;
    }

    /**
     * Writes the union of computed and forced aspects into the entity's tracked ASPECTS data and
     * then recomputes the entity's dimensions. Any failure is ignored so the preview still draws.
     */
    private static void syncPreviewAspects(PokemonEntity entity) {
        try {
            Set<String> aspects = new LinkedHashSet<>(entity.getPokemon().getAspects());
            aspects.addAll(entity.getPokemon().getForcedAspects());
            entity.getEntityData().set(PokemonEntity.getASPECTS(), aspects);
            entity.refreshDimensions();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Called on every cache hit and every frame. Pose recalculation is switched off so the chosen
     * pose is kept. Flying is set for FLY and HOVER and walking for WALK. When setCurrentPoseType
     * is missing, the two other setters are tried.
     */
    private void applyPreviewPose(LivingEntity entity) {
        if (!(entity instanceof PokemonEntity pokemonEntity)) {
            return;
        }
        PoseType poseType = previewPoseType();
        invokeIfPresent(pokemonEntity, "setEnablePoseTypeRecalculation", boolean.class, false);
        invokeIfPresent(pokemonEntity, "setPokemonFlying", boolean.class, poseType == PoseType.FLY || poseType == PoseType.HOVER);
        invokeIfPresent(pokemonEntity, "setPokemonWalking", boolean.class, poseType == PoseType.WALK);
        if (!invokeIfPresent(pokemonEntity, "setCurrentPoseType", PoseType.class, poseType)) {
            invokeIfPresent(pokemonEntity, "setPoseType", PoseType.class, poseType);
            invokeIfPresent(pokemonEntity, "setPose", PoseType.class, poseType);
        }
        setPreviewPoseDataTracker(pokemonEntity, poseType);
    }

    /**
     * Null, blank and "AUTO" all map to STAND, and so does any name valueOf rejects. valueOf is
     * case-sensitive, so "walk" also gives STAND.
     */
    private PoseType previewPoseType() {
        if (pose == null || pose.isBlank() || "AUTO".equals(pose)) {
            return PoseType.STAND;
        }
        try {
            return PoseType.valueOf(pose);
        } catch (IllegalArgumentException ignored) {
            return PoseType.STAND;
        }
    }

    // Looks up the tracked pose accessor either as a static field or through its static getter
    private static void setPreviewPoseDataTracker(PokemonEntity entity, PoseType poseType) {
        try {
            Object tracked = null;
            try {
                var field = PokemonEntity.class.getDeclaredField("POSE_TYPE");
                field.setAccessible(true);
                tracked = field.get(null);
            } catch (Throwable ignored) {
                try {
                    var method = PokemonEntity.class.getMethod("getPOSE_TYPE");
                    tracked = method.invoke(null);
                } catch (Throwable ignoredToo) {
                }
            }
            // Only an object that really is a data accessor is written; the cast to PoseType is
            // unchecked.
            if (tracked instanceof EntityDataAccessor<?> trackedData) {
                entity.getEntityData().set((EntityDataAccessor<PoseType>) trackedData, poseType);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Fits the model to the box, applies the user scale and zoom, and then draws it through the
     * game's inventory entity renderer. The cast to PokemonEntity holds because previewEntity only
     * ever returns PokemonEntity instances.
     */
    private void renderEntityPreview(GuiGraphics context, int left, int top, int right, int bottom, LivingEntity entity) {
        applyPreviewPose(entity);
        if (entity instanceof PokemonEntity pokemonEntity) {
            syncPreviewAspects(pokemonEntity);
        }
        advancePreviewEntity(entity);
        int boxWidth = Math.max(1, right - left);
        int boxHeight = Math.max(1, bottom - top);
        float entityHeight = Math.max(0.5f, entity.getBbHeight());
        // Height is divided by the alpha scale factor and padded by 1.15. Example: box height 400,
        // entity height 1.0, factor 1 gives 400 / 1.15 = 347.
        int fitScale = Math.max(1, (int) (boxHeight / Math.max(0.75f, entityHeight / CobbleAlphaPokemon.scale(((PokemonEntity) entity).getPokemon().getForm(), draftData(0L).alpha()) * 1.15f)));
        // Capped by half the box width and kept within 16 to 88: a 300-pixel-wide box gives
        // min(347, 150) = 150, clamped to 88.
        int baseScale = clamp(Math.min(fitScale, boxWidth / 2), 16, 88);
        float requestedScale = parseScale(scaleField == null ? scaleText : scaleField.getValue());
        // Scale 1.0 and zoom 1.0 keep 88; the result is kept within 8 to 180 pixels.
        int renderScale = clamp((int) (baseScale * requestedScale * previewZoom), 8, 180);
        int centerX = left + boxWidth / 2;
        int centerY = top + boxHeight / 2;
        // The model's feet are kept at least max(8, scale / 4) below the top and max(8, scale /
        // 10) above the bottom; at scale 88 that is 22 and 8.
        int minBaseY = top + Math.max(8, renderScale / 4);
        int maxBaseY = bottom - Math.max(8, renderScale / 10);
        // When the box is too short for both margins, the whole box height is used instead.
        if (minBaseY > maxBaseY) {
            minBaseY = top;
            maxBaseY = bottom;
        }
        // Feet go 0.45 of the scaled height below centre: 1.0 * 88 * 0.45 = 39 pixels, then
        // clamped to the allowed range.
        int baseY = clamp((int) (centerY + entityHeight * renderScale * 0.45f), minBaseY, maxBaseY);
        // The half turn about Z matches the orientation the inventory renderer expects; pitch is
        // turned from degrees to radians before it is combined.
        Quaternionf rotation = new Quaternionf().rotateZ(3.1415927f);
        Quaternionf pitch = new Quaternionf().rotateX(previewPitch * 0.017453292f);
        rotation.mul(pitch);
        // The entity's own rotation and name visibility are saved, replaced with the preview
        // angles for the draw, and restored in finally even if rendering throws.
        float previousBodyYaw = entity.yBodyRot;
        float previousYaw = entity.getYRot();
        float previousPitch = entity.getXRot();
        float previousHeadYaw = entity.yHeadRot;
        float previousPrevHeadYaw = entity.yHeadRotO;
        boolean previousNameVisible = entity.isCustomNameVisible();
        try {
            entity.setCustomNameVisible(false);
            entity.yBodyRot = previewYaw;
            entity.setYRot(previewYaw);
            entity.setXRot(previewPitch);
            entity.yHeadRot = previewYaw;
            entity.yHeadRotO = previewYaw;
            InventoryScreen.renderEntityInInventory(context, centerX, baseY, renderScale, new Vector3f(), rotation, pitch, entity);
        } finally {
            entity.yBodyRot = previousBodyYaw;
            entity.setYRot(previousYaw);
            entity.setXRot(previousPitch);
            entity.yHeadRot = previousHeadYaw;
            entity.yHeadRotO = previousPrevHeadYaw;
            entity.setCustomNameVisible(previousNameVisible);
        }
    }

    /**
     * Draws 14 sparks that circle the box centre. Each spark is offset by a fixed angle step. The
     * 1.35 factor on the vertical angle keeps the paths from being circles. The pulse stays
     * between 0.44 and 0.92 of the radius.
     */
    private void drawPreviewShining(GuiGraphics context, int left, int top, int right, int bottom) {
        int boxWidth = Math.max(1, right - left);
        int boxHeight = Math.max(1, bottom - top);
        int centerX = left + boxWidth / 2;
        int centerY = top + boxHeight / 2;
        long time = System.currentTimeMillis();
        for (int i = 0; i < 14; i++) {
            double angle = time / 360.0 + i * 2.399963;
            double pulse = 0.68 + 0.24 * Math.sin(time / 180.0 + i);
            int x = centerX + (int) (Math.cos(angle) * boxWidth * 0.23 * pulse);
            int y = centerY + (int) (Math.sin(angle * 1.35) * boxHeight * 0.25 * pulse);
            // Every third spark (indexes 0, 3, 6, 9, 12) is white and the rest are pale yellow.
            drawSpark(context, x, y, i % 3 == 0 ? 0xFFFFFFFF : 0xFFFFF39A);
        }
    }

    /**
     * A 3 by 3 plus sign with a white centre pixel.
     */
    private static void drawSpark(GuiGraphics context, int x, int y, int color) {
        context.fill(x - 1, y, x + 2, y + 1, color);
        context.fill(x, y - 1, x + 1, y + 2, color);
        context.fill(x, y, x + 1, y + 1, 0xFFFFFFFF);
    }

    // Ticks the preview entity at the game's 50 ms rate, at most four ticks per frame
    private void advancePreviewEntity(LivingEntity entity) {
        long now = System.currentTimeMillis();
        if (lastPreviewTickMs == 0L) {
            lastPreviewTickMs = now;
        }
        // 130 ms since the last tick gives 2 ticks and advances the clock by 100 ms, keeping 30 ms
        // for later. After a long pause the backlog is worked off at most four ticks per frame.
        int steps = clamp((int) ((now - lastPreviewTickMs) / 50L), 0, 4);
        for (int i = 0; i < steps; i++) {
            try {
                // A tick that throws ends this frame's ticking, but the clock still advances by
                // all planned steps.
                entity.tick();
            } catch (Throwable ignored) {
                break;
            }
        }
        if (steps > 0) {
            lastPreviewTickMs += steps * 50L;
        }
        // tickCount is overwritten after ticking so it always equals wall-clock age, whatever
        // entity.tick() did to it.
        entity.tickCount = previewAge();
        replayPreviewAnimationIfNeeded(entity, now);
    }

    /**
     * Milliseconds since the screen opened, in 50 ms steps: 3.2 seconds gives 64.
     */
    private int previewAge() {
        return (int) Math.max(0L, (System.currentTimeMillis() - previewStartedAtMs) / 50L);
    }

    /**
     * Replays the chosen animation every 1400 ms. The time is stored only when a play succeeds, so
     * a failing call is tried again on the next frame.
     */
    private void replayPreviewAnimationIfNeeded(LivingEntity entity, long now) {
        if (animation == null || animation.isBlank()) {
            return;
        }
        if (now - lastPreviewAnimationMs >= 1400L && playEntityAnimation(entity)) {
            lastPreviewAnimationMs = now;
        }
    }

    /**
     * Choosing the species already selected does nothing. Aspects the new species does not offer
     * are dropped, and both caches are cleared. The old animation is kept only if the new species
     * still lists it, which works because the animation cache was just invalidated.
     */
    private void selectSpecies(CobbleNpcSpeciesIndex.Entry entry) {
        if (entry.id().equals(speciesId)) {
            return;
        }
        String previousAnimation = animation;
        speciesId = entry.id();
        selectedAspects.removeIf(aspect -> !entry.aspects().contains(aspect));
        speciesScroll = clamp(speciesScroll, 0, Math.max(0, speciesResults.size() - 1));
        clearPreviewCache();
        invalidateAnimationCache();
        if (previousAnimation != null && !previousAnimation.isBlank() && !animationOptions().contains(previousAnimation)) {
            animation = "";
        }
        ensurePoseAvailable();
        refreshButtonLabels();
    }

    /**
     * The nonce is the current time, so each press sends a value different from the stored one,
     * and the preview plays the animation locally too.
     */
    private void play() {
        long nonce = System.currentTimeMillis();
        previewPlayNonce = nonce;
        playPreviewAnimation();
        send(nonce);
    }

    /**
     * Without play, the NPC's stored nonce is resent unchanged, so applying other settings does
     * not trigger a replay.
     */
    private void send(boolean play) {
        send(play ? System.currentTimeMillis() : CobbleNpcData.fromNpc(npc).playNonce());
    }

    /**
     * The draft goes to the server as NBT together with the NPC's entity id.
     */
    private void send(long playNonce) {
        CobbleNpcData data = draftData(playNonce);
        ClientPlayNetworking.send(new CobbleNpcNetworking.UpdateNpcPayload(entityId, data.toNbt()));
    }

    /**
     * Always marked enabled. The scale comes from the live field once it exists and from scaleText
     * before the first init.
     */
    private CobbleNpcData draftData(long playNonce) {
        return new CobbleNpcData(true, speciesId, String.join(",", selectedAspects), shiny, shining, parseScale(scaleField == null ? scaleText : scaleField.getValue()), pose, animation, playNonce);
    }

    /**
     * Restores the enabled defaults and zoom, clears the search box, puts the default scale back
     * in its field, refreshes the list and caches, and sends the result at once.
     */
    private void reset() {
        loadFromData(CobbleNpcData.enabledDefaults());
        previewZoom = 1.0f;
        if (searchField != null) {
            searchField.setValue("");
        }
        if (scaleField != null) {
            scaleField.setValue(scaleText);
        }
        refreshSpeciesResults();
        clearPreviewCache();
        invalidateAnimationCache();
        refreshButtonLabels();
        send(false);
    }

    /**
     * Sends the plain defaults rather than the enabled ones and then closes the editor.
     */
    private void clear() {
        CobbleNpcData data = CobbleNpcData.defaults();
        ClientPlayNetworking.send(new CobbleNpcNetworking.UpdateNpcPayload(entityId, data.toNbt()));
        onClose();
    }

    /**
     * Besides the appearance, this resets search, paging and flyout state. The scale becomes text
     * through Float.toString, so 1.0f shows as "1.0".
     */
    private void loadFromData(CobbleNpcData data) {
        speciesId = data.species();
        selectedAspects.clear();
        selectedAspects.addAll(parseAspects(data.aspects()));
        shiny = data.shiny();
        shining = data.shining();
        pose = data.pose();
        animation = data.animation();
        scaleText = Float.toString(data.scale());
        searchQuery = "";
        speciesScroll = 0;
        speciesLabels.reset();
        speciesPageIndex = 0;
        flyout = Flyout.NONE;
        flyoutScroll = 0;
        flyoutLabels.reset();
    }

    /**
     * The pose list is built by briefly setting flyout to POSE so flyoutOptions returns poses,
     * then setting it back to NONE before the menu opens under the pose button. For the other
     * kinds, choosing the open flyout again closes it, and the flyout search field gets focus
     * after the rebuild.
     */
    private void toggleFlyout(Flyout target) {
        if (target == Flyout.POSE) {
            // Poses open as a drop-down menu instead of the flyout panel
            flyoutSearchQuery = "";
            flyout = Flyout.POSE;
            List<Option> values = flyoutOptions();
            flyout = Flyout.NONE;
            EditorChoiceMenu.openAt(this, font, poseButton.getX(), poseButton.getY(), poseButton.getWidth(), values.stream().map(option -> new EditorChoiceMenu.Option(option.value(), option.label())).toList(), pose, editorWidth(), editorHeight(), renderScale(), value -> {
                pose = value;
                applyPreviewPose(previewEntity());
                refreshButtonLabels();
            });
            return;
        }
        flyout = flyout == target ? Flyout.NONE : target;
        if (flyout != Flyout.NONE) {
            flyoutScroll = 0;
            flyoutLabels.reset();
        }
        flyoutSearchQuery = "";
        init();
        if (flyoutSearchField != null) {
            setInitialFocus(flyoutSearchField);
        }
    }

    /**
     * Asks for the page at pageIndex * 20. The page index is then taken from the offset the index
     * returns, so offset 40 gives page 2. Scroll is clamped so it never passes the rows that fit.
     */
    private void refreshSpeciesResults() {
        speciesCatalog = CobbleNpcSpeciesIndex.get();
        CobbleNpcSpeciesIndex.Page page = speciesCatalog.findSpeciesPage(searchQuery, selectedGenerations, selectedTypes, speciesPageIndex * SPECIES_PAGE_SIZE, SPECIES_PAGE_SIZE);
        speciesResults = page.entries();
        speciesTotal = page.total();
        speciesPageIndex = page.offset() / SPECIES_PAGE_SIZE;
        int visible = visibleSpeciesRows(layout());
        speciesScroll = clamp(speciesScroll, 0, Math.max(0, speciesResults.size() - visible));
        updateSpeciesPageButtons();
    }

    /**
     * Refreshes the results when the index object has been replaced since the last query.
     */
    @Override
    public void tick() {
        super.tick();
        if (speciesCatalog != CobbleNpcSpeciesIndex.get()) {
            refreshSpeciesResults();
        }
    }

    /**
     * Total 45 gives maxPage (45 - 1) / 20 = 2, so pages 0 to 2; with no results only page 0
     * exists and both directions do nothing.
     */
    private void changeSpeciesPage(int direction) {
        int maxPage = speciesTotal == 0 ? 0 : (speciesTotal - 1) / SPECIES_PAGE_SIZE;
        int next = clamp(speciesPageIndex + direction, 0, maxPage);
        if (next == speciesPageIndex) {
            return;
        }
        speciesPageIndex = next;
        speciesScroll = 0;
        speciesLabels.reset();
        refreshSpeciesResults();
    }

    private void updateSpeciesPageButtons() {
        if (speciesPrevious != null) speciesPrevious.active = speciesPageIndex > 0;
        // Page 1 of 45 results: 2 * 20 = 40 < 45, so Next is active; on page 2, 60 < 45 is false.
        if (speciesNext != null) speciesNext.active = (speciesPageIndex + 1) * SPECIES_PAGE_SIZE < speciesTotal;
    }

    private int visibleSpeciesRows(Layout layout) {
        return Math.max(1, (layout.listH - 26) / SPECIES_ROW_HEIGHT);
    }

    /**
     * Each button may be null before the first init, so every update checks for null.
     */
    private void refreshButtonLabels() {
        if (shinyButton != null) shinyButton.setMessage(shinyText());
        if (shiningButton != null) shiningButton.setMessage(shiningText());
        if (poseButton != null) poseButton.setMessage(poseText());
        if (aspectButton != null) aspectButton.setMessage(aspectText());
        if (animationButton != null) animationButton.setMessage(animationText());
        if (filterButton != null) {
            filterButton.setMessage(filterButtonText());
        }
    }

    /**
     * A blank or null pose becomes "AUTO", which previewPoseType draws as STAND.
     */
    private void ensurePoseAvailable() {
        if (pose == null || pose.isBlank()) {
            pose = "AUTO";
        }
    }

    private int activeFilterCount() {
        return selectedGenerations.size() + selectedTypes.size();
    }

    private Component filterButtonText() {
        int count = activeFilterCount();
        return count == 0 ? Component.translatable("screen.cobble_npc.appearance.filter") : Component.translatable("screen.cobble_npc.appearance.filter.active", count);
    }

    private Component shinyText() {
        return Component.translatable("screen.cobble_npc.trainer.shiny");
    }

    private Component shiningText() {
        return Component.translatable("screen.cobble_npc.trainer.shining");
    }

    private Component poseText() {
        return Component.literal(pose);
    }

    private Component aspectText() {
        return selectedAspects.isEmpty() ? Component.translatable("screen.cobble_npc.trainer.none") : Component.literal(String.join(", ", selectedAspects));
    }

    private Component animationText() {
        return animation == null || animation.isBlank() ? Component.translatable("screen.cobble_npc.trainer.none") : Component.literal(animation);
    }

    private CobbleNpcSpeciesIndex.Entry selectedEntry() {
        return CobbleNpcSpeciesIndex.get().byId(speciesId);
    }

    /**
     * Valid dex numbers get a prefix, so dex 25 shows "[25] " before the name; 0, negatives and
     * 9999 or more show the name only.
     */
    private String simpleSpeciesLabel(CobbleNpcSpeciesIndex.Entry entry) {
        if (entry.dex() <= 0 || entry.dex() >= 9999) return entry.display();
        return "[" + entry.dex() + "] " + entry.display();
    }

    /**
     * The width depends on the flyout kind and is capped by the editor width: editorWidth 500
     * gives min(420, max(260, 404)) = 404 for filters. Height 400 gives min(260, max(170, 304)) =
     * 260. The box is centred.
     */
    private FlyoutBox flyoutBox(Layout layout) {
        int requestedWidth = flyout == Flyout.FILTER ? 420 : (flyout == Flyout.ANIMATION ? 380 : 340);
        int boxW = Math.min(requestedWidth, Math.max(260, editorWidth() - 96));
        int boxH = Math.min(260, Math.max(170, editorHeight() - 96));
        int boxX = (editorWidth() - boxW) / 2;
        int boxY = (editorHeight() - boxH) / 2;
        return new FlyoutBox(boxX, boxY, boxW, boxH);
    }

    private String flyoutTitle() {
        return switch (flyout) {
            case NONE -> "";
            case POSE -> Component.translatable("screen.cobble_npc.appearance.select_pose").getString();
            case ASPECT -> Component.translatable("screen.cobble_npc.appearance.select_aspect").getString();
            case ANIMATION -> Component.translatable("screen.cobble_npc.appearance.select_animation").getString();
            case FILTER -> Component.translatable("screen.cobble_npc.appearance.filter.title").getString();
        };
    }

    /**
     * Example: editor 1000 by 600 gives a 972 by 572 panel at (14, 14) and inner width 972 - 36 -
     * 28 = 908. The list takes clamp(217, 180, 250) = 217 and details clamp(227, 220, 290) = 227.
     * The preview takes the remaining 464 but never less than 260.
     */
    private Layout layout() {
        int panelW = Math.min(1180, Math.max(760, editorWidth() - 28));
        int panelH = Math.min(620, Math.max(420, editorHeight() - 28));
        int left = (editorWidth() - panelW) / 2;
        int top = (editorHeight() - panelH) / 2;
        int right = left + panelW;
        int bottom = top + panelH;
        int margin = 18;
        int gap = 14;
        int innerW = panelW - margin * 2 - gap * 2;
        int listW = clamp((int) (innerW * 0.24f), 180, 250);
        int detailW = clamp((int) (innerW * 0.25f), 220, 290);
        int previewW = Math.max(260, innerW - listW - detailW);
        int listX = left + margin;
        int searchY = top + 52;
        int listY = searchY + 28;
        int listH = bottom - listY - 18;
        int previewX = listX + listW + gap;
        int previewY = top + 42;
        int previewH = bottom - previewY - 18;
        int detailX = previewX + previewW + gap;
        // Right-column rows: settings 88 pixels below the preview top, controls 28 below that, and
        // actions 186 below the controls.
        int settingsY = previewY + 88;
        int controlsY = settingsY + 28;
        int actionsY = controlsY + 186;
        return new Layout(left, top, right, bottom, panelW, panelH, listX, searchY, listY, listW, listH, detailX, detailW, previewX, previewY, previewW, previewH, settingsY, controlsY, actionsY);
    }

    /**
     * Scale for the whole editor, derived from the window size through AddonEditorViewport;
     * editorWidth and editorHeight give the size of the space drawn before scaling.
     */
    private double renderScale() {
        return AddonEditorViewport.renderScale(this.width, this.height);
    }

    private int editorWidth() {
        return AddonEditorViewport.editorWidth(this.width, renderScale());
    }

    private int editorHeight() {
        return AddonEditorViewport.editorHeight(this.height, renderScale());
    }

    private void drawScrollBar(GuiGraphics context, int x, int y, int barWidth, int barHeight, int total, int visible, int scroll) {
        DrmEditorUi.scrollbar(context, x, y, barWidth, barHeight, total, visible, scroll);
    }

    /**
     * Besides dropping entities, this zeroes the tick and animation clocks, so the next entity
     * starts ticking fresh and replays its animation at once.
     */
    private void clearPreviewCache() {
        previewEntities.clear();
        previewStatus = "";
        previewPlayNonce = 0L;
        lastPreviewTickMs = 0L;
        lastPreviewAnimationMs = 0L;
    }

    private void playPreviewAnimation() {
        if (animation == null || animation.isBlank()) {
            return;
        }
        LivingEntity entity = previewEntity();
        if (entity != null && playEntityAnimation(entity)) {
            lastPreviewAnimationMs = System.currentTimeMillis();
        }
    }

    /**
     * The name is trimmed. The two-argument playAnimation(String, List) is tried with an empty
     * list first, then the single-argument form.
     */
    private boolean playEntityAnimation(LivingEntity entity) {
        if (entity == null || animation == null || animation.isBlank()) {
            return false;
        }
        String value = animation.trim();
        if (invokeIfPresent(entity, "playAnimation", String.class, List.class, value, List.of())) {
            return true;
        }
        return invokeIfPresent(entity, "playAnimation", String.class, value);
    }

    // Calls a public method reflectively; returns false when it is missing or fails
    private static boolean invokeIfPresent(Object target, String name, Class<?> parameterType, Object argument) {
        try {
            var method = target.getClass().getMethod(name, parameterType);
            method.invoke(target, argument);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Same as the one-argument form for methods taking two parameters; getMethod finds only public
     * methods, including inherited ones.
     */
    private static boolean invokeIfPresent(Object target, String name, Class<?> firstParameterType, Class<?> secondParameterType, Object firstArgument, Object secondArgument) {
        try {
            var method = target.getClass().getMethod(name, firstParameterType, secondParameterType);
            method.invoke(target, firstArgument, secondArgument);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean invokeIfPresent(Object target, String name) {
        try {
            var method = target.getClass().getMethod(name);
            method.invoke(target);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void invalidateAnimationCache() {
        animationCacheKey = "";
        animationCache = List.of();
    }

    /**
     * Null, blank or a lone "-" give an empty list.
     */
    private static List<String> parseAspects(String value) {
        if (value == null || value.isBlank() || "-".equals(value.trim())) {
            return new ArrayList<>();
        }
        LinkedHashSet<String> values = new LinkedHashSet<>();
        // Tokens are trimmed, lower-cased, stripped of spaces and de-duplicated, keeping first
        // order. Example: "Alpha, dusk_form, alpha" gives [alpha, dusk_form].
        Arrays.stream(value.split(",")).map(part -> part.trim().toLowerCase(Locale.ROOT).replace(" ", "")).filter(part -> !part.isBlank()).forEach(values::add);
        return new ArrayList<>(values);
    }

    /**
     * Trims, lower-cases and removes spaces, underscores and hyphens, so "Gen_4" becomes "gen4";
     * null becomes "".
     */
    private static String normalizeToken(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "").replace("-", "");
    }

    /**
     * "gen4" gives 4; text that does not start with "gen" after normalizing, or has a non-number
     * after it, gives 0.
     */
    private static int generationNumber(String value) {
        String clean = normalizeToken(value);
        if (!clean.startsWith("gen")) {
            return 0;
        }
        try {
            return Integer.parseInt(clean.substring(3));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Turns separators into spaces and capitalizes the first letter: "dusk_form" becomes "Dusk
     * form".
     */
    private static String label(String value) {
        if (value == null || value.isBlank()) {
            return Component.translatable("screen.cobble_npc.trainer.none").getString();
        }
        String clean = value.replace('_', ' ').replace('-', ' ');
        return Character.toUpperCase(clean.charAt(0)) + clean.substring(1);
    }

    /**
     * The box includes its left and top edges but not its right and bottom ones.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int boxWidth, int boxHeight) {
        return mouseX >= x && mouseX < x + boxWidth && mouseY >= y && mouseY < y + boxHeight;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * "2.5" gives 2.5, "50" is capped at 12 and "0" raised to 0.05. Text that does not parse gives
     * 1.0, and so do NaN or infinite values.
     */
    private float parseScale(String value) {
        try {
            float parsed = Float.parseFloat(value.trim());
            if (!Float.isFinite(parsed)) {
                return 1.0f;
            }
            return Math.max(0.05f, Math.min(12.0f, parsed));
        } catch (NumberFormatException ignored) {
            return 1.0f;
        }
    }

    /**
     * NONE means no panel is open; POSE is only set for a moment inside toggleFlyout, since poses
     * use the drop-down menu.
     */
    private enum Flyout {
        NONE,
        POSE,
        ASPECT,
        ANIMATION,
        FILTER
    }

    /**
     * value is what gets stored and matched, label is what is drawn; the flyout search checks
     * both.
     */
    private record Option(String value, String label) {
    }

    private record FlyoutBox(int x, int y, int width, int height) {
    }

    private record Layout(int left, int top, int right, int bottom, int panelW, int panelH, int listX, int searchY, int listY, int listW, int listH, int detailX, int detailW, int previewX, int previewY, int previewW, int previewH, int settingsY, int controlsY, int actionsY) {
    }

    /**
     * The choice menu gets keys and typed characters before the screen's widgets.
     */
    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        return EditorChoiceMenu.key(this, key) || super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        return EditorChoiceMenu.character(this) || super.charTyped(chr, modifiers);
    }

    /**
     * Closes any open choice menu when the screen is removed.
     */
    @Override
    public void removed() {
        EditorChoiceMenu.close(this);
        super.removed();
    }
}
