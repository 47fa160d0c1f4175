/*
 * Starts a world region selection with a new presentation validator per selection, handing the
 * chosen corners to the callback.
 */
package net.pelrevel.cobblenpc.client;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;

public final class PresentationRegionSelection {
  public static void begin(Screen owner, BlockPos first, BlockPos second,
      BiConsumer<BlockPos, BlockPos> callback) {
    WorldRegionSelection.begin(owner, first, second, new PresentationRegionValidation(), callback);
  }
}
