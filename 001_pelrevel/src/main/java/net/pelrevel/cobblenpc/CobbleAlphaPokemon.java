/*
 * Reaches Cobblemon's Alpha flag through reflection, so the code runs whether or not Pokemon has
 * setAlpha. The setter is looked up once at class load; when it is missing, supported() is false
 * and the Alpha-specific steps are skipped. Aspects move between an authored form, which holds the
 * plain alpha aspect, and a visual form that also holds the eye aspect.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.entity.EntityDimensions;

/** Reflective bridge to Cobblemon's optional Alpha property. */
public final class CobbleAlphaPokemon {
    public static final String ASPECT = "alpha";
    public static final String EYES = "alpha_eyes";
    private static final Method SET_ALPHA = setter();

    private CobbleAlphaPokemon() {}

    private static Method setter() {
        try {
            return Pokemon.class.getMethod("setAlpha", boolean.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    public static boolean supported() {
        return SET_ALPHA != null;
    }

    /**
     * Each part is trimmed and matched case-insensitively, so "shiny, ALPHA" gives true and a null
     * string gives false.
     */
    public static boolean selected(String aspects) {
        return aspects != null && Arrays.stream(aspects.split(","))
                .anyMatch(value -> ASPECT.equalsIgnoreCase(value.trim()));
    }

    public static Set<String> visualAspects(Set<String> authored) {
        Set<String> result = new LinkedHashSet<>(authored);
        // The eye aspect is added only to the copy, and only when Alpha is supported and the plain
        // aspect is present.
        if (supported() && result.contains(ASPECT)) result.add(EYES);
        return result;
    }

    public static void apply(Pokemon pokemon, boolean alpha) {
        if (pokemon == null || SET_ALPHA == null) return;
        try {
            SET_ALPHA.invoke(pokemon, alpha);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Could not apply Cobblemon Alpha property", failure);
        }
    }

    public static Set<String> authoredAspects(Pokemon pokemon) {
        // An Alpha property is reported as the plain aspect instead of its eye variant.
        Set<String> result = new LinkedHashSet<>(pokemon.getAspects());
        if (supported()) {
            try {
                // A true isAlpha undoes visualAspects by swapping the eye aspect back to the plain
                // one.
                if (Boolean.TRUE.equals(Pokemon.class.getMethod("isAlpha").invoke(pokemon))) {
                    result.remove(EYES);
                    result.add(ASPECT);
                }
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Could not read Cobblemon Alpha property", failure);
            }
        }
        return result;
    }

    public static float scale(FormData form, boolean alpha) {
        if (!alpha || !supported() || form == null) return 1.0F;
        EntityDimensions box = form.getHitbox();
        // The larger hitbox side times the base scale is clamped to 0.25–5. Size 1 gives 1.1 + 0.8
        // × 0.5 = 1.5, size 5 gives about 1.125, and size 0.25 gives about 1.77, so small forms
        // grow more than large ones.
        double size = Math.max(box.width(), box.height()) * form.getBaseScale();
        return (float) (1.1D + 0.8D * Math.pow(0.5D, Math.max(0.25, Math.min(5.0, size))));
    }
}
