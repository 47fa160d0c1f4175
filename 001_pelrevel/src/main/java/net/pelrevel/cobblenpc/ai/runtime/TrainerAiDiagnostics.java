/*
 * Logs the gimmick capabilities a battler was offered next to the AI's final answer, but only when
 * the combination is worth auditing. record builds a signature from the raw request, the
 * summarised capabilities, the policy and the permissions. It logs when that signature differs
 * from the last one stored for the battler's UUID, when a gimmick was chosen, or when a
 * mega-capable battler moved without one. Stored signatures persist until clear.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcMod;

/** Verbose, signature-based AI gimmick audit state. */
final class TrainerAiDiagnostics {
    /**
     * Last signature per battler UUID. It only grows until clear is called.
     */
    private final Map<UUID, String> lastCapabilities = new HashMap<>();

    /**
     * Returns "none" for a null moveset. The Z-move figure counts only non-null entries, so a list
     * [null, x] gives zMoves=1.
     */
    static String capabilities(ShowdownMoveset moveset) {
        return moveset == null ? "none" :
            "mega=" + moveset.getCanMegaEvo() + ",max=" + moveset.getCanDynamax()
            + ",tera=" + moveset.getCanTerastallize()
            + ",zMoves=" + (moveset.getCanZMove() == null ? 0
            : moveset.getCanZMove().stream().filter(Objects::nonNull).count())
            + ",ongoing=" + moveset.hasActiveGimmick()
            + ",offered=" + moveset.getGimmicks();
    }

    void record(PokemonBattle battle, ActiveBattlePokemon active, ShowdownMoveset moveset, String raw, String policy,
        boolean authorized, ShowdownActionResponse response, boolean forcedSwitch, String authorization) {
        try {
            if (active == null || active.getBattlePokemon() == null) return;
            String after = capabilities(moveset);
            UUID id = active.getBattlePokemon().getUuid();
            String signature = raw + " -> " + after + ";policy=" + policy + ";authorized=" + authorized + ";permissions=" + authorization;
            // put returns the previous signature. So the first record for a battler (previous
            // null) counts as changed, as does any change in request, capabilities, policy or
            // permissions.
            boolean changed = !signature.equals(lastCapabilities.put(id, signature));
            boolean chosen = response instanceof MoveActionResponse move && move.getGimmickID() != null;
            // Flags a move chosen without a gimmick while mega evolution was offered.
            boolean capabilityGap = moveset != null && moveset.getCanMegaEvo() && response instanceof MoveActionResponse move
                && move.getGimmickID() == null;
            // Silent unless one trigger fired or the JVM system property cobble_npc.aiDebug is set
            // to true.
            if (!changed && !chosen && !capabilityGap && !Boolean.getBoolean("cobble_npc.aiDebug")) return;
            // The identity hash of the actor's current request lets lines from the same request be
            // matched up.
            CobbleNpcMod.LOGGER.info(
                "[DRM-AI-GIMMICK] battle={} turn={} slot={} pokemon={} request={} forced={} raw={} sanitized={} " +
                    "policy={} keyAuthorized={} permissions={} finalResponse={}",
                battle.getBattleId(), battle.getTurn(), active.getPNX(), id,
                System.identityHashCode(active.getActor().getRequest()), forcedSwitch,
                raw, after, policy, authorized, authorization, response);
        } catch (RuntimeException | LinkageError ignored) {
            // Diagnostic failures are ignored.
        }
    }

    /**
     * Forgets every signature, so the next record for each battler logs again.
     */
    void clear() { lastCapabilities.clear(); }
}
