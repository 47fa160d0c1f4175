/*
 * Builds and restores NBT snapshots used to clone NPCs, and derives display-only NBT from an
 * entity. For NPCs that are neither legacy nor Cobblemon NPCEntity, capture calls
 * NpcTemplateRegistry.capture through reflection and wraps the result under KEY together with the
 * entity type id; otherwise it copies the supplied fallback. create reverses this: tags holding
 * KEY go to NpcTemplateRegistry.create and all others to vanilla loading. visual and bindingPolicy
 * walk nested compounds to strip gameplay data or change binding follow-source flags.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import net.pelrevel.dce.core.api.npc.NpcTemplateRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class CobbleNpcClones {
    /**
     * The presence of this key chooses the provider path in create and visual.
     */
    public static final String KEY = "cobble_npc:provider_snapshot";

    private CobbleNpcClones() {
    }

    public static CompoundTag capture(LivingEntity source, CompoundTag fallback) {
        if (CobbleNpcActorData.legacy(source) || source instanceof NPCEntity) {
            // The fallback is returned as a copy, so the caller's tag and the snapshot never share
            // state.
            return fallback.copy();
        }
        try {
            // invoke with a null receiver calls the static capture method.
            CompoundTag providerSnapshot = (CompoundTag) NpcTemplateRegistry.class
                    .getMethod("capture", LivingEntity.class).invoke(null, source);
            CompoundTag snapshot = new CompoundTag();
            snapshot.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(source.getType())
                    .toString());
            snapshot.put(KEY, providerSnapshot.copy());
            return snapshot;
        } catch (ReflectiveOperationException error) {
            throw failure(error);
        }
    }

    public static Entity create(CompoundTag snapshot, ServerLevel level) {
        if (!snapshot.contains(KEY)) {
            // Vanilla loading reads the entity type from the snapshot's "id"; the identity
            // function keeps every loaded entity as is.
            return EntityType.loadEntityRecursive(snapshot, level, entity -> entity);
        }
        try {
            // The provider gets a copy of the inner tag, so the stored snapshot stays unchanged.
            return (LivingEntity) NpcTemplateRegistry.class
                    .getMethod("create", ServerLevel.class, CompoundTag.class)
                    .invoke(null, level, snapshot.getCompound(KEY).copy());
        } catch (ReflectiveOperationException error) {
            throw failure(error);
        }
    }

    public static CompoundTag visual(LivingEntity source) {
        CompoundTag raw = new CompoundTag();
        // The full vanilla save serves as the capture fallback and as the visual source for legacy
        // and NPCEntity NPCs.
        source.save(raw);
        CompoundTag captured = capture(source, raw);
        // On the provider path only the inner "Data" compound is shown; a missing "Data" yields an
        // empty compound.
        CompoundTag visual = captured.contains(KEY)
                ? captured.getCompound(KEY).getCompound("Data").copy()
                : raw.copy();
        redact(visual);
        // The id is written after redact, so the entity's real type id is always the one present.
        visual.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(source.getType())
                .toString());
        return visual;
    }

    /**
     * Recurses through nested compounds. Under "cobble_npc:profiles" it keeps only the appearance
     * compound at ROOT_KEY, and it drops trainer, shop, scheduler and spawner keys at any depth.
     * The key set is copied so entries can be removed or replaced while iterating.
     */
    private static void redact(CompoundTag data) {
        for (String key : Set.copyOf(data.getAllKeys())) {
            if (key.equals("cobble_npc:profiles")) {
                CompoundTag appearance = data.getCompound(key)
                        .getCompound(CobbleNpcData.ROOT_KEY).copy();
                CompoundTag profiles = new CompoundTag();
                if (!appearance.isEmpty()) profiles.put(CobbleNpcData.ROOT_KEY, appearance);
                data.put(key, profiles);
            } else if (Set.of(
                    "CobbleTrainer", "CobbleApplyBindings",
                    "CobblePokeMart", "CobbleNurseJoy",
                    "CobbleStarterSelector", "CobbleBattleSchedulerRun",
                    "CobbleSpawnerLease").contains(key)) {
                data.remove(key);
            } else if (data.get(key) instanceof CompoundTag child) {
                redact(child);
            }
        }
    }

    /**
     * Sets the follow-source flag on every binding in every "cobble_npc:profiles" compound found
     * at any depth.
     */
    public static void bindingPolicy(CompoundTag data, boolean followSource) {
        for (String key : Set.copyOf(data.getAllKeys())) {
            if (key.equals("cobble_npc:profiles")) {
                CobbleApplyBindingStore.setAllFollowSource(
                        data.getCompound(key), followSource);
            } else if (data.get(key) instanceof CompoundTag child) {
                bindingPolicy(child, followSource);
            }
        }
    }

    private static IllegalArgumentException failure(ReflectiveOperationException error) {
        // Unwraps InvocationTargetException, so the exception thrown by the provider becomes the
        // cause rather than the reflection wrapper.
        Throwable cause = error instanceof InvocationTargetException invocation
                ? invocation.getCause() : error;
        return new IllegalArgumentException("clone.error.provider_snapshot", cause);
    }
}
