// Stand-in for Minecraft's EntitySelector.
package net.minecraft.commands.arguments.selector;

public class EntitySelector {
}
