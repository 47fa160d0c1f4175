/*
 * Builds the JSON an admin client reads for one target player, after checking that the admin
 * feature is enabled and that the actor may target that player. Live values come from the target
 * when it is online. Otherwise they come from the JSON snapshot cached on the player's saved
 * record, and every section builder falls back to it when given a null player. The root carries
 * target info, the visible player list, module flags, section rows and pending mutations. After an
 * online read, the rendered rows are folded back into the cached format so later offline reads
 * have data; personal builds that same format straight from a live player.
 */
package net.pelrevel.dce.core.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.pelrevel.dce.core.currency.CurrencyBalanceStorage;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencyStorage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;

public final class DrmAdminSnapshotService {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private DrmAdminSnapshotService() {
    }

    public static String snapshot(ServerPlayer actor, java.util.UUID targetId) {
        // Bad input yields an empty JSON object rather than an exception.
        if (actor == null || actor.getServer() == null || targetId == null) return "{}";
        MinecraftServer server = actor.getServer();
        DrmAdminConfig.Settings policy = DrmAdminConfig.get(server);
        // A disabled feature or a denied target gives the same "{}" as missing input, so callers
        // cannot tell these cases apart from the result.
        if (!policy.enabled() || !DrmAdminAuthorization.mayTarget(actor, targetId)) return "{}";
        DrmAdminSavedData data = DrmAdminSavedData.get(server);
        DrmAdminPlayerDirectory.refresh(server, data);
        // Null when the target is offline, which switches every section below to its cached data.
        ServerPlayer target = DrmAdminPlayerDirectory.online(server, targetId);
        DrmAdminSavedData.PlayerRecord record = data.player(targetId);
        // With no record, or a blank or unparsable snapshot, this is an empty object, so every
        // object() and array() lookup below yields an empty container.
        JsonObject saved = parseObject(record == null ? "" : record.snapshot());

        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 1);
        root.addProperty("revision", data.revision(targetId));
        root.addProperty("serverTime", System.currentTimeMillis());
        root.addProperty("canManageAll", DrmAdminAuthorization.mayManageAll(actor));
        root.add("target", targetInfo(record, target, data.pendingCount(targetId)));
        root.add("players", players(actor, server, data));

        JsonObject modules = new JsonObject();
        // The customnpcs flag needs at least one of the factions or stored-data policies plus both
        // services available; trainer battles below are not gated by policy.
        modules.addProperty("customnpcs", (policy.factions() || policy.storedData()) && CustomNpcFactionAdminService.available() && CustomNpcStoredDataAdminService.available());
        modules.addProperty("ftbquests", policy.ftbQuests() && FtbQuestAdminService.available());
        modules.addProperty("trainer_battles", CobbleTrainerAdminService.available());
        modules.addProperty("trainer_battles_delete", CobbleTrainerAdminService.canDelete());
        root.add("modules", modules);

        JsonObject sections = new JsonObject();
        sections.add("tags", tags(target, array(saved, "tags")));
        // Sections the policy turns off are still present as empty arrays, so the client always
        // finds every built-in key.
        sections.add("factions", policy.factions() ? CustomNpcFactionAdminService.snapshot(target, object(saved, "factions")) : new JsonArray());
        sections.add("advancements", policy.advancements() ? AdvancementAdminService.snapshot(server, target, object(saved, "advancements")) : new JsonArray());
        sections.add("ftb_quests", policy.ftbQuests() ? FtbQuestAdminService.snapshot(target, array(saved, "ftb_quests")) : new JsonArray());
        // Quest rows are read by player id from quest saved data rather than from the cached
        // snapshot, so they show even for players that were never snapshotted.
        sections.add("drm_quests", DrmQuestAdminService.snapshot(server, targetId));
        sections.add("trainer_battles", CobbleTrainerAdminService.snapshot(target, array(saved, "trainer_battles")));
        sections.add("stored_data", policy.storedData() ? CustomNpcStoredDataAdminService.snapshot(target, array(saved, "stored_data")) : new JsonArray());
        sections.add("currency", currencies(target, object(saved, "currency")));
        // Addon sections are written into the same sections object, after the built-in ones.
        DrmAdminSectionRegistry.snapshotInto(sections, target, saved);
        root.add("addonSections", DrmAdminSectionRegistry.descriptors());
        root.add("sections", sections);

