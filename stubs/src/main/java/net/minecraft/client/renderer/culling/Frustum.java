// Stand-in for Minecraft's Frustum: the camera position a level render culls against; every box counts as visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;

public class Frustum {
    private final Matrix4f frustum;
    private final Matrix4f projection;
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f frustum, Matrix4f projection) {
        this.frustum = new Matrix4f(frustum);
        this.projection = new Matrix4f(projection);
    }

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean isVisible(AABB box) {
        return true;
    }
}
