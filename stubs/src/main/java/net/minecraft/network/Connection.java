// Stand-in for Minecraft's Connection: one end of a network connection, open until disconnected with a reason.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;
    private boolean connected = true;
    private Component disconnectedReason;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public void disconnect(Component reason) {
        connected = false;
        disconnectedReason = reason;
    }
}
