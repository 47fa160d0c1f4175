/*
 * Tracks one camera scan request at a time. start sends a request tagged with a random token, and
 * receive accepts only the reply carrying that token while the request is pending. tick counts
 * down the 100-tick wait and the shutter flash. A reply's status, location and candidate species
 * with their spawn buckets are stored for the UI to read through the accessors. With keepResult,
 * an earlier ready or empty result stays shown while the new request runs.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.pelrevel.cobblenpc.phone.PhoneProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Camera lifecycle: capture, auto-timeout, and optional result retention. */
final class PhoneSpawnCapture {
    record Bucket(String id, Component name) {}
    record Candidate(Component name, List<Bucket> buckets) {}
    record Location(int x, int y, int z) {}

    /**
     * status is camera before any request, scanning while waiting without a kept result, timeout
     * if the wait ends without one, or else a reply status.
     */
    private String request = ""; private int pendingTicks, flashTicks; private boolean manual; private String status = "camera"; private Location location;
    private List<Candidate> candidates = List.of(); private List<Bucket> availableBuckets = List.of(); private boolean truncated;

    void take(String action) { take(action, false); }
    void take(String action, boolean keepResult) {
        // Automatic captures never interrupt a pending request of either kind.
        if (pending()) return;
        manual = false;
        start(action, "", keepResult);
    }

    /** Manual exploration scan; refused while another manual scan is still pending. */
    boolean takeManual(String target) {
        // A manual scan may replace a pending automatic one, and its new token causes the older
        // reply to be dropped.
        if (pending() && manual) return false;
        manual = true;
        start("explore_scan", target, false);
        return true;
    }

    private void start(String action, String value, boolean keepResult) {
        // The new token invalidates any earlier reply, and 100 ticks is the wait before tick
        // reports a timeout. The old result is cleared unless results are kept and one exists.
        request = UUID.randomUUID().toString(); pendingTicks = 100; if (!keepResult || !hasResult()) {
            // A kept-result refresh with nothing to keep skips the flash and the shutter sound but
            // still shows scanning.
            flashTicks = keepResult ? 0 : 4; if (!keepResult) PhoneClient.playSound("shutter");
            status = "scanning"; clearResult();
        }
        PhoneClient.request(action, "", request, value);
    }

    private boolean hasResult() { return "ready".equals(status) || "empty".equals(status); }
    private void clearResult() { location = null; candidates = List.of(); availableBuckets = List.of(); truncated = false; }

    void receive(JsonObject result) {
        // Replies that arrive after the wait has ended, or that carry another token, are dropped.
        if (!pending() || !request.equals(PhoneProfile.text(result, "token"))) return;
        pendingTicks = 0;
        // Any status outside the known set is stored as unavailable.
        String replyStatus = switch (PhoneProfile.text(result, "status")) {
            case "ready", "empty", "busy", "disabled", "unloaded" -> PhoneProfile.text(result, "status");
            default -> "unavailable";
        };
        boolean aimed = "exploration".equals(PhoneProfile.text(result, "kind"));
        // While a result is shown, a reply that is neither ready nor empty leaves it in place
        // unless it is a non-busy exploration reply. For example, a busy reply never replaces a
        // ready result.
        if (hasResult() && (!aimed || "busy".equals(replyStatus))
                && !"ready".equals(replyStatus) && !"empty".equals(replyStatus)) return;
        status = replyStatus; clearResult();
        // Location is set only when all three coordinates are present.
        if (result.has("x") && result.has("y") && result.has("z"))
            location = new Location(result.get("x").getAsInt(), result.get("y").getAsInt(), result.get("z").getAsInt());
        truncated = PhoneProfile.flag(result, "truncated", false);
        JsonElement rows = result.get("candidates");
        if (rows != null && rows.isJsonArray()) {
            List<Candidate> loaded = new ArrayList<>();
            for (JsonElement row : rows.getAsJsonArray()) {
                if (!row.isJsonObject()) continue;
                String speciesId = PhoneProfile.text(row.getAsJsonObject(), "species");
                // Rows with unparsable species ids are skipped. Species that cannot be found fall
                // back to the id path as their name.
                ResourceLocation id = ResourceLocation.tryParse(speciesId); if (id == null) continue;
                Species species = PokemonSpecies.getByIdentifier(id);
                Component name = species == null ? Component.literal(id.getPath()) : species.getTranslatedName();
                List<Bucket> buckets = new ArrayList<>(); JsonElement grades = row.getAsJsonObject().get("buckets");
                if (grades != null && grades.isJsonArray()) for (JsonElement bucket : grades.getAsJsonArray())
                    if (bucket.isJsonPrimitive()) { String key = bucket.getAsString(); buckets.add(new Bucket(key, bucketLabel(key))); }
                loaded.add(new Candidate(name, List.copyOf(buckets)));
            }
            // Candidates are sorted by displayed name, ignoring case.
            loaded.sort(Comparator.comparing(row -> row.name().getString(), String.CASE_INSENSITIVE_ORDER));
            candidates = List.copyOf(loaded);
            LinkedHashMap<String, Bucket> bucketIndex = new LinkedHashMap<>();
            // Collects each bucket id once, keeping the first label seen, before sorting by label.
            for (Candidate candidate : candidates) for (Bucket bucket : candidate.buckets()) bucketIndex.putIfAbsent(bucket.id(), bucket);
            availableBuckets = bucketIndex.values().stream().sorted(Comparator.comparing(bucket -> bucket.name().getString(), String.CASE_INSENSITIVE_ORDER)).toList();
        }
    }

    /**
     * Known rarity keys get translated labels, and any other key is shown as given.
     */
    private static Component bucketLabel(String bucket) {
        return switch (bucket) {
            case "common", "uncommon", "rare", "ultra-rare", "boss" -> PhoneClient.tr("explore.bucket." + bucket);
            default -> Component.literal(bucket);
        };
    }

    /**
     * A timeout is reported only when the wait expires with no kept result shown. The flash counts
     * down independently.
     */
    void tick() { if (pendingTicks > 0 && --pendingTicks == 0 && !hasResult()) status = "timeout"; if (flashTicks > 0) flashTicks--; }
    void reset() { request = ""; manual = false; pendingTicks = flashTicks = 0; status = "camera"; location = null; candidates = List.of(); availableBuckets = List.of(); truncated = false; }
    boolean pending() { return pendingTicks > 0; }
    /**
     * True once any request has started, including while scanning or after a timeout, until reset.
     */
    boolean showsResult() { return !"camera".equals(status); }
    int flashTicks() { return flashTicks; }
    String status() { return status; }
    Location location() { return location; }
    List<Candidate> candidates() { return candidates; }
    List<Bucket> availableBuckets() { return availableBuckets; }
    boolean truncated() { return truncated; }
}
