/*
 * Exposes badge and trophy ownership as one section of a shared admin registry. The section
 * declares its id, label key and give/take actions, builds table rows per player, and validates
 * and applies requests through BadgeOwnership. Rows come from the active catalog merged with
 * either the player's live ownership records or, when no player object is supplied, the rows
 * cached from a previous snapshot. The rows this class emits carry the same fields it later reads
 * back from that cache, so state round-trips between snapshots.
 */
package net.pelrevel.cobblenpc.badge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.pelrevel.dce.core.admin.DrmAdminSectionRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Normalizes badges and trophies into the shared DRM administration surface. */
public final class BadgeAdminService implements DrmAdminSectionRegistry.Provider {
    /**
     * The audit entries written by BadgeAdminCommands use the same literal section name; changing
     * one does not change the other.
     */
    public static final String SECTION = "cobble_npc:badges";

    public static void register() {
        DrmAdminSectionRegistry.register(new BadgeAdminService());
    }

    @Override
    public String id() {
        return SECTION;
    }

    @Override
    public String labelKey() {
        return "badge.cobble_npc.admin.tab";
    }

    @Override
    public List<DrmAdminSectionRegistry.Action> actions() {
        return List.of(
                new DrmAdminSectionRegistry.Action("give", "badge.cobble_npc.admin.give", false),
                new DrmAdminSectionRegistry.Action("take", "badge.cobble_npc.admin.take", true));
    }

