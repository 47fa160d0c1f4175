/*
 * Holds an ordered, bounded set of admin section providers, each of which declares its actions,
 * builds snapshot rows for a player, and validates and applies changes. `register` checks id
 * formats and size limits before storing a provider under the class lock, then forwards the
 * registration to `LegacyDrmApi` when it reports the id as owned. The static helpers turn the
 * providers into JSON descriptors, collect snapshot rows through `DrmAdminReadBudget`, copy cached
 * sections, and route validation and application to the provider named by the section id. A blank
 * string from validation means the change is accepted; anything else is an error code.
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
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class DrmAdminSectionRegistry {
    public record Action(String id, String labelKey, boolean confirm) {}
    public record Result(boolean success, String code) {}

    /**
     * `validate` must return "" to accept a change, and a null return is turned into
     * "invalid_value". `id()` and `actions()` are called several times, so they must return the
     * same values each time.
     */
    public interface Provider {
        String id();
        String labelKey();
        List<Action> actions();
        JsonArray snapshot(class_3222 target, JsonArray previous);
        String validate(MinecraftServer server, String action, String key, String value);
        Result apply(class_3222 target, String action, String key, String value);
    }

    private static final Map<String, Provider> PROVIDERS = new LinkedHashMap<>();

    /**
     * All checks run before insertion, so an invalid provider is never stored. For example,
     * "mod:admin" passes the id pattern while "Mod:admin" fails on the uppercase letter. An action
     * id must be 1 to 32 chars of lowercase letters, digits or underscores, and must be unique
     * within its provider.
     */
    public static synchronized void register(Provider provider) {
        Objects.requireNonNull(provider);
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
        // Keep the registry bounded and reject duplicate section ids.
        if (PROVIDERS.size() >= 32 || PROVIDERS.putIfAbsent(provider.id(), provider) != null) {
            throw new IllegalArgumentException("Duplicate or excessive admin sections");
        }
        if (LegacyDrmApi.owned(provider.id())) {
            LegacyDrmApi.publish(DrmAdminSectionRegistry.class, "register",
                    new Class<?>[]{Provider.class}, provider);
        }
    }

    public static synchronized Provider find(String id) { return PROVIDERS.get(id); }
    /**
     * The copy is taken under the lock, so callers can iterate outside it without seeing a
     * concurrent `register`.
     */
    static synchronized List<Provider> all() { return List.copyOf(PROVIDERS.values()); }

    /**
     * Lists sections in registration order, each with its action rows and their confirm flags.
     */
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

    /**
     * A cached entry is reused only when it is a JSON array; otherwise the provider starts from an
     * empty one. A row that is not an object throws and stops the loop, and the sections already
     * added stay in `sections`.
     */
    static void snapshotInto(JsonObject sections, class_3222 target, JsonObject cached) {
        for (Provider provider : all()) {
            JsonElement previous = cached.get(provider.id());
            // Give every provider a mutable copy; the cached array must not be
            // reachable through the provider.
            JsonArray rows = provider.snapshot(target, previous != null && previous.isJsonArray()
                    ? previous.getAsJsonArray().deepCopy() : new JsonArray());
            DrmAdminReadBudget.collectionSize(rows.size());
            JsonArray bounded = new JsonArray();
            for (JsonElement row : rows) {
                if (!row.isJsonObject()) throw new IllegalArgumentException("Invalid admin row");
                DrmAdminReadBudget.add(bounded, row);
            }
            sections.add(provider.id(), bounded);
        }
    }

    /**
     * Copies only the sections of registered providers, deep-copied so later edits to `sections`
     * don't reach the cache.
     */
    static void cacheInto(JsonObject out, JsonObject sections) {
        for (Provider provider : all()) {
            if (sections.has(provider.id())) out.add(provider.id(), sections.get(provider.id()).deepCopy());
        }
    }

    /**
     * The section and action are checked before the provider runs, so a provider only sees actions
     * it declared. A RuntimeException or LinkageError from the provider becomes "invalid_value".
     */
    static String validate(MinecraftServer server, String section, String action, String key, String value) {
        Provider provider = find(section);
        if (provider == null) return "invalid_section";
        if (provider.actions().stream().noneMatch(a -> a.id().equals(action))) return "invalid_action";
        try {
            return Objects.requireNonNull(provider.validate(server, action, key, value));
        } catch (RuntimeException | LinkageError ignored) {
            return "invalid_value";
        }
    }

    /**
     * A blank error can only come from a found provider, so `find(section)` is non-null at that
     * point. Exceptions thrown by the provider's `apply` are not caught here.
     */
    static Result apply(class_3222 target, String section, String action, String key, String value) {
        String error = validate(target.method_5682(), section, action, key, value);
        return error.isBlank() ? find(section).apply(target, action, key, value) : new Result(false, error);
    }

    private DrmAdminSectionRegistry() {}
}
