/*
 * Edits one Pokémon slot of trainer data on the client. It keeps a working copy in `value` and
 * hands it to the `onSave` consumer on save or on a picker choice. It runs in two modes. The full
 * editor has setting rows, a level field, shiny and alpha switches and four move rows, and it can
 * open a picker flyout over itself. Picker-only mode, entered through `openPicker`, shows just the
 * flyout over the parent screen. Picker lists come in pages of `PAGE_SIZE` entries and are cached
 * under a key built from every input that shapes the list. Drawing is scaled by `scale()`, and
 * each mouse handler converts screen coordinates into editor units before hit-testing.
 */
package net.pelrevel.cobblenpc.client;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.CobbleAlphaPokemon;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.EditorSettingRowLayout;
import net.pelrevel.cobblenpc.util.BoundedPage;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Widget labels are read from `value` when `init` builds them, so every change to `value` or to
 * picker state is followed by `init` (or an in-place update) to keep the widgets current.
 */
final class CobblePokemonSlotEditorScreen extends Screen {
    /**
     * Entries per picker page; `entries`, `changePage` and `updatePageButtons` all use it for
     * offsets and page limits.
     */
    private static final int PAGE_SIZE = 20;
    private final Screen parent;
    private final Consumer<CobbleTrainerData.PokemonSlot> onSave;
    /**
     * Cleared after every change to `value` and again in `onClose`; `tick` and `renderEditor`
     * drive it with the current slot.
     */
    private final CobblePokemonPreview preview;
    /**
     * The same set instance is given to `pokemonFilters`, so the flyout edits it directly; its
     * contents are part of the page cache key and it is emptied each time a list picker opens.
     */
    private final Set<String> moveTypes;
    private final Set<Integer> moveGenerations;
    private final PokemonFilterFlyout pokemonFilters;
    /**
     * Set only by `openPicker`. In this mode `init` builds just the picker widgets, `render` draws
     * the parent underneath, a choice saves and closes, and `closePicker` leaves the screen.
     */
    private boolean pickerOnly;
    /**
     * Kept outside the search box so the typed query survives the box being recreated by `init`.
     */
    private String pickerQuery;
    private CobbleTrainerData.PokemonSlot value;
    private EditBox level;
    private EditBox pickerSearch;
    private Button filterButton;
    private Button pickerCloseButton;
    private Button pickerPrevious;
    private Button pickerNext;
    /**
     * The field whose picker is open, or null when none is; while non-null, editor widgets get no
     * hover and clicks go only to the picker.
     */
    private CobblePokemonSlotEditorModel.Field picker;
    /**
     * Index of the move being edited for the MOVE picker, and -1 for every other field.
     */
    private int moveSlot;
    /**
     * Scroll offset of the current page's list; `drawPicker` clamps it each frame, and the wheel
     * moves it by 30 per notch.
     */
    private int pickerScroll;
    private boolean pickerScrollbarDragging;
    /**
     * Distance from the thumb's top to the point where the drag began, so the thumb keeps its
     * position under the mouse while dragged.
     */
    private int pickerScrollbarGrab;

    /**
     * The track area here (inset 14, top 72, height box height minus 112) must match the list area
     * used by `drawPicker`, `entryIndex` and `mouseScrolled`. Calling `entries()` here may rebuild
     * the cached page.
     */
    private DrmEditorScrollBar.Metrics pickerBar() {
        final var b = this.pickerBox();
        return CobblePokemonPickerUi.scrollbar(
            this.font,
            b.x + 14,
            b.y + 72,
            b.w - 28,
            b.h - 112,
            this.pickerScroll,
            this.entries());
    }

    /**
     * An empty string marks the cache as invalid; a built key always contains "|", so it can never
     * equal "".
     */
    private String pickerPageCacheKey;
    private List<CobbleTrainerIndex.PickerEntry> pickerPageEntries;
    private int pickerPageIndex;
    /**
     * Match count over all pages as reported by the page collector; `changePage` and
     * `updatePageButtons` use it to bound paging.
     */
    private int pickerTotal;
    /**
     * Controls the filter flyout for both the move and the species pickers; while it is true,
     * picker mouse input goes to `pokemonFilters`.
     */
    private boolean moveFilterOpen;

    /**
     * A null slot is replaced by the defaults and a null callback by a no-op, so the rest of the
     * class never checks either one for null.
     */
    CobblePokemonSlotEditorScreen(
        final Screen parent,
        final CobbleTrainerData.PokemonSlot value,
        final Consumer<CobbleTrainerData.PokemonSlot> onSave
    ) {
        super(Component.translatable("screen.cobble_npc.pokemon_slot.title"));
        this.preview = new CobblePokemonPreview();
        this.moveTypes = new LinkedHashSet<>();
        this.moveGenerations = new LinkedHashSet<>();
        this.pokemonFilters = new PokemonFilterFlyout(this.moveTypes, this.moveGenerations);
        this.pickerQuery = "";
        this.moveSlot = -1;
        this.pickerPageCacheKey = "";
        this.pickerPageEntries = List.of();
        this.parent = parent;
        this.value = value == null ? CobbleTrainerData.PokemonSlot.defaults() : value;
        this.onSave = onSave == null ? ignored -> {} : onSave;
    }

