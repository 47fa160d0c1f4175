/*
 * Binds a quest journal key, by default U, and opens the journal from client ticks. register adds
 * one listener to the mod bus for key mapping registration and one to the NeoForge bus for the
 * post-tick handler. A synchronized flag keeps repeat calls from adding the listeners twice.
 */
package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.quest.QuestNetwork;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/** Quest journal key binding; presses are dropped while the feature is disabled or a screen is open. */
final class QuestClientEvents {
    private static final KeyMapping OPEN_QUESTS = new KeyMapping(
            DrmKeybindSettings.Feature.QUEST_JOURNAL.keyTranslationKey(), InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_U, "key.categories.dochi_cobblemon_editor");
    private static boolean registered;

    private QuestClientEvents() {
    }

    static synchronized void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;
        modBus.addListener(QuestClientEvents::registerKeyMappings);
        NeoForge.EVENT_BUS.addListener(QuestClientEvents::clientTick);
        DochiGameEditorMod.log("quest journal client key registered");
    }

    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // The mapping is configured from the keybind settings before it is handed to the event.
        DrmKeybindSettings.configure(OPEN_QUESTS, DrmKeybindSettings.Feature.QUEST_JOURNAL);
        event.register(OPEN_QUESTS);
    }

    private static void clientTick(ClientTickEvent.Post event) {
        if (!DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.QUEST_JOURNAL)) {
            // While the feature is disabled, every queued click is consumed and thrown away, so
            // presses made now do not open the journal after it is enabled.
            while (OPEN_QUESTS.consumeClick()) {
            }
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // With a screen open, the method returns without calling consumeClick, so any clicks
        // counted on the mapping stay pending.
        if (minecraft == null || minecraft.screen != null) {
            return;
        }
        // Each queued click opens the journal once. Two presses counted in one tick call
        // openJournal twice.
        while (OPEN_QUESTS.consumeClick()) {
            QuestNetwork.openJournal();
        }
    }
}
