// Stand-in for Minecraft's Unbreakable: marks an item as taking no damage.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {
}
