package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.GuiMakerOpenRequest;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.CurrencyHudLayoutProfile;
import net.minecraft.client.gui.screens.Screen;

/**
 * The HUD maker: the GUI maker bound to the HUD overlay layout the server stores, the currency HUD
 * (kind "currency_hud_layout"). It opens on the layout's default file, hud_components.json, and
 * saves back through the same server JSON calls as every GUI maker page.
 */
@Environment(EnvType.CLIENT)
final class HudMakerScreen extends GuiMakerScreen {
    static final GuiMakerWorkspaceProfile HUD_MAKER = new GuiMakerWorkspaceProfile(
            "hud_maker",
            "dochi.hud_maker.title",
            "Dochi RPG Maker - HUD Maker",
            "dochi.hud_maker.subtitle",
            "HUD overlay layout editor",
            CurrencyHudLayoutProfile.PROFILE.guiType(),
            "hudMakerDraft",
            CurrencyHudLayoutProfile.PROFILE.storageKind()
    );

    private HudMakerScreen(GuiMakerOpenRequest request) {
        super(request, HUD_MAKER);
    }

    /**
     * Opens the HUD maker on the currency HUD layout. The HUD edit screen calls this for its Back
     * button, and the editor registry opens the "hud_maker" editor through it.
     */
    static Screen openCurrencyLayout(int entityId, DialogueDocument document) {
        return new HudMakerScreen(new GuiMakerOpenRequest(entityId, document, CurrencyHudLayoutProfile.PROFILE.guiType(),
                CurrencyHudLayoutProfile.PROFILE.defaultFileName(), null));
    }
}
