/*
 * Exposes one shared DirectionalRegistry per direction whose methods forward to
 * NeoForgeNetwork.declare with the stored direction flag, register as required and
 * registerOptional as optional. Calls must come before the payload registration event seals
 * NeoForgeNetwork, and redeclaring a type with a different direction, flag or codec throws.
 */
package net.pelrevel.cobblenpc.platform.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Small typed facade for declaring payload types per direction. */
public final class PayloadTypeRegistry {
    private static final DirectionalRegistry C2S = new DirectionalRegistry(true);
    private static final DirectionalRegistry S2C = new DirectionalRegistry(false);

    private PayloadTypeRegistry() {
    }

    public static DirectionalRegistry playC2S() {
        return C2S;
    }

    public static DirectionalRegistry playS2C() {
        return S2C;
    }

    public static final class DirectionalRegistry {
        /**
         * True for client-to-server payloads, which also need a serverReceiver before
         * registration.
         */
        private final boolean serverbound;

        private DirectionalRegistry(boolean serverbound) {
            this.serverbound = serverbound;
        }

        public <T extends CustomPacketPayload> void register(
                CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            NeoForgeNetwork.declare(type, codec, serverbound, false);
        }

        public <T extends CustomPacketPayload> void registerOptional(
                CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            NeoForgeNetwork.declare(type, codec, serverbound, true);
        }
    }
}
