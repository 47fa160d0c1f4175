/*
 * Checks a selected block region for presentation use, reporting progress and limits to the
 * selection screen. The scan is spread over calls to inspect: it restarts whenever a corner
 * changes, pauses while dragging, and each call examines at most 16,384 positions or about 2
 * milliseconds' worth. Regions with an edge over 128 blocks, unloaded chunks, more than 32,768
 * solid blocks or more than 512 distinct block states end with a warning, as does a region with no
 * qualifying blocks.
 */
package net.pelrevel.cobblenpc.client;

import java.util.HashSet;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

final class PresentationRegionValidation implements WorldRegionSelection.Validator {
  private BlockPos checkedFirst, checkedSecond;
  private int cursor, total, blocks;
  private final HashSet<BlockState> states = new HashSet<>();
  private String warning = "";
  private boolean complete;

  @Override
  public WorldRegionSelection.Validation inspect(ClientLevel world, BlockPos first,
      BlockPos second, boolean dragging) {
    scan(world, first, second, dragging);
    // The status shows the warning if any, else ready, else the scan percentage; cursor 500 of
    // total 2000 gives 25.
    return new WorldRegionSelection.Validation(complete, warning,
        !warning.isEmpty() ? tr("warn." + warning)
            : complete ? tr("ready")
                : tr("checking", total == 0 ? 0 : cursor * 100 / total),
        List.of(tr("panel_blocks", blocks, 32768),
            tr("panel_states", states.size(), 512)));
  }

  private static int coordinate(BlockPos pos, int axis) {
    return axis == 0 ? pos.getX() : axis == 1 ? pos.getY() : pos.getZ();
  }

  private static String tr(String key, Object... args) {
    return Component.translatable("screen.cobble_npc.presentation.region." + key, args).getString();
  }

  private void scan(ClientLevel world, BlockPos first, BlockPos second, boolean dragging) {
    if (first == null || second == null) return;
    if (!first.equals(checkedFirst) || !second.equals(checkedSecond)) {
      checkedFirst = first; checkedSecond = second; blocks = cursor = 0; states.clear();
      complete = false; warning = ""; total = 0;
      for (int i = 0; i < 3; i++) {
        // Distances are taken in long so extreme coordinates cannot overflow before the 128-block
        // edge check.
        if (Math.abs((long) coordinate(first, i) - coordinate(second, i)) + 1L
            > 128L) {
          warning = "edge"; complete = true; return;
        }
      }
      // Each edge is at most 128 here, so the volume of up to 2,097,152 fits in an int.
      total = (int) ((long) (Math.abs(first.getX() - second.getX()) + 1)
          * (Math.abs(first.getY() - second.getY()) + 1)
          * (Math.abs(first.getZ() - second.getZ()) + 1));
    }
    if (complete || dragging) return;
    int sx = Math.abs(first.getX() - second.getX()) + 1;
    int sy = Math.abs(first.getY() - second.getY()) + 1;
    var origin = new BlockPos(Math.min(first.getX(), second.getX()),
        Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
    long deadline = System.nanoTime() + 2_000_000L;
    for (int steps = 0; cursor < total && steps++ < 16_384
        && System.nanoTime() < deadline; ) {
      // The cursor walks x fastest, then y, then z; with sx 4 and sy 3, cursor 17 is offset (1, 1,
      // 1).
      var pos = origin.offset(cursor % sx, cursor / sx % sy, cursor / (sx * sy));
      cursor++;
      if (!world.hasChunkAt(pos) || world.isOutsideBuildHeight(pos)) {
        warning = "unloaded"; break;
      }
      var state = world.getBlockState(pos);
      // Air and block-entity blocks are skipped and do not count towards either limit.
      if (state.isAir() || state.hasBlockEntity()) continue;
      blocks++; states.add(state);
      if (blocks > 32768) { warning = "blocks"; break; }
      if (states.size() > 512) { warning = "states"; break; }
    }
    complete = cursor >= total || !warning.isEmpty();
    // A finished scan that found no countable blocks is flagged as empty.
    if (complete && warning.isEmpty() && blocks == 0) warning = "empty";
  }
}