    /**
     * Opens one picker without the full editor. GENDER shows a choice menu on the parent at fixed
     * coordinates (24, 100, width 140) and applies the choice through `apply`. Every other field
     * opens a picker-only screen whose save callback is `onSelected`.
     */
    static void openPicker(
        final Screen parent,
        final CobbleTrainerData.PokemonSlot value,
        final CobblePokemonSlotEditorModel.Field field,
        final int moveSlot,
        final Consumer<CobbleTrainerData.PokemonSlot> onSelected
    ) {
        if (field == CobblePokemonSlotEditorModel.Field.GENDER) {
            final var font = Minecraft.getInstance().font;
            // No screen of its own exists in the GENDER path, so the scale and editor size come
            // from the parent's dimensions.
            final var scale = AddonEditorViewport.renderScale(parent.width, parent.height);
            final var options = CobblePokemonSlotEditorModel.entries(field, value).stream()
                .map(entry -> new EditorChoiceMenu.Option(entry.value(), entry.label()))
                .toList();
            EditorChoiceMenu.openAt(
                parent, font, 24, 100, 140, options,
                value.gender(),
                AddonEditorViewport.editorWidth(parent.width, scale),
                AddonEditorViewport.editorHeight(parent.height, scale), scale,
                id -> onSelected.accept(
                    CobblePokemonSlotEditorModel.apply(value, field, id, moveSlot)));
            return;
        }
        // `onSelected` becomes `onSave`, so `choose` passes the updated slot to the caller right
        // after applying the selection.
        final var screen = new CobblePokemonSlotEditorScreen(parent, value, onSelected);
        screen.pickerOnly = true;
        screen.picker = field;
        screen.moveSlot = moveSlot;
        Minecraft.getInstance().setScreen(screen);
    }

    /**
     * Only the MOVE and SPECIES pickers get the filter button and run entries through
     * `pokemonFilters.matches`.
     */
    private boolean filterable() {
        return this.picker == CobblePokemonSlotEditorModel.Field.MOVE
            || this.picker == CobblePokemonSlotEditorModel.Field.SPECIES;
    }

    private boolean speciesPicker() {
        return this.picker == CobblePokemonSlotEditorModel.Field.SPECIES;
    }

    @Override
    protected void init() {
        // All picker widget references are reset before rebuilding. The drawing and click code
        // check each one for null, so a widget from an earlier layout can never be drawn or
        // clicked after a mode change.
        this.clearWidgets();
        this.pickerSearch = null;
        this.filterButton = null;
        this.pickerCloseButton = null;
        this.pickerPrevious = null;
        this.pickerNext = null;
        if (this.pickerOnly) {
            this.addPickerWidgets();
            return;
        }
        DrmEditorUi.addNavigation(this, this::toolbar, this::commitLevel);
        this.toolbar(
            146,
            DrmUiSkinRenderer.ToolbarIcon.SAVE,
            this.tr("screen.cobble_npc.pokemon_slot.save"),
            b -> this.saveAndClose());
        this.button(
            228,
            16,
            84,
            this.tr("screen.cobble_npc.pokemon_slot.cancel"),
            b -> this.onClose());

        // Settings are laid out in two columns of width `half` with a 16-pixel gap. For example,
        // settingsW 420 gives width 396, half 190, and the right column at x + 206.
        final var layout = this.layout();
        final var x = layout.settingsX + 12;
        final var width = layout.settingsW - 24;
        final var half = (width - 16) / 2;
        final var right = x + half + 16;
        final var rowLayout = EditorSettingRowLayout.of(x, half);
        final var labelWidth = rowLayout.controlOffset();

        this.settingButton(
            x,
            88,
            half,
            this.tr("screen.cobble_npc.trainer.species"),
            this.speciesText(),
            b -> this.open(CobblePokemonSlotEditorModel.Field.SPECIES, -1));
        // The level box holds at most 3 characters and starts from `value.level()`; `commitLevel`
        // reads it back into `value`.
        this.level = this.field(
            right + labelWidth,
            88,
            56,
            3,
            Integer.toString(this.value.level()));
        this.switchButton(
            right,
            184,
            labelWidth + 36,
            this.tr("screen.cobble_npc.trainer.shiny"),
            () -> this.value.shiny(),
            b -> {
                // The typed level is committed before `init` recreates the level box from `value`;
                // without this an unsaved level edit would be lost.
                this.commitLevel();
                this.value = CobblePokemonSlotEditorModel.withShiny(
                    this.value, !this.value.shiny());
                this.preview.clear();
                this.init();
            });
        this.settingButton(
            x,
            120,
            half,
            this.tr("screen.cobble_npc.trainer.form"),
            this.valueText(this.value.form()),
            b -> this.open(CobblePokemonSlotEditorModel.Field.FORM, -1));
        this.settingButton(
            right,
            120,
            half,
            this.tr("screen.cobble_npc.trainer.aspects"),
            this.valueText(this.value.aspects()),
            b -> this.open(CobblePokemonSlotEditorModel.Field.ASPECT, -1));
        this.settingButton(
            x,
            152,
            half,
            this.tr("screen.cobble_npc.trainer.nature"),
            this.valueText(this.value.nature()),
            b -> this.open(CobblePokemonSlotEditorModel.Field.NATURE, -1));
        this.settingButton(
            right,
            152,
            half,
            this.tr("screen.cobble_npc.trainer.ability"),
            this.valueText(this.value.ability()),
            b -> this.open(CobblePokemonSlotEditorModel.Field.ABILITY, -1));
        this.settingButton(
            x,
            184,
            half,
            this.tr("screen.cobble_npc.trainer.gender"),
            this.valueText(this.label(
                CobblePokemonSlotEditorModel.Field.GENDER,
                this.value.gender())),
            b -> this.open(CobblePokemonSlotEditorModel.Field.GENDER, -1));
        this.settingButton(
            x,
            216,
            half,
            this.tr("screen.cobble_npc.trainer.held_item"),
            this.valueText(this.label(
                CobblePokemonSlotEditorModel.Field.HELD_ITEM,
                this.value.heldItem())),
            b -> this.open(CobblePokemonSlotEditorModel.Field.HELD_ITEM, -1));
        this.settingButton(
            right,
            216,
            half,
            this.tr("screen.cobble_npc.trainer.pokeball"),
            this.valueText(this.label(
                CobblePokemonSlotEditorModel.Field.POKEBALL,
                this.value.pokeball())),
            b -> this.open(CobblePokemonSlotEditorModel.Field.POKEBALL, -1));

        // The alpha switch reads its state from the aspects string and toggles the "alpha" aspect,
        // and it is inactive when `CobbleAlphaPokemon.supported()` is false.
        final var alphaButton = this.switchButton(
            right,
            248,
            labelWidth + 36,
            this.tr("screen.cobble_npc.alpha"),
            () -> CobbleAlphaPokemon.selected(this.value.aspects()),
            b -> {
                this.commitLevel();
                this.value = CobblePokemonSlotEditorModel.toggleAspect(this.value, "alpha");
                this.preview.clear();
                this.init();
            });
        alphaButton.active = CobbleAlphaPokemon.supported();

        // Lays the four move rows out as a 2×2 grid. For example, i = 3 gives bx = x + half + 16
        // and by = 318 + 32 = 350, and the row opens the MOVE picker for slot 3.
        for (var i = 0; i < 4; i++) {
            final var slot = i;
            final var bx = x + i % 2 * (half + 16);
            final var by = 318 + i / 2 * 32;
            this.addRenderableWidget(DrmEditorUi.moveRow(
                bx,
                by,
                half,
                this.tr("screen.cobble_npc.setting.move_slot", i + 1),
                this.moveText(i),
                b -> this.open(CobblePokemonSlotEditorModel.Field.MOVE, slot)));
        }
        // Re-adds the flyout widgets when `init` runs while a picker is open, such as after a
        // resize or a switch toggle.
        if (this.picker != null) {
            this.addPickerWidgets();
        }
    }

