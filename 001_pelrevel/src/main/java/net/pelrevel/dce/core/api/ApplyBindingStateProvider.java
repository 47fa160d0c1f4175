/*
 * Callback that lists binding states for one entity id as seen by one player; it may throw.
 */
package net.pelrevel.dce.core.api;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface ApplyBindingStateProvider {
    List<ApplyBindingState> snapshot(ServerPlayer player, int entityId) throws Exception;
}
