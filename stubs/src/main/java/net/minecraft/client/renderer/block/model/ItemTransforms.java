// Stand-in for Minecraft's ItemTransforms: the per-display-context transforms of an item model.
package net.minecraft.client.renderer.block.model;

public class ItemTransforms {
}
