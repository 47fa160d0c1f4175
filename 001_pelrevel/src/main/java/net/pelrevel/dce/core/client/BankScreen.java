/*
 * Drives a single screen that works either as an editor for a bank definition or as the bank a
 * player uses in game; which one depends on the constructor that built it. In the editor, text
 * boxes hold values until flush() copies them into the draft JSON. Load, save and list requests go
 * out through EditorJsonPipeline and come back in the receiveServerJson* callbacks, matched by
 * stored request ids. In runtime mode the static receive() routes each server message to the open
 * screen, which replaces its snapshot, quote preview or status and then rebuilds the page. Every
 * change of state ends in init(), which drops all widgets, labels, fields and tools and builds
 * them again from the fields, while the modal string picks an overlay drawn over a frozen copy of
 * the page. Drawing and mouse input share one scale, so pointer positions are divided by scale()
 * before any hit test.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.EditorResizeBarUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.bank.BankClock;
import net.pelrevel.dce.core.bank.BankCurrencies;
import net.pelrevel.dce.core.bank.BankDefinition;
import net.pelrevel.dce.core.bank.BankGuiLayout;
import net.pelrevel.dce.core.bank.BankNetwork;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.hud.CompiledLayout;
import net.pelrevel.dce.core.hud.CompiledLayoutElement;
import net.pelrevel.dce.core.hud.LayoutCompiler;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.layout.UiRenderStyle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** One GUI editor/runtime for configurable banks. */
public final class BankScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    /**
     * Toolbar entries for the current page: each pairs an invisible button that takes input with
     * the caption that drawTools paints. The list is cleared on every init().
     */
    private final List<Tool> tools = new ArrayList<>();
    /**
     * Copies of the tools, labels and renderable widgets taken when a modal first opens, so the
     * page can still be drawn behind the overlay after init() has replaced the live widgets with
     * the modal's own.
     */
    private List<Tool> backdropTools = List.of();
    private final EditorOwnerFormFlow formFlow = new EditorOwnerFormFlow();
    private CompiledLayout runtimeLayout = CompiledLayout.empty();
    private UiRenderProfile runtimeProfile = UiRenderProfile.drawing();
    private JsonObject runtimeGui = new JsonObject();
    private final GuiImageAssetLoader runtimeImages = new GuiImageAssetLoader("bank_runtime");
    /**
     * Text, cursor, selection anchor and focus of each form box, recorded before a
     * resize-triggered rebuild. The outer map is keyed by the identity of the JSON object that
     * owns the field, so two rows with equal content keep separate entries. The inner map is keyed
     * by field key.
     */
    private final Map<JsonObject, Map<String, InputState>> resizeInputs = new IdentityHashMap<>();
    /**
     * Starting widths of the left and middle editor panels in editor coordinates; clampPanels()
     * pulls them back into range before each editor build.
     */
    private int leftPanelWidth = 168;
    private int middlePanelWidth = 236;
    /**
     * Which splitter is being dragged: 0 for none, 1 for the bar right of the left panel, 2 for
     * the bar right of the middle panel. resizeGrab keeps the offset between the pointer and the
     * bar's left edge, so the bar does not jump when the drag starts.
     */
    private int resizePanel;
    private int formCursor;
    private double resizeGrab;
    private boolean rebuildingResize;
    private final boolean editor;
    private final int entityId;
    private final EditorJsonPipeline pipeline;
    /**
     * The definition being edited. saved is a deep copy of the root as last loaded or saved, and
     * the "reset" step rebuilds the draft from it. In runtime mode snapshot holds the last server
     * message that carried a definition, including its session, cash rows and terms.
     */
    private BankDefinition draft = BankDefinition.defaults();
    private JsonObject saved = draft.root().deepCopy();
    private JsonObject snapshot = new JsonObject();
    private final List<Label> labels = new ArrayList<>();
    private final List<Field> fields = new ArrayList<>();
    private final EditorLabelList list = new EditorLabelList().wrapped(true);
    private final EditorLabelList picker = new EditorLabelList().wrapped(true);
    private final EditorLabelList financialList = new EditorLabelList().wrapped(true).rowMetrics(34, 4);
    private List<JsonObject> financialRows = List.of();
    private String financialTab = "products";
    private int financialSelected;
    /**
     * Rows ticked for deletion. It is an identity set, so rows with identical JSON are still
     * ticked one by one. Switching sections, loading and resetting all clear it.
     */
    private final Set<JsonObject> checked = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<String> files = new ArrayList<>();
    private final List<Option> currencies = new ArrayList<>();
    private final List<Option> groups = new ArrayList<>();
    /**
     * Picker state: options is the full choice list, filtered is the subset that matches query,
     * and choose receives the id confirmed with the Select button.
     */
    private List<Option> options = List.of();
    private List<Option> filtered = List.of();
    private Consumer<String> choose;
    /**
     * One of basic, currencies, products or tiers. For products and tiers it is also the name of
     * the JSON array that the rows are read from and written to.
     */
    private String section = "basic";
    private String path = "";
    private String sourceMode;
    /**
     * Empty when no overlay is shown. Otherwise it names the overlay: picker, save or quote, or
     * one of new, reset, close, delete and load_confirm. For those last five the same string is
     * passed to reset() when the user confirms the discard.
     */
    private String modal = "";
    private String query = "";
    private String selectedOption = "";
    private String status = "";
    private String currency = "";
    private String action = "deposit";
    private String target = "";
    private String amount = "1";
    private String quoteToken = "";
    private String runtimeHint = "";
    private int selected;
    private boolean started;
    private boolean dirty;
    /**
     * True while a request is out. Button callbacks made by buttonText and fixed do nothing while
     * it is set, onClose returns early, and the footer shows the pending text instead of the
     * status.
     */
    private boolean pending;
    /**
     * Follow-ups for a successful bank save: bindAfterSave sends a bind request for entityId, and
     * closing leaves the screen. Failures, cancels and modal closes clear both.
     */
    private boolean bindAfterSave;
    private boolean closing;
    /**
     * Ids of the outstanding load and save requests; a result is acted on only when its id
     * matches, so replies to earlier requests are ignored.
     */
    private long loadRequest = -1L;
    private long saveRequest = -1L;
    private boolean optionSelected;
    private Button pickerSelect;
    private Button runtimeSubmit;
    private String saveName = "";
    private JsonObject preview;
    private EditorTextField nameBox;
    private Screen owner;
    /**
     * The bank id and path held before a save under a new name gave the copy a fresh id. If that
     * save fails they are written back, and on any result they are cleared.
     */
    private String rollbackId = "";
    private String rollbackPath = "";
    /**
     * Shared currency settings: sharedMoney is the edited copy, sharedSaved the last stored one.
     * sharedLoaded enables the accepted switch once the settings file has been read, and
     * sharedDirty means the settings must be saved before the bank file.
     */
    private JsonObject sharedMoney = BankCurrencies.defaults();
    private JsonObject sharedSaved = BankCurrencies.defaults();
    private boolean sharedLoaded;
    private boolean sharedDirty;
    private long sharedLoad = -1L;
    private long sharedSave = -1L;
    private List<Label> backdropLabels = List.of();
    private List<Renderable> backdropWidgets = List.of();
    /**
     * Modal that the last init() built. It is blank while the page is shown, which lets init()
     * tell a freshly opened modal, whose backdrop must be captured, from a rebuild of one already
     * open.
     */
    private String drawnModal = "";
    /**
     * True when the picker lists bank files, so a refreshed file list from the server can replace
     * its options while it is open.
     */
    private boolean filePicker;
    private final List<String> guiFiles = new ArrayList<>();

    /**
     * Editor constructor. A negative entityId disables the apply button. sourceMode
     * "load_existing" opens the file picker on the first init, and "use_default" loads
     * default_bank.json; any other value starts from BankDefinition.defaults().
     */
    public BankScreen(int entityId, String sourceMode) {
        super(text("title"));
        editor = true;
        this.entityId = entityId;
        this.sourceMode = sourceMode;
        pipeline = EditorJsonPipeline.forEditor(entityId, this);
    }

    /**
     * Runtime constructor used by receive() for an "open" message. data becomes the snapshot, and
     * owner is the screen restored on close, which is the editor when one was showing.
     */
    private BankScreen(JsonObject data, Screen owner) {
        super(text("title"));
        editor = false;
        entityId = -1;
        sourceMode = "";
        pipeline = null;
        this.owner = owner;
        snapshot = data;
    }

    /**
     * Entry point for server bank messages; it always runs the JSON parse, and it acts on the
     * current screen only when that is a BankScreen. An "open" message builds a new runtime
     * screen. Any other message first clears pending and is then handled by the first match in
     * order: catalog, error, then definition, preview or message.
     */
    public static void receive(String json) {
        JsonObject message = JsonParser.parseString(json).getAsJsonObject();
        Minecraft client = Minecraft.getInstance();
        if (BankDefinition.flag(message, "open", false)) {
            client.setScreen(new BankScreen(message,
                    client.screen instanceof BankScreen current && current.editor ? current : null));
            return;
        }
        if (!(client.screen instanceof BankScreen screen)) return;
        screen.pending = false;
        if (message.has("catalog")) {
            screen.currencies.clear();
            for (JsonElement element : BankDefinition.array(message, "currencies")) {
                JsonObject item = element.getAsJsonObject();
                screen.currencies.add(new Option(BankDefinition.text(item, "id", ""), BankDefinition.text(item, "name", "")));
            }
            screen.groups.clear();
            screen.groups.add(new Option("", tr("none")));
            for (JsonElement element : BankDefinition.array(message, "groups")) screen.groups.add(new Option(element.getAsString(), element.getAsString()));
            // Rebuilding a dirty editor would recreate the text boxes from the draft JSON and lose
            // typing not yet flushed, so the new catalog is only shown on the next rebuild.
            if (!screen.editor || !screen.dirty) screen.init();
            return;
        }
        // An error drops any open quote and its token, so a stale confirm cannot be sent, and
        // shows the translated error key with "invalid" as its fallback.
        if (message.has("error")) {
            screen.modal = ""; screen.preview = null; screen.quoteToken = "";
            screen.status = tr("error." + BankDefinition.text(message, "error", "invalid"));
            screen.init();
            return;
        }
        // A message with a preview opens the quote modal and keeps the token that confirm must
        // send back.
        if (message.has("definition")) screen.snapshot = message;
        if (message.has("preview")) {
            screen.preview = message.getAsJsonObject("preview");
            screen.quoteToken = BankDefinition.text(message, "quoteToken", "");
            screen.modal = "quote";
        } else if (message.has("message")) {
            // A message without a preview closes the quote. Only the editor shows the completion
            // text; the runtime clears its status.
            screen.status = screen.editor ? tr("message." + BankDefinition.text(message, "message", "complete")) : "";
            screen.modal = ""; screen.preview = null;
        }
        screen.init();
    }

    /**
     * Rebuilds the whole screen from state and is called after nearly every change. The backdrop
     * is captured only when a modal is newly opened, because after that the live widgets belong to
     * the modal. The form flow is reset and keyed by section and selection before any field
     * registers with it. On the first editor init the file lists and shared settings are
     * requested, and the currency and group lists come from the server catalog or, when the
     * pipeline is not server-authoritative, from the local BankCurrencies list.
     */
    @Override
    protected void init() {
        // Keep the current page visible behind a freshly opened modal.
        if (!modal.isBlank() && drawnModal.isBlank()) {
            backdropTools = List.copyOf(tools);
            backdropLabels = List.copyOf(labels);
            backdropWidgets = children().stream().filter(c -> c instanceof Renderable).map(c -> (Renderable) c).toList();
        }
        clearWidgets();
        labels.clear();
        fields.clear();
        tools.clear();
        if (modal.isBlank() && editor) {
            clampPanels();
            // The form flow region covers the right panel; the basic section also gives it the
            // middle panel's bounds, where the interest help and GUI maker button sit. formCursor
            // restarts at the first form row.
            formFlow.begin(section + ":" + selected);
            formFlow.region(rightX() + 8, 104, rightWidth() - 24, Math.max(80, eh() - 162));
            if (section.equals("basic")) {
                formFlow.region(middleX() + 8, 104, middlePanelWidth - 24, Math.max(80, eh() - 162));
            }
            formCursor = 104;
        }
        if (editor && !started) {
            started = true;
            pipeline.requestList("bank");
            pipeline.requestList("gui");
            sharedLoad = pipeline.requestLoad("bank_settings", "");
            if (pipeline.serverAuthoritative()) {
                BankNetwork.request("catalog", new JsonObject());
            } else {
                groups.add(new Option("", tr("none")));
                for (String id : BankCurrencies.available()) {
                    currencies.add(new Option(id, BankCurrencies.name(id)));
                }
            }
            // openFiles() calls openPicker(), which calls init() again; started is already true,
            // so that nested call goes straight to the picker modal. Returning here keeps that
            // modal from being rebuilt. The editor page is built first so there is a backdrop to
            // capture.
            if (sourceMode.equals("load_existing")) {
                buildEditor();
                openFiles();
                return;
            }
            // load() only sends the request and sets pending; the default file reaches the draft
            // in receiveServerJsonLoadResult.
            if (sourceMode.equals("use_default")) {
                load("default_bank.json");
            }
        }
        if (!modal.isBlank()) {
            buildModal();
            drawnModal = modal;
            return;
        }
        drawnModal = "";
        // finish() runs after every label and widget has registered, so the flow can place the
        // whole form. Focus and cursors are restored only after a resize rebuild, once the new
        // boxes exist.
        if (editor) {
            buildEditor();
            formFlow.finish(font);
            if (rebuildingResize) {
                restoreResizeFocus();
            }
        } else {
            prepareRuntimeLayout();
            buildRuntime();
        }
    }

    /**
     * All bank texts live under the "dochi.bank." prefix; tr returns the resolved string for
     * labels, status and JSON.
     */
    private static Component text(String key, Object... args) {
        return DochiGameEditorText.translatable("dochi.bank." + key, args);
    }

    private static String tr(String key, Object... args) {
        return text(key, args).getString();
    }

    /**
     * Rows flagged nameTranslationKey store a translation key in name, which is resolved for
     * display. flush() keeps the flag while the box still shows that resolved text.
     */
    private static String rowName(JsonObject row) {
        String name = BankDefinition.text(row, "name", tr("unnamed"));
        return BankDefinition.flag(row, "nameTranslationKey", false)
                ? DochiGameEditorText.translatable(name).getString() : name;
    }

    /**
     * Editor coordinates come from a 960 by 540 design size. render() scales the pose by scale(),
     * and every mouse handler divides by it, so ew() and eh() are the screen size in those scaled
     * units.
     */
    private int ew() {
        return EditorScale.editorWidth(width, scale(), 960);
    }

    private int eh() {
        return EditorScale.editorHeight(height, scale(), 540);
    }

    private double scale() {
        return EditorScale.renderScale(width, height, 960, 540);
    }

    @Override
    protected boolean recordsNavigationOnAdded() {
        return editor;
    }

    /**
     * A resize rebuilds the screen through super.resize. Box contents and cursors are recorded
     * first, and field() takes the recorded text while rebuildingResize is set. The finally block
     * clears both, so later rebuilds read the JSON again. Text typed but not flushed survives a
     * resize this way.
     */
    @Override
    public void resize(Minecraft client, int w, int h) {
        boolean retain = editor && modal.isBlank();
        if (retain) {
            rememberResizeInputs();
        }
        rebuildingResize = retain;
        try {
            super.resize(client, w, h);
            if (retain) {
                restoreResizeFocus();
            }
        } finally {
            rebuildingResize = false;
            resizeInputs.clear();
        }
    }

    /**
     * Panels sit 24 from the left with 8-wide splitter gaps. With the default widths and ew() =
     * 960, middleX() = 24 + 168 + 8 = 200, rightX() = 200 + 236 + 8 = 444, and rightWidth() = 960
     * - 24 - 444 = 492.
     */
    private int middleX() {
        return 24 + leftPanelWidth + 8;
    }

    private int rightX() {
        return middleX() + middlePanelWidth + 8;
    }

    private int rightWidth() {
        return ew() - 24 - rightX();
    }

    private void clampPanels() {
        // The upper bounds leave the right panel at least 360 wide, because its width is ew() - 64
        // - left - middle. For ew() = 960, total is 912, so left ≤ 912 - 556 = 356, and with left
        // 168 middle ≤ 912 - 168 - 376 = 368. On narrow screens the minimums of 144 and 180 win
        // over these bounds.
        int total = ew() - 48;
        leftPanelWidth = Math.max(144, Math.min(leftPanelWidth, total - 180 - 360 - 16));
        middlePanelWidth = Math.max(180, Math.min(middlePanelWidth, total - leftPanelWidth - 360 - 16));
    }

    /**
     * Plain labels join the form flow only on an editor page without a modal. The flow moves and
     * resizes them through the callback, which is why Label keeps mutable coordinates.
     */
    private void label(int x, int y, int w, String value) {
        Label l = new Label(x, y, w, value);
        labels.add(l);
        if (editor && modal.isBlank()) {
            int h = EditorLabelUi.height(font, DochiGameEditorText.literal(value), w);
            formFlow.add(l, x, y, w, h, h, value, true, r -> {
                l.x = r.x();
                l.y = r.y();
                l.w = r.width();
            });
        }
    }

    /**
     * Captions are drawn in control style and stay outside the form flow, so headers and runtime
     * texts keep the position they are given.
     */
    private void caption(int x, int y, int w, String value) {
        Label l = new Label(x, y, w, value);
        l.control = true;
        labels.add(l);
    }

    /**
     * Registers the widget with the form flow as a fixed 20-high item when on an editor page
     * without a modal, and returns it unchanged otherwise.
     */
    private <T extends AbstractWidget> T formWidget(T widget, int x, int y, int w) {
        if (editor && modal.isBlank()) {
            formFlow.add(widget, x, y, w, 20, 20, "", false, r -> EditorOwnerFormFlow.widget(widget, r));
        }
        return widget;
    }

    private Button button(int x, int y, String key, Runnable run) {
        return buttonText(x, y, tr(key), ShopEditorControls.Kind.ACTION, () -> false, run);
    }

    private Button buttonText(int x, int y, String caption, ShopEditorControls.Kind kind, BooleanSupplier state,
            Runnable run) {
        // Width is the caption plus 20 padding, at least 24, and never past 20 short of the
        // editor's right edge; switch buttons get 36 more. The press handler ignores clicks while
        // a request is pending.
        int w = Math.min(ew() - x - 20, Math.max(24, font.width(caption) + 20));
        if (kind == ShopEditorControls.Kind.SWITCH) {
            w += 36;
        }
        return formWidget(addRenderableWidget(ShopEditorControls.create(x, y, w, caption, kind, state, b -> {
            if (!pending) {
                run.run();
            }
        })), x, y, w);
    }

    /**
     * Like buttonText but with a given width. Icon buttons placed on the top bar at y 16 become
     * toolbar tools instead of styled widgets.
     */
    private Button fixed(int x, int y, int w, String caption, ShopEditorControls.Kind kind, BooleanSupplier state,
            Runnable run) {
        // Icon buttons on the top bar are drawn as toolbar tools.
        if (kind == ShopEditorControls.Kind.ICON && y == 16) {
            return tool(x, y, w, caption, b -> {
                if (!pending) {
                    run.run();
                }
            });
        }
        return formWidget(addRenderableWidget(ShopEditorControls.create(x, y, w, caption, kind, state, b -> {
            if (!pending) {
                run.run();
            }
        })), x, y, w);
    }

    /**
     * The invisible button takes clicks and focus while drawTools paints the visible toolbar
     * button from the Tool record.
     */
    private Button tool(int x, int y, int w, String caption, Button.OnPress press) {
        Button b = (Button) addRenderableWidget(new InvisibleButton(x, y, w, 20, press));
        b.setMessage(DochiGameEditorText.literal(caption));
        tools.add(new Tool(x, y, w, caption, b));
        return b;
    }

    /**
     * Text inputs accept up to 256 characters; the responder runs on every edit.
     */
    private EditorTextField input(int x, int y, int w, String value, Consumer<String> responder) {
        EditorTextField box = addRenderableWidget(new EditorTextField(font, x, y, w, 20, text("value")));
        box.limit(256);
        box.value(value);
        box.responder(responder);
        return formWidget(box, x, y, w);
    }

    private int formX() {
        return rightX() + 8;
    }

    private int formWidth() {
        return rightWidth() - 24;
    }

    /**
     * Lays out one labelled form row at formCursor and returns where its control goes. When the
     * form is 420 or wider, the label sits left at min(200, 44% of the width), vertically centred
     * on the 20-high control; otherwise the label goes above the control. For a form width of 492,
     * labelW = min(200, 216) = 200, and the control starts 210 in with width 282.
     */
    private Area formRow(String name) {
        int x = formX();
        int w = formWidth();
        int labelW = w >= 420 ? Math.min(200, w * 44 / 100) : w;
        int h = EditorLabelUi.height(font, DochiGameEditorText.literal(name), labelW);
        int y = formCursor;
        if (w >= 420) {
            label(x, y + Math.max(0, (20 - h) / 2), labelW, name);
            formCursor += Math.max(20, h) + 12;
            return new Area(x + labelW + 10, y, w - labelW - 10, 20);
        }
        // Narrow layout: the control starts 4 below the wrapped label, and the next row starts 32
        // below the control's top.
        label(x, y, w, name);
        y += h + 4;
        formCursor = y + 32;
        return new Area(x, y, w, 20);
    }

    private void field(JsonObject obj, String key, String type, int row) {
        Area a = formRow(tr("field." + key));
        String value = key.equals("name") ? rowName(obj) : BankDefinition.text(obj, key, "");
        // Basis points are edited as percentages.
        if (key.endsWith("Bps")) {
            // Basis points appear as percentages: a stored 125 shows as "1.25" and a stored 100 as
            // "1". A blank value shows as "0". flush() moves the point back.
            value = new BigDecimal(value.isBlank() ? "0" : value).movePointLeft(2).stripTrailingZeros().toPlainString();
            type = "percent";
        }
        // During a resize rebuild, the text typed before the resize replaces the JSON value, so
        // unflushed edits are kept.
        InputState retained = resizeInputs.getOrDefault(obj, Map.of()).get(key);
        if (rebuildingResize && retained != null) {
            value = retained.value;
        }
        // Numbers and percentages are at most 144 wide and names at most 256; other text uses the
        // row's width. The gui field leaves 32 for its search button.
        int available = a.w - (key.equals("gui") ? 32 : 0);
        int w = Math.min(available,
                !type.equals("number") && !type.equals("percent") ? key.equals("name") ? 256 : available : 144);
        // Typing only marks the draft dirty; the text reaches the JSON owner on the next flush().
        EditorTextField box = input(a.x, a.y, w, value, v -> dirty = true);
        fields.add(new Field(box, obj, key, type));
        if (key.equals("gui")) {
            // The chosen GUI path is written straight into the JSON, not into the box. The
            // picker's Select handler calls init() after the callback, so the rebuilt box shows
            // the new value.
            fixed(a.x + w + 8, a.y, 24, "\ud83d\udd0d", ShopEditorControls.Kind.ACTION, () -> false, () -> {
                if (flush()) {
                    openPicker(guiFiles.stream().map(p -> new Option(p, p)).toList(), p -> {
                        obj.addProperty(key, p);
                        dirty = true;
                    });
                }
            });
        }
    }

    /**
     * Switches take a fixed 32-high row. The flush before toggling matters because the init() that
     * follows rebuilds every box from the JSON, and unflushed typing would otherwise be lost.
     */
    private void toggle(JsonObject obj, String key, int row) {
        int y = formCursor;
        formCursor += 32;
        String name = tr("field." + key);
        fixed(formX(), y, Math.min(formWidth(), font.width(name) + 52), name, ShopEditorControls.Kind.SWITCH,
                () -> BankDefinition.flag(obj, key, false), () -> {
            if (flush()) {
                obj.addProperty(key, !BankDefinition.flag(obj, key, false));
                dirty = true;
                init();
            }
        });
    }

    /**
     * The caption is the matching option's name. When no option matches it is the raw id, or the
     * "none" text if the id is blank. The width fits the widest option plus 24, at least 64 and at
     * most the row's width.
     */
    private void selector(JsonObject obj, String key, List<Option> values, int row) {
        Area a = formRow(tr("field." + key));
        String id = BankDefinition.text(obj, key, "");
        String name = values.stream().filter(o -> o.id.equals(id)).map(Option::name).findFirst()
                .orElse(id.isBlank() ? tr("none") : id);
        int measured = Math.max(font.width(name),
                values.stream().mapToInt(v -> font.width(v.name)).max().orElse(0)) + 24;
        fixed(a.x, a.y, Math.min(a.w, Math.max(64, measured)), name, ShopEditorControls.Kind.ACTION, () -> false,
                () -> {
            if (flush()) {
                openPicker(values, v -> {
                    obj.addProperty(key, v);
                    dirty = true;
                });
            }
        });
    }

    private static String clockName(BankClock mode) {
        return tr("timeMode." + mode.id());
    }

    private void clockSelector(JsonObject obj, boolean product) {
        // A missing timeMode is written into the JSON, as inherit for products or real ticks for
        // the bank. This does not mark the draft dirty. The hint below describes the clock that is
        // actually in force, which for an inheriting product is the one draft.clock(obj) resolves.
        if (!obj.has("timeMode")) {
            obj.addProperty("timeMode", product ? "inherit" : BankClock.REAL_TICKS.id());
        }
        List<Option> values = new ArrayList<>();
        if (product) {
            values.add(new Option("inherit", tr("timeMode.inherit")));
        }
        for (BankClock mode : BankClock.values()) {
            values.add(new Option(mode.id(), clockName(mode)));
        }
        selector(obj, "timeMode", values, 0);
        BankClock resolved = product ? draft.clock(obj) : draft.clock();
        String hint = tr("timeMode." + resolved.id() + ".hint");
        label(formX(), formCursor, formWidth(), hint);
        formCursor += EditorLabelUi.height(font, DochiGameEditorText.literal(hint), formWidth()) + 12;
    }

    /** Writes every form field back into its JSON owner; nothing is written if any value is invalid. */
    private boolean flush() {
        try {
            // Conversion and writing are two passes: every box is parsed first, so a bad value
            // throws before any owner changes. Percent text "1.25" becomes 125. "1.255" makes
            // longValueExact throw, and blank text fails BigDecimal parsing. Number text is
            // rewritten as a plain decimal, so "1e3" is stored as 1000.
            List<JsonElement> values = new ArrayList<>();
            for (Field f : fields) {
                String v = f.box.value();
                values.add(f.type.equals("percent")
                        ? new JsonPrimitive(new BigDecimal(v).movePointRight(2).longValueExact())
                        : f.type.equals("number") ? JsonParser.parseString(new BigDecimal(v).toPlainString())
                        : new JsonPrimitive(v));
            }
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                // A translated name stays a key while the box still shows its resolved text; once
                // edited, the flag is dropped and the literal text is stored.
                if (f.key.equals("name") && BankDefinition.flag(f.owner, "nameTranslationKey", false)) {
                    if (f.box.value().equals(rowName(f.owner))) {
                        continue;
                    }
                    f.owner.remove("nameTranslationKey");
                }
                f.owner.add(f.key, values.get(i));
            }
            return true;
        } catch (RuntimeException invalid) {
            status = tr("error.invalid");
            return false;
        }
    }

    /**
     * Leaving a section needs a valid flush; on success the selection and ticks are reset, since
     * they refer to the old section's rows.
     */
    private void switchSection(String next) {
        if (flush()) {
            section = next;
            selected = 0;
            checked.clear();
            init();
        }
    }

    private void buildEditor() {
        // Top bar: navigation, editor select, new, load, save, save as, reset and apply, each at a
        // fixed x on y 16. The icon ones become toolbar tools through fixed().
        EditorNavigationButtons.addChecked(this, this::tool, this::flush, 16, 16);
        fixed(68, 16, 20, DochiGameEditorText.translate("dochi.editor.button.editors"), ShopEditorControls.Kind.ICON,
                () -> false, () -> {
            if (flush()) {
                EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, DialogueDocument.empty()));
            }
        });
        fixed(94, 16, 20, DochiGameEditorText.translate("dochi.editor.button.create_new"), ShopEditorControls.Kind.ICON,
                () -> false, () -> discard("new"));
        fixed(120, 16, 20, DochiGameEditorText.translate("dochi.editor.button.load"), ShopEditorControls.Kind.ICON,
                () -> false, () -> {
            if (flush()) {
                openFiles();
            }
        });
        fixed(146, 16, 20, DochiGameEditorText.translate("dochi.editor.button.save"), ShopEditorControls.Kind.ICON,
                () -> false, () -> save(false));
        fixed(172, 16, 20, DochiGameEditorText.translate("dochi.editor.button.save_as"), ShopEditorControls.Kind.ICON,
                () -> false, () -> save(true));
        fixed(198, 16, 20, DochiGameEditorText.translate("dochi.editor.button.reset"), ShopEditorControls.Kind.ICON,
                () -> false, () -> discard("reset"));
        // Apply saves and then, once the bank file is stored, asks the server to bind the saved
        // path to entityId; it is inactive without an entity.
        button(250, 16, "apply", () -> {
            bindAfterSave = true;
            save(false);
        }).active = entityId >= 0;
        // Section tabs are stacked 30 apart from y 68, so they sit at 68, 98, 128 and 158.
        int y = 68;
        for (String s : List.of("basic", "currencies", "products", "tiers")) {
            fixed(32, y, leftPanelWidth - 16, tr("section." + s), ShopEditorControls.Kind.TAB, () -> section.equals(s),
                    () -> switchSection(s));
            y += 30;
        }
        int mx = middleX() + 8;
        int mw = middlePanelWidth - 24;
        int rx = formX();
        int rw = formWidth();
        label(32, 244, leftPanelWidth - 16, tr("editorHelp"));
        caption(mx, 64, mw, BankDefinition.text(draft.root(), "name", tr("title")));
        caption(rx, 64, rw, tr("section." + section));
        JsonObject root = draft.root();
        if (section.equals("basic")) {
            field(root, "name", "text", 0);
            selector(root, "relationGroup", groups, 1);
            field(root, "balanceLimit", "number", 2);
            toggle(root, "savingsEnabled", 3);
            clockSelector(root, false);
            field(root, "savingsRateBps", "number", 4);
            field(root, "periodSeconds", "number", 5);
            toggle(root, "compound", 6);
            toggle(root, "enabled", 7);
            field(root, "gui", "text", 8);
            label(mx, 104, mw, tr("interestHelp"));
            int noteH = EditorLabelUi.height(font, text("interestHelp"), mw);
            button(mx, 116 + noteH, "guiMaker", () -> {
                if (flush()) {
                    EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, DialogueDocument.empty(), "bank"));
                }
            });
            return;
        }
        // The currencies section lists every known currency. The switch edits only the shared
        // settings, not the bank file.
        if (section.equals("currencies")) {
            options = currencies;
            this.list.entries(options.stream().map(o -> List.of(DochiGameEditorText.literal(o.name)))
                    .toList());
            this.list.checkedRows(null);
            this.list.bounds(font, mx, 104, mw, eh() - 162);
            if (!currencies.isEmpty()) {
                selected = Math.min(selected, currencies.size() - 1);
                Option c = currencies.get(selected);
                label(rx, 108, rw, c.name);
                int cy = 120 + EditorLabelUi.height(font, DochiGameEditorText.literal(c.name), rw);
                fixed(rx, cy, Math.min(rw, font.width(tr("accepted")) + 52), tr("accepted"),
                        ShopEditorControls.Kind.SWITCH, () -> sharedAccepts(c.id), () -> {
                    if (flush()) {
                        // The new array drops every copy of the id and then adds one back when the
                        // id was not accepted before, so each press toggles it and leaves no
                        // duplicates. Both sharedDirty and dirty are set, so the next save stores
                        // the settings first.
                        JsonArray a = BankDefinition.array(sharedMoney, "currencies");
                        JsonArray b = new JsonArray();
                        for (JsonElement e : a) {
                            if (!e.getAsString().equals(c.id)) {
                                b.add(e);
                            }
                        }
                        if (!sharedAccepts(c.id)) {
                            b.add(c.id);
                        }
                        sharedMoney.add("currencies", b);
                        sharedDirty = true;
                        dirty = true;
                        init();
                    }
                }).active = sharedLoaded;
                label(rx, cy + 40, rw, tr("sharedCurrencyHelp"));
            } else {
                label(rx, 108, rw, tr("noCurrencies"));
            }
            return;
        }
        // Products and tiers share a row editor. The add, delete, all and built-in buttons flow
        // left to right and wrap 26 lower whenever the next one would cross the middle panel's
        // right edge.
        List<JsonObject> rows = draft.rows(section);
        int ax = mx;
        int ay = 94;
        button(ax, ay, "add", () -> addRow());
        ax += font.width(tr("add")) + 26;
        int deleteW = font.width(tr("delete")) + 20;
        if (ax + deleteW > mx + mw) {
            ax = mx;
            ay += 26;
        }
        button(ax, ay, "delete", () -> {
            if (flush() && !checked.isEmpty()) {
                modal = "delete";
                init();
            }
        }).active = !checked.isEmpty();
        ax += deleteW + 6;
        int allW = font.width(tr("all")) + 30;
        if (ax + allW > mx + mw) {
            ax = mx;
            ay += 26;
        }
        // The all checkbox shows checked only when there are rows and every one is ticked;
        // pressing it clears all ticks when all are set and otherwise ticks every row.
        fixed(ax, ay, allW, tr("all"), ShopEditorControls.Kind.CHECKBOX,
                () -> !rows.isEmpty() && checked.containsAll(rows), () -> {
            if (!flush()) {
                return;
            }
            if (checked.containsAll(rows)) {
                checked.clear();
            } else {
                checked.addAll(rows);
            }
            init();
        });
        ax += allW + 6;
        if (section.equals("products")) {
            int presetsW = font.width(tr("builtInSet")) + 20;
            if (ax + presetsW > mx + mw) {
                ax = mx;
                ay += 26;
            }
            button(ax, ay, "builtInSet", this::addBuiltInSet);
        }
        int listY = ay + 28;
        // Ticks are looked up by row identity for each list index, and the list starts below the
        // last wrapped button row.
        this.list.checkedRows(i -> i < rows.size() && checked.contains(rows.get(i)));
        this.list.entries(rows.stream().map(r -> List.of(DochiGameEditorText.literal(rowName(r)))).toList());
        this.list.bounds(font, mx, listY, mw, eh() - listY - 58);
        if (rows.isEmpty()) {
            label(rx, 108, rw, tr("empty"));
            return;
        }
        // The selection is clamped because rows may have been deleted since it was set; an empty
        // section shows the empty text and no form.
        selected = Math.min(selected, rows.size() - 1);
        JsonObject row = rows.get(selected);
        field(row, "name", "text", 0);
        if (section.equals("products")) {
            // A product's currency is either "*", meaning any shared currency, or one of the
            // currencies the shared settings accept.
            List<Option> money = new ArrayList<>();
            money.add(new Option("*", tr("allSharedCurrencies")));
            money.addAll(accepted());
            selector(row, "currency", money, 1);
            clockSelector(row, true);
            field(row, "rateBps", "number", 2);
            field(row, "periodSeconds", "number", 3);
            field(row, "periods", "number", 4);
            field(row, "minScore", "number", 5);
            toggle(row, "compound", 6);
            toggle(row, "relationRate", 7);
            selector(row, "earlyExit",
                    List.of(new Option("accrued", tr("accrued")), new Option("principal", tr("principal")),
                    new Option("blocked", tr("blocked"))), 8);
            label(rx, formCursor + 4, rw, tr("productHelp"));
        } else {
            field(row, "minScore", "number", 1);
            field(row, "interestAdjustmentBps", "number", 2);
            toggle(row, "allowed", 3);
            label(rx, formCursor + 4, rw, tr("tierHelp"));
        }
    }

    /**
     * Linear scan of the shared "currencies" array; accepted() keeps the known currencies in
     * catalog order that pass it.
     */
    private boolean sharedAccepts(String id) {
        for (JsonElement e : BankDefinition.array(sharedMoney, "currencies")) {
            if (id.equals(e.getAsString())) {
                return true;
            }
        }
        return false;
    }

    private List<Option> accepted() {
        return currencies.stream().filter(c -> sharedAccepts(c.id)).toList();
    }

    private void addBuiltInSet() {
        if (!flush()) {
            return;
        }
        // Built-in products are appended to the draft's products array unless a row with the same
        // preset id is already present. Each added row gets a fresh random id, and adding stops at
        // 64 rows with the limit message.
        JsonArray rows = BankDefinition.array(draft.root(), "products");
        Set<String> presets = new HashSet<>();
        for (JsonElement e : rows) {
            presets.add(BankDefinition.text(e.getAsJsonObject(), "preset", ""));
        }
        int added = 0;
        boolean limited = false;
        for (JsonElement e : BankDefinition.builtInProducts()) {
            JsonObject row = e.getAsJsonObject();
            if (presets.contains(BankDefinition.text(row, "preset", ""))) {
                continue;
            }
            if (rows.size() >= 64) {
                status = tr("error.limit");
                limited = true;
                break;
            }
            row.addProperty("id", UUID.randomUUID().toString());
            rows.add(row);
            added++;
        }
        // Only an actual addition marks the draft dirty.
        if (added > 0) {
            dirty = true;
        }
        // The count is reported even when it is zero, unless the limit was reported.
        if (!limited) {
            status = tr("presetsAdded", added);
        }
        init();
    }

    private void addRow() {
        if (!flush()) {
            return;
        }
        JsonArray array = BankDefinition.array(draft.root(), section);
        // A section holds at most 64 rows. A new product defaults to any shared currency,
        // inherited clock, 100 bps per 86400-second period for 7 periods and accrued early exit; a
        // new tier requires score 1000 with no rate adjustment.
        if (array.size() >= 64) {
            status = tr("error.limit");
            return;
        }
        JsonObject r = new JsonObject();
        r.addProperty("id", UUID.randomUUID().toString());
        r.addProperty("name", tr("section." + section));
        if (section.equals("products")) {
            r.addProperty("currency", "*");
            r.addProperty("timeMode", "inherit");
            r.addProperty("rateBps", 100);
            r.addProperty("periodSeconds", 86400);
            r.addProperty("periods", 7);
            r.addProperty("minScore", -1000000);
            r.addProperty("compound", true);
            r.addProperty("relationRate", true);
            r.addProperty("earlyExit", "accrued");
        } else {
            r.addProperty("minScore", 1000);
            r.addProperty("interestAdjustmentBps", 0);
            r.addProperty("allowed", true);
        }
        array.add(r);
        // The new row becomes the selection, so its form appears at once.
        selected = array.size() - 1;
        dirty = true;
        init();
    }

    /**
     * Opens the generic picker with a fresh search, no selection and list state reset. filePicker
     * is cleared here, so callers that list files set it afterwards.
     */
    private void openPicker(List<Option> values, Consumer<String> callback) {
        filePicker = false;
        options = values;
        choose = callback;
        query = "";
        selectedOption = "";
        optionSelected = false;
        picker.reset();
        modal = "picker";
        init();
    }

    /**
     * The picker first shows the cached file list; the list request refreshes it when the reply
     * arrives. A chosen file loads at once if nothing is unsaved. Otherwise it is kept in
     * selectedOption and the confirmation modal is set; the Select handler's init() then shows
     * that modal.
     */
    private void openFiles() {
        pipeline.requestList("bank");
        openPicker(files.stream().map(p -> new Option(p, p)).toList(), p -> {
            if (!dirty) {
                load(p);
            } else {
                selectedOption = p;
                modal = "load_confirm";
            }
        });
        filePicker = true;
    }

    /**
     * Marks the screen pending until the result with this request id arrives.
     */
    private void load(String p) {
        pending = true;
        loadRequest = pipeline.requestLoad("bank", p);
    }

    /**
     * Unsaved changes turn new, reset or close into a confirmation modal named after the step; a
     * clean draft runs the step at once.
     */
    private void discard(String next) {
        if (!flush()) {
            return;
        }
        if (dirty) {
            modal = next;
            init();
        } else {
            reset(next);
        }
    }

    /**
     * Carries out a confirmed step named by next. Every step but delete first rolls the shared
     * currency settings back to the last stored copy. new starts from defaults with no path. reset
     * rebuilds the draft from saved. load_confirm loads the remembered file. delete drops the
     * ticked rows of the section. Any other name, such as close, clears dirty and closes the
     * screen.
     */
    private void reset(String next) {
        if (!next.equals("delete")) {
            sharedMoney = sharedSaved.deepCopy();
            sharedDirty = false;
        }
        if (next.equals("new")) {
            draft = BankDefinition.defaults();
            path = "";
            saved = draft.root().deepCopy();
        } else {
            if (!next.equals("reset")) {
                if (next.equals("load_confirm")) {
                    String p = selectedOption;
                    modal = "";
                    load(p);
                    return;
                }
                // Rows are kept by identity, so only the ticked objects are removed even when
                // other rows have the same content.
                if (next.equals("delete")) {
                    JsonArray out = new JsonArray();
                    for (JsonObject r : draft.rows(section)) {
                        if (!checked.contains(r)) {
                            out.add(r);
                        }
                    }
                    draft.root().add(section, out);
                    checked.clear();
                    dirty = true;
                    modal = "";
                    init();
                    return;
                }
                dirty = false;
                modal = "";
                onClose();
                return;
            }
            // Reset goes back to the state last loaded or saved, then the common tail clears
            // dirty, the selection and the ticks.
            draft = new BankDefinition(saved);
        }
        dirty = false;
        modal = "";
        selected = 0;
        checked.clear();
        init();
    }

    /**
     * Validates both the bank definition and the shared settings before sending anything; a
     * failure also cancels a pending bind.
     */
    private void save(boolean as) {
        if (!flush()) {
            return;
        }
        try {
            draft.validate();
            BankCurrencies.validate(sharedMoney);
        } catch (RuntimeException invalid) {
            bindAfterSave = false;
            status = tr("error.invalid");
            return;
        }
        // A direct save happens only with a path that is not the default file. Otherwise the
        // save-as modal opens, pre-filled with the current path or "new_bank.json".
        if (!as && !path.isBlank() && !path.equalsIgnoreCase("default_bank.json")) {
            pending = true;
            // Shared currency settings are saved first; the bank file follows once they are stored.
            if (sharedDirty) {
                // The settings save result calls save(false) again, which then writes the bank
                // file, so the file is stored only after the settings it depends on.
                sharedSave = pipeline.save("bank_settings", "", sharedMoney.toString());
                return;
            }
            // A saved bank is marked to use the shared currency scope, and any currency list of
            // its own is dropped.
            draft.root().addProperty("currencyScope", "shared");
            draft.root().remove("currencies");
            saveRequest = pipeline.save("bank", path, draft.root().toString());
            return;
        }
        saveName = !path.isBlank() && !path.equalsIgnoreCase("default_bank.json") ? path : "new_bank.json";
        modal = "save";
        init();
    }

    /**
     * Two list kinds come back: gui feeds the GUI field's picker, and bank feeds the load picker,
     * whose shown choices are replaced only if that picker is open.
     */
    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if (kind.equals("gui")) {
            guiFiles.clear();
            guiFiles.addAll(entries);
        }
        if (kind.equals("bank")) {
            files.clear();
            files.addAll(entries);
            if (modal.equals("picker") && filePicker) {
                options = files.stream().map(p -> new Option(p, p)).toList();
                filter();
            }
        }
    }

    /**
     * A settings load is ignored when the user already changed the shared settings, and it is kept
     * only if it passes validation. The page is rebuilt only when nothing unsaved or pending would
     * be disturbed.
     */
    @Override
    public void receiveServerJsonLoadResult(long id, String kind, String p, boolean ok, String json, String message) {
        if (kind.equals("bank_settings") && id == sharedLoad) {
            if (ok && !sharedDirty) {
                try {
                    JsonObject loaded = JsonParser.parseString(json).getAsJsonObject();
                    BankCurrencies.validate(loaded);
                    sharedMoney = loaded;
                    sharedSaved = sharedMoney.deepCopy();
                    sharedLoaded = true;
                } catch (RuntimeException bad) {
                    status = tr("error.invalid");
                }
            }
            if (!dirty && !pending) {
                init();
            }
            return;
        }
        // A bank load replaces the draft and its saved copy. The page stays dirty if shared
        // currency edits are still unsaved, since loading a bank does not touch them.
        if (kind.equals("bank") && id == loadRequest) {
            pending = false;
            if (ok) {
                try {
                    draft = new BankDefinition(JsonParser.parseString(json).getAsJsonObject());
                    saved = draft.root().deepCopy();
                    path = p;
                    dirty = sharedDirty;
                    checked.clear();
                    selected = 0;
                    status = tr("message.loaded");
                } catch (RuntimeException bad) {
                    status = tr("error.invalid");
                }
            } else {
                status = tr("error.invalid");
            }
            modal = "";
            init();
        }
    }

    @Override
    public void receiveServerJsonSaveResult(long id, String kind, String p, boolean ok, String message) {
        // A stored settings file continues the save chain by saving the bank file. A failure stops
        // the chain and also drops the close and bind that were waiting on it.
        if (kind.equals("bank_settings") && id == sharedSave) {
            pending = false;
            if (ok) {
                sharedDirty = false;
                sharedSaved = sharedMoney.deepCopy();
                save(false);
            } else {
                closing = false;
                bindAfterSave = false;
                status = tr("error.invalid");
                init();
            }
            return;
        }
        // After a bank save, saved becomes a copy of what was sent. A bind or close waiting on the
        // save now runs; a failure restores the id and path changed by a save under a new name.
        if (kind.equals("bank") && id == saveRequest) {
            pending = false;
            if (ok) {
                saved = draft.root().deepCopy();
                dirty = sharedDirty;
                status = tr("message.saved");
                if (bindAfterSave) {
                    JsonObject body = new JsonObject();
                    body.addProperty("entityId", entityId);
                    body.addProperty("path", path);
                    BankNetwork.request("bind", body);
                }
                if (closing) {
                    dirty = false;
                    onClose();
                }
            } else {
                if (!rollbackId.isBlank()) {
                    draft.root().addProperty("bankId", rollbackId);
                    path = rollbackPath;
                }
                closing = false;
                status = tr("error.invalid");
            }
            rollbackId = "";
            rollbackPath = "";
            bindAfterSave = false;
            modal = "";
            init();
        }
    }

    /**
     * Case-insensitive substring match on option names; an empty query keeps every option. The
     * Select button follows whether the chosen option is still visible.
     */
    private void filter() {
        filtered = options.stream()
                .filter(o -> o.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                .toList();
        picker.entries(filtered.stream().map(o -> List.of(DochiGameEditorText.literal(o.name))).toList());
        if (pickerSelect != null) {
            pickerSelect.active = pickerSelection() >= 0;
        }
    }

    /**
     * Returns the chosen option's index within the filtered list, or -1 when nothing was chosen or
     * the search hides it, so Select cannot confirm a hidden choice.
     */
    private int pickerSelection() {
        if (!optionSelected) {
            return -1;
        }
        for (int i = 0; i < filtered.size(); i++) {
            if (filtered.get(i).id.equals(selectedOption)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the overlay for the current modal: the picker, the save-as name box, the quote, or a
     * discard confirmation. Each kind adds a cancel button that clears the modal and any waiting
     * close or bind.
     */
    private void buildModal() {
        if (modal.equals("picker")) {
            EditorFlyoutUi.LoadLayout box = EditorFlyoutUi.jsonLoadLayout(ew(), eh());
            label(box.titleX(), box.titleY(), box.width() - 32, tr("choose"));
            input(box.searchX(), box.searchY(), box.searchWidth(), query, v -> {
                query = v;
                picker.reset();
                filter();
            });
            filter();
            picker.bounds(font, box.listX(), box.listY(), box.listWidth(), box.listHeight());
            // Select clears the modal before running the callback, so a callback that sets a new
            // modal, such as load_confirm, is the one the following init() shows.
            pickerSelect = fixed(box.primaryX(), box.footerY(), box.primaryWidth(), tr("select"),
                    ShopEditorControls.Kind.ACTION, () -> false, () -> {
                if (pickerSelection() < 0) {
                    return;
                }
                String id = selectedOption;
                modal = "";
                choose.accept(id);
                init();
            });
            pickerSelect.active = pickerSelection() >= 0;
            fixed(box.cancelX(), box.footerY(), box.cancelWidth(), tr("cancel"), ShopEditorControls.Kind.ACTION,
                    () -> false, () -> {
                modal = "";
                init();
            });
            return;
        }
        EditorFlyoutUi.SaveAsLayout box = modalBox();
        label(box.titleX(), box.titleY(), box.width() - 36, tr(modal.equals("save") ? "save" : "confirm"));
        if (modal.equals("save")) {
            nameBox = input(box.nameX(), box.nameY(), box.nameWidth(), saveName, v -> saveName = v);
            button(box.primaryX(), box.footerY(), "save", () -> {
                String p = nameBox.value().trim();
                // Names may hold letters, digits, underscores, slashes and hyphens, with an
                // optional .json ending, and no "..". "vault" becomes "vault.json", while "my
                // bank" fails for its space.
                if (p.matches("[a-zA-Z0-9_/-]+(?:\\.json)?") && !p.contains("..")) {
                    p = p.endsWith(".json") ? p : p + ".json";
                    String destination = p;
                    // The default file can never be a target. Another listed file is refused,
                    // compared case-insensitively, unless it is the current path. With path
                    // "a.json", saving as "A.json" is allowed, but "b.json" is refused if it is
                    // already listed.
                    if (!p.equalsIgnoreCase("default_bank.json") && (path.equalsIgnoreCase(p)
                            || !files.stream().anyMatch(f -> f.equalsIgnoreCase(destination)))) {
                        // Saving under a new name gives the copy its own bank id.
                        if (!path.isBlank() && !path.equalsIgnoreCase(p)) {
                            // The old id and path are remembered so a failed save can put them
                            // back.
                            rollbackId = draft.id();
                            rollbackPath = path;
                            draft.root().addProperty("bankId", UUID.randomUUID().toString());
                        }
                        path = p;
                        modal = "";
                        save(false);
                        return;
                    }
                    status = tr("error.exists");
                    return;
                }
                status = tr("error.invalid");
            });
        } else if (modal.equals("quote")) {
            // Quote lines stack 8 apart below the title, each as tall as its wrapped text. Confirm
            // sends the session and the quote token and waits for the server reply.
            int y = box.y() + 44;
            for (String line : quoteLines()) {
                label(box.x() + 18, y, box.width() - 36, line);
                y += EditorLabelUi.height(font, DochiGameEditorText.literal(line), box.width() - 36) + 8;
            }
            button(box.primaryX(), box.footerY(), "confirm", () -> {
                JsonObject r = sessionRequest();
                r.addProperty("token", quoteToken);
                pending = true;
                BankNetwork.request("confirm", r);
            });
        } else {
            // Discard runs the step named by the modal through reset(). The close dialog also
            // offers save, which closes once the bank file is stored.
            label(box.x() + 18, box.y() + 48, box.width() - 36, tr("discardHelp"));
            button(box.primaryX(), box.footerY(), "discard", () -> {
                String next = modal;
                reset(next);
            });
            if (modal.equals("close")) {
                button(box.primaryX() - 108, box.footerY(), "save", () -> {
                    closing = true;
                    modal = "";
                    save(false);
                });
            }
        }
        button(box.cancelX(), box.footerY(), "cancel", () -> {
            modal = "";
            closing = false;
            bindAfterSave = false;
            init();
        });
    }

    /**
     * Framed layouts use the player wording. Otherwise the summary shows amount, currency,
     * received value and target, the balance change, and either the product's or the account's
     * interest, with rates turned from basis points into percentages.
     */
    private List<String> quoteLines() {
        if (framedRuntime()) {
            return playerQuoteLines();
        }
        List<String> lines = new ArrayList<>();
        lines.add(tr("quoteSummary", BankDefinition.text(preview, "amount", ""),
                moneyName(BankDefinition.text(preview, "currency", "")), BankDefinition.text(preview, "receive", ""),
                moneyName(BankDefinition.text(preview, "to", ""))));
        lines.add(tr("quoteBalance", BankDefinition.text(preview, "before", ""),
                BankDefinition.text(preview, "after", "")));
        if (preview.has("rateBps")) {
            lines.add(tr("quoteInterest",
                    new BigDecimal(BankDefinition.text(preview, "rateBps", "0")).movePointLeft(2).stripTrailingZeros()
                    .toPlainString(), BankDefinition.text(preview, "periodSeconds", ""),
                    BankDefinition.text(preview, "periods", ""),
                    clockName(BankClock.parse(BankDefinition.text(preview, "timeMode", "real_ticks")))));
        } else if (preview.has("savingsRateBps")) {
            lines.add(tr("accountInterest",
                    new BigDecimal(BankDefinition.text(preview, "savingsRateBps", "0")).movePointLeft(2)
                    .stripTrailingZeros().toPlainString(), BankDefinition.text(preview, "savingsPeriodSeconds", ""),
                    clockName(BankClock.parse(BankDefinition.text(preview, "savingsTimeMode", "real_ticks")))));
        }
        if (BankDefinition.text(preview, "action", "").equals("redeem")) {
            lines.add(tr("redemptionQuoteTime"));
        }
        return lines;
    }

    /**
     * Picks the largest unit that divides the value exactly: 172800 gives 2 days, 7200 gives 2
     * hours, and 90 stays 90 seconds. Zero and negative values show as 0 seconds.
     */
    private String playerDuration(long seconds) {
        seconds = Math.max(0L, seconds);
        if (seconds > 0L && seconds % 86400L == 0L) {
            return tr("player.days", seconds / 86400L);
        }
        if (seconds > 0L && seconds % 3600L == 0L) {
            return tr("player.hours", seconds / 3600L);
        }
        if (seconds > 0L && seconds % 60L == 0L) {
            return tr("player.minutes", seconds / 60L);
        }
        return tr("player.seconds", seconds);
    }

    /**
     * A single period reads as a rate per term. Several periods also show the total term, period
     * times count, where multiplyExact throws on overflow. Rate 100, period 86400 and 7 periods
     * give "1" percent per 1 day over 7 days.
     */
    private String playerRate(long rate, long period, long count) {
        return count == 1L ? tr("player.rateTerm", percent(rate), playerDuration(period))
                : tr("player.rateTermRepeat", percent(rate), playerDuration(period),
                playerDuration(Math.multiplyExact(period, count)));
    }

    /**
     * Player wording for a quote. Subscriptions show the maturity payout, and redemptions show the
     * current payout and earnings as receive minus amount. Deposits and withdrawals add the
     * account rate only when it is non-zero.
     */
    private List<String> playerQuoteLines() {
        List<String> lines = new ArrayList<>();
        String op = BankDefinition.text(preview, "action", action);
        String name = moneyName(BankDefinition.text(preview, "currency", currency));
        long amount = BankDefinition.number(preview, "amount", 0L);
        long receive = BankDefinition.number(preview, "receive", 0L);
        lines.add(tr("player.quote." + op, amount, name));
        if (op.equals("subscribe")) {
            lines.add(tr("player.maturityPayout", receive, name));
        }
        if (op.equals("redeem")) {
            lines.add(tr("player.currentPayout", receive, name));
            lines.add(tr("player.earned", receive - amount, name));
        }
        lines.add(tr("quoteBalance", BankDefinition.text(preview, "before", ""),
                BankDefinition.text(preview, "after", "")));
        if (op.equals("subscribe")) {
            lines.add(playerRate(BankDefinition.number(preview, "rateBps", 0L),
                    BankDefinition.number(preview, "periodSeconds", 86400L),
                    BankDefinition.number(preview, "periods", 1L)) + " \u00b7 "
                    + tr("player.clock." + BankDefinition.text(preview, "timeMode", "real_ticks")));
        } else if (!op.equals("redeem") && BankDefinition.number(preview, "savingsRateBps", 0L) != 0L) {
            lines.add(tr("player.accountRate", percent(BankDefinition.number(preview, "savingsRateBps", 0L)),
                    playerDuration(BankDefinition.number(preview, "savingsPeriodSeconds", 86400L))));
        }
        return lines;
    }

    /**
     * Gives the quote dialog room for its text. In framed layouts it is centred in the frame, at
     * most 480 wide and 48 narrower than the frame, and between 144 high and 32 less than the
     * frame. Otherwise the standard box grows around its centre: with 120 of text and a 160-high
     * box, extra = min(eh() - 16, 212) - 160 = 52, and the box moves up by 26.
     */
    private EditorFlyoutUi.SaveAsLayout modalBox() {
        EditorFlyoutUi.SaveAsLayout b = EditorFlyoutUi.jsonSaveAsLayout(ew(), eh());
        if (modal.equals("quote") && preview != null) {
            if (framedRuntime()) {
                Area frame = area("bank_frame", 480, 380);
                int width = Math.min(480, frame.w - 48);
                int content = 0;
                for (String line : quoteLines()) {
                    content += EditorLabelUi.height(font, DochiGameEditorText.literal(line), width - 36) + 8;
                }
                int height = Math.min(frame.h - 32, Math.max(144, content + 84));
                int x = frame.x + (frame.w - width) / 2;
                int y = frame.y + (frame.h - height) / 2;
                int confirmW = font.width(tr("confirm")) + 20;
                int cancelW = font.width(tr("cancel")) + 20;
                int cancelX = x + width - 18 - cancelW;
                return new EditorFlyoutUi.SaveAsLayout(x, y, width, height, x + 18, y + 14, x + 18, y + 44, x + 18,
                        y + 58, width - 36, 20, x + 18, y + 84, x + 18, y + 100, width - 36, cancelX - 8 - confirmW,
                        cancelX, y + height - 34, confirmW, cancelW, 20);
            }
            // Grow the dialog to fit the quote text, keeping it centred.
            int content = 0;
            for (String line : quoteLines()) {
                content += EditorLabelUi.height(font, DochiGameEditorText.literal(line), b.width() - 36) + 8;
            }
            int extra = Math.max(0, Math.min(eh() - 16, content + 92) - b.height());
            int dy = -extra / 2;
            return new EditorFlyoutUi.SaveAsLayout(b.x(), b.y() + dy, b.width(), b.height() + extra, b.titleX(),
                    b.titleY() + dy, b.nameLabelX(), b.nameLabelY() + dy, b.nameX(), b.nameY() + dy, b.nameWidth(),
                    b.nameHeight(), b.pathLabelX(), b.pathLabelY() + dy, b.pathX(), b.pathY() + dy, b.pathWidth(),
                    b.primaryX(), b.cancelX(), b.footerY() + dy + extra, b.primaryWidth(), b.cancelWidth(),
                    b.buttonHeight());
        }
        return b;
    }

    /**
     * Every runtime request carries the session id from the snapshot.
     */
    private JsonObject sessionRequest() {
        JsonObject r = new JsonObject();
        r.addProperty("session", BankDefinition.text(snapshot, "session", ""));
        return r;
    }

    /**
     * Currency names come from the snapshot's cash rows; an unknown id is shown as itself.
     */
    private String moneyName(String id) {
        for (JsonElement e : BankDefinition.array(snapshot, "cash")) {
            JsonObject row = e.getAsJsonObject();
            if (BankDefinition.text(row, "id", "").equals(id)) {
                return BankDefinition.text(row, "name", id);
            }
        }
        return id;
    }

    /**
     * Compiles the layout sent in the snapshot, or the default one. Stage flags for backdrop,
     * background, overlay and frame default to none, so they are drawn only when the layout sets
     * them false.
     */
    private void prepareRuntimeLayout() {
        runtimeGui = BankGuiLayout.upgradeDefault(snapshot.has("gui") ? snapshot.getAsJsonObject("gui")
                : BankGuiLayout.defaults());
        UiRenderProfile.ensureDefaultSprite(runtimeGui);
        JsonObject stage = runtimeGui.has("stage") ? runtimeGui.getAsJsonObject("stage") : new JsonObject();
        for (String key : List.of("screenBackdropColorNone", "backgroundColorNone", "backgroundOverlayColorNone",
                "backgroundFrameNone")) {
            if (!stage.has(key)) {
                stage.addProperty(key, true);
            }
        }
        runtimeGui.add("stage", stage);
        runtimeLayout = LayoutCompiler.compile(runtimeGui);
        runtimeProfile = UiRenderProfile.from(runtimeGui).atScale(scale());
    }

    /**
     * Only runtime screens use framed layouts; the framed layout decides which list receives
     * clicks and scrolling and which quote wording is used.
     */
    private boolean framedRuntime() {
        return !editor && BankGuiLayout.framed(runtimeGui);
    }

    private EditorLabelList activeList() {
        return framedRuntime() ? financialList : list;
    }

    /**
     * The stage is centred and never starts left of or above the origin, even when it is larger
     * than the screen.
     */
    private int stageX() {
        return Math.max(0, (ew() - runtimeLayout.stageWidth()) / 2);
    }

    private int stageY() {
        return Math.max(0, (eh() - runtimeLayout.stageHeight()) / 2);
    }

    /**
     * Size is clamped between the minimum and the screen, and position is the stage offset clamped
     * to keep the area on screen. With ew() = 960, stage x 100 and a region at x 500 with w 480, x
     * = min(960 - 480, 600) = 480.
     */
    private Area area(String id, int minW, int minH) {
        JsonObject r = BankGuiLayout.region(runtimeGui, id);
        int w = (int) Math.max(minW, Math.min(ew(), BankDefinition.number(r, "w", minW)));
        int h = (int) Math.max(minH, Math.min(eh(), BankDefinition.number(r, "h", minH)));
        int x = (int) Math.max(0L, Math.min(ew() - w, stageX() + BankDefinition.number(r, "x", 0L)));
        int y = (int) Math.max(0L, Math.min(eh() - h, stageY() + BankDefinition.number(r, "y", 0L)));
        return new Area(x, y, w, h);
    }

    /**
     * Inner area inset by 8 on each side.
     */
    private Area contentArea(String id, int minW, int minH) {
        Area r = area(id, minW, minH);
        return new Area(r.x + 8, r.y + 8, r.w - 16, r.h - 16);
    }

    /**
     * Paints, in order, the backdrop, background colour or material, background image, overlay,
     * stage frame, each visible layout element, and finally the framed extras. Later layers cover
     * earlier ones.
     */
    private void drawRuntimeSurface(GuiGraphics g, int mx, int my) {
        if (!runtimeLayout.screenBackdropColorNone()) {
            g.fill(0, 0, ew(), eh(), runtimeLayout.screenBackdropColor());
        }
        int x = stageX();
        int y = stageY();
        int w = Math.min(ew(), runtimeLayout.stageWidth());
        int h = Math.min(eh(), runtimeLayout.stageHeight());
        if (!runtimeLayout.backgroundColorNone()) {
            if ("none".equals(runtimeLayout.backgroundMaterial())) {
                GuiSpriteComponentSkin.drawMainSurfaceCenter(g, runtimeProfile, x, y, w, h,
                        runtimeLayout.backgroundColor());
            } else {
                GuiBackgroundRenderer.drawMaterial(g, x, y, w, h, runtimeLayout.backgroundColor(),
                        runtimeLayout.backgroundMaterial());
            }
        }
        if (!runtimeLayout.backgroundImage().isBlank()) {
            ResourceLocation texture = runtimeImages.texture(runtimeLayout.backgroundImage());
            int[] size = runtimeImages.size(runtimeLayout.backgroundImage());
            if (texture != null) {
                LayoutCrop crop = runtimeLayout.backgroundImageCrop();
                GuiImageAssetLoader.drawFittedWithEffects(g, texture, x, y, w, h, size, crop.enabled(), crop.x(),
                        crop.y(), crop.width(), crop.height(), runtimeLayout.backgroundImageFit(),
                        runtimeLayout.backgroundImageOpacity(), runtimeLayout.backgroundBlur(),
                        runtimeProfile.spritePolicy().coordinateScale());
            }
        }
        if (!runtimeLayout.backgroundOverlayColorNone()) {
            g.fill(x, y, x + w, y + h, runtimeLayout.backgroundOverlayColor());
        }
        if (!BankDefinition.flag(runtimeGui.getAsJsonObject("stage"), "backgroundFrameNone", true)) {
            GuiSpriteComponentSkin.drawMainSurfaceFrame(g, runtimeProfile, x, y, w, h);
        }
        for (CompiledLayoutElement element : runtimeLayout.elements()) {
            if (!BankDefinition.flag(element.source(), "visible", true)) {
                continue;
            }
            // Each known element gets a minimum size; types not listed here are skipped.
            Area r = switch (element.type()) {
                case "bank_frame" -> area(element.type(), 480, 380);
                case "bank_teller" -> area(element.type(), 128, 160);
                case "bank_products" -> area(element.type(), 280, 160);
                case "bank_header" -> area(element.type(), framedRuntime() ? 280 : 400, framedRuntime() ? 28 : 80);
                case "bank_accounts" -> area(element.type(), 220, 160);
                case "bank_actions" -> area(element.type(), 140, 150);
                case "bank_transaction" -> area(element.type(), 300, framedRuntime() ? 160 : 190);
                case "bank_help" -> area(element.type(), 240, framedRuntime() ? 16 : 80);
                default -> null;
            };
            if (r == null) {
                continue;
            }
            // The frame's centre and border count as done when set to none or when a sprite drew
            // them; a fallback panel paints the rest, with 0 passed for any part already handled.
            if (element.type().equals("bank_frame")) {
                UiRenderProfile profile = runtimeProfile.forComponent(element.source());
                boolean center = element.fillNone() || GuiSpriteComponentSkin.drawMainSurfaceCenter(g, profile, r.x,
                        r.y, r.w, r.h, element.fillColor());
                boolean border = element.borderNone()
                        || GuiSpriteComponentSkin.drawMainSurfaceFrame(g, profile, r.x, r.y, r.w, r.h);
                if (center && border) {
                    continue;
                }
                DrmUiSkinRenderer.drawPanel(g, UiRenderStyle.DRAWING, r.x, r.y, r.w, r.h,
                        center ? 0 : element.fillColor(), border ? 0 : element.borderColor());
                continue;
            }
            boolean textured = GuiSpriteComponentSkin.drawComponentSurface(g,
                    runtimeProfile.forComponent(element.source()), element.type(), r.x, r.y, r.w, r.h,
                    element.fillColor(), false, false, !element.fillNone(), !element.borderNone());
            if (!textured && !element.borderNone()) {
                DrmUiSkinRenderer.drawPanel(g, UiRenderStyle.DRAWING, r.x, r.y, r.w, r.h, 0, element.borderColor());
            }
        }
        // In framed layouts a divider runs 26 below the top of the products and transaction
        // panels, under their tab rows, and the teller entity is drawn in the portrait area once
        // it is found.
        if (framedRuntime()) {
            for (String id : List.of("bank_products", "bank_transaction")) {
                Area panel = contentArea(id, 280, 160);
                if (BankDefinition.flag(BankGuiLayout.region(runtimeGui, id), "visible", true)) {
                    DrmUiSkinRenderer.drawDivider(g, runtimeProfile.forComponent(BankGuiLayout.region(runtimeGui, id)),
                            panel.x, panel.y + 26, panel.w, -9937333);
                }
            }
            Area portrait = contentArea("bank_teller", 128, 160);
            LivingEntity npc = BankTellerPreview.find(snapshot);
            if (npc != null) {
                BankTellerPreview.draw(g, portrait.x + 12, portrait.y + 4, portrait.x + portrait.w - 12,
                        portrait.y + portrait.h - 28, mx, my, npc);
            }
        }
    }

    /**
     * Unframed runtime page: header with name and close button, account list, action tabs, amount
     * input, a target chooser for subscribe and redeem, and a quote button.
     */
    private void buildRuntime() {
        if (framedRuntime()) {
            buildFramedRuntime();
            return;
        }
        Area header = contentArea("bank_header", 400, 80);
        Area accounts = contentArea("bank_accounts", 220, 160);
        Area actions = contentArea("bank_actions", 140, 150);
        Area transaction = contentArea("bank_transaction", 300, 190);
        Area help = contentArea("bank_help", 240, 80);
        JsonObject def = snapshot.getAsJsonObject("definition");
        label(header.x + 6, header.y + 8, header.w - 150, BankDefinition.text(def, "name", tr("title")));
        button(header.x + header.w - 104, header.y + 4, "close", this::onClose);
        label(header.x + 6, header.y + 40, header.w - 12,
                tr("customer", BankDefinition.text(def, "relationGroup", tr("none")),
                BankDefinition.text(snapshot, "tier", ""), BankDefinition.text(snapshot, "score", "0")));
        if (!BankDefinition.flag(snapshot, "relationAvailable", false)) {
            label(help.x, help.y + help.h / 2, help.w, tr("relationUnavailable"));
        }
        // Each cash row becomes a list entry with its name and balances. Clicking entry i selects
        // currency i, because options is set to this same list.
        List<Option> cash = new ArrayList<>();
        List<List<Component>> lines = new ArrayList<>();
        for (JsonElement e : BankDefinition.array(snapshot, "cash")) {
            JsonObject r = e.getAsJsonObject();
            cash.add(new Option(BankDefinition.text(r, "id", ""), BankDefinition.text(r, "name", "")));
            String wallet = BankDefinition.flag(r, "available", true) ? BankDefinition.text(r, "wallet", "0")
                    : tr("unavailable");
            lines.add(List.of(DochiGameEditorText.literal(BankDefinition.text(r, "name", "")),
                    DochiGameEditorText.literal(tr("balances", BankDefinition.text(r, "balance", "0"), wallet))));
        }
        options = cash;
        this.list.checkedRows(null);
        this.list.entries(lines);
        this.list.bounds(font, accounts.x, accounts.y, accounts.w, accounts.h);
        // With no currency chosen yet, the first cash row is used.
        if (currency.isBlank() && !cash.isEmpty()) {
            currency = cash.get(0).id;
        }
        int x = actions.x;
        int y = actions.y;
        for (String op : List.of("deposit", "withdraw", "subscribe", "redeem")) {
            String selectedAction = op;
            fixed(x, y, actions.w, tr("action." + op), ShopEditorControls.Kind.TAB, () -> action.equals(selectedAction),
                    () -> {
                action = selectedAction;
                target = "";
                init();
            });
            y += 28;
        }
        int fx = transaction.x;
        int ty = transaction.y;
        label(fx, ty, transaction.w, moneyName(currency));
        if (action.equals("redeem")) {
            label(fx, ty + 32, transaction.w, tr("redeemHelp"));
        } else {
            input(fx, ty + 32, Math.min(220, transaction.w), amount, v -> amount = v);
            label(fx, ty + 60, transaction.w, tr("amountHelp"));
        }
        if (List.of("subscribe", "redeem").contains(action)) {
            String key = action.equals("subscribe") ? "products" : "terms";
            List<Option> targets = new ArrayList<>();
            // Products come from the definition and terms from the snapshot. Rows for another
            // currency are skipped, while "*" matches any currency.
            JsonArray rows = key.equals("terms") ? BankDefinition.array(snapshot, key) : BankDefinition.array(def, key);
            for (JsonElement e : rows) {
                JsonObject r = e.getAsJsonObject();
                String c = BankDefinition.text(r, "currency", "");
                if (!c.equals("*") && !c.equals(currency)) {
                    continue;
                }
                String name = rowName(r);
                if (key.equals("terms")) {
                    // Remaining time uses remainingTicks when present, otherwise maturity minus
                    // now with a floor of 0, and is shown in seconds rounded up: 41 ticks show as
                    // 3.
                    long remaining = BankDefinition.number(r, "remainingTicks",
                            Math.max(0L,
                            BankDefinition.number(r, "maturity", 0L) - BankDefinition.number(snapshot, "now", 0L)));
                    name = name + " \u00b7 " + tr("termValue", BankDefinition.text(r, "principal", "0"),
                            BankDefinition.text(r, "payout", "0"), remaining / 20L + (remaining % 20L == 0L ? 0 : 1));
                }
                // The clock shown is the row's own mode, falling back to the definition's and then
                // to real ticks.
                name = name + " \u00b7 " + clockName(BankClock.resolve(r, BankClock.resolve(def, BankClock.REAL_TICKS)));
                targets.add(new Option(BankDefinition.text(r, "id", ""), name));
            }
            // A target that is not among the filtered rows falls back to the first row, or to
            // none.
            if (targets.stream().noneMatch(o -> o.id.equals(target))) {
                target = targets.isEmpty() ? "" : targets.get(0).id;
            }
            String caption = targets.stream().filter(o -> o.id.equals(target)).map(Option::name)
                    .findFirst().orElse(tr("empty"));
            fixed(fx, ty + 98, transaction.w, caption, ShopEditorControls.Kind.ACTION, () -> false, () -> {
                filePicker = false;
                openPicker(targets, v -> target = v);
            });
        }
        Button review = button(fx, ty + 150, "quote", () -> {
            try {
                JsonObject request = sessionRequest();
                request.addProperty("action", action);
                request.addProperty("currency", currency);
                request.addProperty("target", target);
                request.addProperty("amount",
                        action.equals("redeem") ? 1L : new BigDecimal(amount).longValueExact());
                pending = true;
                BankNetwork.request("quote", request);
            } catch (RuntimeException invalid) {
                status = tr("error.amount");
            }
        });
        // Quoting needs a currency, and subscribe and redeem also need a target.
        review.active = !currency.isBlank() && (!List.of("subscribe", "redeem").contains(action) || !target.isBlank());
        label(help.x, help.y, help.w, tr("runtimeHelp"));
    }

    /**
     * Returns an empty object for an unknown currency; its flags then read false, so the cash
     * counts as unavailable.
     */
    private JsonObject cashRow() {
        for (JsonElement e : BankDefinition.array(snapshot, "cash")) {
            if (currency.equals(BankDefinition.text(e.getAsJsonObject(), "id", ""))) {
                return e.getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    /**
     * Basis points to percent text: 125 gives "1.25" and 100 gives "1".
     */
    private static String percent(long bps) {
        return BigDecimal.valueOf(bps, 2).stripTrailingZeros().toPlainString();
    }

    /**
     * Same remaining-tick rule as the unframed term list, never below zero.
     */
    private long remaining(JsonObject row) {
        return Math.max(0L,
                BankDefinition.number(row, "remainingTicks",
                BankDefinition.number(row, "maturity", 0L) - BankDefinition.number(snapshot, "now", 0L)));
    }

    /**
     * A contract row shows its principal and either matured or the time left, rounded up to whole
     * seconds. A product row shows its rate, adjusted for the customer's tier when a relation is
     * available and the row's relationRate is not false.
     */
    private String financialSummary(JsonObject row, boolean contract) {
        JsonObject def = snapshot.getAsJsonObject("definition");
        if (contract) {
            long ticks = remaining(row);
            String due = ticks == 0L ? tr("player.matured")
                    : tr("player.remaining", playerDuration(ticks / 20L + (ticks % 20L == 0L ? 0 : 1)));
            return tr("player.contract", BankDefinition.text(row, "principal", "0"), due);
        }
        JsonObject tier = BankDefinition.flag(snapshot, "relationAvailable", false)
                ? new BankDefinition(def).tier((int) BankDefinition.number(snapshot, "score", 0L)) : null;
        long rate = BankDefinition.number(row, "rateBps", 0L);
        if (BankDefinition.flag(row, "relationRate", true)) {
            rate = BankDefinition.effectiveRate(rate, tier);
        }
        return playerRate(rate, BankDefinition.number(row, "periodSeconds", 86400L),
                BankDefinition.number(row, "periods", 1L));
    }

    private void reviewRuntime() {
        try {
            JsonObject r = sessionRequest();
            r.addProperty("action", action);
            r.addProperty("currency", currency);
            r.addProperty("target", target);
            r.addProperty("amount", action.equals("redeem") ? 1L : new BigDecimal(amount).longValueExact());
            pending = true;
            BankNetwork.request("quote", r);
        } catch (RuntimeException invalid) {
            status = tr("error.amount");
        }
    }

    /**
     * Framed runtime page. The tabs and the action are kept in step: subscribe shows products and
     * redeem shows terms. Rows are filtered by the chosen currency, the target defaults to the
     * first row, and the submit button is enabled by the cash, relation, score and early-exit
     * rules below.
     */
    private void buildFramedRuntime() {
        Area header = contentArea("bank_header", 280, 28);
        Area portrait = contentArea("bank_teller", 128, 160);
        Area products = contentArea("bank_products", 280, 160);
        Area trade = contentArea("bank_transaction", 300, 160);
        JsonObject def = snapshot.getAsJsonObject("definition");
        int closeW = font.width(tr("close")) + 20;
        int refreshW = font.width(tr("refresh")) + 20;
        caption(header.x, header.y + 2, header.w - closeW - refreshW - 24,
                BankDefinition.text(def, "name", tr("title")));
        button(header.x + header.w - closeW - refreshW - 8, header.y, "refresh", () -> {
            pending = true;
            BankNetwork.request("refresh", sessionRequest());
        });
        button(header.x + header.w - closeW, header.y, "close", this::onClose);
        caption(portrait.x + 8, portrait.y + portrait.h - 20, portrait.w - 16,
                BankDefinition.text(snapshot, "npcName", tr("teller")));
        // The teller caption was the label just added, so it is the last entry.
        labels.get(labels.size() - 1).centered = true;
        if (BankTellerPreview.find(snapshot) == null) {
            label(portrait.x + 12, portrait.y + 60, portrait.w - 24, tr("tellerLoading"));
        }
        List<Option> money = new ArrayList<>();
        for (JsonElement e : BankDefinition.array(snapshot, "cash")) {
            JsonObject row = e.getAsJsonObject();
            money.add(new Option(BankDefinition.text(row, "id", ""), BankDefinition.text(row, "name", "")));
        }
        // The currency falls back to the first cash row when the current one is not offered.
        if (money.stream().noneMatch(o -> o.id.equals(currency))) {
            currency = money.isEmpty() ? "" : money.get(0).id;
        }
        if (action.equals("subscribe")) {
            financialTab = "products";
        } else if (action.equals("redeem")) {
            financialTab = "terms";
        }
        int tx = products.x;
        for (String tab : List.of("products", "terms")) {
            String id = tab;
            String text = tr("view." + tab);
            int width = font.width(text) + 20;
            fixed(tx, products.y, width, text, ShopEditorControls.Kind.TAB, () -> financialTab.equals(id), () -> {
                financialTab = id;
                action = id.equals("products") ? "subscribe" : "redeem";
                target = "";
                status = "";
                financialList.reset();
                init();
            });
            tx += width + 6;
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : financialTab.equals("terms") ? BankDefinition.array(snapshot, "terms")
                : BankDefinition.array(def, "products")) {
            JsonObject row = e.getAsJsonObject();
            String c = BankDefinition.text(row, "currency", "");
            if (!c.equals("*") && !c.equals(currency)) {
                continue;
            }
            rows.add(row);
        }
        financialRows = List.copyOf(rows);
        // Deposit and withdraw leave the target alone; subscribe and redeem fall back to the first
        // visible row.
        if (List.of("subscribe", "redeem").contains(action)
                && rows.stream().noneMatch(r -> target.equals(BankDefinition.text(r, "id", "")))) {
            target = rows.isEmpty() ? "" : BankDefinition.text(rows.get(0), "id", "");
        }
        // The highlighted list row is the one whose id equals the target, or -1 when none does.
        financialSelected = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (target.equals(BankDefinition.text(rows.get(i), "id", ""))) {
                financialSelected = i;
            }
        }
        financialList.profile(runtimeProfile.forComponent(BankGuiLayout.region(runtimeGui, "bank_products")));
        financialList.entries(rows.stream()
                .map(r -> List.of(DochiGameEditorText.literal(rowName(r)),
                DochiGameEditorText.literal(financialSummary(r, financialTab.equals("terms"))))).toList());
        financialList.bounds(font, products.x, products.y + 34, products.w, products.h - 34);
        if (rows.isEmpty()) {
            label(products.x + 12, products.y + 64, products.w - 24, tr("empty." + financialTab));
        }
        int x = trade.x;
        for (String op : List.of("deposit", "withdraw")) {
            String id = op;
            String text = tr("action." + op);
            int width = font.width(text) + 20;
            fixed(x, trade.y, width, text, ShopEditorControls.Kind.TAB, () -> action.equals(id), () -> {
                action = id;
                target = "";
                status = "";
                init();
            });
            x += width + 6;
        }
        String moneyName = moneyName(currency);
        int moneyW = Math.min(200, Math.max(80, font.width(moneyName) + 28));
        // A currency chooser appears only when more than one currency is offered; a single
        // currency is shown as a fixed caption.
        if (money.size() > 1) {
            fixed(trade.x + 4, trade.y + 34, moneyW, moneyName, ShopEditorControls.Kind.CHOICE, () -> false,
                    () -> openPicker(money, chosen -> {
                currency = chosen;
                target = "";
                status = "";
                financialList.reset();
            }));
        } else {
            caption(trade.x + 4, trade.y + 34, moneyW, moneyName);
        }
        JsonObject cash = cashRow();
        String wallet = BankDefinition.flag(cash, "available", false) ? BankDefinition.text(cash, "wallet", "0")
                : tr("unavailable");
        caption(trade.x + moneyW + 16, trade.y + 34, trade.w - moneyW - 20,
                tr("balances", BankDefinition.text(cash, "balance", "0"), wallet));
        JsonObject selectedRow = rows.stream().filter(r -> target.equals(BankDefinition.text(r, "id", "")))
                .findFirst().orElse(null);
        String submitKey = "player.submit." + action;
        int reviewW = font.width(tr(submitKey)) + 20;
        int reviewX = trade.x + 4;
        // Redeeming a term before maturity shows its early-exit rule, with "principal" when the
        // row sets none.
        if (action.equals("redeem") && selectedRow != null && remaining(selectedRow) > 0L) {
            label(reviewX + reviewW + 10, trade.y + 70, trade.w - reviewW - 18,
                    tr("player.early." + BankDefinition.text(selectedRow, "earlyExit", "principal")));
        }
        // The amount box grows with its text between 88 and 136 wide, and the submit button
        // follows it. Redeem has no amount; it sends 1.
        if (!action.equals("redeem")) {
            int labelW = font.width(tr("amount"));
            int inputX = trade.x + labelW + 12;
            int inputW = Math.min(136, Math.max(88, font.width(amount) + 14));
            caption(trade.x + 4, trade.y + 66, labelW, tr("amount"));
            input(inputX, trade.y + 66, inputW, amount, v -> {
                amount = v;
                status = "";
            });
            reviewX = inputX + inputW + 8;
        }
        Button review = runtimeSubmit = button(reviewX, trade.y + 66, submitKey, this::reviewRuntime);
        review.active = !currency.isBlank() && BankDefinition.flag(cash, "available", false)
                && (!List.of("subscribe", "redeem").contains(action) || selectedRow != null);
        // Deposits and subscriptions also need the relation to allow them. A subscription below
        // the product's minimum score, or an early redemption of a blocked term, disables the
        // button.
        if (action.equals("deposit") || action.equals("subscribe")) {
            review.active &= BankDefinition.flag(snapshot, "allowed", false);
        }
        if (action.equals("subscribe") && selectedRow != null && BankDefinition.number(snapshot, "score", 0L)
                < BankDefinition.number(selectedRow, "minScore", -1000000L)) {
            review.active = false;
        }
        if (action.equals("redeem") && selectedRow != null && remaining(selectedRow) > 0L
                && BankDefinition.text(selectedRow, "earlyExit", "principal").equals("blocked")) {
            review.active = false;
        }
        if (List.of("deposit", "withdraw").contains(action) && BankDefinition.number(cash, "rateBps", 0L) != 0L) {
            label(trade.x + 4, trade.y + 104, trade.w - 8,
                    tr("player.accountRate", percent(BankDefinition.number(cash, "rateBps", 0L)),
                    playerDuration(BankDefinition.number(cash, "periodSeconds", 86400L))));
        }
        // The hint explains the first reason that applies, score before relation; the footer shows
        // it only while no status is set.
        runtimeHint = "";
        if (action.equals("subscribe") && selectedRow != null && BankDefinition.number(snapshot, "score", 0L)
                < BankDefinition.number(selectedRow, "minScore", -1000000L)) {
            runtimeHint = tr("requiresScore", BankDefinition.text(selectedRow, "minScore", "0"));
        } else if (List.of("deposit", "subscribe").contains(action) && !BankDefinition.flag(snapshot, "allowed", false)) {
            runtimeHint = tr("error.relation");
        }
    }

    /**
     * The pose is scaled, and the pointer is mapped into the same units. A modal is drawn over the
     * finished page: its panel, the picker list when it is the picker, then the labels and widgets
     * that init() built for it.
     */
    @Override
    public void render(GuiGraphics g, int mx, int my, float dt) {
        double s = scale();
        g.pose().pushPose();
        g.pose().scale((float) s, (float) s, 1.0F);
        try {
            int x = (int) (mx / s);
            int y = (int) (my / s);
            drawSurface(g, x, y, dt);
            if (!modal.isBlank()) {
                EditorFlyoutUi.begin(g, ew(), eh());
                try {
                    EditorFlyoutUi.SaveAsLayout b = modal.equals("picker") ? null : modalBox();
                    if (b != null) {
                        EditorFlyoutUi.drawPanel(g, b.x(), b.y(), b.width(), b.height());
                    } else {
                        EditorFlyoutUi.LoadLayout l = EditorFlyoutUi.jsonLoadLayout(ew(), eh());
                        EditorFlyoutUi.drawPanel(g, l.x(), l.y(), l.width(), l.height());
                        picker.draw(g, font, pickerSelection(), x, y);
                    }
                    drawLabels(g);
                    renderWidgets(g, x, y, dt);
                } finally {
                    EditorFlyoutUi.end(g);
                }
            }
        } finally {
            g.flush();
            g.pose().popPose();
        }
    }

    /**
     * The editor paints its own background and panels, while the runtime paints the compiled
     * layout. Behind a modal the page comes from the backdrop copies, not the live widgets.
     */
    private void drawSurface(GuiGraphics g, int mx, int my, float dt) {
        if (editor) {
            g.fill(0, 0, ew(), eh(), -15656928);
            DrmUiSkinRenderer.drawClientMainPanel(g, 12, 50, ew() - 24, eh() - 62, -15261397, -12959926);
            EditorTopbarLayout.drawDivider(g, ew());
        } else {
            drawRuntimeSurface(g, mx, my);
        }
        if (editor) {
            drawPanels(g, modal.isBlank() ? mx : -1, modal.isBlank() ? my : -1);
        }
        if (modal.isBlank()) {
            if (!section.equals("basic") || !editor) {
                activeList().draw(g, font, framedRuntime() ? financialSelected : selected, mx, my);
            }
            drawLabels(g);
            drawTools(g, tools, mx, my);
            renderWidgets(g, mx, my, dt);
            if (editor) {
                formFlow.draw(g);
            }
        } else {
            // Behind a modal the page is drawn without hover state.
            if (!section.equals("basic") || !editor) {
                activeList().draw(g, font, framedRuntime() ? financialSelected : selected, -1, -1);
            }
            for (Label l : backdropLabels) {
                paintLabel(g, l);
            }
            drawTools(g, backdropTools, -1, -1);
            for (Renderable widget : backdropWidgets) {
                boolean clipped = editor && formFlow.clip(g, widget);
                try {
                    widget.render(g, -1, -1, dt);
                } finally {
                    formFlow.unclip(g, clipped);
                }
            }
        }
        // The footer line sits at the bottom of the frame in framed layouts and at the bottom of
        // the screen otherwise. It shows the pending text first, then the status, and in framed
        // layouts the hint when the status is blank.
        Area footer = framedRuntime() ? area("bank_frame", 480, 380) : new Area(8, -8, ew() - 16, eh());
        EditorLabelUi.draw(g, font,
                DochiGameEditorText.literal(pending ? tr("pending")
                : framedRuntime() && status.isBlank() ? runtimeHint : status), footer.x + 16, footer.y + footer.h - 20,
                footer.w - 32, -4205616, false);
    }

    /**
     * Three panels from y 58 to 48 above the bottom, with a resize bar in each gap that is
     * highlighted on hover and while dragged.
     */
    private void drawPanels(GuiGraphics g, int mx, int my) {
        int y = 58;
        int h = eh() - 106;
        DrmUiSkinRenderer.drawClientPanel(g, 24, y, leftPanelWidth, h, -15393755, -12959926);
        DrmUiSkinRenderer.drawClientPanel(g, middleX(), y, middlePanelWidth, h, -15393755, -12959926);
        DrmUiSkinRenderer.drawClientPanel(g, rightX(), y, rightWidth(), h, -15393755, -12959926);
        EditorResizeBarUi.draw(g, 24 + leftPanelWidth, y, 8, h, false, splitAt(mx, my) == 1, resizePanel == 1);
        EditorResizeBarUi.draw(g, middleX() + middlePanelWidth, y, 8, h, false, splitAt(mx, my) == 2, resizePanel == 2);
    }

    private void renderWidgets(GuiGraphics g, int mx, int my, float dt) {
        for (GuiEventListener child : children()) {
            if (child instanceof Renderable widget) {
                // Editor page widgets are clipped by the form flow, so rows scrolled out of view
                // do not paint over the panels.
                boolean clipped = editor && modal.isBlank() && formFlow.clip(g, child);
                try {
                    widget.render(g, mx, my, dt);
                } finally {
                    formFlow.unclip(g, clipped);
                }
            }
        }
    }

    /**
     * Buttons are drawn in one pass and tooltips in a second, so a tooltip is never covered by a
     * later button.
     */
    private void drawTools(GuiGraphics g, List<Tool> entries, int mx, int my) {
        for (Tool t : entries) {
            boolean hover = mx >= t.x && mx < t.x + t.w && my >= t.y && my < t.y + 20;
            DrmUiSkinRenderer.drawClientToolbarButton(g, font, t.x, t.y, t.w, 20, t.caption, t.button.active, hover,
                    false);
        }
        for (Tool t : entries) {
            if (mx >= t.x && mx < t.x + t.w && my >= t.y && my < t.y + 20) {
                DrmUiSkinRenderer.drawClientToolbarTooltip(g, font, t.x, t.y, t.w, 20, t.caption, t.button.active, true);
            }
        }
    }

    /**
     * Control captions are drawn as 20-high boxes, optionally centred; other labels wrap in their
     * width.
     */
    private void paintLabel(GuiGraphics g, Label l) {
        boolean clipped = editor && formFlow.clip(g, l);
        try {
            if (l.control) {
                EditorLabelUi.drawControl(g, font, DochiGameEditorText.literal(l.text), l.x, l.y, l.w, 20, 0,
                        l.centered, -2038036, false);
            } else {
                EditorLabelUi.draw(g, font, DochiGameEditorText.literal(l.text), l.x, l.y, l.w, -2038036, false);
            }
        } finally {
            formFlow.unclip(g, clipped);
        }
    }

    private void drawLabels(GuiGraphics g) {
        for (Label l : labels) {
            paintLabel(g, l);
        }
    }

    /** Returns 1 or 2 when the point is over a panel splitter, 0 otherwise. */
    private int splitAt(double x, double y) {
        // Each bar is 8 wide and reacts between y 58 and 48 above the bottom. With leftPanelWidth
        // 168, x in [192, 200) returns 1.
        if (editor && y >= 58.0 && y < eh() - 48) {
            int a = 24 + leftPanelWidth;
            int b = middleX() + middlePanelWidth;
            return x >= a && x < a + 8 ? 1 : x >= b && x < b + 8 ? 2 : 0;
        }
        return 0;
    }

    /**
     * The anchor is the end of the selection opposite the cursor, or the cursor itself when
     * nothing is selected, so restoring both recreates the same selection.
     */
    private void rememberResizeInputs() {
        resizeInputs.clear();
        for (Field f : fields) {
            int cursor = f.box.getCursorPosition();
            EditorRichTextLineFieldRenderer.Selection selection = EditorRichTextLineFieldRenderer.selection(f.box);
            int anchor = selection == null ? cursor : cursor == selection.start() ? selection.end() : selection.start();
            resizeInputs.computeIfAbsent(f.owner, k -> new HashMap<>())
                    .put(f.key, new InputState(f.box.value(), cursor, anchor, f.box.isFocused()));
        }
    }

    /**
     * Focus is given back before the cursor and highlight are set, and a focused box is scrolled
     * into view.
     */
    private void restoreResizeFocus() {
        for (Field f : fields) {
            InputState state = resizeInputs.getOrDefault(f.owner, Map.of()).get(f.key);
            if (state != null) {
                if (state.focused) {
                    EditorFocusTraversal.focusWidget(this, children(), f.box);
                }
                f.box.setCursorPosition(state.cursor);
                f.box.setHighlightPos(state.anchor);
                if (state.focused) {
                    formFlow.reveal(f.box);
                }
            }
        }
    }

    /**
     * The panel edge follows the pointer less the grab offset. With grab 3 and x 300,
     * leftPanelWidth becomes round(300 - 3 - 24) = 273 before clamping. The page is rebuilt with
     * typed text kept.
     */
    private void resizeTo(double x) {
        rememberResizeInputs();
        if (resizePanel == 1) {
            leftPanelWidth = (int) Math.round(x - resizeGrab - 24.0);
        } else {
            middlePanelWidth = (int) Math.round(x - resizeGrab - middleX());
        }
        clampPanels();
        rebuildingResize = true;
        try {
            init();
        } finally {
            rebuildingResize = false;
        }
    }

    /**
     * Clicks are tried in order: splitter, form flow, then the picker, framed or plain list.
     * Whatever is left goes to the widgets.
     */
    @Override
    public boolean mouseClicked(double x, double y, int button) {
        x /= scale();
        y /= scale();
        // A splitter press starts a drag unless a request is pending; the grab offset keeps the
        // bar under the pointer.
        if (editor && modal.isBlank()) {
            int split = splitAt(x, y);
            if (button == 0 && split > 0 && !pending) {
                resizePanel = split;
                resizeGrab = x - (split == 1 ? 24 + leftPanelWidth : middleX() + middlePanelWidth);
                return true;
            }
            if (formFlow.click(x, y, button)) {
                return true;
            }
        }
        if (modal.equals("picker")) {
            if (picker.mouseClicked(x, y, button)) {
                return true;
            }
            // A picker row click only marks the choice; Select confirms it.
            int i = picker.at(x, y);
            if (i >= 0 && i < filtered.size()) {
                selectedOption = filtered.get(i).id;
                optionSelected = true;
                pickerSelect.active = true;
                return true;
            }
        } else if (modal.isBlank() && framedRuntime()) {
            // A framed list click selects that product or term as the target and switches the
            // action to match the tab.
            if (financialList.mouseClicked(x, y, button)) {
                return true;
            }
            int i = financialList.at(x, y);
            if (button == 0 && i >= 0 && i < financialRows.size() && !pending) {
                financialSelected = i;
                target = BankDefinition.text(financialRows.get(i), "id", "");
                action = financialTab.equals("terms") ? "redeem" : "subscribe";
                status = "";
                init();
                return true;
            }
        } else if (modal.isBlank() && (!editor || !section.equals("basic"))) {
            if (list.mouseClicked(x, y, button)) {
                return true;
            }
            int i = list.at(x, y);
            if (i >= 0) {
                // A click on the leading checkbox area toggles the row's check mark.
                if (editor && !section.equals("currencies")) {
                    // A click within 24 of a row's left edge toggles its tick after a successful
                    // flush; elsewhere it selects the row. In runtime it also switches the
                    // currency.
                    List<JsonObject> rows = draft.rows(section);
                    if (i < rows.size() && x < list.rowBounds(i).x() + 24) {
                        if (!flush()) {
                            return true;
                        }
                        if (!checked.add(rows.get(i))) {
                            checked.remove(rows.get(i));
                        }
                        init();
                        return true;
                    }
                }
                if (flush()) {
                    selected = i;
                    if (!editor && i < options.size()) {
                        currency = options.get(i).id;
                        target = "";
                    }
                    init();
                }
                return true;
            }
        }
        // Widgets scrolled out of the form viewport must not receive the click.
        Map<AbstractWidget, Boolean> blocked = new IdentityHashMap<>();
        // Out-of-view widgets are deactivated only for this dispatch and restored in the finally
        // block, even if a handler throws.
        if (editor && modal.isBlank()) {
            for (GuiEventListener child : children()) {
                if (child instanceof AbstractWidget widget && !formFlow.allows(child, x, y)) {
                    blocked.put(widget, widget.active);
                    widget.active = false;
                }
            }
        }
        try {
            return super.mouseClicked(x, y, button);
        } finally {
            blocked.forEach((widget, active) -> widget.active = active);
        }
    }

    /**
     * The form flow scrolls first; otherwise the picker or the active list takes the wheel.
     */
    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (editor && modal.isBlank() && formFlow.wheel(x / scale(), y / scale(), dy)) {
            return true;
        }
        return modal.equals("picker") ? picker.wheel(x / scale(), y / scale(), dy)
                : modal.isBlank() && activeList().wheel(x / scale(), y / scale(), dy);
    }

    /**
     * A splitter drag resizes panels; other drags go to the form flow, then the picker or active
     * list, then the screen, all in scaled units.
     */
    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (resizePanel != 0 && button == 0) {
            resizeTo(x / scale());
            return true;
        }
        if (editor && modal.isBlank() && formFlow.drag(x / scale(), y / scale(), button)) {
            return true;
        }
        if ((modal.equals("picker") ? picker : activeList()).mouseDragged(x / scale(), y / scale(), button)) {
            return true;
        }
        return super.mouseDragged(x / scale(), y / scale(), button, dx / scale(), dy / scale());
    }

    @Override
    public boolean mouseReleased(double x, double y, int b) {
        // Releasing ends a splitter drag and forgets the recorded inputs.
        if (resizePanel != 0 && b == 0) {
            resizePanel = 0;
            resizeInputs.clear();
            return true;
        }
        // The non-short-circuit | lets every list and the form flow end its own drag, even when
        // one already used the release.
        boolean used = formFlow.release(b) | picker.mouseReleased(b) | list.mouseReleased(b)
                | financialList.mouseReleased(b);
        return super.mouseReleased(x / scale(), y / scale(), b) || used;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Escape
        if (key == 256) {
            // Escape cancels a splitter drag first; otherwise it goes through onClose().
            if (resizePanel != 0) {
                resizePanel = 0;
                resizeInputs.clear();
                return true;
            }
            onClose();
            return true;
        }
        // Tab traversal only visits active, visible widgets, and in the editor the newly focused
        // one is scrolled into view.
        List<GuiEventListener> focusable = new ArrayList<>();
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget && (widget.active && widget.visible)) {
                focusable.add(child);
            }
        }
        if (EditorFocusTraversal.handleTabWidgets(this, focusable, key, mods)) {
            if (editor && modal.isBlank()) {
                for (GuiEventListener child : focusable) {
                    if (child instanceof AbstractWidget widget && widget.isFocused()) {
                        formFlow.reveal(child);
                    }
                }
            }
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void onClose() {
        // Closing is refused while a request is pending, and an open modal is closed first. An
        // editor with unsaved changes shows the close confirmation, after a valid flush. The
        // runtime tells the server the session ended before returning to the owner, which may be
        // null.
        if (pending) {
            return;
        }
        if (!modal.isBlank()) {
            modal = "";
            closing = false;
            bindAfterSave = false;
            init();
            return;
        }
        if (editor && dirty) {
            if (flush()) {
                modal = "close";
                init();
            }
            return;
        }
        if (!editor) {
            BankNetwork.request("close", sessionRequest());
        }
        Minecraft.getInstance().setScreen(owner);
    }

    /**
     * The screen does not pause the game.
     */
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Position and width are mutable so the form flow can move labels after the layout.
     */
    private static final class Label {
        int x;
        int y;
        int w;
        final String text;
        boolean control;
        boolean centered;

        Label(int x, int y, int w, String text) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.text = text;
        }
    }

    /**
     * Binds a text box to the JSON object and key it writes on flush(); the type is text, number
     * or percent.
     */
    private record Field(EditorTextField box, JsonObject owner, String key, String type) {}

    /**
     * A choice in a picker or selector: the stored id and the shown name.
     */
    private record Option(String id, String name) {}

    /**
     * A rectangle in editor coordinates.
     */
    private record Area(int x, int y, int w, int h) {}

    /**
     * Toolbar entry: where it is drawn, its caption, and the invisible button whose active state
     * it shows.
     */
    private record Tool(int x, int y, int w, String caption, Button button) {}

    /**
     * What a text box held before a resize rebuild.
     */
    private record InputState(String value, int cursor, int anchor, boolean focused) {}
}
