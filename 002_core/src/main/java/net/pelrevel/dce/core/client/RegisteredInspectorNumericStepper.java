/*
 * Computes the next value of a numeric field that keeps stepping while a button is held. The step
 * size grows and the repeat interval shrinks at the same hold thresholds of 1200 ms and 2500 ms.
 */
package net.pelrevel.dce.core.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class RegisteredInspectorNumericStepper {
    static final long INITIAL_REPEAT_DELAY_MS = 320L;

    private RegisteredInspectorNumericStepper() {
    }

    /**
     * Example: field "fadeMs", current 95, range 0..100, direction +1, held 3000 ms gives a step
     * of 10*5 = 50, so 145 is clamped to 100. The math runs in long, so it cannot overflow int
     * before the clamp.
     */
    static int nextValue(String fieldKey, int current, int min, int max, int direction, long heldMs) {
        // Swapped bounds are accepted. Direction 0 counts as upward.
        int safeMin = Math.min(min, max);
        int safeMax = Math.max(min, max);
        int sign = direction < 0 ? -1 : 1;
        long step = (long) baseStep(fieldKey) * accelerationMultiplier(heldMs);
        long next = (long) current + sign * step;
        return (int) Math.max(safeMin, Math.min(safeMax, next));
    }

    static long repeatIntervalMs(long heldMs) {
        long safeHeld = Math.max(0L, heldMs);
        if (safeHeld >= 2500L) {
            return 30L;
        }
        if (safeHeld >= 1200L) {
            return 55L;
        }
        return 90L;
    }

    static int baseStep(String fieldKey) {
        String clean = fieldKey == null ? "" : fieldKey.trim().toLowerCase(Locale.ROOT);
        // Time-like fields step in larger increments.
        return clean.endsWith("ms") || clean.contains("duration") || clean.contains("delay") ? 10 : 1;
    }

    private static int accelerationMultiplier(long heldMs) {
        long safeHeld = Math.max(0L, heldMs);
        if (safeHeld >= 2500L) {
            return 5;
        }
        if (safeHeld >= 1200L) {
            return 2;
        }
        return 1;
    }
}
