/*
 * Stores one set of random-party generation settings plus a flag that says whether its seed is
 * reused. The settings are passed through a RandomTrainerPartyConfig when the profile is built,
 * and the profile converts back to that config when a party is generated. It is saved to and
 * loaded from NBT by way of that same config. The fixedSeed flag is stored on the profile only,
 * and toConfig uses it to choose between the stored seed and a caller-supplied one.
 */
package net.pelrevel.cobblenpc;

import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

public record PartyGenerationProfile(
        int partySize,
        int minLevel,
        int maxLevel,
        Set<Integer> generations,
        Set<String> types,
        boolean allowLegendary,
        boolean allowMythical,
        boolean allowDuplicates,
        String evolutionStage,
        double shinyChance,
        String ivPreset,
        String evPreset,
        boolean autoNature,
        boolean autoAbility,
        boolean autoMoves,
        boolean fixedSeed,
        long seed
) {
    public PartyGenerationProfile {
        // The raw values go through the RandomTrainerPartyConfig constructor, and the fields it
        // returns replace the record's components, so a profile holds whatever that config would
        // hold. The legendary, mythical, duplicate and auto flags, fixedSeed and seed are not read
        // back and stay as given.
        var normalized = new RandomTrainerPartyConfig(
                partySize, minLevel, maxLevel, generations, types, allowLegendary, allowMythical,
                allowDuplicates, evolutionStage, shinyChance, ivPreset, evPreset, autoNature, autoAbility,
                autoMoves, seed);
        partySize = normalized.partySize();
        minLevel = normalized.minLevel();
        maxLevel = normalized.maxLevel();
        generations = normalized.generations();
        types = normalized.types();
        evolutionStage = normalized.evolutionStage();
        shinyChance = normalized.shinyChance();
        ivPreset = normalized.ivPreset();
        evPreset = normalized.evPreset();
    }

    public static PartyGenerationProfile fromConfig(RandomTrainerPartyConfig config, boolean fixedSeed) {
        // A null config falls back to the defaults built with seed 0.
        var safe = config == null ? RandomTrainerPartyConfig.defaults(0L) : config;
        return new PartyGenerationProfile(
                safe.partySize(), safe.minLevel(), safe.maxLevel(), safe.generations(), safe.types(),
                safe.allowLegendary(), safe.allowMythical(), safe.allowDuplicates(),
                safe.evolutionStage(), safe.shinyChance(), safe.ivPreset(), safe.evPreset(),
                safe.autoNature(), safe.autoAbility(), safe.autoMoves(), fixedSeed, safe.seed());
    }

    public RandomTrainerPartyConfig toConfig(
            long generatedSeed,
            String strategy,
            List<CobbleTrainerData.PokemonSlot> baseParty,
            Set<Integer> preservedSlots) {
        // With fixedSeed false, stored seed 42 and generatedSeed 7, the config gets 7; with
        // fixedSeed true it gets 42.
        return new RandomTrainerPartyConfig(
                partySize, minLevel, maxLevel, generations, types, allowLegendary, allowMythical,
                allowDuplicates, evolutionStage, shinyChance, ivPreset, evPreset, autoNature, autoAbility,
                autoMoves, fixedSeed ? seed : generatedSeed, strategy, baseParty, preservedSlots);
    }

    public CompoundTag toNbt() {
        // The config's own NBT writer is reused with empty strategy, party and slots, and then
        // those keys are dropped. This leaves only the profile's settings, with FixedSeed added.
        var nbt = toConfig(seed, "", List.of(), Set.of()).toNbt();
        nbt.remove("Strategy");
        nbt.remove("BaseParty");
        nbt.remove("PreservedSlots");
        nbt.putBoolean("FixedSeed", fixedSeed);
        return nbt;
    }

    public static PartyGenerationProfile fromNbt(CompoundTag nbt) {
        if (nbt == null) return null;
        // A null tag returns null rather than a default profile. A tag without FixedSeed reads as
        // false.
        return fromConfig(RandomTrainerPartyConfig.fromNbt(nbt), nbt.getBoolean("FixedSeed"));
    }
}