    /**
     * The search box gives up 78 pixels to the filter button when the picker is filterable; with
     * box width 430 it is 430 - 32 - 78 = 320 wide.
     */
    private void addPickerWidgets() {
        final var box = this.pickerBox();
        final var filterW = this.filterable() ? 78 : 0;
        this.pickerSearch = this.field(
            box.x + 16, box.y + 40, box.w - 32 - filterW, 96, this.pickerQuery);
        this.pickerSearch.setHint(this.tr(
            "screen.cobble_npc.trainer.picker.search"));
        // Each edit goes back to page 0 at the top and invalidates the cache, so the next
        // `entries()` call re-filters from the first page.
        this.pickerSearch.setResponder(v -> {
            this.pickerQuery = v;
            this.pickerScroll = 0;
            this.pickerPageIndex = 0;
            this.invalidatePickerPage();
        });
        if (this.filterable()) {
            // Toggling the filter flyout calls `init`, so the flyout widgets are built or dropped.
            this.filterButton = this.button(
                box.x + box.w - 86, box.y + 39, 70, this.filterText(), b -> {
                    this.moveFilterOpen = !this.moveFilterOpen;
                    this.init();
                });
            if (this.moveFilterOpen) {
                // The flyout registers its widgets through `addRenderableWidget`, reports changes
                // through `pickerFiltersChanged`, and its close callback rebuilds the screen and
                // returns focus to the search box.
                this.pokemonFilters.build(
                    this, this.font, this.editorWidth(), this.editorHeight(),
                    box.x, box.y, box.w, this.speciesPicker(),
                    this::addRenderableWidget, this::pickerFiltersChanged,
                    () -> {
                        this.moveFilterOpen = false;
                        this.init();
                        if (this.pickerSearch != null) {
                            this.setFocused(this.pickerSearch);
                        }
                    });
            }
        }
        this.pickerCloseButton = this.button(
            box.x + box.w - 70,
            box.y + 12,
            54,
            this.tr("screen.cobble_npc.trainer.picker.close"),
            b -> this.closePicker());
        // Each pager button is at most 92 wide. For example, box width 430 gives min(92, 195) =
        // 92, and box width 150 gives 55.
        final var pagerWidth = Math.min(92, (box.w - 40) / 2);
        final var pagerY = box.y + box.h - 28;
        this.pickerPrevious = this.button(
            box.x + 14,
            pagerY,
            pagerWidth,
            this.tr("screen.cobble_npc.trainer.advanced.previous"),
            b -> this.changePage(-1));
        this.pickerNext = this.button(
            box.x + box.w - 14 - pagerWidth,
            pagerY,
            pagerWidth,
            this.tr("screen.cobble_npc.trainer.advanced.next"),
            b -> this.changePage(1));
        // `entries()` runs first so `pickerTotal` is filled before `updatePageButtons` reads it.
        this.entries();
        this.updatePageButtons();
    }

    /**
     * Called by the filter flyout. It resets paging and refreshes the list and the button caption
     * in place, without `init`, so the open flyout is left as it is.
     */
    private void pickerFiltersChanged() {
        this.pickerPageIndex = 0;
        this.pickerScroll = 0;
        this.invalidatePickerPage();
        this.entries();
        this.updatePageButtons();
        if (this.filterButton != null) {
            this.filterButton.setMessage(this.filterText());
        }
    }

