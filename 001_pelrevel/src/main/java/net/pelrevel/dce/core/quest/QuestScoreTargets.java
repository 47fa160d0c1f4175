/*
 * Builds the JSON catalog of score targets an editor can pick from. Factions go under "customnpcs"
 * and relation groups under "dnpc", with a flag for whether each integration is available.
 */
package net.pelrevel.dce.core.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.pelrevel.dce.core.NpcBasicDataBridge;
import net.pelrevel.dce.core.faction.CustomNpcFactionAdapter;
import net.pelrevel.dce.core.faction.DnpcRelationBridge;
import net.minecraft.server.MinecraftServer;

public final class QuestScoreTargets {
    private QuestScoreTargets() {
    }

    public static JsonObject catalog(MinecraftServer server) {
        JsonObject result = new JsonObject();
        JsonArray factions = new JsonArray();
        JsonArray relations = new JsonArray();
        for (JsonElement value : NpcBasicDataBridge.globalFactionOptions()) {
            // The faction list stops at 4096 entries and later options are skipped. Non-object
            // options and objects missing id or name are dropped.
            if (value.isJsonObject() && factions.size() < 4096) {
                JsonObject source = value.getAsJsonObject();
                JsonObject entry = new JsonObject();
                if (source.has("id") && source.has("name")) {
                    entry.addProperty("id", source.get("id").getAsString());
                    entry.addProperty("name", source.get("name").getAsString());
                    factions.add(entry);
                }
            }
        }
        // Relation groups have no cap and use the group string as both id and name.
        for (String group : DnpcRelationBridge.groups(server)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", group);
            entry.addProperty("name", group);
            relations.add(entry);
        }
        // The flags are set apart from the lists, so an empty list doesn't by itself say whether
        // the integration is present.
        result.addProperty("customNpcsAvailable", CustomNpcFactionAdapter.available());
        result.addProperty("dnpcAvailable", DnpcRelationBridge.available());
        result.add("customnpcs", factions);
        result.add("dnpc", relations);
        return result;
    }
}
