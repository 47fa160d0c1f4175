/*
 * Tracks a playback position in ticks, clamped between zero and the duration. tick() advances it
 * by one while playing and pauses at the end, and time() adds the partial tick for smooth
 * rendering. Cue ids that have fired are remembered until a restart or a replay after finishing.
 */
package net.pelrevel.dce.core.api.presentation;

import java.util.HashSet;
import java.util.Set;

public final class PresentationPlayback {
    private final int duration;
    private float tick;
    private boolean playing = true;
    private final Set<String> fired = new HashSet<>();

    public PresentationPlayback(int duration) {
        // A zero or negative duration becomes one tick, so playback always has an end that
        // finished() can reach.
        this.duration = Math.max(1, duration);
    }

    public float time(float partialTick) { return Math.min(duration, tick + (playing ? Math.max(0f, partialTick) : 0f)); }

    public void tick() {
        if (playing) tick = Math.min(duration, tick + 1f);
        if (tick >= duration) playing = false;
    }

    public void seek(float value) { tick = PresentationTimeline.clamp(value, 0f, duration); playing = false; }

    public void play() {
        if (tick >= duration) { tick = 0f; fired.clear(); }
        playing = true;
    }

    public void pause() { playing = false; }

    public void restart() { tick = 0f; playing = true; fired.clear(); }

    public boolean playing() { return playing; }

    public boolean finished() { return tick >= duration; }

    public boolean cue(String id, float at) {
        // Fires within the one-tick window [at, at+1) only while playing, and only once per id,
        // because fired.add is evaluated last and returns false for a repeat; a window skipped by
        // seek is missed, since seek pauses.
        return playing && tick >= at && tick < at + 1f && fired.add(id);
    }
}
