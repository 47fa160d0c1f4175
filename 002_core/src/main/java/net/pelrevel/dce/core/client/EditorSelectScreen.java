/*
 * Shows the editors registered for an entity as a scrollable list with category filters, search,
 * favourites and a details panel, and opens the chosen editor either directly or through a panel
 * of source-choice buttons. The constructor restores the selection, category, search text and
 * scroll from EditorSessionMemory. init rebuilds every widget from filteredEditors, then
 * editorRows, then selectLayout, and most actions call rememberSelectorState before init so the
 * saved state always matches the rebuilt screen. Rendering recomputes the same list each frame
 * inside a pose scaled by renderScale, and input divides mouse coordinates by that scale so both
 * work in editor space. The help overlay and the clone-spawn dialog take input first, and the
 * clone list arrives later through receiveNpcCloneList after a network request.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.DochiEditorRegistry;
import net.pelrevel.dce.core.api.EditorDescriptor;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;

/**
 * Client-only screen; the many editor ids, category ids and layout offsets below are shared
 * between init, renderScreen and the input handlers, so a change in one place usually has to be
 * mirrored in the others.
 */
@Environment(EnvType.CLIENT)
final class EditorSelectScreen extends DochiEditorScreen {
    /**
     * Used only to serialise the small JSON payload that submitCloneSpawnDialog sends with the
     * spawn_clone action.
     */
    private static final Gson GSON = new Gson();
    /**
     * Category ids are compared with equals in filteredEditors and must also appear in the switch
     * of normalizeEditorCategory, or a saved category silently falls back to "all".
     */
    private static final String CATEGORY_ALL = "all";
    private static final String CATEGORY_ADDONS = "addons";
    private static final String CATEGORY_FAVORITES = "favorites";

    /**
     * Favourites are stored at config/dochi_rpg_maker/editor_favorites.json, resolved against the
     * path in gameDirectory.
     */
    private final EditorFavorites favorites =
            new EditorFavorites(Minecraft.getInstance().gameDirectory.toPath().resolve("config/dochi_rpg_maker/editor_favorites.json"));
    /**
     * Pairs a favourite star button with its translated add/remove hint; the list is rebuilt by
     * every init and read by renderScreen to draw the hover text.
     */
    @Environment(EnvType.CLIENT)
    private record FavoriteHint(Button button, String text) {}
    private final List<FavoriteHint> favoriteButtons = new ArrayList<>();

    /**
     * The order here is the on-screen order of the category buttons, each placed 30 pixels below
     * the previous one starting at layout.categoryY().
     */
    private static final List<EditorCategory> EDITOR_CATEGORIES = List.of(
            new EditorCategory(CATEGORY_FAVORITES, "dochi.editor.select.category_favorites"),
            new EditorCategory(CATEGORY_ALL, "dochi.editor.select.category_all"),
            new EditorCategory("general", "dochi.editor.select.category_general"),
            new EditorCategory("visual", "dochi.editor.select.category_visual"),
            new EditorCategory(CATEGORY_ADDONS, "dochi.editor.select.category_addons")
    );
    /**
     * Lays out the category buttons, tool buttons and the tools-panel captions; it is started,
     * filled and finished in buildSelectCaptionFlow and also decides which clicks, wheel moves and
     * drags reach those widgets.
     */
    private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
	    /**
	     * Draws labels keyed by a string or object and gets the first chance at every click, wheel
	     * move and drag, before any overlay or list.
	     */
	    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
	    /**
	     * Scrolling viewport over the editor rows; cell(i) gives the geometry of row i, where i
	     * counts header rows too, so indices match the list built by editorRows.
	     */
	    private final NpcLabelRows completeEditorRows = new NpcLabelRows();
	    /**
	     * Decides whether two clicks on the same editor entry count as a double click;
	     * selectEditor resets it for editors that cannot open directly.
	     */
	    private final EditorRowDoubleClickTracker editorDoubleClickTracker = new EditorRowDoubleClickTracker();
	    private final EditorLabelList completeCloneRows = new EditorLabelList();
	    private final EditorLabelList completeCloneTabs = new EditorLabelList().centered(true);
    /**
     * Links a StyledButton to the row index it sits in; star marks the favourite toggle as opposed
     * to the entry button, and the pair is used to reposition, clip and hit-test row widgets as
     * the list scrolls.
     */
    @Environment(EnvType.CLIENT)
    private record EditorRowControl(StyledButton style, int index, boolean star) {}
    private final List<EditorRowControl> editorRowControls = new ArrayList<>();
	    /**
	     * A caption drawn in the tools panel; bounds starts as a 10-pixel-high box at the
	     * requested place and is replaced by the rectangle that captionFlow assigns when it
	     * finishes.
	     */
	    @Environment(EnvType.CLIENT)
	    private final static class SelectCaption {
	        final String text; final int color; EditorOwnerFormFlow.Rect bounds;
	        SelectCaption(String text, int color, int x, int y, int w) {
	            this.text = text; this.color = color; bounds = new EditorOwnerFormFlow.Rect(x, y, w, 10);
	        }
	    }
	    /**
	     * Insertion order is the drawing order in renderToolsPanel, and reusing a key replaces the
	     * earlier caption instead of adding a second one.
	     */
	    private final Map<String, SelectCaption> selectCaptions = new LinkedHashMap<>();
	    /**
	     * Holds the search box between the start of init and addSearchBox, so the same EditBox
	     * instance survives the widget rebuild.
	     */
	    private EditBox retainedSearchBox;

	    /**
	     * Makes the scroll saved in session memory apply only once per screen instance; after that
	     * the viewport keeps its own scroll even though prepareCompleteEditorRows runs on every
	     * init and every frame.
	     */
	    private boolean restoredRowScroll;
    private final int entityId;
    private final DialogueDocument document;
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private boolean helpOpen;
    private boolean cloneSpawnOpen;
    private boolean cloneListLoading;
    private boolean editorListScrollbarDragging;
    private EditBox editorSearchBox;
    /**
     * Clone tabs are numbered 1 to 10; the tab list in the dialog is 0-based, so it is always read
     * and revealed with an offset of one.
     */
    private int selectedCloneTab = 1;
    private String selectedCloneName = "";
    /**
     * First visible clone row, kept within 0 and count minus 8 by normalizeCloneListScroll.
     */
    private int cloneListScroll;

    /**
     * Index of the first visible editor row; it is saved in session memory and restored into the
     * viewport once by prepareCompleteEditorRows.
     */
    private int editorListScroll;
    private String editorSearch = "";
	    private String selectedCategory = CATEGORY_ALL;
	    /**
	     * Remembers that the search box had focus so addSearchBox can give it focus again after
	     * init replaces the other widgets.
	     */
	    private boolean editorSearchFocused;
	    private String selectedEditorId = "";
	    private final List<CloneEntry> cloneEntries = new ArrayList<>();
    private String status = "";
    /**
     * Rectangle of the help overlay's close button; renderHelpOverlay writes it every frame and
     * handleMouseClicked reads it, so it stays at zero until the overlay has been drawn once.
     */
    private int helpCloseX;
    private int helpCloseY;
    private int helpCloseW;

    /**
     * Registers this entity's selector with session memory and restores the last selection,
     * category, search text and list scroll; normalizeEditorCategory turns an unknown or null
     * saved category into "all".
     */
    EditorSelectScreen(int entityId, DialogueDocument document) {
        super(DochiGameEditorText.literal("Dochi RPG Maker"));
        this.entityId = entityId;
        EditorSessionMemory.rememberSelectorScreen(entityId);
        // A null document stays null, and existingDialogueDocument later substitutes an empty
        // document for it.
        this.document = document == null ? null : document.copy();
        this.selectedEditorId = EditorSessionMemory.selectedEditorId();
        this.selectedCategory = normalizeEditorCategory(EditorSessionMemory.editorCategory());
        this.editorSearch = EditorSessionMemory.editorSearch();
        this.editorListScroll = EditorSessionMemory.editorListScroll();
    }

