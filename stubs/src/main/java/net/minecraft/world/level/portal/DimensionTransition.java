// Stand-in for Minecraft's DimensionTransition.
package net.minecraft.world.level.portal;

public class DimensionTransition {
}
