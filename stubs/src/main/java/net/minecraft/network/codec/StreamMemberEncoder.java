// Stand-in for Minecraft's StreamMemberEncoder: a value's own write(buffer) method as an encoder.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
