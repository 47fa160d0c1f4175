// Stand-in for Minecraft's Language: the active key-to-text table used to translate components.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class Language {
    private static volatile Language instance = fromMap(new HashMap<>());

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** A language backed by {@code table}; later changes to the map are seen. */
    public static Language fromMap(Map<String, String> table) {
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return table.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return table.containsKey(key);
            }
        };
    }

    /** Reads a {@code lang/*.json} file into {@code output}. */
    public static void loadFromJson(InputStream stream, java.util.function.BiConsumer<String, String> output) {
        JsonObject object = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            output.accept(entry.getKey(), entry.getValue().getAsString());
        }
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }
}
