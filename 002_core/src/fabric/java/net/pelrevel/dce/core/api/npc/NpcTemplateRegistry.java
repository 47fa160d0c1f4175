/*
 * Keeps a process-wide, ordered map of NPC template providers keyed by a "namespace:path" id, and
 * routes listing, preparing, capturing and recreating templates to them. Provider ids that are not
 * registered here fall back to LegacyDrmTemplates. Template references take the form
 * "providerId/templateId", and capture produces a compound that create reads back. The map is read
 * under the class lock, but providers are always called after the lock is released. Every result a
 * provider returns is checked against format, count and size limits, and any violation fails with
 * an IllegalArgumentException code.
 */
package net.pelrevel.dce.core.api.npc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

public final class NpcTemplateRegistry {
    public static final int API_VERSION = 1;
    /**
     * LinkedHashMap keeps registration order, so list returns catalogs in the order providers were
     * registered; every read and write happens under the class lock.
     */
    private static final Map<String, NpcTemplateProvider> PROVIDERS = new LinkedHashMap<>();

    private NpcTemplateRegistry() {}

    /**
     * Provider ids need exactly one colon and only lowercase letters, digits, '_', '.' or '-' on
     * each side. For example "mymod:npcs" passes and "MyMod:npcs" fails. Because '/' is never
     * allowed, the first '/' in a reference always ends the provider id.
     */
    public static synchronized AutoCloseable register(String providerId, NpcTemplateProvider provider) {
        if (providerId == null || !providerId.matches("[a-z0-9_.-]+:[a-z0-9_.-]+")) {
            throw new IllegalArgumentException("npc_template_provider_id");
        }
        Objects.requireNonNull(provider, "provider");
        // The size check runs first, so once 64 providers exist even a duplicate id gets this same
        // error. putIfAbsent never replaces an existing provider.
        if (PROVIDERS.size() >= 64 || PROVIDERS.putIfAbsent(providerId, provider) != null) {
            throw new IllegalStateException("npc_template_provider_duplicate_or_limit");
        }
        // The returned handle removes the entry only while the id still maps to this same provider
        // instance, so closing it after the id has been re-registered leaves the new provider in
        // place.
        return () -> {
            synchronized (NpcTemplateRegistry.class) {
                PROVIDERS.remove(providerId, provider);
            }
        };
    }

    /**
     * Throws unless the server is non-null and method_18854 returns true. Every public entry point
     * except register and providerIds runs this check.
     */
    private static void server(MinecraftServer server) {
        if (server == null || !server.method_18854()) {
            throw new IllegalStateException("npc_template_server_thread");
        }
    }

    /**
     * Template ids must be 1 to 128 characters of letters, digits, '_', '.', '/' or '-', with no
     * "..". For example "guards/captain" passes and "a/../b" is rejected.
     */
    private static void id(String id) {
        if (id == null || id.isBlank() || id.length() > 128 || !id.matches("[a-zA-Z0-9_./-]+")
                || id.contains("..")) {
            throw new IllegalArgumentException("npc_template_id");
        }
    }

