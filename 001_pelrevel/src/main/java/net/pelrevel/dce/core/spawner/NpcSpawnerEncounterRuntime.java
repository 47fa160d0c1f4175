package net.pelrevel.dce.core.spawner;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.pelrevel.dce.core.runtime.DialogueRuleRuntime;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Runs a spawner's encounter modes. Core knows areas, steps and chances; the Pokemon and trainer
 * side (species, battles, scenes) belongs to whichever add-on registers a {@link Handler}. Without
 * one, encounters are unavailable: the editor hides them and every encounter is refused.
 *
 * <p>Each spawner block entity owns one instance, which remembers where each player inside the
 * area last stood. An encounter is rolled only when a player steps onto a new block, so standing
 * still never starts one; a WILD encounter also needs the player to be walking through grass.
 */
public final class NpcSpawnerEncounterRuntime {
    private static volatile Handler handler;

    private final Map<UUID, BlockPos> lastStep = new HashMap<>();
    private long nextEncounterTick;

    /** The add-on side of encounters. A later registration replaces an earlier one. */
    public static void register(Handler value) {
        handler = value;
    }

    public static boolean available() {
        return handler != null;
    }

    /**
     * The translation key of the first problem, or an empty string when the encounter can run.
     * NONE needs nothing from a handler; every other mode is refused while none is registered.
     */
    public static String validate(ServerLevel level, NpcSpawnerEncounter encounter) {
        if (encounter == null) return "dochi.npc_spawner.encounter.invalid_settings";
        if (encounter.mode() == NpcSpawnerEncounter.Mode.NONE) return "";
        Handler current = handler;
        if (current == null) return "dochi.npc_spawner.encounter.unavailable";
        String error = current.validate(level, encounter);
        return error == null ? "" : error;
    }

    /** Null without a handler, or when the handler cannot build the species. */
    public static Entity createPokemon(ServerLevel level, NpcSpawnerEncounter.WildEntry entry) {
        Handler current = handler;
        return current == null || entry == null ? null : current.createPokemon(level, entry);
    }

    public static List<String> trainerSources() {
        Handler current = handler;
        return current == null ? List.of() : List.copyOf(current.trainerSources());
    }

    public static List<String> presentations() {
        Handler current = handler;
        return current == null ? List.of() : List.copyOf(current.presentations());
    }

    public static List<String> introScenes() {
        Handler current = handler;
        return current == null ? List.of() : List.copyOf(current.introScenes());
    }

    /**
     * One server tick of an encounter spawner. Returns whether an eligible player is inside the
     * area, which the block entity reports as its target. The spawner's enabled flag, redstone
     * gate, target conditions, cooldown and max active count apply as they do to regular
     * spawning; started runs when an encounter actually begins.
     */
    public boolean tick(ServerLevel level, BlockPos origin, NpcSpawnerEncounter encounter,
                        NpcSpawnerSettings settings, long now, boolean powered, Runnable started) {
        Handler current = handler;
        if (current == null || !encounter.mode().isEncounter()
                || !settings.enabled() || !settings.redstoneGate().allows(powered)) {
            lastStep.clear();
            return false;
        }
        AABB area = encounter.area(origin);
        JsonObject conditions = settings.targetConditions();
        Set<UUID> inside = new HashSet<>();
        boolean present = false;
        for (ServerPlayer player : List.copyOf(level.players())) {
            if (!eligible(player) || !area.contains(player.position())
                    || !DialogueRuleRuntime.conditionsPass(player, null, conditions)) continue;
            present = true;
            UUID id = player.getUUID();
            inside.add(id);
            BlockPos step = player.blockPosition();
            BlockPos previous = lastStep.put(id, step);
            // A player who just entered has no previous block; entering is not yet a step.
            if (previous == null || previous.equals(step) || now < nextEncounterTick) continue;
            if (encounter.mode() == NpcSpawnerEncounter.Mode.WILD
                    && !NpcSpawnerEncounterPlacement.isGrass(level.getBlockState(step))) continue;
            if (level.getRandom().nextInt(100) >= encounter.chance()) continue;
            if (current.start(player, origin, encounter, settings.maxActive(), started)) {
                nextEncounterTick = now + settings.cooldownTicks();
            }
        }
        lastStep.keySet().retainAll(inside);
        return present;
    }

    /** Forgets every player's last step and the cooldown, as after a change of encounter. */
    public void clear() {
        lastStep.clear();
        nextEncounterTick = 0L;
    }

    private static boolean eligible(ServerPlayer player) {
        // Creative and spectator players never meet encounters, as they never count as targets.
        return player != null && player.isAlive() && !player.isRemoved()
                && !player.isCreative() && !player.isSpectator();
    }

    /** Implemented by the add-on that brings Pokemon and trainer battles. */
    public interface Handler {
        /** The translation key of the first problem, or an empty string when it can run. */
        String validate(ServerLevel level, NpcSpawnerEncounter encounter);

        /** A new, not yet added Pokemon for one species row, or null when it cannot be made. */
        Entity createPokemon(ServerLevel level, NpcSpawnerEncounter.WildEntry entry);

        List<String> trainerSources();

        List<String> presentations();

        List<String> introScenes();

        /**
         * Starts the encounter for a player; true when it began. maxActive caps the wild Pokemon
         * that one spawner keeps out at once.
         */
        boolean start(ServerPlayer player, BlockPos origin, NpcSpawnerEncounter encounter,
                      int maxActive, Runnable battleStarted);
    }
}
