/*
 * Immutable record of the Pokémon appearance an NPC shows, stored as a compound under ROOT_KEY in
 * the actor's extra NBT. toNbt runs every field through its sanitiser, and fromNbt does the same
 * for all fields but the aspects, so saved values stay within defaults and ranges. saveToNpc
 * writes that tag, marks the actor touched and refreshes its hitbox. aspectSet expands the
 * comma-separated aspect list by matching it against the species' forms and adds shiny.
 * displayScale uses that expanded set to find the form and combines it with alpha scaling.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public record CobbleNpcData(
        boolean enabled,
        String species,
        String aspects,
        boolean shiny,
        boolean shining,
        float scale,
        String pose,
        String animation,
        long playNonce) {
    public static final String ROOT_KEY = "CobbleNpc";
    private static final String DEFAULT_SPECIES = "cobblemon:bulbasaur";
    private static final float DEFAULT_SCALE = 1.0F;

    /**
     * A disabled appearance: bulbasaur at scale 1 with the AUTO pose and no animation;
     * enabledDefaults differs only in the flag.
     */
    public static CobbleNpcData defaults() {
        return new CobbleNpcData(false, DEFAULT_SPECIES, "", false, false, DEFAULT_SCALE, "AUTO", "", 0L);
    }

    public static CobbleNpcData enabledDefaults() {
        return new CobbleNpcData(true, DEFAULT_SPECIES, "", false, false, DEFAULT_SCALE, "AUTO", "", 0L);
    }

    public static CobbleNpcData fromNpc(LivingEntity npc) {
        return fromExtra(CobbleNpcActorData.extra(npc));
    }

    public static CobbleNpcData fromExtra(CompoundTag extra) {
        // NPCs with no stored tag read as defaults, so they are disabled.
        if (extra == null || !extra.contains(ROOT_KEY)) {
            return defaults();
        }
        return fromNbt(extra.getCompound(ROOT_KEY));
    }

    public static CobbleNpcData fromNbt(CompoundTag nbt) {
        boolean enabled = nbt.getBoolean("Enabled");
        String species = sanitizeSpecies(nbt.getString("Species"));
        // Aspects are read as stored; they are only cleaned in toNbt and aspectSet.
        String aspects = nbt.getString("Aspects");
        boolean shiny = nbt.getBoolean("Shiny");
        boolean shining = nbt.getBoolean("Shining");
        // A missing Scale falls back to 1.0, not getFloat's 0, which would clamp to 0.05.
        float scale = clampScale(nbt.contains("Scale") ? nbt.getFloat("Scale") : DEFAULT_SCALE);
        String pose = sanitizePose(nbt.getString("Pose"));
        String animation = sanitizeAnimation(nbt.getString("Animation"));
        long playNonce = nbt.getLong("PlayNonce");
        return new CobbleNpcData(enabled, species, aspects, shiny, shining, scale, pose, animation, playNonce);
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.putBoolean("Enabled", this.enabled);
        nbt.putString("Species", sanitizeSpecies(this.species));
        nbt.putString("Aspects", sanitizeAspects(this.aspects));
        nbt.putBoolean("Shiny", this.shiny);
        nbt.putBoolean("Shining", this.shining);
        nbt.putFloat("Scale", clampScale(this.scale));
        nbt.putString("Pose", sanitizePose(this.pose));
        nbt.putString("Animation", sanitizeAnimation(this.animation));
        nbt.putLong("PlayNonce", this.playNonce);
        return nbt;
    }

    public void saveToNpc(LivingEntity npc) {
        // The tag is written into extra before touch and the hitbox refresh, so both run after the
        // new data is in place.
        CobbleNpcActorData.extra(npc).put(ROOT_KEY, this.toNbt());
        CobbleNpcActorData.touch(npc);
        CobbleNpcHitbox.refresh(npc);
    }

    /**
     * For example, " Galarian,shiny,galarian" cleans to {galarian, shiny}. The aspects of any form
     * whose name, showdown id or aspect normalises to one of these tokens are added, "shiny" is
     * added when the flag is set, and the set is finally passed through
     * CobbleAlphaPokemon.visualAspects.
     */
    public Set<String> aspectSet() {
        LinkedHashSet<String> values = Arrays.stream(sanitizeAspects(this.aspects).split(","))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // The result starts with the requested tokens, so tokens that match no form are still
        // kept.
        LinkedHashSet<String> resolved = new LinkedHashSet<>(values);
        resolveFormAspects(values, resolved);
        if (this.shiny) {
            resolved.add("shiny");
        }
        return CobbleAlphaPokemon.visualAspects(resolved);
    }

    public boolean alpha() {
        // Alpha is read from the raw aspects string and counts only while alpha support is
        // available.
        return CobbleAlphaPokemon.supported() && CobbleAlphaPokemon.selected(this.aspects);
    }

    public float displayScale() {
        // An unparsable id or unknown species leaves the form null. The stored scale is then
        // multiplied by whatever CobbleAlphaPokemon.scale returns for a null form.
        ResourceLocation id = ResourceLocation.tryParse(this.species);
        Species parsedSpecies = id == null ? null : PokemonSpecies.getByIdentifier(id);
        FormData form = parsedSpecies == null ? null : parsedSpecies.getForm(this.aspectSet());
        return this.scale * CobbleAlphaPokemon.scale(form, this.alpha());
    }

    public CobbleNpcData withEnabled(boolean value) {
        return new CobbleNpcData(value, this.species, this.aspects, this.shiny, this.shining, this.scale, this.pose, this.animation, this.playNonce);
    }

    public CobbleNpcData withPlayNonce(long value) {
        return new CobbleNpcData(this.enabled, this.species, this.aspects, this.shiny, this.shining, this.scale, this.pose, this.animation, value);
    }

    private static String sanitizeSpecies(String species) {
        // "Pikachu" becomes "cobblemon:pikachu", "mymod:foo" is kept, and null or blank gives the
        // bulbasaur default.
        String value = species == null ? "" : species.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            return DEFAULT_SPECIES;
        }
        return value.contains(":") ? value : "cobblemon:" + value;
    }

    private static String sanitizeAspects(String aspects) {
        if (aspects == null || aspects.isBlank()) {
            return "";
        }
        // " Alola ,,ALOLA" becomes "alola": parts are trimmed, lower-cased, emptied parts dropped
        // and duplicates removed in first-seen order.
        return Arrays.stream(aspects.split(","))
                .map(part -> part.trim().toLowerCase(Locale.ROOT))
                .filter(part -> !part.isEmpty())
                .distinct()
                .collect(Collectors.joining(","));
    }

    private void resolveFormAspects(Set<String> requested, Set<String> resolved) {
        if (requested.isEmpty()) {
            return;
        }
        // Does nothing for an empty request or a species that cannot be found.
        Species speciesObject = speciesFromId(this.species);
        if (speciesObject == null) {
            return;
        }

        Set<String> normalizedRequested = requested.stream()
                .map(CobbleNpcData::normalizeAspectToken)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        for (FormData form : speciesObject.getForms()) {
            if (form == null) {
                continue;
            }
            if (matchesRequestedAspect(form, normalizedRequested)) {
                resolved.addAll(form.getAspects());
            }
        }
    }

    /**
     * A form matches when its name, its showdown form id or any of its aspects equals a requested
     * token after normalisation.
     */
    private static boolean matchesRequestedAspect(FormData form, Set<String> normalizedRequested) {
        if (normalizedRequested.contains(normalizeAspectToken(form.getName()))) {
            return true;
        }
        if (normalizedRequested.contains(normalizeAspectToken(form.formOnlyShowdownId()))) {
            return true;
        }

        for (String aspect : form.getAspects()) {
            if (normalizedRequested.contains(normalizeAspectToken(aspect))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the full identifier, then the identifier's path as a name, then the raw string as a
     * name.
     */
    private static Species speciesFromId(String speciesId) {
        String normalized = sanitizeSpecies(speciesId);
        ResourceLocation id = ResourceLocation.tryParse(normalized);
        Species species = id == null ? null : PokemonSpecies.getByIdentifier(id);
        if (species != null) {
            return species;
        }
        if (id != null) {
            species = PokemonSpecies.getByName(id.getPath());
            if (species != null) {
                return species;
            }
        }
        return PokemonSpecies.getByName(speciesId);
    }

    private static String normalizeAspectToken(String token) {
        if (token == null) {
            return "";
        }
        // "Alola-Form", "alola_form" and "Alola Form" all become "alolaform", so spacing and
        // separators do not affect matching.
        return token.trim()
                .toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("_", "")
                .replace("-", "");
    }

    private static String sanitizePose(String pose) {
        // Blank, null or "NONE" in any case gives AUTO; anything else is trimmed and upper-cased,
        // so "sit" becomes "SIT".
        if (pose == null || pose.isBlank() || "NONE".equalsIgnoreCase(pose.trim())) {
            return "AUTO";
        }
        return pose.trim().toUpperCase(Locale.ROOT);
    }

    private static String sanitizeAnimation(String animation) {
        // Blank, null or "NONE" means no animation; other names keep their case and are only
        // trimmed.
        if (animation == null || animation.isBlank() || "NONE".equalsIgnoreCase(animation.trim())) {
            return "";
        }
        return animation.trim();
    }

    private static float clampScale(float value) {
        // NaN or infinite values give 1.0; everything else is clamped to 0.05–12, so 20 becomes 12
        // and 0.01 becomes 0.05.
        if (!Float.isFinite(value)) {
            return DEFAULT_SCALE;
        }
        return Math.max(0.05F, Math.min(12.0F, value));
    }
}
