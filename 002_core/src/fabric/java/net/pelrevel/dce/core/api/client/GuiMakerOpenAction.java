package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Implemented by the rendering module that understands GuiMaker internals. */
@FunctionalInterface
@Environment(EnvType.CLIENT)
public interface GuiMakerOpenAction {
    /**
     * The request arrives with a copied document and a normalized GUI type and path.
     */
    void open(GuiMakerOpenRequest request);
}
