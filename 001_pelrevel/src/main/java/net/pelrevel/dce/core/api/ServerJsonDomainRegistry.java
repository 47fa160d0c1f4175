/*
 * Holds registered ServerJsonDomain values in insertion order, keyed by their trimmed, lowercased
 * kind and guarded by the class lock. Registering a kind again replaces the earlier domain. all
 * returns a copy of the values in that order.
 */
package net.pelrevel.dce.core.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.pelrevel.dce.core.LegacyDrmApi;

public final class ServerJsonDomainRegistry {
    private static final Map<String, ServerJsonDomain> DOMAINS = new LinkedHashMap<>();

    private ServerJsonDomainRegistry() {
    }

    public static synchronized void register(ServerJsonDomain domain) {
        if (domain == null) throw new IllegalArgumentException("server JSON domain is null");
        DOMAINS.put(normalizeKind(domain.kind()), domain);
        // For kinds that LegacyDrmApi.owned accepts, the same register call is also handed to
        // LegacyDrmApi.publish, with its method name, parameter types and argument.
        if (LegacyDrmApi.owned(domain.kind())) {
            LegacyDrmApi.publish(ServerJsonDomainRegistry.class, "register",
                    new Class<?>[]{ServerJsonDomain.class}, domain);
        }
    }

    public static synchronized Optional<ServerJsonDomain> get(String kind) {
        return Optional.ofNullable(DOMAINS.get(normalizeKind(kind)));
    }

    public static synchronized List<ServerJsonDomain> all() {
        return List.copyOf(DOMAINS.values());
    }

    private static String normalizeKind(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
