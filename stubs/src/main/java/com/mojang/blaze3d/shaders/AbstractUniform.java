// Stand-in for Minecraft's AbstractUniform: a named shader uniform that keeps the last values set.
package com.mojang.blaze3d.shaders;

public class AbstractUniform {
    private final String name;
    private float[] values = new float[0];

    public AbstractUniform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Values are kept here, though Minecraft's AbstractUniform ignores them.
     */
    public void set(float x) {
        values = new float[] {x};
    }

    public void set(float x, float y) {
        values = new float[] {x, y};
    }

    public void set(float x, float y, float z) {
        values = new float[] {x, y, z};
    }

    public void set(float x, float y, float z, float w) {
        values = new float[] {x, y, z, w};
    }

    public float[] values() {
        return values.clone();
    }
}
