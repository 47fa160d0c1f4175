/*
 * Opens the shared GUI Maker screen with the tooltip workspace profile, from either a given
 * document or an open request.
 */
package net.pelrevel.dce.core.client;

import net.pelrevel.dce.core.api.client.GuiMakerOpenRequest;
import net.pelrevel.dce.core.dialogue.DialogueDocument;

/** A GUI Maker screen opened with the tooltip workspace profile. */
final class TooltipMakerScreen extends GuiMakerScreen {
    TooltipMakerScreen(int entityId, DialogueDocument provided) {
        super(entityId, provided, GuiMakerWorkspaceProfile.TOOLTIP_MAKER);
    }

    TooltipMakerScreen(GuiMakerOpenRequest request) {
        super(request, GuiMakerWorkspaceProfile.TOOLTIP_MAKER);
    }
}
