// Stand-in for Cobblemon's PosableState: the pose, aspects and animations of one rendered thing.
package com.cobblemon.mod.common.client.render.models.blockbench;

import com.cobblemon.mod.common.api.scheduling.SchedulingTracker;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.ActiveAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.PrimaryAnimation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.entity.Entity;

public class PosableState {
    private Set<String> currentAspects = new LinkedHashSet<>();
    private PosableModel currentModel;
    private String currentPose;
    private final Map<Object, Object> quirks = new HashMap<>();
    private final List<ActiveAnimation> activeAnimations = new ArrayList<>();
    private PrimaryAnimation primaryAnimation;
    private final Map<String, Object> locatorStates = new HashMap<>();
    private final Map<String, Object> runtime = new HashMap<>();
    private final SchedulingTracker schedulingTracker = new SchedulingTracker();
    private int age;
    private float currentPartialTicks;

    public Entity getEntity() {
        return null;
    }

    public SchedulingTracker getSchedulingTracker() {
        return schedulingTracker;
    }

    public void updatePartialTicks(float partialTicks) {
        this.currentPartialTicks = partialTicks;
    }

    public Set<String> getCurrentAspects() {
        return currentAspects;
    }

    public void setCurrentAspects(Set<String> currentAspects) {
        this.currentAspects = currentAspects;
    }

    public PosableModel getCurrentModel() {
        return currentModel;
    }

    public void setCurrentModel(PosableModel currentModel) {
        this.currentModel = currentModel;
    }

    public String getCurrentPose() {
        return currentPose;
    }

    public void setCurrentPose(String currentPose) {
        this.currentPose = currentPose;
    }

    public Map<Object, Object> getQuirks() {
        return quirks;
    }

    public List<ActiveAnimation> getActiveAnimations() {
        return activeAnimations;
    }

    public PrimaryAnimation getPrimaryAnimation() {
        return primaryAnimation;
    }

    public void setPrimaryAnimation(PrimaryAnimation primaryAnimation) {
        this.primaryAnimation = primaryAnimation;
    }

    public Map<String, Object> getLocatorStates() {
        return locatorStates;
    }

    public Map<String, Object> getRuntime() {
        return runtime;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public float getCurrentPartialTicks() {
        return currentPartialTicks;
    }

    public void setCurrentPartialTicks(float currentPartialTicks) {
        this.currentPartialTicks = currentPartialTicks;
    }

    /** Seconds of animation time: ticks and partial ticks over 20. */
    public float getAnimationSeconds() {
        return (age + currentPartialTicks) / 20F;
    }
}
