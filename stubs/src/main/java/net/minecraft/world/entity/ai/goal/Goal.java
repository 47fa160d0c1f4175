// Stand-in for Minecraft's Goal: one AI behaviour a mob may run.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    private final java.util.EnumSet<Flag> flags = java.util.EnumSet.noneOf(Flag.class);

    /** What the goal takes control of while it runs; goals with a common flag do not run together. */
    public enum Flag {
        MOVE,
        LOOK,
        JUMP,
        TARGET
    }

    public void setFlags(java.util.EnumSet<Flag> value) {
        flags.clear();
        flags.addAll(value);
    }

    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public boolean isInterruptable() {
        return true;
    }

    public void start() {
    }

    public void stop() {
    }

    public void tick() {
    }
}
