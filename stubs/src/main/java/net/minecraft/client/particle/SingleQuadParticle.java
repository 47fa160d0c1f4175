// Stand-in for Minecraft's SingleQuadParticle: a particle drawn as one quad of a given size and uv range.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import org.joml.Quaternionf;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    public FacingCameraMode getFacingCameraMode() {
        return FacingCameraMode.LOOKAT_XYZ;
    }

    /** Builds the rotation and emits the four corners; the vertex data goes nowhere without a renderer. */
    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        Quaternionf rotation = new Quaternionf();
        getFacingCameraMode().setRotation(rotation, camera, partialTick);
        float size = getQuadSize(partialTick);
        float[][] corners = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
        float[][] uvs = {{getU1(), getV1()}, {getU1(), getV0()}, {getU0(), getV0()}, {getU0(), getV1()}};
        for (int i = 0; i < 4; i++) {
            // Corners stay around the origin, scaled by quad size, and are never moved to the
            // particle's interpolated position relative to the camera, as the game's quad
            // particles are.
            org.joml.Vector3f corner = new org.joml.Vector3f(corners[i][0], corners[i][1], 0.0F).rotate(rotation).mul(size);
            buffer.addVertex(corner.x(), corner.y(), corner.z()).setUv(uvs[i][0], uvs[i][1])
                    .setColor(rCol, gCol, bCol, alpha).setLight(getLightColor(partialTick));
        }
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    @Override
    public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    protected abstract float getU0();

    protected abstract float getU1();

    protected abstract float getV0();

    protected abstract float getV1();

    @FunctionalInterface
    public interface FacingCameraMode {
        FacingCameraMode LOOKAT_XYZ = (rotation, camera, partialTick) -> rotation.set(camera.rotation());
        FacingCameraMode LOOKAT_Y = (rotation, camera, partialTick) -> rotation.set(0.0F, camera.rotation().y, 0.0F, camera.rotation().w);

        void setRotation(Quaternionf rotation, Camera camera, float partialTick);
    }
}
