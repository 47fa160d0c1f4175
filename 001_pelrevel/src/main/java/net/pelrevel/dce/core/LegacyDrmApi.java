/*
 * Lets local types and their counterparts on the DRM side call each other through reflection.
 * publish maps the owner and parameter types to find a static DRM method, converts each argument
 * with convert and invokes it, reporting any failure as false. convert crosses values between the
 * two sides: collections and Optional element by element, enums by name, dialogue documents
 * through JSON, pixel data through a cached copy, records component by component, and interfaces
 * through a proxy that converts arguments and results in both directions.
 */
package net.pelrevel.dce.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Reflective bridge between types under net.pelrevel.dce.core and their same-named counterparts under
 * net.dochi.gameeditor. Classes are mapped by swapping the package prefix.
 */
public final class LegacyDrmApi {
    private static final String DCE = "net.pelrevel.dce.core.";
    private static final String DRM = "net.dochi.gameeditor.";
    /**
     * Caches converted pixel snapshots keyed by source object, held weakly so an entry can go once
     * its source is collected; touched only inside the synchronized convertPixels.
     */
    private static final WeakHashMap<Object, Object> PIXEL_SNAPSHOTS = new WeakHashMap<>();

    private LegacyDrmApi() {}
    public static boolean available() { return DochiPlatform.isModLoaded("dochi_rpg_maker"); }
    /**
     * True for ids with one of these prefixes or equal to the one exact id, e.g.
     * "cobble_npc:guard" or "cobblemon_x"; null is false.
     */
    public static boolean owned(String id) {
        return id != null && (id.startsWith("cobble_npc:")
                || id.startsWith("cobblemon_") || id.startsWith("cobble_npc_") || "dochi_cobblemon_editor".equals(id));
    }
    public static Class<?> type(String name) throws ClassNotFoundException {
        // Loads without running static initializers, so resolving a type does not execute the
        // other side's class setup.
        return Class.forName(DRM + name, false, LegacyDrmApi.class.getClassLoader());
    }
    public static Method method(Class<?> owner, String name, Class<?>... parameters)
            throws ReflectiveOperationException {
        // Parameter types are mapped so that getMethod matches the DRM signature; a missing
        // counterpart class throws ClassNotFoundException rather than falling back.
        Class<?>[] drmParameters = new Class<?>[parameters.length];
        for (int i = 0; i < parameters.length; i++) drmParameters[i] = counterpart(parameters[i], DRM);
        return counterpart(owner, DRM).getMethod(name, drmParameters);
    }
    public static boolean publish(Class<?> owner, String method, Class<?>[] localParameterTypes, Object... arguments) {
        if (!available()) return false;
        try {
            Method target = method(owner, method, localParameterTypes);
            // Generic parameter types let convert see the element types of List, Set and Optional
            // arguments.
            Object[] converted = convertArguments(arguments, target.getGenericParameterTypes());
            target.invoke(null, converted);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            DochiGameEditorFabric.LOGGER.warn("DRM extension {}.{} unavailable", owner.getSimpleName(), method, exception);
            return false;
        }
    }

    /**
     * Swaps the prefix only toward the other side: net.pelrevel.dce.core.X toward DRM becomes
     * net.dochi.gameeditor.X. Any other type, including JDK and game types, is returned as is.
     */
    private static Class<?> counterpart(Class<?> type, String targetApi) throws ClassNotFoundException {
        String name = type.getName();
        if (name.startsWith(DCE) && DRM.equals(targetApi)) return type(name.substring(DCE.length()));
        if (name.startsWith(DRM) && DCE.equals(targetApi)) {
            return Class.forName(DCE + name.substring(DRM.length()), false, LegacyDrmApi.class.getClassLoader());
        }
        return type;
    }

