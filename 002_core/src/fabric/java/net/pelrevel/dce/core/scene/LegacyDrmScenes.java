/*
 * Bridges scene lookups to the optional legacy DRM API by reflection. The Link holder resolves
 * three static methods the first time it is touched, and any of them is null when the API is
 * absent or the lookup fails. invoke turns a null method or any call failure into null. The public
 * methods then turn null or unexpected results into false, an empty Optional or an empty list, so
 * callers never see a reflection error.
 */
package net.pelrevel.dce.core.scene;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.pelrevel.dce.core.DochiGameEditorFabric;
import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.class_3222;

final class LegacyDrmScenes {
    private LegacyDrmScenes() {}

    static boolean active(class_3222 player) {
        // Boolean.TRUE.equals makes a null result, from a missing method or a failed call, count
        // as not active.
        return Boolean.TRUE.equals(invoke(Link.ACTIVE, player));
    }

    static Optional<SceneEventRegistry.Handler> find(String id) {
        Object found = invoke(Link.FIND, id);
        // The pattern check rejects null and any result that is not an Optional.
        if (!(found instanceof Optional<?> optional) || optional.isEmpty()) return Optional.empty();
        try {
            // convert adapts the foreign handler object to the local Handler interface; if that
            // fails, the failure is logged and the event counts as unavailable.
            return Optional.of((SceneEventRegistry.Handler) LegacyDrmApi.convert(optional.get(),
                    SceneEventRegistry.Handler.class));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            DochiGameEditorFabric.LOGGER.warn("DRM scene event unavailable for {}", id, failure);
            return Optional.empty();
        }
    }

    static List<String> ids() {
        Object result = invoke(Link.IDS);
        if (!(result instanceof List<?> values)) return List.of();
        // Entries that are not strings are dropped without notice.
        return values.stream().filter(String.class::isInstance).map(String.class::cast).toList();
    }

    /**
     * Java initialises this holder only on first access, so each lookup runs once and a null
     * result is kept for good, with no retry.
     */
    private static final class Link {
        static final Method ACTIVE = method("scene.SceneService", "active", class_3222.class);
        static final Method FIND = method("scene.SceneEventRegistry", "find", String.class);
        static final Method IDS = method("scene.SceneEventRegistry", "ids");
    }

    private static Method method(String owner, String name, Class<?>... signature) {
        // Returning null instead of throwing keeps Link's class initialisation from failing.
        if (!LegacyDrmApi.available()) return null;
        try {
            return LegacyDrmApi.type(owner).getMethod(name, signature);
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return null;
        }
    }

    private static Object invoke(Method method, Object... args) {
        if (method == null) return null;
        try {
            // The receiver is null because the linked methods are static.
            return method.invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            DochiGameEditorFabric.LOGGER.warn("DRM scene API {} failed", method.getName(), failure);
            return null;
        }
    }
}
