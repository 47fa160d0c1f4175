/*
 * Binds a configurable key that asks the server to open the admin screen, using three listeners
 * for the different places a key press can be seen. With no screen open, keyInput only marks a raw
 * press as pending, and the next client tick sends one open request and drains the clicks the
 * mapping stored for that press. Clicks that arrive without a raw event are handled on the tick
 * too. While another screen is open, screenKeyPressed sends the request itself and cancels the key
 * event. With the feature disabled in DrmKeybindSettings all three skip, and stored clicks are
 * thrown away.
 */
package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.admin.DrmAdminNetwork;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

final class DrmAdminClientEvents {
    /**
     * Shared by all listeners; registerKeyMappings passes it through DrmKeybindSettings.configure
     * before registering it with the game.
     */
    private static final KeyMapping OPEN_ADMIN = new KeyMapping(
            DrmKeybindSettings.Feature.ADMIN.keyTranslationKey(),
            InputConstants.Type.KEYSYM,
            296,
            "key.categories.dochi_cobblemon_editor"
    );

    /**
     * registered prevents adding the listeners twice; rawKeyOpenPending carries a raw press from
     * keyInput to the next clientTick.
     */
    private static boolean registered;
    private static boolean rawKeyOpenPending;

    private DrmAdminClientEvents() {
    }

    /**
     * Synchronized with the flag, so a repeated call adds no second set of listeners, which would
     * send several open requests per press. The key-mapping listener goes on the mod bus, the tick
     * and input listeners on the game bus.
     */
    static synchronized void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;
        modBus.addListener(DrmAdminClientEvents::registerKeyMappings);
        NeoForge.EVENT_BUS.addListener(DrmAdminClientEvents::clientTick);
        NeoForge.EVENT_BUS.addListener(DrmAdminClientEvents::keyInput);
        NeoForge.EVENT_BUS.addListener(DrmAdminClientEvents::screenKeyPressed);
        DochiGameEditorMod.log("DRM Admin client key registered");
    }

    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        DrmKeybindSettings.configure(OPEN_ADMIN, DrmKeybindSettings.Feature.ADMIN);
        event.register(OPEN_ADMIN);
    }

    private static void clientTick(ClientTickEvent.Post event) {
        if (!DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.ADMIN)) {
            rawKeyOpenPending = false;
            while (OPEN_ADMIN.consumeClick()) {
                // Discard stale clicks while disabled to avoid reopening after enable.
            }
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // No request while a screen is open, since screenKeyPressed handles that case, or before a
        // player exists.
        if (minecraft == null || minecraft.screen != null || minecraft.player == null) {
            return;
        }
        if (rawKeyOpenPending) {
            rawKeyOpenPending = false;
            // A raw key press was seen. Drain the clicks of that same press
            // so the screen is requested only once.
            while (OPEN_ADMIN.consumeClick()) {
                // Intentionally empty.
            }
            DrmAdminNetwork.open();
            return;
        }
        // Fallback when no raw press was flagged: each stored click sends its own open request.
        while (OPEN_ADMIN.consumeClick()) {
            DrmAdminNetwork.open();
        }
    }

    private static void keyInput(InputEvent.Key event) {
        if (!DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.ADMIN) || event.getAction() != InputConstants.PRESS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.screen != null || minecraft.player == null) {
            return;
        }
        // Matched through the mapping, so the currently bound key and its active context decide
        // whether this press counts.
        InputConstants.Key pressedKey = InputConstants.getKey(event.getKey(), event.getScanCode());
        if (OPEN_ADMIN.isActiveAndMatches(pressedKey)) {
            // Only flags the press; clientTick sends the request and drains the clicks this same
            // press queued.
            rawKeyOpenPending = true;
        }
    }

    private static void screenKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Skipped while the admin screen itself is showing, so the key does not request it again
        // there.
        if (DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.ADMIN)
                && minecraft.player != null
                && !(event.getScreen() instanceof DrmAdminScreen)
                && OPEN_ADMIN.matches(event.getKeyCode(), event.getScanCode())) {
            DrmAdminNetwork.open();
            // Cancelling keeps the open screen from also handling the key as its own input.
            event.setCanceled(true);
        }
    }
}
