package net.pelrevel.cobblenpc.client;

import net.minecraft.world.entity.LivingEntity;

/** Tracks the actor entity currently being rendered on this thread. */
public final class CobbleNpcActorRenderContext {
    private static final ThreadLocal<LivingEntity> CURRENT = new ThreadLocal<>();

    private CobbleNpcActorRenderContext() {
    }

    /** Whether the given entity is the one currently being rendered. */
    public static boolean contains(LivingEntity entity) {
        // Compares by identity; a null argument matches when no actor is active.
        return CURRENT.get() == entity;
    }

    /**
     * Scopes nest. Each close restores the previous entity, so use try-with-resources and close
     * scopes in reverse order.
     */
    public static Scope activate(LivingEntity entity) {
        LivingEntity previous = CURRENT.get();
        CURRENT.set(entity);
        return new Scope(previous);
    }

    public record Scope(LivingEntity previous) implements AutoCloseable {
        @Override
        public void close() {
            // Removes the entry instead of storing null once the outermost scope closes.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }
}
