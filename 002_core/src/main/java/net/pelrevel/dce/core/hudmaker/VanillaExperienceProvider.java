package net.pelrevel.dce.core.hudmaker;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.player.LocalPlayer;

/**
 * Provides vanilla Minecraft experience level and progress for DrawUI text and ProgressBar controls.
 *
 * <p><b>Resource ID:</b> {@code VANILLA_EXPERIENCE}</p>
 * <p><b>Fields:</b> {@code level}, {@code current}, {@code total},
 * {@code progress}, {@code ratio}, and {@code formatted}. Progress is within
 * the current level, showing {@code Lv N}.</p>
 * <p><b>Default text:</b> The formatted level, such as {@code Lv N}.</p>
 * <p><b>Default ProgressBar value:</b> The in-level progress ratio.</p>
 * <p>This provider reads the local player's experience level and progress. Missing players yield an empty value, and total XP is
 * exposed separately from the level-local progress.</p>
 */

@Environment(EnvType.CLIENT)
public final class VanillaExperienceProvider implements HudValueProvider {
    /** Stable runtime value exposed by this provider. */
    public static final String TYPE = "VANILLA_EXPERIENCE";

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Computes the current vanilla experience value for the supplied player.
     * Missing players produce an empty value. The returned field map keeps the
     * stable built-in experience schema; the default numeric binding is the
     * progress clamped to zero-to-one.
     */
    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        if (player == null) return HudValue.empty();
        int level = Math.max(0, player.experienceLevel);
        int total = Math.max(0, player.totalExperience);
        float progress = VanillaArmorProvider.clamp(player.experienceProgress, 0.0F, 1.0F);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("level", Integer.toString(level));
        // "current" holds the level, not in-level progress, so a binding on current yields the
        // level number.
        fields.put("current", Integer.toString(level));
        fields.put("total", Integer.toString(total));
        fields.put("progress", Float.toString(progress));
        // "ratio" mirrors "progress" so the default blank-field numeric binding, which reads
        // "ratio", gets the in-level fraction. For example, 40% through level 12 gives 0.4 and "Lv
        // 12".
        fields.put("ratio", Float.toString(progress));
        fields.put("formatted", "Lv " + level);
        // A null binding is replaced before reaching the shared helpers, which expect a non-null
        // binding.
        HudBinding safe = binding == null ? HudBinding.none() : binding;
        return new HudValue(fields,
                VanillaArmorProvider.textFor(safe, fields),
                VanillaArmorProvider.numberFor(safe, fields, progress));
    }
}
