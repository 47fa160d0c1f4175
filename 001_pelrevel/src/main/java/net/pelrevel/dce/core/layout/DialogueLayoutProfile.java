/*
 * Fixed profile tying the dialogue layout domain to the screen GUI surface, with its identifier
 * and file name strings.
 */
package net.pelrevel.dce.core.layout;

public final class DialogueLayoutProfile {
    public static final LayoutModeProfile PROFILE = new LayoutModeProfile(
            LayoutSurfaceKind.SCREEN_GUI,
            LayoutDomain.DIALOGUE,
            "dialogue",
            "default_dialogue_gui",
            "default_dialogue_gui.json",
            "gui",
            "gui"
    );

    private DialogueLayoutProfile() {}
}
