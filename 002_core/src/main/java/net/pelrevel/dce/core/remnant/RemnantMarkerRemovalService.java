package net.pelrevel.dce.core.remnant;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/**
 * Keeps saved records, their visual entities and their marker blocks in step. Null arguments make
 * every method a no-op.
 */
public final class RemnantMarkerRemovalService {
    private RemnantMarkerRemovalService() {
    }

    public static RemnantMarkerRecord remove(class_3218 level, UUID id, boolean removeMarkerBlock) {
        if (level == null || id == null) {
            return null;
        }
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(level);
        RemnantMarkerRecord removed = data.remove(id);
        if (removed != null) {
            // The visual is removed only when a record actually existed. Removing the block is
            // left to the caller.
            RemnantMarkerAppearanceService.removeVisual(level, removed);
            if (removeMarkerBlock) {
                removeMarkerBlock(level, removed.markerPos());
            }
        }
        return removed;
    }

    public static RemnantMarkerRecord removeByMarkerPos(class_3218 level, class_2338 markerPos, boolean removeMarkerBlock) {
        if (level == null || markerPos == null) {
            return null;
        }
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(level);
        RemnantMarkerRecord removed = data.removeByMarkerPos(level.method_27983(), markerPos);
        if (removed != null) {
            RemnantMarkerAppearanceService.removeVisual(level, removed);
            if (removeMarkerBlock) {
                removeMarkerBlock(level, markerPos);
            }
        }
        return removed;
    }

    public static void cleanupMarkerAt(class_3218 level, class_2338 markerPos) {
        if (level == null || markerPos == null) {
            return;
        }
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(level);
        // There are three outcomes. With no record, a stray marker block is cleared. If the block
        // is gone or the anchor is invalid, the record, its visual and its block are all dropped.
        // Otherwise the visual is ensured.
        RemnantMarkerRecord record = data.getByMarkerPos(level.method_27983(), markerPos);
        if (record == null) {
            removeMarkerBlock(level, markerPos);
        } else if (!isMarkerBlock(level, markerPos) || anchorInvalid(level, record)) {
            data.remove(record.id());
            RemnantMarkerAppearanceService.removeVisual(level, record);
            removeMarkerBlock(level, markerPos);
        } else {
            RemnantMarkerRecord ensured = RemnantMarkerAppearanceService.ensure(level, record);
            // Comparison by identity: the record is written back only when ensure returned a new
            // instance, so an unchanged marker does not bump the revision.
            if (ensured != record) {
                data.upsert(ensured);
            }
        }
    }

    public static void cleanupOrphans(class_3218 level) {
        if (level == null) {
            return;
        }
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(level);
        // Iterates a snapshot, because data.remove changes the records during the loop.
        for (RemnantMarkerRecord record : List.copyOf(data.recordsIn(level.method_27983()))) {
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

    public static boolean isMarkerBlock(class_3218 level, class_2338 pos) {
        if (level == null || pos == null) {
            return false;
        }
        class_2680 state = level.method_8320(pos);
        return RemnantMsgMarkerBlock.isMarker(state);
    }

    public static boolean anchorInvalid(class_3218 level, RemnantMarkerRecord record) {
        if (level == null || record == null || record.anchorPos() == null) {
            // A null level, record or anchorPos counts as invalid, which leads callers to delete
            // the marker.
            return true;
        }
        class_2680 anchor = level.method_8320(record.anchorPos());
        // The anchor is invalid when method_26215 is true for its block state.
        return anchor.method_26215();
    }

    private static void removeMarkerBlock(class_3218 level, class_2338 pos) {
        // Clears the position only while it holds a marker block, so other blocks placed there are
        // left alone.
        if (level != null && pos != null && isMarkerBlock(level, pos)) {
            level.method_8650(pos, false);
        }
    }
}
