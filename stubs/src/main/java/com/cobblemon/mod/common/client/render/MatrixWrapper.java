// Stand-in for Cobblemon's MatrixWrapper: the transform of one model locator.
package com.cobblemon.mod.common.client.render;

import org.joml.Matrix4f;

public class MatrixWrapper {
    private final Matrix4f matrix = new Matrix4f();

    /** The locator's transform; callers change it in place. */
    public Matrix4f getMatrix() {
        return matrix;
    }
}
