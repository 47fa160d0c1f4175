/*
 * Runs a bank screen in two modes. In editor mode it edits a bank definition and the shared
 * currency settings. In runtime mode it shows a teller view built from JSON that the server
 * pushes. Each state change rebuilds the widgets through method_25426, which picks an editor,
 * runtime or modal build. Text fields write into the JSON only when flush succeeds, so every
 * action that rebuilds calls flush first. Editor loads and saves go through the pipeline and
 * return as callbacks matched by request id. The runtime sends requests through BankNetwork and
 * gets snapshots, quotes, errors and messages back through receive.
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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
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
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * One class serves both modes. The final editor flag is fixed by the constructor and picks the
 * build, draw, click and close paths. All state lives in fields because each rebuild discards and
 * recreates every label, field, tool and widget.
 */
@Environment(EnvType.CLIENT)
public final class BankScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final boolean editor;
    private final int entityId;
    /**
     * Null in runtime mode. The requestList, requestLoad and save calls are all on editor paths
     * such as the first editor build, openFiles, load and save.
     */
    private final EditorJsonPipeline pipeline;
    /**
     * Working copy of the edited bank. Rows are mutated in place by flush, toggles, selectors and
     * row actions. It is replaced by new, reset and successful loads.
     */
    private BankDefinition draft = BankDefinition.defaults();
    /**
     * Deep copy of the last loaded or saved root. The reset discard action rebuilds draft from it.
     * New and load replace it, and a successful bank save re-copies it.
     */
    private JsonObject saved = draft.root().deepCopy();
    /**
     * Last server payload in runtime mode. It is replaced whenever a message carries "definition".
     * It supplies the session id, cash rows, contract terms, score, tier and the nested definition
     * read by the runtime builders.
     */
    private JsonObject snapshot = new JsonObject();
    private final List<Label> labels = new ArrayList<>();
    private final List<Field> fields = new ArrayList<>();
    private final List<Tool> tools = new ArrayList<>();
    /**
     * Frozen copies of the tools, labels and widgets taken on the first build of a modal, so the
     * screen behind the modal can still be drawn after the live lists are cleared.
     */
    private List<Tool> backdropTools = List.of();
    private final EditorLabelList list = new EditorLabelList().wrapped(true);
    private final EditorLabelList picker = new EditorLabelList().wrapped(true);
    /**
     * List used only by the framed runtime. Each row holds a product or contract name plus a
     * summary line, hence the separate row metrics.
     */
    private final EditorLabelList financialList = new EditorLabelList().wrapped(true).rowMetrics(34, 4);
    private final EditorOwnerFormFlow formFlow = new EditorOwnerFormFlow();
    private CompiledLayout runtimeLayout = CompiledLayout.empty();
    private UiRenderProfile runtimeProfile = UiRenderProfile.drawing();
    private JsonObject runtimeGui = new JsonObject();
    private final GuiImageAssetLoader runtimeImages = new GuiImageAssetLoader("bank_runtime");
    /**
     * Field text, caret, anchor and focus saved before a resize rebuild. It is keyed by the
     * identity of the owning JSON row and then by field key, so two rows with equal content keep
     * separate states. It is cleared after each resize.
     */
    private final Map<JsonObject, Map<String, InputState>> resizeInputs = new IdentityHashMap<>();
    private List<JsonObject> financialRows = List.of();
    private String financialTab = "products";
    private int financialSelected;
    private int leftPanelWidth = 168;
    private int middlePanelWidth = 236;
    private int resizePanel;
    private int formCursor;
    private double resizeGrab;
    private boolean rebuildingResize;
    /**
     * Rows marked for bulk delete in the products or tiers section. It is an identity set, so two
     * rows with equal JSON are still tracked apart. It is cleared on section switch, load, reset
     * and delete.
     */
    private final Set<JsonObject> checked = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<String> files = new ArrayList<>();
    private final List<String> guiFiles = new ArrayList<>();
    private final List<Option> currencies = new ArrayList<>();
    private final List<Option> groups = new ArrayList<>();
    private List<Option> options = List.of();
    private List<Option> filtered = List.of();
    private Consumer<String> choose;
    /**
     * Active editor section: "basic", "currencies", "products" or "tiers". Every value except the
     * first two names a row array in the definition.
     */
    private String section = "basic";
    private String path = "";
    private String sourceMode;
    /**
     * Active overlay, or blank for none. Values used here are "picker", "save", "quote", "delete",
     * "new", "reset", "load_confirm" and "close". Every value other than picker, save and quote is
     * drawn as a discard confirmation.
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
     * True while a load, save or network request is in flight. While set, button presses are
     * ignored, resize grabs and framed list clicks are refused, close returns early, and the
     * footer shows the pending text.
     */
    private boolean pending;
    /**
     * Set by the apply button. After a successful bank save it makes the save handler send a bind
     * request for this entity and path. Cancel, validation failure and failed saves clear it.
     */
    private boolean bindAfterSave;
    /**
     * Set by the save button of the close confirmation. A successful bank save then clears dirty
     * and closes the screen.
     */
    private boolean closing;
    /**
     * Ids of the outstanding pipeline requests. They start at -1 so that no callback matches
     * before a request is made, and results with other ids are ignored.
     */
    private long loadRequest = -1L;
    private long saveRequest = -1L;
    private boolean optionSelected;
    private class_4185 pickerSelect;
    private class_4185 runtimeSubmit;
    private String saveName = "";
    private JsonObject preview;
    private EditorTextField nameBox;
    private class_437 owner;
    /**
     * Bank id and path from before a save under a new name. They are put back if that save fails,
     * and blanked after every bank save result.
     */
    private String rollbackId = "";
    private String rollbackPath = "";
    /**
     * Shared currency settings as edited (sharedMoney) and as last loaded or saved (sharedSaved).
     * Discards other than delete copy sharedSaved back into sharedMoney.
     */
    private JsonObject sharedMoney = BankCurrencies.defaults();
    private JsonObject sharedSaved = BankCurrencies.defaults();
    /**
     * sharedLoaded gates the accepted-currency switch until the settings arrive. sharedDirty makes
     * the next quick save store the settings before the bank.
     */
    private boolean sharedLoaded;
    private boolean sharedDirty;
    private long sharedLoad = -1L;
    private long sharedSave = -1L;

    /**
     * Editor constructor. sourceMode decides the first-build action: "load_existing" opens the
     * file picker and "use_default" loads default_bank.json.
     */
    public BankScreen(int entityId, String sourceMode) {
        super(text("title"));
        this.editor = true;
        this.entityId = entityId;
        this.sourceMode = sourceMode;
        this.pipeline = EditorJsonPipeline.forEditor(entityId, this);
    }

    /**
     * Runtime constructor used only by receive. data becomes the snapshot, and owner is the screen
     * reopened when this one closes.
     */
    private BankScreen(JsonObject data, class_437 owner) {
        super(text("title"));
        this.editor = false;
        this.entityId = -1;
        this.sourceMode = "";
        this.pipeline = null;
        this.owner = owner;
        this.snapshot = data;
    }

    /**
     * Entry point for server bank JSON. An "open" flag starts a fresh runtime screen. Any other
     * message updates the current BankScreen, if one is showing, and clears its pending flag
     * first. Messages are handled in order: catalog, then error, then definition, preview and
     * message.
     */
    public static void receive(String json) {
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        class_310 mc = class_310.method_1551();
        if (BankDefinition.flag(data, "open", false)) {
            mc.method_1507(new BankScreen(data,
                    mc.field_1755 instanceof BankScreen b && b.editor ? b : null));
            return;
        }
        if (mc.field_1755 instanceof BankScreen s) {
            s.pending = false;
            if (data.has("catalog")) {
                s.currencies.clear();
                for (JsonElement e : BankDefinition.array(data, "currencies")) {
                    JsonObject r = e.getAsJsonObject(); s.currencies.add(new Option(BankDefinition.text(r, "id", ""), BankDefinition.text(r, "name", "")));
                }
                // Groups always start with a blank "none" option so a bank can have no relation
                // group.
                s.groups.clear(); s.groups.add(new Option("", tr("none")));
                for (JsonElement e : BankDefinition.array(data, "groups")) s.groups.add(new Option(e.getAsString(), e.getAsString()));
                // A rebuild recreates fields from the JSON and would drop text typed since the
                // last flush, so a dirty editor keeps its widgets and only the option lists
                // change.
                if (!s.editor || !s.dirty) s.method_25426(); return;
            }
            if (data.has("error")) {
                // An error ends any quote in progress: it closes the modal, forgets the preview
                // and drops the quote token before the status is shown.
                s.modal = ""; s.preview = null; s.quoteToken = "";
                s.status = tr("error." + BankDefinition.text(data, "error", "invalid"));
                s.method_25426(); return;
            }
            if (data.has("definition")) s.snapshot = data;
            if (data.has("preview")) {
                // A preview opens the quote modal and keeps the token that the confirm button must
                // send back.
                s.preview = data.getAsJsonObject("preview"); s.quoteToken = BankDefinition.text(data, "quoteToken", ""); s.modal = "quote";
            } else if (data.has("message")) {
                // Completion messages show as status only in the editor. The runtime just closes
                // the quote.
                s.status = s.editor ? tr("message." + BankDefinition.text(data, "message", "complete")) : ""; s.modal = ""; s.preview = null;
            }
            s.method_25426();
        }
    }

    private List<class_4068> backdropWidgets = List.of();
    private String drawnModal = "";
    /**
     * Rebuild routine called after nearly every state change. It captures the backdrop, clears all
     * widgets, runs the first-build requests once, then builds the modal, the editor form or the
     * runtime view.
     */
    @Override protected void method_25426() {
        // Only the first build after a modal opens copies the live lists. Later rebuilds under the
        // same modal would copy the modal's own widgets instead.
        if (!modal.isBlank() && drawnModal.isBlank()) {
            backdropTools = List.copyOf(tools);
            backdropLabels = List.copyOf(labels);
            backdropWidgets = method_25396().stream()
                    .filter(child -> child instanceof class_4068)
                    .map(child -> (class_4068) child)
                    .toList();
        }
        method_37067(); labels.clear(); fields.clear(); tools.clear();
        if (modal.isBlank() && editor) {
            clampPanels();
            // The form flow is keyed by section and selected row, which separates layouts of
            // different forms. In the basic section the middle panel is also given as a region.
            formFlow.begin(section + ":" + selected);
            formFlow.region(rightX() + 8, 104, rightWidth() - 24, Math.max(80, eh() - 162));
            if (section.equals("basic")) formFlow.region(middleX() + 8, 104, middlePanelWidth - 24, Math.max(80, eh() - 162));
            // formRow, toggle and clockSelector stack rows downward from this y, advancing the
            // cursor as they go.
            formCursor = 104;
        }
        // Runs once per editor instance. It asks for the bank and gui file lists and the shared
        // settings, then fills the currency and group options either from the server catalog or
        // from local lists.
        if (editor && !started) {
            started = true;
            pipeline.requestList("bank");
            pipeline.requestList("gui");
            sharedLoad = pipeline.requestLoad("bank_settings", "");
            if (pipeline.serverAuthoritative()) BankNetwork.request("catalog", new JsonObject());
            else {
                groups.add(new Option("", tr("none")));
                for (String id : BankCurrencies.available()) currencies.add(new Option(id, BankCurrencies.name(id)));
            }
            // The editor is built first so that openFiles, which rebuilds into the picker modal,
            // captures the editor as its backdrop.
            if (sourceMode.equals("load_existing")) { buildEditor(); openFiles(); return; }
            if (sourceMode.equals("use_default")) load("default_bank.json");
        }
        if (!modal.isBlank()) { buildModal(); drawnModal = modal; return; }
        drawnModal = "";
        if (editor) {
            buildEditor(); formFlow.finish(field_22793);
            // During a resize rebuild, caret, selection and focus are put back on the recreated
            // fields.
            if (rebuildingResize) restoreResizeFocus();
        } else { prepareRuntimeLayout(); buildRuntime(); }
    }

    /**
     * Every bank string comes from the "dochi.bank." translation namespace.
     */
    private static class_2561 text(String key, Object... args) {
        return DochiGameEditorText.translatable("dochi.bank." + key, args);
    }

    private static String tr(String key, Object... args) {
        return text(key, args).getString();
    }

    /**
     * Rows flagged nameTranslationKey hold a translation key in name. The shown name is that key
     * translated, not the raw text.
     */
    private static String rowName(JsonObject row) {
        String name = BankDefinition.text(row, "name", tr("unnamed"));
        return BankDefinition.flag(row, "nameTranslationKey", false)
                ? DochiGameEditorText.translatable(name).getString() : name;
    }

    /**
     * Layout works in a virtual 960×540 space. scale() maps it to the real window, and mouse input
     * is divided by the same factor.
     */
    private int ew() { return EditorScale.editorWidth(field_22789, scale(), 960); }
    private int eh() { return EditorScale.editorHeight(field_22790, scale(), 540); }
    private double scale() { return EditorScale.renderScale(field_22789, field_22790, 960, 540); }

    @Override protected boolean recordsNavigationOnAdded() { return editor; }

    /**
     * Window resize. For an unmodal editor, field input is saved before the rebuild and restored
     * after it. The finally block always resets the resize flag and the saved state.
     */
    @Override public void method_25410(class_310 client, int w, int h) {
        boolean retain = editor && modal.isBlank(); if (retain) rememberResizeInputs(); rebuildingResize = retain;
        try { super.method_25410(client, w, h); if (retain) restoreResizeFocus(); } finally { rebuildingResize = false; resizeInputs.clear(); }
    }
    private int middleX() { return 24 + leftPanelWidth + 8; }
    private int rightX() { return middleX() + middlePanelWidth + 8; }
    private int rightWidth() { return ew() - 24 - rightX(); }
    /**
     * Keeps the right panel at least 360 wide. With ew() 960, total is 912, left may range
     * 144–356, and with left 168 the middle may range 180–368. The right width is then ew() − 64 −
     * left − middle, here 960 − 64 − 168 − 368 = 360.
     */
    private void clampPanels() {
        int total = ew() - 48;
        leftPanelWidth = Math.max(144, Math.min(leftPanelWidth, total - 180 - 360 - 16));
        middlePanelWidth = Math.max(180, Math.min(middlePanelWidth, total - leftPanelWidth - 360 - 16));
    }
    /**
     * Editor labels outside a modal join the form flow, which may move them. The callback writes
     * the placed rectangle back into the label.
     */
    private void label(int x, int y, int w, String value) {
        Label l = new Label(x, y, w, value); labels.add(l);
        if (editor && modal.isBlank()) {
            int h = EditorLabelUi.height(field_22793, DochiGameEditorText.literal(value), w);
            formFlow.add(l, x, y, w, h, h, value, true,
                    rect -> { l.x = rect.x(); l.y = rect.y(); l.w = rect.width(); });
        }
    }
    /**
     * Captions skip the form flow and are drawn as fixed control-style text.
     */
    private void caption(int x, int y, int w, String value) { Label l = new Label(x, y, w, value); l.control = true; labels.add(l); }
    /**
     * Registers a 20-high widget with the form flow in an unmodal editor. The callback moves the
     * widget to wherever the flow places it. Other widgets stay where they were created.
     */
    private <T extends class_339> T formWidget(T widget, int x, int y, int w) {
        if (editor && modal.isBlank()) formFlow.add(widget, x, y, w, 20, 20, "", false,
                rect -> EditorOwnerFormFlow.widget(widget, rect));
        return widget;
    }
    private class_4185 button(int x, int y, String key, Runnable run) {
        return buttonText(x, y, tr(key), ShopEditorControls.Kind.ACTION, () -> false, run);
    }

    /**
     * Width is caption plus 20, at least 24, capped so the button ends 20 from the right edge.
     * Switches get 36 more for the knob. Every press is ignored while pending.
     */
    private class_4185 buttonText(int x, int y, String caption, ShopEditorControls.Kind kind,
            BooleanSupplier state, Runnable run) {
        int w = Math.min(ew() - x - 20, Math.max(24, field_22793.method_1727(caption) + 20));
        if (kind == ShopEditorControls.Kind.SWITCH) w += 36;
        return formWidget((class_4185) method_37063(ShopEditorControls.create(x, y, w, caption, kind, state,
                b -> { if (!pending) run.run(); })), x, y, w);
    }

    /**
     * Same press guard as buttonText, but with a width given by the caller.
     */
    private class_4185 fixed(int x, int y, int w, String caption, ShopEditorControls.Kind kind,
            BooleanSupplier state, Runnable run) {
        // Toolbar icons on the top row are drawn as toolbar tools instead of regular buttons.
        if (kind == ShopEditorControls.Kind.ICON && y == 16) return tool(x, y, w, caption,
                b -> { if (!pending) run.run(); });
        return formWidget((class_4185) method_37063(ShopEditorControls.create(x, y, w, caption, kind, state,
                b -> { if (!pending) run.run(); })), x, y, w);
    }

    /**
     * Invisible hit area that drawTools paints as a toolbar button with a tooltip. It is kept in
     * tools so the backdrop copy can redraw it.
     */
    private class_4185 tool(int x, int y, int w, String caption, class_4185.class_4241 press) {
        class_4185 b = method_37063(new InvisibleButton(x, y, w, 20, press));
        b.method_25355(DochiGameEditorText.literal(caption));
        tools.add(new Tool(x, y, w, caption, b));
        return b;
    }
    /**
     * Text boxes hold at most 256 characters. The responder only sees typed text, and values reach
     * the JSON only through flush.
     */
    private EditorTextField input(int x, int y, int w, String value, Consumer<String> responder) {
        EditorTextField box = method_37063(new EditorTextField(field_22793, x, y, w, 20, text("value")));
        box.limit(256); box.value(value); box.responder(responder);
        return formWidget(box, x, y, w);
    }

    private int formX() { return rightX() + 8; }
    private int formWidth() { return rightWidth() - 24; }

    /**
     * Lays out one label/control row at formCursor. At form width 420 or more the label sits left:
     * with w = 468 it is min(200, 205) = 200 wide and the control gets x + 210 and width 258.
     * Narrower forms put the label above the control.
     */
    private Area formRow(String name) {
        int x = formX();
        int w = formWidth();
        int labelW = w >= 420 ? Math.min(200, w * 44 / 100) : w;
        int h = EditorLabelUi.height(field_22793, DochiGameEditorText.literal(name), labelW);
        int y = formCursor;
        if (w >= 420) {
            label(x, y + Math.max(0, (20 - h) / 2), labelW, name);
            // The side-by-side row advances by its taller part plus a 12 gap. The stacked row
            // below advances by label height plus 4 plus 32.
            formCursor += Math.max(20, h) + 12;
            return new Area(x + labelW + 10, y, w - labelW - 10, 20);
        }
        label(x, y, w, name);
        y += h + 4;
        formCursor = y + 32;
        return new Area(x, y, w, 20);
    }

    /**
     * Creates one text field bound to obj[key] and registers it for flush. The row argument is not
     * used by the layout.
     */
    private void field(JsonObject obj, String key, String type, int row) {
        Area a = formRow(tr("field." + key));
        String value = key.equals("name") ? rowName(obj) : BankDefinition.text(obj, key, "");
        // Keys ending in Bps are shown as percentages: stored "250" becomes "2.5". A blank value
        // shows "0", and the field is flushed as a percent.
        if (key.endsWith("Bps")) {
            value = new BigDecimal(value.isBlank() ? "0" : value).movePointLeft(2).stripTrailingZeros().toPlainString();
            type = "percent";
        }
        InputState retained = resizeInputs.getOrDefault(obj, Map.of()).get(key);
        // A resize rebuild shows the text the user had typed instead of the stored value, because
        // nothing was flushed before the rebuild.
        if (rebuildingResize && retained != null) value = retained.value;
        // Number and percent boxes are at most 144 wide and name at most 256. The gui field leaves
        // 32 for its 24-wide search button plus an 8 gap.
        int available = a.w - (key.equals("gui") ? 32 : 0);
        int w = Math.min(available, !type.equals("number") && !type.equals("percent")
                ? key.equals("name") ? 256 : available : 144);
        EditorTextField box = input(a.x, a.y, w, value, v -> dirty = true);
        fields.add(new Field(box, obj, key, type));
        if (key.equals("gui")) fixed(a.x + w + 8, a.y, 24, "\ud83d\udd0d",
                ShopEditorControls.Kind.ACTION, () -> false, () -> {
            // The picker lists the gui files known from the last list response. Choosing one
            // writes it straight into the JSON and marks the draft dirty.
            if (flush()) openPicker(guiFiles.stream().map(p -> new Option(p, p)).toList(),
                    p -> { obj.addProperty(key, p); dirty = true; });
        });
    }

    /**
     * Switch rows take a fixed 32 of vertical space. A toggle flushes first, flips the flag with
     * false as its default, then rebuilds to show the new state.
     */
    private void toggle(JsonObject obj, String key, int row) {
        int y = formCursor;
        formCursor += 32;
        String name = tr("field." + key);
        fixed(formX(), y, Math.min(formWidth(), field_22793.method_1727(name) + 52), name,
                ShopEditorControls.Kind.SWITCH, () -> BankDefinition.flag(obj, key, false), () -> {
            if (flush()) { obj.addProperty(key, !BankDefinition.flag(obj, key, false)); dirty = true; method_25426(); }
        });
    }

    private static String clockName(BankClock mode) {
        return tr("timeMode." + mode.id());
    }

    /**
     * Inserts a default timeMode when missing: "inherit" for products, the real-ticks id for the
     * bank. It then shows a hint for the clock the definition actually resolves, so an inheriting
     * product shows the bank's clock hint.
     */
    private void clockSelector(JsonObject obj, boolean product) {
        if (!obj.has("timeMode")) obj.addProperty("timeMode",
                product ? "inherit" : BankClock.REAL_TICKS.id());
        List<Option> values = new ArrayList<>();
        if (product) values.add(new Option("inherit", tr("timeMode.inherit")));
        for (BankClock mode : BankClock.values())
            values.add(new Option(mode.id(), clockName(mode)));
        selector(obj, "timeMode", values, 0);
        BankClock resolved = product ? draft.clock(obj) : draft.clock();
        String hint = tr("timeMode." + resolved.id() + ".hint");
        label(formX(), formCursor, formWidth(), hint);
        formCursor += EditorLabelUi.height(field_22793, DochiGameEditorText.literal(hint), formWidth()) + 12;
    }

    /**
     * Shows the current option name as a button. An id with no matching option is shown raw, or as
     * "none" when blank. The width fits the widest option plus 24, at least 64.
     */
    private void selector(JsonObject obj, String key, List<Option> values, int row) {
        Area a = formRow(tr("field." + key));
        String id = BankDefinition.text(obj, key, "");
        String name = values.stream().filter(o -> o.id.equals(id)).map(Option::name).findFirst()
                .orElse(id.isBlank() ? tr("none") : id);
        int measured = Math.max(field_22793.method_1727(name),
                values.stream().mapToInt(v -> field_22793.method_1727(v.name)).max().orElse(0)) + 24;
        fixed(a.x, a.y, Math.min(a.w, Math.max(64, measured)), name,
                ShopEditorControls.Kind.ACTION, () -> false, () -> {
            if (flush()) openPicker(values, v -> { obj.addProperty(key, v); dirty = true; });
        });
    }

    /**
     * Writes every field box into its JSON owner. All values are parsed first, so one bad value
     * leaves the JSON untouched and returns false with the invalid status. Percent "2.5" stores
     * 250, while "2.555" fails the exact long conversion. Number boxes store the plain BigDecimal
     * as a JSON number.
     */
    private boolean flush() {
        try {
            List<JsonElement> values = new ArrayList<>();
            for (Field f : fields) {
                String v = f.box.value();
                values.add(f.type.equals("percent") ? new JsonPrimitive(new BigDecimal(v).movePointRight(2).longValueExact())
                        : f.type.equals("number") ? JsonParser.parseString(new BigDecimal(v).toPlainString()) : new JsonPrimitive(v));
            }
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                // A translated name is kept as a key while the box still shows its translation.
                // Any edit drops the flag and stores the literal text.
                if (f.key.equals("name") && BankDefinition.flag(
                        f.owner, "nameTranslationKey", false)) {
                    if (f.box.value().equals(rowName(f.owner))) continue;
                    f.owner.remove("nameTranslationKey");
                }
                f.owner.add(f.key, values.get(i));
            }
            return true;
        } catch (RuntimeException invalid) { status = tr("error.invalid"); return false; }
    }

    /**
     * Switching section flushes first, then resets the row selection and checks so that indexes
     * from the old section are not reused.
     */
    private void switchSection(String next) { if (flush()) { section = next; selected = 0; checked.clear(); method_25426(); } }

    /**
     * Builds the toolbar, the section tabs, the middle list and the right-hand form for the
     * selected row. The basic section is a plain form, currencies edits the shared acceptance
     * list, and the products and tiers sections are row lists with bulk actions.
     */
    private void buildEditor() {
        EditorNavigationButtons.addChecked(this, this::tool, this::flush, 16, 16);
        fixed(68, 16, 20, DochiGameEditorText.translate("dochi.editor.button.editors"),
                ShopEditorControls.Kind.ICON, () -> false, () -> { if (flush()) EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, DialogueDocument.empty())); });
        fixed(94, 16, 20, DochiGameEditorText.translate("dochi.editor.button.create_new"),
                ShopEditorControls.Kind.ICON, () -> false, () -> discard("new"));
        fixed(120, 16, 20, DochiGameEditorText.translate("dochi.editor.button.load"),
                ShopEditorControls.Kind.ICON, () -> false, () -> { if (flush()) openFiles(); });
        fixed(146, 16, 20, DochiGameEditorText.translate("dochi.editor.button.save"),
                ShopEditorControls.Kind.ICON, () -> false, () -> save(false));
        fixed(172, 16, 20, DochiGameEditorText.translate("dochi.editor.button.save_as"),
                ShopEditorControls.Kind.ICON, () -> false, () -> save(true));
        fixed(198, 16, 20, DochiGameEditorText.translate("dochi.editor.button.reset"),
                ShopEditorControls.Kind.ICON, () -> false, () -> discard("reset"));
        // Apply saves and then binds this bank to the entity. It is disabled when the editor has
        // no entity id.
        button(250, 16, "apply", () -> { bindAfterSave = true; save(false); }).field_22763 = entityId >= 0;
        int y = 68;
        for (String s : List.of("basic", "currencies", "products", "tiers")) {
            fixed(32, y, leftPanelWidth - 16, tr("section." + s),
                    ShopEditorControls.Kind.TAB, () -> section.equals(s), () -> switchSection(s)); y += 30;
        }
        int mx = middleX() + 8, mw = middlePanelWidth - 24, rx = formX(), rw = formWidth();
        label(32, 244, leftPanelWidth - 16, tr("editorHelp"));
        caption(mx, 64, mw, BankDefinition.text(draft.root(), "name", tr("title")));
        caption(rx, 64, rw, tr("section." + section));
        JsonObject root = draft.root();
        if (section.equals("basic")) {
            field(root, "name", "text", 0); selector(root, "relationGroup", groups, 1); field(root, "balanceLimit", "number", 2);
            toggle(root, "savingsEnabled", 3); clockSelector(root, false);
            field(root, "savingsRateBps", "number", 4); field(root, "periodSeconds", "number", 5); toggle(root, "compound", 6); toggle(root, "enabled", 7);
            field(root, "gui", "text", 8);
            label(mx, 104, mw, tr("interestHelp"));
            int noteH = EditorLabelUi.height(field_22793, text("interestHelp"), mw);
            button(mx, 116 + noteH, "guiMaker", () -> { if (flush()) EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, DialogueDocument.empty(), "bank")); });
            return;
        }
        if (section.equals("currencies")) {
            // The currency section lists every known currency. The switch edits only the shared
            // settings, never the bank definition.
            options = currencies; list.entries(options.stream().map(o -> List.of(DochiGameEditorText.literal(o.name))).toList()); list.checkedRows(null);
            list.bounds(field_22793, mx, 104, mw, eh() - 162);
            if (!currencies.isEmpty()) {
                selected = Math.min(selected, currencies.size() - 1); var c = currencies.get(selected); label(rx, 108, rw, c.name);
                int cy = 120 + EditorLabelUi.height(field_22793, DochiGameEditorText.literal(c.name), rw);
                fixed(rx, cy, Math.min(rw, field_22793.method_1727(tr("accepted")) + 52), tr("accepted"),
                        ShopEditorControls.Kind.SWITCH, () -> sharedAccepts(c.id), () -> { if (flush()) {
                    // Rebuilds the accepted array without this id and appends it again only if it
                    // was missing, which toggles membership. Both dirty flags are set so the next
                    // quick save stores the settings first.
                    JsonArray a = BankDefinition.array(sharedMoney, "currencies"); JsonArray b = new JsonArray();
                    for (JsonElement e : a) if (!e.getAsString().equals(c.id)) b.add(e);
                    // Disabled until the shared settings have been loaded, so a toggle cannot
                    // overwrite settings that are still unknown.
                    if (!sharedAccepts(c.id)) b.add(c.id); sharedMoney.add("currencies", b); sharedDirty = true; dirty = true; method_25426(); } }).field_22763 = sharedLoaded;
                label(rx, cy + 40, rw, tr("sharedCurrencyHelp"));
            } else label(rx, 108, rw, tr("noCurrencies")); return;
        }
        List<JsonObject> rows = draft.rows(section);
        int ax = mx, ay = 94;
        button(ax, ay, "add", this::addRow); ax += field_22793.method_1727(tr("add")) + 26;
        int deleteW = field_22793.method_1727(tr("delete")) + 20;
        if (ax + deleteW > mx + mw) { ax = mx; ay += 26; }
        button(ax, ay, "delete", () -> { if (flush() && !checked.isEmpty()) { modal = "delete"; method_25426(); } }).field_22763 = !checked.isEmpty();
        ax += deleteW + 6;
        int allW = field_22793.method_1727(tr("all")) + 30;
        if (ax + allW > mx + mw) { ax = mx; ay += 26; }
        // The all checkbox is on only when rows exist and all are checked. Pressing it clears all
        // checks if all are checked, otherwise checks every row.
        fixed(ax, ay, allW, tr("all"), ShopEditorControls.Kind.CHECKBOX, () -> !rows.isEmpty() && checked.containsAll(rows), () -> { if (!flush()) return; if (checked.containsAll(rows)) checked.clear(); else checked.addAll(rows); method_25426(); });
        ax += allW + 6;
        if (section.equals("products")) {
            int presetsW = field_22793.method_1727(tr("builtInSet")) + 20;
            if (ax + presetsW > mx + mw) { ax = mx; ay += 26; }
            button(ax, ay, "builtInSet", this::addBuiltInSet);
        }
        int listY = ay + 28;
        // The list starts 28 below the last button row, so wrapped buttons push it down.
        list.checkedRows(i -> i < rows.size() && checked.contains(rows.get(i))); list.entries(rows.stream().map(r -> List.of(DochiGameEditorText.literal(rowName(r)))).toList()); list.bounds(field_22793, mx, listY, mw, eh() - listY - 58);
        if (rows.isEmpty()) { label(rx, 108, rw, tr("empty")); return; }
        // The selection is clamped because deletes can shrink the row list under it.
        selected = Math.min(selected, rows.size() - 1); JsonObject row = rows.get(selected); field(row, "name", "text", 0);
        if (section.equals("products")) {
            // Products may use "*", meaning any shared currency, or one of the currencies the
            // shared settings accept.
            List<Option> money = new ArrayList<>(); money.add(new Option("*", tr("allSharedCurrencies"))); money.addAll(accepted());
            selector(row, "currency", money, 1); clockSelector(row, true); field(row, "rateBps", "number", 2); field(row, "periodSeconds", "number", 3); field(row, "periods", "number", 4);
            field(row, "minScore", "number", 5); toggle(row, "compound", 6); toggle(row, "relationRate", 7);
            selector(row, "earlyExit", List.of(new Option("accrued", tr("accrued")), new Option("principal", tr("principal")), new Option("blocked", tr("blocked"))), 8);
            label(rx, formCursor + 4, rw, tr("productHelp"));
        } else { field(row, "minScore", "number", 1); field(row, "interestAdjustmentBps", "number", 2); toggle(row, "allowed", 3); label(rx, formCursor + 4, rw, tr("tierHelp")); }
    }

    private boolean sharedAccepts(String id) {
        for (JsonElement e : BankDefinition.array(sharedMoney, "currencies")) if (id.equals(e.getAsString())) return true;
        return false;
    }

    private List<Option> accepted() { return currencies.stream().filter(c -> sharedAccepts(c.id)).toList(); }

    /**
     * Appends built-in products whose preset tag is not already present and gives each a random
     * id. The array is capped at 64 rows, and hitting the cap stops adding and shows the limit
     * error.
     */
    private void addBuiltInSet() {
        if (!flush()) return;
        JsonArray rows = BankDefinition.array(draft.root(), "products");
        Set<String> presets = new HashSet<>();
        for (JsonElement e : rows) presets.add(BankDefinition.text(e.getAsJsonObject(), "preset", ""));
        int added = 0;
        boolean limited = false;
        for (JsonElement e : BankDefinition.builtInProducts()) {
            JsonObject row = e.getAsJsonObject();
            if (presets.contains(BankDefinition.text(row, "preset", ""))) continue;
            if (rows.size() >= 64) { status = tr("error.limit"); limited = true; break; }
            row.addProperty("id", UUID.randomUUID().toString());
            rows.add(row);
            added++;
        }
        if (added > 0) dirty = true;
        // The count is reported even when nothing was added, unless the limit was reported.
        if (!limited) status = tr("presetsAdded", added);
        method_25426();
    }

    /**
     * Appends a row with defaults for the current section and selects it. The array is capped at
     * 64 rows.
     */
    private void addRow() { if (!flush()) return; JsonArray array = BankDefinition.array(draft.root(), section); if (array.size() >= 64) { status = tr("error.limit"); return; } JsonObject r = new JsonObject(); r.addProperty("id", UUID.randomUUID().toString()); r.addProperty("name", tr("section." + section));
        // Products default to any shared currency, an inherited clock, 100 bps per 86400-second
        // period for 7 periods, compound and relation-adjusted rates, and accrued early exit.
        // Tiers default to score 1000, no adjustment, and allowed.
        if (section.equals("products")) { r.addProperty("currency", "*"); r.addProperty("timeMode", "inherit"); r.addProperty("rateBps", 100); r.addProperty("periodSeconds", 86400); r.addProperty("periods", 7); r.addProperty("minScore", -1000000); r.addProperty("compound", true); r.addProperty("relationRate", true); r.addProperty("earlyExit", "accrued"); }
        else { r.addProperty("minScore", 1000); r.addProperty("interestAdjustmentBps", 0); r.addProperty("allowed", true); }
        array.add(r); selected = array.size() - 1; dirty = true; method_25426();
    }
    private boolean filePicker;
    /**
     * Opens the search picker. The select button stays disabled until a row is clicked. choose
     * receives the chosen id.
     */
    private void openPicker(List<Option> values, Consumer<String> callback) {
        filePicker = false; options = values; choose = callback; query = ""; selectedOption = ""; optionSelected = false; picker.reset(); modal = "picker"; method_25426();
    }
    /**
     * Asks for a fresh file list so the open picker can refresh when it arrives. filePicker is set
     * after openPicker because openPicker clears it.
     */
    private void openFiles() {
        pipeline.requestList("bank");
        openPicker(files.stream().map(p -> new Option(p, p)).toList(), p -> {
        // With unsaved changes the chosen file is kept in selectedOption and a load_confirm modal
        // asks first. The picker's select handler then rebuilds into that modal.
        if (!dirty) load(p); else { selectedOption = p; modal = "load_confirm"; } });
        filePicker = true;
    }
    private void load(String p) { pending = true; loadRequest = pipeline.requestLoad("bank", p); }
    /**
     * Flushes, then asks for confirmation through the modal named by next when the draft is dirty,
     * or applies next at once.
     */
    private void discard(String next) { if (!flush()) return; if (dirty) { modal = next; method_25426(); } else reset(next); }
    /**
     * Applies a confirmed discard. Every value other than delete first reverts the shared
     * settings. new, reset and load_confirm then use their own branches, delete removes the
     * checked rows, and any other value, such as close, closes the screen.
     */
    private void reset(String next) {
        if (!next.equals("delete")) { sharedMoney = sharedSaved.deepCopy(); sharedDirty = false; }
        if (next.equals("new")) { draft = BankDefinition.defaults(); path = ""; saved = draft.root().deepCopy(); }
        else if (next.equals("reset")) draft = new BankDefinition(saved);
        else if (next.equals("load_confirm")) { String p = selectedOption; modal = ""; load(p); return; }
        else if (next.equals("delete")) {
            // Rows are kept in order and matched by identity, so a row equal to a checked one
            // survives.
            JsonArray out = new JsonArray(); for (JsonObject r : draft.rows(section)) if (!checked.contains(r)) out.add(r); draft.root().add(section, out);
            checked.clear(); dirty = true; modal = ""; method_25426(); return;
        } else { dirty = false; modal = ""; method_25419(); return; }
        dirty = false; modal = ""; selected = 0; checked.clear(); method_25426();
    }

    /**
     * Validates the bank and the shared settings before anything is sent. A quick save to a real
     * file is sent at once; otherwise the save-as modal opens.
     */
    private void save(boolean as) {
        if (!flush()) return;
        try { draft.validate(); BankCurrencies.validate(sharedMoney); }
        catch (RuntimeException invalid) {
            bindAfterSave = false; status = tr("error.invalid"); return;
        }
        // default_bank.json is never overwritten; saving it always asks for a new name.
        if (!as && !path.isBlank() && !path.equalsIgnoreCase("default_bank.json")) {
            pending = true;
            // Shared currency settings are saved first; the bank itself is saved once that succeeds.
            if (sharedDirty) {
                sharedSave = pipeline.save("bank_settings", "", sharedMoney.toString()); return;
            }
            // Before sending, the bank is marked as using shared currencies and its own currencies
            // array is removed from the draft.
            draft.root().addProperty("currencyScope", "shared");
            draft.root().remove("currencies"); saveRequest = pipeline.save("bank", path, draft.root().toString()); return;
        }
        // The name box is prefilled with the current path, or with new_bank.json when there is
        // none or it is the default file.
        saveName = !path.isBlank() && !path.equalsIgnoreCase("default_bank.json") ? path : "new_bank.json";
        modal = "save";
        method_25426();
    }

    /**
     * List results replace the cached gui or bank file names. An open file picker is refreshed
     * with the filter kept.
     */
    @Override public void receiveServerJsonList(String kind, List<String> entries) {
        if (kind.equals("gui")) { guiFiles.clear(); guiFiles.addAll(entries); }
        if (kind.equals("bank")) {
            files.clear(); files.addAll(entries); if (modal.equals("picker") && filePicker) { options = files.stream().map(p -> new Option(p, p)).toList(); filter(); }
        }
    }
    @Override public void receiveServerJsonLoadResult(long id, String kind, String p, boolean ok,
            String json, String message) {
        if (kind.equals("bank_settings") && id == sharedLoad) {
            // Loaded settings replace local ones only when there are no local currency edits, and
            // only after they validate.
            if (ok && !sharedDirty) {
                try { JsonObject loaded = JsonParser.parseString(json).getAsJsonObject();
                    BankCurrencies.validate(loaded); sharedMoney = loaded; sharedSaved = loaded.deepCopy(); sharedLoaded = true;
                } catch (RuntimeException bad) { status = tr("error.invalid"); }
            }
            // The rebuild is skipped while the editor is dirty or waiting, because it would drop
            // unflushed field text.
            if (!dirty && !pending) method_25426(); return;
        }
        if (kind.equals("bank") && id == loadRequest) {
            pending = false;
            if (ok) try {
                // After a load, dirty starts from sharedDirty, so unsaved currency edits still
                // count as unsaved changes.
                draft = new BankDefinition(JsonParser.parseString(json).getAsJsonObject()); saved = draft.root().deepCopy(); path = p; dirty = sharedDirty; checked.clear(); selected = 0; status = tr("message.loaded");
            } catch (RuntimeException bad) { status = tr("error.invalid"); }
            else status = tr("error.invalid");
            modal = ""; method_25426(); return;
        }
    }
    @Override public void receiveServerJsonSaveResult(long id, String kind, String p, boolean ok, String message) {
        if (kind.equals("bank_settings") && id == sharedSave) {
            pending = false;
            // Settings saved: the bank save runs next through save. A failure ends the whole chain
            // and cancels close and bind.
            if (ok) { sharedDirty = false; sharedSaved = sharedMoney.deepCopy(); save(false); }
            else { closing = false; bindAfterSave = false; status = tr("error.invalid"); method_25426(); } return;
        }
        if (kind.equals("bank") && id == saveRequest) {
            pending = false;
            if (ok) {
                // Whether the saved bank leaves the screen dirty again depends on sharedDirty.
                saved = draft.root().deepCopy(); dirty = sharedDirty; status = tr("message.saved");
                if (bindAfterSave) { JsonObject body = new JsonObject(); body.addProperty("entityId", entityId); body.addProperty("path", path); BankNetwork.request("bind", body); }
                if (closing) { dirty = false; method_25419(); }
            } else {
                // A failed save under a new name puts back the old bank id and path that were
                // replaced when the new name was chosen.
                if (!rollbackId.isBlank()) { draft.root().addProperty("bankId", rollbackId); path = rollbackPath; }
                closing = false; status = tr("error.invalid");
            }
            rollbackId = ""; rollbackPath = ""; bindAfterSave = false; modal = ""; method_25426(); return;
        }
    }

    /**
     * Case-insensitive substring match with ROOT casing: query "gold" keeps "Gold Coin". The
     * select button is re-enabled only when the chosen id is still visible.
     */
    private void filter() {
        filtered = options.stream().filter(o -> o.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))).toList();
        picker.entries(filtered.stream().map(o -> List.of(DochiGameEditorText.literal(o.name))).toList());
        if (pickerSelect != null) pickerSelect.field_22763 = pickerSelection() >= 0;
    }

    /**
     * Returns the index of the chosen option in the filtered list, or -1 when nothing was clicked
     * or the choice has been filtered out.
     */
    private int pickerSelection() {
        if (!optionSelected) return -1;
        for (int i = 0; i < filtered.size(); i++) {
            if (filtered.get(i).id.equals(selectedOption)) return i;
        }
        return -1;
    }

    /**
     * Builds the active modal. Picker uses the load layout with a search box and list. Save, quote
     * and the discard confirmations share the save-as layout from modalBox.
     */
    private void buildModal() {
        if (modal.equals("picker")) {
            EditorFlyoutUi.LoadLayout box = EditorFlyoutUi.jsonLoadLayout(ew(), eh());
            label(box.titleX(), box.titleY(), box.width() - 32, tr("choose"));
            input(box.searchX(), box.searchY(), box.searchWidth(), query,
                    v -> { query = v; picker.reset(); filter(); });
            filter(); picker.bounds(field_22793, box.listX(), box.listY(), box.listWidth(), box.listHeight());
            pickerSelect = fixed(box.primaryX(), box.footerY(), box.primaryWidth(),
                    tr("select"), ShopEditorControls.Kind.ACTION, () -> false, () -> {
                if (pickerSelection() < 0) return;
                // The modal is cleared before the callback, so a callback that sets a new modal,
                // such as load_confirm, gets that modal built by the rebuild.
                String id = selectedOption; modal = ""; choose.accept(id); method_25426();
            });
            pickerSelect.field_22763 = pickerSelection() >= 0;
            fixed(box.cancelX(), box.footerY(), box.cancelWidth(), tr("cancel"),
                    ShopEditorControls.Kind.ACTION, () -> false, () -> { modal = ""; method_25426(); });
        } else {
            EditorFlyoutUi.SaveAsLayout box = modalBox();
            label(box.titleX(), box.titleY(), box.width() - 36,
                    tr(modal.equals("save") ? "save" : "confirm"));
            if (modal.equals("save")) {
                nameBox = input(box.nameX(), box.nameY(), box.nameWidth(), saveName, v -> saveName = v);
                button(box.primaryX(), box.footerY(), "save", () -> {
                    String p = nameBox.value().trim();
                    // Names may use letters, digits, _, / and -, with an optional .json, and may
                    // not contain "..". For example, "shops/bank" is saved as "shops/bank.json".
                    if (!p.matches("[a-zA-Z0-9_/-]+(?:\\.json)?") || p.contains("..")) {
                        status = tr("error.invalid"); return;
                    }
                    p = p.endsWith(".json") ? p : p + ".json";
                    String destination = p;
                    // default_bank.json is always refused. Another existing file is refused unless
                    // it is the current path, compared without case.
                    if (p.equalsIgnoreCase("default_bank.json") || !path.equalsIgnoreCase(p)
                            && files.stream().anyMatch(f -> f.equalsIgnoreCase(destination))) {
                        status = tr("error.exists"); return;
                    }
                    // Saving under a new name gets a fresh bank id; the old one is restored if the save fails.
                    if (!path.isBlank() && !path.equalsIgnoreCase(p)) {
                        rollbackId = draft.id(); rollbackPath = path;
                        draft.root().addProperty("bankId", UUID.randomUUID().toString());
                    }
                    // With the path set, save(false) takes the quick save branch unless the name
                    // is the default file.
                    path = p; modal = ""; save(false);
                });
            } else if (modal.equals("quote")) {
                int y = box.y() + 44;
                for (String line : quoteLines()) {
                    label(box.x() + 18, y, box.width() - 36, line);
                    y += EditorLabelUi.height(field_22793, DochiGameEditorText.literal(line), box.width() - 36) + 8;
                }
                // Confirm sends the session id with the quote token from the preview. The reply
                // arrives through receive as a message or an error.
                button(box.primaryX(), box.footerY(), "confirm", () -> {
                    JsonObject r = sessionRequest(); r.addProperty("token", quoteToken);
                    pending = true; BankNetwork.request("confirm", r);
                });
            } else {
                label(box.x() + 18, box.y() + 48, box.width() - 36, tr("discardHelp"));
                // Discard applies the pending action named by the modal itself, such as new,
                // reset, delete, load_confirm or close.
                button(box.primaryX(), box.footerY(), "discard", () -> { String next = modal; reset(next); });
                // Only the close confirmation offers save. closing makes a successful save finish
                // closing the screen.
                if (modal.equals("close")) button(box.primaryX() - 108, box.footerY(), "save", () -> { closing = true; modal = ""; save(false); });
            }
            // Cancel clears the modal and any close or bind intent left by it.
            button(box.cancelX(), box.footerY(), "cancel", () -> { modal = ""; closing = false; bindAfterSave = false; method_25426(); });
        }
    }
    /**
     * Builds the text lines of the quote from the preview. The framed runtime uses the player
     * wording; otherwise a summary, balance change and interest line are shown, with percents from
     * bps, for example 250 → "2.5".
     */
    private List<String> quoteLines() {
        if (framedRuntime()) return playerQuoteLines();
        List<String> lines = new ArrayList<>();
        lines.add(tr("quoteSummary", BankDefinition.text(preview, "amount", ""), moneyName(BankDefinition.text(preview, "currency", "")), BankDefinition.text(preview, "receive", ""), moneyName(BankDefinition.text(preview, "to", ""))));
        lines.add(tr("quoteBalance", BankDefinition.text(preview, "before", ""), BankDefinition.text(preview, "after", "")));
        if (preview.has("rateBps")) {
            lines.add(tr("quoteInterest", new BigDecimal(BankDefinition.text(preview, "rateBps", "0")).movePointLeft(2).stripTrailingZeros().toPlainString(), BankDefinition.text(preview, "periodSeconds", ""), BankDefinition.text(preview, "periods", ""), clockName(BankClock.parse(BankDefinition.text(preview, "timeMode", "real_ticks")))));
        } else if (preview.has("savingsRateBps")) {
            lines.add(tr("accountInterest", new BigDecimal(BankDefinition.text(preview, "savingsRateBps", "0")).movePointLeft(2).stripTrailingZeros().toPlainString(), BankDefinition.text(preview, "savingsPeriodSeconds", ""), clockName(BankClock.parse(BankDefinition.text(preview, "savingsTimeMode", "real_ticks")))));
        }
        if (BankDefinition.text(preview, "action", "").equals("redeem")) {
            lines.add(tr("redemptionQuoteTime"));
        }
        return lines;
    }
    /**
     * Picks the largest unit that divides evenly: 172800 gives 2 days, 7200 gives 2 hours, 90
     * gives 90 seconds. Negative input is clamped, and 0 shows as 0 seconds.
     */
    private String playerDuration(long seconds) {
        seconds = Math.max(0L, seconds);
        if (seconds > 0L && seconds % 86400L == 0L) return tr("player.days", seconds / 86400L);
        if (seconds > 0L && seconds % 3600L == 0L) return tr("player.hours", seconds / 3600L);
        if (seconds > 0L && seconds % 60L == 0L) return tr("player.minutes", seconds / 60L);
        return tr("player.seconds", seconds);
    }

    /**
     * A single period shows one duration. Repeated periods add the total: period 86400 with 7
     * periods shows 1 day and 604800, so 7 days. multiplyExact throws on overflow.
     */
    private String playerRate(long rate, long period, long count) {
        return count == 1L
                ? tr("player.rateTerm", percent(rate), playerDuration(period))
                : tr("player.rateTermRepeat", percent(rate),
                playerDuration(period), playerDuration(Math.multiplyExact(period, count)));
    }

    /**
     * Player wording depends on the previewed action. Subscribe shows the maturity payout and term
     * rate. Redeem shows the current payout and earnings. Other actions show the account rate only
     * when it is nonzero.
     */
    private List<String> playerQuoteLines() {
        List<String> lines = new ArrayList<>();
        String op = BankDefinition.text(preview, "action", action);
        String name = moneyName(BankDefinition.text(preview, "currency", currency));
        long amount = BankDefinition.number(preview, "amount", 0L);
        long receive = BankDefinition.number(preview, "receive", 0L);
        lines.add(tr("player.quote." + op, amount, name));
        if (op.equals("subscribe")) lines.add(tr("player.maturityPayout", receive, name));
        if (op.equals("redeem")) {
            lines.add(tr("player.currentPayout", receive, name));
            // Earnings are the payout minus the amount, so a payout of 1050 on 1000 shows 50.
            lines.add(tr("player.earned", receive - amount, name));
        }
        lines.add(tr("quoteBalance", BankDefinition.text(preview, "before", ""), BankDefinition.text(preview, "after", "")));
        if (op.equals("subscribe")) {
            lines.add(playerRate(BankDefinition.number(preview, "rateBps", 0L),
                    BankDefinition.number(preview, "periodSeconds", 86400L),
                    BankDefinition.number(preview, "periods", 1L)) + " · "
                    + tr("player.clock." + BankDefinition.text(preview, "timeMode", "real_ticks")));
        } else if (!op.equals("redeem") && BankDefinition.number(preview, "savingsRateBps", 0L) != 0L) {
            lines.add(tr("player.accountRate",
                    percent(BankDefinition.number(preview, "savingsRateBps", 0L)),
                    playerDuration(BankDefinition.number(preview, "savingsPeriodSeconds", 86400L))));
        }
        return lines;
    }

    /**
     * The quote modal is sized to its text. Framed runtime centres a box up to 480 wide in the
     * frame region. Otherwise the standard box grows to fit.
     */
    private EditorFlyoutUi.SaveAsLayout modalBox() {
        EditorFlyoutUi.SaveAsLayout b = EditorFlyoutUi.jsonSaveAsLayout(ew(), eh());
        if (modal.equals("quote") && preview != null) {
            if (framedRuntime()) {
                Area frame = area("bank_frame", 480, 380);
                int width = Math.min(480, frame.w - 48);
                int content = 0;
                for (String line : quoteLines()) content += EditorLabelUi.height(
                        field_22793, DochiGameEditorText.literal(line), width - 36) + 8;
                // Height is the text height plus 84 for title and buttons, at least 144, and stays
                // 32 short of the frame height.
                int height = Math.min(frame.h - 32, Math.max(144, content + 84));
                int x = frame.x + (frame.w - width) / 2;
                int y = frame.y + (frame.h - height) / 2;
                int confirmW = field_22793.method_1727(tr("confirm")) + 20;
                int cancelW = field_22793.method_1727(tr("cancel")) + 20;
                int cancelX = x + width - 18 - cancelW;
                return new EditorFlyoutUi.SaveAsLayout(x, y, width, height,
                        x + 18, y + 14, x + 18, y + 44, x + 18, y + 58, width - 36, 20,
                        x + 18, y + 84, x + 18, y + 100, width - 36,
                        cancelX - 8 - confirmW, cancelX, y + height - 34,
                        confirmW, cancelW, 20);
            }
            int content = 0;
            for (String line : quoteLines())
                content += EditorLabelUi.height(field_22793, DochiGameEditorText.literal(line), b.width() - 36) + 8;
            // Growth is capped at screen height minus 16. Half of it shifts the box up so it grows
            // in both directions, and the footer moves down by the rest.
            int extra = Math.max(0, Math.min(eh() - 16, content + 92) - b.height());
            int dy = -extra / 2;
            return new EditorFlyoutUi.SaveAsLayout(b.x(), b.y() + dy, b.width(), b.height() + extra,
                    b.titleX(), b.titleY() + dy, b.nameLabelX(), b.nameLabelY() + dy,
                    b.nameX(), b.nameY() + dy, b.nameWidth(), b.nameHeight(), b.pathLabelX(),
                    b.pathLabelY() + dy, b.pathX(), b.pathY() + dy, b.pathWidth(),
                    b.primaryX(), b.cancelX(), b.footerY() + dy + extra, b.primaryWidth(),
                    b.cancelWidth(), b.buttonHeight());
        }
        return b;
    }

    /**
     * Every runtime request carries the session id from the snapshot.
     */
    private JsonObject sessionRequest() { JsonObject r = new JsonObject(); r.addProperty("session", BankDefinition.text(snapshot, "session", "")); return r; }
    /**
     * Looks up the display name of a cash row, falling back to the id when the row is missing.
     */
    private String moneyName(String id) { for (JsonElement e : BankDefinition.array(snapshot, "cash")) { JsonObject row = e.getAsJsonObject(); if (BankDefinition.text(row, "id", "").equals(id)) return BankDefinition.text(row, "name", id); } return id; }

    /**
     * Takes the layout from the snapshot or from the defaults and sets the four stage "None" flags
     * only when absent. Stage fills therefore stay off unless the layout turns them on. The result
     * is compiled and the profile is scaled to the window.
     */
    private void prepareRuntimeLayout() {
        runtimeGui = BankGuiLayout.upgradeDefault(snapshot.has("gui")
                ? snapshot.getAsJsonObject("gui") : BankGuiLayout.defaults());
        UiRenderProfile.ensureDefaultSprite(runtimeGui);
        JsonObject stage = runtimeGui.has("stage")
                ? runtimeGui.getAsJsonObject("stage") : new JsonObject();
        for (String key : List.of("screenBackdropColorNone", "backgroundColorNone",
                "backgroundOverlayColorNone", "backgroundFrameNone")) {
            if (!stage.has(key)) stage.addProperty(key, true);
        }
        runtimeGui.add("stage", stage);
        runtimeLayout = LayoutCompiler.compile(runtimeGui);
        runtimeProfile = UiRenderProfile.from(runtimeGui).atScale(scale());
    }

    /**
     * The editor is never framed; only a runtime whose layout asks for a frame is.
     */
    private boolean framedRuntime() { return !editor && BankGuiLayout.framed(runtimeGui); }
    private EditorLabelList activeList() { return framedRuntime() ? financialList : list; }

    /**
     * The stage is centred in the virtual screen and clamped at 0 when wider: a stage 640 wide in
     * 960 starts at 160.
     */
    private int stageX() { return Math.max(0, (ew() - runtimeLayout.stageWidth()) / 2); }
    private int stageY() { return Math.max(0, (eh() - runtimeLayout.stageHeight()) / 2); }

    /**
     * Region size is clamped between the minimum and the screen size, with the minimum taking
     * priority. The position is offset from the stage origin and clamped to keep the region on
     * screen.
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
     * Insets a region by 8 on each side for its contents.
     */
    private Area contentArea(String id, int minW, int minH) {
        Area r = area(id, minW, minH);
        return new Area(r.x() + 8, r.y() + 8, r.w() - 16, r.h() - 16);
    }

    /**
     * Paints the runtime in layers: screen backdrop, stage fill or material, background image,
     * overlay, stage frame, then each visible bank element. The framed layout adds dividers and
     * the teller portrait.
     */
    private void drawRuntimeSurface(class_332 g, int mx, int my) {
        if (!runtimeLayout.screenBackdropColorNone()) g.method_25294(0, 0, ew(), eh(),
                runtimeLayout.screenBackdropColor());
        int x = stageX(), y = stageY();
        int w = Math.min(ew(), runtimeLayout.stageWidth());
        int h = Math.min(eh(), runtimeLayout.stageHeight());
        if (!runtimeLayout.backgroundColorNone()) {
            if ("none".equals(runtimeLayout.backgroundMaterial())) {
                GuiSpriteComponentSkin.drawMainSurfaceCenter(g, runtimeProfile, x, y, w, h,
                        runtimeLayout.backgroundColor());
            } else {
                GuiBackgroundRenderer.drawMaterial(g, x, y, w, h,
                        runtimeLayout.backgroundColor(), runtimeLayout.backgroundMaterial());
            }
        }
        if (!runtimeLayout.backgroundImage().isBlank()) {
            class_2960 texture = runtimeImages.texture(runtimeLayout.backgroundImage());
            int[] size = runtimeImages.size(runtimeLayout.backgroundImage());
            if (texture != null) {
                LayoutCrop crop =
                        runtimeLayout.backgroundImageCrop();
                GuiImageAssetLoader.drawFittedWithEffects(g, texture, x, y, w, h, size,
                        crop.enabled(), crop.x(), crop.y(), crop.width(), crop.height(),
                        runtimeLayout.backgroundImageFit(), runtimeLayout.backgroundImageOpacity(),
                        runtimeLayout.backgroundBlur(),
                        runtimeProfile.spritePolicy().coordinateScale());
            }
        }
        if (!runtimeLayout.backgroundOverlayColorNone()) {
            g.method_25294(x, y, x + w, y + h, runtimeLayout.backgroundOverlayColor());
        }
        // A missing flag counts as true here, so the stage frame is drawn only when the layout
        // sets it to false.
        if (!BankDefinition.flag(runtimeGui.getAsJsonObject("stage"),
                "backgroundFrameNone", true)) {
            GuiSpriteComponentSkin.drawMainSurfaceFrame(g, runtimeProfile, x, y, w, h);
        }
        for (CompiledLayoutElement element : runtimeLayout.elements()) {
            if (!BankDefinition.flag(element.source(), "visible", true)) continue;
            // Each known element type has its own minimum size, smaller in the framed layout.
            // Unknown types are skipped.
            Area r = switch (element.type()) {
                case "bank_frame" -> area(element.type(), 480, 380);
                case "bank_teller" -> area(element.type(), 128, 160);
                case "bank_products" -> area(element.type(), 280, 160);
                case "bank_header" -> area(element.type(), framedRuntime() ? 280 : 400,
                        framedRuntime() ? 28 : 80);
                case "bank_accounts" -> area(element.type(), 220, 160);
                case "bank_actions" -> area(element.type(), 140, 150);
                case "bank_transaction" -> area(element.type(), 300, framedRuntime() ? 160 : 190);
                case "bank_help" -> area(element.type(), 240, framedRuntime() ? 16 : 80);
                default -> null;
            };
            if (r == null) continue;
            // The frame first tries sprite parts. A part that is turned off or drew as a sprite
            // counts as done, and only the parts not done are drawn as a plain panel, with colour
            // 0 for the rest.
            if (element.type().equals("bank_frame")) {
                UiRenderProfile profile = runtimeProfile.forComponent(element.source());
                boolean center = element.fillNone() || GuiSpriteComponentSkin.drawMainSurfaceCenter(
                        g, profile, r.x(), r.y(), r.w(), r.h(), element.fillColor());
                boolean border = element.borderNone() || GuiSpriteComponentSkin.drawMainSurfaceFrame(
                        g, profile, r.x(), r.y(), r.w(), r.h());
                if (center && border) continue;
                DrmUiSkinRenderer.drawPanel(g, UiRenderStyle.DRAWING,
                        r.x(), r.y(), r.w(), r.h(), center ? 0 : element.fillColor(),
                        border ? 0 : element.borderColor());
                continue;
            }
            boolean textured = GuiSpriteComponentSkin.drawComponentSurface(
                        g, runtimeProfile.forComponent(element.source()), element.type(),
                        r.x(), r.y(), r.w(), r.h(), element.fillColor(),
                        false, false, !element.fillNone(), !element.borderNone());
            // Other elements get a plain border only when no sprite surface was drawn and the
            // border is enabled.
            if (!textured && !element.borderNone()) {
                DrmUiSkinRenderer.drawPanel(g, UiRenderStyle.DRAWING,
                        r.x(), r.y(), r.w(), r.h(), 0, element.borderColor());
            }
        }
        if (framedRuntime()) {
            for (String id : List.of("bank_products", "bank_transaction")) {
                Area panel = contentArea(id, 280, 160);
                if (BankDefinition.flag(BankGuiLayout.region(runtimeGui, id), "visible", true)) {
                    // The dividers sit 26 below the content top, under the tab row of the products
                    // and transaction panels.
                    DrmUiSkinRenderer.drawDivider(g, runtimeProfile.forComponent(
                            BankGuiLayout.region(runtimeGui, id)),
                            panel.x(), panel.y() + 26, panel.w(), 0xFF685E4B);
                }
            }
            Area portrait = contentArea("bank_teller", 128, 160);
            // The teller model is drawn only once it can be found. buildFramedRuntime shows a
            // loading label until then.
            class_1309 npc = BankTellerPreview.find(snapshot);
            if (npc != null) BankTellerPreview.draw(g, portrait.x() + 12,
                    portrait.y() + 4, portrait.x() + portrait.w() - 12,
                    portrait.y() + portrait.h() - 28, mx, my, npc);
        }
    }

    /**
     * Builds the unframed runtime: header with bank name and customer line, a list of cash
     * accounts, action tabs, the transaction form and a review button that requests a quote.
     */
    private void buildRuntime() {
        if (framedRuntime()) { buildFramedRuntime(); return; }
        Area header = contentArea("bank_header", 400, 80);
        Area accounts = contentArea("bank_accounts", 220, 160);
        Area actions = contentArea("bank_actions", 140, 150);
        Area transaction = contentArea("bank_transaction", 300, 190);
        Area help = contentArea("bank_help", 240, 80);
        JsonObject def = snapshot.getAsJsonObject("definition");
        label(header.x() + 6, header.y() + 8, header.w() - 150, BankDefinition.text(def, "name", tr("title")));
        button(header.x() + header.w() - 104, header.y() + 4, "close", this::method_25419);
        label(header.x() + 6, header.y() + 40, header.w() - 12, tr("customer", BankDefinition.text(def, "relationGroup", tr("none")), BankDefinition.text(snapshot, "tier", ""), BankDefinition.text(snapshot, "score", "0")));
        if (!BankDefinition.flag(snapshot, "relationAvailable", false)) label(help.x(), help.y() + help.h() / 2, help.w(), tr("relationUnavailable"));

        List<Option> cash = new ArrayList<>(); List<List<class_2561>> lines = new ArrayList<>();
        // Each account row shows its name and its bank balance next to its wallet amount.
        // Currencies marked unavailable show the unavailable text instead of a wallet amount.
        for (JsonElement e : BankDefinition.array(snapshot, "cash")) { JsonObject r = e.getAsJsonObject(); cash.add(new Option(BankDefinition.text(r, "id", ""), BankDefinition.text(r, "name", ""))); String wallet = BankDefinition.flag(r, "available", true) ? BankDefinition.text(r, "wallet", "0") : tr("unavailable"); lines.add(List.of(DochiGameEditorText.literal(BankDefinition.text(r, "name", "")), DochiGameEditorText.literal(tr("balances", BankDefinition.text(r, "balance", "0"), wallet)))); }
        options = cash; list.checkedRows(null); list.entries(lines); list.bounds(field_22793, accounts.x(), accounts.y(), accounts.w(), accounts.h());
        // With no currency chosen yet, the first cash row is used.
        if (currency.isBlank() && !cash.isEmpty()) currency = cash.get(0).id;

        int x = actions.x(), y = actions.y();
        for (String op : List.of("deposit", "withdraw", "subscribe", "redeem")) { String selectedAction = op; fixed(x, y, actions.w(), tr("action." + op), ShopEditorControls.Kind.TAB,
                () -> action.equals(selectedAction), () -> { action = selectedAction; target = ""; method_25426(); }); y += 28; }
        int fx = transaction.x(), ty = transaction.y();
        label(fx, ty, transaction.w(), moneyName(currency));
        if (action.equals("redeem")) {
            label(fx, ty + 32, transaction.w(), tr("redeemHelp"));
        } else {
            input(fx, ty + 32, Math.min(220, transaction.w()), amount, v -> amount = v);
            label(fx, ty + 60, transaction.w(), tr("amountHelp"));
        }
        // Subscribe offers the definition's products and redeem offers the snapshot's contract
        // terms. Only rows in the chosen currency or "*" are listed, each labelled with its
        // resolved clock.
        if (List.of("subscribe", "redeem").contains(action)) {
            String key = action.equals("subscribe") ? "products" : "terms";
            List<Option> targets = new ArrayList<>(); JsonArray rows = key.equals("terms") ? BankDefinition.array(snapshot, key) : BankDefinition.array(def, key);
            for (JsonElement e : rows) {
                JsonObject r = e.getAsJsonObject(); String c = BankDefinition.text(r, "currency", "");
                if (!c.equals("*") && !c.equals(currency)) continue;
                String name = rowName(r);
                if (key.equals("terms")) {
                    // Without remainingTicks, the time left is maturity minus now, floored at 0.
                    // Ticks become seconds rounding up at 20 per second, so 41 ticks show as 3.
                    long remaining = BankDefinition.number(r, "remainingTicks",
                            Math.max(0L, BankDefinition.number(r, "maturity", 0L)
                                    - BankDefinition.number(snapshot, "now", 0L)));
                    name += " · " + tr("termValue", BankDefinition.text(r, "principal", "0"),
                            BankDefinition.text(r, "payout", "0"), remaining / 20L + (remaining % 20L == 0 ? 0 : 1));
                }
                name += " · " + clockName(BankClock.resolve(r, BankClock.resolve(def, BankClock.REAL_TICKS)));
                targets.add(new Option(BankDefinition.text(r, "id", ""), name));
            }
            // A target no longer in the list is replaced by the first offered row, or blanked when
            // none exist.
            if (targets.stream().noneMatch(o -> o.id.equals(target))) target = targets.isEmpty() ? "" : targets.get(0).id;
            String caption = targets.stream().filter(o -> o.id.equals(target)).map(Option::name).findFirst().orElse(tr("empty"));
            fixed(fx, ty + 98, transaction.w(), caption, ShopEditorControls.Kind.ACTION, () -> false, () -> { filePicker = false; openPicker(targets, v -> target = v); });
        }
        class_4185 review = button(fx, ty + 150, "quote", () -> {
            // Redeem always sends amount 1. Other amounts must be whole numbers: "2.5" fails the
            // exact conversion and shows the amount error.
            try { JsonObject r = sessionRequest(); r.addProperty("action", action); r.addProperty("currency", currency); r.addProperty("target", target); r.addProperty("amount", action.equals("redeem") ? 1L : new BigDecimal(amount).longValueExact()); pending = true; BankNetwork.request("quote", r); }
            catch (RuntimeException invalid) { status = tr("error.amount"); }
        });
        // Review needs a currency, and subscribe or redeem also need a target.
        review.field_22763 = !currency.isBlank() && (!List.of("subscribe","redeem").contains(action) || !target.isBlank());
        label(help.x(), help.y(), help.w(), tr("runtimeHelp"));
    }

    /**
     * Returns the snapshot cash row for the chosen currency. When there is none it returns an
     * empty object, so its availability flags read false and review stays disabled.
     */
    private JsonObject cashRow() {
        for (JsonElement e : BankDefinition.array(snapshot, "cash")) {
            if (currency.equals(BankDefinition.text(e.getAsJsonObject(), "id", ""))) return e.getAsJsonObject();
        }
        return new JsonObject();
    }

    /**
     * Formats basis points as a percent: 250 → "2.5", 100 → "1".
     */
    private static String percent(long bps) {
        return BigDecimal.valueOf(bps, 2).stripTrailingZeros().toPlainString();
    }

    /**
     * Same time-left rule as the runtime list: remainingTicks if present, else maturity minus now,
     * never below 0.
     */
    private long remaining(JsonObject row) {
        return Math.max(0L, BankDefinition.number(row, "remainingTicks",
                BankDefinition.number(row, "maturity", 0L) - BankDefinition.number(snapshot, "now", 0L)));
    }

    /**
     * Contracts show principal and time left, or matured at 0 ticks. Products show the term rate,
     * with the bank tier adjustment applied when relationRate is on (the default) and relation
     * data is available.
     */
    private String financialSummary(JsonObject row, boolean contract) {
        JsonObject def = snapshot.getAsJsonObject("definition");
        if (contract) {
            long ticks = remaining(row);
            String due = ticks == 0L
                    ? tr("player.matured")
                    : tr("player.remaining", playerDuration(ticks / 20L + (ticks % 20L == 0L ? 0 : 1)));
            return tr("player.contract", BankDefinition.text(row, "principal", "0"), due);
        }
        // Without relation data the tier is null and effectiveRate gets no tier.
        JsonObject tier = BankDefinition.flag(snapshot, "relationAvailable", false)
                ? new BankDefinition(def).tier((int) BankDefinition.number(snapshot, "score", 0L)) : null;
        long rate = BankDefinition.number(row, "rateBps", 0L);
        if (BankDefinition.flag(row, "relationRate", true)) {
            rate = BankDefinition.effectiveRate(rate, tier);
        }
        return playerRate(rate, BankDefinition.number(row, "periodSeconds", 86400L),
                BankDefinition.number(row, "periods", 1L));
    }

    /**
     * Builds a quote request for the framed submit button. Redeem sends amount 1, and other
     * actions need a whole number, else the amount error is shown.
     */
    private void reviewRuntime() {
        try {
            JsonObject r = sessionRequest();
            r.addProperty("action", action);
            r.addProperty("currency", currency);
            r.addProperty("target", target);
            r.addProperty("amount", action.equals("redeem")
                    ? 1L : new BigDecimal(amount).longValueExact());
            pending = true;
            BankNetwork.request("quote", r);
        } catch (RuntimeException invalid) {
            status = tr("error.amount");
        }
    }

    /**
     * Builds the framed runtime: header with refresh and close, teller portrait, a
     * products/contracts list with tabs, and a trade panel with deposit and withdraw tabs, the
     * currency, the balances, the amount and the submit button.
     */
    private void buildFramedRuntime() {
        Area header = contentArea("bank_header", 280, 28);
        Area portrait = contentArea("bank_teller", 128, 160);
        Area products = contentArea("bank_products", 280, 160);
        Area trade = contentArea("bank_transaction", 300, 160);
        JsonObject def = snapshot.getAsJsonObject("definition");

        int closeW = field_22793.method_1727(tr("close")) + 20;
        int refreshW = field_22793.method_1727(tr("refresh")) + 20;
        caption(header.x(), header.y() + 2, header.w() - closeW - refreshW - 24,
                BankDefinition.text(def, "name", tr("title")));
        button(header.x() + header.w() - closeW - refreshW - 8, header.y(), "refresh", () -> {
            pending = true; BankNetwork.request("refresh", sessionRequest());
        });
        button(header.x() + header.w() - closeW, header.y(), "close", this::method_25419);
        caption(portrait.x() + 8, portrait.y() + portrait.h() - 20, portrait.w() - 16,
                BankDefinition.text(snapshot, "npcName", tr("teller")));
        // Centres the teller name caption just added.
        labels.get(labels.size() - 1).centered = true;
        if (BankTellerPreview.find(snapshot) == null) {
            label(portrait.x() + 12, portrait.y() + 60, portrait.w() - 24,
                    tr("tellerLoading"));
        }

        List<Option> money = new ArrayList<>();
        for (JsonElement e : BankDefinition.array(snapshot, "cash")) {
            JsonObject row = e.getAsJsonObject();
            money.add(new Option(BankDefinition.text(row, "id", ""),
                    BankDefinition.text(row, "name", "")));
        }
        // A currency missing from the snapshot falls back to the first cash row, or blank when
        // none.
        if (money.stream().noneMatch(o -> o.id.equals(currency))) {
            currency = money.isEmpty() ? "" : money.get(0).id;
        }
        // Subscribe always shows the products tab and redeem the contracts tab. Deposit and
        // withdraw keep whichever tab was showing.
        if (action.equals("subscribe")) financialTab = "products";
        else if (action.equals("redeem")) financialTab = "terms";

        int tx = products.x();
        for (String tab : List.of("products", "terms")) {
            String id = tab, text = tr("view." + tab);
            int width = field_22793.method_1727(text) + 20;
            fixed(tx, products.y(), width, text, ShopEditorControls.Kind.TAB,
                    () -> financialTab.equals(id), () -> {
                // Choosing a tab also switches the action, so the tab and the submit action stay
                // in step.
                financialTab = id; action = id.equals("products")
                        ? "subscribe" : "redeem"; target = ""; status = ""; financialList.reset(); method_25426();
            });
            tx += width + 6;
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : financialTab.equals("terms")
                ? BankDefinition.array(snapshot, "terms") : BankDefinition.array(def, "products")) {
            JsonObject row = e.getAsJsonObject();
            String c = BankDefinition.text(row, "currency", "");
            if (!c.equals("*") && !c.equals(currency)) continue;
            rows.add(row);
        }
        financialRows = List.copyOf(rows);
        // For subscribe or redeem, a target not in the visible rows falls back to the first row or
        // blank.
        if (List.of("subscribe", "redeem").contains(action)
                && rows.stream().noneMatch(r -> target.equals(BankDefinition.text(r, "id", "")))) {
            target = rows.isEmpty() ? "" : BankDefinition.text(rows.get(0), "id", "");
        }
        // The highlight index is -1 when the target is blank or not shown, for example during
        // deposit.
        financialSelected = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (target.equals(BankDefinition.text(rows.get(i), "id", ""))) financialSelected = i;
        }
        financialList.profile(runtimeProfile.forComponent(BankGuiLayout.region(runtimeGui, "bank_products")));
        financialList.entries(rows.stream().map(r -> List.of(
                DochiGameEditorText.literal(rowName(r)),
                DochiGameEditorText.literal(financialSummary(r, financialTab.equals("terms"))))).toList());
        financialList.bounds(field_22793, products.x(), products.y() + 34, products.w(), products.h() - 34);
        if (rows.isEmpty()) label(products.x() + 12, products.y() + 64, products.w() - 24,
                tr("empty." + financialTab));

        int x = trade.x();
        for (String op : List.of("deposit", "withdraw")) {
            String id = op, text = tr("action." + op);
            int width = field_22793.method_1727(text) + 20;
            fixed(x, trade.y(), width, text, ShopEditorControls.Kind.TAB,
                    () -> action.equals(id), () -> { action = id; target = ""; status = ""; method_25426(); });
            x += width + 6;
        }
        String moneyName = moneyName(currency);
        int moneyW = Math.min(200, Math.max(80, field_22793.method_1727(moneyName) + 28));
        // With more than one currency the name becomes a picker button; picking resets the target
        // and status. With one or none it is a plain caption.
        if (money.size() > 1) fixed(trade.x() + 4, trade.y() + 34, moneyW, moneyName,
                ShopEditorControls.Kind.CHOICE, () -> false, () -> openPicker(money, id -> {
                    currency = id; target = ""; status = ""; financialList.reset();
                }));
        else caption(trade.x() + 4, trade.y() + 34, moneyW, moneyName);
        JsonObject cash = cashRow();
        // The default here is false, so a cash row without the available flag shows the
        // unavailable text.
        String wallet = BankDefinition.flag(cash, "available", false)
                ? BankDefinition.text(cash, "wallet", "0") : tr("unavailable");
        caption(trade.x() + moneyW + 16, trade.y() + 34, trade.w() - moneyW - 20,
                tr("balances", BankDefinition.text(cash, "balance", "0"), wallet));

        JsonObject selectedRow = rows.stream()
                .filter(r -> target.equals(BankDefinition.text(r, "id", ""))).findFirst().orElse(null);
        String submitKey = "player.submit." + action;
        int reviewW = field_22793.method_1727(tr(submitKey)) + 20;
        int reviewX = trade.x() + 4;
        // Early redemption of a running contract shows the early-exit rule of that contract,
        // defaulting to principal.
        if (action.equals("redeem") && selectedRow != null && remaining(selectedRow) > 0L) {
            label(reviewX + reviewW + 10, trade.y() + 70, trade.w() - reviewW - 18,
                    tr("player.early." + BankDefinition.text(selectedRow, "earlyExit", "principal")));
        }
        if (!action.equals("redeem")) {
            int labelW = field_22793.method_1727(tr("amount"));
            int inputX = trade.x() + labelW + 12;
            int inputW = Math.min(136, Math.max(88, field_22793.method_1727(amount) + 14));
            caption(trade.x() + 4, trade.y() + 66, labelW, tr("amount"));
            input(inputX, trade.y() + 66, inputW, amount, v -> { amount = v; status = ""; });
            reviewX = inputX + inputW + 8;
        }
        // Submit sits after the amount box, or at the panel edge for redeem, which has no amount.
        class_4185 review = runtimeSubmit = button(
                reviewX, trade.y() + 66, submitKey, this::reviewRuntime);
        // Submit needs a currency whose cash row is available. Subscribe and redeem also need a
        // selected row.
        review.field_22763 = !currency.isBlank()
                && BankDefinition.flag(cash, "available", false)
                && (!List.of("subscribe", "redeem").contains(action) || selectedRow != null);
        if (action.equals("deposit") || action.equals("subscribe")) {
            // Deposit and subscribe are further gated by the allowed flag of the snapshot.
            review.field_22763 &= BankDefinition.flag(snapshot, "allowed", false);
        }
        // A customer score below the product minimum blocks subscribing. The default minimum is
        // -1,000,000.
        if (action.equals("subscribe") && selectedRow != null) {
            if (BankDefinition.number(snapshot, "score", 0L)
                    < BankDefinition.number(selectedRow, "minScore", -1_000_000L)) {
                review.field_22763 = false;
            }
        }
        // A running contract whose early exit is "blocked" cannot be redeemed until it matures.
        if (action.equals("redeem") && selectedRow != null && remaining(selectedRow) > 0L
                && BankDefinition.text(selectedRow, "earlyExit", "principal").equals("blocked")) {
            review.field_22763 = false;
        }
        if (List.of("deposit", "withdraw").contains(action)
                && BankDefinition.number(cash, "rateBps", 0L) != 0L) {
            label(trade.x() + 4, trade.y() + 104, trade.w() - 8,
                    tr("player.accountRate", percent(BankDefinition.number(cash, "rateBps", 0L)),
                            playerDuration(BankDefinition.number(cash, "periodSeconds", 86400L))));
        }
        // Picks the hint shown in the footer while the status is blank: a score requirement first,
        // then the relation error for deposit or subscribe when not allowed.
        runtimeHint = "";
        if (action.equals("subscribe") && selectedRow != null && BankDefinition.number(snapshot, "score", 0L)
                < BankDefinition.number(selectedRow, "minScore", -1_000_000L)) {
            runtimeHint = tr("requiresScore", BankDefinition.text(selectedRow, "minScore", "0"));
        } else if (List.of("deposit", "subscribe").contains(action)
                && !BankDefinition.flag(snapshot, "allowed", false)) {
            runtimeHint = tr("error.relation");
        }
    }

    /**
     * Draws in virtual coordinates by scaling the pose and dividing the mouse position. With a
     * modal open, its panel, labels and widgets are drawn on top inside the flyout begin/end pair.
     * The finally block always restores the pose.
     */
    @Override public void method_25394(class_332 g, int mx, int my, float dt) {
        double s = scale(); g.method_51448().method_22903(); g.method_51448().method_22905((float) s, (float) s, 1.0F);
        try {
            int x = (int) (mx / s), y = (int) (my / s); drawSurface(g, x, y, dt);
            if (!modal.isBlank()) {
                EditorFlyoutUi.begin(g, ew(), eh());
                try {
                    // The picker uses the load layout and also draws its list. Every other modal
                    // uses modalBox.
                    EditorFlyoutUi.SaveAsLayout b = modal.equals("picker") ? null : modalBox();
                    if (b != null) EditorFlyoutUi.drawPanel(g, b.x(), b.y(), b.width(), b.height());
                    else {
                        EditorFlyoutUi.LoadLayout l = EditorFlyoutUi.jsonLoadLayout(ew(), eh());
                        EditorFlyoutUi.drawPanel(g, l.x(), l.y(), l.width(), l.height());
                        picker.draw(g, field_22793, pickerSelection(), x, y);
                    }
                    drawLabels(g); renderWidgets(g, x, y, dt);
                } finally { EditorFlyoutUi.end(g); }
            }
        } finally { g.method_51452(); g.method_51448().method_22909(); }
    }

    private void drawSurface(class_332 g, int mx, int my, float dt) {
        if (editor) {
            g.method_25294(0, 0, ew(), eh(), 0xFF111820);
            DrmUiSkinRenderer.drawClientMainPanel(g, 12, 50, ew() - 24, eh() - 62, 0xFF17212B, 0xFF3A3F4A);
            EditorTopbarLayout.drawDivider(g, ew());
        } else drawRuntimeSurface(g, mx, my);
        // Off-modal mouse coordinates of -1 stop resize bars from showing hover under a modal.
        if (editor) drawPanels(g, modal.isBlank() ? mx : -1, modal.isBlank() ? my : -1);

        if (modal.isBlank()) {
            // The basic section has no list; the runtime and the other sections always draw one.
            if (!section.equals("basic") || !editor) {
                activeList().draw(g, field_22793,
                        framedRuntime() ? financialSelected : selected, mx, my);
            }
            drawLabels(g); drawTools(g, tools, mx, my); renderWidgets(g, mx, my, dt);
            if (editor) formFlow.draw(g);
        } else {
            // While a modal is open, the screen behind it is drawn from the snapshot taken when it opened.
            if (!section.equals("basic") || !editor) {
                activeList().draw(g, field_22793,
                        framedRuntime() ? financialSelected : selected, -1, -1);
            }
            for (Label l : backdropLabels) paintLabel(g, l);
            drawTools(g, backdropTools, -1, -1);
            for (class_4068 widget : backdropWidgets) {
                boolean clipped = editor && formFlow.clip(g, widget);
                try { widget.method_25394(g, -1, -1, dt); }
                finally { formFlow.unclip(g, clipped); }
            }
        }
        // Status text goes in the framed stage's bottom edge, or 28 above the bottom of the screen
        // otherwise.
        Area footer = framedRuntime() ? area("bank_frame", 480, 380)
                : new Area(8, -8, ew() - 16, eh());
        // Pending takes priority. In the framed runtime a blank status shows the runtime hint
        // instead.
        EditorLabelUi.draw(g, field_22793, DochiGameEditorText.literal(pending ? tr("pending")
                : framedRuntime() && status.isBlank() ? runtimeHint : status), footer.x() + 16, footer.y() + footer.h() - 20,
                footer.w() - 32, 0xFFBFD3D0, false);
    }

    /**
     * Draws the three editor panels and the two 8-wide resize bars between them. Bar 1 follows the
     * left panel and bar 2 the middle one.
     */
    private void drawPanels(class_332 g, int mx, int my) {
        int y = 58, h = eh() - 106;
        DrmUiSkinRenderer.drawClientPanel(g, 24, y, leftPanelWidth, h, 0xFF151C25, 0xFF3A3F4A);
        DrmUiSkinRenderer.drawClientPanel(g, middleX(), y, middlePanelWidth, h, 0xFF151C25, 0xFF3A3F4A);
        DrmUiSkinRenderer.drawClientPanel(g, rightX(), y, rightWidth(), h, 0xFF151C25, 0xFF3A3F4A);
        EditorResizeBarUi.draw(g, 24 + leftPanelWidth, y, 8, h, false, splitAt(mx, my) == 1, resizePanel == 1);
        EditorResizeBarUi.draw(g, middleX() + middlePanelWidth, y, 8, h, false, splitAt(mx, my) == 2, resizePanel == 2);
    }

    private void renderWidgets(class_332 g, int mx, int my, float dt) {
        for (class_364 child : method_25396()) if (child instanceof class_4068 w) {
            // Widgets are clipped to the form flow only in an unmodal editor; modal widgets draw
            // unclipped.
            boolean clipped = editor && modal.isBlank() && formFlow.clip(g, child);
            try { w.method_25394(g, mx, my, dt); } finally { formFlow.unclip(g, clipped); }
        }
    }

    /**
     * Draws every tool first, then the tooltips, so a tooltip is not covered by a later button.
     */
    private void drawTools(class_332 g, List<Tool> entries, int mx, int my) {
        for (Tool t : entries) DrmUiSkinRenderer.drawClientToolbarButton(g,
                field_22793, t.x(), t.y(), t.w(), 20, t.caption(),
                t.widget().field_22763, mx >= t.x() && mx < t.x() + t.w()
                        && my >= t.y() && my < t.y() + 20, false);
        for (Tool t : entries) if (mx >= t.x() && mx < t.x() + t.w()
                && my >= t.y() && my < t.y() + 20) DrmUiSkinRenderer.drawClientToolbarTooltip(
                g, field_22793, t.x(), t.y(), t.w(), 20, t.caption(),
                t.widget().field_22763, true);
    }

    private List<Label> backdropLabels = List.of();

    /**
     * Editor labels are clipped to the form flow. Control-style labels draw as 20-high captions,
     * optionally centred.
     */
    private void paintLabel(class_332 g, Label l) {
        boolean clipped = editor && formFlow.clip(g, l);
        try {
            if (l.control) EditorLabelUi.drawControl(g, field_22793,
                    DochiGameEditorText.literal(l.text), l.x, l.y, l.w, 20, 0, l.centered,
                    0xFFE0E6EC, false);
            else EditorLabelUi.draw(g, field_22793, DochiGameEditorText.literal(l.text), l.x, l.y, l.w, 0xFFE0E6EC, false);
        } finally { formFlow.unclip(g, clipped); }
    }

    private void drawLabels(class_332 g) { for (Label l : labels) paintLabel(g, l); }

    /**
     * Hit test for the resize bars, only between y 58 and 48 above the bottom. It returns 1 or 2
     * for a bar, 0 otherwise.
     */
    private int splitAt(double x, double y) {
        if (!editor || y < 58 || y >= eh() - 48) return 0;
        int a = 24 + leftPanelWidth, b = middleX() + middlePanelWidth;
        return x >= a && x < a + 8 ? 1 : x >= b && x < b + 8 ? 2 : 0;
    }

    /**
     * Saves each field's text, caret, selection anchor and focus. When the caret is at the
     * selection start the anchor is the end, otherwise the start; with no selection the anchor
     * equals the caret.
     */
    private void rememberResizeInputs() {
        resizeInputs.clear();
        for (Field f : fields) {
            int cursor = f.box.method_1881();
            EditorRichTextLineFieldRenderer.Selection selection = EditorRichTextLineFieldRenderer.selection(f.box);
            int anchor = selection == null ? cursor
                    : cursor == selection.start() ? selection.end() : selection.start();
            resizeInputs.computeIfAbsent(f.owner, k -> new HashMap<>())
                    .put(f.key, new InputState(f.box.value(), cursor, anchor, f.box.method_25370()));
        }
    }

    /**
     * Refocuses the previously focused field, sets caret then anchor to rebuild the selection, and
     * scrolls the focused field into view.
     */
    private void restoreResizeFocus() {
        for (Field f : fields) {
            InputState state = resizeInputs.getOrDefault(f.owner, Map.of()).get(f.key);
            if (state != null) {
                if (state.focused()) EditorFocusTraversal.focusWidget(this, method_25396(), f.box);
                f.box.method_1875(state.cursor());
                f.box.method_1884(state.anchor());
                if (state.focused()) formFlow.reveal(f.box);
            }
        }
    }

    /**
     * The grab offset keeps the bar under the pointer while dragging. The widths are clamped, then
     * the screen is rebuilt with field input kept.
     */
    private void resizeTo(double x) {
        rememberResizeInputs();
        if (resizePanel == 1) leftPanelWidth = (int) Math.round(x - resizeGrab - 24);
        else middlePanelWidth = (int) Math.round(x - resizeGrab - middleX());
        clampPanels();
        rebuildingResize = true;
        try { method_25426(); } finally { rebuildingResize = false; }
    }

    /**
     * Clicks are handled in order: resize bars, form flow, picker rows, framed list rows, editor
     * or account list rows, then the widgets. Editor widgets outside the form flow's visible area
     * are disabled for the duration of the click and then restored.
     */
    @Override public boolean method_25402(double x, double y, int button) {
        x /= scale(); y /= scale();
        if (editor && modal.isBlank()) {
            int split = splitAt(x, y);
            if (button == 0 && split > 0 && !pending) { resizePanel = split;
                // The offset from the bar's left edge is kept so a drag does not jump.
                resizeGrab = x - (split == 1 ? 24 + leftPanelWidth : middleX() + middlePanelWidth); return true; }
            if (formFlow.click(x, y, button)) return true;
        }
        if (modal.equals("picker")) {
            if (picker.mouseClicked(x, y, button)) return true;
            int i = picker.at(x, y);
            if (i >= 0 && i < filtered.size()) {
                selectedOption = filtered.get(i).id; optionSelected = true;
                pickerSelect.field_22763 = true; return true;
            }
        } else if (modal.isBlank() && framedRuntime()) {
            if (financialList.mouseClicked(x, y, button)) return true;
            int i = financialList.at(x, y);
            // Clicking a framed row targets that product or contract and switches to subscribe or
            // redeem to match the tab.
            if (button == 0 && i >= 0 && i < financialRows.size() && !pending) {
                financialSelected = i; target = BankDefinition.text(financialRows.get(i), "id", "");
                action = financialTab.equals("terms") ? "redeem" : "subscribe"; status = ""; method_25426();
                return true;
            }
        } else if (modal.isBlank() && (!editor || !section.equals("basic"))) {
            if (list.mouseClicked(x, y, button)) return true;
            int i = list.at(x, y);
            if (i >= 0) {
                // Clicking the checkbox column toggles the row's check mark instead of selecting it.
                if (editor && !section.equals("currencies")) {
                    List<JsonObject> rows = draft.rows(section);
                    // The 24 pixels at the left of a row act as the checkbox; clicking there
                    // toggles the check without changing the selection.
                    if (i < rows.size() && x < list.rowBounds(i).x() + 24) {
                        if (!flush()) return true;
                        if (!checked.add(rows.get(i))) checked.remove(rows.get(i));
                        method_25426(); return true;
                    }
                }
                // In the runtime, clicking an account row selects that currency and clears the
                // target.
                if (flush()) { selected = i; if (!editor && i < options.size()) { currency = options.get(i).id; target = ""; } method_25426(); }
                return true;
            }
        }
        // Remembers each blocked widget's previous state so the finally block can restore it even
        // if the click throws.
        Map<class_339, Boolean> blocked = new IdentityHashMap<>();
        if (editor && modal.isBlank()) for (class_364 child : method_25396()) {
            if (child instanceof class_339 widget && !formFlow.allows(child, x, y)) {
                blocked.put(widget, widget.field_22763);
                widget.field_22763 = false;
            }
        }
        try { return super.method_25402(x, y, button); }
        finally { blocked.forEach((widget, active) -> widget.field_22763 = active); }
    }

    /**
     * The wheel goes to the form flow first, then to the picker under a modal, or to the active
     * list otherwise.
     */
    @Override public boolean method_25401(double x, double y, double dx, double dy) {
        if (editor && modal.isBlank() && formFlow.wheel(x / scale(), y / scale(), dy)) return true;
        return modal.equals("picker") ? picker.wheel(x / scale(), y / scale(), dy)
                : modal.isBlank() && activeList().wheel(x / scale(), y / scale(), dy);
    }

    /**
     * An active bar drag resizes panels instead of reaching any widget.
     */
    @Override public boolean method_25403(double x, double y, int button, double dx, double dy) {
        if (resizePanel != 0 && button == 0) { resizeTo(x / scale()); return true; }
        if (editor && modal.isBlank() && formFlow.drag(x / scale(), y / scale(), button)) return true;
        if ((modal.equals("picker") ? picker : activeList()).mouseDragged(x / scale(), y / scale(), button)) return true;
        return super.method_25403(x / scale(), y / scale(), button, dx / scale(), dy / scale());
    }

    /**
     * Releasing ends a bar drag and drops the saved field input.
     */
    @Override public boolean method_25406(double x, double y, int b) {
        if (resizePanel != 0 && b == 0) {
            resizePanel = 0;
            resizeInputs.clear();
            return true;
        }
        // The non-short-circuit OR makes every list and the form flow receive the release.
        boolean used = formFlow.release(b) | picker.mouseReleased(b)
                | list.mouseReleased(b) | financialList.mouseReleased(b);
        return super.method_25406(x / scale(), y / scale(), b) || used;
    }

    /**
     * Key 256 first cancels a bar drag, otherwise it runs the close path. Tab traversal only
     * visits widgets that are active and visible, then scrolls the focused one into view.
     */
    @Override public boolean method_25404(int key, int scan, int mods) { if (key == 256) { if (resizePanel != 0) { resizePanel = 0; resizeInputs.clear(); return true; } method_25419(); return true; }
        List<class_364> focusable = new ArrayList<>();
        for (class_364 child : method_25396()) if (child instanceof class_339 widget
                && widget.field_22763 && widget.field_22764) focusable.add(child);
        if (EditorFocusTraversal.handleTabWidgets(this, focusable, key, mods)) {
            if (editor && modal.isBlank()) for (class_364 child : focusable)
                if (child instanceof class_339 widget && widget.method_25370())
                    formFlow.reveal(child);
            return true;
        }
        return super.method_25404(key, scan, mods);
    }

    /**
     * Close is refused while pending and first dismisses any modal. A dirty editor flushes and
     * asks through the close modal. The runtime tells the server its session is closing, then the
     * owner screen is shown.
     */
    @Override public void method_25419() {
        if (pending) return;
        if (!modal.isBlank()) { modal = ""; closing = false; bindAfterSave = false; method_25426(); return; }
        if (editor && dirty) { if (flush()) { modal = "close"; method_25426(); } return; }
        if (!editor) BankNetwork.request("close", sessionRequest());
        class_310.method_1551().method_1507(owner);
    }
    @Override public boolean method_25421() { return false; }
    /**
     * Rectangle in virtual screen coordinates.
     */
    private record Area(int x, int y, int w, int h) {}
    /**
     * A toolbar entry: its drawn bounds and caption, and the invisible button whose state and
     * clicks it uses.
     */
    private record Tool(int x, int y, int w, String caption, class_4185 widget) {}
    /**
     * Field input saved across a resize rebuild, with anchor as the other end of the selection.
     */
    private record InputState(String value, int cursor, int anchor, boolean focused) {}

    /**
     * Text placed at a position and width. The x, y and w values are mutable so the form flow can
     * move it. control selects caption styling and centered centres that caption.
     */
    private static final class Label {
        int x, y, w;
        final String text;
        boolean control;
        boolean centered;

        Label(int x, int y, int w, String text) { this.x = x; this.y = y; this.w = w; this.text = text; }
    }
    /**
     * Binds a text box to one key of a JSON owner, with type choosing how flush parses it:
     * "percent", "number" or plain text.
     */
    private record Field(EditorTextField box, JsonObject owner, String key, String type) {}
    /**
     * A selectable id with its display name, used by every picker and selector.
     */
    private record Option(String id, String name) {}
}
