// Stand-in for Cobblemon's ContextManager: the battle conditions in force, by type.
package com.cobblemon.mod.common.battles.interpreter;

import com.cobblemon.mod.common.api.battles.interpreter.BattleContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ContextManager {
    private final Map<BattleContext.Type, List<BattleContext>> contexts = new EnumMap<>(BattleContext.Type.class);

    /** Conditions of the type, or null when none has ever been added. */
    public Collection<BattleContext> get(BattleContext.Type type) {
        return contexts.get(type);
    }

    public void add(BattleContext context) {
        contexts.computeIfAbsent(context.getType(), t -> new ArrayList<>()).add(context);
    }

    public void remove(BattleContext.Type type, String id) {
        List<BattleContext> list = contexts.get(type);
        if (list != null) list.removeIf(context -> context.getId().equalsIgnoreCase(id));
    }

    public void clear(BattleContext.Type type) {
        contexts.remove(type);
    }
}
