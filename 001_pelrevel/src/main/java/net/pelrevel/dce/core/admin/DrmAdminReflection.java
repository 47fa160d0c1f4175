/*
 * Memoizes reflective lookups. type() resolves class names through this class's loader, and find()
 * and require() resolve public methods per class. Both caches store failures as empty Optionals,
 * so a missing class or method is probed only once. ClassValue lets each method map be released
 * along with its class.
 */
package net.pelrevel.dce.core.admin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Caches class and public method lookups, including misses. */
final class DrmAdminReflection {
    private static final ClassValue<ConcurrentHashMap<Key, Optional<Method>>> METHODS =
            new ClassValue<>() {
                @Override
                protected ConcurrentHashMap<Key, Optional<Method>> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };
    private static final ConcurrentHashMap<String, Optional<Class<?>>> TYPES =
            new ConcurrentHashMap<>();

    private DrmAdminReflection() {}

    static Class<?> type(String name) throws ClassNotFoundException {
        return TYPES.computeIfAbsent(name, key -> {
            try {
                // Passing false skips static initializers, and a class that fails to link is
                // cached as missing and later reported as ClassNotFoundException.
                return Optional.of(Class.forName(key, false, DrmAdminReflection.class.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError exception) {
                return Optional.empty();
            }
        }).orElseThrow(() -> new ClassNotFoundException(name));
    }

    static Method find(Class<?> type, String name, Class<?>... parameters) {
        // The key pairs the name with the parameter types, so overloads are cached separately;
        // List.of rejects null parameter entries.
        Key key = new Key(name, List.of(parameters));
        return METHODS.get(type).computeIfAbsent(key, ignored -> {
            try { return Optional.of(type.getMethod(name, parameters)); }
            catch (NoSuchMethodException | SecurityException exception) { return Optional.empty(); }
        }).orElse(null);
    }

    static Method require(Class<?> type, String name, Class<?>... parameters) throws NoSuchMethodException {
        Method method = find(type, name, parameters);
        if (method == null) throw new NoSuchMethodException(type.getName() + "." + name);
        return method;
    }

    private record Key(String name, List<Class<?>> parameters) {}
}
