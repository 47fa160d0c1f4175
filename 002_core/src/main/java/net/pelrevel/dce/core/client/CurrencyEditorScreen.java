/*
 * Edits one currency definition on the client and exchanges it with the server through an
 * EditorJsonPipeline, whose replies come back through the three receiveServer callbacks. The main
 * form has a general page and a physical-item page. Five modal overlays are chosen by boolean
 * flags: item picker, conversion or denomination editor, delete prompt, save-as and load. Init
 * builds widgets only for the topmost overlay, and the main controls it hides are drawn frozen
 * behind it. Input goes first to the dropdown layer, then to the active list and the base or popup
 * text flow, then to overlay handlers, and last to the styled buttons. Saving turns the draft into
 * JSON with buildCurrencyRoot, the same builder used for undo snapshots and for checking that the
 * draft still matches what the server last accepted.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.dce.core.EditorDefaultSettings;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencyDefinitionService;
import net.pelrevel.dce.core.currency.CurrencySystemDefinition;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.core.component.DataComponents;

/**
 * Client-only editor for one currency definition JSON. The draft lives in plain fields, and
 * overlays are driven by boolean flags. Nearly every action ends in init, which rebuilds
 * every widget from those fields, so text typed into a box is kept only if syncFields or
 * rawFieldOr has copied it out before the rebuild.
 */
@Environment(EnvType.CLIENT)
final class CurrencyEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {

    /**
     * Role and selection state for choice and page buttons, keyed by the StyledButton instance.
     * Init keeps only the entries for buttons still drawn behind an open overlay, so those keep
     * their look while the form beneath is frozen.
     */
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();

    /**
     * Pretty-printed so saved files are readable. The same instance also serialises undo
     * snapshots, the applied and pending save snapshots, and conversion rows put on the list
     * clipboard.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Base id for new drafts. When an indexed currency already uses it, nextCurrencyDraftId
     * appends _2, _3 and so on.
     */
    private static final String NEW_CURRENCY_ID = "new_currency";
    private static final String NEW_CURRENCY_NAME = "New Currency";

    /**
     * Depth added while the filter flyout is drawn, so its geometry lands above the popup lists
     * and buttons drawn earlier in the same frame.
     */
    private static final double FILTER_FLYOUT_LAYER_Z = 500.0;

    /**
     * Prefixes a short key, so "currency.general" resolves dochi.editor.form.currency.general.
     */
    private static String formText(String key) {
        return DochiGameEditorText.translate("dochi.editor.form." + key);
    }

    /**
     * Captions collected by EditorFormStyle.Form while init lays out the page. They are drawn each
     * frame through baseLabels under the keys form:0, form:1 and so on.
     */
    private final List<EditorFormStyle.Caption> formCaptions = new ArrayList<>();
    private final int entityId;
    private final EditorJsonPipeline jsonPipeline;
    /**
     * Held only to pass on to the editor-select and HUD maker screens. A null argument becomes an
     * empty document; otherwise the result of the argument's copy() is kept.
     */
    private final DialogueDocument document;
    /**
     * Set only by the three-argument openLoadCurrency. When it is a GuiMakerScreen, Escape and the
     * HUD button return to that instance instead of opening a new one.
     */
    private Screen returnScreen;

    /**
     * Server currency index, one entry per definition file, kept sorted by lower-cased id. Saves
     * and deletes change it locally before the server answers.
     */
    private final List<CurrencyEntry> currencies = new ArrayList<>();
    /**
     * Every button built by the current init, enabled or not. drawStyledButtons draws them from
     * this list and invokeStyledButtonAt hit-tests them.
     */
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    /**
     * Main-form buttons and fields set aside when an overlay first opens, so
     * renderObscuredControls can still paint them underneath. They are no longer registered
     * widgets and take no input.
     */
    private final List<StyledButton> obscuredStyledButtons = new ArrayList<>();
    private final List<FieldStyle> obscuredFieldStyles = new ArrayList<>();
    /**
     * One list per scrollable overlay. activeCompleteList decides which one receives clicks, drags
     * and wheel input.
     */
    private final EditorLabelList completeCurrencies = new EditorLabelList();
    private final EditorLabelList completeItems = new EditorLabelList();
    private final EditorLabelList completeConversions = new EditorLabelList();
    private final EditorLabelList completeFilters = new EditorLabelList().centered(true);
    /**
     * baseLabels lays out the three main columns and popupLabels lays out the picker and
     * conversion overlays. activeLabels is switched during rendering, so captions and content
     * regions land in the flow being drawn.
     */
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private EditorOwnerTextFlow activeLabels = baseLabels;
    /**
     * Per-frame counter that gives every caption a unique key. renderScreen resets it at the start
     * of each frame, so the keys stay the same from frame to frame.
     */
    private int completeCaptionSequence;
    /**
     * Mouse position in editor coordinates, saved at frame start. The lists are drawn inside
     * content callbacks that get no mouse arguments, so they read it from here.
     */
    private int completeMouseX;
    private int completeMouseY;
    /**
     * Clickable row rectangles, rebuilt by completeHitRows each time a list is drawn. A click is
     * tested against the rows from the last frame.
     */
    private final List<HitRow> currencyRows = new ArrayList<>();
    private final List<HitRow> itemPickerRows = new ArrayList<>();
    private final List<HitRow> conversionRows = new ArrayList<>();
    private final List<HitRow> filterFlyoutRows = new ArrayList<>();
    /**
     * Item prices of a wallet currency, or denominations of a currency system. There is one entry
     * per item-and-NBT key, and the list is re-sorted by item id then NBT after each insert.
     */
    private final List<ConversionDraft> conversionItems = new ArrayList<>();

    /**
     * Text boxes of the current build, by field key. The map is cleared at every init, so
     * rawFieldOr falls back to the stored field for any box not on screen.
     */
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    /**
     * Registry item cache for the picker, filled once by refreshItemEntries. Each key is
     * itemEntryKey(itemId, ""), and the three maps beside it hold the count, stack and display
     * name for each key.
     */
    private final List<String> itemEntries = new ArrayList<>();
    private final Map<String, Integer> itemEntryCounts = new LinkedHashMap<>();
    private final Map<String, ItemStack> itemEntryStacks = new LinkedHashMap<>();
    private final Map<String, String> itemEntryNames = new LinkedHashMap<>();
    /**
     * Category for each item id, shared by the conversion list and the picker. It is cleared
     * whenever a draft is started or loaded.
     */
    private final Map<String, String> conversionItemCategories = new LinkedHashMap<>();
    /**
     * Both selection sets hold price keys. pruneConversionSelection drops keys whose row has been
     * removed.
     */
    private final Set<String> selectedConversionKeys = new LinkedHashSet<>();
    private final Set<String> selectedPickerItemKeys = new LinkedHashSet<>();

    /**
     * Index into filteredCurrencyEntries, not into currencies, so it must be clamped whenever the
     * search text or the index changes.
     */
    private int selectedIndex;
    /**
     * 0 is the general page and 1 the physical-item page. A currency system only ever shows page
     * 0.
     */
    private int currencyPage;
    private int currencyScroll;
    private int itemPickerScroll;
    private int itemPickerIndex;
    private int conversionScroll;
    private int conversionIndex;
    /**
     * Name of the list whose scrollbar is being dragged. When it is blank, mouseDragged and
     * mouseReleased skip scrollbar handling.
     */
    private String scrollbarDragTarget = "";
    private int scrollbarDragGrabOffsetY;
    private boolean itemPickerOpen;
    private boolean itemPickerForConversion;
    private boolean conversionEditorOpen;
    private boolean deleteConfirmOpen;
    private boolean currencySaveAsOpen;
    private boolean currencyLoadOpen;
    private String deleteConfirmId = "";
    private String currencySaveAsName = "";
    private String currencyLoadSearch = "";
    private String loadedCurrencyPath = "";
    private String itemSearch = "";
    private String conversionSearch = "";
    /**
     * The literal "all" means no filtering. Any other value is a namespace or a category name.
     */
    private String conversionModFilter = "all";
    private String conversionCategoryFilter = "all";
    private String conversionPriceInput = "1";
    private String itemPickerModFilter = "all";
    private String itemPickerCategoryFilter = "all";
    /**
     * One of conversion_mod, conversion_category, picker_mod or picker_category while a filter
     * flyout is open. Any non-blank value sends keys, typed characters and clicks to the flyout.
     */
    private String filterFlyoutTarget = "";
    private int filterFlyoutScroll;

    /**
     * One-line message at the bottom of the screen. saveCurrencyAs also checks its prefix to tell
     * whether a save was sent.
     */
    private String status = "";
    private String draftId = NEW_CURRENCY_ID;
    private String draftName = NEW_CURRENCY_NAME;
    /**
     * Whether draftName is a translation key. It is recomputed only when the typed name changes,
     * so a flag loaded from JSON survives while the name is left alone.
     */
    private boolean draftNameTranslationKey;
    private String draftFormat = "%s";
    private String itemIcon = "";
    private String itemNbt = "";
    /**
     * KEEP or LOSE. The loss percent is stored as text, and syncFields turns it into a whole
     * number from 0 to 100.
     */
    private String deathRule = "KEEP";
    private String deathLossPercent = "0";
    private boolean currencyEnabled = true;
    private boolean autoConvertOnPickup = true;
    /**
     * Switches between a wallet and a currency system. A system hides the physical page, the death
     * rule and the auto-convert switch, and saves the rows as denominations.
     */
    private boolean currencySystem;
    private String systemBaseUnitName = "";
    private boolean physicalItemEnabled;
    private String physicalItemName = "Physical Currency";
    private String physicalItemId = "new_currency_item";
    private String physicalItemValue = "1";
    /**
     * JSON of the last state the server accepted, or of the state just loaded.
     * canIssuePhysicalItem requires the rebuilt draft to equal it.
     */
    private String appliedCurrencySnapshot = "";
    /**
     * JSON sent with the save still in flight. On a save result it is promoted to the applied
     * snapshot if the save succeeded, and cleared either way.
     */
    private String pendingCurrencySnapshot = "";
    /**
     * Shared editor settings. They start from the client copy and are replaced when the server's
     * defaults.json arrives.
     */
    private JsonObject editorDefaults = EditorDefaultSettings.clientRoot();
    private boolean defaultCurrencyEnabled = true;
    /**
     * While either index flag is true, reloadCurrencies sends nothing. Saves and deletes clear
     * both flags to force a fresh listing.
     */
    private boolean serverCurrencyIndexRequested;
    private boolean serverCurrencyIndexLoaded;
    private boolean serverDefaultsRequested;
    /**
     * True for a draft that is not tied to a loaded file. restoreUndoSnapshot keeps its value when
     * it reloads a snapshot.
     */
    private boolean newDraftMode;
    /**
     * Bounded undo history, sized by the constructor argument. Every init records the current
     * draft JSON unless a snapshot is being restored.
     */
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;

    CurrencyEditorScreen(int entityId, DialogueDocument document) {
        super(DochiGameEditorText.literal("Currency Editor"));
        this.entityId = entityId;
        // The pipeline is bound to this screen, which gets its replies through the
        // ServerJsonClientReceiver methods.
        this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        // The first snapshot is taken before any init, so the history starts from the freshly
        // built draft.
        this.undoHistory.reset(currentUndoSnapshot());
    }

    /**
     * The index has not loaded yet at this point, so nextCurrencyDraftId finds no clash and the
     * draft id is new_currency.
     */
    static CurrencyEditorScreen openCreateCurrency(int entityId, DialogueDocument document) {
        CurrencyEditorScreen screen = new CurrencyEditorScreen(entityId, document);
        screen.startNewCurrencyDraft();
        screen.status = "New currency draft.";
        return screen;
    }

    /**
     * Opens with the load overlay up. The first init sends the currency_index request that fills
     * its list.
     */
    static CurrencyEditorScreen openLoadCurrency(int entityId, DialogueDocument document) {
        CurrencyEditorScreen screen = new CurrencyEditorScreen(entityId, document);
        screen.startNewCurrencyDraft();
        screen.currencyLoadOpen = true;
        screen.status = "Choose a currency JSON to load.";
        return screen;
    }

    /**
     * Same as the two-argument form, plus a screen to return to on Escape or from the HUD button.
     */
    static CurrencyEditorScreen openLoadCurrency(
            int entityId,
            DialogueDocument document,
            Screen returnScreen
    ) {
        CurrencyEditorScreen screen = openLoadCurrency(entityId, document);
        screen.returnScreen = returnScreen;
        return screen;
    }

    @Override
    protected void init() {
        // Each rebuild offers the current draft to the undo history. A restore sets
        // restoringUndoSnapshot so the restored state is not recorded as a new change.
        if (!restoringUndoSnapshot) {
            undoHistory.record(currentUndoSnapshot());
        }
        // When an overlay first opens, styledButtons and fieldStyles still hold the main form from
        // the previous build, so they are copied aside before being cleared. While the overlay
        // stays open the copies are non-empty and kept, so later overlay builds do not replace
        // them. Closing every overlay empties them.
        boolean overlayRebuild = itemPickerOpen
                || conversionEditorOpen
                || deleteConfirmOpen
                || currencySaveAsOpen
                || currencyLoadOpen;
        if (overlayRebuild
                && obscuredStyledButtons.isEmpty()
                && obscuredFieldStyles.isEmpty()) {
            obscuredStyledButtons.addAll(styledButtons);
            obscuredFieldStyles.addAll(fieldStyles);
        } else if (!overlayRebuild) {
            obscuredStyledButtons.clear();
            obscuredFieldStyles.clear();
        }
        clearWidgets();
        styledButtons.clear();
        // Style states for buttons outside the set-aside list are dropped, since those
        // StyledButton objects are about to be replaced.
        formStyles.retain(obscuredStyledButtons);
        fieldStyles.clear();
        boxes.clear();
        currencyRows.clear();
        itemPickerRows.clear();
        conversionRows.clear();
        filterFlyoutRows.clear();
        // Each request is sent at most once until its flags are reset, so repeated rebuilds do not
        // flood the server.
        reloadCurrencies();
        requestEditorDefaultsIfNeeded();
        defaultCurrencyEnabled = EditorDefaultSettings.currencyEnabled(editorDefaults);
        // Keeps the load selection inside the filtered list. With 3 matches an index of 5 becomes
        // 2, and with none max(0, -1) gives 0.
        selectedIndex = clamp(selectedIndex, 0, Math.max(0, filteredCurrencyEntries().size() - 1));

        // Only one overlay builds widgets, checked in this order. The item picker comes first
        // because it can open on top of the conversion editor, whose flag stays set underneath.
        if (itemPickerOpen) {
            addItemPickerWidgets();
            prepareCompleteCurrencyFlow(true);
            return;
        }
        if (conversionEditorOpen) {
            addConversionEditorWidgets();
            prepareCompleteCurrencyFlow(true);
            return;
        }
        if (deleteConfirmOpen) {
            addDeleteConfirmWidgets();
            prepareCompleteCurrencyFlow(true);
            return;
        }
        if (currencySaveAsOpen) {
            addCurrencySaveAsWidgets();
            prepareCompleteCurrencyFlow(true);
            return;
        }
        if (currencyLoadOpen) {
            addCurrencyLoadWidgets();
            prepareCompleteCurrencyFlow(true);
            return;
        }

        // Buttons at y 16 sit in the top bar. addButton gives any button above y 50 a fixed height
        // of 20, and prepareCompleteCurrencyFlow leaves such buttons out of the text flow.
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);

