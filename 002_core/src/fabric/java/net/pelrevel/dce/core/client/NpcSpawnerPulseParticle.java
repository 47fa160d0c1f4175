/*
 * Draws a short pulse effect at an NPC spawner. For the first five ticks it is a flat sprite that
 * drifts upward and grows. After that it is a square ring of four thin vertical strips that rises
 * and fades. A provider builds each particle with the shared sprite set. The tick method swaps
 * sprites at fixed ages, and the size and geometry methods read the same age to decide which stage
 * to draw.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_3940;
import net.minecraft.class_3999;
import net.minecraft.class_4002;
import net.minecraft.class_4003;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_638;
import net.minecraft.class_707;

@Environment(EnvType.CLIENT)
final class NpcSpawnerPulseParticle extends class_4003 {
    /**
     * Covers ticks 0 and 1, the flash stage; it is also the age divisor used when picking each
     * stage's sprite.
     */
    private static final int FLASH_TICKS = 2;
    /**
     * From this age on, upward drift stops and the ring geometry replaces the flat sprite.
     */
    private static final int CAGE_START_TICK = 5;
    private static final float HALF_WIDTH = 0.34375F;
    private static final float LENS_HEIGHT = 0.40625F;
    private static final float LOWER_RIM_HEIGHT = 0.515625F;
    private static final float UPPER_RIM_HEIGHT = 0.984375F;
    /**
     * Rotating by -π/2 about X lays the billboard flat instead of facing the camera.
     */
    private static final class_3940.class_8981 HORIZONTAL =
            (rotation, camera, partialTick) -> rotation.rotationX(-1.5707964F);

    private final class_4002 sprites;

    private NpcSpawnerPulseParticle(class_638 level, double x, double y, double z, class_4002 sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        // Lifetime of 16 ticks, which the ring's rise and fade timings below are measured against.
        this.field_3847 = 16;
        this.field_3862 = false;
        this.field_3852 = 0.0D;
        this.field_3869 = 0.0D;
        this.field_3850 = 0.0D;
        // Upward motion of 0.021875 per tick while in the flat stages; the other two axes stay at
        // zero.
        this.field_3869 = 0.021875F;
        this.field_28786 = 1.0F;
        this.method_3080(0.8F, 0.8F);
        // Sprites are chosen by position 0, 1 and 2 out of FLASH_TICKS, giving one fixed sprite
        // per stage instead of an animated sequence.
        this.method_18141(sprites.method_18138(0, FLASH_TICKS));
    }

    static class_707<class_2400> provider(class_4002 sprites) {
        return (type, level, x, y, z, speedX, speedY, speedZ) ->
                new NpcSpawnerPulseParticle(level, x, y, z, sprites);
    }

    @Override
    public void method_3070() {
        super.method_3070();
        // The checks are for exact ages, so each sprite swap happens once and stays until the
        // next.
        if (this.field_3866 == FLASH_TICKS) {
            this.method_18141(this.sprites.method_18138(1, FLASH_TICKS));
        }
        if (this.field_3866 == CAGE_START_TICK) {
            // Zeroing vertical motion here freezes the particle's position, so the ring's rise
            // comes only from the life offset in the geometry method.
            this.field_3869 = 0.0D;
            this.method_18141(this.sprites.method_18138(2, FLASH_TICKS));
        }
    }

    public class_3940.class_8981 method_55245() {
        return HORIZONTAL;
    }

    public float method_18132(float partialTick) {
        // Age plus partial tick gives a smooth size between ticks, which is used for the flat
        // stages.
        float continuous = this.field_3866 + partialTick;
        if (continuous < FLASH_TICKS) {
            return class_3532.method_16439(continuous / FLASH_TICKS, 0.17F, 0.25F);
        }
        float cageTicks = CAGE_START_TICK - FLASH_TICKS;
        // Grows from 0.25 to HALF_WIDTH over ticks 2 to 5; at continuous age 3.5 that is lerp(0.5,
        // 0.25, 0.34375) = 0.296875.
        return class_3532.method_16439((continuous - FLASH_TICKS) / cageTicks, 0.25F, HALF_WIDTH);
    }

    @Override
    public void method_3074(class_4588 vertices, class_4184 camera, float partialTick) {
        if (this.field_3866 < CAGE_START_TICK) {
            super.method_3074(vertices, camera, partialTick);
            return;
        }

        // Progress runs from 0 at age 5 to 1 at age 15 (divisor 16 - 5 - 1 = 10) and is clamped,
        // so it holds at 1 during the last tick.
        float life = class_3532.method_15363((this.field_3866 + partialTick - CAGE_START_TICK)
                / (this.field_3847 - CAGE_START_TICK - 1), 0.0F, 1.0F);
        class_243 cameraPosition = camera.method_19326();
        float eyeX = (float) (this.field_3874 - cameraPosition.field_1352);
        float eyeZ = (float) (this.field_3871 - cameraPosition.field_1350);
        // The ring's height rises by up to 0.46875 blocks as life goes from 0 to 1.
        float eyeY = (float) (this.field_3854 - cameraPosition.field_1351) + life * 0.46875F;
        // Alpha fades over the last three ticks; at age 14 with partial tick 0.5, (16 - 14 - 0.5)
        // / 3 = 0.5.
        this.method_3083(class_3532.method_15363((this.field_3847 - this.field_3866 - partialTick) / 3.0F, 0.0F, 1.0F));
        float half = 0.34475F;
        // The four strips trace the square's edges in order around the particle's centre, each
        // reaching from one corner to the next.
        strip(vertices, eyeX - half, eyeZ - half, eyeX + half, eyeZ - half, eyeY);
        strip(vertices, eyeX + half, eyeZ - half, eyeX + half, eyeZ + half, eyeY);
        strip(vertices, eyeX + half, eyeZ + half, eyeX - half, eyeZ + half, eyeY);
        strip(vertices, eyeX - half, eyeZ + half, eyeX - half, eyeZ - half, eyeY);
    }

    private void strip(class_4588 vertices, float x0, float z0, float x1, float z1, float height) {
        // Each strip is a vertical quad 0.05 tall, centred on the given height.
        float bottom = height - 0.025F;
        float top = height + 0.025F;
        // The quad runs bottom-left, top-left, top-right, bottom-right, mapping the full sprite
        // across the strip.
        vertex(vertices, x0, bottom, z0, this.method_18133(), this.method_18136());
        vertex(vertices, x0, top, z0, this.method_18133(), this.method_18135());
        vertex(vertices, x1, top, z1, this.method_18134(), this.method_18135());
        vertex(vertices, x1, bottom, z1, this.method_18134(), this.method_18136());
    }

    private void vertex(class_4588 vertices, float x, float y, float z, float u, float v) {
        // White colour keeps the sprite's own colours and only the current alpha is applied;
        // 15728880 is full packed light, so the ring is not shaded by the world.
        vertices.method_22912(x, y, z).method_22913(u, v).method_22915(1.0F, 1.0F, 1.0F, this.field_3841)
                .method_60803(15728880);
    }

    protected int method_3068(float partialTick) {
        // The flat stages use the same full light as the ring, so brightness doesn't change when
        // the stage switches.
        return 15728880;
    }

    public class_3999 method_18122() {
        // Translucent sheet, so the fading alpha set in the geometry method blends with what is
        // behind.
        return class_3999.field_17829;
    }
}
