// Stand-in for Minecraft's Mob: a living entity with goals, navigation, look control and a target.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected net.minecraft.world.entity.ai.control.LookControl lookControl;
    private boolean noAi;
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this, level);
        this.lookControl = new net.minecraft.world.entity.ai.control.LookControl(this);
    }

    public net.minecraft.world.entity.ai.control.LookControl getLookControl() {
        return lookControl;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean value) {
        this.noAi = value;
    }

    /** A mob with AI walks where its navigation leads, then turns its head as its look control asks. */
    @Override
    public void tick() {
        super.tick();
        // The goal selector is never ticked here, so added goals never run; the game ticks it in
        // its server AI step along with navigation and look control.
        if (!noAi && !level().isClientSide()) {
            navigation.tick();
            lookControl.tick();
        }
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (noAi) {
            tag.putBoolean("NoAI", true);
        }
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.noAi = tag.getBoolean("NoAI");
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity value) {
        this.target = value;
    }
}
