package net.pelrevel.cobblenpc.platform.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Fabric-compatible callback bridge over NeoForge's right-click-block event. NeoForge fires it on
 * both logical sides, so listeners tell the client from the server by the level they are given.
 */
public final class UseBlockCallback {
    /**
     * Listeners run in registration order. The first one that returns anything other than PASS
     * decides the outcome, and the later ones are never called.
     */
    public static final Event EVENT = new Event();

    static {
        // The hook is registered once, when this class is initialised. A non-PASS result cancels
        // the NeoForge interaction and becomes its result, so neither the block nor the held item
        // is used.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock event) -> {
            InteractionResult result = EVENT.fire(
                    event.getEntity(),
                    event.getLevel(),
                    event.getHand(),
                    event.getHitVec()
            );
            if (result != InteractionResult.PASS) {
                event.setCancellationResult(result);
                event.setCanceled(true);
            }
        });
    }

    private UseBlockCallback() {
    }

    @FunctionalInterface
    public interface Listener {
        InteractionResult interact(Player player, Level level, InteractionHand hand, BlockHitResult hitResult);
    }

    public static final class Event {
        /**
         * Copy-on-write lets listeners register while an event is being dispatched without
         * disturbing the loop in progress.
         */
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        public void register(Listener listener) {
            listeners.add(listener);
        }

        private InteractionResult fire(Player player, Level level, InteractionHand hand, BlockHitResult hitResult) {
            for (Listener listener : listeners) {
                InteractionResult result = listener.interact(player, level, hand, hitResult);
                if (result != InteractionResult.PASS) {
                    return result;
                }
            }
            return InteractionResult.PASS;
        }
    }
}
