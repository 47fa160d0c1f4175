package net.pelrevel.dce.core.faction;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

/** A player's points with a faction turned into its relation state, the next state and the progress towards it. */
class FactionStateResolverTest {
    static final CustomNpcFactionAdapter.FactionDefinition GUARDS = new CustomNpcFactionAdapter.FactionDefinition(3, "Guards", 0, 0, 500, 1500, false);
    static final CustomNpcFactionAdapter.FactionDefinition BANDITS = new CustomNpcFactionAdapter.FactionDefinition(4, "Bandits", 0, 0, 500, 1500, false);

    static List<Object> state(FactionSettings settings, CustomNpcFactionAdapter.FactionDefinition faction, int points) {
        FactionStateResolver.Result r = FactionStateResolver.resolve(settings, faction, points);
        return List.of(r.id(), r.minPoints() == null ? "-" : r.minPoints(), r.nextId(), r.progress(), r.pointsToNext());
    }

    /** CustomNPCs' thresholds: unfriendly has no lower bound, each threshold belongs to the state it starts. */
    @Test
    void nativeThresholds() {
        FactionSettings settings = FactionSettings.defaults();
        assertEquals(List.of("unfriendly", "-", "neutral", 0.0, 510), state(settings, GUARDS, -10));
        assertEquals(List.of("neutral", 500, "friendly", 0.0, 1000), state(settings, GUARDS, 500));
        assertEquals(List.of("neutral", 500, "friendly", 0.5, 500), state(settings, GUARDS, 1000));
        assertEquals(List.of("friendly", 1500, "", 1.0, 0), state(settings, GUARDS, 1500));
    }

    /** A faction's custom override sorts its states by threshold; points below the first show it at no progress; other factions keep native states. */
    @Test
    void customOverride() {
        FactionSettings settings = FactionSettings.fromJson(JsonParser.parseString("{\"stateOverrides\":{\"3\":{\"mode\":\"custom\","
                + "\"states\":[{\"id\":\"hero\",\"minPoints\":100},{\"id\":\"foe\",\"minPoints\":-50},{\"id\":\"pal\",\"minPoints\":0}]}}}").getAsJsonObject());
        assertEquals(List.of("foe", -50, "pal", 0.0, 100), state(settings, GUARDS, -100));
        assertEquals(List.of("pal", 0, "hero", 0.25, 75), state(settings, GUARDS, 25));
        assertEquals(List.of("hero", 100, "", 1.0, 0), state(settings, GUARDS, 100));
        assertEquals("neutral", FactionStateResolver.resolve(settings, BANDITS, 100 + 500).id());
    }
}
