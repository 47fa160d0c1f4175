/*
 * Animates a 16-tick full-bright translucent pulse in two phases. For the first five ticks it is a
 * flat horizontal sprite quad that rises at a constant speed and grows, switching sprite frames at
 * tick 2 and tick 5. From tick 5 it stops rising, and render draws four thin strips in its place,
 * forming a square ring. The ring climbs by the gap between the two rim heights and fades out over
 * the last three ticks.
 */
package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class NpcSpawnerPulseParticle extends TextureSheetParticle {
    /**
     * Sizes below are in sixteenths of a block. Tick 2 ends the growing flash and tick 5 starts
     * the ring.
     */
    private static final int FLASH_TICKS = 2;
    private static final int CAGE_START_TICK = 5;
    private static final float HALF_WIDTH = 5.5f / 16f;
    private static final float LENS_HEIGHT = 6.5f / 16f;
    private static final float LOWER_RIM_HEIGHT = 8.25f / 16f;
    private static final float UPPER_RIM_HEIGHT = 15.75f / 16f;
    /**
     * Rotates the quad a quarter turn about X, so it lies horizontal instead of facing the camera.
     */
    private static final SingleQuadParticle.FacingCameraMode HORIZONTAL =
            (rotation, camera, partialTick) -> rotation.rotationX(-Mth.HALF_PI);
    private final SpriteSet sprites;

    private NpcSpawnerPulseParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        // 16 ticks: ticks 0 to 4 show the sprite quad and ticks 5 to 15 show the ring.
        this.lifetime = 16;
        this.hasPhysics = false;
        this.xd = 0;
        this.zd = 0;
        // 0.70/32 is about 0.022 blocks per tick. Friction 1 keeps this speed from decaying, so
        // the quad rises about 0.11 blocks before tick 5 stops it.
        this.yd = 0.70f / 32f;
        friction = 1f;
        setSize(0.8f, 0.8f);
        // The index is read out of FLASH_TICKS steps: 0, 1 and 2 pick the first, middle and last
        // sprite of the set.
        setSprite(sprites.get(0, FLASH_TICKS));
    }

    static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites) {
        return (type, level, x, y, z, speedX, speedY, speedZ) ->
                new NpcSpawnerPulseParticle(level, x, y, z, sprites);
    }

    @Override
    public void tick() {
        super.tick();
        if (age == FLASH_TICKS) setSprite(sprites.get(1, FLASH_TICKS));
        // From tick 5 the particle holds its height, so the ring's rise comes only from progress
        // in render.
        if (age == CAGE_START_TICK) {
            yd = 0;
            setSprite(sprites.get(2, FLASH_TICKS));
        }
    }

    @Override
    public SingleQuadParticle.FacingCameraMode getFacingCameraMode() {
        return HORIZONTAL;
    }

    @Override
    public float getQuadSize(float partialTick) {
        // Worked: elapsed 1 gives lerp(0.5, 0.17, 0.25) = 0.21 and elapsed 2 gives 0.25. The
        // second branch then reaches HALF_WIDTH (0.34375) at elapsed 5.
        float elapsed = age + partialTick;
        if (elapsed < FLASH_TICKS) {
            return Mth.lerp(elapsed / FLASH_TICKS, 0.17f, 0.25f);
        }
        return Mth.lerp((elapsed - FLASH_TICKS) / (CAGE_START_TICK - FLASH_TICKS), 0.25f, HALF_WIDTH);
    }

    @Override
    public void render(VertexConsumer vertices, Camera camera, float partialTick) {
        // Before tick 5 the normal camera-facing quad is drawn, using the HORIZONTAL mode and
        // getQuadSize.
        if (age < CAGE_START_TICK) {
            super.render(vertices, camera, partialTick);
            return;
        }
        // The denominator is 16 - 5 - 1 = 10, so progress is 0 at age 5 and reaches 1 at age 15.
        float progress = Mth.clamp((age + partialTick - CAGE_START_TICK)
                / (lifetime - CAGE_START_TICK - 1f), 0f, 1f);
        Vec3 eye = camera.getPosition();
        // Vertices are given relative to the camera position, so the particle's world coordinates
        // are offset by the eye position.
        float cx = (float) (x - eye.x);
        float cz = (float) (z - eye.z);
        float baseY = (float) (y - eye.y);
        // The ring's centre rises from the particle's own y by 7.5/16 = 0.46875 of a block.
        float currentTopY = baseY + progress * (UPPER_RIM_HEIGHT - LOWER_RIM_HEIGHT);
        // Alpha is (16 - age - partialTick) / 3: it stays 1 until age 13, is 0.5 at 14.5 and 0 at
        // 16.
        setAlpha(Mth.clamp((lifetime - age - partialTick) /
                (CAGE_START_TICK - FLASH_TICKS), 0f, 1f));

        // The ring's half-side, slightly wider than the 0.34375 the sprite quad reaches.
        float half = 0.34475f;
        // Each call draws one side of the square, going from corner to corner around the ring.
        strip(vertices, cx - half, cz - half, cx + half, cz - half, currentTopY);
        strip(vertices, cx + half, cz - half, cx + half, cz + half, currentTopY);
        strip(vertices, cx + half, cz + half, cx - half, cz + half, currentTopY);
        strip(vertices, cx - half, cz + half, cx - half, cz - half, currentTopY);
    }

    private void strip(VertexConsumer vertices, float x0, float z0, float x1, float z1, float centerY) {
        // Each strip is a vertical quad 0.05 blocks tall, centred on centerY.
        float half = 0.025f;
        float y0 = centerY - half;
        float y1 = centerY + half;
        // The whole current sprite is mapped onto every strip.
        vertex(vertices, x0, y0, z0, getU0(), getV1());
        vertex(vertices, x0, y1, z0, getU0(), getV0());
        vertex(vertices, x1, y1, z1, getU1(), getV0());
        vertex(vertices, x1, y0, z1, getU1(), getV1());
    }

    private void vertex(VertexConsumer vertices, float x, float y, float z, float u, float v) {
        // 0xF000F0 is full block and sky light, so the ring ignores world lighting.
        vertices.addVertex(x, y, z).setUv(u, v).setColor(1f, 1f, 1f, alpha).setLight(0xF000F0);
    }

    @Override
    protected int getLightColor(float partialTick) {
        return 0xF000F0;
    }

    @Override
    public ParticleRenderType getRenderType() {
        // Translucent rendering lets the alpha fade show.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }
}
