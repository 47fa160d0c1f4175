/*
 * Keeps the registered NPC providers by id and turns an entity into an NpcActor. find tries the
 * most specific registered provider for the entity's class, then the built-in Custom NPCs adapter,
 * then LegacyDrmActors. Provider lookups per class are cached in TYPES, and register and
 * unregister clear that cache so a change is seen at once. ENTRIES and TYPES are only touched
 * under the class lock, while provider factories run outside it.
 */
package net.pelrevel.dce.core.api.npc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import net.pelrevel.dce.core.logging.LogCooldown;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global NPC provider registry.
 *
 * <p>Registered providers are resolved first; Custom NPCs is handled built in, and
 * legacy DRM actors fall back to {@link LegacyDrmActors}.
 */
public final class NpcActorRegistry {
    public static final int API_VERSION = 1;
    public static final String CUSTOM_NPCS = "customnpcs:npc";
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();
    /**
     * Misses are cached too: Optional.empty means resolved with no provider, while null from get
     * means not resolved yet.
     */
    private static final Map<Class<?>, Optional<Entry>> TYPES = new HashMap<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(NpcActorRegistry.class);

    private NpcActorRegistry() {}

    /** Registers a provider; closing the returned handle unregisters it. */
    public static synchronized <T extends LivingEntity> AutoCloseable register(
            final String id,
            final Class<T> actorType,
            final Function<T, ? extends NpcActorAccess> factory) {
        // Null and blank ids fail the pattern after trimming, and " mymod:guard " is trimmed to
        // "mymod:guard" and accepted. The built-in Custom NPCs id is reserved.
        final var key = id == null ? "" : id.trim();
        if (!key.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || CUSTOM_NPCS.equals(key))
            throw new IllegalArgumentException("npc_provider_id");
        Objects.requireNonNull(actorType, "actorType");
        Objects.requireNonNull(factory, "factory");
        // At most 64 providers are allowed. The same id or the exact same actor class cannot be
        // registered twice, though a subclass of a registered class can.
        if (ENTRIES.size() >= 64 || ENTRIES.containsKey(key)
                || ENTRIES.values().stream().anyMatch(e -> e.type == actorType))
            throw new IllegalStateException("npc_provider_duplicate_or_limit");
        // The cast holds because provider only selects an entry for entity classes its type is
        // assignable from.
        final var entry = new Entry(key, actorType,
                entity -> factory.apply(actorType.cast(entity)), new LogCooldown());
        ENTRIES.put(key, entry);
        // Cleared because the new entry may be more specific than, or the first match for, classes
        // already cached, including cached misses.
        TYPES.clear();
        return () -> {
            synchronized (NpcActorRegistry.class) {
                // Removes only if the key still maps to this entry, so a second close does
                // nothing.
                if (ENTRIES.remove(key, entry)) TYPES.clear();
            }
        };
    }

    private static synchronized Optional<Entry> provider(final Class<?> type) {
        final Optional<Entry> cached = TYPES.get(type);
        if (cached != null) return cached;
        Entry selected = null;
        for (final var entry : ENTRIES.values()) {
            // Prefer the most specific matching provider type.
            if (entry.type.isAssignableFrom(type)
                    && (selected == null || selected.type.isAssignableFrom(entry.type)))
                selected = entry;
        }
        final Optional<Entry> resolved = Optional.ofNullable(selected);
        // Bounds the cache at 2048 classes by dropping it whole.
        if (TYPES.size() >= 2048) TYPES.clear();
        TYPES.put(type, resolved);
        return resolved;
    }

    public static boolean isCustomNpc(final LivingEntity entity) {
        // Custom NPCs entities are recognised by their package name.
        return entity != null && entity.getClass().getName().startsWith("noppes.npcs.entity.");
    }

    public static boolean isNpc(final LivingEntity entity) {
        return entity != null && (isCustomNpc(entity)
                || provider(entity.getClass()).isPresent() || LegacyDrmActors.supports(entity));
    }

    /** Resolves a provider; Custom NPCs yields the built-in access adapter. */
    public static Optional<NpcActor> find(final LivingEntity entity) {
        if (entity == null) return Optional.empty();
        final var provider = provider(entity.getClass());
        if (provider.isPresent()) {
            try {
                final NpcActorAccess access = provider.get().factory.apply(entity);
                // A null access, like a thrown error, yields no actor without trying Custom NPCs
                // or legacy actors.
                return access == null ? Optional.empty()
                        : Optional.of(new NpcActor(provider.get().id, entity, access));
            } catch (final RuntimeException | LinkageError error) {
                // Logged only when this entry's failureLog allows it.
                if (provider.get().failureLog.tryAcquire())
                    LOGGER.error("NPC provider {} failed for {}", provider.get().id,
                            entity.getClass().getName(), error);
                return Optional.empty();
            }
        }
        return isCustomNpc(entity) ? Optional.of(
                new NpcActor(CUSTOM_NPCS, entity, new CustomNpcActorAccess(entity)))
                : LegacyDrmActors.find(entity);
    }

    /** Like {@link #find}, but never resolves Custom NPCs entities. */
    public static Optional<NpcActor> extension(final LivingEntity entity) {
        return entity == null || isCustomNpc(entity) ? Optional.empty() : find(entity);
    }

    public static synchronized List<String> providerIds() {
        final List<String> ids = new ArrayList<>();
        ids.add(CUSTOM_NPCS);
        ids.addAll(ENTRIES.keySet());
        return List.copyOf(ids);
    }

    private record Entry(String id, Class<? extends LivingEntity> type,
            Function<LivingEntity, ? extends NpcActorAccess> factory, LogCooldown failureLog) {}
}
