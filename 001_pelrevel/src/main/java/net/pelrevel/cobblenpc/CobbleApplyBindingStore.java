/*
 * Keeps Cobblemon profile links for NPCs and works out the profile each NPC actually uses. Each
 * link is a Metadata record stored as a compound in the NPC's extra data, under one root tag with
 * a key per binding. When a link follows a live source, the resolve methods load the linked JSON
 * through a JsonSource and decode it through bounded caches keyed by source; otherwise they return
 * the snapshot built from the NPC itself. Public methods delegate to ActorAccess, which does all
 * NBT reads and writes. Battle results are also memoised per entity UUID and dropped whenever the
 * Battle binding is saved or cleared.
 */
package net.pelrevel.cobblenpc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.nursejoy.NurseJoyBinding;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyDocument;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyJsonCodec;
import net.pelrevel.cobblenpc.pokemart.PokeMartBinding;
import net.pelrevel.cobblenpc.pokemart.PokeMartDocument;
import net.pelrevel.cobblenpc.pokemart.PokeMartJsonCodec;
import net.pelrevel.cobblenpc.starter.StarterSelectorBinding;
import net.pelrevel.cobblenpc.starter.StarterSelectorDocument;
import net.pelrevel.cobblenpc.starter.StarterSelectorJsonCodec;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.ApplyBindingState;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Stores Cobblemon profile bindings (battle, PokeMart, Nurse Joy, starter
 * selector) in an NPC's extra data and resolves them against their linked
 * JSON sources.
 */
public final class CobbleApplyBindingStore {

    /**
     * Target ids identify which binding an Apply state or stored Metadata belongs to;
     * matchesTarget compares against these exact strings.
     */
    public static final String TRAINER_TARGET = "cobblemon_trainer";
    public static final String POKEMON_TARGET = "cobblemon_pokemon_itself";
    public static final String POKEMART_TARGET = "cobblemon_pokemart";
    public static final String NURSE_JOY_TARGET = "cobblemon_nurse_joy";
    public static final String STARTER_SELECTOR_TARGET = "cobblemon_starter_selector";
    /**
     * Group ids passed to ApplyBindingState. Both battle targets share BATTLE_GROUP, because only
     * one of them can be active at a time.
     */
    public static final String BATTLE_GROUP = "cobble_npc:battle_profile";
    public static final String POKEMART_GROUP = "cobble_npc:pokemart_profile";
    public static final String NURSE_JOY_GROUP = "cobble_npc:nurse_joy_profile";
    public static final String STARTER_SELECTOR_GROUP = "cobble_npc:starter_selector_profile";

    /**
     * NBT keys: ROOT_KEY holds one compound per binding, each keyed by one of the four names
     * below.
     */
    private static final String ROOT_KEY = "CobbleApplyBindings";
    private static final String BATTLE_KEY = "Battle";
    private static final String POKEMART_KEY = "PokeMart";
    private static final String NURSE_JOY_KEY = "NurseJoy";
    private static final String STARTER_SELECTOR_KEY = "StarterSelector";
    /**
     * Upper bounds for the LRU maps below. Each source cache evicts past 256 decoded entries, and
     * the trainer memo evicts past 2048 entity UUIDs.
     */
    private static final int MAX_SOURCE_CACHE_ENTRIES = 256;
    private static final int MAX_RESOLVED_TRAINERS = 2048;
    // How long a resolved trainer that follows its source stays cached before
    // the linked JSON is checked again.
    private static final long FOLLOW_SOURCE_REFRESH_TICKS = 40L;

