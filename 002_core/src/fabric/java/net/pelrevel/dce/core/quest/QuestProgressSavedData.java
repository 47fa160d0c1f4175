/*
 * Keeps per-player quest progress as JSON objects keyed by UUID and persists them as one
 * saved-data entry. get(overworld) picks one of three outcomes. It returns a LegacyDrmQuestData
 * wrapper when that reports an owner, otherwise the world-stored instance under an id that depends
 * on whether dochi_rpg_maker is loaded; a null player, server or world yields a detached empty
 * store. load parses the "Players" list and write serializes it back. Callers edit the object
 * returned by player and then call changed, which forwards to LegacyDrmQuestData.changed or to
 * method_80.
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
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7225;

/**
 * Per-player quest progress store.
 *
 * <p>
 * The payload is the same JSON shape returned by {@link #playerCopy(UUID)},
 * stored as one string entry per player. When legacy DRM quest data is
 * present, all reads and writes are delegated to it.
 */
public final class QuestProgressSavedData extends class_18 {
	private static final String DATA_NAME = "dochi_rpg_maker_quest_progress";
	/**
	 * New stores come from the no-arg constructor and stored ones go through load; the registries
	 * argument is ignored.
	 */
	private static final class_18.class_8645<QuestProgressSavedData> FACTORY =
			new class_18.class_8645<>(QuestProgressSavedData::new, (tag, registries) -> load(tag), null);

	/**
	 * Live per-player roots, kept in insertion order so saves list players in first-access or load
	 * order.
	 */
	private final Map<UUID, JsonObject> players;
	private final List<class_2487> unreadable;
	/**
	 * When non-null, players and unreadable are immutable empties, and every accessor and write
	 * forward to LegacyDrmQuestData first.
	 */
	private final Object drmOwner;

	public QuestProgressSavedData() {
		this(null);
	}

	private QuestProgressSavedData(Object drmOwner) {
		this.drmOwner = drmOwner;
		this.players = drmOwner == null ? new LinkedHashMap<>() : Map.of();
		this.unreadable = drmOwner == null ? new ArrayList<>() : List.of();
	}

	public static QuestProgressSavedData get(class_3222 player) {
		if (player == null || player.method_5682() == null) {
			// The store created here is not registered anywhere, so each such call gets a new
			// empty one.
			return new QuestProgressSavedData();
		}
		return get(player.method_5682().method_30002());
	}

	public static QuestProgressSavedData get(class_3218 overworld) {
		if (overworld == null) {
			return new QuestProgressSavedData();
		}
		Object drmOwner = LegacyDrmQuestData.get(overworld);
		if (drmOwner != null) {
			return new QuestProgressSavedData(drmOwner);
		}
		// The storage id differs when dochi_rpg_maker is loaded.
		String storageId = DochiPlatform.isModLoaded("dochi_rpg_maker")
				? "cobble_npc_core_quest_progress"
				: DATA_NAME;
		return overworld
				.method_17983()
				.method_17924(FACTORY, storageId);
	}

	public static QuestProgressSavedData load(class_2487 tag) {
		QuestProgressSavedData data = new QuestProgressSavedData();
		if (tag == null) {
			return data;
		}
		class_2499 entries = tag.method_10554("Players", 10);
		for (class_2520 value : entries) {
			if (!(value instanceof class_2487 entry)) {
				continue;
			}
			// A missing or invalid UUID, malformed JSON, or JSON that is not an object (for
			// example "[1]") lands here.
			try {
				UUID playerId = entry.method_25926("Player");
				JsonElement parsed = JsonParser.parseString(entry.method_10558("Json"));
				if (!parsed.isJsonObject()) {
					throw new IllegalArgumentException("player quest data is not an object");
				}
				data.players.put(playerId, parsed.getAsJsonObject());
			} catch (RuntimeException exception) {
				// Keep the raw entry so it is written back unchanged on save.
				data.unreadable.add(entry.method_10553());
			}
		}
		return data;
	}

	@Override
	public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
		return write(tag);
	}

	public class_2487 save(class_2487 tag) {
		return write(tag);
	}

	private class_2487 write(class_2487 tag) {
		if (drmOwner != null) {
			return LegacyDrmQuestData.save(drmOwner, tag);
		}
		class_2499 entries = new class_2499();
		// Unreadable entries are written first, then parsed players, so the on-disk order can
		// differ from the order it was loaded in.
		for (class_2487 value : unreadable) {
			entries.add(value.method_10553());
		}
		for (Map.Entry<UUID, JsonObject> value : players.entrySet()) {
			class_2487 entry = new class_2487();
			entry.method_25927("Player", value.getKey());
			entry.method_10582("Json", value.getValue().toString());
			entries.add(entry);
		}
		tag.method_10569("SchemaVersion", 1);
		tag.method_10566("Players", entries);
		return tag;
	}

	/**
	 * Returns the live stored object, so edits change saved state, and creates and stores a fresh
	 * root on first access. A null id gets a detached root that is never stored.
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
	 * Deep-copies and never inserts, so reading an unknown player leaves the map unchanged.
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
			method_80();
		}
	}

	/**
	 * Same shape as the persisted per-player JSON: schemaVersion 1, an empty trackedQuest and an
	 * empty quests object.
	 */
	private static JsonObject newPlayerRoot() {
		JsonObject root = new JsonObject();
		root.addProperty("schemaVersion", 1);
		root.addProperty("trackedQuest", "");
		root.add("quests", new JsonObject());
		return root;
	}
}
