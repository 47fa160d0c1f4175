/*
 * Records which screens appeared while its open wrapper was running. For those screens only, it
 * calls into DRM client code by reflection to return to an editor or apply screen, and it
 * registers config tabs the same way. The shared state is a weakly held screen set and an opening
 * flag that is true only while an opener runs, which is why owns both checks and, during an
 * opening, records.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.pelrevel.dce.core.DochiGameEditorFabric;
import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Tracks screens opened for DRM and reaches DRM client entrypoints by reflection. */
public final class LegacyDrmClientHost {
    /**
     * Weak keys let closed screens be garbage-collected without being removed from the set by
     * hand.
     */
    private static final Set<Screen> DRM_SCREENS =
            Collections.newSetFromMap(new WeakHashMap<>());
    private static boolean opening;

    private LegacyDrmClientHost() {}

    static void open(Runnable opener) {
        // Saving the earlier flag lets a nested open restore the outer state rather than clearing
        // it.
        boolean previous = opening;
        Screen parent = Minecraft.getInstance().screen;
        opening = true;
        try {
            opener.run();
            Screen screen = Minecraft.getInstance().screen;
            // Only a screen that replaced the one before is recorded. An opener that leaves the
            // screen unchanged records nothing.
            if (screen != null && screen != parent) DRM_SCREENS.add(screen);
        } finally {
            opening = previous;
        }
    }

    public static boolean owns(Screen screen) {
        if (screen == null) return false;
        // A screen checked while an opener is still running, before it becomes current, is claimed
        // at that moment.
        if (opening) DRM_SCREENS.add(screen);
        return DRM_SCREENS.contains(screen);
    }

    public static boolean returnToEditors(Screen screen) {
        if (!owns(screen)) return false;
        // The method is looked up on every call. Any reflective or linkage failure, including an
        // exception thrown by the target, returns false.
        try {
            LegacyDrmApi.type("client.DochiGameEditorClient")
                    .getMethod("returnToLocalEditorSelectScreen")
                    .invoke(null);
            return true;
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return false;
        }
    }

    public static boolean returnToApply(Screen screen, int entityId) {
        if (!owns(screen)) return false;
        try {
            // Same as returnToEditors, but it passes the entity id to the target.
            LegacyDrmApi.type("client.DochiGameEditorClient")
                    .getMethod("returnToNpcApplyScreen", int.class)
                    .invoke(null, entityId);
            return true;
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return false;
        }
    }

    static void registerConfig(
            String id, String title, int order, Supplier<DochiConfigTab> factory) {
        // When DRM is not available, nothing is attempted.
        if (!LegacyDrmApi.available()) return;
        try {
            Class<?> tab = LegacyDrmApi.type("api.client.DochiConfigTab");
            // Each get call converts a new tab from the factory into DRM's tab type. A conversion
            // failure becomes an IllegalStateException because a Supplier cannot throw a checked
            // exception.
            Supplier<Object> adapted =
                    () -> {
                        try {
                            return LegacyDrmApi.convert(factory.get(), tab);
                        } catch (ReflectiveOperationException failure) {
                            throw new IllegalStateException(
                                    "Could not open DRM config tab " + id, failure);
                        }
                    };
            LegacyDrmApi.type("api.client.DochiRpgMakerClientApi")
                    .getMethod(
                            "registerConfigTab",
                            String.class,
                            String.class,
                            int.class,
                            Supplier.class)
                    .invoke(null, id, title, order, adapted);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // On failure the tab is skipped and only a warning is logged. The caller sees no
            // exception.
            DochiGameEditorFabric.LOGGER.warn("DRM config tab unavailable for {}", id, failure);
        }
    }
}
