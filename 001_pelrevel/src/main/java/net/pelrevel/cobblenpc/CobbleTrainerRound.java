/*
 * An immutable model of one trainer battle round: battle format, AI skill, party, start delay,
 * entry conditions, after-battle actions, opening dialogue, display Pokemon, appearance and
 * optional battle, brain, party-generation, item, gimmick and sound settings. Every shorter
 * constructor, factory, with-method and fromNbt ends in the compact canonical constructor. That
 * constructor clamps numbers, caps lists and replaces nulls with defaults, so a stored instance
 * always has a usable party and non-null fields, except battleConfigOverride and partyGeneration.
 * toNbt and fromNbt round-trip the record through a CompoundTag. The nested records normalize
 * their strings the same way through clean().
 */
package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.pelrevel.cobblenpc.ai.model.TrainerBrainDocument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * 한 라운드의 전투, 조건, 전투 후 행동을 저장하는 모델입니다.
 */
public record CobbleTrainerRound(
        String format,
        int aiSkill,
        List<CobbleTrainerData.PokemonSlot> party,
        int startDelayTicks,
        ConditionGroup conditions,
        RewardGroup rewards,
        RoundDialogue dialogue,
        CobbleTrainerData.PokemonSlot pokemon,
        CobbleTrainerData.Appearance appearance,
        CobbleTrainerOptions.BattleConfig battleConfigOverride,
        TrainerBrainDocument trainerBrain,
        PartyGenerationProfile partyGeneration,
        List<TrainerItemStack> trainerItems,
        TrainerGimmick trainerGimmick,
        TrainerBattleSoundConfig.RoundOverride battleSoundOverride
) {
    public static final int MAX_ROUNDS = 16;
    /**
     * Caps both the condition list and the after-action list, in their constructors and in their
     * fromNbt readers.
     */
    public static final int MAX_RULES = 32;
    /**
     * Caps the trainer item list, both in the canonical constructor and in trainerItemsFromNbt.
     */
    public static final int MAX_TRAINER_ITEMS = 16;

    /**
     * The order of steps matters here. aiSkill and party are normalized before pokemon and
     * trainerBrain read them, so the default brain and the fallback display Pokemon always see the
     * clamped skill and the non-empty, capped party. For example, aiSkill 9 becomes 5 and -2
     * becomes 0 before TrainerBrainDocument.defaults runs.
     */
    public CobbleTrainerRound {
        format = normalizeFormat(format);
        aiSkill = Math.max(0, Math.min(5, aiSkill));
        // A null party becomes one default slot. A longer list keeps only its first six entries.
        // toList returns an unmodifiable list.
        party = party == null ? List.of(CobbleTrainerData.PokemonSlot.defaults()) : party.stream().limit(6).toList();
        // Covers a non-null but empty list, so party.getFirst() below never fails on an empty
        // party.
        if (party.isEmpty()) party = List.of(CobbleTrainerData.PokemonSlot.defaults());
        // Clamped to 0..1200 ticks. At Minecraft's 20 ticks per second that is at most 60 seconds;
        // 5000 becomes 1200.
        startDelayTicks = Math.max(0, Math.min(1200, startDelayTicks));
        conditions = conditions == null ? ConditionGroup.defaults() : conditions;
        rewards = rewards == null ? RewardGroup.defaults() : rewards;
        dialogue = dialogue == null ? RoundDialogue.defaults() : dialogue;
        // Without an explicit display Pokemon, the round shows the first party slot.
        pokemon = pokemon == null ? party.getFirst() : pokemon;
        appearance = appearance == null ? CobbleTrainerData.Appearance.defaults() : appearance;
        // Only a missing brain is rebuilt from skill and party. A brain that is passed in is kept
        // even if party or aiSkill changed.
        trainerBrain = trainerBrain == null ? TrainerBrainDocument.defaults(aiSkill, party) : trainerBrain;
        // Nulls are dropped before the cap. A list of 20 items with 3 nulls keeps the first 16 of
        // the remaining 17.
        trainerItems = trainerItems == null ? List.of() : trainerItems.stream().filter(Objects::nonNull).limit(MAX_TRAINER_ITEMS).toList();
        trainerGimmick = trainerGimmick == null ? TrainerGimmick.defaults() : trainerGimmick;
        battleSoundOverride = battleSoundOverride == null ? TrainerBattleSoundConfig.RoundOverride.inherit() : battleSoundOverride;
    }

    /**
     * Same as the canonical form with the battle sound override set to inherit.
     */
    public CobbleTrainerRound(
            String format,
            int aiSkill,
            List<CobbleTrainerData.PokemonSlot> party,
            int startDelayTicks,
            ConditionGroup conditions,
            RewardGroup rewards,
            RoundDialogue dialogue,
            CobbleTrainerData.PokemonSlot pokemon,
            CobbleTrainerData.Appearance appearance,
            CobbleTrainerOptions.BattleConfig battleConfigOverride,
            TrainerBrainDocument trainerBrain,
            PartyGenerationProfile partyGeneration,
            List<TrainerItemStack> trainerItems,
            TrainerGimmick trainerGimmick
    ) {
        // Delegates to the full canonical constructor; the last argument is the only value this
        // overload adds.
        this(format, aiSkill, party, startDelayTicks, conditions, rewards, dialogue,
                pokemon, appearance, battleConfigOverride, trainerBrain, partyGeneration,
                trainerItems, trainerGimmick, TrainerBattleSoundConfig.RoundOverride.inherit());
    }

    /**
     * Adds the default gimmick and continues down the constructor chain to the canonical form.
     */
    public CobbleTrainerRound(
            String format,
            int aiSkill,
            List<CobbleTrainerData.PokemonSlot> party,
            int startDelayTicks,
            ConditionGroup conditions,
            RewardGroup rewards,
            RoundDialogue dialogue,
            CobbleTrainerData.PokemonSlot pokemon,
            CobbleTrainerData.Appearance appearance,
            CobbleTrainerOptions.BattleConfig battleConfigOverride,
            TrainerBrainDocument trainerBrain,
            PartyGenerationProfile partyGeneration,
            List<TrainerItemStack> trainerItems
    ) {
        this(format, aiSkill, party, startDelayTicks, conditions, rewards, dialogue,
                pokemon, appearance, battleConfigOverride, trainerBrain, partyGeneration,
                trainerItems, TrainerGimmick.defaults());
    }

    /**
     * Passes null partyGeneration and null trainerItems. The canonical constructor keeps the first
     * as null and turns the second into an empty list.
     */
    public CobbleTrainerRound(
            String format,
            int aiSkill,
            List<CobbleTrainerData.PokemonSlot> party,
            int startDelayTicks,
            ConditionGroup conditions,
            RewardGroup rewards,
            RoundDialogue dialogue,
            CobbleTrainerData.PokemonSlot pokemon,
            CobbleTrainerData.Appearance appearance,
            CobbleTrainerOptions.BattleConfig battleConfigOverride,
            TrainerBrainDocument trainerBrain
    ) {
        this(format, aiSkill, party, startDelayTicks, conditions, rewards, dialogue,
                pokemon, appearance, battleConfigOverride, trainerBrain, null, null);
    }

    /**
     * A null brain here makes the canonical constructor build a default from the clamped aiSkill
     * and the normalized party.
     */
    public CobbleTrainerRound(
            String format,
            int aiSkill,
            List<CobbleTrainerData.PokemonSlot> party,
            int startDelayTicks,
            ConditionGroup conditions,
            RewardGroup rewards,
            RoundDialogue dialogue,
            CobbleTrainerData.PokemonSlot pokemon,
            CobbleTrainerData.Appearance appearance,
            CobbleTrainerOptions.BattleConfig battleConfigOverride
    ) {
        this(format, aiSkill, party, startDelayTicks, conditions, rewards, dialogue,
                pokemon, appearance, battleConfigOverride, null, null, null);
    }

    /**
     * Derives the display Pokemon from the raw party argument: its first entry, or a default slot
     * when the party is null or empty. The appearance is the default one and there is no battle
     * config override.
     */
    public CobbleTrainerRound(
            String format,
            int aiSkill,
            List<CobbleTrainerData.PokemonSlot> party,
            int startDelayTicks,
            ConditionGroup conditions,
            RewardGroup rewards,
            RoundDialogue dialogue
    ) {
        this(format, aiSkill, party, startDelayTicks, conditions, rewards, dialogue,
                party != null && !party.isEmpty() ? party.getFirst() : CobbleTrainerData.PokemonSlot.defaults(),
                CobbleTrainerData.Appearance.defaults(), null);
    }

    /**
     * The shortest constructor; the dialogue defaults to an empty set, which mapped() reports as
     * unmapped.
     */
    public CobbleTrainerRound(String format, int aiSkill, List<CobbleTrainerData.PokemonSlot> party, int startDelayTicks, ConditionGroup conditions, RewardGroup rewards) {
        this(format, aiSkill, party, startDelayTicks, conditions, rewards, RoundDialogue.defaults());
    }

    public static CobbleTrainerRound defaults() {
        // Default round: singles, AI skill 3, one default slot, no delay, no conditions and no
        // after-actions.
        return new CobbleTrainerRound("singles", 3, List.of(CobbleTrainerData.PokemonSlot.defaults()), 0, ConditionGroup.defaults(), RewardGroup.defaults(), RoundDialogue.defaults());
    }

    /** Builds a singles round with a single Pokemon. */
    public static CobbleTrainerRound forPokemon(
            CobbleTrainerData.PokemonSlot pokemon,
            RewardGroup rewards
    ) {
        // Delegates with the default appearance.
        return forPokemon(pokemon, CobbleTrainerData.Appearance.defaults(), rewards);
    }

    /** Builds a singles round with a single Pokemon and the given appearance. */
    public static CobbleTrainerRound forPokemon(
            CobbleTrainerData.PokemonSlot pokemon,
            CobbleTrainerData.Appearance appearance,
            RewardGroup rewards
    ) {
        // The same slot object serves as the whole party and as the display Pokemon. A null
        // rewards argument becomes RewardGroup.defaults() in the canonical constructor.
        CobbleTrainerData.PokemonSlot safe = pokemon == null ? CobbleTrainerData.PokemonSlot.defaults() : pokemon;
        // AI skill is 0 here, unlike 3 in defaults(); a null appearance would fall back to the
        // default appearance.
        return new CobbleTrainerRound("singles", 0, List.of(safe), 0, ConditionGroup.defaults(), rewards, RoundDialogue.defaults(), safe, appearance, null);
    }

    /**
     * Builds a round from only format, skill and party; every other field takes its default.
     */
    public static CobbleTrainerRound fromLegacy(String format, int aiSkill, List<CobbleTrainerData.PokemonSlot> party) {
        return new CobbleTrainerRound(format, aiSkill, party, 0, ConditionGroup.defaults(), RewardGroup.defaults(), RoundDialogue.defaults());
    }

    /**
     * Missing tags are tolerated throughout. CompoundTag getters return "", 0 or an empty compound
     * for absent keys, and the canonical constructor then normalizes those values.
     */
    public static CobbleTrainerRound fromNbt(CompoundTag nbt) {
        List<CobbleTrainerData.PokemonSlot> party = new ArrayList<>();
        ListTag partyNbt = nbt.getList("Party", Tag.TAG_COMPOUND);
        // Reads at most six party entries, matching the cap applied in the constructor.
        for (int index = 0; index < Math.min(6, partyNbt.size()); index++) {
            party.add(CobbleTrainerData.PokemonSlot.fromNbt(partyNbt.getCompound(index)));
        }
        // The display Pokemon falls back to the first party entry, or to a default slot when no
        // party was stored.
        CobbleTrainerData.PokemonSlot pokemon = nbt.contains("Pokemon", Tag.TAG_COMPOUND)
                ? CobbleTrainerData.PokemonSlot.fromNbt(nbt.getCompound("Pokemon"))
                : (party.isEmpty() ? CobbleTrainerData.PokemonSlot.defaults() : party.getFirst());
        CobbleTrainerOptions.BattleConfig configOverride = nbt.contains("BattleConfigOverride", Tag.TAG_COMPOUND)
                ? CobbleTrainerOptions.BattleConfig.fromNbt(nbt.getCompound("BattleConfigOverride"))
                : null;
        CobbleTrainerData.Appearance appearance = nbt.contains("Appearance", Tag.TAG_COMPOUND)
                ? CobbleTrainerData.Appearance.fromNbt(nbt.getCompound("Appearance"))
                : CobbleTrainerData.Appearance.defaults();
        // An absent "Format" reads as "" and normalizes to "singles". An absent "AiSkill" reads as
        // 0.
        return new CobbleTrainerRound(nbt.getString("Format"), nbt.getInt("AiSkill"), party, nbt.getInt("StartDelayTicks"),
                ConditionGroup.fromNbt(nbt.getCompound("Conditions")),
                RewardGroup.fromNbt(nbt.contains("AfterActions", Tag.TAG_COMPOUND)
                        ? nbt.getCompound("AfterActions") : nbt.getCompound("Rewards")),
                nbt.contains("Dialogue", Tag.TAG_COMPOUND)
                        ? RoundDialogue.fromNbt(nbt.getCompound("Dialogue"))
                        : RoundDialogue.defaults(), pokemon, appearance, configOverride,
                nbt.contains("TrainerBrain", Tag.TAG_COMPOUND)
                        ? TrainerBrainDocument.fromNbt(nbt.getCompound("TrainerBrain"), nbt.getInt("AiSkill"))
                        : TrainerBrainDocument.defaults(nbt.getInt("AiSkill"), party),
                nbt.contains("PartyGeneration", Tag.TAG_COMPOUND)
                        ? PartyGenerationProfile.fromNbt(nbt.getCompound("PartyGeneration"))
                        : null,
                trainerItemsFromNbt(nbt),
                nbt.contains("TrainerGimmick", Tag.TAG_COMPOUND)
                        ? TrainerGimmick.fromNbt(nbt.getCompound("TrainerGimmick"))
                        : TrainerGimmick.defaults(),
                TrainerBattleSoundConfig.RoundOverride.fromNbt(
                        nbt.getCompound("BattleSoundOverride")));
    }

    /**
     * Writes after-actions under "AfterActions" and the policy under "RunPolicy", the keys fromNbt
     * checks first. Fields that may be null are written only when present, so their absence
     * restores null on reading.
     */
    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("Format", format);
        nbt.putInt("AiSkill", aiSkill);
        nbt.putInt("StartDelayTicks", startDelayTicks);
        ListTag partyNbt = new ListTag();
        // Each slot writes its own compound; the list order is the party order read back by
        // fromNbt.
        party.forEach(slot -> partyNbt.add(slot.toNbt()));
        nbt.put("Party", partyNbt);
        nbt.put("Conditions", conditions.toNbt());
        nbt.put("AfterActions", rewards.toNbt());
        nbt.put("Dialogue", dialogue.toNbt());
        nbt.put("Pokemon", pokemon.toNbt());
        nbt.put("Appearance", appearance.toNbt());
        // Leaving the key out when there is no override makes fromNbt return null, so
        // effectiveBattleConfig keeps using the base config.
        if (battleConfigOverride != null) nbt.put("BattleConfigOverride", battleConfigOverride.toNbt());
        nbt.put("TrainerBrain", trainerBrain.toNbt());
        if (partyGeneration != null) {
            nbt.put("PartyGeneration", partyGeneration.toNbt());
        }
        // The list is always written, even empty. fromNbt reads it back through
        // trainerItemsFromNbt with the same cap of 16.
        ListTag itemNbt = new ListTag();
        trainerItems.forEach(value -> itemNbt.add(value.toNbt()));
        nbt.put("TrainerItems", itemNbt);
        nbt.put("TrainerGimmick", trainerGimmick.toNbt());
        nbt.put("BattleSoundOverride", battleSoundOverride.toNbt());
        return nbt;
    }

    /**
     * Replaces format, skill and party, but passes the current display Pokemon and brain through.
     * Because both are non-null, the canonical constructor does not regenerate them from the new
     * party or skill.
     */
    public CobbleTrainerRound withBattle(String nextFormat, int nextAiSkill, List<CobbleTrainerData.PokemonSlot> nextParty) {
        return new CobbleTrainerRound(nextFormat, nextAiSkill, nextParty, startDelayTicks, conditions, rewards, dialogue,
                pokemon, appearance, battleConfigOverride, trainerBrain, partyGeneration,
                trainerItems, trainerGimmick, battleSoundOverride);
    }

    /**
     * The new delay is clamped again to 0..1200 by the canonical constructor.
     */
    public CobbleTrainerRound withStartDelay(int value) {
        return new CobbleTrainerRound(format, aiSkill, party, value,
                conditions, rewards, dialogue, pokemon, appearance,
                battleConfigOverride, trainerBrain, partyGeneration, trainerItems, trainerGimmick,
                battleSoundOverride);
    }

    public CobbleTrainerRound withConditions(ConditionGroup value) {
        return new CobbleTrainerRound(format, aiSkill, party, startDelayTicks,
                value, rewards, dialogue, pokemon, appearance,
                battleConfigOverride, trainerBrain, partyGeneration, trainerItems, trainerGimmick,
                battleSoundOverride);
    }

    /** 전투 전에 시작할 DialogueSet 하나를 교체합니다. */
    public CobbleTrainerRound withDialogue(String beforeBattleSet) {
        // A new RoundDialogue normalizes the given path; null or blank clears the mapping.
        return new CobbleTrainerRound(format, aiSkill, party, startDelayTicks, conditions, rewards,
                new RoundDialogue(beforeBattleSet), pokemon, appearance, battleConfigOverride,
                trainerBrain, partyGeneration, trainerItems, trainerGimmick, battleSoundOverride);
    }

    public CobbleTrainerRound withRewards(RewardGroup value) {
        return new CobbleTrainerRound(format, aiSkill, party, startDelayTicks,
                conditions, value, dialogue, pokemon, appearance,
                battleConfigOverride, trainerBrain, partyGeneration, trainerItems, trainerGimmick,
                battleSoundOverride);
    }

    /**
     * Alias for rewards(); both return the same group.
     */
    public RewardGroup afterActions() {
        return rewards;
    }

    public CobbleTrainerRound withAfterActions(RewardGroup value) {
        return withRewards(value);
    }

    /**
     * A null value makes the canonical constructor fall back to the first party slot.
     */
    public CobbleTrainerRound withPokemon(CobbleTrainerData.PokemonSlot value) {
        return new CobbleTrainerRound(format, aiSkill, party, startDelayTicks,
                conditions, rewards, dialogue, value, appearance,
                battleConfigOverride, trainerBrain, partyGeneration, trainerItems, trainerGimmick,
                battleSoundOverride);
    }

    /** Pokemon data와 appearance를 함께 교체합니다. */
    public CobbleTrainerRound withPokemonPayload(
            CobbleTrainerData.PokemonSlot pokemon,
            CobbleTrainerData.Appearance appearance
    ) {
        // Both are replaced together; a null appearance becomes the default appearance.
        return new CobbleTrainerRound(format, aiSkill, party, startDelayTicks,
                conditions, rewards, dialogue, pokemon, appearance,
                battleConfigOverride, trainerBrain, partyGeneration, trainerItems, trainerGimmick,
                battleSoundOverride);
    }

    /**
     * Passing null removes the round override, so effectiveBattleConfig returns the base config.
     */
    public CobbleTrainerRound withBattleConfigOverride(CobbleTrainerOptions.BattleConfig value) {
        return new CobbleTrainerRound(format, aiSkill, party, startDelayTicks,
                conditions, rewards, dialogue, pokemon, appearance, value,
                trainerBrain, partyGeneration, trainerItems, trainerGimmick, battleSoundOverride);
    }

    /**
     * Passing null makes the canonical constructor rebuild a default brain from the current
     * aiSkill and party.
     */
    public CobbleTrainerRound withTrainerBrain(TrainerBrainDocument value) {
        return new CobbleTrainerRound(format, aiSkill, party, startDelayTicks,
                conditions, rewards, dialogue, pokemon, appearance, battleConfigOverride, value, partyGeneration, trainerItems, trainerGimmick,
                battleSoundOverride);
    }

    public CobbleTrainerRound withPartyGeneration(PartyGenerationProfile value) {
        return new CobbleTrainerRound(format, aiSkill, party, startDelayTicks,
                conditions, rewards, dialogue, pokemon, appearance,
                battleConfigOverride, trainerBrain, value, trainerItems, trainerGimmick,
                battleSoundOverride);
    }

    /**
     * The new list is filtered for nulls and capped at 16 again. Null clears all items.
     */
    public CobbleTrainerRound withTrainerItems(List<TrainerItemStack> value) {
        return new CobbleTrainerRound(format, aiSkill, party, startDelayTicks,
                conditions, rewards, dialogue, pokemon, appearance,
                battleConfigOverride, trainerBrain, partyGeneration, value, trainerGimmick,
                battleSoundOverride);
    }

    public CobbleTrainerRound withTrainerGimmick(TrainerGimmick value) {
        return new CobbleTrainerRound(format, aiSkill, party, startDelayTicks,
                conditions, rewards, dialogue, pokemon, appearance,
                battleConfigOverride, trainerBrain, partyGeneration, trainerItems, value,
                battleSoundOverride);
    }

    /**
     * Null resets the override to inherit.
     */
    public CobbleTrainerRound withBattleSoundOverride(TrainerBattleSoundConfig.RoundOverride value) {
        return new CobbleTrainerRound(format, aiSkill, party, startDelayTicks,
                conditions, rewards, dialogue, pokemon, appearance,
                battleConfigOverride, trainerBrain, partyGeneration, trainerItems, trainerGimmick,
                value);
    }

    /**
     * Precedence: round override first, then the given base, then the defaults when base is null
     * too.
     */
    public CobbleTrainerOptions.BattleConfig effectiveBattleConfig(CobbleTrainerOptions.BattleConfig base) {
        return battleConfigOverride == null ? (base == null ? CobbleTrainerOptions.BattleConfig.defaults() : base) : battleConfigOverride;
    }

    /**
     * Names the dialogue set started before battle, as a path relative to the dialogue_sets
     * folder.
     */
    public record RoundDialogue(String beforeBattleSet) {
        public RoundDialogue {
            // Trims, truncates to 128 characters and turns backslashes into slashes before the
            // prefix check, so "dialogue_sets\intro" also loses its prefix.
            beforeBattleSet = clean(beforeBattleSet, "", 128).replace('\\', '/');
            // Strips one leading "dialogue_sets/". For example "dialogue_sets/gym/intro" becomes
            // "gym/intro".
            if (beforeBattleSet.startsWith("dialogue_sets/")) {
                beforeBattleSet = beforeBattleSet.substring("dialogue_sets/".length());
            }
        }

        public static RoundDialogue defaults() {
            return new RoundDialogue("");
        }

        /**
         * True for any non-blank path; defaults() is unmapped.
         */
        public boolean mapped() {
            return !beforeBattleSet.isBlank();
        }

        /**
         * A missing key reads as "", giving an unmapped dialogue.
         */
        static RoundDialogue fromNbt(CompoundTag nbt) {
            return new RoundDialogue(nbt.getString("BeforeBattleSet"));
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putString("BeforeBattleSet", beforeBattleSet);
            return nbt;
        }
    }

    /**
     * Groups the round's entry conditions under a combining mode of "and" or "or".
     */
    public record ConditionGroup(String mode, List<Condition> list) {
        public ConditionGroup {
            // Only "or", in any case, keeps that mode. Null, blank or any other word becomes
            // "and".
            mode = "or".equalsIgnoreCase(mode) ? "or" : "and";
            // A null list becomes empty; more than 32 rules keep the first 32.
            list = list == null ? List.of() : list.stream().limit(MAX_RULES).toList();
        }

        public static ConditionGroup defaults() {
            return new ConditionGroup("and", List.of());
        }

        static ConditionGroup fromNbt(CompoundTag nbt) {
            List<Condition> rules = new ArrayList<>();
            ListTag list = nbt.getList("List", Tag.TAG_COMPOUND);
            // Reads at most 32 rules, matching the constructor cap.
            for (int index = 0; index < Math.min(MAX_RULES, list.size()); index++) {
                rules.add(Condition.fromNbt(list.getCompound(index)));
            }
            return new ConditionGroup(nbt.getString("Mode"), rules);
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putString("Mode", mode);
            ListTag values = new ListTag();
            list.forEach(value -> values.add(value.toNbt()));
            nbt.put("List", values);
            return nbt;
        }
    }

    /**
     * type and op are lowercased after truncation; key and value keep their case. Blank type and
     * op default to "tag" and "has"; blank key and value become "".
     */
    public record Condition(String type, String op, String key, String value) {
        public Condition {
            type = clean(type, "tag", 32).toLowerCase(Locale.ROOT);
            op = clean(op, "has", 16).toLowerCase(Locale.ROOT);
            key = clean(key, "", 256);
            value = clean(value, "", 512);
        }

        static Condition fromNbt(CompoundTag nbt) {
            return new Condition(nbt.getString("Type"), nbt.getString("Op"), nbt.getString("Key"), nbt.getString("Value"));
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putString("Type", type);
            nbt.putString("Op", op);
            nbt.putString("Key", key);
            nbt.putString("Value", value);
            return nbt;
        }
    }

    /**
     * Holds a round's after-battle actions, how they are picked (mode) and when they may run
     * (grantPolicy).
     */
    public record RewardGroup(
            String mode,
            String grantPolicy,
            List<Reward> list
    ) {
        public RewardGroup {
            // "sequential" and "random" are kept case-insensitively; anything else, null included,
            // becomes "all".
            mode = "sequential".equalsIgnoreCase(mode) ? "sequential" : "random".equalsIgnoreCase(mode) ? "random" : "all";
            // Accepts only "first_clear" and "once_per_round" after trimming and lowercasing. "
            // FIRST_CLEAR " becomes "first_clear", while "weekly" or null becomes "every_clear".
            grantPolicy = switch (clean(grantPolicy, "every_clear", 32).toLowerCase(Locale.ROOT)) {
                case "first_clear",
                     "once_per_round" ->
                        clean(grantPolicy, "every_clear", 32).toLowerCase(Locale.ROOT);
                default -> "every_clear";
            };
            // A null list becomes empty; longer lists keep their first 32 actions.
            list = list == null ? List.of() : list.stream().limit(MAX_RULES).toList();
        }

        public static RewardGroup defaults() {
            return new RewardGroup("all", "every_clear", List.of());
        }

        static RewardGroup fromNbt(CompoundTag nbt) {
            List<Reward> rewards = new ArrayList<>();
            ListTag list = nbt.getList("List", Tag.TAG_COMPOUND);
            for (int index = 0; index < Math.min(MAX_RULES, list.size()); index++) {
                rewards.add(Reward.fromNbt(list.getCompound(index)));
            }
            // Prefers the "RunPolicy" key that toNbt writes, else "GrantPolicy". With neither key
            // present the value is "", which normalizes to "every_clear".
            String policy = nbt.contains("RunPolicy")
                    ? nbt.getString("RunPolicy")
                    : nbt.getString("GrantPolicy");
            return new RewardGroup(nbt.getString("Mode"), policy, rewards);
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putString("Mode", mode);
            nbt.putString("RunPolicy", grantPolicy);
            ListTag values = new ListTag();
            list.forEach(value -> values.add(value.toNbt()));
            nbt.put("List", values);
            return nbt;
        }

        /**
         * Alias for grantPolicy under the name used in storage.
         */
        public String runPolicy() {
            return grantPolicy;
        }
    }

    /**
     * One after-battle action: what it does (type, op, key, value), its chance to run, which
     * outcome triggers it, and optional item component data.
     */
    public record Reward(
            String type,
            String op,
            String key,
            String value,
            float chance,
            String when,
            String itemComponentsSnbt
    ) {
        /**
         * Convenience form with no item component data.
         */
        public Reward(String type, String op, String key, String value, float chance, String when) {
            this(type, op, key, value, chance, when, "");
        }

        /**
         * Convenience form that also defaults the trigger outcome to "win".
         */
        public Reward(String type, String op, String key, String value, float chance) {
            this(type, op, key, value, chance, "win");
        }

        public Reward {
            type = clean(type, "item", 32).toLowerCase(Locale.ROOT);
            op = clean(op, "give", 16).toLowerCase(Locale.ROOT);
            key = clean(key, "", 256);
            value = clean(value, "", 512);
            // type is already lowercased at this point, so "ITEM" counts as an item. Component
            // data on any other type is discarded.
            itemComponentsSnbt = "item".equals(type) && itemComponentsSnbt != null
                    ? itemComponentsSnbt.trim()
                    : "";
            // Unlike the other strings, over-long component data is not truncated. It throws, and
            // fromNbt passes that exception on to its caller.
            if (itemComponentsSnbt.length() > 8192) {
                throw new IllegalArgumentException("After-action item data exceeds storage limit");
            }
            // Clamped to 0..1. NaN and infinities become 1, 1.5 becomes 1 and -0.2 becomes 0.
            chance = Float.isFinite(chance) ? Math.max(0F, Math.min(1F, chance)) : 1F;
            // Keeps "loss", "flee", "capture" and "battle_end". Any other value, including blank,
            // becomes "win".
            when = switch (clean(when, "win", 32).toLowerCase(Locale.ROOT)) {
                case "loss", "flee", "capture", "battle_end" ->
                        clean(when, "win", 32).toLowerCase(Locale.ROOT);
                default -> "win";
            };
        }

        /**
         * A missing Chance reads as 1 and a missing When as "win", matching the shorter
         * constructors. Missing component data reads as "".
         */
        static Reward fromNbt(CompoundTag nbt) {
            return new Reward(
                    nbt.getString("Type"),
                    nbt.getString("Op"),
                    nbt.getString("Key"),
                    nbt.getString("Value"),
                    nbt.contains("Chance") ? nbt.getFloat("Chance") : 1F,
                    nbt.contains("When") ? nbt.getString("When") : "win",
                    nbt.getString("ItemComponentsSnbt")
            );
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putString("Type", type);
            nbt.putString("Op", op);
            nbt.putString("Key", key);
            nbt.putString("Value", value);
            nbt.putFloat("Chance", chance);
            nbt.putString("When", when);
            // Written only for item actions with non-blank data; on reading, the absent key
            // becomes "".
            if (hasItemComponents()) {
                nbt.putString("ItemComponentsSnbt", itemComponentsSnbt);
            }
            return nbt;
        }

        /** True only for item rewards that carry component data. */
        public boolean hasItemComponents() {
            return "item".equals(type) && !itemComponentsSnbt.isBlank();
        }

        /**
         * The key serves as the item id, with count 1 and "{}" passed as the third argument.
         */
        public TrainerGeneralItemStack itemTemplate() {
            return new TrainerGeneralItemStack(key, 1, "{}", itemComponentsSnbt);
        }

        /**
         * Takes the item id and component data from the stack. If this action's type is not
         * "item", the canonical constructor drops the components again.
         */
        public Reward withItem(TrainerGeneralItemStack item) {
            return new Reward(
                    type,
                    op,
                    item.itemId(),
                    value,
                    chance,
                    when,
                    item.componentsSnbt()
            );
        }

        /**
         * The outcome is trimmed and lowercased first. "battle_end" matches any of win, loss, flee
         * or capture; every other trigger needs an exact match. With when "battle_end", " Flee "
         * matches; with when "win", "loss" does not. A null outcome becomes "" and matches
         * nothing.
         */
        public boolean matchesOutcome(String outcome) {
            String result = outcome == null ? "" : outcome.trim().toLowerCase(Locale.ROOT);
            return "battle_end".equals(when)
                    ? "win".equals(result) || "loss".equals(result)
                    || "flee".equals(result) || "capture".equals(result)
                    : when.equals(result);
        }

        /** Whether this action hides or despawns the NPC. */
        public boolean terminalNpcAction() {
            // Decided by type alone; op, key and value are not checked.
            return "npc_hide".equals(type) || "npc_despawn".equals(type);
        }
    }

    /**
     * Truncates to 16 characters and lowercases. "Doubles" becomes "doubles", while null, blank or
     * an unknown name such as "rotation" becomes "singles".
     */
    private static String normalizeFormat(String value) {
        return switch (clean(value, "singles", 16).toLowerCase(Locale.ROOT)) {
            case "doubles" -> "doubles";
            case "triples" -> "triples";
            default -> "singles";
        };
    }

    /**
     * Reads at most 16 entries and returns an unmodifiable copy. The canonical constructor then
     * also filters out nulls.
     */
    private static List<TrainerItemStack> trainerItemsFromNbt(CompoundTag nbt) {
        List<TrainerItemStack> result = new ArrayList<>();
        ListTag values = nbt.getList("TrainerItems", Tag.TAG_COMPOUND);
        for (int index = 0; index < Math.min(MAX_TRAINER_ITEMS, values.size()); index++) {
            result.add(TrainerItemStack.fromNbt(values.getCompound(index)));
        }
        return List.copyOf(result);
    }

    /**
     * Null or whitespace-only input takes the fallback; the result is then cut to maxLength. For
     * example, clean("  abcdef ", "x", 3) gives "abc" and clean(null, "tag", 32) gives "tag".
     */
    private static String clean(String value, String fallback, int maxLength) {
        String result = value == null ? "" : value.trim();
        if (result.isEmpty()) result = fallback;
        return result.length() <= maxLength ? result : result.substring(0, maxLength);
    }
}
