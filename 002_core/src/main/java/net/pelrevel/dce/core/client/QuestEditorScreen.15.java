package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.QuestObjectiveTypeRegistry;
import net.pelrevel.dce.core.api.QuestRewardTypeRegistry;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.pelrevel.dce.core.quest.QuestEditorDocument;
import net.pelrevel.dce.core.quest.QuestJson;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.core.registries.BuiltInRegistries;

@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final QuestEditorSession session = new QuestEditorSession(QuestEditorDocument.defaults());
    /**
     * Insertion order is kept so fields are visited in the order they were added.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    /**
     * Membership here decides which input layer a widget belongs to.
     */
    private final List<GuiEventListener> overlayListeners = new ArrayList<>();
    private final Map<String, String> flowDrafts = new LinkedHashMap<>();
    private final List<StyledButton> buttons = new ArrayList<>();
    private QuestEditorLayout layout;
    private QuestEditorLayout.Rect scrollingDetailPanel;
    private Overlay overlay = Overlay.NONE;
    private ConfirmMode confirmMode = ConfirmMode.NONE;
    /**
     * Index into the quest's "onTurnIn" array.
     */
    private int selectedActionIndex;
    private int loadScroll;
    private int pickerScroll;
    private final QuestEditorRequestState requests = new QuestEditorRequestState();
    private boolean pendingFieldDirty;
    private int loadScrollbarGrab;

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
    private record StyledButton(int x, int y, int width, String label, boolean selected, boolean enabled,
            boolean overlay, boolean switchStyle, boolean active) {}

    @Environment(EnvType.CLIENT)
    private record FieldStyle(EditBox box, int x, int y, int width, int height, boolean overlay) {}

    @Environment(EnvType.CLIENT)
    private record MultilineFieldStyle(String key, MultiLineEditBox box, int x, int y, int width, int height, boolean overlay) {}

    @Environment(EnvType.CLIENT)
    private record ObjectiveEntry(JsonObject value, int depth) {}

    /**
     * The scroll value is taken from the pointer position and loadScrollbarGrab rather than
     * accumulated. The row height (32 in preview, 22 otherwise) determines how many rows fit. In
     * the picker overlay the result goes to pickerScroll instead of loadScroll.
     */
    private void updateLoadScrollbar(double mouseY) {
        EditorFlyoutUi.LoadLayout shell = EditorFlyoutUi.jsonLoadLayout(layout.width, layout.height);
        int rowHeight = overlay == Overlay.LOAD_PREVIEW ? 32 : 22;
        int visible = shell.visibleRows(rowHeight);
        int value = EditorFlyoutUi.loadScrollFromMouse(shell, currentLoadSize(), visible, mouseY, loadScrollbarGrab);
        if (overlay == Overlay.PICKER) {
            pickerScroll = value;
        } else {
            loadScroll = value;
        }
        init();
    }

    /**
     * Depth-first walk in document order. A group is listed before its children, and its children
     * get depth + 1. Only groups are descended into. Elements that are not objects are skipped,
     * and a null parent yields nothing.
     */
    private void collectObjectiveEntries(JsonObject parent, int depth, List<ObjectiveEntry> out) {
        if (parent == null) {
            return;
        }
        for (JsonElement element : QuestJson.array(parent, "children")) {
            if (element != null && element.isJsonObject()) {
                JsonObject value = element.getAsJsonObject();
                out.add(new ObjectiveEntry(value, depth));
                if (isObjectiveGroup(value)) {
                    collectObjectiveEntries(value, depth + 1, out);
                }
            }
        }
    }

    /**
     * Returns "" when the quest has no objective with a non-blank id. Groups take part in the
     * search in walk order.
     */
    private String firstObjectiveId() {
        List<ObjectiveEntry> entries = new ArrayList<>();
        collectObjectiveEntries(session.document().objectiveRoot(session.questId()), 0, entries);
        return entries.stream().map(entry -> QuestJson.string(entry.value(), "id", ""))
                .filter(id -> !id.isBlank()).findFirst().orElse("");
    }

    /**
     * Reorders one quest reference inside a chapter's "quests" array. Entries are strings matched
     * by local id; an entry that is not a string throws and is skipped. Example: [a, b, c] with
     * questId c and delta -1 gives from 2, to 1, and [a, c, b].
     */
    private void moveQuestInChapter(String chapterId, String questId, int delta) {
        JsonObject chapter = session.document().chapter(chapterId);
        if (chapter == null) {
            return;
        }
        JsonArray array = QuestJson.array(chapter, "quests");
        int from = -1;
        for (int i = 0; i < array.size(); i++) {
            try {
                if (questId.equals(QuestJson.localId(array.get(i).getAsString()))) {
                    from = i;
                    break;
                }
            } catch (RuntimeException e) {}
        }
        // The target is clamped into the array, so moving the first quest up or the last one down
        // changes nothing. An unknown quest leaves from at -1. An empty array clamps to 0. In both
        // cases nothing moves.
        int to = clamp(from + delta, 0, array.size() - 1);
        if (from >= 0 && from != to) {
            List<JsonElement> values = new ArrayList<>();
            array.forEach(values::add);
            JsonElement moved = values.remove(from);
            values.add(to, moved);
            // The array is emptied and refilled rather than replaced, so the new order lands in
            // the same JsonArray instance taken from the chapter.
            while (!array.isEmpty()) {
                array.remove(array.size() - 1);
            }
            values.forEach(array::add);
            return;
        }
    }

    /**
     * The first reward whose id equals the session's reward id, or null if there is none.
     */
    private JsonObject selectedReward() {
        for (JsonObject reward : session.document().rewards(session.questId())) {
            if (session.rewardId().equals(QuestJson.string(reward, "id", ""))) {
                return reward;
            }
        }
        return null;
    }

    /**
     * Writes "onTurnIn" and "actions" back onto the quest, so an array created here stays attached
     * and later edits persist. With no quest, the result is a detached empty array and anything
     * added to it is lost.
     */
    private JsonArray selectedActionArray() {
        JsonObject quest = session.document().quest(session.questId());
        if (quest == null) {
            return new JsonArray();
        }
        JsonObject actions = QuestJson.object(quest, "actions");
        JsonArray array = QuestJson.array(actions, "onTurnIn");
        actions.add("onTurnIn", array);
        quest.add("actions", actions);
        return array;
    }

    private JsonObject selectedAction() {
        JsonArray actions = selectedActionArray();
        // An index out of range, or an element that is not an object, gives null.
        if (selectedActionIndex >= 0 && selectedActionIndex < actions.size()) {
            JsonElement value = actions.get(selectedActionIndex);
            return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
        }
        return null;
    }

    private String inspectorContext() {
        return switch (session.selectionKind()) {
            case PACK -> q("inspector.pack", "Quest Pack");
            case CHAPTER -> q("inspector.chapter", "Chapter") + " · " + session.chapterId();
            case QUEST -> q("inspector.quest", "Quest") + " · " + session.questId();
            case OBJECTIVE -> q("inspector.objective", "Objective") + " · " + session.objectiveId();
            case REWARD -> q("inspector.reward", "Reward") + " · " + session.rewardId();
            case ACTION -> q("inspector.action", "Action") + " · " + q("event.on_after_complete", "After Complete");
        };
    }

    private String confirmTitle() {
        return switch (confirmMode) {
            case CREATE_NEW, OPEN_EXTERNAL, LOAD_NATIVE ->
                q("confirm.replace_title", "Replace the current draft?");
            case RESET -> q("confirm.reset_title", "Reset this draft?");
            case CLOSE -> q("confirm.close_title", "Discard unsaved changes?");
            case DELETE_PACK, DELETE_SELECTION, DELETE_OBJECTIVE, DELETE_REWARD, DELETE_ACTION ->
                q("confirm.delete_title", "Delete selected data?");
            default -> q("confirm.title", "Confirm action");
        };
    }

    private String confirmMessage() {
        return switch (confirmMode) {
            case RESET -> q("confirm.reset", "All changes since the last load or save will be discarded.");
            case DELETE_PACK -> q("confirm.delete_pack", "The selected server quest pack will be permanently deleted.");
            case DELETE_SELECTION, DELETE_OBJECTIVE, DELETE_REWARD, DELETE_ACTION ->
                q("confirm.delete_selection", "References and nested data may also change.");
            default -> q("confirm.discard", "Unsaved changes in the current editor will be discarded.");
        };
    }

    private String objectiveTypeLabel(String type) {
        return QuestObjectiveTypeRegistry.find(type).map(value -> DochiGameEditorText.translate(value.label()))
                .orElse(optionLabel(shortType(type)));
    }

    /**
     * A translation under "screen.dochi.quest_editor.option." plus the short type wins over the
     * registry label.
     */
    private String rewardTypeLabel(String type) {
        return DochiGameEditorText.translateOrFallback("screen.dochi.quest_editor.option." + shortType(type),
                QuestRewardTypeRegistry.find(type).map(value -> value.label())
                .orElse(optionLabel(shortType(type))));
    }

    /**
     * Merges the "customTags" array with one single-valued tag, trimming each value and dropping
     * blanks and duplicates. First-seen order is kept. Example: [" a", "b", "a"] plus customTag
     * "c" gives "a, b, c". Array elements that cannot be read as a string are skipped.
     */
    private static String customTagsText(JsonObject objective) {
        Set<String> tags = new LinkedHashSet<>();
        for (JsonElement element : QuestJson.array(objective, "customTags")) {
            try {
                if (!element.getAsString().trim().isBlank()) {
                    tags.add(element.getAsString().trim());
                }
            } catch (RuntimeException e) {}
        }
        String single = firstNonBlank(QuestJson.string(objective, "customTag", ""),
                QuestJson.string(objective, "scoreboardTag", ""));
        if (!single.isBlank()) {
            tags.add(single);
        }
        return String.join(", ", tags);
    }

    /**
     * An object counts as a group only if "children" is an array and it has no "type". A typed
     * object is a leaf even if it also carries children.
     */
    private static boolean isObjectiveGroup(JsonObject value) {
        return value != null && value.has("children") && value.get("children").isJsonArray() && !value.has("type");
    }

    /**
     * Returns the source itself, not a copy, when it holds exactly three values. A null source or
     * any other size is replaced by a new (x, y, z) array.
     */
    private static JsonArray triple(JsonArray source, double x, double y, double z) {
        if (source != null && source.size() == 3) {
            return source;
        }
        JsonArray values = new JsonArray();
        values.add(x);
        values.add(y);
        values.add(z);
        return values;
    }

    /**
     * A missing amount reads as 1, so the summary ends in "×1".
     */
    private static String rewardSummary(JsonObject reward) {
        return optionLabel(shortType(QuestJson.string(reward, "type", ""))) + " ×"
                + QuestJson.longValue(reward, "amount", 1L);
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press, boolean selected,
            boolean enabled) {
        return addButton(x, y, width, label, press, selected, enabled, false);
    }

    /**
     * The width is floored at 24 for both the widget and its StyledButton, so the hit area and the
     * drawn shape match. Buttons are disabled whenever requests block editing, whatever the caller
     * asked for.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress press, boolean selected,
            boolean enabled, boolean overlayWidget) {
        Button button = new InvisibleButton(x, y, Math.max(24, width), 20, press);
        enabled = enabled && !requests.blocksEditing();
        button.active = enabled;
        addRenderableWidget(button);
        if (overlayWidget) {
            overlayListeners.add(button);
        }
        buttons.add(new StyledButton(x, y, Math.max(24, width), label, selected, enabled, overlayWidget, false, false));
        return button;
    }

    /**
     * Switches ignore the request block and are never overlay widgets. Their width is at least 38.
     */
    private Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        int safeWidth = Math.max(38, width);
        Button button = new InvisibleButton(x, y, safeWidth, 20, press);
        addRenderableWidget(button);
        buttons.add(new StyledButton(x, y, safeWidth, label, false, true, false, true, active));
        return button;
    }

    /**
     * A draft stored in flowDrafts under the same key takes precedence over the initial text. The
     * maximum length is at least 1.
     */
    private EditBox addField(String key, int x, int y, int width, String initial, int maxLength,
            Consumer<String> responder, boolean overlayWidget) {
        initial = flowDrafts.getOrDefault(key, initial);
        int safeWidth = Math.max(40, width);
        EditBox box = new EditorTextField(font, x, y, safeWidth, 18, DochiGameEditorText.literal(""));
        box.setMaxLength(Math.max(1, maxLength));
        box.setValue(initial == null ? "" : initial);
        box.setBordered(false);
        box.active = !requests.blocksEditing();
        box.setResponder(value -> {
            // Overlay fields and keys ending in ".search" do not mark the editor dirty, because
            // they edit no document data.
            if (!overlayWidget && !key.endsWith(".search")) {
                pendingFieldDirty = true;
            }
            if (responder != null) {
                responder.accept(value);
            }
        });
        fields.put(key, box);
        fieldStyles.add(new FieldStyle(box, x, y, safeWidth, 18, overlayWidget));
        addRenderableWidget(box);
        if (overlayWidget) {
            overlayListeners.add(box);
        }
        return box;
    }

    /**
     * Same draft rule as addField, but any edit to a non-overlay box marks the editor dirty. Width
     * and height are floored at 48 and 36.
     */
    private MultiLineEditBox addMultiline(String key, int x, int y, int width, int height, String initial, int maxLength,
            boolean overlayWidget) {
        initial = flowDrafts.getOrDefault(key, initial);
        MultiLineEditBox box = new EditorMultilineField(font, x, y, Math.max(48, width), Math.max(36, height),
                DochiGameEditorText.literal(key), DochiGameEditorText.literal(""));
        box.setCharacterLimit(maxLength);
        box.setValue(initial == null ? "" : initial);
        box.setValueListener(ignored -> {
            if (!overlayWidget) {
                pendingFieldDirty = true;
            }
        });
        multilineFields.put(key, box);
        multilineFieldStyles.add(new MultilineFieldStyle(key, box, x, y, Math.max(48, width), Math.max(36, height),
                overlayWidget));
        addRenderableWidget(box);
        if (overlayWidget) {
            overlayListeners.add(box);
        }
        return box;
    }

    /**
     * Single-line fields are looked up first, then multiline ones. An unknown key yields "".
     */
    private String value(String key) {
        EditBox box = fields.get(key);
        return box == null ? multilineValue(key) : box.getValue();
    }

    private String multilineValue(String key) {
        MultiLineEditBox box = multilineFields.get(key);
        return box == null ? "" : box.getValue();
    }

    private void clearLocalWidgets() {
        // The child list is copied first because removing from it while iterating over it would
        // fail. Focus is cleared after the removal.
        for (GuiEventListener child : List.copyOf(super.children())) {
            removeWidget(child);
        }
        invokeFocus(null);
    }

    private GuiEventListener focusedWidget() {
        return getFocused();
    }

    private void invokeFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    /**
     * Restores focus only to a listener that is still a child, so a widget dropped by a rebuild is
     * never left focused.
     */
    private void focusCurrent(GuiEventListener listener) {
        invokeFocus(listener != null && super.children().contains(listener) ? listener : null);
    }

    private static boolean invokeMouseClicked(GuiEventListener listener, double x, double y, int button) {
        return listener != null && listener.mouseClicked(x, y, button);
    }

    private static boolean invokeMouseDragged(GuiEventListener listener, double x, double y, int button, double dragX,
            double dragY) {
        return listener != null && listener.mouseDragged(x, y, button, dragX, dragY);
    }

    private static boolean invokeMouseReleased(GuiEventListener listener, double x, double y, int button) {
        return listener != null && listener.mouseReleased(x, y, button);
    }

    private static boolean invokeMouseScrolled(GuiEventListener listener, double x, double y, double delta) {
        return listener != null && listener.mouseScrolled(x, y, 0.0, delta);
    }

    /**
     * Input routing by layer. With no overlay, only widgets not registered as overlay widgets
     * qualify; with any overlay open, only overlay widgets do.
     */
    private boolean widgetAllowedForCurrentLayer(GuiEventListener listener) {
        return overlay == Overlay.NONE ? !overlayListeners.contains(listener) : overlayListeners.contains(listener);
    }

    /**
     * These insets (1 on each side, 2 at the top, 8 at the bottom) must match the scissor in
     * withDetailScissor, or clicks and drawing will disagree. With no scrolling panel every point
     * counts as inside.
     */
    private boolean detailClipContains(double mouseX, double mouseY) {
        QuestEditorLayout.Rect panel = scrollingDetailPanel;
        return panel == null || mouseX >= panel.x() + 1 && mouseX <= panel.right() - 1 && mouseY >= panel.y() + 2
                && mouseY <= panel.bottom() - 8;
    }

    /**
     * The clip rectangle is given in scaled coordinates. The start edges are floored and the end
     * edges ceiled, so partly covered pixels stay visible. Example: scale 1.5 and panel x 10 gives
     * a left edge of floor(16.5) = 16. The finally block restores state even if rendering throws.
     */
    private void withDetailScissor(GuiGraphics graphics, Runnable render) {
        QuestEditorLayout.Rect panel = scrollingDetailPanel;
        if (panel == null) {
            render.run();
            return;
        }
        double scale = renderScale();
        graphics.flush();
        graphics.enableScissor((int) Math.floor((panel.x() + 1) * scale), (int) Math.floor((panel.y() + 2) * scale),
                (int) Math.ceil((panel.right() - 1) * scale), (int) Math.ceil((panel.bottom() - 8) * scale));
        try {
            render.run();
        } finally {
            graphics.flush();
            graphics.disableScissor();
        }
    }

    private static boolean invokeKeyPressed(GuiEventListener listener, int key, int scan, int modifiers) {
        return listener != null && listener.keyPressed(key, scan, modifiers);
    }

    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) {
        return listener != null && listener.charTyped(codePoint, modifiers);
    }

    // Looks up a declared method by its runtime or mapped name, walking up the class hierarchy.
    private static Method findMethod(Class<?> type, String runtime, String mapped, Class<?>... types)
            throws NoSuchMethodException {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            // Within each class the runtime name is tried before the mapped name. A subclass match
            // wins over a superclass, and the method found is made accessible.
            String[] names = {runtime, mapped};
            int length = names.length;
            int i = 0;
            while (i < length) {
                String name = names[i];
                try {
                    Method method = cursor.getDeclaredMethod(name, types);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException e) {
                    i++;
                }
            }
        }
        throw new NoSuchMethodException(runtime + " / " + mapped);
    }

    /**
     * A null target, a missing method or an exception thrown by the call all yield null, so
     * callers cannot tell failure from a null return.
     */
    private static Object invokeNoArgOptional(Object target, String runtime, String mapped) {
        if (target == null) {
            return null;
        }
        try {
            return findMethod(target.getClass(), runtime, mapped).invoke(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static MultilineTextField multilineTextField(MultiLineEditBox box) {
        return MultilineEditBoxAccess.textField(box);
    }

    private static String multilineTextValue(MultilineTextField textField) {
        return textField == null ? "" : textField.value();
    }

    private static Iterable<?> multilineTextLines(MultilineTextField textField) {
        return textField == null ? null : textField.iterateLines();
    }

    private static int multilineTextCursor(MultilineTextField textField) {
        return textField == null ? 0 : textField.cursor();
    }

    private static boolean multilineTextHasSelection(MultilineTextField textField) {
        return textField != null && textField.hasSelection();
    }

    private static Object multilineTextSelection(MultilineTextField textField) {
        return textField == null ? null : textField.getSelected();
    }

    private static double multilineScrollAmount(MultiLineEditBox box) {
        return MultilineEditBoxAccess.scrollAmount(box);
    }

    private static int stringViewBegin(Object view) {
        return MultilineEditBoxAccess.beginIndex(view);
    }

    private static int stringViewEnd(Object view) {
        return MultilineEditBoxAccess.endIndex(view);
    }

    private static int widgetX(AbstractWidget widget, int fallback) {
        return widget == null ? fallback : widget.getX();
    }

    private static int widgetY(AbstractWidget widget, int fallback) {
        return widget == null ? fallback : widget.getY();
    }

    private static int widgetWidth(AbstractWidget widget, int fallback) {
        return widget == null ? fallback : widget.getWidth();
    }

    private static int widgetHeight(AbstractWidget widget, int fallback) {
        return widget == null ? fallback : widget.getHeight();
    }

    /**
     * All three viewport values use the 960 by 540 design size and must agree, or layout and hit
     * testing drift apart.
     */
    private double renderScale() {
        return EditorViewport.scale(width, height, 960, 540,
                Minecraft.getInstance().getWindow().getGuiScale());
    }

    private int editorWidth() {
        return EditorViewport.width(width, renderScale(), 960);
    }

    private int editorHeight() {
        return EditorViewport.height(height, renderScale(), 540);
    }

    private static void drawPanel(GuiGraphics graphics, QuestEditorLayout.Rect rect) {
        DrmUiSkinRenderer.drawClientPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height(), -1256250840,
                -12959926);
    }

    private static void drawMainPanel(GuiGraphics graphics, QuestEditorLayout.Rect rect) {
        DrmUiSkinRenderer.drawClientMainPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height(), -1256250840,
                -12959926);
    }

    /**
     * Only horizontal or vertical segments are drawn; a diagonal draws nothing. The +1 on the far
     * edge includes both end points and makes the line one pixel thick.
     */
    private static void drawConnector(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        if (y1 == y2) {
            graphics.fill(Math.min(x1, x2), y1, Math.max(x1, x2) + 1, y1 + 1, color);
        } else if (x1 == x2) {
            graphics.fill(x1, Math.min(y1, y2), x1 + 1, Math.max(y1, y2) + 1, color);
        }
    }

    private void drawWrapped(GuiGraphics graphics, String text, int x, int y, int width, int color, int maxLines) {
        EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(LegacyTextFormatting.render(text)), x, y,
                Math.max(1, width), color, DrmUiTextColors.shadowEnabled());
    }

    private static void drawListRow(GuiGraphics graphics, int x, int y, int width, int height, String label,
            boolean selected, boolean hovered) {
        drawListRow(graphics, x, y, width, height, label, selected, hovered, x + 7);
    }

    private static void drawListRow(GuiGraphics graphics, int x, int y, int width, int height, String label,
            boolean selected, boolean hovered, int textX) {
        // The plain fill and outline are used only when the skin did not draw the card.
        if (!DrmUiSkinRenderer.drawClientListCard(graphics, x, y, width, height, selected, hovered)) {
            graphics.fill(x, y, x + width, y + height, selected ? -14071699 : hovered ? -13943984 : -870308563);
            graphics.renderOutline(x, y, width, height, selected ? -7488513 : -12037793);
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            // Text width is the row width minus the indent and 7 pixels of right padding. Example:
            // width 100 with textX = x + 7 leaves 86.
            EditorLabelUi.draw(graphics, minecraft.font,
                    DochiGameEditorText.literal(LegacyTextFormatting.render(label)), textX, y + 6,
                    Math.max(1, width - (textX - x) - 7), selected ? -5767312 : DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
        }
    }

    private static ItemStack itemStack(String id) {
        try {
            // An unknown or malformed id yields ItemStack.EMPTY instead of throwing.
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
            return item == null ? ItemStack.EMPTY : new ItemStack(item);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Both edges are inclusive, so a hit area covers width + 1 by height + 1 pixels.
     */
    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Surrounding whitespace is trimmed. Null or unparsable text returns the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Double.parseDouble also accepts "NaN" and "Infinity", so those pass through rather than
     * falling back.
     */
    private static double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
