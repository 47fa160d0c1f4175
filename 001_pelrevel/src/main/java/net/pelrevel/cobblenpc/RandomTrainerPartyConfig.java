/*
 * Holds the settings for generating a random trainer party; the compact constructor normalises
 * every component, so any instance, whether built directly, by defaults or from NBT, holds values
 * in range. The shorter constructors pass an empty strategy, an empty base party and no preserved
 * slots. toNbt and fromNbt carry the settings through a CompoundTag and rely on the constructor to
 * repair stored values. withSeedAndStrategy copies the settings with a new seed and strategy, and
 * generationForDex maps a dex number to a generation from 0 to 9.
 */
package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.pelrevel.cobblenpc.ai.consultant.BattleStrategyCatalog;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Immutable settings for generating a random trainer party. */
public record RandomTrainerPartyConfig(int partySize, int minLevel, int maxLevel, Set<Integer> generations,
                                       Set<String> types, boolean allowLegendary, boolean allowMythical,
                                       boolean allowDuplicates, String evolutionStage, double shinyChance,
                                       String ivPreset, String evPreset, boolean autoNature, boolean autoAbility,
                                       boolean autoMoves, long seed, String strategy, List<CobbleTrainerData.PokemonSlot> baseParty,
                                       Set<Integer> preservedSlots) {
    /**
     * These are the accepted preset values; anything else falls back to "any", "random" or "none".
     */
    public static final Set<String> EVOLUTION_STAGES = Set.of("any", "base", "middle", "final");
    public static final Set<String> IV_PRESETS = Set.of("random", "perfect");
    public static final Set<String> EV_PRESETS = Set.of("none", "balanced", "physical", "special");

    public RandomTrainerPartyConfig {
        // Party size is kept in 1..6 and levels in 1..100, with maxLevel raised to at least
        // minLevel; e.g. min 60 and max 40 give 60..60.
        partySize = clamp(partySize, 1, 6);
        minLevel = clamp(minLevel, 1, 100);
        maxLevel = clamp(maxLevel, minLevel, 100);
        // Nulls and generations outside 1..9 are dropped, and Set.copyOf stores the result as an
        // unmodifiable set separate from the caller's.
        LinkedHashSet<Integer> cleanGenerations = new LinkedHashSet<>();
        if (generations != null) generations.stream().filter(value -> value != null && value >= 1 && value <= 9)
                .sorted().forEach(cleanGenerations::add);
        generations = Set.copyOf(cleanGenerations);
        LinkedHashSet<String> cleanTypes = new LinkedHashSet<>();
        // Types are trimmed and lower-cased with Locale.ROOT; nulls become blank and are dropped
        // with the other blanks.
        if (types != null) types.stream().map(RandomTrainerPartyConfig::clean).filter(value -> !value.isBlank())
                .sorted().forEach(cleanTypes::add);
        types = Set.copyOf(cleanTypes);
        evolutionStage = allowed(evolutionStage, EVOLUTION_STAGES, "any");
        // A NaN or infinite shiny chance becomes 0 before clamping to 0..1.
        shinyChance = Math.max(0D, Math.min(1D, Double.isFinite(shinyChance) ? shinyChance : 0D));
        ivPreset = allowed(ivPreset, IV_PRESETS, "random");
        evPreset = allowed(evPreset, EV_PRESETS, "none");
        // The strategy is kept, trimmed and lower-cased, only when BattleStrategyCatalog.supported
        // accepts it; otherwise an empty string is stored.
        strategy = BattleStrategyCatalog.supported(clean(strategy)) ? clean(strategy) : "";
        // The base party is cut to partySize entries; e.g. partySize 3 with 5 base slots keeps the
        // first 3.
        baseParty = baseParty == null ? List.of() : baseParty.stream().limit(partySize).toList();
        // The lambda below needs effectively final copies, since partySize and baseParty are
        // reassigned in this constructor.
        int normalizedPartySize = partySize;
        int normalizedBaseSize = baseParty.size();
        LinkedHashSet<Integer> cleanPreservedSlots = new LinkedHashSet<>();
        // A preserved slot must index both the trimmed base party and the party; e.g. base size 2
        // with party size 3 keeps only 0 and 1.
        if (preservedSlots != null) preservedSlots.stream().filter(value -> value != null && value >= 0
                        && value < normalizedBaseSize && value < normalizedPartySize).sorted()
                .forEach(cleanPreservedSlots::add);
        preservedSlots = Set.copyOf(cleanPreservedSlots);
    }

    public RandomTrainerPartyConfig(int partySize, int minLevel, int maxLevel, Set<Integer> generations,
                                    Set<String> types, boolean allowLegendary, boolean allowMythical,
                                    boolean allowDuplicates, String evolutionStage, double shinyChance,
                                    String ivPreset, String evPreset, boolean autoNature, boolean autoAbility,
                                    boolean autoMoves, long seed, String strategy) {
        // Builds a config without a base party or preserved slots.
        this(partySize, minLevel, maxLevel, generations, types, allowLegendary, allowMythical, allowDuplicates,
                evolutionStage, shinyChance, ivPreset, evPreset, autoNature, autoAbility, autoMoves, seed, strategy,
                List.of(), Set.of());
    }

    public RandomTrainerPartyConfig(int partySize, int minLevel, int maxLevel, Set<Integer> generations,
                                    Set<String> types, boolean allowLegendary, boolean allowMythical,
                                    boolean allowDuplicates, String evolutionStage, double shinyChance,
                                    String ivPreset, String evPreset, boolean autoNature, boolean autoAbility,
                                    boolean autoMoves, long seed) {
        this(partySize, minLevel, maxLevel, generations, types, allowLegendary, allowMythical, allowDuplicates,
                evolutionStage, shinyChance, ivPreset, evPreset, autoNature, autoAbility, autoMoves, seed, "");
    }

    /** Default settings; the shiny chance is 1 in 4096. */
    public static RandomTrainerPartyConfig defaults(long seed) {
        // Party of 3 at level 50, with no generation or type filter, no legendary, mythical or
        // duplicate picks, random IVs, no EVs and automatic nature, ability and moves.
        return new RandomTrainerPartyConfig(3, 50, 50, Set.of(), Set.of(), false, false, false, "any",
                1D / 4096D, "random", "none", true, true, true, seed);
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.putInt("PartySize", partySize); nbt.putInt("MinLevel", minLevel); nbt.putInt("MaxLevel", maxLevel);
        // Generations are written as an int array and types as one comma-joined string, which
        // fromNbt splits back.
        nbt.putIntArray("Generations", generations.stream().mapToInt(Integer::intValue).toArray());
        nbt.putString("Types", String.join(",", types));
        nbt.putBoolean("AllowLegendary", allowLegendary); nbt.putBoolean("AllowMythical", allowMythical);
        nbt.putBoolean("AllowDuplicates", allowDuplicates); nbt.putString("EvolutionStage", evolutionStage);
        nbt.putDouble("ShinyChance", shinyChance); nbt.putString("IvPreset", ivPreset); nbt.putString("EvPreset", evPreset);
        nbt.putBoolean("AutoNature", autoNature); nbt.putBoolean("AutoAbility", autoAbility); nbt.putBoolean("AutoMoves", autoMoves);
        nbt.putLong("Seed", seed); nbt.putString("Strategy", strategy);
        // Each base slot is written with its own toNbt into a list of compound tags.
        ListTag base = new ListTag(); baseParty.forEach(slot -> base.add(slot.toNbt())); nbt.put("BaseParty", base);
        nbt.putIntArray("PreservedSlots", preservedSlots.stream().mapToInt(Integer::intValue).toArray());
        return nbt;
    }

    public static RandomTrainerPartyConfig fromNbt(CompoundTag nbt) {
        // A null tag yields the defaults with seed 0.
        if (nbt == null) return defaults(0L);
        Set<Integer> generations = new LinkedHashSet<>();
        Arrays.stream(nbt.getIntArray("Generations")).forEach(generations::add);
        // Blank pieces are skipped, so an empty Types string gives an empty set.
        Set<String> types = new LinkedHashSet<>(); for (String value : nbt.getString("Types").split(",")) if (!value.isBlank()) types.add(value);
        List<CobbleTrainerData.PokemonSlot> baseParty = new ArrayList<>();
        ListTag base = nbt.getList("BaseParty", Tag.TAG_COMPOUND);
        // At most six base slots are read; the constructor then trims to the party size.
        for (int index = 0; index < Math.min(6, base.size()); index++) baseParty.add(CobbleTrainerData.PokemonSlot.fromNbt(base.getCompound(index)));
        Set<Integer> preservedSlots = new LinkedHashSet<>(); Arrays.stream(nbt.getIntArray("PreservedSlots"))
                .forEach(preservedSlots::add);
        // The compact constructor repairs out-of-range values here; e.g. a party size read as 0
        // becomes 1.
        return new RandomTrainerPartyConfig(nbt.getInt("PartySize"), nbt.getInt("MinLevel"), nbt.getInt("MaxLevel"),
                generations, types, nbt.getBoolean("AllowLegendary"), nbt.getBoolean("AllowMythical"),
                nbt.getBoolean("AllowDuplicates"), nbt.getString("EvolutionStage"), nbt.getDouble("ShinyChance"),
                nbt.getString("IvPreset"), nbt.getString("EvPreset"), nbt.getBoolean("AutoNature"),
                nbt.getBoolean("AutoAbility"), nbt.getBoolean("AutoMoves"), nbt.getLong("Seed"),
                nbt.getString("Strategy"), baseParty, preservedSlots);
    }

    /**
     * Only the seed and strategy change; the new strategy is validated again, so an unsupported
     * one is stored as empty.
     */
    public RandomTrainerPartyConfig withSeedAndStrategy(long nextSeed, String nextStrategy) {
        return new RandomTrainerPartyConfig(partySize, minLevel, maxLevel, generations, types, allowLegendary,
                allowMythical, allowDuplicates, evolutionStage, shinyChance, ivPreset, evPreset, autoNature,
                autoAbility, autoMoves, nextSeed, nextStrategy, baseParty, preservedSlots);
    }

    public static int generationForDex(int dex) {
        // Each test is the upper dex bound of a generation; e.g. 152 gives 2, 906 and above give
        // 9, and 0 or less gives 0.
        if (dex <= 0) return 0; if (dex <= 151) return 1; if (dex <= 251) return 2; if (dex <= 386) return 3;
        if (dex <= 493) return 4; if (dex <= 649) return 5; if (dex <= 721) return 6; if (dex <= 809) return 7;
        if (dex <= 905) return 8; return 9;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static String allowed(String value, Set<String> options, String fallback) {
        String clean = clean(value); return options.contains(clean) ? clean : fallback;
    }
    /**
     * Null-safe normalisation shared by all string settings: trimmed and lower-cased with
     * Locale.ROOT.
     */
    private static String clean(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
}
