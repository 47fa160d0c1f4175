/*
 * Bridges NeoForge player attack events to the listeners registered on EVENT and lets them veto an
 * attack. The static block adds one bus listener when the class is first initialized, which
 * happens when EVENT is first read, for example by a register call. On each attack the listeners
 * are tried in registration order until one returns something other than PASS. Only a FAIL result
 * cancels the NeoForge event.
 */
package net.pelrevel.cobblenpc.platform.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * Forwards NeoForge attack events to registered listeners. The NeoForge event is
 * cancelled only when a listener explicitly returns {@link InteractionResult#FAIL}.
 */
public final class AttackEntityCallback {
    public static final Event EVENT = new Event();

    static {
        NeoForge.EVENT_BUS.addListener((AttackEntityEvent event) -> {
            // The hand is always MAIN_HAND and the hit result is always null on this path, so
            // listeners should not depend on either one.
            InteractionResult result = EVENT.fire(
                    event.getEntity(), event.getEntity().level(), InteractionHand.MAIN_HAND, event.getTarget(), null);
            if (result == InteractionResult.FAIL) event.setCanceled(true);
        });
    }

    private AttackEntityCallback() {}

    @FunctionalInterface
    public interface Listener {
        InteractionResult interact(Player player, Level level, InteractionHand hand, Entity entity, EntityHitResult hitResult);
    }

    public static final class Event {
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        public void register(Listener listener) {
            listeners.add(listener);
        }

        private InteractionResult fire(
                Player player,
                Level level,
                InteractionHand hand,
                Entity entity,
                EntityHitResult hitResult
        ) {
            for (Listener listener : listeners) {
                InteractionResult result = listener.interact(player, level, hand, entity, hitResult);
                // The first non-PASS answer wins and later listeners are skipped. For example,
                // SUCCESS ends the loop but leaves the attack uncancelled.
                if (result != InteractionResult.PASS) return result;
            }
            return InteractionResult.PASS;
        }
    }
}
