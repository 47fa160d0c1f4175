package net.pelrevel.dce.core.api.client;

/** Draws one node using its kind-specific data. */
@FunctionalInterface
public interface GuiComponentRenderer {
    /**
     * The element in the context is a copy, so changes stay local.
     */
    void render(GuiComponentRenderContext context);
}