    /**
     * Decoded-source caches, one per profile type, keyed by cacheKey(metadata). Each entry keeps
     * the JSON text with its decoded value, so a source is decoded again only when its text
     * changes.
     */
    private static final Map<String, Decoded<CobbleTrainerData>> TRAINER_CACHE =
            boundedSourceCache();
    private static final Map<String, Decoded<PokeMartDocument>> POKEMART_CACHE =
            boundedSourceCache();
    private static final Map<String, Decoded<NurseJoyDocument>> NURSE_JOY_CACHE =
            boundedSourceCache();
    private static final Map<String, Decoded<StarterSelectorDocument>> STARTER_SELECTOR_CACHE =
            boundedSourceCache();
    /**
     * Access-ordered LinkedHashMap (third constructor argument true), so get moves an entry to the
     * end and removeEldestEntry evicts the least recently used entry once size exceeds
     * MAX_RESOLVED_TRAINERS. The map itself is unsynchronised, so every access below is wrapped in
     * synchronized (RESOLVED_TRAINERS).
     */
    private static final Map<UUID, ResolvedTrainer> RESOLVED_TRAINERS =
            new LinkedHashMap<>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<UUID, ResolvedTrainer> eldest) {
                    return size() > MAX_RESOLVED_TRAINERS;
                }
            };

    private CobbleApplyBindingStore() {}

    /**
     * Stored description of where a binding came from. targetId must equal one of the *_TARGET
     * constants for the link to count, and followSource decides whether resolution reloads the
     * linked JSON.
     */
    public record Metadata(
            String targetId,
            String sourceKind,
            String sourcePath,
            String displayName,
            boolean followSource
    ) {
        /**
         * Four-argument form defaults followSource to true, the same default fromNbt uses when the
         * flag is absent.
         */
        public Metadata(
                String targetId,
                String sourceKind,
                String sourcePath,
                String displayName
        ) { this(targetId, sourceKind, sourcePath, displayName, true); }

        /**
         * Normalises every field: null becomes "", values are trimmed and cut to 128, 1024 or 512
         * characters, and backslashes in the path become slashes. For example, a path of "
         * packs\a.json " is stored as "packs/a.json".
         */
        public Metadata {
            targetId = clean(targetId, 128);
            sourceKind = clean(sourceKind, 128);
            sourcePath = clean(sourcePath, 1024).replace('\\', '/');
            displayName = clean(displayName, 512);
        }

        /**
         * followSource is false here, so liveSource always rejects an empty Metadata even before
         * its blank path is checked.
         */
        public static Metadata empty() {
            return new Metadata("", "", "", "", false);
        }

        /**
         * A null expected value never matches. An empty stored targetId matches only an empty
         * expected string, which none of the target constants are.
         */
        public boolean matchesTarget(String expected) {
            return expected != null && expected.equals(targetId);
        }

        public Metadata withFollowSource(boolean value) {
            return new Metadata(targetId, sourceKind, sourcePath, displayName, value);
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putString("TargetId", targetId);
            nbt.putString("SourceKind", sourceKind);
            nbt.putString("SourcePath", sourcePath);
            nbt.putString("DisplayName", displayName);
            nbt.putBoolean("FollowSource", followSource);
            return nbt;
        }

        /**
         * A null tag gives empty(). A tag with no FollowSource entry reads as following the
         * source, and missing string entries read as "" through CompoundTag.getString.
         */
        static Metadata fromNbt(CompoundTag nbt) {
            if (nbt == null) return empty();
            boolean followSource = !nbt.contains("FollowSource") || nbt.getBoolean("FollowSource");
            return new Metadata(
                    nbt.getString("TargetId"),
                    nbt.getString("SourceKind"),
                    nbt.getString("SourcePath"),
                    nbt.getString("DisplayName"),
                    followSource);
        }

        /**
         * Trims first, then truncates, so the length limit applies to the trimmed text.
         */
        private static String clean(String value, int maxLength) {
            String clean = value == null ? "" : value.trim();
            return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
        }
    }

    /**
     * Returns an empty list unless the entity exists in the player's level, is a living registered
     * NPC, and is within 8 blocks (64 is the squared distance). Otherwise it resolves all four
     * bindings, reads their stored metadata, and maps both into the five Apply states.
     */
    public static java.util.List<ApplyBindingState> snapshot(ServerPlayer player, int entityId) {
        if (player == null) return java.util.List.of();
        net.minecraft.world.entity.Entity e = player.level().getEntity(entityId);
        if (!(e instanceof LivingEntity living) || !NpcActorRegistry.isNpc(living)
                || player.distanceToSqr(e) > 64.0) {
            return java.util.List.of();
        }
        return states(resolveTrainer(living), resolvePokeMart(living), resolveNurseJoy(living),
                resolveStarterSelector(living), read(living, BATTLE_KEY), read(living, POKEMART_KEY),
                read(living, NURSE_JOY_KEY), read(living, STARTER_SELECTOR_KEY));
    }

    /**
     * Delegates to the memoised ActorAccess.resolveTrainer, not to the uncached overload that
     * takes a JsonSource.
     */
    public static CobbleTrainerData resolveTrainer(LivingEntity npc) {
        return ActorAccess.resolveTrainer(npc);
    }

    public static boolean hasBattleProfile(LivingEntity npc) {
        return ActorAccess.hasBattleProfile(npc);
    }

    /** Drop the live NPC's resolved-trainer cache entry. */
    public static void invalidateTrainer(LivingEntity npc) {
        ActorAccess.invalidateTrainer(npc);
    }

    /** Clears the resolved-trainer cache and all decoded source caches. */
    public static void clearCaches() {
        // The trainer memo needs its explicit lock. The source caches are synchronizedMap
        // wrappers, so each clear call is already atomic.
        synchronized (RESOLVED_TRAINERS) { RESOLVED_TRAINERS.clear(); }
        TRAINER_CACHE.clear();
        POKEMART_CACHE.clear();
        NURSE_JOY_CACHE.clear();
        STARTER_SELECTOR_CACHE.clear();
    }

    public static PokeMartBinding resolvePokeMart(LivingEntity npc) {
        return ActorAccess.resolvePokeMart(npc);
    }

    public static Metadata nurseJoyMetadata(LivingEntity npc) {
        return ActorAccess.nurseJoyMetadata(npc);
    }

    public static NurseJoyBinding resolveNurseJoy(LivingEntity npc) {
        return ActorAccess.resolveNurseJoy(npc);
    }

    public static StarterSelectorBinding resolveStarterSelector(LivingEntity npc) {
        return ActorAccess.resolveStarterSelector(npc);
    }

    /** Resolves a trainer against the given JSON source, falling back to the snapshot. */
    static CobbleTrainerData resolveTrainer(
            CobbleTrainerData snapshot,
            Metadata metadata,
            JsonSource source
    ) {
        // The battle type picks the target and expected source kind: "pokemon" requires
        // cobblemon_pokemon_itself with kind cobble_npc:pokemon_itself, and any other type
        // requires cobblemon_trainer with kind cobble_npc:trainer. If the stored metadata does not
        // fit that pair, the snapshot wins unchanged.
        CobbleTrainerData fallback = snapshot == null ? CobbleTrainerData.defaults() : snapshot;
        String target = "pokemon".equals(fallback.battleType())
                ? POKEMON_TARGET : TRAINER_TARGET;
        if (!liveSource(metadata, target, target.equals(POKEMON_TARGET)
                ? "cobble_npc:pokemon_itself" : "cobble_npc:trainer")) {
            return fallback;
        }
        try {
            // Any failure while loading or decoding falls through to the catch and returns the
            // snapshot. A failed decode is never cached, because decoded puts only after decoding
            // succeeds.
            CobbleTrainerData resolved = decoded(TRAINER_CACHE, cacheKey(metadata),
                    source.load(metadata.sourceKind(), metadata.sourcePath()),
                    CobbleTrainerJsonCodec::decode);
            // Only accept the source profile when its battle type matches
            // the snapshot's.
            return fallback.battleType().equals(resolved.battleType()) ? resolved : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    static PokeMartBinding resolvePokeMart(
            PokeMartBinding snapshot,
            Metadata metadata,
            JsonSource source
    ) {
        // A disabled snapshot is returned as-is even when a live link exists. The link only
        // refreshes the JSON of a binding that is already enabled.
        PokeMartBinding fallback = snapshot == null ? PokeMartBinding.disabled() : snapshot;
        if (!fallback.enabled() || !liveSource(metadata, POKEMART_TARGET, "cobble_npc:pokemart")) {
            return fallback;
        }
        try {
            String json = source.load(metadata.sourceKind(), metadata.sourcePath());
            // The decoded document is discarded; parsing here only rejects invalid JSON by
            // throwing. The new binding carries the raw text that was loaded.
            decoded(POKEMART_CACHE, cacheKey(metadata), json, PokeMartJsonCodec::parse);
            return new PokeMartBinding(true, json);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    static NurseJoyBinding resolveNurseJoy(
            NurseJoyBinding snapshot,
            Metadata metadata,
            JsonSource source
    ) {
        NurseJoyBinding fallback = snapshot == null ? NurseJoyBinding.disabled() : snapshot;
        if (!fallback.enabled() || !liveSource(metadata, NURSE_JOY_TARGET, "cobble_npc:nurse_joy")) {
            return fallback;
        }
        try {
            String json = source.load(metadata.sourceKind(), metadata.sourcePath());
            decoded(NURSE_JOY_CACHE, cacheKey(metadata), json, NurseJoyJsonCodec::parse);
            // Only the JSON is taken from the source. Dimension and healer position always come
            // from the NPC's own snapshot.
            return new NurseJoyBinding(true, json, fallback.dimension(), fallback.healerPos());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    static StarterSelectorBinding resolveStarterSelector(
            StarterSelectorBinding snapshot,
            Metadata metadata,
            JsonSource source
    ) {
        StarterSelectorBinding fallback = snapshot == null
                ? StarterSelectorBinding.disabled() : snapshot;
        if (!fallback.enabled() || !liveSource(metadata, STARTER_SELECTOR_TARGET,
                "cobble_npc:starter_selector")) {
            return fallback;
        }
        try {
            String json = source.load(metadata.sourceKind(), metadata.sourcePath());
            decoded(STARTER_SELECTOR_CACHE, cacheKey(metadata), json,
                    StarterSelectorJsonCodec::parse);
            // As with the PokeMart, parsing only validates the text; the returned binding carries
            // the raw loaded JSON.
            return new StarterSelectorBinding(true, json);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Loader used by the resolve overloads. The live code passes ServerJsonStorage::load, and any
     * exception it throws makes the caller return its fallback.
     */
    @FunctionalInterface
    interface JsonSource {
        String load(String sourceKind, String sourcePath) throws Exception;
    }

    /**
     * A link is live only when it follows its source, targets the expected binding, has the
     * expected kind, and has a non-blank path that does not start with "draft:".
     */
    private static boolean liveSource(Metadata metadata, String target, String kind) {
        return metadata != null && metadata.followSource()
                && metadata.matchesTarget(target) && kind.equals(metadata.sourceKind())
                && !metadata.sourcePath().isBlank()
                && !metadata.sourcePath().startsWith("draft:");
    }

    /**
     * Kind and path joined with a newline, so the same path under two different kinds gets two
     * separate cache entries.
     */
    private static String cacheKey(Metadata metadata) {
        return metadata.sourceKind() + '\n' + metadata.sourcePath();
    }

    private record Decoded<T>(String json, T value) {}

    @FunctionalInterface private interface Decoder<T> { T decode(String json); }

    /**
     * Locks the synchronizedMap wrapper itself, which is the mutex its own methods use, so the
     * lookup, decode and put happen as one step. If the cached JSON equals the new text, the
     * stored value is reused; any other text is decoded and replaces the entry.
     */
    private static <T> T decoded(
            Map<String, Decoded<T>> cache,
            String key,
            String json,
            Decoder<T> decoder
    ) {
        synchronized (cache) {
            Decoded<T> cached = cache.get(key);
            if (cached != null && cached.json().equals(json)) return cached.value();
            T value = decoder.decode(json);
            cache.put(key, new Decoded<>(json, value));
            return value;
        }
    }

    /**
     * Access-ordered LRU wrapped in Collections.synchronizedMap; it evicts the eldest entry once
     * it holds more than 256.
     */
    private static <T> Map<String, Decoded<T>> boundedSourceCache() {
        return Collections.synchronizedMap(new LinkedHashMap<String, Decoded<T>>(32, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, Decoded<T>> eldest) {
                return size() > MAX_SOURCE_CACHE_ENTRIES;
            }
        });
    }

    public static void saveBattle(LivingEntity npc, Metadata metadata) {
        ActorAccess.saveBattle(npc, metadata);
    }

    public static void clearBattle(LivingEntity npc) {
        ActorAccess.clearBattle(npc);
    }

    public static void savePokeMart(LivingEntity npc, Metadata metadata) {
        ActorAccess.savePokeMart(npc, metadata);
    }

    public static void clearPokeMart(LivingEntity npc) {
        ActorAccess.clearPokeMart(npc);
    }

    public static void saveNurseJoy(LivingEntity npc, Metadata metadata) {
        ActorAccess.saveNurseJoy(npc, metadata);
    }

    public static void clearNurseJoy(LivingEntity npc) {
        ActorAccess.clearNurseJoy(npc);
    }

    public static void saveStarterSelector(LivingEntity npc, Metadata metadata) {
        ActorAccess.saveStarterSelector(npc, metadata);
    }

    public static void clearStarterSelector(LivingEntity npc) {
        ActorAccess.clearStarterSelector(npc);
    }

    /** Sets the follow-source flag on every stored binding in {@code extra}. */
    public static void setAllFollowSource(net.minecraft.nbt.CompoundTag extra,
            boolean followSource) {
        if (extra == null || !extra.contains(ROOT_KEY, 10)) return;
        CompoundTag root = extra.getCompound(ROOT_KEY);
        setFollowSource(root, BATTLE_KEY, followSource);
        setFollowSource(root, POKEMART_KEY, followSource);
        setFollowSource(root, NURSE_JOY_KEY, followSource);
        setFollowSource(root, STARTER_SELECTOR_KEY, followSource);
        extra.put(ROOT_KEY, root);
    }

    /** Maps bindings and their stored metadata to Apply binding states. */
    static java.util.List<ApplyBindingState> states(
            CobbleTrainerData trainer,
            PokeMartBinding mart,
            Metadata battleMetadata,
            Metadata pokeMartMetadata
    ) {
        // Shorter overloads fill the bindings they omit with disabled() and the matching metadata
        // with empty(), so those slots become none-states.
        return states(trainer, mart, NurseJoyBinding.disabled(), battleMetadata,
                pokeMartMetadata, Metadata.empty());
    }

    static java.util.List<ApplyBindingState> states(
            CobbleTrainerData trainer,
            PokeMartBinding mart,
            NurseJoyBinding nurseJoy,
            Metadata battleMetadata,
            Metadata pokeMartMetadata,
            Metadata nurseJoyMetadata
    ) {
        return states(trainer, mart, nurseJoy, StarterSelectorBinding.disabled(), battleMetadata,
                pokeMartMetadata, nurseJoyMetadata, Metadata.empty());
    }

    static java.util.List<ApplyBindingState> states(
            CobbleTrainerData trainer,
            PokeMartBinding mart,
            NurseJoyBinding nurseJoy,
            StarterSelectorBinding starterSelector,
            Metadata battleMetadata,
            Metadata pokeMartMetadata,
            Metadata nurseJoyMetadata,
            Metadata starterSelectorMetadata
    ) {
        // Null inputs become defaults or disabled bindings, so the code below never checks for
        // null.
        CobbleTrainerData safeTrainer = trainer == null ? CobbleTrainerData.defaults() : trainer;
        PokeMartBinding safeMart = mart == null ? PokeMartBinding.disabled() : mart;
        NurseJoyBinding safeNurseJoy = nurseJoy == null ? NurseJoyBinding.disabled() : nurseJoy;
        StarterSelectorBinding safeStarter = starterSelector == null
                ? StarterSelectorBinding.disabled() : starterSelector;
        Metadata battle = battleMetadata == null ? Metadata.empty() : battleMetadata;
        Metadata pokeMart = pokeMartMetadata == null ? Metadata.empty() : pokeMartMetadata;
        Metadata nurse = nurseJoyMetadata == null ? Metadata.empty() : nurseJoyMetadata;
        Metadata starter = starterSelectorMetadata == null
                ? Metadata.empty() : starterSelectorMetadata;
        // Only the target that matches the trainer's battle type can produce an enabled battle
        // state; the other one is always reported as none.
        String activeBattleTarget = "pokemon".equals(safeTrainer.battleType())
                ? POKEMON_TARGET : TRAINER_TARGET;
        ApplyBindingState trainerState = battleState(TRAINER_TARGET, activeBattleTarget,
                safeTrainer, battle, "cobble_npc:trainer");
        ApplyBindingState pokemonState = battleState(POKEMON_TARGET, activeBattleTarget,
                safeTrainer, battle, "cobble_npc:pokemon_itself");
        ApplyBindingState martState;
        if (!safeMart.enabled()) martState = ApplyBindingState.none(POKEMART_TARGET, POKEMART_GROUP);
        else {
            // Stored metadata for this target supplies the name, kind and path. Without it, the
            // name comes from the mart document, the kind is the built-in default, and the path is
            // empty. A blank name becomes "(custom profile)".
            String name = pokeMart.matchesTarget(POKEMART_TARGET)
                    ? pokeMart.displayName() : safeMart.document().displayName();
            martState = new ApplyBindingState(POKEMART_TARGET, POKEMART_GROUP, true,
                    pokeMart.matchesTarget(POKEMART_TARGET)
                            ? pokeMart.sourceKind() : "cobble_npc:pokemart",
                    pokeMart.matchesTarget(POKEMART_TARGET) ? pokeMart.sourcePath() : "",
                    name.isBlank() ? "(custom profile)" : name);
        }
        ApplyBindingState nurseJoyState;
        if (!safeNurseJoy.enabled()) {
            nurseJoyState = ApplyBindingState.none(NURSE_JOY_TARGET, NURSE_JOY_GROUP);
        } else {
            String name = nurse.matchesTarget(NURSE_JOY_TARGET)
                    ? nurse.displayName() : safeNurseJoy.document().displayName();
            nurseJoyState = new ApplyBindingState(NURSE_JOY_TARGET, NURSE_JOY_GROUP, true,
                    nurse.matchesTarget(NURSE_JOY_TARGET)
                            ? nurse.sourceKind() : "cobble_npc:nurse_joy",
                    nurse.matchesTarget(NURSE_JOY_TARGET) ? nurse.sourcePath() : "",
                    name.isBlank() ? "(custom profile)" : name);
        }
        ApplyBindingState starterState;
        if (!safeStarter.enabled()) {
            starterState = ApplyBindingState.none(STARTER_SELECTOR_TARGET, STARTER_SELECTOR_GROUP);
        } else {
            String name = starter.matchesTarget(STARTER_SELECTOR_TARGET)
                    ? starter.displayName() : safeStarter.document().displayName();
            starterState = new ApplyBindingState(STARTER_SELECTOR_TARGET, STARTER_SELECTOR_GROUP,
                    true, starter.matchesTarget(STARTER_SELECTOR_TARGET)
                    ? starter.sourceKind() : "cobble_npc:starter_selector",
                    starter.matchesTarget(STARTER_SELECTOR_TARGET) ? starter.sourcePath() : "",
                    name.isBlank() ? "(custom profile)" : name);
        }
        // Fixed order: trainer, pokemon, mart, Nurse Joy, starter selector.
        return java.util.List.of(trainerState, pokemonState, martState, nurseJoyState,
                starterState);
    }

    private static ApplyBindingState battleState(
            String targetId, String activeTarget, CobbleTrainerData trainer,
            Metadata metadata, String defaultKind
    ) {
        // For example, with battle type "trainer" and metadata targeting cobblemon_trainer with
        // display name "Gym", the trainer state is enabled and named "Gym", while the pokemon
        // state is none. Unlike the other bindings, a non-matching battle link is always named
        // "(custom profile)"; no name is taken from the trainer data.
        if (!trainer.enabled() || !targetId.equals(activeTarget)) {
            return ApplyBindingState.none(targetId, BATTLE_GROUP);
        }
        boolean matching = metadata.matchesTarget(targetId);
        String name = matching ? metadata.displayName() : "(custom profile)";
        return new ApplyBindingState(targetId, BATTLE_GROUP, true,
                matching ? metadata.sourceKind() : defaultKind,
                matching ? metadata.sourcePath() : "", name);
    }

    private static void save(LivingEntity npc, String key, Metadata metadata) {
        ActorAccess.save(npc, key, metadata);
    }

    private static void clear(LivingEntity npc, String key) {
        ActorAccess.clear(npc, key);
    }

    /**
     * Skips keys that are missing or not compounds, and leaves entries whose targetId is blank
     * untouched.
     */
    private static void setFollowSource(CompoundTag root, String key, boolean followSource) {
        if (!root.contains(key, 10)) return;
        Metadata current = Metadata.fromNbt(root.getCompound(key));
        if (!current.targetId().isBlank()) {
            root.put(key, current.withFollowSource(followSource).toNbt());
        }
    }

    private static Metadata read(LivingEntity npc, String key) {
        return ActorAccess.read(npc, key);
    }

    private static boolean usable(LivingEntity npc) {
        return ActorAccess.usable(npc);
    }

    /**
     * Holds every read and write of NPC extra data and the trainer memo. The outer class's public
     * methods forward here.
     */
    private static final class ActorAccess {
        /**
         * Resolve the effective battle profile for an NPC from its snapshot
         * and, when the Battle binding follows a live source, the linked JSON.
         *
         * <p>Memoised by entity UUID and verified against the NPC's edit token.
         * Results that follow a source are revalidated after
         * {@code FOLLOW_SOURCE_REFRESH_TICKS} game ticks.
         */
        public static CobbleTrainerData resolveTrainer(LivingEntity npc) {
            // When extra data is missing, defaults are returned and nothing is cached. A missing
            // level makes now 0.
            if (!usable(npc)) return CobbleTrainerData.defaults();
            java.util.UUID id = ((net.minecraft.world.entity.Entity) npc).getUUID();
            long editToken = CobbleNpcActorData.editedAt(npc);
            long now = npc.level() == null ? 0L : npc.level().getGameTime();
            synchronized (RESOLVED_TRAINERS) {
                ResolvedTrainer cached = RESOLVED_TRAINERS.get(id);
                // A hit needs the same edit token, and a result that follows its source must also
                // still be before its refresh tick. For example, a result cached at tick 1000 has
                // refreshAt 1040: tick 1039 returns the cached value, and tick 1040 reloads.
                if (cached != null && cached.editedAt() == editToken
                        && (!cached.followSource() || now < cached.refreshAt())) {
                    return cached.value();
                }
            }
            // The lock is released while the JSON is loaded, so two threads may resolve the same
            // NPC at once; the last put wins.
            Metadata metadata = read(npc, BATTLE_KEY);
            CobbleTrainerData snapshot = CobbleTrainerData.fromNpc(npc);
            CobbleTrainerData resolved = CobbleApplyBindingStore.resolveTrainer(snapshot, metadata,
                    ServerJsonStorage::load);
            // Repeats the liveSource check that resolveTrainer makes internally, so followSource
            // records whether the result depended on the JSON.
            boolean followSource = liveSource(metadata,
                    "pokemon".equals(snapshot.battleType()) ? POKEMON_TARGET : TRAINER_TARGET,
                    "pokemon".equals(snapshot.battleType())
                            ? "cobble_npc:pokemon_itself" : "cobble_npc:trainer");
            // Results that do not follow a source never expire by time. Only a new edit token,
            // invalidateTrainer, LRU eviction or clearCaches drops them.
            long refreshAt = followSource ? now + FOLLOW_SOURCE_REFRESH_TICKS : Long.MAX_VALUE;
            synchronized (RESOLVED_TRAINERS) {
                RESOLVED_TRAINERS.put(id, new ResolvedTrainer(
                        editToken, refreshAt, followSource, resolved));
            }
            return resolved;
        }

        /** Whether this NPC has a {@code CobbleTrainer} block or a stored
         * Battle binding.  Never loads the linked JSON source. */
        public static boolean hasBattleProfile(LivingEntity npc) {
            if (!usable(npc)) return false;
            net.minecraft.nbt.CompoundTag extra = CobbleNpcActorData.extra(npc);
            // Any CobbleTrainer compound counts, enabled or not, as does any stored Battle entry,
            // whatever its target or follow flag.
            if (extra.contains("CobbleTrainer", 10)) return true;
            if (!extra.contains(ROOT_KEY, 10)) return false;
            CompoundTag bindings = extra.getCompound(ROOT_KEY);
            return bindings.contains(BATTLE_KEY, 10);
        }

        /** Drop any memoised resolution for {@code npc}. */
        public static void invalidateTrainer(LivingEntity npc) {
            if (npc == null) return;
            synchronized (RESOLVED_TRAINERS) {
                RESOLVED_TRAINERS.remove(((net.minecraft.world.entity.Entity) npc).getUUID());
            }
        }

        /**
         * The snapshot comes from the NPC and the link from its stored PokeMart metadata. These
         * results are not memoised, so each call may load the source again.
         */
        public static PokeMartBinding resolvePokeMart(LivingEntity npc) {
            return CobbleApplyBindingStore.resolvePokeMart(PokeMartBinding.fromNpc(npc),
                    read(npc, POKEMART_KEY), ServerJsonStorage::load);
        }

        public static Metadata nurseJoyMetadata(LivingEntity npc) {
            return read(npc, NURSE_JOY_KEY);
        }

        public static NurseJoyBinding resolveNurseJoy(LivingEntity npc) {
            return CobbleApplyBindingStore.resolveNurseJoy(NurseJoyBinding.fromNpc(npc),
                    read(npc, NURSE_JOY_KEY), ServerJsonStorage::load);
        }

        public static StarterSelectorBinding resolveStarterSelector(LivingEntity npc) {
            return CobbleApplyBindingStore.resolveStarterSelector(StarterSelectorBinding.fromNpc(npc),
                    read(npc, STARTER_SELECTOR_KEY), ServerJsonStorage::load);
        }

        public static void saveBattle(LivingEntity npc, Metadata metadata) {
            save(npc, BATTLE_KEY, metadata);
        }

        public static void clearBattle(LivingEntity npc) { clear(npc, BATTLE_KEY); }

        public static void savePokeMart(LivingEntity npc, Metadata metadata) {
            save(npc, POKEMART_KEY, metadata);
        }

        public static void clearPokeMart(LivingEntity npc) { clear(npc, POKEMART_KEY); }

        public static void saveNurseJoy(LivingEntity npc, Metadata metadata) {
            save(npc, NURSE_JOY_KEY, metadata);
        }

        public static void clearNurseJoy(LivingEntity npc) { clear(npc, NURSE_JOY_KEY); }

        public static void saveStarterSelector(LivingEntity npc, Metadata metadata) {
            save(npc, STARTER_SELECTOR_KEY, metadata);
        }

        public static void clearStarterSelector(LivingEntity npc) {
            clear(npc, STARTER_SELECTOR_KEY);
        }

        private static void save(LivingEntity npc, String key, Metadata metadata) {
            // Saving to an NPC without extra data throws, while clear and read on the same NPC
            // return quietly.
            if (!usable(npc)) throw new IllegalArgumentException("NPC binding storage is unavailable");
            CompoundTag root = CobbleNpcActorData.extra(npc).contains(ROOT_KEY, 10)
                    ? CobbleNpcActorData.extra(npc).getCompound(ROOT_KEY) : new CompoundTag();
            // A null metadata is stored as empty(), which has followSource false and a blank
            // target, so it never resolves to a live source.
            root.put(key, (metadata == null ? Metadata.empty() : metadata).toNbt());
            // Puts the root back so that a newly created root compound is attached to the extra
            // data.
            CobbleNpcActorData.extra(npc).put(ROOT_KEY, root);
            CobbleNpcActorData.touch(npc);
            // Only the Battle binding is memoised, so only saving or clearing it needs to drop the
            // cached trainer for this UUID.
            if (BATTLE_KEY.equals(key)) invalidateTrainer(npc);
        }

        private static void clear(LivingEntity npc, String key) {
            if (!usable(npc) || !CobbleNpcActorData.extra(npc).contains(ROOT_KEY, 10)) return;
            CompoundTag root = CobbleNpcActorData.extra(npc).getCompound(ROOT_KEY);
            root.remove(key);
            // Removing the last binding also removes the root, so read and hasBattleProfile then
            // see no bindings at all.
            if (root.isEmpty()) CobbleNpcActorData.extra(npc).remove(ROOT_KEY);
            else CobbleNpcActorData.extra(npc).put(ROOT_KEY, root);
            CobbleNpcActorData.touch(npc);
            if (BATTLE_KEY.equals(key)) invalidateTrainer(npc);
        }

        private static Metadata read(LivingEntity npc, String key) {
            if (!usable(npc) || !CobbleNpcActorData.extra(npc).contains(ROOT_KEY, 10)) return Metadata.empty();
            CompoundTag root = CobbleNpcActorData.extra(npc).getCompound(ROOT_KEY);
            // A missing root or key yields empty(), which liveSource always rejects.
            return root.contains(key, 10) ? Metadata.fromNbt(root.getCompound(key)) : Metadata.empty();
        }

        private static boolean usable(LivingEntity npc) {
            return npc != null && CobbleNpcActorData.extra(npc) != null;
        }
    }

    /**
     * One memo entry: the edit token it was resolved under, the game tick at which it expires
     * (Long.MAX_VALUE when it does not follow a source), whether it followed a source, and the
     * resolved data.
     */
    private record ResolvedTrainer(
            long editedAt,
            long refreshAt,
            boolean followSource,
            CobbleTrainerData value
    ) {}
}
