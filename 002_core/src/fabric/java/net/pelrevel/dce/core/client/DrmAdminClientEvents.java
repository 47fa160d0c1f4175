/*
 * Registers one key binding that opens the admin screen through DrmAdminNetwork.open. It is
 * reached by two paths: an end-of-tick poll and a key hook attached to each screen. Both paths do
 * nothing while the ADMIN feature is disabled in DrmKeybindSettings.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.admin.DrmAdminNetwork;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

@Environment(EnvType.CLIENT)
final class DrmAdminClientEvents {
    private static final class_304 OPEN_ADMIN = new class_304(DrmKeybindSettings.Feature.ADMIN.keyTranslationKey(),
            class_3675.class_307.field_1668, 296, "key.categories.dochi_cobblemon_editor");
    private static boolean registered;

    private DrmAdminClientEvents() {
    }

    /**
     * The registered flag, checked under the class lock, turns repeated calls into no-ops, so the
     * binding and both listeners are added once.
     */
    static synchronized void register() {
        if (registered) return;
        registered = true;
        KeyBindingHelper.registerKeyBinding(OPEN_ADMIN);
        ClientTickEvents.END_CLIENT_TICK.register(DrmAdminClientEvents::clientTick);
        // A fresh hook is attached to each screen after it initializes. Returning false consumes
        // the matching key, and DrmAdminScreen is excluded so the key does not reopen it.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) ->
                ScreenKeyboardEvents.allowKeyPress(screen).register((activeScreen, key, scanCode, modifiers) -> {
                    if (!DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.ADMIN) || client.field_1724 == null
                            || activeScreen instanceof DrmAdminScreen || !OPEN_ADMIN.method_1417(key, scanCode)) return true;
                    DrmAdminNetwork.open();
                    return false;
                }));
        DochiGameEditorMod.log("DRM Admin client key registered");
    }

    /**
     * Each queued press opens the screen once. Presses are consumed here only when
     * client.field_1755 is null and client.field_1724 is set, or drained unused while the feature
     * is off.
     */
    private static void clientTick(class_310 client) {
        if (!DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.ADMIN)) {
            // Drain presses so they don't fire once the feature is enabled again
            while (OPEN_ADMIN.method_1436()) {}
        } else if (client == null || client.field_1755 != null || client.field_1724 == null) {
        } else while (OPEN_ADMIN.method_1436()) DrmAdminNetwork.open();
    }
}
