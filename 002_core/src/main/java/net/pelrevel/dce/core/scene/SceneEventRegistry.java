/*
 * Maps namespaced scene event ids to handlers, guarded by the class lock. find prefers a local
 * handler and otherwise falls back to the legacy bridge. ids merges local ids in registration
 * order with legacy ids, dropping duplicates.
 */
package net.pelrevel.dce.core.scene;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.level.ServerPlayer;

public final class SceneEventRegistry {
    private static final Map<String, Handler> HANDLERS = new LinkedHashMap<>();

    private SceneEventRegistry() {
    }

    public static synchronized void register(String id, Handler handler) {
        // The id must be namespace:path in lowercase; for example, dochi:command passes, Dochi:x
        // fails, and a slash is allowed only after the colon.
        if (id == null || !id.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+") || handler == null)
            throw new IllegalArgumentException("Invalid scene event registration");
        // The first registration for an id stays; a second one throws instead of replacing it.
        if (HANDLERS.putIfAbsent(id, handler) != null)
            throw new IllegalArgumentException("Duplicate scene event: " + id);
        // Ids that the legacy API reports as owned are also published to it by reflection, so both
        // sides see the handler.
        if (LegacyDrmApi.owned(id)) LegacyDrmApi.publish(SceneEventRegistry.class,
                "register", new Class<?>[]{String.class, Handler.class}, id, handler);
    }

    public static synchronized Optional<Handler> find(String id) {
        Handler handler = HANDLERS.get(id);
        // A local handler hides any legacy one with the same id.
        return handler == null ? LegacyDrmScenes.find(id) : Optional.of(handler);
    }

    public static synchronized List<String> ids() {
        Set<String> ids = new LinkedHashSet<>(HANDLERS.keySet());
        ids.addAll(LegacyDrmScenes.ids());
        return List.copyOf(ids);
    }

    @FunctionalInterface
    public interface Handler {
        void execute(ServerPlayer player, LivingEntity npc, JsonObject data);
    }

}
