// Stand-in for Cobblemon's ShowdownActionRequest: a request for an actor's choices this turn.
package com.cobblemon.mod.common.battles;

import java.util.ArrayList;
import java.util.List;

public class ShowdownActionRequest {
    private List<ShowdownMoveset> active;
    private List<Boolean> forceSwitch;
    private boolean wait;

    public ShowdownActionRequest(List<ShowdownMoveset> active, List<Boolean> forceSwitch, boolean wait) {
        this.active = active;
        this.forceSwitch = forceSwitch;
        this.wait = wait;
    }

    /** One moveset per active slot; null when only switches are asked for. */
    public List<ShowdownMoveset> getActive() {
        return active;
    }

    public List<Boolean> getForceSwitch() {
        return forceSwitch == null ? new ArrayList<>() : forceSwitch;
    }

    /** True when the actor must wait for the other side and choose nothing. */
    public boolean getWait() {
        return wait;
    }
}
