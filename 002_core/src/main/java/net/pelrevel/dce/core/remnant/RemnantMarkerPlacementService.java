/*
 * Handles the setter item being used on a block face: the marker goes in the block next to the
 * clicked face. Orphans and the target position are cleaned up first. A record already at the
 * marker position or on the anchor face opens that marker instead of placing a new one. After a
 * blocked-target check, a new record is stored and the rotated block is placed, and the record is
 * removed again if placement fails. The new marker is then opened for view or editing, and
 * PlacementResult tells the caller whether to consume the setter.
 */
package net.pelrevel.dce.core.remnant;

import java.util.UUID;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class RemnantMarkerPlacementService {
    /**
     * Stands in for a null clicked position when computing the marker position.
     */
    private static final BlockPos ZERO_BLOCK = new BlockPos(0, 0, 0);

    private RemnantMarkerPlacementService() {
    }

    public static PlacementResult placeFromSetter(UseOnContext context, RemnantMsgPolicy policy, boolean editExisting) {
        if (context == null) {
            return PlacementResult.pass();
        }
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // On the client side, or with a non-server player, this returns PASS so that other
        // handling can proceed.
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return PlacementResult.pass();
        }

        BlockPos anchorPos = context.getClickedPos();
        Direction face = context.getClickedFace();
        // Example: clicking (3,70,-2) on its NORTH face puts the marker at (3,70,-3).
        BlockPos markerPos = relative(anchorPos, face);
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(serverLevel);

        // Both cleanups run before the conflict lookups, so a record removed by cleanup does not
        // block placement.
        RemnantMarkerRemovalService.cleanupOrphans(serverLevel);
        RemnantMarkerRemovalService.cleanupMarkerAt(serverLevel, markerPos);

        // The marker position is checked before the anchor face. Either conflict opens the
        // existing marker and returns CONSUME without consuming the setter.
        RemnantMarkerRecord markerConflict = data.getByMarkerPos(serverLevel.dimension(), markerPos);
        if (markerConflict != null) {
            RemnantMarkerInteractionService.openExisting(serverPlayer, markerConflict, editExisting);
            return PlacementResult.noConsume();
        }

        RemnantMarkerRecord anchorConflict = data.getByAnchorFace(serverLevel.dimension(), anchorPos, face);
        if (anchorConflict != null) {
            RemnantMarkerInteractionService.openExisting(serverPlayer, anchorConflict, editExisting);
            return PlacementResult.noConsume();
        }

        if (!canPlaceAt(context, serverLevel, markerPos, face)) {
            serverPlayer.displayClientMessage(DochiGameEditorText.literal("[system] remnant marker target is blocked."), false);
            return PlacementResult.noConsume();
        }

        // The message file starts empty and the policy is the default; a later saveFromSetter
        // writes the generated message file.
        RemnantMarkerRecord record = new RemnantMarkerRecord(
                UUID.randomUUID(),
                serverLevel.dimension(),
                markerPos,
                anchorPos,
                face,
                serverPlayer.getUUID(),
                serverPlayer.getDisplayName().getString(),
                "",
                "default_policy.json",
                serverLevel.getGameTime()
        );
        // The record is stored before setBlock and is removed again if the block is not placed.
        data.upsert(record);
        // Only UP and DOWN faces get a non-zero rotation, taken from the facing at placement.
        int rotation = RemnantMarkerOrientation.rotationForPlacement(context, serverPlayer, face);
        BlockState markerState = RemnantMsgMarkerBlock.registered().stateForPlacement(face, rotation);
        boolean placed = serverLevel.setBlock(markerPos, markerState, 3);
        if (!placed) {
            data.remove(record.id());
            serverPlayer.displayClientMessage(DochiGameEditorText.literal("[system] remnant marker placement failed."), false);
            return PlacementResult.noConsume();
        }

        // Opens the setter or view screen for the new record, in the same way as the conflict
        // cases above.
        RemnantMarkerInteractionService.openExisting(serverPlayer, record, editExisting);
        return PlacementResult.consumedSetter();
    }

    /**
     * A state passing isAir is accepted at once. Otherwise the context is retargeted at
     * markerPos and the existing state is asked via canBeReplaced. Any RuntimeException counts as
     * blocked.
     */
    private static boolean canPlaceAt(UseOnContext context, ServerLevel level, BlockPos markerPos, Direction face) {
        BlockState state = level.getBlockState(markerPos);
        if (state.isAir()) {
            return true;
        }
        try {
            BlockPlaceContext base = new BlockPlaceContext(context);
            BlockPlaceContext exact = BlockPlaceContext.at(base, markerPos, face == null ? Direction.UP : face);
            return state.canBeReplaced(exact);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private static BlockPos relative(BlockPos pos, Direction face) {
        // Null inputs fall back to the origin and UP, so the origin case yields (0,1,0).
        BlockPos safePos = pos == null ? ZERO_BLOCK : pos;
        Direction safeFace = face == null ? Direction.UP : face;
        return safePos.relative(safeFace);
    }

    /**
     * consumeSetter is true only from consumedSetter(). pass() uses PASS, and the other two
     * use CONSUME.
     */
    public record PlacementResult(boolean consumeSetter, InteractionResult result) {
        /**
         * PASS leaves the interaction to other handlers.
         */
        static PlacementResult pass() {
            return new PlacementResult(false, InteractionResult.PASS);
        }

        static PlacementResult noConsume() {
            return new PlacementResult(false, InteractionResult.CONSUME);
        }

        static PlacementResult consumedSetter() {
            return new PlacementResult(true, InteractionResult.CONSUME);
        }
    }
}
