package net.pelrevel.dce.core.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.dialogue.DialogueChoicePulse;

/**
 * Plays the pulse of each choice once per dialogue screen. The clock of a choice starts the first
 * time its strength is asked for, that is when its button is first drawn, and is kept by choice
 * index, so rebuilding the buttons on scroll or resize does not restart the pulse. A different
 * pulse at the same index (a new node with other settings) starts a fresh clock.
 */
@Environment(EnvType.CLIENT)
final class DialogueChoicePulsePlayback {
    /** A game tick, the unit the pulse length is authored in. */
    private static final double NANOS_PER_TICK = 50_000_000.0D;

    private final Map<Integer, Clock> clocks = new HashMap<>();

    /**
     * The pulse strength now, from 0 to 1: the pulse glows count times over its ticks, each glow
     * rising and falling along a half sine, and stays at 0 once all glows are played.
     */
    double strength(int index, DialogueChoicePulse pulse, long nanos) {
        if (pulse == null || !pulse.enabled()) {
            return 0.0D;
        }
        Clock clock = clocks.get(index);
        if (clock == null || !clock.pulse.equals(pulse)) {
            clock = new Clock(pulse, nanos);
            clocks.put(index, clock);
        }
        double ticks = Math.max(0L, nanos - clock.startNanos) / NANOS_PER_TICK;
        if (ticks >= pulse.ticks()) {
            return 0.0D;
        }
        double phase = ticks / pulse.ticks() * pulse.count();
        double withinGlow = phase - Math.floor(phase);
        return Math.sin(Math.PI * withinGlow);
    }

    @Environment(EnvType.CLIENT)
    private record Clock(DialogueChoicePulse pulse, long startNanos) {
    }
}
