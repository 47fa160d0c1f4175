/*
 * Keeps each player's quest progress as a JSON object keyed by player UUID in overworld SavedData,
 * stored in NBT as a Players list whose entries hold a Player UUID and the JSON as a string. When
 * LegacyDrmQuestData.get returns an owner for the overworld, the instance holds no data of its own
 * and player, playerCopy, saving and changed all delegate to that owner. Callers edit the object
 * from player and then call changed so the data is marked dirty and written on the next save.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.dce.core.DochiPlatform;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** Overworld SavedData container for per-player quest progress. */
public final class QuestProgressSavedData extends SavedData {
    private static final String DATA_NAME = "dochi_rpg_maker_quest_progress";
    private static final Factory<QuestProgressSavedData> FACTORY = new Factory<>(
            QuestProgressSavedData::new,
            (tag, registries) -> load(tag),
            null);

    private final Map<UUID, JsonObject> players;
    /**
     * Raw copies of Players entries that failed to parse; they are written back unchanged so a bad
     * entry is not lost on the next save.
     */
    private final List<CompoundTag> unreadable;
    private final Object drmOwner;

    public QuestProgressSavedData() {
        this(null);
    }

    private QuestProgressSavedData(Object drmOwner) {
        this.drmOwner = drmOwner;
        // With an owner the collections are immutable empties, and every accessor delegates before
        // reaching them.
        this.players = drmOwner == null ? new LinkedHashMap<>() : Map.of();
        this.unreadable = drmOwner == null ? new ArrayList<>() : List.of();
    }

    public static QuestProgressSavedData get(ServerPlayer player) {
        // Progress always lives on the overworld, whichever level the player is in. Without a
        // player or server the fresh instance is not registered with any data storage, so changes
        // to it are not saved.
        if (player == null || player.getServer() == null) {
            return new QuestProgressSavedData();
        }
        return get(player.getServer().overworld());
    }

    public static QuestProgressSavedData get(ServerLevel overworld) {
        if (overworld == null) {
            return new QuestProgressSavedData();
        }
        Object drmOwner = LegacyDrmQuestData.get(overworld);
        if (drmOwner != null) {
            return new QuestProgressSavedData(drmOwner);
        }
        // The storage key depends on whether the mod id dochi_rpg_maker is loaded, so the two
        // setups read and write different saved-data entries.
        String storageId = DochiPlatform.isModLoaded("dochi_rpg_maker")
                ? "cobble_npc_core_quest_progress"
                : DATA_NAME;
        return overworld.getDataStorage().computeIfAbsent(FACTORY, storageId);
    }

    public static QuestProgressSavedData load(CompoundTag tag) {
        QuestProgressSavedData data = new QuestProgressSavedData();
        if (tag == null) {
            return data;
        }
        // Type 10 selects compound entries; the pattern check below still skips anything else.
        ListTag entries = tag.getList("Players", 10);
        for (Tag value : entries) {
            if (!(value instanceof CompoundTag entry)) {
                continue;
            }
            // Any runtime failure reading the UUID or parsing the JSON, or a non-object root,
            // keeps a copy of the raw entry instead of dropping it.
            try {
                UUID playerId = entry.getUUID("Player");
                JsonElement parsed = JsonParser.parseString(entry.getString("Json"));
                if (!parsed.isJsonObject()) {
                    throw new IllegalArgumentException("player quest data is not an object");
                }
                data.players.put(playerId, parsed.getAsJsonObject());
            } catch (RuntimeException exception) {
                data.unreadable.add(entry.copy());
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        return write(tag);
    }

    public CompoundTag save(CompoundTag tag) {
        return write(tag);
    }

    private CompoundTag write(CompoundTag tag) {
        if (drmOwner != null) {
            return LegacyDrmQuestData.save(drmOwner, tag);
        }
        ListTag entries = new ListTag();
        // Unreadable entries are written first, then each parsed player, and schema version 1 is
        // stamped on the root tag.
        for (CompoundTag value : unreadable) {
            entries.add(value.copy());
        }
        for (Map.Entry<UUID, JsonObject> value : players.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", value.getKey());
            entry.putString("Json", value.getValue().toString());
            entries.add(entry);
        }
        tag.putInt("SchemaVersion", 1);
        tag.put("Players", entries);
        return tag;
    }

    /**
     * Returns the live stored object, creating and storing a fresh root on first access; edits are
     * saved only after changed is called. A null id yields a fresh root that is never stored.
     */
    public JsonObject player(UUID playerId) {
        if (drmOwner != null) {
            return LegacyDrmQuestData.player(drmOwner, playerId, false);
        }
        if (playerId == null) {
            return newPlayerRoot();
        }
        return players.computeIfAbsent(playerId, ignored -> newPlayerRoot());
    }

    /**
     * Returns a deep copy, or a fresh unstored root when the player has none, so callers can read
     * or edit it without touching saved state.
     */
    public JsonObject playerCopy(UUID playerId) {
        if (drmOwner != null) {
            return LegacyDrmQuestData.player(drmOwner, playerId, true);
        }
        JsonObject value = players.get(playerId);
        return value == null ? newPlayerRoot() : value.deepCopy();
    }

    public void changed() {
        if (drmOwner != null) {
            LegacyDrmQuestData.changed(drmOwner);
        } else {
            setDirty();
        }
    }

    /**
     * Fresh progress: schema version 1, an empty string for the tracked quest and an empty quests
     * object.
     */
    private static JsonObject newPlayerRoot() {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 1);
        root.addProperty("trackedQuest", "");
        root.add("quests", new JsonObject());
        return root;
    }
}