        addButton(68, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.editors"), button -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
        });
        addButton(94, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.create_new"), button -> {
            syncFields();
            // A new draft neither resets the undo history nor loads anything. The init that
            // follows records the blank draft as the next undo entry.
            startNewCurrencyDraft();
            status = "New currency draft.";
            init();
        });
        // openCurrencyLoad syncs the boxes itself before it opens the overlay.
        addButton(120, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.load"), button -> openCurrencyLoad());
        if (currentCurrencySaveProtected()) {
            addDisabledButton(146, 16, 20, "Save");
        } else {
            addButton(146, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.save"), button -> saveCurrency());
        }
        // Save As fills in the name from the last Save As name, else the draft id, else
        // new_currency, passed through sanitizeId. It also closes the picker and the delete prompt
        // so that only the save-as overlay builds.
        addButton(172, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.save_as"), button -> {
            syncFields();
            currencySaveAsName = sanitizeId(firstNonBlank(currencySaveAsName, draftId, NEW_CURRENCY_ID));
            currencySaveAsOpen = true;
            itemPickerOpen = false;
            deleteConfirmOpen = false;
            init();
        });
        addButton(198, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.reset"), button -> resetCurrencyDraft());
        // Action buttons run left to right with an 8-pixel gap: delete at 228 (58 wide), the HUD
        // button at 294 (72 wide), and help at 374.
        int actionX = 228;
        addButton(actionX, 16, 58, DochiGameEditorText.translate("dochi_rpg_maker.editor.dialogue.delete_current"), button -> promptDeleteCurrency());
        actionX += 66;
        addButton(actionX, 16, 72, DochiGameEditorText.translate("dochi.editor.ui.hud_gui_06380c"), button -> {
            syncFields();
            returnToHudMaker();
        });
        actionX += 80;
        addButton(actionX, 16, 20, "?", button -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this));
        });

        CurrencyLayout layout = currencyLayout();
        formCaptions.clear();
        String[] tabs = new String[]{
                "currency.general",
                "currency.physical"
        };
        // Page tabs stack down the left column, 32 pixels apart, starting 18 below the panel top.
        int navY = layout.top() + 18;
        for (int i = 0; i < tabs.length; i++) {
            // Currency systems only have the general page.
            if (currencySystem && i > 0) {
                continue;
            }
            // A copy of i for this iteration, since the lambda cannot capture the changing loop
            // variable.
            int selected = i;
            addPage(layout.leftX() + 12, navY, layout.leftW() - 24, formText(tabs[i]),
                    currencyPage == i, b -> {
                        syncFields();
                        currencyPage = selected;
                        init();
                    });
            navY += 32;
        }

        // The form places each row below the previous one inside the main column's 16-pixel inset,
        // and adds its captions to formCaptions.
        EditorFormStyle.Form form = new EditorFormStyle.Form(
                font,
                layout.mainX() + 16,
                layout.top() + 18,
                layout.mainW() - 32,
                formCaptions
        );
        if (currencyPage == 0) {
            form.section(formText("currency.general"));
            EditorFormStyle.Rect row = form.row(systemText("type"), 220);
            // The type choice opens a dropdown. Its callback sets currencySystem and rebuilds,
            // which hides or shows the wallet-only rows below.
            addChoice(row.x(), row.y(), row.width(), systemText(currencySystem ? "system" : "wallet"), button -> {
                syncFields();
                EditorDropdownLayer.open(
                        this,
                        font,
                        button,
                        List.of(
                                new EditorInlineDropdown.Option("wallet", systemText("wallet")),
                                new EditorInlineDropdown.Option("system", systemText("system"))
                        ),
                        currencySystem ? "system" : "wallet",
                        editorWidth(),
                        editorHeight(),
                        renderScale(),
                        selected -> {
                            currencySystem = "system".equals(selected);
                            init();
                        }
                );
            });
            row = form.row(formText("currency.enabled"), 40);
            addStandaloneSwitch(row.x(), row.y(), formText("currency.enabled"), currencyEnabled, button -> {
                syncFields();
                currencyEnabled = !currencyEnabled;
                init();
            });
            if (!currencySystem) {
                row = form.row(formText("currency.shared"), 40);
                // The shared switch is on only when this draft's id is the saved default id and
                // the default is enabled. Pressing it goes through setCurrencyAsDefault, which
                // also writes defaults.json.
                addStandaloneSwitch(row.x(), row.y(), formText("currency.shared"),
                        selectedDraftIsDefault() && defaultCurrencyEnabled,
                        button -> setCurrencyAsDefault());
            }
            row = form.row(DochiGameEditorText.translate("dochi.hud_maker.currency.name"), 280);
            addBox("name", row.x(), row.y(), row.width(), draftName, 128);
            row = form.row(DochiGameEditorText.translate("dochi.hud_maker.currency.format"), 120);
            // %s in the format is replaced by the balance. If the box is left blank,
            // buildCurrencyRoot saves %s.
            addBox("displayFormat", row.x(), row.y(), row.width(), draftFormat, 64);
            form.note(formText("currency.format_help"));
            // The base unit name box exists only for systems. syncFields still reads it without
            // trouble, because rawFieldOr returns the stored value when the box is absent.
            if (currencySystem) {
                row = form.row(systemText("base_name"), 180);
                addBox("systemBaseUnitName", row.x(), row.y(), row.width(), systemBaseUnitName, 128);
            }
            if (!currencySystem) {
                row = form.row(DochiGameEditorText.translate("dochi.editor.ui.death_rule_27ebec"), 180);
                addChoice(row.x(), row.y(), row.width(),
                        formText("LOSE".equals(deathRule)
                                ? "currency.lose"
                                : "currency.keep"), button -> {
                            syncFields();
                            EditorDropdownLayer.open(
                                    this,
                                    font,
                                    button,
                                    List.of(
                                            new EditorInlineDropdown.Option("KEEP", formText("currency.keep")),
                                            new EditorInlineDropdown.Option("LOSE", formText("currency.lose"))
                                    ),
                                    deathRule,
                                    editorWidth(),
                                    editorHeight(),
                                    renderScale(),
                                    selected -> {
                                        // Picking LOSE while the loss is 0 raises it to 100, so
                                        // choosing LOSE alone gives a rule that removes something.
                                        // A percent already above 0 is kept.
                                        deathRule = selected;
                                        if ("LOSE".equals(selected) && deathLossPercentValue() <= 0) {
                                            deathLossPercent = "100";
                                        }
                                        init();
                                    });
                        });
                row = form.row(formText("currency.death_loss"), 64);
                // Three characters are enough for 100, and syncFields clamps whatever is typed
                // into 0 to 100.
                addBox("deathLossPercent", row.x(), row.y(), row.width(), deathLossPercent, 3);
            }

            form.section(currencySystem ? systemText("denominations")
                    : formText("currency.conversion"));
            if (!currencySystem) {
                row = form.row(formText("currency.auto_convert"), 40);
                addStandaloneSwitch(row.x(), row.y(), formText("currency.auto_convert"), autoConvertOnPickup, button -> {
                    syncFields();
                    autoConvertOnPickup = !autoConvertOnPickup;
                    init();
                });
            }
            form.note(currencySystem ? systemText("help")
                    : formText("currency.conversion_help"));
            // The button is as wide as its label plus 42 pixels, capped at 280. The number of rows
            // is then appended to the label.
            row = form.row("", Math.min(280, font.width(currencySystem
                    ? systemText("denominations")
                    : conversionText("button", "Item Prices")) + 42));
            addButton(row.x(), row.y(), row.width(),
                    (currencySystem ? systemText("denominations")
                            : conversionText("button", "Item Prices"))
                            + " (" + conversionItems.size() + ")",
                    button -> openConversionEditor());
        } else {
            form.section(formText("currency.physical"));
            EditorFormStyle.Rect row = form.row(formText("currency.physical_enabled"), 40);
            addStandaloneSwitch(row.x(), row.y(), formText("currency.physical_enabled"), physicalItemEnabled, button -> {
                syncFields();
                physicalItemEnabled = !physicalItemEnabled;
                init();
            });
            row = form.row(physicalText("name", "Display Name"), 280);
            addBox("physicalItemName", row.x(), row.y(), row.width(), physicalItemName, 128);
            row = form.row(physicalText("id", "Unique ID"), 280);
            addBox("physicalItemId", row.x(), row.y(), row.width(), physicalItemId, 96);
            row = form.row(physicalText("value", "Value / Item"), 80);
            // 19 characters hold any positive long, whose maximum has 19 digits.
            // physicalItemValueValue turns anything unparsable or below 1 into 1.
            addBox("physicalItemValue", row.x(), row.y(), row.width(), physicalItemValue, 19);
            row = form.row("", Math.min(280, font.width(physicalText("get", "Get Physical Item")) + 20));
            // The Get button is live only when the draft is enabled, saved, and unchanged since
            // the server accepted it. See canIssuePhysicalItem.
            if (canIssuePhysicalItem()) {
                addButton(row.x(), row.y(), row.width(),
                        physicalText("get", "Get Physical Item"), button -> requestPhysicalCurrencyItem());
            } else {
                addDisabledButton(row.x(), row.y(), row.width(), physicalText("get", "Get Physical Item"));
            }
            form.note(formText("currency.physical_help"));
        }

        // Uses the shared item-stack picker API. Its callback stores the chosen id and NBT and
        // rebuilds so the preview updates.
        addButton(layout.rightX() + 12, layout.top() + 38, 24, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi.editor.ui.item_icon_da0c87")), button -> {
            syncFields();
            DochiRpgMakerClientApi.openItemStackPicker(this, itemIcon, itemNbt, 1, pick -> {
                itemIcon = pick.itemId();
                itemNbt = pick.nbt();
                init();
            });
        });

        // Called last because the flow is filled from fieldStyles and styledButtons, which must
        // already hold every control of this build.
        prepareCompleteCurrencyFlow(false);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An open dropdown gets the first chance at every click.
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) return true;
        return handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Clicks are tried in a fixed order. First the label viewport, then the active list when a
     * flyout is open or the pointer is over the list region, then the base or popup flow. After
     * that come the delete prompt, load overlay, filter flyout, scrollbar, picker and conversion
     * editor handlers, and finally the widgets and styled buttons.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // Screen coordinates are divided by the render scale, so every hit test below uses editor
        // space. At scale 2, a click at 400 becomes 200.
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        // The label viewport takes raw screen coordinates, unlike everything after it.
        if (GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) return true;
        EditorLabelList fullList = activeCompleteList();
        if (fullList != null
                && (!filterFlyoutTarget.isBlank()
                || popupLabels.allows(activeCompleteKey(), editorMouseX, editorMouseY))
                && fullList.mouseClicked(editorMouseX, editorMouseY, button)) {
            return true;
        }
        if ((!itemPickerOpen && !conversionEditorOpen ? baseLabels : popupLabels)
                .click(editorMouseX, editorMouseY, button)) {
            return true;
        }
        // While the delete prompt is up, a click that no widget takes is still consumed, so
        // nothing on the main form beneath can be triggered.
        if (deleteConfirmOpen) {
            for (GuiEventListener listener : children()) {
                if ((!itemPickerOpen && !conversionEditorOpen
                        && !currencyLoadOpen && !currencySaveAsOpen && !deleteConfirmOpen
                        ? baseLabels : popupLabels)
                        .allows(listener, editorMouseX, editorMouseY)
                        && invokeMouseClicked(listener, editorMouseX, editorMouseY, button)) {
                    invokeFocus(listener);
                    return true;
                }
            }
            return true;
        }
        if (currencyLoadOpen) return handleCurrencyLoadClick(editorMouseX, editorMouseY, button);
        // An open filter flyout sees clicks before the picker or conversion list, so clicking
        // elsewhere closes it instead of changing rows.
        if (!filterFlyoutTarget.isBlank()) return handleFilterFlyoutClick(editorMouseX, editorMouseY, button);
        if (button == 0 && beginScrollbarDrag(editorMouseX, editorMouseY)) return true;
        if (itemPickerOpen) return handlePickerClick(editorMouseX, editorMouseY, button);
        if (conversionEditorOpen) return handleConversionEditorClick(editorMouseX, editorMouseY, button);
        for (GuiEventListener listener : children()) {
            if ((!itemPickerOpen && !conversionEditorOpen
                    && !currencyLoadOpen && !currencySaveAsOpen && !deleteConfirmOpen
                    ? baseLabels : popupLabels).allows(listener, editorMouseX, editorMouseY)
                    && invokeMouseClicked(listener, editorMouseX, editorMouseY, button)) {
                invokeFocus(listener);
                return true;
            }
        }
        // A left click on empty space still reports handled. Other mouse buttons fall through when
        // no styled button matches.
        return invokeStyledButtonAt(editorMouseX, editorMouseY, button) || button == 0;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)) return true;
        double x = toEditorMouse(mouseX);
        double y = toEditorMouse(mouseY);
        // Each list is offered the drag in turn and the first to take it wins. After that come the
        // flows, the dropdown, and finally a scrollbar drag with the left button.
        for (EditorLabelList list : List.of(completeFilters, completeItems, completeConversions, completeCurrencies)) {
            if (list.mouseDragged(x, y, button)) return true;
        }
        if (popupLabels.drag(x, y, button) || baseLabels.drag(x, y, button)) return true;
        if (EditorDropdownLayer.drag(this, mouseY)) return true;
        if (button != 0 || scrollbarDragTarget.isBlank()) return false;
        updateScrollbarDrag(toEditorMouse(mouseY));
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A non-short-circuit OR, so every viewport and flow hears the release and ends its own
        // drag, even when an earlier one already took it.
        boolean used = GuiComponentLabelViewport.released(this, button)
                | popupLabels.release(button) | baseLabels.release(button);
        // The same applies to the lists: each one gets mouseReleased before the combined result is
        // tested.
        for (EditorLabelList list : List.of(completeFilters, completeItems, completeConversions, completeCurrencies)) {
            used |= list.mouseReleased(button);
        }
        if (used) return true;
        if (EditorDropdownLayer.release(this)) return true;
        if (button != 0 || scrollbarDragTarget.isBlank()) return false;
        // Releasing the left button ends a scrollbar drag and forgets where the thumb was grabbed.
        scrollbarDragTarget = "";
        scrollbarDragGrabOffsetY = 0;
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        if (GuiComponentLabelViewport.wheel(this, mouseX, mouseY, delta)) return true;
        double x = toEditorMouse(mouseX);
        double y = toEditorMouse(mouseY);
        EditorLabelList list = activeCompleteList();
        // While a list overlay is active, the wheel is always consumed. The popup flow scrolls
        // instead of the list in two cases: no flyout is open and the pointer is outside the list
        // region, or the list declines the wheel.
        if (list != null) {
            if (filterFlyoutTarget.isBlank()
                    && !popupLabels.allows(activeCompleteKey(), x, y)
                    || !list.wheel(x, y, delta)) {
                popupLabels.wheel(x, y, delta);
            }
            return true;
        }
        // The save-as and delete prompts swallow the wheel. With no overlay, the wheel scrolls
        // baseLabels.
        return currencyLoadOpen || currencySaveAsOpen || deleteConfirmOpen
                ? true
                : baseLabels.wheel(x, y, delta);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Copy and paste of conversion rows are tried first, but not while a dropdown is open,
        // since the dropdown's own key handling comes next.
        if (!EditorDropdownLayer.isOpen(this) && handleListClipboard(keyCode, modifiers)) return true;
        if (EditorDropdownLayer.key(this, keyCode)) return true;
        // A filter flyout takes every key. 256 is GLFW's Escape code, which closes the flyout.
        if (!filterFlyoutTarget.isBlank()) {
            if (keyCode == 256) {
                closeFilterFlyout();
            }
            return true;
        }
        // The undo, redo and save shortcuts are tried before Escape and Tab handling.
        if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) return true;
        if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) return true;
        if (EditorShortcutController.save(this, keyCode, modifiers, () -> {
            if (!currentCurrencySaveProtected()) saveCurrency();
        })) return true;
        if (keyCode == 256) {
            // Escape closes the topmost layer first. The picker closes alone, leaving a conversion
            // editor beneath it open. Then any other overlay closes, and only with none open does
            // Escape leave the screen.
            if (itemPickerOpen) {
                closePickers();
                return true;
            }
            if (conversionEditorOpen || deleteConfirmOpen || currencySaveAsOpen || currencyLoadOpen) {
                closeOverlays();
                return true;
            }
            syncFields();
            if (returnScreen != null) {
                returnToHudMaker();
                return true;
            }
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
            return true;
        }
        // Tab cycles through this build's text boxes, passed in the insertion order of the boxes
        // map.
        if (EditorFocusTraversal.handleTab(this, this.boxes.values(), keyCode, modifiers)) return true;
        GuiEventListener focused = focusedWidget();
        boolean handled = focused != null && invokeKeyPressed(focused, keyCode, scanCode, modifiers);
        // After a key edits the picker search, the filter text is read again and the list goes
        // back to its top, so results never start scrolled past the end.
        if (handled && itemPickerOpen) {
            syncItemSearch();
            itemPickerScroll = 0;
            completeItems.reset();
        }
        // In the load overlay the selection also goes back to the first match, because
        // selectedIndex indexes the filtered list.
        if (handled && currencyLoadOpen) {
            syncCurrencyLoadSearch();
            currencyScroll = 0;
            completeCurrencies.reset();
            selectedIndex = 0;
        }
        // Only the search box re-filters the conversion list. Editing the price box leaves scroll
        // and selection alone.
        if (handled && conversionEditorOpen && isFocusedWidget(boxes.get("conversionSearch"))) {
            syncConversionEditorInputs();
            conversionScroll = 0;
            completeConversions.reset();
            conversionIndex = 0;
        }
        return handled;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (EditorDropdownLayer.character(this)) return true;
        return handleCharTyped(codePoint, modifiers);
    }

    /**
     * Does the same post-edit refresh as keyPressed, for typed characters. An open filter flyout
     * swallows the characters.
     */
    private boolean handleCharTyped(char codePoint, int modifiers) {
        if (!filterFlyoutTarget.isBlank()) return true;
        GuiEventListener focused = focusedWidget();
        boolean handled = focused != null && invokeCharTyped(focused, codePoint, modifiers);
        if (handled && itemPickerOpen) {
            syncItemSearch();
            itemPickerScroll = 0;
            completeItems.reset();
        }
        if (handled && currencyLoadOpen) {
            syncCurrencyLoadSearch();
            currencyScroll = 0;
            completeCurrencies.reset();
            selectedIndex = 0;
        }
        if (handled && conversionEditorOpen && isFocusedWidget(boxes.get("conversionSearch"))) {
            syncConversionEditorInputs();
            conversionScroll = 0;
            completeConversions.reset();
            conversionIndex = 0;
        }
        return handled;
    }

    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        GuiComponentLabelViewport.beginFrame(this);
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // At a scale within 0.01 of 1 the pose stack is left alone. Otherwise everything, the
        // dropdown included, is drawn inside one scaled pose.
        if (Math.abs(scale - 1.0) < 0.01) {
            // While a dropdown is open, the screen below gets a mouse position of -1000, far
            // off-screen, so no control under the dropdown shows hover.
            renderScreen(graphics,
                    EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
                    EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY,
                    partialTick);
            EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().scale((float)scale, (float)scale, 1.0F);
        renderScreen(graphics,
                EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
                EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY,
                partialTick);
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.pose().popPose();
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Both flows and the caption counter restart each frame. activeLabels starts at the base
        // flow and switches to the popup flow only after the main form has been drawn.
        baseLabels.beginFrame();
        popupLabels.beginFrame();
        activeLabels = baseLabels;
        completeCaptionSequence = 0;
        completeMouseX = mouseX;
        completeMouseY = mouseY;
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        CurrencyLayout layout = currencyLayout();
        int top = layout.top();
        int panelBottom = layout.panelBottom();
        int leftX = layout.leftX();
        int leftW = layout.leftW();
        int rightW = layout.rightW();
        int rightX = layout.rightX();
        int mainX = layout.mainX();
        int mainW = layout.mainW();
        int fieldX = layout.fieldX();
        int fieldW = layout.fieldW();
        graphics.fill(0, 0, screenWidth, screenHeight, -300869600);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, screenWidth - 24,
                screenHeight - 62, -1256250840, -12959926);
        EditorTopbarLayout.drawDivider(graphics, screenWidth);
        currencyCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.currency_definition_json_a80497"),
                36, 90, completeCaptionWidth(36), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawPanel(graphics, leftX, top, leftW, panelBottom - top);
        drawPanel(graphics, mainX, top, mainW, panelBottom - top);
        drawPanel(graphics, rightX, top, rightW, panelBottom - top);
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, mainX - 4, top,
                panelBottom - top, -11181710);
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, rightX - 4, top,
                panelBottom - top, -11181710);

        for (EditorFormStyle.Caption caption : formCaptions) {
            baseLabels.text("form:" + completeCaptionSequence++, font, caption.text(),
                    caption.x(), caption.y(), caption.width(),
                    caption.section() ? -7489537 : DrmUiTextColors.secondary(), false, false);
        }
        // The left column shows the loaded file path, or the unsaved text, wrapped to the column
        // width at 11 pixels a line. The draft id follows beneath it under an ID heading.
        int infoY = top + 142;
        for (String line : EditorFormStyle.wrap(font,
                loadedCurrencyPath.isBlank() ? formText("unsaved") : loadedCurrencyPath,
                leftW - 24)) {
            currencyCaption(graphics, line, leftX + 12, infoY, completeCaptionWidth(leftX + 12),
                    DrmUiTextColors.secondary(), false);
            infoY += 11;
        }
        infoY += 16;
        currencyCaption(graphics, "ID", leftX + 12, infoY, completeCaptionWidth(leftX + 12),
                -7489537, false);
        for (String line : EditorFormStyle.wrap(font, draftId, leftW - 24)) {
            infoY += 11;
            currencyCaption(graphics, line, leftX + 12, infoY, completeCaptionWidth(leftX + 12),
                    DrmUiTextColors.secondary(), false);
        }
        currencyCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.item_icon_da0c87"), rightX + 12, top + 18,
                completeCaptionWidth(rightX + 12), -7489537, false);
        // The icon preview is a 72-pixel content region of the base flow, so it moves with the
        // flow like any caption.
        baseLabels.content("icon", rightX + 12, top + 72, 72, 72,
                bounds -> drawIconPreview(graphics, bounds.x(), bounds.y()));
        int iconY = top + 154;
        for (String line : EditorFormStyle.wrap(font, itemIcon, rightW - 24)) {
            currencyCaption(graphics, line, rightX + 12, iconY, completeCaptionWidth(rightX + 12),
                    DrmUiTextColors.secondary(), false);
            iconY += 11;
        }
        // The HUD heading sits at least 202 below the panel top, or 20 below the last icon-id line
        // when a long id wraps further. With top 112 and two id lines starting at 266, the lines
        // end at 288 and the heading goes to 314.
        currencyCaption(graphics, "HUD", rightX + 12, Math.max(top + 202, iconY + 20), completeCaptionWidth(rightX + 12),
                -7489537, false);
        int noteY = Math.max(top + 224, iconY + 42);
        for (String line : EditorFormStyle.wrap(font, formText("currency.hud_help"), rightW - 24)) {
            currencyCaption(graphics, line, rightX + 12, noteY, completeCaptionWidth(rightX + 12),
                    DrmUiTextColors.secondary(), false);
            noteY += 11;
        }

        boolean overlayOpen = itemPickerOpen || conversionEditorOpen
                || deleteConfirmOpen || currencySaveAsOpen || currencyLoadOpen;
        if (!status.isBlank()) {
            currencyCaption(graphics, status, 36, screenHeight - 18, completeCaptionWidth(36),
                    -5767312, false);
        }
        baseLabels.draw(graphics, font);
        // Overlay drawing order: main labels, then the frozen main controls, then the overlay
        // body, its flow, fields and buttons, and last the filter flyout. The finally block makes
        // EditorFlyoutUi.end run even if drawing throws.
        if (overlayOpen) {
            renderObscuredControls(graphics, mouseX, mouseY, partialTick);
            this.activeLabels = popupLabels;
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                if (itemPickerOpen) {
                    drawItemPicker(graphics);
                }
                // The conversion editor is not drawn while the picker covers it, although its flag
                // stays set.
                if (conversionEditorOpen && !itemPickerOpen) {
                    drawConversionEditor(graphics);
                }
                if (deleteConfirmOpen) {
                    drawDeleteConfirm(graphics);
                }
                if (currencySaveAsOpen) {
                    drawCurrencySaveAs(graphics);
                }
                if (currencyLoadOpen) {
                    drawCurrencyLoad(graphics);
                }
                popupLabels.draw(graphics, font);
                drawFieldBackdrops(graphics);
                renderCompleteCurrencyWidgets(graphics, mouseX, mouseY, partialTick);
                drawStyledButtons(graphics, mouseX, mouseY);
                if (!filterFlyoutTarget.isBlank()) {
                    drawFilterFlyoutLayer(graphics);
                }
            } finally {
                EditorFlyoutUi.end(graphics);
            }
            return;
        }

        drawFieldBackdrops(graphics);
        renderCompleteCurrencyWidgets(graphics, mouseX, mouseY, partialTick);
        drawStyledButtons(graphics, mouseX, mouseY);
    }

    private void drawFilterFlyoutLayer(GuiGraphics graphics) {
        // Batched geometry is flushed before the depth shift so it is not drawn at the raised
        // depth. It is flushed again inside the try so the flyout is drawn before the pose is
        // popped.
        graphics.flush();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0, 0.0, FILTER_FLYOUT_LAYER_Z);
        try {
            drawFilterFlyout(graphics);
            graphics.flush();
        } finally {
            graphics.pose().popPose();
        }
    }

    private void drawCurrencyRows(GuiGraphics graphics, int x, int y, int width, int height) {
        // List contents are rebuilt every frame from the filtered entries, so a search change
        // shows at once. Each row lists the display name, id and file name, plus the shared label
        // for the default currency.
        this.activeLabels.content("currency-list", x, y, width, height, r -> {
        List<CurrencyEntry> entries = filteredCurrencyEntries();
        String defaultId = EditorDefaultSettings.defaultCurrencyId(editorDefaults);
        this.completeCurrencies.padding(0, 0);
        this.completeCurrencies.entries(entries.stream().map(v -> {
            List<Component> lines = new ArrayList<>();
            lines.add(DochiGameEditorText.literal(currencyDisplayName(v.root, v.id)));
            lines.add(DochiGameEditorText.literal(v.id));
            lines.add(DochiGameEditorText.literal(v.fileName));
            if (v.id.equals(defaultId)) lines.add(DochiGameEditorText.literal(formText("currency.shared")));
            return lines;
        }).toList());
        this.completeCurrencies.bounds(font, r.x(), r.y(), r.width(), r.height());
        // selectedIndex drives the highlight, and the hit rows are taken from the rows the list
        // has just laid out.
        this.completeCurrencies.draw(graphics, font, selectedIndex, completeMouseX, completeMouseY);
        completeHitRows(this.currencyRows, this.completeCurrencies, r);
        });
    }

    private void drawIconPreview(GuiGraphics graphics, int x, int y) {
        // When the skin cannot draw the slot, a plain filled and outlined square is drawn instead.
        // The item is drawn 64 pixels wide with a 4-pixel margin, filling the 72-pixel slot.
        if (!DrmUiSkinRenderer.drawClientScaledItemSlot(graphics, x, y, 72, 72)) {
            graphics.fill(x, y, x + 72, y + 72, -15591133);
            graphics.renderOutline(x, y, 72, 72, -12959926);
        }
        ItemStack stack = stackFromItemId(itemIcon, itemNbt);
        if (!stack.isEmpty()) {
            ItemRenderUtil.renderScaled(graphics, stack, x + 4, y + 4, 64);
        }
    }

    /**
     * Conversion mode adds the mod and category filters, bulk selection, and an Add Selected
     * button labelled with the count. Icon mode has a single Apply button that takes the
     * highlighted row.
     */
    private void addItemPickerWidgets() {
        int x = pickerX();
        int y = pickerY();
        int w = pickerW();
        addBox("itemSearch", x + 92, y + 50, w - 184, itemSearch, 96);
        if (itemPickerForConversion) {
            addButton(x + 18, y + 80, 200, itemPickerModFilterLabel(), button -> {
                syncItemSearch();
                openFilterFlyout("picker_mod");
            });
            addButton(x + 226, y + 80, 220, itemPickerCategoryFilterLabel(), button -> {
                syncItemSearch();
                openFilterFlyout("picker_category");
            });
            addButton(x + 454, y + 80, 128, conversionText("select_visible", "Select Visible"), button -> selectVisiblePickerItems());
            if (selectedPickerItemKeys.isEmpty()) {
                addDisabledButton(x + 590, y + 80, 152, conversionText("clear_selection", "Clear Selection"));
                addDisabledButton(x + w - 190, y + 16, 116, conversionText("add_selected", "Add Selected"));
            } else {
                addButton(x + 590, y + 80, 152, conversionText("clear_selection", "Clear Selection"), button -> clearPickerItemSelection());
                // Apply runs before closePickers, because closing clears the selected keys.
                addButton(x + w - 190, y + 16, 116, conversionText("add_selected", "Add Selected") + " (" + selectedPickerItemKeys.size() + ")", button -> {
                    syncItemSearch();
                    applySelectedItem();
                    closePickers();
                });
            }
        } else {
            addButton(x + w - 138, y + 16, 62, DochiGameEditorText.translate("dochi.config.apply"), button -> {
                syncItemSearch();
                applySelectedItem();
                closePickers();
            });
        }
        addButton(x + w - 68, y + 16, 52, DochiGameEditorText.translate("dochi.hud_maker.button.close"), button -> closePickers());
    }

    private void addConversionEditorWidgets() {
        int x = pickerX();
        int y = pickerY();
        int w = pickerW();
        int h = pickerH();
        // Pruning first makes the enabled state of the selection buttons below match the rows that
        // still exist.
        pruneConversionSelection();
        EditBox search = addBox("conversionSearch", x + 92, y + 50, w - 184, conversionSearch, 96);
        search.setHint(DochiGameEditorText.literal(DochiGameEditorText.translateOrFallback("dochi.editor.select.search", "Search")));
        addChoice(x + 18, y + 80, 200, conversionModFilterLabel(), button -> {
            syncConversionEditorInputs();
            openFilterFlyout("conversion_mod");
        });
        addChoice(x + 226, y + 80, 220, conversionCategoryFilterLabel(), button -> {
            syncConversionEditorInputs();
            openFilterFlyout("conversion_category");
        });
        addButton(x + 18, y + 112, 128, conversionText("select_visible", "Select Visible"), button -> selectVisibleConversions());
        if (selectedConversionKeys.isEmpty()) {
            addDisabledButton(x + 154, y + 112, 128, conversionText("clear_selection", "Clear Selection"));
        } else {
            addButton(x + 154, y + 112, 128, conversionText("clear_selection", "Clear Selection"), button -> clearConversionSelection());
        }
        addBox("conversionPrice", x + w - 292, y + 112, 96, conversionPriceInput, 19);
        // Bulk actions need a selection. Without one they are drawn disabled and have no press
        // handler.
        if (selectedConversionKeys.isEmpty()) {
            addDisabledButton(x + w - 188, y + 112, 170, conversionText("apply_price", "Apply Selected"));
            addDisabledButton(x + 18, y + h - 34, 120, conversionText("remove_selected", "Remove Selected"));
        } else {
            addButton(x + w - 188, y + 112, 170, conversionText("apply_price", "Apply Selected"), button -> applyConversionPrice());
            addButton(x + 18, y + h - 34, 120, conversionText("remove_selected", "Remove Selected"), button -> removeSelectedConversion());
        }
        addButton(x + w - 218, y + h - 34, 100, conversionText("add_item", "Add Item"), button -> openConversionItemPicker());
        // Close only hides the editor. The rows stay in conversionItems and reach disk only
        // through a later save.
        addButton(x + w - 110, y + h - 34, 92, conversionText("close", "Close"), button -> {
            conversionEditorOpen = false;
            init();
        });
    }

    private void addDeleteConfirmWidgets() {
        // Same geometry as drawDeleteConfirm: at most 420 wide, 128 high, and centred.
        int w = Math.min(420, editorWidth() - 120);
        int h = 128;
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        addButton(x + w - 206, y + h - 34, 92,
                DochiGameEditorText.translate("dochi_rpg_maker.editor.dialogue.delete_current"), button -> {
                    // The flag is cleared before deleting, since deleteCurrencyConfirmed ends with
                    // a rebuild that must not show the prompt again.
                    deleteConfirmOpen = false;
                    deleteCurrencyConfirmed(deleteConfirmId);
                });
        addButton(x + w - 106, y + h - 34, 88,
                DochiGameEditorText.translate("dochi.editor.select.cancel"), button -> {
                    deleteConfirmOpen = false;
                    deleteConfirmId = "";
                    init();
                });
    }

    private void addCurrencySaveAsWidgets() {
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        addBox("currencySaveAsName", saveAs.nameX(), saveAs.nameY(), saveAs.nameWidth(),
                firstNonBlank(currencySaveAsName, draftId, NEW_CURRENCY_ID), 96);
        addButton(saveAs.primaryX(), saveAs.footerY(), saveAs.primaryWidth(),
                DochiGameEditorText.translate("dochi.hud_maker.button.save_as"), button -> {
                    // The name is read straight from its box, because syncFields does not copy
                    // this field.
                    currencySaveAsName = rawFieldOr("currencySaveAsName", currencySaveAsName);
                    saveCurrencyAs(currencySaveAsName);
                });
        addButton(saveAs.cancelX(), saveAs.footerY(), saveAs.cancelWidth(),
                DochiGameEditorText.translate("dochi.editor.select.cancel"), button -> {
                    currencySaveAsOpen = false;
                    init();
        });
    }

    private void addCurrencyLoadWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        EditBox search = addBox("currencyLoadSearch", layout.searchX(), layout.searchY(), layout.searchWidth(),
                currencyLoadSearch, 96);
        search.setHint(DochiGameEditorText.literal(DochiGameEditorText.translateOrFallback("dochi.editor.select.search", "Search")));
        List<CurrencyEntry> entries = filteredCurrencyEntries();
        // With no matching currency, the Load button is drawn disabled.
        if (entries.isEmpty()) {
            addDisabledButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), "Load");
        } else {
            addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                    DochiGameEditorText.translate("dochi.hud_maker.button.load"), button -> loadSelectedCurrency());
        }
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                DochiGameEditorText.translate("dochi.editor.select.cancel"), button -> {
                    currencyLoadOpen = false;
                    init();
        });
    }

    private void drawItemPicker(GuiGraphics graphics) {
        int w = Math.min(760, editorWidth() - 120);
        int h = Math.min(440, editorHeight() - 110);
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        drawModal(graphics, x, y, w, h);
        // In conversion mode the title changes and a selected count is shown. The list starts 108
        // below the dialog top and loses 132 pixels of height to the header and footer.
        currencyCaption(graphics, itemPickerForConversion ? conversionText("picker_title", "Add Pickup Item") : "Item Icon Picker",
                x + 18, y + 18, completeCaptionWidth(x + 18), 11009904, false);
        currencyCaption(graphics, conversionText("search", "Search"), x + 18, y + 55,
                completeCaptionWidth(x + 18), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        if (itemPickerForConversion) {
            currencyCaption(graphics, conversionText("selected_count", "Selected") + ": " + selectedPickerItemKeys.size(),
                    x + w - 330, y + 22, Math.max(12, 84), DrmUiTextColors.secondary(),
                    DrmUiTextColors.shadowEnabled());
        }
        drawPickerRows(graphics, filteredItemEntries(), itemPickerRows, x + 18, y + 108, w - 36, h - 132,
                itemPickerScroll, itemPickerIndex, true);
    }

    private void drawConversionEditor(GuiGraphics graphics) {
        int x = pickerX();
        int y = pickerY();
        int w = pickerW();
        int h = pickerH();
        drawModal(graphics, x, y, w, h);
        currencyCaption(graphics, conversionText("title", "Pickup Conversion Items"),
                x + 18, y + 18, completeCaptionWidth(x + 18), -5767312, false);
        currencyCaption(graphics, conversionText("search", "Search"), x + 18, y + 55,
                completeCaptionWidth(x + 18), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        currencyCaption(graphics, conversionText("selected_count", "Selected") + ": " + selectedConversionKeys.size(),
                x + 290, y + 117, Math.max(12, 78), DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
        currencyCaption(graphics, conversionText("price", "Value / Item"), x + w - 384, y + 117,
                completeCaptionWidth(x + w - 384), DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        DrmUiSkinRenderer.drawClientDivider(graphics, x + 18, y + 141, w - 36, -11181710);
        drawConversionRows(graphics, x + 18, y + 144, w - 36, h - 188);
    }

    private void drawConversionRows(GuiGraphics graphics, int x, int y, int width, int height) {
        this.activeLabels.content("conversion-list", x, y, width, height, r -> {
        List<ConversionDraft> entries = filteredConversionItems();
        // The 50-pixel left padding leaves room for the checkbox at +4 and the item icon at +24.
        this.completeConversions.padding(50, 0);
        this.completeConversions.entries(entries.stream().map(draft -> {
            ItemStack draftStack = stackFromItemId(draft.itemId(), draft.nbt());
            return List.of(DochiGameEditorText.literal(displayName(draftStack, draft.itemId())),
                    DochiGameEditorText.literal(draft.itemId()
                            + (draft.nbt().isBlank() ? "" : " + NBT")),
                    DochiGameEditorText.literal(conversionText("price", "Value / Item")
                            + ": " + draft.unitValue()));
        }).toList());
        this.completeConversions.bounds(font, r.x(), r.y(), r.width(), r.height());
        // -1 means no row is highlighted; the checkboxes show the selection instead.
        this.completeConversions.draw(graphics, font, -1, completeMouseX, completeMouseY);
        completeHitRows(this.conversionRows, this.completeConversions, r);
        // Checkboxes and icons are clipped to the list viewport. The finally block flushes and
        // removes the scissor even if drawing fails.
        GuiPoseScissor.push(graphics, r.x(), r.y(), r.width(), r.height());
        try {
        for (LabelFlowLayout.Cell row : this.completeConversions.visibleRows()) {
            ConversionDraft v = entries.get(row.index());
            drawConversionCheckbox(graphics, row.x() + 4, row.y() + 6,
                    selectedConversionKeys.contains(v.key()));
            ItemStack stack = stackFromItemId(v.itemId(), v.nbt());
            if (!stack.isEmpty()) {
                ItemRenderUtil.renderWithCount(graphics, font, stack, row.x() + 24, row.y() + 6);
            }
        }
        } finally {
            graphics.flush();
            graphics.disableScissor();
        }
        });
    }

    private void drawDeleteConfirm(GuiGraphics graphics) {
        int w = Math.min(420, editorWidth() - 120);
        int h = 128;
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        drawModal(graphics, x, y, w, h);
        currencyCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.delete_json_dfc79c"),
                x + 18, y + 18, completeCaptionWidth(x + 18), -20368, false);
        currencyCaption(graphics, deleteConfirmId, x + 18, y + 48,
                Math.max(12, Math.max(12, (w - 36) / 6) * 6), DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        currencyCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.this_will_permanently_delete_the_loaded_currency_json_9d7d09"),
                x + 18, y + 66, completeCaptionWidth(x + 18), DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
    }

    private void drawCurrencySaveAs(GuiGraphics graphics) {
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        drawModal(graphics, saveAs.x(), saveAs.y(), saveAs.width(), saveAs.height());
        currencyCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.save_currency_as_52d1ad"),
                saveAs.titleX(), saveAs.titleY(), completeCaptionWidth(saveAs.titleX()),
                -5767312, false);
        currencyCaption(graphics, DochiGameEditorText.translate("screen.dochi.quest_editor.currency_id"),
                saveAs.nameLabelX(), saveAs.nameLabelY(),
                completeCaptionWidth(saveAs.nameLabelX()), DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        currencyCaption(graphics, DochiGameEditorText.translate("dochi.faction_editor.file.path"),
                saveAs.pathLabelX(), saveAs.pathLabelY(),
                completeCaptionWidth(saveAs.pathLabelX()), DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        // The path preview uses the same name fallback as the save-as box, so it shows the file
        // the button would write.
        String path = "Path: currency/definitions/" + sanitizeId(firstNonBlank(currencySaveAsName, draftId, NEW_CURRENCY_ID)) + ".json";
        currencyCaption(graphics, path, saveAs.pathX(), saveAs.pathY(),
                Math.max(12, Math.max(12, saveAs.pathWidth() / 6) * 6), DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
    }

    private void drawCurrencyLoad(GuiGraphics graphics) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        EditorJsonViewer.drawShell(graphics, layout);
        currencyCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.load_currency_json_9d0c32"),
                layout.titleX(), layout.titleY(), completeCaptionWidth(layout.titleX()),
                11009904, false);
        currencyCaption(graphics,
                DochiGameEditorText.translate("dochi.editor.ui.one_json_file_contains_one_currency_f2f2f2"),
                layout.extensionX(), layout.extensionY() + 5,
                completeCaptionWidth(layout.extensionX()), DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
        // The load list uses the shared JSON-viewer layout. currencyLoadX, Y, W and H use the same
        // geometry for the outside-click test.
        drawCurrencyRows(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
    }

    private void drawPickerRows(GuiGraphics graphics, List<String> entries, List<HitRow> rows, int x, int y, int width, int height,
                                int ignoredScroll, int activeIndex, boolean itemMode) {
        this.activeLabels.content("item-list", x, y, width, height, r -> {
        // Left padding is 50 when checkboxes are shown in conversion mode, and 28 for the icon
        // alone.
        this.completeItems.padding(itemPickerForConversion ? 50 : 28, 0);
        this.completeItems.entries(entries.stream().map(entry -> {
            String entryId = itemEntryId(entry);
            // A cached stack is used when present; otherwise one is built from the key's id and
            // NBT.
            ItemStack entryStack = itemEntryStacks.getOrDefault(entry,
                    stackFromItemId(entryId, itemEntryNbt(entry), 1));
            return List.of(DochiGameEditorText.literal(itemEntryNames.getOrDefault(entry,
                            displayName(entryStack, entryId))),
                    DochiGameEditorText.literal(entryId));
        }).toList());
        this.completeItems.bounds(font, r.x(), r.y(), r.width(), r.height());
        this.completeItems.draw(graphics, font, itemPickerForConversion ? -1 : activeIndex,
                completeMouseX, completeMouseY);
        completeHitRows(rows, this.completeItems, r);
        GuiPoseScissor.push(graphics, r.x(), r.y(), r.width(), r.height());
        try {
        for (LabelFlowLayout.Cell row : this.completeItems.visibleRows()) {
            String v = entries.get(row.index());
            String id = itemEntryId(v);
            // The stack count is at least 1, and defaults to 1 for keys without a stored count.
            ItemStack stack = itemEntryStacks.getOrDefault(v,
                    stackFromItemId(id, itemEntryNbt(v),
                            Math.max(1, itemEntryCounts.getOrDefault(v, 1))));
            if (itemPickerForConversion) {
                drawConversionCheckbox(graphics, row.x() + 4, row.y() + 6,
                        selectedPickerItemKeys.contains(v));
            }
            if (!stack.isEmpty()) {
                ItemRenderUtil.renderWithCount(graphics, font, stack,
                        row.x() + (itemPickerForConversion ? 24 : 4), row.y() + 6);
            }
        }
        } finally {
            graphics.flush();
            graphics.disableScissor();
        }
        });
    }

    private boolean handlePickerClick(double mouseX, double mouseY, int button) {
        // Clicks with other mouse buttons are swallowed, so nothing beneath the modal reacts.
        if (button != 0) return true;
        for (GuiEventListener listener : children()) {
            if (popupLabels.allows(listener, mouseX, mouseY)
                    && invokeMouseClicked(listener, mouseX, mouseY, button)) {
                invokeFocus(listener);
                return true;
            }
        }
        if (invokeStyledButtonAt(mouseX, mouseY, button)) {
            return true;
        }
        if (itemPickerOpen) {
            syncItemSearch();
            List<String> filtered = filteredItemEntries();
            for (HitRow row : itemPickerRows) {
                if (!popupLabels.allows("item-list", mouseX, mouseY)
                        || !row.contains(mouseX, mouseY)) continue;
                itemPickerIndex = row.index;
                if (itemPickerForConversion && row.index >= 0 && row.index < filtered.size()) {
                    String key = filtered.get(row.index);
                    // Set.add returns false when the key was already selected, so the same click
                    // deselects it.
                    if (!selectedPickerItemKeys.add(key)) selectedPickerItemKeys.remove(key);
                }
                init();
                return true;
            }
        }
        // A click outside the picker rectangle closes it. Clicks anywhere inside are consumed.
        if (!inside(mouseX, mouseY, pickerX(), pickerY(), pickerW(), pickerH())) {
            closePickers();
        }
        return true;
    }

    private boolean handleCurrencyLoadClick(double mouseX, double mouseY, int button) {
        if (button != 0) return true;
        if (beginScrollbarDrag(mouseX, mouseY)) return true;
        for (GuiEventListener listener : children()) {
            if (popupLabels.allows(listener, mouseX, mouseY)
                    && invokeMouseClicked(listener, mouseX, mouseY, button)) {
                invokeFocus(listener);
                return true;
            }
        }
        if (invokeStyledButtonAt(mouseX, mouseY, button)) {
            return true;
        }
        syncCurrencyLoadSearch();
        for (HitRow row : currencyRows) {
            if (!popupLabels.allows("currency-list", mouseX, mouseY)
                    || !row.contains(mouseX, mouseY)) continue;
            // Clicking a row only selects it; loading waits for the Load button.
            selectedIndex = row.index;
            init();
            return true;
        }
        // Clicking outside the load dialog cancels it.
        if (!inside(mouseX, mouseY, currencyLoadX(), currencyLoadY(), currencyLoadW(), currencyLoadH())) {
            currencyLoadOpen = false;
            init();
        }
        return true;
    }

    private boolean handleConversionEditorClick(double mouseX, double mouseY, int button) {
        if (button != 0) return true;
        for (GuiEventListener listener : children()) {
            if (popupLabels.allows(listener, mouseX, mouseY)
                    && invokeMouseClicked(listener, mouseX, mouseY, button)) {
                invokeFocus(listener);
                return true;
            }
        }
        if (invokeStyledButtonAt(mouseX, mouseY, button)) {
            return true;
        }
        syncConversionEditorInputs();
        List<ConversionDraft> filtered = filteredConversionItems();
        for (HitRow row : conversionRows) {
            if (!popupLabels.allows("conversion-list", mouseX, mouseY)
                    || !row.contains(mouseX, mouseY)) continue;
            conversionIndex = row.index;
            if (row.index >= 0 && row.index < filtered.size()) {
                ConversionDraft entry = filtered.get(row.index);
                // When this click makes the first selection, the price box takes that row's price,
                // so Apply starts from a real value. Later selections leave the box alone.
                boolean wasEmpty = selectedConversionKeys.isEmpty();
                if (!selectedConversionKeys.add(entry.key())) {
                    selectedConversionKeys.remove(entry.key());
                } else if (wasEmpty) {
                    conversionPriceInput = Long.toString(entry.unitValue());
                }
            }
            init();
            return true;
        }
        // Any other click in the conversion editor is consumed. Unlike the picker, the editor does
        // not close on an outside click.
        return true;
    }

    private void applySelectedItem() {
        List<String> entries = filteredItemEntries();
        if (itemPickerForConversion) {
            // Conversion mode adds every selected key and reports how many rows were new.
            int added = addSelectedPickerItems();
            status = conversionText("added_status", "Pickup conversion item added.") + " (" + added + ")";
            return;
        }
        if (entries.isEmpty()) {
            return;
        }
        // The highlight is clamped to the filtered list. With 4 matches, an index of 9 picks the
        // fourth.
        itemPickerIndex = clamp(itemPickerIndex, 0, entries.size() - 1);
        String selected = entries.get(itemPickerIndex);
        itemIcon = itemEntryId(selected);
        itemNbt = itemEntryNbt(selected);
        status = "Selected item icon: " + itemEntryNames.getOrDefault(selected, itemIcon);
    }

    private void closePickers() {
        // Closing the picker leaves conversionEditorOpen as it was, so a picker opened from the
        // conversion editor returns to it.
        itemPickerOpen = false;
        itemPickerForConversion = false;
        selectedPickerItemKeys.clear();
        closeFilterFlyoutState();
        init();
    }

    private void closeOverlays() {
        itemPickerOpen = false;
        itemPickerForConversion = false;
        selectedPickerItemKeys.clear();
        closeFilterFlyoutState();
        conversionEditorOpen = false;
        deleteConfirmOpen = false;
        currencySaveAsOpen = false;
        currencyLoadOpen = false;
        init();
    }

    /**
     * Each opening starts with no filters and no selection. The price box shows the first row's
     * price, or 1 when the list is empty.
     */
    private void openConversionEditor() {
        syncFields();
        conversionEditorOpen = true;
        conversionSearch = "";
        conversionModFilter = "all";
        conversionCategoryFilter = "all";
        selectedConversionKeys.clear();
        conversionPriceInput = conversionItems.isEmpty()
                ? "1"
                : Long.toString(conversionItems.get(0).unitValue());
        conversionScroll = 0;
        completeConversions.reset();
        conversionIndex = 0;
        init();
    }

    private void openConversionItemPicker() {
        syncConversionEditorInputs();
        itemPickerForConversion = true;
        itemPickerOpen = true;
        itemPickerScroll = 0;
        completeItems.reset();
        itemPickerIndex = 0;
        itemSearch = "";
        itemPickerModFilter = "all";
        itemPickerCategoryFilter = "all";
        selectedPickerItemKeys.clear();
        closeFilterFlyoutState();
        // Loads the registry cache the first time; after that it stays filled for the life of the
        // screen.
        refreshItemEntries();
        init();
    }

    /**
     * Adds the picker selection as new rows priced at 1, skipping ids that no longer resolve to an
     * item. Keys already in the list are not added again but are still selected. So selecting one
     * new item and one existing item returns 1 and leaves both selected for a following price
     * change.
     */
    private int addSelectedPickerItems() {
        if (selectedPickerItemKeys.isEmpty()) return 0;
        Set<String> existing = new LinkedHashSet<>();
        for (ConversionDraft entry : conversionItems) existing.add(entry.key());
        int added = 0;
        for (String selected : selectedPickerItemKeys) {
            String itemId = itemEntryId(selected);
            String nbt = itemEntryNbt(selected);
            String key = itemEntryKey(itemId, nbt);
            if (itemFromId(itemId) == null) continue;
            if (existing.add(key)) {
                conversionItems.add(new ConversionDraft(itemId, nbt, 1L));
                added++;
            }
            selectedConversionKeys.add(key);
        }
        conversionItems.sort(Comparator.comparing(ConversionDraft::itemId)
                .thenComparing(ConversionDraft::nbt));
        return added;
    }

    private void selectVisiblePickerItems() {
        syncItemSearch();
        // Adds every currently visible item to the selection, without removing earlier picks.
        selectedPickerItemKeys.addAll(filteredItemEntries());
        status = conversionText("picker_selected_status", "Selected visible registry items.")
                + " (" + selectedPickerItemKeys.size() + ")";
        init();
    }

    private void clearPickerItemSelection() {
        syncItemSearch();
        selectedPickerItemKeys.clear();
        status = conversionText("picker_selection_cleared_status", "Cleared registry item selection.");
        init();
    }

    private void applyConversionPrice() {
        syncConversionEditorInputs();
        pruneConversionSelection();
        if (selectedConversionKeys.isEmpty()) {
            return;
        }
        // A system rejects any price that is not a positive whole number. A wallet coerces the
        // text instead: 0, a negative number or unparsable text all become 1.
        if (currencySystem) {
            try {
                if (Long.parseLong(conversionPriceInput.trim()) <= 0) throw new NumberFormatException();
            } catch (NumberFormatException failure) {
                status = systemText("invalid");
                return;
            }
        }
        // The same long price is written to every selected row, and ConversionDraft keeps it at
        // least 1.
        long price = physicalItemValueValue(conversionPriceInput);
        int updated = 0;
        for (int i = 0; i < conversionItems.size(); i++) {
            ConversionDraft entry = conversionItems.get(i);
            if (selectedConversionKeys.contains(entry.key())) {
                conversionItems.set(i, new ConversionDraft(entry.itemId(), entry.nbt(), price));
                updated++;
            }
        }
        // The box is rewritten with the value actually applied, so "007" shows as 7.
        conversionPriceInput = Long.toString(price);
        status = conversionText("price_status_bulk", "Updated selected item prices.") + " (" + updated + ")";
        init();
    }

    private void removeSelectedConversion() {
        pruneConversionSelection();
        if (selectedConversionKeys.isEmpty()) {
            return;
        }
        int before = conversionItems.size();
        conversionItems.removeIf(entry -> selectedConversionKeys.contains(entry.key()));
        int removed = before - conversionItems.size();
        selectedConversionKeys.clear();
        // Index and scroll are clamped against the shortened filtered list. With 12 rows left and
        // 5 visible rows, the scroll is capped at 7.
        conversionIndex = clamp(conversionIndex, 0, Math.max(0, filteredConversionItems().size() - 1));
        conversionScroll = clamp(conversionScroll, 0, Math.max(0,
                filteredConversionItems().size() - conversionVisibleRows()));
        status = conversionText("removed_status_bulk", "Removed selected pickup items.")
                + " (" + removed + ")";
        init();
    }

    /**
     * Only the conversion editor uses the list clipboard, and not while the picker or a filter
     * flyout sits on top.
     */
    private boolean handleListClipboard(int key, int modifiers) {
        if (!conversionEditorOpen || itemPickerOpen || !filterFlyoutTarget.isBlank()
                || !EditorListClipboard.shortcut(this, key, modifiers)) return false;
        // Copy takes the selected rows in list order, or the highlighted row alone when nothing is
        // selected. Any other accepted shortcut pastes.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_C) {
            List<JsonElement> values = new ArrayList<>();
            for (ConversionDraft value : conversionItems) {
                if (selectedConversionKeys.contains(value.key())) values.add(GSON.toJsonTree(value));
            }
            if (values.isEmpty()) {
                List<ConversionDraft> filtered = filteredConversionItems();
                if (conversionIndex >= 0 && conversionIndex < filtered.size()) {
                    values.add(GSON.toJsonTree(filtered.get(conversionIndex)));
                }
            }
            EditorListClipboard.copy("currency.conversions", values);
        } else {
            for (JsonElement value : EditorListClipboard.read("currency.conversions")) {
                ConversionDraft row = GSON.fromJson(value, ConversionDraft.class);
                // Each pasted row replaces an existing row with the same key and becomes selected.
                upsertConversionItem(row.itemId(), row.nbt(), row.unitValue());
            }
            init();
        }
        return true;
    }

    private void upsertConversionItem(String itemId, String nbt, long unitValue) {
        ConversionDraft next = new ConversionDraft(itemId, nbt, unitValue);
        // Removing by key first keeps one row per item and NBT; the list is then re-sorted.
        conversionItems.removeIf(entry -> entry.key().equals(next.key()));
        conversionItems.add(next);
        conversionItems.sort(Comparator.comparing(ConversionDraft::itemId)
                .thenComparing(ConversionDraft::nbt));
        selectedConversionKeys.add(next.key());
        conversionPriceInput = Long.toString(next.unitValue());
        List<ConversionDraft> filtered = filteredConversionItems();
        // indexOf gives -1 when the filters hide the new row, and the index then falls back to 0.
        conversionIndex = Math.max(0, filtered.indexOf(next));
    }

    /**
     * A row must pass the mod filter by namespace and the category filter by its cached category.
     * It must also match the search against its item id, NBT and display name, lower-cased.
     */
    private List<ConversionDraft> filteredConversionItems() {
        String search = EditorJsonViewer.normalizeSearch(conversionSearch);
        List<ConversionDraft> out = new ArrayList<>();
        for (ConversionDraft entry : conversionItems) {
            if (!"all".equals(conversionModFilter)
                    && !conversionModFilter.equals(itemNamespace(entry.itemId()))) continue;
            if (!"all".equals(conversionCategoryFilter)
                    && !conversionCategoryFilter.equals(conversionCategory(entry))) continue;
            ItemStack stack = stackFromItemId(entry.itemId(), entry.nbt());
            String searchable = entry.itemId() + " " + entry.nbt()
                    + " " + displayName(stack, entry.itemId());
            if (!search.isBlank()
                    && !searchable.toLowerCase(Locale.ROOT).contains(search)) continue;
            out.add(entry);
        }
        return out;
    }

    private void syncConversionSearch() {
        conversionSearch = rawFieldOr("conversionSearch", conversionSearch).trim();
    }

    private void syncConversionEditorInputs() {
        syncConversionSearch();
        conversionPriceInput = rawFieldOr("conversionPrice", conversionPriceInput).trim();
    }

    /**
     * Uses the skin checkbox when one is available. Otherwise it draws a filled 14-pixel square,
     * with an x when checked.
     */
    private void drawConversionCheckbox(GuiGraphics graphics, int x, int y, boolean checked) {
        if (DrmUiSkinRenderer.drawClientCheckbox(graphics, x, y, 14, 14, checked)) {
            return;
        }
        graphics.fill(x, y, x + 14, y + 14, checked ? -14665174 : -15262685);
        graphics.renderOutline(x, y, 14, 14, checked ? -5767312 : -9932416);
        if (checked) {
            EditorLabelUi.drawControl(graphics, font, DochiGameEditorText.literal("x"),
                    x, y, 14, 14, 0, true, -5767312, false);
        }
    }

    private void selectVisibleConversions() {
        syncConversionEditorInputs();
        for (ConversionDraft entry : filteredConversionItems()) {
            selectedConversionKeys.add(entry.key());
        }
        status = conversionText("selected_status", "Selected visible pickup items.")
                + " (" + selectedConversionKeys.size() + ")";
        init();
    }

    private void clearConversionSelection() {
        syncConversionEditorInputs();
        selectedConversionKeys.clear();
        status = conversionText("selection_cleared_status", "Cleared pickup item selection.");
        init();
    }

    /**
     * Drops selected keys whose rows are gone. It also resets a mod or category filter to all when
     * that value is no longer offered, for example after the last row of a namespace is removed.
     */
    private void pruneConversionSelection() {
        Set<String> valid = new LinkedHashSet<>();
        for (ConversionDraft entry : conversionItems) valid.add(entry.key());
        selectedConversionKeys.retainAll(valid);
        List<String> mods = conversionModOptions();
        if (!mods.contains(conversionModFilter)) conversionModFilter = "all";
        if (!conversionCategoryOptions().contains(conversionCategoryFilter)) {
            conversionCategoryFilter = "all";
        }
    }

    /**
     * Collects the namespaces of the current rows, drops blanks, sorts them ignoring case and puts
     * all first. Rows alpha:coin and minecraft:emerald give all, alpha, minecraft.
     */
    private List<String> conversionModOptions() {
        Set<String> namespaces = new LinkedHashSet<>();
        for (ConversionDraft entry : conversionItems) namespaces.add(itemNamespace(entry.itemId()));
        List<String> sorted = new ArrayList<>(namespaces);
        sorted.removeIf(String::isBlank);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        sorted.add(0, "all");
        return sorted;
    }

    /**
     * Same as conversionModOptions, but over the whole registry cache.
     */
    private List<String> itemPickerModOptions() {
        refreshItemEntries();
        Set<String> namespaces = new LinkedHashSet<>();
        for (String entry : itemEntries) {
            namespaces.add(itemNamespace(itemEntryId(entry)));
        }
        List<String> sorted = new ArrayList<>(namespaces);
        sorted.removeIf(String::isBlank);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        sorted.add(0, "all");
        return sorted;
    }

    /**
     * The category names match what minecraftItemCategory returns, plus all.
     */
    private static List<String> conversionCategoryOptions() {
        return List.of("all", "building", "equipment", "tools", "combat",
                "food", "potions", "materials", "other");
    }

    private String conversionModFilterLabel() {
        return modFilterLabel(conversionModFilter);
    }

    private String conversionCategoryFilterLabel() {
        return categoryFilterLabel(conversionCategoryFilter);
    }

    private String itemPickerModFilterLabel() {
        return modFilterLabel(itemPickerModFilter);
    }

    private String itemPickerCategoryFilterLabel() {
        return categoryFilterLabel(itemPickerCategoryFilter);
    }

    /**
     * Builds labels such as Mod: All. A namespace is shown by its mod name from the platform.
     */
    private String modFilterLabel(String filter) {
        String value = "all".equals(filter)
                ? conversionText("filter_all", "All")
                : modDisplayName(filter);
        return conversionText("filter_mod", "Mod") + ": " + value;
    }

    private String categoryFilterLabel(String filter) {
        return conversionText("filter_category", "Category")
                + ": " + conversionCategoryText(filter);
    }

    /**
     * Options are built while the target is set, because the list depends on it. The target is
     * then cleared while the dropdown is open, so the flyout-only routing of keys and clicks stays
     * off. The callback restores it so applyFilterFlyoutOption knows which filter to change.
     */
    private void openFilterFlyout(String target) {
        this.filterFlyoutTarget = target == null ? "" : target;
        this.filterFlyoutScroll = 0;
        List<EditorInlineDropdown.Option> options = filterFlyoutOptions().stream()
                .map(value -> new EditorInlineDropdown.Option(value, filterFlyoutOptionLabel(value)))
                .toList();
        String current = currentFilterFlyoutValue();
        boolean category = filterFlyoutTarget.endsWith("_category");
        // A throwaway control at the filter button's position anchors the dropdown. For mod it
        // sits at x+18 and is 200 wide; for category it sits at x+226 and is 220 wide; both are 80
        // below the picker top.
        Button anchor = new EditorOwnerFormFlow.Control(
                pickerX() + (category ? 226 : 18), pickerY() + 80,
                category ? 220 : 200, 20, ignored -> { });
        String selectedTarget = filterFlyoutTarget;
        filterFlyoutTarget = "";
        EditorDropdownLayer.open(this, font, anchor, options, current,
                editorWidth(), editorHeight(), renderScale(), value -> {
                    filterFlyoutTarget = selectedTarget;
                    applyFilterFlyoutOption(value);
                    closeFilterFlyoutState();
                    init();
                });
    }

    private void closeFilterFlyout() {
        closeFilterFlyoutState();
        init();
    }

    private void closeFilterFlyoutState() {
        filterFlyoutTarget = "";
        filterFlyoutScroll = 0;
        filterFlyoutRows.clear();
        // A scrollbar drag is cancelled only if it belonged to the flyout.
        if ("filter_flyout".equals(scrollbarDragTarget)) {
            scrollbarDragTarget = "";
            scrollbarDragGrabOffsetY = 0;
        }
    }

    private boolean handleFilterFlyoutClick(double mouseX, double mouseY, int button) {
        if (button != 0) return true;
        // Clicking the filter button that opened the flyout closes it. Clicking the other filter
        // button switches the flyout to that one.
        String sourceTarget = filterButtonTargetAt(mouseX, mouseY);
        if (!sourceTarget.isBlank()) {
            if (sourceTarget.equals(filterFlyoutTarget)) closeFilterFlyout();
            else openFilterFlyout(sourceTarget);
            return true;
        }
        if (beginFilterFlyoutScrollbarDrag(mouseX, mouseY)) return true;

        List<String> options = filterFlyoutOptions();
        for (HitRow row : filterFlyoutRows) {
            if (row.contains(mouseX, mouseY) && row.index >= 0 && row.index < options.size()) {
                applyFilterFlyoutOption(options.get(row.index));
                closeFilterFlyout();
                return true;
            }
        }
        FilterFlyoutLayout layout = filterFlyoutLayout(options.size());
        if (!inside(mouseX, mouseY, layout.x(), layout.y(), layout.width(), layout.height())) {
            closeFilterFlyout();
        }
        return true;
    }

    private String filterButtonTargetAt(double mouseX, double mouseY) {
        int x = pickerX();
        int y = pickerY() + 80;
        // Only the conversion picker and the conversion editor have filter buttons; elsewhere no
        // target is found.
        String prefix = itemPickerOpen && itemPickerForConversion ? "picker_" : conversionEditorOpen ? "conversion_" : "";
        if (prefix.isBlank()) return "";
        if (inside(mouseX, mouseY, x + 18, y, 200, 20)) return prefix + "mod";
        if (inside(mouseX, mouseY, x + 226, y, 220, 20)) return prefix + "category";
        return "";
    }

    private void applyFilterFlyoutOption(String option) {
        // A null or blank option becomes all. An unknown target returns before any scroll is
        // reset.
        String clean = option == null || option.isBlank() ? "all" : option;
        switch (filterFlyoutTarget) {
            case "conversion_mod" -> conversionModFilter = clean;
            case "conversion_category" -> conversionCategoryFilter = clean;
            case "picker_mod" -> itemPickerModFilter = clean;
            case "picker_category" -> itemPickerCategoryFilter = clean;
            default -> {
                return;
            }
        }
        // Changing a filter sends the affected list back to its top and its first row.
        if (filterFlyoutTarget.startsWith("conversion_")) {
            conversionScroll = 0;
            completeConversions.reset();
            conversionIndex = 0;
        } else {
            itemPickerScroll = 0;
            completeItems.reset();
            itemPickerIndex = 0;
        }
    }

    private List<String> filterFlyoutOptions() {
        return switch (filterFlyoutTarget) {
            case "conversion_mod" -> conversionModOptions();
            case "picker_mod" -> itemPickerModOptions();
            case "conversion_category", "picker_category" -> conversionCategoryOptions();
            default -> List.of();
        };
    }

    private String currentFilterFlyoutValue() {
        return switch (filterFlyoutTarget) {
            case "conversion_mod" -> conversionModFilter;
            case "picker_mod" -> itemPickerModFilter;
            case "conversion_category" -> conversionCategoryFilter;
            case "picker_category" -> itemPickerCategoryFilter;
            default -> "all";
        };
    }

    private String filterFlyoutOptionLabel(String option) {
        if (filterFlyoutTarget.endsWith("_mod")) {
            return "all".equals(option) ? conversionText("filter_all", "All") : modDisplayName(option);
        }
        return conversionCategoryText(option);
    }

    /**
     * The height fits up to 9 rows of 22 pixels plus a 28-pixel header and 8 of padding, but stays
     * at least 48 above the picker's bottom. With a 440-high picker and 9 categories it is 28 +
     * 198 + 8 = 234 against a limit of 290, showing 9 rows. With a 300-high picker the limit is
     * 150, showing (150 - 36) / 22 = 5 rows.
     */
    private FilterFlyoutLayout filterFlyoutLayout(int optionCount) {
        int width = filterFlyoutTarget.endsWith("_category") ? 220 : 200;
        int x = pickerX() + (filterFlyoutTarget.endsWith("_category") ? 226 : 18);
        int y = pickerY() + 102;
        int headerHeight = 28;
        int rowHeight = 22;
        int desiredRows = Math.max(1, Math.min(9, optionCount));
        int maxHeight = Math.max(80, pickerY() + pickerH() - 48 - y);
        int height = Math.min(headerHeight + desiredRows * rowHeight + 8, maxHeight);
        int visibleRows = Math.max(1, (height - headerHeight - 8) / rowHeight);
        return new FilterFlyoutLayout(x, y, width, height, headerHeight, rowHeight, visibleRows);
    }

    private void drawFilterFlyout(GuiGraphics graphics) {
        List<String> options = filterFlyoutOptions();
        FilterFlyoutLayout layout = filterFlyoutLayout(options.size());
        drawModal(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        String title = filterFlyoutTarget.endsWith("_mod")
                ? conversionText("filter_select_mod", "Select Mod")
                : conversionText("filter_select_category", "Select Category");
        GuiComponentLabelViewport.draw(graphics, font, "currency.filter.title", title,
                layout.x() + 10, layout.y() + 6, layout.width() - 20, layout.headerHeight() - 8,
                -5767312, 1.0F, true, null);
        this.completeFilters.padding(22, 0);
        this.completeFilters.entries(options.stream()
                .map(v -> List.of(DochiGameEditorText.literal(filterFlyoutOptionLabel(v)))).toList());
        int listY = layout.y() + layout.headerHeight();
        // The list is at least 20 pixels high even in a very short flyout.
        int listH = Math.max(20, layout.height() - layout.headerHeight() - 5);
        this.completeFilters.bounds(font, layout.x() + 4, listY, layout.width() - 8, listH);
        // The current filter value is highlighted, and each row's checkbox also ticks it.
        this.completeFilters.draw(graphics, font, options.indexOf(currentFilterFlyoutValue()),
                completeMouseX, completeMouseY);
        completeHitRows(this.filterFlyoutRows, this.completeFilters,
                new EditorOwnerFormFlow.Rect(layout.x() + 4, listY, layout.width() - 8, listH));
        GuiPoseScissor.push(graphics, layout.x() + 4, listY, layout.width() - 8, listH);
        try {
        for (LabelFlowLayout.Cell row : this.completeFilters.visibleRows()) {
            drawConversionCheckbox(graphics, row.x() + 3, row.y() + 6,
                    options.get(row.index()).equals(currentFilterFlyoutValue()));
        }
        } finally {
            graphics.flush();
            graphics.disableScissor();
        }
    }

    /**
     * Gives the translated category name with an English fallback. Null or blank means all.
     */
    private String conversionCategoryText(String category) {
        String clean = category == null || category.isBlank() ? "all" : category;
        String fallback = switch (clean) {
            case "building" -> "Building";
            case "equipment" -> "Equipment";
            case "tools" -> "Tools";
            case "combat" -> "Combat";
            case "food" -> "Food";
            case "potions" -> "Potions";
            case "materials" -> "Materials";
            case "other" -> "Other";
            default -> "All";
        };
        return DochiGameEditorText.translateOrFallback(
                "dochi_rpg_maker.currency_editor.conversion.category." + clean,
                fallback);
    }

    private static String modDisplayName(String namespace) {
        // A blank namespace shows as ?. Otherwise the platform's mod name is used, falling back to
        // the namespace itself when no name is found or the lookup throws, a LinkageError
        // included.
        String clean = namespace == null ? "" : namespace.trim();
        if (clean.isBlank()) {
            return "?";
        }
        try {
            return DochiPlatform.modDisplayName(clean)
                    .filter(value -> value != null && !value.isBlank())
                    .orElse(clean);
        } catch (RuntimeException | LinkageError ignored) {
            return clean;
        }
    }

    /**
     * tryParse returns null for an invalid id, which gives an empty namespace that the option
     * lists drop.
     */
    private static String itemNamespace(String itemId) {
        try {
            ResourceLocation location = ResourceLocation.tryParse(itemId == null ? "" : itemId.trim());
            return location == null ? "" : location.getNamespace();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private String conversionCategory(ConversionDraft entry) {
        // Cached by item id alone, so every NBT variant of an item shares the category computed
        // first.
        return conversionItemCategories.computeIfAbsent(entry.itemId(), ignored ->
                minecraftItemCategory(stackFromItemId(entry.itemId(), entry.nbt())));
    }

    private String itemPickerCategory(String entry) {
        String itemId = itemEntryId(entry);
        return conversionItemCategories.computeIfAbsent(itemId, ignored -> {
            ItemStack stack = itemEntryStacks.getOrDefault(entry,
                    stackFromItemId(itemId, itemEntryNbt(entry)));
            return minecraftItemCategory(stack);
        });
    }

    /**
     * Tests run in a fixed order and the first match wins: potions, equipment, food, combat,
     * tools, blocks, then a few special items as other, and materials for everything left. Name
     * tests use the lower-cased simple class name, so SwordItem gives combat and BucketItem gives
     * tools. A block item with a food component is food.
     */
    private static String minecraftItemCategory(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "other";
        }
        Item item = stack.getItem();
        String itemType = item.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        if (item instanceof PotionItem || itemType.contains("potion")) {
            return "potions";
        }
        if (item instanceof ArmorItem
                || item instanceof ElytraItem
                || itemType.contains("armor")
                || itemType.contains("elytra")) {
            return "equipment";
        }
        if (stack.has(DataComponents.FOOD)) {
            return "food";
        }
        if (containsAny(itemType, "sword", "bow", "crossbow", "trident", "shield", "arrow")) {
            return "combat";
        }
        if (containsAny(itemType, "pickaxe", "axe", "shovel", "hoe", "shears",
                "fishingrod", "flintandsteel", "compass", "clock", "brush", "bucket")) {
            return "tools";
        }
        if (item instanceof BlockItem) {
            return "building";
        }
        if (containsAny(itemType, "spawnegg", "commandblock", "debugstick")) {
            return "other";
        }
        return "materials";
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses the maker screen that opened this editor, after calling its
     * prepareCurrencyEditorReturn. Otherwise it opens a new maker screen with "currency_hud".
     */
    private void returnToHudMaker() {
        if (returnScreen instanceof GuiMakerScreen hudMaker) {
            hudMaker.prepareCurrencyEditorReturn();
            EditorGuiScaleGuard.openEditorScreen(hudMaker);
            return;
        }
        EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(
                entityId, document, "currency_hud"));
    }

    /**
     * Syncs the draft, and asks for the index only if it is neither loaded nor pending. A loaded
     * list is reused until a save or delete resets the flags.
     */
    private void openCurrencyLoad() {
        syncFields();
        reloadCurrencies();
        currencyLoadOpen = true;
        currencyLoadSearch = "";
        currencyScroll = 0;
        completeCurrencies.reset();
        selectedIndex = 0;
        itemPickerOpen = false;
        deleteConfirmOpen = false;
        currencySaveAsOpen = false;
        status = currencies.isEmpty() ? "No currency JSON files." : "Choose a currency JSON to load.";
        init();
    }

    /**
     * The file name comes from the loaded path, or from the id for a new draft. A new draft whose
     * file name is already in the index is refused, so Save never writes over another currency's
     * file.
     */
    private void saveCurrency() {
        syncFields();
        String id = sanitizeId(draftId);
        if (id.isBlank()) {
            status = "Currency ID required.";
            return;
        }
        String fileName = loadedCurrencyPath.isBlank() ? currencyFileNameForId(id) : sanitizeCurrencyFileName(loadedCurrencyPath);
        if (fileName.isBlank()) {
            fileName = currencyFileNameForId(id);
        }
        if (loadedCurrencyPath.isBlank() && currencyFileExists(fileName)) {
            status = "Currency JSON already exists. Use Load or Save As.";
            return;
        }
        saveCurrencyTo(fileName, id, false);
    }

    /**
     * Checks run in this order, and the first failure sets a status and returns without
     * rebuilding. The icon item must exist. Each row's item must exist and must not be used by
     * another file. The file name must not be blank. A Save As target must be free unless it is
     * the loaded file. The id must not belong to another file. An enabled physical item needs an
     * id that no other file uses.
     */
    private void saveCurrencyTo(String fileName, String id, boolean saveAs) {
        if (itemFromId(itemIcon) == null) {
            status = "Invalid item icon.";
            return;
        }
        for (ConversionDraft conversion : conversionItems) {
            if (itemFromId(conversion.itemId()) == null) {
                status = conversionText("invalid_item", "Invalid pickup conversion item: ")
                        + conversion.itemId();
                return;
            }
            if (conversionItemExistsInOtherFile(
                    conversion.itemId(), conversion.nbt(), fileName)) {
                status = conversionText("duplicate_item",
                        "Pickup conversion item is already used by another currency: ")
                        + conversion.itemId();
                return;
            }
        }
        fileName = sanitizeCurrencyFileName(fileName);
        if (fileName.isBlank()) {
            status = "Currency file name required.";
            return;
        }
        if (saveAs && currencyFileExists(fileName) && !sameCurrencyFile(fileName, loadedCurrencyPath)) {
            status = "Currency JSON already exists: " + fileName;
            return;
        }
        if (currencyIdExistsInOtherFile(id, fileName)) {
            status = "Currency ID already exists in another JSON: " + id;
            return;
        }
        String cleanPhysicalItemId = sanitizeId(physicalItemId);
        if (physicalItemEnabled && cleanPhysicalItemId.isBlank()) {
            status = physicalText("invalid_id", "Physical item unique ID is invalid.");
            return;
        }
        if (physicalItemEnabled && physicalItemIdExistsInOtherFile(cleanPhysicalItemId, fileName)) {
            status = physicalText("duplicate_id", "Physical item unique ID is already used by another currency.");
            return;
        }
        // The physical id and value are normalised in the draft itself, so the form shows what was
        // written; a value of 0 becomes 1.
        physicalItemId = cleanPhysicalItemId;
        physicalItemValue = Long.toString(physicalItemValueValue());
        String savedItemNbt = normalizeCurrencyItemNbt(itemIcon, itemNbt, id);
        itemNbt = savedItemNbt;

        JsonObject root = buildCurrencyRoot(id, savedItemNbt);
        // A system with no usable denomination is refused after the root is built, since
        // CurrencySystemDefinition reads the units from that root.
        if (currencySystem && CurrencySystemDefinition.units(root).isEmpty()) {
            status = systemText("invalid");
            return;
        }
        String json = GSON.toJson(root);
        // The snapshot waits as pending until the save result arrives, and the Get button stays
        // disabled meanwhile.
        pendingCurrencySnapshot = json;
        loadedCurrencyPath = fileName;
        EditorSessionMemory.rememberJsonSourceForActive("currency", fileName, "");
        newDraftMode = false;

        // The index is updated before the server answers, and both index flags are cleared, so the
        // rebuild below asks the server for a fresh listing.
        upsertCurrencyEntry(new CurrencyEntry(id, fileName, root.deepCopy()));
        // indexOfCurrencyFile falls back to the last entry when the file is not listed.
        selectedIndex = indexOfCurrencyFile(fileName);
        serverCurrencyIndexRequested = false;
        serverCurrencyIndexLoaded = false;
        status = "Saving currency JSON: " + fileName;
        jsonPipeline.save("currency", fileName, json);
        init();
    }

    private void promptDeleteCurrency() {
        // Only a file loaded from or saved to the server can be deleted; an unsaved draft has no
        // path.
        if (loadedCurrencyPath.isBlank()) {
            status = "No loaded currency JSON to delete.";
            return;
        }
        String fileName = sanitizeCurrencyFileName(loadedCurrencyPath);
        if (fileName.isBlank()) {
            status = "Invalid currency file.";
            return;
        }
        deleteConfirmId = fileName;
        deleteConfirmOpen = true;
        init();
    }

    private void deleteCurrencyConfirmed(String fileName) {
        fileName = sanitizeCurrencyFileName(fileName);
        if (fileName.isBlank()) {
            status = "Invalid currency file.";
            init();
            return;
        }
        // The shared default is cleared first when it names this draft's id. Then the delete is
        // sent, the entry is dropped locally and a blank draft is started.
        String deletedId = sanitizeId(draftId);
        deleteConfirmId = "";
        clearSharedDefaultIfDeleted(deletedId);
        jsonPipeline.delete("currency", fileName);
        removeCurrencyEntry(fileName);
        startNewCurrencyDraft();
        serverCurrencyIndexRequested = false;
        serverCurrencyIndexLoaded = false;
        status = "Currency delete requested: " + fileName;
        init();
    }

    /**
     * Writes defaults with an empty id and the currency switched off, both in the client copy and
     * to defaults.json on the server.
     */
    private void clearSharedDefaultIfDeleted(String id) {
        if (!isDefaultCurrencyId(id)) return;
        defaultCurrencyEnabled = false;
        editorDefaults = EditorDefaultSettings.withDefaultCurrency(editorDefaults, "", "");
        editorDefaults = EditorDefaultSettings.withCurrencyEnabled(editorDefaults, false);
        EditorDefaultSettings.setClientRoot(editorDefaults);
        jsonPipeline.save("settings", "defaults.json",
                EditorDefaultSettings.toJson(editorDefaults));
    }

    private void reloadCurrencies() {
        if (!serverCurrencyIndexRequested && !serverCurrencyIndexLoaded) {
            serverCurrencyIndexRequested = true;
            jsonPipeline.requestLoad("currency_index", "");
        }
    }

    private void requestEditorDefaultsIfNeeded() {
        if (!serverDefaultsRequested) {
            serverDefaultsRequested = true;
            jsonPipeline.requestLoad("settings", "defaults.json");
        }
    }

    /**
     * Toggles the shared default. If this id is already the enabled default, it is switched off
     * and the id is kept; otherwise this id and its icon become the default and it is enabled.
     * Local state changes before the server answers, and a failed save only shows a status.
     */
    private void setCurrencyAsDefault() {
        syncFields();
        String id = sanitizeId(draftId);
        if (id.isBlank()) {
            status = "Currency ID required.";
            init();
            return;
        }
        String item = itemIcon == null ? "" : itemIcon.trim();
        boolean disablingCurrentDefault = isDefaultCurrencyId(id) && defaultCurrencyEnabled;
        if (disablingCurrentDefault) {
            defaultCurrencyEnabled = false;
            editorDefaults = EditorDefaultSettings.withCurrencyEnabled(editorDefaults, false);
        } else {
            defaultCurrencyEnabled = true;
            editorDefaults = EditorDefaultSettings.withDefaultCurrency(editorDefaults, id, item);
            editorDefaults = EditorDefaultSettings.withCurrencyEnabled(editorDefaults, true);
        }
        EditorDefaultSettings.setClientRoot(editorDefaults);
        status = disablingCurrentDefault
                ? "Disabling shared shop currency..."
                : "Setting shared shop currency: " + id;
        jsonPipeline.save("settings", "defaults.json",
                EditorDefaultSettings.toJson(editorDefaults));
        init();
    }

    private boolean selectedDraftIsDefault() {
        return isDefaultCurrencyId(draftId);
    }

    private boolean currentCurrencySaveProtected() {
        return false;
    }

    private boolean isDefaultCurrencyId(String id) {
        // A blank id never matches, so a cleared default never turns the switch on for an unnamed
        // draft.
        String clean = sanitizeId(id);
        String defaultId = EditorDefaultSettings.defaultCurrencyId(editorDefaults);
        return !clean.isBlank() && clean.equals(defaultId);
    }

    /**
     * Resets every draft and overlay field and forgets the remembered session source. It neither
     * rebuilds nor resets undo, so callers follow with init.
     */
    private void startNewCurrencyDraft() {
        EditorSessionMemory.clearJsonSource();
        loadedCurrencyPath = "";
        selectedIndex = 0;
        newDraftMode = true;
        this.draftId = nextCurrencyDraftId();
        this.draftName = NEW_CURRENCY_NAME;
        this.draftNameTranslationKey = false;
        this.draftFormat = "%s";
        this.itemIcon = "";
        this.itemNbt = "";
        this.deathRule = "KEEP";
        this.deathLossPercent = "0";
        this.currencyEnabled = true;
        this.currencySystem = false;
        this.systemBaseUnitName = "";
        this.autoConvertOnPickup = true;
        this.physicalItemEnabled = false;
        this.physicalItemName = NEW_CURRENCY_NAME;
        // The physical item id is derived from the draft id; for new_currency it is
        // new_currency_item.
        this.physicalItemId = draftId + "_item";
        this.physicalItemValue = "1";
        conversionItems.clear();
        selectedConversionKeys.clear();
        conversionItemCategories.clear();
        conversionSearch = "";
        conversionModFilter = "all";
        conversionCategoryFilter = "all";
        conversionPriceInput = "1";
        conversionScroll = 0;
        completeConversions.reset();
        conversionIndex = 0;
        selectedPickerItemKeys.clear();
        itemPickerModFilter = "all";
        itemPickerCategoryFilter = "all";
        closeFilterFlyoutState();
        appliedCurrencySnapshot = "";
        pendingCurrencySnapshot = "";
        itemPickerOpen = false;
        itemPickerForConversion = false;
        conversionEditorOpen = false;
        deleteConfirmOpen = false;
        currencySaveAsOpen = false;
        currencyLoadOpen = false;
    }

    private void loadCurrencyEntry(CurrencyEntry entry) {
        if (entry == null) {
            status = "No currency JSON selected.";
            return;
        }
        loadCurrencyRoot(entry.fileName, entry.root);
        // Loading starts a fresh undo history, so undo cannot step back into the previously loaded
        // currency.
        undoHistory.reset(currentUndoSnapshot());
        currencyLoadOpen = false;
        status = "Loaded currency JSON: " + entry.fileName;
        init();
    }

    /**
     * Copies a definition into the draft fields, using a fallback for each key whose value is
     * missing or of the wrong type, and closes every overlay.
     */
    private void loadCurrencyRoot(String fileName, JsonObject root) {
        loadedCurrencyPath = sanitizeCurrencyFileName(fileName);
        EditorSessionMemory.rememberJsonSourceForActive("currency", loadedCurrencyPath, "");
        newDraftMode = false;
        draftId = string(root, "id", stripJson(loadedCurrencyPath));
        draftName = string(root, "name", draftId);
        draftNameTranslationKey = boolValue(root, "nameTranslationKey", false)
                || DochiGameEditorText.looksLikeTranslationKey(draftName);
        draftFormat = string(root, "displayFormat", "%s");
        itemIcon = string(root, "itemIcon", "");
        itemNbt = string(root, "itemNbt", "");
        // LOSE in any letter case is accepted; every other value, or none, becomes KEEP.
        deathRule = "LOSE".equalsIgnoreCase(string(root, "deathRule", "KEEP")) ? "LOSE" : "KEEP";
        // A missing percent defaults to 100 for LOSE and 0 for KEEP, and stored values are clamped
        // to 0 to 100.
        deathLossPercent = Integer.toString(loadDeathLossPercent(root, deathRule));
        currencyEnabled = boolValue(root, "enabled", true);
        currencySystem = CurrencySystemDefinition.isSystem(root);
        // A system has no physical page, so the page is forced back to general.
        if (currencySystem) currencyPage = 0;
        systemBaseUnitName = string(root, "baseUnitName", "");
        autoConvertOnPickup = boolValue(root, "autoConvertOnPickup", true);
        JsonObject physicalItem = objectValue(root, "physicalItem");
        physicalItemEnabled = boolValue(physicalItem, "enabled", false);
        physicalItemName = string(physicalItem, "name", firstNonBlank(draftName, draftId, "Physical Currency"));
        physicalItemId = string(physicalItem, "id", draftId + "_item");
        physicalItemValue = Long.toString(Math.max(1L, longValue(physicalItem, "unitValue", 1L)));
        conversionItems.clear();
        selectedConversionKeys.clear();
        conversionItemCategories.clear();
        conversionSearch = "";
        conversionModFilter = "all";
        conversionCategoryFilter = "all";
        conversionScroll = 0;
        completeConversions.reset();
        conversionIndex = 0;
        selectedPickerItemKeys.clear();
        itemPickerModFilter = "all";
        itemPickerCategoryFilter = "all";
        closeFilterFlyoutState();
        // The rows are read through CurrencyDefinition: a system's come from its denominations and
        // a wallet's from conversionItems. An unreadable definition leaves the list empty.
        CurrencyDefinition definition = CurrencyDefinition.fromJson(GSON.toJson(root));
        if (definition != null) {
            for (CurrencyDefinition.ItemConversion conversion : definition.isCurrencySystem()
                    ? systemConversions(definition.root()) : definition.conversionItems()) {
                conversionItems.add(new ConversionDraft(
                        conversion.itemId(), conversion.nbt(), conversion.unitValue()));
            }
        }
        conversionPriceInput = conversionItems.isEmpty()
                ? "1" : Long.toString(conversionItems.get(0).unitValue());
        itemPickerOpen = false;
        itemPickerForConversion = false;
        conversionEditorOpen = false;
        deleteConfirmOpen = false;
        currencySaveAsOpen = false;
        currencyLoadOpen = false;
        // The applied snapshot is rebuilt from the fields just loaded, so an untouched draft
        // compares equal in canIssuePhysicalItem.
        appliedCurrencySnapshot = GSON.toJson(buildCurrencyRoot(draftId, itemNbt));
        pendingCurrencySnapshot = "";
    }

    private void resetCurrencyDraft() {
        syncFields();
        // An unsaved draft is reset locally. A loaded one is fetched again, and the reply in
        // receiveServerJsonData replaces the fields and the undo history.
        if (loadedCurrencyPath.isBlank()) {
            startNewCurrencyDraft();
            status = "New currency draft reset.";
            init();
            return;
        }
        status = "Reloading currency JSON: " + loadedCurrencyPath;
        jsonPipeline.requestLoad("currency", loadedCurrencyPath);
    }

    /**
     * Tries new_currency, then new_currency_2 through new_currency_999, and after that a
     * millisecond suffix. Ids are compared exactly against the index.
     */
    private String nextCurrencyDraftId() {
        String base = NEW_CURRENCY_ID;
        if (indexOfCurrency(base) < 0) {
            return base;
        }
        for (int i = 2; i < 1000; i++) {
            String candidate = base + "_" + i;
            if (indexOfCurrency(candidate) < 0) {
                return candidate;
            }
        }
        return base + "_" + System.currentTimeMillis();
    }

    private void loadSelectedCurrency() {
        List<CurrencyEntry> entries = filteredCurrencyEntries();
        if (entries.isEmpty()) {
            status = "No currency JSON files.";
            return;
        }
        selectedIndex = clamp(selectedIndex, 0, entries.size() - 1);
        loadCurrencyEntry(entries.get(selectedIndex));
    }

    /**
     * Properties are always added in the same order, so two roots built from the same fields give
     * identical JSON and the snapshots can be compared as text.
     */
    private JsonObject buildCurrencyRoot(String id, String savedItemNbt) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "currency");
        root.addProperty("id", id);
        // A blank name is saved as the id.
        root.addProperty("name", firstNonBlank(draftName, id));
        root.addProperty("enabled", currencyEnabled);
        root.addProperty("nameTranslationKey", draftNameTranslationKey
                || DochiGameEditorText.looksLikeTranslationKey(draftName));
        root.addProperty("iconType", "item");
        root.addProperty("itemIcon", itemIcon == null ? "" : itemIcon.trim());
        root.addProperty("itemNbt", savedItemNbt);
        root.addProperty("itemBacked", true);
        root.addProperty("autoConvertOnPickup", autoConvertOnPickup);
        root.addProperty("displayFormat", firstNonBlank(draftFormat, "%s"));
        root.addProperty("deathRule", deathRule);
        root.addProperty("deathLossPercent", deathLossPercentValue());
        JsonObject physicalItem = new JsonObject();
        physicalItem.addProperty("enabled", physicalItemEnabled);
        physicalItem.addProperty("name",
                firstNonBlank(physicalItemName, draftName, draftId, "Physical Currency"));
        physicalItem.addProperty("nameTranslationKey",
                DochiGameEditorText.looksLikeTranslationKey(physicalItemName));
        physicalItem.addProperty("id", sanitizeId(physicalItemId));
        physicalItem.addProperty("unitValue", physicalItemValueValue());
        root.add("physicalItem", physicalItem);
        JsonArray conversions = new JsonArray();
        for (ConversionDraft conversion : conversionItems) {
            JsonObject entry = new JsonObject();
            entry.addProperty("itemId", conversion.itemId());
            entry.addProperty("nbt", conversion.nbt());
            entry.addProperty("unitValue", conversion.unitValue());
            conversions.add(entry);
        }
        // A system writes an empty conversionItems array and puts the same rows under
        // denominations. It also forces auto-convert off and disables the physical item; that
        // object is already part of root, so the change is saved too.
        root.add("conversionItems", currencySystem ? new JsonArray() : conversions);
        if (currencySystem) {
            root.addProperty("currencyType", "currency_system");
            root.addProperty("baseUnitName", systemBaseUnitName);
            root.add("denominations", conversions);
            root.addProperty("autoConvertOnPickup", false);
            physicalItem.addProperty("enabled", false);
        }
        return root;
    }

    /**
     * A blank search returns a new copy of the whole index. Otherwise an entry matches on its id,
     * file name or display name.
     */
    private List<CurrencyEntry> filteredCurrencyEntries() {
        String search = EditorJsonViewer.normalizeSearch(currencyLoadSearch);
        if (search.isBlank()) {
            return new ArrayList<>(currencies);
        }
        List<CurrencyEntry> out = new ArrayList<>();
        for (CurrencyEntry entry : currencies) {
            String searchable = entry.id + " " + entry.fileName + " " + currencyDisplayName(entry.root, entry.id);
            if (searchable.toLowerCase(Locale.ROOT).contains(search)) {
                out.add(entry);
            }
        }
        return out;
    }

    private void syncCurrencyLoadSearch() {
        currencyLoadSearch = rawFieldOr("currencyLoadSearch", currencyLoadSearch).trim();
    }

    private void upsertCurrencyEntry(CurrencyEntry next) {
        // Replaces any entry for the same file, then re-sorts, keeping one entry per file.
        removeCurrencyEntry(next.fileName);
        currencies.add(next);
        currencies.sort(Comparator.comparing(entry -> entry.id.toLowerCase(Locale.ROOT)));
    }

    private void removeCurrencyEntry(String fileName) {
        String clean = sanitizeCurrencyFileName(fileName);
        currencies.removeIf(entry -> sameCurrencyFile(entry.fileName, clean));
    }

    /**
     * Copies every form box into its draft field and trims the text. Numbers are normalised: a
     * death loss of 150 becomes 100, unparsable text becomes 100 under LOSE or 0 under KEEP, and a
     * physical value below 1 becomes 1.
     */
    private void syncFields() {
        systemBaseUnitName = rawFieldOr("systemBaseUnitName", systemBaseUnitName).trim();
        draftId = rawFieldOr("id", draftId).trim();
        String nextName = rawFieldOr("name", draftName).trim();
        // The translation-key flag is recomputed only when the name text changed.
        if (!nextName.equals(draftName)) {
            draftNameTranslationKey = DochiGameEditorText.looksLikeTranslationKey(nextName);
        }
        draftName = nextName;
        draftFormat = rawFieldOr("displayFormat", draftFormat).trim();
        deathLossPercent = Integer.toString(deathLossPercentValue(
                rawFieldOr("deathLossPercent", deathLossPercent)));
        physicalItemName = rawFieldOr("physicalItemName", physicalItemName).trim();
        physicalItemId = rawFieldOr("physicalItemId", physicalItemId).trim();
        physicalItemValue = Long.toString(physicalItemValueValue(
                rawFieldOr("physicalItemValue", physicalItemValue)));
    }

    /**
     * The same JSON a save would write, with a blank id replaced by new_currency.
     */
    private String currentUndoSnapshot() {
        return GSON.toJson(buildCurrencyRoot(firstNonBlank(draftId, NEW_CURRENCY_ID),
                itemNbt == null ? "" : itemNbt));
    }

    private void undoEditorChange() {
        // The boxes are synced first, so the current state passed to the history includes text
        // typed since the last rebuild.
        syncFields();
        restoreUndoSnapshot(undoHistory.undo(currentUndoSnapshot()));
    }

    private void redoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.redo(currentUndoSnapshot()));
    }

    private void restoreUndoSnapshot(String snapshot) {
        if (snapshot == null || snapshot.isBlank()) return;
        try {
            JsonElement parsed = JsonParser.parseString(snapshot);
            if (!parsed.isJsonObject()) return;
            // This flag is set before closeOverlays and the rebuild run. It stops init
            // from recording the restored state as a new undo entry, and the finally block clears
            // it even when parsing fails.
            restoringUndoSnapshot = true;
            // loadCurrencyRoot overwrites the file binding, the draft mode and both save
            // snapshots. They are kept here and put back, so undo changes only the draft's
            // contents.
            String path = loadedCurrencyPath;
            boolean wasNewDraft = newDraftMode;
            String appliedSnapshot = appliedCurrencySnapshot;
            String pendingSnapshot = pendingCurrencySnapshot;
            loadCurrencyRoot(path, parsed.getAsJsonObject());
            loadedCurrencyPath = path;
            newDraftMode = wasNewDraft;
            appliedCurrencySnapshot = appliedSnapshot;
            pendingCurrencySnapshot = pendingSnapshot;
            // closeOverlays already rebuilds once. Both rebuilds run with the flag set, so neither
            // records an undo entry.
            closeOverlays();
            init();
        } catch (RuntimeException ignored) {
            // Malformed snapshots are ignored.
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    /**
     * Reads the search straight from the box, so filtering works before syncItemSearch runs. The
     * mod and category filters apply only in conversion mode.
     */
    private List<String> filteredItemEntries() {
        refreshItemEntries();
        String search = rawFieldOr("itemSearch", itemSearch).toLowerCase(Locale.ROOT).trim();
        List<String> out = new ArrayList<>();
        for (String item : itemEntries) {
            if (itemPickerForConversion && !"all".equals(itemPickerModFilter)
                    && !itemPickerModFilter.equals(itemNamespace(itemEntryId(item)))) continue;
            if (itemPickerForConversion && !"all".equals(itemPickerCategoryFilter)
                    && !itemPickerCategoryFilter.equals(itemPickerCategory(item))) continue;
            String searchable = itemEntryId(item) + " "
                    + itemEntryNames.getOrDefault(item, "") + " " + itemEntryNbt(item);
            if (search.isBlank()
                    || searchable.toLowerCase(Locale.ROOT).contains(search)) {
                out.add(item);
            }
        }
        return out;
    }

    private void refreshItemEntries() {
        // The cache is filled once; later calls return at once.
        if (!itemEntries.isEmpty()) return;
        itemEntries.clear();
        itemEntryCounts.clear();
        itemEntryStacks.clear();
        itemEntryNames.clear();
        try {
            // A registry failure partway through leaves whatever entries were read before it, and
            // they are still sorted.
            for (String itemId : EditorValueProvider.itemIds()) {
                ItemStack stack = stackFromItemId(itemId, "", 1);
                if (stack == null || stack.isEmpty()) continue;
                String value = itemEntryKey(itemId, "");
                itemEntries.add(value);
                itemEntryCounts.put(value, 1);
                itemEntryStacks.put(value, stack);
                itemEntryNames.put(value, displayName(stack, itemId));
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Sorted by display name ignoring case, then by id and NBT, so equal names keep a fixed
        // order.
        itemEntries.sort(Comparator
                .comparing((String key) -> itemEntryNames.getOrDefault(key, itemEntryId(key)),
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(CurrencyEditorScreen::itemEntryId)
                .thenComparing(CurrencyEditorScreen::itemEntryNbt));
    }

    private void syncItemSearch() {
        itemSearch = rawFieldOr("itemSearch", itemSearch).trim();
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        // Directory listings are not used by this editor.
    }

    /**
     * Only failed loads are handled here; successful data arrives through receiveServerJsonData. A
     * failed index load marks the index as loaded, so later rebuilds do not keep re-requesting it.
     */
    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path,
                                            boolean success, String json, String message) {
            if (!success && (
                    "currency".equals(kind)
                    || "currency_index".equals(kind)
                    || "settings".equals(kind))) {
                if ("currency_index".equals(kind)) {
                    serverCurrencyIndexRequested = false;
                    serverCurrencyIndexLoaded = true;
                }
                status = "JSON load failed: " + errorDetail(message);
                init();
            }
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path,
                                            boolean success, String message) {
        // A successful currency save promotes the pending snapshot to applied, and the pending one
        // is cleared either way. For settings, only failures are reported.
        if ("currency".equals(kind)) {
            if (success) {
                appliedCurrencySnapshot = pendingCurrencySnapshot;
            }
            pendingCurrencySnapshot = "";
            status = success
                    ? "Saved currency JSON: " + sanitizeCurrencyFileName(path)
                    : "Currency save failed: " + errorDetail(message);
            init();
        } else if ("settings".equals(kind) && !success) {
            status = "Default config save failed: " + errorDetail(message);
            init();
        }
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        // New defaults replace the client copy and mark defaults as requested, so init will not
        // ask for them again.
        if ("settings".equals(kind)) {
            editorDefaults = EditorDefaultSettings.fromJson(json);
            EditorDefaultSettings.setClientRoot(editorDefaults);
            defaultCurrencyEnabled = EditorDefaultSettings.currencyEnabled(editorDefaults);
            serverDefaultsRequested = true;
            init();
            return;
        }
        if ("currency".equals(kind)) {
            try {
                // An empty or null document parses to null and is reported as empty. A parse error
                // is caught and shown as a load failure.
                JsonObject root = GSON.fromJson(json, JsonObject.class);
                if (root == null) {
                    status = "Currency JSON is empty.";
                    init();
                    return;
                }
                loadCurrencyRoot(path, root);
                undoHistory.reset(currentUndoSnapshot());
                status = "Loaded currency JSON: " + sanitizeCurrencyFileName(path);
            } catch (RuntimeException e) {
                status = "Currency load failed: " + e.getMessage();
            }
            init();
            return;
        }
        if (!"currency_index".equals(kind)) {
            return;
        }
        // The list is cleared and the flags are set to loaded before parsing, so a malformed reply
        // does not trigger endless requests.
        currencies.clear();
        serverCurrencyIndexRequested = false;
        serverCurrencyIndexLoaded = true;
        List<String> definitionJsons = new ArrayList<>();
        try {
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            JsonElement filesElement = root == null ? null : root.get("files");
            JsonArray files = filesElement != null && filesElement.isJsonArray()
                    ? filesElement.getAsJsonArray() : new JsonArray();
            for (JsonElement element : files) {
                // Files without an object json member are skipped. A definition without an id
                // takes the id from its file name, and entries whose id is still blank are
                // skipped.
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject entry = element.getAsJsonObject();
                JsonElement definitionElement = entry.get("json");
                if (definitionElement == null || !definitionElement.isJsonObject()) {
                    continue;
                }
                JsonObject definition = definitionElement.getAsJsonObject();
                String fileName = sanitizeCurrencyFileName(string(entry, "file", ""));
                String id = string(definition, "id", stripJson(fileName));
                if (!id.isBlank()) {
                    definitionJsons.add(GSON.toJson(definition));
                    currencies.add(new CurrencyEntry(id, fileName, definition.deepCopy()));
                }
            }
            // The parsed definitions are also handed to the HUD overlay together with its current
            // snapshot.
            CurrencyHudOverlay.update(CurrencyHudOverlay.snapshot(), definitionJsons, false);
            currencies.sort(Comparator.comparing(currency -> currency.id.toLowerCase(Locale.ROOT)));
            selectedIndex = clamp(selectedIndex, 0, Math.max(0, filteredCurrencyEntries().size() - 1));
            init();
        } catch (RuntimeException e) {
            status = "Currency index load failed: " + e.getMessage();
            serverCurrencyIndexLoaded = true;
            init();
        }
    }

    /**
     * Each hit row keeps the viewport's top and bottom, so a row cut off by scrolling only reacts
     * inside its visible part.
     */
    private void completeHitRows(List<HitRow> out, EditorLabelList list,
            EditorOwnerFormFlow.Rect viewport) {
        out.clear();
        for (LabelFlowLayout.Cell row : list.visibleRows()) {
            out.add(new HitRow(row.x(), row.y(), row.width(), row.height(),
                    row.index(), viewport.y(), viewport.y() + viewport.height()));
        }
    }

    /**
     * Priority order: filter flyout, item picker, conversion editor, load overlay. Returns null
     * when none of them is open.
     */
    private EditorLabelList activeCompleteList() {
        return !filterFlyoutTarget.isBlank() ? completeFilters
                : itemPickerOpen ? completeItems
                : conversionEditorOpen ? completeConversions
                : currencyLoadOpen ? completeCurrencies : null;
    }

    private String activeCompleteKey() {
        return itemPickerOpen ? "item-list"
                : conversionEditorOpen ? "conversion-list" : "currency-list";
    }

    /**
     * Resets the chosen flow under a key built from the open overlays or the current page, then
     * registers regions and controls. The popup flow gets a region only for the picker and the
     * conversion editor.
     */
    private void prepareCompleteCurrencyFlow(boolean popup) {
        EditorOwnerTextFlow flow = popup ? popupLabels : baseLabels;
        flow.reset(popup ? "currency.popup:" + itemPickerOpen + ":"
                + conversionEditorOpen + ":" + currencyLoadOpen : "currency:" + currencyPage);
        if (popup) {
            if (!itemPickerOpen && !conversionEditorOpen) return;
            flow.region(pickerX() + 12, pickerY() + 40, pickerW() - 24,
                    Math.max(30, pickerH() - 82));
        } else {
            // The base flow covers the three columns, each inset by 8 pixels.
            CurrencyLayout l = currencyLayout();
            flow.region(l.leftX() + 8, l.top() + 8, l.leftW() - 16, l.panelBottom() - l.top() - 16);
            flow.region(l.mainX() + 8, l.top() + 8, l.mainW() - 16, l.panelBottom() - l.top() - 16);
            flow.region(l.rightX() + 8, l.top() + 8, l.rightW() - 16, l.panelBottom() - l.top() - 16);
        }
        for (FieldStyle f : fieldStyles) {
            // Controls in the overlay footer, within 42 pixels of its bottom, are left out of the
            // flow and keep fixed positions.
            if (popup && f.y >= pickerY() + pickerH() - 42) continue;
            // The flow reports each control's laid-out rectangle, and the callback writes it back,
            // so drawing and hit tests follow the flowed position.
            flow.nativeControl(f.box, f.x, f.y, f.width, f.height, f.height, "",
                    r -> { f.y = r.y(); EditorOwnerFormFlow.widget(f.box, r); });
        }
        for (StyledButton b : styledButtons) {
            // Top-bar buttons above y 50 are skipped in the same way. A find-style button counts
            // as 20 high; other buttons are measured from their wrapped label.
            if (b.y < 50 || (popup && b.y >= pickerY() + pickerH() - 42)) continue;
            EditorFormStyle.State state = formStyles.get(b);
            EditorFormStyle.Role role = b.switchStyle ? EditorFormStyle.Role.SWITCH
                    : state == null ? EditorFormStyle.Role.ACTION : state.role();
            int h = EditorControlStyle.isFind(b.label) ? 20
                    : EditorFormStyle.height(font, b.label, b.width, role);
            Object key = b.button == null ? b : b.button;
            flow.nativeControl(key, b.x, b.y, b.width, b.height, h, b.label, r -> {
                b.y = r.y(); b.height = r.height();
                if (b.button != null) EditorOwnerFormFlow.widget(b.button, r);
            });
        }
    }

    /**
     * Captions outside the flow regions, such as the title, the status line and the text of
     * overlays without a flow, are drawn directly through the label viewport at a fixed 18-pixel
     * height. The rest join the active flow.
     */
    private void currencyCaption(GuiGraphics g, Object text, int x, int y, int width, int color,
            boolean shadow) {
        String full = text instanceof Component component ? component.getString()
                : String.valueOf(text);
        String key = "currency.text:" + completeCaptionSequence++;
        boolean popup = activeLabels == popupLabels;
        if ((!popup && (y < currencyLayout().top() || y >= editorHeight() - 28))
                || (popup && (!itemPickerOpen && !conversionEditorOpen
                || y < pickerY() + 40 || y >= pickerY() + pickerH() - 42))) {
            GuiComponentLabelViewport.draw(g, font, key, full, x, y,
                    Math.max(12, width), 18, color, 1.0F, false, null);
        } else {
            this.activeLabels.text(key, font, full, x, y,
                    Math.max(12, width), color, shadow, false);
        }
    }

    /**
     * The width runs to the right edge of the column that contains x, less 12. In the default
     * layout a caption at x 36 is in the left column, which ends at 208, giving 160. In a popup
     * the limit is the dialog's right edge less 18.
     */
    private int completeCaptionWidth(int x) {
        if (activeLabels == popupLabels) {
            if (currencyLoadOpen) {
                EditorFlyoutUi.LoadLayout l = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
                return Math.max(12, l.x() + l.width() - 18 - x);
            }
            return Math.max(12, pickerX() + pickerW() - 18 - x);
        }
        CurrencyLayout l = currencyLayout();
        int end = x < l.mainX() ? l.leftX() + l.leftW()
                : x < l.rightX() ? l.mainX() + l.mainW() : l.rightX() + l.rightW();
        return Math.max(12, end - x - 12);
    }

    /**
     * Each box is rendered clipped to the active flow's bounds for it.
     */
    private void renderCompleteCurrencyWidgets(GuiGraphics graphics, int mx, int my, float tick) {
        for (FieldStyle f : fieldStyles) {
            boolean clip = this.activeLabels.clip(graphics, f.box);
            try {
                f.box.render(graphics, mx, my, tick);
            } finally {
                this.activeLabels.unclip(graphics, clip);
            }
        }
    }

    /**
     * Width is at least 24. Buttons at or below y 50 get a height fitted to their wrapped label;
     * top-bar and find-style buttons stay 20 high. The widget is registered for focus and events,
     * while its look comes from the styled entry.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        int safeWidth = Math.max(24, width);
        int h = y >= 50 && !EditorControlStyle.isFind(label)
                ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION)
                : 20;
        Button button = (Button) addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, h, press));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, h, label, press, false, false, false));
        // A find-style label shows its description as the widget message instead of the raw label.
        button.setMessage(DochiGameEditorText.literal(EditorControlStyle.isFind(label)
                ? EditorControlStyle.description(label) : label));
        return button;
    }

    private static String errorDetail(String message) {
        return message == null || message.isBlank() ? "unknown error" : message.trim();
    }

    /**
     * A disabled button has no widget and no handler. It is drawn, but invokeStyledButtonAt skips
     * it.
     */
    private void addDisabledButton(int x, int y, int width, String label) {
        styledButtons.add(new StyledButton(null, x, y, Math.max(24, width), 20, label, null,
                false, false, true));
    }

    private Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        // Minimum width is 38 for a switch without a label and 72 with one.
        int safeWidth = Math.max(label.isBlank() ? 38 : 72, width);
        Button button = (Button) addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, 20, press));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, 20, label, press, true, active, false));
        return button;
    }

    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        // The box is unbordered because drawFieldBackdrops paints its frame. It is stored under
        // its key so rawFieldOr can read it.
        EditorTextField box = new EditorTextField(font, x, y, Math.max(24, width), 20, DochiGameEditorText.literal(key));
        box.setBordered(false);
        box.setMaxLength(maxLength);
        box.setValue(value == null ? "" : value);
        boxes.put(key, box);
        fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 20));
        return (EditBox) addRenderableWidget(box);
    }

    @Override
    protected void clearWidgets() {
        // Iterates over a copy, because removeWidget changes the children list.
        for (GuiEventListener child : List.copyOf(super.children())) {
            removeWidget(child);
        }
    }

    /**
     * Returns the live, untrimmed box text. When this build has no such box it returns the
     * fallback, with a null fallback becoming empty.
     */
    private String rawFieldOr(String key, String fallback) {
        EditBox box = boxes.get(key);
        if (box == null) {
            return fallback == null ? "" : fallback;
        }
        return box.getValue();
    }

    private String formatHelpText() {
        return "%s inserts the balance. HUD-specific formatting is configured in HUD GUI.";
    }

    private String deathRuleButtonLabel() {
        return "LOSE".equals(deathRule)
                ? "Death: LOSE " + deathLossPercentValue() + "%"
                : "Death: KEEP 0%";
    }

    private String deathRuleHelpText() {
        return "KEEP loses 0%. LOSE removes the configured percent from this currency on death.";
    }

    private String deathRuleStatus() {
        return "LOSE".equals(deathRule)
                ? "Death rule: LOSE, " + deathLossPercentValue() + "% balance loss."
                : "Death rule: KEEP, 0% balance loss.";
    }

    private int deathLossPercentValue() {
        return deathLossPercentValue(deathLossPercent);
    }

    /**
     * Parses the text and clamps it to 0 to 100. Unparsable text gives 100 under LOSE and 0 under
     * KEEP.
     */
    private int deathLossPercentValue(String value) {
        return clamp(parseInt(value, "LOSE".equals(deathRule) ? 100 : 0), 0, 100);
    }

    /**
     * Same default rule as deathLossPercentValue, but read from JSON, where a non-numeric value
     * also falls back.
     */
    private static int loadDeathLossPercent(JsonObject root, String deathRule) {
        int fallback = "LOSE".equals(deathRule) ? 100 : 0;
        return clamp(intValue(root, "deathLossPercent", fallback), 0, 100);
    }

    private void drawFieldBackdrops(GuiGraphics graphics) {
        drawFieldBackdrops(graphics, fieldStyles);
    }

    private void drawFieldBackdrops(GuiGraphics graphics, List<FieldStyle> fields) {
        // Each field is clipped to the active flow. Without a skin it gets a filled body, a
        // lighter top strip and an outline, all in other colours when focused.
        for (FieldStyle field : fields) {
            boolean clip = this.activeLabels.clip(graphics, field.box);
            try {
                boolean focused = isFocusedWidget(field.box);
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y,
                        field.width, field.height, focused)) {
                    graphics.fill(field.x, field.y, field.x + field.width,
                            field.y + field.height, focused ? -15325896 : -15459547);
                    graphics.fill(field.x + 1, field.y + 1, field.x + field.width - 1,
                            field.y + 4, focused ? 1429896191 : 572480666);
                    graphics.renderOutline(field.x, field.y, field.width, field.height,
                            focused ? -6437377 : -10853005);
                }
            } finally {
                this.activeLabels.unclip(graphics, clip);
            }
        }
    }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        drawStyledButtons(graphics, mouseX, mouseY, styledButtons);
    }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY,
            List<StyledButton> buttons) {
        // The role comes from the switch flag or the stored form state. The selected look uses the
        // state's flag when there is one, otherwise the switch's active flag. Hover needs the flow
        // to allow the pointer there and the pointer inside the rectangle.
        for (StyledButton b : buttons) {
            boolean clip = this.activeLabels.clip(graphics, b.button == null ? b : b.button);
            try {
                EditorFormStyle.State style = formStyles.get(b);
                EditorFormStyle.draw(graphics, font, b.x(), b.y(), b.width(), b.height(),
                        b.label(), b.switchStyle() ? EditorFormStyle.Role.SWITCH
                        : style == null ? EditorFormStyle.Role.ACTION : style.role(),
                        style == null ? b.active() : style.selected(),
                        !b.disabled(), !b.disabled()
                        && this.activeLabels.allows(b.button == null ? b : b.button, mouseX, mouseY)
                        && inside(mouseX, mouseY, b.x(), b.y(), b.width(), b.height()));
            } finally {
                this.activeLabels.unclip(graphics, clip);
            }
        }
    }

    /**
     * The frozen main controls are only painted, not registered, so they show under the overlay
     * without taking input.
     */
    private void renderObscuredControls(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawFieldBackdrops(graphics, obscuredFieldStyles);
        for (FieldStyle field : obscuredFieldStyles) {
            field.box.render(graphics, mouseX, mouseY, partialTick);
        }
        drawStyledButtons(graphics, mouseX, mouseY, obscuredStyledButtons);
    }

    /**
     * The draft id is switched to the new id before saving. saveCurrencyTo sets a Saving status
     * only when it sends the request, so any other status means it failed. In that case the old id
     * is restored and the form rebuilt, with the save-as overlay already closed.
     */
    private void saveCurrencyAs(String rawId) {
        syncFields();
        String id = sanitizeId(rawId);
        if (id.isBlank()) {
            status = "Currency ID required.";
            return;
        }
        String previousId = draftId;
        draftId = id;
        currencySaveAsName = id;
        currencySaveAsOpen = false;
        saveCurrencyTo(currencyFileNameForId(id), id, true);
        if (!status.startsWith("Saving currency JSON: ")) {
            draftId = previousId;
            init();
        }
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    private void drawModal(GuiGraphics graphics, int x, int y, int width, int height) {
        EditorFlyoutUi.drawPanel(graphics, x, y, width, height);
    }

    private void drawScrollBar(GuiGraphics graphics, int x, int y, int width, int height, int total, int visible, int scroll) {
        if (total <= visible || visible <= 0) {
            return;
        }
        int thumbH = Math.max(18, height * visible / Math.max(1, total));
        int maxOffset = Math.max(1, height - thumbH);
        int thumbY = y + maxOffset * scroll / Math.max(1, total - visible);
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, x, y, width, height,
                thumbY, thumbH, true, false)) {
            return;
        }
        graphics.fill(x, y, x + width, y + height, 1712396320);
        graphics.fill(x, thumbY, x + width, thumbY + thumbH, -9459457);
    }

    private boolean beginScrollbarDrag(double x, double y) {
        // A scrollbar press goes to the active list as a left click, when a flyout is open or the
        // pointer is in the list region.
        EditorLabelList list = activeCompleteList();
        return list != null && (!filterFlyoutTarget.isBlank()
                || popupLabels.allows(activeCompleteKey(), x, y))
                && list.mouseClicked(x, y, 0);
    }

    private boolean beginFilterFlyoutScrollbarDrag(double x, double y) {
        return completeFilters.mouseClicked(x, y, 0);
    }

    private void updateScrollbarDrag(double mouseY) {
        switch (scrollbarDragTarget) {
            case "item_picker" -> {
                List<String> entries = filteredItemEntries();
                int listY = pickerY() + 108;
                int listH = pickerH() - 132;
                int visible = pickerVisibleRows();
                itemPickerScroll = scrollFromMouse(mouseY, listY + 4, listH - 8, entries.size(), visible);
                itemPickerIndex = clamp(itemPickerIndex, 0, Math.max(0, entries.size() - 1));
                init();
            }
            case "currency" -> {
                EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
                int listY = layout.listY();
                int listH = layout.listHeight();
                int visible = currencyLoadVisibleRows();
                currencyScroll = scrollFromMouse(mouseY, listY + 3, listH - 6,
                        filteredCurrencyEntries().size(), visible);
            }
            case "conversion" -> {
                int listY = pickerY() + 144;
                int listH = pickerH() - 188;
                int visible = conversionVisibleRows();
                conversionScroll = scrollFromMouse(mouseY, listY + 24, listH - 28,
                        filteredConversionItems().size(), visible);
            }
            case "filter_flyout" -> {
                List<String> options = filterFlyoutOptions();
                FilterFlyoutLayout layout = filterFlyoutLayout(options.size());
                int trackY = layout.y() + layout.headerHeight() + 2;
                int trackH = Math.max(1, layout.height() - layout.headerHeight() - 6);
                filterFlyoutScroll = scrollFromMouse(mouseY, trackY, trackH,
                        options.size(), layout.visibleRows());
            }
            default -> {
            }
        }
    }

    private int scrollFromMouse(double mouseY, int trackY, int trackH, int total, int visible) {
        int maxScroll = Math.max(0, total - visible);
        if (maxScroll <= 0 || trackH <= 0 || visible <= 0) {
            return 0;
        }
        int thumbH = Math.max(18, trackH * visible / Math.max(1, total));
        int travel = Math.max(1, trackH - thumbH);
        float relative = clamp((int) Math.round(mouseY) - trackY
                - clamp(scrollbarDragGrabOffsetY, 0, thumbH), 0, travel) / (float) travel;
        return clamp(Math.round(relative * maxScroll), 0, maxScroll);
    }

    private int scrollbarGrabOffset(int scroll, int trackY, int trackH, int total, int visible, double mouseY) {
        int maxScroll = Math.max(0, total - visible);
        if (maxScroll <= 0 || trackH <= 0 || visible <= 0) {
            return 0;
        }
        int thumbH = Math.max(18, trackH * visible / Math.max(1, total));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + travel * clamp(scroll, 0, maxScroll) / Math.max(1, maxScroll);
        return clamp((int) Math.round(mouseY) - thumbY, 0, thumbH);
    }

    /**
     * The picker list uses rows of 42 pixels. On a 540-high editor the picker is 430 high, giving
     * (430 - 132) / 42 = 7 rows.
     */
    private int pickerVisibleRows() {
        return Math.max(1, (pickerH() - 132) / 42);
    }

    /**
     * The picker is at most 760 by 440 and leaves 120 pixels of width and 110 of height free. At
     * 960 by 540 it is 760 by 430, placed at x 100, y 55.
     */
    private int pickerW() {
        return Math.min(760, editorWidth() - 120);
    }

    private int pickerH() {
        return Math.min(440, editorHeight() - 110);
    }

    private int pickerX() {
        return (editorWidth() - pickerW()) / 2;
    }

    private int pickerY() {
        return (editorHeight() - pickerH()) / 2;
    }

    /**
     * The conversion list loses 76 more pixels to its filter and price rows, so a 430-high picker
     * gives (430 - 208) / 42 = 5 rows.
     */
    private int conversionVisibleRows() {
        return Math.max(1, (pickerH() - 208) / 42);
    }

    /**
     * At least one row of 42 pixels in the shared load-dialog list area.
     */
    private int currencyLoadVisibleRows() {
        return Math.max(1, EditorJsonViewer.layout(editorWidth(), editorHeight()).listHeight() / 42);
    }

    private int currencyLoadW() {
        return EditorJsonViewer.layout(editorWidth(), editorHeight()).width();
    }

    private int currencyLoadH() {
        return EditorJsonViewer.layout(editorWidth(), editorHeight()).height();
    }

    private int currencyLoadX() {
        return EditorJsonViewer.layout(editorWidth(), editorHeight()).x();
    }

    private int currencyLoadY() {
        return EditorJsonViewer.layout(editorWidth(), editorHeight()).y();
    }

    /**
     * Three columns with 24-pixel outer margins and 8-pixel gaps. The main column takes the space
     * left by the 184-wide left column and the 180-wide right column; at width 960 it starts at
     * 216 and is 532 wide.
     */
    private CurrencyLayout currencyLayout() {
        int top = 112;
        int bottom = editorHeight() - 24;
        int leftX = 24;
        int leftW = 184;
        int mainX = leftX + leftW + 8;
        int rightW = 180;
        int rightX = editorWidth() - 24 - rightW;
        int mainW = rightX - mainX - 8;
        return new CurrencyLayout(top, bottom, leftX, leftW, mainX, mainW, rightX, rightW, mainX + 16, mainW - 32);
    }

    /**
     * Scale computed from the window size and GUI scale, with 960 by 540 passed as the reference
     * editor size.
     */
    private double renderScale() {
        return EditorViewport.scale(width, height, 960,
                540, Minecraft.getInstance().getWindow().getGuiScale());
    }

    private double toEditorMouse(double value) {
        return value / renderScale();
    }

    private int editorWidth() {
        return EditorViewport.width(width, renderScale(), 960);
    }

    private int editorHeight() {
        return EditorViewport.height(height, renderScale(), 540);
    }

    /**
     * Column rectangles shared by init, drawing and caption widths. fieldX and fieldW are the main
     * column inset by 16 on each side.
     */
    @Environment(EnvType.CLIENT)
    private record CurrencyLayout(int top, int panelBottom, int leftX, int leftW,
            int mainX, int mainW, int rightX, int rightW, int fieldX, int fieldW) {
    }

    private boolean isFocusedWidget(GuiEventListener listener) {
        return getFocused() == listener;
    }

    private GuiEventListener focusedWidget() {
        return getFocused();
    }

    private void invokeFocus(GuiEventListener listener) {
        EditorFocusTraversal.focusWidget(this, children(), listener);
    }

    /**
     * The first enabled styled button under the pointer, in insertion order, gets the press,
     * provided the base or popup flow allows the pointer there.
     */
    private boolean invokeStyledButtonAt(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return false;
        }
        for (StyledButton styledButton : styledButtons) {
            if (!styledButton.disabled && (!itemPickerOpen && !conversionEditorOpen
                    && !currencyLoadOpen && !currencySaveAsOpen && !deleteConfirmOpen
                    ? baseLabels : popupLabels)
                    .allows(styledButton.button, mouseX, mouseY) && inside(mouseX, mouseY,
                    styledButton.x, styledButton.y, styledButton.width, styledButton.height)) {
                invokeButtonPress(styledButton.press, styledButton.button);
                return true;
            }
        }
        return false;
    }

    private static void invokeButtonPress(Button.OnPress press, Button button) {
        if (press != null && button != null) {
            press.onPress(button);
        }
    }

    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseClicked(mouseX, mouseY, button);
    }

    private static boolean invokeKeyPressed(
            GuiEventListener listener,
            int keyCode,
            int scanCode,
            int modifiers
    ) {
        return listener != null && listener.keyPressed(keyCode, scanCode, modifiers);
    }

    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) {
        return listener != null && listener.charTyped(codePoint, modifiers);
    }

    /**
     * Null, blank or malformed ids, and ids not in the item registry, all give null.
     */
    private static Item itemFromId(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId == null ? "" : itemId.trim());
        return id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
    }

    private static ItemStack stackFromItemId(String itemId) {
        Item item = itemFromId(itemId);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static ItemStack stackFromItemId(String itemId, int count) {
        Item item = itemFromId(itemId);
        // The count is clamped to 1 through 64.
        return item == null ? ItemStack.EMPTY : new ItemStack(item, Math.max(1, Math.min(64, count)));
    }

    private static ItemStack stackFromItemId(String itemId, String nbt) {
        return stackFromItemId(itemId, nbt, 1);
    }

    private static ItemStack stackFromItemId(String itemId, String nbt, int count) {
        ItemStack stack = stackFromItemId(itemId, count);
        return stackWithNbt(stack, nbt);
    }

    /**
     * Without a stack or NBT the stack is returned as it is, and EMPTY for null. NBT that fails to
     * parse is ignored, and the stack is left without custom data.
     */
    private static ItemStack stackWithNbt(ItemStack stack, String nbt) {
        if (stack == null || stack.isEmpty() || nbt == null || nbt.isBlank()) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        try {
            CompoundTag parsed = parseTag(nbt);
            // Accept both a full item tag with a nested "tag" and a bare custom-data compound.
            CompoundTag customData = parsed.contains("tag", 10)
                    ? parsed.getCompound("tag").copy() : parsed.copy();
            stack.set(DataComponents.CUSTOM_DATA,
                    CustomData.of(customData));
        } catch (CommandSyntaxException | RuntimeException ignored) {
        }
        return stack;
    }

    private static String normalizeCurrencyItemNbt(String itemId, String nbt, String currencyId) {
        return nbt == null ? "" : nbt.trim();
    }

    private static String nbtString(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        return customData == null || customData.isEmpty()
                ? "" : customData.copyTag().toString();
    }

    private static String displayName(ItemStack stack, String fallback) {
        return ItemDisplayNameResolver.displayName(stack, fallback);
    }

    private static String currencyDisplayName(JsonObject root, String fallbackId) {
        return CurrencyDefinitionService.displayName(root, fallbackId);
    }

    private static CompoundTag parseTag(String nbt) throws CommandSyntaxException {
        return TagParser.parseTag(nbt);
    }

    /**
     * Keys come from CurrencyDefinition.itemPriceKey, the same function used by
     * ConversionDraft.key and the duplicate checks, so picker keys and row keys compare equal.
     */
    private static String itemEntryKey(String itemId, String nbt) {
        return CurrencyDefinition.itemPriceKey(itemId, nbt);
    }

    // Entry keys separate the item id and NBT with a NUL character.
    private static String itemEntryId(String key) {
        String value = key == null ? "" : key;
        int split = value.indexOf('\0');
        return split < 0 ? value : value.substring(0, split);
    }

    /**
     * Returns everything after the first \0, or empty when the key has none. An item id, then \0,
     * then {x:1} gives {x:1}.
     */
    private static String itemEntryNbt(String key) {
        String value = key == null ? "" : key;
        int split = value.indexOf('\0');
        return split < 0 ? "" : value.substring(split + 1);
    }

    /**
     * Exact id match against the index; -1 when the id is absent.
     */
    private int indexOfCurrency(String id) {
        for (int i = 0; i < currencies.size(); i++) {
            if (currencies.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * When the file is not listed, returns the last index, or 0 for an empty index.
     */
    private int indexOfCurrencyFile(String fileName) {
        String clean = sanitizeCurrencyFileName(fileName);
        for (int i = 0; i < currencies.size(); i++) {
            if (sameCurrencyFile(currencies.get(i).fileName, clean)) return i;
        }
        return currencies.isEmpty() ? 0 : currencies.size() - 1;
    }

    private boolean currencyFileExists(String fileName) {
        String clean = sanitizeCurrencyFileName(fileName);
        if (clean.isBlank()) {
            return false;
        }
        for (CurrencyEntry entry : currencies) {
            if (sameCurrencyFile(entry.fileName, clean)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same id in the same file is allowed, so saving a currency again does not collide with
     * itself.
     */
    private boolean currencyIdExistsInOtherFile(String id, String fileName) {
        String cleanId = sanitizeId(id);
        String cleanFile = sanitizeCurrencyFileName(fileName);
        if (cleanId.isBlank()) {
            return false;
        }
        for (CurrencyEntry entry : currencies) {
            if (cleanId.equals(entry.id) && !sameCurrencyFile(entry.fileName, cleanFile)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only other files with an enabled physical item count, and their ids are compared after
     * sanitising.
     */
    private boolean physicalItemIdExistsInOtherFile(String physicalId, String fileName) {
        String cleanId = sanitizeId(physicalId);
        String cleanFile = sanitizeCurrencyFileName(fileName);
        if (cleanId.isBlank()) return false;
        for (CurrencyEntry entry : currencies) {
            JsonObject physicalItem = objectValue(entry.root, "physicalItem");
            if (boolValue(physicalItem, "enabled", false)
                    && cleanId.equals(sanitizeId(string(physicalItem, "id", "")))
                    && !sameCurrencyFile(entry.fileName, cleanFile)) return true;
        }
        return false;
    }

    /**
     * Parses every other file's definition on each call. A system's denominations are checked as
     * well as a wallet's conversion rows.
     */
    private boolean conversionItemExistsInOtherFile(String itemId, String nbt, String fileName) {
        String key = CurrencyDefinition.itemPriceKey(itemId, nbt);
        String cleanFile = sanitizeCurrencyFileName(fileName);
        if (key.isBlank()) return false;
        for (CurrencyEntry entry : currencies) {
            if (sameCurrencyFile(entry.fileName, cleanFile)) continue;
            CurrencyDefinition definition = CurrencyDefinition.fromJson(GSON.toJson(entry.root));
            if (definition == null) continue;
            for (CurrencyDefinition.ItemConversion conversion : definition.isCurrencySystem()
                    ? systemConversions(definition.root()) : definition.conversionItems()) {
                if (key.equals(CurrencyDefinition.itemPriceKey(
                        conversion.itemId(), conversion.nbt()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The draft must be enabled, have an enabled physical item, be loaded from a file and have a
     * usable physical id. It must also hold an applied snapshot and have no save in flight.
     */
    private boolean canIssuePhysicalItem() {
        if (!currencyEnabled || !physicalItemEnabled || loadedCurrencyPath.isBlank()
                || sanitizeId(physicalItemId).isBlank()
                || appliedCurrencySnapshot.isBlank()
                || !pendingCurrencySnapshot.isBlank()) {
            return false;
        }
        try {
            // Only allow issuing when the current draft matches the last saved state.
            JsonElement applied = JsonParser.parseString(appliedCurrencySnapshot);
            // Gson's JsonObject equality compares contents, so the rebuilt draft must match the
            // accepted JSON member for member.
            return applied.isJsonObject() && applied.getAsJsonObject().equals(
                    buildCurrencyRoot(sanitizeId(draftId), itemNbt));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Checks the conditions again after syncing, since typed text may have changed the draft after
     * the button was built. Then it asks the server for an item of this currency.
     */
    private void requestPhysicalCurrencyItem() {
        syncFields();
        if (!canIssuePhysicalItem()) {
            status = physicalText("save_first", "Save and apply the physical item settings first.");
            init();
            return;
        }
        DochiGameEditorNetwork.requestPhysicalCurrencyItem(sanitizeId(draftId));
        status = physicalText("requested", "Physical currency item requested from server.");
        init();
    }

    /**
     * Any failure, including a null object or a value that is not a primitive, returns the
     * fallback.
     */
    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Wrong types, such as a string that is not a number, fall back instead of throwing.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Missing or non-object members give an empty object, so callers can read from the result
     * without null checks.
     */
    private static JsonObject objectValue(JsonObject object, String key) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    private static boolean boolValue(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Trims first. Null and unparsable text give the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private long physicalItemValueValue() {
        return physicalItemValueValue(physicalItemValue);
    }

    /**
     * The result is at least 1: "250" gives 250, "-5" and "0" give 1, and blank or overflowing
     * text fails to parse and gives 1.
     */
    private static long physicalItemValueValue(String value) {
        try {
            return Math.max(1L, Long.parseLong(value == null ? "" : value.trim()));
        } catch (NumberFormatException ignored) {
            return 1L;
        }
    }

    private static String physicalText(String key, String fallback) {
        return DochiGameEditorText.translateOrFallback(
                "dochi_rpg_maker.currency_editor.physical_item." + key, fallback);
    }

    /**
     * For a currency system, a fixed set of keys is redirected to the denominations texts, and the
     * fallback is then not used.
     */
    private String conversionText(String key, String fallback) {
        if (currencySystem && Set.of("title", "button", "help", "price", "price_status",
                "price_status_bulk", "invalid_item", "duplicate_item").contains(key)) {
            return systemText("denominations." + key);
        }
        return DochiGameEditorText.translateOrFallback(
                "dochi_rpg_maker.currency_editor.conversion." + key, fallback);
    }

    /**
     * Edges count as inside on all four sides, so a 20-wide rectangle at 10 accepts x from 10 to
     * 30.
     */
    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    /**
     * If min exceeds max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String sanitizeId(String value) {
        return CurrencyDefinitionService.sanitizeId(value);
    }

    private static String currencyFileNameForId(String id) {
        return CurrencyDefinitionService.currencyFileNameForId(id);
    }

    private static String sanitizeCurrencyFileName(String value) {
        return CurrencyDefinitionService.sanitizeCurrencyFileName(value);
    }

    private static String stripJson(String value) {
        return CurrencyDefinitionService.stripJson(value);
    }

    private static boolean sameCurrencyFile(String a, String b) {
        return CurrencyDefinitionService.sameCurrencyFile(a, b);
    }

    /**
     * Returns the first value that is not null or blank, trimmed, or empty when all are blank.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    private static String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    /**
     * One index entry: the currency id, the sanitised file name and that file's definition JSON.
     */
    @Environment(EnvType.CLIENT)
    private record CurrencyEntry(String id, String fileName, JsonObject root) {
    }

    @Environment(EnvType.CLIENT)
    private record ConversionDraft(String itemId, String nbt, long unitValue) {
        private ConversionDraft {
            itemId = itemId == null ? "" : itemId.trim();
            nbt = nbt == null ? "" : nbt.trim();
            unitValue = Math.max(1L, unitValue);
        }

        /**
         * Rows with the same item and NBT share a key, which is how duplicates are found.
         */
        String key() {
            return CurrencyDefinition.itemPriceKey(itemId, nbt);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        private Button button;
        private int x;
        private int y;
        private int width;
        private int height;
        private String label;
        private Button.OnPress press;
        private boolean switchStyle;
        private boolean active;
        private boolean disabled;

        private StyledButton(Button button, int x, int y, int width, int height, String label,
                Button.OnPress press, boolean switchStyle, boolean active, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.press = press;
            this.switchStyle = switchStyle;
            this.active = active;
            this.disabled = disabled;
        }

        private Button button() {
            return this.button;
        }

        private int x() {
            return this.x;
        }

        private int y() {
            return this.y;
        }

        private int width() {
            return this.width;
        }

        private int height() {
            return this.height;
        }

        private String label() {
            return this.label;
        }

        private Button.OnPress press() {
            return this.press;
        }

        private boolean switchStyle() {
            return this.switchStyle;
        }

        private boolean active() {
            return this.active;
        }

        private boolean disabled() {
            return this.disabled;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        private EditBox box;
        private int x;
        private int y;
        private int width;
        private int height;

        private FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        private EditBox box() {
            return this.box;
        }

        private int x() {
            return this.x;
        }

        private int y() {
            return this.y;
        }

        private int width() {
            return this.width;
        }

        private int height() {
            return this.height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record FilterFlyoutLayout(int x, int y, int width, int height,
            int headerHeight, int rowHeight, int visibleRows) {
    }

    @Environment(EnvType.CLIENT)
    private static final class HitRow {
        private int x;
        private int y;
        private int width;
        private int height;
        private int index;
        private int clipTop;
        private int clipBottom;

        private HitRow(int x, int y, int width, int height, int index,
                int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
        }

        private int x() {
            return this.x;
        }

        private int y() {
            return this.y;
        }

        private int width() {
            return this.width;
        }

        private int height() {
            return this.height;
        }

        private int index() {
            return this.index;
        }

        private int clipTop() {
            return this.clipTop;
        }

        private int clipBottom() {
            return this.clipBottom;
        }

        private HitRow(int x, int y, int width, int height, int index) {
            this(x, y, width, height, index, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        private boolean contains(double mx, double my) {
            return my >= this.clipTop && my < this.clipBottom
                    && inside(mx, my, this.x, this.y, this.width, this.height);
        }
    }

    /**
     * Widens the button to fit its label, up to 96 pixels. A 50-pixel label needs 72, so a
     * requested 40 becomes 72 while a requested 220 stays 220. The new styled entry is then marked
     * as a choice.
     */
    private Button addChoice(int x, int y, int width, String label, Button.OnPress press) {
        Button button = addButton(x, y, Math.max(width, Math.min(96,
                font.width(label) + 22)), label, press);
        this.formStyles.put(this.styledButtons.get(this.styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        return button;
    }

    /**
     * Page tabs carry their selected state in the form style.
     */
    private Button addPage(int x, int y, int width, String label, boolean selected,
            Button.OnPress press) {
        Button button = addButton(x, y, width, label, press);
        this.formStyles.put(this.styledButtons.get(this.styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.PAGE, selected));
        return button;
    }

    /**
     * A 40-wide switch with no visible label. The narration text is set as the widget message
     * instead.
     */
    private Button addStandaloneSwitch(int x, int y, String narration, boolean active,
            Button.OnPress press) {
        Button button = addSwitch(x, y, 40, "", active, press);
        button.setMessage(DochiGameEditorText.literal(narration));
        return button;
    }

    @Override
    public void removed() {
        // Closes any dropdown this screen owns when the screen is removed.
        EditorDropdownLayer.close(this);
        super.removed();
    }

    private static String systemText(String key) {
        return DochiGameEditorText.translate("dochi.currency_system." + key);
    }

    /**
     * Rows missing itemId or unitValue, or holding values of the wrong type, are skipped. A
     * missing nbt becomes empty.
     */
    private static List<CurrencyDefinition.ItemConversion> systemConversions(JsonObject root) {
        List<CurrencyDefinition.ItemConversion> result = new ArrayList<>();
        if (!root.has("denominations") || !root.get("denominations").isJsonArray()) return result;
        for (JsonElement value : root.getAsJsonArray("denominations")) {
            if (!value.isJsonObject()) continue;
            JsonObject row = value.getAsJsonObject();
            try {
                result.add(new CurrencyDefinition.ItemConversion(
                        row.get("itemId").getAsString(),
                        row.has("nbt") ? row.get("nbt").getAsString() : "",
                        row.get("unitValue").getAsLong()));
            } catch (RuntimeException ignored) {}
        }
        return result;
    }
}
