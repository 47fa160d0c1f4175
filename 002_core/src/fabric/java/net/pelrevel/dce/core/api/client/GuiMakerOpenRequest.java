/*
 * Bundles what an editor host passes when opening the GUI workshop: entity id, dialogue document,
 * GUI type, JSON path and the screen to return to. The constructor copies the document or
 * substitutes defaults, normalizes the GUI type, and trims the path and turns backslashes into
 * slashes. create leaves the path empty and the return screen null.
 */
package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.LayoutDomain;
import net.minecraft.class_437;

/** Client-side contract from an editor host into the dedicated GUI workshop. */
@Environment(EnvType.CLIENT)
public record GuiMakerOpenRequest(
        int entityId,
        DialogueDocument document,
        String guiType,
        String jsonPath,
        class_437 returnScreen) {

    public GuiMakerOpenRequest {
        document = document == null ? DialogueDocument.defaults() : document.copy();
        guiType = LayoutDomain.normalizeGuiType(guiType);
        // For example " a\b.json " becomes "a/b.json"; null becomes "".
        jsonPath = jsonPath == null ? "" : jsonPath.trim().replace('\\', '/');
    }

    public static GuiMakerOpenRequest create(int entityId, DialogueDocument document,
                                             String guiType) {
        return new GuiMakerOpenRequest(entityId, document, guiType, "", null);
    }
}
