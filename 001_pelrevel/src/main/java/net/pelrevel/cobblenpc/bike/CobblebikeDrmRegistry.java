/*
 * Registers an editor descriptor with an optional external editor API, reached only by reflection.
 * It copies id, title, sort order and the NPC-target flag into that API's own descriptor type.
 * registered() reports true only after a register call succeeds.
 */
package net.pelrevel.cobblenpc.bike;

import com.mojang.logging.LogUtils;

import net.pelrevel.dce.core.api.EditorDescriptor;

import org.slf4j.Logger;

/** Reflective bridge that registers Cobblebike as an optional DRM editor facet. */
public final class CobblebikeDrmRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static boolean registered;

    private CobblebikeDrmRegistry() {
    }

    public static void register(EditorDescriptor descriptor) {
        try {
            // ClassNotFoundException must be caught before the broader
            // ReflectiveOperationException it extends. That way a missing API stays silent, while
            // a present but incompatible one is logged.
            Class<?> type = Class.forName("net.dochi.gameeditor.api.EditorDescriptor");
            Class<?> registry = Class.forName("net.dochi.gameeditor.api.DochiEditorRegistry");
            Object drm = type.getConstructor(String.class, String.class, int.class, boolean.class).newInstance(
                    descriptor.id(), descriptor.title(), descriptor.sortOrder(), descriptor.requiresNpcTarget());
            registry.getMethod("register", type).invoke(null, drm);
            registered = true;
        } catch (ClassNotFoundException absentOptionalDrm) {
            // DRM is optional; without it there is nothing to register.
        } catch (ReflectiveOperationException | LinkageError incompatibleDrm) {
            LOGGER.warn("DRM editor descriptor API is unavailable for Cobblebike", incompatibleDrm);
        }
    }

    public static boolean registered() {
        return registered;
    }
}
