/*
 * Maps each NPC provider id to a callback that opens its basic editor. openBasicEditor resolves a
 * client entity id to its actor extension, then to that provider's callback, and returns false at
 * the first missing step.
 */
package net.pelrevel.dce.core.api.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

import net.pelrevel.dce.core.api.npc.NpcActorRegistry;

public final class NpcActorClientRegistry {
    private static final Map<String, IntConsumer> BASIC = new HashMap<>();

    private NpcActorClientRegistry() {}

    public static synchronized void registerBasicEditor(
            String providerId, IntConsumer opener) {
        java.util.Objects.requireNonNull(opener, "opener");
        // Registering a provider id a second time throws and keeps the first opener.
        if (BASIC.putIfAbsent(providerId, opener) != null) {
            throw new IllegalStateException("npc_basic_opener_duplicate");
        }
    }

    public static boolean openBasicEditor(int entityId) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Returns false when no world is loaded or the id does not name a living entity.
        if (mc.level == null
                || !(mc.level.getEntity(entityId)
                instanceof net.minecraft.world.entity.LivingEntity entity)) {
            return false;
        }
        var actor = NpcActorRegistry.extension(entity);
        if (actor.isEmpty()) {
            return false;
        }
        IntConsumer opener;
        // The lock covers only the lookup, so the opener runs without it.
        synchronized (NpcActorClientRegistry.class) {
            opener = BASIC.get(actor.get().providerId());
        }
        if (opener == null) {
            return false;
        }
        opener.accept(entityId);
        // True means an opener was found and called.
        return true;
    }
}
