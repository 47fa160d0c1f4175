/*
 * Edits a battle body pose made of six part rotations, each with pitch, yaw and roll in degrees,
 * through static helpers that return a new pose rather than changing the one given. Part maps each
 * body part to its field of BattlePresentationData.BodyPose, reads it with rotation and rebuilds
 * the pose with one field swapped through replace; every editing helper goes through that pair. A
 * null pose is treated as BodyPose.neutral() by every helper that takes one. Axis, Preset and Part
 * each carry a lowercase string key next to the constant.
 */
package net.pelrevel.cobblenpc;

public final class BattlePoseWorkbenchModel
{
    private BattlePoseWorkbenchModel()
    {
    }

    /**
     * Swaps exactly one axis of one part and keeps the other two axes and the other five parts, so
     * repeated calls on different axes build up a rotation step by step.
     */
    public static BattlePresentationData.BodyPose withAngle(BattlePresentationData.BodyPose pose, Part part,
                                                            Axis axis, float degrees)
    {
        var safe = pose == null ? BattlePresentationData.BodyPose.neutral() : pose;
        var current = part.rotation(safe);
        var updated = switch (axis)
        {
            case PITCH -> new BattlePresentationData.PartRotation(degrees, current.yaw(), current.roll());
            case YAW -> new BattlePresentationData.PartRotation(current.pitch(), degrees, current.roll());
            case ROLL -> new BattlePresentationData.PartRotation(current.pitch(), current.yaw(), degrees);
        };
        return part.replace(safe, updated);
    }

    public static BattlePresentationData.BodyPose resetAxis(BattlePresentationData.BodyPose pose, Part part, Axis axis)
    {
        // Sets the axis to zero degrees, which is the same as calling withAngle with 0.
        return withAngle(pose, part, axis, 0.0f);
    }

    /**
     * Unlike resetAxis, this replaces all three axes of the part at once with PartRotation.zero().
     */
    public static BattlePresentationData.BodyPose resetPart(BattlePresentationData.BodyPose pose, Part part)
    {
        var safe = pose == null ? BattlePresentationData.BodyPose.neutral() : pose;
        return part.replace(safe, BattlePresentationData.PartRotation.zero());
    }

    /**
     * Gives the paired limb the same pitch, yaw and roll as the source; for HEAD or BODY, which
     * have no opposite, the pose comes back unchanged.
     */
    public static BattlePresentationData.BodyPose copyToOpposite(BattlePresentationData.BodyPose pose, Part source)
    {
        var safe = pose == null ? BattlePresentationData.BodyPose.neutral() : pose;
        var target = source.opposite();
        return target == null ? safe : target.replace(safe, source.rotation(safe));
    }

    /**
     * Like copyToOpposite, but reflects the rotation across the body's centre line, and HEAD or
     * BODY leave the pose unchanged.
     */
    public static BattlePresentationData.BodyPose mirrorToOpposite(BattlePresentationData.BodyPose pose, Part source)
    {
        var safe = pose == null ? BattlePresentationData.BodyPose.neutral() : pose;
        var target = source.opposite();
        if (target == null)
            return safe;
        // Pitch is kept and yaw and roll change sign: a left arm at (-32, -12, -8) gives a right
        // arm at (-32, 12, 8), which is how the READY arms relate.
        var current = source.rotation(safe);
        return target.replace(safe, new BattlePresentationData.PartRotation(
            current.pitch(), -current.yaw(), -current.roll()));
    }

