package net.pelrevel.dce.core.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Client-only editor screen for a dialogue draft tied to one entity id. Every rebuild goes through
 * init, so boxes, labels and rows refer to the current set of widgets only.
 */
@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final int entityId;
    private final DialogueDocument draft;
    private final List<Label> labels = new ArrayList<>();
    private final List<Button> overlayButtons = new ArrayList<>();
    private final List<EditBox> overlayBoxes = new ArrayList<>();
    private final List<NodeRow> nodeRows = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private EditBox commandInputBox;
    private final List<String> commandPreviewSuggestions = new ArrayList<>();
    private String commandPreviewQuery;
    private int commandPreviewSelectedIndex;
    private boolean commandPreviewGuideOnly;
    private BlueprintRect blueprintGraphRect;
    private BlueprintRect dialogueSetCardRect;
    private Button dialogueSetPanelTargetButton;
    private BlueprintRect fileFlyoutRect;
    private BlueprintRect selectFlyoutRect;
    private BlueprintRect textStyleRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private boolean dialogueSetPasteTargetSelected;
    /**
     * Insertion order is kept and duplicate names are ignored.
     */
    private final LinkedHashSet<String> selectedNodeNames = new LinkedHashSet<>();
    private final LinkedHashSet<String> recentlyPastedNodeNames = new LinkedHashSet<>();
    private long recentlyPastedUntil;
    private int page;
    private String nodeSearch = "";
    private boolean setsCollapsed;
    private String fileFlyoutMode;
    private int fileFlyoutScroll;
    private int selectFlyoutScroll;
    private String selectFlyoutSearch;
    private double blueprintZoom = 1.0;
    private BlueprintRect closeConfirmRect;
    private BlueprintRect deleteConfirmRect;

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
    private static final class NodeRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final String name;
        final boolean active;

        NodeRow(int x, int y, int width, int height, int index, String name, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            // A null name becomes "" so set lookups by name never see null.
            this.name = name == null ? "" : name;
            this.active = active;
        }

        /**
         * Both edges are inclusive: x 0 with width 10 matches 0 through 10.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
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

    private String commandNpcUuid() {
        Minecraft client = Minecraft.getInstance();
        // A negative entityId means no entity, and the result is "".
        if (client == null || client.level == null || entityId < 0) {
            return "";
        }
        Entity entity = client.level.getEntity(entityId);
        return entity instanceof LivingEntity living && DochiGameEditorUtil.isCustomNpc(living) ? living.getUUID().toString() : "";
    }

    private void acceptCommandCompletion(ClientCommandCompletion.Result result) {
        Minecraft client = Minecraft.getInstance();
        // Late results are ignored once this screen is no longer the current one or the command
        // box has lost focus.
        if (result == null || client == null || client.screen != this
                || !isCommandInputFocused() || commandInputBox == null) {
            return;
        }
        // A result that arrives after the text has changed is dropped. It must equal both the last
        // requested query and what the box holds now, or an older reply would overwrite newer
        // suggestions.
        if (!result.query().equals(commandPreviewQuery) || !result.query().equals(currentCommandQuery())) {
            return;
        }
        commandPreviewSuggestions.clear();
        commandPreviewSuggestions.addAll(result.suggestions());
        commandPreviewGuideOnly = false;
        // When there are no real completions, usage guides fill the list and set
        // commandPreviewGuideOnly.
        if (commandPreviewSuggestions.isEmpty()) {
            ensureCommandPreviewGuide();
        }
        updateCommandPreviewSelection();
    }

    private void updateCommandPreviewSelection() {
        // An empty list resets the index to 0. Otherwise it is pulled into range, e.g. index 5
        // with 3 suggestions becomes 2.
        commandPreviewSelectedIndex = commandPreviewSuggestions.isEmpty()
                ? 0
                : clamp(commandPreviewSelectedIndex, 0, commandPreviewSuggestions.size() - 1);
    }

    /**
     * Strips leading whitespace and every leading slash, so "  //say hi" becomes "say hi".
     * Trailing spaces are kept because they mark the start of the next argument.
     */
    private String currentCommandQuery() {
        String value = commandInputBox == null ? "" : getBoxValue(commandInputBox);
        if (value == null) {
            value = "";
        }
        value = value.stripLeading();
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        return value;
    }

    /**
     * Only fills an empty list, so real completions are never replaced by guides.
     */
    private void ensureCommandPreviewGuide() {
        if (!commandPreviewSuggestions.isEmpty() || !isCommandInputFocused()) {
            return;
        }
        commandPreviewSuggestions.addAll(commandUsageGuideSuggestions(currentCommandQuery()));
        if (!commandPreviewSuggestions.isEmpty()) {
            commandPreviewGuideOnly = true;
            commandPreviewSelectedIndex = clamp(commandPreviewSelectedIndex, 0, commandPreviewSuggestions.size() - 1);
        }
    }

    private void applyCommandPreviewSuggestion(String suggestion) {
        if (commandInputBox == null || suggestion == null || suggestion.isBlank()) {
            return;
        }
        // A trailing space is added so the refresh asks for the next argument: "tp" becomes "tp ",
        // and "tp " stays as it is.
        setBoxValue(commandInputBox, suggestion.endsWith(" ") ? suggestion : suggestion + " ");
        commandPreviewSelectedIndex = 0;
        commandPreviewGuideOnly = false;
        refreshCommandSuggestions();
    }

    private List<String> commandUsageGuideSuggestions(String command) {
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        Object source = clientCommandSource();
        return ClientCommandCompletion.usageGuides(command, dispatcher, source);
    }

    /**
     * Blank or null child names are skipped. Sorting ignores case. The list is empty when there is
     * no dispatcher.
     */
    private List<String> rootCommandNames() {
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        if (dispatcher == null) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        CommandNode<?> root = dispatcher.getRoot();
        for (CommandNode<?> child : root.getChildren()) {
            if (child != null && child.getName() != null && !child.getName().isBlank()) {
                names.add(child.getName());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private CommandDispatcher<?> clientCommandDispatcher() {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener network = client == null ? null : client.getConnection();
        return network == null ? null : network.getCommands();
    }

    /**
     * The network handler's source comes first. Without one, player is used, and the result is
     * null when there is no client at all.
     */
    private Object clientCommandSource() {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener network = client == null ? null : client.getConnection();
        if (network != null) {
            return network.getSuggestionsProvider();
        }
        return client == null ? null : client.player;
    }

    /**
     * Returns the source itself if its type matches. Otherwise it returns the first public
     * no-argument, non-void method whose declared return type matches and which returns non-null.
     * Invocation failures are swallowed and the next method is tried. Class.getMethods has no
     * defined order, so when several methods match, which one wins is not fixed.
     */
    private Object findCommandSuggestionSource(Object source) {
        if (source == null) {
            return null;
        }
        if (looksLikeCommandSuggestionSource(source.getClass())) {
            return source;
        }
        for (Method method : source.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || method.getReturnType() == void.class) {
                continue;
            }
            if (!looksLikeCommandSuggestionSource(method.getReturnType())) {
                continue;
            }
            try {
                Object result = method.invoke(source);
                if (result != null) {
                    return result;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Matches on the class name only, checking the type, all its interfaces and its superclass
     * chain recursively. The recursion stops at a null type.
     */
    private boolean looksLikeCommandSuggestionSource(Class<?> type) {
        if (type == null) {
            return false;
        }
        String name = type.getName();
        if (name.contains("SuggestionProvider") || name.contains("SharedSuggestionProvider")) {
            return true;
        }
        for (Class<?> iface : type.getInterfaces()) {
            if (looksLikeCommandSuggestionSource(iface)) {
                return true;
            }
        }
        return looksLikeCommandSuggestionSource(type.getSuperclass());
    }

    private boolean isCommandInputFocused() {
        return commandInputBox != null && isFocusedWidget(commandInputBox);
    }

    /**
     * Runs only for events already handled. The checks go in a fixed order: node search, file
     * flyout search, then select search. Returning true for a focused box consumes the event even
     * if the text did not change.
     */
    private boolean handleSearchInputRefresh(boolean handled) {
        EditBox searchBox = boxes.get("nodeSearch");
        if (handled && !hasModalOverlay() && searchBox != null && isFocusedWidget(searchBox)) {
            String value = getBoxValue(searchBox);
            if (!value.equals(nodeSearch)) {
                // Visible fields are synced before the filter changes and the screen is rebuilt.
                syncVisibleFields();
                nodeSearch = value;
                resetNodeFilterScroll();
                refreshCurrentScreenFocus("nodeSearch");
            }
            return true;
        }
        EditBox flyoutSearchBox = boxes.get("fileFlyoutSearch");
        // The flyout search only applies in the "import" and "guiSearch" modes.
        if (handled && fileFlyoutRect != null
                && ("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode))
                && flyoutSearchBox != null && isFocusedWidget(flyoutSearchBox)) {
            // A blank value becomes "" and the rest is trimmed. Scrolling restarts at the top
            // because the filtered list changed.
            selectFlyoutSearch = firstNonBlank(fieldOr("fileFlyoutSearch", selectFlyoutSearch), "").trim();
            fileFlyoutScroll = 0;
            refreshCurrentScreenFocus("fileFlyoutSearch");
            return true;
        }
        EditBox selectSearchBox = boxes.get("selectSearch");
        if (handled && selectFlyoutRect != null && selectSearchBox != null && isFocusedWidget(selectSearchBox)) {
            syncSelectSearchField();
            selectFlyoutScroll = 0;
            refreshCurrentScreenFocus("selectSearch");
            return true;
        }
        return handled;
    }

    /**
     * The box is fetched again after the rebuild instead of being held from before. Focus then
     * goes to whatever widget is now stored under that key.
     */
    private void refreshCurrentScreenFocus(String focusedBoxKey) {
        init();
        EditBox focused = boxes.get(focusedBoxKey);
        if (focused == null) {
            return;
        }
        invokeFocus(focused);
        focused.setFocused(true);
    }

    private boolean isSelectSearchFocused() {
        EditBox selectSearchBox = boxes.get("selectSearch");
        return selectSearchBox != null && isFocusedWidget(selectSearchBox);
    }

    private boolean isFileFlyoutSearchFocused() {
        EditBox flyoutSearchBox = boxes.get("fileFlyoutSearch");
        return flyoutSearchBox != null && isFocusedWidget(flyoutSearchBox);
    }

    private boolean isFocusedBox(String key) {
        EditBox box = boxes.get(key);
        return box != null && isFocusedWidget(box);
    }

    private boolean scrollPageContent(double mouseX, double mouseY, double amount) {
        return false;
    }

    /**
     * Zoom only works on page 6 with the pointer inside the graph. Each notch multiplies by 1.1 or
     * 0.9 whatever the amount's size, and an amount of 0 zooms out. The value is clamped to
     * 0.6–1.6 and stored in the draft as a whole percent, e.g. 1.0 → 1.1 → 1.21 is saved as 121.
     */
    private boolean scrollBlueprintZoom(double mouseX, double mouseY, double amount) {
        if (page != 6 || blueprintGraphRect == null || !blueprintGraphRect.contains(mouseX, mouseY)) {
            return false;
        }
        blueprintZoom = clampDouble(blueprintZoom * (amount > 0.0 ? 1.1 : 0.9), 0.6, 1.6);
        draft.root().addProperty("blueprintZoom", (int) Math.round(blueprintZoom * 100.0));
        init();
        return true;
    }

    private boolean scrollChoiceRows(double mouseX, double mouseY, double amount) { return false; }

    private boolean scrollRouteRows(double mouseX, double mouseY, double amount) { return false; }

    private boolean scrollConditionRows(double mouseX, double mouseY, double amount) { return false; }

    private boolean scrollActionRows(double mouseX, double mouseY, double amount) { return false; }

    private boolean scrollFileFlyout(double mouseX, double mouseY, double amount) { return false; }

    private boolean scrollSelectFlyout(double mouseX, double mouseY, double amount) { return false; }

    /**
     * Mouse positions are divided by the scale, e.g. 480 at scale 1.5 becomes 320. At a scale
     * within 0.01 of 1 the matrix push and pop are skipped. The dropdown layer is drawn after the
     * screen so it sits on top, and it receives the real pointer.
     */
    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // While a dropdown is open the screen gets an off-screen mouse so nothing below it shows hover.
        if (Math.abs(scale - 1.0) < 0.01) {
            renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
                    EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, delta);
            EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
                EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, delta);
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.pose().popPose();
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
     * The scale is derived from the window size against a 960×540 design size.
     */
    private double renderScale() {
        return EditorViewport.scale(width, height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale());
    }

    /**
     * Page 6 takes its own path and returns early. While a blocking overlay is open, widgets are
     * not drawn. Overlays are drawn last on both paths so they cover everything else.
     */
    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        completeLabels.beginFrame();
        Layout l = layout();
        int sw = editorWidth();
        int sh = editorHeight();
        boolean modalOverlay = hasBlockingOverlay();
        graphics.fill(0, 0, sw, sh, -804253418);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, l.left, l.top, l.width, l.height, -266855132, -9800055);
        EditorTopbarLayout.drawDivider(graphics, sw);
        if (page == 6) {
            drawBlueprintPanel(graphics, l.left + 12, l.top + 50, l.width - 24, l.height - 62);
            drawBlueprintArtwork(graphics);
            for (Label label : labels) drawCompleteCaption(graphics, label);
            updateStreamingButtons();
            if (!modalOverlay) {
                for (GuiEventListener child : children()) renderChildWidget(child, graphics, mouseX, mouseY, delta);
                drawStyledButtons(graphics, mouseX, mouseY, false);
                drawButtonHighlights(graphics);
            }
            drawCompleteBars(graphics, false);
            renderOverlays(graphics, mouseX, mouseY, delta);
            return;
        }
        drawPanel(graphics, l.left + 8, l.top + 50, l.sidebarWidth, l.height - 62);
        drawDialogueSetTargetPanel(graphics, l, mouseX, mouseY);
        drawSidebarResizeBar(graphics, l, mouseX, mouseY);
        drawPanel(graphics, l.mainX, l.top + 50, l.mainWidth, contentOriginTop(l) - l.top - 56);
        drawPanel(graphics, l.mainX, contentOriginTop(l), l.mainWidth, contentPanelBottom(l) - contentOriginTop(l));
        DrmUiSkinRenderer.drawClientDivider(graphics, l.mainX, contentOriginTop(l) - 3, l.mainWidth, -11181710);
        if (!modalOverlay) {
            for (GuiEventListener listener : children()) {
                // Scrollable and overlay widgets are left out of this pass. The content area is
                // drawn later inside the scissor between enable and disable.
                if (!isScrollableWidget(listener, l) && !overlayButtons.contains(listener) && !overlayBoxes.contains(listener)) {
                    renderChildWidget(listener, graphics, mouseX, mouseY, delta);
                }
            }
        }
        drawDialogueSetCard(graphics);
        drawFixedLabels(graphics, l);
        updateStreamingButtons();
        drawStyledButtons(graphics, mouseX, mouseY, false, l, false);
        drawButtonHighlights(graphics, l, false);
        drawNodeSelectionHighlights(graphics);
        drawNodeListDragMarker(graphics);
        enableEditorScissor(graphics, l.mainX + 1, contentBodyTop(l), l.mainX + l.mainWidth - 1, contentPanelBottom(l));
        drawRouteRows(graphics);
        drawChoiceRows(graphics);
        drawConditionRows(graphics);
        drawActionRows(graphics);
        drawContentListDragMarker(graphics);
        drawSectionRules(graphics);
        drawFieldBackdrops(graphics, l, true);
        drawContentLabels(graphics, l);
        drawChoicePulsePalette(graphics);
        if (!modalOverlay) {
            renderWidgetsExceptMultiline(graphics, mouseX, mouseY, delta);
            renderCommandSuggestions(graphics, mouseX, mouseY);
            drawMultilineFieldBackdrops(graphics, l);
            renderMultilineWidgets(graphics, mouseX, mouseY, delta);
            drawStyledButtons(graphics, mouseX, mouseY, false, l, true);
            renderDynamicTextHelp(graphics);
            textAlignment.renderButtons(graphics, font, mouseX, mouseY);
            drawButtonHighlights(graphics, l, true);
        }
        disableEditorScissor(graphics);
        drawPageScrollbar(graphics, l);

        drawCompleteBars(graphics, false);

        renderOverlays(graphics, mouseX, mouseY, delta);
        if (!modalOverlay) renderNodeTextPlaceholderTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Unlike hasBlockingOverlay, this also counts an open alignment control. Widgets keep drawing
     * while it is open, but hover and search refresh treat it as modal.
     */
    private boolean hasModalOverlay() {
        return fileFlyoutRect != null
                || selectFlyoutRect != null
                || closeConfirmRect != null
                || deleteConfirmRect != null
                || textStyleRect != null
                || textAlignment.isOpen();
    }

    private boolean hasBlockingOverlay() {
        return fileFlyoutRect != null
                || selectFlyoutRect != null
                || closeConfirmRect != null
                || deleteConfirmRect != null
                || textStyleRect != null;
    }

    private void drawDialogueSetCard(GuiGraphics graphics) {
        if (dialogueSetCardRect == null) return;
        if (!DrmUiSkinRenderer.drawClientLabelCard(graphics, dialogueSetCardRect.x, dialogueSetCardRect.y,
                dialogueSetCardRect.width, dialogueSetCardRect.height)) {
            graphics.fill(dialogueSetCardRect.x, dialogueSetCardRect.y,
                    dialogueSetCardRect.x + dialogueSetCardRect.width, dialogueSetCardRect.y + dialogueSetCardRect.height,
                    -299883476);
            graphics.renderOutline(dialogueSetCardRect.x, dialogueSetCardRect.y, dialogueSetCardRect.width,
                    dialogueSetCardRect.height, -11116173);
        }
        // Clipping is undone in finally so a failed draw cannot leave it active.
        int clip = completeClip(graphics, dialogueSetCardRect);
        try {
            EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(currentSetName()),
                    dialogueSetCardRect.x + 12, dialogueSetCardRect.y + 8, Math.max(1, dialogueSetCardRect.width - 24),
                    -1, false);
        } finally {
            completeUnclip(graphics, clip);
        }
    }

    private void drawDialogueSetTargetPanel(GuiGraphics graphics, Layout l, int mouseX, int mouseY) {
        // Nothing is drawn without the target button, when sets are collapsed, or on page 6. Hover
        // is ignored under a modal overlay.
        if (dialogueSetPanelTargetButton == null || setsCollapsed || page == 6) return;
        BlueprintRect panel = dialogueSetsPanelRect(l);
        boolean hovered = !hasModalOverlay() && panel.contains(mouseX, mouseY);
        if (!dialogueSetPasteTargetSelected && !hovered) return;

        int outer = dialogueSetPasteTargetSelected ? -5767312 : -7489537;
        graphics.renderOutline(panel.x - 2, panel.y - 2, panel.width + 4, panel.height + 4, outer);
        if (dialogueSetPasteTargetSelected) {
            graphics.renderOutline(panel.x + 2, panel.y + 2, panel.width - 4, panel.height - 4, -7489537);
        }
        // The badge is only drawn when the panel is at least 190 wide.
        if (dialogueSetPasteTargetSelected && panel.width >= 190) {
            graphics.drawString(font, tr("paste_target_badge", "TARGET"),
                    panel.x + 112, panel.y + 8, -5767312, false);
        }
    }

    private void drawNodeSelectionHighlights(GuiGraphics graphics) {
        // The paste highlight lasts until recentlyPastedUntil, inclusive. Selection takes
        // precedence over it on the same row.
        boolean showRecent = System.currentTimeMillis() <= recentlyPastedUntil;
        for (NodeRow row : nodeRows) {
            int clip = completeClip(graphics, row);
            try {
                if (selectedNodeNames.contains(row.name)) {
                    graphics.renderOutline(row.x, row.y, row.width, row.height, -5767312);
                    graphics.fill(row.x + 1, row.y + 2, row.x + 4, row.y + row.height - 2, -5767312);
                } else if (showRecent && recentlyPastedNodeNames.contains(row.name)) {
                    graphics.renderOutline(row.x, row.y, row.width, row.height, -14249);
                    graphics.fill(row.x + 1, row.y + 2, row.x + 4, row.y + row.height - 2, -14249);
                }
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void renderCommandSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!isCommandInputFocused()) return;
        renderCommandPreviewSuggestions(graphics, mouseX, mouseY);
    }

}
