package net.pelrevel.dce.core.client;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.EditorResizeBarUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.quest.QuestEditorDocument;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * Quest editor screen with pages, overlays, resizable panels, and a command field with inline
 * completion fed by the client's command dispatcher.
 */
@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {

    private final QuestEditorSession session = new QuestEditorSession(QuestEditorDocument.defaults());
    private final QuestEditorRequestState requests = new QuestEditorRequestState();
    private final ClientCommandCompletion commandCompletion = new ClientCommandCompletion();
    private final List<String> commandSuggestions = new ArrayList<>();
    private EditBox commandInputBox;
    private String commandSuggestionQuery;
    private int commandSuggestionIndex;
    private StyleRect commandSuggestionRect;
    private boolean commandSuggestionGuideOnly;
    /**
     * The last row index revealed in the suggestion list; -1 means none yet.
     */
    private int completeCommandRevealed = -1;
    private boolean pendingFieldDirty;

    @Environment(EnvType.CLIENT)
    private enum Page {
        INFO("tab.info", "Info"),
        OBJECTIVES("tab.objectives", "Objectives"),
        REWARDS("tab.rewards", "Rewards"),
        ACTIONS("tab.actions", "Actions"),
        BLUEPRINT("tab.blueprint", "Blueprint");

        final String key;
        final String fallback;

        Page(String key, String fallback) {
            this.key = key;
            this.fallback = fallback;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum Overlay {
        NONE,
        LOAD,
        LOAD_PREVIEW,
        SAVE_AS,
        PICKER,
        CONFIRM,
        TEXT_STYLE,
        TEXT_ALIGNMENT
    }

    @Environment(EnvType.CLIENT)
    private record StyledButton(
            int x,
            int y,
            int width,
            String label,
            boolean selected,
            boolean enabled,
            boolean overlay,
            boolean switchStyle,
            boolean active
    ) {}

    @Environment(EnvType.CLIENT)
    private record FieldStyle(EditBox box, int x, int y, int width, int height, boolean overlay) {
    }

    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final EditorLabelList completeCommandRows = new EditorLabelList();
    /**
     * Identity keys keep two buttons apart even when their record values are equal. A record with
     * the same fields but built separately is not treated as measured.
     */
    private final Map<StyledButton, Integer> measuredFormButtons = new IdentityHashMap<>();
    private final Set<StyledButton> detailClippedButtons = new LinkedHashSet<>();
    private QuestEditorLayout layout;
    private Page page = Page.INFO;
    private Overlay overlay = Overlay.NONE;
    private String status = "";
    private int conditionsPanelWidth = 340;
    private int resizingPanel;

    @Environment(EnvType.CLIENT)
    private record StyleRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return QuestEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private void drawButton(GuiGraphics graphics, int mouseX, int mouseY, boolean overlayPass, StyledButton button) {
        int rowHeight = measuredFormButtons.getOrDefault(button, 20);
        // A button in the clipped detail area counts as hovered only while the pointer is also
        // inside that clip. Unmeasured buttons use a row height of 20.
        boolean hovered = button.enabled()
                && QuestEditorScreen.inside(mouseX, mouseY, button.x(), button.y(), button.width(), rowHeight)
                && (!detailClippedButtons.contains(button) || detailClipContains(mouseX, mouseY));
        EditorFormStyle.State roleState = formStyles.get(button);
        EditorFormStyle.Role role = button.switchStyle()
                ? EditorFormStyle.Role.SWITCH
                : roleState == null ? EditorFormStyle.Role.ACTION : roleState.role();
        // Without a stored role state, a switch shows its active flag and other buttons show their
        // selected flag.
        boolean selected = roleState == null ? button.switchStyle() ? button.active() : button.selected()
                : roleState.selected();
        // Action buttons give the find-action renderer first, then the skinned toolbar renderer,
        // the chance to draw. The form style is used only when both decline.
        if (role == EditorFormStyle.Role.ACTION) {
            if (EditorControlUi.drawFindAction(graphics, font, button.x(), button.y(), button.width(), rowHeight,
                    button.label(), button.enabled(), hovered, false)) {
                return;
            }
            if (DrmUiSkinRenderer.drawClientToolbarButton(graphics, font, button.x(), button.y(),
                    button.width(), rowHeight, button.label(), button.enabled(), hovered)) {
                return;
            }
        }
        // Measured buttons let the form style draw the label. Others draw an empty control and add
        // a clipped label on top.
        if (measuredFormButtons.containsKey(button)) {
            EditorFormStyle.draw(graphics, font, button.x(), button.y(), button.width(), rowHeight, button.label(),
                    role, selected, button.enabled(), hovered);
            return;
        }
        EditorFormStyle.draw(graphics, font, button.x(), button.y(), button.width(), rowHeight, "", role,
                selected, button.enabled(), hovered);
        // Narrow the label so it leaves room for the control drawn by the role.
        int inset = role == EditorFormStyle.Role.SWITCH ? 44
                : role == EditorFormStyle.Role.CHECKBOX ? 30
                : role == EditorFormStyle.Role.CHOICE ? 24 : 12;
        int textX = button.x() + 6;
        int textWidth = button.width() - inset;
        boolean centered = role == EditorFormStyle.Role.ACTION || role == EditorFormStyle.Role.PAGE;
        completeLabels.draw(graphics, font, button, button.label(), textX, button.y() + 2, textWidth,
                rowHeight - 4, button.enabled() ? DrmUiTextColors.primary() : 0xFF697480, false, centered, null);
    }

    private void drawSwitchButton(GuiGraphics graphics, StyledButton button, boolean hovered) {
        int trackX = button.x() + 2;
        int trackY = button.y() + 4;
        int trackW = 34;
        int trackH = 13;
        int knobSize = 8;
        // A skinned switch, when available, replaces the whole fallback drawing.
        if (DrmUiSkinRenderer.drawClientSwitch(graphics, trackX, trackY, trackW, trackH, button.active(), button.enabled())) {
            return;
        }
        if (hovered) {
            graphics.fill(trackX - 2, trackY - 2, trackX + trackW + 2, trackY + 14, 0x332F6FA8);
        }
        graphics.fill(trackX, trackY, trackX + trackW, trackY + 12,
                button.active() ? 0xFF3E6C3B : 0xFF343B45);
        graphics.renderOutline(trackX, trackY, trackW, 12,
                button.active() ? 0xFFA7FF70 : 0xFF5A6573);
        // The knob sits 3 pixels in from the track's left edge when off. When on it sits at trackX
        // + 34 - 8 - 3 = trackX + 23.
        int knobX = button.active() ? trackX + trackW - knobSize - 3 : trackX + 3;
        graphics.fill(knobX, trackY + 2, knobX + knobSize, trackY + 10,
                button.active() ? 0xFFA7FF70 : 0xFFAEB7C5);
    }

    private void drawStatus(GuiGraphics graphics) {
        if (status.isBlank()) {
            return;
        }
        // Any status containing "error" in any letter case is drawn in red; all other statuses are
        // drawn in green.
        boolean error = status.toLowerCase(Locale.ROOT).contains("error");
        completeLabels.draw(graphics, font, "status", status, layout.status.x() + 6, layout.status.y() + 3,
                layout.status.width() - 12, layout.status.height() - 6,
                error ? 0xFFFF7070 : 0xFFA7FF70, false, false, null);
    }

    private void attachCommandSuggestions(EditBox box) {
        this.commandInputBox = box;
        refreshCommandSuggestions();
    }

    private boolean isCommandInputFocused() {
        return commandInputBox != null && focusedWidget() == commandInputBox;
    }

    private String currentCommandQuery() {
        // Leading whitespace and every leading slash are removed, so "  //give x" becomes "give
        // x". Trailing text is kept as typed.
        String value = getBoxValue(commandInputBox).stripLeading();
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        return value;
    }

    private void refreshCommandSuggestions() {
        if (!isCommandInputFocused()) {
            commandCompletion.cancel();
            commandSuggestions.clear();
            commandSuggestionQuery = null;
            commandSuggestionRect = null;
            commandSuggestionGuideOnly = false;
            return;
        }
        String query = currentCommandQuery();
        // The stored query acts as a cache. Refreshing with unchanged text keeps the current list
        // and does not start a new request; setting it to null forces a rebuild.
        if (query.equals(commandSuggestionQuery)) {
            return;
        }
        commandSuggestionQuery = query;
        commandCompletion.cancel();
        commandSuggestions.clear();
        commandSuggestionRect = null;
        commandSuggestionGuideOnly = false;
        // Without a space the text is still a root command name, so matching is a local
        // case-insensitive prefix search capped at 8 entries. A blank query lists the first 8
        // names.
        if (!query.contains(" ")) {
            String lower = query.toLowerCase(Locale.ROOT);
            for (String command : rootCommandNames()) {
                if (lower.isBlank() || command.toLowerCase(Locale.ROOT).startsWith(lower)) {
                    commandSuggestions.add("/" + command);
                    if (commandSuggestions.size() >= 8) {
                        break;
                    }
                }
            }
            normalizeCommandSuggestionIndex();
            return;
        }
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        Object provider = clientCommandSource();
        ensureCommandUsageGuide();
        // Any text with a space goes to the asynchronous completion request. Before that request
        // answers, the list may briefly show usage guides.
        commandCompletion.request(query, dispatcher, provider, this::acceptCommandSuggestions);
    }

    /**
     * Completion results arrive through a callback, so a result is dropped unless this screen is
     * still the open one, the command box still has focus, and the result's query matches both the
     * stored query and the box's current text. Only the newest request can fill the list.
     */
    private void acceptCommandSuggestions(ClientCommandCompletion.Result result) {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (result == null || client == null || client.screen != this
                || !isCommandInputFocused() || commandInputBox == null
                || !result.query().equals(commandSuggestionQuery) || !result.query().equals(currentCommandQuery())) {
            return;
        }
        commandSuggestions.clear();
        commandSuggestions.addAll(result.suggestions());
        commandSuggestionGuideOnly = false;
        if (commandSuggestions.isEmpty()) {
            ensureCommandUsageGuide();
        }
        normalizeCommandSuggestionIndex();
    }

    private void ensureCommandUsageGuide() {
        if (!commandSuggestions.isEmpty() || !isCommandInputFocused()) {
            return;
        }
        commandSuggestions.addAll(ClientCommandCompletion.usageGuides(
                currentCommandQuery(), clientCommandDispatcher(), clientCommandSource()));
        if (!commandSuggestions.isEmpty()) {
            commandSuggestionGuideOnly = true;
            normalizeCommandSuggestionIndex();
        }
    }

    /**
     * Keeps the index in range after the list changes; an empty list resets it to 0.
     */
    private void normalizeCommandSuggestionIndex() {
        commandSuggestionIndex = commandSuggestions.isEmpty()
                ? 0
                : clamp(commandSuggestionIndex, 0, commandSuggestions.size() - 1);
    }

    private boolean handleCommandSuggestionKey(int keyCode) {
        if (!isCommandInputFocused()) {
            return false;
        }
        refreshCommandSuggestions();
        if (keyCode == 264 || keyCode == 265) {
            ensureCommandUsageGuide();
            if (!commandSuggestions.isEmpty()) {
                // Moves the selection with wrap-around. For example, with 3 suggestions, stepping
                // back from index 0 gives (0 - 1 + 3) % 3 = 2.
                commandSuggestionIndex = keyCode == 264
                        ? (commandSuggestionIndex + 1) % commandSuggestions.size()
                        : (commandSuggestionIndex - 1 + commandSuggestions.size()) % commandSuggestions.size();
            }
            return true;
        }
        // While guide rows are shown, the key is still consumed but nothing is inserted. Guide
        // text is for reading, not for applying.
        if ((keyCode == 257 || keyCode == 335 || keyCode == 258) && !commandSuggestions.isEmpty()) {
            if (!commandSuggestionGuideOnly) {
                applyCommandSuggestion(commandSuggestions.get(commandSuggestionIndex));
            }
            return true;
        }
        return false;
    }

    private boolean handleCommandSuggestionMouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && isCommandInputFocused() && commandSuggestionRect != null
                && commandSuggestionRect.contains(mouseX, mouseY)) {
            // The row list's own click handling runs first. Any left click inside the popup is
            // consumed, even one that misses every row.
            if (completeCommandRows.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
            int row = completeCommandRows.at(mouseX, mouseY);
            if (row >= 0 && row < commandSuggestions.size()) {
                commandSuggestionIndex = row;
                if (!commandSuggestionGuideOnly) {
                    applyCommandSuggestion(commandSuggestions.get(row));
                }
            }
            return true;
        }
        return false;
    }

    private void applyCommandSuggestion(String suggestion) {
        if (commandInputBox == null || suggestion == null || suggestion.isBlank()) {
            return;
        }
        // The trailing space makes the next query contain a space, so the following refresh asks
        // the dispatcher for argument suggestions instead of listing root command names again.
        String value = suggestion.endsWith(" ") ? suggestion : suggestion + " ";
        commandInputBox.setValue(value);
        pendingFieldDirty = true;
        commandSuggestionIndex = 0;
        commandSuggestionGuideOnly = false;
        // Overwrite the value without changing focus. Resetting the query reflects the new input value.
        commandSuggestionQuery = null;
        refreshCommandSuggestions();
    }

    private void renderCommandSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!isCommandInputFocused() || commandSuggestions.isEmpty() || commandInputBox == null) {
            commandSuggestionRect = null;
            return;
        }
        FieldStyle commandStyle = null;
        for (FieldStyle field : fieldStyles) {
            if (field.box() == commandInputBox) {
                commandStyle = field;
                break;
            }
        }
        int x = commandStyle == null ? widgetX(commandInputBox, 8) : commandStyle.x();
        int y = commandStyle == null ? widgetY(commandInputBox, 0) + widgetHeight(commandInputBox, 18) + 4
                : commandStyle.y() + commandStyle.height() + 4;
        // The popup is never narrower than 220 pixels, even for a narrower field.
        int width = Math.max(220, commandStyle == null ? widgetWidth(commandInputBox, 220) : commandStyle.width());
        int preferredHeight = 10 + EditorLabelUi.height(
                font, DochiGameEditorText.literal(QuestEditorScreen.q("command.preview", "Command suggestions \u00b7 @s player \u00b7 @npc current NPC context")),
                Math.max(1, width - 18)) + commandSuggestions.stream()
                .mapToInt(s -> wrappedRowHeight(s, width)).sum() + 10;
        // The height is the smaller of the preferred height and the room below the field, but
        // never under 44. The box is then moved up to fit. For example, with a layout height of
        // 240 and y at 200, the height becomes 44 and y becomes 240 - 44 - 8 = 188.
        int height = Math.min(Math.max(44, layout.height - y - 8), preferredHeight);
        y = Math.max(8, Math.min(y, layout.height - height - 8));
        commandSuggestionRect = new StyleRect(x, y, width, height);
        graphics.fill(x, y, x + width, y + height, 0xF0101116);
        graphics.renderOutline(x, y, width, height, 0xFF6A9DFF);
        String header = commandSuggestionGuideOnly
                ? QuestEditorScreen.q("command.guide", "Command guide \u00b7 @s player \u00b7 @npc current NPC context")
                : QuestEditorScreen.q("command.preview", "Command suggestions \u00b7 @s player \u00b7 @npc current NPC context");
        EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(header), x + 8, y + 5, width - 18,
                0xFF8DB7FF, false);
        // The row area always starts below the height of the suggestions header.
        int headerHeight = 10 + EditorLabelUi.height(font,
                DochiGameEditorText.literal(QuestEditorScreen.q("command.preview", "Command suggestions \u00b7 @s player \u00b7 @npc current NPC context")),
                Math.max(1, width - 18));
        completeCommandRows.entries(commandSuggestions.stream()
                .map(suggestion -> List.of(DochiGameEditorText.literal(suggestion))).toList());
        completeCommandRows.bounds(font, x + 2, y + headerHeight, width - 4, Math.max(1, height - headerHeight));
        // The selected row is revealed only when the index changes, not on every frame. Starting
        // at -1 makes the first render reveal index 0.
        if (completeCommandRevealed != commandSuggestionIndex) {
            completeCommandRows.reveal(commandSuggestionIndex);
            completeCommandRevealed = commandSuggestionIndex;
        }
        completeCommandRows.draw(graphics, font, commandSuggestionIndex, mouseX, mouseY);
    }

    private List<String> rootCommandNames() {
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        if (dispatcher == null) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (CommandNode<?> node : dispatcher.getRoot().getChildren()) {
            if (node != null && node.getName() != null && !node.getName().isBlank()) {
                names.add(node.getName());
            }
        }
        // Names are sorted case-insensitively so the prefix list has a stable order; null or blank
        // names are skipped.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private CommandDispatcher<?> clientCommandDispatcher() {
        Object connection = invokeNoArgOptional(
                net.minecraft.client.Minecraft.getInstance(), "getConnection", "getConnection");
        if (connection == null) {
            return null;
        }
        // The first public no-arg accessor on the connection that returns a non-null
        // CommandDispatcher wins. Returns null when there is no connection or no such accessor.
        for (java.lang.reflect.Method method : connection.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || !CommandDispatcher.class.isAssignableFrom(method.getReturnType())) {
                continue;
            }
            try {
                Object value = method.invoke(connection);
                if (value instanceof CommandDispatcher<?> dispatcher) {
                    return dispatcher;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Skip accessors that cannot be invoked.
            }
        }
        return null;
    }

    /**
     * Sources are tried in a fixed order: the connection's suggestions provider, any matching
     * accessor on the connection, the player's command source stack, any matching accessor on the
     * player, and finally the player object itself. The result may be null.
     */
    private Object clientCommandSource() {
        Object connection = invokeNoArgOptional(
                net.minecraft.client.Minecraft.getInstance(), "getConnection", "getConnection");
        Object provider = invokeNoArgOptional(connection, "getSuggestionsProvider", "getSuggestionsProvider");
        if (provider != null) {
            return provider;
        }
        // Otherwise search the connection for an accessor returning a compatible suggestion source.
        provider = findCommandSuggestionSource(connection);
        if (provider != null) {
            return provider;
        }

        // Fall back to a compatible player or object only when the client connection does not provide it.
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        Object player = client == null ? null : client.player;
        provider = invokeNoArgOptional(player, "createCommandSourceStack", "createCommandSourceStack");
        if (provider != null) {
            return provider;
        }
        provider = findCommandSuggestionSource(player);
        return provider == null ? player : provider;
    }

    private Object findCommandSuggestionSource(Object target) {
        if (target == null) {
            return null;
        }
        if (looksLikeCommandSuggestionSource(target.getClass())) {
            return target;
        }
        for (java.lang.reflect.Method method : target.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || method.getReturnType() == void.class) {
                continue;
            }
            if (!looksLikeCommandSuggestionSource(method.getReturnType())) {
                continue;
            }
            try {
                Object value = method.invoke(target);
                if (value != null) {
                    return value;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next candidate.
            }
        }
        return null;
    }

    /**
     * Matching is by class name, walking all interfaces and superclasses. Recursion ends when the
     * superclass chain reaches null.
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

    private static String getBoxValue(EditBox box) {
        return box == null ? "" : box.getValue();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While a request blocks editing, every click is consumed so nothing underneath reacts.
        if (requests.blocksEditing()) {
            return true;
        }
        return handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Bar 1 sits right of the tree and bar 3 left of the conditions column. Any other index is the
     * info settings split.
     */
    private QuestEditorLayout.Rect resizeBar(int which) {
        if (which == 1) {
            return new QuestEditorLayout.Rect(layout.tree.right(), layout.tree.y(), 8, layout.tree.height());
        }
        if (which == 3) {
            QuestEditorLayout.Rect panel = layout.conditionColumn(conditionsPanelWidth);
            return new QuestEditorLayout.Rect(panel.x() - 10, panel.y(), 10, panel.height());
        }
        QuestEditorLayout.Split columns = infoSettingsColumns();
        return new QuestEditorLayout.Rect(columns.primary().right(), columns.primary().y(), 10, columns.primary().height());
    }

    // The info page has a resizable settings split for every selection other than a chapter.
    private boolean hasInfoResizeBar() {
        return page == Page.INFO && session.selectionKind() != QuestEditorSession.SelectionKind.CHAPTER;
    }

    private void drawResizeBars(GuiGraphics graphics, int mouseX, int mouseY) {
        if (page == Page.BLUEPRINT) {
            return;
        }
        // Bar numbers match the values stored in resizingPanel. With inline conditions all three
        // bars are drawn, including the info split. Highlights show only when no overlay is open.
        int bars = hasInlineConditions() ? 3 : hasInfoResizeBar() ? 2 : 1;
        for (int i = 1; i <= bars; i++) {
            QuestEditorLayout.Rect bar = resizeBar(i);
            EditorResizeBarUi.draw(graphics, bar.x(), bar.y(), bar.width(), bar.height(),
                    false, overlay == Overlay.NONE && bar.contains(mouseX, mouseY), overlay == Overlay.NONE && resizingPanel == i);
        }
    }

}
