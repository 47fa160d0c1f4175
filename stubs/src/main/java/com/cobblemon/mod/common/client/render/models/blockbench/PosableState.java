// Stand-in for Cobblemon's PosableState: the pose, aspects and animations of one rendered thing.
package com.cobblemon.mod.common.client.render.models.blockbench;

import com.cobblemon.mod.common.api.scheduling.SchedulingTracker;
import com.cobblemon.mod.common.client.render.MatrixWrapper;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.ActiveAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.PrimaryAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose;
import com.cobblemon.mod.common.entity.PoseType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.world.entity.Entity;

public class PosableState {
    private Set<String> currentAspects = new LinkedHashSet<>();
    private PosableModel currentModel;
    private String currentPose;
    private final Map<Object, Object> quirks = new HashMap<>();
    private final List<ActiveAnimation> activeAnimations = new ArrayList<>();
    private PrimaryAnimation primaryAnimation;
    private final Map<String, MatrixWrapper> locatorStates = new HashMap<>();
    private final Queue<Runnable> renderQueue = new ConcurrentLinkedQueue<>();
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

    public void setCurrentModel(PosableModel currentModel) {
        this.currentModel = currentModel;
    }

    public String getCurrentPose() {
        return currentPose;
    }

    public void setCurrentPose(String currentPose) {
        this.currentPose = currentPose;
    }

    /**
     * Switches to the current model's first pose listing the pose type; keeps the pose when there
     * is no model or none fits.
     */
    public void setPoseToFirstSuitable(PoseType poseType) {
        if (currentModel == null) return;
        Pose pose = currentModel.getFirstSuitablePose(this, poseType);
        if (pose != null) currentPose = pose.getPoseName();
    }

    /** Forgets what belongs to the model: the model itself and its locator transforms. */
    public void reset() {
        currentModel = null;
        locatorStates.clear();
    }

    /** Work queued to run on the next render of this state. */
    public Queue<Runnable> getRenderQueue() {
        return renderQueue;
    }

    public void updateAge(int age) {
        this.age = age;
    }

    /**
     * Starts the first of the named animations the current model has: a primary one replaces the
     * primary animation, any other joins the active ones. Nothing happens when none is found.
     */
    public void addFirstAnimation(Set<String> names) {
        if (currentModel == null) return;
        for (String name : names) {
            ActiveAnimation animation = currentModel.getAnimation(this, name, runtime);
            if (animation == null) continue;
            if (animation instanceof PrimaryAnimation primary) primaryAnimation = primary;
            else activeAnimations.add(animation);
            animation.start(this);
            return;
        }
    }

    public Map<Object, Object> getQuirks() {
        return quirks;
    }

    public List<ActiveAnimation> getActiveAnimations() {
        return activeAnimations;
    }

    public void setPrimaryAnimation(PrimaryAnimation primaryAnimation) {
        this.primaryAnimation = primaryAnimation;
    }

    public Map<String, MatrixWrapper> getLocatorStates() {
        return locatorStates;
    }

    public Map<String, Object> getRuntime() {
        return runtime;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setCurrentPartialTicks(float currentPartialTicks) {
        this.currentPartialTicks = currentPartialTicks;
    }

    /** Seconds of animation time: ticks and partial ticks over 20. */
    public float getAnimationSeconds() {
        return (age + currentPartialTicks) / 20F;
    }
}
