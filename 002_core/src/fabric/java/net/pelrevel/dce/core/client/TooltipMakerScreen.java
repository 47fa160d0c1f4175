/*
 * Tooltip maker screen: both constructors hand over to GuiMakerScreen with the TOOLTIP_MAKER
 * workspace profile, one from an entity id and document, the other from an open request.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.GuiMakerOpenRequest;
import net.pelrevel.dce.core.dialogue.DialogueDocument;

@Environment(EnvType.CLIENT)
final class TooltipMakerScreen extends GuiMakerScreen {
    TooltipMakerScreen(int entityId, DialogueDocument document) {
        super(entityId, document, GuiMakerWorkspaceProfile.TOOLTIP_MAKER);
    }

    TooltipMakerScreen(GuiMakerOpenRequest request) {
        super(request, GuiMakerWorkspaceProfile.TOOLTIP_MAKER);
    }
}
