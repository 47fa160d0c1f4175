/*
 * Provides the permission-level-2 /drm scene command tree and the playable scene list that backs
 * both the listing and tab completion. playable loads each stored scene file and keeps only those
 * that pass its checks. The play branches start a scene path for the executing player or for
 * chosen players. The stop branches end whatever scene the targets are running, or only a given
 * path.
 */
package net.pelrevel.dce.core.scene;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.pelrevel.dce.core.ServerJsonStorage;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class SceneCommands {
    private SceneCommands() {}

    /**
     * A path is kept only if it loads, has a playable anchor, has a registered handler for every
     * event type, and, when it names a GUI other than the default, that GUI file parses and
     * validates. Any exception drops the path silently. Every call reloads every file, including
     * each tab-completion request.
     */
    public static List<String> playable() {
        var result = new ArrayList<String>();
        for (String path : ServerJsonStorage.list(SceneBootstrap.JSON_KIND)) {
            try {
                var document = SceneService.load(path);
                document.requirePlayableAnchor();
                if (document.events().stream().anyMatch(event ->
                        SceneEventRegistry.find(event.type()).isEmpty())) continue;
                String gui = document.text("gui", "");
                if (!gui.isBlank() && !gui.equals("default_scene_gui.json"))
                    SceneGuiDefinition.validate(JsonParser.parseString(
                            ServerJsonStorage.load("gui", gui))
                            .getAsJsonObject());
                result.add(path);
            } catch (Exception ignored) {
            }
        }
        // Sorted case-insensitively so the listing and the suggestions share a stable order.
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Branches: /drm scene lists; /drm scene stop <players> stops any scene; /drm scene
        // <scene> plays for the executing player; /drm scene <scene> play <players> plays for the
        // targets; /drm scene <scene> stop <players> stops only that path.
        dispatcher.register(Commands.literal("drm")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("scene")
                        .executes(context -> {
                            var names = playable();
                            context.getSource().sendSuccess(() -> Component.translatable(
                                    "dochi.scene.command.list", String.join(", ", names)), false);
                            // The command's result is the number of playable scenes.
                            return names.size();
                        })
                        .then(Commands.literal("stop")
                                .then(Commands.argument("players", EntityArgument.players())
                                        .executes(context -> {
                                            // Counts every targeted player whether or not a scene
                                            // was running, because stop returns nothing to check.
                                            int count = 0;
                                            for (var player : EntityArgument
                                                    .getPlayers(context, "players")) {
                                                // Stopping with CANCELLED means a scene started by a
                                                // dialogue action runs none of its continuations.
                                                SceneService.stop(player,
                                                        SceneService.Result.CANCELLED);
                                                count++;
                                            }
                                            // An effectively final copy is needed for the message
                                            // lambda.
                                            int stopped = count;
                                            context.getSource().sendSuccess(() ->
                                                    Component.translatable(
                                                            "dochi.scene.command.stopped", stopped), false);
                                            return count;
                                        })))
                        .then(Commands.argument("scene", StringArgumentType.string())
                                .suggests((context, builder) -> {
                                    // The typed text is matched case-insensitively against both
                                    // the raw path and its escaped form, and the escaped form is
                                    // always suggested. That way a path needing quotes, such as
                                    // one with a space, parses back to the same string.
                                    String remaining = builder.getRemaining()
                                            .toLowerCase(Locale.ROOT);
                                    for (String path : playable()) {
                                        String escaped = StringArgumentType.escapeIfRequired(path);
                                        if (path.toLowerCase(Locale.ROOT).startsWith(remaining)
                                                || escaped.toLowerCase(Locale.ROOT).startsWith(remaining))
                                            builder.suggest(escaped);
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(context -> play(context.getSource(),
                                        StringArgumentType.getString(context, "scene"),
                                        List.of(context.getSource().getPlayerOrException())))
                                .then(Commands.literal("play")
                                        .then(Commands.argument("players", EntityArgument.players())
                                                .executes(context -> play(context.getSource(),
                                                        StringArgumentType.getString(context, "scene"),
                                                        EntityArgument
                                                                .getPlayers(context, "players")))))
                                .then(Commands.literal("stop")
                                        .then(Commands.argument("players", EntityArgument.players())
                                                .executes(context -> {
                                                    // Unlike the plain stop branch, this counts only
                                                    // players for whom stopPath reported that the named
                                                    // scene was stopped.
                                                    int count = 0;
                                                    for (var player : EntityArgument
                                                            .getPlayers(context, "players"))
                                                        if (SceneService.stopPath(player,
                                                                StringArgumentType.getString(context, "scene")))
                                                            count++;
                                                    int stopped = count;
                                                    context.getSource().sendSuccess(() ->
                                                            Component.translatable(
                                                                    "dochi.scene.command.stopped",
                                                                    stopped), false);
                                                    return count;
                                                }))))));
    }

    /**
     * Scenes started here have no dialogue source and no result callback, so nothing follows when
     * they end. Each player is tried on its own: a false return sends a rejection naming that
     * player, and an exception sends the error text before the loop moves on.
     */
    private static int play(CommandSourceStack source, String path,
                            Collection<ServerPlayer> players) {
        int started = 0;
        for (var player : players) {
            try {
                if (SceneService.play(player, null, path, null)) ++started;
                else source.sendFailure(Component.translatable(
                        "dochi.scene.command.rejected", player.getName()));
            } catch (RuntimeException exception) {
                source.sendFailure(Component.translatable("dochi.scene.error",
                        exception.getMessage()));
            }
        }
        int count = started;
        // The success message is sent even when no scene started. The return value is the number
        // of players that started.
        source.sendSuccess(() -> Component.translatable(
                "dochi.scene.command.started", count), false);
        return started;
    }
}
