// Stand-in for Cobblemon's PosableModel: a model's poses, animations and tint; nothing is drawn.
package com.cobblemon.mod.common.client.render.models.blockbench;

import com.cobblemon.mod.common.client.render.models.blockbench.animation.ActiveAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext;
import com.cobblemon.mod.common.entity.PoseType;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class PosableModel {
    private final Bone rootPart;
    private final Map<String, Pose> poses = new LinkedHashMap<>();
    private final Map<String, Object> animations = new LinkedHashMap<>();
    private final Map<String, ModelPart> relevantPartsByName = new HashMap<>();
    private RenderContext context = new RenderContext();
    private float profileScale = 1F;
    private float red = 1F;
    private float green = 1F;
    private float blue = 1F;
    private float alpha = 1F;

    public PosableModel(Bone rootPart) {
        this.rootPart = rootPart;
    }

    public Bone getRootPart() {
        return rootPart;
    }

    public Map<String, Pose> getPoses() {
        return poses;
    }

    public Map<String, Object> getAnimations() {
        return animations;
    }

    public Map<String, ModelPart> getRelevantPartsByName() {
        return relevantPartsByName;
    }

    public RenderContext getContext() {
        return context;
    }

    public void setContext(RenderContext context) {
        this.context = context;
    }

    public float getProfileScale() {
        return profileScale;
    }

    /** The first pose that lists the pose type; null when none does. */
    public Pose getFirstSuitablePose(PosableState state, PoseType poseType) {
        for (Pose pose : poses.values()) if (pose.getPoseTypes().contains(poseType)) return pose;
        return null;
    }

    /** A named animation as an active one; null when the model has none by that name. */
    public ActiveAnimation getAnimation(PosableState state, String name, Object runtime) {
        Object animation = animations.get(name);
        return animation instanceof ActiveAnimation active ? active : null;
    }

    public void setRed(float red) {
        this.red = red;
    }

    public void setGreen(float green) {
        this.green = green;
    }

    public void setBlue(float blue) {
        this.blue = blue;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** Poses the parts for the state; the stand-in keeps no part transforms. */
    public void applyAnimations(Entity entity, PosableState state, float limbSwing, float limbSwingAmount,
            float ageInTicks, float headYaw, float headPitch) {
        // Cobblemon's PosableModel poses its parts here from the current pose and animations, but
        // this stub only records itself as the state's current model.
        state.setCurrentModel(this);
    }

    public void setLayerContext(MultiBufferSource buffers, PosableState state, List<?> layers) {
    }

    public void resetLayerContext() {
    }

    /**
     * This stub does nothing here, while Cobblemon's version returns every part to its default
     * transform.
     */
    public void setDefault() {
    }

    /**
     * This stub does nothing here, while Cobblemon's version writes the locator transforms into
     * the state.
     */
    public void updateLocators(Entity entity, PosableState state) {
    }
}
