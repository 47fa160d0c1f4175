/*
 * Routes NPC template listing, preparation, capture and re-creation to providers registered by id,
 * falling back to LegacyDrmTemplates for ids that only the legacy side offers; a registered
 * provider shadows a legacy one with the same id. References take the form providerId/id, and
 * since registered ids cannot contain '/', the first slash separates the two. The provider map is
 * read under the class lock, but provider code runs outside it and only after a server-thread
 * check. Provider output is checked: ids, counts, labels, 64-character lowercase hex fingerprints,
 * sizes up to 2,000,000, and that created actors are non-player entities in the requested level.
 */
package net.pelrevel.dce.core.api.npc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Registry of NPC template providers.
 *
 * <p>Templates are addressed as {@code providerId/id}; unregistered legacy DRM providers
 * are served by {@link LegacyDrmTemplates}.
 */
public final class NpcTemplateRegistry {
    public static final int API_VERSION = 1;
    private static final Map<String, NpcTemplateProvider> PROVIDERS = new LinkedHashMap<>();

    private NpcTemplateRegistry() {}

    /** Registers a provider; closing the returned handle removes it. */
    public static synchronized AutoCloseable register(
            final String providerId, final NpcTemplateProvider provider) {
        // Unlike actor provider ids, the part after the colon may not contain '/', which lets
        // prepare split references at the first slash.
        if (providerId == null || !providerId.matches("[a-z0-9_.-]+:[a-z0-9_.-]+"))
            throw new IllegalArgumentException("npc_template_provider_id");
        Objects.requireNonNull(provider, "provider");
        // The size check runs first, so a 65th provider is rejected without being added, and a
        // duplicate id leaves the existing provider in place.
        if (PROVIDERS.size() >= 64 || PROVIDERS.putIfAbsent(providerId, provider) != null)
            throw new IllegalStateException("npc_template_provider_duplicate_or_limit");
        return () -> {
            synchronized (NpcTemplateRegistry.class) {
                // Only removes the mapping if it still points to this provider.
                PROVIDERS.remove(providerId, provider);
            }
        };
    }

    private static void server(final MinecraftServer server) {
        // Called by list, prepare, capture, create and the prepared wrapper's create; a missing
        // server or a call off the server thread is refused.
        if (server == null || !server.isSameThread())
            throw new IllegalStateException("npc_template_server_thread");
    }

    private static void id(final String id) {
        // Accepts ids such as "guards/captain" of up to 128 letters, digits, '_', '.', '/' and
        // '-'. Any id containing "..", such as "a/../b", is rejected.
        if (id == null || id.isBlank() || id.length() > 128
                || !id.matches("[a-zA-Z0-9_./-]+") || id.contains(".."))
            throw new IllegalArgumentException("npc_template_id");
    }

