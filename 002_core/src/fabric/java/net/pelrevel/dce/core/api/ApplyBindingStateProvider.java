/*
 * Callback that lists apply-binding states for a viewer and an entity id, and may throw.
 */
package net.pelrevel.dce.core.api;

import java.util.List;

import net.minecraft.class_3222;

@FunctionalInterface
public interface ApplyBindingStateProvider {
    List<ApplyBindingState> snapshot(class_3222 viewer, int entityId) throws Exception;
}
