/*
 * Carries one normalized quest progress input: its kind, a trimmed key, a non-negative amount and
 * an optional class_1309 target. The static factories build each kind. The compact constructor
 * turns a null key into "" and clamps negative amounts to 0, so handlers never see a null key or a
 * negative amount.
 */
package net.pelrevel.dce.core.quest;

import net.minecraft.class_1309;

/** Normalized input consumed by {@link QuestObjectiveRuntimeRegistry}. */
public record QuestProgressEvent(Kind kind, String key, long amount, class_1309 target) {
	public enum Kind {
		POLL,
		KILL,
		DIALOGUE_SIGNAL,
		ITEM_ACQUIRE,
		EXTERNAL
	}

	public QuestProgressEvent {
		key = key == null ? "" : key.trim();
		amount = Math.max(0L, amount);
	}

	public static QuestProgressEvent poll() {
		return new QuestProgressEvent(Kind.POLL, "", 0L, null);
	}

	public static QuestProgressEvent kill(class_1309 target) {
		return new QuestProgressEvent(Kind.KILL, "", 1L, target);
	}

	public static QuestProgressEvent signal(String key, long amount) {
		// Signals always count at least once: signal("x", 0) yields amount 1. An item acquisition
		// keeps 0.
		return new QuestProgressEvent(Kind.DIALOGUE_SIGNAL, key, Math.max(1L, amount), null);
	}

	public static QuestProgressEvent itemAcquire(String itemId, long amount) {
		return new QuestProgressEvent(Kind.ITEM_ACQUIRE, itemId, amount, null);
	}
}