    public static List<NpcTemplateProvider.Template> list(MinecraftServer server) throws Exception {
        server(server);
        Map<String, NpcTemplateProvider> providers;
        synchronized (NpcTemplateRegistry.class) {
            // Copies the map under the lock so providers run unlocked, and so registrations made
            // while listing do not affect this pass.
            providers = new LinkedHashMap<>(PROVIDERS);
        }
        ArrayList<NpcTemplateProvider.Template> result = new ArrayList<>();
        for (Map.Entry<String, NpcTemplateProvider> entry : providers.entrySet()) {
            // List.copyOf throws NullPointerException if the provider returns null or a list
            // containing null.
            List<NpcTemplateProvider.Template> templates = List.copyOf(entry.getValue().list(server));
            // A single provider may supply at most 4096 templates, and the combined catalog is
            // also capped at 4096 entries.
            if (templates.size() > 4096) {
                throw new IllegalArgumentException("npc_template_catalog_limit");
            }
            HashSet<String> seen = new HashSet<>();
            for (NpcTemplateProvider.Template template : templates) {
                id(template.id());
                // Duplicate ids are rejected only within one provider; two providers may reuse an
                // id because their references get different prefixes.
                if (!seen.add(template.id())) {
                    throw new IllegalArgumentException("npc_template_catalog_duplicate");
                }
                // For example, provider "mymod:npcs" with template "guard" yields
                // "mymod:npcs/guard". Any violation here aborts the whole listing instead of
                // skipping the entry.
                String ref = entry.getKey() + "/" + template.id();
                if (ref.length() > 256 || result.size() >= 4096) {
                    throw new IllegalArgumentException("npc_template_catalog_limit");
                }
                // A null or blank label falls back to the bare template id, not to the full
                // reference.
                String label = template.label() == null || template.label().isBlank()
                        ? template.id() : template.label();
                if (label.length() > 256) {
                    throw new IllegalArgumentException("npc_template_label_limit");
                }
                result.add(new NpcTemplateProvider.Template(ref, label, template.exact()));
            }
        }
        // Legacy entries are appended after all registered ones and skipped silently when they
        // have no "provider/" prefix, when their prefix is a registered provider (registered
        // providers win), or when the catalog is full.
        for (NpcTemplateProvider.Template template : LegacyDrmTemplates.list(server)) {
            int split = template.id().indexOf('/');
            if (split <= 0 || providers.containsKey(template.id().substring(0, split)) || result.size() >= 4096) {
                continue;
            }
            result.add(template);
        }
        return List.copyOf(result);
    }

    /**
     * Splits the reference at its first '/'. For example "mymod:npcs/guards/captain" gives
     * provider "mymod:npcs" and id "guards/captain".
     */
    public static NpcTemplateProvider.Prepared prepare(MinecraftServer server, String reference) throws Exception {
        server(server);
        if (reference == null || reference.length() > 256) {
            throw new IllegalArgumentException("npc_template_reference");
        }
        int split = reference.indexOf('/');
        // Rejects references with no '/', a leading '/', or nothing after the '/'.
        if (split <= 0 || split == reference.length() - 1) {
            throw new IllegalArgumentException("npc_template_reference");
        }
        String providerId = reference.substring(0, split);
        String id = reference.substring(split + 1);
        id(id);
        NpcTemplateProvider provider;
        synchronized (NpcTemplateRegistry.class) {
            provider = PROVIDERS.get(providerId);
        }
        // The legacy path applies only when no provider is registered under this id, and its
        // result is returned without the checks below.
        if (provider == null) {
            if (LegacyDrmTemplates.providers().contains(providerId)) {
                return LegacyDrmTemplates.prepare(server, reference);
            }
            throw new IllegalArgumentException("npc_template_provider_missing:" + providerId);
        }
        NpcTemplateProvider.Prepared prepared = Objects.requireNonNull(provider.prepare(server, id), "prepared");
        String fingerprint = prepared.fingerprint();
        int bytes = prepared.estimatedBytes();
        // The fingerprint must be exactly 64 lowercase hex characters, and the byte estimate must
        // be between 1 and 2,000,000.
        if (fingerprint == null || !fingerprint.matches("[a-f0-9]{64}") || bytes < 1 || bytes > 2_000_000) {
            throw new IllegalArgumentException("npc_template_snapshot_invalid");
        }
        // The wrapper re-checks the server condition at create time and returns the fingerprint
        // and byte values read during prepare.
        return new NpcTemplateProvider.Prepared() {
            @Override public net.minecraft.class_1309 create(net.minecraft.class_3218 level) throws Exception {
                NpcTemplateRegistry.server(server);
                Objects.requireNonNull(level, "level");
                net.minecraft.class_1309 actor = Objects.requireNonNull(prepared.create(level), "actor");
                // Rejects a class_1657 instance, and any actor whose method_37908 is not the level
                // that was passed in.
                if (actor instanceof net.minecraft.class_1657 || actor.method_37908() != level) {
                    throw new IllegalArgumentException("npc_template_actor_invalid");
                }
                return actor;
            }

            @Override public String fingerprint() {
                return fingerprint;
            }

            @Override public int estimatedBytes() {
                return bytes;
            }
        };
    }

