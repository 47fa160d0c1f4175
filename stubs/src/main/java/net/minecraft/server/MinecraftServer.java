// Stand-in for Minecraft's MinecraftServer: server folder and world folder, levels, players, operators, tick counter and task queue.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

public class MinecraftServer extends net.minecraft.util.thread.BlockableEventLoop<Runnable> implements CommandSource {
    private final Path serverDirectory;
    private final String levelName;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final Scoreboard scoreboard = new Scoreboard();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Map<UUID, Integer> operators = new HashMap<>();
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    /** The data packs: every "data/" folder on the class path (the mods' jars). */
    private final net.minecraft.server.packs.resources.ResourceManager resourceManager =
            new net.minecraft.server.packs.resources.MultiPackResourceManager(net.minecraft.server.packs.PackType.SERVER_DATA,
                    MinecraftServer.class.getClassLoader());
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean running = true;

    /**
     * A server whose files live under {@code serverDirectory} (config/, ...) and whose world is
     * {@code serverDirectory/levelName} (data/, playerdata/, ...).
     */
    public MinecraftServer(Path serverDirectory, String levelName) {
        this.serverDirectory = serverDirectory.toAbsolutePath().normalize();
        this.levelName = levelName;
        this.playerList = new PlayerList(this);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        return resourceManager;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return serverDirectory.resolve(levelName).resolve(resource.getId()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public java.util.Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    /**
     * Every caller gets the same empty frozen registry access, not the registries loaded from data
     * packs as on the real server.
     */
    public RegistryAccess.Frozen registryAccess() {
        return FROZEN;
    }

    private static final RegistryAccess.Frozen FROZEN = new RegistryAccess.Frozen() {
    };

    /**
     * The wait argument is ignored: this only clears the running flag, whereas the real server
     * also joins the server thread when asked to wait.
     */
    public void halt(boolean wait) {
        running = false;
    }

    // ---- operators ----

    public void op(UUID player, int level) {
        operators.put(player, level);
    }

    public void deop(UUID player) {
        operators.remove(player);
    }

    public int getProfilePermissions(GameProfile profile) {
        return operators.getOrDefault(profile.getId(), 0);
    }

    /**
     * Fixed at 4; the real dedicated server takes this from op-permission-level in its properties.
     */
    public int getOperatorUserPermissionLevel() {
        return 4;
    }

    // ---- ticking and tasks ----

    public int getTickCount() {
        return tickCount;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public void setServerThread(Thread thread) {
        this.serverThread = thread;
    }

    /** Runs {@code task} now on the server thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            synchronized (pendingTasks) {
                pendingTasks.add(task);
            }
        }
    }

    /** Queues {@code task} for the next tick, even on the server thread. */
    public void tell(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (pendingTasks) {
                task = pendingTasks.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    /** One server tick: queued tasks, then every level. */
    public void tickServer() {
        // Unlike the real tick, there is no autosave, player list tick or tick-time measuring
        // here; only queued tasks and levels run.
        runAllTasks();
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
    }

    /** Saves every level's data storage. */
    public void saveAllChunks() {
        // Only the data storage is written; no chunks or player data are saved, unlike the real
        // method.
        levels.values().forEach(ServerLevel::save);
    }

    // ---- the console as a command source ----

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(level.getSharedSpawnPos()), Vec2.ZERO, level, 4,
                "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[Server] " + message.getString());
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
}
