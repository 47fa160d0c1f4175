package net.pelrevel.dce.core.faction;

import java.io.IOException;
import java.nio.file.NoSuchFileException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.NpcBasicDataBridge;
import net.pelrevel.dce.core.ServerJsonStorage;

/**
 * Reads the saved faction settings (the "faction_settings" server JSON kind,
 * factions/settings.json). Readers on the server tick (overview refresh, dialogue hover) must never
 * fail, so anything unreadable gives the defaults; ServerJsonStorage caches the file text, so
 * loading on every call stays cheap.
 */
public final class FactionSettingsStorage {
    private FactionSettingsStorage() {
    }

    public static FactionSettings load() {
        try {
            JsonElement parsed = JsonParser.parseString(ServerJsonStorage.load("faction_settings", "settings.json"));
            return parsed != null && parsed.isJsonObject()
                    ? FactionSettings.fromJson(parsed.getAsJsonObject()) : FactionSettings.defaults();
        } catch (NoSuchFileException missing) {
            // Nothing saved yet: the defaults are the settings.
            return FactionSettings.defaults();
        } catch (IOException | RuntimeException exception) {
            DochiGameEditorMod.log("faction settings unreadable, using defaults: " + exception.getMessage());
            return FactionSettings.defaults();
        }
    }

    /**
     * The faction editor's load answer: the saved settings plus the CustomNPCs factions it manages
     * ("availableFactions", as the catalog apply takes them) and whether CustomNPCs is there.
     */
    public static String editorAnswer(String json) {
        JsonObject answer = JsonParser.parseString(json).getAsJsonObject();
        answer.add("availableFactions", NpcBasicDataBridge.globalFactionOptions());
        answer.addProperty("customNpcsAvailable", CustomNpcFactionAdapter.available());
        return answer.toString();
    }
}