    /**
     * Commits the level first because every branch ends up rebuilding widgets from `value`. GENDER
     * uses a choice menu; an id with no matching entry becomes null, and `choose` ignores null.
     * HELD_ITEM uses the shared item picker and writes the result straight into `value`.
     */
    private void open(final CobblePokemonSlotEditorModel.Field field, final int slot) {
        this.commitLevel();
        if (field == CobblePokemonSlotEditorModel.Field.GENDER) {
            final var options = CobblePokemonSlotEditorModel.entries(field, this.value);
            EditorChoiceMenu.open(
                this, this.font,
                options.stream()
                    .map(entry -> new EditorChoiceMenu.Option(entry.value(), entry.label()))
                    .toList(),
                this.value.gender(), this.editorWidth(), this.editorHeight(), this.scale(),
                id -> {
                    this.picker = field;
                    this.moveSlot = slot;
                    this.choose(options.stream()
                        .filter(entry -> entry.value().equals(id))
                        .findFirst()
                        .orElse(null));
                });
            return;
        }
        if (field == CobblePokemonSlotEditorModel.Field.HELD_ITEM) {
            DochiRpgMakerClientApi.openItemPicker(
                this, this.value.heldItem(),
                itemId -> {
                    this.value = CobblePokemonSlotEditorModel.withHeldItem(this.value, itemId);
                    this.preview.clear();
                    this.init();
                });
            return;
        }
        // Query, filters and paging are reset on every list-picker open, so one picker's search or
        // filters never carry over to the next.
        this.pickerQuery = "";
        this.pokemonFilters.reset();
        this.moveTypes.clear();
        this.moveGenerations.clear();
        this.picker = field;
        this.moveSlot = slot;
        this.pickerScroll = 0;
        this.pickerPageIndex = 0;
        this.invalidatePickerPage();
        this.moveFilterOpen = false;
        this.init();
    }

    /**
     * In picker-only mode there is no editor to go back to, so closing the picker closes the
     * screen.
     */
    private void closePicker() {
        if (this.pickerOnly) {
            this.onClose();
            return;
        }
        this.pickerScrollbarDragging = false;
        this.picker = null;
        this.moveSlot = -1;
        this.moveFilterOpen = false;
        this.pickerPageIndex = 0;
        this.invalidatePickerPage();
        this.init();
    }

    /**
     * Applies the entry to `value` through the model. An ASPECT choice keeps the picker open and
     * only rebuilds, so several aspects can be toggled in one visit. Any other field closes the
     * picker.
     */
    private void choose(final CobbleTrainerIndex.PickerEntry entry) {
        if (this.picker != null && entry != null) {
            this.value = CobblePokemonSlotEditorModel.apply(
                this.value, this.picker, entry.value(), this.moveSlot);
            this.preview.clear();
            if (this.pickerOnly) {
                this.onSave.accept(this.value);
                this.onClose();
                return;
            }
            if (this.picker == CobblePokemonSlotEditorModel.Field.ASPECT) {
                this.init();
                return;
            }
            this.closePicker();
        }
    }

    /**
     * Returns the current page of matching entries, filtered by search text and, for MOVE and
     * SPECIES, by `pokemonFilters`. It rebuilds only when some input to the key changes.
     */
    private List<CobbleTrainerIndex.PickerEntry> entries() {
        if (this.picker == null) {
            return List.of();
        }
        // Reads the live search box rather than `pickerQuery`, and uses an empty search when no
        // box exists.
        final var search = this.pickerSearch == null ? "" : this.pickerSearch.getValue();
        // The learnset revision is in the key only for MOVE, so new learnset data refreshes the
        // move list; other pickers use 0.
        final var learnsetRevision = this.picker == CobblePokemonSlotEditorModel.Field.MOVE
            ? PokemonLearnsetClient.revision(this.value)
            : 0;
        final var cacheKey =
            this.picker
                + "|" + this.pickerPageIndex
                + "|" + search
                + "|" + this.value.species()
                + "|" + this.value.form()
                + "|" + this.value.aspects()
                + "|" + this.currentPickerValue()
                + "|" + this.moveTypes
                + "|" + this.moveGenerations
                + "|" + learnsetRevision
                + "|" + CobbleTrainerIndex.revision();
        if (cacheKey.equals(this.pickerPageCacheKey)) {
            return this.pickerPageEntries;
        }
        // Asks for entries starting at page × 20. For example, page 2 starts at offset 40.
        final var page = BoundedPage.collect(
            CobblePokemonSlotEditorModel.entries(this.picker, this.value),
            this.pickerPageIndex * PAGE_SIZE,
            PAGE_SIZE,
            PAGE_SIZE,
            entry -> entry.matches(search)
                && (!this.filterable() || this.pokemonFilters.matches(this.speciesPicker(), entry)));
        this.pickerTotal = page.total();
        // The page index is rewritten from the offset the collector returned, and the key below is
        // built with that index. A following call with the same state then matches the cache even
        // if the index moved.
        this.pickerPageIndex = page.offset() / PAGE_SIZE;
        this.pickerPageEntries = page.values();
        this.pickerPageCacheKey =
            this.picker
                + "|" + this.pickerPageIndex
                + "|" + search
                + "|" + this.value.species()
                + "|" + this.value.form()
                + "|" + this.value.aspects()
                + "|" + this.currentPickerValue()
                + "|" + this.moveTypes
                + "|" + this.moveGenerations
                + "|" + learnsetRevision
                + "|" + CobbleTrainerIndex.revision();
        return this.pickerPageEntries;
    }

    /**
     * Gives the slot's current value for the open field; a MOVE slot outside the moves list yields
     * "".
     */
    private String currentPickerValue() {
        if (this.picker == null) {
            return "";
        }
        return switch (this.picker) {
            case SPECIES -> this.value.species();
            case FORM -> this.value.form();
            case ASPECT -> this.value.aspects();
            case GENDER -> this.value.gender();
            case NATURE -> this.value.nature();
            case ABILITY -> this.value.ability();
            case POKEBALL -> this.value.pokeball();
            case HELD_ITEM -> this.value.heldItem();
            case MOVE -> this.moveSlot >= 0 && this.moveSlot < this.value.moves().size()
                ? this.value.moves().get(this.moveSlot)
                : "";
        };
    }

