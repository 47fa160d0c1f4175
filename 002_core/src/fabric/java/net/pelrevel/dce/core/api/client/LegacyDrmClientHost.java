/*
 * Tracks screens opened through the DRM bridge and sends those screens back to legacy editor
 * screens by reflection. open runs an opener with the opening flag set and records the screen that
 * became current. owns also adopts any screen checked while that flag is set. The return methods
 * call static methods on a legacy client type found through LegacyDrmApi, returning false when the
 * screen isn't tracked or reflection fails. registerConfig adapts a DochiConfigTab factory to the
 * legacy tab type.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorFabric;
import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.class_310;
import net.minecraft.class_437;

/** Client-side lifecycle bridge for optional historical DRM GUIs. */
@Environment(EnvType.CLIENT)
public final class LegacyDrmClientHost {
    /**
     * Weak keys let closed screens be collected without explicit removal from the set.
     */
    private static final Set<class_437> DRM_SCREENS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * True only while open() is running an opener.
     */
    private static boolean opening;

    private LegacyDrmClientHost() {}

    static void open(Runnable opener) {
        // The previous value is restored in finally, so after a nested call the outer call still
        // has the flag set.
        boolean previous = opening;
        class_437 parent = class_310.method_1551().field_1755;
        opening = true;
        try {
            opener.run();
            class_437 current = class_310.method_1551().field_1755;
            // A screen is recorded only if the opener changed the current screen; if the opener
            // kept the parent or closed the screen, nothing is added.
            if (current != null && current != parent) DRM_SCREENS.add(current);
        } finally { opening = previous; }
    }

    /** True for screens opened through the DRM bridge, including those opened while it is opening. */
    public static boolean owns(class_437 screen) {
        if (screen == null) return false;
        // A screen checked while its opener is still running (before open() sees it as current) is
        // adopted here.
        if (opening) DRM_SCREENS.add(screen);
        return DRM_SCREENS.contains(screen);
    }

    public static boolean returnToEditors(class_437 screen) {
        if (!owns(screen)) return false;
        try {
            LegacyDrmApi.type("client.DochiGameEditorClient")
                    .getMethod("returnToLocalEditorSelectScreen").invoke(null);
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) { return false; }
    }

    public static boolean returnToApply(class_437 screen, int entityId) {
        if (!owns(screen)) return false;
        try {
            LegacyDrmApi.type("client.DochiGameEditorClient")
                    .getMethod("returnToNpcApplyScreen", int.class).invoke(null, entityId);
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) { return false; }
    }

    static void registerConfig(String id, String title, int order, Supplier<DochiConfigTab> factory) {
        // Does nothing when LegacyDrmApi reports the legacy side unavailable.
        if (!LegacyDrmApi.available()) return;
        try {
            Class<?> tab = LegacyDrmApi.type("api.client.DochiConfigTab");
            // Conversion is deferred until the legacy side asks for the tab; a conversion failure
            // then surfaces as an IllegalStateException naming the tab id.
            Supplier<Object> adapted = () -> {
                try { return LegacyDrmApi.convert(factory.get(), tab); }
                catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not open DRM config tab " + id, e);
                }
            };
            LegacyDrmApi.type("api.client.DochiRpgMakerClientApi")
                    .getMethod("registerConfigTab", String.class, String.class, int.class, Supplier.class)
                    .invoke(null, id, title, order, adapted);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any lookup or invoke failure is only logged, and the tab stays unregistered.
            DochiGameEditorFabric.LOGGER.warn("DRM config tab unavailable for {}", id, e);
        }
    }
}
