/*
 * Reaches an optional external scene API through reflection and turns every missing method or
 * failed call into a neutral answer: false, an empty Optional or an empty list. The nested Link
 * class looks up the three static methods, and active, find and ids call them through invoke.
 * Lookup happens in method, which gives null when LegacyDrmApi reports the API unavailable or the
 * type or method cannot be found. invoke treats a null method as a null result, so callers only
 * have to handle null.
 */
package net.pelrevel.dce.core.scene;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.pelrevel.dce.core.DochiGameEditorFabric;
import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.server.level.ServerPlayer;

/** Optional reflective bridge to the DRM scene API. */
final class LegacyDrmScenes {
    private LegacyDrmScenes() {}

    /**
     * Holder class: by Java's class initialization rules these fields are resolved the first time
     * Link is touched, not when LegacyDrmScenes loads. A field that resolves to null stays null
     * from then on.
     */
    private static final class Link {
        static final Method ACTIVE =
                method("scene.SceneService", "active", ServerPlayer.class);
        static final Method FIND =
                method("scene.SceneEventRegistry", "find", String.class);
        static final Method IDS =
                method("scene.SceneEventRegistry", "ids");
    }

    static boolean active(ServerPlayer player) {
        // Boolean.TRUE.equals turns a null result or a non-Boolean result into false.
        return Boolean.TRUE.equals(invoke(Link.ACTIVE, player));
    }

    static Optional<SceneEventRegistry.Handler> find(String type) {
        Object raw = invoke(Link.FIND, type);
        // A null result from a failed call, any non-Optional value and an empty Optional all give
        // empty here.
        if (!(raw instanceof Optional<?> optional) || optional.isEmpty())
            return Optional.empty();
        try {
            // The foreign handler object is adapted to this package's Handler type by
            // LegacyDrmApi.convert. If that fails, the failure is logged with the event type and
            // the handler is reported as absent.
            return Optional.of((SceneEventRegistry.Handler) LegacyDrmApi.convert(
                    optional.get(),
                    SceneEventRegistry.Handler.class));
        } catch (ReflectiveOperationException
                 | RuntimeException
                 | LinkageError failure) {
            DochiGameEditorFabric.LOGGER.warn(
                    "DRM scene event unavailable for {}",
                    type,
                    failure);
            return Optional.empty();
        }
    }

    static List<String> ids() {
        Object raw = invoke(Link.IDS);
        // A non-list result gives an empty list. Elements that are not Strings are silently
        // dropped.
        if (!(raw instanceof List<?> values)) return List.of();
        return values.stream()
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .toList();
    }

    private static Method method(
            String owner,
            String name,
            Class<?>... parameters) {
        // Returning null instead of throwing keeps Link's initialization from failing.
        if (!LegacyDrmApi.available()) return null;
        try {
            return LegacyDrmApi.type(owner).getMethod(name, parameters);
        } catch (ReflectiveOperationException | LinkageError missing) {
            return null;
        }
    }

    private static Object invoke(Method method, Object... arguments) {
        if (method == null) return null;
        try {
            // The receiver is null because all three targets are called as static methods.
            return method.invoke(null, arguments);
        } catch (ReflectiveOperationException
                 | RuntimeException
                 | LinkageError failure) {
            DochiGameEditorFabric.LOGGER.warn(
                    "DRM scene API {} failed",
                    method.getName(),
                    failure);
            return null;
        }
    }
}
