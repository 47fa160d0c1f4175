// Stand-in for Minecraft's ServerboundSetCarriedItemPacket: the client's selected hotbar slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Handling does nothing; Minecraft calls the listener's carried-item handler.
 */
public class ServerboundSetCarriedItemPacket implements Packet<ServerGamePacketListener> {
    private final int slot;

    public ServerboundSetCarriedItemPacket(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }

    @Override
    public String toString() {
        return "ServerboundSetCarriedItemPacket[slot=" + slot + "]";
    }
}
