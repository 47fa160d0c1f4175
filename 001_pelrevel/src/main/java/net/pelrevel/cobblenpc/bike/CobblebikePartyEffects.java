/*
 * Heals a rider's party while they ride, according to the preset's recovery rule. evaluate
 * snapshots the party into a Frame, holding the resolved Active settings plus matching Pokémon and
 * Member lists in party order. afterMove then counts ticks for the frame's recovery rule and heals
 * when the interval is reached. The counter belongs to one rider-and-rule pair and restarts
 * whenever either of them changes.
 */
package net.pelrevel.cobblenpc.bike;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

final class CobblebikePartyEffects {
    /**
     * pokemon and members are parallel lists: the same index describes the same party member.
     */
    record Frame(CobblebikeSettings.Active active,
        List<Pokemon> pokemon, List<CobblebikeSettings.Member> members) {}

    private UUID recoveringRider;
    private CobblebikeSettings.Rule recovery;
    private int recoveryTicks;

    static Frame evaluate(CobblebikeSettings.Preset preset, ServerPlayer rider) {
        // Without a rider or any rules, the party is never read and the drive setting applies with
        // no recovery.
        if (rider == null || preset.rules().isEmpty()) {
            return new Frame(
                new CobblebikeSettings.Active(preset.drive(), null, 0), List.of(), List.of());
        }
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(rider);
        var pokemon = new ArrayList<Pokemon>(6);
        var members = new ArrayList<CobblebikeSettings.Member>(6);
        // Empty slots are skipped, so list indexes can differ from party slot numbers.
        for (int slot = 0; slot < 6; slot++) {
            var member = party.get(slot);
            if (member == null) continue;
            pokemon.add(member);
            members.add(new CobblebikeSettings.Member(
                member.getPrimaryType().getName().toLowerCase(Locale.ROOT),
                member.getSecondaryType() == null ? "" :
                    member.getSecondaryType().getName().toLowerCase(Locale.ROOT),
                member.getSpecies().getResourceIdentifier().toString(),
                member.getAbility().getName().toLowerCase(Locale.ROOT),
                !member.isFainted()));
        }
        return new Frame(CobblebikeSettings.resolve(preset, members), pokemon, members);
    }

    void afterMove(Frame frame, ServerPlayer rider, boolean moved) {
        var rule = frame.active.recovery();
        var riderId = rider == null ? null : rider.getUUID();
        // A new rider or a new rule restarts the count, so progress never carries over between
        // them.
        if (!Objects.equals(recoveringRider, riderId) || !Objects.equals(recovery, rule)) {
            recoveringRider = riderId;
            recovery = rule;
            recoveryTicks = 0;
        }
        if (rule == null || rider == null) return;
        // A battle resets the counter, so recovery starts over afterwards.
        if (BattleRegistry.getBattleByParticipatingPlayer(rider) != null) {
            recoveryTicks = 0; // no recovery during a battle
            return;
        }
        var effect = rule.effect();
        // For a while-moving effect, stationary ticks neither count nor reset the counter.
        if (effect.whileMoving() && !moved) return;
        // The interval is in seconds, so an interval of 3 heals on the 60th counted tick.
        if (++recoveryTicks < effect.interval() * 20) return; // interval is in seconds
        recoveryTicks = 0;
        for (int i = 0; i < frame.pokemon.size(); i++) {
            // LEAD heals only index 0, the first occupied slot, even if that member is fainted.
            if (effect.target() == CobblebikeSettings.Target.LEAD && i > 0) break;
            if (effect.target() == CobblebikeSettings.Target.MATCHING
                && !rule.condition().matches(frame.members.get(i))) continue;
            var pokemon = frame.pokemon.get(i);
            if (!pokemon.isFainted() && pokemon.getCurrentHealth() < pokemon.getMaxHealth()) {
                // Heals a percentage of max health, at least 1: max 45 at 5% gives round(2.25)=2,
                // and max 10 at 1% gives 0 raised to 1. The result is capped at max health.
                int restored = Math.max(1, Math.round(pokemon.getMaxHealth() * effect.amount() / 100F));
                pokemon.setCurrentHealth(
                    Math.min(pokemon.getMaxHealth(), pokemon.getCurrentHealth() + restored));
            }
        }
    }
}
