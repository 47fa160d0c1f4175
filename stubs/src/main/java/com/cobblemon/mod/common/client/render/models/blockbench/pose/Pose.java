// Stand-in for Cobblemon's Pose: a named pose with its pose types and animations.
package com.cobblemon.mod.common.client.render.models.blockbench.pose;

import com.cobblemon.mod.common.client.render.models.blockbench.animation.PoseAnimation;
import com.cobblemon.mod.common.entity.PoseType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Pose {
    private final String poseName;
    private final Set<PoseType> poseTypes = new LinkedHashSet<>();
    private final List<PoseAnimation> animations = new ArrayList<>();
    private final Map<String, Object> namedAnimations = new LinkedHashMap<>();

    public Pose(String poseName, Set<PoseType> poseTypes) {
        this.poseName = poseName;
        this.poseTypes.addAll(poseTypes);
    }

    public String getPoseName() {
        return poseName;
    }

    public Set<PoseType> getPoseTypes() {
        return poseTypes;
    }

    public List<PoseAnimation> getAnimations() {
        return animations;
    }

    public Map<String, Object> getNamedAnimations() {
        return namedAnimations;
    }
}
