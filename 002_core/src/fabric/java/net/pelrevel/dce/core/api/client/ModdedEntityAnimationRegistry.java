/*
 * Keeps animation adapters sorted by priority and routes play, maintain and animation listing
 * through them before the generic ModdedEntityAnimationSupport path. play and maintain stop at the
 * first supporting adapter that returns true; otherwise the generic path decides. animations
 * merges names from every supporting adapter ahead of the generic ones. The mode is normalized to
 * a playback name, defaulting to "once", and speed is clamped before any adapter sees it.
 * Exceptions from an adapter are caught, so later adapters and the fallback still run.
 */
package net.pelrevel.dce.core.api.client;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.npcmodel.ModdedEntityAnimationSupport;
import net.pelrevel.dce.core.npcmodel.NpcAnimationBinding;
import net.minecraft.class_1309;

/**
 * Routes preview, debug and script animation commands to a modded
 * entity renderer. The adapter is not tied to a model vendor.
 */
@Environment(EnvType.CLIENT)
public final class ModdedEntityAnimationRegistry {
    /**
     * Copy-on-write iteration lets the lookup methods walk a snapshot while register replaces and
     * re-sorts entries.
     */
    private static final List<Entry> ENTRIES = new CopyOnWriteArrayList<>();

    private ModdedEntityAnimationRegistry() {}

    public static void register(ModdedEntityAnimationAdapter adapter, int priority) {
        if (adapter == null || adapter.id() == null || adapter.id().isBlank()) {
            throw new IllegalArgumentException("modded entity animation adapter and id are required");
        }
        // Registering an id again replaces the earlier adapter and its priority.
        ENTRIES.removeIf(entry -> entry.adapter().id().equals(adapter.id()));
        ENTRIES.add(new Entry(adapter, priority));
        // Highest priority comes first, and equal priorities sort by id, e.g. (10,"b"), (10,"a"),
        // (5,"c") run as a, b, c.
        ENTRIES.sort(Comparator.comparingInt(Entry::priority).reversed()
                .thenComparing(entry -> entry.adapter().id()));
    }

    /** @return true if an adapter or the generic model path performed playback. */
    public static boolean play(class_1309 npc, class_1309 modelEntity,
                               String animation, double speed) {
        return play(npc, modelEntity, animation, "once", speed);
    }
    public static boolean play(class_1309 npc, class_1309 modelEntity,
                               String animation, String mode, double speed) {
        // Null entities or a blank animation return false without consulting adapters or the
        // fallback.
        if (npc == null || modelEntity == null || animation == null || animation.isBlank()) return false;
        String normalizedMode = normalizePlayback(mode);
        for (Entry entry : ENTRIES) {
            try {
                // Adapters that don't support the pair are skipped; a supporting adapter that
                // returns false passes the call on to the next one.
                if (entry.adapter().supports(npc, modelEntity)
                        && entry.adapter().play(npc, modelEntity,
                            animation, normalizedMode, clampSpeed(speed))) return true;
            } catch (RuntimeException ignored) {
                // A failing adapter must not disable fallback playback.
            }
        }
        // Fall back to the generic model path when no adapter handled the animation.
        return ModdedEntityAnimationSupport.play(modelEntity, animation.trim(),
                normalizedMode, clampSpeed(speed));
    }

    public static boolean maintain(class_1309 npc, class_1309 modelEntity,
                                   String animation, String mode, double speed) {
        if (npc == null || modelEntity == null || animation == null || animation.isBlank()) return false;
        String normalizedMode = normalizePlayback(mode);
        for (Entry entry : ENTRIES) {
            try {
                if (entry.adapter().supports(npc, modelEntity)
                        && entry.adapter().maintain(npc, modelEntity, animation,
                            normalizedMode, clampSpeed(speed))) return true;
            } catch (RuntimeException ignored) {
                // A failing adapter must not break the generic model fallback.
            }
        }
        // As in play, adapters get the animation string as given, and only this fallback receives
        // it trimmed.
        return ModdedEntityAnimationSupport.maintain(modelEntity,
                animation.trim(), normalizedMode, clampSpeed(speed));
    }

    /** Editor-facing identifiers exposed by registered adapters plus the generic model fallback. */
    public static List<String> animations(class_1309 npc,
                                                class_1309 modelEntity) {
        if (npc == null || modelEntity == null) return List.of();
        // Insertion order keeps adapter names ahead of generic ones and drops duplicates, keeping
        // the first occurrence.
        Set<String> result = new LinkedHashSet<>();
        for (Entry entry : ENTRIES) {
            try {
                if (entry.adapter().supports(npc, modelEntity))
                    result.addAll(entry.adapter().animations(npc, modelEntity));
            } catch (RuntimeException ignored) {}
        }
        // Keep model-specific adapters above this generic discovery layer.
        ModdedEntityAnimationSupport.collect(modelEntity, result);
        // Null or blank names from adapters or the generic layer are removed only after every
        // source has been merged.
        result.removeIf(value -> value == null || value.isBlank());
        return List.copyOf(result);
    }

    private static double clampSpeed(double value) {
        // For example 50 becomes 32, -1 becomes 0, and NaN or infinity becomes 1.
        return Double.isFinite(value) ? Math.max(0D, Math.min(32D, value)) : 1D;
    }

    private static String normalizePlayback(String value) {
        String normalized = NpcAnimationBinding.playbackFromName(value);
        // Any mode that playbackFromName cannot map, including null, plays as "once".
        return normalized == null ? "once" : normalized;
    }

    @Environment(EnvType.CLIENT)
    private record Entry(ModdedEntityAnimationAdapter adapter,
                         int priority) {}
}
