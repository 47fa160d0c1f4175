/*
 * Drives the remnant message editor's command autocomplete flyout and its quest-id lookup, and
 * copies edited field text back into the draft JSON. While the command box has focus,
 * refreshCommandPreviewSuggestions rebuilds suggestions only when the slash-stripped query
 * changes. A query without a space lists matching root command names at once. A query with a space
 * goes to ClientCommandCompletion and is answered later through acceptCommandCompletion, with
 * usage guides as the fallback. drawCommandPreviewSuggestions lays the flyout out under the box
 * and stores its rectangle, so handleCommandPreviewClick only hits the flyout after a draw has set
 * it. Quest entries are read by reflection from the FTB Quests file when that mod is loaded, then
 * sorted once and cached in ftbQuestCache.
 */
package net.pelrevel.dce.core.client;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.remnant.RemnantMsgDefinition;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7529;

@Environment(EnvType.CLIENT)
public final class RemnantMsgEditorScreen extends class_437 implements ServerJsonClientReceiver {

    /**
     * Matches a standalone run of 8 to 16 hex digits, so "Quest 1A2B3C4D" yields "1A2B3C4D".
     * Because both ends need a word boundary, a run of 17 or more hex digits does not match at
     * all.
     */
    private static final Pattern FTB_HEX_ID_PATTERN = Pattern.compile("\\b[0-9A-Fa-f]{8,16}\\b");

    private class_7529 messageBox;
    private class_342 commandInputBox;
    private final ClientCommandCompletion commandCompletion = new ClientCommandCompletion();
    private final EditorLabelList completeCommand = new EditorLabelList();
    /**
     * Index into commandPreviewSuggestions; updateCommandPreviewSelection and
     * ensureCommandPreviewGuide clamp it whenever the list changes.
     */
    private int commandPreviewSelectedIndex = 0;
    /**
     * True when the list holds usage guides rather than insertable completions; clicking a guide
     * row then only selects it.
     */
    private boolean commandPreviewGuideOnly = false;
    /**
     * Set by each draw and null while the flyout is hidden, so clicks fall through to the widgets
     * beneath.
     */
    private BlueprintRect commandPreviewRect;
    /**
     * Null until the first ftbQuestEntries call; later calls return this array as is.
     */
    private FtbQuestEntry[] ftbQuestCache;

    private final List<String> commandPreviewSuggestions = new ArrayList<>();
    /**
     * Query the current list was built for; resetting it to null forces the next refresh to
     * rebuild.
     */
    private String commandPreviewQuery = null;

