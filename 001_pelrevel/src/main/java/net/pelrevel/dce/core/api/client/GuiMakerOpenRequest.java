/*
 * Carries what is needed to open a GuiMaker page for one entity's layout, normalizing each input
 * so consumers never see a null document or path.
 */
package net.pelrevel.dce.core.api.client;

import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.LayoutDomain;
import net.minecraft.client.gui.screens.Screen;

/** Request to open a GuiMaker page for one layout. */
public record GuiMakerOpenRequest(
        int entityId,
        DialogueDocument document,
        String guiType,
        String jsonPath,
        Screen returnScreen) {

    public GuiMakerOpenRequest {
        // Copying the document means later edits by the caller do not change the request. A null
        // document becomes the defaults.
        document = document == null ? DialogueDocument.defaults() : document.copy();
        guiType = LayoutDomain.normalizeGuiType(guiType);
        // The path is trimmed and backslashes become slashes, so " ui\\hud.json " becomes
        // "ui/hud.json".
        jsonPath = jsonPath == null ? "" : jsonPath.trim().replace('\\', '/');
    }

    public static GuiMakerOpenRequest create(int entityId, DialogueDocument document, String guiType) {
        // Uses an empty path and no return screen.
        return new GuiMakerOpenRequest(entityId, document, guiType, "", null);
    }
}
