/*
 * Builds a damage profile (power, category, priority and typing hints) for a legal move candidate.
 * For Max moves and generic Z-moves, power is recomputed from the underlying base move through
 * fixed ladders, and per-move overrides come from a bundled JSON resource. The resource is read
 * when the class initialises. The Profile record can then be adjusted for Terastallization or Mega
 * Evolution, which changes the resolved attack type, the category of Tera Blast and the STAB
 * multiplier.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class GimmickMovePower {
    /**
     * Loaded once during class initialisation. A missing or unreadable resource throws there, so
     * the class cannot be used at all.
     */
    private static final JsonObject OVERRIDES = load();

    private GimmickMovePower() {
    }

    /**
     * The transformed template comes from the moveset entry's id, and the base template from the
     * response's move name. An unknown transformed move returns null. Example: a Max move whose
     * base is an 85-power Normal move gets power 130 from power, with the base move's category and
     * priority.
     */
    public static Profile template(LegalActionCollector.LegalMove candidate) {
        MoveTemplate transformed = Moves.getByName(candidate.move().getId());
        MoveTemplate base = Moves.getByName(candidate.response().getMoveName());
        if (transformed == null) return null;
        boolean fixedType = "zmove".equals(candidate.response().getGimmickID())
                || "max".equals(candidate.response().getGimmickID());
        // With no distinct base, or a status transformed move, the transformed template is used as
        // is.
        if (base == null || transformed == base || "status".equalsIgnoreCase(transformed.getDamageCategory().getName())) {
            return of(transformed, fixedType);
        }
        String id = candidate.move().getId();
        // A move counts as Max either by its gimmick ID or by an id starting with "max" or "gmax".
        // A Z-move counts as generic when its own listed power is at most 1.
        boolean max = "max".equals(candidate.response().getGimmickID()) || id.startsWith("max") || id.startsWith("gmax");
        boolean genericZ = "zmove".equals(candidate.response().getGimmickID()) && transformed.getPower() <= 1.0;
        if (!max && !genericZ) return of(transformed, fixedType);
        double power = power(base.getName(), base.getPower(), base.getElementalType().getName(), max);
        // These three ids always get 160, whatever power computed.
        if (id.equals("gmaxdrumsolo") || id.equals("gmaxfireball") || id.equals("gmaxhydrosnipe")) power = 160;
        return new Profile(transformed, power, base.getDamageCategory(), base.getPriority(), "", null, "", true);
    }

    public static Profile of(MoveTemplate template) {
        return of(template, false);
    }

    /**
     * Copies the template's own power, category and priority, with no tera type and no mega form.
     */
    private static Profile of(MoveTemplate template, boolean fixedType) {
        return new Profile(template, template.getPower(), template.getDamageCategory(), template.getPriority(), "", null, "", fixedType);
    }

    /**
     * An empty teraType means not Terastallized, and a null megaForm means not Mega Evolved.
     */
    public record Profile(MoveTemplate original,
                          double power,
                          com.cobblemon.mod.common.api.moves.categories.DamageCategory category,
                          int priority,
                          String teraType,
                          com.cobblemon.mod.common.pokemon.FormData megaForm,
                          String megaAbility,
                          boolean fixedType) {

        public Profile(MoveTemplate original,
                       double power,
                       com.cobblemon.mod.common.api.moves.categories.DamageCategory category,
                       int priority) {
            this(original, power, category, priority, "", null, "", false);
        }

        public Profile(MoveTemplate original,
                       double power,
                       com.cobblemon.mod.common.api.moves.categories.DamageCategory category,
                       int priority,
                       String teraType) {
            this(original, power, category, priority, teraType, null, "", false);
        }

        /**
         * An unknown type name returns this profile unchanged. For Tera Blast, the category
         * becomes physical only when Attack is strictly above Special Attack, so a tie stays
         * special.
         */
        public Profile terastallized(String type,
                                     com.cobblemon.mod.common.battles.pokemon.BattlePokemon pokemon) {
            ElementalType resolved = ElementalTypes.get(type);
            if (resolved == null) return this;
            com.cobblemon.mod.common.api.moves.categories.DamageCategory effectiveCategory = category;
            if (original.getName().equals("terablast")) {
                boolean physical = net.pelrevel.cobblenpc.ai.score.TeamTactics.stat(pokemon, com.cobblemon.mod.common.api.pokemon.stats.Stats.ATTACK)
                                           > net.pelrevel.cobblenpc.ai.score.TeamTactics.stat(pokemon, com.cobblemon.mod.common.api.pokemon.stats.Stats.SPECIAL_ATTACK);
                effectiveCategory = physical
                                            ? com.cobblemon.mod.common.api.moves.categories.DamageCategories.INSTANCE.getPHYSICAL()
                                            : com.cobblemon.mod.common.api.moves.categories.DamageCategories.INSTANCE.getSPECIAL();
            }
            return new Profile(original, power, effectiveCategory, priority, resolved.getName(), megaForm, megaAbility, fixedType);
        }

        /**
         * Keeps the tera type and records the mega form together with the ability BattleMegaForms
         * gives for it.
         */
        public Profile megaEvolved(com.cobblemon.mod.common.pokemon.FormData form) {
            return new Profile(original, power, category, priority, teraType, form,
                    BattleMegaForms.ability(form), fixedType);
        }

        public String getName() {
            return original.getName();
        }

        public double getPower() {
            return power;
        }

        public int getPriority() {
            return priority;
        }

        public double getAccuracy() {
            return original.getAccuracy();
        }

        public com.cobblemon.mod.common.api.moves.categories.DamageCategory getDamageCategory() {
            return category;
        }

        public ElementalType getElementalType() {
            return original.getElementalType();
        }

        public ElementalType getEffectiveElementalType(com.cobblemon.mod.common.pokemon.Pokemon pokemon) {
            // Tera Blast with a tera type set takes that type; every other move uses the
            // template's effective type for the Pokémon.
            if (!teraType.isEmpty() && original.getName().equals("terablast")) return ElementalTypes.get(teraType);
            return original.getEffectiveElementalType(pokemon);
        }

        public net.pelrevel.cobblenpc.ai.runtime.MoveAttackRules.Typing attackTyping(
                com.cobblemon.mod.common.pokemon.Pokemon pokemon,
                String ability,
                BattleWeather weather) {
            // Tera Blast with a tera type and Hidden Power resolve their type per Pokémon; other
            // moves use the listed type. The last argument is true for fixed-type profiles, a
            // Terastallized Tera Blast or status moves.
            boolean teraBlast = !teraType.isEmpty() && getName().equals("terablast");
            ElementalType baseType = teraBlast || getName().equals("hiddenpower")
                                             ? getEffectiveElementalType(pokemon)
                                             : getElementalType();
            return MoveAttackRules.typing(getName(), baseType.getName().toLowerCase(Locale.ROOT),
                    ability, weather,
                    fixedType || teraBlast || category.getName().equalsIgnoreCase("status"));
        }

        /**
         * Uses the mega form's types when set, else the Pokémon's. Examples: a Fire Pokémon
         * Terastallized to Fire using a Fire move gets 2. Terastallized to Water using a Water
         * move it lacks, it gets 1.5. Without a tera match, an original type match gives 2 with
         * adaptability and 1.5 otherwise; no match gives 1.
         */
        public double stabMultiplier(com.cobblemon.mod.common.pokemon.Pokemon pokemon,
                                     String type,
                                     String ability) {
            boolean originalStab = false;
            for (ElementalType element : megaForm == null ? pokemon.getTypes() : megaForm.getTypes()) {
                if (element.getName().equalsIgnoreCase(type)) originalStab = true;
            }
            if (!teraType.isEmpty() && teraType.equalsIgnoreCase(type)) return originalStab ? 2 : 1.5;
            return originalStab ? ability.equals("adaptability") ? 2 : 1.5 : 1;
        }
    }

    /**
     * A JSON entry's "max" or "z" value wins outright. For Z only, a "multi" value scales the base
     * power first. Power at or below zero, checked after that scaling, gives 100 for both kinds.
     */
    public static double power(String id, double base, String type, boolean max) {
        JsonObject entry = OVERRIDES.has(id) ? OVERRIDES.getAsJsonObject(id) : null;
        String key = max ? "max" : "z";
        if (entry != null && entry.has(key)) return entry.get(key).getAsDouble();
        if (!max && entry != null && entry.has("multi")) base *= entry.get("multi").getAsDouble();
        if (base <= 0) return 100;
        // Z ladder examples: base 95 gives 175, 140 or more gives 200, and below 60 gives 100.
        if (!max) {
            return base >= 140 ? 200 : base >= 130 ? 195
                                               : base >= 120 ? 190 : base >= 110 ? 185
                                                                             : base >= 100 ? 180 : base >= 90 ? 175
                                                                                                       : base >= 80 ? 160 : base >= 70 ? 140 : base >= 60 ? 120 : 100;
        }
        // Fighting and Poison use a lower Max ladder: base 80 gives 90 here, against 130 on the
        // general ladder.
        if (type.equalsIgnoreCase("fighting") || type.equalsIgnoreCase("poison")) {
            return base >= 150 ? 100 : base >= 110 ? 95
                                               : base >= 75 ? 90 : base >= 65 ? 85 : base >= 55 ? 80 : base >= 45 ? 75 : 70;
        }
        return base >= 150 ? 150 : base >= 110 ? 140
                                           : base >= 75 ? 130 : base >= 65 ? 120 : base >= 55 ? 110 : base >= 45 ? 100 : 90;
    }

    /**
     * An IOException is rethrown as IllegalStateException, so both a missing and an unreadable
     * resource fail the same way.
     */
    private static JsonObject load() {
        try (InputStream stream = GimmickMovePower.class.getResourceAsStream("/data/cobble_npc/gimmick_move_power.json")) {
            if (stream == null) throw new IllegalStateException("Missing gimmick move power data");
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