    public static Object[] convertArguments(Object[] arguments, Type[] targets) throws ReflectiveOperationException {
        // The result length follows targets, so extra arguments are dropped; with zero targets the
        // array is never read, so a null array from a no-argument proxy call is accepted.
        Object[] result = new Object[targets.length];
        for (int i = 0; i < targets.length; i++) result[i] = convert(arguments[i], targets[i]);
        return result;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object convert(Object value, Type target) throws ReflectiveOperationException {
        if (value == null) return null;
        // Only the first type argument is read, so a parameterized target other than List, Set or
        // Optional, such as a Map, reaches the final return untouched.
        if (target instanceof ParameterizedType parameterized) {
            Type element = parameterized.getActualTypeArguments()[0];
            if (value instanceof List<?> list && parameterized.getRawType() == List.class) {
                List<Object> converted = new ArrayList<>(list.size());
                for (Object item : list) converted.add(convert(item, element));
                return converted;
            }
            // Sets are copied into a LinkedHashSet, which keeps the source's iteration order.
            if (value instanceof java.util.Set<?> set && parameterized.getRawType() == java.util.Set.class) {
                java.util.Set<Object> converted = new java.util.LinkedHashSet<>();
                for (Object item : set) converted.add(convert(item, element));
                return converted;
            }
            if (value instanceof java.util.Optional<?> optional && parameterized.getRawType() == java.util.Optional.class) {
                // An empty Optional is returned unchanged; a present one whose converted value is
                // null becomes empty.
                return optional.isEmpty() ? optional : java.util.Optional.ofNullable(convert(optional.get(), element));
            }
            return value;
        }
        // Values that already fit pass through, as do primitive targets (boxed ints and booleans)
        // and non-class targets such as type variables.
        if (!(target instanceof Class<?> type) || type.isInstance(value) || type.isPrimitive()) return value;
        // From here on, only types under one of the two prefixes are converted; any other
        // mismatch, e.g. a JDK type, is rejected.
        if (!type.getName().startsWith(DCE) && !type.getName().startsWith(DRM)) {
            throw new IllegalArgumentException("Unexpected DRM argument " + type.getName());
        }
        if (type.isEnum() && value instanceof Enum<?> constant) {
            // Enums are mapped by constant name, so both sides need a constant of the same name or
            // valueOf throws IllegalArgumentException.
            return Enum.valueOf((Class<? extends Enum>) type.asSubclass(Enum.class), constant.name());
        }
        // Documents cross as their enabled flag plus JSON text: a local one is rebuilt through the
        // target's fromJson, and any other is read through its public enabled field and toJson.
        if (type.getSimpleName().equals("DialogueDocument")) {
            if (value instanceof net.pelrevel.dce.core.dialogue.DialogueDocument document) {
                return type.getMethod("fromJson", boolean.class, String.class)
                        .invoke(null, document.enabled, document.toJson());
            }
            boolean enabled = value.getClass().getField("enabled").getBoolean(value);
            String json = (String) value.getClass().getMethod("toJson").invoke(value);
            return net.pelrevel.dce.core.dialogue.DialogueDocument.fromJson(enabled, json);
        }
        if (type == net.pelrevel.dce.core.api.presentation.VisualPresentation.Track.class) {
            // The track is wrapped alone in a presentation JSON built from its json() object, and
            // the first parsed track is returned.
            com.google.gson.JsonObject root = new com.google.gson.JsonObject();
            root.addProperty("durationTicks", 600);
            com.google.gson.JsonArray tracks = new com.google.gson.JsonArray();
            tracks.add((com.google.gson.JsonObject) value.getClass().getMethod("json").invoke(value));
            root.add("tracks", tracks);
            return new net.pelrevel.dce.core.api.presentation.VisualPresentation(root).tracks().getFirst();
        }
        // Checked before the record and interface cases, so a type named TexturePixelData always
        // takes the pixel path.
        if (type.getSimpleName().equals("TexturePixelData")) return convertPixels(value, type);
        if (type.isRecord()) return convertRecord(value, type);
        if (type.isInterface()) return callback(value, type);
        throw new IllegalArgumentException("Unsupported DRM adapter for " + type.getName());
    }

    private static synchronized Object convertPixels(Object value, Class<?> type) throws ReflectiveOperationException {
        Object cached = PIXEL_SNAPSHOTS.get(value);
        if (cached != null) return cached;
        Class<?> source = value.getClass();
        // Size and pixels are read through public width, height and pixel(x, y) methods;
        // dimensions outside 1 to 128 are refused before the array is allocated.
        int width = (int) source.getMethod("width").invoke(value);
        int height = (int) source.getMethod("height").invoke(value);
        if (width < 1 || height < 1 || width > 128 || height > 128) {
            throw new IllegalArgumentException("Invalid DRM pixel snapshot dimensions");
        }
        var accessor = source.getMethod("pixel", int.class, int.class);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major layout: with width 4, pixel (1, 2) lands at index 2 * 4 + 1 = 9.
                pixels[y * width + x] = (int) accessor.invoke(value, x, y);
            }
        }
        Object snapshot = type.getConstructor(int.class, int.class, int[].class)
                .newInstance(width, height, pixels);
        // Later calls with an equal source return this same snapshot without reading the pixels
        // again.
        PIXEL_SNAPSHOTS.put(value, snapshot);
        return snapshot;
    }

    private static Object convertRecord(Object value, Class<?> type) throws ReflectiveOperationException {
        // Rebuilds the record through its canonical constructor, reading each component from a
        // same-named public no-argument method on the source and converting it by the component's
        // generic type.
        RecordComponent[] components = type.getRecordComponents();
        Class<?>[] types = new Class<?>[components.length];
        Object[] values = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            RecordComponent component = components[i];
            types[i] = component.getType();
            try {
                values[i] = convert(value.getClass().getMethod(component.getName()).invoke(value), component.getGenericType());
            } catch (NoSuchMethodException missing) {
                if (component.getName().equals("optional") && type.getSimpleName().equals("Objective")) {
                    values[i] = false;
                } else if (component.getName().equals("spritePolicy")
                        && type.getSimpleName().equals("GuiComponentRenderContext")) {
                    values[i] = null;
                } else {
                    throw missing;
                }
            }
        }
        return type.getConstructor(types).newInstance(values);
    }

    private static Object callback(Object delegate, Class<?> localType) throws ReflectiveOperationException {
        // The delegate lives on the side opposite the proxied interface, so a local interface
        // proxies a DRM delegate and vice versa.
        String delegateApi = localType.getName().startsWith(DRM) ? DCE : DRM;
        Class<?> delegateType = counterpart(localType, delegateApi);
        if (!delegateType.isInstance(delegate)) {
            throw new IllegalArgumentException("Invalid DRM callback for " + localType.getName());
        }
        // Each call is resolved afresh, by name and by mapped parameter types, against the
        // delegate's public methods.
        return Proxy.newProxyInstance(localType.getClassLoader(), new Class<?>[] { localType }, (proxy, method, arguments) -> {
            // Object methods never reach the delegate: equality and hash follow the proxy's
            // identity.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == arguments[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> localType.getName();
                    default -> throw new UnsupportedOperationException(method.getName());
                };
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            Class<?>[] delegateParameterTypes = parameterTypes.clone();
            for (int i = 0; i < delegateParameterTypes.length; i++) {
                delegateParameterTypes[i] = counterpart(delegateParameterTypes[i], delegateApi);
            }
            Method implementation;
            try {
                implementation = delegateType.getMethod(method.getName(), delegateParameterTypes);
            } catch (NoSuchMethodException missing) {
                // Use the interface default when the delegate has no matching method.
                if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, arguments);
                throw missing;
            }
            try {
                // Arguments cross to the delegate's side, and the result crosses back to the
                // interface's declared generic return type.
                Object converted = implementation.invoke(delegate,
                        convertArguments(arguments, implementation.getGenericParameterTypes()));
                return convert(converted, method.getGenericReturnType());
            } catch (InvocationTargetException exception) {
                // Unwraps the reflective wrapper so the delegate's own exception reaches the
                // caller.
                throw exception.getCause();
            }
        });
    }
}
