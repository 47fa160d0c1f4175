/*
 * Removes markers on the server and keeps them consistent with the world. Every path reads
 * RemnantMarkerSavedData for the level, deletes the record, asks RemnantMarkerAppearanceService to
 * remove its visual, and optionally removes the marker block. The two cleanup methods delete a
 * record whose marker block is gone or whose anchor block is air. A record that passes is handed
 * to ensure, and the result is written back with upsert only when ensure returns a different
 * instance. A null level or key makes each method return null or do nothing.
 */
package net.pelrevel.dce.core.remnant;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.level.ServerLevel;

public final class RemnantMarkerRemovalService {
    private RemnantMarkerRemovalService() {
    }

    /**
     * Returns the removed record, or null when no record had this id; the visual and the block are
     * touched only when a record existed.
     */
    public static RemnantMarkerRecord remove(ServerLevel level, UUID id, boolean removeMarkerBlock) {
        if (level == null || id == null) {
            return null;
        }
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(level);
        RemnantMarkerRecord removed = data.remove(id);
        if (removed != null) {
            RemnantMarkerAppearanceService.removeVisual(level, removed);
            if (removeMarkerBlock) {
                removeMarkerBlock(level, removed.markerPos());
            }
        }
        return removed;
    }

    public static RemnantMarkerRecord removeByMarkerPos(ServerLevel level, BlockPos markerPos, boolean removeMarkerBlock) {
        if (level == null || markerPos == null) {
            return null;
        }
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(level);
        RemnantMarkerRecord removed = data.removeByMarkerPos(level.dimension(), markerPos);
        if (removed != null) {
            RemnantMarkerAppearanceService.removeVisual(level, removed);
            if (removeMarkerBlock) {
                removeMarkerBlock(level, markerPos);
            }
        }
        return removed;
    }

    /**
     * There are three cases. With no record, any marker block still at the position is removed. A
     * stale record is deleted along with its visual and block. A valid record is passed to ensure.
     */
    public static void cleanupMarkerAt(ServerLevel level, BlockPos markerPos) {
        if (level == null || markerPos == null) {
            return;
        }
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(level);
        RemnantMarkerRecord record = data.getByMarkerPos(level.dimension(), markerPos);
        if (record == null) {
            removeMarkerBlock(level, markerPos);
        } else if (!isMarkerBlock(level, markerPos) || anchorInvalid(level, record)) {
            data.remove(record.id());
            RemnantMarkerAppearanceService.removeVisual(level, record);
            removeMarkerBlock(level, markerPos);
        } else {
            RemnantMarkerRecord ensured = RemnantMarkerAppearanceService.ensure(level, record);
            // This is a reference comparison, so when ensure returns the same instance no upsert
            // happens, and the revision and dirty flag stay unchanged.
            if (ensured != record) {
                data.upsert(ensured);
            }
        }
    }

    public static void cleanupOrphans(ServerLevel level) {
        if (level == null) {
            return;
        }
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(level);
        // The loop walks a copy because remove and upsert rebuild the index that recordsIn reads
        // from.
        for (RemnantMarkerRecord record : List.copyOf(data.recordsIn(level.dimension()))) {
            if (record == null || !isMarkerBlock(level, record.markerPos()) || anchorInvalid(level, record)) {
                if (record != null) {
                    data.remove(record.id());
                    RemnantMarkerAppearanceService.removeVisual(level, record);
                    removeMarkerBlock(level, record.markerPos());
                }
            } else {
                RemnantMarkerRecord ensured = RemnantMarkerAppearanceService.ensure(level, record);
                if (ensured != record) {
                    data.upsert(ensured);
                }
            }
        }
    }

    /**
     * Returns false for a null level or position, so removeMarkerBlock then does nothing.
     */
    public static boolean isMarkerBlock(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        return RemnantMsgMarkerBlock.isMarker(state);
    }

    /**
     * A null level, record or anchor counts as invalid, which makes the cleanup methods delete the
     * record.
     */
    public static boolean anchorInvalid(ServerLevel level, RemnantMarkerRecord record) {
        if (level == null || record == null || record.anchorPos() == null) {
            return true;
        }
        BlockState anchor = level.getBlockState(record.anchorPos());
        // The anchor is invalid when isAir is true for its block state.
        return anchor.isAir();
    }

    /**
     * The block is removed only while it is still a marker, so a different block placed at the
     * position is left alone.
     */
    private static void removeMarkerBlock(ServerLevel level, BlockPos pos) {
        if (level != null && pos != null && isMarkerBlock(level, pos)) {
            level.removeBlock(pos, false);
        }
    }
}
