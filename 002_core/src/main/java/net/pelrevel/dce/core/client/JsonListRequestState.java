/*
 * Throttles per-kind list requests. request allows a send at most once per second and at most
 * three times per kind, and complete blocks any further sends. timedOut reports true once all
 * three attempts have gone unanswered for ten seconds since the last send, and reset forgets the
 * kind entirely. Kinds are trimmed and lowercased, with null treated as empty.
 */
package net.pelrevel.dce.core.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class JsonListRequestState {
	private static final long RETRY_MS = 1000L;
	private static final long FINAL_WAIT_MS = 10000L;
	private static final int MAX_ATTEMPTS = 3;

	private final Map<String, Pending> requests = new HashMap<>();

	boolean request(String kind, long now) {
		Pending pending = requests.computeIfAbsent(key(kind), ignored -> new Pending());
		if (pending.complete || pending.attempts >= MAX_ATTEMPTS) return false;
		// Example: a send at 0 is allowed, one at 500 is refused, and one at 1000 is allowed as
		// attempt two.
		if (pending.attempts > 0 && now - pending.lastSent < RETRY_MS) return false;
		pending.lastSent = now;
		pending.attempts++;
		return true;
	}

	boolean timedOut(String kind, long now) {
		Pending pending = requests.get(key(kind));
		return pending != null
				&& !pending.complete
				&& pending.attempts >= MAX_ATTEMPTS
				&& now - pending.lastSent >= FINAL_WAIT_MS;
	}

	void complete(String kind) {
		// Completing an unknown kind creates its record, so a later request for it is refused
		// until reset.
		requests.computeIfAbsent(key(kind), ignored -> new Pending()).complete = true;
	}

	void reset(String kind) {
		requests.remove(key(kind));
	}

	private static String key(String kind) {
		return kind == null ? "" : kind.trim().toLowerCase(Locale.ROOT);
	}

	@Environment(EnvType.CLIENT)
	private static final class Pending {
		int attempts;
		long lastSent;
		boolean complete;
	}
}
