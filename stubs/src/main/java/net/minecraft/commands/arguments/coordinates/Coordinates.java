// Stand-in for Minecraft's Coordinates.
package net.minecraft.commands.arguments.coordinates;

public interface Coordinates {
}
