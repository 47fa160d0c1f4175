// Stand-in for Minecraft's AbstractTexture: a texture with an id; nothing is uploaded.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;

    protected int id = -1;

    public int getId() {
        if (id == -1) {
            synchronized (AbstractTexture.class) {
                id = nextId++;
            }
        }
        return id;
    }

    public void releaseId() {
        id = -1;
    }

    public void bind() {
    }

    @Override
    public void close() {
    }
}
