/*
 * Keeps a process-wide, insertion-ordered registry of admin sections. Each section is a Provider
 * that declares its actions, builds snapshot rows for a player, and validates and applies
 * mutations. register() checks a provider's shape before adding it. descriptors() renders the
 * registry as JSON, snapshotInto() and cacheInto() move row arrays between live snapshots and a
 * cache, and validate() and apply() route an action to its provider. Registry access is
 * synchronized, but callers iterate the copy from all(), so provider code runs outside the lock.
 */
package net.pelrevel.dce.core.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DrmAdminSectionRegistry {
    public record Action(String id, String labelKey, boolean confirm) {}

    public record Result(boolean success, String code) {}

    public interface Provider {
        String id();

        String labelKey();

        List<Action> actions();

        JsonArray snapshot(ServerPlayer target, JsonArray cached);

        String validate(MinecraftServer server, String action, String key, String value);

        Result apply(ServerPlayer target, String action, String key, String value);
    }

    private static final Map<String, Provider> PROVIDERS = new LinkedHashMap<>();

    public static synchronized void register(Provider provider) {
        Objects.requireNonNull(provider);
        // Ids must be lowercase namespace:path of at most 32 characters, with at most 8 actions;
        // "mymod:stats" passes, "MyMod:stats" fails.
        if (!provider.id().matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || provider.id().length() > 32
                || provider.labelKey().length() > 160
                || provider.actions().size() > 8) {
            throw new IllegalArgumentException("Invalid admin section");
        }
        Set<String> ids = new HashSet<>();
        for (Action action : provider.actions()) {
            if (!action.id().matches("[a-z0-9_]{1,32}")
                    || action.labelKey().length() > 160
                    || !ids.add(action.id())) {
                throw new IllegalArgumentException("Invalid admin action");
            }
        }
        // The size test runs first, so once 32 sections exist nothing more is inserted; a
        // duplicate id keeps the first provider and throws.
        if (PROVIDERS.size() >= 32 || PROVIDERS.putIfAbsent(provider.id(), provider) != null) {
            throw new IllegalArgumentException("Duplicate or excessive admin sections");
        }
        // When LegacyDrmApi.owned accepts the id, the provider is also handed to
        // LegacyDrmApi.publish along with this method's name and parameter types.
        if (LegacyDrmApi.owned(provider.id())) LegacyDrmApi.publish(
                DrmAdminSectionRegistry.class, "register", new Class<?>[]{Provider.class}, provider
        );
    }

    public static synchronized Provider find(String id) {
        return PROVIDERS.get(id);
    }

    static synchronized List<Provider> all() {
        return List.copyOf(PROVIDERS.values());
    }

    static JsonArray descriptors() {
        JsonArray out = new JsonArray();
        for (Provider provider : all()) {
            JsonObject section = new JsonObject();
            section.addProperty("id", provider.id());
            section.addProperty("labelKey", provider.labelKey());
            JsonArray actions = new JsonArray();
            for (Action action : provider.actions()) {
                JsonObject row = new JsonObject();
                row.addProperty("id", action.id());
                row.addProperty("labelKey", action.labelKey());
                row.addProperty("confirm", action.confirm());
                actions.add(row);
            }
            section.add("actions", actions);
            out.add(section);
        }
        return out;
    }

    static void snapshotInto(JsonObject sections, ServerPlayer target, JsonObject cached) {
        for (Provider provider : all()) {
            JsonElement previous = cached.get(provider.id());
            // The provider gets a deep copy of its cached rows, or an empty array, so its edits
            // never touch the cache object.
            JsonArray rows = provider.snapshot(
                    target,
                    previous != null && previous.isJsonArray()
                            ? previous.getAsJsonArray().deepCopy() : new JsonArray()
            );
            // One non-object row or an exceeded budget throws and abandons the whole snapshot, not
            // just this section.
            DrmAdminReadBudget.collectionSize(rows.size());
            JsonArray bounded = new JsonArray();
            for (JsonElement row : rows) {
                if (!row.isJsonObject()) throw new IllegalArgumentException("Invalid admin row");
                DrmAdminReadBudget.add(bounded, row);
            }
            sections.add(provider.id(), bounded);
        }
    }

    static void cacheInto(JsonObject out, JsonObject sections) {
        for (Provider provider : all()) {
            if (sections.has(provider.id())) {
                // Only sections of registered providers are cached, as deep copies independent of
                // the live snapshot.
                out.add(provider.id(), sections.get(provider.id()).deepCopy());
            }
        }
    }

    static String validate(
            MinecraftServer server,
            String section,
            String action,
            String key,
            String value
    ) {
        Provider provider = find(section);
        if (provider == null) return "invalid_section";
        // Unknown action ids are turned away before any provider code runs.
        if (provider.actions().stream().noneMatch(a -> a.id().equals(action))) {
            return "invalid_action";
        }
        try {
            // A blank string means valid; a null result, or any runtime or linkage error from the
            // provider, becomes "invalid_value".
            return Objects.requireNonNull(provider.validate(server, action, key, value));
        } catch (RuntimeException | LinkageError error) {
            return "invalid_value";
        }
    }

    static Result apply(ServerPlayer target, String section, String action, String key, String value) {
        String error = validate(target.getServer(), section, action, key, value);
        // Providers are never removed here, so a section that passed validate() is still found for
        // apply().
        return error.isBlank()
                ? find(section).apply(target, action, key, value)
                : new Result(false, error);
    }

    private DrmAdminSectionRegistry() {}
}