    public static net.minecraft.class_2487 capture(net.minecraft.class_1309 actor) throws Exception {
        Objects.requireNonNull(actor, "actor");
        // The server comes from the actor's own method_5682.
        server(actor.method_5682());
        // The actor's NpcActor extension supplies the provider id that selects the capturing
        // provider.
        NpcActor nativeActor = NpcActorRegistry.extension(actor)
                .orElseThrow(() -> new IllegalArgumentException("npc_template_actor_invalid"));
        NpcTemplateProvider provider;
        synchronized (NpcTemplateRegistry.class) {
            provider = PROVIDERS.get(nativeActor.providerId());
        }
        if (provider == null) {
            if (LegacyDrmTemplates.providers().contains(nativeActor.providerId())) {
                return LegacyDrmTemplates.capture(actor);
            }
            throw new IllegalArgumentException("npc_template_provider_missing");
        }
        net.minecraft.class_2487 payload = Objects.requireNonNull(provider.capture(actor), "snapshot")
                .method_10553();
        // The limit measures the UTF-8 length of the compound's string form. Payloads for which
        // method_33133 returns true are rejected.
        if (payload.method_33133() || payload.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 2_000_000) {
            throw new IllegalArgumentException("npc_template_snapshot_invalid");
        }
        // Wraps the payload as {"Provider": id, "Data": payload}; create reads these same two
        // keys.
        net.minecraft.class_2487 result = new net.minecraft.class_2487();
        result.method_10582("Provider", nativeActor.providerId());
        result.method_10566("Data", payload);
        return result;
    }

    /**
     * Reverses capture. A null snapshot causes a NullPointerException on the first key read.
     */
    public static net.minecraft.class_1309 create(
            net.minecraft.class_3218 level, net.minecraft.class_2487 snapshot
    ) throws Exception {
        Objects.requireNonNull(level, "level");
        server(level.method_8503());
        String providerId = snapshot.method_10558("Provider");
        NpcTemplateProvider provider;
        synchronized (NpcTemplateRegistry.class) {
            provider = PROVIDERS.get(providerId);
        }
        if (provider == null) {
            if (LegacyDrmTemplates.providers().contains(providerId)) {
                return LegacyDrmTemplates.create(level, snapshot);
            }
            throw new IllegalArgumentException("npc_template_provider_missing:" + providerId);
        }
        net.minecraft.class_2487 payload = snapshot.method_10562("Data").method_10553();
        if (payload.method_33133() || payload.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 2_000_000) {
            throw new IllegalArgumentException("npc_template_snapshot_invalid");
        }
        // Calls the provider's compound overload of prepare, passing the stored payload instead of
        // a template id.
        NpcTemplateProvider.Prepared prepared = Objects.requireNonNull(provider.prepare(level.method_8503(), payload),
                "prepared");
        if (prepared.estimatedBytes() < 1 || prepared.estimatedBytes() > 2_000_000
                || !prepared.fingerprint().matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("npc_template_snapshot_invalid");
        }
        net.minecraft.class_1309 actor = Objects.requireNonNull(prepared.create(level), "actor");
        if (actor instanceof net.minecraft.class_1657 || actor.method_37908() != level) {
            throw new IllegalArgumentException("npc_template_actor_invalid");
        }
        // If the new actor has no NpcActor extension, or reports a different provider,
        // method_31472 is called on it before throwing, so it is not returned.
        NpcActor owner = NpcActorRegistry.extension(actor).orElse(null);
        if (owner == null || !owner.providerId().equals(providerId)) {
            actor.method_31472();
            throw new IllegalArgumentException("npc_template_actor_provider");
        }
        return actor;
    }

    /**
     * Lists registered ids in registration order, followed by any legacy ids not already present.
     * The LinkedHashSet removes duplicates.
     */
    public static synchronized List<String> providerIds() {
        Set<String> ids = new LinkedHashSet<>(PROVIDERS.keySet());
        ids.addAll(LegacyDrmTemplates.providers());
        return List.copyOf(ids);
    }
}
