/*
 * Stores each player's owned badges as a compound under "CobbleNpcBadges" in the player's
 * persistent data, keyed by badge id, with a receipt tag per badge. grant and revoke check that
 * the feature is enabled and check the catalog, write the compound back, and notify
 * BadgeVisualService. grant also messages the player and emits a quest event. records and snapshot
 * turn the stored data into JSON for clients, and copy moves it to a new player entity.
 */
package net.pelrevel.cobblenpc.badge;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.DochiPersistentData;
import net.pelrevel.dce.core.quest.QuestProgressService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class BadgeOwnership {
    public static final String ROOT = "CobbleNpcBadges";

    public static boolean has(ServerPlayer player, String id) {
        return BadgeCatalog.validId(id) && DochiPersistentData.get(player).getCompound(ROOT).contains(id);
    }

    /**
     * Checks run in order: feature on, then the entry usable for this kind, then already owned. A
     * badge already owned returns true with no new receipt, message or quest event. Once 8192
     * badges are stored, a grant returns false.
     */
    public static boolean grant(ServerPlayer player, String id, String kind, String source) {
        if (!BadgeFeature.enabled()) return false;
        var catalog = BadgeRepository.snapshot();
        if (!catalog.usable(id, kind)) return false;
        if (has(player, id)) return true;
        var persistent = DochiPersistentData.get(player);
        var root = persistent.getCompound(ROOT);
        if (root.size() >= 8192) return false;
        var receipt = new CompoundTag();
        receipt.putLong("AcquiredAt", System.currentTimeMillis());
        String eventId = UUID.randomUUID().toString();
        receipt.putString("EventId", eventId);
        // A null source is stored as "". Otherwise only the first 160 characters are kept.
        receipt.putString("Source", source == null ? "" : source.substring(0, Math.min(160, source.length())));
        root.put(id, receipt);
        // Written back explicitly because getCompound returns a detached new tag when the key is
        // absent, as happens on a player's first badge.
        persistent.put(ROOT, root);
        player.sendSystemMessage(Component.translatable("message.cobble_npc.badge.earned", BadgeCatalog.text(catalog.entry(id), "name")), false);
        // A quest failure is only logged. Ownership is already stored, so the visual updates still
        // run and grant returns true.
        try {
            QuestProgressService.processExternalEvent(player, BadgeModule.QUEST,
                    QuestProgressService.reserveExternalEvent(player, BadgeModule.QUEST), id, null);
        } catch (RuntimeException failure) {
            CobbleNpcMod.LOGGER.error("Badge ownership persisted but quest delivery failed for {}", id, failure);
        }
        BadgeVisualService.ownershipChanged(player);
        // The receipt's eventId is passed along so the earned notification refers to this grant.
        BadgeVisualService.earned(player, id, eventId);
        return true;
    }

    public static boolean revoke(ServerPlayer player, String id, String kind) {
        if (!BadgeFeature.enabled()) return false;
        if (!BadgeCatalog.validId(id)) return false;
        var entry = BadgeRepository.snapshot().entry(id);
        // When the catalog has no entry for the id, the kind check is skipped, so badges removed
        // from the catalog can still be taken. Removing an id that is not owned still returns
        // true.
        if (entry != null && !kind.equals(BadgeCatalog.text(entry, "kind"))) return false;
        var root = DochiPersistentData.get(player).getCompound(ROOT);
        root.remove(id);
        DochiPersistentData.get(player).put(ROOT, root);
        BadgeVisualService.ownershipChanged(player);
        return true;
    }

    public static boolean apply(ServerPlayer player, String id, String kind, String op, String source) {
        // Any op other than "give" or "take" returns false.
        return switch (op) {
            case "give" -> grant(player, id, kind, source);
            case "take" -> revoke(player, id, kind);
            default -> false;
        };
    }

    public static JsonObject records(ServerPlayer player) {
        var result = new JsonObject();
        var root = DochiPersistentData.get(player).getCompound(ROOT);
        // Includes every valid stored id, even ones no longer in the catalog. EventId is not
        // exported, and source is cut to 160 characters again.
        for (String id : root.getAllKeys()) {
            if (!BadgeCatalog.validId(id)) continue;
            var receipt = new JsonObject();
            var nbt = root.getCompound(id);
            receipt.addProperty("acquiredAt", nbt.getLong("AcquiredAt"));
            String source = nbt.getString("Source");
            receipt.addProperty("source", source.substring(0, Math.min(160, source.length())));
            result.add(id, receipt);
        }
        return result;
    }

    public static JsonObject snapshot(ServerPlayer player) {
        var records = records(player);
        // Drops ids with no current catalog entry. BadgeRepository.snapshot() is called once per
        // stored id.
        records.entrySet().removeIf(e -> BadgeRepository.snapshot().entry(e.getKey()) == null);
        return records;
    }

    public static void copy(ServerPlayer before, ServerPlayer after) {
        var root = DochiPersistentData.get(before);
        // The tag is copied so the two entities do not share one compound. If the old entity has
        // no badges, the new entity's data is left untouched.
        if (root.contains(ROOT)) DochiPersistentData.get(after).put(ROOT, root.getCompound(ROOT).copy());
    }

    private BadgeOwnership() {}
}
