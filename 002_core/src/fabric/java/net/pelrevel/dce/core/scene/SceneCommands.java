/*
 * Builds the /drm scene command tree behind a source requirement. The bare command lists playable
 * scenes; "stop <players>" ends any scene; "<scene>" plays for the caller; "<scene> play
 * <players>" plays for targets; "<scene> stop <players>" stops only that path. playable() reloads
 * and checks every stored scene file each time, and both the listing and tab suggestions call it.
 * Each branch returns the number of players affected as its command result.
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
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class SceneCommands {

    private SceneCommands() {
    }

    //구문 분석, 이벤트 schema, 대상 GUI를 모두 검증한 scene만 공개 명령에 노출한다.
    public static List<String> playable() {
        List<String> result = new ArrayList<>();
        for (String path : ServerJsonStorage.list(SceneBootstrap.JSON_KIND)) {
            try {
                SceneDocument doc = SceneService.load(path);
                doc.requirePlayableAnchor();
                // A scene is left out if any event type has no handler, local or legacy, because
                // playing it could reach an event that cannot run.
                if (doc.events().stream().anyMatch(e -> SceneEventRegistry.find(e.type()).isEmpty())) continue;
                String gui = doc.text("gui", "");
                // The default GUI name is not loaded from storage; any other named GUI must parse
                // as a JSON object and pass validation.
                if (!gui.isBlank() && !gui.equals("default_scene_gui.json")) {
                    SceneGuiDefinition.validate(
                            JsonParser.parseString(ServerJsonStorage.load("gui", gui)).getAsJsonObject());
                }
                result.add(path);
            } catch (Exception ignored) {
            }
        }
        // Case-insensitive sorting keeps the order of the listing and the suggestions stable.
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("drm")
                .requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("scene")
                        .executes(c -> {
                            // The number of playable scenes becomes the command result.
                            List<String> paths = playable();
                            ((class_2168) c.getSource()).method_9226(() -> class_2561.method_43469(
                                    "dochi.scene.command.list", String.join(", ", paths)), false);
                            return paths.size();
                        })
                        .then(class_2170.method_9247("stop")
                                .then(class_2170.method_9244("players", class_2186.method_9308())
                                        .executes(c -> {
                                            int count = 0;
                                            // Every targeted player is counted, whether or not a
                                            // scene was running for them.
                                            for (class_3222 player : class_2186.method_9312(c, "players")) {
                                                SceneService.stop(player, SceneService.Result.CANCELLED);
                                                count++;
                                            }
                                            // Copied to an effectively final local so the message
                                            // lambda can capture it.
                                            int stopped = count;
                                            ((class_2168) c.getSource()).method_9226(() -> class_2561.method_43469(
                                                    "dochi.scene.command.stopped", stopped), false);
                                            return count;
                                        })))
                        .then(class_2170.method_9244("scene", StringArgumentType.string())
                                .suggests((c, b) -> {
                                    // The prefix is matched against both the raw and the escaped
                                    // path, and the escaped form is suggested so the string()
                                    // argument parses it back. For example, "my scene.json" is
                                    // quoted when escaped, so typing my matches the raw path and
                                    // typing a leading quote matches the escaped one.
                                    String prefix = b.getRemaining().toLowerCase(Locale.ROOT);
                                    for (String path : playable()) {
                                        String escaped = StringArgumentType.escapeIfRequired(path);
                                        if (path.toLowerCase(Locale.ROOT).startsWith(prefix)
                                                || escaped.toLowerCase(Locale.ROOT).startsWith(prefix)) b.suggest(escaped);
                                    }
                                    return b.buildFuture();
                                })
                                .executes(c -> play(c.getSource(),
                                        StringArgumentType.getString(c, "scene"),
                                        List.of(c.getSource().method_9207())))
                                .then(class_2170.method_9247("play")
                                        .then(class_2170.method_9244("players", class_2186.method_9308())
                                                .executes(c -> play(c.getSource(),
                                                        StringArgumentType.getString(c, "scene"),
                                                        class_2186.method_9312(c, "players")))))
                                .then(class_2170.method_9247("stop")
                                        .then(class_2170.method_9244("players", class_2186.method_9308())
                                                .executes(c -> {
                                                    // Unlike the bare stop, only players for whom
                                                    // stopPath reports a match are counted.
                                                    int count = 0;
                                                    for (class_3222 player : class_2186.method_9312(c, "players"))
                                                        if (SceneService.stopPath(player, StringArgumentType.getString(c, "scene")))
                                                            count++;
                                                    int stopped = count;
                                                    ((class_2168) c.getSource()).method_9226(() -> class_2561.method_43469(
                                                            "dochi.scene.command.stopped", stopped), false);
                                                    return count;
                                                }))))));
    }

    /**
     * Plays with no NPC and no completion callback. Failures are reported per player and the loop
     * goes on, so one bad target does not stop the rest; the result is the number of starts that
     * were accepted.
     */
    private static int play(class_2168 source, String path, Collection<class_3222> players) {
        int count = 0;
        for (class_3222 player : players) {
            try {
                if (SceneService.play(player, null, path, null)) count++;
                else source.method_9213(class_2561.method_43469("dochi.scene.command.rejected", player.method_5477()));
            } catch (RuntimeException e) {
                source.method_9213(class_2561.method_43469("dochi.scene.error", e.getMessage()));
            }
        }
        int started = count;
        source.method_9226(() -> class_2561.method_43469("dochi.scene.command.started", started), false);
        return count;
    }
}
