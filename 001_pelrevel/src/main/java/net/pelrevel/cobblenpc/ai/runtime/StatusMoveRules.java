/*
 * Decides whether the AI should reject a legal move because it would fail or hurt its own side,
 * returning a short reason code, or an empty string when nothing blocks it. Forced moves and moves
 * unknown to the Moves registry are never rejected. With memory, MoveMechanics prerequisites and
 * entry-turn moves are checked first, then phazing an ally, which applies to any category. Only
 * status-category moves go on to the move-specific, screen, Tailwind and status-condition immunity
 * checks. The first matching rule decides the reason returned, so reordering the checks changes
 * which code callers see.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Set;

import net.pelrevel.cobblenpc.ai.score.SupportMoveTactics;
import net.pelrevel.cobblenpc.ai.semantics.MoveSemanticRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class StatusMoveRules {
    private StatusMoveRules() {
    }

    /**
     * Without memory, the prerequisite and entry-opportunity checks are skipped, and terrain
     * grounding checks receive null memory.
     */
    public static String failureReason(ActiveBattlePokemon active, LegalActionCollector.LegalMove move, BattleSnapshot snapshot) {
        return failureReason(active, move, snapshot, null);
    }

    public static String failureReason(ActiveBattlePokemon active, LegalActionCollector.LegalMove move, BattleSnapshot snapshot, BattleMemory memory) {
        // A move that must be used is never rejected.
        if (move.move().mustBeUsed()) return "";
        MoveTemplate template = Moves.getByName(move.move().getId());
        if (template == null) return "";
        // All comparisons below use this normalized id.
        String id = MoveSemanticRegistry.normalize(template.getName());
        if (memory != null) {
            String prerequisite = MoveMechanics.prerequisite(active, id, memory);
            if (!prerequisite.isEmpty()) return prerequisite;
            // Fake Out and First Impression are rejected once memory reports that the entry
            // opportunity has passed for the snapshot's turn.
            if ((id.equals("fakeout") || id.equals("firstimpression")) && snapshot != null
                    && !memory.hasEntryOpportunity(active.getPNX(), snapshot.turn())) return "entry_move_expired";
        }
        Set<MoveSemanticRegistry.Tag> tags = MoveSemanticRegistry.tags(id, false, template.getPriority());
        // This check comes before the category filter, so damaging phazing moves aimed at an ally
        // are rejected too.
        if (tags.contains(MoveSemanticRegistry.Tag.PHAZING) && move.target() != null && move.target().isAllied(active)) {
            return "avoid_ally_phazing";
        }
        // Damaging moves pass from here on.
        if (!"status".equalsIgnoreCase(template.getDamageCategory().getName())) return "";
        if (Set.of("skillswap", "simplebeam", "psychup").contains(id)) {
            // Skill Swap, Simple Beam and Psych Up defer to SupportMoveTactics, and any non-empty
            // reason it gives is returned.
            String failure = SupportMoveTactics.failure(active, move.target(), id, new BattleMemory());
            if (!failure.isEmpty()) return failure;
        }
        if (id.equals("partingshot") && move.target() instanceof ActiveBattlePokemon target) {
            if (target.isAllied(active)) {
                return "avoid_ally_parting_shot";
            }
            String targetAbility = BattleAbilities.current(target);
            if (targetAbility.equals("soundproof") || targetAbility.equals("magicbounce")
                    || targetAbility.equals("goodasgold")) return "parting_shot_immunity";
            String ownAbility = BattleAbilities.current(active);
            // A Prankster-boosted Parting Shot is blocked against Dark types, and against grounded
            // targets in Psychic Terrain.
            if (ownAbility.equals("prankster") && (hasType(target, "dark")
                    || (TerrainDamageRules.psychic(snapshot) && TerrainDamageRules.grounded(target, snapshot, memory)))) {
                return "parting_shot_priority_immunity";
            }
        }
        if ((id.equals("encore") || id.equals("leechseed")) && move.target() != null && move.target().isAllied(active)) {
            return "avoid_ally_disruption";
        }
        if (id.equals("leechseed") && move.target() instanceof ActiveBattlePokemon target
                && hasType(target, "grass")) return "seed_grass_immunity";
        // The snapshot's active Pokémon at or below 25% health is rejected, so a ratio of exactly
        // 0.25 fails.
        if (id.equals("substitute") && snapshot != null && snapshot.active() != null
                && snapshot.active().healthRatio() <= 0.25) return "substitute_insufficient_hp";
        if (snapshot != null && tags.contains(MoveSemanticRegistry.Tag.SCREEN)) {
            // The context key is built from the id, for example "allied:screen:reflect".
            if (snapshot.contexts().contains("allied:screen:" + id)) return "screen_already_active";
            // Aurora Veil is rejected unless a snow or hail weather context is present.
            if (id.equals("auroraveil") && snapshot.contexts().stream().noneMatch(value -> value.equals("battle:weather:snow")
                    || value.equals("battle:weather:hail"))) return "aurora_veil_requires_snow";
        }
        if (snapshot != null && id.equals("tailwind")
                && snapshot.contexts().contains("allied:tailwind:tailwind")) return "tailwind_already_active";
        // The remaining rules apply only to STATUS-tagged moves aimed at an active Pokémon that
        // has a battle Pokémon.
        if (!tags.contains(MoveSemanticRegistry.Tag.STATUS) || !(move.target() instanceof ActiveBattlePokemon target) || target.getBattlePokemon() == null) return "";
        Pokemon pokemon = target.getBattlePokemon().getEffectedPokemon();
        if (pokemon == null) return "";
        // Any existing status, whatever it is, blocks a new one.
        if (pokemon.getStatus() != null) return "target_already_statused";
        boolean electric = hasType(target, "electric");
        if ((id.equals("thunderwave") || id.equals("glare") || id.equals("stunspore")) && electric) return "status_type_immunity";
        if (id.equals("thunderwave") && hasType(target, "ground")) {
            ItemStack held = pokemon.heldItem();
            // A Ground-type target holding ring_target does not block Thunder Wave. The Electric
            // check above still applies.
            boolean ringTarget = !held.isEmpty() && BuiltInRegistries.ITEM
                    .getKey(held.getItem()).getPath().equals("ring_target");
            if (!ringTarget) return "status_type_immunity";
        }
        if (id.equals("willowisp")) {
            if (hasType(target, "fire")) return "status_type_immunity";
            String ability = BattleAbilities.current(target);
            // These abilities block Will-O-Wisp unless the user's ability or the move bypasses
            // them.
            if (!MoveMechanics.abilityBypass(active, id) && Set.of("waterveil", "waterbubble", "thermalexchange", "flashfire").contains(ability)) return "status_ability_immunity";
        }
        // Misty Terrain blocks status only on grounded targets.
        if (snapshot != null && snapshot.hasContext("battle", "mistyterrain")
                && TerrainDamageRules.grounded(target, snapshot, memory)) return "status_terrain_immunity";
        // Magic Bounce and Good as Gold block every status move that reaches this point, unless
        // bypassed.
        if ((BattleAbilities.current(target).equals("magicbounce") || BattleAbilities.current(target).equals("goodasgold"))
                && !MoveMechanics.abilityBypass(active, id)) return "status_ability_immunity";
        return "";
    }

    /**
     * Case-insensitive name match against the effected Pokémon's current types.
     */
    private static boolean hasType(ActiveBattlePokemon target, String name) {
        for (ElementalType type : target.getBattlePokemon().getEffectedPokemon().getTypes()) {
            if (type.getName().equalsIgnoreCase(name)) return true;
        }
        return false;
    }
}
