/*
 * Defines an empty client-to-server packet asking the server to mount the sender through the
 * keybind path. register adds its type through registerOptional and schedules
 * CobblebikeItems.mountFromKey for each receipt.
 */
package net.pelrevel.cobblenpc.bike;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Keybind request; the server decides whether and how the player mounts a bike. */
public enum CobblebikeMountPayload implements CustomPacketPayload {
    INSTANCE;

    public static final Type<CobblebikeMountPayload> ID = new Type<>(CobbleNpcMod.id("cobblebike_mount"));
    /**
     * The unit codec writes no bytes and always decodes to INSTANCE.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, CobblebikeMountPayload> CODEC = StreamCodec.unit(INSTANCE);

    static void register() {
        PayloadTypeRegistry.playC2S().registerOptional(ID, CODEC);
        // execute moves the mount onto the server thread, since mountFromKey reads and changes
        // world state.
        ServerPlayNetworking.registerGlobalReceiver(ID, (payload, context) ->
                context.server().execute(() -> CobblebikeItems.mountFromKey(context.player())));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
