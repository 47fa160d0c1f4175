/*
 * Converts trainer configuration records to and from pretty-printed JSON text, and turns legacy
 * JSON layouts into the current shape while reading. encode builds one root object from
 * CobbleTrainerData and runs the after-use migration first, so the rounds and options it writes
 * are the migrated ones. decode parses the text and accepts schemaVersion 1 to 23. It decodes the
 * top-level and per-round values, then applies round migration, after-use migration and, below
 * schema 19, inventory migration, in that order. The small readers at the end turn missing, null
 * or wrongly typed fields into per-field defaults, while custom IV and EV profiles fail hard on
 * bad input.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.pelrevel.cobblenpc.ai.model.TrainerBrainJsonCodec;

/**
 * Holds static methods only; the private constructor stops it from being instantiated.
 */
public final class CobbleTrainerJsonCodec {
    /**
     * encode writes this number, and decode uses it as the highest version it accepts. A file
     * whose schemaVersion is missing or not an integer is read as if it had this version.
     */
    public static final int SCHEMA_VERSION = 23;
    /**
     * One pretty-printing Gson instance is shared by every encode call. Gson instances are
     * thread-safe, so concurrent calls are fine.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private CobbleTrainerJsonCodec() {}

    /**
     * Requires non-null data, since data.options() and data.rounds() are passed straight into the
     * migration. Only the rounds carry format, aiSkill, party, pokemon and appearance. The
     * record's own top-level copies of those values are not written; decode rebuilds them from the
     * first round.
     */
    public static String encode(CobbleTrainerData data) {
        // The rounds and options written below come from this migration result, not from data.
        // decode runs the same migration again on what it reads, so a written file passes through
        // it a second time when loaded.
        CobbleTrainerMigration.AfterUseMigration afterUse = CobbleTrainerMigration.migrateLegacyAfterUse(
                data.rounds(), data.options());
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("enabled", data.enabled());
        root.addProperty("name", data.name());
        root.addProperty("trainerNameSource", data.trainerNameSource());
        root.addProperty("trainerKey", data.trainerKey());
        root.addProperty("battleType", data.battleType());
        root.addProperty("presentationProfile", data.presentationProfile());
        root.add("generalInventory", encodeGeneralInventory(data.generalInventory()));
        root.add("trainerOptions", encodeOptions(afterUse.options()));
        JsonArray rounds = new JsonArray();
        // The comparison is exact and case-sensitive. A battleType of "Pokemon" or "trainer"
        // encodes every round in trainer form, with format, aiSkill and party.
        boolean pokemonMode = "pokemon".equals(data.battleType());
        afterUse.rounds().forEach(round -> rounds.add(encodeRound(round, pokemonMode)));
        root.add("rounds", rounds);
        return GSON.toJson(root);
    }

    public static CobbleTrainerData decode(String json) {
        // null is replaced by empty text, which Gson parses to JSON null, so it is rejected by the
        // object check below. Text that is not valid JSON makes Gson throw its own syntax
        // exception before that check.
        JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("trainer JSON root must be an object");
        }
        JsonObject root = parsed.getAsJsonObject();
        // The integer helper's fallback makes an unversioned file count as current. That file then
        // skips the below-19 inventory migration, and migrateRounds is told it is version 23.
        int schemaVersion = integer(root, "schemaVersion", SCHEMA_VERSION);
        // Example: 0 or 24 is rejected; 1, 18 or 23 passes on to the migrations.
        if (schemaVersion < 1 || schemaVersion > SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported trainer JSON schemaVersion: " + schemaVersion);
        }

        String battleType = string(root, "battleType", "trainer");
        // The top-level "party" array is only read for migration. At most six object entries are
        // kept, and a missing array gives an empty list.
        List<CobbleTrainerData.PokemonSlot> legacyParty = decodeParty(array(root, "party"));
        // A top-level "pokemon" object wins. Without one, the first legacy party slot is used, and
        // an empty party gives PokemonSlot.defaults(). Example: no "pokemon" and a party of [A, B]
        // yields A.
        CobbleTrainerData.PokemonSlot pokemon = object(root, "pokemon") != null ? decodePokemon(object(root, "pokemon"))
                : legacyParty.isEmpty() ? CobbleTrainerData.PokemonSlot.defaults() : legacyParty.getFirst();
        CobbleTrainerData.Appearance appearance = decodeAppearance(object(root, "appearance"));
        // These legacy top-level values feed only migrateRounds and, when no rounds remain, the
        // fallback compatibility round.
        int aiSkill = integer(root, "aiSkill", 3);
        String format = string(root, "format", "singles");

        // At most 16 rounds are kept. Non-object elements are skipped without using up a slot, so
        // [1, {..}] yields one round.
        List<CobbleTrainerRound> rounds = new ArrayList<>();
        for (JsonElement element : array(root, "rounds")) {
            if (element.isJsonObject() && rounds.size() < 16) {
                rounds.add(decodeRound(element.getAsJsonObject()));
            }
        }
        // Reward settings found under trainerOptions.battleRewards are handed to round migration.
        // A missing group becomes RewardGroup.defaults(), not null.
        JsonObject trainerOptionsRoot = object(root, "trainerOptions");
        CobbleTrainerRound.RewardGroup legacyBattleRewards =
                decodeRewardGroup(object(trainerOptionsRoot, "battleRewards"));
        // The migration result is copied into a new ArrayList so the later steps can reassign
        // rounds no matter what list type migrateRounds returns.
        rounds = new ArrayList<>(CobbleTrainerMigration.migrateRounds(
                schemaVersion, battleType, format, aiSkill, legacyParty, pokemon, appearance,
                rounds, legacyBattleRewards));

