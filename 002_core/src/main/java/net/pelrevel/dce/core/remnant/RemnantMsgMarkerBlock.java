package net.pelrevel.dce.core.remnant;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2753;
import net.minecraft.class_2758;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_7923;
import net.minecraft.class_9062;

public final class RemnantMsgMarkerBlock extends class_2248 {
    public static final class_2960 ID = class_2960.method_60655("cobble_npc_core", "remnant_msg_marker");
    public static final class_2753 FACING = class_2741.field_12525;
    /**
     * Holds 0 to 3. Values always pass through RemnantMarkerOrientation.normalize before they are
     * stored.
     */
    public static final class_2758 ROTATION = class_2758.method_11867("rotation", 0, 3);
    public static final class_2746 CUSTOM_MODEL = class_2746.method_11825("custom_model");

    /**
     * Each shape is a 14x14 plate, one sixteenth thick and inset one pixel, on the block side
     * opposite FACING. For example, field_11036 spans y 0 to 1 and field_11033 spans y 15 to 16.
     */
    private static final class_265 SHAPE_UP = class_2248.method_9541(1.0, 0.0, 1.0, 15.0, 1.0, 15.0);
    private static final class_265 SHAPE_DOWN = class_2248.method_9541(1.0, 15.0, 1.0, 15.0, 16.0, 15.0);
    private static final class_265 SHAPE_NORTH = class_2248.method_9541(1.0, 1.0, 15.0, 15.0, 15.0, 16.0);
    private static final class_265 SHAPE_SOUTH = class_2248.method_9541(1.0, 1.0, 0.0, 15.0, 15.0, 1.0);
    private static final class_265 SHAPE_EAST = class_2248.method_9541(0.0, 1.0, 1.0, 1.0, 15.0, 15.0);
    private static final class_265 SHAPE_WEST = class_2248.method_9541(15.0, 1.0, 1.0, 16.0, 15.0, 15.0);

    public RemnantMsgMarkerBlock() {
        super(class_4970.class_2251.method_9637()
                .method_9634()
                .method_22488()
                .method_9632(0.2F));
        // Default state: field_11036, rotation 0, CUSTOM_MODEL false.
        method_9590(stateForPlacement(class_2350.field_11036, 0));
    }

    public class_2680 stateForFace(class_2350 face) {
        return stateForPlacement(face, 0);
    }

    /**
     * CUSTOM_MODEL always starts false here. withCustomModel is the only place shown that sets it.
     */
    public class_2680 stateForPlacement(class_2350 face, int rotation) {
        return method_9564()
                .method_11657(FACING, safeFace(face))
                .method_11657(ROTATION, RemnantMarkerOrientation.normalize(rotation))
                .method_11657(CUSTOM_MODEL, false);
    }

    public static class_2680 withCustomModel(class_2680 state, boolean customModel) {
        // A null state, or one without CUSTOM_MODEL, is returned unchanged.
        return state == null || !state.method_28498(CUSTOM_MODEL) ? state : state.method_11657(CUSTOM_MODEL, customModel);
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // A null context falls back to field_11036 and field_11035.
        class_2350 face = context == null ? class_2350.field_11036 : context.method_8038();
        class_2350 horizontal = context == null ? class_2350.field_11035 : context.method_8042();
        int rotation = RemnantMarkerOrientation.rotationFor(face, horizontal);
        return stateForPlacement(face, rotation);
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING, ROTATION, CUSTOM_MODEL);
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 getter, class_2338 pos, class_3726 context) {
        // A state without FACING gets SHAPE_UP.
        return shapeFor(state != null && state.method_28498(FACING) ? state.method_11654(FACING) : class_2350.field_11036);
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hit) {
        return interact(level, pos, player, class_1268.field_5808);
    }

    @Override
    protected class_9062 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        return asItemResult(interact(level, pos, player, hand));
    }

    private static class_1269 interact(class_1937 level, class_2338 pos, class_1657 player, class_1268 hand) {
        // Only a class_3218 level with a class_3222 player reaches the service. Everything else
        // returns field_5812 without acting.
        if (level.field_9236 || !(level instanceof class_3218 serverLevel) || !(player instanceof class_3222 serverPlayer)) {
            return class_1269.field_5812;
        }
        return RemnantMarkerInteractionService.use(serverLevel, pos, serverPlayer, hand);
    }

    private static class_9062 asItemResult(class_1269 result) {
        return switch (result == null ? class_1269.field_5811 : result) {
            // Both success kinds map to field_47728. A null result is handled as field_5811.
            case field_5812, field_51370 -> class_9062.field_47728;
            case field_21466 -> class_9062.field_47729;
            case field_33562 -> class_9062.field_47730;
            case field_5814 -> class_9062.field_47733;
            case field_5811 -> class_9062.field_47731;
        };
    }

    @Override
    protected void method_9612(class_2680 state, class_1937 level, class_2338 pos, class_2248 block, class_2338 fromPos, boolean movedByPiston) {
        // Every neighbor update where field_9236 is false asks the service to clean up this
        // position before the superclass handling.
        if (!level.field_9236 && level instanceof class_3218 serverLevel) {
            RemnantMarkerRemovalService.cleanupMarkerAt(serverLevel, pos);
        }
        super.method_9612(state, level, pos, block, fromPos, movedByPiston);
    }

    @Override
    protected void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean movedByPiston) {
        // This is skipped when the new state is this block, so changing only FACING, ROTATION or
        // CUSTOM_MODEL never calls removeByMarkerPos. A null newState is skipped too.
        if (!level.field_9236 && level instanceof class_3218 serverLevel && newState != null && newState.method_26204() != this) {
            RemnantMarkerRemovalService.removeByMarkerPos(serverLevel, pos, false);
        }
        super.method_9536(state, level, pos, newState, movedByPiston);
    }

    private static class_2350 safeFace(class_2350 face) {
        return face == null ? class_2350.field_11036 : face;
    }

    private static class_265 shapeFor(class_2350 face) {
        return switch (safeFace(face)) {
            case field_11033 -> SHAPE_DOWN;
            case field_11036 -> SHAPE_UP;
            case field_11043 -> SHAPE_NORTH;
            case field_11035 -> SHAPE_SOUTH;
            case field_11034 -> SHAPE_EAST;
            case field_11039 -> SHAPE_WEST;
        };
    }

    public static RemnantMsgMarkerBlock registered() {
        // Throws IllegalStateException unless the entry under ID is an instance of this class.
        class_2248 block = (class_2248)class_7923.field_41175.method_10223(ID);
        if (block instanceof RemnantMsgMarkerBlock marker) {
            return marker;
        }
        throw new IllegalStateException("DRM remnant marker block is not registered: " + ID);
    }

    public static boolean isMarker(class_2680 state) {
        // Matches by registry ID, not by instanceof. A null state is never a marker.
        return state != null && ID.equals(class_7923.field_41175.method_10221(state.method_26204()));
    }
}
