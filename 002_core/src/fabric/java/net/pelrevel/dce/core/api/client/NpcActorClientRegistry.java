/*
 * Maps NPC provider ids to callbacks that open a basic editor for an entity id. openBasicEditor
 * resolves the id to a living entity in the current client world, asks NpcActorRegistry for its
 * actor, and runs the opener registered under that actor's provider id. It returns false when
 * there is no world, no living entity with that id, no actor, or no opener for the provider.
 */
package net.pelrevel.dce.core.api.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.npc.NpcActor;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.class_1309;
import net.minecraft.class_310;

/** Client-side NPC behavior and editor provider contract. */
@Environment(EnvType.CLIENT)
public final class NpcActorClientRegistry {
    private static final Map<String, IntConsumer> BASIC = new HashMap<>();
    private NpcActorClientRegistry() {}

    public static synchronized void registerBasicEditor(String providerId,
                                                        IntConsumer opener) {
        Objects.requireNonNull(opener, "opener");
        // Each provider id takes one opener; a second registration throws instead of replacing the
        // first.
        if (BASIC.putIfAbsent(providerId, opener) != null) throw new IllegalStateException("npc_basic_opener_duplicate");
    }

    public static boolean openBasicEditor(int entityId) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null
                || !(mc.field_1687.method_8469(entityId) instanceof class_1309 entity)) return false;
        Optional<NpcActor> actor = NpcActorRegistry.extension(entity);
        if (actor.isEmpty()) return false;
        IntConsumer opener;
        // The opener is read under the class lock but run after releasing it.
        synchronized (NpcActorClientRegistry.class) { opener = BASIC.get(actor.get().providerId()); }
        if (opener == null) return false;
        // Returns true once the opener has been called, whatever the opener then does.
        opener.accept(entityId);
        return true;
    }
}
