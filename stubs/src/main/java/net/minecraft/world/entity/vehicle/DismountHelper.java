// Stand-in for Minecraft's DismountHelper.
package net.minecraft.world.entity.vehicle;

public final class DismountHelper {
}
