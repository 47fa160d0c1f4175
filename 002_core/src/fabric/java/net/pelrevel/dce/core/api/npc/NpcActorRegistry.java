/*
 * Maps entity classes to at most 64 registered providers and builds NpcActor views on demand.
 * register stores an entry under a namespaced id, in insertion order, and returns a handle that
 * unregisters it. provider picks the most specific registered type for a class and caches the
 * answer, including a miss, in TYPES; register and unregister clear that cache. find tries the
 * provider first, then a built-in access for classes under noppes.npcs.entity, then
 * LegacyDrmActors.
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
import net.minecraft.class_1309;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 엔티티 타입별 provider registry.
 */
public final class NpcActorRegistry {
    public static final int API_VERSION = 1;
    /**
     * A reserved id: register rejects it and providerIds always lists it first.
     */
    public static final String CUSTOM_NPCS = "customnpcs:npc";
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();
    /**
     * Provider resolutions per concrete class; Optional.empty records a miss, so later lookups of
     * unregistered classes skip the scan.
     */
    private static final Map<Class<?>, Optional<Entry>> TYPES = new HashMap<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(NpcActorRegistry.class);

    private NpcActorRegistry() {
    }

    public static synchronized <T extends class_1309> AutoCloseable register(
            String id, Class<T> type, Function<T, ? extends NpcActorAccess> factory) {
        // Surrounding whitespace is ignored; null becomes the empty string, which then fails the
        // pattern.
        var key = id == null ? "" : id.trim();
        if (!key.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || CUSTOM_NPCS.equals(key)) {
            throw new IllegalArgumentException("npc_provider_id");
        }
        Objects.requireNonNull(type, "actorType");
        Objects.requireNonNull(factory, "factory");
        // Besides the 64-entry cap and duplicate ids, each Class, compared by identity, may be
        // registered only once; a subclass or superclass of a registered type is allowed.
        if (ENTRIES.size() >= 64 || ENTRIES.containsKey(key)
                || ENTRIES.values().stream().anyMatch(candidate -> candidate.type == type)) {
            throw new IllegalStateException("npc_provider_duplicate_or_limit");
        }
        // The cast lets find call the factory with any class_1309; provider returns this entry
        // only for classes assignable to the registered type, so the cast holds.
        var entry = new Entry(key, type, entity -> factory.apply(type.cast(entity)), new LogCooldown());
        ENTRIES.put(key, entry);
        // Cached choices may now be stale, because the new type can be more specific than a cached
        // entry or can cover a cached miss.
        TYPES.clear();
        return () -> {
            synchronized (NpcActorRegistry.class) {
                // remove(key, entry) deletes only this exact entry, so closing twice, or after the
                // id has been registered again, leaves other registrations intact.
                if (ENTRIES.remove(key, entry)) TYPES.clear();
            }
        };
    }

    private static synchronized Optional<Entry> provider(Class<?> type) {
        var cached = TYPES.get(type);
        if (cached != null) return cached;
        Entry chosen = null;
        // 해당 타입에 맞는 provider 중 가장 구체적인 타입의 provider를 선택한다.
        for (var entry : ENTRIES.values()) {
            // Example: with providers for A and its subclass B, a B entity resolves to B in either
            // registration order. Between unrelated matches, such as two interfaces, the first
            // registered is kept.
            if (entry.type.isAssignableFrom(type) && (chosen == null || chosen.type.isAssignableFrom(entry.type))) {
                chosen = entry;
            }
        }
        var result = Optional.ofNullable(chosen);
        // Keeps the cache bounded by dropping everything once 2048 classes are stored.
        if (TYPES.size() >= 2048) TYPES.clear();
        TYPES.put(type, result);
        return result;
    }

    public static boolean isCustomNpc(class_1309 entity) {
        return entity != null && entity.getClass().getName().startsWith("noppes.npcs.entity.");
    }

    public static boolean isNpc(class_1309 entity) {
        return entity != null && (isCustomNpc(entity)
                || provider(entity.getClass()).isPresent()
                || LegacyDrmActors.supports(entity));
    }

    public static Optional<NpcActor> find(class_1309 entity) {
        if (entity == null) return Optional.empty();
        var entry = provider(entity.getClass());
        if (entry.isPresent()) {
            try {
                // The factory runs on every find, producing a fresh access object each time; a
                // null result means the provider declines this entity.
                var access = entry.get().factory.apply(entity);
                return access == null ? Optional.empty() : Optional.of(new NpcActor(entry.get().id, entity, access));
            } catch (RuntimeException | LinkageError e) {
                // LogCooldown limits how often one failing provider logs, and the caller sees
                // absence instead of the exception.
                if (entry.get().failureLog.tryAcquire()) {
                    LOGGER.error("NPC provider {} failed for {}", entry.get().id, entity.getClass().getName(), e);
                }
                return Optional.empty();
            }
        }
        return isCustomNpc(entity)
                ? Optional.of(new NpcActor(CUSTOM_NPCS, entity, new CustomNpcActorAccess(entity)))
                : LegacyDrmActors.find(entity);
    }

    public static Optional<NpcActor> extension(class_1309 entity) {
        // Returns empty for isCustomNpc entities even when a registered provider would match them.
        return entity == null || isCustomNpc(entity) ? Optional.empty() : find(entity);
    }

    /** CustomNPCs sentinel을 먼저 두고 registration 순서를 보존한다. */
    public static synchronized List<String> providerIds() {
        var ids = new ArrayList<String>();
        ids.add(CUSTOM_NPCS);
        ids.addAll(ENTRIES.keySet());
        // The returned list is immutable.
        return List.copyOf(ids);
    }

    private record Entry(String id, Class<? extends class_1309> type,
                         Function<class_1309, ? extends NpcActorAccess> factory,
                         LogCooldown failureLog) {
    }
}
