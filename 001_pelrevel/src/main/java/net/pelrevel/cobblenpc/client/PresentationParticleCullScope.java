package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;

/** Disables face culling for the scope and restores the previous OpenGL cull state on close. */
final class PresentationParticleCullScope implements AutoCloseable {
    /**
     * Field initialisers run before the constructor body, so this captures the state before
     * culling is disabled.
     */
    private final boolean culling = GL11.glIsEnabled(GL11.GL_CULL_FACE);

    PresentationParticleCullScope() { RenderSystem.disableCull(); }

    /**
     * Restores the state seen at construction rather than forcing culling on.
     */
    @Override public void close() {
        if (culling) RenderSystem.enableCull();
        else RenderSystem.disableCull();
    }
}