    /**
     * Lists the registered providers' templates as {@code providerId/id}, then appends legacy
     * DRM templates whose provider is not registered.
     */
    public static List<NpcTemplateProvider.Template> list(final MinecraftServer server)
            throws Exception {
        server(server);
        final Map<String, NpcTemplateProvider> providers;
        synchronized (NpcTemplateRegistry.class) {
            // Copied under the lock so that provider list calls run unlocked and a concurrent
            // register or close cannot disturb the loop.
            providers = new LinkedHashMap<>(PROVIDERS);
        }
        final List<NpcTemplateProvider.Template> result = new ArrayList<>();
        for (final var provider : providers.entrySet()) {
            final List<NpcTemplateProvider.Template> templates =
                    List.copyOf(provider.getValue().list(server));
            // Each provider may offer 4096 templates, and the combined result is also capped at
            // 4096 below.
            if (templates.size() > 4096) throw new IllegalArgumentException("npc_template_catalog_limit");
            final Set<String> seen = new HashSet<>();
            for (final var template : templates) {
                id(template.id());
                if (!seen.add(template.id()))
                    throw new IllegalArgumentException("npc_template_catalog_duplicate");
                // Provider "mymod:npcs" with id "guards/captain" gives
                // "mymod:npcs/guards/captain", which prepare splits back at the first slash.
                final String ownerReference = provider.getKey() + "/" + template.id();
                if (ownerReference.length() > 256 || result.size() >= 4096)
                    throw new IllegalArgumentException("npc_template_catalog_limit");
                // A missing or blank label falls back to the provider-local id, not the full
                // reference.
                final String label = template.label() == null || template.label().isBlank()
                        ? template.id() : template.label();
                if (label.length() > 256)
                    throw new IllegalArgumentException("npc_template_label_limit");
                result.add(new NpcTemplateProvider.Template(ownerReference, label, template.exact()));
            }
        }
        for (final var template : LegacyDrmTemplates.list(server)) {
            final int split = template.id().indexOf('/');
            // Legacy ids are expected to be in providerId/id form already. Ids with no provider
            // prefix are skipped, and so are ids whose provider is registered and already listed.
            if (split <= 0 || providers.containsKey(template.id().substring(0, split))) continue;
            // Unlike registered templates, overflowing legacy entries are dropped quietly instead
            // of failing the listing.
            if (result.size() >= 4096) break;
            result.add(template);
        }
        return List.copyOf(result);
    }

    /** Registered provider ids followed by legacy DRM provider ids. */
    public static List<String> providerIds() {
        synchronized (NpcTemplateRegistry.class) {
            final List<String> ids = new ArrayList<>(PROVIDERS.keySet());
            // A legacy id is appended only when no registered provider has that id, which keeps
            // registered ids first.
            for (final var provider : LegacyDrmTemplates.providers()) {
                if (!ids.contains(provider)) ids.add(provider);
            }
            return List.copyOf(ids);
        }
    }

    /** Prepares a template from a {@code providerId/id} reference. */
    public static NpcTemplateProvider.Prepared prepare(
            final MinecraftServer server, final String reference) throws Exception {
        server(server);
        if (reference == null || reference.length() > 256)
            throw new IllegalArgumentException("npc_template_reference");
        // "mymod:npcs/guards/captain" splits into provider "mymod:npcs" and id "guards/captain". A
        // slash at either end is rejected.
        final int split = reference.indexOf('/');
        if (split <= 0 || split == reference.length() - 1)
            throw new IllegalArgumentException("npc_template_reference");
        final String providerId = reference.substring(0, split);
        final String id = reference.substring(split + 1);
        id(id);
        final NpcTemplateProvider provider;
        synchronized (NpcTemplateRegistry.class) {
            provider = PROVIDERS.get(providerId);
        }
        if (provider == null) {
            if (LegacyDrmTemplates.providers().contains(providerId))
                return LegacyDrmTemplates.prepare(server, reference);
            throw new IllegalArgumentException("npc_template_provider_missing:" + providerId);
        }
        final NpcTemplateProvider.Prepared prepared =
                Objects.requireNonNull(provider.prepare(server, id), "prepared");
        // Fingerprint and size are read and checked once here, and the wrapper returns these
        // values instead of asking the provider again.
        final String fingerprint = prepared.fingerprint();
        final int bytes = prepared.estimatedBytes();
        if (fingerprint == null || !fingerprint.matches("[a-f0-9]{64}")
                || bytes < 1 || bytes > 2_000_000)
            throw new IllegalArgumentException("npc_template_snapshot_invalid");
        // Wraps the provider's result so that each later create call, which may come long after
        // preparation, is checked again.
        return new NpcTemplateProvider.Prepared() {
            @Override
            public LivingEntity create(final ServerLevel level) throws Exception {
                server(server);
                Objects.requireNonNull(level, "level");
                final LivingEntity actor = Objects.requireNonNull(prepared.create(level), "actor");
                // The actor must be in exactly the level passed in, compared by identity, and must
                // not be a player.
                if (actor instanceof Player || actor.level() != level)
                    throw new IllegalArgumentException("npc_template_actor_invalid");
                return actor;
            }

            @Override
            public String fingerprint() {
                return fingerprint;
            }

            @Override
            public int estimatedBytes() {
                return bytes;
            }
        };
    }

