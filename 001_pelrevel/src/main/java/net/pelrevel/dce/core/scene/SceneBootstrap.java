/*
 * Wires the scene feature into the mod at startup. register adds the scene GUI definition, the
 * "scene" JSON domain, a built-in editor, and a "dochi:scene" dialogue action with a file picker
 * and a flow executor. It also adds a "dochi:command" scene event, the commands, the networking
 * and the script API. The NeoForge listeners it installs pass server ticks, player logouts and
 * server shutdown to SceneService, which holds the running scene state.
 */
package net.pelrevel.dce.core.scene;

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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Registers the scene domain, editor and action-flow integration. */
public final class SceneBootstrap {
    /**
     * Used as the storage domain id here and as the JSON kind in the action's file picker.
     * SceneCommands also uses it to list the stored scene files.
     */
    public static final String JSON_KIND = "scene";
    public static final String EDITOR_ID = "scene_maker";

    private SceneBootstrap() {}

    public static void register(IEventBus modBus) {
        SceneGuiDefinition.register();
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(
                JSON_KIND,
                "scene",
                3,
                true));
        DochiEditorRegistry.registerBuiltin(new EditorDescriptor(
                EDITOR_ID,
                "dochi.editor.name.scene_maker",
                495,
                false,
                "addon",
                "visual"));

        DialogueActionRegistry.register(new DialogueActionType(
                "dochi:scene",
                "dochi.scene.action",
                "dochi.scene.action.description",
                320,
                true));
        DialogueActionJsonPickerRegistry.register(new DialogueActionJsonPicker(
                "dochi:scene",
                JSON_KIND,
                "dochi.scene.file",
                "scene",
                "scene.json"));
        // The three continuation targets "next", "onSkip" and "onFailure" are each read before the
        // scene starts. Each defaults to an empty string and has a 256-character limit. The
        // "scene" path falls back to "scene.json".
        DialogueActionRegistry.registerFlowExecutor("dochi:scene", (player, source, action) -> {
            try {
                Runnable success = DialogueRuntimeManager.continuation(player, source,
                        SceneDocument.string(action, "next", "", 256));
                Runnable skipped = DialogueRuntimeManager.continuation(player, source,
                        SceneDocument.string(action, "onSkip", "", 256));
                Runnable failed = DialogueRuntimeManager.continuation(player, source,
                        SceneDocument.string(action, "onFailure", "", 256));
                String path = SceneDocument.string(action, "scene", "scene.json", 256);
                // The callback runs when the scene ends, possibly many ticks later, so it uses the
                // continuations built above. Only COMPLETED, SKIPPED and FAILED run one of them;
                // any other result, such as CANCELLED from /drm scene stop, runs none.
                boolean played = SceneService.play(player, source, path, result -> {
                    if (result == SceneService.Result.COMPLETED) success.run();
                    else if (result == SceneService.Result.SKIPPED) skipped.run();
                    else if (result == SceneService.Result.FAILED) failed.run();
                });
                // If the scene started, the dialogue closes and the scene takes over. If play
                // returned false, the dialogue stays open and no continuation runs.
                return played ? DialogueActionOutcome.CLOSE_DIALOGUE
                        : DialogueActionOutcome.KEEP_DIALOGUE;
            } catch (RuntimeException exception) {
                // A RuntimeException while reading the action or starting the scene is shown to
                // the player as a translated error, and the dialogue is kept.
                player.sendSystemMessage(Component.translatable("dochi.scene.error",
                        exception.getMessage()));
                return DialogueActionOutcome.KEEP_DIALOGUE;
            }
        });

        // Runs the event's "command" text, up to 2048 characters, as a command from the player's
        // own command source. The source is raised to permission level 2 and its output is
        // suppressed. Blank text does nothing.
        SceneEventRegistry.register("dochi:command", (player, source, data) -> {
            String command = SceneDocument.string(data, "command", "", 2048);
            if (command.isBlank()) return;
            player.getServer().getCommands().performPrefixedCommand(
                    player.createCommandSourceStack().withPermission(2).withSuppressedOutput(),
                    command);
        });

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                SceneCommands.register(event.getDispatcher()));
        SceneNetwork.register(modBus);
        SceneScriptApi.register();
        // Advances all running scenes once per server tick, after the tick's own work (the Post
        // phase).
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) ->
                SceneService.tick(event.getServer()));
        // Logout and server stop both release scene state, so nothing carries over to a player who
        // rejoins or to a later server start in the same process.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player)
                SceneService.disconnect(player);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) ->
                SceneService.clear());
    }
}