        JsonArray pending = new JsonArray();
        for (DrmAdminSavedData.PendingMutation mutation : data.pending(targetId)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", mutation.id().toString());
            entry.addProperty("section", mutation.section());
            entry.addProperty("action", mutation.action());
            entry.addProperty("key", mutation.key());
            entry.addProperty("createdAt", mutation.createdAt());
            // Generic title and subtitle fields let pending mutations render like any other list
            // row, e.g. "currency / set" over the key.
            entry.addProperty("title", mutation.section() + " / " + mutation.action());
            entry.addProperty("subtitle", mutation.key());
            pending.add(entry);
        }
        root.add("pending", pending);
        String payload = GSON.toJson(root);
        // The read budget is checked only once the whole payload has been serialised.
        DrmAdminReadBudget.check();
        // The cap is 4 × 1024 × 1024 = 4,194,304 UTF-16 characters, not bytes; exceeding it throws
        // before the cache is written, so an oversized snapshot is neither returned nor cached.
        if (payload.length() > 4 * 1024 * 1024) throw new IllegalStateException("snapshot_limit");
        // Only a live target refreshes the cache; offline reads never overwrite it with values
        // that came from the cache itself.
        if (target != null && policy.cacheOfflineSnapshots()) {
            data.setSnapshot(targetId, GSON.toJson(personalFromSections(sections, saved, policy)));
        }
        return payload;
    }

    /**
     * Returns an empty object when the player is null or the feature is disabled. Tags are sorted
     * case-insensitively and capped at 4096, currencies map id to balance, optional sections
     * follow the policy, and addon sections get an empty saved object because the data comes live.
     */
    public static JsonObject personal(ServerPlayer player) {
        JsonObject root = new JsonObject();
        if (player == null || !DrmAdminConfig.get(player.getServer()).enabled()) return root;
        DrmAdminConfig.Settings policy = DrmAdminConfig.get(player.getServer());
        JsonArray tags = new JsonArray();
        if (player != null) player.getTags().stream().sorted(String.CASE_INSENSITIVE_ORDER)
                .limit(4096L).forEach(tags::add);
        root.add("tags", tags);

        JsonObject currency = new JsonObject();
        if (player != null) for (CurrencyDefinition definition : CurrencyStorage.all())
            currency.addProperty(definition.id(), CurrencyBalanceStorage.getBalance(player, definition.id()));
        root.add("currency", currency);
        if (policy.factions()) root.add("factions", CustomNpcFactionAdminService.personal(player));
        if (policy.advancements()) root.add("advancements", AdvancementAdminService.personal(player));
        if (policy.storedData()) root.add("stored_data", CustomNpcStoredDataAdminService.snapshot(player, null));
        if (policy.ftbQuests()) root.add("ftb_quests", FtbQuestAdminService.snapshot(player, null));
        root.add("trainer_battles", CobbleTrainerAdminService.snapshot(player, null));
        DrmAdminSectionRegistry.snapshotInto(root, player, new JsonObject());
        return root;
    }

    /** Folds the rendered sections back into the cached offline format, keeping earlier values for anything not refreshed. */
    private static JsonObject personalFromSections(JsonObject sections, JsonObject previous, DrmAdminConfig.Settings policy) {
        // The deep copy keeps the parsed snapshot intact, while sections not rewritten here keep
        // their earlier cached values.
        JsonObject out = previous.deepCopy();
        JsonArray tags = new JsonArray();
        // Tag rows shrink to bare id strings, the flat form tags() reads back for offline players.
        for (JsonElement value : array(sections, "tags")) tags.add(value.getAsJsonObject().get("id"));
        out.add("tags", tags);
        for (String section : new String[]{"currency", "factions", "advancements"}) {
            // A section the policy disallows is skipped and keeps whatever the previous cache
            // held.
            if (!policy.allows(section)) continue;
            JsonObject values = new JsonObject();
            for (JsonElement value : array(sections, section)) {
                JsonObject row = value.getAsJsonObject();
                // Rows become id-to-value pairs, e.g. currency row {"id":"gold","value":120}
                // becomes "gold":120, while advancement rows keep their completedCriteria instead;
                // a row without an id makes getAsString throw.
                values.add(row.get("id").getAsString(), row.get("advancements".equals(section) ? "completedCriteria" : "value"));
            }
            out.add(section, values);
        }
        // Quest, trainer and stored-data sections are cached as the rendered row arrays
        // themselves, which their snapshot methods later receive as offline input.
        if (policy.ftbQuests()) out.add("ftb_quests", array(sections, "ftb_quests"));
        out.add("trainer_battles", array(sections, "trainer_battles"));
        if (policy.storedData()) out.add("stored_data", array(sections, "stored_data"));
        DrmAdminSectionRegistry.cacheInto(out, sections);
        return out;
    }

    /**
     * An actor without manage-all rights sees only their own record in the list.
     */
    private static JsonArray players(ServerPlayer actor, MinecraftServer server, DrmAdminSavedData data) {
        JsonArray out = new JsonArray();
        boolean all = DrmAdminAuthorization.mayManageAll(actor);
        for (DrmAdminSavedData.PlayerRecord record : data.players()) {
            if (!all && !record.id().equals(actor.getUUID())) continue;
            ServerPlayer online = DrmAdminPlayerDirectory.online(server, record.id());
            JsonObject entry = targetInfo(record, online, data.pendingCount(record.id()));
            entry.addProperty("id", record.id().toString());
            entry.addProperty("title", online == null ? record.name() : online.getName().getString());
            entry.addProperty("subtitle", online == null ? "offline" : "online");
            // Rows go through the read budget rather than straight into the array.
            DrmAdminReadBudget.add(out, entry);
        }
        return out;
    }

    private static JsonObject targetInfo(DrmAdminSavedData.PlayerRecord record, ServerPlayer online, int pendingCount) {
        JsonObject target = new JsonObject();
        // The id and name come from the online player first, then the record, then a fixed
        // fallback.
        java.util.UUID id = online == null ? (record == null ? new java.util.UUID(0L, 0L) : record.id()) : online.getUUID();
        String name = online == null ? (record == null ? id.toString() : record.name()) : online.getName().getString();
        target.addProperty("uuid", id.toString());
        target.addProperty("name", name);
        target.addProperty("online", online != null);
        target.addProperty("lastSeen", record == null ? 0L : record.lastSeen());
        target.addProperty("pendingCount", pendingCount);
        // A snapshot counts as known when the player is live or the record holds a non-blank
        // cached snapshot.
        target.addProperty("snapshotKnown", online != null || (record != null && !record.snapshot().isBlank()));
        return target;
    }

    private static JsonArray tags(ServerPlayer player, JsonArray offline) {
        JsonArray out = new JsonArray();
        List<String> values = new ArrayList<>();
        // A live player's tags win; cached tags are used only when offline.
        if (player != null) values.addAll(player.getTags());
        else if (offline != null) for (JsonElement value : offline) {
            // Cached elements that cannot be read as strings are skipped instead of failing the
            // whole section.
            try { values.add(value.getAsString()); } catch (RuntimeException ignored) {}
        }
        // Duplicates are removed case-sensitively before sorting, so "Tag" and "tag" both stay;
        // the 4096 cap applies after sorting, keeping the first tags in that order.
        values.stream().distinct().sorted(String.CASE_INSENSITIVE_ORDER).limit(4096L).forEach(tag -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", tag);
            entry.addProperty("title", tag);
            entry.addProperty("subtitle", "tag");
            DrmAdminReadBudget.add(out, entry);
        });
        return out;
    }

    private static JsonArray currencies(ServerPlayer player, JsonObject offline) {
        JsonArray out = new JsonArray();
        List<CurrencyDefinition> definitions = new ArrayList<>(CurrencyStorage.all());
        // Sorted by id so row order does not depend on storage order.
        definitions.sort(Comparator.comparing(CurrencyDefinition::id));
        for (CurrencyDefinition definition : definitions) {
            // Offline balances come from the cached object through longValue, so a missing or
            // non-numeric value gives 0 and a negative one is clamped to 0; live balances are used
            // as returned.
            long balance = player == null ? longValue(offline, definition.id(), 0L)
                    : CurrencyBalanceStorage.getBalance(player, definition.id());
            JsonObject entry = new JsonObject();
            entry.addProperty("id", definition.id());
            entry.addProperty("title", definition.name().isBlank() ? definition.id() : definition.name());
            entry.addProperty("nameTranslationKey", definition.nameTranslationKey());
            entry.addProperty("value", balance);
            entry.addProperty("enabled", definition.enabled());
            entry.addProperty("itemIcon", definition.itemIcon());
            entry.addProperty("itemNbt", definition.itemNbt());
            entry.addProperty("itemBacked", definition.itemBacked());
            entry.addProperty("autoConvertOnPickup", definition.autoConvertOnPickup());
            entry.addProperty("physicalItemEnabled", definition.physicalItemEnabled());
            entry.addProperty("physicalItemName", definition.physicalItemName());
            entry.addProperty("physicalItemNameTranslationKey", definition.physicalItemNameTranslationKey());
            entry.addProperty("physicalItemId", definition.physicalItemId());
            entry.addProperty("physicalItemValue", definition.physicalItemValue());
            entry.addProperty("displayFormat", definition.displayFormat());
            entry.addProperty("deathRule", definition.deathRule());
            entry.addProperty("deathLossPercent", definition.deathLossPercent());
            // Shows id and balance together, e.g. "gold · 120".
            entry.addProperty("subtitle", definition.id() + " · " + balance);
            DrmAdminReadBudget.add(out, entry);
        }
        return out;
    }

    /**
     * Blank, invalid or non-object JSON such as "[1]" all yield a fresh empty object.
     */
    private static JsonObject parseObject(String json) {
        if (json == null || json.isBlank()) return new JsonObject();
        try {
            JsonElement value = JsonParser.parseString(json);
            return value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    /**
     * Returns the stored child itself when present; the empty fallback is not attached to the
     * parent.
     */
    private static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /**
     * Clamps at zero, so a cached -5 reads as 0; unreadable values return the fallback.
     */
    private static long longValue(JsonObject object, String key, long fallback) {
        JsonElement value = object == null ? null : object.get(key);
        try { return value == null ? fallback : Math.max(0L, value.getAsLong()); }
        catch (RuntimeException ignored) { return fallback; }
    }
}
