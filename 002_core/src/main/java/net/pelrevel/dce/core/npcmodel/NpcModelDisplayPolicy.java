package net.pelrevel.dce.core.npcmodel;

/**
 * Which CustomNPCs display options still mean something under each model renderer. A GeckoLib or
 * modded entity model draws itself, so options such as cape, overlay or body size would be saved
 * but never seen; the editor shows them as managed by the renderer instead.
 */
public final class NpcModelDisplayPolicy {
    /** A display option of the NPC editor. */
    public enum Capability {
        SKIN,
        CAPE,
        OVERLAY,
        SIZE,
        TINT,
        LIVING_ANIMATION,
        LAYERS,
        GLOW_OVERLAY
    }

    private NpcModelDisplayPolicy() {
    }

    /**
     * CustomNPCs' own renderer honours everything. A GeckoLib model takes its texture from the
     * skin and can be sized and tinted; a modded entity can be sized, and its texture replaced.
     */
    public static boolean allows(String provider, Capability capability) {
        if (capability == null) return false;
        return switch (provider == null ? "" : provider) {
            case NpcModelSettings.PROVIDER_GECKOLIB -> capability == Capability.SKIN
                    || capability == Capability.SIZE || capability == Capability.TINT;
            case NpcModelSettings.PROVIDER_ENTITY -> capability == Capability.SKIN
                    || capability == Capability.SIZE;
            default -> true;
        };
    }

    /** The text shown in place of an option the renderer manages; empty for CustomNPCs. */
    public static String managedLabel(String provider) {
        return switch (provider == null ? "" : provider) {
            case NpcModelSettings.PROVIDER_GECKOLIB -> "Managed by GeckoLib model";
            case NpcModelSettings.PROVIDER_ENTITY -> "Managed by entity renderer";
            default -> "";
        };
    }

    /**
     * Whether the NPC's skin reaches the screen: always for CustomNPCs and GeckoLib models, and for
     * a modded entity only when its texture is overridden; otherwise the entity keeps its own.
     */
    public static boolean appliesNpcSkin(NpcModelSettings settings) {
        return settings == null || !settings.usesModdedEntity() || settings.usesEntityTextureOverride();
    }
}
