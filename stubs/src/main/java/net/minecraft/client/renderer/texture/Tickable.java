// Stand-in for Minecraft's Tickable: a texture the texture manager ticks every client tick.
package net.minecraft.client.renderer.texture;

public interface Tickable {
    void tick();
}
