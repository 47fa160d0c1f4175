package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.EditorResizeBarUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueDocumentService;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final DialogueDocument draft;

    private final List<Label> labels = new ArrayList<>();

    private final List<ButtonHighlight> buttonHighlights = new ArrayList<>();

    /**
     * Keyed by identity, so two highlights with equal coordinates still map to their own buttons.
     */
    private final Map<ButtonHighlight, StyledButton> completeHighlightOwners = new IdentityHashMap<>();

    private final List<Label> scrollableLabels = new ArrayList<>();

    private final List<StyledButton> scrollableButtons = new ArrayList<>();

    private final List<GuiEventListener> scrollableWidgets = new ArrayList<>();

    private BlueprintRect blueprintGraphRect;

    private final Map<String, EditBox> boxes = new HashMap<>();

    private String clipboardList = "";

    private String clipboardOwner = "";

    private String nodeSearch = "";

    private String linkedNodeAnchor = "";

    private int nodeConditionIndex;

    private int routeIndex;

    private int routeConditionIndex;

    private int choiceIndex;

    private int choiceConditionIndex;

    private int actionIndex;

    private boolean setsCollapsed;

    private double blueprintZoom = 1.0;

    private int pageScroll;
    private int sidebarWidthPreference;
    private boolean draggingSidebarResize;
    private int sidebarResizeGrabOffsetX;
    private boolean sidebarResizeHasPendingNodeName;
    private String sidebarResizePendingNodeName = "";
    private long sidebarResizeLastLayoutNanos;

    /**
     * Never returns less than screenSpan, so zooming in does not shrink the span. With zoom 0.5,
     * 200 becomes 400; with zoom 2.0, 200 stays 200. Zoom below 0.05 counts as 0.05, which also
     * avoids dividing by zero.
     */
    private int blueprintWorldSpan(int screenSpan) {
        return Math.max(screenSpan, (int) Math.round((double) screenSpan / Math.max(0.05, blueprintZoom)));
    }

    /**
     * Maps a screen point into graph space around the graph's top-left corner. With origin 100,
     * screenX 300 and zoom 2.0 the result is 200. Before a graph rect exists, left + 18 is used as
     * the origin.
     */
    private double blueprintWorldX(double screenX) {
        BlueprintRect graph = blueprintGraphRect;
        int origin = graph == null ? layout().left + 18 : graph.x;
        return origin + (screenX - origin) / Math.max(0.05, blueprintZoom);
    }

    private double blueprintWorldY(double screenY) {
        BlueprintRect graph = blueprintGraphRect;
        int origin = graph == null ? layout().top + 74 : graph.y;
        return origin + (screenY - origin) / Math.max(0.05, blueprintZoom);
    }

    private void drawButtonHighlights(GuiGraphics graphics) {
        for (ButtonHighlight highlight : buttonHighlights) {
            drawHighlight(graphics, highlight);
        }
    }

    /**
     * Each highlight is drawn in exactly one pass: with the scrollable content when contentOnly is
     * true, with the fixed UI otherwise.
     */
    private void drawButtonHighlights(GuiGraphics graphics,
            Layout l, boolean contentOnly) {
        for (ButtonHighlight highlight : buttonHighlights) {
            if (isScrollableHighlight(highlight) == contentOnly) {
                drawHighlight(graphics, highlight);
            }
        }
    }

    /**
     * The try/finally makes sure the clip is always released, even when drawing throws. The two
     * rectangles are drawn 2 and 3 pixels outside the highlight.
     */
    private void drawHighlight(GuiGraphics graphics, ButtonHighlight highlight) {
        // Clip against the owning button when one is registered, otherwise against the highlight itself.
        int clip =
                completeClip(graphics, completeHighlightOwners.getOrDefault(highlight, null) == null
                                ? highlight : completeHighlightOwners.get(highlight).button
                );
        try {
            graphics.renderOutline(highlight.x - 2, highlight.y - 2, highlight.width + 4, highlight.height + 4, highlight.color);
            graphics.renderOutline(highlight.x - 3, highlight.y - 3, highlight.width + 6, highlight.height + 6, -2008117761);
        }
        finally {
            completeUnclip(graphics, clip);
        }
    }

    private void drawFixedLabels(GuiGraphics graphics, Layout l) {
        for (Label label : labels) {
            if (!isScrollableLabel(label, l)) {
                drawCompleteCaption(graphics, label);
            }
        }
    }

    private void drawContentLabels(GuiGraphics graphics, Layout l) {
        for (Label label : labels) {
            if (isScrollableLabel(label, l)) {
                drawCompleteCaption(graphics, label);
            }
        }
    }

    /**
     * Start of a vertical stack: path text, compatibility heading, buttons (+26), section tabs
     * (+30), then body (+24). With top 6 and both texts 9 high, this gives 95, 110, 136, 166 and
     * 190. Wrap widths never drop below 24.
     */
    private int compatibilityTop(Layout l) {
        int pathHeight = EditorLabelUi.height(font, DochiGameEditorText.literal(defaultSetFolder()), Math.max(24, l.mainWidth - 40));
        return l.top + 74 + pathHeight + 6;
    }

    private int compatibilityButtonsTop(Layout l) {
        int headingHeight = EditorLabelUi.height(font, DochiGameEditorText.translatable("dochi.editor.ui.global_compatibility_72fa09"), Math.max(24, l.mainWidth - 32));
        return compatibilityTop(l) + headingHeight + 6;
    }

    private int sectionTabsTop(Layout l) {
        return compatibilityButtonsTop(l) + 26;
    }

    private int contentOriginTop(Layout l) {
        return sectionTabsTop(l) + 30;
    }

    private int contentBodyTop(Layout l) {
        return contentOriginTop(l) + 24;
    }

    private int contentPanelBottom(Layout l) {
        return l.top + l.height - 12;
    }

    /**
     * Bounds are inclusive on all four sides, unlike inside(), which excludes the right and bottom
     * edges.
     */
    private boolean insideContentBody(double mouseX, double mouseY, Layout l) {
        return mouseX >= l.mainX && mouseX <= l.mainX + l.mainWidth
                && mouseY >= contentBodyTop(l) && mouseY <= contentPanelBottom(l);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private boolean isScrollableLabel(Label label, Layout l) {
        return scrollableLabels.contains(label);
    }

    private boolean isScrollableButton(StyledButton button, Layout l) {
        return scrollableButtons.contains(button);
    }

    // A highlight belongs to the scrollable content if it sits on a scrollable button (within a small tolerance).
    private boolean isScrollableHighlight(ButtonHighlight highlight) {
        // Height is not compared; x and y may differ by up to 2 and width by up to 4.
        for (StyledButton button : scrollableButtons) {
            if (Math.abs(button.x - highlight.x) <= 2 && Math.abs(button.y - highlight.y) <= 2
                    && Math.abs(button.width - highlight.width) <= 4) {
                return true;
            }
        }
        return false;
    }

    private boolean isScrollableWidget(GuiEventListener listener, Layout l) {
        return scrollableWidgets.contains(listener);
    }

    /**
     * True when the rect overlaps the main column horizontally and its unscrolled bottom edge (y +
     * pageScroll + height) reaches contentOriginTop.
     */
    private boolean isScrollableRect(int x, int y, int width, int height, Layout l) {
        if (x + width < l.mainX || x > l.mainX + l.mainWidth) {
            return false;
        }
        return y + pageScroll + height >= contentOriginTop(l);
    }

    /**
     * Coordinates are scaled by renderScale. Start edges are floored and end edges ceiled so
     * partial pixels stay inside. At scale 1.5, x1 11 becomes 16 and x2 21 becomes 32.
     */
    private void enableEditorScissor(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        double scale = renderScale();
        graphics.enableScissor((int) Math.floor(x1 * scale), (int) Math.floor(y1 * scale), (int) Math.ceil(x2 * scale), (int) Math.ceil(y2 * scale));
    }

    private void disableEditorScissor(GuiGraphics graphics) {
        graphics.disableScissor();
    }

    @Environment(EnvType.CLIENT)
    private static final class Layout {
        final int left;

        final int top;

        final int width;

        final int height;

        final int sidebarWidth;

        final int mainX;

        final int mainWidth;

        Layout(int left, int top, int width, int height, int sidebarWidth, int mainX, int mainWidth) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.sidebarWidth = sidebarWidth;
            this.mainX = mainX;
            this.mainWidth = mainWidth;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        final Button button;

        int x;

        int y;

        int width;

        int height = 20;

        String label;

        boolean overlay;

        boolean disabled;

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay) {
            this(button, x, y, width, label, overlay, false);
        }

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.overlay = overlay;
            this.disabled = disabled;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ButtonHighlight {
        int x;

        int y;

        int width;

        int height;

        final int color;

        ButtonHighlight(int x, int y, int width, int height, int color) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class BlueprintRect {
        int x;

        int y;

        int width;

        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Label {
        int x;

        int y;

        String text;

        int width = 1000;

        int height = 10;

        final int color;

        Label(int x, int y, String text) {
            this(x, y, text, 14212584);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

    /**
     * The editor is at least 640x360, so on smaller screens left and top go negative. On a
     * 1000x600 screen with a 200-wide sidebar: width 988, left 6, mainX 222, mainWidth 764. A
     * collapsed sidebar is always 30 wide.
     */
    private Layout layout() {
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        int width = Math.max(640, screenWidth - 12);
        int height = Math.max(360, screenHeight - 12);
        int left = (screenWidth - width) / 2;
        int top = (screenHeight - height) / 2;
        int sidebarWidth = setsCollapsed ? 30 : clampSidebarWidth(sidebarWidthPreference, width);
        int gap = 8;
        int mainX = left + 8 + sidebarWidth + gap;
        int mainWidth = left + width - 8 - mainX;
        return new Layout(left, top, width, height, sidebarWidth, mainX, mainWidth);
    }

    /**
     * The upper bound is editorWidth - 520, capped at 420 but never below 136. At width 640 this
     * pins the sidebar to 136; at 988 the range is 136 to 420.
     */
    private int clampSidebarWidth(int requested, int editorWidth) {
        int maxForScreen = Math.max(136, Math.min(420, editorWidth - 520));
        return clamp(DialogueEditorUiState.clamp(requested), 136, maxForScreen);
    }

    /**
     * A 6-pixel strip starting 1 pixel past the sidebar's right edge, inside the 8-pixel gap
     * before the main column. It is at least 24 tall.
     */
    private BlueprintRect sidebarResizeRect(Layout l) {
        return new BlueprintRect(l.left + 8 + l.sidebarWidth + 1, l.top + 54, 6, Math.max(24, l.height - 70));
    }

    private BlueprintRect dialogueSetsPanelRect(Layout l) {
        return new BlueprintRect(l.left + 8, l.top + 50, l.sidebarWidth, l.height - 62);
    }

    /**
     * Desired width is measured from the sidebar's left edge minus the grab offset, so the bar
     * stays where it was grabbed instead of jumping to the cursor. With left 6 and offset 3,
     * mouseX 220 asks for 220 - 14 - 3 = 203.
     */
    private void updateSidebarResize(double mouseX, boolean force) {
        Layout current = layout();
        int requested = (int) Math.round(mouseX) - (current.left + 8) - sidebarResizeGrabOffsetX;
        int next = clampSidebarWidth(requested, current.width);
        if (next == sidebarWidthPreference) {
            return;
        }
        long now = System.nanoTime();
        // Throttle relayouts while dragging to roughly one per frame.
        if (!force && now - sidebarResizeLastLayoutNanos < 16_000_000L) {
            return;
        }
        sidebarResizeLastLayoutNanos = now;
        sidebarWidthPreference = next;
        // init rebuilds the layout. The pending node name is then written into the
        // "nodeName" box looked up after it.
        init();
        if (sidebarResizeHasPendingNodeName) {
            EditBox nodeName = boxes.get("nodeName");
            if (nodeName != null) {
                setBoxValue(nodeName, sidebarResizePendingNodeName);
            }
        }
    }

    private void drawSidebarResizeBar(GuiGraphics graphics, Layout l, int mouseX, int mouseY) {
        if (setsCollapsed) {
            return;
        }
        BlueprintRect rect = sidebarResizeRect(l);
        EditorResizeBarUi.draw(graphics, rect.x, rect.y, rect.width, rect.height, false, rect.contains(mouseX, mouseY), draggingSidebarResize);
    }

    private JsonObject currentNode() {
        return DialogueDocumentService.currentNode(draft);
    }

    private JsonObject nodeByName(String name) {
        return DialogueDocumentService.nodeByName(draft, name);
    }

    private String currentName() {
        return DialogueDocumentService.currentName(draft);
    }

    private List<String> nodeNames() {
        return DialogueDocumentService.nodeNames(draft);
    }

    private List<String> nodeNamesInSet(String setName) {
        return nodeNames();
    }

    private String nodeTypeLabel(JsonObject node) {
        return DochiGameEditorText.translate("dochi.dialogue_editor.node_type." + nodeType(node));
    }

    private String nodeType(JsonObject node) {
        return DialogueDocument.string(node, "type", "general");
    }

    /**
     * A stored speakerMode is accepted only as "npc" or "custom", after trimming and lowercasing.
     * Otherwise a blank title means "npc" and any title means "custom".
     */
    private String speakerMode(JsonObject node) {
        String mode = DialogueDocument.string(node, "speakerMode", "").trim().toLowerCase(Locale.ROOT);
        if ("npc".equals(mode) || "custom".equals(mode)) {
            return mode;
        }
        return DialogueDocument.string(node, "title", "").isBlank() ? "npc" : "custom";
    }

    private String speakerModeLabel(String mode) {
        return "npc".equals(mode) ? tr("npc_name", "NPC name") : tr("custom_title", "Custom title");
    }

    /**
     * Always writes back the resolved mode. Custom mode takes its title from the "nodeTitle"
     * field, falling back to the stored title. NPC mode keeps an existing title and only adds an
     * empty one when missing. titleTranslationKey is rewritten as a boolean, defaulting to false.
     */
    private void syncSpeakerFields(JsonObject node) {
        String mode = speakerMode(node);
        DialogueDocument.putString(node, "speakerMode", mode);
        if ("custom".equals(mode)) {
            DialogueDocument.putString(node, "title", fieldOr("nodeTitle", DialogueDocument.string(node, "title", "")));
        } else if (!node.has("title")) {
            DialogueDocument.putString(node, "title", "");
        }
        node.addProperty("titleTranslationKey", DialogueDocument.bool(node, "titleTranslationKey", false));
    }

    /**
     * sanitizeSetName never returns blank, so the loop returns on the first node when any exist.
     * "default_set" is reached only when selectedSetScope is blank and there are no nodes.
     */
    private String currentSetName() {
        String selectedRaw = DialogueDocument.string(draft.root(), "selectedSetScope", "");
        if (!selectedRaw.isBlank()) {
            return sanitizeSetName(selectedRaw);
        }
        for (String name : draft.nodes().keySet()) {
            String fromNode = sanitizeSetName(setNameOf(nodeByName(name)));
            if (!fromNode.isBlank()) {
                return fromNode;
            }
        }
        return "default_set";
    }

    private String setNameOf(JsonObject node) {
        return DialogueDocument.string(DialogueDocument.object(node, "meta"), "setName", "default_set");
    }

    /**
     * A blank name becomes "dialogue". Suffixes start at max(2, node count + 1): with three nodes
     * already including "dialogue", the first try is "dialogue_4".
     */
    private String uniqueNodeName(String preferred) {
        String base = sanitizeName(preferred);
        if (base.isBlank()) {
            base = "dialogue";
        }
        JsonObject nodes = draft.nodes();
        if (!nodes.has(base)) {
            return base;
        }
        int index = Math.max(2, nodes.size() + 1);
        String next;
        do {
            next = base + "_" + index++;
        }
        while (nodes.has(next));
        return next;
    }

    /**
     * Asking for a start node when the set already has one only selects the existing node; nothing
     * is created.
     */
    private void addNode(String type) {
        nodeSearch = "";
        linkedNodeAnchor = "";
        resetNodeFilterScroll();
        JsonObject nodes = draft.nodes();
        String setName = currentSetName();
        String existingStart = findStartNodeName(setName);
        if ("start".equals(type) && existingStart != null) {
            draft.root().addProperty("current", existingStart);
            resetNestedSelection();
            return;
        }
        String base = "start".equals(type) ? "start" : "dialogue";
        String name = uniqueNodeName(base);
        nodes.add(name, DialogueDocument.defaultNode(type, setName));
        draft.root().addProperty("current", name);
        enforceSingleStart();
        resetNestedSelection();
    }

    private void selectOrCreateStart() {
        nodeSearch = "";
        linkedNodeAnchor = "";
        resetNodeFilterScroll();
        String startName = findStartNodeName(currentSetName());
        if (startName != null) {
            draft.root().addProperty("current", startName);
            resetNestedSelection();
            return;
        }
        addNode("start");
    }

    /**
     * The last remaining node is never deleted. Selection moves to the first remaining name, and
     * "start" is used only if none are listed.
     */
    private void deleteCurrentNode() {
        JsonObject nodes = draft.nodes();
        if (nodes.size() <= 1) {
            return;
        }
        String current = currentName();
        nodes.remove(current);
        List<String> names = nodeNames();
        String next = names.isEmpty() ? "start" : names.get(0);
        draft.root().addProperty("current", next);
        resetNestedSelection();
    }

    private void renameCurrentNode(String rawName) {
        String nextName = sanitizeName(rawName);
        String oldName = currentName();
        JsonObject nodes = draft.nodes();
        // Blank names, unchanged names and names already in use are ignored.
        if (nextName.isBlank() || oldName.equals(nextName) || nodes.has(nextName)) {
            return;
        }
        // Rebuild the node map so the renamed node keeps its position.
        JsonObject replacement = new JsonObject();
        for (String key : nodes.keySet()) {
            replacement.add(oldName.equals(key) ? nextName : key, nodes.get(key));
        }
        draft.root().add("nodes", replacement);
        draft.root().addProperty("current", nextName);
        if (oldName.equals(linkedNodeAnchor)) {
            linkedNodeAnchor = nextName;
        }
        updateReferences(oldName, nextName);
    }

    /**
     * Any other start node in the set is demoted before this one is promoted. A new start node
     * gets one default route when it has none.
     */
    private void toggleCurrentNodeType() {
        JsonObject node = currentNode();
        String next = "start".equals(nodeType(node)) ? "general" : "start";
        String existingStart = findStartNodeName(currentSetName());
        if ("start".equals(next) && existingStart != null && !existingStart.equals(currentName())) {
            nodeByName(existingStart).addProperty("type", "general");
        }
        node.addProperty("type", next);
        if ("start".equals(next) && DialogueDocument.array(node, "routes").size() == 0) {
            DialogueDocument.array(node, "routes").add(DialogueDocument.defaultRoute(""));
        }
        enforceSingleStart();
        draft.clamp();
    }

    /**
     * The node literally named "start" is kept when it is a start node. Otherwise the first start
     * node in key order is kept. Every node is also stamped with the current set name, which is
     * read before any stamping happens.
     */
    private void enforceSingleStart() {
        JsonObject nodes = draft.nodes();
        String setName = currentSetName();
        String keep = null;
        if (nodes.has("start")) {
            JsonObject start = nodeByName("start");
            if ("start".equals(nodeType(start))) {
                keep = "start";
            }
        }
        // Loops over copies of the key set so the node map can change without disturbing
        // iteration.
        for (String name : new ArrayList<>(nodes.keySet())) {
            JsonObject node = nodeByName(name);
            DialogueDocument.object(node, "meta").addProperty("setName", setName);
            if (keep == null && "start".equals(nodeType(node))) {
                keep = name;
                if (DialogueDocument.array(node, "routes").size() == 0) {
                    DialogueDocument.array(node, "routes").add(DialogueDocument.defaultRoute(""));
                }
            }
        }
        // Demote every other start node and drop its routes.
        for (String name : new ArrayList<>(nodes.keySet())) {
            JsonObject node = nodeByName(name);
            if (!"start".equals(nodeType(node)) || name.equals(keep)) {
                continue;
            }
            node.addProperty("type", "general");
            JsonArray routes = DialogueDocument.array(node, "routes");
            while (routes.size() > 0) {
                routes.remove(0);
            }
        }
    }

    /**
     * A node named "start" wins. After that, the first start node of the set in key order is
     * returned, or null when the set has none.
     */
    private String findStartNodeName(String setName) {
        JsonObject nodes = draft.nodes();
        if (nodes.has("start") && "start".equals(nodeType(nodeByName("start"))) && setName.equals(setNameOf(nodeByName("start")))) {
            return "start";
        }
        for (String name : nodes.keySet()) {
            JsonObject node = nodeByName(name);
            if ("start".equals(nodeType(node)) && setName.equals(setNameOf(node))) {
                return name;
            }
        }
        return null;
    }

    /**
     * Rewrites both route "goto" targets and the "value" of choice actions whose type is "goto".
     * Non-object entries are skipped.
     */
    private void updateReferences(String oldName, String nextName) {
        for (String nodeName : draft.nodes().keySet()) {
            JsonObject node = nodeByName(nodeName);
            for (JsonElement routeElement : DialogueDocument.array(node, "routes")) {
                if (!routeElement.isJsonObject()) {
                    continue;
                }
                JsonObject route = routeElement.getAsJsonObject();
                if (oldName.equals(DialogueDocument.string(route, "goto", ""))) {
                    route.addProperty("goto", nextName);
                }
            }
            for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
                if (!choiceElement.isJsonObject()) {
                    continue;
                }
                JsonArray actions = DialogueDocument.array(choiceElement.getAsJsonObject(), "actions");
                for (JsonElement actionElement : actions) {
                    if (!actionElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject action = actionElement.getAsJsonObject();
                    if ("goto".equals(DialogueDocument.string(action, "type", "")) && oldName.equals(DialogueDocument.string(action, "value", ""))) {
                        action.addProperty("value", nextName);
                    }
                }
            }
        }
    }

    /**
     * Returns null when there are no choices. Otherwise choiceIndex is clamped and stored back, so
     * it stays in range afterward.
     */
    private JsonObject selectedChoice() {
        JsonArray choices = DialogueDocument.array(currentNode(), "choice");
        if (choices.size() == 0) {
            return null;
        }
        choiceIndex = clampIndex(choiceIndex, choices.size());
        return choiceAt(choices, choiceIndex);
    }

    private JsonObject choiceAt(JsonArray choices, int index) {
        return DialogueDocumentService.choiceAt(choices, index);
    }

    private JsonObject conditionAt(JsonArray conditions, int index) {
        return DialogueDocumentService.conditionAt(conditions, index);
    }

    private JsonObject objectAt(JsonArray array, int index, JsonObject fallback) {
        return DialogueDocumentService.objectAt(array, index, fallback);
    }

    /**
     * The registry is cut down to exactly one entry, and every node is moved into that set.
     */
    private void ensureSet(String rawName) {
        String name = sanitizeSetName(rawName);
        draft.root().addProperty("selectedSetScope", name);
        JsonArray sets = DialogueDocument.array(draft.root(), "setRegistry");
        while (sets.size() > 0) {
            sets.remove(0);
        }
        sets.add(name);
        for (String nodeName : draft.nodes().keySet()) {
            DialogueDocument.object(nodeByName(nodeName), "meta").addProperty("setName", name);
        }
    }

    private void normalizeSingleSet() {
        ensureSet(currentSetName());
    }

    private static String sanitizeSetName(String rawName) {
        String name = setFolderName(rawName);
        return name.isBlank() ? "default_set" : name;
    }

    private String setSummary() {
        return currentSetName();
    }

    /**
     * Also clears the clipboard, so a copied list does not carry over to another node.
     */
    private void resetNestedSelection() {
        clipboardList = "";
        clipboardOwner = "";
        nodeConditionIndex = 0;
        routeIndex = 0;
        routeConditionIndex = 0;
        choiceIndex = 0;
        choiceConditionIndex = 0;
        actionIndex = 0;
    }

    /**
     * Any owner other than "node" or "route" is treated as a choice.
     */
    private int conditionIndex(String owner) {
        return switch (owner) {
            case "node" -> nodeConditionIndex;
            case "route" -> routeConditionIndex;
            default -> choiceConditionIndex;
        };
    }

    /**
     * Negative indexes are stored as 0.
     */
    private void setConditionIndex(String owner, int index) {
        if ("node".equals(owner)) {
            nodeConditionIndex = Math.max(0, index);
        }
        else if ("route".equals(owner)) {
            routeConditionIndex = Math.max(0, index);
        }
        else {
            choiceConditionIndex = Math.max(0, index);
        }
    }

    private String conditionFieldPrefix(String owner) {
        return switch (owner) {
            case "node" -> "nodeCond";
            case "route" -> "routeCond";
            default -> "choiceCond";
        };
    }

    private String[] opsForConditionType(JsonObject condition) {
        return DialogueConditionPanel.opsFor(condition);
    }

    private String[] conditionTypeValues() {
        return DialogueConditionPanel.typeValues(ftbCompatibilityEnabled());
    }

    private String normalizeConditionType(String type) {
        return DialogueConditionPanel.normalizeType(type);
    }
}