    /**
     * Captures an actor's snapshot tagged with its provider id; must run on the server thread.
     */
    public static CompoundTag capture(final LivingEntity actor) throws Exception {
        Objects.requireNonNull(actor, "actor");
        // The actor's own server decides the thread check, so an actor with no server is refused.
        server(actor.getServer());
        // extension never resolves Custom NPCs entities, so those cannot be captured here. The
        // actor registry's provider id then selects the template provider.
        final NpcActor nativeActor = NpcActorRegistry.extension(actor).orElseThrow(
                () -> new IllegalArgumentException("npc_template_actor_invalid"));
        final NpcTemplateProvider provider;
        synchronized (NpcTemplateRegistry.class) {
            provider = PROVIDERS.get(nativeActor.providerId());
        }
        if (provider == null) {
            if (LegacyDrmTemplates.providers().contains(nativeActor.providerId()))
                return LegacyDrmTemplates.capture(actor);
            throw new IllegalArgumentException("npc_template_provider_missing");
        }
        // The payload is copied, and its text form is then measured in UTF-8 bytes against the
        // 2,000,000 limit. An empty payload is also refused.
        final CompoundTag payload = Objects.requireNonNull(provider.capture(actor), "snapshot").copy();
        if (payload.isEmpty() || payload.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 2_000_000)
            throw new IllegalArgumentException("npc_template_snapshot_invalid");
        // The Provider and Data tags written here are what create reads back.
        final CompoundTag result = new CompoundTag();
        result.putString("Provider", nativeActor.providerId());
        result.put("Data", payload);
        return result;
    }

    /** Creates an actor from a captured snapshot. */
    public static LivingEntity create(final ServerLevel level, final CompoundTag snapshot) throws Exception {
        Objects.requireNonNull(level, "level");
        server(level.getServer());
        final String providerId = snapshot.getString("Provider");
        final NpcTemplateProvider provider;
        synchronized (NpcTemplateRegistry.class) {
            provider = PROVIDERS.get(providerId);
        }
        if (provider == null) {
            if (LegacyDrmTemplates.providers().contains(providerId))
                return LegacyDrmTemplates.create(level, snapshot);
            throw new IllegalArgumentException("npc_template_provider_missing:" + providerId);
        }
        // Same emptiness and size rule as capture, applied to a copy of the Data tag.
        final CompoundTag payload = snapshot.getCompound("Data").copy();
        if (payload.isEmpty() || payload.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 2_000_000)
            throw new IllegalArgumentException("npc_template_snapshot_invalid");
        final NpcTemplateProvider.Prepared prepared =
                Objects.requireNonNull(provider.prepare(level.getServer(), payload), "prepared");
        // Same fingerprint and size rules as prepare(reference), checked directly here since this
        // Prepared is not wrapped.
        if (prepared.estimatedBytes() < 1 || prepared.estimatedBytes() > 2_000_000
                || !prepared.fingerprint().matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("npc_template_snapshot_invalid");
        final LivingEntity actor = Objects.requireNonNull(prepared.create(level), "actor");
        if (actor instanceof Player || actor.level() != level)
            throw new IllegalArgumentException("npc_template_actor_invalid");
        // The new actor must resolve to the provider named in the snapshot. If it does not, it is
        // discarded before the error so a mismatched entity is not kept.
        final NpcActor owner = NpcActorRegistry.extension(actor).orElse(null);
        if (owner == null || !owner.providerId().equals(providerId)) {
            actor.discard();
            throw new IllegalArgumentException("npc_template_actor_provider");
        }
        return actor;
    }
}
