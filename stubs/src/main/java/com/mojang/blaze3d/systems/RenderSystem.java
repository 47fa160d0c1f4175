// Stand-in for Minecraft's RenderSystem: keeps the render state it is given (shader, colour, textures, matrices, flags); nothing reaches a GPU.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * None of these methods checks which thread calls it, and none reaches OpenGL; each only stores
 * its values in these fields. Minecraft's RenderSystem asserts the render thread and forwards the
 * state to the GL state manager.
 */
public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final Object[] SHADER_TEXTURES = new Object[12];
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final int[] VIEWPORT = new int[4];
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static VertexSorting savedVertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static Supplier<ShaderInstance> shader = () -> null;
    private static boolean blend;
    private static boolean depthTest;
    private static boolean cull = true;
    private static boolean depthMask = true;
    private static final boolean[] COLOR_MASK = {true, true, true, true};

    private RenderSystem() {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier;
    }

    public static ShaderInstance getShader() {
        return shader.get();
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderTexture(int slot, ResourceLocation texture) {
        SHADER_TEXTURES[slot] = texture;
    }

    public static void setShaderTexture(int slot, int textureId) {
        SHADER_TEXTURES[slot] = textureId;
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    /**
     * Does nothing here and leaves the blend factors as they were, while Minecraft sets the
     * standard alpha blend in this method.
     */
    public static void defaultBlendFunc() {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest,
            GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {
    }

    public static void blendFuncSeparate(int source, int dest, int sourceAlpha, int destAlpha) {
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void depthMask(boolean flag) {
        depthMask = flag;
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        COLOR_MASK[0] = red;
        COLOR_MASK[1] = green;
        COLOR_MASK[2] = blue;
        COLOR_MASK[3] = alpha;
    }

    /**
     * Does nothing here, whereas Minecraft clears the OpenGL buffers named by the mask.
     */
    public static void clear(int mask, boolean checkError) {
    }

    public static void clearDepth(double depth) {
    }

    public static void viewport(int x, int y, int width, int height) {
        VIEWPORT[0] = x;
        VIEWPORT[1] = y;
        VIEWPORT[2] = width;
        VIEWPORT[3] = height;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
        savedVertexSorting = vertexSorting;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
        vertexSorting = savedVertexSorting;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void applyModelViewMatrix() {
    }

    public static void runAsFancy(Runnable task) {
        task.run();
    }
}
