/*
 * Holds the facts of one capture and decides whether they satisfy an objective target. The facts
 * travel through quest events as JSON encoded in URL-safe Base64 without padding; decode rebuilds
 * them, and missing fields default to empty or false.
 */
package net.pelrevel.cobblenpc.quest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import net.pelrevel.dce.core.quest.QuestJson;

public record PokemonCaptureTarget(String pokemonUuid, String species, String form,
                                    boolean npc, String trainerKey) {

    /**
     * Trims, lowercases and adds the cobblemon namespace when none is present: " Pikachu " becomes
     * "cobblemon:pikachu", an id with a namespace keeps it, and null becomes "".
     */
    public static String speciesId(String value) {
        String id = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return id.isEmpty() || id.contains(":") ? id : "cobblemon:" + id;
    }

    /**
     * Every condition must hold; an empty species or form in the target works as a wildcard.
     */
    public boolean matches(JsonObject target) {
        if ("npc".equals(QuestJson.string(target, "mode", "species"))) {
            String key = QuestJson.string(target, "trainerKey", "");
            // Npc mode needs an NPC capture, a valid trainer key in the target and exact equality
            // with the captured trainer key.
            if (!npc || !TrainerRegistry.validKey(key) || !key.equals(trainerKey)) {
                return false;
            }
        }
        String source = QuestJson.string(target, "source", "any");
        // && binds tighter than ||: "regular" rejects NPC captures, "npc" rejects ordinary ones,
        // and any other source passes.
        if ("regular".equals(source) && npc || "npc".equals(source) && !npc) {
            return false;
        }
        String wanted = speciesId(QuestJson.string(target, "species", ""));
        // The species is normalised on both sides, and the form is compared without regard to
        // case.
        String wantedForm = QuestJson.string(target, "form", "").trim();
        return (wanted.isEmpty() || wanted.equals(speciesId(species)))
                && (wantedForm.isEmpty() || wantedForm.equalsIgnoreCase(form));
    }

    /**
     * Produces the exact field names that decode reads back.
     */
    public String encode() {
        JsonObject json = new JsonObject();
        json.addProperty("pokemon", pokemonUuid);
        json.addProperty("species", species);
        json.addProperty("form", form);
        json.addProperty("npc", npc);
        json.addProperty("trainerKey", trainerKey);
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static PokemonCaptureTarget decode(String encoded) {
        // The length cap applies before decoding; bad Base64, bad JSON or a non-object value also
        // throws a RuntimeException to the caller.
        if (encoded == null || encoded.length() > 2048) {
            throw new IllegalArgumentException("Invalid capture facts");
        }
        JsonObject json = JsonParser.parseString(new String(
                Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8)).getAsJsonObject();
        return new PokemonCaptureTarget(
                QuestJson.string(json, "pokemon", ""),
                QuestJson.string(json, "species", ""),
                QuestJson.string(json, "form", ""),
                QuestJson.bool(json, "npc", false),
                QuestJson.string(json, "trainerKey", ""));
    }
}
