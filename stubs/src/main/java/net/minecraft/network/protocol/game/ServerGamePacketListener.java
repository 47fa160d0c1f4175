// Stand-in for Minecraft's ServerGamePacketListener: the server side of the play connection, as packets address it.
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener {
}
