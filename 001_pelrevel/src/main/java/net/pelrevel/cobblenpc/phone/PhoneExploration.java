/*
 * Answers a phone scan request with a JSON reply holding kind, token and status, plus the centre
 * block and the spawnable species when a scan runs, and sends it through PhoneNetworking. scan
 * checks the request budgets and Cobblemon's spawning switch, then calls scanArea. scanArea picks
 * a centre block: the player's own block, a block found by a ray cast, or a client click that the
 * server's own ray cast must confirm. It then builds a Cobblemon spawning zone around that block
 * and asks the spawner's selector for weights in each bucket. SpawnWeights is created once, on
 * first need, and kept in a static field; every reflective or runtime failure ends as status
 * "unavailable".
 */
package net.pelrevel.cobblenpc.phone;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.spawning.SpawnCause;
import com.cobblemon.mod.common.api.spawning.SpawningZone;
import com.cobblemon.mod.common.api.spawning.detail.PokemonHerdSpawnDetail;
import com.cobblemon.mod.common.api.spawning.detail.PokemonSpawnDetail;
import com.cobblemon.mod.common.api.spawning.detail.SpawnDetail;
import com.cobblemon.mod.common.api.spawning.position.AreaSpawnablePosition;
import com.cobblemon.mod.common.api.spawning.position.SpawnablePosition;
import com.cobblemon.mod.common.api.spawning.position.calculators.SpawnablePositionCalculator;
import com.cobblemon.mod.common.api.spawning.selection.SpawningSelector;
import com.cobblemon.mod.common.api.spawning.spawner.PlayerSpawner;
import com.cobblemon.mod.common.api.spawning.spawner.Spawner;
import com.cobblemon.mod.common.api.spawning.spawner.SpawningZoneInput;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Lists the species that can spawn around the player or around an aimed block. */
final class PhoneExploration {
    /**
     * Horizontal half-extent of the zone: it spans 2*4+1 = 9 blocks on X and Z around the centre.
     */
    private static final int RADIUS = 4;
    /**
     * Vertical reach: the zone runs from y-8 up to, but not including, y+9, so 17 blocks before
     * build-height clamping.
     */
    private static final int HALF_HEIGHT = 8;
    /**
     * Cap on species entries in one reply; the "truncated" flag reports when more were found.
     */
    private static final int MAX_CANDIDATES = 512;

    /**
     * Budget for scans without a click, drawn per player UUID and cleared in disconnect.
     */
    private static final ServerRequestBudget SCANS = new ServerRequestBudget(1_000_000_000L, 1, 1L, 256);

    /**
     * Budget for click scans, separate from SCANS and also drawn per player UUID.
     */
    private static final ServerRequestBudget MANUAL_SCANS =
            new ServerRequestBudget(1_000_000_000L, 1, 1L, 256);
    /**
     * Largest allowed eye-to-click distance; scanArea compares squared distances against 18*18 =
     * 324.
     */
    private static final double MANUAL_RANGE = 18.0;
    /**
     * One fixed key, so SERVER_SCANS counts the scans of every player together.
     */
    private static final UUID SCAN_BUDGET_KEY = new UUID(0L, 0L);
    /**
     * Shared budget, only drawn on when the player's own budget has already granted the request.
     */
    private static final ServerRequestBudget SERVER_SCANS =
            new ServerRequestBudget(1_000_000_000L, 8, 8L, 1);
    /**
     * Stays null until the first scan reaches weighting; if the constructor throws, it stays null
     * and the next scan tries again.
     */
    private static SpawnWeights weights;
    /**
     * Makes sure only the first failure is logged; later failures still produce "unavailable".
     */
    private static boolean loggedFailure;

