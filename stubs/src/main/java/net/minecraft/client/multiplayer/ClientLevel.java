// Stand-in for Minecraft's ClientLevel: the level as the client holds it, with the entities the server sent, by id.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Scoreboard scoreboard = new Scoreboard();

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.connection = connection;
    }

    /** Advances the world clock by one tick, as the client level does each client tick. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void addEntity(Entity entity) {
        entitiesById.put(entity.getId(), entity);
    }

    /** A client never adds entities on its own: they come from the server through addEntity. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        return false;
    }

    @Override
    public Entity getEntity(int id) {
        return entitiesById.get(id);
    }

    @Override
    public Iterable<Entity> entitiesForIteration() {
        return List.copyOf(entitiesById.values());
    }

    public Iterable<Entity> entitiesForRendering() {
        return entitiesForIteration();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (entity instanceof AbstractClientPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** A client has no server. */
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    /** Plays the sound on this client only, through the sound manager. */
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch, boolean distanceDelay) {
        net.minecraft.client.Minecraft.getInstance().getSoundManager().play(
                new net.minecraft.client.resources.sounds.SimpleSoundInstance(sound, source, volume, pitch, getRandom(), x, y, z));
    }

    /** The client hears what the client plays: a sound for everyone is played here too. */
    @Override
    public void playSound(net.minecraft.world.entity.player.Player except, double x, double y, double z,
            net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        if (except == net.minecraft.client.Minecraft.getInstance().player) {
            playLocalSound(x, y, z, sound, source, volume, pitch, false);
        }
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }
}
