/*
 * Buffers actor sync payloads by entity id until an entity with that id and a matching UUID exists
 * in the client level, then hands the data to CobbleNpcActorData.receive. A payload can arrive
 * before its entity has spawned on the client, so each entry is retried every tick for up to 100
 * ticks. The receiver stores payloads through client.execute, and the tick listener reads them on
 * the client tick. Each call to register adds another receiver and another set of listeners.
 */
package net.pelrevel.cobblenpc.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcActorSync;
import net.pelrevel.cobblenpc.platform.network.ClientPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Holds received actor data until the matching entity exists on the client. */
final class CobbleNpcActorClientData {
    /**
     * ttl counts the remaining ticks in which the entry may still be matched.
     */
    private record Pending(CobbleNpcActorSync.Payload payload, int ttl) {
    }

    private static final Map<Integer, Pending> PENDING = new HashMap<>();

    static void register() {
        // A newer payload for the same entity id replaces the older one and restarts the count at
        // 100.
        ClientPlayNetworking.registerGlobalReceiver(CobbleNpcActorSync.Payload.ID, (payload, context) ->
                context.client().execute(() -> PENDING.put(payload.entityId(), new Pending(payload, 100))));
        // Each tick, apply pending data to loaded entities; drop entries whose ttl runs out.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            Minecraft client = Minecraft.getInstance();
            // Without a level, the tick does nothing and no ttl is decremented.
            if (client.level == null) return;
            Iterator<Map.Entry<Integer, Pending>> iterator = PENDING.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Pending> entry = iterator.next();
                Pending pending = entry.getValue();
                Entity entity = client.level.getEntity(entry.getKey());
                // The UUID check keeps data away from a different entity that has taken the same
                // numeric id.
                if (entity instanceof LivingEntity living && entity.getUUID().equals(pending.payload().uuid())) {
                    CobbleNpcActorData.receive(living, pending.payload().data());
                    iterator.remove();
                } else if (pending.ttl() <= 1) {
                    iterator.remove();
                } else {
                    entry.setValue(new Pending(pending.payload(), pending.ttl() - 1));
                }
            }
        });
        // Pending data belongs to the connection that sent it and is discarded on disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> PENDING.clear());
    }
}
