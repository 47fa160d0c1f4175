// Stand-in for Minecraft's StateDefinition.
package net.minecraft.world.level.block.state;

public class StateDefinition<O, S> {
}
