// Stand-in for Cobblemon's PoseAnimation: an animation belonging to a pose.
package com.cobblemon.mod.common.client.render.models.blockbench.animation;

public interface PoseAnimation {
}
