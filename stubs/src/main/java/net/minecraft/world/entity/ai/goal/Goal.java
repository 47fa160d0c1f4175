// Stand-in for Minecraft's Goal: one AI behaviour a mob may run.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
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

    public boolean requiresUpdateEveryTick() {
        return false;
    }
}
