/*
 * Holds the battle configuration of an NPC (trainer or single Pokemon opponent, party, rounds,
 * rewards, appearance and rematch rules) as an immutable record that is read from and written to a
 * compound under the NPC's extra NBT. Every construction path ends in the canonical constructor,
 * which clamps and cleans each field and makes the top-level party, format, skill, Pokemon and
 * appearance mirror the first round. Loading goes through fromNbt, which folds older layouts
 * (rewards under the options, after-use settings, per-round inventory) into the current shape
 * before normalizing. Callers then use round, roundIndex and canChallenge with a clear count to
 * pick which round a fight uses, and toNpcAppearance to turn a round into display data. The nested
 * records hold per-slot Pokemon data, battle mechanics, IVs and EVs, each validating its own
 * ranges.
 */
package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;

/**
 * Battle role and battle ruleset for Cobblemon NPCs.
 *
 * This is immutable and serialized to the NPC's extra NBT.
 */
public record CobbleTrainerData(
        boolean enabled,
        String name,
        int aiSkill,
        String battleType,
        String format,
        List<PokemonSlot> party,
        PokemonSlot pokemon,
        Appearance appearance,
        CobbleTrainerOptions options,
        List<CobbleTrainerRound> rounds,
        String presentationProfile,
        String trainerNameSource,
        TrainerGeneralInventory generalInventory,
        String trainerKey
) {
    /**
     * Key of the compound inside the NPC's extra data that holds this record; fromNpc and
     * saveToNpc both use it.
     */
    public static final String ROOT_KEY = "CobbleTrainer";
    /**
     * Upper bound on party slots, applied both when reading the Party list and again in the
     * canonical constructor.
     */
    public static final int MAX_PARTY_SIZE = 6;
    /**
     * Presentation profile used when none is given and the battle type is trainer; the Pokemon
     * variant below is used for the pokemon battle type.
     */
    public static final String DEFAULT_TRAINER_PRESENTATION = "presets/vs_trainer.json";
    public static final String DEFAULT_POKEMON_PRESENTATION = "presets/vs_pokemon.json";

    /**
     * Normalizes every field before it is stored, so any instance, however built, satisfies these
     * rules: the name is at most 64 characters, the battle type is one of two values, the format
     * one of three, and at least one round exists.
     */
    public CobbleTrainerData {
        name = clean(name, "Trainer", 64);
        // Clamps the skill to 0..5, so 9 becomes 5 and -2 becomes 0.
        aiSkill = Math.max(0, Math.min(5, aiSkill));
        // The aliases "wild" and "boss" fold into "pokemon"; any other value, including blank,
        // becomes "trainer". The reassigned battleType is what the later checks in this
        // constructor compare against.
        battleType = switch (clean(battleType, "trainer", 16).toLowerCase(Locale.ROOT)) {
            case "pokemon", "wild", "boss" -> "pokemon";
            default -> "trainer";
        };
        // Any value other than doubles or triples, case-insensitively, falls back to singles.
        format = switch (clean(format, "singles", 16).toLowerCase(Locale.ROOT)) {
            case "doubles" -> "doubles";
            case "triples" -> "triples";
            default -> "singles";
        };

        // Extra party entries beyond six are dropped here, not rejected.
        List<PokemonSlot> normalizedParty = party == null
                ? List.of()
                : party.stream().limit(MAX_PARTY_SIZE).toList();
        // A missing single Pokemon is taken from the first party slot, or the default slot when
        // the party is empty too.
        pokemon = pokemon == null
                ? (normalizedParty.isEmpty() ? PokemonSlot.defaults() : normalizedParty.getFirst())
                : pokemon;
        appearance = appearance == null ? Appearance.defaults() : appearance;
        options = options == null ? CobbleTrainerOptions.defaults() : options;
        // A blank profile takes the default matching the already normalized battle type;
        // backslashes become forward slashes, so "presets\vs.json" is stored as "presets/vs.json".
        presentationProfile = clean(
                presentationProfile,
                "pokemon".equals(battleType) ? DEFAULT_POKEMON_PRESENTATION : DEFAULT_TRAINER_PRESENTATION,
                256
        ).replace('\\', '/');
        // Only "npc", in any case, is kept; everything else, null included, becomes "profile".
        trainerNameSource = "npc".equalsIgnoreCase(trainerNameSource) ? "npc" : "profile";
        trainerKey = trainerKey == null ? "" : trainerKey.trim();
        generalInventory = generalInventory == null ? TrainerGeneralInventory.empty() : generalInventory;

        // At most 16 rounds are kept, the same cap fromNbt uses when reading the Rounds list.
        List<CobbleTrainerRound> normalizedRounds = rounds == null
                ? List.of()
                : rounds.stream().limit(16).toList();
        // For the pokemon battle type the party is always emptied, and when no round is given one
        // is built from the single Pokemon and appearance with default rewards. The top-level
        // Pokemon and appearance are then overwritten from round 0, so round 0 is the source of
        // truth for them.
        if ("pokemon".equals(battleType)) {
            party = List.of();
            if (normalizedRounds.isEmpty()) {
                normalizedRounds = List.of(CobbleTrainerRound.forPokemon(pokemon, appearance,
                        CobbleTrainerRound.RewardGroup.defaults()));
            }
            CobbleTrainerRound first = normalizedRounds.getFirst();
            pokemon = first.pokemon();
            appearance = first.appearance();
            rounds = normalizedRounds;
        } else {
            // For trainers an empty party becomes one default slot, and with no rounds a single
            // round is derived from the format, skill and party. Party, format and skill are then
            // replaced by round 0's values, so editing only these top-level fields is lost unless
            // round 0 is updated too.
            party = normalizedParty.isEmpty() ? List.of(PokemonSlot.defaults()) : normalizedParty;
            if (normalizedRounds.isEmpty()) {
                normalizedRounds = List.of(CobbleTrainerRound.fromLegacy(format, aiSkill, party));
            }
            CobbleTrainerRound first = normalizedRounds.getFirst();
            party = first.party();
            format = first.format();
            aiSkill = first.aiSkill();
            rounds = normalizedRounds;
        }
    }

    /**
     * Delegates with an empty trainer key; the canonical constructor keeps it as "".
     */
    public CobbleTrainerData(
            boolean enabled,
            String name,
            int aiSkill,
            String battleType,
            String format,
            List<PokemonSlot> party,
            PokemonSlot pokemon,
            Appearance appearance,
            CobbleTrainerOptions options,
            List<CobbleTrainerRound> rounds,
            String presentationProfile,
            String trainerNameSource,
            TrainerGeneralInventory generalInventory
    ) {
        this(enabled, name, aiSkill, battleType, format, party, pokemon, appearance,
                options, rounds, presentationProfile, trainerNameSource, generalInventory, "");
    }

    /**
     * Delegates with an empty general inventory, the same value the canonical constructor
     * substitutes for null.
     */
    public CobbleTrainerData(
            boolean enabled,
            String name,
            int aiSkill,
            String battleType,
            String format,
            List<PokemonSlot> party,
            PokemonSlot pokemon,
            Appearance appearance,
            CobbleTrainerOptions options,
            List<CobbleTrainerRound> rounds,
            String presentationProfile,
            String trainerNameSource
    ) {
        this(enabled, name, aiSkill, battleType, format, party, pokemon, appearance,
                options, rounds, presentationProfile, trainerNameSource, TrainerGeneralInventory.empty());
    }

    /**
     * Delegates with "profile" as the name source.
     */
    public CobbleTrainerData(
            boolean enabled,
            String name,
            int aiSkill,
            String battleType,
            String format,
            List<PokemonSlot> party,
            PokemonSlot pokemon,
            Appearance appearance,
            CobbleTrainerOptions options,
            List<CobbleTrainerRound> rounds,
            String presentationProfile
    ) {
        this(enabled, name, aiSkill, battleType, format, party, pokemon, appearance, options, rounds,
                presentationProfile, "profile");
    }

    /**
     * Delegates with a blank presentation profile, which the canonical constructor replaces by the
     * default for the battle type.
     */
    public CobbleTrainerData(
            boolean enabled,
            String name,
            int aiSkill,
            String battleType,
            String format,
            List<PokemonSlot> party,
            PokemonSlot pokemon,
            Appearance appearance,
            CobbleTrainerOptions options,
            List<CobbleTrainerRound> rounds
    ) {
        this(enabled, name, aiSkill, battleType, format, party, pokemon, appearance, options, rounds, "");
    }

    /**
     * Shortest form: default options and no rounds, so one round is synthesized from the remaining
     * arguments.
     */
    public CobbleTrainerData(
            boolean enabled,
            String name,
            int aiSkill,
            String battleType,
            String format,
            List<PokemonSlot> party,
            PokemonSlot pokemon,
            Appearance appearance
    ) {
        this(enabled, name, aiSkill, battleType, format, party, pokemon, appearance,
                CobbleTrainerOptions.defaults(), List.of());
    }

    /**
     * The key is trimmed by the canonical constructor and a null key becomes "".
     */
    public CobbleTrainerData withTrainerKey(String key) {
        return new CobbleTrainerData(enabled, name, aiSkill, battleType, format, party, pokemon, appearance,
                options, rounds, presentationProfile, trainerNameSource, generalInventory, key);
    }

    /**
     * Disabled trainer with one default party slot; returned by fromNpc whenever no stored data is
     * found.
     */
    public static CobbleTrainerData defaults() {
        return new CobbleTrainerData(false, "Trainer", 3, "trainer", "singles",
                List.of(PokemonSlot.defaults()), PokemonSlot.defaults(), Appearance.defaults(),
                CobbleTrainerOptions.defaults(), List.of());
    }

    /**
     * Enabled singles trainer whose only round carries an after-action group of one badge reward
     * with the fixed identifier below.
     */
    public static CobbleTrainerData defaultTrainer() {
        CobbleTrainerRound.Reward badge = new CobbleTrainerRound.Reward(
                "badge", "give",
                "50759b3b-08e0-3e3c-9882-ab9c7e23b7d2", "", 1.0F,
                "win"
        );
        // The group is applied to every clear, not only the first one.
        CobbleTrainerRound round = CobbleTrainerRound.defaults().withAfterActions(
                new CobbleTrainerRound.RewardGroup("all", "every_clear", List.of(badge)));
        return new CobbleTrainerData(true, "Trainer", 3, "trainer", "singles",
                List.of(PokemonSlot.defaults()), PokemonSlot.defaults(), Appearance.defaults(),
                CobbleTrainerOptions.defaults(), List.of(round));
    }

    /**
     * Enabled single-Pokemon opponent with skill 0 and no party; the canonical constructor builds
     * its only round from the default slot and appearance.
     */
    public static CobbleTrainerData defaultPokemonItself() {
        return new CobbleTrainerData(true, "Pokemon", 0, "pokemon", "singles",
                List.of(), PokemonSlot.defaults(), Appearance.defaults(), CobbleTrainerOptions.defaults(), List.of());
    }

    /**
     * Falls back to defaults when the entity, its extra data or the root compound is missing.
     */
    public static CobbleTrainerData fromNpc(LivingEntity npc) {
        if (npc == null || CobbleNpcActorData.extra(npc) == null || !CobbleNpcActorData.extra(npc).contains(ROOT_KEY)) {
            return defaults();
        }
        CobbleTrainerData data = fromNbt(CobbleNpcActorData.extra(npc).getCompound(ROOT_KEY));
        // Trainer data, and Pokemon data that stored its own Appearance compound, are returned as
        // read.
        if (!"pokemon".equals(data.battleType()) || CobbleNpcActorData.extra(npc).getCompound(ROOT_KEY).contains("Appearance")) {
            return data;
        }
        // Pokemon data saved without an Appearance compound takes its appearance from the NPC's
        // current display data, which also updates round 0 through withAppearance.
        return data.withAppearance(Appearance.fromNpcData(CobbleNpcData.fromNpc(npc)));
    }

    /**
     * Reads the compound written by toNbt and upgrades older layouts before the canonical
     * constructor normalizes everything. Missing keys read as empty strings, zero or false with
     * CompoundTag's getters, so a missing Name becomes "Trainer" and a missing AiSkill becomes 0.
     */
    public static CobbleTrainerData fromNbt(CompoundTag nbt) {
        List<PokemonSlot> party = new ArrayList<>();
        var list = nbt.getList("Party", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(MAX_PARTY_SIZE, list.size()); i++) {
            party.add(PokemonSlot.fromNbt(list.getCompound(i)));
        }
        // A stored Pokemon compound wins; otherwise the first party slot or the default slot is
        // used.
        PokemonSlot pokemon = nbt.contains("Pokemon", Tag.TAG_COMPOUND)
                ? PokemonSlot.fromNbt(nbt.getCompound("Pokemon"))
                : (party.isEmpty() ? PokemonSlot.defaults() : party.getFirst());
        Appearance appearance = nbt.contains("Appearance", Tag.TAG_COMPOUND)
                ? Appearance.fromNbt(nbt.getCompound("Appearance"))
                : Appearance.defaults();
        // An empty compound stands in for missing options so that both the options reader and the
        // legacy rewards lookup below get a non-null tag.
        CompoundTag optionsNbt = nbt.contains("Options", Tag.TAG_COMPOUND)
                ? nbt.getCompound("Options")
                : new CompoundTag();
        CobbleTrainerOptions options = CobbleTrainerOptions.fromNbt(optionsNbt);
        List<CobbleTrainerRound> rounds = new ArrayList<>();
        var roundList = nbt.getList("Rounds", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(16, roundList.size()); i++) {
            rounds.add(CobbleTrainerRound.fromNbt(roundList.getCompound(i)));
        }
        // Older data kept rewards under Options.BattleRules.Rewards instead of on a round; the
        // default group is used when that path is absent.
        CobbleTrainerRound.RewardGroup legacyRewards = optionsNbt.contains("BattleRules", Tag.TAG_COMPOUND)
                && optionsNbt.getCompound("BattleRules").contains("Rewards", Tag.TAG_COMPOUND)
                ? CobbleTrainerRound.RewardGroup.fromNbt(optionsNbt.getCompound("BattleRules").getCompound("Rewards"))
                : CobbleTrainerRound.RewardGroup.defaults();
        // Legacy rewards are moved onto a round only when non-empty: with no stored rounds a first
        // round is built carrying them, and otherwise they fill round 0 only if that round has no
        // rewards of its own, so newer per-round rewards are never replaced.
        if (!legacyRewards.list().isEmpty()) {
            if (rounds.isEmpty()) {
                // The raw BattleType is matched against the same aliases the canonical constructor
                // folds into "pokemon", so legacy "wild" or "boss" data gets a Pokemon round
                // rather than a trainer round.
                rounds.add(List.of("pokemon", "wild", "boss").contains(
                        clean(nbt.getString("BattleType"), "trainer", 16).toLowerCase(Locale.ROOT))
                        ? CobbleTrainerRound.forPokemon(pokemon, appearance, legacyRewards)
                        : CobbleTrainerRound.fromLegacy(nbt.getString("Format"), nbt.getInt("AiSkill"), party)
                                .withRewards(legacyRewards));
            } else if (rounds.getFirst().rewards().list().isEmpty()) {
                rounds.set(0, rounds.getFirst().withRewards(legacyRewards));
            }
        }
        // After-use settings are passed through the migration, and both the rounds and the options
        // it returns replace the ones read above.
        CobbleTrainerMigration.AfterUseMigration afterUse =
                CobbleTrainerMigration.migrateLegacyAfterUse(rounds, options);
        rounds = new ArrayList<>(afterUse.rounds());
        options = afterUse.options();
        // Only data without a GeneralInventory compound goes through the inventory migration, so
        // once saved by toNbt, which always writes one, it is not migrated again.
        boolean hasGeneralInventory = nbt.contains("GeneralInventory", Tag.TAG_COMPOUND);
        TrainerGeneralInventory generalInventory = hasGeneralInventory
                ? TrainerGeneralInventory.fromNbt(nbt.getCompound("GeneralInventory"))
                : TrainerGeneralInventory.empty();
        if (!hasGeneralInventory) {
            TrainerInventoryMigration.Result inventoryMigration =
                    TrainerInventoryMigration.migrateLegacy(rounds, generalInventory);
            rounds = new ArrayList<>(inventoryMigration.rounds());
            generalInventory = inventoryMigration.generalInventory();
        }
        // Every read value goes through the canonical constructor, so a stored 5-slot party with
        // 20 rounds still comes back with at most six slots and 16 rounds.
        return new CobbleTrainerData(
                nbt.getBoolean("Enabled"),
                nbt.getString("Name"),
                nbt.getInt("AiSkill"),
                nbt.getString("BattleType"),
                nbt.getString("Format"),
                party,
                pokemon,
                appearance,
                options,
                rounds,
                nbt.getString("PresentationProfile"),
                nbt.getString("TrainerNameSource"),
                generalInventory,
                nbt.getString("TrainerKey")
        );
    }

    /**
     * The after-use migration also runs on write, so the stored Options and Rounds are always its
     * output even when the record was built in code from old-style values.
     */
    public CompoundTag toNbt() {
        CobbleTrainerMigration.AfterUseMigration afterUse =
                CobbleTrainerMigration.migrateLegacyAfterUse(rounds, options);
        CompoundTag nbt = new CompoundTag();
        nbt.putBoolean("Enabled", enabled);
        nbt.putString("Name", name);
        nbt.putInt("AiSkill", aiSkill);
        nbt.putString("BattleType", battleType);
        nbt.putString("Format", format);
        nbt.putString("PresentationProfile", presentationProfile);
        nbt.putString("TrainerNameSource", trainerNameSource);
        nbt.putString("TrainerKey", trainerKey);
        nbt.put("GeneralInventory", generalInventory.toNbt());
        // Party, Pokemon and Appearance are written for both battle types, even though one of them
        // is ignored or overwritten from round 0 on the next load.
        ListTag list = new ListTag();
        for (PokemonSlot slot : party) {
            list.add(slot.toNbt());
        }
        nbt.put("Party", list);
        nbt.put("Pokemon", pokemon.toNbt());
        nbt.put("Appearance", appearance.toNbt());
        nbt.put("Options", afterUse.options().toNbt());
        ListTag roundList = new ListTag();
        afterUse.rounds().forEach(round -> roundList.add(round.toNbt()));
        nbt.put("Rounds", roundList);
        return nbt;
    }

    /**
     * Replaces the whole stored compound under the root key, marks the NPC data as touched, and
     * only then invalidates the trainer binding, so the invalidation follows the new data being
     * written.
     */
    public void saveToNpc(LivingEntity npc) {
        CobbleNpcActorData.extra(npc).put(ROOT_KEY, toNbt());
        CobbleNpcActorData.touch(npc);
        CobbleApplyBindingStore.invalidateTrainer(npc);
    }

    /**
     * For trainers only the top-level appearance changes.
     */
    public CobbleTrainerData withAppearance(Appearance value) {
        if (!"pokemon".equals(battleType)) {
            return new CobbleTrainerData(enabled, name, aiSkill, battleType, format,
                    party, pokemon, value, options, rounds, presentationProfile, trainerNameSource, generalInventory,
                    trainerKey);
        }
        // For the pokemon battle type round 0 must carry the new appearance as well, because the
        // canonical constructor copies the appearance back from round 0 and would otherwise undo
        // the change.
        List<CobbleTrainerRound> next = new ArrayList<>(rounds);
        CobbleTrainerRound first = next.isEmpty()
                ? CobbleTrainerRound.forPokemon(pokemon, value, CobbleTrainerRound.RewardGroup.defaults())
                : next.getFirst().withPokemonPayload(next.getFirst().pokemon(), value);
        if (next.isEmpty()) {
            next.add(first);
        } else {
            next.set(0, first);
        }
        return new CobbleTrainerData(enabled, name, aiSkill, battleType, format, party,
                pokemon, value, options, next, presentationProfile, trainerNameSource, generalInventory, trainerKey);
    }

    /**
     * The parameters shadow the record fields, so the constructor below receives the edited skill,
     * format and party. Non-trainer data is returned unchanged.
     */
    public CobbleTrainerData withEditedBase(int aiSkill, String format, List<PokemonSlot> party) {
        if (!"trainer".equals(battleType)) {
            return this;
        }
        List<CobbleTrainerRound> next = new ArrayList<>(rounds);
        CobbleTrainerRound first = next.isEmpty()
                ? CobbleTrainerRound.defaults()
                : next.getFirst();
        // Round 0 is edited as well because the canonical constructor takes party, format and
        // skill from round 0; with no rounds a default round is edited and added as the first one.
        CobbleTrainerRound edited = first.withBattle(format, aiSkill, party);
        if (next.isEmpty()) {
            next.add(edited);
        } else {
            next.set(0, edited);
        }
        return new CobbleTrainerData(enabled, name, aiSkill, battleType, format, party,
                pokemon, appearance, options, next, presentationProfile, trainerNameSource, generalInventory,
                trainerKey);
    }

    public boolean usesNpcName() {
        return "npc".equals(trainerNameSource);
    }

    /**
     * The value is normalized by the canonical constructor, so anything other than "npc" stores
     * "profile".
     */
    public CobbleTrainerData withTrainerNameSource(String value) {
        return new CobbleTrainerData(enabled, name, aiSkill, battleType, format, party,
                pokemon, appearance, options, rounds, presentationProfile, value, generalInventory, trainerKey);
    }

    public CobbleTrainerData withGeneralInventory(TrainerGeneralInventory value) {
        return new CobbleTrainerData(enabled, name, aiSkill, battleType, format, party,
                pokemon, appearance, options, rounds, presentationProfile, trainerNameSource, value, trainerKey);
    }

    /**
     * Out-of-range indexes are clamped: with three rounds, index 7 returns round 2 and index -1
     * returns round 0.
     */
    public CobbleTrainerRound round(int index) {
        if (rounds.isEmpty()) {
            // When the list is empty a round is synthesized from the top-level fields, the same
            // way the canonical constructor would build it.
            return "pokemon".equals(battleType)
                    ? CobbleTrainerRound.forPokemon(pokemon, appearance, CobbleTrainerRound.RewardGroup.defaults())
                    : CobbleTrainerRound.fromLegacy(format, aiSkill, party);
        }
        return rounds.get(Math.max(0, Math.min(rounds.size() - 1, index)));
    }

    /**
     * A first fight (clear count zero or less) is always allowed, as is any repeat against a
     * Pokemon with at most one round. Otherwise rematches must be enabled and a negative maximum
     * means unlimited: with a maximum of 2, clear counts 1 and 2 may fight and 3 may not.
     */
    public boolean canChallenge(int clearCount) {
        if (clearCount <= 0 || ("pokemon".equals(battleType) && rounds.size() <= 1)) {
            return true;
        }
        CobbleTrainerOptions.Rematch rematch = options.rematch();
        return rematch.enabled()
                && (rematch.maxRematches() < 0 || clearCount <= rematch.maxRematches());
    }

    /**
     * Picks the round for the next fight from the clear count. A single round or a first fight
     * always uses round 0.
     */
    public int roundIndex(int clearCount) {
        if (rounds.size() <= 1 || clearCount <= 0) {
            return 0;
        }
        CobbleTrainerOptions.Rematch rematch = options.rematch();
        // The start round is clamped into the list, and the offset counts rematches, so the first
        // rematch (clear count 1) has offset 0.
        int start = Math.max(0, Math.min(rounds.size() - 1, rematch.startRound()));
        int offset = Math.max(0, clearCount - 1);
        return switch (rematch.roundMode()) {
            // With five rounds and start 1, "continue" moves one round per clear and then stays on
            // the last: clear count 4 gives min(4, 1 + 3) = 4 and clear count 6 also gives 4.
            case "continue" -> Math.min(rounds.size() - 1, start + offset);
            // "loop" cycles through the rounds from start to the end: with five rounds and start
            // 1, clear count 6 gives 1 + (5 % 4) = 2. Any other mode always uses the start round.
            case "loop" -> start + (offset % Math.max(1, rounds.size() - start));
            default -> start;
        };
    }

    /** Builds the NPC display data from the first round. */
    public CobbleNpcData toNpcAppearance() {
        return toNpcAppearance(round(0));
    }

    /**
     * A null round falls back to round 0. Pokemon opponents take species and appearance from the
     * given round; trainers use the top-level Pokemon and appearance whatever round is passed.
     */
    public CobbleNpcData toNpcAppearance(CobbleTrainerRound round) {
        CobbleTrainerRound safeRound = round == null ? round(0) : round;
        PokemonSlot pokemon = "pokemon".equals(battleType) ? safeRound.pokemon() : this.pokemon;
        Appearance appearance = "pokemon".equals(battleType) ? safeRound.appearance() : this.appearance;
        // The aspect list is the form, then the gender unless it is "random", then each
        // comma-separated aspect trimmed and skipped if blank or already present. For form
        // "alolan", gender "female" and aspects "shiny, alolan" the result is
        // "alolan,female,shiny".
        List<String> aspects = new ArrayList<>();
        if (!pokemon.form().isBlank()) {
            aspects.add(pokemon.form());
        }
        if (!"random".equals(pokemon.gender())) {
            aspects.add(pokemon.gender());
        }
        for (String value : pokemon.aspects().split(",")) {
            String clean = value.trim();
            if (!clean.isBlank() && !aspects.contains(clean)) {
                aspects.add(clean);
            }
        }
        return new CobbleNpcData(
                appearance.enabled(),
                pokemon.species(),
                String.join(",", aspects),
                pokemon.shiny(),
                appearance.shining(),
                appearance.scale(),
                appearance.pose(),
                appearance.animation(),
                0L
        );
    }

    /**
     * Trims, substitutes the fallback for null or blank input, and cuts the result to maxLength
     * characters; a fallback is returned unchanged when it already fits.
     */
    private static String clean(String value, String fallback, int maxLength) {
        String result = value == null ? "" : value.trim();
        if (result.isEmpty()) {
            result = fallback;
        }
        return result.length() <= maxLength ? result : result.substring(0, maxLength);
    }

    public record Appearance(
            boolean enabled,
            float scale,
            String pose,
            String animation,
            boolean shining
    ) {
        /**
         * Non-finite scales (NaN or infinite) reset to 1.0 and finite ones clamp to 0.05..12, so
         * 20 becomes 12 and 0 becomes 0.05.
         */
        public Appearance {
            scale = Float.isFinite(scale) ? Math.max(0.05F, Math.min(12.0F, scale)) : 1.0F;
            // Poses are stored upper-case, and "none" in any case is treated as "AUTO".
            pose = clean(pose, "AUTO", 32).toUpperCase(Locale.ROOT);
            if ("NONE".equals(pose)) {
                pose = "AUTO";
            }
            // An animation of "none" in any case is stored as empty, so blank is the only form of
            // no animation.
            animation = clean(animation, "", 96);
            if ("NONE".equalsIgnoreCase(animation)) {
                animation = "";
            }
        }

        /**
         * Shorthand for an enabled appearance.
         */
        public Appearance(float scale, String pose, String animation, boolean shining) {
            this(true, scale, pose, animation, shining);
        }

        public static Appearance defaults() {
            return new Appearance(true, 1.0F, "AUTO", "", false);
        }

        public static Appearance fromNpcData(CobbleNpcData data) {
            if (data == null) {
                return defaults();
            }
            return new Appearance(data.enabled(), data.scale(), data.pose(), data.animation(), data.shining());
        }

        /**
         * A missing Enabled key means enabled, and a missing Scale means 1.0, so compounds written
         * before these keys existed still load visibly at normal size.
         */
        public static Appearance fromNbt(CompoundTag nbt) {
            return new Appearance(
                    !nbt.contains("Enabled") || nbt.getBoolean("Enabled"),
                    nbt.contains("Scale") ? nbt.getFloat("Scale") : 1.0F,
                    nbt.getString("Pose"),
                    nbt.getString("Animation"),
                    nbt.getBoolean("Shining")
            );
        }

        public CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putBoolean("Enabled", enabled);
            nbt.putFloat("Scale", scale);
            nbt.putString("Pose", pose);
            nbt.putString("Animation", animation);
            nbt.putBoolean("Shining", shining);
            return nbt;
        }
    }

    public record PokemonSlot(
            String species,
            String form,
            String aspects,
            String gender,
            boolean shiny,
            int level,
            String nature,
            String ability,
            List<String> moves,
            String pokeball,
            String heldItem,
            IndividualValues ivs,
            EffortValues evs,
            PokemonBattleMechanics battleMechanics
    ) {
        public static final String DEFAULT_POKEBALL = "cobblemon:poke_ball";
        public static final String DEFAULT_GENDER = "random";

        /**
         * Every string is trimmed, capped and lower-cased, and null IVs, EVs or mechanics become
         * random IVs, default EVs and default mechanics, so no component is ever null.
         */
        public PokemonSlot {
            species = normalizeSpecies(species);
            form = clean(form, "", 64).toLowerCase(Locale.ROOT);
            aspects = clean(aspects, "", 256).toLowerCase(Locale.ROOT);
            gender = normalizeGender(gender);
            // Level clamps to 1..100; a missing Level key reads as 0 and therefore becomes 1.
            level = Math.max(1, Math.min(100, level));
            nature = clean(nature, "", 32).toLowerCase(Locale.ROOT);
            ability = clean(ability, "", 64).toLowerCase(Locale.ROOT);
            // Moves are cleaned and lower-cased, blanks and duplicates are removed, and only the
            // first four survive, so ["Tackle", "tackle", "", "Growl"] becomes ["tackle",
            // "growl"].
            moves = moves == null ? List.of() : moves.stream()
                    .map(move -> clean(move, "", 64).toLowerCase(Locale.ROOT))
                    .filter(move -> !move.isBlank())
                    .distinct()
                    .limit(4)
                    .toList();
            pokeball = normalizePokeball(pokeball);
            heldItem = clean(heldItem, "", 128).toLowerCase(Locale.ROOT);
            ivs = ivs == null ? IndividualValues.random() : ivs;
            evs = evs == null ? EffortValues.defaults() : evs;
            battleMechanics = battleMechanics == null ? PokemonBattleMechanics.defaults() : battleMechanics;
        }

        /**
         * Delegates with default battle mechanics.
         */
        public PokemonSlot(
                String species,
                String form,
                String aspects,
                String gender,
                boolean shiny,
                int level,
                String nature,
                String ability,
                List<String> moves,
                String pokeball,
                String heldItem,
                IndividualValues ivs,
                EffortValues evs
        ) {
            this(species, form, aspects, gender, shiny, level, nature, ability, moves, pokeball,
                    heldItem, ivs, evs, PokemonBattleMechanics.defaults());
        }

        /**
         * Delegates with random IVs and default EVs.
         */
        public PokemonSlot(
                String species,
                String form,
                String aspects,
                String gender,
                boolean shiny,
                int level,
                String nature,
                String ability,
                List<String> moves,
                String pokeball,
                String heldItem
        ) {
            this(species, form, aspects, gender, shiny, level, nature, ability, moves, pokeball, heldItem,
                    IndividualValues.random(), EffortValues.defaults());
        }

        /**
         * Delegates with the random gender.
         */
        public PokemonSlot(
                String species,
                String form,
                String aspects,
                boolean shiny,
                int level,
                String nature,
                String ability,
                List<String> moves,
                String pokeball,
                String heldItem
        ) {
            this(species, form, aspects, DEFAULT_GENDER, shiny, level, nature, ability, moves,
                    pokeball, heldItem, IndividualValues.random(), EffortValues.defaults());
        }

        /**
         * Level 5 default species with the default ball, no moves, random IVs and default EVs.
         */
        public static PokemonSlot defaults() {
            return new PokemonSlot("cobblemon:bulbasaur", "", "", DEFAULT_GENDER, false, 5,
                    "", "", List.of(), DEFAULT_POKEBALL, "", IndividualValues.random(), EffortValues.defaults());
        }

        /**
         * Moves are read from keys Move0..Move3 and blank ones are skipped, matching how toNbt
         * writes only as many keys as there are moves.
         */
        public static PokemonSlot fromNbt(CompoundTag nbt) {
            List<String> moves = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                String move = nbt.getString("Move" + i);
                if (!move.isBlank()) {
                    moves.add(move);
                }
            }
            return new PokemonSlot(
                    nbt.getString("Species"),
                    nbt.getString("Form"),
                    nbt.getString("Aspects"),
                    nbt.contains("Gender", Tag.TAG_STRING) ? nbt.getString("Gender") : DEFAULT_GENDER,
                    nbt.getBoolean("Shiny"),
                    nbt.getInt("Level"),
                    nbt.getString("Nature"),
                    nbt.getString("Ability"),
                    moves,
                    nbt.getString("Pokeball"),
                    nbt.getString("HeldItem"),
                    nbt.contains("IVs", Tag.TAG_COMPOUND) ? IndividualValues.fromNbt(nbt.getCompound("IVs")) : IndividualValues.random(),
                    nbt.contains("EVs", Tag.TAG_COMPOUND) ? EffortValues.fromNbt(nbt.getCompound("EVs")) : EffortValues.defaults(),
                    nbt.contains("BattleMechanics", Tag.TAG_COMPOUND)
                            ? PokemonBattleMechanics.fromNbt(nbt.getCompound("BattleMechanics"))
                            : PokemonBattleMechanics.defaults()
            );
        }

        /**
         * IVs, EVs and mechanics are written only when they differ from the defaults, and fromNbt
         * restores exactly those defaults when the tags are absent, so a round trip keeps the same
         * values.
         */
        public CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putString("Species", species);
            nbt.putString("Form", form);
            nbt.putString("Aspects", aspects);
            nbt.putString("Gender", gender);
            nbt.putBoolean("Shiny", shiny);
            nbt.putInt("Level", level);
            nbt.putString("Nature", nature);
            nbt.putString("Ability", ability);
            for (int i = 0; i < moves.size(); i++) {
                nbt.putString("Move" + i, moves.get(i));
            }
            nbt.putString("Pokeball", pokeball);
            nbt.putString("HeldItem", heldItem);
            if (ivs.custom()) {
                nbt.put("IVs", ivs.toNbt());
            }
            if (evs.custom()) {
                nbt.put("EVs", evs.toNbt());
            }
            if (!battleMechanics.isDefault()) {
                nbt.put("BattleMechanics", battleMechanics.toNbt());
            }
            return nbt;
        }

        /**
         * A name without a namespace gets "cobblemon:", so "Pikachu" becomes "cobblemon:pikachu";
         * a blank value becomes the default species.
         */
        private static String normalizeSpecies(String value) {
            String clean = clean(value, "cobblemon:bulbasaur", 128).toLowerCase(Locale.ROOT);
            return clean.contains(":") ? clean : "cobblemon:" + clean;
        }

        /**
         * Same namespacing as species, with the default ball as fallback.
         */
        private static String normalizePokeball(String value) {
            String clean = clean(value, DEFAULT_POKEBALL, 128).toLowerCase(Locale.ROOT);
            return clean.contains(":") ? clean : "cobblemon:" + clean;
        }

        /**
         * Only male, female and genderless are kept (lower-cased, so "Male " becomes "male");
         * every other value becomes random.
         */
        private static String normalizeGender(String value) {
            return switch (clean(value, DEFAULT_GENDER, 16).toLowerCase(Locale.ROOT)) {
                case "male", "female", "genderless" -> clean(value, DEFAULT_GENDER, 16).toLowerCase(Locale.ROOT);
                default -> DEFAULT_GENDER;
            };
        }
    }

    /**
     * Per-Pokemon battle mechanics: tera type, dynamax level, gigantamax factor and disabled gimmicks.
     */
    public record PokemonBattleMechanics(
            String teraType, int dynamaxLevel, boolean gigantamaxFactor, Set<String> disabledGimmicks) {
        /**
         * The only gimmick ids that can be disabled; the constructor drops any other id.
         */
        public static final List<String> GIMMICKS = List.of("mega", "ultra", "zmove", "max", "terastal");
        /**
         * Eighteen accepted tera types; any other value is stored as blank, meaning none.
         */
        private static final Set<String> TERA_TYPES = Set.of("normal", "fire", "water", "electric", "grass",
                "ice", "fighting", "poison", "ground", "flying", "psychic", "bug", "rock", "ghost",
                "dragon", "dark", "steel", "fairy");

        public PokemonBattleMechanics(String teraType, int dynamaxLevel, boolean gigantamaxFactor) {
            this(teraType, dynamaxLevel, gigantamaxFactor, Set.of());
        }

        /**
         * Disabled gimmicks are filtered to the known ids and made unmodifiable, the tera type is
         * checked against the accepted list, and the dynamax level is clamped to 0..10.
         */
        public PokemonBattleMechanics {
            disabledGimmicks = disabledGimmicks == null
                    ? Set.of()
                    : disabledGimmicks.stream().filter(GIMMICKS::contains)
                            .collect(Collectors.toUnmodifiableSet());
            String normalizedType = clean(teraType, "", 16).toLowerCase(Locale.ROOT);
            teraType = TERA_TYPES.contains(normalizedType) ? normalizedType : "";
            dynamaxLevel = Math.max(0, Math.min(10, dynamaxLevel));
        }

        /**
         * An unknown id is never allowed, even though it can never appear in the disabled set.
         */
        public boolean allowsGimmick(String id) {
            return GIMMICKS.contains(id) && !disabledGimmicks.contains(id);
        }

        /**
         * Works on a mutable copy; enabling removes the id, and disabling adds it only when it is
         * a known gimmick, so unknown ids leave the set as it was.
         */
        public PokemonBattleMechanics withGimmickAllowed(String id, boolean allowed) {
            Set<String> disabled = new LinkedHashSet<>(disabledGimmicks);
            if (allowed) disabled.remove(id);
            else if (GIMMICKS.contains(id)) disabled.add(id);
            return new PokemonBattleMechanics(teraType, dynamaxLevel, gigantamaxFactor, disabled);
        }

        public static PokemonBattleMechanics defaults() {
            return new PokemonBattleMechanics("", 0, false);
        }

        /**
         * True exactly when toNbt would write an empty compound, which is why PokemonSlot.toNbt
         * skips the tag in that case.
         */
        public boolean isDefault() {
            return teraType.isBlank() && dynamaxLevel == 0 && !gigantamaxFactor
                    && disabledGimmicks.isEmpty();
        }

        /**
         * Only non-default parts are written, and disabled ids are sorted so the same set always
         * produces the same list whatever its iteration order.
         */
        public CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            if (!teraType.isBlank()) nbt.putString("TeraType", teraType);
            if (dynamaxLevel > 0) nbt.putInt("DynamaxLevel", dynamaxLevel);
            if (gigantamaxFactor) nbt.putBoolean("GigantamaxFactor", true);
            ListTag disabled = new ListTag();
            disabledGimmicks.stream().sorted().forEach(id -> disabled.add(StringTag.valueOf(id)));
            if (!disabled.isEmpty()) nbt.put("DisabledGimmicks", disabled);
            return nbt;
        }

        /**
         * Missing keys read as blank, 0 and false, which the constructor treats as no tera type,
         * level 0 and no factor.
         */
        public static PokemonBattleMechanics fromNbt(CompoundTag nbt) {
            if (nbt == null) return defaults();
            return new PokemonBattleMechanics(
                    nbt.getString("TeraType"), nbt.getInt("DynamaxLevel"), nbt.getBoolean("GigantamaxFactor"),
                    readDisabledGimmicks(nbt)
            );
        }

        /**
         * Ids are copied as stored; unknown ones are dropped afterwards by the record constructor.
         */
        private static Set<String> readDisabledGimmicks(CompoundTag nbt) {
            Set<String> result = new LinkedHashSet<>();
            ListTag values = nbt.getList("DisabledGimmicks", Tag.TAG_STRING);
            for (int i = 0; i < values.size(); i++) {
                result.add(values.getString(i));
            }
            return result;
        }
    }

    /** Individual values; random mode stores no explicit stats. */
    public record IndividualValues(
            String mode,
            int hp,
            int attack,
            int defence,
            int specialAttack,
            int specialDefence,
            int speed
    ) {
        public static final String RANDOM = "random";
        public static final String CUSTOM = "custom";
        public static final int MAX_VALUE = 31;

        /**
         * Blank mode means random. Random mode always zeroes the six stats, so random instances
         * compare equal; custom mode demands every stat in 0..31 and any other mode throws.
         */
        public IndividualValues {
            mode = clean(mode, RANDOM, 16).toLowerCase(Locale.ROOT);
            if (RANDOM.equals(mode)) {
                hp = attack = defence = specialAttack = specialDefence = speed = 0;
            } else if (CUSTOM.equals(mode)) {
                requireRange("hp", hp);
                requireRange("attack", attack);
                requireRange("defence", defence);
                requireRange("specialAttack", specialAttack);
                requireRange("specialDefence", specialDefence);
                requireRange("speed", speed);
            } else {
                throw new IllegalArgumentException("IV mode must be random or custom: " + mode);
            }
        }

        public static IndividualValues random() {
            return new IndividualValues(RANDOM, 0, 0, 0, 0, 0, 0);
        }

        public static IndividualValues custom(
                int hp, int attack, int defence, int specialAttack, int specialDefence, int speed) {
            return new IndividualValues(CUSTOM, hp, attack, defence, specialAttack, specialDefence, speed);
        }

        /**
         * Decides whether PokemonSlot.toNbt writes an IVs tag.
         */
        public boolean custom() {
            return CUSTOM.equals(mode);
        }

        public int total() {
            return hp + attack + defence + specialAttack + specialDefence + speed;
        }

        /**
         * Any mode other than "custom", in any case, loads as random. A custom compound with a
         * stat outside 0..31 makes the constructor throw during loading.
         */
        public static IndividualValues fromNbt(CompoundTag nbt) {
            if (nbt == null || !CUSTOM.equalsIgnoreCase(nbt.getString("Mode"))) {
                return random();
            }
            return custom(nbt.getInt("Hp"), nbt.getInt("Attack"), nbt.getInt("Defence"),
                    nbt.getInt("SpecialAttack"), nbt.getInt("SpecialDefence"), nbt.getInt("Speed"));
        }

        public CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putString("Mode", mode);
            nbt.putInt("Hp", hp);
            nbt.putInt("Attack", attack);
            nbt.putInt("Defence", defence);
            nbt.putInt("SpecialAttack", specialAttack);
            nbt.putInt("SpecialDefence", specialDefence);
            nbt.putInt("Speed", speed);
            return nbt;
        }

        /**
         * Throws instead of clamping, so out-of-range custom values never reach the record.
         */
        private static void requireRange(String stat, int value) {
            if (value < 0 || value > MAX_VALUE) {
                throw new IllegalArgumentException("IV " + stat + " must be between 0 and 31: " + value);
            }
        }
    }

    /** Effort values; default mode stores no explicit stats. */
    public record EffortValues(
            String mode,
            int hp,
            int attack,
            int defence,
            int specialAttack,
            int specialDefence,
            int speed
    ) {
        public static final String DEFAULT = "default";
        public static final String CUSTOM = "custom";
        public static final int MAX_STAT_VALUE = 252;
        public static final int MAX_TOTAL_VALUE = 510;

        /**
         * Blank mode means default, which zeroes all stats. Custom mode checks each stat against
         * 0..252 and the sum against 510: 252 + 252 + 6 = 510 passes, while 252 + 252 + 7 = 511
         * throws.
         */
        public EffortValues {
            mode = clean(mode, DEFAULT, 16).toLowerCase(Locale.ROOT);
            if (DEFAULT.equals(mode)) {
                hp = attack = defence = specialAttack = specialDefence = speed = 0;
            } else if (CUSTOM.equals(mode)) {
                requireRange("hp", hp);
                requireRange("attack", attack);
                requireRange("defence", defence);
                requireRange("specialAttack", specialAttack);
                requireRange("specialDefence", specialDefence);
                requireRange("speed", speed);
                int total = hp + attack + defence + specialAttack + specialDefence + speed;
                if (total > MAX_TOTAL_VALUE) {
                    throw new IllegalArgumentException("EV total must be at most 510: " + total);
                }
            } else {
                throw new IllegalArgumentException("EV mode must be default or custom: " + mode);
            }
        }

        public static EffortValues defaults() {
            return new EffortValues(DEFAULT, 0, 0, 0, 0, 0, 0);
        }

        public static EffortValues custom(
                int hp, int attack, int defence, int specialAttack, int specialDefence, int speed) {
            return new EffortValues(CUSTOM, hp, attack, defence, specialAttack, specialDefence, speed);
        }

        /**
         * Decides whether PokemonSlot.toNbt writes an EVs tag.
         */
        public boolean custom() {
            return CUSTOM.equals(mode);
        }

        public int total() {
            return hp + attack + defence + specialAttack + specialDefence + speed;
        }

        /**
         * Non-custom modes load as defaults; custom stats are checked by the constructor, so an
         * invalid stored spread throws while loading.
         */
        public static EffortValues fromNbt(CompoundTag nbt) {
            if (nbt == null || !CUSTOM.equalsIgnoreCase(nbt.getString("Mode"))) {
                return defaults();
            }
            return custom(nbt.getInt("Hp"), nbt.getInt("Attack"), nbt.getInt("Defence"),
                    nbt.getInt("SpecialAttack"), nbt.getInt("SpecialDefence"), nbt.getInt("Speed"));
        }

        public CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putString("Mode", mode);
            nbt.putInt("Hp", hp);
            nbt.putInt("Attack", attack);
            nbt.putInt("Defence", defence);
            nbt.putInt("SpecialAttack", specialAttack);
            nbt.putInt("SpecialDefence", specialDefence);
            nbt.putInt("Speed", speed);
            return nbt;
        }

        /**
         * Per-stat check only; the total limit is applied separately in the constructor.
         */
        private static void requireRange(String stat, int value) {
            if (value < 0 || value > MAX_STAT_VALUE) {
                throw new IllegalArgumentException("EV " + stat + " must be between 0 and 252: " + value);
            }
        }
    }
}
