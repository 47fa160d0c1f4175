// Stand-in for Minecraft's ServerPlayer: a connected player; what it is sent is recorded and printed.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final List<Component> received = new ArrayList<>();
    private final PlayerAdvancements advancements;
    private GameType gameMode = GameType.SURVIVAL;
    private boolean disconnected;
    /**
     * Fixed at 10, as no client sends its settings to update it.
     */
    private int requestedViewDistance = 10;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
        this.advancements = new PlayerAdvancements(server, this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Records the message and prints it as "[to name] text". */
    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        received.add(message);
        System.out.println("[to " + getGameProfile().getName() + (overlay ? " (action bar)" : "") + "] " + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    /** Every message sent to this player, oldest first. */
    public List<Component> getReceivedMessages() {
        return received;
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    @Override
    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) {
            return false;
        }
        this.gameMode = mode;
        // Flying and mayBuild stay untouched and no packet or game-mode event is sent, unlike the
        // real method, which also updates flying.
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().invulnerable = getAbilities().mayfly;
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        // Only the flag is set; the real method also ejects passengers and wakes a sleeping
        // player.
        this.disconnected = true;
    }

    public int requestedViewDistance() {
        return requestedViewDistance;
    }

    public void teleportTo(ServerLevel target, double x, double y, double z, float newYRot, float newXRot) {
        if (target != level()) {
            ((ServerLevel) level()).onEntityRemoved(this);
            setLevel(target);
            target.addPlayer(this);
        }
        moveTo(x, y, z, newYRot, newXRot);
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z);
    }
}
