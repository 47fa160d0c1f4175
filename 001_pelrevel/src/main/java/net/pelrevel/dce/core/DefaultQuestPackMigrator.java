/*
 * Switches off an installed sample quest pack that is still exactly the bundled sample. The pack
 * must be enabled and equal the bundled pack apart from enabled, and its quest file must equal the
 * bundled quest. Only the pack's enabled value is rewritten and the quest file is never written.
 * Any read, parse or write failure changes nothing.
 */
package net.pelrevel.dce.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class DefaultQuestPackMigrator {
    /**
     * HTML escaping is off, so characters such as < or & in text stay literal when the pack is
     * rewritten.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private DefaultQuestPackMigrator() {
    }

    static void disableUnmodifiedBundledSample(String packResource, String questResource,
            Path packFile, Path questFile) {
        if (!Files.isRegularFile(packFile) || !Files.isRegularFile(questFile)) return;
        try {
            final JsonObject installedPack = readFile(packFile);
            final JsonObject bundledPack = readResource(packResource);
            final JsonObject installedQuest = readFile(questFile);
            final JsonObject bundledQuest = readResource(questResource);

            // JsonObject.equals compares members as maps, so a reordered but otherwise identical
            // file still counts as unchanged. This differs from the text comparison in
            // DefaultHudDefinitionMigrator.
            final boolean unchangedSample = installedPack != null && bundledPack != null
                    && installedQuest != null && bundledQuest != null
                    && enabled(installedPack)
                    && withoutEnabled(installedPack).equals(withoutEnabled(bundledPack))
                    && installedQuest.equals(bundledQuest);
            if (!unchangedSample) return;

            // 꺼져 있거나 사용자가 수정한 팩은 위에서 걸러지므로 여기까지 오지 않는다.
            installedPack.addProperty("enabled", false);
            // The enabled member keeps its place, because replacing an existing key in a
            // JsonObject does not move it. No backup is made.
            Files.writeString(packFile, GSON.toJson(installedPack) + System.lineSeparator(),
                    StandardCharsets.UTF_8);
        } catch (RuntimeException | IOException ignored) {
            // 판독/쓰기에 실패한 파일은 변경하지 않는다.
        }
    }

    private static JsonObject readFile(Path path) throws IOException {
        final JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
        return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
    }

    private static JsonObject readResource(String resource) throws IOException {
        try (InputStream input = DefaultQuestPackMigrator.class.getClassLoader().getResourceAsStream(resource)) {
            if (input == null) return null;
            final JsonElement parsed = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        }
    }

    private static boolean enabled(JsonObject source) {
        try {
            // An enabled value that Gson cannot read as a boolean counts as disabled, so such a
            // pack is left alone.
            return source.has("enabled") && source.get("enabled").getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static JsonObject withoutEnabled(JsonObject source) {
        final JsonObject copy = source.deepCopy();
        copy.remove("enabled");
        return copy;
    }
}