    @Override
    protected void init() {
        // The search box must be captured before clearWidgets runs, because that override sets
        // editorSearchBox to null. addSearchBox then reuses the same instance, so the typed text
        // and focus survive every rebuild.
        retainedSearchBox = editorSearchBox;
        // Row controls point at widgets from the previous build, so they are dropped before
        // clearWidgets removes those widgets.
        editorRowControls.clear();
        // Client registries are bootstrapped before filteredEditors reads DochiEditorRegistry.
        DochiGameEditorClient.bootstrapClientRegistries();
        clearWidgets();
        styledButtons.clear();
        favoriteButtons.clear();
        List<EditorDescriptor> editors = filteredEditors();
        List<EditorListRow> rows = editorRows(editors);
        // Layout is computed from the row count of the filtered list, so a new search or category
        // gives a fresh layout on each rebuild.
        SelectLayout layout = selectLayout(rows.size());
        boolean toolsPanel = layout.toolsPanel();
        int width = layout.width();
        int listWidth = layout.listWidth();
        int height = layout.height();
        int left = layout.left();
        int top = layout.top();
        int buttonWidth = layout.editorListW();

        EditorNavigationButtons.add(this, this::addButton, this::rememberSelectorState);
        addCategoryButtons(layout);
        editorSearchBox = addSearchBox(layout.editorListX(), top + 58, buttonWidth);
        ensureSelectedEditor(editors);

        prepareCompleteEditorRows(layout, rows);
        // Header rows get no buttons but still take an index, which is why the loop runs over all
        // rows and uses i for cell(i).
        for (int i = 0; i < rows.size(); i++) {
            EditorListRow row = rows.get(i);
            if (row.header()) continue;
            EditorDescriptor editor = row.editor();
            LabelFlowLayout.Cell rowCell = completeEditorRows.cell(i);
            // The entry button starts 4 pixels into the cell and leaves 28 pixels at the right for
            // the star; width never drops below 24.
            Button entry = addEditorEntryButton(rowCell.x() + 4, rowCell.y(), Math.max(24, rowCell.width() - 32), editorButtonLabel(editor),
                    button -> selectEditor(editor));
            // addEditorEntryButton has just appended its StyledButton, so the last element of
            // styledButtons is that entry's style.
            StyledButton entryStyle = styledButtons.get(styledButtons.size() - 1);
            // Entry height follows the cell, which can exceed 20 when the label wraps onto several
            // lines.
            entryStyle.height = rowCell.height();
            EditorOwnerFormFlow.widget(entry, new EditorOwnerFormFlow.Rect(entryStyle.x, entryStyle.y, entryStyle.width, entryStyle.height));
            editorRowControls.add(new EditorRowControl(entryStyle, i, false));
            // Star button toggles the favourite; its hint text is shown on hover.
            boolean favorite = favorites.contains(editor.id());
	            // The 22x20 star sits 24 pixels in from the cell's right edge and is centred
	            // vertically; for a 30-high cell it lands at cell.y + 5.
	            Button star = addButton(rowCell.x() + rowCell.width() - 24, rowCell.y() + (rowCell.height() - 20) / 2,
                    22,
                    favorite ? "★" : "☆",
		                    button -> {
		                        // toggle reports false when the favourites file could not be
		                        // saved, which is shown as a status caption after the rebuild.
		                        if (!favorites.toggle(editor.id())) {
		                            status = tr("dochi.editor.select.favorite_save_failed");
		                        }
		                        rememberSelectorState();
		                        // Rebuild so the favourites section, the star glyph and the
		                        // sorting reflect the change.
		                        init();
		                    });
            editorRowControls.add(new EditorRowControl(styledButtons.get(styledButtons.size() - 1), i, true));

		            // The Button's message becomes the hint text, while its StyledButton keeps the
		            // star glyph as the label that drawStyledButtons paints.
		            String tip = tr(favorite ? "dochi.editor.select.favorite_remove"
		                                     : "dochi.editor.select.favorite_add");
            star.setMessage(DochiGameEditorText.literal(tip));
	            favoriteButtons.add(new FavoriteHint(star, tip));
	        }
	        // The default-configs button sits in the footer at layout.defaultsY(), below the
	        // scrolling list.
	        addEditorEntryButton(layout.editorListX(), layout.defaultsY(), buttonWidth,
	                tr("dochi.editor.select.default_configs"), button -> openDefaultConfigs());
        addButton(left + width - 62, top + 18, 34, tr("dochi.editor.select.help_button"), button -> helpOpen = true);

        // The tools panel exists only when the editor area is at least 720 wide; in that case the
        // source-choice buttons or the Open and NPC buttons go into it.
        if (toolsPanel) {
            int toolsX = left + listWidth + 18;
            int toolsW = width - listWidth - 36;
	            EditorDescriptor selected = selectedEditor(editors);
	            int toolsPanelY = top + 50;
	            // Action buttons start 114 pixels below the panel top, under the category, title
	            // and description captions; the NPC tools start 104 pixels further down, below the
	            // tools captions.
	            int actionY = toolsPanelY + 114;
            // An editor that needs a source choice gets its choice buttons here in place of the
            // Open and NPC spawn buttons.
            if (sourceChoiceOpenFor(selected)) {
                addSourceChoiceButtons(selected, toolsX + 18, actionY, toolsW - 36);
            } else {
	                int npcToolsY = toolsPanelY + 218;
	                addButton(toolsX + 18, actionY, toolsW - 36, tr("dochi.editor.select.open"),
                        button -> openSelectedEditor());
                addButton(toolsX + 18, npcToolsY, toolsW - 36, tr("dochi.editor.select.tools.spawn_npc"),
                        button -> summonNpc());
                addButton(toolsX + 18, npcToolsY + 28, toolsW - 36, tr("dochi.editor.select.tools.spawn_clone"),
                        button -> openCloneSpawnDialog());
            }
        }

        // The caption flow is built last because it walks every StyledButton collected above.
        buildSelectCaptionFlow(layout, selectedEditor(editors));
    }

	    private EditBox addSearchBox(int x, int y, int width) {
	        // Reuses the retained box: it is only repositioned and re-added, so its text, cursor
	        // and responder stay as they were.
	        if (retainedSearchBox != null) {
	            EditBox retained = retainedSearchBox;
	            retainedSearchBox = null;
	            EditorOwnerFormFlow.widget(retained, new EditorOwnerFormFlow.Rect(x + 6, y + 5, Math.max(20, width - 12), 10));
	            addRenderableWidget(retained);
	            if (editorSearchFocused) invokeFocus(retained);
	            return retained;
	        }
	        // A new box is borderless because drawSearchFieldFrame paints its frame; it is inset 6
	        // and 5 pixels into that 20-high frame.
	        EditBox box = new EditBox(font, x + 6, y + 5, Math.max(20, width - 12), 10,
	                DochiGameEditorText.literal("editorSearch"));
        box.setBordered(false);
        box.setMaxLength(64);
        box.setValue(editorSearch == null ? "" : editorSearch);
	        // Each edit stores the text, returns the list to the top and saves the state;
	        // keyPressed and charTyped then call init so the list is filtered again.
	        box.setResponder(value -> {
	            editorSearch = value == null ? "" : value;
	            editorListScroll = 0;
	            completeEditorRows.reset();
	            rememberSelectorState();
        });
	        EditBox added = addRenderableWidget(box);
        if (editorSearchFocused) invokeFocus(added);
        return added;
    }

    /**
     * Nulls the search box reference so nothing compares against a widget that has been removed;
     * init keeps it in retainedSearchBox before calling this.
     */
    @Override
    protected void clearWidgets() {
        super.clearWidgets();
        editorSearchBox = null;
    }

    /**
     * Starts from the editors available for this entity and applies the category filter:
     * favourites keeps starred editors, addons drops built-ins, general and visual keep only
     * built-ins of that category, and all keeps everything.
     */
    private List<EditorDescriptor> filteredEditors() {
        List<EditorDescriptor> editors = new ArrayList<>(DochiEditorRegistry.availableFor(entityId));
        if (CATEGORY_FAVORITES.equals(selectedCategory)) {
            editors.removeIf(editor -> !favorites.contains(editor.id()));
        } else if (CATEGORY_ADDONS.equals(selectedCategory)) {
            editors.removeIf(EditorSelectScreen::isBuiltinEditor);
        } else if (!CATEGORY_ALL.equals(selectedCategory)) {
            editors.removeIf(editor -> !isBuiltinEditor(editor)
                    || !selectedCategory.equals(editor.category()));
        }
        // Stable sort moves favourites to the front while keeping the registry order otherwise.
        editors.sort(Comparator.comparing(editor -> !favorites.contains(editor.id())));
        // The search is a case-insensitive substring match over title, id and description; for
        // example "shop" keeps the npc_shop editor through its id, and a blank query keeps
        // everything.
        String query = editorSearch == null ? "" : editorSearch.trim().toLowerCase(Locale.ROOT);
        if (!query.isBlank()) {
            editors.removeIf(editor -> !editorTitle(editor).toLowerCase(Locale.ROOT).contains(query)
                    && !editor.id().toLowerCase(Locale.ROOT).contains(query)
                    && !editorDescription(editor).toLowerCase(Locale.ROOT).contains(query));
        }
        return editors;
    }

    /**
     * The selected category gets a "> " prefix, which drawStyledButtons also reads to draw that
     * entry as selected.
     */
    private void addCategoryButtons(SelectLayout layout) {
        for (int index = 0; index < EDITOR_CATEGORIES.size(); index++) {
            EditorCategory category = EDITOR_CATEGORIES.get(index);
            int y = layout.categoryY() + index * 30;
            String marker = category.id().equals(selectedCategory) ? "> " : "";
            addCategoryButton(layout.categoryX(), y, layout.categoryW(), marker + tr(category.labelKey()),
                    button -> selectCategory(category.id()));
        }
    }

    /**
     * Choosing the current category does nothing; a new one clears the selected editor so
     * ensureSelectedEditor picks the first of the new list, and resets the scroll to the top.
     */
    private void selectCategory(String category) {
        String next = normalizeEditorCategory(category);
        if (next.equals(selectedCategory)) return;
        selectedCategory = next;
	        selectedEditorId = "";
        editorListScroll = 0; completeEditorRows.reset();
        status = "";
        rememberSelectorState();
        init();
    }
    /**
     * Builds the rows in three sections, each with a header only when it has entries: favourites,
     * built-in editors, then add-ons. For example a favourite A, a built-in B and an add-on C give
     * six rows: header, A, header, B, header, C.
     */
    private List<EditorListRow> editorRows(List<EditorDescriptor> editors) {
        List<EditorListRow> rows = new ArrayList<>();
        List<EditorDescriptor> pinned = editors.stream().filter(editor -> favorites.contains(editor.id())).toList();
        if (!pinned.isEmpty()) {
            rows.add(new EditorListRow(tr("dochi.editor.select.category_favorites"), null));
            for (EditorDescriptor editor : pinned) rows.add(new EditorListRow("", editor));
        }
        List<EditorDescriptor> others = editors.stream().filter(editor -> !favorites.contains(editor.id())).toList();
        appendEditorSection(rows, others, true, "dochi.editor.select.category_builtin");
        appendEditorSection(rows, others, false, "dochi.editor.select.category_addon");
        return rows;
    }

    /**
     * Appends only the editors whose built-in status matches builtin, adding the header just
     * before the first match so an empty section leaves no header.
     */
    private void appendEditorSection(List<EditorListRow> rows, List<EditorDescriptor> editors,
                                     boolean builtin, String labelKey) {
        boolean headerAdded = false;
        for (EditorDescriptor editor : editors) {
            if (isBuiltinEditor(editor) != builtin) continue;
            if (!headerAdded) {
                rows.add(new EditorListRow(tr(labelKey), null));
                headerAdded = true;
            }
            rows.add(new EditorListRow("", editor));
        }
    }
    /**
     * Keeps the current selection if it is still in the list, otherwise selects the first editor
     * and saves it; an empty list clears the selection.
     */
    private void ensureSelectedEditor(List<EditorDescriptor> editors) {
        if (editors == null || editors.isEmpty()) {
            selectedEditorId = "";
            return;
        }
        for (EditorDescriptor editor : editors) {
            if (editor.id().equals(selectedEditorId)) return;
        }
        selectedEditorId = editors.get(0).id();
        rememberSelectorState();
    }

