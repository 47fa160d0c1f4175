package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.pelrevel.dce.core.api.DialogueActionJsonPicker;
import net.pelrevel.dce.core.api.DialogueActionJsonPickerRegistry;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.core.registries.BuiltInRegistries;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    /**
     * Matches a standalone run of 8 to 16 hex digits. The word boundaries reject longer hex runs,
     * so a 20-digit run yields no match at all.
     */
    private static final Pattern FTB_HEX_ID_PATTERN = Pattern.compile("\\b[0-9A-Fa-f]{8,16}\\b");
    private final EditorJsonPipeline jsonPipeline;
    private String[] serverShopIds = new String[0];
    private String[] serverTeleporterIds = new String[0];
    private final Set<String> requestedAddonJsonKinds = new LinkedHashSet<>();
    private FtbQuestEntry[] ftbQuestCache;
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    private static String[] cachedSoundAssetIds = new String[0];
    private static String[] cachedSoundNamespaces = new String[0];
    private static boolean soundAssetCatalogReady;
    private final Map<String, EditBox> boxes = new HashMap<>();
    private final Map<String, MultiLineEditBox> multilineBoxes = new HashMap<>();

    @Environment(EnvType.CLIENT)
    private static final class ConditionRow {
        int x;
        int y;
        int width;
        int height;
        final String owner;
        final int index;
        final boolean active;

        ConditionRow(int x, int y, int w, int h, String owner, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = w;
            this.height = h;
            this.owner = owner;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mx, double my) {
            // Edges are inclusive, so a point on the border counts as inside.
            return mx >= x && mx <= x + width && my >= y && my <= y + height;
        }

        boolean deleteContains(double mx, double my) {
            // This is a 16-pixel square inset 6 pixels from the right edge and 5 from the top. For
            // width 200, it spans x+178 to x+194 and y+5 to y+21.
            return mx >= x + width - 22 && mx <= x + width - 6 && my >= y + 5 && my <= y + 21;
        }
    }

    private int conditionRowsForOwner(String owner) {
        int count = 0;
        for (ConditionRow row : conditionRows) {
            if (row.owner.equals(owner)) {
                count++;
            }
        }
        return count;
    }

    private JsonObject conditionAtOrNull(JsonArray array, int index) {
        // An empty array returns null without calling conditionAt. Otherwise the index is passed
        // through unchanged.
        return array.size() == 0 ? null : conditionAt(array, index);
    }

    private String selectProperty(String key) {
        DialogueActionJsonPicker addon = addonJsonPicker(key);
        if (addon != null) {
            return addon.property();
        }
        int dot = key.lastIndexOf('.');
        // The part after the last dot names the JSON property, so "routeCond.type" becomes "type"
        // and a key with no dot is used whole.
        return dot < 0 ? key : key.substring(dot + 1);
    }

    private String selectFallback(String key) {
        DialogueActionJsonPicker addon = addonJsonPicker(key);
        if (addon != null) {
            return addon.defaultValue();
        }
        // Addon pickers override these defaults. Any unknown key defaults to "".
        return switch (key) {
            case "route.mode", "choice.conditionMode" -> "and";
            case "route.actionType", "action.type" -> "goto";
            case "route.goto" -> "";
            case "route.shop", "action.shop" -> "bound";
            case "route.teleporter", "action.teleporter" -> "default_teleporter_set.json";
            case "action.value" -> "";
            case "route.linkMode", "action.linkMode" -> "internal";
            case "nodeCond.type", "routeCond.type", "choiceCond.type" -> "tag";
            case "nodeCond.op", "routeCond.op", "choiceCond.op" -> "has";
            case "nodeCond.scope", "routeCond.scope", "choiceCond.scope" -> "player";
            case "nodeCond.valueType", "routeCond.valueType", "choiceCond.valueType" -> "auto";
            case "route.op", "route.moneyOp", "route.factionOp", "action.op", "action.moneyOp", "action.factionOp" -> "add";
            case "route.itemOp", "action.itemOp" -> "give";
            case "route.advancementOp", "action.advancementOp" -> "grant";
            case "route.itemId", "action.itemId" -> "minecraft:stone";
            case "route.playback", "action.playback" -> "once";
            case "guiSource" -> "default";
            case "choiceFx.editorType" -> "image";
            case "choiceFx.itemId" -> "minecraft:stone";
            case "textSound.id", "choiceSound.soundId" -> "minecraft:block.note_block.pling";
            default -> "";
        };
    }

    private String[] itemIds() {
        return EditorValueProvider.itemIds();
    }

    private String[] conditionKeyValues(JsonObject condition) {
        // A missing condition is treated as type "tag", which offers no suggestions.
        String type = condition == null ? "tag" : normalizeConditionType(DialogueDocument.string(condition, "type", "tag"));
        return switch (type) {
            case "item" -> EditorValueProvider.itemIds();
            case "advancement" -> EditorValueProvider.advancementIds();
            case "ftb", "ftb_task" -> ftbQuestIds();
            default -> new String[0];
        };
    }

    private String[] ftbQuestIds() {
        FtbQuestEntry[] entries = ftbQuestEntries();
        String[] ids = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            ids[i] = entries[i].id;
        }
        return ids;
    }

    private FtbQuestEntry[] ftbQuestEntries() {
        // Cached for the life of this screen, even when empty. A quest file that loads after the
        // first lookup is not picked up until a new screen is created.
        if (ftbQuestCache != null) {
            return ftbQuestCache;
        }
        Map<String, FtbQuestEntry> entries = new LinkedHashMap<>();
        collectRuntimeFtbQuestEntries(entries);
        List<FtbQuestEntry> sorted = new ArrayList<>(entries.values());
        // Sorted case-insensitively by title, or by id when the title is blank. Equal keys are
        // then ordered by id, so the order is stable.
        sorted.sort(Comparator.comparing((FtbQuestEntry entry) -> firstNonBlank(entry.title, entry.id).toLowerCase(Locale.ROOT))
                .thenComparing(entry -> entry.id));
        ftbQuestCache = sorted.toArray(new FtbQuestEntry[0]);
        return ftbQuestCache;
    }

    private void collectRuntimeFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        if (!FabricLoader.getInstance().isModLoaded("ftbquests")) {
            return;
        }
        boolean collected = tryCollectFtbQuestEntries(entries);
        // Falls back to scanning getAllObjects when collect failed or returned no quests. Entries
        // already present are kept, because addFtbQuestObjectEntry never overwrites.
        if (!collected || entries.isEmpty()) {
            tryCollectFtbAllObjects(entries);
        }
    }

    private boolean tryCollectFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = ftbQuestFile();
            if (file == null) {
                return false;
            }
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method collect = findMethodInHierarchy(file.getClass(), "collect", "collect", Class.class);
            Object collected = collect.invoke(file, questClass);
            if (collected instanceof Iterable<?> iterable) {
                for (Object quest : iterable) {
                    addFtbQuestObjectEntry(entries, quest);
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void tryCollectFtbAllObjects(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = ftbQuestFile();
            if (file == null) {
                return;
            }
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method getAllObjects = findMethodInHierarchy(file.getClass(), "getAllObjects", "getAllObjects");
            Object allObjects = getAllObjects.invoke(file);
            if (allObjects instanceof Iterable<?> iterable) {
                for (Object object : iterable) {
                    if (questClass.isInstance(object)) {
                        addFtbQuestObjectEntry(entries, object);
                    }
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
        // Blank ids are skipped, and the first entry seen for an id wins.
        if (id.isBlank() || entries.containsKey(id)) {
            return;
        }
        entries.put(id, new FtbQuestEntry(id, ftbQuestObjectTitle(object)));
    }

    private String ftbQuestObjectId(Object object) {
        if (object == null) {
            return "";
        }
        try {
            // The getId method is tried first. Only if looking it up or calling it throws does the
            // raw "id" field get read. If both fail, the result is "", which
            // addFtbQuestObjectEntry drops.
            Method getId = findMethodInHierarchy(object.getClass(), "getId", "getId");
            Object id = getId.invoke(object);
            if (id instanceof Number number) {
                // Numeric ids use the same 16-digit uppercase form as cleanFtbQuestId. A negative
                // long prints in two's complement, so -1 becomes "FFFFFFFFFFFFFFFF".
                return String.format(Locale.ROOT, "%016X", number.longValue());
            }
            return cleanFtbQuestId(String.valueOf(id));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                Field field = findFieldInHierarchy(object.getClass(), "id", "id");
                field.setAccessible(true);
                Object id = field.get(object);
                if (id instanceof Number number) {
                    return String.format(Locale.ROOT, "%016X", number.longValue());
                }
                return cleanFtbQuestId(String.valueOf(id));
            } catch (ReflectiveOperationException | RuntimeException ignoredToo) {
                return "";
            }
        }
    }

    private String ftbQuestObjectTitle(Object object) {
        // Holds the first key-like candidate, used only if no candidate reads as plain text.
        String unresolved = "";
        // All candidates are evaluated before the loop. Their order sets priority: custom titles,
        // then raw titles, then names, methods before fields.
        for (String candidate : new String[]{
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
        }) {
            String clean = cleanDisplayText(candidate);
            if (clean.isBlank()) {
                continue;
            }
            // cleanDisplayText has already tried translating, so a value that still looks like a
            // key is one with no translation.
            if (!looksLikeTranslationKey(clean)) {
                return clean;
            }
            if (unresolved.isBlank()) {
                unresolved = clean;
            }
        }
        return unresolved;
    }

    private String invokeStringNoArg(Object object, String methodName) {
        if (object == null) {
            return "";
        }
        try {
            Method method = findMethodInHierarchy(object.getClass(), methodName, methodName);
            method.setAccessible(true);
            return stringifyDisplayValue(method.invoke(object));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    private String readStringField(Object object, String name) {
        if (object == null) {
            return "";
        }
        try {
            Field field = findFieldInHierarchy(object.getClass(), name, name);
            field.setAccessible(true);
            return stringifyDisplayValue(field.get(object));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * The component's own string is preferred when it differs from toString and is not debug
     * output. Otherwise the debug form is parsed. A debug-looking value that cannot be parsed
     * yields "" rather than the debug text.
     */
    private String stringifyDisplayValue(Object value) {
        if (value == null) {
            return "";
        }
        String raw = String.valueOf(value);
        String component = componentString(value).trim();
        if (!component.isBlank() && !component.equals(raw) && !looksLikeComponentDebug(component)) {
            return component;
        }
        String parsed = componentDebugDisplay(raw);
        return parsed.isBlank() && !looksLikeComponentDebug(raw) ? raw : parsed;
    }

    private String componentDebugDisplay(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return "";
        }
        // The exact "translation{key=" marker is tried first. The looser search only accepts a
        // "key=" at or after the word "translation".
        String key = extractComponentDebugValueIgnoreCase(value, "translation{key=");
        if (key.isBlank()) {
            key = extractComponentDebugKey(value);
        }
        if (!key.isBlank()) {
            String translated = translateDisplayKey(key);
            return firstNonBlank(translated, key);
        }
        // Without a key, the literal text is used, or "" when there is none.
        String literal = extractComponentDebugValueIgnoreCase(value, "literal{");
        return literal;
    }

    private String extractComponentDebugValueIgnoreCase(String raw, String marker) {
        String value = raw == null ? "" : raw;
        String needle = marker == null ? "" : marker;
        int start = value.toLowerCase(Locale.ROOT).indexOf(needle.toLowerCase(Locale.ROOT));
        return start < 0 ? "" : extractComponentDebugValueAt(value, start + needle.length());
    }

    private String extractComponentDebugKey(String raw) {
        String value = raw == null ? "" : raw;
        String lower = value.toLowerCase(Locale.ROOT);
        int translation = lower.indexOf("translation");
        int key = lower.indexOf("key=", Math.max(0, translation));
        if (translation >= 0 && key >= 0) {
            return extractComponentDebugValueAt(value, key + "key=".length());
        }
        return "";
    }

    private boolean looksLikeComponentDebug(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return clean.contains("siblings=[")
                || clean.contains("translation{")
                || clean.contains("literal@")
                || clean.contains("literal{");
    }

    private String extractComponentDebugValue(String raw, String marker) {
        int start = raw == null ? -1 : raw.indexOf(marker);
        if (start < 0) {
            return "";
        }
        return extractComponentDebugValueAt(raw, start + marker.length());
    }

    /**
     * A value that starts with a quote runs to the next identical quote, with no escape handling,
     * or to the end of the string if the quote is unclosed. An unquoted value stops at ',', '}' or
     * ']'. For example, "key='a.b', args=[]" gives "a.b". The argument raw must be non-null.
     */
    private String extractComponentDebugValueAt(String raw, int start) {
        if (start >= raw.length()) {
            return "";
        }
        char quote = raw.charAt(start);
        int valueStart = quote == '\'' || quote == '"' ? start + 1 : start;
        int end = valueStart;
        while (end < raw.length()) {
            char ch = raw.charAt(end);
            if (quote == '\'' || quote == '"') {
                if (ch == quote) {
                    break;
                }
            } else if (ch == ',' || ch == '}' || ch == ']') {
                break;
            }
            end++;
        }
        return raw.substring(valueStart, end).trim();
    }

    private String ftbQuestTitle(String rawId) {
        String id = cleanFtbQuestId(rawId);
        if (id.isBlank()) {
            // Text with no hex id is returned unchanged. A known id shows its title, or the id
            // when the title is blank. An unknown id shows its normalised form.
            return rawId == null ? "" : rawId;
        }
        for (FtbQuestEntry entry : ftbQuestEntries()) {
            if (id.equals(entry.id)) {
                return firstNonBlank(entry.title, id);
            }
        }
        return id;
    }

    private String cleanFtbQuestId(String raw) {
        String id = raw == null ? "" : raw.trim();
        if (id.isBlank()) {
            return "";
        }
        Matcher matcher = FTB_HEX_ID_PATTERN.matcher(id);
        if (!matcher.find()) {
            return "";
        }
        String clean = matcher.group().toUpperCase(Locale.ROOT);
        // Normalises to 16 uppercase digits, left-padded with zeros. For example, "1a2b3c4d"
        // becomes "000000001A2B3C4D", so ids read in different forms compare equal.
        return clean.length() < 16 ? String.format(Locale.ROOT, "%16s", clean).replace(' ', '0') : clean;
    }

    private String cleanDisplayText(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return "";
        }
        // Removes § formatting codes, meaning colours 0-9/a-f plus k-o and r, in either case.
        value = value.replaceAll("(?i)\\x{00A7}[0-9A-FK-OR]", "").trim();
        // Only one surrounding pair of braces is removed.
        if (value.length() >= 2 && value.startsWith("{") && value.endsWith("}")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return firstNonBlank(translateDisplayKey(value), value);
    }

    private String translateDisplayKey(String key) {
        // Only dotted strings with no spaces are treated as keys.
        if (key == null || key.isBlank() || key.indexOf('.') < 0 || key.indexOf(' ') >= 0) {
            return "";
        }
        String translated = Component.translatable(key).getString().trim();
        // A result equal to the key means no translation exists. In that case "" is returned, so
        // callers fall back to the original value.
        return translated.isBlank() || translated.equals(key) ? "" : translated;
    }

    private boolean looksLikeTranslationKey(String value) {
        String clean = value == null ? "" : value.trim();
        return !clean.isBlank() && clean.indexOf('.') >= 0 && clean.indexOf(' ') < 0;
    }

    private String[] shopIds(String key) {
        // The list is requested again on every call until serverShopIds holds entries. Until then,
        // EditorValueProvider works from the local game directory and the current value.
        if (serverShopIds.length == 0) {
            jsonPipeline.requestList("npc_shop");
        }
        return EditorValueProvider.shopIds(gameDirectory(), true, serverShopIds, currentSelectValue(key));
    }

    private String[] teleporterIds(String key) {
        if (serverTeleporterIds.length == 0) {
            jsonPipeline.requestList("teleporter_set");
        }
        return EditorValueProvider.teleporterIds(serverTeleporterIds, currentSelectValue(key));
    }

    private String[] addonServerJsonIds(String key) {
        DialogueActionJsonPicker picker = addonJsonPicker(key);
        if (picker == null) {
            return new String[0];
        }
        List<String> cached = ClientServerJsonListCache.get(picker.serverJsonKind());
        if (cached == null) {
            // Set.add returns false for a kind already requested, so each addon kind is requested
            // at most once per screen. An empty list is shown until the cache is filled.
            if (requestedAddonJsonKinds.add(picker.serverJsonKind())) {
                jsonPipeline.requestList(picker.serverJsonKind());
            }
            cached = List.of();
        }
        return EditorValueProvider.serverJsonIds(cached.toArray(new String[0]), currentSelectValue(key), picker.defaultValue());
    }

    private DialogueActionJsonPicker addonJsonPicker(String key) {
        String type;
        if ("route.addonJson".equals(key)) {
            JsonObject route = selectedRoute();
            type = route == null ? "" : DialogueDocument.string(route, "actionType", "");
        } else if ("action.addonJson".equals(key)) {
            JsonObject action = selectedAction();
            type = action == null ? "" : DialogueDocument.string(action, "type", "");
        } else {
            return null;
        }
        return DialogueActionJsonPickerRegistry.find(type).orElse(null);
    }

    private boolean isAddonJsonSelectKey(String key) {
        return "route.addonJson".equals(key) || "action.addonJson".equals(key);
    }

    private String[] soundAssetIds() {
        // The catalog is static, so it is built once and shared by every editor screen. Sounds
        // registered later are not added.
        if (soundAssetCatalogReady) {
            return cachedSoundAssetIds;
        }
        Set<String> ids = new LinkedHashSet<>();
        // The default sound is always present, so the list is never empty even if both sources
        // fail.
        ids.add("minecraft:block.note_block.pling");
        addRegistrySoundIds(ids);
        addSoundManagerAvailableSoundIds(ids);
        List<String> sorted = new ArrayList<>(ids);
        Collections.sort(sorted);
        cachedSoundAssetIds = sorted.toArray(new String[0]);
        cachedSoundNamespaces = soundNamespaceArray(cachedSoundAssetIds);
        soundAssetCatalogReady = true;
        return cachedSoundAssetIds;
    }

    private boolean isSoundSelectKey(String key) {
        return "textSound.id".equals(key) || "choiceSound.soundId".equals(key);
    }

    private void addRegistrySoundIds(Set<String> ids) {
        try {
            for (ResourceLocation id : BuiltInRegistries.SOUND_EVENT.keySet()) {
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    private void addSoundManagerAvailableSoundIds(Set<String> ids) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            SoundManager manager = minecraft == null ? null : minecraft.getSoundManager();
            if (manager == null) {
                return;
            }
            for (ResourceLocation id : manager.getAvailableSounds()) {
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    private String field(String key) {
        EditBox box = boxes.get(key);
        if (box != null) {
            // Single-line values are trimmed; multiline values are returned as typed.
            return getBoxValue(box).trim();
        }
        MultiLineEditBox multiline = multilineBoxes.get(key);
        return multiline == null ? "" : getMultilineValue(multiline);
    }

    private String fieldOr(String key, String fallback) {
        // The fallback is used only when no box exists for the key. An existing empty box gives
        // "".
        return !boxes.containsKey(key) && !multilineBoxes.containsKey(key) ? fallback : field(key);
    }

    private String countLabel(int index, int count) {
        // The count is shown 1-based after clamping, with "0/0" for an empty list.
        return count == 0 ? "0/0" : clampIndex(index, count) + 1 + "/" + count;
    }

    private String localizedNodeText(JsonObject current, String fallback) {
        String text = DialogueDocument.string(current, "text", fallback);
        if (DialogueDocument.bool(current, "textTranslationKey", false)) {
            text = translateKey(text);
        }
        // A blank text, including one whose key translates to blank, falls back.
        return text.isBlank() ? fallback : text;
    }

    private String localizedChoiceLabel(JsonObject choice, int index, String fallback) {
        String label = DialogueDocument.string(choice, "label", fallback);
        if (DialogueDocument.bool(choice, "labelTranslationKey", false)) {
            label = translateKey(label);
        }
        // When the fallback is null, the label is numbered from 1, so index 0 becomes "Choice 1".
        return !label.isBlank() ? label : fallback == null ? "Choice " + (index + 1) : fallback;
    }

    private static String translateKey(String key) {
        String clean = key == null ? "" : key.trim();
        if (clean.isBlank()) {
            return "";
        }
        String translated = Component.translatable(clean).getString();
        // Unlike translateDisplayKey, this returns the trimmed key itself when the translation is
        // blank.
        return translated == null || translated.isBlank() ? clean : translated;
    }

    private static String componentString(Object component) {
        if (component == null) {
            return "";
        }
        if (component instanceof Component text) {
            return text.getString();
        }
        return String.valueOf(component);
    }

    private String blueprintDetail(JsonObject node) {
        JsonArray routes = DialogueDocument.array(node, "routes");
        JsonArray choices = DialogueDocument.array(node, "choice");
        StringBuilder builder = new StringBuilder();
        // Start nodes summarise their routes and the first route's goto. Other nodes summarise
        // their choices and the first goto action found across all of them.
        if ("start".equals(nodeType(node))) {
            builder.append(routes.size()).append(" routes");
            if (routes.size() > 0 && routes.get(0).isJsonObject()) {
                builder.append(" -> ").append(DialogueDocument.string(routes.get(0).getAsJsonObject(), "goto", ""));
            }
        } else {
            builder.append(choices.size()).append(" choices");
            String target = firstChoiceTarget(choices);
            if (!target.isBlank()) {
                builder.append(" -> ").append(target);
            }
        }
        return builder.toString();
    }

    private String firstChoiceTarget(JsonArray choices) {
        // Choices and actions are scanned in document order, skipping non-object entries. The
        // first "goto" action found wins.
        for (JsonElement choiceElement : choices) {
            if (!choiceElement.isJsonObject()) {
                continue;
            }
            JsonArray actions = DialogueDocument.array(choiceElement.getAsJsonObject(), "actions");
            for (JsonElement actionElement : actions) {
                if (!actionElement.isJsonObject()) {
                    continue;
                }
                JsonObject action = actionElement.getAsJsonObject();
                if ("goto".equals(DialogueDocument.string(action, "type", ""))) {
                    return DialogueDocument.string(action, "value", "");
                }
            }
        }
        return "";
    }

    @Environment(EnvType.CLIENT)
    private static final class FtbQuestEntry {
        final String id;
        final String title;

        FtbQuestEntry(String id, String title) {
            // Nulls become "" so that display and the sort never see null.
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
        }

        String display() {
            // The result is "Title [ID]", or just the id when there is no title.
            return title.isBlank() ? id : title + " [" + id + "]";
        }
    }

}
