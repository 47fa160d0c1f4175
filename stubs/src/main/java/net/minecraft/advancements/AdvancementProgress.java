// Stand-in for Minecraft's AdvancementProgress: which criteria of an advancement are done.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> completed = new LinkedHashSet<>();

    public AdvancementProgress(Set<String> criteria) {
        this.criteria = criteria;
    }

    public boolean grantProgress(String criterion) {
        return criteria.contains(criterion) && completed.add(criterion);
    }

    public boolean revokeProgress(String criterion) {
        return completed.remove(criterion);
    }

    /**
     * Every criterion must be done here, while Minecraft needs one done criterion from each
     * requirement group.
     */
    public boolean isDone() {
        return !criteria.isEmpty() && completed.containsAll(criteria);
    }

    public Iterable<String> getCompletedCriteria() {
        return Set.copyOf(completed);
    }
}