    /**
     * The last page is (total - 1) / 20. For example, total 41 gives 2 and total 0 gives 0. Moving
     * past either end is clamped and returns without work.
     */
    private void changePage(final int direction) {
        final var maxPage = this.pickerTotal == 0
            ? 0
            : (this.pickerTotal - 1) / PAGE_SIZE;
        final var next = clamp(this.pickerPageIndex + direction, 0, maxPage);
        if (next == this.pickerPageIndex) {
            return;
        }
        this.pickerPageIndex = next;
        this.pickerScroll = 0;
        this.invalidatePickerPage();
        this.entries();
        this.updatePageButtons();
    }

    /**
     * Next is active only if entries remain past this page. For example, page 1 with total 40
     * gives 40 < 40, so Next is inactive.
     */
    private void updatePageButtons() {
        if (this.pickerPrevious != null) {
            this.pickerPrevious.active = this.pickerPageIndex > 0;
        }
        if (this.pickerNext != null) {
            this.pickerNext.active = (this.pickerPageIndex + 1) * PAGE_SIZE < this.pickerTotal;
        }
    }

    private void invalidatePickerPage() {
        this.pickerPageCacheKey = "";
        this.pickerPageEntries = List.of();
        this.pickerTotal = 0;
    }

    /**
     * `level` is null in picker-only mode, where `init` never creates it. Input that fails to
     * parse leaves `value` unchanged.
     */
    private void commitLevel() {
        if (this.level == null) {
            return;
        }
        try {
            this.value = CobblePokemonSlotEditorModel.withLevel(
                this.value, Integer.parseInt(this.level.getValue().trim()));
        } catch (final RuntimeException ignored) {
            // Keep the last valid level when the field does not parse.
        }
    }

    /**
     * The level is committed before `onSave` so a level typed but not yet applied is saved.
     */
    private void saveAndClose() {
        this.commitLevel();
        this.onSave.accept(this.value);
        this.onClose();
    }

