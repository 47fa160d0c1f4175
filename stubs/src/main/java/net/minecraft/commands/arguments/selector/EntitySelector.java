// Stand-in for Minecraft's EntitySelector: a parsed player name, UUID or @-selector, resolved against a command source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    /** How matches are ordered before the limit is applied. */
    public enum Order { ARBITRARY, NEAREST, FURTHEST, RANDOM }

    private final int maxResults;
    private final boolean includesEntities;
    private final boolean currentEntity;
    private final boolean worldLimited;
    private final String playerName;
    private final UUID entityUUID;
    private final Predicate<Entity> predicate;
    private final Double minDistance;
    private final Double maxDistance;
    private final Order order;

    public EntitySelector(int maxResults, boolean includesEntities, boolean currentEntity, boolean worldLimited, String playerName,
            UUID entityUUID, Predicate<Entity> predicate, Double minDistance, Double maxDistance, Order order) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.currentEntity = currentEntity;
        this.worldLimited = worldLimited;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.predicate = predicate;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.order = order;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public boolean includesEntities() {
        return includesEntities;
    }

    public boolean isSelfSelector() {
        return currentEntity;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) {
            throw EntityArgument.NO_ENTITIES_FOUND.create();
        }
        if (found.size() > 1) {
            throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        }
        return found.get(0);
    }

    /**
     * Neither this nor findPlayers checks permission for @-selectors, while Minecraft throws when
     * a source below permission level 2 uses one.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        if (!includesEntities) {
            return findPlayers(source);
        }
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity entity = level.getEntity(entityUUID);
                if (entity != null) {
                    return List.of(entity);
                }
            }
            return List.of();
        }
        if (currentEntity) {
            Entity self = source.getEntity();
            return self != null && predicate.test(self) ? List.of(self) : List.of();
        }
        List<Entity> candidates = new ArrayList<>();
        if (worldLimited) {
            source.getLevel().entitiesForIteration().forEach(candidates::add);
        } else {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                level.entitiesForIteration().forEach(candidates::add);
            }
        }
        return select(source, candidates);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) {
            throw found.isEmpty() ? EntityArgument.NO_PLAYERS_FOUND.create() : EntityArgument.ERROR_NOT_SINGLE_PLAYER.create();
        }
        return found.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayer(entityUUID);
            return player == null ? List.of() : List.of(player);
        }
        if (currentEntity) {
            return source.getEntity() instanceof ServerPlayer player && predicate.test(player) ? List.of(player) : List.of();
        }
        List<Entity> candidates = new ArrayList<>();
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            if (!worldLimited || player.level() == source.getLevel()) {
                candidates.add(player);
            }
        }
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : select(source, candidates)) {
            players.add((ServerPlayer) entity);
        }
        return players;
    }

    /** Applies the filters, the distance range, the order and the limit. */
    private List<Entity> select(CommandSourceStack source, List<Entity> candidates) {
        Vec3 origin = source.getPosition();
        List<Entity> matched = new ArrayList<>();
        for (Entity entity : candidates) {
            if (!entity.isAlive() || !predicate.test(entity)) {
                continue;
            }
            double distance = Math.sqrt(entity.distanceToSqr(origin));
            if ((minDistance != null && distance < minDistance) || (maxDistance != null && distance > maxDistance)) {
                continue;
            }
            matched.add(entity);
        }
        switch (order) {
            case NEAREST -> matched.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(origin)));
            case FURTHEST -> matched.sort(Comparator.comparingDouble((Entity entity) -> entity.distanceToSqr(origin)).reversed());
            case RANDOM -> Collections.shuffle(matched);
            default -> {
            }
        }
        return matched.size() > maxResults ? new ArrayList<>(matched.subList(0, maxResults)) : matched;
    }
}
