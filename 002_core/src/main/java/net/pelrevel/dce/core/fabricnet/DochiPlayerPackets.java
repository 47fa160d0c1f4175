/*
 * Binds a server player as a packet target: PLAYER.with calls the supplier once, at binding time,
 * and wraps the result in a PlayerTarget; a null supplier or a null player throws
 * NullPointerException.
 */
package net.pelrevel.dce.core.fabricnet;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/**
 * 玩家分发对象；此类仅提供目标绑定，不提供发送能力。
 */
public final class DochiPlayerPackets {
    public static final PlayerDistributor PLAYER = new PlayerDistributor();

    private DochiPlayerPackets() {}

    public static final class PlayerDistributor {
        public PlayerTarget with(Supplier<ServerPlayer> supplier) {
            Objects.requireNonNull(supplier, "supplier");
            return new PlayerTarget(Objects.requireNonNull(supplier.get(), "player"));
        }
    }

    /**
     * 绑定的玩家目标。
     */
    public record PlayerTarget(ServerPlayer player) {
        public PlayerTarget {
            Objects.requireNonNull(player, "player");
        }
    }
}
