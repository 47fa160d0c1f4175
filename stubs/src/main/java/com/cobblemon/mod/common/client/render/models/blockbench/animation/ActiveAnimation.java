// Stand-in for Cobblemon's ActiveAnimation: an animation playing on a pose state.
package com.cobblemon.mod.common.client.render.models.blockbench.animation;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;

public interface ActiveAnimation {
    /** Length in seconds; zero or negative for endless animations. */
    float getDuration();

    void start(PosableState state);
}
