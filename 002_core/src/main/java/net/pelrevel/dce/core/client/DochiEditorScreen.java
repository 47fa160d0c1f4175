package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.minecraft.network.chat.Component;

/**
 * Common base of core's editor screens. It marks a screen as one of the editor's own, which the
 * HUD uses to hide popups while an editor is open, and enters the screen into the back/forward
 * history when it is shown. Layout, scaling and widgets stay with each editor, because every
 * editor sizes its design space differently.
 */
@Environment(EnvType.CLIENT)
public abstract class DochiEditorScreen extends DrmCustomBackgroundScreen {
    protected DochiEditorScreen(Component title) {
        super(title);
    }

    /**
     * Whether showing this screen records it in the editor history. Screens opened only as a
     * step inside another editor, or runtime views sharing an editor class, return false so Back
     * does not lead into them.
     */
    protected boolean recordsNavigationOnAdded() {
        return true;
    }

    /**
     * Recording happens when the screen is shown rather than in init, because init runs again on
     * every resize and would otherwise be taken for a new arrival.
     */
    @Override
    public void added() {
        super.added();
        if (recordsNavigationOnAdded()) {
            EditorNavigation.arrived(this);
        }
    }
}