    /**
     * Keyed by field name; syncFields writes a field back only when its key is present.
     */
    private final Map<String, class_342> boxes = new LinkedHashMap<>();
    /**
     * fieldStyle searches this list by object identity to place the flyout under a given box.
     */
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    /**
     * syncFields uses this name, after stripJson, as the last fallback for the draft id.
     */
    private String loadedFile = "sample_message.json";
    private String page = "message";

    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        class_342 box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(class_342 box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        class_342 box() {
            return box;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return RemnantMsgEditorScreen.inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class FtbQuestEntry {
        final String id;
        final String title;

        FtbQuestEntry(String id, String title) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
        }
    }

    /**
     * Only a left click (button 0) inside the flyout counts, and any such click is consumed, even
     * one that misses every row, so it cannot reach widgets underneath.
     */
    private boolean handleCommandPreviewClick(double mouseX, double mouseY, int button) {
        if (button != 0 || commandPreviewRect == null || !commandPreviewRect.contains(mouseX, mouseY)) return false;
        if (completeCommand.mouseClicked(mouseX, mouseY, button)) return true;
        int index = completeCommand.at(mouseX, mouseY);
        if (index >= 0 && index < commandPreviewSuggestions.size()) {
            commandPreviewSelectedIndex = index;
            // Guide rows describe usage and are never written into the box.
            if (!commandPreviewGuideOnly) applyCommandPreviewSuggestion(commandPreviewSuggestions.get(index));
        }
        return true;
    }

    private void refreshCommandPreviewSuggestions() {
        // Losing focus cancels any pending completion request and clears all preview state, hiding
        // the flyout.
        if (!isCommandInputFocused() || commandInputBox == null) {
            commandCompletion.cancel();
            commandPreviewSuggestions.clear();
            commandPreviewQuery = null;
            commandPreviewRect = null;
            commandPreviewGuideOnly = false;
            return;
        }

        String query = currentCommandQuery();
        // An unchanged query keeps the current list and any pending request instead of
        // re-requesting on every call.
        if (query.equals(commandPreviewQuery)) return;

        commandPreviewQuery = query;
        // The earlier request is cancelled so a late answer for an old query cannot replace the
        // new list.
        commandCompletion.cancel();
        commandPreviewSuggestions.clear();
        commandPreviewRect = null;
        commandPreviewGuideOnly = false;
        // A space means argument text is being typed, so the dispatcher must answer rather than
        // the plain root-name list.
        if (query.contains(" ")) {
            CommandDispatcher<?> dispatcher = clientCommandDispatcher();
            Object source = clientCommandSource();
            // Guides fill the list right away while the asynchronous request runs;
            // acceptCommandCompletion replaces them when real suggestions arrive.
            ensureCommandPreviewGuide();
            commandCompletion.request(query, dispatcher, source, this::acceptCommandCompletion);
            return;
        }

        // Only the root command is typed so far: list matching root command names.
        String lower = query.toLowerCase(Locale.ROOT);
        // A blank query keeps every name; otherwise "gi" keeps only names starting with "gi". Each
        // kept name gets a slash, and the loop stops at eight.
        for (String name : rootCommandNames()) {
            if (!lower.isBlank() && !name.toLowerCase(Locale.ROOT).startsWith(lower)) continue;
            commandPreviewSuggestions.add("/" + name);
            if (commandPreviewSuggestions.size() >= 8) break;
        }
        updateCommandPreviewSelection();
    }

    private void acceptCommandCompletion(ClientCommandCompletion.Result result) {
        class_310 client = class_310.method_1551();
        // The result is dropped if this screen is no longer current, the box lost focus, or the
        // text changed since the request; both the stored query and the live text must equal the
        // result's query.
        if (result == null || client == null || client.field_1755 != this || !isCommandInputFocused()
                || commandInputBox == null || !result.query().equals(commandPreviewQuery)
                || !result.query().equals(currentCommandQuery())) return;
        commandPreviewSuggestions.clear();
        commandPreviewSuggestions.addAll(result.suggestions());
        commandPreviewGuideOnly = false;
        // An empty answer falls back to usage guides rather than leaving the flyout empty.
        if (commandPreviewSuggestions.isEmpty()) ensureCommandPreviewGuide();
        updateCommandPreviewSelection();
    }

    private void updateCommandPreviewSelection() {
        // Keeps the selection on a real row; for example, index 5 with three suggestions becomes
        // 2, and an empty list resets it to 0.
        commandPreviewSelectedIndex = commandPreviewSuggestions.isEmpty() ? 0
                : clamp(commandPreviewSelectedIndex, 0, commandPreviewSuggestions.size() - 1);
    }

    private boolean isCommandInputFocused() {
        return commandInputBox != null && isFocusedWidget(commandInputBox);
    }

    private String currentCommandQuery() {
        String command = commandInputBox == null ? "" : getBoxValue(commandInputBox);
        // Only leading whitespace and slashes are removed, so "  //give x" becomes "give x". A
        // trailing space stays and still signals the argument stage.
        command = command == null ? "" : command.stripLeading();
        while (command.startsWith("/")) command = command.substring(1);
        return command;
    }

    private void ensureCommandPreviewGuide() {
        // Guides are added only to an empty list and only while the box is focused; guideOnly is
        // set only when guides were actually found.
        if (!commandPreviewSuggestions.isEmpty() || !isCommandInputFocused()) return;
        commandPreviewSuggestions.addAll(commandUsageGuideSuggestions(currentCommandQuery()));
        if (!commandPreviewSuggestions.isEmpty()) {
            commandPreviewGuideOnly = true;
            commandPreviewSelectedIndex = clamp(commandPreviewSelectedIndex, 0, commandPreviewSuggestions.size() - 1);
        }
    }

    private void applyCommandPreviewSuggestion(String suggestion) {
        if (commandInputBox == null || suggestion == null || suggestion.isBlank()) return;
        // The trailing space makes the next refresh see a space in the query, so the dispatcher is
        // asked for the next argument.
        String value = suggestion.endsWith(" ") ? suggestion : suggestion + " ";
        setBoxValue(commandInputBox, value);
        JsonObject action = selectedAction();
        if (action != null) {
            // The text is stored under both "command" and "value" of the selected action so the
            // draft matches the box.
            put(action, "command", value);
            put(action, "value", value);
        }
        commandPreviewSelectedIndex = 0;
        commandPreviewGuideOnly = false;
        // The box text just changed, so the list is rebuilt for the new query.
        refreshCommandPreviewSuggestions();
    }

    private List<String> commandUsageGuideSuggestions(String command) {
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        Object source = clientCommandSource();
        return ClientCommandCompletion.usageGuides(command, dispatcher, source);
    }

    private List<String> rootCommandNames() {
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        // Without a dispatcher there are no root names, so a root-level query gets an empty list.
        if (dispatcher == null) return List.of();
        List<String> names = new ArrayList<>();
        for (CommandNode<?> child : dispatcher.getRoot().getChildren()) {
            // Children with null or blank names are skipped; the case-insensitive sort makes the
            // prefix list alphabetical.
            if (child == null || child.getName() == null || child.getName().isBlank()) continue;
            names.add(child.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    // Finds the connection's command dispatcher through any public no-arg getter returning one.
    private CommandDispatcher<?> clientCommandDispatcher() {
        Object connection = invokeNoArgOptional(class_310.method_1551(), "m_91403_", "getConnection");
        if (connection == null) return null;
        // getMethods lists only public methods, inherited ones included. A getter that throws or
        // yields null is skipped, and the first non-null dispatcher wins.
        for (Method method : connection.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || !CommandDispatcher.class.isAssignableFrom(method.getReturnType())) continue;
            try {
                Object value = method.invoke(connection);
                if (value instanceof CommandDispatcher<?> dispatcher) return dispatcher;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    private Object clientCommandSource() {
        // Fallback chain: the connection's named getter, then any suggestion-provider-like object
        // reachable from the connection, then the player's named method, then a scan of the
        // player, and finally the player itself.
        Object connection = invokeNoArgOptional(class_310.method_1551(), "m_91403_", "getConnection");
        Object source = invokeNoArgOptional(connection, "m_105137_", "getSuggestionsProvider");
        if (source != null) return source;
        source = findCommandSuggestionSource(connection);
        if (source != null) return source;

        class_310 client = class_310.method_1551();
        Object player = client == null ? null : client.field_1724;
        source = invokeNoArgOptional(player, "m_235130_", "createCommandSourceStack");
        if (source != null) return source;
        source = findCommandSuggestionSource(player);
        return source == null ? player : source;
    }

    private Object findCommandSuggestionSource(Object target) {
        if (target == null) return null;
        // The target itself is returned if its type qualifies. Otherwise the first public no-arg
        // getter whose declared return type qualifies and whose value is non-null wins.
        if (looksLikeCommandSuggestionSource(target.getClass())) return target;
        for (Method method : target.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || method.getReturnType() == void.class) continue;
            if (!looksLikeCommandSuggestionSource(method.getReturnType())) continue;
            try {
                Object value = method.invoke(target);
                if (value != null) return value;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    private boolean looksLikeCommandSuggestionSource(Class<?> type) {
        if (type == null) return false;
        String name = type.getName();
        // The test is purely by class name. It recurses through interfaces and superclasses and
        // stops when getSuperclass returns null.
        if (name.contains("SuggestionProvider") || name.contains("SharedSuggestionProvider")) return true;
        for (Class<?> iface : type.getInterfaces()) {
            if (looksLikeCommandSuggestionSource(iface)) return true;
        }
        return looksLikeCommandSuggestionSource(type.getSuperclass());
    }

    private void drawCommandPreviewSuggestions(class_332 guiGraphics, int mouseX, int mouseY) {
        // Clearing the rectangle while hidden keeps handleCommandPreviewClick from consuming
        // clicks for an invisible panel.
        if (commandInputBox == null || !isCommandInputFocused() || commandPreviewSuggestions.isEmpty()) {
            commandPreviewRect = null;
            return;
        }
        FieldStyle field = fieldStyle(commandInputBox);
        // Width is at least 180 (or the field's width) but at most editorWidth minus 32; with
        // editorWidth 400 and a field 120 wide, min(368, max(180, 120)) gives 180.
        int width = Math.min(this.editorWidth() - 32, Math.max(180, field == null ? 240 : field.width()));
        // Keeps the panel an 8-pixel margin inside both edges, aligned with the field when
        // possible.
        int x = Math.max(8, Math.min(this.editorWidth() - width - 8, field == null ? 24 : field.x()));
        int y = field == null ? 120 : field.y() + field.height() + 4;
        // Height stays between 40 and 220 and otherwise fills the space below y.
        int height = Math.min(220, Math.max(40, this.editorHeight() - y - 8));
        // If the panel would pass the bottom, it moves up; with editorHeight 300 and y 280, height
        // is 40, and y becomes max(8, 252) = 252.
        if (y + height > this.editorHeight() - 8) y = Math.max(8, this.editorHeight() - height - 8);
        commandPreviewRect = new BlueprintRect(x, y, width, height);
        EditorFlyoutUi.drawPanel(guiGraphics, x, y, width, height);
        String header = commandPreviewGuideOnly
                ? DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.command_guide", "Command guide - @s = player, @npc = current NPC context")
                : DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.command_preview", "Command preview - @s = current player");
        // The header's wrapped height is capped at half the panel and never below 10, so the list
        // below always keeps some room.
        int headerHeight = Math.min(Math.max(10, height / 2),
                EditorLabelUi.height(this.field_22793, DochiGameEditorText.literal(header), width - 16));
        GuiComponentLabelViewport.draw(guiGraphics, this.field_22793, "remnant.command.header", header,
                x + 8, y + 6, width - 16, headerHeight, 0xFF8DB7FF, 1.0F, false, null);
        // Entries are rebuilt from the suggestions on every draw, each as a single-line row.
        completeCommand.entries(commandPreviewSuggestions.stream()
                .map(suggestion -> List.of(DochiGameEditorText.literal(suggestion)))
                .toList());
        completeCommand.bounds(this.field_22793, x + 4, y + headerHeight + 10, width - 8, Math.max(10, height - headerHeight - 14));
        completeCommand.draw(guiGraphics, this.field_22793, commandPreviewSelectedIndex, mouseX, mouseY);
    }

    private FieldStyle fieldStyle(class_342 box) {
        if (box == null) return null;
        for (FieldStyle style : fieldStyles) {
            // Compared by reference, so only the exact box instance recorded at layout matches.
            if (style.box() == box) return style;
        }
        return null;
    }

    private String[] ftbQuestIds() {
        FtbQuestEntry[] entries = ftbQuestEntries();
        String[] ids = new String[entries.length];
        // Ids come out in the same title-then-id order as the cached entries.
        for (int i = 0; i < entries.length; i++) ids[i] = entries[i].id;
        return ids;
    }

    private FtbQuestEntry[] ftbQuestEntries() {
        if (ftbQuestCache != null) return ftbQuestCache;
        // Keyed by id, so a quest seen twice is stored once, in first-seen order.
        Map<String, FtbQuestEntry> entries = new LinkedHashMap<>();
        collectRuntimeFtbQuestEntries(entries);
        List<FtbQuestEntry> sorted = new ArrayList<>(entries.values());
        // Sorted by lowercased title, or by id when the title is blank; entries with equal keys
        // are then ordered by id.
        sorted.sort(Comparator
                .comparing((FtbQuestEntry entry) -> firstNonBlank(entry.title, entry.id).toLowerCase(Locale.ROOT))
                .thenComparing(entry -> entry.id));
        ftbQuestCache = sorted.toArray(new FtbQuestEntry[0]);
        return ftbQuestCache;
    }

    private void collectRuntimeFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        if (!FabricLoader.getInstance().isModLoaded("ftbquests")) return;
        // The getAllObjects scan runs when the collect strategy fails or finds nothing.
        if (!tryCollectFtbQuestEntries(entries) || entries.isEmpty()) tryCollectFtbAllObjects(entries);
    }

    private boolean tryCollectFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = ftbQuestFile();
            if (file == null) return false;
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method collect = findMethodInHierarchy(file.getClass(), "collect", "collect", Class.class);
            // Returns true even when the collected value is not Iterable; an empty map then still
            // triggers the fallback.
            Object collected = collect.invoke(file, questClass);
            if (collected instanceof Iterable<?> iterable) {
                for (Object quest : iterable) addFtbQuestObjectEntry(entries, quest);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void tryCollectFtbAllObjects(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = ftbQuestFile();
            if (file == null) return;
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method allObjects = findMethodInHierarchy(file.getClass(), "getAllObjects", "getAllObjects");
            Object objects = allObjects.invoke(file);
            if (objects instanceof Iterable<?> iterable) {
                for (Object object : iterable) {
                    // getAllObjects can return other object kinds, so only instances of the quest
                    // class are kept.
                    if (questClass.isInstance(object)) addFtbQuestObjectEntry(entries, object);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private Object ftbQuestFile() {
        return ClientFtbQuestAccess.questFile();
    }

    private void addFtbQuestObjectEntry(Map<String, FtbQuestEntry> entries, Object quest) {
        String id = ftbQuestObjectId(quest);
        // Unparseable ids are skipped, and the first entry stored for an id is kept.
        if (id.isBlank() || entries.containsKey(id)) return;
        entries.put(id, new FtbQuestEntry(id, ftbQuestObjectTitle(quest)));
    }

    private String ftbQuestObjectId(Object object) {
        if (object == null) return "";
        try {
            Method getId = findMethodInHierarchy(object.getClass(), "getId", "getId");
            Object value = getId.invoke(object);
            // Numeric ids become 16 uppercase hex digits, so 255 becomes "00000000000000FF"; a
            // negative long prints its full two's-complement form.
            if (value instanceof Number number) return String.format(Locale.ROOT, "%016X", number.longValue());
            return cleanFtbQuestId(String.valueOf(value));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        try {
            // Reached only when the getter is missing or fails; the same formatting is applied to
            // an "id" field.
            Field id = findFieldInHierarchy(object.getClass(), "id", "id");
            Object value = id.get(object);
            if (value instanceof Number number) return String.format(Locale.ROOT, "%016X", number.longValue());
            return cleanFtbQuestId(String.valueOf(value));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    private String ftbQuestObjectTitle(Object object) {
        String[] values = new String[] {
            invokeStringNoArg(object, "getCustomTitle"),
            invokeStringNoArg(object, "getRawCustomTitle"),
            invokeStringNoArg(object, "getRawTitle"),
            invokeStringNoArg(object, "getTitle"),
            invokeStringNoArg(object, "getName"),
            invokeStringNoArg(object, "getDisplayName"),
            readStringField(object, "customTitle"),
            readStringField(object, "rawTitle"),
            readStringField(object, "title"),
            readStringField(object, "name")
        };
        // The first candidate that is still non-blank after cleaning wins, so custom titles take
        // precedence over raw and generic names.
        for (String value : values) {
            String clean = cleanDisplayText(value);
            if (!clean.isBlank()) return clean;
        }
        return "";
    }

    private String ftbQuestTitle(String id) {
        String cleanId = cleanFtbQuestId(id);
        // A value with no usable hex id is returned unchanged, or as "" for null.
        if (cleanId.isBlank()) return id == null ? "" : id;
        for (FtbQuestEntry entry : ftbQuestEntries()) {
            // A found entry yields "Title [ID]", for example "Find the Cave [000000001A2B3C4D]";
            // with a blank title only the id is returned.
            if (cleanId.equals(entry.id)) return firstNonBlank(entry.title, cleanId) + (entry.title.isBlank() ? "" : " [" + cleanId + "]");
        }
        return cleanId;
    }

    // Extracts the first hex id and left-pads it with zeros to 16 digits.
    private String cleanFtbQuestId(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) return "";
        Matcher matcher = FTB_HEX_ID_PATTERN.matcher(value);
        if (!matcher.find()) return "";
        String id = matcher.group().toUpperCase(Locale.ROOT);
        // Short ids are zero-padded on the left, so "ABCDEF12" becomes "00000000ABCDEF12", which
        // matches the form used for numeric ids.
        return id.length() < 16 ? String.format(Locale.ROOT, "%16s", id).replace(' ', '0') : id;
    }

    private String invokeStringNoArg(Object target, String methodName) {
        if (target == null) return "";
        try {
            Method method = findMethodInHierarchy(target.getClass(), methodName, methodName);
            Object value = method.invoke(target);
            return stringifyDisplayValue(value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    private String readStringField(Object target, String fieldName) {
        if (target == null) return "";
        try {
            Field field = findFieldInHierarchy(target.getClass(), fieldName, fieldName);
            return stringifyDisplayValue(field.get(target));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    private String stringifyDisplayValue(Object value) {
        if (value == null) return "";
        String component = componentString(value);
        // Component text is trimmed; the raw toString is used only when the component text is
        // blank.
        if (!component.isBlank()) return component.trim();
        return String.valueOf(value);
    }

    private static String componentString(Object value) {
        if (value == null) return "";
        // Each name is tried as a public no-arg method; a missing or failing one moves on to the
        // next, and the first that runs decides the result, with null giving "".
        for (String methodName : new String[] { "getString", "m_7532_" }) {
            try {
                Object result = value.getClass().getMethod(methodName).invoke(value);
                return result == null ? "" : String.valueOf(result);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return String.valueOf(value);
    }

    // Strips section-sign formatting codes and one pair of surrounding braces.
    private String cleanDisplayText(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) return "";
        // Removes the section sign and one following code character, case-insensitively, so
        // "§6Gold" becomes "Gold".
        clean = clean.replaceAll("(?i)\\x{00A7}[0-9A-FK-OR]", "").trim();
        // "{Title}" becomes "Title"; only one outer pair is removed.
        if (clean.length() >= 2 && clean.startsWith("{") && clean.endsWith("}")) clean = clean.substring(1, clean.length() - 1).trim();
        return clean;
    }

    private void syncFields() {
        // The draft schema is updated before any field is written into it.
        ensureModernSchema();
        // The id is sanitized; the typed text comes first, then the draft's current id, then the
        // loaded file name without its .json suffix.
        if (boxes.containsKey("id")) putString("id", RemnantMsgDefinition.sanitizeId(rawFieldOr("id", string("id", stripJson(loadedFile)))));
        if (boxes.containsKey("name")) putString("name", rawFieldOr("name", string("name", "Remnant Message")).trim());
        // The gui value always passes through ensureJson before it is stored.
        if (boxes.containsKey("gui")) putString("gui", RemnantMsgDefinition.ensureJson(rawFieldOr("gui", string("gui", "default_remnant_msg_gui.json"))));
        if (messageBox != null) syncMessageBoxText();
        // The current page decides which condition or action fields are written back; use and
        // message conditions are told apart by the boolean flag.
        if ("use_conditions".equals(page)) writeConditionFields(selectedCondition(true));
        else if ("message_conditions".equals(page)) writeConditionFields(selectedCondition(false));
        else if ("message_actions".equals(page)) writeActionFields(selectedAction());
        // The type is set on every sync and legacy keys are removed last, after all fields are
        // written.
        draftRoot.addProperty("type", "remnant_msg");
        removeLegacyKeys();
    }

}
