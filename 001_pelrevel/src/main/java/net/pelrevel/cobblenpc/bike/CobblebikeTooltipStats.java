package net.pelrevel.cobblenpc.bike;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The drive values of a preset that the tooltip strip draws.
 */
record CobblebikeTooltipStats(
    float topSpeed,
    float acceleration,
    float brake,
    float stepHeight,
    float climbSpeed,
    float fastStepHeight,
    float hopHeight
) {
    /**
     * A pixel-art meter of 8 segments of 3px (24px full), each segment drawn as its own font glyph.
     * The maximum is the value that fills the whole meter.
     */
    enum Meter {
        SPEED(20f), ACCELERATION(40f), BRAKE(80f), STEP(8f), JUMP(3f);
        private static final int SEGMENTS = 8, PER_SEGMENT = 3;
        private static final int FIRST_GLYPH = 57600; // 0xE100
        private final float max;

        Meter(float max) {
            this.max = max;
        }

        String pixels(float value) {
            int width = SEGMENTS * PER_SEGMENT; // 24px full
            // Values over the maximum fill the meter and negatives leave it empty; SPEED 5.9 gives
            // round(5.9 / 20 * 24) = 7 lit pixels, drawn as segments 3, 3, 1, then 0.
            int lit = Math.clamp(Math.round(value / max * width), 0, width);
            // Each meter owns a block of four consecutive glyphs, so JUMP starts at FIRST_GLYPH +
            // 16.
            int base = FIRST_GLYPH + ordinal() * 4; // four glyphs per meter, one per segment fill
            StringBuilder pixels = new StringBuilder(SEGMENTS);
            for (int i = 0; i < SEGMENTS; i++) {
                int fill = Math.clamp(lit - i * PER_SEGMENT, 0, PER_SEGMENT);
                pixels.append((char) (base + fill)); // 0=empty, 1-2=partial, 3=full segment
            }
            return pixels.toString();
        }
    }

    static CobblebikeTooltipStats of(CobblebikeSettings.Drive drive) {
        return new CobblebikeTooltipStats(
            drive.forward(),
            drive.acceleration(),
            drive.brake(),
            drive.stepHeight(),
            drive.climbSpeed(),
            drive.fastStepHeight(),
            drive.hopHeight()
        );
    }

    /**
     * True only where climbing is enabled and running steps higher than walking.
     */
    boolean hasRunUpClimb() {
        return climbSpeed > 0f && fastStepHeight > stepHeight;
    }

    /** Rounds to two decimals and strips trailing zeros. */
    static String number(float value) {
        // Float.toString keeps the short decimal form, so 1.005F rounds to "1.01" rather than to a
        // binary expansion; 2.50 becomes "2.5" and 3.0 becomes "3".
        return new BigDecimal(Float.toString(value)).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
