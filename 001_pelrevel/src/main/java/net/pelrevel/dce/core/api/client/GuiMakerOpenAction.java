package net.pelrevel.dce.core.api.client;

/** Callback that opens a GuiMaker for a request. */
@FunctionalInterface
public interface GuiMakerOpenAction {
    /**
     * The request's fields are already normalized by its constructor.
     */
    void open(GuiMakerOpenRequest request);
}
