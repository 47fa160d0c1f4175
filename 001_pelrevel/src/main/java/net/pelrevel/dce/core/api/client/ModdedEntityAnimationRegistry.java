/*
 * Keeps animation adapters ordered by priority and sends play, maintain and animation listing
 * through them. For play and maintain, the first adapter that supports the entity pair and returns
 * true wins. Otherwise ModdedEntityAnimationSupport handles the request. Speed and playback are
 * normalized before any adapter sees them, and a runtime exception from an adapter counts as not
 * handled.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.pelrevel.dce.core.npcmodel.ModdedEntityAnimationSupport;
import net.pelrevel.dce.core.npcmodel.NpcAnimationBinding;
import net.minecraft.world.entity.LivingEntity;

/** Priority-ordered modded animation router that falls back to the default support path. */
public final class ModdedEntityAnimationRegistry {
    /**
     * Iteration works on a snapshot, so a register call during play does not disturb the loop.
     */
    private static final List<Entry> ENTRIES = new CopyOnWriteArrayList<>();

    private ModdedEntityAnimationRegistry() {}

    public static void register(ModdedEntityAnimationAdapter adapter, int priority) {
        if (adapter == null || adapter.id() == null || adapter.id().isBlank()) {
            throw new IllegalArgumentException("modded entity animation adapter and id are required");
        }
        // Registering an id again replaces its earlier entry, which can also change its priority.
        ENTRIES.removeIf(entry -> entry.adapter().id().equals(adapter.id()));
        ENTRIES.add(new Entry(adapter, priority));
        // Higher priority comes first and ties sort by id, so (10, "c"), (5, "a") and (5, "b")
        // come out in that order.
        ENTRIES.sort(Comparator.comparingInt(Entry::priority).reversed()
                .thenComparing(entry -> entry.adapter().id()));
    }

    public static boolean play(LivingEntity npc, LivingEntity modelEntity, String animation, double speed) {
        // Without a playback mode, "once" is used.
        return play(npc, modelEntity, animation, "once", speed);
    }

    public static boolean play(LivingEntity npc, LivingEntity modelEntity, String animation,
                               String playback, double speed) {
        // Missing entities or a blank animation return false without asking any adapter.
        if (npc == null || modelEntity == null || animation == null || animation.isBlank()) return false;
        String policy = normalizePlayback(playback);
        for (Entry entry : ENTRIES) {
            try {
                if (entry.adapter().supports(npc, modelEntity)
                        && entry.adapter().play(npc, modelEntity, animation, policy, clampSpeed(speed))) {
                    return true;
                }
            } catch (RuntimeException ignored) {
            }
        }
        // When no adapter handled the request, the built-in path gets the trimmed name.
        return ModdedEntityAnimationSupport.play(modelEntity, animation.trim(), policy, clampSpeed(speed));
    }

    public static boolean maintain(LivingEntity npc, LivingEntity modelEntity, String animation,
                                   String playback, double speed) {
        if (npc == null || modelEntity == null || animation == null || animation.isBlank()) return false;
        String policy = normalizePlayback(playback);
        for (Entry entry : ENTRIES) {
            try {
                if (entry.adapter().supports(npc, modelEntity)
                        && entry.adapter().maintain(
                        npc, modelEntity, animation, policy, clampSpeed(speed))) {
                    return true;
                }
            } catch (RuntimeException ignored) {
            }
        }
        // Like play, this falls back to the built-in support with the trimmed name.
        return ModdedEntityAnimationSupport.maintain(
                modelEntity, animation.trim(), policy, clampSpeed(speed));
    }

    public static List<String> animations(LivingEntity npc, LivingEntity modelEntity) {
        if (npc == null || modelEntity == null) return List.of();
        // Names from all supporting adapters are merged without duplicates in first-seen order,
        // and the built-in names come last.
        Set<String> result = new LinkedHashSet<>();
        for (Entry entry : ENTRIES) {
            try {
                if (entry.adapter().supports(npc, modelEntity)) {
                    result.addAll(entry.adapter().animations(npc, modelEntity));
                }
            } catch (RuntimeException ignored) {
            }
        }
        ModdedEntityAnimationSupport.collect(modelEntity, result);
        // Null or blank names are dropped only after every source has added its names.
        result.removeIf(value -> value == null || value.isBlank());
        return List.copyOf(result);
    }

    private static double clampSpeed(double speed) {
        // NaN or infinity becomes 1.0. Other values are clamped to 0 through 32, so 50 becomes 32
        // and -1 becomes 0.
        return Double.isFinite(speed) ? Math.max(0.0D, Math.min(32.0D, speed)) : 1.0D;
    }

    private static String normalizePlayback(String playback) {
        String normalized = NpcAnimationBinding.playbackFromName(playback);
        // When playbackFromName returns null, the mode falls back to "once".
        return normalized == null ? "once" : normalized;
    }

    private record Entry(ModdedEntityAnimationAdapter adapter, int priority) {
    }
}
