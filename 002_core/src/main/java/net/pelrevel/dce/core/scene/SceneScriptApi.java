/*
 * Script-facing scene control, put under the key "drmScene" in a scripting host's shared
 * ScriptContainer.Data map when that class exists. play and stop reset a per-thread error, call
 * SceneService, and turn any RuntimeException into false with its message kept for lastError.
 * Every call first resolves the target to a ServerPlayer on the server thread.
 */
package net.pelrevel.dce.core.scene;

import java.util.Map;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.npcmodel.NpcModelApi;
import net.minecraft.server.level.ServerPlayer;

public final class SceneScriptApi {
    /**
     * One instance is shared by all scripts, so the error is kept per thread to keep concurrent
     * callers from seeing each other's messages.
     */
    private final ThreadLocal<String> error = ThreadLocal.withInitial(() -> "");

    public boolean play(Object player, String path) {
        return play(player, path, null);
    }

    public boolean play(Object player, String path, Object npc) {
        // Reset first so lastError reflects only this call; isPlaying never touches it.
        error.set("");
        try {
            return SceneService.play(viewer(player),
                    NpcModelApi.resolveTarget(npc), path, null);
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into the text "null".
            error.set(String.valueOf(e.getMessage()));
            return false;
        }
    }

    public boolean stop(Object player) {
        error.set("");
        try {
            SceneService.stop(viewer(player), SceneService.Result.CANCELLED);
            // Reports true even when nothing was playing.
            return true;
        } catch (RuntimeException e) {
            error.set(String.valueOf(e.getMessage()));
            return false;
        }
    }

    public boolean isPlaying(Object player) {
        try {
            return SceneService.active(viewer(player));
        } catch (RuntimeException e) {
            return false;
        }
    }

    public String lastError() {
        return error.get();
    }

    private static ServerPlayer viewer(Object value) {
        // Throws when the target is not a ServerPlayer or the call is off the server thread;
        // callers turn that into false.
        if (NpcModelApi.resolveTarget(value) instanceof ServerPlayer player
                && player.getServer() != null && player.getServer().isSameThread()) return player;
        throw SceneDocument.invalid("server player/thread required");
    }

    public static void register() {
        try {
            // Reads the host's static Data field; a missing class means no host, which is ignored
            // without logging.
            Object data = Class.forName("noppes.npcs.controllers.ScriptContainer").getField("Data").get(null);
            if (data instanceof Map<?, ?> map) {
                @SuppressWarnings({"rawtypes", "unchecked"})
                Map<String, Object> api = (Map) map;
                // Replaces any existing drmScene entry.
                api.put("drmScene", new SceneScriptApi());
            }
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            DochiGameEditorMod.log("Scene script bridge unavailable: " + e.getClass().getSimpleName());
        }
    }
}
