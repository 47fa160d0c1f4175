/*
 * Relays NeoForge block-break events to the listeners registered on AFTER, in registration order.
 * The static block installs the bus hook when the class is first initialized. Listeners return
 * nothing and this code never cancels the event, so a listener can observe a break but cannot stop
 * it.
 */
package net.pelrevel.cobblenpc.platform.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Forwards NeoForge block-break events to observe-only listeners; listeners cannot cancel the break.
 */
public final class PlayerBlockBreakEvents {
    public static final AfterEvent AFTER = new AfterEvent();

    static {
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent event) -> {
            // getLevel() returns a LevelAccessor, and breaks reported on anything that is not a
            // Level are dropped before any listener runs.
            if (!(event.getLevel() instanceof Level level)) return;
            // The block entity is read while the event is being handled and is null when no block
            // entity sits at that position.
            BlockEntity blockEntity = level.getBlockEntity(event.getPos());
            AFTER.fire(level, event.getPlayer(), event.getPos(), event.getState(), blockEntity);
        });
    }

    private PlayerBlockBreakEvents() {}

    @FunctionalInterface
    public interface Listener {
        void after(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }

    public static final class AfterEvent {
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        public void register(Listener listener) {
            listeners.add(listener);
        }

        private void fire(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity) {
            listeners.forEach(listener -> listener.after(level, player, pos, state, blockEntity));
        }
    }
}
