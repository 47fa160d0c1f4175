// Stand-in for Minecraft's ClientboundStopSoundPacket: stop a sound by id and/or source; null means any.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Handling does nothing here; Minecraft's packet calls the listener's stop-sound handler.
 */
public class ClientboundStopSoundPacket implements Packet<ClientGamePacketListener> {
    private final ResourceLocation name;
    private final SoundSource source;

    public ClientboundStopSoundPacket(ResourceLocation name, SoundSource source) {
        this.name = name;
        this.source = source;
    }

    public ResourceLocation getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ClientboundStopSoundPacket[name=" + name + ", source=" + source + "]";
    }
}
