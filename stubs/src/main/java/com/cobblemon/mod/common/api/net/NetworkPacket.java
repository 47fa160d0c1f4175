// Stand-in for Cobblemon's NetworkPacket: a packet for a client; the stand-in has no Cobblemon client link.
package com.cobblemon.mod.common.api.net;

import net.minecraft.server.level.ServerPlayer;

public interface NetworkPacket<T extends NetworkPacket<T>> {
    /** Cobblemon's own channel is not rebuilt, so the packet goes nowhere. */
    default void sendToPlayer(ServerPlayer player) {
    }
}
