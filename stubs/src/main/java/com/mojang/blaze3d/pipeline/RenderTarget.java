// Stand-in for Minecraft's RenderTarget: an off-screen frame buffer's size and ids; nothing is allocated.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextId = 1;

    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    /**
     * Ids come from a counter here with no GL object behind them, unlike Minecraft, which gets
     * them from OpenGL.
     */
    public int frameBufferId = nextId++;
    private final int colorTextureId = nextId++;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    public void clear(boolean clearError) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public void blitToScreen(int width, int height) {
    }

    public void blitToScreen(int width, int height, boolean disableBlend) {
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public void destroyBuffers() {
    }
}
