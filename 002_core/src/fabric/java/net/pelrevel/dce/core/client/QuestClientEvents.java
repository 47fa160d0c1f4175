/*
 * Registers a quest journal key binding once, then polls it at the end of every client tick and
 * calls QuestNetwork.openJournal for each press it reads. Presses are discarded while
 * DrmKeybindSettings has the feature disabled, and left unread while field_1755 is non-null.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.quest.QuestNetwork;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

/** Registers the quest journal client key. */
@Environment(EnvType.CLIENT)
final class QuestClientEvents {
    private static final class_304 OPEN_QUESTS = new class_304(
            DrmKeybindSettings.Feature.QUEST_JOURNAL.keyTranslationKey(),
            class_3675.class_307.field_1668,
            85, // GLFW key U
            "key.categories.dochi_cobblemon_editor");
    /**
     * Guarded by the synchronized register, so repeat calls add no second binding or tick
     * listener.
     */
    private static boolean registered;

    private QuestClientEvents() {
    }

    static synchronized void register() {
        if (registered) return;
        registered = true;
        KeyBindingHelper.registerKeyBinding(OPEN_QUESTS);
        ClientTickEvents.END_CLIENT_TICK.register(QuestClientEvents::clientTick);
        DochiGameEditorMod.log("quest journal client key registered");
    }

    private static void clientTick(class_310 minecraft) {
        if (!DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.QUEST_JOURNAL)) {
            while (OPEN_QUESTS.method_1436()) {
                // Drain clicks while the key is disabled.
            }
            return;
        }
        // Returning here skips the read loop, so presses made in this state are left for a later
        // tick.
        if (minecraft == null || minecraft.field_1755 != null) return;
        while (OPEN_QUESTS.method_1436()) QuestNetwork.openJournal();
    }
}
