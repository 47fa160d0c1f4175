// Stand-in for Minecraft's PlayerModelPart: the skin layers a player can show or hide, one bit each.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    CAPE("cape"),
    JACKET("jacket"),
    LEFT_SLEEVE("left_sleeve"),
    RIGHT_SLEEVE("right_sleeve"),
    LEFT_PANTS_LEG("left_pants_leg"),
    RIGHT_PANTS_LEG("right_pants_leg"),
    HAT("hat");

    private final String id;

    PlayerModelPart(String id) {
        this.id = id;
    }

    public int getMask() {
        return 1 << ordinal();
    }

    public String getId() {
        return id;
    }
}
