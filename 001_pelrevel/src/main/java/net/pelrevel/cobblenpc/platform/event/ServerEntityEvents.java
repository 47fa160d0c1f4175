/*
 * Passes each entity that joins a server-side level, together with that level, to the ENTITY_LOAD
 * listeners in registration order. The bus hook is added when the class is first initialized.
 */
package net.pelrevel.cobblenpc.platform.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** Forwards entities joining a server level to the entity-load listeners. */
public final class ServerEntityEvents {
    public static final EntityLoadEvent ENTITY_LOAD = new EntityLoadEvent();

    static {
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
            // Joins into any other kind of level are ignored, so listeners always receive a
            // ServerLevel.
            if (event.getLevel() instanceof ServerLevel level) {
                ENTITY_LOAD.fire(event.getEntity(), level);
            }
        });
    }

    private ServerEntityEvents() {}

    public static final class EntityLoadEvent {
        /**
         * The list is copy-on-write, so a listener registered while a fire is running is not
         * called until the next event.
         */
        private final List<BiConsumer<Entity, ServerLevel>> listeners = new CopyOnWriteArrayList<>();

        public void register(BiConsumer<Entity, ServerLevel> listener) {
            listeners.add(listener);
        }

        private void fire(Entity entity, ServerLevel level) {
            listeners.forEach(listener -> listener.accept(entity, level));
        }
    }
}
