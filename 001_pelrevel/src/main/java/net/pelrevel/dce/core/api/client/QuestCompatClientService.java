package net.pelrevel.dce.core.api.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.compat.QuestCompatService;
import net.pelrevel.dce.core.client.ClientFtbQuestAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Client side of the FTB Quests bridge: whether the mod is present, the quests the client knows
 * (from the quest file the server synced) and the quest picker the editors open. Everything is
 * read reflectively, so nothing here needs the mod on the class path.
 */
@Environment(EnvType.CLIENT)
public final class QuestCompatClientService {
    private QuestCompatClientService() {
    }

    public static boolean isLoaded() {
        return QuestCompatService.isLoaded();
    }

    /**
     * Opens the modal quest picker over the parent. The chosen id goes to onSelect; the picker
     * returns to the parent on apply or cancel.
     */
    public static void openQuestPicker(Screen parent, String selectedId, Consumer<String> onSelect) {
        Minecraft.getInstance().setScreen(new QuestCompatPickerScreen(parent, selectedId, onSelect));
    }

    /**
     * A snapshot of the client's quests, each with its chapter as context. The state tells the
     * picker which empty message fits: the mod missing, the quest file not yet synced, or a file
     * without quests.
     */
    public static Catalog catalog() {
        if (!isLoaded()) {
            return new Catalog(CatalogState.MOD_NOT_LOADED, List.of());
        }
        Object file = ClientFtbQuestAccess.questFile();
        if (file == null) {
            return new Catalog(CatalogState.SYNC_UNAVAILABLE, List.of());
        }
        Map<String, QuestEntry> entries = new LinkedHashMap<>();
        try {
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Object all = file.getClass().getMethod("getAllObjects").invoke(file);
            if (all instanceof Iterable<?> iterable) {
                for (Object object : iterable) {
                    if (!questClass.isInstance(object)) continue;
                    String id = objectId(object);
                    // The first quest seen for an id is kept.
                    if (id.isBlank() || entries.containsKey(id)) continue;
                    Object chapter = invoke(object, "getChapter");
                    entries.put(id, new QuestEntry(id, firstNonBlank(title(object), id), title(chapter)));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return new Catalog(CatalogState.SYNC_UNAVAILABLE, List.of());
        }
        List<QuestEntry> list = List.copyOf(entries.values());
        return new Catalog(list.isEmpty() ? CatalogState.EMPTY : CatalogState.READY, list);
    }

    /**
     * The entries matching the query in the given mode, in catalog order, at most limit of them.
     * A blank query matches everything.
     */
    public static List<QuestEntry> filter(List<QuestEntry> entries, String query, SearchMode mode, int limit) {
        List<QuestEntry> out = new ArrayList<>();
        for (QuestEntry entry : entries) {
            if (out.size() >= limit) break;
            if (matches(entry.id(), entry.displayName(), query, mode)) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * Name mode matches a case-insensitive substring of the display name; id mode matches a
     * substring of the hex id, ignoring case and a leading "0x".
     */
    public static boolean matches(String id, String displayName, String query, SearchMode mode) {
        String clean = query.trim().toLowerCase(Locale.ROOT);
        if (clean.isEmpty()) {
            return true;
        }
        if (mode == SearchMode.ID) {
            if (clean.startsWith("0x")) clean = clean.substring(2);
            return id.toLowerCase(Locale.ROOT).contains(clean);
        }
        return displayName.toLowerCase(Locale.ROOT).contains(clean);
    }

    /** Ids are the 16-digit upper-case hex form FTB Quests shows, which is also what the server side parses. */
    private static String objectId(Object object) {
        Object id = invoke(object, "getId");
        if (id == null) id = field(object, "id");
        if (id instanceof Number number) {
            return String.format(Locale.ROOT, "%016X", number.longValue());
        }
        return id == null ? "" : String.valueOf(id).trim().toUpperCase(Locale.ROOT);
    }

    private static String title(Object object) {
        if (object == null) return "";
        for (String name : new String[]{"getTitle", "getRawTitle"}) {
            Object value = invoke(object, name);
            String text = value instanceof Component component ? component.getString()
                    : value == null ? "" : String.valueOf(value);
            if (!text.isBlank()) return text.trim();
        }
        return "";
    }

    private static Object invoke(Object target, String name) {
        if (target == null) return null;
        try {
            Method method = target.getClass().getMethod(name);
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static Object field(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                // Keep looking in the superclass.
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    private static String firstNonBlank(String first, String second) {
        return first == null || first.isBlank() ? second : first;
    }

    @Environment(EnvType.CLIENT)
    public enum CatalogState { READY, EMPTY, MOD_NOT_LOADED, SYNC_UNAVAILABLE }

    @Environment(EnvType.CLIENT)
    public record Catalog(CatalogState state, List<QuestEntry> entries) {
    }

    /** A quest as the picker lists it: hex id, title, and the chapter it belongs to (may be blank). */
    @Environment(EnvType.CLIENT)
    public record QuestEntry(String id, String displayName, String contextLabel) {
    }

    @Environment(EnvType.CLIENT)
    public enum SearchMode {
        NAME, ID;

        /** The picker's mode button cycles through the modes. */
        public SearchMode next() {
            return this == NAME ? ID : NAME;
        }
    }
}
