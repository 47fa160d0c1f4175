/*
 * Converts entity-based remnant markers in every level of the requester's server into block
 * markers with saved records. For each entity it places the marker next to the anchor face, checks
 * both blocks and any existing records, and makes sure a message file exists, generating one from
 * the entity's inline message if needed. It then stores the record and places the block,
 * discarding the entity only once the block is placed. If placement fails, the record is removed
 * again, so the entity stays and no record is left behind. Result counts migrated and skipped
 * entities across all levels.
 */
package net.pelrevel.dce.core.remnant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class RemnantMarkerMigrationService {
    private RemnantMarkerMigrationService() {
    }

    public static Result migrateAll(ServerPlayer requester) {
        // With no requester or server, nothing is touched and both counts are zero.
        if (requester == null || requester.server == null) {
            return new Result(0, 0);
        }
        int migrated = 0;
        int skipped = 0;
        for (ServerLevel level : requester.server.getAllLevels()) {
            // Entities are collected before any migration, so the changes migrateOne makes do not
            // happen while getAllEntities is being iterated.
            List<RemnantMsgEntity> legacyMarkers = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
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
     * defaults to UP.
     */
    private static boolean migrateOne(ServerLevel level, RemnantMsgEntity entity) {
        if (level == null || entity == null) {
            return false;
        }
        BlockPos anchorPos = entity.getAnchorPos();
        Direction face = entity.getAttachFace() == null ? Direction.UP : entity.getAttachFace();
        // Example: anchor (10,64,5) with face UP gives marker (10,65,5).
        BlockPos markerPos = relative(anchorPos, face);
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(level);
        if (level.getBlockState(anchorPos).isAir()) {
            return false;
        }
        if (!level.getBlockState(markerPos).isAir()) {
            return false;
        }
        if (data.getByMarkerPos(level.dimension(), markerPos) != null || data.getByAnchorFace(level.dimension(), anchorPos, face) != null) {
            return false;
        }

        String policyFile = entity.getPolicyFile().isBlank() ? "default_policy.json" : entity.getPolicyFile();
        String messageFile = entity.getMessageFile();
        // An existing message file is kept as it is. Otherwise the inline message is written to a
        // file named from the entity UUID, with its length limited by the entity's policy.
        if (messageFile == null || messageFile.isBlank()) {
            try {
                messageFile = RemnantMarkerInteractionService.materializeMessage(entity.getUUID(), entity.getMessage(), RemnantMsgPolicyCache.load(policyFile));
            } catch (IOException exception) {
                // A failed write counts as skipped before any record is stored.
                return false;
            }
        }
        // The entity UUID becomes the record id, matching the generated file name. The owner UUID
        // is null, only the owner name carries over, and the creation time is the migration time.
        RemnantMarkerRecord record = new RemnantMarkerRecord(
                entity.getUUID(),
                level.dimension(),
                markerPos,
                anchorPos,
                face,
                null,
                entity.getOwnerName(),
                messageFile,
                policyFile,
                level.getGameTime()
        );
        // The record is stored before the block is placed; the rollback below removes it if
        // placement fails.
        data.upsert(record);
        // Migrated markers always get rotation 0. Flag 3 updates neighbours and sends the change
        // to clients.
        boolean placed = level.setBlock(markerPos, RemnantMsgMarkerBlock.registered().stateForPlacement(face, 0), 3);
        if (!placed) {
            data.remove(record.id());
            return false;
        }
        // The entity is discarded only after both the record and the block exist.
        entity.discard();
        return true;
    }

    private static BlockPos relative(BlockPos pos, Direction face) {
        if (pos == null) {
            // A null position yields the origin itself, not an offset from it.
            return new BlockPos(0, 0, 0);
        }
        Direction safeFace = face == null ? Direction.UP : face;
        return pos.relative(safeFace);
    }

    public record Result(int migrated, int skipped) {
    }
}
