package net.pelrevel.dce.core;

/** Public identity values for the DCE Core gameplay runtime. */
public final class CoreIdentity {
    public static final String MOD_ID = "dochi_cobblemon_editor";
    public static final String ID = "cobble_npc_core";
    public static final String EDITOR_ITEM_PATH = "dce_core";
    public static final String CREATIVE_TAB_PATH = "main";
    /**
     * This works out to "dochi_cobblemon_editor:main".
     */
    public static final String CREATIVE_TAB_ID = MOD_ID + ":" + CREATIVE_TAB_PATH;

    private CoreIdentity() {}
}
