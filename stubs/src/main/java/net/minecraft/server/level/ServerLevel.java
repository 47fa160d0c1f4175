// Stand-in for Minecraft's ServerLevel: a server dimension holding entities by id and UUID, and its data storage.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private BlockPos spawnPos = new BlockPos(0, 64, 0);
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<ScheduledTick> blockTicks = new ArrayList<>();

    /** A block tick due at a game time; ticks due at the same time run in the order they were asked for. */
    private record ScheduledTick(BlockPos pos, net.minecraft.world.level.block.Block block, long dueTime) {
    }

    /** The overworld keeps its data in {@code <world>/data}, other dimensions in {@code <world>/dimensions/<ns>/<path>/data}. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        java.nio.file.Path root = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT);
        java.nio.file.Path folder = dimension == Level.OVERWORLD ? root
                : root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public Scoreboard getScoreboard() {
        return server.getScoreboard();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public BlockPos getSharedSpawnPos() {
        return spawnPos;
    }

    /**
     * Adds the entity unless it is removed or its UUID is taken. NeoForge's
     * {@code EntityJoinLevelEvent} is posted first; cancelling it keeps the entity out.
     */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) {
            return false;
        }
        entity.setLevel(this);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this, false)).isCanceled()) {
            return false;
        }
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        // The stand-in has no view distance: every player in the level starts tracking the new entity.
        for (ServerPlayer player : List.copyOf(players)) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking(player, entity));
        }
        return true;
    }

    public void addPlayer(ServerPlayer player) {
        players.remove(player);
        players.add(player);
        entitiesById.put(player.getId(), player);
        entitiesByUuid.put(player.getUUID(), player);
    }

    /** Called by {@link Entity#setRemoved}. */
    public void onEntityRemoved(Entity entity) {
        entitiesById.remove(entity.getId(), entity);
        entitiesByUuid.remove(entity.getUUID(), entity);
        players.remove(entity);
    }

    @Override
    public Entity getEntity(int id) {
        return entitiesById.get(id);
    }

    public Entity getEntity(UUID uuid) {
        return entitiesByUuid.get(uuid);
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : players) {
            if (filter.test(player)) {
                found.add(player);
            }
        }
        return found;
    }

    @Override
    public Iterable<Entity> entitiesForIteration() {
        return new ArrayList<>(entitiesById.values());
    }

    public Iterable<Entity> getAllEntities() {
        return entitiesForIteration();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** Asks for the block's tick after the delay, unless the same tick is already pending. */
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        BlockPos key = pos.immutable();
        for (ScheduledTick pending : blockTicks) {
            if (pending.pos().equals(key) && pending.block() == block) {
                return;
            }
        }
        blockTicks.add(new ScheduledTick(key, block, gameTime + Math.max(0, delay)));
    }

    /**
     * Sends particles to the players within 32 blocks; the stand-in client draws none. Returns how
     * many players they were sent to.
     */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T particle, double x, double y, double z,
            int count, double xDist, double yDist, double zDist, double speed) {
        int sent = 0;
        for (ServerPlayer player : players) {
            if (player.distanceToSqr(x, y, z) < 32.0 * 32.0) {
                sent++;
            }
        }
        return sent;
    }

    /** Inside the world border; the stand-in server keeps no spawn protection. */
    @Override
    public boolean mayInteract(net.minecraft.world.entity.player.Player player, BlockPos pos) {
        return getWorldBorder().isWithinBounds(pos);
    }

    /** Advances time, runs due block ticks, then ticks every block entity and entity once. */
    public void tick() {
        gameTime++;
        dayTime++;
        List<ScheduledTick> due = new ArrayList<>();
        for (java.util.Iterator<ScheduledTick> it = blockTicks.iterator(); it.hasNext(); ) {
            ScheduledTick pending = it.next();
            if (pending.dueTime() <= gameTime) {
                due.add(pending);
                it.remove();
            }
        }
        for (ScheduledTick pending : due) {
            net.minecraft.world.level.block.state.BlockState state = getBlockState(pending.pos());
            if (state.is(pending.block())) {
                state.tick(this, pending.pos(), getRandom());
            }
        }
        tickBlockEntities();
        for (Entity entity : entitiesForIteration()) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
    }

    public void save() {
        dataStorage.save();
    }
}
