/*
 * Reads faction data by reflection from a class named noppes.npcs.controllers.FactionController.
 * It takes that class's static instance field, then that object's factions map, and turns each map
 * value into an id and a name. Any reflective or runtime failure ends the scan silently and keeps
 * the entries collected so far. The result is sorted by id, then by case-insensitive name, and
 * returned as an unmodifiable list.
 */
package net.pelrevel.dce.core.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
final class CustomNpcFactionCatalog {
    private CustomNpcFactionCatalog() {}

    static List<Entry> entries() {
        List<Entry> entries = new ArrayList<>();
        try {
            Class<?> controllerClass = Class.forName("noppes.npcs.controllers.FactionController");
            // When the instance field holds null, readField gets a null class and throws
            // NoSuchFieldException. The catch below turns that into an empty list.
            Object controller = readField(null, controllerClass, "instance");
            Object factions = readField(controller, controller == null ? null : controller.getClass(), "factions");
            if (factions instanceof Map<?, ?> map) {
                for (Object faction : map.values()) {
                    int id = intValue(faction, "getId", "id", 0);
                    String name = stringValue(faction, "getName", "name");
                    // Blank names are replaced; for example, id 3 gives "Faction 3".
                    entries.add(new Entry(id, name.isBlank() ? "Faction " + id : name));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        // Sorting also runs after a failure, so partial results come back ordered.
        entries.sort(Comparator.comparingInt(Entry::id).thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(entries);
    }

    /**
     * The no-arg method is tried first. The field is read only when the method is missing or
     * returns null. Numbers are truncated by intValue, and other values are parsed as decimal
     * strings, so "12" gives 12. An unparseable value or a missing field gives the fallback.
     */
    private static int intValue(Object target, String methodName, String fieldName, int fallback) {
        Object value = invoke(target, methodName);
        if (value == null && target != null) {
            try {
                value = readField(target, target.getClass(), fieldName);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return fallback;
            }
        }
        if (value instanceof Number number) return number.intValue();
        try {
            return value == null ? fallback : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * The lookup order matches intValue, with the method first and then the field. A field that
     * cannot be read gives "".
     */
    private static String stringValue(Object target, String methodName, String fieldName) {
        Object value = invoke(target, methodName);
        if (value == null && target != null) {
            try {
                value = readField(target, target.getClass(), fieldName);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return "";
            }
        }
        // Component values are read with getString(). Every result is trimmed.
        if (value instanceof Component component) return component.getString().trim();
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * The search runs through declared methods up the superclass chain, so private and inherited
     * methods are found. An invocation failure returns null at once instead of trying
     * superclasses.
     */
    private static Object invoke(Object target, String methodName) {
        if (target == null) return null;
        Class<?> current = target.getClass();
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Unlike invoke, this throws NoSuchFieldException when no class in the chain declares the
     * field. Access errors also propagate to callers, which catch them.
     */
    private static Object readField(Object target, Class<?> type, String fieldName) throws ReflectiveOperationException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    @Environment(EnvType.CLIENT)
    record Entry(int id, String name) {
        /**
         * Names are made non-null and trimmed here, so the case-insensitive sort never meets null.
         */
        Entry {
            name = name == null ? "" : name.trim();
        }
    }
}
