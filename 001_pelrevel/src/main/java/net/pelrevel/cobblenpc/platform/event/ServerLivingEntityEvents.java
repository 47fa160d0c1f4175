/*
 * Gives listeners a veto over damage to and death of living entities. When the class is first
 * used, the static block hooks NeoForge's incoming-damage and death events. Each hook asks the
 * matching AllowEvent, which needs every listener to return true, and cancels the NeoForge event
 * otherwise. With no listeners registered, nothing is cancelled.
 */
package net.pelrevel.cobblenpc.platform.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Cancels damage and death events when any registered listener disallows them. */
public final class ServerLivingEntityEvents {
    public static final AllowEvent ALLOW_DAMAGE = new AllowEvent();
    public static final AllowEvent ALLOW_DEATH = new AllowEvent();

    static {
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
            if (!ALLOW_DAMAGE.fire(event.getEntity(), event.getSource(), event.getAmount())) {
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> {
            // The death hook passes no damage figure, so ALLOW_DEATH listeners always receive 0.0
            // as the amount.
            if (!ALLOW_DEATH.fire(event.getEntity(), event.getSource(), 0.0F)) {
                event.setCanceled(true);
            }
        });
    }

    private ServerLivingEntityEvents() {}

    @FunctionalInterface
    public interface Listener {
        boolean allow(LivingEntity entity, DamageSource source, float amount);
    }

    public static final class AllowEvent {
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        public void register(Listener listener) {
            listeners.add(listener);
        }

        private boolean fire(LivingEntity entity, DamageSource source, float amount) {
            for (Listener listener : listeners) {
                // The loop stops at the first veto. With listeners A, B and C, where B returns
                // false, C is never called and the event is cancelled.
                if (!listener.allow(entity, source, amount)) return false;
            }
            return true;
        }
    }
}
