/*
 * Builds the lists of animation and pose names that an editor can offer for a Pokemon shown on an
 * NPC. Both option methods resolve a posable model the same way: parse the species as a resource
 * location, prime a fresh render state with the NPC and its data, and ask the Cobblemon model
 * repository for a poser. Trainer slots are first turned into CobbleNpcData by renderData. A
 * throwable during the lookup is logged at debug level and does not escape. The lists then fall
 * back to fixed defaults, and callers receive an immutable list.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository;
import com.cobblemon.mod.common.entity.PoseType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.pelrevel.cobblenpc.CobbleNpcData;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.client.render.CobbleNpcRenderState;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

final class CobblePokemonModelOptions {
    /**
     * Fallback names, used only when no poser was resolved or it reported no animation keys.
     */
    private static final List<String> COMMON_ANIMATIONS = List.of(
            "cry", "physical", "special", "status", "recoil", "sleep", "faint"
    );

    private CobblePokemonModelOptions() {
    }

    /**
     * Collects the poser's animation keys, with the LinkedHashSet dropping duplicates. It falls
     * back to COMMON_ANIMATIONS when the set is empty, then removes null or blank names and sorts
     * by natural string order. For example, keys {sleep, cry, faint} become [cry, faint, sleep].
     */
    static List<String> animationOptions(LivingEntity npc, CobbleNpcData data) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        String speciesId = data == null ? "" : data.species();
        try {
            PosableModel poser = poser(npc, data);
            if (poser != null) {
                values.addAll(poser.getAnimations().keySet());
            }
        } catch (Throwable throwable) {
            // Catching Throwable keeps any model lookup failure from breaking the editor; the set
            // stays empty, so the fallback below applies.
            CobbleNpcMod.LOGGER.debug("Could not enumerate animations for {}", speciesId, throwable);
        }
        if (values.isEmpty()) {
            values.addAll(COMMON_ANIMATIONS);
        }
        List<String> sorted = new ArrayList<>(values);
        sorted.removeIf(value -> value == null || value.isBlank());
        sorted.sort(String::compareTo);
        return List.copyOf(sorted);
    }

    /**
     * Puts AUTO first. It then adds the name of each pose type that isEditorPose accepts, across
     * all of the model's poses, in first-seen order without duplicates. Unlike the animation list,
     * this one is not sorted.
     */
    static List<String> poseOptions(LivingEntity npc, CobbleNpcData data) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        values.add("AUTO");
        String speciesId = data == null ? "" : data.species();
        try {
            PosableModel poser = poser(npc, data);
            if (poser != null) {
                for (Pose modelPose : poser.getPoses().values()) {
                    // A null pose in the model's map is skipped rather than dereferenced.
                    if (modelPose == null) {
                        continue;
                    }
                    for (PoseType poseType : modelPose.getPoseTypes()) {
                        if (isEditorPose(poseType)) {
                            values.add(poseType.name());
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            CobbleNpcMod.LOGGER.debug("Could not enumerate poses for {}", speciesId, throwable);
        }
        // Only "AUTO" was found, so offer at least a standing pose.
        if (values.size() == 1) {
            values.add("STAND");
        }
        return List.copyOf(values);
    }

    /**
     * Trainer-slot variants convert the slot and appearance through renderData and then share the
     * same lookup and fallbacks.
     */
    static List<String> animationOptions(LivingEntity npc, CobbleTrainerData.PokemonSlot pokemon, CobbleTrainerData.Appearance appearance) {
        return animationOptions(npc, renderData(pokemon, appearance));
    }

    static List<String> poseOptions(LivingEntity npc, CobbleTrainerData.PokemonSlot pokemon, CobbleTrainerData.Appearance appearance) {
        return poseOptions(npc, renderData(pokemon, appearance));
    }

    private static PosableModel poser(LivingEntity npc, CobbleNpcData data) {
        if (npc == null) {
            return null;
        }
        return CustomNpcModels.poser(npc, data);
    }

    private static final class CustomNpcModels {
        /**
         * Returns null when the species string does not parse as a resource location. The state is
         * updated with the NPC and data before the lookup because it is passed to the repository;
         * the poser found is then stored back on that state.
         */
        private static PosableModel poser(LivingEntity npc, CobbleNpcData data) {
            if (npc == null || data == null) {
                return null;
            }
            ResourceLocation species = ResourceLocation.tryParse(data.species());
            if (species == null) {
                return null;
            }
            CobbleNpcRenderState state = new CobbleNpcRenderState(npc);
            state.update(npc, data);
            PosableModel poser = VaryingModelRepository.INSTANCE.getPoser(species, state);
            if (poser != null) {
                state.setCurrentModel(poser);
            }
            return poser;
        }
    }

    /**
     * A null slot or appearance is replaced by its defaults. Aspects are built in this order: the
     * form if not blank, then the gender unless it is "random", then each trimmed comma-separated
     * entry not already present. For example, form "alolan", gender "male" and aspects " x, male"
     * give "alolan,male,x". The last constructor argument is fixed at 0L.
     */
    private static CobbleNpcData renderData(CobbleTrainerData.PokemonSlot pokemon, CobbleTrainerData.Appearance appearance) {
        CobbleTrainerData.PokemonSlot safePokemon = pokemon == null ? CobbleTrainerData.PokemonSlot.defaults() : pokemon;
        CobbleTrainerData.Appearance safeAppearance = appearance == null ? CobbleTrainerData.Appearance.defaults() : appearance;
        List<String> aspects = new ArrayList<>();
        if (!safePokemon.form().isBlank()) {
            aspects.add(safePokemon.form());
        }
        if (!"random".equals(safePokemon.gender())) {
            aspects.add(safePokemon.gender());
        }
        for (String value : safePokemon.aspects().split(",")) {
            String clean = value.trim();
            if (!clean.isBlank() && !aspects.contains(clean)) {
                aspects.add(clean);
            }
        }
        return new CobbleNpcData(
                safeAppearance.enabled(),
                safePokemon.species(),
                String.join(",", aspects),
                safePokemon.shiny(),
                safeAppearance.shining(),
                safeAppearance.scale(),
                safeAppearance.pose(),
                safeAppearance.animation(),
                0L
        );
    }

    /**
     * Restricts pose choices to eight PoseType values; any other type found on the model is never
     * offered.
     */
    private static boolean isEditorPose(PoseType poseType) {
        return poseType == PoseType.STAND
                || poseType == PoseType.WALK
                || poseType == PoseType.HOVER
                || poseType == PoseType.FLY
                || poseType == PoseType.FLOAT
                || poseType == PoseType.SWIM
                || poseType == PoseType.SLEEP
                || poseType == PoseType.GLIDE;
    }
}
