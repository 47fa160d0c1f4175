/*
 * Carries one quest progress trigger: its kind, a trimmed key, a non-negative amount and an
 * optional entity target, with factory methods for the common kinds.
 */
package net.pelrevel.dce.core.quest;

import net.minecraft.world.entity.LivingEntity;

/** Immutable event that drives quest progress updates. */
public record QuestProgressEvent(Kind kind, String key, long amount, LivingEntity target) {
    public enum Kind {
        POLL,
        KILL,
        DIALOGUE_SIGNAL,
        ITEM_ACQUIRE,
        EXTERNAL
    }

    /**
     * Null keys become empty and negative amounts become zero, for factory and direct construction
     * alike.
     */
    public QuestProgressEvent {
        key = key == null ? "" : key.trim();
        amount = Math.max(0L, amount);
    }

    public static QuestProgressEvent poll() {
        return new QuestProgressEvent(Kind.POLL, "", 0L, null);
    }

    public static QuestProgressEvent kill(LivingEntity target) {
        return new QuestProgressEvent(Kind.KILL, "", 1L, target);
    }

    public static QuestProgressEvent signal(String key, long amount) {
        // A signal always counts at least once: signal("x", 0) has amount 1, while itemAcquire
        // with -3 ends at 0 through the constructor.
        return new QuestProgressEvent(Kind.DIALOGUE_SIGNAL, key, Math.max(1L, amount), null);
    }

    public static QuestProgressEvent itemAcquire(String itemId, long amount) {
        return new QuestProgressEvent(Kind.ITEM_ACQUIRE, itemId, amount, null);
    }
}
