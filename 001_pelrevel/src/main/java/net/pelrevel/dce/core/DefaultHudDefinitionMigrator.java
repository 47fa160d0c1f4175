/*
 * Compares one installed HUD definition file with definitions bundled as classpath resources, and
 * changes it only while it is still an untouched bundled default. upgradeIfBundledDefault handles
 * a file that equals the legacy bundle apart from enabled: it replaces the file with the current
 * bundle and keeps its enabled value. disableIfBundledDefault sets enabled to false on an enabled
 * file that either equals the bundle apart from enabled or carries one of the auto-installed ids.
 * Files flagged userManaged or playerManaged are never touched, and any read, parse or write
 * failure leaves the file as it was.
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
import java.util.Set;

final class DefaultHudDefinitionMigrator {
    /**
     * This is also used for comparison: both sides are compared as pretty-printed text, so member
     * order counts. For example, {"a":1,"b":2} and {"b":2,"a":1} do not match.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    // config에 자동 설치되던 기본 HUD id. 번들과 달라도 이 id면 비활성화 대상이다.
    private static final Set<String> AUTO_INSTALLED_IDS = Set.of(
            "dochi_rpg_maker:custom_health_bar",
            "dochi_rpg_maker:custom_armor_bar",
            "dochi_rpg_maker:custom_food_bar",
            "dochi_rpg_maker:custom_air_bar",
            "dochi_rpg_maker:custom_experience_bar",
            "dochi_rpg_maker:currency_wallet");

    private DefaultHudDefinitionMigrator() {
    }

    static void upgradeIfBundledDefault(String legacyResource, String currentResource, Path target) {
        if (target == null || !Files.isRegularFile(target)) return;
        try {
            final JsonObject installed = readFile(target);
            final JsonObject legacy = readResource(legacyResource);
            final JsonObject current = readResource(currentResource);
            // Every condition must pass: all three documents must read as objects, the file must
            // carry no user flag, and it must have the same id and mode as the legacy bundle and
            // identical content once enabled is removed.
            if (installed == null || legacy == null || current == null || userManaged(installed)
                    || !sameIdentity(installed, legacy)
                    || !GSON.toJson(withoutEnabled(installed)).equals(GSON.toJson(withoutEnabled(legacy)))) {
                return;
            }
            final boolean wasEnabled = enabled(installed);
            // Because the installed file matched the legacy bundle, replacing it wholesale with
            // the current bundle drops no user-made change.
            final JsonObject upgraded = current.deepCopy();
            // 설치된 기본 정의의 ON/OFF만 유지하고, 원래 비활성이던 파일은 켜지 않는다.
            upgraded.addProperty("enabled", wasEnabled);
            // The new content is written straight over the target, with no backup or temporary
            // file.
            Files.writeString(target, GSON.toJson(upgraded) + System.lineSeparator(),
                    StandardCharsets.UTF_8);
        } catch (RuntimeException | IOException ignored) {
            // 해석/쓰기 실패 시 기존 정의를 그대로 둔다.
        }
    }

    static void disableIfBundledDefault(String resource, Path target) {
        if (target == null || !Files.isRegularFile(target)) return;
        try {
            final JsonObject installed = readFile(target);
            final JsonObject bundled = readResource(resource);
            // An already disabled file, including one without an enabled member, needs no write
            // and is left alone.
            if (installed == null || !enabled(installed) || userManaged(installed)) return;
            boolean bundledDefault = false;
            if (bundled != null && sameIdentity(installed, bundled)) {
                final JsonObject installedComparable = withoutEnabled(installed);
                final JsonObject bundledComparable = withoutEnabled(bundled);
                bundledDefault = GSON.toJson(installedComparable).equals(GSON.toJson(bundledComparable));
            }
            // The id list applies even when the content differs from the bundle or the bundle
            // resource is missing. For example, an enabled, edited dochi_rpg_maker:currency_wallet
            // without a user flag is still switched off.
            if (!bundledDefault) bundledDefault = AUTO_INSTALLED_IDS.contains(string(installed, "id"));
            if (!bundledDefault) return;
            installed.addProperty("enabled", false);
            Files.writeString(target, GSON.toJson(installed) + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (RuntimeException | IOException ignored) {
            // 판독/쓰기에 실패한 경우에는 아무것도 하지 않는다.
        }
    }

    private static boolean userManaged(JsonObject object) {
        return bool(object, "userManaged", false) || bool(object, "playerManaged", false);
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            // Values that Gson cannot read as a boolean give the fallback instead of throwing.
            return object != null && object.has(key) ? object.get(key).getAsBoolean() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static JsonObject readFile(Path file) throws IOException {
        final JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
    }

    private static JsonObject readResource(String resource) throws IOException {
        // A missing resource gives null, which the callers treat as no match.
        try (InputStream input = DefaultHudDefinitionMigrator.class.getClassLoader().getResourceAsStream(resource)) {
            if (input == null) return null;
            final JsonElement parsed = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        }
    }

    private static boolean enabled(JsonObject object) {
        try {
            return object != null && object.has("enabled") && object.get("enabled").getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static boolean sameIdentity(JsonObject left, JsonObject right) {
        // string() maps a missing member, or one Gson cannot read as a string, to an empty string.
        // So two objects that both lack id and mode count as the same identity.
        return string(left, "id").equals(string(right, "id"))
                && string(left, "mode").equals(string(right, "mode"));
    }

    private static JsonObject withoutEnabled(JsonObject source) {
        // Works on a copy, so the object that may later be written keeps its enabled member.
        final JsonObject copy = source.deepCopy();
        copy.remove("enabled");
        return copy;
    }

    private static String string(JsonObject object, String key) {
        try {
            return object != null && object.has(key) ? object.get(key).getAsString() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }
}
