/*
 * Client-side editor screen for a phone dialogue document, which is a list of nodes, each holding
 * NPC text and up to eight replies that either jump to another node or end the conversation. Every
 * init() rebuilds all widgets from the current document. sync() copies the rich-text widgets back
 * into the node and reply they were built for, so it runs before any rebuild, comparison or save.
 * The right column walks the dialogue live by following reply actions. Load, list and save go
 * through asynchronous server JSON requests, and results are accepted only while busy and when id,
 * kind and path match the pending request.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.EditorStyledText;
import net.pelrevel.cobblenpc.phone.PhoneDialogueDocument;
import net.pelrevel.cobblenpc.phone.PhoneProfile;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Implements ServerJsonClientReceiver, so file listings and load and save results arrive later
 * through the receive* callbacks instead of as return values.
 */
public final class PhoneDialogueEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final Screen parent;
    /**
     * Callback handed the saved path after a save-and-use. When null, the save-and-use button is
     * replaced by the legacy import button.
     */
    private final Consumer<String> use;
    private final String sourceMode;
    private final String initialPath;
    /**
     * Chooses the file kind for the initialPath load: true loads it as a legacy "dialogue_set"
     * through importLegacy.
     */
    private final boolean legacy;
    private PhoneDialogueDocument document;
    /**
     * Snapshot of the last loaded or saved state, compared with document by JSON to decide whether
     * there are unsaved edits.
     */
    private PhoneDialogueDocument saved;
    /**
     * selected and preview hold node ids, not indices. preview becomes "" when a reply ends the
     * conversation. A blank path means unsaved, so save() opens Save As instead.
     */
    private String selected = "", preview = "", query = "", path = "", status = "";
    /**
     * Index into the selected node's replies, or -1 for none. reply() bounds-checks it, so a stale
     * index yields null rather than an exception.
     */
    private int selectedReply = -1;
    private boolean initialized, busy, useAfterSave;
    /**
     * request is the id returned by the last network call. since is its start time in
     * milliseconds, which tick() uses for the 15 second timeout.
     */
    private long request, since;
    private String requestKind = "", requestPath = "";
    /**
     * Exact JSON sent by the last save. On success it is parsed into saved, so the snapshot
     * matches what the server stored even if editing continued while the save was pending.
     */
    private String submitted = "";
    private Modal modal = Modal.NONE;
    /**
     * Nodes passing the search query. nodeRows indices refer to this list, not to document.nodes.
     */
    private List<PhoneDialogueDocument.Node> filteredNodes = List.of();
    private final DrmLabelList nodeRows = new DrmLabelList(), replyRows = new DrmLabelList(),
            previewRows = new DrmLabelList(), previewTextRows = new DrmLabelList();
    private final AddonJsonFileFlyout files = new AddonJsonFileFlyout(this,
            key -> PhoneDialogueEditorScreen.tr(key));
    /**
     * Every widget added through register(). These are disabled while a file flyout is open and
     * drawn manually in render() with the mouse hidden when blocked.
     */
    private final List<AbstractWidget> documentWidgets = new ArrayList<>();
    private Button deleteNodes, deleteReplies;
    private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();
    private final EditorHoverTextController hover = new EditorHoverTextController();
    private final EditorTextStyleController textStyles = new EditorTextStyleController(this);
    private EditorRichTextWidget text, replyText;
    /**
     * Owners of the two rich-text widgets. sync() writes widget contents into these objects.
     */
    private PhoneDialogueDocument.Node textOwner;
    private PhoneDialogueDocument.Reply replyOwner;
    private final List<Caption> captions = new ArrayList<>();

    private enum Modal { NONE, LOAD, SAVE_AS, IMPORT }
    private record Caption(Component text, int x, int y, int width) {}

    /**
     * Opens with no initial file, not legacy, and without a save-and-use callback.
     */
    PhoneDialogueEditorScreen(Screen parent, String mode) { this(parent, mode, "", false, null); }
    PhoneDialogueEditorScreen(Screen parent, String mode, String initialPath, boolean legacy,
            Consumer<String> use) {
        super(tr("title"));
        this.parent = parent; sourceMode = mode; this.initialPath = initialPath; this.legacy = legacy; this.use = use;
        // saved starts as a copy so a fresh empty document is not reported as dirty.
        document = PhoneDialogueDocument.empty(); saved = document.copy();
        selected = document.start; preview = document.start;
        previewTextRows.surface((g, x, y, w, h, selected, hovered) -> {});
    }
    static Component tr(String key, Object... args) { return PhoneClient.tr("author." + key, args); }

    /**
     * Layout below is in unscaled editor units. For example, with ew() = 900, rx() = 620 and cw()
     * = 620 - 254 - 20 = 346.
     */
    private double scale() { return AddonEditorViewport.renderScale(width, height); }
    private int ew() { return AddonEditorViewport.editorWidth(width, scale()); }
    private int eh() { return AddonEditorViewport.editorHeight(height, scale()); }
    private int cx() { return 254; }
    private int rx() { return ew() - 280; }
    private int cw() { return rx() - cx() - 20; }
    /**
     * Places the import caption so its wrapped text ends 78 units above the bottom edge, just over
     * the import button.
     */
    private int importCaptionY() {
        return eh() - 78 - DrmLabelFlow.height(font, tr("import_legacy"), 252);
    }
    /**
     * Preview reply list runs from y = 294 down to the import caption, or to eh() - 80 when use is
     * set. For example, eh() = 500 with use set gives 420 - 294 = 126. The result is never below
     * 1.
     */
    private int previewRepliesHeight() {
        int limit = use == null ? importCaptionY() - 8 : eh() - 80;
        return Math.max(1, limit - 294);
    }
    /**
     * True while any overlay or pending request should stop document input. Buttons check it, and
     * render() uses it to hide the mouse from lists and widgets.
     */
    private boolean blocked() {
        return busy || modal != Modal.NONE || confirmation.isOpen() || textStyles.isOpen()
                || EditorChoiceMenu.active(this); }
    /**
     * Syncs first so text typed into a rich-text widget but not yet written back still counts as a
     * change.
     */
    private boolean dirty() { sync(); return !document.json().equals(saved.json()); }
    private PhoneDialogueDocument.Node node() { return document.node(selected); }
    private PhoneDialogueDocument.Reply reply() {
        PhoneDialogueDocument.Node n = node();
        return n != null && selectedReply >= 0 && selectedReply < n.replies.size()
                ? n.replies.get(selectedReply) : null;
    }
    private String label(PhoneDialogueDocument.Node n) {
        // Unnamed nodes show their 1-based position, for example "Node 3" for the third node.
        return n.name.isBlank() ? tr("node_number", document.nodes.indexOf(n) + 1).getString() : n.name;
    }
    /**
     * The rich-text widgets have no change responder, so their text and styles reach the model
     * only here. Skipping this before init() drops the widgets and loses the edits.
     */
    private void sync() {
        if (text != null && textOwner != null) {
            textOwner.text = text.getValue(); textOwner.styles = text.styles();
        }
        if (replyText != null && replyOwner != null) {
            replyOwner.text = replyText.getValue(); replyOwner.styles = replyText.styles();
        }
    }
    private void refresh() { sync(); init(); }

    /**
     * Rebuilds the whole screen. sync() must run before the text widgets are nulled, or edits in
     * them are lost.
     */
    @Override protected void init() {
        sync();
        text = null; replyText = null; textOwner = null; replyOwner = null; textStyles.reset();
        clearWidgets(); documentWidgets.clear(); captions.clear(); hover.clearRegions();
        // Confirmation children are added directly, not through register(), so they stay active
        // while document widgets are disabled.
        confirmation.bind(this, child -> addRenderableWidget(child));
        DrmEditorUi.addNavigation(this, this::toolbar, this::sync);
        // Toolbar buttons sit 26 units apart. Actions that replace the document go through
        // discard() to ask before losing edits, while save and save-as do not.
        toolbar(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, tr("editors"),
                b -> discard(DochiGameEditorClient::returnToLocalEditorSelectScreen));
        toolbar(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, tr("new"),
                b -> discard(() -> replace(PhoneDialogueDocument.empty(), "")));
        toolbar(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, tr("load"),
                b -> discard(() -> openFiles(Modal.LOAD)));
        toolbar(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, tr("save"), b -> save());
        toolbar(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, tr("save_as"),
                b -> openFiles(Modal.SAVE_AS));
        toolbar(198, DrmUiSkinRenderer.ToolbarIcon.RESET, tr("reset"),
                b -> discard(() -> replace(saved.copy(), path)));
        button(ew() - 90, 16, tr("close"), this::onClose);
        buildDocument();
        // With a file flyout open, document widgets are disabled and the flyout is built after
        // them so its widgets are added last.
        if (modal != Modal.NONE) {
            for (AbstractWidget widget : documentWidgets) widget.active = false;
            buildFiles();
        }
        // Runs the startup action once only. The init() calls made by openFiles() or replace() do
        // not repeat it.
        if (!initialized) {
            initialized = true;
            // A legacy initial path is loaded as "dialogue_set", so the result goes through
            // importLegacy and leaves path blank.
            if (!initialPath.isBlank()) load(initialPath, legacy
                    ? "dialogue_set" : "cobble_npc_phone_dialogue");
            else if ("load_existing".equals(sourceMode)) openFiles(Modal.LOAD);
            else if ("use_default".equals(sourceMode)) replace(sample(), "");
        }
    }

    private void buildDocument() {
        field(24, 68, 208, tr("name"), document.name, 128, value -> document.name = value);
        Button add = button(24, 116, tr("add_node"), () -> {
            PhoneDialogueDocument.Node n = document.addNode(); selected = n.id; selectedReply = -1;
            query = ""; refresh(); });
        // New nodes are allowed up to 128 nodes in total. Duplicate uses the same limit.
        add.active = document.nodes.size() < 128;
        deleteNodes = button(add.getX() + add.getWidth() + 6, 116, tr("delete"), this::deleteCheckedNodes);
        EditBox search = DrmEditorUi.textField(font, 24, 146, 208, 18, tr("search_nodes"));
        search.setMaxLength(128); search.setValue(query); search.setHint(tr("search_nodes"));
        // Typing in the search box only reconfigures the node list and does not rebuild the other
        // widgets.
        search.setResponder(value -> { query = value; configureNodes(); });
        register(search); configureNodes();
        // Row index i is resolved through filteredNodes, so clicking the first visible row selects
        // the first match, not document.nodes[0].
        nodeRows.bind(this, this::register, tr("nodes"), i -> select(filteredNodes.get(i)));
        Button copy = button(24, eh() - 70, tr("duplicate"), () -> {
            PhoneDialogueDocument.Node n = document.duplicate(node()); selected = n.id; selectedReply = -1; refresh(); });
        copy.active = document.nodes.size() < 128;
        button(copy.getX() + copy.getWidth() + 6, eh() - 70, tr("set_start"), () -> {
            // Disabled when the selected node is already the start node.
            document.start = selected; refresh(); }).active = !selected.equals(document.start);
        PhoneDialogueDocument.Node n = node();
        // Without a selected node, the method returns before the node editor and the whole
        // right-hand column are built.
        if (n == null) return;
        field(cx(), 68, cw(), tr("node_name"), n.name, 128, value -> n.name = value);
        caption(tr("npc_text"), cx(), 116, cw());
        // The widget is registered with the style controller, and its owner is recorded so sync()
        // writes back into n.
        textOwner = n; text = textStyles.register(new EditorRichTextWidget(font, cx(), 132, cw(), 114, tr("npc_text"),
                4096, n.text, n.styles)); register(text);
        // Toggles whether the text is treated as a translation key, which styled() renders with
        // Component.translatable. Syncs first so typed text is kept.
        register(DrmEditorUi.compactSwitchButton(cx(), 256, cw(), tr("translation_key"), () -> n.translated, b -> { if (!blocked()) { sync(); n.translated = !n.translated; } }));
        // Adds a reply with placeholder text and selects it. Disabled once the node has 8 replies.
        Button addReply = button(cx(), 294, tr("add_reply"), () -> {
            sync(); PhoneDialogueDocument.Reply r = new PhoneDialogueDocument.Reply();
            r.text = tr("new_reply").getString(); n.replies.add(r);
            selectedReply = n.replies.size() - 1; refresh(); });
        addReply.active = n.replies.size() < 8;
        deleteReplies = button(addReply.getX() + addReply.getWidth() + 6, 294, tr("delete"), this::deleteCheckedReplies);
        configureReplies();
        replyRows.bind(this, this::register, tr("replies"), i -> { sync(); selectedReply = i; refresh(); });
        PhoneDialogueDocument.Reply r = reply();
        int x = cx() + 164, w = cw() - 164;
        if (r != null) {
            caption(tr("reply_text"), x, 326, w);
            replyOwner = r; replyText = textStyles.register(new EditorRichTextWidget(font, x, 342, w, 54, tr("reply_text"),
                    256, r.text, r.styles)); register(replyText);
            register(DrmEditorUi.compactSwitchButton(x, 404, w, tr("translation_key"), () -> r.translated,
                    b -> { if (!blocked()) { sync(); r.translated = !r.translated; } }));
            // Changing the action resets the target: "goto" defaults to the start node, and "end"
            // clears it.
            selectButton(x, 436, w, tr("response"), tr("action_" + r.action),
                    List.of(new EditorChoiceMenu.Option("goto", tr("action_goto").getString()), new EditorChoiceMenu.Option("end", tr("action_end").getString())), r.action,
                    value -> { r.action = value; r.target = "goto".equals(value) ? document.start : ""; refresh(); });
            if ("goto".equals(r.action)) {
                // Every node is offered as a destination, labelled with its name or its fallback
                // number.
                List<EditorChoiceMenu.Option> options = document.nodes.stream()
                        .map(dest -> new EditorChoiceMenu.Option(dest.id, label(dest))).toList();
                PhoneDialogueDocument.Node dest = document.node(r.target);
                // A target that names no node, such as "" or a deleted id, shows the "select node"
                // placeholder.
                selectButton(x, 472, w, tr("destination"),
                        net.minecraft.network.chat.Component.literal(dest == null ? tr("select_node").getString() : label(dest)), options, r.target,
                        value -> { r.target = value; refresh(); });
            }
        }
        // Restart points the preview at the start node, and the next button points it at the
        // selected node. Both reset the preview lists before repopulating them.
        button(rx(), 68, tr("preview_restart"), () -> { sync(); preview = document.start;
            previewRows.reset(); previewTextRows.reset(); configurePreview(); });
        button(rx(), 96, tr("preview_selected"), () -> { sync(); preview = selected;
            previewRows.reset(); previewTextRows.reset(); configurePreview(); });
        configurePreview();
        previewRows.bind(this, this::register, tr("preview"), this::previewReply);
        previewTextRows.bind(this, this::register, tr("npc_text"), i -> {});
        // The flag is set before save() so receiveServerJsonSaveResult can hand the path to use
        // and return to the parent.
        if (use != null) button(rx(), eh() - 70, tr("save_use"), () -> { useAfterSave = true; save(); });
        else {
            caption(tr("import_legacy"), rx(), importCaptionY(), 252);
            // Built through EditorControlUi rather than button(), so it checks blocked() itself.
            register(EditorControlUi.findButton(rx(), eh() - 70, tr("import_legacy"),
                    b -> { if (!blocked()) discard(() -> openFiles(Modal.IMPORT)); }));
        }
    }

    /**
     * Case-insensitive substring match on label plus text. For example, query "hi" matches a node
     * named "Greeting" with text "Hi there", because "greeting hi there" contains "hi".
     */
    private void configureNodes() {
        filteredNodes = document.nodes.stream().filter(n -> (label(n) + " " + n.text)
                .toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))).toList();
        // The select-all caption changes to "select filtered" whenever a query narrows the list.
        nodeRows.editChecks(filteredNodes, this::refresh, query.isBlank()
                ? Component.translatable("screen.cobble_npc.rule_editor.select_all")
                : tr("select_filtered"));
        nodeRows.entries(filteredNodes.stream()
                .map(n -> new DrmLabelList.Entry(Component.literal(label(n)),
                        n.id.equals(document.start) ? tr("start_node") : Component.empty(), null, true)).toList());
        // The node list fills from y = 176 down to 80 units above the bottom edge.
        nodeRows.bounds(font, 24, 176, 208, eh() - 256);
        // Runs every frame from render(). Delete is enabled only when a row is checked and at
        // least two nodes exist.
        if (deleteNodes != null) deleteNodes.active = nodeRows.anyChecked()
                && document.nodes.size() > 1 && !blocked();
    }
    private void configureReplies() {
        PhoneDialogueDocument.Node n = node();
        if (n == null) return;
        replyRows.editChecks(n.replies, this::refresh);
        replyRows.entries(n.replies.stream().map(r -> {
            PhoneDialogueDocument.Node target = document.node(r.target);
            // Each reply row shows its styled text, plus the destination label for "goto" or the
            // end label otherwise.
            return new DrmLabelList.Entry(styled(r.text, r.translated, r.styles),
                    "goto".equals(r.action) ? Component.literal(target == null ? tr("select_node").getString() : label(target)) : tr("action_end"), null, true);
        }).toList());
        replyRows.bounds(font, cx(), 326, 152, eh() - 364);
        if (deleteReplies != null) deleteReplies.active = replyRows.anyChecked() && !blocked();
    }
    /**
     * Checked indices refer to the filtered list, so only checked nodes matching the current
     * search are collected. Deletion waits for confirmation.
     */
    private void deleteCheckedNodes() {
        ArrayList<PhoneDialogueDocument.Node> targets = new ArrayList<>();
        for (int i = 0; i < filteredNodes.size(); i++) if (nodeRows.checked(i)) targets.add(filteredNodes.get(i));
        if (targets.isEmpty()) return;
        confirmation.open(tr("delete"), tr("delete_nodes_confirm", targets.size()), tr("delete"),
                tr("cancel"), () -> {
                    document.deleteAll(targets); nodeRows.clearChecks(); replyRows.clearChecks();
                    // If the selected or previewed node was among those deleted, it falls back to
                    // the start node.
                    if (document.node(selected) == null) selected = document.start;
                    if (document.node(preview) == null) preview = document.start;
                    selectedReply = -1; refresh();
                });
    }
    /**
     * Deletes checked replies without confirmation. The selection follows the same Reply object:
     * for replies A, B, C with C selected, deleting A leaves selectedReply = 1. A deleted
     * selection becomes -1.
     */
    private void deleteCheckedReplies() {
        PhoneDialogueDocument.Node n = node(); PhoneDialogueDocument.Reply active = reply();
        ArrayList<PhoneDialogueDocument.Reply> targets = new ArrayList<>();
        for (int i = 0; i < n.replies.size(); i++) if (replyRows.checked(i)) targets.add(n.replies.get(i));
        n.replies.removeAll(targets); replyRows.clearChecks();
        selectedReply = n.replies.indexOf(active); refresh();
    }
    /**
     * A preview id that names no node, including "", empties both lists, and render() then shows
     * the ended message.
     */
    private void configurePreview() {
        PhoneDialogueDocument.Node n = document.node(preview);
        if (n == null) { previewRows.entries(List.of()); previewTextRows.entries(List.of()); return; }
        previewTextRows.entries(List.of(new DrmLabelList.Entry(styled(n.text, n.translated, n.styles),
                Component.empty(), null, true)));
        previewTextRows.bounds(font, rx(), 154, 252, 126);
        previewRows.entries(n.replies.stream().map(r -> new DrmLabelList.Entry(
                styled(r.text, r.translated, r.styles), Component.empty(), null, true)).toList());
        previewRows.bounds(font, rx(), 294, 252, previewRepliesHeight());
    }
    /**
     * Follows a clicked reply. "end" sets preview to "", and a "goto" whose target names no node
     * also ends the preview on the next lookup.
     */
    private void previewReply(int index) {
        sync(); PhoneDialogueDocument.Node n = document.node(preview);
        if (n == null || index < 0 || index >= n.replies.size()) return;
        PhoneDialogueDocument.Reply r = n.replies.get(index);
        preview = "goto".equals(r.action) ? r.target : "";
        previewRows.reset(); previewTextRows.reset(); configurePreview();
    }
    /**
     * Translated entries render the raw value as a translation key and ignore styles.
     */
    private static Component styled(String value, boolean translated, JsonArray styles) {
        return translated ? Component.translatable(value) : EditorStyledText.text(value, styles);
    }
    /**
     * Selecting a node also selects its first reply, or none if it has no replies.
     */
    private void select(PhoneDialogueDocument.Node n) {
        sync(); selected = n.id; selectedReply = n.replies.isEmpty() ? -1 : 0; refresh();
    }
    private void caption(Component value, int x, int y, int width) {
        captions.add(new Caption(value, x, y, width));
    }
    private void field(int x, int y, int w, Component label, String value, int max,
            Consumer<String> change) {
        caption(label, x, y, w);
        EditBox field = DrmEditorUi.textField(font, x, y + 16, w, 18, label);
        field.setMaxLength(max); field.setValue(value); field.setResponder(change); register(field);
    }
    /**
     * Each document widget goes through here so modals can disable it and render() can draw it.
     */
    private <T extends AbstractWidget> T register(T widget) {
        documentWidgets.add(widget); return addRenderableWidget(widget);
    }
    /**
     * Width is the label width plus 20, but at least 48. Each press syncs before the action and is
     * ignored while blocked().
     */
    private Button button(int x, int y, Component value, Runnable action) {
        return register(DrmEditorUi.contentButton(x, y, Math.max(48, font.width(value) + 20), 20,
                value, b -> { if (!blocked()) { sync(); action.run(); } }));
    }
    private Button toolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component label,
            Button.OnPress action) {
        Button b = register(DrmEditorUi.toolbarButton(x, 16, 20, label, icon,
                pressed -> { if (!blocked()) { sync(); action.onPress(pressed); } }));
        DrmEditorUi.addHoverRegion(hover, b, () -> label, null); return b;
    }
    /**
     * Caption goes 12 units above the button. A press closes any open choice menu before opening
     * this one with the current value marked.
     */
    private void selectButton(int x, int y, int w, Component label, Component value,
            List<EditorChoiceMenu.Option> options, String current, Consumer<String> apply) {
        caption(label, x, y - 12, w);
        register(DrmEditorUi.valueChoiceButton(x, y, w, value, b -> {
            if (!blocked()) { sync(); EditorChoiceMenu.close(this); EditorChoiceMenu.remember(this, b);
                EditorChoiceMenu.open(this, font, options, current, ew(), eh(), scale(), apply); }
        }));
    }
    /**
     * Runs the action immediately when nothing changed, and otherwise only after the discard
     * confirmation.
     */
    private void discard(Runnable action) {
        if (!dirty()) { action.run(); return; }
        confirmation.open(tr("title"), tr("discard"), tr("discard_action"), tr("cancel"), action);
    }
    /**
     * Text widgets are nulled first so the init() below does not sync the outgoing widgets' text.
     * The new document's start id must resolve to a node, because its replies are read without a
     * null check.
     */
    private void replace(PhoneDialogueDocument value, String nextPath) {
        text = null; replyText = null; document = value; saved = value.copy(); path = nextPath;
        selected = value.start; preview = value.start;
        selectedReply = value.node(selected).replies.isEmpty() ? -1 : 0; query = ""; status = "";
        modal = Modal.NONE; nodeRows.clearChecks(); replyRows.clearChecks();
        nodeRows.reset(); replyRows.reset(); previewRows.reset(); previewTextRows.reset(); init();
    }
    /**
     * Builds a two-node example: the first node has a reply that jumps to the second and a goodbye
     * reply. The goodbye replies keep the default action and target of a new Reply.
     */
    private static PhoneDialogueDocument sample() {
        PhoneDialogueDocument doc = PhoneDialogueDocument.empty();
        doc.name = tr("sample_name").getString();
        PhoneDialogueDocument.Node first = doc.nodes.getFirst();
        first.name = tr("sample_greeting").getString(); first.text = tr("sample_hello").getString();
        PhoneDialogueDocument.Node next = doc.addNode();
        next.name = tr("sample_answer").getString(); next.text = tr("sample_answer_text").getString();
        PhoneDialogueDocument.Reply r = new PhoneDialogueDocument.Reply();
        r.text = tr("sample_question").getString(); r.action = "goto"; r.target = next.id; first.replies.add(r);
        r = new PhoneDialogueDocument.Reply(); r.text = tr("sample_goodbye").getString(); first.replies.add(r);
        r = new PhoneDialogueDocument.Reply(); r.text = tr("sample_goodbye").getString(); next.replies.add(r);
        return doc;
    }
    /**
     * Import mode lists legacy "dialogue_set" files, and load and save-as list phone dialogue
     * files.
     */
    private String fileKind() {
        return modal == Modal.IMPORT
                ? "dialogue_set" : "cobble_npc_phone_dialogue";
    }
    private void openFiles(Modal next) {
        // Requests the file listing for the new mode. It arrives later in receiveServerJsonList,
        // which fills the flyout.
        sync(); modal = next; files.reset(path); DochiGameEditorNetwork.requestServerJsonList(fileKind()); init();
    }
    /**
     * Clears useAfterSave so cancelling a save-and-use Save As never fires the callback later.
     */
    private void closeFiles() { modal = Modal.NONE; useAfterSave = false; init(); }
    private void buildFiles() {
        boolean saving = modal == Modal.SAVE_AS;
        // Only the load flyout is rooted at the phone folder. Save-as and import use an empty
        // root.
        files.folderRoot(modal == Modal.LOAD ? "cobble_npc/phone" : "");
        files.build(font, ew(), eh(), saving,
                tr(saving ? "save_as" : modal == Modal.IMPORT ? "import_legacy" : "load"),
                tr(modal == Modal.IMPORT ? "import_scope" : "file_scope"),
                tr(saving ? "save" : "load"), value -> {
                    // Submissions are ignored while a request is pending or a confirmation is
                    // open.
                    if (!busy && !confirmation.isOpen()) {
                        if (saving) submitFile(value);
                        else load(value, fileKind());
                    }
                }, this::closeFiles,
                child -> addRenderableWidget(child));
    }
    /**
     * Validation runs before anything is sent. An invalid document only sets a status and cancels
     * save-and-use. With no path yet, Save As opens and useAfterSave is kept for it.
     */
    private void save() {
        sync();
        try { document.validate(); } catch (RuntimeException invalid) {
            status = tr("invalid").getString(); useAfterSave = false; return;
        }
        if (path.isBlank()) { openFiles(Modal.SAVE_AS); return; }
        publish(path);
    }
    /**
     * The name is normalised by PhoneProfile.path. A blank result or any exception from it or from
     * validation shows "invalid". A name already in the listing asks before overwriting.
     */
    private void submitFile(String value) {
        try {
            String next = PhoneProfile.path(value);
            if (next.isBlank()) throw new IllegalArgumentException();
            document.validate();
            if (files.contains(next)) confirmation.open(tr("save"), tr("overwrite", next),
                    tr("save"), tr("cancel"), () -> publish(next));
            else publish(next);
        } catch (RuntimeException invalid) { status = tr("invalid").getString(); }
    }
    /**
     * Always saves as the phone dialogue kind, even after a legacy import. The encoded JSON is
     * kept in submitted for the success handler.
     */
    private void publish(String value) {
        submitted = document.encode(); requestKind = "cobble_npc_phone_dialogue"; requestPath = value;
        busy = true; since = System.currentTimeMillis();
        request = DochiGameEditorNetwork.saveServerJson(requestKind, requestPath, submitted);
        status = tr("saving").getString();
    }
    /**
     * Only starts the request. The document changes when receiveServerJsonLoadResult accepts the
     * matching result.
     */
    private void load(String value, String kind) {
        requestPath = PhoneProfile.path(value); requestKind = kind; busy = true;
        since = System.currentTimeMillis(); request = DochiGameEditorNetwork.requestServerJsonLoad(kind, requestPath);
        status = tr("loading").getString();
    }

    @Override public void receiveServerJsonList(String kind, List<String> values) {
        // Listings are dropped when no file flyout is open or when they are for another kind, for
        // example after switching from import to load.
        if (modal == Modal.NONE || !fileKind().equals(kind)) return;
        ArrayList<String> valid = new ArrayList<>();
        // Entries that PhoneProfile.path rejects are skipped, and a null list yields an empty
        // listing.
        if (values != null) for (String value : values) try { valid.add(PhoneProfile.path(value)); }
        catch (RuntimeException ignored) {}
        files.paths(valid);
    }

    @Override public void receiveServerJsonLoadResult(long id, String kind, String value,
            boolean success, String json, String message) {
        // Drops results that are stale, already timed out or for another request, so only the
        // pending load can replace the document.
        if (!busy || id != request || !kind.equals(requestKind) || !value.equals(requestPath)) return;
        busy = false;
        if (!success) { status = tr("load_failed", message).getString(); return; }
        try {
            // Native files are parsed directly. Legacy ones are converted, and path stays blank so
            // the next save asks for a new name.
            PhoneDialogueDocument next = "cobble_npc_phone_dialogue".equals(kind)
                    ? PhoneDialogueDocument.parse(json) : PhoneDialogueDocument.importLegacy(json);
            replace(next, "cobble_npc_phone_dialogue".equals(kind) ? value : "");
            status = tr("cobble_npc_phone_dialogue".equals(kind) ? "loaded" : "imported").getString();
        } catch (RuntimeException invalid) { status = tr("invalid_file").getString(); }
    }

    @Override public void receiveServerJsonSaveResult(long id, String kind, String value,
            boolean success, String message) {
        if (!busy || id != request || !kind.equals(requestKind) || !value.equals(requestPath)) return;
        busy = false;
        if (!success) { status = tr("save_failed", message).getString(); if (modal == Modal.NONE) useAfterSave = false; return; }
        // Saving closes the flyout, records the path, and rebuilds so the dirty marker clears.
        saved = PhoneDialogueDocument.parse(submitted); path = value; modal = Modal.NONE;
        status = tr("saved", value).getString(); init();
        // Set only by the save-and-use button. closeFiles() clears it, so cancelling a Save As
        // dialog never triggers the callback later. A failed or timed-out save clears it too,
        // unless the Save As dialog stays open for another try.
        if (useAfterSave && use != null) {
            useAfterSave = false; use.accept(value); minecraft.setScreen(parent);
        }
    }

    @Override public void tick() {
        super.tick();
        // After 15 seconds without a result, busy is cleared so the screen unlocks. A late result
        // is then ignored because busy is false.
        if (busy && System.currentTimeMillis() - since > 15_000L) {
            busy = false; if (modal == Modal.NONE) useAfterSave = false; status = tr("timeout").getString();
        }
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // Syncs and reconfigures the lists every frame so rows, labels and delete-button states
        // follow edits without a full rebuild.
        sync(); configureNodes(); configureReplies(); configurePreview();
        // Mouse coordinates are divided by the render scale to match the editor units used inside
        // the scaled pose.
        int mx = (int) (mouseX / scale()), my = (int) (mouseY / scale());
        g.fill(0, 0, width, height, 0xe010141a);
        g.pose().pushPose(); g.pose().scale((float) scale(), (float) scale(), 1F);
        DrmEditorUi.mainPanel(g, 6, 6, ew() - 12, eh() - 12, 0xe8171d25);
        DrmEditorUi.topbarDivider(g, ew());
        DrmEditorUi.panel(g, 12, 50, ew() - 24, eh() - 62, 0xe8171d25);
        DrmEditorUi.drawFlowCaption(g, font, title.getVisualOrderText(), 232, 22,
                ew() - 334, false, 0xffa7ff70);
        DrmEditorUi.verticalDivider(g, 242, 62, eh() - 104);
        DrmEditorUi.verticalDivider(g, rx() - 12, 62, eh() - 104);
        // Highlights the selected node's row in the filtered list, or none when it is filtered
        // out. Passing -1 as the mouse position hides hover while blocked.
        nodeRows.draw(g, font, filteredNodes.indexOf(node()), blocked() ? -1 : mx,
                blocked() ? -1 : my);
        replyRows.draw(g, font, selectedReply, blocked() ? -1 : mx, blocked() ? -1 : my);
        PhoneDialogueDocument.Node p = document.node(preview);
        DrmLabelFlow.draw(g, font, tr("preview"), rx(), 134, 252, 0xff8dbbff);
        if (p != null) {
            previewTextRows.draw(g, font, -1, blocked() ? -1 : mx,
                    blocked() ? -1 : my);
            previewRows.draw(g, font, -1,
                    blocked() ? -1 : mx, blocked() ? -1 : my);
        } else
            DrmLabelFlow.draw(g, font, tr("preview_ended"), rx(), 164, 252,
                    DrmEditorUi.mutedTextColor());
        for (Caption c : captions) DrmLabelFlow.draw(g, font, c.text, c.x, c.y, c.width,
                0xffb8c2d0);
        // Status line shows the path or "unsaved", then " *" when dirty, then the last status
        // message.
        DrmEditorUi.drawFlowCaption(g, font, Component.literal((path.isBlank()
                        ? tr("unsaved").getString() : path) + (dirty() ? " *" : "") + "  " + status)
                .getVisualOrderText(), 24, eh() - 25, ew() - 48, false,
                DrmEditorUi.mutedTextColor());
        // Document widgets are drawn here inside the scaled pose, with the mouse hidden while
        // blocked.
        for (AbstractWidget widget : documentWidgets)
            widget.render(g, blocked()?-1:mx, blocked()?-1:my, delta);
        DrmEditorUi.renderHover(hover, g, font, mx, my, ew(), eh(), blocked());
        // The confirmation is moved forward on z so it draws over the file flyout. The finally
        // block ends the flyout even if rendering throws.
        if (modal != Modal.NONE || confirmation.isOpen()) {
            DrmEditorUi.beginFlyout(g, ew(), eh());
            try {
                if (modal != Modal.NONE) {
                    files.render(g, mx, my, delta, busy || confirmation.isOpen());
                }
                if (confirmation.isOpen()) {
                    g.pose().translate(0F, 0F, 20F);
                    confirmation.render(g, font, ew(), eh(), mx, my);
                }
            } finally { EditorFlyoutUi.end(g); }
        }
        // The choice menu and style controller draw last, above everything else.
        EditorChoiceMenu.render(this, g);
        textStyles.render(g, mx, my, delta, ew(), eh());
        g.pose().popPose();
    }

    /**
     * The choice menu gets the raw coordinates before scaling. After it, the confirmation, a
     * pending request, the file flyout and the style controller each take the click in turn.
     */
    @Override public boolean mouseClicked(double x, double y, int button) {
        if (EditorChoiceMenu.click(this, x, y, button)) return true;
        x /= scale(); y /= scale();
        if (confirmation.isOpen()) return confirmation.mouseClicked(x, y, button, ew(), eh());
        if (busy) return true;
        if (modal != Modal.NONE) return files.mouseClicked(x, y, button);
        if (textStyles.mouseClicked(x, y, button)) return true;
        if (nodeRows.click(x, y, button) || replyRows.click(x, y, button)
                || previewRows.click(x, y, button)
                || previewTextRows.click(x, y, button)) return true;
        // A left click that no list handled itself selects a node or reply, or follows a preview
        // reply.
        if (button == 0) { int i = nodeRows.at(x, y); if (i >= 0) { select(filteredNodes.get(i)); return true; }
            i = replyRows.at(x, y); if (i >= 0) { selectedReply = i; refresh(); return true; }
            i = previewRows.at(x, y); if (i >= 0) { previewReply(i); return true; } }
        return super.mouseClicked(x, y, button);
    }
    @Override public boolean mouseScrolled(double x, double y, double h, double v) {
        if (EditorChoiceMenu.wheel(this, v)) return true;
        x /= scale(); y /= scale();
        // Scrolling is swallowed while a confirmation or request is pending.
        if (confirmation.isOpen() || busy) return true;
        if (modal != Modal.NONE) return files.mouseScrolled(x, y, h, v);
        if (textStyles.mouseScrolled(x, y, h, v)) return true;
        return nodeRows.wheel(x, y, v) || replyRows.wheel(x, y, v)
                || previewRows.wheel(x, y, v) || previewTextRows.wheel(x, y, v)
                || super.mouseScrolled(x, y, h, v);
    }
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (EditorChoiceMenu.drag(this, y)) return true;
        x /= scale(); y /= scale();
        if (busy || confirmation.isOpen()) return true;
        // Drag deltas are scaled like the position so flyout and list dragging track the pointer
        // in editor units.
        if (modal != Modal.NONE) return files.mouseDragged(x, y, button, dx / scale(), dy / scale());
        return textStyles.mouseDragged(x, y, button, dx / scale(), dy / scale())
                || nodeRows.drag(x, y, button) || replyRows.drag(x, y, button)
                || previewRows.drag(x, y, button) || previewTextRows.drag(x, y, button)
                || super.mouseDragged(x, y, button, dx / scale(), dy / scale());
    }
    @Override public boolean mouseReleased(double x, double y, int button) {
        if (EditorChoiceMenu.release(this)) return true;
        if (modal != Modal.NONE) return files.mouseReleased(x / scale(), y / scale(), button);
        // Uses non-short-circuit | so every list receives the release, even when an earlier one
        // handled it.
        boolean handled = nodeRows.release(button) | replyRows.release(button)
                | previewRows.release(button) | previewTextRows.release(button);
        if (handled) return true;
        return textStyles.mouseReleased(x / scale(), y / scale(), button)
                || super.mouseReleased(x / scale(), y / scale(), button);
    }
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (EditorChoiceMenu.key(this, key)) return true;
        if (confirmation.isOpen()) return confirmation.keyPressed(key, scan, modifiers);
        if (busy) return true;
        if (modal != Modal.NONE) {
            // Key 256 (Escape) closes the file flyout instead of the screen.
            if (key == 256) { closeFiles(); return true; }
            return files.keyPressed(key, scan, modifiers);
        }
        if (textStyles.isOpen()) return textStyles.keyPressed(key, scan, modifiers);
        // Ctrl+S saves
        if (key == 83 && (modifiers & 2) != 0) { save(); return true; }
        // Outside the style menu, the style controller still gets a chance at keys before the
        // normal widget handling.
        if (textStyles.keyPressed(key, scan, modifiers)) return true;
        return super.keyPressed(key, scan, modifiers);
    }
    @Override public boolean charTyped(char chr, int modifiers) {
        // Typing is swallowed while a request, confirmation or choice menu is active, so text
        // cannot reach hidden fields.
        if (busy || confirmation.isOpen() || EditorChoiceMenu.active(this)) return true;
        if (modal != Modal.NONE) return files.charTyped(chr, modifiers);
        return textStyles.charTyped(chr, modifiers) || super.charTyped(chr, modifiers);
    }
    /**
     * Closing is refused while a request is pending. An open file flyout closes first, and
     * otherwise unsaved edits need confirmation before leaving.
     */
    @Override public void onClose() {
        if (busy) return;
        if (modal != Modal.NONE) { closeFiles(); return; }
        discard(() -> { if (parent != null) minecraft.setScreen(parent);
            else DochiGameEditorClient.returnToLocalEditorSelectScreen(); });
    }
    @Override public void removed() {
        // Writes pending rich-text edits into the document when the screen is removed, and closes
        // any choice menu left open.
        sync();
        EditorChoiceMenu.close(this);
    }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Both background hooks draw nothing because render() fills the whole screen itself.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float delta) {}
    @Override public void renderTransparentBackground(GuiGraphics g) {}
}
