package net.pelrevel.dce.core.remnant;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.core.Direction;

/**
 * Computes marker rotations in 0..ROTATION_STEPS-1.
 */
public final class RemnantMarkerOrientation {
    public static final int ROTATION_STEPS = 4;

    private RemnantMarkerOrientation() {
    }

    public static int rotationForPlacement(UseOnContext context, Player player, Direction face) {
        return rotationFor(face, horizontalDirection(context, player));
    }

    /**
     * Only UP and DOWN faces rotate; every other face gets 0. DOWN mirrors
     * the value: EAST is 1 on UP but normalize(-1)=3 on DOWN, while
     * NORTH stays 2.
     */
    public static int rotationFor(Direction face, Direction horizontalDirection) {
        Direction safeFace = face == null ? Direction.UP : face;
        if (safeFace != Direction.UP && safeFace != Direction.DOWN) {
            return 0;
        }
        int rotation = switch (horizontal(horizontalDirection)) {
            case SOUTH -> 0;
            case EAST -> 1;
            case NORTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        return safeFace == Direction.DOWN ? normalize(-rotation) : normalize(rotation);
    }

    public static int normalize(int rotation) {
        // Java's % keeps the sign, so negatives need the correction: -1 gives 3, -6 gives 2, and 5
        // gives 1.
        int normalized = rotation % ROTATION_STEPS;
        return normalized < 0 ? normalized + ROTATION_STEPS : normalized;
    }

    /**
     * The order of preference is the context direction, then the player's direction, then the yaw,
     * then SOUTH. Vertical directions become SOUTH.
     */
    private static Direction horizontalDirection(UseOnContext context, Player player) {
        if (context != null) {
            Direction direction = context.getHorizontalDirection();
            if (direction != null) {
                return horizontal(direction);
            }
        }
        if (player != null) {
            Direction direction = player.getDirection();
            if (direction != null) {
                return horizontal(direction);
            }
            return fromYaw(player.getYRot());
        }
        return Direction.SOUTH;
    }

    private static Direction horizontal(Direction direction) {
        return direction == null || direction == Direction.UP || direction == Direction.DOWN
                ? Direction.SOUTH
                : direction;
    }

    private static Direction fromYaw(float yaw) {
        // This rounds to the nearest quarter turn, and &3 wraps negatives. Yaw -90 gives -1&3=3
        // (EAST), yaw 180 gives 2 (NORTH), and yaw 44 gives 0.
        int index = (int) Math.floor((yaw / 90.0F) + 0.5D) & 3;
        return switch (index) {
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            case 3 -> Direction.EAST;
            default -> Direction.SOUTH;
        };
    }
}
