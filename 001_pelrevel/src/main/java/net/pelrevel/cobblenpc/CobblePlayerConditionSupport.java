/*
 * Answers party-size conditions for a player: it counts the party Pokemon whose species id
 * matches, or all of them when no species is given, and compares that count to an expected number
 * using the given operator.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

public final class CobblePlayerConditionSupport {
    private CobblePlayerConditionSupport() { }

    public static boolean partyCountPass(
            ServerPlayer player, String speciesId, String operator, String expectedValue) {
        if (player == null) return false;
        String species = normalizeSpecies(speciesId);
        int count = 0;
        for (Pokemon pokemon : PlayerExtensionsKt.party(player)) {
            String actual = pokemon.getSpecies().getResourceIdentifier().toString().toLowerCase(Locale.ROOT);
            if (species.isBlank() || actual.equals(species)) count++;
        }
        // Missing or unparseable numbers default to 1, so ">=" with bad input means at least one.
        int expected = number(expectedValue, 1);
        String op = operator == null ? "" : operator.strip().toLowerCase(Locale.ROOT);
        return switch (op) {
            case "==" -> count == expected;
            case "!=" -> count != expected;
            case ">=" -> count >= expected;
            case "<=" -> count <= expected;
            case ">" -> count > expected;
            case "<" -> count < expected;
            // "not" and any unknown or empty operator ignore the expected value, testing for none
            // and for at least one.
            case "not" -> count <= 0;
            default -> count > 0;
        };
    }

    private static String normalizeSpecies(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank()) return "";
        // A bare name gets the cobblemon namespace: "Pikachu" becomes "cobblemon:pikachu".
        return clean.contains(":") ? clean : "cobblemon:" + clean;
    }

    private static int number(String raw, int fallback) {
        try {
            return Integer.parseInt(raw == null ? "" : raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
