/*
 * Converts three kinds of extension descriptor into their legacy counterparts through reflection
 * and hands them to the matching legacy registries. LegacyDrmApi supplies the availability check,
 * class lookup by short name and value conversion. Each method returns early when that API is
 * absent. Reflection, runtime and linkage errors are caught and logged with the descriptor id
 * instead of being thrown. Only the editor overload reports whether registration happened.
 */
package net.pelrevel.dce.core;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.api.EditorDescriptor;
import net.pelrevel.dce.core.api.GuiComponentType;
import net.pelrevel.dce.core.api.GuiInspectorField;
import net.pelrevel.dce.core.api.GuiTypeDescriptor;

/**
 * Bridges modern DCE extension descriptors to optional legacy DRM APIs.
 */
public final class LegacyDrmEditors {
    private LegacyDrmEditors() {}

    /**
     * Returns true only once a legacy register call has completed. False means either the API is
     * absent or the conversion or registration failed.
     */
    public static boolean register(EditorDescriptor descriptor) {
        if (!LegacyDrmApi.available()) {
            return false;
        }
        try {
            Class<?> registry = LegacyDrmApi.type("api.DochiEditorRegistry");
            Class<?> descriptorType = LegacyDrmApi.type("api.EditorDescriptor");
            Object legacyDescriptor = LegacyDrmApi.convert(descriptor, descriptorType);
            try {
                // This first tries the overload that also takes an owner id string.
                registry.getMethod("register", String.class, descriptorType)
                        .invoke(null, "dochi_cobblemon_editor", legacyDescriptor);
            } catch (NoSuchMethodException exception) {
                // Only a missing two-argument overload reaches this fallback. An exception thrown
                // inside the invoked register arrives as InvocationTargetException and goes to the
                // outer catch without a retry.
                registry.getMethod("register", descriptorType).invoke(null, legacyDescriptor);
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            DochiGameEditorFabric.LOGGER.warn(
                    "DRM editor registration unavailable for {}", descriptor.id(), error);
            return false;
        }
    }

    /**
     * Each setter's return value is ignored and build() is called on the original builder object.
     * This relies on the legacy builder mutating itself rather than returning new instances. A
     * failure at any step leaves the GUI type unregistered.
     */
    public static void register(GuiTypeDescriptor descriptor) {
        if (!LegacyDrmApi.available()) {
            return;
        }
        try {
            Class<?> guiType = LegacyDrmApi.type("api.GuiTypeDescriptor");
            Object builder = guiType.getMethod("builder", String.class, String.class)
                    .invoke(null, descriptor.id(), descriptor.title());
            // Methods are looked up on the builder's runtime class, because the builder type is
            // only known once builder() has run.
            Class<?> builderClass = builder.getClass();
            builderClass.getMethod("description", String.class)
                    .invoke(builder, descriptor.description());
            builderClass.getMethod("sortOrder", int.class)
                    .invoke(builder, descriptor.sortOrder());
            builderClass.getMethod("defaults", String.class, String.class)
                    .invoke(builder, descriptor.defaultId(), descriptor.defaultFileName());
            builderClass.getMethod("storage", String.class, String.class)
                    .invoke(builder, descriptor.storageKind(), descriptor.displayRoot());
            Class<?> surfaceKind = LegacyDrmApi.type("layout.LayoutSurfaceKind");
            // The modern surface kind is mapped to the legacy enum type by LegacyDrmApi.convert
            // before it is passed to surface().
            builderClass.getMethod("surface", surfaceKind)
                    .invoke(builder, LegacyDrmApi.convert(descriptor.surfaceKind(), surfaceKind));
            builderClass.getMethod("stage", int.class, int.class).invoke(
                    builder,
                    descriptor.defaultStageWidth(),
                    descriptor.defaultStageHeight());
            builderClass.getMethod("selectable", boolean.class)
                    .invoke(builder, descriptor.selectable());
            builderClass.getMethod("defaultLayout", JsonObject.class)
                    .invoke(builder, descriptor.defaultLayout());
            Class<?> registry = LegacyDrmApi.type("api.GuiTypeRegistry");
            registry.getMethod("register", guiType)
                    .invoke(null, builderClass.getMethod("build").invoke(builder));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            DochiGameEditorFabric.LOGGER.warn(
                    "DRM GUI type unavailable for {}", descriptor.id(), error);
        }
    }

    /**
     * Inspector fields are converted first, then the legacy ten-argument constructor is called.
     * Reflection matches the constructor only by parameter types. Swapping two of the four leading
     * String arguments, such as id and label, would still compile and run, so the argument order
     * must follow the legacy constructor.
     */
    public static void register(GuiComponentType descriptor) {
        if (!LegacyDrmApi.available()) {
            return;
        }
        try {
            Class<?> componentType = LegacyDrmApi.type("api.GuiComponentType");
            Class<?> fieldType = LegacyDrmApi.type("api.GuiInspectorField");
            // Declared as List<Object> because the converted field type exists only at runtime;
            // the constructor receives it as a raw List.
            List<Object> fields = new ArrayList<>();
            for (GuiInspectorField field : descriptor.inspectorFields()) {
                fields.add(LegacyDrmApi.convert(field, fieldType));
            }
            Object legacyDescriptor = componentType.getConstructor(
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    int.class,
                    String.class,
                    JsonObject.class,
                    List.class,
                    boolean.class,
                    boolean.class).newInstance(
                    descriptor.id(),
                    descriptor.guiType(),
                    descriptor.label(),
                    descriptor.description(),
                    descriptor.sortOrder(),
                    descriptor.section(),
                    descriptor.defaultElement(),
                    fields,
                    descriptor.singleton(),
                    descriptor.buttonLike());
            LegacyDrmApi.type("api.GuiComponentRegistry")
                    .getMethod("register", componentType)
                    .invoke(null, legacyDescriptor);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            DochiGameEditorFabric.LOGGER.warn(
                    "DRM GUI component unavailable for {}", descriptor.id(), error);
        }
    }
}
