package net.pelrevel.dce.core.remnant;

import java.util.UUID;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Places a new marker from the setter item, or opens the marker already occupying the target.
 */
public final class RemnantMarkerPlacementService {
    private static final class_2338 ZERO_BLOCK = new class_2338(0, 0, 0);

    private RemnantMarkerPlacementService() {
    }

    /**
     * A null context or a non-server level/player returns pass. Both cleanups run before the
     * conflict lookups, so those lookups see whatever the cleanups leave. A conflict on either the
     * marker position or the anchor face opens that marker and does not consume the setter.
     */
    public static PlacementResult placeFromSetter(class_1838 context, RemnantMsgPolicy policy, boolean editExisting) {
        if (context == null) {
            return PlacementResult.pass();
        }
        class_1937 level = context.method_8045();
        class_1657 player = context.method_8036();
        if (!(level instanceof class_3218 serverLevel) || !(player instanceof class_3222 serverPlayer)) {
            return PlacementResult.pass();
        }

        class_2338 anchorPos = context.method_8037();
        class_2350 face = context.method_8038();
        class_2338 markerPos = relative(anchorPos, face);
        RemnantMarkerSavedData data = RemnantMarkerSavedData.get(serverLevel);

        RemnantMarkerRemovalService.cleanupOrphans(serverLevel);
        RemnantMarkerRemovalService.cleanupMarkerAt(serverLevel, markerPos);

        RemnantMarkerRecord markerConflict = data.getByMarkerPos(serverLevel.method_27983(), markerPos);
        if (markerConflict != null) {
            RemnantMarkerInteractionService.openExisting(serverPlayer, markerConflict, editExisting);
            return PlacementResult.noConsume();
        }

        RemnantMarkerRecord anchorConflict = data.getByAnchorFace(serverLevel.method_27983(), anchorPos, face);
        if (anchorConflict != null) {
            RemnantMarkerInteractionService.openExisting(serverPlayer, anchorConflict, editExisting);
            return PlacementResult.noConsume();
        }

        if (!canPlaceAt(context, serverLevel, markerPos, face)) {
            serverPlayer.method_7353(DochiGameEditorText.literal("[system] remnant marker target is blocked."), false);
            return PlacementResult.noConsume();
        }

        RemnantMarkerRecord record = new RemnantMarkerRecord(
                UUID.randomUUID(),
                serverLevel.method_27983(),
                markerPos,
                anchorPos,
                face,
                serverPlayer.method_5667(),
                serverPlayer.method_5476().getString(),
                "",
                "default_policy.json",
                serverLevel.method_8510()
        );
        // The record is saved before placement and removed if placement fails. Only a successful
        // placement consumes the setter.
        data.upsert(record);
        int rotation = RemnantMarkerOrientation.rotationForPlacement(context, serverPlayer, face);
        class_2680 markerState = RemnantMsgMarkerBlock.registered().stateForPlacement(face, rotation);
        boolean placed = serverLevel.method_8652(markerPos, markerState, 3);
        if (!placed) {
            data.remove(record.id());
            serverPlayer.method_7353(DochiGameEditorText.literal("[system] remnant marker placement failed."), false);
            return PlacementResult.noConsume();
        }

        RemnantMarkerInteractionService.openExisting(serverPlayer, record, editExisting);
        return PlacementResult.consumedSetter();
    }

    /**
     * A state passing method_26215 is accepted at once. Otherwise the context is retargeted at
     * markerPos and the existing state is asked via method_26166. Any RuntimeException counts as
     * blocked.
     */
    private static boolean canPlaceAt(class_1838 context, class_3218 level, class_2338 markerPos, class_2350 face) {
        class_2680 state = level.method_8320(markerPos);
        if (state.method_26215()) {
            return true;
        }
        try {
            class_1750 base = new class_1750(context);
            class_1750 exact = class_1750.method_16355(base, markerPos, face == null ? class_2350.field_11036 : face);
            return state.method_26166(exact);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private static class_2338 relative(class_2338 pos, class_2350 face) {
        // A null pos offsets from ZERO_BLOCK, unlike the migration service, which returns the
        // origin unoffset.
        class_2338 safePos = pos == null ? ZERO_BLOCK : pos;
        class_2350 safeFace = face == null ? class_2350.field_11036 : face;
        return safePos.method_10093(safeFace);
    }

    /**
     * consumeSetter is true only from consumedSetter(). pass() uses field_5811, and the other two
     * use field_21466.
     */
    public record PlacementResult(boolean consumeSetter, class_1269 result) {
        static PlacementResult pass() {
            return new PlacementResult(false, class_1269.field_5811);
        }

        static PlacementResult noConsume() {
            return new PlacementResult(false, class_1269.field_21466);
        }

        static PlacementResult consumedSetter() {
            return new PlacementResult(true, class_1269.field_21466);
        }
    }
}