    /**
     * Builds a fixed pose for each preset; the BodyPose constructor takes head, body, left arm,
     * right arm, left leg, right leg in that order, as replace shows.
     */
    public static BattlePresentationData.BodyPose preset(Preset preset)
    {
        return switch (preset)
        {
            case NEUTRAL -> BattlePresentationData.BodyPose.neutral();
            case READY -> new BattlePresentationData.BodyPose(
                new BattlePresentationData.PartRotation(-6.0f, 0.0f, 0.0f),
                new BattlePresentationData.PartRotation(2.0f, 0.0f, 0.0f),
                new BattlePresentationData.PartRotation(-32.0f, -12.0f, -8.0f),
                new BattlePresentationData.PartRotation(-32.0f, 12.0f, 8.0f),
                new BattlePresentationData.PartRotation(7.0f, 0.0f, -3.0f),
                new BattlePresentationData.PartRotation(-7.0f, 0.0f, 3.0f));
            // Both arms are raised far past READY (-142 pitch) and mirrored on yaw and roll, as
            // are the legs.
            case VICTORY -> new BattlePresentationData.BodyPose(
                new BattlePresentationData.PartRotation(-12.0f, 0.0f, 0.0f),
                new BattlePresentationData.PartRotation(-3.0f, 0.0f, 0.0f),
                new BattlePresentationData.PartRotation(-142.0f, -8.0f, -12.0f),
                new BattlePresentationData.PartRotation(-142.0f, 8.0f, 12.0f),
                new BattlePresentationData.PartRotation(4.0f, 0.0f, -2.0f),
                new BattlePresentationData.PartRotation(-4.0f, 0.0f, 2.0f));
        };
    }

    public enum Axis
    {
        PITCH("pitch"),
        YAW("yaw"),
        ROLL("roll");

        private final String key;

        Axis(String key)
        {
            this.key = key;
        }

        public String key()
        {
            return key;
        }
    }

    public enum Preset
    {
        NEUTRAL("neutral"),
        READY("ready"),
        VICTORY("victory");

        private final String key;

        Preset(String key)
        {
            this.key = key;
        }

        public String key()
        {
            return key;
        }
    }

    public enum Part
    {
        HEAD("head"),
        BODY("body"),
        LEFT_ARM("left_arm"),
        RIGHT_ARM("right_arm"),
        LEFT_LEG("left_leg"),
        RIGHT_LEG("right_leg");

        private final String key;

        Part(String key)
        {
            this.key = key;
        }

        public String key()
        {
            return key;
        }

        public boolean hasOpposite()
        {
            return opposite() != null;
        }

        /**
         * Pairs each limb with the same limb on the other side; null marks parts that have no
         * pair, and hasOpposite, copyToOpposite and mirrorToOpposite rely on that null.
         */
        public Part opposite()
        {
            return switch (this)
            {
                case LEFT_ARM -> RIGHT_ARM;
                case RIGHT_ARM -> LEFT_ARM;
                case LEFT_LEG -> RIGHT_LEG;
                case RIGHT_LEG -> LEFT_LEG;
                case HEAD, BODY -> null;
            };
        }

        public BattlePresentationData.PartRotation rotation(BattlePresentationData.BodyPose pose)
        {
            return switch (this)
            {
                case HEAD -> pose.head();
                case BODY -> pose.body();
                case LEFT_ARM -> pose.leftArm();
                case RIGHT_ARM -> pose.rightArm();
                case LEFT_LEG -> pose.leftLeg();
                case RIGHT_LEG -> pose.rightLeg();
            };
        }

        /**
         * Rebuilds the whole pose because BodyPose is built through its constructor here; the new
         * value lands in this part's slot and the other five are passed through from the old pose.
         */
        public BattlePresentationData.BodyPose replace(BattlePresentationData.BodyPose pose,
                                                        BattlePresentationData.PartRotation value)
        {
            return switch (this)
            {
                case HEAD -> new BattlePresentationData.BodyPose(value, pose.body(),
                    pose.leftArm(), pose.rightArm(), pose.leftLeg(), pose.rightLeg());
                case BODY -> new BattlePresentationData.BodyPose(pose.head(), value,
                    pose.leftArm(), pose.rightArm(), pose.leftLeg(), pose.rightLeg());
                case LEFT_ARM -> new BattlePresentationData.BodyPose(pose.head(), pose.body(),
                    value, pose.rightArm(), pose.leftLeg(), pose.rightLeg());
                case RIGHT_ARM -> new BattlePresentationData.BodyPose(pose.head(), pose.body(),
                    pose.leftArm(), value, pose.leftLeg(), pose.rightLeg());
                case LEFT_LEG -> new BattlePresentationData.BodyPose(pose.head(), pose.body(),
                    pose.leftArm(), pose.rightArm(), value, pose.rightLeg());
                case RIGHT_LEG -> new BattlePresentationData.BodyPose(pose.head(), pose.body(),
                    pose.leftArm(), pose.rightArm(), pose.leftLeg(), value);
            };
        }
    }
}
