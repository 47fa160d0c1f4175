// Stand-in for Cobblemon's BedrockAnimationRepository: loaded clips by family and name.
package com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation;

import java.util.HashMap;
import java.util.Map;

public final class BedrockAnimationRepository {
    public static final BedrockAnimationRepository INSTANCE = new BedrockAnimationRepository();

    private final Map<String, Map<String, BedrockAnimation>> groups = new HashMap<>();

    private BedrockAnimationRepository() {
    }

    public void register(String group, BedrockAnimation animation) {
        groups.computeIfAbsent(group, g -> new HashMap<>()).put(animation.getName(), animation);
    }

    public BedrockAnimation getAnimationOrNull(String group, String name) {
        Map<String, BedrockAnimation> clips = groups.get(group);
        return clips == null ? null : clips.get(name);
    }
}
