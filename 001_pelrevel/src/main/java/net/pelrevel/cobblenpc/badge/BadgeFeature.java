package net.pelrevel.cobblenpc.badge;

import com.google.gson.JsonObject;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The per-world switch for the badge feature, stored with the overworld so each world keeps its
 * own choice. While off, players cannot open or earn badges; editors still can, so the feature
 * can be prepared before it is switched on. A world that never set it has the feature on.
 */
public final class BadgeFeature {
    private static final String ID = "cobble_npc_badge_feature";
    private static volatile boolean enabled = true;

    private BadgeFeature() {
    }

    public static boolean enabled() {
        return enabled;
    }

    /** Reads the world's switch at server start. */
    public static void load(MinecraftServer server) {
        enabled = State.get(server).enabled;
    }

    public static void set(MinecraftServer server, boolean value) {
        State state = State.get(server);
        state.enabled = value;
        state.setDirty();
        enabled = value;
    }

    /** The reply the settings tab reads: the switch and whether this player may change it. */
    public static JsonObject state(boolean canConfigure) {
        JsonObject result = new JsonObject();
        result.addProperty("enabled", enabled);
        result.addProperty("canConfigure", canConfigure);
        return result;
    }

    /** Back to the default when the server stops, so the next world starts from its own data. */
    public static void clear() {
        enabled = true;
    }

    private static final class State extends SavedData {
        private static final Factory<State> TYPE = new Factory<>(State::new, State::fromNbt, null);
        private boolean enabled = true;

        static State get(MinecraftServer server) {
            if (server == null || server.overworld() == null) {
                throw new IllegalStateException("Server world is unavailable");
            }
            return server.overworld().getDataStorage().computeIfAbsent(TYPE, ID);
        }

        @Override
        public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
            nbt.putBoolean("Enabled", enabled);
            return nbt;
        }

        private static State fromNbt(CompoundTag nbt, HolderLookup.Provider registries) {
            State state = new State();
            state.enabled = !nbt.contains("Enabled") || nbt.getBoolean("Enabled");
            return state;
        }
    }
}
