/*
 * Reads CustomNPCs faction data through reflection and returns empty results instead of failing
 * whenever the mod is absent or a reflective step throws. factions() reads the factions map held
 * by the controller's static instance. recordedPoints() reads the points map inside a player's
 * data. faction() reads an entity's faction field. All three turn raw faction objects into
 * FactionDefinition through definition(), which tries a public no-arg getter first and then a
 * field found by walking up the class hierarchy.
 */
package net.pelrevel.dce.core.faction;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.pelrevel.dce.core.DochiPlatform;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.server.level.ServerPlayer;

/**
 * Optional CustomNPCs reader. It resolves the mod controller lazily through reflection,
 * so this class stays loadable when CustomNPCs is absent.
 */
public final class CustomNpcFactionAdapter {
    private static final String CUSTOM_NPCS_MOD_ID = "customnpcs";

    private CustomNpcFactionAdapter() {}

    /**
     * Checks that the mod is loaded before touching its class. Passing false to Class.forName
     * keeps the controller's static initializers from running. A missing class or any linkage
     * error yields false.
     */
    public static boolean available() {
        try {
            return DochiPlatform.isModLoaded(CUSTOM_NPCS_MOD_ID)
                    && Class.forName("noppes.npcs.controllers.FactionController", false, CustomNpcFactionAdapter.class.getClassLoader()) != null;
        } catch (LinkageError | ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Every call checks availability again and reads the live controller, so the result reflects
     * current CustomNPCs state. Factions that definition() rejects are dropped.
     */
    public static List<FactionDefinition> factions() {
        if (!available()) return List.of();
        List<FactionDefinition> result = new ArrayList<>();
        try {
            Class<?> controllerClass = Class.forName("noppes.npcs.controllers.FactionController");
            // If the static field is missing, staticField returns null and fieldValue(null, ...)
            // returns null. The instanceof check then fails and the method returns an empty list.
            Object controller = staticField(controllerClass, "instance");
            Object values = fieldValue(controller, "factions");
            if (values instanceof Map<?, ?> map) {
                for (Object faction : map.values()) {
                    FactionDefinition definition = definition(faction);
                    if (definition != null) result.add(definition);
                }
            }
        } catch (LinkageError | ReflectiveOperationException | RuntimeException ignored) {
            return List.of();
        }
        // Orders by id, then by name ignoring case, so ids 3 and 1 come out as 1 then 3.
        result.sort(Comparator.comparingInt(FactionDefinition::id).thenComparing(FactionDefinition::name, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(result);
    }

    /**
     * Maps faction id to the player's recorded points. Entries with a key or value that is not a
     * Number are skipped. Numbers are narrowed with intValue, so a long value wider than an int is
     * truncated.
     */
    public static Map<Integer, Integer> recordedPoints(ServerPlayer player) {
        if (player == null || !available()) return Map.of();
        Map<Integer, Integer> result = new LinkedHashMap<>();
        try {
            Class<?> playerDataClass = Class.forName("noppes.npcs.controllers.data.PlayerData");
            // The static get(Player) is invoked with a null receiver; ServerPlayer is passed as a
            // Player.
            Object playerData = playerDataClass.getMethod("get", Player.class).invoke(null, player);
            Object factionData = fieldValue(playerData, "factionData");
            // The name factionData is read twice: first on the player data, then on the object
            // stored there, which holds the id-to-points map.
            Object points = fieldValue(factionData, "factionData");
            if (points instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    if (entry.getKey() instanceof Number id && entry.getValue() instanceof Number value) {
                        result.put(id.intValue(), value.intValue());
                    }
                }
            }
        } catch (LinkageError | ReflectiveOperationException | RuntimeException ignored) {
            return Map.of();
        }
        return Map.copyOf(result);
    }

    /**
     * The catch omits ReflectiveOperationException because fieldValue already swallows it and
     * returns null, which definition() maps to null.
     */
    public static FactionDefinition faction(LivingEntity npc) {
        if (npc == null || !available()) return null;
        try {
            return definition(fieldValue(npc, "faction"));
        } catch (LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Any id below zero, including the -1 fallback used when no id can be read, rejects the
     * faction. Other fallbacks are "Faction <id>" for the name, 0xFFFFFF for the color and 0 for
     * point values. neutralPoints and friendlyPoints pass an empty getter, so they are read only
     * from fields.
     */
    private static FactionDefinition definition(Object faction) {
        if (faction == null) return null;
        int id = intValue(faction, "getId", "id", -1);
        if (id < 0) return null;
        return new FactionDefinition(
                id,
                stringValue(faction, "getName", "name", "Faction " + id),
                intValue(faction, "getColor", "color", 0xFFFFFF),
                intValue(faction, "getDefaultPoints", "defaultPoints", 0),
                intValue(faction, "", "neutralPoints", 0),
                intValue(faction, "", "friendlyPoints", 0),
                boolValue(faction, "getIsHidden", "hideFaction", false)
        );
    }

    /**
     * Falls back when the value is null or not a Number, for example a String "5".
     */
    private static int intValue(Object target, String getter, String field, int fallback) {
        Object value = value(target, getter, field);
        return value instanceof Number number ? number.intValue() : fallback;
    }

    private static boolean boolValue(Object target, String getter, String field, boolean fallback) {
        Object value = value(target, getter, field);
        return value instanceof Boolean bool ? bool : fallback;
    }

    private static String stringValue(Object target, String getter, String field, String fallback) {
        Object value = value(target, getter, field);
        // A null or blank value gives the fallback; any other object is rendered with toString().
        return value == null || value.toString().isBlank() ? fallback : value.toString();
    }

    /**
     * getMethod only sees public methods, inherited ones included. When the getter is missing or
     * throws, the exception is swallowed and the field is tried instead.
     */
    private static Object value(Object target, String getter, String field) {
        if (target == null) return null;
        if (getter != null && !getter.isBlank()) {
            try {
                Method method = target.getClass().getMethod(getter);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return fieldValue(target, field);
    }

    private static Object staticField(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = findField(type, name);
        return field == null ? null : field.get(null);
    }

    /**
     * A blank name returns null without a lookup. Access failures also give null, so callers
     * cannot tell a missing field from a null value.
     */
    private static Object fieldValue(Object target, String name) {
        if (target == null || name == null || name.isBlank()) return null;
        try {
            Field field = findField(target.getClass(), name);
            return field == null ? null : field.get(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * getDeclaredField sees private fields but only on one class, so the loop climbs superclasses
     * until Object's parent is null. A runtime failure from setAccessible stops the search at once
     * and returns null instead of trying further superclasses.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    public record FactionDefinition(int id, String name, int color,
                                    int defaultPoints, int neutralPoints, int friendlyPoints,
                                    boolean hidden) {
        public FactionDefinition {
            // A blank or null name is replaced using the id, for example id 7 becomes "Faction 7".
            name = name == null || name.isBlank() ? "Faction " + id : name;
        }

        /**
         * Uses id -1, which definition() treats as "no faction".
         */
        public static FactionDefinition empty() {
            return new FactionDefinition(-1, "Faction", 0xFFFFFF, 0, 0, 0, false);
        }
    }
}
