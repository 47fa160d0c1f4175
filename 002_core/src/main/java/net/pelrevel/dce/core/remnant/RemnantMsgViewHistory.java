/*
 * Remembers, per server, which player has already received which message, so a message can be
 * shown only once per player. The data lives in the overworld's saved-data storage, so one
 * instance serves every dimension of a server. Callers build a key with messageKey and call claim,
 * which returns true only on the first receipt and marks the data dirty so the game writes it out
 * through save. On load, the stored list is read back into the same set.
 */
package net.pelrevel.dce.core.remnant;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.HolderLookup;

/**
 * Tracks first-time visibility per player and message source.
 */
public final class RemnantMsgViewHistory extends SavedData {
    private static final String DATA_NAME = "cobble_npc_core_remnant_view_history";
    /**
     * New worlds start from an empty history, while existing data is read through load, which
     * ignores the registry lookup.
     */
    private static final SavedData.Factory<RemnantMsgViewHistory> FACTORY = new SavedData.Factory<>(
            RemnantMsgViewHistory::new, (tag, registries) -> load(tag), null);

    /**
     * Record equality over both fields lets the set reject a second receipt of the same message by
     * the same player.
     */
    private record Receipt(UUID player, String message) { }

    /**
     * Insertion order is kept, so save writes receipts in the order they were first claimed.
     */
    private final Set<Receipt> receipts = new LinkedHashSet<>();

    public static RemnantMsgViewHistory get(ServerPlayer player) {
        return player.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public static String messageKey(String source, RemnantMsgDefinition definition) {
        // A file source wins over the definition: " Msgs\A.json" becomes "file:msgs/a.json"; only
        // a null or blank source uses "definition:" plus the definition's id, which needs a
        // non-null definition.
        String path = source == null ? "" : source.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        return path.isBlank() ? "definition:" + definition.id() : "file:" + path;
    }

    /** @return true only the first time the player receives this message. */
    public boolean claim(UUID player, String message) {
        // Incomplete input is never recorded and is reported as not new.
        if (player == null || message == null || message.isBlank()) {
            return false;
        }
        if (receipts.add(new Receipt(player, message))) {
            // Only a new receipt reaches setDirty; repeated claims change nothing.
            this.setDirty();
            return true;
        }
        return false;
    }

    public static RemnantMsgViewHistory load(CompoundTag tag) {
        RemnantMsgViewHistory history = new RemnantMsgViewHistory();
        if (tag == null) {
            return history;
        }
        // Type 10 is the NBT compound tag, so only compound entries are read; entries without a
        // Player UUID or with a blank Message are dropped, matching what claim accepts.
        for (Tag value : tag.getList("Receipts", 10)) {
            if (value instanceof CompoundTag receipt && receipt.hasUUID("Player")) {
                String message = receipt.getString("Message");
                if (!message.isBlank()) {
                    history.receipts.add(new Receipt(receipt.getUUID("Player"), message));
                }
            }
        }
        return history;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Registries are not needed because receipts hold only UUIDs and strings.
        return save(tag);
    }

    public CompoundTag save(CompoundTag tag) {
        ListTag entries = new ListTag();
        for (Receipt receipt : this.receipts) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", receipt.player());
            entry.putString("Message", receipt.message());
            entries.add(entry);
        }
        tag.put("Receipts", entries);
        return tag;
    }
}
