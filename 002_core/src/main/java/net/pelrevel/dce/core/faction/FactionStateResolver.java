package net.pelrevel.dce.core.faction;

import java.util.List;

import com.google.gson.JsonObject;

/**
 * Turns a player's points with a faction into the relation state the settings define, with the
 * next state and how far away it is. The editor's status preview, the overview and the dialogue
 * hover all go through here, so they always agree.
 */
public final class FactionStateResolver {
    private FactionStateResolver() {
    }

    /**
     * Resolves with the faction's own state override when it has one. A null faction stands for
     * "no faction" (the editor's preview without a chosen one): global profile, thresholds 0.
     */
    public static Result resolve(FactionSettings settings, CustomNpcFactionAdapter.FactionDefinition faction, int points) {
        FactionSettings safe = settings == null ? FactionSettings.defaults() : settings;
        CustomNpcFactionAdapter.FactionDefinition definition = faction == null
                ? CustomNpcFactionAdapter.FactionDefinition.empty() : faction;
        JsonObject profile = safe.stateProfile(definition.id());
        if (FactionSettings.customMode(profile)) {
            List<FactionSettings.State> states = FactionSettings.customStates(profile);
            if (!states.isEmpty()) {
                return custom(states, points);
            }
        }
        return nativeStates(profile, definition, points);
    }

    /** A CustomNPCs colour (0xRRGGBB in an int) as "#RRGGBB"; any alpha bits are ignored. */
    public static String hexColor(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    /**
     * The current state is the last one whose minPoints the points reach; points below the first
     * threshold still show the first state, at no progress.
     */
    private static Result custom(List<FactionSettings.State> states, int points) {
        int index = 0;
        for (int i = 0; i < states.size(); i++) {
            if (points >= states.get(i).minPoints()) {
                index = i;
            }
        }
        FactionSettings.State current = states.get(index);
        FactionSettings.State next = index + 1 < states.size() ? states.get(index + 1) : null;
        return result(current, current.minPoints(), next, next == null ? null : next.minPoints(), points);
    }

    /**
     * CustomNPCs' own relations: unfriendly below the neutral points, neutral below the friendly
     * points, friendly from there on. Unfriendly has no lower bound.
     */
    private static Result nativeStates(JsonObject profile, CustomNpcFactionAdapter.FactionDefinition faction, int points) {
        FactionSettings.State unfriendly = FactionSettings.nativeState(profile, "unfriendly");
        FactionSettings.State neutral = FactionSettings.nativeState(profile, "neutral");
        FactionSettings.State friendly = FactionSettings.nativeState(profile, "friendly");
        int neutralPoints = faction.neutralPoints();
        int friendlyPoints = faction.friendlyPoints();
        if (points < neutralPoints) {
            return result(unfriendly, null, neutral, neutralPoints, points);
        }
        if (points < friendlyPoints) {
            return result(neutral, neutralPoints, friendly, friendlyPoints, points);
        }
        return result(friendly, friendlyPoints, null, null, points);
    }

    /**
     * Progress runs from the current threshold to the next one, 0..1; the top state is full, and a
     * state without a lower bound shows none.
     */
    private static Result result(FactionSettings.State current, Integer minPoints, FactionSettings.State next,
                                 Integer nextMinPoints, int points) {
        double progress;
        if (nextMinPoints == null) {
            progress = 1.0D;
        } else if (minPoints == null) {
            progress = 0.0D;
        } else {
            long span = (long) nextMinPoints - minPoints;
            progress = span <= 0L ? 1.0D : Math.max(0.0D, Math.min(1.0D, ((long) points - minPoints) / (double) span));
        }
        int pointsToNext = nextMinPoints == null ? 0
                : (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) nextMinPoints - points));
        return new Result(current.id(), current.name(), current.color(), current.description(), minPoints, nextMinPoints,
                next == null ? "" : next.id(), next == null ? "" : next.name(), next == null ? "" : next.color(),
                progress, pointsToNext);
    }

    /**
     * The resolved state. minPoints is null for a state without a lower bound; nextMinPoints and
     * the next fields are null/blank for the top state.
     */
    public record Result(String id, String name, String color, String description, Integer minPoints,
                         Integer nextMinPoints, String nextId, String nextName, String nextColor, double progress,
                         int pointsToNext) {
        public Result {
            id = id == null ? "" : id;
            name = name == null ? "" : name;
            color = color == null ? "#FFFFFF" : color;
            description = description == null ? "" : description;
            nextId = nextId == null ? "" : nextId;
            nextName = nextName == null ? "" : nextName;
            nextColor = nextColor == null ? "" : nextColor;
        }
    }
}