    static void scan(ServerPlayer player, String token, String kind, String clicked) {
        JsonObject response = new JsonObject();
        response.addProperty("kind", kind);
        response.addProperty("token", token);

        String status;
        try {
            // An empty clicked string marks an automatic scan; anything else is a click scan and
            // uses MANUAL_SCANS.
            ServerRequestBudget budget = clicked.isEmpty() ? SCANS : MANUAL_SCANS;
            if (!budget.tryAcquire(player.getUUID(), 1L)
                    || !SERVER_SCANS.tryAcquire(SCAN_BUDGET_KEY, 1L)) {
                status = "busy";
            } else if (!Cobblemon.INSTANCE.getConfig().getEnableSpawning()) {
                status = "disabled";
            } else {
                // Only kind "exploration" aims the scan at a block; any other kind centres it on
                // the player.
                status = scanArea(player, response, "exploration".equals(kind), clicked);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // Reflection failures, runtime exceptions and linkage errors from the Cobblemon calls
            // all end up here and become "unavailable".
            if (!loggedFailure) {
                loggedFailure = true;
                CobbleNpcMod.LOGGER.warn("Cobblephone could not query Cobblemon spawn candidates", failure);
            }
            status = "unavailable";
        }

        // Status is always added, even after a failure, so every reply carries kind, token and
        // status.
        response.addProperty("status", status);
        PhoneNetworking.send(player, response.toString());
    }

    /**
     * Drops the player's entries from both per-player budgets; the shared SERVER_SCANS key is left
     * as it is.
     */
    static void disconnect(UUID player) {
        SCANS.clear(player);
        MANUAL_SCANS.clear(player);
    }

    /**
     * Click payload "x,y,z,bx,by,bz": three doubles for the ray end, then three ints for the block
     * the client says it hit.
     */
    private record ClickTarget(Vec3 end, BlockPos block) {
        static ClickTarget read(String value) {
            // Overlong input is rejected before it is split.
            if (value.length() > 160) return null;
            // The -1 limit keeps trailing empty fields, so "1,2,3,4,5," gives six fields and then
            // fails parseInt, returning null.
            String[] fields = value.split(",", -1);
            if (fields.length != 6) return null;
            try {
                double x = Double.parseDouble(fields[0]);
                double y = Double.parseDouble(fields[1]);
                double z = Double.parseDouble(fields[2]);
                // parseDouble accepts "NaN" and "Infinity", so non-finite values are rejected
                // here.
                if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return null;
                return new ClickTarget(new Vec3(x, y, z), new BlockPos(
                        Integer.parseInt(fields[3]), Integer.parseInt(fields[4]),
                        Integer.parseInt(fields[5])));
            } catch (NumberFormatException invalid) {
                return null;
            }
        }
    }

    /**
     * Casts a ray from the eye to end, or 16 blocks along the view direction when end is null, and
     * returns the block it reaches, or null when any chunk under the ray's bounding box is not
     * loaded.
     */
    private static BlockPos cameraTarget(ServerPlayer player, ServerLevel level, Vec3 end) {
        Vec3 start = player.getEyePosition();
        if (end == null) end = start.add(player.getViewVector(1f).scale(16.0));
        BlockPos a = BlockPos.containing(start);
        BlockPos b = BlockPos.containing(end);
        if (!loaded(level, Math.min(a.getX(), b.getX()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getZ(), b.getZ()))) {
            return null;
        }
        // OUTLINE shapes together with Fluid.ANY mean the ray stops at fluid surfaces as well as
        // at block outlines.
        BlockHitResult hit = level.clip(new ClipContext(start, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player));
        return hit.getBlockPos();
    }

    /**
     * Block coordinates become chunk coordinates with >>4, which floors for negatives too: minX
     * -1, maxX 16 checks chunks -1 to 1. Any missing chunk gives false.
     */
    private static boolean loaded(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                if (!level.getChunkSource().hasChunk(chunkX, chunkZ)) return false;
            }
        }
        return true;
    }

    /**
     * Returns the status string and fills the response with coordinates and candidates as it goes.
     */
    private static String scanArea(ServerPlayer player, JsonObject response, boolean aimed, String clicked)
            throws ReflectiveOperationException {
        ServerLevel level = player.serverLevel();
        ClickTarget target = clicked.isEmpty() ? null : ClickTarget.read(clicked);
        // A click scan fails when its payload does not parse or when the ray end is beyond
        // MANUAL_RANGE from the eye.
        if (!clicked.isEmpty() && (target == null
                || player.getEyePosition().distanceToSqr(target.end()) > MANUAL_RANGE * MANUAL_RANGE)) {
            return "unavailable";
        }
        BlockPos center = aimed ? cameraTarget(player, level, target == null ? null : target.end())
                : player.blockPosition();
        if (center == null) return "unloaded";
        // A click only counts when the server's centre block equals the block the client reported;
        // for a non-aimed scan, that centre is the player's own block.
        if (target != null && !center.equals(target.block())) return "unavailable";
        int x = center.getX();
        int y = center.getY();
        int z = center.getZ();
        // The coordinates are written before the load and empty checks, so "unloaded" and "empty"
        // replies still carry them.
        response.addProperty("x", x);
        response.addProperty("y", y);
        response.addProperty("z", z);

        // The load check covers a one-block margin around the zone: with x=100 the zone is 96..104
        // and the check spans 95..105.
        int halfWidth = RADIUS + 1;
        if (!loaded(level, x - halfWidth, z - halfWidth, x + halfWidth, z + halfWidth)) return "unloaded";

        PlayerSpawner spawner = PlayerExtensionsKt.getSpawner(player);
        Cobblemon cobblemon = Cobblemon.INSTANCE;
        int minY = Math.max(level.getMinBuildHeight(), y - HALF_HEIGHT);
        int maxY = Math.min(level.getMaxBuildHeight(), y + HALF_HEIGHT + 1);
        // Possible only when clamping to build height removes the whole range.
        if (maxY <= minY) return "empty";

        // The zone origin is the corner (x-4, minY, z-4), and its size is 9 by (maxY-minY) by 9
        // blocks.
        SpawningZoneInput input = new SpawningZoneInput(new SpawnCause(spawner, player), level,
                x - RADIUS, minY, z - RADIUS, RADIUS * 2 + 1, maxY - minY, RADIUS * 2 + 1);
        SpawningZone zone = cobblemon.getSpawningZoneGenerator().generate(spawner, input);
        List<AreaSpawnablePosition> positions = cobblemon.getAreaSpawnablePositionResolver().resolve(
                spawner, SpawnablePositionCalculator.Companion.getPrioritizedAreaCalculators(), zone);
        if (positions.isEmpty()) return "empty";

        if (weights == null) weights = new SpawnWeights();

        // Collect every species with a positive weight in any bucket, keyed by species id.
        Map<String, LinkedHashSet<String>> candidates = new LinkedHashMap<>();
        for (Map.Entry<String, Object> bucket : weights.buckets(spawner).entrySet()) {
            for (Map.Entry<SpawnDetail, Float> match
                    : weights.get(spawner, bucket.getValue(), (List<? extends SpawnablePosition>) positions).entrySet()) {
                // The negated comparison also skips NaN weights, along with zero and negative
                // ones.
                if (!(match.getValue() > 0f)) continue;
                // A single detail adds its one Pokémon and a herd adds each herdable member; every
                // other detail type is ignored.
                switch (match.getKey()) {
                    case PokemonSpawnDetail single -> add(candidates, single.getPokemon(), bucket.getKey());
                    case PokemonHerdSpawnDetail herd -> {
                        for (PokemonHerdSpawnDetail.Herdable member : herd.getHerdablePokemon()) {
                            add(candidates, member.getPokemon(), bucket.getKey());
                        }
                    }
                    default -> {}
                }
            }
        }

        JsonArray result = new JsonArray();
        // Species are sorted by id and cut to MAX_CANDIDATES; each species' buckets are ordered by
        // bucketOrder, then alphabetically.
        candidates.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .limit(MAX_CANDIDATES)
                .forEach(entry -> {
                    JsonObject candidate = new JsonObject();
                    candidate.addProperty("species", entry.getKey());
                    JsonArray buckets = new JsonArray();
                    entry.getValue().stream()
                            .sorted(Comparator.comparingInt(PhoneExploration::bucketOrder)
                                    .thenComparing(Comparator.naturalOrder()))
                            .forEach(buckets::add);
                    candidate.add("buckets", buckets);
                    result.add(candidate);
                });
        response.add("candidates", result);
        response.addProperty("truncated", candidates.size() > MAX_CANDIDATES);
        // "ready" needs at least one species that resolved; otherwise the reply is "empty".
        return result.isEmpty() ? "empty" : "ready";
    }

    /**
     * Resolves a spawn's species name to a registered Species and records the bucket under its
     * identifier, so "Pikachu" and "cobblemon:pikachu" share one entry. Bare names get the
     * "cobblemon:" namespace. Invalid or unknown names are skipped, and the set keeps each bucket
     * only once.
     */
    private static void add(Map<String, LinkedHashSet<String>> candidates,
                            PokemonProperties properties, String bucket) {
        String speciesName = properties.getSpecies();
        if (speciesName == null) return;
        String normalized = speciesName.toLowerCase(Locale.ROOT);
        ResourceLocation id = ResourceLocation.tryParse(
                normalized.contains(":") ? normalized : "cobblemon:" + normalized);
        Species species = id == null ? null : PokemonSpecies.getByIdentifier(id);
        if (species == null) return;
        candidates.computeIfAbsent(species.getResourceIdentifier().toString(),
                ignored -> new LinkedHashSet<>()).add(bucket);
    }

    /**
     * Known rarity names sort first in a fixed order; every other name gets 5 and is then ordered
     * alphabetically.
     */
    private static int bucketOrder(String bucket) {
        return switch (bucket) {
            case "common" -> 0;
            case "uncommon" -> 1;
            case "rare" -> 2;
            case "ultra-rare" -> 3;
            case "boss" -> 4;
            default -> 5;
        };
    }

    /** Reaches the spawn-weight API reflectively, supporting both named and object buckets. */
    private static final class SpawnWeights {
        private final Method getBucket = SpawnDetail.class.getMethod("getBucket");
        private final Method getWeights;
        private final Method getBuckets;
        private final Method getLegacyName;
        private final Method getLegacyWeight;

        /**
         * The return type of SpawnDetail.getBucket decides the mode. With String buckets, names
         * come from Spawner.getBuckets; with any other type, each bucket object is read through
         * getName and getWeight. getTotalWeights is looked up with that same type, and lookup
         * failures propagate to scan.
         */
        private SpawnWeights() throws ReflectiveOperationException {
            Class<?> bucketType = getBucket.getReturnType();
            getWeights = SpawningSelector.class.getMethod(
                    "getTotalWeights", Spawner.class, bucketType, List.class);
            boolean namedBuckets = bucketType == String.class;
            getBuckets = namedBuckets ? Spawner.class.getMethod("getBuckets") : null;
            getLegacyName = namedBuckets ? null : bucketType.getMethod("getName");
            getLegacyWeight = namedBuckets ? null : bucketType.getMethod("getWeight");
        }

        /**
         * Maps each bucket name to the object that getTotalWeights expects. With named buckets,
         * that object is the name itself, kept only when the configured weight is a positive
         * number. Otherwise the spawn pool's details are walked, and the first bucket object seen
         * for each name with a positive weight is kept.
         */
        private Map<String, Object> buckets(Spawner spawner) throws ReflectiveOperationException {
            Map<String, Object> buckets = new LinkedHashMap<>();
            if (getBuckets != null) {
                Map<?, ?> configured = (Map<?, ?>) getBuckets.invoke(spawner);
                for (Map.Entry<?, ?> entry : configured.entrySet()) {
                    if (entry.getKey() instanceof String name
                            && entry.getValue() instanceof Number weight && weight.doubleValue() > 0.0) {
                        buckets.put(name, name);
                    }
                }
            } else {
                for (SpawnDetail detail : spawner.getSpawnPool().getDetails()) {
                    Object bucket = getBucket.invoke(detail);
                    if (bucket != null && ((Number) getLegacyWeight.invoke(bucket)).doubleValue() > 0.0) {
                        buckets.putIfAbsent((String) getLegacyName.invoke(bucket), bucket);
                    }
                }
            }
            return buckets;
        }

        /**
         * Invokes getTotalWeights on the spawner's own selector and returns its map of detail to
         * weight for the given bucket and positions.
         */
        private Map<SpawnDetail, Float> get(Spawner spawner, Object bucket,
                                            List<? extends SpawnablePosition> positions)
                throws ReflectiveOperationException {
            return (Map<SpawnDetail, Float>) getWeights.invoke(
                    spawner.getSelector(), spawner, bucket, positions);
        }
    }

    private PhoneExploration() {}
}
