/*
 * Handles trainer phone policy requests from a player's phone and sends one JSON reply of kind
 * "trainer_policy" that echoes the action, token and contact id. handle checks permission and then
 * routes the request. "policy_list" runs list, a filtered and paged search of trainer targets.
 * "policy_get" and "policy_save" run edit, which reads or saves one target's policy draft.
 * "policy_files" lists stored dialogue paths. Expected failures become an "error" property, so the
 * client still gets a reply. A save must echo the revision from its earlier read, so a draft built
 * on stale data is refused.
 */
package net.pelrevel.cobblenpc.phone;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.admin.DrmAdminAuthorization;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class PhoneTrainerAdmin {
    /**
     * Number of targets per page. It is used both to count pages and to slice the sorted matches.
     */
    private static final int PAGE_SIZE = 12;

    /**
     * Asks the shared admin authorization first. If that call throws, or its classes cannot be
     * linked at runtime, operator permission level 2 decides instead.
     */
    static boolean canManage(ServerPlayer player) {
        try {
            return DrmAdminAuthorization.mayOpen(player);
        } catch (RuntimeException | LinkageError unavailable) {
            return player.hasPermissions(2);
        }
    }

    static void handle(ServerPlayer player, PhoneNetworking.Request request) {
        JsonObject response = new JsonObject();
        response.addProperty("kind", "trainer_policy");
        response.addProperty("action", request.action());
        response.addProperty("token", request.token());
        response.addProperty("id", request.contact());
        try {
            // Thrown inside the try so a refused player gets an "error":"permission" reply rather
            // than nothing.
            if (!canManage(player)) throw new IllegalArgumentException("permission");
            MinecraftServer server = player.getServer();
            PhoneDirectory directory = PhoneDirectory.get(server);
            switch (request.action()) {
                case "policy_list" -> list(directory, parse(request.value()), response);
                case "policy_get", "policy_save" -> edit(server, directory, request, response);
                case "policy_files" -> {
                    JsonArray paths = new JsonArray();
                    // At most 512 dialogue paths are returned, whatever the storage holds.
                    ServerJsonStorage.list("cobble_npc_phone_dialogue").stream().limit(512).forEach(paths::add);
                    response.add("paths", paths);
                }
                default -> throw new IllegalArgumentException("invalid");
            }
        } catch (IllegalArgumentException bad) { response.addProperty("error", bad.getMessage());
        } catch (RuntimeException | LinkageError unavailable) {
            // Unexpected failures are logged only at debug level and reported to the client as the
            // generic "invalid".
            CobbleNpcMod.LOGGER.debug("Could not complete a trainer phone configuration request", unavailable);
            response.addProperty("error", "invalid");
        }
        // Reached on every path, including errors, so each request gets exactly one reply.
        PhoneNetworking.send(player, response.toString());
    }

    /**
     * Any malformed text, or JSON that is not an object, becomes
     * IllegalArgumentException("invalid") so handle turns it into an error reply.
     */
    private static JsonObject parse(String value) {
        try { return JsonParser.parseString(value).getAsJsonObject(); }
        catch (RuntimeException invalid) { throw new IllegalArgumentException("invalid"); }
    }

    /**
     * A source of "cobblemon" hides RCT targets and "rctmod" hides the rest. Any other value,
     * including empty, shows both. Each shown group also gets its catalog result in the reply.
     */
    private static void list(PhoneDirectory directory, JsonObject input, JsonObject response) {
        Map<String, PhoneTrainerPolicies.Target> targets = new HashMap<>();
        directory.externalTargets(targets);
        String source = PhoneProfile.text(input, "source", 24);
        boolean rct = !PhoneTrainerPolicies.NATIVE.equals(source);
        boolean nativeTrainers = !PhoneTrainerPolicies.RCT.equals(source);
        if (rct) response.addProperty("rctCatalog", ExternalPhoneTrainers.catalog(targets, PhoneTrainerPolicies.RCT));
        if (nativeTrainers) {
            response.addProperty("nativeCatalog", ExternalPhoneTrainers.catalog(targets, PhoneTrainerPolicies.CLASS));
        }
        String query = PhoneProfile.text(input, "query", 128).strip().toLowerCase(Locale.ROOT);
        // Any target whose source is not "rctmod" counts as native. The query matches key or name
        // case-insensitively, and id against the lowercased query; an empty query matches
        // everything. Sorting by source, key and id keeps page contents stable between requests.
        List<PhoneTrainerPolicies.Target> matches = targets.values().stream()
            .filter(target -> PhoneTrainerPolicies.RCT.equals(target.source()) ? rct : nativeTrainers)
            .filter(target -> target.key().toLowerCase(Locale.ROOT).contains(query)
                || target.name().toLowerCase(Locale.ROOT).contains(query) || target.id().contains(query))
            .sorted(Comparator.comparing(PhoneTrainerPolicies.Target::source)
                .thenComparing(PhoneTrainerPolicies.Target::key).thenComparing(PhoneTrainerPolicies.Target::id))
            .toList();
        // Ceiling division with a floor of one page: 25 matches give (25+11)/12 = 3 pages, and 0
        // matches still give 1.
        int pages = Math.max(1, (matches.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // The requested page defaults to 0 and is bounded to 0..pages-1, so an out-of-range page
        // cannot produce an empty slice past the end.
        int page = PhoneProfile.number(input, "page", 0, 0, pages - 1);
        JsonArray entries = new JsonArray();
        // The long multiplication avoids int overflow; page 2 skips 24 targets and takes up to 12.
        matches.stream().skip(page * (long) PAGE_SIZE).limit(PAGE_SIZE)
            .forEach(target -> entries.add(target.json()));
        response.add("targets", entries);
        response.addProperty("page", page);
        response.addProperty("pages", pages);
    }

    /**
     * "world" gets a synthetic target with empty fields. Any other id must pass validId and be
     * found first among directory targets, then in the RCT catalog, then in the class catalog;
     * otherwise the reply is "unavailable".
     */
    private static void edit(MinecraftServer server, PhoneDirectory directory, PhoneNetworking.Request request,
        JsonObject response) {
        String id = request.contact();
        PhoneTrainerPolicies.Target target;
        if (PhoneTrainerPolicies.WORLD.equals(id)) {
            target = new PhoneTrainerPolicies.Target(id, "", "", "", "");
        } else {
            if (!PhoneProfile.validId(id)) throw new IllegalArgumentException("invalid");
            Map<String, PhoneTrainerPolicies.Target> targets = new HashMap<>();
            directory.externalTargets(targets);
            if (!targets.containsKey(id)) ExternalPhoneTrainers.catalog(targets, PhoneTrainerPolicies.RCT);
            if (!targets.containsKey(id)) ExternalPhoneTrainers.catalog(targets, PhoneTrainerPolicies.CLASS);
            target = targets.get(id);
            if (target == null) throw new IllegalArgumentException("unavailable");
        }
        PhoneTrainerPolicies policies = directory.policies();
        // The inherited layer is computed once, before any save. It is used for the conflict
        // check, the save's range check and the reply.
        JsonObject inherited = policies.inherited(target, directory.row(id));
        if (request.action().equals("policy_save")) {
            JsonObject input = parse(request.value());
            // The client must send back the revision it last received. If the stored local policy
            // or the inherited layer changed since then, the UUID differs and the save fails with
            // "conflict".
            if (!policies.revision(id, inherited).equals(PhoneProfile.text(input, "revision"))) {
                throw new IllegalArgumentException("conflict");
            }
            JsonObject draft = PhoneProfile.object(input, "draft");
            // Checked after reading because the object read alone cannot distinguish a missing or
            // non-object draft from an empty one.
            if (!input.has("draft") || !input.get("draft").isJsonObject()) {
                throw new IllegalArgumentException("invalid");
            }
            // Dialogue paths are loaded and parsed before saving, so a draft naming an unreadable
            // file is never stored.
            validateCalls(draft);
            // Captured before the save so that only an on-to-off change of world incoming cancels
            // the rings already in progress.
            boolean incomingWasEnabled = policies.incomingEnabled();
            policies.save(id, draft, inherited);
            directory.policiesChanged();
            if (incomingWasEnabled && !policies.incomingEnabled()) {
                PhoneService.cancelActiveExternalRings(server);
            }
        }
        // After a save these fields reflect the new local draft and revision, so the client can
        // keep editing without re-reading.
        response.add("target", target.json());
        response.add("draft", policies.local(id));
        response.add("inherited", inherited);
        response.addProperty("revision", policies.revision(id, inherited));
        response.addProperty("incoming", policies.incomingEnabled());
    }

    private static void validateCalls(JsonObject draft) {
        for (String key : PhoneTrainerPolicies.CALLS) {
            String path = PhoneProfile.text(draft, key);
            if (path.isBlank() || PhoneTrainerPolicies.BUILTIN.equals(path)) continue;
            try {
                PhoneDialogueDocument.parse(ServerJsonStorage.load(
                    "cobble_npc_phone_dialogue", PhoneProfile.path(path)));
            } catch (IOException | RuntimeException invalid) {
                throw new IllegalArgumentException("dialogue");
            }
        }
    }

    private PhoneTrainerAdmin() {}
}