        // Options are decoded only after round migration, but the after-use migration that follows
        // needs both. A missing trainerOptions object gives CobbleTrainerOptions.defaults().
        CobbleTrainerOptions options = decodeOptions(trainerOptionsRoot);
        // The rounds and options returned here replace both locals. Everything after this point,
        // including the inventory migration, sees the migrated values.
        CobbleTrainerMigration.AfterUseMigration afterUse =
                CobbleTrainerMigration.migrateLegacyAfterUse(rounds, options);
        rounds = new ArrayList<>(afterUse.rounds());
        options = afterUse.options();
        TrainerGeneralInventory inventory =
                decodeGeneralInventory(object(root, "generalInventory"));
        // Only files from before schema 19 have their round data merged with the general
        // inventory. The migration returns both the new rounds and the new inventory, and both
        // locals are replaced together.
        if (schemaVersion < 19) {
            TrainerInventoryMigration.Result migrated =
                    TrainerInventoryMigration.migrateLegacy(rounds, inventory);
            rounds = new ArrayList<>(migrated.rounds());
            inventory = migrated.generalInventory();
        }
        // The record's flat aiSkill, format and party come from the first round after all
        // migrations. When no round survived, they come from a round built from the legacy
        // top-level format, aiSkill and party. Example: an empty rounds array and a top-level
        // format "doubles" gives format "doubles".
        CobbleTrainerRound compatibilityRound = rounds.isEmpty()
                ? CobbleTrainerRound.fromLegacy(format, aiSkill, legacyParty)
                : rounds.getFirst();
        // The argument order must match the record's constructor. The defaults used here are
        // enabled false, name "Trainer", presentationProfile empty, trainerNameSource "profile"
        // and trainerKey empty. pokemon and appearance come from the top-level values decoded
        // above, not from the first round.
        return new CobbleTrainerData(
                bool(root, "enabled", false),
                string(root, "name", "Trainer"),
                compatibilityRound.aiSkill(),
                battleType,
                compatibilityRound.format(),
                compatibilityRound.party(),
                pokemon,
                appearance,
                options,
                rounds,
                string(root, "presentationProfile", ""),
                string(root, "trainerNameSource", "profile"),
                inventory,
                string(root, "trainerKey", "")
        );
    }

    /**
     * A null inventory is written as an object holding an empty items array, so
     * decodeGeneralInventory always finds the key.
     */
    private static JsonObject encodeGeneralInventory(TrainerGeneralInventory inventory) {
        JsonObject root = new JsonObject();
        JsonArray items = new JsonArray();
        TrainerGeneralInventory safe = inventory == null
                ? TrainerGeneralInventory.empty() : inventory;
        for (TrainerGeneralItemStack stack : safe.items()) {
            JsonObject item = new JsonObject();
            item.addProperty("item", stack.itemId());
            item.addProperty("quantity", stack.quantity());
            // Components are written only when present. On decode, a missing components object
            // becomes the text "{}".
            if (stack.hasComponents()) item.add("components", stack.components());
            items.add(item);
        }
        root.add("items", items);
        return root;
    }

    /**
     * Keeps at most 64 object entries, and non-objects are skipped. The item id defaults to
     * "minecraft:air" and quantity to 1. A nested components object is stored back as its compact
     * JSON text. A missing root gives an empty inventory, because array() returns an empty array
     * for null.
     */
    private static TrainerGeneralInventory decodeGeneralInventory(JsonObject root) {
        List<TrainerGeneralItemStack> items = new ArrayList<>();
        for (JsonElement element : array(root, "items")) {
            if (element.isJsonObject() && items.size() < 64) {
                JsonObject item = element.getAsJsonObject();
                JsonObject nestedComponents = object(item, "components");
                items.add(new TrainerGeneralItemStack(
                        string(item, "item", "minecraft:air"),
                        integer(item, "quantity", 1),
                        nestedComponents == null ? "{}" : nestedComponents.toString()
                ));
            }
        }
        return new TrainerGeneralInventory(items);
    }

    /**
     * Writes every option group under a fixed key. decodeOptions reads the same keys back, and it
     * also looks for rematch, cooldown and availability at the root when encounterPolicy is
     * absent.
     */
    private static JsonObject encodeOptions(CobbleTrainerOptions options) {
        JsonObject root = new JsonObject();
        CobbleTrainerOptions.Trigger trigger = options.trigger();
        JsonObject triggerJson = new JsonObject();
        triggerJson.addProperty("mode", trigger.mode());
        triggerJson.addProperty("checkIntervalTicks", trigger.checkIntervalTicks());
        triggerJson.addProperty("requireLineOfSight", trigger.requireLineOfSight());
        triggerJson.addProperty("visionDistance", trigger.visionDistance());
        triggerJson.addProperty("visionAngle", trigger.visionAngle());
        triggerJson.addProperty("radius", trigger.radius());
        root.add("trigger", triggerJson);

        CobbleTrainerOptions.DetectionFeedback feedback = options.detectionFeedback();
        JsonObject feedbackJson = new JsonObject();
        feedbackJson.addProperty("markerEnabled", feedback.markerEnabled());
        feedbackJson.addProperty("markerText", feedback.markerText());
        feedbackJson.addProperty("reactionTicks", feedback.reactionTicks());
        CobbleTrainerOptions.MarkerAppearance marker = feedback.markerAppearance();
        JsonObject markerJson = new JsonObject();
        markerJson.addProperty("color", marker.color());
        markerJson.addProperty("scale", marker.scale());
        markerJson.addProperty("yOffset", marker.yOffset());
        markerJson.addProperty("textShadow", marker.textShadow());
        markerJson.addProperty("maxDistance", marker.maxDistance());
        markerJson.addProperty("holdTicks", marker.holdTicks());
        feedbackJson.add("markerAppearance", markerJson);
        feedbackJson.addProperty("soundEnabled", feedback.soundEnabled());
        feedbackJson.addProperty("sound", feedback.sound());
        feedbackJson.addProperty("volume", feedback.volume());
        feedbackJson.addProperty("pitch", feedback.pitch());
        root.add("detectionFeedback", feedbackJson);

        CobbleTrainerOptions.Chase chase = options.chase();
        JsonObject chaseJson = new JsonObject();
        chaseJson.addProperty("enabled", chase.enabled());
        chaseJson.addProperty("walkingSpeed", chase.walkingSpeed());
        chaseJson.addProperty("stopDistance", chase.stopDistance());
        chaseJson.addProperty("maxDistance", chase.maxDistance());
        chaseJson.addProperty("durationTicks", chase.durationTicks());
        chaseJson.addProperty("returnHome", chase.returnHome());
        root.add("chase", chaseJson);

        CobbleTrainerOptions.BattlePositioning positioning = options.positioning();
        JsonObject positioningJson = new JsonObject();
        positioningJson.addProperty("enabled", positioning.enabled());
        positioningJson.addProperty("playerDistance", positioning.playerDistance());
        positioningJson.addProperty("mode", positioning.mode());
        positioningJson.addProperty("offsetX", positioning.offsetX());
        positioningJson.addProperty("offsetY", positioning.offsetY());
        positioningJson.addProperty("offsetZ", positioning.offsetZ());
        JsonObject sendoutJson = new JsonObject();
        sendoutJson.addProperty("enabled", positioning.pokemonSendout().enabled());
        sendoutJson.addProperty("offsetX", positioning.pokemonSendout().offsetX());
        sendoutJson.addProperty("offsetY", positioning.pokemonSendout().offsetY());
        sendoutJson.addProperty("offsetZ", positioning.pokemonSendout().offsetZ());
        positioningJson.add("pokemonSendout", sendoutJson);
        // The PokemonSendout offsets are nested inside battlePositioning. Decode reads them from
        // the same nested object.
        root.add("battlePositioning", positioningJson);

        CobbleTrainerOptions.EncounterPolicy policy = options.encounterPolicy();
        CobbleTrainerOptions.Rematch rematch = policy.rematch();
        JsonObject rematchJson = new JsonObject();
        rematchJson.addProperty("enabled", rematch.enabled());
        rematchJson.addProperty("maxRematches", rematch.maxRematches());
        rematchJson.addProperty("startRound", rematch.startRound());
        rematchJson.addProperty("roundMode", rematch.roundMode());
        root.add("rematch", rematchJson);

        // The same rematchJson object is placed under encounterPolicy. The root-level rematch
        // entry is removed before encounterPolicy is added, so the output holds rematch only
        // inside encounterPolicy.
        JsonObject policyJson = new JsonObject();
        policyJson.add("rematch", rematchJson);
        JsonObject cooldownJson = new JsonObject();
        cooldownJson.addProperty("ticks", policy.cooldown().ticks());
        cooldownJson.addProperty("scope", policy.cooldown().scope());
        policyJson.add("cooldown", cooldownJson);
        policyJson.addProperty("requireVisibleNpc", policy.requireVisibleNpc());
        root.remove("rematch");
        root.add("encounterPolicy", policyJson);
        // A null battleConfig is written as BattleConfig.defaults(). The sound and presentation
        // groups serialise themselves through their own toJson methods.
        root.add("battleConfig", encodeBattleConfig(options.battleConfig()));
        root.add("battleSound", options.battleSound().toJson());
        root.add("battlePresentations", options.battlePresentations().toJson());
        return root;
    }

    /**
     * Each group lookup may return null. Every reader returns its fallback for a null root, so a
     * missing group yields defaults for all its fields. Example: with no "trigger", the mode is
     * "interaction", checkIntervalTicks is 20, visionDistance is 8.0 and radius is 10.0.
     */
    private static CobbleTrainerOptions decodeOptions(JsonObject root) {
        if (root == null) return CobbleTrainerOptions.defaults();
        JsonObject trigger = object(root, "trigger");
        JsonObject feedback = object(root, "detectionFeedback");
        JsonObject marker = object(feedback, "markerAppearance");
        JsonObject chase = object(root, "chase");
        JsonObject positioning = object(root, "battlePositioning");
        JsonObject policy = object(root, "encounterPolicy");
        // rematch, cooldown and availability are read from encounterPolicy when that object
        // exists. Otherwise they are read from the root, so both placements decode to the same
        // policy.
        JsonObject rematch = policy == null ? object(root, "rematch") : object(policy, "rematch");
        JsonObject cooldown = policy == null ? object(root, "cooldown") : object(policy, "cooldown");
        JsonObject availability = policy == null
                ? object(root, "availability") : object(policy, "availability");
        // Gathers the loose root-level rule fields into one BattleRules value. markUsedOn falls
        // back to completeOn and then to "win". The availability and entityAfterUse parts go into
        // the encounter policy. The whole value is converted only when battleConfig is absent.
        CobbleTrainerOptions.BattleRules migrationRules = new CobbleTrainerOptions.BattleRules(
                string(root, "levelPolicy", "keep"),
                new CobbleTrainerOptions.Availability(
                        string(availability, "mode", "always"),
                        string(availability, "scope", "player"),
                        string(availability, "markUsedOn", string(availability, "completeOn", "win")),
                        integer(availability, "cooldownTicks", 0)
                ),
                policy == null ? string(root, "entityAfterUse", "stay") : string(policy, "entityAfterUse", "stay"),
                bool(root, "naturalDrops", false),
                decodeRewardGroup(object(root, "battleRewards")));
        // The cooldown defaults to 100 ticks and scope "player". requireVisibleNpc is true when
        // encounterPolicy is missing entirely. It is also true when encounterPolicy exists but has
        // no such key, so only an explicit false turns it off.
        CobbleTrainerOptions.EncounterPolicy encounterPolicy =
                new CobbleTrainerOptions.EncounterPolicy(
                        new CobbleTrainerOptions.Rematch(
                                bool(rematch, "enabled", false),
                                integer(rematch, "maxRematches", 0),
                                integer(rematch, "startRound", 0),
                                string(rematch, "roundMode", "fixed")
                        ),
                        new CobbleTrainerOptions.Cooldown(
                                integer(cooldown, "ticks", 100),
                                string(cooldown, "scope", "player")
                        ),
                        migrationRules.availability(),
                        migrationRules.entityAfterUse(),
                        policy == null || bool(policy, "requireVisibleNpc", true)
                );
        // When a battleConfig object exists, the loose root-level levelPolicy, naturalDrops and
        // battleRewards are ignored for it. Without one, the config is derived from
        // migrationRules.
        JsonObject battleConfig = object(root, "battleConfig");
        CobbleTrainerOptions.BattleConfig migratedBattleConfig =
                battleConfig == null
                        ? CobbleTrainerOptions.BattleConfig.fromLegacy(migrationRules)
                        : decodeBattleConfig(battleConfig);
        // For Chase, walkingSpeed is read directly when that key exists. Otherwise it is derived
        // by fromLegacyMultiplier from "speed", which defaults to 1.2. durationTicks falls back to
        // timeoutTicks, and then to 100. The pokemonSendout defaults put the Pokémon 2.0 blocks
        // along Z, and the marker color defaults to "#FFB347".
        return new CobbleTrainerOptions(
                new CobbleTrainerOptions.Trigger(
                        string(trigger, "mode", "interaction"),
                        integer(trigger, "checkIntervalTicks", 20),
                        bool(trigger, "requireLineOfSight", true),
                        decimal(trigger, "visionDistance", 8.0f),
                        decimal(trigger, "visionAngle", 45.0f),
                        decimal(trigger, "radius", 10.0f)
                ),
                new CobbleTrainerOptions.DetectionFeedback(
                        bool(feedback, "markerEnabled", true),
                        string(feedback, "markerText", "!"),
                        integer(feedback, "reactionTicks", 20),
                        new CobbleTrainerOptions.MarkerAppearance(
                                string(marker, "color", "#FFB347"),
                                decimal(marker, "scale", 1.0f),
                                decimal(marker, "yOffset", 0.72f),
                                bool(marker, "textShadow", true),
                                decimal(marker, "maxDistance", 64.0f),
                                integer(marker, "holdTicks", 24)
                        ),
                        bool(feedback, "soundEnabled", true),
                        string(feedback, "sound", "minecraft:block.note_block.pling"),
                        decimal(feedback, "volume", 1.0f),
                        decimal(feedback, "pitch", 1.0f)
                ),
                new CobbleTrainerOptions.Chase(
                        bool(chase, "enabled", false),
                        chase != null && chase.has("walkingSpeed")
                                ? integer(chase, "walkingSpeed", 6)
                                : CobbleTrainerOptions.Chase.fromLegacyMultiplier(decimal(chase, "speed", 1.2f)),
                        decimal(chase, "stopDistance", 2.0f),
                        decimal(chase, "maxDistance", 16.0f),
                        chase != null && chase.has("durationTicks")
                                ? integer(chase, "durationTicks", 100)
                                : integer(chase, "timeoutTicks", 100),
                        bool(chase, "returnHome", true)
                ),
                new CobbleTrainerOptions.BattlePositioning(
                        bool(positioning, "enabled", false),
                        decimal(positioning, "playerDistance", 3.0f),
                        string(positioning, "mode", "front"),
                        decimal(positioning, "offsetX", 0.0f),
                        decimal(positioning, "offsetY", 0.0f),
                        decimal(positioning, "offsetZ", 0.0f),
                        new CobbleTrainerOptions.PokemonSendout(
                                bool(object(positioning, "pokemonSendout"), "enabled", false),
                                decimal(object(positioning, "pokemonSendout"), "offsetX", 0.0f),
                                decimal(object(positioning, "pokemonSendout"), "offsetY", 0.0f),
                                decimal(object(positioning, "pokemonSendout"), "offsetZ", 2.0f))
                ),
                encounterPolicy,
                migratedBattleConfig,
                TrainerBattleSoundConfig.fromJson(object(root, "battleSound")),
                TrainerPresentationConfig.fromJson(object(root, "battlePresentations"))
        );
    }

    /**
     * In pokemon mode a round holds pokemon and appearance. Otherwise it holds format, aiSkill and
     * party. partyGeneration, trainerItems and trainerGimmick are written only in trainer mode.
     * decodeRound reads whichever keys exist, so a pokemon-mode round comes back with the default
     * format "singles", aiSkill 3 and an empty party.
     */
    private static JsonObject encodeRound(CobbleTrainerRound round, boolean pokemonMode) {
        JsonObject root = new JsonObject();
        root.addProperty("startDelayTicks", round.startDelayTicks());
        if (pokemonMode) {
            root.add("pokemon", encodePokemon(round.pokemon()));
            root.add("appearance", encodeAppearance(round.appearance()));
        } else {
            root.addProperty("format", round.format());
            root.addProperty("aiSkill", round.aiSkill());
            JsonArray party = new JsonArray();
            round.party().forEach(slot -> party.add(encodePokemon(slot)));
            root.add("party", party);
        }

        // Only beforeBattleSet is stored for dialogue, and decode defaults it to an empty string.
        JsonObject dialogue = new JsonObject();
        dialogue.addProperty("beforeBattleSet", round.dialogue().beforeBattleSet());
        root.add("dialogue", dialogue);

        JsonObject conditions = new JsonObject();
        conditions.addProperty("mode", round.conditions().mode());
        JsonArray conditionList = new JsonArray();
        for (CobbleTrainerRound.Condition condition : round.conditions().list()) {
            JsonObject value = new JsonObject();
            value.addProperty("type", condition.type());
            value.addProperty("op", condition.op());
            value.addProperty("key", condition.key());
            value.addProperty("value", condition.value());
            conditionList.add(value);
        }
        conditions.add("list", conditionList);
        root.add("conditions", conditions);

        // Stored under "afterActions". decodeRound also accepts the "rewards" key, which gets
        // different handling of the "when" field.
        root.add("afterActions", encodeAfterActionGroup(round.afterActions()));
        // Omitted when null, and decodeRound turns a missing key back into null. Writing defaults
        // here would change the round on reload.
        if (round.battleConfigOverride() != null) {
            root.add("battleConfigOverride", encodeBattleConfig(round.battleConfigOverride()));
        }
        // The brain is encoded by its own codec. On decode it also receives the round's aiSkill
        // and party.
        root.add("trainerBrain", TrainerBrainJsonCodec.encode(round.trainerBrain()));
        root.add("battleSoundOverride", round.battleSoundOverride().toJson());
        // A null profile is simply left out, and decodePartyGeneration returns null for a missing
        // object, so null survives a round trip.
        if (!pokemonMode && round.partyGeneration() != null) {
            root.add("partyGeneration", encodePartyGeneration(round.partyGeneration()));
        }
        // An empty list is omitted. decodeTrainerItems reads a missing array as empty, so the
        // round trip still gives an empty list.
        if (!pokemonMode && !round.trainerItems().isEmpty()) {
            JsonArray items = new JsonArray();
            for (TrainerItemStack item : round.trainerItems()) {
                JsonObject itemJson = new JsonObject();
                itemJson.addProperty("item", item.itemId());
                itemJson.addProperty("quantity", item.quantity());
                items.add(itemJson);
            }
            root.add("trainerItems", items);
        }
        // A null gimmick is written as TrainerGimmick.defaults(), because encodeTrainerGimmick
        // substitutes it.
        if (!pokemonMode) root.add("trainerGimmick", encodeTrainerGimmick(round.trainerGimmick()));
        return root;
    }

    /**
     * Conditions and rewards are each capped at 32 object entries. A missing conditions object
     * gives mode "and" with an empty list. Each condition defaults to type "tag" and op "has".
     */
    private static CobbleTrainerRound decodeRound(JsonObject root) {
        List<CobbleTrainerData.PokemonSlot> party = decodeParty(array(root, "party"));
        JsonObject conditionsRoot = object(root, "conditions");
        List<CobbleTrainerRound.Condition> conditions = new ArrayList<>();
        for (JsonElement element : array(conditionsRoot, "list")) {
            if (element.isJsonObject() && conditions.size() < 32) {
                JsonObject value = element.getAsJsonObject();
                conditions.add(new CobbleTrainerRound.Condition(
                        string(value, "type", "tag"),
                        string(value, "op", "has"),
                        string(value, "key", ""),
                        string(value, "value", "")
                ));
            }
        }

        // When afterActions is absent, the group is read from "rewards" instead. Every reward from
        // that key is forced to when="win", whatever it contains.
        JsonObject rewardsRoot = object(root, "afterActions");
        boolean legacyRewards = rewardsRoot == null;
        if (legacyRewards) rewardsRoot = object(root, "rewards");
        JsonObject dialogueRoot = object(root, "dialogue");
        List<CobbleTrainerRound.Reward> rewards = new ArrayList<>();
        // In this loop a missing reward value defaults to an empty string, while decodeRewardGroup
        // uses "1". Chance defaults to 1.0.
        for (JsonElement element : array(rewardsRoot, "list")) {
            if (element.isJsonObject() && rewards.size() < 32) {
                JsonObject value = element.getAsJsonObject();
                rewards.add(new CobbleTrainerRound.Reward(
                        string(value, "type", "item"),
                        string(value, "op", "give"),
                        string(value, "key", ""),
                        string(value, "value", ""),
                        decimal(value, "chance", 1.0f),
                        legacyRewards ? "win" : string(value, "when", "win")
                ));
            }
        }
        // Uses the same rule as the top-level pokemon: an explicit object wins, then the first
        // party slot, then defaults.
        CobbleTrainerData.PokemonSlot pokemon = object(root, "pokemon") == null
                ? party.isEmpty() ? CobbleTrainerData.PokemonSlot.defaults() : party.getFirst()
                : decodePokemon(object(root, "pokemon"));
        CobbleTrainerData.Appearance appearance = decodeAppearance(object(root, "appearance"));
        // A missing override stays null instead of becoming defaults, matching encodeRound, which
        // omits a null override.
        CobbleTrainerOptions.BattleConfig roundBattleConfig = object(root, "battleConfigOverride") == null
                ? null : decodeBattleConfig(object(root, "battleConfigOverride"));
        // aiSkill is read once so the round and the brain decoder get the same value. The default
        // is 3.
        int aiSkill = integer(root, "aiSkill", 3);
        // The constructor argument order must match CobbleTrainerRound. runPolicy falls back to
        // grantPolicy and then to "every_clear". Example: {"grantPolicy":"first_clear"} with no
        // runPolicy yields "first_clear".
        return new CobbleTrainerRound(
                string(root, "format", "singles"),
                aiSkill,
                party,
                integer(root, "startDelayTicks", 0),
                new CobbleTrainerRound.ConditionGroup(string(conditionsRoot, "mode", "and"), conditions),
                new CobbleTrainerRound.RewardGroup(
                        string(rewardsRoot, "mode", "all"),
                        string(rewardsRoot, "runPolicy", string(rewardsRoot, "grantPolicy", "every_clear")),
                        rewards
                ),
                new CobbleTrainerRound.RoundDialogue(string(dialogueRoot, "beforeBattleSet", "")),
                pokemon,
                appearance,
                roundBattleConfig,
                TrainerBrainJsonCodec.decode(object(root, "trainerBrain"), aiSkill, party),
                decodePartyGeneration(object(root, "partyGeneration")),
                decodeTrainerItems(array(root, "trainerItems")),
                decodeTrainerGimmick(object(root, "trainerGimmick")),
                TrainerBattleSoundConfig.RoundOverride.fromJson(
                        object(root, "battleSoundOverride")));
    }

    private static JsonObject encodeTrainerGimmick(TrainerGimmick gimmick) {
        TrainerGimmick safe = gimmick == null ? TrainerGimmick.defaults() : gimmick;
        JsonObject root = new JsonObject();
        root.addProperty("type", safe.type());
        root.addProperty("keyItem", safe.keyItem());
        root.addProperty("showInPresentation", safe.showInPresentation());
        return root;
    }

    /**
     * A missing object gives the same defaults as encodeTrainerGimmick uses for null. Within an
     * object, type defaults to "none" and showInPresentation to true.
     */
    private static TrainerGimmick decodeTrainerGimmick(JsonObject root) {
        if (root == null) return TrainerGimmick.defaults();
        return new TrainerGimmick(
                string(root, "type", "none"),
                string(root, "keyItem", ""),
                bool(root, "showInPresentation", true));
    }

    /**
     * Keeps at most 16 object entries. Each item defaults to id "cobblemon:potion" and quantity 1.
     * List.copyOf returns an unmodifiable list.
     */
    private static List<TrainerItemStack> decodeTrainerItems(JsonArray source) {
        List<TrainerItemStack> items = new ArrayList<>();
        for (JsonElement element : source) {
            if (element.isJsonObject() && items.size() < 16) {
                JsonObject item = element.getAsJsonObject();
                items.add(new TrainerItemStack(
                        string(item, "item", "cobblemon:potion"),
                        integer(item, "quantity", 1)));
            }
        }
        return List.copyOf(items);
    }

    /**
     * IVs and EVs are written only when custom, and battle mechanics only when not default. The
     * decoders turn those absences back into random IVs, default EVs and default mechanics.
     */
    private static JsonObject encodePokemon(CobbleTrainerData.PokemonSlot pokemon) {
        JsonObject value = new JsonObject();
        value.addProperty("species", pokemon.species());
        value.addProperty("form", pokemon.form());
        value.addProperty("aspects", pokemon.aspects());
        value.addProperty("gender", pokemon.gender());
        value.addProperty("shiny", pokemon.shiny());
        value.addProperty("level", pokemon.level());
        value.addProperty("nature", pokemon.nature());
        value.addProperty("ability", pokemon.ability());
        JsonArray moves = new JsonArray();
        pokemon.moves().forEach(moves::add);
        value.add("moves", moves);
        value.addProperty("pokeball", pokemon.pokeball());
        value.addProperty("heldItem", pokemon.heldItem());
        if (pokemon.ivs().custom()) value.add("ivs", encodeIvs(pokemon.ivs()));
        if (pokemon.evs().custom()) value.add("evs", encodeEvs(pokemon.evs()));
        if (!pokemon.battleMechanics().isDefault()) {
            JsonObject mechanics = new JsonObject();
            mechanics.addProperty("teraType", pokemon.battleMechanics().teraType());
            mechanics.addProperty("dynamaxLevel", pokemon.battleMechanics().dynamaxLevel());
            mechanics.addProperty("gigantamaxFactor", pokemon.battleMechanics().gigantamaxFactor());
            JsonArray disabled = new JsonArray();
            // The disabled gimmicks are sorted so the same set always produces the same array
            // order in the output.
            pokemon.battleMechanics().disabledGimmicks().stream().sorted()
                    .forEach(disabled::add);
            mechanics.add("disabledGimmicks", disabled);
            value.add("battleMechanics", mechanics);
        }
        return value;
    }

    /**
     * A public entry point that writes null as the default slot instead of failing.
     */
    public static JsonObject pokemonToJson(CobbleTrainerData.PokemonSlot pokemon) {
        return encodePokemon(pokemon == null ? CobbleTrainerData.PokemonSlot.defaults() : pokemon);
    }

    /**
     * Keeps at most four moves. Any primitive is accepted and read through getAsString, so a
     * numeric 7 becomes "7", while objects and arrays are skipped. Other defaults include species
     * "cobblemon:bulbasaur", level 5, gender "random" and pokeball "cobblemon:poke_ball".
     */
    private static CobbleTrainerData.PokemonSlot decodePokemon(JsonObject root) {
        List<String> moves = new ArrayList<>();
        for (JsonElement element : array(root, "moves")) {
            if (element.isJsonPrimitive() && moves.size() < 4) moves.add(element.getAsString());
        }
        return new CobbleTrainerData.PokemonSlot(
                string(root, "species", "cobblemon:bulbasaur"),
                string(root, "form", ""),
                string(root, "aspects", ""),
                string(root, "gender", "random"),
                bool(root, "shiny", false),
                integer(root, "level", 5),
                string(root, "nature", ""),
                string(root, "ability", ""),
                moves,
                string(root, "pokeball", "cobblemon:poke_ball"),
                string(root, "heldItem", ""),
                decodeIvs(object(root, "ivs")),
                decodeEvs(object(root, "evs")),
                decodeBattleMechanics(object(root, "battleMechanics")));
    }

    /**
     * Only string primitives count as disabled gimmicks. The LinkedHashSet drops duplicates and
     * keeps first-seen order, so ["tera","tera","mega"] gives {tera, mega}.
     */
    private static CobbleTrainerData.PokemonBattleMechanics decodeBattleMechanics(JsonObject root) {
        if (root == null) return CobbleTrainerData.PokemonBattleMechanics.defaults();
        Set<String> disabled = new LinkedHashSet<>();
        for (JsonElement element : array(root, "disabledGimmicks")) {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                disabled.add(element.getAsString());
            }
        }
        return new CobbleTrainerData.PokemonBattleMechanics(
                string(root, "teraType", ""),
                integer(root, "dynamaxLevel", 0),
                bool(root, "gigantamaxFactor", false),
                disabled);
    }

    /**
     * A null object gives the default slot. Otherwise it uses the same lenient decoding as rounds,
     * except for IV and EV checks, which can throw.
     */
    public static CobbleTrainerData.PokemonSlot pokemonFromJson(JsonObject root) {
        return root == null ? CobbleTrainerData.PokemonSlot.defaults() : decodePokemon(root);
    }

    private static JsonObject encodeIvs(CobbleTrainerData.IndividualValues values) {
        JsonObject root = new JsonObject();
        root.addProperty("mode", values.mode());
        root.addProperty("hp", values.hp());
        root.addProperty("attack", values.attack());
        root.addProperty("defence", values.defence());
        root.addProperty("specialAttack", values.specialAttack());
        root.addProperty("specialDefence", values.specialDefence());
        root.addProperty("speed", values.speed());
        return root;
    }

    /**
     * The mode is trimmed and lowercased, so " Custom " is accepted. A missing object or a missing
     * mode gives random IVs. Any mode other than random or custom throws. custom requires all six
     * stats as integers.
     */
    private static CobbleTrainerData.IndividualValues decodeIvs(JsonObject root) {
        if (root == null) return CobbleTrainerData.IndividualValues.random();
        String mode = string(root, "mode", "random").trim().toLowerCase(Locale.ROOT);
        if ("random".equals(mode)) return CobbleTrainerData.IndividualValues.random();
        if (!"custom".equals(mode)) throw new IllegalArgumentException("IV mode must be random or custom: " + mode);
        return CobbleTrainerData.IndividualValues.custom(
                requiredInteger(root, "hp", "IV"),
                requiredInteger(root, "attack", "IV"),
                requiredInteger(root, "defence", "IV"),
                requiredInteger(root, "specialAttack", "IV"),
                requiredInteger(root, "specialDefence", "IV"),
                requiredInteger(root, "speed", "IV")
        );
    }

    private static JsonObject encodeEvs(CobbleTrainerData.EffortValues values) {
        JsonObject root = new JsonObject();
        root.addProperty("mode", values.mode());
        root.addProperty("hp", values.hp());
        root.addProperty("attack", values.attack());
        root.addProperty("defence", values.defence());
        root.addProperty("specialAttack", values.specialAttack());
        root.addProperty("specialDefence", values.specialDefence());
        root.addProperty("speed", values.speed());
        return root;
    }

    /**
     * Works like decodeIvs but the neutral mode is "default". A missing object or mode gives
     * default EVs, and unknown modes throw. custom needs all six integer stats.
     */
    private static CobbleTrainerData.EffortValues decodeEvs(JsonObject root) {
        if (root == null) return CobbleTrainerData.EffortValues.defaults();
        String mode = string(root, "mode", "default").trim().toLowerCase(Locale.ROOT);
        if ("default".equals(mode)) return CobbleTrainerData.EffortValues.defaults();
        if (!"custom".equals(mode)) throw new IllegalArgumentException("EV mode must be default or custom: " + mode);
        return CobbleTrainerData.EffortValues.custom(
                requiredInteger(root, "hp", "EV"),
                requiredInteger(root, "attack", "EV"),
                requiredInteger(root, "defence", "EV"),
                requiredInteger(root, "specialAttack", "EV"),
                requiredInteger(root, "specialDefence", "EV"),
                requiredInteger(root, "speed", "EV")
        );
    }

    /**
     * Keeps at most six object entries; other entries are skipped. An empty or missing array gives
     * an empty, mutable list.
     */
    private static List<CobbleTrainerData.PokemonSlot> decodeParty(JsonArray array) {
        List<CobbleTrainerData.PokemonSlot> party = new ArrayList<>();
        for (JsonElement element : array) {
            if (element.isJsonObject() && party.size() < 6) party.add(decodePokemon(element.getAsJsonObject()));
        }
        return party;
    }

    private static JsonObject encodeAppearance(CobbleTrainerData.Appearance appearance) {
        JsonObject root = new JsonObject();
        root.addProperty("enabled", appearance.enabled());
        root.addProperty("scale", appearance.scale());
        root.addProperty("pose", appearance.pose());
        root.addProperty("animation", appearance.animation());
        root.addProperty("shining", appearance.shining());
        return root;
    }

    /**
     * A missing object gives enabled true, scale 1.0, pose "AUTO", no animation and shining false.
     */
    private static CobbleTrainerData.Appearance decodeAppearance(JsonObject root) {
        return new CobbleTrainerData.Appearance(
                bool(root, "enabled", true),
                decimal(root, "scale", 1.0f),
                string(root, "pose", "AUTO"),
                string(root, "animation", ""),
                bool(root, "shining", false)
        );
    }

    /**
     * Writes both the nested levelSettings and the flat levelPolicy and fixedLevel from the
     * config. decodeBattleConfig uses the flat pair only when levelSettings is missing.
     */
    private static JsonObject encodeBattleConfig(CobbleTrainerOptions.BattleConfig config) {
        CobbleTrainerOptions.BattleConfig safe = config == null
                ? CobbleTrainerOptions.BattleConfig.defaults() : config;
        JsonObject root = new JsonObject();
        CobbleTrainerOptions.LevelSettings level = safe.levelSettings();
        JsonObject levelJson = new JsonObject();
        levelJson.addProperty("mode", level.mode());
        levelJson.addProperty("fixedLevel", level.fixedLevel());
        levelJson.addProperty("averageOffset", level.averageOffset());
        levelJson.addProperty("scope", level.scope());
        root.add("levelSettings", levelJson);
        root.addProperty("levelPolicy", safe.levelPolicy());
        root.addProperty("fixedLevel", safe.fixedLevel());
        root.addProperty("naturalDrops", safe.naturalDrops());
        root.addProperty("capturePolicy", safe.capturePolicy());
        root.add("rules", safe.rules().toJson());
        return root;
    }

    /**
     * A missing levelSettings object makes LevelSettings.fromLegacy read the flat levelPolicy,
     * defaulting to "keep", and fixedLevel, defaulting to 50. The flat levelPolicy is not kept on
     * its own. capturePolicy defaults to "allow".
     */
    private static CobbleTrainerOptions.BattleConfig decodeBattleConfig(JsonObject root) {
        if (root == null) return CobbleTrainerOptions.BattleConfig.defaults();
        JsonObject levelJson = object(root, "levelSettings");
        CobbleTrainerOptions.LevelSettings levelSettings = levelJson == null
                ? CobbleTrainerOptions.LevelSettings.fromLegacy(
                        string(root, "levelPolicy", "keep"), integer(root, "fixedLevel", 50))
                : new CobbleTrainerOptions.LevelSettings(
                        string(levelJson, "mode", "keep"),
                        integer(levelJson, "fixedLevel", 50),
                        integer(levelJson, "averageOffset", 0),
                        string(levelJson, "scope", "trainer"));
        return new CobbleTrainerOptions.BattleConfig(
                levelSettings,
                bool(root, "naturalDrops", false),
                string(root, "capturePolicy", "allow"),
                BattleRuleSettings.fromJson(object(root, "rules")));
    }

    /**
     * Generations and types are sorted so identical profiles serialise identically. The seed is
     * written only when fixedSeed is true; otherwise decode reads it as 0.
     */
    private static JsonObject encodePartyGeneration(PartyGenerationProfile profile) {
        JsonObject root = new JsonObject();
        root.addProperty("partySize", profile.partySize());
        root.addProperty("minLevel", profile.minLevel());
        root.addProperty("maxLevel", profile.maxLevel());
        JsonArray generations = new JsonArray();
        profile.generations().stream().sorted().forEach(generations::add);
        root.add("generations", generations);
        JsonArray types = new JsonArray();
        profile.types().stream().sorted().forEach(types::add);
        root.add("types", types);
        root.addProperty("allowLegendary", profile.allowLegendary());
        root.addProperty("allowMythical", profile.allowMythical());
        root.addProperty("allowDuplicates", profile.allowDuplicates());
        root.addProperty("evolutionStage", profile.evolutionStage());
        root.addProperty("shinyChance", profile.shinyChance());
        root.addProperty("ivPreset", profile.ivPreset());
        root.addProperty("evPreset", profile.evPreset());
        root.addProperty("autoNature", profile.autoNature());
        root.addProperty("autoAbility", profile.autoAbility());
        root.addProperty("autoMoves", profile.autoMoves());
        root.addProperty("fixedSeed", profile.fixedSeed());
        if (profile.fixedSeed()) root.addProperty("seed", profile.seed());
        return root;
    }

    /**
     * A missing object gives null, which means the round has no generation profile. Elements that
     * can't be converted are silently dropped, and sets remove duplicates. Example: generations
     * [1, "x", 1, "3"] gives {1, 3}, since "3" parses and "x" does not. shinyChance defaults to
     * 1/4096, about 0.000244.
     */
    private static PartyGenerationProfile decodePartyGeneration(JsonObject root) {
        if (root == null) return null;
        Set<Integer> generations = new LinkedHashSet<>();
        for (JsonElement element : array(root, "generations")) {
            try { generations.add(element.getAsInt()); } catch (RuntimeException ignored) {}
        }
        Set<String> types = new LinkedHashSet<>();
        for (JsonElement element : array(root, "types")) {
            try { types.add(element.getAsString()); } catch (RuntimeException ignored) {}
        }
        return new PartyGenerationProfile(
                integer(root, "partySize", 3),
                integer(root, "minLevel", 50),
                integer(root, "maxLevel", 50),
                generations,
                types,
                bool(root, "allowLegendary", false),
                bool(root, "allowMythical", false),
                bool(root, "allowDuplicates", false),
                string(root, "evolutionStage", "any"),
                decimalDouble(root, "shinyChance", 1.0 / 4096.0),
                string(root, "ivPreset", "random"),
                string(root, "evPreset", "none"),
                bool(root, "autoNature", true),
                bool(root, "autoAbility", true),
                bool(root, "autoMoves", true),
                bool(root, "fixedSeed", false),
                longValue(root, "seed", 0L));
    }

    /**
     * A null group is written as RewardGroup.defaults(). The policy is written under "runPolicy"
     * only; the grantPolicy name is only read.
     */
    private static JsonObject encodeAfterActionGroup(CobbleTrainerRound.RewardGroup group) {
        CobbleTrainerRound.RewardGroup safe = group == null
                ? CobbleTrainerRound.RewardGroup.defaults() : group;
        JsonObject root = new JsonObject();
        root.addProperty("mode", safe.mode());
        root.addProperty("runPolicy", safe.runPolicy());
        JsonArray list = new JsonArray();
        for (CobbleTrainerRound.Reward reward : safe.list()) {
            JsonObject value = new JsonObject();
            value.addProperty("type", reward.type());
            value.addProperty("op", reward.op());
            value.addProperty("key", reward.key());
            value.addProperty("value", reward.value());
            value.addProperty("chance", reward.chance());
            value.addProperty("when", reward.when());
            list.add(value);
        }
        root.add("list", list);
        return root;
    }

    /**
     * A missing object gives RewardGroup.defaults(), not an empty group. Entries are capped at 32,
     * and a missing value defaults to "1".
     */
    private static CobbleTrainerRound.RewardGroup decodeRewardGroup(JsonObject root) {
        if (root == null) return CobbleTrainerRound.RewardGroup.defaults();
        List<CobbleTrainerRound.Reward> rewards = new ArrayList<>();
        for (JsonElement element : array(root, "list")) {
            if (element.isJsonObject() && rewards.size() < 32) {
                JsonObject value = element.getAsJsonObject();
                rewards.add(new CobbleTrainerRound.Reward(
                        string(value, "type", "item"), string(value, "op", "give"), string(value, "key", ""),
                        string(value, "value", "1"), decimal(value, "chance", 1.0f), string(value, "when", "win")));
            }
        }
        return new CobbleTrainerRound.RewardGroup(string(root, "mode", "all"),
                string(root, "runPolicy", string(root, "grantPolicy", "every_clear")), rewards);
    }

    /**
     * Returns null for a missing key, a non-object value or a null root. Calls can be chained, as
     * in object(object(root, a), b), because every reader accepts a null root.
     */
    private static JsonObject object(JsonObject root, String name) {
        if (root == null) return null;
        JsonElement element = root.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Returns a new empty array instead of null, so callers can loop over it with no checks.
     * Mutating that empty array does not touch the source JSON.
     */
    private static JsonArray array(JsonObject root, String name) {
        if (root == null) return new JsonArray();
        JsonElement element = root.get(name);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * Numbers and booleans are returned as their text. Values that can't be read as a string, such
     * as objects, throw inside the try and yield the fallback.
     */
    private static String string(JsonObject root, String name, String fallback) {
        if (root == null) return fallback;
        JsonElement element = root.get(name);
        try { return element == null || element.isJsonNull() ? fallback : element.getAsString(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * A numeric string such as "12" parses to 12. "abc", true or an object throw and yield the
     * fallback.
     */
    private static int integer(JsonObject root, String name, int fallback) {
        if (root == null) return fallback;
        JsonElement element = root.get(name);
        try { return element == null || element.isJsonNull() ? fallback : element.getAsInt(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Unlike integer(), this never falls back. A missing or null field throws, for example "IV
     * custom profile requires hp". A non-integer throws with the parse error attached as its
     * cause.
     */
    private static int requiredInteger(JsonObject root, String name, String family) {
        if (root == null || !root.has(name) || root.get(name).isJsonNull()) {
            throw new IllegalArgumentException(family + " custom profile requires " + name);
        }
        try { return root.get(name).getAsInt(); }
        catch (RuntimeException exception) {
            throw new IllegalArgumentException(family + " " + name + " must be an integer", exception);
        }
    }

    /**
     * A string primitive is read with Boolean.parseBoolean. "TRUE" gives true, while "yes" or the
     * number 1 give false instead of the fallback.
     */
    private static boolean bool(JsonObject root, String name, boolean fallback) {
        if (root == null) return fallback;
        JsonElement element = root.get(name);
        try { return element == null || element.isJsonNull() ? fallback : element.getAsBoolean(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static float decimal(JsonObject root, String name, float fallback) {
        if (root == null) return fallback;
        JsonElement element = root.get(name);
        try { return element == null || element.isJsonNull() ? fallback : element.getAsFloat(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Used for shinyChance, where keeping double precision matters for small probabilities such as
     * 1/4096.
     */
    private static double decimalDouble(JsonObject root, String name, double fallback) {
        if (root == null) return fallback;
        JsonElement element = root.get(name);
        try { return element == null || element.isJsonNull() ? fallback : element.getAsDouble(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Used only for the party-generation seed, which needs the full long range.
     */
    private static long longValue(JsonObject root, String name, long fallback) {
        if (root == null) return fallback;
        JsonElement element = root.get(name);
        try { return element == null || element.isJsonNull() ? fallback : element.getAsLong(); }
        catch (RuntimeException ignored) { return fallback; }
    }
}
