package net.pelrevel.dce.core.remnant;

import net.minecraft.class_1657;
import net.minecraft.class_1838;
import net.minecraft.class_2350;

/**
 * Computes marker rotations in 0..ROTATION_STEPS-1.
 */
public final class RemnantMarkerOrientation {
    public static final int ROTATION_STEPS = 4;

    private RemnantMarkerOrientation() {
    }

    public static int rotationForPlacement(class_1838 context, class_1657 player, class_2350 face) {
        return rotationFor(face, horizontalDirection(context, player));
    }

    /**
     * Only field_11036 and field_11033 faces rotate; every other face gets 0. field_11033 mirrors
     * the value: field_11034 is 1 on field_11036 but normalize(-1)=3 on field_11033, while
     * field_11043 stays 2.
     */
    public static int rotationFor(class_2350 face, class_2350 horizontalDirection) {
        class_2350 safeFace = face == null ? class_2350.field_11036 : face;
        if (safeFace != class_2350.field_11036 && safeFace != class_2350.field_11033) {
            return 0;
        }
        int rotation = switch (horizontal(horizontalDirection)) {
            case field_11035 -> 0;
            case field_11034 -> 1;
            case field_11043 -> 2;
            case field_11039 -> 3;
            default -> 0;
        };
        return safeFace == class_2350.field_11033 ? normalize(-rotation) : normalize(rotation);
    }

    public static int normalize(int rotation) {
        // Java's % keeps the sign, so negatives need the correction: -1 gives 3, -6 gives 2, and 5
        // gives 1.
        int normalized = rotation % ROTATION_STEPS;
        return normalized < 0 ? normalized + ROTATION_STEPS : normalized;
    }

    /**
     * The order of preference is the context direction, then the player's direction, then the yaw,
     * then field_11035. Vertical directions become field_11035.
     */
    private static class_2350 horizontalDirection(class_1838 context, class_1657 player) {
        if (context != null) {
            class_2350 direction = context.method_8042();
            if (direction != null) {
                return horizontal(direction);
            }
        }
        if (player != null) {
            class_2350 direction = player.method_5735();
            if (direction != null) {
                return horizontal(direction);
            }
            return fromYaw(player.method_36454());
        }
        return class_2350.field_11035;
    }

    private static class_2350 horizontal(class_2350 direction) {
        return direction == null || direction == class_2350.field_11036 || direction == class_2350.field_11033
                ? class_2350.field_11035
                : direction;
    }

    private static class_2350 fromYaw(float yaw) {
        // This rounds to the nearest quarter turn, and &3 wraps negatives. Yaw -90 gives -1&3=3
        // (field_11034), yaw 180 gives 2 (field_11043), and yaw 44 gives 0.
        int index = (int) Math.floor((yaw / 90.0F) + 0.5D) & 3;
        return switch (index) {
            case 1 -> class_2350.field_11039;
            case 2 -> class_2350.field_11043;
            case 3 -> class_2350.field_11034;
            default -> class_2350.field_11035;
        };
    }
}
