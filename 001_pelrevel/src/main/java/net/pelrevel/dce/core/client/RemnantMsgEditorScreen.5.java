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

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.remnant.RemnantMsgDefinition;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;

public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    /**
     * Matches a run of 8 to 16 hex digits with a word boundary on both sides, so a longer unbroken
     * hex run does not match at all.
     */
    private static final Pattern FTB_HEX_ID_PATTERN = Pattern.compile("\\b[0-9A-Fa-f]{8,16}\\b");
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final EditorLabelList completeCommand = new EditorLabelList();
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private MultiLineEditBox messageBox;
    private EditBox commandInputBox;
    private final ClientCommandCompletion commandCompletion = new ClientCommandCompletion();
    private String loadedFile = "sample_message.json";
    private String page = "message";
    private int commandPreviewSelectedIndex;
    private boolean commandPreviewGuideOnly;
    private BlueprintRect commandPreviewRect;
    private FtbQuestEntry[] ftbQuestCache;
    private final List<String> commandPreviewSuggestions = new ArrayList<>();
    private String commandPreviewQuery;

    private static final class FieldStyle {
        EditBox box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        EditBox box() { return box; }
        int x() { return x; }
        int y() { return y; }
        int width() { return width; }
        int height() { return height; }
    }

    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private static final class FtbQuestEntry {
        final String id;
        final String title;

        FtbQuestEntry(String id, String title) {
            // Nulls become empty strings so sorting and blank checks need no null handling.
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
        }
    }

    private boolean handleCommandPreviewClick(double x, double y, int button) {
        if (button == 0 && commandPreviewRect != null && commandPreviewRect.contains(x, y)) {
            // Any left click inside the panel returns true, even off an entry, so it never reaches
            // widgets under the panel.
            if (completeCommand.mouseClicked(x, y, button)) return true;
            int i = completeCommand.at(x, y);
            if (i >= 0 && i < commandPreviewSuggestions.size()) {
                commandPreviewSelectedIndex = i;
                // Guide entries are only highlighted. Inserting them would put usage text into the
                // command.
                if (!commandPreviewGuideOnly) applyCommandPreviewSuggestion(commandPreviewSuggestions.get(i));
            }
            return true;
        }
        return false;
    }

    private void refreshCommandPreviewSuggestions() {
        if (!isCommandInputFocused() || commandInputBox == null) {
            commandCompletion.cancel();
            commandPreviewSuggestions.clear();
            commandPreviewQuery = null;
            commandPreviewRect = null;
            commandPreviewGuideOnly = false;
            return;
        }
        String query = currentCommandQuery();
        // Runs every time it is called but does work only when the query text changes, so an
        // unchanged box never re-requests completion.
        if (query.equals(commandPreviewQuery)) return;
        commandPreviewQuery = query;
        commandCompletion.cancel();
        commandPreviewSuggestions.clear();
        commandPreviewRect = null;
        commandPreviewGuideOnly = false;
        // Without a space the user is still typing the root command, so names are filtered locally
        // (case-insensitive prefix, at most 8). Once a space appears, argument completion goes to
        // the dispatcher.
        if (!query.contains(" ")) {
            String lowerQuery = query.toLowerCase(Locale.ROOT);
            for (String name : rootCommandNames()) {
                if (lowerQuery.isBlank() || name.toLowerCase(Locale.ROOT).startsWith(lowerQuery)) {
                    commandPreviewSuggestions.add("/" + name);
                    if (commandPreviewSuggestions.size() >= 8) break;
                }
            }
            updateCommandPreviewSelection();
        } else {
            CommandDispatcher<?> dispatcher = clientCommandDispatcher();
            Object source = clientCommandSource();
            // The usage guide fills the list while the asynchronous request is pending.
            // acceptCommandCompletion replaces it, or restores it when no suggestions come back.
            ensureCommandPreviewGuide();
            commandCompletion.request(query, dispatcher, source, this::acceptCommandCompletion);
        }
    }

    private void acceptCommandCompletion(ClientCommandCompletion.Result result) {
        Minecraft minecraft = Minecraft.getInstance();
        // Drops results that arrive after the screen closed or the command box lost focus.
        if (result == null || minecraft == null || minecraft.screen != this || !isCommandInputFocused() || commandInputBox == null) return;
        // Completion is asynchronous. A result is used only if it was requested for the query now
        // recorded and the box still holds that text. Otherwise a late result for older input
        // would overwrite newer suggestions.
        if (!result.query().equals(commandPreviewQuery) || !result.query().equals(currentCommandQuery())) return;
        commandPreviewSuggestions.clear();
        commandPreviewSuggestions.addAll(result.suggestions());
        commandPreviewGuideOnly = false;
        if (commandPreviewSuggestions.isEmpty()) ensureCommandPreviewGuide();
        updateCommandPreviewSelection();
    }

    private void updateCommandPreviewSelection() {
        // Keeps the index inside the list, and at 0 when the list is empty, because the list
        // shrinks when suggestions are replaced.
        commandPreviewSelectedIndex = commandPreviewSuggestions.isEmpty() ? 0 : clamp(commandPreviewSelectedIndex, 0, commandPreviewSuggestions.size() - 1);
    }

    private boolean isCommandInputFocused() {
        return commandInputBox != null && isFocusedWidget(commandInputBox);
    }

    private String currentCommandQuery() {
        String raw = commandInputBox == null ? "" : getBoxValue(commandInputBox);
        String query = raw == null ? "" : raw.stripLeading();
        while (query.startsWith("/")) query = query.substring(1);
        return query;
    }

    private void ensureCommandPreviewGuide() {
        if (!commandPreviewSuggestions.isEmpty() || !isCommandInputFocused()) return;
        commandPreviewSuggestions.addAll(commandUsageGuideSuggestions(currentCommandQuery()));
        if (!commandPreviewSuggestions.isEmpty()) {
            commandPreviewGuideOnly = true;
            commandPreviewSelectedIndex = clamp(commandPreviewSelectedIndex, 0, commandPreviewSuggestions.size() - 1);
        }
    }

    private void applyCommandPreviewSuggestion(String suggestion) {
        if (commandInputBox == null || suggestion == null || suggestion.isBlank()) return;
        // The trailing space makes the next query contain a space, so the following refresh asks
        // the dispatcher for the next argument, e.g. "/tp" becomes "/tp ".
        String value = suggestion.endsWith(" ") ? suggestion : suggestion + " ";
        setBoxValue(commandInputBox, value);
        JsonObject action = selectedAction();
        if (action != null) {
            // The action stores the text under both keys.
            put(action, "command", value);
            put(action, "value", value);
        }
        commandPreviewSelectedIndex = 0;
        commandPreviewGuideOnly = false;
        refreshCommandPreviewSuggestions();
    }

    private List<String> commandUsageGuideSuggestions(String command) {
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        Object source = clientCommandSource();
        return ClientCommandCompletion.usageGuides(command, dispatcher, source);
    }

    private List<String> rootCommandNames() {
        CommandDispatcher<?> dispatcher = clientCommandDispatcher();
        if (dispatcher == null) return List.of();
        List<String> names = new ArrayList<>();
        for (CommandNode<?> child : dispatcher.getRoot().getChildren()) {
            if (child == null || child.getName() == null || child.getName().isBlank()) continue;
            names.add(child.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private CommandDispatcher<?> clientCommandDispatcher() {
        Object connection = invokeNoArgOptional(Minecraft.getInstance(), "m_91403_", "getConnection");
        if (connection == null) return null;
        // Takes the first public no-argument method whose return type is a CommandDispatcher and
        // that returns one. Methods that throw are skipped.
        for (Method method : connection.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || !CommandDispatcher.class.isAssignableFrom(method.getReturnType())) continue;
            try {
                Object result = method.invoke(connection);
                if (result instanceof CommandDispatcher<?> dispatcher) return dispatcher;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Fallback order: the connection's suggestions provider, then any suggestion-provider-like
     * value on the connection, then the player's command source stack, then one found on the
     * player. The last resort is the player object itself, which may be null.
     */
    private Object clientCommandSource() {
        Object connection = invokeNoArgOptional(Minecraft.getInstance(), "m_91403_", "getConnection");
        Object source = invokeNoArgOptional(connection, "m_105137_", "getSuggestionsProvider");
        if (source != null) return source;
        source = findCommandSuggestionSource(connection);
        if (source != null) return source;
        Minecraft minecraft = Minecraft.getInstance();
        Object player = minecraft == null ? null : minecraft.player;
        source = invokeNoArgOptional(player, "m_235130_", "createCommandSourceStack");
        if (source != null) return source;
        source = findCommandSuggestionSource(player);
        return source == null ? player : source;
    }

    private Object findCommandSuggestionSource(Object target) {
        if (target == null) return null;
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

    /**
     * Matches by class name, walking interfaces and superclasses recursively, so subtypes of a
     * suggestion provider also qualify.
     */
    private boolean looksLikeCommandSuggestionSource(Class<?> type) {
        if (type == null) return false;
        String name = type.getName();
        if (name.contains("SuggestionProvider") || name.contains("SharedSuggestionProvider")) return true;
        for (Class<?> iface : type.getInterfaces()) if (looksLikeCommandSuggestionSource(iface)) return true;
        return looksLikeCommandSuggestionSource(type.getSuperclass());
    }

    private void drawCommandPreviewSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        if (commandInputBox == null || !isCommandInputFocused() || commandPreviewSuggestions.isEmpty()) {
            commandPreviewRect = null;
            return;
        }
        FieldStyle field = fieldStyle(commandInputBox);
        // The width is at least 180 but never more than the editor width minus 32. X keeps the
        // panel 8 pixels inside both edges.
        int w = Math.min(editorWidth() - 32, Math.max(180, field == null ? 240 : field.width()));
        int x = Math.max(8, Math.min(editorWidth() - w - 8, field == null ? 24 : field.x()));
        int y = field == null ? 120 : field.y() + field.height() + 4;
        // The height stays within 40..220. If the panel would pass the bottom it is moved up. For
        // example, with an editor height of 300 and a field ending at 270, y=274 and h=40. That
        // overflows, so y becomes 252 and the panel overlaps the field.
        int h = Math.min(220, Math.max(40, editorHeight() - y - 8));
        if (y + h > editorHeight() - 8) y = Math.max(8, editorHeight() - h - 8);
        commandPreviewRect = new BlueprintRect(x, y, w, h);
        EditorFlyoutUi.drawPanel(graphics, x, y, w, h);
        String header = commandPreviewGuideOnly
                ? DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.command_guide", "Command guide - @s = player, @npc = current NPC context")
                : DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.command_preview", "Command preview - @s = current player");
        // The header takes at most half the panel height (at least 10), leaving room for the list.
        int titleH = Math.min(Math.max(10, h / 2), EditorLabelUi.height(font, DochiGameEditorText.literal(header), w - 16));
        GuiComponentLabelViewport.draw(graphics, font, "remnant.command.header", header, x + 8, y + 6, w - 16, titleH, -7489537, 1.0F, false, null);
        completeCommand.entries(commandPreviewSuggestions.stream().map(v -> List.of(DochiGameEditorText.literal(v))).toList());
        completeCommand.bounds(font, x + 4, y + titleH + 10, w - 8, Math.max(10, h - titleH - 14));
        completeCommand.draw(graphics, font, commandPreviewSelectedIndex, mouseX, mouseY);
    }

    private FieldStyle fieldStyle(EditBox box) {
        if (box == null) return null;
        for (FieldStyle style : fieldStyles) if (style.box() == box) return style;
        return null;
    }

    private String[] ftbQuestIds() {
        FtbQuestEntry[] entries = ftbQuestEntries();
        String[] ids = new String[entries.length];
        for (int i = 0; i < entries.length; i++) ids[i] = entries[i].id;
        return ids;
    }

    private FtbQuestEntry[] ftbQuestEntries() {
        // Built on the first call; every later call returns the same array.
        if (ftbQuestCache != null) return ftbQuestCache;
        Map<String, FtbQuestEntry> entries = new LinkedHashMap<>();
        collectRuntimeFtbQuestEntries(entries);
        List<FtbQuestEntry> sorted = new ArrayList<>(entries.values());
        // Sorted by lower-cased title, or by id when the title is blank, with the id breaking ties
        // so the order is stable.
        sorted.sort(Comparator
                .comparing((FtbQuestEntry entry) -> firstNonBlank(entry.title, entry.id).toLowerCase(Locale.ROOT))
                .thenComparing(entry -> entry.id));
        ftbQuestCache = sorted.toArray(new FtbQuestEntry[0]);
        return ftbQuestCache;
    }

    private void collectRuntimeFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        if (!DochiPlatform.isModLoaded("ftbquests")) return;
        // Falls back to scanning all objects when collect failed or found no quests.
        if (!tryCollectFtbQuestEntries(entries) || entries.isEmpty()) tryCollectFtbAllObjects(entries);
    }

    private boolean tryCollectFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = ftbQuestFile();
            if (file == null) return false;
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method collect = findMethodInHierarchy(file.getClass(), "collect", "collect", Class.class);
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
            Method getAllObjects = findMethodInHierarchy(file.getClass(), "getAllObjects", "getAllObjects");
            Object allObjects = getAllObjects.invoke(file);
            if (allObjects instanceof Iterable<?> iterable) {
                for (Object object : iterable) {
                    if (questClass.isInstance(object)) addFtbQuestObjectEntry(entries, object);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private Object ftbQuestFile() {
        return ClientFtbQuestAccess.questFile();
    }

    private void addFtbQuestObjectEntry(Map<String, FtbQuestEntry> entries, Object object) {
        String id = ftbQuestObjectId(object);
        // Blank ids are skipped, and the first entry seen for an id is kept.
        if (id.isBlank() || entries.containsKey(id)) return;
        entries.put(id, new FtbQuestEntry(id, ftbQuestObjectTitle(object)));
    }

    private String ftbQuestObjectId(Object object) {
        if (object == null) return "";
        try {
            Method getId = findMethodInHierarchy(object.getClass(), "getId", "getId");
            Object id = getId.invoke(object);
            // Numeric ids become 16 uppercase hex digits, with negatives in two's complement, e.g.
            // -1 becomes "FFFFFFFFFFFFFFFF". This matches the form cleanFtbQuestId produces.
            if (id instanceof Number number) return String.format(Locale.ROOT, "%016X", number.longValue());
            return cleanFtbQuestId(String.valueOf(id));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        try {
            Field field = findFieldInHierarchy(object.getClass(), "id", "id");
            Object id = field.get(object);
            if (id instanceof Number number) return String.format(Locale.ROOT, "%016X", number.longValue());
            return cleanFtbQuestId(String.valueOf(id));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    private String ftbQuestObjectTitle(Object object) {
        // All candidates are read up front. The first one that is non-blank after cleaning wins,
        // in this order.
        String[] candidates = new String[]{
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
        for (String candidate : candidates) {
            String title = cleanDisplayText(candidate);
            if (!title.isBlank()) return title;
        }
        return "";
    }

    private String ftbQuestTitle(String rawId) {
        String id = cleanFtbQuestId(rawId);
        // Text with no hex id in it is returned unchanged.
        if (id.isBlank()) return rawId == null ? "" : rawId;
        for (FtbQuestEntry entry : ftbQuestEntries()) {
            // Known ids show as "Title [ID]", or just the id when the title is blank. Unknown ids
            // return the normalised id.
            if (id.equals(entry.id)) return firstNonBlank(entry.title, id) + (entry.title.isBlank() ? "" : " [" + id + "]");
        }
        return id;
    }

    private String cleanFtbQuestId(String raw) {
        String id = raw == null ? "" : raw.trim();
        if (id.isBlank()) return "";
        Matcher matcher = FTB_HEX_ID_PATTERN.matcher(id);
        if (!matcher.find()) return "";
        String clean = matcher.group().toUpperCase(Locale.ROOT);
        // Shorter ids are left-padded with zeros to 16 digits so they compare equal to ids read as
        // numbers, e.g. "1a2b3c4d" becomes "000000001A2B3C4D".
        return clean.length() < 16 ? String.format(Locale.ROOT, "%16s", clean).replace(' ', '0') : clean;
    }

    private String invokeStringNoArg(Object object, String methodName) {
        if (object == null) return "";
        try {
            Method method = findMethodInHierarchy(object.getClass(), methodName, methodName);
            return stringifyDisplayValue(method.invoke(object));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    private String readStringField(Object object, String fieldName) {
        if (object == null) return "";
        try {
            Field field = findFieldInHierarchy(object.getClass(), fieldName, fieldName);
            return stringifyDisplayValue(field.get(object));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    private String stringifyDisplayValue(Object value) {
        if (value == null) return "";
        String component = componentString(value).trim();
        // Falls back to the value's own string form when the component text is blank.
        return component.isBlank() ? String.valueOf(value) : component;
    }

    private static String componentString(Object component) {
        if (component == null) return "";
        // Stops at the first method name that resolves, even if it returns empty text.
        for (String name : new String[]{"getString", "m_7532_"}) {
            try {
                Object value = component.getClass().getMethod(name).invoke(component);
                return value == null ? "" : String.valueOf(value);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return String.valueOf(component);
    }

    private String cleanDisplayText(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) return "";
        // Strips section-sign formatting codes, e.g. "§aHello" becomes "Hello". Then one pair of
        // enclosing braces is removed, e.g. "{Quest}" becomes "Quest".
        value = value.replaceAll("(?i)\\x{00A7}[0-9A-FK-OR]", "").trim();
        if (value.length() >= 2 && value.startsWith("{") && value.endsWith("}")) value = value.substring(1, value.length() - 1).trim();
        return value;
    }

    /**
     * Copies the visible fields into draftRoot. A key is written only when its box exists, so
     * values on hidden pages are left as stored.
     */
    private void syncFields() {
        ensureModernSchema();
        // Without an id, the loaded file name minus its .json suffix is used before sanitising.
        if (boxes.containsKey("id")) putString("id", RemnantMsgDefinition.sanitizeId(rawFieldOr("id", string("id", stripJson(loadedFile)))));
        if (boxes.containsKey("name")) putString("name", rawFieldOr("name", string("name", "Remnant Message")).trim());
        if (boxes.containsKey("gui")) putString("gui", RemnantMsgDefinition.ensureJson(rawFieldOr("gui", string("gui", "default_remnant_msg_gui.json"))));
        if (messageBox != null) syncMessageBoxText();
        // Only the condition or action editor for the current page is written back.
        if ("use_conditions".equals(page)) writeConditionFields(selectedCondition(true));
        else if ("message_conditions".equals(page)) writeConditionFields(selectedCondition(false));
        else if ("message_actions".equals(page)) writeActionFields(selectedAction());
        // The type is forced on every sync, whatever the loaded file held.
        draftRoot.addProperty("type", "remnant_msg");
        removeLegacyKeys();
    }

}
