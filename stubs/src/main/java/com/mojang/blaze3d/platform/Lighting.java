// Stand-in for Minecraft's Lighting: light setups for item and entity rendering (nothing to set without a renderer).
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {
    }

    public static void setupFor3DItems() {
    }

    public static void setupForFlatItems() {
    }

    public static void setupForEntityInInventory() {
    }
}
