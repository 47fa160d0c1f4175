/*
 * Connects the Cobblebike editor to an optional external game editor client that is located by
 * class name at runtime. register resolves that client's classes and methods into static handles
 * and registers a dynamic proxy as an open action that shows a CobblebikeEditorScreen.
 * addNavigation and returnToEditors return false when the handle they need was never resolved, so
 * register has to run before them. Both proxies answer Object methods through objectMethod.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import net.pelrevel.cobblenpc.bike.CobblebikeDrmRegistry;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/** Reflective bridge to the optional DRM game editor client API for the Cobblebike editor. */
final class CobblebikeDrmClient {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * These handles are assigned only by register and stay null when the external classes cannot
     * be found.
     */
    private static Method returnToEditors;
    private static Method addCheckedNavigation;
    private static Class<?> navigationFactory;

    private CobblebikeDrmClient() {}

    static void register() {
        // Returns early unless CobblebikeDrmRegistry reports registration, which leaves every
        // handle null.
        if (!CobblebikeDrmRegistry.registered()) return;
        try {
            var registry = Class.forName("net.dochi.gameeditor.api.client.DochiClientEditorRegistry");
            var openAction = Class.forName("net.dochi.gameeditor.api.client.EditorOpenAction");
            var client = Class.forName("net.dochi.gameeditor.client.DochiGameEditorClient");
            var navigation = Class.forName("net.dochi.gameeditor.client.EditorNavigationButtons");
            // The nested Factory interface is loaded through its binary name, which joins outer
            // and inner class with "$".
            navigationFactory = Class.forName(navigation.getName() + "$Factory");
            // Handles are assigned in order, so a failure on the next lookup leaves
            // returnToEditors set while addCheckedNavigation stays null.
            returnToEditors = client.getMethod("returnToLocalEditorSelectScreen");
            addCheckedNavigation = navigation.getMethod("addChecked", Screen.class, navigationFactory,
                    java.util.function.BooleanSupplier.class, int.class, int.class);
            var opener = Proxy.newProxyInstance(
                    openAction.getClassLoader(), new Class<?>[]{openAction},
                    (proxy, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);
                        Minecraft.getInstance().setScreen(new CobblebikeEditorScreen(true));
                        return null;
                    });
            // Static registration under the "cobble_npc:cobblebike_editor" id, passing the proxy
            // as the open action.
            registry.getMethod("register", String.class, openAction)
                    .invoke(null, "cobble_npc:cobblebike_editor", opener);
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            LOGGER.warn("DRM editor client API is unavailable for Cobblebike", incompatible);
        }
    }

    static boolean addNavigation(Screen owner, DrmEditorUi.NavigationToolbar toolbar,
                                 java.util.function.BooleanSupplier sync) {
        if (addCheckedNavigation == null) return false;
        try {
            var factory = Proxy.newProxyInstance(navigationFactory.getClassLoader(), new Class<?>[]{navigationFactory},
                            (proxy, method, args) -> {
                                if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);
                                int x = (Integer) args[0];
                                // Example: x = 16 gets the BACK icon, and any other x gets
                                // FORWARD.
                                var icon = x == 16 ? DrmUiSkinRenderer.ToolbarIcon.BACK : DrmUiSkinRenderer.ToolbarIcon.FORWARD;
                                return toolbar.add(x, icon, Component.literal((String) args[3]), (Button.OnPress) args[4]);
                            });
            // The two 16 values fill addChecked's two int parameters, and the BACK choice above
            // depends on an x of 16 being passed back.
            addCheckedNavigation.invoke(null, owner, factory, sync, 16, 16);
            return true;
        } catch (ReflectiveOperationException | LinkageError failure) {
            LOGGER.warn("Could not add DRM navigation to Cobblebike", failure);
            return false;
        }
    }

    /**
     * Makes the proxies usable in collections: equality is identity, the hash code is the identity
     * hash, and the text names the first implemented interface; any other Object method throws.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        return switch (method.getName()) {
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> "Cobblebike DRM " + proxy.getClass().getInterfaces()[0].getSimpleName();
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    static boolean returnToEditors() {
        if (returnToEditors == null) return false;
        try {
            // Returns true only once the static call has completed without an exception.
            returnToEditors.invoke(null);
            return true;
        } catch (ReflectiveOperationException | LinkageError failure) {
            LOGGER.warn("Could not return from Cobblebike to the DRM editor selector", failure);
            return false;
        }
    }
}
