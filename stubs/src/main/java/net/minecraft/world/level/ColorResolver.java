// Stand-in for Minecraft's ColorResolver.
package net.minecraft.world.level;

public interface ColorResolver {
}
