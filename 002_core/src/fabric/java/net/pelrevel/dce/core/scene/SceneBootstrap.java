/*
 * Wires the scene feature into the editor, dialogue-action and JSON-storage registries, the
 * command tree, networking, the script bridge and the server lifecycle. register is meant to run
 * once; a second call cannot succeed, because SceneEventRegistry rejects the repeated
 * dochi:command id. SceneService receives a tick at the end of every server tick, a per-player
 * disconnect and a clear when the server stops.
 */
package net.pelrevel.dce.core.scene;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.pelrevel.dce.core.api.DialogueActionJsonPicker;
import net.pelrevel.dce.core.api.DialogueActionJsonPickerRegistry;
import net.pelrevel.dce.core.api.DialogueActionOutcome;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.DialogueActionType;
import net.pelrevel.dce.core.api.DochiEditorRegistry;
import net.pelrevel.dce.core.api.EditorDescriptor;
import net.pelrevel.dce.core.api.ServerJsonDomain;
import net.pelrevel.dce.core.api.ServerJsonDomainRegistry;
import net.pelrevel.dce.core.runtime.DialogueRuntimeManager;
import net.minecraft.class_2561;

public final class SceneBootstrap {
    public static final String EDITOR_ID = "scene_maker";
    public static final String JSON_KIND = "scene";

    private SceneBootstrap() {}

    public static void register() {
        SceneGuiDefinition.register();
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_KIND, JSON_KIND, 3, true));
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor(EDITOR_ID, "dochi.editor.name.scene_maker", 0x1ef, false, "addon", "visual"));
        DialogueActionRegistry.register(new DialogueActionType("dochi:scene", "dochi.scene.action",
                "dochi.scene.action.description", 320, true));
        DialogueActionJsonPickerRegistry.register(new DialogueActionJsonPicker("dochi:scene", JSON_KIND,
                "dochi.scene.file", JSON_KIND, "scene.json"));
        // The three continuations are built before play starts, each from a target string that
        // defaults to empty and is capped at 256 chars. The completion callback runs at most one
        // of them: COMPLETED, SKIPPED and FAILED each pick their own, and any other result, such
        // as CANCELLED, runs none. An accepted play closes the dialogue, so the scene takes over;
        // a rejected one leaves the dialogue open.
        DialogueActionRegistry.registerFlowExecutor("dochi:scene", (player, npc, action) -> {
            try {
                Runnable complete = DialogueRuntimeManager.continuation(player, npc,
                        SceneDocument.string(action, "next", "", 256));
                Runnable skipped = DialogueRuntimeManager.continuation(player, npc,
                        SceneDocument.string(action, "onSkip", "", 256));
                Runnable failed = DialogueRuntimeManager.continuation(player, npc,
                        SceneDocument.string(action, "onFailure", "", 256));
                return SceneService.play(player, npc, SceneDocument.string(action, "scene", "scene.json", 256),
                        result -> {
                            if (result == SceneService.Result.COMPLETED) complete.run();
                            else if (result == SceneService.Result.SKIPPED) skipped.run();
                            else if (result == SceneService.Result.FAILED) failed.run();
                        }) ? DialogueActionOutcome.CLOSE_DIALOGUE
                        : DialogueActionOutcome.KEEP_DIALOGUE;
            } catch (RuntimeException e) {
                // A RuntimeException, for example from a bad scene document, goes to the player as
                // translated text holding the message, and the dialogue stays open.
                player.method_43496(class_2561.method_43469("dochi.scene.error", e.getMessage()));
                return DialogueActionOutcome.KEEP_DIALOGUE;
            }
        });
        // Built-in event that runs a command string from the event data, capped at 2048 chars.
        SceneEventRegistry.register("dochi:command", (player, npc, data) -> {
            String command = SceneDocument.string(data, "command", "", 2048);
            // A blank or missing command is skipped; otherwise the string runs from a source
            // derived from the player.
            if (!command.isBlank()) player.method_5682().method_3734().method_44252(
                    player.method_5671().method_9206(2).method_9217(), command);
        });
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) ->
                SceneCommands.register(dispatcher));
        SceneNetwork.register();
        SceneScriptApi.register();
        ServerTickEvents.END_SERVER_TICK.register(SceneService::tick);
        // Ends the disconnecting player's scene state so no session is left behind for a
        // connection that is gone.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                SceneService.disconnect(handler.method_32311()));
        // Clearing on stop keeps scene sessions from carrying into the next server start in the
        // same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SceneService.clear());
    }
}
