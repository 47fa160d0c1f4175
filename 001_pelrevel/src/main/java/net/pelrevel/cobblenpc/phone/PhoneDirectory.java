/*
 * Stores phone contact rows (JSON objects keyed by id) and trainer policies as world saved data
 * held in the overworld. put deep-copies a row, caps the directory at 4096 rows and roughly 16 MiB
 * of encoded JSON, and marks the data dirty only when something changed. read tolerates bad data
 * by skipping invalid or surplus entries, and an oversized or unparsable blob yields no rows.
 * Callers that change the live policies object must call policiesChanged so the change is saved.
 */
package net.pelrevel.cobblenpc.phone;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved phone contact rows and trainer policies */
public final class PhoneDirectory extends SavedData {
    private static final String ID = "cobble_npc_phone_directory";
    /**
     * Creates an empty directory when nothing is stored; the registries argument is ignored and no
     * data-fix type is given.
     */
    private static final SavedData.Factory<PhoneDirectory> TYPE =
            new SavedData.Factory<>(PhoneDirectory::new, (nbt, registries) -> read(nbt), null);

    private JsonObject rows = new JsonObject();
    private PhoneTrainerPolicies policies = new PhoneTrainerPolicies();

    /** The directory is kept in the overworld's data storage */
    public static PhoneDirectory get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE, ID);
    }

    public JsonObject row(String id) {
        // Returns null when the id is absent.
        return rows.has(id) ? PhoneProfile.object(rows, id) : null;
    }

    PhoneTrainerPolicies policies() {
        return policies;
    }

    /**
     * policies() hands out the live object, so edits to it are saved only after this marks the
     * data dirty.
     */
    void policiesChanged() {
        setDirty();
    }

    /**
     * Adds one Target per row flagged external, using a blank sourceId falls back to the row id.
     * putIfAbsent keeps any entry already in the map.
     */
    void externalTargets(Map<String, PhoneTrainerPolicies.Target> targets) {
        rows.entrySet().forEach(entry -> {
            JsonObject row = entry.getValue().getAsJsonObject();
            if (!ExternalPhoneTrainers.isExternal(row)) {
                return;
            }
            String id = entry.getKey();
            String key = PhoneProfile.text(row, "sourceId");
            targets.putIfAbsent(id, new PhoneTrainerPolicies.Target(
                    id,
                    PhoneProfile.text(row, "source"),
                    key.isBlank() ? id : key,
                    PhoneProfile.text(row, "name"),
                    PhoneProfile.text(row, "classId")
            ));
        });
    }

    public void put(String id, JsonObject row) {
        // Invalid ids are dropped silently. A new id is also refused once 4096 rows exist, while
        // updates to existing ids still pass.
        if (!PhoneProfile.validId(id)) {
            return;
        }
        if (!rows.has(id) && rows.size() >= 4096) {
            return;
        }
        // An identical row is skipped, so no save is triggered.
        if (!row.equals(rows.get(id))) {
            rows.add(id, row.deepCopy());
            long bytes = rows.toString().getBytes(StandardCharsets.UTF_8).length;
            // Over budget: strip previews and model settings until the encoded rows fit again
            if (bytes > 16 * 1024 * 1024) {
                // Walks rows in map order and subtracts each row's shrink from the total, so the
                // whole map is not re-encoded each step. The newly added row can be stripped too.
                // If no rows with previews remain, the size stays over the limit.
                for (JsonElement e : rows.asMap().values()) {
                    JsonObject value = e.getAsJsonObject();
                    if (value.has("preview")) {
                        int before = value.toString().getBytes(StandardCharsets.UTF_8).length;
                        value.remove("preview");
                        value.remove("modelSettings");
                        bytes -= before - value.toString().getBytes(StandardCharsets.UTF_8).length;
                        if (bytes <= 16 * 1024 * 1024) {
                            break;
                        }
                    }
                }
            }
            setDirty();
        }
    }

    private static PhoneDirectory read(CompoundTag tag) {
        PhoneDirectory state = new PhoneDirectory();
        // ProfilesBytes takes priority; a plain string under Profiles is read only when it is
        // absent.
        String json = tag.contains("ProfilesBytes")
                ? new String(tag.getByteArray("ProfilesBytes"), StandardCharsets.UTF_8)
                : tag.getString("Profiles");
        // Policies load before the size check, so they survive even when the rows are discarded.
        state.policies = PhoneTrainerPolicies.read(new String(tag.getByteArray("TrainerPolicies"), StandardCharsets.UTF_8));
        if (json.length() > 16 * 1024 * 1024) {
            return state;
        }
        try {
            JsonObject parsed = JsonParser.parseString(json).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : parsed.entrySet()) {
                // Applies the same id check and 4096-row cap as put; non-object values are
                // skipped.
                if (PhoneProfile.validId(e.getKey()) && e.getValue().isJsonObject() && state.rows.size() < 4096) {
                    state.rows.add(e.getKey(), e.getValue());
                }
            }
        } catch (RuntimeException ignored) {
        }
        return state;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Both values are stored as UTF-8 byte arrays; the Profiles string form is never written.
        tag.putByteArray("ProfilesBytes", rows.toString().getBytes(StandardCharsets.UTF_8));
        tag.putByteArray("TrainerPolicies", policies.encode().getBytes(StandardCharsets.UTF_8));
        return tag;
    }
}