    /**
     * Unlike ensureSelectedEditor, this falls back to the first editor without changing
     * selectedEditorId.
     */
    private EditorDescriptor selectedEditor(List<EditorDescriptor> editors) {
        if (editors == null || editors.isEmpty()) return null;
        for (EditorDescriptor editor : editors) {
            if (editor.id().equals(selectedEditorId)) return editor;
        }
        return editors.get(0);
    }

    /**
     * Only built-in editors without a source choice can open on a double click; for the others the
     * tracker is reset so an earlier click cannot pair with a later one.
     */
    private void selectEditor(EditorDescriptor editor) {
        boolean directOpen = isBuiltinEditor(editor) && !requiresSourceChoice(editor);
        boolean doubleClick = directOpen
                && editorDoubleClickTracker.click(editor.id(), System.currentTimeMillis());
        if (!directOpen) editorDoubleClickTracker.reset();
        selectedEditorId = editor.id();
        rememberSelectorState();
        if (doubleClick) {
            openSelectedEditor();
            return;
        }
        // A single click rebuilds the screen to move the "> " marker and refresh the tools panel
        // for the new selection.
        init();
    }

    private void openSelectedEditor() {
        // Works on a freshly filtered list, so the editor opened is the one currently shown as
        // selected.
        EditorDescriptor selected = selectedEditor(filteredEditors());
        if (selected == null) {
            showStatus("[system] no editor selected.");
            return;
        }
        // Editors with a source choice are not opened here; the rebuild shows their choice buttons
        // in the tools panel instead.
        if (requiresSourceChoice(selected)) {
            rememberSelectorState();
            init();
            return;
        }
        rememberSelectorState();
        openRegisteredEditor(selected.id());
    }

    private boolean requiresSourceChoice(EditorDescriptor editor) {
        return !"none".equals(sourceChoicePolicy(editor));
    }

    private boolean sourceChoiceOpenFor(EditorDescriptor editor) {
        return requiresSourceChoice(editor);
    }

    /**
     * A descriptor's own policy wins; otherwise only a legacy add-on gets "addon", and every other
     * editor gets "none".
     */
    private String sourceChoicePolicy(EditorDescriptor editor) {
        if (editor == null) return "none";
        if (editor.hasSourceChoice()) return editor.sourceChoicePolicy();
        return legacyAddonSourceChoice(editor) ? "addon" : "none";
    }

    /**
     * Treats an add-on as needing a source choice when its id contains "mob" or its translated
     * title contains "mob editor", both compared in lower case.
     */
    private boolean legacyAddonSourceChoice(EditorDescriptor editor) {
        if (editor == null || isBuiltinEditor(editor)) return false;
        String id = editor.id() == null ? "" : editor.id().toLowerCase(Locale.ROOT);
        String title = editorTitle(editor).toLowerCase(Locale.ROOT);
        return id.contains("mob") || title.contains("mob editor");
    }

    /**
     * The "> " prefix marks the selected editor both in the label and for the selected skin in
     * drawStyledButtons.
     */
    private String editorButtonLabel(EditorDescriptor editor) {
        String marker = editor != null && editor.id().equals(selectedEditorId) ? "> " : "";
        return marker + editorTitle(editor);
    }

    private static boolean isBuiltinEditor(EditorDescriptor editor) {
        return editor != null && DochiEditorRegistry.isBuiltin(editor.id());
    }

    /**
     * Built-ins use the translation key for their own category, for example "visual" gives
     * dochi.editor.select.category_visual; every add-on shows the add-ons label.
     */
    private String editorCategory(EditorDescriptor editor) {
        if (editor == null) return "";
        return isBuiltinEditor(editor)
                ? tr("dochi.editor.select.category_" + editor.category())
                : tr("dochi.editor.select.category_addons");
    }

