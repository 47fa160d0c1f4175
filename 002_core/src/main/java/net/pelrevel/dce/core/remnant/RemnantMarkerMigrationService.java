package net.pelrevel.dce.core.remnant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Turns legacy RemnantMsgEntity markers into marker blocks with saved records.
 */
public final class RemnantMarkerMigrationService {
    private RemnantMarkerMigrationService() {
    }

    /**
     * Each legacy entity counts once, as either migrated or skipped. A null requester or server
     * gives 0/0.
     */
    public static Result migrateAll(class_3222 requester) {
        if (requester == null || requester.field_13995 == null) {
            return new Result(0, 0);
        }
        int migrated = 0;
        int skipped = 0;
        for (class_3218 level : requester.field_13995.method_3738()) {
            // Entities are collected before any migration, so the changes migrateOne makes do not
            // happen while method_27909 is being iterated.
            List<RemnantMsgEntity> legacyMarkers = new ArrayList<>();
            for (class_1297 entity : level.method_27909()) {
                if (entity instanceof RemnantMsgEntity remnant) {
                    legacyMarkers.add(remnant);
                }
            }
            for (RemnantMsgEntity entity : legacyMarkers) {
                if (migrateOne(level, entity)) {
                    migrated++;
                } else {
                    skipped++;
                }
            }
        }
        return new Result(migrated, skipped);
    }

    /**
     * The entity is skipped and left in place if the anchor or marker position fails its state
     * check, or if a record already holds the marker position or the anchor face. A null face
     * defaults to field_11036.
     */
    private static boolean migrateOne(class_3218 level, RemnantMsgEntity entity) {
        if (level == null || entity == null) {
            return false;
        }
        class_2338 anchorPos = entity.getAnchorPos();
        class_2350 face = entity.getAttachFace() == null ? class_2350.field_11036 : entity.getAttachFace();
        class_2338 markerPos = relative(anchorPos, face);
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(level);
        if (level.method_8320(anchorPos).method_26215()) {
            return false;
        }
        if (!level.method_8320(markerPos).method_26215()) {
            return false;
        }
        if (data.getByMarkerPos(level.method_27983(), markerPos) != null || data.getByAnchorFace(level.method_27983(), anchorPos, face) != null) {
            return false;
        }

        String policyFile = entity.getPolicyFile().isBlank() ? "default_policy.json" : entity.getPolicyFile();
        String messageFile = entity.getMessageFile();
        // A legacy entity with no message file gets one generated from its own id, which is also
        // the new record id.
        if (messageFile == null || messageFile.isBlank()) {
            try {
                messageFile = RemnantMarkerInteractionService.materializeMessage(entity.method_5667(), entity.getMessage(), RemnantMsgPolicyCache.load(policyFile));
            } catch (IOException exception) {
                return false;
            }
        }
        // The owner id is null because only the name is taken from the entity. createdGameTime is
        // the migration time.
        RemnantMarkerRecord record = new RemnantMarkerRecord(
                entity.method_5667(),
                level.method_27983(),
                markerPos,
                anchorPos,
                face,
                null,
                entity.getOwnerName(),
                messageFile,
                policyFile,
                level.method_8510()
        );
        // If placement fails, the record is removed again, so no record is left without its block.
        // Migrated markers always get rotation 0.
        data.upsert(record);
        boolean placed = level.method_8652(markerPos, RemnantMsgMarkerBlock.registered().stateForPlacement(face, 0), 3);
        if (!placed) {
            data.remove(record.id());
            return false;
        }
        entity.method_31472();
        return true;
    }

    /**
     * A null pos yields the origin itself, not offset, unlike the placement service's relative.
     */
    private static class_2338 relative(class_2338 pos, class_2350 face) {
        if (pos == null) {
            return new class_2338(0, 0, 0);
        }
        class_2350 safeFace = face == null ? class_2350.field_11036 : face;
        return pos.method_10093(safeFace);
    }

    public record Result(int migrated, int skipped) {
    }
}
