/*
 * Computes an entity's collision box from the Cobblemon species and form named in its NPC data,
 * multiplied by the display scale and clamped to fixed bounds. When the data is absent, disabled,
 * unreadable or names no known species, the caller's fallback dimensions are returned unchanged.
 * dimensionKey builds a string that changes whenever species, aspects, shiny or scale change, and
 * refresh makes the entity recompute its dimensions.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;

public final class CobbleNpcHitbox {
    /**
     * Bounds applied after scaling: width stays in [0.25, 64] and height in [0.35, 64] blocks.
     */
    private static final float MIN_WIDTH = 0.25F;
    private static final float MIN_HEIGHT = 0.35F;
    private static final float MAX_SIZE = 64.0F;

    private CobbleNpcHitbox() {}

    public static EntityDimensions dimensionsFor(LivingEntity npc, EntityDimensions fallback) {
        CobbleNpcData data = readData(npc);
        if (data == null) return fallback;
        return dimensionsFor(data, fallback);
    }

    public static EntityDimensions dimensionsFor(CobbleNpcData data, EntityDimensions fallback) {
        if (data == null || !data.enabled()) return fallback;
        EntityDimensions hitbox = hitboxFor(data);
        if (hitbox == null) return fallback;

        // The scale is floored at 0.05 so a zero or negative value still gives a box. Example: a
        // 0.6 × 1.0 hitbox at scale 0.2 becomes 0.12 × 0.2, which the clamps raise to 0.25 × 0.35.
        float scale = Math.max(0.05F, data.displayScale());
        float width = clamp(hitbox.width() * scale, MIN_WIDTH, MAX_SIZE);
        float height = clamp(hitbox.height() * scale, MIN_HEIGHT, MAX_SIZE);
        // Since height is at least 0.35, the eye height ends up between 0.1 and the clamped
        // height, so the eyes never sit above the top of the box.
        float eyeHeight = clamp(hitbox.eyeHeight() * scale, Math.min(0.1F, height), height);
        EntityDimensions dimensions = hitbox.fixed()
                ? EntityDimensions.fixed(width, height)
                : EntityDimensions.scalable(width, height);
        return dimensions.withEyeHeight(eyeHeight);
    }

    public static String dimensionKey(LivingEntity npc) {
        CobbleNpcData data = readData(npc);
        if (data == null || !data.enabled()) return "";
        // Empty for missing or disabled data; otherwise the four fields are joined with "|".
        return data.species() + "|" + data.aspects() + "|" + data.shiny() + "|" + data.scale();
    }

    public static void refresh(LivingEntity npc) {
        if (npc instanceof Entity entity) entity.refreshDimensions();
    }

    private static EntityDimensions hitboxFor(CobbleNpcData data) {
        // Lookup tries the full identifier, then its path as a name, then the raw string as a
        // name; null when nothing matches makes the caller use the fallback.
        ResourceLocation id = ResourceLocation.tryParse(data.species());
        Species species = id == null ? null : PokemonSpecies.getByIdentifier(id);
        if (species == null && id != null) species = PokemonSpecies.getByName(id.getPath());
        if (species == null) species = PokemonSpecies.getByName(data.species());
        if (species == null) return null;

        // Form is chosen by aspects, else the standard form; a form without a hitbox falls back to
        // the species hitbox.
        FormData form = species.getForm(data.aspectSet());
        if (form == null) form = species.getStandardForm();
        EntityDimensions hitbox = form == null ? null : form.getHitbox();
        return hitbox == null ? species.getHitbox() : hitbox;
    }

    private static CobbleNpcData readData(LivingEntity npc) {
        // No extra tag means no NPC data; parse errors are swallowed and treated the same way.
        if (npc == null || CobbleNpcActorData.extra(npc) == null) return null;
        try {
            return CobbleNpcData.fromNpc(npc);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static float clamp(float value, float min, float max) {
        // NaN or infinity maps to the lower bound.
        if (!Float.isFinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }
}