	    /**
	     * Trims and lower-cases before matching, so " Visual " becomes "visual"; null or any other
	     * value becomes "all".
	     */
	    private static String normalizeEditorCategory(String category) {
        String clean = category == null ? CATEGORY_ALL : category.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
	            case CATEGORY_ALL, CATEGORY_FAVORITES, CATEGORY_ADDONS, "general", "visual" -> clean;
            default -> CATEGORY_ALL;
        };
    }

    /**
     * Descriptions are chosen by editor id, popup_maker reuses its subtitle key, and any other id
     * gets the generic add-on text.
     */
    private String editorDescription(EditorDescriptor editor) {
        if (editor == null) return "";
        return switch (editor.id()) {
            case "dialogue" -> tr("dochi.editor.select.desc.dialogue");
            case "tooltip_maker" -> tr("dochi.editor.select.desc.tooltip_maker");
            case "gui_maker" -> tr("dochi.editor.select.desc.gui_maker");
            case "npc_shop" -> tr("dochi.editor.select.desc.npc_shop");
            case "npc_basic" -> tr("dochi.editor.select.desc.npc_basic");
            case "hud_maker" -> tr("dochi.editor.select.desc.hud_maker");
            case "currency" -> tr("dochi.editor.select.desc.currency");
            case "popup_maker" -> tr("dochi.popup_maker.subtitle");
            case "quest" -> tr("dochi.editor.select.desc.quest");
            case "bank" -> tr("dochi.editor.select.desc.bank");
            case "teleporter" -> tr("dochi.editor.select.desc.teleporter");
            case "remnant_msg" -> tr("dochi.editor.select.desc.remnant_msg");
            default -> tr("dochi.editor.select.desc.addon");
        };
    }

    /**
     * Computes every region in editor space. For a 1000x600 area: the tools panel is on, width
     * 844, list width 504, height 438, left 78, top 81, defaultsY 485, the list at x 208 and y 169
     * with width 346 and height 298.
     */
    private SelectLayout selectLayout(int editorCount) {
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        boolean toolsPanel = screenWidth >= 720;
        int width = toolsPanel ? Math.min(844, screenWidth - 60) : Math.min(500, screenWidth - 40);
	        int listWidth = toolsPanel ? 504 : width;
	        int desiredHeight = toolsPanel ? 438 : 420;
	        // Height is held between 236 and the desired height, and top never goes above 28, so a
	        // short window shrinks the panel instead of clipping its top.
	        int height = Math.min(desiredHeight, Math.max(236, screenHeight - 56));
	        int left = (screenWidth - width) / 2;
	        int top = Math.max(28, (screenHeight - height) / 2);
	        int defaultsY = top + height - 34;
        int cancelY = defaultsY;
	        int categoryX = left + 26;
	        int categoryY = top + 62;
	        int categoryW = 80;
	        int categoryDividerX = left + 118;
	        int editorListX = left + 130;
	        int editorListY = top + 88;
	        // The list ends 28 pixels inside the list panel; 96 and 26 are floors that keep the
	        // list usable when the window is very small.
	        int editorListW = Math.max(96, left + listWidth - 28 - editorListX);
	        int editorListH = Math.max(26, defaultsY - editorListY - 18);
        return new SelectLayout(left, top, width, height, listWidth, toolsPanel, categoryX, categoryY, categoryW,
                categoryDividerX, editorListX, editorListY, editorListW, editorListH,
                defaultsY, cancelY);
    }

	    /**
	     * Counts 26 pixels per row, so a 298-high list shows 11 rows; at least one row is always
	     * counted.
	     */
	    private int editorVisibleRows(SelectLayout layout) {
	        return Math.max(1, layout.editorListH() / 26);
	    }

    /**
     * The hit zone is 10 pixels wide and starts 4 pixels left of the track; nothing is handled
     * when every row already fits.
     */
    private boolean handleEditorScrollbar(double mouseX, double mouseY) {
	        List<EditorListRow> rows = editorRows(filteredEditors());
        SelectLayout layout = selectLayout(rows.size());
	        int visible = editorVisibleRows(layout);
        if (rows.size() <= visible) return false;
        int trackX = layout.editorListX() + layout.editorListW() - 6;
	        if (!inside(mouseX, mouseY, trackX - 4, layout.editorListY(), 10, layout.editorListH()))
            return false;
        updateEditorListScrollFromMouse(mouseY);
        return true;
    }

    /**
     * Maps the pointer's y to a scroll index with the thumb centred on the pointer. With 20 rows,
     * 11 visible and a 298-high list, maxScroll is 9, the thumb is 163 high and the usable travel
     * 135, so a pointer 149 pixels below the list top gives ratio 0.5 and scroll 5.
     */
    private void updateEditorListScrollFromMouse(double mouseY) {
	        List<EditorListRow> rows = editorRows(filteredEditors());
        SelectLayout layout = selectLayout(rows.size());
	        int visible = editorVisibleRows(layout);
        int maxScroll = Math.max(0, rows.size() - visible);
        if (maxScroll <= 0) {
            editorListScroll = 0; completeEditorRows.reset();
            rememberSelectorState();
            return;
        }
	        int thumbH = editorScrollThumbHeight(layout, rows.size(), visible);
	        int usable = Math.max(1, layout.editorListH() - thumbH);
	        double ratio = (mouseY - layout.editorListY() - thumbH / 2.0) / usable;
        int next = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
        if (next != editorListScroll) {
            editorListScroll = next;
            rememberSelectorState();
            init();
        }
    }
    /**
     * Editors receive an empty document when the screen was opened without one, so they never get
     * null.
     */
    private DialogueDocument existingDialogueDocument() {
        return document == null ? DialogueDocument.empty() : document.copy();
    }

    /**
     * Each of these openers saves the selector state and records the active editor id with the
     * entity in EditorSessionMemory before switching to the editor screen.
     */
    private void openExistingDialogue() {
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor("dialogue", entityId);
        EditorGuiScaleGuard.openEditorScreen(DialogueEditorScreen.openLoadDialogue(entityId, existingDialogueDocument()));
    }

    private void openDialogue(DialogueDocument next) {
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor("dialogue", entityId);
        EditorGuiScaleGuard.openEditorScreen(new DialogueEditorScreen(entityId, next));
    }

    private void openCreateDialogue() {
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor("dialogue", entityId);
        EditorGuiScaleGuard.openEditorScreen(DialogueEditorScreen.openCreateDialogue(entityId));
    }

    private void openExistingShop() {
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor("npc_shop", entityId);
        // The load-shop path starts from ShopDocument.defaults() alongside the dialogue document.
        EditorGuiScaleGuard.openEditorScreen(NpcShopEditorScreen.openLoadShop(entityId, existingDialogueDocument(), ShopDocument.defaults()));
    }

    private void openCurrentOrDefaultShop() {
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor("npc_shop", entityId);
        EditorGuiScaleGuard.openEditorScreen(new NpcShopEditorScreen(entityId, existingDialogueDocument(), ShopDocument.defaults()));
    }

    private void openCreateShop() {
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor("npc_shop", entityId);
        EditorGuiScaleGuard.openEditorScreen(NpcShopEditorScreen.openCreateShop(entityId, existingDialogueDocument()));
    }

    private void openCreateCurrency() {
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor("currency", entityId);
        EditorGuiScaleGuard.openEditorScreen(CurrencyEditorScreen.openCreateCurrency(entityId, existingDialogueDocument()));
    }

    private void openLoadCurrency() {
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor("currency", entityId);
        EditorGuiScaleGuard.openEditorScreen(CurrencyEditorScreen.openLoadCurrency(entityId, existingDialogueDocument()));
    }

    /**
     * Sends releaseEditor for this entity before closing, the same step Escape takes in
     * keyPressed.
     */
    private void closeSelector() {
        DochiGameEditorNetwork.releaseEditor(entityId);
        onClose();
    }
    /**
     * Places the buttons for the editor's source-choice policy 26 pixels apart, with an extra
     * 6-pixel gap before Cancel; currency has only two choices, so its Cancel sits at y + 58.
     */
    private void addSourceChoiceButtons(EditorDescriptor selected, int x, int y, int width) {
        if (selected == null) return;
        switch (sourceChoicePolicy(selected)) {
            case "dialogue" -> {
                addButton(x, y, width, tr("dochi.editor.select.load_existing_dialogue"), button -> openExistingDialogue());
                addButton(x, y + 26, width, tr("dochi.editor.select.use_default_dialogue"), button -> openDialogue(DialogueDocument.defaults()));
                addButton(x, y + 52, width, tr("dochi.editor.select.create_new_dialogue"), button -> openCreateDialogue());
                addButton(x, y + 84, width, tr("dochi.editor.select.cancel"), button -> closeSelector());
            }
            case "npc_shop" -> {
                addButton(x, y, width, tr("dochi.editor.select.load_existing_shop"), button -> openExistingShop());
                // The second shop choice uses the current shop when an entity id is set (zero or
                // more) and the default shop otherwise; both go to openCurrentOrDefaultShop.
                addButton(x, y + 26, width, tr(entityId >= 0 ? "dochi.editor.select.use_current_shop" : "dochi.editor.select.use_default_shop"), button -> openCurrentOrDefaultShop());
                addButton(x, y + 52, width, tr("dochi.editor.select.create_new_shop"), button -> openCreateShop());
                addButton(x, y + 84, width, tr("dochi.editor.select.cancel"), button -> closeSelector());
            }
            case "currency" -> {
                addButton(x, y, width, tr("dochi.editor.select.load_existing_currency"), button -> openLoadCurrency());
                addButton(x, y + 26, width, tr("dochi.editor.select.create_new_currency"), button -> openCreateCurrency());
                addButton(x, y + 58, width, tr("dochi.editor.select.cancel"), button -> closeSelector());
            }
            // Teleporter, bank and generic add-on choices all go through openAddonSource with the
            // mode strings load_existing, use_default or create_new.
            case "teleporter" -> {
                addButton(x, y, width, tr("dochi.editor.select.load_existing_teleporter"), button -> openAddonSource(selected, "load_existing"));
                addButton(x, y + 26, width, tr("dochi.editor.select.use_default_teleporter"), button -> openAddonSource(selected, "use_default"));
                addButton(x, y + 52, width, tr("dochi.editor.select.create_new_teleporter"), button -> openAddonSource(selected, "create_new"));
                addButton(x, y + 84, width, tr("dochi.editor.select.cancel"), button -> closeSelector());
            }
            case "bank", "addon" -> {
                addButton(x, y, width, tr("dochi.editor.select.load_existing_addon"), button -> openAddonSource(selected, "load_existing"));
                addButton(x, y + 26, width, tr("dochi.editor.select.use_default_addon"), button -> openAddonSource(selected, "use_default"));
                addButton(x, y + 52, width, tr("dochi.editor.select.create_new_addon"), button -> openAddonSource(selected, "create_new"));
                addButton(x, y + 84, width, tr("dochi.editor.select.cancel"), button -> closeSelector());
            }
            // Any other policy value falls back to a plain Open button plus Cancel.
            default -> {
                addButton(x, y, width, tr("dochi.editor.select.open"), button -> openRegisteredEditor(selected.id()));
                addButton(x, y + 32, width, tr("dochi.editor.select.cancel"), button -> closeSelector());
            }
        }
    }

    /**
     * Opening goes through the client editor registry with the chosen source mode; when no opener
     * is registered the player gets a chat message instead.
     */
    private void openAddonSource(EditorDescriptor selected, String sourceMode) {
        if (selected == null) {
            showStatus("[system] no editor selected.");
            return;
        }
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor(selected.id(), entityId);
        if (!DochiClientEditorRegistry.openSource(selected.id(), entityId, existingDialogueDocument(), sourceMode)) {
            showStatus("[system] no client opener registered for editor: " + selected.id());
        }
    }

    /**
     * A null id is stored as an empty selection but is still passed on to the registry, whose
     * failure shows the chat message.
     */
    private void openRegisteredEditor(String editorId) {
        selectedEditorId = editorId == null ? "" : editorId;
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor(editorId, entityId);
        if (!DochiClientEditorRegistry.open(editorId, entityId, existingDialogueDocument())) {
            showStatus("[system] no client opener registered for editor: " + editorId);
        }
    }

    private void openDefaultConfigs() {
        rememberSelectorState();
        // Unlike the editor openers, this uses the unscaled screen path and records no active
        // editor.
        EditorGuiScaleGuard.openUnscaledScreen(new DefaultConfigsScreen(entityId, existingDialogueDocument()));
    }

	    /**
	     * Saves the four values the constructor restores: selected editor, category, search text
	     * and list scroll.
	     */
	    private void rememberSelectorState() {
	        EditorSessionMemory.rememberSelector(selectedEditorId, selectedCategory, editorSearch, editorListScroll);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(graphics, mouseX, mouseY, partialTick);
    }
    @Override public List<? extends GuiEventListener> children() { return super.children(); }
    @Override public boolean shouldCloseOnEsc() { return true; }
    /**
     * Key 256 is Escape; it closes the clone dialog first, then the help overlay, and only then
     * releases the editor and closes the screen.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            if (cloneSpawnOpen) {
                cloneSpawnOpen = false;
                return true;
            }
            if (helpOpen) {
                helpOpen = false;
                return true;
            }
            DochiGameEditorNetwork.releaseEditor(entityId);
            onClose();
            return true;
        }
        // While the clone dialog is open every other key goes to editCloneSpawnKey, which consumes
        // it, so nothing reaches the widgets behind.
        if (cloneSpawnOpen) return editCloneSpawnKey(keyCode);

        String beforeSearch = editorSearch;
        boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
	        // A key that changed the search text rebuilds the list while keeping the box focused;
	        // revealSelectorFocus then scrolls a focused row, for example after Tab, into view.
	        if (handled && focusedWidget() == editorSearchBox && !sameText(beforeSearch, editorSearch)) {
            editorSearchFocused = true; init();
        }
	        if (handled) revealSelectorFocus();
        return handled;
    }

    /**
     * Characters go to the focused widget first and then to the other children; a change to the
     * search text triggers the same rebuild as in keyPressed.
     */
    @Override public boolean charTyped(char codePoint, int modifiers) {
        if (cloneSpawnOpen) return editCloneSpawnChar(codePoint);

        String beforeSearch = editorSearch;
        GuiEventListener focused = focusedWidget();
        boolean handled = focused != null && focused.charTyped(codePoint, modifiers);
        if (!handled) {
            for (GuiEventListener listener : children()) {
                if (listener != focused && listener.charTyped(codePoint, modifiers)) { handled = true; break; }
            }
        }
	        if (handled && (focused == editorSearchBox || editorSearchFocused)
                && !sameText(beforeSearch, editorSearch)) {
            editorSearchFocused = true;
            init();
	        }
	        if (handled) revealSelectorFocus();
	        return handled;
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { return handleMouseClicked(mouseX, mouseY, button); }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Pointer coordinates are divided by renderScale to match the scaled pose used for
        // drawing.
        double rx = mouseX / renderScale(), ry = mouseY / renderScale();
        if (completeLabels.wheelOverflow(rx, ry, scrollY)) return true;
        // With the help overlay open the wheel does nothing beyond the label group; with the clone
        // dialog open only its two lists scroll.
        if (helpOpen) return false;
        if (cloneSpawnOpen) return completeCloneRows.wheel(rx, ry, scrollY) || completeCloneTabs.wheel(rx, ry, scrollY);
        if (captionFlow.wheel(rx, ry, scrollY)) return true;
        // After the list scrolls, row buttons are moved to their new cells and the first visible
        // row is saved as the scroll.
        if (completeEditorRows.wheel(rx, ry, scrollY)) {
            updateEditorRowControls();
            rememberCompleteRowScroll();
            return true;
        }
        return false;
    }
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        double rx = mouseX / renderScale(), ry = mouseY / renderScale();
        if (completeLabels.dragged(rx, ry, button)) return true;
        if (helpOpen) return false;
        if (cloneSpawnOpen) return completeCloneRows.mouseDragged(rx, ry, button) || completeCloneTabs.mouseDragged(rx, ry, button);
        if (captionFlow.drag(rx, ry, button)) return true;
        if (completeEditorRows.drag(rx, ry, button)) {
            updateEditorRowControls();
            rememberCompleteRowScroll();
            return true;
        }
        return false;
    }
    /**
     * Uses the non-short-circuit | so every component gets the release and ends its drag, even
     * when an earlier one already handled it.
     */
    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return completeLabels.released(button) | captionFlow.release(button)
                | completeEditorRows.release(button) | completeCloneRows.mouseReleased(button)
                | completeCloneTabs.mouseReleased(button);
    }

    /**
     * Clicks are tried in priority order: label group, clone dialog, help overlay, caption flow,
     * row viewport, then the widgets themselves.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        double editorMouseX = mouseX / renderScale();
        double editorMouseY = mouseY / renderScale();
        if (completeLabels.clicked(editorMouseX, editorMouseY, button)) return true;
        if (cloneSpawnOpen) return handleCloneSpawnClick(editorMouseX, editorMouseY, button);
        if (helpOpen) {
            // The help overlay swallows every click and closes only on a left click inside its
            // 22-high close button.
            if (button == 0 && inside(editorMouseX, editorMouseY, helpCloseX, helpCloseY, helpCloseW, 22)) helpOpen = false;
            return true;
        }
        if (captionFlow.click(editorMouseX, editorMouseY, button)) return true;
        if (completeEditorRows.click(editorMouseX, editorMouseY, button)) return true;
        // Row buttons are moved to their current cells before hit testing, so a click lands on
        // what is drawn after a scroll.
        updateEditorRowControls();

        for (GuiEventListener listener : children()) {
            if (!selectorInputAllowed(listener, editorMouseX, editorMouseY)) continue;
            if (listener.mouseClicked(editorMouseX, editorMouseY, button)) {
                // The click may have rebuilt the screen through init, so focus is given only if
                // the widget is still one of the children.
                if (children().contains(listener)) invokeFocus(listener);
                return true;
            }
        }
        // A click that hits nothing drops focus, including the search box's.
        editorSearchFocused = false;
        invokeFocus(null);
        return false;
    }
    /**
     * Draws in editor space: the pose is scaled up and the mouse is scaled down and rounded to
     * match, and the editor list is recomputed each frame so it always follows the current
     * filters.
     */
    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        int editorMouseX = (int) Math.round(mouseX / scale);
        int editorMouseY = (int) Math.round(mouseY / scale);
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        completeLabels.beginFrame();
	        int screenWidth = editorWidth();
	        int screenHeight = editorHeight();
	        List<EditorDescriptor> editors = filteredEditors();
	        // Calling this each frame can change and save the selection when the registry or
	        // favourites change between rebuilds.
	        ensureSelectedEditor(editors);
	        List<EditorListRow> rows = editorRows(editors);
		        SelectLayout layout = selectLayout(rows.size());
	        boolean toolsPanel = layout.toolsPanel();
	        int width = layout.width();
	        int listWidth = layout.listWidth();
	        int height = layout.height();
	        int left = layout.left();
	        int top = layout.top();
	        int footerDividerY = layout.defaultsY() - 18;
	        int innerPanelHeight = Math.max(24, footerDividerY - (top + 50));
	        graphics.fill(0, 0, screenWidth, screenHeight, -804253418);
	        DrmUiSkinRenderer.drawClientMainPanel(graphics, left, top, width, height, -266855132, -9800055);

	        drawPanel(graphics, left + 18, top + 50, listWidth - 36, innerPanelHeight);
	        graphics.drawString(font, tr("dochi.editor.select.title"), left + 24, top + 18, 11009904, false);
	        drawSearchFieldFrame(graphics, layout.editorListX(), top + 58, layout.editorListW());
	        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, layout.categoryDividerX(), top + 58,
	                Math.max(1, innerPanelHeight - 16), -11181710);
	        drawEditorListRows(graphics, layout, rows);
	        drawEditorListScrollbar(graphics, layout, rows.size());
	        if (toolsPanel) {
	            renderToolsPanel(graphics, left + listWidth + 18, top + 50, width - listWidth - 36,
	                    innerPanelHeight, selectedEditor(editors));
	            DrmUiSkinRenderer.drawClientVerticalDivider(graphics, left + listWidth, top + 50,
	                    Math.max(1, innerPanelHeight - 8), -11181710);
	        }
	        DrmUiSkinRenderer.drawClientDivider(graphics, left + 18, footerDividerY, width - 36, -11181710);
        updateEditorRowControls();
        // Iterates a snapshot of children(); widgets in editor rows are clipped to the list
        // viewport and caption-flow widgets to their own clip.
        for (GuiEventListener child : List.copyOf(children())) {
            if (!(child instanceof AbstractWidget widget)) continue;
            boolean row = editorRowControls.stream().anyMatch(c -> c.style().button == child);
            if (row) completeEditorRows.clip(graphics);
            boolean clip = captionFlow.clip(graphics, child);
            widget.render(graphics, editorMouseX, editorMouseY, partialTick);
            captionFlow.unclip(graphics, clip);
            if (row) completeEditorRows.endClip(graphics);
        }
	        // Skins and labels are painted after the vanilla widget pass, over the same button
	        // rectangles.
	        captionFlow.draw(graphics); drawStyledButtons(graphics, editorMouseX, editorMouseY);
        if (!helpOpen && !cloneSpawnOpen) {
            for (FavoriteHint star : favoriteButtons) {
                // A star's hint appears only while the pointer is inside the list viewport and
                // over the 22x20 star, so stars scrolled out of view show no hint.
                if (completeEditorRows.contains(editorMouseX, editorMouseY)
                        && inside(editorMouseX, editorMouseY, star.button().getX(),
                        star.button().getY(), 22, 20)) {
                    EditorHoverTextUi.draw(graphics, font, star.text(),
                            editorMouseX, editorMouseY, screenWidth, screenHeight);
                }
            }
        }

        // The overlays are drawn last so they cover the screen; the label group starts a new frame
        // first so overlay labels are tracked apart from the screen's.
        if (helpOpen || cloneSpawnOpen) {
            completeLabels.beginFrame();
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                if (helpOpen) renderHelpOverlay(graphics);
                else renderCloneSpawnDialog(graphics, editorMouseX, editorMouseY);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
        graphics.pose().popPose();
    }

    /**
     * Each row is at least 24 high; otherwise it takes the wrapped label height at the list width
     * minus 50, plus 2.
     */
    private void prepareCompleteEditorRows(SelectLayout layout, List<EditorListRow> rows) {
        List<Integer> heights = new ArrayList<>();
        for (EditorListRow row : rows) {
            heights.add(Math.max(24, EditorLabelUi.controlHeight(font,
                    DochiGameEditorText.literal(row.header() ? row.label() : editorButtonLabel(row.editor())),
                    layout.editorListW() - 50, 0) + 2));
        }
        completeEditorRows.bounds(layout.editorListX(), layout.editorListY(), layout.editorListW(),
                layout.editorListH(), heights);
        // The saved scroll index is revealed only on the first layout; later calls must not pull
        // the viewport back to it.
        if (!restoredRowScroll) {
            completeEditorRows.reveal(editorListScroll);
            restoredRowScroll = true;
        }
    }

    private void updateEditorRowControls() {
        for (EditorRowControl row : editorRowControls) {
            LabelFlowLayout.Cell cell = completeEditorRows.cell(row.index());
            StyledButton style = row.style();
            // The geometry must match what init used when creating the buttons: the entry
            // at x+4 with width cell - 32 (minimum 24), the 22x20 star at the right edge minus 24,
            // centred vertically. For example, a 24-high cell puts the star at cell.y + 2.
            style.x = row.star() ? cell.x() + cell.width() - 24 : cell.x() + 4;
            style.y = row.star() ? cell.y() + (cell.height() - 20) / 2 : cell.y();
            style.width = row.star() ? 22 : Math.max(24, cell.width() - 32);
            style.height = row.star() ? 20 : cell.height();
            EditorOwnerFormFlow.widget(style.button,
                    new EditorOwnerFormFlow.Rect(style.x, style.y, style.width, style.height));
        }
    }

    /**
     * Row buttons accept input only while the pointer is inside the list viewport, so a button
     * scrolled under the clip cannot be clicked; all widgets must also pass the caption flow's
     * check.
     */
    private boolean selectorInputAllowed(GuiEventListener child, double x, double y) {
        boolean row = editorRowControls.stream().anyMatch(c -> c.style().button == child);
        return (!row || completeEditorRows.contains(x, y)) && captionFlow.allows(child, x, y);
    }

    /**
     * A focused row button is scrolled into view and the new scroll saved; any other focused
     * widget is handed to the caption flow to reveal.
     */
    private void revealSelectorFocus() {
        GuiEventListener focused = focusedWidget();
        for (EditorRowControl row : editorRowControls) {
            if (row.style().button == focused) {
                completeEditorRows.reveal(row.index());
                updateEditorRowControls();
                rememberCompleteRowScroll();
                return;
            }
        }
        captionFlow.reveal(focused);
    }

    /**
     * The saved scroll is the index of the first visible cell, header rows included, or 0 when
     * nothing is visible.
     */
    private void rememberCompleteRowScroll() {
        List<LabelFlowLayout.Cell> visible = completeEditorRows.visible();
        editorListScroll = visible.isEmpty() ? 0 : visible.get(0).index();
        rememberSelectorState();
    }

    /**
     * The layout callback writes the final rectangle into caption.bounds, which renderToolsPanel
     * uses when drawing.
     */
    private void addSelectCaption(String key, String text, int x, int y, int width, int color) {
        SelectCaption caption = new SelectCaption(text, color, x, y, width);
        selectCaptions.put(key, caption);
        captionFlow.add(caption, x, y, width, 10, 10, text, true, r -> caption.bounds = r);
    }

    /**
     * Rebuilds the caption flow for this category and selection: one region for the category
     * column and, with a tools panel, one for the panel interior inset 12 pixels.
     */
    private void buildSelectCaptionFlow(SelectLayout layout, EditorDescriptor selected) {
        captionFlow.begin("selector:" + selectedCategory + ":" + selectedEditorId);
        selectCaptions.clear();
        captionFlow.region(layout.categoryX(), layout.categoryY(), layout.categoryW(),
                Math.max(1, layout.defaultsY() - layout.categoryY() - 20));
        if (layout.toolsPanel()) {
            int x = layout.left() + layout.listWidth() + 18;
            int y = layout.top() + 50;
            int w = layout.width() - layout.listWidth() - 36;
            int h = Math.max(24, layout.defaultsY() - 18 - y);
            captionFlow.region(x + 12, y + 12, w - 24, h - 24);
            // Category, title and description sit 18, 34 and 54 pixels below the panel top;
            // without a selection a single no-editor message is shown instead.
            if (selected != null) {
                addSelectCaption("category", editorCategory(selected), x + 18, y + 18, w - 36, -5767312);
                addSelectCaption("title", editorTitle(selected), x + 18, y + 34, w - 36, -1708810);
                addSelectCaption("description", editorDescription(selected), x + 18, y + 54, w - 36, DrmUiTextColors.secondary());
            } else {
                addSelectCaption("empty", tr("dochi.editor.select.no_editor"), x + 18, y + 44, w - 36, -25741);
            }
            // The tools captions and the status line appear only when the Open and NPC buttons are
            // shown, not during a source choice.
            if (!sourceChoiceOpenFor(selected)) {
                addSelectCaption("tools", tr("dochi.editor.select.tools.title"), x + 18, y + 166, w - 36, -7488513);
                addSelectCaption("tools-description", tr("dochi.editor.select.tools.desc"), x + 18, y + 184, w - 36, DrmUiTextColors.secondary());
                if (!status.isBlank()) addSelectCaption("status", status, x + 18, y + 282, w - 36, -5767312);
            }
        }
        // Every non-row button joins the flow with its label height measured at padding 8; the
        // callback copies the laid-out rectangle back into both the StyledButton and its widget.
        for (StyledButton style : styledButtons) {
            if (editorRowControls.stream().anyMatch(row -> row.style() == style)) continue;
            int h = EditorLabelUi.controlHeight(font, DochiGameEditorText.literal(style.label), style.width, 8);
            captionFlow.add(style.button, style.x, style.y, style.width, style.height, h, style.label, false,
                    r -> { style.x = r.x(); style.y = r.y(); style.width = r.width(); style.height = r.height();
                           EditorOwnerFormFlow.widget(style.button, r); });
        }
        captionFlow.finish(font);
    }

	    private void drawSearchFieldFrame(GuiGraphics graphics, int x, int y, int width) {
	        completeLabels.draw(graphics, font, "search-heading", tr("dochi.editor.select.search"), x, y - 14,
                width, 12, -7488513, false, false, null);
	        // When the skin renderer draws nothing, a plain filled box with an outline is drawn
	        // instead.
	        if (!DrmUiSkinRenderer.drawClientTextField(graphics, x, y, width, 20,
	                editorSearchBox != null && editorSearchBox.isFocused())) {
	            graphics.fill(x, y, x + width, y + 20, -871360734);
	            graphics.renderOutline(x, y, width, 20, -11181710);
	        }
	    }
	    /**
	     * Only header rows are drawn here; editor rows are drawn as widgets and styled buttons,
	     * clipped to the same viewport.
	     */
	    private void drawEditorListRows(GuiGraphics graphics, SelectLayout layout, List<EditorListRow> rows) {
	        prepareCompleteEditorRows(layout, rows);
	        updateEditorRowControls();
	        completeEditorRows.clip(graphics);
	        try {
	            for (LabelFlowLayout.Cell cell : completeEditorRows.visible()) {
	                EditorListRow row = rows.get(cell.index());
	                if (row.header()) {
	                    DrmUiSkinRenderer.drawClientListCard(graphics, cell.x(), cell.y(), cell.width(),
	                            cell.height(), false, false);
	                    EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(row.label()),
	                            cell.x() + 8, cell.y() + 6, Math.max(1, cell.width() - 16), -7488513, false);
	                }
	            }
	        } finally {
	            completeEditorRows.endClip(graphics);
	        }
    }

    /**
     * Captions are drawn at the bounds chosen by the caption flow, each inside its own clip.
     */
    private void renderToolsPanel(GuiGraphics graphics, int x, int y, int width, int height, EditorDescriptor selected) {
        drawPanel(graphics, x, y, width, height);
        for (SelectCaption caption : selectCaptions.values()) {
            boolean clip = captionFlow.clip(graphics, caption);
            EditorOwnerFormFlow.Rect r = caption.bounds;
	            EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(caption.text), r.x(), r.y(),
                    r.width(), caption.color, false);
            captionFlow.unclip(graphics, clip);
        }
    }

    /**
     * Sends spawn_npc with entity id -1 and an empty JSON object; the status is a caption, so init
     * runs to show it.
     */
    private void summonNpc() {
        DochiGameEditorNetwork.editorAction("npc_basic", -1, "spawn_npc", "{}");
        status = tr("dochi.editor.select.tools.npc_request");
        init();
    }

    /**
     * Opens the dialog in a loading state and asks the server for the clone list, which arrives
     * later through receiveNpcCloneList.
     */
    private void openCloneSpawnDialog() {
        cloneSpawnOpen = true;
        cloneListLoading = true;
        cloneListScroll = 0;
        selectedCloneName = "";
        DochiGameEditorNetwork.requestNpcCloneList();
        status = tr("dochi.editor.select.clone.loading");
    }

    /**
     * Parses each entry, drops the ones that fail, and sorts by tab and then by name ignoring
     * case; the selected tab is kept if it has entries, otherwise it moves to the first entry's
     * tab, or 1 when the list is empty.
     */
    void receiveNpcCloneList(List<String> entries) {
        cloneEntries.clear();
        if (entries != null) {
            for (String entry : entries) {
                CloneEntry cloneEntry = parseCloneEntry(entry);
                if (cloneEntry != null) cloneEntries.add(cloneEntry);
            }
        }
        cloneEntries.sort(Comparator.comparingInt(CloneEntry::tab)
                .thenComparing(CloneEntry::name, String.CASE_INSENSITIVE_ORDER));
        cloneListLoading = false;
        if (cloneEntries.stream().noneMatch(entry -> entry.tab() == selectedCloneTab)) {
            selectedCloneTab = cloneEntries.isEmpty() ? 1 : cloneEntries.get(0).tab();
        }
        selectFirstCloneIfNeeded();
        // Receiving the list reopens the dialog even if it was closed while the request was
        // pending.
        cloneSpawnOpen = true;
    }

    /**
     * Requires a selected name; the tab is kept within 1 and 10 and sent as a payload such as
     * {"name":"Guard","tab":3}, and the dialog closes with a status that names both values.
     */
    private void submitCloneSpawnDialog() {
        String name = selectedCloneName == null ? "" : selectedCloneName.trim();
        if (name.isBlank()) {
            status = tr("dochi.editor.select.clone.select_required");
            return;
        }
        int tab = clamp(selectedCloneTab, 1, 10);
        JsonObject payload = new JsonObject();
        payload.addProperty("name", name);
        payload.addProperty("tab", tab);
        DochiGameEditorNetwork.editorAction("npc_basic", -1, "spawn_clone",
                GSON.toJson(payload));
        selectedCloneName = name;
        cloneSpawnOpen = false;
        status = I18n.get("dochi.editor.select.clone.request_sent", name, tab);
        init();
    }

    /**
     * The dialog is 640x332 and centred; the button rectangles here must match the drawModalButton
     * calls in renderCloneSpawnDialog. Every click is consumed, so nothing behind the dialog is
     * reached.
     */
    private boolean handleCloneSpawnClick(double mouseX, double mouseY, int button) {
        if (button != 0) return true;
        int w = 640, h = 332;
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        if (completeLabels.clicked(mouseX, mouseY, button)) return true;
        if (completeCloneRows.mouseClicked(mouseX, mouseY, button)
                || completeCloneTabs.mouseClicked(mouseX, mouseY, button)) return true;
        // The tab list answers with a 0-based index, so index 2 selects tab 3.
        int tab = completeCloneTabs.at(mouseX, mouseY);
        if (tab >= 0) {
            selectedCloneTab = tab + 1; completeCloneRows.reset(); selectedCloneName = ""; selectFirstCloneIfNeeded();
            return true;
        }
        int index = completeCloneRows.at(mouseX, mouseY);
        List<CloneEntry> values = clonesForSelectedTab();
        if (index >= 0 && index < values.size()) { selectedCloneName = values.get(index).name(); return true; }
        // Refresh marks the list as loading and asks for it again; the answer arrives through
        // receiveNpcCloneList.
        if (inside(mouseX, mouseY, x + 24, y + h - 44, 92, 22)) {
            cloneListLoading = true; DochiGameEditorNetwork.requestNpcCloneList(); return true;
        }
        if (inside(mouseX, mouseY, x + w - 232, y + h - 44, 122, 22)) { submitCloneSpawnDialog(); return true; }
        if (inside(mouseX, mouseY, x + w - 96, y + h - 44, 78, 22)) { cloneSpawnOpen = false; return true; }
        return true;
    }

    /**
     * GLFW key codes: 257 and 335 are Enter and keypad Enter, 263 and 262 are Left and Right, 258
     * is Tab, 264 and 265 are Down and Up. Tabs wrap, so Left on tab 1 gives tab 10, and every
     * other key is consumed.
     */
    private boolean editCloneSpawnKey(int keyCode) {
        if (keyCode == 257 || keyCode == 335) { submitCloneSpawnDialog(); return true; }
        if (keyCode == 263) { selectedCloneTab = selectedCloneTab <= 1 ? 10 : selectedCloneTab - 1; cloneListScroll = 0; selectedCloneName = ""; selectFirstCloneIfNeeded(); return true; }
        if (keyCode == 262 || keyCode == 258) { selectedCloneTab = selectedCloneTab >= 10 ? 1 : selectedCloneTab + 1; cloneListScroll = 0; selectedCloneName = ""; selectFirstCloneIfNeeded(); return true; }
        if (keyCode == 264) { moveCloneSelection(1); return true; }
        if (keyCode == 265) { moveCloneSelection(-1); return true; }
        return true;
    }

    /**
     * Consumes every typed character so none reaches the widgets behind the dialog.
     */
    private boolean editCloneSpawnChar(char codePoint) {
        return true;
    }
    private void renderCloneList(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
        DrmUiSkinRenderer.drawClientInnerPanel(graphics,x,y,width,height,-15459547,-12037793);
        List<CloneEntry> values=clonesForSelectedTab();
        completeCloneRows.entries(values.stream().map(e->List.of(DochiGameEditorText.literal(e.name()),
                DochiGameEditorText.literal(tr("dochi.editor.select.clone.tab")+" "+e.tab()))).toList());
        completeCloneRows.bounds(font,x,y,width,height);
        // The highlighted row is the one whose name equals the selection, or -1 when none matches.
        int selected=-1; for(int i=0;i<values.size();i++) if(values.get(i).name().equals(selectedCloneName)) selected=i;
        completeCloneRows.draw(graphics,font,selected,mouseX,mouseY);
        // The loading or no-clones message is drawn over the list whenever it is loading or the
        // tab is empty.
        if(cloneListLoading || values.isEmpty()) completeLabels.draw(graphics,font,"clone-empty",
                tr(cloneListLoading?"dochi.editor.select.clone.loading":"dochi.editor.select.clone.no_clones"),
                x+12,y+12,width-24,height-24,DrmUiTextColors.secondary(),false,false,null);
    }

    /**
     * Keeps the sorted order of cloneEntries, so row indices here match the indices the list was
     * drawn with.
     */
    private List<CloneEntry> clonesForSelectedTab() {
        List<CloneEntry> visible = new ArrayList<>();
        for (CloneEntry entry : cloneEntries) {
            if (entry.tab() == selectedCloneTab) visible.add(entry);
        }
        return visible;
    }

    /**
     * Keeps the selected name if it is in the current tab, otherwise picks the tab's first clone
     * or clears it, then scrolls the tab and row into view with a page of 8 rows.
     */
    private void selectFirstCloneIfNeeded() {
        List<CloneEntry> visible = clonesForSelectedTab();
        if (visible.stream().noneMatch(entry -> entry.name().equals(selectedCloneName))) {
            selectedCloneName = visible.isEmpty() ? "" : visible.get(0).name();
        }
        completeCloneTabs.reveal(selectedCloneTab-1);
        for(int i=0;i<visible.size();i++) if(visible.get(i).name().equals(selectedCloneName)) completeCloneRows.reveal(i);
        normalizeCloneListScroll(visible.size(), 8);
    }

    /**
     * Moves by direction without wrapping, starting from row 0 when the selection is not in the
     * tab; with 5 clones, Down on the last row stays there.
     */
    private void moveCloneSelection(int direction) {
        List<CloneEntry> visible = clonesForSelectedTab();
        if (visible.isEmpty()) {
            selectedCloneName = "";
            cloneListScroll = 0;
            return;
        }
        int index = 0;
        for (int i = 0; i < visible.size(); i++) {
            if (visible.get(i).name().equals(selectedCloneName)) {
                index = i;
                break;
            }
        }
        index = clamp(index + direction, 0, visible.size() - 1);
        selectedCloneName = visible.get(index).name();
        completeCloneRows.reveal(index);completeCloneTabs.reveal(selectedCloneTab-1);
        // Keeps the selection inside a window of 8 rows; for example index 9 with scroll 0 makes
        // the scroll 2.
        if (index < cloneListScroll) cloneListScroll = index;
        else if (index >= cloneListScroll + 8) cloneListScroll = index - 7;
        normalizeCloneListScroll(visible.size(), 8);
    }
    private void normalizeCloneListScroll(int count, int rows) {
        cloneListScroll = clamp(cloneListScroll, 0, Math.max(0, count - rows));
    }

    /**
     * Expects "<tab>\t<name>": "3\tGuard" gives tab 3 and Guard, and "12\tX" gives tab 10. An
     * empty tab or name part, a non-numeric tab, or a blank name after trimming gives null.
     */
    private static CloneEntry parseCloneEntry(String entry) {
        if (entry == null || entry.isBlank()) return null;
        int tabIndex = entry.indexOf('\t');
        if (tabIndex <= 0 || tabIndex >= entry.length() - 1) return null;
        try {
            int tab = clamp(Integer.parseInt(entry.substring(0, tabIndex)), 1, 10);
            String name = entry.substring(tabIndex + 1).trim();
            return name.isBlank() ? null : new CloneEntry(tab, name);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
    /**
     * The selected name is drawn between Refresh and Submit, 240 pixels wide, at the same height
     * as the three buttons.
     */
    private void renderCloneSpawnDialog(GuiGraphics graphics, int mouseX, int mouseY) {
        int w = 640, h = 332;
        int x = (editorWidth() - w) / 2, y = (editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, x, y, w, h);
	        completeLabels.drawParagraphs(graphics,font,"clone-heading",List.of(
	                DochiGameEditorText.literal(tr("dochi.editor.select.clone.title")),
	                DochiGameEditorText.literal(tr("dochi.editor.select.clone.desc"))),
	                x+24,y+18,w-48,54,DrmUiTextColors.primary(),false,false,null,1);
	        // There are always ten tabs whatever the list holds, labelled with the translated tab
	        // word and the number.
	        completeCloneTabs.entries(IntStream.rangeClosed(1,10).mapToObj(i->List.of(
                DochiGameEditorText.literal(tr("dochi.editor.select.clone.tab")+" "+i))).toList());
	        completeCloneTabs.bounds(font,x+24,y+94,104,190);
        completeCloneTabs.draw(graphics,font,selectedCloneTab-1,mouseX,mouseY);
	        renderCloneList(graphics, x+144, y+94, w-168, 190, mouseX, mouseY);
        if(!selectedCloneName.isBlank()) completeLabels.draw(graphics,font,"selected-clone",
                selectedCloneName,x+144,y+h-44,w-400,22,-5767312,false,false,null);
        drawModalButton(graphics,x+24,y+h-44,92,tr("dochi.editor.select.clone.refresh"));
        drawModalButton(graphics,x+w-232,y+h-44,122,tr("dochi.editor.select.clone.submit"));
        drawModalButton(graphics,x+w-96,y+h-44,78,tr("dochi.editor.select.cancel"));
    }

    /**
     * Appends "_" as a caret when focused and shifts the text left so its end stays visible; for
     * example 300 pixels of text in a 200-wide field are shifted by 112.
     */
    private void drawDialogTextField(GuiGraphics graphics, String value, int x, int y, int width, boolean focused) {
        DrmUiSkinRenderer.drawClientTextField(graphics, x, y, width, 22, focused);
        String text = (value == null ? "" : value) + (focused ? "_" : "");
        GuiPoseScissor.push(graphics, x + 4, y + 2, width - 8, 18);
        int offset = Math.max(0, font.width(text) - (width - 12));
        graphics.drawString(font, text, x + 6 - offset, y + 7, DrmUiTextColors.primary(), false);
        graphics.flush();
        graphics.disableScissor();
    }

    /**
     * The three add helpers create 20-high controls that differ only in skin role; each appends
     * its StyledButton last, which init relies on when reading the last element.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
	        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, width, 20, press));
	        button.setMessage(DochiGameEditorText.literal(label));
	        styledButtons.add(new StyledButton(button, x, y, width, label, ButtonSkinRole.BUTTON));
        return button;
    }

    private Button addEditorEntryButton(int x, int y, int width, String label, Button.OnPress press) {
	        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, width, 20, press));
	        button.setMessage(DochiGameEditorText.literal(label));
	        styledButtons.add(new StyledButton(button, x, y, width, label, ButtonSkinRole.EDITOR_ENTRY));
        return button;
    }

    private Button addCategoryButton(int x, int y, int width, String label, Button.OnPress press) {
	        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, width, 20, press));
	        button.setMessage(DochiGameEditorText.literal(label));
	        styledButtons.add(new StyledButton(button, x, y, width, label, ButtonSkinRole.CATEGORY));
        return button;
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
	        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    /**
     * The viewport draws its own scrollbar from its current scroll, so the layout and count
     * arguments are not read here.
     */
    private void drawEditorListScrollbar(GuiGraphics graphics, SelectLayout layout, int editorCount) {
        completeEditorRows.drawBar(graphics);
    }
    /**
     * The thumb is proportional to the visible share and at least 18 high; the divisor is at least
     * visible + 1. For example 298 * 11 / 20 gives 163.
     */
    private int editorScrollThumbHeight(SelectLayout layout, int editorCount, int visible) {
	        return Math.max(18, layout.editorListH() * visible / Math.max(visible + 1, editorCount));
    }
    /**
     * The overlay is at most 660x408 and 56 pixels smaller than the screen otherwise; the close
     * button rectangle is stored each frame for handleMouseClicked.
     */
    private void renderHelpOverlay(GuiGraphics graphics) {
	        int width = Math.min(660, editorWidth() - 56), height = Math.min(408, editorHeight() - 56);
	        int left = (editorWidth() - width) / 2, top = (editorHeight() - height) / 2;
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, left, top, width, height);
        helpCloseW = 84; helpCloseX = left + width - helpCloseW - 18; helpCloseY = top + 18;
        drawModalButton(graphics, helpCloseX, helpCloseY, helpCloseW, tr("dochi.editor.select.close"));
        List<Component> text = new ArrayList<>();
	        text.add(DochiGameEditorText.literal(tr("dochi.editor.select.help.title")));
	        text.add(DochiGameEditorText.literal(tr("dochi.editor.select.help.intro")));
	        // Each help topic adds a title paragraph and a description paragraph taken from keys
	        // built from the topic name.
	        for (String type : List.of("dialogue","gui","shop","basic","currency")) {
	            text.add(DochiGameEditorText.literal(tr("dochi.editor.select.help." + type + ".title")));
	            text.add(DochiGameEditorText.literal(tr("dochi.editor.select.help." + type + ".desc")));
	        }
	        text.add(DochiGameEditorText.literal(tr("dochi.editor.select.help.footer")));
	        completeLabels.drawParagraphs(graphics,font,"help",text,left+24,top+56,width-48,height-80,
                DrmUiTextColors.primary(),false,false,null,1);
	    }
	    /**
	     * The label key includes the button position, so buttons at different places keep separate
	     * label state.
	     */
	    private void drawModalButton(GuiGraphics graphics, int x, int y, int width, String label) {
	        DrmUiSkinRenderer.drawClientControl(graphics,x,y,width,22,true,false);
	        completeLabels.draw(graphics,font,"modal-button:"+x+":"+y,label,x+4,y+2,width-8,18,
                DrmUiTextColors.primary(),false,true,null);
	    }

	    /**
	     * For each button, owner is set only for entry buttons, not stars, and drives the hover
	     * text colour and the origin marker; hover on row buttons also requires the pointer inside
	     * the list viewport.
	     */
	    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) {
	        List<EditorListRow> entries = editorRows(filteredEditors());
	        for (StyledButton b : styledButtons) {
	            EditorRowControl owner = editorRowControls.stream().filter(c->c.style()==b && !c.star()).findFirst().orElse(null);
	            boolean row = editorRowControls.stream().anyMatch(c->c.style()==b);
	            if (row) completeEditorRows.clip(graphics);
	            boolean clip = captionFlow.clip(graphics,b.button);
	            boolean hover = (!row || completeEditorRows.contains(mouseX,mouseY))
                        && captionFlow.allows(b.button,mouseX,mouseY)
                        && inside(mouseX, mouseY, b.x, b.y, b.width, b.height);
	            if (!DrmUiSkinRenderer.drawClientToolbarButton(graphics,font,b.x,b.y,b.width,b.height,
                        b.label,true,hover)) {
                    boolean list = b.role==ButtonSkinRole.EDITOR_ENTRY || b.role==ButtonSkinRole.CATEGORY;
                    if (list) DrmUiSkinRenderer.drawClientEditorEntry(graphics,b.x,b.y,b.width,b.height,b.label.startsWith("> "),hover);
                    else DrmUiSkinRenderer.drawClientControl(graphics,b.x,b.y,b.width,b.height,true,hover);
                    // A label whose wrapped height plus 4 fits the button is drawn directly; a
                    // taller one goes through the label group, which draws it inside the button
                    // minus a 4-pixel margin.
                    if(EditorLabelUi.height(font,DochiGameEditorText.literal(b.label),Math.max(1,b.width-8))+4<=b.height)
                        EditorLabelUi.drawControl(graphics,font,DochiGameEditorText.literal(b.label),b.x,b.y,
                                b.width,b.height,4,true,owner!=null&&hover?-5767312:DrmUiTextColors.primary(),
                                DrmUiTextColors.shadowEnabled());
                    else completeLabels.draw(graphics,font,b,b.label,b.x+4,b.y+2,b.width-8,b.height-4,
                            owner!=null&&hover?-5767312:DrmUiTextColors.primary(),false,true,null);
	            }
	            // Entry buttons get a 4x12 bar at their left edge, grey for built-ins and an owner
	            // colour for add-ons, looked up by row index in the current rows.
	            if(owner!=null && owner.index()<entries.size()) {
	                EditorDescriptor editor=entries.get(owner.index()).editor();
	                if(editor!=null) {
	                    int color = isBuiltinEditor(editor) ? -7630439 : addonMarkerColor(DochiEditorRegistry.owner(editor.id()));
	                    graphics.fill(b.x+3,b.y+(b.height-12)/2,b.x+7,b.y+(b.height+12)/2,color);
	                }
	            }
                captionFlow.unclip(graphics, clip); if(row) completeEditorRows.endClip(graphics);
	        }
	    }

    /**
     * Owners of non-built-in editors are sorted and deduplicated so each keeps a stable index; an
     * unknown owner counts as index 0. The first 11 indices use the palette.
     */
    private static int addonMarkerColor(String owner) {
        int[] colors = {-9390081, -18325, -5010177, -9578057, -31058,
                -3090580, -8334357, -2122640, -6572553, -2907674, -9057903};
        List<String> owners = DochiEditorRegistry.all().stream()
                .filter(e -> !DochiEditorRegistry.isBuiltin(e.id()))
                .map(e -> DochiEditorRegistry.owner(e.id())).distinct().sorted().toList();
        int index = Math.max(0, owners.indexOf(owner));
        if (index < colors.length) return colors[index];
        // Beyond the palette, hues step by the golden ratio. Index 11 gives hue 4.79, base (0.395,
        // 0, 0.5), and after adding 0.45 and scaling by 255 the colour (215, 114, 242) with full
        // alpha.
        double hue = index * 0.61803398875 % 1.0 * 6.0;
        double chroma = 0.5, x = chroma * (1 - Math.abs(hue % 2 - 1));
        double[] base = switch ((int) hue) {
            case 0 -> new double[]{chroma,x,0}; case 1 -> new double[]{x,chroma,0};
            case 2 -> new double[]{0,chroma,x}; case 3 -> new double[]{0,x,chroma};
            case 4 -> new double[]{x,0,chroma}; default -> new double[]{chroma,0,x};
        };
        return 0xFF000000 | (int) ((base[0]+.45)*255) << 16
                | (int) ((base[1]+.45)*255) << 8 | (int) ((base[2]+.45)*255);
    }

    /**
     * Editor width and height are the window size in the scaled space, kept at least at the
     * default minimums; input is divided by the same renderScale.
     */
    private int editorWidth() { return EditorScale.editorWidth(width, renderScale(), EditorScale.DEFAULT_MIN_WIDTH); }
    private int editorHeight() { return EditorScale.editorHeight(height, renderScale(), EditorScale.DEFAULT_MIN_HEIGHT); }
    private double renderScale() {
        return EditorScale.renderScale(width, height, EditorScale.DEFAULT_MIN_WIDTH, EditorScale.DEFAULT_MIN_HEIGHT);
    }

    private GuiEventListener focusedWidget() {
        return getFocused();
    }

    /**
     * Only the given EditBox keeps its focus flag, every other box loses it, and
     * editorSearchFocused follows whether the search box was chosen.
     */
    private void invokeFocus(GuiEventListener listener) {
        for (GuiEventListener child : children()) {
            if (child instanceof EditBox box) box.setFocused(child == listener);
        }
        setFocused(listener);
        editorSearchFocused = listener == editorSearchBox;
    }

    /**
     * Both edges are inclusive, so x 10 with width 22 accepts 10 to 32.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * Replaces control characters and the listed path characters with '_', keeps at most 64
     * characters and trims; "a/b" becomes "a_b".
     */
    private static String cleanCloneName(String raw) {
        String text = raw == null ? "" : raw.trim();
        String forbidden = "\\/:*?\"<>|";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length() && builder.length() < 64; i++) {
            char ch = text.charAt(i);
            builder.append(ch < 32 || forbidden.indexOf(ch) >= 0 ? '_' : ch);
        }
        return builder.toString().trim();
    }

    /**
     * Blank or null text gives the fallback, " 7 " gives 7, and text that does not parse gives the
     * fallback.
     */
    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text == null || text.isBlank() ? Integer.toString(fallback) : text.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }


    /**
     * Expects min <= max; when min is larger the result is always min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String tr(String key) {
        return I18n.get(key);
    }


    /**
     * Uses the name.<id> translation when there is one, otherwise the descriptor's title run
     * through I18n.
     */
    private static String editorTitle(EditorDescriptor editor) {
        return editor == null ? "" : DochiGameEditorText.translateOrFallback("dochi.editor.select.name." + editor.id(), tr(editor.title()));
    }

    /**
     * Null counts as the empty string, so a null search and "" are the same text and trigger no
     * rebuild.
     */
    private static boolean sameText(String left, String right) {
        String a = left == null ? "" : left;
        String b = right == null ? "" : right;
        return a.equals(b);
    }

    private void showStatus(String message) {
        Minecraft minecraft = Minecraft.getInstance();
        // The message goes to player and is dropped when the client or player is null.
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(DochiGameEditorText.literal(message), false);
        }
    }

    /**
     * Every region of one layout pass; cancelY always equals defaultsY.
     */
    @Environment(EnvType.CLIENT)
    private record SelectLayout(int left, int top, int width, int height, int listWidth, boolean toolsPanel,
                                int categoryX, int categoryY, int categoryW, int categoryDividerX,
                                int editorListX, int editorListY, int editorListW, int editorListH,
                                int defaultsY, int cancelY) {}

    @Environment(EnvType.CLIENT)
    private record CloneEntry(int tab, String name) {}

    /**
     * A row with no editor is a section header and shows its label; editor rows carry an empty
     * label.
     */
    @Environment(EnvType.CLIENT)
    private record EditorListRow(String label, EditorDescriptor editor) {
        boolean header() { return editor == null; }
    }

    @Environment(EnvType.CLIENT)
    private record EditorCategory(String id, String labelKey) {}

    /**
     * Picks the fallback skin in drawStyledButtons: entry and category buttons use the list-entry
     * skin, plain buttons the control skin.
     */
    @Environment(EnvType.CLIENT)
    private enum ButtonSkinRole { BUTTON, EDITOR_ENTRY, CATEGORY }

    /**
     * Holds a button's drawn geometry apart from the widget; the caption-flow callback and
     * updateEditorRowControls change x, y, width and height after creation, and height starts at
     * 20.
     */
    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height = 20;
        final String label;
        final ButtonSkinRole role;

        StyledButton(Button button, int x, int y, int width, String label, ButtonSkinRole role) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.role = role;
        }
    }
}
