// Stand-in for Minecraft's client: one instance holding the screen, player, level, font, window, options, input handlers and a task queue.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft extends net.minecraft.util.thread.BlockableEventLoop<Runnable> {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final Gui gui = new Gui(this);
    public final ParticleEngine particleEngine = new ParticleEngine();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private final Window window = new Window(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, false);
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    /** The resource packs: every "assets/" folder on the class path (the mods' jars), until one is set. */
    private ResourceManager resourceManager = new net.minecraft.server.packs.resources.MultiPackResourceManager(
            net.minecraft.server.packs.PackType.CLIENT_RESOURCES, Minecraft.class.getClassLoader());
    private User user = new User("Player", java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    private Overlay overlay;
    private boolean localServer;
    private Thread gameThread;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.options = new Options(this, gameDirectory);
        this.gameThread = Thread.currentThread();
        instance = this;
    }

    /** The client; made on first use with the working directory as game directory and the calling thread as its thread. */
    public static synchronized Minecraft getInstance() {
        // Minecraft's getInstance never creates a client and returns null until one is
        // constructed, while this stub builds one on first call.
        if (instance == null) {
            new Minecraft(new File("."));
        }
        return instance;
    }

    /**
     * Setting null here only clears the screen. Minecraft opens the title screen when there is no
     * level and otherwise grabs the mouse. When it opens a screen, it also releases all key
     * mappings, which this stub does not do.
     */
    public void setScreen(Screen next) {
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            mouseHandler.releaseMouse();
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Runs queued tasks, then ticks the screen, as one client tick does. */
    public void tick() {
        // Only these few parts advance in this stub, while Minecraft's tick also advances the
        // player, the level's entities, the gui and more.
        runAllTasks();
        if (level != null) {
            level.tickTime();
        }
        if (screen != null) {
            screen.tick();
        }
        textureManager.tick();
        soundManager.tick(false);
        particleEngine.tick();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task now on the client thread, else queues it. */
    public void execute(Runnable task) {
        // A task submitted from the client thread while queued tasks are running still runs at
        // once here, while Minecraft queues it.
        if (isSameThread()) {
            task.run();
        } else {
            tell(task);
        }
    }

    /** Queues the task for the next tick. */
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

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    /** True while the client plays on its own integrated server. */
    public boolean isLocalServer() {
        // This is always false in this stub because nothing sets the flag, while Minecraft reports
        // whether an integrated server exists.
        return localServer;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public DeltaTracker getTimer() {
        return timer;
    }
}
