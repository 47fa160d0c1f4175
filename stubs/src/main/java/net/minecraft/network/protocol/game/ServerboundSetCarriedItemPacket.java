// Stand-in for Minecraft's ServerboundSetCarriedItemPacket.
package net.minecraft.network.protocol.game;

public class ServerboundSetCarriedItemPacket {
}