    /**
     * Returns to `parent` instead of closing all screens.
     */
    @Override
    public void onClose() {
        this.preview.clear();
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    @Override
    public void tick() {
        super.tick();
        this.preview.tick();
    }

    /**
     * In picker-only mode the parent is drawn first with an off-screen mouse, so it shows no hover
     * under the flyout. The pose is then scaled so the editor draws in editor units, and while a
     * choice menu is open the editor also gets an off-screen mouse.
     */
    @Override
    public void render(
        final GuiGraphics context,
        final int mouseX,
        final int mouseY,
        final float delta
    ) {
        if (this.pickerOnly && this.parent != null) {
            this.parent.render(context, -10000, -10000, delta);
        }
        final var scale = this.scale();
        final var mx = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, scale));
        final var my = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, scale));
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1.0F);
        this.renderEditor(
            context,
            EditorChoiceMenu.active(this) ? -10000 : mx,
            EditorChoiceMenu.active(this) ? -10000 : my,
            delta);
        EditorChoiceMenu.render(this, context);
        context.pose().popPose();
    }

    @Override
    public void renderBackground(
        final GuiGraphics context,
        final int mouseX,
        final int mouseY,
        final float delta
    ) {
        // The editor draws its own backdrop in renderEditor.
    }

    @Override
    public void renderTransparentBackground(final GuiGraphics context) {
        // No vanilla dimming; the backdrop is drawn by renderEditor.
    }

    @Override
    public void clearFocus() {
        // Intentionally empty so focus is kept.
    }

    /**
     * Draws panels, headings and the preview, then the registered widgets through `super.render`,
     * and the picker last so it sits on top.
     */
    private void renderEditor(
        final GuiGraphics context,
        final int mouseX,
        final int mouseY,
        final float delta
    ) {
        if (this.pickerOnly) {
            this.drawPicker(context, mouseX, mouseY, delta);
            return;
        }
        final var w = this.editorWidth();
        final var h = this.editorHeight();
        final var layout = this.layout();

        DrmEditorUi.backdrop(context, w, h, 0xF010151D);
        DrmEditorUi.mainPanel(context, 6, 6, w - 12, h - 12, 0xFF0B1016);
        DrmEditorUi.topbarDivider(context, w);
        // The divider sits in the middle of the 12-pixel gap between the preview and the settings,
        // 6 pixels past the preview's right edge.
        DrmEditorUi.verticalDivider(
            context,
            layout.previewX + layout.previewW
                + (layout.settingsX - layout.previewX - layout.previewW) / 2,
            58,
            h - 76);
        DrmEditorUi.drawText(
            context,
            this.font,
            this.tr("screen.cobble_npc.pokemon_slot.preview"),
            layout.previewX + 12,
            72,
            0xFF8DBBFF);
        DrmEditorUi.drawText(
            context,
            this.font,
            this.tr("screen.cobble_npc.pokemon_slot.settings"),
            layout.settingsX + 12,
            72,
            0xFFA7FF70);
        final var settingsWidth = layout.settingsW - 24;
        final var half = (settingsWidth - 16) / 2;
        // Centres a thin divider in the 16-pixel gap between the two settings columns.
        DrmEditorUi.thinVerticalDivider(
            context,
            layout.settingsX + 12 + half + 8,
            82,
            296);
        DrmEditorUi.drawText(
            context,
            this.font,
            this.tr("screen.cobble_npc.trainer.level_short"),
            layout.settingsX + 12 + half + 16,
            94,
            0xFFB8C2D0);
        DrmEditorUi.drawText(
            context,
            this.font,
            this.tr("screen.cobble_npc.trainer.moves"),
            layout.settingsX + 12,
            298,
            0xFF8DBBFF);
        this.preview.render(
            context,
            layout.previewX + 16,
            96,
            layout.previewX + layout.previewW - 16,
            h - 40,
            this.value);

        // While the picker is open, editor widgets get no hover.
        final var modal = this.picker != null;
        super.render(context, modal ? -10000 : mouseX, modal ? -10000 : mouseY, delta);
        if (this.picker != null) {
            this.drawPicker(context, mouseX, mouseY, delta);
        }
    }

    /**
     * Picker widgets are also registered renderables. In the full editor `super.render` has
     * already drawn them without hover, and here they are drawn again over the panel with the real
     * mouse. `EditorFlyoutUi.end` sits in `finally` so the flyout is closed even if drawing
     * throws.
     */
    private void drawPicker(
        final GuiGraphics context,
        final int mouseX,
        final int mouseY,
        final float delta
    ) {
        DrmEditorUi.beginFlyout(context, this.editorWidth(), this.editorHeight());
        try {
            final var box = this.pickerBox();
            EditorFlyoutUi.drawPanel(context, box.x, box.y, box.w, box.h);
            DrmEditorUi.drawText(
                context,
                this.font,
                this.tr(
                    "screen.cobble_npc.pokemon_slot.choose."
                        + this.picker.name().toLowerCase()),
                box.x + 16,
                box.y + 10,
                0xFFA7FF70);
            DrmEditorUi.drawText(
                context,
                this.font,
                this.tr("screen.cobble_npc.trainer.picker.current", this.currentPickerValue()),
                box.x + 16,
                box.y + 27,
                0xFF8DBBFF);
            final var entries = this.entries();
            this.updatePageButtons();
            final var listX = box.x + 14;
            final var listY = box.y + 72;
            final var listW = box.w - 28;
            final var listH = box.h - 112;
            // Clamped every frame against the current page, so a shorter list after a page or
            // filter change never leaves the scroll past its end.
            this.pickerScroll = CobblePokemonPickerUi.clampScroll(
                this.font,
                this.pickerScroll,
                entries,
                listW,
                listH);
            // While the filter flyout is open, the list and picker widgets get an off-screen
            // mouse; only the flyout gets real coordinates.
            final var mx = this.moveFilterOpen ? -10000 : mouseX;
            final var my = this.moveFilterOpen ? -10000 : mouseY;
            CobblePokemonPickerUi.drawEntries(
                context,
                this.font,
                this.scale(),
                listX,
                listY,
                listW,
                listH,
                entries,
                this.pickerScroll,
                this::selectedValue,
                mx,
                my,
                this.tr("screen.cobble_npc.trainer.picker.empty"));
            if (this.pickerSearch != null) {
                this.pickerSearch.render(context, mx, my, delta);
            }
            if (this.filterButton != null) {
                this.filterButton.render(context, mx, my, delta);
            }
            if (this.pickerCloseButton != null) {
                this.pickerCloseButton.render(context, mx, my, delta);
            }
            if (this.pickerPrevious != null) {
                this.pickerPrevious.render(context, mx, my, delta);
            }
            if (this.pickerNext != null) {
                this.pickerNext.render(context, mx, my, delta);
            }
            if (this.moveFilterOpen) {
                this.pokemonFilters.render(context, mouseX, mouseY, delta);
            }
        } finally {
            EditorFlyoutUi.end(context);
        }
    }

    /**
     * The choice menu gets the first chance. With a picker open every click is consumed and
     * nothing reaches the editor widgets. The filter flyout takes all clicks while open; otherwise
     * close, pager, filter and search are tested in order, then the scrollbar track, then list
     * entries. A click outside the box closes the picker.
     */
    @Override
    public boolean mouseClicked(
        final double mouseX,
        final double mouseY,
        final int button
    ) {
        if (EditorChoiceMenu.click(this, mouseX, mouseY, button)) {
            return true;
        }
        final var mx = AddonEditorViewport.toEditorMouse(mouseX, this.scale());
        final var my = AddonEditorViewport.toEditorMouse(mouseY, this.scale());
        if (this.picker != null) {
            if (this.moveFilterOpen) {
                return this.pokemonFilters.click(mx, my, button);
            }
            final var box = this.pickerBox();
            if (this.pickerCloseButton != null
                && this.pickerCloseButton.mouseClicked(mx, my, button)) {
                return true;
            }
            if (this.pickerPrevious != null
                && this.pickerPrevious.mouseClicked(mx, my, button)) {
                return true;
            }
            if (this.pickerNext != null
                && this.pickerNext.mouseClicked(mx, my, button)) {
                return true;
            }
            if (this.filterButton != null
                && this.filterButton.mouseClicked(mx, my, button)) {
                return true;
            }
            if (this.pickerSearch != null
                && this.pickerSearch.mouseClicked(mx, my, button)) {
                this.setFocused(this.pickerSearch);
                return true;
            }
            final var entries = this.entries();
            final var bar = this.pickerBar();
            if (!this.moveFilterOpen && button == 0 && bar.containsTrack(mx, my)) {
                this.pickerScrollbarDragging = true;
                // A press on the thumb keeps its offset from the thumb's top; a press elsewhere on
                // the track uses half the thumb's height, which centres the thumb on the mouse.
                this.pickerScrollbarGrab = bar.containsThumb(mx, my)
                    ? (int) Math.round(my) - bar.thumbY()
                    : bar.thumbHeight() / 2;
                this.pickerScroll = DrmEditorScrollBar.scrollFromMouse(
                    bar, my, this.pickerScrollbarGrab);
                return true;
            }
            // `entryIndex` uses the same list geometry as `drawPicker`, so the index points into
            // the same entries just drawn.
            final var index = this.moveFilterOpen ? -1 : CobblePokemonPickerUi.entryIndex(
                this.font,
                mx,
                my,
                box.x + 14,
                box.y + 72,
                box.w - 28,
                box.h - 112,
                this.pickerScroll,
                entries);
            if (index >= 0) {
                this.choose(entries.get(index));
                return true;
            }
            // Clicks inside the box that hit nothing are still consumed, so they never fall
            // through to the editor.
            if (!inside(mx, my, box.x, box.y, box.w, box.h)) {
                this.closePicker();
            }
            return true;
        }
        // Editor widgets are placed in editor units, so the converted coordinates are passed on.
        return super.mouseClicked(mx, my, button);
    }

    /**
     * With a picker open, the wheel either goes to the filter flyout or scrolls the list by 30 per
     * notch (positive amount scrolls up), and only while the pointer is over the list area; it is
     * consumed either way.
     */
    @Override
    public boolean mouseScrolled(
        final double mouseX,
        final double mouseY,
        final double horizontalAmount,
        final double verticalAmount
    ) {
        if (EditorChoiceMenu.wheel(this, verticalAmount)) {
            return true;
        }
        if (this.picker != null) {
            if (this.moveFilterOpen) {
                this.pokemonFilters.wheel(
                    mouseX / this.scale(), mouseY / this.scale(), verticalAmount);
                return true;
            }
            final var box = this.pickerBox();
            final var mx = mouseX / this.scale();
            final var my = mouseY / this.scale();
            if (inside(mx, my, box.x + 14, box.y + 72, box.w - 28, box.h - 112)) {
                this.pickerScroll = CobblePokemonPickerUi.clampScroll(
                    this.font,
                    this.pickerScroll + (verticalAmount > 0 ? -30 : 30),
                    this.entries(),
                    box.w - 28,
                    box.h - 112);
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * An active scrollbar drag comes first and uses the grab offset saved when the drag began, so
     * the thumb does not jump. Other drags go to the filter flyout when open, and otherwise to the
     * widgets with every value scaled.
     */
    @Override
    public boolean mouseDragged(
        final double x,
        final double y,
        final int button,
        final double dx,
        final double dy
    ) {
        if (EditorChoiceMenu.drag(this, y)) {
            return true;
        }
        if (this.pickerScrollbarDragging && button == 0) {
            this.pickerScroll = DrmEditorScrollBar.scrollFromMouse(
                this.pickerBar(), y / this.scale(), this.pickerScrollbarGrab);
            return true;
        }
        if (this.picker != null && this.moveFilterOpen) {
            this.pokemonFilters.drag(x / this.scale(), y / this.scale(), button);
            return true;
        }
        return super.mouseDragged(
            x / this.scale(), y / this.scale(), button, dx / this.scale(), dy / this.scale());
    }

    /**
     * Ends a scrollbar drag before anything else. `pokemonFilters.release` is offered the release
     * even when its flyout is closed.
     */
    @Override
    public boolean mouseReleased(
        final double x,
        final double y,
        final int button
    ) {
        if (EditorChoiceMenu.release(this)) {
            return true;
        }
        if (this.pickerScrollbarDragging && button == 0) {
            this.pickerScrollbarDragging = false;
            return true;
        }
        if (this.pokemonFilters.release(button)) {
            return true;
        }
        return super.mouseReleased(x / this.scale(), y / this.scale(), button);
    }

    /**
     * 256 is GLFW's Escape key. With a picker open it closes the picker instead of the screen; in
     * picker-only mode `closePicker` closes the screen as well.
     */
    @Override
    public boolean keyPressed(
        final int keyCode,
        final int scanCode,
        final int modifiers
    ) {
        if (EditorChoiceMenu.key(this, keyCode)) {
            return true;
        }
        if (this.moveFilterOpen && this.pokemonFilters.keyPressed(keyCode)) {
            return true;
        }
        if (keyCode == 256 && this.picker != null) {
            this.closePicker();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Used by `drawEntries` to mark selected rows. ASPECT values are a comma-separated list, so
     * for "a, b" an entry "b" counts as selected after trimming; other fields need an exact match.
     */
    private boolean selectedValue(final String entryValue) {
        final var current = switch (this.picker) {
            case SPECIES -> this.value.species();
            case FORM -> this.value.form();
            case ASPECT -> this.value.aspects();
            case GENDER -> this.value.gender();
            case NATURE -> this.value.nature();
            case ABILITY -> this.value.ability();
            case POKEBALL -> this.value.pokeball();
            case HELD_ITEM -> this.value.heldItem();
            case MOVE -> this.moveSlot >= 0 && this.moveSlot < this.value.moves().size()
                ? this.value.moves().get(this.moveSlot)
                : "";
        };
        return this.picker == CobblePokemonSlotEditorModel.Field.ASPECT
            ? List.of(current.split(",")).stream()
                .map(String::trim)
                .anyMatch(entryValue::equals)
            : current.equals(entryValue);
    }

    /**
     * Shows the species' display name from the index and falls back to the raw id when the index
     * has no entry.
     */
    private Component speciesText() {
        final var entry = CobbleTrainerIndex.get().species(this.value.species());
        final var label = entry == null
            ? this.value.species()
            : entry.display();
        return this.valueText(label);
    }

    /**
     * A slot index at or past the end of the moves list shows the translated "none" label.
     */
    private Component moveText(final int slot) {
        final var label = slot < this.value.moves().size()
            ? CobbleTrainerIndex.get().moveLabel(this.value.moves().get(slot))
            : this.tr("screen.cobble_npc.trainer.none").getString();
        return Component.literal(label);
    }

    /**
     * Turns a stored id into a label. A blank value gives "none". A held item uses the item's
     * hover name when the id parses and is registered. Other fields look up the picker entry
     * label. An id matching nothing is shown raw.
     */
    private String label(
        final CobblePokemonSlotEditorModel.Field field,
        final String raw
    ) {
        if (raw == null || raw.isBlank()) {
            return this.tr("screen.cobble_npc.trainer.none").getString();
        }
        if (field == CobblePokemonSlotEditorModel.Field.HELD_ITEM) {
            final var id = ResourceLocation.tryParse(raw);
            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                final var stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
                if (!stack.isEmpty()) {
                    return stack.getHoverName().getString();
                }
            }
            return raw;
        }
        for (final var entry : CobblePokemonSlotEditorModel.entries(field, this.value)) {
            if (entry.value().equals(raw)) {
                return entry.label();
            }
        }
        return raw;
    }

    private Component valueText(final String value) {
        return Component.literal(
            value == null || value.isBlank()
                ? this.tr("screen.cobble_npc.trainer.none").getString()
                : value);
    }

    private Component filterText() {
        return this.pokemonFilters.caption();
    }

    /**
     * Width is raised to at least 40 and height is fixed at 20; a null value becomes an empty box.
     */
    private EditBox field(
        final int x,
        final int y,
        final int w,
        final int max,
        final String value
    ) {
        final var field = DrmEditorUi.textField(
            this.font, x, y, Math.max(40, w), 20, Component.empty());
        field.setMaxLength(max);
        field.setValue(value == null ? "" : value);
        this.addRenderableWidget(field);
        return field;
    }

    private Button settingButton(
        final int x,
        final int y,
        final int width,
        final Component label,
        final Component value,
        final Button.OnPress action
    ) {
        return this.addRenderableWidget(DrmEditorUi.choiceRow(
            x, y, width, label, value, action));
    }

    private Button button(
        final int x,
        final int y,
        final int w,
        final Component text,
        final Button.OnPress action
    ) {
        final var button = DrmEditorUi.button(x, y, w, 20, text, action);
        this.addRenderableWidget(button);
        return button;
    }

    private Button toolbar(
        final int x,
        final DrmUiSkinRenderer.ToolbarIcon icon,
        final Component label,
        final Button.OnPress action
    ) {
        return this.addRenderableWidget(DrmEditorUi.toolbarButton(
            x, 16, 20, label, icon, action));
    }

    private Button switchButton(
        final int x,
        final int y,
        final int w,
        final Component text,
        final BooleanSupplier state,
        final Button.OnPress action
    ) {
        final var button = DrmEditorUi.switchButton(x, y, w, text, state, action);
        this.addRenderableWidget(button);
        return button;
    }

    /**
     * For example, editor size 600×400 gives w = min(430, 560) = 430 and h = min(370, 318) = 318,
     * at y = 41 and x starting at 85. `fitPickerX` may move x when the filter flyout is open.
     */
    private Box pickerBox() {
        final var w = Math.min(430, this.editorWidth() - 40);
        final var h = Math.min(370, this.editorHeight() - 82);
        return new Box(
            PokemonFilterFlyout.fitPickerX(
                (this.editorWidth() - w) / 2,
                w,
                this.editorWidth(),
                this.moveFilterOpen),
            (this.editorHeight() - h) / 2,
            w,
            h);
    }

    /**
     * Preview is 332 wide and settings up to 420, with a 12-pixel gap, centred in the editor width
     * minus 32. For example, editor width 800 leaves 768 available, so settings get 420 and start
     * at left 18 + 344 = 362. Editor width 700 leaves 668 available, which caps the work area, so
     * settings get 668 - 344 = 324.
     */
    private Layout layout() {
        final var previewW = 332;
        var settingsW = 420;
        final var available = this.editorWidth() - 32;
        if (previewW + 12 + settingsW > available) {
            settingsW = Math.max(360, available - previewW - 12);
        }
        final var workW = Math.min(available, previewW + 12 + settingsW);
        final var left = (this.editorWidth() - workW) / 2;
        return new Layout(
            left,
            previewW,
            left + previewW + 12,
            workW - previewW - 12);
    }

    private Component tr(final String key, final Object... args) {
        return Component.translatable(key, args);
    }

    /**
     * The parent is resized as well, because it is drawn behind this screen in picker-only mode
     * and shown again on close.
     */
    @Override
    public void resize(final Minecraft minecraft, final int width, final int height) {
        if (this.parent != null) {
            this.parent.resize(minecraft, width, height);
        }
        super.resize(minecraft, width, height);
    }

    /**
     * Each call recomputes the scale from the current screen size, so it follows a resize with no
     * cached state.
     */
    private double scale() {
        return AddonEditorViewport.renderScale(this.width, this.height);
    }

    private int editorWidth() {
        return AddonEditorViewport.editorWidth(this.width, this.scale());
    }

    private int editorHeight() {
        return AddonEditorViewport.editorHeight(this.height, this.scale());
    }

    private static int clamp(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Ranges are half-open, so a point on the right or bottom edge falls outside.
     */
    private static boolean inside(
        final double mx,
        final double my,
        final int x,
        final int y,
        final int w,
        final int h
    ) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private record Box(int x, int y, int w, int h) {}

    private record Layout(int previewX, int previewW, int settingsX, int settingsW) {}

    /**
     * The open choice menu consumes typed characters before the widgets do.
     */
    @Override
    public boolean charTyped(final char chr, final int modifiers) {
        return EditorChoiceMenu.character(this) || super.charTyped(chr, modifiers);
    }

    /**
     * Closes any choice menu tied to this screen so it does not outlive the screen.
     */
    @Override
    public void removed() {
        EditorChoiceMenu.close(this);
        super.removed();
    }
}
