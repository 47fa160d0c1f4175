package net.pelrevel.dce.core.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BiPredicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Reflection the NPC basic editor uses to dress its preview entity. The preview is a CustomNPCs
 * entity whose fields and setters live in several superclasses and are not public, so lookups
 * walk the class hierarchy and open what they find.
 */
@Environment(EnvType.CLIENT)
final class NpcPreviewReflection {
    private NpcPreviewReflection() {
    }

    /** The first field of that name from the class upwards, made accessible; null when there is none. */
    static Field field(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // Keep looking in the superclass.
            } catch (RuntimeException inaccessible) {
                return null;
            }
        }
        return null;
    }

    /**
     * The first method of that name and arity, from the class upwards, whose parameters the
     * caller's matcher accepts for the arguments (the caller converts the values afterwards);
     * null when none fits.
     */
    static Method compatible(Class<?> type, String name, Object[] args, BiPredicate<Class<?>[], Object[]> matcher) {
        Object[] safeArgs = args == null ? new Object[0] : args;
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != safeArgs.length) {
                    continue;
                }
                if (matcher != null && !matcher.test(method.getParameterTypes(), safeArgs)) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    return method;
                } catch (RuntimeException inaccessible) {
                    // Try the next candidate.
                }
            }
        }
        return null;
    }
}
