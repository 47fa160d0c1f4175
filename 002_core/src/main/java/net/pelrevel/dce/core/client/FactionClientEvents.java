package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.faction.FactionNetwork;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Faction overview key binding, switched by the keybind settings like the quest journal key. A
 * press asks the server for the overview; its snapshot opens the overview screen. Key code -1
 * leaves the binding unassigned until the player sets one.
 */
final class FactionClientEvents {
    private static final KeyMapping OPEN_FACTIONS = new KeyMapping(
            DrmKeybindSettings.Feature.FACTIONS.keyTranslationKey(), InputConstants.Type.KEYSYM,
            -1, "key.categories.dochi_cobblemon_editor");
    private static boolean registered;

    private FactionClientEvents() {
    }

    static synchronized void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;
        modBus.addListener(FactionClientEvents::registerKeyMappings);
        NeoForge.EVENT_BUS.addListener(FactionClientEvents::clientTick);
        DochiGameEditorMod.log("faction overview client key registered");
    }

    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        DrmKeybindSettings.configure(OPEN_FACTIONS, DrmKeybindSettings.Feature.FACTIONS);
        event.register(OPEN_FACTIONS);
    }

    private static void clientTick(ClientTickEvent.Post event) {
        if (!DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.FACTIONS)) {
            // Clicks made while the feature is off are drained, so they cannot fire once it is on.
            while (OPEN_FACTIONS.consumeClick()) {
            }
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The overview only opens over no screen, so presses wait until none is shown.
        if (minecraft == null || minecraft.screen != null || minecraft.player == null) {
            return;
        }
        while (OPEN_FACTIONS.consumeClick()) {
            FactionNetwork.requestOverview();
        }
    }
}
