// Stand-in for Minecraft's Packet: a vanilla packet that a listener handles.
package net.minecraft.network.protocol;

public interface Packet<T> {
    default void handle(T listener) {
    }
}