    @Override
    public JsonArray snapshot(ServerPlayer player, JsonArray cached) {
        // Cached rows are indexed by id, and a later duplicate replaces an earlier one.
        // LinkedHashMap keeps the cached order for the leftover pass below.
        Map<String, JsonObject> composingCache = new LinkedHashMap<>();
        for (JsonElement element : cached) {
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                composingCache.put(BadgeCatalog.text(object, "id"), object);
            }
        }
        JsonObject records = player == null ? new JsonObject() : BadgeOwnership.records(player);
        JsonArray result = new JsonArray();
        Set<String> definedIds = new HashSet<>();
        BadgeCatalog active = BadgeRepository.catalog();
        for (JsonElement setElement : active.sets()) {
            JsonObject set = setElement.getAsJsonObject();
            for (JsonElement itemElement : BadgeCatalog.entries(set)) {
                JsonObject entry = itemElement.getAsJsonObject();
                String id = BadgeCatalog.text(entry, "id");
                definedIds.add(id);
                JsonObject cachedEntry = composingCache.get(id);
                // Because && binds tighter than ||, this reads as: player present, or a cached row
                // that itself recorded known ownership.
                boolean known = player != null || cachedEntry != null
                        && BadgeCatalog.bool(cachedEntry, "ownershipKnown", false);
                boolean owned = player != null
                        ? records.has(id)
                        : cachedEntry != null && BadgeCatalog.bool(cachedEntry, "owned", false);
                // For a live player, the ownership record is used only if owned. Offline, the
                // whole cached row serves as the record, and its acquiredAt and source fields were
                // written by row earlier.
                JsonObject source = player != null
                        ? owned ? records.getAsJsonObject(id) : null
                        : cachedEntry;
                // An entry counts as enabled only when both its set and the entry itself are
                // enabled.
                result.add(row(id, BadgeCatalog.text(entry, "name"), BadgeCatalog.text(entry, "kind"),
                        BadgeCatalog.text(set, "name"), known, owned,
                        BadgeCatalog.enabled(set) && BadgeCatalog.enabled(entry), source));
            }
        }
        // Live records whose id is no longer in the catalog are still listed as owned but
        // disabled, with the id as title, so they can still be taken away.
        if (player != null) {
            for (Map.Entry<String, JsonElement> record : records.entrySet()) {
                if (!definedIds.contains(record.getKey())) {
                    result.add(row(record.getKey(), record.getKey(), "badge", "", true, true, false,
                            record.getValue().getAsJsonObject()));
                }
            }
        } else {
            // Offline, cached rows missing from the catalog are kept only if owned. The kind is
            // recovered from the kindKey suffix that row writes, so "badge.cobble_npc.kind_trophy"
            // gives "trophy".
            for (Map.Entry<String, JsonObject> cachedEntry : composingCache.entrySet()) {
                if (!definedIds.contains(cachedEntry.getKey())
                        && BadgeCatalog.bool(cachedEntry.getValue(), "owned", false)) {
                    JsonObject old = cachedEntry.getValue();
                    String inferredKind = BadgeCatalog.text(old, "kindKey").endsWith("_trophy")
                            ? "trophy" : "badge";
                    result.add(row(cachedEntry.getKey(), BadgeCatalog.text(old, "title"), inferredKind,
                            "", BadgeCatalog.bool(old, "ownershipKnown", false), true, false, old));
                }
            }
        }
        return result;
    }

    private static JsonObject row(
            String id,
            String title,
            String kind,
            String setName,
            boolean ownershipKnown,
            boolean owned,
            boolean definitionEnabled,
            JsonObject record
    ) {
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        result.addProperty("title", title);
        result.addProperty("kindKey", "badge.cobble_npc.kind_" + kind);
        result.addProperty("ownershipKnown", ownershipKnown);
        result.addProperty("owned", owned);
        result.addProperty("enabled", definitionEnabled);
        // Three states: owned, not owned, or unknown when ownership could not be determined.
        result.addProperty("stateKey", ownershipKnown
                ? owned ? "badge.cobble_npc.admin.owned" : "badge.cobble_npc.admin.not_owned"
                : "badge.cobble_npc.admin.unknown");
        JsonArray actions = new JsonArray();
        // Give is offered only for enabled definitions, while take is always offered, so disabled
        // or removed entries can still be revoked.
        if (definitionEnabled) actions.add("give");
        actions.add("take");
        result.add("allowedActions", actions);
        // With an empty set name this leaves a trailing space, for example "badge ".
        result.addProperty("subtitle", kind + " " + setName);
        // Missing or null-record acquisition times become 0.
        result.addProperty("acquiredAt", record != null && record.has("acquiredAt")
                ? record.get("acquiredAt").getAsLong() : 0L);
        result.addProperty("source", record == null ? "" : BadgeCatalog.text(record, "source"));
        JsonArray details = new JsonArray();
        detail(details, "badge.cobble_npc.admin.set", setName);
        JsonObject acquired = new JsonObject();
        acquired.addProperty("labelKey", "badge.cobble_npc.admin.acquired");
        // Reuses the acquiredAt element written above, so both fields always agree.
        acquired.add("time", result.get("acquiredAt"));
        details.add(acquired);
        // Read back from the row so that a missing record shows as "-" through detail.
        detail(details, "badge.cobble_npc.admin.source", BadgeCatalog.text(result, "source"));
        JsonObject liveState = new JsonObject();
        liveState.addProperty("labelKey", "badge.cobble_npc.admin.definition");
        liveState.addProperty("valueKey", definitionEnabled
                ? "badge.cobble_npc.admin.enabled" : "badge.cobble_npc.admin.disabled");
        details.add(liveState);
        result.add("details", details);
        return result;
    }

    /**
     * Blank values are shown as "-" so the detail table never has an empty cell.
     */
    private static void detail(JsonArray details, String key, String value) {
        JsonObject detail = new JsonObject();
        detail.addProperty("labelKey", key);
        detail.addProperty("value", value.isBlank() ? "-" : value);
        details.add(detail);
    }

    @Override
    public String validate(MinecraftServer server, String action, String key, String value) {
        if (!Set.of("give", "take").contains(action)) return "invalid_action";
        if (!BadgeCatalog.validId(key) || !value.isBlank()) return "invalid_value";
        JsonObject entry = BadgeRepository.snapshot().entry(key);
        if ("take".equals(action)) return "";
        return entry != null && BadgeRepository.snapshot().usable(key, BadgeCatalog.text(entry, "kind"))
                ? "" : "invalid_value";
    }

    @Override
    public DrmAdminSectionRegistry.Result apply(ServerPlayer player, String action, String key, String value) {
        JsonObject entry = BadgeRepository.snapshot().entry(key);
        String kind = entry == null ? "badge" : BadgeCatalog.text(entry, "kind");
        boolean applied = BadgeOwnership.apply(player, key, kind, action, "admin");
        return new DrmAdminSectionRegistry.Result(applied,
                applied ? "give".equals(action) ? "added" : "removed" : "apply_error");
    }

    private BadgeAdminService() {
    }
}
