// Stand-in for Cobblemon's SchedulingTracker: runs scheduled tasks as render time advances.
package com.cobblemon.mod.common.api.scheduling;

import java.util.ArrayList;
import java.util.List;

public class SchedulingTracker {
    private record Task(float at, Runnable action) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private float time;

    public void after(float seconds, Runnable action) {
        tasks.add(new Task(time + seconds, action));
    }

    /** Advances the clock by the elapsed seconds and runs the tasks now due. */
    public void update(float deltaSeconds) {
        time += deltaSeconds;
        List<Task> due = tasks.stream().filter(task -> task.at() <= time).toList();
        tasks.removeAll(due);
        due.forEach(task -> task.action().run());
    }
}
